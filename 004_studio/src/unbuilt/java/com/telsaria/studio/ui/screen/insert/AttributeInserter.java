/*
 * Finds places in screen XML where entity attributes can be added, then rewrites that XML to add
 * them as table columns, field-group fields, grid rows or nested collection tables. Discovery
 * starts at findTemplateComponents or findScreenComponents. These parse a screen's xml, and for a
 * screen with an ancestor also its processed xml, and turn each table, groupTable, treeTable,
 * fieldGroup or grid bound to a matching datasource into a ComponentInfo. Insertion runs from
 * insertAttributes through generateModifiedXml, which finds or builds the target container in a
 * freshly parsed document. addAttribute then creates the elements and any nested datasources, and
 * the serialized result is stored back on the screen before an ExtendScreenCommand is posted.
 */
package com.telsaria.studio.ui.screen.insert;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.metadata.MetaDataProvider;
import com.telsaria.studio.backend.xml.ScreenXmlParser;
import com.telsaria.studio.common.CommonUtils;
import com.telsaria.studio.common.ComponentKey;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.command.ExtendScreenCommand;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.ui.attribute.ComponentFinder;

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
 * Generates and inserts modified xml of a screen when user inserts entity attributes
 */
public class AttributeInserter {

    /**
     * Width set on every generated grid field and on the column of a field group created for
     * embedded properties.
     */
    public static final String DEFAULT_WIDTH = "250px";

    /**
     * Receives the ExtendScreenCommand posted by insertAttributes once the screen holds the new
     * xml.
     */
    private EventEngine screenStorage;
    private TemplateEngine templateEngine;
    private Project project;
    private MetaDataProvider metaDataProvider;
    /**
     * Recomputes the screen's processed xml after insertAttributes replaces its xml.
     */
    private ScreenXmlParser xmlProcessor;
    /**
     * Supplies the datasource elements that component discovery starts from.
     */
    private ComponentFinder componentFinder;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public AttributeInserter(EventEngine screenStorage, TemplateEngine templateEngine,
                             Project project, MetaDataProvider metaDataProvider, ScreenXmlParser xmlProcessor,
                             ComponentFinder componentFinder) {
        this.screenStorage = screenStorage;
        this.templateEngine = templateEngine;
        this.project = project;
        this.metaDataProvider = metaDataProvider;
        this.xmlProcessor = xmlProcessor;
        this.componentFinder = componentFinder;
    }

    /**
     * Selects attributes that are used for generating field or column
     *
     * @param attributes - list of attributes
     * @return - list of complex attributes
     */
    public List<Attribute> selectComplexAttributes(List<Attribute> attributes) {
        // Keeps, in input order, each attribute that passes any one test: a datatype other than
        // BYTE_ARRAY, an enum, a non-null cardinality other than ONE_TO_MANY, EMBEDDED mapping, or
        // the embedded flag. For example, a byte-array photo and a ONE_TO_MANY items list are
        // dropped, while a MANY_TO_MANY tags reference stays. An empty input gives an empty list.
        List<Attribute> complexAttributes = new ArrayList<>();
        for (Attribute attribute : attributes) {
            if ((attribute.isDatatype() && attribute.getType() != Datatype.BYTE_ARRAY) ||
                    attribute.isEnum() ||
                    (attribute.getCardinality() != null && attribute.getCardinality() != Cardinality.ONE_TO_MANY) ||
                    attribute.getMappingType() == MappingType.EMBEDDED || attribute.isEmbedded()) {
                complexAttributes.add(attribute);
            }
        }
        return complexAttributes;
    }

    /**
     * Finds all possible to add attributes components in all screens based on template
     *
     * @param entity - root entity
     * @return - list of detected components
     */
    public List<ComponentInfo> findTemplateComponents(Entity entity) {
        // Only screens flagged as template-based are searched, and the results of each are
        // concatenated in the order the project's screen set iterates.
        List<ComponentInfo> components = new ArrayList<>();
        Set<Screen> screens = project.getScreens();
        for (Screen screen : screens) {
            if (!screen.isBasedOnTemplate()) {
                continue;
            }
            components.addAll(findScreenComponents(entity, screen));
        }
        return components;
    }

    /**
     * Finds all possible to add attributes components in the screen.
     *
     * @param entity - root entity
     */
    public List<ComponentInfo> findScreenComponents(Entity entity, Screen screen) {
        List<ComponentInfo> components = new ArrayList<>();
        // A screen whose xml is null gives an empty list and a warning instead of a parse attempt.
        if (screen.getXml() == null) {
            logger.warn("Screen " + screen.getId() + " was not loaded");
            return components;
        }
        Document doc = XmlUtils.parse(screen.getXml());
        String namespace = XmlUtils.getNamespace(doc);
        //finds components in the screen itself
        components.addAll(findComponentsInDocument(entity, screen, doc, namespace, false));

        //finds components in extensible screen
        if (screen.getAncestorScreen() != null && entity.getParent() != null) {
            // For an extending screen whose entity has a parent, the processed xml is searched in
            // lookup mode, first for datasources of the parent entity. The entity itself is tried
            // only when that search finds nothing, so results from this document come from one
            // entity or the other, never both.
            Document inheritedDoc = XmlUtils.parse(screen.getProcessedXml());
            List<ComponentInfo> inheritedComponents = findComponentsInDocument(entity.getParent(),
                    screen, inheritedDoc, namespace, true);

            if (inheritedComponents.isEmpty()) {
                List<ComponentInfo> inheritedSubEntityComponents = findComponentsInDocument(entity,
                        screen, inheritedDoc, namespace, true);
                components.addAll(inheritedSubEntityComponents);
            } else {
                components.addAll(inheritedComponents);
            }

            // The screen's own components and those found in the processed xml can name the same
            // component id and datasource, so later repeats are dropped. Screens without an
            // ancestor skip this step.
            removeDuplicateComponents(components);
        }
        return components;
    }

