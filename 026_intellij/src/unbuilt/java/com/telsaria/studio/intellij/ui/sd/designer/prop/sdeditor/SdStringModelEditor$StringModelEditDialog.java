/*
 * Edits a space-separated string of option values in a text area kept in step with a list of check
 * boxes. Options exist only for the browser frame allows and sandbox properties, taken from the
 * Allow and Sandbox enums; any other property gets an empty list. Ticking a box rewrites the text
 * from the ticked items, and leaving the text area re-ticks the boxes from what was typed. OK
 * passes the text area's content to the listener.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.Allow;
import com.telsaria.studio.ui.util.Model;
import com.telsaria.studio.ui.util.Sandbox;
import com.telsaria.studio.ui.util.StringModelHelper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.CheckBoxList;
import com.intellij.ui.components.JBTextArea;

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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

class SdStringModelEditor$StringModelEditDialog extends CubaDialogWrapper {

    private CheckBoxList<Model> optionsList;
    private DefaultListModel<JCheckBox> listModel;
    JBTextArea valueField;
    private Consumer<String> commitListener;
    private StringModelHelper stringModelHelper;

    SdStringModelEditor$StringModelEditDialog(Project project, String value, ComponentProperty property,
                                              Consumer<String> commitListener) {
        super(project);
        this.commitListener = commitListener;
        // init calls createCenterPanel, which creates valueField and the check box list; both are
        // used right below, so init must come first.
        this.init();
        this.setTitle(StringUtils.capitalize(property.getProperty()));

        Map<String, Model> optionsMap = new LinkedHashMap<>();
        if (property == GuiComponentProperties.BROWSER_FRAME_ALLOWS) {
            // toSortedMap orders the options by their value string before they are copied into the
            // insertion-ordered map.
            optionsMap.putAll(StreamEx.of(Allow.values()).toSortedMap(Allow::getValue, v -> v));
        } else if (property == GuiComponentProperties.BROWSER_FRAME_SANDBOX) {
            optionsMap.putAll(StreamEx.of(Sandbox.values()).toSortedMap(Sandbox::getValue, v -> v));
        }

        // The helper must exist before initOptionsList runs, both here and in the focus listener.
        this.stringModelHelper = new StringModelHelper(optionsMap);
        this.valueField.setText(value);
        // re-sync the check boxes with manually edited text
        this.valueField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                initOptionsList(valueField.getText());
            }
        });

        initOptionsList(value);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        listModel = new DefaultListModel<>();
        optionsList = new CheckBoxList<>(listModel);
        // Any toggle replaces the whole text with the ticked values, so typed words that match no
        // option are dropped.
        optionsList.setCheckBoxListListener((index, value) -> valueField.setText(getStringValue()));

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
     * Clears the list and adds every option again, ticking each one whose model the helper parses
     * out of the given text.
     */
    final void initOptionsList(String value) {
        Collection<? extends Model> models = stringModelHelper.getModelValues(value);

        listModel.removeAllElements();
        for (Model m : stringModelHelper.values()) {
            optionsList.addItem(m, m.getValue(), models.contains(m));
        }
    }

    /**
     * Collects ticked items in list order and joins their values with single spaces, so ticked a
     * and c give "a c"; with nothing ticked the result is empty.
     */
    private String getStringValue() {
        List<Model> models = new ArrayList<>();

        for (int i = 0; i < listModel.getSize(); i++) {
            Model item = optionsList.getItemAt(i);
            if (item != null && optionsList.isItemSelected(item))
                models.add(item);
        }
        String strValue = StreamEx.of(models)
                .map(Model::getValue)
                .joining(" ");
        return strValue;
    }

    @Override
    protected void doOKAction() {
        // The text area is committed as it stands, not rebuilt from the boxes, so typing done
        // since the last toggle is kept.
        commitListener.accept(valueField.getText());
        super.doOKAction();
    }
}
