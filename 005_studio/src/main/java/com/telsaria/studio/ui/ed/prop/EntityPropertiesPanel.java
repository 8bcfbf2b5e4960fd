/*
 * Edits one entity in the studio UI with a Vaadin split view. The left side holds a property form
 * bound to the entity and a table of its attributes; the right side shows an
 * AttributePropertiesPanel for the selected editable attribute. activate binds the form to a
 * BeanItem of the entity and rebuilds the attrs container from the entity's attributes. Add, copy,
 * delete and move then work on that container, while per-attribute panels are built lazily and
 * cached. commit pushes the form and every cached panel into the model, checks names, writes the
 * table order back into the entity, regenerates source and renames columns inside indexes from the
 * change events kept per attribute. Form-field listeners keep the inheritance, data-store, DDL and
 * interface fields consistent, stay quiet through the activating flag while activate loads values,
 * and compare against entityPrev, which holds the previous parent, table and discriminator column.
 */
package com.telsaria.studio.ui.ed.prop;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.Implementation;
import com.telsaria.studio.backend.ed.ImplementationGenerator;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.AddEntityAttributeToEditedEntityEvent;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.events.AttributeRemoveEvent;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.EntityFqnChangeEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DbIdentifierHelper;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Index;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.annotation.AnnotationDefaults;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.discriminator.EditorCloseListener;
import com.telsaria.studio.ui.discriminator.ReloadClickListener;
import com.telsaria.studio.ui.discriminator.SequentialIdResolver;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.ed.DbIdentifierLengthValidator;
import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.ed.EntityDesignPanel;
import com.telsaria.studio.ui.ed.RelatedAttributeRemover;
import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.ui.ed.attr.CreateAttributeWindow;
import com.telsaria.studio.ui.ed.attr.CustomBeanContainer;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.AbstractBeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.AbstractStringValidator;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;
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
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor registers the panel on the event bus and disposePage unregisters it; between the
 * two, each activate(entity) rebinds the same form, table and buttons to the given entity, so
 * entity and attrs stay null until the first activate.
 */
public class EntityPropertiesPanel extends VerticalLayout implements EntityDesignPanel {

    protected App app;
    protected Project project;
    protected EventEngine eventEngine;
    protected PageContainer pageContainer;
    protected Messages msg;

    protected Entity entity;
    /**
     * Built with no item, so it has no fields until activate gives it a BeanItem; its
     * FormFieldFactory attaches the listeners that call back into this panel.
     */
    protected EntityPropertiesForm form;

    public Table attributesTable;
    /**
     * Working copy of the attribute list in display order, used as the table's data source;
     * replaced by a new container in every activate and after every successful commit, so item ids
     * held from before a rebuild no longer match.
     */
    public CustomBeanContainer<Integer, EntityAttribute> attrs;
    /**
     * Attributes added in this editing session through add, copy or addNewAttrChangeEvent;
     * deleteAttribute removes an entry by identity, not by equals.
     */
    protected List<EntityAttribute> newAttrs = new ArrayList<>();
    /**
     * Not the edited entity but a holder for the previous parent, table and discriminator column,
     * so listeners can compare old and new values; activate copies the real values at its end.
     */
    protected Entity entityPrev;

    protected Logger log = LoggerFactory.getLogger(getClass());
    private final Button togglePropertiesBtn;
    protected HorizontalSplitPanel split;
    /**
     * Attribute editors cached per bean item, filled on first selection; cleared after a
     * successful commit and on deactivate so the next selection builds a fresh panel.
     */
    protected Map<BeanItem, AttributePropertiesPanel> attributePanels = new HashMap<>();
    protected EntitySourceParser entitySourceParser;
    LocMessageEditor messageEditor;
    private LocMessageLoader messageLoader;
    private RelatedAttributeRemover relatedAttributeRemover;
    /**
     * True only for the duration of activate; listeners and manageSystemAttributes check it so
     * that values loaded into the form do not set off edits such as adding interface attributes.
     */
    protected boolean activating;
    private boolean firstActivating = true;
    /**
     * Read by addAttribute as the id the next added bean will get; the SequentialIdResolver
     * created in initAttrsBeanContainer is handed this panel.
     */
    public int lastAttrsId = 0;
    public Button upButton;
    public Button downButton;
    protected Button deleteButton;
    protected Button copyButton;
    /**
     * One change event per attribute: resetAttributeChangeEventMap seeds existing attributes with
     * the last flag false, addAttribute and addNewAttrChangeEvent add new ones with true, and
     * commit collects their changes to carry column renames into indexes.
     */
    private Map<EntityAttribute, AttributeChangeEvent> attributeChangeEventMap = new HashMap<>();
    /**
     * Filled by deleteAttribute and emptied only by resetAttributeRemoveEvents; the getter hands
     * out the live list.
     */
    private List<AttributeRemoveEvent> attributeRemoveEvents = new ArrayList<>();
    /**
     * Loaded on the first selection of an editable attribute and then reused for every later
     * panel; this class never reloads it.
     */
    private Map<String, String> allStaticVars;
    /**
     * Filled by the field factory, keyed by property id (softDelete, creatable, updatable,
     * versioned, hasUuid), so checkInterface can switch a checkbox's listener off while it sets
     * the value itself.
     */
    private Map<Object, InterfaceChangeListener> interfaceChangeListenerMap = new HashMap<>();
    /**
     * Lets resetAttributeChangeEventMap run on the first activate only, so later activations keep
     * the change events gathered so far.
     */
    private boolean attributeChangeEventMapInited;
    /**
     * Computed once from the project's base projects; it decides whether discriminator fields show
     * for entities without a strategy and which primary key join column name is proposed.
     */
    private final boolean platform_6_0_plus;
    protected EntityDesignHelper entityDesignHelper;
    protected Button addButton;

    /**
     * Builds the split layout, the toggle button, the empty form and the attribute table with its
     * buttons; nothing here touches entity except through code paths that wait for activate.
     */
    public EntityPropertiesPanel(App app, Project project, EventEngine eventEngine, PageContainer pageContainer,
                                 Messages msg, EntitySourceParser entitySourceParser, LocMessageEditor messageEditor,
                                 LocMessageLoader messageLoader, RelatedAttributeRemover relatedAttributeRemover,
                                 EntityDesignHelper entityDesignHelper) {
        this.app = app;
        this.project = project;
        this.eventEngine = eventEngine;
        this.pageContainer = pageContainer;
        this.msg = msg;
        this.entitySourceParser = entitySourceParser;
        this.messageEditor = messageEditor;
        this.messageLoader = messageLoader;
        this.relatedAttributeRemover = relatedAttributeRemover;
        this.platform_6_0_plus = BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup());
        this.entityDesignHelper = entityDesignHelper;
        // A blank holder lets listeners read getParent and getTable as null before activate has
        // copied the real values.
        entityPrev = new Entity();
        // Needed for the @Subscribe handler onAddEntityAttributeToEditedEntity to receive events;
        // disposePage undoes it.
        eventEngine.register(this);
        split = new HorizontalSplitPanel();
        addComponent(split);

        setSizeFull();
        split.setSizeFull();

        // The trailing true measures the position from the second component; at 50 percent both
        // halves start equal either way.
        split.setSplitPosition(50, Sizeable.Unit.PERCENTAGE, true);

        Panel entityMainLayout = new Panel();
        entityMainLayout.setStyleName("entity-properties-layout");
        VerticalLayout entityPanelContent = new VerticalLayout();
        entityPanelContent.setMargin(new MarginInfo(false, true, true, true));
        entityPanelContent.setWidth(100, Sizeable.Unit.PERCENTAGE);
        entityMainLayout.setContent(entityPanelContent);

        togglePropertiesBtn = new StudioButton();
        togglePropertiesBtn.addStyleName("borderless");
        togglePropertiesBtn.addStyleName("toggle-entity-props");
        togglePropertiesBtn.addClickListener((Serializable & Button.ClickListener) event -> {
            // Flips visibility first, then passes the new hidden state, so a hidden form gets the
            // "show" caption with the entity name and a visible one gets "hide".
            form.setVisible(!form.isVisible());
            updateTogglePropertiesBtn(!form.isVisible());
        });
        entityPanelContent.addComponent(togglePropertiesBtn);

        // Starts in the visible state, whose caption branch does not read entity, which is still
        // null at this point.
        updateTogglePropertiesBtn(false);

        // A null item gives an empty form; the field factory creates and attaches fields only when
        // activate supplies the entity item.
        form = new EntityPropertiesForm(null);
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        entityPanelContent.addComponent(form);

        VerticalLayout attributesLayout = createAttributesLayout();
        attributesLayout.setSizeFull();
        entityPanelContent.addComponent(attributesLayout);
        // The attribute table takes all height left after the toggle button and the form.
        entityPanelContent.setExpandRatio(attributesLayout, 1);
        entityPanelContent.setHeight("100%");

