/*
 * Runs a lambda with the Logger for the LsApiSettings class as its receiver, so callers can write
 * log { info(...) }.
 */
@file:JvmName("LsApiKt")

package com.telsaria.studio.backend.ls.api.repo

import com.intellij.openapi.diagnostic.Logger

internal fun log(operation: Logger.() -> Unit) = Logger.getInstance(LsApiSettings::class.java).operation()
