/*
 * Builds and drives a Vaadin form that edits one attribute of an entity model. The form is bound
 * unbuffered to a BeanItem over the property ids in fieldNames, so every edit lands straight in
 * the Attribute bean. Rules keyed on mappingType, cardinality, owner, type, collectionType,
 * mappedBy, transient, name and unique react when those values change. The type choices are
 * derived from the selected mapping type: datatypes, entities, embeddables or enums.
 * validateAndCommit checks join table name lengths before committing, and offerInverseAttribute
 * can open a second modal window that pre-fills a mirrored inverse association on the referenced
 * entity. The constructor's order matters: mapping types are filled before type options, and
 * mapping rules are added before applyRules while name rules come after it.
 */
package com.telsaria.studio.ui.attribute;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.MessageService;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.types.TypeRegistry;
import com.telsaria.studio.common.CommonUtils;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.CollectionType;
import com.telsaria.studio.common.model.Datatype;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DeletePolicy;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SoftDeleteMode;
import com.telsaria.studio.common.model.external.ArtifactGroup;
import com.telsaria.studio.common.model.external.DerivedEntity;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionDialog;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.FieldRule;
import com.telsaria.studio.ui.common.FieldRules;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.RuleForm;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.designer.ResourceProvider;
import com.vaadin.data.Validator;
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

/**
 * Field values are read from raw Vaadin fields and cast to model types such as MappingType and
 * Cardinality, so these casts are unchecked.
 */
@SuppressWarnings({"unchecked"})
public class AttributePropertiesPanel extends StudioPanel {

    protected App app;
    protected Project metadata;
    protected Messages messages;

    protected EventBus context;
    protected Entity entity;
    // Item the form is bound to; since the form is unbuffered, beanItem.getBean() always holds the
    // values currently shown in the fields.
    protected BeanItem<Attribute> beanItem;

    // Single child component of the panel; every helper below reads and writes fields through it
    // by property id.
    protected AttributeForm attributeForm;

    protected LocMessageEditor fieldGroupFactory;
    protected MessageService repository;

    protected ResourceProvider resourceProvider;
    protected TypeRegistry typeRegistry;

    // Handed unchanged to the CreateAttributeWindow opened for an inverse attribute.
    List<Attribute> entityAttributes;
    // Used as the candidate pool for mappedBy when the attribute references its own entity, and
    // also passed on to the inverse-attribute window.
    List<Attribute> siblingAttributes;

    Map<String, String> columnNames;

    // Property ids bound into the form in this order; updateRequiredFields and setDefaultValues
    // walk this list and call getField on each entry, so every id must have a bound field.
    private static final List<String> fieldNames = Arrays.asList(
            "name",
            "mappingType",
            "type",
            "length",
            "precision",
            "scale",
            "cardinality",
            "readOnly",
            "mandatory",
            "unique",
            "transient",
            "onDelete",
            "onDeleteInverse",
            "fetchType",
            "collectionType",
            "owner",
            "orderBy",
            "joinTable.name",
            "joinTable.joinColumn.name",
            "joinTable.inverseJoinColumn.name",
            "mappedBy",
            "column"
    );

    // Stays false until the constructor finishes; updateOnDelete checks it so that rules fired
    // during construction do not fill CASCADE into an empty composition onDelete field.
    boolean initialized = false;

    final String title;
    boolean creating;

    protected Attribute bean = new Attribute();

    // A LinkedHashSet keeps listeners in registration order and ignores a second add of the same
    // listener.
    Set<AttributeListener> listeners = new LinkedHashSet<>();

    // Placeholder entry put into the mappedBy options when no opposite attribute matches;
    // updateMappedByOptions never selects it as the value.
    static String INVERSE_ATTRIBUTE_CAPTION = "create inverse attribute ...";

    // Stores its collaborators, looks up ResourceProvider and TypeRegistry from the app, then
    // builds the form and wires its rules before marking the panel initialized.
    public AttributePropertiesPanel(App app,
                                    Project metadata,
                                    Messages messages,
                                    EventBus context,
                                    Entity entity,
                                    BeanItem<Attribute> beanItem,
                                    LocMessageEditor fieldGroupFactory,
                                    MessageService repository,
                                    List<Attribute> entityAttributes,
                                    List<Attribute> siblingAttributes,
                                    Map<String, String> columnNames,
                                    String title,
                                    boolean creating) {
        this.app = app;
        this.metadata = metadata;
        this.messages = messages;
        this.context = context;
        this.entity = entity;
        this.beanItem = beanItem;
        this.fieldGroupFactory = fieldGroupFactory;
        this.repository = repository;

        this.entityAttributes = entityAttributes;
        this.siblingAttributes = siblingAttributes;

        // getRequiredBean is used for both services; the panel has no fallback if either is
        // absent.
        this.resourceProvider = app.getRequiredBean(ResourceProvider.class);
        this.typeRegistry = app.getRequiredBean(TypeRegistry.class);

        this.columnNames = columnNames;

        this.title = title;
        this.creating = creating;

        // The helper and the form both get a reference to this panel, so the rule classes can call
        // back into the package-private update methods below.
        AttributeFormHelper fh = new AttributeFormHelper(this);
        attributeForm = new AttributeForm(this, fh);

        ((Layout.MarginHandler) attributeForm.getLayout()).setMargin(true);

        // Validation messages stay hidden both while editing and on commit; validateAndCommit
        // reports its own errors as InvalidValueException instead.
        attributeForm.setValidationVisible(false);
        attributeForm.setValidationVisibleOnCommit(false);

        // Binds only the ids in fieldNames; after this, precision and scale get integer converters
        // so their text is stored as Integer values.
        attributeForm.setItemDataSource(beanItem, fieldNames);

        ((TextField) attributeForm.getField("precision")).setConverter(new StringToIntegerConverter());
        ((TextField) attributeForm.getField("scale")).setConverter(new StringToIntegerConverter());

        // Immediate mode sends each value change to the server at once, which is what lets the
        // field rules react while the user edits.
        attributeForm.setImmediate(true);

        // Unbuffered mode writes every change straight into the bean, so methods such as
        // offerInverseAttribute see edits before any commit.
        attributeForm.setBuffered(false);

        // Must run before initTypeSelect: getTypeOptions reads the mappingType value, which this
        // call sets to DATATYPE when nothing valid was selected.
        refreshMappingTypes();

        initTypeSelect();

        // Mapping rules are registered first and evaluated by applyRules; the name rules are added
        // afterwards and so are not part of that first pass.
        configureMappingRules(attributeForm);

        attributeForm.applyRules();

        configureNameRules(attributeForm);

        attributeForm.setSizeFull();

        addComponent(attributeForm);
        setSizeFull();

        setStyleName("light-bg");

        // Set last so that updateOnDelete only applies its CASCADE default to changes the user
        // makes after construction.
        initialized = true;
    }

