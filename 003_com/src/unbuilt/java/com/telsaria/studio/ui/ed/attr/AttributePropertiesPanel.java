/*
 * Builds the editing form for one EntityAttribute of an entity. The constructor binds the
 * attribute bean to a field layout, fills the mapping-type and type choices, and registers rules
 * keyed by the property whose change triggers them (mapping type, cardinality, owner, type and
 * others), so visibility, required flags, option lists and derived names follow each edit. Helper
 * methods compute the type, cardinality and mappedBy options and generate join-table, column and
 * embedded-override names. validateAndCommit checks identifier lengths and number-format settings
 * before committing. Follow-up dialogs can open a modal AttributeEditWindow to create an inverse
 * association or a related-id attribute.
 */
package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.ed.EntityAttributeUtils;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatypeStore;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionDialog;
import com.telsaria.studio.ui.common.BindingForm;
import com.telsaria.studio.ui.common.FieldRules;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.PropertyHandler;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.explorer.RelatedAttributeRemover;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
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

/**
 * Panel that owns the form and the rule wiring for one attribute. Its state is the bound BeanItem,
 * the owning entity and project, and the lists of neighbouring attributes. Because the form is
 * unbuffered, rules and helpers read and write live bean values.
 */
public class AttributePropertiesPanel extends StudioPanel {

    protected App app;
    protected Project project;

    protected Messages messages;
    protected EventBus backendContext;

    protected Entity entity;
    /**
     * Bean wrapper the form is bound to; methods read the current attribute through getBean()
     * rather than keeping their own copy.
     */
    protected BeanItem<EntityAttribute> attributeItem;

    protected AttributeFieldLayout form;

    @Nullable
    protected BeanValidationLayout relatedIdPanel;

    protected LocMessageEditor parentWindow;
    protected DataService dataContext;

    /**
     * Passed on unchanged to every AttributeEditWindow opened from here, so follow-up dialogs see
     * the same attribute list.
     */
    List<EntityAttribute> attributes;
    /**
     * Attributes of the same entity; updateMappedByField scans them for self-referencing
     * associations instead of the related entity's attributes.
     */
    List<EntityAttribute> siblingAttributes;
    protected RelatedAttributeRemover entityEditor;

    protected CustomDatatypeStore datatypeRegistry;
    Map<String, String> mappingOverrides;
    EntityAttributeUtils attributeHelper;

    /**
     * Ordered property ids given to setItemDataSource, and the set that refreshFieldStates and
     * applyNewAttributeDefaults loop over. Those loops call methods on form.getField(name) with no
     * null check, so each name here must produce a field.
     */
    private static final List<String> propertyNames = Arrays.asList("name", "mappingType", "type", "length",
            "conversionType", "numberFormat", "decimalSep", "groupSep", "currencyValue",
            "cardinality", "readOnly", "mandatory", "unique", "transient", "createField",
            "metaPropertyRelatedProperties", "onDelete", "onDeleteInverse", "fetchType", "lookupType",
            "lookupActions", "collectionType", "owner", "orderBy", "joinTable.name",
            "joinTable.joinColumn.name", "joinTable.inverseJoinColumn.name",
            "mappedBy", "column", "precision", "scale", "columnDefinition");

    /**
     * Set true only as the constructor's last step; updateOnDeleteField checks it so no CASCADE
     * default is written while the form is still being built.
     */
    boolean initialized = false;
    final String title;
    boolean newAttribute;
    protected EntityAttribute defaultAttribute = new EntityAttribute();
    /**
     * LinkedHashSet keeps registration order and silently ignores a listener that is added twice.
     */
    Set<AttributeValueListener> changeListeners = new LinkedHashSet<>();
    GoToAction fieldListener = new GoToAction(this);
    /**
     * Pseudo-option put in the mappedBy list when no inverse attribute matches;
     * updateMappedByField never sets it as the selected value.
     */
    static String INVERSE_PLACEHOLDER = "create inverse attribute ...";

    public AttributePropertiesPanel(App app, Project project, Messages messages, EventBus backendContext,
                                    Entity entity, BeanItem<EntityAttribute> attributeItem, LocMessageEditor parentWindow,
                                    DataService dataContext, List<EntityAttribute> attributes,
                                    List<EntityAttribute> siblingAttributes, Map<String, String> mappingOverrides,
                                    String title, EntityAttributeUtils attributeHelper, boolean newAttribute) {
        this.app = app;
        this.project = project;
        this.messages = messages;
        this.backendContext = backendContext;

        this.entity = entity;
        this.attributeItem = attributeItem;
        this.parentWindow = parentWindow;
        this.dataContext = dataContext;
        this.attributes = attributes;
        this.siblingAttributes = siblingAttributes;
        this.entityEditor = app.getBean(RelatedAttributeRemover.class);
        this.datatypeRegistry = app.getBean(CustomDatatypeStore.class);
        this.mappingOverrides = mappingOverrides;
        this.title = title;
        this.attributeHelper = attributeHelper;
        this.newAttribute = newAttribute;

        // The field factory receives this panel, so the fields it creates can call back into the
        // panel's helpers.
        AttributeFormFieldFactory formFactory = new AttributeFormFieldFactory(this);
        form = new AttributeFieldLayout(this, formFactory);
        ((Layout.MarginHandler) form.getLayout()).setMargin(true);

        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        // Only the listed property ids get fields, in list order; nested ids such as
        // joinTable.name reach into the JoinTable value.
        form.setItemDataSource(attributeItem, propertyNames);
        ((TextField) form.getField("precision")).setConverter(new StringToIntegerConverter());
        ((TextField) form.getField("scale")).setConverter(new StringToIntegerConverter());
        // Immediate, unbuffered mode writes each field edit straight into the bean, which the
        // rules below depend on when they read attribute values.
        form.setImmediate(true);
        form.setBuffered(false);

        // Must run before initFields, because updateTypeOptions reads the selected mapping type to
        // choose the type list.
        updateMappingTypeOptions();

        initFields();

        // Rules are registered before applyBindings, and the field listeners after it.
        registerFieldRules(form);
        form.applyBindings();
        registerFieldListeners(form);

        form.setSizeFull();
        addComponent(form);

        setSizeFull();
        setStyleName("light-bg");

        // Same condition that later registers the bean-validation refresh rules, so those rules
        // only exist when this panel is present.
        if (!newAttribute && ProjectGroups.supportsLookupSettings(project.getBaseProjectsGroup())) {
            relatedIdPanel = new BeanValidationLayout(attributeItem.getBean(), entity, app, messages);
            addComponent(relatedIdPanel);
        }

        initialized = true;
    }

    /**
     * Runs only for transient attributes (the transient box is checked or the entity is
     * non-persistent); otherwise it returns at once. It builds the list of fields kept visible,
     * adding transient, collectionType, lookupType and lookupActions only when their conditions
     * hold, then hides every other property and drops its required flag.
     */
    final void refreshFieldStates() {
        if (!isTransient()) return;

        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) form.getField("mappingType").getValue();
        List enabledFields = new ArrayList(Arrays.asList("name", "type", "readOnly", "mappingType", "mandatory", "createField", "metaPropertyRelatedProperties"));
        // A type counts as compatible unless it is an entity in a different, named data store; see
        // isCompatibleType.
        boolean compatibleType = this.isCompatibleType((DataType) form.getField("type").getValue());

        // The transient box is offered only on persistent entities; it is disabled when the chosen
        // type lives in another data store.
        if (!entity.isNonPersistent()) {
            enabledFields.add("transient");
            form.getField("transient").setEnabled(compatibleType);
        }

