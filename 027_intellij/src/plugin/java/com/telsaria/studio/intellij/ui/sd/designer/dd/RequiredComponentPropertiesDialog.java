package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the dialogs that ask for the properties a component needs after it is dropped into the
 * designer (its data container, columns, action...).
 */
public abstract class RequiredComponentPropertiesDialog extends CubaDialogWrapper {

    protected RequiredComponentPropertiesDialog(Project project) {
        super(project);
    }

    /**
     * Fills the dialog for the component dropped into the layout and shows it; true when it was
     * confirmed.
     */
    public abstract boolean activateAndShow(@NotNull Component layout, @NotNull Component component);
}
