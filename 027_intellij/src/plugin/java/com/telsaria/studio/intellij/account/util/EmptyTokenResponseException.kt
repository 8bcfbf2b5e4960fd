/*
 * OAuth failure with a fixed message saying the server returned an empty token.
 */
package com.telsaria.studio.intellij.account.util

class EmptyTokenResponseException : OAuthException("Server returned empty token")
