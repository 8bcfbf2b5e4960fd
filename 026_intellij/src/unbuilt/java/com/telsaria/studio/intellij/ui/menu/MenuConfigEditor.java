/*
 * Edits a menu configuration file, with a tree of menu items on the left, an item edit panel on
 * the right and a single/composite mode switch under the tree. Every rebuild goes through
 * updateOrCreateModel: it asks the menu controller for an item model, turns it into a tree model,
 * installs it, and then restores expansion and selection by item identifier. Drag and drop and the
 * edit panel write changes back through commitLater, which queues the helper's commit on the event
 * queue. Data imports and the PSI watcher trigger a fresh rebuild. The menuItemModel and
 * menuTreeModel fields are replaced on each rebuild and are read by the listener, the renderer and
 * the actions.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.md.CaptionLoadingFacade;
import com.telsaria.studio.backend.md.MenuController;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.model.menu.MenuItemModel;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.util.CacheHolder;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.icons.AllIcons.Actions;
import com.intellij.icons.AllIcons.General;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.JBColor;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.ConfirmationDialog;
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
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.MdResourceBundle.message;

public class MenuConfigEditor extends UserDataHolderBase implements DataProvider, FileEditor {

    /**
     * Caption cache shared with the renderer. selectNotify clears it each time this editor tab is
     * selected, so captions are loaded again then.
     */
    final CacheHolder cacheHolder = new CacheHolder();

    final CaptionLoadingFacade captionLoadingFacade;
    final Tree tree;
    final MenuItemEditPanel menuItemEditPanel;
    /**
     * Root item of the edited config. Its module picks the module for the edit panel and is used
     * by the renderer to load captions.
     */
    PsiMenuItem menuItem;
    /**
     * Replaced on every rebuild. The selection listener and the actions read it through this
     * field, so they always work on the installed model.
     */
    MenuTreeModel menuTreeModel;

    private final Project project;
    private final MyTreeSelectionListener treeSelectionListener;
    private final MenuTreeModelController menuModelController;
    private final ActionManager actionManager;
    private final MenuController menuController;
    private final JBSplitter splitter;
    private MenuItemModel menuItemModel;
    private MenuConfigEditorHelper menuConfigEditorHelper;
    private VirtualFile menuConfigFile;
    /**
     * Read from the helper once at construction; afterwards only changeMode changes it. It decides
     * which aggregated model updateOrCreateModel builds.
     */
    private boolean compositeMode;
    private JRadioButton singleModeRadio;
    private JRadioButton compositeModeRadio;

    /**
     * Action commands of the two radio buttons. changeMode treats any command other than
     * COMPOSITE_MODE as single mode.
     */
    private static final String SINGLE_MODE = "singleMode";
    private static final String COMPOSITE_MODE = "compositeMode";
    private static final String CUBA_MENU_CONFIG_EDITOR = "CubaMenuConfigEditor";

    /**
     * Order matters here. The edit panel, the attached selection listener and both radio buttons
     * must exist before the first updateOrCreateModel call, because the rebuild activates the
     * panel, detaches and re-attaches the listener and sets the radios.
     */
    public MenuConfigEditor(Project project, MenuConfig menuConfig) {
        menuModelController = MenuTreeModelController.getInstance(project);
        actionManager = ActionManager.getInstance();
        menuController = MenuController.getInstance(project);
        captionLoadingFacade = CaptionLoadingFacade.Companion.getInstance(project);
        this.project = project;
        this.menuItem = menuConfig.getRoot();
        this.menuConfigFile = menuConfig.getDocument().getVirtualFile();
        tree = new Tree();
        tree.setRootVisible(false);
        tree.setCellRenderer(new MenuTreeCellRenderer(this));

        //Drag n drop
        tree.setDragEnabled(true);
        tree.setDropMode(DropMode.ON_OR_INSERT);
        menuConfigEditorHelper = new MenuConfigEditorHelper(menuConfig, project);
        // The lambda reads the menuItemModel field when a drop happens, so it commits whatever
        // model is installed at that moment, not the one from construction.
        tree.setTransferHandler(new MenuTransferHandler(project, tree, source -> commitLater(source, menuItemModel)));

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        JPanel treeDecoratorPanel = new JPanel(new BorderLayout());

        treeDecoratorPanel.add(decorateTree(), BorderLayout.CENTER);
        // Horizontal split whose proportion is stored under the given key; it starts with 0.8 of
        // the width for the tree side.
        splitter = new OnePixelSplitter(false, "CubaMenuConfigEditor.SplitterProportion", (float) 0.8);
        splitter.setFirstComponent(treeDecoratorPanel);
        CubaModule cubaModule = CubaModuleManager.getInstance(project).getCubaModule(menuItem.getModule());
        menuItemEditPanel = new MenuItemEditPanel(project, cubaModule, cacheHolder,
                source -> commitLater(source, menuItemModel));
        splitter.setSecondComponent(menuItemEditPanel);
        treeSelectionListener = new MyTreeSelectionListener(this);
        tree.addTreeSelectionListener(treeSelectionListener);
        compositeMode = menuConfigEditorHelper.isCompositeMode();
        treeDecoratorPanel.add(createModeSelect(), BorderLayout.SOUTH);
        // Makes this editor the data provider for the tree; getData answers null for every id.
        DataManager.registerDataProvider(tree, this);
        createPopupMenu();
        updateOrCreateModel();

        // connect(this) ties the subscription to this editor's lifetime. Each project data import
        // rebuilds the model in the current mode.
        project.getMessageBus().connect(this)
                .subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC,
                        (ProjectDataImportedListener) this::updateOrCreateModel
                );

        //Psi watch dog
        new MenuPsiWatchEngine(project, menuConfigFile, this, menuConfigEditorHelper.getWriteActionGroupId(), this::updateOrCreateModel);
    }


    /**
     * The commit runs on a later event-queue turn, and the expired condition drops it if this
     * editor was disposed in the meantime. The model is the one passed in, captured at call time.
     */
    public void commitLater(String source, MenuItemModel model) {
        ApplicationManager.getApplication().invokeLater(
                () -> menuConfigEditorHelper.commit(source, model),
                o -> Disposer.isDisposed(this));
    }

    private void updateOrCreateModel() {
        updateOrCreateModel(false);
    }

    /**
     * With copyItems true, base items are copied into the config's model and that copy is
     * committed later. Otherwise the aggregated model for the current compositeMode is built.
     * Either way, a new tree model is built from scratch and installed, and updateUI refreshes the
     * rendering.
     */
    private void updateOrCreateModel(boolean copyItems) {
        updateWithTreeStateSaving(() -> {
            updateModeRadio();
            if (copyItems) {
                menuItemModel = menuController.copyBaseItems(menuItem);
                commitLater("Copy base items", menuItemModel);
            } else {
                menuItemModel = menuController.buildAggregatedModel(menuItem, compositeMode);
            }
            menuTreeModel = menuModelController.buildTreeModel(menuItemModel);
            tree.setModel(menuTreeModel);
            tree.updateUI();
        });
    }

    /**
     * Expansion and selection are saved as item identifiers, because node objects do not survive a
     * rebuild; separators and null identifiers are dropped. The listener is detached only while
     * the runnable swaps the model. It is re-attached before selection is restored, so the
     * addSelectionPath call below fires it and the edit panel activates on the restored node.
     */
    private void updateWithTreeStateSaving(Runnable runnable) {
        List<String> expandedIds =
                StreamEx.of(TreeUtil.collectExpandedPaths(tree))
                        .map(treePath -> (MenuTreeNode) treePath.getLastPathComponent())
                        .filter(menuTreeNode -> !menuTreeNode.isSeparator())
                        .map(menuTreeNode -> menuTreeNode.getMenuItem().getItemIdentifier())
                        .nonNull()
                        .toList();
        String selectedItemId = saveSelectedItemId();
        tree.removeTreeSelectionListener(treeSelectionListener);
        runnable.run();
        tree.addTreeSelectionListener(treeSelectionListener);
        menuTreeModel.getRoot().traverse(node -> {
            MenuTreeNode menuTreeNode = (MenuTreeNode) node;
            String itemIdentifier = menuTreeNode.getMenuItem().getItemIdentifier();
            // The getSelectedNode check means only the first node in traversal order with the
            // saved identifier is selected; later duplicates are only expanded.
            if (getSelectedNode() == null && Objects.equals(itemIdentifier, selectedItemId))
                tree.addSelectionPath(new TreePath(menuTreeNode.getPath()));
            if (expandedIds.contains(itemIdentifier))
                tree.expandPath(new TreePath(menuTreeNode.getPath()));
            return true;
        });
        // No selection event fired in this case, so the edit panel is reset to show no item.
        if (getSelectedNode() == null)
            menuItemEditPanel.activate(menuTreeModel, null);
    }

    /**
     * Both buttons share a ButtonGroup, so selecting one clears the other.
     */
    private void updateModeRadio() {
        if (compositeMode)
            compositeModeRadio.setSelected(true);
        else
            singleModeRadio.setSelected(true);
    }

    /**
     * Gives null when nothing is selected or a separator is selected, so a separator is never
     * reselected by identifier after a rebuild.
     */
    @Nullable
    private String saveSelectedItemId() {
        String selectedItemId = null;
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath != null) {
            MenuTreeNode node = (MenuTreeNode) selectionPath.getLastPathComponent();
            if (!node.isSeparator())
                selectedItemId = node.getMenuItem().getItemIdentifier();
        }
        return selectedItemId;
    }


    /**
     * New is always enabled. Remove is enabled only for a selected node that is not inherited,
     * which is the same check removeItem makes.
     */
    private void createPopupMenu() {
        DefaultActionGroup actionGroup = new DefaultActionGroup();
        actionGroup.add(createAction("New", General.Add, this::addItem, null));
        actionGroup.add(createAction("Remove", General.Remove, this::removeItem,
                () -> {
                    MenuTreeNode node = getSelectedNode();
                    return node != null && !node.isInherited();
                }));

        ActionPopupMenu actionPopupMenu =
                actionManager.createActionPopupMenu(CUBA_MENU_CONFIG_EDITOR, actionGroup);
        actionPopupMenu.setTargetComponent(tree);
        CubaUiUtil.setupPopupOnRightClick(tree, actionPopupMenu);
    }

    /**
     * Toolbar above the tree with Add, Remove, Expand All and Collapse All; the expand and
     * collapse buttons update on the EDT.
     */
    private JPanel decorateTree() {
        return ToolbarDecorator.createDecorator(tree)
                .setToolbarPosition(ActionToolbarPosition.TOP)
                .setAddAction((anActionButton -> addItem()))
                .addExtraAction(new AnActionButton("Expand All", Actions.Expandall) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e) {
                        TreeUtil.expandAll(tree);
                    }

                    @Override
                    public @NotNull ActionUpdateThread getActionUpdateThread() {
                        return ActionUpdateThread.EDT;
                    }
                })
                .addExtraAction(
                        new AnActionButton("Collapse All", Actions.Collapseall) {
                            @Override
                            public void actionPerformed(@NotNull AnActionEvent e) {
                                TreeUtil.collapseAll(tree, 0);
                            }

                            @Override
                            public @NotNull ActionUpdateThread getActionUpdateThread() {
                                return ActionUpdateThread.EDT;
                            }
                        })
                .setRemoveAction((anActionButton -> removeItem()))
                .setPanelBorder(JBUI.Borders.empty())
                .createPanel();
    }

    /**
     * The helper receives the selected item, or null when nothing is selected, together with the
     * current model; a null result ends the call. The new node is inserted and selected in the
     * current tree model before the full rebuild, so the rebuild restores the selection onto the
     * new item by its identifier.
     */
    private void addItem() {
        MenuTreeNode selectedNode = getSelectedNode();
        MenuItemModel model = menuConfigEditorHelper.addItem(selectedNode != null ? selectedNode.getMenuItem() : null, menuItemModel);
        if (model == null) {
            return;
        }
        MenuTreeNode addedNode = menuModelController.addNode(menuTreeModel, model);
        TreeUtil.selectInTree(addedNode, true, tree);
        updateOrCreateModel();
    }

    /**
     * Removes the node from the installed tree model and commits menuItemModel right away, not
     * through commitLater. No rebuild happens here.
     */
    private void removeItem() {
        MenuTreeNode selectedNode = getSelectedNode();
        if (selectedNode == null || selectedNode.isInherited()) {
            return;
        }
        menuModelController.removeNode(menuTreeModel, selectedNode);
        menuConfigEditorHelper.commit("Remove Menu Item", menuItemModel);
    }

    /**
     * Both radios start from the helper's stored mode and send clicks to changeMode. The composite
     * button is placed first, and a one-pixel top border separates the panel from the tree.
     */
    @NotNull
    private JPanel createModeSelect() {
        singleModeRadio = new JRadioButton(message("MenuConfigEditor.singleMode"));
        singleModeRadio.setSelected(!menuConfigEditorHelper.isCompositeMode());
        singleModeRadio.setActionCommand(SINGLE_MODE);
        singleModeRadio.addActionListener(this::changeMode);

        compositeModeRadio = new JRadioButton(message("MenuConfigEditor.compositeMode"));
        compositeModeRadio.setActionCommand(COMPOSITE_MODE);
        compositeModeRadio.setSelected(menuConfigEditorHelper.isCompositeMode());
        compositeModeRadio.addActionListener(this::changeMode);

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(singleModeRadio);
        buttonGroup.add(compositeModeRadio);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        buttonPanel.add(compositeModeRadio);
        buttonPanel.add(singleModeRadio);

        buttonPanel.setBorder(JBUI.Borders.customLine(JBColor.border(), 1, 0, 0, 0));
        return buttonPanel;
    }

    /**
     * Clicks that do not change the mode are ignored. The new mode is committed before the
     * rebuild. Only a switch to single mode asks whether to retain base items. For example, going
     * composite to single with a yes sets compositeMode to false, commits false, then calls
     * updateOrCreateModel(true), which copies and commits the base items. A no builds the plain
     * single-mode aggregated model instead.
     */
    private void changeMode(ActionEvent e) {
        boolean newMode = e.getActionCommand().equals(COMPOSITE_MODE);
        if (newMode != compositeMode) {
            compositeMode = newMode;
            menuConfigEditorHelper.commitCompositeMode(compositeMode);
            boolean needToCopy = false;
            if (!newMode) {
                needToCopy = ConfirmationDialog.requestForConfirmation(VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION, project, message("MenuConfigEditor.confirm"),
                        "Retain base menu items", General.QuestionDialog);
            }
            updateOrCreateModel(needToCopy);
        }
    }

    @Override
    public @NotNull JComponent getComponent() {
        // The splitter holding the tree panel and the edit panel is the editor's root component.
        return splitter;
    }

    @Override
    public @Nullable JComponent getPreferredFocusedComponent() {
        return tree;
    }

    @Override
    public @NotNull String getName() {
        return message("MenuConfigEditor.editorName");
    }

    @Override
    public void setState(@NotNull FileEditorState fileEditorState) {
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void selectNotify() {
        // Resetting here forces captions to load again the next time nodes are rendered after the
        // tab becomes active.
        cacheHolder.reset();
    }

    @Override
    public void deselectNotify() {

    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {

    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {
    }

    @Override
    public @Nullable BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Override
    public @Nullable FileEditorLocation getCurrentLocation() {
        return null;
    }

    @Override
    public void dispose() {

    }

    @Override
    public @Nullable VirtualFile getFile() {
        return menuConfigFile;
    }

    @Override
    public @Nullable
    Object getData(@NotNull String dataId) {
        return null;
    }

    /**
     * The tree uses single selection, so this is the last component of the one selected path, or
     * null. It may be a separator or inherited node, so callers check those cases.
     */
    @Nullable
    final MenuTreeNode getSelectedNode() {
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath != null) {
            return (MenuTreeNode) selectionPath.getLastPathComponent();
        }
        return null;
    }

    /**
     * Rebuilds first, then searches the fresh model. A node matches when both ids are blank or
     * both ids are equal, and also the screens are equal. Every match is selected in turn, so with
     * single selection the last matching node in traversal order stays selected.
     * menuItem.getScreen() is dereferenced for every node.
     */
    public void selectNode(MenuItem menuItem) {
        updateOrCreateModel();
        menuTreeModel.getRoot().traverse(node -> {
            MenuTreeNode menuTreeNode = (MenuTreeNode) node;
            if ((StringUtils.isBlank(menuItem.getId()) && StringUtils.isBlank(menuTreeNode.getId())
                    || (menuTreeNode.getId() != null && menuTreeNode.getId().equals(menuItem.getId())))
                    && menuItem.getScreen().equals(menuTreeNode.getMenuItem().getScreen()))
                TreeUtil.selectInTree(menuTreeNode, true, tree);
            return true;
        });
    }

    /**
     * The enabled rule is evaluated on every presentation update on the EDT. With a null rule,
     * enablement stays as super.update left it.
     */
    private AnAction createAction(String text, Icon icon, Runnable action, @Nullable
    Supplier<Boolean> enabledRule) {
        return new AnAction(text, null, icon) {

            @Override
            public void update(@NotNull AnActionEvent event) {
                super.update(event);
                if (enabledRule != null)
                    event.getPresentation().setEnabled(enabledRule.get());
            }

            @Override
            public @NotNull ActionUpdateThread getActionUpdateThread() {
                return ActionUpdateThread.EDT;
            }

            @Override
            public void actionPerformed(@NotNull AnActionEvent event) {
                action.run();
            }
        };
    }

    /**
     * Keeps the text after the last slash, for example "group/key" gives "key". Text without a
     * slash is returned unchanged.
     */
    private String removeMessagePrefix(String message) {
        int i = message.lastIndexOf("/");
        if (i != -1)
            return message.substring(i + 1);
        return message;
    }

}
