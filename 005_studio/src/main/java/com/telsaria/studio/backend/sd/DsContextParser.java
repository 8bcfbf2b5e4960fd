package com.telsaria.studio.backend.sd;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.DatasourceProperty;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Screen;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the datasources of a screen descriptor's dsContext element into the screen's Datasource
 * models and writes them back (written after the 008 DatasourcesXml variant).
 */
public class DsContextParser {

    public static final String DS_CONTEXT = "dsContext";

    /**
     * Attributes outside this list go to unknownAttributes and are written back as they are.
     */
    public static final List<String> RESERVED_ATTRIBUTES = Arrays.asList("id", "class", "view", "property",
            "hierarchyProperty", "refreshMode", "maxResults", "allowCommit", "datasourceClass", "store", "loadDynamicAttributes",
            "mainDs");

    /**
     * Child elements with any other tag are parsed as nested datasources.
     */
    public static final List<String> RESERVED_CHILD_TAGS = Arrays.asList("datasourceClass", "query", "properties");

    /**
     * The screen's datasources are cleared first, so an absent tag element yields an empty list.
     */
    public void loadDatasources(Element rootEl, String tag, Screen screen) {
        screen.getDatasources().clear();

        Element dataEl = DomUtil.getChild(rootEl, tag);
        if (dataEl == null) return;

        for (Element datasourceEl : DomUtil.getChildren(dataEl)) {
            screen.getDatasources().add(parseDatasource(screen, datasourceEl, null));
        }
    }

    /**
     * parent must be the already built enclosing datasource, because nested ones resolve their
     * entity through it.
     */
    private Datasource parseDatasource(Screen screen, Element element, @Nullable Datasource parent) {
        Datasource datasource = new Datasource(element.getTagName());
        datasource.setParent(parent);
        datasource.setId(element.getAttribute("id"));
        datasource.setEntityClassName(element.getAttribute("class"));
        datasource.setViewName(element.getAttribute("view"));
        datasource.setMaxResults(element.getAttribute("maxResults"));
        datasource.setMainDs(element.getAttribute("mainDs"));
        datasource.setStore(element.getAttribute("store"));
        if ("NEVER".equals(element.getAttribute("refreshMode"))) {
            datasource.setNeverRefresh(true);
        }
        datasource.setDatasourceClass(element.getAttribute("datasourceClass"));
        datasource.setLoadDynamicAttributes(Boolean.valueOf(element.getAttribute("loadDynamicAttributes")));
        String allowCommit = element.getAttribute("allowCommit");
        // allowCommit defaults to true when the attribute is missing or blank.
        datasource.setAllowCommit(StringUtils.isBlank(allowCommit) || Boolean.valueOf(allowCommit));
        if (datasource.isNested()) {
            datasource.setProperty(element.getAttribute("property"));
            datasource.setEntity(resolvePropertyEntity(screen, parent, datasource.getProperty()));
        } else {
            datasource.setEntity(screen.getEntity(datasource.getEntityClassName()));
            if (datasource.isCollection()) {
                Element queryEl = DomUtil.getChild(element, "query");
                if (queryEl != null) {
                    NodeList queryNodes = queryEl.getChildNodes();
                    for (int i = 0; i < queryNodes.getLength(); i++) {
                        Node node = queryNodes.item(i);
                        // A CDATA section wins over plain text, and with several sections the last
                        // one is kept.
                        if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                            datasource.setQuery(node.getTextContent());
                        } else if (node.getNodeType() == Node.ELEMENT_NODE
                                && "filter".equals(DomUtil.getLocalName((Element) node))) {
                            datasource.setQueryFilter((Element) node);
                        }
                    }
                    if (datasource.getQuery() == null) {
                        datasource.setQuery(DomUtil.getText(queryEl));
                    }
                } else {
                    // A collection without a query element gets "", which is not written back.
                    datasource.setQuery("");
                }
            }
        }
        if (datasource.isKeyValueDs()) {
            Element propertiesEl = DomUtil.getChild(element, "properties");
            if (propertiesEl != null) {
                // A blank idProperty, class or datatype becomes null, and properties with a blank
                // name are dropped.
                datasource.setIdProperty(StringUtils.trimToNull(propertiesEl.getAttribute("idProperty")));
                for (Element propertyEl : DomUtil.getChildren(propertiesEl, "property")) {
                    String propName = propertyEl.getAttribute("name");
                    if (StringUtils.isBlank(propName)) continue;
                    DatasourceProperty dsProp = new DatasourceProperty();
                    dsProp.setName(propName);
                    dsProp.setClazz(StringUtils.trimToNull(propertyEl.getAttribute("class")));
                    dsProp.setDatatype(StringUtils.trimToNull(propertyEl.getAttribute("datatype")));
                    datasource.getProperties().add(dsProp);
                }
            }
        }
        if (datasource.isHierarchical()) {
            datasource.setHierarchyProperty(element.getAttribute("hierarchyProperty"));
        }