    // Does nothing unless the attribute or its entity is transient. In that case only a short set
    // of fields stays visible, and every other field is hidden and marked not required. For
    // example, a transient ASSOCIATION on a persistent entity keeps name, type, readOnly,
    // mappingType, mandatory, transient and collectionType.
    final void updateRequiredFields() {
        if (!isTransient())
            return;
        MappingType mappingType = (MappingType) attributeForm.getField("mappingType").getValue();

        List<String> requiredFields = new ArrayList<>(Arrays.asList("name", "type", "readOnly",
                "mappingType", "mandatory"));

        // The transient checkbox is shown only when the entity itself is persistent; on a
        // transient entity every attribute is transient anyway.
        if (!EntityUtils.isTransientEntity(entity))
            requiredFields.add("transient");

        // Associations also need the collection type
        if (MappingType.ASSOCIATION == mappingType)
            requiredFields.add("collectionType");

        // Fields listed here are only made visible; their required flag is left as other rules set
        // it.
        for (String fieldName : fieldNames) {
            Field field = attributeForm.getField(fieldName);
            if (!requiredFields.contains(fieldName)) {
                field.setRequired(false);
                attributeForm.setFieldVisible(field, false);
            } else {
                attributeForm.setFieldVisible(field, true);
            }
        }
    }

    // Makes name, type, mappingType and column required and visible and shows the checkbox and
    // length fields; the other fields keep their state. It then presets a DATATYPE attribute of
    // type STRING with length 255.
    final void setDefaultValues() {
        List<String> requiredFieldNames = Arrays.asList("name", "type", "mappingType", "column");
        List<String> fieldsToUpdate = Arrays.asList("readOnly", "mandatory", "unique", "transient", "length");

        for (String fieldName : fieldNames) {
            Field field = attributeForm.getField(fieldName);
            if (requiredFieldNames.contains(fieldName)) {
                field.setRequired(true);
                attributeForm.setFieldVisible(field, true);
            } else if (fieldsToUpdate.contains(fieldName)) {
                attributeForm.setFieldVisible(field, true);
            }
        }

        // The three values are written through FormHelper.setPropertyValue, in the order
        // mappingType, type, then length.
        FormHelper.setPropertyValue(attributeForm.getField("mappingType"), MappingType.DATATYPE);
        FormHelper.setPropertyValue(attributeForm.getField("type"), Datatype.STRING);
        FormHelper.setPropertyValue(attributeForm.getField("length"), 255);
    }

    // Type items depend only on the mapping type, so the first fill is the same refresh
    // fillTypeItems does later.
    private void initTypeSelect() {
        fillTypeItems();
    }

    // Only self-referencing attributes get their mappedBy options rebuilt here, using the
    // attribute's current type.
    public void updateTypeFields() {
        Attribute attribute = beanItem.getBean();
        if (isSelfReference(attribute)) {
            updateMappedByOptions(attribute.getType(), attributeForm);
        }
    }

    // Assigns component ids, not captions: each field gets a fixed prefix with msgText appended,
    // so two panels given different suffixes end up with distinct ids.
    public void updateFieldCaptions(final String msgText) {
        ComponentIds.assignId(attributeForm.getField("name"), "EntityAttrName" + msgText);
        ComponentIds.assignId(attributeForm.getField("length"), "ATTR_PROPS_LENGTH_FIELD" + msgText);
        ComponentIds.assignId(attributeForm.getField("mandatory"), "ATTR_PROPS_MANDATORY_CHECK" + msgText);

        ComponentIds.assignId(attributeForm.getField("type"), "ATTR_PROPS_TYPE_FILED" + msgText);
        ComponentIds.assignId(attributeForm.getField("mappingType"), "attrMappingField" + msgText);
        ComponentIds.assignId(attributeForm.getField("cardinality"), "attrCardinalityField" + msgText);
        ComponentIds.assignId(attributeForm.getField("scale"), "ATTR_SCALE_FIELD" + msgText);
        ComponentIds.assignId(attributeForm.getField("mappedBy"), "ATTR_MAPPED_BY_FIELD" + msgText);
    }

    // Adds the options for the current mapping type and removes earlier items that are not among
    // them, then restores the previous selection.
    final void fillTypeItems() {
        // Options follow the mapping type currently in the form, for example enums for ENUM and
        // datatypes for DATATYPE.
        List<? extends AttributeType> options = getTypeOptions();

        AbstractSelect select = (AbstractSelect) attributeForm.getField("type");
        // The current value is captured before any item is removed, because removing the selected
        // item would clear the selection.
        AttributeType currentValue = (AttributeType) select.getValue();

        // keep the current value selectable
        if (currentValue != null) {
            // The current value is added first so the loop below keeps it and setValue can restore
            // it, even when it is not valid for the new mapping type.
            select.addItem(currentValue);
        }
        // Iterates over a copy of the item ids, because removeItem changes the container being
        // walked.
        for (Object itemId : new ArrayList<>(select.getItemIds())) {
            if (!options.contains(itemId) && !Objects.equals(itemId, currentValue)) {
                select.removeItem(itemId);
            }
        }

        for (AttributeType attributeType : options) {
            select.addItem(attributeType);
        }

        // Restores the value read before the refresh; if it was null the select stays empty.
        select.setValue(currentValue);
    }

    // Extra checks run only for an owning MANY_TO_MANY entity reference on Oracle or Postgres. The
    // join table name, join column and inverse join column are each compared to the database
    // limit. The first name that is too long throws InvalidValueException and the form is not
    // committed. A null name counts as empty and passes.
    public void validateAndCommit() {
        Attribute attribute = beanItem.getBean();

        if (attribute.getType() instanceof Entity) {
            Cardinality cardinality = attribute.getCardinality();

            DbType dbType = metadata.getMainDbProperties().getType();

            if ((dbType == DbType.ORACLE
                    || dbType == DbType.POSTGRES)
                    && cardinality == Cardinality.MANY_TO_MANY
                    && attribute.isOwner()) {

                // The identifier limit is 30 characters on Oracle and 63 on Postgres; a
                // 40-character join table name fails on Oracle but passes on Postgres.
                int maxLength = dbType == DbType.ORACLE ? 30 : 63;
                // The database caption and the limit are the two arguments inserted into each
                // error message.
                String dbTypeRepresentation = dbType.getCaption();

                if (Strings.nullToEmpty(attribute.getJoinTable().getName()).length() > maxLength) {
                    throw new Validator.InvalidValueException(messages.formatMessage("AttributePropertiesPanel.joinTableLengthError",
                            new Object[]{dbTypeRepresentation, maxLength}));
                }

                if (Strings.nullToEmpty(attribute.getJoinTable().getJoinColumn().getName()).length() > maxLength) {
                    throw new Validator.InvalidValueException(messages.formatMessage("AttributePropertiesPanel.joinColumnLengthError",
                            new Object[]{dbTypeRepresentation, maxLength}));
                }

                if (Strings.nullToEmpty(attribute.getJoinTable().getInverseJoinColumn().getName()).length() > maxLength) {
                    throw new Validator.InvalidValueException(messages.formatMessage("AttributePropertiesPanel.inverseJoinColumnLengthError",
                            new Object[]{dbTypeRepresentation, maxLength}));
                }
            }
        }
        // Reached only when the attribute is not an entity reference, the database is neither
        // Oracle nor Postgres, the attribute is not an owning MANY_TO_MANY, or all three names
        // fit.
        attributeForm.commit();
    }

