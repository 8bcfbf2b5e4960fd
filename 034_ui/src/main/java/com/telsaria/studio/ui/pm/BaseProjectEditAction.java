/*
 * Lets the user replace the base project in one picker row through a selector dialog. The dialog
 * is prefilled with the row's GAV. Its commit listener changes the owner's state only when a
 * different component is chosen, validated and downloaded. It then drops the old map entry, writes
 * the new GAV into the row and refreshes the owner's summary field.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

import java.util.Objects;

class BaseProjectEditAction extends AbstractPickerField.Action {
    final ComponentBaseProjectsLayout owner;
    final PickerField field;

    BaseProjectEditAction(ComponentBaseProjectsLayout owner, String caption, PickerField field) {
        super(caption);
        this.owner = owner;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
        DownloadDescriptorDialog baseProjectSelector = new DownloadDescriptorDialog(owner.app, owner.msg, false);
        // Read before the dialog opens so the listener can detect an unchanged choice and knows
        // which map key to drop.
        String gavBeforeEdit = field.getValue();
        baseProjectSelector.setGavValue(gavBeforeEdit);

        baseProjectSelector.setCommitListener(selectedItem -> {
            String selectedId = baseProjectSelector.getGavValue();
            if (Objects.equals(gavBeforeEdit, selectedId)) {
                return true;
            }
            if (selectedItem instanceof com.telsaria.studio.backend.pm.BaseProjectsRepo.AppComponentInfo) {
                com.telsaria.studio.backend.pm.BaseProjectsRepo.AppComponentInfo selectedInfo = (com.telsaria.studio.backend.pm.BaseProjectsRepo.AppComponentInfo) selectedItem;
                if (owner.validAppComponentId(selectedInfo.appComponentId, selectedInfo.version)) {
                    if (owner.downloadDescriptor(selectedInfo.appComponentId, selectedInfo.artifactName, selectedInfo.version, true,
                            owner.repositoryField.getRepositories())) {
                        owner.baseProjectMap.remove(gavBeforeEdit);
                        field.setValue(selectedId);
                        owner.updateBaseProjectsField();
                        return true;
                    }
                }
            }
            // Reached for any other item type, a failed validation or a failed download; the row
            // and the map stay as they were.
            return false;
        });
        owner.app.showWindow(baseProjectSelector);
    }
}
