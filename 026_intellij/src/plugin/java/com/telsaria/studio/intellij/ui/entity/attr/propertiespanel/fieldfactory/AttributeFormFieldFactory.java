/*
 * Builds the Swing editor for each named property of an entity attribute form. Each editor is
 * bound to the form's value model and gets its validators, defaults and change listeners.
 * createComponent is called per field name with a shared FormPresentationModel and returns null
 * for names it does not know. The factory also owns an AttributeForm built over itself, returned
 * by getProps, through which actions read and write property values and visibility. When a
 * modification flag is supplied, every field built here sets it on change once the panel reports
 * its initialisation complete, so defaults written while fields are being built do not mark the
 * entity modified.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.OracleType;
import com.telsaria.studio.backend.model.dbtype.PostgresType;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.entity.LengthValidator;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.LengthField;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.ChangeTypeAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.GoToRelatedAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions.RenameAttributeAction;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.validation.AbstractStringValidator;
import com.telsaria.studio.intellij.ui.validation.AttributeNameFormatValidator;
import com.telsaria.studio.intellij.ui.validation.DbIdentifierLengthValidator;
import com.telsaria.studio.intellij.ui.validation.RequiredValidator;
import com.telsaria.studio.intellij.ui.validation.ReservedKeywordChecker;
import com.telsaria.studio.intellij.ui.validation.ReservedKeywordValidator;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiClass;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.ui.components.JBTextField;
import com.jgoodies.binding.value.ValueModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class AttributeFormFieldFactory implements FormFieldFactory<EntityAttributeBean> {
    private final Project project;
    private final StudioProject studioProject;
    final CubaModuleManager moduleManager;
    final LocMessageLoader locMessageLoader;
    private final EntitySearch entitySearch;
    final AttributePropertiesPanel panel;
    private final AttributeForm props;

    final EntityModel entity;
    /**
     * When true, the name stays editable, the rename, go-to and change-type actions are not added,
     * and the name message editor is built without committing.
     */
    final boolean isNewAttr;
    /**
     * May be null; in that case the reserved keyword check on the name is not added.
     */
    private final SmartPsiElementPointer<PsiClass> entityPsiPointer;
    private final EntityAttributeBean attributeItem;
    /**
     * Handed to the join table and mappedBy listeners. The join table listener writes new names
     * straight into it.
     */
    private final EntityAttributeModel attributePrev;
    /**
     * Shared flag, set to true on any field change after panel init; null turns modification
     * tracking off.
     */
    @Nullable
    private final AtomicBoolean entityModifiedState;


    public AttributeFormFieldFactory(Project project, AttributePropertiesPanel panel, EntityModel entity, boolean isNewAttr,
                                     @Nullable SmartPsiElementPointer<PsiClass> entityPsiPointer,
                                     EntityAttributeBean attributeItem,
                                     EntityAttributeModel attributePrev,
                                     @Nullable AtomicBoolean entityModifiedState) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.moduleManager = CubaModuleManager.getInstance(project);
        this.locMessageLoader = LocMessageLoader.getInstance(project);
        this.entitySearch = EntitySearch.getInstance(project);
        this.panel = panel;
        this.isNewAttr = isNewAttr;
        this.entityPsiPointer = entityPsiPointer;
        this.attributeItem = attributeItem;
        this.attributePrev = attributePrev;
        this.entityModifiedState = entityModifiedState;

        // The form receives this factory before entity is assigned below, so the factory's entity
        // field is still null while AttributeForm's constructor runs.
        this.props = new AttributeForm(this);

        this.entity = entity;
    }

    @Override
    public JComponent createComponent(FormPresentationModel<EntityAttributeBean> formModel, String fieldName) {
        JComponent component;

        FormValueModel formFieldModel = formModel.getModel(fieldName);

        ValueModel trigger = formModel.getTriggerChannel();
        // Passed to bound widgets so that editing them triggers a commit of the whole form.
        Runnable postCommitHandler = formModel::triggerCommit;

        // Uses the form's display name for the field, so each field's required message names what
        // the user sees.
        String requiredMsg = String.format("Field %s is required", props.getFieldName(fieldName));

        switch (fieldName) {
            case "name":
                LocMessageField nameField = new LocMessageField(project) {
                    @Override
                    protected LocMessageEditor createEditor() {
                        // The message key is ClassName.attributeName inside the entity's package.
                        // A blank name gives no editor at all.
                        String packageName = entity.getPackageName();
                        String baseName = getText();
                        String key = entity.getClassName() + "." + baseName;
                        if (StringUtils.isBlank(baseName)) {
                            return null;
                        }
                        // Throws NullPointerException if the project has no GLOBAL main module.
                        Module module = Objects.requireNonNull(moduleManager.getModuleMain(CubaModule.GLOBAL));
                        LocMessage nameLocMessage = panel.getNameLocMessage();
                        // The panel caches the message, so it is loaded only on the first open and
                        // later opens reuse the same object along with its edits.
                        if (nameLocMessage == null) {
                            nameLocMessage = locMessageLoader.loadMessage(module, packageName, key);
                        }

                        panel.setNameLocMessage(nameLocMessage);
                        // A freshly loaded message with no values is seeded with a readable
                        // default derived from the attribute name.
                        if (nameLocMessage.getValues().isEmpty()) {
                            LocMessage.putDefaultValueToMsg(nameLocMessage, StudioUtils.makeNaturalMessage(baseName, true));
                        }

                        LocMessageEditor.Builder builder = LocMessageEditor.editMessage(module, nameLocMessage)
                                .inMessagePack(packageName).prohibitKeySelect().createPackIfAbsent();
                        // For a new attribute the editor is built with doNotCommit.
                        if (isNewAttr) {
                            builder.doNotCommit();
                        }
                        return builder.build();
                    }
                };

                JTextField attrNameField = nameField.getTextField();
                JFormHelper.bind(attrNameField, formFieldModel, trigger, postCommitHandler);

                SFieldWithActions<JComponent> attrNameFieldWithActions = new SFieldWithActions<>(nameField);
                // Existing attributes cannot be renamed by typing; their text field is read-only
                // and renaming goes only through the rename action.
                if (!isNewAttr) {
                    attrNameFieldWithActions.addAction(new RenameAttributeAction(project, props, entityPsiPointer));
                    nameField.getTextField().setEditable(false);
                }
                component = attrNameFieldWithActions;

                // Validators are added in this order: required, camelCase format, reserved keyword
                // (only with a PSI pointer), inherited name, duplicate name within the entity, and
                // a ban on "id" for embeddable entities.
                formFieldModel.addValidator(new RequiredValidator(requiredMsg, attrNameField));
                formFieldModel.addValidator(new AttributeNameFormatValidator("Entity attribute should have a name written `in camelCase naming convention", attrNameField));
                if (entityPsiPointer != null) {
                    ReservedKeywordChecker instance = ReservedKeywordChecker.Companion.getInstance(entityPsiPointer.getElement());
                    formFieldModel.addValidator(new ReservedKeywordValidator("Attribute name is a reserved keyword", attrNameField, instance));
                }
                formFieldModel.addValidator(new InheritanceValidator("There is an inherited attribute with such a name",
                        attrNameField, entity));
                formFieldModel.addValidator(new ExistingAttributeNameValidator(EntityResourceBundle.message("ExistingAttributeNameValidator.errorMessage"), attrNameField,
                        entity, attributeItem));
                if (entity.isEmbeddable()) {
                    formFieldModel.addValidator(new IdAttributeEmbeddedEntityValidator(EntityResourceBundle.message("ExistingColumnNameValidator.errorIdAttributeInEmbeddedEntity"),
                            attrNameField));
                }

                break;
            case "mappingType":
                List<EntityAttribute.MappingType> mappingTypeList = Arrays.asList(EntityAttribute.MappingType.values());

                component = JFormHelper.createComboBox(formFieldModel, mappingTypeList, trigger, postCommitHandler, true);
                formFieldModel.addValidator(new RequiredValidator(requiredMsg, component));

                // Default to DATATYPE when no mapping type is set
                if (formFieldModel.getValue() == null) {
                    // Written through props, not formModel, so the default goes through the same
                    // path that actions use.
                    props.setPropertyValue(fieldName, EntityAttribute.MappingType.DATATYPE);
                }
                break;
            case "type":
                // The type list comes from the panel, and the combo box edits formFieldModel
                // directly instead of going through JFormHelper binding.
                FormTypeComboBox typeField = new FormTypeComboBox<>(panel.loadTypes(), formFieldModel);

                SFieldWithActions<FormTypeComboBox> typeFieldWithActions = new SFieldWithActions<>(typeField);
                // GoToRelatedAction and ChangeTypeAction are both offered only for existing
                // attributes.
                if (!isNewAttr) {
                    typeFieldWithActions.addAction(new GoToRelatedAction(project, props));
                }
                if (!isNewAttr) {
                    typeFieldWithActions.addAction(new ChangeTypeAction(project, props, entity));
                }

                // Default to String of length 255 when no type is set
                if (formFieldModel.getValue() == null) {
                    // Length is stored as the string "255", matching the text field used for the
                    // length property.
                    formModel.setValue("type", Datatypes.BasicDatatype.String);
                    formModel.setValue("length", String.valueOf(255));
                }

                formFieldModel.addValidator(new RequiredValidator(requiredMsg, typeFieldWithActions.getField()));

                component = typeFieldWithActions;
                break;
            case "length":
                JBTextField fieldLength = JFormHelper.createTextField(formFieldModel, trigger, postCommitHandler);
                LengthField lengthField = new LengthField(fieldLength);
                component = lengthField;
                // Length is checked against the entity and the entity search index, not just for
                // numeric format.
                formFieldModel.addValidator(new LengthValidator(fieldLength, entitySearch, entity));
                break;
            case "conversionType":
                List<EntityAttribute.ConversionType> conversionTypeList = Arrays.asList(EntityAttribute.ConversionType.values());
                component = JFormHelper.createComboBox(formFieldModel, conversionTypeList, trigger, postCommitHandler, false, true);
                break;
            case "numberFormat":
            case "decimalSep":
            case "groupSep":
                component = JFormHelper.createTextField(formFieldModel, trigger, postCommitHandler);
                break;
            case "cardinality":
                // Also receives the type and mandatory models so the cardinality choice can follow
                // those two fields.
                component = new CardinalityField(formFieldModel, entity,
                        formModel.getModel("type"), formModel.getModel("mandatory"), panel.getCardinalityOptions());
                break;
            case "readOnly":
            case "mandatory":
            case "transient":
                component = JFormHelper.createCheckBox(formFieldModel);
                break;
            case "unique":
                component = JFormHelper.createCheckBox(formFieldModel);
                // The panel repositions the unique checkbox according to the entity's parent.
                panel.changeParent(entity.getParent(), component);
                break;
            case "createField":
            case "owner":
                // These checkboxes start hidden but stay bound, so their values still reach the
                // model.
                component = JFormHelper.createCheckBox(formFieldModel);
                component.setVisible(false);
                break;
            case "metaPropertyRelatedProperties":
                component = new RelatedPropertiesField(project, entity, attributeItem.getItem(), formFieldModel);
                component.setVisible(false);
                break;
            case "onDelete":
                component = new OnDeleteField(formFieldModel, entity, formModel.getModel("type"));
                break;
            case "onDeleteInverse":
                component = new OnDeleteInverseField(formFieldModel, entity, formModel.getModel("type"));
                break;
            case "fetchType":
                List<EntityAttribute.FetchType> fetchTypes = Arrays.asList(EntityAttribute.FetchType.values());
                // The final flag is true only when the attribute's current fetch type is EAGER.
                component = JFormHelper.createComboBox(formFieldModel, fetchTypes, trigger, postCommitHandler, attributeItem
                        .getFetchType() == EntityAttribute.FetchType.EAGER);
                break;
            case "lookupType":
                List<EntityAttribute.LookupType> lookupList = Arrays.asList(EntityAttribute.LookupType.values());
                component = JFormHelper.createComboBox(formFieldModel, lookupList, trigger, postCommitHandler, false, true);
                break;
            case "lookupActions":
                component = new LookupActionsField(panel, formModel, entityModifiedState);
                // Hidden through props rather than on the component, unlike the other fields that
                // start hidden.
                props.setVisibleField(fieldName, false);
                break;
            case "collectionType":
                component = JFormHelper.createComboBox(formFieldModel, Datatypes.CollectionDatatype.getTypes(false),
                        trigger, postCommitHandler, false);
                break;
            case "orderBy":
                component = JFormHelper.createTextField(formFieldModel, trigger, postCommitHandler);
                ((JBTextField) component).getEmptyText().setText(EntityResourceBundle.message("AttributePropertiesPanel.orderByExample"));
                component.setVisible(false);
                break;
            case "joinTableName":
                component = JFormHelper.createTextField(formFieldModel, trigger, postCommitHandler);
                // Each edit of the join table name is copied into attributePrev as it happens.
                formFieldModel.addModelValueChangeListener(new JoinTableChangeListener(attributePrev));
                component.setVisible(false);
                break;
            case "joinColumnName":
            case "inverseJoinColumnName":
            case "inverseJoinColumnReferencedColumnName":
            case "columnDefinition":
                component = JFormHelper.createTextField(formFieldModel, trigger, postCommitHandler);
                component.setVisible(false);
                break;
            case "mappedBy":
                // The combo box starts with no items.
                component = JFormHelper.createComboBox(formFieldModel, Collections.emptyList(),
                        trigger, postCommitHandler, false);

                formFieldModel.addModelValueChangeListener(new MappedByValueChangeListener(project, panel, props, entity, attributePrev));

                // A value counts as missing when it is blank or equals the "create inverse
                // attribute ..." entry, so that entry cannot be saved as the mappedBy value.
                formFieldModel.addValidator(new AbstractStringValidator(requiredMsg, component) {
                    @Override
                    protected boolean isValidValue(String value) {
                        return StringUtils.isNotBlank(value) && !"create inverse attribute ...".equals(value);
                    }
                });
                break;
            case "column":
                component = JFormHelper.createTextField(formFieldModel, trigger, postCommitHandler);
                // This local shadows the attributeItem field and reads the form's current bean, so
                // the column name is generated from the values as they are being edited.
                EntityAttributeBean attributeItem = formModel.getBean();
                String generatedColumnName = EntityDesignHelper.generateAttributeColumnNameWithoutUnderscore(
                        attributeItem.getName(),
                        attributeItem.getMappingType(),
                        attributeItem.getCardinality(),
                        attributeItem.getType(),
                        attributeItem.isOwner()
                );
                // The generated name is shown only as a grey placeholder, so an empty field still
                // shows which column name will be used.
                if (generatedColumnName != null) {
                    ((JBTextField) component).getEmptyText().setText(generatedColumnName);
                }
                DbType dbType = studioProject.getMainDbProperties().getType();
                // Column names are capped at 30 characters for Oracle and 63 for PostgreSQL; other
                // database types get no length check.
                if (dbType instanceof OracleType) {
                    formFieldModel.addValidator(new DbIdentifierLengthValidator(30, component));
                } else if (dbType instanceof PostgresType) {
                    formFieldModel.addValidator(new DbIdentifierLengthValidator(63, component));
                }
                break;
            case "precision":
                component = JFormHelper.createIntegerField(formFieldModel);
                formFieldModel.addValidator(new RequiredValidator(requiredMsg, component));
                break;
            case "scale":
                component = JFormHelper.createIntegerField(formFieldModel);
                formFieldModel.addValidator(new RequiredValidator(requiredMsg, component));

                // Accepts -1 as "not set", rejects any other negative value, and rejects a scale
                // above precision. For example, precision 10 with scale 12 fails, while scale 2
                // passes.
                formFieldModel.addValidator(value -> {
                    try {
                        int scale = (int) value;
                        if (scale == -1) {
                            return null;
                        }
                        if (scale < 0) {
                            return new ValidationInfo(EntityResourceBundle.message("AttributePropertiesPanel.errorScaleZero"), component);
                        } else if (scale > (int) formModel.getValue("precision")) {
                            return new ValidationInfo(EntityResourceBundle.message("AttributePropertiesPanel.errorPrecisionBiggerScale"), component);
                        }
                    } catch (Exception ignored) {
                        return new ValidationInfo("Scale must be less or equal to precision", component);
                    }
                    return null;
                });

                break;
            default:
                component = null;
                break;
        }

        if (entityModifiedState != null) {
            // The listener checks isInitCompleted on every change, so values set while the panel
            // is being built leave the flag untouched.
            formFieldModel.addModelValueChangeListener((propertyChangeEvent) -> {
                if (panel.isInitCompleted()) {
                    entityModifiedState.set(true);
                }
            });
        }

        return component;
    }


    /**
     * Gives actions and the panel the same AttributeForm that this factory's fields read and
     * write.
     */
    public AttributeForm getProps() {
        return props;
    }
}
