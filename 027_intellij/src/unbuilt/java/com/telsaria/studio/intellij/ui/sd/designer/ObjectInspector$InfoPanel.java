package com.telsaria.studio.intellij.ui.sd.designer;

import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Header above the tabs: icon and caption on the left, the component's simple type name dimmed on
 * the right.
 */
class ObjectInspector$InfoPanel extends JPanel {
    private final JBLabel leftLabel;
    private final JBLabel rightLabel;

    public ObjectInspector$InfoPanel() {
        super();
        setLayout(new BorderLayout());
        setBorder(JBUI.Borders.empty(4));
        setBackground(new JBColor(0xfcfcfc, 0x313435));
        leftLabel = new JBLabel();
        add(leftLabel, BorderLayout.WEST);
        rightLabel = new JBLabel();
        rightLabel.setEnabled(false);
        add(rightLabel, BorderLayout.EAST);
    }

    /**
     * Clears all labels unless exactly one node is selected.
     */
    public void updateSelectedNode(ComponentHierarchy componentHierarchy) {
        ComponentTreeNode selectedNode = componentHierarchy.getSingleSelectedNode();
        if (selectedNode == null) {
            leftLabel.setIcon(null);
            leftLabel.setText(null);
            rightLabel.setText(null);
        } else {
            leftLabel.setIcon(selectedNode.getComponentIcon());
            leftLabel.setText(selectedNode.getCaption());
            String componentName = ComponentModelMapper.getComponentSimpleName(
                    selectedNode.getComponent());
            rightLabel.setText(componentName);
        }
    }
}
