/*
 * Builds the Swing form for editing one entity attribute: an AttributeForm made by
 * AttributeFormFieldFactory and bound to an EntityAttributeBean, plus a bean-validation section
 * for attributes that already exist. The constructor registers many property actions keyed by
 * property id. Changing mappingType, cardinality, owner, type, name and other fields then shows,
 * hides, enables, resets or regenerates dependent fields. The type and mapping-type combo boxes
 * are filled from project entities, datatypes and enums, cached in a shared CacheHolder and
 * reloaded when project data is imported. The owning window calls on demand the form validation,
 * the creation of inverse and related-id attributes, and the generation of join columns and
 * attribute overrides.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityWriter;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Datatypes.CollectionDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute.DeletePolicy;
import com.telsaria.studio.backend.model.EntityAttribute.FetchType;
import com.telsaria.studio.backend.model.EntityAttribute.LookupType;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.OracleType;
import com.telsaria.studio.backend.model.dbtype.PostgresType;
import com.telsaria.studio.backend.msg.CreatedInverseEntityAttrListener;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.CacheHolder;
import com.telsaria.studio.backend.util.ReadonlyStatusUtils;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.entity.RelatedAttributeRemover;
import com.telsaria.studio.intellij.ui.entity.attr.AddAttributeToEditedEntityHandler;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.BeanValidationLayout;
import com.telsaria.studio.intellij.ui.entity.attr.CreateAttributeWindow;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.AttributeOverridesAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.BeanValidationAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.BidirectionalMappingAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.CardinalityChangeAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.CollectionChangeAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.ColumnChangeAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.ColumnNameGenerateAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.ColumnValidatorAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.ConditionalDisableAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.ConditionalEnableAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.ConversionTypeAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.CreateFieldAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.InitCompositionAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.JoinColumnsAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.JoinTableCardinalityAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.JoinTableTypeAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.LookupTypeAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.MandatoryToNotNullAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.MappingCardinalityListFillAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.MappingChangeAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.MappingFetchTypeChangeAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.MappingTransientAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.NamePatternChangeAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.OwnerChangeAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.OwnerSelectionAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.SetValueIfNullAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.TransientAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.TypeChangedAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.TypesReloadAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.UniqueChangeAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.UpdateUniqueVisibleAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory.AttributeFormFieldFactory;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory.CardinalityField;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory.OnDeleteInverseField;
import com.telsaria.studio.intellij.ui.propertyform.FormComboBox;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentValidator;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

import static com.google.common.base.Strings.nullToEmpty;
import static com.telsaria.studio.backend.events.ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC;
import static com.telsaria.studio.common.model.Entity.InheritanceType.JOINED;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.MANY_TO_MANY;
import static com.telsaria.studio.backend.model.EntityAttribute.Cardinality.TO_ONE_VALUES;
import static com.telsaria.studio.backend.model.EntityAttribute.MappingType.valuesForMappedSuperClass;
import static com.telsaria.studio.backend.util.SCollectionUtilKt.union;
import static com.telsaria.studio.intellij.ui.entity.attr.PropertyActions.disableAction;
import static com.telsaria.studio.intellij.ui.entity.attr.PropertyActions.enableAction;
import static com.telsaria.studio.intellij.ui.entity.attr.PropertyActions.setValue;
import static java.lang.Boolean.TRUE;

/**
 * Implements Disposable so that it can be the parent of its own message-bus connection. dispose()
 * also releases any child fields that are Disposable.
 */
public class AttributePropertiesPanel extends StudioMigPanel implements Disposable {

    /**
     * Used only to warn when the entity's PSI class cannot be found while the panel is built.
     */
    private static final Logger log = Logger.getInstance(AttributePropertiesPanel.class);

    /**
     * The concatenation evaluates to the MigLayout constraint "para*30px".
     */
    public static final String DIALOG_WIDTH_CONSTRAINT = "para*" + 30 + "px" ;

    /**
     * Placeholder entry that initMappedBy puts in the mappedBy combo when the target entity has no
     * matching back-reference. initMappedBy never selects it or stores it as the mappedBy value.
     */
    public static final String CREATE_ITEM = "create inverse attribute ...";

    /**
     * Property ids bound to the bean in the constructor. dispose() walks the same list to release
     * child fields, and initTransientForm() uses it to decide which fields to hide.
     */
    private static final List<String> propertyIds = Arrays.asList(
            "name", "mappingType", "type", "length", "conversionType", "numberFormat",
            "decimalSep", "groupSep", "cardinality", "readOnly", "mandatory", "unique",
            "transient", "createField", "metaPropertyRelatedProperties", "onDelete",
            "onDeleteInverse", "fetchType", "lookupType", "lookupActions", "collectionType",
            "owner", "orderBy", "joinTableName", "joinColumnName", "inverseJoinColumnName",
            "mappedBy", "column", "precision", "scale", "columnDefinition");

    /**
     * Services are looked up once per project in the constructor and kept for the life of the
     * panel.
     */
    private final StudioProject studioProject;
    private final MessageBus messageBus;
    private final Project project;
    private final EntityModel entity;
    private final EntityAttributeBean attributeItem;
    private final AttributeForm props;
    /**
     * Created only for existing attributes, so it stays null while a new attribute is being
     * created. Every use checks it for null first.
     */
    @Nullable
    private BeanValidationLayout beanValidationLayout;
    private final RelatedAttributeRemover relatedAttributeRemover;
    private final EntitySearch entitySearch;
    private final CubaModuleManager moduleManager;
    private final LocMessageLoader locMessageLoader;
    @Nullable
    private AddAttributeToEditedEntityHandler addAttributeToEditedEntityHandler;
    @Nullable
    private Consumer<String> namePatternUpdater;
    /**
     * Saved by triggerCommit() only when it is not null.
     */
    @Nullable
    private LocMessage nameLocMessage;
    private final CacheHolder cacheHolder;

    /**
     * Result of the previous validateForm() run. It starts as an empty list, so the first check
     * that finds no errors returns true without scheduling any UI update.
     */
    private List<ValidationInfo> myInfo = Collections.emptyList();
    /**
     * Final, but assigned only at the end of the constructor. Actions fired while the constructor
     * is still running read false through isInitCompleted() or here, so changeSoftDelete() does
     * not apply its default CASCADE during initialization.
     */
    private final boolean initCompleted;
    private final boolean isNewAttr;
    /**
     * Volatile because it is checked as the expiry condition of runnables queued with invokeLater.
     * Once it is true, pending type reloads are dropped.
     */
    private volatile boolean disposed;
    /**
     * Shared mutable state passed to the field factory and to several actions
     * (BidirectionalMappingAction, TypeChangedAction, TransientAction, ColumnChangeAction). This
     * class itself only creates it.
     */
    private final EntityAttributeModel attributePrev = new EntityAttributeModel();

    /**
     * The order of steps matters. Services are resolved, the form is built and bound, both combo
     * lists are filled, and then two batches of actions are registered around
     * props.initPropertiesActions(). Bean validation comes next, initCompleted is set, and the
     * panel subscribes to project imports last.
     */
    public AttributePropertiesPanel(Project project, EntityModel entity, EntityAttributeBean item, CacheHolder cacheHolder,
                                    boolean isNewAttr, @Nullable AtomicBoolean modified) {
        // Zero insets, fill, and wrap after one component: every add() below takes its own
        // full-width row.
        super(new LC().insets("0px").fill().wrapAfter(1));

        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.entity = entity;
        this.attributeItem = item;
        this.relatedAttributeRemover = RelatedAttributeRemover.getInstance(project);
        // datatypeManager is declared further down near loadTypes() but, being final, it must be
        // assigned here before getDatatypeTypes() can use it.
        this.datatypeManager = DatatypeManager.getInstance(project);
        this.entitySearch = EntitySearch.getInstance(project);
        this.cacheHolder = cacheHolder;
        this.isNewAttr = isNewAttr;
        this.moduleManager = CubaModuleManager.getInstance(project);
        this.messageBus = project.getMessageBus();
        this.locMessageLoader = LocMessageLoader.getInstance(project);

        // The factory receives this panel, the shared attributePrev and the optional modified
        // flag. The entity pointer it receives is null when findEntityPointer() cannot locate the
        // PSI class.
        AttributeFormFieldFactory fieldFactory = new AttributeFormFieldFactory(project,
                this, entity, isNewAttr, findEntityPointer(), item, attributePrev, modified);

        // props is the AttributeForm that every other method reads and writes by property id.
        props = fieldFactory.getProps();
        add(props, new CC().grow());

        // Binds the bean before anything else reads property values, because initMappingTypes()
        // and initTypes() both read the current mappingType, type and owner from props.
        props.setBeanDataSource(item, propertyIds);

        // Mapping types are filled first because loadTypes(), called by initTypes(), picks its
        // type source from the selected mapping type.
        initMappingTypes();
        initTypes();

        // First batch of actions. It has to be registered before initPropertiesActions() runs.
        initDynamicActions(props);

        props.initPropertiesActions();
        // The second batch is registered only after props.initPropertiesActions() has run.
        postInitDynamicActions(props);

        // Bean-validation UI only for existing attributes. This matches initDynamicActions(),
        // which registers BeanValidationAction and MandatoryToNotNullAction under the same
        // condition.
        if (!isNewAttr) {
            beanValidationLayout = new BeanValidationLayout(item.getItem(), entity, project, () -> modified.set(true));
            add(beanValidationLayout, new CC().grow());
        }

        // Set after all actions are registered, so isInitCompleted() is false for anything run
        // during construction.
        this.initCompleted = true;

        // connect(this) binds the subscription to this panel as its parent Disposable. Each import
        // event schedules a reload on the UI thread, and the expiry predicate skips it once
        // dispose() has set disposed.
        project.getMessageBus()
                .connect(this)
                .subscribe(PROJECT_DATA_IMPORTED_TOPIC, (ProjectDataImportedListener) () ->
                        ApplicationManager.getApplication().invokeLater(() -> {
                            // The cache must be reset before reloading, otherwise getEntityTypes()
                            // and getStudioProjectEntities() would return the entity lists cached
                            // before the import.
                            cacheHolder.reset();
                            initMappingTypes();
                            initTypes();
                        }, ignored -> disposed));
    }

    /**
     * Returns a smart pointer to the entity's PSI class, or null after logging a warning when
     * EntitySearch finds none. The caller passes the result straight to the field factory.
     */
    private SmartPsiElementPointer<PsiClass> findEntityPointer() {
        PsiClass pc = entitySearch.findEntityPsiClass(entity);
        if (pc != null) {
            return SmartPointerManager.getInstance(project).createSmartPsiElementPointer(pc);
        } else {
            log.warn(String.format("PisClass of entity '%s' not found", entity.getFqn()));
            return null;
        }
    }

