/*
 * Holds the plugin's settings as static fields with in-code defaults. They are loaded from
 * Configure when the class initializes and reloaded through a ConfObserver callback registered
 * under the plugin title. config() reads each flag and count from its key, but derives
 * springboot_header_exchange_enabled from two other flags instead of reading it. Callers read the
 * static fields directly, so they see new values once a reload runs.
 */
package valvadex.spring3_2;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.LongIntLinkedMap;

public class WeaveConf {
	public  static String weaving_plugin_title = "weaving@spring-boot-3.2";
	public static final String wtp_tx_exchange="wtp-tx-exchange";
	
	public static boolean debug_r2dbc_async_fail_trace_log = false;
	
	//webserver
	public static boolean springboot_undertow_enabled = true;
    public static boolean springboot_dispatcher_enabled = true;
    public static boolean springboot_reactor_handler_enabled = true;
    public static boolean springboot_header_exchange_enabled = true;
    
    //@Async
    public static boolean springboot_async_annotation_enabled = true;
    
    /**
     * Stays null until the static initializer's first config() call creates it.
     */
    public static LongIntLinkedMap mtidConnectCount;
    public static int trace_kafka_mtid_count = 20;
	public static int trace_kafka_tx_count = 20;
	
	static {
	    config();
	    // config() has already run once above; this callback re-runs it whenever the configuration
	    // changes.
	    ConfObserver.add(weaving_plugin_title, new Runnable() {
	        public void run() {
	            config();
	        }
	    });
	}

	protected  static void config() {
		Configure conf = Configure.getInstance();
		
		debug_r2dbc_async_fail_trace_log = conf.getBoolean("debug_r2dbc_async_fail_trace_log", false);
		//mvc
		springboot_undertow_enabled = conf.getBoolean("springboot_undertow_enabled", true);
        springboot_dispatcher_enabled = conf.getBoolean("springboot_dispatcher_enabled", true);
        springboot_reactor_handler_enabled = conf.getBoolean("springboot_reactor_handler_enabled", true);
        
        // Has no key of its own: true if either the reactor handler or Undertow flag is on, and
        // false only when both are off.
        springboot_header_exchange_enabled = (springboot_reactor_handler_enabled || springboot_undertow_enabled);
        
        springboot_async_annotation_enabled = conf.getBoolean("springboot_async_annotation_enabled", true);
        
        trace_kafka_mtid_count = conf.getInt("trace_kafka_mtid_count", 20);
        trace_kafka_tx_count = conf.getInt("trace_kafka_tx_count", 20);
        
        // Created once with setMax(100) and kept across reloads, so later config() calls leave its
        // entries in place.
        if( mtidConnectCount == null) {
            mtidConnectCount = new LongIntLinkedMap(100, 1f).setMax(100);
        }
	}
}
