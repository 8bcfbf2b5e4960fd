/*
 * Store API failure with no message or cause; only its type signals it.
 */
package com.telsaria.studio.intellij.account.util

class EmptyUserDataResponse : StoreApiException()
