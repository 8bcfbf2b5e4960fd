/*
 * Bundles three Long values named year, month and day into a data class, so equality, hashing and
 * copy work on those values rather than on identity.
 */
package com.telsaria.studio.intellij.account.data.entity

data class Date (
        val year: Long,
        val month: Long,
        val day: Long
)
