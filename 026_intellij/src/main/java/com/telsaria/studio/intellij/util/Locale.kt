/*
 * Returns the value paired with the default locale's country, else the fallback.
 */
package com.telsaria.studio.intellij.util

import java.util.Locale

fun <T> getDependingOnCountryCode(o: T, vararg values: Pair<String, T>): T {
    val country = Locale.getDefault().country
    return values.toMap()[country] ?: o
}
