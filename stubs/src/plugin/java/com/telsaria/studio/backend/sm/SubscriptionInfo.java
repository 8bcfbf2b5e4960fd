// Stands in for the subscription that the licence server verifies (see StudioManager, which never
// holds one): what AppStudioUtils reads of it.
package com.telsaria.studio.backend.sm;

import java.util.Date;

public interface SubscriptionInfo {
    String getLicensee();

    String getActivationKey();

    Date getExpirationDate();

    boolean isTrial();

    boolean isExpired();

    boolean isDisabled();

    String getSid();

    String getOwnerName();

    String getOwnerCompany();

    Date getEndDate();

    boolean isBanned();
}
