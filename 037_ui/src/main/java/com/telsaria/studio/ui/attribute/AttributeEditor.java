package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Window;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Edits the attributes of an entity in a dialog of its own. Edits are made on copies, kept in the
 * cache under the name of the attribute each copies, and reach the entity only when applied.
 */
public class AttributeEditor {

    final Entity entity;
    final Cache cache = new Cache();
    final Dialog dialog = new Dialog();
    /**
     * The attribute open in the editor, as the entity holds it.
     */
    EntityAttribute attribute;
    /**
     * The attribute to open once the open one's changes are answered for.
     */
    EntityAttribute pendingAttribute;
    private final ListSelect attributeList = new ListSelect();
    private boolean modified;

    public AttributeEditor(Entity entity) {
        this.entity = entity;
        attributeList.setNullSelectionAllowed(false);
        dialog.setContent(attributeList);
    }

    /**
     * The edited copy of the open attribute, made on first use.
     */
    EntityAttribute getEditedAttribute() {
        return cache.getEntries().computeIfAbsent(attribute.getName(), name -> new EntityAttribute(attribute));
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Each edited copy replaces its attribute in the entity; the cache is emptied.
     */
    void applyChanges() {
        Map<String, EntityAttribute> entries = cache.getEntries();
        for (Map.Entry<String, EntityAttribute> entry : entries.entrySet()) {
            EntityAttribute original = entity.getAttribute(entry.getKey());
            Collections.replaceAll(entity.getAttributes(), original, entry.getValue());
            if (original == attribute) {
                attribute = entry.getValue();
            }
        }
        if (!entries.isEmpty()) {
            setModified(true);
        }
        entries.clear();
        refresh();
    }

    /**
     * Drops every edited copy; the entity keeps its attributes as they were.
     */
    void discardChanges() {
        cache.getEntries().clear();
        refresh();
    }

    /**
     * Opens the attribute in the editor; its edited copy is kept in copies (the cache's entries).
     */
    void openAttribute(EntityAttribute attribute, Map<String, EntityAttribute> copies) {
        this.attribute = attribute;
        pendingAttribute = null;
        copies.computeIfAbsent(attribute.getName(), name -> new EntityAttribute(attribute));
        refresh();
    }

    /**
     * Lists the entity's attributes again.
     */
    void refreshAttributes() {
        attributeList.removeAllItems();
        for (EntityAttribute attr : entity.getAttributes()) {
            attributeList.addItem(attr);
        }
    }

    void refresh() {
        refreshAttributes();
        attributeList.select(attribute);
    }

    /**
     * Edited copies by the name of the attribute each copies.
     */
    static class Cache {
        private final Map<String, EntityAttribute> entries = new LinkedHashMap<>();

        Map<String, EntityAttribute> getEntries() {
            return entries;
        }
    }

    /**
     * The editor's window.
     */
    static class Dialog extends Window {
        /**
         * Whether the editor's changes were applied when the window closed.
         */
        boolean applied;

        void close(boolean applied) {
            this.applied = applied;
            close();
        }
    }
}