        entityMainLayout.setSizeFull();
        split.setFirstComponent(entityMainLayout);
        split.setHeight("100%");
    }

    /**
     * toShow true means the form is currently hidden; that branch puts entity.toString() into the
     * caption, so it needs activate to have run.
     */
    private void updateTogglePropertiesBtn(boolean toShow) {
        if (toShow) {
            togglePropertiesBtn.setCaption(msg.format("EntityPropertiesPanel.showEntityProperties", entity.toString()));
            togglePropertiesBtn.setIcon(FontAwesome.CARET_RIGHT);
        } else {
            togglePropertiesBtn.setCaption(msg.get("EntityPropertiesPanel.hideEntityProperties"));
            togglePropertiesBtn.setIcon(FontAwesome.CARET_DOWN);
        }
    }

    /**
     * Builds the single-select, unsorted attribute table, whose selection drives the right-hand
     * editor and the enabled state of the copy, delete, up and down buttons.
     */
    private VerticalLayout createAttributesLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        attributesTable = new Table();
        attributesTable.addStyleName("non-selectable");
        attributesTable.setSizeFull();
        attributesTable.setCaption("Attributes");
        attributesTable.setSortEnabled(false);
        attributesTable.setSelectable(true);
        attributesTable.setMultiSelect(false);
        attributesTable.setImmediate(true);
        attributesTable.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                Object value = event.getProperty().getValue();
                // Only attributes passing isEditableAttr get an editor; selecting a system, id,
                // plain transient or unknown-type row takes the branch that clears the right side.
                if (value != null && isEditableAttr(attrs.getItem(value).getBean())) {
                    BeanItem<EntityAttribute> selected = attrs.getItem(value);
                    AttributePropertiesPanel attributePanel = attributePanels.get(selected);
                    // Panels are created on first selection and cached; a cached one is only
                    // re-activated, so edits made in it survive switching rows until commit or
                    // deactivate clears the cache.
                    if (attributePanel == null) {
                        // The panel gets the attribute's name from before any rename in this
                        // session, found through its pending change event.
                        String initName = getAttrInitName(selected.getBean());
                        // Loaded lazily on the first editable selection and reused for every later
                        // panel.
                        if (allStaticVars == null) {
                            allStaticVars = entityDesignHelper.getAllStaticVars(entity);
                        }

                        attributePanel = new AttributePropertiesPanel(app, project, msg, eventEngine, entity,
                                selected, messageEditor, messageLoader, newAttrs, getActualAttrs(),
                                allStaticVars, initName, entityDesignHelper, false);
                        attributePanel.setDebugIdFields("");
                        attributePanels.put(selected, attributePanel);
                    } else {
                        attributePanel.activate();
                    }
                    attributePanel.setSizeFull();
                    split.setSecondComponent(attributePanel);
                    // Up and down follow position: the first row disables up, the last disables
                    // down, and a single-row table disables both.
                    upButton.setEnabled(!attrs.isFirstId(value));
                    downButton.setEnabled(!attrs.isLastId(value));
                    deleteButton.setEnabled(true);
                    copyButton.setEnabled(true);
                    // When other entities use this one as primary key, the panel still opens but
                    // its property form is locked; false suppresses the notification that button
                    // handlers show.
                    if (!checkModifyAttributes(false)) {
                        attributePanel.setPropsFormReadOnly(true);
                    }
                } else {
                    if (split.getSecondComponent() != null) {
                        split.removeComponent(split.getSecondComponent());
                    }
                    // Non-editable rows can still be moved, so up and down depend only on
                    // position; copy and delete stay off for them.
                    upButton.setEnabled(value != null && !attrs.isFirstId(value));
                    downButton.setEnabled(value != null && !attrs.isLastId(value));
                    deleteButton.setEnabled(false);
                    copyButton.setEnabled(false);
                }
            }
        });
        // Non-editable rows get the "muted" style, matching the rows that open no editor.
        attributesTable.setCellStyleGenerator((Serializable & Table.CellStyleGenerator) (source, itemId, propertyId) -> {
            if (!isEditableAttr(attrs.getItem(itemId).getBean())) {
                return "muted";
            }
            return "";
        });

        layout.addComponent(attributesTable);

        createButtonsPanels(layout);

        layout.setExpandRatio(attributesTable, 1.0f);
        return layout;
    }

    /**
     * Returns the name the attribute had before being renamed in this session, or its current name
     * when there is no event or no name change; e.g. renamed "title" to "caption" gives "title".
     */
    @Nullable
    private String getAttrInitName(EntityAttribute selectedAttr) {
        AttributeChangeEvent attributeChangeEvent = null;
        // A linear scan with Objects.equals finds the event without relying on the key's hashCode
        // staying what it was when the entry was put.
        for (Map.Entry<EntityAttribute, AttributeChangeEvent> entry : attributeChangeEventMap.entrySet()) {
            if (Objects.equals(selectedAttr, entry.getKey())) {
                attributeChangeEvent = entry.getValue();
                break;
            }
        }
        if (attributeChangeEvent == null) {
            return selectedAttr.getName();
        }

        Changes changes = attributeChangeEvent.getChanges();
        if (changes.isChanged("name")) {
            return (String) changes.getPrev("name");
        } else {
            return selectedAttr.getName();
        }
    }

    /**
     * Puts New, Copy and Delete on the left and Up and Down on the right, all 65 pixels wide;
     * every button but New starts disabled until a row is selected.
     */
    private void createButtonsPanels(AbstractOrderedLayout layout) {
        final HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setWidth("100%");

        final int buttonWidth = 65;

        HorizontalLayout left = new HorizontalLayout();
        left.setWidthUndefined();
        left.setSpacing(true);
        buttonsLayout.addComponent(left);
        buttonsLayout.setComponentAlignment(left, Alignment.MIDDLE_LEFT);
        {
            addButton = createAddAttributeButton(msg.get(Messages.Common.NEW));
            addButton.setWidth(buttonWidth, Sizeable.Unit.PIXELS);
            addButton.setDescription("Ctrl+\\");
            left.addComponent(addButton);

            copyButton = createCopyAttributeButton(msg.get(Messages.Common.COPY));
            copyButton.setWidth(buttonWidth, Sizeable.Unit.PIXELS);
            copyButton.setEnabled(false);
            left.addComponent(copyButton);

            deleteButton = createDeleteAttributeButton(msg.get(Messages.Common.DELETE));
            deleteButton.setWidth(buttonWidth, Sizeable.Unit.PIXELS);
            deleteButton.setEnabled(false);
            left.addComponent(deleteButton);
        }

        HorizontalLayout right = new HorizontalLayout();
        right.setWidthUndefined();
        right.setSpacing(true);
        buttonsLayout.addComponent(right);
        buttonsLayout.setComponentAlignment(right, Alignment.BOTTOM_RIGHT);
        {
            upButton = createMoveUpAttributeButton(msg.get("up"));
            upButton.setWidth(buttonWidth, Sizeable.Unit.PIXELS);
            upButton.setEnabled(false);
            right.addComponent(upButton);

            downButton = createMoveDownAttributeButton(msg.get("down"));
            downButton.setWidth(buttonWidth, Sizeable.Unit.PIXELS);
            downButton.setEnabled(false);
            right.addComponent(downButton);
        }

        layout.addComponent(buttonsLayout);
    }

    /**
     * Returns false when usingAsPrimaryKeyEntities finds other entities that use this one as
     * primary key; with showWarning it lists them quoted and comma-joined, e.g. Order and Item
     * become 'Order', 'Item'.
     */
    boolean checkModifyAttributes(boolean showWarning) {
        List<String> ownClassNameEntities = EntityDesignHelper.usingAsPrimaryKeyEntities(entity, project);
        if (!ownClassNameEntities.isEmpty()) {
            if (showWarning) {
                String entitiesValue = ownClassNameEntities.stream().map(s -> "'" + s + "'").collect(Collectors.joining(", "));
                app.showWrapNotification(msg.format("EntityPropertiesPanel.modifyCompEmbeddedKey", entitiesValue));
            }
            return false;
        }

        return true;
    }

    /**
     * Moves the selected row one place down by removing it and re-inserting the same bean under
     * the same item id, so the table selection stays on it.
     */
    private Button createMoveDownAttributeButton(String caption) {
        Button downButton = new StudioButton(caption);
        downButton.setWidthUndefined();
        downButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                Integer selectedAttrId = (Integer) attributesTable.getValue();
                if (selectedAttrId != null && checkModifyAttributes(true)) {
                    EntityAttribute selected = attrs.getItem(selectedAttrId).getBean();
                    if (attrs.isLastId(selectedAttrId)) {
                        return;
                    }
                    int index = attrs.indexOfId(selectedAttrId);
                    attrs.removeItem(selectedAttrId);
                    attrs.addItemAt(index + 1, selectedAttrId, selected);
                    // index is the position before the move; with 4 rows, moving index 2 lands on
                    // 3, the last place, and 2 equals size minus 2, so down is disabled.
                    if (index == attrs.size() - 2) {
                        downButton.setEnabled(false);
                    }
                    // Holds for every row that is not last, so up is enabled after any move down.
                    if (index <= attrs.size() - 2) {
                        upButton.setEnabled(true);
                    }
                }
            }
        });
        return downButton;
    }

    /**
     * Mirror of move-down: the same bean and item id are re-inserted one place higher.
     */
    private Button createMoveUpAttributeButton(String caption) {
        Button upButton = new StudioButton(caption);
        upButton.setWidthUndefined();
        upButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                Integer selectedAttrId = (Integer) attributesTable.getValue();
                if (selectedAttrId != null && checkModifyAttributes(true)) {
                    EntityAttribute selected = attrs.getItem(selectedAttrId).getBean();
                    if (attrs.isFirstId(selectedAttrId)) {
                        return;
                    }
                    int index = attrs.indexOfId(selectedAttrId);
                    attrs.removeItem(selectedAttrId);
                    attrs.addItemAt(index - 1, selectedAttrId, selected);
                    // Moving index 1 puts the row first, so up is disabled; e.g. rows A, B, C with
                    // B selected become B, A, C.
                    if (index == 1) {
                        upButton.setEnabled(false);
                    }
                    if (index >= 1) {
                        downButton.setEnabled(true);
                    }
                }
            }
        });
        return upButton;
    }

    /**
     * Before deleting, finds other attributes whose meta-property related properties name the
     * selected one and asks for confirmation listing them; with none, deletion is immediate.
     */
    private Button createDeleteAttributeButton(String caption) {
        Button deleteButton = new StudioButton(caption);
        deleteButton.setWidthUndefined();
        deleteButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                final Integer selected = (Integer) attributesTable.getValue();
                if (selected != null && checkModifyAttributes(true)) {
                    final BeanItem<EntityAttribute> selectedBeanItem = attrs.getItem(selected);
                    final EntityAttribute selectedAttr = selectedBeanItem.getBean();

                    // E.g. a meta property fullName that relates to firstName makes deleting
                    // firstName ask first, naming fullName in the message.
                    List<String> relatedAttrNames = entity.getAttributes()
                            .stream()
                            .filter(attribute -> attribute.getMetaPropertyRelatedProperties()
                                    .contains(selectedAttr.getName()))
                            .map(Attribute::getName)
                            .collect(Collectors.toList());
                    if (relatedAttrNames.isEmpty()) {
                        deleteAttribute(selected, selectedBeanItem);
                    } else {
                        app.showConfirmDialog(
                                msg.format("EntityPropertiesPanel.deleteRelatedAttribute", Joiner.on(", ").join(relatedAttrNames)),
                                confirmed -> {
                                    if (confirmed) {
                                        deleteAttribute(selected, selectedBeanItem);
                                    }
                                }
                        );
                    }
                }
            }
        });
        return deleteButton;
    }

    /**
     * Removes the row and cached panel, then strips the attribute from newAttrs, the name pattern,
     * indexes and the entity's own list at once, not at commit, and records a remove event.
     */
    void deleteAttribute(Integer selected, BeanItem<EntityAttribute> selectedBeanItem) {
        attributePanels.remove(selectedBeanItem);
        attrs.removeItem(selected);
        // With a null bean item only the container row and any panel cached under null are
        // dropped.
        if (selectedBeanItem == null)
            return;
        removeFromCollection(newAttrs, selectedBeanItem.getBean());

        EntityAttribute selectedAttr = selectedBeanItem.getBean();
        EntityDesignHelper.removeAttributeFromNamePattern(entity, selectedAttr.getName());
        // Indexes refer to columns, so the attribute's column is what gets removed from them.
        removeAttributeFromIndex(entity, selectedAttr.getColumn());
        // The entity's own list changes right away, so later lookups through entity.getAttribute
        // no longer find it.
        entity.getAttributes().remove(selectedAttr);
        if (split.getSecondComponent() != null) {
            split.removeComponent(split.getSecondComponent());
        }
        // The related-attribute dialog comes after the attribute is gone from the entity.
        if (relatedAttributeRemover.isRelatedAttributeExists(entity, selectedAttr)) {
            relatedAttributeRemover.showDeleteRelatedAttributeDialog(entity, selectedAttr);
        }
        // May ask to delete the id attribute of a reference into another data store, which
        // re-enters this method for that row.
        processDeletePersistRelatedIdAttr(selectedAttr);

        attributeRemoveEvents.add(new AttributeRemoveEvent(selectedAttr, this, null));
        // The data-store field's enabled state depends on hasClassAttrs, which reads the container
        // that just changed.
        updateDataStoreField();

        // Nothing is selected after the row is gone, so every selection-bound button is turned
        // off.
        setEnabledDeleteButton(false);
        upButton.setEnabled(false);
        downButton.setEnabled(false);
        copyButton.setEnabled(false);
    }

    /**
     * Rewrites every index and unique constraint without the given column, matched through
     * DbIdentifierHelper.compareIdentifier; e.g. columns CODE, NAME with NAME removed become CODE,
     * and an index left with no column stays as an empty set.
     */
    public void removeAttributeFromIndex(Entity entity, String columnName) {
        List<Index> allIndexes = new ArrayList<>(entity.getIndexes());
        allIndexes.addAll(entity.getUniqueConstraints());
        for (Index index : allIndexes) {
            // A LinkedHashSet keeps the remaining columns in their original order.
            LinkedHashSet<String> newAttributes = index.getAttributes()
                    .stream()
                    .filter(idxColumnName -> !DbIdentifierHelper.compareIdentifier(idxColumnName, columnName))
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            index.setAttributes(newAttributes);
        }
    }

    /**
     * Handles a deleted meta-property reference that points to an entity in a different, non-blank
     * data store through exactly one related property, and offers to delete that related id
     * attribute as well.
     */
    private void processDeletePersistRelatedIdAttr(EntityAttribute selectedAttr) {
        if (selectedAttr.getMetaPropertyRelatedProperties().size() != 1 || !(selectedAttr.getType() instanceof Entity)) {
            return;
        }

        Entity attrType = (Entity) selectedAttr.getType();
        // A blank or equal data store means the reference is local, so there is no separate id
        // attribute to offer.
        if (StringUtils.isBlank(attrType.getDataStoreName())
                || attrType.getDataStoreName().equals(entity.getDataStoreName())) {
            return;
        }

        String relatedIdAttrName = selectedAttr.getMetaPropertyRelatedProperties().iterator().next();
        final EntityAttribute relatedIdAttr = entity.getAttribute(relatedIdAttrName);
        if (relatedIdAttr == null) {
            return;
        }

        app.showConfirmDialog(
                msg.format("RelatedAttributeRemover.dialogMessage", entity.getName(), relatedIdAttrName),
                confirmed -> {
                    // Boolean.TRUE.equals treats a null answer as no.
                    if (Boolean.TRUE.equals(confirmed)) {
                        // Looks the related attribute up by name in the container and deletes only
                        // the first match.
                        for (Integer itemId : attrs.getItemIds()) {
                            BeanItem<EntityAttribute> beanItem = attrs.getItem(itemId);
                            if (beanItem != null && Objects.equals(relatedIdAttrName, beanItem.getBean().getName())) {
                                deleteAttribute(itemId, beanItem);
                                break;
                            }
                        }
                    }
                });
    }

    private void setEnabledDeleteButton(boolean b) {
        deleteButton.setEnabled(b);
    }

    /**
     * Clicks go to a ReloadClickListener built with this panel, not to addNewAttribute directly.
     */
    private Button createAddAttributeButton(String caption) {
        Button addButton = new StudioButton(caption);
        DebugIdHelper.setDebugId(addButton, "ENTITIES_PROP_NEW_ATTR_BTN");
        addButton.setWidthUndefined();
        addButton.addClickListener(new ReloadClickListener(this));
        return addButton;
    }

    /**
     * Opens a modal CreateAttributeWindow for a fresh attribute; EditorCloseListener is given this
     * panel to handle the close.
     */
    public void addNewAttribute() {
        if (!checkModifyAttributes(true))
            return;

        final String windowCaption = msg.get("EntityPropertiesPanel.createAttributeCaption");

        EntityAttribute newAttribute = new EntityAttribute();
        // New attributes start with embedded parameters not allowing null.
        newAttribute.setEmbeddedParamNullAllowed(false);

        CreateAttributeWindow createAttributeWindow = new CreateAttributeWindow(app, project, msg, eventEngine,
                messageEditor, messageLoader, entity, newAttribute, windowCaption,
                false, newAttrs, getActualAttrs());

        createAttributeWindow.addCloseListener(new EditorCloseListener(this));
        createAttributeWindow.setModal(true);

        UI.getCurrent().addWindow(createAttributeWindow);
        createAttributeWindow.focus();
    }

    /**
     * Inserts the attribute right after the selected row when afterSelected is true and the
     * selection resolves to an item, otherwise appends it, then selects it and records it as new.
     */
    public void addAttribute(EntityAttribute attr, boolean afterSelected) {
        if (attr != null) {
            // Read before the bean is added, so newId is the value lastAttrsId holds at that
            // moment.
            int newId = lastAttrsId;
            Integer selectedAttrId = (Integer) attributesTable.getValue();
            BeanItem<EntityAttribute> newBeanItem;
            if (afterSelected && selectedAttrId != null && attrs.getItem(selectedAttrId) != null) {
                newBeanItem = attrs.addBeanAfter(selectedAttrId, attr);
            } else {
                newBeanItem = attrs.addBean(attr);
            }
            // Selecting fires the table's value change listener at once, which for an editable
            // attribute creates and caches its panel, so the lookup below can find it.
            attributesTable.setValue(newId);
            newAttrs.add(attr);
            // The true flag marks the event as belonging to a new attribute, unlike the false used
            // in resetAttributeChangeEventMap.
            attributeChangeEventMap.put(attr, new AttributeChangeEvent(attr, this, null, true));
            AttributePropertiesPanel newAttributePanel = attributePanels.get(newBeanItem);
            if (newAttributePanel != null) {
                newAttributePanel.checkNotNullAnnotation();
            }
        } else {
            // A null attribute here means the create window committed without one, which this
            // method treats as a broken state.
            throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");
        }
    }

    /**
     * Same bookkeeping as addAttribute for an attribute put into the container some other way:
     * listed as new and given a change event flagged true.
     */
    public void addNewAttrChangeEvent(EntityAttribute attribute) {
        newAttrs.add(attribute);
        attributeChangeEventMap.put(attribute, new AttributeChangeEvent(attribute, this, null, true));
    }

    private Button createCopyAttributeButton(String caption) {
        Button copyButton = new StudioButton(caption);
        copyButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                Integer selected = (Integer) attributesTable.getValue();
                if (selected != null && checkModifyAttributes(true)) {
                    final BeanItem<EntityAttribute> selectedBeanItem = attrs.getItem(selected);
                    copyAttribute(selectedBeanItem.getBean());
                }
            }
        });
        return copyButton;
    }

    /**
     * Copies every property, then gives the copy a free name and a column generated from that
     * name, mapping type, cardinality, type, owner flag and project, and inserts it after the
     * selected row.
     */
    private void copyAttribute(EntityAttribute sourceAttr) {
        EntityAttribute attribute = new EntityAttribute().copyFrom(sourceAttr);

        String name = generateAttrName(sourceAttr.getName());

        String columnName = EntityDesignHelper.generateAttributeColumnName(name, attribute.getMappingType(),
                attribute.getCardinality(), attribute.getType(), attribute.isOwner(), project);

        attribute.setName(name);
        attribute.setColumn(columnName);

        addAttribute(attribute, true);
    }

    /**
     * Appends "Copy", then numbers from 1 while the name is taken: title gives titleCopy, then
     * titleCopy1, titleCopy2 and so on.
     */
    private String generateAttrName(String sourceName) {
        String name = sourceName + "Copy";
        int i = 1;
        while (nameIsUsed(name)) {
            name = sourceName + "Copy" + (i++);
        }
        return name;
    }

    /**
     * Exact, case-sensitive comparison against the container's attributes only, so inherited
     * attribute names are not checked here.
     */
    private boolean nameIsUsed(String name) {
        for (Integer i : attrs.getItemIds()) {
            EntityAttribute ea = attrs.getItem(i).getBean();
            if (name.equals(ea.getName()))
                return true;
        }
        return false;
    }

    /**
     * Removes every element identical (==) to item; an element that is only equal to it stays.
     */
    private void removeFromCollection(Collection collection, Object item) {
        for (Iterator iterator = collection.iterator(); iterator.hasNext(); )
            if (iterator.next() == item)
                iterator.remove();
    }

    /**
     * Returns the live list, so callers see later additions and deletions.
     */
    public List<EntityAttribute> getNewAttrs() {
        return newAttrs;
    }

    @Override
    public void activate(Entity entity) {
        activating = true;
        this.entity = entity;
        BeanItem<Entity> item = new BeanItem<>(entity);

        // These ids decide which fields exist; their grid position comes from attachField, not
        // from this order.
        form.setItemDataSource(item, Arrays.asList("className", "packageName", "name", "dataStore", "table", "generateDdl",
                "creatable", "hasUuid", "updatable", "dbView", "softDelete", "versioned", "replaceParent", "mappedSuperclass",
                "inheritanceType", "discriminatorColumnName", "discriminatorType",
                "parent", "discriminator", "primaryKeyJoinColumnName", "primaryKeyReferencedColumnName"));
        // The container must be rebuilt before the table is pointed at it below.
        initAttrsBeanContainer(entity);

        form.setImmediate(true);

        initAttributesTableDatasource();

        // Only the first activation seeds change events, so switching away and back keeps renames
        // recorded before.
        if (!attributeChangeEventMapInited) {
            resetAttributeChangeEventMap();
            attributeChangeEventMapInited = true;
        }

        // A class name absent from the project's entities marks a new entity; the result only
        // clears firstActivating.
        boolean isNewEntity = true;
        for (Entity e : project.getEntities()) {
            if (e.getClassName().equals(entity.getClassName())) {
                isNewEntity = false;
                break;
            }
        }
        if (isNewEntity && firstActivating) {
            firstActivating = false;
        }

        attributesTable.focus();

        // Hides the data-store field when there is nothing to choose: a persistent entity with
        // exactly one RDBMS store, or a non-persistent one with no custom store; this method never
        // shows it again.
        if ((EntityDesignHelper.isPersistent(entity) && DataStore.getAllRdbms(project).size() == 1) ||
                (!EntityDesignHelper.isPersistent(entity) && DataStore.getAllCustom(project).isEmpty())) {
            setFormFieldVisible(form.getField("dataStore"), false);
        }
        initInheritanceFields();
        initInheritanceTypeOptions();
        initMappedSuperclassField();

        updateDataStoreField();
        // With true, a stored generateDdl is kept when table and view allow DDL and is forced off
        // only when they do not.
        updateGenerateDdlField(true);

        // The snapshot is taken after all field setup, so later listeners compare against the
        // values as loaded.
        entityPrev.setParent(entity.getParent());
        entityPrev.setTable(entity.getTable());
        entityPrev.setDiscriminatorColumnName(entity.getDiscriminatorColumnName());

        activating = false;
    }

    /**
     * E.g. a transient meta property is editable, a transient non-meta attribute is not, and
     * system, id and unknown-type attributes never are.
     */
    private boolean isEditableAttr(EntityAttribute attr) {
        return !attr.isSystem() && !attr.isId() && (!attr.isTransient() || attr.isMetaProperty())
                && !attr.isUnknownType();
    }

    @Override
    public boolean commit(Entity entity) {
        try {
            form.commit();
            for (Map.Entry<BeanItem, AttributePropertiesPanel> attributePanel : attributePanels.entrySet()) {
                attributePanel.getValue().commit();
            }
            // The cache is emptied only after every panel committed; on a validation error the
            // panels stay so the user's input is kept.
            attributePanels.clear();

        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }

        // Every interface flag the parent already reports through its ...Ex getter is cleared on
        // this entity.
        Entity parent = entity.getParent();
        if (parent != null) {
            if (parent.isUpdatableEx())
                entity.setUpdatable(false);
            if (parent.isCreatableEx())
                entity.setCreatable(false);
            if (parent.isHasUuidEx())
                entity.setHasUuid(false);
            if (parent.isVersionedEx())
                entity.setVersioned(false);
            if (parent.isSoftDeleteEx())
                entity.setSoftDelete(false);
        }

        // Any container attribute whose name matches an inherited attribute stops the commit with
        // an "attribute exists" message.
        Set<String> inheritedAttributeNames = new HashSet<>();
        for (EntityAttribute attr : entity.getInheritedAttributes()) {
            inheritedAttributeNames.add(attr.getName());
        }

        // Must run before the beans are copied below, since it changes their transient, column and
        // mapping settings.
        commitAttrNotPersistent();

        ArrayList<EntityAttribute> attributes = new ArrayList<>(attrs.size() * 2);
        for (Integer id : attrs.getItemIds()) {
            EntityAttribute attr = attrs.getItem(id).getBean();
            if (inheritedAttributeNames.contains(attr.getName())) {
                app.showWrapNotification("Validation error", String.format(msg.get("EntityPropertiesPanel.attributeExists"), attr.getName()));
                return false;
            }
            attributes.add(attr);
        }

        // An entity whose class name equals its parent's class name is rejected.
        if (classNameEqualsParent(entity.getClassName())) {
            app.showWrapNotification("Validation error", msg.get("EntityPropertiesPanel.classNameMatchParent"));
            return false;
        }

        // The entity's attribute list becomes exactly the table's rows in table order.
        this.entity.getAttributes().clear();
        this.entity.getAttributes().addAll(attributes);

        entitySourceParser.attributesToSource(entity, true);
        // Rebuilds the container from the committed list, so the table's item ids start over.
        initAttrsBeanContainer(entity);

        for (AttributeChangeEvent changeEvent : attributeChangeEventMap.values()) {
            changeEvent.collectChanges();
            Changes attrChanges = changeEvent.getChanges();
            // A changed column is renamed in every index that used it, e.g. NAME to TITLE.
            if (attrChanges.isChanged("column")) {
                EntityDesignHelper.updateColumnInIndex((String) attrChanges.getPrev("column"),
                        (String) attrChanges.getCurr("column"), entity);
            }
        }
        // A blank discriminator column counts as "DTYPE" on both sides, so blank to DTYPE is no
        // change, while DTYPE to KIND renames the index reference and updates entityPrev.
        String prevDiscrColumn = StringUtils.isBlank(entityPrev.getDiscriminatorColumnName()) ?
                "DTYPE" : entityPrev.getDiscriminatorColumnName();
        String currDiscrColumn = StringUtils.isBlank(entity.getDiscriminatorColumnName()) ?
                "DTYPE" : entity.getDiscriminatorColumnName();
        if (!Objects.equals(prevDiscrColumn, currDiscrColumn)) {
            EntityDesignHelper.updateColumnInIndex(prevDiscrColumn, currDiscrColumn, entity);
            entityPrev.setDiscriminatorColumnName(entity.getDiscriminatorColumnName());
        }

        initAttributesTableDatasource();
        return true;
    }

    /**
     * Normalises transient attributes before commit; for a non-persistent entity every attribute
     * is first made transient and the entity not embeddable.
     */
    private void commitAttrNotPersistent() {
        // Set transient all attrs in the non-persistent entity
        boolean isNotPerParent = entity.isNonPersistent();
        if (isNotPerParent) {
            entity.setEmbeddable(false);
        }
        for (Integer id : attrs.getItemIds()) {
            EntityAttribute attr = attrs.getItem(id).getBean();

            if (isNotPerParent) {
                attr.setTransient(true);
            }

            if (!attr.isTransient()) {
                continue;
            }

            // Each transient attribute becomes a non-unique, non-persistent meta property with an
            // empty column.
            attr.setMetaProperty(true);
            attr.setUnique(false);
            attr.setPersistent(false);
            attr.setColumn("");

            // For association set restrictive value of the cardinality
            Datatype attrType = attr.getType();
            if (attrType instanceof Entity) {
                attr.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
                // A reference without collection type becomes MANY_TO_ONE and a collection becomes
                // ONE_TO_MANY.
                if (attr.getCollectionType() == null) {
                    attr.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
                } else {
                    attr.setCardinality(EntityAttribute.Cardinality.ONE_TO_MANY);
                }
            }
        }
    }

    /**
     * False when there is no parent; otherwise an exact class-name match.
     */
    private boolean classNameEqualsParent(String value) {
        Entity parent = entity.getParent();
        return parent != null && value.equals(parent.getClassName());
    }

    /**
     * A live view of the map's values, reflecting later puts and resets.
     */
    public Collection<AttributeChangeEvent> getAttributeChangeEvents() {
        return attributeChangeEventMap.values();
    }

    public Collection<AttributeRemoveEvent> getAttributeRemoveEvents() {
        return attributeRemoveEvents;
    }

    /**
     * Each rebuild gets a fresh container and a SequentialIdResolver bound to this panel, so
     * panels cached under the old bean items no longer match the new rows.
     */
    private void initAttrsBeanContainer(Entity entity) {
        attrs = new CustomBeanContainer<>(EntityAttribute.class);
        attrs.setBeanIdResolver(new SequentialIdResolver(this));
        for (EntityAttribute attr : entity.getAttributes())
            attrs.addBean(attr);
    }

    /**
     * Shows name, type and column; type is a generated column rendering the datatype's toString,
     * or nothing when the type is null.
     */
    private void initAttributesTableDatasource() {
        attributesTable.setContainerDataSource(attrs);
        attributesTable.setVisibleColumns("name", "type", "column");
        // Vaadin's Table refuses a second generated column with the same id, and this runs on
        // every activate and commit.
        attributesTable.removeGeneratedColumn("type");
        attributesTable.addGeneratedColumn("type", new Table.ColumnGenerator() {
            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                EntityAttribute attr = attrs.getItem(itemId).getBean();
                Datatype type = attr.getType();
                return type != null ? type.toString() : null;
            }
        });
    }

    /**
     * Seeds one event per attribute currently on the entity, flagged false as existing, dropping
     * every earlier event.
     */
    public void resetAttributeChangeEventMap() {
        attributeChangeEventMap.clear();
        for (EntityAttribute attribute : entity.getAttributes()) {
            attributeChangeEventMap.put(attribute, new AttributeChangeEvent(attribute, this, null, false));
        }
    }

    public void resetAttributeRemoveEvents() {
        attributeRemoveEvents.clear();
    }

    @Override
    public void deactivate() {
        // Only drops cached panels, so the next selection builds new ones from the current state.
        attributePanels.clear();
    }

    @Override
    public void openingFocus() {
        if (attributesTable != null && !attributesTable.getItemIds().isEmpty()) {
            attributesTable.focus();
            attributesTable.select(attributesTable.getItemIds().iterator().next());

        } else if (form != null && !form.getItemPropertyIds().isEmpty()) {
            for (Object propertyId : form.getItemPropertyIds()) {
                Field field = form.getField(propertyId);
                if (FormHelper.isEditable(field)) {
                    field.focus();
                    return;
                }
            }
        } else {
            focus();
        }
    }

    public void disposePage() {
        eventEngine.unregister(this);
    }

    public void initFqnField(String packageName, String className) {
        FormHelper.setPropertyValue(form.getField("className"), className);
        FormHelper.setPropertyValue(form.getField("packageName"), packageName);
    }

    /**
     * Enables the data-store choice only when the parent is empty or a base entity in the common
     * data store, and no attribute refers to a base entity outside it; does nothing before the
     * form has those fields.
     */
    public void updateDataStoreField() {
        Property parentProperty = form.getItemProperty("parent");
        Field dataStoreField = form.getField("dataStore");
        if (parentProperty == null || dataStoreField == null) {
            return;
        }

        Object parenValue = parentProperty.getValue();
        boolean enabledDataStoreField = (parenValue == null
                || (parenValue instanceof BaseEntity && ((BaseEntity) parenValue).isCommonDataStore()))
                && !hasClassAttrs();
        dataStoreField.setEnabled(enabledDataStoreField);
    }

    /**
     * True when any container attribute has a base entity type outside the common data store.
     */
    private boolean hasClassAttrs() {
        List<EntityAttribute> actualAttrs = getActualAttrs();
        for (EntityAttribute actualAttr : actualAttrs) {
            Datatype type = actualAttr.getType();
            if (type instanceof BaseEntity && !((BaseEntity) type).isCommonDataStore()) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the parent changes and a name pattern exists, removes from it every attribute name of
     * the old parent by running the removal on a copy that still has the old parent.
     */
    private void modifyNamePattern(Entity parent) {
        Entity parentPrev = entityPrev.getParent();
        if (parentPrev != null && !parentPrev.equals(parent) && !Strings.isNullOrEmpty(entity.getNamePattern())) {
            Entity copyEntity = new Entity().copyFrom(entity);
            copyEntity.setParent(parentPrev);
            for (EntityAttribute attr : parentPrev.getAllAttributes()) {
                EntityDesignHelper.removeAttributeFromNamePattern(copyEntity, attr.getName());
            }
            entity.setNamePattern(copyEntity.getNamePattern());
        }
    }

    private class TableChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // Ignored during activate; otherwise recomputes generateDdl with values forced and
            // records the new table name.
            if (activating) return;

            final String tableName = (String) event.getProperty().getValue();
            updateGenerateDdlField(false);
            entityPrev.setTable(tableName);
        }
    }

    private class DbViewChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // Ignored during activate; a changed view flag can turn DDL generation on or off.
            if (activating) return;

            updateGenerateDdlField(false);
        }
    }

    /**
     * Wraps the generated class-name field, read-only, next to an Edit button handled by
     * EditClickListener; validators, listeners, caption, width and value go to the inner field,
     * and the custom field only supplies the layout.
     */
    class EditClassNameField extends CustomField<String> {
        private Field<String> f;
        private HorizontalLayout layout = new HorizontalLayout();

        private EditClassNameField(Field f) {
            this.f = f;
            layout.setWidth("100%");
            layout.setSpacing(true);

            Button button = new StudioButton("Edit");
            button.setWidth(65, Sizeable.Unit.PIXELS);
            button.addClickListener(new EditClickListener(this, EntityPropertiesPanel.this));

            // Seeded from the entity before being locked, since a read-only field rejects new
            // values.
            this.f.setValue(entity.getClassName());
            f.setReadOnly(true);

            layout.addComponent(f);
            layout.addComponent(button);
            layout.setExpandRatio(f, 1);

            layout.setComponentAlignment(button, Alignment.BOTTOM_RIGHT);
        }

        @Override
        public boolean isReadOnly() {
            return f.isReadOnly();
        }

        @Override
        public void setReadOnly(boolean readOnly) {
            f.setReadOnly(readOnly);
        }

        @Override
        public Class<String> getType() {
            return String.class;
        }

        @Override
        public void addValidator(Validator validator) {
            f.addValidator(validator);
        }

        @Override
        public void addValueChangeListener(Property.ValueChangeListener listener) {
            f.addValueChangeListener(listener);
        }

        @Override
        public void setRequired(boolean required) {
            f.setRequired(required);
        }

        @Override
        public void setWidth(String value) {
            f.setWidth(value);
        }

        @Override
        public void setCaption(String caption) {
            f.setCaption(caption);
        }

        @Override
        public void setValue(String newValue) throws Property.ReadOnlyException {
            f.setValue(newValue);
        }

        @Override
        protected Component initContent() {
            return layout;
        }
    }

    /**
     * Checks the discriminator value against the effective discriminator type, setting the error
     * message that matches the rule being tested before returning.
     */
    private class DiscriminatorValidator extends AbstractStringValidator {
        private Item item;

        public DiscriminatorValidator(Item item) {
            super("Not valid discriminator value");
            this.item = item;
        }

        @Override
        protected boolean isValidValue(String value) {
            Entity.DiscriminatorType type = discriminatorTypeEx(item);
            // With no type anywhere in the entity or its parents there is nothing to check.
            if (type == null) {
                return true;
            }

            if (type == Entity.DiscriminatorType.INTEGER) {
                setErrorMessage(msg.get("EntityPropertiesPanel.discriminator.integerValueError"));
                try {
                    // INTEGER accepts anything Integer.valueOf parses, e.g. "12" or "-3", but not
                    // "A".
                    Integer.valueOf(value);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            } else if (type == Entity.DiscriminatorType.CHAR) {
                setErrorMessage(msg.get("EntityPropertiesPanel.discriminator.charLengthError"));
                // CHAR needs exactly one character.
                return value.length() == 1;
            } else {
                // A blank value falls back to the entity name, matching the input prompt set in
                // initInheritanceFields.
                if (StringUtils.isBlank(value)) {
                    value = (String) item.getItemProperty("name").getValue();
                }
                // STRING uses DISCIMINATOR_COLUMN_LENGTH as the limit; any other type uses
                // DISCIMINATOR_NO_ANNOTATION_COLUMN_LENGTH.
                int max = type == Entity.DiscriminatorType.STRING ? AnnotationDefaults.DISCIMINATOR_COLUMN_LENGTH
                        : AnnotationDefaults.DISCIMINATOR_NO_ANNOTATION_COLUMN_LENGTH;
                setErrorMessage(msg.format("EntityPropertiesPanel.discriminator.stringLengthError", max));
                return value == null || value.length() <= max;
            }
        }
    }

    /**
     * Trims string values in form fields
     */
    private class TrimListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            String value = (String) event.getProperty().getValue();

            if (value == null)
                return; /* null value */

            // Writing the trimmed value fires this listener again, and that second pass stops at
            // the unchanged check, so it does not loop; e.g. " Order " becomes "Order".
            String trimmed = Strings.nullToEmpty(value).trim();
            if (trimmed.equals(value))
                return; /* unchanged after trimming */

            if (event.getProperty().isReadOnly())
                return;

            FormHelper.setPropertyValue(event.getProperty(), trimmed);
        }
    }

    private class SoftDeleteChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // Passes the new soft-delete state to every cached attribute panel and refreshes their
            // on-delete-inverse fields.
            boolean value = (Boolean) event.getProperty().getValue();
            for (AttributePropertiesPanel attrPanel : attributePanels.values()) {
                attrPanel.changeSoftDelete(value, null);
                attrPanel.changeOnDeleteInverseField(null);
            }
        }
    }

    /**
     * Ties one interface checkbox to the interface's full class name and adds or removes that
     * interface's attributes when the box changes; checkInterface switches it off around its own
     * value changes.
     */
    private class InterfaceChangeListener implements Property.ValueChangeListener {

        private String fqn;
        private boolean enabled = true;

        public InterfaceChangeListener(String fqn) {
            this.fqn = fqn;
        }

        public String getFqn() {
            return fqn;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (!enabled)
                return;

            boolean value = (Boolean) event.getProperty().getValue();
            manageSystemAttributes(fqn, value);
        }
    }

    /**
     * A 4 by 16 grid: column 0 holds captions, text-like fields span columns 1 to 3, and
     * checkboxes sit in single cells of shared rows, carrying their own caption.
     */
    class EntityPropertiesForm extends Form {

        private GridLayout mainLayout;
        private boolean platform_6_3;

        public EntityPropertiesForm(BeanItem<Entity> entityItem) {
            // Without platform 6.3 there is no cell for creatable or hasUuid, and versioned moves
            // up into row 8.
            platform_6_3 = BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup());

            mainLayout = new GridLayout(4, 16);
            mainLayout.setColumnExpandRatio(1, 1);
            mainLayout.setColumnExpandRatio(2, 1);
            mainLayout.setColumnExpandRatio(3, 1);
            mainLayout.setWidth("100%");
            mainLayout.setSpacing(true);
            // Rows left empty by hidden or missing fields collapse.
            mainLayout.setHideEmptyRowsAndColumns(true);
            setLayout(mainLayout);

            // Unbuffered, so field edits go straight to the entity bean; invalid values are not
            // committed.
            setBuffered(false);
            setInvalidCommitted(false);

            setImmediate(true);
            setFormFieldFactory(new FormFieldFactory());

            setItemDataSource(entityItem);
        }

        /**
         * Places a caption label in column 0, if given, and the field across columns 1 to 3 of the
         * row.
         */
        private void attachField(@Nullable String caption, Field field, int row) {
            if (caption != null) {
                Label captionLab = new Label(caption);
                captionLab.setWidthUndefined();
                mainLayout.addComponent(captionLab, 0, row);
                mainLayout.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);
            }
            mainLayout.addComponent(field, 1, row, 3, row);
            mainLayout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);
        }

        @Override
        protected void detachField(Field field) {
            HasComponents parent = field.getParent();
            if (parent instanceof GridLayout) {
                Label captionLab = getCaptionLabel((GridLayout) parent, field);
                if (captionLab != null) {
                    ((GridLayout) parent).removeComponent(captionLab);
                }
                ((GridLayout) parent).removeComponent(field);
            } else if (parent instanceof ComponentContainer) {
                ((ComponentContainer) parent).removeComponent(field);
            }
        }

        @Override
        protected void attachField(Object propertyId, Field field) {
            // The caption key is "EntityPropertiesPanel." plus the property id, e.g.
            // EntityPropertiesPanel.table for the field in row 4.
            String caption = msg.get(String.format("EntityPropertiesPanel.%s", propertyId));

            if ("className".equals(propertyId)) {
                attachField(caption, field, 0);
            } else if ("packageName".equals(propertyId)) {
                attachField(caption, field, 1);
            } else if ("name".equals(propertyId)) {
                attachField(caption, field, 2);
            } else if ("dataStore".equals(propertyId)) {
                attachField(caption, field, 3);
            } else if ("table".equals(propertyId)) {
                attachField(caption, field, 4);
            } else if ("generateDdl".equals(propertyId)) {
                field.setCaption(caption);
                mainLayout.addComponent(field, 2, 5);
            } else if ("dbView".equals(propertyId)) {
                field.setCaption(caption);
                mainLayout.addComponent(field, 1, 5);
            } else if ("parent".equals(propertyId)) {
                attachField(caption, field, 6);
            } else if ("mappedSuperclass".equals(propertyId)) {
                field.setCaption(caption);
                mainLayout.addComponent(field, 1, 7);
            } else if ("replaceParent".equals(propertyId)) {
                field.setCaption(caption);
                mainLayout.addComponent(field, 3, 7);
            } else if ("creatable".equals(propertyId) && platform_6_3) {
                field.setCaption(caption);
                mainLayout.addComponent(field, 1, 8);
            } else if ("updatable".equals(propertyId)) {
                field.setCaption(caption);
                mainLayout.addComponent(field, 2, 8);
            } else if ("softDelete".equals(propertyId)) {
                field.setCaption(caption);
                mainLayout.addComponent(field, 3, 8);
            } else if ("versioned".equals(propertyId)) {
                field.setCaption(caption);
                // versioned takes row 9 next to hasUuid on 6.3 and later, otherwise row 8 beside
                // updatable and softDelete.
                mainLayout.addComponent(field, 1, platform_6_3 ? 9 : 8);
            } else if ("hasUuid".equals(propertyId) && platform_6_3) {
                field.setCaption(caption);
                mainLayout.addComponent(field, 3, 9);
            } else if ("inheritanceType".equals(propertyId)) {
                attachField(caption, field, 10);
            } else if ("discriminatorColumnName".equals(propertyId)) {
                attachField(caption, field, 11);
            } else if ("discriminatorType".equals(propertyId)) {
                attachField(caption, field, 12);
            } else if ("discriminator".equals(propertyId)) {
                attachField(caption, field, 13);
            } else if ("primaryKeyJoinColumnName".equals(propertyId)) {
                attachField(caption, field, 14);
            } else if ("primaryKeyReferencedColumnName".equals(propertyId)) {
                attachField(caption, field, 15);
            }
        }
    }

    private class ParentChangeListener implements Property.ValueChangeListener {
        private Item item;

        private ParentChangeListener(Item item) {
            this.item = item;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // Reacts to a new parent even during activate; only the inheritance refresh and panel
            // notifications at the end are skipped then.
            Entity parent = (Entity) event.getProperty().getValue();
            changeParent(parent);
        }

        private void changeParent(Entity parent) {
            // Read before the warnings so the null-parent check uses the flag as it was when the
            // change arrived.
            boolean mappedSuperclass = entity.isMappedSuperclass();
            // The warnings and modifyNamePattern compare against entityPrev's parent, so they must
            // run before entityPrev takes the new one.
            warningEmbeddable();
            warningBaseStringIdEntity(parent);
            modifyNamePattern(parent);
            entityPrev.setParent(parent);

            if (parent == null) {
                if (!mappedSuperclass) {
                    // Only a mapped superclass may have no parent; the field factory allows an
                    // empty choice only for those.
                    throw new IllegalStateException("Entity's superclass cannot be null");
                }
                FormHelper.setPropertyValue(item.getItemProperty("parentClassName"), null);
                FormHelper.setPropertyValue(item.getItemProperty("parentPackage"), null);
                return;

            } else {
                // Each interface checkbox is re-evaluated against the new parent: forced on and
                // locked if inherited, or locked off under a persistent parent.
                checkInterface(parent, parent.isUpdatableEx(), "updatable", form);
                checkInterface(parent, parent.isCreatableEx(), "creatable", form);
                checkInterface(parent, parent.isHasUuidEx(), "hasUuid", form);
                checkInterface(parent, parent.isVersionedEx(), "versioned", form);
                checkInterface(parent, parent.isSoftDeleteEx(), "softDelete", form);
                String parentClassname = parent.getClassName();
                FormHelper.setPropertyValue(item.getItemProperty("parentClassName"), parentClassname);
                FormHelper.setPropertyValue(item.getItemProperty("parentPackage"), parent.getPackageName());
            }

            initReplaceParent(parent);
            checkEmbeddable(parent);
            checkExtendsEntityWithTable(parent);

            if (activating)
                return;
            // An embeddable entity keeps the inheritance setup made by checkEmbeddable.
            if (entity.isEmbeddable())
                return;

            initInheritanceFields();
            initInheritanceTypeOptions();
            setInheritanceFieldsDefaultValues();
            initMappedSuperclassField();
            updateDataStoreField();

            // Cached attribute panels are told about the new parent as well.
            for (Map.Entry<BeanItem, AttributePropertiesPanel> attrPanel : attributePanels.entrySet()) {
                attrPanel.getValue().changeParent(parent, null);
            }
        }

        /**
         * From platform 6.0 on, if any ancestor declares a table, the inheritance type is fixed by
         * that ancestor: the field is cleared, disabled and shows the ancestor's type as its empty
         * choice; otherwise it is editable with no such caption.
         */
        private void checkExtendsEntityWithTable(Entity parent) {
            if (!BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup())) {
                return;
            }
            Entity closestEntityWithTable = parent;
            while (closestEntityWithTable != null && StringUtils.isBlank(closestEntityWithTable.getTable())) {
                closestEntityWithTable = closestEntityWithTable.getParent();
            }

            ComboBox inheritanceField = (ComboBox) form.getField("inheritanceType");
            if (closestEntityWithTable != null) {
                inheritanceField.setEnabled(false);
                inheritanceField.setValue(null);
                inheritanceField.setNullSelectionItemId(EntityDesignHelper.getInheritanceType(closestEntityWithTable));
            } else {
                inheritanceField.setEnabled(true);
                inheritanceField.setNullSelectionItemId(null);
            }
        }

        private void warningBaseStringIdEntity(Entity parent) {
            Entity parentPrev = entityPrev.getParent();
            // Applies only to entities with STRING id type whose parent changed from one non-null
            // value to another.
            if (IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.STRING && parentPrev != null
                    && !parentPrev.equals(parent)) {
                Entity baseStringIdEntity = IdTypeHelper.getDefaultParent(IdTypeHelper.IdType.STRING, project);
                String message;
                Consumer<Entity> consumer;

                // Switching to the default STRING-id parent without an id attribute offers to add
                // one: id, String, column ID, mandatory, length 10.
                if (parent != null && parent.equals(baseStringIdEntity)
                        && EntityDesignHelper.getIdAttributeOrNull(entity) == null) {
                    message = msg.get("EntityPropertiesPanel.warningBaseStringIdEntity");
                    consumer = (e -> {
                        EntityAttribute stringIdAttr = new EntityAttribute("id", Datatypes.BasicDatatype.String,
                                EntityAttribute.MappingType.DATATYPE, "ID");
                        stringIdAttr.setId(true);
                        stringIdAttr.setMandatory(true);
                        stringIdAttr.setLength("10");
                        attrs.addBean(stringIdAttr);
                    });

                } else if (parentPrev.equals(baseStringIdEntity)) {
                    // The message names the first id attribute found, or "id" when there is none.
                    String idAttrName = entity.getAttributes().stream().filter(EntityAttribute::isId)
                            .map(Attribute::getName).findFirst().orElse("id");
                    message = msg.format("EntityPropertiesPanel.warningNotBaseStringIdEntity", idAttrName);
                    // Leaving the default STRING-id parent offers to remove the String id
                    // attribute and the getId and setId methods from the source.
                    consumer = (e -> {
                        for (Integer id : attrs.getItemIds()) {
                            EntityAttribute attr = attrs.getItem(id).getBean();
                            if (attr.isId() && attr.getType() == Datatypes.BasicDatatype.String) {
                                attrs.removeItem(id);
                                break;
                            }
                        }
                        entitySourceParser.removeMethods(entity, ImmutableSet.of("getId", "setId"));
                    });

                } else {
                    return;
                }

                app.showOptionsDialog(msg.get("ConfirmDialog.title"), message,
                        new String[]{msg.get(Messages.Common.YES), msg.get(Messages.Common.NO)},
                        result -> {
                            // Option 0 is Yes; any other answer leaves the attributes unchanged.
                            if (result == 0) {
                                consumer.accept(entity);
                            }
                        });
            }
        }

        /**
         * Shown when the entity leaves the default embeddable parent while other entities still
         * embed it; lists them one per line in an informational dialog with no callback.
         */
        private void warningEmbeddable() {
            Entity parentPrev = entityPrev.getParent();
            // The form is unbuffered, so entity.getParent() already holds the new parent while
            // entityPrev still holds the old one.
            if (parentPrev != null && !parentPrev.equals(entity.getParent())
                    && parentPrev.equals(EntityDesignHelper.getDefaultEmbeddableEntity(project))) {
                Set<Entity> entities = EntityDesignHelper.getEntityForAttributeEmbedded(project.getEntities(), entity);
                if (entities.size() > 0) {
                    StringBuilder sb = new StringBuilder("\n");
                    for (Entity e : entities) {
                        sb.append(e.getName());
                        sb.append("\n");
                    }

                    app.showConfirmDialog(String.format(msg.get("EntityPropertiesPanel.warningEmbeddable"), sb.toString()), null);
                }
            }
        }

        /**
         * replaceParent shows only for a parent that is not a mapped superclass, not embeddable,
         * not non-persistent and not one of the project's own entities; when hidden it is reset to
         * false.
         */
        private void initReplaceParent(Entity parent) {
            boolean visible = parent != null && canReplaceParent(parent);
            setFormFieldVisible(form.getField("replaceParent"), visible);
            if (!visible) {
                FormHelper.setPropertyValue(form.getField("replaceParent"), false);
            }
        }

        private boolean canReplaceParent(Entity parent) {
            return !parent.isMappedSuperclass() && !parent.isEmbeddable()
                    && !project.getEntities().contains(parent) && !parent.isNonPersistent();
        }

        /**
         * An embeddable parent makes the entity embeddable and not persistent, clears and locks
         * table and inheritance type, clears mappedSuperclass and forces the five interface flags
         * off; leaving such a parent restores a persistent entity.
         */
        private void checkEmbeddable(Entity parent) {
            Field table = form.getField("table");
            Field inheritanceType = form.getField("inheritanceType");
            List<Field> fields = Arrays.asList(form.getField("updatable"),
                    form.getField("creatable"),
                    form.getField("hasUuid"),
                    form.getField("versioned"),
                    form.getField("softDelete"));

            if (parent.isEmbeddable() || parent.equals(EntityDesignHelper.getDefaultEmbeddableEntity(project))) {
                FormHelper.setPropertyValue(item.getItemProperty("embeddable"), true);
                FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), false);
                disable(table);
                disable(inheritanceType);
                FormHelper.setPropertyValue(item.getItemProperty("mappedSuperclass"), false);
                setFormFieldVisible(inheritanceType, false);
                for (Field f : fields) {
                    // A read-only field rejects new values, so each is unlocked, set to false,
                    // then locked; unless activating, the false values make the interface
                    // listeners remove those interfaces' attributes.
                    f.setReadOnly(false);
                    FormHelper.setPropertyValue(f, false);
                    f.setReadOnly(true);
                }
            } else if (!parent.isEmbeddable()
                    && !parent.equals(EntityDesignHelper.getDefaultEmbeddableEntity(project))
                    && entity.isEmbeddable()) {
                FormHelper.setPropertyValue(item.getItemProperty("embeddable"), false);
                FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), true);

                initInheritanceFields();
                enable(inheritanceType, false);
                setFormFieldVisible(inheritanceType, true);
            }
        }

        /**
         * Clears the field, to false for a checkbox and null otherwise, makes it optional, commits
         * and locks it.
         */
        private void disable(Field f) {
            if (f != null) {
                f.setReadOnly(false);
                f.setRequired(false);
                if (f instanceof CheckBox) {
                    FormHelper.setPropertyValue(f, false);
                } else {
                    FormHelper.setPropertyValue(f, null);
                }
                f.commit();
                f.setReadOnly(true);
            }
        }

        /**
         * Unlocks, sets required and shows the field, but leaves its enabled state as it is.
         */
        private void enable(Field f, boolean required) {
            if (f != null) {
                f.setReadOnly(false);
                f.setRequired(required);
                setFormFieldVisible(f, true);
            }
        }

        /**
         * Sets an interface checkbox from the parent, adding or removing the interface's
         * attributes directly; its listener is switched off meanwhile so they are not handled
         * twice.
         */
        private void checkInterface(Entity parent, boolean parentExImplements, Object propertyId, Form form) {
            CheckBox c = (CheckBox) form.getField(propertyId);
            InterfaceChangeListener listener = interfaceChangeListenerMap.get(propertyId);
            listener.setEnabled(false);

            c.setReadOnly(false);
            if (parentExImplements) {
                FormHelper.setPropertyValue(c, true);
                c.setReadOnly(true);
                // The parent already brings the interface, so the entity's own copies of its
                // attributes are removed.
                manageSystemAttributes(listener.getFqn(), false);

            } else {
                boolean value;
                if (parent.isPersistentEntity() || (EntityDesignHelper.getPersistentParent(parent) != null)) {
                    //don't allow to change value if parent of the entity don't extend the entity with table
                    value = false;
                    c.setReadOnly(true);
                } else {
                    // Neither inherited nor blocked by a persistent parent, the checkbox keeps the
                    // entity's own value; a null counts as off when deciding on attributes.
                    value = (Boolean) item.getItemProperty(propertyId).getValue();
                }
                FormHelper.setPropertyValue(c, value);
                manageSystemAttributes(listener.getFqn(), Boolean.TRUE.equals(value));
            }
            listener.setEnabled(true);
        }
    }

    /**
     * Returns the label in column 0 of the field's row only for fields starting at column 1;
     * checkboxes at column 1 have an empty column-0 cell, so they get null.
     */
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

    /**
     * Hides or shows the field together with its caption label, so a hidden row collapses in the
     * grid.
     */
    private void setFormFieldVisible(Field field, boolean visible) {
        field.setVisible(visible);
        GridLayout grid = (GridLayout) form.getLayout();
        Label label = getCaptionLabel(grid, field);
        if (label != null) {
            label.setVisible(visible);
        }
    }

    /**
     * Decides which of the six table and discriminator fields are visible, required and enabled,
     * from embeddable and non-persistent state, the closest persistent parent, and the entity's
     * own or nearest inherited strategy; hidden fields are cleared.
     */
    private void initInheritanceFields() {
        Set<String> visibleFields = new HashSet<>();
        Set<String> disabledFields = new HashSet<>();

        Entity closestPersistentParent = EntityDesignHelper.getPersistentParent(entity);

        if (!entity.isEmbeddable() && !entity.isNonPersistent()) {
            Entity.InheritanceType inheritanceType = entity.getInheritanceType();

            // A hierarchy root always shows table, and shows the three discriminator fields for
            // SINGLE_TABLE or JOINED, or on 6.0 and later with no type, persistent children and no
            // mapped superclass.
            if (closestPersistentParent == null) {
                visibleFields.add("table");
                if (inheritanceType == Entity.InheritanceType.SINGLE_TABLE ||
                        inheritanceType == Entity.InheritanceType.JOINED ||
                        (platform_6_0_plus && inheritanceType == null
                                && EntityDesignHelper.existPersistentChild(entity, project)
                                && !entity.isMappedSuperclass())) {
                    visibleFields.add("discriminator");
                    visibleFields.add("discriminatorColumnName");
                    visibleFields.add("discriminatorType");
                }
            } else {
                if (entity.getInheritanceType() == null) {
                    Entity parentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);
                    // No ancestor declares a strategy: table shows but is disabled, and
                    // discriminator shows only on 6.0 and later.
                    if (parentWithStrategy == null) {
                        visibleFields.add("table");
                        if (platform_6_0_plus) {
                            visibleFields.add("discriminator");
                        }
                        disabledFields.add("table");
                    } else {
                        // The inherited strategy decides: SINGLE_TABLE shows a disabled table and
                        // discriminator, JOINED adds both primary key join fields, TABLE_PER_CLASS
                        // shows only table.
                        switch (parentWithStrategy.getInheritanceType()) {
                            case SINGLE_TABLE:
                                visibleFields.add("table");
                                visibleFields.add("discriminator");
                                disabledFields.add("table");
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
                            disabledFields.add("table");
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
        } else {
            // Embeddable and non-persistent entities show only a disabled table field and no
            // inheritance type.
            visibleFields.add("table");
            disabledFields.add("table");

            Field inheritanceTypeField = form.getField("inheritanceType");
            setFormFieldVisible(inheritanceTypeField, false);
        }

        // Fields are required unless, from 6.0 on, the closest persistent parent is a base entity
        // for which a default discriminator is created.
        boolean isRequiredField = !platform_6_0_plus
                || !(closestPersistentParent instanceof BaseEntity)
                || !EntityDesignHelper.defaultDiscriminatorToCreate(closestPersistentParent, project);

        // The entity's own type, else the nearest ancestor's; null counts as STRING, so e.g. an
        // ancestor with only a discriminator column set gives STRING.
        Entity.DiscriminatorType type = entity.getDiscriminatorType() != null
                ? entity.getDiscriminatorType()
                : getParentDiscriminatorType(entity.getParent());
        boolean isStringType = type == null || type == Entity.DiscriminatorType.STRING;
        for (String visibleFormField : visibleFields) {
            Field visibleField = form.getField(visibleFormField);
            setFormFieldVisible(visibleField, true);
            // discriminator is required only for non-string types, and discriminatorType and
            // discriminatorColumnName never are.
            visibleField.setRequired(isRequiredField
                    && (!"discriminator".equals(visibleFormField) || !isStringType)
                    && !"discriminatorType".equals(visibleFormField)
                    && !"discriminatorColumnName".equals(visibleFormField));
        }

        ((TextField) form.getField("discriminator")).setInputPrompt(isStringType ? entity.getName() : null);
        // The referenced column is never required.
        form.getField("primaryKeyReferencedColumnName").setRequired(false);

        // Fields made visible above are removed from the set here, so the hidden pass below hides
        // and clears them again for a mapped superclass.
        if (entity.isMappedSuperclass()) {
            visibleFields.remove("discriminator");
            visibleFields.remove("primaryKeyJoinColumnName");
            visibleFields.remove("primaryKeyReferencedColumnName");
            disabledFields.add("table");
        }

        List<String> inheritanceFields = Arrays.asList("table", "discriminator", "discriminatorColumnName",
                "discriminatorType", "primaryKeyReferencedColumnName", "primaryKeyJoinColumnName");

        ArrayList<String> hiddenFields = new ArrayList<>(inheritanceFields);
        hiddenFields.removeAll(visibleFields);
        for (Object hiddenField : hiddenFields) {
            // The value is cleared before the field is made optional: "" while still required,
            // null otherwise.
            FormHelper.setPropertyValue(form.getField(hiddenField), form.getField(hiddenField).isRequired() ? "" : null);
            setFormFieldVisible(form.getField(hiddenField), false);
            form.getField(hiddenField).setRequired(false);
        }

        // A cleared type lets the parent's discriminator type apply.
        if (hiddenFields.contains("discriminatorType")) {
            // Reset value to apply default value from parent
            FormHelper.setPropertyValue(form.getField("discriminatorType"), null);
        }

        // Disabled fields are also made optional, and every other inheritance field is enabled and
        // unlocked.
        for (String disabledFormField : disabledFields) {
            form.getField(disabledFormField).setEnabled(false);
            form.getField(disabledFormField).setRequired(false);
        }

        ArrayList<String> enabledFields = new ArrayList<>(inheritanceFields);
        enabledFields.removeAll(disabledFields);

        for (String enabledField : enabledFields) {
            form.getField(enabledField).setEnabled(true);
            form.getField(enabledField).setReadOnly(false);
        }
    }

    /**
     * JOINED and TABLE_PER_CLASS are offered only when the parent is empty, non-persistent or a
     * project entity; an EMBEDDED id type removes JOINED there, and a persistent base parent
     * removes both.
     */
    protected void initInheritanceTypeOptions() {
        Entity parent = entity.getParent();
        ComboBox inheritanceTypeField = (ComboBox) form.getField("inheritanceType");

        if (parent == null || !parent.isPersistentEntity() || project.getEntities().contains(parent)) {
            if (IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.EMBEDDED) {
                inheritanceTypeField.removeItem(Entity.InheritanceType.JOINED);
            } else {
                if (!inheritanceTypeField.containsId(Entity.InheritanceType.JOINED)) {
                    inheritanceTypeField.addItem(Entity.InheritanceType.JOINED);
                }
                if (!inheritanceTypeField.containsId(Entity.InheritanceType.TABLE_PER_CLASS)) {
                    inheritanceTypeField.addItem(Entity.InheritanceType.TABLE_PER_CLASS);
                }
            }
        } else {
            inheritanceTypeField.removeItem(Entity.InheritanceType.JOINED);
            inheritanceTypeField.removeItem(Entity.InheritanceType.TABLE_PER_CLASS);
        }
    }

    /**
     * Fills defaults after the strategy or parent changes: discriminator column and type for a
     * root, and table or primary key join columns for a child, depending on the strategy in force.
     */
    public void setInheritanceFieldsDefaultValues() {
        Entity closestPersistentParent = EntityDesignHelper.getPersistentParent(entity);
        if (closestPersistentParent == null) {
            // A SINGLE_TABLE or JOINED root gets column DTYPE when blank and the default
            // discriminator type when none is set.
            if (entity.getInheritanceType() == Entity.InheritanceType.SINGLE_TABLE ||
                    entity.getInheritanceType() == Entity.InheritanceType.JOINED) {

                Field discriminatorColNameField = form.getField("discriminatorColumnName");
                Object discriminatorColNameValue = discriminatorColNameField.getValue();
                if (discriminatorColNameValue == null
                        || discriminatorColNameValue instanceof String
                        && StringUtils.isBlank((String) discriminatorColNameValue)) {

                    FormHelper.setPropertyValue(discriminatorColNameField, "DTYPE");
                }

                Field discriminatorTypeField = form.getField("discriminatorType");
                if (discriminatorTypeField.getValue() == null) {
                    FormHelper.setPropertyValue(discriminatorTypeField, Entity.DiscriminatorType.getDefault());
                }
            }
        } else {
            if (entity.getInheritanceType() == null) {
                Entity closestParentWithStrategy = EntityDesignHelper.getParentWithStrategy(entity);
                // Without any strategy in the hierarchy the table is cleared, unlocking it
                // briefly, and the method returns before a table name is generated.
                if (closestParentWithStrategy == null) {
                    boolean readOnly = form.getField("table").isReadOnly();
                    form.getField("table").setReadOnly(false);
                    FormHelper.setPropertyValue(form.getField("table"), null);
                    form.getField("table").setReadOnly(readOnly);
                    return;
                }
                switch (closestParentWithStrategy.getInheritanceType()) {
                    case SINGLE_TABLE:
                        FormHelper.setPropertyValue(form.getField("table"), null);
                        break;
                    case JOINED:
                        Entity hierarchyRoot = EntityDesignHelper.getHierarchyRoot(entity);
                        // From 6.0 the join column is ID; before that it is the root class name in
                        // upper case plus _ID, e.g. Vehicle gives VEHICLE_ID.
                        FormHelper.setPropertyValue(form.getField("primaryKeyJoinColumnName"),
                                platform_6_0_plus ? "ID" : hierarchyRoot.getClassName().toUpperCase() + "_ID");
                        AbstractSelect refColName = (AbstractSelect) form.getField("primaryKeyReferencedColumnName");
                        // The referenced-column choices are rebuilt from the parent, so options
                        // left from a previous parent disappear.
                        refColName.removeAllItems();
                        for (String columnName : getReferencedAttrColumnNames(entity.getParent())) {
                            // add columns of parent's with JOINED strategy
                            refColName.addItem(columnName);
                        }
                        // Directly under the root the reference is ID; deeper, it is the closest
                        // persistent parent's own join column name.
                        if (closestPersistentParent == hierarchyRoot) {
                            refColName.setValue("ID");
                        } else {
                            refColName.setValue(closestPersistentParent.getPrimaryKeyJoinColumnName());
                        }
                        break;
                }
            } else {
                switch (entity.getInheritanceType()) {
                    case SINGLE_TABLE:
                        FormHelper.setPropertyValue(form.getField("table"), null);
                        break;
                    case JOINED:
                        Entity hierarchyRoot = EntityDesignHelper.getHierarchyRoot(entity);
                        FormHelper.setPropertyValue(form.getField("primaryKeyJoinColumnName"),
                                platform_6_0_plus ? "ID" : hierarchyRoot.getClassName().toUpperCase() + "_ID");
                        AbstractSelect refColName = (AbstractSelect) form.getField("primaryKeyReferencedColumnName");
                        refColName.removeAllItems();
                        for (String columnName : getReferencedAttrColumnNames(entity.getParent())) {
                            // add columns of parent's with JOINED strategy
                            refColName.addItem(columnName);
                        }
                        // With its own JOINED strategy the entity always references ID and gets a
                        // table name generated from its class name.
                        refColName.setValue("ID");
                        FormHelper.setPropertyValue(form.getField("table"),
                                EntityDesignHelper.generateTableName(entity.getClassName(), project));
                        break;
                }
            }
        }

        // In the listeners initInheritanceFields runs first, so a disabled table, e.g. for a
        // SINGLE_TABLE child, stays empty here while an empty editable one gets a generated name.
        final Field tableField = form.getField("table");
        if (tableField.isVisible()
                && !tableField.isReadOnly()
                && tableField.isEnabled()
                && Strings.isNullOrEmpty((String) tableField.getValue())) {

            FormHelper.setPropertyValue(tableField,
                    EntityDesignHelper.generateTableName(entity.getClassName(), project));
        }
    }

    /**
     * For the nearest persistent ancestor: when it is the hierarchy root, the upper-cased names of
     * its id and UUID-typed attributes, e.g. ID and UUID; otherwise its primary key join column in
     * upper case; sorted, and empty for a null parent.
     */
    private List<String> getReferencedAttrColumnNames(Entity parent) {
        List<String> referencedAttrs = new LinkedList<>();
        // The root is taken from the parent as passed, before a non-persistent parent is swapped
        // for its persistent ancestor.
        Entity root = EntityDesignHelper.getHierarchyRoot(parent);
        if (parent != null) {
            if (!parent.isPersistentEntity()) {
                parent = EntityDesignHelper.getPersistentParent(parent);
            }
            if (parent != null) {
                if (root == parent) {
                    for (EntityAttribute attribute : parent.getAllAttributes()) {
                        if (attribute.getType().getClassName().equals("UUID") || attribute.isId()) {
                            referencedAttrs.add(attribute.getName().toUpperCase());
                        }
                    }
                } else if (parent.getPrimaryKeyJoinColumnName() != null)
                    referencedAttrs.add(parent.getPrimaryKeyJoinColumnName().toUpperCase());
            }
            Collections.sort(referencedAttrs);
        }
        return referencedAttrs;
    }

    /**
     * A read-only snapshot in table order; later container changes do not show up in it.
     */
    private List<EntityAttribute> getActualAttrs() {
        List<EntityAttribute> result = new ArrayList<>();
        for (Integer id : attrs.getItemIds()) {
            result.add(attrs.getItem(id).getBean());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * An explicit type wins; else a set column name means STRING; else the type comes from the
     * parents.
     */
    private Entity.DiscriminatorType discriminatorTypeEx(Item item) {
        Entity.DiscriminatorType type = (Entity.DiscriminatorType)
                item.getItemProperty("discriminatorType").getValue();
        String discriminatorColumnName = (String) item.getItemProperty("discriminatorColumnName").getValue();
        if (type == null) {
            if (!StringUtils.isBlank(discriminatorColumnName)) {
                type = Entity.DiscriminatorType.STRING;
            } else {
                Entity parent = (Entity)
                        item.getItemProperty("parent").getValue();
                type = getParentDiscriminatorType(parent);
            }
        }
        return type;
    }

    /**
     * Walks up to the first ancestor with a type or a non-blank column name, which counts as
     * STRING; e.g. parent with neither and grandparent with column KIND gives STRING.
     */
    private Entity.DiscriminatorType getParentDiscriminatorType(Entity parent) {
        Entity.DiscriminatorType type = null;
        while (parent != null && type == null) {
            type = parent.getDiscriminatorType();
            String discriminatorColumnName = parent.getDiscriminatorColumnName();
            if (type == null && !StringUtils.isBlank(discriminatorColumnName)) {
                type = Entity.DiscriminatorType.STRING;
            }
            parent = parent.getParent();
        }
        return type;
    }

    void updateGenerateDdlField(boolean activate) {
        Field tableField = form.getField("table");
        Field dbViewField = form.getField("dbView");
        if (tableField == null || dbViewField == null) {
            return;
        }

        String tableName = (String) tableField.getValue();
        Boolean isDbView = (Boolean) dbViewField.getValue();

        // DDL is possible only with a non-blank table and a view flag that is exactly false, so a
        // null flag counts as no; e.g. table SALES_ORDER, view false gives true.
        boolean isGenerateDdl = StringUtils.isNotBlank(tableName) && Boolean.FALSE.equals(isDbView);

        Field generateDdlField = form.getField("generateDdl");
        // Outside activate both value and enabled state follow the condition, which can switch
        // generateDdl on.
        if (!activate) {
            FormHelper.setPropertyValue(generateDdlField, isGenerateDdl);
            generateDdlField.setEnabled(isGenerateDdl);
        }

        // On activate panel set value to false only if condition is not met
        if (activate && !isGenerateDdl) {
            FormHelper.setPropertyValue(generateDdlField, false);
            generateDdlField.setEnabled(false);
        }
    }

    /**
     * Adds or removes the attributes of the given interface's implementation in the container;
     * skipped during activate, and removal matches rows by attribute name.
     */
    void manageSystemAttributes(String interfaceFqn, boolean addAttributes) {
        if (activating)
            return;

        Implementation impl =
                ImplementationGenerator.implementInterface(interfaceFqn, project, !entity.isNonPersistent());

        List<String> toRemove = new ArrayList<>();
        for (Attribute attribute : impl.getAttributes().values()) {
            if (addAttributes) {
                attrs.addBean((EntityAttribute) attribute);
            } else {
                toRemove.add(attribute.getName());
            }
        }

        // Iterates over a copy of the ids because removeItem changes the container.
        for (Integer id : new ArrayList<>(attrs.getItemIds())) {
            EntityAttribute attr = attrs.getItem(id).getBean();
            if (toRemove.contains(attr.getName())) {
                attrs.removeItem(id);
            }
        }
    }

    private class FormFieldFactory extends DefaultFieldFactory {

        @Override
        public Field createField(Item item, Object propertyId, Component uiContext) {
            Field f = super.createField(item, propertyId, uiContext);
            if ((!(f instanceof CheckBox))) {
                f.setRequired(true);
            }

            if (f instanceof AbstractTextField) {
                f.addValueChangeListener(new TrimListener());
            }

            if ("parent".equals(propertyId)) {
                // The entity itself is excluded from its own parent choices by class name.
                List<Entity> entities = getAllEntitiesSorted(Collections.singleton(entity));

                f = new ComboBox(msg.get("EntityPropertiesPanel.parent"), entities);
                ((ComboBox) f).setFilteringMode(FilteringMode.CONTAINS);

                // An empty parent is allowed only for mapped superclasses, matching
                // ParentChangeListener's null check.
                if (!entity.isMappedSuperclass()) {
                    ((ComboBox) f).setNullSelectionAllowed(false);
                    f.setRequired(true);
                }

                f.addValueChangeListener(new ParentChangeListener(item));

            } else if ("discriminator".equals(propertyId)) {
                f.addValidator(new DiscriminatorValidator(item));

            } else if ("className".equals(propertyId)) {
                Field classNameField = f;
                f = new EditClassNameField(classNameField);

            } else if ("dbView".equals(propertyId)) {
                f.addValueChangeListener(new DbViewChangeListener());

            } else if ("name".equals(propertyId)) {
                // The entity name uses a localizable field backed by MessageBundleAction instead
                // of free text entry.
                LocalizableTextField localizableTextField = new LocalizableTextField("Name", new MessageBundleAction(EntityPropertiesPanel.this, item));
                localizableTextField.setDisableButtonOnEmptyInput(true);
                localizableTextField.setTextInputAllowed(false);
                localizableTextField.setId("EntityName");
                f = localizableTextField;

                f.addValueChangeListener(new TrimListener());

            } else if ("dataStore".equals(propertyId)) {
                // Non-persistent entities choose among custom stores, others among RDBMS stores;
                // only persistent ones cannot pick an empty value.
                f = new ComboBox(msg.get("EntityPropertiesPanel.dataSource"),
                        entity.isNonPersistent() ? DataStore.getAllCustom(project) : DataStore.getAllRdbms(project));

                ((ComboBox) f).setTextInputAllowed(false);

                if (EntityDesignHelper.isPersistent(entity)) {
                    ((ComboBox) f).setNullSelectionAllowed(false);
                }

                f.addValueChangeListener(new DataStoreChangeListener());

            } else if ("packageName".equals(propertyId)) {
                f.setReadOnly(true);

            } else if ("table".equals(propertyId)) {
                // Adds a length limit on table names for two database types, 30 for ORACLE and 63
                // for POSTGRES; other types get no length check here.
                DbType dbType = project.getMainDbProperties().getType();
                if (dbType == DbType.ORACLE) {
                    f.addValidator(new DbIdentifierLengthValidator(30));
                } else if (dbType == DbType.POSTGRES) {
                    f.addValidator(new DbIdentifierLengthValidator(63));
                }
                f.addValueChangeListener(new TableNameListener(EntityPropertiesPanel.this));

            } else if ("discriminatorType".equals(propertyId)) {
                f = new ComboBox(msg.get("EntityPropertiesPanel.discriminatorType"),
                        Arrays.asList(Entity.DiscriminatorType.values()));

                ((ComboBox) f).setTextInputAllowed(false);

                f.addValueChangeListener(new DiscriminatorChangeListener(EntityPropertiesPanel.this));
            } else if ("discriminatorColumnName".equals(propertyId)) {
                // The prompt shows DTYPE, which commit and setInheritanceFieldsDefaultValues treat
                // as the value of a blank column.
                f = new TextField(msg.get("EntityPropertiesPanel.discriminatorColumnName"));
                ((TextField) f).setInputPrompt("DTYPE");

            } else if ("inheritanceType".equals(propertyId)) {
                f = new ComboBox(msg.get("EntityPropertiesPanel.inheritanceType"),
                        Arrays.asList(Entity.InheritanceType.values()));

                ((ComboBox) f).setTextInputAllowed(false);

                // An empty inheritance type shows SINGLE_TABLE as prompt, and items are captioned
                // by toString.
                f.addValueChangeListener(new InheritanceTypeChangedListener());

                ((ComboBox) f).setImmediate(true);
                ((ComboBox) f).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) f).setInputPrompt(Entity.InheritanceType.SINGLE_TABLE.toString());

            } else if ("primaryKeyJoinColumnName".equals(propertyId)) {
                // the default field is kept as is

            } else if ("primaryKeyReferencedColumnName".equals(propertyId)) {
                Entity parent = null;
                if (entity != null) {
                    parent = entity.getParent();
                }
                // Choices are computed once here from the parent at creation;
                // setInheritanceFieldsDefaultValues rebuilds them later.
                List<String> referencedAttrsNames = getReferencedAttrColumnNames(parent);
                f = new ComboBox(msg.get("EntityPropertiesPanel.primaryKeyReferencedColumnName"),
                        referencedAttrsNames);

            } else if ("mappedSuperclass".equals(propertyId)) {
                f.addValueChangeListener(new MappedSuperclassChangeListener());

            } else if ("softDelete".equals(propertyId)) {
                // softDelete gets two listeners: ToggleAllListener and the interface listener that
                // adds or removes soft-delete attributes.
                f.addValueChangeListener(new ToggleAllListener(EntityPropertiesPanel.this));

                InterfaceChangeListener softDeleteListener = new InterfaceChangeListener("com.telsaria.cuba.core.entity.SoftDelete");
                f.addValueChangeListener(softDeleteListener);
                // Stored by property id so checkInterface can switch this listener off while it
                // sets the checkbox itself.
                interfaceChangeListenerMap.put(propertyId, softDeleteListener);

            } else if ("creatable".equals(propertyId)) {
                InterfaceChangeListener creatableListener = new InterfaceChangeListener("com.telsaria.cuba.core.entity.Creatable");
                f.addValueChangeListener(creatableListener);
                interfaceChangeListenerMap.put(propertyId, creatableListener);

            } else if ("updatable".equals(propertyId)) {
                InterfaceChangeListener updatableListener = new InterfaceChangeListener("com.telsaria.cuba.core.entity.Updatable");
                f.addValueChangeListener(updatableListener);
                interfaceChangeListenerMap.put(propertyId, updatableListener);

            } else if ("versioned".equals(propertyId)) {
                InterfaceChangeListener versionedListener = new InterfaceChangeListener("com.telsaria.cuba.core.entity.Versioned");
                f.addValueChangeListener(versionedListener);
                interfaceChangeListenerMap.put(propertyId, versionedListener);

            } else if ("hasUuid".equals(propertyId)) {
                InterfaceChangeListener hasUuidListener = new InterfaceChangeListener("com.telsaria.cuba.core.entity.HasUuid");
                f.addValueChangeListener(hasUuidListener);
                interfaceChangeListenerMap.put(propertyId, hasUuidListener);
            }

            if (f instanceof AbstractField) {
                ((AbstractField) f).setImmediate(true);
            }
            if (f instanceof AbstractTextField) {
                ((AbstractTextField) f).setNullRepresentation("");
            }
            // Captions are cleared because attachField places them as labels or sets them again on
            // checkboxes.
            f.setCaption(null);
            // E.g. "Field table is required" for the table field.
            f.setRequiredError(String.format("Field %s is required\n", propertyId));
            f.setWidth("100%");

            return f;
        }

        private class InheritanceTypeChangedListener implements Property.ValueChangeListener {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                if (activating) {
                    return;
                }
                // Visibility is decided before defaults so setInheritanceFieldsDefaultValues sees
                // the fields' new visible and enabled state.
                initInheritanceFields();
                setInheritanceFieldsDefaultValues();
            }
        }

        private class MappedSuperclassChangeListener implements Property.ValueChangeListener {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                if (activating) {
                    return;
                }

                // Visibility first, then the mappedSuperclass field state, then table, name and
                // persistence defaults.
                initInheritanceFields();
                initMappedSuperclassField();
                setMappedSuperclassFieldsDefaultValues();

                boolean value = (Boolean) event.getProperty().getValue();
                // Unchecking mapped superclass also clears the meta-class flag.
                if (!value && entity.isMetaClass()) {
                    entity.setMetaClass(false);
                }

                for (AttributePropertiesPanel attributePropertiesPanel : attributePanels.values()) {
                    attributePropertiesPanel.mappedSuperClassChange(value);
                }
            }
        }

        private class DataStoreChangeListener implements Property.ValueChangeListener {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                // Rebuilds the parent choices for the new data store and fills a default parent
                // for the entity's id type when none is chosen.
                ComboBox parentField = (ComboBox) form.getField("parent");
                if (parentField == null || activating)
                    return;

                List<Entity> allEntitiesSorted = getAllEntitiesSorted(Collections.singleton(entity));

                Collection<Object> itemIds = new ArrayList<>(parentField.getItemIds());
                for (Object itemId : itemIds) {
                    // Options that are not a BaseEntity are kept as they are.
                    if (!(itemId instanceof BaseEntity)) {
                        continue;
                    }
                    // Base entities outside the common data store are dropped before the
                    // recomputed list for the new store is added.
                    if (!((BaseEntity) itemId).isCommonDataStore()) {
                        parentField.removeItem(itemId);
                    }
                }
                parentField.addItems(allEntitiesSorted);

                if (parentField.getValue() == null) {
                    parentField.setValue(IdTypeHelper.getDefaultParent(IdTypeHelper.getIdType(entity), project));
                }
            }
        }
    }

    /**
     * A mapped superclass unlocks mappedSuperclass and hides a cleared inheritance type;
     * embeddable or non-persistent entities lock mappedSuperclass and hide the type; others unlock
     * it and show the type.
     */
    private void initMappedSuperclassField() {
        if (entity.isMappedSuperclass()) {
            form.getField("mappedSuperclass").setReadOnly(false);
            Field inheritanceField = form.getField("inheritanceType");
            //reset value to null to apply inheritance default value from parent
            FormHelper.setPropertyValue(inheritanceField, null);
            setFormFieldVisible(inheritanceField, false);

        } else if (entity.isEmbeddable() || entity.isNonPersistent()) {
            form.getField("mappedSuperclass").setReadOnly(true);
            setFormFieldVisible(form.getField("inheritanceType"), false);
        } else {
            form.getField("mappedSuperclass").setReadOnly(false);
            setFormFieldVisible(form.getField("inheritanceType"), true);
        }
    }

    /**
     * Unlocks table and name, sets defaults, and restores their previous read-only state at the
     * end.
     */
    private void setMappedSuperclassFieldsDefaultValues() {
        boolean tableReadOnly = form.getField("table").isReadOnly();
        boolean nameReadOny = form.getField("name").isReadOnly();
        form.getField("table").setReadOnly(false);
        form.getField("name").setReadOnly(false);
        // A mapped superclass gets no table and no entity name and is marked non-persistent.
        if (entity.isMappedSuperclass()) {
            FormHelper.setPropertyValue(form.getField("table"), null);
            FormHelper.setPropertyValue(form.getField("name"), null);
            entity.setPersistentEntity(false);
        } else {
            Entity persistentParent = EntityDesignHelper.getPersistentParent(entity);
            // Others get a generated table name unless embeddable or under a SINGLE_TABLE
            // persistent parent, always a generated entity name, and are marked persistent.
            if (!entity.isEmbeddable()
                    && (persistentParent == null || EntityDesignHelper.getInheritanceType(persistentParent) != Entity.InheritanceType.SINGLE_TABLE)) {
                FormHelper.setPropertyValue(form.getField("table"),
                        EntityDesignHelper.generateTableName(entity.getClassName(), project));
            }
            FormHelper.setPropertyValue(form.getField("name"),
                    EntityDesignHelper.generateEntityName(entity.getClassName(), project));
            entity.setPersistentEntity(true);
        }
        form.getField("table").setReadOnly(tableReadOnly);
        form.getField("name").setReadOnly(nameReadOny);
    }

    /**
     * Lists candidate parents for the entity; the branch depends on the current parent,
     * persistence, platform version and id type, and only the id-type branch sorts and removes
     * excluded entities.
     */
    List<Entity> getAllEntitiesSorted(Set<Entity> excludedEntities) {
        List<Entity> entities = new ArrayList<>(project.getEntities().size());
        List<Entity> childEntities = EntityDesignHelper.getAllChildEntities(project, entity);

        IdTypeHelper.IdType entityIdType = IdTypeHelper.getIdType(entity);
        Entity parent = entity.getParent();
        // A parent that is the embeddable base type allows only the default embeddable entity.
        if (parent != null && Objects.equals("com.telsaria.cuba.core.entity.EmbeddableEntity", parent.getFqn())) {
            entities.add(EntityDesignHelper.getDefaultEmbeddableEntity(project));

        } else if (entity.isNonPersistent()
                && !BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup())) {
            // all non-persistent entities
            project.getEntities().stream()
                    .filter(projectEntity -> !projectEntity.equals(entity)
                            && projectEntity.isNonPersistent()
                            && !childEntities.contains(projectEntity))
                    .forEach(entities::add);

            // all non-project non-persistent entities
            project.allBaseProjects().forEach(baseProject ->
                    baseProject.getSuitableEntities(project).stream()
                            .filter(Entity::isNonPersistent)
                            .filter(baseEntity -> !baseProject.isSystemLevelEntity(baseEntity))
                            .forEach(entities::add));

        } else if (parent != null && Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", parent.getFqn())
                && entityIdType == IdTypeHelper.IdType.EMBEDDED
                && BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            // An embedded-id entity under the generic-id base, from 6.3 on, gets only the
            // embedded-id default parent.
            entities.add(IdTypeHelper.getDefaultParent(IdTypeHelper.IdType.EMBEDDED, project));

        } else if (entityIdType != null && entityIdType != IdTypeHelper.IdType.UNKNOWN) {
            for (Entity e : project.getEntities()) {
                // Project candidates have the same id type, are not this entity, embeddable or a
                // descendant, are persistent or mapped superclasses unless the entity is
                // non-persistent, and share its data store unless it is non-persistent.
                if (!e.equals(entity) && (e.isPersistentEntity() || e.isMappedSuperclass() || entity.isNonPersistent())
                        && !e.isEmbeddable()
                        && !childEntities.contains(e)
                        && (Objects.equals(entity.getDataStore(), e.getDataStore()) || entity.isNonPersistent())) {

                    IdTypeHelper.IdType baseEntityIdType = IdTypeHelper.getIdType(e);
                    if (entityIdType == baseEntityIdType) {
                        entities.add(e);
                    }
                }
            }

            List<Entity> baseEntities = new ArrayList<>();
            for (BaseProject baseProject : project.allBaseProjects()) {
                for (BaseEntity baseEntity : baseProject.getSuitableEntities(project)) {
                    // Base candidates are non-system, share the id type, and are persistent in the
                    // common store, in the entity's own store, or anything when the entity is
                    // non-persistent.
                    if (!baseProject.isSystemLevelEntity(baseEntity)
                            && (baseEntity.isCommonDataStore() && !baseEntity.isNonPersistent()
                            || entity.isNonPersistent()
                            || Objects.equals(baseEntity.getDataStoreName(), entity.getDataStoreName()))) {

                        IdTypeHelper.IdType baseEntityIdType = IdTypeHelper.getIdType(baseEntity);
                        if (entityIdType == baseEntityIdType) {
                            baseEntities.add(baseEntity);
                        }
                    }
                }
            }

            List<Entity> sorted = new ArrayList<>(2 * (entities.size() + baseEntities.size()));
            Predicate mappedSuperclass = new Predicate<Entity>() {
                @Override
                public boolean apply(Entity input) {
                    return input.isMappedSuperclass();
                }
            };

            // Sort entities in following order:
            //1. baseEntities, mappedSuperclass = true
            //2. entities, mappedSuperclass = true
            //3. entities, mappedSuperclass = false
            //4. baseEntities, mappedSuperclass = false
            List<Entity> tmp = Lists.newArrayList(Collections2.filter(baseEntities, mappedSuperclass));
            Collections.sort(tmp);
            sorted.addAll(tmp);

            tmp = Lists.newArrayList(Collections2.filter(entities, mappedSuperclass));
            Collections.sort(tmp);
            sorted.addAll(tmp);

            tmp = Lists.newArrayList(Collections2.filter(entities, Predicates.not(mappedSuperclass)));
            Collections.sort(tmp);
            sorted.addAll(tmp);

            tmp = Lists.newArrayList(Collections2.filter(baseEntities, Predicates.not(mappedSuperclass)));
            Collections.sort(tmp);
            sorted.addAll(tmp);

            // Exclusion is by class name alone, so an entity with the same class name in another
            // package is removed too.
            Iterator<Entity> iterator = sorted.iterator(); //remove excluded entities by className
            while (iterator.hasNext()) {
                Entity next = iterator.next();
                for (Entity excludedEntity : excludedEntities) {
                    if (excludedEntity.getClassName().equals(next.getClassName())) {
                        iterator.remove();
                        break;
                    }
                }
            }
            return sorted;

        } else {
            // An unknown or missing id type yields an empty list.
            return entities;
        }

        return entities;
    }

    @Subscribe
    public void onAddEntityAttributeToEditedEntity(AddEntityAttributeToEditedEntityEvent event) {
        Page page = pageContainer.getPage();
        // Only the panel that is the active panel of the current entity design page reacts; the
        // attribute is appended at the end rather than after the selection.
        if (page instanceof EntityDesignPage && ((EntityDesignPage) page).getActivePanel() == this) {
            if (event.getAttribute() != null) {
                addAttribute(event.getAttribute(), false);
            }
        }
    }
}
