/*
 * A function object that writes one warning, about a blank sid, to whatever logger it is given.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.openapi.diagnostic.Logger

internal object EmptySidLogger : (Logger) -> Unit {

    override fun invoke(log: Logger) {
        log.warn("LS sent empty sid value")
    }
}
