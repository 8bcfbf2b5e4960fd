/*
 * Holds an optional subscription view and removes the current subscription.
 */
package com.telsaria.studio.intellij.ui.license.ui

interface SubscriptionViewHost {

    var view: SubscriptionView?

    fun removeSubscription()
}