        for (Attr attrEl : DomUtil.getAttributes(element)) {
            String localName = DomUtil.getLocalName(attrEl);
            if (!RESERVED_ATTRIBUTES.contains(localName)) {
                datasource.getUnknownAttributes().put(localName, attrEl.getValue());
            }
        }

        // Children are parsed after this datasource's entity is set, because nested children
        // resolve their entity through it.
        for (Element datasourceEl : DomUtil.getChildren(element)) {
            if (!RESERVED_CHILD_TAGS.contains(datasourceEl.getTagName())) {
                datasource.getChildren().add(parseDatasource(screen, datasourceEl, datasource));
            }
        }

        return datasource;
    }

    /**
     * Walks up through nested datasources to the first non-nested one, then follows each property
     * down. Returns null when any step has no entity or the attribute is missing or not a class.
     */
    @Nullable
    private Entity resolvePropertyEntity(Screen screen, Datasource parent, String property) {
        Entity entity;
        if (parent.isNested()) {
            entity = resolvePropertyEntity(screen, parent.getParent(), parent.getProperty());
        } else {
            entity = parent.getEntity();
        }
        if (entity != null) {
            EntityAttribute prop = entity.getAttributeEx(property);
            if (prop != null && prop.isClass()) {
                return screen.getEntity(prop.getType().getFqn());
            }
        }
        return null;
    }

    /**
     * An empty list gives false.
     */
    private boolean hasOverriddenDatasource(List<Datasource> datasources) {
        for (Datasource datasource : datasources) {
            if (datasource.getInheritanceState() != InheritanceState.PARENT) {
                return true;
            }
        }
        return false;
    }

    /**
     * The old element is removed first, and if every datasource is inherited nothing is written.
     * The new element goes before the root's first child element.
     */
    public void saveDatasources(Element rootEl, String tag, List<Datasource> datasources) {
        Element dataEl = DomUtil.getChild(rootEl, tag);
        if (dataEl != null) {
            rootEl.removeChild(dataEl);
        }

        if (!hasOverriddenDatasource(datasources)) {
            return;
        }

        if (DomUtil.getChildren(rootEl).isEmpty()) {
            dataEl = DomUtil.appendChild(rootEl, tag);
        } else {
            Element firstEl = DomUtil.getChildren(rootEl).get(0);
            dataEl = rootEl.getOwnerDocument().createElement(tag);
            rootEl.insertBefore(dataEl, firstEl);
        }

        writeDatasourceNodes(datasources, dataEl);
    }

    private boolean isLocallyDefined(String stateKey, Datasource datasource) {
        // A missing map entry counts as locally defined.
        return datasource.getInheritanceMap().get(stateKey) != InheritanceState.PARENT;
    }

    private void writeDatasourceNodes(List<Datasource> datasources, Element parentEl) {
        for (Datasource datasource : datasources) {
            // An inherited datasource is skipped together with its whole subtree.
            if (datasource.getInheritanceState() == InheritanceState.PARENT) {
                continue;
            }

            Element datasourceEl = DomUtil.appendChild(parentEl, datasource.getTagName());
            datasourceEl.setAttribute("id", datasource.getId());
            if (!Strings.isNullOrEmpty(datasource.getEntityClassName()) && isLocallyDefined("entityClassName", datasource)) {
                datasourceEl.setAttribute("class", datasource.getEntityClassName());
            }
            if (!Strings.isNullOrEmpty(datasource.getViewName()) && isLocallyDefined("viewName", datasource)) {
                datasourceEl.setAttribute("view", datasource.getViewName());
            }
            if (datasource.isNeverRefresh()) {
                datasourceEl.setAttribute("refreshMode", "NEVER");
            }
            // store is written only for key-value datasources, and blank or "_MAIN_" is omitted.
            if (datasource.isKeyValueDs() && StringUtils.isNotBlank(datasource.getStore())
                    && !"_MAIN_".equals(datasource.getStore())) {
                datasourceEl.setAttribute("store", datasource.getStore());
            }
            if (StringUtils.isNotBlank(datasource.getMaxResults()) && isLocallyDefined("maxResults", datasource)) {
                datasourceEl.setAttribute("maxResults", datasource.getMaxResults());
            }
            if (StringUtils.isNotBlank(datasource.getDatasourceClass()) && isLocallyDefined("datasourceClass", datasource)) {
                datasourceEl.setAttribute("datasourceClass", datasource.getDatasourceClass());
            }
            if (datasource.isLoadDynamicAttributes() && isLocallyDefined("loadDynamicAttributes", datasource)) {
                datasourceEl.setAttribute("loadDynamicAttributes", "true");
            }
            // Only false is written, matching the true default on read.
            if (!datasource.isAllowCommit() && isLocallyDefined("allowCommit", datasource)) {
                datasourceEl.setAttribute("allowCommit", "false");
            }
            if (StringUtils.isNotBlank(datasource.getMainDs())) {
                datasourceEl.setAttribute("mainDs", datasource.getMainDs());
            }

            if (datasource.isNested()) {
                datasourceEl.setAttribute("property", datasource.getProperty());
            } else if (datasource.isCollection() && !Strings.isNullOrEmpty(datasource.getQuery()) && isLocallyDefined("query", datasource)) {
                Element queryEl = DomUtil.appendChild(datasourceEl, "query");
                queryEl.appendChild(queryEl.getOwnerDocument().createCDATASection(datasource.getQuery()));
                if (datasource.getQueryFilter() != null) {
                    queryEl.appendChild(queryEl.getOwnerDocument().importNode(datasource.getQueryFilter(), true));
                }
            }

            writeDatasourceProperties(datasource, datasourceEl);

            if (datasource.isHierarchical() && isLocallyDefined("hierarchyProperty", datasource)) {
                datasourceEl.setAttribute("hierarchyProperty", datasource.getHierarchyProperty());
            }

            for (Map.Entry<String, String> unknownAttrEntry : datasource.getUnknownAttributes().entrySet()) {
                if (isLocallyDefined(unknownAttrEntry.getKey(), datasource)) {
                    datasourceEl.setAttribute(unknownAttrEntry.getKey(), unknownAttrEntry.getValue());
                }
            }

            // Nested datasources are appended after the query and properties elements.
            writeDatasourceNodes(datasource.getChildren(), datasourceEl);
        }
    }

    private void writeDatasourceProperties(Datasource datasource, Element parentEl) {
        if (datasource.isKeyValueDs()) {
            // The properties element, and with it idProperty, is written only if at least one
            // property is not inherited.
            if (hasOverriddenProperties(datasource.getProperties())) {
                Element propertiesEl = DomUtil.appendChild(parentEl, "properties");
                if (StringUtils.isNotBlank(datasource.getIdProperty())) {
                    propertiesEl.setAttribute("idProperty", datasource.getIdProperty());
                }
                for (DatasourceProperty prop : datasource.getProperties()) {
                    if (prop.getInheritanceState() == InheritanceState.PARENT) {
                        continue;
                    }
                    Element propertyEl = DomUtil.appendChild(propertiesEl, "property");
                    propertyEl.setAttribute("name", prop.getName());
                    // When both class and datatype are set, only class is written.
                    if (StringUtils.isNotBlank(prop.getClazz())) {
                        propertyEl.setAttribute("class", prop.getClazz());
                    } else if (StringUtils.isNotBlank(prop.getDatatype())) {
                        propertyEl.setAttribute("datatype", prop.getDatatype());
                    }
                }
            }
        }
    }

    private boolean hasOverriddenProperties(List<DatasourceProperty> properties) {
        for (DatasourceProperty property : properties) {
            if (property.getInheritanceState() != InheritanceState.PARENT) {
                return true;
            }
        }
        return false;
    }
}
