/*
 * Handles a change of the chosen parent entity in the entity properties form. valueChange hands
 * the new parent to applyParent, which shows warnings and then stores the parent on the editor and
 * on its draft. A null parent clears the parent name fields. Any other parent copies inherited
 * flags, the parent's names, and the replace-parent, table, embeddable and inheritance settings
 * into the form. Values are written both through the bound item and directly to form fields, with
 * read-only lifted around each write. The warnings compare against the draft's previous parent, so
 * they must run before the draft is overwritten.
 */
package com.telsaria.studio.ui.entityproperties;

import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.ParentEntityFinder;
import com.telsaria.studio.backend.entity.ParentLookupMode;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.datamodel.form.EntityFormListener;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

class ParentEntityChangeListener implements Property.ValueChangeListener {
    final EntityPropertiesPanel panel;
    /**
     * Bound item through which the parent name, embeddable, persistentEntity and mappedSuperclass
     * values are written; setFlagField also reads current values from it.
     */
    private Item item;

    ParentEntityChangeListener(EntityPropertiesPanel panel, Item item) {
        this.panel = panel;
        this.item = item;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        applyParent((Entity) event.getProperty().getValue());
    }

    private void applyParent(Entity parent) {
        // Read before any update, so the null-parent check uses the flag as it stood when the
        // change arrived.
        boolean baseMappedSuperclass = panel.editor.entity.isMappedSuperclass();

        // Both warning checks read the draft's previous parent, so they must come before the
        // draft's parent is replaced below.
        showEmbeddableWarning();

        checkBaseStringIdEntity(parent);

        panel.editor.updateParentEntity(parent);
        panel.editor.entityDraft.setParent(parent);
        // A null parent is accepted only for an entity that was a mapped superclass.
        if (parent == null) {
            if (! baseMappedSuperclass) {
                throw new IllegalStateException("Entity's superclass cannot be null");
            }
            FormHelper.setPropertyValue(item.getItemProperty("parentClassName"), null);
            FormHelper.setPropertyValue(item.getItemProperty("parentPackage"), null);
        } else {
            // Each flag the parent already enables is forced on and locked; otherwise setFlagField
            // decides from the parent's persistence.
            setFlagField(parent, parent.isUpdatableEx(), "updatable", panel.editor.form);
            setFlagField(parent, parent.isCreatableEx(), "creatable", panel.editor.form);
            setFlagField(parent, parent.isHasUuidEx(), "hasUuid", panel.editor.form);
            setFlagField(parent, parent.isVersionedEx(), "versioned", panel.editor.form);
            setFlagField(parent, parent.isSoftDeleteEx(), "softDelete", panel.editor.form);

            String parentClassName = parent.getClassName();
            FormHelper.setPropertyValue(item.getItemProperty("parentClassName"), parentClassName);
            FormHelper.setPropertyValue(item.getItemProperty("parentPackage"), parent.getPackageName());

            updateReplaceParent(parent);

            // A non-persistent parent resets the table section and ends here, skipping the
            // embeddable, inheritance, refresh and listener steps.
            if (updateTableFields(parent))
                return;

            updateEmbeddableFields(parent);

            updateInheritanceType(parent);

            // While editor.updating is set, the form is only synced: nothing is marked modified
            // and no listener is told.
            if (panel.editor.updating)
                return;

            if (panel.editor.entity.isEmbeddable()) {
                return;
            }
            panel.editor.markModified();
            panel.editor.refreshInheritance();
            panel.editor.refreshAttributes();
            panel.editor.refreshSystemFields();
            panel.editor.refreshSuperclassFields();

            // Listeners receive the new parent with a null second argument.
            for (Map.Entry<?, EntityFormListener> listener : panel.editor.formListeners.entrySet()) {
                listener.getValue().onParentChanged(parent, null);
            }
        }
    }

    /**
     * Walks up from the parent to the first ancestor with a non-blank table. If such an ancestor
     * exists, inheritance type is cleared and disabled; if none does, the field is enabled.
     * Example: the parent has a blank table and its own parent declares ORDERS, so the loop stops
     * at the grandparent and the field is emptied. Nothing happens when the project's base group
     * lacks inheritance support.
     */
    private void updateInheritanceType(Entity parent) {
        if (!ProjectGroupUtils.supportsInheritance(panel.editor.project.getBaseProjectsGroup()))
            return;

        // nearest ancestor that declares its own table
        Entity hasTableEntity = parent;
        while ((hasTableEntity != null && StringUtils.isBlank(hasTableEntity.getTable()))) {
            hasTableEntity = hasTableEntity.getParent();
        }
        ComboBox inheritanceTypeField = (ComboBox) panel.editor.form.getField("inheritanceType");
        if (hasTableEntity != null) {
            inheritanceTypeField.setEnabled(false);
            inheritanceTypeField.setValue(null);
        } else {
            inheritanceTypeField.setEnabled(true);
        }
    }

