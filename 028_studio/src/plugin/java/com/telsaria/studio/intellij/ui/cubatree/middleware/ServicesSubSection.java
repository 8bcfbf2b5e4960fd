/*
 * Declares a middleware tree section for services that hands ModuleBasedSection a localized name,
 * a weight of 0, the isService file predicate, the services icon and only the CORE module. All
 * tree behaviour comes from that superclass.
 */
package com.telsaria.studio.intellij.ui.cubatree.middleware;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.openapi.project.Project;

public class ServicesSubSection extends ModuleBasedSection {

    /**
     * The constructor is public, unlike the beans section's, so code outside this package can
     * create it.
     */
    public ServicesSubSection(Project project,
                              ViewSettings viewSettings) {
        super(project,
                CubaTreeBundle.message("Middleware.services.name"),
                viewSettings,
                0,
                FilesFilterUtil::isService,
                CubaIcons.Tree.Services,
                CubaModule.CORE);
    }
}