    private void removeDuplicateComponents(List<ComponentInfo> components) {
        // Walks the list in order and remembers a ComponentKey built from each entry's component
        // id and datasource id. A later entry is collected when a remembered key's template equals
        // its component id and its ds equals its datasource id; keys with a null template never
        // match. Removal waits until after the loop so the list is not changed while it is being
        // iterated.
        Set<ComponentKey> allDs = new HashSet<>();
        List<ComponentInfo> removed = new ArrayList<>();
        for (ComponentInfo info : components) {
            for (ComponentKey key : allDs) {
                if (key.template != null && key.template.equals(info.getComponentId())
                        && key.ds.equals(info.getDatasourceId())) {
                    removed.add(info);
                }
            }
            allDs.add(new ComponentKey(info.getComponentId(), info.getDatasourceId()));
        }
        components.removeAll(removed);
    }

    private List<ComponentInfo> findComponentsInDocument(Entity entity, Screen screen, Document doc, String namespace, boolean isLookup) {
        // In lookup mode, components without an id are skipped and each kept component records its
        // ancestor chain, which is later used to rebuild its container in the extending screen.
        List<ComponentInfo> components = new ArrayList<>();
        // The last argument to findDatasources is the negation of isLookup. Additional datasources
        // for the entity are appended to the same list.
        List<Element> datasources = componentFinder.findDatasources(entity, doc, namespace, !isLookup);

        datasources.addAll(componentFinder.findAdditionalDatasources(entity, doc, namespace));

        for (Element dsElement : datasources) {
            String dsId = dsElement.getAttribute("id");
            // Datasources with a blank id are ignored, because the component query matches by id.
            if (StringUtils.isNotBlank(dsId)) {
                String view = dsElement.getAttribute("view");
                // One XPath union collects three kinds of element: table, groupTable and treeTable
                // elements whose rows child uses this datasource, fieldGroup elements bound to it
                // directly, and grid elements with any descendant bound to it. With dsId orderDs,
                // a table containing rows datasource=orderDs matches.
                List<Element> componentElements = new XPathWrapper("//:table[:rows/@datasource='" + dsId + "'] " +
                        "| //:groupTable[:rows/@datasource='" + dsId + "'] " +
                        "| //:treeTable[:rows/@datasource='" + dsId + "'] " +
                        "| //:fieldGroup[@datasource='" + dsId + "']" +
                        "| //:grid[.//*/@datasource='" + dsId + "']")
                        .bindDefaultNamespace(namespace)
                        .evaluate(doc, Element.class);

                for (Element componentEl : componentElements) {
                    String componentName = componentEl.getNodeName();
                    // fieldGroup and grid count as thin groups, and generateModifiedXml lets only
                    // these accept multi-valued attributes.
                    boolean thinGroup = "fieldGroup".equals(componentName) || "grid".equals(componentName);

                    // getAttribute returns an empty string when the id is missing, so outside
                    // lookup mode an id-less component is recorded with an empty component id.
                    String template = componentEl.getAttribute("id");
                    //skip components without id in the ancestor screen
                    if (isLookup && Strings.isNullOrEmpty(template)) {
                        continue;
                    }
                    // An absent view attribute is stored as an empty string. The local name passed
                    // as the type later chooses the branch taken in addAttribute and
                    // createContainerElement.
                    ComponentInfo componentInfo = new ComponentInfo(screen, template,
                            componentEl.getLocalName(), StringUtils.defaultIfBlank(view, ""), dsId, thinGroup);
                    if (isLookup) {
                        componentInfo.setAncestors(buildAncestorChain(doc, componentEl));
                    }
                    components.add(componentInfo);
                }
            }
        }
        return components;
    }

