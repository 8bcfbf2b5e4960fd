/*
 * Defines the services subsection of the middleware tree: files of the core module that pass the
 * service check, shown with the services icon.
 */
package com.telsaria.studio.intellij.ui.cubatree.middleware;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.openapi.project.Project;

import static com.telsaria.studio.backend.msg.CubaTreeBundle.message;

public class ServicesSubSection extends ModuleBasedSection {

    public ServicesSubSection(Project project, ViewSettings settings) {
        // Unlike the data model section, this passes the caller's view settings through unchanged,
        // with weight 0.
        super(project, message("Middleware.services.name"), settings, 0, FilesFilterUtil::isService, CubaIcons.Tree.Services, CubaModule.CORE);
    }
}
