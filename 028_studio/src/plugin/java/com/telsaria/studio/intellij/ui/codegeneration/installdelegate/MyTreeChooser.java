/*
 * Supplies the tree for the install-point step. Points are grouped under one node per Target, and
 * a point with a dotted component id sits under a chain of component nodes. User actions go back
 * to the step: a selection change refreshes the wizard's buttons and the documentation, while
 * Enter on a member, or a double-click while a member is selected, triggers the wizard's OK
 * action.
 */
package com.telsaria.studio.intellij.ui.codegeneration.installdelegate;

import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.ui.TreeChooser;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ReadAction;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.speedSearch.SpeedSearchUtil;
import com.intellij.util.containers.FactoryMap;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

class MyTreeChooser extends TreeChooser<InstallPoint> {

    final ChooseInstallPointStep step;

    public MyTreeChooser(ChooseInstallPointStep step) {
        this.step = step;
        // Discontiguous selection lets the user pick several points at once, which
        // getInstallPoints returns together.
        setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    }

    @Override
    protected Node getRootNode(Collection<InstallPoint> installPoints) {
        // The tree is built inside a platform read action, so any model reads made by the
        // InstallPoint getters run under the read lock.
        return ReadAction.compute(() -> {
            Node rootNode = new Node();
            // Group nodes are created lazily on first lookup. Only targets that actually have
            // points get a node, and groups appear in the order their first point is met.
            Map<Target, GroupNode> groupNodes = FactoryMap.create(key -> createGroupNode(rootNode, key));
            for (InstallPoint method : installPoints) {
                GroupNode targetNode = groupNodes.get(method.getTarget());
                MemberNode memberNode = new MemberNode(method);
                // A blank or null id hangs the member directly under its group. An id such as
                // "a.b" places it group → a → b → member.
                if (StringUtils.isNotBlank(method.getComponentId())) {
                    getParentNodeRecursive(targetNode, null, method.getComponentId()).add(memberNode);
                } else {
                    targetNode.add(memberNode);
                }
            }
            return rootNode;
        });
    }

    // Walks a dotted component id, creating a component node for each segment as needed
    private ComponentNode getParentNodeRecursive(GroupNode groupNode, ComponentNode parentNode, String componentId) {
        // Example "tabs.main.ok": "tabs" is looked up on the group, and the recursion continues
        // with "main.ok" from that node. Then "ok" has a single token, so its node is returned as
        // the member's parent.
        String[] tokens = componentId.split("\\.");
        ComponentNode node = parentNode == null
                ? groupNode.componentNodes.get(tokens[0])
                : parentNode.componentNodes.get(tokens[0]);
        if (tokens.length == 1) {
            return node;
        } else {
            return getParentNodeRecursive(groupNode, node, componentId.substring(componentId.indexOf(".") + 1));
        }
    }

    @Override
    protected void keyPressed(KeyEvent e) {
        // Uses the lead path, the one holding focus, while getInstallPoint looks at the last path
        // in the selection array.
        TreePath selectionPath = getTree().getLeadSelectionPath();
        if (selectionPath == null) {
            return;
        }

        final Object lastComponent = selectionPath.getLastPathComponent();

        // Enter on a group or component node is not consumed, so the tree keeps its default
        // handling there.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            if (lastComponent instanceof MemberNode) {
                step.myWizard.doOKAction();
                e.consume();
            }
        }
    }

    @Override
    protected boolean onDoubleClick(MouseEvent e) {
        final TreePath path = getTree().getClosestPathForLocation(e.getX(), e.getY());
        if (path == null) {
            return false;
        }
        // The current selection decides the outcome; the clicked path only has to exist.
        if (step.getInstallPoint() != null) {
            // it's mean that current selection is right and user wants to choose it
            step.myWizard.doOKAction();
            return true;
        }
        return false;
    }

    @Override
    public void selectionChanged(TreeSelectionEvent e) {
        final boolean isSelected = step.getInstallPoint() != null;
        // Passes whether a member is selected and whether the wizard has a single step, which is
        // true only in the fixed-class form.
        step.myWizard.updateButtons(true, isSelected, step.myWizard.getStepCount() == 1);

        step.updateDocumentation();
    }

    @Override
    protected TreeCellRenderer getTreeCellRenderer() {
        // Members show subject and delegate class with a method icon, groups show their caption,
        // and component nodes show their id with a tag icon.
        return new ColoredTreeCellRenderer() {
            @Override
            public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected,
                                              boolean expanded, boolean leaf, int row, boolean hasFocus) {
                if (value instanceof MemberNode) {
                    Object userObject = ((MemberNode) value).delegate;

                    final InstallPoint installPoint = (InstallPoint) userObject;
                    renderInstallPoint(this, installPoint);
                } else if (value instanceof GroupNode) {
                    append(((GroupNode) value).getCaption());
                } else if (value instanceof ComponentNode) {
                    append(((ComponentNode) value).componentId);
                    setIcon(AllIcons.Nodes.Tag);
                }
            }
        };
    }

    /**
     * Each fragment goes through speed-search highlighting against the step's tree, so the parts
     * matching the typed search text are marked.
     */
    final void renderInstallPoint(ColoredTreeCellRenderer renderer, InstallPoint installPoint) {
        SpeedSearchUtil.appendFragmentsForSpeedSearch(step.myTree,
                installPoint.getSubject(), SimpleTextAttributes.REGULAR_ATTRIBUTES,
                false, renderer);
        SpeedSearchUtil.appendFragmentsForSpeedSearch(step.myTree, " - ", SimpleTextAttributes.REGULAR_ATTRIBUTES, false, renderer);
        SpeedSearchUtil.appendFragmentsForSpeedSearch(step.myTree,
                installPoint.getDelegateShortClassName(), SimpleTextAttributes.REGULAR_ATTRIBUTES,
                false, renderer);
        renderer.setIcon(AllIcons.General.OverridenMethod);
    }

    /**
     * Invoked through the FactoryMap the first time a target is looked up; the node is both given
     * the root as parent and added to the root's children.
     */
    private static GroupNode createGroupNode(Node rootNode, Target target) {
        GroupNode groupNode = new GroupNode(rootNode, target);
        rootNode.add(groupNode);
        return groupNode;
    }
}
