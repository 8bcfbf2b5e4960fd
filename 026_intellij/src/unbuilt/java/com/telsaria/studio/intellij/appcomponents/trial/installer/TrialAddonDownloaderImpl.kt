/*
 * Downloads a URL into a new temp file under the IDE system directory and returns that file's
 * path. The request sends the product name as user agent, disables gzip, fails on error status
 * codes and uses a two-second connect timeout.
 */
package com.telsaria.studio.intellij.appcomponents.trial.installer

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.io.HttpRequests
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class TrialAddonDownloaderImpl : TrialAddonDownloader {

    override fun download(downloadUrl: String, indicator: ProgressIndicator?): Path {
        val resultFile = createTempFile()
        return HttpRequests
                .request(downloadUrl)
                .gzip(false)
                .productNameAsUserAgent()
                .throwStatusCodeException(true)
                .connectTimeout(2000)
                .connect { request ->
                    request.saveToFile(resultFile.toFile(), indicator)
                    // The block's value becomes the result of connect, and so of download.
                    resultFile
                }
    }

    /**
     * Names follow the pattern trial_ plus a random part plus _download, and downloadsPath must
     * already exist or creation fails.
     */
    private fun createTempFile(): Path = Files.createTempFile(downloadsPath, "trial_", "_download")

    companion object {
        val downloadsPath: Path = Paths.get(PathManager.getSystemPath(), "cuba-studio", "marketplace")
    }
}
