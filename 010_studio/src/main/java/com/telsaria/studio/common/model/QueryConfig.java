/*
 * Describes a named query: the entity it belongs to, a view, JPQL text, parameters, a REST query
 * configuration file and raw XML. Its reference joins the entity's fully qualified name and the
 * query name. copyFrom duplicates the parameter list but not its elements, and equality covers
 * every field.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class QueryConfig implements Referenceable {

    public static final String NAME_KEY = "name";
    public static final String ENTITY_KEY = "entity";
    public static final String VIEW_KEY = "view";
    public static final String JPQL_KEY = "jpql";
    public static final String PARAMS_KEY = "params";
    public static final String REST_QUERY_CONFIG_KEY = "restQueryConfig";

    private String name;
    private Entity entity;
    private View view;
    private String jpql;
    private ModuleXmlFile restQueryConfig;
    private String xml;
    /**
     * Starts as an empty list, so a new config has no parameters rather than null.
     */
    private List<QueryParam> params = new ArrayList<>();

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

    public List<QueryParam> getParams() {
        return params;
    }

    @Nullable
    public QueryParam findParam(String name) {
        // Returns the first parameter whose name equals the given one, null-safe on both sides, or
        // null when none matches.
        return params.stream().filter(p -> ObjectUtils.equals(p.getName(), name)).findFirst().orElse(null);
    }

    public void setParams(List<QueryParam> params) {
        this.params = params;
    }

    public ModuleXmlFile getRestQueryConfig() {
        return restQueryConfig;
    }

    public void setRestQueryConfig(ModuleXmlFile restQueryConfig) {
        this.restQueryConfig = restQueryConfig;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    @Override
    public String getReference() {
        // With entity "com.acme.Order" and name "byDate", the reference is
        // "com.acme.Order.byDate". Without an entity, or when the entity name is empty, it is just
        // the query name.
        return (entity == null || Strings.isNullOrEmpty(entity.getFqn()))
                ? name
                : entity.getFqn() + "." + name;
    }

    public QueryConfig copyFrom(QueryConfig other) {
        setName(other.getName());
        setEntity(other.getEntity());
        setView(other.getView());
        setJpql(other.getJpql());
        setRestQueryConfig(other.getRestQueryConfig());
        setXml(other.getXml());
        // A new list is made, so adding or removing parameters on the copy leaves the source
        // alone. The QueryParam objects themselves, along with the entity, view and REST config,
        // are shared.
        setParams(new ArrayList<>(other.getParams()));
        return this;
    }

    @Override
    public String toString() {
        if (StringUtils.isBlank(name)) {
            return "unnamed";
        }
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryConfig that = (QueryConfig) o;
        // Parameter lists are compared element by element, and QueryParam does not override
        // equals. They match only when they hold the same objects, as they do right after
        // copyFrom.
        return Objects.equals(name, that.name) &&
                Objects.equals(entity, that.entity) &&
                Objects.equals(view, that.view) &&
                Objects.equals(jpql, that.jpql) &&
                Objects.equals(restQueryConfig, that.restQueryConfig) &&
                Objects.equals(xml, that.xml) &&
                Objects.equals(params, that.params);
    }

    @Override
    public int hashCode() {
        // All fields are mutable and hashed, so a config changed after being put in a hash set or
        // map is no longer found there.
        return Objects.hash(name, entity, view, jpql, restQueryConfig, xml, params);
    }
}
