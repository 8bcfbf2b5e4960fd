/*
 * Tree node for the desktop application link; its path is the module prefix plus "-webstart", so a
 * prefix "app" gives "app-webstart", with no special case for ROOT.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.openapi.project.Project;

public class DesktopUrl extends UrlElement {

    protected DesktopUrl(Project myProject, ViewSettings settings, int urlIndex) {
        super(myProject, settings, urlIndex);
    }

    @Override
    protected String getUrlName() {
        return CubaTreeBundle.message("Urls.desktop.name");
    }

    @Override
    protected String getAppPath() {
        return studioProject.getModulePrefix() + "-webstart";
    }
}
