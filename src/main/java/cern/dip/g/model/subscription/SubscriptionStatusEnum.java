package cern.dip.g.model.subscription;

/**
 * Possible subscription status.
 *
 */

public enum SubscriptionStatusEnum {
    /**
     * very first state for a subscription till it has been activated,
     * ex. contract has been defined, but not active (activation time is in the future)
     */
    INACTIVE,

    /**
     *  active, good quality subscription. in case of DIP subscription, means:
     *  - dip connected + data quality ok + good quality
     */
    GOOD,

    /**
     * bad quality subscription. in case of DIP subscription, means:
     * - dip not connected, or data quality not ok
     */
    BAD,

    /** uncertain quality subscription. in case of DIP subscription, means:
     * dip connected, data quality ok but not good one
     */
    UNCERTAIN
}
