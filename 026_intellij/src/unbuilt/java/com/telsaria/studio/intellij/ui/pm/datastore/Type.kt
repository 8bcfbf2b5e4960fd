/*
 * Names the data store provider types offered in the panel's combo box.
 */
package com.telsaria.studio.intellij.ui.pm.datastore

enum class Type {
    JNDI, Application
}
