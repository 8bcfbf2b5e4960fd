package com.telsaria.studio.backend.export.dto;

import com.telsaria.studio.common.model.RestQuery;

/**
 * A named query given to a front-end template by name, with its entity and view given by name as
 * in the exported model. Serialized reflectively, so each field name becomes a JSON key.
 */
public class RestQueryInfo {
    public String name;
    public String entity;
    public String view;

    public RestQueryInfo(RestQuery restQuery) {
        this.name = restQuery.getName();
        this.entity = restQuery.getEntity() != null ? restQuery.getEntity().getName() : null;
        this.view = restQuery.getView() != null ? restQuery.getView().getName() : null;
    }
}
