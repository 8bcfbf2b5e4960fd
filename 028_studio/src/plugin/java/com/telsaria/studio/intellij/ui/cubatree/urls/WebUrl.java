/*
 * Tree node for the main web application link. Its path is the module prefix itself, emptied when
 * that prefix is ROOT in any case, so a prefix "app" gives "app" and "root" gives "".
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.openapi.project.Project;

public class WebUrl extends UrlElement {

    protected WebUrl(Project myProject, ViewSettings settings, int urlIndex) {
        super(myProject, settings, urlIndex);
    }

    @Override
    protected String getUrlName() {
        return CubaTreeBundle.message("Urls.web.name");
    }

    @Override
    protected String getAppPath() {
        String modulePrefix = studioProject.getModulePrefix();

        if (modulePrefix.equalsIgnoreCase(UrlElement.DIRECTORY_ROOT)) {
            modulePrefix = "";
        }

        return modulePrefix;
    }
}
