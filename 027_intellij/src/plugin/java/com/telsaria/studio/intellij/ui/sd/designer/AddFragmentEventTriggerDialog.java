/*
 * Builds a dialog that defines a load trigger fired on a fragment event. Its extra row is a fixed
 * combo box listing the string value of every FragmentEvent constant, in declaration order.
 * createTrigger stores the loader text and the selected event string in a
 * FragmentEventLoadTrigger. doValidateAll reports the event as required when the selection is null
 * or blank.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.ui.sd.designer.dd.FormRowItem;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger.FragmentEvent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.FragmentEventLoadTrigger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.SdResourceBundle.message;
import static org.apache.commons.lang.StringUtils.isBlank;

public class AddFragmentEventTriggerDialog extends AbstractTriggerDialog {

    /**
     * The event row. It is null until fillUi runs, and createTrigger and doValidateAll dereference
     * it.
     */
    private FormRowItem<ComboBox<String>> onFragmentEventRow;

    public AddFragmentEventTriggerDialog(Project project, DataLoadCoordinator dataLoadCoordinator) {
        super(project, dataLoadCoordinator);
        setTitle(message("AddFragmentEventTriggerDialog.title"));
    }

    @Override
    protected void fillUi() {
        super.fillUi();

        onFragmentEventRow = new FormRowItem<ComboBox<String>>(
                message("AddFragmentEventTriggerDialog.field.caption"),
                contentPane) {
            @Override
            public ComboBox<String> createField() {
                // The values are built once from the enum. A Swing combo built from a non-empty
                // array starts with its first item selected, so a choice exists without any user
                // action.
                return new ComboBox<>(
                        StreamEx.of(FragmentEvent.values())
                                .map(FragmentEvent::getValue)
                                .toArray(String[]::new)
                );
            }
        };

        onFragmentEventRow.attachToGridBagPanel();

    }

    @Override
    protected DataLoadCoordinatorTrigger createTrigger() {
        FragmentEventLoadTrigger trigger = new FragmentEventLoadTrigger();
        trigger.setLoader(loaderRow.field.getText());
        // getSelectedItem returns Object, so the cast is needed. The result is null when nothing
        // is selected, and that null is stored unchanged.
        trigger.setOnFragmentEvent((String) onFragmentEventRow.field.getSelectedItem());
        return trigger;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> validationInfoList = super.doValidateAll();

        // A null selection, for example from an enum with no constants, counts as blank under
        // isBlank. The error is attached to the combo box itself, not to an inner text field.
        if (isBlank((String) onFragmentEventRow.field.getSelectedItem())) {
            validationInfoList.add(new ValidationInfo(
                    message("AbstractTriggerDialog.required", message("AddFragmentEventTriggerDialog.field.caption")),
                    onFragmentEventRow.field));
        }

        return validationInfoList;
    }

}
