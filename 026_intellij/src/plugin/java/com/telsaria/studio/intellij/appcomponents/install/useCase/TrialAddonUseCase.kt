/*
 * Installs a trial add-on and reports how many trial days remain for one. downloadTrialAddon runs
 * a cancelable synchronous task. The task resolves a download link, installs the add-on into
 * downloadPath, then reads the release version back by treating that path as a local repository.
 * getTrialAddonExpirationTime fetches the marketplace profile in an async task and passes the days
 * left for the matching trial add-on to onSuccess.
 */
package com.telsaria.studio.intellij.appcomponents.install.useCase

import com.telsaria.studio.backend.util.functional.Either
import com.telsaria.studio.backend.util.functional.executeSyncTask
import com.telsaria.studio.backend.util.functional.executeThrowableAsyncTask
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile
import com.telsaria.studio.intellij.account.service.AccountService
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.trial.installer.TrialAddonInstaller
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.function.Consumer
import org.jetbrains.annotations.CalledInAwt

fun downloadTrialAddon(project: Project,
                       downloadLink: String?,
                       descriptor: AppComponentDescriptor,
                       downloadPath: Path): Either<Exception, ArtifactVersion> {
    return executeSyncTask(progressTitle = "Install Trial Add-On",
            project = project,
            canBeCanceled = true
    ) {
        // An explicit link is used first; otherwise the account service is asked, and if it has
        // none the task fails with an exception.
        val link = downloadLink ?: AccountService.getInstance().getTrialAddonDownloadLink(descriptor.id) ?: throw Exception("Can't get trial addon download link")
        TrialAddonInstaller(link, downloadPath).install(null, project)
        withLocalRepoFromPath(downloadPath) {
            // Reads from the files just installed, so it must run after install; a missing release
            // version fails the task.
            getReleaseVersion(descriptor) ?: throw Exception("Can't find release artifact version in local repository")
        }
    }
}

@CalledInAwt
fun getTrialAddonExpirationTime(project: Project?, descriptor: AppComponentDescriptor, onSuccess: Consumer<Int>) {
    executeThrowableAsyncTask<MarketplaceProfile?>(project) {
        operation {
            AccountService.getInstance().getMarketplaceProfile()
        }
        onRight {
            // onSuccess is not called when the profile is null or no trial add-on matches the
            // descriptor.
            it?.availableTrialAddons
                    ?.find { info -> info.match(descriptor) }
                    ?.daysLeft
                    ?.let { onSuccess.accept(it) }
        }
    }
}
