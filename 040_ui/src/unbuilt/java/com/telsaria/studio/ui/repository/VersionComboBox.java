/*
 * Combo box of artifacts from one repository, refilled each time setSelectedRepository is called.
 * It asks RepositoryManager for that repository's artifacts, lists them newest first, and tries to
 * keep the previously chosen version before falling back to the latest.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.backend.repository.RepositoryManager;
import com.telsaria.studio.backend.repository.VersionComparator;
import com.telsaria.studio.backend.repository.VersionUtils;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.component.Artifact;
import com.vaadin.ui.ComboBox;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class VersionComboBox extends ComboBox {

    private Repository selectedRepository;
    private RepositoryManager repositoryService;

    public VersionComboBox(RepositoryManager repositoryService) {
        this.repositoryService = repositoryService;
    }

    public Repository getSelectedRepository() {
        return selectedRepository;
    }

    /**
     * A null repository only empties the items and returns without fetching anything.
     */
    public void setSelectedRepository(@Nullable Repository repository) {
        selectedRepository = repository;
        if (repository == null) {
            removeAllItems();
            return;
        }

        // Read before removeAllItems, because clearing the items may also clear the value.
        Object currentVersion = getValue();

        removeAllItems();

        // newest versions first
        List<Artifact> versions = repositoryService.getArtifacts(repository);
        VersionComparator comparator = new VersionComparator();
        // Negating the comparator reverses its order, so whichever version VersionComparator ranks
        // higher is listed first.
        versions.sort((a, b) -> -comparator.compare(a.getVersion(), b.getVersion()));

        addItems(versions);

        // Matching is by version string, so an equal version from the fresh list is selected again
        // even when it is a different Artifact object.
        if (currentVersion instanceof Artifact) {
            String version = ((Artifact) currentVersion).getVersion();
            for (Artifact artifact : versions) {
                if (Objects.equals(artifact.getVersion(), version)) {
                    setValue(artifact);
                    break;
                }
            }
        }

        // Fallback when there was no earlier value or its version is no longer listed: select the
        // latest as chosen by VersionUtils.
        if (getValue() == null) {
            setValue(VersionUtils.getLatest(versions));
        }
    }
}
