package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.ui.components.JBTextField;

import java.util.List;

import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;

/**
 * Drop-down action listing datasource ids. Choosing one replaces the field text.
 */
class FieldGroupEditor$SelectDsAction extends SFieldWithActions.FieldAction {
    public static final String ID = "selectDs";
    private SFieldWithActions<JBTextField> dsField;
    /**
     * Package-private so CreateOptionDsAction can refill it in place. The popup is built from it
     * on every click.
     */
    List<String> items;
    final FieldGroupEditor fieldGroupEditor;

    public FieldGroupEditor$SelectDsAction(FieldGroupEditor fieldGroupEditor, SFieldWithActions<JBTextField> dsField, List<String> items) {
        super(ID, "Select datasource", AllIcons.General.ArrowDown);
        this.fieldGroupEditor = fieldGroupEditor;
        this.dsField = dsField;
        this.items = items;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Single selection. The chosen id is written into the field text.
        JBPopup popup = JBPopupFactory.getInstance()
                .createPopupChooserBuilder(items)
                .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
                .setItemChosenCallback((item) -> {
                    dsField.getField().setText(item);
                }).createPopup();
        // The popup is anchored under this action's own button when it can be found. Otherwise it
        // uses the event's data context.
        ActionButton actionButton = dsField.getActionButton(ID);
        if (actionButton != null) {
            popup.showUnderneathOf(actionButton);
        } else {
            popup.showInBestPositionFor(e.getDataContext());
        }
    }
}
