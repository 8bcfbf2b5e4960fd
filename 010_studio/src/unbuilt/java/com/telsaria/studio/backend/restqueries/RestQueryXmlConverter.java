/*
 * Converts between QueryConfig objects and <query> XML elements. readQueryFromXml fills a query
 * from an element, resolving the entity and view names against the project model and logging a
 * warning when either is not found. writeQueryToXml does the reverse, starting from the query's
 * stored XML string when there is one so unmodelled content is kept, and stores the result back on
 * the query. RestQueryManager reads with it when loading files and writes with it before saving.
 */
package com.telsaria.studio.backend.restqueries;

import com.google.common.base.Strings;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.QueryConfig;
import com.telsaria.studio.common.model.QueryParam;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class RestQueryXmlConverter {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Project project;

    public RestQueryXmlConverter(Project project) {
        this.project = project;
    }

    /**
     * Both the entity and the view must be set, since their names are read without a null check; a
     * query with no stored XML starts from a new empty <query> element.
     */
    public void writeQueryToXml(QueryConfig query) {
        Element rootEl;
        if (!Strings.isNullOrEmpty(query.getXml())) {
            rootEl = XmlUtils.parseXmlNamespaceAware(query.getXml()).getDocumentElement();
        } else {
            rootEl = DomUtil.newDocument("query");
        }

        XmlUtils.setOrRemoveAttribute(rootEl, "name", query.getName());
        XmlUtils.setOrRemoveAttribute(rootEl, "entity", query.getEntity().getName());
        XmlUtils.setOrRemoveAttribute(rootEl, "view", query.getView().getName());

        Element jpqlEl = DomUtil.getChild(rootEl, "jpql");
        if (jpqlEl == null)
            jpqlEl = DomUtil.appendChild(rootEl, "jpql");
        else {
            // All children are removed. The old JPQL is replaced by a CDATA section holding the
            // current text.
            XmlUtils.removeAllChildren(jpqlEl);
        }
        // The JPQL goes into a CDATA section, so characters such as < and & in conditions are
        // written without escaping.
        jpqlEl.appendChild(jpqlEl.getOwnerDocument().createCDATASection(query.getJpql()));

        Set<QueryParam> savedParams = new HashSet<>();
        Element paramsEl = DomUtil.getChild(rootEl, "params");
        if (paramsEl == null)
            paramsEl = DomUtil.appendChild(rootEl, "params");

        // Update or remove the params already present in the XML, then append the new ones
        List<Element> paramsQueryEls = DomUtil.getChildren(paramsEl, "param");
        // Each existing <param> is looked up by its name attribute; a match has its attributes
        // rewritten and is marked saved, while no match yields null and writeParam deletes the
        // element. Example: XML has p1 and p2, the query has p2 and p3, so p1 is removed, p2
        // updated in place and p3 appended by the loop below.
        for (Element paramEl : paramsQueryEls) {
            QueryParam existingParam = query.findParam(paramEl.getAttribute("name"));
            writeParam(existingParam, paramEl);
            savedParams.add(existingParam);
        }

        for (QueryParam param : query.getParams()) {
            if (savedParams.contains(param))
                continue;

            appendParam(param, paramsEl);
        }

        query.setXml(XmlUtils.elementToXmlString(rootEl, project));
    }

    /**
     * A null param means the element has no counterpart in the query and is removed from its
     * parent.
     */
    private void writeParam(QueryParam param, Element el) {
        if (param == null) {
            el.getParentNode().removeChild(el);
            return;
        }

        el.setAttribute("name", param.getName());
        XmlUtils.setOrRemoveAttribute(el, "type", param.getType());
    }

    private void appendParam(QueryParam param, Element paramsEl) {
        Element paramEl = DomUtil.appendChild(paramsEl, "param");
        writeParam(param, paramEl);
    }

    /**
     * A missing name, entity or view attribute reads as an empty string, not null, since DOM
     * getAttribute returns "" for absent attributes. The entity and view may end up null when not
     * found, the JPQL is null without a <jpql> child, and the params list is cleared first so
     * reading into a reused query replaces its params.
     */
    public void readQueryFromXml(QueryConfig query, Element el) {
        String queryName = el.getAttribute("name");
        query.setName(queryName);

        Entity restEntity = findEntity(el.getAttribute("entity"), queryName);
        query.setEntity(restEntity);
        query.setView(findView(el.getAttribute("view"), restEntity, queryName));

        query.setJpql(getElementText(DomUtil.getChild(el, "jpql")));

        query.getParams().clear();
        Element paramsEl = DomUtil.getChild(el, "params");
        if (paramsEl != null) {
            List<Element> paramEls = DomUtil.getChildren(paramsEl, "param");
            for (Element paramEl : paramEls) {
                QueryParam param = new QueryParam();
                param.setName(paramEl.getAttribute("name"));
                param.setType(paramEl.getAttribute("type"));
                query.getParams().add(param);
            }
        }
    }

    @Nullable
    private String getElementText(@Nullable Element element) {
        // Returns null for a missing element; otherwise the text is trimmed before it is read.
        if (element == null)
            return null;

        DomUtil.trimTextRecursive(element);
        return DomUtil.getText(element);
    }

    private Entity findEntity(String entityName, String queryName) {
        // First entity whose name equals the given one exactly; entities with a null name are
        // skipped, and null is returned with a warning when none matches.
        Entity resultEntity = project.getEntities().stream()
                .filter(entity -> entity.getName() != null && entity.getName().equals(entityName))
                .findFirst().orElse(null);
        if (resultEntity == null)
            logger.warn("Can't find entity {} for query '{}'", entityName, queryName);

        return resultEntity;
    }

    private View findView(String viewName, @Nullable Entity entity, String queryName) {
        View view = null;
        // The view is looked up only when the entity was found, so an unknown entity also produces
        // the missing-view warning.
        if (entity != null)
            view = entity.getLastView(viewName);

        if (view == null)
            logger.warn("Can't find view {} for query '{}'", viewName, queryName);
        return view;
    }


}
