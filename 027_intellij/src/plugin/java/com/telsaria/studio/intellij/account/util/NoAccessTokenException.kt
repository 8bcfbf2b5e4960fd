/*
 * OAuth failure without message or cause, distinguished from its siblings only by type.
 */
package com.telsaria.studio.intellij.account.util

class NoAccessTokenException : OAuthException()
