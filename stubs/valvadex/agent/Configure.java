// Stand-in for the agent's Configure: reads Java system properties, the given default when unset.
package valvadex.agent;

public class Configure {
    private static final Configure instance = new Configure();

    public static Configure getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int def) {
        String value = System.getProperty(key);
        return value == null ? def : Integer.parseInt(value);
    }
}
