/*
 * Shows a dialog in which the user picks injectable objects from a tree grouped by object type,
 * with a checkbox for injecting them as protected fields that is remembered between sessions. The
 * constructor creates the tree and calls resetElements, which builds the grouped model, sorts each
 * group and expands it; init then builds the center panel (toolbar, tree, speed search) and the
 * south panel (options plus OK and Cancel). A tree selection listener keeps mySelectedNodes and
 * mySelectedElements in step with the tree, and a double-click on a member replaces that set with
 * one object and closes the dialog. Callers read the result through getSelectedElements, which
 * gives null unless the dialog closed with OK, and through isProtectedSelected.
 */
package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.keymap.KeymapManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.SpeedSearchComparator;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.speedSearch.SpeedSearchUtil;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.containers.HashMap;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InjectObjectChooser extends CubaDialogWrapper {
    protected Tree myTree;
    private DefaultTreeModel myTreeModel;
    private JCheckBox protectedCheckbox;

    /**
     * Widgets stacked in the options column of the south panel; resetElements replaces this array
     * each time it runs.
     */
    protected JComponent[] myOptionControls;
    /**
     * Filled only by the selection listener and cleared by resetElements and dispose.
     */
    final ArrayList<MemberNode> mySelectedNodes = new ArrayList<>();

    protected InjectableObject[] myElements;
    protected Comparator<ElementNode> myComparator = new AlphaComparator();
    /**
     * Records the group each member was created under, so restoreTree's second branch can move
     * members back to it.
     */
    protected final HashMap<MemberNode, ParentNode> myNodeToParentMap = new HashMap<>();
    /**
     * Used by selectElements to find the node for an object; an object equal to one already
     * present replaces the earlier entry, so only the last node is found.
     */
    protected final HashMap<InjectableObject, MemberNode> myElementToNodeMap = new HashMap<>();
    /**
     * When non-empty, restoreTree makes these nodes the root's children; when empty, it regroups
     * the existing children instead.
     */
    protected final ArrayList<ContainerNode> myContainerNodes = new ArrayList<>();
    /**
     * Null until the first selection event or double-click; the LinkedHashSet keeps the order
     * objects were added and drops duplicates.
     */
    protected LinkedHashSet<InjectableObject> mySelectedElements;

    @Override
    @Nullable
    protected String getStudioHelpId() {
        return "#screen_controller";
    }

    /**
     * The tree must exist before resetElements gives it a model, and init must come after it,
     * because the panel builders read the model, myOptionControls and protectedCheckbox set up
     * there.
     */
    public InjectObjectChooser(List<InjectableObject> elements, @NotNull Project project) {
        super(project, true);
        myTree = createTree();
        this.resetElements(elements.toArray(new InjectableObject[]{}), false);
        this.init();
        setTitle(CubaResourceBundle.message("injectDialog.title"));
    }

    public void resetElements(InjectableObject[] elements, boolean keepSelection) {
        // The old selection is copied before the maps are cleared, since the old nodes are
        // discarded and the objects are looked up again in the new tree.
        List selectedElements = keepSelection && mySelectedElements != null ? new ArrayList<>(mySelectedElements) : null;
        this.myElements = elements;
        this.mySelectedNodes.clear();
        this.myNodeToParentMap.clear();
        this.myElementToNodeMap.clear();
        this.myContainerNodes.clear();
        // The cast selects the Runnable overload of runReadAction; the model is built inside an
        // application read action.
        ApplicationManager.getApplication().runReadAction((Runnable) () ->
                myTreeModel = buildModel()
        );

        this.myTree.setModel(this.myTreeModel);
        this.myTree.setRootVisible(false);
        // Sorting fires nodeStructureChanged on each group, which resets that group's expansion,
        // so the tree is expanded only after sorting.
        this.doSort();
        this.defaultExpandTree();

        // A new checkbox each time; isProtectedSelected and dispose read whichever one this field
        // holds.
        protectedCheckbox = new NonFocusableCheckBox(CubaResourceBundle.message("injectDialog.injectAsProtected"));
        this.myOptionControls = new JCheckBox[]{protectedCheckbox};
        this.myTree.doLayout();
        // OK stays disabled when there is nothing to choose, including a null array.
        this.setOKActionEnabled(this.myElements != null && this.myElements.length > 0);
        if (selectedElements != null) {
            this.selectElements((InjectableObject[]) selectedElements.toArray(new InjectableObject[0]));
        }

        // With the root hidden, expandFirst opens the first group at row 0 and selects row 1, its
        // first member, so a fresh dialog starts with something selected.
        if (mySelectedElements == null || mySelectedElements.isEmpty()) {
            expandFirst();
        }
    }

    /**
     * One group node per type is created on the first request for that type, and its constructor
     * attaches it to the root, so groups appear in the order their type first occurs. For elements
     * A (COMPONENT_FIELD), B (INFRASTRUCTURE), C (COMPONENT_FIELD) the root gets a COMPONENT_FIELD
     * group holding A and C, then an INFRASTRUCTURE group holding B.
     */
    private DefaultTreeModel buildModel() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        Map<InjectableObject.Type, ParentNode> types = FactoryMap.create(elementType -> {
                // The placeholder object has empty strings and carries only the type, so a group
                // row renders as the type's icon with no text.
                return new ParentNode(root, new InjectableObject("", "", "", elementType));
        });

        for (InjectableObject type : myElements) {
            ParentNode node = types.get(type.getType());
            // The constructor adds the member to its group, so no separate add is needed.
            MemberNode e = new MemberNodeImpl(node, type);
            myNodeToParentMap.put(e, node);
            myElementToNodeMap.put(type, e);
        }

        return new DefaultTreeModel(root);
    }

    protected void defaultExpandTree() {
        TreeUtil.expandAll(this.myTree);
    }

    /**
     * Objects with no node are skipped; if none are found, the empty array clears the tree's
     * selection.
     */
    public void selectElements(InjectableObject[] elements) {
        List<TreePath> paths = new ArrayList<>();

        for (InjectableObject element : elements) {
            MemberNode memberNode = myElementToNodeMap.get(element);
            if (memberNode != null) {
                paths.add(new TreePath(((DefaultMutableTreeNode) memberNode).getPath()));
            }
        }

        myTree.setSelectionPaths((TreePath[]) paths.toArray(new TreePath[]{}));
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        return new Action[]{getOKAction(), getCancelAction()};
    }

    protected void doHelpAction() {
    }

    /**
     * Loads the stored setting into the checkbox; it runs from createSouthPanel, so only when the
     * south panel is built.
     */
    protected void customizeOptionsPanel() {
        PropertiesComponent instance = PropertiesComponent.getInstance();
        this.protectedCheckbox.setSelected(instance.isTrueValue("InjectObjectChooser.createProtectedFields"));
    }

    @Override
    protected JComponent createSouthPanel() {
        JPanel optionsButtonsPanel = new JPanel(new GridBagLayout());
        this.customizeOptionsPanel();
        JPanel optionsPanel = new JPanel(new VerticalFlowLayout());
        JComponent[] optionControls = this.myOptionControls;
        int count = optionControls.length;

        for (int i = 0; i < count; ++i) {
            JComponent component = optionControls[i];
            optionsPanel.add(component);
        }

        // Anchor 17 is WEST and fill 0 is NONE; the options column takes all horizontal weight, so
        // the buttons added next sit at the right edge.
        optionsButtonsPanel.add(optionsPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 5), 0, 0));
        if (this.myElements == null || this.myElements.length == 0) {
            this.setOKActionEnabled(false);
        }

        // Anchor 15 is SOUTH; the standard button row from the base class goes in the second
        // column.
        optionsButtonsPanel.add(super.createSouthPanel(), new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 15, 0, new Insets(0, 0, 0, 0), 0, 0));
        return optionsButtonsPanel;
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        DefaultActionGroup actionGroup = new DefaultActionGroup();
        // Regroups the tree before the panel is shown and keeps any selection made so far.
        this.restoreTree();
        AnAction expandAll = new ExpandAllAction(this);
        // The platform's Expand All and Collapse All shortcuts from the active keymap are
        // registered on the tree, so they act while the tree's window has focus.
        expandAll.registerCustomShortcutSet(new CustomShortcutSet(KeymapManager.getInstance().getActiveKeymap().getShortcuts("ExpandAll")), this.myTree);
        actionGroup.add(expandAll);
        AnAction collapseAll = new CollapseAllAction(this);
        collapseAll.registerCustomShortcutSet(new CustomShortcutSet(KeymapManager.getInstance().getActiveKeymap().getShortcuts("CollapseAll")), this.myTree);
        actionGroup.add(collapseAll);
        panel.add(ActionManager.getInstance().createActionToolbar("unknown", actionGroup, true).getComponent(), "North");
        // expandFirst picks the first member first; defaultExpandTree then opens every group.
        expandFirst();
        this.defaultExpandTree();
        this.installSpeedSearch();
        JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(this.myTree);
        // Default size in pixels; the size remembered under getDimensionServiceKey can override
        // it.
        scrollPane.setPreferredSize(new Dimension(720, 450));
        panel.add(scrollPane, "Center");
        return panel;
    }

    private void expandFirst() {
        // Does nothing for an empty tree, so neither row call runs with no rows.
        if (this.getRootNode().getChildCount() > 0) {
            this.myTree.expandRow(0);
            this.myTree.setSelectionRow(1);
        }
    }

    protected Tree createTree() {
        final Tree tree = new Tree(new DefaultTreeModel(new DefaultMutableTreeNode()));
        tree.setCellRenderer(this.getTreeCellRenderer());
        UIUtil.setLineStyleAngled(tree);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addKeyListener(new TreeKeyListener(this));
        tree.addTreeSelectionListener(new InjectObjectChooser.MyTreeSelectionListener(this));
        (new DoubleClickListener() {
            protected boolean onDoubleClick(@NotNull MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path == null) {
                    return false;
                } else {
                    MemberNode memberNode = (MemberNode) ObjectUtils.tryCast(path.getLastPathComponent(), MemberNode.class);
                    if (memberNode == null) {
                        return false;
                    } else {
                        InjectableObject element = memberNode.getDelegate();
                        InjectObjectChooser.this.mySelectedElements = new LinkedHashSet<>(Collections.singleton(element));
                        InjectObjectChooser.this.close(0);
                        return true;
                    }
                }
            }
        }).installOn(tree);
        // Adds the platform's standard tree navigation actions.
        TreeUtil.installActions(tree);
        return tree;
    }

    protected TreeCellRenderer getTreeCellRenderer() {
        return new ColoredTreeCellRenderer() {
            @Override
            public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // Colours follow only the selected flag; the focus argument passed is always
                // false.
                this.setBackground(UIUtil.getTreeBackground(selected, false));
                this.setForeground(UIUtil.getTreeForeground(selected, false));
                // Assumes every rendered node is an ElementNode; the plain root would not pass
                // this cast, but it is hidden.
                InjectableObject element = ((ElementNode) value).getDelegate();
                renderTreeNode(this, tree, element);
            }
        };
    }

    /**
     * Builds "variable: ShortClass" and, for component fields, a grey italic module suffix taken
     * from the path before its first dot. For name "usersTable", class "Table" and path
     * "main.usersTable" the row reads "usersTable: Table (main)"; a path with no dot, or one
     * starting with a dot, adds no suffix.
     */
    final void renderTreeNode(ColoredTreeCellRenderer renderer, JTree tree, InjectableObject element) {
        String module = null;
        String methodText = element.getVariableName();
        String returnText = element.getShortClassName();
        // With an empty class name only the variable name is shown and the module suffix is
        // skipped, which is the case for group placeholders.
        if (!StringUtils.isEmpty(returnText)) {
            methodText = methodText + ": " + returnText;
            if (element.getType() == InjectableObject.Type.COMPONENT_FIELD) {
                String path = element.getPath();
                int dotIndex = path.indexOf('.');
                if (dotIndex > 0) {
                    module = " (" + path.substring(0, dotIndex) + ")";
                }
            }
        }

        // Splits the text so the speed search match is highlighted inside it.
        SpeedSearchUtil.appendFragmentsForSpeedSearch(tree, methodText, new SimpleTextAttributes(Font.PLAIN, tree.getForeground()), false, renderer);

        if (module != null) {
            SpeedSearchUtil.appendFragmentsForSpeedSearch(tree, module, SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES, false, renderer);
        }

        renderer.setIcon(element.getType().getIcon());
    }

    protected void installSpeedSearch() {
        // Speed search matches the variable name only, not the class name or module suffix.
        new TreeSpeedSearch(myTree, treePath -> {
            ElementNode lastPathElement = (ElementNode) treePath.getLastPathComponent();
            if (lastPathElement == null) {
                return null;
            }
            InjectableObject byTreeNode = lastPathElement.getDelegate();
            return byTreeNode.getVariableName();
        }).setComparator(getSpeedSearchComparator());
    }

    protected SpeedSearchComparator getSpeedSearchComparator() {
        return new SpeedSearchComparator(false);
    }

    /**
     * The dialog's size and position are stored under this key between openings.
     */
    protected String getDimensionServiceKey() {
        return "com.telsaria.ag.ui.InjectObjectChooser";
    }

    public JComponent getPreferredFocusedComponent() {
        return this.myTree;
    }

    @Nullable
    private LinkedHashSet<InjectableObject> getSelectedElementsList() {
        // Null while the dialog is open or after Cancel; the field itself is kept either way.
        return this.getExitCode() == OK_EXIT_CODE ? this.mySelectedElements : null;
    }

    @Nullable
    public List<InjectableObject> getSelectedElements() {
        LinkedHashSet<InjectableObject> list = this.getSelectedElementsList();
        // Returns a new list in the set's order, so callers can change it without affecting the
        // dialog.
        return list == null ? null : new ArrayList<>(list);
    }

    public boolean isProtectedSelected() {
        return this.protectedCheckbox.isSelected();
    }

    /**
     * The same node objects are reordered, not recreated, so the saved selection can be restored
     * by node identity.
     */
    protected void doSort() {
        Pair<ElementNode, List<ElementNode>> selection = this.storeSelection();
        Iterator parentNodes = this.getRootNodeChildren().iterator();

        while (parentNodes.hasNext()) {
            ParentNode node = (ParentNode) parentNodes.next();
            sortNode(node, this.myComparator);
            this.myTreeModel.nodeStructureChanged(node);
        }

        this.restoreSelection(selection);
    }

    /**
     * Only MemberNode children are kept; replaceChildren drops any other child. Stream sorting is
     * stable, so names equal ignoring case, such as "label" and "Label", keep their earlier order.
     */
    private static void sortNode(ParentNode node, Comparator<ElementNode> comparator) {
        Collection memberNodes = (Collection) ((StreamEx)
                StreamEx.of(node.children())
                        .select(MemberNode.class))
                .sorted(comparator)
                .collect(Collectors.toList());
        replaceChildren(node, memberNodes);
    }

    /**
     * DefaultMutableTreeNode.add detaches a child from its previous parent, so this also moves
     * nodes taken from other groups.
     */
    private static void replaceChildren(DefaultMutableTreeNode node, Collection<? extends ElementNode> children) {
        node.removeAllChildren();
        Iterator childIterator = children.iterator();

        while (childIterator.hasNext()) {
            ElementNode child = (ElementNode) childIterator.next();
            node.add(child);
        }

    }

    /**
     * With no container nodes, members of any ContainerNode are pulled into one new
     * INFRASTRUCTURE-typed container, other groups stay in place, and the container is appended
     * last only if it received members. Otherwise each member goes back to the group recorded in
     * myNodeToParentMap, in sorted order, and the root's children become myContainerNodes.
     */
    protected void restoreTree() {
        Pair<ElementNode, List<ElementNode>> selection = this.storeSelection();
        DefaultMutableTreeNode rootNode = this.getRootNode();
        if (this.myContainerNodes.isEmpty()) {
            List<ParentNode> parentNodes = new ArrayList<>();
            InjectableObject containerDelegate = new InjectableObject("", "", "", InjectableObject.Type.INFRASTRUCTURE);
            ParentNode containerNode = new ParentNode(null, containerDelegate);
            Iterator rootChildren = this.getRootNodeChildren().iterator();

            while (rootChildren.hasNext()) {
                ParentNode node = (ParentNode) rootChildren.next();
                if (node instanceof ContainerNode) {
                    StreamEx.of(((ContainerNode) node).children())
                            .select(MemberNode.class)
                            .forEach(containerNode::add);
                } else {
                    parentNodes.add(node);
                }
            }

            replaceChildren(rootNode, parentNodes);
            sortNode(containerNode, this.myComparator);
            if (containerNode.children().hasMoreElements()) {
                rootNode.add(containerNode);
            }
        } else {
            Iterator rootChildren = this.getRootNodeChildren().iterator();

            while (rootChildren.hasNext()) {
                ParentNode node = (ParentNode) rootChildren.next();
                ((StreamEx)
                        StreamEx.of(node.children())
                                .select(MemberNode.class)
                                .sorted(this.myComparator))
                        .forEach((n) -> (this.myNodeToParentMap.get(n)).add((DefaultMutableTreeNode) n));
            }

            replaceChildren(rootNode, this.myContainerNodes);
        }

        // One structure event for the whole root; the expansion and selection it resets are then
        // put back.
        this.myTreeModel.nodeStructureChanged(rootNode);
        this.defaultExpandTree();
        this.restoreSelection(selection);
    }

    private List<ParentNode> getRootNodeChildren() {
        return (List) StreamEx.of(this.getRootNode().children())
                .select(ParentNode.class)
                .collect(Collectors.toList());
    }

    protected DefaultMutableTreeNode getRootNode() {
        return (DefaultMutableTreeNode) this.myTreeModel.getRoot();
    }

    private Pair<ElementNode, List<ElementNode>> storeSelection() {
        List<ElementNode> selectedNodes = new ArrayList<>();
        // The last path component of each selected path is saved, together with the lead node,
        // which may be null.
        TreePath[] selectedPaths = this.myTree.getSelectionPaths();
        if (selectedPaths != null) {
            TreePath[] paths = selectedPaths;
            int count = selectedPaths.length;

            for (int i = 0; i < count; ++i) {
                TreePath path = paths[i];
                selectedNodes.add((ElementNode) path.getLastPathComponent());
            }
        }

        TreePath leadSelectionPath = this.myTree.getLeadSelectionPath();
        return Pair.create(leadSelectionPath != null ? (ElementNode) leadSelectionPath.getLastPathComponent() : null, selectedNodes);
    }

    /**
     * Saved nodes no longer under the root are skipped; if none remain, the current selection is
     * left as it is.
     */
    private void restoreSelection(Pair<ElementNode, List<ElementNode>> selection) {
        List<ElementNode> selectedNodes = (List) selection.second;
        DefaultMutableTreeNode root = this.getRootNode();
        List<TreePath> paths = new ArrayList<>();
        Iterator nodeIterator = selectedNodes.iterator();

        // The inner loop skips nodes that are not descendants of the root; the method leaves only
        // through the return once the iterator is used up.
        while (true) {
            DefaultMutableTreeNode selectedNode;
            do {
                if (!nodeIterator.hasNext()) {
                    if (!paths.isEmpty()) {
                        this.myTree.setSelectionPaths(paths.toArray(new TreePath[0]));
                    }

                    ElementNode leadNode = (ElementNode) selection.first;
                    if (leadNode != null) {
                        this.myTree.setLeadSelectionPath(new TreePath(((DefaultMutableTreeNode) leadNode).getPath()));
                    }

                    return;
                }

                ElementNode elementNode = (ElementNode) nodeIterator.next();
                selectedNode = (DefaultMutableTreeNode) elementNode;
            } while (!root.isNodeDescendant(selectedNode));

            paths.add(new TreePath(selectedNode.getPath()));
        }
    }

    public void dispose() {
        // Stored as "true" (false, the default, unsets it), which isTrueValue reads back.
        PropertiesComponent.getInstance().setValue("InjectObjectChooser.createProtectedFields", this.protectedCheckbox.isSelected(), false);
        // The content pane can be null here, so it is cleared only when present.
        Container contentPane = this.getContentPane();
        if (contentPane != null) {
            contentPane.removeAll();
        }

        this.mySelectedNodes.clear();
        // After this, getSelectedElements can still return the set if the exit code was OK.
        this.myElements = null;
        super.dispose();
    }

    /**
     * A tree node that stands for one injectable object (a group's placeholder or a member).
     */
    protected interface ElementNode extends MutableTreeNode {
        InjectableObject getDelegate();
    }

    /**
     * A selectable leaf: one injectable object.
     */
    protected interface MemberNode extends ElementNode {
    }

    /**
     * A group node; it joins its parent when one is given.
     */
    protected static class ParentNode extends DefaultMutableTreeNode implements ElementNode {
        private final InjectableObject myDelegate;

        public ParentNode(@Nullable DefaultMutableTreeNode parent, InjectableObject delegate) {
            myDelegate = delegate;
            if (parent != null) {
                parent.add(this);
            }
        }

        @Override
        public InjectableObject getDelegate() {
            return myDelegate;
        }
    }

    /**
     * A group type that restoreTree treats differently from plain groups.
     */
    protected static class ContainerNode extends ParentNode {
        public ContainerNode(@Nullable DefaultMutableTreeNode parent, InjectableObject delegate) {
            super(parent, delegate);
        }
    }

    /**
     * Attaches itself to its group on construction, so the group passed in must not be null.
     */
    private static class MemberNodeImpl extends DefaultMutableTreeNode implements MemberNode {
        private final InjectableObject myDelegate;

        MemberNodeImpl(ParentNode parent, InjectableObject delegate) {
            myDelegate = delegate;
            parent.add(this);
        }

        @Override
        public InjectableObject getDelegate() {
            return myDelegate;
        }
    }

    /**
     * Orders members by variable name, ignoring case.
     */
    protected static class AlphaComparator implements Comparator<ElementNode> {
        @Override
        public int compare(ElementNode n1, ElementNode n2) {
            return n1.getDelegate().getVariableName().compareToIgnoreCase(n2.getDelegate().getVariableName());
        }
    }

    /**
     * Toolbar action that expands every row of the chooser's tree.
     */
    private static class ExpandAllAction extends AnAction {
        private final InjectObjectChooser chooser;

        ExpandAllAction(InjectObjectChooser chooser) {
            super(IdeBundle.message("action.expand.all"), IdeBundle.message("action.expand.all"), AllIcons.Actions.Expandall);
            this.chooser = chooser;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            TreeUtil.expandAll(chooser.myTree);
        }
    }

    /**
     * Toolbar action that collapses the chooser's tree.
     */
    private static class CollapseAllAction extends AnAction {
        private final InjectObjectChooser chooser;

        CollapseAllAction(InjectObjectChooser chooser) {
            super(IdeBundle.message("action.collapse.all"), IdeBundle.message("action.collapse.all"), AllIcons.Actions.Collapseall);
            this.chooser = chooser;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            TreeUtil.collapseAll(chooser.myTree, 1);
        }
    }

    /**
     * Enter in the tree accepts the dialog.
     */
    private static class TreeKeyListener extends KeyAdapter {
        private final InjectObjectChooser chooser;

        TreeKeyListener(InjectObjectChooser chooser) {
            this.chooser = chooser;
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // Enter does nothing while OK is disabled; consuming the event stops the tree from
            // also handling that Enter.
            if (e.getKeyCode() == KeyEvent.VK_ENTER && chooser.isOKActionEnabled()) {
                chooser.doOKAction();
                e.consume();
            }
        }
    }

    /**
     * Keeps the selected members and their objects, in selection order, in step with the tree.
     */
    private static class MyTreeSelectionListener implements TreeSelectionListener {
        private final InjectObjectChooser chooser;

        MyTreeSelectionListener(InjectObjectChooser chooser) {
            this.chooser = chooser;
        }

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            chooser.mySelectedNodes.clear();
            chooser.mySelectedElements = new LinkedHashSet<>();
            TreePath[] paths = chooser.myTree.getSelectionPaths();
            if (paths != null) {
                for (TreePath path : paths) {
                    Object node = path.getLastPathComponent();
                    if (node instanceof MemberNode) {
                        chooser.mySelectedNodes.add((MemberNode) node);
                        chooser.mySelectedElements.add(((MemberNode) node).getDelegate());
                    }
                }
            }
        }
    }
}
