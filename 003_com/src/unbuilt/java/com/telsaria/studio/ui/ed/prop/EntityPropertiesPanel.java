/*
 * Builds the editor for one entity. The left half of a split panel holds a form bound to the
 * entity's own properties and a table of its attributes, with buttons to add, copy, delete and
 * move rows. loadEntity binds the form, rebuilds the attribute container and sets which fields are
 * shown, required, enabled and offered according to the inheritance, persistence and data-store
 * settings; the update* methods recompute those rules when the form changes. Added attributes and
 * removals are recorded as change and removal events that callers read back, and added attributes
 * stay only in the container until isEntityValid writes the table back into the entity. Most
 * methods read entity and attributeContainer, which stay null until loadEntity has run.
 */
package com.telsaria.studio.ui.ed.prop;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.ed.EntityAttributeUtils;
import com.telsaria.studio.backend.ed.EntityDataSource;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.AttributeCollector;
import com.telsaria.studio.backend.ed.AttributeCollectorFactory;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.events.AttributeRemovedEvent;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.EntityEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.DataStoreRegistry;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.IndexDefinition;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.AttributeNameMatcher;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.explorer.EntityDesignPage;
import com.telsaria.studio.ui.explorer.EntityEditorComponent;
import com.telsaria.studio.ui.explorer.RelatedAttributeRemover;
import com.telsaria.studio.ui.ed.attr.AttributeBeanContainer;
import com.telsaria.studio.ui.ed.attr.AttributeEditWindow;
import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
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
import java.util.LinkedHashSet;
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
 * Implements the editor-component calls loadEntity, isEntityValid, refresh and save, and keeps UI
 * state between them in the fields below.
 */
public class EntityPropertiesPanel extends VerticalLayout implements EntityEditorComponent {

    protected App app;
    protected Project project;
    protected EventBus eventBus;
    protected PageNavigator navigator;
    protected Messages messages;
    protected Entity entity;
    protected EntityPropertiesForm form;
    protected Table attributeTable;
    /**
     * Backs attributeTable. It is replaced wholesale by createAttributeContainer on every load and
     * after every successful validation, and its Integer ids come from attributeIdCounter.
     */
    protected AttributeBeanContainer<Integer, EntityAttribute> attributeContainer;
    /**
     * Holds only the attributes added in this panel through addAttributeToTable or
     * registerAttribute. Removal deletes entries by identity, and loadEntity does not fill it from
     * the entity; it is passed to AttributeEditWindow together with the current container beans.
     */
    protected List<EntityAttribute> attributes = new ArrayList<>();

    /**
     * Snapshot of the parent, table and discriminator column name taken at the end of loadEntity.
     * isEntityValid compares against it to detect a discriminator column rename, and
     * copyNamePatternFromParent reads its parent.
     */
    protected Entity originalEntity;
    protected Logger logger = LoggerFactory.getLogger(getClass());
    private final Button toggleButton;
    protected HorizontalSplitPanel splitPanel;
    /**
     * Attribute editor panels keyed by their table item. They are removed with their row, cleared
     * by refresh, and cleared after they all commit in isEntityValid.
     */
    protected Map<BeanItem, AttributePropertiesPanel> attributeEditors = new HashMap<>();
    protected EntityDataSource entityEditor;
    LocMessageEditor modelListener;
    DataService workspace;
    private RelatedAttributeRemover relationManager;
    /**
     * True while loadEntity runs, so that syncAttributesFromStore ignores events fired by binding
     * the form.
     */
    protected boolean loading;
    /**
     * Starts true and is cleared the first time loadEntity sees an entity whose class name matches
     * no project entity.
     */
    private boolean firstEntity = true;

    /**
     * Source of the container item ids. The bean id resolver returns it and then increments it,
     * and it is never reset, so ids are not reused across container rebuilds. addAttributeToTable
     * reads it just before adding to learn the new row's id.
     */
    private int attributeIdCounter = 0;

    protected Button upButton;
    protected Button downButton;
    protected Button deleteButton;
    protected Button copyButton;

    // all changes to attributes our app is aware of
    private Map<EntityAttribute, AttributeChangeEvent> attributeEvents = new HashMap<>();

    /**
     * Removal events collected by removeAttribute, one per removed row, including rows removed
     * through the related-attribute callback; clearRemovedEvents empties them.
     */
    private List<AttributeRemovedEvent> removedEvents = new ArrayList<>();

    Map<String, String> propertyNames;

    Map<Object, FlagValueListener> attributeBindings = new HashMap<>();

    /**
     * Makes loadEntity call loadAttributeEvents only on its first run, so change events recorded
     * earlier survive later reloads.
     */
    private boolean defaultsLoaded;

    /**
     * Result of ProjectGroups.d for the project's base-project group, fixed at construction.
     */
    private final boolean usesBaseIdEntity;
    protected EntityAttributeUtils entityHelper;
    protected Button newButton;

    public EntityPropertiesPanel(App app,
                                 Project project,
                                 EventBus eventBus,
                                 PageNavigator navigator,
                                 Messages messages,
                                 EntityDataSource entityEditor,
                                 LocMessageEditor modelListener,
                                 DataService workspace,
                                 RelatedAttributeRemover relationManager,
                                 EntityAttributeUtils entityHelper) {

        this.app = app;
        this.project = project;
        this.eventBus = eventBus;
        this.navigator = navigator;
        this.messages = messages;
        this.entityEditor = entityEditor;
        this.modelListener = modelListener;
        this.workspace = workspace;
        this.relationManager = relationManager;
        // Read later by updateFieldRequirements and updateInheritanceFields, where it adds the
        // discriminator requirement, suppresses required flags and selects "ID" as the primary-key
        // join column.
        this.usesBaseIdEntity = ProjectGroups.d(project.getBaseProjectsGroup());
        this.entityHelper = entityHelper;

        // A blank entity until loadEntity copies the parent, table and discriminator column name
        // into it.
        originalEntity = new Entity();

        // The same instance is later passed to eventBus.b in unregisterListener; onEntityEvent is
        // this object's @Subscribe handler.
        eventBus.a(EntityPropertiesPanel.this);

        splitPanel = new HorizontalSplitPanel();
        addComponent(splitPanel);
        setSizeFull();
        splitPanel.setSizeFull();
        // The third argument reverses the split position, so the 50 percent is measured from the
        // second component's side; at 50 percent both halves are equal either way.
        splitPanel.setSplitPosition(50f, Unit.PERCENTAGE, true);

        Panel entityLayoutWrap = new Panel();
        entityLayoutWrap.setStyleName("entity-properties-layout");
        VerticalLayout entityLayout = new VerticalLayout();
        entityLayout.setMargin(new MarginInfo(false, true, true, true));
        entityLayout.setWidth(100f, Unit.PERCENTAGE);
        entityLayoutWrap.setContent(entityLayout);

        toggleButton = new StudioButton();
        toggleButton.addStyleName("borderless");
        toggleButton.addStyleName("toggle-entity-props");
        // Flips the form's visibility and passes the new collapsed state to the caption.
        // Collapsing puts the entity's toString into the caption.
        toggleButton.addClickListener((Button.ClickListener & Serializable) event -> {
            form.setVisible(!form.isVisible());
            updateToggleButton(!form.isVisible());
        });

        entityLayout.addComponent(toggleButton);
        // Starts in the expanded state. The collapsed caption reads entity, which stays null until
        // loadEntity has run.
        updateToggleButton(false);

        form = new EntityPropertiesForm(this, null);
        // Validation messages stay hidden both while editing and on commit; isEntityValid reports
        // the errors itself.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);

        entityLayout.addComponent(form);


        VerticalLayout v = createAttributesLayout();
        v.setSizeFull();

        entityLayout.addComponent(v);
        entityLayout.setExpandRatio(v, 1);
        entityLayout.setHeight("100%");

        entityLayoutWrap.setSizeFull();

        splitPanel.setFirstComponent(entityLayoutWrap);

        splitPanel.setHeight("100%");
    }

    private void updateToggleButton(boolean collapsed) {
        if (collapsed) {
            toggleButton.setCaption(messages.a("EntityPropertiesPanel.showEntityProperties", entity.toString()));
            toggleButton.setIcon(FontAwesome.CARET_RIGHT);
        } else {
            toggleButton.setCaption(messages.a("EntityPropertiesPanel.hideEntityProperties"));
            toggleButton.setIcon(FontAwesome.CARET_DOWN);
        }
    }

