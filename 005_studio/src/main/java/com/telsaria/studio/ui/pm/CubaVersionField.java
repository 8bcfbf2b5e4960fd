/*
 * Combo box of the platform version groups that one repository offers, ordered from the version
 * the comparator ranks highest down. setRepository reloads the items, keeps the previously chosen
 * version if the new list has it, and otherwise selects the latest release.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.CubaVersionComparator;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.vaadin.ui.ComboBox;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class CubaVersionField extends ComboBox {

    private Repository repository;
    private BaseProjectsRepo baseProjectsRepo;

    public CubaVersionField(BaseProjectsRepo baseProjectsRepo) {
        this.baseProjectsRepo = baseProjectsRepo;
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(@Nullable Project project, @Nullable Repository repository) {
        this.repository = repository;

        // A null repository empties the list and skips the fallback selection below.
        if (repository == null) {
            removeAllItems();
            return;
        }

        // Read before removeAllItems, so the earlier choice can still be matched after reloading.
        Object prevValue = getValue();
        removeAllItems();

        List<BaseProjectsGroup> groups = baseProjectsRepo.getGroups(project, repository);
        CubaVersionComparator versionComparator = new CubaVersionComparator();
        // Negating the comparison sorts in descending version order.
        groups.sort((o1, o2) -> -versionComparator.compare(o1.getVersion(), o2.getVersion()));

        addItems(groups);

        // Matched by version string, not by object, so a group from the new list with the same
        // version is selected.
        if (prevValue instanceof BaseProjectsGroup) {
            String prevVersion = ((BaseProjectsGroup) prevValue).getVersion();
            for (BaseProjectsGroup group : groups) {
                if (Objects.equals(group.getVersion(), prevVersion)) {
                    setValue(group);
                    break;
                }
            }
        }

        // Falls back to the latest release when nothing was selected before or the earlier version
        // is not in the new list.
        if (getValue() == null) {
            BaseProjectsGroup latestRelease = BaseProjectVersions.getLatestRelease(groups);
            setValue(latestRelease);
        }
    }
}
