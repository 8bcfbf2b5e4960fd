/*
 * Edits one enum's class name, package, type and value list, and writes the result back to source.
 * activate binds the enum to a three-field form and hands it to the values editor. commit runs
 * form validation, then the values editor's validation, and only after both pass does it
 * regenerate the enum source through the parser. The values editor owns the list of value change
 * events, and this panel only exposes it and seeds it once with an entry per existing value. Form
 * fields sit in a two-column grid, with their captions moved into separate labels.
 */
package com.telsaria.studio.ui.enumd.prop;

import com.telsaria.studio.backend.enumd.EnumSourceParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.EnumValueChangeEvent;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.common.validator.JavaClassNameValidator;
import com.telsaria.studio.ui.common.validator.JavaPackageNameValidator;
import com.telsaria.studio.ui.common.validator.PackageInsideRootPackageValidator;
import com.telsaria.studio.ui.enumd.EnumDesignPanel;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class EnumPropertiesPanel extends StudioPanel implements EnumDesignPanel {

    protected App app;
    protected Project project;
    private Messages msg;
    /**
     * Set by activate. It supplies the enum reference carried by the seeded change events.
     */
    private Enum anEnum;
    protected EnumPropertiesForm form;
    protected ValuesEditor valuesTable;
    private EnumSourceParser enumSourceParser;
    /**
     * Guards the one-time seeding of change events, so later activations keep the events recorded
     * so far.
     */
    private boolean valueChangeEventListInit;

    public EnumPropertiesPanel(App app, Project project, Messages msg,
                               EnumSourceParser enumSourceParser,
                               LocMessageEditor messageEditor) {
        this.app = app;
        this.project = project;
        this.msg = msg;
        this.enumSourceParser = enumSourceParser;

        setSizeFull();
        setStyleName("light-bg");

        VerticalLayout content = new VerticalLayout();
        content.setMargin(true);
        content.setHeight("100%");
        setContent(content);

        VerticalLayout enumMainLayout = new VerticalLayout();
        enumMainLayout.setSpacing(true);

        // Created without data, and activate supplies the bean item. Validation marks stay hidden,
        // and errors surface through the notification in commit instead.
        form = new EnumPropertiesForm(null);
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        enumMainLayout.addComponent(form);

        // Starts as Integer type, and activate replaces it with the enum's own type before loading
        // its values.
        valuesTable = new ValuesEditor(msg, Enum.Type.Integer, app, project, messageEditor);

        addComponent(enumMainLayout);
        addComponent(valuesTable);

        // Gives the values table all spare height of the content layout, which relies on
        // addComponent having put it there.
        content.setExpandRatio(valuesTable, 1);
    }


    @Override
    public void activate(Enum anEnum) {
        this.anEnum = anEnum;
        BeanItem<Enum> item = new BeanItem<>(anEnum);
        // Only these three bean properties get fields. FormFieldFactory creates them and
        // EnumPropertiesForm.attachField places them in grid rows.
        form.setItemDataSource(item, Arrays.asList("className", "packageName", "type"));
        form.setImmediate(true);
        // Set before the values load so that later id checks in commit use this enum's type.
        valuesTable.setEnumType(anEnum.getType());
        valuesTable.editValues(anEnum);
        // Seeding runs after editValues because it reads the freshly loaded rows. On later calls
        // the existing events are kept.
        if (!valueChangeEventListInit) {
            resetValuesChangeEvents();
            valueChangeEventListInit = true;
        }
        // Names starting with NewEnum are treated as freshly created, so focus goes to the class
        // name for renaming.
        if (anEnum.getClassName().startsWith("NewEnum")) {
            form.getField("className").focus();
        }
    }

    @Override
    public boolean commit(Enum anEnum) {
        try {
            // Order matters: an invalid form or value row throws before modelToSource runs, so no
            // source is written from a half-valid model. Vaadin's EmptyValueException is a
            // subclass of InvalidValueException, so empty-name and empty-id errors land in this
            // catch too.
            form.commit();
            valuesTable.commit();
            enumSourceParser.modelToSource(anEnum);
            return true;
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }
    }

    @Override
    public void deactivate() {

    }

    /**
     * Returns the editor's own list, not a copy, so callers that change it change what commit
     * later collects.
     */
    public List<EnumValueChangeEvent> getValueChangeEvents() {
        return valuesTable.getValueChangeEvents();
    }

    /**
     * Replaces all events with one per current row, flagged false, unlike the true flag
     * addNewValue uses for added rows.
     */
    public void resetValuesChangeEvents() {
        getValueChangeEvents().clear();
        for (Enum.Value value : valuesTable.getValues()) {
            getValueChangeEvents().add(new EnumValueChangeEvent(value, this, anEnum, false));
        }
    }

    /**
     * Builds the three form fields, replacing the default field for type and packageName. Every
     * field is required and full width.
     */
    private class FormFieldFactory extends DefaultFieldFactory {
        @Override
        public Field createField(Item item, Object propertyId, Component uiContext) {
            Field field = super.createField(item, propertyId, uiContext);
            if ("type".equals(propertyId)) {
                // Radio choices over every Enum.Type value. Changing the choice notifies a
                // TypeChangeListener that holds this panel.
                field = new OptionGroup(msg.get("EnumPropertiesPanel.type"),
                        Arrays.asList(Enum.Type.values()));
                field.addValueChangeListener(new TypeChangeListener(EnumPropertiesPanel.this));
            } else if ("className".equals(propertyId)) {
                field.setCaption(msg.get("EnumPropertiesPanel.className"));
                field.addValidator(new JavaClassNameValidator());
            } else if ("packageName".equals(propertyId)) {
                field = new ReferencePackageField(app);
                field.setCaption(msg.get("EnumPropertiesPanel.packageName"));
                Module.Global globalModule = project.getModule(Module.Global.class);
                ((ReferencePackageField) field).setModule(globalModule);
                ((ReferencePackageField) field).setSrcRootPath(project.getRootPackage().replace('.', '/'));
                field.addValidator(new JavaPackageNameValidator());
                field.addValidator(new PackageInsideRootPackageValidator(project.getRootPackage()));
            }

            // Shows a null bean value as an empty box instead of the text null.
            if (field instanceof AbstractTextField) {
                ((AbstractTextField) field).setNullRepresentation("");
            }

            field.setRequired(true);
            field.setRequiredError(String.format("Field %s is required\n", propertyId));
            field.setWidth("100%");
            return field;
        }
    }



    class EnumPropertiesForm extends Form {

        /**
         * Two columns by three rows: column 0 holds caption labels, column 1 holds the fields, one
         * row per property.
         */
        private GridLayout mainLayout = new GridLayout(2, 3);

        public EnumPropertiesForm(BeanItem<Enum> enumItem) {
            mainLayout.setColumnExpandRatio(1, 1);
            mainLayout.setWidth(500f, Unit.PIXELS);
            mainLayout.setSpacing(true);
            setLayout(mainLayout);

            // Unbuffered, so edits go straight into the bean, while invalid values are not written
            // to it.
            setBuffered(false);
            setInvalidCommitted(false);
            setImmediate(true);

            setFormFieldFactory(new FormFieldFactory());
            setItemDataSource(enumItem);
        }

        /**
         * Removes the field and its caption label from the grid, so binding a new item leaves no
         * stale labels.
         */
        protected void detachField(Field field) {
            HasComponents parent = field.getParent();
            if (parent instanceof GridLayout) {
                Label captionLab = getCaptionLabel((GridLayout) parent, field);
                if (captionLab != null) {
                    ((GridLayout) parent).removeComponent(captionLab);
                }
                ((GridLayout)parent).removeComponent(field);
            } else if (parent instanceof ComponentContainer) {
                ((ComponentContainer) parent).removeComponent(field);
            }

        }

        /**
         * Moves the caption into its own label in column 0 and clears it on the field, so it is
         * not drawn twice.
         */
        private void attachField(Field field, int row) {
            String caption = field.getCaption();
            if (caption != null) {
                Label captionLab = new Label(caption);
                captionLab.setWidthUndefined();
                mainLayout.addComponent(captionLab, 0, row);
                mainLayout.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);
            }

            field.setCaption(null);
            mainLayout.addComponent(field, 1, row);
            mainLayout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
        }

        /**
         * Fixed rows: className 0, packageName 1, type 2. Any other property is not placed.
         */
        protected void attachField(Object propertyId, Field field) {
            if ("packageName".equals(propertyId)) {
                attachField(field, 1);
            } else if ("className".equals(propertyId)) {
                attachField(field, 0);
            } else if ("type".equals(propertyId)) {
                attachField(field, 2);
            }
        }
    }

    @Nullable
    private Label getCaptionLabel(GridLayout grid, Field field) {
        GridLayout.Area area = grid.getComponentArea(field);
        if (area == null) {
            return null;
        }
        int column1 = area.getColumn1();
        if (column1 != 1) {
            return null;
        }
        Component component = grid.getComponent(0, area.getRow1());
        return component instanceof Label ? (Label) component : null;
    }

    public void addNewValue() {
        valuesTable.addNewValue();
    }
}