    private VerticalLayout createAttributesLayout() {
        VerticalLayout v = new VerticalLayout();
        v.setSpacing(true);

        attributeTable = new Table();
        attributeTable.setSizeFull();
        // Sorting is off because the row order is the attribute order: isEntityValid copies it
        // into the entity and the up and down buttons reorder it.
        attributeTable.setCaption("Attributes");
        attributeTable.setSortEnabled(false);
        attributeTable.setSelectable(true);
        attributeTable.setMultiSelect(false);
        attributeTable.setImmediate(true);
        attributeTable.addValueChangeListener(new AttributeSelectionListener(this));
        // Rows whose attribute fails isAttributeEditable get the "muted" style on every cell; all
        // others get no extra style.
        attributeTable.setCellStyleGenerator((Table.CellStyleGenerator & Serializable) (source, itemId, propertyId) -> {
            //noinspection unchecked
            BeanItem item = attributeContainer.getItem(itemId);
            if (!isAttributeEditable((EntityAttribute) item.getBean())) {
                return "muted";
            }

            return "";
        });

        v.addComponent(attributeTable);

        addAttributeButtons(v);

        v.setExpandRatio(attributeTable, 1);

        return v;
    }

    /**
     * Returns the name to show for attr. If attributeEvents holds an event for an equal attribute
     * and that event's change set answers true to a("name"), the pending value from b("name") is
     * used; otherwise the attribute's current name is returned.
     */
    @Nullable
    private String getAttributeCaption(EntityAttribute attr) {
        AttributeChangeEvent changeEvent = null;
        // Scans every entry and compares keys with Objects.equals, stopping at the first match.
        for (Map.Entry<EntityAttribute, AttributeChangeEvent> entry : attributeEvents.entrySet()) {
            if (Objects.equals(attr, entry.getKey())) {
                changeEvent = entry.getValue();
                break;
            }
        }
        if (changeEvent == null) {
            return attr.getName();
        } else {
            ChangeSet changeSet = changeEvent.g();
            if (changeSet.a("name")) {
                return (String) changeSet.b("name");
            } else {
                return attr.getName();
            }
        }
    }

    /**
     * Lays out two button groups in one full-width row: new, copy and delete on the left, up and
     * down at the bottom right. Every button is 65 pixels wide.
     */
    private void addAttributeButtons(AbstractOrderedLayout parent) {

        HorizontalLayout h = new HorizontalLayout();
        h.setWidth("100%");
        int w = 65;

        HorizontalLayout attrActions = new HorizontalLayout();
        attrActions.setWidthUndefined();
        attrActions.setSpacing(true);

        h.addComponent(attrActions);
        h.setComponentAlignment(attrActions, Alignment.MIDDLE_LEFT);

        newButton = createNewButton(messages.a(Messages.Common.NEW));
        newButton.setWidth(w, Unit.PIXELS);
        newButton.setDescription("Ctrl+\\");
        attrActions.addComponent(newButton);

        copyButton = createCopyButton(messages.a(Messages.Common.COPY));
        copyButton.setWidth(w, Unit.PIXELS);
        // Copy, delete, up and down start disabled because no row is selected yet; removeAttribute
        // disables them again after a removal.
        copyButton.setEnabled(false);
        attrActions.addComponent(copyButton);

        deleteButton = createDeleteButton(messages.a(Messages.Common.DELETE));
        deleteButton.setWidth(w, Unit.PIXELS);
        deleteButton.setEnabled(false);
        attrActions.addComponent(deleteButton);

        attrActions = new HorizontalLayout();
        attrActions.setWidthUndefined();
        attrActions.setSpacing(true);
        h.addComponent(attrActions);

        h.setComponentAlignment(attrActions, Alignment.BOTTOM_RIGHT);

        upButton = createUpButton(messages.a("up"));
        upButton.setWidth(w, Unit.PIXELS);
        upButton.setEnabled(false);
        attrActions.addComponent(upButton);

        downButton = createDownButton(messages.a("down"));
        downButton.setWidth(w, Unit.PIXELS);
        downButton.setEnabled(false);
        attrActions.addComponent(downButton);

        parent.addComponent(h);
    }

    /**
     * Returns false when EntityAttributeUtils.d(entity, project) returns any names, and with
     * notifyUser it first reports them quoted and joined. For example, ["a", "b"] becomes "'a',
     * 'b'" in the message argument.
     */
    private boolean checkNoEmbeddedKeyUsage(boolean notifyUser) {
        List<String> errorList = EntityAttributeUtils.d(entity, project);
        if (!errorList.isEmpty()) {
            if (notifyUser) {
                String joinedName = errorList.stream()
                        .map(name -> "'" + name + "'")
                        .collect(Collectors.joining(", "));
                String message = messages.a("EntityPropertiesPanel.modifyCompEmbeddedKey", joinedName);
                app.b(message);
            }

            return false;
        }

        return true;
    }

    private Button createDownButton(String caption) {
        Button button = new StudioButton(caption);
        button.setWidthUndefined();
        button.addClickListener(new MoveDownClickListener(this));
        return button;
    }

    private Button createUpButton(String caption) {
        Button button = new StudioButton(caption);
        button.setWidthUndefined();

        button.addClickListener(new MoveUpClickListener(this));
        return button;
    }

    private Button createDeleteButton(String caption) {
        Button button = new StudioButton(caption);
        button.setWidthUndefined();
        button.addClickListener(new DeleteAttributeClickListener(this));

        return button;
    }

    /**
     * Removes a row and undoes its effects on the entity: the editor entry, the container item,
     * the panel list entry, the name pattern, index and unique-constraint columns and the entity's
     * attribute list. It also closes the right-hand editor, handles related attributes and records
     * an AttributeRemovedEvent.
     */
    private void removeAttribute(Integer itemId, BeanItem<EntityAttribute> item) {
        // Both the editor map entry and the container item are dropped before the null check, so a
        // null item still clears the row id.
        attributeEditors.remove(item);
        //noinspection SuspiciousMethodCalls
        this.attributeContainer.removeItem(itemId);

        if (item == null) {
            return;
        }

        // Removes by identity from the panel list, but the entity's own list below is pruned with
        // remove, which uses equals.
        removeIdentical(attributes, item.getBean());
        EntityAttribute toRemove = item.getBean();

        EntityAttributeUtils.a(entity, toRemove.getName());

        removeAttributeFromConstraints(entity, toRemove.getColumn());
        entity.getAttributes().remove(toRemove);
        // The second split component is the editor of the selected attribute; it is closed because
        // the selection no longer exists.
        if (splitPanel.getSecondComponent() != null) {
            splitPanel.removeComponent(splitPanel.getSecondComponent());
        }

        if (relationManager.a(entity, toRemove)) {
            relationManager.b(entity, toRemove);
        }

        // This may remove another row through the same method from a callback, which also records
        // its own removal event.
        removeRelatedAttribute(toRemove);

        removedEvents.add(
                new AttributeRemovedEvent(toRemove, EntityPropertiesPanel.this, null)
        );

        // Dropping an attribute that points at a non-common data store may let the data-store
        // field become enabled again.
        updateDataStoreEnabled();

        // With the selected row gone, every button that needs a selection is disabled.
        setDeleteEnabled(false);
        upButton.setEnabled(false);
        downButton.setEnabled(false);
        copyButton.setEnabled(false);
    }

    /**
     * Drops column from every index and unique constraint of entity. The list is a fresh copy, but
     * its IndexDefinition elements are the entity's own, so setAttributes changes the entity in
     * place.
     */
    public void removeAttributeFromConstraints(Entity entity, String column) {
        List<IndexDefinition> indices = new ArrayList<>(entity.getIndexes());
        indices.addAll(entity.getUniqueConstraints());

        for (IndexDefinition index : indices) {
            // A LinkedHashSet keeps the remaining attribute names in their original order. Names
            // for which AttributeNameMatcher.a matches the column are left out.
            LinkedHashSet<String> newAttributes =
                    index.getAttributes().stream()
                            .filter(attributeName -> !AttributeNameMatcher.a(attributeName, column))
                            .collect(Collectors.toCollection(LinkedHashSet::new));
            index.setAttributes(newAttributes);
        }
    }

