/*
 * Enumerates the two packaging kinds, WAR or uber JAR.
 */
package com.telsaria.studio.intellij.ui.deployment

enum class Type{ WAR, UBER_JAR }
