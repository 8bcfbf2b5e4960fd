/*
 * Shows the generated database scripts in a modal tabbed dialog and saves what the enabled tabs
 * hold. Creating the dialog runs init(), which builds the center panel. That panel holds an
 * updates tab when the database exists, then three create-db tabs, then two tabs for each base
 * project. Tab building takes entries out of the caller's scripts map with remove, so the updates
 * tab must be built before those removals. The caller reads the exit code of the button pressed
 * and may then call saveScripts and hasNewDropScripts on the same instance.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.BaseProjectInitTab;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.InitConstraintsTab;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.InitDataTab;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.InitTablesTab;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.Tab;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.Tab.CommitResult;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.UpdatesTab;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper.CustomCancelAction;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper.SimpleAction;
import com.intellij.CommonBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBTabbedPane;

import java.awt.Dimension;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbUpdateDialog extends CubaDialogWrapper {
    /**
     * Offsets from CANCEL_EXIT_CODE keep these three codes apart from the standard OK and cancel
     * codes.
     */
    public static final int SAVE_CLOSE_EXIT_CODE = CANCEL_EXIT_CODE + 1;
    public static final int UPDATE_DB_EXIT_CODE = CANCEL_EXIT_CODE + 2;
    public static final int CREATE_DB_EXIT_CODE = CANCEL_EXIT_CODE + 3;

    /**
     * These keys never reach the updates tab; each one feeds its own create-db tab instead.
     */
    private static final Set<String> STANDALONE_SCRIPTS = ImmutableSet.of(
            "10.create-db.sql",
            "20.create-db.sql",
            "30.create-db.sql"
    );

    private Project project;
    private List<Tab> tabList;
    private Map<String, String> scripts;
    /**
     * Becomes true only when the database exists and the updates tab has no scripts of any kind;
     * createCenterPanel then opens on the second tab.
     */
    private boolean updateTabIsEmpty;

    private JBTabbedPane tabbedPane;

    public DbUpdateDialog(Project project, Map<String, String> scripts) {
        super(project, true, DialogWrapper.IdeModalityType.PROJECT);
        this.project = project;
        this.scripts = scripts;
        // The capacity is only a hint, since one or more base projects add two tabs each.
        tabList = new ArrayList<>(4);
        updateTabIsEmpty = false;
        // Fields read by createCenterPanel and initTabs must already be set here, because init()
        // builds the center panel.
        init();
        setTitle(DbUpdatesBundle.message("DbUpdatesPage.caption"));
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        // Three buttons carry this dialog's own exit codes, and the last one closes with the usual
        // button text.
        return new Action[]{
                new SimpleAction(this, DbUpdatesBundle.message("DbUpdatesPage.saveAndClose"), SAVE_CLOSE_EXIT_CODE),
                new SimpleAction(this, DbUpdatesBundle.message("DbUpdatesPage.updateDatabase"), UPDATE_DB_EXIT_CODE),
                new SimpleAction(this, DbUpdatesBundle.message("DbUpdatesPage.createDatabase"), CREATE_DB_EXIT_CODE),
                new CustomCancelAction(this, CommonBundle.getCloseButtonText())
        };
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        tabbedPane = new JBTabbedPane();
        tabbedPane.setPreferredSize(new Dimension(800, 600));

        initTabs();

        // Index 1 is the create-tables tab, because the updates tab sits at index 0 whenever this
        // flag is set.
        if (updateTabIsEmpty) {
            tabbedPane.setSelectedIndex(1);
        }

        return tabbedPane;
    }

    public boolean hasNewDropScripts() {
        return StreamEx.of(tabList).anyMatch(Tab::hasNewDropScripts);
    }

    public SavedScriptsCount saveScripts() {
        int updateScripts = 0;
        int initScripts = 0;
        try {
            DdlLoader ddlLoader = DdlLoader.getInstance(project);

            ddlLoader.dbExists();

            ddlLoader.deleteUnappliedScripts();
            for (int i = 0; i < tabList.size(); i++) {
                // The check works because insertTab keeps tabbedPane positions and tabList indices
                // in step. Disabled tabs, whose script was absent, commit nothing.
                if (tabbedPane.isEnabledAt(i)) {
                    Tab tab = tabList.get(i);
                    CommitResult result = tab.commit();
                    // Script types other than UPDATE and INIT add nothing to either count.
                    switch (result.getScriptType()) {
                        case UPDATE:
                            updateScripts += result.getScriptsCount();
                            break;
                        case INIT:
                            initScripts += result.getScriptsCount();
                            break;
                    }
                }
            }
        } catch (SQLException e) {
            // On failure the counts gathered so far are still returned, so the result may be
            // partial.
            new ExceptionEvent(this, e).post(project);
        }

        return new SavedScriptsCount(updateScripts, initScripts);
    }

    private void initTabs() {
        StudioProject studioProject = StudioProject.getInstance(project);
        String[] baseProjectNames = StreamEx.of(studioProject.allBaseProjectsNeededGenerateDbScripts())
                .map(BaseProject::getName).toArray(String[]::new);

        // This must run first: it filters the whole map, while the steps below remove entries from
        // it.
        initUpdatesTab(studioProject, baseProjectNames);

        // remove returns null when the key is absent, and the tab is then added disabled rather
        // than left out. For example, with no "20.create-db.sql" the constraints tab still appears
        // but greyed out.
        String createTablesScript = scripts.remove("10.create-db.sql");
        insertTab(new InitTablesTab(project, createTablesScript), createTablesScript != null);

        String initConstraintsScript = scripts.remove("20.create-db.sql");
        insertTab(new InitConstraintsTab(project, initConstraintsScript), initConstraintsScript != null);

        String initDataScript = scripts.remove("30.create-db.sql");
        insertTab(new InitDataTab(project, initDataScript), initDataScript != null);

        // Each base project adds an init tab and a constraints tab. Both are enabled even when
        // their script is missing from the map.
        for (String baseProjectName : baseProjectNames) {
            insertBaseProjectTab("DbUpdatesPage.baseInitTab", baseProjectName, DdlLoader.getBaseInitFileName(baseProjectName));
            insertBaseProjectTab("DbUpdatesPage.baseConstraintTab", baseProjectName, DdlLoader.getBaseConstraintsFileName(baseProjectName));
        }
    }

    private void initUpdatesTab(StudioProject studioProject, String[] baseProjectNames) {
        DdlLoader ddlLoader = DdlLoader.getInstance(project);
        try {
            if (ddlLoader.dbExists()) {
                DbManager dbManager = DbManager.getInstance(project);
                ProjectState projectSettings = PluginProjectConfig.getInstance(project).getState();

                // The capacity allows for two file names per base project.
                Set<String> importedInitScripts = new HashSet<>(baseProjectNames.length * 2);
                for (String baseProjectName : baseProjectNames) {
                    importedInitScripts.add(DdlLoader.getBaseInitFileName(baseProjectName));
                    importedInitScripts.add(DdlLoader.getBaseConstraintsFileName(baseProjectName));
                }

                // Builds a separate map of what is left once standalone and base-project files are
                // dropped. The scripts field is not changed here.
                Map<String, String> updateScripts = StreamEx.of(scripts.entrySet())
                        .remove(entry -> STANDALONE_SCRIPTS.contains(entry.getKey()) || importedInitScripts.contains(entry.getKey()))
                        .toMap(Map.Entry::getKey, Map.Entry::getValue);

                Map<String, String> manualScripts = ddlLoader.getExistingManualScripts();
                Map<String, List<String>> excludeScripts = projectSettings.getExcludeScripts(studioProject.getMainDbProperties().getType().getId());
                DbUtils.removeExcludeScriptsAndStatements(updateScripts, excludeScripts);
                DbUtils.removeExcludeScriptsAndStatements(updateScripts, ddlLoader.getExistingManualScripts());
                List<String> appliedUpdates = ddlLoader.getExistingUpdates();
                // The updates tab is always enabled once the database exists, even if every
                // collection passed to it is empty.
                insertTab(new UpdatesTab(project, projectSettings, updateScripts, manualScripts,
                        excludeScripts, appliedUpdates, dbManager.getAppliedUpdates()), true);
                // Checked after the excluded entries have been filtered out of updateScripts.
                updateTabIsEmpty = updateScripts.isEmpty() && manualScripts.isEmpty()
                        && excludeScripts.isEmpty() && appliedUpdates.isEmpty();
            }
        } catch (SQLException e) {
            // If this fails, no updates tab is added, so the create-tables tab becomes index 0 and
            // updateTabIsEmpty stays false.
            new ExceptionEvent(this, e, true, false).post(project);
        }
    }

    private void insertTab(Tab tab, boolean enable) {
        // Inserting at tabList.size() appends the tab, which keeps its visual index equal to its
        // list index.
        tabbedPane.insertTab(tab.getName(), tab.getIcon(), tab.getComponent(), tab.getTip(), tabList.size());
        tabList.add(tab);
        // tabList.size() - 1 is the index the tab was just inserted at.
        tabbedPane.setEnabledAt(tabList.size() - 1, enable);
    }

    private void insertBaseProjectTab(String messageKey, String baseProjectName, String tabScriptName) {
        // The base project name is upper-cased before it is placed into the localized tab title.
        String tabName = DbUpdatesBundle.message(messageKey, baseProjectName.toUpperCase());
        // Removing the entry means this script is shown only in its own tab. The value is null
        // when the map has no such file.
        insertTab(new BaseProjectInitTab(project, tabName, tabScriptName, scripts.remove(tabScriptName)), true);
    }

    @Override
    protected void dispose() {
        super.dispose();
        // Tabs are disposed after the dialog, and every Tab is used as a Disposable.
        tabList.forEach(Disposable::dispose);
    }

    /**
     * Holds the totals that saveScripts returns: update scripts and init scripts committed from
     * enabled tabs.
     */
    public static class SavedScriptsCount {
        private int updateScripts;
        private int initScripts;

        public SavedScriptsCount(int updateScripts, int initScripts) {
            this.updateScripts = updateScripts;
            this.initScripts = initScripts;
        }

        public int getUpdateScripts() {
            return updateScripts;
        }

        public int getInitScripts() {
            return initScripts;
        }
    }
}
