/*
 * Full-text search panel for the navigator; it hands AbstractFtsPanel a path plus the create and
 * open-config click listeners.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.ui.md.OtherNavigatorContent;
import com.telsaria.studio.common.model.FtsConfig;

import javax.annotation.Nullable;

public class FtsConfigPanel extends AbstractFtsPanel {
    final OtherNavigatorContent owner;

    FtsConfigPanel(OtherNavigatorContent owner, @Nullable FtsConfig ftsConfig) {
        // With no config yet, the path shown is the project root plus "/fts.xml"; for example,
        // root "/p" gives "/p/fts.xml".
        super(owner,
                ftsConfig == null ? owner.project.getRootPath() + "/fts.xml" : ftsConfig.getPath(),
                new FtsCreateClickListener(owner),
                new FtsConfigClickListener(owner));
        this.owner = owner;
    }
}
