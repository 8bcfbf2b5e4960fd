/*
 * Builds the editing form for one entity attribute and keeps its fields consistent: a change to
 * mapping type, cardinality, type, owner, name, transient or column runs the actions registered
 * for that property, and they show, hide, enable, disable or fill other fields. The constructor
 * binds the form to the attribute bean over propertyIds, fills the mapping-type and type combos,
 * and registers actions in two batches around the form's own initPropertiesActions call. For an
 * existing attribute it also adds a bean-validation section below the form. Shared state lives in
 * props, the attributePrev snapshot of the last valid attribute, and the project-wide cacheHolder
 * that caches entity lists. Validation collects database-specific and form errors and pushes them
 * to component validators later on the UI thread. Confirm dialogs can open a CreateAttributeWindow
 * to create an inverse attribute or a related id attribute.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.CreatedInverseEntityAttrListener;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.telsaria.studio.intellij.ui.entity.RelatedAttributeRemover;
import com.telsaria.studio.intellij.ui.menu.CacheHolder;
import com.telsaria.studio.intellij.ui.propertyform.FormComboBox;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.CommonBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentValidator;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.intellij.ui.entity.attr.PropertyActions.disableAction;
import static com.telsaria.studio.intellij.ui.entity.attr.PropertyActions.enableAction;
import static com.telsaria.studio.intellij.ui.entity.attr.PropertyActions.setValue;

/**
 * A JPanel laid out with MigLayout, one component per row: the attribute form first and, for an
 * existing attribute, the bean-validation layout below it. It is Disposable so that disposable
 * form fields are released along with the panel.
 */
public class AttributePropertiesPanel extends JPanel implements Disposable {

    static Logger log = Logger.getInstance(AttributePropertiesPanel.class);

    public static final String DIALOG_WIDTH_CONSTRAINT = "para*30px";
    /**
     * Used as the form's maximum width, but only when an existing attribute is edited; the panel
     * for a new attribute lets the form grow freely.
     */
    public static final String PANEL_MAX_WIDTH_CONSTRAINT = "para*30px";

    final StudioProject studioProject;
    private final MessageBus messageBus;
    final Project project;
    final EntityModel entity;

    /**
     * The bean bound to the form; many checks read it directly (type, cardinality, owner, join
     * table) instead of going through props.
     */
    final EntityAttributeBean attributeItem;
    /**
     * The form itself; every field and value lookup in this class goes through it by property id
     * string.
     */
    final AttributeForm props;
    /**
     * Stays null for a new attribute, so every use is guarded by a null check.
     */
    @Nullable
    BeanValidationLayout beanValidationLayout;
    /**
     * Used by BidirectionalMappingAction to remove the related attribute left over when
     * cardinality flips between to-one and to-many.
     */
    final RelatedAttributeRemover relatedAttributeRemover;
    private final DatatypeManager datatypeManager;
    final EntityParser entityParser;
    final CubaModuleManager moduleManager;

    /**
     * Handed on to every CreateAttributeWindow opened from here and called with each attribute
     * they create; when null those calls are skipped.
     */
    @Nullable
    private AddAttributeToEditedEntityHandler addAttributeToEditedEntityHandler;

    /**
     * Called with the new name by NamePatternChangeAction whenever the name field changes to a
     * different value.
     */
    @Nullable
    Consumer<String> namePatternUpdater;

    /**
     * Set to true through the callback given to BeanValidationLayout when its contents change.
     */
    @Nullable
    AtomicBoolean entityModifiedState;

    /**
     * String-keyed cache; it holds the project entity list and each filtered entity list built by
     * getEntityTypes.
     */
    private CacheHolder cacheHolder;

    /**
     * Errors last pushed to the component validators; validateForm compares a new result against
     * it to skip redundant UI updates and to find errors that went away.
     */
    private List<ValidationInfo> myInfo = new ArrayList<>();

    /**
     * Ids bound to the form through setBeanDataSource; initTransientForm and dispose walk this
     * same list, so a field added to the form must be listed here to be hidden or disposed by
     * them.
     */
    private static final List<String> propertyIds = Arrays.asList("name",
            "mappingType",
            "type",
            "length",
            "conversionType",
            "numberFormat",
            "decimalSep",
            "groupSep",
            "cardinality",
            "readOnly",
            "mandatory",
            "unique",
            "transient",
            "createField",
            "metaPropertyRelatedProperties",
            "onDelete",
            "onDeleteInverse",
            "fetchType",
            "lookupType",
            "lookupActions",
            "collectionType",
            "owner",
            "orderBy",
            "joinTableName",
            "joinColumnName",
            "inverseJoinColumnName",
            "mappedBy",
            "column",
            "precision",
            "scale",
            "columnDefinition");

    /**
     * Becomes true as the constructor's last step; changeSoftDelete fills a CASCADE default into
     * onDelete only after this, so values loaded into the form during construction are not
     * overwritten.
     */
    boolean initCompleted;
    boolean isNewAttr;
    /**
     * Snapshot of the attribute as of the last error-free change seen by
     * BidirectionalMappingAction; it is also the source for attribute overrides, join columns and
     * the inverse lookup in supportByNonPersistent.
     */
    EntityAttributeModel attributePrev = new EntityAttributeModel();
    /**
     * Placeholder entry offered in the mappedBy combo when the target has no matching inverse
     * attribute; initMappedBy never keeps it selected, and the owner logic treats it like an empty
     * mappedBy.
     */
    static String CREATE_ITEM = "create inverse attribute ...";

    /**
     * The setup order matters: the bean must be bound before any combo is filled, and
     * initMappingTypes must run before initTypes because loadTypes picks the type list from the
     * selected mapping type, which initMappingTypes always sets, falling back to DATATYPE.
     */
    public AttributePropertiesPanel(Project project, EntityModel entity, EntityAttributeBean attributeItem,
                                    CacheHolder cacheHolder, boolean isNewAttr,
                                    @Nullable AtomicBoolean entityModifiedState) {
        // No insets, fill the available space, and wrap after each component so the form and the
        // validation layout stack vertically.
        super(new StudioMigLayout(new LC().insets("0px").fill().wrapAfter(1)));
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.entity = entity;
        this.attributeItem = attributeItem;
        this.relatedAttributeRemover = RelatedAttributeRemover.getInstance(project);
        this.datatypeManager = DatatypeManager.getInstance(project);
        this.entityParser = EntityParser.getInstance(project);
        this.cacheHolder = cacheHolder;
        this.entityModifiedState = entityModifiedState;
        this.isNewAttr = isNewAttr;
        this.moduleManager = CubaModuleManager.getInstance(project);
        this.messageBus = project.getMessageBus();

        AttributeFormFieldFactory factory = new AttributeFormFieldFactory(this);
        props = new AttributeForm(factory);

        CC cc = new CC().grow();
        if (!isNewAttr) {
            cc.maxWidth(PANEL_MAX_WIDTH_CONSTRAINT);
        }

        add(props, cc);
        // Binds every id in propertyIds to the attribute bean; all later props.getPropertyValue
        // and setPropertyValue calls act on these bindings.
        props.setBeanDataSource(attributeItem, propertyIds);
        initMappingTypes();
        initTypes();
        // First batch of actions; the second batch is registered after the form's own property
        // actions are initialised, so form-level setup sits between the two.
        initDynamicActions(props);
        props.initPropertiesActions();
        postInitDynamicActions(props);

        if (!isNewAttr) {
            // Only existing attributes get the bean-validation section; the lambda marks the
            // entity as modified whenever that section reports a change.
            beanValidationLayout = new BeanValidationLayout(attributeItem.getItem(), entity, project, () -> entityModifiedState.set(true));
            add(beanValidationLayout, new CC().grow());
        }

        initCompleted = true;
    }

    public JComponent getPreferredFocusedComponent() {
        // The name field is wrapped in SFieldWithActions, so the inner editor is unwrapped to
        // receive focus.
        return ((SFieldWithActions) props.getField("name")).getField();
    }

    @Override
    public void dispose() {
        // Only fields listed in propertyIds are checked; a field that is not Disposable is
        // skipped.
        for (String propertyId : propertyIds) {
            JComponent field = props.getField(propertyId);
            if (field instanceof Disposable) {
                ((Disposable)field).dispose();
            }
        }
    }

    /**
     * Collects errors without touching the UI: join-name length limits, the number-format rule,
     * and then the form's own validation appended last. The length check applies only when the
     * type is an entity, cardinality is MANY_TO_MANY, the attribute owns the relation and the main
     * database is Oracle or PostgreSQL.
     */
    public List<ValidationInfo> doValidateForm() {
        List<ValidationInfo> errors = new ArrayList<>();

        if (attributeItem.getType() instanceof Entity) {
            EntityAttribute.Cardinality cardinality = attributeItem.getCardinality();
            DbType type = studioProject.getMainDbProperties().getType();
            if ((type == DbType.ORACLE || type == DbType.POSTGRES) &&
                    cardinality == EntityAttribute.Cardinality.MANY_TO_MANY && attributeItem.isOwner()) {
                // Example: on PostgreSQL a join table name of 70 characters exceeds 63 and yields
                // joinTableLengthError; on Oracle a 31-character inverse join column name already
                // fails against 30. Each of the three names is checked on its own, so up to three
                // errors can be added.
                int maxLength = type == DbType.ORACLE ? 30 : 63;
                String caption = type.getCaption();

                // A null name becomes the empty string and counts as length 0, so it never fails
                // this check.
                if (Strings.nullToEmpty(attributeItem.getJoinTable().getName()).length() > maxLength) {
                    errors.add(new ValidationInfo(EntityResourceBundle
                        .message("AttributePropertiesPanel.joinTableLengthError",
                            caption, maxLength)));
                }
                if (Strings.nullToEmpty(attributeItem.getJoinTable().getJoinColumn().getName()).length() > maxLength) {
                    errors.add(new ValidationInfo(EntityResourceBundle
                        .message("AttributePropertiesPanel.joinColumnLengthError",
                            caption, maxLength)));
                }
                if (Strings.nullToEmpty(attributeItem.getJoinTable().getInverseJoinColumn().getName()).length() > maxLength) {
                    errors.add(new ValidationInfo(EntityResourceBundle.
                        message("AttributePropertiesPanel.inverseJoinColumnLengthError",
                            caption, maxLength)));
                }
            }
        }
        // A decimal or group separator means nothing without a format: for example decimalSep ","
        // with a blank numberFormat adds an error naming the attribute.
        if ((StringUtils.isNotBlank(attributeItem.getDecimalSep()) ||
                StringUtils.isNotBlank(attributeItem.getGroupSep())) &&
                StringUtils.isBlank(attributeItem.getNumberFormat())) {

            errors.add(new ValidationInfo(EntityResourceBundle
                    .message("AttributePropertiesPanel.numberFormatIsRequired",
                            attributeItem.getName())));
        }

        errors.addAll(props.validateForm());
        return errors;
    }

    /**
     * Returns false without validating while form actions are still running. Otherwise it
     * validates, and if the error list equals the previous one it returns at once without any UI
     * update; the return value always reflects the new list, even though the UI catches up later.
     */
    public boolean validateForm() {
        if (props.isActionsInProgress()) {
            return false;
        }

        List<ValidationInfo> errors = doValidateForm();
        if (myInfo.equals(errors)) {
            return errors.isEmpty();
        }
        // Computed before myInfo is replaced, so it holds exactly the old errors that are absent
        // from the new list.
        List<ValidationInfo> staleInfo = ContainerUtil.filter(myInfo, info -> !errors.contains(info));

        // Clears, on the UI thread, the shown error of each component that is no longer invalid;
        // infos without a component, or components without an installed validator, are skipped.
        ApplicationManager.getApplication().invokeLater(
                () -> staleInfo.stream()
                        .filter(info -> info.component != null)
                        .map(info -> ComponentValidator.getInstance(info.component))
                        .filter(Optional::isPresent)
                        .forEach(optional -> optional.get().updateInfo(null))
        );

        myInfo = errors;
        // The lambda reads the myInfo field when it runs, not now, so if validateForm runs again
        // first, the newer list is what gets shown. A component without a validator gets one
        // installed, with this panel as its parent disposable.
        ApplicationManager.getApplication().invokeLater(
                () -> myInfo.forEach(info -> {
                    if (info.component != null) {
                        ComponentValidator.getInstance(info.component)
                                .orElseGet(() -> new ComponentValidator(this).installOn(info.component))
                                .updateInfo(info);
                    }
                })
        );

        return myInfo.isEmpty();
    }

    /**
     * Does nothing unless the transient box is checked or the edited entity is non-persistent. It
     * then shows a fixed whitelist of fields and hides every other id in propertyIds. Example: a
     * to-one association with a lookup type chosen, in a persistent entity, with a target allowed
     * to be transient, shows name, type, readOnly, mappingType, mandatory, createField,
     * metaPropertyRelatedProperties, transient, collectionType, lookupType and lookupActions.
     */
    final void initTransientForm() {
        if (!isTransientField()) {
            return;
        }

        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType)props.getPropertyValue("mappingType");
        List<String> visibleFields = new ArrayList<>(
                Arrays.asList("name",
                        "type",
                        "readOnly",
                        "mappingType",
                        "mandatory",
                        "createField",
                        "metaPropertyRelatedProperties")
        );

        boolean isEnabledTransientField = isEnabledTransientField((Datatype) props.getPropertyValue("type"));
        // The transient box is offered only for persistent entities, and is disabled when the
        // chosen type is an entity in another data store (see isEnabledTransientField).
        if (!entity.isNonPersistent()) {
            visibleFields.add("transient");
            props.setEnabledField("transient", isEnabledTransientField);
        }

