/*
 * Builds a dialog that defines a load trigger fired on a screen event. fillUi adds a combo box
 * holding the string value of each ScreenEvent constant, in declaration order. createTrigger puts
 * the loader text and the selected event string into a ScreenEventLoadTrigger. doValidateAll adds
 * a required-field error when the selection is null or blank.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.ui.sd.designer.dd.FormRowItem;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger.ScreenEvent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ScreenEventLoadTrigger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.SdResourceBundle.message;
import static org.apache.commons.lang.StringUtils.isBlank;

public class AddScreenEventTriggerDialog extends AbstractTriggerDialog {

    /**
     * The screen-event row. It is assigned only in fillUi, and createTrigger and doValidateAll
     * read it afterwards.
     */
    private FormRowItem<ComboBox<String>> onScreenEventRow;

    public AddScreenEventTriggerDialog(Project project, DataLoadCoordinator dataLoadCoordinator) {
        super(project, dataLoadCoordinator);
        setTitle(message("AddScreenEventTriggerDialog.title"));
    }

    @Override
    protected void fillUi() {
        super.fillUi();

        onScreenEventRow = new FormRowItem<ComboBox<String>>(
                message("AddScreenEventTriggerDialog.field.caption"),
                contentPane) {
            @Override
            public ComboBox<String> createField() {
                // The option array is fixed at build time. Given a non-empty array, the combo
                // selects its first entry, so the user starts with a valid choice.
                return new ComboBox<>(
                        StreamEx.of(ScreenEvent.values())
                                .map(ScreenEvent::getValue)
                                .toArray(String[]::new)
                );
            }
        };

        onScreenEventRow.attachToGridBagPanel();

    }

    @Override
    protected DataLoadCoordinatorTrigger createTrigger() {
        ScreenEventLoadTrigger trigger = new ScreenEventLoadTrigger();
        trigger.setLoader(loaderRow.field.getText());
        // The cast is needed because getSelectedItem is typed as Object. A null selection passes
        // through to the trigger as null.
        trigger.setOnScreenEvent((String) onScreenEventRow.field.getSelectedItem());
        return trigger;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> validationInfoList = super.doValidateAll();

        // isBlank accepts the null that getSelectedItem returns for an empty selection. The
        // message is anchored to the combo box itself.
        if (isBlank((String) onScreenEventRow.field.getSelectedItem())) {
            validationInfoList.add(new ValidationInfo(
                    message("AbstractTriggerDialog.required", message("AddScreenEventTriggerDialog.field.caption")),
                    onScreenEventRow.field));
        }

        return validationInfoList;
    }

}
