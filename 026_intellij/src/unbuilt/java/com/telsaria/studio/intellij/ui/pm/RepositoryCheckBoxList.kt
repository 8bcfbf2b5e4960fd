/*
 * Shows repositories as a check box list, labelling each by its URL, and by URL plus user when
 * several share a URL. A multimap from URL to repositories feeds that labelling. Additions and
 * updates register entries in it, while removeFromMap and clear take them out.
 */
package com.telsaria.studio.intellij.ui.pm

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.intellij.ui.CheckBoxList
import com.intellij.util.containers.MultiMap
import javax.swing.DefaultListModel
import javax.swing.JCheckBox

internal class RepositoryCheckBoxList(dataModel: DefaultListModel<JCheckBox>) : CheckBoxList<Repository>(dataModel) {
    /**
     * Holds every repository currently labelled, keyed by URL, so duplicates can be detected.
     */
    private val urlToRepositoryMap: MultiMap<String, Repository> = MultiMap.create()

    init {
        emptyText.clear().text = PmResourceBundle.message("RepositoriesEditor.emptyMessage")
    }

    override fun getItemAt(index: Int): Repository? {
        // A negative index yields null, as when selectedIndex is -1 with nothing selected.
        return if (index < 0) null else super.getItemAt(index)
    }

    val selectedRepository: Repository?
        get() = getItemAt(selectedIndex)

    fun getRepositoriesSequence(): Sequence<Repository> {
        // Rows with no repository are skipped.
        return (0 until model.size)
                .asSequence()
                .mapNotNull(::getItemAt)
    }

    fun addItem(item: Repository, selected: Boolean) {
        addItem(item, getText(item), selected)
    }

    fun updateItem(oldItem: Repository, newItem: Repository) {
        // The old entry leaves the map first, so it is not counted as a duplicate of its
        // replacement.
        removeFromMap(oldItem)
        updateItem(oldItem, newItem, getText(newItem))
    }

    fun removeFromMap(item: Repository) {
        urlToRepositoryMap.remove(item.url, item)
    }

    override fun clear() {
        urlToRepositoryMap.clear()
        super.clear()
    }

    override fun isEnabled(index: Int): Boolean {
        val repo = getItemAt(index)
        // Read-only repositories cannot be toggled; an empty row stays enabled.
        return repo == null || !repo.isReadOnly
    }

    // Repositories sharing a URL are relabeled to show their user so they can be told apart
    private fun getText(newRepo: Repository): String {
        val repositoriesWithSameUrl = urlToRepositoryMap[newRepo.url]
        // Each existing repository with this URL is relabelled to show its user.
        for (oldRepo in repositoriesWithSameUrl) {
            val oldText = getText(oldRepo, true)
            updateItem(oldRepo, oldRepo, oldText)
        }
        urlToRepositoryMap.putValue(newRepo.url, newRepo)
        // The first repository for a URL shows only the URL. When a second one arrives, both show
        // their users.
        return getText(newRepo, !repositoriesWithSameUrl.isEmpty())
    }

    private fun getText(repository: Repository, withUser: Boolean): String {
        // A blank user leaves only the URL, even when the user was requested.
        return if (withUser && !repository.user.isBlank()) repository.url + " (user: " + repository.user + ")" else repository.url
    }
}
