/*
 * Pairs a supplied text field with an "unlimited" checkbox, where a blank length means unlimited.
 * Ticking the box clears and disables the field, and unticking it on a blank field fills in 255.
 * Edits to the text keep the box in step the other way: emptying the text ticks it, and entering
 * text unticks it. The shared checkBoxChanging flag keeps text written by the checkbox handler
 * from being handled again by the document listener.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTextField;

import javax.swing.JCheckBox;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang.StringUtils;

public class LengthField extends StudioMigPanel {
    private final JBTextField textField;
    final JCheckBox checkBox;
    boolean checkBoxChanging;

    public LengthField(JBTextField textField) {
        super(new LC().insets("0px").fill(),
                new AC().growPrio(200, 0));

        this.textField = textField;

        // Read before any listener is attached, so the starting state comes from the text passed
        // in.
        boolean blank = StringUtils.isBlank(this.textField.getText());
        add(this.textField, new CC().growX());

        initTextField(blank);

        checkBox = new JBCheckBox(EntityResourceBundle.message("AttributePropertiesPanel.lengthFieldUnlimited"));
        add(checkBox);

        checkBox.addActionListener(event -> {
            boolean selected = checkBox.isSelected();
            initTextField(selected);

            if (selected) {
                setValueWithoutListeners("");
            } else if (StringUtils.isBlank(textField.getText())){
                // Unticking on an empty field puts a default length back instead of leaving the
                // field enabled but blank.
                setValueWithoutListeners(String.valueOf(255));
            }
        });
        // setSelected fires no action event, so the handler above does not run here;
        // initTextField(blank) has already set up the field.
        checkBox.setSelected(blank);

        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                onTextChange(e);
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                onTextChange(e);
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
            }

            private void onTextChange(DocumentEvent event) {
                // Skipped while setValueWithoutListeners writes text, so only user edits drive the
                // checkbox.
                if (!checkBoxChanging) {
                    String newValue = textField.getText();

                    if (StringUtils.isBlank(newValue) && !checkBox.isSelected()) {
                        checkBox.setSelected(true);
                        initTextField(true);
                    }else if (StringUtils.isNotBlank(newValue) && checkBox.isSelected()) {
                        checkBox.setSelected(false);
                        initTextField(false);
                    }
                }
            }
        });
    }

    private void initTextField(boolean unlimited) {
        textField.setEnabled(!unlimited);
        textField.getEmptyText().setText(unlimited
                ? EntityResourceBundle.message("AttributePropertiesPanel.lengthFieldUnlimited") : "");
    }

    private void setValueWithoutListeners(String value) {
        // The finally block resets the flag even if setText throws, so later edits still reach the
        // listener.
        try {
            checkBoxChanging = true;
            textField.setText(value);
        } finally {
            checkBoxChanging = false;
        }
    }
}
