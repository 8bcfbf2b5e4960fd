/*
 * Collects the project's view XML files, each paired with its resource path, and lets the user
 * pick one through the configuration file chooser. A single candidate is returned directly without
 * showing any dialog; otherwise the dialog is shown and its OK result decides which file is
 * returned.
 */
package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ChooseViewFilePopup extends ChooseConfigurationFilePopup {

    public ChooseViewFilePopup(Project project, @Nullable Module module, String title, List<ConfigurationFileListElement> configurationFiles) {
        super(project, module, title, configurationFiles);
    }

    public static XmlFile showAndGetViewFile(final Project project, final Module module) {
        List<ConfigurationFileListElement> views = getConfigurationFiles(project);
        // With zero views the dialog still opens on an empty list, where nothing can be selected,
        // so null comes back.
        if (views.size() == 1) {
            return views.get(0).file;
        }

        ChooseViewFilePopup chooseDialog = new ChooseViewFilePopup(project, module,
                "Choose Destination View File", views);
        return chooseDialog.showAndGetViewFile();
    }

    public static List<ConfigurationFileListElement> getConfigurationFiles(Project project) {
        ViewSearch viewSearch = ViewSearch.getInstance(project);
        GlobalSearchScope searchScope = GlobalSearchScope.projectScope(project);
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        List<ConfigurationFileListElement> views = new ArrayList<>();

        // Repeated files are dropped (the set of files seen). Processing goes on after each item, and
        // items with an empty or null resource path are skipped.
        Set<XmlFile> seen = new HashSet<>();
        viewSearch.processViewFiles(searchScope, item -> {
            // The resource path is looked up only the first time a file is seen.
            String path = seen.add(item) ? searchHelper.getResourcePath(item) : null;
            if (StringUtils.isNotEmpty(path)) {
                views.add(new ConfigurationFileListElement(item, path));
            }
            return true;
        });

        // The list comes back in processing order; the chooser sorts it by path later.
        return views;
    }

    private XmlFile showAndGetViewFile() {
        setTitle("Choose Destination View File");

        show();

        // Closing the dialog with anything other than OK yields null.
        return isOK() ? getSelectedFile() : null;
    }
}
