/*
 * Panel that edits a list of strings. It shows a label and an add button on one row, then a
 * vertical stack of ListEntry rows. The list field and listPanel change together, so their order
 * matches, and getValues reads each entry's current text.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.panels.VerticalLayout;
import com.intellij.util.IconUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;

import static com.telsaria.studio.backend.msg.DbFirstResourceBundle.message;

class ExcludedList extends JPanel {
  final SettingsDialog dialog;
  private List<ListEntry> list;
  private JPanel listPanel;

  public ExcludedList(SettingsDialog dialog, List<String> names) {
    super(new StudioMigLayout());
    this.dialog = dialog;

    add(new JBLabel(message("SettingsDialog.excludeMappingColumn")), new CC().width("100%"));
    JButton b = new JButton(IconUtil.getAddIcon());
    b.addActionListener((e) -> {
      // Adds an empty entry, then calls updateUI so the newly added component is laid out and
      // painted.
      addEntry("");
      updateUI();
    });
    add(b, new CC().wrap());

    listPanel = new JPanel(new VerticalLayout(0));
    add(listPanel, new CC().span().width("100%"));

    list = new ArrayList<>();
    for (String name : names) {
      // The initial entries are added without updateUI because the panel is still being built.
      addEntry(name);
    }
  }

  public void removeEntry(ListEntry listEntry) {
    // Removing from both keeps the values list and the visible rows in step.
    list.remove(listEntry);
    listPanel.remove(listEntry);
    updateUI();
  }

  public List<String> getValues() {
    // Includes entries left empty, in display order.
    return list.stream().map(ListEntry::getValue).collect(Collectors.toList());
  }

  private void addEntry(String string) {
    ListEntry entry = new ListEntry(this, this, string);
    list.add(entry);
    listPanel.add(entry);
  }
}
