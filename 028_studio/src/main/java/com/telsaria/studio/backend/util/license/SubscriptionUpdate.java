/*
 * Holds a recorded instant and a window in seconds, used to test whether that instant is still
 * recent.
 */
package com.telsaria.studio.backend.util.license;

import java.time.Duration;
import java.time.Instant;

class SubscriptionUpdate {

    private final Instant lastUpdate;
    private final int maxSeconds;

    SubscriptionUpdate(int maxSeconds) {
        this(Instant.now(), maxSeconds);
    }

    SubscriptionUpdate(Instant lastUpdate, int maxSeconds) {
        this.lastUpdate = lastUpdate;
        this.maxSeconds = maxSeconds;
    }

    public boolean isMultiple() {
        // Whole elapsed seconds must be under maxSeconds: with 120, a stamp from 30 s ago gives
        // true and one from 120 s ago gives false.
        return Duration.between(lastUpdate, Instant.now()).getSeconds() < maxSeconds;
    }

}
