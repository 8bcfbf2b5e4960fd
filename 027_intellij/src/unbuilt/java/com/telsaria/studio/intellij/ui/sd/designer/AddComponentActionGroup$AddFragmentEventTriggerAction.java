package com.telsaria.studio.intellij.ui.sd.designer;

/**
 * Opens the onFragmentEvent trigger dialog for the DataLoadCoordinator being edited.
 */
class AddComponentActionGroup$AddFragmentEventTriggerAction extends AddComponentActionGroup$AbstractTriggerAction {
    final AddComponentActionGroup group;

    AddComponentActionGroup$AddFragmentEventTriggerAction(final AddComponentActionGroup group) {
        this.group = group;
        super(group, "onFragmentEvent trigger");
    }

    @Override
    protected AbstractTriggerDialog createDialog() {
        return new AddFragmentEventTriggerDialog(this.group.project, this.getDataLoadCoordinator());
    }
}
