package com.telsaria.studio.backend.sd;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Datasource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the datasources of a screen descriptor's dsContext element into Datasource models and
 * writes them back. A datasource element's attributes id, class, view and property and its query
 * text are mapped; nested datasources are the child elements whose tag ends with "Datasource" (or
 * is "datasource"). Writing updates the existing elements in place, so anything else they hold is
 * kept.
 */
public class DsContextParser {

    public static final String DS_CONTEXT = "dsContext";
    public static final String QUERY = "query";

    /**
     * The datasources declared in the dsContext child of root, in document order; empty when there
     * is no dsContext.
     */
    public List<Datasource> parse(Element root) {
        List<Datasource> result = new ArrayList<>();
        Element dsContext = getChild(root, DS_CONTEXT);
        if (dsContext != null) {
            for (Element element : DomUtil.getChildren(dsContext)) {
                if (isDatasource(element)) {
                    result.add(readDatasource(element, null));
                }
            }
        }
        return result;
    }

    private Datasource readDatasource(Element element, Datasource parent) {
        Datasource ds = new Datasource(name(element));
        ds.setId(StudioXml.getAttribute(element, "id"));
        ds.setEntityClassName(StudioXml.getAttribute(element, "class"));
        ds.setViewName(StudioXml.getAttribute(element, "view"));
        ds.setProperty(StudioXml.getAttribute(element, "property"));
        Element query = getChild(element, QUERY);
        if (query != null) {
            ds.setQuery(query.getTextContent().trim());
        }
        if (parent != null) {
            ds.setParent(parent);
        }
        for (Element child : DomUtil.getChildren(element)) {
            if (isDatasource(child)) {
                ds.getChildren().add(readDatasource(child, ds));
            }
        }
        return ds;
    }

    /**
     * Writes the datasources into the dsContext child of root, creating it when there are
     * datasources to write. Datasource elements whose id is no longer among the datasources are
     * removed.
     */
    public void write(Element root, List<Datasource> datasources) {
        Element dsContext = getChild(root, DS_CONTEXT);
        if (dsContext == null) {
            if (datasources.isEmpty()) {
                return;
            }
            dsContext = createElement(root, DS_CONTEXT);
            Element layout = getChild(root, "layout");
            root.insertBefore(dsContext, layout);
        }
        writeDatasources(dsContext, datasources);
    }

    private void writeDatasources(Element container, List<Datasource> datasources) {
        Set<String> ids = new HashSet<>();
        for (Datasource ds : datasources) {
            ids.add(ds.getId());
            Element element = findById(container, ds.getId());
            if (element == null || !name(element).equals(ds.getTagName())) {
                Element created = createElement(container, ds.getTagName());
                container.insertBefore(created, element);
                if (element != null) {
                    container.removeChild(element);
                }
                element = created;
            }
            StudioXml.setAttribute(element, "id", ds.getId());
            StudioXml.setAttribute(element, "class", ds.getEntityClassName());
            StudioXml.setAttribute(element, "view", ds.getViewName());
            StudioXml.setAttribute(element, "property", ds.getProperty());
            writeQuery(element, ds.getQuery());
            writeDatasources(element, ds.getChildren());
        }
        for (Element child : DomUtil.getChildren(container)) {
            if (isDatasource(child) && !ids.contains(StudioXml.getAttribute(child, "id"))) {
                container.removeChild(child);
            }
        }
    }

    private void writeQuery(Element element, String query) {
        Element queryElement = getChild(element, QUERY);
        if (Strings.isNullOrEmpty(query)) {
            if (queryElement != null) {
                element.removeChild(queryElement);
            }
            return;
        }
        if (queryElement == null) {
            queryElement = createElement(element, QUERY);
            element.insertBefore(queryElement, element.getFirstChild());
        }
        StudioXml.removeChildren(queryElement);
        queryElement.appendChild(element.getOwnerDocument().createCDATASection(query));
    }

    private Element findById(Element container, String id) {
        for (Element child : DomUtil.getChildren(container)) {
            if (isDatasource(child) && id != null && id.equals(child.getAttribute("id"))) {
                return child;
            }
        }
        return null;
    }

    private boolean isDatasource(Element element) {
        String name = name(element);
        return name.equals("datasource") || name.endsWith("Datasource");
    }

    private Element getChild(Element parent, String name) {
        for (Element child : DomUtil.getChildren(parent)) {
            if (name(child).equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * New elements take the namespace of their parent, so they join the descriptor's namespace.
     */
    private Element createElement(Element parent, String name) {
        Document document = parent.getOwnerDocument();
        String ns = parent.getNamespaceURI();
        return ns != null ? document.createElementNS(ns, name) : document.createElement(name);
    }

    private String name(Element element) {
        return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
    }
}