    /**
     * Creates copy of the ancestor XML structure without attributes.
     *
     * @param doc              - document
     * @param componentElement - element for which ancestor chain will be rebuilt. Actually, it is element with id
     *                         attribute
     * @return ancestor element
     */
    @Nullable
    private Element buildAncestorChain(Document doc, Node componentElement) {
        // Walks from the component's parent up to, but not including, the nearest layout element,
        // copying each element's name and only its id into a new unattached element of doc. Each
        // copy wraps the previous one, so the result is the outermost copy, holding a single-child
        // chain down to the direct parent. For layout > vbox id=main > groupBox > fieldGroup the
        // result is vbox id=main containing an id-less groupBox. A component directly under layout
        // gives null. The component must have a layout ancestor.
        Element ancestor = null;
        Node el = componentElement.getParentNode();
        while (!"layout".equals(el.getNodeName())) {
            Element copy = doc.createElement(el.getNodeName());

            Node id = el.getAttributes().getNamedItem("id");
            if (id != null) {
                copy.setAttribute("id", id.getNodeValue());
            }

            if (ancestor == null) {
                ancestor = copy;
            } else {
                copy.appendChild(ancestor);
                ancestor = copy;
            }
            el = el.getParentNode();
        }
        return ancestor;
    }

    /**
     * Generates appropriate xml for new components and updates the screen
     *
     * @param componentInfo - components for adding
     * @param attributes    - list of selected attributes
     * @param options       - insert options, e.g. LOOKUP_FOR_ENTITY
     */

    public void insertAttributes(ComponentInfo componentInfo, Entity rootEntity, Collection<Attribute> attributes, InsertOption... options) {
        // Null or empty xml from generateModifiedXml means no container was found, and the screen
        // is left unchanged.
        String xmlScreenWithAddedAttributes = generateModifiedXml(componentInfo, rootEntity, attributes, options);
        if (!Strings.isNullOrEmpty(xmlScreenWithAddedAttributes)) {
            Screen screen = componentInfo.getScreen();
            // The command is built while the screen still holds its previous xml. prepare runs
            // only after both the xml and the processed xml are replaced, and before the command
            // is posted.
            ExtendScreenCommand cmd = new ExtendScreenCommand(screen, this);
            screen.setXml(xmlScreenWithAddedAttributes);
            screen.setProcessedXml(xmlProcessor.processXml(screen));
            cmd.prepare();
            screenStorage.post(cmd);
        } else {
            logger.error("Modified xml was not generated. " +
                    "Attributes weren't appended to screen {}", componentInfo.getScreen().getId());
        }
    }

    /**
     * Builds and returns modified screen xml with added attributes.
     *
     * @param componentInfo description of components in a screen for appending attributes
     * @param attributes    attributes to append
     * @param options       insert options
     * @return modified xml
     */
    public String generateModifiedXml(ComponentInfo componentInfo, Entity rootEntity,
                                      Collection<Attribute> attributes, InsertOption... options) {
        // Returns null when no container can be found or built. Otherwise the whole document is
        // serialized, even if every attribute was skipped.
        String modifiedXml = null;

        // The screen's own xml is parsed, not the processed xml, so a component that was found
        // only through an ancestor screen leaves the container lookup empty.
        Document doc = XmlUtils.parse(componentInfo.getScreen().getXml());
        String namespace = XmlUtils.getNamespace(doc);

        Element container = new XPathWrapper(componentInfo.getXPath())
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(doc);

        boolean thinContainer = false;

        //create new 'empty' component in inherited screen if it's detected using 'thin' container
        if (componentInfo.getScreen().getAncestorScreen() != null && container == null) {
            // For an extending screen, a new empty container is built as soon as one attribute is
            // single-valued; a null cardinality counts as single-valued. If every attribute is
            // multi-valued, or createContainerElement returns null, an edit screen (id ending in
            // .edit) falls back to resolveContainer. The container is then marked thin, so nested
            // tables go inside it instead of beside it. For example, adding only a ONE_TO_MANY
            // items attribute to customer.edit takes the fallback.
            for (Attribute attr : attributes) {
                //it's impossible to append multi-cardinality attributes to existing container
                if (attr.getCardinality() == null || !attr.getCardinality().isMany()) {
                    container = createContainerElement(doc, componentInfo, namespace);
                    break;
                }
            }
            if (container == null && componentInfo.getScreen().getId().endsWith(".edit")) {
                container = resolveContainer(doc, componentInfo, namespace);
                thinContainer = true;
            }
        }

        if (container != null) {
            for (Attribute attr : attributes) {
                // Multi-valued attributes are skipped with a warning unless the component is a
                // fieldGroup or grid. Adding name (STRING) and items (ONE_TO_MANY) to a table adds
                // only a name column.
                if (attr.getCardinality() != null && attr.getCardinality().isMany() && !componentInfo.isThinGroup()) {
                    logger.warn("Cardinality of attribute {} is {}. The attribute cannot be added to screen {}",
                            attr.getName(), attr.getCardinality(), componentInfo.getScreen().getId());
                } else {
                    addAttribute(container, attr, componentInfo, rootEntity, thinContainer, options);
                }
            }
            modifiedXml = XmlUtils.toXml(doc, project);
        } else {
            logger.error("Container for new attributes not found. ScreenId: {}, containerId: {}",
                    componentInfo.getScreen().getId(), componentInfo.getComponentId());
        }
        return modifiedXml;
    }

