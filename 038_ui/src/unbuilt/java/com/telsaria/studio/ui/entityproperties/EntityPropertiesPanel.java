/*
 * Lets the user edit one entity's own properties and its ordered attribute list in a Vaadin split
 * panel. A collapsible form sits above an attribute table whose rows come from a bean container.
 * setEntity binds both views and then runs the update* methods, which show, hide, enable and mark
 * fields required according to inheritance, data store and project settings. Adding, copying and
 * removing attributes change the container directly and record AttributeChangeEvent and
 * AttributeAddEvent objects. commitEntity validates the form, writes the container's beans back
 * into the entity in table order, persists the entity and rebinds the table. A subscribed handler
 * drops attributes when a reload event names an entity class.
 */
package com.telsaria.studio.ui.entityproperties;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.MessageStore;
import com.telsaria.studio.backend.ed.AttributeLoader;
import com.telsaria.studio.backend.ed.EntityHelper;
import com.telsaria.studio.backend.ed.EntityKind;
import com.telsaria.studio.backend.ed.EntityKinds;
import com.telsaria.studio.backend.ed.LoadResult;
import com.telsaria.studio.backend.ed.MappingUpdater;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.CommonCaptions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.changes.AttributeAddEvent;
import com.telsaria.studio.common.changes.AttributeChangeEvent;
import com.telsaria.studio.common.changes.ChangedValues;
import com.telsaria.studio.common.changes.EntityReloadEvent;
import com.telsaria.studio.common.model.AttributeKind;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DataStores;
import com.telsaria.studio.common.model.DiscriminatorType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.model.NamedEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TypeRef;
import com.telsaria.studio.common.model.component.AppComponent;
import com.telsaria.studio.common.model.component.ComponentEntity;
import com.telsaria.studio.ui.WorkbenchTab;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.Workbench;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.StudioUiHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.datamodel.EntityDesignerTab;
import com.telsaria.studio.ui.datamodel.EntityEditor;
import com.telsaria.studio.ui.datamodel.RelationHelper;
import com.telsaria.studio.ui.datamodel.attributes.AttributeSwitch;
import com.telsaria.studio.ui.datamodel.attributes.CreateAttributeWindow;
import com.telsaria.studio.ui.datamodel.attributes.StudioBeanContainer;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.AbstractBeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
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
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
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
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared state is the edited entity, the rebuilt attributesContainer and the parallel
 * attributes list. Most methods dereference entity and form fields, so they are only usable once
 * setEntity has run.
 */
public class EntityPropertiesPanel extends VerticalLayout implements EntityEditor {

    protected App app;
    protected Project project;
    protected EventEngine backend;
    protected Workbench workbench;
    protected Messages context;

    /**
     * Assigned only by setEntity. updateToggleCaption's collapsed branch and every update* method
     * read it, so they need a prior setEntity call.
     */
    protected Entity entity;
    protected EntityPropertiesForm form;
    protected Table attributesTable;
    /**
     * Replaced by a new container on every fillAttributes call. Its Integer item ids come from the
     * resolver that increments nextId.
     */
    protected StudioBeanContainer<Integer, EntityAttribute> attributesContainer;
    /**
     * Grows through loadAttribute and insertAttribute and is handed to CreateAttributeWindow.
     * removeAttribute removes entries by reference identity, not by equals.
     */
    protected List<EntityAttribute> attributes = new ArrayList<>();
    /**
     * Starts as an empty Entity; setEntity copies the edited entity's parent and table into it,
     * and inheritNamePattern reads that stored parent back.
     */
    protected Entity baseEntity;
    protected Logger logger = LoggerFactory.getLogger(getClass());

    private final Button toggleButton;

    protected HorizontalSplitPanel splitPanel;
    /**
     * Holds the AttributeSwitch editors keyed by table item. commitEntity commits every switch and
     * then empties the map; removeAttribute drops the removed row's entry.
     */
    protected Map<BeanItem, AttributeSwitch> itemPanels = new HashMap<>();

    protected MappingUpdater persister;

    StudioUiHelper uiHelper;
    MessageStore dataService;
    private RelationHelper relationHelper;
    /**
     * True only while setEntity runs, so refreshAttributes ignores reload events triggered by form
     * value changes during binding.
     */
    protected boolean loading;

    /**
     * Starts true; setEntity sets it false the first time it binds an entity whose class name
     * matches no project entity.
     */
    private boolean initialized = true;
    /**
     * Source of container item ids. It is never reset, so ids keep rising across container
     * rebuilds and stay distinct from earlier ones.
     */
    private int nextId = 0;
    protected Button moveUpButton;
    protected Button moveDownButton;
    protected Button removeButton;
    protected Button duplicateButton;

    /**
     * Pending change events per attribute. getAttributeCaption reads a pending "name" change from
     * here, and commitEntity applies every event after persisting.
     */
    private Map<EntityAttribute, AttributeChangeEvent> attributeWrappers = new HashMap<>();
    /**
     * Accumulates one event per removed attribute across edits; only clearRemovedAttributes
     * empties it.
     */
    private List<AttributeAddEvent> removedAttributes = new ArrayList<>();

    Map<String, String> labels;
    Map<Object, AttributeFlagListener> cellItems = new HashMap<>();

    /**
     * Makes setEntity build attributeWrappers from the entity only on its first call; later calls
     * keep pending changes.
     */
    private boolean loaded;
    /**
     * Fixed at construction from the project's base group. It changes discriminator defaults,
     * required flags and primary-key join column naming.
     */
    private final boolean baseProject;

    protected EntityHelper entityUtils;
    protected Button newAttributeButton;

    /**
     * Builds only the left side of the split panel (toggle button, form, attribute table and
     * buttons). The entity is not known yet and arrives later through setEntity.
     */
    public EntityPropertiesPanel(App app, Project project, EventEngine backend, Workbench workbench,
                                 Messages context, MappingUpdater persister,
                                 StudioUiHelper uiHelper, MessageStore dataService,
                                 RelationHelper relationHelper, EntityHelper entityUtils) {
        this.app = app;
        this.project = project;
        this.backend = backend;
        this.workbench = workbench;
        this.context = context;
        this.persister = persister;
        this.uiHelper = uiHelper;
        this.dataService = dataService;
        this.relationHelper = relationHelper;
        this.baseProject = ProjectGroupUtils.isBaseGroup(project.getBaseProjectsGroup());
        this.entityUtils = entityUtils;

        // Placeholder that setEntity fills with the parent and table snapshot.
        this.baseEntity = new Entity();

        // Registration makes the @Subscribe handler onAttributeEvent receive EntityReloadEvent
        // posts from the backend.
        backend.register(this);

        splitPanel = new HorizontalSplitPanel();

        addComponent(splitPanel);

        setSizeFull();
        splitPanel.setSizeFull();
        // The split is 50 percent; the third argument measures the position from the far edge,
        // which gives the same position at 50 percent.
        splitPanel.setSplitPosition(50, Unit.PERCENTAGE, true);

        Panel formPanel = new Panel();
        formPanel.setStyleName("entity-properties-layout");
        VerticalLayout formLayout = new VerticalLayout();
        formLayout.setMargin(new MarginInfo(false, true, true, true));
        formLayout.setWidth(100, Unit.PERCENTAGE);
        formPanel.setContent(formLayout);

        toggleButton = new StudioButton();
        toggleButton.addStyleName("borderless");
        toggleButton.addStyleName("toggle-entity-props");
        // Hides or shows the form and then passes the new collapsed state to updateToggleCaption,
        // so the caption always describes the next click.
        toggleButton.addClickListener((Button.ClickListener & Serializable) event -> {
            form.setVisible(!form.isVisible());
            updateToggleCaption(!form.isVisible());
        });

        formLayout.addComponent(toggleButton);
        // Called with false because entity is still null here; the collapsed branch calls
        // entity.toString() and would fail before setEntity.
        updateToggleCaption(false);

        form = new EntityPropertiesForm(this, null);
        // Field-level validation markers stay hidden, including on commit; commitEntity reports a
        // failed validation in an error dialog instead.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        formLayout.addComponent(form);

        VerticalLayout attributesLayout = createAttributesLayout();

        attributesLayout.setSizeFull();
        formLayout.addComponent(attributesLayout);
        // Expand ratio 1 lets the attribute table area take all vertical space the form leaves.
        formLayout.setExpandRatio(attributesLayout, 1);
        formLayout.setHeight("100%");
        formPanel.setSizeFull();

        splitPanel.setFirstComponent(formPanel);
        splitPanel.setHeight("100%");
    }

