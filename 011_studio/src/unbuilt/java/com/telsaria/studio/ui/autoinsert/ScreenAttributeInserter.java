/*
 * Finds the screen components that show an entity's data (tables, group and tree tables, field
 * groups and grids) and adds new attribute columns, fields, rows or collection tables to them,
 * declaring any datasources these need. findElements parses each template-based screen's XML, asks
 * ElementFinder for the datasource elements of the entity, and uses XPath to collect every
 * component bound to one of those datasource ids, wrapping each in a ScreenElement. For screens
 * with an ancestor it also searches the processed XML and records each component's chain of parent
 * containers, so the container can be rebuilt later in an extending screen. insertAttributes calls
 * buildModifiedXml, which parses the screen again, finds or rebuilds the container, hands each
 * attribute to insertAttribute and serializes the document. It then stores the result on the
 * Screen, regenerates the processed XML and posts a ModuleEntityChangedEvent.
 */
package com.telsaria.studio.ui.autoinsert;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.sd.DatasourceProcessor;
import com.telsaria.studio.backend.metadata.view.ViewFactory;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.event.ModuleEntityChangedEvent;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.LookupType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.ui.attribute.ElementFinder;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The fields hold only the injected collaborators; every public call parses the screen XML again,
 * so no per-screen DOM state is kept between calls.
 */
public class ScreenAttributeInserter {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Used as the width of the column created in a new embedded fieldGroup and of every input
     * component created in grid rows.
     */
    public static final String COLUMN_WIDTH = "250px";

    private EventEngine eventBus;
    private TemplateEngine templateEngine;
    private Project project;
    private ViewFactory viewFactory;
    private DatasourceProcessor datasourceProcessor;
    private ElementFinder elementFinder;

    public ScreenAttributeInserter(EventEngine eventBus, TemplateEngine templateEngine, Project project,
                                   ViewFactory viewFactory, DatasourceProcessor datasourceProcessor,
                                   ElementFinder elementFinder) {
        this.eventBus = eventBus;
        this.templateEngine = templateEngine;
        this.project = project;
        this.viewFactory = viewFactory;
        this.datasourceProcessor = datasourceProcessor;
        this.elementFinder = elementFinder;
    }

    /**
     * Returns the attributes that can be added to screens
     */
    public List<Attribute> filterAttributes(List<Attribute> attributes) {
        // An attribute is kept when it is a datatype other than BYTE_ARRAY, an enum, has a
        // cardinality other than ONE_TO_MANY, is a COMPOSITION, or is embedded. For example, a
        // ONE_TO_MANY composition passes through the COMPOSITION test, while a ONE_TO_MANY
        // association that is not embedded is dropped. An empty input gives an empty list.
        List<Attribute> sources = new ArrayList<>();
        for (Attribute attr : attributes) {
            if ((attr.isDatatype()
                    && attr.getType() != DataType.BYTE_ARRAY)
                    || attr.isEnum()
                    || ((attr.getCardinality() != null && attr.getCardinality() != Cardinality.ONE_TO_MANY)
                    || attr.getMappingType() == MappingType.COMPOSITION
                    || attr.isEmbedded())) {
                sources.add(attr);
            }
        }
        return sources;
    }

    public List<ScreenElement> findElements(EntityModel entity) {
        List<ScreenElement> elements = new ArrayList<>();
        // Screens not based on a template are skipped; results are concatenated in the order
        // getScreens returns the screens.
        for (Screen screen : project.getScreens()) {
            if (!screen.isBasedOnTemplate()) {
                continue;
            }
            elements.addAll(findElements(entity, screen));
        }
        return elements;
    }

    public List<ScreenElement> findElements(EntityModel entity, Screen screen) {
        List<ScreenElement> elements = new ArrayList<>();

        // A screen whose XML is null has not been loaded, so it contributes no elements and only a
        // warning is logged.
        if (screen.getXml() == null) {
            log.warn("Screen " + screen.getId() + " was not loaded");
            return elements;
        }

        Document doc = XmlParser.parse(screen.getXml());
        String namespace = XmlParser.getNamespace(doc);
        // First pass runs over the screen's own XML with parentLookup false, so no parent chain is
        // recorded for these elements.
        elements.addAll(findElements(entity, screen, doc, namespace, false));

        // Extending screens are searched again in the processed XML. Elements found for the parent
        // entity take priority, and the entity itself is tried only when none are found. The same
        // component can then appear from both passes, which removeDuplicates resolves.
        if (screen.getAncestorScreen() != null && entity.getParent() != null) {
            // Screen extends ancestor - find bean related elements in base xml
            Document processedDoc = XmlParser.parse(screen.getProcessedXml());
            List<ScreenElement> parentElements = findElements(entity.getParent(), screen, processedDoc, namespace, true);
            if (parentElements.isEmpty()) {
                List<ScreenElement> elementList = findElements(entity, screen, processedDoc, namespace, true);
                elements.addAll(elementList);
            } else {
                elements.addAll(parentElements);
            }
            removeDuplicates(elements);
        }

        return elements;
    }

