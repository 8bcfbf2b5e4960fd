package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

class AddComponentActionGroup$AddFormColumnAction extends AddComponentActionGroup$AddComponentAction {
    final AddComponentActionGroup group;

    public AddComponentActionGroup$AddFormColumnAction(final AddComponentActionGroup group) {
        this.group = group;
        super(group, "Column");
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        // Works from the form itself or from anything nested inside it; without a form it does
        // nothing.
        final Form form = ModelHelper.getParentOfType(this.group.getComponent(), Form.class, true);
        if (form == null) {
            return;
        }
        // a form holds either columns or components directly, not both
        if (form.getFormColumns().isEmpty() && form.getComponentCount() != 0) {
            // Example: a form with no columns and three fields gets this notice instead of a first
            // column. A form with one column, or with no children at all, gets another column.
            CubaNotificationsManager.showNotification(SdResourceBundle.message("ComponentHierarchyDropHandler.formContainsColumnOrComponent", new Object[0]));
            return;
        }
        this.group.propertiesEditor.addFormColumn(form);
    }

    @Override
    public boolean isVisible(final Component component) {
        // Offered on a form or one of its columns, not on a field inside them.
        return component instanceof Form || component instanceof FormColumn;
    }
}
