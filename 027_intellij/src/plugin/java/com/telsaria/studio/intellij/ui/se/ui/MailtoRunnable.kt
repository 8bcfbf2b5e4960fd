/*
 * Opens a mailto: URI for the given address through BrowserUtil when run.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.intellij.ide.BrowserUtil

internal class MailtoRunnable(private val address: String) : Runnable {
    override fun run() {
        BrowserUtil.browse("mailto:$address")
    }
}