    private Element resolveContainer(Document doc, ComponentInfo componentInfo, String namespace) {
        // Without an ancestor chain, the layout element itself is the container. With a chain, the
        // chain is imported and its innermost element becomes the container. An id-less innermost
        // level always appends the whole chain to layout. An innermost level with an id reuses an
        // element of the same name and id if the document has one, and otherwise appends the
        // chain.
        Element container;
        Element layout = new XPathWrapper("//:layout")
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(doc);

        Element level = componentInfo.getAncestors();
        if (level != null) {
            // importNode is needed because the chain was built in the document parsed from the
            // processed xml.
            Element importedLevel = (Element) doc.importNode(level, true);
            container = getInnermostElement(importedLevel);

            if (Strings.isNullOrEmpty(container.getAttribute("id"))) {
                layout.appendChild(importedLevel);
            } else {
                String name = container.getNodeName();
                Element existingElement = new XPathWrapper("//:" + name + "[@id=$containerId]")
                        .bindDefaultNamespace(namespace)
                        .bindVariable("containerId", container.getAttribute("id"))
                        .evaluateAsElement(doc);

                if (existingElement != null) {
                    container = existingElement;
                } else {
                    layout.appendChild(importedLevel);
                }
            }
        } else {
            container = layout;
        }
        return container;
    }

    private Element createContainerElement(Document doc, ComponentInfo componentInfo, String namespace) {
        // Returns null when the component id is empty. A new container carries only the id. For a
        // fieldGroup, the first column's id is copied from the processed xml so that fields land
        // in a column with the same id. Tables get an empty columns child and grids an empty rows
        // child, which addAttribute then fills.
        Element container = null;
        String containerId = componentInfo.getComponentId();
        if (!Strings.isNullOrEmpty(containerId)) {
            Element layout = new XPathWrapper("//:layout")
                    .bindDefaultNamespace(namespace)
                    .evaluateAsElement(doc);
            Document inheritedDoc = XmlUtils.parse(componentInfo.getScreen().getProcessedXml());

            switch (componentInfo.getComponentType()) {
                case "fieldGroup":
                    Element column = new XPathWrapper("//:fieldGroup[@id='" + containerId + "']//:column[1]")
                            .bindDefaultNamespace(namespace)
                            .evaluateAsElement(inheritedDoc);
                    container = doc.createElement("fieldGroup");
                    container.setAttribute("id", containerId);
                    if (column != null) {
                        Element newColumn = doc.createElement("column");
                        newColumn.setAttribute("id", column.getAttribute("id"));
                        container.appendChild(newColumn);
                    }
                    break;
                case "table":
                case "groupTable":
                case "treeTable":
                    container = doc.createElement(componentInfo.getComponentType());
                    container.setAttribute("id", containerId);
                    container.appendChild(doc.createElement("columns"));
                    break;
                case "grid":
                    container = doc.createElement("grid");
                    container.setAttribute("id", containerId);
                    container.appendChild(doc.createElement("rows"));
                    break;
            }
            // With an ancestor chain, insertIntoLayout nests the new container at the matching
            // depth; otherwise it goes directly under layout.
            if (componentInfo.getAncestors() != null) {
                insertIntoLayout(componentInfo.getAncestors(), layout, container, doc);
            } else {
                layout.appendChild(container);
            }
        }
        return container;
    }

    private void insertIntoLayout(Element levels, Element layout, Element container, Document doc) {
        // Descends from layout one chain level at a time, moving into the first child whose name
        // and id equal that level's. Missing ids compare as empty strings, so id-less levels match
        // id-less children of the same name. The first unmatched level and everything below it are
        // imported, the container is appended to their innermost element, and that subtree is
        // appended to the deepest matched element. Example: chain vbox id=main > groupBox, with
        // layout already holding vbox id=main, gives layout > vbox > groupBox > container. If
        // every level matches, the container goes straight into the deepest match.
        Element hierarchy = levels;
        Element result = layout;
        boolean containersEnded = false;
        while (hierarchy != null && !containersEnded) {
            containersEnded = true;
            for (Element child : DomUtil.getChildren(result)) {
                if (StringUtils.equals(child.getNodeName(), hierarchy.getNodeName())
                        && StringUtils.equals(child.getAttribute("id"), hierarchy.getAttribute("id"))) {
                    result = child;
                    // The cast relies on chain levels having only element children, as
                    // buildAncestorChain builds them.
                    hierarchy = (Element) hierarchy.getFirstChild();
                    containersEnded = false;
                    break;
                }
            }
        }
        if (hierarchy != null) {
            Element importedElement = (Element) doc.importNode(hierarchy, true);
            getInnermostElement(importedElement)
                    .appendChild(container);
            result.appendChild(importedElement);
        } else {
            result.appendChild(container);
        }
    }

    private Element getInnermostElement(@Nonnull Element element) {
        // Follows first children until a node has none. Every first child must be an Element,
        // which holds for the element-only chains built by buildAncestorChain.
        Element elem = element;
        while (elem.getFirstChild() != null) {
            elem = (Element) elem.getFirstChild();
        }
        return elem;
    }


