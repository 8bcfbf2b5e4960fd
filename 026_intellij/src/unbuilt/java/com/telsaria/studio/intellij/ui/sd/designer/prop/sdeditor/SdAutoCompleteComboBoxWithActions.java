/*
 * Combines an autocompletion text field with action buttons and exposes the field's text through
 * TextAccessor. The first button is a ComboAction built with the title; any extra actions follow
 * it. The variants last set are kept for getVariants. Choosing a popup item ends editing on the
 * owning component editor when one is given.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions.FieldAction;
import com.intellij.openapi.project.Project;
import com.intellij.ui.TextAccessor;
import com.intellij.ui.TextFieldWithAutoCompletion;
import com.intellij.util.ui.JBDimension;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.miginfocom.layout.CC;

import org.jetbrains.annotations.Nullable;

public class SdAutoCompleteComboBoxWithActions extends SFieldWithActions<TextFieldWithAutoCompletion<String>>
        implements TextAccessor {
    /**
     * Copy of the last collection passed to setAutoCompletionItems, returned by getVariants.
     */
    List<String> variants = new ArrayList<>();

    protected BaseComponentEditor owner;

    public SdAutoCompleteComboBoxWithActions(Project project, String title, FieldAction... actions) {
        this(project, null, title, actions);
    }

    public SdAutoCompleteComboBoxWithActions(Project project, @Nullable BaseComponentEditor owner, String title, FieldAction... actions) {
        super(TextFieldWithAutoCompletion.create(project, Collections.emptyList(), false, null));

        this.owner = owner;
        addAction(new SdAutoCompleteComboBoxWithActions.ComboAction(this, title));

        for (FieldAction action : actions) {
            addAction(action);
        }

        // The gap goes after the last added button: the last extra action's button, or the one
        // looked up as comboAction when no extra actions are given.
        String comboActionId = actions.length > 0 ? actions[actions.length - 1].getId() : "comboAction";

        // add gap after last action button
        StudioMigLayout migLayout = (StudioMigLayout) getLayout();

        // Assumes the layout is a StudioMigLayout whose constraint for that button is a CC.
        CC cc = (CC) migLayout.getComponentConstraints()
                .get(getActionButton(comboActionId));

        cc.gapAfter("3px");

        // remove own border
        setBorder(null);
    }

    public void setAutoCompletionItems(Collection<String> variants) {
        // The variants go to the field, and the local list is replaced rather than appended to.
        getField().setVariants(variants);
        this.variants.clear();
        this.variants.addAll(variants);
    }

    public List<String> getVariants() {
        return variants;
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
        return new JBDimension(16, 16);
    }

    /**
     * Called after popup menu {@code item} is selected. Override for custom actions.
     *
     * @param item a selected item
     */
    protected void popupItemChosenCallback(String item) {
        // Without an owner, the chosen item is ignored here.
        if (owner != null) {
            owner.stopEditing(item);
        }
    }
}
