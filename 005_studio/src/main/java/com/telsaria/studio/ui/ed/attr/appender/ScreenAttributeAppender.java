/*
 * Inserts entity attributes into the XML descriptors of a project's screens. It first finds
 * candidate UI containers, meaning tables, field groups and grids bound to datasources of an
 * entity, and describes each as an AttributesContainerInfo. It then rewrites the chosen screen's
 * XML to add columns, fields, rows or a rendered collection table, along with any nested,
 * collection or options datasources they need. For extended screens each container record also
 * carries a copy of the container's ancestors, so a container that exists only in the ancestor
 * screen can be rebuilt in the screen's own XML. Edits are made on a freshly parsed DOM of the
 * screen's own XML; appendAttributes stores the printed result, reprocesses inheritance and posts
 * a change event.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.ed.attr.ScreenAttributeModifyUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ScreenAttributeAppender {
    /**
     * Width given to each generated grid component and to the column of a field group created for
     * an embedded attribute.
     */
    public static final String DEFAULT_FIELD_WIDTH = "250px";

    private EventEngine eventEngine;
    private TemplateEngine templateEngine;
    private Project project;
    private ViewController viewController;
    private ScreenXmlParser screenXmlParser;
    /**
     * Supplies the datasource elements that count as bound to an entity; its results decide which
     * containers are offered.
     */
    private ScreenAttributeModifyUtil attributeModifyUtil;
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Collaborators are stored as given; project supplies the screens searched and the settings
     * used for printing and pluralization.
     */
    public ScreenAttributeAppender(EventEngine eventEngine, TemplateEngine templateEngine, Project project, ViewController viewController, ScreenXmlParser screenXmlParser, ScreenAttributeModifyUtil attributeModifyUtil) {
        this.eventEngine = eventEngine;
        this.templateEngine = templateEngine;
        this.project = project;
        this.viewController = viewController;
        this.screenXmlParser = screenXmlParser;
        this.attributeModifyUtil = attributeModifyUtil;
    }

    /**
     * Return List attributes for inserting.
     */
    public List<EntityAttribute> getAttributesToInsert(List<EntityAttribute> attributesList) {
        List<EntityAttribute> toInsert = new ArrayList<>();
        for (EntityAttribute entityAttribute : attributesList) {
            // An attribute qualifies if any clause holds: a datatype other than ByteArray, an
            // enum, a set cardinality other than ONE_TO_MANY, a composition, or an embedded value.
            // So a ByteArray datatype or a plain ONE_TO_MANY association is dropped unless it is
            // also a composition or embedded. Input order is kept.
            if ((entityAttribute.isDatatype() && entityAttribute.getType() != Datatypes.BasicDatatype.ByteArray)
                    || entityAttribute.isEnum() ||
                    (entityAttribute.getCardinality() != null &&
                            entityAttribute.getCardinality() != EntityAttribute.Cardinality.ONE_TO_MANY) ||
                    entityAttribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION ||
                    entityAttribute.isEmbedded()) {
                toInsert.add(entityAttribute);
            }
        }
        return toInsert;
    }

    /**
     * Collects candidate containers across all project screens, skipping any screen whose
     * isBasedOnTemplate is false.
     */
    public List<AttributesContainerInfo> getPossibleContainers(Entity entity) {
        List<Screen> screens = project.getScreens();
        ArrayList<AttributesContainerInfo> result = new ArrayList<>();
        for (Screen screen : screens) {
            if (!screen.isBasedOnTemplate()) continue;
            result.addAll(getPossibleContainers(entity, screen));
        }
        return result;
    }


    public List<AttributesContainerInfo> getPossibleContainers(Entity entity, Screen screen) {
        ArrayList<AttributesContainerInfo> result = new ArrayList<>();
        // A screen whose XML is not loaded yields an empty list with a warning rather than an
        // exception.
        if (screen.getXml() == null) {
            log.warn("Screen " + screen.getId() + " was not loaded");
            return result;
        }

        // Parsed fresh on each call, so the search never changes the screen's stored XML.
        Document document = StudioXml.parse(screen.getXml());
        String ns = StudioXml.getDefaultNamespace(document);
        // The screen's own XML is always searched first, with isExt false, so these containers
        // carry no hierarchy element.
        result.addAll(getPossibleContainers(entity, screen, document, ns, false));
        // For an extended screen whose entity has a parent, the processed XML is searched as well.
        // Containers bound to the parent entity are looked for first, and containers bound to the
        // entity itself only if there are none. The own-XML and processed results can name the
        // same component, hence the deduplication that follows.
        if (screen.getAncestorScreen() != null && entity.getParent() != null) {
            Document documentFull = StudioXml.parse(screen.getProcessedXml());
            List<AttributesContainerInfo> subResult = getPossibleContainers(entity.getParent(), screen, documentFull, ns, true);
            if (subResult.isEmpty()) {
                result.addAll(getPossibleContainers(entity, screen, documentFull, ns, true));
            } else {
                result.addAll(subResult);
            }
            removeSameComponents(result);
        }

        return result;
    }

    /**
     * Removes later entries whose container id and datasource id pair matches an earlier entry,
     * keeping the first occurrence. Example: (fg1, ds1), (t1, ds1), (fg1, ds1) leaves the first
     * two. An earlier entry with a null container id never causes a removal. The list is changed
     * in place.
     */
    private void removeSameComponents(List<AttributesContainerInfo> result) {
        Set<Pair<String, String>> ids = new HashSet<>();
        List<AttributesContainerInfo> removed = new ArrayList<>();
        for (AttributesContainerInfo info : result) {
            for (Pair<String, String> pair : ids) {
                if (pair.first != null && pair.first.equals(info.getContainerId()) &&
                        pair.second.equals(info.getDatasourceId())) {
                    removed.add(info);
                }
            }
            // Recorded only after the inner scan, so an entry is never compared against itself.
            ids.add(new Pair<>(info.getContainerId(), info.getDatasourceId()));
        }

        result.removeAll(removed);
    }

    /**
     * Maps each datasource suitable for the entity to the components that display it; datasources
     * without an id are skipped because components are matched by datasource id.
     */
    private List<AttributesContainerInfo> getPossibleContainers(Entity entity, Screen screen, Document document, String ns, boolean isExt) {
        ArrayList<AttributesContainerInfo> result = new ArrayList<>();
        // addAll is called on the returned list next, so it has to be modifiable.
        List<Element> datasourceElements = attributeModifyUtil.getDatasourceElements(entity, document, ns, !isExt);
        datasourceElements.addAll(attributeModifyUtil.getSuitableCollectionDatasources(entity, document, ns));
        for (Element datasourceElem : datasourceElements) {
            String datasourceId = datasourceElem.getAttribute("id");
            if (StringUtils.isNotBlank(datasourceId)) {
                String viewAttrValue = datasourceElem.getAttribute("view");
                // Tables, group tables and tree tables match through their rows element, field
                // groups through their own datasource attribute, and grids through any descendant
                // that carries the datasource.
                List<Element> componentElements =
                        new XPathWrapper("//:table[:rows/@datasource='" + datasourceId + "'] | " +
                                "//:groupTable[:rows/@datasource='" + datasourceId + "'] | " +
                                "//:treeTable[:rows/@datasource='" + datasourceId + "'] | " +
                                "//:fieldGroup[@datasource='" + datasourceId + "']| " +
                                "//:grid[.//*/@datasource='" + datasourceId + "']"
                        )
                                .bindDefaultNamespace(ns)
                                .evaluate(document, Element.class);
                for (Element componentElem : componentElements) {
                    String nodeName = componentElem.getNodeName();
                    // Only field groups and grids may take many-valued attributes; for tables the
                    // flag is false and generateModifiedScreenXml later skips such attributes.
                    boolean allowedForManyCardinality = "fieldGroup".equals(nodeName) || "grid".equals(nodeName);
                    String componentId = componentElem.getAttribute("id");
                    // In the processed document only components with an id are offered, since
                    // rebuilding a container in the own XML (addContainer) and finding it again
                    // both depend on that id.
                    if (isExt && Strings.isNullOrEmpty(componentId)) continue;
                    AttributesContainerInfo attributesContainerInfo = new AttributesContainerInfo(
                            screen, componentId, componentElem.getLocalName(), StringUtils.defaultIfBlank(viewAttrValue, ""),
                            datasourceId, allowedForManyCardinality
                    );
                    // Only containers found in the processed document record their ancestor chain,
                    // which is used later to place a rebuilt container.
                    if (isExt) {
                        attributesContainerInfo.setHierarchyElement(getParentComponent(document, componentElem));
                    }
                    result.add(attributesContainerInfo);
                }

            }
        }
        return result;
    }

    /**
     * Get tree of Parents of component(Without child-element)
     */
    @Nullable
    private Element getParentComponent(Document document, Node componentNode) {
        // Builds a detached copy of the component's ancestors below the layout element, outermost
        // first, each copy holding only the node name and id. Example: layout > vbox#main >
        // groupBox#box > fieldGroup gives vbox#main containing groupBox#box. For a component
        // directly under layout the result is null.
        Element rootElement = null;

        //if node = layout this will be full tree of elements without leaf
        Node parent = componentNode.getParentNode();
        // The loop walks one level up per step and relies on a layout ancestor being present.
        while (!"layout".equals(parent.getNodeName())) {
            Element hierarchyElement = document.createElement(parent.getNodeName());
            Node parentId = parent.getAttributes().getNamedItem("id");
            if (parentId != null) {
                hierarchyElement.setAttribute("id", parentId.getNodeValue());
            }

            // The first copy is the immediate parent, and each higher ancestor wraps the chain
            // built so far. The chain therefore has one child per level, and lastChild reaches the
            // immediate parent.
            if (rootElement == null) {
                rootElement = hierarchyElement;
            } else {
                hierarchyElement.appendChild(rootElement);
                rootElement = hierarchyElement;
            }

            parent = parent.getParentNode();
        }

        return rootElement;
    }

    /**
     * Applies the generated XML to the screen. The event is built before the screen changes, and
     * collectChanges runs after both the XML and the processed XML are updated; keep that order.
     * processXmlInheritance reruns because it works from the screen whose own XML was just
     * replaced.
     */
    public void appendAttributes(AttributesContainerInfo containerInfo, Entity entity, Collection<EntityAttribute> attributes, AttributeAppendOption... options) {
        String modifiedXml = generateModifiedScreenXml(containerInfo, entity, attributes, options);
        // A null or empty result leaves the screen unchanged and only logs an error.
        if (!Strings.isNullOrEmpty(modifiedXml)) {
            Screen screen = containerInfo.getScreen();
            ScreenChangeEvent screenChangeEvent = new ScreenChangeEvent(screen, this);
            screen.setXml(modifiedXml);
            screen.setProcessedXml(screenXmlParser.processXmlInheritance(screen));
            screenChangeEvent.collectChanges();
            eventEngine.post(screenChangeEvent);
        } else {
            log.error("Modified xml was not generated. Attributes weren't appended to screen {}", containerInfo.getScreen().getId());
        }
    }

    /**
     * Returns the screen's own XML with the attributes added, or null when no container can be
     * found or built. The screen itself is not modified; appendAttributes stores the result.
     */
    public String generateModifiedScreenXml(AttributesContainerInfo containerInfo, Entity entity, Collection<EntityAttribute> attributes, AttributeAppendOption... options) {
        String resultXml = null;
        Screen screen = containerInfo.getScreen();
        String xml = screen.getXml();
        Document document = StudioXml.parse(xml);
        String ns = StudioXml.getDefaultNamespace(document);
        // The container is located with the XPath expression held in the container info, evaluated
        // against the screen's own XML.
        Element container = new XPathWrapper(containerInfo.getXpathExpr())
                .bindDefaultNamespace(ns)
                .evaluateAsElement(document);

        boolean createCompositionInContainer = false;
        // A container found only in the processed XML of an extended screen is absent here. If at
        // least one attribute is single-valued (no cardinality, or one that is not many), an empty
        // copy of the container is created in the own XML and used for all attributes.
        if (containerInfo.getScreen().getAncestorScreen() != null && container == null) {
            for (EntityAttribute attr : attributes) {
                if (attr.getCardinality() == null || !attr.getCardinality().isMany()) {
                    container = addContainer(document, containerInfo, ns);
                    break;
                }
            }
            // When every attribute is many-valued, no copy is made. For a screen id ending in
            // .edit, the collection tables go inside the deepest matching layout element instead,
            // and the flag makes addAttribute append them as children rather than siblings.
            // Otherwise the container stays null and nothing is generated.
            if (container == null) {
                if (containerInfo.getScreen().getId().endsWith(".edit")) {
                    container = getContainerForCompositionAttribute(document, containerInfo, ns);
                    createCompositionInContainer = true;
                }
            }
        }

        if (container != null) {
            for (EntityAttribute attribute : attributes) {
                // Many-valued attributes need a container that allows them (a field group or
                // grid). Others are skipped with a warning while the remaining attributes are
                // still added.
                if (attribute.getCardinality() != null && attribute.getCardinality().isMany() && !containerInfo.isAllowedForMany()) {
                    log.warn("Cardinality of attribute {} is {}. The attribute cannot be added to screen {}",
                            attribute.getName(), attribute.getCardinality(), containerInfo.getScreen().getId());
                    continue;
                }
                addAttribute(container, attribute, containerInfo, entity, createCompositionInContainer, options);
            }
            // All edits above were made on this one DOM, which is printed using the project's
            // settings.
            resultXml = StudioXml.print(document, project);
        } else {
            log.error("Container for new attributes not found. ScreenId: {}, containerId: {}",
                    containerInfo.getScreen().getId(), containerInfo.getContainerId());
        }

        return resultXml;
    }

    /**
     * Find the deepest already added layout (fieldGroup, etc) to add attribute to
     */
    private Element getContainerForCompositionAttribute(Document document, AttributesContainerInfo containerInfo, String ns) {
        // Returns the element that receives collection tables; without a hierarchy element the
        // layout itself is used.
        Element layout = new XPathWrapper("//:layout")
                .bindDefaultNamespace(ns)
                .evaluateAsElement(document);
        Element elem = containerInfo.getHierarchyElement();
        Element container;
        if (elem != null) {
            // The hierarchy branch belongs to another document, so it is imported first; its
            // deepest element is the candidate container.
            elem = (Element) document.importNode(elem, true);
            container = lastChild(elem);
            // A deepest element with no id cannot be matched, so the whole branch is attached
            // under layout and its deepest element becomes the container.
            if (Strings.isNullOrEmpty(container.getAttribute("id"))) {
                layout.appendChild(elem);
            } else {
                //search valid container by id. If we don't find then create new branch
                String lastElemNodeName = container.getNodeName();
                Element findContainerById = new XPathWrapper("//:" + lastElemNodeName + "[@id=$containerId]")
                        .bindDefaultNamespace(ns)
                        .bindVariable("containerId", container.getAttribute("id"))
                        .evaluateAsElement(document);
                // If found, the existing element is used and the imported branch stays unattached.
                // If not, the branch is attached under layout and its deepest element, still held
                // in container, is used.
                if (findContainerById != null) {
                    container = findContainerById;
                } else {
                    layout.appendChild(elem);
                }
            }
        } else {
            container = layout;
        }
        return container;
    }

    /**
     * content "fieldGroup", "table", "groupTable", "treeTable", "grid" can be new
     */
    private Element addContainer(Document document, AttributesContainerInfo containerInfo, String ns) {
        // Rebuilds in the own XML an empty container with the same element name and id as one in
        // the processed XML, placed under the same ancestors where they exist. Without a container
        // id nothing is created and null is returned.
        String containerId = containerInfo.getContainerId();
        Element newContainer = null;
        if (!Strings.isNullOrEmpty(containerId)) {
            Element layout = new XPathWrapper("//:layout")
                    .bindDefaultNamespace(ns)
                    .evaluateAsElement(document);
            // The processed XML is parsed only to read the inherited field group's first column
            // id, so the new field group's column gets the same id.
            Document documentFull = StudioXml.parse(containerInfo.getScreen().getProcessedXml());

            Element fullDocumentColumn;
            Element columnElem;
            switch (containerInfo.getContainerType()) {
                case "fieldGroup":
                    fullDocumentColumn = new XPathWrapper("//:fieldGroup[@id='" + containerId + "']//:column[1]")
                            .bindDefaultNamespace(ns)
                            .evaluateAsElement(documentFull);
                    newContainer = document.createElement("fieldGroup");
                    newContainer.setAttribute("id", containerId);
                    if (fullDocumentColumn != null) {
                        columnElem = document.createElement("column");
                        columnElem.setAttribute("id", fullDocumentColumn.getAttribute("id"));
                        newContainer.appendChild(columnElem);
                    }
                    break;
                case "table":
                case "groupTable":
                case "treeTable":
                    // Table types get an empty columns child, which addAttribute fills.
                    newContainer = document.createElement(containerInfo.getContainerType());
                    newContainer.setAttribute("id", containerId);
                    Element columnsTreeTable = document.createElement("columns");
                    newContainer.appendChild(columnsTreeTable);
                    break;
                case "grid":
                    newContainer = document.createElement("grid");
                    newContainer.setAttribute("id", containerId);
                    // Grids get an empty rows child for the row elements added later.
                    Element row = document.createElement("rows");
                    newContainer.appendChild(row);
                    break;
                default:
                    break;
            }

            // With an ancestor chain the new container is placed under the matching existing
            // elements; otherwise it goes directly under layout.
            if (containerInfo.getHierarchyElement() != null) {
                addingToCorrectLayout(containerInfo.getHierarchyElement(), layout, newContainer, document);
            } else {
                layout.appendChild(newContainer);
            }

        }

        return newContainer;
    }

    /**
     * Descends from layout one hierarchy level at a time through direct children that match by
     * node name and id, and stops at the first level with no match. Example: for hierarchy
     * vbox#main > groupBox#box with only vbox#main present, a copy of groupBox#box holding the new
     * container is appended to vbox#main. If every level matches, the new container goes into the
     * deepest matched element.
     */
    private void addingToCorrectLayout(Element hierarchyElement, Element layout, Element newContainer, Document document) {
        Element curHierarchyElement = hierarchyElement;
        Element curAddingToContainer = layout;
        boolean endSearch = false;

        //Find container in current layout
        while (curHierarchyElement != null && !endSearch) {
            // endSearch returns to false only on a match, so the loop ends when a level finds
            // nothing or the chain is used up.
            endSearch = true;
            for (Element childLayout : DomUtil.getChildren(curAddingToContainer)) {
                if (StringUtils.equals(childLayout.getNodeName(), curHierarchyElement.getNodeName())) {
                    String idChildLayout = childLayout.getAttribute("id");
                    String idFirstChildHierarchy = curHierarchyElement.getAttribute("id");
                    if (StringUtils.equals(idChildLayout, idFirstChildHierarchy)) {
                        curAddingToContainer = childLayout;
                        // Hierarchy elements have at most one child, which is an element, so the
                        // first child is the next level down.
                        curHierarchyElement = (Element) curHierarchyElement.getFirstChild();
                        endSearch = false;
                        break;
                    }
                }
            }
        }

        //if existing container in layout was found let's add to it given container
        if (curHierarchyElement != null) {
            // The unmatched rest of the chain is imported with its descendants, and its deepest
            // element, found by lastChild, receives the new container.
            Element elem = (Element) document.importNode(curHierarchyElement, true);
            lastChild(elem).appendChild(newContainer);
            curAddingToContainer.appendChild(elem);
        } else {
            curAddingToContainer.appendChild(newContainer);
        }
    }

    /**
     * Follows first children down to the deepest element, assuming each first child is an element,
     * as in the chains built by getParentComponent.
     */
    private Element lastChild(@Nonnull Element element) {
        Element curElement = element;
        while (curElement.getFirstChild() != null) {
            curElement = (Element) curElement.getFirstChild();
        }
        return curElement;
    }

    /**
     * Adds one attribute to the container. A many-valued attribute becomes a template-rendered
     * collection table plus a collection datasource. A single-valued one becomes a column, field
     * or grid row according to the container type, with supporting datasources where needed.
     */
    protected void addAttribute(Element container, EntityAttribute attribute, AttributesContainerInfo containerInfo,
                                Entity entity, boolean createCompositionIn, AttributeAppendOption...options) {
        if (attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
            // A many-valued attribute is expected to have an entity type, whose local view
            // supplies the table columns.
            Entity typeEntity = (Entity) attribute.getType();
            View localView = viewController.getLocal(typeEntity);
            // LinkedHashSet keeps the view's property order and drops repeated names.
            Set<String> columns = new LinkedHashSet<>();
            for (View.Property property : localView.getProperties()) {
                columns.add(property.getName());
            }
            Map<String, Object> binding = getCollectionAttributeBinding(attribute, entity, columns);
            String collectionAttributeTableXml =
                    templateEngine.processFile("sd/collectionAttributeTable.xml", binding);
            try {
                Document document = container.getOwnerDocument();
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // external entities are never resolved in the generated markup
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Node newNode = factory
                        .newDocumentBuilder()
                        .parse(new ByteArrayInputStream(collectionAttributeTableXml.getBytes()))
                        .getDocumentElement();
                // The parsed template belongs to a separate document, so it is imported into the
                // screen's document before insertion.
                newNode = document.importNode(newNode, true);
                // Normally the table is placed right after the container as a sibling; with a null
                // next sibling, insertBefore appends at the end of the parent. For composition
                // placement it goes inside the container.
                if (!createCompositionIn) {
                    container.getParentNode().insertBefore(newNode, container.getNextSibling());
                } else {
                    container.appendChild(newNode);
                }
                // The datasource, named after the attribute with a Ds suffix, goes under the
                // container's datasource, and nothing is added if one with that id is already
                // there.
                addCollectionDatasource(attribute.getName(), containerInfo.getDatasourceId(),
                        document, containerInfo.getScreen());
            } catch (Exception e) {
                // Any failure in rendering, parsing or DOM editing surfaces as an unchecked
                // exception.
                throw new RuntimeException(e);
            }
        } else {
            boolean lookupForEntity = false;
            // Name for an options datasource: the plural form of the attribute name plus Ds,
            // computed even when no lookup is used.
            final String optionsDatasourceId = StudioUtils.pluralForm(attribute.getName(), project) + "Ds";
            // The LOOKUP_FOR_ENTITY option is honoured only for association attributes.
            if (options != null && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
                for (AttributeAppendOption option : options) {
                    if (option == AttributeAppendOption.LOOKUP_FOR_ENTITY) {
                        // if attempt to use LookupField for single association we must use LookupField in the editor
                        lookupForEntity = true;
                        break;
                    }
                }
            }

            if (!lookupForEntity && attribute.getLookupType() == EntityAttribute.LookupType.DROPDOWN
                    && attribute.getCardinality() != null && !attribute.getCardinality().isMany()) {
                // if lookup type is Dropdown - use lookup field
                lookupForEntity = true;
            }

            switch (containerInfo.getContainerType()) {
                case "table":
                case "groupTable":
                case "treeTable":
                    // The columns element is created when missing, so a container without one
                    // still receives columns.
                    Element columns = DomUtil.getChild(container, "columns");
                    if(columns == null) {
                        columns = container.getOwnerDocument().createElement("columns");
                        container.appendChild(columns);
                    }
                    if (attribute.isEmbedded()) {
                        addEmbeddedAttributeToColumn(columns, attribute);
                    } else {
                        Element column = container.getOwnerDocument().createElement("column");
                        column.setAttribute("id", attribute.getName());
                        columns.appendChild(column);
                    }
                    break;
                case "fieldGroup":
                    if (!attribute.isEmbedded()) {
                        // Embedded attributes are expanded into one field per property of the
                        // embedded type.
                        addAttributeToFieldGroup(container, attribute, lookupForEntity, optionsDatasourceId, containerInfo);
                    } else {
                        addEmbeddedAttributeToFieldGroup(container, attribute, containerInfo);
                    }

                    break;
                case "grid":
                    // The rows element is created when missing, as with table columns.
                    Element rows = DomUtil.getChild(container, "rows");
                    if(rows == null) {
                        rows = container.getOwnerDocument().createElement("rows");
                        container.appendChild(rows);
                    }
                    if (attribute.isEmbedded()) {
                        addEmbeddedAttributeToGrid(container, attribute, containerInfo, optionsDatasourceId, rows);
                    } else {
                        Element row = createRowElement(attribute, entity, rows, containerInfo.getDatasourceId(),
                                optionsDatasourceId, lookupForEntity);
                        rows.appendChild(row);
                        // A lookup field needs an options datasource in dsContext listing the
                        // candidate entities.
                        if (lookupForEntity) {
                            addOptionsDatasource(optionsDatasourceId, attribute, container.getOwnerDocument(), containerInfo.getScreen());
                        }
                        // A one-to-one composition also gets a nested datasource under the owner
                        // datasource.
                        if (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE
                                && attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
                            addNestedDatasource(attribute.getName(), containerInfo.getDatasourceId(), container.getOwnerDocument(), containerInfo.getScreen());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the variables for the sd/collectionAttributeTable.xml template. The owner entity's
     * class name fills both the owner and entity class keys, while group box creation, a 200px
     * table height and openTypeDialog false are fixed.
     */
    protected Map<String, Object> getCollectionAttributeBinding(EntityAttribute attribute, Entity entity, Set<String> columns) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("viewProperty_name", attribute.getName());
        binding.put("owner", attribute.isOwner());
        binding.put("cardinality_ONE_TO_MANY", attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_MANY);
        binding.put("cardinality_MANY_TO_MANY", attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY);
        binding.put("attribute_owner_entity_className", entity.getClassName());
        binding.put("entity_className", entity.getClassName());
        binding.put("entity_packageName", entity.getPackageName());
        binding.put("createGroupBox", true);
        binding.put("tableHeight", "200px");
        binding.put("openTypeDialog", false);
        binding.put("columns", columns);
        return binding;
    }

    /**
     * Adds one column per property in the embedded type's _local view, with a dotted id such as
     * address.city for attribute address and property city. Non-entity types, embedded entities
     * without attributes and a missing _local view add nothing.
     */
    private void addEmbeddedAttributeToColumn(Element columns, EntityAttribute attribute) {
        if(!(attribute.getType() instanceof Entity)) return;
        Entity emb = (Entity) attribute.getType();
        if (emb.getAttributes().isEmpty()) return;

        View localView = emb.getView("_local");
        if(localView == null) return;

        for (View.Property property : localView.getProperties()) {
            Element column = columns.getOwnerDocument().createElement("column");
            column.setAttribute("id", attribute.getName() + "." + property.getName());
            columns.appendChild(column);
        }
    }

    /**
     * Adds rows for the embedded type's _local view properties, bound to a nested datasource for
     * the attribute instead of the owner datasource. Adds no rows if that datasource can't be made
     * because the owner datasource is missing.
     */
    private void addEmbeddedAttributeToGrid(Element container, EntityAttribute attribute, AttributesContainerInfo containerInfo, String optionsDatasourceId, Element rows) {
        if(!(attribute.getType() instanceof Entity)) return;
        Entity emb = (Entity) attribute.getType();
        if (emb.getAttributes().isEmpty()) return;

        View localView = emb.getView("_local");
        if(localView == null) return;

        String dsId = addNestedDatasource(attribute.getName(), containerInfo.getDatasourceId(), container.getOwnerDocument(), containerInfo.getScreen());
        if (dsId == null) return;

        for (View.Property property : localView.getProperties()) {
            EntityAttribute embAttr = emb.getAttribute(property.getName());
            // View properties with no matching attribute on the embedded entity are skipped.
            if (embAttr == null) continue;
            // Embedded properties never get a lookup field here.
            Element row = createRowElement(embAttr, emb, rows, dsId, optionsDatasourceId, false);
            rows.appendChild(row);
        }
    }

    /**
     * Adds the embedded type's _local view properties as fields bound to a nested datasource for
     * the attribute, returning early under the same conditions as the column and grid variants.
     */
    private void addEmbeddedAttributeToFieldGroup(Element container, EntityAttribute attribute, AttributesContainerInfo containerInfo) {
        if(!(attribute.getType() instanceof Entity)) return;
        Entity emb = (Entity) attribute.getType();
        if (emb.getAttributes().isEmpty()) return;

        View localView = emb.getView("_local");
        if(localView == null) return;

        String dsId = addNestedDatasource(attribute.getName(), containerInfo.getDatasourceId(), container.getOwnerDocument(), containerInfo.getScreen());
        if (dsId == null) return;

        Element field;
        List<View.Property> toInsertProperties = localView.getProperties();
        Element targetFieldGroup = container;

        // If any embedded property name already names a field in the container, all the fields go
        // into a new field group after the container. Example: the container has field name and
        // the embedded type has name and city, so both go into the new group.
        Set<String> fieldIds = getFieldIds(container);
        for (View.Property toInsertProperty : toInsertProperties) {
            if (fieldIds.contains(toInsertProperty.getName())) {
                targetFieldGroup = createEmbeddedFieldGroup(container, dsId, attribute.getName());
                break;
            }
        }

        Element fieldGroupColumn = DomUtil.getChild(targetFieldGroup, "column");
        for (View.Property property : toInsertProperties) {
            String propertyName = property.getName();
            field = targetFieldGroup.getOwnerDocument().createElement("field");
            field.setAttribute(getFieldPropertyAttrName(), propertyName);

            // Fields added to the existing container carry their own datasource attribute pointing
            // at the nested datasource, whereas the new field group declares it once on itself.
            if (targetFieldGroup == container) field.setAttribute("datasource", dsId);

            EntityAttribute embAttr = emb.getAttribute(propertyName);
            // String properties without a length get rows set to 5, as in
            // addAttributeToFieldGroup.
            if (embAttr != null && embAttr.getType() == Datatypes.BasicDatatype.String && StringUtils.isBlank(embAttr.getLength())) {
                field.setAttribute("rows", "5");
            }
            // Fields go into the group's first column element when one exists, else directly into
            // the group.
            if (fieldGroupColumn != null) {
                fieldGroupColumn.appendChild(field);
            } else {
                targetFieldGroup.appendChild(field);
            }
        }
    }

    /**
     * Creates a field group right after the container within its parent. It gets id propertyName
     * plus FieldGroup (for example addressFieldGroup), the nested datasource, and one column of
     * default width to hold the fields.
     */
    private Element createEmbeddedFieldGroup(Element container, String dsId, String propertyName) {
        Element fieldGroupElem = container.getOwnerDocument().createElement("fieldGroup");
        if (container.getNextSibling() == null) {
            container.getParentNode().appendChild(fieldGroupElem);
        } else {
            container.getParentNode().insertBefore(fieldGroupElem, container.getNextSibling());
        }

        fieldGroupElem.setAttribute("id", propertyName + "FieldGroup");
        fieldGroupElem.setAttribute("datasource", dsId);
        Element columnElem = DomUtil.appendChild(fieldGroupElem, "column");
        columnElem.setAttribute("width", DEFAULT_FIELD_WIDTH);
        return fieldGroupElem;
    }

    /**
     * Fields name their property with a property attribute when
     * BaseProjectVersions.platform_6_5_plus holds for the project, and with id otherwise; both
     * writing and reading fields use this choice.
     */
    private String getFieldPropertyAttrName() {
        boolean platform_6_5_plus = BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup());
        return platform_6_5_plus ? "property" : "id";
    }

    /**
     * Returns the identifiers of fields placed directly under the field group or under any of its
     * column children, read with the same attribute used when fields are written.
     */
    private Set<String> getFieldIds(Element fieldGroupElem) {
        Set<String> ids = new LinkedHashSet<>();

        List<Element> fieldElems = new ArrayList<>(DomUtil.getChildren(fieldGroupElem, "field"));
        DomUtil.getChildren(fieldGroupElem, "column").forEach(columnElem -> {
            fieldElems.addAll(DomUtil.getChildren(columnElem, "field"));
        });

        for (Element fieldElem : fieldElems) {
            ids.add(fieldElem.getAttribute(getFieldPropertyAttrName()));
        }

        return ids;
    }

    /**
     * Adds one field for the attribute, inside the first column if there is one. String attributes
     * without a length get rows set to 5. Association lookups also get an options datasource
     * referenced by the field, and one-to-one compositions get a nested datasource.
     */
    private void addAttributeToFieldGroup(Element container, EntityAttribute attribute, boolean lookupForEntity, String optionsDatasourceId, AttributesContainerInfo containerInfo) {
        Element field = container.getOwnerDocument().createElement("field");
        field.setAttribute(getFieldPropertyAttrName(), attribute.getName());
        if (attribute.getType() == Datatypes.BasicDatatype.String && StringUtils.isBlank(attribute.getLength())) {
            field.setAttribute("rows", "5");
        }
        Element fieldGroupColumn = DomUtil.getChild(container, "column");
        if (fieldGroupColumn != null) {
            fieldGroupColumn.appendChild(field);
        } else {
            container.appendChild(field);
        }
        if (lookupForEntity && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
            addOptionsDatasource(optionsDatasourceId, attribute, container.getOwnerDocument(), containerInfo.getScreen());
            field.setAttribute("optionsDatasource", optionsDatasourceId);
        }
        if (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE &&
                attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
            addNestedDatasource(attribute.getName(), containerInfo.getDatasourceId(),
                    container.getOwnerDocument(), containerInfo.getScreen());
        }
    }

    @Nullable
    private String addNestedDatasource(String propertyName, String datasourceId, Document document, Screen screen) {
        Element datasource = getDs(datasourceId, document, screen);
        if (datasource == null) {
            log.error("Datasource with id {} not found in screen {}", datasourceId, screen.getId());
            return null;
        }
        String ns = StudioXml.getDefaultNamespace(document);
        String dsId = propertyName + "Ds";
        Element existDs = new XPathWrapper("//:datasource[@id='" + dsId + "']")
                .bindDefaultNamespace(ns)
                .evaluateAsElement(datasource);
        if (existDs != null) return dsId;

        Element collectionDatasource = document.createElement("datasource");
        collectionDatasource.setAttribute("id", dsId);
        collectionDatasource.setAttribute("property", propertyName);
        datasource.appendChild(collectionDatasource);
        return dsId;
    }

    /**
     * A direct child of the owner datasource with this id is reused, so repeated appends add nothing.
     */
    private void addCollectionDatasource(String propertyName, String datasourceId, Document document, Screen screen) {
        // The owner lookup may create a placeholder datasource in an extended screen; see getDs.
        Element datasource = getDs(datasourceId, document, screen);
        if (datasource == null) {
            log.error("Datasource for entity {} not found in screen {}", propertyName, screen.getId());
            return;
        }

        // Only direct children of the owner datasource are compared, and an element of any kind
        // with that id counts.
        for (Element element : DomUtil.getChildren(datasource)) {
            if (Objects.equals(propertyName + "Ds", element.getAttribute("id"))) {
                return;
            }
        }
        Element collectionDatasource = document.createElement("collectionDatasource");
        collectionDatasource.setAttribute("id", propertyName + "Ds");
        collectionDatasource.setAttribute("property", propertyName);
        datasource.appendChild(collectionDatasource);
    }

    /**
     * In an extended screen the owner datasource may be declared only in the ancestor. In that
     * case an empty datasource with the same id is created in dsContext so nested datasources
     * merge into the ancestor's by id; a missing dsContext is created first. For a screen without
     * an ancestor a missing datasource yields null.
     */
    @Nullable
    private Element getDs(String datasourceId, Document document, Screen screen) {
        // The owner datasource may sit at any depth under dsContext.
        String ns = StudioXml.getDefaultNamespace(document);
        Element datasource = new XPathWrapper("//:dsContext//:datasource[@id='" + datasourceId + "']")
                .bindDefaultNamespace(ns)
                .evaluateAsElement(document);
        if (datasource == null && screen.getAncestorScreen() != null) {
            Element dsContext = new XPathWrapper("//:dsContext")
                    .bindDefaultNamespace(ns)
                    .evaluateAsElement(document);
            datasource = document.createElementNS(ns, "datasource");
            datasource.setAttribute("id", datasourceId);
            if (dsContext == null) {
                dsContext = document.createElementNS(ns, "dsContext");
                // A newly created dsContext becomes the first child of the root element.
                document.getDocumentElement().insertBefore(dsContext, document.getDocumentElement().getFirstChild());
            }
            dsContext.appendChild(datasource);
        }
        return datasource;
    }

    /**
     * Adds to dsContext a collection datasource of the attribute's entity type, with the _minimal
     * view and a query selecting all instances, e.g. select e from Customer e for an entity named
     * Customer. Nothing is added for non-entity types, when dsContext is missing, or when a direct
     * child of dsContext already has the id.
     */
    private void addOptionsDatasource(String datasourceId, EntityAttribute attribute,
                                      Document document, Screen screen) {
        if (!(attribute.getType() instanceof Entity)) return;

        Entity attrType = (Entity) attribute.getType();

        String ns = StudioXml.getDefaultNamespace(document);
        Element dsContext = new XPathWrapper("//:dsContext")
                .bindDefaultNamespace(ns)
                .evaluateAsElement(document);
        if (dsContext == null) {
            log.error("dsContext element not found in screen {}", screen.getId());
            return;
        }

        for (Element datasourceElem : DomUtil.getChildren(dsContext)) {
            if (Objects.equals(datasourceId, datasourceElem.getAttribute("id"))) {
                return;
            }
        }

        Element collectionDatasource = document.createElement("collectionDatasource");
        collectionDatasource.setAttribute("id", datasourceId);
        collectionDatasource.setAttribute("class", attrType.getFqn());
        collectionDatasource.setAttribute("view", "_minimal");
        CDATASection querySection = document.createCDATASection("select e from " + attrType.getName() + " e");
        collectionDatasource.appendChild(querySection);
        dsContext.appendChild(collectionDatasource);
    }

    protected Element createRowElement(EntityAttribute attribute, Entity entity, Element container,
                                       String datasourceId, String optionsDatasourceId, boolean lookupForEntity) {
        Document document = container.getOwnerDocument();
        Element rowElement = document.createElement("row");

        Element labelElement = document.createElement("label");
        labelElement.setAttribute("value", "msg://" + entity.getPackageName() + "/" + entity.getClassName() + "." + attribute.getName());
        rowElement.appendChild(labelElement);

        String componentName;
        Datatype type = attribute.getType();
        // Date and DateTime give dateField, Boolean gives checkBox and other basic types give
        // textField. Entities give lookupField or pickerField according to lookupForEntity, enums
        // give lookupField, and any other type throws.
        if (type instanceof Datatypes.BasicDatatype) {
            switch ((Datatypes.BasicDatatype) type) {
                case Date:
                case DateTime:
                    componentName = "dateField";
                    break;
                case Boolean:
                    componentName = "checkBox";
                    break;
                default:
                    componentName = "textField";
                    break;
            }
        } else if (type instanceof Entity) {
            componentName = lookupForEntity ? "lookupField" : "pickerField";
        } else if (type instanceof com.telsaria.studio.common.model.Enum) {
            componentName = "lookupField";
        } else {
            throw new IllegalArgumentException("Studio unsupported type: " + type + " for auto insert");
        }

        Element componentEl = document.createElement(componentName);
        componentEl.setAttribute("datasource", datasourceId);
        componentEl.setAttribute("property", attribute.getName());
        componentEl.setAttribute("width", DEFAULT_FIELD_WIDTH);
        // optionsDatasource is set only for lookups; the caller adds the matching datasource.
        if (lookupForEntity) {
            componentEl.setAttribute("optionsDatasource", optionsDatasourceId);
        }
        rowElement.appendChild(componentEl);

        return rowElement;
    }
}
