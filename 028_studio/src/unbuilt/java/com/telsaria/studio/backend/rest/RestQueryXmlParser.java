/*
 * Converts a queries XML config into RestQuery model objects through the IntelliJ DOM API.
 * parseQueries gets the Queries root of the config's document, turns each query item into a
 * RestQuery with parseQuery and tags each result with its source config. parseQuery goes through
 * MetadataUtil.raPsiCached keyed on the item's XML element, and parseParam copies each parameter's
 * name and type.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.dom.query.Param;
import com.telsaria.studio.backend.dom.query.Queries;
import com.telsaria.studio.backend.dom.query.QueryItem;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.RestQueryConfig;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.psi.xml.XmlElement;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

public class RestQueryXmlParser {
    private final DomManager domManager;

    public RestQueryXmlParser(DomManager domManager) {
        this.domManager = domManager;
    }

    public Collection<RestQuery> parseQueries(RestQueryConfig config) {
        DomFileElement<Queries> queriesDomElement = domManager.getFileElement(
                config.getDocument(), Queries.class);
        // A null result means the document is not a Queries DOM file, and then no queries are
        // returned.
        if(queriesDomElement == null) {
            return Collections.emptyList();
        }
        // The config is attached after parseQuery returns, so parseQuery does not depend on which
        // config the item came from.
        return queriesDomElement.getRootElement().getQueries().stream()
                .map(this::parseQuery)
                .peek(q -> q.setRestQueryConfig(config))
                .collect(Collectors.toList());
    }


    private RestQuery parseQuery(QueryItem queryItem) {
        XmlElement xmlElement = queryItem.getXmlElement();
        // requireNonNull throws if the query item has no XML element. The entity and view values
        // are cast to the model types Entity and View.
        return MetadataUtil.raPsiCached(Objects.requireNonNull(xmlElement), () -> {
            RestQuery restQuery = new RestQuery();
            restQuery.setEntity((Entity) queryItem.getEntity().getValue());
            restQuery.setView((View) queryItem.getView().getValue());
            restQuery.setJpql(queryItem.getJpql().getValue());
            restQuery.setName(queryItem.getName().getValue());

            restQuery.setParams(queryItem.getParams().getParams().stream()
                    .map(this::parseParam)
                    .collect(Collectors.toList())
            );
            return restQuery;
        });
    }

    private RestQuery.Param parseParam(Param param) {
        // Name and type are taken from the DOM values as they are; they are not checked here.
        RestQuery.Param restParam = new RestQuery.Param();
        restParam.setName(param.getName().getValue());
        restParam.setType(param.getType().getValue());
        return restParam;
    }
}
