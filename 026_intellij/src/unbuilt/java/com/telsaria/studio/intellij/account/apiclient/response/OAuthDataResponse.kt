/*
 * Holds snake_case OAuth token fields and converts them to OAuthData, leaving out token_type and
 * turning scope into a set.
 */
package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.OAuthData

data class OAuthDataResponse(
    private val access_token: String?,
    private val token_type: String?,
    private val refresh_token: String?,
    private val expires_in: Long?,
    private val scope: String?
) : StoreApiResponseEntity() {
    private fun getScopeAsSet(): Set<String> {
        // "read, write" gives {read, write}; a null scope gives an empty set.
        return scope?.split(",")?.map { it.trim() }?.toSet() ?: emptySet()
    }

    fun toOAuthData(): OAuthData {
        return OAuthData(
            access_token, refresh_token, expires_in, getScopeAsSet()
        )
    }
}
