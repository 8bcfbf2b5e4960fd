/*
 * A checkbox list of repositories labelled by URL. When several entries share a URL, each of their
 * labels also shows the user. urlToRepositoryMap records every entry per URL. Adding or updating
 * an item builds its label through getText, which relabels the earlier entries with the same URL
 * before registering the new one.
 */
package com.telsaria.studio.intellij.ui.pm

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.intellij.ui.CheckBoxList
import com.intellij.util.containers.MultiMap
import javax.swing.DefaultListModel
import javax.swing.JCheckBox

class RepositoryCheckBoxList(dataModel: DefaultListModel<JCheckBox>) : CheckBoxList<Repository>(dataModel) {

    /**
     * Must match the list's contents; clear resets both together.
     */
    private val urlToRepositoryMap: MultiMap<String, Repository> = MultiMap.create()

    init {
        emptyText.clear()
        emptyText.setText(PmResourceBundle.message("RepositoriesEditor.emptyMessage"))
    }

    /**
     * When nothing is selected, selectedIndex is -1 and the getItemAt override turns that into
     * null.
     */
    val selectedRepository: Repository?
        get() = getItemAt(selectedIndex)

    val repositoriesSequence: Sequence<Repository>
        get() = (0 until model.size).asSequence().mapNotNull { index ->
            getItemAt(index)
        }

    override fun getItemAt(index: Int): Repository? = if (index >= 0) super.getItemAt(index) else null

    fun addItem(item: Repository, selected: Boolean) {
        addItem(item, getText(item), selected)
    }

    fun updateItem(oldItem: Repository, newItem: Repository) {
        updateItem(oldItem, newItem, getText(newItem))
    }

    /**
     * Without this, a removed repository still counts as sharing its URL, and later entries with
     * that URL would show the user.
     */
    fun removeFromMap(item: Repository) {
        urlToRepositoryMap.remove(item.url, item)
    }

    override fun clear() {
        urlToRepositoryMap.clear()
        super.clear()
    }

    /**
     * Example: adding A (url u, user x) to an empty map gives the label "u"; then adding B (url u,
     * user y) relabels A as "u (user: x)", and B gets "u (user: y)".
     */
    private fun getText(newRepo: Repository): String {
        val repositories = urlToRepositoryMap[newRepo.url]
        repositories.forEach { repo ->
            updateItem(repo, repo, getText(repo, true))
        }
        urlToRepositoryMap.putValue(newRepo.url, newRepo)
        return getText(newRepo, repositories.isNotEmpty())
    }

    private fun getText(repo: Repository, withUser: Boolean): String {
        // A null user falls back to the bare URL even when the URL is shared.
        return if (withUser && repo.user != null)
            "${repo.url} (user: ${repo.user})"
        else
            repo.url
    }

}
