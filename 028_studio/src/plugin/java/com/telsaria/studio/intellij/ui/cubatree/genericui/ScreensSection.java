/*
 * Builds the Screens section for the web, gui and desktop modules, listing files that
 * FilesFilterUtil treats as UI. At construction it reads the web module's cuba.windowConfig
 * property and resolves it to an XML file. If a file is found, the section node itself becomes
 * navigable to it; if the property is absent or no path resolves, navigation is off.
 */
package com.telsaria.studio.intellij.ui.cubatree.genericui;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.ModuleBasedSection;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;

import one.util.streamex.StreamEx;

public class ScreensSection extends ModuleBasedSection {

    /**
     * Null when no configured path resolves, and set only in the constructor, so a later property
     * change is not picked up.
     */
    private XmlFile screensFile;


    public ScreensSection(Project project, ViewSettings viewSettings) {
        // The fixed order index 2 sets this section's position among the others.
        super(project, CubaTreeBundle.message("GenericUi.screens.name"),
                viewSettings,
                2,
                FilesFilterUtil::isUi,
                CubaIcons.Tree.Screens, CubaModule.WEB, CubaModule.GUI, CubaModule.DESKTOP);
        AppPropertiesFacade propertiesFacade = AppPropertiesFacade.getInstance(project);
        String scrFilesStr = propertiesFacade.getProperty(CubaModule.WEB, "cuba.windowConfig", false);
        final SearchHelper searchHelper = SearchHelper.getInstance(project);
        // the property holds whitespace-separated paths; the first one that resolves is used
        if (scrFilesStr != null) {
            // Each whitespace-separated token is looked up as an XmlFile and null results are
            // dropped; with "a.xml b.xml" where only b.xml exists, the section opens b.xml.
            this.screensFile = StreamEx.of(scrFilesStr.split("\\s"))
                    .map(f -> searchHelper.findFile(f, XmlFile.class, false))
                    .nonNull().findFirst().orElse(null);
        }
    }

    @Override
    public boolean expandOnDoubleClick() {
        // Double-click does not expand this section.
        return false;
    }

    @Override
    public boolean canNavigate() {
        // Both navigation checks depend only on whether a screens file was resolved.
        return screensFile != null;
    }

    @Override
    public boolean canNavigateToSource() {
        return screensFile != null;
    }

    @Override
    public void navigate(boolean requestFocus) {
        if (screensFile != null) screensFile.navigate(requestFocus);
    }
}
