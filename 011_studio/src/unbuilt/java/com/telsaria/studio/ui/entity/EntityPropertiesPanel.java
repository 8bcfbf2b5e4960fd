/*
 * An editor for one entity model: a form of entity-level settings and a table of the entity's
 * listed attributes, with create, copy, remove, up and down buttons, placed in the left half of a
 * horizontal split panel. setEntity binds the form to the entity, splits its attributes into table
 * rows and hidden attributes, and recomputes which inheritance, discriminator, table and data
 * store fields are shown, enabled or required. Edits are tracked as AttributeChange entries keyed
 * by attribute and as AttributeRemoval records. saveEntity writes the table rows plus the hidden
 * attributes back into the entity, saves it through EntityService and then commits the tracked
 * changes. The panel registers on the event bus and appends a row for each AttributeEvent that
 * arrives while it is the current tab of the entity design page.
 */
package com.telsaria.studio.ui.entity;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.MetadataProvider;
import com.telsaria.studio.backend.StudioEventBus;
import com.telsaria.studio.backend.entity.EntityService;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.PrimaryKeyResolver;
import com.telsaria.studio.backend.entity.PrimaryKeyType;
import com.telsaria.studio.backend.project.BaseProjects;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.changes.AttributeChange;
import com.telsaria.studio.common.changes.AttributeEvent;
import com.telsaria.studio.common.changes.AttributeRemoval;
import com.telsaria.studio.common.changes.ChangeProperties;
import com.telsaria.studio.common.model.AttributeModel;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DataStoreHelper;
import com.telsaria.studio.common.model.DiscriminatorType;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TypeModel;
import com.telsaria.studio.common.model.base.BaseEntityModel;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.StudioPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppContext;
import com.telsaria.studio.ui.common.EditorContext;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.datamodel.EntityEditor;
import com.telsaria.studio.ui.datamodel.RelationRemover;
import com.telsaria.studio.ui.datamodel.attribute.AttributeBeanContainer;
import com.telsaria.studio.ui.datamodel.attribute.AttributeEditWindow;
import com.telsaria.studio.ui.datamodel.attribute.CreateAttributeWindow;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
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

public class EntityPropertiesPanel extends VerticalLayout implements EntityEditor {

    protected App app;
    protected Project project;
    protected StudioEventBus eventBus;
    protected AppContext appContext;
    protected Messages messages;
    protected EntityModel entity;
    protected EntityForm entityForm;
    protected Table attributeTable;
    /**
     * Backs attributeTable. bindAttributeContainer replaces it with a new container, so item ids
     * and BeanItems taken from it stay valid only until the next setEntity or successful save.
     */
    protected AttributeBeanContainer<Integer, AttributeModel> attributeContainer;
    /**
     * Starts empty and only gains attributes through addAttributeRow and addAttributeEntry.
     * removeAttribute takes them out by identity. It is handed to CreateAttributeWindow and
     * returned as the live list by getAttributes.
     */
    protected List<AttributeModel> attributes = new ArrayList<>();
    /**
     * Entity attributes that isPersistedAttribute filters out of the table. saveEntity appends
     * them after the table rows, so rewriting the entity's attribute list keeps them. Without
     * this, system, id, unknown-type and plain transient attributes would be dropped on save.
     */
    protected List<AttributeModel> hiddenAttributes = new ArrayList<>();
    /**
     * A separate model that receives the entity's parent and table at the end of each setEntity.
     * It holds those values apart from the bound entity.
     */
    protected EntityModel draftEntity;
    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected HorizontalSplitPanel splitPanel;
    /**
     * Attribute edit windows keyed by their table item. saveEntity commits every window and then
     * empties the map, clearEditors empties it without committing, and removeAttribute drops the
     * window of the removed row.
     */
    protected Map<BeanItem, AttributeEditWindow> fieldWindows = new HashMap<>();
    protected EntityService entityService;
    EditorContext context;
    MetadataProvider metadata;

    private RelationRemover relationRemover;

    /**
     * True from the start of setEntity until its last step, while fields are being filled and
     * adjusted. It is protected so other code can read it.
     */
    protected boolean loading;
    /**
     * Set to false the first time setEntity receives an entity whose class name matches no entity
     * of the project.
     */
    private boolean firstLoad = true;

    /**
     * Row id that addAttributeRow selects right after adding a bean to the container.
     */
    int newAttributeIndex = 0;

    protected Button upButton;
    protected Button downButton;
    protected Button removeButton;
    protected Button copyButton;
    /**
     * One AttributeChange per attribute, keyed through the attribute's equals and hashCode, so
     * adding an equal attribute replaces its entry. loadAttributeEntries fills it for existing
     * attributes with the last flag false, new rows get true, and saveEntity calls commitChanges
     * on every value.
     */
    private Map<AttributeModel, AttributeChange> attributeEntries = new HashMap<>();
    /**
     * An AttributeRemoval is recorded for each attribute removed through removeAttribute. The list
     * is kept until clearRemovedAttributes empties it.
     */
    private List<AttributeRemoval> removedAttributes = new ArrayList<>();
    Map<String, String> columnNames;
    /**
     * Guards loadAttributeEntries so it runs only on the first setEntity. Later calls keep the
     * changes tracked so far instead of resetting them.
     */
    private boolean initialized;
    /**
     * Fixed at construction from the project's base project group. It switches several defaults:
     * discriminator visibility, whether discriminators are required, and the "ID" join column
     * name.
     */
    private final boolean baseProject;
    protected EntityUtils entityUtils;
    protected Button addButton;

    public EntityPropertiesPanel(App app, Project project, StudioEventBus eventBus,
                                 AppContext appContext,
                                 Messages messages,
                                 EntityService entityService,
                                 EditorContext context,
                                 MetadataProvider metadata,
                                 RelationRemover relationRemover,
                                 EntityUtils entityUtils) {
        this.app = app;
        this.project = project;
        this.eventBus = eventBus;
        this.appContext = appContext;
        this.messages = messages;
        this.entityService = entityService;
        this.context = context;
        this.metadata = metadata;
        this.relationRemover = relationRemover;
        // Evaluated once, so a change to the project's base projects later does not affect this
        // panel.
        this.baseProject = BaseProjects.isPlatformIncluded(project.getBaseProjectsGroup());
        this.entityUtils = entityUtils;

        draftEntity = new EntityModel();

        // From here on onAttributeEvent receives every AttributeEvent posted on the bus. Its
        // filter in that method decides whether the panel reacts.
        eventBus.register(this);

        splitPanel = new HorizontalSplitPanel();
        addComponent(splitPanel);
        setSizeFull();
        splitPanel.setSizeFull();
        // The last argument measures the position from the second component's side. At 50 percent
        // both halves are equal either way.
        splitPanel.setSplitPosition(50, Sizeable.Unit.PERCENTAGE, true);

        Panel leftPanel = new Panel();
        leftPanel.setStyleName("entity-properties-layout");

        VerticalLayout leftPanelVerticalLayout = new VerticalLayout();
        leftPanelVerticalLayout.setMargin(true);
        leftPanelVerticalLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        leftPanel.setContent(leftPanelVerticalLayout);

        // Validation messages stay hidden both while editing and on commit. Invalid values surface
        // only as the InvalidValueException that saveEntity catches and turns into a tray
        // notification.
        entityForm = new EntityForm(this, null);
        entityForm.setValidationVisible(false);
        entityForm.setValidationVisibleOnCommit(false);
        leftPanelVerticalLayout.addComponent(entityForm);

        VerticalLayout attributeTableLayout = createAttributeTable();
        attributeTableLayout.setSizeFull();
        leftPanelVerticalLayout.addComponent(attributeTableLayout);
        // The attribute block gets all vertical space the form does not use, so the table
        // stretches while the form keeps its natural height.
        leftPanelVerticalLayout.setExpandRatio(attributeTableLayout, 1);
        leftPanelVerticalLayout.setHeight("100%");
        leftPanel.setSizeFull();
        // Only the left side is filled here. removeAttribute removes whatever occupies the right
        // side.
        splitPanel.setFirstComponent(leftPanel);
        splitPanel.setHeight("100%");
    }

