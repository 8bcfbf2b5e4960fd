/*
 * Shows a project's generated database scripts in a tab sheet and saves them through DdlLoader.
 * The tabs are updates, the three creation scripts, and per-base-project init and constraints
 * tabs. setScripts spreads an incoming script map over the tabs and hands what is left to the
 * updates panel. apply and _apply write every tab back and can close the page. The save,
 * update-database and create-database buttons all go through apply, which asks for confirmation
 * first when drop scripts are present and the project setting requests it.
 */
package com.telsaria.studio.ui.dbupdates;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DbUpdateScriptsPage extends AbstractPage implements PageHistory {

    public static final String NAME = "db";

    private DdlLoader ddlLoader;
    private final Project project;
    private TabSheet tabSheet;
    private DbUpdateScriptsPanel updatesTab;
    private InitPanel initTab;
    private InitPanel constraintsTab;
    private InitPanel dataTab;
    private final ProjectStudioSettings projectStudioSettings;

    public DbUpdateScriptsPage(App app, PageContainer pageContainer, Messages msg, DdlLoader ddlLoader,
                               Project project, DbUpdateScriptsPanel updatesPanel, DbUtils dbUtils,
                               StatManager statManager, RunningProjectWatcher runningProjectWatcher,
                               ProjectStudioSettings projectStudioSettings, ProjectControl projectControl) {
        super(app, pageContainer, msg, statManager);

        this.ddlLoader = ddlLoader;
        this.project = project;
        this.projectStudioSettings = projectStudioSettings;
        tabSheet = new TabSheet();
        DebugIdHelper.setDebugId(tabSheet, "tabSheetDbManager");
        tabSheet.setSizeFull();

        updatesTab = updatesPanel;
        initTab = new InitPanel();
        constraintsTab = new InitPanel();
        dataTab = new InitPanel();

        tabSheet.addTab(updatesTab, msg.get("DbUpdatesPage.updatesTab"), null)
                .setDescription(msg.get("DbUpdatesPage.updatesTabDescription"));
        tabSheet.addTab(initTab, msg.get("DbUpdatesPage.initTab"), null)
                .setDescription(msg.get("DbUpdatesPage.initTabDescription"));
        tabSheet.addTab(constraintsTab, msg.get("DbUpdatesPage.constraintsTab"), null)
                .setDescription(msg.get("DbUpdatesPage.constraintsTabDescription"));
        tabSheet.addTab(dataTab, msg.get("DbUpdatesPage.dataTab"), null)
                .setDescription(msg.get("DbUpdatesPage.dataTabDescription"));

        // The listener casts the selected tab, so each tab added here or later in setScripts must
        // implement DbUpdateDesignPanel; it then refreshes the help topic for the new tab.
        tabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
            @Override
            public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
                ((DbUpdateDesignPanel) event.getTabSheet().getSelectedTab()).openingFocus();
                postHelpContextChangeEvent();
            }
        });

        Button okBtn = createOkButton();
        DebugIdHelper.setDebugId(okBtn, "saveAndCloseBtn");
        okBtn.setCaption(msg.get("DbUpdatesPage.saveAndClose"));
        addButtonToCaption(okBtn);

        Button updateDbButton = createUpdateDbButton();
        DebugIdHelper.setDebugId(updateDbButton, "dbScriptsPageUpdateBtn");
        // The intersection cast makes the lambda Serializable as well as a ClickListener. The
        // click runs dbUtils.updateDatabase with a callback that saves and closes the page without
        // a notification, passing the database update as the post action.
        updateDbButton.addClickListener((Button.ClickListener & Serializable)
                event -> dbUtils.updateDatabase(
                        () -> apply(true, false, () -> projectControl.updateDatabase(true))));
        addButtonToCaption(updateDbButton);

        Button createDbButton = createCreateDbButton();
        // Same flow as the update button, with database creation as the post action.
        createDbButton.addClickListener((Button.ClickListener & Serializable)
                event -> dbUtils.createDatabase(
                        () -> apply(true, false, projectControl::createDatabase)));
        addButtonToCaption(createDbButton);

        getContent().addComponent(tabSheet);
    }

    @Override
    protected void apply(boolean close) {
        // The page's own save path shows a notification and has no follow-up database action.
        apply(close, true, null);
    }

    @Override
    public void dispose() {
        super.dispose();
        updatesTab.disposePage();
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * Returns true when scripts were saved at once, and false when saving waits on the drop-script
     * dialog, whose callback then does the work.
     */
    private boolean apply(boolean close, boolean showNotification, @Nullable Runnable postDbAction) {
        Map<String, String> updateScripts = Collections.unmodifiableMap(updatesTab.getScripts());
        // Drop scripts are recognized only by the "_DropScript.sql" suffix of their name.
        List<String> dropScripts = updateScripts.keySet().stream()
                .filter(s -> StringUtils.endsWith(s, "_DropScript.sql"))
                .collect(Collectors.toList());

        if (!dropScripts.isEmpty() && SettingsHelper.isAskExecuteRemoveScripts(project)) {
            // ask for proceeding dropping script
            Map<String, Boolean> options = getDoNotShowBooleanValues();
            app.showOptionsDialog(
                    msg.get(Messages.Common.WARNING),
                    msg.get("DbUpdateScriptsPage.hasDropScripts"),
                    new String[]{msg.get(Messages.Common.CONTINUE), msg.get(Messages.Common.CANCEL)},
                    options,
                    result -> {
                        // Option 0 is Continue: only then are scripts saved and the post action
                        // run; any other choice saves nothing.
                        if (result == 0) {
                            _apply(close, showNotification);
                            if (postDbAction != null)
                                postDbAction.run();
                        }
                        // The do-not-show choice is stored whichever option was picked.
                        saveAskBeforeClosingValue(eventEngine, options, "askExecuteRemoveScripts");
                    }
            );

            return false;

        } else {
            _apply(close, showNotification);
            return true;
        }
    }

    private void _apply(boolean close, boolean showNotification) {
        // Saving requires the updates panel to hold scripts; this check runs before anything is
        // deleted.
        if (updatesTab.getScripts() == null)
            throw new IllegalStateException("DB scripts were not initialized");

        // Unapplied scripts are deleted first so the set saved below replaces them rather than
        // mixing with older ones.
        ddlLoader.deleteUnappliedScripts();

        Map<String, String> updateScripts = Collections.unmodifiableMap(updatesTab.getScripts());
        ddlLoader.saveDdlUpdates(updateScripts);
        ddlLoader.saveDdlManualUpdates(updatesTab.getManualScripts());
        ddlLoader.saveInitScript(initTab.getScriptName(), initTab.getAceEditor());
        ddlLoader.saveInitScript(constraintsTab.getScriptName(), constraintsTab.getAceEditor());
        // Only the data script is passed through nullToEmpty, so a null editor value is saved as
        // an empty script.
        ddlLoader.saveInitScript(dataTab.getScriptName(), Strings.nullToEmpty(dataTab.getAceEditor()));

        // Base project init and constraints tabs are found by type, since setScripts adds a
        // variable number of them.
        for (Component tab : tabSheet) {
            if (tab instanceof BaseInitPanel) {
                ddlLoader.saveInitScript(((BaseInitPanel) tab).getScriptName(), ((BaseInitPanel) tab).getAceEditor());
            }
        }
        projectStudioSettings.saveExcludeScripts(updatesTab.getExcludeScripts(), project.getMainDbProperties().getType(), project.getPath());

        // The notification wording depends on whether any update scripts were saved or only init
        // scripts.
        if (updateScripts.size() > 0) {
            if (showNotification) {
                app.showWrapNotification(msg.get("scriptsSavedNotif"), msg.get("scriptsSavedNotifDescr"));
            }
        } else {
            if (showNotification) {
                app.showWrapNotification(msg.get("initScriptsSavedNotif"), msg.get("initScriptsSavedNotifDescr"));
            }
        }

        if (close) {
            pageContainer.closePage(false);
        }
    }

    /**
     * Mutates the given map: each script shown in a dedicated tab is removed from it, and whatever
     * remains becomes the updates tab's content. When a creation script is absent, its tab is
     * disabled instead.
     */
    public void setScripts(Map<String, String> scripts) {
        String initScript = scripts.get("10.create-db.sql");
        if (initScript != null) {
            initTab.setScript("10.create-db.sql", initScript);
            tabSheet.getTab(initTab).setEnabled(true);
            scripts.remove("10.create-db.sql");
        } else {
            tabSheet.getTab(initTab).setEnabled(false);
        }

        String constraintsScript = scripts.get("20.create-db.sql");
        if (constraintsScript != null) {
            constraintsTab.setScript("20.create-db.sql", constraintsScript);
            tabSheet.getTab(constraintsTab).setEnabled(true);
            scripts.remove("20.create-db.sql");
        } else {
            tabSheet.getTab(constraintsTab).setEnabled(false);
        }

        String dataScript = scripts.get("30.create-db.sql");
        if (dataScript != null) {
            dataTab.setScript("30.create-db.sql", dataScript);
            tabSheet.getTab(dataTab).setEnabled(true);
            scripts.remove("30.create-db.sql");
        } else {
            tabSheet.getTab(dataTab).setEnabled(false);
        }

        // The first pass adds an init tab for each base project whose init script is non-blank,
        // and the second pass adds the matching constraints tabs. With base projects a and b the
        // tab order is init A, init B, constraints A, constraints B.
        for (BaseProject baseProject : project.allBaseProjectsNeededGenerateDbScripts()) {
            String baseTablesDef = DdlLoader.getBaseInitFileName(baseProject.getName());

            String baseInitScript = scripts.get(baseTablesDef);
            if (StringUtils.isNotBlank(baseInitScript)) {
                BaseInitPanel baseInitTab = new BaseInitPanel(baseTablesDef);
                tabSheet.addTab(baseInitTab,
                        msg.format("DbUpdatesPage.baseInitTab", new Object[]{baseProject.getName().toUpperCase()})
                ).setDescription(baseTablesDef);
                baseInitTab.setScript(baseTablesDef, baseInitScript);
            }
        }

        for (BaseProject baseProject : project.allBaseProjectsNeededGenerateDbScripts()) {
            String baseProjectName = baseProject.getName();
            String baseTablesDef = DdlLoader.getBaseInitFileName(baseProjectName);

            String baseInitScript = scripts.get(baseTablesDef);
            // The base init key is removed for every base project, even when its script is blank.
            scripts.remove(baseTablesDef);

            if (StringUtils.isNotBlank(baseInitScript)) {
                String baseConstraintsDef = DdlLoader.getBaseConstraintsFileName(baseProjectName);

                BaseInitPanel baseInitPanel = new BaseInitPanel(baseConstraintsDef);
                tabSheet.addTab(baseInitPanel,
                        msg.format("DbUpdatesPage.baseConstraintTab", new Object[]{baseProjectName.toUpperCase()})
                ).setDescription(baseConstraintsDef);
                baseInitPanel.setScript(baseConstraintsDef, scripts.get(baseConstraintsDef));

                // The constraints key is removed only when a constraints tab is created; otherwise
                // that script stays in scripts and reaches the updates tab.
                scripts.remove(baseConstraintsDef);
            }
        }

        updatesTab.setScripts(scripts);
        // When there are no updates, existing updates, excluded scripts or manual scripts, the
        // init tab is selected instead.
        if (updatesTab.getScripts().isEmpty() && updatesTab.getExistingUpdates().isEmpty() &&
                updatesTab.getExcludeScripts().isEmpty() && updatesTab.getManualScripts().isEmpty()) {
            tabSheet.setSelectedTab(initTab);
        }
    }

    @Override
    public String getPageCaption() {
        return msg.get("DbUpdatesPage.caption");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void opened() {
        // The same event is posted on every tab change, so the help topic follows the selected
        // tab.
        postHelpContextChangeEvent();
    }

    /**
     * Maps the selected tab to a help topic. Base tabs are split by whether their script name
     * starts with "01", and a tab matching no case posts a null topic.
     */
    private void postHelpContextChangeEvent() {
        String tab = null;
        Component selectedTab = tabSheet.getSelectedTab();
        if (selectedTab == updatesTab)
            tab = "update";
        else if (selectedTab == initTab)
            tab = "init_tables";
        else if (selectedTab == constraintsTab)
            tab = "init_constraints";
        else if (selectedTab == dataTab)
            tab = "init_data";
        else if (selectedTab instanceof BaseInitPanel) {
            String scriptName = ((BaseInitPanel) selectedTab).getScriptName();
            tab = StringUtils.startsWith(scriptName, "01") ? "base_init_data" : "base_constraint_data";
        }
        eventEngine.post(new HelpContextChangeEvent(this, "dbscripts_page", tab, null));

    }

    protected Button createCreateDbButton() {
        Button button = new StudioButton(msg.get("DbUpdatesPage.createDatabase"));
        button.addStyleName("borderless");
        button.setIcon(FontAwesome.DATABASE);
        // Disabled in read-only mode; the click listener is attached by the constructor.
        button.setEnabled(!app.isReadOnlyMode());
        return button;
    }

    protected Button createUpdateDbButton() {
        Button button = new StudioButton(msg.get("DbUpdatesPage.updateDatabase"));
        button.addStyleName("borderless");
        button.setIcon(StudioMoon.UPDATE_DB);
        button.setEnabled(!app.isReadOnlyMode());
        return button;
    }

    @Nullable
    @Override
    protected String generateCommitMessage() {
        return msg.get("LocalHistory.applyDbUpdateScripts");
    }

    @Override
    public SearchItem getPageHistoryItem() {
        return new SearchItem(SearchItem.Type.DB_MANAGER);
    }

    /**
     * Fixes the script name at construction, so _apply saves its editor under that name and the
     * help mapping can read it.
     */
    private class BaseInitPanel extends InitPanel {
        private String scriptName;

        public BaseInitPanel(String scriptName) {
            this.scriptName = scriptName;
        }

        @Override
        public String getScriptName() {
            return scriptName;
        }
    }
}
