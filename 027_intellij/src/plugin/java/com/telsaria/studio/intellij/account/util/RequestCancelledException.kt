/*
 * OAuth failure with a fixed message saying the auth request was cancelled.
 */
package com.telsaria.studio.intellij.account.util

class RequestCancelledException : OAuthException("Auth request is cancelled")