    /**
     * Builds the attribute table with the button bar below it. Selection is single and immediate,
     * so each click reaches EntityAttributeSelectListener at once as a value change carrying the
     * selected item id.
     */
    private VerticalLayout createAttributeTable() {
        VerticalLayout attributeTableLayout = new VerticalLayout();
        attributeTableLayout.setSpacing(true);

        attributeTable = new Table();
        attributeTable.setSizeFull();
        attributeTable.setCaption("Attributes");
        // With sorting off, the table shows rows in container order, which is the entity's
        // attribute order after a bind, followed by rows added later.
        attributeTable.setSortEnabled(false);
        attributeTable.setSelectable(true);
        attributeTable.setMultiSelect(false);
        attributeTable.setImmediate(true);
        attributeTable.addValueChangeListener(new EntityAttributeSelectListener(this));
        attributeTableLayout.addComponent(attributeTable);

        addAttributeButtons(attributeTableLayout);

        // The ratio is set after the buttons are added, so the table absorbs extra height and the
        // button bar keeps its own.
        attributeTableLayout.setExpandRatio(attributeTable, 1);

        return attributeTableLayout;
    }

    @Nullable
    private String getAttributeCaption(AttributeModel attribute) {
        String caption;
        AttributeChange attributeEntry = null;

        for (Map.Entry<AttributeModel, AttributeChange> entry : attributeEntries.entrySet()) {
            if (Objects.equals(attribute, entry.getKey())) {
                attributeEntry = entry.getValue();
                break;
            }
        }

        if (attributeEntry == null) {
            return attribute.getName();
        }

        ChangeProperties metadata = attributeEntry.getChanges();
        if (metadata.contains("name")) {
            caption = (String) metadata.get("name");
        } else {
            caption = attribute.getName();
        }
        return caption;
    }

    /**
     * Places create, copy and remove on the left and up and down on the right, all 65 pixels wide.
     * Only create starts enabled. removeAttribute disables remove, up and down again once its row
     * is gone.
     */
    private void addAttributeButtons(AbstractOrderedLayout parent) {
        //Create button panel
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setWidth("100%");
        int buttonWidth = 65;

        HorizontalLayout leftButtonsLayout = new HorizontalLayout();
        leftButtonsLayout.setWidthUndefined();
        leftButtonsLayout.setSpacing(true);
        buttonsPanel.addComponent(leftButtonsLayout);
        buttonsPanel.setComponentAlignment(leftButtonsLayout, Alignment.MIDDLE_LEFT);

        addButton = createNewButton(messages.getMessage(MessageKeys.CREATE));
        // The create methods set an undefined width, and this call overrides it, so all five
        // buttons end up the same fixed width.
        addButton.setWidth(buttonWidth, Sizeable.Unit.PIXELS);
        // Sets only the tooltip text naming the shortcut.
        addButton.setDescription("Ctrl+\\");
        leftButtonsLayout.addComponent(addButton);

        copyButton = createCopyButton(messages.getMessage(MessageKeys.COPY));
        copyButton.setWidth(buttonWidth, Sizeable.Unit.PIXELS);
        copyButton.setEnabled(false);
        leftButtonsLayout.addComponent(copyButton);

        removeButton = createRemoveButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setWidth(buttonWidth, Sizeable.Unit.PIXELS);
        removeButton.setEnabled(false);
        leftButtonsLayout.addComponent(removeButton);

        HorizontalLayout rightButtonsLayout = new HorizontalLayout();
        rightButtonsLayout.setWidthUndefined();
        rightButtonsLayout.setSpacing(true);
        buttonsPanel.addComponent(rightButtonsLayout);
        buttonsPanel.setComponentAlignment(rightButtonsLayout, Alignment.BOTTOM_RIGHT);
        upButton = createUpButton(messages.getMessage("up"));
        upButton.setWidth(buttonWidth, Sizeable.Unit.PIXELS);
        upButton.setEnabled(false);
        rightButtonsLayout.addComponent(upButton);
        downButton = createDownButton(messages.getMessage("down"));
        downButton.setWidth(buttonWidth, Sizeable.Unit.PIXELS);
        downButton.setEnabled(false);
        rightButtonsLayout.addComponent(downButton);

        parent.addComponent(buttonsPanel);
    }

    /**
     * Returns false when entityUtils reports components that embed this entity as a key. With
     * errorNotification set, it also shows their names in a tray message. Requires entity to be
     * set.
     */
    private boolean validateEmbeddedKey(boolean errorNotification) {
        List<String> componentNamesWitEmbeddedKey = entityUtils.findEmbeddedKeyComponents(entity, project);
        if (!componentNamesWitEmbeddedKey.isEmpty()) {
            if (errorNotification) {
                // Each name is quoted and the names are comma-joined. For example, components
                // "orderLine" and "stock" give "'orderLine', 'stock'" in the message.
                String attrNames = componentNamesWitEmbeddedKey.stream()
                        .map(name -> "'" + name + "'")
                        .collect(Collectors.joining(", "));
                app.showTrayNotification(messages.format("EntityPropertiesPanel.modifyCompEmbeddedKey", new Object[]{attrNames}));
            }
            return false;
        }
        return true;
    }

    private Button createDownButton(String caption) {
        Button button = new StudioButton(caption);
        button.setWidthUndefined();
        button.addClickListener(new DownButtonClickListener(this));
        return button;
    }

    private Button createUpButton(String caption) {
        Button button = new StudioButton(caption);
        button.setWidthUndefined();
        button.addClickListener(new UpButtonClickListener(this));
        return button;
    }

    private Button createRemoveButton(String caption) {
        Button button = new StudioButton(caption);
        button.setWidthUndefined();
        button.addClickListener(new RemoveButtonClickListener(this));
        return button;
    }

    /**
     * Removes the row and its edit window first, even when the bean is null. It then updates the
     * model, clears the right pane, drops relations and possibly a related attribute, records the
     * removal, and resets buttons and the data store field because nothing stays selected.
     */
    private void removeAttribute(Integer itemId, BeanItem<AttributeModel> attributeBean) {
        fieldWindows.remove(attributeBean);
        attributeContainer.removeItem(itemId);
        if (attributeBean == null) {
            return;
        }

        // Removes by identity rather than List.remove, so every occurrence of this exact object
        // goes while equal but distinct models stay in the list.
        removeByIdentity(attributes, attributeBean.getBean());
        AttributeModel attribute = attributeBean.getBean();
        // Takes the attribute's name out of the entity's name pattern before the attribute leaves
        // the entity, so the pattern no longer mentions it.
        entityUtils.removeFromNamePattern(entity, attribute.getName());
        entity.getAttributes().remove(attribute);

        // The right half belongs to the removed selection, so it is cleared whenever it holds a
        // component.
        if (splitPanel.getSecondComponent() != null) {
            splitPanel.removeComponent(splitPanel.getSecondComponent());
        }

        // The relation is dropped only when relationRemover reports one between the entity and
        // this attribute.
        if (relationRemover.hasRelation(entity, attribute)) {
            relationRemover.removeRelation(entity, attribute);
        }

        // This can open a confirm dialog whose callback calls removeAttribute again for another
        // attribute.
        removeRelatedAttribute(attribute);

        // The removal record is added after the model is updated and the related cleanup has been
        // started.
        removedAttributes.add(new AttributeRemoval(attribute, this, null));

        // The removed attribute may have been the only one pointing at a non-common data store, so
        // the data store field's enabled state is computed again.
        updateDataStoreEnabled();
        setRemoveEnabled(false);
        upButton.setEnabled(false);
        downButton.setEnabled(false);
    }