        if (EntityAttribute.MappingType.ASSOCIATION == mappingType) {
            if (isEnabledTransientField) {
                visibleFields.add("collectionType");
            }

            // Reloads the type list, since getEntityTypes caches separate lists depending on the
            // transient state.
            initTypes();
            EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality)props.getPropertyValue("cardinality");
            // Lookup fields apply only to a to-one relation; lookupActions appears only once a
            // lookup type is set.
            if (cardinality != null && !cardinality.isMany()) {
                visibleFields.add("lookupType");
                if (props.getPropertyValue("lookupType") != null) {
                    visibleFields.add("lookupActions");
                }
            }
        }

        for (String propertyId : propertyIds) {
            if (!visibleFields.contains(propertyId)) {
                props.setVisibleField(propertyId, false);
            } else {
                props.setVisibleField(propertyId, true);
            }
        }
    }

    /**
     * Read while actions are registered in initDynamicActions, so the value at construction is
     * baked into those actions; later changes to it do not affect them.
     */
    private boolean isMapsIdAttr() {
        return attributeItem.isMapsId();
    }

    public EntityAttribute getAttribute() {
        return attributeItem.getItem();
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Hides createField and metaPropertyRelatedProperties and sets createField to TRUE. It then
     * calls initialPropertyChange on the mapping type, type and cardinality models, in that order,
     * and finally fills in a generated column name from the resulting values.
     */
    final void initDefaultAttrs() {
        props.setVisibleField("createField", false);
        props.setVisibleField("metaPropertyRelatedProperties", false);
        props.setPropertyValue("createField", Boolean.TRUE);

        props.getValueModel("mappingType").initialPropertyChange();
        props.getValueModel("type").initialPropertyChange();
        props.getValueModel("cardinality").initialPropertyChange();

        generateColumnName();
    }

    /**
     * Only a self-referencing attribute needs this: its mappedBy candidates come from the edited
     * entity itself, so they are rebuilt when the panel is activated.
     */
    public void activate() {
        if (referencesItself(attributeItem.getItem())) {
            initMappedBy(attributeItem.getType(), props);
        }
    }

    /**
     * Rebuilds the type combo from loadTypes for the current mapping type. A selected item missing
     * from the new list is appended so the current choice stays selectable, and it is selected
     * again.
     */
    final void initTypes() {
        List<Datatype> types = loadTypes();
        FormTypeComboBox field = (FormTypeComboBox)((SFieldWithActions)props.getField("type")).getField();
        field.removeAllElements();
        Datatype selectedItem = (Datatype) field.getSelectedItem();

        List<Datatype> typesWithSelected = new ArrayList<>(types);
        if (selectedItem != null) {
            if (!typesWithSelected.contains(selectedItem)) {
                typesWithSelected.add(selectedItem);
            }
        }
        field.addElements(typesWithSelected);
        if (selectedItem != null) {
            field.setSelectedItem(selectedItem);
        }
    }

    public void triggerCommit() {
        props.triggerCommit();
    }

    /**
     * Only the bean-validation section has anything to commit here; for a new attribute this is a
     * no-op.
     */
    public void commit() {
        if (beanValidationLayout != null) {
            beanValidationLayout.commit();
        }
    }

    /**
     * Compares fully qualified names, so a different object for the same class still counts as
     * self-reference; a non-entity type never does.
     */
    public boolean referencesItself(EntityAttribute attribute) {
        return (attribute.getType() instanceof Entity) && attribute.getType().getFqn().equals(entity.getFqn());
    }

    /**
     * Applies when the attribute's type is an entity whose data store name differs from the edited
     * entity's. Both names must be non-blank, so an entity without a named store never triggers
     * the dialog. On Yes, it opens a window to create an id attribute that mirrors the related
     * entity's key.
     */
    public void checkPersistRelatedId() {
        EntityAttribute item = attributeItem.getItem();

        if (!(item.getType() instanceof Entity)) {
            return;
        }

        Entity type = (Entity) item.getType();
        if (!StringUtils.isBlank(type.getDataStoreName()) && !StringUtils.isBlank(entity.getDataStoreName()) &&
                !type.getDataStoreName().equals(entity.getDataStoreName())) {
            boolean showAndGet = StudioDialogManager
                    .buildConfirmDialog(project)
                    .setCustomOkButtonText(CommonBundle.getYesButtonText())
                    .setCustomCancelButtonText(CommonBundle.getNoButtonText())
                    .setCustomTitle(EntityResourceBundle
                            .message("AttributePropertiesPanel.persistRelatedId.title"))
                    .setText(EntityResourceBundle
                            .message("AttributePropertiesPanel.persistRelatedId.msg"))
                    .build()
                    .showAndGet();

            if (showAndGet) {
                initFormPersistRelatedId(item, type);
            }
            return;
        }
    }

    /**
     * Offers to create the missing inverse side for an owning MANY_TO_MANY or ONE_TO_ONE
     * association. It skips self-references, base-project entity types, and embeddable or
     * mapped-superclass entities. The dialog appears only when EntityDesignHelper finds no inverse
     * attribute on the target for this attribute's name.
     */
    public void checkInverse() {
        if (!(attributeItem.getType() instanceof Entity) || referencesItself(attributeItem.getItem())) {
            return;
        }

        EntityAttribute.Cardinality cardinality = attributeItem.getCardinality();
        Datatype type = attributeItem.getType();
        if (attributeItem.getMappingType() == MappingType.ASSOCIATION
                && (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY
                || cardinality == EntityAttribute.Cardinality.ONE_TO_ONE)
                && attributeItem.isOwner()
                && !(attributeItem.getType() instanceof BaseEntity)
                && !entity.isEmbeddable()
                && !entity.isMappedSuperclass()) {
            // This local shadows the field: here entity is the target type, and this.entity is the
            // entity being edited.
            Entity entity = (Entity) attributeItem.getType();
            if (EntityDesignHelper.getInverseAttribute(entity, this.entity, attributeItem.getName()) == null) {
                boolean showAndGet = StudioDialogManager
                        .buildConfirmDialog(project)
                        .setCustomOkButtonText(CommonBundle.getYesButtonText())
                        .setCustomCancelButtonText(CommonBundle.getNoButtonText())
                        .setCustomTitle(EntityResourceBundle
                                .message("AttributePropertiesPanel.inverseAttribute.title"))
                        .setText(EntityResourceBundle
                                .message("AttributePropertiesPanel.inverseAttribute.msg"))
                        .build()
                        .showAndGet();

                if (showAndGet) {
                    initFormInverseAttr(cardinality, type, attributeItem, entity);
                }
            }
        }
    }

    /**
     * Builds a DATATYPE attribute named after this one plus "Id", typed after the target's id.
     * Example: attribute "customer" on a target with a LONG or LONG_IDENTITY id gives "customerId"
     * of type Long. && binds tighter than ||, so a non-persistent target passes even with an
     * unknown id type, and a null id type falls into the UUID branch. The new attribute is
     * system-level and its name is added to this attribute's related properties.
     */
    private void initFormPersistRelatedId(EntityAttribute attribute, Entity type) {
        IdType idType = IdTypeHelper.getIdType(type);
        if (idType != null && idType != IdType.UNKNOWN || type.isNonPersistent()) {
            EntityAttributeModel model = new EntityAttributeModel();
            model.setName(attribute.getName() + "Id");
            model.setMappingType(MappingType.DATATYPE);

            if (idType == IdType.UUID || idType == null) {
                model.setType(Datatypes.BasicDatatype.UUID);
            } else if (idType == IdType.STRING) {
                model.setType(Datatypes.BasicDatatype.String);
            } else if (idType == IdType.INTEGER || idType == IdType.INTEGER_IDENTITY) {
                model.setType(Datatypes.BasicDatatype.Integer);
            } else if (idType == IdType.LONG || idType == IdType.LONG_IDENTITY) {
                model.setType(Datatypes.BasicDatatype.Long);
            } else if (idType == IdType.EMBEDDED) {
                // A composite key is embedded rather than a plain datatype, and its column names
                // come from attribute overrides built from the key type's attributes.
                model.setType(type.getCompKeyType());
                model.setMappingType(MappingType.EMBEDDED);
                model.getAttributeOverrides().putAll(generateAttributeOverrides(model));
            }

            // Generated only after type and mapping are final, since the column name depends on
            // both.
            model.setColumn(EntityDesignHelper.generateAttributeColumnName(model));
            model.setSystemLevel(true);

            CreateAttributeWindow window = new CreateAttributeWindow(project, entity, model,
                    EntityResourceBundle.message("CreateAttributeWindow.createPersistRelatedIdAttribute"));

            window.setAddAttributeToEditedEntityHandler(addAttributeToEditedEntityHandler);
            // Mapping type and type are fixed by the id type, transient is hidden, and the nested
            // window is told not to run its own inverse-attribute check.
            window.setReadOnly(Arrays.asList("mappingType", "type"), true);
            window.setVisibleField("transient", false);
            window.setCheckInverseAttributeEnabled(false);

            if (!window.showAndGet())
                return;

            EntityAttribute createdAttribute = window.getAttribute();
            if (createdAttribute == null)
                return;

            // Links the new id attribute to this one through its related properties.
            attribute.getMetaPropertyRelatedProperties().add(createdAttribute.getName());

            if (addAttributeToEditedEntityHandler != null) {
                addAttributeToEditedEntityHandler.addAttribute(createdAttribute);
            }

            // Deferred with invokeLater, so the notification appears after the current UI event
            // finishes.
            ApplicationManager.getApplication().invokeLater(
                    () -> CubaNotificationsManager.showNotification(
                            EntityResourceBundle.message("AttributePropertiesPanel.persistAttrCreated"),
                            project)
            );
        } else {
            CubaNotificationsManager.showNotification("Unable define id type of '" + type + "' entity", project);
        }
    }

    /**
     * Prepares the inverse side on the target entity. Its name is the edited class name with a
     * lower-case first letter, pluralised by StudioUtils for MANY_TO_MANY. If this side owns a
     * join table, the inverse gets the same table with join and inverse join columns swapped and
     * is marked owner; otherwise it gets mappedBy set to this attribute's name. The
     * relation-defining fields are read-only in the window.
     */
    private void initFormInverseAttr(EntityAttribute.Cardinality cardinality, Datatype type, EntityAttributeBean attributeItem, Entity entity) {
        String inverseAttrName = lowerCaseFirst(this.entity.getClassName());
        if (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY) {
            inverseAttrName = StudioUtils.pluralForm(inverseAttrName, project);
        }
        MappingType mappingType = MappingType.ASSOCIATION;

        // A join table is reused only for an owning MANY_TO_MANY side that actually carries one,
        // that is, not the NULL_ANNOTATION marker.
        boolean isJoinTableUsed = cardinality == EntityAttribute.Cardinality.MANY_TO_MANY
                && attributeItem.isOwner()
                && attributeItem.getJoinTable() != JoinTable.NULL_ANNOTATION;
        String column = EntityDesignHelper.generateAttributeColumnName(inverseAttrName, mappingType,
                cardinality, type, isJoinTableUsed);

        EntityAttributeModel model = new EntityAttributeModel(inverseAttrName, this.entity, mappingType, column, cardinality);

        if (isJoinTableUsed) {
            JoinTable joinTable = new JoinTable();
            joinTable.setName(attributeItem.getJoinTable().getName());
            // Swapped on purpose: this side's join column is the other side's inverse join column,
            // and vice versa.
            joinTable.setInverseJoinColumn(attributeItem.getJoinTable().getJoinColumn());
            joinTable.setJoinColumn(attributeItem.getJoinTable().getInverseJoinColumn());

            model.setJoinTable(joinTable);
            model.setOwner(true);
        } else {
            model.setMappedBy(attributeItem.getName());
        }

        String windowTitle = EntityResourceBundle.message("CreateAttributeWindow.createInverseAttribute");
        CreateAttributeWindow window = new CreateAttributeWindow(project, entity, model, windowTitle);
        window.setAddAttributeToEditedEntityHandler(addAttributeToEditedEntityHandler);
        window.setReadOnly(Arrays.asList("mappingType", "cardinality", "type", "owner", "mappedBy",
                "joinTableName", "joinColumnName", "inverseJoinColumnName"), true);
        window.setVisibleField("transient", false);
        window.setCheckInverseAttributeEnabled(false);

        showInverseAttributeWindow(window, this.entity, entity);
    }

    private String lowerCaseFirst(String val) {
        // Example: "Order" becomes "order"; a one-character name is fully lower-cased ("A" becomes
        // "a"), and the empty string is returned unchanged.
        return val.length() > 1 ? Character.toLowerCase(val.charAt(0)) + val.substring(1) : val.toLowerCase();
    }

    public void setReadOnly(String propertyId, boolean value) {
        // Read-only is expressed by disabling the field, so the flag is inverted.
        props.setEnabledField(propertyId, !value);
    }

    public void setPropsFormReadOnly(boolean flag) {
        props.getPropertyIds().forEach(propertyId -> setReadOnly(propertyId, flag));
    }

    public void setVisibleField(String propertyId, boolean value) {
        props.setVisibleField(propertyId, value);
    }

    /**
     * Registers the rules that tie fields to the mapping type, cardinality, owner, lookup type,
     * type and other properties. enableAction, disableAction and setValue come from
     * PropertyActions and take a trigger value, a target field, the form and sometimes a flag.
     * Several entries from one trigger touch the same target, for example column under
     * mappingType, so an entry's position in this list is part of the behaviour.
     */
    private void initDynamicActions(AttributeForm form) {
        form.addAction("mappingType", enableAction(MappingType.DATATYPE, "column", form,false));
        form.addAction("mappingType", enableAction(MappingType.DATATYPE, "columnDefinition", form,false));
        form.addAction("mappingType", enableAction(MappingType.DATATYPE, "transient", form,false));
        form.addAction("mappingType", disableAction(MappingType.DATATYPE, "cardinality", form, true));
        form.addAction("mappingType", disableAction(MappingType.DATATYPE, "onDeleteInverse", form, true));

        // isMapsIdAttr is evaluated once, here, so the flag value at construction decides this
        // entry.
        form.addAction("mappingType", enableAction(MappingType.ASSOCIATION, "column", form, !isMapsIdAttr()));
        form.addAction("mappingType", enableAction(MappingType.ASSOCIATION, "columnDefinition", form, false));
        // For these conditional entries the first value is compared with the triggering property's
        // value, and the third with the current value of the target field named last.
        form.addAction("mappingType", conditionalDisable(MappingType.ASSOCIATION, "cardinality", EntityAttribute.Cardinality.ONE_TO_MANY, "column", true));
        form.addAction("mappingType", conditionalDisable(MappingType.ASSOCIATION, "cardinality", EntityAttribute.Cardinality.ONE_TO_MANY, "columnDefinition", true));
        form.addAction("mappingType", enableAction(MappingType.ASSOCIATION, "onDeleteInverse", form));
        form.addAction("mappingType", enableAction(MappingType.ASSOCIATION, "cardinality", form, true));
        form.addAction("mappingType", enableAction(MappingType.ASSOCIATION, "transient", form,false));
        form.addAction("mappingType", disableAction(MappingType.ASSOCIATION, "fetchType", form, false));
        form.addAction("mappingType", disableAction(MappingType.ASSOCIATION, "length", form, true));

        form.addAction("mappingType", enableAction(MappingType.COMPOSITION, "onDeleteInverse", form));
        form.addAction("mappingType", conditionalEnable(MappingType.COMPOSITION, "cardinality", EntityAttribute.Cardinality.MANY_TO_ONE, "collectionType", false));
        // Adjusts the cardinality options when the mapping type changes; see
        // MappingCardinalityListFillAction.
        form.addAction("mappingType", new MappingCardinalityListFillAction());
        form.addAction("mappingType", enableAction(MappingType.COMPOSITION, "cardinality", form, true));
        form.addAction("mappingType", conditionalEnable(MappingType.COMPOSITION, "cardinality", EntityAttribute.Cardinality.MANY_TO_ONE, "mappedBy", true));
        form.addAction("mappingType", conditionalDisable(MappingType.COMPOSITION, "cardinality", EntityAttribute.Cardinality.ONE_TO_MANY, "column", true));
        form.addAction("mappingType", conditionalDisable(MappingType.COMPOSITION, "cardinality", EntityAttribute.Cardinality.ONE_TO_MANY, "columnDefinition", true));
        form.addAction("mappingType", disableAction(MappingType.COMPOSITION, "fetchType", form, false));
        form.addAction("mappingType", disableAction(MappingType.COMPOSITION, "length", form, true));
        form.addAction("mappingType", disableAction(MappingType.COMPOSITION, "transient", form, false));
        // Composition and embedded attributes cannot be transient: the box is disabled and forced
        // to FALSE.
        form.addAction("mappingType", setValue(MappingType.COMPOSITION, "transient", Boolean.FALSE, form));

        form.addAction("mappingType", enableAction(MappingType.ENUM, "column", form, true));
        form.addAction("mappingType", enableAction(MappingType.ENUM, "columnDefinition", form, false));
        form.addAction("mappingType", enableAction(MappingType.ENUM, "transient", form, false));
        form.addAction("mappingType", disableAction(MappingType.ENUM, "length", form, true));
        form.addAction("mappingType", disableAction(MappingType.ENUM, "cardinality", form, true));
        form.addAction("mappingType", disableAction(MappingType.ENUM, "onDeleteInverse", form, true));
        form.addAction("mappingType", disableAction(MappingType.ENUM, "collectionType", form, true));
        form.addAction("mappingType", disableAction(MappingType.EMBEDDED, "cardinality", form, true));
        form.addAction("mappingType", disableAction(MappingType.EMBEDDED, "onDeleteInverse", form, true));
        form.addAction("mappingType", disableAction(MappingType.EMBEDDED, "fetchType", form, true));
        form.addAction("mappingType", disableAction(MappingType.EMBEDDED, "collectionType", form, true));
        form.addAction("mappingType", disableAction(MappingType.EMBEDDED, "column", form, true));
        form.addAction("mappingType", disableAction(MappingType.EMBEDDED, "columnDefinition", form, true));
        form.addAction("mappingType", disableAction(MappingType.EMBEDDED, "length", form, true));
        form.addAction("mappingType", disableAction(MappingType.EMBEDDED, "transient", form, false));
        form.addAction("mappingType", setValue(MappingType.EMBEDDED, "transient", Boolean.FALSE, form));
        form.addAction("mappingType", new MappingFetchTypeChangeAction());
        form.addAction("mappingType", new MappingChangeAction());
        form.addAction("mappingType", new UpdateUniqueVisibleAction());

        // mappedBy matters only for an inverse side, so it is enabled for the to-many and
        // one-to-one cardinalities and disabled for MANY_TO_ONE or no cardinality.
        form.addAction("cardinality", enableAction(EntityAttribute.Cardinality.ONE_TO_MANY, "mappedBy", form, true));
        form.addAction("cardinality", enableAction(EntityAttribute.Cardinality.MANY_TO_MANY, "mappedBy", form, true));
        form.addAction("cardinality", enableAction(EntityAttribute.Cardinality.ONE_TO_ONE, "mappedBy", form));
        form.addAction("cardinality", disableAction(EntityAttribute.Cardinality.MANY_TO_ONE, "mappedBy", form, true));
        form.addAction("cardinality", disableAction(null, "mappedBy", form, true));

        form.addAction("cardinality", enableAction(EntityAttribute.Cardinality.MANY_TO_MANY, "collectionType", form, true));
        form.addAction("cardinality", enableAction(EntityAttribute.Cardinality.ONE_TO_MANY, "collectionType", form, true));
        // A to-many relation gets List as its collection type when none is chosen yet; an existing
        // choice is kept.
        form.addAction("cardinality", setValueIfNull(EntityAttribute.Cardinality.MANY_TO_MANY, "collectionType", Datatypes.CollectionDatatype.List, form));
        form.addAction("cardinality", setValueIfNull(EntityAttribute.Cardinality.ONE_TO_MANY, "collectionType", Datatypes.CollectionDatatype.List, form));

        form.addAction("cardinality", disableAction(EntityAttribute.Cardinality.MANY_TO_MANY, "column", form, true));
        form.addAction("cardinality", disableAction(EntityAttribute.Cardinality.MANY_TO_MANY, "columnDefinition", form, true));
        form.addAction("cardinality", disableAction(EntityAttribute.Cardinality.ONE_TO_MANY, "column", form, true));
        form.addAction("cardinality", disableAction(EntityAttribute.Cardinality.ONE_TO_MANY, "columnDefinition", form, true));
        form.addAction("cardinality", enableAction(EntityAttribute.Cardinality.MANY_TO_ONE, "column", form, !isMapsIdAttr()));
        form.addAction("cardinality", enableAction(EntityAttribute.Cardinality.MANY_TO_ONE, "columnDefinition", form, false));
        form.addAction("cardinality", disableAction(EntityAttribute.Cardinality.MANY_TO_ONE, "collectionType", form, true));
        form.addAction("cardinality", disableAction(EntityAttribute.Cardinality.ONE_TO_ONE, "collectionType", form, true));

        form.addAction("cardinality", new CardinalityChangeAction());
        form.addAction("cardinality", new UpdateUniqueVisibleAction());

        // To-many relations cannot be mandatory: the box is disabled and forced to FALSE, while
        // to-one or no cardinality re-enables it.
        form.addAction("cardinality", disableAction(EntityAttribute.Cardinality.MANY_TO_MANY, "mandatory", form, false));
        form.addAction("cardinality", disableAction(EntityAttribute.Cardinality.ONE_TO_MANY, "mandatory", form, false));
        form.addAction("cardinality", setValue(EntityAttribute.Cardinality.MANY_TO_MANY, "mandatory", Boolean.FALSE, form));
        form.addAction("cardinality", setValue(EntityAttribute.Cardinality.ONE_TO_MANY, "mandatory", Boolean.FALSE, form));
        form.addAction("cardinality", enableAction(EntityAttribute.Cardinality.MANY_TO_ONE, "mandatory", form));
        form.addAction("cardinality", enableAction(EntityAttribute.Cardinality.ONE_TO_ONE, "mandatory", form));
        form.addAction("cardinality", enableAction(null, "mandatory", form));

        form.addAction("mappingType", disableAction(MappingType.EMBEDDED, "mandatory", form, false));
        form.addAction("mappingType", enableAction(MappingType.DATATYPE, "mandatory", form));
        form.addAction("mappingType", enableAction(MappingType.ENUM, "mandatory", form));

        // The owner flag applies to MANY_TO_MANY and ONE_TO_ONE; for ONE_TO_MANY and MANY_TO_ONE
        // it is disabled.
        form.addAction("cardinality", enableAction(EntityAttribute.Cardinality.MANY_TO_MANY, "owner", form, false));
        form.addAction("cardinality", enableAction(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", form, false));
        form.addAction("cardinality", disableAction(EntityAttribute.Cardinality.ONE_TO_MANY, "owner", form, true));
        form.addAction("cardinality", disableAction(EntityAttribute.Cardinality.MANY_TO_ONE, "owner", form, true));
        form.addAction("cardinality", disableAction(null, "owner", form, false));

        form.addAction("lookupType", enableAction(EntityAttribute.LookupType.DROPDOWN, "lookupActions", form, false));
        form.addAction("lookupType", enableAction(EntityAttribute.LookupType.SCREEN, "lookupActions", form, false));
        form.addAction("lookupType", disableAction(null, "lookupActions", form, false));

        form.addAction("type", new ConversionTypeAction());

        // One-to-one entries keyed on the owner flag, with TRUE and FALSE each paired with column,
        // columnDefinition or mappedBy; the owner-triggered entries further down mirror them with
        // the roles of cardinality and owner swapped.
        form.addAction("cardinality", conditionalEnable(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", Boolean.TRUE, "column", !isMapsIdAttr()));
        form.addAction("cardinality", conditionalEnable(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", Boolean.TRUE, "columnDefinition", false));
        form.addAction("cardinality", conditionalDisable(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", Boolean.TRUE, "mappedBy", true));
        form.addAction("cardinality", conditionalEnable(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", Boolean.FALSE, "mappedBy", true));
        form.addAction("cardinality", conditionalDisable(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", Boolean.FALSE, "column", true));
        form.addAction("cardinality", conditionalDisable(EntityAttribute.Cardinality.ONE_TO_ONE, "owner", Boolean.FALSE, "columnDefinition", true));
        form.addAction("cardinality", conditionalDisable(EntityAttribute.Cardinality.MANY_TO_MANY, "owner", Boolean.TRUE, "mappedBy", true));
        form.addAction("cardinality", new OwnerSelectionAction());
        // Removes a stale related attribute when cardinality changes between to-one and to-many;
        // see BidirectionalMappingAction.
        form.addAction("cardinality", new BidirectionalMappingAction(form));
        form.addAction("cardinality", new LookupTypeAction());

        form.addAction("fetchType", enableAction(EntityAttribute.FetchType.EAGER, "fetchType", form));
        form.addAction("owner", conditionalEnable(Boolean.TRUE, "cardinality", EntityAttribute.Cardinality.ONE_TO_ONE, "column", !isMapsIdAttr()));
        form.addAction("owner", conditionalEnable(Boolean.TRUE, "cardinality", EntityAttribute.Cardinality.ONE_TO_ONE, "columnDefinition", false));
        form.addAction("owner", conditionalDisable(Boolean.TRUE, "cardinality", EntityAttribute.Cardinality.ONE_TO_ONE, "mappedBy", true));
        form.addAction("owner", conditionalEnable(Boolean.FALSE, "cardinality", EntityAttribute.Cardinality.ONE_TO_ONE, "mappedBy", true));
        form.addAction("owner", conditionalDisable(Boolean.FALSE, "cardinality", EntityAttribute.Cardinality.ONE_TO_ONE, "column", true));
        form.addAction("owner", conditionalDisable(Boolean.FALSE, "cardinality", EntityAttribute.Cardinality.ONE_TO_ONE, "columnDefinition", true));
        form.addAction("owner", new OwnerChangeAction());
        form.addAction("owner", new UpdateUniqueVisibleAction());

        form.addAction("collectionType", new CollectionChangeAction(form));

        form.addAction("type", new OwnerSelectionAction());
        form.addAction("type", new TypeChangedAction(form));
        form.addAction("type", enableAction(Datatypes.BasicDatatype.String, "length", form, false));
        form.addAction("type", new MappingTransientAction());

        form.addAction("transient", new TransientAction());

        form.addAction("mappingType", new MappingTransientAction());

        // Bean-validation actions exist only when the validation layout does, that is, for an
        // existing attribute.
        if (!isNewAttr) {
            form.addAction("type", new BeanValidationAction());
            form.addAction("collectionType", new BeanValidationAction());
            form.addAction("mandatory", new MandatoryToNotNullAction());
        }

        form.addAction("createField", new CreateFieldAction());

        form.addAction("column", new ColumnChangeAction());
    }

    /**
     * Second batch, registered after props.initPropertiesActions. These actions regenerate column
     * and join names, attribute overrides and join columns from the current values, and reload the
     * type list.
     */
    private void postInitDynamicActions(AttributeForm form) {
        // Both reload actions are registered for a single property each and check the event's
        // property id against it.
        form.addAction("mappingType", new TypesReloadAction("mappingType"));
        form.addAction("owner", new TypesReloadAction("owner"));

        form.addAction("mappingType", new ColumnNameGenerateAction());
        // Plain datatype and enum attributes have no cardinality, so it is cleared.
        form.addAction("mappingType", setValue(MappingType.DATATYPE, "cardinality", null, form));
        form.addAction("mappingType", setValue(MappingType.ENUM, "cardinality", null, form));
        form.addAction("mappingType", disableAction(MappingType.DATATYPE, "collectionType", form, true));
        form.addAction("mappingType", new AttributeOverridesAction());
        form.addAction("mappingType", new JoinColumnsAction());
        form.addAction("mappingType", new InitCompositionAction());

        form.addAction("name", new AttributeOverridesAction());
        form.addAction("name", new JoinColumnsAction());
        form.addAction("name", new ColumnNameGenerateAction());
        // Seeded with the current name, so the updater is called only when a later change actually
        // produces a different name.
        form.addAction("name", new NamePatternChangeAction(attributeItem.getName()));

        form.addAction("cardinality", new ColumnNameGenerateAction());
        form.addAction("cardinality", new JoinTableCardinalityAction());
        form.addAction("cardinality", new JoinColumnsAction());

        form.addAction("owner", new ColumnNameGenerateAction());

        form.addAction("type", new AttributeOverridesAction());
        form.addAction("type", new JoinColumnsAction());
        form.addAction("type", new JoinTableTypeAction());

        form.addAction("unique", new UniqueChangeAction());
        form.addAction("column", new ColumnValidatorAction());
    }

    public void checkNotNullAnnotation() {
        if (beanValidationLayout != null) {
            beanValidationLayout.onMandatoryChange(attributeItem.isMandatory());
        }
    }

    /**
     * The column is visible only if the given entity has no composite key, the cardinality is
     * empty or to-one, and the mapping is not EMBEDDED; a ONE_TO_ONE whose owner flag is FALSE is
     * hidden too. Example: ASSOCIATION MANY_TO_ONE gives a visible column, ONE_TO_MANY a hidden
     * one. An owner value of null is not FALSE for BooleanUtils.isFalse, so it keeps the column
     * visible. The column is marked not required in every case.
     */
    final void updateVisibleColumnField(Entity entity, AttributeForm form) {
        EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) form.getValueModel("cardinality").getValue();
        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) form.getValueModel("mappingType").getValue();
        boolean isColumnVisible = entity.getCompKeyType() == null
                && (cardinality == null || !cardinality.isMany())
                && mappingType != MappingType.EMBEDDED;

        if (cardinality == EntityAttribute.Cardinality.ONE_TO_ONE &&
                BooleanUtils.isFalse((Boolean) form.getValueModel("owner").getValue())) {
            isColumnVisible = false;
        }
        props.setRequiredField("column", false);
        props.setVisibleField("column", isColumnVisible);
        props.setVisibleField("columnDefinition", isColumnVisible);
    }

    /**
     * With a null field it acts on the form's own unique field. The field is first re-enabled and
     * its tooltip cleared, then disabled with an explanation when the parent uses soft delete
     * together with JOINED inheritance.
     */
    public void changeParent(Entity parentEntity, @Nullable JComponent uniqueField) {
        if (uniqueField == null) {
            uniqueField = (JComponent) props.getField("unique");
        }

        uniqueField.setEnabled(true);
        uniqueField.setToolTipText(null);

        if (parentEntity != null && parentEntity.isSoftDeleteEx()
                && EntityDesignHelper.getInheritanceType(parentEntity) == InheritanceType.JOINED) {
            uniqueField.setEnabled(false);
            uniqueField.setToolTipText(EntityResourceBundle.message("AttributePropertiesPanel.disableUniqueField"));
        }
    }

    /**
     * onDelete is shown only for ASSOCIATION or COMPOSITION when soft delete is on; in every other
     * case it is hidden and cleared. A null mappingType means the form's current one. After
     * construction, a composition with no policy yet gets CASCADE.
     */
    public void changeSoftDelete(boolean softDeleteEnabled, EntityAttribute.MappingType mappingType) {
        if (mappingType == null) {
            mappingType = (EntityAttribute.MappingType) props.getPropertyValue("mappingType");
        }

        if (EntityAttribute.MappingType.ASSOCIATION == mappingType
                || EntityAttribute.MappingType.COMPOSITION == mappingType) {
            if (softDeleteEnabled) {
                props.setVisibleField("onDelete", true);

                if (initCompleted && EntityAttribute.MappingType.COMPOSITION == mappingType
                        && props.getPropertyValue("onDelete") == null) {
                    props.setPropertyValue("onDelete", EntityAttribute.DeletePolicy.CASCADE);
                }
                return;
            }
        }
        props.setVisibleField("onDelete", false);
        props.setPropertyValue("onDelete", null);
    }

    /**
     * Only entity types that are not embeddable are handled; otherwise the field is left as it is.
     * onDeleteInverse is shown unless the relation is MANY_TO_MANY to a target without soft
     * delete, in which case it is hidden and cleared. Example: the edited entity uses soft delete
     * and the target does not, so CASCADE is removed from the options; in any other visible case
     * it is added back at index 1.
     */
    public void changeOnDeleteInverseField(Datatype type) {
        if (type == null) {
            type = (Datatype) props.getPropertyValue("type");
        }

        if (!(type instanceof Entity) || ((Entity) type).isEmbeddable()) {
            return;
        }

        FormComboBox onDeleteInverseField = (FormComboBox) props.getField("onDeleteInverse");
        boolean softDeleteEnabled = ((Entity) type).isSoftDeleteEx();
        EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) props.getValueModel("cardinality").getValue();

        if (softDeleteEnabled || cardinality != EntityAttribute.Cardinality.MANY_TO_MANY) {
            props.setVisibleField("onDeleteInverse", true);

            boolean handleableInverseRelation = entity.isSoftDeleteEx() && !softDeleteEnabled;
            handleOnDeleteOptions(onDeleteInverseField, handleableInverseRelation);
        } else {
            props.setVisibleField("onDeleteInverse", false);
            props.setPropertyValue("onDeleteInverse", null);
        }
    }

    private void handleOnDeleteOptions(FormComboBox<EntityAttribute.DeletePolicy> onDeleteInverseField, boolean removeCascadeDeletePolicy) {
        if (removeCascadeDeletePolicy) {
            onDeleteInverseField.removeElement(EntityAttribute.DeletePolicy.CASCADE);
        } else {
            onDeleteInverseField.addElement(1, EntityAttribute.DeletePolicy.CASCADE);
        }
    }

    /**
     * True when the transient box is checked or the whole entity is non-persistent; a null box
     * value counts as unchecked.
     */
    final boolean isTransientField() {
        return Boolean.TRUE.equals(props.getPropertyValue("transient"))
                || entity.isNonPersistent();
    }

    final List<Entity> getStudioProjectEntities() {
        // Cached under a fixed key, so every panel sharing this cacheHolder sees the same entity
        // list until the cache is refreshed.
        return cacheHolder.getValue("studioProject.getEntities", studioProject::getEntities);
    }

    /**
     * Non-entity types always allow transient. An entity type allows it when it is embeddable, has
     * a blank data store name, the edited entity is non-persistent, or both share a data store
     * name. Example: the target in store "b" and the edited persistent entity in store "a" gives
     * false.
     */
    final boolean isEnabledTransientField(Datatype datatype) {
        if (!(datatype instanceof Entity)) {
            return true;
        }

        Entity e = ((Entity) datatype);
        return e.isEmbeddable() ||
                StringUtils.isBlank(e.getDataStoreName()) ||
                this.entity.isNonPersistent() ||
                e.getDataStoreName().equals(this.entity.getDataStoreName());
    }

    /**
     * Offers the target type's attributes that point back at the edited entity with the inverse
     * cardinality. Example: editing Order with ONE_TO_MANY to Line lists Line attributes typed
     * Order with MANY_TO_ONE. With no match and a non-base target only CREATE_ITEM is offered, and
     * a single match is preselected. A previous selection other than CREATE_ITEM is re-added if
     * missing and selected again. Nothing happens when mappedBy is hidden.
     */
    final void initMappedBy(Datatype type, AttributeForm form) {
        FormComboBox mappedByField = (FormComboBox) form.getField("mappedBy");
        if (entity == null || !(type instanceof Entity) || !mappedByField.isVisible()) {
            return;
        }

        List<EntityAttribute> attributes = ((Entity) type).getAllAttributes();
        EntityAttribute.Cardinality inverseCardinality = getCardinalityForMappedBy();
        List<String> inverseAttributes = new ArrayList<>();
        String selectedItem = (String) mappedByField.getSelectedItem();
        for (EntityAttribute attribute : attributes) {
            EntityAttribute.Cardinality cardinality = attribute.getCardinality();
            if (entity.getFqn().equals(attribute.getType().getFqn()) &&
                    cardinality != null && cardinality.equals(inverseCardinality)) {
                inverseAttributes.add(attribute.getName());
            }
        }
        if (inverseAttributes.isEmpty() && !(type instanceof BaseEntity)) {
            inverseAttributes.add(CREATE_ITEM);
        } else if (inverseAttributes.size() == 1 && mappedByField.isVisible()) {
            selectedItem = inverseAttributes.get(0);
        }
        mappedByField.removeAllElements();
        for (String inverseAttribute : inverseAttributes) {
            mappedByField.addElement(inverseAttribute);
        }

        if (selectedItem != null && !Objects.equals(selectedItem, CREATE_ITEM)) {
            if (!inverseAttributes.contains(selectedItem)) {
                mappedByField.addElement(selectedItem);
            }
            mappedByField.setSelectedItem(selectedItem);
        }
    }

    /**
     * Maps this side's cardinality to the one the other side must have. MANY_TO_ONE and null give
     * null, which matches no candidate in initMappedBy because candidates need a non-null equal
     * cardinality.
     */
    private EntityAttribute.Cardinality getCardinalityForMappedBy() {
        if (attributeItem.getCardinality() == null) {
            return null;
        }
        switch (attributeItem.getCardinality()) {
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
     * Overwrites column from name, mapping type, cardinality, type and owner as they are in the
     * form now; an unset owner counts as false.
     */
    final void generateColumnName() {
        String name = (String)props.getPropertyValue("name");
        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType)props.getPropertyValue("mappingType");
        EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality)props.getPropertyValue("cardinality");
        Datatype type = (Datatype)props.getPropertyValue("type");
        boolean owner = Boolean.TRUE.equals(props.getPropertyValue("owner"));

        props.setPropertyValue("column", EntityDesignHelper.generateAttributeColumnName(name, mappingType, cardinality, type, owner));
    }

    /**
     * Picks the type list by mapping type: datatypes, entities (associations may cross data stores
     * and include base-project entities), embeddables, or enums. A null or unknown mapping type
     * yields an empty list.
     */
    final List<Datatype> loadTypes() {
        List<Datatype> types = new ArrayList<>();
        MappingType mappingType = (MappingType) props.getPropertyValue("mappingType");

        if (MappingType.DATATYPE.equals(mappingType)) {
            types.addAll(getDatatypeTypes());
        } else if (MappingType.ASSOCIATION.equals(mappingType)) {
            types.addAll(getEntityTypes(false, true, true));
        } else if (MappingType.COMPOSITION.equals(mappingType)) {
            Object cardinality = props.getPropertyValue("cardinality");
            Object owner = props.getPropertyValue("owner");

            // && binds tighter than ||: non-persistent targets are allowed for an owning
            // ONE_TO_ONE or when no cardinality is set. Example: ONE_TO_MANY gives false.
            boolean suitableNonPersistent = cardinality == EntityAttribute.Cardinality.ONE_TO_ONE
                    && Boolean.TRUE.equals(owner)
                    || cardinality == null;
            List<Entity> entitiesWithoutEmbeddable = getEntityTypes(false, false, suitableNonPersistent);
            // A composition may not target the edited entity itself or any of its ancestors.
            entitiesWithoutEmbeddable.remove(studioProject.getEntity(entity.getFqn()));

            entitiesWithoutEmbeddable.removeAll(getParentEntities());
            types.addAll(entitiesWithoutEmbeddable);
        } else if (MappingType.EMBEDDED.equals(mappingType)) {
            types.addAll(getEntityTypes(true, false, false));
        } else if (MappingType.ENUM.equals(mappingType)) {
            types.addAll(getEnumTypes());
        }

        return types;
    }

    /**
     * Walks up the parent chain to the root, nearest parent first.
     */
    private List<Entity> getParentEntities() {
        List<Entity> parentEntities = new ArrayList<>();
        Entity parent = entity.getParent();
        while (parent != null) {
            parentEntities.add(parent);
            parent = parent.getParent();
        }
        return parentEntities;
    }

    private List<Datatype> getDatatypeTypes() {
        // Built-in datatypes come first, then the project's custom datatypes.
        List<Datatype> types = new ArrayList<>(Arrays.asList(Datatypes.BasicDatatype.values()));
        types.addAll(datatypeManager.loadAllCustomDatatypes());
        return types;
    }

    /**
     * Cached per combination of the three flags and the transient state, e.g. the key ends in
     * "falsetruetruefalse". Project entities come first, sorted, followed by base-project
     * entities, sorted separately.
     */
    private List<Entity> getEntityTypes(boolean withEmbeddable, boolean forceNonPersistent, boolean includeBase) {
        // Read once, outside the cached lambda, so the transient state is part of the cache key
        // and the list built for it.
        boolean isTransient = isTransientField();
        return (List<Entity>) cacheHolder.getValue("AttributePropertiesPanel.getEntityTypes" + withEmbeddable + forceNonPersistent + includeBase + isTransient,
                () -> {
                    List<Entity> result = new ArrayList<>();
                    for (Entity entity : getStudioProjectEntities()) {
                        // Three ways in. Embeddable mode takes embeddables. Otherwise it takes
                        // persistent non-embeddable entities in the same data store (any store
                        // when forceNonPersistent is set) that lack a complex composite key. In
                        // either mode a transient attribute also gets non-persistent entities.
                        if (withEmbeddable && entity.isEmbeddable()) {
                            result.add(entity);
                        } else if (!withEmbeddable && entity.isPersistentEntity() && !entity.isEmbeddable() &&
                                (Objects.equals(this.entity.getDataStore(), entity.getDataStore())
                                        || forceNonPersistent) && !hasComplexCompositeKey(entity)) {
                            result.add(entity);
                        } else if (isTransient && !entity.isPersistentEntity()) {
                            result.add(entity);
                        }
                    }
                    Collections.sort(result);

                    List<Entity> baseEntities = new ArrayList<>();
                    // Base-project entities are added only outside embeddable mode, when
                    // includeBase is set and the edited entity is non-persistent or in the main
                    // data store.
                    if (!withEmbeddable && includeBase &&
                            (this.entity.isNonPersistent() || EntityDesignHelper.isEntityOfMainDataStore(this.entity))) {
                        for (BaseProject baseProject : studioProject.allBaseProjects()) {
                            for (BaseEntity e : baseProject.getSuitableEntities(studioProject)) {
                                if (suitableAttrType(baseProject, e, isTransient)) {
                                    baseEntities.add(e);
                                }
                            }
                        }
                    }

                    Collections.sort(baseEntities);
                    List<Entity> entities = new ArrayList<>(result.size() + baseEntities.size());
                    entities.addAll(result);
                    entities.addAll(baseEntities);
                    return entities;
                });
    }

    /**
     * A composite key counts as complex when any of its attributes reports isClass; entities with
     * such keys are left out of the type lists.
     */
    private boolean hasComplexCompositeKey(Entity e) {
        Entity compKeyType = e.getCompKeyType();
        return compKeyType != null &&
                compKeyType.getAttributes().stream()
                        .anyMatch(EntityAttribute::isClass);
    }

    /**
     * Rejects embeddable, unnamed (null or empty), system-level and non-persistent base entities.
     * A transient attribute accepts any remaining one; otherwise the entity must be persistent or
     * have a persistent parent.
     */
    private boolean suitableAttrType(BaseProject baseProject, BaseEntity e, boolean isTransient) {
        return !e.isEmbeddable() && !Strings.isNullOrEmpty(e.getName())
                && !baseProject.isSystemLevelEntity(e) && !e.isNonPersistent()
                // filter entities without persistent parent
                && (isTransient || e.isPersistentEntity() || EntityDesignHelper.getPersistentParent(e) != null);
    }

    /**
     * Enums from the main global module come first, sorted, followed by the enums of every base
     * project's global module, sorted as a separate group.
     */
    private List<com.telsaria.studio.backend.model.Enum> getEnumTypes() {
        Module mainGlobal = moduleManager.getModuleMain(CubaModule.GLOBAL);
        List<com.telsaria.studio.backend.model.Enum> enums = new ArrayList<>(studioProject.getEnums(mainGlobal));
        Collections.sort(enums);

        List<com.telsaria.studio.backend.model.Enum> baseProjectEnums = new ArrayList<>();
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            BaseModule.Global baseGlobal = baseProject.getModule(BaseModule.Global.class);
            baseProjectEnums.addAll(baseProject.getEnums(baseGlobal));
        }
        Collections.sort(baseProjectEnums);
        enums.addAll(baseProjectEnums);
        return enums;
    }

    /**
     * Mapped superclasses and embeddables get only the to-one cardinalities.
     * ColumnNameGenerateAction uses the first entry as its default, so the order of these lists
     * decides that default.
     */
    final List<EntityAttribute.Cardinality> getCardinalityOptions() {
        List<EntityAttribute.Cardinality> cardinalities = new ArrayList<>();

        if (!entity.isMappedSuperclass() && !entity.isEmbeddable()) {
            cardinalities.addAll(Arrays.asList(EntityAttribute.Cardinality.values()));
        } else {
            cardinalities.addAll(EntityAttribute.Cardinality.toOneValues());
        }
        return cardinalities;
    }

    /**
     * Maps one join column name to each key column of the type's composite key. Example: key
     * "orderKey" with key column "tenant_id" gives ORDER_KEY_TENANT_ID mapped to TENANT_ID.
     * Transient key attributes and those with blank columns are skipped; without a composite key
     * the map is empty. The LinkedHashMap keeps the key's attribute order.
     */
    final LinkedHashMap<String, String> generateJoinColumns(EntityAttribute key, Entity type) {
        LinkedHashMap<String, String> optionsMap = new LinkedHashMap<>();

        if (type.getCompKeyType() == null) {
            return optionsMap;
        }

        List<EntityAttribute> composedAttributes = type.getCompKeyType().getAttributes().stream()
                .filter(attribute -> !attribute.isTransient() && StringUtils.isNotBlank(attribute.getColumn()))
                .collect(Collectors.toList());

        String keyName = key.getName();
        for (EntityAttribute attribute : composedAttributes) {
            String column = attribute.getColumn().toUpperCase();
            optionsMap.put(toUnderscore(keyName) + "_" + column, column);
        }
        return optionsMap;
    }

    final Map<String, String> generateAttributeOverrides(EntityAttribute key) {
        return generateAttributeOverrides(key, "", "");
    }

    /**
     * Recursively maps attribute paths to prefixed column names, descending into embedded
     * attributes. Example: key "address" whose type has city (column CITY) and an embedded geo
     * with lat (column LAT) gives city mapped to ADDRESS_CITY and geo.lat to ADDRESS_GEO_LAT. A
     * null or non-entity type, or a blank name, gives an empty map. Non-persistent, non-embedded
     * attributes are left out, and a repeated path keeps the last value.
     */
    private Map<String, String> generateAttributeOverrides(EntityAttribute key, String attrName, String prefix) {
        if (key.getType() == null || Strings.isNullOrEmpty(key.getName()) || !(key.getType() instanceof Entity)) {
            return Collections.emptyMap();
        }

        Map<String, String> optionsMap = new LinkedHashMap<>();
        Entity attributeEntity = (Entity) key.getType();

        prefix = Strings.nullToEmpty(prefix);
        if (!prefix.isEmpty()) {
            prefix += "_";
        }
        prefix += toUnderscore(key.getName());

        for (EntityAttribute attribute : attributeEntity.getAttributes()) {
            String path = Strings.nullToEmpty(attrName);
            if (!path.isEmpty()) {
                path += ".";
            }
            path += attribute.getName();
            if (attribute.isEmbedded()) {
                optionsMap.putAll(generateAttributeOverrides(attribute, path, prefix));
            } else if (attribute.isPersistent()) {
                optionsMap.put(path, prefix + "_" + attribute.getColumn());
            }
        }
        return optionsMap;
    }

    protected String toUnderscore(String key) {
        // Guava conversion, for example "orderLine" becomes "ORDER_LINE".
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key);
    }

    /**
     * Despite the name this hides the fields rather than disabling them, and clears their values
     * when asked to.
     */
    private void disableFields(Collection<String> identifiers, boolean resetValue) {
        for (String identifier : identifiers) {
            props.setVisibleField(identifier, false);
            if (resetValue) {
                props.setPropertyValue(identifier, null);
            }
        }
    }

    final void enableJoinTableFields() {
        enableFields(Arrays.asList("joinTableName", "joinColumnName", "inverseJoinColumnName"));
    }

    final void disableJoinTableFields() {
        // Values are cleared only when none of the three fields holds the literal "NULL"; if any
        // does, all three keep their values while being hidden.
        boolean resetValues = !"NULL".equals(props.getPropertyValue("joinTableName"))
                && !"NULL".equals(props.getPropertyValue("joinColumnName"))
                && !"NULL".equals(props.getPropertyValue("inverseJoinColumnName"));

        disableFields(Arrays.asList("joinTableName", "joinColumnName", "inverseJoinColumnName"), resetValues);
    }

    private void enableFields(Collection<String> identifiers) {
        for (String identifier : identifiers) {
            props.setVisibleField(identifier, true);
        }
    }

    public void setAddAttributeToEditedEntityHandler(AddAttributeToEditedEntityHandler addAttributeToEditedEntityHandler) {
        this.addAttributeToEditedEntityHandler = addAttributeToEditedEntityHandler;
    }

    public void setNamePatternUpdater(Consumer<String> namePatternUpdater) {
        this.namePatternUpdater = namePatternUpdater;
    }

    /**
     * Copies a join table annotation into the form: the annotation itself plus table, column and
     * referenced-column names. Both join columns are dereferenced, so the annotation and its two
     * columns must be non-null.
     */
    final void setJoinTable(JoinTable joinTable) {
        props.setPropertyValue("joinTable", joinTable);
        props.setPropertyValue("joinTableName", joinTable.getName());
        props.setPropertyValue("joinColumnName", joinTable.getJoinColumn().getName());
        props.setPropertyValue("joinColumnReferencedColumnName", joinTable.getJoinColumn().getReferencedColumnName());
        props.setPropertyValue("inverseJoinColumnName", joinTable.getInverseJoinColumn().getName());
        props.setPropertyValue("inverseJoinColumnReferencedColumnName", joinTable.getInverseJoinColumn().getReferencedColumnName());
    }

    /**
     * Works only for an entity type. If the target already has an owning MANY_TO_MANY inverse with
     * a real join table, that table is mirrored with the two columns swapped. Otherwise names are
     * generated. Example: Order to Product gives ORDER_ID and PRODUCT_ID; a self-reference on
     * Employee gives EMPLOYEE_1_ID and EMPLOYEE_2_ID so the two columns differ.
     */
    final void generateJoinTableNames() {
        Datatype type = (Datatype) props.getPropertyValue("type");
        if (!(type instanceof Entity)) {
            return;
        }
        Entity mainEntity = (Entity) type;
        EntityAttribute inverseAttr = EntityDesignHelper.getRelatedAttr(entity, attributeItem.getItem(),
                EntityAttribute.Cardinality.MANY_TO_MANY);

        if (inverseAttr != null && inverseAttr.isOwner() && inverseAttr.getJoinTable() != JoinTable.NULL_ANNOTATION) {
            JoinTable joinTable = inverseAttr.getJoinTable();
            props.setPropertyValue("joinTableName", joinTable.getName());

            props.setPropertyValue("joinColumnName", joinTable.getInverseJoinColumn().getName());
            props.setPropertyValue("inverseJoinColumnName", joinTable.getJoinColumn().getName());
        } else {
            props.setPropertyValue("joinTableName",
                    EntityDesignHelper.generateJoinTableName(entity, mainEntity, studioProject));
            boolean self = Objects.equals(entity.getFqn(), mainEntity.getFqn());

            props.setPropertyValue("joinColumnName",
                    String.format("%s%s_ID", toUnderscore(entity.getClassName()), (self ? "_1" : "")));
            props.setPropertyValue("inverseJoinColumnName",
                    String.format("%s%s_ID", toUnderscore(mainEntity.getClassName()), (self ? "_2" : "")));
        }
    }

    /**
     * Cancel clears mappedBy. On OK, an inverse within the same entity goes to the handler and
     * refreshes mappedBy. An inverse on another entity is added to that entity's model, written
     * back to source, and announced on the message bus after mappedBy and types are refreshed. A
     * non-owning side then selects the new attribute as its mappedBy.
     */
    final void showInverseAttributeWindow(CreateAttributeWindow window, Entity entity, Entity mainEntity) {
        if (window.showAndGet()) {
            EntityAttribute inverseAttribute = window.getAttribute();
            if (inverseAttribute == null) {
                // A confirmed window is expected to have produced an attribute; a null here stops
                // the flow with an exception instead of linking nothing.
                throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");
            }
            if (entity.getFqn().equals(mainEntity.getFqn())) {
                if (addAttributeToEditedEntityHandler != null) {
                    addAttributeToEditedEntityHandler.addAttribute(inverseAttribute);
                }
                initMappedBy(entity, props);
            } else {
                EntityModel mainEntityModel = mainEntity.getModel();
                mainEntityModel.getAttributes().add(inverseAttribute);
                entityParser.commitEntityToPsi(mainEntityModel, entityParser.getEntityPsiClass(mainEntity));
                initMappedBy(mainEntity, props);
                initTypes();

                messageBus.syncPublisher(CreatedInverseEntityAttrListener.TOPIC)
                        .onCreatedInverseEntityAttr(entity, mainEntity, inverseAttribute);
            }
            ApplicationManager.getApplication().invokeLater(
                    () -> CubaNotificationsManager.showNotification(
                            EntityResourceBundle.message("AttributePropertiesPanel.inverseAttributeCreated"),
                            project)
            );
            if (!attributeItem.getItem().isOwner()) {
                props.setPropertyValue("mappedBy", inverseAttribute.getName());
            }
        } else {
            props.setPropertyValue("mappedBy", null);
        }
    }


    private PropertyAction conditionalDisable(Object obj, String propA, Object objB, String propB,
                                               Boolean disableRelatedField) {
        return new ConditionalDisableAction(obj, propA, objB, propB, disableRelatedField);
    }

    private PropertyAction conditionalEnable(Object obj, String propA, Object objB, String propB,
                                              Boolean disableRelatedField) {
        return new ConditionalEnableAction(obj, propA, objB, propB, disableRelatedField);
    }

    private PropertyAction setValueIfNull(Object conditionalProperty, String targetProperty, Object targetValue,
                                          AttributeForm form) {
        return new SetValueIfNullAction(conditionalProperty, targetProperty, targetValue, form);
    }

    /**
     * Chooses the mapping types the entity kind allows and refills the combo. A transient
     * attribute whose type is an entity in another data store gets only ASSOCIATION;
     * Objects.equals lets null store names match. A current choice that is null or not offered is
     * replaced by DATATYPE.
     */
    public void initMappingTypes() {
        FormComboBox mappingTypeField = (FormComboBox) props.getField("mappingType");
        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) props.getPropertyValue("mappingType");
        boolean isTransient = isTransientField();

        List<EntityAttribute.MappingType> mappingTypes;
        if (entity.isMappedSuperclass()) {
            mappingTypes = Arrays.asList(EntityAttribute.MappingType.valuesForMappedSuperClass());
        } else if (isTransient || entity.isEmbeddable()) {
            Object selectedType = props.getPropertyValue("type");
            if (isTransient && selectedType instanceof Entity &&
                    !Objects.equals(((Entity) selectedType).getDataStoreName(), entity.getDataStoreName())) {
                mappingTypes = Collections.singletonList(EntityAttribute.MappingType.ASSOCIATION);
            } else {
                mappingTypes = Arrays.asList(EntityAttribute.MappingType.valuesForTransient());
            }
        } else {
            mappingTypes = Arrays.asList(EntityAttribute.MappingType.values());
        }

        mappingTypeField.removeAllElements();
        mappingTypeField.addAll(mappingTypes);

        if (mappingType == null || !mappingTypes.contains(mappingType)) {
            mappingTypeField.setSelectedItem(MappingType.DATATYPE);
        } else {
            mappingTypeField.setSelectedItem(mappingType);
        }
    }

    /**
     * Keeps the combos in step with the mapped-superclass flag. Turning it on drops COMPOSITION,
     * clearing the type first if COMPOSITION was selected, and drops the to-many and one-to-one
     * cardinalities. Turning it off re-adds COMPOSITION unless transient or embeddable, and
     * re-adds cardinalities. A selected cardinality no longer offered is replaced by the first
     * remaining option.
     */
    public void mappedSuperClassChange(boolean isMappedSuperClass) {
        FormComboBox mappingTypeField = (FormComboBox) props.getField("mappingType");
        if (isMappedSuperClass) {
            if (mappingTypeField.getSelectedItem() == MappingType.COMPOSITION) {
                props.setPropertyValue("type", null);
            }

            mappingTypeField.removeElement(MappingType.COMPOSITION);
        } else {
            boolean isTransient = isTransientField();
            if (!isTransient && !entity.isEmbeddable()) {
                mappingTypeField.addElement(MappingType.COMPOSITION);
            }
        }

        FormComboBox cardinalityTypeField = (FormComboBox) props.getField("cardinality");

        EntityAttribute.Cardinality selectedCardinalityType =
                (EntityAttribute.Cardinality) cardinalityTypeField.getSelectedItem();

        if (isMappedSuperClass) {
            cardinalityTypeField.removeElement(EntityAttribute.Cardinality.ONE_TO_ONE);
            cardinalityTypeField.removeElement(EntityAttribute.Cardinality.ONE_TO_MANY);
            cardinalityTypeField.removeElement(EntityAttribute.Cardinality.MANY_TO_MANY);
        } else if (entity.isEmbeddable()) {
            cardinalityTypeField.addAll(EntityAttribute.Cardinality.toOneValues());
        } else {
            cardinalityTypeField.addAll(Arrays.asList(EntityAttribute.Cardinality.values()));
        }

        if (selectedCardinalityType != null && !cardinalityTypeField.containsElement(selectedCardinalityType)) {
            cardinalityTypeField.setSelectedItem(cardinalityTypeField.getElements().get(0));
        }
    }

    /**
     * For COMPOSITION, restores the full cardinality list only when the current list holds none of
     * the to-one values, and reselects the previous choice if it was in the old list. For other
     * mappings in a mapped superclass or embeddable, it removes the to-many options and moves a
     * to-many selection to ONE_TO_ONE first.
     */
    private class MappingCardinalityListFillAction implements PropertyAction {

        @Override
        public void execute(ValueChangeEvent event) {
            if (MappingType.COMPOSITION.equals(props.getPropertyValue("mappingType"))) {
                FormComboBox comboBox = (FormComboBox) props.getField("cardinality");
                Object cardinality = comboBox.getSelectedItem();

                Set<EntityAttribute.Cardinality> currentCardinalityOptions = new LinkedHashSet<>(comboBox.getElements());
                Set<EntityAttribute.Cardinality> newCardinalityOptions =
                        new LinkedHashSet<>(EntityAttribute.Cardinality.toOneValues());

                if (!Collections.disjoint(currentCardinalityOptions, newCardinalityOptions)) {
                    return;
                }

                List<EntityAttribute.Cardinality> elements = comboBox.getElements();
                comboBox.removeAllElements();
                comboBox.addAll(Arrays.asList(EntityAttribute.Cardinality.values()));
                if (elements.contains(cardinality)) {
                    comboBox.setSelectedItem(cardinality);
                }
            } else {
                FormComboBox<EntityAttribute.Cardinality> cardinalityField = (FormComboBox) props.getField("cardinality");

                if (!(entity.isMappedSuperclass() || entity.isEmbeddable())) {
                    return;
                }

                if (cardinalityField.getSelectedItem() == EntityAttribute.Cardinality.ONE_TO_MANY
                        || cardinalityField.getSelectedItem() == EntityAttribute.Cardinality.MANY_TO_MANY) {
                    cardinalityField.setSelectedItem(EntityAttribute.Cardinality.ONE_TO_ONE);
                }

                cardinalityField.removeElement(EntityAttribute.Cardinality.ONE_TO_MANY);
                cardinalityField.removeElement(EntityAttribute.Cardinality.MANY_TO_MANY);
            }
        }
    }

    /**
     * Reacts once a FormInitCompleteHandler over type, mappingType, cardinality, owner, mappedBy
     * and readOnly completes. If the snapshot has a name and cardinality, the form validates
     * cleanly and is not read-only, and the snapshot was an entity association whose to-many state
     * differs from the new cardinality (for example MANY_TO_ONE now ONE_TO_MANY), the related
     * attribute tied to the snapshot is removed. After any error-free pass the snapshot is retaken
     * from the current item.
     */
    private class BidirectionalMappingAction implements PropertyAction {
        private FormInitCompleteHandler completeHandler;

        public BidirectionalMappingAction(AttributeForm form) {
            completeHandler = new FormInitCompleteHandler(form, Arrays.asList
                    ("type", "mappingType", "cardinality", "owner", "mappedBy", "readOnly")) {
                @Override
                protected void onInitComplete() {
                    Object readOnly = props.getPropertyValue("readOnly");
                    if (StringUtils.isBlank(attributePrev.getName())) {
                        return;
                    }
                    AtomicBoolean wasSended = new AtomicBoolean(false);
                    List<ValidationInfo> errors = doValidateForm();
                    if (errors.isEmpty() && !Boolean.TRUE.equals(readOnly)) {
                        EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality)props.getPropertyValue("cardinality");
                        Datatype attrType = (Datatype)props.getPropertyValue("type");

                        if (StringUtils.isBlank(attributePrev.getName()) || attributePrev.getCardinality() == null) {
                            return;
                        }
                        if (attributePrev.getType() instanceof Entity && attributePrev.getCardinality() != null &&
                                attributePrev.getMappingType() == MappingType.ASSOCIATION
                                && (attrType instanceof Entity
                                && cardinality != null
                                && (cardinality.isMany() && !attributePrev.getCardinality().isMany()
                                || !cardinality.isMany() && attributePrev.getCardinality().isMany()))) {
                            if (!isNewAttr) {
                                // For an existing attribute the snapshot first takes the current
                                // related properties, so the remover sees what is linked now.
                                attributePrev.setMetaPropertyRelatedProperties(
                                        new HashSet<>(attributeItem.getMetaPropertyRelatedProperties()));
                            }
                            relatedAttributeRemover.removeRelatedAttribute(attributePrev, entity, wasSended);
                        }
                    }
                    if (errors.isEmpty()) {
                        attributePrev = attributeItem.getItem().createModel();
                    }
                }
            };
        }

        @Override
        public void execute(ValueChangeEvent event) {
            completeHandler.complete();
        }
    }

    /**
     * A to-many relation, or no cardinality at all, has no lookup, so both lookup fields are
     * hidden and cleared.
     */
    private class LookupTypeAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) event.getNewValue();
            if (cardinality != null && !cardinality.isMany()) {
                props.setVisibleField("lookupType", true);
            } else {
                props.setVisibleField("lookupType", false);
                props.setVisibleField("lookupActions", false);

                props.setPropertyValue("lookupType", null);
                props.setPropertyValue("lookupActions", null);
            }
        }
    }

    /**
     * Used for both cardinality and type changes, and with a null event. It takes the changed
     * value from the event and the others from the form; any source other than type or mappedBy is
     * treated as a cardinality change. For an association to another entity, MANY_TO_ONE and
     * ONE_TO_ONE lock the owner field and select it when mappedBy is blank or CREATE_ITEM.
     * Otherwise base-entity targets and MANY_TO_MANY unlock it, while ONE_TO_MANY locks it to
     * false.
     */
    private class OwnerSelectionAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            Object value;
            Object cardinality;
            Datatype attrType;
            if (event == null) {
                value = props.getPropertyValue("mappedBy");
                cardinality = props.getPropertyValue("cardinality");
                attrType = (Datatype) props.getPropertyValue("type");
            } else if ("type".equals(event.getValueModel().getPropertyId())) {
                value = props.getPropertyValue("mappedBy");
                cardinality = props.getPropertyValue("cardinality");
                attrType = (Datatype) event.getNewValue();
            } else if ("mappedBy".equals(event.getValueModel().getPropertyId())) {
                value = event.getNewValue();
                cardinality = props.getPropertyValue("cardinality");
                attrType = (Datatype) props.getPropertyValue("type");
            } else {
                value = props.getPropertyValue("mappedBy");
                cardinality = event.getNewValue();
                attrType = (Datatype) props.getPropertyValue("type");
            }

            if (attrType instanceof Entity && !referencesItself(attributeItem.getItem())
                    && entity.getAttributes() != null && EntityAttribute.MappingType.ASSOCIATION == props.getPropertyValue("mappingType")) {
                if (Objects.equals(cardinality, EntityAttribute.Cardinality.MANY_TO_ONE)
                        || Objects.equals(cardinality, EntityAttribute.Cardinality.ONE_TO_ONE)) {
                    FormComboBox field = (FormComboBox) props.getField("owner");
                    field.setEnabled(false);
                    boolean selected = false;
                    if ("mappedBy".equals(props.getPropertyValue("metaPropertyRelatedProperties"))) {
                        selected = StringUtils.isBlank((String) value);
                    } else {
                        selected = Objects.equals(value, CREATE_ITEM) || StringUtils.isBlank((String) value);
                    }
                    field.setSelectedItem(selected);
                    return;
                }
                if (attrType instanceof BaseEntity) {
                    FormComboBox field = (FormComboBox) props.getField("owner");
                    field.setEnabled(true);
                    return;
                }
                if (Objects.equals(cardinality, EntityAttribute.Cardinality.ONE_TO_MANY)) {
                    FormComboBox field = (FormComboBox) props.getField("owner");
                    field.setEnabled(false);
                    field.setSelectedItem(false);
                    return;
                }
                if (Objects.equals(cardinality, EntityAttribute.Cardinality.MANY_TO_MANY)) {
                    FormComboBox ownerField = (FormComboBox) props.getField("owner");
                    ownerField.setEnabled(true);
                    return;
                }
            }
        }
    }

    /**
     * Acts only when transient becomes true: an empty column text becomes null and the column
     * fields are hidden and made optional; clearing the box does not show them again here.
     */
    private class TransientAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            if (Boolean.TRUE.equals(event.getNewValue())) {
                if (((JTextField) props.getField("column")).getText().isEmpty()) {
                    props.setPropertyValue("column", null);
                }
                props.setRequiredField("column", false);
                props.setVisibleField("column", false);
                props.setVisibleField("columnDefinition", false);
            }
        }
    }

    /**
     * Waits, through a FormInitCompleteHandler over type, mappedBy and mappingType, and then calls
     * initialPropertyChange on the type model.
     */
    private class TypeChangedAction implements ValueChangeListener {
        private FormInitCompleteHandler completeHandler;

        public TypeChangedAction(AttributeForm form) {
            this.completeHandler = new FormInitCompleteHandler(form,
                    Arrays.asList("type", "mappedBy", "mappingType")) {
                @Override
                protected void onInitComplete() {
                    props.getValueModel("type").initialPropertyChange();
                }
            };
        }

        @Override
        public void propertyChange(final ValueChangeEvent event) {
            //noinspection unchecked
            completeHandler.complete(event);
        }
    }

    /**
     * Ignored while the form is initialising or when the event comes from another property. For a
     * self-referencing attribute it reloads the type list and the mappedBy candidates, since both
     * depend on the edited entity.
     */
    private class TypesReloadAction implements PropertyAction {
        private String targetProperty;

        public TypesReloadAction(String targetProperty) {
            this.targetProperty = targetProperty;
        }

        @Override
        public void execute(ValueChangeEvent event) {
            if (props.isInitInProgress()) {
                return;
            }

            if (!targetProperty.equals(event.getValueModel().getPropertyId())) {
                return;
            }

            if (referencesItself(attributeItem.getItem())) {
                initTypes();
                initMappedBy(attributeItem.getType(), props);
            }
        }
    }

    /**
     * On a mapping change, leaving ASSOCIATION clears mappedBy, onDeleteInverse and onDelete are
     * recomputed, the cardinality model's initial change runs, and a visible mappedBy is cleared.
     * COMPOSITION forces ONE_TO_ONE when the current cardinality is not allowed. orderBy is hidden
     * for ASSOCIATION or in a mapped superclass. It is enabled for COMPOSITION, or for an
     * ASSOCIATION to a base entity or with a cardinality other than ONE_TO_MANY.
     */
    private class MappingChangeAction implements PropertyAction, ValueChangeListener {

        @Override
        public void execute(ValueChangeEvent event) {

            MappingType mappingType;
            if (event == null) {
                mappingType = (MappingType) props.getPropertyValue("mappingType");
            } else {
                mappingType = (MappingType) event.getNewValue();
                FormComboBox mappedBy = (FormComboBox) props.getField("mappedBy");

                if (mappingType != MappingType.ASSOCIATION) {
                    mappedBy.setSelectedItem(null);
                }
            }
            changeOnDeleteInverseField(null);
            changeSoftDelete(entity.isSoftDeleteEx(), mappingType);
            FormComboBox cardinalityComBox = (FormComboBox) props.getField("cardinality");
            cardinalityComBox.getValueModel().initialPropertyChange();
            FormComboBox mappedByField = (FormComboBox) props.getField("mappedBy");
            if (mappedByField.isVisible()) {
                mappedByField.setSelectedItem(null);
            }
            Datatype attrType = (Datatype) props.getPropertyValue("type");
            if (Objects.equals(mappingType, MappingType.COMPOSITION)) {
                Object selectedCardinality = cardinalityComBox.getSelectedItem();
                if (!getCardinalityOptions().contains(selectedCardinality)) {
                    cardinalityComBox.setSelectedItem(EntityAttribute.Cardinality.ONE_TO_ONE);
                }
            }

            props.setVisibleField("orderBy", !entity.isMappedSuperclass() && EntityAttribute.MappingType.ASSOCIATION != mappingType);
            boolean orderByEnabled = EntityAttribute.MappingType.COMPOSITION == mappingType
                    || EntityAttribute.MappingType.ASSOCIATION == mappingType
                    && (attrType instanceof BaseEntity
                    || cardinalityComBox.getSelectedItem() != EntityAttribute.Cardinality.ONE_TO_MANY);
            props.setEnabledField("orderBy", orderByEnabled);
        }

        @Override
        public void propertyChange(ValueChangeEvent event) {
            execute(event);
        }
    }

    private class CardinalityChangeAction implements PropertyAction, ValueChangeListener {
        @Override
        public void execute(ValueChangeEvent event) {
            Object cardinality;
            if (event == null) {
                cardinality = props.getPropertyValue("cardinality");
            } else {
                cardinality = event.getNewValue();
            }

            // A ONE_TO_MANY disables the collection type; any other value, null included, enables
            // it.
            props.setEnabledField("collectionType", !(cardinality == EntityAttribute.Cardinality.ONE_TO_MANY));
        }

        @Override
        public void propertyChange(ValueChangeEvent event) {
            execute(event);
            propertyChangeOrderBy(event.getValueModel());
        }

        private void propertyChangeOrderBy(ValueModel valueModel) {
            if (MappingType.ASSOCIATION != valueModel.getValue() &&
                    entity.isMappedSuperclass()) {
                return;
            }

            EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality)valueModel.getValue();
            // orderBy is enabled for COMPOSITION, or for ASSOCIATION unless the cardinality is
            // ONE_TO_MANY.
            boolean isEnabled = MappingType.COMPOSITION == props.getPropertyValue("mappingType") ||
                    MappingType.ASSOCIATION == props.getPropertyValue("mappingType") &&
                            cardinality != EntityAttribute.Cardinality.ONE_TO_MANY;
            props.setEnabledField("orderBy", isEnabled);
        }
    }

    /**
     * Fills attributeOverrides for entity types. A mappingType switch to EMBEDDED uses the form's
     * type; any other non-entity new value means no update. The text is built from the
     * attributePrev snapshot, so it reflects the state at the last error-free change.
     */
    private class AttributeOverridesAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            Object attrType;

            if (event == null) {
                attrType = props.getPropertyValue("type");
            } else {
                attrType = event.getNewValue();
                if (!(attrType instanceof Entity)) {
                    if ("mappingType".equals(event.getValueModel().getPropertyId()) &&
                            attrType == EntityAttribute.MappingType.EMBEDDED) {
                        attrType = props.getPropertyValue("type");
                    } else {
                        attrType = null;
                    }
                }
            }

            if (attrType instanceof Entity) {
                JTextPopupField field = (JTextPopupField) props.getField("attributeOverrides");
                field.setText(StudioUtils.buildCommaSeparatedString(generateAttributeOverrides(attributePrev.createModel())));
            }
        }
    }

    /**
     * Remembers the last name seen and calls the updater only when the name differs from it;
     * Objects.equals handles null names.
     */
    private class NamePatternChangeAction implements PropertyAction {
        private String attrName;

        public NamePatternChangeAction(String attrName) {
            this.attrName = attrName;
        }

        @Override
        public void execute(ValueChangeEvent event) {
            String newAttrName = (String)props.getPropertyValue("name");
            if (!Objects.equals(attrName, newAttrName) && namePatternUpdater != null) {
                namePatternUpdater.accept(newAttrName);
            }

            attrName = newAttrName;
        }
    }

    /**
     * Shows joinColumns only when the form's mapping type is DATATYPE and the event is null or its
     * value is neither ASSOCIATION nor COMPOSITION; in every other case the field is hidden. The
     * comma-separated value is built from the attributePrev snapshot's composite key.
     */
    private class JoinColumnsAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            Object aValue = null;

            if (event == null || MappingType.ASSOCIATION != event.getValueModel().getValue() &&
                    MappingType.COMPOSITION != event.getValueModel().getValue()) {
                if (MappingType.DATATYPE == props.getPropertyValue("mappingType") ||
                        MappingType.EMBEDDED == props.getPropertyValue("mappingType")) {
                    aValue = props.getPropertyValue("mappingType");
                }
            }

            if (MappingType.DATATYPE == aValue) {
                Map<String, String> joinColumns = generateJoinColumns(attributePrev.createModel(),
                        attributePrev.createModel().getEntity().createModel());

                props.setVisibleField("joinColumns", true);
                props.setPropertyValue("joinColumns", StudioUtils.buildCommaSeparatedString(joinColumns));
            } else {
                props.setVisibleField("joinColumns", false);
            }
        }
    }

    /**
     * Needs a non-null event. A type change shows length only for String; a change of the "meta"
     * property is ignored. An association whose model has no cardinality gets the first allowed
     * option. The column is then regenerated unless the model's related properties contain "meta".
     */
    private class ColumnNameGenerateAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            if ("type".equals(event.getValueModel().getPropertyId())) {
                if (event.getNewValue() instanceof Datatype) {
                    props.setVisibleField("length", event.getNewValue() == Datatypes.BasicDatatype.String);
                }
            } else if ("meta".equals(event.getValueModel().getPropertyId())) {
                return;
            }

            if (EntityAttribute.MappingType.ASSOCIATION == props.getPropertyValue("mappingType") &&
                    event.getModel() instanceof EntityAttribute) {
                if (((EntityAttribute) event.getModel()).getCardinality() == null) {
                    ((EntityAttribute) event.getModel()).setCardinality(getCardinalityOptions().get(0));
                }
            }

            if (((EntityAttribute)event.getModel()).getMetaPropertyRelatedProperties() != null &&
                    ((EntityAttribute)event.getModel()).getMetaPropertyRelatedProperties().contains("meta")) {
                return;
            }

            generateColumnName();
        }
    }

    private class MandatoryToNotNullAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            if (beanValidationLayout != null) {
                beanValidationLayout.onMandatoryChange((Boolean) event.getNewValue());
            }
        }
    }

    private class ConversionTypeAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            // numberFormat is shown only when the new value is a conversion type; any other value,
            // or a null event, hides it.
            if (event != null && event.getNewValue() instanceof EntityAttribute.ConversionType) {
                EntityAttribute.ConversionType conversionType = (EntityAttribute.ConversionType) event.getNewValue();
                if (conversionType != null) {
                    props.setVisibleField("numberFormat", true);
                    return;
                }
            }
            props.setVisibleField("numberFormat", false);
        }
    }

    /**
     * Set and Map clear orderBy and disable it, while other collection types enable it. A
     * read-only attribute with a non-List collection stops there. Otherwise conversionType is
     * forced to Map for Map and to List for anything else, and locked. Example: Set on an editable
     * attribute gives an empty, disabled orderBy and conversionType List.
     */
    private class CollectionChangeAction implements PropertyAction, ValueChangeListener {
        private FormInitCompleteHandler completeHandler = new FormInitCompleteHandler() {
            @Override
            protected void onInitComplete() {
                props.getValueModel("collectionType").initialPropertyChange();
            }
        };

        public CollectionChangeAction(AttributeForm form) {
            completeHandler.addProperty("collectionType", form);
            completeHandler.addProperty("readOnly", form);
        }

        @Override
        public void execute(ValueChangeEvent event) {
            Object collectionType;
            Object readOnly;
            if (event != null) {
                collectionType = event.getNewValue();
                readOnly = props.getPropertyValue("readOnly");
            } else {
                collectionType = props.getPropertyValue("collectionType");
                readOnly = props.getPropertyValue("readOnly");
            }
            boolean enabledOrdered = Datatypes.CollectionDatatype.Set == collectionType
                    || Datatypes.CollectionDatatype.Map == collectionType;

            props.setEnabledField("orderBy", !enabledOrdered);

            if (enabledOrdered) {
                props.setPropertyValue("orderBy", "");
            }

            if (!Objects.equals(collectionType, Datatypes.CollectionDatatype.List)
                    && (Boolean.TRUE.equals(readOnly) || attributeItem.getItem().isReadOnly())) {
                return;
            }

            if (!Objects.equals(collectionType, Datatypes.CollectionDatatype.Map)) {
                props.setPropertyValue("conversionType", Datatypes.ConversionType.List);
                props.setEnabledField("conversionType", false);
            } else {
                props.setPropertyValue("conversionType", Datatypes.ConversionType.Map);
                props.setEnabledField("conversionType", false);
            }
        }

        @Override
        public void propertyChange(ValueChangeEvent event) {
            // A collectionType change goes through the completion handler; a readOnly change
            // re-runs the logic from the form's current values.
            switch (event.getValueModel().getPropertyId()) {
                case "collectionType":
                    completeHandler.complete(event);
                    break;

                case "readOnly":
                    execute(null);
                    break;
            }
        }

    }

    /**
     * Ignored during form initialisation, and only for a non-self association to an entity.
     * Becoming owner of a MANY_TO_MANY outside a mapped superclass clears and disables mappedBy,
     * since the owner side keeps the join table itself. Any other owner change re-enables mappedBy
     * and updates its selection.
     */
    private class OwnerChangeAction implements ValueChangeListener {
        @Override
        public void propertyChange(final ValueChangeEvent event) {
            if (props.isInitInProgress()) {
                return;
            }

            Datatype attrType = (Datatype) props.getPropertyValue("type");
            Object mappedBy = props.getPropertyValue("mappedBy");
            if (attrType instanceof Entity &&
                    !referencesItself(attributeItem.getItem()) &&
                    EntityAttribute.MappingType.ASSOCIATION == props.getPropertyValue("mappingType")) {
                Object cardinality = props.getPropertyValue("cardinality");
                Object newOwner = event.getNewValue();
                FormComboBox mappedByField = (FormComboBox) props.getField("mappedBy");
                if (Objects.equals(cardinality, EntityAttribute.Cardinality.MANY_TO_MANY) && Boolean.TRUE.equals(newOwner)
                        && BooleanUtils.isFalse(entity.isMappedSuperclass())) {
                    if (mappedByField.getSelectedItem() != null) {
                        mappedByField.setSelectedItem(null);
                    }
                    mappedByField.setEnabled(false);
                } else {
                    mappedByField.setEnabled(true);
                    boolean selected;
                    if ("mappedBy".equals(props.getPropertyValue("metaPropertyRelatedProperties"))) {
                        selected = StringUtils.isBlank((String) mappedBy);
                    } else {
                        selected = Objects.equals(mappedBy, CREATE_ITEM) || StringUtils.isBlank((String) mappedBy);
                    }

                    mappedByField.setSelectedItem(selected);
                }
            }
        }
    }

    /**
     * Entering COMPOSITION, or a null event while the form is already COMPOSITION, sets
     * cardinality to ONE_TO_ONE and shows onDelete.
     */
    private class InitCompositionAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            MappingType mappingType;
            if (event != null && MappingType.COMPOSITION == event.getValueModel().getValue()) {
                mappingType = MappingType.COMPOSITION;
            } else if (event == null) {
                mappingType = (MappingType) props.getPropertyValue("mappingType");
            } else {
                mappingType = null;
            }

            if (MappingType.COMPOSITION == mappingType) {
                props.setPropertyValue("cardinality", EntityAttribute.Cardinality.ONE_TO_ONE);
                props.setVisibleField("onDelete", true);
            }
        }
    }

    /**
     * Each instance has its own handler over mappingType, cardinality and owner; when it
     * completes, the mapping type model's initial change runs again.
     */
    private class UpdateUniqueVisibleAction implements PropertyAction {
        private FormInitCompleteHandler handler = new FormInitCompleteHandler() {
            @Override
            public void onInitComplete() {
                props.getValueModel("mappingType").initialPropertyChange();
            }
        };

        public UpdateUniqueVisibleAction() {
            handler.addProperty("mappingType", props);
            handler.addProperty("cardinality", props);
            handler.addProperty("owner", props);
        }

        @Override
        public void execute(ValueChangeEvent event) {
            handler.complete(event);
        }
    }

    /**
     * A type change takes the new type and the form's transient flag. Any other trigger reloads
     * the type list first and treats the new value as the transient flag; a mappingType value is
     * never TRUE, so isTransient alone decides. An entity that cannot be transient gets the
     * join-table handling below; a transient one gets a regenerated column.
     */
    private class MappingTransientAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            if (!"type".equals(event.getValueModel().getPropertyId())) {
                initTypes();
            }

            boolean isTransient = isTransientField();
            Object transientObj;
            Object typeObj;

            if ("type".equals(event.getValueModel().getPropertyId())) {
                transientObj = props.getPropertyValue("transient");
                typeObj = event.getNewValue();
            } else {
                transientObj = event.getNewValue();
                typeObj = props.getPropertyValue("type");
            }

            Datatype type = (Datatype) typeObj;
            if (type instanceof Entity) {
                if (!isEnabledTransientField(type)) {
                    supportByNonPersistent((Entity) type);
                } else if (isTransient) {
                    props.setPropertyValue("column", EntityDesignHelper.generateAttributeColumnName(attributeItem.getItem()));
                }
                props.setEnabledField("transient", isEnabledTransientField(type));
            }

            // A transient attribute has no mapping, so the column, fetch, owner, onDelete, orderBy
            // and mapping-type fields are disabled. collectionType stays usable only for an
            // association whose type allows transient. When not transient they are re-enabled,
            // except that onDelete and fetchType stay disabled for a new or owning attribute.
            if (isTransient || Boolean.TRUE.equals(transientObj)) {
                props.setPropertyValue("orderBy", null);
                props.setEnabledField("orderBy", false);
                props.setEnabledField("mappingType", false);
                props.setEnabledField("length", false);
                props.setEnabledField("column", false);
                props.setEnabledField("columnDefinition", false);
                props.setEnabledField("fetchType", false);
                props.setEnabledField("owner", false);
                props.setEnabledField("orderBy", false);

                props.setEnabledField("onDelete", false);
                if (EntityAttribute.MappingType.ASSOCIATION == props.getPropertyValue("mappingType")) {
                    props.setEnabledField("collectionType", isEnabledTransientField(type));
                } else {
                    props.setEnabledField("collectionType", false);
                }
            } else {
                props.setEnabledField("mappingType", true);
                props.setEnabledField("length", true);
                props.setEnabledField("column", true);
                props.setEnabledField("columnDefinition", true);
                props.setEnabledField("fetchType", true);
                props.setEnabledField("owner", true);
                props.setEnabledField("orderBy", true);
                props.setEnabledField("collectionType", true);

                props.setEnabledField("onDelete", true);
                if (isNewAttr || attributeItem.getItem().isOwner()) {
                    props.setEnabledField("onDelete", false);
                    props.setEnabledField("fetchType", false);
                }
            }
        }

        /**
         * Only for a non-persistent edited entity whose column is empty or holds "NULL". It looks
         * up the target's inverse attribute by the snapshot's name. If no attribute of the edited
         * entity already uses that join table name, the table is copied in and locked.
         */
        private void supportByNonPersistent(Entity type) {
            if (!entity.isNonPersistent() || (!"NULL".equals(props.getPropertyValue("column")) &&
                    StringUtils.isNotEmpty((String) props.getPropertyValue("column")))) {
                return;
            }

            EntityAttribute inverseAttribute = EntityDesignHelper.getInverseAttribute(type, entity,
                    attributePrev.getName());
            if (inverseAttribute == null) {
                return;
            }
            JoinTable annotation = inverseAttribute.getJoinTable();
            List<EntityAttribute> attributes = entity.getAllAttributes().stream()
                    .filter(attr -> (attr.getJoinTable() != null && attr.getJoinTable() != JoinTable.NULL_ANNOTATION)
                            && attr.getJoinTable().getName().equals(annotation.getName()))
                    .collect(Collectors.toList());

            if (attributes.isEmpty()) {
                setJoinTable(annotation);
                props.setEnabledField("joinTable", false);
                props.setEnabledField("joinTableName", false);
            }
        }
    }

    /**
     * The trigger value (the event's new value, or propA's value when there is no event) must
     * equal obj, or obj must be null. Then, if objB is null or equals the current value of the
     * field propB, applyCondition runs. A trigger that does not match obj re-enables propB. After
     * execute, propertyChange regenerates join table names unless the mapping is COMPOSITION or a
     * ONE_TO_ONE entry meets a read-only attribute.
     */
    private class ConditionalDisableAction implements PropertyAction, ValueChangeListener {
        private Object obj;
        private String propA;
        private Object objB;
        private String propB;
        private Boolean property;

        public ConditionalDisableAction(Object obj, String propA, Object objB, String propB, Boolean property) {
            this.obj = obj;
            this.propA = propA;
            this.objB = objB;
            this.propB = propB;
            this.property = property;
        }

        @Override
        public void execute(ValueChangeEvent event) {
            final Object currentA;
            if (event == null) {
                currentA = props.getPropertyValue(propA);
            } else {
                currentA = event.getNewValue();
            }

            if (obj == null || Objects.equals(currentA, obj)) {
                final Object currentB = props.getPropertyValue(propB);
                if (objB == null) {
                    applyCondition(event, currentB);
                } else if (Objects.equals(currentB, objB)) {
                    applyCondition(event, currentB);
                }
            } else {
                props.setEnabledField(propB, true);
            }
        }

        @Override
        public void propertyChange(ValueChangeEvent event) {
            execute(event);
            if (MappingType.COMPOSITION != props.getPropertyValue("mappingType")) {
                if (objB != null && EntityAttribute.Cardinality.ONE_TO_ONE.equals(objB)) {
                    if (Boolean.TRUE.equals(props.getPropertyValue("readOnly"))) {
                        return;
                    }
                }

                generateJoinTableNames();
            }
        }

        /**
         * An empty target is first disabled but kept visible. Then column is written (an empty
         * string when there is no event or new value), mappedBy's visibility follows the flag,
         * collectionType is disabled and cleared, and any other field is set to the flag and
         * disabled.
         */
        private void applyCondition(ValueChangeEvent event, Object currentB) {
            if (currentB == null) {
                props.setEnabledField(propB, false);
                props.setVisibleField(propB, true);
            }

            if ("column".equals(propB)) {
                if (event == null || event.getNewValue() == null) {
                    props.setPropertyValue(propB, "");
                } else {
                    props.setPropertyValue(propB, event.getNewValue());
                }
            } else if ("mappedBy".equals(propB)) {
                props.getField(propB).setVisible(property);
            } else if ("collectionType".equals(propB)) {
                props.setEnabledField(propB, false);
                props.setPropertyValue(propB, null);
            } else {
                props.setPropertyValue(propB, property);
                props.setEnabledField(propB, false);
            }
        }
    }

    /**
     * With obj null, propB is cleared and enabled. On a match, a null objB enables propB only
     * while it is empty. A propB equal to objB gets an empty column when there is no new value,
     * leaves mappedBy alone, or takes the flag, disabled when the flag is true. A mismatch enables
     * propB when the flag is false and disables it when true. propertyChange then regenerates join
     * names for a ONE_TO_ONE objB (unless read-only) or a MANY_TO_MANY objB (existing attributes
     * only, and it also shows the join fields).
     */
    private class ConditionalEnableAction implements PropertyAction, ValueChangeListener {
        private Object obj;
        private String propA;
        private Object objB;
        private String propB;
        private Boolean property;

        public ConditionalEnableAction(Object obj, String propA, Object objB, String propB, Boolean property) {
            this.obj = obj;
            this.propA = propA;
            this.objB = objB;
            this.propB = propB;
            this.property = property;
        }

        @Override
        public void execute(ValueChangeEvent event) {
            final Object currentA;
            if (event == null) {
                currentA = props.getPropertyValue(propA);
            } else {
                currentA = event.getNewValue();
            }

            if (obj == null) {
                props.setPropertyValue(propB, null);
                props.setEnabledField(propB, true);
            } else {
                if (Objects.equals(currentA, obj)) {
                    final Object currentB = props.getPropertyValue(propB);
                    if (objB == null) {
                        props.setEnabledField(propB, currentB == null);
                    } else if (Objects.equals(currentB, objB)) {
                        if ("column".equals(propB)) {
                            if (event == null || event.getNewValue() == null) {
                                props.setPropertyValue("column", "");
                            }
                        } else if (!"mappedBy".equals(propB)) {
                            props.setPropertyValue(propB, property);
                            props.setEnabledField(propB, !property);
                        }
                    }
                } else {
                    props.setEnabledField(propB, !property);
                }
            }
        }

        @Override
        public void propertyChange(ValueChangeEvent event) {
            execute(event);

            if (MappingType.COMPOSITION == props.getPropertyValue("mappingType")) {
                return;
            }

            if (objB == null) {
                return;
            }

            if (EntityAttribute.Cardinality.ONE_TO_ONE == objB) {
                if (!Boolean.TRUE.equals(props.getPropertyValue("readOnly"))) {
                    generateJoinTableNames();
                }
            } else if (EntityAttribute.Cardinality.MANY_TO_MANY == objB) {
                if (!isNewAttr) {
                    generateJoinTableNames();
                }

                enableJoinTableFields();
            }
        }
    }

    private class CreateFieldAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            if (event == null) {
                return;
            }
            // The related-properties field follows the createField box; a null event changes
            // nothing.
            props.setVisibleField("metaPropertyRelatedProperties", (Boolean)event.getNewValue());
        }
    }

    /**
     * Never overwrites a choice: the target is set only while it is empty. Example: MANY_TO_MANY
     * with no collection type gets List, but an existing Set stays.
     */
    private class SetValueIfNullAction implements PropertyAction, ValueChangeListener {
        private Object conditionalProperty;
        private String targetProperty;
        private Object targetValue;
        private AttributeForm form;

        public SetValueIfNullAction(
                Object conditionalProperty, String targetProperty, Object targetValue, AttributeForm form) {
            this.conditionalProperty = conditionalProperty;
            this.targetProperty = targetProperty;
            this.targetValue = targetValue;
            this.form = form;
        }

        @Override
        public void execute(ValueChangeEvent event) {
            final Object currentA;
            if (event == null) {
                currentA = props.getPropertyValue(form.getPropertyId());
            } else {
                currentA = event.getNewValue();
            }

            if (conditionalProperty == null || Objects.equals(currentA, conditionalProperty)) {
                final Object currentB = props.getPropertyValue(targetProperty);
                if (currentB == null) {
                    props.setPropertyValue(targetProperty, targetValue);
                }
            }
        }

        @Override
        public void propertyChange(ValueChangeEvent event) {
            execute(event);
        }
    }

    private class ColumnChangeAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            // columnDefinition is shown only for a real column name: null, empty and the literal
            // "NULL" all hide it.
            props.setVisibleField("columnDefinition", event.getNewValue() != null &&
                    !"".equals(event.getNewValue()) &&
                    !"NULL".equals(event.getNewValue()));
        }
    }

    private class BeanValidationAction implements PropertyAction {

        @Override
        public void execute(ValueChangeEvent valueChangeEvent) {
            if (beanValidationLayout != null) {
                beanValidationLayout.refresh();
            }
        }
    }

    private class JoinTableTypeAction implements PropertyAction {

        @Override
        public void execute(ValueChangeEvent event) {
            final Object cardinality = props.getPropertyValue("cardinality");

            // Join table fields are hidden for a mapped superclass or embeddable entity, when
            // EntityDesignHelper finds no suitable persistent type for this cardinality, and for
            // ONE_TO_MANY.
            if (entity.isMappedSuperclass() || entity.isEmbeddable()
                    || EntityDesignHelper.getSuitablePersistentEntityType(cardinality, entity) == null
                    || EntityAttribute.Cardinality.ONE_TO_MANY == cardinality) {
                disableJoinTableFields();
                return;
            }

            Object usePrevAnnotation = false;
            Object inverseAttribute;
            Object prevRelation;

            // For a new attribute, prevRelation holds the inverse found by getInverseJoinTable and
            // inverseAttribute its join table. Otherwise they hold the form's owner flag and join
            // table. The owner branch below runs only when prevRelation is Boolean TRUE.
            if (isNewAttr && (prevRelation = EntityDesignHelper.getInverseJoinTable(attributeItem.getItem(),
                    entity, attributeItem.getName(), cardinality)) != null) {

                inverseAttribute = ((EntityAttribute) prevRelation).getJoinTable();
                usePrevAnnotation = true;
            } else {
                inverseAttribute = props.getPropertyValue("joinTable");
                prevRelation = props.getPropertyValue("owner");
            }

            if (Boolean.TRUE.equals(prevRelation)) {
                // A new owning MANY_TO_MANY keeps its own annotation if it has one, otherwise gets
                // generated names, and the join fields are shown.
                if (Objects.equals(cardinality, EntityAttribute.Cardinality.MANY_TO_MANY) && isNewAttr) {
                    JoinTable prevAnnotation = attributeItem.getJoinTable();
                    boolean hasAnnotation = prevAnnotation != null && prevAnnotation != JoinTable.NULL_ANNOTATION;

                    if (hasAnnotation && !Boolean.TRUE.equals(usePrevAnnotation)) {
                        setJoinTable(prevAnnotation);
                    } else {
                        generateJoinTableNames();
                    }

                    enableJoinTableFields();
                    return;
                }

                if (Objects.equals(cardinality,  EntityAttribute.Cardinality.MANY_TO_MANY) &&
                        (Boolean.TRUE.equals(usePrevAnnotation) || !isNewAttr)) {
                    if (inverseAttribute instanceof JoinTable) {
                        buildJoinTableFields((JoinTable) inverseAttribute);
                    }
                    enableJoinTableFields();
                    return;
                }

                // Any other owning cardinality has no join table: the marker annotation is set and
                // the fields are hidden.
                setJoinTable(JoinTable.NULL_ANNOTATION);
                disableJoinTableFields();
                return;
            }

            EntityAttribute realInverseAttribute;
            // A non-owning side in a non-persistent entity copies the join table of the target's
            // inverse attribute when that attribute has one.
            if (entity.isNonPersistent() && attributeItem.getType() instanceof Entity
                    && (realInverseAttribute = EntityDesignHelper.getInverseAttribute(
                    (Entity) attributeItem.getType(), entity, attributeItem.getName())) != null &&
                    realInverseAttribute.getJoinTable() != JoinTable.NULL_ANNOTATION) {
                buildJoinTableFields(realInverseAttribute.getJoinTable());
                return;
            }
        }

        /**
         * Copies the annotation into the form, then hides the three name fields through
         * disableJoinTableFields.
         */
        private void buildJoinTableFields(JoinTable annotation) {
            setJoinTable(annotation);
            disableJoinTableFields();
        }
    }

    private class ColumnValidatorAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            JTextField field = (JTextField) props.getField("column");
            EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality)props.getPropertyValue("cardinality");

            // A to-many cardinality has no column on this side, so the field is disabled and
            // emptied; to-one or no cardinality enables it.
            field.setEnabled(cardinality == null || !cardinality.isMany());
            if (!field.isEnabled()) {
                field.setText("");
            }
        }
    }

    private class UniqueChangeAction implements PropertyAction {
        @Override
        public void execute(ValueChangeEvent event) {
            // Only checking unique matters: for a new attribute it forces mandatory to TRUE and
            // locks it, then returns focus to the unique box; existing attributes are left
            // unchanged.
            if (!Boolean.TRUE.equals(event.getNewValue())) {
                return;
            }
            if (isNewAttr) {
                if (Boolean.TRUE.equals(props.getPropertyValue("unique"))) {
                    props.setPropertyValue("mandatory", Boolean.TRUE);
                    props.setEnabledField("mandatory", Boolean.FALSE);
                    props.getField("unique").requestFocusInWindow();
                }
                return;
            }

        }
    }
}
