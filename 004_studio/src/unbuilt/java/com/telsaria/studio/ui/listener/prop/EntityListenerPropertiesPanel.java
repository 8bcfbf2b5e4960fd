/*
 * Edits one entity listener: an unbuffered form bound to the listener bean, plus a table of the
 * entities it is used for, with Add and Remove buttons. setEntityListener must run before saving
 * or adding entities, because it binds the form and fills the table; meanwhile the updating flag
 * silences EntityTypeChangeListener. The package's helper listeners act on its protected fields.
 * validateAndSave commits and checks the form, copies the table rows onto the listener and saves
 * it.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.listener.EntityListenerService;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.ArtifactGroup;
import com.telsaria.studio.common.model.base.DerivedEntity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.EntitySelectWindow;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.listener.EntityListenerEditor;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EntityListenerPropertiesPanel extends StudioPanel implements EntityListenerEditor {

    protected App app;
    protected PageNavigator security;
    protected Project project;
    protected Messages messages;
    protected EntityListenerService entityListenerService;

    protected VerticalLayout propertiesLayout;
    protected Form form;

    protected EntityListener entityListener;

    protected Table useForEntitiesTable;
    protected BeanItemContainer<Entity> useForEntitiesContainer;

    /**
     * Bound properties in display order; each id is also the caption key suffix in
     * PropertyFieldFactory and the name passed to form.getField.
     */
    private static final List<String> propertyNames = Arrays.asList(
            "className",
            "packageName",
            "beforeInsertEntityListener",
            "beforeUpdateEntityListener",
            "beforeDeleteEntityListener",
            "afterInsertEntityListener",
            "afterUpdateEntityListener",
            "afterDeleteEntityListener",
            "beforeAttachEntityListener",
            "beforeDetachEntityListener",
            "beanName",
            "entityType"
    );

    protected Button addButton;
    protected Button removeButton;

    /**
     * Type last accepted; EntityTypeChangeListener compares new combo values with it, and
     * ChangeConfirmListener restores it when a change is declined.
     */
    protected Entity currentEntityType;
    /**
     * Set for the duration of setEntityListener.
     */
    protected boolean updating;

    public EntityListenerPropertiesPanel(App app, Project project, Messages messages,
                                         EntityListenerService entityListenerService,
                                         PageNavigator security) {
        this.app = app;
        this.project = project;
        this.messages = messages;
        this.entityListenerService = entityListenerService;
        this.security = security;

        setSizeFull();
        setStyleName("light-bg");

        VerticalLayout root = new VerticalLayout();
        setContent(root);
        root.setMargin(true);

        propertiesLayout = new VerticalLayout();
        propertiesLayout.setSpacing(true);
        propertiesLayout.setWidth("420px");

        form = new Form();
        form.getLayout().setStyleName("properties-tab");
        form.setFormFieldFactory(new PropertyFieldFactory(this));
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        form.setImmediate(true);
        // Unbuffered, so field edits write straight into the bound EntityListener; commit in
        // validateAndSave still runs the validators.
        form.setBuffered(false);
        form.setSizeFull();

        propertiesLayout.addComponent(form);
        propertiesLayout.addComponent(createUseForEntitiesLayout());

        addComponent(propertiesLayout);
    }

    /**
     * Binds the form to a new BeanItem over the listener, replaces the table rows with its
     * useForEntities, then initialises fields; currentEntityType is recorded first so later combo
     * changes are compared with the loaded type.
     */
    @Override
    public void setEntityListener(EntityListener entityListener) {
        updating = true;

        this.entityListener = entityListener;
        this.currentEntityType = entityListener.getEntityType();

        BeanItem<EntityListener> item = new BeanItem<>(entityListener);
        form.setItemDataSource(item, propertyNames);

        useForEntitiesContainer.removeAllItems();
        for (Entity entity : entityListener.getUseForEntities()) {
            useForEntitiesContainer.addBean(entity);
        }

        initFields();
        updating = false;
    }

    /**
     * Must follow setItemDataSource, since form.getField only returns fields once binding has
     * created them.
     */
    private void initFields() {
        if (entityListener.getEntityType() != null) {
            form.getField("entityType").setValue(entityListener.getEntityType());
        }

        Field beanNameField = form.getField("beanName");
        TextField classNameField = (TextField) form.getField("className");
        // The intersection cast makes the lambda Serializable, so it can be serialized with the
        // component like other Vaadin listeners. While a class name is typed, a non-blank bean
        // name becomes namespace, underscore, typed text: namespace app and text Foo give app_Foo;
        // a blank bean name stays blank.
        classNameField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event -> {
            if (StringUtils.isNotBlank((String) beanNameField.getValue())) {
                beanNameField.setValue(project.getNamespace() + "_" + event.getText());
            }
        });
        removeButton.setEnabled(false);
    }

    /**
     * Returns false without saving when validation fails or every callback flag is off; otherwise
     * sets the table's entities on the passed listener and saves it through the service.
     */
    @Override
    public boolean validateAndSave(EntityListener entityListener) {
        try {
            // Throws InvalidValueException when a field fails validation, including the required
            // checks from PropertyFieldFactory; its message goes to the tray.
            form.commit();
        } catch (Validator.InvalidValueException e) {
            app.showTrayMessageWithDescription("Validation error", e.getMessage());
            return false;
        }

        if (!isAnyListenerEnabled()) {
            app.showTrayMessage(messages.getMessage("EntityListenerPropertiesPanel.notImpl"));
            return false;
        }

        entityListener.setUseForEntities(getUseForEntities());
        entityListenerService.save(entityListener);

        return true;
    }

    /**
     * Counts unchecked flags among the eight callback fields, which are every propertyNames entry
     * except className, packageName, beanName and entityType. With two checked, disabledCount ends
     * at 6 and 6 < 8 gives true; only all eight unchecked gives false. Each flag must hold a
     * non-null Boolean for the unboxing.
     */
    private boolean isAnyListenerEnabled() {
        List<String> fieldNames = Arrays.asList(
                "beforeDetachEntityListener",
                "beforeDeleteEntityListener",
                "beforeInsertEntityListener",
                "beforeUpdateEntityListener",
                "afterDeleteEntityListener",
                "afterInsertEntityListener",
                "afterUpdateEntityListener",
                "beforeAttachEntityListener"
        );
        int disabledCount = 0;
        for (String fieldName : fieldNames) {
            boolean value = (Boolean) form.getField(fieldName).getValue();
            if (!value) disabledCount++;
        }
        return disabledCount < fieldNames.size();
    }

    @Override
    public void reset() {
    }

    @Override
    public void focusComponent() {
        if (form != null) {
            form.focus();
        } else {
            focus();
        }
    }

    /**
     * Copies container rows into an insertion-ordered set, skipping nulls, so table order is kept
     * and equal entities collapse into one.
     */
    public LinkedHashSet<Entity> getUseForEntities() {
        LinkedHashSet<Entity> entities = new LinkedHashSet<>();
        for (Entity entity : useForEntitiesContainer.getItemIds()) {
            if (entity != null) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Entities offered by the add window. If the listener's qualified type name is the core Entity
     * class, all valid project entities are offered; otherwise the persistent, non-embeddable
     * entities EntityUtils relates to the type, plus the type itself unless it is a DerivedEntity.
     */
    private List<Entity> getAvailableEntities() {
        if (entityListener.getFqnEntityType().equals("com.telsaria.cuba.core.entity.Entity")) {
            return filterEntities(project.getEntities());
        }

        Entity entityType = entityListener.getEntityType();

        List<Entity> entities = new ArrayList<>();
        for (Entity entity : EntityUtils.getRelatedEntities(project, entityType)) {
            if (entity.isPersistentEntity() && !entity.isEmbeddable()) {
                entities.add(entity);
            }
        }
        if (!(entityType instanceof DerivedEntity)) {
            entities.add(entityType);
        }

        return entities;
    }

    private VerticalLayout createUseForEntitiesLayout() {
        VerticalLayout root = new VerticalLayout();
        root.setSpacing(true);

        useForEntitiesTable = new Table();
        useForEntitiesTable.setWidth("100%");
        useForEntitiesTable.setHeight("175px");
        useForEntitiesTable.setCaption(messages.getMessage("EntityListenerPropertiesPanel.useForEntities"));
        useForEntitiesTable.setSortEnabled(false);
        useForEntitiesTable.setSelectable(true);
        useForEntitiesTable.setMultiSelect(false);
        useForEntitiesTable.setImmediate(true);
        useForEntitiesTable.setStyleName("non-selectable");
        useForEntitiesTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);

        useForEntitiesContainer = new BeanItemContainer<>(Entity.class);
        useForEntitiesTable.setContainerDataSource(useForEntitiesContainer);
        // className becomes the only column and is then replaced by a generated one, so rows show
        // EntityColumnGenerator's label; any generator already registered for that id is removed
        // first.
        useForEntitiesTable.setVisibleColumns("className");

        useForEntitiesTable.removeGeneratedColumn("className");
        useForEntitiesTable.addGeneratedColumn("className", new EntityColumnGenerator(this));

        useForEntitiesTable.addValueChangeListener(new SelectionEnabledListener(this));
        root.addComponent(useForEntitiesTable);

        createButtons(root);

        return root;
    }

    /**
     * Add reacts to clicks through AddEntityClickListener and to a Ctrl shortcut through
     * AddEntityShortcutListener; Remove goes through RemoveEntityClickListener.
     */
    private void createButtons(VerticalLayout root) {
        HorizontalLayout hbox = new HorizontalLayout();
        hbox.setWidthUndefined();
        hbox.setSpacing(true);

        addButton = new StudioButton(messages.getMessage(MessageKeys.ADD));
        addButton.setWidth(65, Sizeable.Unit.PIXELS);
        addButton.setDescription("Ctrl+\\");
        // 220 is the key code of the backslash key
        addButton.addShortcutListener(new AddEntityShortcutListener(this, "Add entity", addButton, 220, ModifierKey.CTRL));
        addButton.addClickListener(new AddEntityClickListener(this));
        hbox.addComponent(addButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setWidth(65, Sizeable.Unit.PIXELS);
        removeButton.addClickListener(new RemoveEntityClickListener(this));
        hbox.addComponent(removeButton);

        root.addComponent(hbox);
    }

    /**
     * Removes the selected row and disables Remove, as no row stays selected; with nothing
     * selected it does nothing.
     */
    final void removeSelectedEntity() {
        Entity selectedEntity = (Entity) useForEntitiesTable.getValue();
        if (selectedEntity != null) {
            useForEntitiesContainer.removeItem(selectedEntity);
            removeButton.setEnabled(false);
        }
    }

    /**
     * Shows a modal EntitySelectWindow over getAvailableEntities, or a tray message if that list
     * is empty; the outcome is handled by EntityWindowCloseListener on close.
     */
    final void openAddEntityWindow() {
        List<Entity> availableEntities = getAvailableEntities();
        if (!availableEntities.isEmpty()) {
            EntitySelectWindow entitySelectWindow = new EntitySelectWindow(availableEntities);
            entitySelectWindow.addCloseListener(new EntityWindowCloseListener(this));
            entitySelectWindow.setModal(true);
            app.addWindow(entitySelectWindow);
        } else {
            app.showTrayMessage(messages.getMessage("EntityListenerPropertiesPanel.noEntity"));
        }
    }

    /**
     * Options for the entityType combo: project entities, then each base group's entities that the
     * group does not report as included, all passed through filterEntities.
     */
    final List<Entity> getAllEntities() {
        List<Entity> allEntities = new ArrayList<>(project.getEntities());
        for (ArtifactGroup afg : project.getBaseProjects()) {
            for (DerivedEntity baseEntity : afg.getEntities()) {
                if (!afg.isEntityIncluded(baseEntity)) {
                    allEntities.add(baseEntity);
                }
            }
        }
        return filterEntities(allEntities);
    }

    /**
     * Returns a new list of the entities that pass EntityUtils.isValidEntity, in input order.
     */
    private List<Entity> filterEntities(List<Entity> allEntities) {
        final List<Entity> entities = new ArrayList<>();
        for (Entity entity : allEntities) {
            if (EntityUtils.isValidEntity(entity)) {
                entities.add(entity);
            }
        }
        return entities;
    }
}
// location: EntityListenerPropertiesPanel.java