    /**
     * Acts only on an attribute whose type is an entity and which lists exactly one related meta
     * property name. It returns early when the related entity has a blank data store name or the
     * same store as this entity, or when this entity has no attribute of that name. Otherwise it
     * passes a confirm dialog callback that removes the row with that name.
     */
    private void removeRelatedAttribute(AttributeModel attribute) {
        if (attribute.getMetaPropertyRelatedProperties().size() == 1
                && attribute.getType() instanceof EntityModel) {
            EntityModel relEntity = (EntityModel) attribute.getType();
            if (StringUtils.isBlank(relEntity.getDataStoreName())
                    || relEntity.getDataStoreName().equals(entity.getDataStoreName())) {
                return;
            }
            // Example: attribute "customer" typed as an entity in another store, with related
            // property "customerId". The dialog names the entity and "customerId", and the
            // callback looks for the row named "customerId".
            String embeddedAttrRelatedProp = attribute.getMetaPropertyRelatedProperties().iterator().next();

            AttributeModel relAttribute = entity.findAttribute(embeddedAttrRelatedProp);
            if (relAttribute == null) {
                return;
            }

            app.showConfirmDialog(messages.format(
                            "RelatedAttributeRemover.dialogMessage", new Object[]{entity.getName(), embeddedAttrRelatedProp}),
                    answer -> {
                        // The callback scans the current container rows by name and removes the
                        // first match through removeAttribute.
                        for (Integer itemId : attributeContainer.getItemIds()) {
                            BeanItem<AttributeModel> item = attributeContainer.getItem(itemId);
                            if (item != null && Objects.equals(embeddedAttrRelatedProp,
                                    item.getBean().getName())) {
                                removeAttribute(itemId, item);
                                // Returning right after the removal stops iterating the container
                                // that removeAttribute has just changed.
                                return;
                            }
                        }
                    });
        }
    }

    private void setRemoveEnabled(boolean enabled) {
        removeButton.setEnabled(enabled);
    }

    private Button createNewButton(String caption) {
        Button button = new StudioButton(caption);
        TestIds.assign(button, "ENTITIES_PROP_NEW_ATTR_BTN");
        button.setWidthUndefined();
        button.addClickListener(new NewButtonClickListener(this));
        return button;
    }

    /**
     * Does nothing beyond the tray notification when validateEmbeddedKey fails. Otherwise it opens
     * a modal create window for a fresh attribute, passing the tracked attributes and a snapshot
     * of the current rows. The result comes back through AttributeWindowCloseListener.
     */
    public void openCreateAttributeWindow() {
        if (!validateEmbeddedKey(true)) {
            return;
        }
        String title = messages.getMessage("EntityPropertiesPanel.createAttributeCaption");

        AttributeModel attribute = new AttributeModel();
        // A new attribute starts with embeddedParamNullAllowed switched off.
        attribute.setEmbeddedParamNullAllowed(false);
        CreateAttributeWindow createAttributeWindow = new CreateAttributeWindow(app, project, messages, eventBus,
                context, metadata, entity, attribute, title, false, attributes, getAttributeBeans());
        // The close listener is attached before the window is added to the UI, so no close event
        // can be missed.
        createAttributeWindow.addCloseListener(new AttributeWindowCloseListener(this));
        createAttributeWindow.setModal(true);
        UI.getCurrent().addWindow(createAttributeWindow);
        createAttributeWindow.focus();
    }

    /**
     * Appends the attribute as a table row, selects row id newAttributeIndex, and records it both
     * in attributes and as an AttributeChange whose last flag is true. A null attribute is
     * rejected with IllegalStateException and leaves all state unchanged.
     */
    private void addAttributeRow(AttributeModel attribute) {
        if (attribute != null) {
            int attributeRow = newAttributeIndex;
            attributeContainer.addBean(attribute);
            attributeTable.setValue(attributeRow);
            attributes.add(attribute);
            // Replaces any existing entry for an equal attribute.
            attributeEntries.put(attribute, new AttributeChange(attribute, this, null, true));
        } else {
            throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");
        }
    }

    /**
     * Tracks an attribute like addAttributeRow does, but without touching the container or the
     * selection.
     */
    public void addAttributeEntry(AttributeModel attribute) {
        attributes.add(attribute);
        attributeEntries.put(attribute, new AttributeChange(attribute, this, null, true));
    }

    private Button createCopyButton(String caption) {
        Button result = new StudioButton(caption);
        result.addClickListener(new CopyButtonClickListener(this));
        return result;
    }

    private void copyAttribute(AttributeModel oldAttribute) {
        AttributeModel newAttribute = new AttributeModel().copyFrom(oldAttribute);
        String name = uniqueCopyName(oldAttribute.getName());
        String column = entityUtils.generateColumnName(name, newAttribute.getMappingType(), newAttribute.getCardinality(), newAttribute.getType(), newAttribute.isOwner(), project);
        newAttribute.setName(name);
        newAttribute.setColumn(column);
        addAttributeRow(newAttribute);
    }

    private String uniqueCopyName(String prototype) {
        int index = 1;
        String name = prototype + "Copy";
        while (hasAttributeName(name)) {
            name = prototype + "Copy" + (index++);
        }
        return name;
    }

    private boolean hasAttributeName(String name) {
        for (Integer itemId : attributeContainer.getItemIds()) {
            BeanItem<AttributeModel> item = attributeContainer.getItem(itemId);
            if (name.equals(item.getBean().getName())) return true;
        }
        return false;
    }

    /**
     * Walks the raw collection and removes every element that is the same instance as o, using ==.
     * Iterator.remove avoids ConcurrentModificationException, but a collection whose iterator does
     * not support removal throws UnsupportedOperationException.
     */
    private void removeByIdentity(Collection collection, Object o) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            // Reference comparison, not equals, so an equal copy of o stays.
            if (it.next() == o)
                it.remove();
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and removals and can
     * change it themselves.
     */
    public List<AttributeModel> getAttributes() {
        return attributes;
    }

    /**
     * The order of these steps matters. The form is bound first, then the container is rebuilt and
     * given to the table. Change entries are loaded only once. The data store field is hidden when
     * there is nothing to choose, field visibility is recomputed, and draftEntity is updated last.
     */
    @Override
    public void setEntity(EntityModel entity) {
        loading = true;
        this.entity = entity;
        BeanItem<EntityModel> item = new BeanItem<EntityModel>(entity);
        // The list restricts the form to these bean properties. Later steps look fields up by
        // these same names.
        entityForm.setItemDataSource(item, Arrays.asList(
                "className", "packageName", "name",
                "dataStore", "table",
                "generateDdl", "creatable", "hasUuid", "updatable", "softDelete", "versioned",
                "replaceParent", "mappedSuperclass", "inheritanceType", "discriminatorColumnName", "discriminatorType", "parent",
                "discriminator", "primaryKeyJoinColumnName", "primaryKeyReferencedColumnName"
        ));

        // Must run before refreshAttributeTable, which hands the newly built container to the
        // table.
        bindAttributeContainer(entity);

        ((EntityForm) entityForm).setImmediate(true);

        refreshAttributeTable();
        // On later calls the existing entries are kept, so switching entities without a save does
        // not discard tracked changes.
        if (!initialized) {
            loadAttributeEntries();
            initialized = true;
        }
        boolean isNew = true;
        for (EntityModel entityDescriptor : project.getEntities()) {
            if (entityDescriptor.getClassName().equals(entity.getClassName())) {
                isNew = false;
                break;
            }
        }
        if (isNew && firstLoad) {
            firstLoad = false;
        }
        attributeTable.focus();

        // && binds tighter than ||. The data store field is hidden when a custom-store entity has
        // exactly one data store in the project, or when a regular entity has no additional data
        // stores. In neither case is there anything to choose.
        if (entityUtils.isCustomStoreEntity(entity) && DataStoreHelper.getDataStores(project).size() == 1
                || !entityUtils.isCustomStoreEntity(entity) && DataStoreHelper.getAdditionalDataStores(project).isEmpty())
            setFieldVisibility(entityForm.getField("dataStore"), false);
        // updateMappedSuperclassFields runs after updateInheritanceFields, so its visibility
        // decision for inheritanceType is the one that remains.
        updateInheritanceFields();
        updateInheritanceOptions();
        updateMappedSuperclassFields();
        updateDataStoreEnabled();
        // true selects the mode that only switches generateDdl off when the table is blank or
        // already exists. A value the user set stays otherwise.
        updateGenerateDdl(true);
        // Copied after all field updates, so the draft holds the values that resulted from them.
        draftEntity.setParent(entity.getParent());
        draftEntity.setTable(entity.getTable());
        loading = false;
    }

