/*
 * Shows an attribute's related properties as a read-only, comma-separated text field, and its
 * button opens a RelatedPropertiesEditor. The editor's callback writes the chosen value into the
 * form's FormValueModel and redraws the text, so the text and the model stay in step.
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

    class AttributePropertiesPanel$AttributeFormFieldFactory$RelatedPropertiesField extends TextFieldWithBrowseButton {
        private Entity entity;
        private EntityAttribute entityAttribute;
        private FormValueModel valueModel;
        final AttributePropertiesPanel$AttributeFormFieldFactory factory;

        AttributePropertiesPanel$AttributeFormFieldFactory$RelatedPropertiesField(AttributePropertiesPanel$AttributeFormFieldFactory factory,
                Entity entity, EntityAttribute entityAttribute, FormValueModel valueModel) {
            super(null, factory.panel.project);
            this.factory = factory;
            // Typing is disabled, so the text changes only through the editor callback and always
            // mirrors the model value.
            setEditable(false);
            this.entity = entity;
            this.entityAttribute = entityAttribute;
            this.valueModel = valueModel;

            getButton().setFocusable(true);
            // The button gets focus and opens the editor, which is the only way to change the
            // value.
            getButton().addActionListener((e -> editRelatedProperties()));

            // The initial text comes from the model's current value; a null or non-Set value shows
            // as an empty field.
            setText(convertToString(valueModel.getValue()));
        }

        /**
         * Joins a Set's elements with ", " in the set's iteration order, e.g. {name, code} becomes
         * "name, code"; any other value, including null, gives an empty string.
         */
        private String convertToString(Object value) {
            if (value instanceof Set) {
                return StringUtils.join(((Set) value), ", ");
            }
            return "";
        }

        private void editRelatedProperties() {
            // The callback both stores the new value in the model and re-renders it, so what the
            // field shows matches what the form commits.
            RelatedPropertiesEditor editor = new RelatedPropertiesEditor(factory.panel.project, entity, entityAttribute, (value) -> {
                valueModel.setValue(value);
                setText(convertToString(value));
            });
            editor.show();
        }

        @NotNull
        @Override
        protected Icon getDefaultIcon() {
            return AllIcons.General.Inline_edit;
        }

        @NotNull
        @Override
        protected Icon getHoveredIcon() {
            return AllIcons.General.Inline_edit_hovered;
        }
    }
