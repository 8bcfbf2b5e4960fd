/*
 * A read-only text field with an inline-edit button that shows an attribute's related properties
 * as a comma-separated list and edits them in a RelatedPropertiesEditor dialog. The dialog's
 * callback writes the chosen value into the form value model and refreshes the displayed text, so
 * field and model stay in step only through that callback.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import java.util.Set;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

class RelatedPropertiesField extends TextFieldWithBrowseButton {
    private final AttributePropertiesPanel panel;
    private Entity entity;
    private EntityAttribute entityAttribute;
    private FormValueModel valueModel;

    RelatedPropertiesField(AttributePropertiesPanel panel, Entity entity, EntityAttribute entityAttribute,
                           FormValueModel valueModel) {
        super();

        this.panel = panel;
        this.entity = entity;
        this.entityAttribute = entityAttribute;
        this.valueModel = valueModel;

        // Typing is disabled, so the button is the only way to change the value, and it is made
        // focusable so keyboard users can reach it.
        setEditable(false);
        getButton().setFocusable(true);
        getButton().addActionListener(e -> editRelatedProperties());

        setText(convertToString(valueModel.getValue()));
    }

    private String convertToString(Object value) {
        // Only a Set is rendered, for example {"name", "code"} shows as "name, code" in the set's
        // iteration order; null or any other type shows as empty text.
        if (value instanceof Set) {
            return StringUtils.join((Set) value, ", ");
        }

        return "";
    }

    private void editRelatedProperties() {
        RelatedPropertiesEditor relatedPropertiesEditor =
                new RelatedPropertiesEditor(
                        panel.project,
                        entity,
                        entityAttribute,
                        value -> {
                            // The model is updated first and the text is then rebuilt from the
                            // same value, so both reflect the editor's result.
                            valueModel.setValue(value);
                            setText(convertToString(value));
                        }
                );

        relatedPropertiesEditor.show();
    }

    @NotNull
    @Override
    protected Icon getDefaultIcon() {
        // Both icon overrides replace the default browse icon with the inline-edit icon, plain and
        // hovered.
        return AllIcons.General.Inline_edit;
    }

    @NotNull
    @Override
    protected Icon getHoveredIcon() {
        return AllIcons.General.Inline_edit_hovered;
    }
}
