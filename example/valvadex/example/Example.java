package valvadex.example;

import valvadex.lang.conf.ConfObserver;
import valvadex.spring3_2.WeaveConf;

/**
 * Plays the agent's part: sets the configuration and calls each woven method as the woven class would,
 * with the original registered through OriginMethod. The agent's stand-in prints each finished transaction.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        configuration();
    }

    static void configuration() {
        System.out.println("== configuration load and reload");
        printConf();
        Object map = WeaveConf.mtidConnectCount;
        System.setProperty("trace_kafka_mtid_count", "1");
        System.setProperty("springboot_undertow_enabled", "false");
        System.setProperty("springboot_reactor_handler_enabled", "false");
        ConfObserver.run();
        printConf();
        System.out.println("mtidConnectCount kept: " + (map == WeaveConf.mtidConnectCount));
    }

    static void printConf() {
        System.out.println("trace_kafka_mtid_count=" + WeaveConf.trace_kafka_mtid_count
                + " trace_kafka_tx_count=" + WeaveConf.trace_kafka_tx_count
                + " springboot_undertow_enabled=" + WeaveConf.springboot_undertow_enabled
                + " springboot_reactor_handler_enabled=" + WeaveConf.springboot_reactor_handler_enabled
                + " springboot_header_exchange_enabled=" + WeaveConf.springboot_header_exchange_enabled);
    }
}
