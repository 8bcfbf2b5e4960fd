/*
 * Tree node for the front-end client link. Its path defaults to the module prefix plus "-front",
 * and the front project's base path replaces it when both the project and that path exist.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.telsaria.studio.backend.model.front.FrontProject;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.openapi.project.Project;

public class PolymerUrl extends UrlElement {

    protected PolymerUrl(Project myProject, ViewSettings settings, int urlIndex) {
        super(myProject, settings, urlIndex);
    }

    @Override
    protected String getUrlName() {
        return CubaTreeBundle.message("Urls.front.name");
    }

    @Override
    protected String getAppPath() {
        String path = studioProject.getModulePrefix() + "-front";
        FrontProject frontProject = studioProject.getFrontProject();
        if (frontProject != null && frontProject.getBasePath() != null) {
            path = frontProject.getBasePath();
        }
        // UrlElement already puts a "/" before the path, so a base path "/front" becomes "front"
        // instead of giving "//front".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }
}
