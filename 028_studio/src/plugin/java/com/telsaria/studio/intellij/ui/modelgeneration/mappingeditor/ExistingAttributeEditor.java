/*
 * Remaps an existing column to either a business attribute, typed as a name, or a system
 * attribute, picked from a combo box. createCenterPanel reuses the inherited map-to and attribute
 * widgets and disables the column field. It adds a hidden system-attribute combo whose visibility
 * follows the map-to choice. doValidateAll checks only the input that is visible. doCustomOkAction
 * passes the chosen name or attribute to the mapping manager and then normalizes the entity.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiNameHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.hsqldb.lib.StringUtil;
import org.jdesktop.swingx.combobox.ListComboBoxModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExistingAttributeEditor extends ColumnMappingEditorDialog {

    private ComboBox<EntityAttribute> systemAttributeComboBox;

    protected ExistingAttributeEditor(@Nullable Project project, MappingEntity entity, EntityAttribute attribute) {
        super(project, entity, attribute);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {

        columnNameLabel.setText(DbFirstResourceBundle.message("ColumnMappingEditor.existingColumn"));
        columnNameText.setEnabled(false);

        // A change of selection fires a deselect event for the old item and then a select event
        // for the new one, so the later event decides which input is shown.
        mapToComboBox.addItemListener(event -> {
            attributeText.setVisible(event.getItem().equals(BUSINESS_ATTR));
            systemAttributeComboBox.setVisible(!attributeText.isVisible());
        });

        systemAttributeComboBox = new ComboBox<>(getSystemAttributeComboBoxModel());
        systemAttributeComboBox.setVisible(false);
        attributePanel.add(systemAttributeComboBox);
        // This must run after the system combo is built, because the listener above dereferences
        // it; a system attribute starts on SYSTEM_ATTR and any other on BUSINESS_ATTR.
        mapToComboBox.setSelectedItem(attribute.isSystem() ? SYSTEM_ATTR : BUSINESS_ATTR);

        return mainPanel;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> retVal = new ArrayList<>();
        if (attributeText.isVisible()) {
            if (StringUtil.isEmpty(attributeText.getText())) {
                retVal.add(new ValidationInfo(DbFirstResourceBundle.message("Errors.attributeFieldEmpty"),
                        attributeText));
            } else {
                // isQualifiedName accepts dotted Java identifiers, so "price" and "a.b" pass while
                // "1st" and "a-b" are rejected.
                if (!PsiNameHelper.getInstance(project).isQualifiedName(attributeText.getText())) {
                    retVal.add(new ValidationInfo(
                            DbFirstResourceBundle.message("Errors.attributeNameNotQualifiedJavaName"), attributeText));
                }
                if (BUSINESS_ATTR.equals(mapToComboBox.getSelectedItem()) &&
                        CubaConstants.SYSTEM_ATTR_NAMES.contains(attributeText.getText())) {
                    retVal.add(new ValidationInfo(DbFirstResourceBundle.message("Errors.attributeNameReservedSystem"),
                            attributeText));
                }
            }
        } else {
            if (systemAttributeComboBox.isVisible() && systemAttributeComboBox.getSelectedItem() == null) {
                retVal.add(new ValidationInfo(DbFirstResourceBundle.message("Errors.attributeFieldEmpty"),
                        systemAttributeComboBox));
            }
        }
        return retVal;
    }

    @Override
    protected void doCustomOkAction() {
        if (BUSINESS_ATTR.equals(mapToComboBox.getSelectedItem())) {
            dbMappingManager.remappedAttribute(attributeText.getText(), entity, attribute, initName);
        } else {
            // If no system attribute is chosen, the instanceof guard skips the remap, but the
            // entity is still normalized below.
            Object selectedItem = systemAttributeComboBox.getSelectedItem();
            if (selectedItem instanceof EntityAttribute) {
                dbMappingManager.remappedAttribute((EntityAttribute) selectedItem, entity, attribute, initName);
            }
        }
        dbMappingManager.normalizationEntity(entity);
    }

    private ListComboBoxModel<EntityAttribute> getSystemAttributeComboBoxModel() {
        // The lambda parameter shadows the field, so this.attribute is the attribute being edited.
        // Candidates are system attributes that DbMappingHelper reports as new and whose type and
        // temporal type match the edited one. Collectors.toMap throws IllegalStateException if two
        // candidates share a name.
        availableSystemAttributes = entity.getAllAttributes()
                .stream()
                .filter(attribute -> attribute.isSystem() &&
                        DbMappingHelper.attributeIsNew(entity, attribute) &&
                        DbMappingHelper.hasSameType(this.attribute,
                                (BasicDatatype) attribute.getType(), attribute.getTemporalType()))
                .collect(Collectors.toMap(EntityAttribute::getName, attribute -> attribute));
        // Re-adding the edited system attribute keeps its current mapping selectable even when the
        // filter excluded it.
        if (attribute.isSystem() && !availableSystemAttributes.containsKey(attribute.getName())) {
            availableSystemAttributes.put(attribute.getName(), attribute);
        }
        // Items follow the map's iteration order, not the entity's attribute order.
        return new ListComboBoxModel<>(new ArrayList<>(availableSystemAttributes.values()));
    }

}
