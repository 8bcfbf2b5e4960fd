/*
 * Runs a logging action against the logger obtained for LsApiSettings.
 */
package com.telsaria.studio.backend.ls.api.repo

import com.intellij.openapi.diagnostic.Logger

private inline fun log(operation: (Logger) -> Unit) {
    operation.invoke(Logger.getInstance(LsApiSettings::class.java))
}
