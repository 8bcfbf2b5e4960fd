/*
 * Builds a Vaadin editing panel for one entity of a project: a horizontal split whose left side
 * holds an entity form above a table of the entity's attributes, with add, edit, remove, up and
 * down buttons. loadEntity binds the form to an entity, puts its form attributes into the table
 * and keeps the others aside, then decides which inheritance, table and data store fields are
 * shown, required or editable. commitEntity commits the form and the row editors, applies
 * parent-driven flags, normalizes transient attributes, rejects clashing names, rebuilds the
 * entity's attribute list, saves it through the persister and reloads the table. AttributeEditor
 * objects hold pending per-attribute changes between loads and are reset after each save. Button
 * clicks and table selection go to listener classes that are given this panel.
 */
package com.telsaria.studio.ui.discriminator;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.MessageService;
import com.telsaria.studio.backend.entity.EntityPersister;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.entity.IdTypes;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.edit.AttributeEditor;
import com.telsaria.studio.common.edit.ChangeSet;
import com.telsaria.studio.common.edit.PendingEditor;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DiscriminatorType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.artifact.ArtifactGroup;
import com.telsaria.studio.common.model.artifact.DerivedEntity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.SessionContext;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.designer.EntityEditorPanel;
import com.telsaria.studio.ui.designer.ModelResolver;
import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.ui.designer.attribute.CreateAttributeWindow;
import com.telsaria.studio.ui.designer.attribute.IndexedBeanContainer;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityPropertiesPanel extends VerticalLayout implements EntityEditorPanel {

    protected App app;

    protected Project project;

    protected EventEngine controller;

    protected PageNavigator uiContext;

    protected Messages messages;

    protected Entity entity;

    protected EntityForm entityForm;

    protected Table attributeTable;

    /**
     * Rows of the attribute table, keyed by Integer ids from SequentialIdResolver. createContainer
     * replaces it with a new instance on every load and commit, so a reference kept from an
     * earlier container no longer reflects the table.
     */
    protected IndexedBeanContainer<Integer, Attribute> attributeContainer;

    /**
     * Attributes added through addNewAttribute or addAttribute. getNewAttributes returns this list
     * itself, and openCreateAttributeWindow passes it to the create window.
     */
    protected List<Attribute> attributes = new ArrayList<>();

    /**
     * Attributes of the loaded entity that fail isFormAttribute. They are kept out of the table
     * but appended back onto the entity's list on commit, so they survive a save. createContainer
     * empties it.
     */
    protected List<Attribute> nonFormAttributes = new ArrayList<>();

    /**
     * Scratch entity that mirrors the loaded entity's parent, effective inheritance type and
     * table. updateNamePattern reads its parent as the newly chosen one.
     */
    protected Entity draftEntity;

    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected HorizontalSplitPanel splitPanel;

    /**
     * Property panels per table item; commitEntity commits each one before anything is saved, and
     * clearEditors empties the map.
     */
    protected Map<BeanItem, AttributePropertiesPanel> itemEditors = new HashMap<>();

    protected EntityPersister entityPersister;

    SessionContext sessionContext;

    MessageService dataManager;

    ModelResolver modelResolver;

    /**
     * True only while loadEntity runs, including the field updates it triggers.
     */
    protected boolean loading;

    /**
     * Cleared the first time loadEntity sees an entity whose class name matches no entity of the
     * project.
     */
    private boolean firstOpen = true;

    /**
     * addNewAttribute selects the table row with this id right after adding a bean. It is
     * package-visible, and the methods of this class only read it.
     */
    int nextIndex = 0;

    protected Button upButton, downButton, deleteButton, editButton;

    /**
     * Maps each attribute, by Attribute equality, to the editor holding its uncommitted changes.
     * reloadAttributeEditors fills it for existing attributes with a false flag; addNewAttribute
     * and addAttribute add new ones with a true flag.
     */
    private Map<Attribute, AttributeEditor> attributeEditors = new HashMap<>();

    /**
     * Returned as is by getPendingEditors and emptied by clearPendingEditors.
     */
    List<PendingEditor> pendingEditors = new ArrayList<>();

    Map<String, String> extraProperties;

    /**
     * Makes loadEntity build the attribute editors only on its first call, so later reloads keep
     * the existing editors and their pending changes.
     */
    private boolean initialized;

    /**
     * Fixed at construction from the project's base group. It widens which discriminator fields
     * show, relaxes required flags and makes "ID" the join column default.
     */
    private final boolean baseProject;

    protected EntityUtils entityHelper;

    protected Button addButton;

    /**
     * Stores the collaborators, registers this panel with the event engine and builds the fixed
     * layout. No entity is bound yet, so entity stays null until loadEntity; the update methods
     * dereference it and must not run before that.
     */
    public EntityPropertiesPanel(App app,
                                 Project project,
                                 EventEngine controller,
                                 PageNavigator uiContext,
                                 Messages messages,
                                 EntityPersister entityPersister,
                                 SessionContext sessionContext,
                                 MessageService dataManager,
                                 ModelResolver modelResolver,
                                 EntityUtils entityHelper) {
        this.app = app;
        this.project = project;
        this.controller = controller;
        this.uiContext = uiContext;
        this.messages = messages;
        this.entityPersister = entityPersister;
        this.sessionContext = sessionContext;
        this.dataManager = dataManager;
        this.modelResolver = modelResolver;
        baseProject = ProjectGroups.isBaseGroup(project.getBaseProjectsGroup());
        this.entityHelper = entityHelper;
        draftEntity = new Entity();

        controller.register(this);

        splitPanel = new HorizontalSplitPanel();
        addComponent(splitPanel);

        setSizeFull();

        splitPanel.setSizeFull();
        // The true flag measures the position from the second component; at 50 percent both halves
        // are the same size either way.
        splitPanel.setSplitPosition(50, Unit.PERCENTAGE, true);

        Panel entityDetailsPanel = new Panel();
        entityDetailsPanel.setStyleName("entity-properties-layout");

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setMargin(true);
        mainLayout.setWidth(100, Unit.PERCENTAGE);

        entityDetailsPanel.setContent(mainLayout);

        entityForm = new EntityForm(this, null);
        // Validation messages are hidden while editing and on commit; commitEntity instead catches
        // InvalidValueException and reports it through app.showError.
        entityForm.setValidationVisible(false);
        entityForm.setValidationVisibleOnCommit(false);
        mainLayout.addComponent(entityForm);

        VerticalLayout tableComponent = buildAttributesLayout();
        tableComponent.setSizeFull();
        mainLayout.addComponent(tableComponent);
        // Gives the attribute table layout all the height the form leaves over; this only works
        // because the layout itself is set to full height right after.
        mainLayout.setExpandRatio(tableComponent, 1);
        mainLayout.setHeight("100%");

        entityDetailsPanel.setSizeFull();
        splitPanel.setFirstComponent(entityDetailsPanel);
        splitPanel.setHeight("100%");
    }

    /**
     * Creates the single-select attribute table and its button bar. Sorting is off, so rows always
     * appear in container order. Immediate mode sends selection changes to the server at once,
     * where AttributeSelectionListener handles them.
     */
    private VerticalLayout buildAttributesLayout() {
        VerticalLayout tableLayout = new VerticalLayout();
        tableLayout.setSpacing(true);
        attributeTable = new Table();
        attributeTable.setSizeFull();
        attributeTable.setCaption("Attributes");
        attributeTable.setSortEnabled(false);
        attributeTable.setSelectable(true);
        attributeTable.setMultiSelect(false);
        attributeTable.setImmediate(true);
        attributeTable.addValueChangeListener(new AttributeSelectionListener(this));
        tableLayout.addComponent(attributeTable);
        addButtons(tableLayout);
        tableLayout.setExpandRatio(attributeTable, 1);
        return tableLayout;
    }

    /**
     * Returns the name the attribute will have once pending edits apply. If an editor is
     * registered for an equal attribute and its ChangeSet holds "name", that value wins; otherwise
     * the bean's own name is used. For example, "title" with a pending rename to "caption" gives
     * "caption". The result can be null when the pending name value is null.
     */
    @Nullable
    private String getDisplayName(Attribute attribute) {
        AttributeEditor attributeEditor = null;
        for (Map.Entry<Attribute, AttributeEditor> entry : attributeEditors.entrySet()) {
            if (Objects.equals(attribute, entry.getKey())) {
                attributeEditor = entry.getValue();
                break;
            }
        }
        if (attributeEditor == null) {
            return attribute.getName();
        } else {
            ChangeSet changes = attributeEditor.getChanges();
            if (changes.contains("name")) {
                return (String) changes.get("name");
            } else {
                return attribute.getName();
            }
        }
    }

    /**
     * Lays out a full-width bar with add, edit and remove aligned left and up and down aligned
     * right. Only Add starts enabled; the others stay disabled until something enables them, for
     * example setDeleteEnabled for the remove button.
     */
    private void addButtons(AbstractOrderedLayout tableLayout) {
        HorizontalLayout bLayout = new HorizontalLayout();
        bLayout.setWidth("100%");

        // All five buttons share this pixel width. The create methods for add, remove, up and down
        // set an undefined width, which the fixed width set here then overrides, so the order of
        // the two calls matters.
        final int buttonWidth = 65;

        HorizontalLayout leftButtons = new HorizontalLayout();
        leftButtons.setWidthUndefined();
        leftButtons.setSpacing(true);
        bLayout.addComponent(leftButtons);
        bLayout.setComponentAlignment(leftButtons, Alignment.MIDDLE_LEFT);

        addButton = createAddButton(messages.getMessage(MessageKeys.ADD));
        addButton.setWidth(buttonWidth, Unit.PIXELS);
        addButton.setDescription("Ctrl+\\");
        // key code 220 is the backslash key, 17 the Ctrl modifier
        addButton.addShortcutListener(new PanelShortcutListener(this, "Add new attribute", addButton, 220, 17));
        leftButtons.addComponent(addButton);

        editButton = createEditButton(messages.getMessage(MessageKeys.EDIT));
        editButton.setWidth(buttonWidth, Unit.PIXELS);
        editButton.setEnabled(false);
        leftButtons.addComponent(editButton);

        deleteButton = createDeleteButton(messages.getMessage(MessageKeys.REMOVE));
        deleteButton.setWidth(buttonWidth, Unit.PIXELS);
        deleteButton.setEnabled(false);
        leftButtons.addComponent(deleteButton);

        HorizontalLayout rightButtons = new HorizontalLayout();
        rightButtons.setWidthUndefined();
        rightButtons.setSpacing(true);
        bLayout.addComponent(rightButtons);
        bLayout.setComponentAlignment(rightButtons, Alignment.BOTTOM_RIGHT);

        upButton = createUpButton(messages.getMessage("up"));
        upButton.setWidth(buttonWidth, Unit.PIXELS);
        upButton.setEnabled(false);
        rightButtons.addComponent(upButton);

        downButton = createDownButton(messages.getMessage("down"));
        downButton.setWidth(buttonWidth, Unit.PIXELS);
        downButton.setEnabled(false);
        rightButtons.addComponent(downButton);

        tableLayout.addComponent(bLayout);
    }

    private Button createDownButton(String caption) {
        Button downButton = new StudioButton(caption);
        downButton.setWidthUndefined();
        downButton.addClickListener(new MoveDownClickListener(this));
        return downButton;
    }

    private Button createUpButton(String caption) {
        Button upButton = new StudioButton(caption);
        upButton.setWidthUndefined();
        upButton.addClickListener(new MoveUpClickListener(this));
        return upButton;
    }

    private Button createDeleteButton(String caption) {
        Button deleteButton = new StudioButton(caption);
        deleteButton.setWidthUndefined();
        deleteButton.addClickListener(new RemoveClickListener(this));
        return deleteButton;
    }

    private void setDeleteEnabled(boolean enabled) {
        deleteButton.setEnabled(enabled);
    }

    /**
     * Gives the add button a fixed component id and wires ReloadClickListener. The Ctrl shortcut
     * added in addButtons is bound to the same button.
     */
    private Button createAddButton(String caption) {
        Button addButton = new StudioButton(caption);
        ComponentIds.assign(addButton, "ENTITIES_PROP_NEW_ATTR_BTN");
        addButton.setWidthUndefined();
        addButton.addClickListener(new ReloadClickListener(this));
        return addButton;
    }

    /**
     * Opens a modal CreateAttributeWindow for the current entity. It passes both the panel's
     * attributes list and an unmodifiable snapshot of the current table rows; EditorCloseListener
     * handles the result when the window closes. An entity must already be loaded, since the
     * container and entity are read here.
     */
    final void openCreateAttributeWindow() {
        String title = messages.getMessage("EntityPropertiesPanel.createAttributeCaption");
        CreateAttributeWindow attributeCreateWindow = new CreateAttributeWindow(app, project, messages, controller,
                sessionContext, dataManager, entity, title, false, attributes, getTableAttributes());
        attributeCreateWindow.addCloseListener(new EditorCloseListener(this));
        attributeCreateWindow.setModal(true);
        UI.getCurrent().addWindow(attributeCreateWindow);
        attributeCreateWindow.focus();
    }

    /**
     * Adds a committed attribute as a new table row, selects it and registers it with a
     * new-attribute editor. A null attribute is rejected with IllegalStateException before
     * anything changes.
     */
    private void addNewAttribute(Attribute attribute) {
        if (attribute == null)
            throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");

        // The id to select is read before addBean runs, then selected once the bean is in the
        // container.
        int position = nextIndex;
        attributeContainer.addBean(attribute);
        attributeTable.setValue(position);

        attributes.add(attribute);
        attributeEditors.put(attribute, new AttributeEditor(attribute, this, null, true));
    }

    /**
     * Does the same bookkeeping as addNewAttribute but leaves the table and its selection
     * untouched.
     */
    public void addAttribute(Attribute attribute){
        attributes.add(attribute);
        attributeEditors.put(attribute, new AttributeEditor(attribute, this, null, true));
    }

    private Button createEditButton(String caption) {
        Button editButton = new StudioButton(caption);
        editButton.addClickListener(new EditClickListener(this));
        return editButton;
    }

    /**
     * Duplicates an attribute under a unique name and recomputes its column from that new name
     * with the copy's mapping type, cardinality and type. It then goes through addNewAttribute, so
     * the copy becomes the selected row.
     */
    private void copyAttribute(Attribute attribute) {
        Attribute copy = new Attribute().copyFrom(attribute);
        String name = makeUniqueName(attribute.getName());
        String column = EntityUtils.getColumnName(name, copy.getMappingType(), copy.getCardinality(), copy.getType(), project);
        copy.setName(name);
        copy.setColumn(column);
        addNewAttribute(copy);
    }

    /**
     * Tries id+"Copy", then id+"Copy1", id+"Copy2" and so on until no table row has that name. For
     * example, with "price" and "priceCopy" present, "price" yields "priceCopy1". Only table rows
     * are checked.
     */
    private String makeUniqueName(String id) {
        String newId = id + "Copy";
        int i = 1;
        while (hasAttributeNamed(newId)) {
            newId = id + "Copy" + i++;
        }
        return newId;
    }

    /**
     * Does a linear, case-sensitive scan of the table beans; name must not be null.
     */
    private boolean hasAttributeNamed(String name) {
        for (Integer id : attributeContainer.getItemIds()) {
            if (name.equals(attributeContainer.getItem(id).getBean().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every element that is the very same instance (==), not merely equal, so equal but
     * distinct objects stay.
     */
    private void removeByIdentity(Collection collection, Object obj) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (it.next() == obj)
                it.remove();
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up in the panel.
     */
    public List<Attribute> getNewAttributes() {
        return attributes;
    }

    @Override
    public void loadEntity(Entity e) {
        // Stays set until the end of this method, covering every programmatic field change below.
        loading = true;
        this.entity = e;
        BeanItem<Entity> item = new BeanItem<Entity>(e);
        // The form is bound to a BeanItem over the entity itself, so committing the form writes
        // into this entity. The list fixes which properties become fields and in what order.
        entityForm.setItemDataSource(item, Arrays.asList("className", "packageName", "name", "dataStore", "table", "creatable",
                "hasUuid", "updatable", "softDelete", "versioned", "replaceParent", "mappedSuperclass", "inheritanceType",
                "discriminatorColumnName", "discriminatorType", "parent", "discriminator", "primaryKeyJoinColumnName",
                "primaryKeyReferencedColumnName"));
        // The fresh container also empties nonFormAttributes, so nothing from a previously loaded
        // entity carries over.
        createContainer();

        // Splits by isFormAttribute: form attributes become table rows in entity order, and the
        // rest are held aside.
        for (Attribute attr : e.getAttributes()) {
            if (isFormAttribute(attr)) {
                attributeContainer.addBean(attr);
            } else
                nonFormAttributes.add(attr);
        }
        entityForm.setImmediate(true);
        // The table must be rebound here because createContainer replaced the container it was
        // showing.
        refreshAttributeTable();

        // Editors are built from the entity's full attribute list only on the first load; later
        // loads keep them.
        if (!initialized) {
            reloadAttributeEditors();
            initialized = true;
        }

        // An entity counts as new when no project entity has the same class name; the only effect
        // is clearing firstOpen.
        boolean isNewEntity = true;
        for (Entity ent : project.getEntities()) {
            if (ent.getClassName().equals(e.getClassName())) {
                isNewEntity = false;
                break;
            }
        }
        if (isNewEntity) {
            if (firstOpen) {
                firstOpen = false;
            }
        }

        attributeTable.focus();

        // Hides the data store field when there is nothing to choose: either the entity uses all
        // data stores and the project has exactly one, or it does not and the project has no
        // additional stores. This method never shows it again.
        if (EntityUtils.usesAllDataStores(e) && DataStore.getAll(project).size() == 1 ||
                !EntityUtils.usesAllDataStores(e) && DataStore.getAdditional(project).isEmpty()) {
            setFieldVisible(entityForm.getField("dataStore"), false);
        }

        // These calls read both the entity and the bound form fields, so they must follow the
        // binding above; visibility is decided before the inheritance options, mapped superclass
        // state and data store enabling.
        updateInheritanceFields();
        updateInheritanceOptions();
        updateMappedSuperclassFields();
        updateDataStoreField();

        draftEntity.setParent(e.getParent());
        // Stores the inheritance type as resolved by EntityUtils rather than the entity's raw
        // property.
        draftEntity.setInheritanceType(EntityUtils.getEffectiveInheritanceType(e));
        draftEntity.setTable(e.getTable());
        loading = false;
    }

    /**
     * The table shows attributes that are not system, are create fields, are not ids, and are
     * either persistent or transient meta-properties. A transient non-meta attribute, for example,
     * goes to nonFormAttributes.
     */
    private boolean isFormAttribute(Attribute a) {
        return !a.isSystem() && a.isCreateField() && !a.isId()
                && (!a.isTransient() || a.isMetaProperty());
    }

    /**
     * Returns false after showing an error at the first failed check, and true after saving and
     * reloading the table. A later rejection does not undo the form commit or the transient
     * normalization already applied.
     */
    @Override
    public boolean commitEntity(Entity commitedEntity) {
        try {
            // The entity form commits first, then each item editor; an InvalidValueException from
            // any of them stops the whole commit.
            entityForm.commit();
            for (Map.Entry<BeanItem, AttributePropertiesPanel> entry : itemEditors.entrySet()) {
                entry.getValue().commit();
            }
        } catch (Validator.InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
            return false;
        }

        // Each flag the parent reports through its Ex getter is switched off on the child; flags
        // the parent lacks are left as the user set them.
        final Entity parent = commitedEntity.getParent();
        if (parent != null) {
            if (parent.isUpdatableEx()) {
                commitedEntity.setUpdatable(false);
            }
            if (parent.isCreatableEx()) {
                commitedEntity.setCreatable(false);
            }
            if (parent.isHasUuidEx()) {
                commitedEntity.setHasUuid(false);
            }
            if (parent.isVersionedEx()) {
                commitedEntity.setVersioned(false);
            }
            if (parent.isSoftDeleteEx()) {
                commitedEntity.setSoftDelete(false);
            }
        }

        // Collects inherited attribute names so that a table row reusing one can be rejected.
        Set<String> parentAttributes = new HashSet<>();
        for (Attribute superclassAttribute : commitedEntity.getInheritedAttributes()) {
            parentAttributes.add(superclassAttribute.getName());
        }

        // Runs before the rows are copied, so the saved attributes carry the normalized transient
        // settings.
        normalizeTransientAttributes();

        List<Attribute> updatedAttributes = new ArrayList<>(attributeContainer.size() * 2);
        for (Integer id : attributeContainer.getItemIds()) {
            Item tableItem = attributeContainer.getItem(id);
            BeanItem<Attribute> attrItem = (BeanItem<Attribute>) tableItem;
            Attribute attribute = attrItem.getBean();
            // For example, if the parent already has "name" and a table row is also "name", the
            // message is formatted with "name" and the commit returns false.
            if (parentAttributes.contains(attribute.getName())) {
                app.showError("Validation error", String.format(messages.getMessage("EntityPropertiesPanel.attributeExists"), attribute.getName()));
                return false;
            }
            updatedAttributes.add(attribute);
        }

        // Compares against the parent of the loaded entity, which must not share the committed
        // class name.
        if (isParentClassName(commitedEntity.getClassName())) {
            app.showError("Validation error", messages.getMessage("EntityPropertiesPanel.classNameMatchParent"));
            return false;
        }

        // Rebuilds the entity's list as the table rows in display order followed by the non-form
        // attributes.
        entity.getAttributes().clear();
        entity.getAttributes().addAll(updatedAttributes);
        entity.getAttributes().addAll(nonFormAttributes);
        entityPersister.save(commitedEntity, true);

        // Reloads the table from the committed entity with the same split that loadEntity uses.
        createContainer();
        for (Attribute attr : commitedEntity.getAttributes()) {
            if (isFormAttribute(attr)) {
                attributeContainer.addBean(attr);
            } else {
                nonFormAttributes.add(attr);
            }
        }
        // Every editor is reset after the save, so their pending changes no longer count as
        // unsaved.
        for (AttributeEditor attributeEditor : attributeEditors.values()) {
            attributeEditor.reset();
        }
        refreshAttributeTable();
        return true;
    }

    /**
     * For a non-persistent entity, this clears the embeddable flag and marks every table attribute
     * transient. Each transient attribute then becomes a non-unique, non-persistent meta-property
     * with an empty column. Entity-typed ones become associations: MANY_TO_ONE without a
     * collection type, ONE_TO_MANY with one. A transient Customer-typed attribute with a
     * collection type, for example, ends up ONE_TO_MANY. Only table rows are touched;
     * nonFormAttributes stay as they are.
     */
    private void normalizeTransientAttributes() {
        boolean isEmbeddableEntity = EntityUtils.isNonPersistent(entity);
        if (isEmbeddableEntity) {
            entity.setEmbeddable(false);
        }
        for (Integer id : attributeContainer.getItemIds()) {
            Item tableItem = attributeContainer.getItem(id);
            BeanItem<Attribute> attrItem = (BeanItem<Attribute>) tableItem;
            Attribute attribute = attrItem.getBean();
            if (isEmbeddableEntity) {
                attribute.setTransient(true);
            }
            if (!attribute.isTransient()) {
                continue;
            }
            attribute.setMetaProperty(true);
            attribute.setUnique(false);
            attribute.setPersistent(false);
            attribute.setColumn("");
            if (attribute.getType() instanceof Entity) {
                attribute.setMappingType(MappingType.ASSOCIATION);
                if (attribute.getCollectionType() == null) {
                    attribute.setCardinality(Cardinality.MANY_TO_ONE);
                } else {
                    attribute.setCardinality(Cardinality.ONE_TO_MANY);
                }
            }
        }
    }

    /**
     * className must not be null; with no parent the answer is always false.
     */
    private boolean isParentClassName(String className) {
        Entity parent = entity.getParent();
        return parent != null && className.equals(parent.getClassName());
    }

    /**
     * Returns a live view of the map values, which changes as editors are added or reloaded.
     */
    public Collection<AttributeEditor> getAttributeEditors() {
        return attributeEditors.values();
    }

    public Collection<PendingEditor> getPendingEditors() {
        return pendingEditors;
    }

    /**
     * Replaces the container with an empty one whose SequentialIdResolver, given this panel,
     * assigns the Integer row ids. It also clears nonFormAttributes, so callers refill both from
     * the same entity.
     */
    private void createContainer() {
        attributeContainer = new IndexedBeanContainer<>(Attribute.class);
        attributeContainer.setBeanIdResolver(new SequentialIdResolver(this));
        nonFormAttributes.clear();
    }

    /**
     * Rebinds the table to the current container, showing the name, type and column properties.
     * The type column is removed before it is generated again, because a Vaadin Table rejects
     * adding a generated column whose id is already registered, and this runs on every load and
     * commit.
     */
    private void refreshAttributeTable() {
        attributeTable.setContainerDataSource(attributeContainer);
        attributeTable.setVisibleColumns(new Object[]{"name", "type", "column"});
        attributeTable.removeGeneratedColumn("type");
        attributeTable.addGeneratedColumn("type", new TypeColumnGenerator(this));
    }

    /**
     * Drops every editor, along with any pending changes, and creates one for each attribute of
     * the entity, non-form ones included, with the existing-attribute flag.
     */
    public void reloadAttributeEditors() {
        attributeEditors.clear();
        for (Attribute attr : entity.getAttributes()) {
            attributeEditors.put(attr,
                    new AttributeEditor(attr, this, null, false));
        }
    }

    public void clearPendingEditors() {
        pendingEditors.clear();
    }

    @Override
    public void clearEditors() {
        itemEditors.clear();
    }

    /**
     * Tries three options in order: select and focus the first table row; otherwise focus the
     * first editable form field; otherwise focus the panel. If the form has properties but none is
     * editable, nothing receives focus.
     */
    @Override
    public void focusFirstField() {
        if (attributeTable != null && !attributeTable.getItemIds().isEmpty()) {
            attributeTable.focus();
            attributeTable.select(attributeTable.getItemIds().iterator().next());
        } else if (entityForm != null && !entityForm.getItemPropertyIds().isEmpty()) {
            for (Object id : entityForm.getItemPropertyIds()) {
                Field field = entityForm.getField(id);
                if (FormHelper.isEditable(field)) {
                    field.focus();
                    return;
                }
            }
        } else {
            focus();
        }

    }

    /**
     * Note the argument order, package first. Both values are written into the bound form fields,
     * not directly into the entity.
     */
    public void setClassAndPackageName(String packageName, String className) {
        Field cnf = entityForm.getField("className");
        FormHelper.setPropertyValue(cnf, className);
        Field pnf = entityForm.getField("packageName");
        FormHelper.setPropertyValue(pnf, packageName);
    }

    /**
     * Enables the data store field only when the form's current parent is null or uses the common
     * data store, and no table attribute references an entity outside it. If the form is not
     * bound, the null checks make this do nothing.
     */
    final void updateDataStoreField() {
        Property parentProperty = entityForm.getItemProperty("parent");
        Field dataStoreField = entityForm.getField("dataStore");
        if (parentProperty != null && dataStoreField != null) {
            Entity parent = (Entity) parentProperty.getValue();
            dataStoreField.setEnabled((parent == null || parent.isCommonDataStore()) && !hasNonCommonDataStoreAttribute());
        }
    }

    private boolean hasNonCommonDataStoreAttribute() {
        for (Attribute attr : getTableAttributes()) {
            AttributeType type = attr.getType();
            if (type instanceof  Entity && !((Entity)type).isCommonDataStore()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the draft's parent is non-null, differs from previousParent, and the entity
     * has a name pattern. The pattern is adjusted on a copy that carries the new parent, once per
     * attribute of that parent, then copied back, so the entity's own parent is left unchanged.
     */
    private void updateNamePattern(Entity previousParent) {
        Entity parent = draftEntity.getParent();
        if (parent != null && !parent.equals(previousParent) && !Strings.isNullOrEmpty(entity.getNamePattern())) {
            Entity temp = new Entity().copyFrom(entity);
            temp.setParent(parent);
            for (Attribute attr : parent.getAllAttributes()) {
                EntityUtils.adjustNamePattern(temp, attr.getName());
            }
            entity.setNamePattern(temp.getNamePattern());
        }
    }

    /**
     * A mapped superclass keeps the checkbox editable and loses its inheritance type. An
     * embeddable or non-persistent entity gets a read-only checkbox and no inheritance type field.
     * Any other entity gets both editable and visible.
     */
    final void updateMappedSuperclassFields() {
        if (entity.isMappedSuperclass()) {
            entityForm.getField("mappedSuperclass").setReadOnly(false);
            Field inheritanceTypeField = entityForm.getField("inheritanceType");
            // The value is cleared before the field is hidden, so a mapped superclass never keeps
            // an inheritance type.
            FormHelper.setPropertyValue(inheritanceTypeField, null);
            setFieldVisible(inheritanceTypeField, false);
        } else {
            if (entity.isEmbeddable()|| EntityUtils.isNonPersistent(entity)) {
                entityForm.getField("mappedSuperclass").setReadOnly(true);
                setFieldVisible(entityForm.getField("inheritanceType"), false);
            } else {
                entityForm.getField("mappedSuperclass").setReadOnly(false);
                setFieldVisible(entityForm.getField("inheritanceType"), true);
            }
        }
    }

    /**
     * Temporarily lifts read-only on the table and name fields so new values can be written, then
     * restores their previous state.
     */
    final void updateTableAndNameFields() {
        boolean tableReadOnly = entityForm.getField("table").isReadOnly();
        boolean nameReadOnly = entityForm.getField("name").isReadOnly();

        entityForm.getField("table").setReadOnly(false);
        entityForm.getField("name").setReadOnly(false);

        // A mapped superclass has no table or entity name and is marked non-persistent.
        if (entity.isMappedSuperclass()) {
            FormHelper.setPropertyValue(entityForm.getField("table"), null);
            FormHelper.setPropertyValue(entityForm.getField("name"), null);
            entity.setPersistentEntity(false);
        } else {
            Entity topmostEntity = EntityUtils.getPersistentParent(entity);
            // The table name is regenerated from the class name only when the entity is not
            // embeddable and no persistent ancestor uses SINGLE_TABLE; in a single-table hierarchy
            // the current value stays. The entity name is always regenerated.
            if (!entity.isEmbeddable()
                    && (topmostEntity == null || !InheritanceType.SINGLE_TABLE.equals(EntityUtils.getEffectiveInheritanceType(topmostEntity)))) {
                FormHelper.setPropertyValue(entityForm.getField("table"), EntityUtils.getTableName(entity.getClassName(),
                        project));
            }
            FormHelper.setPropertyValue(entityForm.getField("name"), EntityUtils.getEntityName(entity.getClassName(), project));
            entity.setPersistentEntity(true);
        }

        entityForm.getField("table").setReadOnly(tableReadOnly);
        entityForm.getField("name").setReadOnly(nameReadOnly);
    }

    /**
     * Returns the Label in column 0 of the field's row when the field starts at column 1,
     * otherwise null. For example, a field at row 3, column 1 yields the component at (0, 3) if it
     * is a Label.
     */
    @Nullable
    private Label findFieldLabel(GridLayout layout, Field field) {
        GridLayout.Area area = layout.getComponentArea(field);
        if (area == null) {
            return null;
        }

        // nothing to the left
        if (area.getColumn1() != 1) {
            return null;
        }

        Component labelComp = layout.getComponent(0, area.getRow1());

        if (labelComp instanceof Label) {
            return ((Label) labelComp);
        } else {
            return null;
        }
    }

    /**
     * The label beside the field follows the same visibility. The form layout must be a
     * GridLayout, or the cast fails.
     */
    private void setFieldVisible(Field field, boolean visible) {
        field.setVisible(visible);
        Label label = findFieldLabel(((GridLayout) entityForm.getLayout()), field);
        if (label != null) {
            label.setVisible(visible);
        }
    }

    /**
     * Works out which of the six inheritance fields are visible, required and editable from the
     * entity's position in its hierarchy. Hidden fields are then cleared.
     */
    final void updateInheritanceFields() {
        Set<String> visibleFields = new HashSet<>();
        Set<String> readOnlyFields = new HashSet<>();
        Entity topmostEntity = EntityUtils.getPersistentParent(entity);
        // A persistent entity with no persistent parent always shows table. It shows the
        // discriminator trio for SINGLE_TABLE or JOINED, or, in a base project, when it has no
        // type, has subclasses and is not a mapped superclass.
        if (!(entity.isEmbeddable() || EntityUtils.isNonPersistent(entity))) {
            InheritanceType inheritanceType = entity.getInheritanceType();
            if (topmostEntity == null) {
                visibleFields.add("table");
                if (inheritanceType == InheritanceType.SINGLE_TABLE || inheritanceType == InheritanceType.JOINED ||
                        (baseProject && inheritanceType == null && EntityUtils.hasSubclasses(entity, project) && !entity.isMappedSuperclass())) {
                    visibleFields.add("discriminator");
                    visibleFields.add("discriminatorColumnName");
                    visibleFields.add("discriminatorType");
                }
            } else {
                // A child with no type of its own follows its inheritance parent's type. With no
                // such parent, the table shows read-only and the discriminator shows only in a
                // base project.
                if (entity.getInheritanceType() == null) {
                    Entity parent = EntityUtils.getInheritanceParent(entity);
                    if (parent == null) {
                        visibleFields.add("table");
                        if (baseProject) {
                            visibleFields.add("discriminator");
                        }
                        readOnlyFields.add("table");
                    } else {
                        // SINGLE_TABLE children share the parent's table, so it is read-only;
                        // JOINED children also get the two primary key join column fields.
                        switch (parent.getInheritanceType()) {
                            case SINGLE_TABLE:
                                visibleFields.add("table");
                                visibleFields.add("discriminator");
                                readOnlyFields.add("table");
                                break;

                            case JOINED:
                                visibleFields.add("table");
                                visibleFields.add("discriminator");
                                visibleFields.add("primaryKeyJoinColumnName");
                                visibleFields.add("primaryKeyReferencedColumnName");
                                break;

                            case TABLE_PER_CLASS:
                                visibleFields.add("table");
                                break;
                        }
                    }
                } else {
                    switch (inheritanceType) {
                        case SINGLE_TABLE:
                            visibleFields.add("table");
                            visibleFields.add("discriminator");
                            readOnlyFields.add("table");
                            break;
                        case JOINED:
                            visibleFields.add("table");
                            visibleFields.add("discriminator");
                            visibleFields.add("primaryKeyJoinColumnName");
                            visibleFields.add("primaryKeyReferencedColumnName");
                            break;
                        case TABLE_PER_CLASS:
                            visibleFields.add("table");
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            visibleFields.add("table");
            readOnlyFields.add("table");
            setFieldVisible(entityForm.getField("inheritanceType"), false);
        }
        // Is false only in a base project whose topmost persistent parent is a DerivedEntity
        // belonging to the base project. The three discriminator fields are never required.
        boolean requiredFlag = !(baseProject
                && (topmostEntity instanceof DerivedEntity)
                && EntityUtils.isBaseProjectEntity(topmostEntity, project));
        for (String fieldName : visibleFields) {
            Field field = entityForm.getField(fieldName);
            setFieldVisible(field, true);
            field.setRequired(requiredFlag
                    && !"discriminator".equals(fieldName)
                    && !"discriminatorType".equals(fieldName)
                    && !"discriminatorColumnName".equals(fieldName));
        }
        entityForm.getField("primaryKeyReferencedColumnName").setRequired(false);

        // Runs after the visibility loop, so these fields end up in the hidden list below and are
        // cleared and hidden again; the table also becomes read-only.
        if (entity.isMappedSuperclass()) {
            visibleFields.remove("discriminator");
            visibleFields.remove("primaryKeyJoinColumnName");
            visibleFields.remove("primaryKeyReferencedColumnName");
            readOnlyFields.add("table");
        }

        List<String> allInheritanceFields = Arrays.asList("table", "discriminator",
                "discriminatorColumnName", "discriminatorType", "primaryKeyReferencedColumnName",
                "primaryKeyJoinColumnName");
        // Each hidden field has its value cleared, to "" if required and null otherwise, then is
        // hidden and made optional; the value is cleared first because that choice depends on the
        // required flag.
        List<String> hiddenFields = new ArrayList<>(allInheritanceFields);
        hiddenFields.removeAll(visibleFields);
        for (Object hiddenField : hiddenFields) {
            // clear the value of the hidden field
            FormHelper.setPropertyValue(entityForm.getField(hiddenField), entityForm.getField(hiddenField).isRequired() ? "" : null);
            setFieldVisible(entityForm.getField(hiddenField), false);
            entityForm.getField(hiddenField).setRequired(false);
        }
        // Forces discriminatorType to null even when it was required and received "" above.
        if (hiddenFields.contains("discriminatorType")) {
            FormHelper.setPropertyValue(entityForm.getField("discriminatorType"), null);
        }

        // Read-only fields are disabled and optional rather than setReadOnly. All other
        // inheritance fields are enabled with read-only lifted. A SINGLE_TABLE child's table, for
        // example, shows disabled and optional.
        for (String fieldName : readOnlyFields) {
            entityForm.getField(fieldName).setEnabled(false);
            entityForm.getField(fieldName).setRequired(false);
        }
        List<String> editableFields = new ArrayList<>(allInheritanceFields);
        editableFields.removeAll(readOnlyFields);
        for (String editableField : editableFields) {
            entityForm.getField(editableField).setEnabled(true);
            entityForm.getField(editableField).setReadOnly(false);
        }
    }

    /**
     * The combo holds either one option or three. JOINED and TABLE_PER_CLASS are added when there
     * is no parent, the parent is not persistent, or the parent is one of the project's own
     * entities; otherwise they are removed. The size checks keep repeated calls from adding or
     * removing twice, and any other size is left alone.
     */
    protected void updateInheritanceOptions() {
        Entity parent = entity.getParent();
        ComboBox inheritanceTypeField = (ComboBox) entityForm.getField("inheritanceType");
        if (parent == null || !parent.isPersistentEntity() || project.getEntities().contains(parent)) {
            if (inheritanceTypeField.getItemIds().size() == 1) {
                inheritanceTypeField.addItem(InheritanceType.JOINED);
                inheritanceTypeField.addItem(InheritanceType.TABLE_PER_CLASS);
            }
        } else {
            if (inheritanceTypeField.getItemIds().size() == 3) {
                inheritanceTypeField.removeItem(InheritanceType.JOINED);
                inheritanceTypeField.removeItem(InheritanceType.TABLE_PER_CLASS);
            }
        }
    }

    /**
     * Fills default field values from the entity's position in the hierarchy. A root with
     * SINGLE_TABLE or JOINED gets discriminator column "DTYPE" and the default discriminator type;
     * TABLE_PER_CLASS sets nothing.
     */
    public void updateFieldDefaults() {
        Entity topmostEntity = EntityUtils.getPersistentParent(entity);
        Entity parent;
        if (topmostEntity == null) {
            if (entity.getInheritanceType() != null) {
                switch (entity.getInheritanceType()) {
                    case SINGLE_TABLE:
                        FormHelper.setPropertyValue(entityForm.getField("discriminatorColumnName"), "DTYPE");
                        FormHelper.setPropertyValue(entityForm.getField("discriminatorType"), DiscriminatorType.getDefault());
                        break;
                    case JOINED:
                        FormHelper.setPropertyValue(entityForm.getField("discriminatorColumnName"), "DTYPE");
                        FormHelper.setPropertyValue(entityForm.getField("discriminatorType"), DiscriminatorType.getDefault());
                        break;
                    case TABLE_PER_CLASS:
                        break;
                }
            }
        } else {
            // A child with no own type and no inheritance parent gets an empty table, with
            // read-only lifted only for the write. It returns early and skips the final table
            // fill.
            if (entity.getInheritanceType() == null) {
                parent = EntityUtils.getInheritanceParent(entity);
                if (parent == null) {
                    boolean tableReadOnly = entityForm.getField("table").isReadOnly();
                    entityForm.getField("table").setReadOnly(false);
                    FormHelper.setPropertyValue(entityForm.getField("table"), null);
                    entityForm.getField("table").setReadOnly(tableReadOnly);

                    return;
                }
                // Under a SINGLE_TABLE parent the table is cleared. Under JOINED the join column
                // is "ID" in a base project, else the root class name uppercased plus "_ID", so
                // root "Order" gives "ORDER_ID". The referenced column list is rebuilt from the
                // parent's key columns, with "ID" chosen when the persistent parent is the root,
                // or else that parent's join column.
                switch (parent.getInheritanceType()) {
                    case SINGLE_TABLE:
                        FormHelper.setPropertyValue(entityForm.getField("table"), null);
                        break;

                    case JOINED:
                        Entity top = EntityUtils.getRootEntity(entity);
                        FormHelper.setPropertyValue(entityForm.getField("primaryKeyJoinColumnName"),
                                baseProject ? "ID" : top.getClassName().toUpperCase() + "_ID");
                        AbstractSelect firstListField = (AbstractSelect) entityForm.getField("primaryKeyReferencedColumnName");
                        firstListField.removeAllItems();
                        for (String col : getPrimaryKeyColumns(entity.getParent())) {
                            firstListField.addItem(col);
                        }
                        if (topmostEntity == top) {
                            firstListField.setValue("ID");
                        } else {
                            firstListField.setValue(topmostEntity.getPrimaryKeyJoinColumnName());
                        }
                        break;
                }
            } else {
                // With its own type, SINGLE_TABLE clears the table, while JOINED sets the same
                // join column default, always selects "ID" and sets the table name from the class
                // name.
                switch (entity.getInheritanceType()) {
                    case SINGLE_TABLE:
                        FormHelper.setPropertyValue(entityForm.getField("table"), null);
                        break;

                    case JOINED:
                        parent = EntityUtils.getRootEntity(entity);
                        FormHelper.setPropertyValue(entityForm.getField("primaryKeyJoinColumnName"),
                                baseProject ? "ID" : parent.getClassName().toUpperCase() + "_ID");
                        AbstractSelect firstListField = (AbstractSelect) entityForm.getField("primaryKeyReferencedColumnName");
                        firstListField.removeAllItems();
                        for (String col : getPrimaryKeyColumns(entity.getParent())) {
                            firstListField.addItem(col);
                        }
                        firstListField.setValue("ID");
                        FormHelper.setPropertyValue(entityForm.getField("table"), EntityUtils.getTableName(entity.getClassName(),
                                project));
                        break;
                }
            }
        }

        // Finally, a visible, writable and enabled table field that is still empty gets the
        // generated table name; a disabled, read-only table stays empty.
        Field tableField = entityForm.getField("table");
        if (tableField.isVisible() && !tableField.isReadOnly() && tableField.isEnabled()) {
            if (Strings.isNullOrEmpty((String) tableField.getValue()))
                FormHelper.setPropertyValue(tableField, EntityUtils.getTableName(entity.getClassName(),
                        project));
        }
    }

    /**
     * A non-persistent entity is first replaced by its persistent parent. If that is the root, the
     * result holds the uppercase names of attributes that are ids or whose type class name is
     * "UUID", so root attributes id and uuid give ["ID", "UUID"]. Otherwise it holds the uppercase
     * join column name, if set. The list is sorted, and empty when no entity is found.
     */
    private List<String> getPrimaryKeyColumns(Entity e) {
        List<String> cols = new LinkedList<String>();
        Entity top = EntityUtils.getRootEntity(e);
        if (e != null) {
            if (!e.isPersistentEntity()) {
                e = EntityUtils.getPersistentParent(e);
            }
            if (e != null) {
                if (top == e) {
                    for (Attribute a : e.getAllAttributes()) {
                        if (a.getType().getClassName().equals("UUID") || a.isId()) {
                            cols.add(a.getName().toUpperCase());
                        }
                    }
                } else {
                    if (e.getPrimaryKeyJoinColumnName() != null) {
                        cols.add(e.getPrimaryKeyJoinColumnName().toUpperCase());
                    }
                }
            }
            Collections.sort(cols);
        }
        return cols;
    }

    /**
     * Returns a snapshot of the table beans in row order, wrapped as unmodifiable; later table
     * changes do not show up in it.
     */
    final List<Attribute> getTableAttributes() {
        List<Attribute> list = new ArrayList<>();
        for (Integer id : attributeContainer.getItemIds()) {
            Item tableItem = attributeContainer.getItem(id);
            BeanItem<Attribute> attrItem = (BeanItem<Attribute>) tableItem;
            list.add(attrItem.getBean());
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * The form's value wins. Otherwise the method walks up from the item's parent property to the
     * first ancestor that has a discriminator type, and returns null if none does.
     */
    private DiscriminatorType getDiscriminatorType(Item item) {
        DiscriminatorType type = (DiscriminatorType) entityForm.getField("discriminatorType").getValue();
        if (type == null) {
            Entity parent = (Entity) item.getItemProperty("parent").getValue();
            while (parent != null && type == null) {
                type = parent.getDiscriminatorType();
                parent = parent.getParent();
            }
        }

        return type;
    }

    /**
     * Lists the entities that may become this entity's parent. There are early returns for a fixed
     * embeddable base parent (the project's embeddable entity only), a non-persistent entity (the
     * other non-persistent project and group entities, neither sorted nor filtered), a generic-id
     * base parent with generic-id support (the generic base entity only), and a null id type
     * (empty).
     */
    private List<Entity> getCandidateEntities(Set<Entity> inheritedEntities) {
        List<Entity> directCandidates = new ArrayList<Entity>(project.getEntities().size());
        // Descendants are excluded so the entity cannot become an ancestor of itself.
        List<Entity> disallowed = EntityUtils.getDescendants(project, entity);
        IdType type = IdTypes.getIdType(entity);

        Entity parent = entity.getParent();

        if (parent != null && Objects.equals("com.telsaria.cuba.core.entity.EmbeddableEntity", parent.getFqn())) {
            directCandidates.add(EntityUtils.getEmbeddableEntity(project));
            return directCandidates;
        }
        if (EntityUtils.isNonPersistent(entity)) {
            project.getEntities().stream()
                    .filter(candidate -> !candidate.equals(entity) && EntityUtils.isNonPersistent(candidate) && !disallowed.contains(candidate))
                    .forEach(directCandidates::add);
            project.getArtifactGroups().forEach(group -> group.getEntities().stream()
                    .filter(EntityUtils::isNonPersistent)
                    .forEach(directCandidates::add));

            return directCandidates;
        }

        if (parent != null && Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", parent.getFqn()) &&
                type == IdType.GENERIC && ProjectGroups.supportsGenericIdEntities(project.getBaseProjectsGroup())) {
            directCandidates.add(IdTypes.getBaseEntity(IdType.GENERIC, project));
            return directCandidates;
        }

        if (type == null) {
            return directCandidates;
        }
        // A project entity qualifies if it is not this entity, is persistent or a mapped
        // superclass, is not embeddable, is not a descendant, and has the same data store and id
        // type.
        for (Entity candidate : project.getEntities()) {
            if (candidate.equals(entity)) {
                continue;
            }

            if ((candidate.isPersistentEntity() || candidate.isMappedSuperclass()) && !candidate.isEmbeddable() && !disallowed.contains(candidate)) {
                if (Objects.equals(entity.getDataStore(), candidate.getDataStore())
                        && type == IdTypes.getIdType(candidate)) {
                    directCandidates.add(candidate);
                }
            }
        }

        List<Entity> groupCandidates = new ArrayList<Entity>();
        // A group entity qualifies if it is not excluded from its group, has the same id type, and
        // uses the common store, has no store while this entity uses the main one, or has the same
        // store.
        for (ArtifactGroup artifactGroup : project.getArtifactGroups()) {
            for (DerivedEntity derivedEntity : artifactGroup.getEntities()) {
                if (artifactGroup.isExcluded(derivedEntity)) {
                    continue;
                }
                if (derivedEntity.isCommonDataStore()
                        || (derivedEntity.getDataStore() == null && EntityUtils.usesMainDataStore(entity))
                        || Objects.equals(derivedEntity.getDataStore(), entity.getDataStore())) {
                    if (type == IdTypes.getIdType(derivedEntity)) {
                        groupCandidates.add(derivedEntity);
                    }
                }
            }
        }

        // Order is the predicate-matching group entities, then matching project entities, then
        // non-matching project entities, then non-matching group entities, each block sorted by
        // Entity's natural order.
        List<Entity> candidateEntities = new ArrayList<Entity>(2 * (directCandidates.size() + groupCandidates.size()));

        MappedSuperclassPredicate msPredicate = new MappedSuperclassPredicate(this);
        List<Entity> matchingGroupEntities = Lists.newArrayList(Collections2.filter(groupCandidates, msPredicate));
        Collections.sort(matchingGroupEntities);
        candidateEntities.addAll(matchingGroupEntities);
        List<Entity> matchingEntities = Lists.newArrayList(Collections2.filter(directCandidates, msPredicate));
        Collections.sort(matchingEntities);
        candidateEntities.addAll(matchingEntities);
        List<Entity> notMatchingEntities = Lists.newArrayList(Collections2.filter(directCandidates, Predicates.not(msPredicate)));
        Collections.sort(notMatchingEntities);
        candidateEntities.addAll(notMatchingEntities);
        List<Entity> notMatchingGroupEntities = Lists.newArrayList(Collections2.filter(groupCandidates, Predicates.not(msPredicate)));
        Collections.sort(notMatchingGroupEntities);
        candidateEntities.addAll(notMatchingGroupEntities);

        // Drops any candidate whose class name equals that of an entity in inheritedEntities.
        Iterator<Entity> iterator = candidateEntities.iterator();
        while (iterator.hasNext()) {
            Entity candidateEntity = iterator.next();
            boolean remove = false;
            for (Entity inheritedEntity : inheritedEntities) {
                if (inheritedEntity.getClassName().equals(candidateEntity.getClassName())) {
                    remove = true;
                    break;
                }
            }
            if (remove) {
                iterator.remove();
            }
        }

        return candidateEntities;
    }
}
