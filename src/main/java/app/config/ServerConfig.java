package app.config;

public class ServerConfig {
    /**
     * These fields are public and not final, so any code can change the host or port at runtime.
     */
    public static String serverHost = "203.0.113.10";

    public static int serverPort = 10121;

    /**
     * Base URLs of the REST API and of the www server with the account's device list (api/ServiceProvider.kt).
     */
    public static String apiBaseUrl = "https://mobile-backend.example/V1/";

    public static String wwwBaseUrl = "https://www.remote-service.example/";
}
