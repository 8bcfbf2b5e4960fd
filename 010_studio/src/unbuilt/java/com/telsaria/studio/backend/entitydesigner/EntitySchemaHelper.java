/*
 * Derives relational schema facts from an in-memory entity model: which attributes become columns
 * of an entity's table, upper-snake-case table, link-table and column names, inheritance roots and
 * discriminator needs, inverse and referencing attributes, and instance-name patterns. Most
 * methods are static and either climb an entity's parent chain through getParent or scan every
 * entity of a project. The instance methods rely on the project, parser, import helper and source
 * loader passed to the constructor. getColumnAttributes merges table attributes, single-table
 * descendants, expanded embedded columns and mapped-superclass attributes. collectDependencies
 * parses the Java sources of an entity, its parents and its implemented and extended types,
 * sharing one set of processed type names across the recursion so each type is read once.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.SourcesLoader;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.AstVisitor2;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.ddl.SchemaNames;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ParseExceptions.TaggedRuntimeException;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.ClassInfo;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityIndex;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.MethodDescriptor;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.a.JoinTable;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectEntity;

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

import static com.telsaria.studio.common.model.Entity.InheritanceType.JOINED;
import static com.telsaria.studio.common.model.Entity.InheritanceType.SINGLE_TABLE;
import static com.telsaria.studio.common.model.EntityAttribute.Cardinality.ONE_TO_ONE;
import static com.telsaria.studio.common.model.EntityAttribute.MappingType.ASSOCIATION;
import static com.telsaria.studio.common.model.EntityAttribute.MappingType.COMPOSITION;
import static com.telsaria.studio.common.model.EntityAttribute.MappingType.DATATYPE;
import static com.telsaria.studio.common.model.EntityAttribute.MappingType.EMBEDDED;
import static com.telsaria.studio.common.model.EntityAttribute.MappingType.ENUM;

public class EntitySchemaHelper {

    /**
     * Matches one character that is not a letter, digit or underscore.
     */
    public static final Pattern nonWordPattern = Pattern.compile("[^\\w]");

    private Logger logger = LoggerFactory.getLogger(EntitySchemaHelper.class);

    /**
     * Project whose entities are scanned for single-table descendants, whose path is the first
     * place readSourceFile looks, and which is passed on when building embedded column names.
     */
    private Project project;
    /**
     * Turns Java source text into an AST that the collector visitors walk.
     */
    private AstParser sourceContext;
    /**
     * Supplies the import list of a parsed AST, used to resolve simple type names to fully
     * qualified ones.
     */
    private JavaParser astHelper;
    /**
     * Fallback lookup for a source file when it is not found under the project path.
     */
    private SourcesLoader fileLocator;

    public EntitySchemaHelper(Project project,
                              AstParser sourceContext,
                              JavaParser astHelper,
                              SourcesLoader fileLocator) {
        this.project = project;
        this.sourceContext = sourceContext;
        this.astHelper = astHelper;
        this.fileLocator = fileLocator;
    }

    /**
     * Returns the entity's declared attributes, or all attributes including inherited ones when a
     * table-per-class layout gives this entity's table the inherited columns too.
     * getColumnAttributes appends to and removes from the returned list, and the declared-only
     * branch hands back a fresh copy for that reason.
     */
    public static List<EntityAttribute> getAttributesForTable(Entity entity) {
        Entity rootEntity = findRootEntity(entity);
        // findRootEntity starts from the entity itself, so for a non-null entity this check only
        // guards the contract.
        Assert.notNull(rootEntity, "Not found root entity for " + entity.getFqn());

        Entity inheritanceRoot = findInheritanceRoot(entity);
        Entity persistentParent = findPersistentParent(entity);

        List<EntityAttribute> attributes;
        // Three table-per-class cases: the entity has a persistent parent, the root uses
        // TABLE_PER_CLASS, the root is also the nearest ancestor with an explicit type and the
        // entity declares none; or the entity has a persistent parent and declares TABLE_PER_CLASS
        // itself; or the nearest explicit-type ancestor is below the root and uses
        // TABLE_PER_CLASS.
        if ((persistentParent != null && rootEntity.getInheritanceType() == Entity.InheritanceType.TABLE_PER_CLASS
                && rootEntity == inheritanceRoot && entity.getInheritanceType() == null)
                || (persistentParent != null && entity.getInheritanceType() == Entity.InheritanceType.TABLE_PER_CLASS)
                || (inheritanceRoot != null && rootEntity != inheritanceRoot
                    && inheritanceRoot.getInheritanceType() == Entity.InheritanceType.TABLE_PER_CLASS)) {
            attributes = entity.getAllAttributes();
        } else {
            attributes = new ArrayList<>(entity.getAttributes());
        }

        return attributes;
    }

    /**
     * Looks for a non-meta entity whose parent FQN equals this one. The loop returns at the first
     * such child: a child that is not a mapped superclass gives true, a mapped superclass child
     * makes the answer depend on its own descendants.
     */
    public static boolean hasDescendant(Entity e, Project p) {
        for (Entity otherEntity : p.getEntities()) {
            if (!Objects.equals(e.getFqn(), otherEntity.getFqn()) && !otherEntity.isMetaClass()) {
                if (otherEntity.getParent() != null
                        && Objects.equals(e.getFqn(), otherEntity.getParent().getFqn())) {
                    return !otherEntity.isMappedSuperclass()
                            || hasDescendant(otherEntity, p);
                }
            }
        }
        return false;
    }

    public static void addEqualsAndHashCode(Entity entity) {
        MethodDescriptor equalsMd = new MethodDescriptor();
        equalsMd.setName("equals");
        LinkedHashSet<String> equalsAnnotations = new LinkedHashSet<>();
        equalsAnnotations.add("Override");
        equalsMd.setAnnotations(equalsAnnotations);
        equalsMd.setModifiers("public");
        equalsMd.setSignature(new String[] {"Object"});
        equalsMd.setParamNames(new String[] {"o"});
        entity.getMethods().add(equalsMd);

        MethodDescriptor hashCodeMd = new MethodDescriptor();
        hashCodeMd.setName("hashCode");
        LinkedHashSet<String> hashCodeAnnotations = new LinkedHashSet<>();
        hashCodeAnnotations.add("Override");
        hashCodeMd.setAnnotations(hashCodeAnnotations);
        hashCodeMd.setModifiers("public");
        hashCodeMd.setType("int");
        entity.getMethods().add(hashCodeMd);
    }

    /**
     * Only the entity itself collects variable definitions from initializers; its parents are
     * visited with that switch off. The processed set starts empty, so every call reparses all
     * reachable sources.
     */
    public Map<String, String> collectDependencies(Entity entity) {
        Set<String> processedTypes = new HashSet<>();
        Map<String, String> dependencies = collectSourceMappings(entity, processedTypes, true);
        processedTypes.clear();
        return dependencies;
    }

    /**
     * Lookup of a fixed framework base entity; findEntityByFqn throws IllegalStateException if it
     * is not loaded.
     */
    public static Entity findStandardEntity(Project project) {
        return findEntityByFqn(project, "com.telsaria.cuba.core.entity.StandardEntity");
    }

    public static Entity findEmbeddableEntity(Project project) {
        return findEntityByFqn(project, "com.telsaria.cuba.core.entity.EmbeddableEntity");
    }

    public static Entity findNotPersistentEntity(Project project) {
        return findEntityByFqn(project, "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity");
    }

    /**
     * An entity is mapped when it is persistent, embeddable or a mapped superclass.
     */
    public static boolean isMappedEntity(Entity entity) {
        return entity.isPersistentEntity() || entity.isEmbeddable() || entity.isMappedSuperclass();
    }

    /**
     * An RDBMS store carries its own persistence config; any other store, and a null store since
     * instanceof fails on null, falls back to the module's config.
     */
    public static PersistenceConfig getPersistenceConfig2(Entity entity) {
        if (entity.getDataStore() instanceof RdbmsStore) {
            return ((RdbmsStore) entity.getDataStore()).getPersistenceConfig();
        } else {
            return entity.getModule().getPersistenceConfig();
        }
    }

    /**
     * A null data store counts as the main store.
     */
    public static boolean isInMainStore(Entity entity) {
        return entity.getDataStore() == null || "_MAIN_".equals(entity.getDataStore().getName());
    }

    /**
     * Searches the projects in the order getAllProjects gives and returns the first hit; it never
     * returns null but throws instead.
     */
    public static Entity findEntityByFqn(Project project, String entityFqn) {
        for (BaseProject baseProject : project.getAllProjects()) {
            BaseProjectEntity entity = baseProject.findEntityByFqn(entityFqn);
            if (entity != null) {
                return entity;
            }
        }
        throw new IllegalStateException("Can not find entity " + entityFqn +
                ". It can happen if application components are not loaded properly.");
    }

    /**
     * Returns entity with a given name in a list of entity nodes or null if the given name is not found.
     */
    @Nullable
    public static Entity findEntityByName(List<Entity> entities, String name) {
        // Comparison lowercases both sides, so "customer" matches an entity named "Customer"; the
        // first match in list order wins and a null or empty name yields null.
        if (!Strings.isNullOrEmpty(name)) {
            for (Entity entity : entities) {
                String entityName = entity.getName();
                if (entityName != null && entityName.toLowerCase().equals(name.toLowerCase()))
                    return entity;
            }
        }
        return null;
    }

    @Nullable
    public static EntityAttribute findInverseAttribute(Entity entity, EntityAttribute invertedAttribute,
                                                       EntityAttribute.Cardinality requiredCardinality) {
        // The inverse attribute lives on the entity that the inverted attribute points to, so
        // non-entity types cannot have one.
        ClassInfo type = invertedAttribute.getType();
        if (!(type instanceof Entity)) {
            return null;
        }

        for (EntityAttribute attr : ((Entity) type).getAttributes()) {
            // Only declared attributes typed as the given entity are candidates.
            if (!entity.getFqn().equals(attr.getType().getFqn())) {
                continue;
            }
            if (attr.getCardinality() == requiredCardinality) {
                // For cardinalities other than many-to-many the first candidate with the required
                // cardinality is the answer.
                if (requiredCardinality != EntityAttribute.Cardinality.MANY_TO_MANY) {
                    return attr;
                }

                // Many-to-many candidates must agree on ownership and on the join table or
                // mappedBy link, since both sides have the same cardinality.
                boolean isInvertedAttrOwned = invertedAttribute.isOwner();
                boolean isAttrOwned = attr.isOwner();
                JoinTable invertedJoinTable = invertedAttribute.getJoinTable();
                JoinTable joinTable = attr.getJoinTable();

                // As && binds tighter than ||, the middle clause reads ((attr owns and inverted
                // does not) or (both own and inverted join table is empty)) and attr's name equals
                // inverted mappedBy. The first clause needs both to own the same join table name,
                // the last needs only the inverted side to own and attr to be mappedBy it.
                if ((isAttrOwned && isInvertedAttrOwned && Objects.equals(joinTable.getName(), invertedJoinTable.getName()))
                        || ((isAttrOwned && !isInvertedAttrOwned)
                            || (isInvertedAttrOwned && invertedJoinTable.isEmpty() && isAttrOwned))
                            && Objects.equals(attr.getName(), invertedAttribute.getMappedBy())
                        || (!isAttrOwned && isInvertedAttrOwned
                            && Objects.equals(attr.getMappedBy(), invertedAttribute.getName()))) {
                    return attr;
                }
            }
        }

        return null;
    }

    /**
     * The name pattern has the form "format|attr1,attr2". The names after the bar are resolved
     * first among declared attributes, then among ancestors nearest first. With no pattern, the
     * parent's attributes are used if includeParents is set, otherwise the result is empty.
     */
    public static Collection<EntityAttribute> getInstanceNameAttributes(Entity entity, boolean includeParents) {
        Collection<EntityAttribute> attributes = new ArrayList<>();
        String namePattern = entity.getNamePattern();
        if (Strings.isNullOrEmpty(namePattern)) {
            Entity parentEntity = entity.getParent();
            if (parentEntity != null && includeParents) {
                return getInstanceNameAttributes(parentEntity, true);
            }
            return attributes;
        }

        // A pattern with no bar gives an empty string here, and splitting that yields no names, so
        // the result is empty.
        namePattern = StringUtils.substringAfter(namePattern, "|");
        // Example: "%s %s|firstName,lastName" gives ["firstName", "lastName"]; empty tokens are
        // kept but match no attribute.
        String[] attrNames = StringUtils.splitPreserveAllTokens(namePattern, ",");

        Collection<EntityAttribute> parentAttributes = getAncestorAttributes(entity);

        for (String attrName : attrNames) {
            EntityAttribute instanceNameAttr = entity.findDeclaredAttribute(attrName);

            if (instanceNameAttr == null) {
                for (EntityAttribute parentAttribute : parentAttributes) {
                    if (attrName.equals(parentAttribute.getName())) {
                        instanceNameAttr = parentAttribute;
                        break;
                    }
                }
            }

            // Names that resolve to nothing are dropped, so positions in the result count only
            // resolved names.
            if (instanceNameAttr != null) {
                attributes.add(instanceNameAttr);
            }
        }
        return attributes;
    }

    /**
     * Removes one attribute from the entity's own name pattern together with the format
     * placeholder at the same position. Example: "%s - %s|code,name" with "name" removed drops the
     * second "%s", leaving format "%s - ", and the attribute part becomes the remaining attribute
     * in its string form.
     */
    public static void removeFromNamePattern(Entity entity, String collectionAttributeName) {
        Collection<EntityAttribute> instanceNameAttribute = getInstanceNameAttributes(entity, false);
        EntityAttribute attribute = instanceNameAttribute.stream()
                .filter(a -> a.getName().equals(collectionAttributeName))
                .findFirst().orElse(null);

        if (attribute == null)
            return;

        // With includeParents false, getInstanceNameAttributes always builds an ArrayList, which
        // makes this cast hold.
        int position = ((ArrayList) instanceNameAttribute).indexOf(attribute);

        // split drops trailing empty strings, so a pattern made of the bar alone yields zero
        // parts.
        String[] pattern = entity.getNamePattern().split("\\|");
        if (pattern.length == 0)
            return;

        String patternFormatString = removeNthOccurrence(pattern[0], "%s", position);

        instanceNameAttribute.remove(attribute);

        String attributesString = Joiner.on(",").join(instanceNameAttribute);
        // When neither a format nor any attribute is left, the pattern is cleared to null instead
        // of a bare "|".
        if (Strings.isNullOrEmpty(patternFormatString) && Strings.isNullOrEmpty(attributesString)) {
            entity.setNamePattern(null);
        } else {
            entity.setNamePattern(
                    Strings.nullToEmpty(patternFormatString) + '|' + Strings.nullToEmpty(attributesString)
            );
        }
    }

    /**
     * Finds the n-th occurrence counting from zero by searching again from one past the previous
     * hit. Example: ("%s, %s", "%s", 1) hits 0 then 4 and deletes 4..6, giving "%s, ". With fewer
     * than n+1 occurrences the string comes back unchanged.
     */
    private static String removeNthOccurrence(String string, String substring, int n) {
        int pos = -1;
        for (int i = 0; i <= n; i++) {
            pos = string.indexOf(substring, pos + 1);
            if (pos < 0) {
                break;
            }
        }
        if (pos < 0) {
            return string;
        } else {
            return new StringBuilder(string)
                    .delete(pos, pos + substring.length())
                    .toString();
        }
    }

    /**
     * Keeps the order of getInheritedAttributes and drops non-persistent ones.
     */
    public static Collection<EntityAttribute> getPersistentInheritedAttributes(Entity entity) {
        List<EntityAttribute> result = new ArrayList<>();
        for (EntityAttribute attribute : entity.getInheritedAttributes()) {
            if (attribute.isPersistent()) {
                result.add(attribute);
            }
        }
        return result;
    }

    /**
     * Declared attributes of the parent come first, then the grandparent's and so on up the chain;
     * no parent gives an empty immutable list.
     */
    public static Collection<EntityAttribute> getAncestorAttributes(Entity entity) {
        if (entity == null || entity.getParent() == null) {
            return Collections.emptyList();
        }
        Entity parent = entity.getParent();
        List<EntityAttribute> attributes = new ArrayList<>(parent.getAttributes());
        attributes.addAll(getAncestorAttributes(parent));
        return attributes;
    }

    /**
     * Retrieves table name from entity or parent entity
     */
    public static String getTableName(Entity entity) {
        // Climbs the parent chain until an entity with a non-empty table is found, returning ""
        // when the chain ends without one.
        if (entity != null) {
            if (!Strings.isNullOrEmpty(entity.getTable())) {
                return entity.getTable();
            } else {
                return getTableName(entity.getParent());
            }
        } else {
            return "";
        }
    }

    /**
     * Example: namespace "demo" and "Customer" give "demo$Customer"; a missing namespace or
     * identifier gives "".
     */
    public static String qualifyWithNamespace(String idenitifier, Project project) {
        String namespace = project.getNamespace();
        if (Strings.isNullOrEmpty(namespace) || Strings.isNullOrEmpty(idenitifier)) {
            return "";
        }

        return namespace + "$" + idenitifier;
    }

    /**
     * Example: namespace "demo" and "Customer" give "DEMO_CUSTOMER". A reserved result gets a
     * trailing underscore, as "DEMO_CUSTOMER_".
     */
    public static String buildTableName(String entityName, Project project) {
        String namespace = project.getNamespace();

        if (Strings.isNullOrEmpty(namespace) || Strings.isNullOrEmpty(entityName)) {
            return "";
        }

        namespace = toUpperSnakeCase(namespace);
        entityName = toUpperSnakeCase(entityName);
        String tableName = namespace + "_" + entityName;

        if (SchemaNames.isReservedName(tableName, project))
            return tableName + "_";

        return tableName;
    }

    /**
     * Example: namespace "demo", classes Order and Product give "DEMO_ORDER_PRODUCT_LINK", with an
     * underscore appended if that is reserved; any missing part gives "".
     */
    public static String buildLinkTableName(Entity entity, Entity targetEntity, Project project) {
        String namespace = project.getNamespace();
        String entityName = entity.getClassName();
        String targetEntityName = targetEntity.getClassName();
        if (Strings.isNullOrEmpty(namespace)
                || Strings.isNullOrEmpty(entityName)
                || Strings.isNullOrEmpty(targetEntityName)) {
            return "";
        }
        String linkTableName =
                String.format("%s_%s_%s_LINK",
                        toUpperSnakeCase(namespace),
                        toUpperSnakeCase(entityName),
                        toUpperSnakeCase(targetEntityName));

        if (SchemaNames.isReservedName(linkTableName, project))
            return linkTableName + "_";

        return linkTableName;
    }

    /**
     * Returns null when there is no name or mapping type, and for mappings that have no single
     * column of their own, such as embedded or to-many references. A reserved result gets a
     * trailing underscore.
     */
    @Nullable
    public static String buildColumnName(String attrName,
                                         EntityAttribute.MappingType mappingType,
                                         EntityAttribute.Cardinality cardinality,
                                         ClassInfo attrType,
                                         boolean owner,
                                         Project project) {
        if (attrName == null || mappingType == null)
            return null;

        String columnName = null;

        attrName = toUpperSnakeCase(attrName);

        // Datatype and enum attributes map straight to their snake-cased name, as "birthDate" to
        // "BIRTH_DATE".
        if (mappingType == DATATYPE || mappingType == ENUM) {
            columnName = attrName;
        } else if ((mappingType == COMPOSITION || mappingType == ASSOCIATION) &&
                (cardinality != null && !cardinality.isMany())
                && (cardinality != ONE_TO_ONE || owner)) {
            String suffix = "ID";
            if (attrType != null) {
                if (attrType instanceof Entity) {
                    IdType idType = IdTypeHelper.getIdType((Entity) attrType);
                    // A string id swaps the suffix for the id attribute's name in plain upper
                    // case: "code" gives "CUSTOMER_CODE" for attribute "customer", while the
                    // default is "CUSTOMER_ID". An embedded id has several columns, hence null.
                    if (idType == IdType.STRING) {
                        EntityAttribute idAttribute = findIdAttribute((Entity) attrType);
                        if (idAttribute != null) {
                            suffix = idAttribute.getName().toUpperCase();
                        }
                    } else if (idType == IdType.EMBEDDED) {
                        return null;
                    }
                }
            }
            columnName = !Strings.isNullOrEmpty(attrName)
                    ? attrName + "_" + suffix
                    : "";
        }

        if (columnName != null) {
            if (SchemaNames.isReservedName(columnName, project))
                return columnName + "_";

            return columnName;
        }

        return null;
    }

    @Nullable
    public static String buildAttributeColumnName(EntityAttribute attribute, @Nullable Project project) {
        return buildColumnName(
                attribute.getName(),
                attribute.getMappingType(),
                attribute.getCardinality(), attribute.getType(),
                attribute.isOwner(),
                project);
    }

    /**
     * Checks if the entity is standalone in the data store, i.e. doesn't participate in any inheritance using this
     * store.
     * @return true if entity is standalone
     */
    public static boolean isStandaloneEntity(Entity entity, Project project) {
        if (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())) {
            return false;
        }

        Entity parent = entity.getParent();
        while (parent != null) {
            if (StringUtils.isNotBlank(parent.getTable())) {
                return false;
            }
            parent = parent.getParent();
        }

        for (BaseProject baseProject : project.getAllProjects()) {
            List<Entity> persistentEntities = baseProject.getEntitiesByDataStore(entity.getDataStoreName());
            for (Entity e : persistentEntities) {
                if (entity.equals(e.getParent()) && e instanceof BaseProjectEntity) {
                    return false;
                }
            }
        }

        return true;
    }

    @Nullable
    public static Entity findRootEntity(Entity entity) {
        if (entity == null)
            return null;

        Entity root = entity;
        Entity parent = entity.getParent();

        while (parent != null && parent.isPersistentEntity()) {
            root = parent;
            parent = parent.getParent();
        }

        if (parent != null && parent.isMappedSuperclass()) {
            if (!hasPersistentAncestor(parent))
                return root;
            else
                return findRootEntity(parent);
        }

        return root;
    }

    @Nullable
    public static Entity findPersistentParent(Entity entity) {
        Entity parent = entity.getParent();
        if (parent == null)
            return null;

        if (parent.isPersistentEntity()) {
            return parent;
        } else {
            return findPersistentParent(parent);
        }
    }

    @Nullable
    public static Entity findInheritanceRoot(Entity entity) {
        if (entity == null)
            return null;

        Entity root = findPersistentParent(entity);

        while (root != null && root.getInheritanceType() == null) {
            root = findPersistentParent(root);
        }

        return root;
    }

    @Nullable
    public static EntityAttribute findIdAttribute(Entity entity) {
        // Declared attributes are searched before inherited ones, so a declared id attribute wins.
        EntityAttribute id = Iterables.find(entity.getAttributes(), new IdAttributePredicate(), null);
        if (id == null) {
            id = Iterables.find(entity.getInheritedAttributes(), new IdAttributePredicate(), null);
        }
        return id;
    }

    @Nonnull
    public static EntityAttribute getRequiredIdAttribute(Entity entity) {
        EntityAttribute idAttr = findIdAttribute(entity);
        if (idAttr != null) {
            return idAttr;
        } else {
            throw new TaggedRuntimeException(String.format("Entity %s has no attribute applicable for table id column", entity.getFqn()));
        }
    }

    /**
     * Returns first found attribute (in the entity or its ancestors) which type is the entity or one of its ancestors.
     */
    @Nullable
    public static EntityAttribute findReferencingAttribute(Entity entity) {
        // Order follows getAllAttributes, as in getReferencingAttributes.
        return getReferencingAttributes(entity).stream().findFirst().orElse(null);
    }

    /**
     * Returns all found attributes (in the entity or its ancestors) which type is the entity or one of its ancestors.
     */
    public static List<EntityAttribute> getReferencingAttributes(Entity entity) {
        // Collects the FQNs of the entity and each ancestor, so an attribute typed as any of them,
        // such as a parent link to the same type, counts as self-referencing.
        List<String> entityFqns = new ArrayList<>();
        entityFqns.add(entity.getFqn());
        Entity parent = entity.getParent();
        while (parent != null) {
            entityFqns.add(parent.getFqn());
            parent = parent.getParent();
        }

        List<EntityAttribute> referencingAttributes = new ArrayList<>();
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (entityFqns.contains(attribute.getType().getFqn())) {
                referencingAttributes.add(attribute);
            }
        }

        return referencingAttributes;
    }

    /**
     * Looks at every ancestor, not only the direct parent.
     */
    private static boolean hasPersistentAncestor(Entity entity) {
        Entity parent = entity.getParent();
        while (parent != null) {
            if (parent.isPersistentEntity())
                return true;

            parent = parent.getParent();
        }

        return false;
    }

    public Entity getEmbeddedEntity(EntityAttribute attribute) {
        // Two distinct failures: the attribute is not embedded at all, or its type did not resolve
        // to an entity.
        if (!attribute.isEmbedded())
            throw new IllegalArgumentException("Attribute is not embedded: " + attribute.getName());

        if (!(attribute.getType() instanceof Entity)) {
            throw new IllegalStateException("Cannot find embeddable entity, FQN: " + attribute.getType().getFqn());
        }

        return (Entity) attribute.getType();
    }

    /**
     * Builds the full column list of the entity's table: table attributes, attributes of
     * single-table descendants, one copy per expanded embedded column, and attributes of
     * mapped-superclass parents.
     */
    public List<EntityAttribute> getColumnAttributes(Entity entity) {
        List<EntityAttribute> columnAttributes = getAttributesForTable(entity);

        List<Entity> singleTableEntities = getSingleTableDescendants(entity);
        for (Entity singleTableEntity : singleTableEntities) {
            columnAttributes.addAll(singleTableEntity.getAttributes());
        }

        Map<String, EntityAttribute> embeddedColumns = getEmbeddedColumnMap(entity);
        for (Map.Entry<String, EntityAttribute> e : embeddedColumns.entrySet()) {
            // A copy carries the flattened column name, which keeps the embeddable's own attribute
            // unchanged.
            EntityAttribute a = new EntityAttribute();
            a.copyFrom(e.getValue());
            a.setColumn(e.getKey());
            columnAttributes.add(a);
        }

        Collection<EntityAttribute> mappedSuperclassAttrs = getMappedSuperclassAttributes(entity);
        columnAttributes.addAll(mappedSuperclassAttrs);

        // Removal goes through the iterator, the one way to drop elements during this traversal.
        for (Iterator<EntityAttribute> it = columnAttributes.iterator(); it.hasNext(); ) {
            EntityAttribute attribute = it.next();
            // keep only attributes that map to a single column of their own
            if (attribute.isEmbedded() || attribute.getMappingType() == EMBEDDED
                    || attribute.getCardinality() != null && attribute.getCardinality().isMany()
                    || Strings.isNullOrEmpty(attribute.getColumn())) {
                it.remove();
            }
        }

        return columnAttributes;
    }

    /**
     * Blank identifiers and those containing a double quote are returned as given, which keeps a
     * quoted name's case.
     */
    public static String toUpperIdentifier(String identifier) {
        if (StringUtils.isBlank(identifier)
                || StringUtils.contains(identifier, "\"")) {
            return identifier;
        }

        return identifier.toUpperCase();
    }

    /**
     * Because getEffectiveInheritanceType defaults to SINGLE_TABLE, direct children with no type
     * anywhere in their chain count too. Each match brings its whole subtree through
     * findDescendants.
     */
    public List<Entity> getSingleTableDescendants(Entity entity) {
        List<Entity> descendants = new ArrayList<>();
        for (Entity parent : this.project.getEntities()) {
            if (getEffectiveInheritanceType(parent) == SINGLE_TABLE && entity.sameDefinition((Object) parent.getParent())) {
                descendants.add(parent);
                descendants.addAll(findDescendants(project, parent));
            }
        }

        return descendants;
    }

    /**
     * Gathers declared attributes of consecutive mapped-superclass ancestors and stops at the
     * first ancestor that is not one.
     */
    private static List<EntityAttribute> getMappedSuperclassAttributes(Entity entity) {
        List<EntityAttribute> attributes = new ArrayList<>();
        Entity parent = entity.getParent();
        if (parent != null && parent.isMappedSuperclass()) {
            attributes.addAll(parent.getAttributes());
            attributes.addAll(getMappedSuperclassAttributes(parent));
        }

        return attributes;
    }

    /**
     * An entity is added once even if it embeds the type several times, as the inner loop breaks
     * at its first match.
     */
    public static Set<Entity> findEntitiesEmbedding(List<Entity> entities, Entity entity) {
        Set<Entity> result = new HashSet<>();
        String fqn = entity.getFqn();
        for (Entity e : entities) {
            for (EntityAttribute attribute : e.getAttributes()) {
                if (attribute.getMappingType() == EMBEDDED && attribute.getType().getFqn().equals(fqn)) {
                    result.add(e);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Expands every embedded attribute of the entity into its columns; a column produced by a
     * later attribute replaces an earlier one with an equal key.
     */
    public Map<String, EntityAttribute> getEmbeddedColumnMap(Entity entity) {
        Map<String, EntityAttribute> columnMap = new CaseInsensitiveMap();
        for (EntityAttribute attribute : getEmbeddedAttributes(entity)) {
            columnMap.putAll(getEmbeddedColumns(attribute));
        }

        return columnMap;
    }

    /**
     * The contains check keeps each entity once, in project order; only declared enum attributes
     * are inspected.
     */
    public static List<Entity> findEntitiesWithEnum(Project project, com.telsaria.studio.common.model.Enum e) {
        List<Entity> entities = new ArrayList<>();
        for (Entity entity : project.getEntities()) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                if (attribute.isEnum() && e.getFqn().equals(attribute.getType().getFqn()) && !entities.contains(entity)) {
                    entities.add(entity);
                }
            }
        }

        return entities;
    }

    /**
     * Same scan as for enums, matching declared class-typed attributes whose type FQN equals the
     * entity's.
     */
    public static List<Entity> findEntitiesReferencing(Project project, Entity entity) {
        List<Entity> entities = new ArrayList<>();
        for (Entity entity1 : project.getEntities()) {
            for (EntityAttribute attribute : entity1.getAttributes()) {
                if (attribute.isClass() && entity.getFqn().equals(attribute.getType().getFqn()) && !entities.contains(entity1)) {
                    entities.add(entity1);
                }
            }
        }

        return entities;
    }

    /**
     * Groups every matching declared attribute under its owning entity; the HashMap gives no order
     * and keys by Entity equals and hashCode.
     */
    public static Map<Entity, List<EntityAttribute>> findReferencingAttributesByEntity(Project project, Entity entity) {
        Map<Entity, List<EntityAttribute>> entityReferencingAttributes = new HashMap<>();
        for (Entity entity1 : project.getEntities()) {
            for (EntityAttribute attribute : entity1.getAttributes()) {
                if (attribute.isClass() && entity.getFqn().equals(attribute.getType().getFqn())) {
                    if (entityReferencingAttributes.containsKey(entity1)) {
                        entityReferencingAttributes.get(entity1).add(attribute);
                    } else {
                        List<EntityAttribute> attributes = new ArrayList<>();
                        attributes.add(attribute);
                        entityReferencingAttributes.put(entity1, attributes);
                    }
                }
            }
        }

        return entityReferencingAttributes;
    }

    /**
     * Matches by parent FQN, so only one level is returned.
     */
    public static List<Entity> findDirectChildren(Project project, Entity entity) {
        List<Entity> children = new ArrayList<>();
        for (Entity entity1 : project.getEntities()) {
            Entity parent = entity1.getParent();
            if (parent != null && entity.getFqn().equals(parent.getFqn())) {
                children.add(entity1);
            }
        }
        return children;
    }

    /**
     * Depth-first by FQN: each child is followed at once by all of its own descendants.
     */
    public static List<Entity> findAllChildrenByFqn(Project project, Entity entity) {
        List<Entity> directChildren = new ArrayList<>();
        for (Entity entity1 : project.getEntities()) {
            Entity parent = entity1.getParent();
            if (parent != null && entity.getFqn().equals(parent.getFqn())) {
                directChildren.add(entity1);
                List<Entity> children = findAllChildrenByFqn(project, entity1);
                directChildren.addAll(children);
            }
        }
        return directChildren;
    }

    /**
     * Same depth-first walk as findAllChildrenByFqn, but parents are matched with equals rather
     * than by FQN.
     */
    public static List<Entity> findDescendants(Project project, Entity entity) {
        List<Entity> descendants = new ArrayList<>();

        for (Entity parent : project.getEntities()) {
            if (entity.equals(parent.getParent())) {
                descendants.add(parent);
                descendants.addAll(findDescendants(project, parent));
            }
        }

        return descendants;
    }

    /**
     * The nearest explicit type up the chain wins; a chain with none falls back to SINGLE_TABLE.
     */
    public static Entity.InheritanceType getEffectiveInheritanceType(Entity entity) {
        if (entity.getInheritanceType() != null) {
            return entity.getInheritanceType();
        }

        if (entity.getParent() != null) {
            return getEffectiveInheritanceType(entity.getParent());
        }

        return SINGLE_TABLE;
    }

    /**
     * Merges the key columns of every declared attribute typed with a composite key; a later
     * attribute's column replaces an equal earlier one.
     */
    public Map<String, EntityAttribute> getCompositeKeyColumns(Entity entity) {
        Map<String, EntityAttribute> columns = new CaseInsensitiveMap();
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attribute.isCompKeyType()) {
                Map<String, EntityAttribute> embeddedColumns = getCompositeKeyColumnsOf(attribute);
                columns.putAll(embeddedColumns);
            }
        }

        return columns;
    }

    /**
     * Maps the reference's join columns to the attributes of the target's composite-key
     * embeddable, in the embeddable's attribute order.
     */
    public Map<String, EntityAttribute> getCompositeKeyColumnsOf(EntityAttribute attribute) {
        if (!attribute.isCompKeyType()
                || attribute.getJoinColumns().isEmpty()) {
            return Collections.emptyMap();
        }

        Entity anEmbeddable = ((Entity) attribute.getType()).getCompKeyType();
        if (anEmbeddable == null) {
            return Collections.emptyMap();
        }

        Map<String, EntityAttribute> map = new LinkedHashMap<>();
        for (EntityAttribute embAttribute : anEmbeddable.getAttributes()) {
            // Transient key attributes and those without a DDL column cannot be paired with a join
            // column.
            if (embAttribute.isTransient() || StringUtils.isBlank(embAttribute.getDdlManipulationColumn())) {
                continue;
            }

            // The pair is kept only when findExistingName returns a non-blank join column for the
            // embeddable attribute's column.
            String anyColumn = StudioUtils.findExistingName(
                    attribute.getJoinColumns(),
                    embAttribute.getDdlManipulationColumn());

            if (StringUtils.isNotBlank(anyColumn)) {
                map.put(anyColumn, embAttribute);
            }
        }

        return map;
    }

    public Map<String, EntityAttribute> getEmbeddedColumns(EntityAttribute attribute) {
        // Starts the recursion with an empty path of enclosing embedded attributes.
        return collectEmbeddedColumns(attribute, new LinkedList<>());
    }

    /**
     * The path lists enclosing embedded attributes innermost first. Each persistent attribute's
     * column comes from an override on an enclosing attribute, else its DDL column in upper case,
     * else a built name in upper case; when nothing resolves it is logged and skipped.
     */
    private Map<String, EntityAttribute> collectEmbeddedColumns(EntityAttribute embeddedAttribute,
                                                                LinkedList<EntityAttribute> attributes) {
        Map<String, EntityAttribute> columns = new LinkedHashMap<>();

        Entity embEntity = getEmbeddedEntity(embeddedAttribute);
        // Putting this attribute at the front makes it the innermost entry when overrides are
        // looked up.
        attributes.addFirst(embeddedAttribute);

        for (EntityAttribute attribute : embEntity.getAttributes()) {
            if (!attribute.isEmbedded()) {
                if (attribute.isPersistent()) {
                    String overriddenColumn = findAttributeOverride(attributes, attribute);
                    if (!Strings.isNullOrEmpty(overriddenColumn)) {
                        columns.put(overriddenColumn, attribute);
                    } else {
                        if (!Strings.isNullOrEmpty(attribute.getDdlManipulationColumn())) {
                            columns.put(attribute.getDdlManipulationColumn().toUpperCase(), attribute);
                        } else {
                            String constructedColumn = buildAttributeColumnName(attribute, project);
                            if (constructedColumn == null) {
                                logger.debug("Studio cannot resolve embedded attribute '" + attribute.getName() + "' of entity '" + embEntity.getClassName() + "'");
                            } else {
                                columns.put(constructedColumn.toUpperCase(), attribute);
                            }
                        }
                    }
                }
            } else {
                // A copy of the path goes down each nested branch, so siblings never see entries
                // added inside another branch.
                columns.putAll(collectEmbeddedColumns(attribute, new LinkedList<>(attributes)));
            }
        }

        return columns;
    }

    /**
     * Walks the path from the inner end outward, prefixing the name with each attribute's name.
     * Example: lat inside geo inside address checks geo for "lat", then address for "geo.lat"; the
     * outer match is assigned last and wins.
     */
    private String findAttributeOverride(LinkedList<EntityAttribute> attributes, EntityAttribute targetAttribute) {

        String column = null;
        String targetAttributeName = targetAttribute.getName();

        for (EntityAttribute attribute : attributes) {
            if (attribute.getAttributeOverrides().containsKey(targetAttributeName)) {
                column = attribute.getAttributeOverrides().get(targetAttributeName);
            }

            targetAttributeName = attribute.getName() + '.' + targetAttributeName;
        }

        return column;
    }

    private Collection<EntityAttribute> getEmbeddedAttributes(Entity entity) {
        // Collections2.filter gives a live filtered view of the declared attributes, not a copy.
        return Collections2.filter(entity.getAttributes(), new EmbeddedAttributePredicate(this));
    }

    /**
     * Definitions are merged in order: implemented types with their supertypes, then the parent
     * chain, then the entity's own source. Later puts replace earlier keys, so the entity's own
     * definitions take precedence.
     */
    private Map<String, String> collectSourceMappings(Entity entity,
                                                      Set<String> processedTypes,
                                                      boolean collectFromInitializers) {
        Map<String, String> mapping = new HashMap<>();
        List<String> mixinsFqns = findReferencedTypes(entity);
        for (String mixinFqn : mixinsFqns) {
            // Types already read elsewhere in this run are skipped, which also stops repeated
            // visits through shared interfaces.
            if (processedTypes.contains(mixinFqn)) {
                continue;
            }
            String mixinSrc = readSourceFile(mixinFqn);
            Map<String, String> sourceMap = collectSourceMappingsFor(mixinFqn, mixinSrc, processedTypes);
            mapping.putAll(sourceMap);
            processedTypes.add(mixinFqn);
        }

        if (entity.getParent() != null) {
            mapping.putAll(collectSourceMappings(entity.getParent(), processedTypes, false));
        }

        AstNode ast = sourceContext.parse(entity.getSource(), "", Language.JAVA);

        VariableDefCollector collector = new VariableDefCollector();
        collector.setIncludeInitializers(collectFromInitializers);
        AstVisitor2 visitor = new AstVisitor2(collector);
        visitor.visit(ast);
        mapping.putAll(collector.getDefinitions());

        return mapping;
    }

    /**
     * Resolves extends names to FQNs and merges their definitions before this source's own, so the
     * subtype's entries override. A null source yields an empty map. The first argument is the
     * name recorded as processed, and callers pass an FQN.
     */
    private Map<String, String> collectSourceMappingsFor(String sourceSimpleName, String source, Set<String> processedTypes) {
        if (source == null) {
            return Collections.emptyMap();
        }
        AstNode ast = sourceContext.parse(source, "", Language.JAVA);

        Map<String, String> mapping = new HashMap<>();

        ExtendsClauseCollector superTypeCollector = new ExtendsClauseCollector();
        AstVisitor2 visitor = new AstVisitor2(superTypeCollector);
        visitor.visit(ast);
        List<String> upperEntityNames = superTypeCollector.getExtendsNames();

        List<String> upperEntityFqns = new ArrayList<>();
        List<String> allFqns = astHelper.getImports(ast);
        for (String upperEntityName : upperEntityNames) {
            // Qualified names are used as written; a simple name is matched against imports ending
            // in "." plus the name, so names that are not imported stay unresolved.
            if (upperEntityName.contains(".")) {
                upperEntityFqns.add(upperEntityName);
            } else {
                for (String fqn : allFqns) {
                    if (fqn.endsWith("." + upperEntityName)) {
                        upperEntityFqns.add(fqn);
                    }
                }
            }
        }


        for (String upperEntityFqn : upperEntityFqns) {
            if (processedTypes.contains(upperEntityFqn))
                continue;

            String upperEntitySource = readSourceFile(upperEntityFqn);
            if (upperEntitySource != null) {
                Map<String, String> upperSourceMap =
                        collectSourceMappingsFor(upperEntityFqn, upperEntitySource, processedTypes);
                mapping.putAll(upperSourceMap);
            }
        }

        VariableDefCollector collector = new VariableDefCollector();
        visitor = new AstVisitor2(collector);
        visitor.visit(ast);

        processedTypes.add(sourceSimpleName);
        mapping.putAll(collector.getDefinitions());

        return mapping;
    }

    /**
     * Example: "a.b.Foo" gives <project path>/a/b/Foo.java, then the same relative path through
     * fileLocator; null when neither finds it.
     */
    private String readSourceFile(String fqn) {
        int dotPos = fqn.lastIndexOf('.');
        String simpleName = fqn.substring(dotPos + 1);
        // The simple name is taken before this reset, so a name with no dot is kept whole while
        // the package becomes "" and substring does not fail.
        if (dotPos == -1)
            dotPos = 0;
        String pckgName = fqn.substring(0, dotPos);

        Path path = Paths.get(this.project.getPath()).resolve(pckgName.replace('.', '/')).resolve(simpleName + ".java");
        if (!Files.exists(path)) {
            path = fileLocator.findSourceFile(pckgName.replace('.', '/') + "/" + simpleName + ".java");
            if (path == null) {
                return null;
            }
        }

        return FileUtils2.readFile(path);
    }

    /**
     * Parses the entity source and resolves each name in its implements clause like
     * collectSourceMappingsFor does; a simple name matching several imports adds every one of
     * them.
     */
    private List<String> findReferencedTypes(Entity entity) {
        AstNode ast = sourceContext.parse(entity.getSource(), "", Language.JAVA);

        ImplementsClauseCollector refTypeCollector = new ImplementsClauseCollector();
        AstVisitor2 visitor = new AstVisitor2(refTypeCollector);
        visitor.visit(ast);
        Set<String> mixinClasses = refTypeCollector.getImplementsNames();

        List<String> mixinFqns = new ArrayList<>();
        List<String> allFqns = astHelper.getImports(ast);
        for (String mixinClass : mixinClasses) {
            if (mixinClass.contains(".")) {
                mixinFqns.add(mixinClass);
            } else {
                for (String fqn : allFqns) {
                    if (fqn.endsWith("." + mixinClass)) {
                        mixinFqns.add(fqn);
                    }
                }
            }
        }
        return mixinFqns;
    }

    /**
     * Upper-cases every character and places an underscore before an uppercase letter that starts
     * a word. Examples: "customerAddress" gives "CUSTOMER_ADDRESS", "HTTPServer" gives
     * "HTTP_SERVER", "address2Line" gives "ADDRESS2_LINE". The input must be non-null.
     */
    public static String toUpperSnakeCase(String str) {
        char chars[] = str.toCharArray();
        int length = chars.length;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char ch = chars[i];
            if (Character.isUpperCase(ch)) {
                appendUnderscoreIfNeeded(chars, length, sb, i);
                sb.append(ch);
            } else {
                sb.append(Character.toUpperCase(ch));
            }
        }

        return sb.toString();
    }

    /**
     * Decides for the uppercase character at index whether a word boundary comes before it.
     */
    private static void appendUnderscoreIfNeeded(char[] chars, int length, StringBuilder sb, int index) {
        // if it is first symbol
        if (index == 0) {
            return;
        }

        char prevChar = chars[index - 1];
        // if previous char is already an underscore
        if (prevChar == '_') {
            return;
        }

        // if prev char is lower case
        if (Character.isLowerCase(prevChar)) {
            sb.append("_");
        // if the next symbol is lower case but current char is upper-case
        } else if (index != length - 1 && Character.isLowerCase(chars[index + 1])) {
            sb.append("_");
        }
    }

    /**
     * Lower-cases the first letter of the class name and appends "-query", then tries "_1", "_2"
     * and so on. Example: Customer with "customer-query" taken gives "customer-query_1".
     */
    public static String generateRestQueryName(Entity entity, Project project) {
        String entityName = entity.getClassName();
        String baseName = entityName.substring(0, 1).toLowerCase() + entityName.substring(1);

        String queryName = baseName + "-query";
        String attempt = queryName;
        int suffix = 1;

        while (restQueryNameExists(entity, project, attempt)) {
            attempt = queryName + "_" + (suffix++);
        }

        return attempt;
    }

    /**
     * Names clash only among queries of the same entity; ObjectUtils.equals treats two nulls as
     * equal.
     */
    private static boolean restQueryNameExists(Entity entity, Project project, String name) {
        return project.getRestQueries().stream()
                .filter(rq -> ObjectUtils.equals(rq.getEntity(), entity))
                .anyMatch(rq -> ObjectUtils.equals(rq.getName(), name));
    }

    /**
     * True only when the table is non-blank, the by-default flag is false and the name does not
     * begin with the namespace plus "_" ignoring case. Example with namespace "demo":
     * "DEMO_CUSTOMER" gives false, "LEGACY_CUSTOMER" gives true.
     */
    public static boolean isExternalTableName(Project project, String table, boolean tableIsExternalByDefault) {
        return !(StringUtils.isBlank(table)
                || tableIsExternalByDefault
                || table.toUpperCase().startsWith(project.getNamespace().toUpperCase() + "_"));
    }

    /**
     * Non-persistent and embeddable entities are excluded, and so is the framework's embeddable
     * base entity by FQN.
     */
    public static boolean isPersistable(Entity entity) {
        return !(entity.isNonPersistent()
                 || entity.isEmbeddable()
                 || "com.telsaria.cuba.core.entity.EmbeddableEntity".equals(entity.getFqn()));
    }

    /**
     * Returns class names of project entities whose composite key type is this embeddable; a
     * non-embeddable entity gives an empty list.
     */
    public static List<String> findEmbeddableOwners(Entity entity, Project p) {
        List<String> owners = new ArrayList<>();
        if (entity.isEmbeddable()) {
            for (Entity e : p.getEntities()) {
                if (e.getCompKeyType() != null) {
                    if (Objects.equals(e.getCompKeyType().getFqn(), entity.getFqn())) {
                        owners.add(e.getClassName());
                    }
                }
            }
        }
        return owners;
    }

    /**
     * Besides answering, sets the name pattern to "%s|" plus the first attribute found among name,
     * title, caption, label, summary and description; short-circuiting stops at that first hit.
     */
    public static boolean hasInstanceNameAttribute(Entity entity) {
        return (trySetNamePattern(entity, "name")
                || trySetNamePattern(entity, "title")
                || trySetNamePattern(entity, "caption")
                || trySetNamePattern(entity, "label")
                || trySetNamePattern(entity, "summary")
                || trySetNamePattern(entity, "description"));
    }

    /**
     * The stored pattern uses the found attribute's own name rather than the searched one.
     */
    private static boolean trySetNamePattern(Entity entity, String attrName) {
        EntityAttribute attr = entity.findAttribute(attrName);
        if (attr != null) {
            entity.setNamePattern("%s|" + attr.getName());
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns the inverse delete policy, or null when the attribute is not an entity reference,
     * when the referenced entity is soft-deleted, or when the owning entity is soft-deleted and
     * the policy is CASCADE.
     */
    @Nullable
    public static EntityAttribute.DeletePolicy resolveDeletePolicy(Entity entity, EntityAttribute attribute) {
        if (!(attribute.getType() instanceof Entity)) {
            return null;
        }

        Entity attrEntity = (Entity) attribute.getType();
        if (attrEntity.isSoftDeleteEx()) {
            return null;
        }

        EntityAttribute.DeletePolicy onDeleteInverse = attribute.getOnDeleteInverse();

        if (entity.isSoftDeleteEx() && onDeleteInverse == EntityAttribute.DeletePolicy.CASCADE) {
            return null;
        }

        return onDeleteInverse;
    }

    /**
     * Returns the first declared attribute pointing to attrEntity whose mappedBy equals the given
     * value, which must be non-null.
     */
    @Nullable
    public static EntityAttribute findAttributeMappedBy(Entity entity, Entity attrEntity, String mappedBy) {
        for (EntityAttribute srcAttribute : entity.getAttributes()) {
            if (attrEntity.getFqn().equals(srcAttribute.getType().getFqn()) && mappedBy.equals(srcAttribute.getMappedBy())) {
                return srcAttribute;
            }
        }
        return null;
    }

    public static boolean requiresDiscriminator(Entity entity, Project project) {
        return isDiscriminatorRequired(entity, findRootEntity(entity), getEffectiveInheritanceType(entity), project);
    }

    /**
     * With implicit discriminator support, only the root needs one: always under JOINED, and under
     * SINGLE_TABLE when a column name is set or a descendant exists. Otherwise the root's own
     * declared type must be JOINED or SINGLE_TABLE and a column name must be set; the passed
     * inheritanceType is not used there.
     */
    public static boolean isDiscriminatorRequired(Entity entity, Entity rootEntity, Entity.InheritanceType inheritanceType, Project project) {
        if (ProjectUtils.supportsImplicitDiscriminator(project.getBaseProjectsGroup())) {
            return rootEntity == entity &&
                    (inheritanceType == JOINED
                            || inheritanceType == SINGLE_TABLE &&
                                 (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()) || hasDescendant(entity, project)));

        } else {
            return rootEntity == entity
                    && (rootEntity.getInheritanceType() == JOINED || rootEntity.getInheritanceType() == SINGLE_TABLE)
                    && !Strings.isNullOrEmpty(entity.getDiscriminatorColumnName());
        }
    }

    /**
     * Renames the attribute in every index and unique constraint containing it, keeping order:
     * [code, name] with name renamed to title becomes [code, title]. The set is rebuilt, so
     * renaming onto a name already present merges the two into one entry.
     */
    public static void renameAttributeInConstraints(String oldName, String newName, Entity entity) {
        if (entity.getIndexes() != null) {
            for (EntityIndex index : entity.getIndexes()) {
                if (index.getAttributes().contains(oldName)) {
                    index.setAttributes(
                            index.getAttributes().stream()
                                    .map(name -> Objects.equals(oldName, name) ? newName : name) // if matches then set newName
                                    .collect(Collectors.toCollection(LinkedHashSet::new)));
                }
            }
        }

        if (entity.getUniqueConstraints() != null) {
            for (EntityIndex index : entity.getUniqueConstraints()) {
                if (index.getAttributes().contains(oldName)) {
                    index.setAttributes(
                            index.getAttributes().stream()
                                    .map(name -> Objects.equals(oldName, name) ? newName : name) // if matches then set newName
                                    .collect(Collectors.toCollection(LinkedHashSet::new)));
                }
            }
        }
    }
}
