package com.telsaria.studio.intellij.ui.sd.designer;

/**
 * Opens the onScreenEvent trigger dialog for the DataLoadCoordinator being edited.
 */
class AddComponentActionGroup$AddScreenEventTriggerAction extends AddComponentActionGroup$AbstractTriggerAction {
    final AddComponentActionGroup group;

    AddComponentActionGroup$AddScreenEventTriggerAction(final AddComponentActionGroup group) {
        this.group = group;
        super(group, "onScreenEvent trigger");
    }

    @Override
    protected AbstractTriggerDialog createDialog() {
        return new AddScreenEventTriggerDialog(this.group.project, this.getDataLoadCoordinator());
    }
}
