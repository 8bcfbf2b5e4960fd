package com.telsaria.studio.intellij.ui.sd.designer;

/**
 * Opens the onContainerItemChanged trigger dialog for the DataLoadCoordinator being edited.
 */
class AddComponentActionGroup$AddContainerItemChangedTriggerAction extends AddComponentActionGroup$AbstractTriggerAction {
    final AddComponentActionGroup group;

    AddComponentActionGroup$AddContainerItemChangedTriggerAction(final AddComponentActionGroup group) {
        this.group = group;
        super(group, "onContainerItemChanged trigger");
    }

    @Override
    protected AbstractTriggerDialog createDialog() {
        return new AddContainerItemChangedTriggerDialog(this.group.project, this.getDataLoadCoordinator());
    }
}
