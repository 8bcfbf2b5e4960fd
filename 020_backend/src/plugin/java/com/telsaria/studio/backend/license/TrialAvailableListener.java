/*
 * Message-bus topic for trial offers: one callback passes the expiry date, an activation action
 * and whether to show a dialog, and another reports changes in availability.
 */
package com.telsaria.studio.backend.license;

import com.intellij.util.messages.Topic;

import java.util.Date;

public interface TrialAvailableListener {

    Topic<TrialAvailableListener> TOPIC = Topic.create("Trial subscription available", TrialAvailableListener.class);

    void onTrialAvailable(Date expireDate, Runnable activateAction, boolean showTrialDialog);
    void onTrialAvailabilityChanged(boolean available);

}