    // Compares fully qualified names rather than object identity; a null or non-entity type gives
    // false through the instanceof check.
    public boolean isSelfReference(Attribute attribute) {
        return attribute.getType() instanceof Entity && attribute.getType().getFqn().equals(entity.getFqn());
    }

    // Shows a Yes/No dialog only for an owning ASSOCIATION with MANY_TO_MANY or ONE_TO_ONE
    // cardinality. The target must be a plain entity that is neither this entity nor a
    // DerivedEntity, and it must not already have an attribute mappedBy this one.
    public void offerInverseAttribute() {
        Attribute attribute = beanItem.getBean();
        if (!(attribute.getType() instanceof Entity) || isSelfReference(attribute)) {
            return;
        }

        Cardinality cardinality = attribute.getCardinality();
        AttributeType newType = attribute.getType();
        if (attribute.getMappingType() == MappingType.ASSOCIATION
                && ((cardinality == Cardinality.MANY_TO_MANY
                    || cardinality == Cardinality.ONE_TO_ONE)
                    && attribute.isOwner())
                && !(attribute.getType() instanceof DerivedEntity)) {
            Entity type = (Entity) attribute.getType();

            // Arguments are the referenced entity, whose attributes are searched, then this
            // panel's entity as the expected type, then this attribute's name as the expected
            // mappedBy.
            Attribute inverseAttribute = findInverseAttribute(type, entity, attribute.getName());

            if (inverseAttribute == null) {
                // The handler receives the cardinality, the type, the attribute and the target
                // entity it will need if the user answers Yes.
                OptionDialog.show(app,
                        messages.getMessage("AttributePropertiesPanel.inverseAttribute.title"),
                        messages.getMessage("AttributePropertiesPanel.inverseAttribute.msg"),
                        new String[]{
                                messages.getCommonMessage(MessageKeys.YES),
                                messages.getCommonMessage(MessageKeys.NO)
                        },
                        new InverseAttributeDialogHandler(this, cardinality, newType, attribute, type));
            }
        }
    }

    // Builds an ASSOCIATION named after this entity's class with its first letter lower-cased, and
    // pluralized for MANY_TO_MANY. It keeps the same cardinality, which fits the symmetric
    // ONE_TO_ONE and MANY_TO_MANY cases for which offerInverseAttribute shows its dialog. It then
    // opens a modal CreateAttributeWindow on the target entity type1 to finish it.
    private void createInverseAttribute(Cardinality cardinality, AttributeType type,
                                        Attribute attribute, Entity type1) {
        String inverseName = decapitalize(entity.getClassName());
        if (cardinality == Cardinality.MANY_TO_MANY) {
            inverseName = CommonUtils.pluralize(inverseName, metadata);
        }
        MappingType mappingType = MappingType.ASSOCIATION;
        String attributeCaption = EntityUtils.getAttributeCaption(inverseName, mappingType, cardinality, type, metadata);
        final Attribute inverseAttribute = new Attribute(inverseName, entity, mappingType, attributeCaption, cardinality);
        // An owning MANY_TO_MANY with a real join table gets a mirrored copy: the same table name
        // with the two columns swapped, and the inverse side is marked owner too. For example,
        // joinColumn A_ID and inverse B_ID become joinColumn B_ID and inverse A_ID. In all other
        // cases the inverse is instead mappedBy this attribute's name.
        if (cardinality == Cardinality.MANY_TO_MANY && attribute.isOwner() &&
                attribute.getJoinTable() != JoinTable.NONE) {
            JoinTable joinTable = new JoinTable();
            joinTable.setName(attribute.getJoinTable().getName());
            joinTable.setInverseJoinColumn(attribute.getJoinTable().getJoinColumn());
            joinTable.setJoinColumn(attribute.getJoinTable().getInverseJoinColumn());
            inverseAttribute.setJoinTable(joinTable);
            inverseAttribute.setOwner(true);
        } else {
            inverseAttribute.setMappedBy(attribute.getName());
        }

        String msg = messages.getMessage("CreateAttributeWindow.createInverseAttribute");

        // The window edits the target entity type1 and gets the same project, services and
        // attribute lists as this panel.
        final CreateAttributeWindow window = new CreateAttributeWindow(app, metadata, messages, context,
                fieldGroupFactory, repository, type1, inverseAttribute, msg, true,
                entityAttributes, siblingAttributes);

        // Locks every field that defines the mirrored relationship so the inverse cannot drift
        // from this attribute; the transient field is explicitly left editable.
        List<String> propertiesToDisable = Arrays.asList("mappingType", "cardinality", "type", "owner",
                "mappedBy",
                //join table
                "joinTable.name",
                "joinTable.joinColumn.name",
                "joinTable.inverseJoinColumn.name");

        window.setFieldsReadOnly(propertiesToDisable, true);
        window.setFieldReadOnly("transient", false);

        // The close listener gets this panel, its entity and the target entity.
        window.addCloseListener(new InverseAttributeCloseListener(this, entity, type1));

        // The inverse window must not offer yet another inverse for the attribute it is creating.
        window.setOfferInverseAttribute(false);

        window.setModal(true);

        app.addWindow(window);
        window.focus();
    }

    // Returns the first attribute of the given entity whose type has type1's fully qualified name
    // and whose mappedBy equals the given name, or null when none matches.
    private Attribute findInverseAttribute(Entity entity, Entity type1, String mappedBy) {
        for (Attribute ia : entity.getAttributes()) {
            if (type1.getFqn().equals(ia.getType().getFqn()) && mappedBy.equals(ia.getMappedBy())) {
                return ia;
            }
        }
        return null;
    }

    // Lower-cases only the first character of longer strings and the whole string otherwise, so
    // "Customer" becomes "customer" and "X" becomes "x".
    private String decapitalize(String str) {
        return str.length() > 1 ?
                String.valueOf(Character.toLowerCase(str.charAt(0))) + str.substring(1) :
                str.toLowerCase();
    }

