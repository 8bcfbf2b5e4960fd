/*
 * Base for non-visual component models, which report that they cannot carry an index.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.ui.sd.layout.model.ComponentModel;

public abstract class NoGuiComponentModel extends ComponentModel {

    @Override
    protected boolean canHasIndex() {
        return false;
    }
}