    /**
     * Collects every element whose (name, datasource) pair already occurred earlier in the list,
     * then removes those from the list. A pair with a null name never matches, so elements without
     * a name are all kept.
     */
    private void removeDuplicates(List<ScreenElement> elements) {
        Set<Pair<String, String>> names = new HashSet<>();
        List<ScreenElement> copyElements = new ArrayList<>();
        for (ScreenElement element : elements) {
            for (Pair<String, String> pair : names) {
                if (pair.first != null && pair.first.equals(element.getName())
                        && pair.second.equals(element.getDatasource())) {
                    copyElements.add(element);
                }
            }
            names.add(new Pair<>(element.getName(), element.getDatasource()));
        }

        elements.removeAll(copyElements);
    }

    private List<ScreenElement> findElements(EntityModel entity, Screen screen,
                                             Document document, String namespace,
                                             boolean parentLookup) {
        List<ScreenElement> elements = new ArrayList<>();

        // The ElementFinder flag is the negation of parentLookup; nested datasource elements are
        // added whichever pass this is.
        List<Element> dataElementList = elementFinder.findDatasourceElements(entity, document, namespace, !parentLookup);
        dataElementList.addAll(elementFinder.findNestedDatasourceElements(entity, document, namespace));

        for (Element dataElement : dataElementList) {
            String id = dataElement.getAttribute("id");
            // Components refer to datasources by id, so a datasource element with a blank id
            // cannot match anything and is skipped.
            if (StringUtils.isNotBlank(id)) {
                String viewName = dataElement.getAttribute("view");
                // The union matches tables, groupTables and treeTables whose rows child has this
                // datasource, fieldGroups bound directly to it, and grids with any descendant
                // bound to it. For id "ordersDs", every %s becomes 'ordersDs'. The ':' prefix is
                // the default namespace bound on the next line.
                String xpath = String.format("//:table[:rows/@datasource='%s'] | " +
                        "//:groupTable[:rows/@datasource='%s'] | //:treeTable[:rows/@datasource='%s'] | " +
                        "//:fieldGroup[@datasource='%s']| //:grid[.//*/@datasource='%s']", id, id, id, id, id);
                List<Element> componentList = new XPathWrapper(xpath).bindDefaultNamespace(namespace).evaluate(document, Element.class);
                for (Element element : componentList) {
                    String elementType = element.getNodeName();
                    // The grid flag is true for fieldGroup and grid, the form-like components, and
                    // false for the three table kinds.
                    boolean grid = ("fieldGroup".equals(elementType) || "grid".equals(elementType));
                    String elementName = element.getAttribute("id");

                    // In the processed-XML pass an unnamed component is dropped, because
                    // createContainer needs the name to recreate the container in the extending
                    // screen.
                    if (parentLookup && Strings.isNullOrEmpty(elementName)) {
                        continue;
                    }

                    // A blank view attribute is stored as an empty string, and the type is the
                    // element's local name (for example "table").
                    ScreenElement screenElement = new ScreenElement(screen, elementName, element.getLocalName(),
                            StringUtils.defaultIfBlank(viewName, ""), id, grid);
                    if (parentLookup) {
                        // The parent chain is what findOrCreateContainer and appendContainer later
                        // use to place a recreated container at the same nesting depth.
                        Element element1 = buildParentChain(document, element);
                        screenElement.setElement(element1);
                    }
                    elements.add(screenElement);
                }
            }
        }

        return elements;
    }

    /**
     * Copies the chain of parent containers of the given node up to the layout element, keeping only their ids
     */
    @Nullable
    private Element buildParentChain(Document doc, Node element) {
        // Walks from the node's parent up to the first ancestor named "layout". For each ancestor
        // it creates a new element with the same name and, if present, only its id, and wraps the
        // element built so far inside it. For layout > groupBox(id=g) > hbox > table, the result
        // is groupBox(id=g) containing an empty hbox. It is null when the parent is layout itself.
        // The node must lie under a layout element, otherwise the walk runs past the root.
        Element last = null;
        Node node = element.getParentNode();
        while (!"layout".equals(node.getNodeName())) {
            Element current = doc.createElement(node.getNodeName());
            Node idNode = node.getAttributes().getNamedItem("id");
            if (idNode != null) {
                current.setAttribute("id", idNode.getNodeValue());
            }
            if (last == null) {
                last = current;
            } else {
                // Each newly created ancestor wraps the previous result, so the element returned
                // is the outermost one and each level has exactly one child.
                current.appendChild(last);
                last = current;
            }
            node = node.getParentNode();
        }
        return last;
    }

