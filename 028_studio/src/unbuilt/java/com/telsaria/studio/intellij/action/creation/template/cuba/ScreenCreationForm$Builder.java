package com.telsaria.studio.intellij.action.creation.template.cuba;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.TableType;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.intellij.action.creation.template.BaseTemplateCreationForm;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.components.JBTextField;

import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenCreationForm$Builder extends BaseTemplateCreationForm.Builder<ScreenCreationForm, ScreenCreationForm$Builder> {
    public ScreenCreationForm$Builder(Project project, String title, @Nullable PsiDirectory callDirectory) {
        super(project, title, callDirectory);
    }

    @Override
    protected ScreenCreationForm createDialog(Project project, @Nullable PsiDirectory callDirectory) {
        return new ScreenCreationForm(project, callDirectory);
    }

    /**
     * The entity is ignored; the form reads it from its entity property.
     */
    @Override
    protected ScreenCreationForm createDialog(Project project, PsiDirectory callDirectory, Entity entity) {
        return createDialog(project, callDirectory);
    }

    @Override
    protected JComponent createField(TemplateProperty property) {
        switch (property.getPropertyType()) {
            case SCREEN_ID:
            case FILE_NAME:
            case CLASS_NAME:
            case DESCRIPTOR_NAME:
                return createTextField(property);
            case HIERARCHICAL_PROPERTY:
                return createHierarchicalFieldProperty(property);
            case MENU_ITEM:
                return createMenuItemField(property);
        }
        return super.createField(property);
    }

    /**
     * Gets the table type combo through this property's related code, then the entity combo
     * through that property's own related code. Returns null if either link or component is
     * missing, so both must be created before this one.
     */
    private ComboBox<String> createHierarchicalFieldProperty(TemplateProperty property) {
        TemplateProperty entityProperty = dialog.properties.get(property.getRelatedProperty());
        if (entityProperty == null) {
            return null;
        }
        String tableTypeCode = entityProperty.getRelatedProperty();
        if (tableTypeCode == null) {
            return null;
        }
        ComboBox<TableType> tableType = (ComboBox<TableType>) dialog.components.get(property.getRelatedProperty());
        SGroupEntityCombo<Entity> entityCombo = (SGroupEntityCombo<Entity>) dialog.components.get(tableTypeCode);
        if (tableType == null || entityCombo == null) {
            return null;
        }

        ComboBox<String> field = new ComboBox<>();
        ItemListener listener = e ->
                initHierarchicalPropertyField(property.getCode(), field, tableType, entityCombo);
        tableType.addItemListener(listener);
        entityCombo.addItemListener(listener);
        // Hidden until the selected table type is hierarchical.
        field.setVisible(false);
        return field;
    }

    private void initHierarchicalPropertyField(String code, ComboBox<String> field, ComboBox<TableType> tableType, SGroupEntityCombo<Entity> entityCombo) {
        TableType selectedItem = (TableType) tableType.getSelectedItem();
        boolean visible = selectedItem != null && selectedItem.isHierarchical();

        // Required follows visibility so a hidden field never fails validation.
        setVisible(code, visible);
        dialog.properties.get(code).setRequired(visible);

        // Always emptied first so a new entity or table type never leaves stale attribute names.
        // With no entity selected, the shown field stays empty.
        field.removeAllItems();

        if (visible) {
            Entity entity = entityCombo.getSelectedObject();
            if (entity == null) return;

            List<String> attrs = StreamEx.of(EntityDesignHelper.getItselfAttributes(entity))
                    .map(EntityAttribute::getName)
                    .toList();

            attrs.forEach(field::addItem);

            if (!attrs.isEmpty()) {
                field.setSelectedItem(attrs.get(0));
            }
        }
    }

    /**
     * Expects both a component and a caption under this code; the form fills captions only for
     * visible properties.
     */
    private void setVisible(String code, boolean visible) {
        JComponent field = dialog.components.get(code);
        field.setVisible(visible);
        dialog.captions.get(code).setVisible(visible);
    }

    /**
     * Kept on the form so it can refill the items from the project's first menu whenever the
     * module changes.
     */
    private ComboBox<MenuItem> createMenuItemField(TemplateProperty property) {
        dialog.menuItemField = new ComboBox<>();
        return dialog.menuItemField;
    }

    @NotNull
    @Override
    protected JBTextField createTextField(TemplateProperty property) {
        JBTextField textField = super.createTextField(property);

        if (property.isDynamic()) {
            // Each dependency change recomputes the value from its template. A dependency created
            // after this field is not found here and gets no listener.
            for (String dependencyCode : property.getDependencyProperties()) {
                JComponent component = dialog.components.get(dependencyCode);
                // Only text fields and combos trigger recomputation; other component types are
                // skipped.
                if (component instanceof JBTextField) {
                    ((JBTextField) component).getDocument().addDocumentListener((DocumentAdapter) e ->
                        textField.setText(dialog.calculateProperty(property.getCode())));
                } else if (component instanceof ComboBox) {
                    ((ComboBox) component).addItemListener(e ->
                            textField.setText(dialog.calculateProperty(property.getCode())));
                }
            }
        }
        return textField;
    }
}
