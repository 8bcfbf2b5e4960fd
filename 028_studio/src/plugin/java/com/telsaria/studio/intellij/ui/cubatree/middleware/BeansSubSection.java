/*
 * Declares a middleware tree section that hands ModuleBasedSection a localized name, a weight of
 * 1, the isManagedBean file predicate, the beans icon and the CORE and GLOBAL modules. All tree
 * behaviour comes from that superclass.
 */
package com.telsaria.studio.intellij.ui.cubatree.middleware;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.openapi.project.Project;

public class BeansSubSection extends ModuleBasedSection {

    /**
     * The constructor is protected, so only this package or subclasses can create the section.
     */
    protected BeansSubSection(Project project, ViewSettings viewSettings) {
        super(project,
                CubaTreeBundle.message("Middleware.beans.name"),
                viewSettings,
                1,
                FilesFilterUtil::isManagedBean,
                CubaIcons.Tree.Beans,
                CubaModule.CORE, CubaModule.GLOBAL);
    }
}
