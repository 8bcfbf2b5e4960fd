/*
 * Shows a Swing panel in which repositories appear as a checkbox list with add, edit and remove
 * toolbar buttons, and keeps track of which ones are checked, added or removed. initRepositories
 * fills the list: project repositories start checked and saved repositories start unchecked. Any
 * change to the model or any checkbox click clears the isValidated flag, so every getter re-runs
 * validateRepositories on its next call. Validation rebuilds the cached snapshots and throws
 * ConfigurationException when nothing is checked or no checked entry is a CubaRepository.
 * Registered RepositoriesListener objects get either the current selection or that exception.
 */
package com.telsaria.studio.intellij.ui.pm

import com.google.common.collect.ImmutableList
import com.telsaria.studio.backend.model.CubaRepository
import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.pm.BaseProjectsRepo
import com.telsaria.studio.backend.util.filterIsInstanceImmutable
import com.telsaria.studio.backend.util.toImmutableList
import com.telsaria.studio.intellij.project.create.RepositoryWindow
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.ui.AnActionButton
import com.intellij.ui.AnActionButtonRunnable
import com.intellij.ui.AnActionButtonUpdater
import com.intellij.ui.CheckBoxListListener
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBPanel
import org.jetbrains.plugins.gradle.settings.GradleSystemSettings
import java.awt.BorderLayout
import java.awt.Dimension
import java.util.Collections
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

