/*
 * Edits a property as a checkbox in a table cell. setProperty shows the box checked only when the
 * stored value equals Boolean.TRUE. Each click saves the new state and ends the edit at once
 * through the listener.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdBooleanEditor extends BaseComponentEditor {

    private final JPanel myPanel;
    private final JCheckBox myCheckBox = new JBCheckBox();
    /**
     * Holds the property's raw value, possibly null, until the first click; after that it is a
     * Boolean.
     */
    private Object myValue;

    public static SdTableCellEditor createForTable() {
        SdTableCellEditor editor = new SdTableCellEditor();
        editor.init(new SdBooleanEditor(editor));
        return editor;
    }

    private SdBooleanEditor(SdEditingListener listener) {
        super(listener);
        myCheckBox.addActionListener(this::checkBoxChanged);
        myPanel = new JBPanel(new BorderLayout());
        // The panel, not the bare checkbox, is the editor component; BEFORE_LINE_BEGINS keeps the
        // box at its preferred width at the leading edge.
        myPanel.add(myCheckBox, BorderLayout.BEFORE_LINE_BEGINS);
    }

    private void checkBoxChanged(ActionEvent e) {
        myValue = myCheckBox.isSelected();
        stopEditing(myValue);
    }

    @Override
    @NotNull
    public JComponent getComponent() {
        return myPanel;
    }

    @Override
    @Nullable
    public Object getValue() {
        return myValue;
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem p) {
        super.setProperty(p);
        myValue = myPropertyItem.getValue();
        // A null or non-Boolean value shows unchecked, but myValue keeps it unchanged until a
        // click.
        myCheckBox.setSelected(Boolean.TRUE.equals(myValue));
    }
}
