/*
 * Defines the two choices WAR and UBER_JAR as an enum.
 */
package com.telsaria.studio.intellij.ui.deployment

enum class Type {
    WAR,
    UBER_JAR
}
