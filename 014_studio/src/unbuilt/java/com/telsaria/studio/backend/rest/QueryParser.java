/*
 * Copies one query XML element into a RestQuery, overwriting name, entity, view, JPQL and
 * parameters so the same object can be parsed again on reload.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.RestQueryParam;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class QueryParser {

    public void parse(RestQuery query, Element queryElem) {
        query.setName(queryElem.getAttribute("name"));
        query.setEntityName(queryElem.getAttribute("entity"));
        query.setViewName(queryElem.getAttribute("view"));

        Element jpqlElem = DomUtil.getChild(queryElem, "jpql");

        // A missing jpql child sets the JPQL to null instead of keeping an earlier value.
        query.setJpql(jpqlElem == null ? null : DomUtil.getText(jpqlElem));

        // Clearing first keeps a re-parsed query from collecting duplicate parameters.
        query.getParams().clear();
        Element paramsElem = DomUtil.getChild(queryElem, "params");
        if (paramsElem != null) {
            // Each param element becomes one parameter, in document order.
            List<Element> paramElements = DomUtil.getChildren(paramsElem, "param");
            for (Element paramElem : paramElements) {
                RestQueryParam param = new RestQueryParam();
                param.setName(paramElem.getAttribute("name"));
                param.setType(paramElem.getAttribute("type"));
                query.getParams().add(param);
            }
        }
    }
}