    /**
     * Acts only in STRING_ID lookup mode when the draft already holds a different previous parent.
     * It warns when moving onto the suggested string-id base while the entity has no id attribute,
     * and it warns when moving away from that base.
     */
    private void checkBaseStringIdEntity(Entity parent) {
        Entity basedOnParent = panel.editor.entityDraft.getParent();
        if (ParentEntityFinder.getLookupMode(panel.editor.entity) == ParentLookupMode.STRING_ID
                && basedOnParent != null
                && !basedOnParent.equals(parent)) {
            Entity parentSuggestion = ParentEntityFinder.findParent(ParentLookupMode.STRING_ID, panel.editor.project);

            if (parent != null && parent.equals(parentSuggestion) && EntityHelper.findIdAttribute(panel.editor.entity) == null) {
                panel.editor.dialogs.showWarning(panel.editor.messages.getMessage("EntityPropertiesPanel.warningBaseStringIdEntity"),
                        (ConfirmListener) null);
            }
            if (basedOnParent.equals(parentSuggestion)) {
                panel.editor.dialogs.showWarning(panel.editor.messages.getMessage("EntityPropertiesPanel.warningNotBaseStringIdEntity"),
                        (ConfirmListener) null);
            }
        }
    }

    /**
     * Warns only when the draft's previous parent differs from the entity's stored parent and is
     * the project's embeddable base, and only if some entity embeds this one.
     */
    private void showEmbeddableWarning() {
        Entity oldParent = panel.editor.entityDraft.getParent();
        if (oldParent == null
                || oldParent.equals(panel.editor.entity.getParent())) {
            return;
        }

        if (oldParent.equals(EntityHelper.getEmbeddableBase(panel.editor.project))) {
            Set<Entity> embeddingEntities = EntityHelper.findEmbeddingEntities(panel.editor.project.getEntities(), panel.editor.entity);
            if (embeddingEntities.size() > 0) {
                // The leading newline puts the first embedding entity's name on its own line; the
                // list is passed to the message's format placeholder.
                StringBuilder s = new StringBuilder("\n");
                for (Entity entity : embeddingEntities) {
                    s.append(entity.getName()).append("\n");
                }
                panel.editor.dialogs.showWarning(String.format(panel.editor.messages.getMessage("EntityPropertiesPanel.warningEmbeddable"), s.toString()),
                        (ConfirmListener) null);
            }
        }
    }

    /**
     * The replace-parent box is enabled only for a parent outside this project that is not a
     * mapped superclass, not embeddable and not non-persistent; in every other case it is disabled
     * and set to false.
     */
    private void updateReplaceParent(Entity parent) {
        boolean replaceable = parent != null && canReplaceParent(parent);

        panel.editor.setFieldEnabled(panel.editor.form.getField("replaceParent"), replaceable);
        if (!replaceable) {
            FormHelper.setPropertyValue(panel.editor.form.getField("replaceParent"), false);
        }
    }

    private boolean canReplaceParent(Entity parent) {
        return !parent.isMappedSuperclass() && !parent.isEmbeddable() && !panel.editor.project.getEntities().contains(parent) && !EntityHelper.isNonPersistent(parent);
    }

    /**
     * For a non-persistent parent, this clears and locks table and inheritance type, locks the
     * five flags plus mappedSuperclass at false, and marks the entity non-persistent. It then
     * returns true so applyParent stops. Otherwise, outside an update, it reopens inheritance type
     * as optional and marks the entity persistent.
     */
    private boolean updateTableFields(Entity parent) {
        Field tableField = panel.editor.form.getField("table");
        Field inheritanceTypeField = panel.editor.form.getField("inheritanceType");
        List<Field> mappedSuperclassFields = Arrays.asList(
                panel.editor.form.getField("updatable"),
                panel.editor.form.getField("creatable"),
                panel.editor.form.getField("hasUuid"),
                panel.editor.form.getField("versioned"),
                panel.editor.form.getField("softDelete"),
                panel.editor.form.getField("mappedSuperclass")
        );
        if (EntityHelper.isNonPersistent(parent)) {
            resetField(tableField);
            resetField(inheritanceTypeField);
            panel.editor.setFieldEnabled(inheritanceTypeField, false);

            for (Field flagField : mappedSuperclassFields) {
                // Read-only is lifted only for the write, so each flag ends up locked at false.
                flagField.setReadOnly(false);
                FormHelper.setPropertyValue(flagField, false);
                flagField.setReadOnly(true);
            }
            panel.editor.entity.setPersistentEntity(false);

            return true;
        } else if (!panel.editor.updating) {
            panel.editor.markModified();
            setFieldRequired(inheritanceTypeField, false);
            panel.editor.setFieldEnabled(inheritanceTypeField, true);
            panel.editor.entity.setPersistentEntity(true);
        }

        return false;
    }

