/*
 * Holds OAuth tokens, access-token expiry and scopes, with every field defaulted when omitted.
 */
package com.telsaria.studio.intellij.account.data.entity

data class OAuthData(
        val accessToken: String? = null,
        val refreshToken: String? = null,
        val accessTokenExpiryTime: Long? = 0L,
        val scopes: Set<String> = setOf()
) {
    /**
     * email is declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    var email: String? = null; private set
}
