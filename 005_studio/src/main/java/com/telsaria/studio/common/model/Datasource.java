/*
 * Holds the editable model of one screen datasource: XML tag, entity and view, query, declared
 * properties, parent and child links, inheritance state and further attributes. The tag name alone
 * drives the kind checks isCollection, isKeyValueDs, isRuntimeProps and isHierarchical. Identity
 * does not rest on the user-visible id but on a number drawn from a shared counter at
 * construction; equals, hashCode and compareTo all use it, so instances stay stable keys while
 * their fields are edited. copyFrom overwrites the declared values from another instance and
 * cannot change that number.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A datasource declared in a screen descriptor. The tag name is its XML element, e.g.
 * "collectionDatasource"; nested datasources have a parent and the parent entity's property they
 * read. Each instance gets its own unique id, which tree containers use as item id.
 */
public class Datasource implements InheritableModel, Comparable<Datasource> {

    /**
     * String names matching the fields tagName through properties declared below.
     */
    public static final String TAG_NAME = "tagName";
    public static final String ID = "id";
    public static final String ENTITY_CLASS_NAME = "entityClassName";
    public static final String VIEW_NAME = "viewName";
    public static final String QUERY = "query";
    public static final String PROPERTY = "property";
    public static final String PROPERTIES = "properties";

    /**
     * Shared by all instances; AtomicInteger keeps ids distinct even when datasources are created
     * on several threads, and the first instance gets 1.
     */
    private static final AtomicInteger UNIQUE_IDS = new AtomicInteger();

    /**
     * Tags of datasources holding a single item; isCollection treats every other tag as a
     * collection.
     */
    private static final List<String> NOT_COLLECTION_TAGS = Arrays.asList("datasource", "runtimePropsDatasource");

    /**
     * Final and taken from the counter at construction, so it never changes and copyFrom cannot
     * overwrite it.
     */
    private final Integer uniqueId = UNIQUE_IDS.incrementAndGet();

    private String tagName;
    private String id;
    private Entity entity;
    private String entityClassName;
    private String viewName;
    private String query;
    private String property;
    /**
     * Starts as an empty list and stays non-null unless setProperties is given null.
     */
    private List<DatasourceProperty> properties = new ArrayList<>();

    /**
     * parent and children are set separately: setParent does not add this datasource to the
     * parent's children, so callers keep both sides in step.
     */
    private Datasource parent;
    private List<Datasource> children = new ArrayList<>();

    private InheritanceState inheritanceState;
    /**
     * Starts empty; copyFrom gives the copy its own map holding the same entries.
     */
    private Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    public Datasource(String tagName) {
        this.tagName = tagName;
    }

    /**
     * Same as the constructor; each call draws a new unique id.
     */
    public static Datasource create(String tagName) {
        return new Datasource(tagName);
    }

    /**
     * Copies the declared values; the children list is new but holds the same children, and the
     * unique id stays this instance's own.
     */
    public Datasource copyFrom(Datasource other) {
        this.tagName = other.tagName;
        this.id = other.id;
        this.entity = other.entity;
        this.entityClassName = other.entityClassName;
        this.viewName = other.viewName;
        this.query = other.query;
        this.property = other.property;
        // A new list holding the same DatasourceProperty objects: editing a property through one
        // datasource shows in the other, while adding or removing one does not.
        this.properties = new ArrayList<>(other.properties);
        // The copy points at the same parent but is not added to that parent's children.
        this.parent = other.parent;
        this.children = new ArrayList<>(other.children);
        this.inheritanceState = other.inheritanceState;
        this.inheritanceMap = new HashMap<>(other.inheritanceMap);
        this.ancestor = other.ancestor;
        this.neverRefresh = other.neverRefresh;
        // The store, the queryFilter DOM element and the ancestor are shared references, not
        // cloned.
        this.store = other.store;
        this.hierarchyProperty = other.hierarchyProperty;
        this.idProperty = other.idProperty;
        this.queryFilter = other.queryFilter;
        this.datasourceClass = other.datasourceClass;
        this.allowCommit = other.allowCommit;
        this.loadDynamicAttributes = other.loadDynamicAttributes;
        this.maxResults = other.maxResults;
        this.mainDs = other.mainDs;
        // Returns this so a copy can be made in one expression, e.g.
        // Datasource.create(tag).copyFrom(other).
        return this;
    }