    public void insertAttributes(ScreenElement screenElement, EntityModel entity, Collection<Attribute> attributes,
                                 InsertOption... options) {
        // Returns null or empty when no container could be found or created; in that case the
        // screen is left unchanged.
        String modifiedXmlString = buildModifiedXml(screenElement, entity, attributes, options);

        if (!Strings.isNullOrEmpty(modifiedXmlString)) {
            Screen screen = screenElement.getComponent();
            ModuleEntityChangedEvent changedEvent = new ModuleEntityChangedEvent(screen, this);
            // The processed XML is regenerated from the new XML, so later findElements and
            // createContainer calls, which read processed XML, see the inserted components.
            screen.setXml(modifiedXmlString);
            screen.setProcessedXml(datasourceProcessor.processXml(screen));
            changedEvent.prepare();
            eventBus.post(changedEvent);
        } else {
            log.error("Modified xml was not generated. Attributes weren't " +
                    "appended to screen {}", screenElement.getComponent().getId());
        }
    }

    /**
     * Appends selected attributes to the given screen element
     */
    public String buildModifiedXml(ScreenElement screenElement, EntityModel entity, Collection<Attribute> attributes,
                                   InsertOption... options) {
        String modifiedXmlString = null;
        // Works on a fresh parse of the screen's current XML, and returns null when no container
        // can be found.
        Document doc = XmlParser.parse(screenElement.getComponent().getXml());
        String namespace = XmlParser.getNamespace(doc);

        Element container = findElement(screenElement, doc, namespace);

        boolean isEditContainer = false;
        // The component is absent from the XML of an extending screen. If any attribute is
        // single-valued, the container is rebuilt empty. Otherwise, on a screen whose id ends with
        // ".edit", a container is taken from the layout. For example, an extending "order.edit"
        // screen receiving only to-many attributes falls into the second branch.
        if (screenElement.getComponent().getAncestorScreen() != null && container == null) {
            // this is an extended screen

            for (Attribute attribute : attributes) {
                // Only the first single-valued attribute triggers createContainer; the loop breaks
                // after it.
                if (attribute.getCardinality() == null || !attribute.getCardinality().isMany()) {
                    container = createContainer(doc, screenElement, namespace);
                    break;
                }
            }
            // createContainer returns null for an unnamed element, so an ".edit" screen can still
            // reach this branch after the loop.
            if (container == null && screenElement.getComponent().getId().endsWith(".edit")) {
                // create fieldGroup inside layout
                container = findOrCreateContainer(doc, screenElement, namespace);
                // The flag makes insertAttribute put collection tables inside this container
                // instead of after it.
                isEditContainer = true;
            }
        }

        if (container != null) {
            for (Attribute attribute : attributes) {
                // To-many attributes are inserted only when the screen element is selectable;
                // otherwise they are logged and skipped, while the other attributes are still
                // inserted.
                if ((attribute.getCardinality() == null || !attribute.getCardinality().isMany())
                        || screenElement.isSelectable()) {
                    insertAttribute(container, attribute, screenElement, entity, isEditContainer, options);
                } else {
                    log.warn("Cardinality of attribute {} is {}. The attribute cannot be added to screen {}",
                            attribute.getName(), attribute.getCardinality(), screenElement.getComponent().getId());
                }
            }

            modifiedXmlString = XmlParser.toXml(doc, project);
        } else {
            log.error("Container for new attributes not found. ScreenId: {}, containerId: {}",
                    screenElement.getComponent().getId(), screenElement.getName());
        }
        return modifiedXmlString;
    }

    private Element findElement(ScreenElement screenElement, Document doc, String ns) {
        // The XPath comes from the ScreenElement; a null result is how buildModifiedXml detects a
        // component declared only in an ancestor screen.
        return new XPathWrapper(screenElement.getXPath())
                .bindDefaultNamespace(ns)
                .evaluateAsElement(doc);
    }

    private Element findOrCreateContainer(Document doc, ScreenElement screenElement, String ns) {
        // With no recorded parent chain the layout itself is returned. With a chain, a copy is
        // imported and its innermost element is used. If that element has an id and an element
        // with the same tag and id already exists in the document, the existing one is returned
        // and the copy is dropped; otherwise the whole copy is appended to the layout and its
        // innermost element is returned.
        Element result = null;
        Element layout = new XPathWrapper("//:layout")
                .bindDefaultNamespace(ns)
                .evaluateAsElement(doc);
        Element element = screenElement.getElement();
        if (element != null) {
            Element parent = (Element) doc.importNode(element, true);
            Element last = firstLeaf(parent);
            if (Strings.isNullOrEmpty(last.getAttribute("id"))) {
                layout.appendChild(parent);
            } else {
                String tag = last.getNodeName();
                // The id is bound as an XPath variable rather than concatenated, so quote
                // characters in it do not change the expression.
                Element expanded = new XPathWrapper("//:" + tag + "[@id=$containerId]")
                        .bindDefaultNamespace(ns)
                        .bindVariable("containerId", last.getAttribute("id"))
                        .evaluateAsElement(doc);
                if (expanded != null) {
                    last = expanded;
                } else {
                    layout.appendChild(parent);
                }
            }
            result = last;
        } else {
            result = layout;
        }
        return result;
    }

