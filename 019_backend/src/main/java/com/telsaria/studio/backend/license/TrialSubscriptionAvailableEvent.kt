/*
 * Holds the sid, lid and end date delivered with a trial-availability message.
 */
package com.telsaria.studio.backend.license

import java.util.Date

data class TrialSubscriptionAvailableEvent(val sid: String, val lid: String, val endDate: Date)