    /**
     * A parent that is embeddable or is the project's embeddable base makes this entity embeddable
     * and non-persistent. It clears table, inheritance type and mappedSuperclass and locks the
     * five flags at false. Switching to an ordinary parent while the entity is still embeddable
     * restores persistence and reopens inheritance type; otherwise nothing changes.
     */
    private void updateEmbeddableFields(Entity parent) {
        Field tableField = panel.editor.form.getField("table");
        Field inheritanceTypeField = panel.editor.form.getField("inheritanceType");
        List<Field> mappedSuperclassFields = Arrays.asList(
                panel.editor.form.getField("updatable"),
                panel.editor.form.getField("creatable"),
                panel.editor.form.getField("hasUuid"),
                panel.editor.form.getField("versioned"),
                panel.editor.form.getField("softDelete")
        );
        if (parent.isEmbeddable() || parent.equals(EntityHelper.getEmbeddableBase(panel.editor.project))) {
            FormHelper.setPropertyValue(item.getItemProperty("embeddable"), true);
            FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), false);

            resetField(tableField);
            resetField(inheritanceTypeField);
            FormHelper.setPropertyValue(item.getItemProperty("mappedSuperclass"), false);
            panel.editor.setFieldEnabled(inheritanceTypeField, false);

            for (Field flagField : mappedSuperclassFields) {
                flagField.setReadOnly(false);
                FormHelper.setPropertyValue(flagField, false);
                flagField.setReadOnly(true);
            }

        } else if (!parent.isEmbeddable() && !parent.equals(EntityHelper.getEmbeddableBase(panel.editor.project))
                && panel.editor.entity.isEmbeddable()) {
            FormHelper.setPropertyValue(item.getItemProperty("embeddable"), false);
            FormHelper.setPropertyValue(item.getItemProperty("persistentEntity"), true);
            panel.editor.markModified();
            setFieldRequired(inheritanceTypeField, false);
            panel.editor.setFieldEnabled(inheritanceTypeField, true);
        }
    }

    /**
     * Ignores null. It unlocks the field, drops required, empties it (false for a checkbox, null
     * otherwise), commits that value to the data source, and relocks it.
     */
    private void resetField(Field field) {
        if (field != null) {
            field.setReadOnly(false);
            field.setRequired(false);
            if (field instanceof CheckBox) {
                FormHelper.setPropertyValue(field, false);
            } else {
                FormHelper.setPropertyValue(field, null);
            }
            field.commit();
            field.setReadOnly(true);
        }
    }

    /**
     * Besides setting required, this also unlocks and enables the field; a null field is ignored.
     */
    private void setFieldRequired(Field field, boolean required) {
        if (field != null) {
            field.setReadOnly(false);
            field.setRequired(required);
            panel.editor.setFieldEnabled(field, true);
        }
    }

    /**
     * A flag the parent enables is set true and locked. When the parent does not enable it, a
     * non-persistent parent with no persistent ancestor leaves the field editable, holding the
     * item's current value; any other parent forces it false and locked. Example: a persistent
     * parent with isVersionedEx false leaves versioned false and read-only.
     */
    private void setFlagField(Entity parent, boolean condition, Object fieldName, Form form) {
        Field field = form.getField(fieldName);
        field.setReadOnly(false);
        if (condition) {
            FormHelper.setPropertyValue(field, true);
            field.setReadOnly(true);
        } else {
            if (!parent.isPersistentEntity() && EntityHelper.findPersistentParent(parent) == null) {
                FormHelper.setPropertyValue(field, item.getItemProperty(fieldName).getValue());
            } else {
                FormHelper.setPropertyValue(field, false);
                field.setReadOnly(true);
            }
        }
    }
}