    /**
     * The name field is wrapped in an SFieldWithActions. The inner editor component is returned so
     * that focus lands on the text field rather than on its wrapper.
     */
    public JComponent getPreferredFocusedComponent() {
        return ((SFieldWithActions) props.getFieldNN("name")).getField();
    }

    /**
     * Sets disposed before releasing fields so that queued reloads from the import subscription
     * are skipped. Only fields listed in propertyIds that implement Disposable are released.
     */
    @Override
    public void dispose() {
        disposed = true;
        for (String propertyId : propertyIds) {
            JComponent c = props.getField(propertyId);
            if (c instanceof Disposable) {
                ((Disposable) c).dispose();
            }
        }
    }

    /**
     * Collects all validation errors without touching the UI: database name-length checks for
     * owning many-to-many join tables, the number-format rule, and then the form's own field
     * checks. An empty list means the attribute is valid.
     */
    public List<ValidationInfo> doValidateForm() {
        List<ValidationInfo> infoList = new SmartList<>();

        // Join-table name checks apply only to attributes typed by an entity. The attribute must
        // be MANY_TO_MANY and the owning side, and the main database type must be OracleType or
        // PostgresType.
        if (attributeItem.getType() instanceof Entity) {
            Cardinality cardinality = attributeItem.getCardinality();

            DbType dbType = studioProject.getMainDbProperties().getType();
            if ((dbType instanceof  OracleType || dbType instanceof PostgresType)
                    && cardinality == MANY_TO_MANY && attributeItem.isOwner()) {

                // Identifier limit per database type. A 40-character join table name fails on
                // OracleType (40 > 30) but passes on PostgresType (40 <= 63).
                int max = dbType instanceof OracleType ? 30 : 63;
                String dbName = dbType.getCaption();

                // nullToEmpty makes a null name count as length 0, so an unset join table or
                // column name never fails the check.
                if (nullToEmpty(attributeItem.getJoinTable().getName())
                        .length() > max) {
                    infoList.add(new ValidationInfo(EntityResourceBundle.message("AttributePropertiesPanel.joinTableLengthError", dbName, max)));
                }

                if (nullToEmpty(attributeItem.getJoinTable().getJoinColumn().getName())
                        .length() > max) {
                    infoList.add(new ValidationInfo(EntityResourceBundle.message("AttributePropertiesPanel.joinColumnLengthError", dbName, max)));
                }

                if (nullToEmpty(attributeItem.getJoinTable().getInverseJoinColumn().getName())
                        .length() > max) {
                    infoList.add(
                            new ValidationInfo(EntityResourceBundle.message("AttributePropertiesPanel.inverseJoinColumnLengthError", dbName, max)));
                }
            }
        }

        // Separators only make sense together with a format. For example, a decimal separator ","
        // with a blank numberFormat adds an error naming the attribute, while a blank format with
        // both separators blank is accepted.
        if (StringUtils.isBlank(attributeItem.getNumberFormat())
                && (StringUtils.isNotBlank(attributeItem.getDecimalSep())
                || StringUtils.isNotBlank(attributeItem.getGroupSep()))) {
            infoList.add(new ValidationInfo(EntityResourceBundle.message("AttributePropertiesPanel.numberFormatIsRequired", attributeItem.getName())));
        }

        // The form's own field-level checks are appended after the panel-level ones.
        infoList.addAll(props.validateForm());
        return infoList;
    }

    /**
     * Validates and refreshes the per-component error balloons, returning true only when no errors
     * remain. UI updates are deferred with invokeLater and are skipped entirely when the error
     * list has not changed since the last call.
     */
    public boolean validateForm() {
        // While a property action is still running, the form may be half-updated, so the answer is
        // false and nothing is recomputed.
        if (props.isActionsInProgress()) {
            return false;
        }

        List<ValidationInfo> infoList = doValidateForm();

        // The same errors as last time need no UI refresh. ValidationInfo equality decides this,
        // so the list order must match too.
        if (myInfo.equals(infoList)) {
            return infoList.isEmpty();
        }

        // Errors that have disappeared since the last run. Their components get their validator
        // info cleared, so stale highlights vanish.
        List<ValidationInfo> toUpdate = ContainerUtil.filter(myInfo, info -> !infoList.contains(info));

        ApplicationManager.getApplication().invokeLater(() ->
                toUpdate.stream()
                        .filter(info -> info.component != null)
                        .map(info -> ComponentValidator.getInstance(info.component))
                        .filter(Optional::isPresent)
                        .forEach(cv -> cv.get().updateInfo(null))
        );

        // Stored before scheduling. The lambda below reads the field when it runs, so it shows
        // whatever list is current at that moment.
        myInfo = infoList;
        // Reuses a component's existing ComponentValidator or installs a new one owned by this
        // panel. Errors without a component are not shown here.
        ApplicationManager.getApplication().invokeLater(() ->
                myInfo.forEach(info -> {
                    if (info.component != null) {
                        (ComponentValidator.getInstance(info.component).orElseGet(() -> new ComponentValidator(this)
                                .installOn(info.component))).updateInfo(info);
                    }
                }));

        // The return value depends only on the computed list, not on whether the deferred UI
        // updates have run yet.
        return myInfo.isEmpty();
    }



    /**
     * Restricts the visible fields to a whitelist when the attribute is transient or the entity is
     * non-persistent, and does nothing otherwise. For an ASSOCIATION with MANY_TO_ONE and a
     * lookupType set, the whitelist is the seven base fields, plus transient for a persistent
     * entity, collectionType when transient is allowed, lookupType and lookupActions.
     */
    public void initTransientForm() {
        if (!isTransientField()) {
            return;
        }

        // The mapping type is read before any field visibility changes because the association
        // branch below depends on it.
        MappingType mappingType = (MappingType) props.getPropertyValue("mappingType");

        // Base whitelist that every transient form shows. It is a mutable copy because more ids
        // are appended below.
        final List<String> allowedProperties = new ArrayList<>(Arrays.asList("name", "type", "readOnly", "mappingType",
                "mandatory", "createField", "metaPropertyRelatedProperties"));
        Datatype datatype = (Datatype) props.getPropertyValue("type");
        boolean transientAllowed = isEnabledTransientField(datatype);

        // The transient checkbox is offered only on persistent entities. It is disabled when the
        // chosen entity type lives in another data store (see isEnabledTransientField).
        if (!entity.isNonPersistent()) {
            allowedProperties.add("transient");

            props.setEnabledField("transient", transientAllowed);
        }

        // Only associations get the extra collection and lookup fields. Other mapping types keep
        // just the base whitelist.
        if (MappingType.ASSOCIATION == mappingType) {
            if (transientAllowed) {
                allowedProperties.add("collectionType");
            }

            // The type list is rebuilt because getEntityTypes() includes non-persistent entities
            // only for transient fields, and its cache key carries the transient state.
            initTypes();

            // A null cardinality adds neither lookupType nor lookupActions. Lookup actions are
            // offered only after a lookup type has been chosen.
            Cardinality cardinality = (Cardinality) props.getPropertyValue("cardinality");
            if (cardinality != null && !(cardinality.isMany())) {
                allowedProperties.add("lookupType");
                if (props.getPropertyValue("lookupType") != null) {
                    allowedProperties.add("lookupActions");
                }
            }
        }

        // Every bound property outside the whitelist is hidden, not just disabled.
        for (String p : propertyIds) {
            props.setVisibleField(p, allowedProperties.contains(p));
        }
    }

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
     * Hides createField and metaPropertyRelatedProperties and forces createField to true. It then
     * fires the initial change for mappingType, type and cardinality so that their registered
     * actions apply to the starting values. The column name is generated last, from the resulting
     * state.
     */
    public void initDefaultAttrs() {
        props.setVisibleField("createField", false);
        props.setVisibleField("metaPropertyRelatedProperties", false);
        props.setPropertyValue("createField", true);
        // Mapping type goes first: its actions change which cardinalities and fields apply before
        // the type and cardinality actions run.
        props.getValueModel("mappingType").initialPropertyChange();
        props.getValueModel("type").initialPropertyChange();
        props.getValueModel("cardinality").initialPropertyChange();
        // Runs last so the column is derived from the name, mapping, cardinality, type and owner
        // values left by the actions above.
        generateColumnName();
    }

    /**
     * Refreshes the mappedBy candidates only for self-referencing attributes, because their
     * candidate list comes from this same entity.
     */
    public void activate() {
        if (referencesItself(attributeItem.getItem())) {
            initMappedBy(attributeItem.getType(), props);
        }
    }

    /**
     * Rebuilds the type combo from loadTypes() and keeps the current selection even when it is no
     * longer offered. For example, a selected type absent from the new list is appended after the
     * loaded types and stays selected.
     */
    public void initTypes() {
        List<Datatype> availableTypes = loadTypes();

        // The type editor is a FormTypeComboBox wrapped in an SFieldWithActions, so the cast goes
        // through the wrapper's getField().
        FormTypeComboBox field = (FormTypeComboBox) ((SFieldWithActions) props.getFieldNN("type")).getField();
        Datatype selectedItem = (Datatype) field.getSelectedObject();

        // Read the selection before clearing the list, because removeAllElements() drops it.
        field.removeAllElements();

        List<Datatype> forAdding = new ArrayList<>(availableTypes);
        if (selectedItem != null && !forAdding.contains(selectedItem)) {
            forAdding.add(selectedItem);
        }

        // Adds the loaded types first, followed by the kept selection if it had to be appended.
        field.addElements(forAdding);

        if (selectedItem != null) {
            field.setSelectedItem(selectedItem);
        }
    }

    /**
     * Pushes field values into the bound bean, then saves the attribute's caption message. The
     * message goes to the GLOBAL module's main module, under the entity's package, and is saved
     * only if one was set.
     */
    public void triggerCommit() {
        props.triggerCommit();

        if (nameLocMessage != null) {
            locMessageLoader.saveMessage(
                    moduleManager.getModuleMain(CubaModule.GLOBAL), entity.getPackageName(), nameLocMessage);
        }
    }

    /**
     * Only the bean-validation section has its own commit. For new attributes it does not exist,
     * and this does nothing.
     */
    public void commit() {
        if (beanValidationLayout != null) {
            beanValidationLayout.commit();
        }
    }

    /**
     * Compares fully qualified names, so an attribute typed by the entity it belongs to counts as
     * a self-reference.
     */
    public boolean referencesItself(EntityAttribute attribute) {
        return attribute.getType() instanceof Entity && attribute.getType().getFqn().equals(entity.getFqn());
    }