    /**
     * Create row or column element according to attribute and componentInfo
     *
     * @param componentElement - component for appending attributes
     * @param attribute        - appended attribute
     * @param componentInfo    - description of components in a screen for appending attributes
     * @param rootEntity       - root entity of the screen at its current level in hierarchy
     * @param thinContainer    - whether the appended elements will be inserted into existing container
     * @param options          - insert options
     */
    protected void addAttribute(Element componentElement, Attribute attribute,
                                ComponentInfo componentInfo, Entity rootEntity, boolean thinContainer,
                                InsertOption... options) {
        // A multi-valued attribute becomes a nested table rendered from a template. Its columns
        // are the names of the target entity's local view properties, and the LinkedHashSet keeps
        // view order while dropping repeated names. The attribute type must be an Entity here.
        if (attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
            Entity attrEntity = (Entity) attribute.getType();
            ViewDescriptor localView = metaDataProvider.getLocalView(attrEntity);

            Set<String> properties = new LinkedHashSet<>();
            for (ViewProperty property : localView.getProperties()) {
                properties.add(property.getName());
            }

            Map<String, Object> templateParams = buildTemplateParams(attribute, rootEntity, properties);
            String templatePath = "sd/collectionAttributeTable.xml";
            String attributeXml = templateEngine.render(templatePath, templateParams);
            try {
                Document componentDocument = componentElement.getOwnerDocument();

                // External general and parameter entities are switched off and entity references
                // are not expanded, so the rendered template is parsed from its own text only.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                Document attrXmlDocument = factory.newDocumentBuilder().parse(new ByteArrayInputStream(attributeXml.getBytes()));
                Element importedAttrs = (Element) componentDocument.importNode(attrXmlDocument.getDocumentElement(), true);
                // Normally the nested table is placed right after the component as its sibling;
                // insertBefore with a null next sibling appends at the end. In a thin container
                // the table goes inside the container instead.
                if (!thinContainer)
                    componentElement.getParentNode().insertBefore(importedAttrs, componentElement.getNextSibling());
                else
                    componentElement.appendChild(importedAttrs);

                // The nested table is bound through a collection datasource named after the
                // attribute plus Ds, placed under the component's datasource.
                ensureCollectionDatasource(attribute.getName(), componentInfo.getDatasourceId(), componentDocument,
                        componentInfo.getScreen());
            } catch (Exception e) {
                // Any template, parse or DOM failure is rethrown unchecked. It escapes
                // generateModifiedXml and insertAttributes, and the screen is left unchanged.
                throw new RuntimeException(e);
            }
        } else {
            // A picker is used only for an ASSOCIATION attribute when LOOKUP_FOR_ENTITY is among
            // the options. It decides between lookupField and pickerField, and whether an options
            // datasource is added, named from the formatted attribute name plus Ds.
            boolean usePicker = false;
            String collectionDatasourceId = CommonUtils.formatName(attribute.getName(), project) + "Ds";
            if (options != null && attribute.getMappingType() == MappingType.ASSOCIATION) {
                for (InsertOption option : options) {
                    if (option == InsertOption.LOOKUP_FOR_ENTITY) {
                        usePicker = true;
                        break;
                    }
                }
            }

            switch (componentInfo.getComponentType()) {
                case "table":
                case "groupTable":
                case "treeTable":
                    // A missing columns child is created first, so a table without one still
                    // receives columns.
                    Element columnsElement = DomUtil.getChild(componentElement, "columns");
                    if (columnsElement == null) {
                        columnsElement = componentElement.getOwnerDocument().createElement("columns");
                        componentElement.appendChild(columnsElement);
                    }
                    // An embedded attribute expands into one column per local view property:
                    // address with city and street gives address.city and address.street. Any
                    // other attribute gets a single column with the attribute name as its id.
                    if (attribute.isEmbedded()) {
                        addEmbeddedColumns(columnsElement, attribute);
                    } else {
                        Document doc = componentElement.getOwnerDocument();
                        Element column = doc.createElement("column");
                        column.setAttribute("id", attribute.getName());
                        columnsElement.appendChild(column);
                    }
                    break;
                case "fieldGroup":
                    // Embedded attributes expand into fields bound to a nested datasource; other
                    // attributes add a single field.
                    if (!attribute.isEmbedded()) {
                        addFieldToGroup(componentElement, attribute, usePicker, collectionDatasourceId, componentInfo);
                    } else {
                        addEmbeddedFields(componentElement, attribute, componentInfo);
                    }
                    break;
                case "grid":
                    // Grid rows go into a rows child that is created when missing. Embedded
                    // attributes get one row per local view property, bound to a nested
                    // datasource. Other attributes get a single row bound to the component's
                    // datasource, plus a top-level options collection datasource when a picker is
                    // used.
                    Element rows = DomUtil.getChild(componentElement, "rows");
                    if (rows == null) {
                        rows = componentElement.getOwnerDocument().createElement("rows");
                        componentElement.appendChild(rows);
                    }
                    if (attribute.isEmbedded()) {
                        addNestedFieldColumns(componentElement, attribute, componentInfo,
                                collectionDatasourceId, rows);
                    } else {
                        Element row = createAttributeRow(attribute, rootEntity, rows,
                                componentInfo.getDatasourceId(), collectionDatasourceId, usePicker);
                        rows.appendChild(row);
                        if (usePicker) {
                            addCollectionDatasource(collectionDatasourceId, attribute, componentElement.getOwnerDocument(),
                                    componentInfo.getScreen());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds the model for the nested-table template. Both class-name keys carry the root entity's
     * class name. The two cardinality flags are both false for any cardinality other than
     * ONE_TO_MANY or MANY_TO_MANY. The group box, table height and dialog settings are fixed
     * values.
     */
    protected Map<String, Object> buildTemplateParams(Attribute attribute, Entity rootEntity, Set<String> columns) {
        Map<String, Object> params = new HashMap<>();
        params.put("viewProperty_name", attribute.getName());
        params.put("owner", attribute.isOwner());
        params.put("cardinality_ONE_TO_MANY", attribute.getCardinality() == Cardinality.ONE_TO_MANY);
        params.put("cardinality_MANY_TO_MANY", attribute.getCardinality() == Cardinality.MANY_TO_MANY);
        params.put("attribute_owner_entity_className", rootEntity.getClassName());
        params.put("entity_className", rootEntity.getClassName());
        params.put("entity_packageName", rootEntity.getPackageName());
        params.put("createGroupBox", true);
        params.put("tableHeight", "200px");
        params.put("openTypeDialog", false);
        params.put("columns", columns);
        return params;
    }

    private void addEmbeddedColumns(Element columnsElement, Attribute attribute) {
        // Adds nothing unless the type is an Entity with at least one attribute and a view named
        // _local. Column ids use the path attribute name, dot, property name.
        if (!(attribute.getType() instanceof Entity))
            return;
        Entity embeddedEntity = (Entity) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) {
            return;
        }

        ViewDescriptor view = embeddedEntity.getView("_local");
        if (view == null)
            return;

        List<ViewProperty> viewProperties = view.getProperties();
        for (ViewProperty viewProperty : viewProperties) {
            Document doc = columnsElement.getOwnerDocument();
            Element column = doc.createElement("column");
            column.setAttribute("id", attribute.getName() + "." + viewProperty.getName());
            columnsElement.appendChild(column);
        }
    }

    private void addNestedFieldColumns(Element componentElement, Attribute attribute,
                                       ComponentInfo componentInfo, String optionsDatasourceId, Element rows) {
        // Uses the same guards as addEmbeddedColumns, and also stops when ensureDatasource finds
        // no root datasource.
        if (!(attribute.getType() instanceof Entity))
            return;

        Entity embeddedEntity = (Entity) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) {
            return;
        }

        ViewDescriptor view = embeddedEntity.getView("_local");
        if (view == null) {
            return;
        }

        String datasource = ensureDatasource(attribute.getName(), componentInfo.getDatasourceId(),
                componentElement.getOwnerDocument(), componentInfo.getScreen());
        if (datasource == null)
            return;

        List<ViewProperty> viewProperties = view.getProperties();
        for (ViewProperty viewProperty : viewProperties) {
            // Rows are built with the embedded entity as root, so labels point at its message
            // keys, and they are bound to the nested datasource. usePicker is false, so
            // entity-typed properties get a pickerField.
            Element row = createAttributeRow(embeddedEntity.getAttribute(viewProperty.getName()),
                    embeddedEntity, rows, datasource, optionsDatasourceId, false);
            rows.appendChild(row);
        }
    }

    private void addEmbeddedFields(Element fieldGroup, Attribute attribute, ComponentInfo componentInfo) {
        // Adds nothing unless the type is an Entity with attributes, a _local view and a
        // resolvable root datasource.
        if (!(attribute.getType() instanceof Entity))
            return;

        Entity embeddedEntity = (Entity) attribute.getType();
        if (embeddedEntity.getAttributes().isEmpty()) {
            return;
        }

        ViewDescriptor view = embeddedEntity.getView("_local");
        if (view == null) {
            return;
        }

        String datasource = ensureDatasource(attribute.getName(), componentInfo.getDatasourceId(),
                fieldGroup.getOwnerDocument(), componentInfo.getScreen());
        if (datasource == null)
            return;

        List<ViewProperty> viewProperties = view.getProperties();
        Element parentGroup = fieldGroup;
        // The ids of fields already in the group, whether direct or inside its columns, decide
        // which group the embedded fields go into.
        Set<String> existingElements = collectFieldIds(fieldGroup);
        // a separate field group is needed when some property ids are already taken
        for (ViewProperty viewProperty : viewProperties) {
            if (existingElements.contains(viewProperty.getName())) {
                parentGroup = createFieldGroup(fieldGroup, datasource, attribute.getName());
                break;
            }
        }

        // A newly created group already has a column, so its fields go there. In the original
        // group, the first column is used when one exists.
        Element column = DomUtil.getChild(parentGroup, "column");

        for (ViewProperty viewProperty : viewProperties) {
            String propertyName = viewProperty.getName();
            Element field = parentGroup.getOwnerDocument().createElement("field");
            field.setAttribute("id", propertyName);
            // Fields placed in the original group name the nested datasource themselves, while
            // fields in a new group take it from the group. Example: a group holding a field name,
            // plus embedded properties name and code, yields a new addressFieldGroup bound to
            // addressDs.
            if (parentGroup == fieldGroup) {
                field.setAttribute("datasource", datasource);
            }

            Attribute metaClassAttr = embeddedEntity.getAttribute(propertyName);
            if (metaClassAttr != null && metaClassAttr.getType() == Datatype.STRING
                    && StringUtils.isBlank(metaClassAttr.getLength())) {
                // A STRING property with a blank length gets rows=5, the same rule that
                // addFieldToGroup applies.
                field.setAttribute("rows", "5");
            }

            if (column != null) {
                column.appendChild(field);
            } else {
                parentGroup.appendChild(field);
            }
        }
    }

    private Element createFieldGroup(Element fieldGroup, String datasource, String attrName) {
        // Places a new group immediately after the original, under the same parent. It gets id
        // attribute name plus FieldGroup, the nested datasource and one column of DEFAULT_WIDTH.
        // For attribute address and datasource addressDs this gives fieldGroup
        // id=addressFieldGroup datasource=addressDs.
        Element parentGroup = fieldGroup.getOwnerDocument().createElement("fieldGroup");
        if (fieldGroup.getNextSibling() == null) {
            fieldGroup.getParentNode().appendChild(parentGroup);
        } else {
            fieldGroup.getParentNode().insertBefore(parentGroup, fieldGroup.getNextSibling());
        }
        parentGroup.setAttribute("id", attrName + "FieldGroup");
        parentGroup.setAttribute("datasource", datasource);

        Element column = DomUtil.appendChild(parentGroup, "column");
        column.setAttribute("width", DEFAULT_WIDTH);
        return parentGroup;
    }

    private Set<String> collectFieldIds(Element fieldGroup) {
        // Looks one level deep: direct field children, and fields directly inside column children.
        // A field without an id contributes an empty string.
        Set<String> existingElements = new LinkedHashSet<>();
        List<Element> fields = new ArrayList<>(DomUtil.getChildren(fieldGroup, "field"));
        DomUtil.getChildren(fieldGroup, "column")
                .forEach(column -> fields.addAll(DomUtil.getChildren(column, "field")));

        for (Element field : fields) {
            existingElements.add(field.getAttribute("id"));
        }
        return existingElements;
    }

    private void addFieldToGroup(Element fieldGroup, Attribute attribute, boolean usePicker,
                                 String optionsDatasourceId, ComponentInfo componentInfo) {
        // The field is identified only by the attribute name and takes the group's datasource. It
        // goes into the group's first column when one exists.
        Element field = fieldGroup.getOwnerDocument().createElement("field");
        field.setAttribute("id", attribute.getName());
        if (attribute.getType() == Datatype.STRING && StringUtils.isBlank(attribute.getLength())) {
            field.setAttribute("rows", "5");
        }
        Element column = DomUtil.getChild(fieldGroup, "column");
        if (column != null) {
            column.appendChild(field);
        } else {
            fieldGroup.appendChild(field);
        }
        if (usePicker) {
            // usePicker is set only for ASSOCIATION attributes, so this inner check repeats that
            // condition. The options datasource is added to dsContext and named on the field.
            if (attribute.getMappingType() == MappingType.ASSOCIATION) {
                addCollectionDatasource(optionsDatasourceId, attribute, fieldGroup.getOwnerDocument(),
                        componentInfo.getScreen());
                field.setAttribute("optionsDatasource", optionsDatasourceId);
            }
        }
    }

    @Nullable
    private String ensureDatasource(String attrName, String rootDatasourceId, Document document,
                                    Screen currentScreen) {
        // Returns the nested datasource id, attribute name plus Ds. When no such element exists, a
        // datasource element with property set to the attribute is created under the root
        // datasource. Returns null only when the root datasource can be neither found nor created.
        Element rootDatasource = findDatasourceElement(rootDatasourceId, document, currentScreen);
        if (rootDatasource == null) {
            logger.error("Datasource with id {} not found in screen {}", rootDatasourceId, currentScreen.getId());
            return null;
        }
        String namespace = XmlUtils.getNamespace(document);
        String id = attrName + "Ds";
        // A leading // is evaluated from the document root. An element with this id anywhere in
        // the document therefore counts as existing, not only one under the root datasource.
        Element datasourceEl = new XPathWrapper("//:datasource[@id='" + id + "']")
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(rootDatasource);
        if (datasourceEl != null)
            return id;
        datasourceEl = document.createElement("datasource");
        datasourceEl.setAttribute("id", id);
        datasourceEl.setAttribute("property", attrName);
        rootDatasource.appendChild(datasourceEl);
        return id;
    }

    /**
     * Counterpart of ensureDatasource for multi-valued attributes, called from addAttribute. A
     * missing root datasource is only logged.
     */
    private void ensureCollectionDatasource(String attrName, String rootDsId, Document document, Screen currentScreen) {
        Element rootDatasource = findDatasourceElement(rootDsId, document, currentScreen);
        if (rootDatasource == null) {
            logger.error("Datasource for entity {} not found in screen {}", attrName, currentScreen.getId());
            return;
        }

        // Appended when the root datasource has no direct child with this id. The id is the
        // attribute name plus Ds, matching what ensureDatasource uses for single-valued embedded
        // attributes.
        for (Element child : DomUtil.getChildren(rootDatasource)) {
            if (Objects.equals(attrName + "Ds", child.getAttribute("id"))) {
                return;
            }
        }
        Element collectionDatasourceElement = document.createElement("collectionDatasource");
        collectionDatasourceElement.setAttribute("id", attrName + "Ds");
        collectionDatasourceElement.setAttribute("property", attrName);
        rootDatasource.appendChild(collectionDatasourceElement);
    }

    @Nullable
    private Element findDatasourceElement(String rootDsId, Document document, Screen currentScreen) {
        // Finds a datasource with the given id at any depth under dsContext. Outside extending
        // screens, a miss returns null.
        String namespace = XmlUtils.getNamespace(document);
        Element rootDatasource = new XPathWrapper("//:dsContext//:datasource[@id='" + rootDsId + "']")
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(document);
        // In an extending screen the root datasource may exist only in the ancestor. An element
        // carrying just its id is created in dsContext so nested datasources have something to
        // attach to. When there is no dsContext, one is created first.
        if (rootDatasource == null && currentScreen.getAncestorScreen() != null) {
            Element dsContext = new XPathWrapper("//:dsContext")
                    .bindDefaultNamespace(namespace)
                    .evaluateAsElement(document);
            // The stub and any new dsContext are created in the document's namespace, so the later
            // namespace-bound XPath queries can match them. A new dsContext becomes the first
            // child of the root element.
            rootDatasource = document.createElementNS(namespace, "datasource");
            rootDatasource.setAttribute("id", rootDsId);
            if (dsContext == null) {
                dsContext = document.createElementNS(namespace, "dsContext");
                document.getDocumentElement().insertBefore(dsContext, document.getDocumentElement().getFirstChild());
            }
            dsContext.appendChild(rootDatasource);
        }
        return rootDatasource;
    }

    private void addCollectionDatasource(String optionsDatasourceId, Attribute attribute, Document document,
                                         Screen currentScreen) {
        // Appends a top-level collectionDatasource to dsContext, with the attribute type's fully
        // qualified name as class and _minimal as view. If the screen has no dsContext, it logs an
        // error and adds nothing.
        String namespace = XmlUtils.getNamespace(document);
        Element dsContext = new XPathWrapper("//:dsContext")
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(document);

        if (dsContext == null) {
            logger.error("dsContext element not found in screen {}", currentScreen.getId());
            return;
        }

        Element optionsDatasource = document.createElement("collectionDatasource");
        optionsDatasource.setAttribute("id", optionsDatasourceId);
        optionsDatasource.setAttribute("class", attribute.getType().getFqn());
        optionsDatasource.setAttribute("view", "_minimal");
        dsContext.appendChild(optionsDatasource);
    }

    protected Element createAttributeRow(Attribute attribute, Entity rootEntity,
                                         Element rows, String dataSourceId, String optionsDatasourceId, boolean usePicker) {
        Document doc = rows.getOwnerDocument();
        Element row = doc.createElement("row");
        Element label = doc.createElement("label");
        label.setAttribute("value", "msg://" + rootEntity.getPackageName() + "/" + rootEntity.getClassName() + "." + attribute.getName());
        row.appendChild(label);

        String fieldTag;
        // DATE and DATE_TIME map to dateField, BOOLEAN to checkBox and other datatypes to
        // textField. Entity references use lookupField with a picker and pickerField without one,
        // and enums use lookupField. Any other type throws IllegalArgumentException, which aborts
        // the whole insertion.
        AttributeType attrType = attribute.getType();
        if (attrType instanceof Datatype) {
            switch ((Datatype) attrType) {
                case DATE:
                case DATE_TIME: {
                    fieldTag = "dateField";
                    break;
                }
                case BOOLEAN: {
                    fieldTag = "checkBox";
                    break;
                }
                default: {
                    fieldTag = "textField";
                    break;
                }
            }
        } else if (attrType instanceof Entity) {
            fieldTag = usePicker ? "lookupField" : "pickerField";
        } else if (attrType instanceof EnumDefinition) {
            fieldTag = "lookupField";
        } else {
            throw new IllegalArgumentException("Studio unsupported type: " + attrType + " for auto insert");
        }

        Element field = doc.createElement(fieldTag);
        // The field is bound to the given datasource and property with DEFAULT_WIDTH.
        // optionsDatasource is set only when a picker is used.
        field.setAttribute("datasource", dataSourceId);
        field.setAttribute("property", attribute.getName());
        field.setAttribute("width", DEFAULT_WIDTH);
        if (usePicker) {
            field.setAttribute("optionsDatasource", optionsDatasourceId);
        }
        row.appendChild(field);
        return row;
    }
}
