/*
 * A read-only text field shows the attribute's related properties as a comma-separated list. Its
 * button opens a RelatedPropertiesEditor for the entity and attribute. When the editor returns a
 * set, the field stores it in the form value model and redraws the text from that same set.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.intellij.ui.entity.attr.RelatedPropertiesEditor;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class RelatedPropertiesField extends TextFieldWithBrowseButton {
    private final Project project;
    private final Entity entity;
    private final EntityAttribute entityAttribute;
    private final FormValueModel valueModel;

    RelatedPropertiesField(Project project, Entity entity,
                           EntityAttribute entityAttribute,
                           FormValueModel valueModel) {
        super(null, project);
        this.project = project;
        this.entity = entity;
        this.entityAttribute = entityAttribute;
        this.valueModel = valueModel;
        // Typing is disabled, so the value changes only through the editor dialog.
        setEditable(false);
        getButton().setFocusable(true);
        getButton().addActionListener(this::actionPerformed);
        setText(convertToString(valueModel.getValue()));
    }

    /**
     * Only Set values are rendered; null or any other type shows as an empty string. A set {name,
     * code} shows as "name, code", in the set's iteration order.
     */
    private String convertToString(Object value) {
        if (value instanceof Set) {
            return StringUtils.join((Set) value, ", ");
        }
        return "";
    }

    private void actionPerformed(ActionEvent e) {
        RelatedPropertiesEditor relatedPropertiesEditor = new RelatedPropertiesEditor(project, entity, entityAttribute, propertiesSet -> {
            // The model and the visible text are updated from the same set, so the field never
            // shows a value other than the stored one.
            valueModel.setValue(propertiesSet);
            setText(convertToString(propertiesSet));
        });
        relatedPropertiesEditor.show();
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
