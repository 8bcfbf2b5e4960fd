/*
 * Holds one shared instance, made eagerly through a private constructor, and has no other members.
 */
package com.telsaria.studio.backend.trial

class TrialSubscriptionHolder private constructor() {
    companion object {
        @JvmStatic
        val instance = TrialSubscriptionHolder()
    }
}
