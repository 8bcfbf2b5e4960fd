/*
 * Pairs a View with an arbitrary payload; the view can be replaced through its setter, while the
 * payload stays as constructed.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.View;

public class ViewPayloadHolder {

    private View view;

    private Object payload;

    public ViewPayloadHolder(View view, Object payload) {
        this.view = view;
        this.payload = payload;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Object getPayload() {
        return payload;
    }
}
