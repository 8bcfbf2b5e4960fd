/*
 * Combo box of artifact versions for a repository; each setRepository call reloads the list from
 * the version provider and tries to keep the version chosen before.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.backend.artifact.CubaVersionProvider;
import com.telsaria.studio.backend.artifact.ProjectGroups;
import com.telsaria.studio.backend.artifact.VersionComparator;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.artifact.ArtifactVersion;
import com.vaadin.ui.ComboBox;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class VersionComboBox extends ComboBox {

    private CubaVersionProvider versionSource;
    private Repository repository;

    public VersionComboBox(CubaVersionProvider versionSource) {
        this.versionSource = versionSource;
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(@Nullable Repository repository) {
        this.repository = repository;

        // A null repository leaves the box with no items.
        if (repository == null) {
            removeAllItems();
            return;
        }

        // The selection is read before the items are removed so it can be matched afterwards by
        // version string rather than by object.
        Object currentValue = getValue();
        removeAllItems();

        List<ArtifactVersion> versions = versionSource.getVersions(repository);
        VersionComparator versionComparator = new VersionComparator();
        // Negating compareVersions reverses its order, so the list is shown in the opposite order
        // to the comparator.
        versions.sort((v1, v2) -> -versionComparator.compareVersions(v1.getVersion(), v2.getVersion()));
        addItems(versions);

        if (currentValue instanceof ArtifactVersion) {
            String previousVersion = ((ArtifactVersion) currentValue).getVersion();
            for (ArtifactVersion version : versions) {
                // Example: a previous "6.2.1" that is also in the new list is selected again; if
                // no item has that string, a default is chosen below.
                if (Objects.equals(version.getVersion(), previousVersion)) {
                    setValue(version);
                    break;
                }
            }
        }

        // If the currently selected version was not found in newly selected repository
        if (getValue() == null) {
            setValue(ProjectGroups.chooseDefaultVersion(versions));
        }
    }
}
