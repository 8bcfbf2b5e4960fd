package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.intellij.ui.sd.designer.prop.AddFieldToFormDialog;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HasComponents;

import org.jetbrains.annotations.NotNull;

class AddComponentActionGroup$AddFormFieldAction extends AddComponentActionGroup$AddComponentAction {
    final AddComponentActionGroup group;

    public AddComponentActionGroup$AddFormFieldAction(final AddComponentActionGroup group) {
        this.group = group;
        super(group, "Field");
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        final Component component = this.group.getComponent();
        // The nearest enclosing column wins, so a field picked inside a column lands in that
        // column. The form is the fallback when there is no column.
        ComponentContainer componentContainer = ModelHelper.getParentOfType(component, FormColumn.class, true);
        if (componentContainer == null) {
            componentContainer = ModelHelper.getParentOfType(component, Form.class, true);
        }
        // The container is null when both lookups fail. isVisible offers the action only on a
        // Form, a FormColumn or a direct child of either.
        new AddFieldToFormDialog(this.group.project, componentContainer).show();
    }

    @Override
    public boolean isVisible(final Component component) {
        // A root component has a null parent, and both parent checks are then simply false.
        final HasComponents parent = component.getParent();
        return component instanceof Form || component instanceof FormColumn || parent instanceof FormColumn || parent instanceof Form;
    }
}
