/*
 * Wraps the given view settings for the screens section so that packages are always reported as
 * not flattened, whatever the wrapped settings say.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui;

import com.telsaria.studio.intellij.ui.cubatree.CubaViewSettings;
import com.intellij.ide.projectView.ViewSettings;

class ScreensViewSettings extends CubaViewSettings {

    public ScreensViewSettings(ViewSettings settings) {
        super(settings);
    }

    @Override
    public boolean isFlattenPackages() {
        return false;
    }
}
