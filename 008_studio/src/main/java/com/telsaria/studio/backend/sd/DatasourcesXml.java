/*
 * Converts the datasource section of a screen XML descriptor into Datasource model objects and
 * back. loadDatasources clears the screen's list and hands each child of the section to
 * parseDatasource, which fills one Datasource and recurses into nested datasource elements;
 * resolvePropertyEntity walks up the parent chain to find the entity of a nested datasource.
 * saveDatasources drops the existing section and rebuilds it as the root's first child element
 * only when some datasource is not purely inherited. writeDatasourceNodes then emits the
 * non-inherited datasources recursively. Attributes not in RESERVED_ATTRIBUTES go through the
 * unknown-attributes map, so they survive a load and save unchanged.
 */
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
 * Writes and reads datasources XML element to and from corresponding model objects.
 */
public class DatasourcesXml {

    /**
     * Attribute local names that parseDatasource maps to model fields; every other attribute is
     * stored in the unknown-attributes map and written back verbatim.
     */
    public static final List<String> RESERVED_ATTRIBUTES = Arrays.asList("id", "class", "view", "property",
            "hierarchyProperty", "refreshMode", "maxResults", "allowCommit", "datasourceClass", "store", "loadDynamicAttributes",
            "mainDs");

    /**
     * Child tags that hold settings of the enclosing datasource; any other child element is parsed
     * as a nested child datasource.
     */
    public static final List<String> RESERVED_CHILD_TAGS = Arrays.asList("datasourceClass", "query", "properties");

    /**
     * Clears the list first, so a root without the section leaves the screen with no datasources
     * rather than stale ones; each direct child element becomes a top-level datasource with a null
     * parent.
     */
    public void loadDatasources(Element rootEl, String tag, Screen screenDescriptor){
        screenDescriptor.getDatasources().clear();

        Element dataEl = DomUtil.getChild(rootEl, tag);
        if(dataEl == null) return;

        List<Element> datasourcesEls = DomUtil.getChildren(dataEl);
        for (Element datasourceEl :datasourcesEls) {
            Datasource dsElement = parseDatasource(screenDescriptor, datasourceEl, null);
            screenDescriptor.getDatasources().add(dsElement);
        }
    }

    /**
     * The datasource kind comes from the element's tag name; nested children are parsed last
     * because resolving their entity needs this datasource's entity and property already set.
     */
    private Datasource parseDatasource(Screen screenDescriptor, Element element, @Nullable Datasource parent){
        Datasource datasourceElement = Datasource.create(element.getTagName());
        datasourceElement.setParent(parent);
        // DOM getAttribute returns an empty string for a missing attribute, so absent values
        // arrive here as "" rather than null.
        datasourceElement.setId(element.getAttribute("id"));
        datasourceElement.setEntityClassName(element.getAttribute("class"));
        datasourceElement.setViewName(element.getAttribute("view"));
        datasourceElement.setMaxResults(element.getAttribute("maxResults"));
        datasourceElement.setMainDs(element.getAttribute("mainDs"));
        datasourceElement.setStore(element.getAttribute("store"));
        // Only the exact value "NEVER" sets the flag; any other refreshMode, or none, leaves it at
        // its default.
        if ("NEVER".equals(element.getAttribute("refreshMode"))) {
            datasourceElement.setNeverRefresh(true);
        }
        datasourceElement.setDatasourceClass(element.getAttribute("datasourceClass"));
        // Boolean.valueOf is true only for "true" in any case, so a missing attribute reads as
        // false.
        datasourceElement.setLoadDynamicAttributes(Boolean.valueOf(element.getAttribute("loadDynamicAttributes")));
        String allowCommit = element.getAttribute("allowCommit");
        // allowCommit defaults to true: blank or missing gives true, "TRUE" gives true, and any
        // other text such as "no" gives false; the writer mirrors this by emitting only
        // allowCommit="false".
        datasourceElement.setAllowCommit(StringUtils.isBlank(allowCommit) || Boolean.valueOf(allowCommit));
        // A nested datasource takes its entity from the type of its property on the parent's
        // entity, not from a class attribute, so this branch needs a non-null parent.
        if(datasourceElement.isNested()){
            datasourceElement.setProperty(element.getAttribute("property"));
            Entity entity = resolvePropertyEntity(screenDescriptor, parent, datasourceElement.getProperty());
            datasourceElement.setEntity(entity);
        } else {
            Entity entity = screenDescriptor.getEntity(datasourceElement.getEntityClassName());
            datasourceElement.setEntity(entity);
            if(datasourceElement.isCollection()){
                Element queryEl = DomUtil.getChild(element, "query");
                if(queryEl != null) {
                    // A CDATA section becomes the query text and a filter element is kept as a DOM
                    // element; with several CDATA sections the last one wins.
                    NodeList queryNodes = queryEl.getChildNodes();
                    for(int i = 0; i < queryNodes.getLength(); i++){
                        Node node = queryNodes.item(i);
                        if(node.getNodeType() == Node.CDATA_SECTION_NODE){
                            datasourceElement.setQuery(node.getTextContent());
                        } else if(node.getNodeType() == Node.ELEMENT_NODE
                                && "filter".equals(DomUtil.getLocalName((Element) node))){
                            datasourceElement.setQueryFilter((Element) node);
                        }
                    }
                    // Falls back to the query element's plain text when it held no CDATA section.
                    if(datasourceElement.getQuery() == null){
                        datasourceElement.setQuery(DomUtil.getText(queryEl));
                    }
                } else {
                    // A collection with no query element gets "" rather than null; the writer
                    // skips empty queries, so none is written back.
                    datasourceElement.setQuery("");
                }
            }
        }
        if(datasourceElement.isKeyValueDs()){
            Element propertiesEl = DomUtil.getChild(element, "properties");
            if(propertiesEl != null) {
                // A blank idProperty is stored as null, which the writer then omits.
                datasourceElement.setIdProperty(StringUtils.trimToNull(propertiesEl.getAttribute("idProperty")));
                List<Element> propertyEls = DomUtil.getChildren(propertiesEl, "property");
                for (Element propertyEl : propertyEls) {
                    String propName = propertyEl.getAttribute("name");
                    // Property entries without a name are dropped.
                    if(StringUtils.isBlank(propName)) continue;
                    DatasourceProperty dsProp = new DatasourceProperty();
                    dsProp.setName(propName);
                    dsProp.setClazz(StringUtils.trimToNull(propertyEl.getAttribute("class")));
                    dsProp.setDatatype(StringUtils.trimToNull(propertyEl.getAttribute("datatype")));
                    datasourceElement.getProperties().add(dsProp);
                }
            }
        }
        if(datasourceElement.isHierarchical()){
            datasourceElement.setHierarchyProperty(element.getAttribute("hierarchyProperty"));
        }

        // Matching uses the local name, so a prefixed attribute whose local part is reserved is
        // not kept as unknown.
        List<Attr> attrEls = DomUtil.getAttributes(element);
        for (Attr attrEl : attrEls) {
            String localName = DomUtil.getLocalName(attrEl);
            if(!RESERVED_ATTRIBUTES.contains(localName)){
                datasourceElement.getUnknownAttributes().put(localName, attrEl.getValue());
            }
        }

        List<Element> datasourcesEls = DomUtil.getChildren(element);
        for (Element datasourceEl :datasourcesEls) {
            // Reserved child tags are compared by full tag name.
            if(!RESERVED_CHILD_TAGS.contains(datasourceEl.getTagName())){
                Datasource dsElement = parseDatasource(screenDescriptor, datasourceEl, datasourceElement);
                datasourceElement.getChildren().add(dsElement);
            }
        }

        return datasourceElement;
    }

