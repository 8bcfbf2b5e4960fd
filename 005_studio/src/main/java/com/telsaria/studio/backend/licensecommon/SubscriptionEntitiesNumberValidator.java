package com.telsaria.studio.backend.licensecommon;

/**
 * Tells whether a number of project entities stays within what may be used without a
 * subscription.
 */
public class SubscriptionEntitiesNumberValidator {

    /**
     * Most entities a project may have without a subscription. The tree states no free allowance,
     * so none is granted: every entity needs a subscription.
     */
    public static final int FREE_ENTITIES_LIMIT = 0;

    public boolean isExceeded(int entitiesNumber) {
        return entitiesNumber > FREE_ENTITIES_LIMIT;
    }

    public boolean canAdd(int entitiesNumber, int newEntitiesNumber) {
        return !isExceeded(entitiesNumber + newEntitiesNumber);
    }
}
