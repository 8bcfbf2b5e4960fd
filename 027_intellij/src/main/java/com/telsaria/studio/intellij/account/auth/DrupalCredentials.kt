/*
 * Pairs a site id with a user token; EMPTY holds two blank strings.
 */
package com.telsaria.studio.intellij.account.auth

data class DrupalCredentials(
        val cuba_site_id: String,
        val cuba_user_token: String
) {
    companion object {
        val EMPTY = DrupalCredentials("", "")
    }
}