    /**
     * Acts only when the removed attribute has exactly one related meta property and its type is
     * an Entity whose data store name is non-blank and differs from this entity's. It then offers
     * to remove the related attribute of this entity as well.
     */
    private void removeRelatedAttribute(EntityAttribute toRemove) {
        Collection<String> relatedAttributes = toRemove.getMetaPropertyRelatedProperties();
        if (relatedAttributes.size() == 1
                && toRemove.getType() instanceof Entity) {
            Entity otherEntity = (Entity) toRemove.getType();
            if (StringUtils.isBlank(otherEntity.getDataStoreName())
                    || otherEntity.getDataStoreName().equals(entity.getDataStoreName()))
                return;

            String relatedAttributeName = relatedAttributes.iterator().next();
            EntityAttribute related = entity.d(relatedAttributeName);
            // Nothing to offer if this entity has no attribute under the related name.
            if (related == null) return;

            String message = messages.a("RelatedAttributeRemover.dialogMessage",
                    entity.getName(), relatedAttributeName);
            // The callback finds the first container row with the related name and passes it to
            // removeAttribute, so the related attribute gets the same cleanup and removal event.
            // The ids come from a fresh getItemIds call inside the callback.
            app.a(message, result -> {
                //noinspection unchecked
                List<Integer> itemIds = (List<Integer>) this.attributeContainer.getItemIds();
                for (Integer anItemId : itemIds) {
                    //noinspection unchecked
                    BeanItem<EntityAttribute> item = this.attributeContainer.getItem(anItemId);
                    if (item == null) continue;
                    EntityAttribute attribute = item.getBean();
                    if (Objects.equals(relatedAttributeName, attribute.getName())) {
                        removeAttribute(anItemId, item);
                        // Stops after one match, because removeAttribute changes the container
                        // being iterated.
                        break;
                    }
                }
            });
        }
    }

    private void setDeleteEnabled(boolean enabled) {
        deleteButton.setEnabled(enabled);
    }

    private Button createNewButton(String caption) {
        Button button = new StudioButton(caption);
        // Tags the button with a fixed test id string.
        TestIds.a(button, "ENTITIES_PROP_NEW_ATTR_BTN");
        button.setWidthUndefined();
        button.addClickListener(new AddAttributeClickListener(this));
        return button;
    }

    /**
     * Refuses to open when checkNoEmbeddedKeyUsage fails, and tells the user why. The window gets
     * a fresh bean with embeddedParamNullAllowed off, plus both the panel's added-attributes list
     * and a snapshot of the container beans, and it is shown modally.
     */
    public void openCreateAttributeWindow() {
        if (!checkNoEmbeddedKeyUsage(true)) {
            return;
        }

        String caption = messages.a("EntityPropertiesPanel.createAttributeCaption");
        EntityAttribute bean = new EntityAttribute();
        bean.setEmbeddedParamNullAllowed(false);
        AttributeEditWindow attrEdit = new AttributeEditWindow(
                app, project, messages, eventBus, modelListener, workspace,
                entity, bean, caption, false, attributes, getAttributeBeans());

        attrEdit.addCloseListener(new AttributeWindowCloseListener(this));
        attrEdit.setModal(true);

        UI.getCurrent().addWindow(attrEdit);
        attrEdit.focus();
    }

    /**
     * Adds toAdd as a row, selects it, records it in attributes and records an
     * AttributeChangeEvent created with true. A null argument throws IllegalStateException.
     */
    private void addAttributeToTable(EntityAttribute toAdd, boolean insertAfterSelected) {
        if (toAdd != null) {

            // The resolver hands out attributeIdCounter and then increments it, so the value read
            // here is the id the new row receives. For example, a counter at 5 gives the row id 5
            // and leaves the counter at 6.
            int value = attributeIdCounter;

            BeanItem item;
            Integer itemId = (Integer) attributeTable.getValue();

            // Inserts right after the selected row only when insertion after the selection was
            // asked for and the selected id still exists in the current container; otherwise the
            // row goes to the end.
            if (insertAfterSelected
                    && itemId != null
                    && this.attributeContainer.getItem(itemId) != null) {

                item = this.attributeContainer.addBeanAfter(itemId, toAdd);
            } else {
                item = this.attributeContainer.addBean(toAdd);
            }

            attributeTable.setValue(value);

            attributes.add(toAdd);

            attributeEvents.put(toAdd, new AttributeChangeEvent(toAdd, this, null, true));

            AttributePropertiesPanel editor = attributeEditors.get(item);
            if (editor != null) {
                editor.e();
            }
        } else {
            throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");
        }
    }

    public void registerAttribute(EntityAttribute attribute) {
        attributes.add(attribute);
        attributeEvents.put(attribute, new AttributeChangeEvent(attribute, this, null, true));
    }

    private Button createCopyButton(String caption) {
        Button button = new StudioButton(caption);
        button.addClickListener(new EditAttributeClickListener(this));
        return button;
    }

    /**
     * Duplicates original under a free name of the form base + "Copy" plus an optional number. The
     * copy's column comes from EntityAttributeUtils.a, computed from the new name and the copy's
     * mapping type, cardinality, type and owner flag, and the row is inserted after the selection.
     */
    private void copyAttribute(EntityAttribute original) {
        EntityAttribute copy = new EntityAttribute().a(original);
        String name = generateCopyName(original.getName());
        String column = EntityAttributeUtils.a(name,
                copy.getMappingType(),
                copy.getCardinality(),
                copy.getType(),
                copy.isOwner(),
                project);

        copy.setName(name);
        copy.setColumn(column);

        addAttributeToTable(copy, true);
    }

    /**
     * Tries base + "Copy", then base + "Copy1", base + "Copy2" and so on until no row uses the
     * name. For base "price" with "priceCopy" taken, the result is "priceCopy1".
     */
    private String generateCopyName(String base) {
        String attemptName = base + "Copy";
        int counter = 1;

        while (isAttributeNameTaken(attemptName)) {
            attemptName = base + "Copy" + (counter++);
        }

        return attemptName;
    }

