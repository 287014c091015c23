package cern.dip.g.model.subscription;

/**
 * Possible subscription events types.
 *
 */

public enum SubscriptionEventTypeEnum {
    /** - subscription has been activated */
    ACTIVATED,

    /** - subscription has been disconnected */
    DISCONNECTED,

    /** - subscription data has been updated */
    DATA_UPDATED,

    /** - subscription quality has changed */
    QUALITY_CHANGE
}