    /**
     * Collapsed state shows the "show" message formatted with the entity's text and a right caret;
     * expanded shows the "hide" message with a down caret.
     */
    private void updateToggleCaption(boolean collapsed) {
        if (collapsed) {
            toggleButton.setCaption(context.formatMessage("EntityPropertiesPanel.showEntityProperties", entity.toString()));
            toggleButton.setIcon(FontAwesome.CARET_RIGHT);
        } else {
            toggleButton.setCaption(context.getMessage("EntityPropertiesPanel.hideEntityProperties"));
            toggleButton.setIcon(FontAwesome.CARET_DOWN);
        }
    }

    /**
     * The table is single-select and immediate, so every selection change reaches
     * AttributeSelectionListener at once.
     */
    private VerticalLayout createAttributesLayout() {
        VerticalLayout attributesLayout = new VerticalLayout();
        attributesLayout.setSpacing(true);
        attributesTable = new Table();
        attributesTable.setSizeFull();
        attributesTable.setCaption("Attributes");
        // With sorting off the table never reorders the container, whose item order commitEntity
        // copies into the entity's attribute list.
        attributesTable.setSortEnabled(false);
        attributesTable.setSelectable(true);
        attributesTable.setMultiSelect(false);
        attributesTable.setImmediate(true);
        attributesTable.addValueChangeListener(new AttributeSelectionListener(this));
        // Every cell of a row whose attribute fails isEditableAttribute gets the "muted" style;
        // editable rows get no extra style.
        attributesTable.setCellStyleGenerator((Table.CellStyleGenerator & Serializable) (source, itemId, propertyId) -> {
            return isEditableAttribute(attributesContainer.getItem(itemId).getBean()) ? "" : "muted";
        });
        attributesLayout.addComponent(attributesTable);
        createAttributeButtons(attributesLayout);
        attributesLayout.setExpandRatio(attributesTable, 1);
        return attributesLayout;
    }

    /**
     * Returns the display name of an attribute, preferring a pending rename. For example, an
     * attribute named "code" whose change event holds name "sku" yields "sku"; without a wrapper
     * or a name change it yields "code".
     */
    @Nullable
    private String getAttributeCaption(EntityAttribute attribute) {
        AttributeChangeEvent wrapper = null;
        // Entries are scanned with Objects.equals and the first match is used.
        for (Map.Entry<EntityAttribute, AttributeChangeEvent> e : attributeWrappers.entrySet()) {
            if (Objects.equals(attribute, e.getKey())) {
                wrapper = e.getValue();
                break;
            }
        }
        if (wrapper == null) {
            return attribute.getName();
        }
        ChangedValues values = wrapper.getChangedValues();
        if (values.contains("name")) {
            return (String) values.get("name");
        }
        return attribute.getName();
    }

    /**
     * Lays out add, copy and remove buttons on the left and the two move buttons on the right of
     * one full-width row.
     */
    private void createAttributeButtons(AbstractOrderedLayout layout) {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setWidth("100%");

        // Each factory method leaves the width undefined; the calls below then fix every button at
        // 65 pixels so the row lines up.
        final int maxCaption = 65;

        HorizontalLayout leftButtons = new HorizontalLayout();
        leftButtons.setWidthUndefined();
        leftButtons.setSpacing(true);
        buttonsPanel.addComponent(leftButtons);
        buttonsPanel.setComponentAlignment(leftButtons, Alignment.MIDDLE_LEFT);

        newAttributeButton = createNewAttributeButton(context.getMessage(CommonCaptions.ADD));
        newAttributeButton.setWidth(maxCaption, Unit.PIXELS);
        newAttributeButton.setDescription("Ctrl+\\");
        leftButtons.addComponent(newAttributeButton);

        duplicateButton = createDuplicateButton(context.getMessage(CommonCaptions.COPY));
        duplicateButton.setWidth(maxCaption, Unit.PIXELS);
        // The copy, remove and move buttons start disabled because no row is selected yet.
        duplicateButton.setEnabled(false);
        leftButtons.addComponent(duplicateButton);

        removeButton = createCopyButton(context.getMessage(CommonCaptions.REMOVE));
        removeButton.setWidth(maxCaption, Unit.PIXELS);
        removeButton.setEnabled(false);
        leftButtons.addComponent(removeButton);

        HorizontalLayout rightButtons = new HorizontalLayout();
        rightButtons.setWidthUndefined();
        rightButtons.setSpacing(true);
        buttonsPanel.addComponent(rightButtons);
        buttonsPanel.setComponentAlignment(rightButtons, Alignment.BOTTOM_RIGHT);

        moveUpButton = createUpButton(context.getMessage("up"));
        moveUpButton.setWidth(maxCaption, Unit.PIXELS);
        moveUpButton.setEnabled(false);
        rightButtons.addComponent(moveUpButton);

        moveDownButton = createDownButton(context.getMessage("down"));
        moveDownButton.setWidth(maxCaption, Unit.PIXELS);
        moveDownButton.setEnabled(false);
        rightButtons.addComponent(moveDownButton);

        layout.addComponent(buttonsPanel);
    }

    /**
     * Returns false when the entity has embedded-key attributes, which blocks adding attributes;
     * with showMessage set it warns and lists them, e.g. ["id", "code"] becomes "'id', 'code'".
     */
    private boolean checkEmbeddedKey(boolean showMessage) {
        List<String> embeddedKey = EntityHelper.getEmbeddedKeyAttributes(this.entity, project);
        if (!embeddedKey.isEmpty()) {
            if (showMessage) {
                String attributes = embeddedKey.stream()
                        .map(s -> "'" + s + "'")
                        .collect(Collectors.joining(", "));
                app.showWarning(context.formatMessage("EntityPropertiesPanel.modifyCompEmbeddedKey", attributes));
            }
            return false;
        }
        return true;
    }

    /**
     * Each of these button factories attaches a listener object built with this panel, so the
     * listener can call back into the panel's methods.
     */
    private Button createDownButton(String text) {
        Button button = new StudioButton(text);
        button.setWidthUndefined();
        button.addClickListener(new UpButtonListener(this));
        return button;
    }

    private Button createUpButton(String text) {
        Button button = new StudioButton(text);
        button.setWidthUndefined();
        button.addClickListener(new DownButtonListener(this));
        return button;
    }

