/*
 * Enumerates the two data store provider kinds that DataStoreProviderPanel's combo box offers.
 */
package com.telsaria.studio.intellij.ui.pm.datastore

@Suppress("EnumEntryName")
enum class Type {
    JNDI,
    Application,
}
