/*
 * Edits an object-valued property from a table cell through a link instead of a text field.
 * setProperty loads the item's current value and sets the link caption, and getValue returns that
 * stored value. Clicking the link asks the property for a handler and passes it the stored value
 * with a commit listener tied to the layout designer.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cell editor of an object property (actions, columns, validators, ...): a link instead of a text
 * field. Clicking it opens the editor that the property creates for its component, and the value
 * changes only when that editor commits.
 */
public class SdObjectPropertyEditor extends BaseComponentEditor {

    /**
     * Fallback caption and the link's first text until setProperty sets the real caption.
     */
    public static final String EDIT = "edit";

    private final JPanel myPanel;

    final LinkLabel<SdObjectPropertyEditor> editLink;

    /**
     * Package-visible so a subclass can build the caption from it, as SdResourceEditor does.
     */
    Object myValue;

    public static SdTableCellEditor createForTable() {
        SdTableCellEditor editor = new SdTableCellEditor();
        editor.init(new SdObjectPropertyEditor(editor));
        return editor;
    }

    protected SdObjectPropertyEditor(@NotNull SdEditingListener myListener) {
        super(myListener);
        editLink = new LinkLabel(EDIT, null);
        // Both arguments are ignored; the link passes this editor as its context.
        LinkListener<SdObjectPropertyEditor> listener = (linkLabel, context) -> showEditor();
        editLink.setListener(listener, this);
        myPanel = new JBPanel(new BorderLayout()) {
            @Override
            public Insets getInsets() {
                // One pixel above and below, two at the sides, scaled for the screen.
                return JBUI.insets(1, 2);
            }
        };
        myPanel.add(editLink, BorderLayout.LINE_START);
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
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);
        // Must be set before the caption is computed, since an overriding getEditBtnCaption may
        // read myValue.
        myValue = myPropertyItem.getValue();
        editLink.setText(getEditBtnCaption());
    }

    /**
     * The caption the property gives for its component, "edit" when it gives none.
     */
    String getEditBtnCaption() {
        // Assumes the item's property is an ObjectComponentProperty; any other kind fails with a
        // ClassCastException.
        ObjectComponentProperty property = (ObjectComponentProperty) myPropertyItem.getProperty();
        String caption = property.getEditButtonCaption(myPropertyItem.getComponent());
        return caption != null ? caption : EDIT;
    }

    private void showEditor() {
        ObjectComponentProperty property = (ObjectComponentProperty) myPropertyItem.getProperty();
        ObjectPropertyHandler handler = property.createHandler(myPropertyItem.getComponent(),
                myPropertyItem.getScreen(), myPropertyItem.getCodeNavigator());
        // When the property gives no handler, clicking the link does nothing.
        if (handler != null) {
            handler.editProperty(myValue,
                    new PropertyCommitListenerWithComponentPropertyChanger(this, myPropertyItem.getLayoutDesigner()));
        }
    }
}
