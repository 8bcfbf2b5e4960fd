/*
 * Dialog that builds a trigger firing a loader when the current item of a chosen data container
 * changes. Its extra row is an auto-complete combo whose items are the data-container options from
 * ComponentPropertyHelper. Containers tied to the loader named in the loader row are left out of
 * those suggestions. The list is refilled whenever the text of either field changes. createTrigger
 * copies both texts into a ContainerItemChangedLoadTrigger, and doValidateAll requires the
 * container row to be non-blank.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.dd.FormRowItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdAutoCompleteComboBoxWithActions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ContainerItemChangedLoadTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.DocumentAdapter;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.event.DocumentEvent;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AddContainerItemChangedTriggerDialog extends AbstractTriggerDialog {

    FormRowItem<SdAutoCompleteComboBoxWithActions> onContainerItemChangedRow;

    public AddContainerItemChangedTriggerDialog(Project project, DataLoadCoordinator dataLoadCoordinator) {
        super(project, dataLoadCoordinator);
        setTitle(SdResourceBundle.message("AddContainerItemChangedTriggerDialog.title"));
    }

    @Override
    protected void fillUi() {
        super.fillUi();

        onContainerItemChangedRow = new FormRowItem<>(SdResourceBundle.message("AddContainerItemChangedTriggerDialog.field.caption"), contentPane) {
            @Override
            public SdAutoCompleteComboBoxWithActions createField() {
                SdAutoCompleteComboBoxWithActions onContainerItemChangedComboBox = new SdAutoCompleteComboBoxWithActions(project, "Select data container") {
                    @Override
                    protected void popupItemChosenCallback(String item) {
                        // The callback runs on a user pick, after onContainerItemChangedRow has
                        // been assigned, so the chosen text lands in this row's field.
                        onContainerItemChangedRow.field.setText(item);
                    }
                };
                // Compares each container's loader id with the text currently in the loader row.
                // Blank text keeps every container. Otherwise, containers whose loader id equals
                // that text are left out.
                Predicate<AbstractData> filter = data -> {
                    // Example: with loader text "loaderA", a container whose loader id is
                    // "loaderA" is dropped and one with "loaderB" is kept; a container with a null
                    // loader id is kept too, since Objects.equals(null, "loaderA") is false.
                    String loaderText = loaderRow.field.getText();
                    if (StringUtils.isBlank(loaderText)) {
                        return true;
                    }
                    return !Objects.equals(data.getLoaderId(), loaderText);
                };
                // Fills the list once now, so suggestions exist before the first keystroke.
                setAutoCompletionItems(onContainerItemChangedComboBox, filter);
                // The filter reads the live loader row text, so the item list is recomputed on every
                // edit of this combo and of the loader row, picking up loader changes.
                DocumentAdapter refreshItems = new DocumentAdapter() {
                    @Override
                    protected void textChanged(@NotNull DocumentEvent event) {
                        setAutoCompletionItems(onContainerItemChangedComboBox, filter);
                    }
                };
                // The same listener instance is added to both documents, so an edit in either one
                // rebuilds the whole list through the full helper call.
                onContainerItemChangedComboBox.getField().addDocumentListener(refreshItems);
                loaderRow.field.getField().addDocumentListener(refreshItems);

                return onContainerItemChangedComboBox;
            }
        };
        onContainerItemChangedRow.attachToGridBagPanel();
    }

    /**
     * Asks ComponentPropertyHelper for the container options allowed by filter. StreamEx.select
     * keeps only the elements that are Strings and casts them, and that list is handed to the
     * combo. Being final, this method cannot be overridden.
     */
    final void setAutoCompletionItems(SdAutoCompleteComboBoxWithActions onContainerItemChangedComboBox, Predicate<AbstractData> filter) {
        onContainerItemChangedComboBox.setAutoCompletionItems(
                StreamEx.of(ComponentPropertyHelper.getDataContainerPropertyOptions(dataLoadCoordinator, filter))
                        .select(String.class)
                        .collect(Collectors.toList())
        );
    }

    @Override
    protected DataLoadCoordinatorTrigger createTrigger() {
        ContainerItemChangedLoadTrigger trigger = new ContainerItemChangedLoadTrigger();
        // The loader text and container text go into the trigger exactly as typed, with no
        // trimming.
        trigger.setLoader(loaderRow.field.getText());
        trigger.setOnContainerItemChanged(onContainerItemChangedRow.field.getText());

        return trigger;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> result = super.doValidateAll();
        // Blank means null, empty or whitespace-only; the error is attached to the combo's inner
        // field.
        if (StringUtils.isBlank(onContainerItemChangedRow.field.getText())) {
            result.add(new ValidationInfo(SdResourceBundle.message("AbstractTriggerDialog.required",
                    SdResourceBundle.message("AddContainerItemChangedTriggerDialog.field.caption")),
                    onContainerItemChangedRow.field.getField()));
        }
        return result;
    }
}
