/*
 * Shows and edits the directory pairs used for hot deploy as a two-column table: each source path
 * is shown relative to the project directory and each destination relative to the Tomcat
 * directory. reload empties the table and fills it from the in-memory mapping list, which is
 * fetched from the service only while the loaded flag is false. commit rebuilds that list from the
 * table rows as absolute paths and closes the editor. saveMappings hands the list to the service
 * and resets both list and flag. The expected order is reload, edit, commit, then saveMappings to
 * persist.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.backend.HotDeployService;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.AbstractTabularEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class HotDeploySettingsEditor extends AbstractTabularEditor {
    public static final String SOURCE_DIR_LABEL = "Source dir relative to project root";
    public static final String DESTINATION_DIR_LABEL = "Destination dir relative to Tomcat root";
    private HotDeployService hotDeployService;
    private Project project;
    /**
     * Filled from the service only when not yet loaded; commit replaces it and saveMappings clears it.
     */
    private List<Pair<Path, Path>> mappings = new ArrayList<>();
    /**
     * Guards the single fetch from the service; commit sets it so later reloads show the edited
     * list, and saveMappings clears it so the next reload fetches again.
     */
    private boolean mappingsLoaded = false;

    public HotDeploySettingsEditor(App app, HotDeployService hotDeployService, Project project) {
        super(app, "Hot deploy settings");
        this.hotDeployService = hotDeployService;
        this.project = project;
        this.setWidth("700px");
        table.addGeneratedColumn(SOURCE_DIR_LABEL, new StringColumnGenerator());
        table.addGeneratedColumn(DESTINATION_DIR_LABEL, new StringColumnGenerator());

        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);

        container.addContainerProperty(SOURCE_DIR_LABEL, String.class, "");
        container.addContainerProperty(DESTINATION_DIR_LABEL, String.class, "");
        table.setColumnWidth("_ACTIONS_", 70);

        // Headers are assigned to the visible columns by position, so the empty first header
        // belongs to whichever column comes first.
        table.setColumnHeaders("",SOURCE_DIR_LABEL, DESTINATION_DIR_LABEL);
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout actionsLayout) {
        super.initContentLayout(layout, actionsLayout);
        layout.setWidth(700, Sizeable.Unit.PIXELS);
    }

    private void populateItems() {
        // With no known Tomcat path no rows are added and the mappings are not fetched, so reload
        // leaves the table empty.
        if ("<unknown>".equals(project.getTomcatPath()))
            return;

        Path tomcatDir = Paths.get(project.getTomcatPath());
        final Path projectDir = Paths.get(project.getPath());
        // Without this check every reload would append the service's mappings again and show each
        // pair twice.
        if (!mappingsLoaded) {
            mappings.addAll(hotDeployService.getDirMappings());
            mappingsLoaded = true;
        }
        for (Pair<Path, Path> mapping : mappings) {
            final Item item = addNewItem();
            // Path.relativize turns absolute into relative paths, e.g. project /work/app and
            // source /work/app/web/static give "web/static"; it throws IllegalArgumentException if
            // only one of the two paths is absolute.
            FormHelper.setPropertyValue(item.getItemProperty(SOURCE_DIR_LABEL), StudioFiles.pathToString(projectDir.relativize(mapping.first)));
            FormHelper.setPropertyValue(item.getItemProperty(DESTINATION_DIR_LABEL), StudioFiles.pathToString(tomcatDir.relativize(mapping.second)));
        }
    }

    public void reload() {
        container.removeAllItems();
        populateItems();
    }

    @Override
    protected void commit() {
        final Path tomcatDir = Paths.get(project.getTomcatPath());
        final Path projectDir = Paths.get(project.getPath());
        // The table is the single source of truth on commit: rows deleted in the table disappear
        // from the list.
        mappings.clear();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String source = (String) item.getItemProperty(SOURCE_DIR_LABEL).getValue();
            String destination = (String) item.getItemProperty(DESTINATION_DIR_LABEL).getValue();
            // Inverse of the relativize in populateItems: "web/static" resolved against /work/app
            // gives /work/app/web/static, and an empty cell resolves to the root directory itself.
            mappings.add(new Pair<>(projectDir.resolve(source), tomcatDir.resolve(destination)));
        }
        mappingsLoaded = true;
        close();
    }

    public void saveMappings() {
        // Sends the list as last built by commit, or as last loaded if commit was not called
        // since.
        hotDeployService.saveDirMappings(mappings);
        // With the list emptied and the flag reset, the next reload fetches the saved mappings
        // from the service.
        mappings.clear();
        mappingsLoaded = false;
    }
}
