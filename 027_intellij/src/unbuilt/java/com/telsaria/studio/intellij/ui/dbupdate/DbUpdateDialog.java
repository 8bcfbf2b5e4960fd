/*
 * Dialog that shows generated database scripts in tabs and writes them out when each tab commits.
 * The two factory methods choose between two button sets. Each button closes the dialog with its
 * own exit code, which the caller reads to decide what to do next. init() in the constructor
 * builds the centre panel, and initTabs takes entries out of the scripts map it was given. The
 * updates tab, added only when the database exists, gets a filtered copy, while the create-db and
 * per-addon scripts are removed from the map into their own tabs. tabList holds every tab in
 * insertion order, and only a prefix of it appears in the tabbed pane, which saveScripts relies
 * on.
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
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.BaseProjectInitTab;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.InitConstraintsTab;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.InitDataTab;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.InitTablesTab;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.Tab;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.Tab.CommitResult;
import com.telsaria.studio.intellij.ui.dbupdate.tabs.UpdatesTab;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTabbedPane;

import java.awt.Dimension;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbUpdateDialog extends CubaDialogWrapper {
    // 0 and 1 are reserved for OK_EXIT_CODE and CLOSE_EXIT_CODE
    public static final int SAVE_CLOSE_EXIT_CODE = CubaDialogWrapper.CLOSE_EXIT_CODE + 1;
    /**
     * The codes follow CLOSE_EXIT_CODE one after another, so every button in both button sets
     * closes the dialog with a distinct value.
     */
    public static final int UPDATE_DB_EXIT_CODE = CubaDialogWrapper.CLOSE_EXIT_CODE + 2;
    public static final int CREATE_DB_EXIT_CODE = CubaDialogWrapper.CLOSE_EXIT_CODE + 3;
    public static final int RUN_NO_UPDATE_EXIT_CODE = CubaDialogWrapper.CLOSE_EXIT_CODE + 4;
    public static final int UPDATE_AND_RUN_EXIT_CODE = CubaDialogWrapper.CLOSE_EXIT_CODE + 5;

    /**
     * Names of the create-db scripts that get their own init tabs. initUpdatesTab leaves them out
     * of the model scripts.
     */
    private static final Set<String> STANDALONE_SCRIPTS = ImmutableSet.of(
            "10.create-db.sql",
            "20.create-db.sql",
            "30.create-db.sql"
    );

    private Project project;
    private List<Tab> tabList;
    /**
     * This is the map passed to the factory method, not a copy. initTabs removes the create-db and
     * addon entries from it, and the caller's map loses them too.
     */
    private Map<String, String> scripts;
    /**
     * Set to true only when the updates tab exists and all four of its sources are empty. The
     * dialog then opens on the next tab.
     */
    private boolean updateTabIsEmpty;
    private JBTabbedPane tabbedPane;
    private final Action[] actions;
    /**
     * True for the before-run variant, which keeps init tabs out of the pane and adds a checkbox
     * to the south panel.
     */
    private boolean beforeRunMode;

    private DbUpdateDialog(Project project,
                           Map<String, String> scripts,
                           boolean beforeRunMode,
                           ActionInfo... actionInfos) {
        super(project);
        this.project = project;
        this.scripts = scripts;
        // The actions must exist before init(), because DialogWrapper.init() asks createActions
        // for the buttons.
        this.actions = StreamEx.of(actionInfos)
                .map(actionInfo -> new SimpleAction(actionInfo.text, actionInfo.code))
                .toArray(Action.class);
        this.beforeRunMode = beforeRunMode;
        // Also created before init(), because init() builds the centre panel and initTabs fills
        // this list.
        tabList = new ArrayList<>(4);
        updateTabIsEmpty = false;
        init();
        setTitle(DbUpdatesBundle.message("DbUpdatesPage.caption"));
    }

    public static DbUpdateDialog createDbManager(Project project, Map<String, String> scripts) {
        return new DbUpdateDialog(project, scripts, false,
                new ActionInfo(DbUpdatesBundle.message("DbUpdatesPage.saveAndClose"), SAVE_CLOSE_EXIT_CODE),
                new ActionInfo(DbUpdatesBundle.message("DbUpdatesPage.updateDatabase"), UPDATE_DB_EXIT_CODE),
                new ActionInfo(DbUpdatesBundle.message("DbUpdatesPage.createDatabase"), CREATE_DB_EXIT_CODE),
                new ActionInfo(CommonBundle.getCloseButtonText(), CLOSE_EXIT_CODE));
    }

    public static DbUpdateDialog createBeforeStartDbManager(Project project, Map<String, String> scripts) {
        return new DbUpdateDialog(project, scripts, true,
                new ActionInfo(DbUpdatesBundle.message("DbUpdatesPage.updateDatabaseAndRun"), UPDATE_AND_RUN_EXIT_CODE),
                new ActionInfo(DbUpdatesBundle.message("DbUpdatesPage.run"), RUN_NO_UPDATE_EXIT_CODE),
                new ActionInfo(CommonBundle.getCancelButtonText(), CLOSE_EXIT_CODE));
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        return actions;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        tabbedPane = new JBTabbedPane();
        tabbedPane.setPreferredSize(new Dimension(800, 600));
        initTabs();
        // With an empty updates tab, the dialog opens on the second tab. In before-run mode the
        // pane holds at most the updates tab, so the selection stays at index 0.
        if (updateTabIsEmpty && tabbedPane.getTabCount() > 1) {
            tabbedPane.setSelectedIndex(1);
        }
        return tabbedPane;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        // When the pane has no tabs, the selected component is null and the cast passes null
        // through.
        return (JComponent) tabbedPane.getSelectedComponent();
    }

    @Override
    protected JComponent createSouthPanel() {
        JComponent dialogActions = super.createSouthPanel();
        // Only the before-run variant adds the checkbox. The manager variant keeps the default
        // button row.
        if (!beforeRunMode) {
            return dialogActions;
        }

        JCheckBox showEmptyScriptsDialogCheckBox = new JBCheckBox(DbUpdatesBundle.message("DbUpdatesPage.showInfoOutdatedScheme"));
        showEmptyScriptsDialogCheckBox.addActionListener(e -> {
            // Stores the inverse of the checkbox: checking it sets checkModelDbComp to false in
            // the project config state.
            PluginProjectConfig.getInstance(project).getState().checkModelDbComp
                    = !showEmptyScriptsDialogCheckBox.isSelected();
        });

        // wrapAfter(1) puts the checkbox and the button row on separate lines, with the buttons
        // aligned right.
        JPanel buttonsPanel = new JPanel(new StudioMigLayout(new LC().wrapAfter(1).fill()));
        buttonsPanel.add(showEmptyScriptsDialogCheckBox);
        buttonsPanel.add(dialogActions, new CC().alignX("right"));

        return buttonsPanel;
    }

    public boolean hasNewDropScripts() {
        // True if any tab, shown in the pane or not, reports new drop scripts.
        return StreamEx.of(tabList).anyMatch(Tab::hasNewDropScripts);
    }

    public void saveScripts(boolean showNotifications) {
        int updateTabEntriesCount = 0;
        int initTabEntriesCount = 0;

        try {
            DdlLoader ddlLoader = DdlLoader.getInstance(project);
            ddlLoader.dbExists();
            // Existing unapplied scripts are deleted before any tab commits.
            ddlLoader.deleteUnappliedScripts();

            // Commit enabled tabs and tabs that are not shown in the pane
            for (int i = 0; i < tabList.size(); i++) {
                // An index at or past the pane's tab count belongs to a tab kept out of the pane
                // in before-run mode, and such a tab is always committed. A shown tab is committed
                // only if enabled, which skips init tabs whose script was absent. This index
                // matching works because the shown tabs are always a prefix of tabList.
                if (tabbedPane.getTabCount() <= i || tabbedPane.isEnabledAt(i)) {
                    CommitResult commitResult = tabList.get(i).commit();
                    // Only UPDATE and INIT results are added to the counts.
                    switch (commitResult.getScriptType()) {
                        case UPDATE:
                            updateTabEntriesCount += commitResult.getScriptsCount();
                            break;
                        case INIT:
                            initTabEntriesCount += commitResult.getScriptsCount();
                            break;
                    }
                }
            }
        } catch (SQLException e) {
            // An SQL failure stops any further commits, but the counts gathered so far still
            // decide the notification below.
            new ExceptionEvent(this, e).post(project);
        }

        if (showNotifications) {
            // Update scripts take priority: the init message appears only when no update scripts
            // were saved.
            if (updateTabEntriesCount > 0) {
                CubaNotificationsManager.showNotification(DbUpdatesBundle.message("scriptsSavedNotif"),
                        DbUpdatesBundle.message("scriptsSavedNotifDescr"), project);
            } else if (initTabEntriesCount > 0) {
                CubaNotificationsManager.showNotification(DbUpdatesBundle.message("initScriptsSavedNotif"),
                        DbUpdatesBundle.message("initScriptsSavedNotifDescr"), project);
            } else {
                CubaNotificationsManager.showLogOnlyNotification("Scripts are not saved");
            }
        }
    }

    private void initTabs() {
        StudioProject studioProject = StudioProject.getInstance(project);
        // The addon names drive both the exclusion set in initUpdatesTab and the two per-addon
        // tabs below.
        String[] addons = StreamEx.of(studioProject.allBaseProjectsNeededGenerateDbScripts()).map(BaseProject::getName).toArray(String.class);

        // create updates tab
        initUpdatesTab(studioProject, addons);

        // init scripts tabs are shown only outside of the before-run mode
        boolean initEnabled = !beforeRunMode;

        // Removing the entry hands the script to its tab and takes it out of the map. The tab is
        // enabled only when the script was present.
        String initDbScript = scripts.remove("10.create-db.sql");
        insertTab(new InitTablesTab(project, initDbScript), initDbScript != null, initEnabled);

        String createConstraintsScript = scripts.remove("20.create-db.sql");
        insertTab(new InitConstraintsTab(project, createConstraintsScript), createConstraintsScript != null, initEnabled);

        String loadDataScript = scripts.remove("30.create-db.sql");
        insertTab(new InitDataTab(project, loadDataScript), loadDataScript != null, initEnabled);

        // create base project init scripts tabs
        for (String addon : addons) {
            // Each addon gets an init tab and a constraints tab. Both are enabled whenever they
            // are shown, even if the addon's script is missing.
            insertBaseProjectTab("DbUpdatesPage.baseInitTab", addon, DdlLoader.getBaseInitFileName(addon), initEnabled);
            insertBaseProjectTab("DbUpdatesPage.baseConstraintTab", addon, DdlLoader.getBaseConstraintsFileName(addon), initEnabled);
        }
    }

    private void initUpdatesTab(StudioProject studioProject, String[] addons) {
        DdlLoader ddlLoader = DdlLoader.getInstance(project);

        try {
            // Without an existing database no updates tab is added, so the first init tab sits at
            // pane index 0.
            if (ddlLoader.dbExists()) {
                DbManager dbManager = DbManager.getInstance(project);
                ProjectState state = PluginProjectConfig.getInstance(project).getState();
                DbType dbmsType = studioProject.getMainDbProperties().getType();

                UpdatesTab updatesTab = null;

                // Sized for two names per addon: one init file and one constraints file.
                Set<String> addonScripts = new HashSet<>(addons.length * 2);
                for (String addonName : addons) {
                    addonScripts.add(DdlLoader.getBaseInitFileName(addonName));
                    addonScripts.add(DdlLoader.getBaseConstraintsFileName(addonName));
                }

                // Copies every script except the create-db and addon ones into a new map, so the
                // stripping below leaves the caller's map untouched.
                Map<String, String> modelScripts = StreamEx.of(scripts.entrySet())
                        .remove(entry -> STANDALONE_SCRIPTS.contains(entry.getKey()) || addonScripts.contains(entry.getKey()))
                        .toMap(Map.Entry::getKey, Map.Entry::getValue);

                Map<String, String> manualScripts = ddlLoader.getExistingManualScripts();
                Map<String, String> excludeScripts = state.getExcludeScripts(dbmsType.getCubaDbmsId());
                // Strips excluded statements, and then statements already present in manual
                // scripts, from the model scripts. Any script that ends up empty is dropped.
                DbUtils.removeExcludeScriptsAndStatements(modelScripts, excludeScripts);
                DbUtils.removeExcludeScriptsAndStatements(modelScripts, ddlLoader.getExistingManualScripts());

                List<String> unappliedScripts = ddlLoader.getExistingUpdates();

                updatesTab = new UpdatesTab(project, state, modelScripts, manualScripts, excludeScripts,
                        unappliedScripts, dbManager.getAppliedUpdateShortNames());
                insertTab(updatesTab, true, true);
                // Computed after the stripping, so a model whose changes are all excluded or
                // already manual counts as empty.
                updateTabIsEmpty = modelScripts.isEmpty()
                        && manualScripts.isEmpty()
                        && excludeScripts.isEmpty()
                        && unappliedScripts.isEmpty();
            }
        } catch (SQLException e) {
            // A failure is reported, and the dialog continues without an updates tab.
            new ExceptionEvent(this, e, true, false).post(project);
        }
    }

    /**
     * A tab that is not shown in the pane still goes into tabList, so saveScripts commits it and
     * dispose disposes it.
     */
    private void insertTab(Tab tab, boolean enabled, boolean initialEnabledState) {
        if (initialEnabledState) {
            tabbedPane.insertTab(tab.getName(), tab.getIcon(), tab.getComponent(), tab.getTip(), tabList.size());
        }
        tabList.add(tab);
        if (initialEnabledState) {
            // The new tab's pane index equals tabList.size() - 1 because every earlier tab was
            // shown as well. The enabled state is applied only to shown tabs.
            tabbedPane.setEnabledAt(tabList.size() - 1, enabled);
        }
    }

    private void insertBaseProjectTab(String captionKey, String addon, String fileName, boolean initialEnabledState) {
        String tabName = DbUpdatesBundle.message(captionKey, addon.toUpperCase());
        // The addon's script is removed from the map and handed to the tab. The tab receives null
        // when the map had no entry for that file name.
        insertTab(new BaseProjectInitTab(project, tabName, fileName, scripts.remove(fileName)), true, initialEnabledState);
    }

    @Override
    protected void dispose() {
        super.dispose();
        // Tabs are disposed after the dialog, including those never shown in the pane.
        tabList.forEach(Disposer::dispose);
    }

    /**
     * Pairs a button's text with the exit code it closes the dialog with. The constructor turns
     * each pair into an action.
     */
    private static class ActionInfo {
        private String text;
        private int code;

        public ActionInfo(String text, int code) {
            this.text = text;
            this.code = code;
        }
    }
}
