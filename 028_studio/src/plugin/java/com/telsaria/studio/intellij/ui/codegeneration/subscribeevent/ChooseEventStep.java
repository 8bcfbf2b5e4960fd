/*
 * Shows event subscriptions as a tree beside a documentation pane and reports which events the
 * user selected. The tree is grouped by target and, where a subscription names a component, by
 * component id. The wizard passes a list to setSubscriptions, and the inner chooser builds the
 * tree inside a read action. Each selection change re-enables the wizard buttons and refreshes the
 * documentation for the last selected node. Double-click or Enter on an event node triggers the
 * wizard's OK action, and getSubscriptions returns the subscription of every selected event node.
 */
package com.telsaria.studio.intellij.ui.codegeneration.subscribeevent;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.ui.TreeChooser;
import com.telsaria.studio.intellij.ui.TreeChooser.Node;
import com.telsaria.studio.intellij.ui.codegeneration.DocumentationPanel;
import com.intellij.icons.AllIcons;
import com.intellij.ide.wizard.Step;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.JBSplitter;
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
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ChooseEventStep implements Step {

    /**
     * Used by both the tree scroll pane and the documentation pane, so the two sides of the
     * splitter start at the same height.
     */
    protected static final int PREFERRED_HEIGHT = 450;
    private final Tree myTree;

    private final JPanel myPanel;

    private final DocumentationPanel documentationPanel;
    private TreeChooser<Subscription> treeChooser;
    private Project project;
    /**
     * Left package-private so the inner chooser can reach doOKAction, updateButtons and
     * getStepCount through its step reference.
     */
    SubscribeEventWizard myWizard;

    public ChooseEventStep(Project project, SubscribeEventWizard wizard) {
        // The chooser is created first because the tree, speed search and tool panel below all
        // come from it. MyTreeChooser's own constructor only stores the step and sets the
        // selection mode, so passing this before the other fields are set does no harm there.
        this.treeChooser = new MyTreeChooser(this);
        this.project = project;
        this.myWizard = wizard;
        myTree = treeChooser.getTree();
        treeChooser.installSpeedSearch();
        myPanel = new JPanel(new BorderLayout());
        myPanel.add(treeChooser.getToolPanel(), BorderLayout.NORTH);
        documentationPanel = new DocumentationPanel(project);
        documentationPanel.getComponent().setPreferredSize(new Dimension(350, PREFERRED_HEIGHT));
        JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(treeChooser.getTree());
        scrollPane.setPreferredSize(new Dimension(500, PREFERRED_HEIGHT));
        // The string key lets the platform remember a proportion the user adjusts. 0.55f is the
        // starting share given to the first component, the tree.
        JBSplitter splitter = new OnePixelSplitter(false, "CubaChooseEventStep.SplitterProportion",
                0.55f);
        splitter.setFirstComponent(scrollPane);
        splitter.setSecondComponent(documentationPanel.getComponent());
        myPanel.add(splitter);
    }

    /**
     * Runs when the step is shown. The documentation refresh is queued with invokeLater, so it
     * reads the selection only after the current event has been processed.
     */
    public void _init() {
        myWizard.setProtectedCheckBoxVisible(true);
        treeChooser.expandFirstNode();
        TreeUtil.expandAll(myTree);
        SwingUtilities.invokeLater(this::updateDocumentation);
    }

    public JComponent getComponent() {
        return myPanel;
    }

    public JComponent getPreferredFocusedComponent() {
        return myTree;
    }

    /**
     * Looks only at the last selected path. With several events selected it returns the last one.
     * It returns null when nothing is selected or the last selection is a group or component node.
     * The double-click handler and button enabling rely on this.
     */
    @Nullable
    Subscription getSubscription() {
        Object last = getLastSelectionComponent();
        if (last instanceof ChooseEventStep.MemberNode) {
            return ((ChooseEventStep.MemberNode) last).delegate;
        }
        return null;
    }

    private Object getLastSelectionComponent() {
        TreePath[] paths = myTree.getSelectionModel().getSelectionPaths();
        // An empty selection yields null, which every caller treats as "nothing to act on".
        if (paths.length == 0) {
            return null;
        }
        return paths[paths.length - 1].getLastPathComponent();
    }

    /**
     * Collects every selected event node wherever it sits in the tree, with no extra filter. Group
     * and component nodes are ignored, so the result can be empty even when rows are selected.
     */
    List<Subscription> getSubscriptions() {
        return StreamEx.of(myTree.getSelectedNodes(MemberNode.class, null))
                .map(node -> node.delegate)
                .toList();
    }

    /**
     * Replaces the whole tree model. The wizard calls this again whenever a different class is
     * chosen.
     */
    public void setSubscriptions(List<Subscription> subscriptions) {
        treeChooser.createModel(subscriptions);
    }

    /**
     * Returns the Target of the last selection only when it is a group node, otherwise null.
     */
    Target getSelectedGroup() {
        Object last = getLastSelectionComponent();
        if (last instanceof GroupNode) {
            return ((GroupNode) last).type;
        }
        return null;
    }

    /**
     * Gives an empty string when no group is selected. A target with no case gets an empty message
     * still wrapped in the html tags.
     */
    private String getTargetDocumentation() {
        Target target = getSelectedGroup();
        if (target == null) {
            return "";
        }
        String msg = "";
        switch (target) {
            case COMPONENT:
                msg = "CUBA components events";
                break;
            case CONTROLLER:
                msg = "Screen controller events";
                break;
            case PARENT_CONTROLLER:
                msg = "Host screen events";
                break;
            case FRAME:
                msg = "Events of CUBA Window";
                break;
            case DATA_LOADER:
                msg = "Data loaders events";
                break;
            case DATA_CONTAINER:
                msg = "Data containers events";
                break;
            case DATA_CONTEXT:
                msg = "Data contexts events";
                break;
        }
        return "<html><base>" + msg + "</base></html>";
    }

    /**
     * Speed search highlights the typed fragments within the event's short class name.
     */
    final void renderSubscription(ColoredTreeCellRenderer renderer, Subscription subscription) {
        SpeedSearchUtil.appendFragmentsForSpeedSearch(myTree, subscription.getEventShortClassName(),
                SimpleTextAttributes.REGULAR_ATTRIBUTES, false, renderer);
        renderer.setIcon(CubaIcons.EVENT_ICON);
    }

    /**
     * Picks what to show from the kind of node last selected. For an event, the class is looked up
     * by its raw name across the whole project scope. If no class is found, or the root or nothing
     * is selected, the pane keeps its previous content.
     */
    final void updateDocumentation() {
        Object selected = getLastSelectionComponent();
        if (selected instanceof MemberNode) {
            Subscription subscription = ((MemberNode) selected).delegate;
            JavaPsiFacade facade = JavaPsiFacade.getInstance(project);
            PsiClass pc =
                    facade.findClass(subscription.getRawClassName(), GlobalSearchScope.allScope(project));
            if (pc != null) {
                documentationPanel.showDocumentation(pc);
            }
        } else if (selected instanceof GroupNode) {
            String text = getTargetDocumentation();
            documentationPanel.showText(text);
        } else if (selected instanceof ComponentNode) {
            String text =
                    String.format("<html>Events of <i>%s</i> component",
                            ((ComponentNode) selected).componentId);
            documentationPanel.showText(text);
        }
    }

    /**
     * Nothing is stored on commit. The wizard reads the selection straight from the tree through
     * getSubscriptions.
     */
    public void _commit(boolean finishChosen) {

    }

    @Nullable
    @Override
    public Icon getIcon() {
        return null;
    }

    /**
     * Intermediate node holding the events of one component inside a group. Speed search matches
     * it by its id.
     */
    static class ComponentNode extends TreeChooser.Node {

        String componentId;

        ComponentNode(@Nullable String componentId) {
            this.componentId = componentId;
        }

        @Override
        protected List<String> getSpeedSearchMatchingParts() {
            return Collections.singletonList(componentId);
        }

    }

    static class GroupNode extends TreeChooser.Node {

        private static final long serialVersionUID = -1053845168146050854L;
        final Target type;
        // component nodes are created and attached to this group on first access
        Map<String, ComponentNode> componentNodes = FactoryMap.create(key -> {
            ComponentNode node = new ComponentNode(key);
            GroupNode.this.add(node);
            return node;
        });

        GroupNode(@Nullable DefaultMutableTreeNode parent, Target type) {
            super(parent);
            this.type = type;
        }

        /**
         * Unlisted targets get an empty caption, which also leaves speed search nothing to match.
         */
        String getCaption() {
            switch (type) {
                case COMPONENT:
                    return "Components events";
                case CONTROLLER:
                    return "Controller events";
                case PARENT_CONTROLLER:
                    return "Host screen events";
                case FRAME:
                    return "Frame events";
                case DATA_LOADER:
                    return "Data loaders events";
                case DATA_CONTAINER:
                    return "Data containers events";
                case DATA_CONTEXT:
                    return "Data context events";
            }
            return "";
        }

        @Override
        protected List<String> getSpeedSearchMatchingParts() {
            return Collections.singletonList(getCaption());
        }


    }

    /**
     * Leaf node wrapping one subscription. It is the only node kind that getSubscription and
     * getSubscriptions return data from.
     */
    static class MemberNode extends TreeChooser.Node {

        private static final long serialVersionUID = -3144779542353510876L;
        final Subscription delegate;

        MemberNode(Subscription delegate) {
            this.delegate = delegate;
        }

        Subscription getDelegate() {
            return delegate;
        }

        @Override
        protected List<String> getSpeedSearchMatchingParts() {
            // The short class name appears twice and nulls are dropped. A subscription without a
            // component id therefore yields two identical entries.
            return StreamEx.of(delegate.getEventShortClassName(), delegate.getComponentId(), delegate.getEventShortClassName())
                    .nonNull()
                    .toList();
        }
    }

    class MyTreeChooser extends TreeChooser<Subscription> {

        final ChooseEventStep step;

        MyTreeChooser(ChooseEventStep step) {
            this.step = step;
            // Discontiguous selection lets the user pick events from several groups at once, and
            // getSubscriptions returns them all.
            setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        }

        @Override
        protected Node getRootNode(Collection<Subscription> collection) {
            // Each subscription goes into the group for its target. With a non-blank component id
            // it goes under that component's node, otherwise directly under the group. Example:
            // two COMPONENT subscriptions for "button1" and one CONTROLLER subscription with no id
            // give a COMPONENT group with one "button1" node holding two events, plus a CONTROLLER
            // group holding one event.
            return ReadAction.compute(()-> {
                Node root = new Node();
                // group nodes are created and attached to the root on first access
                Map<Target, GroupNode> groupNodeMap = FactoryMap.create(key -> {
                    GroupNode node = new GroupNode(root, key);
                    root.add(node);
                    return node;
                });
                collection.forEach(s -> {
                    GroupNode groupNode = groupNodeMap.get(s.getTarget());
                    MemberNode node = new MemberNode(s);
                    if (StringUtils.isNotBlank(s.getComponentId())) {
                        groupNode.componentNodes.get(s.getComponentId()).add(node);
                    } else {
                        groupNode.add(node);
                    }
                });
                return root;
            });

        }

        /**
         * Confirms only when the last selection is an event node. Returning true marks the click
         * as handled.
         */
        @Override
        protected boolean onDoubleClick(MouseEvent e) {
            TreePath path = getTree().getClosestPathForLocation(e.getX(), e.getY());
            if (path != null && step.getSubscription() != null) {
                step.myWizard.doOKAction();
                return true;
            }
            return false;
        }

        @Override
        protected TreeCellRenderer getTreeCellRenderer() {
            // Draws each node kind differently; the root matches no case and stays blank.
            return new ColoredTreeCellRenderer() {
                @Override
                public void customizeCellRenderer(JTree tree, Object value,
                                                  boolean selected,
                                                  boolean expanded, boolean leaf, int row, boolean hasFocus) {
                    if (value instanceof MemberNode) {
                        MemberNode node = (MemberNode) value;
                        step.renderSubscription(this, node.getDelegate());
                    } else if (value instanceof GroupNode) {
                        GroupNode node = (GroupNode) value;
                        append(node.getCaption());
                    } else if (value instanceof ComponentNode) {
                        ComponentNode compNode = (ComponentNode) value;
                        append(compNode.componentId);
                        setIcon(AllIcons.Nodes.Tag);
                    }
                }
            };
        }

        @Override
        protected void keyPressed(KeyEvent e) {
            TreePath selection = this.getTree().getLeadSelectionPath();
            if (selection == null) {
                return;
            }
            Object last = selection.getLastPathComponent();
            int keyCode = e.getKeyCode();
            // Only Enter on an event node is handled. Consuming it keeps the key from also being
            // processed by the tree, and all other keys pass through.
            if (keyCode == KeyEvent.VK_ENTER) {
                if ((last instanceof MemberNode)) {
                    step.myWizard.doOKAction();
                    e.consume();
                }
            }
        }

        @Override
        public void selectionChanged(TreeSelectionEvent e) {
            // Passes whether an event is the last selection and whether this is the wizard's only
            // step, then refreshes the documentation for the new selection.
            boolean enabled = step.getSubscription() != null;
            step.myWizard.updateButtons(true, enabled, step.myWizard.getStepCount() == 1);
            step.updateDocumentation();
        }

    }

}
