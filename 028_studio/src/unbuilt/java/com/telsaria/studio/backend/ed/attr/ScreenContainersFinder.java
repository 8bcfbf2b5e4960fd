/*
 * Finds the UI components in project screens, such as tables, data grids, field groups, forms and
 * grids, that are bound to data objects of a given entity. Each screen query first asks
 * ScreenAttributeModifyUtil for matching data objects, then runs XPath over the screen tags for
 * components that reference each object's id. For an inherited screen it also searches the
 * processed root tag, which may use the parent entity. It then drops repeated container id and
 * datasource pairs. The results become AttributesContainerInfo values, which record the screen,
 * container id or index, tag name, view, datasource and whether the container is form-like.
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
import com.intellij.openapi.diagnostic.Logger;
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
import org.jaxen.Context;
import org.jaxen.Function;
import org.jetbrains.annotations.Nullable;

public class ScreenContainersFinder {

    public static final String DEFAULT_FIELD_WIDTH = "250px";

    /**
     * Project model that supplies the screens and entities scanned below.
     */
    private StudioProject studioProject;

    /**
     * Finds the data-object elements whose ids the component queries look for.
     */
    private ScreenAttributeModifyUtil attributeModifyUtil;

    /**
     * Creates the detached tags that getParentComponent uses to build a copy of a component's
     * ancestor chain.
     */
    private XmlElementFactory xmlElementFactory;

    private Logger log = Logger.getInstance(getClass());

    public ScreenContainersFinder(StudioProject studioProject, ScreenAttributeModifyUtil attributeModifyUtil, XmlElementFactory xmlElementFactory) {
        this.studioProject = studioProject;
        this.attributeModifyUtil = attributeModifyUtil;
        this.xmlElementFactory = xmlElementFactory;
    }

    public static ScreenContainersFinder getInstance(Project project) {
        return ServiceManager.getService(project, ScreenContainersFinder.class);
    }

    public Collection<AttributesContainerInfo> getPossibleContainers(Entity entity) {
        // A set, so containers reported by more than one screen collapse according to
        // AttributesContainerInfo equality.
        Set<AttributesContainerInfo> result = new HashSet<>();
        for (Screen screen : studioProject.getScreens()) {
            if (screen.getRootTag() != null) {
                result.addAll(getPossibleContainers(entity, screen));
            }
        }
        return result;
    }

    public List<XmlFile> getPossibleScreenDescriptors(Entity entity) {
        List<XmlFile> result = new ArrayList<>();
        for (Screen screen : studioProject.getScreens()) {
            XmlFile descriptor = screen.getDescriptor();
            // Screens with no descriptor are skipped, and so is a descriptor already added through
            // an earlier screen, so each file appears at most once.
            if (descriptor == null || result.contains(descriptor))
                continue;

            if (screen.getRootTag() != null) {
                // A descriptor is listed only when its root tag yields at least one container for
                // the entity.
                List<AttributesContainerInfo> possibleContainers = getPossibleContainers(entity, screen);
                if (!possibleContainers.isEmpty())
                    result.add(descriptor);
            }
        }
        return result;
    }

    public List<AttributesContainerInfo> getPossibleContainers(Entity entity, Screen screen) {
        List<AttributesContainerInfo> result = new ArrayList<>();

        XmlTag root = screen.getRootTag();
        Namespace namespace = XmlHelper.getScreenNamespace(Objects.requireNonNull(root));
        // Searches the screen's own root first, passing false so that data objects typed with
        // subclasses of the entity also count.
        result.addAll(getPossibleContainers(entity, screen, root, namespace, false));

        //if current screen is inherited
        if (screen.getAncestorScreen() != null && entity.getParent() != null) {
            XmlTag processedRoot = screen.getProcessedRootTag();
            List<AttributesContainerInfo> ancestorContainersForParentEntity
                    = getPossibleContainers(entity.getParent(), screen, processedRoot, namespace, true);
            if (ancestorContainersForParentEntity.isEmpty()) {
                result.addAll(getPossibleContainers(entity, screen, processedRoot, namespace, true));
            } else {
                result.addAll(ancestorContainersForParentEntity);
            }
            // The own and processed trees can yield the same component, so repeated id and
            // datasource pairs are removed.
            removeSameComponents(result);
        }

        return result;
    }

    public List<AttributesContainerInfo> getContainersWithAttribute(Entity entity, EntityAttribute attribute) {
        List<AttributesContainerInfo> result = new ArrayList<>();
        for (Screen screen : studioProject.getScreens()) {
            if (screen.getRootTag() != null) {
                result.addAll(getContainersWithAttribute(entity, attribute, screen));
            }
        }
        return result;
    }

    public List<AttributesContainerInfo> getContainersWithAttribute(Entity entity, EntityAttribute attribute, Screen screen) {
        List<AttributesContainerInfo> result = new ArrayList<>();

        XmlTag root = screen.getRootTag();
        // The namespace comes from the own root and is reused for the processed root below.
        Namespace namespace = XmlHelper.getScreenNamespace(screen.getRootTag());
        result.addAll(getContainersWithAttribute(entity, screen, root, attribute.getName(), namespace, false));
        // A composition can also be edited through a table bound to the nested collection, which
        // the property-based query does not find.
        if (attribute.getMappingType() == MappingType.COMPOSITION) {
            AttributesContainerInfo container =
                    getContainerWithCompositionAttribute(entity, screen, root, attribute, namespace);
            if (container != null)
                result.add(container);
        }

        //if current screen is inherited
        if (screen.getAncestorScreen() != null) {
            XmlTag processedRoot = screen.getProcessedRootTag();
            result.addAll(getContainersWithAttribute(entity, screen, processedRoot, attribute.getName(), namespace, true));
            if (attribute.getMappingType() == MappingType.COMPOSITION) {
                AttributesContainerInfo container =
                        getContainerWithCompositionAttribute(entity, screen, processedRoot, attribute, namespace);
                if (container != null)
                    result.add(container);
            }
            // The processed tree is searched again with the entity itself when it replaces its
            // parent, otherwise with the parent; a null parent skips this step.
            Entity targetEntity = entity.isReplaceParent() ? entity : entity.getParent();
            if (targetEntity != null) {
                result.addAll(getContainersWithAttribute(targetEntity, screen, processedRoot, attribute.getName(), namespace, true));
                if (attribute.getMappingType() == MappingType.COMPOSITION) {
                    AttributesContainerInfo container =
                            getContainerWithCompositionAttribute(targetEntity, screen, processedRoot, attribute, namespace);
                    if (container != null)
                        result.add(container);
                }
            }
            // Dedupes only what has been gathered so far; matches from the nested-path loop below
            // are added afterwards.
            removeSameComponents(result);
        }
        // Covers components that show the attribute through a reference from another entity; for
        // example, Order.customer of type Customer with attribute name yields the path
        // customer.name, searched on the own root only.
        for (Entity possibleType : studioProject.getEntities()) {
            for (EntityAttribute possibleTypeAttribute : possibleType.getAllAttributes()) {
                if (possibleTypeAttribute.isClass() && possibleTypeAttribute.getType().equals(entity)) {
                    result.addAll(getContainersWithAttribute(possibleType, screen, root, possibleTypeAttribute.getName() + "." + attribute.getName(), namespace, false));
                }
            }
        }

        return result;
    }

    private AttributesContainerInfo getContainerWithCompositionAttribute(Entity entity, Screen screen, XmlTag xmlTag, EntityAttribute attribute, Namespace namespace) {
        if (attribute.getMappingType() == MappingType.COMPOSITION) {
            XPathWrapper xPathWrapper;
            xPathWrapper = new XPathWrapper(
                    "//cuba:dsContext//*[@class=$fqn]//cuba:collectionDatasource" +
                            "[@property=$property]" +
                            " | //cuba:data//*[@class=$fqn]//cuba:collection[@property=$property]",
                    namespace);

            xPathWrapper.bindVariable("fqn", entity.getFqn());
            xPathWrapper.bindVariable("property", attribute.getName());

            XmlTag ds = (XmlTag)xPathWrapper.findFirst(xmlTag);
            if (ds != null) {
                String collectionDsId = ds.getAttributeValue("id");

                // Looks for the first table-like component that shows the collection, bound either
                // through rows/datasource or through dataContainer.
                xPathWrapper = new XPathWrapper(
                        "//cuba:table[cuba:rows/@datasource=$ds or @dataContainer=$ds] |" +
                                " //cuba:groupTable[cuba:rows/@datasource=$ds or @dataContainer=$ds] | " +
                                "//cuba:treeTable[cuba:rows/@datasource=$ds or @dataContainer=$ds]| " +
                                "//cuba:dataGrid[@datasource=$ds or @dataContainer=$ds]| " +
                                "//cuba:treeDataGrid[@datasource=$ds or @dataContainer=$ds]",
                        namespace);

                xPathWrapper.bindVariable("ds", collectionDsId);
                XmlTag component = (XmlTag) xPathWrapper.findFirst(xmlTag);
                if (component != null) {
                    // The view is empty and the container is not form-like, because the component
                    // edits the nested collection rather than the entity's own fields.
                    return new AttributesContainerInfo(
                            screen, component.getAttributeValue("id"),
                            component.getName(), "", collectionDsId, false);
                }
            }
        }
        // Null when the attribute is not a composition, no matching collection exists, or no
        // component shows it.
        return null;
    }

    private List<AttributesContainerInfo> getContainersWithAttribute(Entity entity, Screen screen, XmlTag xmlTag,
                                                                     String attribute, Namespace namespace, boolean searchInheritedDs) {
        List<AttributesContainerInfo> descriptors = new ArrayList<>();

        // Copied into a new list so the collection matches can be appended; true excludes
        // subclass-typed data objects when searching the processed tree.
        List<XmlTag> dataObjects = new ArrayList<>(
                attributeModifyUtil.getDataObjectElements(entity, xmlTag, namespace, !searchInheritedDs));
        dataObjects.addAll(attributeModifyUtil.getSuitableCollectionDataObjects(entity, xmlTag, namespace));

        for (XmlTag dataObject : dataObjects) {
            final String datasourceId = dataObject.getAttributeValue("id");
            final String view = dataObject.getAttributeValue("view");

            // A data object without an id cannot be referenced by components, so it yields
            // nothing.
            if (StringUtils.isNotBlank(datasourceId)) {
                XPathWrapper xPathWrapper;

                xPathWrapper = new XPathWrapper(
                        "//cuba:table[(cuba:rows/@datasource=$dsId or @dataContainer=$dsId) " +
                                "and cuba:columns/cuba:column[fn:checkId(@id)='true']]" +
                                " | //cuba:groupTable[(cuba:rows/@datasource=$dsId or @dataContainer=$dsId) " +
                                "and cuba:columns/cuba:column[fn:checkId(@id)='true']]" +
                                " | //cuba:treeTable[(cuba:rows/@datasource=$dsId or @dataContainer=$dsId) " +
                                "and cuba:columns/cuba:column[fn:checkId(@id)='true']]" +
                                " | //cuba:dataGrid[(@datasource=$dsId or @dataContainer=$dsId) " +
                                "and cuba:columns/cuba:column[fn:checkId(@id)='true']]" +
                                " | //cuba:treeDataGrid[(@datasource=$dsId or @dataContainer=$dsId) " +
                                "and cuba:columns/cuba:column[fn:checkId(@id)='true']]" +
                                " | //cuba:fieldGroup[@datasource=$dsId " +
                                "and .//cuba:field[fn:checkId(@id, @property)='true']]" +
                                " | //cuba:form[@dataContainer=$dsId and .//*[fn:checkId(@id, @property)='true']]" +
                                " | //cuba:grid[.//*/@datasource=$dsId and .//*[fn:checkId(@property)='true']]",
                        namespace,
                        new Namespace("fn", StudioXml.DEFAULT_FUNCTION_NAMESPACE)
                );

                // Binds this data object's id and a checkId function tied to the current attribute
                // path before the query runs.
                xPathWrapper.bindVariable("dsId", datasourceId);
                xPathWrapper.bindFunction(
                        StudioXml.DEFAULT_FUNCTION_NAMESPACE,
                        "checkId",
                        new CheckIdXPathFunction(attribute)
                );
                List<XmlTag> components = xPathWrapper.find(xmlTag);

                for (XmlTag component : components) {
                    String ns = component.getName();
                    // Field groups, grids and forms are flagged as form-like; the test uses the
                    // tag name, while the stored type uses the local name.
                    boolean inheritApply = "fieldGroup".equals(ns) || "grid".equals(ns) || "form".equals(ns);
                    String componentId = component.getAttributeValue("id");

                    descriptors.add(new AttributesContainerInfo(
                            screen, componentId,
                            component.getLocalName(),
                            StringUtils.defaultString(view), datasourceId,
                            inheritApply));
                }
            }
        }

        return descriptors;
    }

    /**
     * Remove components with same id, presents in root descriptor and in ancestors
     * @param components list of containers
     */
    private void removeSameComponents(List<AttributesContainerInfo> components) {
        // Records each container id and datasource pair seen so far; a later entry whose pair was
        // already recorded is marked for removal.
        Set<Pair<String, String>> tuples = new HashSet<>();
        List<AttributesContainerInfo> toRemove = new ArrayList<>();
        for (AttributesContainerInfo container : components) {
            for (Pair<String, String> bind : tuples) {
                // Pairs with a null container id never match, so containers without an id are all
                // kept.
                if (bind.first != null
                        && bind.first.equals(container.getContainerId())
                        && bind.second.equals(container.getDatasourceId())) {
                    toRemove.add(container);
                }
            }
            tuples.add(new Pair<>(container.getContainerId(), container.getDatasourceId()));
        }
        // Removal happens after the loop, because removing from the list while iterating it would
        // break the iteration.
        components.removeAll(toRemove);
    }

    private List<AttributesContainerInfo> getPossibleContainers(Entity entity, Screen screen, XmlTag xml, Namespace namespace,
                                                                boolean searchInheritedDs) {
        List<AttributesContainerInfo> descriptors = new ArrayList<>();

        // With searchInheritedDs true, only the entity's exact class is matched, not its
        // subclasses.
        List<XmlTag> dataObjects = attributeModifyUtil.getDataObjectElements(entity, xml, namespace, !searchInheritedDs);
        dataObjects.addAll(attributeModifyUtil.getSuitableCollectionDataObjects(entity, xml, namespace));

        for (XmlTag dataObject : dataObjects) {
            final String datasourceId = dataObject.getAttributeValue("id");
            if (StringUtils.isNotBlank(datasourceId)) {
                final String view = dataObject.getAttributeValue("view");

                XPathWrapper xPathWrapper = new XPathWrapper(
                        "//cuba:table[cuba:rows/@datasource=$id or @dataContainer=$id]" +
                                " | //cuba:groupTable[cuba:rows/@datasource=$id or @dataContainer=$id]" +
                                " | //cuba:treeTable[cuba:rows/@datasource=$id or @dataContainer=$id]" +
                                " | //cuba:dataGrid[@datasource=$id or @dataContainer=$id]" +
                                " | //cuba:treeDataGrid[@datasource=$id or @dataContainer=$id]" +
                                " | //cuba:fieldGroup[@datasource=$id]" +
                                " | //cuba:form[@dataContainer=$id]" +
                                " | //cuba:grid[.//*/@datasource=$id] ",
                        namespace
                );

                xPathWrapper.bindVariable("id", datasourceId);
                List<XmlTag> components = xPathWrapper.find(xml);
                for (XmlTag component : components) {
                    String componentName = component.getName();
                    boolean inheritApply = "fieldGroup".equals(componentName)
                            || "grid".equals(componentName)
                            || "form".equals(componentName);

                    String componentId = component.getAttributeValue("id");
                    // In the processed tree, components without an id are skipped.
                    if (searchInheritedDs && !StringUtils.isNotEmpty(componentId)) {
                        continue;
                    }
                    AttributesContainerInfo containerInfo = createContainerInfo(xml, component, screen,
                            componentId, StringUtils.defaultIfBlank(view, ""), datasourceId, inheritApply);
                    if (searchInheritedDs) {
                        // Attaches a copy of the component's ancestor chain, used for components
                        // found in an inherited tree.
                        containerInfo.setHierarchyElement(getParentComponent(component));
                    }
                    descriptors.add(containerInfo);
                }
            }
        }

        return descriptors;
    }

    private AttributesContainerInfo createContainerInfo(XmlTag root, XmlTag component, Screen screen, String componentId, String view, String datasourceId, boolean formLike) {
        AttributesContainerInfo containerInfo = new AttributesContainerInfo(
                screen, componentId,
                component.getLocalName(),
                view, datasourceId,
                formLike
        );

        XPathWrapper xPathWrapper = new XPathWrapper(
                containerInfo.getXpathExpr(),
                XmlHelper.getScreenNamespace(root)
        );

        // Evaluates the info's own XPath expression against the root to see whether it identifies
        // a single component.
        List<XmlTag> values = xPathWrapper.find(root);
        if (values.size() == 1) {
            return containerInfo;
        } else {
            // When the expression matches zero or several tags, the component is identified by its
            // position among the matches instead; indexOf returns -1 if the component is not among
            // them.
            return new AttributesContainerInfo(
                    screen,
                    values.indexOf(component),
                    component.getLocalName(),
                    view,
                    datasourceId,
                    formLike
            );
        }
    }

    @Nullable
    private XmlTag getParentComponent(XmlTag component) {
        XmlTag result = null;
        XmlTag parentTag = component.getParentTag();
        // Walks up from the direct parent to the layout tag, copying each ancestor's name and id
        // only; for layout, vbox id a, groupBox and then a table, the result is a vbox with id a
        // that wraps an empty groupBox.
        while (!"layout".equals(parentTag.getName())) {
            XmlTag parent = newTag(parentTag.getName());
            final XmlAttribute id = parentTag.getAttribute("id");
            if (id != null) {
                parent.setAttribute("id", id.getValue());
            }
            if (result == null) {
                result = parent;
            } else {
                // Each higher ancestor wraps the chain built so far, so the returned tag is the
                // outermost one below layout.
                parent.addSubTag(result, false);
                result = parent;
            }
            parentTag = parentTag.getParentTag();
        }
        // Null when the component sits directly under layout.
        return result;
    }

    private XmlTag newTag(String tagName) {
        // Builds an empty element from text, for example <vbox />, so it has no children or
        // attributes of the source tag.
        return xmlElementFactory.createTagFromText(String.format("<%s />", tagName));
    }

    static class CheckIdXPathFunction implements Function {

        /**
         * Attribute path to look for, either a plain name or a dotted path such as customer.name.
         */
        private String attributeName;

        public CheckIdXPathFunction(String attributeName) {
            this.attributeName = attributeName;
        }

        @Override
        public Object call(Context context, List args) {
            boolean result = false;

            // Node-set arguments with exactly one node are read as attributes; any other argument
            // is ignored, so a missing id or property counts as no match.
            for (Object arg : args) {
                if (!(arg instanceof List)) {
                    continue;
                }
                List paramNodes = (List) arg;
                if (paramNodes.size() != 1) {
                    continue;
                }

                XmlAttribute node = (XmlAttribute) paramNodes.get(0);

                String attributeValue = node.getValue();

                // Matches the exact name or a nested path below it; with attributeName customer,
                // the values customer and customer.name match, but customerType does not.
                if (StringUtils.isNotBlank(attributeValue)
                        && (attributeValue.equals(attributeName) || attributeValue.startsWith(attributeName + "."))) {
                    result = true;
                    break;
                }
            }

            // The Boolean result is compared with the string 'true' in the XPath predicates above.
            return result;
        }
    }
}
