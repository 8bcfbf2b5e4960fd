/*
 * Shows the views of one ViewConfig as a filterable tree on the left and, for the selected view,
 * an embedded ViewEditor on the right; a CardLayout switches the right side between a placeholder
 * label and that editor. DOM change events on the config file schedule one deferred refresh, which
 * rebuilds the tree model and restores the selection. Selecting a tree node releases the previous
 * ViewModelSynchronization, then builds a new editor and a new synchronization for the chosen
 * item. The editor also acts as the tree's DataProvider, so toolbar, shortcut and context-menu
 * actions receive the config, the selected item and its name attribute.
 */
package com.telsaria.studio.intellij.ui.view.config;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.view.ViewEditor;
import com.telsaria.studio.intellij.ui.view.ViewEditorPresentationModel;
import com.telsaria.studio.intellij.ui.view.config.ViewConfigTreeModel.ViewNode;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.icons.AllIcons;
import com.intellij.ide.DataManager;
import com.intellij.ide.util.treeView.NodeRenderer;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.EmptyAction;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.ui.JBColor;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.speedSearch.SpeedSearchUtil;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.BooleanFunction;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.tree.TreeUtil;
import com.intellij.util.xml.DomManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewConfigEditor extends UserDataHolderBase implements DataProvider, FileEditor {

    /**
     * History key for the SearchTextField, so that earlier filter strings are offered again.
     */
    private static final String VIEW_CONFIG_SEARCH_HISTORY = "VIEW_CONFIG_SEARCH_HISTORY";

    /**
     * Id of an action group registered elsewhere; createPopupMenu looks it up and casts it to
     * ActionGroup.
     */
    private static final String CONTEXT_MENU_ACTION_GROUP_ID = "CubaViewConfigEditorContextMenu";

    /**
     * Keys answered by getData: the whole config, and the currently selected valid view item.
     */
    public static final DataKey<ViewConfig> VIEW_CONFIG = DataKey.create("Cuba.ViewConfig");
    public static final DataKey<ViewItem> VIEW_ITEM = DataKey.create("Cuba.ViewItem");

    /**
     * Card names used with the CardLayout of rightPanel: the placeholder label and the holder of
     * the embedded view editor.
     */
    public static final String EMPTY = "EMPTY";
    public static final String EDITOR = "EDITOR";

    private final ActionManager actionManager = ActionManager.getInstance();

    Project project;

    private Tree viewTree;
    private JPanel panel;

    private JPanel rightPanel;

    /**
     * Receives the panel of the embedded ViewEditor; it is emptied on every tree selection change
     * before anything new is added.
     */
    private JPanel viewEditorHolder = new JPanel(new BorderLayout());

    private OnePixelSplitter splitter;

    /**
     * Coalesces DOM events: while a refresh is pending, further events on the file schedule
     * nothing. It is reset in the finally block of updateIfNeeded, so a failing refresh does not
     * block later ones.
     */
    private boolean updateScheduled = false;

    ViewConfig viewConfig;
    ViewConfigTreeModel model;
    /**
     * Synchronization for the currently shown view editor, or null when nothing is selected; it
     * must be released before it is replaced.
     */
    private ViewModelSynchronization editorModelSynchronization;
    // kotlin-compiler's Disposer has no isDisposed: the disposal is marked here.
    private boolean disposed;

    public ViewConfigEditor(Project project, ViewConfig viewConfig) {
        this.project = project;
        this.viewConfig = viewConfig;
        // Only events whose element equals the config's file element trigger a refresh. Passing
        // this as the parent disposable removes the listener when the editor is disposed.
        DomManager.getDomManager(project).addDomEventListener(event -> {
            if (!updateScheduled && Objects.equals(viewConfig.getFileElement(), event.getElement())) {
                updateScheduled = true;
                // The project's disposed condition drops the queued refresh if the project is
                // closed before it runs.
                ApplicationManager.getApplication().invokeLater(this::updateIfNeeded, project.getDisposed());
            }
        }, this);
        // The connection is bound to this editor, so the subscription ends on dispose.
        MessageBusConnection messageBusConnection = project.getMessageBus().connect(this);
        messageBusConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new MyFileEditorManagerListener(this));
        init();
    }

    /**
     * Remembers the first selected row, then rebuilds through selectNotify. If the selection is
     * lost because the selected view disappeared, the previous row is selected instead; for
     * example, deleting the node at row 3 selects row 2, and deleting row 0 keeps row 0 through
     * the max.
     */
    private void updateIfNeeded() {
        try {
            int selectedIndex = viewTree.getMinSelectionRow();
            selectNotify();
            if (selectedIndex > -1 && viewTree.getMaxSelectionRow() == -1)
                viewTree.addSelectionRow(Math.max(selectedIndex-1, 0));
        } finally {
            updateScheduled = false;
        }
    }

    private void init() {
        panel = new JPanel(new BorderLayout());
        // Horizontal splitter whose proportion is stored under the given key and starts at 0.5. As
        // focus cycle root, it keeps Tab traversal inside the editor.
        splitter = new OnePixelSplitter(false, "CubaViewConfigEditor.SplitterProportion_", 0.5f);
        splitter.setFocusCycleRoot(true);
        splitter.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());

        // Starts on the EMPTY card because it is added first; onViewTreeSelectionChanged flips
        // between the two cards.
        rightPanel = new JPanel(new CardLayout());
        rightPanel.setBorder(JBUI.Borders.empty(4));
        rightPanel.add(createNoViewSelectedLabel(), EMPTY);
        rightPanel.add(viewEditorHolder, EDITOR);

        JBScrollPane scrollPane = new JBScrollPane();

        splitter.setFirstComponent(panel);
        splitter.setSecondComponent(rightPanel);

        panel.add(scrollPane, BorderLayout.CENTER);

        createViewTree();
        scrollPane.setViewportView(viewTree);

        // Lets actions whose target component is the tree obtain their data from getData.
        DataManager.registerDataProvider(viewTree, this);

        createMenuPanel();
        createPopupMenu();
    }

    @NotNull
    private JBLabel createNoViewSelectedLabel() {
        JBLabel label = new JBLabel("<html><body style='text-align: center'>No view is selected. To edit view select one from the tree.");
        label.setForeground(JBColor.GRAY);
        label.setHorizontalAlignment(JBLabel.CENTER);
        return label;
    }

    private void createViewTree() {
        viewTree = new Tree();
        model = new ViewConfigTreeModel(viewConfig);
        viewTree.setModel(model);
        viewTree.setRootVisible(false);
        // Single selection matches getSelectedNode, which returns a node only when exactly one is
        // selected.
        viewTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        viewTree.setCellRenderer(new MyNodeRenderer());
        viewTree.addTreeSelectionListener(this::onViewTreeSelectionChanged);
    }

    private void createMenuPanel() {
        DefaultActionGroup actionGroup = new DefaultActionGroup(
                buildCreateViewAction(),
                buildDeleteViewAction());

        ActionToolbar actionToolbar = actionManager.createActionToolbar(ActionPlace.CUBA_VIEW_CONFIG_EDITOR.getPlace(), actionGroup, true);
        actionToolbar.setTargetComponent(viewTree);

        // One row with no insets that holds the search field and the action toolbar side by side.
        JPanel menuPanel = new JPanel(new StudioMigLayout(
                new LC().insets("0px").fill(),
                new AC().align("left", 0, 1).align("right", 2).gap("0px", 1).gap("push", 2),
                new AC().align("center")));


        SearchTextField searchTextField = new SearchTextField(true, VIEW_CONFIG_SEARCH_HISTORY);
        JBTextField editor = searchTextField.getTextEditor();
        // Adjusts the gap of the empty-text hint, and shows the status text only while the field
        // is empty.
        editor.putClientProperty("JTextField.Search.GapEmptyText", JBUI.scale(-1));
        editor.putClientProperty("StatusVisibleFunction",
                (BooleanFunction<JBTextField>) field -> field.getText().isEmpty());

        editor.setBorder(JBUI.Borders.empty());

        menuPanel.add(searchTextField);
        menuPanel.add(actionToolbar.getComponent());
        panel.add(menuPanel, BorderLayout.NORTH);
        // The filter is applied when the action listener fires, typically on Enter. Non-blank text
        // expands the whole tree so that matches inside collapsed nodes are visible; blank text
        // clears the filter and leaves expansion as it is.
        editor.addActionListener(e -> {
            String text = editor.getText();
            model.setFilterString(text);
            if (StringUtils.isNotBlank(text))
                TreeUtil.expandAll(viewTree);
        });
    }

    @NotNull
    private AnAction buildCreateViewAction() {
        // Wraps the registered createView action. The empty update keeps the icon and text set
        // here instead of the delegate's presentation. The shortcut is taken from the active
        // Generate keymap and bound only on the tree.
        AnAction originalAction = actionManager.getAction("createView");
        EmptyAction.MyDelegatingAction action = new EmptyAction.MyDelegatingAction(originalAction) {
            // The presentation is not updated from the delegate action
            @Override
            public void update(@NotNull AnActionEvent e) {
            }
        };
        action.registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts("Generate"), viewTree);
        action.getTemplatePresentation().setIcon(AllIcons.General.Add);
        action.getTemplatePresentation().setText("Create View");
        return action;
    }

    @NotNull
    private AnAction buildDeleteViewAction() {
        // Wraps deleteView, and after the delegate runs also removes the selected node from the
        // tree model, so the tree changes at once rather than only at the next DOM-triggered
        // refresh.
        AnAction originalAction = actionManager.getAction("deleteView");
        EmptyAction.MyDelegatingAction action = new EmptyAction.MyDelegatingAction(originalAction) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                super.actionPerformed(e);
                ViewNode selectedNode = getSelectedNode();
                if (selectedNode != null)
                    model.removeNodeFromParent(selectedNode);
            }
        };
        // Reuses whatever keys the active keymap assigns to the IDE Delete action, limited to the
        // tree.
        action.registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts(IdeActions.ACTION_DELETE), viewTree);
        return action;
    }

    private void createPopupMenu() {
        // The same popup is shown on right-click, with the tree as target so that its actions
        // resolve data through getData.
        ActionGroup editorActions = (ActionGroup)actionManager.getAction(CONTEXT_MENU_ACTION_GROUP_ID);
        ActionPopupMenu contextMenu = actionManager.createActionPopupMenu(ActionPlace.CUBA_VIEW_CONFIG_EDITOR.getPlace(), editorActions);
        contextMenu.setTargetComponent(viewTree);
        CubaUiUtil.setupPopupOnRightClick(viewTree, contextMenu);
    }

    @Nullable
    @Override
    public Object getData(@NotNull @NonNls String dataId) {
        // PSI_ELEMENT resolves to the XML attribute value of the view name, so generic PSI actions
        // such as rename act on the name. Every key yields null when no valid single item is
        // selected.
        if (VIEW_CONFIG.is(dataId)) {
            return viewConfig;
        } else if (VIEW_ITEM.is(dataId)) {
            return getSelectedViewItem();
        } else if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
            ViewItem viewItem = getSelectedViewItem();
            return viewItem != null ? viewItem.getName().getXmlAttributeValue() : null;
        }
        return null;
    }

    @Nullable
    ViewItem getSelectedViewItem() {
        ViewNode viewNode = getSelectedNode();
        ViewItem viewItem = viewNode != null ? viewNode.getViewItem() : null;
        // An item that is no longer valid, for example after being removed from the file, is
        // treated as no selection.
        return viewItem != null && viewItem.isValid() ? viewItem : null;
    }

    @Nullable
    final ViewNode getSelectedNode() {
        ViewNode[] selectedNodes = viewTree.getSelectedNodes(ViewNode.class, null);
        // Zero or more than one selected node both give null.
        return selectedNodes.length == 1 ? selectedNodes[0] : null;
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        // The splitter, not the left panel, is the editor's root component, so both halves are
        // shown.
        return splitter;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return viewTree;
    }

    @NotNull
    @Override
    public String getName() {
        return "Structure";
    }

    @Override
    public void setState(@NotNull FileEditorState state) {
    }

    @Override
    public boolean isModified() {
        // Always reports itself as unmodified and valid; setState ignores restored states.
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void selectNotify() {
        // The item is captured before model.update because the update may replace the nodes. The
        // new node for the same item is then looked up and reselected, and nothing is selected if
        // the item is no longer found.
        ViewItem selectedViewItem = getSelectedViewItem();
        model.update();
        if (selectedViewItem != null) {
            ViewNode selectedNode = model.getNodeByViewItem(selectedViewItem);
            if (selectedNode != null)
                TreeUtil.selectInTree(selectedNode, false, viewTree);
        }
        panel.revalidate();
        panel.repaint();
    }

    @Override
    public void deselectNotify() {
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
        // Checked by the deferred callback in selectView so that no tree work happens after
        // closing.
        disposed = true;
    }

    /**
     * Order matters: the old synchronization is released and the holder cleared first, so a stale
     * editor never stays attached. A missing selection shows the EMPTY card and builds nothing.
     */
    private void onViewTreeSelectionChanged(TreeSelectionEvent e) {
        if (editorModelSynchronization != null) {
            editorModelSynchronization.release();
            editorModelSynchronization = null;
        }
        viewEditorHolder.removeAll();

        ViewItem viewItem = getSelectedViewItem();
        if (viewItem == null) {
            ((CardLayout)rightPanel.getLayout()).show(rightPanel, EMPTY);
            return;
        }
        ViewPsi viewPsi = ViewPsi.getInstance(getSelectedViewItem());
        ViewModel viewModel = new ViewModel(viewPsi);
        // The name-editing callback routes rename requests from the embedded editor back to
        // editViewName.
        ViewEditor editor = new ViewEditor(project, viewModel, false, false, true, this::editViewName);
        JComponent editorPanel = editor.getPanel();
        viewEditorHolder.add(editorPanel, BorderLayout.CENTER);

        ViewEditorPresentationModel presentationModel = editor.getPresentationModel();
        // Ties the editor's presentation model to the config file's virtual file and the view PSI,
        // with this editor as parent.
        editorModelSynchronization = new ViewModelSynchronization(project, viewConfig.getDocument().getVirtualFile(), presentationModel, viewPsi, this);

        ((CardLayout)rightPanel.getLayout()).show(rightPanel, EDITOR);

        // Layout is deferred so the freshly added panel is revalidated after the card switch has
        // been processed.
        ApplicationManager.getApplication().invokeLater(() -> {
            editorPanel.revalidate();
            editorPanel.repaint();
        });
    }

    private void editViewName() {
        // Assumes a valid selection, since it is reached from the editor built for the current
        // selection. The rename handler runs synchronously on the event thread on the view's XML
        // tag.
        final XmlTag tag = ViewPsi.getInstance(getSelectedViewItem()).getConfigItem().getXmlTag();
        // kotlin-compiler's TransactionGuard has no submitTransactionAndWait: invokeAndWait runs it the same way.
        ApplicationManager.getApplication().invokeAndWait(() ->
                PsiElementRenameHandler.invoke(tag, project, tag, null), ModalityState.defaultModalityState());
    }

    /**
     * A null item is ignored. Selection happens in the callback of model.update, after the model
     * is rebuilt, and is skipped once the editor is disposed or the item has no node.
     */
    public void selectView(@Nullable ViewItem viewItem) {
        if (viewItem == null ) return;
        model.update(() -> {
            if (disposed) return;
            ViewNode selectedNode = model.getNodeByViewItem(viewItem);
            if (selectedNode != null) {
                TreeUtil.selectInTree(selectedNode, false, viewTree);
            }
        });
    }

    /**
     * Renders the view name in regular text, followed by " : " and the owner in gray, with
     * speed-search matches highlighted; a view named orders owned by Order shows as "orders :
     * Order". Invalid items or null names render as empty cells.
     */
    private static class MyNodeRenderer extends NodeRenderer {
        @Override
        public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected,
                                          boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if (value instanceof ViewNode) {
                ViewNode node = (ViewNode) value;
                ViewItem viewItem = node.getViewItem();
                if (!viewItem.isValid())
                    return;
                String name = viewItem.getName().getValue();
                if (name == null)
                    return;

                SpeedSearchUtil.appendFragmentsForSpeedSearch(tree, name, SimpleTextAttributes.REGULAR_ATTRIBUTES, selected, this);

                String owner = viewItem.getOwnerString();
                if (owner != null) {
                    append(" : ");
                    SpeedSearchUtil.appendFragmentsForSpeedSearch(tree, owner, SimpleTextAttributes.GRAY_ATTRIBUTES, selected, this);
                }
            }
        }
    }

}
