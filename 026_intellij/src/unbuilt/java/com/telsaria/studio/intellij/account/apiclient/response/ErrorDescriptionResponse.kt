/*
 * Holds an error body from the store API and classifies it by checking the error field for known
 * codes.
 */
package com.telsaria.studio.intellij.account.apiclient.response

@Suppress("PropertyName")
open class ErrorDescriptionResponse(
    val error: String?,
    val error_description: String?,
    val details: String?
) {

    fun isInvalidToken() = containsError("invalid_token")

    fun isInvalidGrant() = containsError("invalid_grant")

    /**
     * The check is a case-insensitive substring match. A null error gives false.
     */
    private fun containsError(value: String) = error?.contains(value, true) ?: false
}