    /**
     * Decides which attributes become table rows. An attribute qualifies only if it is not system,
     * is a create-field, is not an id, has a known type, and is either non-transient or a meta
     * property. For example, a transient meta property stays listed, while a transient non-meta
     * attribute goes to hiddenAttributes.
     */
    private boolean isPersistedAttribute(AttributeModel attr) {
        return !attr.isSystem()
                && attr.isCreateField()
                && !attr.isId()
                && (!attr.isTransient() || attr.isMetaProperty())
                && !attr.isUnknownType();
    }

    /**
     * Returns false and changes no attributes when a commit or a check fails. On success, traits
     * the parent already reports are cleared, transient rows are normalized, the entity's
     * attributes are rewritten, the entity is saved, and the container and tracked changes are
     * refreshed from the result.
     */
    @Override
    public boolean saveEntity(EntityModel entity) {
        try {
            entityForm.commit();
            // The form is committed before every open attribute edit window, and the first
            // InvalidValueException ends the loop and the method.
            for (Map.Entry<BeanItem, AttributeEditWindow> entry : fieldWindows.entrySet()) {
                entry.getValue().commit();
            }
            fieldWindows.clear();
        } catch (Validator.InvalidValueException e) {
            app.showTrayNotificationWithDescription("Validation error", e.getMessage());
            return false;
        }
        // Each trait the parent reports through its Ex getter is switched off on the child. For
        // example, a parent whose isVersionedEx is true leaves this entity with versioned false.
        EntityModel parent = entity.getParent();
        if (parent != null) {
            if (parent.isUpdatableEx()) entity.setUpdatable(false);
            if (parent.isCreatableEx()) entity.setCreatable(false);
            if (parent.isHasUuidEx()) entity.setHasUuid(false);
            if (parent.isVersionedEx()) entity.setVersioned(false);
            if (parent.isSoftDeleteEx()) entity.setSoftDelete(false);
        }

        Set<String> inheritanceAttrNames = new HashSet<>();
        for (AttributeModel inheritedAttr : entity.getInheritedAttributes()) {
            inheritanceAttrNames.add(inheritedAttr.getName());
        }
        // Runs before the rows are collected, so the list written back already carries the
        // transient adjustments.
        normalizeTransientAttributes();
        List<AttributeModel> attrList = new ArrayList<>(attributeContainer.size() * 2);
        for (Integer itemId : attributeContainer.getItemIds()) {
            BeanItem<AttributeModel> item = attributeContainer.getItem(itemId);
            AttributeModel attr = item.getBean();
            // A row named like an inherited attribute aborts the save. For example, a parent
            // attribute "name" plus a row "name" shows the attributeExists message with "name"
            // filled into its %s.
            if (inheritanceAttrNames.contains(attr.getName())) {
                app.showTrayNotificationWithDescription("Validation error", String.format(messages.getMessage("EntityPropertiesPanel.attributeExists"), attr.getName()));
                return false;
            }
            attrList.add(attr);
        }
        // Requires a non-null class name, since equals is called on it.
        if (parentHasClassName(entity.getClassName())) {
            app.showTrayNotificationWithDescription("Validation error", messages.getMessage("EntityPropertiesPanel.classNameMatchParent"));
            return false;
        }

        // The new order is the table rows in container order followed by the hidden attributes.
        this.entity.getAttributes().clear();
        this.entity.getAttributes().addAll(attrList);
        this.entity.getAttributes().addAll(hiddenAttributes);

        // The save runs before the rebind, so the rebind reads the attribute list as saved.
        entityService.save(entity, true);
        // Rebinding recomputes hiddenAttributes from the saved list and gives the table fresh item
        // ids.
        bindAttributeContainer(entity);
        // Every tracked entry is committed, whether or not its attribute changed.
        for (AttributeChange entry : attributeEntries.values()) {
            entry.commitChanges();
        }
        refreshAttributeTable();
        return true;
    }

    /**
     * Applies only to table rows, not hidden attributes. When entityUtils reports the entity as
     * non-persistent, the embeddable flag is cleared and every row is forced transient. Each
     * transient row then becomes an unpersisted, non-unique meta property with an empty column.
     */
    private void normalizeTransientAttributes() {
        // Despite the variable's name, the value is entityUtils.isNonPersistent for this entity.
        boolean hasEmbeddedKey = entityUtils.isNonPersistent(entity);
        if (hasEmbeddedKey)
            entity.setEmbeddable(false);
        for (Integer itemId : attributeContainer.getItemIds()) {
            BeanItem<AttributeModel> item = attributeContainer.getItem(itemId);
            AttributeModel attr = item.getBean();
            // Forces every row transient before the transient check below, so all rows get the
            // same treatment.
            if (hasEmbeddedKey) {
                attr.setTransient(true);
            }
            if (attr.isTransient()) {
                attr.setMetaProperty(true);
                attr.setUnique(false);
                attr.setPersistent(false);
                attr.setColumn("");
                // An entity-typed transient row becomes an association: MANY_TO_ONE when it has no
                // collection type, ONE_TO_MANY when it has one.
                if (attr.getType() instanceof EntityModel) {
                    attr.setMappingType(MappingType.ASSOCIATION);
                    if (attr.getCollectionType() == null) {
                        attr.setCardinality(Cardinality.MANY_TO_ONE);
                    } else {
                        attr.setCardinality(Cardinality.ONE_TO_MANY);
                    }
                }
            }
        }
    }

    /**
     * Compares only with the direct parent's class name, not with deeper ancestors. Returns false
     * when there is no parent.
     */
    private boolean parentHasClassName(String className) {
        EntityModel parent = entity.getParent();
        return parent != null && className.equals(parent.getClassName());
    }

    /**
     * A live view of the map's values. It reflects later puts and the clearing done by
     * loadAttributeEntries.
     */
    public Collection<AttributeChange> getAttributeEntries() {
        return attributeEntries.values();
    }

    /**
     * The live list, which stays filled until clearRemovedAttributes is called.
     */
    public Collection<AttributeRemoval> getRemovedAttributes() {
        return removedAttributes;
    }

    /**
     * Builds a new container from the entity's attributes in their stored order, moving those
     * isPersistedAttribute rejects into the refilled hiddenAttributes. The table still shows the
     * old container until refreshAttributeTable runs.
     */
    private void bindAttributeContainer(EntityModel entity) {
        attributeContainer = new AttributeBeanContainer<>(AttributeModel.class);
        // The resolver decides the item id of each added bean. Those ids are what the table
        // selection and container lookups use.
        attributeContainer.setBeanIdResolver(new AttributeBeanIdResolver(this));
        hiddenAttributes.clear();
        for (AttributeModel attr : entity.getAttributes()) {
            if (isPersistedAttribute(attr)) {
                attributeContainer.addBean(attr);
            } else hiddenAttributes.add(attr);
        }
    }

