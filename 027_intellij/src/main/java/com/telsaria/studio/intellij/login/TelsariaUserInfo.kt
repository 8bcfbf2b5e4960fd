/*
 * Holds a user's name, email and list of add-on subscriptions.
 */
package com.telsaria.studio.intellij.login

data class TelsariaUserInfo(
    val name: String,
    val email: String,
    val addonSubscriptionList: List<AddonSubscription>
)