        if (EntityAttribute.MappingType.ASSOCIATION == mappingType) {
            if (compatibleType) {
                enabledFields.add("collectionType");
            }
            EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) form.getField("cardinality").getValue();
            // Lookup settings apply only to single-valued associations in supporting project
            // groups; a null cardinality skips them. For example, MANY_TO_ONE keeps lookupType,
            // while ONE_TO_MANY hides it.
            if (ProjectGroups.supportsLookupSettings(project.getBaseProjectsGroup())
                    && cardinality != null
                    && !cardinality.isMany()) {
                enabledFields.add("lookupType");

                // lookupActions appears only once a lookup type has been chosen.
                if (form.getField("lookupType").getValue() != null) {
                    enabledFields.add("lookupActions");
                }
            }
        }

        for (String fieldName : propertyNames) {
            Field formField = form.getField(fieldName);
            if (!enabledFields.contains(fieldName)) {
                // Hidden fields lose their required flag, so a field that cannot be seen cannot
                // block a commit.
                formField.setRequired(false);
                form.setComponentVisible(formField, false);
            } else {
                form.setComponentVisible(formField, true);
            }
        }
    }

    private boolean isMapsId() {
        // Reads the bean on each call; registerFieldRules calls it only once, while the rules are
        // built.
        return attributeItem.getBean().isMapsId();
    }

    /**
     * Prepares the form for a new attribute. Name, type, mappingType and column become visible and
     * required; readOnly, mandatory, unique, transient, length and columnDefinition (plus
     * conversionType where the project group supports it) become visible but keep their required
     * flag; every other property is hidden. It then seeds a String datatype of length 255.
     */
    final void applyNewAttributeDefaults() {
        List visibleFields = Lists.newArrayList("name", "type", "mappingType", "column");
        List enabledFields = Lists.newArrayList("readOnly", "mandatory", "unique", "transient", "length", "columnDefinition");

        if (ProjectGroups.supportsConversionType(project.getBaseProjectsGroup())) {
            enabledFields.add("conversionType");
        }

        for (String fieldName : propertyNames) {
            Field formField = form.getField(fieldName);
            if (visibleFields.contains(fieldName)) {
                formField.setRequired(true);
                form.setComponentVisible(formField, true);
            } else if (enabledFields.contains(fieldName)) {
                form.setComponentVisible(formField, true);
            }
            else {
                form.setComponentVisible(formField, false);
            }
        }

        // Values are written through FormHelper after the visibility pass, so the mapping-type
        // rules fire for DATATYPE with the layout already settled.
        FormHelper.setPropertyValue(form.getField("mappingType"), EntityAttribute.MappingType.DATATYPE);
        FormHelper.setPropertyValue(form.getField("type"), Datatypes.BasicDatatype.String);
        FormHelper.setPropertyValue(form.getField("length"), 255);
    }

    private void initFields() {
        updateTypeOptions();
    }

    /**
     * Refreshes mappedBy choices only for self-referencing associations, where the options come
     * from sibling attributes that can change while the panel is open.
     */
    public void refreshMappedByOptions() {
        EntityAttribute attribute = attributeItem.getBean();

        if (isSelfReference(attribute)) {
            updateMappedByField((DataType) attribute.getType(), form);
        }
    }

    /**
     * Appends altKey to fixed component ids so each field gets a distinct id; for example, altKey
     * "2" gives the name field the id "EntityAttrName2".
     */
    public void applyCaptionKeys(String altKey) {
        TestIds.setComponentId(form.getField("name"), "EntityAttrName" + altKey);
        TestIds.setComponentId(form.getField("length"), "ATTR_PROPS_LENGTH_FIELD" + altKey);
        TestIds.setComponentId(form.getField("mandatory"), "ATTR_PROPS_MANDATORY_CHECK" + altKey);
        TestIds.setComponentId(form.getField("type"), "ATTR_PROPS_TYPE_FILED" + altKey);
        TestIds.setComponentId(form.getField("mappingType"), "attrMappingField" + altKey);
        TestIds.setComponentId(form.getField("cardinality"), "attrCardinalityField" + altKey);
        TestIds.setComponentId(form.getField("scale"), "ATTR_SCALE_FIELD" + altKey);
        TestIds.setComponentId(form.getField("mappedBy"), "ATTR_MAPPED_BY_FIELD" + altKey);
    }

    /**
     * Adds the options for the current mapping type and removes items that are not among them,
     * except the selected value. addItem returns null for an item already present, so that item
     * keeps its caption. A selected value outside the new options is added back so setValue keeps
     * it.
     */
    final void updateTypeOptions() {
        List<? extends DataType> newOptions = getTypeOptions();

        LookupPickerField typeField = (LookupPickerField) form.getField("type");
        DataType selectedType = (DataType) typeField.getValue();

        // Iterates over a copy of the item ids, because removing items while looping over the live
        // collection would fail.
        for (Object itemId : new ArrayList<>(typeField.getItemIds())) {
            if (!newOptions.contains(itemId) && !Objects.equals(itemId, selectedType)) {
                typeField.removeItem(itemId);
            }
        }

        // Working copy that addTypeItem scans for other options sharing a class name; the selected
        // type is appended to it before being re-added so that scan can see it.
        List<DataType> options = new ArrayList<>(newOptions);
        for (DataType option : newOptions) {
            addTypeItem(typeField, option, options);
        }
        if (selectedType != null && !typeField.containsId(selectedType)) {
            options.add(selectedType);
            addTypeItem(typeField, selectedType, options);
        }
        // Re-selects the previous value, which either survived the removal pass or was added back
        // just above.
        typeField.setValue(selectedType);
    }

    /**
     * Sets a caption only when addItem really added the option. An enum shows its bare class name
     * unless another option in the list has the same class name, in which case it falls back to
     * toString so the two can be told apart; for example, two enums both named Status from
     * different projects both get their toString caption.
     */
    private void addTypeItem(LookupPickerField typeField, DataType option, List<DataType> options) {
        if (typeField.addItem(option) != null) {
            String caption;
            if (option instanceof Enum) {
                List<DataType> duplicateOptions = options.stream()
                        .filter(opt -> ObjectUtils.equals(opt.getClassName(), option.getClassName()))
                        .collect(Collectors.toList());
                if (duplicateOptions.stream().anyMatch(opt -> opt != option)) {
                    caption = option.toString();
                } else {
                    caption = option.getClassName();
                }
            } else {
                caption = option.toString();
            }
            typeField.setItemCaption(option, caption);
        }
    }

    /**
     * Checks rules that cross several fields before form.commit; each failure throws
     * InvalidValueException with a localized message and leaves the bean uncommitted. After a
     * successful commit it saves the related-id constraints when that panel exists.
     */
    public void validateAndCommit() {
        EntityAttribute attribute = attributeItem.getBean();
        if (attribute.getType() instanceof Entity) {
            EntityAttribute.Cardinality cardinality = attribute.getCardinality();
            DbType dbType = project.getMainDbProperties().getType();
            // these databases limit the length of identifiers
            if ((dbType == DbType.ORACLE || dbType == DbType.POSTGRES)
                    && cardinality == EntityAttribute.Cardinality.MANY_TO_MANY && attribute.isOwner()) {
                // For example, a 31-character join table name passes on Postgres (limit 63) but
                // throws on Oracle (limit 30).
                int maxLength = dbType == DbType.ORACLE ? 30 : 63;
                String dbName = dbType.getCaption();
                if (Strings.nullToEmpty(attribute.getJoinTable().getName()).length() > maxLength) {
                    throw new Validator.InvalidValueException(
                            messages.formatMessage("AttributePropertiesPanel.joinTableLengthError",
                                    new Object[]{dbName, maxLength}));
                }
                if (Strings.nullToEmpty(attribute.getJoinTable().getJoinColumn().getName()).length() > maxLength) {
                    throw new Validator.InvalidValueException(
                            messages.formatMessage("AttributePropertiesPanel.joinColumnLengthError",
                                    new Object[]{dbName, maxLength}));
                }
                if (Strings.nullToEmpty(attribute.getJoinTable().getInverseJoinColumn().getName()).length() > maxLength) {
                    throw new Validator.InvalidValueException(
                            messages.formatMessage("AttributePropertiesPanel.inverseJoinColumnLengthError",
                                    new Object[]{dbName, maxLength}));
                }
            }
        }

        // Decimal or grouping separators are meaningful only with a number format, so setting
        // either without one throws, naming the attribute.
        if ((StringUtils.isNotBlank(attribute.getDecimalSep()) || StringUtils.isNotBlank(attribute.getGroupSep()))
                && StringUtils.isBlank(attribute.getNumberFormat())) {
            throw new Validator.InvalidValueException(
                    messages.formatMessage("AttributePropertiesPanel.numberFormatIsRequired",
                            new Object[]{attribute.getName()}));
        }

        form.commit();

        // Constraints are saved only after the form commit succeeds, so a validation failure above
        // leaves them untouched.
        if (relatedIdPanel != null) {
            relatedIdPanel.saveConstraints();
        }
    }

    /**
     * True when the type is an entity with the same fully qualified name as the owning entity;
     * non-entity types always give false.
     */
    public boolean isSelfReference(EntityAttribute attribute) {
        return attribute.getType() instanceof Entity && attribute.getType().getFqn().equals(entity.getFqn());
    }

    /**
     * Acts only when the attribute's type is an entity and both entities name a data store and the
     * names differ; a blank name on either side counts as no conflict. Answering with the first
     * button (Yes, index 0) starts creating a related-id attribute.
     */
    public void checkDataStoreConflict() {
        EntityAttribute attribute = attributeItem.getBean();
        if (!(attribute.getType() instanceof Entity)) {
            return;
        }
        Entity relatedEntity = (Entity) attribute.getType();
        if (!StringUtils.isBlank(relatedEntity.getDataStoreName())
                && !StringUtils.isBlank(entity.getDataStoreName())
                && !relatedEntity.getDataStoreName().equals(entity.getDataStoreName())) {

            OptionDialog.show(app,
                    messages.getMessage("AttributePropertiesPanel.persistRelatedId.title"),
                    messages.getMessage("AttributePropertiesPanel.persistRelatedId.msg"),
                    new String[]{messages.getCommonMessage(Messages.Common.YES), messages.getCommonMessage(Messages.Common.NO)},
                    (option) -> {
                        if (option == 0) {
                            addRelatedIdAttribute(attribute, relatedEntity);
                        }
                    }).focus();
            return;
        }
    }

    /**
     * Offers to create the inverse side of an owning one-to-one or many-to-many association. It
     * does not apply to self-references, BaseEntity types, or attributes of embeddable or
     * mapped-superclass entities, and it returns quietly when the target entity already has an
     * inverse attribute for this name.
     */
    public void offerInverseAttribute() {
        EntityAttribute attribute = attributeItem.getBean();
        if (!(attribute.getType() instanceof Entity) || isSelfReference(attribute)) {
            return;
        }
        EntityAttribute.Cardinality cardinality = attribute.getCardinality();
        DataType type = attribute.getType();
        if (attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION
                && (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY
                        || cardinality == EntityAttribute.Cardinality.ONE_TO_ONE)
                && attribute.isOwner()
                && !(attribute.getType() instanceof BaseEntity)
                && !entity.isEmbeddable()
                && !entity.isMappedSuperclass()) {

            Entity ownerEntity = (Entity) attribute.getType();
            EntityAttribute mappedEntityProperty = EntityAttributeUtils.findInverseAttribute(ownerEntity, entity, attribute.getName());
            if (mappedEntityProperty != null) {
                return;
            }

            // The confirm listener gets the cardinality, type, attribute and owner entity read
            // here, so the later creation uses the values the user saw.
            OptionDialog.show(app,
                    messages.getMessage("AttributePropertiesPanel.inverseAttribute.title"),
                    messages.getMessage("AttributePropertiesPanel.inverseAttribute.msg"),
                    new String[]{messages.getCommonMessage(Messages.Common.YES), messages.getCommonMessage(Messages.Common.NO)},
                    new InverseAttributeConfirmListener(this, cardinality, type, attribute, ownerEntity));
        }
    }

    /**
     * Builds a system-level attribute named after this one plus "Id" (for example, customer
     * becomes customerId) whose type matches the related entity's id type, then opens it in a
     * modal edit window with mapping type and type locked. A persistent entity whose id type is
     * null or UNKNOWN produces an error instead.
     */
    private void addRelatedIdAttribute(EntityAttribute attribute, Entity relatedEntity) {
        IdTypeHelper.IdType idType = IdTypeHelper.getIdType(relatedEntity);
        if ((idType == null || idType == IdTypeHelper.IdType.UNKNOWN) && !relatedEntity.isNonPersistent()) {
            app.showError(messages.getMessage("Unable define id type of '" + relatedEntity + "' entity"));
            return;
        }
        EntityAttribute attr = new EntityAttribute();
        attr.setName(attribute.getName() + "Id");
        attr.setMappingType(EntityAttribute.MappingType.DATATYPE);
        // A null id type reaches this point only for non-persistent entities and is treated like
        // UUID.
        if (idType == IdTypeHelper.IdType.UUID || idType == null) {
            attr.setType(Datatypes.BasicDatatype.UUID);
        } else {
            if (idType == IdTypeHelper.IdType.STRING) {
                attr.setType(Datatypes.BasicDatatype.String);
            } else if (idType == IdTypeHelper.IdType.INTEGER || idType == IdTypeHelper.IdType.INTEGER_IDENTITY) {
                attr.setType(Datatypes.BasicDatatype.Integer);
            } else if (idType == IdTypeHelper.IdType.LONG || idType == IdTypeHelper.IdType.LONG_IDENTITY) {
                attr.setType(Datatypes.BasicDatatype.Long);
            } else if (idType == IdTypeHelper.IdType.EMBEDDED) {
                // Copy type of composite key to new attribute
                attr.setType(relatedEntity.getCompKeyType());
                attr.setMappingType(EntityAttribute.MappingType.EMBEDDED);
                attr.getAttributeOverrides().putAll(buildOverrides(attr));
            }

        }
        // The column name is generated after the type and mapping type are final, since both feed
        // into it.
        attr.setColumn(EntityAttributeUtils.generateColumnName(attr, project));
        attr.setSystemLevel(true);

        AttributeEditWindow editWindow = new AttributeEditWindow(
                app, project, messages, backendContext, parentWindow, dataContext, entity, attr,
                messages.getMessage("CreateAttributeWindow.createPersistRelatedIdAttribute"), true, attributes, siblingAttributes);
        editWindow.setFieldsReadOnly(Arrays.asList("mappingType", "type"), true);
        editWindow.setFieldVisible("transient", false);
        // The close listener receives the original attribute so it can link the two attributes
        // once the window closes.
        editWindow.addCloseListener(new AttributeCreatedListener(this, attribute));
        editWindow.setAdvancedMode(false);
        editWindow.setModal(true);
        app.addWindow(editWindow);
        editWindow.focus();
    }

    /**
     * Creates the other side of the association on the related entity, named after this entity's
     * class with a lowercase first letter, and pluralized for many-to-many; for example, Order
     * becomes order or orders. A join-table owner gives a mirrored join table; any other case
     * gives an attribute mapped by this attribute's name.
     */
    private void createInverseAttribute(EntityAttribute.Cardinality cardinality, DataType type, EntityAttribute attribute, Entity ownerEntity) {
        String attributeName = lowerFirst(entity.getClassName());
        if (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY) {
            attributeName = ExceptionFormatter.pluralize(attributeName, project);
        }
        EntityAttribute.MappingType mappingType = EntityAttribute.MappingType.ASSOCIATION;
        // The join table is copied only if this side owns a many-to-many association that has a
        // join table; otherwise the inverse side relies on mappedBy.
        boolean useJoinTable = cardinality == EntityAttribute.Cardinality.MANY_TO_MANY
                && attribute.isOwner()
                && attribute.getJoinTable() != JoinTable.NONE;

        String column = EntityAttributeUtils.buildColumnName(attributeName, mappingType, cardinality, type, useJoinTable, project);
        EntityAttribute inverseAttribute = new EntityAttribute(attributeName, entity, mappingType, column, cardinality);
        if (useJoinTable) {
            JoinTable joinTable = new JoinTable();
            joinTable.setName(attribute.getJoinTable().getName());
            // Join and inverse join columns are swapped, so the inverse attribute describes the
            // same table from the other end.
            joinTable.setInverseJoinColumn(attribute.getJoinTable().getJoinColumn());
            joinTable.setJoinColumn(attribute.getJoinTable().getInverseJoinColumn());
            inverseAttribute.setJoinTable(joinTable);
            inverseAttribute.setOwner(true);
        } else {
            inverseAttribute.setMappedBy(attribute.getName());
        }

        String title = messages.getMessage("CreateAttributeWindow.createInverseAttribute");
        AttributeEditWindow editWindow = new AttributeEditWindow(app, project, messages, backendContext, parentWindow, dataContext,
                ownerEntity, inverseAttribute, title, true, attributes, siblingAttributes);

        // Locks every property that must mirror the original association, leaving the user free to
        // edit only the name and the other open fields.
        editWindow.setFieldsReadOnly(Arrays.asList("mappingType", "cardinality", "type", "owner", "mappedBy", "joinTable.name", "joinTable.joinColumn.name", "joinTable.inverseJoinColumn.name"), true);
        editWindow.setFieldVisible("transient", false);
        editWindow.addCloseListener(new CreateAttributeCloseListener(this, entity, ownerEntity));
        editWindow.setAdvancedMode(false);
        editWindow.setModal(true);
        app.addWindow(editWindow);
        editWindow.focus();
    }

    private String lowerFirst(String s) {
        // Lowercases the first character; strings of length 0 or 1 go through toLowerCase, so
        // "Order" becomes "order" and "A" becomes "a".
        return s.length() > 1 ? Character.toLowerCase(s.charAt(0)) + s.substring(1) : s.toLowerCase();
    }

    public void setFieldReadOnly(Object fieldName, boolean readOnly) {
        Field formField = form.getField(fieldName);
        formField.setReadOnly(readOnly);
    }

    /**
     * Applies the flag to every bound property id, nested join-table ids included.
     */
    public void setAllReadOnly(boolean readOnly) {
        form.getItemPropertyIds()
                .stream()
                .forEach(fieldName -> setFieldReadOnly(fieldName, readOnly));
    }

    /**
     * Changes visibility through the layout, not the enabled state, and ignores names that have no
     * field.
     */
    public void setFieldEnabled(Object fieldName, boolean enabled) {
        Field formField = form.getField(fieldName);
        if (formField != null) {
            form.setComponentVisible(formField, enabled);
        }
    }

    /**
     * Rules are grouped by the property whose change triggers them, and a null trigger value
     * covers a cleared field. The !isMapsId() arguments are evaluated once, here, from the bean
     * as it was at construction.
     */
    private void registerFieldRules(BindingForm form) {
        // DATATYPE rules: column becomes visible and required, columnDefinition and transient
        // become visible and optional, and cardinality and onDeleteInverse are hidden.
        form.addBinding("mappingType", FieldRules.showRequired(EntityAttribute.MappingType.DATATYPE, "column", form, true));
        form.addBinding("mappingType", FieldRules.showRequired(EntityAttribute.MappingType.DATATYPE, "columnDefinition", form, false));
        form.addBinding("mappingType", FieldRules.showRequired(EntityAttribute.MappingType.DATATYPE, "transient", form, false));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.DATATYPE, "cardinality", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.DATATYPE, "onDeleteInverse", form, Boolean.valueOf(true)));

        // ASSOCIATION rules: the column requirement depends on whether the id is shared through
        // the relation, and collection cardinalities hide column and columnDefinition.
        form.addBinding("mappingType", FieldRules.showRequired(EntityAttribute.MappingType.ASSOCIATION, "column", form, !isMapsId()));
        form.addBinding("mappingType", FieldRules.showRequired(EntityAttribute.MappingType.ASSOCIATION, "columnDefinition", form, false));
        form.addBinding("mappingType", createVisibilityRule(EntityAttribute.MappingType.ASSOCIATION, "cardinality", EntityAttribute.Cardinality.ONE_TO_MANY, "column", true));
        form.addBinding("mappingType", createVisibilityRule(EntityAttribute.MappingType.ASSOCIATION, "cardinality", EntityAttribute.Cardinality.ONE_TO_MANY, "columnDefinition", true));
        form.addBinding("mappingType", FieldRules.show(EntityAttribute.MappingType.ASSOCIATION, "onDeleteInverse", form));
        form.addBinding("mappingType", FieldRules.showWithOptions(EntityAttribute.MappingType.ASSOCIATION, "cardinality", form, true, false));
        form.addBinding("mappingType", FieldRules.showRequired(EntityAttribute.MappingType.ASSOCIATION, "transient", form, false));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.ASSOCIATION, "fetchType", form, Boolean.valueOf(false)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.ASSOCIATION, "length", form, Boolean.valueOf(true)));

        // COMPOSITION rules: transient is hidden and forced to false, and a MANY_TO_ONE
        // cardinality switches collectionType and mappedBy state.
        form.addBinding("mappingType", FieldRules.show(EntityAttribute.MappingType.COMPOSITION, "onDeleteInverse", form));
        form.addBinding("mappingType", createStateRule(EntityAttribute.MappingType.COMPOSITION, "cardinality", EntityAttribute.Cardinality.MANY_TO_ONE, "collectionType", false));
        form.addBinding("mappingType", new CardinalityOptionsUpdater(this));
        form.addBinding("mappingType", FieldRules.showWithOptions(EntityAttribute.MappingType.COMPOSITION, "cardinality", form, true, !ProjectGroups.supportsConversionType(project.getBaseProjectsGroup())));
        form.addBinding("mappingType", createStateRule(EntityAttribute.MappingType.COMPOSITION, "cardinality", EntityAttribute.Cardinality.MANY_TO_ONE, "mappedBy", true));
        form.addBinding("mappingType", createVisibilityRule(EntityAttribute.MappingType.COMPOSITION, "cardinality", EntityAttribute.Cardinality.ONE_TO_MANY, "column", true));
        form.addBinding("mappingType", createVisibilityRule(EntityAttribute.MappingType.COMPOSITION, "cardinality", EntityAttribute.Cardinality.ONE_TO_MANY, "columnDefinition", true));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.COMPOSITION, "fetchType", form, Boolean.valueOf(false)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.COMPOSITION, "length", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.COMPOSITION, "transient", form, Boolean.valueOf(false)));
        form.addBinding("mappingType", FieldRules.setValue(EntityAttribute.MappingType.COMPOSITION, "transient", Boolean.FALSE, form));

        // ENUM rules mirror DATATYPE but also hide length and collectionType.
        form.addBinding("mappingType", FieldRules.showRequired(EntityAttribute.MappingType.ENUM, "column", form, true));
        form.addBinding("mappingType", FieldRules.showRequired(EntityAttribute.MappingType.ENUM, "columnDefinition", form, false));
        form.addBinding("mappingType", FieldRules.showRequired(EntityAttribute.MappingType.ENUM, "transient", form, false));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.ENUM, "length", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.ENUM, "cardinality", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.ENUM, "onDeleteInverse", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.ENUM, "collectionType", form, Boolean.valueOf(true)));

        // EMBEDDED hides every relation and column property and forces transient to false.
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.EMBEDDED, "cardinality", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.EMBEDDED, "onDeleteInverse", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.EMBEDDED, "fetchType", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.EMBEDDED, "collectionType", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.EMBEDDED, "column", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.EMBEDDED, "columnDefinition", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.EMBEDDED, "length", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.EMBEDDED, "transient", form, Boolean.valueOf(false)));
        form.addBinding("mappingType", FieldRules.setValue(EntityAttribute.MappingType.EMBEDDED, "transient", Boolean.FALSE, form));

        form.addBinding("mappingType", new FetchTypeUpdater(this));
        form.addBinding("mappingType", new GoToActionUpdater(this));
        form.addBinding("mappingType", new UniqueFieldListener(this));

        // Cardinality rules: to-many sides need mappedBy and a collection type (default List),
        // lose their own column, and cannot be mandatory; to-one sides keep a column.
        form.addBinding("cardinality", FieldRules.showRequired(EntityAttribute.Cardinality.ONE_TO_MANY, "mappedBy", form, true));
        form.addBinding("cardinality", FieldRules.showRequired(EntityAttribute.Cardinality.MANY_TO_MANY, "mappedBy", form, true));
        form.addBinding("cardinality", FieldRules.show(EntityAttribute.Cardinality.ONE_TO_ONE, "mappedBy", form));
        form.addBinding("cardinality", FieldRules.hide(EntityAttribute.Cardinality.MANY_TO_ONE, "mappedBy", form, Boolean.valueOf(true)));
        // A null trigger value covers a cleared cardinality; here it hides mappedBy, and in the
        // next group it shows mandatory.
        form.addBinding("cardinality", FieldRules.hide(null, "mappedBy", form, Boolean.valueOf(true)));
        form.addBinding("cardinality", FieldRules.showRequired(EntityAttribute.Cardinality.MANY_TO_MANY, "collectionType", form, true));
        form.addBinding("cardinality", FieldRules.showRequired(EntityAttribute.Cardinality.ONE_TO_MANY, "collectionType", form, true));
        form.addBinding("cardinality", createFormRule(EntityAttribute.Cardinality.MANY_TO_MANY, "collectionType", Datatypes.CollectionDatatype.List, form));
        form.addBinding("cardinality", createFormRule(EntityAttribute.Cardinality.ONE_TO_MANY, "collectionType", Datatypes.CollectionDatatype.List, form));
        form.addBinding("cardinality", FieldRules.hide(EntityAttribute.Cardinality.MANY_TO_MANY, "column", form, Boolean.valueOf(true)));
        form.addBinding("cardinality", FieldRules.hide(EntityAttribute.Cardinality.MANY_TO_MANY, "columnDefinition", form, Boolean.valueOf(true)));
        form.addBinding("cardinality", FieldRules.hide(EntityAttribute.Cardinality.ONE_TO_MANY, "column", form, Boolean.valueOf(true)));
        form.addBinding("cardinality", FieldRules.hide(EntityAttribute.Cardinality.ONE_TO_MANY, "columnDefinition", form, Boolean.valueOf(true)));
        form.addBinding("cardinality", FieldRules.showRequired(EntityAttribute.Cardinality.MANY_TO_ONE, "column", form, !isMapsId()));
        form.addBinding("cardinality", FieldRules.showRequired(EntityAttribute.Cardinality.MANY_TO_ONE, "columnDefinition", form, false));
        form.addBinding("cardinality", FieldRules.hide(EntityAttribute.Cardinality.MANY_TO_ONE, "collectionType", form, Boolean.valueOf(true)));
        form.addBinding("cardinality", FieldRules.hide(EntityAttribute.Cardinality.ONE_TO_ONE, "collectionType", form, Boolean.valueOf(true)));
        form.addBinding("cardinality", new TypeChangeListener(this));
        form.addBinding("cardinality", new UniqueFieldListener(this));
        form.addBinding("cardinality", FieldRules.hide(EntityAttribute.Cardinality.MANY_TO_MANY, "mandatory", form, Boolean.valueOf(false)));
        form.addBinding("cardinality", FieldRules.hide(EntityAttribute.Cardinality.ONE_TO_MANY, "mandatory", form, Boolean.valueOf(false)));
        // Collection attributes are forced to non-mandatory as well as hidden, so an earlier true
        // value does not stay in the bean.
        form.addBinding("cardinality", FieldRules.setValue(EntityAttribute.Cardinality.MANY_TO_MANY, "mandatory", Boolean.FALSE, form));
        form.addBinding("cardinality", FieldRules.setValue(EntityAttribute.Cardinality.ONE_TO_MANY, "mandatory", Boolean.FALSE, form));
        form.addBinding("cardinality", FieldRules.show(EntityAttribute.Cardinality.MANY_TO_ONE, "mandatory", form));
        form.addBinding("cardinality", FieldRules.show(EntityAttribute.Cardinality.ONE_TO_ONE, "mandatory", form));
        form.addBinding("cardinality", FieldRules.show(null, "mandatory", form));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.EMBEDDED, "mandatory", form, Boolean.valueOf(false)));
        form.addBinding("mappingType", FieldRules.show(EntityAttribute.MappingType.DATATYPE, "mandatory", form));
        form.addBinding("mappingType", FieldRules.show(EntityAttribute.MappingType.ENUM, "mandatory", form));
        // Only one-to-one and many-to-many have an owning side, so the owner box appears only for
        // those two.
        form.addBinding("cardinality", FieldRules.showRequired(EntityAttribute.Cardinality.MANY_TO_MANY, "owner", form, false));
        form.addBinding("cardinality", FieldRules.showRequired(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", form, false));
        form.addBinding("cardinality", FieldRules.hide(EntityAttribute.Cardinality.ONE_TO_MANY, "owner", form, Boolean.valueOf(true)));
        form.addBinding("cardinality", FieldRules.hide(EntityAttribute.Cardinality.MANY_TO_ONE, "owner", form, Boolean.valueOf(true)));
        form.addBinding("cardinality", FieldRules.hide(null, "owner", form, Boolean.valueOf(false)));
        // Lookup rules exist only in project groups that support lookup settings, matching the
        // checks in refreshFieldStates.
        if (ProjectGroups.supportsLookupSettings(project.getBaseProjectsGroup())) {
            form.addBinding("lookupType", FieldRules.showRequired(EntityAttribute.LookupType.DROPDOWN, "lookupActions", form, false));
            form.addBinding("lookupType", FieldRules.showRequired(EntityAttribute.LookupType.SCREEN, "lookupActions", form, false));
            form.addBinding("lookupType", FieldRules.hide(null, "lookupActions", form, Boolean.valueOf(false)));
        }
        form.addBinding("type", new PropertyHandlerOwnerListener(this));
        // One-to-one split: the owning side shows a column, the non-owning side shows mappedBy.
        form.addBinding("cardinality", createStateRule(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", true, "column", !isMapsId()));
        form.addBinding("cardinality", createStateRule(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", true, "columnDefinition", false));
        form.addBinding("cardinality", createVisibilityRule(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", true, "mappedBy", true));
        form.addBinding("cardinality", createStateRule(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", false, "mappedBy", true));
        form.addBinding("cardinality", createVisibilityRule(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", false, "column", true));
        form.addBinding("cardinality", createVisibilityRule(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", false, "columnDefinition", true));
        form.addBinding("cardinality", createVisibilityRule(EntityAttribute.Cardinality.MANY_TO_MANY, "owner", true, "mappedBy", true));
        form.addBinding("cardinality", new OwnerFieldUpdater(this));
        form.addBinding("cardinality", new CardinalityListener(this, form));
        form.addBinding("cardinality", new LookupEnabledUpdater(this));
        form.addBinding("fetchType", FieldRules.show(EntityAttribute.FetchType.EAGER, "fetchType", form));
        // The one-to-one owner rules are registered again with owner as the trigger, so changing
        // either field re-evaluates the same split.
        form.addBinding("owner", createStateRule(true, "cardinality", EntityAttribute.Cardinality.ONE_TO_ONE, "column", !isMapsId()));
        form.addBinding("owner", createStateRule(true, "cardinality", EntityAttribute.Cardinality.ONE_TO_ONE, "columnDefinition", false));
        form.addBinding("owner", createVisibilityRule(true, "cardinality", EntityAttribute.Cardinality.ONE_TO_ONE, "mappedBy", true));
        form.addBinding("owner", createStateRule(false, "cardinality", EntityAttribute.Cardinality.ONE_TO_ONE, "mappedBy", true));
        form.addBinding("owner", createVisibilityRule(false, "cardinality", EntityAttribute.Cardinality.ONE_TO_ONE, "column", true));
        form.addBinding("owner", createVisibilityRule(false, "cardinality", EntityAttribute.Cardinality.ONE_TO_ONE, "columnDefinition", true));
        form.addBinding("owner", new AssociationFieldsUpdater(this));
        form.addBinding("owner", new UniqueFieldListener(this));
        form.addBinding("collectionType", new CollectionTypeListener(this, form));
        form.addBinding("type", new OwnerFieldUpdater(this));
        form.addBinding("type", new DatatypeChangeListener(this, form));
        form.addBinding("type", FieldRules.showRequired(Datatypes.BasicDatatype.String, "length", form, false));
        form.addBinding("type", new RefreshListener(this));
        form.addBinding("transient", new TransientToggleListener(this));
        form.addBinding("mappingType", new RefreshListener(this));
        // Same condition that creates relatedIdPanel, so these listeners always find that panel
        // present.
        if (!newAttribute && ProjectGroups.supportsLookupSettings(project.getBaseProjectsGroup())) {
            form.addBinding("type", new BeanValidationRefreshListener(this));
            form.addBinding("collectionType", new BeanValidationRefreshListener(this));
            form.addBinding("mandatory", new AttributeRefresher(this));
        }
        form.addBinding("createField", new ReadOnlyListener(this));
    }

    /**
     * Registers the second group of reactions: item listeners for mappingType and owner, and rules
     * that regenerate column, join-table and join-column names on name, mapping-type, cardinality,
     * owner and type changes.
     */
    private void registerFieldListeners(BindingForm form) {
        this.form.addFieldListener("mappingType", new TypeItemsListener(this, "mappingType"));
        this.form.addFieldListener("owner", new TypeItemsListener(this, "owner"));
        form.addBinding("mappingType", new ColumnNameUpdater(this));
        // Leaving a relation mapping for DATATYPE or ENUM clears cardinality, so a stale value
        // does not reach the bean.
        form.addBinding("mappingType", FieldRules.setValue(EntityAttribute.MappingType.DATATYPE, "cardinality", null, form));
        form.addBinding("mappingType", FieldRules.setValue(EntityAttribute.MappingType.ENUM, "cardinality", null, form));
        form.addBinding("mappingType", FieldRules.hide(EntityAttribute.MappingType.DATATYPE, "collectionType", form, Boolean.valueOf(true)));
        form.addBinding("mappingType", new MappingTypeListener(this));
        form.addBinding("mappingType", new JoinColumnsUpdater(this));
        this.form.addFieldListener("mappingType", new CompositionCardinalityListener(this));
        form.addBinding("name", new MappingTypeListener(this));
        form.addBinding("name", new JoinColumnsUpdater(this));
        form.addBinding("name", new ColumnNameUpdater(this));
        // The updater receives the attribute's name as it was when the panel was built.
        form.addBinding("name", new NamePatternUpdater(this, attributeItem.getBean().getName()));
        form.addBinding("cardinality", new ColumnNameUpdater(this));
        form.addBinding("cardinality", new JoinTableUpdater(this));
        form.addBinding("cardinality", new JoinColumnsUpdater(this));
        form.addBinding("owner", new ColumnNameUpdater(this));
        form.addBinding("type", new MappingTypeListener(this));
        form.addBinding("type", new JoinColumnsUpdater(this));
        form.addBinding("type", new JoinTableOwnerListener(this));
        this.form.addFieldListener("unique", new SoftDeleteUniqueListener(this));
        this.form.addFieldListener("column", new ColumnNameValidator(this));
    }

    /**
     * Keeps the related-id panel's NotNull option in step with the mandatory flag; does nothing
     * when that panel does not exist.
     */
    public void refreshMandatory() {
        if (relatedIdPanel != null) {
            relatedIdPanel.setNotNullEnabled(attributeItem.getBean().isMandatory());
        }
    }

    /**
     * A column is required only when the entity has no composite key, the cardinality is null or
     * single-valued, and the mapping is not EMBEDDED; a non-owning one-to-one side needs none.
     * When the id is shared, the column stays visible but is not required. columnDefinition
     * follows the column's visibility.
     */
    private void updateColumnRequired(Entity entity, Form form) {
        Field column = form.getField("column");
        EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) form.getItemProperty("cardinality").getValue();
        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) form.getItemProperty("mappingType").getValue();
        if (column != null) {
            boolean required = entity.getCompKeyType() == null && (cardinality == null || !cardinality.isMany())
                    && mappingType != EntityAttribute.MappingType.EMBEDDED;
            if (cardinality == EntityAttribute.Cardinality.ONE_TO_ONE && BooleanUtils.isFalse((Boolean) form.getItemProperty("owner").getValue())) {
                required = false;
            }
            column.setRequired(required && !isMapsId());
            this.form.setComponentVisible(column, required);
            Field columnDefinition = form.getField("columnDefinition");
            this.form.setComponentVisible(columnDefinition, required);
        }
    }

    /**
     * Resets the field to enabled with no tooltip, then disables it with an explanatory
     * description when the entity uses soft delete with JOINED inheritance. A null entity leaves
     * the field enabled; a null field argument means the form's own unique field.
     */
    public void updateUniqueField(Entity entity, @Nullable Field uniqueField) {
        Field field = uniqueField == null ? form.getField("unique") : uniqueField;
        field.setEnabled(true);
        ((AbstractComponent) field).setDescription(null);
        if (entity != null && entity.isSoftDeleteEx() && EntityAttributeUtils.getInheritanceType(entity) == Entity.InheritanceType.JOINED) {
            field.setEnabled(false);
            ((AbstractComponent) field).setDescription(messages.getMessage("AttributePropertiesPanel.disableUniqueField"));
        }
    }

    /**
     * onDelete is shown only for associations and compositions when soft delete applies; in all
     * other cases it is hidden and cleared. A null mapping type means the form's current value.
     * For example, a COMPOSITION on a soft-deleting entity with no policy set gets CASCADE, but
     * only after construction.
     */
    public void updateOnDeleteField(boolean softDeleteEx, EntityAttribute.MappingType mappingType) {
        Field onDeleteField = form.getField("onDelete");
        if (mappingType == null) mappingType = (EntityAttribute.MappingType) form.getField("mappingType").getValue();
        if ((EntityAttribute.MappingType.ASSOCIATION == mappingType || EntityAttribute.MappingType.COMPOSITION == mappingType) && softDeleteEx) {
            form.setComponentVisible(onDeleteField, true);
            if (initialized && EntityAttribute.MappingType.COMPOSITION == mappingType && onDeleteField.getValue() == null) {
                FormHelper.setPropertyValue(onDeleteField, EntityAttribute.DeletePolicy.CASCADE);
            }
        } else {
            form.setComponentVisible(onDeleteField, false);
            FormHelper.setPropertyValue(onDeleteField, null);
        }
    }

    /**
     * Reads the form's type when none is given, and does nothing for non-entity types.
     * Many-to-many to an entity without soft delete hides and clears onDeleteInverse; otherwise
     * the field is shown and CASCADE is removed when this entity soft-deletes but the target does
     * not.
     */
    public void updateOnDeleteInverse(DataType type) {
        if (type == null) type = (DataType) form.getField("type").getValue();
        if (!(type instanceof Entity)) {
            return;
        }
        ComboBox onDeleteInverseField = (ComboBox) form.getField("onDeleteInverse");
        boolean softDeleteEx = ((Entity) type).isSoftDeleteEx();
        EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) form.getField("cardinality").getValue();
        if (!softDeleteEx && cardinality == EntityAttribute.Cardinality.MANY_TO_MANY) {
            form.setComponentVisible(onDeleteInverseField, false);
            FormHelper.setPropertyValue(onDeleteInverseField, null);
        } else {
            form.setComponentVisible(onDeleteInverseField, true);
            this.setCascadeOption(onDeleteInverseField, entity.isSoftDeleteEx() && !softDeleteEx);
        }
    }

    private void setCascadeOption(ComboBox onDeleteInverseField, boolean removeCascade) {
        if (removeCascade) {
            onDeleteInverseField.removeItem(EntityAttribute.DeletePolicy.CASCADE);
        } else {
            IndexedContainer dataSource = (IndexedContainer) onDeleteInverseField.getContainerDataSource();
            // Inserts CASCADE at index 1, so it appears as the second choice.
            dataSource.addItemAt(1, EntityAttribute.DeletePolicy.CASCADE);
        }
    }

    /**
     * True when the transient box is checked or when the owning entity is non-persistent, so every
     * attribute of a non-persistent entity counts as transient.
     */
    final boolean isTransient() {
        Field transientField = form.getField("transient");
        return Boolean.TRUE.equals(transientField.getValue()) || entity.isNonPersistent();
    }

    /**
     * Non-entity types always pass. An entity passes if it is embeddable, has a blank data-store
     * name, or shares this entity's data store.
     */
    private boolean isCompatibleType(DataType type) {
        if (!(type instanceof Entity)) {
            return true;
        }
        Entity relatedEntity = (Entity) type;
        return relatedEntity.isEmbeddable()
                || StringUtils.isBlank(relatedEntity.getDataStoreName())
                || relatedEntity.getDataStoreName().equals(entity.getDataStoreName());
    }

    /**
     * Rebuilds the mappedBy choices for an entity type while the field is visible. It looks for
     * attributes pointing back at this entity with the mirrored cardinality: sibling attributes
     * for self-references, the related entity's attributes otherwise. For example, a ONE_TO_MANY
     * Order.lines of type OrderLine lists OrderLine attributes of type Order with MANY_TO_ONE.
     */
    private void updateMappedByField(DataType type, Form form) {
        AbstractSelect mappedByField = (AbstractSelect) form.getField("mappedBy");
        if (entity == null || type == null || !(type instanceof Entity) || !mappedByField.isVisible()) {
            return;
        }

        Entity relatedEntity = (Entity) type;
        List<EntityAttribute> attributes = relatedEntity.getAllAttributes();
        EntityAttribute.Cardinality currentTypeCardinality = mapCardinality();

        List<String> optionNames = new ArrayList<>();
        String selected = (String) mappedByField.getValue();

        EntityAttribute currentAttribute = attributeItem.getBean();
        if (isSelfReference(currentAttribute)) {
            for (EntityAttribute relatedAttribute : siblingAttributes) {
                if (entity.getFqn().equals(relatedAttribute.getType().getFqn())
                        && relatedAttribute.getCardinality().equals(currentTypeCardinality)
                        && !relatedAttribute.getName().equals(currentAttribute.getName())) {

                    optionNames.add(relatedAttribute.getName());
                }
            }
            // A single candidate becomes the selection automatically; otherwise the previous
            // choice is kept.
            if (optionNames.size() == 1 && mappedByField.isVisible()) {
                selected = optionNames.get(0);
            }

        } else {
            for (EntityAttribute relatedAttribute : attributes) {
                EntityAttribute.Cardinality relatedTypeCardinality = relatedAttribute.getCardinality();
                if (entity.getFqn().equals(relatedAttribute.getType().getFqn())
                        && relatedTypeCardinality != null
                        && relatedTypeCardinality.equals(currentTypeCardinality)) {
                    optionNames.add(relatedAttribute.getName());
                }
            }
            // With no candidate on an editable entity, the placeholder is offered instead of an
            // empty list.
            if (optionNames.isEmpty() && !(type instanceof BaseEntity)) {
                optionNames.add(INVERSE_PLACEHOLDER);
            } else if (optionNames.size() == 1 && mappedByField.isVisible()) {
                selected = optionNames.get(0);
            }
        }

        mappedByField.removeAllItems();
        for (String optionName : optionNames) {
            mappedByField.addItem(optionName);
        }
        // The previous selection is put back even when it is no longer a candidate, so a saved
        // mappedBy value is not lost; the placeholder is never selected.
        if (selected != null && !Objects.equals(selected, INVERSE_PLACEHOLDER)) {
            if (!optionNames.contains(selected)) {
                mappedByField.addItem(selected);
            }
            mappedByField.setValue(selected);
        }
        if (!mappedByField.containsId(selected) && selected != null && !Objects.equals(selected, INVERSE_PLACEHOLDER)) {
            mappedByField.addItem(selected);
        }
    }

    /**
     * Maps this side's cardinality to the one the inverse attribute must have: ONE_TO_MANY becomes
     * MANY_TO_ONE, while ONE_TO_ONE and MANY_TO_MANY map to themselves. MANY_TO_ONE and null give
     * null, which matches no related attribute.
     */
    private EntityAttribute.Cardinality mapCardinality() {
        EntityAttribute attribute = attributeItem.getBean();
        if (attribute.getCardinality() == null) {
            return null;
        }
        switch (attribute.getCardinality()) {
            case ONE_TO_ONE:
                return EntityAttribute.Cardinality.ONE_TO_ONE;
            case ONE_TO_MANY:
                return EntityAttribute.Cardinality.MANY_TO_ONE;
            case MANY_TO_MANY:
                return EntityAttribute.Cardinality.MANY_TO_MANY;
            default:
                return null;
        }
    }

    /**
     * Picks the type list from the mapping type: datatypes, entities, embeddables or enums. A null
     * or unhandled mapping type gives an empty list.
     */
    final List<? extends DataType> getTypeOptions() {
        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) form.getField("mappingType").getValue();
        if (EntityAttribute.MappingType.DATATYPE.equals(mappingType)) {
            return getDatatypeOptions();
        } else if (EntityAttribute.MappingType.ASSOCIATION.equals(mappingType)) {
            return getEntityOptions(false, true, true);
        } else if (EntityAttribute.MappingType.COMPOSITION.equals(mappingType)) {
            Object cardinality = form.getField("cardinality").getValue();
            Object owner = form.getField("owner").getValue();
            // Base-project entities are included for a composition only when the cardinality is
            // null, or one-to-one with this side as owner.
            List<Entity> options = getEntityOptions(false, false, (cardinality == EntityAttribute.Cardinality.ONE_TO_ONE && Boolean.TRUE.equals(owner)) || cardinality == null);
            // A composition cannot target the owning entity itself or any of its ancestors, so
            // those are removed.
            options.remove(project.findEntity(entity.getFqn()));
            options.removeAll(getParentEntities());
            return options;
        } else if (EntityAttribute.MappingType.EMBEDDED.equals(mappingType)) {
            return getEntityOptions(true, false, false);
        } else if (EntityAttribute.MappingType.ENUM.equals(mappingType)) {
            return getEnumOptions();
        }
        return Collections.emptyList();
    }

    /**
     * Walks the parent chain up to the root; for C extends B extends A, called on C it returns [B,
     * A].
     */
    private List<Entity> getParentEntities() {
        List<Entity> entities = new ArrayList<>();
        Entity parent = entity.getParent();
        while (parent != null) {
            entities.add(parent);
            parent = parent.getParent();
        }
        return entities;
    }

    /**
     * Built-in basic datatypes come first, followed by those from the custom datatype registry.
     */
    private List<DataType> getDatatypeOptions() {
        List<DataType> result = new ArrayList<>(Arrays.asList(Datatypes.BasicDatatype.values()));
        result.addAll(datatypeRegistry.getDatatypes());
        return result;
    }

    /**
     * Collects the project's entities in one of three ways: only embeddables; persistent
     * non-embeddable entities in the same data store (or any store when allDataStores) without a
     * class-typed composite key attribute; or, for transient attributes, non-persistent entities
     * too. The project's own entities come first, sorted, followed by sorted base-project entities
     * when the hierarchy filter is on and this entity may reference base projects.
     */
    private List<Entity> getEntityOptions(boolean onlyEmbeddable, boolean allDataStores, boolean filterByProjectHierarchy) {
        List<Entity> mainProjectOptions = new ArrayList<>();
        boolean transientField = isTransient();
        for (Entity option : project.getEntities()) {
            if (onlyEmbeddable && option.isEmbeddable()) {
                mainProjectOptions.add(option);
            } else if (!onlyEmbeddable && option.isPersistentEntity() && !option.isEmbeddable() &&
                    (Objects.equals(entity.getDataStore(), option.getDataStore()) || allDataStores) && !hasClassKeyAttribute(option)) {
                mainProjectOptions.add(option);
            } else if (transientField && !option.isPersistentEntity()) {
                mainProjectOptions.add(option);
            }
        }
        Collections.sort(mainProjectOptions);
        List<Entity> finalOptions = new ArrayList<>();
        if (!onlyEmbeddable && filterByProjectHierarchy) {
            if (entity.isNonPersistent() || EntityAttributeUtils.canReferenceBaseProjects(entity)) {
                for (BaseProject baseProject : project.getBaseProjects()) {
                    for (BaseEntity option : baseProject.getEntitiesFor(project)) {
                        if (isAttributeCandidate(baseProject, option, transientField)) {
                            finalOptions.add(option);
                        }
                    }
                }
            }
        }
        Collections.sort(finalOptions);
        List<Entity> result = new ArrayList<>(mainProjectOptions.size() + finalOptions.size());
        result.addAll(mainProjectOptions);
        result.addAll(finalOptions);
        return result;
    }

    /**
     * True when the entity's composite key type has an attribute flagged as a class; such entities
     * are left out of the options.
     */
    private boolean hasClassKeyAttribute(Entity entity) {
        Entity compKeyType = entity.getCompKeyType();
        return compKeyType != null && compKeyType.getAttributes().stream().anyMatch(EntityAttribute::isClass);
    }

    /**
     * A base-project entity qualifies when it is not embeddable, has a name, is not excluded by
     * its project, is not non-persistent, and is either persistent, backed by a store entity, or
     * the current attribute is transient.
     */
    private boolean isAttributeCandidate(BaseProject baseProject, BaseEntity option, boolean transientField) {
        return !option.isEmbeddable()
                && !Strings.isNullOrEmpty(option.getName())
                && !baseProject.isExcluded(option)
                && !(option.isNonPersistent())
                && (transientField || option.isPersistentEntity() || EntityAttributeUtils.findStoreEntity(option) != null);
    }

    /**
     * The project's own enums come first, sorted, followed by all base-project enums sorted
     * together as one group.
     */
    private List<Enum> getEnumOptions() {
        List<Enum> mainProjectEnums = new ArrayList<>();
        mainProjectEnums.addAll(project.getEnums());
        Collections.sort(mainProjectEnums);
        List<Enum> libraryEnums = new ArrayList<>();
        for (BaseProject baseProject : project.getBaseProjects()) {
            libraryEnums.addAll(baseProject.getEnums());
        }
        Collections.sort(libraryEnums);
        mainProjectEnums.addAll(libraryEnums);
        return mainProjectEnums;
    }

    /**
     * Mapped superclasses and embeddables may only hold to-one cardinalities; every other entity
     * gets all values.
     */
    final List<EntityAttribute.Cardinality> getCardinalityOptions() {
        List<EntityAttribute.Cardinality> toOneValues = new ArrayList<>();
        if (entity.isMappedSuperclass() || entity.isEmbeddable()) {
            toOneValues.addAll(EntityAttribute.Cardinality.toOneValues());
        } else {
            toOneValues.addAll(Arrays.asList(EntityAttribute.Cardinality.values()));
        }
        return toOneValues;
    }

    /**
     * Maps a prefixed key column name to the plain one; for example, property customer with key
     * column id gives CUSTOMER_ID mapped to ID. Transient key attributes and those with a blank
     * column are skipped.
     */
    private LinkedHashMap<String, String> buildCompKeyMappings(EntityAttribute attribute, Entity compKeyEntity) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (compKeyEntity.getCompKeyType() == null) {
            return result;
        }
        List<EntityAttribute> attributes = compKeyEntity.getCompKeyType().getAttributes()
                .stream()
                .filter(attr -> !attr.isTransient() && StringUtils.isNotBlank(attr.getColumn()))
                .collect(Collectors.toList());

        String property = attribute.getName();
        for (EntityAttribute compKeyAttribute : attributes) {
            String column = compKeyAttribute.getColumn().toUpperCase();
            result.put(toConstantName(property) + "_" + column, column);
        }

        return result;
    }

    private Map<String, String> buildOverrides(EntityAttribute attribute) {
        return collectOverrides(attribute, "", "");
    }

    /**
     * Recursively maps each persistent attribute path of an embedded entity type to a prefixed
     * column. For example, attribute address with city (column CITY) gives city → ADDRESS_CITY,
     * and a nested embedded geo with lat (column LAT) gives geo.lat → ADDRESS_GEO_LAT. A missing
     * type or name, or a non-entity type, gives an empty map.
     */
    private Map<String, String> collectOverrides(EntityAttribute attribute, String pathPrefix, String colPrefix) {
        if (attribute.getType() == null || Strings.isNullOrEmpty(attribute.getName())
                || !(attribute.getType() instanceof Entity)) {
            return Collections.emptyMap();
        }
        Map<String, String> overrides = new LinkedHashMap<>();
        Entity relatedEntity = (Entity) attribute.getType();
        // A non-empty column prefix gets an underscore separator; an empty prefix stays empty, so
        // top-level columns have no leading underscore.
        colPrefix = Strings.nullToEmpty(colPrefix);
        if (!colPrefix.isEmpty()) {
            colPrefix += "_";
        }
        String columnBase = colPrefix + toConstantName(attribute.getName());
        for (EntityAttribute relatedAttribute : relatedEntity.getAttributes()) {
            String attributePath = Strings.nullToEmpty(pathPrefix);
            if (!attributePath.isEmpty()) {
                attributePath += ".";
            }
            attributePath += relatedAttribute.getName();
            if (!relatedAttribute.isEmbedded()) {
                if (!relatedAttribute.isPersistent()) {
                    continue;
                }
                overrides.put(attributePath, columnBase + "_" + relatedAttribute.getColumn());
                continue;
            }

            overrides.putAll(collectOverrides(relatedAttribute, attributePath, columnBase));
        }
        return overrides;
    }

    /**
     * Converts lowerCamel to UPPER_UNDERSCORE; for example, orderLine becomes ORDER_LINE.
     */
    protected String toConstantName(String value) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, value);
    }

    /**
     * Hides each named field that exists. When the flag is set it also clears the value, lifting
     * read-only for the write and restoring it afterwards so a locked field can still be emptied.
     */
    private void resetFields(Collection<String> fullNames, boolean fieldsVisibility) {
        for (String fullName : fullNames) {
            Field field = form.getField(fullName);
            if (field == null) {
                continue;
            }
            form.setComponentVisible(field, false);
            if (fieldsVisibility) {
                boolean readOnly = field.isReadOnly();
                field.setReadOnly(false);
                FormHelper.setPropertyValue(field, null);
                field.setReadOnly(readOnly);
            }
        }
    }

    /**
     * Makes the three join-table fields visible again.
     */
    final void clearJoinTableFields() {
        final Collection<String> fullNames = Arrays.asList(
                "joinTable.name",
                "joinTable.joinColumn.name",
                "joinTable.inverseJoinColumn.name");
        enableFields(fullNames);
    }

    /**
     * Hides the three join-table fields, and clears them only when none holds the literal string
     * "NULL"; if any does, the values are kept.
     */
    final void updateJoinTableFields() {
        final Collection<String> fullNames = Arrays.asList(
                "joinTable.name",
                "joinTable.joinColumn.name",
                "joinTable.inverseJoinColumn.name");
        resetFields(fullNames, !"NULL".equals(getFieldValue("joinTable.name"))
                && !"NULL".equals(getFieldValue("joinTable.joinColumn.name"))
                && !"NULL".equals(getFieldValue("joinTable.inverseJoinColumn.name")));
    }

    @Nullable
    private Object getFieldValue(String fieldName) {
        Field field = form.getField(fieldName);
        return field == null ? null : field.getValue();
    }

    private void enableFields(Collection<String> fullNames) {
        for (String fullName : fullNames) {
            Field field = form.getField(fullName);
            if (field == null) {
                continue;
            }
            form.setComponentVisible(field, true);
        }
    }

    @Override
    public void focus() {
        form.focus();
    }

    /**
     * Fills join-table names for an entity type. If the other side already owns a join table, its
     * name is reused with the two columns swapped; otherwise names are generated. For example,
     * Order to Product gives ORDER_ID and PRODUCT_ID, and a self-reference on Employee gives
     * EMPLOYEE_1_ID and EMPLOYEE_2_ID.
     */
    final void updateJoinTableNames() {
        DataType typeValue = (DataType) attributeItem.getItemProperty("type").getValue();
        if (typeValue == null || !(typeValue instanceof Entity)) {
            return;
        }

        Entity relatedEntity = (Entity) typeValue;

        EntityAttribute mappedEntityProperty = EntityAttributeUtils.findMappedAttribute(entity, attributeItem.getBean(), EntityAttribute.Cardinality.MANY_TO_MANY);
        Field joinTableName = form.getField("joinTable.name");
        Field joinColumnName = form.getField("joinTable.joinColumn.name");
        Field inverseJoinColumnName = form.getField("joinTable.inverseJoinColumn.name");

        if (mappedEntityProperty == null || !mappedEntityProperty.isOwner() || mappedEntityProperty.getJoinTable() == JoinTable.NONE) {
            FormHelper.setPropertyValue(joinTableName, EntityAttributeUtils.buildJoinTableName(entity, relatedEntity, project));

            boolean selfReference = Objects.equals(entity.getFqn(), relatedEntity.getFqn());
            FormHelper.setPropertyValue(joinColumnName, String.format("%s%s_ID", toConstantName(entity.getClassName()), selfReference ? "_1" : ""));
            FormHelper.setPropertyValue(inverseJoinColumnName, String.format("%s%s_ID", toConstantName(relatedEntity.getClassName()), selfReference ? "_2" : ""));
        } else {
            JoinTable joinTable = mappedEntityProperty.getJoinTable();
            FormHelper.setPropertyValue(joinTableName, joinTable.getName());
            FormHelper.setPropertyValue(joinColumnName, joinTable.getInverseJoinColumn().getName());
            FormHelper.setPropertyValue(inverseJoinColumnName, joinTable.getJoinColumn().getName());
        }
    }

    /**
     * The factories below wrap rule listeners that also receive this panel.
     */
    private PropertyHandler createVisibilityRule(Object property, Object compare, Object target, Object prevTarget, Boolean releaseVisibility) {
        return new FieldResetListener(this, property, compare, target, prevTarget, releaseVisibility);
    }

    private PropertyHandler createStateRule(Object property, Object compare, Object active, Object passive, Boolean valueSetter) {
        return new FieldEnableListener(this, property, compare, active, passive, valueSetter);
    }

    private PropertyHandler createFormRule(Object property, Object name, Object target, Form valueSetter) {
        return new FieldValueSetter(this, property, name, target, valueSetter);
    }

    /**
     * Limits the mapping types by entity kind: mapped superclasses get their own subset; transient
     * attributes and embeddables get the transient subset; a transient link to an entity in
     * another data store gets ASSOCIATION only. The current choice is kept if it is still offered,
     * otherwise DATATYPE is selected.
     */
    public void updateMappingTypeOptions() {
        AbstractSelect mappingTypeField = (AbstractSelect) form.getField("mappingType");
        List<EntityAttribute.MappingType> options;
        boolean transientField = isTransient();
        if (entity.isMappedSuperclass()) {
            options = Arrays.asList(EntityAttribute.MappingType.valuesForMappedSuperClass());
        } else if (transientField || entity.isEmbeddable()) {
            Object typeValue = form.getItemProperty("type").getValue();
            if (transientField && typeValue instanceof Entity
                    && !Objects.equals(((Entity) typeValue).getDataStoreName(), entity.getDataStoreName())) {
                options = Collections.singletonList(EntityAttribute.MappingType.ASSOCIATION);
            } else {
                options = Arrays.asList(EntityAttribute.MappingType.valuesForTransient());
            }
        } else {
            options = Arrays.asList(EntityAttribute.MappingType.values());
        }
        EntityAttribute.MappingType selectedValue = (EntityAttribute.MappingType)mappingTypeField.getValue();
        mappingTypeField.removeAllItems();
        for (EntityAttribute.MappingType option : options) {
            mappingTypeField.addItem(option);
        }
        if (selectedValue == null || !options.contains(selectedValue)) {
            mappingTypeField.setValue(EntityAttribute.MappingType.DATATYPE);
        } else {
            mappingTypeField.setValue(selectedValue);
        }
    }

    /**
     * With relatedEntityCheck set, COMPOSITION is removed (clearing the type first if it was
     * selected), and cardinality is unlocked and stripped of ONE_TO_ONE, ONE_TO_MANY and
     * MANY_TO_MANY. Without it, COMPOSITION is restored for persistent, non-embeddable cases, and
     * the cardinality values allowed for the entity kind are added back.
     */
    public void updateCardinalityOptions(boolean relatedEntityCheck) {
        AbstractSelect mappingTypeField = (AbstractSelect) form.getField("mappingType");
        if (relatedEntityCheck) {
            if (mappingTypeField.getValue() == EntityAttribute.MappingType.COMPOSITION) {
                form.getField("type").setValue(null);
            }
            mappingTypeField.removeItem(EntityAttribute.MappingType.COMPOSITION);
        } else if (!isTransient() && !entity.isEmbeddable()) {
            mappingTypeField.addItem(EntityAttribute.MappingType.COMPOSITION);
        }

        AbstractSelect cardinalityField = (AbstractSelect) form.getField("cardinality");
        if (relatedEntityCheck) {
            cardinalityField.setReadOnly(false);
            cardinalityField.removeItem(EntityAttribute.Cardinality.ONE_TO_ONE);
            cardinalityField.removeItem(EntityAttribute.Cardinality.ONE_TO_MANY);
            cardinalityField.removeItem(EntityAttribute.Cardinality.MANY_TO_MANY);
        } else if (entity.isEmbeddable()) {
            cardinalityField.addItems(EntityAttribute.Cardinality.toOneValues());
        } else {
            cardinalityField.addItems(Arrays.asList(EntityAttribute.Cardinality.values()));
        }
    }

    /**
     * Registered listeners are kept until clearListeners empties the set.
     */
    public void addListener(AttributeValueListener listener) {
        changeListeners.add(listener);
    }

    public void clearListeners() {
        changeListeners.clear();
    }
}
