/*
 * Immutable pair of a site id and a user token, with one shared EMPTY instance.
 */
package com.telsaria.studio.intellij.account.auth

data class DrupalCredentials(val cuba_site_id: String, val cuba_user_token: String) {
    companion object {
        val EMPTY = DrupalCredentials("", "")
    }
}
