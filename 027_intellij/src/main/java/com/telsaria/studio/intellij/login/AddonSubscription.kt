/*
 * Pairs an add-on identifier with its expiry time, held as a Long.
 */
package com.telsaria.studio.intellij.login

data class AddonSubscription(
    val addonId: String,
    val expireTime: Long
)
