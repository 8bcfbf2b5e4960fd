/*
 * Holds the OAuth grant-type parameter names and the Authorization header name as string
 * constants.
 */
package com.telsaria.studio.intellij.account.util

internal const val grant_type = "grant_type"

internal const val refresh_token = "refresh_token"

internal const val Authorization = "Authorization"
