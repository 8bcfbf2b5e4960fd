/*
 * Wraps an IntelliJ autocompletion text field with a button that opens a popup listing all
 * completion variants, plus any extra field actions. The same strings are fed to the field's
 * completion and kept in a local list that the popup reads when it opens.
 */
package com.telsaria.studio.intellij.util.swing;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.ui.TextAccessor;
import com.intellij.ui.TextFieldWithAutoCompletion;
import com.intellij.util.ui.JBDimension;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;

public class STextFieldWithAutoCompletionWithPopup extends SFieldWithActions<TextFieldWithAutoCompletion<String>> implements TextAccessor {

    List<String> variants = new ArrayList<>();

    public STextFieldWithAutoCompletionWithPopup(Project project, String position, FieldAction... actions) {
        // The field starts with no variants and no completion hint; variants arrive later through
        // setAutoCompletionItems.
        super(TextFieldWithAutoCompletion.create(project, Collections.emptyList(), false, null));

        // The select button is added before the caller's actions, so it is always the first button
        // after the field.
        SelectAction action = new SelectAction(STextFieldWithAutoCompletionWithPopup.this, position);
        addAction(action);

        for (FieldAction act : actions) {
            addAction(act);
        }
    }

    public void setAutoCompletionItems(Collection<String> variants) {
        // The field's completion and the popup list are updated from the same collection, so
        // typing completion and the popup offer the same strings.
        getField().setVariants(variants);
        this.variants.clear();
        this.variants.addAll(variants);
    }

    @Override
    public void setText(String text) {
        getField().setText(text);
    }

    @Override
    public String getText() {
        return getField().getText();
    }

    @Override
    protected Dimension getButtonMinimumSize() {
        // Buttons here use a fixed 16 by 16 size, which JBDimension scales for the screen's HiDPI
        // setting.
        return new JBDimension(16, 16);
    }

    static class SelectAction extends FieldAction {

        private final STextFieldWithAutoCompletionWithPopup field;

        SelectAction(STextFieldWithAutoCompletionWithPopup field, String position) {
            // The position argument is passed as the action's description text.
            super("selectAction", position, AllIcons.General.ExpandComponentHover);
            this.field = field;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            // Built from the current variants when clicked; a chosen item replaces the field's
            // text, and the popup is at least as wide as the whole component and opens just below
            // it.
            JBPopupFactory.getInstance().createPopupChooserBuilder(field.variants)
                    .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
                    .setItemChosenCallback(item -> field.getField().setText(item))
                    .setMinSize(new Dimension(field.getWidth(), -1))
                    .createPopup()
                    .showUnderneathOf(field);
        }
    }
}
