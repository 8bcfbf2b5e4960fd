/*
 * Lists the versions of one repository in a combo box, with the versions the comparator ranks
 * highest first, and keeps the user's previous choice when the list is rebuilt. setProject is the
 * only method that loads items; passing a null repository empties the box.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.model.ProjectInfo;
import com.vaadin.ui.ComboBox;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class ProjectVersionComboBox extends ComboBox {

    private com.telsaria.studio.common.model.Repository project;
    private BaseProjectsRepo repo;

    public ProjectVersionComboBox(BaseProjectsRepo repo) {
        this.repo = repo;
    }

    public com.telsaria.studio.common.model.Repository getProject() {
        return project;
    }

    public void setProject(@Nullable ProjectInfo projectInfo, @Nullable com.telsaria.studio.common.model.Repository project) {
        this.project = project;
        if (project == null) {
            removeAllItems();
        } else {
            // Read before the items are removed and matched against the rebuilt list by version
            // string rather than by the old object.
            Object oldValue = getValue();
            removeAllItems();

            List<com.telsaria.studio.common.model.base.ArtifactVersion> versions = repo.getVersions(projectInfo, project);
            com.telsaria.studio.backend.pm.VersionComparator versionComparator = new com.telsaria.studio.backend.pm.VersionComparator();
            // Negating the comparator's result reverses its order, giving a descending list.
            versions.sort((p1, p2) -> -versionComparator.compareVersions(p1.getVersion(), p2.getVersion()));
            addItems(versions);

            if (oldValue instanceof com.telsaria.studio.common.model.base.ArtifactVersion) {
                String oldVersion = ((com.telsaria.studio.common.model.base.ArtifactVersion) oldValue).getVersion();
                for (com.telsaria.studio.common.model.base.ArtifactVersion option : versions) {
                    if (Objects.equals(option.getVersion(), oldVersion)) {
                        setValue(option);
                        break;
                    }
                }
            }
            // When no option has the old version, or nothing was chosen before, the default that
            // ProjectGroups picks from the sorted list is selected.
            if (getValue() == null) {
                setValue(ProjectGroups.findDefault(versions));
            }
        }
    }
}
