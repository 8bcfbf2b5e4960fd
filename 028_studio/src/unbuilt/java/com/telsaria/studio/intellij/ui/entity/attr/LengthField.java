/*
 * Pairs a length text field with a check box, labelled by the lengthFieldUnlimited message, where
 * blank text means no limit. Checking the box disables and clears the text, and unchecking it
 * refills blank text with 255. Editing the text sets the box to match whether the text is blank,
 * and the flag stops programmatic text writes from doing so.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTextField;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LengthField extends JPanel {

    private final JBTextField textField;
    final JCheckBox checkBox;
    boolean checkBoxChanging; //prevent changing checkBox value from textField handlers


    public LengthField(JBTextField textField) {
        // The first column, which holds the text field, gets grow priority 200, so it takes extra
        // width before the check box column.
        super(new StudioMigLayout(
                new LC().insets("0px").fill(),
                new AC().growPrio(200, 0)));
        this.textField = textField;
        boolean blank = StringUtils.isBlank(textField.getText());
        add(textField, new CC().growX());
        initTextField(blank);

        checkBox = new JBCheckBox(EntityResourceBundle.message("AttributePropertiesPanel.lengthFieldUnlimited"));
        add(checkBox);
        checkBox.addActionListener(e -> {
            boolean isChecked = checkBox.isSelected();
            initTextField(isChecked);

            if (isChecked) {
                setValueWithoutListeners("");
            }
            else {
                if (StringUtils.isBlank(textField.getText())) {
                    // 255 is restored when the box is unchecked with nothing typed; text that is
                    // not blank is kept as it is.
                    setValueWithoutListeners(String.valueOf(255));
                }
            }
        });
        //if text field is blank => check checkBox
        checkBox.setSelected(blank);

        textField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                if (checkBoxChanging) return;

                // Selecting the box here likewise skips the action listener, so erasing the text
                // checks the box but leaves the text field enabled.
                checkBox.setSelected(StringUtils.isBlank(textField.getText()));
            }
        });
    }

    private void initTextField(boolean clean) {
        textField.setEnabled(!clean);
        textField.getEmptyText().setText(clean ? EntityResourceBundle.message("AttributePropertiesPanel.lengthFieldUnlimited") : "");
    }

    /**
     * The finally block resets the flag even if setText throws, so later user edits still update
     * the box.
     */
    private void setValueWithoutListeners(String value) {
        try {
            checkBoxChanging = true;
            textField.setText(value);
        }
        finally {
            checkBoxChanging = false;
        }
    }
}
