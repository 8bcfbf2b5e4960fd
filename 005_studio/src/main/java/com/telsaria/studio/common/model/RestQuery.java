/*
 * Models a query exposed through REST and moves its state between instances: setters and copyFrom
 * fill the fields, getParam searches the params list by name, and getReference combines the
 * entity's FQN with the query name into one identifier. copyFrom keeps this object's own params
 * list and refills it with fresh Param copies, while entity, view, config and xml are taken over
 * as they are. Param has its own copyFrom and value equality over name and type, which the params
 * copying relies on.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * A named JPQL query on an entity that is exposed through the REST API, with its view, parameters
 * and the rest-queries config file it is defined in. The string constants are property names,
 * not values.
 */
public class RestQuery implements SourceFile {

    public static final String NAME = "name";
    public static final String ENTITY = "entity";
    public static final String VIEW = "view";
    public static final String JPQL = "jpql";
    public static final String PARAMS = "params";
    public static final String REST_QUERY_CONFIG = "restQueryConfig";

    private String name;
    private Entity entity;
    private View view;
    private String jpql;
    /**
     * Starts empty rather than null, so getParam and copyFrom can iterate it at once; setParams
     * stores the given list itself, so a later copyFrom clears and refills that caller's list.
     */
    private List<Param> params = new ArrayList<>();

    private RestQueryConfig restQueryConfig;

    /**
     * Unlike the other fields, xml has no property-name constant above.
     */
    private String xml;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public String getJpql() {
        return jpql;
    }

    public void setJpql(String jpql) {
        this.jpql = jpql;
    }

    public List<Param> getParams() {
        return params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    /**
     * Returns the first parameter with the given name, or null.
     */
    @Nullable
    public Param getParam(String name) {
        // Scans in list order, so with duplicate names the earlier param wins; a null name matches
        // a param whose name is null, since Objects.equals treats two nulls as equal.
        return params.stream().filter(p -> Objects.equals(p.getName(), name)).findFirst().orElse(null);
    }

    public RestQueryConfig getRestQueryConfig() {
        return restQueryConfig;
    }

    public void setRestQueryConfig(RestQueryConfig restQueryConfig) {
        this.restQueryConfig = restQueryConfig;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    /**
     * For example, entity FQN "com.x.Order" and name "byDate" give "com.x.Order.byDate". With no
     * entity the result is the name alone.
     */
    @Override
    public String getReference() {
        // A null name with an entity still concatenates, e.g. "com.x.Order" and null give
        // "com.x.Order.null"; an entity with an empty FQN is treated like no entity.
        return (entity == null || Strings.isNullOrEmpty(entity.getFqn()))
                ? name
                : entity.getFqn() + "." + name;
    }

    /**
     * Params are deep-copied into the existing list; entity, view and restQueryConfig are shared.
     */
    public RestQuery copyFrom(RestQuery other) {
        this.name = other.getName();
        this.entity = other.getEntity();
        this.view = other.getView();
        this.jpql = other.getJpql();
        this.restQueryConfig = other.getRestQueryConfig();
        this.xml = other.getXml();

        // Clearing first means repeated copyFrom calls replace the params rather than append to
        // them.
        params.clear();
        for (Param otherParam : other.getParams()) {
            params.add(new Param().copyFrom(otherParam));
        }
        return this;
    }

    @Override
    public String toString() {
        // isBlank covers null, empty and whitespace-only names, so "  " displays as "unnamed".
        if (StringUtils.isBlank(name)) {
            return "unnamed";
        }
        return name;
    }

    /**
     * Query parameter: its name and type.
     */
    public static class Param implements RestParam {
        public static final String NAME = "name";
        public static final String TYPE = "type";

        private String name;
        private String type;

        public Param() {
        }

        public Param(String name, String type) {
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

        public Param copyFrom(Param other) {
            this.name = other.getName();
            this.type = other.getType();
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Param param = (Param) o;
            // Both name and type take part, unlike RestMethodParam, whose equality uses the name
            // alone; hashCode below hashes the same two fields so equal params hash alike.
            return Objects.equals(name, param.name) &&
                    Objects.equals(type, param.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type);
        }
    }
}
