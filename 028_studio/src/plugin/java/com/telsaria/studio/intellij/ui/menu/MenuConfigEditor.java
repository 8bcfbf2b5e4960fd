/*
 * An IntelliJ file editor that shows a menu configuration as a tree on the left and an edit panel
 * for the selected item on the right. Each rebuild runs through updateOrCreateModel:
 * MenuController builds an aggregated item model from the root item in single or composite mode,
 * and MenuTreeModelController turns it into the tree model. Toolbar, popup, drag-and-drop and
 * edit-panel changes go to MenuConfigEditorHelper together with the current aggregated model.
 * Rebuilds also run after a project data import and when MenuPsiWatchEngine reports changes to the
 * config file. Expansion and selection are carried across each rebuild by item identifier.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.md.MenuController;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.model.menu.MenuItemModel;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.msg.MdResourceBundle;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.icons.AllIcons.Actions;
import com.intellij.icons.AllIcons.General;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.JBColor;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MenuConfigEditor extends UserDataHolderBase implements DataProvider, FileEditor {

    /**
     * Action commands of the two mode radios; changeMode treats COMPOSITE_MODE as composite and
     * any other command as single mode.
     */
    private static final String SINGLE_MODE = "singleMode";
    private static final String COMPOSITE_MODE = "compositeMode";
    /**
     * Used both as the prefix of the key under which the splitter keeps its proportion and as the
     * place name of the popup menu.
     */
    private static final String CUBA_MENU_CONFIG_EDITOR = "CubaMenuConfigEditor";

    /**
     * Keys answered by getData, so actions invoked from the tree can look up the current tree
     * model and selected node.
     */
    public static final DataKey<MenuTreeModel> MENU_TREE_MODEL = DataKey.create("CubaMenuTreeModel");
    public static final DataKey<MenuTreeNode> MENU_ITEM_NODE = DataKey.create("CubaMenuItemNode");

    private final Project project;

    final Module module;

    private final MenuController menuController;

    private final MenuTreeModelController menuModelController;

    private final ActionManager actionManager;

    private final AppPropertiesFacade propertiesFacade;

    final LocMessageLoader locMessageLoader;

    final Tree tree;

    private final JBSplitter splitter;

    final MenuItemEditPanel menuItemEditPanel;

    /**
     * Caption cache shared by the renderer and the edit panel; selectNotify clears it.
     */
    final CacheHolder cacheHolder = new CacheHolder();

    private final MyTreeSelectionListener treeSelectionListener;

    /**
     * Root PSI item of the config; every aggregated model is built from it.
     */
    private PsiMenuItem menuItem;

    /**
     * Replaced on each rebuild; package-visible so the selection listener can pass the current
     * model to the edit panel.
     */
    MenuTreeModel menuTreeModel;

    // aggregated model
    private MenuItemModel menuItemModel;

    private MenuConfigEditorHelper menuConfigEditorHelper;

    /**
     * Starts from the helper's stored mode and changes only in changeMode, which also commits it.
     */
    private boolean compositeMode;

    private JRadioButton singleModeRadio;
    private JRadioButton compositeModeRadio;

    /**
     * Callback shape for commits: receives the name of the action being committed.
     */
    interface CommitTrigger {
        void commit(String actionName);
    }

    public MenuConfigEditor(Project project, MenuConfig menuConfig) {
        this.project = project;
        this.menuModelController = MenuTreeModelController.getInstance(project);
        this.actionManager = ActionManager.getInstance();
        this.propertiesFacade = AppPropertiesFacade.getInstance(project);
        this.locMessageLoader = LocMessageLoader.getInstance(project);
        this.menuController = MenuController.getInstance(project);
        // The config's root is the plug-in's MenuItem: its element is read as a PsiMenuItem here.
        this.module = PsiMenuItem.create(menuConfig.getRoot().getConfigItem()).getModule();
        this.menuItem = PsiMenuItem.create(menuConfig.getRoot().getConfigItem());

        this.tree = new Tree();
        this.tree.setRootVisible(false);
        this.tree.setCellRenderer(new NodeRenderer());
        this.tree.setDragEnabled(true);
        this.tree.setDropMode(DropMode.ON_OR_INSERT);

        menuConfigEditorHelper = new MenuConfigEditorHelper(menuConfig, project);

        // The lambda reads the menuItemModel field when it runs, not when it is created, so drops
        // always commit the model from the latest rebuild.
        this.tree.setTransferHandler(new MenuTransferHandler(project, tree,
                commitAction -> menuConfigEditorHelper.commit(commitAction, menuItemModel)));
        this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        JPanel leftPanel = new JPanel(new BorderLayout());
        leftPanel.add(decorateTree(), BorderLayout.CENTER);

        // The tree starts with 80% of the width; the key lets the splitter keep a proportion the
        // user sets by dragging.
        this.splitter = new OnePixelSplitter(false,  CUBA_MENU_CONFIG_EDITOR + ".SplitterProportion", 0.8f);
        this.splitter.setFirstComponent(leftPanel);

        this.menuItemEditPanel = new MenuItemEditPanel(project, module, cacheHolder,
                commitAction -> menuConfigEditorHelper.commit(commitAction, menuItemModel));
        this.splitter.setSecondComponent(menuItemEditPanel);

        this.treeSelectionListener = new MyTreeSelectionListener(this);
        this.tree.addTreeSelectionListener(treeSelectionListener);

        // Must be set before updateOrCreateModel, which reads it to choose the aggregation mode.
        this.compositeMode = menuConfigEditorHelper.isCompositeMode();

        // The radios must exist before the first rebuild, because updateModeRadio dereferences
        // them.
        leftPanel.add(createModeSelect(), BorderLayout.SOUTH);
        // Makes getData answer data requests for actions run in the tree's context.
        DataManager.registerDataProvider(tree, this);

        createPopupMenu();
        updateOrCreateModel();

        // The connection is tied to this editor as parent disposable, so the subscription ends
        // with the editor.
        project.getMessageBus().connect(this).subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC,
                (ProjectDataImportedListener) this::updateOrCreateModel);
        new MenuPsiWatchEngine(project, menuConfig.getDocument().getVirtualFile(), this,
                menuConfigEditorHelper.getWriteActionGroupId(), this::updateOrCreateModel);
    }

    private void updateOrCreateModel() {
        updateWithTreeStateSaving(() -> {
            updateModeRadio();
            menuItemModel = menuController.buildAggregatedModel(menuItem, compositeMode);
            menuTreeModel = menuModelController.buildTreeModel(menuItemModel);
            tree.setModel(menuTreeModel);
            tree.updateUI();
        });
    }

    /**
     * Saves state, runs the rebuild, then restores state on the new tree. Expanded nodes are kept
     * as item identifiers (separators and null identifiers dropped), and the selected node as one
     * identifier. The selection listener is detached while the model is swapped, so the edit panel
     * is not activated mid-rebuild. It is attached again before restoring, so the reselection does
     * activate the panel. For example, if "application" was expanded and "sec$User.browse"
     * selected, the walk expands each node with identifier "application" and selects only the
     * first "sec$User.browse" node, since getSelectedNode is then non-null.
     */
    private void updateWithTreeStateSaving(Runnable runnable) {
        List<String> expandedPaths = StreamEx.of(TreeUtil.collectExpandedPaths(tree))
                .map(treePath -> (MenuTreeNode) treePath.getLastPathComponent())
                .filter(menuTreeNode -> !menuTreeNode.isSeparator())
                .map(node -> node.getMenuItem().getItemIdentifier())
                .nonNull()
                .toList();
        String selectedItemId = saveSelectedItemId();
        tree.removeTreeSelectionListener(treeSelectionListener);
        runnable.run();
        tree.addTreeSelectionListener(treeSelectionListener);
        menuTreeModel.getRoot().traverse(menuTreeNode -> {
            String nodeItemId = menuTreeNode.getMenuItem().getItemIdentifier();
            if (getSelectedNode() == null && Objects.equals(nodeItemId, selectedItemId))
                tree.addSelectionPath(new TreePath(menuTreeNode.getPath()));
            if (expandedPaths.contains(nodeItemId))
                tree.expandPath(new TreePath(menuTreeNode.getPath()));
            return true;
        });
        // If no node matched the old selection, the panel is cleared explicitly, because no
        // selection event fires.
        if (getSelectedNode() == null) {
            menuItemEditPanel.activate(menuTreeModel, null);
        }
    }

    /**
     * setSelected fires no ActionEvent, so syncing the radios here does not call changeMode again.
     */
    private void updateModeRadio() {
        if (compositeMode)
            compositeModeRadio.setSelected(true);
        else
            singleModeRadio.setSelected(true);
    }

    /**
     * Null means no selection or a selected separator.
     */
    @Nullable
    private String saveSelectedItemId() {
        TreePath treePath = tree.getSelectionPath();
        if (treePath != null) {
            MenuTreeNode selectedNode = (MenuTreeNode) treePath.getLastPathComponent();
            if (selectedNode.isSeparator())
                return null;
            return selectedNode.getMenuItem().getItemIdentifier();
        }
        return null;
    }

    /**
     * New is always enabled because it has no rule. Remove is enabled only for a selected node
     * that is not inherited, the same check removeItem makes.
     */
    private void createPopupMenu() {
        DefaultActionGroup actionGroup = new DefaultActionGroup(
                createAction("New", General.Add, this::addItem, null),
                createAction("Remove", General.Remove, this::removeItem, () -> {
                    MenuTreeNode selectedNode = getSelectedNode();
                    return selectedNode != null && !selectedNode.isInherited();
                })
        );
        ActionPopupMenu popupMenu = actionManager.createActionPopupMenu(CUBA_MENU_CONFIG_EDITOR, actionGroup);
        popupMenu.setTargetComponent(tree);
        CubaUiUtil.setupPopupOnRightClick(tree, popupMenu);
    }

    /**
     * Toolbar above the tree. Add and remove share addItem and removeItem with the popup; the
     * extra buttons only expand or collapse the view.
     */
    private JPanel decorateTree() {
        return ToolbarDecorator.createDecorator(tree)
                .setToolbarPosition(ActionToolbarPosition.TOP)
                .setAddAction(button -> addItem())
                .addExtraAction(new AnActionButton("Expand All", Actions.Expandall) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e) {
                        TreeUtil.expandAll(tree);
                    }
                })
                .addExtraAction(new AnActionButton("Collapse All", Actions.Collapseall) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e) {
                        TreeUtil.collapseAll(tree, 0);
                    }
                })
                .setRemoveAction(button -> removeItem())
                .setPanelBorder(JBUI.Borders.empty())
                .createPanel();
    }

    /**
     * The selected node's item, or null when nothing is selected, is handed to the helper as the
     * anchor for the new item. A null result stops here. Otherwise the node is added to the
     * current tree model and selected. The full rebuild that follows then restores that selection
     * by identifier.
     */
    private void addItem() {
        MenuTreeNode selectedNode = getSelectedNode();

        MenuItemModel newModel = menuConfigEditorHelper.addItem(selectedNode != null ? selectedNode.getMenuItem() : null, menuItemModel);
        if (newModel == null)
            return;

        MenuTreeNode newNode = menuModelController.addNode(menuTreeModel, newModel);
        TreeUtil.selectInTree(newNode, true, tree);
        updateOrCreateModel();
    }

    /**
     * Inherited nodes are never removed. The node leaves the tree model first; the aggregated
     * model is then committed under this action name. No rebuild is started here.
     */
    private void removeItem() {
        MenuTreeNode selectedNode = getSelectedNode();
        if (selectedNode == null || selectedNode.isInherited())
            return;
        menuModelController.removeNode(menuTreeModel, selectedNode);
        menuConfigEditorHelper.commit("Remove Menu Item", menuItemModel);
    }

    /**
     * Both radios share one ButtonGroup, so one at most is selected. Their initial state comes
     * from the helper's stored mode, and the composite option is placed first. The top border
     * draws a one-pixel line between the panel and the tree.
     */
    @NotNull
    private JPanel createModeSelect() {
        singleModeRadio = new JRadioButton(MdResourceBundle.message("MenuConfigEditor.singleMode"));
        singleModeRadio.setSelected(!menuConfigEditorHelper.isCompositeMode());
        singleModeRadio.setActionCommand(SINGLE_MODE);
        singleModeRadio.addActionListener(this::changeMode);
        compositeModeRadio = new JRadioButton(MdResourceBundle.message("MenuConfigEditor.compositeMode"));
        compositeModeRadio.setActionCommand(COMPOSITE_MODE);
        compositeModeRadio.setSelected(menuConfigEditorHelper.isCompositeMode());
        compositeModeRadio.addActionListener(this::changeMode);

        ButtonGroup modeRadioButtonGroup = new ButtonGroup();
        modeRadioButtonGroup.add(singleModeRadio);
        modeRadioButtonGroup.add(compositeModeRadio);

        JPanel modeSelectPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        modeSelectPanel.add(compositeModeRadio);
        modeSelectPanel.add(singleModeRadio);

        modeSelectPanel.setBorder(JBUI.Borders.customLine(JBColor.border(), 1, 0, 0, 0));
        return modeSelectPanel;
    }

    /**
     * Clicking the already active mode does nothing. A real change is committed through the helper
     * before the rebuild, so the new model uses the new mode.
     */
    private void changeMode(ActionEvent e) {
        boolean newMode = e.getActionCommand().equals(COMPOSITE_MODE);
        if (newMode != compositeMode) {
            compositeMode = newMode;
            menuConfigEditorHelper.commitCompositeMode(compositeMode);
            updateOrCreateModel();
        }
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return splitter;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return tree;
    }

    @NotNull
    @Override
    public String getName() {
        return MdResourceBundle.message("MenuConfigEditor.editorName");
    }

    /**
     * Clearing the cache whenever the editor is shown makes captions load again from the message
     * files.
     */
    @Override
    public void selectNotify() {
        cacheHolder.reset();
    }

    @Override
    public void deselectNotify() {
    }

    /**
     * Rebuilds first, so the search runs on a fresh model. A node matches when its id equals the
     * item's id, or both are blank, and the screens are equal. Each matching node is passed to
     * selectInTree.
     */
    public void selectNode(MenuItem menuItem) {
        updateOrCreateModel();
        menuTreeModel.getRoot().traverse(menuTreeNode -> {
            if (((StringUtils.isBlank(menuItem.getId()) && StringUtils.isBlank(menuTreeNode.getId()))
                    || (menuTreeNode.getId() != null && menuTreeNode.getId().equals(menuItem.getId())))
                    && menuItem.getScreen().equals(menuTreeNode.getMenuItem().getScreen())) {
                TreeUtil.selectInTree(menuTreeNode, true, tree);
            }
            return true;
        });
    }

    /**
     * Wraps a Runnable as an action. With a null rule the presentation keeps its default enabled
     * state; otherwise the rule is evaluated on every update.
     */
    private AnAction createAction(String text, Icon icon, Runnable action,
                                  @Nullable Supplier<Boolean> enabledRule) {
        return new AnAction(text, null, icon) {
            @Override
            public void update(@NotNull AnActionEvent e) {
                super.update(e);
                if (enabledRule != null) {
                    e.getPresentation().setEnabled(enabledRule.get());
                }
            }

            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                action.run();
            }
        };
    }

    @Override
    public void setState(@NotNull FileEditorState state) {
    }

    /**
     * Reports no unsaved state: every change is handed to the helper as the action happens.
     */
    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    @Nullable
    @Override
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Nullable
    @Override
    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    @Override
    public void dispose() {
    }

    /**
     * Only the two editor keys are answered. For other ids it returns null, so other providers can
     * answer.
     */
    @Nullable
    @Override
    public Object getData(@NotNull String dataId) {
        if (MENU_TREE_MODEL.is(dataId))
            return menuTreeModel;
        if (MENU_ITEM_NODE.is(dataId))
            return getSelectedNode();
        return null;
    }

    /**
     * Single selection mode gives at most one path; null when nothing is selected.
     */
    @Nullable
    final MenuTreeNode getSelectedNode() {
        TreePath selectionPath = tree.getSelectionPath();
        return selectionPath != null ? (MenuTreeNode) selectionPath.getLastPathComponent() : null;
    }

    /**
     * Inherited nodes are passed on as null, so the edit panel never edits them.
     */
    private static class MyTreeSelectionListener implements TreeSelectionListener {

        final MenuConfigEditor editor;

        MyTreeSelectionListener(MenuConfigEditor editor) {
            this.editor = editor;
        }

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            MenuTreeNode selectedNode = editor.getSelectedNode();
            editor.menuItemEditPanel.activate(editor.menuTreeModel,
                    selectedNode != null && !selectedNode.isInherited() ? selectedNode : null);
        }
    }

    /**
     * Menu nodes show their text, grey when inherited, followed by a localized caption in italics
     * when one is found. Other values use the default rendering.
     */
    private class NodeRenderer extends com.intellij.ide.util.treeView.NodeRenderer {

        @Override
        public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if (value instanceof MenuTreeNode) {
                MenuTreeNode node = (MenuTreeNode) value;
                SimpleTextAttributes label = node.isInherited() ? SimpleTextAttributes.GRAY_ATTRIBUTES
                        : SimpleTextAttributes.REGULAR_ATTRIBUTES;
                append(node.toString(), label);
                String localizedCaption = getNodeCaption(node);
                if (StringUtils.isNotBlank(localizedCaption)) {
                    append(" ");
                    append(localizedCaption, SimpleTextAttributes.REGULAR_ITALIC_ATTRIBUTES);
                }
                return;
            }
            super.customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        }

        /**
         * The message key is "menu-config." plus the item identifier; for a separator the
         * identifier is null. For example, identifier "sec$User.browse" gives key
         * "menu-config.sec$User.browse", whose "default" value becomes the caption. A blank
         * identifier or a null module gives a null caption. Results go through cacheHolder, so
         * each key is looked up again only after a reset.
         */
        String getNodeCaption(MenuTreeNode node) {
            String itemId = node.getMenuItem().isSeparator() ? null : node.getMenuItem().getItemIdentifier();
            String nodeCaptionKey = "menu-config." + itemId;
            return cacheHolder.getValue(nodeCaptionKey, () -> {
                if (StringUtils.isNotBlank(itemId)) {
                    LocMessage localizedMessage = null;
                    if (module != null) {
                        localizedMessage = locMessageLoader.loadMainMessageDeep(module, nodeCaptionKey, true);
                    }
                    if (localizedMessage != null) {
                        return localizedMessage.getValues().get("default");
                    }
                }
                return null;
            });
        }
    }
}
