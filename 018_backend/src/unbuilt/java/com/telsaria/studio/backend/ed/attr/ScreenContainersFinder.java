/*
 * Locates UI components in screen XML descriptors that can show an entity's attributes or already
 * show a given attribute, and describes each one as an AttributesContainerInfo. The public methods
 * walk the project's screens and, per screen, search the screen's own root tag and, when an
 * ancestor screen exists, its processed root tag. The private searches first get the entity's data
 * object tags from ScreenAttributeModifyUtil, then run XPath queries for tables, data grids, field
 * groups, forms and grids bound to each data object id. Results from the own and ancestor searches
 * are merged and de-duplicated by container id and data object id.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.backend.util.xpath.XPathWrapper;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.intellij.plugins.xpathView.util.Namespace;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class which finds containers for different purposes
 */
public class ScreenContainersFinder {

    public static final String DEFAULT_FIELD_WIDTH = "250px";

    private StudioProject studioProject;

    private ScreenAttributeModifyUtil attributeModifyUtil;

    private Logger log = LoggerFactory.getLogger(getClass());

    private XmlElementFactory xmlElementFactory;

    public ScreenContainersFinder(StudioProject studioProject, ScreenAttributeModifyUtil attributeModifyUtil,
                                  XmlElementFactory xmlElementFactory) {
        this.studioProject = studioProject;
        this.attributeModifyUtil = attributeModifyUtil;
        this.xmlElementFactory = xmlElementFactory;
    }

    /**
     * Returns the project-level service instance registered for this class.
     */
    public static ScreenContainersFinder getInstance(Project project) {
        return ServiceManager.getService(project, ScreenContainersFinder.class);
    }

    /**
     * Find all possible containers for given entity
     *
     * @return collection of all possible containers AttributesContainerInfo for adding attributes
     */
    public Collection<AttributesContainerInfo> getPossibleContainers(Entity entity) {
        // Collected in a HashSet, so infos that are equal under AttributesContainerInfo's own
        // equality collapse into one across screens.
        Set<AttributesContainerInfo> attributesContainers = new HashSet<>();
        for (Screen screen : studioProject.getScreens()) {
            if (screen.getRootTag() != null) {
                attributesContainers.addAll(getPossibleContainers(entity, screen));
            }
        }
        return attributesContainers;
    }

    /**
     * Search all screens which contain possible containers for given entity
     *
     * @return collection of screen descriptors which has possible containers for given entity
     */
    public List<XmlFile> getPossibleScreenDescriptors(Entity entity) {
        List<XmlFile> screenDescriptors = new ArrayList<>();
        for (Screen screen : studioProject.getScreens()) {
            XmlFile descriptor = screen.getDescriptor();
            // Several screens can share one descriptor file; the contains check keeps each file
            // once, and screens without a root tag are skipped.
            if (descriptor != null && !screenDescriptors.contains(descriptor) && screen.getRootTag() != null) {
                List<AttributesContainerInfo> fitContainers = getPossibleContainers(entity, screen);
                if (!fitContainers.isEmpty())
                    screenDescriptors.add(descriptor);
            }
        }
        return screenDescriptors;
    }

    /**
     * Find all possible containers in a screen for given entity. Includes containers from parent   screen
     *
     * @return collection of all possible containers AttributesContainerInfo for adding attributes
     */
    public List<AttributesContainerInfo> getPossibleContainers(Entity entity, Screen screen) {
        ArrayList<AttributesContainerInfo> attributesContainers = new ArrayList<>();
        XmlTag rootTag = screen.getRootTag();
        // The root tag must be non-null here or requireNonNull throws; the screen loops above
        // check getRootTag before calling.
        Namespace namespace = XmlHelper.getScreenNamespace(Objects.requireNonNull(rootTag));
        attributesContainers.addAll(getPossibleContainers(entity, screen, rootTag, namespace, false));
        // The ancestor search runs only when the screen has an ancestor screen and the entity has
        // a parent entity; otherwise only the own root tag is searched and no de-duplication
        // happens.
        if (screen.getAncestorScreen() == null || entity.getParent() == null) {
            return attributesContainers;
        }
        XmlTag tag = screen.getProcessedRootTag();
        // The processed root tag is searched for the parent entity first, skipping components
        // without an id. Only when that finds nothing is the same tag searched for the entity
        // itself, so both searches never add results together.
        List<AttributesContainerInfo> attributesContainerInfos = getPossibleContainers(entity.getParent(),
                screen, tag, namespace, true);
        if (attributesContainerInfos.isEmpty()) {
            attributesContainers.addAll(getPossibleContainers(entity, screen, tag, namespace, true));
        } else {
            attributesContainers.addAll(attributesContainerInfos);
        }
        // Drops later entries that repeat a container id and data object id pair already seen,
        // which can happen when own and ancestor searches match the same component.
        removeSameComponents(attributesContainers);
        return attributesContainers;
    }

