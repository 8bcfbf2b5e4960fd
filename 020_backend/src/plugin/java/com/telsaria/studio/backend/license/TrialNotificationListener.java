/*
 * Message-bus topic whose callbacks report how many trial days are left and raise a general trial
 * notification.
 */
package com.telsaria.studio.backend.license;

import com.intellij.util.messages.Topic;

public interface TrialNotificationListener {

    Topic<TrialNotificationListener> TOPIC = Topic.create("Trial subscription notifications", TrialNotificationListener.class);

    void onTrialDaysLeft(long daysLeft);
    void onTrialNotification();

}
