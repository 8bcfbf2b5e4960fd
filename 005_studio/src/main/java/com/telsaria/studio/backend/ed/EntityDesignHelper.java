/*
 * Answers persistence questions about the entity model for the entity designer: which entity roots
 * an inheritance hierarchy and which strategy applies, which table, join table and column names to
 * generate, which attributes land in an entity's table, which attributes a name pattern lists, and
 * which attribute is the other side of a relation. Most members are static and only walk parent
 * chains or scan project.getEntities(). The instance methods also use the project, AST generator,
 * Java parser and base sources given to the constructor. Embedded attributes are flattened
 * recursively into maps keyed by column. Static constants are gathered by parsing the Java sources
 * of an entity, its ancestors and their interfaces, and a shared set lets an interface already
 * processed be skipped.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.PreOrderTraversal;
import com.telsaria.studio.backend.ast.Visitor;
import com.telsaria.studio.backend.ast.VisitorAdapter;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.backend.entitydesigner.EmbeddedAttributePredicate;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Index;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.annotation.JoinTable;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;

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
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to one project through its constructor; the static methods take the
 * project as an argument where they need one.
 */
public class EntityDesignHelper {

    /**
     * Matches one character that is not a letter, digit or underscore, since \w covers exactly
     * those; a find() on it tells whether a string holds any other symbol.
     */
    public static final Pattern PATTERN_SPECIAL_SYMBOLS = Pattern.compile("[^\\w]");

    private Logger log = LoggerFactory.getLogger(EntityDesignHelper.class);

    /**
     * The AST generator parses entity and interface sources for the visitors at the end of the
     * class, and javaParser lists their imports; project gives the entity list, the source root
     * and the reserved-word check, and baseSources resolves sources not found under the project
     * path.
     */
    private AstGenerator astGenerator;
    private Project project;
    private JavaParser javaParser;
    private BaseSources baseSources;

    public EntityDesignHelper(Project project, AstGenerator astGenerator, JavaParser javaParser,
                              BaseSources baseSources) {
        this.project = project;
        this.astGenerator = astGenerator;
        this.javaParser = javaParser;
        this.baseSources = baseSources;
    }

    /**
     * Picks the attributes that map to the entity's own table: under table-per-class inheritance
     * the class owns all its columns, so the list from getAllAttributes is returned; otherwise a
     * copy of only the declared attributes. Preconditions throws when no hierarchy root is found.
     */
    public static List<EntityAttribute> getAttributesUseFromTablePerClass(Entity entity) {
        Entity root = getHierarchyRoot(entity);
        Preconditions.checkNotNullArgument(root, "Not found root entity for " + entity.getFqn());

        Entity closestParentWithStrategy = getParentWithStrategy(entity);
        Entity persistentParent = getPersistentParent(entity);

        List<EntityAttribute> attributes;
        // Three cases give the full list: the entity has a persistent parent, sets no strategy
        // itself, and its nearest strategy-bearing ancestor is the root with TABLE_PER_CLASS; or
        // it declares TABLE_PER_CLASS itself and has a persistent parent; or its nearest
        // strategy-bearing ancestor is not the root and uses TABLE_PER_CLASS. Example: root R
        // declares TABLE_PER_CLASS and child C declares nothing, so the first case holds for C.
        if ((persistentParent != null &&
                root.getInheritanceType() == Entity.InheritanceType.TABLE_PER_CLASS
                && root == closestParentWithStrategy && entity.getInheritanceType() == null)
                || (persistentParent != null &&
                entity.getInheritanceType() == Entity.InheritanceType.TABLE_PER_CLASS)
                || (closestParentWithStrategy != null && root != closestParentWithStrategy &&
                closestParentWithStrategy.getInheritanceType() == Entity.InheritanceType.TABLE_PER_CLASS)
                ) {
            attributes = entity.getAllAttributes();
        } else {
            // A new list, so getAttributesForTable can add to and remove from it without touching
            // the entity's declared attribute list.
            attributes = new ArrayList<>(entity.getAttributes());
        }
        return attributes;
    }

