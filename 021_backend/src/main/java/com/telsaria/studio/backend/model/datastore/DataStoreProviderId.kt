/*
 * Identifies a data store's provider as a JNDI name, the application, or unknown; printableName
 * maps the two known kinds to the strings listed in types.
 */
package com.telsaria.studio.backend.model.datastore

sealed class DataStoreProviderId {
    val printableName: String
        get() = when(this) {
            is JNDI -> JNDI_TYPE
            Application -> APPLICATION_TYPE
            // Unknown has no type string, so reading printableName on it throws.
            Unknown -> throw IllegalStateException("Unable to set Unknown provider")
        }

    data class JNDI(val jndiName: String) : DataStoreProviderId()

    object Application : DataStoreProviderId()

    object Unknown : DataStoreProviderId()

    companion object {
        const val JNDI_TYPE = "jndi"
        const val APPLICATION_TYPE = "application"

        @JvmField
        val types = listOf(JNDI_TYPE, APPLICATION_TYPE)
    }
}
