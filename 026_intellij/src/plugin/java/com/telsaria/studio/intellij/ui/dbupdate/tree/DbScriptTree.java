/*
 * Swing tree that lists, for each data store, a node of pending updates and editable init script
 * nodes. init sorts the store infos and builds a model. For each store, buildModel may add a
 * FolderNode, adds an UpdateScriptsNode when the database exists, and adds InitScriptNode entries
 * when the store's DDL type is creatable. It then expands two levels. selectDefaultNode,
 * getStore2ScriptNodesMap and getSelectedNode work on the installed model through traverse.
 * getStore2ScriptNodesMap groups the non-folder nodes by the store each one resolves to.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tree;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.FileDbScript;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.action.cubamenu.DataStoreScriptInfo;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.ide.util.FileStructurePopup;
import com.intellij.ide.util.treeView.NodeRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.ui.tree.TreeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbScriptTree extends Tree {

    private final StudioProject studioProject;
    private final DdlLoader ddlLoader;
    private final DbManager dbManager;
    private Project project;
    private boolean beforeRunMode;

    public DbScriptTree(Project project) {
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        ddlLoader = DdlLoader.getInstance(project);
        dbManager = DbManager.getInstance(project);
        // With single selection, getSelectedNode returns a node whenever anything is selected.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setDragEnabled(false);
        setCellRenderer(new DbScriptCellRender());
        // Speed search matches typed text against the user object of each path's last node; a path
        // without one gives null text.
        new TreeSpeedSearch(this, treePath -> {
            Object modelObject = TreeUtil.getLastUserObject(treePath);
            return modelObject != null ? FileStructurePopup.getSpeedSearchText(modelObject) : null;
        });
    }

    public void init(List<DataStoreScriptInfo> dataStoreScriptInfos) {
        // Sorts the caller's list in place, so DataStoreScriptInfo.compareTo sets the order of
        // stores and folders.
        dataStoreScriptInfos.sort(DataStoreScriptInfo::compareTo);
        DefaultTreeModel model = buildModel(dataStoreScriptInfos);
        setModel(model);
        // Expanding two levels shows the folders and the script nodes directly under them.
        TreeUtil.expand(this, 2);
    }

    private DefaultTreeModel buildModel(List<DataStoreScriptInfo> dataStoreScriptInfos) {
        // The root is a plain node rather than an AbstractScriptNode, so the renderer draws it in
        // the default way.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        for (DataStoreScriptInfo dataStoreScriptInfo : dataStoreScriptInfos) {
            String storeName = dataStoreScriptInfo.getDataStoreName();
            DefaultMutableTreeNode updateNodeParent = root;
            RdbmsStore rdbmsStore = dataStoreScriptInfo.getDataStore(studioProject);
            // A separate folder per store, unless the main store is the only one
            if (dataStoreScriptInfos.size() > 1 || !"_MAIN_".equals(dataStoreScriptInfo.getDataStoreName())) {
                updateNodeParent = new FolderNode(rdbmsStore, project, storeName);
                root.add(updateNodeParent);
            }
            // Rebuilt on each pass of the loop but the same for every store; its order sets the
            // order of the per-dependency init nodes.
            String[] dependenciesArray =
                    StreamEx.of(studioProject.allBaseProjectsNeededGenerateDbScripts()).map(BaseProject::getName).toArray(String.class);
            final DefaultMutableTreeNode updatesNode = createUpdatesNode(dataStoreScriptInfo);
            // createUpdatesNode returns null when the database does not exist, and then the store
            // shows only init nodes.
            if (updatesNode != null) {
                updateNodeParent.add(updatesNode);
            }
            // Init nodes are added only when the store's DDL type is creatable, and always after
            // the updates node.
            if (rdbmsStore.getGenerateDdlType().isCreatable()) {
                createInitNodes(dataStoreScriptInfo, updateNodeParent, dependenciesArray);
            }
        }
        return new DefaultTreeModel(root);
    }

    /**
     * Adds the three fixed scripts 10, 20 and 30 first, then two nodes per dependency project.
     * With two dependencies that makes 3 + 4 = 7 nodes. findScriptByName may give null content,
     * which InitScriptNode shows as empty text.
     */
    private void createInitNodes(DataStoreScriptInfo dataStoreScriptInfo, DefaultMutableTreeNode dbInitRootNode, String[] dependenciesArray) {
        boolean isNotInitMode = !beforeRunMode;
        dbInitRootNode.add(new InitScriptNode(project,
                DbUpdatesBundle.message("DbUpdatesPage.initTab"),
                "10.create-db.sql",
                dataStoreScriptInfo.findScriptByName("10.create-db.sql")));
        dbInitRootNode.add(new InitScriptNode(project,
                DbUpdatesBundle.message("DbUpdatesPage.constraintsTab"),
                "20.create-db.sql",
                dataStoreScriptInfo.findScriptByName("20.create-db.sql")));
        dbInitRootNode.add(new InitScriptNode(project,
                DbUpdatesBundle.message("DbUpdatesPage.dataTab"),
                "30.create-db.sql",
                dataStoreScriptInfo.findScriptByName("30.create-db.sql")));

        for (String projectName : dependenciesArray) {
            String baseInitFileName = DdlLoader.getBaseInitFileName(projectName);
            dbInitRootNode.add(new InitScriptNode(project,
                    DbUpdatesBundle.message("DbUpdatesPage.baseInitTab", projectName),
                    baseInitFileName,
                    dataStoreScriptInfo.findScriptByName(baseInitFileName)));
            String baseConstraintsFileName = DdlLoader.getBaseConstraintsFileName(projectName);
            dbInitRootNode.add(new InitScriptNode(project,
                    DbUpdatesBundle.message("DbUpdatesPage.baseConstraintTab", projectName),
                    baseConstraintsFileName,
                    dataStoreScriptInfo.findScriptByName(baseConstraintsFileName)));
        }
    }

    @Nullable
    private UpdateScriptsNode createUpdatesNode(final DataStoreScriptInfo dataStoreScriptInfo) {
        // Without an existing database there are no applied updates to compare against, so no
        // updates node is built.
        if (dataStoreScriptInfo.isDbExist() == false) {
            return null;
        }
        DbManager dbManager = DbManager.getInstance(project);
        PluginProjectConfig pluginProjectConfig = PluginProjectConfig.getInstance(project);
        ProjectState projectState = pluginProjectConfig.getState();
        Map newUpdateScripts = dataStoreScriptInfo.getNewUpdateScripts(studioProject);

        RdbmsStore dataStore = dataStoreScriptInfo.getDataStore(studioProject);
        Map<String, String> manualScriptsFromDisk = ddlLoader.getExistingManualScripts(dataStore);
        // Exclusions are stored per DBMS id, taken from the store's database type.
        Map<String, String> excludeScripts = projectState.getExcludeScripts(dataStore.getDbProperties().getType().getCubaDbmsId());
        List<FileDbScript> existsScripts = ddlLoader.getExistingUpdates(dataStore);
        // The applied update short names go in with the new, manual, excluded and existing
        // scripts, so the node can tell applied scripts from pending ones.
        return new UpdateScriptsNode(project, newUpdateScripts, manualScriptsFromDisk, excludeScripts, existsScripts, dbManager.getAppliedUpdateShortNames(dataStore));
    }

    /**
     * Picks the node to select first: an updates node with new scripts, or else a fallback near
     * the top of the tree.
     */
    public void selectDefaultNode() {
        DefaultMutableTreeNode rootNode = getRootNode();
        if (rootNode == null) {
            return;
        }

        // Takes the first match in pre-order, which is the earliest store in sorted order that has
        // new scripts.
        TreeNode selectNode = traverse().find(node -> {
            if (node instanceof UpdateScriptsNode) {
                return ((UpdateScriptsNode) node).getNewScriptsCount() > 0;
            }
            return false;
        });
        // Fallback: the root's first child. For a folder this moves to the folder's first child,
        // its updates node or its first init node.
        if (selectNode == null && rootNode.getChildCount() > 0) {
            selectNode = rootNode.getFirstChild();
            if (selectNode instanceof FolderNode) {
                if (selectNode.getChildCount() > 0) {
                    selectNode = ((FolderNode) selectNode).getFirstChild();
                }
            } else if (selectNode instanceof UpdateScriptsNode && ((UpdateScriptsNode) selectNode).isEmpty()) {
                // Example: a lone main store with an empty updates node and creatable DDL selects
                // child 1, the "10.create-db.sql" init node. With no second child, nothing is
                // selected.
                selectNode = rootNode.getChildCount() > 1 ? rootNode.getChildAt(1) : null;
            }
        }
        if (selectNode != null) {
            TreeUtil.selectNode(this, selectNode);
        }
    }

    @Nullable
    public DefaultMutableTreeNode getRootNode() {
        Object root = getModel().getRoot();
        // Any other kind of root gives null, which makes traverse empty and selectDefaultNode
        // return early.
        return (root instanceof DefaultMutableTreeNode ? (DefaultMutableTreeNode) root : null);
    }

    public Map<RdbmsStore, List<AbstractScriptNode>> getStore2ScriptNodesMap() {
        // LinkedHashMap keeps stores in the order they are first met during traversal, and each
        // list keeps its nodes in pre-order.
        Map<RdbmsStore, List<AbstractScriptNode>> resultMap = new LinkedHashMap<>();
        traverse().forEach(node -> {
            // Folders are left out: they only group nodes, and their commit returns null.
            if (node instanceof AbstractScriptNode && !(node instanceof FolderNode)) {
                // Each node resolves its store through its nearest FolderNode, or the main store,
                // so nodes sharing a folder land in one list.
                resultMap.computeIfAbsent(((AbstractScriptNode) node).getDatStore(), (rdbmsStore) -> new ArrayList<>()).add(
                        ((AbstractScriptNode) node)
                );
            }
        });
        return resultMap;
    }

    public JBIterable<TreeNode> traverse() {
        DefaultMutableTreeNode rootNode = getRootNode();
        if (rootNode == null) {
            return JBIterable.empty();
        }
        // Pre-order traversal includes the root itself, before its children.
        return TreeUtil.treeNodeTraverser(rootNode).preOrderDfsTraversal();
    }

    public void setBeforeRunMode(boolean beforeRunMode) {
        this.beforeRunMode = beforeRunMode;
    }

    @Nullable
    public AbstractScriptNode getSelectedNode() {
        AbstractScriptNode[] selectedNodes = getSelectedNodes(AbstractScriptNode.class, null);
        // Null when nothing, or more than one script node, is selected.
        return selectedNodes.length == 1 ? selectedNodes[0] : null;
    }

    /**
     * Draws folder nodes bold with a database icon, and adds a count of new scripts to update
     * nodes.
     */
    static class DbScriptCellRender extends NodeRenderer {
        @Override
        public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // Nodes that are not script nodes, such as the root, get the default rendering.
            if (!(value instanceof AbstractScriptNode)) {
                super.customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
                return;
            }
            final AbstractScriptNode node = ((AbstractScriptNode) value);
            if (node instanceof FolderNode) {
                RdbmsStore dataStore = node.getDatStore();
                // The main store is always labelled "Main", whatever the folder's caption, for
                // example "_MAIN_".
                append(dataStore instanceof MainDataStore ? "Main" : node.getCaption(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
                setIcon(CubaUiUtil.getDbPropertiesIcon(dataStore.getDbProperties()));
            } else if (node instanceof UpdateScriptsNode) {
                append(node.getCaption());
                long newScriptsCount = ((UpdateScriptsNode) node).getNewScriptsCount();
                // Example: 3 new scripts append " (NEW - 3)" in bold green after the caption; with
                // 0, only the caption is shown.
                if (newScriptsCount > 0) {
                    append(" (NEW - " + newScriptsCount + ")", new SimpleTextAttributes(SimpleTextAttributes.STYLE_BOLD, CubaColor.GREEN));
                }
            } else {
                append(node.getCaption());
            }
        }
    }
}
