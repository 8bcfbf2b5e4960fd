/*
 * Reacts to the parent entity chosen in the entity form. changeParent first rejects a parent whose
 * attributes clash by name with the entity's own, and handles final parent classes. It then
 * records the new parent in panel.entityPrev and aligns the interface checkboxes, the
 * replace-parent option, the embeddable state and the inheritance fields. A clash is reported only
 * later: popupMenuWillBecomeInvisible warns and reverts when the parent chooser's popup closes.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.intellij.ui.entity.EntityPropertiesPanel.EntityFormFieldFactory;
import com.telsaria.studio.intellij.ui.entity.EntityPropertiesPanel.EntityPropertiesForm;
import com.telsaria.studio.intellij.ui.entity.EntityPropertiesPanel.InterfaceChangeListener;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityWriter;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.InheritanceField;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiModifier;
import com.intellij.ui.PopupMenuListenerAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.PopupMenuEvent;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;

class ParentChangeListener extends PopupMenuListenerAdapter implements PropertyChangeListener {

    /**
     * Non-null means the last chosen parent clashed. It is set by checkClashingAttributes and
     * cleared by warningClashingAttributes.
     */
    private EntityAttribute clashingAttr;
    /**
     * The parent the entity had before a clashing choice, restored by warningClashingAttributes.
     */
    private Entity savedPrevEntity;
    final EntityFormFieldFactory factory;

    ParentChangeListener(EntityFormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Entity entity = (Entity) evt.getNewValue();
        changeParent(entity);
    }

    private void changeParent(Entity entity) {
        // On a clash nothing else is updated; the warning and the revert wait for the popup to
        // close.
        if (checkClashingAttributes(entity)) {
            return;
        }
        PsiClass newEntityPsiClass = entity != null ? EntitySearch.getInstance(factory.panel.project).findEntityPsiClass(entity) : null;
        // Final parent classes are checked only outside activation, so loading an entity with such
        // a parent raises no dialog.
        if (!factory.panel.activating && newEntityPsiClass != null && newEntityPsiClass.hasModifierProperty(PsiModifier.FINAL)) {
            // A final class whose file belongs to no project module cannot be opened, so the
            // choice is refused and the form's parent is reset to the recorded previous parent.
            if(FileIndexFacade.getInstance(factory.panel.project).getModuleForFile(newEntityPsiClass.getContainingFile().getVirtualFile()) == null) {
                Messages.showInfoMessage("The entity class is closed for inheritance.",
                        "Unable To Inherit Entity");
                factory.panel.form.getValueModel("parent").setValue(factory.panel.entityPrev.getParent());
                return;
            }

            int answer = Messages.showYesNoDialog(factory.panel.project,
                    "The entity class is closed for inheritance. Open entity class and continue editing?",
                    "Inheriting Of Final Entity",
                    Messages.getQuestionIcon());
            // Messages.NO is 1, so any other answer opens the final class inside a write command
            // and continues. No restores the previous parent.
            if (1 != answer) {
                WriteCommandAction.writeCommandAction(factory.panel.project)
                        .withName("Open Final Class")
                        .run(() -> EntityWriter.getInstance(newEntityPsiClass).openEntityClass(newEntityPsiClass));
            } else {
                factory.panel.form.getValueModel("parent").setValue(factory.panel.entityPrev.getParent());
                return;
            }
        }
        boolean mappedSuperclass = factory.panel.entity.isMappedSuperclass();

        // A null parent is recorded and processing stops here. The warning is skipped for mapped
        // superclasses and during activation.
        if (entity == null) {
            factory.panel.entityPrev.setParent(entity);
            if (!mappedSuperclass && !factory.panel.activating) {
                CubaNotificationsManager.showNotification("Entity's superclass cannot be null",
                        NotificationType.WARNING, factory.panel.project);
            }
            return;
        }
        // Both warnings compare against entityPrev's parent, so they must run before setParent
        // below overwrites it.
        warningEmbeddable();
        warningBaseStringIdEntity(entity);
        factory.panel.modifyNamePattern(entity);
        factory.panel.entityPrev.setParent(entity);
        checkInterface(entity, entity.isUpdatableEx(), "updatable", factory.panel.form);
        checkInterface(entity, entity.isCreatableEx(), "creatable", factory.panel.form);
        checkInterface(entity, entity.isHasUuidEx(), "hasUuid", factory.panel.form);
        checkInterface(entity, entity.isVersionedEx(), "versioned", factory.panel.form);
        checkInterface(entity, entity.isSoftDeleteEx(), "softDelete", factory.panel.form);

        initReplaceParent(entity);
        checkEmbeddable(entity);
        checkExtendsEntityWithTable(entity);

        // During activation only the form fields above are aligned. The inheritance refresh and
        // the attribute panels stay as loaded.
        if (factory.panel.activating) {
            return;
        }
        if (factory.panel.entity.isEmbeddable()) {
            return;
        }
        factory.panel.initInheritanceFields();
        factory.panel.initInheritanceTypeOptions();
        factory.panel.setInheritanceFieldsDefaultValues();
        factory.panel.initMappedSuperclassField();
        factory.panel.updateDataStoreField();

        for (Map.Entry<?, AttributePropertiesPanel> entry : factory.panel.attributePanels.entrySet()) {
            entry.getValue().changeParent(entity, null);
        }
    }

    /**
     * Compares each attribute from the new parent's getAllAttributes with the entity's own
     * non-system attributes, and the same object never counts as a clash. On the first name match,
     * such as "code" against "code", it saves the attribute and the previous parent and returns
     * true.
     */
    private boolean checkClashingAttributes(Entity entity) {
        if (entity != null) {
            Entity prevEntity = factory.panel.entityPrev.getParent();
            for (EntityAttribute attribute : entity.getAllAttributes()) {
                boolean clashes = StreamEx.of(factory.panel.entity.getAttributes())
                        .filter(a -> !a.isSystem())
                        .filter(a -> a != attribute)
                        .anyMatch(a -> Objects.equals(a.getName(), attribute.getName()));
                if (clashes) {
                    savedPrevEntity = prevEntity;
                    clashingAttr = attribute;
                    return true;
                }
            }
        }
        // A null parent or no clash clears earlier clash state, so closing the popup shows no
        // stale warning.
        savedPrevEntity = null;
        clashingAttr = null;
        return false;
    }

    /**
     * Finds the nearest entity with a non-blank table, starting at the new parent itself. If one
     * exists, the inheritance type field is disabled and cleared and takes its default from that
     * ancestor. Otherwise the field stays editable with SINGLE_TABLE as the default.
     */
    private void checkExtendsEntityWithTable(Entity entity) {
        Entity parent = entity;
        while (parent != null && StringUtils.isBlank(parent.getTable())) {
            parent = parent.getParent();
        }

        InheritanceField inheritanceTypeField = (InheritanceField) factory.panel.form.getFieldNN("inheritanceType");
        if (parent != null) {
            inheritanceTypeField.setEnabled(false);
            factory.panel.form.setPropertyValue("inheritanceType", null);
            inheritanceTypeField.setDefaultType(EntityDesignHelper.getInheritanceType(parent));
        } else {
            inheritanceTypeField.setEnabled(true);
            inheritanceTypeField.setDefaultType(InheritanceType.SINGLE_TABLE);
        }
    }

    /**
     * Acts only when the edited entity's id type is STRING and a non-null previous parent differs
     * from the new one. Moving onto the default STRING parent without an id attribute offers to
     * add a mandatory "id" String of length "10". Moving off that parent offers to remove the
     * first String id bean. The chosen action runs only on Yes.
     */
    private void warningBaseStringIdEntity(Entity entity) {
        Entity parent = factory.panel.entityPrev.getParent();
        if (IdTypeHelper.getIdType(factory.panel.entity) == IdType.STRING && parent != null && !entity.equals(parent)) {
            Entity defaultParent = IdTypeHelper.getDefaultParent(IdType.STRING, factory.panel.studioProject);
            String messageText;
            Consumer<Entity> action;
            if (entity.equals(defaultParent) && EntityDesignHelper.getIdAttributeOrNull(factory.panel.entity) == null) {
                messageText =  EntityResourceBundle.message("EntityPropertiesPanel.warningBaseStringIdEntity");
                action = entity1 -> {
                    EntityAttributeModel attr = new EntityAttributeModel("id", Datatypes.BasicDatatype.String, MappingType.DATATYPE, "ID");
                    attr.setId(true);
                    attr.setMandatory(true);
                    attr.setLength("10");
                    factory.panel.attrs.addBean(attr);
                };
            } else if (parent.equals(defaultParent)) {
                String idAttrName = factory.panel.entity.getAttributes().stream()
                        .filter(EntityAttribute::isId)
                        .map(EntityAttribute::getName)
                        .findFirst()
                        .orElse("id");
                messageText =  EntityResourceBundle.message("EntityPropertiesPanel.warningNotBaseStringIdEntity", idAttrName);
                action = entity1 -> {
                    for (EntityAttributeBean attr : factory.panel.attrs.getData()) {
                        if (attr.isId() && attr.getType() == Datatypes.BasicDatatype.String) {
                            factory.panel.attrs.removeRow(factory.panel.attrs.indexOf(attr));
                            break;
                        }
                    }
                };
            } else {
                return;
            }

            int ans = Messages.showYesNoDialog(factory.panel.project,
                    messageText,
                    AppResourceBundle.message("ConfirmDialog.title"),
                    Messages.getQuestionIcon());
            if (ans == Messages.YES) {
                action.accept(factory.panel.entity);
            }

        }
    }

    /**
     * Warns when the previous parent was the project's default embeddable entity and differs from
     * the entity's current parent. The warning lists, one per line, the entities that
     * getEntityForAttributeEmbedded returns, and nothing is shown when that set is empty.
     */
    private void warningEmbeddable() {
        Entity parent = factory.panel.entityPrev.getParent();
        if (parent != null
                && !parent.equals(factory.panel.entity.getParent())
                && parent.equals(EntityDesignHelper.getDefaultEmbeddableEntity(factory.panel.studioProject))) {
            Set<Entity> entitiesForAttribute = EntityDesignHelper.getEntityForAttributeEmbedded(factory.panel.getStudioProjectEntities(), factory.panel.entity);
            if (entitiesForAttribute.size() > 0) {
                StringBuilder builder = new StringBuilder("\n");
                for (Entity entity : entitiesForAttribute) {
                    builder.append(entity.getName()).append("\n");
                }
                CubaNotificationsManager.showNotification(null,
                        EntityResourceBundle.message("EntityPropertiesPanel.warningEmbeddable", builder.toString()),
                        NotificationType.WARNING, factory.panel.project);
            }
        }

    }

    /**
     * The replace-parent option is shown only for parents that canReplaceParent accepts. When it
     * is hidden, its value is forced to false.
     */
    private void initReplaceParent(Entity entity) {
        boolean visible = entity != null && canReplaceParent(entity);
        factory.panel.form.setVisibleField("replaceParent", visible);
        if (!visible) {
            factory.panel.form.setPropertyValue("replaceParent", false);
        }
    }

    /**
     * Accepts only parents that are not mapped superclasses, not embeddable, not non-persistent,
     * and not among the studio project's own entities.
     */
    private boolean canReplaceParent(Entity newParentEntity) {
        return !newParentEntity.isMappedSuperclass()
                && !newParentEntity.isEmbeddable()
                && !factory.panel.getStudioProjectEntities().contains(newParentEntity)
                && !newParentEntity.isNonPersistent();
    }

    /**
     * An embeddable parent, or the default embeddable entity, makes the entity embeddable and
     * non-persistent. Table and inheritance type are cleared and disabled, inheritance type is
     * hidden, mapped superclass is cleared, and every interface property is cleared and locked.
     */
    private void checkEmbeddable(Entity entity) {
        if (entity.isEmbeddable() || entity.equals(EntityDesignHelper.getDefaultEmbeddableEntity(factory.panel.studioProject))) {
            factory.panel.form.setPropertyValue("embeddable", true);
            factory.panel.form.setPropertyValue("persistentEntity", false);
            disable("table");
            disable("inheritanceType");
            factory.panel.form.setPropertyValue("mappedSuperclass", false);
            factory.panel.form.setVisibleField("inheritanceType", false);
            for (String interfaceProp : EntityPropertiesPanel.interfaceProperties) {
                factory.panel.form.setPropertyValue(interfaceProp, false);
                factory.panel.form.setEnabledField(interfaceProp, false);
            }
        } else {
            // Moving an embeddable entity to a non-embeddable parent undoes that and shows
            // inheritance type again. Other entities are left untouched.
            if (!entity.isEmbeddable()
                    && !entity.equals(EntityDesignHelper.getDefaultEmbeddableEntity(factory.panel.studioProject))
                    && factory.panel.entity.isEmbeddable()) {
                factory.panel.form.setPropertyValue("embeddable", false);
                factory.panel.form.setPropertyValue("persistentEntity", true);
                factory.panel.initInheritanceFields();
                enable("inheritanceType");
                factory.panel.form.setVisibleField("inheritanceType", true);
            }
        }
    }

    /**
     * Checkboxes reset to false and other fields to null before being disabled, so a disabled
     * field holds no value.
     */
    private void disable(String table_prop) {
        JComponent field = factory.panel.form.getFieldNN(table_prop);
        if (field instanceof JCheckBox) {
            factory.panel.form.setPropertyValue(table_prop, false);
        } else {
            factory.panel.form.setPropertyValue(table_prop, null);
        }
        field.setEnabled(false);
    }

    private void enable(String table_prop) {
        factory.panel.form.setEnabledField(table_prop, true);
        factory.panel.form.setVisibleField(table_prop, true);
    }

    /**
     * Sets one interface checkbox from the parent, with its change listener off until the end so
     * these value changes do not reach it. A parent requiring the interface forces the box on and
     * locks it. Otherwise a persistent parent, or one with a persistent parent, forces it off and
     * locks it, and any other parent keeps the current value.
     */
    private void checkInterface(Entity parent, boolean required, String prop, EntityPropertiesForm form) {
        InterfaceChangeListener listener = factory.panel.interfaceChangeListenerMap.get(prop);
        listener.setEnabled(false);
        // Unlocking first lets a box locked for an earlier parent become editable again unless a
        // branch below locks it.
        form.setEnabledField(prop, true);
        if (required) {
            form.setPropertyValue(prop, true);
            form.setEnabledField(prop, false);
            factory.panel.manageSystemAttributes(listener.getFqn(), false);
        } else {
            boolean propertyValue;
            if (parent.isPersistentEntity() || EntityDesignHelper.getPersistentParent(parent) != null) {
                propertyValue = false;
                form.setEnabledField(prop, false);
            } else {
                propertyValue = (Boolean) form.getPropertyValue(prop);
            }
            form.setPropertyValue(prop, propertyValue);
            factory.panel.manageSystemAttributes(listener.getFqn(), Boolean.TRUE.equals(propertyValue));
        }
        listener.setEnabled(true);
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        warningClashingAttributes();
    }

    /**
     * If the last choice clashed, a warning names the parent class and the clashing attribute, and
     * the saved previous parent is restored. The clash state is cleared either way, so each clash
     * is reported once.
     */
    private void warningClashingAttributes() {
        Entity parent = factory.panel.entity.getParent();
        if (parent != null && clashingAttr != null) {
            CubaNotificationsManager.showNotification(EntityResourceBundle.message("EntityPropertiesPanel.clashingAttributes.caption"),
                    EntityResourceBundle.message("EntityPropertiesPanel.clashingAttributes.message",
                            parent.getClassName(), clashingAttr.getName()),
                    NotificationType.WARNING, factory.panel.project);
            factory.panel.entity.setParent(savedPrevEntity);
        }
        savedPrevEntity = null;
        clashingAttr = null;
    }
}
