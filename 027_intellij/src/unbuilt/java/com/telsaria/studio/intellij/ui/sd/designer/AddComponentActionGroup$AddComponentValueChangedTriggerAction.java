package com.telsaria.studio.intellij.ui.sd.designer;

/**
 * Opens the onComponentValueChanged trigger dialog for the DataLoadCoordinator being edited.
 */
class AddComponentActionGroup$AddComponentValueChangedTriggerAction extends AddComponentActionGroup$AbstractTriggerAction {
    final AddComponentActionGroup group;

    AddComponentActionGroup$AddComponentValueChangedTriggerAction(final AddComponentActionGroup group) {
        this.group = group;
        super(group, "onComponentValueChanged trigger");
    }

    @Override
    protected AbstractTriggerDialog createDialog() {
        return new AddComponentValueChangedTriggerDialog(this.group.project, this.getDataLoadCoordinator());
    }
}
