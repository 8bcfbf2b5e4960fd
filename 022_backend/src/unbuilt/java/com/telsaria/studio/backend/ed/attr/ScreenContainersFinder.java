/*
 * Searches screen XML for UI components bound to data objects of a given entity and returns them
 * as AttributesContainerInfo records. The components are tables, data grids, field groups, forms
 * and layout grids. The public methods cover either every project screen or a single screen. They
 * search the screen's own root tag and, when the screen has an ancestor screen, its processed root
 * tag as well, then prune repeated containerId/datasourceId pairs. getPossibleContainers lists any
 * bound component. getContainersWithAttribute keeps only components already showing a given
 * attribute, and adds composition tables and components reaching the attribute through references
 * from other entities. ScreenAttributeModifyUtil supplies the data object tags, and XPathWrapper
 * evaluates the queries with the screen's namespace.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.backend.util.xpath.XPathWrapper;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlAttribute;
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

public class ScreenContainersFinder {
    public static final String DEFAULT_FIELD_WIDTH = "250px";

    private StudioProject studioProject;
    private ScreenAttributeModifyUtil attributeModifyUtil;
    private XmlElementFactory xmlElementFactory;
    private Logger log = LoggerFactory.getLogger(this.getClass());

    public ScreenContainersFinder(StudioProject studioProject,
                                  ScreenAttributeModifyUtil attributeModifyUtil,
                                  XmlElementFactory xmlElementFactory) {
        this.studioProject = studioProject;
        this.attributeModifyUtil = attributeModifyUtil;
        this.xmlElementFactory = xmlElementFactory;
    }

    /**
     * Fetches the instance registered as a project service.
     */
    public static ScreenContainersFinder getInstance(Project project) {
        return ServiceManager.getService(project, ScreenContainersFinder.class);
    }

    /**
     * Screens without a root tag are skipped. Results go into a HashSet, so records equal under
     * AttributesContainerInfo.equals appear once and no order is kept.
     */
    public Collection<AttributesContainerInfo> getPossibleContainers(Entity entity){
        Set<AttributesContainerInfo> res = new HashSet<>();
        for (Screen screen : studioProject.getScreens()) {
            if (screen.getRootTag() == null)
                continue;
            res.addAll(getPossibleContainers(entity, screen));
        }
        return res;
    }

    /**
     * Throws NullPointerException for a screen without a root tag; the project-wide overload
     * filters such screens out first.
     */
    public List<AttributesContainerInfo> getPossibleContainers(Entity entity, Screen screen) {
        List<AttributesContainerInfo> res = new ArrayList<>();
        XmlTag rootTag = screen.getRootTag();
        Namespace namespace = XmlHelper.getScreenNamespace(Objects.requireNonNull(rootTag));
        res.addAll(getPossibleContainers(entity, screen, rootTag, namespace, false));
        // The processed root tag is searched for the parent entity first. Only when that finds
        // nothing is it searched for the entity itself, so at most one of the two results is
        // added.
        if (screen.getAncestorScreen() != null && entity.getParent() != null) {
            XmlTag processedRootTag = screen.getProcessedRootTag();
            List<AttributesContainerInfo> nonBlankContainers = getPossibleContainers(entity.getParent(), screen,
                    processedRootTag, namespace, true);

            if (nonBlankContainers.isEmpty()) {
                res.addAll(getPossibleContainers(entity, screen, processedRootTag, namespace, true));
            } else {
                res.addAll(nonBlankContainers);
            }
            // Duplicates between own-root and processed-root results are pruned only in this
            // branch.
            removeSameComponents(res);
        }
        return res;
    }

    /**
     * Unlike the getPossibleContainers overload, results from all screens are concatenated into a
     * list without deduplication.
     */
    public List<AttributesContainerInfo> getContainersWithAttribute(Entity entity, EntityAttribute attribute) {
        List<AttributesContainerInfo> containers = new ArrayList<>();
        for (Screen screen : studioProject.getScreens()) {
            if (screen.getRootTag() == null)
                continue;
            containers.addAll(getContainersWithAttribute(entity, attribute, screen));
        }
        return containers;
    }

    public List<AttributesContainerInfo> getContainersWithAttribute(Entity entity, EntityAttribute attribute,
                                                                     Screen screen) {
        List<AttributesContainerInfo> res = new ArrayList<>();
        XmlTag rootTag = screen.getRootTag();
        Namespace namespace = XmlHelper.getScreenNamespace(screen.getRootTag());
        res.addAll(getContainersWithAttribute(entity, screen, rootTag, attribute.getName(), namespace, false));
        // For a composition attribute, the table showing the nested collection is added as well,
        // when one exists.
        if(attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION){
            AttributesContainerInfo forAttribute = getContainerWithCompositionAttribute(entity, screen, rootTag, attribute, namespace);
            if(forAttribute!=null)
                res.add(forAttribute);
        }

        // With an ancestor screen, the processed root tag is searched for the entity, then for its
        // composition table, then for entityToSearch.
        if (screen.getAncestorScreen() != null) {
            XmlTag processedRootTag = screen.getProcessedRootTag();
            res.addAll(getContainersWithAttribute(entity, screen, processedRootTag, attribute.getName(),
                    namespace, true));
            if(attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION){
                AttributesContainerInfo forAttribute = getContainerWithCompositionAttribute(entity, screen, processedRootTag, attribute, namespace);
                if(forAttribute!=null)
                    res.add(forAttribute);
            }
            // entityToSearch is the entity itself when it replaces its parent, otherwise its
            // parent; a null parent skips this third search.
            Entity entityToSearch = entity.isReplaceParent() ? entity : entity.getParent();
            if (entityToSearch != null) {
                res.addAll(getContainersWithAttribute(entityToSearch , screen, processedRootTag, attribute.getName(),
                        namespace, true));
                if(attribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION){
                    AttributesContainerInfo forAttribute = getContainerWithCompositionAttribute(entityToSearch, screen, processedRootTag, attribute, namespace);
                    if(forAttribute!=null)
                        res.add(forAttribute);
                }
            }
            // Removes repeats produced by searching the own and processed roots, and by searching
            // the same entity twice when it replaces its parent.
            removeSameComponents(res);
        }

        // Finds components of other entities that show this attribute through a reference. For
        // example, if entity Order has a class attribute customer whose type is this entity and
        // the attribute is name, Order data objects are searched for customer.name. Only the own
        // root tag is searched, and these results come after removeSameComponents, so they are not
        // pruned.
        for(Entity e : studioProject.getEntities()){
            for(EntityAttribute attr : e.getAllAttributes()){
                if(attr.isClass() && attr.getType().equals(entity)){
                    res.addAll(getContainersWithAttribute(e, screen, rootTag,
                            attr.getName() + "." + attribute.getName(), namespace, false));
                }
            }
        }
        return res;
    }

    private AttributesContainerInfo getContainerWithCompositionAttribute(Entity entity, Screen screen, XmlTag rootTag,
                                                                         EntityAttribute attr, Namespace namespace) {
        if(attr.getMappingType() == EntityAttribute.MappingType.COMPOSITION){
            // Finds a collection data object whose property is the attribute name, nested under an
            // element whose class is the entity's FQN, in either the dsContext or the data
            // section; only the first match is used.
            XPathWrapper xPathWrapper = new XPathWrapper("//cuba:dsContext//*[@class=$fqn]//cuba:collectionDatasource[@property=$property] | " +
                    "//cuba:data//*[@class=$fqn]//cuba:collection[@property=$property]", namespace);
            XmlTag ds = (XmlTag) xPathWrapper.bindVariable("fqn", entity.getFqn())
                    .bindVariable("property", attr.getName())
            .findFirst(rootTag);
            if(ds!=null){
                String dsId = ds.getAttributeValue("id");
                // Takes the first table-like component bound to that collection's id: through
                // rows/@datasource for tables, @datasource for data grids, or @dataContainer for
                // any of them.
                XPathWrapper tableXpath = new XPathWrapper("//cuba:table[cuba:rows/@datasource=$ds or @dataContainer=$ds] | " +
                        "//cuba:groupTable[cuba:rows/@datasource=$ds or @dataContainer=$ds] | " +
                        "//cuba:treeTable[cuba:rows/@datasource=$ds or @dataContainer=$ds]"+
                        "| //cuba:dataGrid[@datasource=$ds or @dataContainer=$ds]" +
                        "| //cuba:treeDataGrid[@datasource=$ds or @dataContainer=$ds]", namespace);
                XmlTag container = (XmlTag) tableXpath.bindVariable("ds", dsId).findFirst(rootTag);
                if(container!=null){
                    String id = container.getAttributeValue("id");
                    // No view is recorded (empty string) and the container is not field-like.
                    return new AttributesContainerInfo(screen, id, container.getName(),
                            "", dsId, false);
                }
            }
        }
        // null when the attribute is not a composition, no nested collection exists, or no
        // component shows that collection.
        return null;
    }

    private List<AttributesContainerInfo> getContainersWithAttribute(Entity entity, Screen screen, XmlTag rootTag, String attributeName,
                                                                     Namespace namespace, boolean processed) {
        List<AttributesContainerInfo> res = new ArrayList<>();
        // Copies the data object list before the suitable collection data objects are appended;
        // the flag passed along is the negation of processed.
        List<XmlTag> dataObjects = new ArrayList<>(attributeModifyUtil.getDataObjectElements(entity, rootTag, namespace, !processed));
        dataObjects.addAll(attributeModifyUtil.getSuitableCollectionDataObjects(entity, rootTag, namespace));
        for (XmlTag ds : dataObjects) {
            String dsId = ds.getAttributeValue("id");
            String dsView = ds.getAttributeValue("view");
            // Data objects with a blank or missing id are skipped, since components refer to them
            // by id.
            if (StringUtils.isNotBlank(dsId)) {
                // checkId lives in this function namespace and is bound below to a
                // CheckIdXPathFunction built from the attribute name. The XPath therefore asks it,
                // per column or field, whether that element refers to the attribute.
                Namespace fn = new Namespace("fn", StudioXml.DEFAULT_FUNCTION_NAMESPACE);

                // Table-like components match when bound to the data object and having a column
                // whose id passes checkId. A fieldGroup or form matches on a nested element's id
                // and property. A layout grid matches when any descendant uses the data object and
                // any descendant's property passes.
                XPathWrapper xPathWrapper = new XPathWrapper("//cuba:table[(cuba:rows/@datasource=$dsId" +
                        " or @dataContainer=$dsId)" +
                        " and cuba:columns/cuba:column[fn:checkId(@id)='true']]" +
                        " | //cuba:groupTable[(cuba:rows/@datasource=$dsId or @dataContainer=$dsId)" +
                        " and cuba:columns/cuba:column[fn:checkId(@id)='true']]" +
                        " | //cuba:treeTable[(cuba:rows/@datasource=$dsId or @dataContainer=$dsId)" +
                        " and cuba:columns/cuba:column[fn:checkId(@id)='true']]" +
                        " | //cuba:dataGrid[(@datasource=$dsId or @dataContainer=$dsId)" +
                        " and cuba:columns/cuba:column[fn:checkId(@id)='true']]" +
                        " | //cuba:treeDataGrid[(@datasource=$dsId or @dataContainer=$dsId)" +
                        " and cuba:columns/cuba:column[fn:checkId(@id)='true']]" +
                        " | //cuba:fieldGroup[@datasource=$dsId" +
                        " and .//cuba:field[fn:checkId(@id, @property)='true']]" +
                        " | //cuba:form[@dataContainer=$dsId" +
                        " and .//*[fn:checkId(@id, @property)='true']]" +
                        " | //cuba:grid[.//*/@datasource=$dsId" +
                        " and .//*[fn:checkId(@property)='true']]",
                        namespace, fn
                );

                List<XmlTag> containers = xPathWrapper.bindVariable("dsId", dsId)
                        .bindFunction(StudioXml.DEFAULT_FUNCTION_NAMESPACE, "checkId", new CheckIdXPathFunction(attributeName))
                        .find(rootTag);

                for (XmlTag container : containers) {
                    String containerName = container.getName();
                    // fieldLike marks containers laid out as fields rather than columns:
                    // fieldGroup, grid and form.
                    boolean fieldLike = "fieldGroup".equals(containerName) || "grid".equals(containerName) || "form".equals(containerName);
                    String containerId = container.getAttributeValue("id");
                    // Built directly from the container id, without the positional fallback that
                    // createContainerInfo applies in getPossibleContainers; a missing view
                    // attribute becomes an empty string.
                    AttributesContainerInfo info = new AttributesContainerInfo(screen, containerId,
                            container.getLocalName(), StringUtils.defaultString(dsView), dsId, fieldLike);
                    res.add(info);
                }
            }
        }
        return res;
    }

    /**
     * Walks the list in order, remembering each containerId/datasourceId pair. A later entry whose
     * non-null containerId and datasourceId equal an earlier pair is marked. Example: [(tbl1,
     * ds1), (tbl1, ds1), (null, ds1)] marks only the second entry, and entries with a null id are
     * never marked. removeAll then drops every element equal to a marked one.
     */
    private void removeSameComponents(List<AttributesContainerInfo> containers) {
        Set<Pair> added = new HashSet<>();
        List<AttributesContainerInfo> forRemove =  new ArrayList<>();
        for (AttributesContainerInfo container : containers){
            for (Pair p : added){
                if(p.first!=null && p.first.equals(container.getContainerId()) && p.second.equals(container.getDatasourceId())){
                    forRemove.add(container);
                }
            }
            added.add(new Pair(container.getContainerId(), container.getDatasourceId()));
        }

        containers.removeAll(forRemove);
    }

    private List<AttributesContainerInfo> getPossibleContainers(Entity entity, Screen screen, XmlTag rootTag, Namespace namespace, boolean processed) {
        List<AttributesContainerInfo> res = new ArrayList<>();
        List<XmlTag> allDatasources = attributeModifyUtil.getDataObjectElements(entity, rootTag, namespace, !processed);
        allDatasources.addAll(attributeModifyUtil.getSuitableCollectionDataObjects(entity, rootTag, namespace));
        for (XmlTag ds : allDatasources) {
            String dsId = ds.getAttributeValue("id");
            if (StringUtils.isNotBlank(dsId)) {
                String dsView = ds.getAttributeValue("view");
                //look only for editors with 'datasource' or 'dataContainer' attribute.
                //Other values can't help us
                XPathWrapper xPath = new XPathWrapper("//cuba:table[cuba:rows/@datasource=$id or @dataContainer=$id]"+
                        " | //cuba:groupTable[cuba:rows/@datasource=$id or @dataContainer=$id]"+
                        " | //cuba:treeTable[cuba:rows/@datasource=$id or @dataContainer=$id]"+
                        " | //cuba:dataGrid[@datasource=$id or @dataContainer=$id]"+
                        " | //cuba:treeDataGrid[@datasource=$id or @dataContainer=$id]"+
                        " | //cuba:fieldGroup[@datasource=$id]"+
                        " | //cuba:form[@dataContainer=$id]"+
                        " | //cuba:grid[.//*/@datasource=$id] ",
                        namespace
                );
                // Unlike the attribute search, any component bound to the data object counts,
                // whatever it shows.
                List<XmlTag> containers = xPath.bindVariable("id", dsId).find(rootTag);
                for (XmlTag container : containers) {
                    String containerName = container.getName();
                    boolean fieldLike = "fieldGroup".equals(containerName) || "grid".equals(containerName) || "form".equals(containerName) ;
                    String containerId = container.getAttributeValue("id");
                    // In the processed root tag, components with a null or empty id are skipped.
                    if(processed && !StringUtils.isNotEmpty(containerId))
                        continue;
                    String viewName = StringUtils.defaultIfBlank(dsView,"");
                    AttributesContainerInfo info = createContainerInfo(rootTag, container, screen, containerId,
                            viewName, dsId, fieldLike);
                    // Processed results also carry a detached copy of the component's ancestor
                    // chain up to the layout tag.
                    if(processed){
                        info.setHierarchyElement(getParentComponent(container));
                    }
                    res.add(info);
                }
            }
        }
        return res;
    }

    /**
     * Checks whether the record's id-based XPath expression finds exactly one tag in the root.
     * When it finds zero or several, the record is rebuilt with the container's position in that
     * match list. Example: three matches with the container second gives index 1; indexOf gives -1
     * if the container is not among them.
     */
    private AttributesContainerInfo createContainerInfo(XmlTag rootTag, XmlTag container,
                                                 Screen screen, String containerId, String view,
                                                 String datasourceId, boolean fieldLike) {
        AttributesContainerInfo containerInfo = new AttributesContainerInfo(screen, containerId, container.getLocalName(),  view, datasourceId, fieldLike);
        XPathWrapper xpath = new XPathWrapper(containerInfo.getXpathExpr(), XmlHelper.getScreenNamespace(rootTag));
        List<XmlTag> find = xpath.find(rootTag);
        if(find.size()==1){  //if element is unique - get it only with id
            return containerInfo;
        }else{
            return new AttributesContainerInfo(screen, find.indexOf(container) , container.getLocalName(),  view, datasourceId, fieldLike);
        }
    }

    @Nullable
    private XmlTag getParentComponent(XmlTag container) {
        XmlTag firstUpper = null;
        XmlTag parentTag = container.getParentTag();
        while (!"layout".equals(parentTag.getName())){
            XmlTag curTag = newTag(parentTag.getName());
            XmlAttribute idAttribute = parentTag.getAttribute("id");
            if(idAttribute != null){
                curTag.setAttribute("id", idAttribute.getValue());
            }
            // The first copy made is the innermost; each later ancestor wraps the chain built so
            // far.
            if(firstUpper==null){
                firstUpper = curTag;
            }else{
                curTag.addSubTag(firstUpper, false);
                firstUpper = curTag;
            }
            parentTag = parentTag.getParentTag();
        }
        return firstUpper;
    }

    private XmlTag newTag(String name) {
        // Creates an empty, unattached tag with the given name and no attributes.
        return xmlElementFactory.createTagFromText(String.format("<%s />", name));
    }
}
