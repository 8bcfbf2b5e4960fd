/*
 * Installs a commercial marketplace add-on by trying sources in order: first the project's
 * non-file repositories, then, when a current sid exists, a premium repository built from it, and
 * finally an interactive installation dialog. Every repository attempt goes through
 * tryToInstallAddonUsingRepos. It finds the versions the repositories offer, picks one and hands
 * it to the AddonsInstallationHandler. The version is the project's platform version, the latest
 * compatible one or the user's choice. Only a Failed result moves on to the next source; Complete
 * and Cancelled end the flow.
 */
package com.telsaria.studio.intellij.ui.appcomponents

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.cubaPlatformVersion
import com.telsaria.studio.backend.model.studioProject
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.extension.version
import com.telsaria.studio.intellij.appcomponents.install.ui.AddonsInstallationHandler
import com.telsaria.studio.intellij.appcomponents.install.ui.InstallAddonDialog
import com.telsaria.studio.intellij.appcomponents.install.ui.InstallAddonViewModel
import com.telsaria.studio.intellij.appcomponents.install.useCase.createPremiumRepo
import com.telsaria.studio.intellij.appcomponents.install.useCase.getAvailableVersions
import com.telsaria.studio.intellij.appcomponents.install.useCase.getCurrentSid
import com.telsaria.studio.intellij.appcomponents.install.useCase.nonFileRepos
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion
import com.telsaria.studio.intellij.appcomponents.util.getLatestCompatibleVersion
import com.telsaria.studio.intellij.appcomponents.util.isCuba6PremiumAddon
import com.telsaria.studio.intellij.appcomponents.util.isPlatformAddon
import com.telsaria.studio.intellij.ui.SelectAddonVersionDialog
import com.intellij.openapi.project.Project

import org.jetbrains.annotations.CalledInAwt

/**
 * Runs on the UI thread because it may open modal dialogs; it returns nothing, so the outcome
 * shows only through the handler and the dialogs.
 */
@CalledInAwt
fun runCommercialAddonInstallationFlow(
  project: Project,
  descriptor: MarketplaceAppComponentDescriptor,
  addonsInstallationHandler: AddonsInstallationHandler,
  askVersionToInstall: Boolean
) {
  val projectReposInstallResult =
    tryToInstallUsingProjectRepos(project, descriptor, addonsInstallationHandler, askVersionToInstall)

  when (projectReposInstallResult) {
    OperationResult.Complete, OperationResult.Cancelled -> {
      // all actions were performed on project repos inside `tryToInstallUsingProjectRepos`
    }
    OperationResult.Failed ->
      getCurrentSid().let { sid ->
        if (sid == null) {
          showCommercialAddonCustomInstallationDialog(
            project,
            descriptor,
            addonsInstallationHandler,
            askVersionToInstall
          )
        } else {
          val premiumRepoInstallResult = tryToInstallAddonUsingPremiumRepo(
            project,
            sid,
            descriptor,
            addonsInstallationHandler,
            askVersionToInstall
          )
          when (premiumRepoInstallResult) {
            OperationResult.Complete, OperationResult.Cancelled -> {
              // all actions were performed on premium repo inside `tryToInstallAddonUsingPremiumRepo`
            }
            OperationResult.Failed ->
              showCommercialAddonCustomInstallationDialog(
                project,
                descriptor,
                addonsInstallationHandler,
                askVersionToInstall
              )
          }
        }
      }
  }
}

/**
 * Returns Failed when no repository offers the add-on, Cancelled when no version is chosen, and
 * otherwise the handler's result; installRepo decides whether the chosen repository is passed to
 * the handler with the version.
 */
