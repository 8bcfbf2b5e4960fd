package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Datatypes.CollectionDatatype;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute.LookupType;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.common.DynamicForm;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.ed.RelatedAttributeRemover;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component.Focusable;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.Layout.MarginHandler;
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

import static com.google.common.collect.Lists.newArrayList;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.MANY_TO_MANY;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.MANY_TO_ONE;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.ONE_TO_MANY;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.ONE_TO_ONE;
import static com.telsaria.studio.backend.model.EntityAttribute.MappingType.ASSOCIATION;
import static com.telsaria.studio.backend.model.EntityAttribute.MappingType.COMPOSITION;
import static com.telsaria.studio.backend.model.EntityAttribute.MappingType.DATATYPE;
import static com.telsaria.studio.backend.model.EntityAttribute.MappingType.EMBEDDED;
import static com.telsaria.studio.backend.model.EntityAttribute.MappingType.ENUM;
import static com.telsaria.studio.ui.common.PropertyActions.disable;
import static com.telsaria.studio.ui.common.PropertyActions.enable;
import static com.telsaria.studio.ui.common.PropertyActions.setValue;

public class AttributePropertiesPanel extends StudioPanel {

    static Logger log = Logger.getInstance(AttributePropertiesPanel.class);

    final StudioProject studioProject;
    final MessageBus messageBus;

    protected Project project;
    MainUi mainUi;
    protected EntityModel entity;
    protected BeanItem<EntityAttribute> attributeItem;
    protected AttributeForm props;
    @Nullable
    protected BeanValidationLayout beanValidationLayout;

    protected LocMessageLoader messageLoader;

    List<EntityAttribute> newAttrs;
    List<EntityAttribute> actualAttrs;

    protected RelatedAttributeRemover relatedAttributeRemover;

    protected final DatatypeManager datatypeManager;
    protected final EntityParser entityParser;
    protected final CubaModuleManager moduleManager;

    protected AddAttributeToEditedEntityHandler addAttributeToEditedEntityHandler;

    /**
     * Dotted ids address nested properties of the attribute's join table.
     */
    private static final List<String> propertyIds = Arrays.asList(
            "name", "mappingType", "type", "length", "conversionType", "numberFormat", "decimalSep", "groupSep", "currencyValue",
            "cardinality", "readOnly", "mandatory", "unique", "transient", "createField", "metaPropertyRelatedProperties",
            "onDelete", "onDeleteInverse", "fetchType", "lookupType", "lookupActions", "collectionType",
            "owner", "orderBy", "joinTable.name", "joinTable.joinColumn.name", "joinTable.inverseJoinColumn.name",
            "mappedBy", "column", "precision", "scale", "columnDefinition");

    boolean initCompleted;
    final String initAttrName;
    boolean isNewAttr;

    protected EntityAttributeModel attributePrev = new EntityAttributeModel();
    Set<ValueChangeListener> fieldListeners = new LinkedHashSet<>();
    GoToRelatedAction goToRelatedAction = new GoToRelatedAction();

    public AttributePropertiesPanel(Project project, MainUi mainUi, EntityModel entity,
                                    BeanItem<EntityAttribute> attributeItem,
                                    LocMessageLoader constraintsLoader,
                                    List<EntityAttribute> newAttrs,
                                    List<EntityAttribute> actualAttrs,
                                    DatatypeManager datatypeManager,
                                    EntityParser entityParser,
                                    String initAttrName,
                                    boolean isNewAttr) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.mainUi = mainUi;
        this.entity = entity;
        this.attributeItem = attributeItem;
        this.messageLoader = constraintsLoader;
        this.newAttrs = newAttrs;
        this.actualAttrs = actualAttrs;
        this.relatedAttributeRemover = RelatedAttributeRemover.getInstance(project);
        this.datatypeManager = datatypeManager;
        this.entityParser = entityParser;
        this.initAttrName = initAttrName;
        this.isNewAttr = isNewAttr;
        this.moduleManager = CubaModuleManager.getInstance(project);
        this.messageBus = project.getMessageBus();

        FormFieldFactory fieldFactory = new FormFieldFactory();
        props = new AttributeForm(fieldFactory);
        ((MarginHandler) props.getLayout()).setMargin(true);

        // Validation errors stay hidden until a commit, so partly filled new attributes are not
        // flagged while typing.
        props.setValidationVisible(false);
        props.setValidationVisibleOnCommit(false);
        // The property id list fixes which fields the form creates and in what order. Fields must
        // exist before the converters below can be attached.
        props.setItemDataSource(attributeItem, propertyIds);

        ((TextField) props.getField("precision")).setConverter(new StringToIntegerConverter());
        ((TextField) props.getField("scale")).setConverter(new StringToIntegerConverter());

        props.setImmediate(true);
        // With buffering off, field edits reach the bean directly, and commit() then only
        // validates.
        props.setBuffered(false);

        initMappingTypes();
        // initTypes reads the current mapping type, so initMappingTypes must run first to give
        // that field a value.
        initPropertiesTable();

        initDynamicActions(props);
        props.initPropertiesActions();

        postInitDynamicActions(props);

        props.setSizeFull();
        addComponent(props);
        this.setSizeFull();
        setStyleName("light-bg");

        // Bean validation is offered only for existing attributes. The matching actions at line
        // 648 are registered under the same condition, so they never see a null layout.
        if (!isNewAttr) {
            beanValidationLayout = new BeanValidationLayout(attributeItem.getBean(), entity, mainUi);
            addComponent(beanValidationLayout);
        }

