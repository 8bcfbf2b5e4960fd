/*
 * Shows a wizard step where the user picks one or more handlers from a tree, with a documentation
 * pane beside it. setHandlerInfos passes a collection to MyTreeChooser, whose getRootNode builds
 * the tree under a read action: a root, one group node per Target that occurs, component nodes
 * nested by the dot-separated component id, and a member node wrapping each HandlerInfo, then
 * every level is sorted. Each selection change updates the wizard buttons and the documentation
 * pane. Enter or a double-click on a handler calls the wizard's OK action, and the wizard reads
 * the chosen handlers back through getHandlerInfos.
 */
package com.telsaria.studio.intellij.ui.codegeneration;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils;
import com.telsaria.studio.intellij.generator.ui.HandlerInfo;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.ui.TreeChooser;
import com.intellij.icons.AllIcons;
import com.intellij.ide.wizard.Step;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.speedSearch.SpeedSearchUtil;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChooseHandlerStep implements Step {

    /**
     * Shared preferred height for both halves of the splitter, so the tree and the documentation
     * pane line up.
     */
    protected static final int PREFERRED_HEIGHT = 450;

    /**
     * Taken from treeChooser in the constructor, so it is the same tree the chooser fills and
     * listens to.
     */
    final Tree myTree;

    private final JPanel myPanel;

    private final Project project;

    private final DocumentationPanel documentationPanel;

    /**
     * Created before the constructor body runs, which lets the constructor read its tree right
     * away; MyTreeChooser only uses myWizard later, from its event callbacks.
     */
    private TreeChooser<HandlerInfo> treeChooser = new MyTreeChooser();

    HandlerGenerationWizard myWizard;


    /**
     * Puts the chooser's tool panel at the top and a horizontal splitter below it, with the
     * scrolled tree on the left and the documentation pane on the right.
     */
    public ChooseHandlerStep(Project project, HandlerGenerationWizard wizard) {
        this.project = project;
        this.myWizard = wizard;
        this.myTree = treeChooser.getTree();
        treeChooser.installSpeedSearch();

        myPanel = new JPanel(new BorderLayout());
        myPanel.add(treeChooser.getToolPanel(), BorderLayout.NORTH);

        documentationPanel = new DocumentationPanel(project);
        documentationPanel.getComponent().setPreferredSize(new Dimension(350, PREFERRED_HEIGHT));

        JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(treeChooser.getTree());
        scrollPane.setPreferredSize(new Dimension(500, PREFERRED_HEIGHT));
        // The string is the key the splitter keeps its proportion under, and 0.55 is the tree's
        // share when nothing has been kept yet.
        final OnePixelSplitter splitter = new OnePixelSplitter(false,
                "CubaChooseHandlerInfo.SplitterProportion", 0.55f);

        splitter.setFirstComponent(scrollPane);
        splitter.setSecondComponent(documentationPanel.getComponent());
        // With no constraint, BorderLayout places the splitter in the center, so it takes all the
        // space below the tool panel.
        myPanel.add(splitter);
    }

    /**
     * Rebuilds the whole tree model from the given handlers, replacing any earlier content; the
     * wizard calls it once per class choice.
     */
    void setHandlerInfos(Collection<HandlerInfo> generals) {
        treeChooser.createModel(generals);
    }

    /**
     * The documentation refresh is queued on the event thread, so it runs after the expansion here
     * has finished instead of inside it.
     */
    @Override
    public void _init() {
        myWizard.setProtectedCheckBoxVisible(true);
        treeChooser.expandFirstNode();
        TreeUtil.expandAll(myTree);
        SwingUtilities.invokeLater(this::updateDocumentation);
    }

    /**
     * Nothing is stored on commit; the wizard reads the selection afterwards through the getters
     * below.
     */
    @Override
    public void _commit(final boolean finishChosen) {
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    /**
     * Looks only at the last selected path, so it returns null when that node is a group or
     * component node, or when nothing is selected.
     */
    @Nullable
    HandlerInfo getHandlerInfo() {
        Object node = getLastSelectionComponent();
        if (node instanceof MemberNode) {
            return ((MemberNode) node).delegate;
        }
        return null;
    }

    /**
     * Collects every selected member node and ignores any selected group or component nodes; an
     * empty selection gives an empty list.
     */
    List<HandlerInfo> getHandlerInfos() {
        return StreamEx.of(myTree.getSelectedNodes(MemberNode.class, null))
                .map(node -> node.delegate)
                .toList();
    }

    @Nullable
    private Object getLastSelectionComponent() {
        // The last selection path counts as the current node; the group, handler and documentation
        // lookups all rely on this.
        TreePath[] paths = myTree.getSelectionModel().getSelectionPaths();
        if (paths.length == 0)
            return null;

        return paths[paths.length - 1].getLastPathComponent();
    }

    @Nullable
    private Target getSelectedGroup() {
        Object node = getLastSelectionComponent();
        if (node instanceof GroupNode) {
            return ((GroupNode) node).type;
        }
        return null;
    }


    @Override
    public JComponent getComponent() {
        return myPanel;
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return myTree;
    }


    /**
     * Returns an empty string when the current node is not a group; a Target with no case here
     * still comes back wrapped in the html tags, with no text inside.
     */
    public String getTargetDocumentation() {
        Target target = getSelectedGroup();
        if (target == null) return "";

        String desc = "";
        switch (target) {
            case COMPONENT:
                desc = "CUBA components handlers";
                break;
            case CONTROLLER:
                desc = "Screen controller handlers";
                break;
            case PARENT_CONTROLLER:
                desc = "Handlers of parent screen controller";
                break;
            case FRAME:
                desc = "Handlers of CUBA Window";
                break;
            case DATA_LOADER:
                desc = "Data loaders handlers";
                break;
            case DATA_CONTAINER:
                desc = "Data containers handlers";
                break;
            case DATA_CONTEXT:
                desc = "Data contexts handlers";
                break;
        }

        return "<html><base>" + desc + "</base></html>";
    }

    /**
     * Picks what to show from the current node's type. For a Subscription it looks up the raw
     * class name in all project and library scopes. For an InstallPoint it finds the installation
     * class from the wizard's selected class, target and component id, then the method for the
     * subject. If any lookup returns null, the pane is not called.
     */
    final void updateDocumentation() {
        Object node = getLastSelectionComponent();
        if (node instanceof MemberNode) {
            HandlerInfo delegate = ((MemberNode) node).delegate;
            if (delegate instanceof Subscription) {
                Subscription subscription = (Subscription) delegate;

                PsiClass pc = JavaPsiFacade.getInstance(project).findClass(subscription.getRawClassName(),
                        GlobalSearchScope.allScope(project));
                if (pc != null) {
                    documentationPanel.showDocumentation(pc);
                }
            } else if (delegate instanceof InstallPoint) {
                InstallPoint installPoint = (InstallPoint) delegate;
                PsiClass pc = InstalledMethodsUtils.findInstallationPointClass(myWizard.getSelectedClass(),
                        delegate.getTarget(), delegate.getComponentId());
                if (pc != null) {
                    PsiMethod delegateMethod = InstalledMethodsUtils.findMethodBySubject(pc, installPoint.getSubject());
                    if (delegateMethod != null) {
                        documentationPanel.showDocumentation(delegateMethod);
                    }
                }
            }
        } else if (node instanceof GroupNode) {
            String text = getTargetDocumentation();
            documentationPanel.showText(text);
        } else if (node instanceof ComponentNode) {
            ComponentNode topLevelComponent = (ComponentNode) node;
            // For a nested component node this is only its own segment; for example, "actions"
            // gives "<html>Handlers of <i>actions</i> component".
            String text = String.format("<html>Handlers of <i>%s</i> component", topLevelComponent.componentId);
            documentationPanel.showText(text);
        }
    }

    /**
     * Leaf node that wraps one HandlerInfo; getHandlerInfo and getHandlerInfos unwrap it through
     * delegate.
     */
    static class MemberNode extends TreeChooser.Node {

        private static final long serialVersionUID = -3144779542353510876L;

        final HandlerInfo delegate;

        public MemberNode(HandlerInfo delegate) {
            this.delegate = delegate;
        }

        /**
         * Speed search matches the component id and, depending on the handler kind, the delegate
         * short class name and subject or the event class name.
         */
        @Override
        protected List<String> getSpeedSearchMatchingParts() {
            List<String> searchStrings = new ArrayList<>();
            searchStrings.add(delegate.getComponentId());

            if (delegate instanceof InstallPoint) {
                searchStrings.add(((InstallPoint) delegate).getDelegateShortClassName());
                searchStrings.add(((InstallPoint) delegate).getSubject());
            }
            if (delegate instanceof Subscription) {
                searchStrings.add(((Subscription) delegate).getEventClassName());
            }

            // Getters that return null are dropped, so only real strings go to the matcher.
            searchStrings.removeIf(Objects::isNull);

            return searchStrings;
        }
    }

    /**
     * Inner class, so its callbacks reach the outer step's wizard, tree and documentation update.
     */
    class MyTreeChooser extends TreeChooser<HandlerInfo> {

        MyTreeChooser() {
            // Discontiguous selection lets the user pick several handlers at once, which
            // getHandlerInfos then returns as a list.
            setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        }

        @Override
        protected Node getRootNode(Collection<HandlerInfo> allSubscriptions) {
            // The whole build runs inside a read action, so any model reads made by the
            // HandlerInfo getters happen with read access.
            return ReadAction.compute(() -> {

                Node root = new Node();

                // Creates a group on first lookup and attaches it to the root, so only targets
                // that occur get a group, each one once, in order of first use until sorting.
                Map<Target, GroupNode> groupNodes = FactoryMap.create(key -> {
                    Target type = (Target) key;
                    GroupNode group = new GroupNode(root, type);
                    root.add(group);
                    return group;
                });

                for (HandlerInfo anySubscription : allSubscriptions) {
                    GroupNode groupNode = groupNodes.get(anySubscription.getTarget());
                    MemberNode memberNode = new MemberNode(anySubscription);

                    // A blank or null component id puts the handler straight under its group; any
                    // other id nests it under component nodes.
                    if (StringUtils.isNotBlank(anySubscription.getComponentId())) {
                        ComponentNode parentNode = getParentNodeRecursive(groupNode, null,
                                anySubscription.getComponentId());
                        parentNode.add(memberNode);
                    } else {
                        groupNode.add(memberNode);
                    }
                }

                sortNodeChildrenRecursive(root);
                return root;
            });
        }

        /**
         * Walks one id segment per call, creating nodes as needed. For example,
         * "table.actions.create" looks up "table" in the group, then "actions" under it, then
         * returns the "create" node, so handlers with the same id share one parent.
         */
        private ComponentNode getParentNodeRecursive(GroupNode groupNode, @Nullable ComponentNode parent,
                                                     String componentId) {
            // Splits on a literal dot, escaped because split takes a regular expression.
            String[] pathElems = componentId.split("\\.");
            ComponentNode current = parent == null ?
                    groupNode.componentNodes.get(pathElems[0]) :
                    parent.componentNodes.get(pathElems[0]);

            if (pathElems.length == 1) {
                return current;
            } else {
                return getParentNodeRecursive(groupNode, current,
                        componentId.substring(componentId.indexOf(".") + 1));
            }
        }

        /**
         * Sorts each level with TreeChooserNodeComparator, depth first. The children are copied
         * into a list before removeAllChildren so the enumeration is used up first. Any child that
         * is not a Node is left out of the list and so is not added back.
         */
        private void sortNodeChildrenRecursive(Node node) {
            Enumeration<?> children = node.children();

            if (children.hasMoreElements()) {
                // sort children of current node
                List<Node> list = StreamEx.of(children)
                        .select(Node.class)
                        .sorted(new TreeChooserNodeComparator())
                        .collect(Collectors.toList());

                // remove unsorted children
                node.removeAllChildren();

                // add sorted children
                for (Node child : list) {
                    // Adds the child back in sorted order, and only then sorts its own children.
                    node.add(child);

                    sortNodeChildrenRecursive(child);
                }
            }
        }

        /**
         * Only Enter on a handler node finishes the wizard; the event is consumed so the tree does
         * not handle it as well.
         */
        @Override
        protected void keyPressed(KeyEvent e) {
            TreePath path = getTree().getLeadSelectionPath();
            if (path == null) return;
            Object node = path.getLastPathComponent();
            if (e.getKeyCode() == KeyEvent.VK_ENTER && node instanceof MemberNode) {
                myWizard.doOKAction();
                e.consume();
            }
        }

        /**
         * A click outside any row is ignored. Otherwise it acts on the last selected node, not the
         * clicked path, and finishes only when that node is a handler.
         */
        @Override
        protected boolean onDoubleClick(MouseEvent e) {
            if (getTree().getPathForLocation(e.getX(), e.getY()) == null) return false;
            if (getHandlerInfo() != null) {
                myWizard.doOKAction();
                return true;
            }
            return false;
        }

        @Override
        public void selectionChanged(final TreeSelectionEvent event) {
            // The second argument is true only when the last selected node is a handler; the third
            // is true when the wizard has just this step.
            boolean enabled = getHandlerInfo() != null;
            myWizard.updateButtons(true, enabled,
                    myWizard.getStepCount() == 1);

            updateDocumentation();
        }

        /**
         * Renders handlers in detail, groups by caption, and component nodes by their id segment
         * with a tag icon.
         */
        @Override
        protected TreeCellRenderer getTreeCellRenderer() {
            return new ColoredTreeCellRenderer() {
                @Override
                public void customizeCellRenderer(@NotNull JTree tree,
                                                  Object value,
                                                  boolean selected,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row,
                                                  boolean hasFocus) {
                    if (value instanceof MemberNode) {
                        MemberNode node = (MemberNode) value;
                        HandlerInfo subscription = node.delegate;
                        renderHandlerInfo(this, subscription);
                    } else if (value instanceof GroupNode) {
                        GroupNode group = (GroupNode) value;
                        append(group.getCaption());
                    } else if (value instanceof ComponentNode) {
                        ComponentNode componentNode = (ComponentNode) value;
                        append(componentNode.componentId);
                        setIcon(AllIcons.Nodes.Tag);
                    }
                }
            };
        }

        /**
         * Installation points render as subject, " - ", then the short class name, so a subject
         * "foo" and class "Bar" show "foo - Bar". Subscriptions show the event short class name.
         * Each fragment goes through speed search so matching text is highlighted.
         */
        final void renderHandlerInfo(ColoredTreeCellRenderer c, HandlerInfo subscription) {
            if (subscription instanceof InstallPoint) {
                InstallPoint installPoint = (InstallPoint) subscription;
                SpeedSearchUtil.appendFragmentsForSpeedSearch(myTree, installPoint.getSubject(), SimpleTextAttributes.REGULAR_ATTRIBUTES, false, c);
                SpeedSearchUtil.appendFragmentsForSpeedSearch(myTree, " - ", SimpleTextAttributes.REGULAR_ATTRIBUTES, false, c);
                SpeedSearchUtil.appendFragmentsForSpeedSearch(myTree, installPoint.getDelegateShortClassName(), SimpleTextAttributes.REGULAR_ATTRIBUTES, false, c);
                c.setIcon(AllIcons.General.OverridenMethod);
            } else if (subscription instanceof Subscription) {
                Subscription eventSubscription = (Subscription) subscription;
                SpeedSearchUtil.appendFragmentsForSpeedSearch(myTree, eventSubscription.getEventShortClassName(), SimpleTextAttributes.REGULAR_ATTRIBUTES, false, c);
                c.setIcon(CubaIcons.EVENT_ICON);
            }
        }
    }

    /**
     * The CONTROLLER group sorts first, and non-component nodes sort before component nodes
     * because false compares below true. Other pairs compare equal, so the stable stream sort
     * keeps their insertion order; for example, a group's own handlers come before its component
     * subtrees.
     */
    static class TreeChooserNodeComparator implements Comparator<TreeChooser.Node> {

        @Override
        public int compare(TreeChooser.Node node1, TreeChooser.Node node2) {
            if (node1 instanceof GroupNode
                    && Target.CONTROLLER == ((GroupNode) node1).type) {
                return -1;
            }
            if (node2 instanceof GroupNode
                    && Target.CONTROLLER == ((GroupNode) node2).type) {
                return 1;
            }
            return Boolean.compare(node1 instanceof ComponentNode, node2 instanceof ComponentNode);
        }
    }

    /**
     * Top-level node for one Target; its map holds the first segment of each component id in that
     * group.
     */
    static class GroupNode extends TreeChooser.Node {

        private static final long serialVersionUID = -1053845168146050854L;

        final Target type;

        /**
         * Creates the component node on first lookup and adds it as this group's child, so each
         * segment name occurs once per group.
         */
        Map<String, ComponentNode> componentNodes = FactoryMap.create((key) -> {
            String componentId = (String) key;
            ComponentNode componentNode = new ComponentNode(componentId);
            add(componentNode);
            return componentNode;
        });

        GroupNode(@Nullable final DefaultMutableTreeNode parent, Target type) {
            super(parent);
            this.type = type;
        }

        /**
         * A Target with no case here gets an empty caption, which is also its only speed-search
         * text.
         */
        String getCaption() {
            switch (type) {
                case COMPONENT:
                    return "Components handlers";
                case CONTROLLER:
                    return "Controller handlers";
                case PARENT_CONTROLLER:
                    return "Parent controller handlers";
                case FRAME:
                    return "Frame handlers";
                case DATA_LOADER:
                    return "Data loaders handlers";
                case DATA_CONTAINER:
                    return "Data containers handlers";
                case DATA_CONTEXT:
                    return "Data context handlers";
                default:
                    return "";
            }
        }

        @Override
        protected List<String> getSpeedSearchMatchingParts() {
            return Collections.singletonList(getCaption());
        }
    }

    /**
     * Node for one dot-separated segment of a component id; deeper segments sit in its own map.
     */
    static class ComponentNode extends TreeChooser.Node {

        String componentId;

        /**
         * Same lazy rule as in GroupNode: the first lookup of a segment adds it as a child of this
         * node.
         */
        Map<String, ComponentNode> componentNodes = FactoryMap.create((key) -> {
            String componentId = (String) key;
            ComponentNode componentNode = new ComponentNode(componentId);
            add(componentNode);
            return componentNode;
        });

        public ComponentNode(String componentId) {
            this.componentId = componentId;
        }

        @Override
        protected List<String> getSpeedSearchMatchingParts() {
            return Collections.singletonList(componentId);
        }
    }
}
