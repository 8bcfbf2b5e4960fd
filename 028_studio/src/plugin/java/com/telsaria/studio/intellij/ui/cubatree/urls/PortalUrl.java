/*
 * Tree node for the portal link. Its path is the portal module's cuba.webContextName property, or
 * the module prefix plus "-portal" when that property is absent.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.openapi.project.Project;

public class PortalUrl extends UrlElement {

    public PortalUrl(Project myProject, ViewSettings settings, int urlIndex) {
        super(myProject, settings, urlIndex);
    }

    @Override
    protected String getUrlName() {
        return CubaTreeBundle.message("Urls.portal.name");
    }

    @Override
    protected String getAppPath() {
        String contextName = AppPropertiesFacade.getInstance(myProject)
                .getProperty(CubaModule.PORTAL, "cuba.webContextName");
        if (contextName == null) {
            contextName = studioProject.getModulePrefix() + "-portal";
        }
        // A context name of ROOT in any letter case becomes an empty path, so the URL ends right
        // after the port and its slash; "root" and "Root" match too.
        if (contextName.equalsIgnoreCase(UrlElement.DIRECTORY_ROOT)) {
            contextName = "";
        }
        return contextName;
    }
}
