/*
 * Message-bus topic with two callbacks: one receives a subscription end date, a Runnable and a
 * notification flag, the other a single availability flag.
 */
package com.telsaria.studio.backend.licensing;

import com.intellij.util.messages.Topic;

import java.util.Date;

public interface TrialSubscriptionAvailableListener {

    Topic<TrialSubscriptionAvailableListener> TOPIC = Topic.create("Trial subscription available", TrialSubscriptionAvailableListener.class);

    void showTrialAvailable(Date subscriptionToDate, Runnable action, boolean showNotification);

    void setTrialAvailable(boolean trialAvailable);

}
