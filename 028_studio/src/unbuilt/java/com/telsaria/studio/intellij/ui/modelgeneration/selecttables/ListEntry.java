/*
 * One row of an ExcludedList, made of a text field holding the initial string and a remove button
 * that asks the list to drop this row.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.intellij.ui.components.JBTextField;
import com.intellij.util.IconUtil;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

class ListEntry extends JPanel {
  private JBTextField textField;
  final ExcludedList owner;

  /**
   * ExcludedList passes itself for both owner and list.
   */
  public ListEntry(ExcludedList owner, ExcludedList list, String string) {
    super(new BorderLayout());
    this.owner = owner;
    textField = new JBTextField(string);
    add(textField, BorderLayout.CENTER);
    JButton b = new JButton(IconUtil.getRemoveIcon());
    b.addActionListener((e) -> {
      // ListEntry.this is needed because a bare this would not name the panel here.
      list.removeEntry(ListEntry.this);
    });
    add(b, BorderLayout.EAST);
  }

  public String getValue() {
    return textField.getText();
  }
}
