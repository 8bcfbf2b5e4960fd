package com.telsaria.studio.backend.events

/**
 * Declares no methods; the empty companion object lets extension members be added to it.
 */
interface SubscriptionStateChangedListener {

    companion object
}
