/*
 * Edits a template's general fields and its ordered list of properties in a split view. activate
 * must run first: it binds the template to the left-hand form and loads the template's property
 * objects into a bean container shown in the table. Selecting a row opens that property's editor
 * on the right. The buttons add, delete and reorder rows in the container, keeping the cached
 * per-property editors and the button states in step. commit validates the form, each opened
 * property editor and the cross-property rules, and only then writes the table order back into the
 * template.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class TemplatePropertiesEditorPanel extends VerticalLayout implements TemplateEditorPanel {
    private final Messages msg;
    private final App app;

    private final HorizontalSplitPanel split;
    private final StudioForm form;
    private Table propertiesTable;
    /**
     * Holds the same TemplateProperty objects as the template's list, in display order. It is
     * created in activate, and the table listener and button handlers below dereference it, so
     * activate must come first.
     */
    private BeanItemContainer<TemplateProperty> propertyBeans;

    private StudioButton addButton;
    private StudioButton deleteButton;

    /**
     * One editor per row, created on first selection and reused so unsaved edits survive switching
     * rows. commit validates only the editors in this map, so a row that was never opened gets no
     * property-editor check.
     */
    private Map<BeanItem, TemplatePropertyPanel> templatePanels = new HashMap<>();

    private StudioButton upButton;
    private StudioButton downButton;
    /**
     * Passed to each new property editor, which reads its template type to choose the property
     * types it offers.
     */
    private CommonTemplate editedTemplate;

    public TemplatePropertiesEditorPanel(Messages msg, App app) {
        this.msg = msg;
        this.app = app;
        setSizeFull();

        split = new HorizontalSplitPanel();
        addComponent(split);
        split.setSizeFull();
        split.setSplitPosition(50, Sizeable.Unit.PERCENTAGE, true);

        Panel templateMainLayout = new Panel();
        templateMainLayout.setSizeFull();

        VerticalLayout templatePanelContent = new VerticalLayout();
        templatePanelContent.setMargin(true);
        templatePanelContent.setSizeFull();
        templateMainLayout.setContent(templatePanelContent);

        form = new StudioForm();
        templatePanelContent.addComponent(form);

        VerticalLayout propertiesLayout = createPropertiesLayout();
        propertiesLayout.setSizeFull();
        templatePanelContent.addComponent(propertiesLayout);
        templatePanelContent.setExpandRatio(propertiesLayout, 1);

        split.setFirstComponent(templateMainLayout);
    }

    private VerticalLayout createPropertiesLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        propertiesTable = new Table();
        propertiesTable.setSizeFull();
        propertiesTable.setCaption(msg.get("TemplatePropertiesEditorPanel.properties"));
        propertiesTable.setSortEnabled(false);
        propertiesTable.setSelectable(true);
        propertiesTable.setMultiSelect(false);
        propertiesTable.setImmediate(true);

        // Fires on every selection change, including the one made in code by addNewProperty.
        propertiesTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Object value = event.getProperty().getValue();
            if (value != null) {
                BeanItem<TemplateProperty> selected = propertyBeans.getItem(value);

                // Reuses the cached editor for this item, or builds and caches one on first
                // selection.
                TemplatePropertyPanel templatePropertyPanel = templatePanels.get(selected);
                if (templatePropertyPanel == null) {
                    templatePropertyPanel = new TemplatePropertyPanel(app, editedTemplate, selected);
                    templatePanels.put(selected, templatePropertyPanel);
                }

                // Refreshes the editor's related-property choices from the current rows, since
                // ENTITY rows may have been added, renamed or removed since it was last shown.
                templatePropertyPanel.activate(propertyBeans.getItemIds());

                split.setSecondComponent(templatePropertyPanel);
                deleteButton.setEnabled(true);
                // Up and down follow the selected row's position: with three rows, selecting the
                // first enables only down, and selecting the middle one enables both.
                upButton.setEnabled(!propertyBeans.isFirstId(value));
                downButton.setEnabled(!propertyBeans.isLastId(value));
            } else {
                split.setSecondComponent(null);
                deleteButton.setEnabled(false);
            }
        });

        layout.addComponent(propertiesTable);
        layout.setExpandRatio(propertiesTable, 1);

        createButtonsPanels(layout);

        return layout;
    }

    private void createButtonsPanels(VerticalLayout layout) {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setWidth("100%");

        HorizontalLayout left = new HorizontalLayout();
        left.setWidthUndefined();
        left.setSpacing(true);
        buttonsLayout.addComponent(left);
        buttonsLayout.setComponentAlignment(left, Alignment.MIDDLE_LEFT);

        addButton = new StudioButton(msg.get(Messages.Common.NEW));
        addButton.addClickListener((Button.ClickListener & Serializable) event -> addNewProperty());
        addButton.setWidth("65px");
        addButton.setDescription("Ctrl+\\");
        left.addComponent(addButton);

        deleteButton = new StudioButton(msg.get(Messages.Common.DELETE));
        deleteButton.addClickListener((Button.ClickListener & Serializable) event -> deleteProperty());
        deleteButton.setWidth("65px");
        deleteButton.setEnabled(false);
        left.addComponent(deleteButton);

        HorizontalLayout right = new HorizontalLayout();
        right.setWidthUndefined();
        right.setSpacing(true);
        buttonsLayout.addComponent(right);
        buttonsLayout.setComponentAlignment(right, Alignment.BOTTOM_RIGHT);

        upButton = new StudioButton(msg.get("up"));
        // Moves the selected row one place up by removing it and reinserting it at index - 1.
        upButton.addClickListener((Button.ClickListener & Serializable) event -> {
            TemplateProperty itemId = (TemplateProperty) propertiesTable.getValue();
            if (itemId == null) {
                return;
            }
            if (propertyBeans.isFirstId(itemId)) {
                return;
            }
            int index = propertyBeans.indexOfId(itemId);

            // Editors are keyed by the container's item. The editor is taken out before removal
            // and put back under the item the container returns after reinsertion, so the open
            // editor and its edits stay attached to the moved row.
            TemplatePropertyPanel movedPanel = templatePanels.remove(propertyBeans.getItem(itemId));
            propertyBeans.removeItem(itemId);
            propertyBeans.addItemAt(index - 1, itemId);
            if (movedPanel != null) {
                templatePanels.put(propertyBeans.getItem(itemId), movedPanel);
            }

            // A row that was at index 1 now sits at 0 and cannot go higher. Having left a later
            // position, it can always move down again.
            if (index == 1) {
                upButton.setEnabled(false);
            }
            if (index >= 1) {
                downButton.setEnabled(true);
            }
        });
        upButton.setWidth("65px");
        upButton.setEnabled(false);
        right.addComponent(upButton);

        downButton = new StudioButton(msg.get("down"));
        downButton.addClickListener((Button.ClickListener & Serializable) event -> {
            TemplateProperty itemId = (TemplateProperty) propertiesTable.getValue();
            if (itemId == null) {
                return;
            }
            if (propertyBeans.isLastId(itemId)) {
                return;
            }
            int index = propertyBeans.indexOfId(itemId);

            // Same re-keying as for up, so the editor follows the row to index + 1.
            TemplatePropertyPanel movedPanel = templatePanels.remove(propertyBeans.getItem(itemId));
            propertyBeans.removeItem(itemId);
            propertyBeans.addItemAt(index + 1, itemId);
            if (movedPanel != null) {
                templatePanels.put(propertyBeans.getItem(itemId), movedPanel);
            }

            // With four rows, a row at index 2 moves to 3, the last place, so down is disabled. It
            // now has a row above it, so up is enabled.
            if (index == propertyBeans.size() - 2) {
                downButton.setEnabled(false);
            }
            if (index <= propertyBeans.size() - 2) {
                upButton.setEnabled(true);
            }
        });
        downButton.setWidth("65px");
        downButton.setEnabled(false);
        right.addComponent(downButton);

        layout.addComponent(buttonsLayout);
    }

    private void deleteProperty() {
        Object value = propertiesTable.getValue();

        // An ENTITY row that another row names as its related property is not deleted; the dialog
        // says which row depends on it.
        if (hasDependsProperty((TemplateProperty) value)) {
            return;
        }

        // The row is also dropped from the editor cache, so commit no longer validates its editor.
        templatePanels.remove(propertyBeans.getItem(value));
        propertyBeans.removeItem(value);
        propertiesTable.removeItem(value);
    }

    /**
     * Only ENTITY codes can be referenced, so other types never block deletion. The scan stops at
     * the first dependent row, names it in the confirmation dialog and returns true to abort the
     * delete.
     */
    private boolean hasDependsProperty(TemplateProperty property) {
        if (property.getPropertyType() != TemplateProperty.PropertyType.ENTITY) {
            return false;
        }

        for (TemplateProperty currProp : propertyBeans.getItemIds()) {
            if (!Objects.equals(property.getCode(), currProp.getRelatedProperty()))
                continue;

            app.showConfirmDialog(
                    msg.format("TemplatePropertiesEditorPanel.deleteDependsProperty",
                            property.getCode(), currProp.getCode()),
                    null
            );
            return true;
        }

        return false;
    }

    /**
     * Adds a STRING row with code "property" and caption "Property" and selects it, which opens
     * its editor through the table listener. The caption "Property" lets the editor derive a
     * caption once a code is typed. Two new rows left unrenamed make commit fail on the duplicate
     * code.
     */
    public void addNewProperty() {
        TemplateProperty templateProperty = new TemplateProperty(TemplateProperty.PropertyType.STRING, "property", "Property");
        propertyBeans.addBean(templateProperty);
        propertiesTable.setValue(templateProperty);
    }

    @Override
    public void activate(CommonTemplate template) {
        editedTemplate = template;

        BeanItem<CommonTemplate> templateBean = new BeanItem<>(template);

        form.setItemDataSource(templateBean);
        StudioFieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout container = form.getContainer();
        // Fields bound below are required by default; platformVersionRange and targetComponents
        // are then made optional.
        fieldGroup.setMakeFieldRequired(true);

        TextField nameField = fieldGroup.buildAndBind(msg.get("TemplatePropertiesEditorPanel.name"), "name", TextField.class);
        container.addField(nameField);

        container.addField(fieldGroup.buildAndBind(msg.get("TemplatePropertiesEditorPanel.description"), "description", TextArea.class));

        container.addField(fieldGroup.buildAndBind(msg.get("TemplatePropertiesEditorPanel.dirName"), "dirName", TextField.class));

        TextField platformVersionRangeField = fieldGroup.buildAndBind(msg.get("TemplatePropertiesEditorPanel.platformVersionRange"), "platformVersionRange", TextField.class);
        platformVersionRangeField.setRequired(false);
        container.addField(platformVersionRangeField);

        TextField targetComponentsField = fieldGroup.buildAndBind(msg.get("TemplatePropertiesEditorPanel.targetComponents"), "targetComponents", TextField.class);
        targetComponentsField.setRequired(false);
        container.addField(targetComponentsField);

        // The new container is built from the template's own property objects, so editors write
        // straight into them on commit. Only the list order is written back separately.
        propertyBeans = new BeanItemContainer<>(TemplateProperty.class);
        for (TemplateProperty templateProperty : template.getProperties()) {
            propertyBeans.addBean(templateProperty);
        }
        propertiesTable.setContainerDataSource(propertyBeans);
        propertiesTable.setVisibleColumns("caption", "code");

        addButton.focus();
    }

    @Override
    public boolean commit(CommonTemplate template) {
        // Checks run in a fixed order and stop at the first failure: template form, each opened
        // property editor, related-property references, single-use types, then duplicate codes.
        // Editors committed before a failure keep the values they wrote.
        if (!form.commit(app)) {
            return false;
        }

        for (TemplatePropertyPanel templatePropertyPanel : templatePanels.values()) {
            if (!templatePropertyPanel.commit()) {
                return false;
            }
        }

        List<TemplateProperty> itemIds = propertyBeans.getItemIds();

        // Codes of all ENTITY rows, the only valid targets of a related property.
        List<String> entityPropertyCodes = itemIds.stream()
                .filter(property -> property.getPropertyType() == TemplateProperty.PropertyType.ENTITY)
                .map(TemplateProperty::getCode).collect(Collectors.toList());

        // Collects isOnlyOne types already seen on a row that has a related property. A second
        // such row of the same type makes commit fail as ambiguous.
        List<TemplateProperty.PropertyType> onlyOneProperties = new ArrayList<>();

        for (TemplateProperty property : itemIds) {
            // A row with related property "customer" passes only if some ENTITY row has code
            // "customer". The single-use check below is reached only for rows with a non-blank
            // related property.
            if (StringUtils.isNotBlank(property.getRelatedProperty())) {
                if (!entityPropertyCodes.contains(property.getRelatedProperty())) {
                    app.showWrapNotification(msg.get(Messages.Common.VALIDATION_ERROR),
                            msg.format("TemplatePropertiesEditorPanel.relatedPropertyNotFound",
                                    property.getRelatedProperty(), property.getCode()));
                    return false;
                }

                TemplateProperty.PropertyType propertyType = property.getPropertyType();
                if (propertyType.isOnlyOne()) {
                    if (onlyOneProperties.contains(propertyType)) {
                        app.showWrapNotification(msg.format("TemplatePropertiesEditorPanel.ambiguousPropertyType", propertyType));
                        return false;
                    } else {
                        onlyOneProperties.add(propertyType);
                    }

                }
            }
        }

        for (TemplateProperty property : itemIds) {
            String propertyCode = property.getCode();

            // Counts rows sharing this code, including the row itself. With codes a, b, a the
            // first row counts 2 and commit stops. Null codes also match each other.
            long count = itemIds.stream().filter(p -> Objects.equals(p.getCode(), propertyCode)).count();
            if (count > 1) {
                app.showWrapNotification(msg.get(Messages.Common.VALIDATION_ERROR),
                        msg.format("TemplatePropertiesEditorPanel.duplicateCodeName", propertyCode));
                return false;
            }
        }


        // Only after every check passes is the template's list replaced, in table order, so moves
        // made with the up and down buttons are saved.
        template.getProperties().clear();
        for (TemplateProperty templateProperty : itemIds) {
            template.getProperties().add(templateProperty);
        }

        return true;
    }

}