    public Integer getUniqueId() {
        return uniqueId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public String getEntityClassName() {
        return entityClassName;
    }

    public void setEntityClassName(String entityClassName) {
        this.entityClassName = entityClassName;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public List<DatasourceProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<DatasourceProperty> properties) {
        this.properties = properties;
    }

    public Datasource getParent() {
        return parent;
    }

    public void setParent(Datasource parent) {
        this.parent = parent;
    }

    public List<Datasource> getChildren() {
        return children;
    }

    public void setChildren(List<Datasource> children) {
        this.children = children;
    }

    /**
     * A nested datasource is declared inside another one and reads one of its properties.
     */
    public boolean isNested() {
        return parent != null;
    }

    public boolean isCollection() {
        // E.g. "datasource" gives false, "collectionDatasource" gives true, and a null tag, absent
        // from the list, gives true.
        return !NOT_COLLECTION_TAGS.contains(tagName);
    }

    /**
     * valueCollectionDatasource, valueGroupDatasource and valueHierarchicalDatasource hold
     * key-value entities.
     */
    public boolean isKeyValueDs() {
        // A null tag gives false; "valueCollectionDatasource" gives true.
        return tagName != null && tagName.startsWith("value");
    }

    public boolean isRuntimeProps() {
        // The literal is the receiver, so a null tag gives false without throwing.
        return "runtimePropsDatasource".equals(tagName);
    }

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    /**
     * Orders by unique id, i.e. in the order the datasources were created (document order for a
     * loaded screen). It does not change when the id is edited, so the order stays valid for
     * sorted maps keyed by datasources.
     */
    @Override
    public int compareTo(Datasource o) {
        // Integer.compareTo compares the values directly, so large ids cannot overflow as a
        // subtraction would.
        return uniqueId.compareTo(o.uniqueId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Datasource that = (Datasource) o;
        // Only the unique id counts, so a datasource and a copy made with copyFrom are never
        // equal, even with identical fields.
        return Objects.equals(uniqueId, that.uniqueId);
    }

    @Override
    public int hashCode() {
        // Matches equals by using only the unique id, so the hash never changes when other fields
        // are edited.
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        // Gives null while the id is unset.
        return id;
    }

    // Members below are moved in from 008's DatasourceElement, the same model under another name.

    private String maxResults;
    /**
     * Text attributes such as mainDs and store are kept as given, with no checks in this class.
     */
    private String mainDs;
    private String store;
    private boolean neverRefresh;
    private String datasourceClass;
    private boolean loadDynamicAttributes;
    /**
     * allowCommit starts true, while neverRefresh and loadDynamicAttributes start false.
     */
    private boolean allowCommit = true;
    /**
     * The filter stays an XML element rather than being parsed into a model.
     */
    private org.w3c.dom.Element queryFilter;
    private String idProperty;
    private String hierarchyProperty;
    /**
     * No setter: callers fill and read this map through getUnknownAttributes.
     */
    private Map<String, String> unknownAttributes = new HashMap<>();
    /**
     * Another Datasource instance this one is linked to; it is set only through setAncestor or
     * copyFrom.
     */
    private Datasource ancestor;

    public String getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(String maxResults) {
        this.maxResults = maxResults;
    }

    public String getMainDs() {
        return mainDs;
    }

    public void setMainDs(String mainDs) {
        this.mainDs = mainDs;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public boolean isNeverRefresh() {
        return neverRefresh;
    }

    public void setNeverRefresh(boolean neverRefresh) {
        this.neverRefresh = neverRefresh;
    }

    public String getDatasourceClass() {
        return datasourceClass;
    }

    public void setDatasourceClass(String datasourceClass) {
        this.datasourceClass = datasourceClass;
    }

    public boolean isLoadDynamicAttributes() {
        return loadDynamicAttributes;
    }

    public void setLoadDynamicAttributes(boolean loadDynamicAttributes) {
        this.loadDynamicAttributes = loadDynamicAttributes;
    }

    public boolean isAllowCommit() {
        return allowCommit;
    }

    public void setAllowCommit(boolean allowCommit) {
        this.allowCommit = allowCommit;
    }

    public org.w3c.dom.Element getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(org.w3c.dom.Element queryFilter) {
        this.queryFilter = queryFilter;
    }

    public String getIdProperty() {
        return idProperty;
    }

    public void setIdProperty(String idProperty) {
        this.idProperty = idProperty;
    }

    public boolean isHierarchical() {
        // Neither of these tags is in the single-item list, so a hierarchical datasource also
        // counts as a collection.
        return "hierarchicalDatasource".equals(tagName) || "valueHierarchicalDatasource".equals(tagName);
    }

    public String getHierarchyProperty() {
        return hierarchyProperty;
    }

    public void setHierarchyProperty(String hierarchyProperty) {
        this.hierarchyProperty = hierarchyProperty;
    }

    /**
     * The live map is returned, so changes made through it change this datasource.
     */
    public Map<String, String> getUnknownAttributes() {
        return unknownAttributes;
    }

    public Datasource getAncestor() {
        return ancestor;
    }

    public void setAncestor(Datasource ancestor) {
        this.ancestor = ancestor;
    }
}
