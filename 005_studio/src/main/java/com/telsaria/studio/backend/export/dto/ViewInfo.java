package com.telsaria.studio.backend.export.dto;

import com.telsaria.studio.common.model.View;

/**
 * A view given to a front-end template by name, with its entity given by name as in the exported
 * model. Serialized reflectively, so each field name becomes a JSON key.
 */
public class ViewInfo {
    public String name;
    public String entity;

    public ViewInfo(View view) {
        this.name = view.getName();
        this.entity = view.getEntity() != null ? view.getEntity().getName() : null;
    }
}
