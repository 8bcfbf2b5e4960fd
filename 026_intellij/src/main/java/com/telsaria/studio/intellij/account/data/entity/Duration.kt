/*
 * Pairs a length with its unit, which is kept as free text.
 */
package com.telsaria.studio.intellij.account.data.entity

data class Duration(
    val duration: Long,
    val durationUnit: String
)
