/*
 * Builds a dialog that defines a load trigger fired when the current item of a chosen data
 * container changes. Its extra row offers data-container options from the coordinator, filtered by
 * a predicate over AbstractData that reads the loader row's text. Document listeners on both the
 * container field and the loader field rebuild the option list on every edit, so the choices
 * follow the loader currently entered. createTrigger copies both texts into a
 * ContainerItemChangedLoadTrigger, and doValidateAll requires the container text to be non-blank.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.ui.sd.designer.dd.FormRowItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdAutoCompleteComboBoxWithActions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ContainerItemChangedLoadTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.SdResourceBundle.message;
import static com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper.getDataContainerPropertyOptions;
import static org.apache.commons.lang.StringUtils.isBlank;

public class AddContainerItemChangedTriggerDialog extends AbstractTriggerDialog {

    /**
     * Holds the chosen data-container name. It is null until fillUi has run.
     */
    FormRowItem<SdAutoCompleteComboBoxWithActions> onContainerItemChangedRow;

    public AddContainerItemChangedTriggerDialog(Project project, DataLoadCoordinator dataLoadCoordinator) {
        super(project, dataLoadCoordinator);
        setTitle(message("AddContainerItemChangedTriggerDialog.title"));
    }

    @Override
    protected void fillUi() {
        // This must run first: createField below reads loaderRow.field, both in the predicate and
        // to register a listener, so the base rows have to exist already.
        super.fillUi();

        onContainerItemChangedRow = new FormRowItem<SdAutoCompleteComboBoxWithActions>(
                message("AddContainerItemChangedTriggerDialog.field.caption"),
                contentPane) {
            @Override
            public SdAutoCompleteComboBoxWithActions createField() {
                SdAutoCompleteComboBoxWithActions autoCompleteComboBox = new SdAutoCompleteComboBoxWithActions(project,
                        "Select data container") {
                    @Override
                    protected void popupItemChosenCallback(String selectedItem) {
                        // The callback fires on a user pick, after onContainerItemChangedRow is
                        // assigned. The setText also fires the refilter listener added below.
                        onContainerItemChangedRow.field.setText(selectedItem);
                    }
                };

                // The loader row's text is read each time the predicate runs, not when it is created.
                // Blank text keeps every data item. Otherwise items whose loader id equals that
                // text are left out.
                Predicate<AbstractData> loadVariantPredicate = loadVariant -> {
                    // Worked case: with the loader text "ordersDl", an item whose loader id is
                    // "ordersDl" gives false and is hidden. An item with "customersDl", or with a
                    // null id (Objects.equals is null-safe), gives true and stays.
                    String selectedLoaderName = loaderRow.field.getText();
                    if (isBlank(selectedLoaderName)) {
                        return true;
                    }
                    return !Objects.equals(loadVariant.getLoaderId(), selectedLoaderName);
                };

                // This fills the list once up front so options exist before any edit happens.
                setAutoCompletionItems(autoCompleteComboBox, loadVariantPredicate);

                // Every document change refilters the options with the current text. This covers
                // typing and setText from popupItemChosenCallback, so the list always follows the
                // field. A change of the loader row refilters them too.
                DocumentListener refilter = new DocumentListener() {
                    @Override
                    public void documentChanged(@NotNull DocumentEvent event) {
                        setAutoCompletionItems(autoCompleteComboBox, loadVariantPredicate);
                    }
                };
                autoCompleteComboBox.getField().addDocumentListener(refilter);
                // This shares one listener object with the container field, so an edit in either
                // field triggers the same full rebuild.
                loaderRow.field.getField().addDocumentListener(refilter);
                return autoCompleteComboBox;
            }
        };

        onContainerItemChangedRow.attachToGridBagPanel();

    }

    /**
     * Each call queries getDataContainerPropertyOptions again and replaces the whole item list.
     * select drops null and non-String entries.
     */
    final void setAutoCompletionItems(SdAutoCompleteComboBoxWithActions autoCompleteComboBox,
                                      Predicate<AbstractData> loadVariantPredicate) {
        autoCompleteComboBox.setAutoCompletionItems(
                StreamEx.of(getDataContainerPropertyOptions(dataLoadCoordinator, loadVariantPredicate))
                        .select(String.class)
                        .collect(Collectors.toList())
        );
    }

    @Override
    protected DataLoadCoordinatorTrigger createTrigger() {
        ContainerItemChangedLoadTrigger trigger = new ContainerItemChangedLoadTrigger();
        // Both fields are read as raw text at the moment of creation, so a hand-typed container
        // name is kept even if it is not in the list.
        trigger.setLoader(loaderRow.field.getText());
        trigger.setOnContainerItemChanged(onContainerItemChangedRow.field.getText());
        return trigger;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // isBlank counts null, empty and whitespace-only text as missing. The new error is
        // appended after any errors from the base class.
        List<ValidationInfo> validationInfoList = super.doValidateAll();

        if (isBlank(onContainerItemChangedRow.field.getText())) {
            validationInfoList.add(new ValidationInfo(
                    message("AbstractTriggerDialog.required", message("AddContainerItemChangedTriggerDialog.field.caption")),
                    onContainerItemChangedRow.field.getField()));
        }

        return validationInfoList;
    }

}
