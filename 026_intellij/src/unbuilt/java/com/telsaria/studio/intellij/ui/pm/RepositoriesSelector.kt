/*
 * Swing panel that shows repositories as a checkbox list with add, edit, remove and move toolbar
 * buttons, and reports which ones are checked. initRepositories fills the list and installs a
 * check listener. That listener unchecks competing known repositories, probes a newly checked
 * repository, swaps it for a CubaRepository when the probe succeeds, and then pushes the selection
 * to registered listeners. The getters return cached lists built by validateRepositories.
 * Validation runs again whenever isValidated has been cleared by a model change or a toolbar
 * action, and throws ConfigurationException when nothing, or no CubaRepository, is checked.
 */
package com.telsaria.studio.intellij.ui.pm

import com.google.common.collect.ImmutableList
import com.telsaria.studio.backend.Studio
import com.telsaria.studio.backend.model.CubaRepository
import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.msg.AppResourceBundle
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.pm.BaseProjectsRepo
import com.telsaria.studio.backend.pm.ProjectParseHelper
import com.telsaria.studio.backend.util.toImmutableList
import com.telsaria.studio.intellij.project.create.RepositoryWindow
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageUtil
import com.intellij.openapi.ui.Messages
import com.intellij.ui.AnActionButton
import com.intellij.ui.AnActionButtonRunnable
import com.intellij.ui.AnActionButtonUpdater
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBPanel
import com.intellij.util.SmartList
import java.awt.BorderLayout
import java.awt.Dimension
import java.util.Collections
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * With loadReposNow false the list stays empty until the caller invokes initRepositories itself.
 */
