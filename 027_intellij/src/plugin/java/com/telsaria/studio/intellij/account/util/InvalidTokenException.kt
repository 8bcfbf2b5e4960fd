/*
 * OAuth failure carrying no message or cause; callers recognise it by type alone.
 */
package com.telsaria.studio.intellij.account.util

class InvalidTokenException : OAuthException()
