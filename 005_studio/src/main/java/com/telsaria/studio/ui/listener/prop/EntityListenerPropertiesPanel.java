/*
 * Edits an entity listener's properties in a Vaadin Form bound straight to the listener bean, and
 * keeps a separate table of the entities the listener is used for. activate binds the form to the
 * listener, refills the table's container from the listener and wires field behaviour while the
 * activating flag is set. commit validates the form, requires at least one lifecycle hook to be
 * checked, has the parser write the attributes to source, and copies the table's entities into the
 * listener. The add and delete buttons change only the container, so entity changes reach the
 * listener at commit.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.listener.EntityListenerLoader;
import com.telsaria.studio.backend.listener.EntityListenerParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.EntitySelectWindow;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.common.validator.BeanNameValidation;
import com.telsaria.studio.ui.common.validator.JavaClassNameValidator;
import com.telsaria.studio.ui.common.validator.JavaPackageNameValidator;
import com.telsaria.studio.ui.common.validator.PackageInsideRootPackageValidator;
import com.telsaria.studio.ui.listener.EntityListenerDesignPanel;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EntityListenerPropertiesPanel extends StudioPanel implements EntityListenerDesignPanel {

    protected App app;
    protected PageContainer pageContainer;
    protected Project project;
    protected Messages msg;
    protected EntityListenerParser listenerParser;
    protected VerticalLayout listenerMainLayout;
    protected Form form;
    protected EntityListener listener;
    protected Table useEntitiesTable;
    protected BeanItemContainer<Entity> beans;
    protected EntityListenerLoader listenerLoader;

    /**
     * Sets which fields the Form builds and their order; each id must be a bean property of
     * EntityListener, and FormFieldFactory and the later getField lookups key on these exact
     * strings.
     */
    private static final List<String> propertyIds = Arrays.asList(new String[] {
            "className", "packageName", "beforeInsertEntityListener", "beforeUpdateEntityListener",
            "beforeDeleteEntityListener", "afterInsertEntityListener", "afterUpdateEntityListener",
            "afterDeleteEntityListener", "beforeAttachEntityListener", "beforeDetachEntityListener",
            "beanName", "entityType", "language"
    });

    protected Button addButton;
    protected Button deleteButton;

    /**
     * Holds the listener's entity type as it was when activate ran.
     */
    protected Entity prevEntityType;

    /**
     * True only while activate runs, so LangChangeListener ignores the value changes that binding
     * a new listener fires.
     */
    protected boolean activating;

    public EntityListenerPropertiesPanel(App app, Project project, Messages msg, EntityListenerParser listenerParser,
                                         PageContainer pageContainer, EntityListenerLoader listenerLoader) {
        this.app = app;
        this.project = project;
        this.msg = msg;
        this.listenerParser = listenerParser;
        this.pageContainer = pageContainer;
        this.listenerLoader = listenerLoader;

        setSizeFull();
        setStyleName("light-bg");

        VerticalLayout content = new VerticalLayout();
        setContent(content);
        content.setMargin(true);

        listenerMainLayout = new VerticalLayout();
        listenerMainLayout.setSpacing(true);
        listenerMainLayout.setWidth("420px");

        // Unbuffered and immediate, so edits go straight into the listener bean; hidden validation
        // means errors surface only as the exception thrown by form.commit.
        form = new Form();
        form.getLayout().setStyleName("properties-tab");
        form.setFormFieldFactory(new FormFieldFactory());
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        form.setImmediate(true);
        form.setBuffered(false);
        form.setSizeFull();
        listenerMainLayout.addComponent(form);
        // createUseEntitiesLayout creates beans, useEntitiesTable and both buttons, which activate
        // and initFields use, so the constructor must finish before activate is called.
        listenerMainLayout.addComponent(createUseEntitiesLayout());

        addComponent(listenerMainLayout);
    }

    @Override
    public void activate(EntityListener listener, boolean isNew) {
        // The flag is raised before binding and cleared in finally, so an exception during
        // activation cannot leave language changes ignored for good.
        activating = true;
        this.listener = listener;
        try {
            listenerParser.setSourceType(listener.getLanguage());
            prevEntityType = listener.getEntityType();
            BeanItem<EntityListener> listenerBeanItem = new BeanItem<>(listener);
            // Binding rebuilds every field through FormFieldFactory, so initFields must run
            // afterwards to attach its listeners and settings to the new fields.
            form.setItemDataSource(listenerBeanItem, propertyIds);
            // Clears the previous listener's entities before loading this one's, so rows never
            // carry over between listeners.
            this.beans.removeAllItems();
            for (Entity entity : listener.getUseForEntities()) {
                this.beans.addBean(entity);
            }

            initFields(isNew);
        } finally {
            activating = false;
        }
    }

    private void initFields(boolean isNew) {
        if (listener.getEntityType() != null) {
            // Reapplies a non-null entity type to the newly built combo box; a null type leaves
            // the combo as the binding set it.
            form.getField("entityType").setValue(listener.getEntityType());
        }

        Field beanNameField = form.getField("beanName");
        TextField classNameField = (TextField) form.getField("className");
        // Rewrites the bean name only when it is already non-blank; with namespace "demo" and
        // typed class "OrderListener" it becomes "demo_OrderListener", and an empty bean name
        // stays empty. The intersection cast makes the lambda Serializable like the rest of the
        // component tree.
        classNameField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event -> {
            if (StringUtils.isNotBlank((String) beanNameField.getValue())) {
                beanNameField.setValue(project.getNamespace() + "_" + event.getText());
            }
        });

        // Refilling the container leaves no row selected, so delete starts disabled.
        deleteButton.setEnabled(false);

        Field langField = form.getField("language");
        // The language choice is shown only for Groovy-enabled projects and can be changed only
        // while the listener is new.
        langField.setVisible(project.isGroovySupport());
        langField.setEnabled(isNew);
    }

    public void disableLanguageField() {
        Field langField = form.getField("language");
        // The language field exists only after activate has bound the form, hence the null check.
        if (langField != null) {
            langField.setEnabled(false);
        }
    }

    @Override
    public boolean commit(EntityListener listener) {
        try {
            // Any InvalidValueException, including a required-field error, aborts the commit with
            // a notification and false, before the source or entity set is touched.
            form.commit();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }

        if (!checkImplements()) {
            app.showWrapNotification(msg.get("EntityListenerPropertiesPanel.notImpl"));
            return false;
        }

        // Source is regenerated from the bean's attributes first, then the entity set is replaced
        // with the table's current rows.
        listenerParser.attributeToSource(listener);
        listener.setUseForEntities(getUseForEntitiesNow());
        return true;
    }

    /**
     * Counts unchecked hooks among the eight and passes when fewer than eight are unchecked; e.g.
     * only afterInsert checked gives 7 < 8, true, while none checked gives 8 < 8, false.
     */
    private boolean checkImplements() {
        List<String> impls = Arrays.asList(new String[] {
                "beforeDetachEntityListener", "beforeDeleteEntityListener",
                "beforeInsertEntityListener", "beforeUpdateEntityListener",
                "afterDeleteEntityListener", "afterInsertEntityListener",
                "afterUpdateEntityListener", "beforeAttachEntityListener"
        });

        int countUnImpl = 0;
        for (String impl : impls) {
            if (!(Boolean)form.getField(impl).getValue()) {
                countUnImpl++;
            }
        }

        return countUnImpl < impls.size();
    }

    @Override
    public void deactivate() {}

    @Override
    public void openingFocus() {
        if (form != null) {
            form.focus();
        } else {
            focus();
        }
    }

    /**
     * Null ids are skipped; the LinkedHashSet keeps table order and drops duplicates.
     */
    public LinkedHashSet<Entity> getUseForEntitiesNow() {
        LinkedHashSet<Entity> result = new LinkedHashSet<>();
        for (Entity entity : this.beans.getItemIds()) {
            if (entity != null) {
                result.add(entity);
            }
        }
        return result;
    }

    /**
     * For the root entity type every persistent, non-embeddable project entity is offered;
     * otherwise the type's persistent, non-embeddable children, plus the type itself.
     */
    private List<Entity> getUseForEntitiesOptions() {
        if (listener.getFqnEntityType().equals("com.telsaria.cuba.core.entity.Entity"))
            return filterEntities(project.getEntities());

        Entity type = listener.getEntityType();

        List<Entity> result = new ArrayList<>();

        for (Entity entity : EntityDesignHelper.getAllChildEntitiesByFqn(project, type)) {
            if (entity.isPersistentEntity() && !entity.isEmbeddable()) {
                result.add(entity);
            }
        }

        // The type itself is added last, except when it is a BaseEntity.
        if (!(type instanceof BaseEntity))
            result.add(type);

        return result;
    }

    private VerticalLayout createUseEntitiesLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        useEntitiesTable = new Table();
        useEntitiesTable.setWidth("100%");
        useEntitiesTable.setHeight("175px");
        useEntitiesTable.setCaption(msg.get("EntityListenerPropertiesPanel.useForEntities"));
        useEntitiesTable.setSortEnabled(false);
        useEntitiesTable.setSelectable(true);
        useEntitiesTable.setMultiSelect(false);
        useEntitiesTable.setImmediate(true);
        useEntitiesTable.setStyleName("non-selectable");
        // Single selection with hidden headers; selecting a row is what lets the delete button
        // act.
        useEntitiesTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);

        beans = new BeanItemContainer<>(Entity.class);
        useEntitiesTable.setContainerDataSource(beans);
        useEntitiesTable.setVisibleColumns(new Object[]{"className"});

        // Removing first keeps addGeneratedColumn from meeting an id already registered as a
        // generated column, which Vaadin rejects.
        useEntitiesTable.removeGeneratedColumn("className");
        useEntitiesTable.addGeneratedColumn("className", new EntityColumnGenerator(this));
        useEntitiesTable.addValueChangeListener(new SelectionEnabledListener(this));
        layout.addComponent(useEntitiesTable);

        createButtonsPanel(layout);

        return layout;
    }

    private void createButtonsPanel(VerticalLayout layout)
    {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setWidthUndefined();
        buttonsLayout.setSpacing(true);

        addButton = new StudioButton(msg.get(Messages.Common.ADD));

        addButton.setWidth(65, Sizeable.Unit.PIXELS);
        // The description only shows the shortcut text as a tooltip.
        addButton.setDescription("Ctrl+\\");
        addButton.addClickListener(new AddEntityClickListener(this));
        buttonsLayout.addComponent(addButton);

        deleteButton = new StudioButton(msg.get(Messages.Common.DELETE));
        deleteButton.setWidth(65, Sizeable.Unit.PIXELS);
        deleteButton.addClickListener(new RemoveEntityClickListener(this));
        buttonsLayout.addComponent(deleteButton);

        layout.addComponent(buttonsLayout);
    }

    /**
     * Does nothing without a selection; after removing the row it clears the selection and
     * disables delete again.
     */
    private void deleteEntity() {
        Entity entity = (Entity) useEntitiesTable.getValue();
        if (entity != null) {
            beans.removeItem(entity);
            useEntitiesTable.setValue(null);
            deleteButton.setEnabled(false);
        }
    }

    /**
     * Options are computed at click time from the current entity type, so changing the type
     * changes the candidates; an empty list gives a notification instead of opening the modal
     * selection window, whose result is handled by its close listener.
     */
    public void addEntity() {
        List<Entity> entities = getUseForEntitiesOptions();

        if (!entities.isEmpty()) {
            EntitySelectWindow entitySelectWindow = new EntitySelectWindow(entities);
            entitySelectWindow.addCloseListener(new EntityWindowCloseListener(this));
            entitySelectWindow.setModal(true);
            app.addWindow(entitySelectWindow);
        } else {
            app.showWrapNotification(msg.get("EntityListenerPropertiesPanel.noEntity"));
        }
    }

    /**
     * Project entities come first, then each base project's suitable entities that are not system
     * level, and the whole list is cut down to persistent, non-embeddable entities.
     */
    private List<Entity> getTypeEntitiesOptions() {
        List<Entity> result = new ArrayList<>(project.getEntities());

        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseEntity baseEntity : baseProject.getSuitableEntities(project)) {
                if (!baseProject.isSystemLevelEntity(baseEntity))
                    result.add(baseEntity);
            }
        }

        return filterEntities(result);
    }

    private List<Entity> filterEntities(List<Entity> entities) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities)
            if (EntityDesignHelper.isPersistentNotEmbeddableEntity(entity)) {
                result.add(entity);
            }
        return result;
    }

    /**
     * Starts from DefaultFieldFactory's field and replaces it for entityType, packageName and
     * language; captions come from keys like "EntityListenerPropertiesPanel.className".
     */
    private class FormFieldFactory extends DefaultFieldFactory {

        public FormFieldFactory() {
        }

        @Override
        public Field createField(Item item, Object propertyId, Component uiContext) {
            Field field = super.createField(item, propertyId, uiContext);
            final String caption = msg.get(String.format("EntityListenerPropertiesPanel.%s", propertyId));
            // Every field starts optional; only className and packageName are made required below.
            field.setRequired(false);

            if ("entityType".equals(propertyId)) {
                // Options are computed when the field is built, i.e. on each activate, so entities
                // added later appear only after reactivation.
                ComboBox comboBox = new ComboBox(caption, getTypeEntitiesOptions());
                comboBox.setFilteringMode(FilteringMode.CONTAINS);
                comboBox.setNullSelectionAllowed(true);
                comboBox.addValueChangeListener(new EntityTypeChangeListener(EntityListenerPropertiesPanel.this));
                field = comboBox;
            } else if ("className".equals(propertyId)) {
                field.addValidator(new JavaClassNameValidator());
                field.setRequired(true);
            } else if ("packageName".equals(propertyId)) {
                // Scopes package lookup to the core module, with the source root path formed from
                // the root package, e.g. "com.demo" becomes "com/demo".
                field = new ReferencePackageField(app);
                ((ReferencePackageField) field).setModule(project.getModule(Module.Core.class));
                ((ReferencePackageField) field).setSrcRootPath(project.getRootPackage().replace('.', '/'));
                field.addValidator(new JavaPackageNameValidator());
                field.addValidator(new PackageInsideRootPackageValidator(project.getRootPackage()));
                field.setRequired(true);
            } else if ("beanName".equals(propertyId)) {
                field.addValidator(new BeanNameValidation(project.getNamespace()));
            } else if ("language".equals(propertyId)) {
                OptionGroup optionGroup = new OptionGroup(caption);
                for (SourceType sourceType : SourceType.values()) {
                    optionGroup.addItem(sourceType);
                }
                optionGroup.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                optionGroup.setStyleName("horizontal");
                optionGroup.addValueChangeListener(new LangChangeListener());
                optionGroup.setImmediate(true);
                field = optionGroup;
            }

            // Shows a null bean value as empty text.
            if (field instanceof AbstractTextField) {
                ((AbstractTextField) field).setNullRepresentation("");
            }

            field.setCaption(caption);
            // Used as the message of the exception commit reports when a required field is empty.
            field.setRequiredError(String.format("Field %s is required\n", caption));
            field.setWidth("100%");

            return field;
        }
    }

    /**
     * Regenerates the listener source in the newly chosen language using the current package field
     * value, then switches the parser so later attributeToSource calls write that language;
     * changes during activation or to null are ignored.
     */
    private class LangChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (activating) {
                return;
            }

            SourceType sourceType = (SourceType)event.getProperty().getValue();
            if (sourceType == null) {
                return;
            }

            String packageName = (String) form.getField("packageName").getValue();
            listenerLoader.refreshSource(listener, packageName, sourceType);

            listenerParser.setSourceType(sourceType);
        }
    }

    /**
     * Public entry point that deletes the table's selected entity, if any.
     */
    public void removeSelectedEntity() {
        deleteEntity();
    }
}
