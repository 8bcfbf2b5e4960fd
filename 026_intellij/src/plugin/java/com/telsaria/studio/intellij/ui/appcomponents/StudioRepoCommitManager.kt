/*
 * Adds repositories to the Studio project of one IDE project without duplicates, as a
 * project-level service obtained through getInstance. Ordinary repositories are added as they are.
 * For premium repositories, the credential properties are written to gradle properties and a
 * converted repository is added. When that write would overwrite existing values, the user is
 * asked first, and only the Overwrite answer writes them.
 */
package com.telsaria.studio.intellij.ui.appcomponents

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.studioProject
import com.telsaria.studio.intellij.account.util.AccountBundle
import com.telsaria.studio.intellij.appcomponents.GradlePropertiesEditor
import com.telsaria.studio.intellij.appcomponents.credentialsProps
import com.telsaria.studio.intellij.appcomponents.install.useCase.isPremium
import com.telsaria.studio.intellij.appcomponents.withPropertyAccessCredentials
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

import kotlin.jvm.JvmStatic

@Service
class StudioRepoCommitManager(private val project: Project) {

  companion object {
    @JvmStatic
    fun getInstance(project: Project): StudioRepoCommitManager = project.service()
  }

  private val studioProject = project.studioProject()
  private val gradlePropertiesEditor = GradlePropertiesEditor()

  fun commitRepo(repo: Repository) {
    if (repo.isPremium()) {
      // The user is asked only when writing these credential properties would replace values
      // already present.
      if (gradlePropertiesEditor.canBeAppliedWithoutOverwrite(repo.credentialsProps)) {
        writePropsAndInstallAddon(repo)
      } else {
        when (showOverwriteCredentialsMessage()) {
          OverrideCredentialsMessageResult.Overwrite -> writePropsAndInstallAddon(repo)
          // Both answers add the repository unchanged and write no credentials to gradle
          // properties.
          OverrideCredentialsMessageResult.PutDirectly,
          OverrideCredentialsMessageResult.Cancel ->
            studioProject.addUniqueRepo(repo)
        }
      }
    } else {
      studioProject.addUniqueRepo(repo)
    }
  }

  /**
   * Writes the credential properties first, then adds the repository as converted by
   * withPropertyAccessCredentials rather than the original.
   */
  private fun writePropsAndInstallAddon(repository: Repository) {
    gradlePropertiesEditor.writeProps(repository.credentialsProps)
    studioProject.addUniqueRepo(repository.withPropertyAccessCredentials())
  }

  private fun showOverwriteCredentialsMessage(): OverrideCredentialsMessageResult =
    when (askToOverwriteCredentials()) {
      // Any other return of the Yes/No dialog, such as closing it, maps to Cancel.
      Messages.YES -> OverrideCredentialsMessageResult.Overwrite
      Messages.NO -> OverrideCredentialsMessageResult.PutDirectly
      else -> OverrideCredentialsMessageResult.Cancel
    }

  private fun askToOverwriteCredentials() =
    Messages.showYesNoDialog(
      project,
      AccountBundle.message("marketplace.overwrite.premium.repo.credentials.message.text"),
      AccountBundle.message("marketplace.overwrite.premium.repo.credentials.message.title"),
      AccountBundle.message("marketplace.overwrite.premium.repo.credentials.message.overwrite.button.text"),
      AccountBundle.message("marketplace.overwrite.premium.repo.credentials.message.put.directly.button.text"),
      Messages.getQuestionIcon()
    )

  /**
   * Relies on Repository equality through contains: if an equal repository is already present, the
   * new one is dropped.
   */
  private fun StudioProject.addUniqueRepo(repository: Repository) {
    if (!repositories.contains(repository)) {
      addRepository(repository)
    }
  }

  enum class OverrideCredentialsMessageResult {
    Overwrite, PutDirectly, Cancel
  }
}
