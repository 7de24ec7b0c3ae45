package me.weltevo.service;

/**
 * State of the checking service as shown in the main screen's status line
 * ({@link CheckerService#getServiceState()}).
 */
public enum ServiceState {
    RUNNING,
    DISABLED_SERVICE,
    OFFLINE,
    DISABLED_WIFI,
    DISABLED_MOBILE_DATA,
    DISABLED_ROAMING,
    DISABLED_WIFI_METERED,
    CAPTIVE_WIFI,
    SILENT_TIME
}