    /**
     * Find all containers in all existing screens where specified attribute is mapped.
     */
    public List<AttributesContainerInfo> getContainersWithAttribute(Entity entity, EntityAttribute entityAttribute) {
        List<AttributesContainerInfo> resultContainers = new ArrayList<>();
        for (Screen screen : studioProject.getScreens()) {
            if (screen.getRootTag() != null) {
                resultContainers.addAll(getContainersWithAttribute(entity, entityAttribute, screen));
            }
        }
        return resultContainers;
    }

    /**
     * Find all containers in specified screen where specified attribute is mapped.
     *
     * @return collection of containers in which given attribute is present
     */
    public List<AttributesContainerInfo> getContainersWithAttribute(Entity entity, EntityAttribute entityAttribute,
                                                                    Screen screen) {
        ArrayList<AttributesContainerInfo> resultContainers = new ArrayList<>();
        String attributeName = entityAttribute.getName();
        XmlTag rootTag = screen.getRootTag();
        Namespace namespace = XmlHelper.getScreenNamespace(screen.getRootTag());

        resultContainers.addAll(getContainersWithAttribute(entity, screen, rootTag, attributeName, namespace, false));
        // For composition attributes, the table or grid that lists the nested collection also
        // counts as a container of the attribute.
        if (entityAttribute.getMappingType() == MappingType.COMPOSITION) {
            AttributesContainerInfo containerWithComposition = this.getContainerWithCompositionAttribute(entity,
                    screen, rootTag, entityAttribute, namespace);
            if (containerWithComposition != null) {
                resultContainers.add(containerWithComposition);
            }
        }

        // Screens with an ancestor get three extra searches of the processed root tag: for the
        // entity, for its composition collection, and for the entity chosen below.
        if (screen.getAncestorScreen() != null) {
            XmlTag ancestor = screen.getProcessedRootTag();
            resultContainers.addAll(getContainersWithAttribute(entity, screen, ancestor, attributeName, namespace, true));
            if (entityAttribute.getMappingType() == MappingType.COMPOSITION) {
                AttributesContainerInfo containerWithComposition = this.getContainerWithCompositionAttribute(entity,
                        screen, ancestor, entityAttribute, namespace);
                if (containerWithComposition != null) {
                    resultContainers.add(containerWithComposition);
                }
            }
            // With isReplaceParent the entity itself is searched again; otherwise its parent is
            // searched, and nothing more is added when the parent is null.
            Entity currentEntity = entity.isReplaceParent() ? entity : entity.getParent();
            if (currentEntity != null)
                resultContainers.addAll(getContainersWithAttribute(currentEntity, screen, ancestor, attributeName, namespace, true));
            if (currentEntity != null && entityAttribute.getMappingType() == MappingType.COMPOSITION) {
                AttributesContainerInfo containerWithComposition = this.getContainerWithCompositionAttribute(currentEntity,
                        screen, ancestor, entityAttribute, namespace);
                if (containerWithComposition != null) {
                    resultContainers.add(containerWithComposition);
                }
            }
            // De-duplication happens only in this ancestor branch; results from the own root tag
            // and the nested paths below are not de-duplicated.
            removeSameComponents(resultContainers);
        }

        // resolve nested attribute paths of entities referencing this one
        for (Entity currentEntity : studioProject.getEntities()) {
            for (EntityAttribute currentAttribute : currentEntity.getAllAttributes()) {
                // Example: if Order has a class attribute customer of type Customer and the
                // attribute is name, containers bound to Order data objects are searched for
                // "customer.name" in the screen's own root tag.
                if (currentAttribute.isClass() && currentAttribute.getType().equals(entity)) {
                    resultContainers.addAll(getContainersWithAttribute(currentEntity, screen, rootTag,
                            currentAttribute.getName() + "." + entityAttribute.getName(),
                            namespace, false));
                }
            }
        }

        return resultContainers;
    }