    /**
     * Checks only the rows currently in the table, not the entity's inherited attributes.
     */
    private boolean isAttributeNameTaken(String name) {
        @SuppressWarnings("unchecked")
        List<Integer> itemIds = (List<Integer>) this.attributeContainer.getItemIds();
        for (Integer id : itemIds) {
            EntityAttribute attribute = (EntityAttribute) this.attributeContainer.getItem(id).getBean();
            if (name.equals(attribute.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses reference comparison rather than equals, and removes every occurrence of that exact
     * object.
     */
    private void removeIdentical(Collection collection, Object toRemove) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (it.next() == toRemove) {
                it.remove();
            }
        }
    }

    public List<EntityAttribute> getAttributes() {
        return attributes;
    }

    /**
     * Binds entity to the form and the attribute table and then recomputes every dependent field
     * rule, all with loading set. At the end it snapshots the parent, table and discriminator
     * column name for later comparison.
     */
    @Override
    public void loadEntity(Entity entity) {
        loading = true;

        this.entity = entity;
        BeanItem<Entity> item = new BeanItem<>(entity);

        // Only these properties become form fields, and the update* methods look fields up by
        // these ids.
        form.setItemDataSource(item, Arrays.asList(
                "className", "packageName", "name", "dataStore",
                "table", "generateDdl", "creatable", "hasUuid", "updatable", "dbView",
                "softDelete", "versioned",
                "replaceParent", "mappedSuperclass", "inheritanceType",
                "discriminatorColumnName", "discriminatorType", "parent", "discriminator",
                "primaryKeyJoinColumnName",
                "primaryKeyReferencedColumnName"
        ));

        createAttributeContainer(entity);

        form.setImmediate(true);

        configureAttributeTable();

        if (!defaultsLoaded) {
            loadAttributeEvents();
            defaultsLoaded = true;
        }

        // isNew holds when no project entity shares this entity's class name.
        boolean isNew = true;
        for (Entity e : project.getEntities()) {
            if (e.getClassName().equals(entity.getClassName())) {
                isNew = false;
                break;
            }
        }
        if (isNew && firstEntity) firstEntity = false;
        attributeTable.focus();

        // && binds before ||. The data-store field is hidden when EntityAttributeUtils.d(entity)
        // holds and DataStoreRegistry.b(project) has exactly one element, or when it does not hold
        // and DataStoreRegistry.c(project) is empty.
        if (
                EntityAttributeUtils.d(entity) && DataStoreRegistry.b(project).size() == 1
                        || !EntityAttributeUtils.d(entity) && DataStoreRegistry.c(project).isEmpty()
        ) {
            setFieldVisible(form.getField("dataStore"), false);
        }

        updateFieldRequirements();
        updateInheritanceOptions();
        updateInheritanceVisibility();
        updateDataStoreEnabled();

        // With forceEnable, generateDdl is only switched off and disabled when the table is blank
        // or dbView is not false; otherwise its loaded value is kept.
        updateGenerateDdl(true);

        originalEntity.setParent(entity.getParent());
        originalEntity.setTable(entity.getTable());
        originalEntity.setDiscriminatorColumnName(entity.getDiscriminatorColumnName());
        loading = false;
    }

    /**
     * Editable means not system, not id and not of unknown type, and either persistent or a meta
     * property. A transient meta property is therefore editable, but a transient non-meta
     * attribute is not.
     */
    private boolean isAttributeEditable(EntityAttribute attribute) {
        return !attribute.isSystem()
                && !attribute.isId()
                && (!attribute.isTransient() || attribute.isMetaProperty())
                && !attribute.isUnknownType();
    }

    /**
     * Commits the form and every open attribute editor, settles flags already provided by the
     * parent, and rejects attributes that shadow inherited names or a class name equal to the
     * parent's. On success it writes the table rows into this.entity in table order, rebuilds the
     * container and propagates column and discriminator renames; any failure reports the error and
     * returns false.
     */
    @Override
    public boolean isEntityValid(Entity entity) {
        try {
            form.commit();
            // Each editor's b() runs inside the same try, so an InvalidValueException from any of
            // them also ends in false, and the editor map is cleared only after all of them pass.
            for (Map.Entry<BeanItem, AttributePropertiesPanel> attrEditor : attributeEditors.entrySet()) {
                AttributePropertiesPanel panel = attrEditor.getValue();
                panel.b();
            }

            attributeEditors.clear();

        } catch (Validator.InvalidValueException e) {
            app.b("Validation error", e.getMessage());
            return false;
        }

        Entity superEntity = entity.getParent();
        // For every flag whose Ex variant is true on the parent, the local flag is turned off.
        if (superEntity != null) {
            if (superEntity.isUpdatableEx())
                entity.setUpdatable(false);

            if (superEntity.isCreatableEx())
                entity.setCreatable(false);

            if (superEntity.isHasUuidEx()) {
                entity.setHasUuid(false);
            }

            if (superEntity.isVersionedEx()) {
                entity.setVersioned(false);
            }

            if (superEntity.isSoftDeleteEx()) {
                entity.setSoftDelete(false);
            }
        }

        // Do not allow to add attributes already defined in superclasses

        Set<String> localAttrNames = new HashSet<>();
        // Despite its name, localAttrNames holds the names of inherited attributes.
        for (EntityAttribute inheritedAttribute : entity.getInheritedAttributes()) {
            localAttrNames.add(inheritedAttribute.getName());
        }

        // normalize attributes
        normalizeTransientAttributes();

        // Sized at twice the row count.
        List<EntityAttribute> newAttributes = new ArrayList<>(attributeContainer.size() * 2);

        @SuppressWarnings("unchecked")
        List<Integer> itemIds = (List<Integer>) this.attributeContainer.getItemIds();
        for (Integer id : itemIds) {
            EntityAttribute attribute = (EntityAttribute) this.attributeContainer.getItem(id).getBean();

            // The first row whose name matches an inherited attribute aborts validation with the
            // name in the message, leaving the entity's attribute list unchanged.
            if (localAttrNames.contains(attribute.getName())) {
                app.b("Validation error", String.format(messages.a("EntityPropertiesPanel.attributeExists"), attribute.getName()));
                return false;
            }

            newAttributes.add(attribute);
        }
        if (isSameAsParentClass(entity.getClassName())) {
            app.b("Validation error", messages.a("EntityPropertiesPanel.classNameMatchParent"));
            return false;
        }

        // The list is replaced rather than merged, so new, copied and moved rows take effect here
        // in table order.
        this.entity.getAttributes().clear();
        this.entity.getAttributes().addAll(newAttributes);

        entityEditor.a(entity, true);

        // The container is rebuilt from the updated entity, so rows get new ids from
        // attributeIdCounter; configureAttributeTable at the end attaches the new container to the
        // table.
        createAttributeContainer(entity);
        // Each event's f() is called before its change set is read. A change set that holds
        // "column" passes its b and c values to EntityAttributeUtils.a with the entity.
        for (AttributeChangeEvent event : attributeEvents.values()) {
            event.f();
            ChangeSet changeSet = event.g();
            if (changeSet.a("column")) {
                String oldVal = (String) changeSet.b("column");
                String newVal = (String) changeSet.c("column");

                EntityAttributeUtils.a(oldVal, newVal, entity);
            }
        }

        // A blank discriminator column counts as "DTYPE" on both sides. Blank to "DTYPE" is
        // therefore no change, while "KIND" to blank compares "KIND" with "DTYPE" and is
        // propagated.
        String oldDiscriminator = StringUtils.isBlank(originalEntity.getDiscriminatorColumnName()) ? "DTYPE" : originalEntity.getDiscriminatorColumnName();
        String newDiscriminator = StringUtils.isBlank(entity.getDiscriminatorColumnName()) ? "DTYPE" : entity.getDiscriminatorColumnName();
        if (!Objects.equals(oldDiscriminator, newDiscriminator)) {
            EntityAttributeUtils.a(oldDiscriminator, newDiscriminator, entity);
        }

        configureAttributeTable();

        return true;
    }

    /**
     * For a non-persistent entity, embeddable is switched off and every row is made transient.
     * Each transient row becomes a non-unique, non-persistent meta property with an empty column;
     * if its type is an Entity, it becomes an association that is MANY_TO_ONE without a collection
     * type and ONE_TO_MANY with one.
     */
    private void normalizeTransientAttributes() {
        boolean isTransient = entity.isNonPersistent();
        if (isTransient) {
            entity.setEmbeddable(false);
        }

        @SuppressWarnings("unchecked")
        List<Integer> itemIds = (List<Integer>) this.attributeContainer.getItemIds();
        for (Integer id : itemIds) {
            EntityAttribute attribute = (EntityAttribute) this.attributeContainer.getItem(id).getBean();
            if (isTransient) {
                attribute.setTransient(true);
            }

            if (!attribute.isTransient()) continue;

            attribute.setMetaProperty(true);
            attribute.setUnique(false);
            attribute.setPersistent(false);
            attribute.setColumn("");

            if (attribute.getType() instanceof Entity) {
                attribute.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
                if (attribute.getCollectionType() == null) {
                    attribute.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
                } else {
                    attribute.setCardinality(EntityAttribute.Cardinality.ONE_TO_MANY);
                }
            }
        }
    }

    // disallow to save an entity with the same class name as the parent
    private boolean isSameAsParentClass(String className) {
        Entity parent = entity.getParent();
        return parent != null && className.equals(parent.getClassName());
    }

    /**
     * Returns a live view of the map values, so later additions and loadAttributeEvents show
     * through it.
     */
    public Collection<AttributeChangeEvent> getAttributeChangeEvents() {
        return attributeEvents.values();
    }

    /**
     * Returns the live list; clearRemovedEvents empties the same list.
     */
    public Collection<AttributeRemovedEvent> getAttributeRemovedEvents() {
        return removedEvents;
    }

    /**
     * Creates a new container and adds the entity's attributes in list order. Each id comes from
     * attributeIdCounter, and the bean itself plays no part in its id.
     */
    private void createAttributeContainer(Entity entity) {
        this.attributeContainer = (AttributeBeanContainer) new AttributeBeanContainer<>(EntityAttribute.class);

        //noinspection deprecation
        this.attributeContainer.setBeanIdResolver((AbstractBeanContainer.BeanIdResolver & Serializable) given0 -> attributeIdCounter++);

        for (EntityAttribute attribute : entity.getAttributes()) {
            this.attributeContainer.addBean(attribute);
        }
    }

    /**
     * Shows the name, type and column columns. The type column is generated, and the old generator
     * is removed first because Vaadin's Table refuses to add a generated column id that already
     * exists; this method runs again after every container rebuild.
     */
    private void configureAttributeTable() {
        attributeTable.setContainerDataSource(attributeContainer);
        attributeTable.setVisibleColumns("name", "type", "column");
        attributeTable.removeGeneratedColumn("type");
        attributeTable.addGeneratedColumn("type", new TypeColumnGenerator(EntityPropertiesPanel.this));
    }

    /**
     * Drops all recorded change events and records one created with false for every current
     * attribute of the entity, unlike the true used for attributes added in this panel.
     */
    public void loadAttributeEvents() {
        attributeEvents.clear();
        for (EntityAttribute attr : entity.getAttributes()) {
            attributeEvents.put(attr, new AttributeChangeEvent(attr, this, null, false));
        }
    }

    public void clearRemovedEvents() {
        removedEvents.clear();
    }

    @Override
    public void refresh() {
        attributeEditors.clear();
    }

    @Override
    public void save() {
        if (this.attributeTable == null || this.attributeTable.getItemIds().isEmpty()) {
            if (this.form != null && !this.form.getItemPropertyIds().isEmpty()) {
                for (Object itemPropertyId : this.form.getItemPropertyIds()) {
                    Field field = this.form.getField(itemPropertyId);
                    if (FormHelper.isEditable(field)) {
                        field.focus();
                        return;
                    }
                }
            } else {
                this.focus();
            }

        } else {
            attributeTable.focus();
            attributeTable.select(attributeTable.getItemIds().iterator().next());
        }
    }

    public void unregisterListener() {
        this.eventBus.b(EntityPropertiesPanel.this);
    }

    /**
     * Writes through FormHelper into the bound fields rather than setting the entity properties
     * directly.
     */
    public void setClassAndPackageName(String packageName, String className) {
        FormHelper.setPropertyValue(form.getField("className"), className);
        FormHelper.setPropertyValue(form.getField("packageName"), packageName);
    }

    /**
     * Enables the data-store field when the selected parent is null, or is a BaseEntity using the
     * common data store, and no row has a BaseEntity type outside the common store. Returns
     * quietly when either field is absent.
     */
    final void updateDataStoreEnabled() {
        Property prop = form.getItemProperty("parent");
        Field dataStore = form.getField("dataStore");
        if (prop == null || dataStore == null) return;
        Object parent = prop.getValue();

        // The parentheses make this parent == null || (parent is a BaseEntity && it uses the
        // common store), so an Entity parent that is not a BaseEntity disables the field.
        boolean enableDataStore = parent == null
                || (parent instanceof BaseEntity)
                && ((BaseEntity) parent).isCommonDataStore();

        dataStore.setEnabled(enableDataStore && !hasNonCommonDataStoreAttributes());
    }

    private boolean hasNonCommonDataStoreAttributes() {
        for (EntityAttribute attribute : getAttributeBeans()) {
            DataType type = attribute.getType();

            if (type instanceof BaseEntity
                    && !((BaseEntity) type).isCommonDataStore()) {

                return true;
            }
        }

        return false;
    }

    /**
     * Runs only when the original parent exists, differs from selectedParent and the entity has a
     * name pattern. It applies EntityAttributeUtils.a with each of that parent's attribute names
     * to an Entity built from entity with the original parent set, then stores that entity's
     * resulting pattern on entity.
     */
    private void copyNamePatternFromParent(Entity selectedParent) {
        Entity parent = originalEntity.getParent();

        if (parent != null
                && !parent.equals(selectedParent)
                && !Strings.isNullOrEmpty(entity.getNamePattern())) {

            Entity entityWithPattern = new Entity().b(entity);
            entityWithPattern.setParent(parent);
            for (EntityAttribute attribute : parent.getAllAttributes()) {
                EntityAttributeUtils.a(entityWithPattern, attribute.getName());
            }

            entity.setNamePattern(entityWithPattern.getNamePattern());
        }
    }

    /**
     * A mapped superclass clears and hides the inheritance type and keeps mappedSuperclass
     * writable. Otherwise mappedSuperclass is writable and the inheritance type shown only for
     * entities that are neither embeddable nor non-persistent; for those the checkbox is read-only
     * and the type hidden.
     */
    final void updateInheritanceVisibility() {
        if (entity.isMappedSuperclass()) {
            Field mappedSuperclass = form.getField("mappedSuperclass");
            mappedSuperclass.setReadOnly(false);
            Field inheritanceType = form.getField("inheritanceType");
            FormHelper.setPropertyValue(inheritanceType, null);
            setFieldVisible(inheritanceType, false);
        } else {
            if (!entity.isEmbeddable() && !entity.isNonPersistent()) {
                form.getField("mappedSuperclass").setReadOnly(false);
                setFieldVisible(form.getField("inheritanceType"), true);
            } else {
                form.getField("mappedSuperclass").setReadOnly(true);
                setFieldVisible(form.getField("inheritanceType"), false);
            }
        }
    }

    /**
     * The read-only flags of table and name are saved and lifted so the values can be written,
     * then restored at the end.
     */
    final void updateTableAndName() {
        Field tableField = form.getField("table");
        Field nameField = form.getField("name");

        boolean isTableReadOnly = tableField.isReadOnly();
        boolean isNameReadOnly = nameField.isReadOnly();

        tableField.setReadOnly(false);
        nameField.setReadOnly(false);

        // A mapped superclass gets no table or name and is marked non-persistent; any other entity
        // gets a name derived from its class name and is marked persistent.
        if (entity.isMappedSuperclass()) {
            FormHelper.setPropertyValue(form.getField("table"), null);
            FormHelper.setPropertyValue(form.getField("name"), null);
            entity.setPersistentEntity(false);
        } else {
            Entity selectedParent = EntityAttributeUtils.k(entity);

            // The derived table name is written only for non-embeddable entities whose
            // EntityAttributeUtils.k result is null or does not give SINGLE_TABLE from
            // EntityAttributeUtils.t.
            if (!entity.isEmbeddable() && (selectedParent == null || EntityAttributeUtils.t(selectedParent) != Entity.InheritanceType.SINGLE_TABLE)) {
                FormHelper.setPropertyValue(form.getField("table"), EntityAttributeUtils.b(entity.getClassName(), project));
            }

            FormHelper.setPropertyValue(form.getField("name"), EntityAttributeUtils.a(entity.getClassName(), project));
            entity.setPersistentEntity(true);
        }

        tableField.setReadOnly(isTableReadOnly);
        nameField.setReadOnly(isNameReadOnly);
    }

    /**
     * Assumes the form uses a grid with labels in column 0 and fields in column 1. It returns the
     * label in the field's row only when the field starts in column 1 and column 0 holds a Label,
     * otherwise null.
     */
    @Nullable
    private Label findFieldLabel(GridLayout form, Field field) {
        GridLayout.Area area = form.getComponentArea(field);
        if (area == null) return null;
        if (area.getColumn1() != 1) return null;
        Component c = form.getComponent(0, area.getRow1());
        if (c instanceof Label) {
            return (Label) c;
        }

        return null;
    }

    /**
     * Hides or shows the field together with its caption label, so no orphan label remains in the
     * grid.
     */
    private void setFieldVisible(Field field, boolean value) {
        field.setVisible(value);

        Label caption = findFieldLabel((GridLayout) form.getLayout(), field);
        if (caption != null) {
            caption.setVisible(value);
        }
    }

    /**
     * Works out which of the six inheritance fields (table, discriminator, discriminator column
     * and type, and both primary-key column names) are shown and which are disabled, from the
     * persistence kind, own inheritance type, top entity's type and parent chain. Shown fields are
     * then marked required, the rest cleared and hidden, and the enabled state set.
     */
    final void updateFieldRequirements() {
        Set<String> requiredFields = new HashSet<>();
        Set<String> disabledFields = new HashSet<>();

        Entity superEntity = EntityAttributeUtils.k(entity);
        // Only persistent, non-embeddable entities take part in inheritance. The else branch keeps
        // table shown but disabled and hides the inheritance type.
        if (!entity.isEmbeddable() && !entity.isNonPersistent()) {
            Entity.InheritanceType inheritanceType = entity.getInheritanceType();
            if (superEntity == null) {
                requiredFields.add("table");
                // A root entity shows the discriminator trio for SINGLE_TABLE and JOINED. With
                // usesBaseIdEntity it also does so for an entity with no inheritance type when
                // EntityAttributeUtils.a(entity, project) holds and it is not a mapped superclass.
                if (inheritanceType == Entity.InheritanceType.SINGLE_TABLE
                        || inheritanceType == Entity.InheritanceType.JOINED
                        || (usesBaseIdEntity && inheritanceType == null && EntityAttributeUtils.a(entity, project) && !entity.isMappedSuperclass())) {

                    requiredFields.add("discriminator");
                    requiredFields.add("discriminatorColumnName");
                    requiredFields.add("discriminatorType");
                }
            } else {
                // has a superclass

                if (entity.getInheritanceType() == null) {

                    // A subclass without its own inheritance type follows the type of
                    // EntityAttributeUtils.l(entity); when that is null, table is shown but
                    // disabled.
                    Entity topEntity = EntityAttributeUtils.l(entity);

                    if (topEntity == null) {
                        requiredFields.add("table");
                        if (usesBaseIdEntity)
                            requiredFields.add("discriminator");

                        disabledFields.add("table");
                    } else {
                        switch (topEntity.getInheritanceType()) {
                            case SINGLE_TABLE:
                                requiredFields.add("table");
                                requiredFields.add("discriminator");

                                disabledFields.add("table");
                                break;

                            case JOINED:
                                requiredFields.add("table");
                                requiredFields.add("discriminator");
                                requiredFields.add("primaryKeyJoinColumnName");
                                requiredFields.add("primaryKeyReferencedColumnName");
                                break;

                            case TABLE_PER_CLASS:
                                requiredFields.add("table");
                                break;
                        }
                    }
                } else {
                    // entity has own inheritance type

                    switch (inheritanceType) {
                        case SINGLE_TABLE:
                            requiredFields.add("table");
                            requiredFields.add("discriminator");
                            disabledFields.add("table");
                            break;

                        case JOINED:
                            requiredFields.add("table");
                            requiredFields.add("discriminator");
                            requiredFields.add("primaryKeyJoinColumnName");
                            requiredFields.add("primaryKeyReferencedColumnName");
                            break;

                        case TABLE_PER_CLASS:
                            requiredFields.add("table");
                            break;
                    }
                }
            }
        } else {
            requiredFields.add("table");

            disabledFields.add("table");

            // embeddable or non-persistent entity: hide the inheritance type field
            setFieldVisible(form.getField("inheritanceType"), false);
        }

        // When this is true, the loop below marks no shown field as required.
        boolean forceRequiredDiscriminator = usesBaseIdEntity && superEntity instanceof BaseEntity &&
                EntityAttributeUtils.b(superEntity, project);

        // An unset discriminator type is looked up along the parent chain; if nothing is found it
        // stays null and counts as a string type.
        Entity.DiscriminatorType discriminatorType = entity.getDiscriminatorType() != null
                ? entity.getDiscriminatorType()
                : findDiscriminatorType(entity.getParent());

        boolean discriminatorIsStringType = discriminatorType == null ||
                discriminatorType == Entity.DiscriminatorType.STRING;

        for (String fieldName : requiredFields) {
            Field field = form.getField(fieldName);
            setFieldVisible(field, true);
            // Shown fields become required except that discriminatorType and
            // discriminatorColumnName never do, and discriminator only does for a non-string type.
            // For JOINED with a STRING type, table and both primary-key column names are marked
            // required, while discriminator is shown but optional.
            field.setRequired(!forceRequiredDiscriminator &&
                    (!"discriminator".equals(fieldName) || !discriminatorIsStringType) &&
                    !"discriminatorType".equals(fieldName) &&
                    !"discriminatorColumnName".equals(fieldName));
        }
        ((TextField) form.getField("discriminator")).setInputPrompt(discriminatorIsStringType ? entity.getName() : null);

        // The referenced column is never left required, even when JOINED shows it.
        form.getField("primaryKeyReferencedColumnName").setRequired(false);

        // These removals come after the visibility loop, so for a mapped superclass the three
        // fields are shown above and then cleared and hidden by the loop below.
        if (entity.isMappedSuperclass()) {
            requiredFields.remove("discriminator");
            requiredFields.remove("primaryKeyJoinColumnName");
            requiredFields.remove("primaryKeyReferencedColumnName");
            disabledFields.add("table");
        }

        List<String> allOtherFields = Arrays.asList(
                "table", "discriminator", "discriminatorColumnName", "discriminatorType",
                "primaryKeyReferencedColumnName",
                "primaryKeyJoinColumnName"
        );

        List<String> fieldsForClearing = new ArrayList<>(allOtherFields);

        // Clear and hide the fields that are not required; required fields get an empty string instead of null
        fieldsForClearing.removeAll(requiredFields);
        // Every one of the six fields that is not shown gets "" if it is still required, for
        // example from an earlier pass, otherwise null. It is then hidden and made optional.
        for (Object field : fieldsForClearing) {
            FormHelper.setPropertyValue(form.getField(field), form.getField(field).isRequired() ? "" : null);
            setFieldVisible(form.getField(field), false);
            form.getField(field).setRequired(false);
        }
        // The clearing loop may have written "" into discriminatorType, so a hidden discriminator
        // type is set to null explicitly.
        if (fieldsForClearing.contains("discriminatorType")) {
            FormHelper.setPropertyValue(form.getField("discriminatorType"), null);
        }

        // Disabled fields are also made optional. The table stays visible though disabled, for
        // example for SINGLE_TABLE subclasses.
        for (String disabledField : disabledFields) {
            form.getField(disabledField).setEnabled(false);
            form.getField(disabledField).setRequired(false);
        }

        // Every of the six fields not disabled in this pass is re-enabled and made writable, which
        // undoes a disable from an earlier pass.
        List<String> enablingFields = new ArrayList<>(allOtherFields);
        enablingFields.removeAll(disabledFields);
        for (String enablingField : enablingFields) {
            form.getField(enablingField).setEnabled(true);
            form.getField(enablingField).setReadOnly(false);
        }
    }

    /**
     * A persistent parent that is not among the project's entities loses JOINED and
     * TABLE_PER_CLASS. An embedded id type loses only JOINED. In every other case both are
     * re-added if missing, restoring options an earlier call removed.
     */
    protected void updateInheritanceOptions() {
        Entity superEntity = entity.getParent();
        ComboBox inheritanceTypeField = (ComboBox) form.getField("inheritanceType");
        if (superEntity != null && superEntity.isPersistentEntity() && !project.getEntities().contains(superEntity)) {
            inheritanceTypeField.removeItem(Entity.InheritanceType.JOINED);
            inheritanceTypeField.removeItem(Entity.InheritanceType.TABLE_PER_CLASS);
        } else if (IdTypeHelper.b(entity) == IdTypeHelper.IdType.EMBEDDED) {
            inheritanceTypeField.removeItem(Entity.InheritanceType.JOINED);
        } else {
            if (!inheritanceTypeField.containsId(Entity.InheritanceType.JOINED)) {
                inheritanceTypeField.addItem(Entity.InheritanceType.JOINED);
            }
            if (!inheritanceTypeField.containsId(Entity.InheritanceType.TABLE_PER_CLASS)) {
                inheritanceTypeField.addItem(Entity.InheritanceType.TABLE_PER_CLASS);
            }
        }
    }

    /**
     * Fills default values for the inheritance fields after the inheritance settings change, then
     * fills an empty, visible, writable and enabled table field with the name derived from the
     * class name.
     */
    public void updateInheritanceFields() {
        Entity superEntity = EntityAttributeUtils.k(entity);
        if (superEntity == null) {
            if (entity.getInheritanceType() == Entity.InheritanceType.SINGLE_TABLE
                    || entity.getInheritanceType() == Entity.InheritanceType.JOINED) {
                // update discriminator column to have default value

                Field discColName = form.getField("discriminatorColumnName");
                // A null, blank or non-String value counts as empty, and an empty column name gets
                // "DTYPE".
                boolean isEmpty = discColName.getValue() == null
                        || ((discColName.getValue() instanceof String)
                        && StringUtils.isBlank((String) discColName.getValue()));

                if (isEmpty) {
                    FormHelper.setPropertyValue(discColName, "DTYPE");
                }

                Field discType = form.getField("discriminatorType");
                if (discType.getValue() == null) {
                    FormHelper.setPropertyValue(discType, Entity.DiscriminatorType.getDefault());
                }
            }
        } else {
            if (entity.getInheritanceType() == null) {
                Entity topEntity = EntityAttributeUtils.l(entity);

                // With no top entity, table is cleared despite its read-only state, and the method
                // returns before the default table fill at the end.
                if (topEntity == null) {
                    Field tableField = form.getField("table");
                    boolean ro = tableField.isReadOnly();
                    tableField.setReadOnly(false);
                    FormHelper.setPropertyValue(form.getField("table"), null);
                    tableField.setReadOnly(ro);
                    return;
                } else {
                    switch (topEntity.getInheritanceType()) {
                        case SINGLE_TABLE:
                            FormHelper.setPropertyValue(form.getField("table"), null);
                            break;

                        case JOINED:
                            Entity firstWithDiscriminator = EntityAttributeUtils.j(entity);

                            // With usesBaseIdEntity the join column is "ID"; otherwise it is the
                            // class name of EntityAttributeUtils.j(entity) in upper case plus
                            // "_ID", so a class named Order gives "ORDER_ID".
                            FormHelper.setPropertyValue(form.getField("primaryKeyJoinColumnName"),
                                    usesBaseIdEntity ? "ID" : firstWithDiscriminator.getClassName().toUpperCase() + "_ID");

                            AbstractSelect referencedName = (AbstractSelect) form.getField("primaryKeyReferencedColumnName");
                            // Options are rebuilt from scratch from getPrimaryKeyOptions of the
                            // direct parent.
                            referencedName.removeAllItems();

                            for (String id : getPrimaryKeyOptions(entity.getParent())) {
                                referencedName.addItem(id);
                            }

                            // "ID" is selected when the direct parent is the entity returned by j;
                            // deeper in the chain the parent's own join column is chosen.
                            if (superEntity == firstWithDiscriminator) {
                                referencedName.setValue("ID");
                            } else {
                                referencedName.setValue(superEntity.getPrimaryKeyJoinColumnName());
                            }
                            break;
                    }
                }
            } else {
                switch (entity.getInheritanceType()) {
                    case SINGLE_TABLE:
                        FormHelper.setPropertyValue(form.getField("table"), null);
                        break;

                    case JOINED:
                        Entity firstWithDiscriminator = EntityAttributeUtils.j(entity);

                        FormHelper.setPropertyValue(form.getField("primaryKeyJoinColumnName"),
                                usesBaseIdEntity ? "ID" : firstWithDiscriminator.getClassName().toUpperCase() + "_ID");

                        AbstractSelect referencedName = (AbstractSelect) form.getField("primaryKeyReferencedColumnName");
                        referencedName.removeAllItems();

                        for (String id : getPrimaryKeyOptions(entity.getParent())) {
                            referencedName.addItem(id);
                        }

                        referencedName.setValue("ID");
                        FormHelper.setPropertyValue(form.getField("table"), EntityAttributeUtils.b(entity.getClassName(), project));
                        break;

                    case TABLE_PER_CLASS:
                        // no additional fields for table per class
                        break;
                }
            }
        }

        // After SINGLE_TABLE has nulled the table, this fill only runs if the field is still
        // enabled; updateFieldRequirements disables it for SINGLE_TABLE, and then the null stays.
        Field tableField = form.getField("table");
        if (tableField.isVisible()
                && !tableField.isReadOnly()
                && tableField.isEnabled()
                && Strings.isNullOrEmpty((String) tableField.getValue())) {

            FormHelper.setPropertyValue(tableField, EntityAttributeUtils.b(entity.getClassName(), project));
        }
    }

    /**
     * Lists the upper-cased column names a JOINED child may reference, sorted. A null base gives
     * an empty list.
     */
    private List<String> getPrimaryKeyOptions(Entity baseEntity) {
        List<String> ids = new LinkedList<>();

        // Computed from the base passed in, before it may be replaced below, so the identity test
        // compares against the original chain.
        Entity firstWithDiscriminator = EntityAttributeUtils.j(baseEntity);

        if (baseEntity != null) {
            // A non-persistent base is replaced by EntityAttributeUtils.k(baseEntity), which may
            // be null.
            if (!baseEntity.isPersistentEntity()) {
                baseEntity = EntityAttributeUtils.k(baseEntity);
            }

            if (baseEntity != null) {
                // When the base is the first entity returned by j, every attribute that is an id
                // or has the type class name "UUID" is offered; attributes id and uuid give ["ID",
                // "UUID"]. Otherwise only the base's join column name, if set, is offered.
                if (firstWithDiscriminator == baseEntity) {
                    List<EntityAttribute> attributes = baseEntity.getAllAttributes();
                    for (EntityAttribute attribute : attributes) {
                        if (attribute.getType().getClassName().equals("UUID")
                                || attribute.isId()) {

                            ids.add(attribute.getName().toUpperCase());
                        }
                    }
                } else {
                    if (baseEntity.getPrimaryKeyJoinColumnName() != null) {
                        ids.add(baseEntity.getPrimaryKeyJoinColumnName().toUpperCase());
                    }
                }
            }

            Collections.sort(ids);
        }

        return ids;
    }

    /**
     * Returns the container's beans in row order as an unmodifiable snapshot; later row changes do
     * not show through it.
     */
    final List<EntityAttribute> getAttributeBeans() {
        List<EntityAttribute> attributes = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<Integer> itemIds = (List<Integer>) this.attributeContainer.getItemIds();
        for (Integer id : itemIds) {
            attributes.add((EntityAttribute) attributeContainer.getItem(id).getBean());
        }

        return Collections.unmodifiableList(attributes);
    }

    /**
     * Reads the type from the item. If it is unset, a non-blank discriminator column means STRING;
     * otherwise the type is looked up along the parent chain.
     */
    private Entity.DiscriminatorType resolveDiscriminatorType(Item item) {
        Entity.DiscriminatorType type = (Entity.DiscriminatorType) item.getItemProperty("discriminatorType").getValue();
        String column = (String) item.getItemProperty("discriminatorColumnName").getValue();
        if (type == null) {
            boolean isStringColumn = !StringUtils.isBlank(column);
            if (isStringColumn) {
                type = Entity.DiscriminatorType.STRING;
            } else {
                Entity parent = (Entity) item.getItemProperty("parent").getValue();
                type = findDiscriminatorType(parent);
            }
        }

        return type;
    }

    /**
     * Walks up the parents until a type is found. A parent with no type but a non-blank column
     * counts as STRING, for example one with column "DTYPE". Returns null when the chain is
     * exhausted.
     */
    private Entity.DiscriminatorType findDiscriminatorType(Entity parent) {
        Entity.DiscriminatorType type = null;
        while (parent != null && type == null) {
            type = parent.getDiscriminatorType();
            String column = parent.getDiscriminatorColumnName();
            boolean isStringColumn = !StringUtils.isBlank(column);
            if (type == null && isStringColumn) {
                type = Entity.DiscriminatorType.STRING;
            }

            parent = parent.getParent();
        }
        return type;
    }

    /**
     * The DDL flag may be on only when the table is non-blank and dbView is exactly FALSE; a null
     * dbView counts as not allowed. Returns quietly if either field is absent.
     */
    private void updateGenerateDdl(boolean forceEnable) {
        Field tableField = form.getField("table");
        Field dbViewField = form.getField("dbView");

        if (tableField == null || dbViewField == null) return;

        String table = (String) tableField.getValue();
        Boolean isDbView = (Boolean) dbViewField.getValue();

        boolean enabled = StringUtils.isNotBlank(table)
                && Boolean.FALSE.equals(isDbView);

        Field generateDdlField = form.getField("generateDdl");
        // Without forceEnable, both the value and the enabled state follow the computed flag, so
        // switching dbView off with a table turns generateDdl on.
        if (!forceEnable) {
            FormHelper.setPropertyValue(generateDdlField, enabled);
            generateDdlField.setEnabled(enabled);
        }
        // With forceEnable it only ever switches the field off, keeping the existing value when
        // generation is allowed.
        if (forceEnable && !enabled) {
            FormHelper.setPropertyValue(generateDdlField, false);
            generateDdlField.setEnabled(false);
        }
    }

    /**
     * Ignored while loading. With addToEntity, every attribute the collector returns is appended
     * to the container; otherwise rows whose name matches a collected attribute are removed. In
     * the first case attrNames stays empty, so the removal loop removes nothing.
     */
    private void syncAttributesFromStore(String storeName, boolean addToEntity) {
        if (loading) return;
        AttributeCollector collector = AttributeCollectorFactory.a(
                storeName,
                project,
                !entity.isNonPersistent()
        );

        List<String> attrNames = new ArrayList<>();
        Map<String, Attribute> attrsFromStore = collector.c();
        for (Attribute attr : attrsFromStore.values()) {
            if (addToEntity) {
                // The cast through Object compiles for any Attribute; at runtime each collected
                // value must be an EntityAttribute.
                this.attributeContainer.addBean((EntityAttribute) (Object) attr);
            } else {
                attrNames.add(attr.getName());
            }
        }

        // The ids are copied first because items are removed from the container during the loop.
        List itemIds = new ArrayList(this.attributeContainer.getItemIds());
        for (Object witemId : itemIds) {
            EntityAttribute wattr = ((EntityAttribute) ((BeanItem) this.attributeContainer.getItem(witemId)).getBean());
            if (attrNames.contains(wattr.getName())) {
                this.attributeContainer.removeItem(witemId);
            }
        }
    }

    /**
     * Returns the entities that may be chosen as the parent, in four sorted groups: base entities
     * matching MappedSuperclassPredicate, then matching project entities, then the remaining
     * project entities, then the remaining base entities. Any entity whose class name equals one
     * in existingParents is left out.
     */
    private List<Entity> getParentCandidates(Set<Entity> existingParents) {
        List<Entity> entities = new ArrayList<>(project.getEntities().size());
        List<Entity> allParents = EntityAttributeUtils.e(project, entity);

        IdTypeHelper.IdType idType = IdTypeHelper.b(entity);
        Entity parent = entity.getParent();

        // Three special cases return early: a parent with the first fixed fully qualified name
        // gives a single entry from EntityAttributeUtils.b(project); a non-persistent entity when
        // ProjectGroups.m fails gives other non-persistent entities; and an embedded id under the
        // second fixed name when ProjectGroups.i holds gives a single entry from IdTypeHelper.a.
        if (parent != null
                && Objects.equals("com.telsaria.cuba.core.entity.EmbeddableEntity", parent.getFqn())) {
            entities.add(EntityAttributeUtils.b(project));
            return entities;
        } else if (entity.isNonPersistent()
                && !ProjectGroups.m(project.getBaseProjectsGroup())) {

            // Other project entities that are non-persistent and not in the list from
            // EntityAttributeUtils.e are offered, followed by the non-persistent entities of each
            // base project for which bp.a fails.
            project.getEntities().stream()
                    .filter(
                            e -> !e.equals(entity)
                                    && e.isNonPersistent()
                                    && !allParents.contains(e)
                    )
                    .forEach(entities::add);

            project.c().forEach(bp -> {
                bp.a(project).stream()
                        .filter(Entity::isNonPersistent)
                        .filter(e -> !bp.a(e))
                        .forEach(entities::add);
            });

            return entities;
        } else if (parent != null
                && Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", parent.getFqn())
                && idType == IdTypeHelper.IdType.EMBEDDED
                && ProjectGroups.i(project.getBaseProjectsGroup())) {

            entities.add(IdTypeHelper.a(IdTypeHelper.IdType.EMBEDDED, project));
            return entities;
        }

        // Without a known id type there are no candidates, since every later rule compares id
        // types.
        if (idType == null || idType == IdTypeHelper.IdType.UNKNOWN) {
            return entities;
        }

        for (Entity projectEntity : project.getEntities()) {
            if (projectEntity.equals(entity)) {
                continue;
            }

            // Non-persistent entities that are not mapped superclasses are skipped unless the
            // edited entity is itself non-persistent.
            if (!projectEntity.isPersistentEntity()
                    && !projectEntity.isMappedSuperclass()
                    && !entity.isNonPersistent()) {

                continue;
            }

            if (projectEntity.isEmbeddable()) {
                continue;
            }

            if (allParents.contains(projectEntity)) {
                continue;
            }

            // A persistent entity may only take a parent with the same data store.
            if (!entity.isNonPersistent()
                    && !Objects.equals(entity.getDataStore(), projectEntity.getDataStore())) {

                continue;
            }

            if (idType == IdTypeHelper.b(projectEntity)) {
                entities.add(projectEntity);
            }
        }

        List<BaseEntity> baseEntities = new ArrayList<>();
        List<BaseProject> baseProjects = project.c();
        for (BaseProject baseProject : baseProjects) {
            Collection<BaseEntity> baseProjectEntities = baseProject.a(project);
            for (BaseEntity baseEntity : baseProjectEntities) {
                if (baseProject.a(baseEntity)) {
                    continue;
                }

                // A base entity outside the common store, or one that is non-persistent, is kept
                // for a persistent entity only when its data store name equals the entity's.
                // Non-persistent entities skip this check.
                if (((!baseEntity.isCommonDataStore() || baseEntity.isNonPersistent()) && !entity.isNonPersistent()) &&
                        !Objects.equals(baseEntity.getDataStoreName(), entity.getDataStoreName())) {
                    continue;
                }

                if (idType == IdTypeHelper.b(baseEntity)) {
                    baseEntities.add(baseEntity);
                }
            }
        }

        List<Entity> sortedEntities = new ArrayList<>(2 * (entities.size() + baseEntities.size()));

        // The same predicate instance splits both lists, so each entity falls into exactly one of
        // the four groups.
        MappedSuperclassPredicate isMappedSuperclassPredicate = new MappedSuperclassPredicate(this);

        ArrayList<BaseEntity> mappedBaseEntities = Lists.newArrayList(
                Collections2.filter(baseEntities, isMappedSuperclassPredicate));
        Collections.sort(mappedBaseEntities);
        sortedEntities.addAll(mappedBaseEntities);

        ArrayList<Entity> mappedEntities = Lists.newArrayList(
                Collections2.filter(entities, isMappedSuperclassPredicate));
        Collections.sort(mappedEntities);
        sortedEntities.addAll(mappedEntities);

        ArrayList<Entity> otherEntities = Lists.newArrayList(
                Collections2.filter(entities, Predicates.not(isMappedSuperclassPredicate)));
        Collections.sort(otherEntities);
        sortedEntities.addAll(otherEntities);

        ArrayList<BaseEntity> otherBaseEntities = Lists.newArrayList(
                Collections2.filter(baseEntities, Predicates.not(isMappedSuperclassPredicate)));
        Collections.sort(otherBaseEntities);
        sortedEntities.addAll(otherBaseEntities);

        // Removal compares class names, not object identity, so an equal-named entity from another
        // source is removed as well.
        Iterator<Entity> it = sortedEntities.iterator();
        while (it.hasNext()) {
            Entity p = it.next();
            for (Entity e : existingParents) {
                if (e.getClassName().equals(p.getClassName())) {
                    it.remove();
                    break;
                }
            }
        }

        return sortedEntities;
    }

    /**
     * Acts only when the current page is an EntityDesignPage showing this very panel. Events whose
     * a() is null are ignored; otherwise rows matching the collected attributes are removed.
     */
    @Subscribe
    public void onEntityEvent(EntityEvent event) {
        PageView currentPage = navigator.getCurrentPage();
        if (!(currentPage instanceof EntityDesignPage)) return;
        if (((EntityDesignPage) currentPage).getCurrentPage() != this) return;

        if (event.a() == null) return;
        syncAttributesFromStore(event.a(), false);
    }

}
