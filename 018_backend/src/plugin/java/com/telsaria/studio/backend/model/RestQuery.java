package com.telsaria.studio.backend.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named JPQL query on an entity that is exposed through the REST API, with its view, parameters
 * and the rest-queries config file it is read from (RestQueryXmlParser fills it from the file).
 */
public class RestQuery {

    private String name;
    private Entity entity;
    private View view;
    private String jpql;
    private List<Param> params = new ArrayList<>();

    private RestQueryConfig restQueryConfig;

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

    public RestQueryConfig getRestQueryConfig() {
        return restQueryConfig;
    }

    public void setRestQueryConfig(RestQueryConfig restQueryConfig) {
        this.restQueryConfig = restQueryConfig;
    }

    /**
     * Query parameter: its name and type.
     */
    public static class Param implements RestParam {

        private String name;
        private String type;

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
}
