/*
 * Builds the database-update dialog: a tree of script nodes grouped by data store on the left, and
 * the selected node's own component on the right. The two factories pick the mode and the buttons.
 * Plain mode offers save, update, create and close, and before-run mode offers update-and-run, run
 * and cancel; each button carries one of the exit codes. Buttons are built once and cached, and
 * the tree's selection listener changes the same objects the dialog shows. saveScripts commits
 * every script node store by store, and dispose releases the nodes after the superclass.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.RdbmsStore.GenerateDdlType;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.action.cubamenu.DataStoreScriptInfo;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dbupdate.tree.AbstractScriptNode;
import com.telsaria.studio.intellij.ui.dbupdate.tree.AbstractScriptNode.CommitResult;
import com.telsaria.studio.intellij.ui.dbupdate.tree.AbstractScriptNode.ScriptType;
import com.telsaria.studio.intellij.ui.dbupdate.tree.DbScriptTree;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper.SimpleAction;
import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI.CurrentTheme.ToolWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
    /**
     * Exit codes carried by the buttons, so callers can read which button closed the dialog;
     * CANCEL_EXIT_CODE comes from the superclass.
     */
    public static final int SAVE_CLOSE_EXIT_CODE = 2;
    public static final int UPDATE_DB_EXIT_CODE = 3;
    public static final int CREATE_DB_EXIT_CODE = 4;
    public static final int RUN_NO_UPDATE_EXIT_CODE = 5;
    public static final int UPDATE_AND_RUN_EXIT_CODE = 6;

    private Project project;
    private List<DataStoreScriptInfo> dataStoreScripts;
    private JBSplitter splitter;
    /**
     * Cached button array shared by createActions and the tree selection listener, so enabling a
     * button from the listener changes the button that is shown.
     */
    private Action[] actions;
    /**
     * Button specs in display order; initAction overwrites the text of the update and create
     * entries.
     */
    private final ActionInfo[] infos;
    /**
     * Passed on to the tree, and makes createSouthPanel add the outdated-schema checkbox.
     */
    private boolean beforeRunMode;

    private DbScriptTree dbScriptTree;

    /**
     * The fields are assigned before init() because building the panels reads project,
     * dataStoreScripts, beforeRunMode and infos.
     */
    private DbUpdateDialog(Project project, List<DataStoreScriptInfo> dataStoreScripts, boolean beforeRunMode, ActionInfo... infos) {
        super(project);
        this.project = project;
        this.dataStoreScripts = dataStoreScripts;
        this.infos = infos;
        this.beforeRunMode = beforeRunMode;
        init();
        setTitle(DbUpdatesBundle.message("DbUpdatesPage.caption"));
    }

    public static DbUpdateDialog createDbManager(Project project, List<DataStoreScriptInfo> dataStoreScripts) {
        // Plain mode: the create and update labels given here are replaced by initAction once it
        // knows how many stores can be updated or created.
        return new DbUpdateDialog(project, dataStoreScripts, false,
                new ActionInfo(DbUpdatesBundle.message("DbUpdatesPage.saveAndClose"), SAVE_CLOSE_EXIT_CODE),
                new ActionInfo(DbUpdatesBundle.message("DbUpdatesPage.updateDatabase"), UPDATE_DB_EXIT_CODE),
                new ActionInfo(DbUpdatesBundle.message("DbUpdatesPage.createDatabase"), CREATE_DB_EXIT_CODE),
                new ActionInfo(CommonBundle.getCloseButtonText(), CANCEL_EXIT_CODE)
        );
    }

    public static DbUpdateDialog createBeforeStartDbManager(Project project, List<DataStoreScriptInfo> dataStoreScripts) {
        // Before-run mode has no create button, so the selection listener's switch finds nothing
        // to toggle in this mode.
        return new DbUpdateDialog(project, dataStoreScripts, true,
                new ActionInfo(DbUpdatesBundle.message("DbUpdatesPage.updateDatabaseAndRun"), UPDATE_AND_RUN_EXIT_CODE),
                new ActionInfo(DbUpdatesBundle.message("DbUpdatesPage.run"), RUN_NO_UPDATE_EXIT_CODE),
                new ActionInfo(CommonBundle.getCancelButtonText(), CANCEL_EXIT_CODE)
        );
    }

    @Override
    @NotNull
    protected Action[] createActions() {
        // The default node's selection may have built them already, with its state.
        if (actions == null) {
            // initAction reads the tree's store map, so this needs dbScriptTree to exist already.
            actions = initAction();
        }
        return actions;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // Horizontal split; the proportion is stored under this key, with the tree taking 0.3 of
        // the width by default.
        splitter = new OnePixelSplitter(false, "DbUpdateDialog.SplitterProportion", 0.3f);

        dbScriptTree = new DbScriptTree(project);
        dbScriptTree.setRootVisible(false);
        dbScriptTree.setBeforeRunMode(beforeRunMode);
        dbScriptTree.addTreeSelectionListener(
                e -> {
                    // Null when the selection is cleared; the right pane then keeps the component
                    // it had.
                    AbstractScriptNode dbScriptNode = dbScriptTree.getSelectedNode();
                    if (dbScriptNode != null){
                        GenerateDdlType generateDdlType = dbScriptNode.getDatStore().getGenerateDdlType();
                        // The buttons follow the selected store's DDL type only when there is
                        // exactly one data store. For example, a store that is updatable but not
                        // creatable enables Update and disables Create. With several stores the
                        // buttons keep their initial state.
                        if (dataStoreScripts.size() == 1){
                            // Returns the cached array, and builds it here if this is the first
                            // selection.
                            StreamEx.of(createActions())
                                            .select(SimpleAction.class)
                                            .forEach(simpleAction -> {
                                                switch (simpleAction.getExitCode()) {
                                                    case UPDATE_DB_EXIT_CODE:
                                                        simpleAction.setEnabled(generateDdlType.isUpdatable());
                                                        break;
                                                    case CREATE_DB_EXIT_CODE:
                                                        simpleAction.setEnabled(generateDdlType.isCreatable());
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            });
                        }
                        JComponent component = dbScriptNode.getComponent();
                        splitter.setSecondComponent(component);

                    }
                });
        JBScrollPane scriptTreeScrollPane = new JBScrollPane(dbScriptTree, 20, 31);
        dbScriptTree.setBackground(ToolWindow.headerBackground());
        splitter.setFirstComponent(scriptTreeScrollPane);

        // The listener is added before the tree is filled and the default node selected, so that
        // first selection already fills the right pane and sets the buttons.
        dbScriptTree.init(dataStoreScripts);
        dbScriptTree.selectDefaultNode();

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(splitter, BorderLayout.CENTER);
        panel.setMinimumSize(new Dimension(800, 600));

        return panel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return dbScriptTree;
    }

    @Override
    protected JComponent createSouthPanel() {
        JComponent southPanel = super.createSouthPanel();
        // Only before-run mode adds the checkbox; plain mode keeps the default button row.
        if (!beforeRunMode)
            return southPanel;

        JCheckBox informAboutOutdatedScheme = new JBCheckBox(DbUpdatesBundle.message("DbUpdatesPage.showInfoOutdatedScheme"));
        // The setting is the inverse of the checkbox: checking it sets checkModelDbComp to false,
        // and unchecking sets it to true. The box starts unchecked and is not read back from the
        // config.
        informAboutOutdatedScheme.addActionListener(
                e -> PluginProjectConfig.getInstance(project).getState().checkModelDbComp = !informAboutOutdatedScheme.isSelected()
        );

        // wrapAfter(1) puts one component per row, so the checkbox sits above the right-aligned
        // button row.
        JPanel contentPanel = new JPanel(new StudioMigLayout(new LC().wrapAfter(1).fill()));

        contentPanel.add(informAboutOutdatedScheme);
        contentPanel.add(southPanel, new CC().alignX("right"));

        return contentPanel;
    }

    public boolean hasNewDropScripts() {
        // True if any script node reports new drop scripts; find yields null when none does.
        return dbScriptTree.traverse().find(node -> node instanceof AbstractScriptNode
                && ((AbstractScriptNode) node).hasNewDropScripts()) != null;
    }

    /**
     * Per store, this checks that the database exists, deletes the unapplied scripts, then commits
     * each node. It counts the committed update and init scripts, and those counts choose the
     * notification.
     */
    public void saveScripts(boolean showNotifications) {
        int updateScriptsCommited = 0;
        int initScriptsCommited = 0;
        DdlLoader ddlLoader = DdlLoader.getInstance(project);
        DbManager dbManager = DbManager.getInstance(project);
        for (Map.Entry<RdbmsStore, List<AbstractScriptNode>> entry : dbScriptTree.getStore2ScriptNodesMap().entrySet()) {
            try {
                RdbmsStore store = entry.getKey();
                // The result is ignored. A SQLException from any step for a store is posted as an
                // ExceptionEvent, and the loop goes on with the next store. Counts already added
                // for the failed store stay in the totals.
                dbManager.dbExists(store);
                ddlLoader.deleteUnappliedScripts(store);
                for (AbstractScriptNode scriptNode : entry.getValue()) {
                    CommitResult commitResult = scriptNode.commit(store);
                    // A null commit result counts as nothing; only UPDATE and INIT results add to
                    // the totals.
                    ScriptType scriptType = commitResult == null ? null : commitResult.getScriptType();

                    if (scriptType == ScriptType.UPDATE) {
                        updateScriptsCommited += commitResult.getScriptsCount();
                    } else if (scriptType == ScriptType.INIT) {
                        initScriptsCommited += commitResult.getScriptsCount();
                    }
                }
            } catch (SQLException e) {
                new ExceptionEvent(this, e).post(project);
            }
        }

        if (showNotifications) {
            // Update scripts take priority. For example, 2 update scripts and 3 init scripts show
            // only the update notification; with both counts at zero, only a log-only message is
            // shown.
            if (updateScriptsCommited > 0) {
                CubaNotificationsManager.showNotification(DbUpdatesBundle.message("scriptsSavedNotif"), DbUpdatesBundle.message("scriptsSavedNotifDescr"), project);
            } else if (initScriptsCommited > 0) {
                CubaNotificationsManager.showNotification(DbUpdatesBundle.message("initScriptsSavedNotif"), DbUpdatesBundle.message("initScriptsSavedNotifDescr"), project);
            } else {
                CubaNotificationsManager.showLogOnlyNotification("Scripts are not saved");
            }
        }
    }

    @Override
    protected void dispose() {
        // The superclass is disposed first, then every script node in the tree releases its own
        // resources.
        super.dispose();
        dbScriptTree.traverse().filter(node -> node instanceof AbstractScriptNode)
                .forEach(node -> ((AbstractScriptNode) node).dispose());
    }

    /**
     * Builds one SimpleAction per ActionInfo in the same order, choosing singular or plural labels
     * for update and create. The tree must already be filled.
     */
    private SimpleAction[] initAction() {
        List<SimpleAction> actions = new ArrayList<>();
        for (ActionInfo info : infos) {
            // The list of the stores' DDL types is the same on each pass; it is rebuilt for every
            // info.
            List<GenerateDdlType> generateDdlTypeList = StreamEx.of(dbScriptTree.getStore2ScriptNodesMap().keySet())
                    .map(RdbmsStore::getGenerateDdlType)
                    .toList();
            switch (info.code) {
                case UPDATE_DB_EXIT_CODE:
                    // The plural label is used only when more than one store is updatable. For
                    // example, 3 stores with 2 updatable give "updateDatabases", while 1 or 0 give
                    // the singular.
                    info.text = StreamEx.of(generateDdlTypeList)
                            .filter(GenerateDdlType::isUpdatable).count() > 1 ?
                            DbUpdatesBundle.message("DbUpdatesPage.updateDatabases")
                            : DbUpdatesBundle.message("DbUpdatesPage.updateDatabase");
                    break;
                case CREATE_DB_EXIT_CODE:
                    info.text = StreamEx.of(generateDdlTypeList)
                            .filter(GenerateDdlType::isCreatable).count() > 1 ?
                            DbUpdatesBundle.message("DbUpdatesPage.createDatabases")
                            : DbUpdatesBundle.message("DbUpdatesPage.createDatabase");
                    break;
                default:
                    break;
            }
            // Other codes keep the text given by the factory.
            actions.add(new SimpleAction(info.text, info.code));
        }
        return actions.toArray(new SimpleAction[0]);

    }

    /**
     * Mutable holder for a button's label and exit code; initAction rewrites text in place.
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