    /**
     * For an entity-typed attribute whose target lives in a different, named data store, asks
     * whether to create an extra attribute holding the related entity's id. It returns silently
     * for non-entity types, for a blank data store name on either side, or when both share a
     * store.
     */
    public void checkPersistRelatedId() {
        EntityAttribute item = attributeItem.getItem();

        if (!(item.getType() instanceof Entity))
            return;

        Entity related =  (Entity) item.getType();
        // A blank data store name on either entity counts as the same store, so no question is
        // asked.
        if (StringUtils.isBlank(related.getDataStoreName())
                || StringUtils.isBlank(entity.getDataStoreName())
                || related.getDataStoreName().equals(entity.getDataStoreName())) {
            return;
        }

        int result = Messages.showYesNoCancelDialog(project,
                EntityResourceBundle.message("AttributePropertiesPanel.persistRelatedId.msg"),
                EntityResourceBundle.message("AttributePropertiesPanel.persistRelatedId.title"),
                Messages.getQuestionIcon());

        // 0 - Yes, 1 - No
        if (result == Messages.YES) {
            // Only an explicit Yes continues. No, Cancel and closing the dialog all leave the
            // attribute unchanged.
            initFormPersistRelatedId(item, related);
        }
    }

    /**
     * Offers to create the missing inverse side of a bidirectional relation. It applies only to an
     * owning ASSOCIATION with MANY_TO_MANY or ONE_TO_ONE cardinality, whose target is a project
     * entity and not a BaseEntity. The owning entity must be neither embeddable nor a mapped
     * superclass, and no inverse attribute may exist yet. Self-references are excluded up front.
     */
    public void checkInverse() {
        if (!(attributeItem.getType() instanceof Entity) || referencesItself(attributeItem.getItem())) {
            return;
        }

        Cardinality cardinality = attributeItem.getCardinality();
        Datatype type = attributeItem.getType();

        if (attributeItem.getMappingType() == MappingType.ASSOCIATION
                && (cardinality == Cardinality.MANY_TO_MANY || cardinality == Cardinality.ONE_TO_ONE)
                && attributeItem.isOwner()
                && !(attributeItem.getType() instanceof BaseEntity)
                && !entity.isEmbeddable() && !entity.isMappedSuperclass()) {

            Entity otherEntity = (Entity) attributeItem.getType();
            // The lookup takes the target entity, this entity and this attribute's name. Only a
            // null result leads to the dialog.
            EntityAttribute inverse = EntityDesignHelper.getInverseAttribute(otherEntity, entity, attributeItem.getName());
            if (inverse == null) {
                int result = Messages.showYesNoCancelDialog(project,
                        EntityResourceBundle.message("AttributePropertiesPanel.inverseAttribute.msg"),
                        EntityResourceBundle.message("AttributePropertiesPanel.inverseAttribute.title"),
                        Messages.getQuestionIcon());

                // 0 - Yes, 1 - No
                if (result == Messages.YES) {
                    initFormInverseAttr(cardinality, type, attributeItem, otherEntity);
                }
            }
        }
    }

    /**
     * Prepares and opens a CreateAttributeWindow for an attribute holding the related entity's id,
     * named after the attribute plus "Id". For example, "customer" becomes "customerId". After
     * confirmation it links the new attribute to the original one through
     * metaPropertyRelatedProperties.
     */
    private void initFormPersistRelatedId(EntityAttribute attribute, Entity relatedEntity) {
        IdTypeHelper.IdType idType = IdTypeHelper.getIdType(relatedEntity);
        // An id type that is null or UNKNOWN is rejected only for persistent related entities. A
        // non-persistent entity with a null id type passes and falls into the UUID branch below.
        if ((idType == null || idType == IdTypeHelper.IdType.UNKNOWN) && !relatedEntity.isNonPersistent()) {
            CubaNotificationsManager.showNotification("Unable define id type of '" + relatedEntity + "' entity", project);
            return;
        }

        // A fresh model with a DATATYPE mapping. The EMBEDDED branch below overrides the mapping
        // type.
        EntityAttributeModel model = new EntityAttributeModel();
        model.setName(attribute.getName() + "Id");
        model.setMappingType(MappingType.DATATYPE);

        // The id type picks the basic datatype. The integer and long types, identity or not, map
        // to Integer and Long.
        if (idType == null || idType == IdTypeHelper.IdType.UUID) {
            model.setType(Datatypes.BasicDatatype.UUID);
        } else if (idType == IdTypeHelper.IdType.STRING) {
            model.setType(Datatypes.BasicDatatype.String);
        } else if (idType == IdTypeHelper.IdType.INTEGER || idType == IdTypeHelper.IdType.INTEGER_IDENTITY) {
            model.setType(Datatypes.BasicDatatype.Integer);
        } else if (idType == IdTypeHelper.IdType.LONG || idType == IdTypeHelper.IdType.LONG_IDENTITY) {
            model.setType(Datatypes.BasicDatatype.Long);
        } else if (idType == IdTypeHelper.IdType.EMBEDDED) {
            // An embedded id reuses the related entity's composite key type and embeds it.
            model.setType(relatedEntity.getCompKeyType());
            model.setMappingType(MappingType.EMBEDDED);
            // The overrides are computed from this model, so the column prefix comes from its own
            // name, such as CUSTOMER_ID for "customerId".
            model.getAttributeOverrides().putAll(generateAttributeOverrides(model));
        }

        // The column name is generated after the type and mapping type are final, because the
        // generator reads them from the model.
        model.setColumn(EntityDesignHelper.generateAttributeColumnName(model));
        // The id attribute is flagged as system level.
        model.setSystemLevel(true);

        // The dialog works on this same entity. The handler is forwarded so that the dialog can
        // add the attribute to the entity being edited.
        CreateAttributeWindow createAttributeWindow = new CreateAttributeWindow(project, entity, model,
                EntityResourceBundle.message("CreateAttributeWindow.createPersistRelatedIdAttribute"));
        createAttributeWindow.setAddAttributeToEditedEntityHandler(addAttributeToEditedEntityHandler);
        // Mapping type and type are fixed, and the transient option is hidden. The nested dialog
        // must not start its own inverse-attribute check.
        createAttributeWindow.setReadOnly(Arrays.asList("mappingType", "type"), true);
        createAttributeWindow.setVisibleField("transient", false);
        createAttributeWindow.setCheckInverseAttributeEnabled(false);

        // Cancelling leaves the original attribute untouched.
        if (!createAttributeWindow.showAndGet()) {
            return;
        }

        EntityAttribute newAttribute = createAttributeWindow.getAttribute();
        if (newAttribute == null) {
            return;
        }

        // Links the new attribute by name to the original attribute's related properties.
        attribute.getMetaPropertyRelatedProperties().add(newAttribute.getName());

        // Without a handler the new attribute is only linked by name and is not added to the
        // entity here.
        if (addAttributeToEditedEntityHandler != null) {
            addAttributeToEditedEntityHandler.addAttribute(newAttribute);
        }

        // The notification is deferred to the next UI event, after the dialog has closed.
        ApplicationManager.getApplication().invokeLater(() -> CubaNotificationsManager.showNotification(
                EntityResourceBundle.message("AttributePropertiesPanel.persistAttrCreated"), project));
    }

    /**
     * Builds the model of the inverse attribute on the other entity and opens the creation window
     * for it. The name comes from this entity's class name with a lowercase first letter. For
     * example, class "Order" gives "order", which is then passed through StudioUtils.pluralForm
     * for MANY_TO_MANY.
     */
    private void initFormInverseAttr(Cardinality cardinality, Datatype type, EntityAttributeBean attribute, Entity inverseEntity) {
        String inverseAttributeName = lowerCaseFirst(entity.getClassName());
        if (cardinality == MANY_TO_MANY) {
            inverseAttributeName = StudioUtils.pluralForm(inverseAttributeName, project);
        }

        MappingType mappingType = MappingType.ASSOCIATION;
        // The inverse side becomes a second owner sharing the join table only when this side is an
        // owning MANY_TO_MANY with an explicit join table. Otherwise the inverse side is mapped by
        // this attribute's name.
        boolean ownerJoinTable = cardinality == MANY_TO_MANY && attribute.isOwner() &&
                attribute.getJoinTable() != JoinTable.NULL_ANNOTATION;

        // The column is generated from the inverse attribute's name, the relation settings and the
        // ownerJoinTable flag.
        String column = EntityDesignHelper.generateAttributeColumnName(inverseAttributeName, mappingType,
                cardinality, type, ownerJoinTable);

        // The inverse attribute is typed by this entity and keeps the same cardinality, which is
        // symmetric for MANY_TO_MANY and ONE_TO_ONE.
        EntityAttributeModel model = new EntityAttributeModel(inverseAttributeName, entity, mappingType, column, cardinality);

        // Both owners share one table with the columns swapped: the inverse side's join column is
        // this side's inverse join column, and the reverse.
        if (ownerJoinTable) {
            JoinTable joinTable = new JoinTable();
            joinTable.setName(attribute.getJoinTable().getName());
            joinTable.setInverseJoinColumn(attribute.getJoinTable().getJoinColumn());
            joinTable.setJoinColumn(attribute.getJoinTable().getInverseJoinColumn());
            model.setJoinTable(joinTable);
            model.setOwner(true);
        } else {
            // A non-owning inverse points back through mappedBy to this attribute's name.
            model.setMappedBy(attribute.getName());
        }

        // The window edits the other entity, not this one.
        CreateAttributeWindow createAttributeWindow = new CreateAttributeWindow(project, inverseEntity, model,
                EntityResourceBundle.message("CreateAttributeWindow.createInverseAttribute"));
        createAttributeWindow.setAddAttributeToEditedEntityHandler(addAttributeToEditedEntityHandler);
        // Every relation property derived here is locked, so only the name and the remaining
        // fields can be edited.
        createAttributeWindow.setReadOnly(Arrays.asList("mappingType", "cardinality", "type", "owner",
                "mappedBy", "joinTableName", "joinColumnName", "inverseJoinColumnName"), true);
        createAttributeWindow.setVisibleField("transient", false);
        createAttributeWindow.setCheckInverseAttributeEnabled(false);

        // Committing, adding the attribute to the other entity and writing its source happen in
        // showInverseAttributeWindow.
        showInverseAttributeWindow(createAttributeWindow, entity, inverseEntity);
    }

    /**
     * Lowercases the first character only when the string has more than one character, otherwise
     * the whole string. "Order" becomes "order", "A" becomes "a", and "" stays "".
     */
    private String lowerCaseFirst(String value) {
        return value.length() > 1 ? Character.toLowerCase(value.charAt(0)) + value.substring(1) : value.toLowerCase();
    }

