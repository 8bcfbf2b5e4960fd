/*
 * Holds a set of project option flags and a few text values as plain mutable fields. Each field is
 * read and written through its own getter and setter, with no validation, side effects or links
 * between fields, so setters can be called in any order.
 */
package com.telsaria.studio.backend.m;

import com.telsaria.studio.common.model.AccessLevel;

import javax.annotation.Nullable;

public final class ProjectOptions {
    /**
     * Only active, autoSave and debug get explicit initial values. autoSave starts true, so a
     * fresh instance reports auto-save on until setAutoSave(false) is called.
     */
    private boolean active = false;
    private boolean autoSave = true;
    private boolean debug = false;

    /**
     * The remaining flags start false and the object fields start null by Java default. A new
     * instance therefore reads false or null for them until a setter runs.
     */
    private boolean treeExpanded;
    private boolean visible;
    private boolean enabled;
    private boolean readOnly;
    private boolean modified;
    /**
     * Boxed so that null can mean no timeout is set. getTimeout returns it unchanged and
     * setTimeout accepts null to clear it.
     */
    private Integer timeout;

    private String title;
    private String description;
    /**
     * Typed as AccessLevel; the getter and setter pass the value through as is, null included.
     */
    private AccessLevel dataSource;
    private boolean locked;
    private boolean hidden;
    private boolean selected;
    private String label;
    private boolean required;
    private boolean sorted;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isTreeExpanded() {
        return treeExpanded;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Nullable because the field has no initial value and the setter does not reject null.
     */
    @Nullable
    public Integer getTimeout() {
        return timeout;
    }

    public void setTreeExpanded(boolean treeExpanded) {
        this.treeExpanded = treeExpanded;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AccessLevel getDataSource() {
        return dataSource;
    }

    public void setDataSource(AccessLevel dataSource) {
        this.dataSource = dataSource;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isSorted() {
        return sorted;
    }

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
