/*
 * Dialog that builds a trigger firing a loader when a chosen UI component's value changes. fillUi
 * adds one auto-complete row after the inherited setup. createTrigger copies the loader text and
 * the component text into a new ComponentValueChangedLoadTrigger. doValidateAll adds a
 * required-field check for the component row to the inherited checks.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.dd.FormRowItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdAutoCompleteComboBoxWithActions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ComponentValueChangedLoadTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AddComponentValueChangedTriggerDialog extends AbstractTriggerDialog {

    FormRowItem<SdAutoCompleteComboBoxWithActions> onComponentValueChangedRow;

    public AddComponentValueChangedTriggerDialog(Project project, DataLoadCoordinator dataLoadCoordinator) {
        super(project, dataLoadCoordinator);
        setTitle(SdResourceBundle.message("AddComponentValueChangedTriggerDialog.title"));
    }

    @Override
    protected void fillUi() {
        super.fillUi();

        onComponentValueChangedRow = new FormRowItem<>(SdResourceBundle.message("AddComponentValueChangedTriggerDialog.field.caption"), contentPane) {
            @Override
            public SdAutoCompleteComboBoxWithActions createField() {
                SdAutoCompleteComboBoxWithActions onComponentValueChangedComboBox = new SdAutoCompleteComboBoxWithActions(project, "Select UI component") {
                    @Override
                    protected void popupItemChosenCallback(String item) {
                        // onComponentValueChangedRow is read only when the user picks a popup
                        // item, by which time the row has been assigned, so the chosen text lands
                        // in this row's field.
                        onComponentValueChangedRow.field.setText(item);
                    }
                };

                return onComponentValueChangedComboBox;
            }
        };
        onComponentValueChangedRow.attachToGridBagPanel();
    }

    @Override
    protected DataLoadCoordinatorTrigger createTrigger() {
        ComponentValueChangedLoadTrigger trigger = new ComponentValueChangedLoadTrigger();
        // Both texts are passed on as typed, without trimming.
        trigger.setLoader(loaderRow.field.getText());
        trigger.setOnComponentValueChanged(onComponentValueChangedRow.field.getText());

        return trigger;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> result = super.doValidateAll();
        // isBlank treats null, empty and whitespace-only text alike, so any of them adds a
        // required-field error, pointed at the combo's inner field so the message shows there.
        if (StringUtils.isBlank(onComponentValueChangedRow.field.getText())) {
            result.add(new ValidationInfo(SdResourceBundle.message("AbstractTriggerDialog.required",
                    SdResourceBundle.message("AddComponentValueChangedTriggerDialog.field.caption")),
                    onComponentValueChangedRow.field.getField()));
        }
        return result;
    }
}