    // Expects the property id to be bound to a field; setFieldRequired, by contrast, ignores
    // unknown ids.
    public void setFieldReadOnly(Object propertyId, boolean readOnly) {
        Field field = attributeForm.getField(propertyId);
        field.setReadOnly(readOnly);
    }

    // Only changes visibility: the required flag argument makes the field shown or hidden, and the
    // field's own required state is not touched.
    public void setFieldRequired(Object propertyId, boolean required) {
        Field field = attributeForm.getField(propertyId);
        if (field != null) {
            attributeForm.setFieldVisible(field, required);
        }
    }

    // Attaches rules in blocks, first per mapping type value and then for cardinality, fetchType,
    // owner, collectionType, type, mappedBy and transient. Each addRule ties a trigger property id
    // to one rule; one trigger collects many rules, and the same FieldRules helpers are reused
    // with different target fields and flags.
    private void configureMappingRules(final RuleForm fieldGroup) {
        fieldGroup.addRule("mappingType", FieldRules.toggleWhen(MappingType.DATATYPE, "column",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", FieldRules.toggleWhen(MappingType.DATATYPE, "transient",
                fieldGroup, false));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.DATATYPE, "cardinality",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.DATATYPE, "onDeleteInverse",
                fieldGroup, true));


        fieldGroup.addRule("mappingType", FieldRules.toggleWhen(MappingType.ASSOCIATION, "column",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", createHidingListener(MappingType.ASSOCIATION, "cardinality",
                Cardinality.ONE_TO_MANY, "column", true));
        fieldGroup.addRule("mappingType", FieldRules.showOnlyWhen(MappingType.ASSOCIATION, "onDeleteInverse",
                fieldGroup));
        fieldGroup.addRule("mappingType", FieldRules.toggleStatesWhen(MappingType.ASSOCIATION, "cardinality",
                fieldGroup, true, false));
        fieldGroup.addRule("mappingType", FieldRules.toggleWhen(MappingType.ASSOCIATION, "transient",
                fieldGroup, false));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.ASSOCIATION, "fetchType",
                fieldGroup, false));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.ASSOCIATION, "length",
                fieldGroup, true));

        fieldGroup.addRule("mappingType", FieldRules.showOnlyWhen(MappingType.COMPOSITION, "onDeleteInverse",
                fieldGroup));
        fieldGroup.addRule("mappingType", FieldRules.showOnlyWhen(MappingType.COMPOSITION, "collectionType",
                fieldGroup));
        // CompositionRule gets the panel itself, so it can call back into its update methods.
        fieldGroup.addRule("mappingType", new CompositionRule(this));
        fieldGroup.addRule("mappingType", FieldRules.setValueWhen(MappingType.COMPOSITION, "cardinality",
                Cardinality.ONE_TO_MANY, fieldGroup));

        fieldGroup.addRule("mappingType", FieldRules.toggleStatesWhen(MappingType.COMPOSITION, "cardinality",
                fieldGroup, true, true));
        fieldGroup.addRule("mappingType", FieldRules.toggleWhen(MappingType.COMPOSITION, "mappedBy",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.COMPOSITION, "column",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.COMPOSITION, "fetchType",
                fieldGroup, false));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.COMPOSITION, "length",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.COMPOSITION, "transient",
                fieldGroup, false));
        fieldGroup.addRule("mappingType", FieldRules.setValueWhen(MappingType.COMPOSITION, "transient",
                Boolean.FALSE, fieldGroup));

        fieldGroup.addRule("mappingType", FieldRules.toggleWhen(MappingType.ENUM, "column",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", FieldRules.toggleWhen(MappingType.ENUM, "transient",
                fieldGroup, false));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.ENUM, "length",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.ENUM, "cardinality",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.ENUM, "onDeleteInverse",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.ENUM, "collectionType",
                fieldGroup, true));

        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.EMBEDDED, "cardinality",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.EMBEDDED, "onDeleteInverse",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.EMBEDDED, "fetchType",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.EMBEDDED, "collectionType",
                fieldGroup, true));

        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.EMBEDDED, "column",
                fieldGroup, true));


        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.EMBEDDED, "length",
                fieldGroup, true));

        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.EMBEDDED, "transient",
                fieldGroup, false));


        fieldGroup.addRule("mappingType", FieldRules.setValueWhen(MappingType.EMBEDDED, "transient",
                Boolean.FALSE, fieldGroup));


        // TypeOptionsRule and MappingTypeColumnRule finish the mappingType block; the latter also
        // receives the form.
        fieldGroup.addRule("mappingType", new TypeOptionsRule(this));

        fieldGroup.addRule("mappingType", new MappingTypeColumnRule(this, fieldGroup));

        fieldGroup.addRule("cardinality", FieldRules.toggleWhen(Cardinality.ONE_TO_MANY, "mappedBy",
                fieldGroup, true));
        fieldGroup.addRule("cardinality", FieldRules.toggleWhen(Cardinality.MANY_TO_MANY, "mappedBy",
                fieldGroup, true));
        fieldGroup.addRule("cardinality", FieldRules.showOnlyWhen(Cardinality.ONE_TO_ONE, "mappedBy",
                fieldGroup));
        fieldGroup.addRule("cardinality", FieldRules.switchWhen(Cardinality.MANY_TO_ONE, "mappedBy",
                fieldGroup, true));
        // Rules keyed on a null value cover the case where cardinality has been cleared, for
        // example after switching to DATATYPE.
        fieldGroup.addRule("cardinality", FieldRules.switchWhen(null, "mappedBy", fieldGroup, true));

        fieldGroup.addRule("cardinality", FieldRules.toggleWhen(Cardinality.MANY_TO_MANY, "collectionType",
                fieldGroup, true));
        fieldGroup.addRule("cardinality", FieldRules.toggleWhen(Cardinality.ONE_TO_MANY, "collectionType",
                fieldGroup, true));

        // The created CardinalityValueRule pairs a cardinality with the collectionType field and
        // CollectionType.LIST; this call and the next cover MANY_TO_MANY and ONE_TO_MANY.
        fieldGroup.addRule("cardinality", createCardinalityListener(Cardinality.MANY_TO_MANY, "collectionType",
                CollectionType.LIST, fieldGroup));
        fieldGroup.addRule("cardinality", createCardinalityListener(Cardinality.ONE_TO_MANY, "collectionType",
                CollectionType.LIST, fieldGroup));

        fieldGroup.addRule("cardinality", FieldRules.switchWhen(Cardinality.MANY_TO_MANY, "column",
                fieldGroup, true));
        fieldGroup.addRule("cardinality", FieldRules.switchWhen(Cardinality.ONE_TO_MANY, "column",
                fieldGroup, true));
        fieldGroup.addRule("cardinality", FieldRules.toggleWhen(Cardinality.MANY_TO_ONE, "column",
                fieldGroup, true));

        fieldGroup.addRule("cardinality", FieldRules.switchWhen(Cardinality.MANY_TO_ONE, "collectionType",
                fieldGroup, true));
        fieldGroup.addRule("cardinality", FieldRules.switchWhen(Cardinality.ONE_TO_ONE, "collectionType",
                fieldGroup, true));

        fieldGroup.addRule("cardinality", new CardinalityMappedByRule(this, fieldGroup));

        fieldGroup.addRule("cardinality", FieldRules.switchWhen(Cardinality.MANY_TO_MANY, "mandatory",
                fieldGroup, false));
        fieldGroup.addRule("cardinality", FieldRules.switchWhen(Cardinality.ONE_TO_MANY, "mandatory",
                fieldGroup, false));
        fieldGroup.addRule("cardinality", FieldRules.setValueWhen(Cardinality.MANY_TO_MANY, "mandatory",
                Boolean.FALSE, fieldGroup));
        fieldGroup.addRule("cardinality", FieldRules.setValueWhen(Cardinality.ONE_TO_MANY, "mandatory",
                Boolean.FALSE, fieldGroup));

        fieldGroup.addRule("cardinality", FieldRules.showOnlyWhen(Cardinality.MANY_TO_ONE, "mandatory",
                fieldGroup));
        fieldGroup.addRule("cardinality", FieldRules.showOnlyWhen(Cardinality.ONE_TO_ONE, "mandatory",
                fieldGroup));
        fieldGroup.addRule("cardinality", FieldRules.showOnlyWhen(null, "mandatory",
                fieldGroup));
        // This mappingType rule sits inside the cardinality block but is keyed on mappingType like
        // the rules above.
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.EMBEDDED, "mandatory",
                fieldGroup, false));

        fieldGroup.addRule("cardinality", FieldRules.toggleWhen(Cardinality.MANY_TO_MANY, "owner",
                fieldGroup, false));
        fieldGroup.addRule("cardinality", FieldRules.toggleWhen(Cardinality.ONE_TO_ONE, "owner",
                fieldGroup, false));
        fieldGroup.addRule("cardinality", FieldRules.switchWhen(Cardinality.ONE_TO_MANY, "owner",
                fieldGroup, false));
        fieldGroup.addRule("cardinality", FieldRules.switchWhen(Cardinality.MANY_TO_ONE, "owner",
                fieldGroup, false));
        fieldGroup.addRule("cardinality", FieldRules.switchWhen(null, "owner",
                fieldGroup, false));

        // The four ONE_TO_ONE owner combinations below are registered again under the owner
        // trigger, so a change to either cardinality or owner leads to the column versus mappedBy
        // choice for owner TRUE and FALSE.
        fieldGroup.addRule("cardinality", createOwnerListener(Cardinality.ONE_TO_ONE, "owner",
                Boolean.TRUE, "column", true));
        fieldGroup.addRule("cardinality", createHidingListener(Cardinality.ONE_TO_ONE, "owner",
                Boolean.TRUE, "mappedBy", true));


        fieldGroup.addRule("cardinality", createOwnerListener(Cardinality.ONE_TO_ONE, "owner",
                Boolean.FALSE, "mappedBy", true));
        fieldGroup.addRule("cardinality", createHidingListener(Cardinality.ONE_TO_ONE, "owner",
                Boolean.FALSE, "column", true));

        fieldGroup.addRule("cardinality", createHidingListener(Cardinality.MANY_TO_MANY, "owner",
                Boolean.TRUE, "mappedBy", true));
        // JoinTableRule is registered on cardinality here and again on type further down, each
        // time as a separate instance.
        fieldGroup.addRule("cardinality", new JoinTableRule(this));

        fieldGroup.addRule("cardinality", new CardinalityColumnRule(this, fieldGroup));

        // The fetchType rule uses fetchType as both trigger and target field.
        fieldGroup.addRule("fetchType", FieldRules.showOnlyWhen(FetchType.DEFAULT, "fetchType",
                fieldGroup));

        // Mirror of the cardinality-triggered ONE_TO_ONE pairs, so toggling owner alone
        // reevaluates which of column and mappedBy is shown.
        fieldGroup.addRule("owner", createOwnerListener(Boolean.TRUE,
                "cardinality", Cardinality.ONE_TO_ONE, "column", true));

        fieldGroup.addRule("owner", createHidingListener(Boolean.TRUE,
                "cardinality", Cardinality.ONE_TO_ONE, "mappedBy", true));

        fieldGroup.addRule("owner", createOwnerListener(Boolean.FALSE,
                "cardinality", Cardinality.ONE_TO_ONE, "mappedBy", true));
        fieldGroup.addRule("owner", createHidingListener(Boolean.FALSE,
                "cardinality", Cardinality.ONE_TO_ONE, "column", true));
        fieldGroup.addRule("owner", new OwnerChangeRule(this));
        fieldGroup.addRule("collectionType", new CollectionTypeRule(this, fieldGroup));
        fieldGroup.addRule("type", new JoinTableRule(this));
        fieldGroup.addRule("type", new TypeColumnRule(this, fieldGroup));

        fieldGroup.addRule("type", FieldRules.toggleWhen(Datatype.STRING, "length", fieldGroup, false));

        fieldGroup.addRule("mappedBy", new MappedByRule(this));
        fieldGroup.addRule("transient", new TransientRule(this));
        fieldGroup.addRule("mappingType", new MappingTypeRequiredRule(this));

    }

    // Runs after applyRules in the constructor, and its fieldGroup is the same attributeForm.
    // ColumnNameRule, JoinColumnsRule and JoinTableNameRule are each attached to several triggers.
    // For example, JoinTableNameRule fires on mappingType, name, cardinality and type.
    private void configureNameRules(final RuleForm fieldGroup) {
        attributeForm.addRule("mappingType", new MappingTypeValidationRule(this));
        fieldGroup.addRule("mappingType", new ColumnNameRule(this));
        fieldGroup.addRule("mappingType", FieldRules.setValueWhen(MappingType.DATATYPE, "cardinality",
                null, fieldGroup));
        fieldGroup.addRule("mappingType", FieldRules.setValueWhen(MappingType.ENUM, "cardinality",
                null, fieldGroup));
        fieldGroup.addRule("mappingType", FieldRules.switchWhen(MappingType.DATATYPE, "collectionType",
                fieldGroup, true));
        fieldGroup.addRule("mappingType", new JoinColumnsRule(this));
        fieldGroup.addRule("mappingType", new JoinTableNameRule(this));
        fieldGroup.addRule("name", new JoinColumnsRule(this));
        fieldGroup.addRule("name", new JoinTableNameRule(this));
        fieldGroup.addRule("name", new ColumnNameRule(this));
        // The rule is given the bean's name as it was when the panel was built, before any edits
        // in this form.
        fieldGroup.addRule("name", new UniqueNameRule(this, ((Attribute) beanItem.getBean()).getName()));
        fieldGroup.addRule("cardinality", new ColumnNameRule(this));
        fieldGroup.addRule("cardinality", new CardinalityRule(this));
        fieldGroup.addRule("cardinality", new JoinTableNameRule(this));
        fieldGroup.addRule("owner", new ColumnNameRule(this));
        fieldGroup.addRule("type", new JoinColumnsRule(this));
        fieldGroup.addRule("type", new JoinTableNameRule(this));
        fieldGroup.addRule("type", new TypeRule(this));
        attributeForm.addRule("unique", new UniqueRule(this));
    }

    // The column is required when the referenced entity has no composite key, cardinality is null
    // or not many, and the mapping is not EMBEDDED. A non-owning ONE_TO_ONE never requires it.
    // Visibility follows the required flag, so a MANY_TO_ONE to a simple-keyed entity shows the
    // column while ONE_TO_MANY hides it.
    private void updateJoinColumnRequired(Entity refEntity, Form attributeForm) {
        Field columnField = attributeForm.getField("column");
        Cardinality cardinality = (Cardinality) attributeForm.getItemProperty("cardinality").getValue();
        MappingType mappingType = (MappingType) attributeForm.getItemProperty("mappingType").getValue();
        if (columnField != null) {
            boolean required = refEntity.getCompKeyType() == null && (cardinality == null || !cardinality.isMany())
                    && mappingType != MappingType.EMBEDDED;
            // BooleanUtils.isFalse returns false for a null owner value, so only an explicit FALSE
            // clears the requirement.
            if (cardinality == Cardinality.ONE_TO_ONE && BooleanUtils.isFalse((Boolean) attributeForm.getItemProperty("owner").getValue()))
                required = false;
            columnField.setRequired(required);
            // The parameter shadows the field, so visibility is set on the panel's own form while
            // values are read from the form passed in.
            this.attributeForm.setFieldVisible(columnField, required);
        }
    }

    // Falls back to the form's unique field when none is given, and resets it to enabled with no
    // tooltip on every call so an earlier disable does not stick. It is disabled, with an
    // explanatory description, only for a soft-deleting referenced entity whose soft delete mode
    // is UNIQUE_DISABLED; a null refEntity leaves it enabled.
    public void updateUniqueField(Entity refEntity, @Nullable Field uniqueField) {
        uniqueField = (uniqueField == null) ? attributeForm.getField("unique") : uniqueField;
        uniqueField.setEnabled(true);
        ((AbstractComponent) uniqueField).setDescription(null);
        if (refEntity != null && refEntity.isSoftDeleteEx()
                && EntityUtils.getSoftDeleteMode(refEntity) == SoftDeleteMode.UNIQUE_DISABLED) {
            uniqueField.setEnabled(false);
            ((AbstractComponent) uniqueField).setDescription(
                    messages.getMessage("AttributePropertiesPanel.disableUniqueField"));
        }
    }

    // A null mappingType argument means the value currently in the form is used.
    public void updateOnDelete(boolean enabled, MappingType mappingType) {
        Field onDeleteField = attributeForm.getField("onDelete");

        if (mappingType == null) {
            mappingType = (MappingType) attributeForm.getField("mappingType").getValue();
        }

        // onDelete is shown only for ASSOCIATION and COMPOSITION when enabled; in every other case
        // it is hidden and its value set to null, so a stale policy is not kept.
        if (MappingType.ASSOCIATION == mappingType || MappingType.COMPOSITION == mappingType) {
            if (enabled) {
                attributeForm.setFieldVisible(onDeleteField, true);
                // An empty composition onDelete gets CASCADE only after construction; an existing
                // value is never overwritten.
                if (initialized && MappingType.COMPOSITION == mappingType && onDeleteField.getValue() == null) {
                    FormHelper.setPropertyValue(onDeleteField, DeletePolicy.CASCADE);
                }
            } else {
                attributeForm.setFieldVisible(onDeleteField, false);
                FormHelper.setPropertyValue(onDeleteField, null);
            }
        } else {
            attributeForm.setFieldVisible(onDeleteField, false);
            FormHelper.setPropertyValue(onDeleteField, null);
        }
    }

    // True when the checkbox holds Boolean.TRUE or the entity itself is transient; a null checkbox
    // value counts as false.
    final boolean isTransient() {
        Field transientField = attributeForm.getField("transient");
        return Boolean.TRUE.equals(transientField.getValue()) ||
                EntityUtils.isTransientEntity(entity);
    }

    // Rebuilds the mappedBy choices only while the field is visible and the reference is an
    // Entity. For a normal reference, the candidates are attributes of the referenced entity that
    // point back to this entity with the opposite cardinality. For a self reference they are
    // sibling attributes with that cardinality, excluding this attribute by name. A single
    // candidate becomes the selection; otherwise the previous value is kept and re-added even if
    // it is no longer a candidate.
    private void updateMappedByOptions(AttributeType reference, Form attributeForm) {
        AbstractSelect options = (AbstractSelect) attributeForm.getField("mappedBy");
        if (entity == null || reference == null || !(reference instanceof Entity) || !options.isVisible()) {
            return;
        }
        List<? extends Attribute> attributes = ((Entity) reference).getAllAttributes();

        // For example, a ONE_TO_MANY attribute looks for MANY_TO_ONE attributes on the referenced
        // entity.
        Cardinality cardinality = mapCardinality();
        List<String> items = new ArrayList<>();
        String itemToSelect = (String) options.getValue();
        Attribute attribute = (Attribute) beanItem.getBean();
        if (!isSelfReference(attribute)) {
            for (Attribute a : attributes) {
                Cardinality oppositeCardinality = a.getCardinality();

                if (entity.getFqn().equals(a.getType().getFqn())
                        && oppositeCardinality != null
                        && oppositeCardinality.equals(cardinality))
                    items.add(a.getName());
            }
            // With no match and a non-derived target, the placeholder caption is offered instead
            // of leaving the list empty.
            if (items.isEmpty() && !(reference instanceof DerivedEntity)) {
                items.add(INVERSE_ATTRIBUTE_CAPTION);
            } else if (items.size() == 1 && options.isVisible()) {
                itemToSelect = items.get(0);
            }
        } else {
            for (Attribute a : siblingAttributes) {
                if (entity.getFqn().equals(a.getType().getFqn())
                        && a.getCardinality().equals(cardinality)
                        && !a.getName().equals(attribute.getName())) {
                    items.add(a.getName());
                }
            }
            if (items.size() == 1 && options.isVisible()) {
                itemToSelect = items.get(0);
            }
        }

        // removeAllItems runs after itemToSelect was read, so the old selection survives the
        // rebuild.
        options.removeAllItems();
        for (String item : items) {
            options.addItem(item);
        }
        // The placeholder caption is never set as the value; choosing it leaves the selection as
        // it was.
        if (itemToSelect != null && !Objects.equals(itemToSelect, INVERSE_ATTRIBUTE_CAPTION)) {
            if (!items.contains(itemToSelect)) {
                options.addItem(itemToSelect);
            }
            options.setValue(itemToSelect);
        }

        if (!options.containsId(itemToSelect) && itemToSelect != null && !Objects.equals(itemToSelect, INVERSE_ATTRIBUTE_CAPTION)) {
            options.addItem(itemToSelect);
        }
    }

    // Converts this attribute's cardinality to the one expected on the opposite side: ONE_TO_MANY
    // becomes MANY_TO_ONE, while ONE_TO_ONE and MANY_TO_MANY map to themselves. MANY_TO_ONE and a
    // null cardinality both give null, and since equals(null) is false, no candidate can match in
    // updateMappedByOptions.
    private Cardinality mapCardinality() {
        Attribute att = (Attribute) beanItem.getBean();
        if (att.getCardinality() == null) {
            return null;
        }
        switch (att.getCardinality()) {
            case ONE_TO_ONE:
                return Cardinality.ONE_TO_ONE;
            case ONE_TO_MANY:
                return Cardinality.MANY_TO_ONE;
            case MANY_TO_MANY:
                return Cardinality.MANY_TO_MANY;
            default:
                return null;
        }
    }

    // ASSOCIATION offers persistent, non-embeddable entities plus derived ones. COMPOSITION offers
    // the same entities without derived ones, and also without this entity or any of its
    // ancestors. EMBEDDED offers embeddables. A null or unlisted mapping type gives an empty list.
    final List<? extends AttributeType> getTypeOptions() {

        MappingType mappingType = (MappingType) attributeForm.getField("mappingType").getValue();
        if (MappingType.DATATYPE.equals(mappingType))
            return getBasicTypes();
        if (MappingType.ASSOCIATION.equals(mappingType))
            return getEntityOptions(false, true);
        if (MappingType.COMPOSITION.equals(mappingType)) {
            List<Entity> entities = getEntityOptions(false, false);
            // Removes the project's own instance looked up by fully qualified name, so the removal
            // does not depend on the panel holding that same object.
            entities.remove(metadata.getEntity(entity.getFqn()));
            // Exclude the entity itself and its ancestors
            entities.removeAll(getParentEntities());
            return entities;
        }
        if (MappingType.EMBEDDED.equals(mappingType))
            return getEntityOptions(true, true);
        if (MappingType.ENUM.equals(mappingType))
            return getEnumOptions();

        return Collections.emptyList();
    }

    // Walks the getParent chain from the direct parent upward, nearest ancestor first; a root
    // entity gives an empty list.
    private List<Entity> getParentEntities() {
        List<Entity> parents = new ArrayList<>();
        Entity parent = entity.getParent();
        while (parent != null) {
            parents.add(parent);
            parent = parent.getParent();
        }
        return parents;
    }

    // Built-in Datatype values come first, followed by the types registered in the TypeRegistry.
    private List<AttributeType> getBasicTypes() {
        List<AttributeType> options = new ArrayList<>(Arrays.asList(Datatype.values()));
        options.addAll(typeRegistry.getDatatypes());
        return options;
    }

    // In embeddable mode only embeddables in this entity's data store qualify. Otherwise a
    // persistent, non-embeddable entity qualifies when this entity is transient or shares its data
    // store. In either mode a non-persistent entity that fails those checks is added when the
    // attribute is transient. Local entities are sorted, then sorted derived entities from
    // artifact groups are appended after them.
    private List<Entity> getEntityOptions(boolean embeddableOnly, boolean includeVirtualAssociations) {
        List<Entity> entities = new ArrayList<>();
        for (Entity e : metadata.getEntities()) {
            if (embeddableOnly && e.isEmbeddable() && Objects.equals(entity.getDataStore(), e.getDataStore()))
                entities.add(e);
            else if (!embeddableOnly && e.isPersistentEntity() && !e.isEmbeddable()) {
                if (EntityUtils.isTransientEntity(entity)
                        || Objects.equals(entity.getDataStore(), e.getDataStore())) {
                    entities.add(e);
                }
            } else if (isTransient() && !e.isPersistentEntity()) {
                entities.add(e);
            }
        }
        Collections.sort(entities);

        List<Entity> extAssociations = new ArrayList<>();
        if (!embeddableOnly && includeVirtualAssociations) {

            // Derived entities are offered only to transient entities, to entities with no data
            // store, or to entities in the project's main data store.
            if (EntityUtils.isTransientEntity(entity)
                    || entity.getDataStore() == null
                    || metadata.getMainDataStore().equals(entity.getDataStore())) {
                List<ArtifactGroup> groups = metadata.getArtifactGroups();

                for (ArtifactGroup group : groups) {
                    for (DerivedEntity de : group.getEntities()) {
                        // A derived entity is skipped when it is embeddable, has a null or empty
                        // name, is excluded by its group, or is transient.
                        if (!de.isEmbeddable() && !Strings.isNullOrEmpty(de.getName()) && !group.isExcluded(de)
                                && !EntityUtils.isTransientEntity(de)) {
                            extAssociations.add(de);
                        }
                    }
                }
                Collections.sort(extAssociations);
            }
        }

        // Each part is sorted on its own before concatenation, so local entities always come
        // before derived ones.
        List<Entity> options = new ArrayList<>(entities.size() + extAssociations.size());
        options.addAll(entities);
        options.addAll(extAssociations);
        return options;
    }

    // Project enums are sorted first, then enums from all artifact groups are sorted separately
    // and appended after them.
    private List<EnumDefinition> getEnumOptions() {
        List<EnumDefinition> options = new ArrayList<>();
        options.addAll(metadata.getEnums());
        Collections.sort(options);

        List<EnumDefinition> externalOptions = new ArrayList<>();
        for (ArtifactGroup group : metadata.getArtifactGroups()) {
            externalOptions.addAll(group.getEnums());
        }

        Collections.sort(externalOptions);
        options.addAll(externalOptions);
        return options;
    }

    // Returns an empty map unless the referenced entity has a composite key. Each non-transient
    // key attribute then contributes one entry: the key is this attribute's name in upper
    // underscore form, an underscore and the key column in upper case, and the value is that
    // column. For example, attribute "orderItem" and key column "order_id" give
    // ORDER_ITEM_ORDER_ID mapped to ORDER_ID. The LinkedHashMap keeps the key attribute order.
    private LinkedHashMap<String, String> buildJoinColumnMap(Attribute attr, Entity refEntity) {
        LinkedHashMap<String, String> value = new LinkedHashMap<>();
        if (refEntity.getCompKeyType() == null)
            return value;

        List<Attribute> attrs = refEntity.getCompKeyType().getAttributes().stream()
                .filter(a -> !a.isTransient()).collect(Collectors.toList());
        String prefix = attr.getName();
        for (Attribute a : attrs) {
            String columnName = a.getColumn().toUpperCase();
            value.put(toUpperUnderscore(prefix) + "_" + columnName, columnName);
        }
        return value;
    }

    // Guava converts lower camel case to upper underscore case, for example "orderItem" to
    // "ORDER_ITEM".
    protected String toUpperUnderscore(String name) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, name);
    }

    // Hides each bound field and writes null into it. Read-only is lifted only for the write,
    // because Vaadin rejects value changes on read-only fields, and is then restored. Unknown ids
    // are skipped.
    private void clearFields(Collection<String> fieldNames) {
        for (String fieldName : fieldNames) {
            Field field = attributeForm.getField(fieldName);
            if (field == null)
                continue;

            attributeForm.setFieldVisible(field, false);
            boolean oldReadOnlyState = field.isReadOnly();
            field.setReadOnly(false);

            FormHelper.setPropertyValue(field, null);

            field.setReadOnly(oldReadOnlyState);
        }
    }

    // Only shows the three join table fields; their values and read-only state are left as they
    // are.
    final void enableJoinTableFields() {
        enableFields(Arrays.asList(
                "joinTable.name",
                "joinTable.joinColumn.name",
                "joinTable.inverseJoinColumn.name"
        ));
    }

    // Hides the three join table fields and empties their values through clearFields.
    final void clearJoinTableFields() {
        clearFields(Arrays.asList(
                "joinTable.name",
                "joinTable.joinColumn.name",
                "joinTable.inverseJoinColumn.name"
        ));
    }

    // Makes each bound field visible and skips ids that have no field.
    private void enableFields(Collection<String> fieldNames) {
        for (String fieldName : fieldNames) {
            Field field = attributeForm.getField(fieldName);
            if (field == null)
                continue;

            attributeForm.setFieldVisible(field, true);
        }
    }

    // Focus goes to the form rather than to the panel.
    @Override
    public void focus() {
        attributeForm.focus();
    }

    // Runs only for entity types. If the opposite MANY_TO_MANY attribute owns a real join table,
    // its name is reused and its two columns are swapped for this side. Otherwise the table name
    // comes from EntityUtils, and each column is the class name in upper underscore form followed
    // by "_ID".
    final void updateJoinTableFields() {
        AttributeType type = (AttributeType) beanItem.getItemProperty("type").getValue();
        if (type == null || !(type instanceof Entity))
            return;
        Attribute at = EntityUtils.findOppositeAttribute(entity, (Attribute) beanItem.getBean(),
                Cardinality.MANY_TO_MANY);

        Entity typeEntity = (Entity) type;
        Field joinTableField = attributeForm.getField("joinTable.name");
        Field joinColumnField = attributeForm.getField("joinTable.joinColumn.name");
        Field invJoinColumnField = attributeForm.getField("joinTable.inverseJoinColumn.name");

        if (at != null && at.isOwner() && at.getJoinTable() != JoinTable.NONE) {
            JoinTable jt = at.getJoinTable();

            FormHelper.setPropertyValue(joinTableField, jt.getName());
            FormHelper.setPropertyValue(joinColumnField, jt.getInverseJoinColumn().getName());
            FormHelper.setPropertyValue(invJoinColumnField, jt.getJoinColumn().getName());
        } else {
            FormHelper.setPropertyValue(joinTableField, EntityUtils.getJoinTableName(entity, typeEntity, metadata));
            FormHelper.setPropertyValue(joinColumnField, String.format("%s_ID", toUpperUnderscore(entity.getClassName())));
            FormHelper.setPropertyValue(invJoinColumnField, String.format("%s_ID", toUpperUnderscore(typeEntity.getClassName())));
        }
    }

    // The five arguments are handed positionally to HidingRule; callers pass them as a trigger
    // value, another field's id, that field's value, a target field and a flag.
    private FieldRule createHidingListener(final Object oppositeCardinality, final Object
            attributeType, final Object isOwner, final Object newAttributeType, final Boolean init) {

        return new HidingRule(this, oppositeCardinality, attributeType, isOwner, newAttributeType, init);
    }

    // Same argument shape as createHidingListener, handed to OwnerDependentRule.
    private FieldRule createOwnerListener(final Object mainCardinality, final Object
            typeMappingType, final Object typeCardinality, final Object
                                                       typeCollectionType, final Boolean init) {
        return new OwnerDependentRule(this, mainCardinality, typeMappingType, typeCardinality, typeCollectionType, init);
    }

    // Callers pass a trigger cardinality, a field id, the value for that field and the form, which
    // CardinalityValueRule receives in the same order.
    private FieldRule createCardinalityListener(final Object typeCardinality, final Object collectionTypes,
                                                        final Object mandatoryValue, final Form attributeForm) {
        return new CardinalityValueRule(this, typeCardinality, collectionTypes, mandatoryValue, attributeForm);
    }

    // Transient attributes and embeddable entities only get the simple mapping types; all others
    // get every MappingType. The previous selection is kept if it is still offered, and otherwise
    // the select falls back to DATATYPE.
    public void refreshMappingTypes() {
        AbstractSelect mappingTypeSelect = (AbstractSelect) attributeForm.getField("mappingType");

        List<MappingType> mappingTypes = isTransient() || entity.isEmbeddable() ?
                Arrays.asList(MappingType.simpleValues())
                : Arrays.asList(MappingType.values());

        // Read before removeAllItems, because clearing the items drops the current selection.
        MappingType value = (MappingType) mappingTypeSelect.getValue();

        mappingTypeSelect.removeAllItems();
        for (MappingType mappingType : mappingTypes) {
            mappingTypeSelect.addItem(mappingType);
        }

        if (value != null && mappingTypes.contains(value)) {
            mappingTypeSelect.setValue(value);
        } else {
            mappingTypeSelect.setValue(MappingType.DATATYPE);
        }
    }


    // A listener already in the set is not added a second time.
    public void addListener(AttributeListener listener) {
        listeners.add(listener);
    }

    // Removes every registered AttributeListener at once.
    public void clearListeners() {
        listeners.clear();
    }

}
