/*
 * Builds and drives the tree of a handler-choosing wizard step. getRootNode turns HandlerInfo
 * items into a tree grouped by target, then by the parts of a dotted component id, with handlers
 * as leaves, and sorts every level. The tree is built inside a read action from the step's
 * GroupNode, ComponentNode and MemberNode types. Selection changes, Enter and double-click all
 * work through the step's wizard: a selection change updates the buttons and documentation, while
 * Enter on a handler node, or a double-click once the step has a handler, runs the OK action. The
 * renderer writes every caption through SpeedSearchUtil, so text matching the current speed search
 * is highlighted.
 */
package com.telsaria.studio.intellij.ui.codegeneration;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.generator.ui.HandlerInfo;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.ui.TreeChooser;
import com.telsaria.studio.intellij.ui.TreeChooser.Node;
import com.telsaria.studio.intellij.ui.codegeneration.ChooseHandlerStep.ComponentNode;
import com.telsaria.studio.intellij.ui.codegeneration.ChooseHandlerStep.GroupNode;
import com.telsaria.studio.intellij.ui.codegeneration.ChooseHandlerStep.MemberNode;
import com.telsaria.studio.intellij.ui.codegeneration.ChooseHandlerStep.TreeChooserNodeComparator;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ReadAction;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.speedSearch.SpeedSearchUtil;
import com.intellij.util.containers.FactoryMap;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

class MyTreeChooser extends TreeChooser<HandlerInfo> {

    /**
     * Shared with the step: its wizard, tree, getHandlerInfo and updateDocumentation are used by
     * the handlers below.
     */
    final ChooseHandlerStep step;

    public MyTreeChooser(ChooseHandlerStep step) {
        this.step = step;
        // Several nodes may be selected at once; step.getHandlerInfo decides which handler, if
        // any, the selection gives.
        setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    }

    @Override
    protected Node getRootNode(Collection<HandlerInfo> items) {
        // The whole tree is built inside a read action, and its root is returned from it.
        return ReadAction.compute(() -> {
            Node root = new Node();

            // The first get for a target creates its GroupNode and adds it to the root at once, so
            // the root gets one group per distinct target.
            Map<Target, GroupNode> groupNodes = FactoryMap.create(key -> {
                GroupNode groupNode = new GroupNode(root, key);
                root.add(groupNode);
                return groupNode;
            });

            for (HandlerInfo handlerInfo : items) {
                GroupNode groupNode = groupNodes.get(handlerInfo.getTarget());
                MemberNode memberNode = new MemberNode(handlerInfo);

                // A null or blank component id puts the handler directly under its group;
                // otherwise it goes under the component node at the end of its dotted path.
                if (StringUtils.isNotBlank(handlerInfo.getComponentId())) {
                    ComponentNode parentNode = getParentNodeRecursive(groupNode, null, handlerInfo.getComponentId());
                    parentNode.add(memberNode);
                } else {
                    groupNode.add(memberNode);
                }
            }

            sortNodeChildrenRecursive(root);
            return root;
        });
    }

    private ComponentNode getParentNodeRecursive(GroupNode groupNode,
                                                 ComponentNode parent,
                                                 String componentId) {
        // The dot is escaped because split takes a regex; only the first part is used at each
        // level. For "form.panel.okBtn", "form" is looked up in the group, then "panel" under it,
        // then "okBtn", and that last node is returned.
        String[] componentIdParts = componentId.split("\\.");

        ComponentNode componentNode;
        if (parent == null) {
            // The top level is looked up in the group's componentNodes; deeper levels are looked
            // up in the parent component's map.
            componentNode = groupNode.componentNodes.get(componentIdParts[0]);
        } else {
            componentNode = parent.componentNodes.get(componentIdParts[0]);
        }

        if (componentIdParts.length == 1) {
            return componentNode;
        }

        // Drops the first segment, e.g. "form.panel.okBtn" becomes "panel.okBtn" for the next
        // level.
        String childId = componentId.substring(componentId.indexOf(".") + 1);

        return getParentNodeRecursive(groupNode, componentNode, childId);
    }

    private void sortNodeChildrenRecursive(Node root) {
        Enumeration<?> enumeration = root.children();

        // A leaf has nothing to sort, which ends the recursion.
        if (!enumeration.hasMoreElements()) {
            return;
        }

        // select keeps only Node children; TreeChooserNodeComparator fixes their order.
        List<Node> sortedList = StreamEx.of(enumeration).select(Node.class)
                .sorted(new TreeChooserNodeComparator())
                .collect(Collectors.toList());

        // Children are removed and added back in sorted order, and each child is sorted in turn,
        // so every level of the tree ends up ordered depth-first.
        root.removeAllChildren();

        for (Node n : sortedList) {
            root.add(n);
            sortNodeChildrenRecursive(n);
        }
    }

