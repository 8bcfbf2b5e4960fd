/*
 * Project-tree section with one DataStoreSection child per data store of the project.
 */
package com.telsaria.studio.intellij.ui.cubatree.project

import com.telsaria.studio.backend.model.DataStore
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class DataStoresSection(project: Project, settings: ViewSettings):
    CubaSection(project, CubaTreeBundle.message("Project.datastores.name"), settings, 3, CubaIcons.Tree.DataStores) {

    private val studioProject = StudioProject.getInstance(project)

    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> {
        // The index from DataStore.getAll becomes each child's weight, so the stores keep the
        // order that getAll returns.
        return DataStore.getAll(studioProject).mapIndexed { i, store -> DataStoreSection(myProject, store, settings, i) }
    }

}