    /**
     * Read-only is expressed by disabling the field, not by a separate editable flag.
     */
    public void setReadOnly(String field, boolean readOnly) {
        props.setEnabledField(field, !readOnly);
    }

    /**
     * Applies to every property id the form knows, which can include more than the propertyIds
     * list bound here.
     */
    public void setPropsFormReadOnly(boolean readOnly) {
        props.getPropertyIds()
                .forEach(field -> setReadOnly(field, readOnly));
    }

    /**
     * Passes through to the form, for use by the owning window.
     */
    public void setVisibleField(String propertyId, boolean visible) {
        props.setVisibleField(propertyId, visible);
    }

    /**
     * Registers rule actions keyed by the property whose change triggers them. enableAction,
     * disableAction and setValue name a trigger value, a target property and a flag that is passed
     * through to PropertyActions. The DATATYPE rules first enable column, columnDefinition and
     * transient, and disable cardinality and onDeleteInverse.
     */
    private void initDynamicActions(AttributeForm props) {
        //datatype mapping actions
        props.addAction("mappingType", enableAction(MappingType.DATATYPE, "column", props, false));
        props.addAction("mappingType", enableAction(MappingType.DATATYPE, "columnDefinition", props, false));
        props.addAction("mappingType", enableAction(MappingType.DATATYPE, "transient", props, false));
        props.addAction("mappingType", disableAction(MappingType.DATATYPE, "cardinality", props, true));
        props.addAction("mappingType", disableAction(MappingType.DATATYPE, "onDeleteInverse", props, true));

        //disable column if association and one to many
        props.addAction("mappingType", enableAction(MappingType.ASSOCIATION, "column", props, !isMapsIdAttr()));
        // For ASSOCIATION the column stays enabled, except that the flag passed through is false
        // for maps-id attributes.
        props.addAction("mappingType", enableAction(MappingType.ASSOCIATION, "columnDefinition", props, false));
        // conditionalDisable and conditionalEnable calls pass a trigger value, a second property
        // id, that property's value and the affected property, in that order.
        props.addAction("mappingType", conditionalDisable(MappingType.ASSOCIATION, "cardinality",
                Cardinality.ONE_TO_MANY, "column", true));
        props.addAction("mappingType", conditionalDisable(MappingType.ASSOCIATION, "cardinality",
                Cardinality.ONE_TO_MANY, "columnDefinition", true));
        props.addAction("mappingType", enableAction(MappingType.ASSOCIATION, "onDeleteInverse", props));
        props.addAction("mappingType", enableAction(MappingType.ASSOCIATION, "cardinality", props, true));
        props.addAction("mappingType", enableAction(MappingType.ASSOCIATION, "transient", props, false));
        props.addAction("mappingType", disableAction(MappingType.ASSOCIATION, "fetchType", props, false));
        props.addAction("mappingType", disableAction(MappingType.ASSOCIATION, "length", props, true));

        // COMPOSITION rules: onDeleteInverse and cardinality are enabled, and collectionType and
        // mappedBy depend on MANY_TO_ONE. To-many compositions lose the column fields, and
        // fetchType, length and transient are disabled.
        props.addAction("mappingType", enableAction(MappingType.COMPOSITION, "onDeleteInverse", props));
        props.addAction("mappingType", conditionalEnable(MappingType.COMPOSITION, "cardinality",
                Cardinality.MANY_TO_ONE, "collectionType", false));
        // Unlike the rules around it, this action is built without a specific mapping type.
        props.addAction("mappingType", new MappingCardinalityListFillAction(entity, props));
        props.addAction("mappingType", enableAction(MappingType.COMPOSITION, "cardinality", props, true));
        props.addAction("mappingType", conditionalEnable(MappingType.COMPOSITION, "cardinality",
                Cardinality.MANY_TO_ONE, "mappedBy", true));
        props.addAction("mappingType", conditionalDisable(MappingType.COMPOSITION, "cardinality",
                Cardinality.ONE_TO_MANY, "column", true));
        props.addAction("mappingType", conditionalDisable(MappingType.COMPOSITION, "cardinality",
                Cardinality.ONE_TO_MANY, "columnDefinition", true));
        props.addAction("mappingType", disableAction(MappingType.COMPOSITION, "fetchType", props, false));
        props.addAction("mappingType", disableAction(MappingType.COMPOSITION, "length", props, true));
        props.addAction("mappingType", disableAction(MappingType.COMPOSITION, "transient", props, false));
        // A composition cannot be transient, so the value is forced to false as well as disabled.
        // EMBEDDED does the same below.
        props.addAction("mappingType", setValue(MappingType.COMPOSITION, "transient", false, props));

        // ENUM behaves like DATATYPE for column, columnDefinition and transient. It also disables
        // length, cardinality, onDeleteInverse and collectionType.
        props.addAction("mappingType", enableAction(MappingType.ENUM, "column", props, true));
        props.addAction("mappingType", enableAction(MappingType.ENUM, "columnDefinition", props, false));
        props.addAction("mappingType", enableAction(MappingType.ENUM, "transient", props, false));
        props.addAction("mappingType", disableAction(MappingType.ENUM, "length", props, true));
        props.addAction("mappingType", disableAction(MappingType.ENUM, "cardinality", props, true));
        props.addAction("mappingType", disableAction(MappingType.ENUM, "onDeleteInverse", props, true));
        props.addAction("mappingType", disableAction(MappingType.ENUM, "collectionType", props, true));

        // EMBEDDED disables every relation and column field, because the embedded type's own
        // attributes carry the columns.
        props.addAction("mappingType", disableAction(MappingType.EMBEDDED, "cardinality", props, true));
        props.addAction("mappingType", disableAction(MappingType.EMBEDDED, "onDeleteInverse", props, true));
        props.addAction("mappingType", disableAction(MappingType.EMBEDDED, "fetchType", props, true));
        props.addAction("mappingType", disableAction(MappingType.EMBEDDED, "collectionType", props, true));
        props.addAction("mappingType", disableAction(MappingType.EMBEDDED, "column", props, true));
        props.addAction("mappingType", disableAction(MappingType.EMBEDDED, "columnDefinition", props, true));
        props.addAction("mappingType", disableAction(MappingType.EMBEDDED, "length", props, true));
        props.addAction("mappingType", disableAction(MappingType.EMBEDDED, "transient", props, false));
        props.addAction("mappingType", setValue(MappingType.EMBEDDED, "transient", false, props));

        //change actions
        props.addAction("mappingType", new MappingFetchTypeChangeAction(attributeItem, props));
        // General change handlers for mappingType, registered after the per-value rules above.
        props.addAction("mappingType", new MappingChangeAction(this, props, entity, isNewAttr));
        props.addAction("mappingType", new UpdateUniqueVisibleAction(props));

        //cardinality actions
        props.addAction("cardinality", enableAction(Cardinality.ONE_TO_MANY, "mappedBy", props, true));
        // mappedBy is enabled for ONE_TO_MANY, MANY_TO_MANY and ONE_TO_ONE. It is disabled for
        // MANY_TO_ONE and when cardinality is null.
        props.addAction("cardinality", enableAction(Cardinality.MANY_TO_MANY, "mappedBy", props, true));
        props.addAction("cardinality", enableAction(Cardinality.ONE_TO_ONE, "mappedBy", props));
        props.addAction("cardinality", disableAction(Cardinality.MANY_TO_ONE, "mappedBy", props, true));
        props.addAction("cardinality", disableAction(null, "mappedBy", props, true));

        // Collection fields apply only to to-many cardinalities. setValueIfNull defaults the
        // collection type to List only when nothing was chosen yet.
        props.addAction("cardinality", enableAction(Cardinality.MANY_TO_MANY, "collectionType", props, true));
        props.addAction("cardinality", enableAction(Cardinality.ONE_TO_MANY, "collectionType", props, true));
        props.addAction("cardinality", setValueIfNull(Cardinality.MANY_TO_MANY, "collectionType", CollectionDatatype.List, props));
        props.addAction("cardinality", setValueIfNull(Cardinality.ONE_TO_MANY, "collectionType", CollectionDatatype.List, props));

        // To-many cardinalities have no column on this side. MANY_TO_ONE re-enables the column,
        // except for maps-id attributes.
        props.addAction("cardinality", disableAction(Cardinality.MANY_TO_MANY, "column", props, true));
        props.addAction("cardinality", disableAction(Cardinality.MANY_TO_MANY, "columnDefinition", props, true));
        props.addAction("cardinality", disableAction(Cardinality.ONE_TO_MANY, "column", props, true));
        props.addAction("cardinality", disableAction(Cardinality.ONE_TO_MANY, "columnDefinition", props, true));
        props.addAction("cardinality", enableAction(Cardinality.MANY_TO_ONE, "column",  props, !isMapsIdAttr()));
        props.addAction("cardinality", enableAction(Cardinality.MANY_TO_ONE, "columnDefinition",  props, false));
        props.addAction("cardinality", disableAction(Cardinality.MANY_TO_ONE, "collectionType", props, true));
        props.addAction("cardinality", disableAction(Cardinality.ONE_TO_ONE, "collectionType", props, true));

        // General cardinality handlers run alongside the rules, and the unique field's visibility
        // is refreshed after cardinality changes.
        props.addAction("cardinality", new CardinalityChangeAction(this, props));
        props.addAction("cardinality", new UpdateUniqueVisibleAction(props));

        // To-many relations cannot be mandatory: the value is forced to false and the field
        // disabled. To-one and null cardinalities re-enable it.
        props.addAction("cardinality", disableAction(Cardinality.MANY_TO_MANY, "mandatory", props, false));
        props.addAction("cardinality", disableAction(Cardinality.ONE_TO_MANY, "mandatory", props, false));
        props.addAction("cardinality", setValue(Cardinality.MANY_TO_MANY, "mandatory", false, props));
        props.addAction("cardinality", setValue(Cardinality.ONE_TO_MANY, "mandatory", false, props));
        props.addAction("cardinality", enableAction(Cardinality.MANY_TO_ONE, "mandatory", props));
        props.addAction("cardinality", enableAction(Cardinality.ONE_TO_ONE, "mandatory", props));
        props.addAction("cardinality", enableAction(null, "mandatory", props));
        // These three rules trigger on mappingType even though they sit among the cardinality
        // rules. EMBEDDED disables mandatory, while DATATYPE and ENUM enable it.
        props.addAction("mappingType", disableAction(MappingType.EMBEDDED, "mandatory", props, false));
        props.addAction("mappingType", enableAction(MappingType.DATATYPE, "mandatory", props));
        props.addAction("mappingType", enableAction(MappingType.ENUM, "mandatory", props));

        // The owner choice exists only for MANY_TO_MANY and ONE_TO_ONE. The other cardinalities
        // disable it.
        props.addAction("cardinality", enableAction(Cardinality.MANY_TO_MANY, "owner", props, false));
        props.addAction("cardinality", enableAction(Cardinality.ONE_TO_ONE, "owner", props, false));
        props.addAction("cardinality", disableAction(Cardinality.ONE_TO_MANY, "owner", props, true));
        props.addAction("cardinality", disableAction(Cardinality.MANY_TO_ONE, "owner", props, true));
        props.addAction("cardinality", disableAction(null, "owner", props, false));

        // Lookup actions are enabled only once a DROPDOWN or SCREEN lookup type is chosen, and
        // disabled when the lookup type is null.
        props.addAction("lookupType", enableAction(LookupType.DROPDOWN, "lookupActions", props, false));
        props.addAction("lookupType", enableAction(LookupType.SCREEN, "lookupActions", props, false));
        props.addAction("lookupType", disableAction(null, "lookupActions", props, false));

        //type actions
        props.addAction("type", new ConversionTypeAction(props));

        //enable column && columnDefinition property if oneToOne && owner == true
        props.addAction("cardinality", conditionalEnable(Cardinality.ONE_TO_ONE, "owner", true,
                "column", !isMapsIdAttr()));
        // For ONE_TO_ONE, the owner flag decides which side is configured. The owning side gets
        // column and columnDefinition and loses mappedBy, and the non-owning side is the reverse.
        props.addAction("cardinality", conditionalEnable(Cardinality.ONE_TO_ONE, "owner", true,
                "columnDefinition", false));
        props.addAction("cardinality", conditionalDisable(Cardinality.ONE_TO_ONE, "owner", true,
                "mappedBy", true));

        //enable mappedBy property if oneToOne && owner == false
        props.addAction("cardinality", conditionalEnable(Cardinality.ONE_TO_ONE, "owner", false,
                "mappedBy", true));

        // disable column and column definition for not owner one-to-one
        props.addAction("cardinality", conditionalDisable(Cardinality.ONE_TO_ONE, "owner", false,
                "column", true));
        // The MANY_TO_MANY rule below also disables mappedBy on the owning side.
        props.addAction("cardinality", conditionalDisable(Cardinality.ONE_TO_ONE, "owner", false,
                "columnDefinition", true));
        props.addAction("cardinality", conditionalDisable(Cardinality.MANY_TO_MANY, "owner", true,
                "mappedBy", true));

        //attribute dependencies actions
        props.addAction("cardinality", new OwnerSelectionAction(this, attributeItem, props, entity));
        // These dependency actions receive the shared attributePrev, the bean and the relation
        // remover, so they can adjust related attributes when the cardinality changes.
        props.addAction("cardinality", new BidirectionalMappingAction(this, props, attributePrev,
                attributeItem, relatedAttributeRemover, isNewAttr, entity, props));
        props.addAction("cardinality", new LookupTypeAction(props));
        props.addAction("fetchType", enableAction(FetchType.EAGER, "fetchType", props));
        // The same ONE_TO_ONE owner rules are registered again on "owner", so the resulting state
        // is the same whichever of the two properties changes last.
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

        // General handlers for owner, collectionType, type and transient follow.
        props.addAction("owner", new OwnerChangeAction(project, this, props, attributeItem));
        props.addAction("owner", new UpdateUniqueVisibleAction(props));
        props.addAction("collectionType", new CollectionChangeAction(this, props));
        // OwnerSelectionAction is registered for both cardinality and type, so the owner choice is
        // re-evaluated after either one changes.
        props.addAction("type", new OwnerSelectionAction(this, attributeItem, props, entity));
        props.addAction("type", new TypeChangedAction(
                studioProject, this, props, attributePrev, attributeItem, props, entity, relatedAttributeRemover));
        // A String type enables the length field.
        props.addAction("type", enableAction(BasicDatatype.String, "length", props, false));
        // MappingTransientAction is registered on both type and mappingType. The second
        // registration follows below.
        props.addAction("type", new MappingTransientAction(this));
        props.addAction("transient", new TransientAction(this, props, attributePrev));
        props.addAction("mappingType", new MappingTransientAction(this));

        // Bean-validation sync only for existing attributes, which are the only ones with a
        // beanValidationLayout.
        if (!isNewAttr) {
            props.addAction("type", new BeanValidationAction(this));
            props.addAction("collectionType", new BeanValidationAction(this));
            props.addAction("mandatory", new MandatoryToNotNullAction(this));
        }
        props.addAction("createField", new CreateFieldAction(props));
        // ColumnChangeAction also receives the shared attributePrev and the entity.
        props.addAction("column", new ColumnChangeAction(props, attributePrev, entity));
    }

