/*
 * Edits one entity attribute in a Vaadin form inside the IDE plug-in. The bean behind
 * attributeItem is bound to a form whose fields come from FormFieldFactory, and many
 * PropertyAction objects, registered per property id, show, hide, require, fill or clear other
 * fields as the user changes the mapping type, cardinality, owner, type, transient flag and
 * similar values. The actions share the panel's state: the bound bean, the attributePrev snapshot
 * of earlier values, and the initCompleted flag, which keeps defaults from being forced while the
 * form is still being built. Creating an inverse or related-id attribute opens a modal
 * CreateAttributeWindow, and its close listener writes the result back. IDE work such as type
 * migration, rename and navigation is posted to the IntelliJ application thread, and commit runs
 * the panel's own checks before committing the form.
 */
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
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.common.model.Entity.InheritanceType;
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
import java.util.Comparator;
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
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.vaadin.ui.Component;
import java.util.Iterator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.refactoring.typeMigration.Util;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.ed.AttributeNameFormatValidator;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeTypeMigrationDialog;
import com.telsaria.studio.ui.ed.DbIdentifierLengthValidator;
import com.telsaria.studio.ui.ed.ReservedJavaKeywordValidator;
import com.telsaria.studio.ui.ed.TrimListener;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsComponentProperty;
import com.vaadin.data.Item;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.OptionGroup;
import java.io.Serializable;
import java.util.HashMap;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.util.EditorType;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.telsaria.studio.backend.msg.CreatedInverseEntityAttrListener;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteralExpression;
import com.telsaria.studio.backend.model.EntityAttribute.FetchType;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.vaadin.ui.Window.CloseEvent;
import com.vaadin.ui.Window.CloseListener;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.telsaria.studio.backend.ed.annotation.attr.CurrencyValueAnnotation;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.ui.app.InformationDialog;
import java.util.Locale;

/**
 * Panel that holds the attribute form and, for existing attributes, a bean validation layout below
 * it. The nested static classes supply the form layout, field factory, validators, dialog
 * listeners and the actions wired up in initDynamicActions and postInitDynamicActions; each of
 * them reaches the panel's state through its panel field.
 */
public class AttributePropertiesPanel extends StudioPanel {

    /**
     * Shared logger the nested IDE actions use to report a missing PSI class, containing file or
     * field.
     */
    static Logger log = Logger.getInstance(AttributePropertiesPanel.class);

    /**
     * Project-wide model used to look up entities, enums, base projects and the main database
     * type.
     */
    final StudioProject studioProject;
    /**
     * Message bus of the IDE project; the inverse-attribute close listener publishes the attribute
     * it created on it.
     */
    final MessageBus messageBus;

    protected Project project;
    MainUi mainUi;
    protected EntityModel entity;
    protected BeanItem<EntityAttribute> attributeItem;
    protected AttributeForm props;
    @Nullable
    protected BeanValidationLayout beanValidationLayout;

    protected LocMessageLoader messageLoader;

    /**
     * Attributes that may not yet be in the entity's own attribute list. The name and column
     * checks consult them next to entity.getAttributes(), counting an entry only while the entity
     * has no attribute of that name, and isNewAttrInSource matches against them by name. Both
     * lists are passed on to every CreateAttributeWindow opened from this panel.
     */
    List<EntityAttribute> newAttrs;
    /**
     * Attributes scanned by initMappedBy when the attribute references its own entity, in place of
     * the target's attribute list.
     */
    List<EntityAttribute> actualAttrs;

    protected RelatedAttributeRemover relatedAttributeRemover;

    protected final DatatypeManager datatypeManager;
    protected final EntityParser entityParser;
    protected final CubaModuleManager moduleManager;

    protected AddAttributeToEditedEntityHandler addAttributeToEditedEntityHandler;

    /**
     * Property ids bound to the form, in the order handed to setItemDataSource. initTransientForm
     * and initDefaultAttrs loop over this list to show or hide every field, so a new property
     * needs an entry here, and its caption comes from the bundle key
     * AttributePropertiesPanel.<id>.
     */
    private static final List<String> propertyIds = Arrays.asList(
            "name", "mappingType", "type", "length", "conversionType", "numberFormat", "decimalSep", "groupSep", "currencyValue",
            "cardinality", "readOnly", "mandatory", "unique", "transient", "createField", "metaPropertyRelatedProperties",
            "onDelete", "onDeleteInverse", "fetchType", "lookupType", "lookupActions", "collectionType",
            "owner", "orderBy", "joinTable.name", "joinTable.joinColumn.name", "joinTable.inverseJoinColumn.name",
            "mappedBy", "column", "precision", "scale", "columnDefinition");

    /**
     * Becomes true only as the constructor's last step. Several actions test it so that values
     * such as owner = true, mappedBy = null, length = 255 or onDelete = CASCADE are forced only by
     * later user changes, not while the fields are being created and wired.
     */
    boolean initCompleted;
    /**
     * Attribute name at the time the panel was opened; CaptionMessageAction uses it to load the
     * localized message still stored under the old name after a rename.
     */
    final String initAttrName;
    /**
     * True when the panel creates an attribute rather than editing one. It leaves out the bean
     * validation layout, the go-to action and the bean validation and mandatory actions.
     */
    boolean isNewAttr;

    /**
     * Snapshot of the attribute's values before the latest change: type, mapping type,
     * cardinality, mappedBy, transient flag and join table. Actions compare a new value with it to
     * see whether something really changed, and then update it.
     */
    protected EntityAttributeModel attributePrev = new EntityAttributeModel();
    /**
     * Panel-level listeners that every field created by the factory notifies, without arguments,
     * after any value change. The linked set keeps registration order and ignores a listener that
     * is added twice.
     */
    Set<ValueChangeListener> fieldListeners = new LinkedHashSet<>();
    /**
     * Single instance shared by the type field and MappingChangeAction, so the action can be found
     * again by its id goTo and removed or added back.
     */
    GoToRelatedAction goToRelatedAction = new GoToRelatedAction(this);

    /**
     * The order of the steps matters. props must be assigned before setItemDataSource, because the
     * field factory calls panel.props.setVisibleField while it creates fields. The integer
     * converters can only be set once the precision and scale fields exist. Mapping types and the
     * type list are loaded before the actions are registered, and initCompleted becomes true last.
     */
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

        // The factory holds the panel, not the form, and reaches the form through panel.props,
        // which is assigned on the next line.
        FormFieldFactory fieldFactory = new FormFieldFactory(this);
        props = new AttributeForm(this, fieldFactory);
        ((MarginHandler) props.getLayout()).setMargin(true);

        // Validation markers stay hidden both while editing and on commit; errors reach the caller
        // as the exceptions that commit throws.
        props.setValidationVisible(false);
        props.setValidationVisibleOnCommit(false);
        // Binding creates one field per id through the factory, so every id in propertyIds has a
        // field after this call.
        props.setItemDataSource(attributeItem, propertyIds);

        ((TextField) props.getField("precision")).setConverter(new StringToIntegerConverter());
        ((TextField) props.getField("scale")).setConverter(new StringToIntegerConverter());

        // Immediate, unbuffered mode writes each field change straight into the bean, and the
        // actions rely on that when they read attributeItem properties right after a change.
        props.setImmediate(true);
        props.setBuffered(false);

        initMappingTypes();
        initPropertiesTable();

        // Actions are registered in two passes, with the form's own property actions initialised
        // between them.
        initDynamicActions(props);
        props.initPropertiesActions();

        postInitDynamicActions(props);

        props.setSizeFull();
        addComponent(props);
        this.setSizeFull();
        setStyleName("light-bg");

        // Only existing attributes get the bean validation layout; for new ones it stays null, and
        // every use checks for null.
        if (!isNewAttr) {
            beanValidationLayout = new BeanValidationLayout(attributeItem.getBean(), entity, mainUi);
            addComponent(beanValidationLayout);
        }

