/*
 * Combo box listing the base project versions that a BaseProjectsRepo returns for a project and
 * repository, newest first. It keeps the previous choice when that version is still offered and
 * otherwise picks a default.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.VersionComparator;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.base.BaseProjectVersion;
import com.vaadin.ui.ComboBox;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class VersionComboBox extends ComboBox {

    private Repository selected;
    private BaseProjectsRepo repo;

    public VersionComboBox(BaseProjectsRepo repo) {
        this.repo = repo;
    }

    public Repository getSelected() {
        return selected;
    }

    public void setProject(@Nullable Project project, @Nullable Repository selected) {
        this.selected = selected;

        // A null repository only empties the list, and since it is still stored, getSelected then
        // returns null.
        if (selected == null) {
            removeAllItems();
            return;
        }

        // Read before the items are replaced, so the old choice can be matched against the new
        // list.
        Object oldValue = getValue();
        removeAllItems();

        List<BaseProjectVersion> projectEntries = repo.getVersions(project, selected);
        // The sort negates compareVersions, which reverses whatever order that comparator defines.
        VersionComparator versionComparator = new VersionComparator();
        // newest versions first
        projectEntries.sort((o1, o2) ->
                -versionComparator.compareVersions(o1.getVersion(), o2.getVersion()));

        addItems(projectEntries);

        // keep the previously selected version if it is still available
        if (oldValue instanceof BaseProjectVersion) {
            // Matching is by version string, not by object: if 7.2 was chosen, the new entry whose
            // getVersion() is 7.2 is selected.
            String oldVersion = ((BaseProjectVersion) oldValue).getVersion();
            for (BaseProjectVersion projectEntry : projectEntries) {
                if (Objects.equals(projectEntry.getVersion(), oldVersion)) {
                    setValue(projectEntry);
                    break;
                }
            }
        }
        // Falls back to selectDefault on the sorted list whenever no value is set at this point,
        // such as when nothing was chosen before or the old version is gone.
        if (getValue() == null) {
            setValue(BaseProjectVersions.selectDefault(projectEntries));
        }
    }
}