    /**
     * Second batch, added after props.initPropertiesActions(). Type reloads, column name
     * generation, attribute overrides and join columns are hooked to every property they read.
     */
    private void postInitDynamicActions(AttributeForm props) {
        // Types are reloaded on mappingType and owner changes because loadTypes() reads both. Its
        // COMPOSITION branch checks owner.
        props.addAction("mappingType", new TypesReloadAction(this, this.props, "mappingType"));
        props.addAction("owner", new TypesReloadAction(this, this.props, "owner"));

        // ColumnNameGenerateAction is registered on mappingType, name, cardinality and owner,
        // which are inputs of the generated column name.
        props.addAction("mappingType", new ColumnNameGenerateAction(studioProject, this, entity, isNewAttr));

        // DATATYPE and ENUM attributes have no relation, so their cardinality is cleared to null.
        props.addAction("mappingType", setValue(MappingType.DATATYPE, "cardinality", null, props));
        props.addAction("mappingType", setValue(MappingType.ENUM, "cardinality", null, props));
        props.addAction("mappingType", disableAction(MappingType.DATATYPE, "collectionType", props, true));
        // Overrides and join columns are recomputed on mappingType, name and type changes. Join
        // columns are also recomputed on cardinality.
        props.addAction("mappingType", new AttributeOverridesAction(this, this.props, attributeItem));
        props.addAction("mappingType", new JoinColumnsAction(this, this.props, attributeItem));

        // InitCompositionAction runs on mappingType changes.
        props.addAction("mappingType", new InitCompositionAction(this.props));

        // The name is part of both the override column prefix and the join column keys, so
        // renaming regenerates them.
        props.addAction("name", new AttributeOverridesAction(this, this.props, attributeItem));
        props.addAction("name", new JoinColumnsAction(this, this.props, attributeItem));

        props.addAction("name", new ColumnNameGenerateAction(studioProject, this, entity, isNewAttr));

        // The callback checks namePatternUpdater at call time, so a null updater makes
        // name-pattern changes a no-op here. The last argument is the attribute name at
        // construction time.
        props.addAction("name", new NamePatternChangeAction(entity, this.props, pattern -> {
            if (namePatternUpdater != null) {
                namePatternUpdater.accept(pattern);
            }
        }, attributeItem.getName()));

        // Cardinality changes also regenerate the column name, the join table settings and the
        // join columns.
        props.addAction("cardinality", new ColumnNameGenerateAction(studioProject, this, entity, isNewAttr));
        props.addAction("cardinality", new JoinTableCardinalityAction(this, this.props, attributeItem));
        props.addAction("cardinality", new JoinColumnsAction(this, this.props, attributeItem));


        props.addAction("owner", new ColumnNameGenerateAction(studioProject, this, entity, isNewAttr));

        // A new type changes the embedded attributes and the composite key, so overrides, join
        // columns and join table are rebuilt.
        props.addAction("type", new AttributeOverridesAction(this, this.props, attributeItem));
        props.addAction("type", new JoinColumnsAction(this, this.props, attributeItem));
        props.addAction("type", new JoinTableTypeAction(this, this.props, attributeItem));

        // UniqueChangeAction reacts to the unique flag, and ColumnValidatorAction checks the
        // column value.
        props.addAction("unique", new UniqueChangeAction(project, entity, this.props));

        props.addAction("column", new ColumnValidatorAction(project, this.props, entity, attributeItem));
    }

    /**
     * Forwards the bean's current mandatory flag to the bean-validation section. It does nothing
     * for new attributes.
     */
    public void checkNotNullAnnotation() {
        if (beanValidationLayout != null) {
            beanValidationLayout.onMandatoryChange(attributeItem.isMandatory());
        }
    }

    /**
     * Shows the column fields only for single-valued, non-embedded attributes
     * when the given entity has no composite key.
     */
    public void updateVisibleColumnField(Entity entity, AttributeForm form) {
        // Reads cardinality and mapping type from the given form but changes visibility on this
        // panel's props. MANY_TO_ONE ASSOCIATION on an entity without a composite key shows the
        // column, while ONE_TO_MANY hides it.
        Cardinality cardinality = (Cardinality) form.getValueModel("cardinality").getValue();
        MappingType mappingType =  (MappingType) form.getValueModel("mappingType").getValue();

        // A null cardinality counts as single-valued.
        boolean visible = entity.getCompKeyType() == null
                && (cardinality == null || !cardinality.isMany())
                && mappingType != MappingType.EMBEDDED;

        // for oneToOne, column definition visible only for 'owning side'
        if (cardinality == Cardinality.ONE_TO_ONE
                && BooleanUtils.isFalse((Boolean) form.getValueModel("owner").getValue())) {
            // A null owner value is not "false" for BooleanUtils.isFalse, so a ONE_TO_ONE with no
            // owner choice keeps the column visible.
            visible = false;
        }

        // The column is never required from here, whatever the visibility.
        props.setRequiredField("column", false);
        props.setVisibleField("column", visible);
        props.setVisibleField("columnDefinition", visible);
    }

    /**
     * Re-evaluates whether the unique checkbox may be used after the parent entity changes. It
     * uses the given component, or the form's unique field when that component is null.
     */
    public void changeParent(Entity entity, @Nullable JComponent component) {
        // requireNonNull throws if the form has no unique field and no component was passed.
        JComponent uniqueField = component == null ? Objects.requireNonNull(props.getField("unique")) : component;

        // The field is reset to enabled with no tooltip first, so a previous disabled state does
        // not persist once the condition no longer holds.
        uniqueField.setEnabled(true);
        uniqueField.setToolTipText(null);

        // Unique is blocked only for a soft-delete entity that uses JOINED inheritance. A null
        // entity leaves the field enabled.
        if (entity != null && entity.isSoftDeleteEx()
                && EntityDesignHelper.getInheritanceType(entity) == JOINED) {
            uniqueField.setEnabled(false);
            uniqueField.setToolTipText(EntityResourceBundle.message("AttributePropertiesPanel.disableUniqueField"));
        }
    }

