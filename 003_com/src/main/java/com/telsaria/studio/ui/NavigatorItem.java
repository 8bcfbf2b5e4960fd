/*
 * Base for tree entries that pair a source file with its category node; subclasses may refuse
 * copying or removal, and identity rests on the file alone.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.ui.container2.CategoryNode;

/**
 * Encapsulates an entry to be navigated in the app, holds reference to the corresponding model descriptor.
 */
public abstract class NavigatorItem {
    protected SourceFile entity;
    protected CategoryNode descriptor;

    protected NavigatorItem(SourceFile entity, CategoryNode descriptor) {
        this.entity = entity;
        this.descriptor = descriptor;
    }

    public SourceFile getEntity() {
        return entity;
    }

    public CategoryNode getDescriptor() {
        return descriptor;
    }

    /**
     * The caption is empty when there is no category node.
     */
    public String getCaption() {
        return descriptor != null ? descriptor.getPath() : "";
    }

    public boolean canCopy() {
        return true;
    }

    public boolean canRemove() {
        return true;
    }

    /**
     * Items of the same class with equal files are equal even when their nodes differ; hashCode
     * uses only the file to stay consistent, and two null files count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NavigatorItem that = (NavigatorItem) o;

        if (entity != null ? !entity.equals(that.entity) : that.entity != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return entity != null ? entity.hashCode() : 0;
    }
}
