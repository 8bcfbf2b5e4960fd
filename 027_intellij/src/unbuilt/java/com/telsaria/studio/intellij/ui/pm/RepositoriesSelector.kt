/*
 * A Swing panel that shows repositories as a checkbox list, with a toolbar to add, edit and remove
 * entries. refreshRepositories clears the list and runs CheckRepositoriesTask in the background,
 * and that task fills the list through initRepositories. Checkbox changes and removals report the
 * current selection to the registered listeners. Every getter validates lazily:
 * validateRepositories rebuilds the cached lists and sets isValidated, and any change to the list
 * clears that flag again. Edits and removals are also tracked in addedRepositories and
 * removedRepositories.
 */
package com.telsaria.studio.intellij.ui.pm

import com.google.common.collect.ImmutableList
import com.telsaria.studio.backend.Studio
import com.telsaria.studio.backend.model.CubaRepository
import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.util.toImmutableList
import com.telsaria.studio.intellij.project.create.RepositoryWindow
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.ui.AnActionButton
import com.intellij.ui.AnActionButtonRunnable
import com.intellij.ui.AnActionButtonUpdater
import com.intellij.ui.CheckBoxListListener
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBPanel
import com.intellij.util.SmartList
import java.awt.BorderLayout
import java.awt.Dimension
import java.util.Collections
import java.util.LinkedHashSet
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JPanel

/**
 * When loadReposNow is false the list stays empty until the caller invokes refreshRepositories.
 */
