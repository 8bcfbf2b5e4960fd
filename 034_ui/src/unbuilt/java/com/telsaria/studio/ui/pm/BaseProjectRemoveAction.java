package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

class BaseProjectRemoveAction extends AbstractPickerField.Action {
    final ProjectDependenciesLayout owner;
    final PickerField field;

    BaseProjectRemoveAction(ProjectDependenciesLayout owner, String caption, PickerField field) {
        super(caption);
        this.owner = owner;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
        owner.baseProjects.remove(field.getValue());
        owner.projectsLayout.removeComponent(field);
        owner.refreshOptionGroup();
    }
}
