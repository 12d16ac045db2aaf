/*
 * Names each setting with a constant and the fixed string key it is known by.
 */
package app.core

/**
 * Code matching settings by text sees key, not the constant name, so renaming a constant leaves
 * its key alone.
 */
enum class SettingKey(val key: String) {
    MINIMAL_ACCURACY("minimalAccuracy"),
    VEHICLE_TYPE("vehicleType"),

    /**
     * Speed filter keys use the bravaNix_ prefix in their strings, not the SPEED_FILTER wording of
     * the constants.
     */
    SPEED_FILTER_STOP_DETECTION_PERIOD("bravaNix_stopDetectionPeriod"),
    SPEED_FILTER_MOVEMENT_TIMER_INCREMENT("bravaNix_movementTimerIncrement"),
    SPEED_FILTER_ENABLED("bravaNix_enabled"),
    /**
     * Start speed, start time and driving speed each get one key per suffix 4 through 9, and the
     * suffix in a constant always matches the one in its string.
     */
    SPEED_FILTER_START_SPEED_SAT_4("bravaNix_startSpeed_sat_4"),
    SPEED_FILTER_START_SPEED_SAT_5("bravaNix_startSpeed_sat_5"),
    SPEED_FILTER_START_SPEED_SAT_6("bravaNix_startSpeed_sat_6"),
    SPEED_FILTER_START_SPEED_SAT_7("bravaNix_startSpeed_sat_7"),
    SPEED_FILTER_START_SPEED_SAT_8("bravaNix_startSpeed_sat_8"),
    SPEED_FILTER_START_SPEED_SAT_9("bravaNix_startSpeed_sat_9"),
    SPEED_FILTER_START_TIME_SAT_4("bravaNix_startTime_sat_4"),
    SPEED_FILTER_START_TIME_SAT_5("bravaNix_startTime_sat_5"),
    SPEED_FILTER_START_TIME_SAT_6("bravaNix_startTime_sat_6"),
    SPEED_FILTER_START_TIME_SAT_7("bravaNix_startTime_sat_7"),
    SPEED_FILTER_START_TIME_SAT_8("bravaNix_startTime_sat_8"),
    SPEED_FILTER_START_TIME_SAT_9("bravaNix_startTime_sat_9"),
    SPEED_FILTER_DRIVING_SPEED_SAT_4("bravaNix_drivingSpeed_sat_4"),
    SPEED_FILTER_DRIVING_SPEED_SAT_5("bravaNix_drivingSpeed_sat_5"),
    SPEED_FILTER_DRIVING_SPEED_SAT_6("bravaNix_drivingSpeed_sat_6"),
    SPEED_FILTER_DRIVING_SPEED_SAT_7("bravaNix_drivingSpeed_sat_7"),
    SPEED_FILTER_DRIVING_SPEED_SAT_8("bravaNix_drivingSpeed_sat_8"),
    SPEED_FILTER_DRIVING_SPEED_SAT_9("bravaNix_drivingSpeed_sat_9"),

    /**
     * Motion detection keys share the motionDetection_ prefix.
     */
    MOTION_DETECTION_ENABLED("motionDetection_enabled"),
    MOTION_DETECTION_HISTORY_SIZE("motionDetection_historySize"),
    MOTION_DETECTION_MOVEMENT_THRESHOLD("motionDetection_movementThreshold"),
    MOTION_DETECTION_SIGNIFICANT_STOP_TIME("motionDetection_significantStopTime"),
    /**
     * From here to CHECK_INTERNET_INTERVAL the strings follow the constant names in camelCase,
     * with backlog_ as the only prefix.
     */
    BACKLOG_SEND_INTERVAL("backlog_sendInterval"),
    BACKLOG_SEND_AMOUNT("backlog_sendAmount"),
    SEND_DIAGNOSTICS("sendDiagnostics"),
    DIAGNOSTICS_LEVEL("diagnosticsLevel"),
    CHECK_INTERNET_INTERVAL("checkInternetInterval"),
    RADIUS_FILTER_ENABLED("radiusFilter_enabled"),
    /**
     * Radius and time keys repeat the same 4 through 9 suffix scheme, twelve radius filter keys
     * beside the enabled flag.
     */
    RADIUS_FILTER_RADIUS_SAT_4("radiusFilter_radius_sat_4"),
    RADIUS_FILTER_RADIUS_SAT_5("radiusFilter_radius_sat_5"),
    RADIUS_FILTER_RADIUS_SAT_6("radiusFilter_radius_sat_6"),
    RADIUS_FILTER_RADIUS_SAT_7("radiusFilter_radius_sat_7"),
    RADIUS_FILTER_RADIUS_SAT_8("radiusFilter_radius_sat_8"),
    RADIUS_FILTER_RADIUS_SAT_9("radiusFilter_radius_sat_9"),
    RADIUS_FILTER_TIME_SAT_4("radiusFilter_time_sat_4"),
    RADIUS_FILTER_TIME_SAT_5("radiusFilter_time_sat_5"),
    RADIUS_FILTER_TIME_SAT_6("radiusFilter_time_sat_6"),
    RADIUS_FILTER_TIME_SAT_7("radiusFilter_time_sat_7"),
    RADIUS_FILTER_TIME_SAT_8("radiusFilter_time_sat_8"),
    RADIUS_FILTER_TIME_SAT_9("radiusFilter_time_sat_9"),
    /**
     * Transport keys use the transport_ prefix.
     */
    TRANSPORT_SEND_INTERVAL("transport_sendInterval"),
    TRANSPORT_MODE("transport_mode"),

    POLL_DOI_INTERVAL("pollDoiInterval"),

    /**
     * The ten BLE keys share the ble_ prefix in their strings.
     */
    BLE_ENABLED("ble_enabled"),
    BLE_MINIMUM_SEEN("ble_minimumSeen"),
    BLE_KEEP_HISTORY_TIME("ble_keepHistoryTime"),
    BLE_LOST_TAG_TIMEOUT("ble_lostTagTimeout"),
    BLE_POSITION_VALID_TIMEOUT("ble_positionValidTimeout"),
    BLE_RESEND_TAG_WHILE_DRIVING_TIMEOUT("ble_resendTagWhileDrivingTimeout"),
    BLE_DRIVING_REQUIRED_SPEED("ble_drivingRequiredSpeed"),
    BLE_CUSTOM_MAC_ADDRESSES("ble_customMacAddresses"),
    BLE_B400_LIGHT_SENSOR_THRESHOLD("ble_b400LightSensorThreshold"),
    BLE_TEMPERATURE_CHANGE_THRESHOLD("ble_temperatureChangeThreshold"),

    /**
     * DELETED is the last constant; its key is the plain string deleted.
     */
    DELETED("deleted")
}
