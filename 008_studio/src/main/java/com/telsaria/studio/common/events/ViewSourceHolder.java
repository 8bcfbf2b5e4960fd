/*
 * Pairs a QueryDef with its sender; the QueryDef can be replaced through setView, but the source
 * stays as constructed.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.QueryDef;

public class ViewSourceHolder {

    private QueryDef view;

    private Object source;

    public ViewSourceHolder(QueryDef view, Object source) {
        this.view = view;
        this.source = source;
    }

    public QueryDef getView() {
        return view;
    }

    public void setView(QueryDef view) {
        this.view = view;
    }

    public Object getSource() {
        return source;
    }
}
