/*
 * Dialog that builds a trigger firing a loader on one of three screen events. After the inherited
 * setup, fillUi adds a combo of event names. createTrigger puts the loader text and the chosen
 * event into a ScreenEventLoadTrigger, and doValidateAll adds a required check for the event.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.dd.FormRowItem;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ScreenEventLoadTrigger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AddScreenEventTriggerDialog extends AbstractTriggerDialog {

    private FormRowItem<ComboBox<String>> onScreenEventRow;

    public AddScreenEventTriggerDialog(Project project, DataLoadCoordinator dataLoadCoordinator) {
        super(project, dataLoadCoordinator);
        setTitle(SdResourceBundle.message("AddScreenEventTriggerDialog.title"));
    }

    @Override
    protected void fillUi() {
        super.fillUi();
        onScreenEventRow = new FormRowItem<>(SdResourceBundle.message("AddScreenEventTriggerDialog.field.caption"), contentPane) {

            @Override
            public ComboBox<String> createField() {
                // The array-backed model starts with "ready" selected, and a non-editable combo
                // limits the choice to these three names.
                return new ComboBox<>(new String[]{
                        "ready",
                        "hidden",
                        "closed"
                });
            }
        };
        onScreenEventRow.attachToGridBagPanel();
    }

    @Override
    protected DataLoadCoordinatorTrigger createTrigger() {
        ScreenEventLoadTrigger trigger = new ScreenEventLoadTrigger();
        trigger.setLoader(loaderRow.field.getText());
        // The cast matches the String array behind the model; with no selection, null is stored.
        trigger.setOnScreenEvent((String) onScreenEventRow.field.getSelectedItem());

        return trigger;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> result = super.doValidateAll();
        // A null selection counts as blank here, so it yields a required error attached to the
        // combo rather than an exception.
        if (StringUtils.isBlank((String) onScreenEventRow.field.getSelectedItem())) {
            result.add(new ValidationInfo(SdResourceBundle.message("AbstractTriggerDialog.required",
                    SdResourceBundle.message("AddScreenEventTriggerDialog.field.caption")),
                    onScreenEventRow.field));
        }
        return result;
    }
}
