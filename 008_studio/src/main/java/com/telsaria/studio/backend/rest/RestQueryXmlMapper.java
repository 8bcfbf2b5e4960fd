/*
 * Converts REST query definitions to and from their XML form. updateXml rebuilds a definition's
 * stored XML text from its fields and keeps any other content the stored element already had.
 * readQuery fills a definition from a parsed query element and resolves the entity and view names
 * against the project given to the constructor. The loaders call readQuery when a config file is
 * read and updateXml before a definition is written back.
 */
package com.telsaria.studio.backend.rest;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.QueryDef;
import com.telsaria.studio.common.model.QueryParam;
import com.telsaria.studio.common.model.View;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RestQueryXmlMapper {

    private Logger log = LoggerFactory.getLogger(getClass());
    private Project project;

    public RestQueryXmlMapper(Project project) {
        this.project = project;
    }

    /**
     * When the definition already has XML, that text is the starting point, so attributes and
     * elements not handled here survive; otherwise a new document with a query root is used. The
     * entity and view must be non-null because their names are read without a check.
     */
    public void updateXml(QueryDef queryDef) {
        Element parent;

        if (!Strings.isNullOrEmpty(queryDef.getXml())) {
            Document document = StudioXml.parse(queryDef.getXml());
            parent = document.getDocumentElement();
        } else {
            parent = DomUtil.newDocument("query");
        }

        StudioXml.setAttribute(parent, "name", queryDef.getName());
        StudioXml.setAttribute(parent, "entity", queryDef.getEntity().getName());
        StudioXml.setAttribute(parent, "view", queryDef.getView().getName());

        // An existing jpql element is emptied and reused, so its place among the root's children
        // does not change.
        Element jpqlEl = DomUtil.getChild(parent, "jpql");

        if (jpqlEl == null) {
            jpqlEl = DomUtil.appendChild(parent, "jpql");
        } else {
            // Text is trimmed first; then all children are removed before the new JPQL is
            // appended.
            DomUtil.trimTextRecursive(jpqlEl);
            while (jpqlEl.getFirstChild() != null) {
                jpqlEl.removeChild(jpqlEl.getFirstChild());
            }
        }

        // The JPQL goes into a CDATA section, so characters such as < and & in the query need no
        // escaping.
        jpqlEl.appendChild(jpqlEl.getOwnerDocument().createCDATASection(queryDef.getJpql()));

        // Holds the params that already matched an element, so the second loop appends only the
        // params that still have no element.
        Set<QueryParam> processedParams = new HashSet<>();

        Element paramsEl = DomUtil.getChild(parent, "params");

        if (paramsEl == null) {
            paramsEl = DomUtil.appendChild(parent, "params");
        }

        // existing param elements are updated, or removed when the query no longer has that param
        for (Element paramEl : DomUtil.getChildren(paramsEl, "param")) {
            // Example: the stored XML has params a and b, and the query now holds b and c. The
            // element for a is removed, the element for b is rewritten, and the next loop appends
            // c.
            QueryParam copyParam = queryDef.findParam(paramEl.getAttribute("name"));
            writeParam(copyParam, paramEl);
            processedParams.add(copyParam);
        }

        for (QueryParam copyParam : queryDef.getParams()) {
            if (processedParams.contains(copyParam)) {
                continue;
            }
            appendParam(copyParam, paramsEl);
        }

        // The printed text becomes the definition's XML, so the next call starts from this result.
        queryDef.setXml(StudioXml.print(parent, project));
    }

    private void writeParam(QueryParam queryParam, Element paramEl) {
        if (queryParam == null) {
            paramEl.getParentNode().removeChild(paramEl);
            return;
        }
        paramEl.setAttribute("name", queryParam.getName());
        StudioXml.setAttribute(paramEl, "type", queryParam.getType());
    }

    private void appendParam(QueryParam queryParam, Element paramsEl) {
        Element paramEl = DomUtil.appendChild(paramsEl, "param");
        writeParam(queryParam, paramEl);
    }

    /**
     * The params list is cleared first, so the params come only from this element. An entity or
     * view name that cannot be resolved leaves that field null and logs a warning instead of
     * failing; the view lookup is skipped when the entity is null.
     */
    public void readQuery(QueryDef queryDef, Element queryEl) {
        String queryName = queryEl.getAttribute("name");
        queryDef.setName(queryName);

        Entity entity = findEntity(queryEl.getAttribute("entity"), queryName);
        queryDef.setEntity(entity);

        queryDef.setView(findView(queryEl.getAttribute("view"), entity, queryName));
        queryDef.setJpql(readElementText(DomUtil.getChild(queryEl, "jpql")));

        queryDef.getParams().clear();

        Element paramsEl = DomUtil.getChild(queryEl, "params");

        if (paramsEl != null) {
            for (Element paramEl : DomUtil.getChildren(paramsEl, "param")) {
                QueryParam queryParam = new QueryParam();
                queryParam.setName(paramEl.getAttribute("name"));
                queryParam.setType(paramEl.getAttribute("type"));
                queryDef.getParams().add(queryParam);
            }
        }
    }

    /**
     * Returns null when the element is missing. Otherwise it trims the element's text nodes before
     * reading them, which changes the DOM that was passed in.
     */
    @Nullable
    private String readElementText(@Nullable Element element) {
        if (element == null) {
            return null;
        }

        DomUtil.trimTextRecursive(element);

        return DomUtil.getText(element);
    }

    private Entity findEntity(String entityName, String queryName) {
        // Uses the first entity whose name matches exactly, or null when there is none.
        Entity target = project.getEntities().stream().filter(e -> e.getName().equals(entityName)).findFirst().orElse(null);

        if (target == null) {
            log.warn("Can't find entity {} for query '{}'", entityName, queryName);
        }

        return target;
    }

    private View findView(String viewName, @Nullable Entity entity, String queryName) {
        View target = null;

        if (entity != null) {
            target = entity.getView(viewName);
        }

        if (target == null) {
            log.warn("Can't find view {} for query '{}'", viewName, queryName);
        }

        return target;
    }
}
