/*
 * Mutable name and type pair for a query parameter. It keeps Object's equals, so two instances
 * with the same name and type are still unequal.
 */
package com.telsaria.studio.common.model;

public class QueryParam implements NamedTyped {

    public static final String NAME_KEY = "name";
    public static final String TYPE_KEY = "type";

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
