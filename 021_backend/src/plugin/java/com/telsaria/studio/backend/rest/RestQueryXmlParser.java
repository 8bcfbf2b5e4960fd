/*
 * Turns REST query configuration XML into RestQuery model objects. parseQueries reads the config
 * document through IntelliJ's DOM layer as a Queries root. It builds one RestQuery per query item
 * through parseQuery and parseParam, then stamps the source config onto each result.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.dom.query.Param;
import com.telsaria.studio.backend.dom.query.Queries;
import com.telsaria.studio.backend.dom.query.QueryItem;
import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.RestQueryConfig;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

public class RestQueryXmlParser {

    /**
     * Resolved once from the project in the constructor and used for every DOM lookup of query
     * files.
     */
    private final DomManager domManager;

    public RestQueryXmlParser(Project project) {
        domManager = DomManager.getDomManager(project);
    }

    /**
     * Looked up as a project component, so callers share the instance the platform registered.
     */
    public static RestQueryXmlParser getInstance(Project project) {
        return project.getComponent(RestQueryXmlParser.class);
    }

    public Collection<RestQuery> parseQueries(RestQueryConfig config) {

        // Null when the document is not mapped to the Queries DOM description; that case yields an
        // empty list rather than an error.
        DomFileElement fileElement = domManager.getFileElement(config.getDocument(), Queries.class);
        if (fileElement == null) {
            return Collections.emptyList();
        }

        Queries rootElement = (Queries) fileElement.getRootElement();
        // The result keeps the order of query items in the XML. The config is attached after
        // parseQuery because the builder handed to the cache only sees the item.
        return rootElement.getQueries().stream()
                .map(this::parseQuery)
                .peek(query -> query.setRestQueryConfig(config))
                .collect(Collectors.toList());
    }

    private RestQuery parseQuery(QueryItem item) {
        // The RestQuery is built inside MetadataUtil.raPsiCached, keyed on the item's XML element.
        // requireNonNull throws a NullPointerException if the item has no backing XML element.
        return MetadataUtil.raPsiCached(Objects.requireNonNull(item.getXmlElement()), () -> {
            RestQuery query = new RestQuery();
            query.setEntity(item.getEntity().getValue());
            query.setView(item.getView().getValue());
            query.setJpql(item.getJpql().getValue());
            query.setName(item.getName().getValue());
            query.setParams(item.getParams().getParams()
                    .stream()
                    .map(this::parseParam)
                    .collect(Collectors.toList()));
            return query;
        });
    }

    /**
     * Copies the name and type attribute values as they are; either can be null when the attribute
     * is absent from the param element.
     */
    private RestQuery.Param parseParam(Param param) {
        RestQuery.Param restParam = new RestQuery.Param();
        restParam.setName(param.getName().getValue());
        restParam.setType(param.getType().getValue());
        return restParam;
    }
}