    /**
     * Returns true once some other project entity that is not a meta class has this entity as
     * parent, compared by FQN; the search recurses only below mapped-superclass children. No
     * children, or only mapped-superclass children without persistent children of their own, gives
     * false.
     */
    public static boolean existPersistentChild(Entity entity, Project project) {
        for (Entity projectEntity : project.getEntities()) {
            if (!Objects.equals(entity.getFqn(), projectEntity.getFqn()) && !projectEntity.isMetaClass() &&
                    projectEntity.getParent() != null && Objects.equals(entity.getFqn(), projectEntity.getParent().getFqn())) {
                // A mapped-superclass child is not persistent itself, so its own children decide
                // for it; without one, the other children are checked.
                if (!projectEntity.isMappedSuperclass() || existPersistentChild(projectEntity, project)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends model entries for an overriding public equals(Object o) and a public int hashCode();
     * only signatures are set. Nothing checks for methods already present, so each call adds
     * another pair.
     */
    public static void addEqualsAndHasCodeMethods(Entity entity) {
        Method equalsMethod = new Method();
        equalsMethod.setName("equals");
        LinkedHashSet<String> annotations = new LinkedHashSet<>();
        annotations.add("Override");
        equalsMethod.setAnnotations(annotations);
        equalsMethod.setModifiers("public");
        equalsMethod.setSignature(new String[]{"Object"});
        equalsMethod.setParamNames(new String[]{"o"});
        entity.getMethods().add(equalsMethod);

        Method hashCodeMethod = new Method();
        hashCodeMethod.setName("hashCode");
        // A fresh set, so the two methods never share one annotation collection.
        annotations = new LinkedHashSet<>();
        annotations.add("Override");
        hashCodeMethod.setAnnotations(annotations);
        hashCodeMethod.setModifiers("public");
        hashCodeMethod.setType("int");
        entity.getMethods().add(hashCodeMethod);
    }

    /**
     * Collects the static constants visible to the entity as name-to-value text, including its own
     * private ones; the visited-interface set lives only for this call, so a later call parses
     * every source again.
     */
    public Map<String, String> getAllStaticVars(Entity entity) {
        Set<String> checkedInterfaces = new HashSet<>();
        Map<String, String> staticVars = getAllStaticVars(entity, checkedInterfaces, true);
        checkedInterfaces.clear();
        return staticVars;
    }

    /**
     * These three lookups go through getDefaultBaseProjectEntity, so each throws
     * IllegalStateException when no base project supplies the class.
     */
    public static Entity getDefaultSuperclassEntity(Project project) {
        return getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.StandardEntity");
    }

    public static Entity getDefaultEmbeddableEntity(Project project) {
        return getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.EmbeddableEntity");
    }

    public static Entity getAbstractNotPersistentEntity(Project project) {
        return getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity");
    }

    public static boolean isPersistent(Entity entity) {
        return entity.isPersistentEntity() || entity.isEmbeddable() || entity.isMappedSuperclass();
    }

    /**
     * An entity bound to an RdbmsStore uses that store's config; any other store, or none, falls
     * back to the module's config.
     */
    public static PersistenceConfig getPersistenceConfig(Entity entity) {
        return entity.getDataStore() instanceof RdbmsStore ?
                ((RdbmsStore) entity.getDataStore()).getPersistenceConfig() :
                entity.getModule().getPersistenceConfig();
    }

    public static boolean isEntityOfMainDataStore(Entity entity) {
        // An entity with no data store counts as belonging to the main one, as does one whose
        // store is named _MAIN_.
        return entity.getDataStore() == null ||
                "_MAIN_".equals(entity.getDataStore().getName());
    }

    /**
     * Whether DDL is generated for an entity of the project: its generateDdl flag. Entities of
     * base projects never count here; callers that handle them check their flag themselves.
     */
    public static boolean isGenerateDdl(Project project, Entity entity) {
        return !(entity instanceof BaseEntity) && entity.isGenerateDdl();
    }

    /**
     * Searches base projects in allBaseProjects order and returns the first entity with the FQN;
     * it never returns null, since a miss ends in IllegalStateException.
     */
    public static Entity getDefaultBaseProjectEntity(Project project, String fqn) {
        for (BaseProject baseProject : project.allBaseProjects()) {
            Entity entity = baseProject.getEntity(fqn);
            if (entity != null) {
                return entity;
            }
        }
        throw new IllegalStateException("Can not find entity " + fqn + ". It can happen if application components are not " +
                "loaded properly.");
    }

    /**
     * Compares names ignoring case and returns the first match in list order, so "customer" finds
     * an entity named Customer; a null or empty name, or no match, gives null.
     */
    @Nullable
    public static Entity findByName(List<Entity> entities, String name) {
        Entity resEntity = null;
        if (!Strings.isNullOrEmpty(name)) {
            for (Entity entity : entities) {
                String entityName = entity.getName();
                if (entityName != null && entityName.toLowerCase().equals(name.toLowerCase())) {
                    resEntity = entity;
                    break;
                }
            }
        }
        return resEntity;
    }

    /**
     * Finds the attribute on the target entity that points back at this entity with the requested
     * cardinality. Datatype and enum attributes have no partner and give null at once; only the
     * target's declared attributes are scanned, not inherited ones.
     */
    @Nullable
    public static EntityAttribute getRelatedAttr(Entity entity, EntityAttribute attr,
                                                 EntityAttribute.Cardinality cardinality) {
        Datatype datatype = attr.getType();
        if (!(datatype instanceof Entity)) {
            return null;
        }

        Entity type = (Entity) datatype;

        for (EntityAttribute relatedAttr : type.getAttributes()) {
            if (entity.getFqn().equals(relatedAttr.getType().getFqn())) {
                if (relatedAttr.getCardinality() == cardinality) {

                    // For cardinalities other than many-to-many the first back-pointing attribute
                    // with that cardinality is the partner; ownership and join tables are not
                    // consulted.
                    if (cardinality != EntityAttribute.Cardinality.MANY_TO_MANY) {
                        return relatedAttr;
                    }

                    boolean attrOwner = attr.isOwner();
                    boolean relatedOwner = relatedAttr.isOwner();
                    JoinTable attrJt = attr.getJoinTable();
                    JoinTable relatedJt = relatedAttr.getJoinTable();
                    // Since && binds tighter than ||, this reads: both sides own the relation and
                    // name the same join table; or, with this attribute's mappedBy naming the
                    // related one, either the related side owns while this side does not, or both
                    // own and this side's join table is empty; or the related side does not own,
                    // this side does, and the related mappedBy names this attribute.
                    if (
                        // both sides are owners and declared the same join table
                        (relatedOwner && attrOwner && Objects.equals(relatedJt.getName(), attrJt.getName()))
                        // related attribute is the owner and this one is not
                        || (relatedOwner && !attrOwner
                            // this attribute is mapped by the related (in this case related must be owner)
                            || attrOwner && attrJt.isEmpty() && relatedOwner
                        ) && Objects.equals(relatedAttr.getName(), attr.getMappedBy())
                        // related attribute is mapped by this
                        || !relatedOwner && attrOwner && Objects.equals(relatedAttr.getMappedBy(), attr.getName())
                        ) {
                        return relatedAttr;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves the names listed in the entity's name pattern into attributes, in listed order.
     * Without its own pattern the entity takes its parent's when the flag is set, else an empty
     * list; every list returned is an ArrayList, which removeAttributeFromNamePattern casts to.
     */
    public static Collection<EntityAttribute> getNamePatternAttributes(Entity entity, boolean includeNamePatternParentEntity) {
        Collection<EntityAttribute> attributes = new ArrayList<>();

        String namePattern = entity.getNamePattern();
        if (Strings.isNullOrEmpty(namePattern)) {
            Entity parent = entity.getParent();
            if (parent != null && includeNamePatternParentEntity) {
                return getNamePatternAttributes(parent, true);
            }
            return attributes;
        }

        // The pattern is a format part and a comma-separated name list split by a bar: "%s
        // (%s)|name,code" yields name and code. Without a bar the list is empty;
        // splitPreserveAllTokens keeps empty tokens, which match no attribute and are dropped.
        String value = StringUtils.substringAfter(namePattern, "|");
        String[] attrNames = StringUtils.splitPreserveAllTokens(value, ",");
        // Declared attributes are tried first, then inherited ones from the nearest parent upward,
        // so the entity's own attribute wins; names that match nothing leave no gap in the result.
        Collection<EntityAttribute> inheritedAttributes = getInheritedAttributes(entity);
        for (String name : attrNames) {
            EntityAttribute attribute = entity.getAttribute(name);
            if (attribute == null) {
                for (EntityAttribute attr : inheritedAttributes) {
                    if (name.equals(attr.getName())) {
                        attribute = attr;
                        break;
                    }
                }
            }
            if (attribute != null) {
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    /**
     * Drops one attribute from the name pattern together with its %s placeholder, chosen by the
     * attribute's position in the resolved list. For "%s %s|name,code", removing code deletes the
     * second %s, leaving "%s " before the bar and the remaining attributes joined by commas after
     * it; if both parts end up empty the pattern becomes null.
     */
    public static void removeAttributeFromNamePattern(Entity entity, String attributeName) {
        // An entity without a pattern of its own keeps the inherited one.
        if (Strings.isNullOrEmpty(entity.getNamePattern())) {
            return;
        }
        Collection<EntityAttribute> namePatternAttributes = getNamePatternAttributes(entity, true);
        EntityAttribute attributeToRemove = namePatternAttributes
                .stream()
                .filter(input -> input.getName().equals(attributeName))
                .findFirst()
                .orElse(null);
        if (attributeToRemove == null) {
            return;
        }

        // The position counts resolved attributes only; the cast holds because
        // getNamePatternAttributes builds ArrayLists.
        int removedAttributeIndex = ((ArrayList) namePatternAttributes).indexOf(attributeToRemove);

        // String.split drops trailing empty strings, so a pattern made only of bars gives an empty
        // array and is left as it is.
        String[] split = entity.getNamePattern().split( "\\|");
        if (split.length == 0) {
            return;
        }
        String part1 = split[0];
        // If the format part holds fewer %s than the position needs, removeNthOccurrence returns
        // it unchanged.
        part1 = removeNthOccurrence(part1, "%s", removedAttributeIndex);
        namePatternAttributes.remove(attributeToRemove);
        String part2 = Joiner.on(",").join(namePatternAttributes);

        if (Strings.isNullOrEmpty(part1) && Strings.isNullOrEmpty(part2)) {
            entity.setNamePattern(null);
        } else {
            entity.setNamePattern(Strings.nullToEmpty(part1) + '|' + Strings.nullToEmpty(part2));
        }
    }

    /**
     * Deletes the n-th occurrence, counted from zero, searching each time from one past the
     * previous hit. Example: "%s - %s" with n 1 finds 0, then 5, removes characters 5 and 6 and
     * returns "%s - ". Too few occurrences return the source unchanged.
     */
    private static String removeNthOccurrence(String source, String toRemove, int n) {
        int index = -1;
        for (int i = 0; i <= n; i++) {
            index = source.indexOf(toRemove, index + 1);
            if (index < 0) {
                break;
            }
        }

        if (index < 0) {
            return source;
        }

        return new StringBuilder(source)
                .delete(index, index + toRemove.length()).toString();
    }


    /**
     * Filters the entity's own getInheritedAttributes list down to persistent attributes, keeping
     * order.
     */
    public static Collection<EntityAttribute> getInheritedPersistentAttributes(Entity entity) {
        List<EntityAttribute> entityAttributes = new ArrayList<>();
        for (EntityAttribute attr : entity.getInheritedAttributes()) {
            if (attr.isPersistent()) {
                entityAttributes.add(attr);
            }
        }
        return entityAttributes;
    }

    /**
     * Gathers ancestor attributes nearest first: the parent's declared ones, then its parent's,
     * and so on. A null entity or one without parent gets an immutable empty list.
     */
    public static Collection<EntityAttribute> getInheritedAttributes(Entity entity) {
        if (entity == null || entity.getParent() == null) {
            return Collections.emptyList();
        } else {
            Entity parent = entity.getParent();
            ArrayList<EntityAttribute> attributes = new ArrayList<>(parent.getAttributes());
            attributes.addAll(getInheritedAttributes(parent));
            return attributes;
        }
    }

    /**
     * Returns the first non-empty table found walking up the parent chain, so a child without a
     * table under a parent with SALES_ORDER reports SALES_ORDER; none found, or a null entity,
     * gives an empty string.
     */
    public static String getTableName(Entity entity) {
        if (entity == null) {
            return "";
        } else if (!Strings.isNullOrEmpty(entity.getTable())) {
            return entity.getTable();
        } else {
            return getTableName(entity.getParent());
        }
    }

    /**
     * Joins namespace and class name with a dollar sign: sales and Customer give sales$Customer;
     * either part missing gives an empty string.
     */
    public static String generateEntityName(String className, Project project) {
        String projectNamespace = project.getNamespace();
        String entityClass;

        if (Strings.isNullOrEmpty(projectNamespace) || Strings.isNullOrEmpty(className)) {
            entityClass = "";
        } else {
            entityClass = projectNamespace + "$" + className;
        }

        return entityClass;
    }

    /**
     * Builds NAMESPACE_CLASS from the underscored upper-case forms, so namespace sales and class
     * OrderLine give SALES_ORDER_LINE; empty input gives an empty string.
     */
    public static String generateTableName(String className, Project project) {
        String projectNamespace = project.getNamespace();
        String tableName;
        if (Strings.isNullOrEmpty(projectNamespace) || Strings.isNullOrEmpty(className)) {
            tableName = "";
        } else {
            tableName = toUnderscore(projectNamespace) + "_" + toUnderscore(className);
            // When DbManager reports the name as a reserved keyword for this project, a trailing
            // underscore is appended.
            tableName = DbManager.isReservedKeyword(tableName, project) ? tableName + '_' : tableName;
        }
        return tableName;
    }

    /**
     * Names the link table NAMESPACE_CLASS1_CLASS2_LINK, as SALES_ORDER_PRODUCT_LINK for Order and
     * Product in namespace sales, with the same reserved-word suffix; any empty part gives an
     * empty string.
     */
    public static String generateJoinTableName(Entity e1, Entity e2, Project project) {
        String projectNamespace = project.getNamespace();
        String classname1 = e1.getClassName();
        String classname2 = e2.getClassName();

        String tableName;

        if (Strings.isNullOrEmpty(projectNamespace)
                || Strings.isNullOrEmpty(classname1)
                || Strings.isNullOrEmpty(classname2)) {
            tableName = "";
        } else {
            tableName = String.format("%s_%s_%s_LINK",
                    toUnderscore(projectNamespace),
                    toUnderscore(classname1),
                    toUnderscore(classname2));
            tableName = DbManager.isReservedKeyword(tableName, project) ? tableName + '_' : tableName;
        }
        return tableName;
    }

    /**
     * Derives a default column, or null when the attribute gets no single column. Datatype and
     * enum attributes use the underscored name, as birthDate gives BIRTH_DATE. To-one composition
     * or association uses the name plus an id postfix, one-to-one only on the owning side;
     * to-many, non-owning one-to-one, other mapping types and a null name or mapping type give
     * null.
     */
    @Nullable
    public static String generateAttributeColumnName(String attributeName,
                                                     EntityAttribute.MappingType mappingType,
                                                     EntityAttribute.Cardinality cardinality,
                                                     Datatype attrType,
                                                     boolean isOwner,
                                                     Project project) {
        if (attributeName == null || mappingType == null) {
            return null;
        }

        String column = null;

        String underscored = toUnderscore(attributeName);
        if (mappingType == EntityAttribute.MappingType.DATATYPE || mappingType == EntityAttribute.MappingType.ENUM) {
            column = underscored;

        } else if ((mappingType == EntityAttribute.MappingType.COMPOSITION || mappingType == EntityAttribute.MappingType.ASSOCIATION)
                && cardinality != null && !cardinality.isMany()
                && (cardinality != EntityAttribute.Cardinality.ONE_TO_ONE || isOwner)) {

            // The postfix defaults to ID, so customer becomes CUSTOMER_ID; a referenced entity
            // with a string id uses its id attribute's name upper-cased, so an id attribute code
            // gives CUSTOMER_CODE.
            String postfix = "ID";
            if (attrType != null && attrType instanceof Entity) {
                Entity typeEntity = (Entity) attrType;
                IdTypeHelper.IdType idType = IdTypeHelper.getIdType(typeEntity);
                if (idType == IdTypeHelper.IdType.STRING) {
                    EntityAttribute idAttr = getIdAttributeOrNull(typeEntity);
                    if (idAttr != null) {
                        postfix = idAttr.getName().toUpperCase();
                    }
                } else if (idType == IdTypeHelper.IdType.EMBEDDED) {
                    // An embedded id yields no single join column, so null is returned.
                    return null;
                }
            }

            // A name that underscores to nothing yields an empty string rather than null.
            column = Strings.isNullOrEmpty(underscored) ? "" : underscored + '_' + postfix;
        }

        // The reserved-word suffix applies to every non-null column, datatype ones included.
        return (column != null) ?
                (DbManager.isReservedKeyword(column, project) ? column + '_' : column) :
                null;
    }

    @Nullable
    public static String generateAttributeColumnName(EntityAttribute attr, @Nullable Project project) {
        return generateAttributeColumnName(attr.getName(), attr.getMappingType(), attr.getCardinality(),
                attr.getType(), attr.isOwner(), project);
    }

    /**
     * True only when the entity names no discriminator column, no ancestor has a table of its own,
     * and no base project holds a base entity in the same data store that extends this one.
     */
    public static boolean defaultDiscriminatorToCreate(Entity baseEntity, Project project) {
        if (StringUtils.isNotBlank(baseEntity.getDiscriminatorColumnName())) {
            return false;
        }

        Entity parent = baseEntity.getParent();

        while (parent != null) {
            if (StringUtils.isNotBlank(parent.getTable())) {
                return false;
            }
            parent = parent.getParent();
        }

        for (BaseProject baseProject : project.allBaseProjects()) {
            for (Entity child : baseProject.getEntitiesOf(baseEntity.getDataStoreName())) {
                if (baseEntity.equals(child.getParent()) && child instanceof BaseEntity) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Null-safe id test for Iterables.find, where a null element must not throw.
     */
    static class IdPredicate implements Predicate<EntityAttribute> {
        @Override
        public boolean apply(@Nullable EntityAttribute input) {
            return input != null && input.isId();
        }
    }

    /**
     * Climbs while ancestors are persistent entities; a mapped superclass in between does not end
     * the hierarchy when a persistent entity sits above it. Example: A persistent, mapped
     * superclass M extends A, B extends M, C extends B: from C the climb stops at B, M has
     * persistent ancestor A, so the search restarts at M and returns A. Without A it returns B.
     */
    @Nullable
    public static Entity getHierarchyRoot(Entity entity) {
        if (entity == null) {
            return null;
        }

        Entity previous = entity;
        Entity parent = entity.getParent();

        while (parent != null && parent.isPersistentEntity()) {
            previous = parent;
            parent = parent.getParent();
        }

        if (parent != null && parent.isMappedSuperclass()) {
            if (!hasPersistentAncestor(parent)) {
                return previous;
            } else {
                return getHierarchyRoot(parent);
            }

        } else {
            return previous;
        }
    }

    /**
     * Nearest ancestor that is a persistent entity, skipping mapped superclasses and other
     * parents; null when none exists.
     */
    @Nullable
    public static Entity getPersistentParent(Entity entity) {
        Entity parent = entity.getParent();
        if (parent == null) {
            return null;
        }
        if (parent.isPersistentEntity()) {
            return parent;
        }
        return getPersistentParent(parent);
    }

    /**
     * Steps from persistent ancestor to persistent ancestor until one declares an inheritance
     * type, so the result is the nearest that set a strategy, or null.
     */
    @Nullable
    public static Entity getParentWithStrategy(Entity entity) {
        if (entity == null) {
            return null;
        }

        Entity persistentParent = getPersistentParent(entity);
        while (persistentParent != null && persistentParent.getInheritanceType() == null) {
            persistentParent = getPersistentParent(persistentParent);
        }
        return persistentParent;
    }

    /**
     * Declared attributes are searched before inherited ones, so a declared id wins; null when
     * neither holds one.
     */
    @Nullable
    public static EntityAttribute getIdAttributeOrNull(Entity entity) {
        EntityAttribute id = Iterables.find(entity.getAttributes(), new IdPredicate(), null);
        if (id == null) {
            id = Iterables.find(entity.getInheritedAttributes(), new IdPredicate(), null);
        }
        return id;
    }

    /**
     * Same search, but a missing id raises SilentException naming the entity.
     */
    @Nonnull
    public static EntityAttribute getIdAttribute(Entity entity) {
        EntityAttribute attribute = getIdAttributeOrNull(entity);
        if (attribute != null) {
            return attribute;
        }
        throw new SilentException(String.format("Entity %s has no attribute applicable for table id column",
                entity.getFqn()));
    }

    @Nullable
    public static EntityAttribute getFirstItselfAttr(Entity entity) {
        return getItselfAttributes(entity).stream().findFirst().orElse(null);
    }

    // attributes whose type is the entity itself or one of its ancestors
    public static List<EntityAttribute> getItselfAttributes(Entity entity) {
        // FQNs of the entity and all its ancestors, so an attribute typed with the parent class
        // also counts.
        List<String> fqns = new ArrayList<>();
        fqns.add(entity.getFqn());
        Entity parent = entity.getParent();
        while (parent != null) {
            fqns.add(parent.getFqn());
            parent = parent.getParent();
        }

        List<EntityAttribute> result = new ArrayList<>();
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (fqns.contains(attribute.getType().getFqn())) {
                result.add(attribute);
            }
        }
        return result;
    }

    /**
     * True when any ancestor, however far up, is a persistent entity; other types along the way
     * are passed over.
     */
    private static boolean hasPersistentAncestor(Entity entity) {
        Entity parent = entity.getParent();
        while (parent != null) {
            if (parent.isPersistentEntity()) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * A non-embedded attribute is an argument error, while an embedded one whose type is not an
     * Entity is a model state error.
     */
    public Entity getEmbeddedEntity(EntityAttribute embeddedAttribute) {
        if (!embeddedAttribute.isEmbedded()) {
            throw new IllegalArgumentException("Attribute is not embedded: "
                    + embeddedAttribute.getName());
        }

        if (!(embeddedAttribute.getType() instanceof Entity)) {
            throw new IllegalStateException("Cannot find embeddable entity, FQN: "
                    + embeddedAttribute.getType().getFqn());
        }

        return (Entity) embeddedAttribute.getType();
    }

    /**
     * Lists the attributes that have a column in the entity's table: the table-per-class
     * selection, attributes of children stored in the same single table, flattened embedded
     * columns and mapped-superclass attributes, then filters the whole list.
     */
    public List<EntityAttribute> getAttributesForTable(Entity entity) {
        List<EntityAttribute> attributes = getAttributesUseFromTablePerClass(entity);

        // Single-table children share this table, so their declared attributes add columns here.
        List<Entity> hierarchyEntities = getChildEntitiesSingleTableStrategy(entity);

        for (Entity hierarchyEntity : hierarchyEntities) {
            attributes.addAll(hierarchyEntity.getAttributes());
        }

        Map<String, EntityAttribute> embeddedAttributes = fetchEmbeddedAttributes(entity);
        for (Map.Entry<String, EntityAttribute> entry : embeddedAttributes.entrySet()) {
            // Each embedded column gets a copy carrying its column, so the embeddable's attribute,
            // which other owners may map differently, is left unchanged. Keys come from a
            // CaseInsensitiveMap and are lower case.
            EntityAttribute attribute = new EntityAttribute();
            attribute.copyFrom(entry.getValue());
            attribute.setColumn(entry.getKey());
            attributes.add(attribute);
        }
        attributes.addAll(getMappedSuperClassAttributes(entity));

        Iterator<EntityAttribute> iterator = attributes.iterator();
        while (iterator.hasNext()) {
            EntityAttribute curAttr = iterator.next();
            // Keeps attributes that are not embedded, have no EMBEDDED mapping, are not to-many
            // and have a non-empty column; embedded holders were already expanded into copies
            // above.
            if (!(!curAttr.isEmbedded()
                    && curAttr.getMappingType() != EntityAttribute.MappingType.EMBEDDED
                    && (curAttr.getCardinality() == null || !curAttr.getCardinality().isMany())
                    && !Strings.isNullOrEmpty(curAttr.getColumn()))) {
                iterator.remove();
            }
        }
        return attributes;
    }

    /**
     * Direct children whose effective type is SINGLE_TABLE, matched through equalsIgnoredNull,
     * plus every descendant of each, whatever strategy those descendants use.
     */
    public List<Entity> getChildEntitiesSingleTableStrategy(Entity entity) {
        List<Entity> hierarchyEntities = new ArrayList<>();
        for (Entity projectEntity : project.getEntities()) {
            if (getInheritanceType(projectEntity) == Entity.InheritanceType.SINGLE_TABLE) {
                if (entity.equalsIgnoredNull(projectEntity.getParent())) {
                    hierarchyEntities.add(projectEntity);
                    hierarchyEntities.addAll(getAllChildEntities(project, projectEntity));
                }
            }
        }
        return hierarchyEntities;
    }

    /**
     * Adds attributes of consecutive mapped-superclass ancestors, nearest first, stopping at the
     * first parent that is not one.
     */
    private static List<EntityAttribute> getMappedSuperClassAttributes(Entity entity) {
        List<EntityAttribute> entityAttributes = new ArrayList<>();
        Entity parent = entity.getParent();
        if (parent != null && parent.isMappedSuperclass()) {
            entityAttributes.addAll(parent.getAttributes());
            entityAttributes.addAll(getMappedSuperClassAttributes(parent));
        }
        return entityAttributes;
    }

    /**
     * Entities with at least one declared EMBEDDED attribute of the embeddable's FQN; the break
     * moves to the next entity after the first hit.
     */
    public static Set<Entity> getEntityForAttributeEmbedded(List<Entity> allEntitys, Entity embedded) {
        Set<Entity> resEntities = new HashSet<>();
        String embeddedFqn = embedded.getFqn();
        for (Entity entity : allEntitys) {
            for (EntityAttribute attr : entity.getAttributes()) {
                if (attr.getMappingType() == EntityAttribute.MappingType.EMBEDDED) {
                    if (attr.getType().getFqn().equals(embeddedFqn)) {
                        resEntities.add(entity);
                        break;
                    }
                }
            }
        }
        return resEntities;
    }

    /**
     * Merges the column maps of all embedded attributes; keys are lower case, and a column
     * repeated across embedded attributes keeps the later one.
     */
    public Map<String, EntityAttribute> fetchEmbeddedAttributes(Entity entity) {
        Map<String, EntityAttribute> attributes = new CaseInsensitiveMap();
        for (EntityAttribute attr : getEmbeddedAttributes(entity)) {
            attributes.putAll(fetchEmbeddedAttributes(attr));
        }
        return attributes;
    }

    /**
     * Project entities with a declared enum attribute of this enum's FQN, each once, in project
     * order.
     */
    public static List<Entity> getReferencesEnum(Project project, com.telsaria.studio.common.model.Enum enumModel) {
        List<Entity> result = new ArrayList<>();
        for (Entity projectEntity : project.getEntities()) {
            for (EntityAttribute attr : projectEntity.getAttributes()) {
                if (attr.isEnum() && enumModel.getFqn().equals(attr.getType().getFqn())) {
                    if (!result.contains(projectEntity)) {
                        result.add(projectEntity);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same scan for class-typed attributes of the entity's FQN; an entity with several such
     * attributes appears once.
     */
    public static List<Entity> getReferencesEntities(Project project, Entity entity) {
        List<Entity> result = new ArrayList<>();
        for (Entity projectEntity : project.getEntities()) {
            for (EntityAttribute attr : projectEntity.getAttributes()) {
                if (attr.isClass() && entity.getFqn().equals(attr.getType().getFqn())) {
                    if (!result.contains(projectEntity)) {
                        result.add(projectEntity);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Groups every class-typed attribute pointing at the entity by its declaring entity; all
     * attributes are kept, and the HashMap gives no order between entities.
     */
    public static Map<Entity, List<EntityAttribute>> getRelatedAttrs(Project project, Entity entity) {
        Map<Entity, List<EntityAttribute>> result = new HashMap<>();
        for (Entity projectEntity : project.getEntities()) {
            for (EntityAttribute attr : projectEntity.getAttributes()) {
                if (attr.isClass() && entity.getFqn().equals(attr.getType().getFqn())) {
                    if (result.containsKey(projectEntity)) {
                        result.get(projectEntity).add(attr);
                    } else {
                        List<EntityAttribute> newList = new ArrayList<>();
                        newList.add(attr);
                        result.put(projectEntity, newList);
                    }
                }
            }
        }
        return result;
    }

    public static List<Entity> getChildEntities(Project project, Entity entity) {
        List<Entity> result = new ArrayList<>();
        for (Entity projectEntity : project.getEntities()) {
            Entity parent = projectEntity.getParent();
            if (parent != null && entity.getFqn().equals(parent.getFqn())) {
                result.add(projectEntity);
            }
        }
        return result;
    }

    /**
     * Depth-first list of descendants matched by parent FQN: each child is followed at once by its
     * own descendants.
     */
    public static List<Entity> getAllChildEntitiesByFqn(Project project, Entity entity) {
        List<Entity> result = new ArrayList<>();
        for (Entity projectEntity : project.getEntities()) {
            Entity parent = projectEntity.getParent();
            if (parent != null && entity.getFqn().equals(parent.getFqn())) {
                result.add(projectEntity);
                result.addAll(getAllChildEntitiesByFqn(project, projectEntity));
            }
        }
        return result;
    }

    /**
     * Same walk, but parents are matched with equals rather than by FQN.
     */
    public static List<Entity> getAllChildEntities(Project project, Entity entity) {
        List<Entity> result = new ArrayList<>();
        for (Entity projectEntity : project.getEntities()) {
            if (entity.equals(projectEntity.getParent())) {
                result.add(projectEntity);
                result.addAll(getAllChildEntities(project, projectEntity));
            }
        }

        return result;
    }

    /**
     * Own inheritance type, else the nearest ancestor's, else SINGLE_TABLE; a child with no type
     * under a JOINED root reports JOINED.
     */
    public static Entity.InheritanceType getInheritanceType(Entity entity) {
        if (entity.getInheritanceType() != null) {
            return entity.getInheritanceType();
        }
        if (entity.getParent() != null) {
            return getInheritanceType(entity.getParent());
        }
        return Entity.InheritanceType.SINGLE_TABLE;
    }

    /**
     * Merges the comp-key column maps of the entity's declared composite-key attributes,
     * lower-casing keys.
     */
    public Map<String, EntityAttribute> fetchCompKeyAttributes(Entity entity) {
        Map<String, EntityAttribute> attributes = new CaseInsensitiveMap();
        for (EntityAttribute attr : entity.getAttributes()) {
            if (attr.isCompKeyType()) {
                attributes.putAll(fetchCompKeyAttributes(attr));
            }
        }
        return attributes;
    }

    /**
     * Maps join column names to parts of the referenced entity's composite key type. Nothing is
     * returned unless the attribute is composite-key typed with join columns; the cast takes its
     * type to be an Entity.
     */
    public Map<String, EntityAttribute> fetchCompKeyAttributes(EntityAttribute attribute) {
        if (!attribute.isCompKeyType() || attribute.getJoinColumns().isEmpty()) {
            return Collections.emptyMap();
        }

        Entity attributeType = (Entity) attribute.getType();
        Entity compKeyType = attributeType.getCompKeyType();
        if (compKeyType == null) {
            return Collections.emptyMap();
        }
        Map<String, EntityAttribute> result = new LinkedHashMap<>();
        for (EntityAttribute embAttr : compKeyType.getAttributes()) {
            if (embAttr.isTransient()) {
                continue;
            }
            // Transient parts and parts without a DDL column are skipped; a part's key is what
            // StudioUtils.getKeyFromValue returns for its column among the join columns, and a
            // blank result drops it.
            String ddlManipulationColumn = embAttr.getDdlManipulationColumn();
            if (!StringUtils.isBlank(ddlManipulationColumn)) {
                String columnName = StudioUtils.getKeyFromValue(attribute.getJoinColumns(), ddlManipulationColumn);
                if (StringUtils.isNotBlank(columnName)) {
                    result.put(columnName, embAttr);
                }
            }
        }
        return result;
    }

    /**
     * Starts the flattening with an empty chain of enclosing embedded attributes.
     */
    public Map<String, EntityAttribute> fetchEmbeddedAttributes(EntityAttribute attribute) {
        return resolveEmbeddedAttributes(attribute, new LinkedList<EntityAttribute>());
    }

    /**
     * Persistent plain attributes become entries keyed by column, nested embedded ones recurse and
     * non-persistent ones are skipped; the LinkedHashMap keeps declaration order.
     */
    private Map<String, EntityAttribute> resolveEmbeddedAttributes(EntityAttribute attribute,
                                                                   LinkedList<EntityAttribute> embeddedHirerachy) {
        Map<String, EntityAttribute> attributes = new LinkedHashMap<>();
        Entity embedded = getEmbeddedEntity(attribute);

        // The chain is kept innermost first, which getAttributeOverride walks outward.
        embeddedHirerachy.addFirst(attribute);

        for (EntityAttribute attr : embedded.getAttributes()) {
            if (!attr.isEmbedded()) {
                if (!attr.isPersistent()) {
                    continue;
                }

                // Column precedence: an enclosing override, used exactly as written; then the DDL
                // column upper-cased; then the generated default upper-cased.
                String overridenColumn = getAttributeOverride(embeddedHirerachy, attr);
                if (!Strings.isNullOrEmpty(overridenColumn)) {
                    attributes.put(overridenColumn, attr);

                } else if (!Strings.isNullOrEmpty(attr.getDdlManipulationColumn())) {
                    attributes.put(attr.getDdlManipulationColumn().toUpperCase(), attr);

                } else {
                    // A null default column, as for to-many relations, is logged and the attribute
                    // left out.
                    String attrColumnName = generateAttributeColumnName(attr, project);
                    if (attrColumnName == null) {
                        log.debug("Studio cannot resolve embedded attribute '" + attr.getName()
                                + "' of entity '" + embedded.getClassName() + "'");
                        continue;
                    }

                    attributes.put(attrColumnName.toUpperCase(), attr);
                }

            } else {
                // Each nested level gets its own copy of the chain, so sibling branches never see
                // each other's prefix.
                attributes.putAll(resolveEmbeddedAttributes(attr, new LinkedList<>(embeddedHirerachy)));
            }
        }
        return attributes;
    }

    /**
     * Walks the chain innermost first, prefixing the name at each level. Example: address embeds
     * geo, which embeds lat; the chain is geo, address, so geo is asked for lat and address for
     * geo.lat. An outer match overwrites an inner one, so the outermost override wins.
     */
    private String getAttributeOverride(LinkedList<EntityAttribute> embeddedHirerachy, EntityAttribute attr) {
        Iterator iter = embeddedHirerachy.iterator();
        String overriddenColumn = null;
        String attrName = attr.getName();

        while (iter.hasNext()) {
            EntityAttribute curr = (EntityAttribute) iter.next();

            if (curr.getAttributeOverrides().containsKey(attrName)) {
                overriddenColumn = curr.getAttributeOverrides().get(attrName);
            }
            attrName = curr.getName() + '.' + attrName;
        }

        return overriddenColumn;
    }

    /**
     * Guava's filtered live view of the declared attributes, with EmbeddedAttributePredicate
     * deciding which count.
     */
    private Collection<EntityAttribute> getEmbeddedAttributes(Entity entity) {
        return Collections2.filter(entity.getAttributes(), new EmbeddedAttributePredicate(this));
    }

    /**
     * String keys are folded to lower case on put, get and containsKey, so FIRST_NAME and
     * first_name reach the same entry; other keys pass unchanged.
     */
    public static class CaseInsensitiveMap extends LinkedHashMap<String, EntityAttribute> {

        @Override
        public EntityAttribute put(String key, EntityAttribute value) {
            return super.put(key.toLowerCase(), value);
        }

        @Override
        public void putAll(Map<? extends String, ? extends EntityAttribute> m) {
            // Keys are folded through a temporary map before super.putAll, so they arrive lowered
            // whether or not LinkedHashMap.putAll routes through put.
            Map<String, EntityAttribute> newMap = new CaseInsensitiveMap();
            for (Map.Entry<? extends String, ? extends EntityAttribute> entry : m.entrySet()) {
                newMap.put(entry.getKey(), entry.getValue());
            }
            super.putAll(newMap);
        }

        @Override
        public EntityAttribute get(Object key) {
            if (key instanceof String) {
                return super.get(((String) key).toLowerCase());
            } else {
                return super.get(key);
            }
        }

        @Override
        public boolean containsKey(Object key) {
            if (key instanceof String) {
                return super.containsKey(((String) key).toLowerCase());
            } else {
                return super.containsKey(key);
            }
        }
    }

    /**
     * Collects constants in three layers, each putAll overwriting the last: interfaces, then the
     * parent chain, then the entity's own source, so the entity's value wins over its parent's,
     * which wins over an interface's. Ancestors are called with the private flag false.
     */
    private Map<String, String> getAllStaticVars(Entity entity, Set<String> checkedInterfaces, boolean includePrivetFields) {
        Map<String, String> staticVars = new HashMap<>();
        List<String> interfaces = getImplementedInterfaces(entity);
        // An interface already in the shared set is skipped; one whose source is not found
        // contributes nothing.
        for (String anInterface : interfaces) {
            if (checkedInterfaces.contains(anInterface)) {
                continue;
            }
            String interfaceSource = getInterfaceSource(anInterface);
            Map<String, String> interfaceVars = getInterfaceVars(anInterface, interfaceSource, checkedInterfaces);
            staticVars.putAll(interfaceVars);
            checkedInterfaces.add(anInterface);
        }

        if (entity.getParent() != null) {
            Map<String, String> parentStaticVars = getAllStaticVars(entity.getParent(), checkedInterfaces, false);
            staticVars.putAll(parentStaticVars);
        }

        // The entity source is parsed on each call and walked in pre-order.
        AstNode root = astGenerator.getRootNode(entity.getSource(), "", SourceType.JAVA);
        StaticVarsVisitor visitor = new StaticVarsVisitor();
        visitor.setIncludePrivetFields(includePrivetFields);
        PreOrderTraversal traversal = new PreOrderTraversal(visitor);
        traversal.process(root);

        staticVars.putAll(visitor.getStaticVars());
        return staticVars;
    }

    /**
     * Reads one interface's constants and, recursively, those of the interfaces it extends. Dotted
     * parent names are kept; simple ones are resolved through imports ending in .Name, and one
     * with no such import is dropped. Own constants go in last, overriding inherited ones of the
     * same name.
     */
    private Map<String, String> getInterfaceVars(String interfaceName,
                                                 String interfaceSource,
                                                 Set<String> checkedInterfaces) {
        if (interfaceSource == null) {
            return Collections.emptyMap();
        }

        AstNode root = astGenerator.getRootNode(interfaceSource, "", SourceType.JAVA);

        Map<String, String> vars = new HashMap<>();

        ExtendsVisitor visitor = new ExtendsVisitor();
        PreOrderTraversal traversal = new PreOrderTraversal(visitor);
        traversal.process(root);

        List<String> parents = visitor.getParents();
        List<String> parentsFQN = new ArrayList<>();

        List<String> allImports = javaParser.getAllImports(root);
        for (String parent : parents) {
            if (parent.contains(".")) {
                parentsFQN.add(parent);
                continue;
            }
            for (String import_ : allImports) {
                if (import_.endsWith("." + parent)) {
                    parentsFQN.add(import_);
                }
            }
        }

        for (String parentInterface : parentsFQN) {
            if (checkedInterfaces.contains(parentInterface)) {
                continue;
            }
            interfaceSource = getInterfaceSource(parentInterface);
            if (interfaceSource == null) {
                continue;
            }
            vars.putAll(getInterfaceVars(parentInterface, interfaceSource, checkedInterfaces));
        }

        // A fresh traversal is needed because the first one is bound to the ExtendsVisitor; the
        // same AST root is reused.
        StaticVarsVisitor staticVarsVisitor = new StaticVarsVisitor();
        traversal = new PreOrderTraversal(staticVarsVisitor);
        traversal.process(root);

        // The interface joins the shared set only after its parents, on the way out of the
        // recursion.
        checkedInterfaces.add(interfaceName);
        vars.putAll(staticVarsVisitor.getStaticVars());
        return vars;
    }

    /**
     * Turns an FQN into package directories plus Name.java, tried under the project path and then
     * through baseSources; null when neither finds it. A dotless name gets idx reset to zero, so
     * its package is the empty string.
     */
    private String getInterfaceSource(String anInterface) {
        int idx = anInterface.lastIndexOf('.');
        String name = anInterface.substring(idx + 1);
        if (idx == -1) {
            idx = 0;
        }
        String aPackage = anInterface.substring(0, idx);

        Path path = Paths.get(project.getPath(), aPackage.replace('.', '/'), name + ".java");
        if (!Files.exists(path)) {
            // fall back to the sources of base projects
            path = baseSources.getAbsolutePath(aPackage.replace('.', '/') + "/" + name + ".java");
            if (path == null) {
                return null;
            }
        }
        return StudioFiles.readString(path);
    }

    /**
     * Names in the implements clause are resolved like parents in getInterfaceVars; every import
     * ending in a dot plus the name is added, so several matches all count.
     */
    private List<String> getImplementedInterfaces(Entity entity) {
        AstNode root = astGenerator.getRootNode(entity.getSource(), "", SourceType.JAVA);
        InterfaceVisitor visitor = new InterfaceVisitor();
        PreOrderTraversal traversal = new PreOrderTraversal(visitor);
        traversal.process(root);
        Set<String> implemented = visitor.getImplementedInterfaces();

        List<String> implementedFQN = new ArrayList<>();

        List<String> allImports = javaParser.getAllImports(root);
        for (String anInterface : implemented) {
            if (anInterface.contains(".")) {
                implementedFQN.add(anInterface);
                continue;
            }
            for (String import_ : allImports) {
                if (import_.endsWith("." + anInterface)) {
                    implementedFQN.add(import_);
                }
            }
        }
        return implementedFQN;
    }

    /**
     * Upper-cases every character and puts an underscore before a capital that starts a new word:
     * userName gives USER_NAME, HTTPServer gives HTTP_SERVER, my_Field gives MY_FIELD without a
     * doubled underscore. Digits and underscores are copied as they are; str must not be null.
     */
    public static String toUnderscore(String str) {
        char[] chars = str.toCharArray();

        int length = chars.length;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char currChar = chars[i];
            if (Character.isUpperCase(currChar)) {
                appendUnderscore(chars, length, result, i);
                result.append(currChar);
            } else {
                result.append(Character.toUpperCase(currChar));
            }
        }
        return result.toString();
    }

    /**
     * No underscore at index 0 or after an underscore; otherwise one goes in when the previous
     * character is lower case, or the next one is, which splits an acronym's last capital from the
     * capitals before it.
     */
    private static void appendUnderscore(char[] chars, int length, StringBuilder result, int i) {
        if (i == 0) {
            return;
        }

        char prevChar = chars[i - 1];
        if (prevChar == '_') {
            return;
        }

        if (Character.isLowerCase(prevChar) || (i != length - 1 && Character.isLowerCase(chars[i + 1]))) {
            result.append("_");
        }
    }

    /**
     * Lower-cases the class name's first letter and appends -query, then _1, _2 and so on while
     * the entity already has a query of that name: Customer with customer-query taken gives
     * customer-query_1.
     */
    public static String generateNewQueryName(Entity entity, Project project) {
        String entityName = entity.getClassName().substring(0, 1).toLowerCase() + entity.getClassName().substring(1);
        String queryNameTemplate = entityName + "-query";
        String queryName = queryNameTemplate;
        int i = 1;
        while (nameIsUsedForQuery(entity, project, queryName)) {
            queryName = queryNameTemplate + "_" + i++;
        }
        return queryName;
    }

    /**
     * Only queries of the same entity count as clashes; ObjectUtils.equals treats two nulls as
     * equal.
     */
    private static boolean nameIsUsedForQuery(Entity entity, Project project, String name) {
        return project.getRestQueries().stream()
                .filter(restQuery -> ObjectUtils.equals(restQuery.getEntity(), entity))
                .anyMatch(restQuery -> ObjectUtils.equals(restQuery.getName(), name));
    }

    /**
     * A definition is accepted when its grandparent passes isInterface, or when it passes isClass
     * and isStatic; in the latter case isPrivate ones count only with the flag set.
     */
    private static class StaticVarsVisitor extends VisitorAdapter {

        private Map<String, String> staticVars = new HashMap<>();

        private boolean includePrivetFields = false;

        public boolean isIncludePrivetFields() {
            return includePrivetFields;
        }

        public void setIncludePrivetFields(boolean includePrivetFields) {
            this.includePrivetFields = includePrivetFields;
        }

        @Override
        public void visitVariableDef(AstNode node, Visitor.VisitType visitType) {
            if (visitType != Visitor.VisitType.OPENING_VISIT) {
                return;
            }

            if (!isInterface(node)) {
                if (isClass(node) && isStatic(node)) {
                    if (!includePrivetFields && isPrivate(node)) {
                        return;
                    }
                } else {
                    return;
                }
            }

            // Definitions without a name or value text are not recorded; a later one with the same
            // name overwrites an earlier.
            String value = JavaParserHelper.getVarValue(node);
            String name = getVarName(node);
            if (!Strings.isNullOrEmpty(name) && !Strings.isNullOrEmpty(value)) {
                staticVars.put(name, value);
            }
        }

        // token types below are those of the Java grammar used by AstGenerator
        private boolean isClass(AstNode node) {
            return node.getParent().getParent().getType() == 14;
        }

        private boolean isInterface(AstNode node) {
            return node.getParent().getParent().getType() == 15;
        }

        public Map<String, String> getStaticVars() {
            return staticVars;
        }

        /**
         * More than one identifier child raises RuntimeException; otherwise the first is returned,
         * so at least one must exist.
         */
        private String getVarName(AstNode node) {
            List<AstNode> idents = node.findChildren(AstNodePredicates.type(58));
            if (idents.size() > 1) {
                throw new RuntimeException("Multiply variables definition is not supported");
            }
            return idents.get(0).getText();
        }

        private boolean isStatic(AstNode node) {
            return hasModifier(node, 64);
        }

        private boolean isPrivate(AstNode node) {
            return hasModifier(node, 61);
        }

        /**
         * Looks for a child of the given token type under the modifiers child; absence shows as
         * the AstNode.NOT_FOUND sentinel, compared by identity.
         */
        private boolean hasModifier(AstNode node, int modifier) {
            AstNode modifiers = node.findChild(AstNodePredicates.type(5));
            AstNode mdf = modifiers.findChild(AstNodePredicates.type(modifier));
            return mdf != AstNode.NOT_FOUND;
        }
    }

    private static class InterfaceVisitor extends VisitorAdapter {

        Set<String> implemented = new HashSet<>();

        @Override
        public void visitImplementsClause(AstNode node, Visitor.VisitType visitType) {
            // No visit-type check here, so a clause may be read on each visit; the set absorbs
            // repeats, and empty clauses are ignored.
            super.visitImplementsClause(node, visitType);
            if (node.getChildren().size() == 0) {
                return;
            }
            // Children of one token type are taken as plain text; those of the other are assembled
            // into a dotted name by JavaParser.NameBuilder.
            List<AstNode> names = node.findChildren(AstNodePredicates.type(58));
            List<AstNode> fullNames = node.findChildren(AstNodePredicates.type(59));
            for (AstNode name : names) {
                implemented.add(name.getText());
            }
            for (AstNode fullName : fullNames) {
                StringBuilder sb = new StringBuilder();
                JavaParser.NameBuilder nameBuilder = new JavaParser.NameBuilder(sb);
                nameBuilder.apply(fullName);
                implemented.add(sb.toString());
            }
        }

        public Set<String> getImplementedInterfaces() {
            return implemented;
        }
    }

    /**
     * Records identifier text of extends clauses on the opening visit only, in source order.
     */
    private static class ExtendsVisitor extends VisitorAdapter {

        List<String> parents = new ArrayList<>();

        @Override
        public void visitExtendsClause(AstNode node, Visitor.VisitType visitType) {
            if (visitType != Visitor.VisitType.OPENING_VISIT) {
                return;
            }

            List<AstNode> idents = node.findChildren(AstNodePredicates.type(58));
            for (AstNode ident : idents) {
                parents.add(ident.getText());
            }
        }

        public List<String> getParents() {
            return parents;
        }
    }

    /**
     * True when a name is given, not imported, and lacks the NAMESPACE_ prefix, ignoring case:
     * with namespace sales, SALES_ORDER passes and ORDERS is invalid.
     */
    public static boolean isTablePrefixInvalid(Project project, String tableName, boolean imported) {
        return !StringUtils.isBlank(tableName) && !imported
                && !tableName.toUpperCase().startsWith(project.getNamespace().toUpperCase() + '_');
    }

    /**
     * Also excludes the base embeddable class that getDefaultEmbeddableEntity looks up by the same
     * FQN.
     */
    public static boolean isPersistentNotEmbeddableEntity(Entity entity) {
        return !entity.isNonPersistent() && !entity.isEmbeddable() &&
                !"com.telsaria.cuba.core.entity.EmbeddableEntity".equals(entity.getFqn());
    }

    /**
     * Class names of project entities whose composite key type has this FQN; a non-embeddable
     * entity gets an empty list without a scan.
     */
    public static List<String> usingAsPrimaryKeyEntities(Entity embeddableEntity, Project project) {
        List<String> compositeKeyEntities = new ArrayList<>();
        if (embeddableEntity.isEmbeddable()) {
            for (Entity prjEntity : project.getEntities()) {
                if (prjEntity.getCompKeyType() != null
                        && Objects.equals(prjEntity.getCompKeyType().getFqn(), embeddableEntity.getFqn())) {
                    compositeKeyEntities.add(prjEntity.getClassName());
                }
            }
        }
        return compositeKeyEntities;
    }

    // Sets the name pattern to the first of the commonly used instance name attributes found
    public static boolean setDefaultInstanceName(Entity entity) {
        return     processInstanceName(entity, "name")
                || processInstanceName(entity, "title")
                || processInstanceName(entity, "caption")
                || processInstanceName(entity, "label")
                || processInstanceName(entity, "summary")
                || processInstanceName(entity, "description");
    }

    /**
     * The || chain in setDefaultInstanceName stops at the first found candidate; the pattern uses
     * the attribute's own name from getAttributeEx, as %s|name.
     */
    private static boolean processInstanceName(Entity entity, String attrName) {
        EntityAttribute instanceNameAttribute = entity.getAttributeEx(attrName);
        if (instanceNameAttribute != null) {
            entity.setNamePattern("%s|" + instanceNameAttribute.getName());
            return true;
        }
        return false;
    }

    /**
     * Null when the attribute is not entity-typed, when isSoftDeleteEx holds for the referenced
     * entity, or when it holds for this entity and the policy is CASCADE; otherwise
     * onDeleteInverse passes through, possibly null.
     */
    @Nullable
    public static EntityAttribute.DeletePolicy getDeletePolicy(Entity entity, EntityAttribute referenceAttribute) {
        if (!(referenceAttribute.getType() instanceof Entity)) {
            return null;
        }
        Entity referenceEntity = (Entity) referenceAttribute.getType();
        if (referenceEntity.isSoftDeleteEx()) {
            return null;
        }

        EntityAttribute.DeletePolicy deletePolicy = referenceAttribute.getOnDeleteInverse();
        if (entity.isSoftDeleteEx() && deletePolicy == EntityAttribute.DeletePolicy.CASCADE) {
            return null;
        }
        return deletePolicy;
    }

    /**
     * First declared attribute with this type FQN and mappedBy; mappedBy must not be null, since
     * equals is called on it.
     */
    @Nullable
    public static EntityAttribute getInverseAttribute(Entity entity, Entity attributeType, String mappedBy) {
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attributeType.getFqn().equals(attribute.getType().getFqn())
                    && mappedBy.equals(attribute.getMappedBy())) {
                return attribute;
            }
        }
        return null;
    }

    public static boolean mustHaveDiscriminator(Entity entity, Project project) {
        Entity root = getHierarchyRoot(entity);
        Entity.InheritanceType entityInheritanceType = getInheritanceType(entity);

        return mustHaveDiscriminator(entity, root, entityInheritanceType, project);
    }

    public static boolean mustHaveDiscriminator(Entity entity, Entity root, Entity.InheritanceType entityInheritanceType,
                                                Project project) {
        // Only a root can need one. For 6.0 and later JOINED always does; SINGLE_TABLE does when a
        // discriminator column is named or a persistent child exists. The effective type is used,
        // so a root with no strategy counts as SINGLE_TABLE.
        if (BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup())) {

            return root == entity && (entityInheritanceType == Entity.InheritanceType.JOINED
                    || entityInheritanceType == Entity.InheritanceType.SINGLE_TABLE
                    && (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())
                    || existPersistentChild(entity, project)));

        } else { // platform versions before 6.0
            // Here the root's own declared type must be JOINED or SINGLE_TABLE, so an unset type
            // never qualifies, and a column name is required.
            return root == entity
                    && (root.getInheritanceType() == Entity.InheritanceType.JOINED
                    || root.getInheritanceType() == Entity.InheritanceType.SINGLE_TABLE)
                    && !Strings.isNullOrEmpty(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * Renames a column in each index and unique constraint listing it, keeping its position; null
     * lists are skipped. If the new name is already present the set merges them, so {A, B} with A
     * renamed to B becomes {B}.
     */
    public static void updateColumnInIndex(String prevColumn, String currColumn, Entity entity) {
        if (entity.getIndexes() != null) {
            for (Index index : entity.getIndexes()) {
                if (index.getAttributes().contains(prevColumn)) {
                    LinkedHashSet<String> updatedAttrs = index.getAttributes().stream()
                            .map(attr -> Objects.equals(prevColumn, attr) ? currColumn : attr)
                            .collect(Collectors.toCollection(LinkedHashSet::new));
                    index.setAttributes(updatedAttrs);
                }
            }
        }

        if (entity.getUniqueConstraints() != null) {
            for (Index index : entity.getUniqueConstraints()) {
                if (index.getAttributes().contains(prevColumn)) {
                    LinkedHashSet<String> updatedAttrs = index.getAttributes().stream()
                            .map(attr -> Objects.equals(prevColumn, attr) ? currColumn : attr)
                            .collect(Collectors.toCollection(LinkedHashSet::new));
                    index.setAttributes(updatedAttrs);
                }
            }
        }
    }
}
