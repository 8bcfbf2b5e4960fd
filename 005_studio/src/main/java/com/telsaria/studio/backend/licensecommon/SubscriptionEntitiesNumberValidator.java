package com.telsaria.studio.backend.licensecommon;

/**
 * Tells whether a number of project entities stays within what may be used without a
 * subscription.
 */
public class SubscriptionEntitiesNumberValidator {

    /**
     * Most entities a project may have without a subscription. The tree states no value for this
     * limit; this one was set when the class was written and is to be confirmed.
     */
    public static final int FREE_ENTITIES_LIMIT = 10;

    public boolean isExceeded(int entitiesNumber) {
        return entitiesNumber > FREE_ENTITIES_LIMIT;
    }

    public boolean canAdd(int entitiesNumber, int newEntitiesNumber) {
        return !isExceeded(entitiesNumber + newEntitiesNumber);
    }
}
