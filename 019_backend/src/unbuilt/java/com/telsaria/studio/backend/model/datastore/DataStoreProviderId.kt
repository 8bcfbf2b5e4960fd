/*
 * Identifies where a data store's connection comes from: a named JNDI resource, the application's
 * own settings, or Unknown.
 */
package com.telsaria.studio.backend.model.datastore

sealed class DataStoreProviderId {
    companion object {
        const val JNDI_TYPE = "jndi"
        const val APPLICATION_TYPE = "application"
        @JvmField
        val types = listOf(JNDI_TYPE, APPLICATION_TYPE)
    }
    /**
     * Unknown has no type name and is left out of types, so reading this on it throws
     * IllegalStateException.
     */
    val printableName: String
        get() = when (this) {
            is JNDI -> JNDI_TYPE
            is Application -> APPLICATION_TYPE
            is Unknown -> throw IllegalStateException("Unable to set Unknown provider")
        }
    data class JNDI(val jndiName: String) : DataStoreProviderId()
    object Application : DataStoreProviderId()
    object Unknown : DataStoreProviderId()
}