    /**
     * Finds the first collection data object, either collectionDatasource under dsContext or
     * collection under data, whose property is the attribute name and that sits under an element
     * whose class is the entity's FQN. It then returns the first table-like component bound to
     * that data object's id. Returns null for non-composition attributes or when either lookup
     * finds nothing.
     */
    private AttributesContainerInfo getContainerWithCompositionAttribute(Entity entity, Screen screen, XmlTag rootTag,
                                                                         EntityAttribute attribute, Namespace namespace) {
        if (attribute.getMappingType() == MappingType.COMPOSITION) {
            XPathWrapper xPathWrapper = new XPathWrapper("//cuba:dsContext//*[@class=$fqn]//cuba:collectionDatasource[@property=$property] " +
                    "| //cuba:data//*[@class=$fqn]//cuba:collection[@property=$property]", namespace)
                    .bindVariable("fqn", entity.getFqn())
                    .bindVariable("property", attribute.getName());
            XmlTag collectionDsElement = xPathWrapper.findFirst(rootTag);
            if (collectionDsElement != null) {
                String dataObjectId = collectionDsElement.getAttributeValue("id");
                // A component counts as using the collection when it is a table, groupTable or
                // treeTable whose rows datasource or dataContainer equals the id, or a dataGrid or
                // treeDataGrid with that datasource or dataContainer.
                XPathWrapper xPathCollectionUsageWrapper = new XPathWrapper("//cuba:table[" +
                        "cuba:rows/@datasource=$ds or @dataContainer=$ds] | " +
                        "//cuba:groupTable[cuba:rows/@datasource=$ds or @dataContainer=$ds] | " +
                        "//cuba:treeTable[cuba:rows/@datasource=$ds or @dataContainer=$ds]| " +
                        "//cuba:dataGrid[@datasource=$ds or @dataContainer=$ds]| " +
                        "//cuba:treeDataGrid[@datasource=$ds or @dataContainer=$ds]", namespace)
                        .bindVariable("ds", dataObjectId);
                XmlTag component = xPathCollectionUsageWrapper.findFirst(rootTag);
                if (component != null) {
                    // The resulting info has an empty view name and is never a field container.
                    return new AttributesContainerInfo(screen,
                            component.getAttributeValue("id"),
                            component.getName(),
                            StringUtils.EMPTY,
                            dataObjectId,
                            false);
                }
            }
        }
        return null;
    }

