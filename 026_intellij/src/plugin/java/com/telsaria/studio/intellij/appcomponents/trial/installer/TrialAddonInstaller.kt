/*
 * Downloads a trial add-on archive through the injected downloader, extracts it into
 * installationPath, then schedules a file sync of that path for the project. The progress text
 * switches from downloading to installing, and a single cancellation check sits between the two
 * phases.
 */
package com.telsaria.studio.intellij.appcomponents.trial.installer

import com.telsaria.studio.backend.util.intellij.IoFileSynchronizationHelper
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.io.ZipUtil
import java.nio.file.Path

class TrialAddonInstaller @JvmOverloads constructor(private val downloadLink: String,
                                                    val installationPath: Path,
                                                    private val trialAddonDownloader: TrialAddonDownloader = TrialAddonDownloaderImpl()) {

    fun install(progressIndicator: ProgressIndicator?, project: Project) {
        progressIndicator?.text = "Downloading..."
        val archive = trialAddonDownloader.download(downloadLink, progressIndicator)
        // Cancellation is honored only here, after the download has finished and before extraction
        // starts.
        progressIndicator?.checkCanceled()
        progressIndicator?.run {
            text = "Installing..."
        }
        extractArchive(archive, installationPath)
        // Sync is scheduled only after extraction has completed, so it covers the extracted files.
        IoFileSynchronizationHelper.getInstance(project).scheduleSynchronization(installationPath.toFile())
    }

    private fun extractArchive(archive: Path, destination: Path) {
        try {
            ZipUtil.extract(archive.toFile(), destination.toFile(), null)
        } catch (ex: Exception) {
            // Any failure during extraction is rethrown wrapped in
            // CouldNotExtractZipFileException, keeping the original as its cause.
            throw CouldNotExtractZipFileException(ex)
        }

    }

}
