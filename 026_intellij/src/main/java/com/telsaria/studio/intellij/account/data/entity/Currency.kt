/*
 * Pairs a currency code with its sign as two plain strings.
 */
package com.telsaria.studio.intellij.account.data.entity

data class Currency (
        val code: String,
        val sign: String
)
