/*
 * Shows one checkbox per action type known to the owning editor, two per row, and reports which
 * ones the user ticked. init must run after the editor's allActionTypes list is filled, because it
 * rebuilds the boxes from that list.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JPanel;

import net.miginfocom.layout.LC;

class ActionsPanel extends JPanel {
    final TableInitEditor editor;
    public ActionsPanel(TableInitEditor editor) {
        super(new StudioMigLayout(new LC().insets("0px").fill().wrapAfter(2)));
        this.editor = editor;
        if (UIUtil.isUnderDarcula()) {
            setBorder(JBUI.Borders.empty(3, 3, 3, 0));
        }
    }

    /**
     * Removes the earlier boxes first, so calling it again on each activation does not stack up
     * duplicates.
     */
    public void init() {
        removeAll();
        for(String actionType : editor.allActionTypes) {
            JBCheckBox actionCb = new JBCheckBox(actionType);
            actionCb.setName(actionType);
            add(actionCb);
        }
    }

    /**
     * Each checkbox's name holds its action type, so the names of ticked boxes are collected in
     * panel order; the linked set drops repeats and keeps that order.
     */
    public Collection<String> getSelectedActions() {
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < getComponentCount(); i++) {
            Component comp = getComponent(i);
            if (comp instanceof JBCheckBox && ((JBCheckBox) comp).isSelected()) {
                result.add(comp.getName());
            }
        }
        return result;
    }
}
