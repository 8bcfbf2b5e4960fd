/*
 * Builds a dialog that defines a load trigger fired when a chosen component's value changes.
 * fillUi adds one row to the base rows: an auto-complete combo that offers component ids taken
 * from the coordinator, and picking a popup entry writes it into the row's text. doValidateAll
 * adds a required-field error when that text is blank. createTrigger copies the loader text and
 * the component text into a new ComponentValueChangedLoadTrigger.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.ui.sd.designer.dd.FormRowItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdAutoCompleteComboBoxWithActions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ComponentValueChangedLoadTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.SdResourceBundle.message;
import static com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper.getHasValueComponentsIds;
import static org.apache.commons.lang.StringUtils.isBlank;

public class AddComponentValueChangedTriggerDialog extends AbstractTriggerDialog {

    /**
     * Holds the chosen component id. It stays null until fillUi runs, so createTrigger and
     * doValidateAll rely on fillUi having been called first.
     */
    FormRowItem<SdAutoCompleteComboBoxWithActions> onComponentValueChangedRow;

    public AddComponentValueChangedTriggerDialog(Project project, DataLoadCoordinator dataLoadCoordinator) {
        super(project, dataLoadCoordinator);
        setTitle(message("AddComponentValueChangedTriggerDialog.title"));
    }

    @Override
    protected void fillUi() {
        // The base rows are set up before this row is added to the same contentPane.
        super.fillUi();

        onComponentValueChangedRow = new FormRowItem<SdAutoCompleteComboBoxWithActions>(
                message("AddComponentValueChangedTriggerDialog.field.caption"),
                contentPane) {
            @Override
            public SdAutoCompleteComboBoxWithActions createField() {
                SdAutoCompleteComboBoxWithActions autoCompleteComboBox = new SdAutoCompleteComboBoxWithActions(project,
                        "Select component") {
                    @Override
                    protected void popupItemChosenCallback(String selectedItem) {
                        // This runs only when the user picks an item. By then
                        // onComponentValueChangedRow has been assigned, so reading the outer field
                        // here is not a null access.
                        onComponentValueChangedRow.field.setText(selectedItem);
                    }
                };
                // select keeps only elements that are String instances, so null or non-String ids
                // are dropped. The list is computed once, when the field is built, and later
                // changes are not picked up.
                autoCompleteComboBox.setAutoCompletionItems(
                        StreamEx.of(getHasValueComponentsIds(dataLoadCoordinator))
                                .select(String.class)
                                .collect(Collectors.toList())
                );
                return autoCompleteComboBox;
            }
        };

        onComponentValueChangedRow.attachToGridBagPanel();

    }

    @Override
    protected DataLoadCoordinatorTrigger createTrigger() {
        ComponentValueChangedLoadTrigger trigger = new ComponentValueChangedLoadTrigger();
        // Both values are copied as raw text with no trimming, so an id typed by hand rather than
        // picked is stored exactly as typed.
        trigger.setLoader(loaderRow.field.getText());
        trigger.setOnComponentValueChanged(onComponentValueChangedRow.field.getText());
        return trigger;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Base errors come first and this check appends to them. isBlank treats null, "" and "   "
        // alike, so a whitespace-only entry is reported as missing.
        List<ValidationInfo> validationInfoList = super.doValidateAll();

        if (isBlank(onComponentValueChangedRow.field.getText())) {
            validationInfoList.add(new ValidationInfo(
                    message("AbstractTriggerDialog.required", message("AddComponentValueChangedTriggerDialog.field.caption")),
                    onComponentValueChangedRow.field.getField()));
        }

        return validationInfoList;
    }

}
