/*
 * Chooses the Vaadin theme for each new UI from the plugin's stored studio theme setting. When
 * that setting is AUTODETECT, the theme follows the IDE's Darcula look.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.config.PluginApplicationConfigState.Theme;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.UIUtil;
import com.vaadin.server.DefaultUIProvider;
import com.vaadin.server.UICreateEvent;
import com.vaadin.server.VaadinServlet;

public class CubaUIProvider extends DefaultUIProvider {

    @Override
    public String getTheme(UICreateEvent event) {
        Theme studioTheme = PluginApplicationConfigState.getInstance().studioTheme;
        // With AUTODETECT, a Darcula IDE maps to "studio" and any other look to "studio-light";
        // every other setting supplies its own name.
        return studioTheme == Theme.AUTODETECT ?
                UIUtil.isUnderDarcula() ? "studio" : "studio-light" :
                studioTheme.getName();
    }


    private Project getProject() {
        return (Project) VaadinServlet.getCurrent().getServletContext().getAttribute("ProjectBean");
    }
}
