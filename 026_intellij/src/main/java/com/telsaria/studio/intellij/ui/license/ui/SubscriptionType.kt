/*
 * Lists the two kinds of subscription: commercial or trial.
 */
package com.telsaria.studio.intellij.ui.license.ui

enum class SubscriptionType {
    Commercial,
    Trial
}
