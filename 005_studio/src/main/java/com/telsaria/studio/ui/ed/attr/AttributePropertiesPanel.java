/*
 * Builds the property form for one entity attribute and keeps its fields consistent while the user
 * edits it. The Vaadin form is bound, unbuffered and immediate, to a BeanItem wrapping the
 * EntityAttribute, so each field change writes straight into the bean. FormFieldFactory creates
 * and configures every field, and a long list of PropertyAction rules, registered per trigger
 * property, shows, hides, requires, fills or clears dependent fields when a value changes.
 * attributePrev holds the last seen type, mapping, cardinality, mappedBy and transient flag, so
 * the rules can react to a transition and not only to the new value. Side windows opened from here
 * add inverse, mappedBy or persisted-id attributes, and commit() runs cross-field and
 * database-length checks before committing the form and the optional bean-validation section.
 */
package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.annotation.attr.CurrencyValueAnnotation;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.DatatypesManager;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.AddEntityAttributeToEditedEntityEvent;
import com.telsaria.studio.common.events.AttributeChangeEvent;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.GoToEntityEvent;
import com.telsaria.studio.common.events.GoToEnumEvent;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Datatypes.CollectionDatatype;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.annotation.JoinTable;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.InformationDialog;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.DynamicForm;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.telsaria.studio.ui.ed.AttributeNameFormatValidator;
import com.telsaria.studio.ui.ed.DbIdentifierLengthValidator;
import com.telsaria.studio.ui.ed.RelatedAttributeRemover;
import com.telsaria.studio.ui.ed.ReservedJavaKeywordValidator;
import com.telsaria.studio.ui.ed.TrimListener;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsComponentProperty;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import static com.telsaria.studio.ui.common.PropertyActions.disable;
import static com.telsaria.studio.ui.common.PropertyActions.enable;
import static com.telsaria.studio.ui.common.PropertyActions.setValue;

/**
 * The enclosing editor drives the panel through its public methods. commit validates and writes,
 * checkInverse and checkPersistRelatedId offer to create companion attributes, activate refreshes
 * the self-reference options, the read-only and visibility setters lock or hide single fields, and
 * addValueChangeListener subscribes to any field edit.
 */
public class AttributePropertiesPanel extends StudioPanel {
    protected App app;
    protected Project project;
    protected Messages msg;
    protected EventEngine eventEngine;
    /**
     * The entity that owns the attribute. Most rules compare the attribute's type with it, for
     * example to detect self-references or a different data store.
     */
    public Entity entity;
    /**
     * Data source of the form. Because the form is unbuffered, field edits land in this bean at
     * once, and several actions also read and write the bean directly instead of going through the
     * fields.
     */
    protected BeanItem<EntityAttribute> attributeItem;
    protected AttributeForm props;
    /**
     * Stays null for new attributes and for platforms below 6.4, so every use of it is guarded by
     * a null check.
     */
    @Nullable
    protected BeanValidationLayout beanValidationLayout;
    protected LocMessageEditor messageEditor;
    protected LocMessageLoader messageLoader;
    /**
     * Attributes added in the current editing session. The name and column checks treat one of
     * them as a conflict only if the entity does not already contain it, because those already on
     * the entity are covered by the first loop.
     */
    List<EntityAttribute> newAttrs;
    /**
     * Used as the candidate source for mappedBy when the attribute references its own entity, and
     * handed on to every CreateAttributeWindow opened from this panel.
     */
    private List<EntityAttribute> actualAttrs;
    protected RelatedAttributeRemover relatedAttributeRemover;
    protected DatatypesManager datatypesManager;
    /**
     * Maps constant names to their value text, so that LengthValidator can accept a constant name
     * in place of a number.
     */
    Map<String, String> allStaticVars;
    EntityDesignHelper entityDesignHelper;

    /**
     * Sets both the fields the form binds and their order. initTransientForm and initDefaultAttrs
     * walk this list to show or hide each field. The dotted ids bind nested properties of the join
     * table.
     */
    private static final List<String> propertyIds = Arrays.asList("name", "mappingType",
            "type", "length", "conversionType", "numberFormat", "decimalSep", "groupSep", "currencyValue",
            "cardinality", "readOnly", "mandatory",
            "unique", "transient", "createField", "metaPropertyRelatedProperties",
            "onDelete", "onDeleteInverse", "fetchType", "lookupType", "lookupActions",
            "collectionType", "owner", "orderBy",
            "joinTable.name", "joinTable.joinColumn.name",
            "joinTable.inverseJoinColumn.name", "mappedBy",
            "column", "precision", "scale", "columnDefinition");

    /**
     * Stays false while the constructor builds the form. Several actions check it so that they do
     * not overwrite loaded values with defaults, for example owner=true, length 255 or a cleared
     * mappedBy, while fields are first being filled.
     */
    boolean initCompleted = false;
    /**
     * Name the attribute had when the panel opened. The name field's message editor uses it to
     * carry over an existing localized caption after a rename.
     */
    private final String initAttrName;
    private boolean isNewAttr;

    /**
     * A separate snapshot, not the bound bean. Actions compare the new value against it and then
     * update it, so it always trails the form by one change.
     */
    protected EntityAttribute attributePrev = new EntityAttribute();
    /**
     * A LinkedHashSet, so adding the same listener twice has no effect and listeners are notified
     * in the order they were added. A lambda in the field factory notifies all of them on any
     * field change.
     */
    private Set<ValueChangeListener> fieldListeners = new LinkedHashSet<>();
    /**
     * One shared instance, added to the type picker only for existing attributes.
     * GoToRelatedAction.ID is used to find its button later.
     */
    private GoToRelatedAction goToRelatedAction = new GoToRelatedAction();