    /**
     * Hands the current container to the table and shows the name, type and column properties. The
     * type column is rendered by AttributeTypeColumnGenerator.
     */
    private void refreshAttributeTable() {
        attributeTable.setContainerDataSource(attributeContainer);
        attributeTable.setVisibleColumns("name", "type", "column");
        // Removing the old generator first lets this run on every bind, because Vaadin's Table
        // rejects a second generated column with the same id.
        attributeTable.removeGeneratedColumn("type");
        attributeTable.addGeneratedColumn("type", new AttributeTypeColumnGenerator(this));
    }

    /**
     * Resets tracking. It drops all entries and creates one with the last flag false for every
     * entity attribute, hidden ones included. Requires entity to be set.
     */
    public void loadAttributeEntries() {
        attributeEntries.clear();
        for (AttributeModel attribute : entity.getAttributes()) {
            attributeEntries.put(attribute, new AttributeChange(attribute, this, null, false));
        }
    }

    public void clearRemovedAttributes() {
        removedAttributes.clear();
    }

    /**
     * Open edit windows are forgotten without committing them, so their pending values never reach
     * the model through saveEntity.
     */
    @Override
    public void clearEditors() {
        fieldWindows.clear();
    }

    /**
     * Focus goes to the table with its first row selected when there are rows. Otherwise it goes
     * to the first editable form field. When the form has no properties, the panel itself gets
     * focus.
     */
    @Override
    public void focusFirstField() {
        if (attributeTable != null && !attributeTable.getItemIds().isEmpty()) {
            attributeTable.focus();
            attributeTable.select(attributeTable.getItemIds().iterator().next());
        } else if (entityForm != null && !entityForm.getItemPropertyIds().isEmpty()) {
            // Walks the form's property ids in order until FormHelper.isEditable accepts a field.
            // If none qualifies the method returns without focusing anything.
            Iterator<?> iterator = entityForm.getItemPropertyIds().iterator();
            Field field;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                Object propertyId = iterator.next();
                field = entityForm.getField(propertyId);
            } while (!FormHelper.isEditable(field));
            field.focus();
        } else {
            this.focus();
        }
    }

    /**
     * Posts the panel itself, so only subscribers whose parameter type accepts this panel receive
     * it.
     */
    public void notifyEditorClosed() {
        eventBus.post(this);
    }

    /**
     * Writes both values through FormHelper into the bound properties of the className and
     * packageName fields.
     */
    public void setClassAndPackage(String packageName, String className) {
        FormHelper.setPropertyValue(entityForm.getField("className"), className);
        FormHelper.setPropertyValue(entityForm.getField("packageName"), packageName);
    }

    /**
     * Despite the variable's name, the form's "parent" property drives this. The dataStore field
     * is enabled only when the parent is null, or is a base entity on the common data store, and
     * no row references a base entity outside it. Before setEntity binds these properties nothing
     * changes.
     */
    final void updateDataStoreEnabled() {
        Property dataStoreProp = entityForm.getItemProperty("parent");
        Field dataStoreField = entityForm.getField("dataStore");
        if (dataStoreProp == null || dataStoreField == null) {
            return;
        }
        Object value = dataStoreProp.getValue();
        // Example: a parent that is a base entity on the common store, with every row typed by
        // common-store or non-base types, enables the field. One row typed by a base entity on
        // another store disables it.
        dataStoreField.setEnabled((value == null || value instanceof BaseEntityModel && ((BaseEntityModel) value).isCommonDataStore()) && !hasNonCommonDataStore());
    }

    /**
     * Scans the container rows and returns true at the first attribute whose type is a
     * BaseEntityModel not on the common data store.
     */
    private boolean hasNonCommonDataStore() {
        for (AttributeModel attribute : getAttributeBeans()) {
            TypeModel type = attribute.getType();
            if (type instanceof BaseEntityModel && !((BaseEntityModel) type).isCommonDataStore())
                return true;
        }
        return false;
    }

    private void updateNamePattern(EntityModel oldParent) {
        EntityModel parent = draftEntity.getParent();
        if (parent != null && !parent.equals(oldParent)
                && !Strings.isNullOrEmpty(entity.getNamePattern())) {
            EntityModel e = new EntityModel().copyFrom(entity);
            e.setParent(parent);
            for (AttributeModel attribute : parent.getAllAttributes()) {
                entityUtils.removeFromNamePattern(e, attribute.getName());
            }

            entity.setNamePattern(e.getNamePattern());
        }
    }

    /**
     * A mapped superclass keeps mappedSuperclass editable, clears inheritanceType and hides it. A
     * normal persistent entity keeps both editable and visible. An embeddable or non-persistent
     * entity locks mappedSuperclass and hides inheritanceType.
     */
    final void updateMappedSuperclassFields() {
        if (entity.isMappedSuperclass()) {
            entityForm.getField("mappedSuperclass").setReadOnly(false);
            Field inheritanceType = entityForm.getField("inheritanceType");
            FormHelper.setPropertyValue(inheritanceType, null);
            setFieldVisibility(inheritanceType, false);
        } else if (!entity.isEmbeddable() && !entityUtils.isNonPersistent(entity)) {
            entityForm.getField("mappedSuperclass").setReadOnly(false);
            setFieldVisibility(entityForm.getField("inheritanceType"), true);
        } else {
            entityForm.getField("mappedSuperclass").setReadOnly(true);
            setFieldVisibility(entityForm.getField("inheritanceType"), false);
        }
    }

    /**
     * Regenerates the table and entity name from the class name, or clears both for a mapped
     * superclass, and sets the persistent-entity flag to match. The read-only state of both fields
     * is lifted only for these writes and restored afterwards.
     */
    final void updateTableAndName() {
        boolean tableReadOnly = entityForm.getField("table").isReadOnly();
        boolean nameReadOnly = entityForm.getField("name").isReadOnly();
        entityForm.getField("table").setReadOnly(false);
        entityForm.getField("name").setReadOnly(false);
        if (entity.isMappedSuperclass()) {
            FormHelper.setPropertyValue(entityForm.getField("table"), null);
            FormHelper.setPropertyValue(entityForm.getField("name"), null);
            entity.setPersistentEntity(false);
        } else {
            EntityModel nearestPersistentAncestor = entityUtils.findPersistentAncestor(entity);
            boolean child = nearestPersistentAncestor != null;
            // The table name is generated only for a non-embeddable entity that is either a root
            // or whose nearest persistent ancestor does not use SINGLE_TABLE. In every other case
            // the table value stays as it was.
            if (!entity.isEmbeddable() && (!child || entityUtils.resolveInheritanceType(nearestPersistentAncestor) != InheritanceType.SINGLE_TABLE)) {
                FormHelper.setPropertyValue(entityForm.getField("table"), entityUtils.generateTableName(entity.getClassName(), project));
            }
            FormHelper.setPropertyValue(entityForm.getField("name"), entityUtils.generateEntityName(entity.getClassName(), project));
            entity.setPersistentEntity(true);
        }
        entityForm.getField("table").setReadOnly(tableReadOnly);
        entityForm.getField("name").setReadOnly(nameReadOnly);
    }

    /**
     * Relies on a grid form with fields in column 1 and their captions in column 0 of the same
     * row. Returns null when the field is not in the grid, is not in column 1, or has no Label
     * beside it.
     */
    @Nullable
    private Label findFieldLabel(GridLayout layout, Field field) {
        GridLayout.Area area = layout.getComponentArea(field);
        if (area == null) return null;
        //fields are placed in column 1, their labels in column 0
        if (area.getColumn1() != 1) return null;
        Component label = layout.getComponent(0, area.getRow1());
        return label instanceof Label ? (Label) label : null;
    }

    /**
     * Casts the form layout to GridLayout, so it throws ClassCastException if the form uses
     * another layout. The field's label, when findFieldLabel finds one, follows the field's
     * visibility.
     */
    private void setFieldVisibility(Field field, boolean visible) {
        field.setVisible(visible);
        Label label = findFieldLabel((GridLayout) entityForm.getLayout(), field);
        if (label != null)
            label.setVisible(visible);
    }

    /**
     * Builds two sets over table, discriminator, discriminatorColumnName, discriminatorType,
     * primaryKeyJoinColumnName and primaryKeyReferencedColumnName. Fields outside the visible set
     * are cleared and hidden, and fields in the disabled set are disabled and made optional. The
     * others are enabled and made writable, and required flags follow the rules below.
     */
    final void updateInheritanceFields() {
        Set<String> visible = new HashSet<>();
        Set<String> disabled = new HashSet<>();
        EntityModel nearestPersistentAncestor = entityUtils.findPersistentAncestor(entity);
        boolean hasEmbeddedKey = entityUtils.isNonPersistent(entity);
        // An embeddable or non-persistent entity shows its table field disabled and hides
        // inheritanceType. Its discriminator and key join fields stay hidden.
        if (entity.isEmbeddable() || hasEmbeddedKey) {
            visible.add("table");
            disabled.add("table");
            setFieldVisibility(entityForm.getField("inheritanceType"), false);
        } else {
            InheritanceType inheritanceType = entity.getInheritanceType();
            // Root entity. The discriminator trio shows for SINGLE_TABLE or JOINED. Because &&
            // binds tighter than ||, the mapped-superclass exclusion applies only to the third
            // case: base-project mode with no type set and subclasses present.
            if (nearestPersistentAncestor == null) {
                visible.add("table");
                if (inheritanceType == InheritanceType.SINGLE_TABLE
                        || inheritanceType == InheritanceType.JOINED
                        || baseProject && inheritanceType == null && entityUtils.hasSubclasses(entity, project)
                        && !entity.isMappedSuperclass()) {
                    visible.add("discriminator");
                    visible.add("discriminatorColumnName");
                    visible.add("discriminatorType");
                }
            } else {
                // A child without its own inheritance type takes the field set from
                // findInheritanceOwner. Without an owner, the child shows a disabled table, plus
                // the discriminator in base-project mode. With its own type, the child uses that
                // type directly. SINGLE_TABLE disables the table, JOINED adds both key join
                // fields, and TABLE_PER_CLASS shows only the table.
                if (entity.getInheritanceType() == null) {
                    EntityModel persistentAncestor = entityUtils.findInheritanceOwner(entity);
                    if (persistentAncestor == null) {
                        visible.add("table");
                        if (baseProject) visible.add("discriminator");
                        disabled.add("table");
                    } else {
                        switch (persistentAncestor.getInheritanceType()) {
                            case SINGLE_TABLE:
                                visible.add("table");
                                visible.add("discriminator");
                                disabled.add("table");
                                break;
                            case JOINED:
                                visible.add("table");
                                visible.add("discriminator");
                                visible.add("primaryKeyJoinColumnName");
                                visible.add("primaryKeyReferencedColumnName");
                                break;
                            case TABLE_PER_CLASS:
                                visible.add("table");
                                break;
                        }
                    }
                } else
                    switch (inheritanceType) {
                        case SINGLE_TABLE:
                            visible.add("table");
                            visible.add("discriminator");
                            disabled.add("table");
                            break;
                        case JOINED:
                            visible.add("table");
                            visible.add("discriminator");
                            visible.add("primaryKeyJoinColumnName");
                            visible.add("primaryKeyReferencedColumnName");
                            break;
                        case TABLE_PER_CLASS:
                            visible.add("table");
                            break;
                    }
            }
        }

        // Discriminators and tables are optional when, in base-project mode, the nearest
        // persistent ancestor is a base entity that entityUtils places in a base project.
        boolean isBaseEntity = baseProject && nearestPersistentAncestor instanceof BaseEntityModel
                && entityUtils.isBaseProjectEntity(nearestPersistentAncestor, project);
        boolean requiredDiscriminator = !isBaseEntity;

        // The entity's own discriminator type wins. Otherwise the first one found up the parent
        // chain is used.
        DiscriminatorType discrType = entity.getDiscriminatorType() != null ? entity.getDiscriminatorType() : findDiscriminatorType(entity.getParent());
        // A null or STRING type counts as auto-resolved. The discriminator field then becomes
        // optional and its input prompt shows the entity name.
        boolean discrAutoResolved = discrType == null || discrType == DiscriminatorType.STRING;
        for (String field : visible) {
            Field f = entityForm.getField(field);
            setFieldVisibility(f, true);
            // For example, with a required discriminator and an INTEGER type, a visible table and
            // discriminator are required. discriminatorType and discriminatorColumnName are never
            // required by this loop.
            f.setRequired(requiredDiscriminator && !("discriminator".equals(field) && discrAutoResolved)
                    && !"discriminatorType".equals(field) && !"discriminatorColumnName".equals(field));
        }
        TextField discriminatorField = (TextField) entityForm.getField("discriminator");
        discriminatorField.setInputPrompt(discrAutoResolved ? entity.getName() : null);
        entityForm.getField("primaryKeyReferencedColumnName").setRequired(false);
        // These removals happen after the loop has already shown the fields, so the notVisible
        // pass below hides and clears them again. The table is disabled too.
        if (entity.isMappedSuperclass()) {
            visible.remove("discriminator");
            visible.remove("primaryKeyJoinColumnName");
            visible.remove("primaryKeyReferencedColumnName");
            disabled.add("table");
        }
        List<String> fieldNames = Arrays.asList("table", "discriminator", "discriminatorColumnName", "discriminatorType", "primaryKeyReferencedColumnName", "primaryKeyJoinColumnName");
        List<String> notVisible = new ArrayList<>(fieldNames);
        notVisible.removeAll(visible);
        // The value is reset before the required flag is cleared: "" when the field was required,
        // null otherwise. Then the field and its label are hidden.
        for (Object fieldName : notVisible) {
            FormHelper.setPropertyValue(entityForm.getField(fieldName), entityForm.getField(fieldName).isRequired() ? "" : null);
            setFieldVisibility(entityForm.getField(fieldName), false);
            entityForm.getField(fieldName).setRequired(false);
        }
        // discriminatorType is always reset to null, even when the loop above wrote "".
        if (notVisible.contains("discriminatorType")) {
            FormHelper.setPropertyValue(entityForm.getField("discriminatorType"), null);
        }
        // Disabling comes after the visibility pass, so a field can be visible but disabled, as
        // with the table of a SINGLE_TABLE child.
        for (String field : disabled) {
            entityForm.getField(field).setEnabled(false);
            entityForm.getField(field).setRequired(false);
        }
        // Every field not disabled is enabled and made writable again. This undoes locks left by
        // an earlier call for another inheritance setup.
        List<String> enabled = new ArrayList<>(fieldNames);
        enabled.removeAll(disabled);
        for (String field : enabled) {
            entityForm.getField(field).setEnabled(true);
            entityForm.getField(field).setReadOnly(false);
        }
    }

    /**
     * Limits the inheritance type choices. If the parent is persistent but not one of the
     * project's entities, JOINED and TABLE_PER_CLASS are removed. Otherwise, identity primary keys
     * remove only JOINED, and any other key type adds back whichever of the two is missing.
     */
    protected void updateInheritanceOptions() {
        EntityModel parent = entity.getParent();
        ComboBox inheritanceType = (ComboBox) entityForm.getField("inheritanceType");
        if (parent != null && parent.isPersistentEntity() && !project.getEntities().contains(parent)) {
            inheritanceType.removeItem(InheritanceType.JOINED);
            inheritanceType.removeItem(InheritanceType.TABLE_PER_CLASS);
        } else {
            if (PrimaryKeyResolver.resolve(entity) == PrimaryKeyType.IDENTITY) {
                inheritanceType.removeItem(InheritanceType.JOINED);
            } else {
                if (!inheritanceType.containsId(InheritanceType.JOINED)) {
                    inheritanceType.addItem(InheritanceType.JOINED);
                }
                if (!inheritanceType.containsId(InheritanceType.TABLE_PER_CLASS)) {
                    inheritanceType.addItem(InheritanceType.TABLE_PER_CLASS);
                }
            }
        }
    }

    /**
     * Fills defaults for the current inheritance setup. For a root with SINGLE_TABLE or JOINED, it
     * sets the discriminator column and type when they are empty. For a child, it clears or fills
     * the table and join columns according to the inheritance type in effect. It ends by
     * generating a table name for a visible, writable, enabled, empty table field.
     */
    public void applyInheritanceDefaults() {
        EntityModel nearestPersistentAncestor = entityUtils.findPersistentAncestor(entity);
        // A root with any other inheritance type gets only the final table fill.
        if (nearestPersistentAncestor == null) {
            if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE
                    || entity.getInheritanceType() == InheritanceType.JOINED) {
                Field discriminatorField = entityForm.getField("discriminatorColumnName");
                Object value = discriminatorField.getValue();
                if (value == null || (value instanceof String && org.apache.commons.lang.StringUtils.isBlank((String) value))) {
                    // Applies only when the column name is null or blank, so a user-entered name
                    // is kept.
                    FormHelper.setPropertyValue(discriminatorField, "DTYPE");
                }

                Field typeField = entityForm.getField("discriminatorType");
                if (typeField.getValue() == null) {
                    FormHelper.setPropertyValue(typeField, DiscriminatorType.getDefault());
                }
            }
        } else {
            // A child without its own type follows findInheritanceOwner, and an owner with
            // TABLE_PER_CLASS gets only the final table fill.
            if (entity.getInheritanceType() == null) {
                EntityModel persistentAncestor = entityUtils.findInheritanceOwner(entity);
                if (persistentAncestor == null) {
                    // With no owner, the table is cleared with its read-only flag lifted only for
                    // the write. The early return skips the final fill, so the table stays empty.
                    boolean tableIsReadOnly = entityForm.getField("table").isReadOnly();
                    entityForm.getField("table").setReadOnly(false);
                    FormHelper.setPropertyValue(entityForm.getField("table"), null);
                    entityForm.getField("table").setReadOnly(tableIsReadOnly);
                    return;
                } else {
                    // For an owner with SINGLE_TABLE, the table is cleared. The final fill leaves
                    // it empty only when updateInheritanceFields has already disabled the table
                    // field.
                    switch (persistentAncestor.getInheritanceType()) {
                        case SINGLE_TABLE:
                            FormHelper.setPropertyValue(entityForm.getField("table"), null);
                            break;
                        case JOINED:
                            //for joined entity take the entity on the top of inheritance hierarchy for the name
                            EntityModel topEntity = entityUtils.findRootEntity(entity);
                            // The join column is "ID" in base-project mode. Otherwise it is the
                            // root entity's class name upper-cased plus "_ID", so a root class
                            // "Order" gives "ORDER_ID".
                            FormHelper.setPropertyValue(entityForm.getField("primaryKeyJoinColumnName"), baseProject ? "ID" : topEntity.getClassName().toUpperCase() + "_ID");
                            AbstractSelect referencedColField = (AbstractSelect) entityForm.getField("primaryKeyReferencedColumnName");
                            referencedColField.removeAllItems();
                            // The referenced-column choices are rebuilt from the parent's key
                            // columns on every call, replacing any earlier items.
                            List<String> keyColumns = collectPrimaryKeyColumns(entity.getParent());
                            for (String keyColumn : keyColumns)
                                referencedColField.addItem(keyColumn);
                            // Below the root, the referenced column is the nearest persistent
                            // ancestor's own join column name. Directly under the root it is "ID".
                            if (nearestPersistentAncestor == topEntity)
                                referencedColField.setValue("ID");
                            else {
                                String primaryKeyReferencedColumnName = nearestPersistentAncestor.getPrimaryKeyJoinColumnName();
                                referencedColField.setValue(primaryKeyReferencedColumnName);
                            }
                            break;
                    }
                }
            } else {
                // A child with its own type. SINGLE_TABLE clears the table, and JOINED sets the
                // join columns, selects "ID" and generates a table name from the class name.
                switch (entity.getInheritanceType()) {
                    case SINGLE_TABLE:
                        FormHelper.setPropertyValue(entityForm.getField("table"), null);
                        break;
                    case JOINED:
                        //for joined entity take the entity on the top of inheritance hierarchy for the name
                        EntityModel topEntity = entityUtils.findRootEntity(entity);
                        FormHelper.setPropertyValue(entityForm.getField("primaryKeyJoinColumnName"), baseProject ? "ID" : topEntity.getClassName().toUpperCase() + "_ID");
                        AbstractSelect referencedColField = (AbstractSelect) entityForm.getField("primaryKeyReferencedColumnName");
                        referencedColField.removeAllItems();
                        List<String> keyColumns = collectPrimaryKeyColumns(entity.getParent());
                        for (String keyColumn : keyColumns)
                            referencedColField.addItem(keyColumn);
                        // Here "ID" is selected whatever ancestor sits between this entity and the
                        // root.
                        referencedColField.setValue("ID");
                        FormHelper.setPropertyValue(entityForm.getField("table"), entityUtils.generateTableName(entity.getClassName(), project));
                        break;
                }
            }
        }
        // A field hidden, read-only or disabled by earlier steps is left untouched, and so is a
        // non-empty value.
        Field tableField = entityForm.getField("table");
        if (tableField.isVisible() && !tableField.isReadOnly() && tableField.isEnabled() && Strings.isNullOrEmpty((String) tableField.getValue())) {
            FormHelper.setPropertyValue(tableField, entityUtils.generateTableName(entity.getClassName(), project));
        }
    }

    /**
     * Returns the upper-cased key column names offered for a JOINED child, sorted alphabetically.
     * A null parent gives an empty list.
     */
    private List<String> collectPrimaryKeyColumns(EntityModel parent) {
        List<String> keyColumns = new LinkedList<>();
        // The root is looked up before the null check on parent.
        EntityModel topEntity = entityUtils.findRootEntity(parent);
        if (parent != null) {

            EntityModel persistentEntity = parent;
            // A non-persistent parent is replaced by its nearest persistent ancestor, which can be
            // null and then yields no columns.
            if (!persistentEntity.isPersistentEntity()) {
                persistentEntity = entityUtils.findPersistentAncestor(persistentEntity);
            }
            if (persistentEntity != null) {
                // When the persistent entity is the root, the key columns are its attributes whose
                // type class name is "UUID" or which are ids. Example: "id" and "uuid" give ["ID",
                // "UUID"]. Below the root, the only column is that entity's join column name, when
                // set.
                if (topEntity == persistentEntity) {
                    List<AttributeModel> attributes = persistentEntity.getAllAttributes();
                    for (AttributeModel attribute : attributes) {
                        if (attribute.getType().getClassName().equals("UUID") || attribute.isId()) {
                            keyColumns.add(attribute.getName().toUpperCase());
                        }
                    }
                } else {
                    if (persistentEntity.getPrimaryKeyJoinColumnName() != null) {
                        keyColumns.add(persistentEntity.getPrimaryKeyJoinColumnName().toUpperCase());
                    }
                }
            }
            // Sorting happens only for a non-null parent. The empty list needs no sorting.
            Collections.sort(keyColumns);
        }
        return keyColumns;
    }

    /**
     * A snapshot of the current rows in container order. It is unmodifiable and does not follow
     * later container changes.
     */
    final List<AttributeModel> getAttributeBeans() {
        List<AttributeModel> result = new ArrayList<>();
        for (Integer itemId : attributeContainer.getItemIds()) {
            result.add(attributeContainer.getItem(itemId).getBean());
        }
        return Collections.unmodifiableList(result);
    }

    private DiscriminatorType resolveDiscriminatorType(Item item) {
        DiscriminatorType discriminatorType = (DiscriminatorType) item.getItemProperty("discriminatorType").getValue();
        String discriminatorColumnName = (String) item.getItemProperty("discriminatorColumnName").getValue();
        if (discriminatorType == null) {
            if (!StringUtils.isBlank(discriminatorColumnName)) {
                discriminatorType = DiscriminatorType.STRING;
            } else {
                discriminatorType = findDiscriminatorType((EntityModel) item.getItemProperty("parent").getValue());
            }
        }
        return discriminatorType;
    }

    /**
     * Walks up from the given entity until one defines a discriminator type, counting a blank type
     * with a non-blank column name as STRING. Returns null for a null start or when no ancestor
     * qualifies. Example: a parent with no type but column "DTYPE" yields STRING.
     */
    private DiscriminatorType findDiscriminatorType(EntityModel entity) {
        EntityModel e = entity;
        DiscriminatorType result = null;
        while (e != null && result == null) {
            result = e.getDiscriminatorType();
            String discriminatorColumnName = e.getDiscriminatorColumnName();
            if (result == null && !StringUtils.isBlank(discriminatorColumnName)) {
                result = DiscriminatorType.STRING;
            }
            e = e.getParent();
        }
        return result;
    }

    /**
     * Works out whether DDL generation can apply: the table name must be non-blank and entityUtils
     * must not find an existing table of that name. Returns early when the form has no table
     * field.
     */
    private void updateGenerateDdl(boolean editorClosed) {
        Field tableField = entityForm.getField("table");
        if (tableField == null) {
            return;
        }
        String table = (String) tableField.getValue();
        boolean enabled = org.apache.commons.lang.StringUtils.isNotBlank(table);
        // The entity's imported flag is passed along to the existence check.
        enabled = enabled && !entityUtils.tableExists(project, table, entity.isImported());

        Field generateDdlField = entityForm.getField("generateDdl");
        // When the editor is open (editorClosed false), both the generateDdl value and its enabled
        // state follow the computed result.
        if (!editorClosed) {
            FormHelper.setPropertyValue(generateDdlField, enabled);
            generateDdlField.setEnabled(enabled);
        }
        // When the editor is closed, the field is only ever switched off. A blank or existing
        // table name, such as one already in the project, forces generateDdl to false and disables
        // it.
        if (editorClosed && !enabled) {
            FormHelper.setPropertyValue(generateDdlField, false);
            generateDdlField.setEnabled(false);
        }
    }

    private List<EntityModel> collectEntityCandidates(Set<EntityModel> embeddedEntities) {
        List<EntityModel> result = new ArrayList<>(project.getEntities().size());

        List<EntityModel> compatibleEntities = entityUtils.collectDescendants(project, entity);

        PrimaryKeyType primaryKeyStrategy = PrimaryKeyResolver.resolve(entity);

        EntityModel entParent = entity.getParent();
        if (entParent != null && Objects.equals("com.telsaria.cuba.core.entity.EmbeddableEntity", entParent.getFqn())) {
            result.add(entityUtils.getEmbeddableBaseEntity(project));
            return result;
        }

        if (entityUtils.isNonPersistent(entity)) {
            project.getEntities().stream()
                    .filter(f -> !f.equals(entity) && entityUtils.isNonPersistent(f) && !compatibleEntities.contains(f))
                    .forEach(result::add);
            project.getBaseProjects().forEach(p -> {
                p.getEntities(project).stream()
                        .filter(EntityUtils::isNonPersistent)
                        .filter(entity -> !p.isHidden(entity))
                        .forEach(result::add);
            });
            return result;
        }

        if (entParent != null && Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", entParent.getFqn())
                && primaryKeyStrategy == PrimaryKeyType.IDENTITY && BaseProjects.isIdentitySupported(project.getBaseProjectsGroup())) {
            result.add(PrimaryKeyResolver.findBaseEntity(PrimaryKeyType.IDENTITY, project));
            return result;
        }

        if (primaryKeyStrategy == null) {
            return result;
        }

        for (EntityModel entityDescriptor : project.getEntities()) {
            if (entityDescriptor.equals(entity)) continue;
            if (!entityDescriptor.isPersistentEntity() && !entityDescriptor.isMappedSuperclass()) continue;
            if (entityDescriptor.isEmbeddable()) continue;
            if (compatibleEntities.contains(entityDescriptor)) continue;
            if (!Objects.equals(entity.getDataStore(), entityDescriptor.getDataStore())) continue;
            if (primaryKeyStrategy != PrimaryKeyResolver.resolve(entityDescriptor)) continue;

            result.add(entityDescriptor);
        }

        List<BaseEntityModel> dataStores = new ArrayList<>();
        for (BaseProject baseProject : project.getBaseProjects()) {
            Set<BaseEntityModel> baseProjectDataStores = baseProject.getEntities(project);
            for (BaseEntityModel dataStore : baseProjectDataStores) {
                if (baseProject.isHidden(dataStore)) continue;
                if (!dataStore.isCommonDataStore() && !Objects.equals(dataStore.getDataStoreName(), entity.getDataStoreName()))
                    continue;
                if (primaryKeyStrategy != PrimaryKeyResolver.resolve(dataStore)) continue;
                dataStores.add(dataStore);
            }
        }

        List<EntityModel> allEntities = new ArrayList<>(2 * (result.size() + dataStores.size()));
        CandidateFilter filter = new CandidateFilter(this);
        //matching base project entities first, then matching project entities, then the rest
        List<EntityModel> sortedDataStores = Lists.newArrayList(Collections2.filter(dataStores, filter));
        Collections.sort(sortedDataStores);
        allEntities.addAll(sortedDataStores);

        List<EntityModel> sortedEntities = Lists.newArrayList(Collections2.filter(result, filter));
        Collections.sort(sortedEntities);
        allEntities.addAll(sortedEntities);

        List<EntityModel> sortedOtherEntities = Lists.newArrayList(Collections2.filter(result, Predicates.not(filter)));
        Collections.sort(sortedOtherEntities);
        allEntities.addAll(sortedOtherEntities);

        List<EntityModel> sortedStoreEntities = Lists.newArrayList(Collections2.filter(dataStores, Predicates.not(filter)));
        Collections.sort(sortedStoreEntities);
        allEntities.addAll(sortedStoreEntities);

        Iterator<EntityModel> entIt = allEntities.iterator();
        while (entIt.hasNext()) {
            EntityModel candidate = entIt.next();
            for (EntityModel embeddedEntity : embeddedEntities) {
                if (embeddedEntity.getClassName().equals(candidate.getClassName())) {
                    entIt.remove();
                    break;
                }
            }
        }
        return allEntities;
    }

    /**
     * Guava calls this for each AttributeEvent posted on the bus.
     */
    @Subscribe
    public void onAttributeEvent(AttributeEvent attrEvent) {
        StudioPage currPage = appContext.getCurrentPage();
        // On any page other than the entity design page, the event is ignored.
        if (currPage instanceof EntityDesignPage) {
            EntityDesignPage entDesignPage = (EntityDesignPage) currPage;
            // Only the panel that is the page's current tab reacts, so other open panels do not
            // each add the same attribute.
            if (entDesignPage.getCurrentTab() != this) return;

            AttributeModel attr = attrEvent.getAttribute();
            // An event without an attribute is ignored rather than passed to addAttributeRow,
            // which would throw.
            if (attr != null) {
                addAttributeRow(attr);
            }
        }
    }
}
