/*
 * Opens the add-ons dialog from the tree, labelled with the bundle's add-ons name followed by an
 * ellipsis. It asks the dialog to start on the tab at index 1.
 */
package com.telsaria.studio.intellij.action.tree;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.AddonsDialogAction;

public class InstalledAddonsAction extends AddonsDialogAction {

    public static final String ID = "installedAddonsAction";

    public InstalledAddonsAction() {
        super(CubaTreeBundle.message("Project.addons.name") + "...",
              CubaIcons.Cuba);
    }

    @Override
    protected int initTabIndex() {
        return 1;
    }
}