class RepositoriesSelector @JvmOverloads constructor(
    private val project: Project?,
    projectRepositories: Collection<Repository>,
    loadReposNow: Boolean = true) : JBPanel<RepositoriesSelector>(BorderLayout()) {

    private val baseProjectsRepo: BaseProjectsRepo = BaseProjectsRepo.getInstance()
    private val gradleSystemSettings: GradleSystemSettings = GradleSystemSettings.getInstance()
    private val reposListModel: DefaultListModel<JCheckBox> = DefaultListModel()
    private val reposList: RepositoryCheckBoxList = RepositoryCheckBoxList(reposListModel)
    /**
     * Snapshots built by validateRepositories; they match the list only while isValidated is true.
     */
    private var listedRepos: List<Repository> = emptyList()
    private var selectedRepos: List<Repository> = emptyList()
    private var selectedCubaRepos: List<CubaRepository> = emptyList()
    /**
     * Insertion-ordered sets of user edits made through the toolbar. Duplicates collapse, and
     * initRepositories does not reset them.
     */
    private val addedRepos: MutableSet<Repository> = LinkedHashSet()
    private val removedRepos: MutableSet<Repository> = LinkedHashSet()
    private val checkBoxListeners: MutableList<CheckBoxListListener> = mutableListOf()
    private val repositoriesListeners: MutableList<RepositoriesListener> = mutableListOf()
    private var isValidated = false

    init {
        // Any structural or content change to the model forces the next getter call to recompute
        // the snapshots.
        reposListModel.addListDataListener(object : ListDataListener {
            override fun intervalAdded(e: ListDataEvent) { isValidated = false }
            override fun intervalRemoved(e: ListDataEvent) { isValidated = false }
            override fun contentsChanged(e: ListDataEvent) { isValidated = false }
        })
        if (loadReposNow) {
            initRepositories(projectRepositories)
        }
        // The two hard-coded repository URLs cannot both be checked: checking one unchecks the
        // other, while unchecking changes nothing else. After that, the click goes to
        // checkBoxListeners in the order they were registered.
        reposList.setCheckBoxListListener { index, selected ->
            // the two CUBA repositories are mutually exclusive
            if (selected) {
                val item = reposList.getItemAt(index)
                reposList.apply {
                    if (item?.url == "https://dl.bintray.com/cuba-platform/main")
                        repositoriesSequence.find {
                            it.url == "https://repo.cuba-platform.com/content/groups/work"
                        }?.let {
                            setItemSelected(it, false)
                        }
                    else if (item?.url == "https://repo.cuba-platform.com/content/groups/work")
                        repositoriesSequence.find {
                            it.url == "https://dl.bintray.com/cuba-platform/main"
                        }?.let {
                            setItemSelected(it, false)
                        }
                }
            }
            checkBoxListeners.forEach { it.checkBoxSelectionChanged(index, selected) }
        }
        // This listener is registered before the notifier below, so the flag is already cleared
        // when notifyRepositoriesListeners asks for the selection, which then reflects the click.
        addCheckBoxListener { _, _ ->
            isValidated = false
        }
        addCheckBoxListener { _, _ -> notifyRepositoriesListeners() }
        val updater = ButtonUpdater()
        // The edit and remove buttons share one ButtonUpdater. The add button is always enabled.
        add(ToolbarDecorator.createDecorator(reposList)
                .setMinimumSize(Dimension(0, 42))
                .setPreferredSize(Dimension(0, 120))
                .setToolbarPosition(ActionToolbarPosition.TOP)
                .setAddAction(AddRepositoryRunnable())
                .setEditAction(EditRepositoryRunnable())
                .setEditActionUpdater(updater)
                .setRemoveAction(RemoveRepositoryRunnable())
                .setRemoveActionUpdater(updater).createPanel())
    }

    fun initRepositories(projectRepositories: Collection<Repository>) {
        reposList.clear()
        isValidated = false
        for (repository in projectRepositories) reposList.addItem(repository, true)
        // A saved repository is skipped only when both url and user match a project repository.
        // For example, a saved entry with the same url but another user is still listed,
        // unchecked.
        baseProjectsRepo.savedRepositories.asSequence()
                .filter { !projectRepositories.any { repo -> it.url == repo.url && it.user == repo.user } }
                .map {
                    // The entry's type is changed to match the isCubaRepository check, because
                    // validation counts only CubaRepository instances.
                    val isCubaRepository = baseProjectsRepo.isCubaRepository(project, it, true)
                    when {
                        isCubaRepository && it !is CubaRepository -> CubaRepository(it)
                        !isCubaRepository && it is CubaRepository -> Repository(it)
                        else -> it
                    }
                }.forEach { reposList.addItem(it, false) }
        // Listeners hear the initial state once after filling.
        notifyRepositoriesListeners()
    }

    fun addRepositoriesListener(listener: RepositoriesListener) {
        repositoriesListeners.add(listener)
    }

    // Validation failures go to onRepositoriesValidationException instead of propagating.
    private fun notifyRepositoriesListeners() {
        for (listener in repositoriesListeners) {
            try {
                listener.onRepositoriesSelectionUpdate(getSelectedRepositories())
            } catch (e: Exception) {
                listener.onRepositoriesValidationException(e)
            }
        }
    }

    /**
     * Adds CheckBox click listener
     */
    fun addCheckBoxListener(listener: CheckBoxListListener) {
        checkBoxListeners.add(listener)
    }

    /**
     * Like the getters below, this validates lazily and may therefore throw
     * ConfigurationException.
     */
    fun getListedRepositories(): List<Repository> {
        if (!isValidated)
            validateRepositories()
        return listedRepos
    }

    fun getSelectedRepositories(): List<Repository> {
        if (!isValidated)
            validateRepositories()
        return selectedRepos
    }

    fun getCubaRepositories(): List<CubaRepository> {
        if (!isValidated)
            validateRepositories()
        return selectedCubaRepos
    }

    fun getAddedRepositories(): Set<Repository> {
        if (!isValidated)
            validateRepositories()
        // A read-only view over the live set, so later toolbar edits show through it.
        return Collections.unmodifiableSet(addedRepos)
    }

    fun getRemovedRepositories(): Set<Repository> {
        if (!isValidated)
            validateRepositories()
        return Collections.unmodifiableSet(removedRepos)
    }

    @Throws(ConfigurationException::class)
    fun validateRepositories() {
        // The list order is kept, so selectedRepos keeps the same relative order.
        listedRepos = reposList.repositoriesSequence.toImmutableList()
        selectedRepos = if (listedRepos.isEmpty()) {
            ImmutableList.of()
        } else {
            val selectedReposBuilder = ImmutableList.builder<Repository>()
            for (repository in listedRepos)
                if (reposList.isItemSelected(repository))
                    selectedReposBuilder.add(repository)
            selectedReposBuilder.build()
        }

        // Checks run in a fixed order: an empty selection is reported first. Only then is a
        // missing CubaRepository reported, with a different message when Gradle works offline.
        if (selectedRepos.isEmpty()) {
            throw ConfigurationException(PmResourceBundle.message("RepositorySelectionWizardStep.repositoriesAreEmpty"))
        } else {
            selectedCubaRepos = selectedRepos.filterIsInstanceImmutable<CubaRepository>()
            if (selectedCubaRepos.isEmpty()) {
                if (gradleSystemSettings.isOfflineWork)
                    throw ConfigurationException(PmResourceBundle.message("RepositorySelectionWizardStep.cubaRepoNotFoundOfflineMode"))
                else
                    throw ConfigurationException(PmResourceBundle.message("RepositorySelectionWizardStep.cubaRepoNotFound", selectedRepos))
            }
        }
        // This is reached only when every check passes, so a failed validation is retried on the
        // next getter call.
        isValidated = true
    }

    private inner class AddRepositoryRunnable : AnActionButtonRunnable {
        override fun run(t: AnActionButton?) {
            val addRepoDialog = RepositoryWindow()
            if (addRepoDialog.showAndGet()) {
                val repository = addRepoDialog.getRepository()
                // A new repository is inserted unchecked, so it does not join the selection until
                // the user checks it.
                reposList.addItem(repository, false)
                isValidated = false
                addedRepos.add(repository)
            }
        }
    }

    private inner class EditRepositoryRunnable : AnActionButtonRunnable {
        override fun run(t: AnActionButton?) {
            val selectedRepository = reposList.selectedRepository
            if (selectedRepository != null) {
                val repository = selectedRepository
                val editRepoDialog = RepositoryWindow(repository)
                if (editRepoDialog.showAndGet()) {
                    val changedRepo = editRepoDialog.getRepository()
                    // An edit counts as removing the old entry and adding the new one. For
                    // example, adding A and then editing it into B leaves added={B} and
                    // removed={A}.
                    reposList.updateItem(repository, changedRepo)
                    isValidated = false
                    removedRepos.add(repository)
                    addedRepos.remove(repository)
                    addedRepos.add(changedRepo)
                }
            }
        }
    }

    private inner class RemoveRepositoryRunnable : AnActionButtonRunnable {
        override fun run(t: AnActionButton?) {
            // The dialog opens only when the selected index yields a repository from getItemAt.
            val index = reposList.selectedIndex
            val repository = reposList.getItemAt(index)
            if (repository != null) {
                val removeConfirmDialog = StudioDialogManager.buildConfirmDialog(project)
                        .setTextAsHtml(PmResourceBundle.message("RepositoryWindow.confirmRemoveMsg", repository.url))
                        .build()
                if (removeConfirmDialog.showAndGet()) {
                    // Both the list's own repository map and the model entry at that index are
                    // removed, so the two stay in step.
                    reposList.removeFromMap(repository)
                    reposListModel.remove(index)
                    isValidated = false
                    removedRepos.add(repository)
                    addedRepos.remove(repository)
                    // Listeners are told right away, because the removed entry may have been part
                    // of the selection.
                    notifyRepositoriesListeners()
                }
            }
        }
    }

    private inner class ButtonUpdater : AnActionButtonUpdater {
        /**
         * Edit and remove are disabled when nothing is selected and always for the first
         * hard-coded URL. For the second URL they are disabled only when user is "cuba", so that
         * URL with user "admin" can still be edited or removed.
         */
        override fun isEnabled(e: AnActionEvent): Boolean {
            val repository = reposList.selectedRepository
            return if (repository != null) {
                repository.url != "https://dl.bintray.com/cuba-platform/main" &&
                        (repository.url != "https://repo.cuba-platform.com/content/groups/work" ||
                                repository.user != "cuba")
            } else
                false
        }
    }
}
