/*
 * Shows repositories as a checkbox list labelled by URL, with the user appended when several
 * entries share one URL. A multimap from URL to repositories records every entry labelled through
 * getText, and each add or update registers the item there. When a second repository with an
 * already-known URL arrives, the earlier ones are relabelled in place. removeFromMap drops an
 * entry from that index but leaves the remaining labels unchanged.
 */
package com.telsaria.studio.intellij.ui.pm

import com.telsaria.studio.backend.model.Repository
import com.intellij.ui.CheckBoxList
import com.intellij.util.containers.MultiMap
import javax.swing.DefaultListModel
import javax.swing.JCheckBox

internal class RepositoryCheckBoxList(dataModel: DefaultListModel<JCheckBox>)
    : CheckBoxList<Repository>(dataModel) {

    private val urlToRepositoryMap: MultiMap<String, Repository> = MultiMap()

    val selectedRepository: Repository?
        get() {
            // A negative index means no row is selected, so null is returned.
            val selectedIndex = this.selectedIndex
            return if (selectedIndex >= 0) {
                this.getItemAt(selectedIndex)
            } else null
        }

    /**
     * Walks the model rows lazily on each iteration and skips rows for which getItemAt gives null.
     */
    val repositoriesSequence: Sequence<Repository>
        get() = model.run {
            (0 until size).asSequence().mapNotNull { getItemAt(it) }
        }

    /**
     * Computing the label also registers the item in the URL map, so each call has that side
     * effect.
     */
    fun addItem(item: Repository, selected: Boolean) = item.run { addItem(this, getText(this), selected) }

    /**
     * Only newItem is registered here; oldItem stays in the URL map unless removeFromMap is called
     * for it.
     */
    fun updateItem(oldItem: Repository, newItem: Repository) = newItem.run {
        updateItem(oldItem, this, getText(this))
    }

    fun removeFromMap(item: Repository) {
        item.run {
            urlToRepositoryMap.remove(url, item)
        }
    }

    // Registers the item by its URL; items sharing a URL are shown with their user
    fun getText(newItem: Repository): String {
        val collection = urlToRepositoryMap[newItem.url]
        val text = newItem.run {
            // Example: the map holds A with URL u, and B arrives with URL u and user bob. B gets
            // "u (user: bob)" and A is relabelled with its own user below.
            getText(this, !collection.isEmpty())
        }
        for (repository in collection) {
            updateItem(repository, repository, getText(repository, true))
        }
        urlToRepositoryMap.putValue(newItem.url, newItem)
        return text
    }

    fun getText(repository: Repository, withUser: Boolean): String {
        var text = repository.url
        // With withUser true but a null user, the label is the plain URL.
        if (withUser && repository.user != null) {
            text += " (user: ${repository.user})"
        }
        return text
    }

    /**
     * The URL index is emptied first, and then the list rows are cleared.
     */
    override fun clear() = urlToRepositoryMap.keySet().clear().also { super.clear() }

}
