/*
 * Builds an IDE action that opens the notes' web page in the system browser, titled with the major
 * and minor version.
 */
@file:JvmName("ReleaseNotesComponentKt")

package com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.change

import com.telsaria.studio.intellij.ui.pm.platformVersion.relaseNotes.ReleaseNotes
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

fun createReleaseNotesAction(notes: ReleaseNotes) : AnAction {
    // For example, major 3 and minor 2 give the title suffix "[version 3.2]".
    return object : AnAction(
        "Release Notes and Breaking Changes [version ${notes.version.major}.${notes.version.minor}]",
        "Open release notes web page",
        AllIcons.Ide.External_link_arrow,
    ) {
        override fun actionPerformed(e: AnActionEvent) {
            // The URL is read from notes each time the action runs.
            BrowserUtil.browse(notes.url)
        }
    }
}
