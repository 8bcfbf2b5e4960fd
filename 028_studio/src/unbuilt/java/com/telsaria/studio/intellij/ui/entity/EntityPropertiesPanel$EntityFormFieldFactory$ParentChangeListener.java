/*
 * Reacts to a new parent chosen in the entity form's parent combo box. When the parent field's
 * value changes, it either rejects a parent whose attributes clash by name with the entity's own
 * attributes, or applies the parent and re-derives the dependent form state. A rejected choice is
 * only remembered when the value changes; the warning and the rollback of the entity's parent
 * happen when the combo box popup closes, so those two callbacks share the savedPrevEntity and
 * clashingAttr fields. Applying a parent shows warnings about embeddable use and string
 * identifiers, then locks or resets the five interface checkboxes. It then toggles the
 * replaceParent, embeddable and inheritance fields, and finally passes the parent to every
 * attribute panel.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.telsaria.studio.intellij.ui.entity.attr.AttributePropertiesPanel;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.InheritanceField;
import com.intellij.notification.NotificationType;
import com.intellij.ui.PopupMenuListenerAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.PopupMenuEvent;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;

class EntityPropertiesPanel$EntityFormFieldFactory$ParentChangeListener extends PopupMenuListenerAdapter
        implements PropertyChangeListener {
    // прежний родитель и атрибут нового родителя, имя которого совпадает с атрибутом сущности
    private Entity savedPrevEntity;
    /**
     * Both fields hold values only between a rejected parent change and the next popup close; in
     * all other states they are null.
     */
    private EntityAttribute clashingAttr;
    /**
     * Gives access to the owning panel; its entity, entityPrev, form and listener map are read and
     * changed throughout this listener.
     */
    final EntityPropertiesPanel$EntityFormFieldFactory factory;

    EntityPropertiesPanel$EntityFormFieldFactory$ParentChangeListener(EntityPropertiesPanel$EntityFormFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The new value of the parent field is cast to Entity. Null is possible, for instance from
        // the empty first option that the factory adds for a mapped superclass.
        changeParent((Entity) evt.getNewValue());
    }

    private void changeParent(Entity newParent) {
        // On a clash the form is left untouched here; the popup-close callback later reports the
        // clash and restores the previous parent.
        if (checkClashingAttributes(newParent)) {
            return;
        }

        // A null parent is accepted only for a mapped superclass; in every other case the null is
        // still written to entityPrev before the exception is thrown.
        boolean superclassVisible = factory.panel.entity.isMappedSuperclass();
        if (newParent == null) {
            factory.panel.entityPrev.setParent(newParent);
            if (!superclassVisible) {
                throw new IllegalStateException("Entity's superclass cannot be null");
            }
        } else {
            // Both warnings read the previous parent from entityPrev, so they must run before
            // entityPrev.setParent below, which overwrites it.
            warningEmbeddable();
            warningBaseStringIdEntity(newParent);
            factory.panel.modifyNamePattern(newParent);
            factory.panel.entityPrev.setParent(newParent);
            // Each interface flag is recomputed against the new parent; for example, a parent
            // whose isVersionedEx() is true forces versioned on and locks that checkbox.
            checkInterface(newParent, newParent.isUpdatableEx(), "updatable", factory.panel.form);
            checkInterface(newParent, newParent.isCreatableEx(), "creatable", factory.panel.form);
            checkInterface(newParent, newParent.isHasUuidEx(), "hasUuid", factory.panel.form);
            checkInterface(newParent, newParent.isVersionedEx(), "versioned", factory.panel.form);
            checkInterface(newParent, newParent.isSoftDeleteEx(), "softDelete", factory.panel.form);

            initReplaceParent(newParent);
            checkEmbeddable(newParent);
            checkExtendsEntityWithTable(newParent);

            // While the panel is activating, only the steps above run, and the inheritance fields
            // and attribute panels keep their loaded state.
            if (factory.panel.activating)
                return;

            if (factory.panel.entity.isEmbeddable())
                return;

            factory.panel.initInheritanceFields();
            factory.panel.initInheritanceTypeOptions();
            factory.panel.setInheritanceFieldsDefaultValues();
            factory.panel.initMappedSuperclassField();
            factory.panel.updateDataStoreField();

            // Each attribute panel is told about the new parent, with null as the second argument.
            for (Map.Entry<EntityAttribute, AttributePropertiesPanel> entry : factory.panel.attributePanels.entrySet()) {
                entry.getValue().changeParent(newParent, null);
            }
        }
    }

    // при наличии у нового родителя атрибута с тем же именем, что и у собственного атрибута сущности,
    // "на потом" сохраняет прежнего родителя и этот атрибут и возвращает true
    private boolean checkClashingAttributes(Entity newParentEntity) {
        boolean clashingAttrExist = false;

        // With a null parent nothing can clash, so both saved fields end up cleared below.
        if (newParentEntity != null) {
            // запоминаем прежнего родителя
            savedPrevEntity = factory.panel.entityPrev.getParent();
            // Own attributes are matched by name, skipping system attributes and the very same
            // attribute object; for example, an own attribute code clashes with a parent attribute
            // code. The first match stops the scan, so at most one clashing attribute is recorded.
            for (EntityAttribute attr : newParentEntity.getAllAttributes()) {
                // существует ли у сущности собственный атрибут с таким же именем
                Optional<EntityAttribute> ownerAttr = StreamEx.of((List<EntityAttribute>) factory.panel.entity.getAttributes())
                        .filter(attr1 -> !attr1.isSystem())
                        .filter(attr1 -> attr1 != attr)
                        .filter(attr1 -> Objects.equals(attr1.getName(), attr.getName()))
                        .findAny();
                if (ownerAttr.isPresent()) {
                    this.clashingAttr = attr;
                    clashingAttrExist = true;
                    break;
                }
            }
        }

        // Clearing here means that a popup close after an accepted change shows nothing and
        // restores nothing.
        if (clashingAttrExist == false) {
            this.savedPrevEntity = null;
            this.clashingAttr = null;
        }

        return clashingAttrExist;
    }


    /**
     * Walks up from the new parent itself through its ancestors and stops at the first one with a
     * non-blank table name. If such an ancestor exists, it dictates the inheritance type: the
     * field is disabled, its value is cleared, and its default comes from
     * EntityDesignHelper.getInheritanceType. For example, a parent A without a table whose own
     * parent B has a table stops at B. If no such ancestor exists, the field stays editable and
     * defaults to SINGLE_TABLE.
     */
    private void checkExtendsEntityWithTable(Entity data) {
        Entity parent = data;
        while (parent != null) {
            if (StringUtils.isNotBlank(parent.getTable())) {
                break;
            }
            parent = parent.getParent();
        }
        InheritanceField inheritanceField = (InheritanceField) factory.panel.form.getField("inheritanceType");
        if (parent != null) {
            inheritanceField.setEnabled(false);
            factory.panel.form.setPropertyValue("inheritanceType", null);
            Entity.InheritanceType inheritanceType = EntityDesignHelper.getInheritanceType(parent);
            inheritanceField.setDefaultType(inheritanceType);
        } else {
            inheritanceField.setEnabled(true);
            inheritanceField.setDefaultType(Entity.InheritanceType.SINGLE_TABLE);
        }
    }

    /**
     * Acts only for an entity whose id type is STRING, and only when a previous parent existed and
     * differs from the new one. Moving onto the project's default STRING parent while the entity
     * has no id attribute offers to add an id. Moving away from that default parent offers to
     * remove the String id. Any other move returns without a dialog, and the chosen action runs
     * only if the user confirms.
     */
    private void warningBaseStringIdEntity(Entity data) {
        Entity prevParent = factory.panel.entityPrev.getParent();
        if (IdTypeHelper.getIdType(factory.panel.entity) == IdTypeHelper.IdType.STRING
                && prevParent != null
                && !data.equals(prevParent)) {
            Entity baseStringParent = IdTypeHelper.getDefaultParent(IdTypeHelper.IdType.STRING, factory.panel.studioProject);
            String msg;
            Consumer<Entity> action;

            if (data.equals(baseStringParent)
                    && EntityDesignHelper.getIdAttributeOrNull(factory.panel.entity) == null) {
                // если это базовая строковая сущность и в текущей нет идентификатора, то предлагаем добавить
                msg = EntityResourceBundle.message("EntityPropertiesPanel.warningBaseStringIdEntity");
                // The lambda ignores its argument and adds a mandatory String id of length 10 to
                // the panel's attrs table.
                action = target -> {
                    EntityAttributeModel model = new EntityAttributeModel("id", Datatypes.BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, "ID");
                    model.setId(true);
                    model.setMandatory(true);
                    model.setLength("10");
                    factory.panel.attrs.addBean(model);
                };

            } else if (prevParent.equals(baseStringParent)) {
                // если убрали строковую сущность, то предлагаем убрать идентификатор
                Entity currentEntity = factory.panel.entity;
                // The name shown in the message falls back to "id" when no attribute is marked as
                // the id.
                String idAttributeName = currentEntity.getAttributes().stream()
                        .filter(EntityAttribute::isId)
                        .map(EntityAttribute::getName)
                        .findFirst()
                        .orElse("id");
                msg = EntityResourceBundle.message("EntityPropertiesPanel.warningNotBaseStringIdEntity", idAttributeName);
                action = target -> {
                    // Only the first bean that is both an id and of String type is removed; the
                    // loop stops after it.
                    for (EntityAttributeBean bean : factory.panel.attrs.getData()) {
                        if (bean.isId() && bean.getType() == Datatypes.BasicDatatype.String) {
                            factory.panel.attrs.removeRow(factory.panel.attrs.indexOf(bean));
                            break;
                        }
                    }
                };
            } else {
                return;
            }
            if (StudioDialogManager.buildConfirmDialog(factory.panel.project)
                    .setText(msg)
                    .setCustomOkButtonText(MainResourceBundle.message(MainResourceBundle.Common.YES))
                    .setCustomCancelButtonText(MainResourceBundle.message(MainResourceBundle.Common.NO))
                    .build()
                    .showAndGet()) {
                action.accept(factory.panel.entity);
            }

        }
    }

    /**
     * Warns only when the previous parent was the project's default embeddable entity and differs
     * from the entity's current parent. The names returned by getEntityForAttributeEmbedded are
     * listed one per line after a leading line break; for example, two entities Order and Item
     * appear on two separate lines. An empty set shows no notification.
     */
    private void warningEmbeddable() {
        Entity prevParent = factory.panel.entityPrev.getParent();
        if (prevParent != null
                && !prevParent.equals(factory.panel.entity.getParent())
                && prevParent.equals(EntityDesignHelper.getDefaultEmbeddableEntity(factory.panel.studioProject))) {
            Set<Entity> entitiesForAttributePersistentEnum = EntityDesignHelper
                    .getEntityForAttributeEmbedded(factory.panel.getStudioProjectEntities(), factory.panel.entity);
            if (entitiesForAttributePersistentEnum.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("\n");
                for (Entity e : entitiesForAttributePersistentEnum) {
                    stringBuilder.append(e.getName()).append("\n");
                }

                CubaNotificationsManager.showNotification(null,
                        EntityResourceBundle.message("EntityPropertiesPanel.warningEmbeddable",
                        stringBuilder.toString()),
                        NotificationType.WARNING,
                        factory.panel.project);
            }
        }
    }


    /**
     * A hidden replaceParent is also reset to false, so a checked value cannot remain while the
     * option is unavailable.
     */
    private void initReplaceParent(Entity data) {
        boolean visible = data != null && canReplaceParent(data);
        factory.panel.form.setVisibleField("replaceParent", visible);
        if (!visible) {
            factory.panel.form.setPropertyValue("replaceParent", false);
        }
    }


    /**
     * True only for a parent that is not a mapped superclass, not embeddable, not marked
     * non-persistent and not among the project's own entities.
     */
    private boolean canReplaceParent(Entity parent) {
        return !parent.isMappedSuperclass() && !parent.isEmbeddable() && !factory.panel.getStudioProjectEntities().contains(parent) && !parent.isNonPersistent();
    }


    /**
     * An embeddable parent, or the project's default embeddable entity, makes the entity
     * embeddable. The entity is switched off as persistent, the table, inheritance and
     * mappedSuperclass fields are cleared, inheritanceType is hidden, and the five interface flags
     * are unchecked and locked. Otherwise, an entity that was embeddable is switched back to
     * persistent, and its inheritance fields are reinitialised and shown again; an entity that is
     * already persistent is left as it is.
     */
    private void checkEmbeddable(Entity parent) {
        List<String> fields = Arrays.asList("updatable", "creatable", "hasUuid", "versioned", "softDelete");
        if (parent.isEmbeddable() || parent.equals(EntityDesignHelper.getDefaultEmbeddableEntity(factory.panel.studioProject))) {
            factory.panel.form.setPropertyValue("embeddable", true);
            factory.panel.form.setPropertyValue("persistentEntity", false);
            disable("table");
            disable("inheritanceType");
            factory.panel.form.setPropertyValue("mappedSuperclass", false);
            factory.panel.form.setVisibleField("inheritanceType", false);
            for (String fqn : fields) {
                factory.panel.form.setPropertyValue(fqn, false);
                factory.panel.form.setEnabledField(fqn, false);
            }
            return;
        }
        if (!parent.isEmbeddable()
                && !parent.equals(EntityDesignHelper.getDefaultEmbeddableEntity(factory.panel.studioProject))
                && factory.panel.entity.isEmbeddable()) {
            factory.panel.form.setPropertyValue("embeddable", false);
            factory.panel.form.setPropertyValue("persistentEntity", true);
            factory.panel.initInheritanceFields();
            enable("inheritanceType");
            factory.panel.form.setVisibleField("inheritanceType", true);
        }
    }

    /**
     * Checkboxes are reset to false and other fields to null before the component is disabled, so
     * a disabled field keeps no stale value.
     */
    private void disable(String fqn) {
        JComponent component = factory.panel.form.getField(fqn);
        if (component instanceof JCheckBox) {
            factory.panel.form.setPropertyValue(fqn, false);
        } else {
            factory.panel.form.setPropertyValue(fqn, null);
        }
        component.setEnabled(false);
    }

    private void enable(String fqn) {
        factory.panel.form.setEnabledField(fqn, true);
        factory.panel.form.setVisibleField(fqn, true);
    }

    /**
     * The interface listener for the field is muted while values are set here, so these
     * programmatic updates do not re-enter it; it is unmuted at the end. The listener must already
     * be registered under fqn, which the factory does for the five interface checkboxes. If the
     * parent implements the interface, the box is checked and locked. If the parent is persistent
     * or has a persistent ancestor, the box is unchecked and locked. Otherwise the current value
     * is kept and the box stays editable, and manageSystemAttributes receives false in the first
     * case and the resulting value in the others.
     */
    private void checkInterface(Entity parentEntity, boolean interfaceImplemented, String fqn, EntityPropertiesPanel$EntityPropertiesForm nwForm) {
        EntityPropertiesPanel$InterfaceChangeListener interfaceChangeListener = factory.panel.interfaceChangeListenerMap.get(fqn);
        interfaceChangeListener.setEnabled(false);
        nwForm.setEnabledField(fqn, true);
        if (interfaceImplemented) {
            nwForm.setPropertyValue(fqn, true);
            nwForm.setEnabledField(fqn, false);
            factory.panel.manageSystemAttributes(interfaceChangeListener.getFqn(), false);
        } else {
            boolean value;
            if (parentEntity.isPersistentEntity() || EntityDesignHelper.getPersistentParent(parentEntity) != null) {
                nwForm.setEnabledField(fqn, false);
                value = false;
            } else {
                value = (Boolean) nwForm.getPropertyValue(fqn);
            }
            nwForm.setPropertyValue(fqn, value);
            factory.panel.manageSystemAttributes(interfaceChangeListener.getFqn(), Boolean.TRUE.equals(value));
        }
        interfaceChangeListener.setEnabled(true);
    }

    /**
     * Fires when the parent combo box popup closes; this is where a rejected choice is reported
     * and rolled back.
     */
    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        warningClashingAttributes();
    }

    /**
     * The message names the class of the parent currently set on the entity and the clashing
     * attribute, and the entity's parent is then set back to the saved previous parent. The saved
     * state is cleared in every case, so a later close does not repeat the warning.
     */
    private void warningClashingAttributes() {
        Entity newParent = factory.panel.entity.getParent();
        if (newParent != null
                && clashingAttr != null) {
            CubaNotificationsManager.showNotification(
                EntityResourceBundle.message("EntityPropertiesPanel.clashingAttributes.caption"),
                EntityResourceBundle.message("EntityPropertiesPanel.clashingAttributes.message",
                        newParent.getClassName(),
                        clashingAttr.getName()),
                NotificationType.WARNING,
                factory.panel.project);
            factory.panel.entity.setParent(savedPrevEntity);
        }
        savedPrevEntity = null;
        clashingAttr = null;
    }
}