    private Element createContainer(Document doc, ScreenElement screenElement, String ns) {
        // Returns null when the screen element has no name. Otherwise it builds an empty component
        // of the same type and id: tables get an empty columns child, grids an empty rows child,
        // and fieldGroup a single column (see below).
        Element container = null;
        String elementName = screenElement.getName();

        if (!Strings.isNullOrEmpty(elementName)) {
            Element layout = new XPathWrapper("//:layout")
                    .bindDefaultNamespace(ns)
                    .evaluateAsElement(doc);
            // The processed XML includes the ancestor's markup, which is where the fieldGroup's
            // existing column is found.
            Document processedDoc = XmlParser.parse(screenElement.getComponent().getProcessedXml());

            switch (screenElement.getType()) {
                case "table":
                case "treeTable":
                case "groupTable": {
                    container = doc.createElement(screenElement.getType());
                    container.setAttribute("id", elementName);
                    Element columns = doc.createElement("columns");
                    container.appendChild(columns);
                    break;
                }
                case "fieldGroup": {
                    // Takes the id of the first column declared for this fieldGroup in the
                    // processed XML; when there is none, no column is created and appendField
                    // later adds fields directly under the fieldGroup.
                    Element baseColumn = new XPathWrapper("//:fieldGroup[@id='" + elementName + "']//:column[1]")
                            .bindDefaultNamespace(ns)
                            .evaluateAsElement(processedDoc);

                    container = doc.createElement("fieldGroup");
                    container.setAttribute("id", elementName);
                    if (baseColumn != null) {
                        Element column = doc.createElement("column");
                        column.setAttribute("id", baseColumn.getAttribute("id"));
                        container.appendChild(column);
                    }
                    break;
                }
                case "grid": {
                    container = doc.createElement("grid");
                    container.setAttribute("id", elementName);
                    Element rows = doc.createElement("rows");
                    container.appendChild(rows);
                    break;
                }
            }
            // With a recorded chain the container is nested at the same depth as in the ancestor;
            // without one it goes straight under layout.
            if (screenElement.getElement() != null) {
                appendContainer(screenElement.getElement(), layout, container, doc);
            } else {
                layout.appendChild(container);
            }
        }
        return container;
    }

    private void appendContainer(Element element, Element parent, Element datasource, Document doc) {
        // Descends the recorded chain while some child of the current parent has the same node
        // name and id. A missing id reads as an empty string, so unnamed chain levels match by tag
        // alone. If the whole chain matches, the container (the parameter named datasource) is
        // appended to the deepest match. Otherwise the unmatched rest of the chain is imported,
        // the container goes into its innermost element, and that copy is appended under the
        // deepest match. For a chain groupBox(g) > hbox where only groupBox g exists, a new hbox
        // holding the container is added to groupBox g.
        boolean found = false;
        Element e = element;
        Element p = parent;
        while (e != null && !found) {
            found = true;
            for (Element child : DomUtil.getChildren(p)) {
                if (StringUtils.equals(child.getNodeName(), e.getNodeName()) &&
                        StringUtils.equals(child.getAttribute("id"), e.getAttribute("id"))) {
                    p = child;
                    // The cast holds for chains built by buildParentChain, whose levels contain
                    // only a single element child.
                    e = (Element) e.getFirstChild();
                    found = false;
                    break;
                }
            }
        }
        if (e != null) {
            Element copy = (Element) doc.importNode(e, true);
            Element last = firstLeaf(copy);
            last.appendChild(datasource);
            p.appendChild(copy);
        } else {
            p.appendChild(datasource);
        }
    }

    /**
     * Follows first-child links down to the innermost node. Every first child must be an element,
     * as in the single-child chains built above; a text child would fail the cast.
     */
    private Element firstLeaf(@Nonnull Element element) {
        Element last = element;
        while (last.getFirstChild() != null) {
            last = (Element) last.getFirstChild();
        }
        return last;
    }