    /**
     * Wires the dependencies, builds the form through the factory, fills the mapping and type
     * options, and registers the dynamic rules. Only the final step sets initCompleted.
     */
    public AttributePropertiesPanel(App app, Project project, Messages msg,
                                    EventEngine eventEngine, Entity entity,
                                    BeanItem<EntityAttribute> attributeItem,
                                    LocMessageEditor messageEditor,
                                    LocMessageLoader messageLoader,
                                    List<EntityAttribute> newAttrs,
                                    List<EntityAttribute> actualAttrs,
                                    Map<String, String> allStaticVars,
                                    String initAttrName,
                                    EntityDesignHelper entityDesignHelper,
                                    boolean isNewAttr) {
        this.app = app;
        this.project = project;
        this.msg = msg;
        this.eventEngine = eventEngine;
        this.entity = entity;
        this.attributeItem = attributeItem;
        this.messageEditor = messageEditor;
        this.messageLoader = messageLoader;
        this.newAttrs = newAttrs;
        this.actualAttrs = actualAttrs;
        this.relatedAttributeRemover = app.getBean(RelatedAttributeRemover.class);
        this.datatypesManager = app.getBean(DatatypesManager.class);
        this.allStaticVars = allStaticVars;
        this.initAttrName = initAttrName;
        this.entityDesignHelper = entityDesignHelper;
        this.isNewAttr = isNewAttr;

        // FormFieldFactory is an inner class that reads msg, entity, attributeItem, isNewAttr and
        // goToRelatedAction, so all of these must be assigned above before the form creates its
        // fields.
        FormFieldFactory formFieldFactory = new FormFieldFactory();
        this.props = new AttributeForm(formFieldFactory);
        ((Layout.MarginHandler) props.getLayout()).setMargin(true);
        props.setValidationVisible(false);
        props.setValidationVisibleOnCommit(false);
        // Creates one field per id through the factory, in list order. The precision and scale
        // text fields then get an Integer converter, because their validators cast the value to
        // Integer.
        props.setItemDataSource(attributeItem, propertyIds);
        ((TextField) props.getField("precision")).setConverter(new StringToIntegerConverter());
        ((TextField) props.getField("scale")).setConverter(new StringToIntegerConverter());
        props.setImmediate(true);
        // Without buffering, values reach the bean immediately, so commit() mostly validates and
        // does not copy values.
        props.setBuffered(false);
        // Runs before any action is registered, so filling the mapping options here cannot trigger
        // any of the rules.
        initMappingTypes();
        initPropertiesTable();
        // The panel's own rules are registered first, then those of the base form, then the
        // post-init rules. The post-init rules come last for their trigger properties, after the
        // rules above.
        initDynamicActions(props);
        props.initPropertiesActions();
        postInitDynamicActions(props);
        props.setSizeFull();
        addComponent(props);
        setSizeFull();
        setStyleName("light-bg");

        // Bean validation is only offered for existing attributes on 6.4+ platforms. For new
        // attributes beanValidationLayout stays null, and commit and checkNotNullAnnotation skip
        // it.
        if (!isNewAttr && BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup())) {
            beanValidationLayout = new BeanValidationLayout(attributeItem.getBean(), entity, app, msg);
            addComponent(beanValidationLayout);
        }
        // Set last, so that actions fired during construction see false and keep the values loaded
        // from the bean.
        initCompleted = true;
    }

    /**
     * Does nothing unless the attribute is transient or the entity is non-persistent. It then
     * makes a whitelist of fields visible and hides every other field, dropping its required flag
     * so hidden fields cannot block commit.
     */
    void initTransientForm() {
        if (!isTransientField())
            return;

        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) props.getField("mappingType").getValue();
        // Example: an ASSOCIATION with MANY_TO_ONE on 6.4+ whose lookupType is set ends up with
        // these seven fields plus transient (for a persistent entity), collectionType (if
        // transient may change), lookupType and lookupActions.
        List<String> enableField = new ArrayList<>(Arrays.asList(
                "name", "type", "readOnly", "mappingType", "mandatory", "createField", "metaPropertyRelatedProperties"));

        Datatype datatype = (Datatype) props.getField("type").getValue();
        // For an entity type in another data store the transient checkbox stays visible but
        // disabled.
        boolean enabledTransientField = isEnabledTransientField(datatype);

        // A non-persistent entity never shows the transient checkbox, because isTransientField
        // already reports true for it.
        if (!entity.isNonPersistent()) {
            enableField.add("transient");
            props.getField("transient").setEnabled(enabledTransientField);
        }

        if (EntityAttribute.MappingType.ASSOCIATION == mappingType) {
            if (enabledTransientField)
                enableField.add("collectionType");
            Cardinality cardinalityValue = (Cardinality) props.getField("cardinality").getValue();
            // Lookup settings only exist on 6.4+ and only for to-one cardinalities. lookupActions
            // is shown only once a lookup type is chosen.
            if (BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup()) &&
                    cardinalityValue != null && !cardinalityValue.isMany()) {
                enableField.add("lookupType");
                Object lookupTypeValue = props.getField("lookupType").getValue();
                if (lookupTypeValue != null) {
                    enableField.add("lookupActions");
                }
            }
        }
        for (String id : propertyIds) {
            Field curField = props.getField(id);
            if (!enableField.contains(id)) {
                curField.setRequired(false);
                props.setVisibleField(curField, false);
            } else {
                props.setVisibleField(curField, true);
            }
        }
    }

    private boolean isMapsIdAttr() {
        return attributeItem.getBean().isMapsId();
    }

    /**
     * Resets the form to a plain persistent attribute when transient is switched off. Four fields
     * become required and visible, six become optional and visible, all others are hidden, and the
     * values are reset to DATATYPE, String and length 255.
     */
    private void initDefaultAttrs() {
        List<String> enabledRequired = Lists.newArrayList("name", "type", "mappingType", "column");
        List<String> enabled = Lists.newArrayList("readOnly", "mandatory", "unique",
                "transient", "length", "columnDefinition");
        // The conversion type is offered only from platform 6.6.
        if (BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup())) {
            enabled.add("conversionType");
        }

        for (String id : propertyIds) {
            Field curField = props.getField(id);
            if (enabledRequired.contains(id)) {
                curField.setRequired(true);
                props.setVisibleField(curField, true);
            } else if (enabled.contains(id)) {
                props.setVisibleField(curField, true);
            } else {
                props.setVisibleField(curField, false);
            }
        }
        // These writes run after the visibility loop, so any rules registered on mappingType and
        // type react to the reset values.
        FormHelper.setPropertyValue(props.getField("mappingType"),
                EntityAttribute.MappingType.DATATYPE);
        FormHelper.setPropertyValue(props.getField("type"), Datatypes.BasicDatatype.String);
        FormHelper.setPropertyValue(props.getField("length"), 255);
    }

    private void initPropertiesTable() {
        initTypes();
    }

    /**
     * For a self-referencing attribute the mappedBy candidates come from actualAttrs, so this
     * rebuilds them from that list.
     */
    public void activate() {
        EntityAttribute selectedAttr = attributeItem.getBean();
        if (referencesItself(selectedAttr)) {
            initMappedBy(selectedAttr.getType(), props);
        }
    }

    /**
     * The postfix keeps the ids distinct when several of these panels exist at once.
     */
    public void setDebugIdFields(String postfix) {
        DebugIdHelper.setDebugId(props.getField("name"), "EntityAttrName" + postfix);
        DebugIdHelper.setDebugId(props.getField("length"), "ATTR_PROPS_LENGTH_FIELD" + postfix);
        DebugIdHelper.setDebugId(props.getField("mandatory"), "ATTR_PROPS_MANDATORY_CHECK" + postfix);
        DebugIdHelper.setDebugId(props.getField("type"), "ATTR_PROPS_TYPE_FILED" + postfix);
        DebugIdHelper.setDebugId(props.getField("mappingType"), "attrMappingField" + postfix);
        DebugIdHelper.setDebugId(props.getField("cardinality"), "attrCardinalityField" + postfix);
        DebugIdHelper.setDebugId(props.getField("scale"), "ATTR_SCALE_FIELD" + postfix);
        DebugIdHelper.setDebugId(props.getField("mappedBy"), "ATTR_MAPPED_BY_FIELD" + postfix);
    }

    /**
     * Refills the type picker with the types allowed by the current mapping. The current value is
     * kept even when it is no longer among them, so an existing attribute still shows its type.
     */
    void initTypes() {
        List<? extends Datatype> newTypes = loadTypes();
        LookupPickerField typeSelect = (LookupPickerField) props.getField("type");
        final Datatype attrType = (Datatype) typeSelect.getValue();

        // addTypeItem gets the full list so it can detect enums that share a class name when
        // choosing captions.
        List<Datatype> allTypes = new ArrayList<>(newTypes);
        for (Datatype type : newTypes) {
            addTypeItem(typeSelect, type, allTypes);
        }

        // don't remove selected attribute from item set
        if (attrType != null && !typeSelect.containsId(attrType)) {
            // The kept type also goes into allTypes, so a clash between its class name and a
            // listed enum still switches both captions.
            allTypes.add(attrType);
            addTypeItem(typeSelect, attrType, allTypes);
        }

        typeSelect.setValue(attrType);
    }

    /**
     * Adds one type and sets its caption. Enums show only the class name unless another listed
     * type has the same class name; in that case both show toString(). Example: two distinct enums
     * both named Status each appear with their toString().
     */
    private void addTypeItem(LookupPickerField typeSelect, Datatype type, List<Datatype> allTypes) {
        // AbstractSelect.addItem returns null when the id is already present, so an existing item
        // keeps its caption unchanged.
        Item item = typeSelect.addItem(type);
        if (item != null) {
            String itemCaption;
            if (type instanceof Enum) {
                // The check is by identity, so the enum does not count as a duplicate of itself.
                boolean sameClassNameExists = allTypes.stream()
                        .filter(t -> Objects.equals(t.getClassName(), type.getClassName()))
                        .anyMatch(t -> t != type);

                itemCaption = sameClassNameExists ? type.toString() : type.getClassName();
            } else {
                itemCaption = type.toString();
            }
            typeSelect.setItemCaption(type, itemCaption);
        }
    }

    /**
     * Throws Validator.InvalidValueException with a localized message before anything is
     * committed, so a failed check leaves the form uncommitted.
     */
    public void commit() {
        EntityAttribute attr = attributeItem.getBean();
        if (attr.getType() instanceof com.telsaria.studio.common.model.Entity) {
            Cardinality cardinality = attr.getCardinality();
            DbType dbType = project.getMainDbProperties().getType();

            // Check length of join table identifiers
            if ((dbType == DbType.ORACLE || dbType == DbType.POSTGRES) &&
                    cardinality == Cardinality.MANY_TO_MANY && attr.isOwner()) {
                // Join tables are checked only for an owning MANY_TO_MANY on Oracle (limit 30) or
                // PostgreSQL (limit 63). Example: a join table name of 31 characters fails on
                // Oracle but passes on PostgreSQL. A null name counts as empty and passes.
                int identifierMaxLength = dbType == DbType.ORACLE ? 30 : 63;
                String dbName = dbType.getCaption();
                if (Strings.nullToEmpty(attr.getJoinTable().getName()).length() > identifierMaxLength) {
                    throw new Validator.InvalidValueException(
                            msg.format("AttributePropertiesPanel.joinTableLengthError", dbName, identifierMaxLength));
                }
                if (Strings.nullToEmpty(attr.getJoinTable().getJoinColumn().getName()).length() > identifierMaxLength) {
                    throw new Validator.InvalidValueException(
                            msg.format("AttributePropertiesPanel.joinColumnLengthError", dbName, identifierMaxLength));
                }
                if (Strings.nullToEmpty(attr.getJoinTable().getInverseJoinColumn().getName()).length() > identifierMaxLength) {
                    throw new Validator.InvalidValueException(
                            msg.format("AttributePropertiesPanel.inverseJoinColumnLengthError", dbName, identifierMaxLength));
                }
            }
        }
        // A decimal or grouping separator requires a number format. Example: decimalSep "," with a
        // blank numberFormat throws, naming the attribute in the message.
        if ((StringUtils.isNotBlank(attr.getDecimalSep()) || StringUtils.isNotBlank(attr.getGroupSep())) &&
                StringUtils.isBlank(attr.getNumberFormat())) {
            throw new Validator.InvalidValueException(
                    msg.format("AttributePropertiesPanel.numberFormatIsRequired", attr.getName()));
        }
        // Committing the form runs the field validators. The bean-validation section is committed
        // only after the form succeeds.
        props.commit();
        if (beanValidationLayout != null) {
            beanValidationLayout.commit();
        }
    }

    /**
     * Compares by fully qualified name, so any Entity instance with the same FQN counts as a
     * self-reference.
     */
    public boolean referencesItself(EntityAttribute attr) {
        return attr.getType() instanceof Entity &&
                attr.getType().getFqn().equals(entity.getFqn());
    }

    /**
     * Returns silently unless the attribute references an entity with a different, non-blank data
     * store name than this entity. In that case it asks the user whether to create an extra
     * attribute that persists the related id.
     */
    public void checkPersistRelatedId() {
        EntityAttribute attr = attributeItem.getBean();
        if (!(attr.getType() instanceof Entity))
            return;
        Entity attrType = (Entity) attr.getType();
        if (StringUtils.isBlank(attrType.getDataStoreName()) || StringUtils.isBlank(entity.getDataStoreName()) ||
                attrType.getDataStoreName().equals(entity.getDataStoreName())) {
            return;
        }
        OptionsDialog optionsDialog = OptionsDialog.show(app,
                msg.get("AttributePropertiesPanel.persistRelatedId.title"),
                msg.get("AttributePropertiesPanel.persistRelatedId.msg"),
                new String[]{msg.get(Messages.Common.YES), msg.get(Messages.Common.NO)},
                (OptionsDialog.Listener) result -> {
                    // Index 0 is the first button, YES.
                    if (result == 0) {
                        initFormPersistRelatedId(attr, attrType);
                    }
                });
        optionsDialog.focus();
    }

    /**
     * Offers to create the inverse side for an owning ONE_TO_ONE or MANY_TO_MANY association to a
     * project entity that has no inverse yet. It skips self-references, base entities, embeddables
     * and mapped superclasses, and opens a dialog only when getInverseAttribute finds nothing.
     */
    public void checkInverse() {
        EntityAttribute attr = attributeItem.getBean();
        if (!(attr.getType() instanceof Entity) || referencesItself(attr)) {
            return;
        }

        Cardinality cardinality = attr.getCardinality();
        final Datatype type = attr.getType();
        if ((attr.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) &&
                (cardinality == Cardinality.MANY_TO_MANY || cardinality == Cardinality.ONE_TO_ONE) &&
                attr.isOwner() && !(attr.getType() instanceof BaseEntity) &&
                !entity.isEmbeddable() && !entity.isMappedSuperclass()) {

            final Entity related = (com.telsaria.studio.common.model.Entity) attr.getType();
            final EntityAttribute inverse = EntityDesignHelper.getInverseAttribute(related, entity, attr.getName());
            if (inverse == null) {
                OptionsDialog.show(app, msg.get("AttributePropertiesPanel.inverseAttribute.title"),
                        msg.get("AttributePropertiesPanel.inverseAttribute.msg"),
                        new String[]{msg.get(Messages.Common.YES), msg.get(Messages.Common.NO)},
                        new OptionsDialog.Listener() {
                            @Override
                            public void onClose(int result) {
                                if (result == 0) {
                                    initFormInverseAttr(cardinality, type, attr, related);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Builds a "<name>Id" attribute whose datatype matches the related entity's id type, then
     * opens it in a modal CreateAttributeWindow on this entity with mapping and type read-only.
     */
    private void initFormPersistRelatedId(EntityAttribute attr, Entity attrType) {
        IdTypeHelper.IdType idType = IdTypeHelper.getIdType(attrType);
        // An unknown or missing id type aborts with a notification, except for a non-persistent
        // related entity, where processing continues.
        if ((idType == null || idType == IdTypeHelper.IdType.UNKNOWN) && !attrType.isNonPersistent()) {
            app.showWrapNotification(msg.get("Unable define id type of '" + attrType + "' entity"));
            return;
        }
        EntityAttribute relatedAttr = new EntityAttribute();
        // Example: attribute "customer" yields "customerId".
        relatedAttr.setName(attr.getName() + "Id");
        relatedAttr.setMappingType(EntityAttribute.MappingType.DATATYPE);

        // A null id type, which gets past the check above only for a non-persistent entity, falls
        // back to UUID.
        if (idType == IdTypeHelper.IdType.UUID || idType == null) {
            relatedAttr.setType(Datatypes.BasicDatatype.UUID);
        } else if (idType == IdTypeHelper.IdType.STRING) {
            relatedAttr.setType(Datatypes.BasicDatatype.String);
        } else if (idType == IdTypeHelper.IdType.INTEGER || idType == IdTypeHelper.IdType.INTEGER_IDENTITY) {
            relatedAttr.setType(Datatypes.BasicDatatype.Integer);
        } else if (idType == IdTypeHelper.IdType.LONG || idType == IdTypeHelper.IdType.LONG_IDENTITY) {
            relatedAttr.setType(Datatypes.BasicDatatype.Long);
        } else if (idType == IdTypeHelper.IdType.EMBEDDED) {
            // A composite id becomes an EMBEDDED attribute of the key type, with overrides
            // generated from the key's columns.
            Entity compKeyType = attrType.getCompKeyType();
            relatedAttr.setType(compKeyType);
            relatedAttr.setMappingType(EntityAttribute.MappingType.EMBEDDED);
            relatedAttr.getAttributeOverrides().putAll(generateAttributeOverrides(relatedAttr));
        }
        // The column name is generated after type and mapping are set, because both feed into it.
        String ownerColumnName = EntityDesignHelper.generateAttributeColumnName(relatedAttr, project);
        relatedAttr.setColumn(ownerColumnName);
        relatedAttr.setSystemLevel(true);

        CreateAttributeWindow createAttributeWindow =
                new CreateAttributeWindow(app, project, msg, eventEngine, messageEditor, messageLoader,
                        entity, relatedAttr, msg.get("CreateAttributeWindow.createPersistRelatedIdAttribute"), true,
                        newAttrs, actualAttrs);

        createAttributeWindow.setReadOnly(Arrays.asList("mappingType", "type"), true);
        createAttributeWindow.setVisibleField("transient", false);
        // Only when the window closes committed does the listener link the new attribute to this
        // one and post it to the editor.
        createAttributeWindow.addCloseListener(new PersistRelatedIdAttrCloseListener(attr));
        createAttributeWindow.setCheckInverseAttributeEnabled(false);
        createAttributeWindow.setModal(true);
        app.addWindow(createAttributeWindow);
        createAttributeWindow.focus();
    }

    /**
     * Prefills a modal window that creates the inverse attribute on the related entity, pointing
     * back at this entity with the same cardinality. The relationship fields are read-only so the
     * two sides cannot disagree.
     */
    private void initFormInverseAttr(Cardinality cardinality, Datatype type, EntityAttribute attr, Entity related) {
        String invName = lowerCaseFirst(entity.getClassName());
        // Example: entity class "Order" gives "order". For MANY_TO_MANY the project's plural rule
        // is applied on top.
        if (cardinality == Cardinality.MANY_TO_MANY) {
            invName = StudioUtils.pluralForm(invName, project);
        }

        EntityAttribute.MappingType invMappingType = EntityAttribute.MappingType.ASSOCIATION;
        // True only for an owning MANY_TO_MANY whose join table is a real one and not the
        // NULL_ANNOTATION placeholder.
        boolean isOwnerM2MAttr = cardinality == Cardinality.MANY_TO_MANY && attr.isOwner()
                && attr.getJoinTable() != JoinTable.NULL_ANNOTATION;
        String invColumn = EntityDesignHelper.generateAttributeColumnName(invName, invMappingType, cardinality,
                type, isOwnerM2MAttr, project);
        EntityAttribute inverseAttribute = new EntityAttribute(invName, entity, invMappingType, invColumn, cardinality);

        // process bidirectional mapping
        if (isOwnerM2MAttr) {
            // if owner of many-to-many attribute is present
            JoinTable inverseJoinTable = new JoinTable();
            // Both sides share the join table name, and the columns are swapped. Example: this
            // side joins on A_ID with inverse B_ID, so the new side joins on B_ID with inverse
            // A_ID. That side is marked owner too.
            inverseJoinTable.setName(attr.getJoinTable().getName());
            inverseJoinTable.setInverseJoinColumn(attr.getJoinTable().getJoinColumn()); //invert
            inverseJoinTable.setJoinColumn(attr.getJoinTable().getInverseJoinColumn()); //invert
            inverseAttribute.setJoinTable(inverseJoinTable);
            inverseAttribute.setOwner(true);
        } else {
            // Otherwise the new side is the non-owning one and is mapped by this attribute's name.
            inverseAttribute.setMappedBy(attr.getName());
        }

        String windowCaption = msg.get("CreateAttributeWindow.createInverseAttribute");
        CreateAttributeWindow createAttributeWindow =
                new CreateAttributeWindow(app, project, this.msg, eventEngine, messageEditor, messageLoader,
                        related, inverseAttribute, windowCaption, true, newAttrs, actualAttrs);

        createAttributeWindow.setReadOnly(Arrays.asList("mappingType", "cardinality", "type", "owner",
                "mappedBy", "joinTable.name", "joinTable.joinColumn.name",
                "joinTable.inverseJoinColumn.name"), true);
        createAttributeWindow.setVisibleField("transient", false);
        createAttributeWindow.addCloseListener(new InverseAttributeWindowCloseListener(entity, related));
        createAttributeWindow.setCheckInverseAttributeEnabled(false);
        createAttributeWindow.setModal(true);
        app.addWindow(createAttributeWindow);
        createAttributeWindow.focus();
    }

    /**
     * Example: "Order" gives "order". Strings of length 0 or 1 are lowercased whole.
     */
    private String lowerCaseFirst(String s) {
        return s.length() > 1 ? Character.toLowerCase(s.charAt(0)) + s.substring(1) : s.toLowerCase();
    }

    /**
     * Looks up the field by property id and changes only its read-only state.
     */
    public void setReadOnly(Object propertyId, boolean readonly) {
        Field field = props.getField(propertyId);
        field.setReadOnly(readonly);
    }

    /**
     * Applies the same read-only state to every bound property of the form.
     */
    public void setPropsFormReadOnly(boolean readOnly) {
        props.getItemPropertyIds().stream()
                .forEach(o -> setReadOnly(o, readOnly));
    }


    /**
     * Ids without a field are ignored.
     */
    public void setVisibleField(Object propertyId, boolean visible) {
        Field field = props.getField(propertyId);
        if (field != null) {
            props.setVisibleField(field, visible);
        }
    }

    /**
     * Declares the rule table. Each addAction binds a rule to a trigger property, and many rules
     * share a trigger, for example mappingType and cardinality. The helpers take the trigger value
     * to match and the id of the target field.
     */
    private void initDynamicActions(DynamicForm props) {
        // DATATYPE mapping: column-related fields and transient are governed here, while
        // cardinality and onDeleteInverse are handled as not applicable.
        props.addAction("mappingType", enable(EntityAttribute.MappingType.DATATYPE, "column", props, true));
        props.addAction("mappingType", enable(EntityAttribute.MappingType.DATATYPE, "columnDefinition", props, false));
        props.addAction("mappingType", enable(EntityAttribute.MappingType.DATATYPE, "transient", props, false));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.DATATYPE, "cardinality", props, true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.DATATYPE, "onDeleteInverse", props, true));

        // For associations, the column's rule receives false for MapsId attributes, whose column
        // comes from the shared id.
        props.addAction("mappingType", enable(EntityAttribute.MappingType.ASSOCIATION, "column", props, !isMapsIdAttr()));
        props.addAction("mappingType", enable(EntityAttribute.MappingType.ASSOCIATION, "columnDefinition", props, false));
        // If the cardinality is already ONE_TO_MANY when the mapping switches to ASSOCIATION, the
        // column and column definition are hidden and cleared, since the foreign key lives on the
        // other side.
        props.addAction("mappingType", conditionalDisable(EntityAttribute.MappingType.ASSOCIATION, "cardinality",
                Cardinality.ONE_TO_MANY, "column", true));
        props.addAction("mappingType", conditionalDisable(EntityAttribute.MappingType.ASSOCIATION, "cardinality",
                Cardinality.ONE_TO_MANY, "columnDefinition", true));
        props.addAction("mappingType", enable(EntityAttribute.MappingType.ASSOCIATION, "onDeleteInverse", props));
        props.addAction("mappingType", enable(EntityAttribute.MappingType.ASSOCIATION, "cardinality", props, true, false));
        props.addAction("mappingType", enable(EntityAttribute.MappingType.ASSOCIATION, "transient", props, false));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.ASSOCIATION, "fetchType", props, false));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.ASSOCIATION, "length", props, true));

        // COMPOSITION: the collection type depends on cardinality, and the option list is adjusted
        // by MappingCardinalityListFillAction.
        props.addAction("mappingType", enable(EntityAttribute.MappingType.COMPOSITION, "onDeleteInverse", props));
        props.addAction("mappingType", conditionalEnable(EntityAttribute.MappingType.COMPOSITION, "cardinality",
                Cardinality.MANY_TO_ONE, "collectionType", false));
        props.addAction("mappingType", new MappingCardinalityListFillAction());
        // The last flag depends on the platform: it is true below 6.6, where InitCompositionAction
        // also forces ONE_TO_MANY.
        props.addAction("mappingType", enable(EntityAttribute.MappingType.COMPOSITION, "cardinality", props, true,
                !BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup())));
        props.addAction("mappingType", conditionalEnable(EntityAttribute.MappingType.COMPOSITION, "cardinality",
                Cardinality.MANY_TO_ONE, "mappedBy", true));
        props.addAction("mappingType", conditionalDisable(EntityAttribute.MappingType.COMPOSITION, "cardinality",
                Cardinality.ONE_TO_MANY, "column", true));
        props.addAction("mappingType", conditionalDisable(EntityAttribute.MappingType.COMPOSITION, "cardinality",
                Cardinality.ONE_TO_MANY, "columnDefinition", true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.COMPOSITION, "fetchType", props, false));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.COMPOSITION, "length", props, true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.COMPOSITION, "transient", props, false));
        // A composition is never transient, so the flag is forced to false.
        props.addAction("mappingType", setValue(EntityAttribute.MappingType.COMPOSITION, "transient", Boolean.FALSE, props));

        // ENUM: behaves like DATATYPE for columns, and the relationship fields are treated as not
        // applicable.
        props.addAction("mappingType", enable(EntityAttribute.MappingType.ENUM, "column", props, true));
        props.addAction("mappingType", enable(EntityAttribute.MappingType.ENUM, "columnDefinition", props, false));
        props.addAction("mappingType", enable(EntityAttribute.MappingType.ENUM, "transient", props, false));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.ENUM, "length", props, true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.ENUM, "cardinality", props, true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.ENUM, "onDeleteInverse", props, true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.ENUM, "collectionType", props, true));

        // EMBEDDED: the embedded type supplies its own columns through attribute overrides, so
        // column, length and relationship fields are handled as not applicable.
        props.addAction("mappingType", disable(EntityAttribute.MappingType.EMBEDDED, "cardinality", props, true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.EMBEDDED, "onDeleteInverse", props, true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.EMBEDDED, "fetchType", props, true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.EMBEDDED, "collectionType", props, true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.EMBEDDED, "column", props, true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.EMBEDDED, "columnDefinition", props, true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.EMBEDDED, "length", props, true));
        props.addAction("mappingType", disable(EntityAttribute.MappingType.EMBEDDED, "transient", props, false));
        props.addAction("mappingType", setValue(EntityAttribute.MappingType.EMBEDDED, "transient", Boolean.FALSE, props));

        // The class-based actions on mappingType follow the simple rules.
        props.addAction("mappingType", new MappingFetchTypeChangeAction());
        props.addAction("mappingType", new MappingChangeAction());
        props.addAction("mappingType", new AttributePropertiesPanel.UpdateUniqueVisibleAction());

        // mappedBy is governed for to-many and ONE_TO_ONE, and handled as not applicable for
        // MANY_TO_ONE or when no cardinality is chosen.
        props.addAction("cardinality", enable(Cardinality.ONE_TO_MANY, "mappedBy", props, true));
        props.addAction("cardinality", enable(Cardinality.MANY_TO_MANY, "mappedBy", props, true));
        props.addAction("cardinality", enable(Cardinality.ONE_TO_ONE, "mappedBy", props));
        props.addAction("cardinality", disable(Cardinality.MANY_TO_ONE, "mappedBy", props, true));
        props.addAction("cardinality", disable(null, "mappedBy", props, true));

        // To-many cardinalities show the collection type and default it to List only when it is
        // still empty, so an existing choice survives.
        props.addAction("cardinality", enable(Cardinality.MANY_TO_MANY, "collectionType", props, true));
        props.addAction("cardinality", enable(Cardinality.ONE_TO_MANY, "collectionType", props, true));
        props.addAction("cardinality", setValueIfNull(Cardinality.MANY_TO_MANY, "collectionType", CollectionDatatype.List, props));
        props.addAction("cardinality", setValueIfNull(Cardinality.ONE_TO_MANY, "collectionType", CollectionDatatype.List, props));

        // The foreign key of a to-many relation is not in this table, so the column fields are
        // handled as not applicable. MANY_TO_ONE gets them back, with the MapsId flag passed in.
        props.addAction("cardinality", disable(Cardinality.MANY_TO_MANY, "column", props, true));
        props.addAction("cardinality", disable(Cardinality.MANY_TO_MANY, "columnDefinition", props, true));
        props.addAction("cardinality", disable(Cardinality.ONE_TO_MANY, "column", props, true));
        props.addAction("cardinality", disable(Cardinality.ONE_TO_MANY, "columnDefinition", props, true));
        props.addAction("cardinality", enable(Cardinality.MANY_TO_ONE, "column", props, !isMapsIdAttr()));
        props.addAction("cardinality", enable(Cardinality.MANY_TO_ONE, "columnDefinition", props, false));
        props.addAction("cardinality", disable(Cardinality.MANY_TO_ONE, "collectionType", props, true));
        props.addAction("cardinality", disable(Cardinality.ONE_TO_ONE, "collectionType", props, true));

        props.addAction("cardinality", new CardinalityChangeAction());
        props.addAction("cardinality", new AttributePropertiesPanel.UpdateUniqueVisibleAction());
        // To-many attributes are never mandatory: the flag is set to false and the field is
        // governed accordingly.
        props.addAction("cardinality", disable(Cardinality.MANY_TO_MANY, "mandatory", props, false));
        props.addAction("cardinality", disable(Cardinality.ONE_TO_MANY, "mandatory", props, false));
        props.addAction("cardinality", setValue(Cardinality.MANY_TO_MANY, "mandatory", Boolean.FALSE, props));
        props.addAction("cardinality", setValue(Cardinality.ONE_TO_MANY, "mandatory", Boolean.FALSE, props));
        props.addAction("cardinality", enable(Cardinality.MANY_TO_ONE, "mandatory", props));
        props.addAction("cardinality", enable(Cardinality.ONE_TO_ONE, "mandatory", props));
        props.addAction("cardinality", enable(null, "mandatory", props));

        // The same mandatory rules keyed on mapping type, so changing either property leaves the
        // field in the right state.
        props.addAction("mappingType", disable(EntityAttribute.MappingType.EMBEDDED, "mandatory", props, false));
        props.addAction("mappingType", enable(EntityAttribute.MappingType.DATATYPE, "mandatory", props));
        props.addAction("mappingType", enable(EntityAttribute.MappingType.ENUM, "mandatory", props));

        // Only ONE_TO_ONE and MANY_TO_MANY have an owning side, so owner is governed for those two
        // and for the other cardinalities.
        props.addAction("cardinality", enable(Cardinality.MANY_TO_MANY, "owner", props, false));
        props.addAction("cardinality", enable(Cardinality.ONE_TO_ONE, "owner", props, false));
        props.addAction("cardinality", disable(Cardinality.ONE_TO_MANY, "owner", props, true));
        props.addAction("cardinality", disable(Cardinality.MANY_TO_ONE, "owner", props, true));
        props.addAction("cardinality", disable(null, "owner", props, false));

        // The lookupType and lookupActions rules exist only on 6.4+.
        if (BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup())) {
            props.addAction("lookupType", enable(EntityAttribute.LookupType.DROPDOWN, "lookupActions", props, false));
            props.addAction("lookupType", enable(EntityAttribute.LookupType.SCREEN, "lookupActions", props, false));
            props.addAction("lookupType", disable(null, "lookupActions", props, false));
        }

        // Registered before the type's other actions, so the conversion field updates first on a
        // type change.
        props.addAction("type", new ConversionTypeAction());
        // For ONE_TO_ONE the owning side keeps the column and the non-owning side gets mappedBy.
        // The same pairs are registered on owner further down, so whichever of the two changes
        // last gives the same result.
        props.addAction("cardinality", conditionalEnable(Cardinality.ONE_TO_ONE, "owner",
                Boolean.TRUE, "column", !isMapsIdAttr()));

        props.addAction("cardinality", conditionalEnable(Cardinality.ONE_TO_ONE, "owner",
                Boolean.TRUE, "columnDefinition", false));

        props.addAction("cardinality", conditionalDisable(Cardinality.ONE_TO_ONE, "owner",
                Boolean.TRUE, "mappedBy", true));
        props.addAction("cardinality", conditionalEnable(Cardinality.ONE_TO_ONE, "owner",
                Boolean.FALSE, "mappedBy", true));
        props.addAction("cardinality", conditionalDisable(Cardinality.ONE_TO_ONE, "owner",
                Boolean.FALSE, "column", true));
        props.addAction("cardinality", conditionalDisable(Cardinality.ONE_TO_ONE, "owner",
                Boolean.FALSE, "columnDefinition", true));
        // An owning MANY_TO_MANY uses a join table, so mappedBy is hidden and cleared.
        props.addAction("cardinality", conditionalDisable(Cardinality.MANY_TO_MANY, "owner",
                Boolean.TRUE, "mappedBy", true));
        // Order matters here: owner is defaulted first, then BidirectionalMappingAction rebuilds
        // mappedBy, which reads that owner value.
        props.addAction("cardinality", new OwnerSelectionAction());
        props.addAction("cardinality", new BidirectionalMappingAction(props));
        props.addAction("cardinality", new AttributePropertiesPanel.LookupTypeAction());

        // Triggered by its own value, so the fetch-type field stays in step with EAGER.
        props.addAction("fetchType", enable(EntityAttribute.FetchType.EAGER, "fetchType", props));

        // Mirror of the ONE_TO_ONE owner rules above, so that changing owner alone also moves
        // column and mappedBy.
        props.addAction("owner", conditionalEnable(Boolean.TRUE, "cardinality",
                Cardinality.ONE_TO_ONE, "column", !isMapsIdAttr()));

        props.addAction("owner", conditionalEnable(Boolean.TRUE, "cardinality",
                Cardinality.ONE_TO_ONE, "columnDefinition", false));

        props.addAction("owner", conditionalDisable(Boolean.TRUE, "cardinality",
                Cardinality.ONE_TO_ONE, "mappedBy", true));
        props.addAction("owner", conditionalEnable(Boolean.FALSE, "cardinality",
                Cardinality.ONE_TO_ONE, "mappedBy", true));
        props.addAction("owner", conditionalDisable(Boolean.FALSE, "cardinality",
                Cardinality.ONE_TO_ONE, "column", true));
        props.addAction("owner", conditionalDisable(Boolean.FALSE, "cardinality",
                Cardinality.ONE_TO_ONE, "columnDefinition", true));
        props.addAction("owner", new OwnerChangeAction());
        props.addAction("owner", new AttributePropertiesPanel.UpdateUniqueVisibleAction());

        // orderBy depends on the collection type.
        props.addAction("collectionType", new CollectionChangeAction(props));
        props.addAction("type", new OwnerSelectionAction());
        props.addAction("type", new TypeChangedAction(props));

        props.addAction("type", enable(Datatypes.BasicDatatype.String, "length", props, false));
        // Both type and mappingType re-run the transient whitelist, because which fields are
        // allowed depends on both.
        props.addAction("type", new MappingTransientAction());
        props.addAction("transient", new TransientAction());
        props.addAction("mappingType", new MappingTransientAction());
        // The bean-validation hooks exist only for existing attributes on 6.4+, the same condition
        // under which beanValidationLayout is created.
        if(!isNewAttr) {
            if(BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup())) {
                props.addAction("type", new BeanValidationAction());
                props.addAction("collectionType", new BeanValidationAction());
                props.addAction("mandatory", new MandatoryToNotNullAction());
            }
        }
        props.addAction("createField", new CreateFieldAction());
    }

    /**
     * Rules registered after the base form's own setup. Several of them, such as
     * ColumnNameGenerateAction, listen on many triggers, so the column name is regenerated after a
     * name, mapping, cardinality or owner change, replacing any manual edit.
     */
    private void postInitDynamicActions(DynamicForm form) {
        // Changing owner matters to the type list only for compositions; TypesReloadAction checks
        // that itself.
        props.addAction("mappingType", new TypesReloadAction("mappingType"));
        props.addAction("owner", new TypesReloadAction("owner"));
        form.addAction("mappingType", new ColumnNameGenerateAction());
        // Datatype and enum mappings have no cardinality, so it is cleared.
        form.addAction("mappingType", setValue(EntityAttribute.MappingType.DATATYPE, "cardinality", null, form));
        form.addAction("mappingType", setValue(EntityAttribute.MappingType.ENUM, "cardinality", null, form));
        form.addAction("mappingType", disable(EntityAttribute.MappingType.DATATYPE, "collectionType", form, true));
        // Overrides and join columns depend on mapping, name and type together, so each of these
        // triggers regenerates them.
        form.addAction("mappingType", new AttributeOverridesAction());
        form.addAction("mappingType", new JoinColumnsAction());
        props.addAction("mappingType", new InitCompositionAction());

        form.addAction("name", new AttributeOverridesAction());
        form.addAction("name", new JoinColumnsAction());
        form.addAction("name", new ColumnNameGenerateAction());
        // Seeded with the attribute's name at construction, so the first rename replaces that name
        // in the entity's name pattern.
        form.addAction("name", new NamePatternChangeAction(attributeItem.getBean().getName()));
        form.addAction("cardinality", new ColumnNameGenerateAction());
        form.addAction("cardinality", new JoinTableCardinalityAction());
        form.addAction("cardinality", new JoinColumnsAction());
        form.addAction("owner", new ColumnNameGenerateAction());
        form.addAction("type", new AttributeOverridesAction());
        form.addAction("type", new JoinColumnsAction());
        form.addAction("type", new JoinTableTypeAction());
        props.addAction("unique", new UniqueChangeAction());
        props.addAction("column", new ColumnValidatorAction());
    }

    /**
     * Keeps the bean-validation section in step with the mandatory flag. It does nothing without
     * that section.
     */
    public void checkNotNullAnnotation() {
        if (beanValidationLayout != null)
            beanValidationLayout.onMandatoryChange(attributeItem.getBean().isMandatory());
    }

    /**
     * Fired on cardinality and type changes. For ONE_TO_ONE and MANY_TO_MANY, after construction
     * it defaults owner to true, so a cardinality switch does not keep a stale loaded owner value.
     */
    class OwnerSelectionAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            EntityAttribute attr = attributeItem.getBean();
            if (attr.getCardinality() == Cardinality.MANY_TO_MANY ||
                    attr.getCardinality() == Cardinality.ONE_TO_ONE) {
                if (initCompleted) {
                    FormHelper.setPropertyValue(props.getField("owner"), true);
                }
                // Embeddable or mapped-superclass owners, and base-entity targets, lock owner at
                // its current value.
                if (entity.isEmbeddable() || entity.isMappedSuperclass() ||
                        attr.getType() instanceof BaseEntity) {
                    props.getField("owner").setReadOnly(true);
                } else {
                    props.getField("owner").setReadOnly(false);
                }
            }
        }
    }

    /**
     * Updates the column fields for to-one relations to an entity and refreshes the
     * onDeleteInverse options for every cardinality change.
     */
    private class CardinalityChangeAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            Cardinality cardinality = (Cardinality) property.getValue();
            Object attrType = props.getItemProperty("type").getValue();
            if (attrType instanceof Entity &&
                    (cardinality == Cardinality.MANY_TO_ONE ||
                            cardinality == Cardinality.ONE_TO_ONE)) {
                updateVisibleColumnField((Entity) attrType, props);
            }
            changeOnDeleteInverseField((Datatype) attrType);
        }
    }

    /**
     * Example: MANY_TO_ONE to an entity without a composite key under ASSOCIATION makes the column
     * visible and required unless the attribute uses MapsId. A composite key, a to-many
     * cardinality or an EMBEDDED mapping hides it.
     */
    void updateVisibleColumnField(Entity attrType, Form form) {
        final Field columnField = form.getField("column");
        Cardinality cardinalityValue = (Cardinality) form.getItemProperty("cardinality").getValue();
        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) form.getItemProperty("mappingType").getValue();
        if (columnField != null) {
            boolean visibleColumn = attrType.getCompKeyType() == null
                    && (cardinalityValue == null || !cardinalityValue.isMany())
                    && mappingType != EntityAttribute.MappingType.EMBEDDED;
            // A non-owning ONE_TO_ONE has no column. A null owner value does not hide it, because
            // BooleanUtils.isFalse(null) is false.
            if (cardinalityValue == Cardinality.ONE_TO_ONE) {
                Boolean value = (Boolean) form.getItemProperty("owner").getValue();
                if (BooleanUtils.isFalse(value))
                    visibleColumn = false;
            }
            columnField.setRequired(visibleColumn && !isMapsIdAttr());
            props.setVisibleField(columnField, visibleColumn);
            // The column definition follows the column's visibility.
            final Field columnDefField = form.getField("columnDefinition");
            props.setVisibleField(columnDefField, visibleColumn);
        }
    }

    /**
     * Unique applies to basic and enum columns, and to to-one relations that hold the foreign key.
     * Example: ASSOCIATION ONE_TO_MANY, or ONE_TO_ONE with owner=false, resets unique to false and
     * hides it.
     */
    private class UpdateUniqueVisibleAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType)
                    props.getField("mappingType").getValue();
            Cardinality cardinalityValue = (Cardinality) props.getField("cardinality").getValue();
            boolean isOwner = Boolean.TRUE.equals(props.getField("owner").getValue());
            Field uniqueField = props.getField("unique");
            if (EntityAttribute.MappingType.DATATYPE == mappingType || EntityAttribute.MappingType.ENUM == mappingType
                    || ((EntityAttribute.MappingType.ASSOCIATION == mappingType || EntityAttribute.MappingType.COMPOSITION == mappingType)
                    && cardinalityValue != null && !cardinalityValue.isMany()
                    && !(cardinalityValue == Cardinality.ONE_TO_ONE && !isOwner))) {
                props.setVisibleField(uniqueField, true);
            } else {
                FormHelper.setPropertyValue(uniqueField, false);
                props.setVisibleField(uniqueField, false);
            }
        }
    }

    /**
     * Shows or hides onDelete for the new mapping, and manages the go-to button on the type
     * picker.
     */
    private class MappingChangeAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) property.getValue();
            changeSoftDelete(entity.isSoftDeleteEx(), mappingType);

            LookupPickerField typeField = (LookupPickerField) props.getField("type");
            // Datatypes have nothing to navigate to, so the button is removed. Other mappings get
            // it back for existing attributes, starting disabled until TypeChangedAction enables
            // it for a project entity or enum.
            if (mappingType == EntityAttribute.MappingType.DATATYPE) {
                typeField.removeAction(GoToRelatedAction.ID);
            } else if (!isNewAttr && typeField.getAction(GoToRelatedAction.ID) == null) {
                typeField.addAction(goToRelatedAction);
                Button actionBtn = ((LookupPickerField) props.getField("type")).getActionButton(GoToRelatedAction.ID);
                if (actionBtn != null)
                    actionBtn.setEnabled(false);
            }
        }
    }

    /**
     * The factory passes the unique field directly while it is still being created. Other callers
     * pass null and get the form's field.
     */
    public void changeParent(Entity parent, @Nullable Field uniqueField) {
        uniqueField = uniqueField == null ? props.getField("unique") : uniqueField;
        uniqueField.setEnabled(true);
        ((AbstractComponent) uniqueField).setDescription(null);

        // Example: a soft-delete parent with JOINED inheritance disables unique and shows the
        // reason as its tooltip. Any other parent re-enables it and clears the tooltip.
        if (parent != null && parent.isSoftDeleteEx() &&
                EntityDesignHelper.getInheritanceType(parent) == Entity.InheritanceType.JOINED) {
            uniqueField.setEnabled(false);
            ((AbstractComponent) uniqueField).setDescription(msg.get("AttributePropertiesPanel.disableUniqueField"));
        }
    }

    /**
     * A null mapping means the current field value is used.
     */
    public void changeSoftDelete(boolean isSoftDelete, EntityAttribute.MappingType mappingType) {
        Field onDeleteField = props.getField("onDelete");
        if (mappingType == null) {
            mappingType = (EntityAttribute.MappingType) props.getField("mappingType").getValue();
        }
        // onDelete applies only to associations and compositions on a soft-delete entity. After
        // construction a composition with no policy yet gets CASCADE.
        if ((EntityAttribute.MappingType.ASSOCIATION == mappingType || EntityAttribute.MappingType.COMPOSITION == mappingType) && isSoftDelete) {
            props.setVisibleField(onDeleteField, true);
            // set default CASCADE on setting visibility
            if (initCompleted && EntityAttribute.MappingType.COMPOSITION == mappingType && onDeleteField.getValue() == null)
                FormHelper.setPropertyValue(onDeleteField, EntityAttribute.DeletePolicy.CASCADE);
        } else {
            // In every other case the policy is hidden and cleared so no stale value is saved.
            props.setVisibleField(onDeleteField, false);
            FormHelper.setPropertyValue(onDeleteField, null);
        }
    }

    /**
     * Non-entity and embeddable types leave the field unchanged.
     */
    public void changeOnDeleteInverseField(final Datatype type) {
        Datatype datatype = type;
        if (datatype == null) {
            datatype = (Datatype) props.getField("type").getValue();
        }
        if ((!(datatype instanceof Entity)) || ((Entity) datatype).isEmbeddable()) {
            return;
        }
        ComboBox onDeleteInverseField = (ComboBox) props.getField("onDeleteInverse");
        boolean isSoftDeleteTypeInverse = ((Entity) datatype).isSoftDeleteEx();
        Cardinality cardinality = (Cardinality) props.getField("cardinality").getValue();
        // Example: MANY_TO_MANY to an entity without soft delete hides and clears the inverse
        // policy. Otherwise it is shown, and CASCADE is removed when this entity uses soft delete
        // but the related one does not.
        if (!isSoftDeleteTypeInverse && cardinality == Cardinality.MANY_TO_MANY) {
            props.setVisibleField(onDeleteInverseField, false);
            FormHelper.setPropertyValue(onDeleteInverseField, null);
        } else {
            props.setVisibleField(onDeleteInverseField, true);
            handleOnDeleteOptions(onDeleteInverseField, entity.isSoftDeleteEx() && !isSoftDeleteTypeInverse);
        }
    }

    /**
     * IndexedContainer.addItemAt returns null and adds nothing when the item already exists, so
     * repeated calls never duplicate CASCADE. Putting it back at index 1 keeps it second in the
     * list.
     */
    private void handleOnDeleteOptions(ComboBox field, boolean denyCascadePolicy) {
        if (denyCascadePolicy) {
            field.removeItem(EntityAttribute.DeletePolicy.CASCADE);
        } else {
            IndexedContainer container = (IndexedContainer) field.getContainerDataSource();
            container.addItemAt(1, EntityAttribute.DeletePolicy.CASCADE);
        }
    }

    /**
     * orderBy only makes sense for a List. Any other collection type hides it and clears its
     * value. Transient attributes are skipped.
     */
    private class CollectionChangeAction implements PropertyAction {

        private Form form;

        public CollectionChangeAction(Form form) {
            this.form = form;
        }

        @Override
        public void fire(Property property) {
            if (isTransientField())
                return;

            CollectionDatatype type = (CollectionDatatype) property.getValue();
            Field orderBy = form.getField("orderBy");
            if (CollectionDatatype.List.equals(type)) {
                props.setVisibleField(orderBy, true);
            } else {
                props.setVisibleField(orderBy, false);
                FormHelper.setPropertyValue(orderBy, null);
            }
        }
    }

    /**
     * True when the checkbox is ticked, or for any attribute of a non-persistent entity.
     */
    boolean isTransientField() {
        Field transientField = props.getField("transient");
        return Boolean.TRUE.equals(transientField.getValue()) ||
                entity.isNonPersistent();
    }

    /**
     * Central reaction to a type change. It adjusts temporal type, precision and scale,
     * cardinality options, mappedBy, join table, column, length, the inverse policy, the
     * number-format fields and the go-to button, then records the new type in attributePrev.
     */
    class TypeChangedAction implements PropertyAction {
        private Form form;

        TypeChangedAction(Form form) {
            this.form = form;
        }

        @Override
        public void fire(Property property) {
            Datatype type = (Datatype) property.getValue();
            // Runs first because it may force transient on, which the check below then sees.
            updateDisableTransientField(type);
            Datatype prevType = attributePrev.getType();
            // Transient attributes only need their mapping options rebuilt, since none of the
            // persistence settings below apply.
            if (isTransientField()) {
                initMappingTypes();
                return;
            }

            EntityAttribute attr = attributeItem.getBean();
            // Example: Date gives DATE, Time gives TIME, DateTime gives TIMESTAMP; any other type
            // clears the temporal type.
            if (Datatypes.BasicDatatype.Date == type) {
                attr.setTemporalType(EntityAttribute.TemporalType.DATE);
            } else if (Datatypes.BasicDatatype.Time == type) {
                attr.setTemporalType(EntityAttribute.TemporalType.TIME);
            } else if (Datatypes.BasicDatatype.DateTime == type) {
                attr.setTemporalType(EntityAttribute.TemporalType.TIMESTAMP);
            } else {
                attr.setTemporalType(null);
            }

            // Only when leaving a custom datatype: the meta-property flag follows whether the new
            // type is also custom.
            if (prevType instanceof CustomDatatype) {
                attr.setMetaProperty(type instanceof CustomDatatype);
            }

            // Precise scale: changes scale and precision visible/required when type is bigdecimal
            final Field scaleField = form.getField("scale");
            // BigDecimal on a persistent entity needs both precision and scale. A value of -1 is
            // replaced with 19 and 2, so a fresh BigDecimal gets usable defaults.
            final Field precisionField = form.getField("precision");
            if (Datatypes.BasicDatatype.BigDecimal == type && !entity.isNonPersistent()) {
                props.setVisibleField(scaleField, true);
                scaleField.setRequired(true);
                props.setVisibleField(precisionField, true);
                precisionField.setRequired(true);

                if ("-1".equals(precisionField.getValue())) {
                    FormHelper.setPropertyValue(precisionField, "19");
                }

                if ("-1".equals(scaleField.getValue())) {
                    FormHelper.setPropertyValue(scaleField, "2");
                }

            } else {
                props.setVisibleField(scaleField, false);
                scaleField.setRequired(false);
                props.setVisibleField(precisionField, false);
                precisionField.setRequired(false);
            }

            // reset mappedBy if type was changed
            if (prevType != null && !prevType.equals(type) &&
                    (attributePrev.getMappingType() == EntityAttribute.MappingType.ASSOCIATION ||
                            attributePrev.getMappingType() == EntityAttribute.MappingType.COMPOSITION)) {
                // mappedBy named an attribute of the old related entity, so it is cleared and
                // rebuilt for the new one.
                FormHelper.setPropertyValue(form.getField("mappedBy"), null);
                initMappedBy(type, form);
            }

            // Trims the cardinality options to what the new type allows, then re-selects the
            // previous cardinality only if it is still offered.
            if (type != null && type instanceof Entity) {
                ComboBox cardinalityField = (ComboBox) form.getField("cardinality");
                Cardinality cardinality = (Cardinality) cardinalityField.getValue();
                EntityAttribute.MappingType mappingValue = (EntityAttribute.MappingType) form.getField("mappingType").getValue();

                // Compositions are never MANY_TO_MANY or MANY_TO_ONE. A base-entity target also
                // loses ONE_TO_MANY and defaults to ONE_TO_ONE when nothing was chosen.
                if (mappingValue == EntityAttribute.MappingType.COMPOSITION) {
                    cardinalityField.removeItem(Cardinality.MANY_TO_MANY);
                    cardinalityField.removeItem(Cardinality.MANY_TO_ONE);
                    if (type instanceof BaseEntity) {
                        cardinalityField.removeItem(Cardinality.ONE_TO_MANY);
                        if (cardinality == null) {
                            cardinality = Cardinality.ONE_TO_ONE;
                        }
                    } else {
                        cardinalityField.addItem(Cardinality.ONE_TO_MANY);
                    }
                } else if (type instanceof BaseEntity && !entity.isMappedSuperclass()) {
                    cardinalityField.removeItem(Cardinality.ONE_TO_MANY);
                } else if (((Entity) type).getCompKeyType() != null ||
                        entity.getCompKeyType() != null) {
                    // A composite key on either side rules out MANY_TO_MANY.
                    cardinalityField.removeItem(Cardinality.MANY_TO_MANY);
                } else {
                    // No restriction applies, so any options removed by an earlier type change are
                    // added back.
                    List<Cardinality> cardinalityOptions = getCardinalityOptions();
                    for (Cardinality c : cardinalityOptions) {
                        if (!cardinalityField.containsId(c)) {
                            cardinalityField.addItem(c);
                        }
                    }
                }

                if (cardinalityField.containsId(cardinality)) {
                    cardinalityField.setValue(cardinality);
                }

                // Only these cardinalities use mappedBy.
                if (cardinality == Cardinality.ONE_TO_MANY ||
                        cardinality == Cardinality.MANY_TO_MANY ||
                        cardinality == Cardinality.ONE_TO_ONE) {
                    initMappedBy(type, form);
                }

                // An owning MANY_TO_MANY shows its join table fields again.
                if (cardinality == Cardinality.MANY_TO_MANY) {
                    if (attributeItem.getBean().isOwner()) {
                        enableJoinTableFields();
                    }
                }

                // show column fields of for MANY_TO_ONE and ONE_TO_ONE
                // ONE_TO_ONE - if owner=true
                updateVisibleColumnField((Entity) type, form);

                // When an existing relation's target changes, the copy carries the old type so the
                // remover can look for the now-orphaned inverse attribute on the old entity and
                // offer to delete it.
                if (cardinality != null && prevType != null && !prevType.equals(type) &&
                        !referencesItself(attributePrev)) {
                    EntityAttribute attributeCopy = new EntityAttribute(attributeItem.getBean());
                    attributeCopy.setType(prevType);
                    if (relatedAttributeRemover.isRelatedAttributeExists(entity, attributeCopy)) {
                        relatedAttributeRemover.showDeleteRelatedAttributeDialog(entity, attributeCopy,
                                new RefreshCallback(AttributePropertiesPanel.this));
                    }
                }
            } else {
                ((AbstractSelect) form.getField("mappedBy")).removeAllItems();
            }

            // Example: switching from Integer to String after construction sets length 255. A
            // String loaded from the bean keeps its stored length, and non-string types clear it.
            final Field lengthField = form.getField("length");
            if (type == Datatypes.BasicDatatype.String) {
                props.setVisibleField(lengthField, true);
                if (initCompleted && prevType != Datatypes.BasicDatatype.String)
                    FormHelper.setPropertyValue(lengthField, 255);
            } else {
                props.setVisibleField(lengthField, false);
                FormHelper.setPropertyValue(lengthField, null);
            }

            // Record the new state so the next change can compare against it.
            changeOnDeleteInverseField(type);
            attributePrev.setType(type);
            attributePrev.setMappingType(attr.getMappingType());

            // The number-format fields need platform 6.7+ and a numeric datatype.
            boolean visibleNumberField = BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup())
                    && CurrencyValueAnnotation.NUMERIC_DATATYPES.contains(type);
            props.setVisibleField(form.getField("numberFormat"), visibleNumberField);
            props.setVisibleField(form.getField("decimalSep"), visibleNumberField);
            props.setVisibleField(form.getField("groupSep"), visibleNumberField);

            Button actionBtn = ((LookupPickerField) form.getField("type")).getActionButton(GoToRelatedAction.ID);
            if (actionBtn != null) {
                // Navigation works only to a project entity other than this one (compared by name)
                // or a project enum. Base-project types leave the button disabled.
                boolean enabled = (type instanceof Entity && !Objects.equals(entity.getName(), ((Entity) type).getName())
                        && project.getEntities().contains(type)
                ) || (type instanceof Enum && project.getEnums().contains(type)
                );
                actionBtn.setEnabled(enabled);
            }
        }

        /**
         * An entity in another data store cannot be persisted here, so transient is forced on and
         * the checkbox is disabled.
         */
        private void updateDisableTransientField(Datatype type) {
            Field transientField = props.getField("transient");
            boolean enabledTransientField = isEnabledTransientField(type);
            if (type instanceof Entity && !enabledTransientField) {
                FormHelper.setPropertyValue(transientField, true);
            }
            transientField.setEnabled(enabledTransientField);
        }
    }

    /**
     * True for any non-entity type. Example: a target stored in another data store, for an entity
     * that is itself persistent in the main store, returns false.
     */
    private boolean isEnabledTransientField(Datatype type) {
        if (!(type instanceof Entity)) {
            return true;
        }

        Entity entityType = (Entity) type;
        return entityType.isEmbeddable() || StringUtils.isBlank(entityType.getDataStoreName()) ||
                this.entity.isNonPersistent() ||
                entityType.getDataStoreName().equals(this.entity.getDataStoreName());
    }

    /**
     * On a cardinality change of an existing relation, looks for an inverse attribute that matched
     * the old cardinality and mappedBy. If one exists it offers to delete it; otherwise it offers
     * to create a new inverse through checkInverse.
     */
    class BidirectionalMappingAction implements PropertyAction {

        private Form form;

        BidirectionalMappingAction(Form form) {
            this.form = form;
        }

        @Override
        public void fire(Property property) {
            Cardinality cardinality = (Cardinality) property.getValue();
            // Skipped for new attributes, self-references, and until an entity type has been seen.
            if (attributePrev.getType() != null && attributePrev.getType() instanceof Entity &&
                    !referencesItself(attributePrev) && !isNewAttr) {
                EntityAttribute attributeCopy = new EntityAttribute(attributeItem.getBean());
                attributeCopy.setCardinality(attributePrev.getCardinality());
                attributeCopy.setMappedBy(attributePrev.getMappedBy());

                if (relatedAttributeRemover.isRelatedAttributeExists(entity, attributeCopy)) {
                    relatedAttributeRemover.showDeleteRelatedAttributeDialog(entity, attributeCopy,
                            new CardinalityConfirmCallback(AttributePropertiesPanel.this));
                } else {
                    checkInverse();
                }
            }
            // Updated only after the old values were used to build the copy above.
            attributePrev.setCardinality(cardinality);
            if (Cardinality.ONE_TO_MANY.equals(cardinality) ||
                    Cardinality.MANY_TO_MANY.equals(cardinality) ||
                    Cardinality.ONE_TO_ONE.equals(cardinality)) {
                LookupPickerField typeSelect = (LookupPickerField) props.getField("type");
                Datatype attrType = (Datatype) typeSelect.getValue();
                // During construction the loaded mappedBy is kept; afterwards it is cleared before
                // the options are rebuilt.
                if (initCompleted)
                    FormHelper.setPropertyValue(props.getField("mappedBy"), null);
                initMappedBy(attrType, form);
            }
        }
    }


    /**
     * Placeholder option in the mappedBy list. Choosing it makes MappedByValueChangeListener open
     * a window that creates the missing attribute. initMappedBy never selects it or re-adds it as
     * the current value.
     */
    private static String CREATE_ITEM = "create inverse attribute ...";

    /**
     * Rebuilds the mappedBy options from attributes of the related entity that point back at this
     * entity with the mirrored cardinality. Example: Order.items ONE_TO_MANY to OrderLine, where
     * OrderLine.order is MANY_TO_ONE to Order, gives the single option "order", which is then
     * selected.
     */
    void initMappedBy(Datatype attrType, Form form) {
        AbstractSelect mappedBy = (AbstractSelect) form.getField("mappedBy");
        // A hidden mappedBy field is left untouched, so callers may invoke this freely.
        if (entity == null || attrType == null || !(attrType instanceof Entity) || !mappedBy.isVisible()) {
            return;
        }
        Entity related = (Entity) attrType;
        List<EntityAttribute> attributes = related.getAllAttributes();

        Cardinality cardinality = getCardinalityForMappedBy();
        List<String> newValues = new ArrayList<>();
        String mappedByValue = (String) mappedBy.getValue();
        EntityAttribute selectedAttr = attributeItem.getBean();
        // Other entities are searched in their stored attributes. Self-references use actualAttrs
        // minus this attribute, since the entity's own list may not yet hold the edited state.
        if (!referencesItself(selectedAttr)) {
            for (EntityAttribute attr : attributes) {
                Cardinality currCardinality = attr.getCardinality();
                if (entity.getFqn().equals(attr.getType().getFqn())
                        && currCardinality != null
                        && currCardinality.equals(cardinality)) {
                    newValues.add(attr.getName());
                }
            }

            // No candidate on a project entity offers the create placeholder; base entities cannot
            // receive new attributes from here. Exactly one candidate is auto-selected.
            if (newValues.isEmpty() && !(attrType instanceof BaseEntity)) {
                newValues.add(CREATE_ITEM);

            } else if (newValues.size() == 1) {
                if (mappedBy.isVisible()) {
                    mappedByValue = newValues.get(0);
                }
            }
        } else {
            for (EntityAttribute attr : actualAttrs) {
                if (entity.getFqn().equals(attr.getType().getFqn()) && attr.getCardinality().equals(cardinality) &&
                        !attr.getName().equals(selectedAttr.getName())) {
                    newValues.add(attr.getName());
                }
            }
            if (newValues.size() == 1) {
                if (mappedBy.isVisible()) {
                    mappedByValue = newValues.get(0);
                }
            }
        }
        // The current value is re-added if it is missing from the new candidates, so an existing
        // mapping is not lost when its attribute no longer matches.
        mappedBy.removeAllItems();
        for (String s : newValues) {
            mappedBy.addItem(s);
        }

        if (mappedByValue != null && !Objects.equals(mappedByValue, CREATE_ITEM)) {
            if (!newValues.contains(mappedByValue)) {
                mappedBy.addItem(mappedByValue);
            }

            mappedBy.setValue(mappedByValue);
        }

        if (!mappedBy.containsId(mappedByValue) && mappedByValue != null &&
                !Objects.equals(mappedByValue, CREATE_ITEM)) {
            mappedBy.addItem(mappedByValue);
        }
    }

    /**
     * Maps this side's cardinality to the one the back-reference must have. ONE_TO_MANY expects
     * MANY_TO_ONE, and MANY_TO_ONE (or none) gives null, so no attribute can match.
     */
    private EntityAttribute.Cardinality getCardinalityForMappedBy() {

        EntityAttribute attribute = attributeItem.getBean();
        if (attribute.getCardinality() == null) {
            return null;
        }
        switch (attribute.getCardinality()) {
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

    /**
     * Callback for any field edit in this panel, registered through addValueChangeListener.
     */
    public interface ValueChangeListener {
        void valueChange();
    }

    /**
     * Reloads the type options after a mapping or owner change. Owner only affects compositions,
     * where it decides whether base entities are offered.
     */
    class TypesReloadAction implements PropertyAction {

        private String targetPropertyId;

        public TypesReloadAction(String targetPropertyId) {
            this.targetPropertyId = targetPropertyId;
        }

        @Override
        public void fire(Property property) {
            // reload types
            Object mappingValue = props.getField("mappingType").getValue();
            // Returns early for a transient attribute with no mapping yet.
            if ((isTransientField() && mappingValue == null) ||
                    ("owner".equals(targetPropertyId) && mappingValue != EntityAttribute.MappingType.COMPOSITION)) {
                return;
            }
            List<? extends Datatype> newTypes = loadTypes();
            LookupPickerField typeSelect = (LookupPickerField) props.getField("type");
            final Datatype attrType = (Datatype) typeSelect.getValue();
            props.setVisibleField(typeSelect, true);
            typeSelect.setRequired(true);
            // When the options are unchanged, the picker and its selection stay as they are.
            if (newTypes.equals(typeSelect.getItemIds())) {
                return;
            }
            // Iterates over a copy because removing items changes the live id collection.
            for (Object itemId : new ArrayList<>(typeSelect.getItemIds())) {
                if (!newTypes.contains(itemId)) {
                    typeSelect.removeItem(itemId);
                }
            }
            for (Datatype newType : newTypes) {
                if (!typeSelect.getItemIds().contains(newType)) {
                    addTypeItem(typeSelect, newType, new ArrayList<>(newTypes));
                }
            }

            // A type no longer allowed by the new mapping is cleared, which triggers the type's
            // own actions with null.
            if (typeSelect.containsId(attrType)) {
                typeSelect.setValue(attrType);
            } else {
                typeSelect.setValue(null);
            }
        }

    }

    /**
     * Derives the column from name, mapping, cardinality, type and owner on every trigger.
     * Transient attributes and imported entities are skipped, so their column names are never
     * rewritten.
     */
    class ColumnNameGenerateAction implements PropertyAction {

        @Override
        public void fire(Property property) {
            if (isTransientField() || entity.isImported()) {
                return;
            }
            String name = (String) props.getField("name").getValue();
            EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) props.getField("mappingType").getValue();
            Cardinality cardinality = (Cardinality) props.getField("cardinality").getValue();
            Datatype type = (Datatype) props.getField("type").getValue();
            boolean isOwner = Boolean.TRUE.equals(props.getField("owner").getValue());

            FormHelper.setPropertyValue(props.getField("column"), EntityDesignHelper.generateAttributeColumnName(name, mappingType,
                    cardinality, type, isOwner, project));
        }
    }

    /**
     * Picks the type list by mapping: basic and custom datatypes, entities across all data stores
     * for associations, embeddables for EMBEDDED, or enums. Any other or null mapping gives an
     * empty list.
     */
    private List<? extends Datatype> loadTypes() {
        EntityAttribute.MappingType value = (EntityAttribute.MappingType) props.getField("mappingType").getValue();
        if (EntityAttribute.MappingType.DATATYPE.equals(value)) {
            return getDatatypeTypes();
        } else if (EntityAttribute.MappingType.ASSOCIATION.equals(value)) {
            return getEntityTypes(false, true, true);
        } else if (EntityAttribute.MappingType.COMPOSITION.equals(value)) {
            // Base entities are offered to compositions only for an owning ONE_TO_ONE or while no
            // cardinality is chosen.
            Object cardinalityValue = props.getField("cardinality").getValue();
            Object ownerValue = props.getField("owner").getValue();
            List<Entity> entities = getEntityTypes(false, false,
                    (cardinalityValue == Cardinality.ONE_TO_ONE && Boolean.TRUE.equals(ownerValue)) || cardinalityValue == null);
            // An entity cannot compose itself or any of its ancestors.
            entities.remove(project.getEntity(entity.getFqn()));
            entities.removeAll(getParentEntities());
            return entities;
        } else if (EntityAttribute.MappingType.EMBEDDED.equals(value)) {
            return getEntityTypes(true, false, false);
        } else if (EntityAttribute.MappingType.ENUM.equals(value)) {
            return getEnumTypes();
        }
        return Collections.emptyList();
    }

    /**
     * Walks the parent chain upward. Example: C extends B extends A gives [B, A].
     */
    private List<Entity> getParentEntities() {
        List<Entity> result = new ArrayList<>();
        for (Entity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
            result.add(parent);
        }
        return result;
    }

    private List<Datatype> getDatatypeTypes() {
        List<Datatype> result = new ArrayList<>(Arrays.asList(Datatypes.BasicDatatype.values()));
        List<CustomDatatype> customDatatypes = datatypesManager.getCustomDatatypes();
        result.addAll(customDatatypes);
        return result;
    }

    /**
     * Collects project entities that fit the mapping, sorted, followed by sorted base-project
     * entities. Associations may target any data store; the other entity mappings stay in the
     * current one. Transient attributes also accept non-persistent entities.
     */
    private List<Entity> getEntityTypes(boolean embedded, boolean includeAllDataStores,
            boolean includeBaseEntities) {

        List<Entity> projectTypes = new ArrayList<>();
        boolean isTransientField = isTransientField();

        for (Entity e : project.getEntities()) {

            // Entities whose composite key contains a class-typed attribute are excluded as
            // targets.
            if (embedded && e.isEmbeddable())
                projectTypes.add(e);
            else if (!embedded && e.isPersistentEntity() && !e.isEmbeddable() &&
                    (Objects.equals(entity.getDataStore(), e.getDataStore()) || includeAllDataStores) &&
                    !hasComplexCompositeKey(e)) {
                projectTypes.add(e);
            } else if (isTransientField && !e.isPersistentEntity()) {
                projectTypes.add(e);
            }
        }

        Collections.sort(projectTypes);

        List<Entity> baseTypes = new ArrayList<>();

        // Base entities are offered only to non-persistent entities or entities of the main data
        // store.
        if (!embedded && includeBaseEntities &&
                (entity.isNonPersistent() || EntityDesignHelper.isEntityOfMainDataStore(entity))) {
            for (BaseProject baseProject : project.allBaseProjects()) {
                for (BaseEntity e : baseProject.getSuitableEntities(project)) {
                    if (suitableAttrType(baseProject, e, isTransientField))
                        baseTypes.add(e);
                }
            }
        }

        Collections.sort(baseTypes);

        List<Entity> types = new ArrayList<>(projectTypes.size() + baseTypes.size());
        types.addAll(projectTypes);
        types.addAll(baseTypes);

        return types;
    }

    /**
     * A composite key counts as complex when any of its attributes reports isClass().
     */
    private boolean hasComplexCompositeKey(Entity e) {
        Entity compKeyType = e.getCompKeyType();
        return compKeyType != null && compKeyType.getAttributes().stream().anyMatch(EntityAttribute::isClass);
    }

    /**
     * A base entity qualifies when it has a name, is neither embeddable nor non-persistent nor
     * system-level, and either is persistent or has a persistent ancestor. Transient attributes
     * skip the persistence condition.
     */
    private boolean suitableAttrType(BaseProject baseProject, BaseEntity e, boolean isTransientField) {
        return !e.isEmbeddable() &&
                !Strings.isNullOrEmpty(e.getName()) &&
                !baseProject.isSystemLevelEntity(e) &&
                !e.isNonPersistent() &&
                (isTransientField || e.isPersistentEntity() ||
                        EntityDesignHelper.getPersistentParent(e) != null);
    }

    /**
     * Project enums first, then enums of all base projects, each group sorted separately.
     */
    private List<Enum> getEnumTypes() {
        List<Enum> types = new ArrayList<>();
        types.addAll(project.getEnums());
        Collections.sort(types);
        List<Enum> baseEnums = new ArrayList<>();
        for (BaseProject baseProject : project.allBaseProjects()) {
            baseEnums.addAll(baseProject.getEnums());
        }
        Collections.sort(baseEnums);
        types.addAll(baseEnums);

        return types;
    }

    /**
     * Starts from Vaadin's default field, sets a localized caption from
     * "AttributePropertiesPanel.<propertyId>", then replaces or tunes it per property. The shared
     * settings at the end apply to replaced fields too.
     */
    class FormFieldFactory extends DefaultFieldFactory {
        public static final String FIELD_WIDTH = "100%";

        @Override
        public Field createField(Item item, final Object propertyId, Component uiContext) {
            Field<?> f = super.createField(item, propertyId, uiContext);
            String caption = msg.get(String.format("AttributePropertiesPanel.%s", propertyId));
            f.setCaption(caption);
            f.setRequired(false);

            // This trim listener is attached to the default field. Properties whose field is
            // replaced below lose it, which is why name adds its own.
            if (f instanceof AbstractTextField) {
                f.addValueChangeListener(new TrimListener());
            }

            if ("name".equals(propertyId)) {
                f = new LocalizableTextField(caption, new LocalizableTextField.Action() {
                    @Override
                    public void actionPerformed(Button.ClickEvent event, String currentValue) {
                        if (Strings.isNullOrEmpty(currentValue)) {
                            app.showWrapNotification(msg.get("AttributePropertiesPanel.enterAttributeName"));
                            return;
                        }
                        Module module = entity.getModule();
                        String messagePack = entity.getPackageName();
                        String key = "msg://" + entity.getClassName() + "." + attributeItem.getItemProperty("name").getValue();
                        String attrName = attributeItem.getBean().getName();
                        LocMessage defaultLocMessage = LocMessage.createDefaultMsg(key,
                                StudioUtils.makeNaturalMessage(attrName, true));
                        // Example: an attribute opened as "amount" and renamed to "total" loads
                        // "<Class>.amount" and reuses its default value if it has one.
                        if (StringUtils.isNotBlank(initAttrName) && !Objects.equals(attrName, initAttrName)) {
                            String oldKey = entity.getClassName() + "." + initAttrName;
                            LocMessage oldLocMessage = messageLoader.loadMessage(module, messagePack, oldKey);
                            if (oldLocMessage.getValues().get("default") != null) {
                                defaultLocMessage = oldLocMessage;
                            }
                        }
                        if (messageEditor.editMessage(module, messagePack, key, defaultLocMessage)) {
                            app.showWindow(messageEditor);
                        }
                    }
                });

                // Required, trimmed, camelCase, not a Java keyword, not inherited and not used by
                // another attribute.
                f.setRequired(true);
                f.addValueChangeListener(new TrimListener());
                f.addValidator(new AttributeNameFormatValidator("Entity attribute should have a name " +
                        "written in camelCase naming convention"));
                f.addValidator(new ReservedJavaKeywordValidator("Attribute name is a reserved keyword in Java"));
                f.addValidator(new InheritanceValidator("There is an inherited attribute with such a name"));
                f.addValidator(new ExistingAttributeNameValidator(msg.get("ExistingAttributeNameValidator.errorMessage")));
            } else if ("column".equals(propertyId)) {
                // Oracle and PostgreSQL limit identifiers to 30 and 63 characters; other databases
                // get no length check.
                DbType dbType = project.getMainDbProperties().getType();
                if (dbType == DbType.ORACLE) {
                    f.addValidator(new DbIdentifierLengthValidator(30));
                } else if (dbType == DbType.POSTGRES) {
                    f.addValidator(new DbIdentifierLengthValidator(63));
                }

            } else if ("type".equals(propertyId)) {
                // Picker for the datatype. Explicit captions come from addTypeItem, filtering
                // matches substrings, and the page length fits all basic datatypes. A new
                // attribute with no type starts as String with length 255.
                LookupPickerField typeField = new LookupPickerField(caption);
                if (!isNewAttr)
                    typeField.addAction(goToRelatedAction);
                typeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT_DEFAULTS_ID);
                typeField.setFilteringMode(FilteringMode.CONTAINS);
                typeField.setPageLength(Datatypes.BasicDatatype.values().length);
                typeField.setNullSelectionAllowed(false);
                typeField.setRequired(true);
                f = typeField;
                if (attributeItem.getItemProperty("type").getValue() == null) {
                    FormHelper.setPropertyValue(attributeItem.getItemProperty("type"), Datatypes.BasicDatatype.String);
                    FormHelper.setPropertyValue(attributeItem.getItemProperty("length"), 255);
                }
            } else if ("cardinality".equals(propertyId)) {
                // Starts with the options allowed for the owning entity and hidden; the mapping
                // rules show it.
                List<EntityAttribute.Cardinality> cardinalities = getCardinalityOptions();
                f = new ComboBox(caption, cardinalities);
                ((ComboBox) f).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) f).setNullSelectionAllowed(false);
                ((ComboBox) f).setTextInputAllowed(false);
                props.setVisibleField(f, false);
            } else if ("onDelete".equals(propertyId)) {
                // Hidden at first; changeSoftDelete decides when it appears.
                List<EntityAttribute.DeletePolicy> deletePolicies = Arrays.asList(EntityAttribute.DeletePolicy.values());
                f = new ComboBox(caption, deletePolicies);
                ((ComboBox) f).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) f).setTextInputAllowed(false);
                props.setVisibleField(f, false);

            } else if ("onDeleteInverse".equals(propertyId)) {
                List<EntityAttribute.DeletePolicy> deletePolicies = Arrays.asList(EntityAttribute.DeletePolicy.values());
                f = new ComboBox(caption, deletePolicies);
                ((ComboBox) f).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) f).setTextInputAllowed(false);
                props.setVisibleField(f, false);

            } else if ("lookupType".equals(propertyId)) {
                f = new ComboBox(caption, Arrays.asList(EntityAttribute.LookupType.values()));
                ((ComboBox) f).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) f).setTextInputAllowed(false);
                props.setVisibleField(f, false);

            } else if ("conversionType".equals(propertyId)) {
                // Null selection stays allowed so ConversionTypeAction can clear it when the type
                // is not String.
                ComboBox conversionField = new ComboBox(caption,
                        Arrays.asList(EntityAttribute.ConversionType.values()));
                conversionField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                f = conversionField;
                props.setVisibleField(f, false);

            } else if ("currencyValue".equals(propertyId)) {
                props.setVisibleField(f, false);

            } else if ("lookupActions".equals(propertyId)) {
                // Multi-select of the standard picker actions, laid out horizontally.
                OptionGroup lookupActionsField = new OptionGroup(caption,
                        Arrays.asList(ActionsComponentProperty.StandardActionsType.PICKER.getActions()));
                lookupActionsField.setMultiSelect(true);
                lookupActionsField.setStyleName("horizontal");
                f = lookupActionsField;
                props.setVisibleField(f, false);
            } else if ("mappingType".equals(propertyId)) {
                // A new attribute without a mapping defaults to DATATYPE.
                List<MappingType> mappingTypes = Arrays.asList(MappingType.values());
                f = new ComboBox(caption, mappingTypes);
                ((ComboBox) f).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) f).setNullSelectionAllowed(false);
                ((ComboBox) f).setTextInputAllowed(false);
                f.setRequired(true);
                if (attributeItem.getItemProperty("mappingType").getValue() == null) {
                    FormHelper.setPropertyValue(attributeItem.getItemProperty("mappingType"), MappingType.DATATYPE);
                }
            } else if ("fetchType".equals(propertyId)) {
                // Visible at creation only when the loaded attribute is EAGER.
                List<EntityAttribute.FetchType> fetchTypes = Arrays.asList(EntityAttribute.FetchType.values());
                f = new ComboBox(caption, fetchTypes);
                if (attributeItem.getBean().getFetchType() == EntityAttribute.FetchType.EAGER) {
                    props.setVisibleField(f, true);
                } else {
                    props.setVisibleField(f, false);
                }
            } else if ("collectionType".equals(propertyId)) {
                // Hidden until a to-many cardinality shows it. LinkedHashSet is added or removed
                // later by TransientAction.
                f = new ComboBox(caption, CollectionDatatype.getTypes(false));
                ((ComboBox) f).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                ((ComboBox) f).setNullSelectionAllowed(false);
                ((ComboBox) f).setTextInputAllowed(false);
                props.setVisibleField(f, false);
            } else if ("mappedBy".equals(propertyId)) {
                // Its value listener opens the create window when the placeholder is picked.
                f = new ComboBox(caption);
                ((ComboBox) f).setNullSelectionAllowed(false);
                props.setVisibleField(f, false);
                f.addValueChangeListener(new MappedByValueChangeListener());
            } else if ("length".equals(propertyId)) {
                // Length accepts a positive number or a constant name; see LengthValidator.
                f = new LengthField();
                f.setCaption(caption);
                f.addValidator(new LengthValidator());
            } else if ("orderBy".equals(propertyId)) {
                props.setVisibleField(f, false);
                ((TextField) f).setInputPrompt(msg.get("AttributePropertiesPanel.orderByExample"));
            } else if ("precision".equals(propertyId)) {
                // IntegerRangeValidator with null bounds only checks that the value is an integer.
                // The second validator compares with the stored scale; -1 skips the check.
                // Example: precision 5 with scale 7 fails.
                f.addValidator(new IntegerRangeValidator("Precision must be integer value", null, null));
                f.addValidator(new Validator() {
                    @Override
                    public void validate(Object value) throws InvalidValueException {
                        try {
                            Integer scaleValue = (Integer) attributeItem.getItemProperty("scale").getValue();
                            Integer precisionValue = (Integer) value;
                            if (precisionValue == -1) {
                                return;
                            }
                            if (precisionValue < scaleValue) {
                                throw new InvalidValueException(msg.get("AttributePropertiesPanel.errorPrecisionBiggerScale"));
                            }
                        } catch (Exception e) {
                            throw new InvalidValueException(e.getMessage());
                        }
                    }
                });

            } else if ("scale".equals(propertyId)) {
                // Example: -1 passes, -2 fails, and scale 3 with precision 2 fails. The catch
                // below also catches the two exceptions thrown here, so every failure shows the
                // same fixed text.
                f.addValidator(new IntegerRangeValidator("Scale must be integer value", null, null));
                f.addValidator(new Validator() {
                    @Override
                    public void validate(Object value) throws InvalidValueException {
                        try {
                            int scaleValue = (int) value;
                            if (scaleValue == -1) {
                                return;
                            }
                            if (scaleValue < 0) {
                                throw new InvalidValueException(msg.get("AttributePropertiesPanel.errorScaleZero"));
                            }
                            if (scaleValue > (Integer) attributeItem.getItemProperty("precision").getValue()) {
                                throw new InvalidValueException(msg.get("AttributePropertiesPanel.errorPrecisionBiggerScale"));
                            }

                        } catch (Exception e) {
                            throw new InvalidValueException("Scale must be less or equal to precision");
                        }
                    }
                });

            } else if ("joinTable.name".equals(propertyId)) {
                // Typing a join table name also updates the name kept in attributePrev.
                f.addValueChangeListener(new JoinTableChangeListener());
                props.setVisibleField(f, false);
            } else if ("unique".equals(propertyId)) {
                // Uses the entity's parent to decide whether unique may be edited.
                changeParent(entity.getParent(), f);
            } else if ("joinTable.joinColumn.name".equals(propertyId) ||
                    "joinTable.inverseJoinColumn.name".equals(propertyId) ||
                    "joinTable.inverseJoinColumn.referencedColumnName".equals(propertyId) ||
                    "owner".equals(propertyId) ||
                    "createField".equals(propertyId)) {
                // These start hidden; the owner and cardinality rules reveal them.
                props.setVisibleField(f, false);

            } else if ("metaPropertyRelatedProperties".equals(propertyId)) {
                // Custom field for the related properties of a meta property, hidden until the
                // transient whitelist shows it.
                f = new RelatedPropertiesField(caption, app, msg, entity,
                        attributeItem.getBean());
                props.setVisibleField(f, false);
            }

            // Settings for every field, whichever branch created it.
            f.setRequiredError(String.format("Field %s is required\n", caption));
            if (f instanceof AbstractField) {
                ((AbstractField) f).setImmediate(true);
            }
            if (f instanceof AbstractTextField) {
                ((TextField) f).setNullRepresentation("");
            }
            f.setWidth("100%");

            // Any field change notifies every listener in fieldListeners, whichever field changed.
            f.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                    fieldListeners.forEach(AttributePropertiesPanel.ValueChangeListener::valueChange));

            return f;
        }

        /**
         * When the placeholder is chosen for a ONE_TO_MANY, ONE_TO_ONE or MANY_TO_MANY, opens a
         * window that creates the back-reference on the related entity, with relationship fields
         * read-only.
         */
        private class MappedByValueChangeListener implements Property.ValueChangeListener {

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                String value = (String) event.getProperty().getValue();
                Object cardinality = attributeItem.getItemProperty("cardinality").getValue();
                if (Objects.equals(CREATE_ITEM, value) && (cardinality == Cardinality.ONE_TO_MANY ||
                        cardinality == Cardinality.ONE_TO_ONE ||
                        cardinality == Cardinality.MANY_TO_MANY)) {
                    LookupPickerField typeSelect = (LookupPickerField) props.getField("type");
                    final Datatype attrType = (Datatype) typeSelect.getValue();
                    if (!(attrType instanceof Entity))
                        throw new IllegalStateException("Related datatype for bidirectional mapping should be " +
                                "instance of Entity class");

                    Entity relatedEntity = (Entity) attrType;
                    // Example: entity "Order" gives "order", pluralized for MANY_TO_MANY.
                    String invName = lowerCaseFirst(entity.getClassName());
                    if (cardinality == Cardinality.MANY_TO_MANY) {
                        invName = StudioUtils.pluralForm(invName, project);
                    }

                    EntityAttribute.MappingType invMappingType = EntityAttribute.MappingType.ASSOCIATION;
                    Cardinality invCardinality;
                    boolean owner;
                    // ONE_TO_MANY is answered by a non-owning MANY_TO_ONE. ONE_TO_ONE and
                    // MANY_TO_MANY keep their cardinality and take the opposite owner flag.
                    // Example: this side owner=true gives the new side owner=false.
                    if (cardinality == Cardinality.ONE_TO_MANY) {
                        invCardinality = Cardinality.MANY_TO_ONE;
                        owner = false;
                    } else if (cardinality == Cardinality.ONE_TO_ONE) {
                        invCardinality = Cardinality.ONE_TO_ONE;
                        // invert owner
                        owner = !(Boolean) attributeItem.getItemProperty("owner").getValue();
                    } else {
                        invCardinality = Cardinality.MANY_TO_MANY;
                        // invert owner
                        owner = !(Boolean) attributeItem.getItemProperty("owner").getValue();
                    }
                    // The type passed here is this entity, since the new attribute points back at
                    // it.
                    String invColumn = EntityDesignHelper.generateAttributeColumnName(invName, invMappingType,
                            invCardinality, entity, owner, project);
                    EntityAttribute mappedByAttribute = new EntityAttribute(invName, entity, invMappingType,
                            invColumn, invCardinality);
                    mappedByAttribute.setOwner(owner);

                    // if MANY_TO_MANY and owner=true - to avoid duplicated join table name
                    if (cardinality == Cardinality.MANY_TO_MANY && owner) {
                        // The new owning MANY_TO_MANY side gets a fresh JoinTable so it does not
                        // share the placeholder.
                        mappedByAttribute.setJoinTable(new JoinTable());
                    }

                    // process if entity contains composite key
                    if (entity.getCompKeyType() != null) {
                        // A composite key on this entity needs explicit join columns on the new
                        // side.
                        mappedByAttribute.setJoinColumns(generateJoinColumns(mappedByAttribute, entity));
                    }

                    String windowCaption = msg.get("AttributePropertiesPanel.createMappedAttribute");
                    CreateAttributeWindow createAttributeWindow =
                            new CreateAttributeWindow(app, project, msg, eventEngine, messageEditor, messageLoader,
                                    relatedEntity, mappedByAttribute, windowCaption, true, newAttrs, actualAttrs);
                    createAttributeWindow.setReadOnly(Arrays.asList("mappingType", "cardinality", "type"), true);
                    if (cardinality == Cardinality.MANY_TO_MANY || cardinality == Cardinality.ONE_TO_ONE) {
                        createAttributeWindow.setReadOnly("owner", true);
                    }
                    createAttributeWindow.addCloseListener(new InverseAttributeWindowCloseListener(entity, relatedEntity));
                    // For a self-relation, the UI's own window-close listeners are also attached
                    // to the new window.
                    UI currentUI = getUI();
                    if (entity.getFqn().equals(relatedEntity.getFqn()) && currentUI != null) {
                        // postpone handling for relation itself
                        for (Object o : currentUI.getListeners(Window.CloseEvent.class)) {
                            createAttributeWindow.addCloseListener((Window.CloseListener) o);
                        }
                    }

                    createAttributeWindow.setCheckInverseAttributeEnabled(false);
                    createAttributeWindow.setModal(true);
                    app.addWindow(createAttributeWindow);
                    createAttributeWindow.focus();
                }
                // Any non-null choice is recorded, including the placeholder.
                if (value != null) {
                    attributePrev.setMappedBy(value);
                }
            }

            private String lowerCaseFirst(String s) {
                return s.length() > 1 ? Character.toLowerCase(s.charAt(0)) + s.substring(1) : s.toLowerCase();
            }
        }
    }

    /**
     * Mapped superclasses and embeddables get only the to-one values; other entities get all of
     * them.
     */
    private List<EntityAttribute.Cardinality> getCardinalityOptions() {
        List<EntityAttribute.Cardinality> cardinalities = new ArrayList<>();
        if (entity.isMappedSuperclass() || entity.isEmbeddable()) {
            cardinalities.addAll(EntityAttribute.Cardinality.toOneValues());
        } else {
            cardinalities.addAll(Arrays.asList(EntityAttribute.Cardinality.values()));
        }
        return cardinalities;
    }

    /**
     * Join columns are kept only for ASSOCIATION or COMPOSITION with MANY_TO_ONE or ONE_TO_ONE to
     * an entity with a composite key, and are regenerated each time. Every other combination
     * clears them.
     */
    private class JoinColumnsAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            Datatype attrType = (Datatype) attributeItem.getItemProperty("type").getValue();
            final EntityAttribute attr = attributeItem.getBean();
            if (attrType instanceof Entity &&
                    ((Entity) attrType).getCompKeyType() != null) {
                EntityAttribute.MappingType mapping = (EntityAttribute.MappingType) attributeItem.getItemProperty("mappingType").getValue();
                if (mapping == EntityAttribute.MappingType.ASSOCIATION ||
                        mapping == EntityAttribute.MappingType.COMPOSITION) {
                    Cardinality cardinality = (Cardinality) attributeItem.getItemProperty("cardinality").getValue();
                    if (cardinality == Cardinality.MANY_TO_ONE ||
                            cardinality == Cardinality.ONE_TO_ONE) {
                        attr.setJoinColumns(generateJoinColumns(attr, (Entity) attrType));
                    } else {
                        attr.getJoinColumns().clear();
                    }
                } else {
                    attr.getJoinColumns().clear();
                }
            } else {
                attr.getJoinColumns().clear();
            }
        }
    }

    /**
     * Maps each generated local column to the key column it references. Example: attribute
     * "orderItem" with key columns order_id and line_no gives ORDER_ITEM_ORDER_ID→ORDER_ID and
     * ORDER_ITEM_LINE_NO→LINE_NO. Transient key attributes and those without a column are skipped.
     */
    LinkedHashMap<String, String> generateJoinColumns(EntityAttribute attr, Entity attrType) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (attrType.getCompKeyType() == null) {
            return result;
        }

        List<EntityAttribute> filteredAttrs = attrType.getCompKeyType().getAttributes().stream()
                .filter(embAttr -> !embAttr.isTransient() && StringUtils.isNotBlank(embAttr.getColumn()))
                .collect(Collectors.toList());

        String attrName = attr.getName();
        // LinkedHashMap keeps the key attributes' order in the result.
        for (EntityAttribute embAttr : filteredAttrs) {
            String embColumn = embAttr.getColumn().toUpperCase();
            result.put(toUnderscore(attrName) + "_" + embColumn, embColumn);
        }

        return result;
    }

    /**
     * Overrides exist only for EMBEDDED attributes, which get exactly the generated ones; any other
     * mapping clears them all.
     */
    private class AttributeOverridesAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            EntityAttribute.MappingType mapping = (EntityAttribute.MappingType)
                    attributeItem.getItemProperty("mappingType").getValue();
            EntityAttribute attr = attributeItem.getBean();
            if (mapping == EntityAttribute.MappingType.EMBEDDED) {
                // Cleared before filling so overrides from a previous type or name do not remain.
                attr.getAttributeOverrides().clear();
                attr.getAttributeOverrides().putAll(generateAttributeOverrides(attr));
            } else {
                attr.getAttributeOverrides().clear();
            }
        }
    }

    /**
     * Top-level call with no name or column prefix.
     */
    private Map<String, String> generateAttributeOverrides(EntityAttribute attribute) {
        return generateAttributeOverrides(attribute, "", "");
    }

    /**
     * Flattens an embedded type into override entries, recursing into nested embedded attributes.
     * Example: "address" of a type with column CITY and embedded "geo" holding LAT gives
     * "city"→"ADDRESS_CITY" and "geo.lat"→"ADDRESS_GEO_LAT".
     */
    private Map<String, String> generateAttributeOverrides(EntityAttribute attribute, String attrNamePrefix, String columnPrefix) {

        // A missing type or name, or a non-entity type, yields an empty map.
        if (attribute.getType() == null || Strings.isNullOrEmpty(attribute.getName()) ||
                !(attribute.getType() instanceof Entity))
            return Collections.emptyMap();

        Map<String, String> overrides = new LinkedHashMap<>();

        Entity attrType = (Entity) attribute.getType();

        // Column prefixes join with "_" and attribute paths with ".", so each nesting level
        // extends both.
        columnPrefix = Strings.nullToEmpty(columnPrefix);
        if (!columnPrefix.isEmpty())
            columnPrefix = columnPrefix + "_";
        columnPrefix = columnPrefix + toUnderscore(attribute.getName());

        for (EntityAttribute attr : attrType.getAttributes()) {
            String attrName = Strings.nullToEmpty(attrNamePrefix);
            if (!attrName.isEmpty())
                attrName = attrName + ".";
            attrName = attrName + attr.getName();
            // Non-persistent attributes get no override.
            if (!attr.isEmbedded()) {
                if (!attr.isPersistent()) {
                    continue;
                }
                overrides.put(attrName, columnPrefix + "_" + attr.getColumn());
            } else {
                overrides.putAll(generateAttributeOverrides(attr, attrName, columnPrefix));
            }
        }
        return overrides;
    }

    /**
     * Guava LOWER_CAMEL to UPPER_UNDERSCORE. Example: "orderItem" gives "ORDER_ITEM".
     */
    protected String toUnderscore(String str) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, str);
    }

    /**
     * Reacts to an owner change only while the owner field is visible. ONE_TO_ONE refreshes
     * mappedBy; MANY_TO_MANY switches between a join table and mappedBy.
     */
    private class OwnerChangeAction implements PropertyAction {

        @Override
        public void fire(Property property) {
            if (!props.getField("owner").isVisible())
                return;
            Cardinality cardinality = (Cardinality) attributeItem.getItemProperty("cardinality").getValue();
            LookupPickerField typeSelect = (LookupPickerField) props.getField("type");
            final Datatype attrType = (Datatype) typeSelect.getValue();

            if (cardinality == Cardinality.ONE_TO_ONE) {
                initMappedBy(attrType, props);
            }
            if (cardinality != Cardinality.MANY_TO_MANY) {
                return;
            }

            boolean owner = (boolean) attributeItem.getItemProperty("owner").getValue();
            Field mappedByField = props.getField("mappedBy");

            // Non-owner MANY_TO_MANY: the join table becomes the placeholder and mappedBy becomes
            // visible and required. A notification warns when the chosen counterpart is not an
            // owner either.
            if (!owner) {
                disableJoinTableFields();
                attributeItem.getBean().setJoinTable(JoinTable.NULL_ANNOTATION);
                props.setVisibleField(mappedByField, true);
                mappedByField.setRequired(true);
                initMappedBy(attrType, props);

                String mappedByValue = (String) mappedByField.getValue();
                if (mappedByValue != null) {
                    EntityAttribute attributeMappedBy = ((Entity) attrType).getAttributeEx(mappedByValue);
                    String attrName = (String) props.getField("name").getValue();
                    if (attributeMappedBy != null && !attributeMappedBy.isOwner()) {
                        app.showWrapNotification("WARNING",
                                String.format(msg.get("AttributePropertiesPanel.warningMappedBy"), attrName));
                    }
                }
            } else {
                // Owner MANY_TO_MANY: the join table fields are shown, a real JoinTable with
                // generated names is created only when no name is set or it reads "NULL", and
                // mappedBy is hidden and cleared.
                enableJoinTableFields();
                if (props.getField("joinTable.name").getValue() == null || "NULL".equals(props.getField("joinTable.name").getValue())) {
                    attributeItem.getBean().setJoinTable(new JoinTable());
                    generateJoinTableNames();
                }
                props.setVisibleField(mappedByField, false);
                mappedByField.setRequired(false);
                FormHelper.setPropertyValue(mappedByField, null);
            }
        }
    }

    /**
     * Hides each existing field. If setNull is true it lifts read-only just long enough to clear
     * the value, then restores the previous state.
     */
    private void disableFields(Collection<String> ids, boolean setNull) {
        for (String id : ids) {
            Field field = props.getField(id);
            if (field == null)
                continue;
            props.setVisibleField(field, false);
            if (setNull) {
                boolean readOnly = field.isReadOnly();
                field.setReadOnly(false);
                FormHelper.setPropertyValue(field, null);
                field.setReadOnly(readOnly);
            }
        }
    }

    private void enableJoinTableFields() {
        enableFields(Arrays.asList("joinTable.name", "joinTable.joinColumn.name",
                "joinTable.inverseJoinColumn.name"));
    }

    /**
     * Hides the three join table fields, and clears them only when none of them reads "NULL".
     */
    private void disableJoinTableFields() {
        disableFields(Arrays.asList("joinTable.name", "joinTable.joinColumn.name",
                        "joinTable.inverseJoinColumn.name"),
                !"NULL".equals(getSafeFieldValue("joinTable.name")) &&
                        !"NULL".equals(getSafeFieldValue("joinTable.joinColumn.name")) &&
                        !"NULL".equals(getSafeFieldValue("joinTable.inverseJoinColumn.name")));
    }

    /**
     * Returns null for an id without a field instead of failing.
     */
    @Nullable
    private Object getSafeFieldValue(String propertyId) {
        Field field = props.getField(propertyId);
        return field == null ? null : field.getValue();
    }

    /**
     * Shows each existing field; missing ids are skipped.
     */
    private void enableFields(Collection<String> ids) {
        for (String id : ids) {
            Field field = props.getField(id);
            if (field == null)
                continue;
            props.setVisibleField(field, true);
        }
    }

    /**
     * Gives focus to the form.
     */
    @Override
    public void focus() {
        props.focus();
    }

    /**
     * Switching to an owning MANY_TO_MANY starts a fresh join table. Its fields are hidden and
     * cleared, shown again, then filled with generated names. Any other cardinality reverts to the
     * placeholder and hides them.
     */
    private class JoinTableCardinalityAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            Cardinality cardinality = (Cardinality) props.getField("cardinality").getValue();
            boolean owner = (boolean) props.getField("owner").getValue();
            if (Cardinality.MANY_TO_MANY == cardinality) {
                if (owner) {
                    attributeItem.getBean().setJoinTable(new JoinTable());
                    disableJoinTableFields();
                    enableJoinTableFields();
                    generateJoinTableNames();
                } else {
                    attributeItem.getBean().setJoinTable(JoinTable.NULL_ANNOTATION);
                }
            } else {
                attributeItem.getBean().setJoinTable(JoinTable.NULL_ANNOTATION);
                disableJoinTableFields();
                FormHelper.setPropertyValue(attributeItem.getItemProperty("joinTable"), JoinTable.NULL_ANNOTATION);
            }
        }
    }

    /**
     * Prefers mirroring an existing owning MANY_TO_MANY on the other side, swapping its two
     * columns. Otherwise it generates a table name and "<CLASS>_ID" columns from the underscored
     * class names; a self-reference adds "_1" and "_2" so the two columns differ.
     */
    private void generateJoinTableNames() {
        Datatype type = (Datatype) attributeItem.getItemProperty("type").getValue();
        if (type == null || !(type instanceof Entity))
            return;

        Entity attrType = (Entity) type;
        EntityAttribute relatedAttr = EntityDesignHelper.getRelatedAttr(entity,
                attributeItem.getBean(), Cardinality.MANY_TO_MANY);

        Field joinTableNameField = props.getField("joinTable.name");
        Field joinTableJoinColumnField = props.getField("joinTable.joinColumn.name");
        Field joinTableInversedJoinColumnField = props.getField("joinTable.inverseJoinColumn.name");

        if (relatedAttr != null && relatedAttr.isOwner() && relatedAttr.getJoinTable() != JoinTable.NULL_ANNOTATION) {
            JoinTable relatedJoinTable = relatedAttr.getJoinTable();
            FormHelper.setPropertyValue(joinTableNameField, relatedJoinTable.getName());
            FormHelper.setPropertyValue(joinTableJoinColumnField, relatedJoinTable.getInverseJoinColumn().getName());
            FormHelper.setPropertyValue(joinTableInversedJoinColumnField, relatedJoinTable.getJoinColumn().getName());
        } else {
            FormHelper.setPropertyValue(joinTableNameField, EntityDesignHelper.generateJoinTableName(entity,
                    attrType, project));

            boolean isItselfRef = Objects.equals(entity.getFqn(), attrType.getFqn());
            FormHelper.setPropertyValue(joinTableJoinColumnField, String.format("%s%s_ID",
                    toUnderscore(entity.getClassName()), isItselfRef ? "_1" : ""));
            FormHelper.setPropertyValue(joinTableInversedJoinColumnField, String.format("%s%s_ID",
                    toUnderscore(attrType.getClassName()), isItselfRef ? "_2" : ""));
        }
    }

    /**
     * A type change on a MANY_TO_MANY restarts the join table for an owner and resets it to the
     * placeholder for a non-owner.
     */
    private class JoinTableTypeAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            final Datatype type = (Datatype) property.getValue();
            if (type != null && type instanceof Entity &&
                    props.getField("cardinality").getValue() == Cardinality.MANY_TO_MANY) {
                if (attributeItem.getBean().isOwner()) {
                    disableJoinTableFields();
                    enableJoinTableFields();
                    attributeItem.getBean().setJoinTable(new JoinTable());
                    generateJoinTableNames();
                } else {
                    disableJoinTableFields();
                    attributeItem.getBean().setJoinTable(JoinTable.NULL_ANNOTATION);
                }
            }
        }
    }

    /**
     * Keeps the entity's name pattern in step with renames by replacing whole-word occurrences of
     * the previous name.
     */
    private class NamePatternChangeAction implements PropertyAction {

        private String prevName;

        private NamePatternChangeAction(String prevName) {
            this.prevName = prevName;
        }

        @Override
        public void fire(Property property) {
            String name = (String) property.getValue();
            // Nothing happens for an unchanged, empty or null name, or when the entity has no
            // pattern.
            if (Objects.equals(prevName, name) || Strings.isNullOrEmpty(entity.getNamePattern()) ||
                    Strings.isNullOrEmpty(prevName) || Strings.isNullOrEmpty(name)) {
                return;
            }
            // The lookarounds match only standalone words. Example: renaming "title" to "caption"
            // rewrites "title" but leaves "subtitle". quote and quoteReplacement make both names
            // literal.
            Pattern pattern = Pattern.compile("(?<!\\w)" + Pattern.quote(prevName) + "(?!\\w)");
            Matcher matcher = pattern.matcher(entity.getNamePattern());
            entity.setNamePattern(matcher.replaceAll(Matcher.quoteReplacement(name)));
            // Stored so that successive renames chain correctly.
            prevName = name;
        }
    }

    /**
     * Fetch type exists only for associations and compositions, which default to LAZY when none is
     * set. Any other mapping, or null, clears it.
     */
    private class MappingFetchTypeChangeAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            EntityAttribute.MappingType mapping = (EntityAttribute.MappingType) property.getValue();
            EntityAttribute attr = attributeItem.getBean();
            if (mapping == null) {
                attr.setFetchType(null);
                return;
            }
            switch (mapping) {
                case DATATYPE:
                case ENUM:
                case EMBEDDED:
                    attr.setFetchType(null);
                    break;
                case ASSOCIATION:
                case COMPOSITION:
                    EntityAttribute.FetchType currentFetchType = attr.getFetchType();
                    if (currentFetchType == null) {
                        attr.setFetchType(EntityAttribute.FetchType.LAZY);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restores or removes cardinality options for the chosen mapping. Adding an id that is already
     * present adds nothing. Embeddables and mapped superclasses are skipped because their options
     * are restricted elsewhere.
     */
    private class MappingCardinalityListFillAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            if (entity.isEmbeddable() || entity.isMappedSuperclass())
                return;
            MappingType mapping = (MappingType) property.getValue();
            ComboBox cardinalityField = (ComboBox) props.getField("cardinality");
            if (mapping == MappingType.COMPOSITION) {
                cardinalityField.removeItem(Cardinality.MANY_TO_MANY);
                cardinalityField.removeItem(Cardinality.MANY_TO_ONE);
            } else {
                cardinalityField.addItem(Cardinality.MANY_TO_MANY);
                cardinalityField.addItem(Cardinality.MANY_TO_ONE);
            }
            cardinalityField.addItem(Cardinality.ONE_TO_MANY);
            cardinalityField.addItem(Cardinality.ONE_TO_ONE);
        }
    }

    /**
     * Example: "255" passes, "0" or "-5" fails, and "MAX_LEN" passes if allStaticVars maps it to
     * text that parses as a long.
     */
    private class LengthValidator extends AbstractStringValidatorExt {

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            try {
                Long l = Long.parseLong(value);
                return l > 0;
            } catch (NumberFormatException e) {
                if (allStaticVars != null && allStaticVars.containsKey(value)) {
                    String constantValue = allStaticVars.get(value);
                    return constantValue != null && Longs.tryParse(constantValue) != null;
                }
            }
            return false;
        }

        public LengthValidator() {
            super("This is not valid length");
        }
    }

    /**
     * Compares by identity, so the edited attribute never conflicts with itself even when the
     * entity holds an equal copy.
     */
    private class ExistingAttributeNameValidator extends AbstractStringValidatorExt {
        public ExistingAttributeNameValidator(String errorMessage) {
            super(errorMessage);
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                if (attribute != attributeItem.getBean() &&
                        attribute.getName().equals(value)) {
                    return false;
                }
            }
            for (EntityAttribute newAttr : newAttrs) {
                if (attributeItem.getBean() != newAttr &&
                        newAttr.getName().equals(value) &&
                        entity.getAttribute(newAttr.getName()) == null) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Replaces the error message with one naming the clashing inherited attribute.
     */
    private class InheritanceValidator extends AbstractStringValidatorExt {
        public InheritanceValidator(String s) {
            super(s);
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            boolean exist = entity.getInheritedAttribute(value) != null;
            if (exist) {
                setErrorMessage(String.format(msg.get("AttributePropertiesPanel.attributeExists"), value));
            }
            return !exist;
        }
    }

    /**
     * After the id window is committed, records the new attribute's name as a related property of
     * the original attribute and posts it so the editor adds it to the entity. A cancelled window
     * changes nothing.
     */
    private class PersistRelatedIdAttrCloseListener implements Window.CloseListener {
        private EntityAttribute attribute;

        public PersistRelatedIdAttrCloseListener(EntityAttribute attribute) {
            this.attribute = attribute;
        }

        @Override
        public void windowClose(Window.CloseEvent e) {
            CreateAttributeWindow window = (CreateAttributeWindow) e.getWindow();
            if (!window.isCommitted()) {
                return;
            }

            EntityAttribute relatedAttribute = window.getAttribute();
            if (relatedAttribute == null)
                return;

            attribute.getMetaPropertyRelatedProperties().add(relatedAttribute.getName());
            eventEngine.post(new AddEntityAttributeToEditedEntityEvent(relatedAttribute));
            app.showWrapNotification(msg.get("AttributePropertiesPanel.persistAttrCreated"));
        }
    }

    /**
     * Its entity field is the one passed in, not the panel's entity. On commit it adds the new
     * attribute to the correct entity and refreshes mappedBy; on cancel it clears mappedBy so the
     * placeholder does not stay selected.
     */
    private class InverseAttributeWindowCloseListener implements Window.CloseListener {

        private Entity entity;
        private Entity related;

        public InverseAttributeWindowCloseListener(Entity entity, Entity related) {
            this.entity = entity;
            this.related = related;
        }

        @Override
        public void windowClose(Window.CloseEvent e) {

            CreateAttributeWindow window = (CreateAttributeWindow) e.getWindow();
            if (window.isCommitted()) {
                EntityAttribute attr = window.getAttribute();
                if (attr == null) {
                    throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");
                }
                // if this is relation on itself
                if (entity.getFqn().equals(related.getFqn())) {
                    // For a self-relation the attribute is added to this entity and the options
                    // are rebuilt from it.
                    entity.getAttributes().add(attr);
                    initMappedBy(entity, props);
                } else {
                    // The change event is built before the attribute is added and collects changes
                    // after the source is regenerated, so the addition falls between the two.
                    EntityChangeEvent entityChangeEvent = new EntityChangeEvent(related, this);
                    related.getAttributes().add(attr);
                    // Generate related class source code
                    app.getBean(EntitySourceParser.class).attributesToSource(related, true);
                    entityChangeEvent.collectChanges();
                    eventEngine.post(entityChangeEvent);
                    AttributeChangeEvent attributeChangeEvent =
                            new AttributeChangeEvent(attr, this, related, true);
                    eventEngine.post(attributeChangeEvent);
                    initMappedBy(related, props);
                    initTypes();
                }

                app.showWrapNotification(msg.get("AttributePropertiesPanel.inverseAttributeCreated"));
                // For a non-owning side, mappedBy points at the new attribute.
                if (!attributeItem.getBean().isOwner()) {
                    FormHelper.setPropertyValue(props.getField("mappedBy"), attr.getName());
                }
            } else {
                FormHelper.setPropertyValue(props.getField("mappedBy"), null);
            }
            focus();
        }
    }

    //---------------------------------- Dynamic Actions ----------------------------------

    private PropertyAction conditionalDisable(Object onValue,
                                              Object conditionProperty,
                                              Object conditionValue,
                                              final Object targetPropertyId,
                                              Boolean setNull) {
        // Builds a ConditionalDisableAction; see that class for how the rule is applied.
        return new ConditionalDisableAction(onValue, conditionProperty, conditionValue, targetPropertyId, setNull);
    }

    private PropertyAction conditionalEnable(Object onValue,
                                             Object conditionProperty,
                                             Object conditionValue,
                                             final Object targetPropertyId,
                                             Boolean required) {
        // Builds a ConditionalEnableAction. A null required leaves the target's required flag
        // unchanged.
        return new ConditionalEnableAction(onValue, conditionProperty, conditionValue, targetPropertyId, required);
    }

    private PropertyAction setValueIfNull(Object onValue, Object targetPropertyId, Object targetNewValue, Form form) {
        // Builds a SetValueIfNullAction that fills the target only while it is still empty.
        return new SetValueIfNullAction(onValue, targetPropertyId, targetNewValue, form);
    }

    /**
     * Fires only when the trigger equals onValue and a second bean property equals conditionValue.
     * conditionValue must be non-null because equals is called on it. Example: cardinality
     * ONE_TO_ONE while owner is FALSE hides and clears the column.
     */
    private class ConditionalDisableAction implements PropertyAction {
        private Object onValue;
        private Object targetPropertyId;
        private Object conditionValue;
        private Object conditionProperty;
        private Boolean setNull;

        ConditionalDisableAction(Object onValue, Object conditionProperty, Object conditionValue,
                                 Object targetPropertyId, Boolean setNull) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.conditionProperty = conditionProperty;
            this.conditionValue = conditionValue;
            this.setNull = setNull;
        }

        @Override
        public void fire(Property property) {
            if (Objects.equals(property.getValue(), onValue) &&
                    conditionValue.equals(attributeItem
                            .getItemProperty(conditionProperty).getValue())) {
                Field target = props.getField(targetPropertyId);
                props.setVisibleField(target, false);
                target.setRequired(false);
                // Read-only is lifted so that the clearing below can write the value.
                target.setReadOnly(false);
                if (setNull) {
                    FormHelper.setPropertyValue(target, null);
                }
            }
        }
    }

    /**
     * Same matching as ConditionalDisableAction, but enables, shows and optionally sets required
     * on the target.
     */
    private class ConditionalEnableAction implements PropertyAction {
        private Object onValue;
        private Object targetPropertyId;
        private Object conditionValue;
        private Object conditionProperty;
        private Boolean required;

        ConditionalEnableAction(Object onValue, Object conditionProperty, Object conditionValue,
                                Object targetPropertyId, Boolean required) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.conditionProperty = conditionProperty;
            this.conditionValue = conditionValue;
            this.required = required;
        }

        @Override
        public void fire(Property property) {
            if (Objects.equals(property.getValue(), onValue) &&
                    conditionValue.equals(attributeItem
                            .getItemProperty(conditionProperty).getValue())) {
                Field target = props.getField(targetPropertyId);
                target.setEnabled(true);
                props.setVisibleField(target, true);
                if (required != null) {
                    target.setRequired(required);
                }
            }
        }
    }

    /**
     * Fills the target only when it has no value, lifting read-only first. This lets the
     * collectionType default to List without overwriting a user's choice.
     */
    private class SetValueIfNullAction implements PropertyAction {
        Object onValue;
        Object targetPropertyId;
        Object targetNewValue;
        Form form;

        SetValueIfNullAction(Object onValue, Object targetPropertyId, Object targetNewValue, Form form) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.targetNewValue = targetNewValue;
            this.form = form;
        }

        @Override
        public void fire(Property property) {
            if (Objects.equals(property.getValue(), onValue)) {
                Field f = form.getField(targetPropertyId);
                if (f != null && f.getValue() == null) {
                    f.setReadOnly(false);
                    FormHelper.setPropertyValue(f, targetNewValue);
                }
            }
        }
    }
    //---------------------------------- End of Dynamic actions ----------------------------------

    private class TransientAction implements PropertyAction {
        /**
         * Switching transient on restricts the form to the transient whitelist, blanks the column
         * values, rebuilds the mapping options and marks a meta property. Switching it off after
         * it was on restores persistent defaults and ticks createField.
         */
        @Override
        public void fire(Property property) {
            Boolean isTransient = (Boolean) property.getValue();
            EntityAttribute currAttr = attributeItem.getBean();
            if (isTransient) {
                initTransientForm();
                FormHelper.setPropertyValue(props.getField("column"), "");
                FormHelper.setPropertyValue(props.getField("columnDefinition"), "");
                initMappingTypes();
                currAttr.setMetaProperty(true);
            } else if (attributePrev.isTransient()) {
                initMappingTypes();
                initDefaultAttrs();
                currAttr.setMetaProperty(false);
                FormHelper.setPropertyValue(props.getField("createField"), true);
            }
            attributePrev.setTransient(isTransient);

            // Add/remove LinkedHashSet collection type item
            AbstractSelect collectionTypeField = (AbstractSelect) props.getField("collectionType");
            // LinkedHashSet is offered only for transient attributes.
            if (isTransientField()) {
                collectionTypeField.addItem(CollectionDatatype.LinkedHashSet);
            } else {
                collectionTypeField.removeItem(CollectionDatatype.LinkedHashSet);
            }
        }
    }

    /**
     * Rebuilds the mapping choices. Mapped superclasses and transient or embeddable cases get
     * restricted sets, a transient attribute typed by an entity of another data store gets only
     * ASSOCIATION, and everything else gets all values.
     */
    public void initMappingTypes() {
        AbstractSelect mapping = (AbstractSelect) props.getField("mappingType");

        final List<MappingType> options;
        boolean isTransient = isTransientField();
        if (entity.isMappedSuperclass()) {
            options = Arrays.asList(MappingType.valuesForMappedSuperClass());
        } else if (isTransient || entity.isEmbeddable()) {
            final Object typeValue = props.getItemProperty("type").getValue();
            if (isTransient && (typeValue instanceof Entity)
                    && !Objects.equals(((Entity) typeValue).getDataStoreName(), entity.getDataStoreName())) {
                options = Collections.singletonList(EntityAttribute.MappingType.ASSOCIATION);
            } else {
                options = Arrays.asList(MappingType.valuesForTransient());
            }
        } else {
            options = Arrays.asList(MappingType.values());
        }

        final MappingType curMappingType = (MappingType) mapping.getValue();

        mapping.removeAllItems();
        for (MappingType itemId : options) {
            mapping.addItem(itemId);
        }

        // Keeps the current mapping if it is still allowed; otherwise falls back to DATATYPE.
        if (curMappingType != null && options.contains(curMappingType)) {
            mapping.setValue(curMappingType);
        } else {
            mapping.setValue(MappingType.DATATYPE);
        }
    }

    /**
     * Adjusts the options when the entity's mapped-superclass flag changes. A mapped superclass
     * loses COMPOSITION (clearing the type if it was selected) and keeps MANY_TO_ONE as its only
     * cardinality.
     */
    public void mappedSuperClassChange(boolean isMappedSuperClass) {
        AbstractSelect mappingField = (AbstractSelect) props.getField("mappingType");
        if (isMappedSuperClass) {
            if (mappingField.getValue() == EntityAttribute.MappingType.COMPOSITION) {
                props.getField("type").setValue(null);
            }
            mappingField.removeItem(EntityAttribute.MappingType.COMPOSITION);
        } else if (!(isTransientField() || entity.isEmbeddable())) {
            mappingField.addItem(EntityAttribute.MappingType.COMPOSITION);
        }

        AbstractSelect cardinalityField = (AbstractSelect) props.getField("cardinality");
        if (isMappedSuperClass) {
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

    private class MappingTransientAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            initTransientForm();
        }
    }

    /**
     * Mirrors the typed join table name into attributePrev. When attributePrev holds the
     * NULL_ANNOTATION placeholder, a new JoinTable is created so the shared placeholder itself is
     * never renamed.
     */
    private class JoinTableChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            String value = (String) event.getProperty().getValue();
            setJoinTableName(attributePrev, value);
        }

        private void setJoinTableName(EntityAttribute attribute, String name) {
            JoinTable currJoinTable = attribute.getJoinTable();
            if (currJoinTable == JoinTable.NULL_ANNOTATION) {
                attribute.setJoinTable(new JoinTable(name));
            } else {
                attribute.getJoinTable().setName(name);
            }
        }
    }

    /**
     * Form layout that puts precision with scale, and the grouping with the decimal separator,
     * side by side in one row each. All other fields go to the grid one per row.
     */
    class AttributeForm extends PropertiesTable {
        private FormGridLayout mainLayout = new FormGridLayout();

        public AttributeForm(FormFieldFactory formFieldFactory) {
            super(formFieldFactory);
            mainLayout.removeStyleName("form-grid-layout");
            setLayout(mainLayout);
        }

        protected void attachField(Object propertyId, final Field field) {
            if ("precision".equals(propertyId) || "scale".equals(propertyId) ||
                    "groupSep".equals(propertyId) || "decimalSep".equals(propertyId)) {

                // Picks the pair: the separators go to "groupDecimalSep", precision and scale to
                // "precisionScale".
                final String twinPropLayoutId =// decimal and grouping separators
                        !"precision".equals(propertyId) && !"scale".equals(propertyId) ? "groupDecimalSep" :
                                // Precise scale: fields with columns "precision" and "scale"
                                "precisionScale";

                // The first field of a pair creates the row; the second joins it.
                TwinPropertyLayout twinPropertyLayout = getTwinPropertyLayout(twinPropLayoutId);

                if (twinPropertyLayout == null) {
                    twinPropertyLayout = new TwinPropertyLayout(twinPropLayoutId);
                    mainLayout.addComponentInRow(twinPropertyLayout, 1, 1);
                }

                twinPropertyLayout.addField(field);
            } else {
                mainLayout.addField(field);
            }
        }

        /**
         * Removes a paired field from its row, or any other field from the grid.
         */
        protected void detachField(Field field) {
            TwinPropertyLayout twinPropertyLayout = getTwinPropertyLayout(field);
            if (twinPropertyLayout != null) {
                twinPropertyLayout.removeFiled(field);
            } else {
                mainLayout.removeField(field);
            }
        }

        /**
         * Sends visibility to the pair row when the field is in one, so the row can hide itself
         * once both halves are hidden.
         */
        public void setVisibleField(Component field, boolean visible) {
            TwinPropertyLayout twinPropertyLayout = getTwinPropertyLayout(field);
            if (twinPropertyLayout != null) {
                twinPropertyLayout.setVisibleField(field, visible);
            } else {
                mainLayout.setVisibleField(field, visible);
            }
        }

        /**
         * Finds the pair row holding this field by scanning the grid's children.
         */
        @Nullable
        private TwinPropertyLayout getTwinPropertyLayout(Component field) {
            for (Component child : mainLayout) {
                if (child instanceof TwinPropertyLayout &&
                        ((TwinPropertyLayout) child).getWrapBox(field) != null) {
                    return (TwinPropertyLayout) child;
                }
            }
            return null;
        }

        /**
         * Finds the pair row by its id.
         */
        @Nullable
        private TwinPropertyLayout getTwinPropertyLayout(String propertyId) {
            for (Component component : mainLayout) {
                if (component instanceof TwinPropertyLayout &&
                        propertyId.equals(component.getId())) {
                    return (TwinPropertyLayout) component;
                }
            }
            return null;
        }

    }

    /**
     * MySQL with soft delete does not allow unique here. The flag is turned back off and a dialog
     * links to the manual for the platform's major.minor version.
     */
    private class UniqueChangeAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            Boolean isUnique = (Boolean) property.getValue();
            if (isUnique && entity.isSoftDelete() && project.getMainDbProperties().getType() == DbType.MYSQL) {
                props.getField("unique").setValue(false);

                // Splits on dots and hyphens. Example: "a.b.c" gives "a.b", and a version without
                // a separator uses "latest".
                final Pattern VERSION_DELIM = Pattern.compile("[\\.-]");
                String[] strings = VERSION_DELIM.split(project.getBaseProjectsGroup().getPlatformVersion());
                String version;
                if (strings.length < 2) {
                    version = "latest";
                } else {
                    version = strings[0] + "." + strings[1];
                }

                Config config = app.getBean(Config.class);
                final String manualUrl = StudioUtils.getDocumentationUrl(project, "manual",
                        version, config.getLocale()) + "db_mysql_features.html";

                InformationDialog.show(msg, msg.get("AttributePropertiesPanel.mysqlUnique.caption"),
                        msg.format("AttributePropertiesPanel.mysqlUnique.msg", manualUrl));
            }
        }
    }

    /**
     * Adds a listener that runs on every field change.
     */
    public void addValueChangeListener(AttributePropertiesPanel.ValueChangeListener valueChangeListener) {
        fieldListeners.add(valueChangeListener);
    }

    /**
     * Clears all registered listeners.
     */
    public void removeAllValueChangeListener() {
        fieldListeners.clear();
    }

    /**
     * Refreshes the bean-validation section after a type or collection change, once construction
     * is done.
     */
    private class BeanValidationAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            if (initCompleted && beanValidationLayout != null) {
                beanValidationLayout.refresh();
            }
        }
    }

    /**
     * Passes mandatory changes to the NotNull handling once construction is done.
     */
    private class MandatoryToNotNullAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            if (initCompleted) {
                checkNotNullAnnotation();
            }
        }
    }

    /**
     * Warns without blocking when the column name is already used by another attribute of the
     * entity, a new attribute not yet on it, an inherited attribute or an embedded attribute. Each
     * match raises its own notification.
     */
    private class ColumnValidatorAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            String columnName = (String) props.getItemProperty("column").getValue();
            if (StringUtils.isBlank(columnName)) {
                return;
            }

            for (EntityAttribute attribute : entity.getAttributes()) {
                if (attribute != attributeItem.getBean() &&
                        ObjectUtils.equals(columnName, attribute.getColumn())) {
                    app.showWrapNotification(String.format(msg.get("ExistingColumnNameValidator.errorMessageNamed"), columnName));
                }
            }
            for (EntityAttribute newAttr : newAttrs) {
                if (attributeItem.getBean() != newAttr &&
                        ObjectUtils.equals(columnName, newAttr.getColumn()) &&
                        entity.getAttribute(newAttr.getName()) == null) {
                    app.showWrapNotification(String.format(msg.get("ExistingColumnNameValidator.errorMessageNamed"), columnName));
                }
            }
            for (EntityAttribute attribute : entity.getInheritedAttributes()) {
                if (ObjectUtils.equals(columnName, attribute.getColumn())) {
                    app.showWrapNotification(String.format(msg.get("ExistingColumnNameValidator.errorMessageInherited"), columnName));
                }
            }

            for (EntityAttribute embeddedAttribute : entityDesignHelper.fetchEmbeddedAttributes(entity).values()) {
                if (ObjectUtils.equals(columnName, embeddedAttribute.getColumn())) {
                    app.showWrapNotification(String.format(msg.get("ExistingColumnNameValidator.errorMessageEmbedded"), columnName));
                }
            }
        }
    }

    /**
     * Example: lookup type is visible for MANY_TO_ONE, and for ONE_TO_ONE unless the mapping is
     * COMPOSITION; && binds before ||. It applies only on 6.4+.
     */
    private class LookupTypeAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            Field lookupTypeField = props.getField("lookupType");
            Field cardinalityField = props.getField("cardinality");
            Field mappingField = props.getField("mappingType");

            if (lookupTypeField == null || cardinalityField == null || mappingField == null)
                return;
            if (!BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup()))
                return;

            Cardinality cardinalityValue = (Cardinality) cardinalityField.getValue();
            props.setVisibleField(lookupTypeField,
                    cardinalityValue == Cardinality.ONE_TO_ONE &&
                            mappingField.getValue() != EntityAttribute.MappingType.COMPOSITION
                            || cardinalityValue == Cardinality.MANY_TO_ONE);
        }
    }

    /**
     * Only for COMPOSITION. Below 6.6 the cardinality is forced to ONE_TO_MANY, and base-entity
     * types lose ONE_TO_MANY.
     */
    private class InitCompositionAction implements PropertyAction {

        @Override
        public void fire(Property property) {
            Object mappingValue = property.getValue();
            ComboBox cardinalityField = (ComboBox) props.getField("cardinality");
            if (mappingValue != EntityAttribute.MappingType.COMPOSITION) {
                return;
            }
            if (!BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup())) {
                FormHelper.setPropertyValue(cardinalityField, Cardinality.ONE_TO_MANY);
            }

            Field typeField = props.getField("type");
            Datatype type = (Datatype) typeField.getValue();
            if (type instanceof BaseEntity) {
                cardinalityField.removeItem(Cardinality.ONE_TO_MANY);
            } else {
                cardinalityField.addItem(EntityAttribute.Cardinality.ONE_TO_MANY);
            }
        }
    }

    /**
     * Conversion applies only to String on 6.6+. Otherwise the field is hidden and cleared.
     */
    private class ConversionTypeAction implements PropertyAction {

        @Override
        public void fire(Property property) {
            Field conversionField = props.getField("conversionType");
            if (conversionField == null) {
                return;
            }

            Field typeField = props.getField("type");
            boolean conversionVisible = typeField != null
                    && typeField.getValue() == Datatypes.BasicDatatype.String
                    && BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup());

            props.setVisibleField(conversionField, conversionVisible);
            if (!conversionVisible) {
                FormHelper.setPropertyValue(conversionField, null);
            }
        }
    }

    /**
     * Without a generated field, the attribute is forced read-only and the read-only checkbox is
     * disabled.
     */
    private class CreateFieldAction implements PropertyAction {
        @Override
        public void fire(Property property) {
            Field readOnlyField = props.getField("readOnly");
            if (readOnlyField == null) {
                return;
            }
            boolean createField = Boolean.TRUE.equals(property.getValue());
            readOnlyField.setEnabled(createField);
            if (!createField) {
                readOnlyField.setValue(true);
            }
        }
    }

    /**
     * Holds at most two fields in one row, each in a wrapper with a separate caption label. Its id
     * is how AttributeForm finds the row.
     */
    private class TwinPropertyLayout extends HorizontalLayout {

        private HorizontalLayout firstWrap;
        private HorizontalLayout secondWrap;

        private final String id;

        public TwinPropertyLayout(String id) {
            this.id = id;
            setSpacing(true);
            setWidth("100%");
        }

        /**
         * A third field throws IllegalStateException, because each pair holds exactly two fields.
         */
        public void addField(Field field) {
            if (firstWrap != null && secondWrap != null) {
                throw new IllegalStateException("Cannot add a field to twin property layout");
            }

            HorizontalLayout wrapHBox = new HorizontalLayout();
            wrapHBox.setSpacing(true);
            wrapHBox.setWidth("100%");
            addComponent(wrapHBox);

            Label captionLab = new Label(field.getCaption());
            captionLab.setWidthUndefined();
            wrapHBox.addComponent(captionLab);
            wrapHBox.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);
            // The label copies the field's visibility only at this moment; later changes go
            // through setVisibleField on the wrapper.
            captionLab.setVisible(field.isVisible());

            // The field caption is removed because the label now shows it.
            field.setCaption(null);
            field.setWidth("100%");
            wrapHBox.addComponent(field);
            wrapHBox.setExpandRatio(field, 1f);
            wrapHBox.setComponentAlignment(field, Alignment.MIDDLE_LEFT);

            if (firstWrap == null) {
                firstWrap = wrapHBox;
            } else {
                secondWrap = wrapHBox;
            }
        }

        public void removeFiled(Field field) {
            HorizontalLayout wrapBox = getWrapBox(field);
            if (wrapBox != null) {
                removeComponent(wrapBox);
            }
        }

        /**
         * Hides or shows the wrapper of the given field. The whole row is hidden only when neither
         * wrapper is visible, and shown again as soon as one is.
         */
        public void setVisibleField(Component field, boolean visible) {
            HorizontalLayout wrapBox = getWrapBox(field);
            if (wrapBox == null) {
                return;
            }

            wrapBox.setVisible(visible);

            if (visible) {
                setVisible(true);
            } else {
                boolean hasVisibleComponent = false;
                for (Component c : components) {
                    if (c.isVisible()) {
                        hasVisibleComponent = true;
                    }
                }
                if (!hasVisibleComponent) {
                    setVisible(false);
                }
            }

        }

        /**
         * Returns the wrapper that contains the field, or null when it belongs to neither.
         */
        @Nullable
        public HorizontalLayout getWrapBox(Component field) {
            if (firstWrap != null) {
                if (firstWrap.getComponentIndex(field) >= 0) {
                    return firstWrap;
                }
            }

            if (secondWrap != null) {
                if (secondWrap.getComponentIndex(field) >= 0) {
                    return secondWrap;
                }
            }

            return null;
        }

        @Override
        public String getId() {
            return id;
        }
    }

    /**
     * Button on the type picker that posts a navigation event for a project entity or enum.
     * Base-project types post nothing.
     */
    private class GoToRelatedAction extends LookupPickerField.Action {

        public static final String ID = "goTo";

        public GoToRelatedAction() {
            super(ID);
            setIcon(FontAwesome.ARROW_RIGHT);
        }

        @Override
        protected void actionPerformed(Button.ClickEvent event, Object currentValue) {
            Object attrType = props.getItemProperty("type").getValue();
            if (attrType instanceof Entity &&
                    project.getEntities().contains(attrType)) {
                eventEngine.post(new GoToEntityEvent((Entity) attrType));
            } else if (attrType instanceof Enum &&
                    project.getEnums().contains(attrType)) {
                eventEngine.post(new GoToEnumEvent((Enum) attrType));
            }
        }
    }
}
