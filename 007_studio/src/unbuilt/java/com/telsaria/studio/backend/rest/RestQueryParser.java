/*
 * Copies one query element's name, entity, view, JPQL text and params into a RestQuery,
 * overwriting what it held so that reloads can reuse the object.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.RestQueryParam;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class RestQueryParser {

    public void parseQuery(RestQuery query, Element rqElem) {
        // Missing attributes come back from the DOM as empty strings, not null.
        query.setName(rqElem.getAttribute("name"));
        query.setEntityName(rqElem.getAttribute("entity"));
        query.setViewName(rqElem.getAttribute("view"));

        Element jpqlElem = DomUtil.getChild(rqElem, "jpql");
        // Without a jpql child, the JPQL is set to null.
        query.setJpql(jpqlElem == null ? null : DomUtil.getText(jpqlElem));

        // Params are cleared first so that reparsing replaces them instead of duplicating them.
        query.getParams().clear();

        Element paramsElem = DomUtil.getChild(rqElem, "params");
        if (paramsElem != null) {
            List<Element> paramElements = DomUtil.getChildren(paramsElem, "param");
            for (Element paramElement : paramElements) {
                RestQueryParam param = new RestQueryParam();
                param.setName(paramElement.getAttribute("name"));
                param.setType(paramElement.getAttribute("type"));

                query.getParams().add(param);
            }
        }
    }
}
