/*
 * A single editable row of a token list: a text field fills the center and a remove button on the
 * east asks the list given as the owner parameter to drop this row.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.intellij.ui.components.JBTextField;
import com.intellij.util.IconUtil;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

class ListEntry extends JPanel {

    private JBTextField textField;
    final TokenList owner;

    public ListEntry(final TokenList tokenList, final TokenList owner, String value) {
        super(new BorderLayout());
        this.owner = tokenList;

        textField = new JBTextField(value);
        add(textField, BorderLayout.CENTER);

        JButton removeButton = new JButton(IconUtil.getRemoveIcon());
        removeButton.addActionListener(e -> owner.removeEntry(this));
        add(removeButton, BorderLayout.EAST);
    }

    /**
     * Returns the raw field text, which is untrimmed and may be empty.
     */
    public String getValue() {
        return textField.getText();
    }
}
