package com.cj;

/**
 * What appStarted does when Google Play services are missing, disabled or too old.
 */
public enum PlayServicesStrategy {
    ASK_USER_TO_UPGRADE_IF_NEEDED,
    DO_NOT_ASK_USER_TO_UPGRADE
}