    private Button createCopyButton(String text) {
        Button button = new StudioButton(text);
        button.setWidthUndefined();
        button.addClickListener(new CopyButtonListener(this));
        return button;
    }

    /**
     * Removes one attribute row together with everything tied to it. The map entry and container
     * row go first and run even for a null item; the later steps need the bean.
     */
    private void removeAttribute(Integer attrItemId, BeanItem<EntityAttribute> attrItem) {
        itemPanels.remove(attrItem);
        attributesContainer.removeItem(attrItemId);
        if (attrItem == null) {
            return;
        }

        // Identity removal so that another attribute that is merely equal stays in the list.
        removeIdentical(attributes, attrItem.getBean());

        EntityAttribute attribute = attrItem.getBean();
        // The attribute's name is taken out of the entity's name pattern before the attribute
        // leaves the entity.
        EntityHelper.removeFromNamePattern(entity, attribute.getName());
        entity.getAttributes().remove(attribute);
        // The right side of the split is emptied.
        if (splitPanel.getSecondComponent() != null) {
            splitPanel.removeComponent(splitPanel.getSecondComponent());
        }

        // References to this attribute from relations are removed only when relationHelper reports
        // them.
        if (relationHelper.isReferenced(entity, attribute)) {
            relationHelper.removeReferences(entity, attribute);
        }

        // May ask to remove a linked attribute too, which calls back into this method.
        removeRelatedAttribute(attribute);

        // The removal is queued for getRemovedAttributes callers.
        removedAttributes.add(new AttributeAddEvent(attribute, this, null));
        // The data store field may be re-enabled now that the removed attribute no longer counts
        // toward hasForeignDataStoreAttributes.
        updateDataStoreEnabled();
        // No row stays selected after removal, so every selection-dependent button is disabled.
        setRemoveEnabled(false);
        moveUpButton.setEnabled(false);
        moveDownButton.setEnabled(false);
        duplicateButton.setEnabled(false);
    }

    /**
     * Acts only on an entity-typed attribute with exactly one related meta property. The related
     * attribute is looked up in this entity.
     */
    private void removeRelatedAttribute(EntityAttribute attribute) {
        if (attribute.getMetaPropertyRelatedProperties().size() != 1 || !(attribute.getType() instanceof Entity)) {
            return;
        }
        Entity type = (Entity) attribute.getType();
        // Proceeds only when the target type names a data store that differs from this entity's.
        // For example, a type in store "archive" referenced from an entity with another store asks
        // for confirmation; a type with a blank store returns without asking.
        if (!StringUtils.isBlank(type.getDataStoreName()) && !type.getDataStoreName().equals(entity.getDataStoreName())) {
            String relatedAttrName = attribute.getMetaPropertyRelatedProperties().iterator().next();
            if (entity.findAttribute(relatedAttrName) == null) {
                return;
            }
            String message = context.formatMessage("RelatedAttributeRemover.dialogMessage", entity.getName(), relatedAttrName);
            // The confirmation callback looks the attribute up by name in the container as it is
            // then and removes the first match through removeAttribute.
            app.showConfirmation(message, value -> {
                for (Integer itemId : attributesContainer.getItemIds()) {
                    BeanItem<EntityAttribute> item = attributesContainer.getItem(itemId);
                    if (item == null || !Objects.equals(relatedAttrName, item.getBean().getName())) {
                        continue;
                    }
                    removeAttribute(itemId, item);
                    return;
                }
            });
        }
    }

    private void setRemoveEnabled(boolean enabled) {
        removeButton.setEnabled(enabled);
    }

    private Button createNewAttributeButton(String text) {
        Button button = new StudioButton(text);
        ComponentIds.setId(button, "ENTITIES_PROP_NEW_ATTR_BTN");
        button.setWidthUndefined();
        button.addClickListener(new NewAttributeListener(this));
        return button;
    }

    /**
     * Opens a modal creation window for a fresh attribute, unless the embedded-key check refuses.
     */
    public void addAttribute() {
        if (!checkEmbeddedKey(true)) {
            return;
        }
        String title = context.getMessage("EntityPropertiesPanel.createAttributeCaption");

        EntityAttribute attribute = new EntityAttribute();
        // The new attribute starts with embedded null parameters disallowed before the window
        // edits it.
        attribute.setEmbeddedParamNullAllowed(false);
        CreateAttributeWindow windowAttribute = new CreateAttributeWindow(app, project, context, backend,
                uiHelper, dataService, entity, attribute, title, false, attributes, getAttributeBeans());

        // The close listener gets this panel, so the panel can handle the window's outcome.
        windowAttribute.addCloseListener(new AttributeWindowCloseListener(this));
        windowAttribute.setModal(true);
        UI.getCurrent().addWindow(windowAttribute);

        windowAttribute.focus();
    }

    /**
     * Adds an attribute row, selects it and records a new change event for it; a null attribute
     * throws IllegalStateException.
     */
    private void insertAttribute(EntityAttribute attribute, boolean needClone) {
        if (attribute != null) {
            // Read before adding: the container's id resolver returns nextId and then increments
            // it, so this captured value is the id the new row gets. For example, nextId 7 gives
            // the row id 7 and leaves nextId at 8.
            int id = nextId;
            Integer li = (Integer) attributesTable.getValue();
            BeanItem<EntityAttribute> attributeItem;
            // A copy goes right after the selected row when that row still exists in the
            // container; otherwise the attribute is appended.
            if (needClone && li != null && attributesContainer.getItem(li) != null) {
                attributeItem = attributesContainer.addBeanAfter(li, attribute);
            } else {
                attributeItem = attributesContainer.addBean(attribute);
            }
            // Selects the new row by the captured id.
            attributesTable.setValue(id);
            attributes.add(attribute);
            attributeWrappers.put(attribute, new AttributeChangeEvent(attribute, this, null, true));

            // An existing editor for this item is refreshed so it reflects the bean.
            AttributeSwitch attrSwitch = itemPanels.get(attributeItem);
            if (attrSwitch != null) {
                attrSwitch.refresh();
            }
        } else {
            throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");
        }
    }

    /**
     * Registers an attribute in the list and in attributeWrappers without adding a table row; the
     * change event is created with the same true flag as insertAttribute.
     */
    public void loadAttribute(EntityAttribute attribute) {
        attributes.add(attribute);
        attributeWrappers.put(attribute, new AttributeChangeEvent(attribute, this, null, true));
    }

    private Button createDuplicateButton(String text) {
        Button button = new StudioButton(text);
        button.addClickListener(new DuplicateButtonListener(this));
        return button;
    }

    /**
     * The copy gets a unique name, and its column is generated from that new name, so it never
     * reuses the original's column.
     */
    private void copyAttribute(EntityAttribute attribute) {
        EntityAttribute copyAttr = new EntityAttribute().copyFrom(attribute);
        String name = uniqueAttributeName(attribute.getName());
        String column = EntityHelper.generateColumnName(name, copyAttr.getMappingType(), copyAttr.getCardinality(),
                copyAttr.getType(), copyAttr.isOwner(), project);
        copyAttr.setName(name);
        copyAttr.setColumn(column);
        insertAttribute(copyAttr, true);
    }

