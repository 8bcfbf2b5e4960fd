/*
 * Shows a weight-3 section with one DataStoreSection child for each relational data store that
 * DataStore.getAllRdbms reports for the project's StudioProject. Children are rebuilt on every
 * call, and their weights come from an instance counter.
 */
package com.telsaria.studio.intellij.ui.cubatree.project;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.CubaSection;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.CubaTreeBundle.message;

public class DataStoresSection extends CubaSection {

    /**
     * Like ModulesSection's counter, this is never reset, so weights keep rising across refreshes.
     * For example, two stores get 0 and 1, then 2 and 3.
     */
    private int nextSubsectionWeight = 0;

    protected DataStoresSection(Project myProject, ViewSettings viewSettings) {
        super(myProject,
                message("Project.datastores.name"),
                viewSettings,
                3);

        PresentationData presentation = getPresentation();
        presentation.setIcon(CubaIcons.Tree.DataStores);
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode> getChildren() {
        // The store list is read again on every call. If there are no stores, the result is an
        // empty immutable list and the section has no children.
        return StreamEx.of(DataStore.getAllRdbms(StudioProject.getInstance(myProject)))
                .map(this::createDataStoreSection)
                .collect(ImmutableList.toImmutableList());
    }

    private DataStoreSection createDataStoreSection(RdbmsStore rdbmsDataStore) {
        // Each call consumes one weight, so children are weighted in the order getAllRdbms returns
        // the stores.
        return new DataStoreSection(myProject, rdbmsDataStore, getSettings(), nextSubsectionWeight++);
    }
}
