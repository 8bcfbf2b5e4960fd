/*
 * Tracked event for a QueryDef plus a modified flag that is fixed at construction and only read
 * afterwards.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.QueryDef;

public class ViewChangeRequest extends Tracked<QueryDef> {

    private boolean modified;

    public ViewChangeRequest(QueryDef data, Object source, boolean modified) {
        super(data, source);
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }
}
