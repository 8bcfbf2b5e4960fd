/*
 * Answers questions about entity metadata in a project model and derives database names for it.
 * Most helpers are static and walk an entity's parent chain, which is reached through getParent(),
 * or scan every entity of the project to find roots, children, inherited attributes, identifier
 * attributes and inverse attributes. Other static helpers build table, link-table and column names
 * from the project namespace, appending an underscore when SchemaManager reports a reserved
 * keyword. The instance methods use the four fields set by the constructor, which are never
 * reassigned. They expand embedded and composite-key attributes into column maps, and they parse
 * an entity's Java source and the sources it references to gather member values.
 */
package com.telsaria.studio.backend.entity;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.ArtifactSourcesLoader;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.NodeSetWalker;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.backend.dbupdate.SchemaManager;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.TextUtils;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.InheritanceStrategy;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.MethodInfo;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyKind;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.join.JoinTable;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.NamedItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class EntityUtils2 {

    /**
     * Fully qualified names of framework base classes, looked up with findEntity or compared with
     * getFqn() along the parent chain.
     */
    private static final String STANDARD_ENTITY = "com.telsaria.cuba.core.entity.StandardEntity";
    public static final String ABSTRACT_NOT_PERSISTENT_ENTITY = "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity";
    public static final String EMBEDDABLE_ENTITY = "com.telsaria.cuba.core.entity.EmbeddableEntity";
    public static final String BASE_UUID_ENTITY = "com.telsaria.cuba.core.entity.BaseUuidEntity";

    /**
     * Parses entity and referenced sources into ASTs for the collector walks.
     */
    private AstParser sourceProvider;
    private Project model;
    /**
     * Used only to collect the import names of a parsed AST, so that simple type names can be
     * resolved to qualified ones.
     */
    private ReservedWords modelBuilder;
    /**
     * Fallback lookup for a source file that is not under the project path.
     */
    private ArtifactSourcesLoader sourceLocator;

    public EntityUtils2(Project model, AstParser sourceProvider, ReservedWords modelBuilder, ArtifactSourcesLoader sourceLocator) {
        this.model = model;
        this.sourceProvider = sourceProvider;
        this.modelBuilder = modelBuilder;
        this.sourceLocator = sourceLocator;
    }

    /**
     * Decides whether e's column set must include inherited attributes. This holds in three cases:
     * the root uses TABLE_PER_CLASS, is also the inheritance root, and e declares no strategy; e
     * itself declares TABLE_PER_CLASS and has a persistent parent; or an intermediate inheritance
     * root, below the root, declares TABLE_PER_CLASS. Any other entity gets only its own
     * attributes.
     */
    public static List<MetaPropertyInfo> getEntityAttributes(ClassMetadata e) {
        ClassMetadata root = findRootEntity(e);
        // findRootEntity returns null only for a null entity, so in practice this guards against e
        // being null.
        Preconditions.checkNotNull(root, "Not found root entity for " + e.getFqn());
        ClassMetadata inheritRootEntity = findInheritanceRoot(e);
        ClassMetadata parentMappedEntity = findPersistentParent(e);

        List<MetaPropertyInfo> attributes;
        // table-per-class mapping: inherited attributes are included as well
        if ((parentMappedEntity != null && root.getInheritanceType() == InheritanceStrategy.TABLE_PER_CLASS && root == inheritRootEntity && e.getInheritanceType() == null)
                || (parentMappedEntity != null && e.getInheritanceType() == InheritanceStrategy.TABLE_PER_CLASS)
                || (inheritRootEntity != null && root != inheritRootEntity && inheritRootEntity.getInheritanceType() == InheritanceStrategy.TABLE_PER_CLASS)) {
            attributes = e.getAllAttributes();
        } else {
            // The list is copied because getColumnAttributes appends child, embedded and
            // mapped-superclass attributes to the returned list.
            attributes = new ArrayList<>(e.getAttributes());
        }
        return attributes;
    }

    /**
     * Scans the project for direct children of e, compared by FQN and excluding meta classes. The
     * first such child in model order decides the result: it counts when it is not a mapped
     * superclass, and otherwise only when it has a persistent child of its own, checked
     * recursively. No child gives false.
     */
    public static boolean hasPersistentChild(ClassMetadata e, Project model) {
        for (ClassMetadata metadata : model.getEntities()) {
            if (!Objects.equals(e.getFqn(), metadata.getFqn()) && !metadata.isMetaClass() && metadata.getParent() != null &&
                    Objects.equals(e.getFqn(), metadata.getParent().getFqn())) {
                return !metadata.isMappedSuperclass() || hasPersistentChild(metadata, model);
            }
        }
        return false;
    }



    /**
     * Appends descriptors for an overriding equals(Object o) and int hashCode() to e's method
     * list. There is no check for existing methods, so calling this twice adds a second pair.
     */
    public static void addEqualsAndHashCode(ClassMetadata e) {
        MethodInfo mequals = new MethodInfo();
        mequals.setName("equals");
        LinkedHashSet<String> annotations = new LinkedHashSet<>();
        annotations.add("Override");
        mequals.setAnnotations(annotations);
        mequals.setModifiers("public");
        mequals.setSignature(new String[]{"Object"});
        mequals.setParamNames(new String[]{"o"});
        e.getMethods().add(mequals);

        MethodInfo mhashCode = new MethodInfo();
        mhashCode.setName("hashCode");
        LinkedHashSet<String> annotations2 = new LinkedHashSet<>();
        annotations2.add("Override");
        mhashCode.setAnnotations(annotations2);
        mhashCode.setModifiers("public");
        mhashCode.setType("int");
        e.getMethods().add(mhashCode);
    }

    /**
     * Starts the source scan from the entity with an empty processed-class set, so each call scans
     * the sources afresh. Passing true lets the entity's own source contribute its variable
     * values.
     */
    public Map<String, String> collectInheritedMembers(ClassMetadata entity) {
        Set<String> procSources = new HashSet<>();
        Map<String, String> values = collectSourceDescriptors(entity, procSources, true);
        procSources.clear();
        return values;
    }

    public static ClassMetadata findStandardEntity(Project model) {
        return findEntity(model, STANDARD_ENTITY);
    }

    public static ClassMetadata findEmbeddableEntity(Project model) {
        return findEntity(model, EMBEDDABLE_ENTITY);
    }

    public static ClassMetadata findNotPersistentEntity(Project model) {
        return findEntity(model, ABSTRACT_NOT_PERSISTENT_ENTITY);
    }

    /**
     * Walks the entity and every ancestor. The result is true as soon as one of them is the
     * framework's abstract non-persistent base class.
     */
    public static boolean isNotPersistent(ClassMetadata entity) {
        ClassMetadata oEntity = entity;
        while (oEntity != null) {
            if (ABSTRACT_NOT_PERSISTENT_ENTITY.equals(oEntity.getFqn())) {
                return true;
            }
            oEntity = oEntity.getParent();
        }
        return false;
    }

    public static boolean isPersistentOrEmbeddable(ClassMetadata entity) {
        return entity.isPersistentEntity() || entity.isEmbeddable() || entity.isMappedSuperclass();
    }

    /**
     * An RDBMS data store carries its own persistence config. Any other store, or no store at all,
     * falls back to the config of the entity's module.
     */
    public static PersistenceConfig getPersistenceConfig2(ClassMetadata e) {
        return e.getDataStore() instanceof RdbmsStore
                ? ((RdbmsStore) e.getDataStore()).getPersistenceConfig()
                : e.getModule().getPersistenceConfig();
    }

    /**
     * An entity without a data store counts as belonging to the main store, just like one whose
     * store is named "_MAIN_".
     */
    public static boolean isMainStore(ClassMetadata entity) {
        if (entity.getDataStore() == null || "_MAIN_".equals(entity.getDataStore().getName())) {
            return true;
        }
        return false;
    }

    /**
     * Searches the base projects in order and returns the first match. When none of them knows the
     * FQN it throws IllegalStateException instead of returning null.
     */
    public static ClassMetadata findEntity(Project model, String fqn) {
        for (BaseProject baseProject : model.getBaseProjects()) {
            NamedItem entity = baseProject.findEntity(fqn);
            if (entity != null) {
                return entity;
            }
        }
        throw new IllegalStateException("Can not find entity " + fqn + ". It can happen if application components are not loaded properly.");
    }

    @Nullable
    public static ClassMetadata findEntityByName(List<ClassMetadata> entities, String name) {
        ClassMetadata searchedEntity = null;
        if (!Strings.isNullOrEmpty(name)) {
            for (ClassMetadata entity : entities) {
                String entityName = entity.getName();
                if (entityName != null && entityName.toLowerCase().equals(name.toLowerCase())) {
                    searchedEntity = entity;
                    break;
                }
            }
        }
        return searchedEntity;
    }

    @Nullable
    public static MetaPropertyInfo findInverseAttribute(ClassMetadata model, MetaPropertyInfo attribute, Cardinality inverseCardinality) {
        ClassIdentity entityObj = attribute.getType();
        if (!(entityObj instanceof ClassMetadata)) {
            return null;
        }
        ClassMetadata ent = (ClassMetadata) entityObj;
        for (MetaPropertyInfo entityAttr : ent.getAttributes()) {
            if (model.getFqn().equals(entityAttr.getType().getFqn())) {
                if (entityAttr.getCardinality() == inverseCardinality) {
                    // For many-to-many, the candidate is accepted when both sides own the relation
                    // and their join table names are equal. It is also accepted when the inverse
                    // owns it, or both own it and the master's join table is empty, and the
                    // candidate's name equals the master's mappedBy. Finally it is accepted when
                    // only the master owns it and the candidate's mappedBy equals the master's
                    // name.
                    if (inverseCardinality == Cardinality.MANY_TO_MANY) {
                        boolean inverseDefiningSide = entityAttr.isOwner();
                        boolean masterDefiningSide = attribute.isOwner();
                        JoinTable inverseJoinTable = entityAttr.getJoinTable();
                        JoinTable masterJoinTable = attribute.getJoinTable();
                        if (inverseDefiningSide && masterDefiningSide && Objects.equals(inverseJoinTable.getName(), masterJoinTable.getName()) ||
                                (inverseDefiningSide && !masterDefiningSide ||
                                masterDefiningSide && masterJoinTable.isEmpty() && inverseDefiningSide)
                                && Objects.equals(entityAttr.getName(), attribute.getMappedBy()) ||
                                !inverseDefiningSide && masterDefiningSide
                                        && Objects.equals(entityAttr.getMappedBy(), attribute.getName())) {
                            return entityAttr;
                        }
                    } else {
                        return entityAttr;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A name pattern has the form "format|attr1,attr2", and only the part after the first '|' is
     * read here. When e has no pattern, the recursive variant asks the parent chain instead. Each
     * listed name is looked up among e's own attributes first and then among its ancestors'
     * attributes, nearest ancestor first. Names that resolve to nothing are dropped, so the result
     * can be shorter than the list in the pattern.
     */
    public static Collection<MetaPropertyInfo> getNamePatternAttributes(ClassMetadata e, boolean recursive) {
        Collection<MetaPropertyInfo> result = new ArrayList<>();

        String namePattern = e.getNamePattern();
        if (Strings.isNullOrEmpty(namePattern)) {
            ClassMetadata parent = e.getParent();
            if (parent != null && recursive) {
                return getNamePatternAttributes(parent, true);
            }
            return result;
        }
        // A pattern with no '|' yields an empty string here, which splits into no names, so the
        // result is empty.
        namePattern = StringUtils.substringAfter(namePattern, "|");
        String[] attributeNames = StringUtils.splitPreserveAllTokens(namePattern, ",");

        Collection<MetaPropertyInfo> inheritedAttributes = getAncestorAttributes(e);
        for (String name : attributeNames) {
            MetaPropertyInfo attr = e.findOwnAttribute(name);
            if (attr == null) {
                for (MetaPropertyInfo inherited : inheritedAttributes) {
                    if (name.equals(inherited.getName())) {
                        attr = inherited;
                        break;
                    }
                }
            }
            if (attr != null) {
                result.add(attr);
            }
        }
        return result;
    }

    /**
     * Removes the attribute that DataStoreNameMatcher picks for dbName from e's name pattern. It
     * deletes both the attribute's entry in the property list and the matching %s in the format
     * part, using the attribute's zero-based position among the resolved attributes. If both parts
     * end up empty, the pattern is set to null.
     */
    public static void removeFromNamePattern(ClassMetadata e, String dbName) {
        Collection<MetaPropertyInfo> attrs = getNamePatternAttributes(e, false);
        MetaPropertyInfo attr = Iterables.find(attrs, new DataStoreNameMatcher(dbName), null);
        if (attr == null) return;

        // The non-recursive lookup always builds its result as an ArrayList, which is what makes
        // this cast and indexOf possible.
        int index = ((ArrayList<MetaPropertyInfo>) attrs).indexOf(attr);

        String[] np = e.getNamePattern().split("\\|");
        if (np.length == 0)
            return;

        String oFmt = np[0];
        oFmt = removeNthOccurrence(oFmt, "%s", index);

        attrs.remove(attr);
        String oProps = Joiner.on(",").join(attrs);
        if (Strings.isNullOrEmpty(oFmt) && Strings.isNullOrEmpty(oProps)) {
            e.setNamePattern(null);
        } else
            e.setNamePattern(Strings.nullToEmpty(oFmt) + '|' + Strings.nullToEmpty(oProps));
    }

    /**
     * Deletes the occurrence of substring at zero-based position remove. For "%s - %s" with remove
     * 1, the search finds 0 and then 5, and deleting the range 5 to 7 gives "%s - ". If there are
     * fewer occurrences than that, the input comes back unchanged.
     */
    private static String removeNthOccurrence(String input, String substring, int remove) {
        int index = -1;
        int i = 0;
        while (i <= remove) {
            // The pre-increment makes each search start one past the previous hit. The first
            // search starts at 0 because index begins at -1.
            index = input.indexOf(substring, ++index);
            if (index < 0)
                break;
            i++;
        }

        if (index < 0)
            return input;
        return new StringBuilder(input).delete(index, index + substring.length()).toString();
    }

    public static Collection<MetaPropertyInfo> getPersistentInheritedAttributes(ClassMetadata e) {
        Collection<MetaPropertyInfo> attrs = new ArrayList<>();
        for (MetaPropertyInfo a : e.getInheritedAttributes()) {
            if (a.isPersistent()) {
                attrs.add(a);
            }
        }
        return attrs;
    }

    /**
     * Collects attributes from the nearest parent outward: the parent's own attributes come first,
     * then the grandparent's, and so on. A null entity or a root entity gives an empty list.
     */
    public static Collection<MetaPropertyInfo> getAncestorAttributes(ClassMetadata e) {
        if (e == null || e.getParent() == null) {
            return Collections.emptyList();
        }
        ClassMetadata parent = e.getParent();
        List<MetaPropertyInfo> locals = new ArrayList<>(parent.getAttributes());
        locals.addAll(getAncestorAttributes(parent));
        return locals;
    }

    /**
     * Returns the first non-empty table name found walking up from e, so a child without its own
     * table reports its ancestor's table. The empty string means no entity in the chain declares a
     * table.
     */
    public static String getTableName(ClassMetadata e) {
        if (e != null) {
            if (!Strings.isNullOrEmpty(e.getTable())) {
                return e.getTable();
            }
            return getTableName(e.getParent());
        }
        return "";
    }

    /**
     * Joins the namespace and the name with '$', so namespace "demo" and name "Customer" give
     * "demo$Customer". The empty string is returned when either part is missing.
     */
    public static String buildNamespacedName(String name, Project model) {
        String ns = model.getNamespace();
        if (Strings.isNullOrEmpty(ns) || Strings.isNullOrEmpty(name)) {
            return "";
        }
        return ns + '$' + name;
    }

    /**
     * Converts both parts from lowerCamel to UPPER_UNDERSCORE and joins them, so namespace "demo"
     * and name "orderLine" give "DEMO_ORDER_LINE". The empty string is returned when either part
     * is missing.
     */
    public static String buildDbName(String name, Project model) {
        String ns = model.getNamespace();

        if (Strings.isNullOrEmpty(ns) || Strings.isNullOrEmpty(name)) {
            return "";
        }

        String tableName = toConstantName(ns) + '_' + toConstantName(name);

        // fix table name if is DB reserved word
        return SchemaManager.isReservedKeyword(tableName, model) ? tableName + '_' : tableName;
    }

    /**
     * Builds NAMESPACE_MASTER_INVERSE_LINK from the class names, so "demo", "Order" and "Product"
     * give "DEMO_ORDER_PRODUCT_LINK". A missing part yields the empty string.
     */
    public static String buildLinkTableName(ClassMetadata master, ClassMetadata inverse, Project model) {
        String ns = model.getNamespace();
        String masterEntityName = master.getClassName();
        String inverseEntityName = inverse.getClassName();

        if (Strings.isNullOrEmpty(ns) || Strings.isNullOrEmpty(masterEntityName) || Strings.isNullOrEmpty(inverseEntityName)) {
            return "";
        }

        String tableName = String.format("%s_%s_%s_LINK", toConstantName(ns),
                toConstantName(masterEntityName), toConstantName(inverseEntityName));
        // fix table name if is DB reserved word
        return SchemaManager.isReservedKeyword(tableName, model) ? tableName + '_' : tableName;
    }

    /**
     * Plain datatype and enum attributes map to their constant-cased name. To-one compositions and
     * associations get "_ID" appended, so "customer" becomes "CUSTOMER_ID". When the target has a
     * STRING id, the id attribute's upper-cased name is used instead, so an id attribute named
     * "code" gives "CUSTOMER_CODE". A target with an EMBEDDED id gives null, because no single
     * column fits, and so do to-many relations and other mapping kinds.
     */
    @Nullable
    public static String buildJoinColumnName(String attrName, PropertyKind mappingType, Cardinality cardinality,
                                             ClassIdentity type, Project model) {
        String columnName = null;
        if (attrName != null && mappingType != null) {
            String name = toConstantName(attrName);
            if (mappingType == PropertyKind.DATATYPE || mappingType == PropertyKind.ENUM) {
                columnName = name;
            } else if (mappingType == PropertyKind.COMPOSITION || mappingType == PropertyKind.ASSOCIATION) {
                if (cardinality != null && !cardinality.isMany()) {
                    String postfix = "ID";
                    if (type != null && type instanceof ClassMetadata) {
                        ClassMetadata entity = (ClassMetadata) type;
                        IdType idType = IdEntities.resolveIdType(entity);
                        if (idType == IdType.STRING) {
                            MetaPropertyInfo primaryKey = findIdAttribute(entity);
                            if (primaryKey != null) {
                                postfix = primaryKey.getName().toUpperCase();
                            }
                        } else if (idType == IdType.EMBEDDED) {
                            return null;
                        }
                    }
                    // A name that converts to empty produces an empty column name rather than a
                    // bare "_ID".
                    columnName = Strings.isNullOrEmpty(name) ? "" : name + '_' + postfix;
                }
            }

            if (columnName != null) {
                return SchemaManager.isReservedKeyword(columnName, model) ? columnName + '_' : columnName;
            }
        }
        return null;
    }

    /**
     * Derives the column name from the attribute's own name, mapping kind, cardinality and type,
     * using the same rules as buildJoinColumnName.
     */
    public static String buildAttributeColumnName(MetaPropertyInfo attribute, @Nullable Project model) {
        return buildJoinColumnName(attribute.getName(), attribute.getMappingType(), attribute.getCardinality(), attribute.getType(), model);
    }

    /**
     * An entity counts as a single-table root only when all three checks pass: it declares no
     * discriminator column, no ancestor declares a table, and no entity in any base project has it
     * as parent.
     */
    public static boolean isSingleTableRoot(ClassMetadata entity, Project project) {
        if (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())) {
            return false;
        }

        ClassMetadata e = entity.getParent();
        while (e != null) {
            if (StringUtils.isNotBlank(e.getTable()))
                return false;
            e = e.getParent();
        }

        for (BaseProject baseProject : project.getBaseProjects()) {
            for (ClassMetadata cm : baseProject.getEntities()) {
                if (entity.equals(cm.getParent()) && cm instanceof NamedItem)
                    return false;
            }
        }

        return true;
    }

    @Nullable
    public static ClassMetadata findRootEntity(ClassMetadata entity) {
        if (entity != null) {
            ClassMetadata ret = entity;
            ClassMetadata parent = entity.getParent();
            while (parent != null && parent.isPersistentEntity()) {
                ret = parent;
                parent = parent.getParent();
            }
            // if local parent is mapped superclass, find his root and use it
            if (parent != null && parent.isMappedSuperclass()) {
                if (hasPersistentAncestor(parent)) {
                    return findRootEntity(parent);
                }
            }
            return ret;
        }
        return null;
    }

    /**
     * Skips non-persistent ancestors, such as mapped superclasses, and returns the nearest
     * persistent one, or null at the top of the chain. e must not be null.
     */
    public static ClassMetadata findPersistentParent(ClassMetadata e) {
        ClassMetadata parent = e.getParent();
        if (parent == null) {
            return null;
        }
        if (parent.isPersistentEntity()) {
            return parent;
        }
        return findPersistentParent(parent);
    }

    @Nullable
    public static ClassMetadata findInheritanceRoot(ClassMetadata e) {
        if (e != null) {
            // nearest persistent ancestor that declares an inheritance type
            ClassMetadata parent = findPersistentParent(e);
            while (parent != null && parent.getInheritanceType() == null) {
                parent = findPersistentParent(parent);
            }
            return parent;
        }
        return null;
    }

    @Nullable
    public static MetaPropertyInfo findIdAttribute(ClassMetadata e) {
        Iterable<MetaPropertyInfo> attributes = e.getAttributes();
        MetaPropertyInfo idAttribute = Iterables.find(attributes, new IdAttributeFilter(), null);
        if (idAttribute == null) {
            idAttribute = Iterables.find(e.getInheritedAttributes(), new IdAttributeFilter(), null);
        }
        return idAttribute;
    }

    /**
     * The strict form of findIdAttribute, for callers that need an id column; it throws instead of
     * returning null.
     */
    public static MetaPropertyInfo getIdAttribute(ClassMetadata e) {
        MetaPropertyInfo ret = findIdAttribute(e);
        if (ret != null) {
            return ret;
        }

        throw new IllegalStateException(String.format("Entity %s has no attribute applicable for table id column", e.getFqn()));
    }

    @Nullable
    public static MetaPropertyInfo findParentReferenceAttribute(ClassMetadata e) {
        List<String> fqns = new ArrayList<>();
        fqns.add(e.getFqn());
        ClassMetadata parent = e.getParent();
        while (parent != null) {
            fqns.add(parent.getFqn());
            parent = parent.getParent();
        }

        for (MetaPropertyInfo attribute : e.getAllAttributes()) {
            if (fqns.contains(attribute.getType().getFqn())) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Unlike findPersistentParent, this looks only at strict ancestors and answers yes or no.
     */
    private static boolean hasPersistentAncestor(ClassMetadata e) {
        ClassMetadata oEntity = e.getParent();
        while (oEntity != null) {
            if (oEntity.isPersistentEntity()) {
                return true;
            }
            oEntity = oEntity.getParent();
        }
        return false;
    }

    /**
     * Resolves the embeddable type through the project by FQN. It throws when the attribute is not
     * embedded or when the type is unknown to the project.
     */
    public ClassMetadata getEmbeddedEntity(ClassMetadata entity, MetaPropertyInfo embeddedProperty) {
        if (!embeddedProperty.isEmbedded()) {
            throw new IllegalArgumentException("Attribute is not embedded: " + embeddedProperty.getName());
        }
        String fqn = embeddedProperty.getType().getFqn();
        ClassMetadata embeddedEntity = model.findEntityByFqn(fqn);

        if (embeddedEntity == null) {
            throw new IllegalStateException("Cannot find embeddable entity, FQN: " + fqn);
        }
        return embeddedEntity;
    }

    /**
     * Gathers every attribute that may own a column in e's table. These are e's table attributes,
     * the attributes of single-table children, one copy of each embedded sub-attribute carrying
     * its resolved column name, and the attributes of mapped-superclass ancestors. The loop then
     * keeps only attributes that are not embedded and not to-many and that have a column set.
     */
    public List<MetaPropertyInfo> getColumnAttributes(ClassMetadata e) {
        List<MetaPropertyInfo> attributes = getEntityAttributes(e);

        List<ClassMetadata> singleChildren = getSingleTableChildren(e);
        for (ClassMetadata singleChild : singleChildren) {
            attributes.addAll(singleChild.getAttributes());
        }
        Map<String, MetaPropertyInfo> embeddedProperties = getEmbeddedAttributeMap(e);
        for (Map.Entry<String, MetaPropertyInfo> property : embeddedProperties.entrySet()) {
            // The copy receives the resolved column, so the embeddable's shared attribute object
            // keeps its own column value.
            MetaPropertyInfo embeddedProperty = new MetaPropertyInfo();
            embeddedProperty.copyFrom(property.getValue());
            embeddedProperty.setColumn(property.getKey());
            attributes.add(embeddedProperty);
        }
        attributes.addAll(getMappedSuperclassAttributes(e));

        for (Iterator<MetaPropertyInfo> iterator = attributes.iterator(); iterator.hasNext(); ) {
            MetaPropertyInfo attr = iterator.next();
            if (!attr.isEmbedded() && attr.getMappingType() != PropertyKind.EMBEDDED && (attr.getCardinality() == null || !attr.getCardinality().isMany())
                    && !Strings.isNullOrEmpty(attr.getColumn())) {
                continue;
            }
            iterator.remove();
        }
        return attributes;
    }

    /**
     * Collects the direct children whose effective strategy is SINGLE_TABLE, plus all their
     * subclasses. Children that declare nothing anywhere in their chain default to SINGLE_TABLE
     * through getInheritanceType, so they are included as well.
     */
    public List<ClassMetadata> getSingleTableChildren(ClassMetadata entity) {
        List<ClassMetadata> children = new ArrayList<>();
        for (ClassMetadata nextEntity : model.getEntities()) {
            if (getInheritanceType(nextEntity) == InheritanceStrategy.SINGLE_TABLE
                    && entity.equalsByValue((Object) nextEntity.getParent())) {
                children.add(nextEntity);
                children.addAll(findSubclassEntities(model, nextEntity));
            }
        }
        return children;
    }

    /**
     * Gathers attributes only from an unbroken run of mapped-superclass ancestors directly above
     * the entity. It stops at the first ancestor that is not a mapped superclass.
     */
    private static List<MetaPropertyInfo> getMappedSuperclassAttributes(ClassMetadata entity) {
        List<MetaPropertyInfo> attributes = new ArrayList<>();
        ClassMetadata parentEntity = entity.getParent();
        if (parentEntity != null && parentEntity.isMappedSuperclass()) {
            attributes.addAll(parentEntity.getAttributes());
            attributes.addAll(getMappedSuperclassAttributes(parentEntity));
        }
        return attributes;
    }

    /*Returns entities with embedded attribute that typed as passed embeddable entity */
    public static Set<ClassMetadata> findEmbeddingEntities(List<ClassMetadata> entities, ClassMetadata embeddedEntity) {
        Set<ClassMetadata> result = new HashSet<>();
        String fqn = embeddedEntity.getFqn();
        for (ClassMetadata entity : entities) {
            for (MetaPropertyInfo attribute : entity.getAttributes()) {
                if (attribute.getMappingType() == PropertyKind.EMBEDDED && attribute.getType().getFqn().equals(fqn)) {
                    result.add(entity);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Key is the resolved column name and value is the embeddable's attribute. When two embedded
     * attributes resolve to the same column, the later one replaces the earlier.
     */
    public Map<String, MetaPropertyInfo> getEmbeddedAttributeMap(ClassMetadata e) {
        Map<String, MetaPropertyInfo> embeddedProperties = new CaseInsensitiveMap();
        Collection<MetaPropertyInfo> filteredProperties = getFilteredAttributes(e);
        for (MetaPropertyInfo property : filteredProperties) {
            embeddedProperties.putAll(collectEmbeddedColumns(e, property, new LinkedList<MetaPropertyInfo>()));
        }
        return embeddedProperties;
    }

    /**
     * Each entity appears at most once even when several attributes use the enum. The contains
     * check keeps insertion order.
     */
    public static List<ClassMetadata> findEntitiesWithEnumAttribute(Project model, ClassDescriptor enumEntity) {
        List<ClassMetadata> entities = new ArrayList<>();
        for (ClassMetadata nextEntity : model.getEntities()) {
            for (MetaPropertyInfo nextAttribute : nextEntity.getAttributes()) {
                if (nextAttribute.isEnum() && enumEntity.getFqn().equals(nextAttribute.getType().getFqn())
                        && !entities.contains(nextEntity)) {
                    entities.add(nextEntity);
                }
            }
        }
        return entities;
    }

    public static List<ClassMetadata> findEntitiesWithClassAttribute(Project model, ClassMetadata cls) {
        List<ClassMetadata> entities = new ArrayList<>();
        for (ClassMetadata nextEntity : model.getEntities()) {
            for (MetaPropertyInfo nextAttribute : nextEntity.getAttributes()) {
                if (nextAttribute.isClass() && cls.getFqn().equals(nextAttribute.getType().getFqn())
                        && !entities.contains(nextEntity)) {
                    entities.add(nextEntity);
                }
            }
        }
        return entities;
    }

    /**
     * Groups, per entity, every own attribute that references cls, unlike
     * findEntitiesWithClassAttribute, which keeps only the entity.
     */
    public static Map<ClassMetadata, List<MetaPropertyInfo>> mapEntitiesToClassAttributes(Project model,
                                                                                          ClassMetadata cls) {
        Map<ClassMetadata, List<MetaPropertyInfo>> map = new HashMap<>();
        for (ClassMetadata nextEntity : model.getEntities()) {
            for (MetaPropertyInfo nextAttribute : nextEntity.getAttributes()) {
                if (nextAttribute.isClass() && cls.getFqn().equals(nextAttribute.getType().getFqn())) {
                    if (map.containsKey(nextEntity)) {
                        map.get(nextEntity).add(nextAttribute);
                    } else {
                        List<MetaPropertyInfo> value = new ArrayList<>();
                        value.add(nextAttribute);
                        map.put(nextEntity, value);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Compares parents by FQN and returns only one level of children.
     */
    public static List<ClassMetadata> findDirectChildren(Project model, ClassMetadata parentDescriptor) {
        List<ClassMetadata> entities = new ArrayList<>();
        for (ClassMetadata mn : model.getEntities()) {
            ClassMetadata parent = mn.getParent();
            if (parent != null && parentDescriptor.getFqn().equals(parent.getFqn())) {
                entities.add(mn);
            }
        }
        return entities;
    }

    /**
     * Depth-first: each child is followed at once by its own descendants. Parents are matched by
     * FQN.
     */
    public static List<ClassMetadata> findDescendantEntities(Project model, ClassMetadata parent) {
        List<ClassMetadata> result = new ArrayList<>();
        for (ClassMetadata mn : model.getEntities()) {
            ClassMetadata superClass = mn.getParent();
            if (superClass != null && parent.getFqn().equals(superClass.getFqn())) {
                result.add(mn);
                result.addAll(findDescendantEntities(model, mn));
            }
        }
        return result;
    }

    /**
     * Same traversal as findDescendantEntities, but it matches parents with equals() rather than
     * by FQN.
     */
    public static List<ClassMetadata> findSubclassEntities(Project model, ClassMetadata parent) {
        List<ClassMetadata> result = new ArrayList<>();
        for (ClassMetadata mn : model.getEntities()) {
            if (parent.equals(mn.getParent())) {
                result.add(mn);
                result.addAll(findSubclassEntities(model, mn));
            }
        }
        return result;
    }

    /**
     * The strategy is inherited from the nearest ancestor that declares one. A chain that declares
     * none defaults to SINGLE_TABLE.
     */
    public static InheritanceStrategy getInheritanceType(ClassMetadata entity) {
        if (entity.getInheritanceType() != null) {
            return entity.getInheritanceType();
        } else {
            ClassMetadata parent = entity.getParent();
            if (parent != null) {
                return getInheritanceType(parent);
            } else {
                return InheritanceStrategy.SINGLE_TABLE;
            }
        }
    }

    /**
     * Merges the column maps of all own composite-key attributes, keyed by id column name.
     */
    public Map<String, MetaPropertyInfo> getCompositeKeyAttributes(ClassMetadata e) {
        Map<String, MetaPropertyInfo> embeddedProperties = new CaseInsensitiveMap();

        List<MetaPropertyInfo> attributes = e.getAttributes();
        for (MetaPropertyInfo attribute : attributes) {
            if (!attribute.isCompKeyType()) {
                continue;
            }

            Map<String, MetaPropertyInfo> compositeEmbeddedProperties = getCompositeKeyColumns(attribute);
            embeddedProperties.putAll(compositeEmbeddedProperties);
        }
        return embeddedProperties;
    }

    /**
     * Maps each join column name to the key-type attribute whose column is that column's value in
     * the attribute's join-column map. Transient properties, properties without a column and
     * properties without a matching join column are skipped. A non-composite attribute or an empty
     * join-column map gives an empty map.
     */
    public Map<String, MetaPropertyInfo> getCompositeKeyColumns(MetaPropertyInfo mp) {
        if (!(mp.isCompKeyType() && !mp.getJoinColumns().isEmpty())) {
            return Collections.emptyMap();
        }
        ClassMetadata embeddedEntity = (ClassMetadata) mp.getType();
        embeddedEntity = embeddedEntity.getCompKeyType();

        if (embeddedEntity == null) {
            return Collections.emptyMap();
        }

        Map<String, MetaPropertyInfo> embeddedProperties = new LinkedHashMap<>();
        for (MetaPropertyInfo property : embeddedEntity.getAttributes()) {
            if (property.isTransient() || StringUtils.isBlank(property.getColumn())) {
                continue;
            }
            String idColumnName = TextUtils.findKeyByValue(mp.getJoinColumns(), property.getColumn());
            if (StringUtils.isNotBlank(idColumnName)) {
                embeddedProperties.put(idColumnName, property);
            }
        }
        return embeddedProperties;
    }

    public Map<String, MetaPropertyInfo> getEmbeddedColumns(ClassMetadata e, MetaPropertyInfo mp) {
        return collectEmbeddedColumns(e, mp, new LinkedList<MetaPropertyInfo>());
    }

    /**
     * parentAttributes holds the chain of embedding attributes, innermost first. A nested embedded
     * property is expanded recursively with a copy of the chain, so sibling branches do not see
     * each other's path.
     */
    private Map<String, MetaPropertyInfo> collectEmbeddedColumns(ClassMetadata e, MetaPropertyInfo mp,
                                                                 LinkedList<MetaPropertyInfo> parentAttributes) {
        Map<String, MetaPropertyInfo> embeddedProperties = new LinkedHashMap<>();
        ClassMetadata embeddedEntity = getEmbeddedEntity(e, mp);

        parentAttributes.addFirst(mp);
        for (MetaPropertyInfo property : embeddedEntity.getAttributes()) {
            if (property.isEmbedded()) {
                embeddedProperties.putAll(collectEmbeddedColumns(embeddedEntity, property, new LinkedList<>(parentAttributes)));
                continue;
            }

            if (!property.isPersistent()) {
                continue;
            }

            // Column name precedence: an attribute override from the embedding chain wins, then
            // the property's explicit column, upper-cased, then the name derived from the property
            // itself, also upper-cased.
            String overriddenColName = getAttributeOverride(parentAttributes, property);
            if (!Strings.isNullOrEmpty(overriddenColName)) {
                embeddedProperties.put(overriddenColName, property);
                continue;
            }
            if (!Strings.isNullOrEmpty(property.getColumn())) {
                embeddedProperties.put(property.getColumn().toUpperCase(), property);
                continue;
            }

            embeddedProperties.put(buildAttributeColumnName(property, model).toUpperCase(), property);
        }
        return embeddedProperties;
    }

    /**
     * Walks the embedding chain from the innermost attribute outward, lengthening the property
     * path at each level. For lat inside geo inside home, geo is asked for "lat" and home for
     * "geo.lat". A later match replaces an earlier one, so the outermost override wins.
     */
    private String getAttributeOverride(LinkedList<MetaPropertyInfo> parents, MetaPropertyInfo mp) {
        Iterator<MetaPropertyInfo> iterator = parents.iterator();
        String columnName = null;
        String propertyName = mp.getName();
        while (iterator.hasNext()) {
            MetaPropertyInfo parent = iterator.next();
            if (parent.getAttributeOverrides().containsKey(propertyName)) {
                columnName = parent.getAttributeOverrides().get(propertyName);
            }
            propertyName = parent.getName() + '.' + propertyName;
        }
        return columnName;
    }

    /**
     * Collections2.filter returns a live filtered view of e's attribute list, not a copy.
     */
    private Collection<MetaPropertyInfo> getFilteredAttributes(ClassMetadata e) {
        return Collections2.filter(e.getAttributes(), new EmbeddedAttributeFilter(this));
    }

    /**
     * Collects values from the classes referenced in the entity's source, skipping those already
     * processed, then from the parent chain, then from the entity's own source. Later putAll calls
     * replace earlier keys, so the entity's own values win over its parent's and over referenced
     * classes'. The variable collector is enabled only when includeParent is true, which happens
     * only for the entity the scan started from.
     */
    private Map<String, String> collectSourceDescriptors(ClassMetadata entity, Set<String> procSources, boolean includeParent) {
        Map<String, String> values = new HashMap<>();
        for (String cls : getSourceClassNames(entity)) {
            if (procSources.contains(cls)) {
                continue;
            }
            String src = readSourceFile(cls);
            values.putAll(collectMembersFromSource(cls, src, procSources));
            procSources.add(cls);
        }

        if (entity.getParent() != null) {
            ClassMetadata parent = entity.getParent();
            values.putAll(collectSourceDescriptors(parent, procSources, false));
        }

        AstNode astNode = sourceProvider.parse(entity.getSource(), "", Language.JAVA);
        VariableCollector collector = new VariableCollector();
        collector.setEnabled(includeParent);
        NodeSetWalker walker = new NodeSetWalker(collector);
        walker.walk(astNode);
        values.putAll(collector.getValues());

        return values;
    }

    /**
     * A class is marked processed before its referenced classes are scanned, which stops reference
     * cycles from recursing forever. The referenced classes' values are added first and this
     * class's own values last, so its own values replace equal keys.
     */
    private Map<String, String> collectMembersFromSource(String clsName, String src, Set<String> procSources) {
        if (src == null) {
            return Collections.emptyMap();
        }

        AstNode astNode = sourceProvider.parse(src, "", Language.JAVA);

        Map<String, String> values = new HashMap<>();
        NameCollector nameCollector = new NameCollector();
        NodeSetWalker walker = new NodeSetWalker(nameCollector);
        walker.walk(astNode);

        List<String> names = nameCollector.getNames();
        List<String> classNames = new ArrayList<>();

        List<String> importNames = modelBuilder.collectImports(astNode);
        for (String s : names) {
            // Names containing a dot are taken as qualified already. A simple name is resolved
            // through every import ending in ".Name", so it may map to several classes or to none.
            if (s.contains(".")) {
                classNames.add(s);
            } else {
                for (String qName : importNames) {
                    if (qName.endsWith("." + s)) {
                        classNames.add(qName);
                    }
                }
            }
        }
        procSources.add(clsName);
        for (String cls : classNames) {
            if (procSources.contains(cls)) {
                continue;
            }
            String cSrc = readSourceFile(cls);
            if (cSrc != null) {
                values.putAll(collectMembersFromSource(cls, cSrc, procSources));
            }
        }
        VariableCollector collector = new VariableCollector();
        walker = new NodeSetWalker(collector);
        walker.walk(astNode);
        procSources.add(clsName);

        values.putAll(collector.getValues());
        return values;
    }

    /**
     * Turns "org.example.Order" into org/example/Order.java. It tries the project path first and
     * the source locator second, and returns null if neither has the file. A name without a dot
     * keeps idx at -1, so the simple name is the whole string and the package is empty.
     */
    private String readSourceFile(String className) {
        int idx = className.lastIndexOf('.');
        String simpleName = className.substring(idx + 1);
        if (idx == -1) {
            idx = 0;
        }
        String pkg = className.substring(0, idx);
        Path file = Paths.get(model.getPath(), pkg.replace('.', '/'), simpleName + ".java");
        if (!Files.exists(file)) {
            file = sourceLocator.findSourcePath(Paths.get(pkg.replace('.', '/'), simpleName + ".java"));
            if (file == null) {
                return null;
            }
        }
        return FileUtils2.readFile(file);
    }

    /**
     * The resolved list can contain duplicates. collectSourceDescriptors tolerates them because it
     * skips classes already in its processed set.
     */
    private List<String> getSourceClassNames(ClassMetadata entity) {
        AstNode astNode = sourceProvider.parse(entity.getSource(), "", Language.JAVA);
        IdentifierCollector identifierCollector = new IdentifierCollector();
        NodeSetWalker walker = new NodeSetWalker(identifierCollector);
        walker.walk(astNode);

        Set<String> typeNames = identifierCollector.getNames();
        List<String> names = new ArrayList<>();
        List<String> importNames = modelBuilder.collectImports(astNode);
        for (String s : typeNames) {
            if (s.contains(".")) {
                names.add(s);
            } else {
                for (String qName : importNames) {
                    if (qName.endsWith("." + s)) {
                        names.add(qName);
                    }
                }
            }
        }
        return names;
    }

    /**
     * Guava splits on upper-case letters after the first character, so "orderLine" becomes
     * "ORDER_LINE".
     */
    private static String toConstantName(String value) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, value);
    }

    /**
     * A defaultValue of true always gives false. Otherwise a non-blank FQN that does not start
     * with the namespace, compared ignoring case, counts as foreign: with namespace "demo",
     * "demo$Customer" is local.
     */
    public static boolean isForeignNamespace(Project model, String fqn, boolean defaultValue) {
        return !StringUtils.isBlank(fqn) && !defaultValue && !fqn.toUpperCase().startsWith(model.getNamespace().toUpperCase());
    }

    /**
     * Excludes entities under the non-persistent base class, embeddable entities, and the
     * embeddable base class itself.
     */
    public static boolean isPlainEntity(ClassMetadata entity) {
        return !isNotPersistent(entity) && !entity.isEmbeddable() && !EMBEDDABLE_ENTITY.equals(entity.getFqn());
    }
}
