/*
 * Adds entity attributes to the XML layout of screens and keeps the screen's datasource
 * declarations in step with what was added. Callers first pick the attributes with
 * selectAttributesToAppend and the target components with findTargetsForEntity or
 * findTargetsInScreen, then pass one target to appendAttributes. appendAttributes calls
 * buildModifiedXml, which parses the screen XML, finds or rebuilds the target container, and adds
 * each attribute as a table column, a field, a grid row or a nested collection table, adding
 * datasource elements as needed. The result is serialized, stored on the screen together with
 * freshly processed XML, and a change event is dispatched and published. Targets taken from a
 * screen's processed XML carry a copy of their parent element chain, and the insertion code uses
 * it when the container is missing from the screen's own XML.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.DatabaseService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.views.EditorBackend;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.sd.ScreenProcessor;
import com.telsaria.studio.common.NamingUtils;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.ScreenChangedEvent;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.ed.attr.ElementLocator;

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

public class ScreenXmlAppender {

    /**
     * Width given to the single column of each field group created for embedded attributes.
     */
    public static final String DEFAULT_WIDTH = "250px";

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Receives a ScreenChangedEvent after a screen's XML has been replaced.
     */
    private EventEngine screenEventPublisher;
    /**
     * Only its process method is used here, to render the collection table template into an XML
     * string.
     */
    private DatabaseService templateEngine;
    private Project project;
    /**
     * Supplies the view of a related entity; that view's property names become the columns of a
     * generated collection table.
     */
    private EditorBackend viewProvider;
    /**
     * Recomputes a screen's processed XML after its own XML changes.
     */
    private ScreenProcessor screenProcessor;
    /**
     * Finds the datasource elements in a screen document that are bound to a given entity.
     */
    private ElementLocator elementLocator;

    public ScreenXmlAppender(EventEngine screenEventPublisher, DatabaseService templateEngine, Project project,
                             EditorBackend viewProvider, ScreenProcessor screenProcessor, ElementLocator elementLocator) {
        this.screenEventPublisher = screenEventPublisher;
        this.templateEngine = templateEngine;
        this.project = project;
        this.viewProvider = viewProvider;
        this.screenProcessor = screenProcessor;
        this.elementLocator = elementLocator;
    }

    /**
     * Returns the attributes that can be appended to a screen: datatype attributes except byte arrays,
     * enums, references other than one-to-many, compositions and embedded attributes.
     * @param attributes - collection of entity attributes
     * @return list of the attributes that should be added to a screen
     */
    public List<EntityAttribute> selectAttributesToAppend(List<EntityAttribute> attributes) {

        List<EntityAttribute> filtered = new ArrayList<>();
        for (EntityAttribute attribute : attributes) {
            // Because && binds tighter than ||, the cardinality test reads "cardinality set and
            // not ONE_TO_MANY"; a ONE_TO_MANY attribute is still kept when it is a composition,
            // enum, embedded or non-byte-array datatype.
            if ((attribute.isDatatype() && attribute.getType() != Datatypes.BasicDatatype.ByteArray)
                    || attribute.isEnum()
                    || attribute.getCardinality() != null && attribute.getCardinality() != EntityAttribute.Cardinality.ONE_TO_MANY
                        || attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION
                    || attribute.isEmbedded()) {

                filtered.add(attribute);
            }
        }
        return  filtered;
    }

    /**
     * Collects the components that show the specified entity in all screens based on templates.
     * @param entity - entity to filter screens by
     * @return list of containers for specified entity
     */
    public List<ScreenComponent> findTargetsForEntity(Entity entity) {
        List<ScreenComponent> elements = new ArrayList<>();

        for (Screen screen : project.getScreens()) {
            if (!screen.isBasedOnTemplate())
                continue;

            elements.addAll(findTargetsInScreen(entity, screen));
        }

        return  elements;
    }

    /**
     * Returns targets from the screen's own XML, plus targets found in the processed XML when the
     * screen has an ancestor and the entity has a parent; an unloaded screen (null XML) gives an
     * empty list.
     */
    public List<ScreenComponent> findTargetsInScreen(Entity entity, Screen screen) {
        List<ScreenComponent> components = new ArrayList<>();
        if (screen.getXml() == null) {
            logger.warn("Screen " + screen.getId() + " was not loaded");
            return components;
        }
        Document document = StudioXml.parse(screen.getXml());
        String namespace = StudioXml.getDefaultNamespace(document);

        components.addAll(collectTargets(entity, screen, document, namespace, false));

        // Targets found here are marked as parent targets, so each needs an id and carries a copy
        // of its parent chain.
        if (screen.getAncestorScreen() != null && entity.getParent() != null) {
            Document processedDoc = StudioXml.parse(screen.getProcessedXml());
            List<ScreenComponent> targets = collectTargets(entity.getParent(), screen, processedDoc, namespace, true);
            // The parent entity is tried first; only if it yields nothing is the entity itself
            // searched again in the processed document.
            if (targets.isEmpty()) {
                targets = collectTargets(entity, screen, processedDoc, namespace, true);
                components.addAll(targets);
            } else {
                components.addAll(targets);
            }
            // The same component can be found in both the own and the processed document, so pairs
            // of id and datasource seen earlier win over later ones.
            removeDuplicateTargets(components);
        }
        return components;
    }

    /**
     * Keeps the first component for each (id, datasource) pair and drops later ones. Components
     * with a null id are never treated as duplicates, because the check requires a non-null first
     * value.
     */
    private void removeDuplicateTargets(List<ScreenComponent> components) {
        Set<Pair> applied= new HashSet<>();
        List<ScreenComponent> duplicates = new ArrayList<>();
        for (ScreenComponent component : components) {
            for (Pair entry : applied) {
                if (entry.first != null && entry.first.equals(component.getId()) &&
                        entry.second.equals(component.getDatasource()))
                    duplicates.add(component);
            }
            applied.add(new Pair(component.getId(), component.getDatasource()));
        }
        components.removeAll(duplicates);
    }

    /**
     * For each datasource element tied to the entity, finds the components bound to that
     * datasource id and wraps each one as a ScreenComponent.
     */
    private List<ScreenComponent> collectTargets(Entity entity, Screen screen, Document document, String namespace, boolean parentTarget) {
        List<ScreenComponent> components = new ArrayList<>();

        List<Element> datasourceComponents = elementLocator.findElements(entity, document, namespace, !parentTarget);
        datasourceComponents.addAll(elementLocator.findAdditionalElements(entity, document, namespace));
        for (Element dsElement : datasourceComponents) {
            String datasource = dsElement.getAttribute("id");
            // A datasource without an id cannot be referenced by components, so it yields no
            // targets.
            if (StringUtils.isNotBlank(datasource)) {
                String screenView = dsElement.getAttribute("view");
                // Tables of the three kinds match through their rows child, field groups through
                // their own datasource attribute, and grids when any descendant element has a
                // matching datasource attribute.
                final List<Element> collectionElements = new XPathWrapper("//:table[:rows/@datasource=$datasource] | " +
                        "//:groupTable[:rows/@datasource=$datasource] | " +
                        "//:treeTable[:rows/@datasource=$datasource] | " +
                        "//:fieldGroup[@datasource=$datasource]" +
                        "| //:grid[.//*/@datasource=$datasource]")
                        .bindDefaultNamespace(namespace)
                        .bindVariable("datasource", datasource)
                        .evaluate(document, Element.class);

                for (Element collectionElement : collectionElements) {
                    String tagName = collectionElement.getNodeName();
                    boolean isFieldGroupOrGrid = "fieldGroup".equals(tagName) || "grid".equals(tagName);
                    String elementId = collectionElement.getAttribute("id");

                    // targets from the parent screen need an explicit id
                    if (parentTarget && Strings.isNullOrEmpty(elementId))
                        continue;

                    ScreenComponent component = new ScreenComponent(screen, elementId, collectionElement.getLocalName(),
                            StringUtils.defaultIfBlank(screenView, ""), datasource, isFieldGroupOrGrid);

                    // The chain lets a descendant screen rebuild the path from layout down to this
                    // component when it is absent from its own XML.
                    if (parentTarget) {
                        component.setElement(createParentChain(document, collectionElement));
                    }
                    components.add(component);
                }
            }
        }
        return components;
    }

    /**
     * Copies the chain of ancestors between the node and the nearest layout ancestor, keeping only
     * tag names and id attributes, and returns the outermost copy. Example: layout > vbox#main >
     * groupBox#g > table gives vbox#main containing groupBox#g. It returns null when the node's
     * parent is the layout itself.
     */
    @Nullable
    private Element createParentChain(Document document, Node node) {
        Element root = null;
        Node parent = node.getParentNode();
        // Walking upward, each new copy wraps the previous result, so the outermost copy ends up
        // as the root and the direct parent of the node ends up innermost.
        while (!"layout".equals(parent.getNodeName())) {
            Element element = document.createElement(parent.getNodeName());
            Node idAttribute = parent.getAttributes().getNamedItem("id");
            if (idAttribute != null) {
                element.setAttribute("id", idAttribute.getNodeValue());
            }
            if (root == null) {
                root = element;
            } else {
                element.appendChild(root);
                root = element;
            }
            parent = parent.getParentNode();
        }
        return root;
    }

    /**
     * Replaces the screen XML only when buildModifiedXml produced a result; otherwise the screen
     * stays unchanged and an error is logged.
     */
    public void appendAttributes(ScreenComponent target, Entity entity, Collection<EntityAttribute> attributes, InsertionOption... options) {
        String generatedXml = buildModifiedXml(target, entity, attributes, options);
        if (!Strings.isNullOrEmpty(generatedXml)) {
            Screen screen = target.getScreen();
            ScreenChangedEvent screenChangedEvent = new ScreenChangedEvent(screen, this);
            // The processed XML is derived from the new XML, so it must be set after it and before
            // the event goes out.
            screen.setXml(generatedXml);
            screen.setProcessedXml(screenProcessor.processScreen(screen));

            screenChangedEvent.dispatch();
            screenEventPublisher.publish(screenChangedEvent);
        } else {
            logger.error("Modified xml was not generated. Attributes weren't appended to screen {}",
                    target.getScreen().getId());
        }
    }

    /**
     * Returns the serialized modified document, or null when no container for the attributes can
     * be found or rebuilt.
     */
    public String buildModifiedXml(ScreenComponent target, Entity entity, Collection<EntityAttribute> attributes, InsertionOption... options) {
        String modifiedXml = null;

        Document document = StudioXml.parse(target.getScreen().getXml());

        String namespace = StudioXml.getDefaultNamespace(document);
        // The XPath built by the target locates the container in the screen's own XML; in a
        // descendant screen it may be absent because it lives in the ancestor.
        Element targetElement = new XPathWrapper(target.buildXPath()).bindDefaultNamespace(namespace).evaluateAsElement(document);
        boolean isParentTarget = false;
        // the target is missing in a descendant screen, so its container is recreated
        if (target.getScreen().getAncestorScreen() != null && targetElement == null) {
            // One single-valued attribute is enough to trigger an empty container rebuilt from the
            // target's type; createContainer returns null when the target has no id.
            for (EntityAttribute attribute : attributes) {
                if (attribute.getCardinality() == null || !attribute.getCardinality().isMany()) {
                    targetElement = createContainer(document, target, namespace);
                    break;
                }
            }
            // editor screens: restore the chain of parent elements of the target
            if (targetElement == null && target.getScreen().getId().endsWith(".edit")) {
                targetElement = getOrCreateContainer(document, target, namespace);
                // Marks the container as rebuilt from the parent chain, which makes a collection
                // table go inside it instead of after it.
                isParentTarget = true;
            }
        }

        if (targetElement != null) {
            for (EntityAttribute attribute : attributes) {
                // Collection attributes are added only to targets that allow many; the rest are
                // logged and skipped, while the other attributes are still added.
                if (attribute.getCardinality() == null || !attribute.getCardinality().isMany() || target.isAllowMany()) {
                    addAttributeToElement(targetElement, attribute, target, entity, isParentTarget, options);
                } else {
                    logger.warn("Cardinality of attribute {} is {}. The attribute cannot be added to screen {}", attribute.getName(), attribute.getCardinality(), target.getScreen().getId());
                }
            }

            // The project is passed to serialization along with the document.
            modifiedXml = StudioXml.serialize(document, project);
        } else {
            logger.error("Container for new attributes not found. ScreenId: {}, containerId: {}", target.getScreen().getId(), target.getId());
        }

        return modifiedXml;
    }

    /**
     * Returns the element that new content should go into: the innermost element of the target's
     * parent chain, reusing a matching element already in the document, or the layout when the
     * target has no chain.
     */
    private Element getOrCreateContainer(Document document, ScreenComponent target, String namespace) {
        Element layout = new XPathWrapper("//:layout").bindDefaultNamespace(namespace).evaluateAsElement(document);

        Element rootElement = target.getElement();
        Element elementToInsert;
        if (rootElement != null) {
            // The chain belongs to another document and must be imported before it can be
            // inserted.
            Element imported = (Element) document.importNode(rootElement, true);
            elementToInsert = getInnermostElement(imported);
            // An innermost element without an id cannot be matched, so the whole imported chain is
            // added under layout.
            if (Strings.isNullOrEmpty(elementToInsert.getAttribute("id"))) {
                layout.appendChild(imported);
            } else {
                String tagName = elementToInsert.getNodeName();
                Element present = new XPathWrapper("//:" + tagName + "[@id=$containerId]")
                        .bindDefaultNamespace(namespace)
                        .bindVariable("containerId", elementToInsert.getAttribute("id"))
                        .evaluateAsElement(document);

                // Example: if the innermost copy is groupBox#g and the document already has a
                // groupBox with id g, that element is returned and the imported chain is
                // discarded.
                if (present != null)
                    elementToInsert = present;
                else
                    layout.appendChild(imported);
            }
        } else {
            // The layout element itself becomes the container.
            elementToInsert = layout;
        }

        return elementToInsert;
    }

    /**
     * Builds an empty container with the target's id and type and places it under layout,
     * following the target's parent chain when there is one; returns null for a target without an
     * id.
     */
    private Element createContainer(Document document, ScreenComponent target, String namespace) {
        String id = target.getId();
        Element newContainer = null;
        if (!Strings.isNullOrEmpty(id)) {
            Element layout = new XPathWrapper("//:layout").bindDefaultNamespace(namespace).evaluateAsElement(document);

            // The processed XML includes what the screen inherits, which is where the original
            // field group and its columns are looked up.
            Document documentWithAncestors = StudioXml.parse(target.getScreen().getProcessedXml());

            switch (target.getType()) {
                case "fieldGroup": {
                    // Only the id of the first column is copied, so fields added later land in a
                    // column with the same id as in the inherited field group.
                    Element column = new XPathWrapper("//:fieldGroup[@id=$containerId]//:column[1]")
                            .bindDefaultNamespace(namespace)
                            .bindVariable("containerId", id)
                            .evaluateAsElement(documentWithAncestors);
                    newContainer = document.createElement("fieldGroup");
                    newContainer.setAttribute("id", id);
                    if (column != null) {
                        Element newColumn = document.createElement("column");
                        newColumn.setAttribute("id", column.getAttribute("id"));
                        newContainer.appendChild(newColumn);
                    }
                    break;
                }
                case "table":
                case "groupTable":
                case "treeTable": {
                    newContainer = document.createElement(target.getType());
                    newContainer.setAttribute("id", id);
                    newContainer.appendChild(document.createElement("columns"));
                    break;
                }
                case "grid": {
                    newContainer = document.createElement("grid");
                    newContainer.setAttribute("id", id);
                    newContainer.appendChild(document.createElement("rows"));
                    break;
                }
            }

            // With a chain, the container is placed at the matching depth instead of directly
            // under layout.
            if (target.getElement() != null) {
                insertContainerIntoLayout(target.getElement(), layout, newContainer, document);
            } else {
                layout.appendChild(newContainer);
            }
        }
        return newContainer;
    }

    /**
     * Walks down the chain and the layout together, descending while a child of the current layout
     * element has the same tag and id as the current chain element. The unmatched rest of the
     * chain is imported with the container inside its innermost element; if the whole chain
     * matched, the container goes directly into the deepest match.
     */
    private void insertContainerIntoLayout(Element outerElement, Element layout, Element newContainer, Document document) {
        Element lastOldParent = outerElement;
        Element lastNewParent = layout;
        boolean elementNotFound = false;
        while (lastOldParent != null && !elementNotFound) {
            elementNotFound = true;
            //noinspection unchecked
            for (Element child : DomUtil.getChildren(lastNewParent)) {
                // getAttribute returns an empty string for a missing id, so two id-less elements
                // with the same tag count as a match.
                if (StringUtils.equals(child.getNodeName(), lastOldParent.getNodeName())
                        && StringUtils.equals(child.getAttribute("id"), lastOldParent.getAttribute("id"))) {
                    lastNewParent = child;
                    lastOldParent = (Element) lastOldParent.getFirstChild();
                    elementNotFound = false;
                    break;
                }
            }
        }
        // Example: chain vbox#main > groupBox#g and layout holding only vbox#main; groupBox#g is
        // imported, receives the container, and is appended to vbox#main.
        if (lastOldParent != null) {
            outerElement = (Element) document.importNode(lastOldParent, true);
            getInnermostElement(outerElement).appendChild(newContainer);
            lastNewParent.appendChild(outerElement);
        } else {
            lastNewParent.appendChild(newContainer);
        }
    }

    /**
     * Follows first children down to the deepest one; it assumes every first child is an Element,
     * as in chains built by createParentChain.
     */
    private Element getInnermostElement(@Nonnull Element root) {
        Element inner = root;
        while (inner.getFirstChild() != null) {
            inner = (Element) inner.getFirstChild();
        }
        return inner;
    }

    /**
     * Collection attributes become a nested table rendered from a template and get a collection
     * datasource; other attributes become a column, field or grid row depending on the target
     * type, with lookup and composition datasources added as needed.
     */
    protected void addAttributeToElement(Element element, EntityAttribute attribute, ScreenComponent target, Entity entity, boolean isAddedFromParent, InsertionOption... options) {
        if (attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
            Entity relatedEntity = (Entity) attribute.getType();
            View view = viewProvider.getView(relatedEntity);
            // Keeps the view's property order and drops repeated names.
            Set<String> columns = new LinkedHashSet<>();
            for (View.Property prop : view.getProperties()) {
                columns.add(prop.getName());
            }

            Map<String, Object> params = buildTemplateParams(attribute, entity, columns);

            String result = templateEngine.process("sd/collectionAttributeTable.xml", params);
            try {
                Document doc = element.getOwnerDocument();

                // External general and parameter entities and external DTD loading are turned off
                // before the template output is parsed.
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Node importedResultNode = doc.importNode(
                        builderFactory.newDocumentBuilder()
                                .parse(new ByteArrayInputStream(result.getBytes()))
                                .getDocumentElement(), true);

                // Normally the table is placed right after the target as its sibling; when the
                // target was rebuilt from a parent chain it is placed inside the target.
                if (!isAddedFromParent) {
                    element.getParentNode().insertBefore(importedResultNode, element.getNextSibling());
                } else {
                    element.appendChild(importedResultNode);
                }

                // The collection datasource is named after the attribute plus "Ds" and is added
                // under the target's datasource.
                addCollectionDatasource(attribute.getName(), target.getDatasource(), doc, target.getScreen());
            } catch (Exception e) {
                // Any failure in rendering, parsing or inserting is rethrown unchecked, so the
                // whole append fails.
                throw new RuntimeException(e);
            }
        } else {
            // Choose if attribute should be inserted as a lookup field/column
            boolean isLookup = false;

            // The options datasource id is the formatted attribute name with "Ds" appended; it is
            // used only when the attribute ends up as a lookup.
            String optionsDatasourceId = NamingUtils.formatName(attribute.getName(), project) + "Ds";

            // the LOOKUP_FOR_ENTITY option turns associations into lookups
            if (options != null && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
                for (InsertionOption option : options) {
                    if (option == InsertionOption.LOOKUP_FOR_ENTITY) {
                        isLookup = true;
                        break;
                    }
                }
            }

            // Without the option, a dropdown lookup type also makes a lookup, but only for
            // attributes with a set, single-valued cardinality.
            if (!isLookup && attribute.getLookupType() == EntityAttribute.LookupType.DROPDOWN
                    && attribute.getCardinality() != null && !attribute.getCardinality().isMany()) {
                isLookup = true;
            }

            switch (target.getType()) {
                case "table":
                case "groupTable":
                case "treeTable": {
                    // A table that has no columns element yet gets one before the new column is
                    // added.
                    Element columns = DomUtil.getChild(element, "columns");
                    if (columns == null) {
                        columns = element.getOwnerDocument().createElement("columns");
                        element.appendChild(columns);
                    }
                    // Embedded attributes expand into one column per property of the embedded
                    // type.
                    if (attribute.isEmbedded()) {
                        addEmbeddedColumns(columns, attribute);
                    } else {
                        Element column = element.getOwnerDocument().createElement("column");
                        column.setAttribute("id", attribute.getName());
                        columns.appendChild(column);
                    }
                    break;
                }
                case "fieldGroup":
                    // Field groups get one field for a plain attribute or a set of nested fields
                    // for an embedded one.
                    if (!attribute.isEmbedded()) {
                        addFieldElement(element, attribute, isLookup, optionsDatasourceId, target);
                    } else {
                        addEmbeddedFields(element, attribute, target);
                    }
                    break;
                case "grid":
                    // A grid without a rows element gets one first; each plain attribute adds one
                    // row.
                    Element rows = DomUtil.getChild(element, "rows");
                    if (rows == null) {
                        rows = element.getOwnerDocument().createElement("rows");
                        element.appendChild(rows);
                    }
                    if (!attribute.isEmbedded()) {
                        rows.appendChild(createAttributeRow(attribute, entity, rows, target.getDatasource(), optionsDatasourceId, isLookup));
                        if (isLookup) {
                            addDsContextCollectionDatasource(optionsDatasourceId, attribute, element.getOwnerDocument(), target.getScreen());
                        }
                        // A one-to-one composition needs its own nested datasource for editing the
                        // related entity.
                        if (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE
                                && attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
                            ensureDatasource(attribute.getName(), target.getDatasource(), element.getOwnerDocument(), target.getScreen());
                        }
                    } else {
                        addNestedFieldColumns(element, attribute, target, optionsDatasourceId, rows);
                    }
                    break;
            }
        }
    }

    /**
     * Builds the variables used by the collection table template. Both owner class name keys take
     * the entity's class name, and the group box, table height and dialog flag are fixed values.
     */
    protected Map<String, Object> buildTemplateParams(EntityAttribute attribute, Entity entity, Set<String> columns) {
        Map<String, Object> params = new HashMap<>();

        params.put("viewProperty_name", attribute.getName());
        params.put("owner", attribute.isOwner());
        params.put("cardinality_ONE_TO_MANY", attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_MANY);
        params.put("cardinality_MANY_TO_MANY", attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY);

        params.put("attribute_owner_entity_className", entity.getClassName());

        params.put("entity_className", entity.getClassName());
        params.put("entity_packageName", entity.getPackageName());

        params.put("createGroupBox", true);
        params.put("tableHeight", "200px");
        params.put("openTypeDialog", false);

        params.put("columns", columns);
        return params;
    }

    /**
     * Adds one column per property of the embedded type's "_local" view and returns silently when
     * the type is not an entity, has no attributes or has no such view.
     */
    private void addEmbeddedColumns(Element columns, EntityAttribute embedded) {
        if (!(embedded.getType() instanceof Entity)) {
            return;
        }

        Entity related = (Entity) embedded.getType();
        if (related.getAttributes().isEmpty()) {
            return;
        }

        View view = related.findView("_local");
        if (view == null) {
            return;
        }

        for (View.Property property : view.getProperties()) {
            Element column = columns.getOwnerDocument().createElement("column");
            // Example: embedded attribute address with view property city gives column id
            // "address.city".
            column.setAttribute("id", embedded.getName() + "." + property.getName());
            columns.appendChild(column);
        }
    }

    /**
     * Adds one grid row per "_local" view property of the embedded type, with each row bound to
     * the embedded datasource and not to the grid's own datasource.
     */
    private void addNestedFieldColumns(Element grid, EntityAttribute embedded, ScreenComponent target, String optionsDs, Element rows) {
        if (!(embedded.getType() instanceof Entity)) {
            return;
        }

        Entity related = (Entity) embedded.getType();
        if (related.getAttributes().isEmpty()) {
            return;
        }

        View view = related.findView("_local");
        if (view == null) {
            return;
        }

        // Stops when the parent datasource cannot be found or created, leaving the grid unchanged.
        String embeddedDs = ensureDatasource(embedded.getName(), target.getDatasource(), grid.getOwnerDocument(), target.getScreen());
        if (embeddedDs == null) {
            return;
        }

        for (View.Property property : view.getProperties()) {
            EntityAttribute attribute = related.findAttribute(property.getName());
            // Nested rows are never dropdown lookups, so entity-typed properties get a picker
            // field.
            Element nestedRow = createAttributeRow(attribute, related, rows, embeddedDs, optionsDs, false);
            rows.appendChild(nestedRow);
        }
    }

    /**
     * Adds fields for each "_local" view property of the embedded type. If any of those names
     * already appears in the field group, the fields go into a new field group placed after it;
     * otherwise they go into the existing group, each with an explicit datasource.
     */
    private void addEmbeddedFields(Element fieldGroup, EntityAttribute embedded, ScreenComponent target) {
        if (!(embedded.getType() instanceof Entity)) {
            return;
        }

        Entity related = (Entity) embedded.getType();
        if (related.getAttributes().isEmpty()) {
            return;
        }

        View view = related.findView("_local");
        if (view == null) {
            return;
        }

        String embeddedDs = ensureDatasource(embedded.getName(), target.getDatasource(), fieldGroup.getOwnerDocument(), target.getScreen());
        if (embeddedDs == null) {
            return;
        }

        List<View.Property> properties = view.getProperties();
        Element fieldContainer = fieldGroup;

        Set<String> existingFieldNames = collectExistingFieldNames(fieldGroup);
        for (View.Property property : properties) {
            // if any of embedded attributes are already present, we create new field group
            // to add embedded attributes
            if (existingFieldNames.contains(property.getName())) {
                fieldContainer = createFieldGroup(fieldGroup, embeddedDs, embedded.getName());
                break;
            }
        }
        // The first column, if there is one, receives the fields; otherwise they go directly into
        // the container.
        Element newColumn = DomUtil.getChild(fieldContainer, "column");
        for (View.Property property : properties) {
            String attributeName = property.getName();
            Element nestedField = fieldContainer.getOwnerDocument().createElement("field");
            nestedField.setAttribute(getFieldIdAttributeName(), attributeName);
            // Fields in the new group take the embedded datasource from the group, so only fields
            // in the original group need it set.
            if (fieldContainer == fieldGroup) {
                nestedField.setAttribute("datasource", embeddedDs);
            }
            EntityAttribute nestedAttribute = related.findAttribute(attributeName);
            // A string property with a blank length gets a five-row field.
            if (nestedAttribute != null
                    && nestedAttribute.getType() == Datatypes.BasicDatatype.String
                    && StringUtils.isBlank(nestedAttribute.getLength())) {
                nestedField.setAttribute("rows", "5");
            }
            if (newColumn != null) {
                newColumn.appendChild(nestedField);
            } else {
                fieldContainer.appendChild(nestedField);
            }
        }
    }

    /**
     * Places a field group bound to the embedded datasource right after the given one, with id
     * embeddedName + "FieldGroup" and a single column of DEFAULT_WIDTH. Example: embedded name
     * address gives id "addressFieldGroup".
     */
    private Element createFieldGroup(Element fieldGroup, String embeddedDs, String embeddedName) {
        Element newFieldGroup = fieldGroup.getOwnerDocument().createElement("fieldGroup");
        if (fieldGroup.getNextSibling() == null) {
            fieldGroup.getParentNode().appendChild(newFieldGroup);
        } else {
            fieldGroup.getParentNode().insertBefore(newFieldGroup, fieldGroup.getNextSibling());
        }
        newFieldGroup.setAttribute("id", embeddedName + "FieldGroup");
        newFieldGroup.setAttribute("datasource", embeddedDs);
        Element column = DomUtil.appendChild(newFieldGroup, "column");
        column.setAttribute("width", DEFAULT_WIDTH);

        return newFieldGroup;
    }

    /**
     * Fields are identified by a "property" attribute when the project's base projects group is
     * recognized by BaseProjectVersions, and by "id" otherwise; readers and writers of fields must
     * use the same choice.
     */
    private String getFieldIdAttributeName() {
        return BaseProjectVersions.isBaseProjectsGroup(project.getBaseProjectsGroup()) ? "property" : "id";
    }

    /**
     * Reads field names from fields directly in the group and in its direct columns; a field
     * without the attribute adds an empty name.
     */
    private Set<String> collectExistingFieldNames(Element fieldGroup) {
        Set<String> existingFieldNames = new LinkedHashSet<>();
        List<Element> fields = new ArrayList<>(DomUtil.getChildren(fieldGroup, "field"));
        DomUtil.getChildren(fieldGroup, "column").forEach(column -> fields.addAll(DomUtil.getChildren(column, "field")));
        for (Element field : fields) {
            existingFieldNames.add(field.getAttribute(getFieldIdAttributeName()));
        }
        return existingFieldNames;
    }

    /**
     * Adds one field to the group's first column, or to the group itself when there is no column.
     * String attributes with a blank length get five rows.
     */
    private void addFieldElement(Element group, EntityAttribute attribute, boolean isLookup, String optionsDs, ScreenComponent target) {
        Element field = group.getOwnerDocument().createElement("field");
        field.setAttribute(getFieldIdAttributeName(), attribute.getName());
        if (attribute.getType() == Datatypes.BasicDatatype.String && StringUtils.isBlank(attribute.getLength())) {
            field.setAttribute("rows", "5");
        }
        Element column = DomUtil.getChild(group, "column");
        if (column != null) {
            column.appendChild(field);
        } else {
            group.appendChild(field);
        }

        // An association lookup gets a collection datasource for its options, and the field points
        // to it.
        if (isLookup && attribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION) {
            addDsContextCollectionDatasource(optionsDs, attribute, group.getOwnerDocument(), target.getScreen());
            field.setAttribute("optionsDatasource", optionsDs);
        }

        if (attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE
                && attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
            ensureDatasource(attribute.getName(), target.getDatasource(), group.getOwnerDocument(), target.getScreen());
        }
    }

    /**
     * Makes sure a datasource named attributeName + "Ds" exists and returns that name, or null
     * when the parent datasource cannot be found.
     */
    @Nullable
    private String ensureDatasource(String attributeName, String parentDs, Document doc, Screen screen) {
        Element dsContext = findDatasourceElement(parentDs, doc, screen);
        if (dsContext == null) {
            logger.error("Datasource with id {} not found in screen {}", parentDs, screen.getId());
            return null;
        }

        String namespace = StudioXml.getDefaultNamespace(doc);
        String dsName = attributeName + "Ds";

        // The path starts with //, so although it is evaluated against the parent datasource
        // element it searches the whole document; a match anywhere means nothing new is created.
        Element embeddedDs = new XPathWrapper("//:datasource[@id=$dsId]")
                .bindDefaultNamespace(namespace)
                .bindVariable("dsId", dsName)
                .evaluateAsElement(dsContext);
        if (embeddedDs == null) {
            embeddedDs = doc.createElement("datasource");
            embeddedDs.setAttribute("id", dsName);
            embeddedDs.setAttribute("property", attributeName);
            dsContext.appendChild(embeddedDs);
        }
        // The name is returned whether the datasource was found or just created.
        return dsName;
    }

    /**
     * Adds a collectionDatasource with id name + "Ds" under the parent datasource unless one of
     * its direct children already has that id.
     */
    private void addCollectionDatasource(String name, String parentDsName, Document doc, Screen screen) {
        Element dsContext = findDatasourceElement(parentDsName, doc, screen);
        if (dsContext == null) {
            logger.error("Datasource for entity {} not found in screen {}", name, screen.getId());
            return;
        }

        for (Element element : DomUtil.getChildren(dsContext)) {
            if (Objects.equals(name + "Ds", element.getAttribute("id")))
                return;
        }
        Element collectionDs = doc.createElement("collectionDatasource");
        collectionDs.setAttribute("id", name + "Ds");
        collectionDs.setAttribute("property", name);
        dsContext.appendChild(collectionDs);
    }

    /**
     * Finds the datasource with the given id anywhere under dsContext. In a screen with an
     * ancestor, a missing one is created as a datasource holding only that id, so nested
     * datasources can hang under it; in other screens the result is null.
     */
    @Nullable
    private Element findDatasourceElement(String parentDsName, Document doc, Screen screen) {
        String namespace = StudioXml.getDefaultNamespace(doc);
        Element dsContext = new XPathWrapper("//:dsContext//:datasource[@id=$dsId]")
                .bindDefaultNamespace(namespace)
                .bindVariable("dsId", parentDsName)
                .evaluateAsElement(doc);

        if (dsContext == null && screen.getAncestorScreen() != null) {
            Element rootElement = new XPathWrapper("//:dsContext")
                    .bindDefaultNamespace(namespace)
                    .evaluateAsElement(doc);
            dsContext = doc.createElementNS(namespace, "datasource");
            dsContext.setAttribute("id", parentDsName);
            if (rootElement == null) {
                rootElement = doc.createElementNS(namespace, "dsContext");
                // A new dsContext is made the first child of the root element.
                doc.getDocumentElement().insertBefore(rootElement, doc.getDocumentElement().getFirstChild());
            }
            rootElement.appendChild(dsContext);
        }
        return dsContext;
    }

    /**
     * Adds an options collection datasource for an entity-typed attribute, loading every instance
     * of the related entity with the "_minimal" view. It does nothing for non-entity types, for a
     * missing dsContext, or when a direct child of dsContext already has the id.
     */
    private void addDsContextCollectionDatasource(String optionsDs, EntityAttribute attribute, Document doc, Screen screen) {
        if (!(attribute.getType() instanceof Entity))
            return;

        Entity related = (Entity) attribute.getType();
        String namespace = StudioXml.getDefaultNamespace(doc);
        Element dsContext = new XPathWrapper("//:dsContext")
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(doc);

        if (dsContext == null) {
            logger.error("dsContext element not found in screen {}", screen.getId());
            return;
        }
        for (Element element : DomUtil.getChildren(dsContext)) {
            if (Objects.equals(optionsDs, element.getAttribute("id")))
                return;
        }

        Element dsElement = doc.createElement("collectionDatasource");
        dsElement.setAttribute("id", optionsDs);
        dsElement.setAttribute("class", related.getFqn());
        dsElement.setAttribute("view", "_minimal");
        // Example: related entity named Customer gives the query "select e from Customer e".
        Node cdataNode = doc.createCDATASection("select e from " + related.getName() + " e");
        dsElement.appendChild(cdataNode);

        dsContext.appendChild(dsElement);
    }

    /**
     * Builds a grid row holding a label and an input bound to the given datasource and attribute.
     * Dates and date-times get a date field, booleans a check box, other basic types a text field,
     * enums a lookup field, and entities a lookup or picker depending on the flag.
     */
    protected Element createAttributeRow(EntityAttribute attribute, Entity entity, Element rows, String componentDataSource, String optionsDataSource, boolean dopdownLookup) {
        Document doc = rows.getOwnerDocument();
        Element row = doc.createElement("row");

        Element label = doc.createElement("label");
        label.setAttribute("value", "msg://" + entity.getPackageName() + "/" + entity.getClassName() + "." + attribute.getName());
        row.appendChild(label);

        String component;
        DataType type = attribute.getType();

        if (type instanceof Datatypes.BasicDatatype) {
            switch ((Datatypes.BasicDatatype) type) {
                case Date:
                case DateTime:
                    component = "dateField";
                    break;
                case Boolean:
                    component = "checkBox";
                    break;
                default:
                    component = "textField";
            }
        } else if (type instanceof Entity) {
            component = dopdownLookup ? "lookupField" : "pickerField";
        } else if (type instanceof com.telsaria.studio.common.model.Enum) {
            component = "lookupField";
        } else {
            // Any other attribute type stops the whole insert with an exception.
            throw new IllegalArgumentException("Studio unsupported type: " + type + " for auto insert");
        }

        Element field = doc.createElement(component);

        field.setAttribute("datasource", componentDataSource);
        field.setAttribute("property", attribute.getName());
        // The option datasource is set only for dropdown lookups; pickers and other inputs do not
        // use one.
        field.setAttribute("width", "250px");
        if (dopdownLookup) {
            field.setAttribute("optionsDatasource", optionsDataSource);
        }

        row.appendChild(field);

        return row;
    }
}
