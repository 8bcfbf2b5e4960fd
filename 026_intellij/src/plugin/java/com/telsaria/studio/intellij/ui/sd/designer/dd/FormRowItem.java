/*
 * Lays out a caption label and a subclass-supplied field on one row of a shared GridBag panel,
 * followed by an optional comment row beneath it. Several items attached to the same panel stack
 * downward because the next free row is stored on the panel itself. The field is built once in the
 * constructor, and the row is placed only when attachToGridBagPanel is called.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.intellij.ui.components.JBLabel;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * One row of a dialog's GridBag form: a caption label and the field that a subclass creates (in
 * createField, or createComponent), with an optional comment under the field. The row shows,
 * hides, enables and disables its label and field together.
 */
public abstract class FormRowItem<T extends JComponent> {

    /**
     * Client-property key on the parent panel holding the next free grid row, which every item
     * attached to that panel reads and advances.
     */
    private static final String NEXT_ROW_KEY = "FormRowItem.nextRow";

    public final T field;

    protected final JBLabel label;
    protected final JPanel parent;
    @Nullable
    private JBLabel commentLabel;

    public FormRowItem(String labelName, JPanel parent) {
        this.parent = parent;
        this.label = new JBLabel(labelName);
        // createField runs inside this constructor, before subclass field initializers, so an
        // override cannot rely on subclass fields.
        this.field = createField();
    }

    protected T createField() {
        return createComponent();
    }

    /**
     * Throws unless overridden, so a subclass must override createField or this method.
     */
    protected T createComponent() {
        throw new IllegalStateException("The row " + label.getText() + " creates no field");
    }

    @Nullable
    protected String getComment() {
        return null;
    }

    protected int getGridWidth() {
        return 1;
    }

    public void attachToGridBagPanel() {
        Object next = parent.getClientProperty(NEXT_ROW_KEY);
        // A missing or non-Integer property means this is the first item, starting at row 0.
        int row = next instanceof Integer ? (Integer) next : 0;

        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        labelConstraints.anchor = GridBagConstraints.LINE_START;
        labelConstraints.insets = new Insets(2, 0, 2, 8);
        parent.add(label, labelConstraints);

        GridBagConstraints fieldConstraints = new GridBagConstraints();
        fieldConstraints.gridx = 1;
        fieldConstraints.gridy = row;
        fieldConstraints.gridwidth = getGridWidth();
        fieldConstraints.weightx = 1;
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldConstraints.insets = new Insets(2, 0, 2, 0);
        parent.add(field, fieldConstraints);
        label.setLabelFor(field);
        // For example, a first item with no comment leaves 1 stored, and a next item with a
        // comment fills rows 1 and 2, then stores 3.
        row++;

        String comment = getComment();
        if (comment != null) {
            commentLabel = new JBLabel(comment);
            // The comment label is disabled so it renders greyed, and setEnabled does not change
            // it.
            commentLabel.setEnabled(false);
            GridBagConstraints commentConstraints = new GridBagConstraints();
            commentConstraints.gridx = 1;
            commentConstraints.gridy = row;
            commentConstraints.gridwidth = getGridWidth();
            commentConstraints.anchor = GridBagConstraints.LINE_START;
            parent.add(commentLabel, commentConstraints);
            row++;
        }
        parent.putClientProperty(NEXT_ROW_KEY, row);
    }

    public boolean isVisible() {
        // Visibility and enabled state are read from the field alone.
        return field.isVisible();
    }

    public void setVisible(boolean visible) {
        label.setVisible(visible);
        field.setVisible(visible);
        if (commentLabel != null) {
            commentLabel.setVisible(visible);
        }
    }

    public boolean isEnabled() {
        return field.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        label.setEnabled(enabled);
        field.setEnabled(enabled);
    }
}
