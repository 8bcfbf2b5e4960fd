/*
 * Fetches a trial addon archive over HTTP into a new temp file under the IDE system directory and
 * returns that file's path. A non-success status code raises an exception instead of saving the
 * response body.
 */
package com.telsaria.studio.intellij.appcomponents.trial.installer

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.io.HttpRequests
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class TrialAddonDownloaderImpl : TrialAddonDownloader {

    override fun download(downloadUrl: String, indicator: ProgressIndicator?) : Path {
        val path = createTempFile()
        return HttpRequests
                .request(downloadUrl)
                .gzip(false)
                .productNameAsUserAgent()
                .throwStatusCodeException(true)
                .connectTimeout(2000)
                .connect({
                    it.saveToFile(path.toFile(), indicator)
                    return@connect path
                })
    }

    companion object {
        /**
         * Temp files are named trial_, then a random part, then _download, inside this directory;
         * Files.createTempFile throws if the directory does not exist.
         */
        val downloadsPath: Path = Paths.get(PathManager.getSystemPath(), "cuba-studio", "marketplace")
    }

    private fun createTempFile(): Path =
            Files.createTempFile(downloadsPath, "trial_", "_download")
}
