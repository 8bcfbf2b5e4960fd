/*
 * Message-bus topic whose subscribers are told a trial will expire in a given number of days, or
 * already has.
 */
package com.telsaria.studio.backend.licensing;

import com.intellij.util.messages.Topic;

public interface TrialSubscriptionNotificationListener {

    Topic<TrialSubscriptionNotificationListener> TOPIC = Topic.create("Trial subscription notifications", TrialSubscriptionNotificationListener.class);

    void onTrialExpiring(long daysRemaining);

    void onTrialExpired();

}
