/*
 * Navigator card for the full-text search config with Edit and IDE buttons wired to the owning
 * panel; its label is the config's path, or the project root path plus "/fts.xml" when config is
 * null.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.model.FtsConfig;

import javax.annotation.Nullable;

public class FtsConfigPanel extends NavigatorMenuPanel {

    final FtsNavigatorPanel owner2;

    FtsConfigPanel(FtsNavigatorPanel owner, @Nullable FtsConfig config) {
        super(owner, config == null ? (owner.project.getRootPath() + "/fts.xml") : (config.getPath()),
                new FtsEditClickListener(owner), new FtsIdeClickListener(owner));
        this.owner2 = owner;
    }
}