open class RepositoriesSelector @JvmOverloads constructor(
        val project: Project?,
        projectRepositories: Collection<Repository>,
        loadReposNow: Boolean = true
) : JBPanel<RepositoriesSelector>(BorderLayout()) {
    private val baseProjectsRepo = BaseProjectsRepo.getInstance()
    private val reposListModel = DefaultListModel<JCheckBox>()
    private val reposList: RepositoryCheckBoxList

    /**
     * Snapshots rebuilt by validateRepositories; listed keeps display order, and selected keeps
     * the checked items in that same order.
     */
    private var listed: List<Repository> = emptyList()
    private var selected: List<Repository> = emptyList()
    private var selectedCuba: List<CubaRepository> = emptyList()
    /**
     * addedRepos and removedRepos accumulate toolbar edits for the panel's lifetime;
     * initRepositories does not reset them.
     */
    private val addedRepos: MutableSet<Repository> = mutableSetOf()
    private val removedRepos: MutableSet<Repository> = mutableSetOf()

    private val repositoriesListeners = SmartList<RepositoriesListener>()

    /**
     * Cleared on every add, edit, move, remove or check change. Set only after a validation with no
     * errors.
     */
    internal var isValidated = false

    /**
     * True only while runAutoModification runs its block; the check listener returns at once while
     * it is set, so programmatic unchecking triggers no probe or notification.
     */
    private var autoModificationInProgress: Boolean = false

    init {
        reposList = RepositoryCheckBoxList(reposListModel)
        // Any insert, removal or item change in the model clears isValidated, so the next getter
        // call rebuilds the snapshots.
        reposListModel.addListDataListener(object : ListDataListener {
            override fun intervalAdded(e: ListDataEvent) { isValidated = false }
            override fun intervalRemoved(e: ListDataEvent) { isValidated = false }
            override fun contentsChanged(e: ListDataEvent) { isValidated = false }
        })

        val updater = ButtonUpdater()
        add(ToolbarDecorator.createDecorator(reposList).run {
            setMinimumSize(Dimension(0, 42))
            setPreferredSize(Dimension(0, 120))
            setToolbarPosition(ActionToolbarPosition.TOP)
            setAddAction(AddRepositoryRunnable())
            setEditAction(EditRepositoryRunnable())
            setEditActionUpdater(updater)
            setRemoveAction(RemoveSelectedRepositoryRunnable())
            setRemoveActionUpdater(updater)
            setMoveUpActionUpdater(UpButtonUpdater())
            setMoveDownActionUpdater(DownButtonUpdater())
            createPanel()
        })

        if (loadReposNow) {
            // processReadOnlyRepositories receives the same collection before the list is filled
            // from it.
            ProjectParseHelper.processReadOnlyRepositories(project, projectRepositories)
            initRepositories(projectRepositories)
        }
    }

    fun initRepositories(projectRepositories: Collection<Repository>) {
        val repositories = baseProjectsRepo.savedRepositories

        reposList.clear()
        // With no project repositories, saved ones are shown and only the default is checked.
        // Otherwise project repositories come first, all checked, followed by saved ones not among
        // them, unchecked. For example, project [P] and saved [S, P] give P checked, then S
        // unchecked.
        if (projectRepositories.isEmpty()) {
            for (reposInfo in repositories) {
                reposList.addItem(reposInfo, isDefault(reposInfo))
            }
        } else {
            projectRepositories.forEach { repos -> reposList.addItem(repos, true) }
            repositories.asSequence()
                    .filter { !projectRepositories.contains(it) }
                    .forEach { reposList.addItem(it, false) }
        }

        // Runs for each user check or uncheck; value is the item's new checked state.
        reposList.setCheckBoxListListener { index, value ->
            if (autoModificationInProgress) return@setCheckBoxListListener

            // The index must map to an item; otherwise the listener throws with the list dumped
            // into the message.
            val selectedRepository = reposList.getItemAt(index) ?: throw IllegalArgumentException(
                    """Internal error in ${this::class.simpleName}: cannot find repository by index: '$index'
                        |reposList: $reposList""".trimMargin())
            if (value) {
                // Runs before the probe, so competing known repositories are already unchecked
                // while the probe runs.
                unselectOtherKnownRepos(selectedRepository)

                if (selectedRepository !is CubaRepository) {
                    // On the event dispatch thread the probe runs inside a non-cancellable
                    // progress task that shows the repository URL; off that thread it is called
                    // directly.
                    val isCuba = if (ApplicationManager.getApplication().isDispatchThread) {
                        ProgressManager.getInstance().run(object : Task.WithResult<Boolean, Exception>(
                                project, AppResourceBundle.message("CommonLongOperations.mavenrepositories.title"), false) {
                            override fun compute(indicator: ProgressIndicator): Boolean {
                                indicator.text = selectedRepository.url
                                return baseProjectsRepo.isCubaRepository(project, selectedRepository, true)
                            }
                        })
                    } else {
                        baseProjectsRepo.isCubaRepository(project, selectedRepository, true)
                    }

                    // A positive probe replaces the plain item with a CubaRepository built from it
                    // and checks the replacement, so validateRepositories will count it.
                    if (isCuba) {
                        val cubaRepository = CubaRepository(selectedRepository)
                        reposList.updateItem(selectedRepository /* source object */, cubaRepository /* updated object */)
                        reposList.setItemSelected(cubaRepository, true)
                    }
                }
            }

            // Notification reads the selectedRepositories getter, which revalidates; a
            // ConfigurationException from that call is passed to the listener's
            // onRepositoriesValidationException instead of escaping.
            isValidated = false
            for (listener in repositoriesListeners) {
                try {
                    listener.onRepositoriesSelectionUpdate(selectedRepositories)
                } catch (e: Exception) {
                    listener.onRepositoriesValidationException(e)
                }
            }
        }

        // Initial notification after filling. When called from the constructor no listener is
        // registered yet, so only later calls reach listeners here.
        for (listener in repositoriesListeners) {
            try {
                listener.onRepositoriesSelectionUpdate(selectedRepositories)
            } catch (e: Exception) {
                listener.onRepositoriesValidationException(e)
            }
        }
    }

    /**
     * Subclasses can override this to choose which saved repositories start checked when the
     * project supplies none.
     */
    protected open fun isDefault(repo: Repository) = repo == Studio.getDefaultRepository()

    protected fun unselectOtherKnownRepos(repo: Repository) {
        val knownRepositories = baseProjectsRepo.knownRepositories

        // These two fixed URLs are unchecked whenever any repository gets checked.
        val reposToUnselect = arrayListOf("https://cuba-platform.bintray.com/premium",
                "https://repo.cuba-platform.com/content/groups/premium")
        // The sizes differ when the checked repository's URL is among the known ones. Example:
        // known URLs A, B, C and checking B give {A, C}, size 2 versus 3, so A and C are unchecked
        // too. Checking D gives {A, B, C}, equal sizes, so only the fixed URLs are unchecked.
        val urlsToRemove = knownRepositories
                .asSequence()
                .map { it.url }
                .minus(repo.url)
                .toSet()
        if (knownRepositories.size != urlsToRemove.size) {
            reposToUnselect.addAll(urlsToRemove)
        }

        // Wrapped so the check listener ignores these unchecks.
        runAutoModification {
            reposList.getRepositoriesSequence()
                    .filter { reposToUnselect.contains(it.url) }
                    .forEach { reposList.setItemSelected(it, false) }
        }
    }

    private fun runAutoModification(block: () -> Unit) {
        autoModificationInProgress = true
        try {
            block()
        } finally {
            autoModificationInProgress = false
        }
    }

    fun addRepositoriesListener(listener: RepositoriesListener) {
        repositoriesListeners.add(listener)
    }

    /**
     * Adapts two lambdas into a RepositoriesListener.
     */
    fun addRepositoriesListener(onReposUpdate: (Collection<Repository>) -> Unit,
                                onException: (Exception) -> Unit) {
        addRepositoriesListener(object : RepositoriesListener {
            override fun onRepositoriesSelectionUpdate(repositories: Collection<Repository>) {
                onReposUpdate(repositories)
            }

            override fun onRepositoriesValidationException(e: Exception) {
                onException(e)
            }
        })
    }

    /**
     * Returns immutable list of listed repositories
     */
    fun getListedRepositories() : List<Repository> {
        // Validation is lazy; this getter throws ConfigurationException when nothing or no
        // CubaRepository is checked.
        if (!isValidated) {
            validateRepositories()
        }
        return listed
    }

    /**
     * Returns immutable list of selected repositories
     */
    fun getSelectedRepositories() : List<Repository> {
        if (!isValidated) {
            validateRepositories()
        }
        return selected
    }

    /**
     * Returns immutable list of selected cuba repositories
     */
    fun getCubaRepositories() : List<CubaRepository> {
        if (!isValidated) {
            validateRepositories()
        }
        return selectedCuba
    }

    /**
     * Returns unmodifiable set of newly added repositories
     */
    fun getAddedRepositories() : Set<Repository> {
        if (!isValidated) {
            validateRepositories()
        }
        // The unmodifiable set is a view over addedRepos, so later toolbar edits show through it.
        return Collections.unmodifiableSet(addedRepos)
    }

    /**
     * Returns unmodifiable set of removed repositories
     */
    fun getRemovedRepositories() : Set<Repository> {
        if (!isValidated) {
            validateRepositories()
        }
        return Collections.unmodifiableSet(removedRepos)
    }

    fun validateRepositories() {
        // listed and selected are assigned before the checks, so they reflect the list even when
        // validation throws; isValidated then stays false.
        listed = reposList.getRepositoriesSequence().toImmutableList()
        selected = if (listed.isEmpty()) ImmutableList.of() else ImmutableList.builder<Repository>().apply {
            listed.forEach { if (reposList.isItemSelected(it)) add(it) }
        }.build()

        if (selected.isEmpty())
            throw ConfigurationException(PmResourceBundle.message("RepositorySelectionWizardStep.repositoriesAreEmpty"))

        //check if cuba repos
        selectedCuba = ImmutableList.builder<CubaRepository>().apply {
            selected.forEach { if (it is CubaRepository) add(it) }
        }.build()

        // In Gradle offline mode a separate message is used; otherwise the message includes the
        // selected repositories.
        if (selectedCuba.isEmpty()) throw if (Studio.isGradleOfflineWork(project)) {
            ConfigurationException(PmResourceBundle.message("RepositorySelectionWizardStep.cubaRepoNotFoundOfflineMode"))
        } else ConfigurationException(PmResourceBundle.message("RepositorySelectionWizardStep.cubaRepoNotFound", selected))

        isValidated = true
    }

    private inner class AddRepositoryRunnable : AnActionButtonRunnable {
        override fun run(t: AnActionButton) {
            // Cancelling the dialog yields null and leaves everything unchanged; a new repository
            // is added unchecked.
            val newRepo = RepositoryWindow(project, null).showAndGetRepository() ?: return
            reposList.addItem(newRepo, false)
            isValidated = false
            addedRepos.add(newRepo)
        }
    }

    private inner class EditRepositoryRunnable : AnActionButtonRunnable {
        override fun run(t: AnActionButton) {
            // The edit button is enabled only when ButtonUpdater finds a selected item, which the
            // non-null assertion relies on.
            val repository = reposList.selectedRepository!!
            val changedRepo = RepositoryWindow(project, repository).showAndGetRepository() ?: return
            reposList.updateItem(repository, changedRepo)
            isValidated = false

            // An edit counts as removing the old value and adding the new one. Adding X and then
            // editing it into Y leaves addedRepos {Y} and removedRepos {X}.
            removedRepos.add(repository)
            addedRepos.remove(repository)

            addedRepos.add(changedRepo)
        }
    }

    /**
     * Shared by edit and remove: enabled only for a selected item that is neither a known
     * repository nor read-only.
     */
    private inner class ButtonUpdater : AnActionButtonUpdater {
        override fun isEnabled(e: AnActionEvent): Boolean {
            val repository = reposList.selectedRepository ?: return false
            return !baseProjectsRepo.knownRepositories.contains(repository) && !repository.isReadOnly()
        }
    }

    private inner class RemoveSelectedRepositoryRunnable : AnActionButtonRunnable {
        override fun run(t: AnActionButton?) {
            // The index is read before the confirmation dialog and used afterwards to remove the
            // model row.
            val selectedIndex = reposList.selectedIndex
            val selectedRepository = reposList.getItemAt(selectedIndex)!!
            if (MessageUtil.showOkCancelDialog(
                    AppResourceBundle.message("ConfirmDialog.title"),
                    PmResourceBundle.message("RepositoryWindow.confirmRemoveMsg", selectedRepository.url),
                    "OK",
                    icon = Messages.getQuestionIcon(),
                    project = project) == Messages.OK) {
                // Both the item's map entry and its model row are dropped, then listeners are
                // notified as in the check listener.
                reposList.removeFromMap(selectedRepository)
                reposListModel.remove(selectedIndex)
                isValidated = false
                removedRepos.add(selectedRepository)
                addedRepos.remove(selectedRepository)
                for (listener in repositoriesListeners) {
                    try {
                        listener.onRepositoriesSelectionUpdate(selectedRepositories)
                    } catch (e: Exception) {
                        listener.onRepositoriesValidationException(e)
                    }
                }
            }
        }
    }

    /**
     * Up is disabled for read-only items, for the first row, and when the row above is read-only
     * or missing, so read-only items never move and nothing passes them.
     */
    private inner class UpButtonUpdater : AnActionButtonUpdater {
        override fun isEnabled(e: AnActionEvent): Boolean {
            val selectedRepository = reposList.selectedRepository ?: return false
            return if (selectedRepository.isReadOnly()) {
                false
            } else {
                val selectedIndex = reposList.selectedIndex
                if (selectedIndex < 1) {
                    return false
                } else {
                    val itemAt = reposList.getItemAt(selectedIndex - 1)
                    return !(itemAt?.isReadOnly() ?: true)
                }
            }
        }
    }

    private inner class DownButtonUpdater : AnActionButtonUpdater {
        public override fun isEnabled(e: AnActionEvent): Boolean {
            val selectedRepository = reposList.selectedRepository ?: return false
            return if (selectedRepository.isReadOnly()) {
                false
            } else {
                val selectedIndex = reposList.selectedIndex
                // Mirrors UpButtonUpdater: the last row, or a read-only row below, disables the
                // button.
                if (selectedIndex == reposListModel.size() - 1) {
                    return false
                } else {
                    val itemAt = reposList.getItemAt(selectedIndex + 1)
                    return !(itemAt?.isReadOnly() ?: true)
                }
            }
        }
    }

}
