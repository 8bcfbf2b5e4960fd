/*
 * Carries license fields from a response, with every field nullable.
 */
package com.telsaria.studio.intellij.account.data.entity

data class LicenseResponse(
    val id: String?,
    val sid: String?,
    val renewing: Boolean?,
    val startDate: Date?,
    val endDate: Date?
)
