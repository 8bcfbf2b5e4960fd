/*
 * Holds a query parameter's name and type as a plain mutable pair, with an empty constructor for
 * filling it through setters.
 */
package com.telsaria.studio.common.model;

/**
 * equals is not overridden, so two params with the same fields are still distinct in lists and
 * sets.
 */
public class QueryParam implements RestParam {

    public static final String NAME = "name";

    public static final String TYPE = "type";

    private String name;

    private String type;

    public QueryParam() {
    }

    public QueryParam(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