    /**
     * Gets the parent's entity first, recursing through nested ancestors with each ancestor's own
     * property, then looks up the given property on it. Example: a top-level datasource on Order,
     * a nested one on "customer", and a nested one below that on "address" resolves Order, then
     * the customer type, then the address type. Returns null when any entity along the chain is
     * unknown or the property is missing or not class-typed.
     */
    private Entity resolvePropertyEntity(Screen screenDescriptor, Datasource parent, String property){
        Entity entity = null;
        if(parent.isNested()){
            entity = resolvePropertyEntity(screenDescriptor, parent.getParent(), parent.getProperty());
        } else {
            entity = parent.getEntity();
        }
        if(entity != null){
            EntityAttribute prop = entity.getAttributeEx(property);
            if(prop != null && prop.isClass()){
                return screenDescriptor.getEntity(prop.getType().getFqn());
            }
        }
        return null;
    }

    /**
     * True as soon as one datasource is not PARENT; an empty list gives false.
     */
    private boolean hasOverriddenDatasource(List<Datasource> datasources){
        boolean result = false;
        for (Datasource datasource : datasources) {
            if(datasource.getInheritanceState() != InheritanceState.PARENT){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The old section is always removed, so a list that is empty or fully inherited leaves the
     * root without the section.
     */
    public void saveDatasources(Element rootEl, String tag, List<Datasource> datasources){
        Element dataEl = DomUtil.getChild(rootEl, tag);
        if (dataEl != null) {
            rootEl.removeChild(dataEl);
        }

        if(!hasOverriddenDatasource(datasources)) {
            return;
        }

        // The new section goes before the first existing child element, or is appended when the
        // root has none.
        if (DomUtil.getChildren(rootEl).isEmpty()) {
            dataEl = DomUtil.appendChild(rootEl, tag);
        } else {
            Element firstEl = DomUtil.getChildren(rootEl).get(0);
            dataEl = rootEl.getOwnerDocument().createElement(tag);
            rootEl.insertBefore(dataEl, firstEl);
        }

        writeDatasourceNodes(datasources, dataEl);
    }

    /**
     * A key missing from the inheritance map counts as local; only an explicit PARENT state
     * suppresses the value.
     */
    private boolean isLocallyDefined(String stateKey, Datasource datasource) {
        InheritanceState state = datasource.getInheritanceMap().get(stateKey);
        return state == null || state != InheritanceState.PARENT ;
    }

    /**
     * A datasource in PARENT state is skipped together with all of its children.
     */
    private void writeDatasourceNodes(List<Datasource> datasources, Element parentEl){
        for (Datasource datasource :datasources) {
            if(datasource.getInheritanceState() == InheritanceState.PARENT){
                continue;
            }

            Element datasourceEl = DomUtil.appendChild(parentEl, datasource.getTagName());
            // id is written unconditionally, even when other fields are inherited.
            datasourceEl.setAttribute("id", datasource.getId());
            if (!Strings.isNullOrEmpty(datasource.getEntityClassName()) && isLocallyDefined("entityClassName", datasource)) {
                datasourceEl.setAttribute("class", datasource.getEntityClassName());
            }
            if (!Strings.isNullOrEmpty(datasource.getViewName()) && isLocallyDefined("viewName", datasource)) {
                datasourceEl.setAttribute("view", datasource.getViewName());
            }
            // refreshMode and mainDs are written whenever set, without an inheritance check.
            if (datasource.isNeverRefresh()) {
                datasourceEl.setAttribute("refreshMode", "NEVER");
            }

            // store is written only for key-value datasources, and the value "_MAIN_" is left out.
            if (datasource.isKeyValueDs() && StringUtils.isNotBlank(datasource.getStore())
                                        && !"_MAIN_".equals(datasource.getStore())){
                datasourceEl.setAttribute("store", datasource.getStore());
            }

            if (StringUtils.isNotBlank(datasource.getMaxResults()) && isLocallyDefined("maxResults", datasource)) {
                datasourceEl.setAttribute("maxResults", datasource.getMaxResults());
            }

            if(StringUtils.isNotBlank(datasource.getDatasourceClass()) && isLocallyDefined("datasourceClass", datasource)){
                datasourceEl.setAttribute("datasourceClass", datasource.getDatasourceClass());
            }
            // Only true is written, since a missing attribute reads back as false.
            if(datasource.isLoadDynamicAttributes() && isLocallyDefined("loadDynamicAttributes", datasource)){
                datasourceEl.setAttribute("loadDynamicAttributes", "true");
            }
            // Only false is written, since a missing or blank allowCommit reads back as true.
            if (!datasource.isAllowCommit() && isLocallyDefined("allowCommit", datasource)) {
                datasourceEl.setAttribute("allowCommit", "false");
            }

            if(StringUtils.isNotBlank(datasource.getMainDs())){
                datasourceEl.setAttribute("mainDs", datasource.getMainDs());
            }

            // A nested datasource writes its property instead of a query; a non-nested collection
            // writes a query only when it is non-empty and locally defined.
            if (datasource.isNested()) {
                datasourceEl.setAttribute("property", datasource.getProperty());
            } else if (datasource.isCollection() && !Strings.isNullOrEmpty(datasource.getQuery()) && isLocallyDefined("query", datasource)) {
                Element queryEl = DomUtil.appendChild(datasourceEl, "query");
                queryEl.appendChild(queryEl.getOwnerDocument().createCDATASection(datasource.getQuery()));
                if(datasource.getQueryFilter() != null){
                    // importNode deep-copies the filter into this document, because it may belong
                    // to the document it was read from.
                    queryEl.appendChild(queryEl.getOwnerDocument().importNode(datasource.getQueryFilter(), true));
                }
            }

            // Child elements come out in the order query, properties, then nested datasources.
            writeDatasourceProperties(datasource, datasourceEl);

            if(datasource.isHierarchical() && isLocallyDefined("hierarchyProperty", datasource)) {
                datasourceEl.setAttribute("hierarchyProperty", datasource.getHierarchyProperty());
            }

            // Each unknown attribute is gated by an inheritance entry keyed by its own attribute
            // name.
            for (Map.Entry unknownAttrEntry : datasource.getUnknownAttributes().entrySet()) {
                if (isLocallyDefined((String) unknownAttrEntry.getKey(), datasource)) {
                    datasourceEl.setAttribute((String) unknownAttrEntry.getKey(), (String) unknownAttrEntry.getValue());
                }
            }

            // Children are written inside this element after its attributes and settings elements.
            writeDatasourceNodes(datasource.getChildren(), datasourceEl);
        }

    }

    /**
     * Writes a properties element only for key-value datasources with at least one property not in
     * PARENT state; each written property gets class if set, otherwise datatype, never both.
     */
    private void writeDatasourceProperties(Datasource datasource, Element parentEl) {
        if (datasource.isKeyValueDs()) {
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
                    if (StringUtils.isNotBlank(prop.getClazz())) {
                        propertyEl.setAttribute("class", prop.getClazz());
                    } else if (StringUtils.isNotBlank(prop.getDatatype())) {
                        propertyEl.setAttribute("datatype", prop.getDatatype());
                    }
                }
            }
        }
    }

    /**
     * Same rule as hasOverriddenDatasource: true once any property is not PARENT, false for an
     * empty list.
     */
    private boolean hasOverriddenProperties(List<DatasourceProperty> properties){
        boolean result = false;
        for (DatasourceProperty property : properties) {
            if(property.getInheritanceState() != InheritanceState.PARENT ){
                result = true;
                break;
            }
        }
        return result;
    }
}
