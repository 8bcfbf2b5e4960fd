/*
 * Converts a REST query between its model object and a query XML element in both directions, using
 * the project to resolve entity and view names and to print XML. attributesToXml edits the query's
 * stored XML in place when there is one, so content it does not manage is kept, and syncs params
 * through updateParam and createParam. elementToAttribute reads an element back, resolving entity
 * and view with findEntity and findView and rebuilding the params list.
 */
package com.telsaria.studio.backend.rest;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.View;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RestQueryXmlParser {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;

    public RestQueryXmlParser(Project project) {
        this.project = project;
    }

    public void attributesToXml(RestQuery restQuery) {
        Element rootEl;
        // An empty or null stored XML starts a new query document; otherwise the existing root is
        // edited, and the whole root is printed back into the model at the end.
        if (!Strings.isNullOrEmpty(restQuery.getXml())) {
            Document document = StudioXml.parse(restQuery.getXml());
            rootEl = document.getDocumentElement();
        } else {
            rootEl = DomUtil.newDocument("query");
        }
        StudioXml.setAttribute(rootEl, "name", restQuery.getName());
        if (restQuery.getEntity() != null) {
            StudioXml.setAttribute(rootEl, "entity", restQuery.getEntity().getName());
        }
        if (restQuery.getView() != null) {
            StudioXml.setAttribute(rootEl, "view", restQuery.getView().getName());
        }

        Element jpqlElem = DomUtil.getChild(rootEl, "jpql");
        if (jpqlElem == null) {
            jpqlElem = DomUtil.appendChild(rootEl, "jpql");
        } else {
            // Trimming and then removing the first child lets the CDATA section appended below
            // replace the previous JPQL instead of following it.
            DomUtil.trimTextRecursive(jpqlElem);
            Node oldText = jpqlElem.getFirstChild();
            if (oldText != null) {
                jpqlElem.removeChild(oldText);
            }
        }
        CDATASection queryTextNode = jpqlElem.getOwnerDocument().createCDATASection(restQuery.getJpql());
        jpqlElem.appendChild(queryTextNode);

        // Holds model params already matched to an existing element, so the second loop appends
        // elements only for params new to the XML. Example: XML has a and b, model has b and c: a
        // is removed, b is rewritten, c is appended.
        Set<RestQuery.Param> checked = new HashSet<>();
        Element paramsEl = DomUtil.getChild(rootEl, "params");
        if (paramsEl == null) {
            paramsEl = DomUtil.appendChild(rootEl, "params");
        }
        for (Element paramEl : DomUtil.getChildren(paramsEl, "param")) {
            String name = paramEl.getAttribute("name");
            RestQuery.Param param = restQuery.getParam(name);
            updateParam(param, paramEl);
            checked.add(param);
        }
        for (RestQuery.Param param : restQuery.getParams()) {
            if (checked.contains(param))
                continue;
            createParam(param, paramsEl);
        }

        restQuery.setXml(StudioXml.print(rootEl, project));
    }

    private void updateParam(RestQuery.Param param, Element paramEl) {
        // A null param means the XML names a param the model lacks, so its element is deleted
        // instead of updated.
        if (param == null) {
            paramEl.getParentNode().removeChild(paramEl);
            return;
        }
        paramEl.setAttribute("name", param.getName());
        StudioXml.setAttribute(paramEl, "type", param.getType());
    }

    private void createParam(RestQuery.Param param, Element paramsEl) {
        Element paramEl = DomUtil.appendChild(paramsEl, "param");
        updateParam(param, paramEl);
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so absent names and param
     * types arrive as empty strings, not null.
     */
    public void elementToAttribute(RestQuery restQuery, Element queryElem) {
        String queryName = queryElem.getAttribute("name");
        restQuery.setName(queryName);
        Entity entity = findEntity(queryElem.getAttribute("entity"), queryName);
        restQuery.setEntity(entity);
        restQuery.setView(findView(queryElem.getAttribute("view"), entity, queryName));

        Element jpqlElem = DomUtil.getChild(queryElem, "jpql");
        restQuery.setJpql(getJpqlTextContent(jpqlElem));

        // Clearing first leaves params equal to the param elements, in document order.
        restQuery.getParams().clear();
        Element paramsElem = DomUtil.getChild(queryElem, "params");
        if (paramsElem != null) {
            for (Element paramElem : DomUtil.getChildren(paramsElem, "param")) {
                RestQuery.Param param = new RestQuery.Param();
                param.setName(paramElem.getAttribute("name"));
                param.setType(paramElem.getAttribute("type"));
                restQuery.getParams().add(param);
            }
        }
    }

    @Nullable
    private String getJpqlTextContent(@Nullable Element jpqlElem) {
        if (jpqlElem == null)
            return null;
        DomUtil.trimTextRecursive(jpqlElem);
        return DomUtil.getText(jpqlElem);
    }

    /**
     * Exact, case-sensitive match that skips unnamed entities; the first match wins, and no match
     * gives null and a warning.
     */
    private Entity findEntity(String entityName, String queryName) {
        Entity entity = project.getEntities().stream()
                .filter(e -> e.getName() != null && e.getName().equals(entityName))
                .findFirst()
                .orElse(null);
        if (entity == null) {
            log.warn("Can't find entity {} for query '{}'", entityName, queryName);
        }
        return entity;
    }

    private View findView(String viewName, @Nullable Entity entity, String queryName) {
        View view = null;
        // With no entity there is no lookup, so a query whose entity is missing logs this warning
        // too.
        if (entity != null) {
            view = entity.getView(viewName);
        }
        if (view == null) {
            log.warn("Can't find view {} for query '{}'", viewName, queryName);
        }
        return view;
    }
}
