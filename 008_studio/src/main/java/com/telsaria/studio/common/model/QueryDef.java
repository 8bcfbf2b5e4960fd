/*
 * Models a named query bound to an entity, with a view, JPQL text, REST settings, raw XML and an
 * ordered parameter list. Its reference qualifies the name with the entity's fully qualified name
 * when one exists. copyFrom copies every field, so the result equals the source.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class QueryDef implements Referenceable {

    public static final String NAME = "name";

    public static final String ENTITY = "entity";

    public static final String VIEW = "view";

    public static final String JPQL = "jpql";

    public static final String REST_QUERY_CONFIG = "restQueryConfig";

    private String name;

    private Entity entity;

    private View view;

    private String jpql;

    private RestQueryConfig restQueryConfig;

    private String xml;

    /**
     * getParams returns this list as is, so callers can add parameters directly; setParams
     * replaces the list object itself.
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
        // Returns the first param whose name equals the argument, null-safe on both sides. A null
        // argument matches a param whose name is null, and no match yields null.
        return params.stream().filter(param -> ObjectUtils.equals(param.getName(), name)).findFirst().orElse(null);
    }

    public void setParams(List<QueryParam> params) {
        this.params = params;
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

    @Override
    public String getReference() {
        // With entity FQN com.acme.Order and name byDate the result is com.acme.Order.byDate. With
        // no entity or an empty FQN it is the bare name, which may be null.
        return entity != null && !Strings.isNullOrEmpty(entity.getFqn()) ?
                entity.getFqn() + '.' + name :
                name;
    }

    /**
     * Entity, view and REST config are shared with other. Only the params list is new, and it
     * holds the same QueryParam objects.
     */
    public QueryDef copyFrom(QueryDef other) {
        this.setName(other.getName());
        this.setEntity(other.getEntity());
        this.setView(other.getView());
        this.setJpql(other.getJpql());
        this.setRestQueryConfig(other.getRestQueryConfig());
        this.setXml(other.getXml());
        this.setParams(new ArrayList<>(other.getParams()));
        return this;
    }

    @Override
    public String toString() {
        // A blank or null name shows as unnamed instead of as an empty label.
        if (StringUtils.isBlank(name))
            return "unnamed";

        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryDef that = (QueryDef) o;
        // All seven fields take part. QueryParam does not override equals, so params compare by
        // element identity.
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
        return Objects.hash(name, entity, view, jpql, restQueryConfig, xml, params);
    }
}
