/*
 * Supplies a fixed protocol version number through a static getter.
 */
package app.config;

public class ProtocolConstants {
    public static int getProtocolVersion() {
        return 2099708113;
    }
}
