/*
 * Shows a view configuration file as a filterable tree of views beside an editor for the one
 * selected view. Selecting a node builds a new view editor plus a synchronization object tying it
 * to the view's PSI, releasing the previous pair first. DOM changes to this file queue one
 * deferred refresh that rebuilds the tree and restores the selection. A file editor listener keeps
 * the tree selection and the XML text caret aligned, and toolbar, shortcut and context menu
 * actions create, delete and rename views while reading the selection through getData.
 */
package com.telsaria.studio.intellij.ui.view.config;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.view.ViewEditor;
import com.telsaria.studio.intellij.ui.view.ViewEditorPresentationModel;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.icons.AllIcons;
import com.intellij.ide.DataManager;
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
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.ui.JBColor;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextField;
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
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewConfigEditor extends UserDataHolderBase implements DataProvider, FileEditor {

    private static final String VIEW_CONFIG_SEARCH_HISTORY = "VIEW_CONFIG_SEARCH_HISTORY";
    private static final String CONTEXT_MENU_ACTION_GROUP_ID = "CubaViewConfigEditorContextMenu";

    public static final DataKey<ViewConfig> VIEW_CONFIG = DataKey.create("Cuba.ViewConfig");
    public static final DataKey<ViewItem> VIEW_ITEM = DataKey.create("Cuba.ViewItem");

    /**
     * Card names of the right panel; init registers the cards with the same literal strings, so
     * these must stay equal to them.
     */
    public static final String EMPTY = "EMPTY";
    public static final String EDITOR = "EDITOR";
    private final ActionManager actionManager = ActionManager.getInstance();

    /**
     * Package-private, like viewConfig and model, because the file editor listener reads them.
     */
    Project project;

    private Tree viewTree;
    private JPanel panel;
    private JPanel rightPanel;
    /**
     * Holds only the current view's editor panel; it is emptied on every tree selection change.
     */
    private JPanel viewEditorHolder = new JPanel(new BorderLayout());
    private OnePixelSplitter splitter;
    /**
     * True while a refresh is queued, so a burst of DOM events on this file queues just one;
     * updateIfNeeded clears it in a finally block.
     */
    private boolean updateScheduled = false;

    ViewConfig viewConfig;

    ViewConfigTreeModel model;

    /**
     * Link between the shown view editor and the PSI; null whenever no view is selected, and
     * released before it is replaced.
     */
    private ViewModelSynchronization editorModelSynchronization;

    public ViewConfigEditor(Project project, ViewConfig config) {
        this.project = project;
        this.viewConfig = config;

        // Registered with this editor as parent disposable, so the listener goes away with the
        // editor; only events on this config's own file element schedule a refresh, which is
        // dropped if the project is disposed first.
        DomManager.getDomManager(project).addDomEventListener(domChangeEvent -> {
            if (!updateScheduled && Objects.equals(config.getFileElement(), domChangeEvent.getElement())) {
                updateScheduled = true;
                ApplicationManager.getApplication().invokeLater(this::updateIfNeeded, project.getDisposed());
            }
        }, this);

        MessageBusConnection messageBusConnection = project.getMessageBus().connect(this);
        messageBusConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new MyFileEditorManagerListener(this));

        init();
    }

    /**
     * Remembers the selected row before refreshing; if the refresh leaves nothing selected, such
     * as after the view was deleted, the row above is selected instead, e.g. row 3 becomes row 2,
     * while row 0 stays 0.
     */
    private void updateIfNeeded() {
        try {
            int minSelectionRow = viewTree.getMinSelectionRow();

            selectNotify();

            if (minSelectionRow > -1 && viewTree.getMaxSelectionRow() == -1) {
                viewTree.addSelectionRow(Math.max(minSelectionRow - 1, 0));
            }
        } finally {
            updateScheduled = false;
        }
    }

    /**
     * The splitter is the editor's component: tree, search field and toolbar on the left, the card
     * panel on the right, which starts on the first card added, the empty-selection label.
     */
    private void init() {
        panel = new JPanel(new BorderLayout());

        splitter = new OnePixelSplitter(false, "CubaViewConfigEditor.SplitterProportion_", 0.5f);
        // Making the splitter a focus cycle root keeps Tab traversal inside this editor.
        splitter.setFocusCycleRoot(true);
        splitter.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());

        rightPanel = new JPanel(new CardLayout());
        rightPanel.setBorder(JBUI.Borders.empty(4));
        rightPanel.add(createNoViewSelectedLabel(), "EMPTY");
        rightPanel.add(viewEditorHolder, "EDITOR");

        JBScrollPane scroll = new JBScrollPane();
        splitter.setFirstComponent(panel);
        splitter.setSecondComponent(rightPanel);

        panel.add(scroll, BorderLayout.CENTER);

        // The tree must exist before the toolbar, shortcuts and popup are built, as each of them
        // targets it.
        createViewTree();
        scroll.setViewportView(viewTree);

        // Actions invoked on the tree get the config, selected view and PSI element from getData.
        DataManager.registerDataProvider(viewTree, this);

        createMenuPanel();

        createPopupMenu();
    }

    @NotNull
    private JBLabel createNoViewSelectedLabel() {
        JBLabel noViewLabel = new JBLabel("<html><body style='text-align: center'>No view is selected. " +
                "To edit view select one from the tree.");
        noViewLabel.setForeground(JBColor.GRAY);
        noViewLabel.setHorizontalAlignment(SwingConstants.CENTER);
        return noViewLabel;
    }

    private void createViewTree() {
        viewTree = new Tree();
        model = new ViewConfigTreeModel(viewConfig);
        viewTree.setModel(model);
        viewTree.setRootVisible(false);
        viewTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        viewTree.setCellRenderer(new MyNodeRenderer());
        viewTree.addTreeSelectionListener(this::onViewTreeSelectionChanged);
    }

    private void createMenuPanel() {
        DefaultActionGroup actionGroup = new DefaultActionGroup(buildCreateViewAction(), buildDeleteViewAction());
        ActionToolbar toolbar = this.actionManager.createActionToolbar(ActionPlace.CUBA_VIEW_CONFIG_EDITOR.getPlace(), actionGroup, true);
        toolbar.setTargetComponent(viewTree);

        JPanel northPanel = new StudioMigPanel(new LC().insets("0px").fill(),
                new AC().align("left", 0, 1).align("right", 2).gap("0px", 1).gap("push", 2),
                new AC().align("center"));

        // The second argument names the stored search history, so earlier filters can be recalled.
        SearchTextField textFld = new SearchTextField(true, VIEW_CONFIG_SEARCH_HISTORY);
        JBTextField textEditor = textFld.getTextEditor();
        textEditor.putClientProperty("JTextField.Search.GapEmptyText", JBUI.scale(-1));
        textEditor.putClientProperty("StatusVisibleFunction",
                (BooleanFunction<JBTextField>) field -> field.getText().isEmpty());
        textEditor.setBorder(JBUI.Borders.empty());

        northPanel.add(textFld);

        northPanel.add(toolbar.getComponent());

        panel.add(northPanel, BorderLayout.NORTH);

        // Fires when Enter is pressed in the field; a non-blank filter expands every node so
        // matches deeper in the tree are visible, while clearing it keeps the current expansion.
        textEditor.addActionListener(e -> {
            String filter = textEditor.getText();
            model.setFilterString(filter);
            if (StringUtils.isNotBlank(filter))
                TreeUtil.expandAll(viewTree);
        });
    }

    @NotNull
    private AnAction buildCreateViewAction() {
        // Takes its identity from the registered create action but runs this dialog flow;
        // cancelling the dialog changes nothing, and on OK the new view is created and then
        // selected.
        AnAction createViewAction = new EmptyAction.MyDelegatingAction(actionManager.getAction(Studio.getActionId("createView"))) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
                CreateViewDialog dialog = new CreateViewDialog(project, viewConfig);
                dialog.init();
                boolean ok = dialog.showAndGet();
                if (ok) {
                    dialog.createView();
                    selectView(dialog.getCreatedView());
                }
            }
        };

        // Bound to whatever the active keymap uses for Generate, and only while the tree has
        // focus.
        createViewAction.registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts("Generate"), viewTree);

        createViewAction.getTemplatePresentation().setIcon(AllIcons.General.Add);
        createViewAction.getTemplatePresentation().setText("Create View");
        return createViewAction;
    }

    @NotNull
    private AnAction buildDeleteViewAction() {
        // Deletion runs inside a transaction and waits for it, then selects whatever node
        // getSelectedNode reports afterwards.
        AnAction deleteView = new EmptyAction.MyDelegatingAction(actionManager.getAction(Studio.getActionId("deleteView"))) {
            @Override
            public void actionPerformed(@NotNull final AnActionEvent anActionEvent) {
                TransactionGuard.getInstance().submitTransactionAndWait(() -> {
                    DeleteViewUtil.deleteComponentWithUndo(viewConfig.getProject(), getSelectedViewItem());
                    TreeUtil.selectInTree(getSelectedNode(), false, viewTree);
                });
            }
        };

        // Uses the active keymap's Delete shortcut, limited to the tree.
        deleteView.registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts("$Delete"), viewTree);

        return deleteView;
    }

    private void createPopupMenu() {
        // The context menu group is looked up by id, so the group must be registered under that
        // id.
        ActionGroup actionGroup = (ActionGroup) actionManager.getAction(Studio.getActionId(CONTEXT_MENU_ACTION_GROUP_ID));
        ActionPopupMenu popupMenu = actionManager.createActionPopupMenu(ActionPlace.CUBA_VIEW_CONFIG_EDITOR.getPlace(), actionGroup);
        popupMenu.setTargetComponent(viewTree);
        CubaUiUtil.setupPopupOnRightClick(viewTree, popupMenu);
    }

    @Nullable
    @Override
    public Object getData(@NotNull @NonNls String dataId) {
        if (VIEW_CONFIG.is(dataId)) {
            return viewConfig;
        } else if (VIEW_ITEM.is(dataId)) {
            return getSelectedViewItem();
        } else if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
            ViewItem viewItem = getSelectedViewItem();
            // The PSI element is the view's name attribute value, so generic rename and usage
            // actions act on the view's name.
            if (viewItem != null)
                return viewItem.getName().getXmlAttributeValue();
        }
        return null;
    }

    @Nullable
    final ViewItem getSelectedViewItem() {
        ViewConfigTreeModel.ViewNode node = getSelectedNode();
        ViewItem viewItem = node != null ? node.getViewItem() : null;
        return viewItem != null && viewItem.isValid() ? viewItem : null;
    }

    @Nullable
    final ViewConfigTreeModel.ViewNode getSelectedNode() {
        // Any selection size other than one, including empty, yields null.
        ViewConfigTreeModel.ViewNode[] nodes = viewTree.getSelectedNodes(ViewConfigTreeModel.ViewNode.class, null);
        return nodes.length == 1 ? nodes[0] : null;
    }

    @Override
    public @NotNull JComponent getComponent() {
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

    /**
     * Captures the selection before model.update rebuilds the nodes, then finds the same view
     * item's new node and selects it; also run by updateIfNeeded after DOM changes.
     */
    @Override
    public void selectNotify() {
        ViewItem selected = getSelectedViewItem();

        model.update();

        if (selected != null)
            selectInTree(selected);

        panel.revalidate();
        panel.repaint();
    }

    @Override
    public void deselectNotify() {
        //nothing
    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {

    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {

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

    @Nullable
    @Override
    public VirtualFile getFile() {
        return viewConfig.getDocument().getVirtualFile();
    }

    private void onViewTreeSelectionChanged(TreeSelectionEvent treeSelectionEvent) {
        // Released before a new editor is built, so at most one view editor stays linked to the
        // PSI at a time.
        if (editorModelSynchronization != null) {
            editorModelSynchronization.release();
            editorModelSynchronization = null;
        }
        viewEditorHolder.removeAll();

        if (getSelectedViewItem() == null) {
            ((CardLayout) rightPanel.getLayout()).show(rightPanel, EMPTY);
            return;
        }

        // The name callback lets the view editor start a rename of the selected view.
        ViewPsi viewPsi = ViewPsi.getInstance(getSelectedViewItem());
        ViewModel model = new ViewModel(viewPsi);
        ViewEditor viewEditor = new ViewEditor(project, model, false, false, true,
                this::editViewName);

        JComponent component = viewEditor.getPanel();

        viewEditorHolder.add(component, BorderLayout.CENTER);

        ViewEditorPresentationModel presentationModel = viewEditor.getPresentationModel();

        editorModelSynchronization = new ViewModelSynchronization(project, viewConfig.getDocument().getVirtualFile(),
                presentationModel, viewPsi, this);

        ((CardLayout) rightPanel.getLayout()).show(rightPanel, EDITOR);

        // Deferred so the repaint happens after the card switch and the new panel are laid out.
        ApplicationManager.getApplication().invokeLater(() -> {
            component.revalidate();
            component.repaint();
        });
    }

    /**
     * Renames through the view's config tag inside a transaction, so the normal rename dialog and
     * refactoring run.
     */
    private void editViewName() {
        XmlTag xmlTag = ViewPsi.getInstance(getSelectedViewItem()).getConfigItem().getXmlTag();

        TransactionGuard.getInstance().submitTransactionAndWait(() -> PsiElementRenameHandler.invoke(xmlTag, project, xmlTag, null));
    }

    /**
     * A null view is ignored; selection waits until the model update finishes, and the callback
     * does nothing if this editor was disposed meanwhile.
     */
    public void selectView(@Nullable ViewItem view) {
        if (view == null) return;

        model.update(() -> {
            if (Disposer.isDisposed(this))
                return;

            selectInTree(view);
        });
    }

    /**
     * Does nothing when the model has no node for the item.
     */
    final void selectInTree(@NotNull ViewItem viewItem) {
        ViewConfigTreeModel.ViewNode node = model.getNodeByViewItem(viewItem);
        if (node != null) {
            TreeUtil.selectInTree(node, false, viewTree);
        }
    }
}
