package app.config;

public class ServerConfig {
    /**
     * These fields are public and not final, so any code can change the host or port at runtime.
     */
    public static String serverHost = "203.0.113.10";

    public static int serverPort = 10121;
}