    /**
     * Shows onDelete only for ASSOCIATION or COMPOSITION on a soft-delete entity. Every other case
     * hides the field and clears its value. A null mappingType means that the current form value
     * is used.
     */
    public void changeSoftDelete(boolean softDeleteEx, MappingType mappingType) {
        if (mappingType == null) {
            mappingType = (MappingType) props.getPropertyValue("mappingType");
        }

        if (MappingType.ASSOCIATION == mappingType || MappingType.COMPOSITION == mappingType) {
            if (softDeleteEx) {
                props.setVisibleField("onDelete", true);
                // A composition with no policy yet defaults to CASCADE, but only after
                // construction has finished, so initial loading never overwrites the stored value.
                if (initCompleted && MappingType.COMPOSITION == mappingType
                        && props.getPropertyValue("onDelete") == null) {
                    props.setPropertyValue("onDelete", DeletePolicy.CASCADE);
                }
            } else {
                // Hidden onDelete is cleared too, so a stale policy is not committed.
                props.setVisibleField("onDelete", false);
                props.setPropertyValue("onDelete", null);
            }
        } else {
            props.setVisibleField("onDelete", false);
            props.setPropertyValue("onDelete", null);
        }
    }

    /**
     * Shows and trims the onDeleteInverse choices for an entity-typed attribute. It leaves the
     * field untouched for non-entity or embeddable types. A null type argument means that the
     * current form value is used.
     */
    public void changeOnDeleteInverseField(Datatype type) {
        if (type == null) {
            type = (Datatype) props.getPropertyValue("type");
        }

        if (!(type instanceof Entity) || ((Entity) type).isEmbeddable()) {
            return;
        }

        // Cast to OnDeleteInverseField so that the CASCADE option can be added or removed below.
        OnDeleteInverseField onDeleteField = (OnDeleteInverseField) props.getField("onDeleteInverse");
        boolean otherEntitySDE = ((Entity) type).isSoftDeleteEx();
        Cardinality cardinality = (Cardinality) this.props.getValueModel("cardinality").getValue();

        // The field is hidden and cleared only for MANY_TO_MANY when the other entity has no soft
        // delete. For example, MANY_TO_ONE to any entity keeps it visible.
        if (otherEntitySDE || cardinality != Cardinality.MANY_TO_MANY) {
            props.setVisibleField("onDeleteInverse", true);
            // CASCADE is removed when this entity has soft delete and the other has not, and it is
            // restored in every other visible case.
            handleOnDeleteOptions(onDeleteField, this.entity.isSoftDeleteEx() && !otherEntitySDE);
        } else {
            props.setVisibleField("onDeleteInverse", false);
            props.setPropertyValue("onDeleteInverse", null);
        }
    }

    /**
     * Removes CASCADE from the field or inserts it at index 1 of the policy list.
     */
    private void handleOnDeleteOptions(OnDeleteInverseField onDeleteField, boolean remove) {
        if (remove) {
            onDeleteField.removePolicy(DeletePolicy.CASCADE);
        } else {
            onDeleteField.addPolicy(1, DeletePolicy.CASCADE);
        }
    }

    /**
     * True for an explicitly transient attribute, and for every attribute of a non-persistent
     * entity.
     */
    public boolean isTransientField() {
        return TRUE.equals(props.getPropertyValue("transient"))
                || entity.isNonPersistent();
    }


    /**
     * Cached under a fixed key until cacheHolder is reset, as on project data import.
     */
    public List<Entity> getStudioProjectEntities() {
        return cacheHolder.getValue("studioProject.getEntities", studioProject::getProjectEntities);
    }

    /**
     * Decides whether an attribute of the given type may be marked transient. Non-entity types
     * always may. An entity type may when it is embeddable, has a blank data store name, when this
     * entity is non-persistent, or when both entities name the same store. For example, stores "a"
     * and "b" give false.
     */
    public boolean isEnabledTransientField(Datatype type) {
        if (!(type instanceof Entity)) {
            return true;
        }

        Entity otherEntity = (Entity) type;
        return otherEntity.isEmbeddable() ||
                StringUtils.isBlank(otherEntity.getDataStoreName()) ||
                entity.isNonPersistent() ||
                (otherEntity.getDataStoreName().equals(entity.getDataStoreName()));
    }

    /**
     * Fills the mappedBy combo with the target entity's attributes that point back to this entity
     * with the mirrored cardinality. This happens only for an entity type and a visible field. For
     * this side's ONE_TO_MANY it lists the target's MANY_TO_ONE attributes typed by this entity.
     */
    public void initMappedBy(Datatype attrType, AttributeForm props) {
        FormComboBox mappedByField = (FormComboBox) props.getFieldNN("mappedBy");
        if (entity != null && attrType instanceof Entity && mappedByField.isVisible()) {
            List<EntityAttribute> attrList = ((Entity) attrType).getAllAttributes();

            // The mirrored cardinality is null for MANY_TO_ONE or no cardinality, and then no
            // attribute matches, because c.equals(null) is false.
            Cardinality myCardinality = getCardinalityForMappedBy();

            List<String> appropriateAttrs = new ArrayList<>();

            // The current selection is captured before the list is rebuilt, so that it survives
            // the refill.
            String selectedItem = (String) mappedByField.getSelectedItem();
            for (EntityAttribute attr : attrList) {
                Cardinality c = attr.getCardinality();
                if (entity.getFqn().equals(attr.getType().getFqn()) && c != null && c.equals(myCardinality)) {
                    appropriateAttrs.add(attr.getName());
                }
            }

            // No match on a project entity offers the creation placeholder. BaseEntity targets get
            // no placeholder and end with an empty list.
            if (appropriateAttrs.isEmpty() && !(attrType instanceof BaseEntity)) {
                appropriateAttrs.add(CREATE_ITEM);
            } else if (appropriateAttrs.size() == 1 && mappedByField.isVisible()) {
                // A single match is selected automatically and replaces any earlier selection.
                selectedItem = appropriateAttrs.get(0);
            }

            mappedByField.removeAllElements();
            for (String item : appropriateAttrs) {
                mappedByField.addElement(item);
            }

            // The selection is restored, and appended if it is no longer a candidate, then written
            // to the mappedBy property. The placeholder is never stored.
            if (selectedItem != null && !Objects.equals(selectedItem, CREATE_ITEM)) {
                if (!appropriateAttrs.contains(selectedItem)) {
                    mappedByField.addElement(selectedItem);
                }
                mappedByField.setSelectedItem(selectedItem);
                this.props.setPropertyValue("mappedBy", selectedItem);
            }
        }
    }

    /**
     * Maps this side's cardinality to the one the back-reference must have. ONE_TO_MANY expects
     * MANY_TO_ONE, and ONE_TO_ONE and MANY_TO_MANY expect the same value. MANY_TO_ONE and null
     * give null.
     */
    private Cardinality getCardinalityForMappedBy() {
        if (attributeItem.getCardinality() == null) {
            return null;
        }

        switch (attributeItem.getCardinality()) {
            case ONE_TO_ONE:
                return Cardinality.ONE_TO_ONE;
            case MANY_TO_ONE:
                break;
            case ONE_TO_MANY:
                return Cardinality.MANY_TO_ONE;
            case MANY_TO_MANY:
                return Cardinality.MANY_TO_MANY;
        }
        return null;
    }

    /**
     * Regenerates the column name from the current name, mapping type, cardinality, type and owner
     * flag, and writes it into the column field. A null owner value counts as not owning.
     */
    public void generateColumnName() {
        String name = (String) props.getPropertyValue("name");
        MappingType mappingType = (MappingType) props.getPropertyValue("mappingType");
        Cardinality cardinality = (Cardinality) props.getPropertyValue("cardinality");
        Datatype selectedType = (Datatype) props.getPropertyValue("type");
        boolean isOwner = TRUE.equals(props.getPropertyValue("owner"));

        String column = EntityDesignHelper.generateAttributeColumnName(name, mappingType, cardinality,
                selectedType, isOwner);
        props.setPropertyValue("column", column);
    }

    /**
     * Declared here but assigned in the constructor. It serves getDatatypeTypes() only.
     */
    private final DatatypeManager datatypeManager;

    /**
     * Picks the type candidates for the current mapping type: basic and custom datatypes,
     * entities, or enums. Entity lists are narrowed by getEntityTypes() flags. A null or unlisted
     * mapping type gives an empty list.
     */
    public List<Datatype> loadTypes() {
        List<Datatype> ret = new ArrayList<>();
        MappingType mappingType = (MappingType) props.getPropertyValue("mappingType");
        if (MappingType.DATATYPE.equals(mappingType)) {
            ret.addAll(getDatatypeTypes());
        } else if (MappingType.ASSOCIATION.equals(mappingType)) {
            // Associations may target entities in any data store, base projects included.
            ret.addAll(getEntityTypes(false, true, true));
        } else if (MappingType.COMPOSITION.equals(mappingType)) {
            Object cardinality = props.getPropertyValue("cardinality");
            Object owner = props.getPropertyValue("owner");
            // The expression groups as (cardinality is ONE_TO_ONE and owner is TRUE) or
            // cardinality is null. Only then are base project entities included. For example, an
            // owning ONE_TO_ONE composition includes them, while ONE_TO_MANY does not.
            List<Entity> entityTypes = getEntityTypes(false, false, cardinality == Cardinality.ONE_TO_ONE
                    && TRUE.equals(owner) || cardinality == null);
            //avoid own and all parent classes
            entityTypes.remove(studioProject.getEntity(entity.getFqn()));
            // The entity is looked up by FQN before removal, and its whole parent chain is
            // excluded.
            entityTypes.removeAll(getParentEntities());
            ret.addAll(entityTypes);
        } else if (MappingType.EMBEDDED.equals(mappingType)) {
            // Embedded mapping lists only embeddable entities, base projects included.
            ret.addAll(getEntityTypes(true, false, true));
        } else if (MappingType.ENUM.equals(mappingType)) {
            ret.addAll(getEnumTypes());
        }
        return ret;
    }

    /**
     * Walks getParent() upward and returns the ancestors nearest first. A root entity gives an
     * empty list.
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
     * Built-in basic datatypes combined with the project's custom datatypes through union.
     */
    private List<Datatype> getDatatypeTypes() {
        return union(Arrays.asList(BasicDatatype.values()), datatypeManager.loadAllCustomDatatypes());
    }

