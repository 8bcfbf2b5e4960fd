/*
 * Installs a trial addon in order: download the archive through the injected downloader, unpack it
 * into the installation path, then schedule a file-system sync so the IDE sees the new files.
 * Progress text and cancellation go through the optional indicator; with a null indicator both are
 * skipped.
 */
package com.telsaria.studio.intellij.appcomponents.trial.installer

import com.telsaria.studio.backend.util.intellij.IoFileSynchronizationHelper
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.io.ZipUtil
import java.nio.file.Path

internal class TrialAddonInstaller @JvmOverloads constructor(
        private val downloadLink: String,
        val installationPath: Path,
        private val trialAddonDownloader: TrialAddonDownloader = TrialAddonDownloaderImpl()
){

    fun install(progressIndicator: ProgressIndicator?, project: Project) {
        progressIndicator?.text = "Downloading..."
        val path = trialAddonDownloader.download(downloadLink, progressIndicator)

        // Cancellation is checked only once the download finishes; a cancel here throws before
        // anything is written to the destination.
        progressIndicator?.checkCanceled()
        progressIndicator?.text = "Installing..."
        extractArchive(path, installationPath)

        IoFileSynchronizationHelper.getInstance(project).scheduleSynchronization(installationPath.toFile())
    }

    /**
     * Any unpacking error is rethrown as CouldNotExtractZipFileException, keeping the original as
     * its cause.
     */
    private fun extractArchive(archive: Path, destination: Path) {
        try {
            ZipUtil.extract(archive.toFile(), destination.toFile(), null)
        } catch (e: Exception) {
            throw CouldNotExtractZipFileException(e)
        }
    }

}
