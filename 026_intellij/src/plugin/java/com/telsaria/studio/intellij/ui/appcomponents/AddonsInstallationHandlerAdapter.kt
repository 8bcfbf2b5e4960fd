/*
 * Connects the commercial add-on installation flow to the add-ons dialog. The flow calls this
 * handler, and the handler queues each chosen add-on as a pending install on
 * AddonsDialogController instead of installing it directly. A regular add-on is queued with its
 * remote repository, if one is given. A trial add-on is first downloaded into the controller's
 * default local repository and then queued from there. Failures are shown as error dialogs.
 */
package com.telsaria.studio.intellij.ui.appcomponents

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.util.functional.consume
import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo
import com.telsaria.studio.intellij.account.util.AccountBundle
import com.telsaria.studio.intellij.appcomponents.AddonsDialogController
import com.telsaria.studio.intellij.appcomponents.MavenRepo
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.install.ui.AddonsInstallationHandler
import com.telsaria.studio.intellij.appcomponents.install.useCase.downloadTrialAddon
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/**
 * Installs a commercial add-on into the add-ons dialog's pending changes, through the commercial
 * installation flow (project repositories, the held subscription's premium repository, else the
 * install dialog).
 */
fun installCommercialAddon(addonsDialogController: AddonsDialogController, descriptor: MarketplaceAppComponentDescriptor) =
    runCommercialAddonInstallationFlow(addonsDialogController.project, descriptor,
        AddonsInstallationHandlerAdapter(addonsDialogController), false)

/**
 * Kept private, so it is only created through installCommercialAddon.
 */
private class AddonsInstallationHandlerAdapter(
    private val project: Project,
    private val addonsDialogController: AddonsDialogController
) : AddonsInstallationHandler {

    // Takes the project from the controller, so both always refer to the same project.
    constructor(
        addonsDialogController: AddonsDialogController
    ) : this(addonsDialogController.project, addonsDialogController)

    override fun addAddon(
        descriptor: AppComponentDescriptor,
        version: ArtifactVersion,
        repository: Repository?
    ): OperationResult {
        // With no repository, null is passed and no remote repository is attached to the pending
        // install.
        val mavenRepo = repository?.let { MavenRepo.Remote(it) }
        addonsDialogController.addAppComponentToInstall(descriptor, version, mavenRepo)
        // Reports Complete as soon as the add-on is queued with the controller.
        return OperationResult.Complete
    }

    override fun addTrialAddon(descriptor: AppComponentDescriptor, trialAddonInfo: TrialAddonInfo) {
        // The trial download needs a local target, so a null path stops the trial install and
        // shows an error instead.
        val repositoryPath = addonsDialogController.createDefaultLocalRepoPath()
        if (repositoryPath != null) {
            // The result is either an error or the downloaded version, and consume handles each
            // case with its own branch.
            downloadTrialAddon(project, trialAddonInfo.downloadLink, descriptor, repositoryPath)
                .consume {
                    left { error -> Messages.showErrorDialog(project, error.localizedMessage, "Can't Install Trial Addon") }
                    // The downloaded version is queued with the same local repository it was saved
                    // into.
                    right { addonVersion -> addonsDialogController.addAppComponentToInstall(descriptor, addonVersion, MavenRepo.Local(repositoryPath)) }
                }
        } else {
            Messages.showErrorDialog(
                project,
                "Local repo path is not found",
                AccountBundle.message("marketplace.commercial.addon.installation.error.message.title")
            )
        }
    }
}
