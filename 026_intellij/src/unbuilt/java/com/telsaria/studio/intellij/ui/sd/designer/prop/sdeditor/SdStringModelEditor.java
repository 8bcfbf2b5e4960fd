/*
 * Edits a space-separated string property through a link label that reads "empty" when the value
 * is blank and "values" otherwise. Clicking the link opens a dialog with a free-text area above a
 * checkbox list of known options, chosen by whether the property is the browser-frame allows or
 * sandbox property. Ticking a box rewrites the text from the ticked options, and leaving the text
 * area re-ticks the boxes from the text. OK passes the text back, which becomes the editor value
 * and ends table editing; cancelling leaves the value unchanged.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.Allow;
import com.telsaria.studio.ui.util.Model;
import com.telsaria.studio.ui.util.Sandbox;
import com.telsaria.studio.ui.util.StringModelHelper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.CheckBoxList;
import com.intellij.ui.components.JBTextArea;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.components.labels.LinkListener;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdStringModelEditor extends BaseComponentEditor {

    public static final String VALUES = "values";
    public static final String EMPTY = "empty";

    private Project project;
    private final JPanel myPanel;
    private LinkLabel<SdStringModelEditor> editLink;

    private SdPropertyItem myPropertyItem;
    private String myValue;


    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor cellEditor = new SdTableCellEditor();
        cellEditor.init(new SdStringModelEditor(cellEditor, project));
        return cellEditor;
    }



    private SdStringModelEditor(@NotNull SdEditingListener myListener, @NotNull Project project) {
        super(myListener);
        this.project = project;

        editLink = new LinkLabel<>(VALUES, null);
        LinkListener<SdStringModelEditor> linkListener = (linkLabel, linkEditor) -> showDialog();
        editLink.setListener(linkListener, this);

        // Forwarding focus to the link lets the table cell's focus request land on the one
        // clickable element.
        myPanel = new JPanel(new BorderLayout()) {
            @Override
            public void requestFocus() {
                editLink.requestFocus();
            }
        };
        myPanel.add(editLink, BorderLayout.BEFORE_LINE_BEGINS);
    }

    @Override
    @NotNull
    public JComponent getComponent() {
        return myPanel;
    }

    @Override
    @Nullable
    public Object getValue() {
        return myValue;
    }

    @Override
    @NotNull
    public SdPropertyItem getProperty() {
        return myPropertyItem;
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        myPropertyItem = propertyItem;
        // The property value must be a String or null, or the cast throws; blank covers null,
        // empty and whitespace-only text.
        myValue = (String) myPropertyItem.getValue();
        editLink.setText(StringUtils.isBlank(myValue) ? EMPTY : VALUES);
    }

    private void showDialog() {
        StringModelEditDialog dialog = new StringModelEditDialog(project, myValue, myPropertyItem.getProperty(),
                (value) -> {myValue = value; stopEditing(value);});
        dialog.show();


    }


    static class StringModelEditDialog extends CubaDialogWrapper {
        private CheckBoxList<Model> optionsList;
        private DefaultListModel<JCheckBox> listModel;
        JBTextArea valueField;
        private StringModelHelper stringModelHelper;
        private Consumer<String> commitListener;

        StringModelEditDialog(Project project, String value, ComponentProperty property, Consumer<String> commitListener) {
            super(project);

            this.commitListener = commitListener;

            // DialogWrapper.init builds the center panel, so valueField, listModel and optionsList
            // exist only after this call; setting text before it would throw.
            init();
            setTitle(StringUtils.capitalize(property.getProperty()));
            // Options are sorted by their string value, and the LinkedHashMap keeps that order for
            // the checkbox list. For any other property the map stays empty, so only the text area
            // is shown.
            Map<String, Model> itemsMap = new LinkedHashMap<>();
            if (property == GuiComponentProperties.BROWSER_FRAME_ALLOWS) {
                itemsMap.putAll(StreamEx.of(Allow.values()).toSortedMap(Allow::getValue, v -> v));
            } else if (property == GuiComponentProperties.BROWSER_FRAME_SANDBOX) {
                itemsMap.putAll(StreamEx.of(Sandbox.values()).toSortedMap(Sandbox::getValue, v -> v));
            }
            stringModelHelper = new StringModelHelper(itemsMap);
            valueField.setText(value);
            valueField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    // Whitespace is collapsed and trimmed before parsing, so hand-typed text with
                    // extra spaces still ticks the matching boxes.
                    initOptionsList(StringUtils.normalizeSpace(valueField.getText()));
                }
            });

            // The initial value is parsed as given, without the whitespace normalisation used on
            // focus loss.
            initOptionsList(value);
        }


        @Nullable
        @Override
        protected JComponent createCenterPanel() {
            listModel = new DefaultListModel<>();
            optionsList = new CheckBoxList<Model>(listModel);
            optionsList.setCheckBoxListListener((index, value) -> {
                valueField.setText(getStringValue());
            });
            valueField = new JBTextArea(4, 40);
            valueField.setEditable(true);

            valueField.setLineWrap(true);
            valueField.setWrapStyleWord(true);


            JPanel panel = new StudioMigPanel();
            panel.add(valueField, new CC().wrap());
            panel.add(optionsList, new CC().gapBefore("2px").growX());
            return panel;
        }

        /**
         * Rebuilds the whole list rather than updating ticks, so each known option appears once in
         * helper order, ticked only if the helper finds it in the text.
         */
        final void initOptionsList(String value) {
            Collection<Model> checkedItems = stringModelHelper.getModelValues(value);

            listModel.removeAllElements();
            for (Model model : stringModelHelper.values()) {
                optionsList.addItem(model, model.getValue(), checkedItems.contains(model));
            }

        }

        /**
         * Collects ticked options in list order and joins their values with single spaces; with
         * options "a", "b", "c" and only "a" and "c" ticked, the result is "a c". No ticks gives
         * an empty string.
         */
        private String getStringValue() {
            List<Model> selectedItems = new ArrayList<>();
            for (int i = 0; i < listModel.getSize(); i++) {
                Object item = optionsList.getItemAt(i);
                if (item != null && optionsList.isItemSelected((Model)item)) {
                    selectedItems.add((Model)item);
                }
            }
            return StreamEx.of(selectedItems).map(Model::getValue).joining(" ");
        }

        @Override
        protected void doOKAction() {
            // The text area content is committed as typed, not rebuilt from the ticks, so
            // hand-entered values the list does not know are kept.
            commitListener.accept(valueField.getText());
            super.doOKAction();
        }


    }
}
