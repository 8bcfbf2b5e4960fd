/*
 * Customer contact details where only email is required and every name or company field may be
 * null.
 */
package com.telsaria.studio.intellij.account.data.entity

data class CustomerInfo(
        val email: String,
        val firstName: String?,
        val lastName: String?,
        val contactName: String?,
        val companyName: String?
)
