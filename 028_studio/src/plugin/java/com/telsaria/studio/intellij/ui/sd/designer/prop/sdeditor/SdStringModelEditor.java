/*
 * Edits a string property through a link in the table cell that opens a dialog of checkable
 * options. setProperty reads the item's value and labels the link empty or values, depending on
 * whether the text is blank. Clicking the link opens StringModelEditDialog. When the dialog is
 * confirmed, the returned text becomes this editor's value, editing stops with it, and getValue
 * then reports it.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdStringModelEditor extends BaseComponentEditor {

    public static final String VALUES="values";
    public static final String EMPTY="empty";

    private Project project;

    private final JPanel myPanel;

    private LinkLabel<SdStringModelEditor> editLink;

    private SdPropertyItem myPropertyItem;
    private String myValue;

    public static SdTableCellEditor createForTable(Project project){
        SdTableCellEditor editor=new SdTableCellEditor();
        editor.init(new SdStringModelEditor(editor,project));
        return editor;
    }

    private SdStringModelEditor(@NotNull SdEditingListener myListener,@NotNull Project project) {
        super(myListener);
        this.project=project;
        // The link has no icon, and setProperty replaces its text for each edited item.
        editLink=new LinkLabel(VALUES,null);
        LinkListener<SdStringModelEditor> listener=(linkLabel, context)->showDialog();
        editLink.setListener(listener,this);
        // Fixed scaled insets keep the link away from the cell edges.
        myPanel=new JBPanel(new BorderLayout()){
            @Override
            public Insets getInsets() {
                return JBUI.insets(1,2);
            }
        };
        myPanel.add(editLink,BorderLayout.LINE_START);
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return myPanel;
    }

    @Nullable
    @Override
    public Object getValue() {
        return myValue;
    }


    @Override
    public @NotNull SdPropertyItem getProperty() {
        return myPropertyItem;
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        this.myPropertyItem=propertyItem;
        // The property value must be a String or null; any other type fails this cast.
        myValue=(String)myPropertyItem.getValue();
        editLink.setText(StringUtils.isBlank(myValue)?EMPTY:VALUES);

    }

    private void showDialog() {
        StringModelEditDialog dlg = new StringModelEditDialog(
                project, myValue,myPropertyItem.getProperty(),value -> {
                    myValue=value;
                    stopEditing(value);
                });
        dlg.show();
    }

}