    /**
     * Same data object lookup as the private getPossibleContainers, but components must already
     * hold the attribute. Unlike that method, components without an id are kept and no hierarchy
     * element is set; ignoreEmptyId only changes the flag passed, negated, to
     * getDataObjectElements.
     */
    private List<AttributesContainerInfo> getContainersWithAttribute(Entity entity, Screen screen, XmlTag rootTag,
                                                                     String attributeName, Namespace namespace,
                                                                     boolean ignoreEmptyId) {
        ArrayList<AttributesContainerInfo> attributesContainers = new ArrayList<>();
        // Copied into a new list so that adding the collection data objects does not change the
        // list returned by getDataObjectElements.
        List<XmlTag> dataObjectElements = new ArrayList<>(attributeModifyUtil.getDataObjectElements(
                entity, rootTag, namespace, !ignoreEmptyId));
        dataObjectElements.addAll(attributeModifyUtil.getSuitableCollectionDataObjects(entity, rootTag, namespace));

        for (XmlTag ds : dataObjectElements) {
            String dsId = ds.getAttributeValue("id");
            String viewName = ds.getAttributeValue("view");
            // Data objects with a blank id are skipped because every query binds components by
            // that id.
            if (StringUtils.isNotBlank(dsId)) {
                // A component matches when it is bound to dsId and has a column, field or
                // descendant for which the checkId function, bound to attributeName, yields
                // 'true'. Columns are checked by id, fieldGroup and form children by id and
                // property, and grid children by property.
                XPathWrapper xPathWrapper = new XPathWrapper("//cuba:table[" +
                        "(cuba:rows/@datasource=$dsId or @dataContainer=$dsId) " +
                        "and cuba:columns/cuba:column[fn:checkId(@id)='true']] | " +
                        "//cuba:groupTable[(cuba:rows/@datasource=$dsId or @dataContainer=$dsId) " +
                        "and cuba:columns/cuba:column[fn:checkId(@id)='true']] | " +
                        "//cuba:treeTable[(cuba:rows/@datasource=$dsId or @dataContainer=$dsId) " +
                        "and cuba:columns/cuba:column[fn:checkId(@id)='true']] | " +
                        "//cuba:dataGrid[(@datasource=$dsId or @dataContainer=$dsId) " +
                        "and cuba:columns/cuba:column[fn:checkId(@id)='true']] | " +
                        "//cuba:treeDataGrid[(@datasource=$dsId or @dataContainer=$dsId) " +
                        "and cuba:columns/cuba:column[fn:checkId(@id)='true']] | " +
                        "//cuba:fieldGroup[@datasource=$dsId and .//cuba:field[fn:checkId(@id, @property)='true']] | " +
                        "//cuba:form[@dataContainer=$dsId and .//*[fn:checkId(@id, @property)='true']] | " +
                        "//cuba:grid[.//*/@datasource=$dsId and .//*[fn:checkId(@property)='true']]", namespace,
                        new Namespace("fn", StudioXml.DEFAULT_FUNCTION_NAMESPACE))
                        .bindVariable("dsId", dsId)
                        .bindFunction(StudioXml.DEFAULT_FUNCTION_NAMESPACE, "checkId",
                                new CheckIdXPathFunction(attributeName));
                for (XmlTag component : xPathWrapper.find(rootTag)) {
                    String componentName = component.getName();
                    // fieldGroup, grid and form hold single fields; the other matches are
                    // column-based tables and grids.
                    boolean isFieldContainer = "fieldGroup".equals(componentName) ||
                            "grid".equals(componentName) || "form".equals(componentName);

                    String componentId = component.getAttributeValue("id");
                    attributesContainers.add(new AttributesContainerInfo(screen, componentId, component.getLocalName(),
                            StringUtils.defaultString(viewName), dsId, isFieldContainer));
                }
            }
        }
        return attributesContainers;
    }

    /**
     * Example: for infos A(id t1, ds d1), B(id t1, ds d1) and C(id null, ds d1), B matches the
     * pair recorded for A and is removed. C is kept, and infos with a null container id are never
     * removed, because stored pairs whose first value is null are skipped. The removal list is
     * collected first and applied after the loop, so the list is not changed while it is being
     * iterated.
     */
    private void removeSameComponents(List<AttributesContainerInfo> attributesContainers) {
        Set<Pair<String, String>> usedElements = new HashSet<>();
        List<AttributesContainerInfo> componentsToRemove = new ArrayList<>();
        for (AttributesContainerInfo info : attributesContainers) {
            for (Pair<String, String> usedDsAndId : usedElements) {
                if (usedDsAndId.first != null && usedDsAndId.first.equals(info.getContainerId()) &&
                        usedDsAndId.second.equals(info.getDatasourceId())) {
                    componentsToRemove.add(info);
                }
            }
            usedElements.add(new Pair<>(info.getContainerId(), info.getDatasourceId()));
        }
        attributesContainers.removeAll(componentsToRemove);
    }