    protected void insertAttribute(Element container, Attribute attribute, ScreenElement screenElement,
                                   EntityModel entity, boolean isEditContainer, InsertOption... options) {
        // To-many attributes become a whole collection table from the
        // "sd/collectionAttributeTable.xml" template, with columns taken from the view that
        // ViewFactory builds for the related entity. Their type is cast to EntityModel, so the
        // attribute must refer to an entity.
        if (attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
            // is a collection
            Map<String, Object> templateParams;
            EntityModel relatedEntity = (EntityModel) attribute.getType();
            View view = viewFactory.createView(relatedEntity);

            // A LinkedHashSet keeps the view's property order and drops repeated names.
            Set<String> columns = new LinkedHashSet<>();
            // collect view properties
            for (View.Property property : view.getProperties()) {
                columns.add(property.getName());
            }
            templateParams = buildTemplateParams(attribute, entity, columns);
            String xml = templateEngine.process("sd/collectionAttributeTable.xml", templateParams);
            Node tableNode = null;
            try {
                Document ownerDocument = container.getOwnerDocument();
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // The template output is parsed with external general and parameter entities and
                // external DTD loading turned off, and the result is imported into the screen's
                // document before insertion.
                factory.setFeature("http://apache.org/xml/features/external-general-entities", false);
                factory.setFeature("http://apache.org/xml/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                tableNode = ownerDocument.importNode(factory
                        .newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.getBytes()))
                        .getDocumentElement(), true);
                if (!isEditContainer) {
                    // The table is placed as the container's next sibling; when the container is
                    // the last child, insertBefore with a null reference appends the table at the
                    // end. For an edit container the table goes inside it instead.
                    container.getParentNode().insertBefore(tableNode, container.getNextSibling());
                } else {
                    container.appendChild(tableNode);
                }
                // The table needs a collectionDatasource for the attribute nested in the screen
                // element's datasource; it is created only when absent.
                ensureCollectionDatasource(attribute.getName(), screenElement.getDatasource(), ownerDocument,
                        screenElement.getComponent());
            } catch (Exception e) {
                // Any failure, including a parse error or unsupported parser feature, is rethrown
                // unchecked, leaving the DOM as far as it had been changed.
                throw new RuntimeException(e);
            }
        } else {
            boolean useLookup = false;
            // Id of the options datasource used by lookups, formed from the CaptionFormatter
            // result for the attribute name plus "Ds".
            String datasourceName = CaptionFormatter.format(attribute.getName(), project) + "Ds";
            // The LOOKUP_FOR_ENTITY option turns on a lookup only for ASSOCIATION attributes.
            // Independently, a DROPDOWN lookup type on a single-valued attribute with a non-null
            // cardinality also does.
            if (options != null && attribute.getMappingType() == MappingType.ASSOCIATION) {
                for (InsertOption option : options) {
                    if (option == InsertOption.LOOKUP_FOR_ENTITY) {
                        useLookup = true;
                        break;
                    }
                }
            }
            if (!useLookup && attribute.getLookupType() == LookupType.DROPDOWN
                    && attribute.getCardinality() != null && !attribute.getCardinality().isMany()) {
                useLookup = true;
            }

            // A screen element of any type other than the five handled below receives nothing.
            switch (screenElement.getType()) {
                case "table":
                case "groupTable":
                case "treeTable": {
                    // for tables just add column with attribute name
                    // (in this case property and attribute in screen and entity are equal)
                    Element columns = DomUtil.getChild(container, "columns");
                    // A container found in the document may lack a columns child, so one is
                    // created on demand.
                    if (columns == null) {
                        columns = container.getOwnerDocument().createElement("columns");
                        container.appendChild(columns);
                    }
                    if (attribute.isEmbedded()) {
                        appendEmbeddedColumns(columns, attribute);
                    } else {
                        Element column = container.getOwnerDocument().createElement("column");
                        column.setAttribute("id", attribute.getName());
                        columns.appendChild(column);
                    }
                    break;
                }
                case "fieldGroup": {
                    if (!attribute.isEmbedded()) {
                        appendField(container, attribute, useLookup, datasourceName, screenElement);
                    } else {
                        appendEmbeddedFields(container, attribute, screenElement);
                    }
                    break;
                }
                case "grid":
                    // As with tables, a rows child is created when the grid has none.
                    Element rows = DomUtil.getChild(container, "rows");
                    if (rows == null) {
                        rows = container.getOwnerDocument().createElement("rows");
                        container.appendChild(rows);
                    }
                    if (!attribute.isEmbedded()) {
                        Element row = createRow(attribute, entity, rows, screenElement.getDatasource(),
                                datasourceName, useLookup);
                        rows.appendChild(row);
                        if (useLookup) {
                            addDsContextCollection(datasourceName, attribute, container.getOwnerDocument(),
                                    screenElement.getComponent());
                        }
                        // A one-to-one composition is edited through its own nested
                        // collectionDatasource, which is added under the screen element's
                        // datasource when missing.
                        if (attribute.getCardinality() == Cardinality.ONE_TO_ONE
                                && attribute.getMappingType() == MappingType.COMPOSITION) {
                            ensureCollectionDatasource(attribute.getName(), screenElement.getDatasource(),
                                    container.getOwnerDocument(), screenElement.getComponent());
                        }
                    } else {
                        appendEmbeddedRows(container, attribute, screenElement, datasourceName, rows);
                    }

                    break;
            }
        }
    }

    /**
     * Builds parameters for the {@code collectionAttributeTable.xml} template
     */
    protected Map<String, Object> buildTemplateParams(Attribute attribute, EntityModel entity, Set<String> columns) {
        // Both class-name keys receive the owning entity's class name. The group box, the "200px"
        // table height and openTypeDialog false are fixed for every collection table.
        Map<String, Object> params = new HashMap<>();

        params.put("viewProperty_name", attribute.getName());
        params.put("owner", attribute.isOwner());
        params.put("cardinality_ONE_TO_MANY", attribute.getCardinality() == Cardinality.ONE_TO_MANY);
        params.put("cardinality_MANY_TO_MANY", attribute.getCardinality() == Cardinality.MANY_TO_MANY);
        params.put("attribute_owner_entity_className", entity.getClassName());
        params.put("entity_className", entity.getClassName());
        params.put("entity_packageName", entity.getPackageName());
        params.put("createGroupBox", true);
        params.put("tableHeight", "200px");
        params.put("openTypeDialog", false);
        params.put("columns", columns);

        return params;
    }

    private void appendEmbeddedColumns(Element columns, Attribute attribute) {
        // An attribute that is not entity-typed, or whose entity has no attributes or no "_local"
        // view, adds nothing. Otherwise each view property becomes a column with a dotted path id:
        // attribute address with property city gives "address.city".
        if (!(attribute.getType() instanceof EntityModel)) {
            return;
        }
        EntityModel embeddedEntity = (EntityModel) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) {
            return;
        }
        View view = embeddedEntity.getView("_local");
        if (view == null) {
            return;
        }
        for (View.Property property : view.getProperties()) {
            Element column = columns.getOwnerDocument().createElement("column");
            column.setAttribute("id", attribute.getName() + "." + property.getName());
            columns.appendChild(column);
        }
    }

    private void appendEmbeddedRows(Element container, Attribute attribute, ScreenElement screenElement,
                                    String datasourceName, Element rows) {
        // The same guards as for embedded columns apply, and the rows bind to a nested datasource
        // instead of a dotted path.
        if (!(attribute.getType() instanceof EntityModel)) {
            return;
        }
        EntityModel embeddedEntity = (EntityModel) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) {
            return;
        }
        View view = embeddedEntity.getView("_local");
        if (view == null) {
            return;
        }
        // Gets the nested datasource id, attribute name plus "Ds" (address gives "addressDs");
        // when the owner datasource cannot be found, null is returned and no rows are added.
        String dsId = ensureDatasource(attribute.getName(), screenElement.getDatasource(),
                container.getOwnerDocument(), screenElement.getComponent());
        if (dsId == null) {
            return;
        }
        for (View.Property property : view.getProperties()) {
            // Each row is bound to the nested datasource and never uses a lookup, whatever the
            // attribute's own lookup settings.
            Element row = createRow(embeddedEntity.getAttribute(property.getName()), embeddedEntity,
                    rows, dsId, datasourceName, false);
            rows.appendChild(row);
        }
    }

    private void appendEmbeddedFields(Element container, Attribute attribute, ScreenElement screenElement) {
        // Adds the embedded entity's "_local" view properties as fields bound to a nested
        // datasource, returning early on the same conditions as the embedded rows and columns.
        if (!(attribute.getType() instanceof EntityModel)) {
            return;
        }
        EntityModel embeddedEntity = (EntityModel) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) {
            return;
        }
        View view = embeddedEntity.getView("_local");
        if (view == null) {
            return;
        }
        String dsId = ensureDatasource(attribute.getName(), screenElement.getDatasource(),
                container.getOwnerDocument(), screenElement.getComponent());
        if (dsId == null) {
            return;
        }

        List<View.Property> properties = view.getProperties();

        Element fieldGroup = container;
        // If any embedded property name is already a field name in the container, a separate
        // fieldGroup is made for all embedded fields, so no group holds two fields with the same
        // name. For example, an existing "name" field plus embedded property "name" gives a new
        // "addressFieldGroup".
        Set<String> fields = collectFieldNames(container);
        for (View.Property property : properties) {
            if (fields.contains(property.getName())) {
                // create fieldGroup
                fieldGroup = createFieldGroup(container, dsId, attribute.getName());
                break;
            }
        }
        Element column = DomUtil.getChild(fieldGroup, "column");
        for (View.Property property : properties) {
            String propertyName = property.getName();
            Element field = fieldGroup.getOwnerDocument().createElement("field");
            field.setAttribute(getFieldAttributeName(), propertyName);
            // A new fieldGroup already carries the nested datasource; fields added to the shared
            // container need it set one by one.
            if (fieldGroup == container) {
                field.setAttribute("datasource", dsId);
            }
            Attribute propertyAttr = embeddedEntity.getAttribute(propertyName);
            // A STRING property with a blank length gets rows="5"; the same rule applies in
            // appendField.
            if (propertyAttr != null && propertyAttr.getType() == DataType.STRING
                    && StringUtils.isBlank(propertyAttr.getLength())) {
                field.setAttribute("rows", "5");
            }
            if (column != null) {
                column.appendChild(field);
            } else {
                fieldGroup.appendChild(field);
            }
        }
    }

    private Element createFieldGroup(Element container, String dsId, String fgId) {
        // The new group goes right after the container, appended when the container is its
        // parent's last child. It is bound to the nested datasource and gets one column of
        // COLUMN_WIDTH.
        Element fieldGroup = container.getOwnerDocument().createElement("fieldGroup");
        if (container.getNextSibling() == null) {
            container.getParentNode().appendChild(fieldGroup);
        } else {
            container.getParentNode().insertBefore(fieldGroup, container.getNextSibling());
        }
        fieldGroup.setAttribute("id", fgId + "FieldGroup");
        fieldGroup.setAttribute("datasource", dsId);
        Element column = DomUtil.appendChild(fieldGroup, "column");
        column.setAttribute("width", COLUMN_WIDTH);

        return fieldGroup;
    }

    private String getFieldAttributeName() {
        // Fields are keyed by "property" or "id", depending on ProjectGroups for the project's
        // base group; collectFieldNames reads the same attribute, so collision checks compare like
        // with like.
        return ProjectGroups.usesPropertyAttribute(project.getBaseProjectsGroup()) ? "property" : "id";
    }

    private Set<String> collectFieldNames(Element container) {
        Set<String> fieldNames = new LinkedHashSet<>();

        // Only fields that are direct children of the container or of its direct column children
        // are collected; more deeply nested fields are not seen.
        List<Element> fields = new ArrayList<>(DomUtil.getChildren(container, "field"));
        DomUtil.getChildren(container, "column")
                .forEach(column -> {
                    fields.addAll(DomUtil.getChildren(column, "field"));
                });

        for (Element element : fields) {
            fieldNames.add(element.getAttribute(getFieldAttributeName()));
        }

        return fieldNames;
    }

    private void appendField(Element container, Attribute attribute, boolean useLookup, String datasourceName,
                             ScreenElement screenElement) {
        Element field = container.getOwnerDocument().createElement("field");
        field.setAttribute(getFieldAttributeName(), attribute.getName());

        if (attribute.getType() == DataType.STRING && StringUtils.isBlank(attribute.getLength())) {
            field.setAttribute("rows", "5");
        }

        // A new field goes into the container's first column when there is one, otherwise directly
        // into the container.
        Element parent = container;
        Element column = DomUtil.getChild(container, "column");
        if (column != null) {
            parent = column;
        }
        parent.appendChild(field);

        // Association lookups need an options datasource declared in dsContext, and the field is
        // pointed at it by id.
        if (useLookup && attribute.getMappingType() == MappingType.ASSOCIATION) {
            addDsContextCollection(datasourceName, attribute, container.getOwnerDocument(),
                    screenElement.getComponent());
            field.setAttribute("optionsDatasource", datasourceName);
        }

        if (attribute.getCardinality() == Cardinality.ONE_TO_ONE
                && attribute.getMappingType() == MappingType.COMPOSITION) {
            ensureCollectionDatasource(attribute.getName(), screenElement.getDatasource(),
                    container.getOwnerDocument(), screenElement.getComponent());
        }
    }

    @Nullable
    private String ensureDatasource(String entityName, String datasource, Document document, Screen screen) {
        // Returns the id of a datasource named entityName plus "Ds", creating it under the owner
        // datasource when absent. Returns null, after logging, when the owner datasource cannot be
        // found, and callers then add nothing.
        Element selfDs = findDsContextDatasource(datasource, document, screen);
        if (selfDs == null) {
            log.error("Datasource with id {} not found in screen {}", datasource, screen.getId());
            return null;
        }
        String namespace = XmlParser.getNamespace(document);
        String datasourceName = entityName + "Ds";
        // The path starts with //, which makes it absolute, so a datasource element with this id
        // anywhere in the document counts as existing, not only one under selfDs.
        Element ds = new XPathWrapper("//:datasource[@id='" + datasourceName + "']")
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(selfDs);

        if (ds != null) { // such datasource already exists
            return datasourceName;
        }
        Element dsElement = document.createElement("datasource");
        dsElement.setAttribute("id", datasourceName);
        dsElement.setAttribute("property", entityName);
        selfDs.appendChild(dsElement);

        return datasourceName;
    }

    private void ensureCollectionDatasource(String entityName, String dsId, Document doc, Screen screen) {
        // Mirrors ensureDatasource but creates a collectionDatasource: for "items" it adds id
        // "itemsDs" with property "items" under the owner datasource. A missing owner datasource
        // is only logged.
        Element selfDs = findDsContextDatasource(dsId, doc, screen);
        if (selfDs == null) {
            log.error("Datasource for entity {} not found in screen {}", entityName, screen.getId());
            return;
        }

        // A direct child with this id is reused, so repeated inserts add nothing.
        for (Element element : DomUtil.getChildren(selfDs)) {
            if (Objects.equals(entityName + "Ds", element.getAttribute("id"))) {
                return;
            }
        }
        Element ds = doc.createElement("collectionDatasource");
        ds.setAttribute("id", entityName + "Ds");
        ds.setAttribute("property", entityName);
        selfDs.appendChild(ds);
    }

    @Nullable
    private Element findDsContextDatasource(String dsId, Document doc, Screen screen) {
        String namespace = XmlParser.getNamespace(doc);
        // Only datasource elements inside a dsContext are considered, at any depth.
        Element selfDs = new XPathWrapper("//:dsContext//:datasource[@id='" + dsId + "']")
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(doc);
        // For an extending screen a stub datasource with only an id is declared, in a dsContext
        // created first when there is none.
        if (selfDs == null && screen.getAncestorScreen() != null) {
            // the datasource is not declared in the extending screen, declare it here explicitly
            Element dsContext = new XPathWrapper("//:dsContext")
                    .bindDefaultNamespace(namespace)
                    .evaluateAsElement(doc);
            // The stub is created in the document's namespace so that later XPath lookups with the
            // bound default namespace can find it.
            selfDs = doc.createElementNS(namespace, "datasource");
            selfDs.setAttribute("id", dsId);
            if (dsContext == null) {
                dsContext = doc.createElementNS(namespace, "dsContext");
                // A newly created dsContext becomes the root element's first child.
                doc.getDocumentElement().insertBefore(dsContext, doc.getDocumentElement().getFirstChild());
            }
            dsContext.appendChild(selfDs);
        }
        return selfDs;
    }

    /**
     * Adds collection datasource into dsContext
     */
    private void addDsContextCollection(String datasourceName, Attribute attribute, Document doc, Screen screen) {
        // Only entity-typed attributes get an options datasource. Unlike findDsContextDatasource,
        // this needs an existing dsContext and does not create one.
        if (!(attribute.getType() instanceof EntityModel)) {
            return;
        }
        EntityModel entity = (EntityModel) attribute.getType();
        String namespace = XmlParser.getNamespace(doc);
        Element dsContext = new XPathWrapper("//:dsContext")
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(doc);

        if (dsContext == null) {
            log.error("dsContext element not found in screen {}", screen.getId());
            return;
        }

        // Only direct children of dsContext are checked, so an equal id nested deeper does not
        // stop a second declaration.
        for (Element element : DomUtil.getChildren(dsContext)) {
            if (Objects.equals(datasourceName, element.getAttribute("id"))) {
                // datasource is already declared
                return;
            }
        }

        Element ds = doc.createElement("collectionDatasource");
        ds.setAttribute("id", datasourceName);
        ds.setAttribute("class", entity.getFqn());
        ds.setAttribute("view", "_minimal");
        // The query selects every instance of the entity by its name; for an entity named Customer
        // the CDATA is "select e from Customer e". It loads with view "_minimal".
        ds.appendChild(doc.createCDATASection("select e from " + entity.getName() + " e"));
        dsContext.appendChild(ds);
    }

    /**
     * Creates grid row with attribute caption as label and an input component bound to the attribute
     */
    protected Element createRow(Attribute attribute, EntityModel entity, Element rows, String datasource,
                                String datasourceName, boolean useLookup) {
        Document ownerDocument = rows.getOwnerDocument();
        Element row = ownerDocument.createElement("row");
        Element fieldLabel = ownerDocument.createElement("label");
        fieldLabel.setAttribute("value", "msg://" + entity.getPackageName()
                + "/" + entity.getClassName() + "." + attribute.getName());
        row.appendChild(fieldLabel);
        String component;
        AttributeType type = attribute.getType();
        // DATE and DATE_TIME map to dateField, BOOLEAN to checkBox, other datatypes to textField.
        // Entities use lookupField with a lookup or pickerField without. Enum here is the model's
        // Enum type, mapped to lookupField; any other type throws IllegalArgumentException.
        if (type instanceof DataType) {
            switch ((DataType) type) {
                case DATE:
                case DATE_TIME:
                    component = "dateField";
                    break;
                case BOOLEAN:
                    component = "checkBox";
                    break;
                default:
                    component = "textField";
            }
        } else if (type instanceof EntityModel) {
            component = useLookup ? "lookupField" : "pickerField";
        } else if (type instanceof Enum) {
            component = "lookupField";
        } else {
            throw new IllegalArgumentException("Studio unsupported type: " + type + " for auto insert");
        }
        Element field = ownerDocument.createElement(component);
        // The input is bound to the given datasource by attribute name, so embedded rows pass the
        // nested datasource id here.
        field.setAttribute("datasource", datasource);
        field.setAttribute("property", attribute.getName());
        field.setAttribute("width", COLUMN_WIDTH);
        if (useLookup) {
            field.setAttribute("optionsDatasource", datasourceName);
        }
        row.appendChild(field);
        return row;
    }
}
