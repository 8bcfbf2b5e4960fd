/*
 * Fetches an addon archive from a URL into a local file, optionally reporting progress.
 */
package com.telsaria.studio.intellij.appcomponents.trial.installer

import com.intellij.openapi.progress.ProgressIndicator
import java.nio.file.Path

interface TrialAddonDownloader {

    fun download(downloadUrl: String, indicator: ProgressIndicator?): Path
}