    /**
     * Collects every component bound to one of the entity's data objects in rootTag. With
     * ignoreEmptyId, used for the ancestor tag, components without an id are skipped and each kept
     * container gets a skeleton of its enclosing layout tags as its hierarchy element.
     */
    private List<AttributesContainerInfo> getPossibleContainers(Entity entity, Screen screen, XmlTag rootTag,
                                                                Namespace namespace, boolean ignoreEmptyId) {
        final List<AttributesContainerInfo> attributesContainers = new ArrayList<>();

        List<XmlTag> dataObjectElements = attributeModifyUtil.getDataObjectElements(entity, rootTag,
                namespace, !ignoreEmptyId);
        // Appends to the list returned by getDataObjectElements directly rather than to a copy.
        dataObjectElements.addAll(attributeModifyUtil.getSuitableCollectionDataObjects(entity, rootTag, namespace));

        for (XmlTag dataObjectTag : dataObjectElements) {
            String dsId = dataObjectTag.getAttributeValue("id");
            String viewName = dataObjectTag.getAttributeValue("view");
            // skip data sources without id
            if (StringUtils.isBlank(dsId)) {
                continue;
            }
            // Tables, groupTables and treeTables match by rows datasource or dataContainer;
            // dataGrid and treeDataGrid by datasource or dataContainer; fieldGroup by datasource;
            // form by dataContainer; and grid when any descendant has that datasource.
            XPathWrapper xPathWrapper = new XPathWrapper("//cuba:table[cuba:rows/@datasource=$id or @dataContainer=$id] " +
                    "| //cuba:groupTable[cuba:rows/@datasource=$id or @dataContainer=$id] " +
                    "| //cuba:treeTable[cuba:rows/@datasource=$id or @dataContainer=$id] " +
                    "| //cuba:dataGrid[@datasource=$id or @dataContainer=$id] " +
                    "| //cuba:treeDataGrid[@datasource=$id or @dataContainer=$id] " +
                    "| //cuba:fieldGroup[@datasource=$id] " +
                    "| //cuba:form[@dataContainer=$id] " +
                    "| //cuba:grid[.//*/@datasource=$id] ", namespace)
                    .bindVariable("id", dsId);
            List<XmlTag> components = xPathWrapper.find(rootTag);
            for (XmlTag component : components) {
                String componentName = component.getName();
                boolean isFieldContainer = "fieldGroup".equals(componentName) ||
                        "grid".equals(componentName) ||
                        "form".equals(componentName);

                String componentId = component.getAttributeValue("id");
                // Only an empty or null id is skipped here; a blank id of spaces passes.
                if (ignoreEmptyId && !StringUtils.isNotEmpty(componentId)) {
                    continue;
                }
                AttributesContainerInfo container = createContainerInfo(rootTag, component, screen,
                        componentId, StringUtils.defaultIfBlank(viewName, StringUtils.EMPTY), dsId, isFieldContainer);
                if (ignoreEmptyId) {
                    XmlTag hierarchyElement = getParentComponent(component);
                    container.setHierarchyElement(hierarchyElement);
                }
                attributesContainers.add(container);
            }
        }
        return attributesContainers;
    }

    /**
     * Runs the info's own XPath expression against the root tag and keeps the id-based info when
     * exactly one tag matches. Otherwise a new info is built from the position of t among the
     * matched tags; for example, with three matches and t second the index is 1, and it is -1 when
     * t is not among them.
     */
    private AttributesContainerInfo createContainerInfo(XmlTag rootTag, XmlTag t, Screen screen,
                                                        String id, String viewName, String dsId, boolean isFieldContainer) {
        AttributesContainerInfo attributesContainerInfo = new AttributesContainerInfo(
                screen,
                id,
                t.getLocalName(),
                viewName,
                dsId,
                isFieldContainer);
        XPathWrapper idXPathWrapper = new XPathWrapper(attributesContainerInfo.getXpathExpr(),
                XmlHelper.getScreenNamespace(rootTag));
        List<XmlTag> find = idXPathWrapper.find(rootTag);
        if (find.size() != 1) {
            return new AttributesContainerInfo(
                    screen,
                    find.indexOf(t),
                    t.getLocalName(),
                    viewName,
                    dsId,
                    isFieldContainer);
        }

        return attributesContainerInfo;
    }

    /**
     * Builds a skeleton of the tags between the component and the nearest layout ancestor, copying
     * only tag names and id attributes. Example: for layout > vbox id="box" > tabSheet > table,
     * the result is <vbox id="box"><tabSheet/></vbox>. It returns null when the direct parent is
     * layout, and it expects a layout ancestor to exist.
     */
    @Nullable
    private XmlTag getParentComponent(XmlTag component) {
        XmlTag resultTag = null;
        XmlTag tag = component.getParentTag();
        while (!"layout".equals(tag.getName())) {
            XmlTag newTag = newTag(tag.getName());
            XmlAttribute idAttr = tag.getAttribute("id");
            if (idAttr != null) {
                newTag.setAttribute("id", idAttr.getValue());
            }
            if (resultTag == null) {
                resultTag = newTag;
            } else {
                // Each step wraps the chain built so far as the last child of the next outer tag,
                // so the returned tag is the outermost one.
                newTag.addSubTag(resultTag, false);
                resultTag = newTag;
            }

            tag = tag.getParentTag();
        }
        return resultTag;
    }

    private XmlTag newTag(String name) {
        // Creates an empty, self-closing tag with the given name through the XML element factory.
        return xmlElementFactory.createTagFromText(String.format("<%s />", name));
    }
}
