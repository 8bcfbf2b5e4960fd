/*
 * Mutable box for one QueryDef, held in the view field; setView swaps it.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.QueryDef;

public class ModelViewHolder {

    private QueryDef view;

    public ModelViewHolder(final QueryDef view) {
        this.view = view;
    }

    public QueryDef getView() {
        return view;
    }

    public void setView(final QueryDef view) {
        this.view = view;
    }
}
