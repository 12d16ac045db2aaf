/*
 * Groups the names of settings stores and the keys used inside them as public static strings.
 */
package app.config;

public class SettingsKeys {

    public static String flutterPrefsName = "flutter_settings";
    public static String appModeKey = "app_mode";
    public static String userNameKey = "user_name";
    public static String bleTagsKey = "ble_tags";
    public static String deviceSwitchPrefsName = "device_switch_settings";

}