        // This is set last so that actions fired during construction can tell setup from user
        // edits. changeSoftDelete uses it to avoid defaulting onDelete to CASCADE while loading.
        initCompleted = true;
    }

    /**
     * This applies only to transient attributes or attributes of non-persistent entities. Every
     * other property id is hidden.
     */
    final void initTransientForm() {
        if (!isTransientField()) return;

        EntityAttribute.MappingType type = (EntityAttribute.MappingType) props.getField("mappingType").getValue();

        List<String> fields = new ArrayList<>(Arrays.asList("name", "type", "readOnly", "mappingType", "mandatory", "createField", "metaPropertyRelatedProperties"));
        Datatype selectedType = (Datatype) props.getField("type").getValue();
        boolean transientEnabled = isEnabledTransientField(selectedType);
        // The "transient" flag is offered only for persistent entities. It is disabled when the
        // chosen entity type lives in another data store.
        if (!entity.isNonPersistent()) {
            fields.add("transient");
            props.getField("transient").setEnabled(transientEnabled);
        }
        if (EntityAttribute.MappingType.ASSOCIATION == type) {
            if (transientEnabled) {
                fields.add("collectionType");
            }
            EntityAttribute.Cardinality cardinality =
                    (EntityAttribute.Cardinality) props.getField("cardinality").getValue();
            // Lookup options appear only for a to-one association. lookupActions appear only once
            // a lookup type is chosen.
            if (cardinality != null && !cardinality.isMany()) {
                fields.add("lookupType");
                if (props.getField("lookupType").getValue() != null) {
                    fields.add("lookupActions");
                }
            }
        }

        for (String field : propertyIds) {
            Field mField = props.getField(field);
            if (fields.contains(field)) {
                props.setVisibleField(mField, true);
            } else {
                // Hidden fields drop their required flag, so an invisible empty field cannot fail
                // validation on commit.
                mField.setRequired(false);
                props.setVisibleField(mField, false);
            }
        }
    }

    private boolean isMapsIdAttr() {
        return attributeItem.getBean().isMapsId();
    }

    public EntityAttribute getAttribute() {
        return attributeItem.getBean();
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * A new attribute starts as a DATATYPE String of length 255, with name, type, mapping type and
     * column required.
     */
    final void initDefaultAttrs() { //for create new attribute
        List<String> requiredFieldIds = newArrayList("name", "type", "mappingType", "column");
        List<String> enabledFieldIds = Lists.newArrayList("readOnly", "mandatory", "unique", "transient", "length", "columnDefinition");
        enabledFieldIds.add("conversionType");

        for (String field : propertyIds) {
            Field mField = props.getField(field);
            if (requiredFieldIds.contains(field)) {
                mField.setRequired(true);
                props.setVisibleField(mField, true);
            } else if (enabledFieldIds.contains(field)) {
                props.setVisibleField(mField, true);
            } else {
                props.setVisibleField(mField, false);
            }
        }

        FormHelper.setPropertyValue(props.getField("mappingType"), EntityAttribute.MappingType.DATATYPE);
        FormHelper.setPropertyValue(props.getField("type"), Datatypes.BasicDatatype.String);
        FormHelper.setPropertyValue(props.getField("length"), 255);
    }

    private void initPropertiesTable() {
        initTypes();
    }

    public void activate() {
        EntityAttribute attribute = attributeItem.getBean();
        if (referencesItself(attribute)) {
            initMappedBy(attribute.getType(), props);
        }
    }

    final void initTypes() {
        List<? extends Datatype> loadedTypes = loadTypes();
        LookupPickerField mField = (LookupPickerField) props.getField("type");
        Datatype currentType = (Datatype) mField.getValue();
        List<Datatype> containers = new ArrayList<>(loadedTypes);
        for (Datatype datatype : loadedTypes) {
            addTypeItem(mField, datatype, containers);
        }
        // A type that the current mapping type would not list is still added, so the existing
        // value stays selectable instead of being lost on setValue.
        if (currentType != null && !mField.containsId(currentType)) {
            containers.add(currentType);
            addTypeItem(mField, currentType, containers);
        }
        mField.setValue(currentType);
    }

    final void addTypeItem(LookupPickerField mField, Datatype datatype, List<Datatype> containers) {
        // AbstractSelect.addItem returns null when the item is already present. In that case the
        // caption is left as it was.
        Object item = mField.addItem(datatype);
        if (item != null) {
            String caption;
            // An enum is captioned by its class name alone, unless another loaded type has the
            // same class name. Then toString is used so the two can be told apart.
            if (datatype instanceof com.telsaria.studio.backend.model.Enum) {
                // containers holds every loaded type, not just those added so far, so a clash is
                // found regardless of order.
                boolean sameNameExist = containers.stream()
                        .filter(t -> ObjectUtils.equals(t.getClassName(), datatype.getClassName()))
                        .anyMatch(t -> t != datatype);
                caption = sameNameExist ? datatype.toString() : datatype.getClassName();
            } else {
                caption = datatype.toString();
            }

            mField.setItemCaption(datatype, caption);
        }
    }

    public void commit() {
        EntityAttribute attribute = attributeItem.getBean();
        if (attribute.getType() instanceof Entity) {
            Cardinality cardinality = attribute.getCardinality();
            DbType dbType = studioProject.getMainDbProperties().getType();
            if ((dbType == DbType.ORACLE || dbType == DbType.POSTGRES)
                    && cardinality == Cardinality.MANY_TO_MANY && attribute.isOwner()) {
                // The limit is 30 characters for Oracle and 63 for PostgreSQL. It applies to the
                // join table name and both join column names, and only on the owning side of a
                // many-to-many. A null name counts as length 0.
                int maxLength = dbType == DbType.ORACLE ? 30 : 63;
                String dbName = dbType.getCaption();
                if (Strings.nullToEmpty(attribute.getJoinTable().getName()).length() > maxLength) {
                    throw new Validator.InvalidValueException(
                            EntityResourceBundle.message("AttributePropertiesPanel.joinTableLengthError", dbName, maxLength));
                }
                if (Strings.nullToEmpty(attribute.getJoinTable().getJoinColumn().getName()).length() > maxLength) {
                    throw new Validator.InvalidValueException(
                            EntityResourceBundle.message("AttributePropertiesPanel.joinColumnLengthError", dbName, maxLength));
                }
                if (Strings.nullToEmpty(attribute.getJoinTable().getInverseJoinColumn().getName()).length() > maxLength) {
                    throw new Validator.InvalidValueException(
                            EntityResourceBundle.message("AttributePropertiesPanel.inverseJoinColumnLengthError", dbName, maxLength));
                }
            }
        }
        // Separators have no meaning without a number format. Setting either one while the format
        // is blank rejects the commit.
        if ((StringUtils.isNotBlank(attribute.getDecimalSep())
                || StringUtils.isNotBlank(attribute.getGroupSep()))
                && StringUtils.isBlank(attribute.getNumberFormat())) {
            throw new Validator.InvalidValueException(
                    EntityResourceBundle.message("AttributePropertiesPanel.numberFormatIsRequired", attribute.getName()));
        }

        // The custom checks above run first. An InvalidValueException thrown by them stops both
        // the form commit and the bean validation commit.
        props.commit();

        // The layout exists only for attributes that were not new when the panel was built.
        if (beanValidationLayout != null) {
            beanValidationLayout.commit();
        }
    }

    /**
     * Self-reference is decided by comparing fully qualified names, not by object identity.
     */
    public boolean referencesItself(EntityAttribute attribute) {
        return attribute.getType() instanceof Entity &&
                attribute.getType().getFqn().equals(entity.getFqn());
    }

    public void checkPersistRelatedId() {
        EntityAttribute attribute = attributeItem.getBean();
        if (!(attribute.getType() instanceof Entity)) return;

        Entity attrEntity = (Entity) attribute.getType();

        // The prompt appears only when both data store names are non-blank and differ.
        if (StringUtils.isBlank(attrEntity.getDataStoreName()) || StringUtils.isBlank(entity.getDataStoreName()) ||
                attrEntity.getDataStoreName().equals(entity.getDataStoreName())) return;

        String title = EntityResourceBundle.message("AttributePropertiesPanel.persistRelatedId.title");
        String message = EntityResourceBundle.message("AttributePropertiesPanel.persistRelatedId.msg");

        OptionsDialog.show(mainUi, title, message,
                new String[]{
                        MainResourceBundle.message(MainResourceBundle.Common.YES),
                        MainResourceBundle.message(MainResourceBundle.Common.NO)},
                actionId -> {
                    // Index 0 matches the first button, YES. NO or closing the dialog does
                    // nothing.
                    if (actionId == 0) { //YES
                        initFormPersistRelatedId(attribute, attrEntity);
                    }
                }).focus();
    }

    public void checkInverse() {
        EntityAttribute attribute = attributeItem.getBean();
        // Self-references never get an inverse prompt.
        if (!(attribute.getType() instanceof Entity) || referencesItself(attribute)) return;

        Cardinality cardinality = attribute.getCardinality();
        Datatype attributeType = attribute.getType();

        // Only owning many-to-many or one-to-one associations to project entities qualify. Base
        // entities, embeddable entities and mapped superclasses are excluded.
        if (attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION &&
                (cardinality == Cardinality.MANY_TO_MANY || cardinality == Cardinality.ONE_TO_ONE) &&
                attribute.isOwner() && !(attribute.getType() instanceof BaseEntity) &&
                !entity.isEmbeddable() && !entity.isMappedSuperclass()) {

            Entity attrEntity = (Entity) attribute.getType();

            // If the target entity already has an inverse for this attribute, no dialog is shown.
            EntityAttribute inverseAttr = EntityDesignHelper.getInverseAttribute(attrEntity, entity, attribute.getName());

            if (inverseAttr != null) {
                return;
            }

            String title = EntityResourceBundle.message("AttributePropertiesPanel.inverseAttribute.title");
            String message = EntityResourceBundle.message("AttributePropertiesPanel.inverseAttribute.msg");

            OptionsDialog.show(mainUi, title, message,
                    new String[]{
                            MainResourceBundle.message(MainResourceBundle.Common.YES),
                            MainResourceBundle.message(MainResourceBundle.Common.NO)},
                    new Action() {
                        @Override
                        public void execute(int actionId) {
                            if (actionId == 0) { //YES
                                initFormInverseAttr(cardinality, attributeType, attribute, attrEntity);
                            }
                        }
                    });
        }
    }

    private void initFormPersistRelatedId(EntityAttribute attribute, Entity attrEntity) {
        IdType idType = IdTypeHelper.getIdType(attrEntity);

        // A missing id type is accepted only for non-persistent targets, and it then defaults to
        // UUID.
        if ((idType != null && idType != IdType.UNKNOWN) || attrEntity.isNonPersistent()) {
            EntityAttributeModel a = new EntityAttributeModel();
            // For example, attribute "customer" gives "customerId".
            a.setName(attribute.getName() + "Id");
            a.setMappingType(EntityAttribute.MappingType.DATATYPE);
            if (idType == IdType.UUID || idType == null) { //by default uuid if idType can't be defined (NonPersistent)
                a.setType(Datatypes.BasicDatatype.UUID);
            } else if (idType == IdType.STRING) {
                a.setType(Datatypes.BasicDatatype.String);
            } else if (idType == IdType.INTEGER || idType == IdType.INTEGER_IDENTITY) {
                a.setType(Datatypes.BasicDatatype.Integer);
            } else if (idType == IdType.LONG || idType == IdType.LONG_IDENTITY) {
                a.setType(Datatypes.BasicDatatype.Long);
            } else if (idType == IdType.EMBEDDED) {
                // For an embedded id, the type must be set before the overrides are generated,
                // because generateAttributeOverrides reads the type and name.
                a.setType(attrEntity.getCompKeyType());
                a.setMappingType(EntityAttribute.MappingType.EMBEDDED);
                a.getAttributeOverrides().putAll(generateAttributeOverrides(a));
            }
            // The column name is generated last, after the name, type and mapping type are final.
            a.setColumn(EntityDesignHelper.generateAttributeColumnName(a));
            a.setSystemLevel(true);

            String attrCaption = EntityResourceBundle.message("CreateAttributeWindow.createPersistRelatedIdAttribute");

            CreateAttributeWindow createAttrWindow = new CreateAttributeWindow(
                    mainUi, project, messageLoader, entity, a, attrCaption, true, newAttrs, actualAttrs);
            createAttrWindow.setAddAttributeToEditedEntityHandler(addAttributeToEditedEntityHandler);
            // The id attribute's mapping type and type are derived from the target's id and locked
            // in the dialog.
            createAttrWindow.setReadOnly(Arrays.asList("mappingType", "type"), true);
            createAttrWindow.setVisibleField("transient", false);
            createAttrWindow.addCloseListener(new PersistRelatedIdAttrCloseListener(attribute));
            // This keeps the nested window from prompting again for an inverse attribute.
            createAttrWindow.setCheckInverseAttributeEnabled(false);
            createAttrWindow.setModal(true);
            mainUi.addWindow(createAttrWindow);
            createAttrWindow.focus();
        } else {
            CubaNotificationsManager.showNotification("Unable define id type of '" + attrEntity + "' entity");
        }
    }

    final void initFormInverseAttr(EntityAttribute.Cardinality cardinality,
                             Datatype attributeType, EntityAttribute attribute, Entity attrEntity) {
        // For example, a class name "Order" gives "order". A one-character name is lowercased
        // whole, and an empty name stays empty.
        String attrName = lowerCaseFirst(entity.getClassName());

        // Many-to-many inverse names use the plural form.
        if (cardinality == Cardinality.MANY_TO_MANY) {
            attrName = StudioUtils.pluralForm(attrName, project);
        }

        MappingType mappingType = EntityAttribute.MappingType.ASSOCIATION;
        // When the original attribute owns a real join table, the inverse also owns it with join
        // and inverse columns swapped. Otherwise the inverse is mapped by the original attribute's
        // name.
        boolean createJoinTable = cardinality == EntityAttribute.Cardinality.MANY_TO_MANY && attribute.isOwner() &&
                attribute.getJoinTable() != JoinTable.NULL_ANNOTATION;
        String columnName = EntityDesignHelper.generateAttributeColumnName(attrName, mappingType, cardinality, attributeType, createJoinTable);
        EntityAttributeModel a = new EntityAttributeModel(attrName, entity, mappingType, columnName, cardinality);

        if (createJoinTable) {
            JoinTable joinTable = new JoinTable();
            joinTable.setName(attribute.getJoinTable().getName());
            joinTable.setInverseJoinColumn(attribute.getJoinTable().getJoinColumn());
            joinTable.setJoinColumn(attribute.getJoinTable().getInverseJoinColumn());
            a.setJoinTable(joinTable);
            a.setOwner(true);
        } else {
            a.setMappedBy(attribute.getName());
        }

        String attrCaption = EntityResourceBundle.message("CreateAttributeWindow.createInverseAttribute");

        CreateAttributeWindow createAttrWindow = new CreateAttributeWindow(mainUi, project, messageLoader,
                attrEntity, a, attrCaption, true, newAttrs, actualAttrs);
        createAttrWindow.setAddAttributeToEditedEntityHandler(addAttributeToEditedEntityHandler);
        // These values mirror the original attribute and are locked so the pair stays consistent.
        createAttrWindow.setReadOnly(Arrays.asList("mappingType", "cardinality", "type", "owner", "mappedBy",
                "joinTable.name", "joinTable.joinColumn.name", "joinTable.inverseJoinColumn.name"), true);
        createAttrWindow.setVisibleField("transient", false);
        createAttrWindow.addCloseListener(new InverseAttributeWindowCloseListener(entity, attrEntity));
        createAttrWindow.setCheckInverseAttributeEnabled(false);
        createAttrWindow.setModal(true);
        mainUi.addWindow(createAttrWindow);
        createAttrWindow.focus();
    }

    private String lowerCaseFirst(String in) {
        return in.length() > 1 ?
                Character.toLowerCase(in.charAt(0)) + in.substring(1) : in.toLowerCase();
    }

    public void setReadOnly(Object id, boolean readOnly) {
        props.getField(id).setReadOnly(readOnly);
    }

    public void setPropsFormReadOnly(boolean readOnly) {
        // Applies to every property the form was bound with, hidden ones included.
        props.getItemPropertyIds().stream().forEach(propertyId -> setReadOnly(propertyId, readOnly));
    }

    public void setVisibleField(Object propertyId, boolean visible) {
        // Unknown property ids are ignored.
        Field field = props.getField(propertyId);
        if (field != null) {
            props.setVisibleField(field, visible);
        }
    }

    private void initDynamicActions(DynamicForm props) {
        props.addAction("mappingType", enable(DATATYPE, "column", props, true));
        props.addAction("mappingType", enable(DATATYPE, "columnDefinition", props, false));
        props.addAction("mappingType", enable(DATATYPE, "transient", props, false));
        props.addAction("mappingType", disable(DATATYPE, "cardinality", props, true));
        props.addAction("mappingType", disable(DATATYPE, "onDeleteInverse", props, true));

        // isMapsIdAttr() is evaluated once, when the action is registered. A later change to the
        // bean's mapsId flag does not change this action.
        props.addAction("mappingType", enable(ASSOCIATION, "column", props, !isMapsIdAttr()));
        props.addAction("mappingType", enable(ASSOCIATION, "columnDefinition", props, false));
        props.addAction("mappingType", conditionalDisable(ASSOCIATION, "cardinality", ONE_TO_MANY, "column", true));
        props.addAction("mappingType", conditionalDisable(ASSOCIATION, "cardinality", ONE_TO_MANY, "columnDefinition", true));

        props.addAction("mappingType", enable(ASSOCIATION, "onDeleteInverse", props));
        props.addAction("mappingType", enable(ASSOCIATION, "cardinality", props, true, false));
        props.addAction("mappingType", enable(ASSOCIATION, "transient", props, false));
        props.addAction("mappingType", disable(ASSOCIATION, "fetchType", props, false));
        props.addAction("mappingType", disable(ASSOCIATION, "length", props, true));

        props.addAction("mappingType", enable(COMPOSITION, "onDeleteInverse", props));
        props.addAction("mappingType", conditionalEnable(COMPOSITION, "cardinality", Cardinality.MANY_TO_ONE, "collectionType", false));
        props.addAction("mappingType", new MappingCardinalityListFillAction()); //enable/disable ONE_TO_MANY for the Composition mapping
        props.addAction("mappingType", enable(COMPOSITION, "cardinality", props, true, false));
        props.addAction("mappingType", conditionalEnable(COMPOSITION, "cardinality", Cardinality.MANY_TO_ONE, "mappedBy", true));
        props.addAction("mappingType", conditionalDisable(COMPOSITION, "cardinality", ONE_TO_MANY, "column", true));
        props.addAction("mappingType", conditionalDisable(COMPOSITION, "cardinality", ONE_TO_MANY, "columnDefinition", true));

        props.addAction("mappingType", disable(COMPOSITION, "fetchType", props, false));
        props.addAction("mappingType", disable(COMPOSITION, "length", props, true));
        props.addAction("mappingType", disable(COMPOSITION, "transient", props, false));
        props.addAction("mappingType", setValue(COMPOSITION, "transient", false, props));

        props.addAction("mappingType", enable(ENUM, "column", props, true));
        props.addAction("mappingType", enable(ENUM, "columnDefinition", props, false));
        props.addAction("mappingType", enable(ENUM, "transient", props, false));
        props.addAction("mappingType", disable(ENUM, "length", props, true));
        props.addAction("mappingType", disable(ENUM, "cardinality", props, true));
        props.addAction("mappingType", disable(ENUM, "onDeleteInverse", props, true));
        props.addAction("mappingType", disable(ENUM, "collectionType", props, true));

        props.addAction("mappingType", disable(EMBEDDED, "cardinality", props, true));
        props.addAction("mappingType", disable(EMBEDDED, "onDeleteInverse", props, true));
        props.addAction("mappingType", disable(EMBEDDED, "fetchType", props, true));
        props.addAction("mappingType", disable(EMBEDDED, "collectionType", props, true));
        props.addAction("mappingType", disable(EMBEDDED, "column", props, true));
        props.addAction("mappingType", disable(EMBEDDED, "columnDefinition", props, true));
        props.addAction("mappingType", disable(EMBEDDED, "length", props, true));
        props.addAction("mappingType", disable(EMBEDDED, "transient", props, false));
        props.addAction("mappingType", setValue(EMBEDDED, "transient", false, props));

        props.addAction("mappingType", new MappingFetchTypeChangeAction());
        props.addAction("mappingType", new MappingChangeAction());
        props.addAction("mappingType", new UpdateUniqueVisibleAction());

        props.addAction("cardinality", enable(Cardinality.ONE_TO_MANY, "mappedBy", props, true));
        props.addAction("cardinality", enable(Cardinality.MANY_TO_MANY, "mappedBy", props, true));
        props.addAction("cardinality", enable(Cardinality.ONE_TO_ONE, "mappedBy", props));
        props.addAction("cardinality", disable(Cardinality.MANY_TO_ONE, "mappedBy", props, true));
        // A cleared cardinality hides mappedBy, the same as MANY_TO_ONE.
        props.addAction("cardinality", disable(null, "mappedBy", props, true));

        props.addAction("cardinality", enable(Cardinality.MANY_TO_MANY, "collectionType", props, true));
        props.addAction("cardinality", enable(Cardinality.ONE_TO_MANY, "collectionType", props, true));
        props.addAction("cardinality", setValueIfNull(Cardinality.MANY_TO_MANY, "collectionType", CollectionDatatype.List, props));
        props.addAction("cardinality", setValueIfNull(Cardinality.ONE_TO_MANY, "collectionType", CollectionDatatype.List, props));

        props.addAction("cardinality", disable(Cardinality.MANY_TO_MANY, "column", props, true));
        props.addAction("cardinality", disable(Cardinality.MANY_TO_MANY, "columnDefinition", props, true));
        props.addAction("cardinality", disable(Cardinality.ONE_TO_MANY, "column", props, true));
        props.addAction("cardinality", disable(Cardinality.ONE_TO_MANY, "columnDefinition", props, true));
        props.addAction("cardinality", enable(Cardinality.MANY_TO_ONE, "column", props, !isMapsIdAttr()));
        props.addAction("cardinality", enable(Cardinality.MANY_TO_ONE, "columnDefinition", props, false));
        props.addAction("cardinality", disable(Cardinality.MANY_TO_ONE, "collectionType", props, true));
        props.addAction("cardinality", disable(Cardinality.ONE_TO_ONE, "collectionType", props, true));

        props.addAction("cardinality", new CardinalityChangeAction());
        props.addAction("cardinality", new UpdateUniqueVisibleAction());

        // To-many cardinalities force mandatory to false, while to-one or empty cardinalities
        // allow it again.
        props.addAction("cardinality", disable(MANY_TO_MANY, "mandatory", props, false));
        props.addAction("cardinality", disable(ONE_TO_MANY, "mandatory", props, false));
        props.addAction("cardinality", setValue(MANY_TO_MANY, "mandatory", false, props));
        props.addAction("cardinality", setValue(ONE_TO_MANY, "mandatory", false, props));
        props.addAction("cardinality", enable(MANY_TO_ONE, "mandatory", props));
        props.addAction("cardinality", enable(ONE_TO_ONE, "mandatory", props));
        props.addAction("cardinality", enable(null, "mandatory", props));

        props.addAction("mappingType", disable(EMBEDDED, "mandatory", props, false));
        props.addAction("mappingType", enable(DATATYPE, "mandatory", props));
        props.addAction("mappingType", enable(ENUM, "mandatory", props));

        props.addAction("cardinality", enable(MANY_TO_MANY, "owner", props, false));
        props.addAction("cardinality", enable(ONE_TO_ONE, "owner", props, false));
        props.addAction("cardinality", disable(ONE_TO_MANY, "owner", props, true));
        props.addAction("cardinality", disable(MANY_TO_ONE, "owner", props, true));
        // With no cardinality, owner is disabled without confirmation.
        props.addAction("cardinality", disable(null, "owner", props, false));

        props.addAction("lookupType", enable(LookupType.DROPDOWN, "lookupActions", props, false));
        props.addAction("lookupType", enable(LookupType.SCREEN, "lookupActions", props, false));
        props.addAction("lookupType", disable(null, "lookupActions", props, false));

        props.addAction("type", new ConversionTypeAction());

        props.addAction("cardinality", conditionalEnable(Cardinality.ONE_TO_ONE, "owner", true, "column", !isMapsIdAttr()));
        props.addAction("cardinality", conditionalEnable(Cardinality.ONE_TO_ONE, "owner", true, "columnDefinition", false));
        props.addAction("cardinality", conditionalDisable(Cardinality.ONE_TO_ONE, "owner", true, "mappedBy", true));

        props.addAction("cardinality", conditionalEnable(Cardinality.ONE_TO_ONE, "owner", false, "mappedBy", true));
        props.addAction("cardinality", conditionalDisable(Cardinality.ONE_TO_ONE, "owner", false, "column", true));
        props.addAction("cardinality", conditionalDisable(Cardinality.ONE_TO_ONE, "owner", false, "columnDefinition", true));

        props.addAction("cardinality", conditionalDisable(Cardinality.MANY_TO_MANY, "owner", true, "mappedBy", true));
        props.addAction("cardinality", new OwnerSelectionAction());
        props.addAction("cardinality", new BidirectionalMappingAction(props));
        props.addAction("cardinality", new LookupTypeAction());

        props.addAction("fetchType", enable(EntityAttribute.FetchType.EAGER, "fetchType", props));

        props.addAction("owner", conditionalEnable(true, "cardinality", ONE_TO_ONE, "column", !isMapsIdAttr()));
        props.addAction("owner", conditionalEnable(true, "cardinality", ONE_TO_ONE, "columnDefinition", false));
        props.addAction("owner", conditionalDisable(true, "cardinality", ONE_TO_ONE, "mappedBy", true));

        props.addAction("owner", conditionalEnable(false, "cardinality", ONE_TO_ONE, "mappedBy", true));
        props.addAction("owner", conditionalDisable(false, "cardinality", ONE_TO_ONE, "column", true));
        props.addAction("owner", conditionalDisable(false, "cardinality", ONE_TO_ONE, "columnDefinition", true));
        props.addAction("owner", new OwnerChangeAction());
        props.addAction("owner", new UpdateUniqueVisibleAction());

        props.addAction("collectionType", new CollectionChangeAction(props));
        props.addAction("type", new OwnerSelectionAction());
        props.addAction("type", new TypeChangedAction(props));

        props.addAction("type", enable(Datatypes.BasicDatatype.String, "length", props, false));
        props.addAction("type", new MappingTransientAction());

        props.addAction("transient", new TransientAction());
        props.addAction("mappingType", new MappingTransientAction());

        // These actions depend on beanValidationLayout, which is created only when isNewAttr is
        // false.
        if (!isNewAttr) {
            props.addAction("type", new BeanValidationAction());
            props.addAction("collectionType", new BeanValidationAction());
            props.addAction("mandatory", new MandatoryToNotNullAction());
        }

        props.addAction("createField", new CreateFieldAction());
    }

    private void postInitDynamicActions(DynamicForm props) {
        //Multiple parent actions
        this.props.addAction("mappingType", new TypesReloadAction("mappingType"));
        this.props.addAction("owner", new TypesReloadAction("owner"));

        props.addAction("mappingType", new ColumnNameGenerateAction());
        props.addAction("mappingType", setValue(DATATYPE, "cardinality", null, props));

        props.addAction("mappingType", setValue(ENUM, "cardinality", null, props));
        props.addAction("mappingType", disable(DATATYPE, "collectionType", props, true));
        props.addAction("mappingType", new AttributeOverridesAction());
        props.addAction("mappingType", new JoinColumnsAction());

        this.props.addAction("mappingType", new InitCompositionAction());

        props.addAction("name", new AttributeOverridesAction());
        props.addAction("name", new JoinColumnsAction());
        props.addAction("name", new ColumnNameGenerateAction());
        props.addAction("name", new NamePatternChangeAction(attributeItem.getBean().getName()));

        props.addAction("cardinality", new ColumnNameGenerateAction());
        props.addAction("cardinality", new JoinTableCardinalityAction());
        props.addAction("cardinality", new JoinColumnsAction());

        props.addAction("owner", new ColumnNameGenerateAction());

        props.addAction("type", new AttributeOverridesAction());
        props.addAction("type", new JoinColumnsAction());
        props.addAction("type", new JoinTableTypeAction());

        this.props.addAction("unique", new UniqueChangeAction());
        this.props.addAction("column", new ColumnValidatorAction());
    }

    public void checkNotNullAnnotation() {
        if (beanValidationLayout != null) {
            beanValidationLayout.onMandatoryChange(attributeItem.getBean().isMandatory());
        }
    }

    /**
     * The column is shown only when the entity has no composite key, the cardinality is empty or
     * to-one, and the mapping is not EMBEDDED. A non-owning one-to-one also hides it.
     */
    final void updateVisibleColumnField(Entity entity, Form form) {
        Field columnField = form.getField("column");

        Cardinality card = (Cardinality) form.getItemProperty("cardinality").getValue();
        MappingType mapping = (MappingType) form.getItemProperty("mappingType").getValue();
        if (columnField != null) {
            boolean visible = entity.getCompKeyType() == null &&
                    (card == null || !card.isMany()) &&
                    (mapping != MappingType.EMBEDDED);

            if (card == Cardinality.ONE_TO_ONE &&
                    BooleanUtils.isFalse(((Boolean) form.getItemProperty("owner").getValue()))) {
                visible = false;
            }

            // A maps-id attribute takes its column from the id, so its column is never required.
            columnField.setRequired(visible && !isMapsIdAttr());
            props.setVisibleField(columnField, visible);

            Field columnDefField = form.getField("columnDefinition");
            props.setVisibleField(columnDefField, visible);
        }
    }

    /**
     * The unique field is reset to enabled first, so a change of parent always starts from a clean
     * state.
     */
    public void changeParent(Entity parent, @Nullable Field unique) {
        Field uniqueField = null != unique ? unique :
                props.getField("unique");

        uniqueField.setEnabled(true);
        ((AbstractComponent) uniqueField).setDescription(null);

        // Unique is disabled only when the parent uses soft delete with JOINED inheritance. A null
        // parent keeps it enabled.
        if (parent != null
                && parent.isSoftDeleteEx()
                && EntityDesignHelper.getInheritanceType(parent) == Entity.InheritanceType.JOINED) {
            uniqueField.setEnabled(false);
            ((AbstractComponent) uniqueField).setDescription(EntityResourceBundle.message("AttributePropertiesPanel.disableUniqueField"));
        }
    }

    public void changeSoftDelete(boolean softDelete, EntityAttribute.MappingType newType) {
        Field onDeleteField = props.getField("onDelete");
        // A null newType means the form's current mapping type is used.
        if (newType == null) {
            newType = (EntityAttribute.MappingType) props.getField("mappingType").getValue();
        }
        if ((MappingType.ASSOCIATION == newType || MappingType.COMPOSITION == newType) && softDelete) {
            props.setVisibleField(onDeleteField, true);
            // CASCADE is filled in only for compositions, only after construction, and only when
            // no policy is set yet.
            if (initCompleted && MappingType.COMPOSITION == newType && onDeleteField.getValue() == null) {
                FormHelper.setPropertyValue(onDeleteField, EntityAttribute.DeletePolicy.CASCADE);
            }
        } else {
            props.setVisibleField(onDeleteField, false);
            // In every other case the field is hidden and its value cleared, so no stale policy is
            // committed.
            FormHelper.setPropertyValue(onDeleteField, null);
        }
    }

    public void changeOnDeleteInverseField(Datatype type) {
        Datatype attributeType = type;
        if (attributeType == null) {
            attributeType = (Datatype) props.getField("type").getValue();
        }
        // This does nothing unless the type is a non-embeddable entity. A null type falls back to
        // the form's current type.
        if (attributeType instanceof Entity && !((Entity) attributeType).isEmbeddable()) {
            ComboBox onDeleteInverseField = (ComboBox) props.getField("onDeleteInverse");
            boolean inverseParentSoftDeletion = ((Entity) attributeType).isSoftDeleteEx();
            EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality)
                    props.getField("cardinality").getValue();
            // onDeleteInverse is hidden and cleared only for a many-to-many whose target does not
            // use soft delete.
            if (inverseParentSoftDeletion || cardinality != EntityAttribute.Cardinality.MANY_TO_MANY) {
                props.setVisibleField(onDeleteInverseField, true);
                // CASCADE is removed when this entity uses soft delete but the target does not.
                handleOnDeleteOptions(onDeleteInverseField, entity.isSoftDeleteEx() && !inverseParentSoftDeletion);
            } else {
                props.setVisibleField(onDeleteInverseField, false);
                FormHelper.setPropertyValue(onDeleteInverseField, null);
            }
        }
    }

    private void handleOnDeleteOptions(ComboBox field, boolean removeCascadeOption) {
        if (removeCascadeOption) {
            field.removeItem(EntityAttribute.DeletePolicy.CASCADE);
        } else {
            //noinspection unchecked
            ((IndexedContainer) field.getContainerDataSource())
                    .addItemAt(1, EntityAttribute.DeletePolicy.CASCADE);
        }
    }

    /**
     * Every attribute of a non-persistent entity counts as transient, whatever the checkbox says.
     */
    final boolean isTransientField() {
        Field field = props.getField("transient");
        return Boolean.TRUE.equals(field.getValue()) || entity.isNonPersistent();
    }

    /**
     * Non-entity types, embeddables, entities without a data store name and targets in the same
     * data store all allow the transient flag.
     */
    final boolean isEnabledTransientField(Datatype type) {
        if (!(type instanceof Entity)) return true;
        Entity attrEntity = (Entity) type;

        return attrEntity.isEmbeddable() ||
                StringUtils.isBlank(attrEntity.getDataStoreName()) ||
                entity.isNonPersistent() ||
                attrEntity.getDataStoreName().equals(entity.getDataStoreName());
    }

    /**
     * This is a placeholder entry in the mappedBy list. It is never set as the field's value.
     */
    static String CREATE_ITEM = "create inverse attribute ...";

    final void initMappedBy(Datatype datatype, Form attributePropertiesPanel) {
        AbstractSelect mappedBySelect = (AbstractSelect) attributePropertiesPanel.getField("mappedBy");

        // Nothing is rebuilt while mappedBy is hidden or the type is not an entity.
        if (entity == null || datatype == null || !(datatype instanceof Entity) || !mappedBySelect.isVisible()) {
            return;
        }

        Entity attrEntity = (Entity) datatype;
        List<EntityAttribute> attrs = attrEntity.getAllAttributes();

        Cardinality needCardinality = getCardinalityForMappedBy();
        List<String> filteredAttributes = new ArrayList<>();
        String currentValue = (String) mappedBySelect.getValue();

        EntityAttribute attribute = attributeItem.getBean();
        if (!referencesItself(attribute)) {
            for (EntityAttribute a : attrs) {
                Cardinality cardinality = a.getCardinality();
                if (entity.getFqn().equals(a.getType().getFqn()) && cardinality != null && cardinality.equals(needCardinality)) {
                    filteredAttributes.add(a.getName());
                }
            }

            // With no candidates, the placeholder is offered, except for base entity targets.
            if (filteredAttributes.isEmpty() && !(datatype instanceof BaseEntity)) {
                filteredAttributes.add(CREATE_ITEM);
            } else if (filteredAttributes.size() == 1 && mappedBySelect.isVisible()) { //size == 1
                currentValue = filteredAttributes.get(0);
            }
        } else {
            // For a self-reference, candidates come from this entity's current attributes,
            // excluding the attribute itself.
            for (EntityAttribute a : actualAttrs) {
                if (entity.getFqn().equals(a.getType().getFqn()) &&
                        a.getCardinality().equals(needCardinality) &&
                        !a.getName().equals(attribute.getName())) {
                    filteredAttributes.add(a.getName());
                }
            }
            if (filteredAttributes.size() == 1 && mappedBySelect.isVisible()) { //size == 1
                currentValue = filteredAttributes.get(0);
            }
        }

        mappedBySelect.removeAllItems();

        for (String s : filteredAttributes) {
            mappedBySelect.addItem(s);
        }

        // A current value outside the candidates is still added, so an existing mapping is kept.
        if (currentValue != null && !Objects.equals(currentValue, CREATE_ITEM)) {
            if (!filteredAttributes.contains(currentValue)) {
                mappedBySelect.addItem(currentValue);
            }
            mappedBySelect.setValue(currentValue);
        }

        if (!mappedBySelect.containsId(currentValue) && currentValue != null && !Objects.equals(currentValue, CREATE_ITEM)) {
            mappedBySelect.addItem(currentValue);
        }
    }

    /**
     * The inverse side of ONE_TO_MANY is MANY_TO_ONE. MANY_TO_ONE and null have no mappedBy
     * counterpart, so they give null.
     */
    private Cardinality getCardinalityForMappedBy() {
        Cardinality needCardinality;
        EntityAttribute attribute = attributeItem.getBean();
        if (attribute.getCardinality() == null) {
            needCardinality = null;
        } else {
            switch (attribute.getCardinality()) {
                case ONE_TO_ONE:
                    needCardinality = Cardinality.ONE_TO_ONE;
                    break;
                case ONE_TO_MANY:
                    needCardinality = Cardinality.MANY_TO_ONE;
                    break;
                case MANY_TO_MANY:
                    needCardinality = Cardinality.MANY_TO_MANY;
                    break;
                default:
                    needCardinality = null;
            }
        }
        return needCardinality;
    }

    /**
     * An unset or unknown mapping type yields an empty immutable list.
     */
    final List<? extends Datatype> loadTypes() {
        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) props.getField("mappingType").getValue();

        if (DATATYPE.equals(mappingType)) {
            return getDatatypeTypes();
        } else if (ASSOCIATION.equals(mappingType)) {
            return getEntityTypes(false, true, true);
        } else if (COMPOSITION.equals(mappingType)) {
            Cardinality cardinality = (Cardinality) props.getField("cardinality").getValue();
            Boolean owner = (Boolean) props.getField("owner").getValue();
            // Base entities are offered for composition only for an owning one-to-one or when
            // cardinality is not yet chosen.
            boolean forComposition = (cardinality == Cardinality.ONE_TO_ONE && Boolean.TRUE.equals(owner))
                    || cardinality == null;
            List<Entity> list = getEntityTypes(false, false, forComposition);
            list.remove(studioProject.getEntity(entity.getFqn())); //cannot self-compose
            List<Entity> parents = getParentEntities();
            list.removeAll(parents); //parent entities are not suitable
            return list;
        } else if (EMBEDDED.equals(mappingType)) {
            return getEntityTypes(true, false, false);
        } else if (ENUM.equals(mappingType)) {
            return getEnumTypes();
        }
        return Collections.emptyList();
    }

    private List<Entity> getParentEntities() {
        List<Entity> parents = new ArrayList<>();
        Entity parent = entity.getParent();
        while (parent != null) {
            parents.add(parent);
            parent = parent.getParent();
        }
        return parents;
    }

    private List<Datatype> getDatatypeTypes() {
        List<Datatype> types = new ArrayList<>(Arrays.asList(Datatypes.BasicDatatype.values()));
        types.addAll(datatypeManager.loadAllCustomDatatypes());
        return types;
    }

    /**
     * Project entities and base entities are sorted separately, and the base entities are
     * appended, so project entities always come first.
     */
    private List<Entity> getEntityTypes(boolean onlyEmbeddable, boolean anyDataStore, boolean includeBaseEntities) {
        List<Entity> types = new ArrayList<>();
        boolean isTransientField = isTransientField();
        for (Entity entity : studioProject.getEntities()) {
            if (onlyEmbeddable && entity.isEmbeddable()) {
                types.add(entity);
            } else if (!onlyEmbeddable && entity.isPersistentEntity() && !entity.isEmbeddable() &&
                    (Objects.equals(this.entity.getDataStore(), entity.getDataStore()) || anyDataStore)
                    && !hasComplexCompositeKey(entity)) {
                types.add(entity);
            } else if (isTransientField && !entity.isPersistentEntity()) {
                types.add(entity);
            }
        }
        Collections.sort(types);

        List<Entity> interestingBaseEntities = new ArrayList<>();
        if (!onlyEmbeddable) {
            // Base entities are supplied only for non-persistent entities or entities of the main
            // data store, and only when includeBaseEntities allows it.
            boolean suppliedBaseEntities = this.entity.isNonPersistent() ||
                    EntityDesignHelper.isEntityOfMainDataStore(this.entity);
            if (!includeBaseEntities) {
                suppliedBaseEntities = false;
            }
            if (suppliedBaseEntities) {
                Collection<BaseProject> allBaseProjects = studioProject.allBaseProjects();
                for (BaseProject baseProject : allBaseProjects) {
                    for (BaseEntity baseEntity : baseProject.getSuitableEntities(studioProject)) {
                        if (suitableAttrType(baseProject, baseEntity, isTransientField)) {
                            interestingBaseEntities.add(baseEntity);
                        }
                    }
                }
            }
        }
        Collections.sort(interestingBaseEntities);

        List<Entity> result = new ArrayList<>(types.size() + interestingBaseEntities.size());
        result.addAll(types);
        result.addAll(interestingBaseEntities);
        return result;
    }

    /**
     * A composite key that contains class-typed attributes excludes the entity as a reference
     * target.
     */
    private boolean hasComplexCompositeKey(Entity entity) {
        Entity compositeType = entity.getCompKeyType();
        return compositeType != null &&
                compositeType.getAttributes().stream().anyMatch(EntityAttribute::isClass);
    }

    /**
     * A base entity qualifies only if it is named, persistent-capable, not embeddable and not
     * system level. Unless the field is transient, it or a parent must be persistent.
     */
    private boolean suitableAttrType(BaseProject baseProject, BaseEntity baseEntity, boolean isTransientField) {
        return !baseEntity.isEmbeddable() &&
                !Strings.isNullOrEmpty(baseEntity.getName()) &&
                !baseProject.isSystemLevelEntity(baseEntity) &&
                !baseEntity.isNonPersistent() &&
                (isTransientField
                        || baseEntity.isPersistentEntity()
                        || (EntityDesignHelper.getPersistentParent(baseEntity) != null));
    }

    /**
     * Project enums come first, then enums from all base projects, each group sorted on its own.
     */
    private List<com.telsaria.studio.backend.model.Enum> getEnumTypes() {
        Module globalModule = moduleManager.getModuleMain(CubaModule.GLOBAL);
        List<com.telsaria.studio.backend.model.Enum> enums = new ArrayList<>(studioProject.getEnums(globalModule));
        Collections.sort(enums);
        List<com.telsaria.studio.backend.model.Enum> baseEnums = new ArrayList<>();
        for (BaseProject project : studioProject.allBaseProjects()) {
            BaseModule.Global global = project.getModule(BaseModule.Global.class);
            baseEnums.addAll(project.getEnums(global));
        }
        Collections.sort(baseEnums);

        enums.addAll(baseEnums);
        return enums;
    }

    /**
     * An attribute also counts as new when one with the same name is among newAttrs.
     */
    final boolean isNewAttrInSource() {
        return isNewAttr || newAttrs.stream().anyMatch(attribute ->
                Objects.equals(attribute.getName(), attributeItem.getBean().getName()));
    }

    final List<EntityAttribute.Cardinality> getCardinalityOptions() {
        List<EntityAttribute.Cardinality> cardinalityOptions = new ArrayList<>();
        // Mapped superclasses and embeddables are limited to to-one cardinalities.
        if (entity.isMappedSuperclass() || entity.isEmbeddable()) {
            cardinalityOptions.addAll(EntityAttribute.Cardinality.toOneValues());
        } else {
            cardinalityOptions.addAll(Arrays.asList(EntityAttribute.Cardinality.values()));
        }
        return cardinalityOptions;
    }

    final LinkedHashMap<String, String> generateJoinColumns(EntityAttribute attr, Entity entity) {
        LinkedHashMap<String, String> res = new LinkedHashMap<>();

        // Entities without a composite key type need no explicit join columns, so the result is an
        // empty map.
        if (entity.getCompKeyType() == null) {
            return res;
        }

        // Only non-transient key attributes with a non-blank column take part. A composite key
        // with none of these yields an empty map.
        List<EntityAttribute> compKeyAttrs = entity.getCompKeyType().getAttributes().stream()
                                                   .filter(a -> !a.isTransient() && StringUtils.isNotBlank(a.getColumn()))
                                                   .collect(Collectors.toList());
        String attrName = attr.getName();

        for (EntityAttribute a : compKeyAttrs) {
            String transformedKey = a.getColumn().toUpperCase();
            // The join column is the attribute name in upper underscore form plus the key column
            // in upper case. For example, attribute "customerRef" with key column "order_id" gives
            // "CUSTOMER_REF_ORDER_ID" -> "ORDER_ID".
            String joinColumn = toUnderscore(attrName) + "_" + transformedKey;
            res.put(joinColumn, transformedKey);
        }

        return res;
    }

    final Map<String, String> generateAttributeOverrides(EntityAttribute attr) {
        return generateAttributeOverrides(attr, "", "");
    }

    private Map<String, String> generateAttributeOverrides(EntityAttribute attr, String prefixAttr, String prefixColumn) {
        // A null type, an empty name or a non-entity type yields an empty immutable map, so
        // callers must not add to the result.
        if (attr.getType() == null || Strings.isNullOrEmpty(attr.getName()) || !(attr.getType() instanceof Entity)) {
            return Collections.emptyMap();
        }

        Map<String, String> res = new LinkedHashMap<>();

        Entity attributeType = (Entity) attr.getType();

        String entityPrefix = Strings.nullToEmpty(prefixColumn);
        if (!entityPrefix.isEmpty()) {
            entityPrefix = entityPrefix + "_";
        }

        entityPrefix = entityPrefix + toUnderscore(attr.getName());

        for (EntityAttribute a : attributeType.getAttributes()) {

            String attrName = Strings.nullToEmpty(prefixAttr);
            if (!attrName.isEmpty()) {
                attrName = attrName + ".";
            }
            attrName = attrName + a.getName();

            // Non-embedded attributes that are not persistent get no override and are skipped
            // entirely.
            if (!a.isEmbedded()) {
                if (!a.isPersistent()) {
                    continue;
                }
                // Keys are dotted attribute paths and values are column names built from the
                // embedding chain. For example, attribute "address" with a field "city" in column
                // "CITY" gives "city" -> "ADDRESS_CITY".
                res.put(attrName, entityPrefix + "_" + a.getColumn());
                continue;
            }

            // Nested embedded attributes recurse with both prefixes extended. For example,
            // "address" embedding "geo" with field "lat" in column "LAT" gives "geo.lat" ->
            // "ADDRESS_GEO_LAT".
            Map<String, String> attrOverrides = generateAttributeOverrides(a, attrName, entityPrefix);
            res.putAll(attrOverrides);
        }
        return res;
    }

    protected String toUnderscore(String camelCase) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, camelCase);
    }

    private void disableFields(Collection<String> fields, boolean clearValues) {
        for (String fieldName : fields) {
            Field field = props.getField(fieldName);
            if (field == null) {
                continue;
            }
            props.setVisibleField(field, false);

            if (!clearValues) {
                continue;
            }

            // This lifts read-only just long enough to write null, then restores the earlier
            // state, so a field that was locked stays locked after it is cleared.
            boolean wasReadOnly = field.isReadOnly();

            field.setReadOnly(false);
            FormHelper.setPropertyValue(field, null);
            field.setReadOnly(wasReadOnly);
        }
    }

    final void enableJoinTableFields() {
        enableFields(Arrays.asList("joinTable.name", "joinTable.joinColumn.name", "joinTable.inverseJoinColumn.name"));
    }

    final void disableJoinTableFields() {
        // The three fields are hidden, but their values are cleared only when none of the checked
        // properties reads the literal string "NULL". A missing field gives null, which never
        // equals "NULL", so it does not stop the clearing.
        disableFields(Arrays.asList("joinTable.name", "joinTable.joinColumn.name", "joinTable.inverseJoinColumn.name"),
                      !"NULL".equals(getSafeFieldValue("joinTable")) &&
                              !"NULL".equals(getSafeFieldValue("joinTable.joinColumn.name")) &&
                              !"NULL".equals(getSafeFieldValue("joinTable.inverseJoinColumn.name")));
    }

    /**
     * This returns null instead of failing when the form has no field for the id.
     */
    private @Nullable Object getSafeFieldValue(String propertyId) {
        Field field = props.getField(propertyId);
        if (field == null)
            return null;

        return field.getValue();
    }

    private void enableFields(Collection<String> columnId) {
        for (String nameColumn: columnId) {
            Field field = props.getField(nameColumn);
            if (field == null) {
                continue;
            }

            props.setVisibleField(field, true);
        }
    }

    public void focus() {
        props.focus();
    }

    public void focusNameField() {
        // Focus is set only if the item property itself is Focusable. Otherwise the call does
        // nothing.
        Property itemProperty = props.getItemProperty("name");
        if (itemProperty instanceof Focusable) {
            ((Focusable) itemProperty).focus();
        }
    }

    public void setAddAttributeToEditedEntityHandler(AddAttributeToEditedEntityHandler addAttributeToEditedEntityHandler) {
        this.addAttributeToEditedEntityHandler = addAttributeToEditedEntityHandler;
    }

    /**
     * Nothing is set unless the chosen type is an entity, so datatype and enum attributes keep
     * their join table fields untouched.
     */
    final void generateJoinTableNames() {
        Datatype type = (Datatype) attributeItem.getItemProperty("type").getValue();
        if (!(type instanceof Entity)) {
            return;
        }

        Entity attrEntity = (Entity) type;
        EntityAttribute relatedAttr = EntityDesignHelper.getRelatedAttr(entity, attributeItem.getBean(),
                Cardinality.MANY_TO_MANY);

        Field joinTableField = props.getField("joinTable.name");
        Field joinColumnField = props.getField("joinTable.joinColumn.name");
        Field inverseJoinColumnField = props.getField("joinTable.inverseJoinColumn.name");

        // The owner's join table is reused only when the related many-to-many attribute is the
        // owner and really declares a join table. Otherwise all three names are generated fresh.
        if (relatedAttr != null && relatedAttr.isOwner() && relatedAttr.getJoinTable() != JoinTable.NULL_ANNOTATION) {
            // reuse the join table of the owning side with swapped columns
            JoinTable joinTable = relatedAttr.getJoinTable();
            FormHelper.setPropertyValue(joinTableField, joinTable.getName());
            FormHelper.setPropertyValue(joinColumnField, joinTable.getInverseJoinColumn().getName());
            FormHelper.setPropertyValue(inverseJoinColumnField, joinTable.getJoinColumn().getName());
        } else {
            FormHelper.setPropertyValue(joinTableField,
                    EntityDesignHelper.generateJoinTableName(entity, attrEntity, studioProject));
            // For a self-reference, "_1" and "_2" are added before "_ID" so the join and inverse
            // join column names never coincide.
            boolean selfReference = Objects.equals(entity.getFqn(), attrEntity.getFqn());
            FormHelper.setPropertyValue(joinColumnField,
                    String.format("%s%s_ID", toUnderscore(entity.getClassName()), selfReference ? "_1" : ""));
            FormHelper.setPropertyValue(inverseJoinColumnField,
                    String.format("%s%s_ID", toUnderscore(attrEntity.getClassName()), selfReference ? "_2" : ""));
        }
    }

    private PropertyAction conditionalDisable(Object triggerValue, Object conditionPropertyId,
                                              Object conditionValue, Object targetPropertyId,
                                              Boolean needConfirm) {
        return new ConditionalDisableAction(triggerValue, conditionPropertyId, conditionValue, targetPropertyId, needConfirm);
    }

    private PropertyAction conditionalEnable(Object triggerValue, Object conditionPropertyId,
                                             Object conditionValue, Object targetPropertyId,
                                             Boolean needConfirm) {
        return new ConditionalEnableAction(triggerValue, conditionPropertyId, conditionValue, targetPropertyId, needConfirm);
    }

    private PropertyAction setValueIfNull(Object triggerValue, Object property, Object value, Form form) {
        return new SetValueIfNullAction(triggerValue, property, value, form);
    }

    /**
     * The current value is kept if the rebuilt list still has it. Otherwise the field falls back
     * to DATATYPE.
     */
    public void initMappingTypes() {
        AbstractSelect mappingType = (AbstractSelect) props.getField("mappingType");

        EntityAttribute.MappingType attributeMappingType = (EntityAttribute.MappingType) mappingType.getValue();

        List<EntityAttribute.MappingType> listMappingTypes;
        boolean isTransientField = isTransientField();

        if (entity.isMappedSuperclass()) {
            listMappingTypes = Arrays.asList(EntityAttribute.MappingType.valuesForMappedSuperClass());
        } else if (isTransientField || entity.isEmbeddable()) {
            Object currentAttrType = props.getItemProperty("type").getValue();

            // A transient attribute pointing at an entity in another data store can only be an
            // association.
            if (isTransientField && (currentAttrType instanceof Entity) && !Objects.equals(((Entity) currentAttrType).getDataStoreName(), entity.getDataStoreName())) {
                listMappingTypes = Collections.singletonList(EntityAttribute.MappingType.ASSOCIATION);
            } else {
                listMappingTypes = Arrays.asList(EntityAttribute.MappingType.valuesForTransient());
            }
        } else {
            listMappingTypes = Arrays.asList(EntityAttribute.MappingType.values());
        }

        mappingType.removeAllItems();

        for (EntityAttribute.MappingType mType : listMappingTypes) {
            mappingType.addItem(mType);
        }

        if (attributeMappingType != null && listMappingTypes.contains(attributeMappingType)) {
            mappingType.setValue(attributeMappingType);
        } else {
            mappingType.setValue(EntityAttribute.MappingType.DATATYPE);
        }
    }

    public void mappedSuperClassChange(boolean isMappedSuperClass) {
        // for EntityAttribute.MappingType
        AbstractSelect mappingField = (AbstractSelect) props.getField("mappingType");

        if (isMappedSuperClass) {
            // Switching to a mapped superclass removes COMPOSITION. The type is cleared first if
            // COMPOSITION was selected.
            if (mappingField.getValue() == EntityAttribute.MappingType.COMPOSITION) {
                props.getField("type").setValue(null);
            }
            mappingField.removeItem(EntityAttribute.MappingType.COMPOSITION);
        } else if (!isTransientField() && !entity.isEmbeddable()) {
            mappingField.addItem(EntityAttribute.MappingType.COMPOSITION);
        }

        // for cardinality
        AbstractSelect cardinality = (AbstractSelect) props.getField("cardinality");

        // Only MANY_TO_ONE remains for a mapped superclass.
        if (isMappedSuperClass) {
            cardinality.setReadOnly(false);
            cardinality.removeItem(EntityAttribute.Cardinality.ONE_TO_ONE);
            cardinality.removeItem(EntityAttribute.Cardinality.ONE_TO_MANY);
            cardinality.removeItem(EntityAttribute.Cardinality.MANY_TO_MANY);
        } else if (entity.isEmbeddable()) {
            // Items already present are not added twice.
            cardinality.addItems(EntityAttribute.Cardinality.toOneValues());
        } else {
            cardinality.addItems(Arrays.asList(EntityAttribute.Cardinality.values()));
        }
    }

    /**
     * Listeners are kept in insertion order, and adding the same listener again has no effect.
     */
    public void addValueChangeListener(ValueChangeListener listener) {
        fieldListeners.add(listener);
    }

    public void removeAllValueChangeListener() {
        fieldListeners.clear();
    }
}
