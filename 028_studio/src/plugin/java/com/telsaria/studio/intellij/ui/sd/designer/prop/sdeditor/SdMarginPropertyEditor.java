/*
 * Edits a component's margin through a link label that shows the margin string. Clicking the label
 * pops up five checkboxes, one for all sides plus one per side. Each toggle updates the shared
 * MarginInfo, re-syncs every checkbox from it and refreshes the label. getValue serialises that
 * MarginInfo through MarginComponentProperty, and setProperty parses the incoming string back into
 * it.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.prop.MarginComponentProperty;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.ui.CheckBoxList;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.util.ui.JBUI;
import com.vaadin.shared.ui.MarginInfo;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdMarginPropertyEditor extends BaseComponentEditor {
    /**
     * These strings are both checkbox labels and selection keys; their order in the list built
     * below gives the indexes the checkbox listener switches on.
     */
    private static final String ENABLED = "enabled";
    private static final String TOP = "top";
    private static final String RIGHT = "right";
    private static final String BOTTOM = "bottom";
    private static final String LEFT = "left";

    private final JPanel myPanel;

    private LinkLabel<SdMarginPropertyEditor> editLink;

    /**
     * Single source of truth for the edited margin; the checkboxes and label are always redrawn
     * from it, never the other way round.
     */
    private MarginInfo value = new MarginInfo(false);

    private CheckBoxList<String> optionsList;

    private JPanel popupContentPanel;

    public static SdTableCellEditor createForTable() {
        SdTableCellEditor tableEditor = new SdTableCellEditor();
        tableEditor.init(new SdMarginPropertyEditor(tableEditor));
        return tableEditor;
    }

    private SdMarginPropertyEditor(@NotNull SdEditingListener listener) {
        super(listener);

        // The placeholder text stays until setProperty supplies the real value.
        editLink = new LinkLabel<>("unknown", null);
        editLink.setListener((aSource, aLinkData) -> {
            showPopup();
        }, this);

        myPanel = new JBPanel(new BorderLayout()) {
            @Override
            public Insets getInsets() {
                return JBUI.insets(1, 2);
            }
        };
        myPanel.add(editLink, BorderLayout.BEFORE_LINE_BEGINS);

        DefaultListModel<JCheckBox> dataModel = new DefaultListModel<>();
        optionsList = new CheckBoxList<String>(dataModel) {
            @Override
            public Insets getInsets() {
                return JBUI.insets(2, 2, 2, 4);
            }
        };

        // Adding in this order gives the indexes 0 for enabled, then 1 to 4 for top, right, bottom
        // and left.
        for (String item : Arrays.asList(ENABLED, TOP, RIGHT, BOTTOM, LEFT)) {
            optionsList.addItem(item, item, false);
        }
        // Index 0 sets all four sides at once; each other index changes one side and keeps the
        // rest. Example: with all sides off, checking top gives setMargins(true, false, false,
        // false), and enabled stays unchecked because not every side is set.
        optionsList.setCheckBoxListListener((index, value1) -> {
            switch (index) {
                case 0:
                    value.setMargins(value1);
                    break;
                case 1:
                    value.setMargins(value1, value.hasRight(), value.hasBottom(), value.hasLeft());
                    break;
                case 2:
                    value.setMargins(value.hasTop(), value1, value.hasBottom(), value.hasLeft());
                    break;
                case 3:
                    value.setMargins(value.hasTop(), value.hasRight(), value1, value.hasLeft());
                    break;
                case 4:
                    value.setMargins(value.hasTop(), value.hasRight(), value.hasBottom(), value1);
                    break;
            }
            // Needed because one toggle can change other boxes: enabled flips all four sides, and
            // turning the last side on or off changes enabled.
            updateSelection();
            // Shows the serialised form of the new value, the same string getValue returns to the
            // table.
            editLink.setText(getValue());
        });

        popupContentPanel = new JBPanel(new BorderLayout());
        popupContentPanel.add(optionsList, BorderLayout.CENTER);
    }

    @Override
    @NotNull
    public JComponent getComponent() {
        return myPanel;
    }

    @Override
    @Nullable
    public String getValue() {
        return MarginComponentProperty.getStringValue(value);
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);

        // Assumes the item's value is a String or null.
        String stringValue = (String) propertyItem.getValue();
        // With a null value, the MarginInfo, link text and checkboxes are reset to all margins off.
        if (stringValue != null) {
            value = MarginComponentProperty.getMarginInfo(stringValue);
            // Shows the incoming string as given rather than the re-serialised MarginInfo.
            editLink.setText(stringValue);
            updateSelection();
        } else {
            value = new MarginInfo(false);
            editLink.setText(getValue());
            updateSelection();
        }
    }

    private void updateSelection() {
        // Enabled is checked only when all four sides are set.
        optionsList.setItemSelected(ENABLED, value.hasAll());
        optionsList.setItemSelected(TOP, value.hasTop());
        optionsList.setItemSelected(RIGHT, value.hasRight());
        optionsList.setItemSelected(BOTTOM, value.hasBottom());
        optionsList.setItemSelected(LEFT, value.hasLeft());
    }

    private void showPopup() {
        // A new popup is built on each click around the same content panel, with the checkbox list
        // as its preferred focus component.
        JBPopup popup = JBPopupFactory.getInstance()
                .createComponentPopupBuilder(popupContentPanel, optionsList)
                .createPopup();
        popup.showUnderneathOf(editLink);
    }
}