        initCompleted = true;
    }

    /**
     * For a transient attribute, or any attribute of a non-persistent entity, cuts the form down
     * to a whitelist: name, type, readOnly, mappingType, mandatory, createField and related
     * properties. It adds transient for persistent entities, collectionType for associations whose
     * type allows the transient flag, and lookupType, plus lookupActions once a lookup type is
     * chosen, for to-one associations. Every other field is hidden and made optional, so hidden
     * fields cannot block a commit.
     */
    final void initTransientForm() {
        if (!isTransientField()) return;

        EntityAttribute.MappingType type = (EntityAttribute.MappingType) props.getField("mappingType").getValue();

        List<String> fields = new ArrayList<>(Arrays.asList("name", "type", "readOnly", "mappingType", "mandatory", "createField", "metaPropertyRelatedProperties"));
        Datatype selectedType = (Datatype) props.getField("type").getValue();
        boolean transientEnabled = isEnabledTransientField(selectedType);
        // The transient checkbox is listed only for persistent entities, and it is disabled when
        // isEnabledTransientField rejects the chosen type, which happens only for an entity type
        // in another data store.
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
            // A null cardinality adds neither lookup field, and to-many cardinalities never get
            // lookup fields.
            if (cardinality != null && !cardinality.isMany()) {
                fields.add("lookupType");
                if (props.getField("lookupType").getValue() != null) {
                    fields.add("lookupActions");
                }
            }
        }

        // Hidden fields lose their required flag as well as their visibility; for example, column
        // stops being required as soon as the attribute becomes transient.
        for (String field : propertyIds) {
            Field mField = props.getField(field);
            if (fields.contains(field)) {
                props.setVisibleField(mField, true);
            } else {
                mField.setRequired(false);
                props.setVisibleField(mField, false);
            }
        }
    }

    /**
     * Reads the bean's mapsId flag each time it is called; initDynamicActions reads it once, when
     * the actions are built.
     */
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
     * Resets the form to a plain persistent attribute. name, type, mappingType and column become
     * visible and required; readOnly, mandatory, unique, transient, length, columnDefinition and
     * conversionType become visible; every other field is hidden. The values become DATATYPE,
     * String and length 255. TransientAction calls this when the transient flag is cleared again.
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

    /**
     * Rebuilds the mappedBy choices only for a self-referencing attribute each time the panel is
     * activated, because those choices come from actualAttrs. Other attributes keep the list built
     * when their type, cardinality or owner flag last changed.
     */
    public void activate() {
        EntityAttribute attribute = attributeItem.getBean();
        if (referencesItself(attribute)) {
            initMappedBy(attribute.getType(), props);
        }
    }

    /**
     * Fills the type picker with the types allowed for the current mapping type. The current value
     * stays selectable even when it is not among them: it is appended to the items and selected
     * again, so opening an existing attribute never drops its type.
     */
    final void initTypes() {
        List<? extends Datatype> loadedTypes = loadTypes();
        LookupPickerField mField = (LookupPickerField) props.getField("type");
        Datatype currentType = (Datatype) mField.getValue();
        // containers holds every type being offered, so addTypeItem can see whether two enums
        // share a class name.
        List<Datatype> containers = new ArrayList<>(loadedTypes);
        for (Datatype datatype : loadedTypes) {
            addTypeItem(mField, datatype, containers);
        }
        if (currentType != null && !mField.containsId(currentType)) {
            containers.add(currentType);
            addTypeItem(mField, currentType, containers);
        }
        mField.setValue(currentType);
    }

    /**
     * addItem returns null when the datatype is already an item, so captions are set only for
     * newly added items. An enum is captioned by its class name unless another entry in containers
     * has the same class name; then its toString form is used. For example, two enums named Status
     * in different packages both get the toString form.
     */
    final void addTypeItem(LookupPickerField mField, Datatype datatype, List<Datatype> containers) {
        Object item = mField.addItem(datatype);
        if (item != null) {
            String caption;
            if (datatype instanceof com.telsaria.studio.backend.model.Enum) {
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

    /**
     * Runs checks that the field validators cannot express, then commits the form. For the ORACLE
     * and POSTGRES db types, an owning MANY_TO_MANY entity attribute must have a join table name
     * and both join column names within 30 or 63 characters; a 40-character table name passes on
     * POSTGRES and fails on ORACLE. A decimal or group separator requires a number format. Each
     * failure throws Validator.InvalidValueException with a localized message.
     */
    public void commit() {
        EntityAttribute attribute = attributeItem.getBean();
        if (attribute.getType() instanceof Entity) {
            Cardinality cardinality = attribute.getCardinality();
            DbType dbType = studioProject.getMainDbProperties().getType();
            if ((dbType == DbType.ORACLE || dbType == DbType.POSTGRES)
                    && cardinality == Cardinality.MANY_TO_MANY && attribute.isOwner()) {
                int maxLength = dbType == DbType.ORACLE ? 30 : 63;
                String dbName = dbType.getCaption();
                // nullToEmpty makes a missing name count as length 0, so only names that are
                // present can fail the limit.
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
        if ((StringUtils.isNotBlank(attribute.getDecimalSep())
                || StringUtils.isNotBlank(attribute.getGroupSep()))
                && StringUtils.isBlank(attribute.getNumberFormat())) {
            throw new Validator.InvalidValueException(
                    EntityResourceBundle.message("AttributePropertiesPanel.numberFormatIsRequired", attribute.getName()));
        }

        // The bean validation layout commits only after the form's commit has returned without an
        // exception.
        props.commit();

        if (beanValidationLayout != null) {
            beanValidationLayout.commit();
        }
    }

    /**
     * True only for an entity-typed attribute whose type has the same fully qualified name as the
     * edited entity, such as a parent attribute of type Category on Category.
     */
    public boolean referencesItself(EntityAttribute attribute) {
        return attribute.getType() instanceof Entity &&
                attribute.getType().getFqn().equals(entity.getFqn());
    }

    /**
     * Offers to create an id attribute only when the referenced entity and the edited entity both
     * name a data store and the two names differ; a blank name on either side counts as the same
     * store. The first option, YES at index 0, opens initFormPersistRelatedId.
     */
    public void checkPersistRelatedId() {
        EntityAttribute attribute = attributeItem.getBean();
        if (!(attribute.getType() instanceof Entity)) return;

        Entity attrEntity = (Entity) attribute.getType();

        if (StringUtils.isBlank(attrEntity.getDataStoreName()) || StringUtils.isBlank(entity.getDataStoreName()) ||
                attrEntity.getDataStoreName().equals(entity.getDataStoreName())) return;

        String title = EntityResourceBundle.message("AttributePropertiesPanel.persistRelatedId.title");
        String message = EntityResourceBundle.message("AttributePropertiesPanel.persistRelatedId.msg");

        OptionsDialog.show(mainUi, title, message,
                new String[]{
                        MainResourceBundle.message(MainResourceBundle.Common.YES),
                        MainResourceBundle.message(MainResourceBundle.Common.NO)},
                actionId -> {
                    if (actionId == 0) { //YES
                        initFormPersistRelatedId(attribute, attrEntity);
                    }
                }).focus();
    }

    /**
     * Offers to create the other side only for an owning ASSOCIATION with MANY_TO_MANY or
     * ONE_TO_ONE cardinality that points at another entity which is not a BaseEntity, from an
     * entity that is neither embeddable nor a mapped superclass, and only while
     * getInverseAttribute finds nothing. Cardinality and type are captured before the dialog
     * opens, so the listener uses the values seen at that moment.
     */
    public void checkInverse() {
        EntityAttribute attribute = attributeItem.getBean();
        if (!(attribute.getType() instanceof Entity) || referencesItself(attribute)) return;

        Cardinality cardinality = attribute.getCardinality();
        Datatype attributeType = attribute.getType();

        if (attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION &&
                (cardinality == Cardinality.MANY_TO_MANY || cardinality == Cardinality.ONE_TO_ONE) &&
                attribute.isOwner() && !(attribute.getType() instanceof BaseEntity) &&
                !entity.isEmbeddable() && !entity.isMappedSuperclass()) {

            Entity attrEntity = (Entity) attribute.getType();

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
                    new OptionsDialog.Listener() {
                        @Override
                        public void onClose(int actionId) {
                            if (actionId == 0) { //YES
                                initFormInverseAttr(cardinality, attributeType, attribute, attrEntity);
                            }
                        }
                    });
        }
    }

    /**
     * Builds a system-level DATATYPE attribute named after the reference plus Id, for example
     * customer gives customerId. Its type follows the target's id type: UUID, String, Integer or
     * Long, or, for EMBEDDED, an EMBEDDED attribute of the target's composite key type with
     * generated attribute overrides. A null id type falls back to UUID, which the guard allows
     * only for non-persistent targets. Any other case shows a notification and creates nothing.
     */
    private void initFormPersistRelatedId(EntityAttribute attribute, Entity attrEntity) {
        IdType idType = IdTypeHelper.getIdType(attrEntity);

        if ((idType != null && idType != IdType.UNKNOWN) || attrEntity.isNonPersistent()) {
            EntityAttributeModel a = new EntityAttributeModel();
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
                a.setType(attrEntity.getCompKeyType());
                a.setMappingType(EntityAttribute.MappingType.EMBEDDED);
                a.getAttributeOverrides().putAll(generateAttributeOverrides(a));
            }
            // The column is generated only after the type and mapping type are final, because the
            // EMBEDDED branch changes both.
            a.setColumn(EntityDesignHelper.generateAttributeColumnName(a));
            a.setSystemLevel(true);

            String attrCaption = EntityResourceBundle.message("CreateAttributeWindow.createPersistRelatedIdAttribute");

            CreateAttributeWindow createAttrWindow = new CreateAttributeWindow(
                    mainUi, project, messageLoader, entity, a, attrCaption, true, newAttrs, actualAttrs);
            createAttrWindow.setAddAttributeToEditedEntityHandler(addAttributeToEditedEntityHandler);
            // Mapping type and type are derived from the target's id and are locked in the window;
            // the transient option is hidden.
            createAttrWindow.setReadOnly(Arrays.asList("mappingType", "type"), true);
            createAttrWindow.setVisibleField("transient", false);
            // Once the window is committed, the close listener records the new attribute's name in
            // this reference's related properties.
            createAttrWindow.addCloseListener(new PersistRelatedIdAttrCloseListener(this, attribute));
            // Switches off the inverse-attribute check in the nested window.
            createAttrWindow.setCheckInverseAttributeEnabled(false);
            createAttrWindow.setModal(true);
            mainUi.addWindow(createAttrWindow);
            createAttrWindow.focus();
        } else {
            CubaNotificationsManager.showNotification("Unable define id type of '" + attrEntity + "' entity");
        }
    }

    /**
     * Prepares the attribute for the other entity. It is named after the edited entity's class
     * with a lower-case first letter, pluralized for MANY_TO_MANY, and keeps this side's
     * cardinality. When this side owns a MANY_TO_MANY with a real join table, the new attribute
     * gets a copy of that join table with the join and inverse join columns swapped and is marked
     * owner; otherwise it is mapped by this attribute's name.
     */
    final void initFormInverseAttr(EntityAttribute.Cardinality cardinality,
                             Datatype attributeType, EntityAttribute attribute, Entity attrEntity) {
        String attrName = lowerCaseFirst(entity.getClassName());

        // Only MANY_TO_MANY names are pluralized, so a ONE_TO_ONE from Order gives order.
        if (cardinality == Cardinality.MANY_TO_MANY) {
            attrName = StudioUtils.pluralForm(attrName, project);
        }

        MappingType mappingType = EntityAttribute.MappingType.ASSOCIATION;
        // JoinTable.NULL_ANNOTATION marks an attribute without a join table; an identity
        // comparison is enough because it is a single shared value.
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
        // Every relationship field that was derived from this side is read-only in the window,
        // leaving the name and the remaining options editable.
        createAttrWindow.setReadOnly(Arrays.asList("mappingType", "cardinality", "type", "owner", "mappedBy",
                "joinTable.name", "joinTable.joinColumn.name", "joinTable.inverseJoinColumn.name"), true);
        createAttrWindow.setVisibleField("transient", false);
        // The close listener adds the committed attribute to attrEntity and refreshes this panel's
        // mappedBy and type lists.
        createAttrWindow.addCloseListener(new InverseAttributeWindowCloseListener(this, entity, attrEntity));
        createAttrWindow.setCheckInverseAttributeEnabled(false);
        createAttrWindow.setModal(true);
        mainUi.addWindow(createAttrWindow);
        createAttrWindow.focus();
    }

    /**
     * Lower-cases only the first character of names longer than one character, so OrderLine gives
     * orderLine. A one-character name is lower-cased entirely, and an empty name is returned
     * unchanged.
     */
    private String lowerCaseFirst(String in) {
        return in.length() > 1 ?
                Character.toLowerCase(in.charAt(0)) + in.substring(1) : in.toLowerCase();
    }

    public void setReadOnly(Object id, boolean readOnly) {
        props.getField(id).setReadOnly(readOnly);
    }

    /**
     * Applies readOnly through setReadOnly to every property id of the bound item, so each of
     * those ids must have a field.
     */
    public void setPropsFormReadOnly(boolean readOnly) {
        props.getItemPropertyIds().stream().forEach(propertyId -> setReadOnly(propertyId, readOnly));
    }

    /**
     * Ids the form has no field for are ignored.
     */
    public void setVisibleField(Object propertyId, boolean visible) {
        Field field = props.getField(propertyId);
        if (field != null) {
            props.setVisibleField(field, visible);
        }
    }

    /**
     * Each addAction pairs a trigger property id with a PropertyAction. Most come from
     * PropertyActions.enable, disable and setValue with a trigger value; the nested conditional
     * and set-if-null actions add a second condition or fill only empty fields. Together they
     * encode which fields apply to each mapping type and cardinality. For example, switching to
     * EMBEDDED hides cardinality, column and length, and forces transient to false.
     */
    private void initDynamicActions(DynamicForm props) {
        props.addAction("mappingType", enable(DATATYPE, "column", props, true));
        props.addAction("mappingType", enable(DATATYPE, "columnDefinition", props, false));
        props.addAction("mappingType", enable(DATATYPE, "transient", props, false));
        props.addAction("mappingType", disable(DATATYPE, "cardinality", props, true));
        props.addAction("mappingType", disable(DATATYPE, "onDeleteInverse", props, true));

        // isMapsIdAttr is evaluated once here, so whether the column is required for ASSOCIATION,
        // MANY_TO_ONE and owning ONE_TO_ONE follows the bean's mapsId flag at construction time.
        props.addAction("mappingType", enable(ASSOCIATION, "column", props, !isMapsIdAttr()));
        props.addAction("mappingType", enable(ASSOCIATION, "columnDefinition", props, false));
        // conditionalDisable reads the bean's current cardinality, so these run only when the
        // mapping changes to ASSOCIATION while ONE_TO_MANY is already chosen, and they then hide
        // the column fields that the line above showed.
        props.addAction("mappingType", conditionalDisable(ASSOCIATION, "cardinality", ONE_TO_MANY, "column", true));
        props.addAction("mappingType", conditionalDisable(ASSOCIATION, "cardinality", ONE_TO_MANY, "columnDefinition", true));

        props.addAction("mappingType", enable(ASSOCIATION, "onDeleteInverse", props));
        props.addAction("mappingType", enable(ASSOCIATION, "cardinality", props, true, false));
        props.addAction("mappingType", enable(ASSOCIATION, "transient", props, false));
        props.addAction("mappingType", disable(ASSOCIATION, "fetchType", props, false));
        props.addAction("mappingType", disable(ASSOCIATION, "length", props, true));

        props.addAction("mappingType", enable(COMPOSITION, "onDeleteInverse", props));
        // For COMPOSITION, collectionType is shown only while the cardinality is MANY_TO_ONE.
        props.addAction("mappingType", conditionalEnable(COMPOSITION, "cardinality", Cardinality.MANY_TO_ONE, "collectionType", false));
        props.addAction("mappingType", new MappingCardinalityListFillAction(this)); //enable/disable ONE_TO_MANY for the Composition mapping
        props.addAction("mappingType", enable(COMPOSITION, "cardinality", props, true, false));
        props.addAction("mappingType", conditionalEnable(COMPOSITION, "cardinality", Cardinality.MANY_TO_ONE, "mappedBy", true));
        props.addAction("mappingType", conditionalDisable(COMPOSITION, "cardinality", ONE_TO_MANY, "column", true));
        props.addAction("mappingType", conditionalDisable(COMPOSITION, "cardinality", ONE_TO_MANY, "columnDefinition", true));

        props.addAction("mappingType", disable(COMPOSITION, "fetchType", props, false));
        props.addAction("mappingType", disable(COMPOSITION, "length", props, true));
        props.addAction("mappingType", disable(COMPOSITION, "transient", props, false));
        // Compositions and embedded attributes are never transient: the checkbox is disabled and
        // its value forced to false.
        props.addAction("mappingType", setValue(COMPOSITION, "transient", false, props));

        // ENUM behaves like DATATYPE for column fields but has no length, cardinality,
        // onDeleteInverse or collection type.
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

        // These three do more than toggle fields: they default the fetch type, update onDelete and
        // the go-to action, and decide whether unique is shown.
        props.addAction("mappingType", new MappingFetchTypeChangeAction(this));
        props.addAction("mappingType", new MappingChangeAction(this));
        props.addAction("mappingType", new UpdateUniqueVisibleAction(this));

        // mappedBy is offered for to-many and ONE_TO_ONE cardinalities and hidden for MANY_TO_ONE
        // and for no cardinality; the owner-based conditional actions further down hide it again
        // for an owning ONE_TO_ONE or an owning MANY_TO_MANY.
        props.addAction("cardinality", enable(Cardinality.ONE_TO_MANY, "mappedBy", props, true));
        props.addAction("cardinality", enable(Cardinality.MANY_TO_MANY, "mappedBy", props, true));
        props.addAction("cardinality", enable(Cardinality.ONE_TO_ONE, "mappedBy", props));
        props.addAction("cardinality", disable(Cardinality.MANY_TO_ONE, "mappedBy", props, true));
        props.addAction("cardinality", disable(null, "mappedBy", props, true));

        props.addAction("cardinality", enable(Cardinality.MANY_TO_MANY, "collectionType", props, true));
        props.addAction("cardinality", enable(Cardinality.ONE_TO_MANY, "collectionType", props, true));
        // A to-many attribute starts with List as its collection type, but a collection type that
        // is already chosen is kept.
        props.addAction("cardinality", setValueIfNull(Cardinality.MANY_TO_MANY, "collectionType", CollectionDatatype.List, props));
        props.addAction("cardinality", setValueIfNull(Cardinality.ONE_TO_MANY, "collectionType", CollectionDatatype.List, props));

        // To-many cardinalities hide the column fields; MANY_TO_ONE shows them again, with the
        // same mapsId rule as for ASSOCIATION.
        props.addAction("cardinality", disable(Cardinality.MANY_TO_MANY, "column", props, true));
        props.addAction("cardinality", disable(Cardinality.MANY_TO_MANY, "columnDefinition", props, true));
        props.addAction("cardinality", disable(Cardinality.ONE_TO_MANY, "column", props, true));
        props.addAction("cardinality", disable(Cardinality.ONE_TO_MANY, "columnDefinition", props, true));
        props.addAction("cardinality", enable(Cardinality.MANY_TO_ONE, "column", props, !isMapsIdAttr()));
        props.addAction("cardinality", enable(Cardinality.MANY_TO_ONE, "columnDefinition", props, false));
        props.addAction("cardinality", disable(Cardinality.MANY_TO_ONE, "collectionType", props, true));
        props.addAction("cardinality", disable(Cardinality.ONE_TO_ONE, "collectionType", props, true));

        props.addAction("cardinality", new CardinalityChangeAction(this));
        props.addAction("cardinality", new UpdateUniqueVisibleAction(this));

        // A to-many attribute cannot be mandatory: the checkbox is disabled and set to false. A
        // to-one or missing cardinality enables it again.
        props.addAction("cardinality", disable(MANY_TO_MANY, "mandatory", props, false));
        props.addAction("cardinality", disable(ONE_TO_MANY, "mandatory", props, false));
        props.addAction("cardinality", setValue(MANY_TO_MANY, "mandatory", false, props));
        props.addAction("cardinality", setValue(ONE_TO_MANY, "mandatory", false, props));
        props.addAction("cardinality", enable(MANY_TO_ONE, "mandatory", props));
        props.addAction("cardinality", enable(ONE_TO_ONE, "mandatory", props));
        props.addAction("cardinality", enable(null, "mandatory", props));

        // EMBEDDED disables mandatory without changing its value, while DATATYPE and ENUM enable
        // it.
        props.addAction("mappingType", disable(EMBEDDED, "mandatory", props, false));
        props.addAction("mappingType", enable(DATATYPE, "mandatory", props));
        props.addAction("mappingType", enable(ENUM, "mandatory", props));

        // owner is shown only for MANY_TO_MANY and ONE_TO_ONE.
        props.addAction("cardinality", enable(MANY_TO_MANY, "owner", props, false));
        props.addAction("cardinality", enable(ONE_TO_ONE, "owner", props, false));
        props.addAction("cardinality", disable(ONE_TO_MANY, "owner", props, true));
        props.addAction("cardinality", disable(MANY_TO_ONE, "owner", props, true));
        props.addAction("cardinality", disable(null, "owner", props, false));

        // lookupActions is enabled once a lookup type is chosen and disabled when the lookup type
        // is cleared.
        props.addAction("lookupType", enable(LookupType.DROPDOWN, "lookupActions", props, false));
        props.addAction("lookupType", enable(LookupType.SCREEN, "lookupActions", props, false));
        props.addAction("lookupType", disable(null, "lookupActions", props, false));

        props.addAction("type", new ConversionTypeAction(this));

        // For ONE_TO_ONE the owner flag decides the side: the owner keeps the column and hides
        // mappedBy, and the non-owner shows a required mappedBy and hides the column. The matching
        // actions registered on owner below keep this true when the owner flag changes rather than
        // the cardinality.
        props.addAction("cardinality", conditionalEnable(Cardinality.ONE_TO_ONE, "owner", true, "column", !isMapsIdAttr()));
        props.addAction("cardinality", conditionalEnable(Cardinality.ONE_TO_ONE, "owner", true, "columnDefinition", false));
        props.addAction("cardinality", conditionalDisable(Cardinality.ONE_TO_ONE, "owner", true, "mappedBy", true));

        props.addAction("cardinality", conditionalEnable(Cardinality.ONE_TO_ONE, "owner", false, "mappedBy", true));
        props.addAction("cardinality", conditionalDisable(Cardinality.ONE_TO_ONE, "owner", false, "column", true));
        props.addAction("cardinality", conditionalDisable(Cardinality.ONE_TO_ONE, "owner", false, "columnDefinition", true));

        // An owning MANY_TO_MANY never uses mappedBy; it is hidden and cleared.
        props.addAction("cardinality", conditionalDisable(Cardinality.MANY_TO_MANY, "owner", true, "mappedBy", true));
        props.addAction("cardinality", new OwnerSelectionAction(this));
        props.addAction("cardinality", new BidirectionalMappingAction(this, props));
        props.addAction("cardinality", new LookupTypeAction(this));

        props.addAction("fetchType", enable(EntityAttribute.FetchType.EAGER, "fetchType", props));

        props.addAction("owner", conditionalEnable(true, "cardinality", ONE_TO_ONE, "column", !isMapsIdAttr()));
        props.addAction("owner", conditionalEnable(true, "cardinality", ONE_TO_ONE, "columnDefinition", false));
        props.addAction("owner", conditionalDisable(true, "cardinality", ONE_TO_ONE, "mappedBy", true));

        props.addAction("owner", conditionalEnable(false, "cardinality", ONE_TO_ONE, "mappedBy", true));
        props.addAction("owner", conditionalDisable(false, "cardinality", ONE_TO_ONE, "column", true));
        props.addAction("owner", conditionalDisable(false, "cardinality", ONE_TO_ONE, "columnDefinition", true));
        props.addAction("owner", new OwnerChangeAction(this));
        props.addAction("owner", new UpdateUniqueVisibleAction(this));

        // Type changes run owner selection before TypeChangedAction, which reads the owner flag
        // for join table fields.
        props.addAction("collectionType", new CollectionChangeAction(this, props));
        props.addAction("type", new OwnerSelectionAction(this));
        props.addAction("type", new TypeChangedAction(this, props));

        // length is enabled for String types; TypeChangedAction decides its visibility and
        // default.
        props.addAction("type", enable(Datatypes.BasicDatatype.String, "length", props, false));
        props.addAction("type", new MappingTransientAction(this));

        props.addAction("transient", new TransientAction(this));
        props.addAction("mappingType", new MappingTransientAction(this));

        // These actions feed the bean validation layout and its NotNull handling, which exist only
        // when an attribute is being edited, not created.
        if (!isNewAttr) {
            props.addAction("type", new BeanValidationAction(this));
            props.addAction("collectionType", new BeanValidationAction(this));
            props.addAction("mandatory", new MandatoryToNotNullAction(this));
        }

        // The createField flag decides whether readOnly can be edited.
        props.addAction("createField", new CreateFieldAction(this));
    }

    /**
     * Registered after props.initPropertiesActions. These add the side effects: reloading type
     * lists, regenerating column names, attribute overrides, join columns and join table defaults,
     * adjusting composition cardinalities, rewriting the entity's name pattern, and the unique and
     * duplicate-column checks.
     */
    private void postInitDynamicActions(DynamicForm props) {
        //Multiple parent actions
        this.props.addAction("mappingType", new TypesReloadAction(this, "mappingType"));
        this.props.addAction("owner", new TypesReloadAction(this, "owner"));

        // The column is regenerated whenever the name, mapping type, cardinality or owner changes,
        // so a hand-edited column name is replaced on the next such change unless the attribute is
        // transient or the entity is imported.
        props.addAction("mappingType", new ColumnNameGenerateAction(this));
        // DATATYPE and ENUM attributes carry no cardinality, so it is cleared.
        props.addAction("mappingType", setValue(DATATYPE, "cardinality", null, props));

        props.addAction("mappingType", setValue(ENUM, "cardinality", null, props));
        props.addAction("mappingType", disable(DATATYPE, "collectionType", props, true));
        props.addAction("mappingType", new AttributeOverridesAction(this));
        props.addAction("mappingType", new JoinColumnsAction(this));

        this.props.addAction("mappingType", new InitCompositionAction(this));

        props.addAction("name", new AttributeOverridesAction(this));
        props.addAction("name", new JoinColumnsAction(this));
        props.addAction("name", new ColumnNameGenerateAction(this));
        // The bean's name when the panel was built becomes the first previous name for the name
        // pattern rewrite.
        props.addAction("name", new NamePatternChangeAction(this, attributeItem.getBean().getName()));

        props.addAction("cardinality", new ColumnNameGenerateAction(this));
        props.addAction("cardinality", new JoinTableCardinalityAction(this));
        props.addAction("cardinality", new JoinColumnsAction(this));

        props.addAction("owner", new ColumnNameGenerateAction(this));

        props.addAction("type", new AttributeOverridesAction(this));
        props.addAction("type", new JoinColumnsAction(this));
        props.addAction("type", new JoinTableTypeAction(this));

        // On a soft-deletable entity with the MYSQL db type, checking unique is undone and
        // explained.
        this.props.addAction("unique", new UniqueChangeAction(this));
        // Each column change is compared with the other columns of the entity and produces
        // warnings only.
        this.props.addAction("column", new ColumnValidatorAction(this));
    }

    /**
     * Passes the current mandatory flag to the bean validation layout; it does nothing for new
     * attributes, which have no layout.
     */
    public void checkNotNullAnnotation() {
        if (beanValidationLayout != null) {
            beanValidationLayout.onMandatoryChange(attributeItem.getBean().isMandatory());
        }
    }

    /**
     * Shows column and columnDefinition only when the target entity has no composite key, the
     * cardinality is to-one or unset, the mapping is not EMBEDDED, and a ONE_TO_ONE is owned. The
     * column is required while it is visible, unless the attribute uses mapsId. For example, a
     * MANY_TO_ONE to an entity with a composite key hides both, and its join columns come from
     * generateJoinColumns instead.
     */
    final void updateVisibleColumnField(Entity entity, Form form) {
        Field columnField = form.getField("column");

        Cardinality card = (Cardinality) form.getItemProperty("cardinality").getValue();
        MappingType mapping = (MappingType) form.getItemProperty("mappingType").getValue();
        if (columnField != null) {
            boolean visible = entity.getCompKeyType() == null &&
                    (card == null || !card.isMany()) &&
                    (mapping != MappingType.EMBEDDED);

            // BooleanUtils.isFalse is true only for Boolean.FALSE, so a null owner flag does not
            // hide the column.
            if (card == Cardinality.ONE_TO_ONE &&
                    BooleanUtils.isFalse(((Boolean) form.getItemProperty("owner").getValue()))) {
                visible = false;
            }

            columnField.setRequired(visible && !isMapsIdAttr());
            props.setVisibleField(columnField, visible);

            Field columnDefField = form.getField("columnDefinition");
            props.setVisibleField(columnDefField, visible);
        }
    }

    /**
     * First enables unique and clears its tooltip, then disables it with an explanatory tooltip
     * when the parent entity is soft-deletable (isSoftDeleteEx) and uses JOINED inheritance. The
     * field factory passes the field it is creating, because that field is not yet registered in
     * props at that moment; other callers pass null.
     */
    public void changeParent(Entity parent, @Nullable Field unique) {
        Field uniqueField = null != unique ? unique :
                props.getField("unique");

        uniqueField.setEnabled(true);
        ((AbstractComponent) uniqueField).setDescription(null);

        if (parent != null
                && parent.isSoftDeleteEx()
                && EntityDesignHelper.getInheritanceType(parent) == InheritanceType.JOINED) {
            uniqueField.setEnabled(false);
            ((AbstractComponent) uniqueField).setDescription(EntityResourceBundle.message("AttributePropertiesPanel.disableUniqueField"));
        }
    }

    /**
     * onDelete applies only to ASSOCIATION and COMPOSITION attributes of soft-deletable entities;
     * in every other case it is hidden and cleared. A null newType means the mapping field's
     * current value. After construction, a COMPOSITION with no delete policy defaults to CASCADE.
     */
    public void changeSoftDelete(boolean softDelete, EntityAttribute.MappingType newType) {
        Field onDeleteField = props.getField("onDelete");
        if (newType == null) {
            newType = (EntityAttribute.MappingType) props.getField("mappingType").getValue();
        }
        if ((MappingType.ASSOCIATION == newType || MappingType.COMPOSITION == newType) && softDelete) {
            props.setVisibleField(onDeleteField, true);
            if (initCompleted && MappingType.COMPOSITION == newType && onDeleteField.getValue() == null) {
                FormHelper.setPropertyValue(onDeleteField, EntityAttribute.DeletePolicy.CASCADE);
            }
        } else {
            props.setVisibleField(onDeleteField, false);
            FormHelper.setPropertyValue(onDeleteField, null);
        }
    }

    /**
     * For non-embeddable entity types, shows onDeleteInverse unless the cardinality is
     * MANY_TO_MANY and the target is not soft-deletable; in that case it is hidden and cleared.
     * Non-entity types and embeddables leave the field untouched. A null type falls back to the
     * type field's value.
     */
    public void changeOnDeleteInverseField(Datatype type) {
        Datatype attributeType = type;
        if (attributeType == null) {
            attributeType = (Datatype) props.getField("type").getValue();
        }
        if (attributeType instanceof Entity && !((Entity) attributeType).isEmbeddable()) {
            ComboBox onDeleteInverseField = (ComboBox) props.getField("onDeleteInverse");
            boolean inverseParentSoftDeletion = ((Entity) attributeType).isSoftDeleteEx();
            EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality)
                    props.getField("cardinality").getValue();
            if (inverseParentSoftDeletion || cardinality != EntityAttribute.Cardinality.MANY_TO_MANY) {
                props.setVisibleField(onDeleteInverseField, true);
                // CASCADE is removed when the edited entity is soft-deletable but the target is
                // not; otherwise it is put back.
                handleOnDeleteOptions(onDeleteInverseField, entity.isSoftDeleteEx() && !inverseParentSoftDeletion);
            } else {
                props.setVisibleField(onDeleteInverseField, false);
                FormHelper.setPropertyValue(onDeleteInverseField, null);
            }
        }
    }

    /**
     * Puts CASCADE back at position 1 of the combo's container, right after the first option,
     * instead of appending it at the end.
     */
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
     * Every attribute of a non-persistent entity counts as transient, whatever the checkbox shows.
     */
    final boolean isTransientField() {
        Field field = props.getField("transient");
        return Boolean.TRUE.equals(field.getValue()) || entity.isNonPersistent();
    }

    /**
     * The transient flag may be cleared for non-entity types, embeddables, targets without a data
     * store name, any attribute of a non-persistent entity, and targets in the same data store.
     * Only a persistent entity's reference to an entity in another named store has to stay
     * transient.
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
     * Sentinel item put into the mappedBy list when no inverse candidate exists. Selecting it
     * makes MappedByValueChangeListener open a window that creates the inverse attribute, and
     * initMappedBy never selects it as a value.
     */
    static String CREATE_ITEM = "create inverse attribute ...";

    /**
     * Rebuilds the mappedBy choices from the target's attributes whose type is the edited entity
     * and whose cardinality mirrors this one. For a self-reference the candidates come from
     * actualAttrs, leaving out this attribute. A single candidate is preselected; none gives
     * CREATE_ITEM unless the target is a BaseEntity. The previous value is added back if it is no
     * longer listed, so it is not lost. The method does nothing when the field is hidden or the
     * type is not an entity.
     */
    final void initMappedBy(Datatype datatype, Form attributePropertiesPanel) {
        AbstractSelect mappedBySelect = (AbstractSelect) attributePropertiesPanel.getField("mappedBy");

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
                // Matching is by fully qualified name of the candidate's type, so a ONE_TO_MANY
                // from Order to OrderLine finds the MANY_TO_ONE order attributes of OrderLine.
                if (entity.getFqn().equals(a.getType().getFqn()) && cardinality != null && cardinality.equals(needCardinality)) {
                    filteredAttributes.add(a.getName());
                }
            }

            if (filteredAttributes.isEmpty() && !(datatype instanceof BaseEntity)) {
                filteredAttributes.add(CREATE_ITEM);
            } else if (filteredAttributes.size() == 1 && mappedBySelect.isVisible()) { //size == 1
                currentValue = filteredAttributes.get(0);
            }
        } else {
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

        // Items are rebuilt from scratch, which also drops a CREATE_ITEM left from an earlier
        // call.
        mappedBySelect.removeAllItems();

        for (String s : filteredAttributes) {
            mappedBySelect.addItem(s);
        }

        // CREATE_ITEM is never written back as a value; only a real attribute name is selected
        // again.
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
     * Maps this side's cardinality to the one the mapped-by side must have: ONE_TO_MANY expects
     * MANY_TO_ONE, while ONE_TO_ONE and MANY_TO_MANY expect themselves. MANY_TO_ONE or no
     * cardinality gives null, which matches no attribute.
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
     * Chooses the type list for the current mapping type. DATATYPE gets basic and custom
     * datatypes; ASSOCIATION gets persistent non-embeddable entities of any store plus base
     * entities; COMPOSITION gets same-store entities without the edited entity and its ancestors;
     * EMBEDDED gets embeddables; ENUM gets enums. With no mapping type the list is empty.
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
            // Base entities are offered to a composition only when it is an owning ONE_TO_ONE or
            // has no cardinality yet; this is why TypesReloadAction also runs on owner changes for
            // COMPOSITION.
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

    /**
     * Walks getParent until it returns null, nearest parent first.
     */
    private List<Entity> getParentEntities() {
        List<Entity> parents = new ArrayList<>();
        Entity parent = entity.getParent();
        while (parent != null) {
            parents.add(parent);
            parent = parent.getParent();
        }
        return parents;
    }

    /**
     * Basic datatypes in enum order, followed by every custom datatype the datatype manager loads.
     */
    private List<Datatype> getDatatypeTypes() {
        List<Datatype> types = new ArrayList<>(Arrays.asList(Datatypes.BasicDatatype.values()));
        types.addAll(datatypeManager.loadAllCustomDatatypes());
        return types;
    }

    /**
     * Collects project entities in one of three ways: only embeddables; or persistent
     * non-embeddable entities in the edited entity's store (any store with anyDataStore) without a
     * complex composite key; and, for a transient attribute, non-persistent entities. They are
     * sorted, then suitable base-project entities, sorted separately, are appended. Base entities
     * are added only when not restricted to embeddables, when includeBaseEntities is set, and when
     * the edited entity is non-persistent or belongs to the main data store.
     */
    private List<Entity> getEntityTypes(boolean onlyEmbeddable, boolean anyDataStore, boolean includeBaseEntities) {
        List<Entity> types = new ArrayList<>();
        boolean isTransientField = isTransientField();
        // The loop variable hides the entity field, so the edited entity is reached through
        // this.entity inside the loop.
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

        // The result is sized up front and keeps project entities ahead of base entities.
        List<Entity> result = new ArrayList<>(types.size() + interestingBaseEntities.size());
        result.addAll(types);
        result.addAll(interestingBaseEntities);
        return result;
    }

    /**
     * True when the entity's composite key type has an attribute for which isClass holds; such
     * entities are left out of the entity type lists.
     */
    private boolean hasComplexCompositeKey(Entity entity) {
        Entity compositeType = entity.getCompKeyType();
        return compositeType != null &&
                compositeType.getAttributes().stream().anyMatch(EntityAttribute::isClass);
    }

    /**
     * A base entity qualifies when it is not embeddable, has a name, is not system-level in its
     * base project and is not non-persistent, and when it is persistent itself, has a persistent
     * parent, or the attribute is transient.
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
     * Enums of the project's main GLOBAL module come first, then enums of every base project's
     * Global module. Each group is sorted by fqn on its own, with null fqns first, so project and
     * base enums are never interleaved.
     */
    private List<com.telsaria.studio.backend.model.Enum> getEnumTypes() {
        Module globalModule = moduleManager.getModuleMain(CubaModule.GLOBAL);
        List<com.telsaria.studio.backend.model.Enum> enums = new ArrayList<>(studioProject.getEnums(globalModule));
        // The plug-in's Enum is not Comparable; the web model orders enums by qualified name.
        enums.sort(Comparator.comparing(Datatype::getFqn, Comparator.nullsFirst(Comparator.naturalOrder())));
        List<com.telsaria.studio.backend.model.Enum> baseEnums = new ArrayList<>();
        // The loop variable hides the project field only inside this loop.
        for (BaseProject project : studioProject.allBaseProjects()) {
            BaseModule.Global global = project.getModule(BaseModule.Global.class);
            baseEnums.addAll(project.getEnums(global));
        }
        baseEnums.sort(Comparator.comparing(Datatype::getFqn, Comparator.nullsFirst(Comparator.naturalOrder())));

        enums.addAll(baseEnums);
        return enums;
    }

    /**
     * True for a panel that creates an attribute, or when newAttrs holds an attribute with the
     * same name. It decides whether the name can be typed directly, whether the rename and
     * change-type actions appear, and whether columns are regenerated on imported entities.
     */
    final boolean isNewAttrInSource() {
        return isNewAttr || newAttrs.stream().anyMatch(attribute ->
                Objects.equals(attribute.getName(), attributeItem.getBean().getName()));
    }

    /**
     * Mapped superclasses and embeddables get only the TO_ONE_VALUES cardinalities; all other
     * entities get every Cardinality value.
     */
    final List<EntityAttribute.Cardinality> getCardinalityOptions() {
        List<EntityAttribute.Cardinality> cardinalityOptions = new ArrayList<>();
        if (entity.isMappedSuperclass() || entity.isEmbeddable()) {
            cardinalityOptions.addAll(Arrays.asList(EntityAttribute.Cardinality.TO_ONE_VALUES));
        } else {
            cardinalityOptions.addAll(Arrays.asList(EntityAttribute.Cardinality.values()));
        }
        return cardinalityOptions;
    }

    /**
     * For a target with a composite key, maps one join column per non-transient key attribute with
     * a non-blank column to that column upper-cased, prefixed by the attribute name in upper
     * underscore case. For example, attribute customer with key columns id and region gives
     * CUSTOMER_ID to ID and CUSTOMER_REGION to REGION. Without a composite key the map is empty.
     * The LinkedHashMap keeps the key attributes' order.
     */
    final LinkedHashMap<String, String> generateJoinColumns(EntityAttribute attr, Entity entity) {
        LinkedHashMap<String, String> res = new LinkedHashMap<>();

        if (entity.getCompKeyType() == null) {
            return res;
        }

        List<EntityAttribute> compKeyAttrs = entity.getCompKeyType().getAttributes().stream()
                                                   .filter(a -> !a.isTransient() && StringUtils.isNotBlank(a.getColumn()))
                                                   .collect(Collectors.toList());
        String attrName = attr.getName();

        for (EntityAttribute a : compKeyAttrs) {
            String transformedKey = a.getColumn().toUpperCase();
            String joinColumn = toUnderscore(attrName) + "_" + transformedKey;
            res.put(joinColumn, transformedKey);
        }

        return res;
    }

    /**
     * Entry point with empty prefixes for the top-level embedded attribute.
     */
    final Map<String, String> generateAttributeOverrides(EntityAttribute attr) {
        return generateAttributeOverrides(attr, "", "");
    }

    /**
     * Maps each persistent attribute path inside an embedded type to a column prefixed with the
     * names of the embedding attributes, recursing into nested embedded attributes. For example,
     * address of an embeddable holding city (column CITY) and an embedded geo holding lat (column
     * LAT) gives city to ADDRESS_CITY and geo.lat to ADDRESS_GEO_LAT. A missing or non-entity
     * type, or an empty name, gives an empty map.
     */
    private Map<String, String> generateAttributeOverrides(EntityAttribute attr, String prefixAttr, String prefixColumn) {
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

            // Non-persistent leaf attributes get no override; embedded attributes are not checked
            // here and are handled by the recursion below.
            if (!a.isEmbedded()) {
                if (!a.isPersistent()) {
                    continue;
                }
                res.put(attrName, entityPrefix + "_" + a.getColumn());
                continue;
            }

            Map<String, String> attrOverrides = generateAttributeOverrides(a, attrName, entityPrefix);
            res.putAll(attrOverrides);
        }
        return res;
    }

    /**
     * Guava CaseFormat conversion, so orderLine gives ORDER_LINE and a single word such as
     * customer gives CUSTOMER.
     */
    protected String toUnderscore(String camelCase) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, camelCase);
    }

    /**
     * Hides each field that exists. With clearValues it also sets the value to null, briefly
     * lifting read-only so that locked fields are cleared too, and then restores the previous
     * read-only state.
     */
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

            boolean wasReadOnly = field.isReadOnly();

            field.setReadOnly(false);
            FormHelper.setPropertyValue(field, null);
            field.setReadOnly(wasReadOnly);
        }
    }

    /**
     * Only makes the three join table fields visible; their values are set elsewhere.
     */
    final void enableJoinTableFields() {
        enableFields(Arrays.asList("joinTable.name", "joinTable.joinColumn.name", "joinTable.inverseJoinColumn.name"));
    }

    /**
     * Hides the three join table fields and clears them only when none of them holds the literal
     * text NULL; if any does, all three values are left as they are.
     */
    final void disableJoinTableFields() {
        disableFields(Arrays.asList("joinTable.name", "joinTable.joinColumn.name", "joinTable.inverseJoinColumn.name"),
                      !"NULL".equals(getSafeFieldValue("joinTable.name")) &&
                              !"NULL".equals(getSafeFieldValue("joinTable.joinColumn.name")) &&
                              !"NULL".equals(getSafeFieldValue("joinTable.inverseJoinColumn.name")));
    }

    /**
     * Returns null when the form has no such field, so callers can compare values without checking
     * the field for null.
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

    /**
     * The Focusable test is made on the bound item property, not on the field, so focus moves only
     * when that property object is itself focusable.
     */
    public void focusNameField() {
        Property itemProperty = props.getItemProperty("name");
        if (itemProperty instanceof Focusable) {
            ((Focusable) itemProperty).focus();
        }
    }

    /**
     * Handler passed to every CreateAttributeWindow opened from this panel;
     * PersistRelatedIdAttrCloseListener also uses it to add a created id attribute to the edited
     * entity.
     */
    public void setAddAttributeToEditedEntityHandler(AddAttributeToEditedEntityHandler addAttributeToEditedEntityHandler) {
        this.addAttributeToEditedEntityHandler = addAttributeToEditedEntityHandler;
    }

    /**
     * Fills the join table names for a MANY_TO_MANY to an entity. If the related attribute already
     * owns a real join table, its names are reused with the columns swapped. Otherwise the table
     * name is generated and the columns follow the class names: Order to Product gives ORDER_ID
     * and PRODUCT_ID, and a self-reference on Person gives PERSON_1_ID and PERSON_2_ID, so the two
     * columns differ.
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

        if (relatedAttr != null && relatedAttr.isOwner() && relatedAttr.getJoinTable() != JoinTable.NULL_ANNOTATION) {
            // reuse the join table of the owning side with swapped columns
            JoinTable joinTable = relatedAttr.getJoinTable();
            FormHelper.setPropertyValue(joinTableField, joinTable.getName());
            FormHelper.setPropertyValue(joinColumnField, joinTable.getInverseJoinColumn().getName());
            FormHelper.setPropertyValue(inverseJoinColumnField, joinTable.getJoinColumn().getName());
        } else {
            FormHelper.setPropertyValue(joinTableField,
                    EntityDesignHelper.generateJoinTableName(entity, attrEntity, studioProject));
            boolean selfReference = Objects.equals(entity.getFqn(), attrEntity.getFqn());
            FormHelper.setPropertyValue(joinColumnField,
                    String.format("%s%s_ID", toUnderscore(entity.getClassName()), selfReference ? "_1" : ""));
            FormHelper.setPropertyValue(inverseJoinColumnField,
                    String.format("%s%s_ID", toUnderscore(attrEntity.getClassName()), selfReference ? "_2" : ""));
        }
    }

    /**
     * Wraps ConditionalDisableAction; needConfirm is stored as its setNull flag, so true also
     * clears the hidden field.
     */
    private PropertyAction conditionalDisable(Object triggerValue, Object conditionPropertyId,
                                              Object conditionValue, Object targetPropertyId,
                                              Boolean needConfirm) {
        return new ConditionalDisableAction(this, triggerValue, conditionPropertyId, conditionValue, targetPropertyId, needConfirm);
    }

    /**
     * Wraps ConditionalEnableAction; the last argument becomes the target field's required flag.
     */
    private PropertyAction conditionalEnable(Object triggerValue, Object conditionPropertyId,
                                             Object conditionValue, Object targetPropertyId,
                                             Boolean needConfirm) {
        return new ConditionalEnableAction(this, triggerValue, conditionPropertyId, conditionValue, targetPropertyId, needConfirm);
    }

    /**
     * Wraps SetValueIfNullAction, which writes its value only into an empty target field.
     */
    private PropertyAction setValueIfNull(Object triggerValue, Object property, Object value, Form form) {
        return new SetValueIfNullAction(this, triggerValue, property, value, form);
    }

    /**
     * Limits the mapping choices. Mapped superclasses get valuesForMappedSuperClass; transient
     * attributes and embeddable entities get valuesForTransient, except that a transient reference
     * to an entity in another data store allows only ASSOCIATION; every other case gets all
     * values. Items are replaced, the previous value is kept when it is still allowed, and
     * otherwise DATATYPE is selected.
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

            // Data store names are compared with Objects.equals, so two null names count as the
            // same store here.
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

    /**
     * Adjusts the options when the entity's mapped-superclass flag changes. COMPOSITION is
     * removed, clearing the type first if it was chosen, or added back for non-transient
     * attributes of non-embeddable entities. Cardinalities lose ONE_TO_ONE, ONE_TO_MANY and
     * MANY_TO_MANY, or get back TO_ONE_VALUES for embeddables and all values otherwise; addItems
     * leaves existing items in place.
     */
    public void mappedSuperClassChange(boolean isMappedSuperClass) {
        // for EntityAttribute.MappingType
        AbstractSelect mappingField = (AbstractSelect) props.getField("mappingType");

        if (isMappedSuperClass) {
            if (mappingField.getValue() == EntityAttribute.MappingType.COMPOSITION) {
                props.getField("type").setValue(null);
            }
            mappingField.removeItem(EntityAttribute.MappingType.COMPOSITION);
        } else if (!isTransientField() && !entity.isEmbeddable()) {
            mappingField.addItem(EntityAttribute.MappingType.COMPOSITION);
        }

        // for cardinality
        AbstractSelect cardinality = (AbstractSelect) props.getField("cardinality");

        if (isMappedSuperClass) {
            cardinality.setReadOnly(false);
            cardinality.removeItem(EntityAttribute.Cardinality.ONE_TO_ONE);
            cardinality.removeItem(EntityAttribute.Cardinality.ONE_TO_MANY);
            cardinality.removeItem(EntityAttribute.Cardinality.MANY_TO_MANY);
        } else if (entity.isEmbeddable()) {
            cardinality.addItems(Arrays.asList(EntityAttribute.Cardinality.TO_ONE_VALUES));
        } else {
            cardinality.addItems(Arrays.asList(EntityAttribute.Cardinality.values()));
        }
    }

    /**
     * Listeners are called by every field's value change listener created in the factory.
     */
    public void addValueChangeListener(ValueChangeListener listener) {
        fieldListeners.add(listener);
    }

    public void removeAllValueChangeListener() {
        fieldListeners.clear();
    }

    /**
     * Options-dialog listener that, on the first option (index 0), opens the inverse-attribute
     * window with the cardinality, type, attribute and related entity captured when it was
     * created; it does the same job as the anonymous listener in checkInverse.
     */
    static class InverseAttributeDialogListener implements OptionsDialog.Listener {
        final EntityAttribute.Cardinality cardinality;
        final Datatype type;
        final EntityAttribute attribute;
        final Entity related;
        final AttributePropertiesPanel panel;

        InverseAttributeDialogListener(AttributePropertiesPanel panel,
                                   EntityAttribute.Cardinality cardinality,
                                   Datatype type, EntityAttribute attribute,
                                   Entity related) {
            this.panel = panel;
            this.cardinality = cardinality;
            this.type = type;
            this.attribute = attribute;
            this.related = related;
        }

        public void onClose(int exitCode) {
            if (exitCode == 0) {
                this.panel.initFormInverseAttr(this.cardinality,
                        this.type, this.attribute, this.related);
            }
        }
    }

    /**
     * Form that places most fields one per grid row but pairs precision with scale, and groupSep
     * with decimalSep, in shared TwinPropertyLayout rows. Attach, detach and visibility calls are
     * routed to the twin layout when it holds the field and to the grid otherwise.
     */
    static class AttributeForm extends PropertiesTable {
        private FormGridLayout mainLayout = new FormGridLayout();
        final AttributePropertiesPanel panel;

        public AttributeForm(AttributePropertiesPanel panel, AttributePropertiesPanel.FormFieldFactory fieldFactory) {
            super(fieldFactory);
            this.panel = panel;
            this.mainLayout.removeStyleName("form-grid-layout");
            this.setLayout(this.mainLayout);
        }

        /**
         * The first field of a pair creates the twin layout under its id, precisionScale or
         * groupDecimalSep, and adds it as a grid row; the partner field then finds it by id and
         * joins it as the second half.
         */
        protected void attachField(Object propertyId, Field field) {
            if (!"precision".equals(propertyId) && !"scale".equals(propertyId) && !"groupSep".equals(propertyId) && !"decimalSep".equals(propertyId)) {
                this.mainLayout.addField(field);
            } else {
                // precision/scale and the two separators are each placed together in a shared layout
                String id = !"precision".equals(propertyId) && !"scale".equals(propertyId) ? "groupDecimalSep" : "precisionScale";
                AttributePropertiesPanel.TwinPropertyLayout twinPropertyLayout = this.getTwinPropertyLayout(id);
                if (twinPropertyLayout == null) {
                    twinPropertyLayout = new AttributePropertiesPanel.TwinPropertyLayout(this.panel, id);
                    this.mainLayout.addComponentInRow(twinPropertyLayout, 1, 1);
                }

                twinPropertyLayout.addField(field);
            }
        }

        /**
         * Removal goes to the twin layout holding the field, falling back to the grid.
         */
        protected void detachField(Field field) {
            AttributePropertiesPanel.TwinPropertyLayout twinPropertyLayout = this.getTwinPropertyLayout(field);
            if (twinPropertyLayout != null) {
                twinPropertyLayout.removeFiled(field);
            } else {
                this.mainLayout.removeField(field);
            }

        }

        /**
         * Twin layouts also hide their whole row once both halves are hidden.
         */
        public void setVisibleField(Component field, boolean visible) {
            AttributePropertiesPanel.TwinPropertyLayout twinPropertyLayout = this.getTwinPropertyLayout(field);
            if (twinPropertyLayout != null) {
                twinPropertyLayout.setVisibleField(field, visible);
            } else {
                this.mainLayout.setVisibleField(field, visible);
            }

        }

        /**
         * Scans the grid's components in order and returns the first TwinPropertyLayout whose wrap
         * boxes contain the field. The inner loop skips components that are not twin layouts, and
         * the outer loop moves past twin layouts that do not hold the field. Null means the field
         * sits directly in the grid.
         */
        @Nullable
        private AttributePropertiesPanel.TwinPropertyLayout getTwinPropertyLayout(Component field) {
            Iterator iterator = this.mainLayout.iterator();

            Component component;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    component = (Component) iterator.next();
                } while (!(component instanceof AttributePropertiesPanel.TwinPropertyLayout));
            } while (((AttributePropertiesPanel.TwinPropertyLayout) component).getWrapBox(field) == null);

            return (AttributePropertiesPanel.TwinPropertyLayout) component;
        }

        /**
         * Same scan as above, matching twin layouts by id instead of by contained field.
         */
        @Nullable
        private AttributePropertiesPanel.TwinPropertyLayout getTwinPropertyLayout(String id) {
            Iterator iterator = this.mainLayout.iterator();

            Component component;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                component = (Component) iterator.next();
            } while (!(component instanceof AttributePropertiesPanel.TwinPropertyLayout) || !id.equals(((AttributePropertiesPanel.TwinPropertyLayout) component).getId()));

            return (AttributePropertiesPanel.TwinPropertyLayout) component;
        }
    }

    /**
     * Fired on mapping type, name and type changes, it rebuilds the bean's attribute overrides
     * from the current name and type.
     */
    static class AttributeOverridesAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        AttributeOverridesAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        public void fire(Property property) {
            EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) this.panel.attributeItem.getItemProperty("mappingType").getValue();
            EntityAttribute entityAttribute = (EntityAttribute) this.panel.attributeItem.getBean();
            // EMBEDDED replaces the map's contents with the generated overrides. Any
            // other mapping type empties the map.
            if (mappingType == EntityAttribute.MappingType.EMBEDDED) {
                entityAttribute.getAttributeOverrides().clear();
                entityAttribute.getAttributeOverrides().putAll(this.panel.generateAttributeOverrides(entityAttribute));
            } else {
                entityAttribute.getAttributeOverrides().clear();
            }

        }
    }

    /**
     * After construction, refreshes the bean validation layout when the type or collection type
     * changes; it has no effect for new attributes, which have no layout.
     */
    static class BeanValidationAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        BeanValidationAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        public void fire(Property property) {
            if (this.panel.initCompleted && this.panel.beanValidationLayout != null) {
                this.panel.beanValidationLayout.refresh();
            }

        }
    }

    /**
     * On a cardinality change of an existing attribute that referenced another entity, builds a
     * copy with the previous cardinality and mappedBy and asks whether a related attribute exists
     * for the old mapping. If one does, the delete dialog runs and its command reloads the types
     * and repeats the inverse check; otherwise checkInverse runs directly. It then records the new
     * cardinality and, for cardinalities that use mappedBy, clears mappedBy (after construction)
     * and rebuilds its choices.
     */
    static class BidirectionalMappingAction implements PropertyAction {
        private Form form;
        final AttributePropertiesPanel panel;

        BidirectionalMappingAction(AttributePropertiesPanel panel, Form form) {
            this.panel = panel;
            this.form = form;
        }

        public void fire(Property property) {
            EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) property.getValue();
            Datatype datatype;
            // attributePrev still holds the values from before this change, which is what the
            // related-attribute lookup needs.
            if (this.panel.attributePrev.getType() != null && this.panel.attributePrev.getType() instanceof Entity && !this.panel.referencesItself(this.panel.attributePrev) &&
                    !this.panel.isNewAttr) {
                EntityAttributeModel entityAttributeModel = new EntityAttributeModel((EntityAttribute) this.panel.attributeItem.getBean());
                entityAttributeModel.setCardinality(this.panel.attributePrev.getCardinality());
                entityAttributeModel.setMappedBy(this.panel.attributePrev.getMappedBy());
                if (this.panel.relatedAttributeRemover.isRelatedAttributeExists(this.panel.entity, entityAttributeModel)) {
                    this.panel.relatedAttributeRemover.showDeleteRelatedAttributeDialog(this.panel.entity, entityAttributeModel, new RelatedAttributeRemover.Command() {
                        public void execute() {
                            AttributePropertiesPanel.BidirectionalMappingAction.this.panel.initTypes();
                            AttributePropertiesPanel.BidirectionalMappingAction.this.panel.checkInverse();
                        }
                    });
                } else {
                    this.panel.checkInverse();
                }
            }

            // The new cardinality is stored only after the old one has been used above.
            this.panel.attributePrev.setCardinality(cardinality);
            if (EntityAttribute.Cardinality.ONE_TO_MANY.equals(cardinality) || EntityAttribute.Cardinality.MANY_TO_MANY.equals(cardinality) || EntityAttribute.Cardinality.ONE_TO_ONE.equals(cardinality)) {
                datatype = (Datatype) ((LookupPickerField) this.panel.props.getField("type")).getValue();
                if (this.panel.initCompleted) {
                    FormHelper.setPropertyValue(this.panel.props.getField("mappedBy"), null);
                }

                this.panel.initMappedBy(datatype, this.form);
            }

        }
    }

    /**
     * For a to-one cardinality of an entity type, updates the column field visibility; for every
     * change, including non-entity types, it updates onDeleteInverse.
     */
    static class CardinalityChangeAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        CardinalityChangeAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        public void fire(Property property) {
            EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) property.getValue();
            Object value = this.panel.props.getItemProperty("type").getValue();
            if (value instanceof Entity && (cardinality == EntityAttribute.Cardinality.MANY_TO_ONE || cardinality == EntityAttribute.Cardinality.ONE_TO_ONE)) {
                this.panel.updateVisibleColumnField((Entity) value, this.panel.props);
            }

            this.panel.changeOnDeleteInverseField((Datatype) value);
        }
    }

    /**
     * Type-picker action for attributes already in source. It posts work to the IDE application
     * thread, finds the Java field with the attribute's current name declared in the entity's PSI
     * class (inherited fields are not searched), and opens AttributeTypeMigrationDialog when the
     * field can be migrated. A missing class or file is logged; a missing field does nothing.
     */
    static class ChangeTypeAction extends LookupPickerField.Action {
        final AttributePropertiesPanel panel;

        public ChangeTypeAction(AttributePropertiesPanel panel) {
            super("change-type");
            this.panel = panel;
            this.setIcon(FontAwesome.EDIT);
            this.setDescription(EntityResourceBundle.message("AttributePropertiesPanel.smartRefactoring", new Object[0]));
        }

        protected void actionPerformed(Button.ClickEvent event, Object target) {
            final Object value = this.panel.props.getItemProperty("name").getValue();
            // The name is read from the form before posting, so the lookup uses the name shown
            // when the button was clicked.
            if (value instanceof String) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    final PsiClass entityPsiClass = this.panel.entityParser.getEntityPsiClass(this.panel.entity);
                    if (entityPsiClass == null) {
                        AttributePropertiesPanel.log.error("PisClass of entity '" + this.panel.entity.getFqn() + "' not found: ");
                    } else if (entityPsiClass.getContainingFile() == null) {
                        AttributePropertiesPanel.log.error("Containing file is null for: " + entityPsiClass.getQualifiedName());
                    } else {
                        final PsiField field = entityPsiClass.findFieldByName((String) value, false);
                        if (field != null) {
                            PsiElement[] elements = {field};
                            if (Util.canBeMigrated(elements)) {
                                AttributeTypeMigrationDialog dialog = new AttributeTypeMigrationDialog(this.panel.project, elements);
                                // Shows the dialog on the UI thread and waits for it to finish (kotlin-compiler's
                                // TransactionGuard has no submitTransactionAndWait: invokeAndWait runs it the same way).
                                ApplicationManager.getApplication().invokeAndWait(((RefactoringDialog)dialog)::show, ModalityState.defaultModalityState());
                            }
                        }

                    }
                });
            }

        }
    }

    /**
     * For persistent attributes, orderBy is shown only for List collections; other collection
     * types hide it and clear it. Transient attributes are left unchanged.
     */
    static class CollectionChangeAction implements PropertyAction {
        private Form form;
        final AttributePropertiesPanel panel;

        public CollectionChangeAction(AttributePropertiesPanel panel, Form form) {
            this.panel = panel;
            this.form = form;
        }

        public void fire(Property property) {
            if (!this.panel.isTransientField()) {
                Datatypes.CollectionDatatype newValue = (Datatypes.CollectionDatatype) property.getValue();
                Field orderByField = this.form.getField("orderBy");
                if (Datatypes.CollectionDatatype.List.equals(newValue)) {
                    this.panel.props.setVisibleField(orderByField, true);
                } else {
                    this.panel.props.setVisibleField(orderByField, false);
                    FormHelper.setPropertyValue(orderByField, null);
                }

            }
        }
    }

    /**
     * Regenerates the column from the current name, mapping type, cardinality, type and owner
     * flag. It is skipped for transient attributes, and for imported entities unless the attribute
     * is new in source, so columns already in imported code are kept.
     */
    static class ColumnNameGenerateAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        ColumnNameGenerateAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        public void fire(Property property) {
            if (!this.panel.isTransientField() && (!this.panel.entity.isImported() || this.panel.isNewAttrInSource())) {
                String name = (String) this.panel.props.getField("name").getValue();
                EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) this.panel.props.getField("mappingType").getValue();
                EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) this.panel.props.getField("cardinality").getValue();
                Datatype type = (Datatype) this.panel.props.getField("type").getValue();
                boolean owner = Boolean.TRUE.equals(this.panel.props.getField("owner").getValue());
                FormHelper.setPropertyValue(this.panel.props.getField("column"),
                        EntityDesignHelper.generateAttributeColumnName(name, mappingType, cardinality, type, owner));
            }
        }
    }

    /**
     * Warns, without blocking, when the column is already used by another attribute of the entity,
     * by an entry of newAttrs not yet in the entity, by an inherited attribute or by an embedded
     * attribute. Each match shows its own notification, so one name can raise several. Blank
     * columns are not checked, and the comparison is exact, so CODE and code do not match.
     */
    static class ColumnValidatorAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        ColumnValidatorAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        public void fire(Property property) {
            String column = (String) this.panel.props.getItemProperty("column").getValue();
            if (!StringUtils.isBlank(column)) {
                Iterator iterator = this.panel.entity.getAttributes().iterator();

                while (iterator.hasNext()) {
                    EntityAttribute attribute = (EntityAttribute) iterator.next();
                    // Identity comparison leaves out only the attribute being edited, even if
                    // another attribute has equal values.
                    if (this.panel.attributeItem.getBean() != attribute && ObjectUtils.equals(column, attribute.getColumn())) {
                        CubaNotificationsManager.showNotification(EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageNamed", new Object[]{column}));
                    }
                }

                iterator = this.panel.newAttrs.iterator();

                while (iterator.hasNext()) {
                    EntityAttribute newAttribute = (EntityAttribute) iterator.next();
                    if (this.panel.attributeItem.getBean() != newAttribute && ObjectUtils.equals(column, newAttribute.getColumn()) && this.panel.entity.getAttribute(newAttribute.getName()) == null) {
                        CubaNotificationsManager.showNotification(EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageNamed", new Object[]{column}));
                    }
                }

                iterator = this.panel.entity.getInheritedAttributes().iterator();

                while (iterator.hasNext()) {
                    EntityAttribute attribute = (EntityAttribute) iterator.next();
                    if (ObjectUtils.equals(column, attribute.getColumn())) {
                        CubaNotificationsManager.showNotification(EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageInherited", new Object[]{column}));
                    }
                }

                iterator = EntityDesignHelper.fetchEmbeddedAttributes(this.panel.entity).values().iterator();

                while (iterator.hasNext()) {
                    EntityAttribute attribute = (EntityAttribute) iterator.next();
                    if (ObjectUtils.equals(column, attribute.getColumn())) {
                        CubaNotificationsManager.showNotification(EntityResourceBundle.message("ExistingColumnNameValidator.errorMessageEmbedded", new Object[]{column}));
                    }
                }
            }

        }
    }

    /**
     * Fires only when the trigger property takes onValue and the bean's conditionProperty equals
     * conditionValue, which therefore must not be null; every call site passes ONE_TO_MANY,
     * ONE_TO_ONE, true or false. The target is hidden, made optional and writable, and with
     * setNull it is also cleared. For example, choosing ASSOCIATION while the cardinality is
     * ONE_TO_MANY hides and clears the column.
     */
    static class ConditionalDisableAction implements PropertyAction {
        private Object onValue;
        private Object targetPropertyId;
        private Object conditionValue;
        private Object conditionProperty;
        private Boolean setNull;
        final AttributePropertiesPanel panel;

        ConditionalDisableAction(AttributePropertiesPanel panel, Object onValue, Object conditionProperty, Object conditionValue, Object targetPropertyId, Boolean setNull) {
            this.panel = panel;
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.conditionProperty = conditionProperty;
            this.conditionValue = conditionValue;
            this.setNull = setNull;
        }

        public void fire(Property property) {
            // The condition is read from the bean item, not from the form field.
            if (Objects.equals(property.getValue(), this.onValue) && this.conditionValue.equals(((BeanItem) this.panel.attributeItem).getItemProperty(this.conditionProperty).getValue())) {
                Field field = this.panel.props.getField(this.targetPropertyId);
                this.panel.props.setVisibleField(field, false);
                field.setRequired(false);
                field.setReadOnly(false);
                if (this.setNull) {
                    FormHelper.setPropertyValue(field, null);
                }
            }

        }
    }

    /**
     * Sets a field with {@code targetPropertyId} enabled when this field is changed to {@code onValue},
     * and another chosen field is changed to {@code conditionValue}.
     */
    static class ConditionalEnableAction implements PropertyAction {

            private Object onValue;
            private Object targetPropertyId;
            private Object conditionValue;
            private Object conditionProperty;
            private Boolean required;
            final AttributePropertiesPanel panel;

            ConditionalEnableAction(AttributePropertiesPanel panel, Object onValue, Object conditionProperty, Object conditionValue, Object targetPropertyId, Boolean required) {
                this.panel = panel;
                this.onValue = onValue;
                this.targetPropertyId = targetPropertyId;
                this.conditionProperty = conditionProperty;
                this.conditionValue = conditionValue;
                this.required = required;
            }

            @Override
            public void fire(Property property) {
                // The condition is read from the bean item; a null required leaves the field's
                // required flag untouched, but every call here passes true or false, with
                // condition values MANY_TO_ONE, ONE_TO_ONE, true or false.
                if (Objects.equals(property.getValue(), onValue) && conditionValue.equals(panel.attributeItem.getItemProperty(conditionProperty).getValue())) {
                    Field field = panel.props.getField(targetPropertyId);
                    field.setEnabled(true);
                    panel.props.setVisibleField(field, true);
                    if (required != null)
                        field.setRequired(required);
                }
            }
        }

    /**
     * conversionType is shown only when the type is the basic String datatype; any other type
     * hides it and clears its value.
     */
    static class ConversionTypeAction implements PropertyAction {
            final AttributePropertiesPanel panel;

            ConversionTypeAction(AttributePropertiesPanel panel) {
                this.panel = panel;
            }

            @Override
            public void fire(Property property) {
                Field conversionTypeField = panel.props.getField("conversionType");
                if (conversionTypeField == null)
                    return;
                Field typeField = panel.props.getField("type");
                boolean isString = typeField != null && typeField.getValue() == Datatypes.BasicDatatype.String;
                panel.props.setVisibleField(conversionTypeField, isString);
                if (!isString)
                    FormHelper.setPropertyValue(conversionTypeField, null);
            }
        }

    /**
     * readOnly can be edited only while createField is checked; unchecking createField disables
     * readOnly and forces it to true.
     */
    static class CreateFieldAction implements PropertyAction {
            final AttributePropertiesPanel panel;

            CreateFieldAction(AttributePropertiesPanel panel) {
                this.panel = panel;
            }

            @Override
            public void fire(Property property) {
                Field readOnlyField = panel.props.getField("readOnly");
                if (readOnlyField == null)
                    return;
                boolean create = Boolean.TRUE.equals(property.getValue());
                readOnlyField.setEnabled(create);
                if (!create) {
                    readOnlyField.setValue(true);
                }
            }
        }

    /**
     * Rejects a name used by another attribute of the entity, or by an entry of newAttrs that the
     * entity does not contain yet. Identity comparison skips the attribute being edited, and
     * newAttrs entries the entity already has are skipped because the first loop checked them.
     */
    static class ExistingAttributeNameValidator extends AbstractStringValidatorExt {
        final AttributePropertiesPanel panel;

        public ExistingAttributeNameValidator(AttributePropertiesPanel panel, String message) {
            super(message);
            this.panel = panel;
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            for (EntityAttribute ea : panel.entity.getAttributes()) {
                if (ea == panel.attributeItem.getBean()) {
                    continue;
                }
                if (ea.getName().equals(value)) return false;
            }
            for (EntityAttribute ea : panel.newAttrs) {
                if (panel.attributeItem.getBean() == ea) {
                    continue;
                }
                if (ea.getName().equals(value) && panel.entity.getAttribute(ea.getName()) == null) return false;
            }
            return true;
        }
    }

    /**
     * Builds every form field. The caption comes from the bundle key
     * AttributePropertiesPanel.<propertyId>, for example AttributePropertiesPanel.length; then
     * each property's branch replaces or adjusts the default field, and shared settings are
     * applied at the end.
     */
    @SuppressWarnings("serial")
    static class FormFieldFactory extends DefaultFieldFactory {

            /**
             * Width applied to every field, including replacement fields.
             */
            public static final String FIELD_WIDTH = "100%";

            final AttributePropertiesPanel panel;

            FormFieldFactory(AttributePropertiesPanel panel) {
                this.panel = panel;
            }

            @SuppressWarnings({"unchecked", "RedundantCast"})
            @Override
            public Field createField(Item item, Object propertyId, Component uiContext) {
                // The default field is created first; several branches replace it, and a
                // replacement keeps none of the settings made here, so those branches pass the
                // caption again and the name branch adds its own TrimListener.
                Field field = (Field) super.createField(item, propertyId, uiContext);

                String caption = EntityResourceBundle.message(String.format("AttributePropertiesPanel.%s", propertyId));
                field.setCaption(caption);
                // Every field starts optional; required is set by the branches below or later by
                // the actions.
                field.setRequired(false);

                if (field instanceof AbstractTextField) {
                    field.addValueChangeListener(new TrimListener());
                }

                // Name changes reach the panel's listeners through the value listener every field
                // gets below.
                if ("name".equals(propertyId)) {
                    // name gets a localizable text field. For attributes already in source the
                    // text cannot be typed and an edit icon starts the IDE rename instead, so the
                    // Java field and its references are renamed together.
                    field = new LocalizableTextField(caption);

                    boolean newAttrInSource = panel.isNewAttrInSource();
                    if (!newAttrInSource) {
                        Map map = new HashMap<>();
                        map.put(FontAwesome.EDIT, new AttributePropertiesPanel.FormFieldFactory.RenameAttributeAction(this));
                        ((LocalizableTextField) field).addExtraAction(map);
                    }
                    ((LocalizableTextField) field).setEnabledTextField(newAttrInSource);

                    field.setRequired(true);

                    field.addValueChangeListener(new TrimListener());
                    // Format, reserved word, inherited-name and duplicate-name checks are attached
                    // only to the name field.
                    field.addValidator(new AttributeNameFormatValidator("Entity attribute should have a name written in camelCase naming convention"));
                    field.addValidator(new ReservedJavaKeywordValidator("Attribute name is a reserved keyword in Java"));
                    field.addValidator(new AttributePropertiesPanel.InheritanceValidator(panel, "There is an inherited attribute with such a name"));
                    field.addValidator(new AttributePropertiesPanel.ExistingAttributeNameValidator(panel, EntityResourceBundle.message("ExistingAttributeNameValidator.errorMessage")));
                } else if ("column".equals(propertyId)) {
                    // The column length limit follows the main database type: 30 for ORACLE, 63
                    // for POSTGRES, no length validator otherwise.
                    DbType dbType = panel.studioProject.getMainDbProperties().getType();
                    if (dbType == DbType.ORACLE) {
                        field.addValidator(new DbIdentifierLengthValidator(30));
                    } else if (dbType == DbType.POSTGRES) {
                        field.addValidator(new DbIdentifierLengthValidator(63));
                    }

                } else if ("type".equals(propertyId)) {
                    // The type picker gets go-to for existing attributes and change-type for
                    // attributes in source. Captions are explicit, falling back to item ids,
                    // filtering matches anywhere in the text, the page length equals the number of
                    // basic datatypes, and an empty selection is not allowed.
                    LookupPickerField linkField = new LookupPickerField(caption);
                    boolean newAttrInSource = panel.isNewAttrInSource();
                    if (!panel.isNewAttr) {
                        linkField.addAction(panel.goToRelatedAction);
                    }
                    if (!newAttrInSource) {
                        linkField.addAction(new AttributePropertiesPanel.ChangeTypeAction(panel));
                    }
                    linkField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT_DEFAULTS_ID);
                    linkField.setFilteringMode(FilteringMode.CONTAINS);
                    linkField.setPageLength(Datatypes.BasicDatatype.values().length);
                    linkField.setNullSelectionAllowed(false);
                    linkField.setRequired(true);
                    field = linkField;

                    // A bean without a type defaults to String with length 255; both values are
                    // written to the item, not to the new field.
                    if (panel.attributeItem.getItemProperty("type").getValue() == null) {
                        FormHelper.setPropertyValue(
                                panel.attributeItem.getItemProperty("type"),
                                Datatypes.BasicDatatype.String);
                        FormHelper.setPropertyValue(
                                panel.attributeItem.getItemProperty("length"),
                                255);
                    }
                } else if ("cardinality".equals(propertyId)) {
                    // The cardinality options depend on the entity, to-one only for mapped
                    // superclasses and embeddables; the field stays hidden until an action shows
                    // it.
                    List list  = panel.getCardinalityOptions();
                    field = new ComboBox(caption, list);
                    ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                    ((ComboBox) field).setNullSelectionAllowed(false);
                    ((ComboBox) field).setTextInputAllowed(false);

                    // This works during binding only because the constructor assigns props before
                    // calling setItemDataSource.
                    panel.props.setVisibleField(field, false);
                } else if ("onDelete".equals(propertyId)) {
                    // Both delete-policy combos list every DeletePolicy; changeSoftDelete and
                    // changeOnDeleteInverseField decide later whether they are shown and which
                    // options remain.
                    field = new ComboBox(caption, Arrays.asList(EntityAttribute.DeletePolicy.values()));
                    ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                    ((ComboBox) field).setTextInputAllowed(false);

                    panel.props.setVisibleField(field, false);
                } else if ("onDeleteInverse".equals(propertyId)) {
                    field = new ComboBox(caption, Arrays.asList(EntityAttribute.DeletePolicy.values()));
                    ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                    ((ComboBox) field).setTextInputAllowed(false);

                    panel.props.setVisibleField(field, false);
                } else if ("lookupType".equals(propertyId)) {
                    field = new ComboBox(caption, Arrays.asList(EntityAttribute.LookupType.values()));
                    ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                    ((ComboBox) field).setTextInputAllowed(false);
                    panel.props.setVisibleField(field, false);
                } else if ("conversionType".equals(propertyId)) {
                    // conversionType stays hidden until ConversionTypeAction sees a String type.
                    field = new ComboBox(caption, Arrays.asList(EntityAttribute.ConversionType.values()));
                    ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);

                    panel.props.setVisibleField(field, false);
                } else if ("currencyValue".equals(propertyId)) {
                    panel.props.setVisibleField(field, false);
                } else if ("lookupActions".equals(propertyId)) {
                    // lookupActions is a horizontal multi-select of the picker's standard actions.
                    field = new OptionGroup(caption, Arrays.asList(
                                    ActionsComponentProperty.StandardActionsType.PICKER.getActions()));
                    ((OptionGroup) field).setMultiSelect(true);
                    ((OptionGroup) field).setStyleName("horizontal");

                    panel.props.setVisibleField(field, false);
                } else if ("mappingType".equals(propertyId)) {
                    field = new ComboBox(caption, Arrays.asList(EntityAttribute.MappingType.values()));
                    ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                    ((ComboBox) field).setNullSelectionAllowed(false);
                    ((ComboBox) field).setTextInputAllowed(false);
                    field.setRequired(true);

                    // A bean without a mapping type defaults to DATATYPE before the mapping
                    // actions first run.
                    if (panel.attributeItem.getItemProperty("mappingType").getValue() == null) {
                        FormHelper.setPropertyValue(
                                panel.attributeItem.getItemProperty("mappingType"),
                                EntityAttribute.MappingType.DATATYPE);
                    }
                } else if ("fetchType".equals(propertyId)) {
                    // fetchType is shown only when the bean's fetch type is EAGER.
                    field = new ComboBox(caption, Arrays.asList(EntityAttribute.FetchType.values()));
                    if (((EntityAttribute) panel.attributeItem.getBean()).getFetchType() == EntityAttribute.FetchType.EAGER) {
                        panel.props.setVisibleField(field, true);
                    } else {
                        panel.props.setVisibleField(field, false);
                    }
                } else if ("collectionType".equals(propertyId)) {
                    // LinkedHashSet is added to or removed from these items by TransientAction,
                    // depending on whether the attribute is transient.
                    field = new ComboBox(caption, Datatypes.CollectionDatatype.getTypes(false));
                    ((ComboBox) field).setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
                    ((ComboBox) field).setNullSelectionAllowed(false);
                    ((ComboBox) field).setTextInputAllowed(false);
                    panel.props.setVisibleField(field, false);
                } else if ("mappedBy".equals(propertyId)) {
                    // mappedBy items are filled by initMappedBy; the listener reacts to the
                    // CREATE_ITEM sentinel.
                    field = new ComboBox(caption);
                    ((ComboBox) field).setNullSelectionAllowed(false);
                    panel.props.setVisibleField(field, false);

                    field.addValueChangeListener(new AttributePropertiesPanel.FormFieldFactory.MappedByValueChangeListener(this));
                } else if ("length".equals(propertyId)) {
                    // length uses LengthField with LengthValidator, which accepts positive whole
                    // numbers or names of numeric constants of the entity class.
                    field = new LengthField();
                    field.setCaption(caption);

                    field.addValidator(new AttributePropertiesPanel.LengthValidator(panel));
                } else if ("orderBy".equals(propertyId)) {
                    panel.props.setVisibleField(field, false);

                    ((TextField) field).setInputPrompt(EntityResourceBundle.message("AttributePropertiesPanel.orderByExample"));
                } else if ("precision".equals(propertyId)) {
                    // The cross-check reads the scale field's converted Integer, so precision 5
                    // with scale 7 fails, and it passes when either value is empty.
                    field.addValidator(new IntegerRangeValidator("Precision must be integer value", null, null));
                    field.addValidator(new Validator() {
                        @Override
                        public void validate(Object value) throws InvalidValueException {
                            Integer scale = (Integer) ((AbstractField) panel.props.getField("scale")).getConvertedValue();
                            Integer precision = value == null ? null : Integer.valueOf(value.toString());

                            if (precision != null && scale != null) {
                                if (precision < scale) {
                                    throw new InvalidValueException("Scale must be less or equal to precision");
                                }
                            }
                        }
                    });
                } else if ("scale".equals(propertyId)) {
                    // Mirror of the precision check: scale 7 with precision 5 fails.
                    field.addValidator(new IntegerRangeValidator("Scale must be integer value", null, null));
                    field.addValidator(new Validator() {
                        @Override
                        public void validate(Object value) throws InvalidValueException {
                            Integer precision = (Integer) ((AbstractField) panel.props.getField("precision")).getConvertedValue();
                            Integer scale = value == null ? null : Integer.valueOf(value.toString());

                            if (precision != null && scale != null) {
                                if (scale > precision) {
                                    throw new InvalidValueException("Scale must be less or equal to precision");
                                }
                            }
                        }
                    });
                } else if ("joinTable.name".equals(propertyId)) {
                    // Join table name edits are mirrored into attributePrev by
                    // JoinTableChangeListener.
                    field.addValueChangeListener(new AttributePropertiesPanel.JoinTableChangeListener(panel));
                    panel.props.setVisibleField(field, false);
                } else if ("unique".equals(propertyId)) {
                    // The unique field's state depends on the parent entity when the field is
                    // created; changeParent gets this field because props cannot return it yet.
                    panel.changeParent(panel.entity.getParent(), field);
                } else if ("joinTable.joinColumn.name".equals(propertyId) ||
                        "joinTable.inverseJoinColumn.name".equals(propertyId) ||
                        "joinTable.inverseJoinColumn.referencedColumnName".equals(propertyId) ||
                        "owner".equals(propertyId) ||
                        "createField".equals(propertyId)) {
                    // These fields stay hidden until an owner, cardinality or join table action
                    // shows them.
                    panel.props.setVisibleField(field, false);
                } else if ("metaPropertyRelatedProperties".equals(propertyId)) {
                    // Related properties get a dedicated field bound to the edited entity and
                    // attribute.
                    field = new RelatedPropertiesField(caption, panel.mainUi, panel.entity, (EntityAttribute) panel.attributeItem.getBean());
                    panel.props.setVisibleField(field, false);
                }

                // The message names the field's caption, for example Field Length is required.
                field.setRequiredError(String.format("Field %s is required\n", caption));

                if (field instanceof AbstractField) {
                    ((AbstractField) field).setImmediate(true);
                }
                // An empty text field maps to and from null instead of showing the text null.
                if (field instanceof AbstractTextField) {
                    ((TextField) field).setNullRepresentation("");
                }
                field.setWidth(FIELD_WIDTH);

                // Every field forwards each change to all panel-level listeners. The intersection
                // cast makes the lambda Serializable, as Vaadin listeners held in the session are
                // expected to be.
                field.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> panel.fieldListeners.forEach(AttributePropertiesPanel.ValueChangeListener::valueChange));

                return field;
            }
    

        static class CaptionMessageAction implements LocalizableTextField.Action {
                final AttributePropertiesPanel.FormFieldFactory factory;

                CaptionMessageAction(AttributePropertiesPanel.FormFieldFactory factory) {
                    this.factory = factory;
                }

                @Override
                public void actionPerformed(Button.ClickEvent event, String val) {
                    if (Strings.isNullOrEmpty(val)) {
                        CubaNotificationsManager.showNotification(EntityResourceBundle.message("AttributePropertiesPanel.enterAttributeName"));
                        return;
                    }
                    String packageName = factory.panel.entity.getPackageName();

                    String messageKey = "msg://" + factory.panel.entity.getClassName() + "." + factory.panel.attributeItem.getItemProperty("name").getValue();
                    String messageValue = ((EntityAttribute) factory.panel.attributeItem.getBean()).getName();
                    LocMessage msg = LocMessage.createDefaultMsg(messageKey, StudioUtils.makeNaturalMessage(messageValue, true));

                    if (StringUtils.isNotBlank(factory.panel.initAttrName) && !Objects.equals(messageValue, factory.panel.initAttrName)) {
                        String initMessageKey = factory.panel.entity.getClassName() + "." + factory.panel.initAttrName;
                        LocMessage initMsg = factory.panel.messageLoader.loadMessage(factory.panel.moduleManager.getModuleMain(CubaModule.GLOBAL), packageName, initMessageKey);
                        msg = initMsg.getValues().get("default") == null ? msg : initMsg;
                    }

                    LocMessageEditor localizationEditor = new LocMessageEditor(factory.panel.project);
                    // The window is shown only when editMessage returns true.
                    if (localizationEditor.editMessage(factory.panel.moduleManager.getModuleMain(CubaModule.GLOBAL), packageName, messageKey, msg)) {
                        factory.panel.mainUi.showWindow(localizationEditor);
                    }
                }
            }

        /**
         * Accepts -1 without further checks and otherwise rejects a precision below the item's
         * scale. Any exception raised while checking, for example from a null value, is rethrown
         * as an InvalidValueException carrying that exception's message.
         */
        static class PrecisionValidator implements Validator {
                final AttributePropertiesPanel.FormFieldFactory factory;

                PrecisionValidator(AttributePropertiesPanel.FormFieldFactory factory) {
                    this.factory = factory;
                }

                @Override
                public void validate(Object value) {
                    try {
                        Integer scale = (Integer) factory.panel.attributeItem.getItemProperty("scale").getValue();
                        Integer precision = (Integer) value;
                        if (precision == -1) return;
                        if (precision < scale) {
                            throw new Validator.InvalidValueException(EntityResourceBundle.message("AttributePropertiesPanel.errorPrecisionBiggerScale"));
                        }
                    } catch (Exception e) {
                        throw new Validator.InvalidValueException(e.getMessage());
                    }
                }
            }

        /**
         * Accepts -1, rejects negative values, and rejects a scale above the item's precision. The
         * catch wraps every exception, including the two thrown above, in one that carries the
         * fixed scale-versus-precision message.
         */
        static class ScaleValidator implements Validator {
                final AttributePropertiesPanel.FormFieldFactory factory;

                ScaleValidator(AttributePropertiesPanel.FormFieldFactory factory) {
                    this.factory = factory;
                }

                @Override
                public void validate(Object value) {
                    try {
                        int scale = (int) value;
                        if (scale == -1) return;
                        if (scale < 0) {
                            throw new Validator.InvalidValueException(EntityResourceBundle.message("AttributePropertiesPanel.errorScaleZero"));
                        }
                        int precision = (int) factory.panel.attributeItem.getItemProperty("precision").getValue();
                        if (scale > precision) {
                            throw new Validator.InvalidValueException(EntityResourceBundle.message("AttributePropertiesPanel.errorPrecisionBiggerScale"));
                        }
                    } catch (Exception e) {
                        throw new Validator.InvalidValueException("Scale must be less or equal to precision");
                    }
                }
            }

        /**
         * When CREATE_ITEM is chosen for a ONE_TO_MANY, ONE_TO_ONE or MANY_TO_MANY, opens a window
         * that creates the inverse attribute on the selected entity type. Any other choice is only
         * recorded in attributePrev.
         */
        static class MappedByValueChangeListener implements Property.ValueChangeListener {
                final AttributePropertiesPanel.FormFieldFactory factory;

                MappedByValueChangeListener(AttributePropertiesPanel.FormFieldFactory factory) {
                    this.factory = factory;
                }

                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    String mappedBy = (String) event.getProperty().getValue();

                    Object cardinality = factory.panel.attributeItem.getItemProperty("cardinality").getValue();
                    if (Objects.equals(AttributePropertiesPanel.CREATE_ITEM, mappedBy)
                            && (cardinality == EntityAttribute.Cardinality.ONE_TO_MANY || cardinality == EntityAttribute.Cardinality.ONE_TO_ONE
                            || cardinality == EntityAttribute.Cardinality.MANY_TO_MANY)) {
                        // create inverse attribute
                        LookupPickerField typeField = (LookupPickerField) factory.panel.props.getField("type");
                        // The type is read from the picker at selection time; a non-entity type
                        // here throws instead of opening the window.
                        Datatype relatedDts = (Datatype) typeField.getValue();
                        if (!(relatedDts instanceof Entity)) {
                            throw new IllegalStateException("Related datatype for bidirectional mapping should be instance of" +
                                    " Entity class");
                        }
                        Entity relatedEntity = (Entity) relatedDts;
                        String tableName = factory.panel.entity.getClassName();

                        String attrName = lowerCaseFirst(tableName);

                        // The inverse name is the edited class name with a lower-case first
                        // letter, pluralized only for MANY_TO_MANY.
                        if (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY) {
                            attrName = StudioUtils.pluralForm(attrName, factory.panel.project);
                        }
                        EntityAttribute.MappingType mappingType = EntityAttribute.MappingType.ASSOCIATION;
                        EntityAttribute.Cardinality attrCardinality;
                        boolean owner;
                        // ONE_TO_MANY gets a non-owning MANY_TO_ONE. ONE_TO_ONE and MANY_TO_MANY
                        // keep their cardinality and take the opposite owner flag, so an owning
                        // side here creates a non-owning inverse. Unboxing requires the owner flag
                        // to be set.
                        if (cardinality == EntityAttribute.Cardinality.ONE_TO_MANY) {
                            attrCardinality = EntityAttribute.Cardinality.MANY_TO_ONE;
                            owner = false;
                        } else if (cardinality == EntityAttribute.Cardinality.ONE_TO_ONE) {
                            attrCardinality = EntityAttribute.Cardinality.ONE_TO_ONE;
                            owner = !(Boolean) factory.panel.attributeItem.getItemProperty("owner").getValue();
                        } else {
                            attrCardinality = EntityAttribute.Cardinality.MANY_TO_MANY;
                            owner = !(Boolean) factory.panel.attributeItem.getItemProperty("owner").getValue();
                        }
                        String columnName = EntityDesignHelper.generateAttributeColumnName(
                                attrName, mappingType, attrCardinality, factory.panel.entity, owner);
                        EntityAttributeModel ownerAttribute = new EntityAttributeModel(
                                attrName, factory.panel.entity, mappingType, columnName, attrCardinality);
                        ownerAttribute.setOwner(owner);
                        // Only an owning MANY_TO_MANY inverse starts with an empty JoinTable.
                        if (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY && owner) {
                            ownerAttribute.setJoinTable(new JoinTable());
                        }
                        // A composite key on the edited entity means the inverse references it
                        // through generated join columns.
                        if (factory.panel.entity.getCompKeyType() != null) {
                            ownerAttribute.setJoinColumns(factory.panel.generateJoinColumns(ownerAttribute, factory.panel.entity));
                        }

                        String caption = EntityResourceBundle.message("AttributePropertiesPanel.createMappedAttribute");

                        CreateAttributeWindow cw = new CreateAttributeWindow(factory.panel.mainUi, factory.panel.project,
                                factory.panel.messageLoader, relatedEntity, ownerAttribute, caption, true, factory.panel.newAttrs,
                                factory.panel.actualAttrs);
                        cw.setAddAttributeToEditedEntityHandler(factory.panel.addAttributeToEditedEntityHandler);

                        // The relationship fields are locked; owner is locked too when its value
                        // was derived from this side.
                        cw.setReadOnly(Arrays.asList("mappingType", "cardinality", "type"), true);
                        if (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY || cardinality == EntityAttribute.Cardinality.ONE_TO_ONE) {
                            cw.setReadOnly("owner", true);
                        }

                        cw.addCloseListener(new AttributePropertiesPanel.InverseAttributeWindowCloseListener(factory.panel,
                                factory.panel.entity, relatedEntity));
                        UI ui = factory.panel.getUI();
                        // For a self-reference, close listeners registered on the UI for window
                        // close events are copied onto the new window as well.
                        if (factory.panel.entity.getFqn().equals(relatedEntity.getFqn()) && (ui != null)) {
                            Collection<Window.CloseListener> listeners = (Collection<Window.CloseListener>) (Collection) ui.getListeners(Window.CloseEvent.class);
                            for (Window.CloseListener listener : listeners) {
                                cw.addCloseListener(listener);
                            }
                        }

                        cw.setCheckInverseAttributeEnabled(false);
                        cw.setModal(true);

                        factory.panel.mainUi.addWindow(cw);
                        cw.focus();
                    }

                    // Every non-null selection, CREATE_ITEM included, is recorded as the previous
                    // mappedBy.
                    if (mappedBy != null) {
                        factory.panel.attributePrev.setMappedBy(mappedBy);
                    }
                }

                /**
                 * Same rule as the panel's lowerCaseFirst: Order gives order, and a one-character
                 * name is lower-cased entirely.
                 */
                private String lowerCaseFirst(String tableName) {
                    return tableName.length() > 1 ? Character.toLowerCase(tableName.charAt(0)) + tableName.substring(1)
                            : tableName.toLowerCase();
                }
            }

        /**
         * Edit icon on the name field of attributes already in source. It posts to the IDE
         * application thread, finds the Java field named by the current value in the entity's PSI
         * class, and starts the IDE rename for it; a missing class, file or field is logged and
         * stops the action.
         */
        static class RenameAttributeAction implements LocalizableTextField.Action {
                final AttributePropertiesPanel.FormFieldFactory factory;

                RenameAttributeAction(AttributePropertiesPanel.FormFieldFactory factory) {
                    this.factory = factory;
                }

                @Override
                public void actionPerformed(Button.ClickEvent event, String val) {
                    ApplicationManager.getApplication().invokeLater(() -> {
                            PsiClass entityPsiClass = factory.panel.entityParser.getEntityPsiClass(factory.panel.entity);
                            if (entityPsiClass == null) {
                                AttributePropertiesPanel.log.error("PisClass of entity '{}' not found", factory.panel.entity.getFqn());
                                return;
                            }
                            if (entityPsiClass.getContainingFile() == null) {
                                AttributePropertiesPanel.log.error("Containing file is null for: " + entityPsiClass.getQualifiedName());
                                return;
                            }
                            PsiField field = entityPsiClass.findFieldByName(val, false);
                            if (field == null) {
                                AttributePropertiesPanel.log.error("Field '{}' of class '{}' not found", val, entityPsiClass.getQualifiedName());
                                return;
                            }
                            // The rename handler runs on the UI thread, and this call blocks until it finishes
                            // (kotlin-compiler's TransactionGuard has no submitTransactionAndWait).
                            ApplicationManager.getApplication().invokeAndWait(() -> {
                                PsiElementRenameHandler.invoke(field, factory.panel.project, entityPsiClass, null);
                            }, ModalityState.defaultModalityState());
                        }
                    );
                }
            }
    }

    /**
     * Type-picker action that opens the file of the referenced entity's PSI class and selects the
     * entity properties editor when the file is writable, or the plain text editor otherwise.
     * Types that are not EntityPsi, or that have no PSI class, do nothing.
     */
    @SuppressWarnings("serial")
        static class GoToRelatedAction extends LookupPickerField.Action {

            public static final String ID = "goTo";

            final AttributePropertiesPanel panel;

            public GoToRelatedAction(AttributePropertiesPanel panel) {
                super(ID);

                this.panel = panel;
                setIcon(FontAwesome.ARROW_RIGHT);
                setDescription(EntityResourceBundle.message("AttributePropertiesPanel.goTo"));
            }

            @Override
            protected void actionPerformed(Button.ClickEvent event, Object target) {
                // The type is read when clicked, before the work is posted, so later form changes
                // do not affect the target.
                @SuppressWarnings("UnnecessaryLocalVariable")
                final Object relatedEntity = panel.props.getItemProperty("type").getValue();
                ApplicationManager.getApplication().invokeLater(() -> {
                    PsiClass targetClass = null;
                    if (relatedEntity instanceof EntityPsi) {
                        targetClass = ((EntityPsi) relatedEntity).getPsiClass();
                    }
                    if (targetClass == null) return;
                    VirtualFile toSelect = targetClass.getContainingFile().getVirtualFile();
                    FileEditorManager fileEditorManager = FileEditorManager.getInstance(panel.project);
                    OpenFileDescriptor openFileDescriptor =
                            new OpenFileDescriptor(panel.project, toSelect);
                    openFileDescriptor.navigate(true);

                    if (toSelect.isWritable()) {
                        fileEditorManager.setSelectedEditor(toSelect, EditorType.ENTITY_PROPERTIES.getId());
                    } else {
                        fileEditorManager.setSelectedEditor(toSelect,
                                TextEditorProvider.getInstance().getEditorTypeId());
                    }
                });
            }
        }

    /**
     * Rejects a name that the entity already inherits, and sets the error message to name it, for
     * example the attributeExists message for id.
     */
    @SuppressWarnings("serial")
        static class InheritanceValidator extends AbstractStringValidatorExt {

            final AttributePropertiesPanel panel;

            public InheritanceValidator(AttributePropertiesPanel panel, String errorMessage) {
                super(errorMessage);
                this.panel = panel;
            }

            @Override
            protected boolean isValidNotEmptyValue(String value) {
                boolean result = panel.entity.getInheritedAttribute(value) != null;
                if (result) {
                    setErrorMessage(EntityResourceBundle.message(
                            "AttributePropertiesPanel.attributeExists", value));
                }
                return !result;
            }
        }

    /**
     * On a change to COMPOSITION, offers ONE_TO_MANY only when the chosen type is not a
     * BaseEntity; other mapping types leave the cardinality list as it is.
     */
    static class InitCompositionAction implements PropertyAction {

            final AttributePropertiesPanel panel;

            InitCompositionAction(AttributePropertiesPanel panel) {
                this.panel = panel;
            }

            @Override
            public void fire(Property property) {
                Object mappingTypeValue = property.getValue();
                ComboBox cardinalityField = (ComboBox) panel.props.getField("cardinality");

                if (mappingTypeValue != EntityAttribute.MappingType.COMPOSITION) {
                    return;
                }

                Datatype type = (Datatype)panel.props.getField("type").getValue();

                if ((type instanceof BaseEntity)) {
                    cardinalityField.removeItem(EntityAttribute.Cardinality.ONE_TO_MANY);
                } else {
                    cardinalityField.addItem(EntityAttribute.Cardinality.ONE_TO_MANY);
                }
            }
        }

    /**
     * Close listener for windows that create an inverse attribute. On commit it adds the attribute
     * to the edited entity (self-reference) or to the related entity, which is written to PSI,
     * refreshes mappedBy and, for other entities, the type list, and notifies message bus
     * subscribers. A cancelled window clears mappedBy, which removes a selected CREATE_ITEM.
     */
    @SuppressWarnings("serial")
        static class InverseAttributeWindowCloseListener implements Window.CloseListener {

            private Entity entity;
            private Entity related;

            final AttributePropertiesPanel panel;

            public InverseAttributeWindowCloseListener(AttributePropertiesPanel panel, Entity entity, Entity related) {

                this.panel = panel;
                this.entity = entity;
                this.related = related;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void windowClose(Window.CloseEvent e) {
                CreateAttributeWindow src = (CreateAttributeWindow)e.getWindow();
                if (src.isCommitted()) {
                    EntityAttribute committedAttribute = src.getAttribute();
                    // A committed window must return an attribute; a null one is treated as a
                    // broken state.
                    if (committedAttribute == null) {
                        throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");
                    }
                    // self-reference: the inverse attribute goes to the edited entity itself
                    if (entity.getFqn().equals(related.getFqn())) {
                        entity.getAttributes().add(committedAttribute);
                        panel.initMappedBy(entity, panel.props);
                    } else {
                        // An EntityPsi is turned into a model, the attribute is added to that
                        // model, and the model is committed back to the entity's PSI class.
                        if (related instanceof EntityPsi) {
                            EntityModel relatedModel = ((EntityPsi) related).createModel();
                            relatedModel.getAttributes().add(committedAttribute);
                            panel.entityParser.commitEntityToPsi(relatedModel,
                                    ((EntityPsi) related).getPsiClass());
                        } else {
                            related.getAttributes().add(committedAttribute);
                            panel.entityParser.commitEntityToPsi(related, panel.entityParser.getEntityPsiClass(related));
                        }

                        panel.initMappedBy(related, panel.props);
                        panel.initTypes();

                        // Subscribers of CreatedInverseEntityAttrListener.TOPIC are told which
                        // entity pair gained which attribute; for a self-reference nothing is
                        // published.
                        CreatedInverseEntityAttrListener listener =
                                panel.messageBus.syncPublisher(CreatedInverseEntityAttrListener.TOPIC);
                        listener.onCreatedInverseEntityAttr(entity, related, committedAttribute);
                    }

                    CubaNotificationsManager.showNotification(
                            EntityResourceBundle.message("AttributePropertiesPanel.inverseAttributeCreated")
                    );

                    // Only a non-owning side takes the new attribute as its mappedBy.
                    if (!((EntityAttribute) panel.attributeItem.getBean()).isOwner()) {
                        FormHelper.setPropertyValue(panel.props.getField("mappedBy"), committedAttribute.getName());
                    }
                } else {
                    FormHelper.setPropertyValue(panel.props.getField("mappedBy"), null);
                }
                // Focus returns to this panel whether the window was committed or cancelled.
                panel.focus();
            }
        }

    /**
     * Keeps the bean's join columns in step with the type: they are generated only for an
     * ASSOCIATION or COMPOSITION with MANY_TO_ONE or ONE_TO_ONE cardinality pointing at an entity
     * with a composite key, and cleared in every other case.
     */
    static class JoinColumnsAction implements PropertyAction {

            final AttributePropertiesPanel panel;

            JoinColumnsAction(AttributePropertiesPanel panel) {
                this.panel = panel;
            }

            @Override
            public void fire(Property property) {
                Datatype datatype = (Datatype) panel.attributeItem.getItemProperty("type").getValue();
                EntityAttribute attribute = (EntityAttribute) panel.attributeItem.getBean();
                if (datatype instanceof Entity && ((Entity) datatype).getCompKeyType() != null) {
                    EntityAttribute.MappingType mapping = (EntityAttribute.MappingType) panel.attributeItem.getItemProperty("mappingType").getValue();

                    if (mapping != EntityAttribute.MappingType.ASSOCIATION && mapping != EntityAttribute.MappingType.COMPOSITION) {
                        attribute.getJoinColumns().clear();
                        return;
                    }

                    EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) panel.attributeItem.getItemProperty("cardinality").getValue();
                    if (cardinality != EntityAttribute.Cardinality.MANY_TO_ONE && cardinality != EntityAttribute.Cardinality.ONE_TO_ONE) {
                        attribute.getJoinColumns().clear();
                        return;
                    }

                    // Only an EntityAttributeModel can receive new join columns; other beans keep
                    // theirs unchanged.
                    if (attribute instanceof EntityAttributeModel) {
                        ((EntityAttributeModel) attribute).setJoinColumns(panel.generateJoinColumns(attribute, (Entity) datatype));
                    }
                } else {
                    attribute.getJoinColumns().clear();
                }
            }
        }

    /**
         * Action for connecting cardinality and related join table
         */
        static class JoinTableCardinalityAction implements PropertyAction {

            final AttributePropertiesPanel panel;

            JoinTableCardinalityAction(AttributePropertiesPanel panel) {
                this.panel = panel;
            }

            /**
             * Sets the join table from cardinality and owner. An owning MANY_TO_MANY gets a fresh
             * JoinTable with visible, regenerated names; the hide-then-show pair clears stale
             * values first. A non-owning MANY_TO_MANY gets NULL_ANNOTATION, and any other
             * cardinality also hides the fields and writes NULL_ANNOTATION to the item's joinTable
             * property.
             */
            @Override
            public void fire(Property property) {
                EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) panel.props.getField("cardinality").getValue();
                // Unboxing requires the owner flag to be set whenever cardinality changes.
                boolean owner = (Boolean) panel.props.getField("owner").getValue();
                EntityAttribute attribute = (EntityAttribute) panel.attributeItem.getBean();

                if (!(attribute instanceof EntityAttributeModel)) return;

                if (EntityAttribute.Cardinality.MANY_TO_MANY == cardinality) {
                    if (owner) {
                        ((EntityAttributeModel) attribute).setJoinTable(new JoinTable());
                        panel.disableJoinTableFields();
                        panel.enableJoinTableFields();
                        panel.generateJoinTableNames();
                    } else {
                        ((EntityAttributeModel) attribute).setJoinTable(JoinTable.NULL_ANNOTATION);
                    }
                } else {
                    ((EntityAttributeModel) attribute).setJoinTable(JoinTable.NULL_ANNOTATION);
                    panel.disableJoinTableFields();

                    FormHelper.setPropertyValue(
                            panel.attributeItem.getItemProperty("joinTable"),
                            JoinTable.NULL_ANNOTATION
                    );
                }
            }
        }

    /**
     * Copies each join table name edit into attributePrev, creating a JoinTable there when it
     * still holds NULL_ANNOTATION.
     */
    static class JoinTableChangeListener implements Property.ValueChangeListener {
            final AttributePropertiesPanel panel;

            JoinTableChangeListener(AttributePropertiesPanel panel) {
                this.panel = panel;
            }

            @Override
            public void valueChange(ValueChangeEvent event) {
                String name = (String) event.getProperty().getValue();
                setJoinTableName(panel.attributePrev, name);
            }

            private void setJoinTableName(EntityAttributeModel attributePrev, String tableName) {
                if (attributePrev.getJoinTable() == JoinTable.NULL_ANNOTATION) {
                    JoinTable joinTable = new JoinTable(tableName);
                    attributePrev.setJoinTable(joinTable);

                } else {
                    attributePrev.getJoinTable().setName(tableName);
                }

            }
        }

    /**
     * disable join table non owner side
     *
     */
    static class JoinTableTypeAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        JoinTableTypeAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        /**
         * For a MANY_TO_MANY entity reference, a new type resets the join table: owners get a
         * fresh JoinTable with generated names, and non-owners get hidden fields and
         * NULL_ANNOTATION. Non-entity types, other cardinalities and beans that are not
         * EntityAttributeModel are left unchanged.
         */
        @Override
        public void fire(Property property) {
            Datatype datatype = (Datatype) property.getValue();
            if (!(datatype instanceof Entity)) {
                return;
            }

            Field cardinalityField = panel.props.getField("cardinality");
            if (cardinalityField.getValue() != Cardinality.MANY_TO_MANY) {
                return;
            }

            EntityAttribute attribute = panel.attributeItem.getBean();
            if (!(attribute instanceof EntityAttributeModel)) {
                return;
            }

            if (attribute.isOwner()) {
                // Hiding first clears the old names, unless one of them holds NULL, before the
                // fields are shown again for new names.
                panel.disableJoinTableFields();
                panel.enableJoinTableFields();
                ((EntityAttributeModel) attribute).setJoinTable(new JoinTable());
                panel.generateJoinTableNames();
            } else {
                panel.disableJoinTableFields();
                ((EntityAttributeModel) attribute).setJoinTable(JoinTable.NULL_ANNOTATION);
            }
        }
    }

    /**
     * Accepts a positive whole number such as 255, and rejects 0 and negative values. Text that is
     * not a long, such as MAX_LEN, is looked up as a field of the entity class or its supertypes
     * inside a read action and passes only when that field's initializer is a numeric literal. A
     * number too large for long is also looked up as a field name and so fails.
     */
    static class LengthValidator extends AbstractStringValidatorExt {
        final AttributePropertiesPanel panel;

        public LengthValidator(AttributePropertiesPanel panel) {
            super("This is not valid length");
            this.panel = panel;
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            try {
                long len = Long.parseLong(value);
                return len > 0;
            } catch (NumberFormatException e) { // value may refer to a numeric constant of the entity class
                PsiClass psiEntityClass = panel.entityParser.getEntityPsiClass(panel.entity);
                if (psiEntityClass != null) {
                    return ReadAction.compute(() -> {
                        PsiField field = psiEntityClass.findFieldByName(value, true);
                        if (field != null) {
                            PsiExpression initializer = field.getInitializer();
                            if (initializer instanceof PsiLiteralExpression) {
                                return ((PsiLiteralExpression) initializer).getValue() instanceof Number;
                            }
                        }
                        return false;
                    });
                }
                return false;
            }
        }
    }

    /**
     * Shows "Lookup type" property for attributes with MANY_TO_ONE cardinality
     * or with ONE_TO_ONE cardinality that are not compositions
     *
     */
    static class LookupTypeAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        LookupTypeAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property ds) {
            Field lookupTypeField = panel.props.getField("lookupType");
            Field cardinalityField = panel.props.getField("cardinality");
            Field mappingField = panel.props.getField("mappingType");

            // The lookup type is shown for MANY_TO_ONE and for ONE_TO_ONE that is not a
            // composition; it is hidden for every other cardinality, including none.
            if (lookupTypeField == null || cardinalityField == null || mappingField == null)
                return;

            Cardinality cardinality = (Cardinality) cardinalityField.getValue();
            panel.props.setVisibleField(lookupTypeField, (cardinality == Cardinality.ONE_TO_ONE && mappingField.getValue() != MappingType.COMPOSITION)
                    || cardinality == Cardinality.MANY_TO_ONE);
        }
    }

    /**
     * After construction, passes mandatory changes to the bean validation layout; it is registered
     * only for existing attributes.
     */
    static class MandatoryToNotNullAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        MandatoryToNotNullAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property ds) {
            if (panel.initCompleted)
                panel.checkNotNullAnnotation();
        }
    }

    /**
     * Fills "cardinality" list with actual values depending on mapping type: for
     * COMPOSITION leaves ONE_TO_MANY and ONE_TO_ONE, otherwise adds all types.
     * Does nothing for embeddable entities and mapped superclasses.
     *
     */
    static class MappingCardinalityListFillAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        MappingCardinalityListFillAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property ds) {
            if (panel.entity.isEmbeddable() || panel.entity.isMappedSuperclass()) {
                return;
            }
            MappingType mappingType = (MappingType) ds.getValue();
            ComboBox cardinalitySelect = (ComboBox) panel.props.getField("cardinality");

            if (mappingType == MappingType.COMPOSITION) {
                cardinalitySelect.removeItem(Cardinality.MANY_TO_MANY);
                cardinalitySelect.removeItem(Cardinality.MANY_TO_ONE);
            } else {
                cardinalitySelect.addItem(Cardinality.MANY_TO_MANY);
                cardinalitySelect.addItem(Cardinality.MANY_TO_ONE);
            }
            // ONE_TO_MANY and ONE_TO_ONE are added for every mapping type; addItem leaves items
            // that are already present unchanged.
            cardinalitySelect.addItem(Cardinality.ONE_TO_MANY);
            cardinalitySelect.addItem(Cardinality.ONE_TO_ONE);
        }
    }

    /**
     * if mapping type is DATATYPE remove "go to" action from "Type" field,
     * otherwise add it (disabled) for existing attributes
     *
     */
    static class MappingChangeAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        MappingChangeAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property ds) {
            MappingType mappingType = (MappingType) ds.getValue();
            // A mapping change also decides whether onDelete is shown and filled.
            panel.changeSoftDelete(panel.entity.isSoftDeleteEx(), mappingType);

            LookupPickerField typeField = (LookupPickerField) panel.props.getField("type");
            if (mappingType == MappingType.DATATYPE) {
                typeField.removeAction("goTo");
            } else if (!panel.isNewAttr) {
                // The shared action is added only when it is missing, and its button starts
                // disabled until TypeChangedAction enables it for a suitable type.
                if (typeField.getAction("goTo") == null) {
                    typeField.addAction(panel.goToRelatedAction);
                    Button button = ((LookupPickerField) panel.props.getField("type")).getActionButton("goTo");
                    if (button != null)
                        button.setEnabled(false);
                }
            }
        }
    }

    /**
     * Defaults the fetch type from the mapping type. ASSOCIATION and COMPOSITION get LAZY only
     * when no fetch type is set, so EAGER survives; DATATYPE, ENUM, EMBEDDED and no mapping clear
     * it. Beans that are not EntityAttributeModel are left alone.
     */
    static class MappingFetchTypeChangeAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        MappingFetchTypeChangeAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property ds) {
            MappingType mappingType = (MappingType) ds.getValue();

            EntityAttribute attr = panel.attributeItem.getBean();

            if (!(attr instanceof EntityAttributeModel)) return;

            if (mappingType == null) {
                ((EntityAttributeModel) attr).setFetchType(null);
                return;
            }

            switch (mappingType) {
                case ASSOCIATION:
                case COMPOSITION:
                    if (attr.getFetchType() == null) {
                        ((EntityAttributeModel) attr).setFetchType(FetchType.LAZY);
                    }
                    break;
                case DATATYPE:
                case ENUM:
                case EMBEDDED:
                    ((EntityAttributeModel) attr).setFetchType(null);
                    break;
            }
        }
    }

    /**
     * Re-applies the transient field whitelist on type and mapping changes; initTransientForm does
     * nothing for non-transient attributes.
     */
    static class MappingTransientAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        MappingTransientAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        @Override
        public void fire(Property ds) {
            panel.initTransientForm();
        }
    }

    /**
     * changes attribute name at "namePattern" property if it's not empty
     *
     */
    static class NamePatternChangeAction implements PropertyAction {
        /**
         * Last name known to the pattern rewrite; it advances only when a rewrite happens.
         */
        private String prevName;
        final AttributePropertiesPanel panel;

        NamePatternChangeAction(AttributePropertiesPanel panel, String prevName) {
            this.panel = panel;
            this.prevName = prevName;
        }

        /**
         * Replaces the previous name as a whole word in the entity's name pattern. For example,
         * with pattern "%s|name", renaming name to title gives "%s|title", while fullname is
         * untouched because the lookbehind rejects a preceding word character. Pattern.quote and
         * quoteReplacement treat both names literally. With an empty pattern or empty previous
         * name nothing changes and prevName is not advanced.
         */
        @Override
        public void fire(Property ds) {
            String newName = (String) ds.getValue();

            if (!Objects.equals(prevName, newName) && !Strings.isNullOrEmpty(newName)) {
                if (!Strings.isNullOrEmpty(panel.entity.getNamePattern()) && !Strings.isNullOrEmpty(prevName)) {
                    Pattern pattern = Pattern.compile("(?<!\\w)" + Pattern.quote(prevName) + "(?!\\w)");
                    Matcher matcher = pattern.matcher(panel.entity.getNamePattern());
                    panel.entity.setNamePattern(matcher.replaceAll(Matcher.quoteReplacement(newName)));
                    prevName = newName;
                }
            }
        }
    }

    static class OwnerChangeAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        OwnerChangeAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        /**
         * Reacts to owner changes only while the owner checkbox is visible. For ONE_TO_ONE it
         * rebuilds the mappedBy choices; for MANY_TO_MANY it switches between the owning side,
         * with join table fields and hidden mappedBy, and the inverse side, with a required
         * mappedBy and no join table.
         */
        @Override
        public void fire(Property ds) {
            if (!panel.props.getField("owner").isVisible()) {
                return;
            }
            Cardinality cardinality = (Cardinality) panel.attributeItem.getItemProperty("cardinality").getValue();
            Datatype type = (Datatype) ((LookupPickerField) panel.props.getField("type")).getValue();

            if (cardinality == Cardinality.ONE_TO_ONE) {
                panel.initMappedBy(type, panel.props);
            }

            if (cardinality != Cardinality.MANY_TO_MANY) return;
            Boolean owner = (Boolean) panel.attributeItem.getItemProperty("owner").getValue();

            Field mappedBy = panel.props.getField("mappedBy");
            EntityAttribute attribute = panel.attributeItem.getBean();
            // Unboxing requires the owner flag to be set for a MANY_TO_MANY.
            if (!owner) {
                panel.disableJoinTableFields();
                if (attribute instanceof EntityAttributeModel) {
                    ((EntityAttributeModel) attribute).setJoinTable(JoinTable.NULL_ANNOTATION);
                }
                panel.props.setVisibleField(mappedBy, true);

                mappedBy.setRequired(true);

                panel.initMappedBy(type, panel.props);

                // warn if the mapped-by attribute on the other side is not an owner too
                String mappedByPropertyName = (String) mappedBy.getValue();
                if (mappedByPropertyName != null) {
                    Entity entity = (Entity) type;
                    EntityAttribute propertyByName = entity.getAttributeEx(mappedByPropertyName);
                    String relatedPropName = (String) panel.props.getField("name").getValue();
                    if (propertyByName != null && !propertyByName.isOwner()) {
                        CubaNotificationsManager.showNotification("WARNING", EntityResourceBundle.message(
                                "AttributePropertiesPanel.warningMappedBy", relatedPropName)
                        );
                    }
                }
            } else {
                panel.enableJoinTableFields();
                // Names are generated only when the join table name is empty or holds the text
                // NULL, so names already edited are kept when ownership is switched back on.
                if (panel.props.getField("joinTable.name").getValue() == null || "NULL".equals(panel.props.getField("joinTable.name").getValue())) {
                    if (attribute instanceof EntityAttributeModel) {
                        ((EntityAttributeModel) attribute).setJoinTable(new JoinTable());
                    }
                    panel.generateJoinTableNames();
                }
                panel.props.setVisibleField(mappedBy, false);
                mappedBy.setRequired(false);
                FormHelper.setPropertyValue(mappedBy, null);
            }
        }
    }

    /**
     * When cardinality is MANY_TO_MANY or ONE_TO_ONE, sets "owner" checkbox to true
     * after initialization and makes it read-only where ownership can't be changed
     *
     */
    static class OwnerSelectionAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        OwnerSelectionAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        /**
         * Applies to MANY_TO_MANY and ONE_TO_ONE only, on cardinality and type changes. After
         * construction it checks owner; it makes owner read-only for embeddable entities, mapped
         * superclasses and BaseEntity types, and writable otherwise.
         */
        @Override
        public void fire(Property ds) {
            EntityAttribute attribute = panel.attributeItem.getBean();

            if (attribute.getCardinality() == Cardinality.MANY_TO_MANY
                    || attribute.getCardinality() == Cardinality.ONE_TO_ONE) {
                if (panel.initCompleted) {
                    FormHelper.setPropertyValue(panel.props.getField("owner"), true);
                }
                if (panel.entity.isEmbeddable() || panel.entity.isMappedSuperclass() || attribute.getType() instanceof BaseEntity) {
                    panel.props.getField("owner").setReadOnly(true);
                } else {
                    panel.props.getField("owner").setReadOnly(false);
                }
            }
        }
    }

    /**
     * After a committed id-attribute window, adds the new attribute's name to the reference's
     * related properties and gives the attribute to the panel's handler when one is set; a
     * cancelled window or a null attribute changes nothing.
     */
    static class PersistRelatedIdAttrCloseListener implements CloseListener {
        private EntityAttribute attribute;
        final AttributePropertiesPanel panel;

        public PersistRelatedIdAttrCloseListener(AttributePropertiesPanel panel,
                EntityAttribute attribute) {
            this.panel = panel;
            this.attribute = attribute;
        }

        @Override
        public void windowClose(CloseEvent e) {
            CreateAttributeWindow window = (CreateAttributeWindow) e.getWindow();
            if (!window.isCommitted()) {
                return;
            }
            EntityAttribute createdAttribute = window.getAttribute();
            if (createdAttribute == null)
                return;

            attribute.getMetaPropertyRelatedProperties().add(createdAttribute.getName());
            if (panel.addAttributeToEditedEntityHandler != null) {
                panel.addAttributeToEditedEntityHandler.addAttribute(createdAttribute);
            }
            CubaNotificationsManager.showNotification(EntityResourceBundle.message(
                    "AttributePropertiesPanel.persistAttrCreated")
            );
        }
    }

    static class SetValueIfNullAction implements PropertyAction {
        Object onValue;
        Object targetPropertyId;
        Object targetNewValue;
        Form form;
        final AttributePropertiesPanel panel;

        SetValueIfNullAction(AttributePropertiesPanel panel, Object onValue,
                Object targetPropertyId, Object targetNewValue, Form form) {
            this.panel = panel;
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.targetNewValue = targetNewValue;
            this.form = form;
        }

        /**
         * When the trigger equals onValue and the target field exists and is empty, lifts
         * read-only and writes the value. For example, MANY_TO_MANY fills collectionType with List
         * only while it is still empty.
         */
        @Override
        public void fire(Property ds) {
            if (Objects.equals(ds.getValue(), onValue)) {
                Field field = form.getField(targetPropertyId);
                if (field != null && field.getValue() == null) {
                    field.setReadOnly(false);
                    FormHelper.setPropertyValue(field, targetNewValue);
                }
            }
        }
    }

    /**
     * Reconfigures the form when the "transient" checkbox changes
     *
     */
    static class TransientAction implements PropertyAction {
        final AttributePropertiesPanel panel;

        TransientAction(AttributePropertiesPanel panel) {
            this.panel = panel;
        }

        /**
         * Reconfigures the form when the transient flag changes. Turning it on applies the
         * transient whitelist, empties column and columnDefinition, reloads mapping types and
         * marks the bean as a meta property. Turning it off restores the default form only if the
         * previous state was transient, and then checks createField. In both cases LinkedHashSet
         * is offered as a collection type only while the attribute counts as transient.
         */
        @Override
        public void fire(Property ds) {
            Boolean isTransient = (Boolean) ds.getValue();
            EntityAttribute attrBean = panel.attributeItem.getBean();
            if (!(attrBean instanceof EntityAttributeModel)) {
                return;
            }

            // Unboxing requires the checkbox value to be set.
            if (isTransient) {
                panel.initTransientForm();
                FormHelper.setPropertyValue(panel.props.getField("column"), "");
                FormHelper.setPropertyValue(panel.props.getField("columnDefinition"), "");
                panel.initMappingTypes();
                ((EntityAttributeModel) attrBean).setMetaProperty(true);
            } else if (panel.attributePrev.isTransient()) {
                panel.initMappingTypes();
                panel.initDefaultAttrs();
                ((EntityAttributeModel) attrBean).setMetaProperty(false);
                FormHelper.setPropertyValue(panel.props.getField("createField"), true);
            }
            // The new flag is recorded after the branches above have compared it with the previous
            // one.
            panel.attributePrev.setTransient(isTransient);

            AbstractSelect collectionType = (AbstractSelect) panel.props.getField("collectionType");
            if (panel.isTransientField()) {
                collectionType.addItem(CollectionDatatype.LinkedHashSet);
            } else {
                collectionType.removeItem(CollectionDatatype.LinkedHashSet);
            }
        }
    }

    /**
     * Row that holds up to two fields side by side, each in its own wrap box with a left label
     * instead of the field caption; adding a third field throws IllegalStateException.
     */
    static class TwinPropertyLayout extends HorizontalLayout {

            private HorizontalLayout firstWrap;
            private HorizontalLayout secondWrap;

            private final String id;

            final AttributePropertiesPanel panel;

            public TwinPropertyLayout(AttributePropertiesPanel panel, String id) {
                super();
                this.panel = panel;
                this.id = id;
                setSpacing(true);
                setWidth("100%");
            }

            public void addField(Field field) {
                if (firstWrap != null && secondWrap != null) {
                    throw new IllegalStateException("Cannot add a field to twin property layout");
                }

                HorizontalLayout horizontalLayout = new HorizontalLayout();
                horizontalLayout.setSpacing(true);
                horizontalLayout.setWidth("100%");

                addComponent(horizontalLayout);

                Label label = new Label(field.getCaption());
                label.setWidthUndefined();
                horizontalLayout.addComponent(label);
                horizontalLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

                // The label starts with the field's visibility, because the caption moves from the
                // field to this label.
                label.setVisible(field.isVisible());

                field.setCaption(null);
                field.setWidth("100%");
                horizontalLayout.addComponent(field);
                horizontalLayout.setExpandRatio(field, 1f);
                horizontalLayout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);

                if (firstWrap == null) {
                    firstWrap = horizontalLayout;
                } else {
                    secondWrap = horizontalLayout;
                }
            }

            /**
             * Removes the whole wrap box, label included.
             */
            public void removeFiled(Field field) {
                HorizontalLayout wrapBox = getWrapBox(field);
                if (wrapBox != null) {
                    removeComponent(wrapBox);
                }
            }

            /**
             * Hides or shows the field's wrap box; the row becomes visible with any shown half and
             * is hidden once no component in it is visible. Fields that are not in this row are
             * ignored.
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
                    boolean needDisable = true;
                    for (Component component : components) {
                        if (component.isVisible()) {
                            needDisable = false;
                        }
                    }

                    if (needDisable) {
                        setVisible(false);
                    }
                }
            }

            /**
             * Finds the wrap box containing the field by component index; null means the field is
             * not in this row.
             */
            @Nullable
            public HorizontalLayout getWrapBox(Component field) {
                if (firstWrap != null && firstWrap.getComponentIndex(field) >= 0) {
                    return firstWrap;
                }
                if (secondWrap != null && secondWrap.getComponentIndex(field) >= 0) {
                    return secondWrap;
                }
                return null;
            }

            /**
             * The id is precisionScale or groupDecimalSep, used by AttributeForm to find the row.
             */
            @Override
            public String getId() {
                return id;
            }
        }

    /**
     * Central reaction to a type change. It updates the temporal type, precision and scale,
     * mappedBy, the cardinality options, the column and join table fields, length,
     * onDeleteInverse, number format fields and the go-to button, and records the new type and
     * mapping in attributePrev. Transient attributes only get their mapping types reloaded.
     */
    static class TypeChangedAction implements PropertyAction {

            private Form form;

            final AttributePropertiesPanel panel;

            TypeChangedAction(AttributePropertiesPanel panel, Form form) {
                this.panel = panel;
                this.form = form;
            }

            @Override
            public void fire(Property property) {
                Datatype curType = (Datatype) property.getValue();
                // Runs first, so a cross-store entity type forces transient on and disables the
                // checkbox before the transient test below.
                updateDisableTransientField(curType);

                Datatype prevType = panel.attributePrev.getType();

                if (panel.isTransientField()) {
                    panel.initMappingTypes();
                    return;
                }

                EntityAttribute model = panel.attributeItem.getBean();
                if (!(model instanceof EntityAttributeModel)) {
                    return;
                }
                EntityAttributeModel attribute = (EntityAttributeModel) model;
                // Date, Time and DateTime map to the DATE, TIME and TIMESTAMP temporal types; any
                // other type clears it.
                if (Datatypes.BasicDatatype.Date == curType) {
                    attribute.setTemporalType(EntityAttribute.TemporalType.DATE);
                } else if (Datatypes.BasicDatatype.Time == curType) {
                    attribute.setTemporalType(EntityAttribute.TemporalType.TIME);
                } else if (Datatypes.BasicDatatype.DateTime == curType) {
                    attribute.setTemporalType(EntityAttribute.TemporalType.TIMESTAMP);
                } else {
                    attribute.setTemporalType(null);
                }

                // Only when the previous type was a custom datatype: the meta-property flag is set
                // only for a new custom type that is not detected by its Java type.
                if (prevType instanceof CustomDatatype){
                    attribute.setMetaProperty(
                            curType instanceof CustomDatatype
                                    && !((CustomDatatype) curType).isDetectedByJavaType()
                    );
                }

                Field scaleField = form.getField("scale");
                Field precisionField = form.getField("precision");

                // BigDecimal on a persistent entity shows required precision and scale, replacing
                // the field text -1 with 19 and 2. Any other type hides them without changing
                // their values.
                if (Datatypes.BasicDatatype.BigDecimal == curType && !panel.entity.isNonPersistent()) {
                    panel.props.setVisibleField(scaleField, true);
                    scaleField.setRequired(true);

                    panel.props.setVisibleField(precisionField, true);
                    precisionField.setRequired(true);

                    if ("-1".equals(precisionField.getValue())) {
                        FormHelper.setPropertyValue(precisionField, "19");
                    }

                    if ("-1".equals(scaleField.getValue())) {
                        FormHelper.setPropertyValue(scaleField, "2");
                    }
                } else {
                    panel.props.setVisibleField(scaleField, false);
                    scaleField.setRequired(false);

                    panel.props.setVisibleField(precisionField, false);
                    precisionField.setRequired(false);
                }

                // A type change on an ASSOCIATION or COMPOSITION clears mappedBy and rebuilds its
                // choices for the new type.
                if (prevType != null && !prevType.equals(curType) &&
                        (panel.attributePrev.getMappingType() == EntityAttribute.MappingType.ASSOCIATION ||
                        panel.attributePrev.getMappingType() == EntityAttribute.MappingType.COMPOSITION)) {
                    FormHelper.setPropertyValue(form.getField("mappedBy"), null);

                    panel.initMappedBy(curType, form);
                }

                if (curType != null && curType instanceof Entity) {
                    ComboBox cardinalityField = ((ComboBox) form.getField("cardinality"));
                    EntityAttribute.Cardinality prevCardinality = (EntityAttribute.Cardinality) cardinalityField.getValue();

                    // Compositions lose MANY_TO_MANY and MANY_TO_ONE; for a BaseEntity type they
                    // also lose ONE_TO_MANY, and an empty cardinality then defaults to ONE_TO_ONE.
                    if ((EntityAttribute.MappingType) form.getField("mappingType").getValue() == EntityAttribute.MappingType.COMPOSITION) {
                        cardinalityField.removeItem(EntityAttribute.Cardinality.MANY_TO_MANY);
                        cardinalityField.removeItem(EntityAttribute.Cardinality.MANY_TO_ONE);
                        if (curType instanceof BaseEntity) {
                            cardinalityField.removeItem(EntityAttribute.Cardinality.ONE_TO_MANY);
                            if (prevCardinality == null) {
                                prevCardinality = EntityAttribute.Cardinality.ONE_TO_ONE;
                            }
                        } else {
                            cardinalityField.addItem(EntityAttribute.Cardinality.ONE_TO_MANY);
                        }
                    } else {
                        // For other mappings, a BaseEntity type loses ONE_TO_MANY unless the
                        // edited entity is a mapped superclass; a composite key on either side
                        // removes MANY_TO_MANY; otherwise the missing allowed cardinalities are
                        // added back.
                        if (curType instanceof BaseEntity && !panel.entity.isMappedSuperclass()) {
                            cardinalityField.removeItem(EntityAttribute.Cardinality.ONE_TO_MANY);
                        } else {
                            if (((Entity) curType).getCompKeyType() != null || panel.entity.getCompKeyType() != null) {
                                cardinalityField.removeItem(EntityAttribute.Cardinality.MANY_TO_MANY);
                            } else {
                                for (EntityAttribute.Cardinality cardinality : panel.getCardinalityOptions()) {
                                    if (!cardinalityField.containsId(cardinality)) {
                                        cardinalityField.addItem(cardinality);
                                    }
                                }
                            }
                        }
                    }

                    // The previous cardinality is selected again only if it is still offered.
                    if (cardinalityField.containsId(prevCardinality)) {
                        cardinalityField.setValue(prevCardinality);
                    }

                    if (prevCardinality == EntityAttribute.Cardinality.ONE_TO_MANY
                            || prevCardinality == EntityAttribute.Cardinality.MANY_TO_MANY
                            || prevCardinality == EntityAttribute.Cardinality.ONE_TO_ONE) {
                        panel.initMappedBy(curType, form);
                    }

                    if (prevCardinality == EntityAttribute.Cardinality.MANY_TO_MANY && panel.attributeItem.getBean().isOwner()) {
                        panel.enableJoinTableFields();
                    }

                    panel.updateVisibleColumnField((Entity) curType, form);

                    // When an existing cardinality and a real type change meet, an existing
                    // related attribute of the old type may be deleted through the dialog, whose
                    // command reloads types and repeats the inverse check.
                    if (prevCardinality != null && prevType != null && !prevType.equals(curType)) {
                        //check if there are related attributes
                        if (!panel.referencesItself(panel.attributePrev)) {
                            final EntityAttributeModel diffTypeAttribute = new EntityAttributeModel(panel.attributeItem.getBean());
                            diffTypeAttribute.setType(prevType);
                            if (panel.relatedAttributeRemover.isRelatedAttributeExists(panel.entity, diffTypeAttribute)) {
                                panel.relatedAttributeRemover.showDeleteRelatedAttributeDialog(panel.entity, diffTypeAttribute, new RelatedAttributeRemover.Command() {
                                    @Override
                                    public void execute() {
                                        panel.initTypes();

                                        panel.checkInverse();
                                    }
                                });
                            }
                        }
                    }
                } else {
                    ((AbstractSelect) form.getField("mappedBy")).removeAllItems();
                }

                Field lengthField = form.getField("length");
                // String shows length and, after construction, sets 255 only when the previous
                // type was not String, so an edited length survives a reselect; other types hide
                // and clear it.
                if (curType == Datatypes.BasicDatatype.String) {
                    panel.props.setVisibleField(lengthField, true);
                    if (panel.initCompleted) {
                        if (prevType != Datatypes.BasicDatatype.String) {
                            FormHelper.setPropertyValue(lengthField, 255);
                        }
                    }
                } else {
                    panel.props.setVisibleField(lengthField, false);
                    FormHelper.setPropertyValue(lengthField, null);
                }

                panel.changeOnDeleteInverseField(curType);
                panel.attributePrev.setType(curType);
                panel.attributePrev.setMappingType(model.getMappingType());

                // The number format and both separators are shown only for the types in
                // CurrencyValueAnnotation.NUMERIC_DATATYPES.
                boolean visible = CurrencyValueAnnotation.NUMERIC_DATATYPES.contains(curType);
                panel.props.setVisibleField(form.getField("numberFormat"), visible);
                panel.props.setVisibleField(form.getField("decimalSep"), visible);
                panel.props.setVisibleField(form.getField("groupSep"), visible);

                LookupPickerField field = (LookupPickerField) form.getField("type");

                Button goToDefinitionButton = field.getActionButton("goTo");
                if(goToDefinitionButton != null) {
                    // Go-to is enabled for a project entity other than the edited one (compared by
                    // name) or for a project enum; base-project types and other types stay
                    // disabled.
                    goToDefinitionButton.setEnabled(
                            curType instanceof Entity &&
                            !(Objects.equals(panel.entity.getName(), ((Entity) curType).getName()))
                                    && panel.studioProject.getEntities().contains(curType) ||
                            curType instanceof com.telsaria.studio.backend.model.Enum &&
                                    panel.studioProject.getEnums().contains(curType)
                    );
                }
            }

            /**
             * Forces transient on for an entity type that isEnabledTransientField rejects, and
             * enables or disables the checkbox to match.
             */
            private void updateDisableTransientField(Datatype datatype) {
                Field transientField = panel.props.getField("transient");
                boolean enabled = panel.isEnabledTransientField(datatype);

                if (datatype instanceof Entity && !enabled) {
                    FormHelper.setPropertyValue(transientField, true);
                }
                transientField.setEnabled(enabled);
            }
        }

    /**
     * Reloads the type list after mapping or owner changes. Owner changes count only for
     * COMPOSITION, whose list depends on ownership, and a transient attribute without a mapping is
     * skipped. The picker is always shown and required; when the loaded list differs from the
     * items, stale items are removed, new ones are added with captions, and the previous type is
     * kept if still present, otherwise cleared.
     */
    static class TypesReloadAction implements PropertyAction {

            private String targetPropertyId;

            final AttributePropertiesPanel panel;

            public TypesReloadAction(AttributePropertiesPanel panel, String targetPropertyId) {
                this.panel = panel;
                this.targetPropertyId = targetPropertyId;
            }

            @Override
            public void fire(Property property) {
                Object value = panel.props.getField("mappingType").getValue();
                if (panel.isTransientField() && value == null ||
                        "owner".equals(targetPropertyId) && value != EntityAttribute.MappingType.COMPOSITION) {
                    return;
                }

                List<? extends Datatype> types = panel.loadTypes();

                LookupPickerField field = ((LookupPickerField) panel.props.getField("type"));

                Datatype targetType = (Datatype) field.getValue();
                panel.props.setVisibleField(field, true);
                field.setRequired(true);

                // The comparison is against the picker's item ids; equal lists leave items and
                // selection untouched.
                if (!types.equals(field.getItemIds())) {
                    List<Object> copyDatatypes = new ArrayList<>(field.getItemIds());
                    for (Object itemId : copyDatatypes) {
                        if (!types.contains(itemId)) {
                            field.removeItem(itemId);
                        }
                    }

                    for (Datatype baseType : types) {
                        if (!field.getItemIds().contains(baseType)) {
                            panel.addTypeItem(field, baseType, new ArrayList<>(types));
                        }
                    }

                    if (field.containsId(targetType)) {
                        field.setValue(targetType);
                    } else {
                        field.setValue(null);
                    }
                }
            }
        }

    static class UniqueChangeAction implements PropertyAction {

            final AttributePropertiesPanel panel;

            UniqueChangeAction(AttributePropertiesPanel panel) {
                this.panel = panel;
            }

            /**
             * Checking unique on a soft-deletable entity with the MYSQL db type is undone at once
             * and explained in a dialog that links a documentation page. The documentation URL is
             * built from the project's settings.
             */
            @Override
            public void fire(Property property) {
                // Unboxing requires the checkbox value to be set.
                boolean checked = (Boolean) property.getValue();
                if (checked && panel.entity.isSoftDelete() &&
                        panel.studioProject.getMainDbProperties().getType() == DbType.MYSQL) {
                    panel.props.getField("unique").setValue(false);

                    Pattern compile = Pattern.compile("[\\.-]");
                    String[] split = compile.split(panel.studioProject.getBaseProjectsGroup().getVersion());
                    // The version is cut to its first two parts separated by dots or dashes; a
                    // value with fewer than two parts gives latest.
                    String version = split.length < 2 ? "latest" : split[0] + "." + split[1];
                    String docsUrl = StudioUtils.getDocumentationUrl(panel.project, "manual", Locale.ENGLISH)
                            + "db_mysql_features.html";
                    panel.mainUi.showOptionsDialog(EntityResourceBundle.message("AttributePropertiesPanel.mysqlUnique.caption"),
                            EntityResourceBundle.message("AttributePropertiesPanel.mysqlUnique.msg", docsUrl),
                            new String[]{MainResourceBundle.message(MainResourceBundle.Common.OK)}, null);
                }
            }
        }

    static class UpdateUniqueVisibleAction implements PropertyAction {

            final AttributePropertiesPanel panel;

            UpdateUniqueVisibleAction(AttributePropertiesPanel panel) {
                this.panel = panel;
            }

            /**
             * unique is shown for DATATYPE and ENUM, and for ASSOCIATION or COMPOSITION with a
             * to-one cardinality, where a ONE_TO_ONE must also be owned. In every other case it is
             * set to false and hidden, so a hidden unique flag never stays checked.
             */
            @Override
            public void fire(Property property) {
                EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) panel.props.getField("mappingType").getValue();
                EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) panel.props.getField("cardinality").getValue();
                boolean owner = Boolean.TRUE.equals(panel.props.getField("owner").getValue());

                Field uniqueField = panel.props.getField("unique");
                if (EntityAttribute.MappingType.DATATYPE == mappingType ||
                        EntityAttribute.MappingType.ENUM == mappingType ||
                        (EntityAttribute.MappingType.ASSOCIATION == mappingType ||
                                EntityAttribute.MappingType.COMPOSITION == mappingType)
                                && cardinality != null && !cardinality.isMany() &&
                                (cardinality != EntityAttribute.Cardinality.ONE_TO_ONE || owner)) {
                    panel.props.setVisibleField(uniqueField, true);
                } else {
                    FormHelper.setPropertyValue(uniqueField, false);
                    panel.props.setVisibleField(uniqueField, false);
                }
            }
        }

    /**
     * No-argument callback that the panel's fields use to report that some value changed, without
     * saying which.
     */
    public interface ValueChangeListener {
            void valueChange();
        }
}
