package com.telsaria.studio.intellij.ui.se.ui

/**
 * The dialog operation whose progress SubscriptionInfoDialog.handleOperation shows.
 */
enum class OperationType {
    INPUT_SID,
    REQUEST_TRIAL_SUBSCRIPTION,
    REMOVE_SUBSCRIPTION
}