    /**
     * Appends "Copy", then a counter from 1 while the name is taken. For example, with "price" and
     * "priceCopy" in the table, "price" yields "priceCopy1".
     */
    private String uniqueAttributeName(String baseName) {
        String name = baseName + "Copy";
        int i = 1;
        while (attributeNameExists(name)) {
            name = baseName + "Copy" + (i++);
        }
        return name;
    }

    /**
     * Checks only the beans in the container, with a case-sensitive equals, not the attributes
     * list.
     */
    private boolean attributeNameExists(String name) {
        for (Integer itemId : attributesContainer.getItemIds()) {
            if (name.equals(attributesContainer.getItem(itemId).getBean().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every element that is the same object reference, not merely equal.
     */
    private void removeIdentical(Collection collection, Object object) {
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == object) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the live list, so changes by callers affect the panel.
     */
    public List<EntityAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Binds the entity to the form and table and then recomputes all dependent field states. The
     * loading flag stays set throughout, so reload events raised meanwhile are ignored.
     */
    @Override
    public void setEntity(Entity entity) {
        loading = true;
        this.entity = entity;
        BeanItem<Entity> entityItem = new BeanItem<>(entity);
        // Only these properties become form fields; later code reads fields such as "table" and
        // "discriminator" by these ids.
        form.setItemDataSource(entityItem, Arrays.asList("className", "packageName", "name", "dataStore", "table", "generateDdl",
                "creatable", "hasUuid", "updatable", "softDelete", "versioned", "replaceParent",
                "mappedSuperclass", "inheritanceType", "discriminatorColumnName",
                "discriminatorType", "parent", "discriminator", "primaryKeyJoinColumnName", "primaryKeyReferencedColumnName"));
        // The container must be filled before bindAttributesTable attaches it to the table.
        fillAttributes(entity);
        form.setImmediate(true);

        bindAttributesTable();

        if (!loaded) {
            loadAttributeWrappers();
            loaded = true;
        }

        // Looks for a project entity with the same class name; without one, the initialized flag
        // is turned off below.
        boolean persistEntity = true;
        for (Entity e : project.getEntities()) {
            if (e.getClassName().equals(entity.getClassName())) {
                persistEntity = false;
                break;
            }
        }
        if (persistEntity && initialized) {
            initialized = false;
        }

        attributesTable.focus();

        // && binds tighter than ||, so the data store field is hidden either for a main-store
        // entity when the project has one store, or for another-store entity when no additional
        // stores exist.
        if (EntityHelper.usesMainStore(entity) && DataStores.getStores(project).size() == 1
                || !EntityHelper.usesMainStore(entity) && DataStores.getAdditionalStores(project).isEmpty()) {
            setFieldVisible(form.getField("dataStore"), false);
        }
        // Field states come first; the inheritance option and field updates then build on them.
        // updateGenerateDdl(true) can only disable DDL generation, never enable it.
        updateFieldStates();
        updateInheritanceOptions();
        updateInheritanceFields();
        updateDataStoreEnabled();
        updateGenerateDdl(true);

        // Keeps the parent and table as they were at load for later comparison in
        // inheritNamePattern.
        baseEntity.setParent(entity.getParent());
        baseEntity.setTable(entity.getTable());
        loading = false;
    }

    /**
     * A row is editable unless it is a system or id attribute, is transient without being a meta
     * property, or has an unknown type. For example, a transient meta property is editable, while
     * a transient non-meta attribute is muted.
     */
    private boolean isEditableAttribute(EntityAttribute attr) {
        return !attr.isSystem() && !attr.isId() && (!attr.isTransient() || attr.isMetaProperty()) && !attr.isUnknownType();
    }

    /**
     * Returns false and leaves the entity's attribute list untouched on any validation error.
     * Switches already committed before the failure keep their changes.
     */
    @Override
    public boolean commitEntity(Entity entity) {
        try {
            form.commit();
            for (Map.Entry<BeanItem, AttributeSwitch> e : itemPanels.entrySet()) {
                e.getValue().commitChanges();
            }
            // Editors are dropped after committing, so a later commit does not apply them again.
            itemPanels.clear();
        } catch (Validator.InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
            return false;
        }

        // A flag the parent already supplies through inheritance is switched off on the child. For
        // example, a parent whose isVersionedEx is true forces versioned to false here.
        Entity parent = entity.getParent();
        if (parent != null) {
            if (parent.isUpdatableEx()) entity.setUpdatable(false);
            if (parent.isCreatableEx()) entity.setCreatable(false);
            if (parent.isHasUuidEx()) entity.setHasUuid(false);
            if (parent.isVersionedEx()) entity.setVersioned(false);
            if (parent.isSoftDeleteEx()) entity.setSoftDelete(false);
        }

        // An attribute may not reuse an inherited attribute's name; the loop below rejects the
        // first such clash.
        Set<String> names = new HashSet<>();
        List<EntityAttribute> inheritedAttributes = entity.getInheritedAttributes();
        for (EntityAttribute inheritedAttribute : inheritedAttributes) {
            names.add(inheritedAttribute.getName());
        }

        // Defaults are applied to the beans before they are copied, so the copies carry the
        // transient-related settings.
        applyAttributeDefaults();

        List<EntityAttribute> attributes = new ArrayList<>(attributesContainer.size() * 2);
        for (Integer itemId : attributesContainer.getItemIds()) {
            EntityAttribute attr = attributesContainer.getItem(itemId).getBean();
            if (names.contains(attr.getName())) {
                app.showError("Validation error", String.format(context.getMessage("EntityPropertiesPanel.attributeExists"), attr.getName()));
                return false;
            }
            attributes.add(attr);
        }

        if (isParentClassName(entity.getClassName())) {
            app.showError("Validation error", context.getMessage("EntityPropertiesPanel.classNameMatchParent"));
            return false;
        }

        // The entity's attributes are replaced with the container's beans in table order.
        this.entity.getAttributes().clear();
        this.entity.getAttributes().addAll(attributes);

        persister.update(entity, true);

        // Rebuilding the container after persisting draws new ids from nextId, so any earlier item
        // ids no longer point to rows.
        fillAttributes(entity);

        // Pending attribute changes are applied only after a successful commit.
        for (AttributeChangeEvent wrapper : attributeWrappers.values()) {
            wrapper.apply();
        }

        bindAttributesTable();
        return true;
    }

    /**
     * A non-persistent entity loses the embeddable flag, and every one of its attributes becomes
     * transient. Each transient attribute becomes a non-persistent, non-unique meta property with
     * no column. An entity-typed one becomes an association: MANY_TO_ONE without a collection
     * type, ONE_TO_MANY with one.
     */
    private void applyAttributeDefaults() {
        boolean nonPersistent = entity.isNonPersistent();
        if (nonPersistent) {
            entity.setEmbeddable(false);
        }
        for (Integer itemId : attributesContainer.getItemIds()) {
            EntityAttribute attribute = attributesContainer.getItem(itemId).getBean();
            if (nonPersistent) {
                attribute.setTransient(true);
            }
            if (!attribute.isTransient()) continue;
            attribute.setMetaProperty(true);
            attribute.setUnique(false);
            attribute.setPersistent(false);
            attribute.setColumn("");
            if (attribute.getType() instanceof Entity) {
                attribute.setMappingType(AttributeKind.ASSOCIATION);
                if (attribute.getCollectionType() == null) {
                    attribute.setCardinality(Cardinality.MANY_TO_ONE);
                } else {
                    attribute.setCardinality(Cardinality.ONE_TO_MANY);
                }
            }
        }
    }

    /**
     * True when the new class name equals the parent's class name; no parent gives false.
     */
    private boolean isParentClassName(String newClassName) {
        Entity parent = entity.getParent();
        return parent != null && newClassName.equals(parent.getClassName());
    }

    public Collection<AttributeChangeEvent> getAttributeWrappers() {
        return attributeWrappers.values();
    }

    public Collection<AttributeAddEvent> getRemovedAttributes() {
        return removedAttributes;
    }

    /**
     * Each call creates a fresh container, but nextId keeps counting. For example, three
     * attributes loaded first get ids 0 to 2, and after a commit rebuild they get 3 to 5.
     */
    private void fillAttributes(Entity entity) {
        attributesContainer = new StudioBeanContainer<>(EntityAttribute.class);

        // item ids are assigned sequentially from nextId
        attributesContainer.setBeanIdResolver(
                (AbstractBeanContainer.BeanIdResolver<Integer, EntityAttribute> & Serializable) source -> nextId++);
        for (EntityAttribute a : entity.getAttributes()) {
            attributesContainer.addBean(a);
        }
    }

    /**
     * Shows the name, type and column columns, with type rendered by AttributeTypeColumnGenerator.
     */
    private void bindAttributesTable() {
        attributesTable.setContainerDataSource(attributesContainer);
        attributesTable.setVisibleColumns("name", "type", "column");
        // Vaadin rejects adding a generated column whose id already has one, so removing it first
        // lets this run on every setEntity and commitEntity.
        attributesTable.removeGeneratedColumn("type");
        attributesTable.addGeneratedColumn("type", new AttributeTypeColumnGenerator(this));
    }

    /**
     * Rebuilds the change events from the entity's current attributes, discarding pending ones;
     * these are created with false, whereas rows added later use true.
     */
    public void loadAttributeWrappers() {
        attributeWrappers.clear();
        for (EntityAttribute a : entity.getAttributes()) {
            attributeWrappers.put(a, new AttributeChangeEvent(a, this, null, false));
        }
    }

    public void clearRemovedAttributes() {
        removedAttributes.clear();
    }

    @Override
    public void clearItemPanels() {
        itemPanels.clear();
    }

    /**
     * Prefers selecting the first table row, then the first editable form field, and otherwise the
     * panel itself. A form with fields but none editable leaves focus unchanged.
     */
    @Override
    public void focusFirstField() {
        if (attributesTable != null && !attributesTable.getItemIds().isEmpty()) {
            attributesTable.focus();
            attributesTable.select(attributesTable.getItemIds().iterator().next());
            return;
        } else if (form != null && !form.getItemPropertyIds().isEmpty()) {
            for (Object id : form.getItemPropertyIds()) {
                Field<?> field = form.getField(id);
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
     * Posts the panel itself as the event object on the backend.
     */
    public void notifyPanelChanged() {
        backend.post(this);
    }

    /**
     * Writes both values through FormHelper so they reach the bound properties.
     */
    public void setClassAndPackage(String packageName, String className) {
        FormHelper.setPropertyValue(form.getField("className"), className);
        FormHelper.setPropertyValue(form.getField("packageName"), packageName);
    }

    /**
     * The data store field is enabled only when no parent is set, or the parent is a component
     * entity with a common data store, and no attribute points to a component entity outside the
     * common store. For example, a parent in a project entity disables it.
     */
    final void updateDataStoreEnabled() {
        Property parent = form.getItemProperty("parent");
        Field dataStore = form.getField("dataStore");
        if (parent != null && dataStore != null) {
            Object parentValue = parent.getValue();
            boolean controlManually = (parentValue == null)
                    || (parentValue instanceof ComponentEntity) && ((ComponentEntity) parentValue).isCommonDataStore();
            controlManually &= !hasForeignDataStoreAttributes();
            dataStore.setEnabled(controlManually);
        }
    }

    /**
     * True as soon as one attribute's type is a component entity without a common data store.
     */
    private boolean hasForeignDataStoreAttributes() {
        for (EntityAttribute attribute : getAttributeBeans()) {
            TypeRef type = attribute.getType();
            if ((type instanceof ComponentEntity) && !((ComponentEntity) type).isCommonDataStore()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the stored parent exists, differs from the argument and a name pattern is
     * set. On a temporary copy under that parent, every attribute name of that parent is stripped
     * from the pattern, and the result is copied back.
     */
    private void inheritNamePattern(Entity entity) {
        Entity baseEntity = this.baseEntity.getParent();
        if ((baseEntity == null) || baseEntity.equals(entity)) {
            return;
        }
        if (Strings.isNullOrEmpty(this.entity.getNamePattern())) {
            return;
        }
        Entity temp = new Entity().copyPropertiesFrom(this.entity);
        temp.setParent(baseEntity);
        for (EntityAttribute baseAttribute : baseEntity.getAllAttributes()) {
            EntityHelper.removeFromNamePattern(temp, baseAttribute.getName());
        }
        this.entity.setNamePattern(temp.getNamePattern());
    }

    /**
     * A mapped superclass clears and hides the inheritance type. Embeddable or non-persistent
     * entities hide it and make the mapped-superclass flag read-only. All others show it and make
     * the flag editable.
     */
    final void updateInheritanceFields() {
        if (entity.isMappedSuperclass()) {
            form.getField("mappedSuperclass").setReadOnly(false);
            Field inheritanceType = form.getField("inheritanceType");
            FormHelper.setPropertyValue(inheritanceType, null);
            setFieldVisible(inheritanceType, false);
        } else if (entity.isEmbeddable() || entity.isNonPersistent()) {
            form.getField("mappedSuperclass").setReadOnly(true);
            setFieldVisible(form.getField("inheritanceType"), false);
        } else {
            form.getField("mappedSuperclass").setReadOnly(false);
            setFieldVisible(form.getField("inheritanceType"), true);
        }
    }

    /**
     * The read-only flags are lifted so values can be written, and restored at the end, so the
     * method changes values but not field states.
     */
    final void updateTableAndName() {
        boolean tableDisabled = form.getField("table").isReadOnly();
        boolean nameDisabled = form.getField("name").isReadOnly();
        form.getField("table").setReadOnly(false);
        form.getField("name").setReadOnly(false);

        if (entity.isMappedSuperclass()) {
            FormHelper.setPropertyValue(form.getField("table"), null);
            FormHelper.setPropertyValue(form.getField("name"), null);
            entity.setPersistentEntity(false);
        } else {
            // A table name is generated only for a non-embeddable entity whose persistent parent
            // does not use SINGLE_TABLE; in that case the parent's table is shared. The entity
            // name is always regenerated.
            Entity parent = EntityHelper.getPersistentParent(entity);
            if (!entity.isEmbeddable()
                    && !((parent != null) && (EntityHelper.getInheritanceType(parent) == InheritanceType.SINGLE_TABLE))) {
                FormHelper.setPropertyValue(form.getField("table"), EntityHelper.generateTableName(entity.getClassName(), project));
            }
            FormHelper.setPropertyValue(form.getField("name"), EntityHelper.generateEntityName(entity.getClassName(), project));
            entity.setPersistentEntity(true);
        }

        form.getField("table").setReadOnly(tableDisabled);
        form.getField("name").setReadOnly(nameDisabled);
    }

    /**
     * Searches for the label bound to the given <code>field</code>. The field must start in column 1
     * and the label is expected in column 0 of the field's first row.
     *
     * @param field the field whose label is looked up
     * @return <code>null</code> iff there is no such label.
     */
    @Nullable
    private Label findFieldLabel(GridLayout gridLayout, Field field) {
        // A field not placed in the grid has no area and so no label.
        GridLayout.Area fieldArea = gridLayout.getComponentArea(field);
        if (fieldArea == null) {
            return null;
        }

        int leftColumn = fieldArea.getColumn1();
        if (leftColumn != 1) {
            return null;
        }

        int upperRow = fieldArea.getRow1();
        Component c = gridLayout.getComponent(0, upperRow);
        if (c instanceof Label) {
            return (Label)c;
        }
        return null;
    }

    /**
     * Sets visibility of the <code>field</code> and its label.
     */
    private void setFieldVisible(Field field, boolean value) {
        field.setVisible(value);
        Label captionLabel = findFieldLabel((GridLayout) form.getLayout(), field);
        if (captionLabel != null) {
            captionLabel.setVisible(value);
        }
    }

    /**
     * Gathers the fields to show and the fields to collapse (shown but disabled) from the
     * inheritance setup. The six inheritance fields are then made visible, hidden, disabled or
     * enabled, and their required flags set. Fields outside that group are only changed in
     * visibility.
     */
    final void updateFieldStates() {
        Set<String> visibleFields = new HashSet<>();
        Set<String> collapseFields = new HashSet<>();
        // The nearest persistent ancestor decides whether this is a root or a subclass.
        Entity parent = EntityHelper.getPersistentParent(entity);
        if (entity.isEmbeddable() || entity.isNonPersistent()) {
            visibleFields.add("table");
            collapseFields.add("table");
            setFieldVisible(form.getField("inheritanceType"), false);
        } else {
            InheritanceType inheritanceType = entity.getInheritanceType();
            if (parent == null) {
                visibleFields.add("table");
                // A root shows discriminator fields for SINGLE_TABLE or JOINED. In a base project
                // it also shows them with no type set when the entity has subclasses and is not a
                // mapped superclass.
                if ((inheritanceType == InheritanceType.SINGLE_TABLE) ||
                        (inheritanceType == InheritanceType.JOINED) ||
                        (baseProject && (inheritanceType == null) &&
                                EntityHelper.hasSubclasses(entity, project) && !entity.isMappedSuperclass())) {
                    visibleFields.add("discriminator");
                    visibleFields.add("discriminatorColumnName");
                    visibleFields.add("discriminatorType");
                }
            } else {
                // A subclass without its own inheritance type follows the inheritance root's type.
                // Without a root, the table is shown collapsed, and the discriminator is shown
                // only in a base project.
                if (entity.getInheritanceType() == null) {
                    Entity rootEntity = EntityHelper.getInheritanceRoot(entity);
                    if (rootEntity == null) {
                        visibleFields.add("table");
                        if (baseProject) {
                            visibleFields.add("discriminator");
                        }
                        collapseFields.add("table");
                    } else {
                        switch (rootEntity.getInheritanceType()) {
                            case SINGLE_TABLE:
                                visibleFields.add("table");
                                visibleFields.add("discriminator");
                                collapseFields.add("table");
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
                            collapseFields.add("table");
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
            }
        }

        // Fields are required unless this is a base project whose parent is a component entity
        // that belongs to the base project.
        boolean required = !baseProject || !(parent instanceof ComponentEntity) || !EntityHelper.isBaseProjectEntity(parent, project);
        DiscriminatorType dType = entity.getDiscriminatorType() != null ? entity.getDiscriminatorType()
                : findDiscriminatorType(entity.getParent());
        boolean notDefaultDiscriminatorType = (dType != null) && (dType != DiscriminatorType.STRING);
        for (String propertyId : visibleFields) {
            Field field = form.getField(propertyId);
            setFieldVisible(field, true);
            // discriminatorType and discriminatorColumnName are never required here. The
            // discriminator is required only for a non-STRING, non-null type; with dType null or
            // STRING it is optional.
            field.setRequired(required && !("discriminator".equals(propertyId) && !notDefaultDiscriminatorType) && !"discriminatorType".equals(propertyId) && !"discriminatorColumnName".equals(propertyId));
        }
        ((TextField) form.getField("discriminator")).setInputPrompt(!notDefaultDiscriminatorType ? entity.getName() : null);
        form.getField("primaryKeyReferencedColumnName").setRequired(false);

        // Removing these after the visibility loop hands them to the hidden-field loop below. So
        // for a mapped superclass the discriminator is shown a moment and then hidden, and the
        // table becomes collapsed.
        if (entity.isMappedSuperclass()) {
            visibleFields.remove("discriminator");
            visibleFields.remove("primaryKeyJoinColumnName");
            visibleFields.remove("primaryKeyReferencedColumnName");
            collapseFields.add("table");
        }
        List<String> invisibleFields = Arrays.asList(
                "table",
                "discriminator",
                "discriminatorColumnName",
                "discriminatorType",
                "primaryKeyReferencedColumnName",
                "primaryKeyJoinColumnName"
        );
        // Each of the six fields not left in visibleFields is reset and hidden. A required field
        // gets "" and an optional one null before the required flag is cleared.
        ArrayList<Object> hiddenFields = new ArrayList<>(invisibleFields);
        hiddenFields.removeAll(visibleFields);
        for (Object hiddenField : hiddenFields) {
            FormHelper.setPropertyValue(form.getField(hiddenField), form.getField(hiddenField).isRequired() ? "" : null);
            setFieldVisible(form.getField(hiddenField), false);
            form.getField(hiddenField).setRequired(false);
        }
        // The discriminator type is an enum choice, so it is set to null even where the loop wrote
        // an empty string.
        if (hiddenFields.contains("discriminatorType") ) {
            FormHelper.setPropertyValue(form.getField("discriminatorType"), null);
        }

        // Collapsed fields stay visible but are disabled and not required.
        for (String collapseField : collapseFields) {
            form.getField(collapseField).setEnabled(false);
            form.getField(collapseField).setRequired(false);
        }

        // Every other inheritance field is re-enabled and made writable, which undoes collapses
        // from earlier calls.
        ArrayList<String> enabledFields = new ArrayList<>(invisibleFields);
        enabledFields.removeAll(collapseFields);
        for (String enabledField : enabledFields) {
            form.getField(enabledField).setEnabled(true);
            form.getField(enabledField).setReadOnly(false);
        }
    }

    /**
     * A persistent parent from outside the project's own entities leaves neither JOINED nor
     * TABLE_PER_CLASS selectable. A GENERIC_ID entity loses JOINED only. Otherwise any missing
     * option of the two is added back, so repeated calls restore them.
     */
    protected void updateInheritanceOptions() {
        Entity parent = entity.getParent();
        ComboBox inheritanceCmb = (ComboBox) form.getField("inheritanceType");
        if ((parent != null) && parent.isPersistentEntity() && !project.getEntities().contains(parent)) {
            inheritanceCmb.removeItem(InheritanceType.JOINED);
            inheritanceCmb.removeItem(InheritanceType.TABLE_PER_CLASS);
        } else if (EntityKinds.kindOf(entity) == EntityKind.GENERIC_ID) {
            inheritanceCmb.removeItem(InheritanceType.JOINED);
        } else {
            if (!inheritanceCmb.containsId(InheritanceType.JOINED)) {
                inheritanceCmb.addItem(InheritanceType.JOINED);
            }
            if (!inheritanceCmb.containsId(InheritanceType.TABLE_PER_CLASS)) {
                inheritanceCmb.addItem(InheritanceType.TABLE_PER_CLASS);
            }
        }
    }

    /**
     * Fills inheritance-related defaults for the current setup; a subclass with no inheritance
     * root only clears the table and returns early.
     */
    public void setDefaultValues() {
        Entity parent = EntityHelper.getPersistentParent(entity);
        if (parent == null) {
            if ((entity.getInheritanceType() == InheritanceType.SINGLE_TABLE) ||
                    (entity.getInheritanceType() == InheritanceType.JOINED)) {
                Field discriminatorColumnName = form.getField("discriminatorColumnName");
                Object discriminatorColumnNameValue = discriminatorColumnName.getValue();
                if (discriminatorColumnNameValue == null ||
                        (discriminatorColumnNameValue instanceof String) && StringUtils.isBlank((String) discriminatorColumnNameValue)) {
                    // An empty or blank discriminator column defaults to "DTYPE".
                    FormHelper.setPropertyValue(discriminatorColumnName, "DTYPE");
                }
                Field discriminatorType = form.getField("discriminatorType");
                if (discriminatorType.getValue() == null) {
                    FormHelper.setPropertyValue(discriminatorType, DiscriminatorType.getDefault());
                }
            }
        } else if (entity.getInheritanceType() == null) {
            Entity rootParent = EntityHelper.getInheritanceRoot(entity);
            if (rootParent == null) {
                // The read-only flag is lifted only to clear the table and then restored.
                // Returning here also skips the table-name generation at the end.
                boolean readOnly = form.getField("table").isReadOnly();
                form.getField("table").setReadOnly(false);
                FormHelper.setPropertyValue(form.getField("table"), null);
                form.getField("table").setReadOnly(readOnly);
                return;
            } else
                switch (rootParent.getInheritanceType()) {
                    case JOINED:
                        Entity primaryKeyParent = EntityHelper.getPrimaryKeyOwner(entity);
                        // Outside a base project the join column is the owner's class name
                        // upper-cased plus "_ID", e.g. owner class "Invoice" gives "INVOICE_ID"; a
                        // base project always uses "ID".
                        FormHelper.setPropertyValue(form.getField("primaryKeyJoinColumnName"),
                                baseProject ? "ID" : primaryKeyParent.getClassName().toUpperCase() + "_ID");
                        AbstractSelect pkReferenced = (AbstractSelect) form.getField("primaryKeyReferencedColumnName");
                        pkReferenced.removeAllItems();
                        for (String item : getPrimaryKeyOptions(entity.getParent())) {
                            pkReferenced.addItem(item);
                        }
                        // Reference comparison: when the direct persistent parent owns the primary
                        // key, "ID" is chosen; otherwise the parent's own join column is chosen.
                        if (parent == primaryKeyParent) {
                            pkReferenced.setValue("ID");
                        } else {
                            pkReferenced.setValue(parent.getPrimaryKeyJoinColumnName());
                        }
                        break;
                    case SINGLE_TABLE:
                        FormHelper.setPropertyValue(form.getField("table"), null);
                        break;
                }
        } else
            switch (entity.getInheritanceType()) {
                case JOINED:
                    Entity primaryKeyParent = EntityHelper.getPrimaryKeyOwner(entity);
                    FormHelper.setPropertyValue(form.getField("primaryKeyJoinColumnName"),
                            baseProject ? "ID" : primaryKeyParent.getClassName().toUpperCase() + "_ID");
                    AbstractSelect pkReferenced = (AbstractSelect) form.getField("primaryKeyReferencedColumnName");
                    pkReferenced.removeAllItems();
                    for (String item : getPrimaryKeyOptions(entity.getParent())) {
                        pkReferenced.addItem(item);
                    }
                    pkReferenced.setValue("ID");
                    // An entity declaring JOINED itself always gets a freshly generated table
                    // name.
                    FormHelper.setPropertyValue(form.getField("table"), EntityHelper.generateTableName(entity.getClassName(), project));
                    break;
                case SINGLE_TABLE:
                    FormHelper.setPropertyValue(form.getField("table"), null);
                    break;
            }
        // Any visible, editable, enabled table field still empty gets a generated name.
        Field table = form.getField("table");
        if (table.isVisible()
                && !table.isReadOnly()
                && table.isEnabled()
                && Strings.isNullOrEmpty((String) table.getValue())) {
            FormHelper.setPropertyValue(table, EntityHelper.generateTableName(entity.getClassName(), project));
        }
    }

    /**
     * The owner is computed from the given parent before that parent may be replaced by its
     * persistent ancestor. A null parent gives an empty list.
     */
    private List<String> getPrimaryKeyOptions(Entity parent) {
        List<String> result = new LinkedList<>();
        Entity primaryKeyParent = EntityHelper.getPrimaryKeyOwner(parent);
        if (parent != null) {
            if (!parent.isPersistentEntity()) {
                parent = EntityHelper.getPersistentParent(parent);
            }
            if (parent != null) {
                if (primaryKeyParent == parent) {
                    for (EntityAttribute a : parent.getAllAttributes()) {
                        // When the persistent parent owns the key, every attribute of UUID type or
                        // marked id is offered, upper-cased. Otherwise only that parent's join
                        // column is offered.
                        if (a.getType().getClassName().equals("UUID") || a.isId()) {
                            result.add(a.getName().toUpperCase());
                        }
                    }
                } else if (parent.getPrimaryKeyJoinColumnName() != null) {
                    result.add(parent.getPrimaryKeyJoinColumnName().toUpperCase());
                }
            }
            // Options are sorted alphabetically.
            Collections.sort(result);
        }
        return result;
    }

    /**
     * @return an unmodifiable list of attribute beans obtained from {@link #attributesContainer}
     */
    final List<EntityAttribute> getAttributeBeans() {
        List<EntityAttribute> result = new ArrayList<>();
        for (Integer itemId : attributesContainer.getItemIds()) {
            result.add(attributesContainer.getItem(itemId).getBean());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * An explicit type wins. A set discriminator column without a type means STRING, and otherwise
     * the parent chain is searched.
     */
    private DiscriminatorType getDiscriminatorTypeOf(Item entity) {
        DiscriminatorType dType = (DiscriminatorType) entity.getItemProperty("discriminatorType").getValue();
        String dColumn = (String) entity.getItemProperty("discriminatorColumnName").getValue();
        if (dType == null) {
            if (!StringUtils.isBlank(dColumn)) {
                dType = DiscriminatorType.STRING;
            } else {
                dType = findDiscriminatorType((Entity) entity.getItemProperty("parent").getValue());
            }
        }

        return dType;
    }

    /**
     * Walks up the parents and stops at the first with an explicit type or a non-blank column,
     * which counts as STRING. For example, a grandparent with only column "DTYPE" gives STRING; no
     * match gives null.
     */
    private DiscriminatorType findDiscriminatorType(Entity parent) {
        DiscriminatorType type = null;
        Entity e = parent;
        while ((e != null) && (type == null)) {
            type = e.getDiscriminatorType();
            String discrColumn = e.getDiscriminatorColumnName();
            if ((type == null) && !StringUtils.isBlank(discrColumn)) {
                type = DiscriminatorType.STRING;
            }
            e = e.getParent();
        }
        return type;
    }

    /**
     * The flag below is true for a non-blank table name that EntityHelper.isTableUsed reports as
     * not used. Unforced, generateDdl takes that value and is enabled only when it is true.
     * Forced, it is only switched off and disabled when the flag is false, and is otherwise left
     * as it was.
     */
    private void updateGenerateDdl(boolean forceDisabled) {
        Field table = form.getField("table");
        if (table == null) {
            return;
        }
        String tableName = (String) table.getValue();
        boolean usedTable = StringUtils.isNotBlank(tableName)
                && !EntityHelper.isTableUsed(project, tableName, entity.isImported());
        Field generateDdl = form.getField("generateDdl");
        if (!forceDisabled) {
            FormHelper.setPropertyValue(generateDdl, usedTable);
            generateDdl.setEnabled(usedTable);
        }
        if (forceDisabled && !usedTable) {
            FormHelper.setPropertyValue(generateDdl, false);
            generateDdl.setEnabled(false);
        }
    }

    /**
     * Ignored while setEntity is binding. Loaded attributes are either appended to the container
     * or, when loadOnly is false, rows with the same names are removed.
     */
    private void refreshAttributes(String entityClass, boolean loadOnly) {
        if (loading) return;
        LoadResult result = AttributeLoader.load(entityClass, project, !entity.isNonPersistent());

        List<String> attributesToRemove = new ArrayList<>();
        for (NamedEntity a : result.getAttributes().values()) {
            if (loadOnly) {
                // LoadResult yields NamedEntity values, which are cast through Object to the
                // container's bean type.
                attributesContainer.addBean((EntityAttribute) (Object) a);
            } else {
                attributesToRemove.add(a.getName());
            }
        }
        // The ids are copied first because rows are removed from the container while iterating.
        for (Integer itemId : new ArrayList<>(attributesContainer.getItemIds())) {
            EntityAttribute a = attributesContainer.getItem(itemId).getBean();
            if (attributesToRemove.contains(a.getName())) {
                attributesContainer.removeItem(itemId);
            }
        }
    }

    /**
     * Builds the list of entities allowed as parents. The first three branches return a single
     * fixed base or a filtered list directly. The general branch filters by kind and data store,
     * orders the groups and drops candidates whose class name appears in the given set.
     */
    private List<Entity> getPossibleParents(Set<Entity> objects) {
        List<Entity> parentEntities = new ArrayList<>(project.getEntities().size());
        List<Entity> descendants = EntityHelper.getDescendants(project, entity);
        EntityKind storeType = EntityKinds.kindOf(entity);
        Entity parent = entity.getParent();
        // An entity under the embeddable base can only choose the project's embeddable base.
        if ((parent != null) && Objects.equals("com.telsaria.cuba.core.entity.EmbeddableEntity", parent.getFqn())) {
            parentEntities.add(EntityHelper.getEmbeddableBase(project));
        } else if (entity.isNonPersistent()
                && !ProjectGroupUtils.allowsAnyParent(project.getBaseProjectsGroup())) {
            project.getEntities().stream()
                    .filter(e -> !e.equals(entity)
                            && (e.isNonPersistent())
                            && !descendants.contains(e))
                    .forEach(parentEntities::add);
            project.getAppComponents().forEach(m -> m.getEntities(project).stream()
                    .filter(Entity::isNonPersistent)
                    .filter(ds -> !m.isExcluded(ds))
                    .forEach(parentEntities::add));
        } else if ((parent != null)
                && Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", parent.getFqn())
                && (storeType == EntityKind.GENERIC_ID)
                && ProjectGroupUtils.supportsGenericId(project.getBaseProjectsGroup())) {
            parentEntities.add(EntityKinds.getBaseEntity(EntityKind.GENERIC_ID, project));
        } else if (storeType != null && storeType != EntityKind.NONE) {
            for (Entity candidate : project.getEntities()) {
                if (!candidate.equals(entity)
                        && (candidate.isPersistentEntity() || candidate.isMappedSuperclass() || entity.isNonPersistent())
                        && !candidate.isEmbeddable()
                        && !descendants.contains(candidate)
                        && (Objects.equals(entity.getDataStore(), candidate.getDataStore()) || entity.isNonPersistent())
                        && storeType == EntityKinds.kindOf(candidate)) {
                    parentEntities.add(candidate);
                }
            }

            // Non-excluded component entities qualify when of the same kind and either in the
            // common store and persistent, or in this entity's store; non-persistent entities
            // accept any store.
            List<ComponentEntity> parentDsList = new ArrayList<>();
            for (AppComponent ms : project.getAppComponents()) {
                for (ComponentEntity candidateDs : ms.getEntities(project)) {
                    if (!ms.isExcluded(candidateDs)) {
                        if ((candidateDs.isCommonDataStore() && !candidateDs.isNonPersistent())
                                || entity.isNonPersistent()
                                || Objects.equals(candidateDs.getDataStoreName(), entity.getDataStoreName())) {
                            if (storeType == EntityKinds.kindOf(candidateDs)) {
                                parentDsList.add(candidateDs);
                            }
                        }
                    }
                }
            }

            // Order: component entities passing the AttributeNameComparator predicate, then
            // project entities passing it, then project entities failing it, then component
            // entities failing it, each group sorted.
            List<Entity> parentEntitiesList = new ArrayList<>(2 * (parentEntities.size() + parentDsList.size()));
            @SuppressWarnings("Guava") AttributeNameComparator predicate = new AttributeNameComparator(this);
            ArrayList<ComponentEntity> filtered0 = Lists.newArrayList(Collections2.filter(parentDsList, predicate));
            Collections.sort(filtered0);
            parentEntitiesList.addAll(filtered0);

            ArrayList<Entity> filtered1 = Lists.newArrayList(Collections2.filter(parentEntities, predicate));
            Collections.sort(filtered1);
            parentEntitiesList.addAll(filtered1);

            ArrayList<Entity> filtered2 = Lists.newArrayList(Collections2.filter(parentEntities, Predicates.not(predicate)));
            Collections.sort(filtered2);
            parentEntitiesList.addAll(filtered2);

            ArrayList<ComponentEntity> filtered3 = Lists.newArrayList(Collections2.filter(parentDsList, Predicates.not(predicate)));
            Collections.sort(filtered3);
            parentEntitiesList.addAll(filtered3);

            // Candidates whose class name matches any entity in objects are removed.
            Iterator<Entity> i = parentEntitiesList.iterator();
            while (i.hasNext()) {
                Entity candidateParent = i.next();
                for (Entity entity : objects) {
                    if (entity.getClassName().equals(candidateParent.getClassName())) {
                        i.remove();
                        break;
                    }
                }
            }
            return parentEntitiesList;
        }
        return parentEntities;
    }

    /**
     * Only the panel of the currently selected entity designer tab reacts, and only for events
     * that name an entity class; matching attributes are then removed, not reloaded.
     */
    @Subscribe
    public void onAttributeEvent(EntityReloadEvent event) {
        WorkbenchTab selectedTab = this.workbench.getSelectedTab();
        if (selectedTab instanceof EntityDesignerTab) {
            if ((((EntityDesignerTab) selectedTab).getPropertiesPanel() == this) && (event.getEntityClass() != null)) {
                refreshAttributes(event.getEntityClass(), false);
            }
        }
    }

}
