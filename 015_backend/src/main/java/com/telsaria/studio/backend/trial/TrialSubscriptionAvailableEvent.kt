/*
 * Carries the sid, lid and end date of an available trial subscription.
 */
package com.telsaria.studio.backend.trial

import java.util.Date

data class TrialSubscriptionAvailableEvent(
        val sid: String, val lid: String, val endDate: Date
)
