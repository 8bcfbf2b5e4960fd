/*
 * Edits how an existing column maps to an attribute, using the fields of
 * ColumnMappingEditorDialog. createCenterPanel locks the column name and links the "map to" choice
 * to the input shown. The business choice shows a free-text attribute name, and any other choice
 * shows a combo box of system attributes. doValidateAll checks whichever input is visible.
 * doCustomOkAction applies the remapping through dbMappingManager and then normalizes the entity.
 * The combo offers system attributes that are new to the entity and match this attribute's type,
 * plus the attribute itself when it is a system attribute.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.backend.model.Datatypes;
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

    protected ExistingAttributeEditor(@Nullable Project project, MappingEntity mappingEntity, EntityAttribute attribute) {
        super(project, mappingEntity, attribute);
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        columnNameLabel.setText(DbFirstResourceBundle.message("ColumnMappingEditor.existingColumn"));
        columnNameText.setEnabled(false);

        // Any item other than BUSINESS_ATTR hides the text field and shows the system combo. The
        // lambda reads systemAttributeComboBox only when an event fires, after it is assigned
        // below. A selection change sends a deselect and then a select event, and the later event
        // decides the final visibility.
        mapToComboBox.addItemListener(e -> {
            attributeText.setVisible(e.getItem().equals(BUSINESS_ATTR));
            systemAttributeComboBox.setVisible(!attributeText.isVisible());
        });

        this.systemAttributeComboBox = new ComboBox<>(getSystemAttributeComboBoxModel());
        // Hidden until the "map to" selection below decides which input is shown.
        this.systemAttributeComboBox.setVisible(false);
        attributePanel.add(systemAttributeComboBox);

        // Starts on the system or business choice according to the attribute being edited.
        mapToComboBox.setSelectedItem(attribute.isSystem() ? SYSTEM_ATTR : BUSINESS_ATTR);

        return mainPanel;
    }

    @Override
    protected @NotNull List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> validationInfoList = new ArrayList<>();
        // The visible input decides which checks run. An empty name gives a single error.
        // Otherwise an invalid qualified name and a reserved system name can both be reported
        // together.
        if (attributeText.isVisible()) {
            if (StringUtil.isEmpty(attributeText.getText())) {
                validationInfoList.add(
                        new ValidationInfo(DbFirstResourceBundle.message("Errors.attributeFieldEmpty"), attributeText)
                );
            } else {
                if (!PsiNameHelper.getInstance(project).isQualifiedName(attributeText.getText())) {
                    validationInfoList.add(
                            new ValidationInfo(DbFirstResourceBundle.message("Errors.attributeNameNotQualifiedJavaName"), attributeText)
                    );
                }
                if (BUSINESS_ATTR.equals(mapToComboBox.getSelectedItem())
                        && CubaConstants.SYSTEM_ATTR_NAMES.contains(attributeText.getText())) {
                    validationInfoList.add(
                            new ValidationInfo(DbFirstResourceBundle.message("Errors.attributeNameReservedSystem"), attributeText)
                    );
                }
            }
        } else {
            // For the system combo, the only check is that something is selected.
            if (systemAttributeComboBox.isVisible()
                    && systemAttributeComboBox.getSelectedItem() == null) {
                validationInfoList.add(
                        new ValidationInfo(DbFirstResourceBundle.message("Errors.attributeFieldEmpty"), systemAttributeComboBox)
                );
            }
        }
        return validationInfoList;
    }

    @Override
    protected void doCustomOkAction() {
        // The business choice remaps by the typed name; otherwise only a selected EntityAttribute
        // is applied. Normalization runs in both cases.
        if (BUSINESS_ATTR.equals(mapToComboBox.getSelectedItem())) {
            dbMappingManager.remappedAttribute(attributeText.getText(), entity, attribute, initName);
        } else {
            Object selectedAttribute = systemAttributeComboBox.getSelectedItem();
            if (selectedAttribute instanceof EntityAttribute) {
                dbMappingManager.remappedAttribute((EntityAttribute) selectedAttribute, entity, attribute, initName);
            }
        }

        dbMappingManager.normalizationEntity(entity);
    }

    private ListComboBoxModel<EntityAttribute> getSystemAttributeComboBoxModel() {
        // Stores the candidates, keyed by name, in the inherited availableSystemAttributes map.
        // Collectors.toMap throws IllegalStateException if two candidates share a name.
        availableSystemAttributes = entity.getAllAttributes()
                .stream()
                .filter(
                        attr -> attr.isSystem() &&
                                DbMappingHelper.attributeIsNew(entity, attr)
                                && DbMappingHelper.hasSameType(attribute, (Datatypes.BasicDatatype) attr.getType(), attr.getTemporalType()))
                .collect(Collectors.toMap(EntityAttribute::getName, attr -> attr));
        // Keeps the attribute's current system mapping selectable even though it would not pass
        // the "new" filter.
        if (attribute.isSystem() && !availableSystemAttributes.containsKey(attribute.getName())) {
            availableSystemAttributes.put(attribute.getName(), attribute);
        }
        // The combo's item order follows the map's value order.
        return new ListComboBoxModel<>(new ArrayList<>(availableSystemAttributes.values()));
    }
}
