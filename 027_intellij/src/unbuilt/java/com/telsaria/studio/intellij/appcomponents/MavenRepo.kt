/*
 * Sealed root for repository kinds, so a when over its subtypes can be exhaustive.
 */
package com.telsaria.studio.intellij.appcomponents

sealed class MavenRepo