    @Override
    protected void keyPressed(KeyEvent e) {
        // With several nodes selected, the lead path is the one that was selected last.
        TreePath path = getTree().getLeadSelectionPath();
        if (path == null) {
            return;
        }
        Object selectedNode = path.getLastPathComponent();
        // Enter on a group or component node does nothing and is not consumed, so other key
        // handling still sees it.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && selectedNode instanceof MemberNode) {
            step.myWizard.doOKAction();
            e.consume();
        }
    }

    @Override
    protected boolean onDoubleClick(MouseEvent e) {
        // The closest path exists even for a click below the last row; the OK action depends on
        // the step having a handler, not on which node was clicked.
        TreePath path = getTree().getClosestPathForLocation(e.getX(), e.getY());
        if (path != null && step.getHandlerInfo() != null) {
            step.myWizard.doOKAction();
            return true;
        }
        return false;
    }

    @Override
    public void selectionChanged(TreeSelectionEvent e) {
        // Finish is enabled only when the step resolves a handler from the selection; the last
        // flag is true when the wizard has a single step.
        boolean canFinish = step.getHandlerInfo() != null;
        step.myWizard.updateButtons(true, canFinish, step.myWizard.getStepCount() == 1);

        // Documentation is refreshed on every selection change, including one that clears the
        // selection.
        step.updateDocumentation();
    }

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

                    // delegate is the HandlerInfo that the MemberNode wraps.
                    HandlerInfo handlerInfo = node.delegate;
                    renderHandlerInfo(this, handlerInfo);

                } else if (value instanceof GroupNode) {
                    GroupNode groupNode = (GroupNode) value;

                    SpeedSearchUtil.appendFragmentsForSpeedSearch(step.myTree,
                            groupNode.getCaption(),
                            SimpleTextAttributes.REGULAR_ATTRIBUTES,
                            false,
                            this);

                    setIcon(groupNode.getIcon());
                } else if (value instanceof ComponentNode) {
                    ComponentNode componentNode = (ComponentNode) value;

                    SimpleTextAttributes attributes = SimpleTextAttributes.REGULAR_ATTRIBUTES;

                    SpeedSearchUtil.appendFragmentsForSpeedSearch(step.myTree,
                            componentNode.componentId,
                            attributes,
                            false,
                            this);

                    // Keeps the text after the last dot: "a.b.Button" gives "Button"; a name
                    // without a dot gives lastIndexOf -1, start 0 and the whole name.
                    String className = componentNode.componentClass.substring(
                            componentNode.componentClass.lastIndexOf('.') + 1);

                    // Shown after the id in gray italics, e.g. "okBtn (Button)".
                    SpeedSearchUtil.appendFragmentsForSpeedSearch(step.myTree,
                            " (" + className + ")",
                            SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES,
                            false,
                            this);

                    setIcon(componentNode.getIcon());
                }
            }
        };
    }

    /**
     * An InstallPoint renders as subject, " - " and the short delegate class with the
     * overridden-method icon; a Subscription renders as its short event class with the event icon;
     * any other HandlerInfo adds no text or icon.
     */
    final void renderHandlerInfo(ColoredTreeCellRenderer cellRenderer, HandlerInfo handlerInfo) {
        if (handlerInfo instanceof InstallPoint) {
            InstallPoint installPoint = (InstallPoint) handlerInfo;

            SpeedSearchUtil.appendFragmentsForSpeedSearch(step.myTree,
                    installPoint.getSubject(),
                    SimpleTextAttributes.REGULAR_ATTRIBUTES,
                    false,
                    cellRenderer);

            SpeedSearchUtil.appendFragmentsForSpeedSearch(step.myTree,
                    " - ",
                    SimpleTextAttributes.REGULAR_ATTRIBUTES,
                    false,
                    cellRenderer);

            SpeedSearchUtil.appendFragmentsForSpeedSearch(step.myTree,
                    installPoint.getDelegateShortClassName(),
                    SimpleTextAttributes.REGULAR_ATTRIBUTES,
                    false,
                    cellRenderer);

            cellRenderer.setIcon(AllIcons.General.OverridenMethod);

        } else if (handlerInfo instanceof Subscription) {
            Subscription subscription = (Subscription) handlerInfo;

            SpeedSearchUtil.appendFragmentsForSpeedSearch(step.myTree,
                    subscription.getEventShortClassName(),
                    SimpleTextAttributes.REGULAR_ATTRIBUTES,
                    false,
                    cellRenderer);

            cellRenderer.setIcon(CubaIcons.EVENT_ICON);
        }
    }
}
