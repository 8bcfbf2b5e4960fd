/*
 * Finds the screen components that display a given entity attribute and removes the attribute's
 * entries from the screen XML. The lookup parses a screen's XML and takes the entity's datasources
 * from ScreenAttributeModifyUtil. It then runs XPath queries with a custom checkId function to
 * pick tables, field groups and grids that hold the attribute. The search also covers composition
 * tables, the inherited XML of extended entities, and property paths from entities that reference
 * this one. Each find is an AttributesContainerInfo. removeAttributes later uses it to locate the
 * container again, strip matching elements, tidy emptied parents, store the new XML, reprocess
 * inheritance and post a ScreenChangeEvent.
 */
package com.telsaria.studio.ui.ed.attr.remover;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.ed.attr.ScreenAttributeModifyUtil;
import com.telsaria.studio.ui.ed.attr.appender.AttributesContainerInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScreenAttributeRemover {

    private ScreenXmlParser screenXmlParser;

    private EventEngine eventEngine;
    private Project project;
    private ScreenAttributeModifyUtil attributeModifyUtil;

    private static Logger log = LoggerFactory.getLogger(ScreenAttributeRemover.class);

    public ScreenAttributeRemover(ScreenXmlParser screenXmlParser, EventEngine eventEngine, Project project,
                                  ScreenAttributeModifyUtil attributeModifyUtil) {
        this.screenXmlParser = screenXmlParser;
        this.eventEngine = eventEngine;
        this.project = project;
        this.attributeModifyUtil = attributeModifyUtil;
    }

    /**
     * Only screens based on a template are searched; all other screens are skipped.
     */
    public List<AttributesContainerInfo> getContainersWithAttribute(Entity entity, EntityAttribute attribute) {
        List<AttributesContainerInfo> result = new ArrayList<>();
        for (Screen screen : project.getScreens()) {
            if (!screen.isBasedOnTemplate()) {
                continue;
            }
            result.addAll(getContainersWithAttribute(entity, attribute, screen));
        }
        return result;
    }

    /**
     * Results accumulate in order: direct datasource matches, then the composition table, then
     * matches in the processed XML for extended screens of entities with a parent, then property
     * paths from referencing entities. An unloaded screen only logs a warning and yields an empty
     * list.
     */
    public List<AttributesContainerInfo> getContainersWithAttribute(Entity entity, EntityAttribute attribute, Screen screen) {
        ArrayList<AttributesContainerInfo> result = new ArrayList<>();

        if (screen.getXml() == null) {
            log.warn("Screen " + screen.getId() + " was not loaded");
            return result;
        }

        Document document = StudioXml.parse(screen.getXml());
        String ns = StudioXml.getDefaultNamespace(document);

        result.addAll(getContainersWithAttribute(entity, screen, document, attribute.getName(), ns, false));

        if (attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
            AttributesContainerInfo containerInfo = getContainerWithCompositionAttribute(entity, screen, document, attribute, ns);
            if (containerInfo != null) {
                result.add(containerInfo);
            }
        }

        // Inherited components exist only in the processed XML, so it is parsed separately. The
        // entity itself is searched there when it replaces its parent, otherwise its parent.
        if (screen.getAncestorScreen() != null && entity.getParent() != null) {
            Document documentFull = StudioXml.parse(screen.getProcessedXml());
            Entity parentEntity = entity.isReplaceParent() ? entity : entity.getParent();

            // isExt is true here, so getDatasourceElements receives false as its last argument.
            result.addAll(getContainersWithAttribute(parentEntity, screen, documentFull, attribute.getName(), ns, true));

            if (attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
                AttributesContainerInfo containerInfo = getContainerWithCompositionAttribute(parentEntity, screen, documentFull, attribute, ns);
                if (containerInfo != null) {
                    result.add(containerInfo);
                }
            }

            // Drops entries found in both documents for the same container and datasource.
            removeSameComponents(result);
        }

        // For every reference attribute of any project entity whose type is this entity, the
        // screen's own XML is searched for the path reference.attribute. For example, a reference
        // named customer and an attribute named name give customer.name.
        for (Entity refEntity : project.getEntities()) {
            for (EntityAttribute refAttribute : refEntity.getAllAttributes()) {
                if (refAttribute.isClass() && refAttribute.getType().equals(entity)) {
                    result.addAll(getContainersWithAttribute(refEntity, screen, document,
                            refAttribute.getName() + "." + attribute.getName(), ns, false));
                }
            }
        }
        return result;
    }

    /**
     * Later entries whose container id and datasource id equal those of an earlier entry are
     * gathered and removed; a null container id never counts as a match.
     */
    private void removeSameComponents(List<AttributesContainerInfo> result) {
        Set<Pair<String, String>> ids = new HashSet<>();
        List<AttributesContainerInfo> removed = new ArrayList<>();
        for (AttributesContainerInfo info : result) {
            for (Pair pair : ids) {
                if (pair.first != null && pair.first.equals(info.getContainerId()) && pair.second.equals(info.getDatasourceId())) {
                    removed.add(info);
                }
            }
            ids.add(new Pair(info.getContainerId(), info.getDatasourceId()));
        }
        result.removeAll(removed);
    }

    /**
     * Finds the collection datasource bound to the attribute inside an element whose class is the
     * entity's fqn, then the first table, groupTable or treeTable whose rows use that datasource.
     * Returns null if either is missing. The resulting info has an empty view and is not allowed
     * for many cardinality.
     */
    private AttributesContainerInfo getContainerWithCompositionAttribute(Entity entity, Screen screen, Document document,
                                                                         EntityAttribute attribute, String ns) {
        if (attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
            Element collectionDatasource = new XPathWrapper("//:dsContext//*[@class=$fqn]//:collectionDatasource[@property=$property]")
                    .bindDefaultNamespace(ns)
                    .bindVariable("fqn", entity.getFqn())
                    .bindVariable("property", attribute.getName())
                    .evaluateAsElement(document);
            if (collectionDatasource != null) {
                String dsId = collectionDatasource.getAttribute("id");
                Element table = new XPathWrapper("//:table[:rows/@datasource=$ds] | //:groupTable[:rows/@datasource=$ds] | //:treeTable[:rows/@datasource=$ds]")
                        .bindDefaultNamespace(ns)
                        .bindVariable("ds", dsId)
                        .evaluateAsElement(document);
                if (table != null) {
                    return new AttributesContainerInfo(screen, table.getAttribute("id"), table.getTagName(), "", dsId, false);
                }
            }
        }

        return null;
    }

    /**
     * Tables match when a column id refers to the attribute. Field groups match when a field id or
     * property does. Grids match when some descendant uses the datasource and some descendant
     * property refers to the attribute. Each match becomes one container info; field groups and
     * grids are marked as allowed for many cardinality.
     */
    private List<AttributesContainerInfo> getContainersWithAttribute(Entity entity, Screen screen, Document document, String attributeName, String ns, boolean isExt) {
        ArrayList<AttributesContainerInfo> result = new ArrayList<>();

        List<Element> datasourceElems = attributeModifyUtil.getDatasourceElements(entity, document, ns, !isExt);
        // getDatasourceElements must return a modifiable list, since the collection datasources
        // are appended to it.
        datasourceElems.addAll(attributeModifyUtil.getSuitableCollectionDatasources(entity, document, ns));
        for (Element dsElem : datasourceElems) {
            String datasourceId = dsElem.getAttribute("id");
            String dsView = dsElem.getAttribute("view");
            // Datasources without an id cannot be referenced by components, so they are skipped.
            if (StringUtils.isNotBlank(datasourceId)) {
                List<Element> containerElems = new XPathWrapper(
                        "//:table[:rows/@datasource=$dsId and :columns/:column[fn:checkId(@id)='true']] | //:groupTable[:rows/@datasource=$dsId and :columns/:column[fn:checkId(@id)='true']] | //:treeTable[:rows/@datasource=$dsId and :columns/:column[fn:checkId(@id)='true']] | //:fieldGroup[@datasource=$dsId and .//:field[fn:checkId(@id, @property)='true']] | //:grid[.//*/@datasource=$dsId and .//*[fn:checkId(@property)='true']]")
                        .bindDefaultNamespace(ns)
                        .bindVariable("dsId", datasourceId)
                        .bindNamespace("fn", StudioXml.DEFAULT_FUNCTION_NAMESPACE)
                        .bindFunction(new QName(StudioXml.DEFAULT_FUNCTION_NAMESPACE, "checkId"), new CheckIdXPathFunction(attributeName))
                        .evaluate(document, Element.class);
                for (Element containerElem : containerElems) {
                    String nodeName = containerElem.getNodeName();
                    boolean allowedForManyCardinality = "fieldGroup".equals(nodeName) || "grid".equals(nodeName);
                    String containerId = containerElem.getAttribute("id");
                    AttributesContainerInfo attributesContainerInfo = new AttributesContainerInfo(
                            screen, containerId, containerElem.getLocalName(), StringUtils.defaultString(dsView),
                            datasourceId, allowedForManyCardinality, attributeName);
                    result.add(attributesContainerInfo);
                }
            }
        }
        return result;
    }

    /**
     * The processed XML is rebuilt from the new XML before collectChanges, so the event sees both
     * updated values.
     */
    public void removeAttributes(AttributesContainerInfo containerInfo, EntityAttribute attribute) {
        String modifiedXml = generateModifiedScreenXml(containerInfo, attribute);
        Screen screen = containerInfo.getScreen();
        ScreenChangeEvent screenChangeEvent = new ScreenChangeEvent(screen, this);
        screen.setXml(modifiedXml);
        screen.setProcessedXml(screenXmlParser.processXmlInheritance(screen));
        screenChangeEvent.collectChanges();
        eventEngine.post(screenChangeEvent);
    }

    /**
     * Works on a fresh parse of the screen's own XML, not the processed XML, and only returns the
     * printed text; storing it is left to removeAttributes.
     */
    public String generateModifiedScreenXml(AttributesContainerInfo containerInfo, EntityAttribute attributeToRemove) {
        Screen screen = containerInfo.getScreen();

        Document document = StudioXml.parse(screen.getXml());
        List<Element> elementsForEntityAttribute = getElementsForEntityAttribute(attributeToRemove, containerInfo, document);
        // the container may be absent from this screen's own XML
        if (elementsForEntityAttribute == null) {
            return StudioXml.print(document, project);
        }
        for (Element elementForEntityAttribute : elementsForEntityAttribute) {
            Node parentNode = elementForEntityAttribute.getParentNode();
            // In a grid the node two places back is checked, skipping one node such as whitespace
            // text, and a label found there is removed with the field.
            if ("grid".equals(containerInfo.getContainerType())) {
                Node previousSibling = elementForEntityAttribute.getPreviousSibling();
                if (previousSibling != null) {
                    previousSibling = previousSibling.getPreviousSibling();
                }
                if (previousSibling != null && "label".equals(previousSibling.getNodeName())) {
                    parentNode.removeChild(previousSibling);
                }
            }
            parentNode.removeChild(elementForEntityAttribute);
            // For a composition inside a groupBox, the groupBox is removed if left empty, along
            // with the first collection datasource bound to a property of that name.
            if (attributeToRemove.getMappingType() != null && attributeToRemove.getMappingType() == EntityAttribute.MappingType.COMPOSITION &&
                    parentNode.getNodeName().equals("groupBox")) {
                deleteEmptyElement(parentNode);
                deleteCollectionDatasource(document, attributeToRemove.getName());
            }
            // Grid rows that are left holding only text are removed.
            if ("grid".equals(containerInfo.getContainerType())) {
                deleteEmptyElement(parentNode);
            }
        }

        return StudioXml.print(document, project);
    }

    /**
     * Matches by property name alone across the whole document, so the first collectionDatasource
     * for that property is removed whatever entity it belongs to.
     */
    private void deleteCollectionDatasource(Document document, String propertyToRemove) {
        String ns = StudioXml.getDefaultNamespace(document);
        Element collectionDatasource = new XPathWrapper("//:collectionDatasource[@property=$pr]").bindDefaultNamespace(ns).
                bindVariable("pr", propertyToRemove).evaluateAsElement(document);
        if (collectionDatasource != null) {
            Node datasource = collectionDatasource.getParentNode();
            datasource.removeChild(collectionDatasource);
        }
    }

    // removes the element if it contains nothing but text nodes
    private void deleteEmptyElement(Node element) {
        // Comments and any other non-text nodes count as content, so an element holding only a
        // comment is kept.
        boolean rowHasElements = false;
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if (item.getNodeType() != Node.TEXT_NODE) {
                rowHasElements = true;
                break;
            }
        }
        if (!rowHasElements) {
            element.getParentNode().removeChild(element);
        }
    }

    /**
     * Returns null when the container's XPath finds nothing. The attribute name stored in the
     * container info, such as a path through a reference, takes precedence over the attribute's
     * own name.
     */
    public List<Element> getElementsForEntityAttribute(EntityAttribute attribute, AttributesContainerInfo containerInfo, Document document) {
        String ns = StudioXml.getDefaultNamespace(document);

        Element containerElement = new XPathWrapper(containerInfo.getXpathExpr()).bindDefaultNamespace(ns).evaluateAsElement(document);
        if (containerElement == null) {
            return null;
        }

        String containerType = containerInfo.getContainerType();
        String xpathExpr = null;
        switch (containerType) {
            case "fieldGroup" :
                xpathExpr = ".//:field[fn:checkId(@id, @property)='true']";
                break;
            case "table":
            case "groupTable":
            case "treeTable":
                if (attribute.getMappingType() != null && attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
                    // For a composition table the query matches the table itself by id, so the
                    // whole table is removed; the leading // searches the entire document, not
                    // only below the container.
                    xpathExpr = String.format("//:%s[@id=$containerId]", containerType);
                    break;
                }
                xpathExpr = ".//:column[fn:checkId(@id)='true']";
                break;
            case "grid":
                // Also starts at the document root, so any element with this datasource and a
                // matching property is selected, even outside the container.
                xpathExpr = "//*[@datasource=$datasourceId and fn:checkId(@property)='true']";
                break;
        }
        String attributeName = containerInfo.getAttributeName() != null ? containerInfo.getAttributeName() : attribute.getName();
        return new XPathWrapper(xpathExpr).bindDefaultNamespace(ns)
                .bindVariable("containerId", StringUtils.defaultString(containerInfo.getContainerId()))
                .bindVariable("datasourceId", StringUtils.defaultString(containerInfo.getDatasourceId()))
                .bindNamespace("fn", StudioXml.DEFAULT_FUNCTION_NAMESPACE)
                .bindFunction(new QName(StudioXml.DEFAULT_FUNCTION_NAMESPACE, "checkId"), new CheckIdXPathFunction(attributeName))
                .evaluate(containerElement, Element.class);
    }

    /**
     * XPath function returning true if any single-node argument equals the attribute name
     * or is a property path starting with it.
     */
    private class CheckIdXPathFunction implements XPathFunction {
        private final String attrName;

        public CheckIdXPathFunction(String attrName) {
            this.attrName = attrName;
        }

        /**
         * Ignores arguments that are not node lists or hold more than one node. For attrName
         * customer, the values customer and customer.name match, but customerId does not.
         */
        @Override
        public Object evaluate(List args) throws XPathFunctionException {
            for (Object arg : args) {
                if (arg instanceof NodeList) {
                    if (((NodeList) arg).getLength() == 1) {
                        String idValue = ((NodeList) arg).item(0).getTextContent();
                        if (StringUtils.isNotBlank(idValue) && (idValue.equals(attrName) || idValue.startsWith(attrName + "."))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }
}