@CalledInAwt
fun tryToInstallAddonUsingRepos(
  project: Project,
  repos: Collection<Repository>,
  descriptor: MarketplaceAppComponentDescriptor,
  addonsInstallationHandler: AddonsInstallationHandler,
  installRepo: Boolean,
  askVersionToInstall: Boolean
): OperationResult {
  val availableVersionsMap = getAvailableVersions(repos, descriptor)
  if (availableVersionsMap.isEmpty()) {
    return OperationResult.Failed
  }
  // Platform add-ons, and isCuba6 premium add-ons in an isCuba6 project, get no version choice:
  // they install only when a repository offers exactly the project's platform version.
  val isPlatformAddon = isPlatformAddonInstallation(project, descriptor)
  if (isPlatformAddon) {
    availableVersionsMap.keys.firstOrNull { version -> version == ArtifactVersion(project.cubaPlatformVersion) }
      ?.let { version ->
        val versionCuba7 = ArtifactVersion.cubaVersionVar()
        val operationResult = addonsInstallationHandler.addAddon(
          descriptor,
          versionCuba7,
          findRepoToInstall(installRepo, availableVersionsMap, version)
        )
        if (operationResult != null) {
          return operationResult
        }
      }
    return OperationResult.Failed
  } else {
    // When askVersionToInstall is false, the latest compatible version is installed without a
    // dialog; if none is compatible, control falls through and the user is still asked.
    if (!askVersionToInstall) {
      val latestCompatibleVersion = descriptor.getLatestCompatibleVersion(
        project,
        availableVersionsMap.keys
      )
      if (latestCompatibleVersion != null) {
        return addonsInstallationHandler.addAddon(
          descriptor,
          latestCompatibleVersion,
          findRepoToInstall(installRepo, availableVersionsMap, latestCompatibleVersion)
        )
      }
    }

    val selectedVersion = showSelectVersionDialog(project, availableVersionsMap.keys)
    if (selectedVersion != null) {
      val operationResult = addonsInstallationHandler.addAddon(
        descriptor,
        selectedVersion,
        findRepoToInstall(installRepo, availableVersionsMap, selectedVersion)
      )
      if (operationResult != null) {
        return operationResult
      }
    }
    // Reached both when the dialog is dismissed and when the handler gives a null result.
    return OperationResult.Cancelled
  }
}

/**
 * Returns null when the dialog is closed without confirming, which the caller treats as Cancelled.
 */
private fun showSelectVersionDialog(
  project: Project,
  availableVersions: Collection<ArtifactVersion>
): ArtifactVersion? {
  val selectAddonVersionDialog = SelectAddonVersionDialog(project, availableVersions)
  return if (selectAddonVersionDialog.showAndGet()) {
    selectAddonVersionDialog.selectedVersion
  } else null
}

/**
 * These repositories already belong to the project, so installRepo is false and the handler gets
 * no repository.
 */
fun tryToInstallUsingProjectRepos(
  project: Project,
  descriptor: MarketplaceAppComponentDescriptor,
  addonsInstallationHandler: AddonsInstallationHandler,
  askVersionToInstall: Boolean
): OperationResult = tryToInstallAddonUsingRepos(
  project,
  project.nonFileRepos,
  descriptor,
  addonsInstallationHandler,
  false,
  askVersionToInstall
)

/**
 * With installRepo true, the handler also receives the generated premium repository, since the
 * project may not contain it yet.
 */
@CalledInAwt
fun tryToInstallAddonUsingPremiumRepo(
  project: Project,
  sid: String,
  descriptor: MarketplaceAppComponentDescriptor,
  addonsInstallationHandler: AddonsInstallationHandler,
  askVersionToInstall: Boolean
): OperationResult = tryToInstallAddonUsingRepos(
  project,
  listOf(createPremiumRepo(project, sid)),
  descriptor,
  addonsInstallationHandler,
  true,
  askVersionToInstall
)

/**
 * This is the last step of the flow, and the view model loads user store data before the dialog is
 * shown; trial installation is allowed unless the caller passes false.
 */
fun showCommercialAddonCustomInstallationDialog(
  project: Project,
  descriptor: MarketplaceAppComponentDescriptor,
  projectAddonsInstallationHandler: AddonsInstallationHandler,
  askVersionToInstall: Boolean,
  allowTrialInstallation: Boolean = true
) {
  val installAddonViewModel = InstallAddonViewModel(
    project,
    descriptor,
    projectAddonsInstallationHandler,
    allowTrialInstallation,
    askVersionToInstall
  )
  installAddonViewModel.loadUserStoreData()
  InstallAddonDialog(project, installAddonViewModel).show()
}

private fun isPlatformAddonInstallation(
  project: Project,
  descriptor: MarketplaceAppComponentDescriptor
) = descriptor.isPlatformAddon() || isCuba6PremiumAddonInstallation(project, descriptor)

/**
 * True only when the project's studio version is isCuba6 and the descriptor is a Cuba 6 premium
 * add-on.
 */
private fun isCuba6PremiumAddonInstallation(
  project: Project,
  descriptor: MarketplaceAppComponentDescriptor
) = project.studioProject().version.isCuba6 && descriptor.isCuba6PremiumAddon()

/**
 * Gives the first repository listed for the chosen version, or null when installRepo is false; for
 * example, {1.2: [premium]} with installRepo true and version 1.2 gives premium.
 */
private fun findRepoToInstall(
  installRepo: Boolean,
  installationRepos: Map<ArtifactVersion, List<Repository>>,
  versionToInstall: ArtifactVersion
) = if (installRepo)
  installationRepos[versionToInstall]?.get(0)
else
  null
