/*
 * Adds the attribute selected in the entity panel's attribute table to a screen. isEnabled and
 * actionPerformed both read the current selection from panel.attributesTable when called, and the
 * button keeps no state beyond the panel reference. actionPerformed looks up the screen containers
 * that can take the attribute. It then either warns that there are none or opens
 * AddAttributeToScreenDialog with them.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.attr.ScreenAttributeModifyUtil;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.ui.AnActionButton;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

class AddAttributeToScreenButton extends AnActionButton {

    final EntityPropertiesPanel panel;

    AddAttributeToScreenButton(EntityPropertiesPanel panel, String text, Icon icon) {
        super(text, icon);
        this.panel = panel;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // With no selected row there is nothing to add, so the action does nothing.
        EntityAttributeBean item = panel.attributesTable.getSelectedRowValue();
        if (item == null) {
            return;
        }
        EntityAttribute attribute = item.getItem();
        Collection screenContainerInfos =
                EntityAttributesToScreensUtil.getPossibleAttributeContainersInfo(panel.project, panel.entity, attribute);
        // An empty result shows a warning naming the entity class and the attribute, instead of
        // opening a dialog with nothing to choose.
        if (screenContainerInfos.isEmpty()) {
            CubaNotificationsManager.showNotification(EntityResourceBundle.message(
                    "AddEntityAttributeToScreenIntention.screensForAttributeNotFound",
                    panel.entity.getClassName(), attribute.getName()),
                    NotificationType.WARNING,
                    panel.project);

            return;
        }

        // The raw collection is copied into a new ArrayList to fill the dialog's list parameter.
        AddAttributeToScreenDialog dialog = new AddAttributeToScreenDialog(panel.project, panel.entity, attribute, new ArrayList<>(screenContainerInfos));
        dialog.show();
    }

    @Override
    public boolean isEnabled() {
        EntityAttributeBean item = panel.attributesTable.getSelectedRowValue();
        // The button is enabled only when a row is selected, the panel treats its attribute as
        // editable, and the project's ScreenAttributeModifyUtil reports that the attribute can be
        // inserted.
        return item != null
                && panel.isEditableAttr(item.getItem())
                && ScreenAttributeModifyUtil.getInstance(panel.project).isAttributeInsertCapable(item.getItem());
    }
}
