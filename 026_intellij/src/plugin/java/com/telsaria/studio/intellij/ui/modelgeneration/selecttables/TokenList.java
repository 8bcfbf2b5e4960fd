/*
 * An editable list of strings under a title, with an add button that appends an empty row and a
 * vertical panel holding the rows. Each row can be removed through removeEntry, and getValues
 * reads the rows back.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.panels.VerticalLayout;
import com.intellij.util.IconUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;

public class TokenList extends StudioMigPanel {

    /**
     * Kept in the same order as the rows in listPanel, so both must change together.
     */
    private final List<ListEntry> list = new ArrayList<>();

    private JPanel listPanel;

    public TokenList(String title, Collection<String> content) {
        add(new JBLabel(title), new CC().width("100%"));

        JButton addButton = new JButton(IconUtil.getAddIcon());
        addButton.addActionListener(e -> {
            // updateUI runs here and not in addEntry, so the constructor's initial rows are added
            // without a refresh.
            addEntry("");
            updateUI();
        });
        add(addButton, new CC().wrap());

        listPanel = new JPanel(new VerticalLayout(0));
        add(listPanel, new CC().span().width("100%"));

        content.forEach(this::addEntry);
    }

    public void removeEntry(ListEntry entry) {
        list.remove(entry);
        listPanel.remove(entry);
        updateUI();
    }

    /**
     * Reads the rows in display order and drops empty ones, so a row that was added but never
     * filled does not reach the result.
     */
    public List<String> getValues() {
        return list.stream()
                .map(ListEntry::getValue)
                .filter(StringUtil::isNotEmpty)
                .collect(Collectors.toList());
    }

    private void addEntry(String value) {
        ListEntry entry = new ListEntry(this, this, value);
        list.add(entry);
        listPanel.add(entry);
    }
}