    /**
     * Builds the entity type list from three inclusion rules, tried in order, where the first
     * match wins. Project entities are sorted, then base project entities are sorted separately
     * and appended after them.
     */
    private List<Entity> getEntityTypes(boolean showOnlyEmbedded, boolean anyDataStore, boolean includingBaseProjects) {
        // The cache key appends the three flags in argument order, followed by the transient
        // state. For example, (false, true, true) on a persistent field gives
        // "AttributePropertiesPanel.getEntityTypesfalsetruetruefalse". Each combination is
        // cached separately until cacheHolder is reset.
        return cacheHolder.getValue("AttributePropertiesPanel.getEntityTypes" +
                        showOnlyEmbedded + anyDataStore + includingBaseProjects + isTransientField(),
                () -> {
                    List<Entity> sourceEntities = new ArrayList<>();
                    // Read once inside the loader so that the filter agrees with the transient
                    // state used in the cache key.
                    boolean isTransientField = isTransientField();
                    for (Entity ent : getStudioProjectEntities()) {
                        // In embedded mode every embeddable project entity qualifies, whatever its
                        // data store.
                        if (showOnlyEmbedded && ent.isEmbeddable()) {
                            sourceEntities.add(ent);
                            continue;
                        }

                        // Outside embedded mode the entity must be persistent and not embeddable.
                        // It must share this entity's data store unless anyDataStore is set, and
                        // its composite key may not contain class-typed attributes.
                        if (!showOnlyEmbedded
                                && ent.isPersistentEntity()
                                && !ent.isEmbeddable()
                                && (Objects.equals(entity.getDataStore(), ent.getDataStore()) || anyDataStore)
                                && !hasComplexCompositeKey(ent)) {
                            sourceEntities.add(ent);
                            continue;
                        }

                        // Transient fields may also reference non-persistent entities. This rule
                        // applies in embedded mode too.
                        if (isTransientField && !ent.isPersistentEntity()) {
                            sourceEntities.add(ent);
                        }
                    }
                    Collections.sort(sourceEntities);

                    List<BaseEntity> baseSourceEntities = new ArrayList<>();

                    // Base project entities are offered only when this entity is non-persistent or
                    // belongs to the main data store.
                    if (!showOnlyEmbedded && includingBaseProjects
                            && (entity.isNonPersistent() || EntityDesignHelper.isEntityOfMainDataStore(entity))) {
                        for (BaseProject baseProject : studioProject.allBaseProjects()) {
                            for (BaseEntity ent : baseProject.getSuitableEntities(studioProject)) {
                                if (suitableAttrType(baseProject, ent, isTransientField)) {
                                    baseSourceEntities.add(ent);
                                }
                            }
                        }
                    }

                    // Embedded entities in the base project
                    if (showOnlyEmbedded && includingBaseProjects) {
                        // In embedded mode only the embeddable entities of base projects are
                        // added.
                        for (BaseProject baseProject : studioProject.allBaseProjects()) {
                            for (BaseEntity ent : baseProject.getSuitableEntities(studioProject)) {
                                if (ent.isEmbeddable()) {
                                    baseSourceEntities.add(ent);
                                }
                            }
                        }
                    }

                    // The two groups are sorted separately, so project entities always come before
                    // base project entities in the result.
                    Collections.sort(baseSourceEntities);

                    List<Entity> ret = new ArrayList<>(sourceEntities.size() + baseSourceEntities.size());
                    ret.addAll(sourceEntities);
                    ret.addAll(baseSourceEntities);
                    return ret;
                });
    }

    /**
     * True when the entity has a composite key type with at least one class-typed attribute. Such
     * entities are excluded from the persistent candidates above.
     */
    private boolean hasComplexCompositeKey(Entity entity) {
        Entity compKeyEntity = entity.getCompKeyType();

        return compKeyEntity != null
                && compKeyEntity.getAttributes().stream().anyMatch(EntityAttribute::isClass);
    }

    /**
     * A base project entity qualifies when it is not embeddable, has a non-empty name, is not
     * system level and is not non-persistent. It must also be persistent, have a persistent
     * parent, or be referenced from a transient field.
     */
    private boolean suitableAttrType(BaseProject baseProject, BaseEntity entity, boolean isTransientField) {
        return !entity.isEmbeddable()
                && !Strings.isNullOrEmpty(entity.getName())
                && !baseProject.isSystemLevelEntity(entity)
                && !entity.isNonPersistent()
                && (isTransientField
                || entity.isPersistentEntity()
                || EntityDesignHelper.getPersistentParent(entity) != null);
    }

    /**
     * Lists the project's enums from the GLOBAL main module, sorted by class name, then each base
     * project's Global-module enums, sorted by class name, appended after them.
     */
    private List<com.telsaria.studio.backend.model.Enum> getEnumTypes() {
        Module mainModule = moduleManager.getModuleMain(CubaModule.GLOBAL);
        List<com.telsaria.studio.backend.model.Enum> result = new ArrayList<>(studioProject.getEnums(mainModule));
        result.sort(Comparator.comparing(com.telsaria.studio.backend.model.Enum::getClassName));

        StreamEx.of(studioProject.allBaseProjects())
                .flatCollection(baseProject -> baseProject.getEnums(baseProject.getModule(BaseModule.Global.class)))
                .sortedBy(com.telsaria.studio.backend.model.Enum::getClassName)
                .forEach(result::add);
        return result;
    }

    /**
     * Mapped superclasses and embeddable entities only get TO_ONE_VALUES. Other entities get every
     * cardinality.
     */
    public Cardinality[] getCardinalityOptions() {
        return entity.isMappedSuperclass() || entity.isEmbeddable() ?
                    TO_ONE_VALUES
                : Cardinality.values();
    }

    /**
     * Builds join column names for a reference to an entity with a composite key, keyed by the
     * prefixed local column. For example, attribute "order" with key column "doc_id" maps
     * "ORDER_DOC_ID" to "DOC_ID". It returns an empty map when the type has no composite key.
     */
    public LinkedHashMap<String, String> generateJoinColumns(EntityAttribute attr, Entity type) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();

        if (type.getCompKeyType() == null) {
            return result;
        }

        String prefixFieldName = toUnderscore(attr.getName());

