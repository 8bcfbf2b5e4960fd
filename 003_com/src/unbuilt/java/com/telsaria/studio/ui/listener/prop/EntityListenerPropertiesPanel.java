/*
 * Properties panel for an entity listener: a form bound to the listener model plus a table of the
 * entities the listener is used for, with Add and Delete buttons. setModel loads a model into the
 * form and table. validateModel commits the form, requires at least one event checkbox, then
 * writes the parser state and the table's entities back into the model. Add opens a selection
 * window whose close listener appends the chosen entity, and Delete removes the selected row. The
 * field factory, column generator and button listeners all reach back into this panel's fields.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.backend.ed.EntityAttributeUtils;
import com.telsaria.studio.backend.listener.EntityListenerClass;
import com.telsaria.studio.backend.listener.EntityListenerParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.EntitySelectWindow;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.listener.ListenerDesignView;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable;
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

public class EntityListenerPropertiesPanel extends StudioPanel implements ListenerDesignView {
    protected App app;
    protected PageNavigator shell;
    protected Project project;
    protected Messages messages;
    protected EntityListenerParser parser;

    protected VerticalLayout propertiesLayout;
    protected Form form;
    protected EntityListener listenerDescriptor;

    protected Table entityTable;
    protected BeanItemContainer<Entity> entityContainer;

    protected EntityListenerClass listenerUpdater;

    /**
     * Only these properties are bound, in this order, so the list sets the order of form fields.
     * The same names are the keys for later getField lookups.
     */
    private final static List<String> propertyNames = Arrays.asList(
            "className", "packageName",
            "beforeInsertEntityListener", "beforeUpdateEntityListener", "beforeDeleteEntityListener",
            "afterInsertEntityListener", "afterUpdateEntityListener", "afterDeleteEntityListener",
            "beforeAttachEntityListener", "beforeDetachEntityListener", "beanName",
            "entityType", "language"
    );

    protected Button addButton;
    protected Button deleteButton;

    protected Entity currentEntityType;

    /**
     * True only while setModel runs; its finally block resets it even if loading throws.
     */
    protected boolean updating;

    public EntityListenerPropertiesPanel(App app, Project project, Messages messages, EntityListenerParser parser,
                                         PageNavigator shell, EntityListenerClass listenerUpdater) {
        this.app = app;
        this.project = project;
        this.messages = messages;
        this.parser = parser;
        this.shell = shell;
        this.listenerUpdater = listenerUpdater;

        setSizeFull();
        setStyleName("light-bg");

        VerticalLayout layout = new VerticalLayout();
        setContent(layout);
        layout.setMargin(true);

        propertiesLayout = new VerticalLayout();
        propertiesLayout.setSpacing(true);
        propertiesLayout.setWidth("420px");

        form = new Form();
        form.getLayout().setStyleName("properties-tab");

        // The factory is installed before any item is bound, so every field the form creates gets
        // its captions, validators and listeners.
        form.setFormFieldFactory(new PropertyFieldFactory(this));
        // Validation messages stay hidden inside the form, and validateModel reports commit
        // failures through a notification instead.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        // Immediate and unbuffered, so each field edit goes straight to the bound model instead of
        // waiting for commit.
        form.setImmediate(true);
        form.setBuffered(false);
        form.setSizeFull();

        propertiesLayout.addComponent(form);
        propertiesLayout.addComponent(buildTablePanel());

        addComponent(propertiesLayout);
    }

    @Override
    public void setModel(EntityListener model, boolean allowEditLanguage) {
        // The flag is raised before any work and cleared in finally, so it never stays set after
        // an exception.
        updating = true;
        listenerDescriptor = model;
        try {
            parser.setLanguage(model.getLanguage());

            currentEntityType = model.getEntityType();

            // Binding the model makes PropertyFieldFactory build fresh fields, which is why
            // bindEntityType must run after this to find them.
            BeanItem item = new BeanItem<EntityListener>(model);
            form.setItemDataSource(item, propertyNames);
            // The container is emptied first, so loading a second model replaces the previous
            // entity list instead of appending to it.
            entityContainer.removeAllItems();
            for (Entity entity : model.getUseForEntities()) {
                entityContainer.addBean(entity);
            }

            bindEntityType(allowEditLanguage);
        } finally {
            updating = false;
        }
    }

    /**
     * Runs after the form is bound. It pushes the model's entity type into its field when one is
     * set, links className edits to beanName, and disables Delete because nothing is selected yet.
     * It shows the language field only for projects with Groovy support and leaves it editable
     * only when allowed.
     */
    private void bindEntityType(boolean allowEditLanguage) {
        if (listenerDescriptor.getEntityType() != null) {
            form.getField("entityType").setValue(listenerDescriptor.getEntityType());
        }
        final Field beanNameField = form.getField("beanName");

        TextField classNameField = (TextField) form.getField("className");
        // Each keystroke in className rewrites beanName as namespace, underscore and the typed
        // text, but only when beanName is already non-blank. For example, namespace app and text
        // Foo give app_Foo.
        classNameField.addTextChangeListener(event -> {
            if (StringUtils.isNotBlank((String) beanNameField.getValue()))
                beanNameField.setValue(project.getNamespace() + "_" + event.getText());
        });

        deleteButton.setEnabled(false);

        Field languageField = form.getField("language");
        languageField.setVisible(project.isGroovySupport());
        languageField.setEnabled(allowEditLanguage);
    }

    /**
     * Does nothing when the form has no language field, for example before any model has been
     * bound.
     */
    public void lockLanguage() {
        Field field = form.getField("language");
        if (field != null) field.setEnabled(false);
    }

    /**
     * Order matters: a failed commit stops before the listener check, and the parser update and
     * entity list are written into the model only after both checks pass.
     */
    @Override
    public boolean validateModel(EntityListener model) {
        try {
            form.commit();
        } catch (Validator.InvalidValueException e) {
            app.showNotification("Validation error", e.getMessage());
            return false;
        }

        if (!hasAnyListenerEnabled()) {
            app.showWarning(messages.getMessage("EntityListenerPropertiesPanel.notImpl"));
            return false;
        }

        parser.update(model);
        model.setUseForEntities(getSelectedEntities());
        return true;
    }

    /**
     * Counts unchecked boxes among the eight event fields and returns true when fewer than eight
     * are unchecked, meaning at least one is checked. For example, seven unchecked gives 7 < 8,
     * which is true. Each value is unboxed, so a null field value throws NullPointerException.
     */
    private boolean hasAnyListenerEnabled() {
        List<String> fields = Arrays.asList("beforeDetachEntityListener", "beforeDeleteEntityListener",
                "beforeInsertEntityListener", "beforeUpdateEntityListener",
                "afterDeleteEntityListener", "afterInsertEntityListener", "afterUpdateEntityListener",
                "beforeAttachEntityListener");
        int unchecked = 0;
        for (String fldName : fields) {
            boolean checked = (Boolean) form.getField(fldName).getValue();
            if (!checked) unchecked++;
        }
        return unchecked < fields.size();
    }

    @Override
    public void activate() {
    }

    /**
     * Moves focus to the form, or to the panel itself when no form exists.
     */
    @Override
    public void deactivate() {
        if (form != null) {
            form.focus();
        } else
            focus();
    }

    /**
     * Collects every entity in the table in container order, not just the highlighted row. Null
     * ids are skipped and duplicates collapse in the set.
     */
    public LinkedHashSet<Entity> getSelectedEntities() {
        LinkedHashSet<Entity> result = new LinkedHashSet<>();
        for (Entity id : entityContainer.getItemIds()) {
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * For the generic base entity type, this offers every project entity that supports listeners.
     * For any other type, it offers the type's persistent, non-embeddable descendants, followed by
     * the type itself unless it is a BaseEntity.
     */
    private List<Entity> getCandidateEntities() {
        if (listenerDescriptor.getFqnEntityType().equals("com.telsaria.cuba.core.entity.Entity"))
            return filterSupportedEntities(project.getEntities());
        else {
            Entity entityType = listenerDescriptor.getEntityType();
            List<Entity> result = new ArrayList<>();
            for (Entity entity : EntityAttributeUtils.getDescendants(project, entityType))
                if (entity.isPersistentEntity() && !entity.isEmbeddable())
                    result.add(entity);
            if (!(entityType instanceof BaseEntity))
                result.add(entityType);
            return result;
        }
    }

    private VerticalLayout buildTablePanel() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        entityTable = new Table();
        entityTable.setWidth("100%");
        entityTable.setHeight("175px");
        entityTable.setCaption(messages.getMessage("EntityListenerPropertiesPanel.useForEntities"));
        entityTable.setSortEnabled(false);
        entityTable.setSelectable(true);
        entityTable.setMultiSelect(false);
        entityTable.setImmediate(true);
        entityTable.setStyleName("non-selectable");
        entityTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);

        entityContainer = new BeanItemContainer<>(Entity.class);
        entityTable.setContainerDataSource(entityContainer);
        // Only className is shown, and its generated column stands in for the bean property, so
        // cells show the entity's toString.
        entityTable.setVisibleColumns(new Object[]{"className"});

        // addGeneratedColumn rejects an id that is already registered, so any existing generated
        // column is removed first.
        entityTable.removeGeneratedColumn("className");
        entityTable.addGeneratedColumn("className", new EntityColumnGenerator(this));

        entityTable.addValueChangeListener(new UseForEntitiesChangeListener(this));

        layout.addComponent(entityTable);

        buildButtons(layout);

        return layout;
    }

    private void buildButtons(VerticalLayout owner) {
        HorizontalLayout hbox = new HorizontalLayout();
        hbox.setWidthUndefined();
        hbox.setSpacing(true);

        addButton = new StudioButton(messages.getCommonMessage(Messages.Common.ADD));
        addButton.setWidth(65, Sizeable.Unit.PIXELS);
        addButton.setDescription("Ctrl+\\");
        addButton.addClickListener(new AddEntityClickListener(this));
        hbox.addComponent(addButton);

        deleteButton = new StudioButton(messages.getCommonMessage(Messages.Common.DELETE));
        deleteButton.setWidth(65, Sizeable.Unit.PIXELS);
        deleteButton.addClickListener(new DeleteEntityClickListener(this));
        hbox.addComponent(deleteButton);

        owner.addComponent(hbox);
    }

    /**
     * Does nothing without a selection. After a removal it clears the selection and disables
     * Delete, leaving no stale row highlighted.
     */
    final void removeSelectedEntity() {
        Entity selectedId = (Entity) entityTable.getValue();
        if (selectedId != null) {
            entityContainer.removeItem(selectedId);
            entityTable.setValue(null);
            deleteButton.setEnabled(false);
        }
    }

    /**
     * Candidates depend on the model's current entity type. An empty list produces a warning
     * instead of a window, and the modal window reports its result through
     * EntityWindowCloseListener.
     */
    public void openEntitySelector() {
        List<Entity> entities = getCandidateEntities();
        if (!entities.isEmpty()) {
            EntitySelectWindow window = new EntitySelectWindow(entities);
            window.addCloseListener(new EntityWindowCloseListener(this));
            window.setModal(true);
            app.addWindow(window);
        } else
            app.showWarning(messages.getMessage("EntityListenerPropertiesPanel.noEntity"));
    }

    /**
     * Supplies the entity-type options: project entities first, then each base project's entities
     * that the base project does not exclude, all filtered to those that support listeners.
     */
    final List<Entity> getAllEntities() {
        List<Entity> entities = new ArrayList<>(project.getEntities());
        for (BaseProject baseProject : project.getBaseProjects())
            for (BaseEntity entity : baseProject.getEntities(project))
                if (!baseProject.isExcluded(entity))
                    entities.add(entity);
        return filterSupportedEntities(entities);
    }

    private List<Entity> filterSupportedEntities(List<Entity> entities) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities)
            if (EntityAttributeUtils.isListenerSupported(entity))
                result.add(entity);
        return result;
    }
}
