/*
 * Edits a property by choosing from its options in a combo box, which is editable only for
 * NON_STRICT options. setProperty loads a map from option values to display strings and selects
 * the current value's string while a flag mutes the selection listener. A user selection is
 * checked through the property item. If it passes, the display string is mapped back to its option
 * value, or kept as typed text, and the edit ends through the listener. Validation messages go on
 * the combo through ComponentValidator, updated later on the event thread.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyOptionsHelper;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ComponentValidator;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.util.containers.ContainerUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdComboEditor extends BaseComponentEditor {
    private final ComboBox<String> myComboBox;

    private Object myValue;
    /**
     * Option value to display text; LinkedHashMap keeps the combo items in the order the helper
     * returned them.
     */
    private Map<Object, String> options = new LinkedHashMap<>();
    /**
     * Messages last shown on the combo, compared with the next validation result to find which
     * ones to clear.
     */
    private List<ValidationInfo> myInfo = new ArrayList<>();
    /**
     * True while setProperty refills the combo, whose item and selection changes fire action
     * events that must not end the edit.
     */
    private boolean activating = false;

    public static SdTableCellEditor createForTable() {
        SdTableCellEditor editor = new SdTableCellEditor();
        editor.init(new SdComboEditor(editor));
        return editor;
    }

    private SdComboEditor(@NotNull SdEditingListener listener) {
        super(listener);

        myComboBox = new ComboBox<>();
        myComboBox.addActionListener(this::selectionChanged);
    }

    private void selectionChanged(ActionEvent e) {
        if (activating) {
            return;
        }
        String selectedValue = (String) myComboBox.getSelectedItem();
        // Validation sees the display string, not the mapped option value.
        if (validate(selectedValue)) {
            myValue = getValueBySelection(selectedValue);
            stopEditing(myValue);
        }
    }

    private Object getValueBySelection(String selected) {
        if (selected == null) {
            return null;
        }
        // Reverse lookup: the first option whose display text equals the selection. When nothing
        // matches, as with typed text in an editable combo, the text itself becomes the value. If
        // two options share a text, the first in map order wins.
        return StreamEx.ofKeys(options, selected::equals)
                .findFirst()
                .orElse(selected);
    }

    @Override
    @NotNull
    public JComponent getComponent() {
        return myComboBox;
    }

    @Override
    @Nullable
    public Object getValue() {
        return myValue;
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem p) {
        activating = true;
        super.setProperty(p);

        options.clear();
        myComboBox.removeAllItems();

        myValue = myPropertyItem.getValue();

        ComponentProperty property = myPropertyItem.getProperty();

        myComboBox.setEditable(property.getOptionsType() == OptionsType.NON_STRICT);

        options.putAll(SdPropertyOptionsHelper.getOptionsMap(property.getOptions(myPropertyItem.getComponent(),
                myPropertyItem.getScreen()), property));
        options.values().forEach(myComboBox::addItem);

        // A value missing from the options shows as its toString; for example, 5 with no entry
        // shows as 5.
        String valuePresentation = (myValue != null) ? options.getOrDefault(myValue, myValue.toString()) : null;
        myComboBox.setSelectedItem(valuePresentation);
        activating = false;
    }

    protected boolean validate(@Nullable Object value) {
        List<ValidationInfo> validationInfos = myPropertyItem.validate(value).stream()
                .map(s -> new ValidationInfo(s, myComboBox))
                .collect(Collectors.toList());
        // Same messages as last time: nothing to redraw, and the result is simply whether there
        // are none.
        if (myInfo.equals(validationInfos)) {
            return validationInfos.isEmpty();
        }

        // Messages no longer produced are cleared from their components in a later event-thread
        // task.
        List<ValidationInfo> toRemove = ContainerUtil.filter(myInfo, info -> !validationInfos.contains(info));

        ApplicationManager.getApplication().invokeLater(() -> toRemove.stream()
            .filter(vi -> vi.component != null)
            .map(vi -> ComponentValidator.getInstance(vi.component))
            .filter(Optional::isPresent)
            .forEach(cv -> cv.get().updateInfo(null)));

        myInfo = validationInfos;

        // Reads the myInfo field when it runs, so it shows the newest list even if validate ran
        // again in between. A ComponentValidator is created on first use, with this editor as its
        // parent disposable.
        ApplicationManager.getApplication().invokeLater(() -> myInfo.forEach(i -> {
            if (i.component != null) {
                ComponentValidator componentValidator = ComponentValidator.getInstance(i.component)
                        .orElseGet(() -> new ComponentValidator(this).installOn(i.component));
                componentValidator.updateInfo(i);
            }
        }));

        return myInfo.isEmpty();
    }
}
