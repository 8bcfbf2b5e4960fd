/*
 * Opens the source file behind the current page, always at position 0. A theme variables page
 * opens its theme file. An app properties page opens the file of the selected property tab. Any
 * other page opens build.gradle.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ThemeVariablesPage;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.pm.appprops.AppPropertiesEditPage;
import com.telsaria.studio.ui.pm.appprops.PropertyFileTab;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.nio.file.Paths;

class OpenSourceFileListener implements Button.ClickListener {
    final ProjectNavigatorContent page;

    OpenSourceFileListener(ProjectNavigatorContent page) {
        this.page = page;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        PageView currentPage = page.eventRegistry.getCurrentPage();
        if (currentPage instanceof ThemeVariablesPage) {
            String themeName = ((ThemeVariablesPage) currentPage).getThemeName();
            page.commonContext.openFile(page.themeManager.getThemeFile(themeName), 0);
        } else if (currentPage instanceof AppPropertiesEditPage) {
            Component tab = ((AppPropertiesEditPage) currentPage).getTabSheet().getSelectedTab();
            // If the selected tab is not a property file tab, nothing is opened.
            if (tab instanceof PropertyFileTab)
                page.commonContext.openFile(((PropertyFileTab) tab).getPath(), 0);
        } else {
            // Fallback for every other page type, including a null current page, since instanceof
            // is false for null.
            page.commonContext.openFile(Paths.get("build.gradle"), 0);
        }
    }
}
