/*
 * Dialog that builds a trigger firing a loader on one of four fragment events. fillUi adds a plain
 * combo row after the inherited setup. createTrigger copies the loader text and the selected event
 * into a FragmentEventLoadTrigger, and doValidateAll adds a required check for the event.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.dd.FormRowItem;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.FragmentEventLoadTrigger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AddFragmentEventTriggerDialog extends AbstractTriggerDialog {

    private FormRowItem<ComboBox<String>> onFragmentEventRow;

    public AddFragmentEventTriggerDialog(Project project, DataLoadCoordinator dataLoadCoordinator) {
        super(project, dataLoadCoordinator);
        setTitle(SdResourceBundle.message("AddFragmentEventTriggerDialog.title"));
    }

    @Override
    protected void fillUi() {
        super.fillUi();
        onFragmentEventRow = new FormRowItem<>(SdResourceBundle.message("AddFragmentEventTriggerDialog.field.caption"), contentPane) {

            @Override
            public ComboBox<String> createField() {
                // A JComboBox built from an array selects its first entry, so the selection starts
                // at "ready"; the combo is not editable by default, so only these four names can
                // be chosen.
                return new ComboBox<>(new String[]{
                        "ready",
                        "visible",
                        "collapse",
                        "expand"
                });
            }
        };
        onFragmentEventRow.attachToGridBagPanel();
    }

    @Override
    protected DataLoadCoordinatorTrigger createTrigger() {
        FragmentEventLoadTrigger trigger = new FragmentEventLoadTrigger();
        trigger.setLoader(loaderRow.field.getText());
        // The cast holds because the model was built from a String array; a null selection is
        // passed through as null.
        trigger.setOnFragmentEvent((String) onFragmentEventRow.field.getSelectedItem());

        return trigger;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> result = super.doValidateAll();
        // isBlank accepts null, so an empty selection is reported as a missing value instead of
        // failing; the error points at the combo itself.
        if (StringUtils.isBlank((String) onFragmentEventRow.field.getSelectedItem())) {
            result.add(new ValidationInfo(SdResourceBundle.message("AbstractTriggerDialog.required",
                    SdResourceBundle.message("AddFragmentEventTriggerDialog.field.caption")),
                    onFragmentEventRow.field));
        }
        return result;
    }
}
