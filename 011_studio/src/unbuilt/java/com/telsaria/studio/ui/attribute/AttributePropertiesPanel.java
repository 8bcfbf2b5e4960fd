/*
 * Provides the Vaadin form panel for editing one Attribute bean that belongs to an entity model.
 * The constructor binds the bean to an unbuffered, immediate form, so edits go straight into the
 * bean. It then registers rules keyed by source field, so that a change to mapping type,
 * cardinality, type, owner, name and similar fields shows, hides, requires or fills other fields.
 * The helper methods compute option lists for those rules and listeners: type items, mapping
 * types, cardinalities, mappedBy candidates, join table names and column overrides. commit
 * validates join table identifier lengths before committing the form and the optional constraint
 * panel. Other entry points ask the user whether to open windows that create an inverse attribute
 * or a persisted related-id attribute.
 */
package com.telsaria.studio.ui.attribute;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.types.TypeRegistry;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.EntityKind;
import com.telsaria.studio.backend.entity.IdTypeResolver;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.EnumService;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.ExternalEntity;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.CollectionType;
import com.telsaria.studio.common.model.LookupType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.OnDeleteType;
import com.telsaria.studio.common.model.SoftDeleteMode;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ProgressDialog;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.FieldRule;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.RuleFactory;
import com.telsaria.studio.ui.common.RuleSet;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.ed.RelatedAttributeRemover;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class AttributePropertiesPanel extends StudioPanel {

    /**
     * Property id read from each item of the type select; addTypeItem writes the caption shown for
     * that type into it.
     */
    private static final String DATATYPE_CAPTION = "datatypeCaption";

    protected App app;
    protected Project project;
    protected Messages messages;
    protected EventEngine backend;
    protected EntityModel entity;
    protected BeanItem<Attribute> attributeItem;
    protected AttributeForm attributeForm;
    /**
     * Created only for non-embedded panels in a core project group, so every use must check for
     * null first.
     */
    @Nullable
    protected ConstraintEditorLayout relatedIdPanel;
    protected LocMessageEditor uiContext;
    protected EnumService dataProvider;
    /**
     * Both service fields are looked up from the application context in the constructor rather
     * than passed in; idProvider supplies the custom types appended in getBasicTypes.
     */
    protected RelatedAttributeRemover typeRegistry;
    protected TypeRegistry idProvider;
    /**
     * Not used by this panel itself; it and siblingAttributes are handed on to every
     * AttributeCreateWindow this panel opens, and siblingAttributes also supplies mappedBy
     * candidates for self references.
     */
    List<Attribute> entities;
    List<Attribute> siblingAttributes;
    Map<String, String> attributeNames;
    EntityHelper entityHelper;

    /**
     * Order of this list sets which bean properties the form binds and in what order fields
     * appear; dotted entries bind nested join table properties. updateMappingFields, applyDefaults
     * and the constructor all iterate it, so a property added here becomes a form field
     * everywhere.
     */
    private static final List<String> attributeFieldNames = Arrays.asList("name", "mappingType", "type", "length", "conversionType",
            "precision", "scale", "cardinality", "readOnly", "mandatory", "unique",
            "transient", "onDelete", "onDeleteInverse", "fetchType", "lookupType",
            "lookupActions", "collectionType", "owner", "orderBy",
            "joinTable.name", "joinTable.joinColumn.name", "joinTable.inverseJoinColumn.name", "mappedBy",
            "column", "columnDefinition");

    /**
     * Stays false while the constructor registers and fires rules; updateOnDelete reads it so the
     * CASCADE default is only filled in after construction.
     */
    boolean initialized = false;

    final String title;
    /**
     * When true, the constraint panel is not created and the required/state updaters at the end of
     * addVisibilityRules are not registered.
     */
    boolean embedded;

    protected Attribute newAttribute = new Attribute();

    /**
     * LinkedHashSet keeps handlers in registration order and ignores a handler added twice.
     */
    Set<ValueChangeHandler> listeners = new LinkedHashSet<>();

    /**
     * Placeholder item put into the mappedBy select when no matching inverse attribute exists;
     * updateMappedBy never selects it or re-adds it as a value.
     */
    static String inverseAttributeHint = "create inverse attribute ...";

    public AttributePropertiesPanel(App app, Project project, Messages messages, EventEngine backend,
                                    EntityModel entity, BeanItem<Attribute> attributeItem, LocMessageEditor uiContext,
                                    EnumService dataProvider, List<Attribute> entities,
                                    List<Attribute> siblingAttributes, Map<String, String> attributeNames,
                                    String title, EntityHelper dbMetadataService, boolean embedded) {
        this.app = app;
        this.project = project;
        this.messages = messages;
        this.backend = backend;
        this.entity = entity;
        this.attributeItem = attributeItem;
        this.uiContext = uiContext;
        this.dataProvider = dataProvider;
        this.entities = entities;
        this.siblingAttributes = siblingAttributes;
        this.typeRegistry = app.getBean(RelatedAttributeRemover.class);
        this.idProvider = app.getBean(TypeRegistry.class);
        this.attributeNames = attributeNames;
        this.title = title;
        this.entityHelper = dbMetadataService;
        this.embedded = embedded;

        // The factory receives this panel, so the fields it builds can call back into the panel's
        // helpers.
        FieldFactory fieldFactory = new FieldFactory(this);

        attributeForm = new AttributeForm(this, fieldFactory);
        ((Layout.MarginHandler) attributeForm.getLayout()).setMargin(true);
        // Validation markers stay hidden both while editing and on commit; failures reach the
        // caller through exceptions instead.
        attributeForm.setValidationVisible(false);
        attributeForm.setValidationVisibleOnCommit(false);
        // Binding with the explicit id list creates only these fields, in this order; the getField
        // casts below depend on that.
        attributeForm.setItemDataSource(attributeItem, attributeFieldNames);

        TextField precision = (TextField) attributeForm.getField("precision");
        // precision and scale are integer properties edited in text fields, so each needs a
        // string-to-integer converter or the bound value cannot be set.
        precision.setConverter(new StringToIntegerConverter());
        TextField scale = (TextField) attributeForm.getField("scale");
        scale.setConverter(new StringToIntegerConverter());

        attributeForm.setImmediate(true);
        // Unbuffered plus immediate means every change is written to the bean as it happens;
        // commit then mainly validates.
        attributeForm.setBuffered(false);
        // Mapping options must be set before the type items, because refreshTypeItems reads the
        // selected mapping type through getAvailableTypes.
        refreshMappingOptions();
        initOptions();

        // Visibility rules are registered and applied once through refreshRules before the link
        // rules are added.
        addVisibilityRules(attributeForm);
        attributeForm.refreshRules();
        addLinkRules(attributeForm);

        attributeForm.setSizeFull();
        addComponent(attributeForm);
        setSizeFull();
        setStyleName("light-bg");

        // Same condition guards the required and state updaters in addVisibilityRules, so the
        // constraint panel and those rules exist together.
        if (!embedded && ProjectGroups.isCoreGroup(project.getBaseProjectsGroup())) {
            relatedIdPanel = new ConstraintEditorLayout(attributeItem.getBean(), entity, app, messages);
            addComponent(relatedIdPanel);
        }

        // Set last so rule callbacks fired during construction see initialized as false.
        initialized = true;
    }

    final void updateMappingFields() {
        // Only acts when the attribute is transient or the entity is non-persistent; for
        // persistent attributes the visibility rules alone decide the fields.
        if (!isTransientField()) {
            return;
        }

        MappingType mappingType = (MappingType) attributeForm.getField("mappingType").getValue();

        // Whitelist of fields kept active; every other bound field is hidden and un-required in
        // the loop below.
        List<String> visibleFields = new ArrayList<>(Arrays.asList(
                "name", "type", "readOnly", "mappingType", "mandatory"
        ));

        AttributeType type = (AttributeType) attributeForm.getField("type").getValue();
        // The transient checkbox is enabled only for types that pass isAllowedType, such as
        // non-entity types or entities in the same data store.
        boolean allowedType = isAllowedType(type);

        // Non-persistent entities get no transient field at all, since all their attributes
        // already count as transient.
        if (!EntityHelper.isNonPersistent(entity)) {
            visibleFields.add("transient");
            Field transientField = attributeForm.getField("transient");
            transientField.setEnabled(allowedType);
        }

        if (MappingType.REFERENCE == mappingType) {
            if (allowedType) {
                visibleFields.add("collectionType");
            }

            Cardinality cardinality = (Cardinality) attributeForm.getField("cardinality").getValue();
            // Lookup fields apply only in core project groups and only to a single-valued
            // cardinality; a null cardinality also hides them.
            if (ProjectGroups.isCoreGroup(project.getBaseProjectsGroup()) && cardinality != null && !cardinality.isMany()) {
                visibleFields.add("lookupType");

                // lookupActions becomes visible only once a lookup type has been chosen.
                if (attributeForm.getField("lookupType").getValue() != null) {
                    visibleFields.add("lookupActions");
                }
            }
        }

        for (String fieldCode : attributeFieldNames) {
            Field f = attributeForm.getField(fieldCode);
            if (!visibleFields.contains(fieldCode)) {
                // Clearing required before hiding keeps a hidden field from blocking validation on
                // commit.
                f.setRequired(false);
                attributeForm.setFieldActive(f, false);
            } else {
                attributeForm.setFieldActive(f, true);
            }
        }
    }

    private boolean isMapsIdAttribute() {
        // Read from the bean each time it is called; callers in addVisibilityRules evaluate it
        // once, when the rule is registered.
        return attributeItem.getBean().isMapsId();
    }

    final void applyDefaults() {
        // Required fields are also activated; fields on neither list keep whatever active state
        // they already had.
        List<String> requiredFields = Arrays.asList("name", "type", "mappingType", "column");
        List<String> visibleFields = new ArrayList<>(Arrays.asList("readOnly", "mandatory", "unique", "transient", "length",
                "columnDefinition"));

        // conversionType is offered only in extended project groups.
        if (ProjectGroups.isExtendedGroup(project.getBaseProjectsGroup())) {
            visibleFields.add("conversionType");
        }

        for (String fieldName : attributeFieldNames) {
            Field field = attributeForm.getField(fieldName);
            if (requiredFields.contains(fieldName)) {
                field.setRequired(true);
                attributeForm.setFieldActive(field, true);
            } else if (visibleFields.contains(fieldName)) {
                attributeForm.setFieldActive(field, true);
            }
        }

        // Defaults go in after the fields are activated, so rules fired by these value changes act
        // on the new layout; the result is a basic integer attribute with length 255.
        FormHelper.setPropertyValue(attributeForm.getField("mappingType"), MappingType.BASIC);
        FormHelper.setPropertyValue(attributeForm.getField("type"), DataType.INTEGER);
        FormHelper.setPropertyValue(attributeForm.getField("length"), 255);
    }


    private void initOptions() {
        // Only the type items need refreshing here; mapping options are set by
        // refreshMappingOptions just before this call.
        refreshTypeItems();
    }

    public void refreshFromBean() {
        Attribute attribute = attributeItem.getBean();
        // Only self references refresh mappedBy here, since their candidates come from
        // siblingAttributes, which can change while the panel is open.
        if (isSelfReference(attribute)) {
            updateMappedBy(attribute.getType(), attributeForm);
        }
    }

    /**
     * Assigns debug ids rather than visible captions; the postfix keeps ids distinct when several
     * panels are on one page, for example postfix "2" gives "EntityAttrName2".
     */
    public void applyCaptions(String postfix) {
        Field nameField = attributeForm.getField("name");
        DebugIdHelper.setDebugId(nameField, "EntityAttrName" + postfix);

        Field lengthField = attributeForm.getField("length");
        DebugIdHelper.setDebugId(lengthField, "ATTR_PROPS_LENGTH_FIELD" + postfix);

        Field mandatoryField = attributeForm.getField("mandatory");
        DebugIdHelper.setDebugId(mandatoryField, "ATTR_PROPS_MANDATORY_CHECK" + postfix);

        Field typeField = attributeForm.getField("type");
        DebugIdHelper.setDebugId(typeField, "ATTR_PROPS_TYPE_FILED" + postfix);

        Field mappingField = attributeForm.getField("mappingType");
        DebugIdHelper.setDebugId(mappingField, "attrMappingField" + postfix);

        Field cardinalityField = attributeForm.getField("cardinality");
        DebugIdHelper.setDebugId(cardinalityField, "attrCardinalityField" + postfix);

        Field scale = attributeForm.getField("scale");
        DebugIdHelper.setDebugId(scale, "ATTR_SCALE_FIELD" + postfix);

        Field mappedBy = attributeForm.getField("mappedBy");
        DebugIdHelper.setDebugId(mappedBy, "ATTR_MAPPED_BY_FIELD" + postfix);
    }

    /**
     * Adds the allowed types as items, removes other items except the selected one, and reselects
     * the previous value. A selected type that is not in the allowed list is added back, so the
     * selection is not lost.
     */
    final void refreshTypeItems() {
        // Depends on the current mapping type, so this must run again whenever mappingType
        // changes.
        List<? extends AttributeType> allowedTypes = getAvailableTypes();

        AbstractSelect typeSelect = (AbstractSelect) attributeForm.getField("type");
        AttributeType selectedType = (AttributeType) typeSelect.getValue();

        // Iterates over a copy because removeItem changes the item id collection during the loop.
        for (Object itemId : new ArrayList<>(typeSelect.getItemIds())) {
            if (!allowedTypes.contains(itemId) && !Objects.equals(itemId, selectedType)) {
                typeSelect.removeItem(itemId);
            }
        }

        // The list passed to addTypeItem grows with the selected type below, so caption conflict
        // checks also see it.
        List<AttributeType> availableTypes = new ArrayList<>(allowedTypes);
        for (AttributeType type : allowedTypes) {
            addTypeItem(typeSelect, type, availableTypes);
        }

        // Adds the selected type back when it lies outside the allowed list, for example an enum
        // kept after switching to REFERENCE.
        if (selectedType != null && !typeSelect.containsId(selectedType)) {
            availableTypes.add(selectedType);
            addTypeItem(typeSelect, selectedType, availableTypes);
        }

        // Reselecting restores the value shown in the select after items were removed and added.
        typeSelect.setValue(selectedType);
    }

    private void addTypeItem(AbstractSelect select, AttributeType type, List<AttributeType> allowedTypes) {
        // Vaadin returns null when the id is already present, so existing items keep their caption
        // and only new ones get one.
        Item item = select.addItem(type);
        if (item == null) {
            return;
        }

        Property<String> captionProp = item.getItemProperty(DATATYPE_CAPTION);
        // The caption property may be absent from the container, in which case the select shows
        // its default caption.
        if (captionProp != null) {
            if (type instanceof Enum) {
                // Two enums share a class name when the list holds another instance with equal
                // getClassName; for example two different "Status" enums would both get their full
                // toString caption instead of the short class name.
                boolean conflictFound = allowedTypes.stream()
                        .filter(t -> ObjectUtils.equals(t.getClassName(), type.getClassName()))
                        .anyMatch(t -> t != type);
                captionProp.setValue(conflictFound ? type.toString() : type.getClassName());
            } else {
                captionProp.setValue(type.toString());
            }
        }
    }

    public void commit() {
        Attribute attribute = attributeItem.getBean();
        // Join table checks apply only to entity-typed attributes; other types go straight to the
        // form commit.
        if (attribute.getType() instanceof EntityModel) {
            Cardinality cardinality = attribute.getCardinality();
            DbType dbType = project.getMainDbProperties().getType();

            // Only the owning side of a MANY_TO_MANY on Oracle or PostgreSQL is checked, since it
            // defines the join table names.
            if ((dbType == DbType.ORACLE || dbType == DbType.POSTGRESQL)
                    && Cardinality.MANY_TO_MANY == cardinality && attribute.isOwner()) {
                //Oracle and PostgreSQL have strict identifier name length requirements
                int maxLength = (dbType == DbType.ORACLE) ? 30 : 63;
                String source = dbType.getCaption();

                // nullToEmpty makes a missing name count as length zero, so it passes this check.
                String joinTableName = Strings.nullToEmpty(attribute.getJoinTable().getName());
                if (joinTableName.length() > maxLength) {
                    throw new InvalidValueException(messages.getMessage("AttributePropertiesPanel.joinTableLengthError",
                            source, maxLength));
                }

                String joinColumnName = Strings.nullToEmpty(attribute.getJoinTable().getJoinColumn().getName());
                if (joinColumnName.length() > maxLength) {
                    throw new InvalidValueException(messages.getMessage("AttributePropertiesPanel.joinColumnLengthError",
                            source, maxLength));
                }

                String inverseJoinColumnName = Strings.nullToEmpty(attribute.getJoinTable().getInverseJoinColumn().getName());
                if (inverseJoinColumnName.length() > maxLength) {
                    throw new InvalidValueException(messages.getMessage("AttributePropertiesPanel.inverseJoinColumnLengthError",
                            source, maxLength));
                }
            }
        }

        // The length checks run first, so an InvalidValueException stops the commit before the
        // form or the constraint panel commit.
        attributeForm.commit();

        if (relatedIdPanel != null) {
            // The constraint panel commits after the form, only when it was created.
            relatedIdPanel.commit();
        }
    }

    public boolean isSelfReference(Attribute attribute) {
        // Compares fully qualified names, so two different EntityModel instances for the same
        // entity still count as a self reference.
        return attribute.getType() instanceof EntityModel
                && attribute.getType().getFqn().equals(entity.getFqn());
    }

    public void confirmDataStoreChange() {
        Attribute attribute = attributeItem.getBean();
        if (!(attribute.getType() instanceof EntityModel)) {
            return;
        }

        EntityModel entityModel = (EntityModel) attribute.getType();

        // When either side has a blank data store name, the stores are treated as not differing
        // and no question is asked.
        if (StringUtils.isBlank(entityModel.getDataStoreName()) || StringUtils.isBlank(entity.getDataStoreName())) {
            return;
        }

        if (!entityModel.getDataStoreName().equals(entity.getDataStoreName())) {
            ProgressDialog.showOptions(
                    app,
                    messages.getMessage("AttributePropertiesPanel.persistRelatedId.title"),
                    messages.getMessage("AttributePropertiesPanel.persistRelatedId.msg"),
                    new String[]{
                            messages.getMessage(MessageKeys.YES),
                            messages.getMessage(MessageKeys.NO)
                    },
                    i -> {
                        // Index 0 is the first option, the YES message, so only that answer
                        // creates the related-id attribute; NO or closing does nothing.
                        if (i == 0) {
                            createPersistRelatedId(attribute, entityModel);
                        }
                    }).focus();
        }
    }

    public void confirmInverseAttribute() {
        Attribute attribute = attributeItem.getBean();
        if (!(attribute.getType() instanceof EntityModel)) {
            return;
        }

        // Self references get no inverse-attribute prompt.
        if (isSelfReference(attribute)) {
            return;
        }

        Cardinality cardinality = attribute.getCardinality();
        AttributeType dataType = attribute.getType();
        // The prompt is offered only for an owning REFERENCE attribute with MANY_TO_MANY or
        // ONE_TO_ONE cardinality whose target is a project entity, not an ExternalEntity.
        if (attribute.getMappingType() == MappingType.REFERENCE &&
                (cardinality == Cardinality.MANY_TO_MANY || cardinality == Cardinality.ONE_TO_ONE)
                && attribute.isOwner() && !(attribute.getType() instanceof ExternalEntity)) {
            EntityModel referenceEntity = (EntityModel) attribute.getType();
            // Looks for an attribute on the target that already uses this attribute's name as
            // mappedBy; when one exists no prompt is shown.
            Attribute inverseAttribute = findInverseAttribute(referenceEntity, entity, attribute.getName());
            if (inverseAttribute == null) {
                ProgressDialog.showOptions(
                        app,
                        messages.getMessage("AttributePropertiesPanel.inverseAttribute.title"),
                        messages.getMessage("AttributePropertiesPanel.inverseAttribute.msg"),
                        new String[]{
                                messages.getMessage(MessageKeys.YES),
                                messages.getMessage(MessageKeys.NO)
                        },
                        new InverseAttributeConfirm(this, cardinality, dataType, attribute, referenceEntity)
                );
            }
        }
    }

    private void createPersistRelatedId(Attribute attribute, EntityModel entityModel) {
        // A null id type is tolerated only for non-persistent targets, which then fall into the
        // Long branch below.
        EntityKind idType = IdTypeResolver.getIdType(entityModel);

        if (idType == null && !EntityHelper.isNonPersistent(entityModel)) {
            app.showError(messages.getMessage("Unable define id type of '" + entityModel + "' entity"));
            return;
        }

        // The new attribute is named after the reference plus "Id", for example "customer" gives
        // "customerId".
        String fieldName = attribute.getName() + "Id";
        Attribute attr = new Attribute();
        attr.setName(fieldName);
        attr.setMappingType(MappingType.BASIC);

        // NONE, an unresolved id type and LONG all map to a Long value.
        if (idType == EntityKind.NONE || idType == null || idType == EntityKind.LONG) {
            // Long
            attr.setType(DataType.LONG);
        } else if (idType == EntityKind.INTEGER) {
            attr.setType(DataType.INTEGER);
        } else if (idType == EntityKind.UUID) {
            // uuid
            attr.setType(DataType.UUID);
        } else if (idType == EntityKind.STRING || idType == EntityKind.STRING_ID) {
            // String
            attr.setType(DataType.STRING);
        } else if (idType == EntityKind.COMPOSITE) {
            // Composite
            attr.setType(entityModel.getCompKeyType());
            // A composite id needs the key type itself plus column overrides for each key part,
            // built by buildOverrides with an empty path and prefix.
            attr.setMappingType(MappingType.COMPOSITE_KEY);
            attr.getAttributeOverrides().putAll(getOverrides(attr));
        }

        // Column name is generated only after name and type are set, since generateColumnName
        // receives the finished attribute.
        attr.setColumn(EntityHelper.generateColumnName(attr, project));
        attr.setSystemLevel(true);

        AttributeCreateWindow window = new AttributeCreateWindow(
                app, project, messages, backend, uiContext, dataProvider,
                entity, attr, messages.getMessage("CreateAttributeWindow.createPersistRelatedIdAttribute"), true,
                entities, siblingAttributes);

        // Mapping type and type stay editable, so the user can adjust the proposed id type;
        // transient is locked off.
        window.setFieldsEnabled(Arrays.asList("mappingType", "type"), true);
        window.setFieldEnabled("transient", false);

        // The listener gets the original reference attribute so it can link the new id attribute
        // to it when the window closes.
        window.addCloseListener(new NewAttributeWindowListener(this, attribute));
        window.setReadOnlyMode(false);
        window.setModal(true);

        app.addWindow(window);
        window.focus();
    }


    private void createInverseAttribute(Cardinality cardinality, AttributeType dataType,
                                        Attribute attribute, EntityModel entityModel) {
        Attribute inverseAttribute;
        // Inverse name comes from this entity's class name with a lowercased first letter; for
        // MANY_TO_MANY it is also passed through CaptionFormatter.
        String inverseName = decapitalize(entity.getClassName());
        String inverseAttrName;
        if (cardinality == Cardinality.MANY_TO_MANY) {
            inverseName = CaptionFormatter.format(inverseName, project);
        }
        MappingType mappingType = MappingType.REFERENCE;
        // A join table is mirrored only for an owning MANY_TO_MANY whose join table is not the
        // shared EMPTY instance.
        boolean useJoinTable = (cardinality == Cardinality.MANY_TO_MANY && attribute.isOwner()
                && attribute.getJoinTable() != JoinTable.EMPTY);
        inverseAttrName = EntityHelper.generateAttributeName(inverseName, mappingType, cardinality,
                dataType, useJoinTable, project);
        inverseAttribute = new Attribute(inverseName, entity, mappingType, inverseAttrName, cardinality);

        if (useJoinTable) {
            // Table name is kept and the column roles are swapped: with join column ORDER_ID and
            // inverse PRODUCT_ID here, the inverse side gets join PRODUCT_ID and inverse ORDER_ID
            // on the same table.
            JoinTable joinTable = new JoinTable();
            joinTable.setName(attribute.getJoinTable().getName());
            joinTable.setInverseJoinColumn(attribute.getJoinTable().getJoinColumn());
            joinTable.setJoinColumn(attribute.getJoinTable().getInverseJoinColumn());

            inverseAttribute.setJoinTable(joinTable);
            // The mirrored side is also marked as owner, since it carries its own join table
            // definition.
            inverseAttribute.setOwner(true);
        } else {
            // Without a join table, the inverse side points back by mappedBy to this attribute's
            // name.
            inverseAttribute.setMappedBy(attribute.getName());
        }

        String windowCaption = messages.getMessage("CreateAttributeWindow.createInverseAttribute");

        AttributeCreateWindow window = new AttributeCreateWindow(
                app, project, messages, backend, uiContext, dataProvider,
                entityModel, inverseAttribute, windowCaption, true, entities, siblingAttributes);

        window.setFieldsEnabled(Arrays.asList(
                "mappingType", "cardinality", "type", "owner",
                "mappedBy", "joinTable.name", "joinTable.joinColumn.name", "joinTable.inverseJoinColumn.name"), true);

        // Transient is locked off, since the inverse of a persistent relation is itself
        // persistent.
        window.setFieldEnabled("transient", false);

        window.addCloseListener(new InverseAttributeCloseListener(this, entity, entityModel));
        window.setReadOnlyMode(false);
        window.setModal(true);

        app.addWindow(window);
        window.focus();
    }

    private Attribute findInverseAttribute(EntityModel entityModel, EntityModel inverseEntity,
                                           String attributeName) {
        Attribute inverseAttribute = null;
        // Returns the first attribute whose type has the inverse entity's fqn and whose mappedBy
        // equals the given name; null when none does.
        for (Attribute attr : entityModel.getAttributes()) {
            if (inverseEntity.getFqn().equals(attr.getType().getFqn())) {
                if (attributeName.equals(attr.getMappedBy())) {
                    inverseAttribute = attr;
                    break;
                }
            }
        }
        return inverseAttribute;
    }

    private String decapitalize(String currentValue) {
        // For example "Customer" becomes "customer"; a single character such as "A" becomes "a".
        return currentValue.length() > 1 ? Character.toLowerCase(currentValue.charAt(0)) + currentValue.substring(1) :
                currentValue.toLowerCase();
    }

    public void setFieldReadOnly(Object fieldName, boolean readOnly) {
        // The field must exist; unlike setFieldEnabled there is no null check, so an unknown id
        // fails here.
        Field field = attributeForm.getField(fieldName);
        field.setReadOnly(readOnly);
    }


    public void setAllReadOnly(boolean readOnly) {
        // Covers every bound property id, that is every entry of attributeFieldNames.
        attributeForm.getItemPropertyIds().stream().forEach(i -> setFieldReadOnly(i, readOnly));
    }

    public void setFieldEnabled(Object fieldName, boolean enabled) {
        Field field = attributeForm.getField(fieldName);
        // Unknown field ids are ignored.
        if (field != null) {
            attributeForm.setFieldActive(field, enabled);
        }
    }

    private void addVisibilityRules(RuleSet ruleSet) {
        // Rules are grouped by source field; each RuleFactory rule ties one value of the source to
        // the state of one target field.
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.BASIC, "column", ruleSet, true));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.BASIC, "columnDefinition", ruleSet, false));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.BASIC, "transient", ruleSet, false));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.BASIC, "cardinality", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.BASIC, "onDeleteInverse", ruleSet, Boolean.valueOf(true)));
        //column visibility
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.REFERENCE, "column", ruleSet, !isMapsIdAttribute()));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.REFERENCE, "columnDefinition", ruleSet, false));
        // Mapping rules tie a second condition, here cardinality MANY_TO_ONE, to the target field
        // for the REFERENCE mapping.
        ruleSet.addRule("mappingType", newMappingRule(MappingType.REFERENCE, "cardinality", Cardinality.MANY_TO_ONE,
                "column", true));
        ruleSet.addRule("mappingType", newMappingRule(MappingType.REFERENCE, "cardinality", Cardinality.MANY_TO_ONE,
                "columnDefinition", true));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.REFERENCE, "onDeleteInverse", ruleSet));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.REFERENCE, "cardinality", ruleSet, true, false));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.REFERENCE, "transient", ruleSet, false));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.REFERENCE, "fetchType", ruleSet, Boolean.valueOf(false)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.REFERENCE, "length", ruleSet, Boolean.valueOf(true)));

        //collection Mapping fields
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COLLECTION, "onDeleteInverse", ruleSet));
        ruleSet.addRule("mappingType", newLinkRule(MappingType.COLLECTION, "cardinality", Cardinality.ONE_TO_MANY,
                "collectionType", false));
        // Rules that need panel logic are listener objects built with this panel, so they can call
        // its package-level helpers.
        ruleSet.addRule("mappingType", new MappingRuleSetter(this));
        // The project group check is evaluated once, when the rule is registered.
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COLLECTION, "cardinality", ruleSet, true,
                !ProjectGroups.isExtendedGroup(project.getBaseProjectsGroup())));
        ruleSet.addRule("mappingType", newLinkRule(MappingType.COLLECTION, "cardinality", Cardinality.ONE_TO_MANY,
                "mappedBy", true));

        ruleSet.addRule("mappingType", newMappingRule(MappingType.COLLECTION, "cardinality", Cardinality.MANY_TO_ONE,
                "column", true));
        ruleSet.addRule("mappingType", newMappingRule(MappingType.COLLECTION, "cardinality", Cardinality.MANY_TO_ONE,
                "columnDefinition", true));

        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COLLECTION, "fetchType", ruleSet, Boolean.valueOf(false)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COLLECTION, "length", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COLLECTION, "transient", ruleSet, Boolean.valueOf(false)));
        // Two overloads are used for the same target: the one with the value before the rule set
        // takes Boolean.FALSE for transient, next to the visibility rule above it.
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COLLECTION, "transient", Boolean.FALSE, ruleSet));

        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.INHERITED, "column", ruleSet, true));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.INHERITED, "columnDefinition", ruleSet, false));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.INHERITED, "transient", ruleSet, false));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.INHERITED, "length", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.INHERITED, "cardinality", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.INHERITED, "onDeleteInverse", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.INHERITED, "collectionType", ruleSet, Boolean.valueOf(true)));

        //composite key type field
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COMPOSITE_KEY, "cardinality", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COMPOSITE_KEY, "onDeleteInverse", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COMPOSITE_KEY, "fetchType", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COMPOSITE_KEY, "collectionType", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COMPOSITE_KEY, "column", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COMPOSITE_KEY, "columnDefinition", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COMPOSITE_KEY, "length", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COMPOSITE_KEY, "transient", ruleSet, Boolean.valueOf(false)));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COMPOSITE_KEY, "transient", Boolean.FALSE, ruleSet));

        // These three listeners run on every mapping type change, after the value-specific rules
        // registered above.
        ruleSet.addRule("mappingType", new ColumnRequiredUpdater(this));
        ruleSet.addRule("mappingType", new MandatoryListener(this));
        ruleSet.addRule("mappingType", new ConstraintUniqueUpdater(this));

        //cardinality case
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_ONE, "mappedBy", ruleSet, true));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_MANY, "mappedBy", ruleSet, true));

        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.ONE_TO_ONE, "mappedBy", ruleSet));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.ONE_TO_MANY, "mappedBy", ruleSet, Boolean.valueOf(true)));
        // A null key registers a rule for the cleared cardinality, so mappedBy has a defined state
        // when no cardinality is selected.
        ruleSet.addRule("cardinality", RuleFactory.create(null, "mappedBy", ruleSet, Boolean.valueOf(true)));

        //collection type
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_MANY, "collectionType", ruleSet, true));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_ONE, "collectionType", ruleSet, true));
        // Form rules match a source value to a value of the target field, here CollectionType.SET
        // for collectionType.
        ruleSet.addRule("cardinality", newFormRule(Cardinality.MANY_TO_MANY, "collectionType", CollectionType.SET,
                ruleSet));
        ruleSet.addRule("cardinality", newFormRule(Cardinality.MANY_TO_ONE, "collectionType", CollectionType.SET,
                ruleSet));

        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_MANY, "column", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_MANY, "columnDefinition", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_ONE, "column", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_ONE, "columnDefinition", ruleSet, Boolean.valueOf(true)));

        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.ONE_TO_MANY, "column", ruleSet, !isMapsIdAttribute()));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.ONE_TO_MANY, "columnDefinition", ruleSet, false));

        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.ONE_TO_MANY, "collectionType", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.ONE_TO_ONE, "collectionType", ruleSet, Boolean.valueOf(true)));

        // ConstraintUniqueUpdater is registered on mappingType, cardinality and owner, since all
        // three are registered as sources of the unique state.
        ruleSet.addRule("cardinality", new CardinalityTypeListener(this));
        ruleSet.addRule("cardinality", new ConstraintUniqueUpdater(this));

        //make not mandatory many-to-many and many-to-one
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_MANY, "mandatory", ruleSet, Boolean.valueOf(false)));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_ONE, "mandatory", ruleSet, Boolean.valueOf(false)));

        // Pairs with the rules just above: for MANY_TO_MANY and MANY_TO_ONE, mandatory gets both a
        // visibility rule and a Boolean.FALSE value rule.
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_MANY, "mandatory", Boolean.FALSE, ruleSet));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_ONE, "mandatory", Boolean.FALSE, ruleSet));

        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.ONE_TO_MANY, "mandatory", ruleSet));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.ONE_TO_ONE, "mandatory", ruleSet));
        ruleSet.addRule("cardinality", RuleFactory.create(null, "mandatory", ruleSet));
        //Compound Key case
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.COMPOSITE_KEY, "mandatory", ruleSet, Boolean.valueOf(false)));

        //owner field
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_MANY, "owner", ruleSet, false));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.ONE_TO_ONE, "owner", ruleSet, false));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.MANY_TO_ONE, "owner", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("cardinality", RuleFactory.create(Cardinality.ONE_TO_MANY, "owner", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("cardinality", RuleFactory.create(null, "owner", ruleSet, Boolean.valueOf(false)));

        //lookup fields visibility
        if (ProjectGroups.isCoreGroup(project.getBaseProjectsGroup())) {
            ruleSet.addRule("lookupType", RuleFactory.create(LookupType.DROPDOWN, "lookupActions", ruleSet, false));
            ruleSet.addRule("lookupType", RuleFactory.create(LookupType.LOOKUP_SCREEN, "lookupActions", ruleSet, false));
            ruleSet.addRule("lookupType", RuleFactory.create(null, "lookupActions", ruleSet, Boolean.valueOf(false)));
        }

        // type field
        ruleSet.addRule("type", new TypeChangeListener(this));
        // For ONE_TO_ONE the owner flag decides between column and mappedBy; the same pairs are
        // registered again under owner below, so the state is recomputed whichever of the two
        // fields changes.
        ruleSet.addRule("cardinality", newLinkRule(Cardinality.ONE_TO_ONE, "owner", Boolean.TRUE, "column",
                !isMapsIdAttribute()));
        ruleSet.addRule("cardinality", newLinkRule(Cardinality.ONE_TO_ONE, "owner", Boolean.TRUE, "columnDefinition",
                false));
        ruleSet.addRule("cardinality", newMappingRule(Cardinality.ONE_TO_ONE, "owner", Boolean.TRUE,
                "mappedBy", true));
        ruleSet.addRule("cardinality", newLinkRule(Cardinality.ONE_TO_ONE, "owner", Boolean.FALSE,
                "mappedBy", true));
        ruleSet.addRule("cardinality", newMappingRule(Cardinality.ONE_TO_ONE, "owner", Boolean.FALSE,
                "column", true));
        ruleSet.addRule("cardinality", newMappingRule(Cardinality.ONE_TO_ONE, "owner", Boolean.FALSE,
                "columnDefinition", true));
        ruleSet.addRule("cardinality", newMappingRule(Cardinality.MANY_TO_MANY, "owner", Boolean.TRUE,
                "mappedBy", true));
        ruleSet.addRule("cardinality", new OwnerFieldListener(this));
        ruleSet.addRule("cardinality", new CardinalityVisibilityListener(this, ruleSet));
        ruleSet.addRule("cardinality", new CardinalityChangeListener(this));
        ruleSet.addRule("fetchType", RuleFactory.create(FetchType.EAGER, "fetchType", ruleSet));
        // Mirror of the ONE_TO_ONE cardinality rules above, keyed the other way round.
        ruleSet.addRule("owner", newLinkRule(true, "cardinality", Cardinality.ONE_TO_ONE, "column", !isMapsIdAttribute()));
        ruleSet.addRule("owner", newLinkRule(true, "cardinality", Cardinality.ONE_TO_ONE, "columnDefinition", false));
        ruleSet.addRule("owner", newMappingRule(true, "cardinality", Cardinality.ONE_TO_ONE, "mappedBy", true));
        ruleSet.addRule("owner", newLinkRule(false, "cardinality", Cardinality.ONE_TO_ONE, "mappedBy", true));
        ruleSet.addRule("owner", newMappingRule(false, "cardinality", Cardinality.ONE_TO_ONE, "column", true));
        ruleSet.addRule("owner", newMappingRule(false, "cardinality", Cardinality.ONE_TO_ONE, "columnDefinition", true));
        ruleSet.addRule("owner", new OwnerFieldListener2(this));
        ruleSet.addRule("owner", new ConstraintUniqueUpdater(this));


        ruleSet.addRule("collectionType", new CollectionTypeListener(this, ruleSet));

        ruleSet.addRule("type", new OwnerFieldListener(this));

        ruleSet.addRule("type", new TypeChangeListener2(this, ruleSet));

        // INTEGER gets its own length rule here, in addition to the mapping-type rules for length.
        ruleSet.addRule("type", RuleFactory.create(DataType.INTEGER, "length", ruleSet, false));

        // Transient handling reacts to type, transient and mappingType changes, since each can
        // change which fields are allowed.
        ruleSet.addRule("type", new TransientListener(this));
        ruleSet.addRule("transient", new TransientListener2(this));
        ruleSet.addRule("mappingType", new TransientListener(this));

        // Required-state updaters are registered under the same condition that creates the
        // constraint panel in the constructor.
        if (!embedded && ProjectGroups.isCoreGroup(project.getBaseProjectsGroup())) {

            ruleSet.addRule("type", new FieldRequiredUpdater(this));

            ruleSet.addRule("collectionType", new FieldRequiredUpdater(this));

            ruleSet.addRule("mandatory", new FieldStateUpdater(this));
        }
    }


    private void addLinkRules(RuleSet ruleSet) {
        // The constructor passes attributeForm as the rule set, so these direct form calls and the
        // ruleSet calls below register on the same object.
        attributeForm.addRule("mappingType", new TypeItemsUpdater(this, "mappingType"));
        attributeForm.addRule("owner", new TypeItemsUpdater(this, "owner"));
        ruleSet.addRule("mappingType", new ColumnValueUpdater(this));
        // Value rules with null, keyed on BASIC and INHERITED mapping types.
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.BASIC, "cardinality", null, ruleSet));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.INHERITED, "cardinality", null, ruleSet));
        ruleSet.addRule("mappingType", RuleFactory.create(MappingType.BASIC, "collectionType", ruleSet, Boolean.valueOf(true)));
        ruleSet.addRule("mappingType", new JoinColumnsUpdater(this));
        ruleSet.addRule("mappingType", new JoinTableUpdater(this));
        attributeForm.addRule("mappingType", new MappingTypeUpdater(this));

        // Join table and column names are derived from the attribute name, so they are
        // recalculated on name, type, cardinality and mapping changes.
        ruleSet.addRule("name", new JoinColumnsUpdater(this));
        ruleSet.addRule("name", new JoinTableUpdater(this));

        ruleSet.addRule("name", new ColumnValueUpdater(this));
        // The listener receives the name the bean had when the panel was built.
        ruleSet.addRule("name", new NamePatternListener(this, attributeItem.getBean().getName()));


        ruleSet.addRule("cardinality", new ColumnValueUpdater(this));
        ruleSet.addRule("cardinality", new CardinalityItemsUpdater(this));
        ruleSet.addRule("cardinality", new JoinTableUpdater(this));
        ruleSet.addRule("owner", new ColumnValueUpdater(this));
        ruleSet.addRule("type", new JoinColumnsUpdater(this));
        ruleSet.addRule("type", new JoinTableUpdater(this));
        ruleSet.addRule("type", new RelationTypeListener(this));

        // Listeners are registered on the unique and column fields.
        attributeForm.addRule("unique", new MysqlUniqueListener(this));

        attributeForm.addRule("column", new ColumnListener(this));
    }

    private void updateColumnRequired(EntityModel entityModel, Form form) {
        Field f = form.getField("column");
        Cardinality cardinality = (Cardinality) form.getItemProperty("cardinality").getValue();
        MappingType propertyType = (MappingType) form.getItemProperty("mappingType").getValue();

        if (f != null) {
            // Column is required only when the entity has no composite key type, the cardinality
            // is unset or single-valued, and the mapping is not COMPOSITE_KEY; for example a BASIC
            // attribute with no cardinality on a plain entity.
            boolean required = (entityModel.getCompKeyType() == null
                    && (cardinality == null || !cardinality.isMany())
                    && propertyType != MappingType.COMPOSITE_KEY);

            if (cardinality == Cardinality.ONE_TO_ONE
                    && BooleanUtils.isFalse((Boolean) form.getItemProperty("owner").getValue())) {
                required = false;
            }

            // A maps-id attribute keeps the column visible but never required.
            f.setRequired(required && !isMapsIdAttribute());
            attributeForm.setFieldActive(f, required);

            f = form.getField("columnDefinition");
            // columnDefinition shares the column's active state.
            attributeForm.setFieldActive(f, required);
        }
    }

    public void updateUniqueField(EntityModel entityModel, @Nullable Field field) {
        // A null field falls back to the form's own unique field, so callers can pass another
        // form's field.
        Field uniqueField = field == null ? attributeForm.getField("unique") : field;
        // Enabled state and hint are reset first, so a disabled state from an earlier entity does
        // not stick.
        uniqueField.setEnabled(true);
        ((AbstractComponent) uniqueField).setDescription(null);

        // Unique is disabled only for a soft-delete entity whose soft-delete mode is
        // DISABLE_UNIQUE; a null entity leaves it enabled.
        if (entityModel != null && entityModel.isSoftDeleteEx()
                && EntityHelper.getSoftDeleteMode(entityModel) == SoftDeleteMode.DISABLE_UNIQUE) {
            uniqueField.setEnabled(false);
            ((AbstractComponent) uniqueField).setDescription(messages.getMessage("AttributePropertiesPanel.disableUniqueField"));
        }
    }

    public void updateOnDelete(boolean mandatory, MappingType newMappingType) {
        Field f = attributeForm.getField("onDelete");

        // A caller can pass the mapping type it is switching to; null means use the form's current
        // value.
        MappingType mappingType = newMappingType != null ?
                newMappingType : (MappingType) attributeForm.getField("mappingType").getValue();
        if (MappingType.REFERENCE == mappingType || MappingType.COLLECTION == mappingType) {
            if (mandatory) {
                attributeForm.setFieldActive(f, true);

                // CASCADE is filled in only after construction, for mandatory COLLECTION
                // attributes whose onDelete is still empty, so existing values are kept.
                if (initialized && MappingType.COLLECTION == mappingType
                        && f.getValue() == null) {
                    FormHelper.setPropertyValue(f, OnDeleteType.CASCADE);
                }
            } else {
                attributeForm.setFieldActive(f, false);
                // Hidden onDelete is cleared so a stale value is not stored on the bean.
                FormHelper.setPropertyValue(f, null);
            }
        } else {
            attributeForm.setFieldActive(f, false);
            FormHelper.setPropertyValue(f, null);
        }
    }

    final boolean isTransientField() {
        Field transientField = attributeForm.getField("transient");
        // A null checkbox value counts as not transient; a non-persistent entity makes every
        // attribute transient regardless of the checkbox.
        return Boolean.TRUE.equals(transientField.getValue()) || EntityHelper.isNonPersistent(entity);
    }

    private boolean isAllowedType(AttributeType type) {
        if (!(type instanceof EntityModel)) {
            return true;
        }
        EntityModel slave = (EntityModel) type;

        // An entity target is allowed when it is embeddable, has no data store name, or uses the
        // same data store name as this entity.
        return slave.isEmbeddable() ||
                StringUtils.isBlank(slave.getDataStoreName()) ||
                slave.getDataStoreName().equals(entity.getDataStoreName());
    }

    private void updateMappedBy(AttributeType type, Form form) {
        AbstractSelect field = (AbstractSelect) form.getField("mappedBy");
        // Nothing is changed for non-entity types or while the mappedBy field is hidden.
        if (entity == null || type == null || !(type instanceof EntityModel)
                || !field.isVisible()) {
            return;
        }

        EntityModel entityModel = (EntityModel) type;
        // getAllAttributes is used for other entities, so inherited attributes pointing back also
        // count as candidates.
        List<Attribute> attributes = entityModel.getAllAttributes();

        // Candidates must have the opposite cardinality, for example MANY_TO_ONE here needs
        // ONE_TO_MANY there; for ONE_TO_MANY the inverse is null and no attribute matches.
        Cardinality inverseCardinality = getInverseCardinality();
        List<String> values = new ArrayList<>();

        String selectedItem = (String) field.getValue();
        Attribute attribute = attributeItem.getBean();
        if (!isSelfReference(attribute)) {
            for (Attribute attr : attributes) {
                Cardinality cardinality = attr.getCardinality();
                if (entity.getFqn().equals(attr.getType().getFqn())) {
                    // Example: Order.customer is MANY_TO_ONE to Customer, and Customer.orders is
                    // ONE_TO_MANY typed Order, so "orders" is the single candidate and is
                    // selected.
                    if (cardinality != null && cardinality.equals(inverseCardinality)) {
                        values.add(attr.getName());
                    }
                }
            }

            // With no candidates the hint item is offered instead, except for external entities.
            if (values.isEmpty() && !(type instanceof ExternalEntity)) {
                values.add(inverseAttributeHint);
            } else if (values.size() == 1 && field.isVisible()) {
                selectedItem = values.get(0);
            }
        } else {
            // Self references look among sibling attributes of this entity, leaving out this
            // attribute's own name.
            for (Attribute attr : siblingAttributes) {
                if (entity.getFqn().equals(attr.getType().getFqn())) {
                    if (attr.getCardinality().equals(inverseCardinality)
                            && !(attr.getName().equals(attribute.getName()))) {
                        values.add(attr.getName());
                    }
                }
            }
            if (values.size() == 1 && field.isVisible()) {
                selectedItem = values.get(0);
            }
        }

        // Items are rebuilt from scratch; a previously selected value outside the list is added
        // back so it is not lost.
        field.removeAllItems();
        for (String value : values) {
            field.addItem(value);
        }
        if (selectedItem != null && !Objects.equals(selectedItem, AttributePropertiesPanel.inverseAttributeHint)) {
            if (!values.contains(selectedItem)) {
                field.addItem(selectedItem);
            }
            field.setValue(selectedItem);
        }
        if (!field.containsId(selectedItem)
                && selectedItem != null && !Objects.equals(selectedItem, AttributePropertiesPanel.inverseAttributeHint)) {
            field.addItem(selectedItem);
        }
    }

    private Cardinality getInverseCardinality() {
        Attribute attribute = attributeItem.getBean();
        // Unset cardinality has no inverse.
        if (attribute.getCardinality() == null) {
            return null;
        }
        Cardinality inverseCardinality;
        switch (attribute.getCardinality()) {
            case ONE_TO_ONE:
                inverseCardinality = Cardinality.ONE_TO_ONE;
                break;
            // MANY_TO_ONE pairs with ONE_TO_MANY; ONE_TO_ONE and MANY_TO_MANY pair with
            // themselves, and any other value falls to the null default.
            case MANY_TO_ONE:
                inverseCardinality = Cardinality.ONE_TO_MANY;
                break;
            case MANY_TO_MANY:
                inverseCardinality = Cardinality.MANY_TO_MANY;
                break;
            default:
                inverseCardinality = null;
        }
        return inverseCardinality;
    }

    final List<? extends AttributeType> getAvailableTypes() {
        // Each mapping type has its own type list; an unset mapping type gives an empty list.
        MappingType mappingType = (MappingType) attributeForm.getField("mappingType").getValue();

        if (MappingType.BASIC.equals(mappingType)) {
            return getBasicTypes();
        } else if (MappingType.REFERENCE.equals(mappingType)) {
            return getTargetEntities(false, false);
        } else if (MappingType.COLLECTION.equals(mappingType)) {
            Object cardinality = attributeForm.getField("cardinality").getValue();
            Object owner = attributeForm.getField("owner").getValue();
            // The same-data-store filter applies unless the attribute is an owning ONE_TO_ONE.
            List<EntityModel> result = getTargetEntities(false,
                    cardinality != Cardinality.ONE_TO_ONE || !Boolean.TRUE.equals(owner));
            // The entity itself, looked up by fqn in the project, and all its ancestors are
            // removed from collection targets.
            result.remove(project.getEntity(entity.getFqn()));
            result.removeAll(getParentEntities());
            return result;
        } else if (MappingType.COMPOSITE_KEY.equals(mappingType)) {
            return getTargetEntities(true, false);
        } else if (MappingType.INHERITED.equals(mappingType)) {
            // INHERITED mapping offers enum types.
            return getEnumTypes();
        } else {
            return Collections.emptyList();
        }
    }

    private List<EntityModel> getParentEntities() {
        List<EntityModel> parentEntities = new ArrayList<>();

        EntityModel parent = entity.getParent();
        // Walks the parent chain, nearest parent first, until an entity has no parent.
        while (parent != null) {
            parentEntities.add(parent);
            parent = parent.getParent();
        }

        return parentEntities;
    }

    private List<AttributeType> getBasicTypes() {
        // All built-in data types come first, then the custom types from idProvider.
        List<AttributeType> types = new ArrayList<>(Arrays.asList(DataType.values()));
        types.addAll(idProvider.getCustomTypes());

        return types;
    }

    private List<EntityModel> getTargetEntities(boolean embeddable, boolean sameStorage) {
        List<EntityModel> refEntities = new ArrayList<>();

        // Read once, so every entity in the loop is judged against the same transient state.
        boolean isTransient = isTransientField();

        for (EntityModel f : project.getEntities()) {
            // In embeddable mode only embeddables qualify, plus non-persistent entities when the
            // attribute is transient.
            if (embeddable && f.isEmbeddable()) {
                refEntities.add(f);
                continue;
            }
            // Otherwise persistent, non-embeddable entities qualify; with sameStorage set they
            // also need the same data store as this entity.
            if ((!embeddable && f.isPersistentEntity() && !f.isEmbeddable()
                    && (Objects.equals(entity.getDataStore(), f.getDataStore()) || !sameStorage))) {
                refEntities.add(f);
                continue;
            }
            // Non-persistent entities are offered only to transient attributes.
            if (isTransient && !f.isPersistentEntity()) {
                refEntities.add(f);
            }
        }

        Collections.sort(refEntities);
        List<ExternalEntity> externalEntities = new ArrayList<>();

        // External entities from base projects are offered only for non-embeddable, cross-store
        // lookups from a non-persistent or persistent-collection entity.
        if (!embeddable && !sameStorage && (EntityHelper.isNonPersistent(entity) ||
                EntityHelper.isPersistentCollection(entity))) {
            for (BaseProject p : project.getBaseProjects()) {
                for (ExternalEntity e : p.getExternalEntities(project)) {
                    if (isCandidateEntity(p, e, isTransient)) {
                        externalEntities.add(e);
                    }
                }
            }
        }

        // Each group is sorted on its own, so project entities always come before external ones.
        Collections.sort(externalEntities);

        List<EntityModel> result = new ArrayList<>(refEntities.size() + externalEntities.size());
        result.addAll(refEntities);
        result.addAll(externalEntities);

        return result;
    }

    private boolean isCandidateEntity(BaseProject baseProject, ExternalEntity entity, boolean isTransient) {
        // Here entity is the external entity parameter, which shadows the panel's own entity
        // field.
        return !entity.isEmbeddable() && !Strings.isNullOrEmpty(entity.getName())
                && !baseProject.isExcluded(entity) && !EntityHelper.isNonPersistent(entity)
                && (isTransient || entity.isPersistentEntity() ||
                EntityHelper.findMappingAttribute(entity) != null);

    }

    private List<Enum> getEnumTypes() {
        List<Enum> result = new ArrayList<>();

        // Project enums are sorted first, and base project enums are sorted separately and
        // appended after them.
        result.addAll(project.getEnums());
        Collections.sort(result);

        List<Enum> allEnums = new ArrayList<>();

        for (BaseProject baseProject : project.getBaseProjects()) {
            allEnums.addAll(baseProject.getEnums());
        }

        Collections.sort(allEnums);
        result.addAll(allEnums);

        return result;
    }

    final List<Cardinality> getAllowedCardinalities() {
        List<Cardinality> result = new ArrayList<>();
        // A mapped superclass allows only ONE_TO_MANY; embeddables get their own subset; other
        // entities get every cardinality.
        if (entity.isMappedSuperclass()) {
            result.add(Cardinality.ONE_TO_MANY);
        } else if (entity.isEmbeddable()) {
            result.addAll(Cardinality.forEmbeddable());
        } else {
            result.addAll(Arrays.asList(Cardinality.values()));
        }
        return result;
    }

    private LinkedHashMap<String, String> getAttributeOverrides(Attribute attr, EntityModel compK) {
        LinkedHashMap<String, String> attrOverrides = new LinkedHashMap<>();

        // An entity without a composite key type gives an empty map.
        if (compK.getCompKeyType() == null) {
            return attrOverrides;
        }

        // Transient key parts get no override.
        List<Attribute> attrList = (List<Attribute>) compK.getCompKeyType().getAttributes().stream()
                .filter(a -> !a.isTransient())
                .collect(Collectors.toList());

        String attrName = attr.getName();
        for (Attribute a : attrList) {
            String column = a.getColumn().toUpperCase();
            // Key is the attribute name in upper snake case plus the column, value the column; for
            // example "orderKey" and column "line_no" give ORDER_KEY_LINE_NO mapped to LINE_NO.
            attrOverrides.put(toUpperSnake(attrName) + "_" + column, column);
        }
        return attrOverrides;
    }

    private Map<String, String> getOverrides(Attribute attribute) {
        return buildOverrides(attribute, "", "");
    }

    private Map<String, String> buildOverrides(Attribute attribute, String embeddedPath,
                                               String embeddedColumnPrefix) {
        // Missing name, missing type or a non-entity type gives an empty map, which also ends the
        // recursion.
        if (attribute.getType() == null || Strings.isNullOrEmpty(attribute.getName())
                || !(attribute.getType() instanceof EntityModel)) {
            return Collections.emptyMap();
        }

        Map<String, String> overrides = new LinkedHashMap<>();

        EntityModel embedded = (EntityModel) attribute.getType();
        String columnPrefix = Strings.nullToEmpty(embeddedColumnPrefix);
        if (!columnPrefix.isEmpty()) {
            columnPrefix += "_";
        }
        // Prefix joins the parent prefix and this attribute's name with "_", for example "PK" then
        // "PK_PART" one level down.
        columnPrefix += toUpperSnake(attribute.getName());

        for (Attribute attr : embedded.getAttributes()) {
            String path = Strings.nullToEmpty(embeddedPath);
            if (!path.isEmpty()) {
                path += ".";
            }
            // Paths are dotted from the top attribute: an attribute "pk" with field "code" and
            // nested embedded "part.num" gives "code" mapped to PK_CODE and "part.num" mapped to
            // PK_PART_NUM.
            path += attr.getName();

            if (attr.isEmbedded()) {
                // Nested embedded attributes recurse with the extended path and prefix, and their
                // results merge into this map.
                overrides.putAll(buildOverrides(attr, path, columnPrefix));
            } else {
                // Non-persistent fields get no override.
                if (!attr.isPersistent()) {
                    continue;
                }

                String column = columnPrefix + "_" + attr.getColumn();
                overrides.put(path, column);
            }
        }
        return overrides;
    }

    protected String toUpperSnake(String snakeValue) {
        // Converts lower camel to upper underscore, for example "orderLine" to "ORDER_LINE".
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, snakeValue);
    }

    private void clearFieldValues(Collection<String> ids) {
        for (String id : ids) {
            Field f = attributeForm.getField(id);
            // Unknown ids are skipped.
            if (f == null)
                continue;

            attributeForm.setFieldActive(f, false);
            boolean readOnly = f.isReadOnly();
            // Read-only is lifted only for the clear and then restored, so a read-only field can
            // still be emptied.
            f.setReadOnly(false);
            FormHelper.setPropertyValue(f, null);
            f.setReadOnly(readOnly);
        }
    }

    final void enableJoinTableFields() {
        // Only activates the join table fields; their values are left as they are.
        showFields(Arrays.asList(
                "joinTable.name",
                "joinTable.joinColumn.name",
                "joinTable.inverseJoinColumn.name"));
    }

    final void clearJoinTableFields() {
        // Hides the join table fields and empties their values, even when they are read-only.
        clearFieldValues(Arrays.asList(
                "joinTable.name",
                "joinTable.joinColumn.name",
                "joinTable.inverseJoinColumn.name"));

    }

    private void showFields(Collection<String> ids) {
        for (String id : ids) {
            Field f = attributeForm.getField(id);
            if (f == null)
                continue;

            attributeForm.setFieldActive(f, true);
        }
    }

    @Override
    public void focus() {
        attributeForm.focus();
    }

    final void updateJoinTableFields() {
        AttributeType attributeType = (AttributeType) attributeItem.getItemProperty("type").getValue();
        // Only entity-typed attributes have a join table.
        if (attributeType == null || !(attributeType instanceof EntityModel)) {
            return;
        }

        EntityModel manySide = (EntityModel) attributeType;
        // Looks for an existing owning MANY_TO_MANY on the other side; when found with a real join
        // table, its names are reused.
        Attribute oneSideAttribute = EntityHelper.findJoinTableOwner(entity, attributeItem.getBean(), Cardinality.MANY_TO_MANY);

        Field jtName = attributeForm.getField("joinTable.name");
        Field jtJoin = attributeForm.getField("joinTable.joinColumn.name");
        Field jtInverse = attributeForm.getField("joinTable.inverseJoinColumn.name");

        if (oneSideAttribute != null && oneSideAttribute.isOwner() && oneSideAttribute.getJoinTable() != JoinTable.EMPTY) {
            JoinTable joinTable = oneSideAttribute.getJoinTable();
            FormHelper.setPropertyValue(jtName, joinTable.getName());
            // Column roles are swapped relative to the owner, because its join column refers to
            // the other entity.
            FormHelper.setPropertyValue(jtJoin, joinTable.getInverseJoinColumn().getName());
            FormHelper.setPropertyValue(jtInverse, joinTable.getJoinColumn().getName());
        } else {
            String name = EntityHelper.generateJoinTableName(entity, manySide, project);
            FormHelper.setPropertyValue(jtName, name);

            // For a self reference both columns would otherwise share one name, so the suffixes
            // "_1" and "_2" keep them apart.
            boolean self = Objects.equals(entity.getFqn(), manySide.getFqn());

            // Columns are each entity's class name in upper snake form plus "_ID".
            FormHelper.setPropertyValue(jtJoin, String.format("%s%s_ID", toUpperSnake(entity.getClassName()), self ? "_1" : ""));
            FormHelper.setPropertyValue(jtInverse, String.format("%s%s_ID", toUpperSnake(manySide.getClassName()), self ? "_2" : ""));
        }
    }

    private FieldRule newMappingRule(Object sourceFieldValue, Object sourceFieldKey, Object targetFieldValue,
                                     Object targetFieldKey, Boolean visible) {
        // Wraps the panel into each rule, so the rule can read and change this panel's form.
        return new MappingRule(this, sourceFieldValue, sourceFieldKey, targetFieldValue, targetFieldKey, visible);
    }

    private FieldRule newLinkRule(Object sourceFieldValue, Object sourceFieldKey, Object targetFieldValue,
                                  Object targetFieldKey, Boolean visible) {
        return new LinkRule(this, sourceFieldValue, sourceFieldKey, targetFieldValue, targetFieldKey, visible);
    }

    private FieldRule newFormRule(Object sourceFieldValue, Object sourceFieldKey,
                                  Object targetFieldValue, Form form) {
        return new FieldValueMatcher(this, sourceFieldValue, sourceFieldKey, targetFieldValue, form);
    }

    public void refreshMappingOptions() {
        AbstractSelect mappingTypeField = (AbstractSelect) attributeForm.getField("mappingType");

        List<MappingType> allowedMappings;
        // A mapped superclass gets its own subset; transient attributes and embeddables get the
        // embeddable subset; other entities get all mapping types.
        if (entity.isMappedSuperclass()) {
            allowedMappings = Arrays.asList(MappingType.forMappedSuperclass());
        } else if (isTransientField() || entity.isEmbeddable()) {
            allowedMappings = Arrays.asList(MappingType.forEmbeddable());
        } else {
            allowedMappings = Arrays.asList(MappingType.values());
        }

        // Captured before removeAllItems, which would otherwise drop the selection.
        MappingType selectedType = (MappingType) mappingTypeField.getValue();
        mappingTypeField.removeAllItems();
        for (MappingType type : allowedMappings) {
            mappingTypeField.addItem(type);
        }

        // A missing or no longer allowed selection falls back to BASIC.
        if (selectedType == null || !allowedMappings.contains(selectedType)) {
            mappingTypeField.setValue(MappingType.BASIC);
        } else {
            mappingTypeField.setValue(selectedType);
        }
    }

    public void setInverseMode(boolean inverse) {
        AbstractSelect mappingTypeField = (AbstractSelect) attributeForm.getField("mappingType");
        if (inverse) {
            // The type is cleared first when COLLECTION was selected, since its collection target
            // cannot stay once COLLECTION is removed.
            if (mappingTypeField.getValue() == MappingType.COLLECTION) {
                attributeForm.getField("type").setValue(null);
            }

            mappingTypeField.removeItem(MappingType.COLLECTION);
        } else if (!isTransientField() && !entity.isEmbeddable()) {
            mappingTypeField.addItem(MappingType.COLLECTION);
        }

        AbstractSelect cardinalityField = (AbstractSelect) attributeForm.getField("cardinality");
        if (inverse) {
            // Read-only is lifted first, so the cardinality select can still be edited in inverse
            // mode.
            cardinalityField.setReadOnly(false);

            // Inverse mode removes the three listed cardinalities from the options.
            cardinalityField.removeItem(Cardinality.ONE_TO_ONE);
            cardinalityField.removeItem(Cardinality.MANY_TO_ONE);
            cardinalityField.removeItem(Cardinality.MANY_TO_MANY);
        } else {
            if (entity.isEmbeddable()) {
                // Leaving inverse mode adds the cardinalities back, embeddables getting only their
                // subset.
                cardinalityField.addItems(Cardinality.forEmbeddable());
            } else {
                cardinalityField.addItems(Arrays.asList(Cardinality.values()));
            }
        }
    }


    public void addListener(ValueChangeHandler handler) {
        // A handler already present is not added twice.
        listeners.add(handler);
    }

    public void clearListeners() {
        // Removes every handler at once; there is no way to remove a single one.
        listeners.clear();
    }
}
