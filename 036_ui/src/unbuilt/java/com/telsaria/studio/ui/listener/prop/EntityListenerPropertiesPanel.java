/*
 * Edits one EntityListener through an unbuffered Vaadin Form bound to a BeanItem of the listener,
 * together with a table of the entities the listener is used for and add and remove buttons. The
 * constructor builds the form and table, and load must come next to bind a listener and fill the
 * table. load sets the updating flag so change listeners ignore the values it writes. save
 * validates the form and requires at least one of eight hook checkboxes to be set. It then hands
 * the listener to the service and copies the table rows into its used-entities set. Helper
 * listener classes in this package hold this panel and read or write its protected fields
 * directly, among them form, entityContainer, listTable, entityType and updating.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.listener.EntityListenerService;
import com.telsaria.studio.backend.listener.EntityListenerUpdater;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.EmbeddedEntity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.common.EntityPicker;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.listener.EntityListenerPanel;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EntityListenerPropertiesPanel extends StudioPanel implements EntityListenerPanel {

    protected App app;
    protected AppNavigator windowManager;
    protected Project project;
    protected Messages messages;
    protected EntityListenerService service;
    protected VerticalLayout formLayout;
    protected Form form;

    protected EntityListener entityListener;
    protected Table listTable;
    protected BeanItemContainer<Entity> entityContainer;
    protected EntityListenerUpdater entityUpdater;

    /**
     * Limits the BeanItem to these properties and gives the order in which the form lays out their
     * fields.
     */
    private static final List<String> PROPERTY_NAMES = Arrays.asList("className", "packageName", "beforeInsertEntityListener", "beforeUpdateEntityListener",
            "beforeDeleteEntityListener", "afterInsertEntityListener", "afterUpdateEntityListener", "afterDeleteEntityListener",
            "beforeAttachEntityListener", "beforeDetachEntityListener", "beanName", "entityType", "language");

    protected Button addButton;
    protected Button removeButton;
    /**
     * Last confirmed entity type; EntityPickCloseListener writes it on confirm and restores the
     * combo box to it on cancel.
     */
    protected Entity entityType;
    /**
     * True only while load runs, so LanguageChangeListener skips value changes caused by binding
     * rather than by the user.
     */
    protected boolean updating;

    public EntityListenerPropertiesPanel(App app, Project project, Messages messages, EntityListenerService service,
                                         AppNavigator windowManager, EntityListenerUpdater entityUpdater) {
        this.app = app;
        this.project = project;
        this.messages = messages;
        this.service = service;
        this.windowManager = windowManager;
        this.entityUpdater = entityUpdater;

        setSizeFull();
        setStyleName("light-bg");

        VerticalLayout layout = new VerticalLayout();
        setContent(layout);
        layout.setMargin(true);

        formLayout = new VerticalLayout();
        formLayout.setSpacing(true);
        formLayout.setWidth("420px");

        form = new Form();
        form.getLayout().setStyleName("properties-tab");

        // The factory gets this panel now, but it only creates fields later, when load binds an
        // item.
        form.setFormFieldFactory(new EntityListenerFieldFactory(this));
        // Validation markers stay hidden; save reports the first failing validator in a
        // notification instead.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        form.setImmediate(true);
        // Unbuffered: field edits go straight into the bound bean, while commit in save still runs
        // the validators.
        form.setBuffered(false);
        form.setSizeFull();

        formLayout.addComponent(form);

        // Creates listTable, entityContainer and removeButton, which load and updateFieldState
        // use, so it must run in the constructor before any load.
        formLayout.addComponent(createListLayout());

        addComponent(formLayout);
    }

    @Override
    public void load(EntityListener entityListener, boolean isNew) {
        // Set before binding and cleared in finally, so the flag drops even if binding throws.
        updating = true;
        try {
            this.entityListener = entityListener;

            service.setLanguage(entityListener.getLanguage());
            entityType = entityListener.getEntityType();

            BeanItem<EntityListener> item = new BeanItem<>(entityListener);
            // Binding makes the form call the field factory for each name in PROPERTY_NAMES.
            form.setItemDataSource(item, PROPERTY_NAMES);

            // Clears the rows of any previously loaded listener before adding this one's used
            // entities.
            entityContainer.removeAllItems();
            for (Entity entity : entityListener.getUseForEntities()) {
                entityContainer.addBean(entity);
            }
            updateFieldState(isNew);
        } finally {
            updating = false;
        }
    }

    private void updateFieldState(boolean isNew) {
        final Field fqnField = form.getField("entityType");
        // A null entity type leaves the combo box empty; this runs while updating is still true.
        if (entityListener.getEntityType() != null) {
            fqnField.setValue(entityListener.getEntityType());
        }

        // A filled-in bean name follows the class name as "<namespace>_<className>"
        Field beanField = form.getField("beanName");
        TextField classNameField = (TextField) form.getField("className");
        // event.getText is the text as typed, so the bean name follows each keystroke. A blank
        // bean name is left blank: with namespace "demo", typing "Audit" yields "demo_Audit" only
        // if a bean name was already filled in.
        classNameField.addTextChangeListener(event -> {
            if (StringUtils.isNotBlank((String) beanField.getValue())) {
                beanField.setValue(project.getNamespace() +"_"+ event.getText());
            }
        });

        // Nothing is selected in the table right after load, so remove starts disabled.
        removeButton.setEnabled(false);

        Field languageField = form.getField("language");
        // The language choice is shown only when the project supports Groovy, and it can be
        // changed only for a new listener.
        languageField.setVisible(project.isGroovySupport());
        languageField.setEnabled(isNew);
    }

    public void disableLanguageField() {
        Field langField = form.getField("language");
        // Guards the case where no item is bound yet and the form therefore has no language field.
        if (langField != null) {
            langField.setEnabled(false);
        }
    }

    @Override
    public boolean save(EntityListener entityListener) {

        try {
            // Runs every field's validators; the first failure is shown and save returns false
            // without calling the service.
            form.commit();
        } catch (Validator.InvalidValueException e) {
            app.showNotification("Validation error", e.getMessage());
            return false;
        }

        // A listener with all eight hooks unchecked is rejected with the "notImpl" message.
        if (!hasAnyListenerEnabled()) {
            app.showNotification(messages.getMessage("EntityListenerPropertiesPanel.notImpl"));
            return false;
        }

        // The service receives the argument listener before its used entities are replaced by the
        // table rows.
        service.apply(entityListener);
        entityListener.setUseForEntities(collectUsedEntities());
        return true;
    }

    /**
     * Counts the unchecked hooks and returns true unless all eight are unchecked; seven unchecked
     * gives 7 < 8, so true. Each field must hold a non-null Boolean, because the cast unboxes it.
     */
    private boolean hasAnyListenerEnabled() {
        final List<String> names = Arrays.asList("beforeDetachEntityListener", "beforeDeleteEntityListener", "beforeInsertEntityListener", "beforeUpdateEntityListener",
                "afterDeleteEntityListener", "afterInsertEntityListener", "afterUpdateEntityListener", "beforeAttachEntityListener");
        int disabled = 0;
        for (String name : names) {
            if (!(boolean) form.getField(name).getValue())
                disabled++;
        }
        return disabled < names.size();
    }

    @Override
    public void clear() {
    }

    @Override
    public void focusFirstField() {
        if (form != null) {
            form.focus();
        } else {
            focus();
        }
    }

    /**
     * A LinkedHashSet keeps the table's row order and holds each entity once; null item ids are
     * skipped.
     */
    public LinkedHashSet<Entity> collectUsedEntities() {
        LinkedHashSet<Entity> result = new LinkedHashSet<>();

        List<Entity> includeEntities = entityContainer.getItemIds();
        for (Entity entity : includeEntities) {
            if (entity != null) {
                result.add(entity);
            }
        }

        return result;
    }

    private List<Entity> findSelectableEntities() {
        // For the fixed root entity class name, every selectable entity of the project itself is
        // offered, without base-project entities.
        if (entityListener.getFqnEntityType().equals("com.telsaria.cuba.core.entity.Entity")) {
            return filterEntities(project.getEntities());
        }

        // Reads the bound listener's type, not the panel's confirmed entityType field.
        Entity entityType = entityListener.getEntityType();
        List<Entity> selectable = new ArrayList<>();
        for (Entity entity : EntityHelper.getDescendants(project, entityType)) {
            // Descendants qualify only if they are persistent and not embeddable.
            if (entity.isPersistentEntity() && !entity.isEmbeddable()) {
                selectable.add(entity);
            }
        }

        // The type itself is offered too, unless it is an EmbeddedEntity.
        if (!(entityType instanceof EmbeddedEntity)) {
            selectable.add(entityType);
        }

        return selectable;
    }

    private VerticalLayout createListLayout() {
        VerticalLayout listLayout = new VerticalLayout();
        listLayout.setSpacing(true);

        listTable = new Table();
        listTable.setWidth("100%");
        listTable.setHeight("175px");
        listTable.setCaption(messages.getMessage("EntityListenerPropertiesPanel.useForEntities"));
        listTable.setSortEnabled(false);
        listTable.setSelectable(true);
        listTable.setMultiSelect(false);
        listTable.setImmediate(true);
        listTable.setStyleName("non-selectable");
        listTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        // Entity beans are their own item ids, so an entity equal to one already in the table is
        // not added again.
        entityContainer = new BeanItemContainer<>(Entity.class);
        listTable.setContainerDataSource(entityContainer);
        listTable.setVisibleColumns("className");
        // Removing any earlier generator first keeps addGeneratedColumn from rejecting the id; the
        // generated column then replaces the plain className property.
        listTable.removeGeneratedColumn("className");
        listTable.addGeneratedColumn("className", new ClassNameColumnGenerator(this));
        listTable.addValueChangeListener(new TableSelectionListener(this));
        listLayout.addComponent(listTable);

        createButtons(listLayout);

        return listLayout;
    }

    private void createButtons(VerticalLayout layout) {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setWidthUndefined();
        buttonsLayout.setSpacing(true);
        addButton = new StudioButton(messages.getMessage(MessageKeys.ADD));
        addButton.setWidth(65, Unit.PIXELS);
        addButton.setDescription("Ctrl+\\");
        // The shortcut and a click both lead to listeners that call back into this panel.
        addButton.addShortcutListener(new AddEntityShortcutListener(this, "Add entity", addButton, 220, 17));
        addButton.addClickListener(new AddButtonClickListener(this));

        buttonsLayout.addComponent(addButton);
        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setWidth(65, Unit.PIXELS);
        removeButton.addClickListener(new RemoveButtonClickListener(this));

        buttonsLayout.addComponent(removeButton);
        layout.addComponent(buttonsLayout);
    }

    /**
     * Removes the selected row, clears the selection and disables remove; with no selection
     * nothing happens.
     */
    final void removeSelectedEntity() {
        Entity entity = (Entity) listTable.getValue();
        if (entity != null) {
            entityContainer.removeItem(entity);
            listTable.setValue(null);
            removeButton.setEnabled(false);
        }
    }

    final void showEntityPicker() {
        List<Entity> entitiesList = findSelectableEntities();
        // Opens a modal picker only when there is something to pick; an empty list gives the
        // "noEntity" notification instead.
        if (!entitiesList.isEmpty()) {
            EntityPicker picker = new EntityPicker(entitiesList);
            picker.addCloseListener(new PickerCloseListener(this));
            picker.setModal(true);
            app.addWindow(picker);
        } else {
            app.showNotification(messages.getMessage("EntityListenerPropertiesPanel.noEntity"));
        }
    }

    final List<Entity> loadAllEntities() {
        // Copies the project's entities into a new list, then appends each base project's entities
        // unless that base project excludes them.
        List<Entity> allEntities = new ArrayList<>(project.getEntities());
        for (BaseProject baseProject : project.getBaseProjects()) {
            for (EmbeddedEntity entity : baseProject.getEntities(project)) {
                if (!baseProject.isExcluded(entity)) {
                    allEntities.add(entity);
                }
            }
        }
        // The same isSelectable filter as findSelectableEntities applies, so the combo box offers
        // only selectable entities.
        return filterEntities(allEntities);
    }

    /**
     * Keeps input order and drops every entity that EntityHelper.isSelectable rejects.
     */
    private List<Entity> filterEntities(List<Entity> rawList) {
        List<Entity> filteredList = new ArrayList<>();
        for (Entity entity : rawList) {
            if (EntityHelper.isSelectable(entity)) {
                filteredList.add(entity);
            }
        }
        return filteredList;
    }

}
