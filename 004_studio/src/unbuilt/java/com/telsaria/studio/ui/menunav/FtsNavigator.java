/*
 * A navigator panel for the FTS config whose caption is the config path, or the project root path
 * plus /fts.xml while no config exists, wired to the FTS edit and source click listeners.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.model.FtsConfig;

import javax.annotation.Nullable;

public class FtsNavigator extends NavigatorPanel {

    final MenuNavigatorContent navigator2;

    FtsNavigator(final MenuNavigatorContent outer, @Nullable FtsConfig ftsConfig) {
        super(outer, ftsConfig == null ? outer.project.getRootPath() + "/fts.xml" : ftsConfig.getPath(),
                new FtsEditClickListener(outer),
                new FtsSettingsClickListener(outer));
        this.navigator2 = outer;
    }
}
