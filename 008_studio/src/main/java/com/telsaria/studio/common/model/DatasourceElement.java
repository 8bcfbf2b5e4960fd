/*
 * Models one datasource definition as a mutable tree node whose tag name decides its kind. The
 * is-checks classify it by comparing tagName with the tag constants, a parent link marks nesting,
 * and children hold nested definitions. An inheritance state, a per-key state map and an ancestor
 * link record how it relates to an inherited definition. Each instance gets a private identity
 * object. Equality and hashing cover a fixed set of fields that includes children, and ordering
 * goes by id through compareById.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Element;

public class DatasourceElement implements InheritanceMapHolder, Comparable{

    /**
     * These are the tag names that isCollection, isKeyValueDs, isHierarchical and isRuntimeProps
     * test tagName against.
     */
    public static final String DATASOURCE = "datasource";
    public static final String COLLECTION_DATASOURCE = "collectionDatasource";

    public static final String GROUP_DATASOURCE = "groupDatasource";
    public static final String HIERARCHICAL_DATASOURCE = "hierarchicalDatasource";
    public static final String RUNTIME_PROPS_DATASOURCE = "runtimePropsDatasource";
    public static final String VALUE_COLLECTION_DATASOURCE = "valueCollectionDatasource";
    public static final String VALUE_GROUP_DATASOURCE = "valueGroupDatasource";
    public static final String VALUE_HIERARCHICAL_DATASOURCE = "valueHierarchicalDatasource";
    public static final String UNIQUE_ID = "uniqueId";



    public static final String TAG_NAME = "tagName";
    public static final String ID = "id";
    public static final String ENTITY_CLASS_NAME = "entityClassName";
    public static final String ENTITY = "entity";
    public static final String VIEW_NAME = "viewName";
    public static final String COLLECTION = "collection";
    public static final String NESTED = "nested";
    public static final String PROPERTY = "property";
    public static final String HIERARCHY_PROPERTY = "hierarchyProperty";
    public static final String QUERY = "query";
    public static final String NEVER_REFRESH = "neverRefresh";
    public static final String CAPTION = "caption";
    public static final String MAX_RESULTS = "maxResults";
    public static final String MAIN_DS = "mainDs";
    public static final String DATASOURCE_CLASS = "datasourceClass";
    public static final String LOAD_DYNAMIC_ATTRIBUTES = "loadDynamicAttributes";
    public static final String ALLOW_COMMIT = "allowCommit";
    public static final String PROPERTIES = "properties";
    public static final String STORE = "store";
    public static final String ID_PROPERTY = "idProperty";

    /**
     * A fresh Object per instance identifies one element by reference. equals, hashCode and
     * copyFrom all leave it out.
     */
    protected Object uniqueId;
    /**
     * Non-null exactly when isNested returns true.
     */
    protected DatasourceElement parent;
    protected String tagName;
    protected String id;
    /**
     * Kept as text; it is not parsed to a number here.
     */
    protected String maxResults;
    protected String entityClassName;
    protected Entity entity;
    protected String viewName;
    protected String property;
    protected String hierarchyProperty;
    protected String idProperty;
    protected String query;
    protected String mainDs;
    /**
     * A DOM Element held by reference; copyFrom shares it rather than cloning it.
     */
    protected Element queryFilter;
    protected boolean neverRefresh;
    /**
     * Live list handed out by getChildren. It takes part in equals and hashCode, so both recurse
     * through the whole subtree.
     */
    protected List<DatasourceElement> children = new ArrayList<>();
    /**
     * Live map returned by getUnknownAttributes; copyFrom, equals and hashCode all skip it.
     */
    protected Map<String, String> unknownAttributes = new HashMap<>();
    protected List<DatasourceProperty> properties = new ArrayList<>();
    protected String store;
    protected DatasourceElement ancestor;

    protected String datasourceClass;
    protected boolean loadDynamicAttributes;
    /**
     * Defaults to true, while the other boolean flags default to false.
     */
    protected boolean allowCommit = true;

    /**
     * New elements start as NEW; copyFrom overwrites this with the source's state.
     */
    protected InheritanceState inheritanceState = InheritanceState.NEW;
    protected Map<String, InheritanceState> inheritanceMap = new HashMap<>();

    /**
     * Same as the constructor, including the null check.
     */
    public static DatasourceElement create(String tagName) {
        return new DatasourceElement(tagName);
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException on a null tagName, which hashCode,
     * isHierarchical and isRuntimeProps rely on.
     */
    public DatasourceElement(@Nonnull String tagName) {
        Preconditions.checkNotNull(tagName);
        this.uniqueId = new Object();
        this.tagName = tagName;
    }

    public Object getUniqueId() {
        return uniqueId;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * Unlike the constructor, this does not check for null, so callers must keep tagName non-null.
     * Changing it also changes which kind the is-checks report.
     */
    public void setTagName(@Nonnull String tagName) {
        this.tagName = tagName;
    }

    public DatasourceElement getParent() {
        return parent;
    }

    public void setParent(DatasourceElement parent) {
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(String maxResults) {
        this.maxResults = maxResults;
    }

    public String getEntityClassName() {
        return entityClassName;
    }

    public void setEntityClassName(String entityClassName) {
        this.entityClassName = entityClassName;
    }

    /**
     * Null until setEntity is called.
     */
    @Nullable
    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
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

    public String getMainDs() {
        return mainDs;
    }

    public void setMainDs(String mainDs) {
        this.mainDs = mainDs;
    }

    /**
     * Depends only on the parent link, not on tagName.
     */
    public boolean isNested() {
        return parent != null;
    }

    /**
     * True for six tags, e.g. "valueGroupDatasource" gives true and plain "datasource" gives
     * false. The lookup list is rebuilt on each call.
     */
    public boolean isCollection() {
        return Arrays.asList(new String[]{COLLECTION_DATASOURCE, GROUP_DATASOURCE,
                HIERARCHICAL_DATASOURCE, VALUE_COLLECTION_DATASOURCE, VALUE_GROUP_DATASOURCE,
                VALUE_HIERARCHICAL_DATASOURCE}).contains(tagName);
    }

    /**
     * Matches the three value tags, which are a subset of the isCollection tags.
     */
    public boolean isKeyValueDs() {
        return Arrays.asList(new String[]{VALUE_COLLECTION_DATASOURCE, VALUE_GROUP_DATASOURCE,
                VALUE_HIERARCHICAL_DATASOURCE}).contains(tagName);
    }

    public boolean isHierarchical() {
        return tagName.equals(HIERARCHICAL_DATASOURCE) || tagName.equals(VALUE_HIERARCHICAL_DATASOURCE);
    }

    public boolean isRuntimeProps() {
        return tagName.equals(RUNTIME_PROPS_DATASOURCE);
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getHierarchyProperty() {
        return hierarchyProperty;
    }

    public void setHierarchyProperty(String hierarchyProperty) {
        this.hierarchyProperty = hierarchyProperty;
    }

    public List<DatasourceElement> getChildren() {
        return children;
    }

    /**
     * Derived on each call, e.g. tag "collectionDatasource" with id "ordersDs" gives
     * "collectionDatasource : ordersDs". A null id prints as "null".
     */
    public String getCaption() {
        return tagName + " : " + id;
    }

    /**
     * Stores nothing, so getCaption keeps deriving the caption from tagName and id.
     */
    public void setCaption(String caption) {
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Element getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(Element queryFilter) {
        this.queryFilter = queryFilter;
    }

    public boolean isNeverRefresh() {
        return neverRefresh;
    }

    public void setNeverRefresh(boolean neverRefresh) {
        this.neverRefresh = neverRefresh;
    }

    public Map<String, String> getUnknownAttributes() {
        return unknownAttributes;
    }

    /**
     * Overwrites this element with the source's settings and returns this. uniqueId, children,
     * maxResults, mainDs and unknownAttributes keep their own values. ancestor, parent, entity and
     * queryFilter end up as the same objects the source holds.
     */
    public DatasourceElement copyFrom(DatasourceElement source) {
        setEntityClassName(source.getEntityClassName());
        setEntity(source.getEntity());
        setId(source.getId());
        setProperty(source.getProperty());
        setAncestor(source.getAncestor());
        setCaption(source.getCaption());
        // Shares the source's map object, so later changes through either element's
        // getInheritanceMap show up on both.
        setInheritanceMap(source.getInheritanceMap());
        setInheritanceState(source.getInheritanceState());
        setNeverRefresh(source.isNeverRefresh());
        setStore(source.getStore());
        // Takes over the source's parent, so isNested matches the source. The parent's children
        // list is not changed.
        setParent(source.getParent());
        setProperty(source.getProperty());
        setQuery(source.getQuery());
        setHierarchyProperty(source.getHierarchyProperty());
        setIdProperty(source.getIdProperty());
        setQueryFilter(source.getQueryFilter());
        // Copying the tag also copies the kind that the is-checks report.
        setTagName(source.getTagName());
        setViewName(source.getViewName());

        setDatasourceClass(source.getDatasourceClass());
        setAllowCommit(source.isAllowCommit());
        setLoadDynamicAttributes(source.isLoadDynamicAttributes());
        // A null source list resets properties to an empty list. Otherwise each source property is
        // copied into a new list that replaces the one this element held.
        if (source.getProperties() == null)
            properties = new ArrayList<>();
        else {
            List<DatasourceProperty> copiedProperties = new ArrayList<>();
            for (DatasourceProperty sourceProperty : source.properties) {
                // The copy constructor gives each property its own inheritance map but keeps its
                // ancestor.
                copiedProperties.add(new DatasourceProperty(sourceProperty));
            }
            properties = copiedProperties;
        }
        return this;
    }

    public String getIdProperty() {
        return idProperty;
    }

    public void setIdProperty(String idProperty) {
        this.idProperty = idProperty;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public List<DatasourceProperty> getProperties() {
        return properties;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getProperties.
     */
    public void setProperties(List<DatasourceProperty> properties) {
        this.properties = properties;
    }

    /**
     * Rules: a null other gives 1. A null id sorts before a present one, and two null ids give 0.
     * With both ids present, String ordering is used.
     */
    public int compareById(DatasourceElement other) {
        // E.g. ids "ordersDs" and "usersDs" give a negative result, and a null id against
        // "usersDs" gives -1.
        if (other == null)
            return 1;
        else if (this.id == null)
            return other.id == null ? 0 : -1;
        else if (other.id == null)
            return 1;
        else
            return this.id.compareTo(other.id);
    }

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    /**
     * Returns the live map, which copyFrom may share with another element.
     */
    @Override
    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    public DatasourceElement getAncestor() {
        return ancestor;
    }

    public void setAncestor(DatasourceElement ancestor) {
        this.ancestor = ancestor;
    }

    /**
     * Requires the exact same class and compares only tagName, id, maxResults, entityClassName,
     * viewName, mainDs, property, query, children, inheritanceState and ancestor. uniqueId,
     * parent, entity, properties, the boolean flags and unknownAttributes are ignored. Children
     * and ancestor are compared with their own equals, so the check walks both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DatasourceElement that = (DatasourceElement) o;
        return
                Objects.equals(tagName, that.tagName) &&
                Objects.equals(id, that.id) &&
                Objects.equals(maxResults, that.maxResults) &&
                Objects.equals(entityClassName, that.entityClassName) &&
                Objects.equals(viewName, that.viewName) &&
                Objects.equals(mainDs, that.mainDs) &&
                Objects.equals(property, that.property) &&
                Objects.equals(query, that.query) &&
                Objects.equals(children, that.children) &&
                inheritanceState == that.inheritanceState &&
                Objects.equals(ancestor, that.ancestor)
                ;
    }

    /**
     * Combines the same fields as equals, in the same order, with the multiply-by-31 scheme. Any
     * field added to equals must be added here too, or equal elements could get different hashes.
     */
    @Override
    public int hashCode() {
        int result = tagName.hashCode();
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (maxResults != null ? maxResults.hashCode() : 0);
        result = 31 * result + (entityClassName != null ? entityClassName.hashCode() : 0);
        result = 31 * result + (viewName != null ? viewName.hashCode() : 0);
        result = 31 * result + (mainDs != null ? mainDs.hashCode() : 0);
        result = 31 * result + (property != null ? property.hashCode() : 0);
        result = 31 * result + (query != null ? query.hashCode() : 0);
        result = 31 * result + (children.hashCode());
        result = 31 * result + (inheritanceState != null ? inheritanceState.hashCode() : 0);
        result = 31 * result + (ancestor != null ? ancestor.hashCode() : 0);
        return result;
    }

    /**
     * Gives "tag: id" with no space before the colon, unlike getCaption.
     */
    @Override
    public String toString() {
        return tagName + ": " + id;
    }

    /**
     * Casts the argument, so anything other than a DatasourceElement throws ClassCastException. A
     * null passes the cast and makes compareById return 1.
     */
    @Override
    public int compareTo(Object o) {
        return compareById((DatasourceElement) o);
    }
}
