/*
 * Edits a template's own fields and its ordered list of properties in two panes: the left holds a
 * bound form and a property table with add, remove, up and down buttons, and the right shows an
 * editor for the selected row. load must run before the table or buttons are used, because it
 * binds the form and creates the property container. Property editors are built only when a row is
 * first selected and are cached by the row's bean item; the move handlers re-key that cache after
 * reordering. save commits the form, validates the cached editors, checks rules across properties,
 * and only then rewrites the template's property list in table order.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.PropertyKind;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.ui.app.ActiveTabHolder;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.BooleanCloseListener;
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

public class TemplatePropertiesEditorPanel extends VerticalLayout implements TemplatePanel {

    private final Messages messages;
    private final App     app;

    final ActiveTabHolder     context;
    private final HorizontalSplitPanel splitPanel;

    private final StudioForm       form;
    private       Table            table;
    private       BeanItemContainer<TemplateProperty> propertiesContainer;
    private       StudioButton     removeButton;
    /**
     * Holds an editor only for rows that have been selected at least once, so save validates just
     * those rows; keyed by the container's item for the row, which changes when a row is moved.
     */
    private       Map<BeanItem, PropertyEditorPanel> editors = new HashMap<>();
    private       StudioButton     moveUpButton;
    private       StudioButton     moveDownButton;
    /**
     * Set by load and passed to every PropertyEditorPanel created when a row is selected.
     */
    private       Template template;

    public TemplatePropertiesEditorPanel(Messages messages, App app, ActiveTabHolder context){
        this.messages = messages;
        this.app      = app;
        this.context  = context;

        setSizeFull();

        splitPanel = new HorizontalSplitPanel();
        addComponent(splitPanel);
        splitPanel.setSizeFull();
        // The final argument measures the position from the second pane's side; at 50 percent both
        // panes start equal.
        splitPanel.setSplitPosition(50, Sizeable.Unit.PERCENTAGE, true);

        Panel panel = new Panel();
        panel.setSizeFull();

        VerticalLayout panelVLayout = new VerticalLayout();
        panelVLayout.setMargin(true);
        panelVLayout.setSizeFull();
        panel.setContent(panelVLayout);

        form = new StudioForm();
        panelVLayout.addComponent(form);

        VerticalLayout propertiesLayout = createPropertiesLayout();
        propertiesLayout.setSizeFull();
        panelVLayout.addComponent(propertiesLayout);
        // Ratio 1 gives the property table all height left below the form.
        panelVLayout.setExpandRatio(propertiesLayout, 1f);

        splitPanel.setFirstComponent(panel);
    }

    private VerticalLayout createPropertiesLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        table = new Table();

        table.setSizeFull();
        table.setCaption(messages.getMessage("TemplatePropertiesEditorPanel.properties"));
        table.setSortEnabled(false);
        table.setSelectable(true);
        table.setMultiSelect(false);
        table.setImmediate(true);
        // Intersecting with Serializable lets the lambda be serialized with the UI. On selection
        // it reuses or builds the row's editor, shows it on the right and sets Up and Down by
        // position, so selecting the first row disables Up; clearing the selection empties the
        // right pane and disables Remove.
        table.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Object value = event.getProperty().getValue();
            if (value != null) {
                BeanItem item = (BeanItem) propertiesContainer.getItem(value);

                PropertyEditorPanel propertyEditorPanel = editors.get(item);
                if (propertyEditorPanel == null) {
                    propertyEditorPanel = new PropertyEditorPanel(app, template, item);
                    editors.put(item, propertyEditorPanel);
                }
                // Refreshed on every selection, not just on creation, so a cached editor sees rows
                // added or removed since it was built.
                propertyEditorPanel.setItemIds(propertiesContainer.getItemIds());
                splitPanel.setSecondComponent(propertyEditorPanel);
                removeButton.setEnabled(true);
                moveUpButton.setEnabled(!propertiesContainer.isFirstId(value));
                moveDownButton.setEnabled(!propertiesContainer.isLastId(value));
            } else {
                splitPanel.setSecondComponent(null);
                removeButton.setEnabled(false);
            }
        });
        layout.addComponent(table);
        layout.setExpandRatio(table, 1f);

        createButtonsPanels(layout);
        return layout;
    }

    private void createButtonsPanels(VerticalLayout layout) {
        HorizontalLayout editLayout = new HorizontalLayout();
        editLayout.setWidth("100%");

        HorizontalLayout leftButtons = new HorizontalLayout();
        leftButtons.setWidthUndefined();
        leftButtons.setSpacing(true);
        editLayout.addComponent(leftButtons);
        editLayout.setComponentAlignment(leftButtons, Alignment.MIDDLE_LEFT);

        StudioButton addButton = new StudioButton(messages.getMessage(MessageKeys.ADD));
        addButton.addClickListener((Button.ClickListener & Serializable) event -> addProperty());
        addButton.setWidth("65px");
        addButton.setDescription("Ctrl+\\");
        // key code 220 is the backslash key, 17 is the Ctrl modifier
        addButton.addShortcutListener(new AddPropertyShortcut(this, "Add new attribute", addButton, 220, 17));
        leftButtons.addComponent(addButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.addClickListener((Button.ClickListener & Serializable) event -> deleteProperty());
        removeButton.setWidth("65px");
        removeButton.setEnabled(false);
        leftButtons.addComponent(removeButton);

        HorizontalLayout rightButtons = new HorizontalLayout();
        rightButtons.setWidthUndefined();
        rightButtons.setSpacing(true);
        editLayout.addComponent(rightButtons);
        editLayout.setComponentAlignment(rightButtons, Alignment.BOTTOM_RIGHT);

        moveUpButton = new StudioButton(messages.getMessage("up"));
        // Example with rows a, b, c and c selected: index is 2, c is reinserted at 1, giving a, c,
        // b; Up stays enabled because index was not 1.
        moveUpButton.addClickListener((Button.ClickListener & Serializable) event -> {
            TemplateProperty tp = (TemplateProperty)table.getValue();
            if (tp == null) {
                return;
            }
            if (propertiesContainer.isFirstId(tp)) {
                return;
            }
            int index = propertiesContainer.indexOfId(tp);
            // The editor is taken out before removeItem, while getItem still finds the old item,
            // then stored again under the item the container returns after reinsertion.
            PropertyEditorPanel movedEditor = editors.remove(propertiesContainer.getItem(tp));
            propertiesContainer.removeItem(tp);
            propertiesContainer.addItemAt(index - 1, tp);
            if (movedEditor != null) {
                editors.put(propertiesContainer.getItem(tp), movedEditor);
            }
            // index is the position before the move, so 1 means the row is now first.
            if (index == 1)
                moveUpButton.setEnabled(false);
            if (index >= 1)
                moveDownButton.setEnabled(true);
        });
        moveUpButton.setWidth("65px");
        moveUpButton.setEnabled(false);
        rightButtons.addComponent(moveUpButton);

        moveDownButton = new StudioButton(messages.getMessage("down"));
        moveDownButton.addClickListener((Button.ClickListener & Serializable) event -> {
            TemplateProperty tp = (TemplateProperty)table.getValue();
            if (tp == null) {
                return;
            }
            if (propertiesContainer.isLastId(tp)) {
                return;
            }
            int index = propertiesContainer.indexOfId(tp);
            PropertyEditorPanel movedEditor = editors.remove(propertiesContainer.getItem(tp));
            propertiesContainer.removeItem(tp);
            propertiesContainer.addItemAt(index + 1, tp);
            if (movedEditor != null) {
                editors.put(propertiesContainer.getItem(tp), movedEditor);
            }
            // Removing and re-adding leaves size unchanged; with 4 rows and index 2 the row lands
            // at 3, the last, so Down is disabled.
            if (index == propertiesContainer.size() - 2)
                moveDownButton.setEnabled(false);
            if (index <= propertiesContainer.size() - 2)
                moveUpButton.setEnabled(true);
        });
        moveDownButton.setWidth("65px");
        moveDownButton.setEnabled(false);
        rightButtons.addComponent(moveDownButton);
        layout.addComponent(editLayout);
    }

    /**
     * A true result from canDeleteProperty means deletion is blocked. The editor is dropped first,
     * while getItem can still resolve the row's item.
     */
    private void deleteProperty(){
        Object tp = table.getValue();
        if (canDeleteProperty((TemplateProperty) tp)) {
            return;
        }
        editors.remove(propertiesContainer.getItem(tp));
        propertiesContainer.removeItem(tp);
        table.removeItem(tp);
    }

    // Returns true (and shows an error) when another property depends on the given entity property
    private boolean canDeleteProperty(TemplateProperty property) {
        // save requires every related property to name an ENTITY code, so only ENTITY properties
        // can have dependents.
        if (property.getPropertyType() != PropertyKind.ENTITY) {
            return false;
        }
        // Stops at the first dependent found, so when several properties depend on this one only
        // one is named in the error.
        for (TemplateProperty tp : (List<TemplateProperty>) (List) propertiesContainer.getItemIds()) {
            if (Objects.equals(property.getCode(), tp.getRelatedProperty())) {
                String message = messages.getMessage("TemplatePropertiesEditorPanel.deleteDependsProperty",
                        property.getCode(), tp.getCode());
                app.showError(message, (BooleanCloseListener) null);
                return true;
            }
        }
        return false;
    }

    final void addProperty(){
        // Every new property gets the code "property", so adding two without renaming one makes
        // save reject them as duplicates.
        TemplateProperty td = new TemplateProperty(PropertyKind.TEXT, "property", "Property");
        propertiesContainer.addBean(td);
        // Selecting the new row fires the table's value-change listener, which opens its editor
        // right away.
        table.setValue(td);
    }

    @Override
    public void load(Template template) {
        this.template = template;

        BeanItem beanItem = new BeanItem<Template>(template);

        form.setItemDataSource(beanItem);

        StudioFieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout container = form.getContainer();
        // Makes each field built below required; platformVersionRange is made optional again after
        // it is built.
        fieldGroup.setMakeFieldRequired(true);
        container.addField((TextField) fieldGroup.buildAndBind(messages.getMessage("TemplatePropertiesEditorPanel.name"), "name", TextField.class));
        container.addField(fieldGroup.buildAndBind(messages.getMessage("TemplatePropertiesEditorPanel.description"), "description", TextArea.class));
        container.addField(fieldGroup.buildAndBind(messages.getMessage("TemplatePropertiesEditorPanel.dirName"), "dirName", TextField.class));
        TextField textField = (TextField) fieldGroup.buildAndBind(messages.getMessage("TemplatePropertiesEditorPanel.platformVersionRange"), "platformVersionRange", TextField.class);
        textField.setRequired(false);
        container.addField(textField);

        // A fresh container per load, holding the template's own property objects rather than
        // copies; the template's list itself is replaced only in save.
        propertiesContainer = new BeanItemContainer<>(TemplateProperty.class);
        for(TemplateProperty tp : (List<TemplateProperty>) (List) template.getProperties()) {
            propertiesContainer.addBean(tp);
        }
        table.setContainerDataSource(propertiesContainer);
        // Only caption and code appear as columns.
        table.setVisibleColumns("caption", "code");
    }

    @Override
    public boolean save(Template template) {
        // Each check returns false at the first problem; the template's property list is changed
        // only after every check passes.
        if (!form.commit(app)) {
            return false;
        }
        // Rows never selected have no editor here and so are not validated.
        for (PropertyEditorPanel editor : editors.values()) {
            if (!editor.validate()) {
                return false;
            }
        }
        //check that related properties exist in list
        List<TemplateProperty> properties = (List<TemplateProperty>) (List) propertiesContainer.getItemIds();
        // Example: a property whose related property is "customer" passes only if some ENTITY
        // property has code "customer".
        List<String> entityPropertyNames = properties.stream().filter(p -> p.getPropertyType() == PropertyKind.ENTITY).map(TemplateProperty::getCode).collect(Collectors.toList());
        List<PropertyKind> propertyTypes = new ArrayList();
        for (TemplateProperty property : properties) {
            if (!StringUtils.isBlank(property.getRelatedProperty())) {
                if (!entityPropertyNames.contains(property.getRelatedProperty())) {
                    app.showError(messages.getMessage(MessageKeys.ERROR), messages.getMessage("TemplatePropertiesEditorPanel.relatedPropertyNotFound",
                            property.getRelatedProperty(), property.getCode()));
                    return false;
                }
                PropertyKind propertyType = property.getPropertyType();
                // Only properties with a non-blank related property reach this check; among them,
                // a kind whose isOnlyOne is true may appear once, and a second one is rejected as
                // ambiguous.
                if (propertyType.isOnlyOne()) {
                    if (propertyTypes.contains(propertyType)) {
                        app.showError(messages.getMessage("TemplatePropertiesEditorPanel.ambiguousPropertyType", propertyType));
                        return false;
                    }
                    propertyTypes.add(propertyType);
                }
            }
        }
        //check that property codes aren't duplicated
        for (TemplateProperty property : properties) {
            String code = property.getCode();
            // Compares every property with every other, reporting the first code that appears more
            // than once; Objects.equals makes two null codes count as a duplicate too.
            long count = properties.stream().filter(p -> Objects.equals(p.getCode(), code)).count();
            if (count > 1) {
                app.showError(messages.getMessage(MessageKeys.ERROR), messages.getMessage("TemplatePropertiesEditorPanel.duplicateCodeName", code));
                return false;
            }
        }
        // Clearing and re-adding stores the properties in container order, so Up and Down moves
        // persist; this writes into the template passed as argument, not the field set by load.
        template.getProperties().clear();
        for (TemplateProperty property : properties) {
            template.getProperties().add(property);
        }
        return true;
    }
}
