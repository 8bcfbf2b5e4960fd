package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

import java.util.Objects;

class BaseProjectEditAction extends AbstractPickerField.Action {
    final ProjectDependenciesLayout owner;
    final PickerField field;

    BaseProjectEditAction(ProjectDependenciesLayout owner, String caption, PickerField field) {
        super(caption);
        this.owner = owner;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
        BaseProjectSelectionWindow baseProjectSelector = new BaseProjectSelectionWindow(owner.app, owner.messages, false);
        String newGavStr = field.getValue();
        baseProjectSelector.setGav(newGavStr);

        PickerField componentValues = field;
        baseProjectSelector.setSelectionHandler(selectedItem -> {
            String selectedId = baseProjectSelector.getGav();
            if (Objects.equals(newGavStr, selectedId)) {
                return true;
            }
            if (selectedItem instanceof com.telsaria.studio.backend.pm.ArtifactCoordinates) {
                com.telsaria.studio.backend.pm.ArtifactCoordinates selectedInfo = (com.telsaria.studio.backend.pm.ArtifactCoordinates) selectedItem;
                if (owner.checkBaseProject(selectedInfo.group, selectedInfo.version)) {
                    if (owner.addBaseProject(selectedInfo.group, selectedInfo.name, selectedInfo.version, true,
                            owner.selection.getRepositories())) {
                        owner.baseProjects.remove(newGavStr);
                        componentValues.setValue(selectedId);
                        owner.refreshOptionGroup();
                        return true;
                    }
                }
            }
            return false;
        });
        owner.app.showWindow(baseProjectSelector);
    }
}
