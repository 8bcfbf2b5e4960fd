/*
 * Holds an error response's three nullable fields and checks the error field for token or grant
 * failures.
 */
package com.telsaria.studio.intellij.account.apiclient.response

open class ErrorDescriptionResponse(
        val error: String?,
        val error_description: String?,
        val details: String?
){
    fun isInvalidToken(): Boolean{
        return containsError("invalid_token")
    }

    fun isInvalidGrant(): Boolean{
        return containsError("invalid_grant")
    }

    private fun containsError(value: String): Boolean {
        // Matches a substring and ignores case, so any error text containing the code counts; a
        // null error gives false.
        return error?.contains(value, ignoreCase = true) ?: false
    }
}