class RepositoriesSelector @JvmOverloads constructor (internal val project: Project?,
                                                      projectRepositories: Collection<Repository>,
                                                      loadReposNow: Boolean = true) : JBPanel<RepositoriesSelector>(BorderLayout()),
        RepositoriesProvider {

    /**
     * Shared with reposList, so a removal has to update both the list's own map and this model.
     */
    internal val reposListModel = DefaultListModel<JCheckBox>()
    internal val reposList = RepositoryCheckBoxList(reposListModel)

    private var listedRepositories: List<Repository> = emptyList()

    /**
     * These caches are only meaningful while isValidated is true; the public getters rebuild them
     * first whenever it is false.
     */
    private var selectedRepositories: List<Repository> = emptyList()
    private var selectedCubaRepositories: List<CubaRepository> = emptyList()
    /**
     * Insertion-ordered sets; edit moves the old entry into removedRepositories and the new one
     * into addedRepositories, remove drops it from added and records it as removed.
     */
    internal val addedRepositories = LinkedHashSet<Repository>()
    internal val removedRepositories = LinkedHashSet<Repository>()

    internal val repositoriesListeners = SmartList<RepositoriesListener>()
    internal var isValidated = false
    /**
     * Set by runAutoModification so the checkbox listener ignores selection changes the panel
     * makes itself.
     */
    internal var autoModificationInProgress = false

    init {

        val updater = ButtonUpdater()
        val repositoriesToolbar: JPanel = ToolbarDecorator.createDecorator(reposList)
                .setMinimumSize(Dimension(0, 42))
                .setPreferredSize(Dimension(0, 120))
                .setToolbarPosition(ActionToolbarPosition.TOP)
                .setAddAction(AddRepositoryRunnable(this))
                .setEditAction(EditRepositoryRunnable())
                .setEditActionUpdater(updater)
                .setRemoveAction(RemoveSelectedRepositoryRunnable())
                .setRemoveActionUpdater(updater)
                .createPanel()

        add(repositoriesToolbar)

        if (loadReposNow) {
            refreshRepositories(projectRepositories)
        }
    }

    /**
     * The list is cleared and marked unvalidated right away, while the real contents arrive later
     * when the task calls back initRepositories with the project and saved repositories.
     */
    fun refreshRepositories(projectRepositories: Collection<Repository>) {
        reposList.clear()
        isValidated = false

        val progress = ProgressManager.getInstance()
        progress.runProcessWithProgressAsynchronously(
                CheckRepositoriesTask(project, projectRepositories,
                        ::initRepositories),
                EmptyProgressIndicator()
        )
    }

    internal fun initRepositories(projectRepositories: Collection<Repository>,
                                  savedRepositories: Collection<Repository>) {

        // With no project repositories, the saved ones are listed and only the main URL is
        // checked; otherwise project repositories come first, all checked, followed by saved ones
        // not already present, unchecked.
        if (projectRepositories.isEmpty()) {
            savedRepositories.forEach { repository ->
                reposList.addItem(repository,
                        repository.url == MAIN_REPO_URL)
            }
        } else {
            projectRepositories.forEach { reposList.addItem(it, true) }

            savedRepositories.asSequence()
                    .filterNot { projectRepositories.contains(it) }
                    .forEach { reposList.addItem(it, false) }
        }

        reposList.setCheckBoxListListener(object : CheckBoxListListener {

            override fun checkBoxSelectionChanged(index: Int, isChecked: Boolean) {
                // Events raised while runAutoModification is active are dropped, so the mutual
                // exclusion below cannot notify listeners or reset validation a second time.
                if (autoModificationInProgress) {
                    // ignore auto events
                } else {
                    val repository = reposList.getItemAt(index)
                            ?: throw IllegalArgumentException("""Internal error in ${RepositoriesSelector::class.simpleName}: cannot find repository by index: '$index'
                        |reposList: $reposList""".trimMargin())

                    // Only checking triggers exclusion: checking the main URL unchecks the first
                    // work-URL entry and vice versa, while unchecking changes nothing else.
                    if (isChecked) {
                        // the main and work repositories exclude each other
                        when (repository.url) {
                            MAIN_REPO_URL -> runAutoModification {
                                reposList.repositoriesSequence
                                        .firstOrNull { it.url == WORK_REPO_URL }
                                        ?.let { repo -> reposList.setItemSelected(repo, false) }
                            }

                            WORK_REPO_URL -> runAutoModification {
                                reposList.repositoriesSequence
                                        .firstOrNull { it.url == MAIN_REPO_URL }
                                        ?.let { repo -> reposList.setItemSelected(repo, false) }
                            }
                        }
                    }

                    isValidated = false
                    notifyRepositoriesListeners()
                }
            }
        })

        // Fires once after loading so listeners see the initial selection, or the validation error
        // if it is invalid.
        notifyRepositoriesListeners()
    }

    /**
     * getSelectedRepositories may throw the ConfigurationException from validation; each
     * listener's call is wrapped separately, so a failure goes to that listener's exception
     * callback and the loop continues with the next one.
     */
    private fun notifyRepositoriesListeners() {
        repositoriesListeners.forEach {
            try {
                it.onRepositoriesSelectionUpdate(getSelectedRepositories())
            } catch (ex: Exception) {
                it.onRepositoriesValidationException(ex)
            }
        }
    }

    /**
     * The finally block clears the flag even if the block throws, so later user clicks are not
     * silently ignored.
     */
    private inline fun runAutoModification(block: () -> Unit) {
        autoModificationInProgress = true
        try {
            block()
        } finally {
            autoModificationInProgress = false
        }
    }

    override fun addRepositoriesListener(listener: RepositoriesListener) {
        repositoriesListeners.add(listener)
    }

    /**
     * The lambdas are crossinline because they are called from inside an anonymous listener object
     * rather than directly in this function body.
     */
    inline fun addRepositoriesListener(
            crossinline onReposUpdate: (Collection<Repository>) -> Unit,
            crossinline onException: (Exception) -> Unit
    ) {
        val resl = object : RepositoriesListener {
            override fun onRepositoriesSelectionUpdate(repositories: Collection<Repository>) {
                onReposUpdate(repositories)
            }

            override fun onRepositoriesValidationException(e: Exception) {
                onException(e)
            }
        }
        addRepositoriesListener(resl)
    }

    /**
     * All getters follow the same pattern: revalidate if needed, so they can throw
     * ConfigurationException when the current selection is invalid.
     */
    fun getListedRepositories(): List<Repository> {
        if (!isValidated) {
            validateRepositories()
        }
        return listedRepositories
    }

    fun getSelectedRepositories(): List<Repository> {
        if (!isValidated) {
            validateRepositories()
        }
        return selectedRepositories
    }

    fun getCubaRepositories(): List<CubaRepository> {
        if (!isValidated) {
            validateRepositories()
        }
        return selectedCubaRepositories
    }

    /**
     * Returns a read-only view, so it reflects later edits and removals made through the panel.
     */
    fun getAddedRepositories(): Set<Repository> {
        if (!isValidated) {
            validateRepositories()
        }
        return Collections.unmodifiableSet(addedRepositories)
    }

    fun getRemovedRepositories(): Set<Repository> {
        if (!isValidated) {
            validateRepositories()
        }
        return Collections.unmodifiableSet(removedRepositories)
    }

    /**
     * Example: listed [A checked, B unchecked] gives selected [A]; if A is a CubaRepository the
     * Cuba list is [A] and isValidated becomes true. On either exception below, isValidated stays
     * false although the listed and selected caches have already been replaced.
     */
    fun validateRepositories() {
        listedRepositories = reposList.repositoriesSequence.toImmutableList()

        selectedRepositories = when (listedRepositories.size) {
            0 -> ImmutableList.of()
            else -> {
            val validRepos = ImmutableList.builder<Repository>()

            listedRepositories.forEach { repo ->
                if (reposList.isItemSelected(repo)) {
                    validRepos.add(repo)
                }
            }

            validRepos.build()
        }
        }

        // No checked entry at all is rejected before looking for a CubaRepository.
        if (selectedRepositories.isEmpty()) throw ConfigurationException(PmResourceBundle.message("RepositorySelectionWizardStep.repositoriesAreEmpty"))

        val cubaRepos = ImmutableList.builder<CubaRepository>()
        selectedRepositories.forEach { repo ->
            if (repo is CubaRepository) {
                cubaRepos.add(repo)
            }
        }

        selectedCubaRepositories = cubaRepos.build()

        if (selectedCubaRepositories.isEmpty()) {
            // The message depends on Gradle offline mode; the online variant includes the selected
            // repositories in its text.
            throw if (Studio.isGradleOfflineWork(project)) {
                ConfigurationException(PmResourceBundle.message("RepositorySelectionWizardStep.cubaRepoNotFoundOfflineMode"))
            } else {
                ConfigurationException(PmResourceBundle.message("RepositorySelectionWizardStep.cubaRepoNotFound", selectedRepositories))
            }
        }

        isValidated = true
    }

    /**
     * Edit and remove are disabled with no selection, for the main URL, and for the work URL only
     * when its user is WORK_REPO_USER; a work-URL entry with another user stays editable.
     */
    private inner class ButtonUpdater : AnActionButtonUpdater {
        override fun isEnabled(e: AnActionEvent): Boolean {
            val repo = reposList.selectedRepository
            return if (repo != null) {
                repo.url != MAIN_REPO_URL && !(repo.url == WORK_REPO_URL && repo.user == WORK_REPO_USER)
            } else {
                false
            }
        }
    }

    private inner class EditRepositoryRunnable : AnActionButtonRunnable {
        override fun run(button: AnActionButton?) {
            // The non-null assertion relies on ButtonUpdater disabling this action when nothing is
            // selected.
            val repo = reposList.selectedRepository!!

            val editRepoWnd = RepositoryWindow(repo)
            if (editRepoWnd.showAndGet()) {
                val updatedRepo = editRepoWnd.repository
                // The list entry is replaced in place, and the edit is recorded as removal of the
                // old repository plus addition of the new one.
                reposList.updateItem(repo, updatedRepo)
                isValidated = false

                removedRepositories.add(repo)
                addedRepositories.remove(repo)

                addedRepositories.add(updatedRepo)
            }
        }
    }

    private inner class RemoveSelectedRepositoryRunnable : AnActionButtonRunnable {
        override fun run(button: AnActionButton?) {
            // The index is read before the dialog so the same position is removed from the model
            // after confirmation.
            val selectedIndex = reposList.selectedIndex
            val repo = reposList.getItemAt(selectedIndex)!!

            val confirm = StudioDialogManager.buildConfirmDialog(project)
                    .setTextAsHtml(PmResourceBundle.message("RepositoryWindow.confirmRemoveMsg", repo.url))
                    .build()

            if (confirm.showAndGet()) {
                // The entry is dropped from the list's map and from the model at the same index,
                // keeping the two in step.
                reposList.removeFromMap(repo)
                reposListModel.remove(selectedIndex)

                isValidated = false

                removedRepositories.add(repo)
                addedRepositories.remove(repo)
                notifyRepositoriesListeners()
            }
        }
    }

    companion object {
        /**
         * Fixed identities used for default checking, mutual exclusion and protection from edit or
         * removal.
         */
        private const val MAIN_REPO_URL = "https://main-repo.example/main"
        private const val WORK_REPO_URL = "https://work-repo.example/content/groups/work"
        private const val WORK_REPO_USER = "repo-user"
    }
}
