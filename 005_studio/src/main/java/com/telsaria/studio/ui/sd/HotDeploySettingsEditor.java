/*
 * Lets the user edit a project's hot-deploy directory pairs in a two-column table, where each
 * source dir is relative to the project root and each destination dir is relative to the Tomcat
 * root. The pairs are kept as absolute paths in preCommitDirs. The first fill copies them from the
 * HotDeployer, and commit rebuilds them from the edited rows. saveDirectories hands them to the
 * HotDeployer and resets the list, so the next fill reads from the HotDeployer again. Until
 * saveDirectories runs, committed edits exist only in this editor and are what a refill shows.
 */
package com.telsaria.studio.ui.sd;

import com.telsaria.studio.backend.HotDeployer;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.AbstractTabularEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class HotDeploySettingsEditor extends AbstractTabularEditor {

    /**
     * Each string is both a container property id and the visible column header, so renaming one
     * changes both.
     */
    public static final String SRC_DIR = "Source dir relative to project root";
    public static final String DST_DIR = "Destination dir relative to Tomcat root";

    private HotDeployer hotDeployer;
    private Project project;

    /**
     * Holds absolute path pairs: project-side source first, Tomcat-side destination second. Until
     * they are loaded or committed, fillTable reloads the pairs from the HotDeployer.
     */
    private List<Pair<Path, Path>> preCommitDirs = new ArrayList<>();
    private boolean preCommitDirsLoaded = false;

    public HotDeploySettingsEditor(App app, HotDeployer hotDeployer, Project project) {
        super(app, "Hot deploy settings");

        this.hotDeployer = hotDeployer;
        this.project = project;

        setWidth("700px");

        table.addGeneratedColumn(SRC_DIR, new StringColumnGenerator());
        table.addGeneratedColumn(DST_DIR, new StringColumnGenerator());

        // The container needs both string properties, default "", before rows are added, because
        // fillTable and commit read and write the cells by these ids.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty(SRC_DIR, String.class, "");
        container.addContainerProperty(DST_DIR, String.class, "");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnHeaders("", SRC_DIR, DST_DIR);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        super.initContentLayout(contentLayout, bottomLayout);
        contentLayout.setWidth(700, Sizeable.Unit.PIXELS);
    }

    private void fillTable() {
        // When the project's Tomcat path is the literal "<unknown>", the table is left empty and
        // preCommitDirs is neither loaded nor marked as loaded.
        if ("<unknown>".equals(project.getTomcatPath()))
            return;

        Path tomcatRoot = Paths.get(project.getTomcatPath());
        Path projectRoot = Paths.get(project.getPath());

        // The HotDeployer is read only once per load cycle. After that, including after a commit,
        // rows come from the pending list.
        if (!preCommitDirsLoaded) {
            preCommitDirs.addAll(hotDeployer.getDirectories());
            preCommitDirsLoaded = true;
        }

        for (Pair<Path, Path> entry : preCommitDirs) {
            Item item = addNewItem();
            // Absolute paths are shown relative to their roots. For example, with project root /p,
            // a source of /p/web/js becomes "web/js", passed through StudioFiles.toUnix.
            FormHelper.setPropertyValue(item.getItemProperty(SRC_DIR),
                    StudioFiles.toUnix(projectRoot.relativize(entry.first)));
            FormHelper.setPropertyValue(item.getItemProperty(DST_DIR),
                    StudioFiles.toUnix(tomcatRoot.relativize(entry.second)));
        }
    }

    public void refillTable() {
        // Existing rows are removed first; otherwise each refill would append a second copy of
        // every pair.
        container.removeAllItems();
        fillTable();
    }

    @Override
    protected void commit() {
        // Reverses the relativizing done in fillTable. For example, "web/js" resolved against /p
        // gives /p/web/js, and an empty cell resolves to the root itself.
        Path tomcatRoot = Paths.get(project.getTomcatPath());
        Path projectRoot = Paths.get(project.getPath());

        // The pending list is replaced wholesale by the current rows, in container order, so rows
        // deleted in the table are dropped.
        preCommitDirs.clear();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String srcDir = (String) item.getItemProperty(SRC_DIR).getValue();
            String dstDir = (String) item.getItemProperty(DST_DIR).getValue();
            preCommitDirs.add(new Pair<>(projectRoot.resolve(srcDir), tomcatRoot.resolve(dstDir)));
        }
        // Marks the list as loaded so a later fillTable shows these committed but unsaved pairs
        // instead of rereading the HotDeployer.
        preCommitDirsLoaded = true;

        close();
    }

    public void saveDirectories() {
        // Writes whatever the last commit, or the initial load, left in preCommitDirs.
        hotDeployer.setDirectories(preCommitDirs);
        // With the list emptied and the flag reset, the next fillTable reads back from the
        // HotDeployer.
        preCommitDirs.clear();
        preCommitDirsLoaded = false;
    }
}