        // Transient key attributes and attributes without a column are skipped. LinkedHashMap
        // keeps the key attributes' order.
        type.getCompKeyType().getAttributes().stream()
                .filter(keyAttr -> !keyAttr.isTransient() && StringUtils.isNotBlank(keyAttr.getColumn()))
                .forEach(keyAttr -> {
                    String value = keyAttr.getColumn().toUpperCase();
                    result.put(prefixFieldName + "_" + value, value);
                });
        return result;
    }

    /**
     * Public entry point. It starts the recursion with empty prefixes, so the top-level
     * attribute's own name forms the column prefix.
     */
    public Map<String, String> generateAttributeOverrides(EntityAttribute attr) {
        return generateAttributeOverrides(attr, "", "");
    }

    /**
     * Maps each persistent nested property path to a prefixed column, and descends into nested
     * embedded attributes. For attribute "address" with "street" (column STREET) and an embedded
     * "geo" with "lat" (column LAT), the map is "street" to "ADDRESS_STREET" and "geo.lat" to
     * "ADDRESS_GEO_LAT".
     */
    private Map<String, String> generateAttributeOverrides(EntityAttribute attr,
                                                           @Nullable String prefixPropName, @Nullable String prefixColumnName) {
        // A missing type, an empty name or a non-entity type gives an empty map, which also ends
        // the recursion.
        if (attr.getType() == null || Strings.isNullOrEmpty(attr.getName())
                || !(attr.getType() instanceof Entity)) {
            return Collections.emptyMap();
        }

        Map<String, String> result = new LinkedHashMap<>();
        // This local shadows the entity field and refers to the embedded type, not to the entity
        // being edited.
        Entity entity = (Entity) attr.getType();
        String curPrefixColumnName = StringUtil.isEmptyOrSpaces(prefixColumnName)
                ? toUnderscore(attr.getName())
                : prefixColumnName + "_" + toUnderscore(attr.getName());
        for (EntityAttribute nestedAttr : entity.getAttributes()) {
            String attributeOverridesPropName = StringUtil.isEmptyOrSpaces(prefixPropName)
                    ? nestedAttr.getName()
                    : prefixPropName + "." + nestedAttr.getName();

            // Embedded attributes recurse with the dotted path and the accumulated column prefix.
            // Non-persistent attributes are skipped.
            if (nestedAttr.isEmbedded()) {
                result.putAll(generateAttributeOverrides(nestedAttr, attributeOverridesPropName, curPrefixColumnName));
            } else if (nestedAttr.isPersistent()) {
                result.put(attributeOverridesPropName, curPrefixColumnName + "_" + nestedAttr.getColumn());
            }
        }
        return result;
    }

    /**
     * Guava's CaseFormat conversion from lowerCamel to UPPER_UNDERSCORE, so "customerName" becomes
     * "CUSTOMER_NAME".
     */
    protected String toUnderscore(String value) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, value);
    }

    /**
     * Hides each field and optionally clears its value.
     */
    private void disableFields(Collection<String> propertyIds, boolean clearValue) {
        for (String propertyId : propertyIds) {
            props.setVisibleField(propertyId, false);
            if (clearValue) {
                props.setPropertyValue(propertyId, null);
            }
        }
    }

    /**
     * Only shows the three join table fields. Their values are left as they are.
     */
    public void enableJoinTableFields() {
        enableFields(Arrays.asList("joinTableName", "joinColumnName", "inverseJoinColumnName"));
    }

    /**
     * Values are cleared only when none of the three fields holds the string "NULL". If any one
     * does, all three keep their values and are only hidden.
     */
    public void disableJoinTableFields() {
        disableFields(Arrays.asList("joinTableName", "joinColumnName", "inverseJoinColumnName"),
                !"NULL".equals(props.getPropertyValue("joinTableName"))
                        && !"NULL".equals(props.getPropertyValue("joinColumnName"))
                        && !"NULL".equals(props.getPropertyValue("inverseJoinColumnName")));
    }

    /**
     * Counterpart of disableFields. It only changes visibility.
     */
    private void enableFields(Collection<String> propertyIds) {
        for (String propertyId : propertyIds) {
            props.setVisibleField(propertyId, true);
        }
    }

    public void setAddAttributeToEditedEntityHandler(@Nullable AddAttributeToEditedEntityHandler addAttributeToEditedEntityHandler) {
        this.addAttributeToEditedEntityHandler = addAttributeToEditedEntityHandler;
    }

    public void setNamePatternUpdater(@Nullable Consumer<String> namePatternUpdater) {
        this.namePatternUpdater = namePatternUpdater;
    }

    /**
     * Writes the whole join table object and each of its name and referenced-column parts into the
     * form. joinTable must not be null, and neither may its join columns.
     */
    public void setJoinTable(JoinTable joinTable) {
        props.setPropertyValue("joinTable", joinTable);
        props.setPropertyValue("joinTableName", joinTable.getName());
        props.setPropertyValue("joinColumnName", joinTable.getJoinColumn().getName());
        props.setPropertyValue("joinColumnReferencedColumnName", joinTable.getJoinColumn().getReferencedColumnName());
        props.setPropertyValue("inverseJoinColumnName", joinTable.getInverseJoinColumn().getName());
        props.setPropertyValue("inverseJoinColumnReferencedColumnName", joinTable.getInverseJoinColumn().getReferencedColumnName());
    }

    /**
     * Fills the join table fields for an entity-typed attribute and does nothing for other types.
     * When the related entity has an owning MANY_TO_MANY attribute with a join table, its names
     * are reused with the two columns swapped. Otherwise new names are generated.
     */
    public void generateJoinTableNames() {
        Datatype type = (Datatype) props.getPropertyValue("type");
        if (!(type instanceof Entity)) {
            return;
        }

        Entity relatedEntity = (Entity) type;

        // The related attribute is looked up from this entity and this attribute for MANY_TO_MANY.
        EntityAttribute relatedAttr = EntityDesignHelper.getRelatedAttr(entity, attributeItem.getItem(), MANY_TO_MANY);
        if (relatedAttr != null && relatedAttr.isOwner() && relatedAttr.getJoinTable() != JoinTable.NULL_ANNOTATION) {
            JoinTable joinTable = relatedAttr.getJoinTable();
            props.setPropertyValue("joinTableName", joinTable.getName());
            props.setPropertyValue("joinColumnName", joinTable.getInverseJoinColumn().getName());
            props.setPropertyValue("inverseJoinColumnName", joinTable.getJoinColumn().getName());
        } else {
            // The join table name comes from EntityDesignHelper, and the columns come from each
            // class name. "Order" and "Product" give ORDER_ID and PRODUCT_ID.
            props.setPropertyValue("joinTableName",
                    EntityDesignHelper.generateJoinTableName(entity, relatedEntity, studioProject));

            // A self-reference would give two identical column names, so numbered suffixes are
            // added. "Employee" gives EMPLOYEE_1_ID and EMPLOYEE_2_ID.
            boolean isSelfReferencing = Objects.equals(entity.getFqn(), relatedEntity.getFqn());
            props.setPropertyValue("joinColumnName",
                    String.format("%s%s_ID", toUnderscore(entity.getClassName()), isSelfReferencing ? "_1" : ""));
            props.setPropertyValue("inverseJoinColumnName",
                    String.format("%s%s_ID", toUnderscore(relatedEntity.getClassName()), isSelfReferencing ? "_2" : ""));
        }
    }

    /**
     * Shows the window and, on confirmation, adds the created inverse attribute. For a
     * self-reference it goes through the handler. Otherwise it is written into the other entity's
     * model and source. Cancelling or failing to write clears mappedBy, while success sets
     * mappedBy on a non-owning attribute and shows a notification.
     */
    public void showInverseAttributeWindow(CreateAttributeWindow createAttributeWindow, Entity owner, Entity non) {
        if (createAttributeWindow.showAndGet()) {
            EntityAttribute inverse = createAttributeWindow.getAttribute();

            if (inverse == null) {
                // A confirmed window must have produced an attribute. Anything else is treated as
                // a broken state.
                throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");
            }

            // owner and non are the two sides of the relation, and equal FQNs mean a
            // self-reference.
            if (owner.getFqn().equals(non.getFqn())) {
                if (addAttributeToEditedEntityHandler != null) {
                    addAttributeToEditedEntityHandler.addAttribute(inverse);
                }
                initMappedBy(owner, props);
            } else {
                // The attribute is appended to the other entity's model before that model is
                // written to its PSI class.
                EntityModel nonModel = non.getModel();
                nonModel.getAttributes().add(inverse);

                PsiClass nonPsiClass = entitySearch.findEntityPsiClass(non);
                // Writing happens only if the PSI class exists and can be made writable. Otherwise
                // mappedBy is cleared and the method returns without notifying.
                if (nonPsiClass != null && ReadonlyStatusUtils.ensureWritable(nonPsiClass)) {
                    EntityWriter writer = EntityWriter.getInstance(nonPsiClass);
                    assert writer != null;
                    writer.commitEntityToPsi(nonModel, nonPsiClass);

                    // After writing, the mappedBy candidates and the type list are refreshed, and
                    // listeners are told about the new inverse attribute synchronously.
                    initMappedBy(non, props);
                    initTypes();

                    ((CreatedInverseEntityAttrListener) messageBus.syncPublisher(CreatedInverseEntityAttrListener.TOPIC))
                            .onCreatedInverseEntityAttr(owner, non, inverse);

                } else {
                    props.setPropertyValue("mappedBy", null);
                    return;
                }
            }

            ApplicationManager.getApplication().invokeLater(() -> CubaNotificationsManager.showNotification(
                    EntityResourceBundle.message("AttributePropertiesPanel.inverseAttributeCreated"), project));
            // Only a non-owning side refers back through mappedBy, so an owning side keeps
            // mappedBy unchanged.
            if (!attributeItem.getItem().isOwner()) {
                props.setPropertyValue("mappedBy", inverse.getName());
            }

        } else {
            props.setPropertyValue("mappedBy", null);
        }
    }

    /**
     * Wraps ConditionalDisableAction for this panel's form and passes the arguments on in the same
     * order.
     */
    private PropertyAction conditionalDisable(Object ifPropertyId, String  ifValue,
                                              Object forPropertyId, String toPropertyId, boolean reset) {
        return new ConditionalDisableAction(props, ifPropertyId, ifValue, forPropertyId,
                toPropertyId, reset);
    }

    /**
     * Wraps ConditionalEnableAction in the same way as conditionalDisable.
     */
    private PropertyAction conditionalEnable(Object ifPropertyId, String ifValue,
                                              Object forPropertyId, String toPropertyId, boolean reset) {
        return new ConditionalEnableAction(props, ifPropertyId, ifValue, forPropertyId, toPropertyId, reset);
    }

    /**
     * Builds an action that sets the target property to the value when the trigger value matches
     * and the target is still null.
     */
    private PropertyAction setValueIfNull(Object forPropertyId, String toPropertyId, Object value, AttributeForm parent) {
        return new SetValueIfNullAction(forPropertyId, toPropertyId, value, parent);
    }

    /**
     * Refills the mapping-type combo. Mapped superclasses get valuesForMappedSuperClass(),
     * transient fields and embeddable entities get valuesForTransient(), and other entities get
     * every value. The previous selection is kept when it is still offered, otherwise DATATYPE is
     * selected.
     */
    public void initMappingTypes() {
        FormComboBox field = (FormComboBox) props.getFieldNN("mappingType");
        MappingType selectedItem = (MappingType) props.getPropertyValue("mappingType");

        List<MappingType> availableTypes;
        boolean transientField = isTransientField();
        if (entity.isMappedSuperclass()) {
            availableTypes = Arrays.asList(valuesForMappedSuperClass());
        } else if (transientField || entity.isEmbeddable()) {
            Object type = props.getPropertyValue("type");
            // A transient field whose entity type lives in a different data store can only be an
            // ASSOCIATION.
            if (transientField && type instanceof Entity
                    && !Objects.equals(((Entity) type).getDataStoreName(), entity.getDataStoreName())) {
                availableTypes = Collections.singletonList(MappingType.ASSOCIATION);
            } else {
                availableTypes = Arrays.asList(MappingType.valuesForTransient());
            }
        } else {
            availableTypes = Arrays.asList(MappingType.values());
        }

        // The list is cleared and refilled in full, so a later call undoes changes made by
        // mappedSuperClassChange().
        field.removeAllElements();
        field.addAll(availableTypes);

        // A null previous selection also falls back to DATATYPE.
        if (selectedItem != null && availableTypes.contains(selectedItem)) {
            field.setSelectedItem(selectedItem);
        } else {
            field.setSelectedItem(MappingType.DATATYPE);
        }
    }

    /**
     * Adapts both combos when the entity's mapped-superclass flag changes. Turning it on removes
     * COMPOSITION, clearing a type chosen for it, and removes the ONE_TO_ONE, ONE_TO_MANY and
     * MANY_TO_MANY cardinalities. Turning it off adds them back for persistent, non-embeddable
     * use.
     */
    public void mappedSuperClassChange(boolean mappedSuperclass) {
        FormComboBox mappingTypeField = (FormComboBox) props.getFieldNN("mappingType");
        // The type is cleared before the option disappears, so no composition type remains
        // selected without its mapping type.
        if (mappedSuperclass) {
            if (mappingTypeField.getSelectedItem() == MappingType.COMPOSITION) {
                props.setPropertyValue("type", null);
            }
            mappingTypeField.removeElement(MappingType.COMPOSITION);
        } else {
            // COMPOSITION is not offered again for transient fields or embeddable entities,
            // matching initMappingTypes().
            if (!isTransientField() && !entity.isEmbeddable()) {
                mappingTypeField.addElement(MappingType.COMPOSITION);
            }
        }

        CardinalityField cardinalityField = (CardinalityField) props.getFieldNN("cardinality");
        if (mappedSuperclass) {
            cardinalityField.removeCardinality(Cardinality.ONE_TO_ONE, Cardinality.ONE_TO_MANY, Cardinality.MANY_TO_MANY);
        } else {
            // Embeddable entities get only TO_ONE_VALUES back, and the rest get every cardinality.
            cardinalityField.addCardinality(entity.isEmbeddable()
                    ? TO_ONE_VALUES
                    : Cardinality.values());
        }
    }

    /**
     * False only while the constructor is still registering actions. Actions use it to tell
     * initial setup from user edits.
     */
    public boolean isInitCompleted() {
        return initCompleted;
    }

    /**
     * Holds the caption message that triggerCommit() saves. The owning window sets it, and null
     * means nothing is saved.
     */
    public void setNameLocMessage(@Nullable LocMessage nameLocMessage) {
        this.nameLocMessage = nameLocMessage;
    }

    @Nullable
    public LocMessage getNameLocMessage() {
        return nameLocMessage;
    }

    /**
     * Null for new attributes, because the layout is created only when editing an existing
     * attribute.
     */
    @Nullable
    public BeanValidationLayout getBeanValidationLayout() {
        return beanValidationLayout;
    }
}
