/*
 * Holds add-on identifier constants that are used as plain string keys.
 */
package com.telsaria.studio.intellij.appcomponents.util

object AddonId {
    const val REST_API = "rest-api"
}
