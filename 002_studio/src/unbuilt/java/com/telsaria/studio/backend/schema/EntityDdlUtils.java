/*
 * Derives persistence metadata for entity descriptors: which attributes become table columns,
 * table, link-table and column names, inheritance roots and strategies, embedded and composite-key
 * column maps, name-pattern edits and lookups across the project's entities. Most helpers are
 * static and work only on the descriptors passed in, while the instance methods use the project,
 * parser, source lookup and downloader given to the constructor. getColumnAttributes joins
 * getMappedAttributes, getSingleTableChildren, getEmbeddedColumns and mapped-superclass
 * attributes, then drops attributes that do not map to a single column. collectDocMap parses
 * entity source, follows imports and referenced classes through source files found under the
 * project path or through the downloader, and shares one visited set so that no class is parsed
 * twice. The naming helpers build names with toUpperSnakeCase and append "_" whenever
 * DbSchemaManager reports the result as a reserved word.
 */
package com.telsaria.studio.backend.schema;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.ArtifactDownloader;
import com.telsaria.studio.backend.editor.ddl.AbstractDdlGenerator;
import com.telsaria.studio.backend.editor.ddl.DbSchemaManager;
import com.telsaria.studio.backend.parser.DatasourceNode;
import com.telsaria.studio.backend.parser.GroovyParser;
import com.telsaria.studio.backend.parser.ScriptNode;
import com.telsaria.studio.backend.parser.support.DbManager;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.ColumnUtils;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.exception.UpdateException;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DeletePolicy;
import com.telsaria.studio.common.model.EntityMethod;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.GroovyLanguage;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.mapping.JoinTableDefinition;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.module.BaseProjectEntity;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityDdlUtils {

    /**
     * Used only by collectEmbeddedColumns, to log embedded attributes whose column cannot be
     * resolved.
     */
    private Logger log = LoggerFactory.getLogger(EntityDdlUtils.class);

    /**
     * Parses entity and class source as Java for the collector passes in collectClassMappings,
     * collectSourceMappings and getReferencedClassNames.
     */
    private GroovyParser scanner;
    /**
     * Supplies the entity list for getSingleTableChildren, the project path for resolveSourcePath
     * and the reserved-word context for embedded column names.
     */
    private Project metadata;
    /**
     * Resolves simple class names in parsed source to qualified names; a simple name is matched by
     * the suffix "." plus the name.
     */
    private DbManager sourceLookup;
    /**
     * Fallback lookup for class sources that are not found under the project path.
     */
    private ArtifactDownloader fileLocator;

    /**
     * Matches any character outside letters, digits and underscore; needsQuoting treats one such
     * character as enough to need quoting.
     */
    private static final Pattern nonWordPattern = Pattern.compile("[^\\w]");

    public EntityDdlUtils(Project metadata, GroovyParser scanner, DbManager sourceLookup,
                          ArtifactDownloader fileLocator) {
        this.metadata = metadata;
        this.scanner = scanner;
        this.sourceLookup = sourceLookup;
        this.fileLocator = fileLocator;
    }

    /**
     * Method returns all attributes which mapped as a columns in a table
     */
    public static List<Attribute> getMappedAttributes(ClassDescriptor entity) {
        // Copying getAttributes in the else branch lets getColumnAttributes add to and remove from
        // the result without touching the entity's own attribute list.
        ClassDescriptor rootEntity = findRootEntity(entity);
        Assert.notNull(rootEntity, "Not found root entity for " + entity.getFqn());

        ClassDescriptor inheritanceRoot = findInheritanceRoot(entity);

        ClassDescriptor parent = getPersistentParent(entity);

        // If root entity uses TABLE_PER_CLASS mapping strategy and this strategy is actual for current entity
        if ((parent != null && rootEntity.getInheritanceType() == InheritanceType.TABLE_PER_CLASS && rootEntity == inheritanceRoot && entity.getInheritanceType() == null)
                // or inheritance type is TABLE_PER_CLASS for the current entity
                || (parent != null && entity.getInheritanceType() == InheritanceType.TABLE_PER_CLASS)
                // or the nearest inheritance root differs from the root entity and uses TABLE_PER_CLASS
                || (inheritanceRoot != null && rootEntity != inheritanceRoot && inheritanceRoot.getInheritanceType() == InheritanceType.TABLE_PER_CLASS)) {
            return entity.getAllAttributes();
        } else {
            return new ArrayList<>(entity.getAttributes());
        }
    }

    /**
     * Check that entity has sub entities.
     */
    public static boolean hasSubEntity(ClassDescriptor entity, Project metadata) {
        // Entities are compared by FQN, so a copy of the same descriptor is still recognised as
        // the entity itself.
        for (ClassDescriptor e : metadata.getEntities()) {
            if (Objects.equals(entity.getFqn(), e.getFqn())) {
                continue;
            }
            if (e.isMetaClass()) {
                continue;
            }
            // A direct child that is an entity is enough. A mapped-superclass child counts only if
            // it has a sub entity of its own, found by recursion, because a mapped superclass has
            // no table of its own.
            if (e.getParent() != null && Objects.equals(entity.getFqn(), e.getParent().getFqn())) {
                if (e.isMappedSuperclass()) {
                    if (hasSubEntity(e, metadata)) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Add equals() and hashCode() method to entity.
     */
    public static void addEqualsAndHashCode(ClassDescriptor entity) {
        // Add equals method
        EntityMethod equals = new EntityMethod();
        // Only method descriptors are added here (name, annotations, modifiers, parameters); no
        // body is set. They are appended to whatever methods the entity already holds.
        equals.setName("equals");
        LinkedHashSet<String> equalsAnnotations = new LinkedHashSet<>();
        equalsAnnotations.add("Override");
        equals.setAnnotations(equalsAnnotations);
        equals.setModifiers("public");
        equals.setSignature(new String[]{"Object"});
        equals.setParamNames(new String[]{"o"});
        entity.getMethods().add(equals);

        // Add hash code method
        EntityMethod hashCode = new EntityMethod();
        hashCode.setName("hashCode");
        LinkedHashSet<String> hashCodeAnnotations = new LinkedHashSet<>();
        hashCodeAnnotations.add("Override");
        hashCode.setAnnotations(hashCodeAnnotations);
        hashCode.setModifiers("public");
        // equals is given no return type, while hashCode is given "int".
        hashCode.setType("int");
        entity.getMethods().add(hashCode);
    }

    /**
     * Checks that this name is required for escaping with quotes
     */
    public static boolean needsQuoting(String name) {
        // When the DDL generator reports an original name for the given one, that original name is
        // checked instead.
        String originalName = AbstractDdlGenerator.getOriginalNameForUnusedCase(name);
        if (StringUtils.isNotBlank(originalName))
            name = originalName;
        // Quoting is needed for a space, for mixed case, or for any non-word character. For
        // example "orderDate" is mixed case and returns true, "ORDER_DATE" and "order_date" return
        // false, and "order-date" returns true through the pattern.
        return name.contains(" ") || (!name.toLowerCase().equals(name) && !name.toUpperCase().equals(name)) ||
                nonWordPattern.matcher(name).find();
    }

    /**
     * Collect all entities that are referenced in the source code of given entity.
     */
    public Map<String, String> collectDocMap(ClassDescriptor entity) {
        // Each call starts with an empty visited set, so results from an earlier call never
        // suppress classes. Only the top-level entity is collected with includeInherited set to
        // true.
        Set<String> visitedClasses = new HashSet<>();
        Map<String, String> docMap = collectClassMappings(entity, visitedClasses, true);
        visitedClasses.clear();
        return docMap;
    }

    public static ClassDescriptor getStandardEntity(Project metadata) {
        // findEntity throws IllegalStateException rather than returning null, so these three
        // lookups fail when framework modules are not loaded.
        return findEntity(metadata, "com.telsaria.cuba.core.entity.StandardEntity");
    }

    public static ClassDescriptor getEmbeddableEntity(Project metadata) {
        return findEntity(metadata, "com.telsaria.cuba.core.entity.EmbeddableEntity");
    }

    public static ClassDescriptor getNotPersistentEntity(Project metadata) {
        return findEntity(metadata, "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity");
    }

    public static boolean isMappable(ClassDescriptor entity) {
        return (entity.isPersistentEntity() || entity.isEmbeddable() || entity.isMappedSuperclass());
    }

    public static PersistenceConfig getPersistenceConfig2(ClassDescriptor entity) {
        // An entity bound to a DataStore uses that store's persistence config. In every other
        // case, including a null data store, the module's config is used.
        return entity.getDataStore() instanceof DataStore ?
                ((DataStore)entity.getDataStore()).getPersistenceConfig() :
                entity.getModule().getPersistenceConfig();
    }

    public static boolean isMainDataStore(ClassDescriptor entity) {
        // A null data store counts as the main store, the same as a store named "_MAIN_".
        return entity.getDataStore() == null || "_MAIN_".equals(entity.getDataStore().getName());
    }

    /**
     * Accepts name of any entity from any model including frameworks.
     */
    public static ClassDescriptor findEntity(Project metadata, String entityName) {
        // Modules are searched in getAppModules order, and the first module that knows the FQN
        // wins.
        for (AppModule model : metadata.getAppModules()) {
            BaseProjectEntity entity = model.findEntityByFqn(entityName);
            if (entity != null) {
                return entity;
            }
        }
        throw new IllegalStateException("Can not find entity " + entityName +
                ". It can happen if application components are not loaded properly.");
    }

    @Nullable
    public static ClassDescriptor findEntityByName(List<ClassDescriptor> entities, String entityName) {
        ClassDescriptor result = null;
        if (!Strings.isNullOrEmpty(entityName)) {
            for (ClassDescriptor entity : entities) {
                String name = entity.getName();
                if (name != null && name.toLowerCase().equals(entityName.toLowerCase())) {
                    result = entity;
                    break;
                }
            }
        }
        return result;
    }

    @Nullable
    public static Attribute findInverseAttribute(ClassDescriptor entity, Attribute attribute, Cardinality cardinality) {
        // Only class-typed attributes can have an inverse; datatype and enum attributes return
        // null at once.
        AttributeType targetEntity = attribute.getType();
        if (!(targetEntity instanceof ClassDescriptor)) {
            return null;
        }

        // Candidates are the target's own attributes whose type FQN is this entity and whose
        // cardinality equals the one asked for. For any cardinality other than MANY_TO_MANY the
        // first such candidate is returned.
        for (Attribute inverseAttribute : ((ClassDescriptor) targetEntity).getAttributes()) {
            if (entity.getFqn().equals(inverseAttribute.getType().getFqn()) &&
                    inverseAttribute.getCardinality() == cardinality) {
                if (cardinality != Cardinality.MANY_TO_MANY) {
                    return inverseAttribute;
                } else {
                    boolean attributeIsOwner = attribute.isOwner();
                    boolean inverseIsOwner = inverseAttribute.isOwner();

                    JoinTableDefinition inverseTableName = inverseAttribute.getJoinTable();
                    JoinTableDefinition attrTableName = attribute.getJoinTable();

                    // Because && binds tighter than ||, this reads as three alternatives. First,
                    // both sides own and their join table names are equal. Second, the inverse is
                    // named by this attribute's mappedBy and either only the inverse owns, or both
                    // own and this side's join table is empty. Third, only this side owns and the
                    // inverse's mappedBy names this attribute. getJoinTable is dereferenced
                    // whenever the relevant side owns, so owners must have a join table object.
                    if ((inverseIsOwner && attributeIsOwner && Objects.equals(inverseTableName.getName(), attrTableName.getName()))
                            // Choose owner of M2M association if both sides have join table or both do not have
                            || ((inverseIsOwner && !attributeIsOwner)
                            || (attributeIsOwner && attrTableName.isEmpty() && inverseIsOwner))
                            && Objects.equals(inverseAttribute.getName(), attribute.getMappedBy())
                            // Choose not owner side of M2M association if opposite side is owner
                            || (!inverseIsOwner && attributeIsOwner && Objects.equals(inverseAttribute.getMappedBy(), attribute.getName()))) {
                        return inverseAttribute;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The name pattern has the form "format|attr1,attr2", for example "%s %s|firstName,lastName".
     * The result is an ArrayList in pattern order, which removeFromNamePattern relies on when it
     * casts and indexes the result.
     */
    public static Collection<Attribute> getNamePatternAttributes(ClassDescriptor entity, boolean includeParentAttributes) {
        Collection<Attribute> attributes = new ArrayList<>();

        String namePattern = entity.getNamePattern();
        // With no pattern of its own, the entity can use the nearest ancestor's pattern, but only
        // when includeParentAttributes is true. The recursion always passes true so the search
        // keeps climbing.
        if (Strings.isNullOrEmpty(namePattern)) {
            ClassDescriptor parent = entity.getParent();
            if (parent != null && includeParentAttributes) {
                return getNamePatternAttributes(parent, true);
            } else {
                return attributes;
            }
        }

        // Text after the first "|" is split on commas with empty tokens kept. A pattern with no
        // "|" gives an empty string here, and therefore no attributes.
        String patternValue = StringUtils.substringAfter(namePattern, "|");
        String[] attributeNames = StringUtils.splitPreserveAllTokens(patternValue, ",");

        Collection<Attribute> allParentAttributes = getAllParentAttributes(entity);

        for (String attrName : attributeNames) {
            // Own attributes take precedence. After them, the first match in
            // getAllParentAttributes is used, which lists the nearest parent's attributes before
            // those of more distant ancestors. Names that resolve to nothing are skipped.
            Attribute attribute = entity.getOwnAttribute(attrName);

            if (attribute == null) {
                attribute = allParentAttributes.stream()
                        .filter(a -> attrName.equals(a.getName()))
                        .findFirst().orElse(null);
            }

            if (attribute != null) {
                attributes.add(attribute);
            }
        }

        return attributes;
    }

    public static void removeFromNamePattern(ClassDescriptor entity, String attributeName) {
        Collection<Attribute> attributes = getNamePatternAttributes(entity, true);
        Attribute attributeToRemove = attributes.stream()
                .filter(attribute -> attribute.getName().equals(attributeName))
                .findFirst().orElse(null);

        // Nothing is changed when the attribute is not part of the effective pattern.
        if (attributeToRemove == null) {
            return;
        }

        // The position in the resolved list is taken as the index of the "%s" placeholder to
        // delete from the format part.
        int indexToRemove = ((ArrayList<Attribute>) attributes).indexOf(attributeToRemove);

        String namePattern = entity.getNamePattern();
        // This repeats the fallback that getNamePatternAttributes used. Since an attribute was
        // found, some pattern in the chain is non-empty here. The rewritten pattern is stored on
        // this entity, even when it came from an ancestor.
        for (ClassDescriptor p = entity.getParent(); Strings.isNullOrEmpty(namePattern) && p != null; p = p.getParent()) {
            namePattern = p.getNamePattern();
        }
        // String.split drops trailing empty strings, so a pattern made only of separators yields
        // an empty array.
        String[] splitPattern = namePattern.split("\\|");
        if (splitPattern.length == 0) {
            return;
        }

        String paramsString = splitPattern[0];
        String patternString = replaceNthOccurrence(paramsString, "%s", indexToRemove);

        attributes.remove(attributeToRemove);
        // Joiner joins the remaining attributes using each Attribute's toString.
        String attributeNames = Joiner.on(",").join(attributes);

        // When both the format and the attribute list end up empty, the pattern is cleared to null
        // rather than left as a bare "|".
        if (Strings.isNullOrEmpty(patternString) && Strings.isNullOrEmpty(attributeNames)) {
            entity.setNamePattern(null);
        } else {
            entity.setNamePattern(Strings.nullToEmpty(patternString) + '|' + Strings.nullToEmpty(attributeNames));
        }
    }

    /**
     * Occurrence is zero-based. Example: for source "%s - %s" and occurrence 1, the searches find
     * 0 and then 5, and deleting positions 5 to 7 gives "%s - ". If the last search finds nothing,
     * the source is returned unchanged.
     */
    private static String replaceNthOccurrence(String source, String substring, int occurrence) {
        int pos = -1;
        // Loop to find substring occurrence N times
        for (int i = 0; i <= occurrence; i++) {
            pos = source.indexOf(substring, pos + 1);
        }
        if (pos < 0) {
            return source;
        }
        StringBuilder builder = new StringBuilder(source);
        builder.delete(pos, pos + substring.length());
        return builder.toString();
    }

    public static Collection<Attribute> getPersistentInheritedAttributes(ClassDescriptor entity) {
        List<Attribute> res = new ArrayList<>();
        // Only inherited attributes whose isPersistent is true are kept, in getInheritedAttributes
        // order.
        for (Attribute attribute : entity.getInheritedAttributes()) {
            if (attribute.isPersistent()) {
                res.add(attribute);
            }
        }
        return res;
    }

    public static Collection<Attribute> getAllParentAttributes(ClassDescriptor entity) {
        // A null entity or a missing parent ends the recursion with an empty immutable list.
        if (entity == null || entity.getParent() == null)
            return Collections.emptyList();

        ClassDescriptor parent = entity.getParent();
        // The parent's own attributes come first, then those of each ancestor further up, giving
        // nearest-first order.
        ArrayList<Attribute> parentAttributes = new ArrayList<>(parent.getAttributes());
        parentAttributes.addAll(getAllParentAttributes(parent));
        return parentAttributes;
    }

    public static String getTableName(ClassDescriptor entity) {
        // Climbs the hierarchy until some entity declares a non-empty table. A null entity, or no
        // table anywhere up the chain, gives an empty string.
        if (entity != null) {
            if (!Strings.isNullOrEmpty(entity.getTable())) {
                return entity.getTable();
            } else {
                return getTableName(entity.getParent());
            }
        }
        return "";
    }

    public static String getNamespacedName(String entity, Project project) {
        String namespace = project.getNamespace();
        // Example: namespace "sales" and entity "Order" give "sales$Order". An empty namespace or
        // entity gives an empty string.
        if (!Strings.isNullOrEmpty(namespace) && !Strings.isNullOrEmpty(entity)) {
            return namespace + "$" + entity;
        }
        return "";
    }

    public static String buildTableName(String entity, Project project) {
        String namespace = project.getNamespace();
        if (!Strings.isNullOrEmpty(namespace) && !Strings.isNullOrEmpty(entity)) {
            // Example: namespace "sales" and entity "OrderLine" give "SALES_ORDER_LINE". A
            // reserved word becomes, for example, "SALES_ORDER_".
            String tableName = toUpperSnakeCase(namespace) + "_" + toUpperSnakeCase(entity);
            return DbSchemaManager.isReservedWord(tableName, project) ? tableName + "_" : tableName;
        }
        return "";
    }

    public static String buildLinkTableName(ClassDescriptor fromEntity, ClassDescriptor toEntity, Project project) {
        String namespace = project.getNamespace();
        String from = fromEntity.getClassName();
        String to = toEntity.getClassName();
        if (!Strings.isNullOrEmpty(namespace) && !Strings.isNullOrEmpty(from)
                && !Strings.isNullOrEmpty(to)) {
            // Class names of both ends are used. Example: Order to Product in namespace "sales"
            // gives "SALES_ORDER_PRODUCT_LINK".
            String linkTableName = String.format("%s_%s_%s_LINK", toUpperSnakeCase(namespace),
                    toUpperSnakeCase(from), toUpperSnakeCase(to));
            return DbSchemaManager.isReservedWord(linkTableName, project) ? linkTableName + "_" : linkTableName;
        }
        return "";
    }

    @Nullable
    public static String buildColumnName(String attrName, MappingType mappingType, Cardinality cardinality,
                                         AttributeType targetEntity, boolean isOwner, Project project) {
        if (attrName == null || mappingType == null)
            return null;

        String columnName = null;

        String attrNameInUpperSnakeCase = toUpperSnakeCase(attrName);

        // Datatype and enum attributes map to the snake-cased attribute name, for example
        // "createdAt" to "CREATED_AT".
        if (mappingType == MappingType.DATATYPE || mappingType == MappingType.ENUM) {
            columnName = attrNameInUpperSnakeCase;

        } else if (mappingType == MappingType.COMPOSITION || mappingType == MappingType.ASSOCIATION) {
            // To-many references, and references with no cardinality, have no foreign-key column
            // on this side, so null is returned.
            if (cardinality == null || cardinality.isMany()) {
                return null;
            }

            // In a one-to-one only the owning side holds the foreign key.
            if (cardinality == Cardinality.ONE_TO_ONE && !isOwner) {
                return null;
            }

            // The suffix defaults to "ID". A target with a STRING id uses its id attribute's name
            // upper-cased (not snake-cased). A target with an EMBEDDED id returns null. Example:
            // association "customer" gives "CUSTOMER_ID".
            String targetIdName = "ID";
            if (targetEntity != null && targetEntity instanceof ClassDescriptor) {
                ClassDescriptor clazz = (ClassDescriptor) targetEntity;
                IdType idType = AttributeTypes.getIdType(clazz);
                if (idType == IdType.STRING) {
                    Attribute targetAttr = findIdAttribute(clazz);
                    if (targetAttr != null)
                        targetIdName = targetAttr.getName().toUpperCase();
                } else if (idType == IdType.EMBEDDED) {
                    // Column name is not resolved here for embedded ids
                    return null;
                }
            }
            columnName = !Strings.isNullOrEmpty(attrNameInUpperSnakeCase) ?
                    attrNameInUpperSnakeCase + "_" + targetIdName : "";
        }

        // Mapping types other than datatype, enum, composition and association leave columnName
        // null, and so the result is null.
        if (columnName != null) {
            return DbSchemaManager.isReservedWord(columnName, project) ? columnName + "_" : columnName;
        } else {
            return null;
        }
    }

    @Nullable
    public static String getColumnName(Attribute attribute, @Nullable Project metadata) {
        // All inputs come from the attribute itself, so this gives the default column name, not
        // the column the attribute may already declare.
        return buildColumnName(attribute.getName(), attribute.getMappingType(), attribute.getCardinality(),
                attribute.getType(), attribute.isOwner(), metadata);
    }

    /**
     * An entity is standalone only if it is not in a single-table hierarchy, not a joined-table
     * child, and has no sub entity that is a project entity in the same data store.
     */
    public static boolean isStandaloneTable(ClassDescriptor entity, Project metadata) {
        // Single table
        if (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())) {
            return false;
        }
        // Joined table
        ClassDescriptor parent = entity.getParent();
        // Any ancestor declaring a table means this entity's rows extend that table.
        while (parent != null) {
            if (StringUtils.isNotBlank(parent.getTable())) {
                return false;
            }
            parent = parent.getParent();
        }

        // Table per class
        boolean parent2Found = false;
        // The break leaves only the inner loop; later modules are still scanned, but the result
        // stays the same once a child is found.
        for (AppModule appModel : metadata.getAppModules()) {
            for (ClassDescriptor e : appModel.getEntitiesByDataStore(entity.getDataStoreName())) {
                if (entity.equals(e.getParent()) && e instanceof BaseProjectEntity) {
                    parent2Found = true;
                    break;
                }
            }
        }

        return !parent2Found;
    }

    @Nullable
    public static ClassDescriptor findRootEntity(ClassDescriptor entity) {
        if (entity == null) {
            return null;
        }
        ClassDescriptor root = entity;
        ClassDescriptor parent = entity.getParent();
        // Climbs while ancestors are persistent entities. Stopping at a mapped superclass that
        // itself has a persistent ancestor restarts the climb from that superclass. Example: with
        // A (persistent) above M (mapped superclass) above B above C, starting at C the climb
        // stops at B, and the restart from M reaches A, so A is the root.
        while (parent != null && parent.isPersistentEntity()) {
            root = parent;
            parent = parent.getParent();
        }
        if (parent != null && parent.isMappedSuperclass()) {
            if (!hasPersistentAncestor(parent)) {
                return root;
            } else {
                return findRootEntity(parent);
            }
        }
        return root;
    }

    private static boolean hasPersistentAncestor(ClassDescriptor entity) {
        // Only ancestors are checked; the given entity itself is not.
        ClassDescriptor ancestor = entity.getParent();
        while (ancestor != null) {
            if (ancestor.isPersistentEntity()) {
                return true;
            }
            ancestor = ancestor.getParent();
        }
        return false;
    }

    @Nullable
    public static ClassDescriptor getPersistentParent(ClassDescriptor entity) {
        // Non-persistent ancestors, such as mapped superclasses, are skipped until a persistent
        // one is found. null means none exists.
        ClassDescriptor parent = entity.getParent();
        if (parent == null) {
            return null;
        } else if (parent.isPersistentEntity()) {
            return parent;
        } else {
            return getPersistentParent(parent);
        }
    }

    @Nullable
    public static ClassDescriptor findInheritanceRoot(ClassDescriptor entity) {
        if (entity == null) {
            return null;
        }
        // The search starts at the nearest persistent ancestor, so the entity's own inheritance
        // type is never considered. The nearest persistent ancestor that declares a type is
        // returned, or null if there is none.
        ClassDescriptor root = getPersistentParent(entity);
        while (root != null && root.getInheritanceType() == null) {
            root = getPersistentParent(root);
        }
        return root;
    }

    @Nullable
    public static Attribute findIdAttribute(ClassDescriptor entity) {
        // Own attributes are searched before inherited ones, and the first attribute accepted by
        // IdAttributePredicate wins.
        Attribute idAttribute = Iterables.find(entity.getAttributes(), new IdAttributePredicate(), null);
        if (idAttribute == null) {
            idAttribute = Iterables.find(entity.getInheritedAttributes(), new IdAttributePredicate(), null);
        }
        return idAttribute;
    }

    @Nonnull
    public static Attribute getIdAttribute(ClassDescriptor entity) {
        Attribute idAttribute = findIdAttribute(entity);
        if (idAttribute != null) {
            return idAttribute;
        }
        // Unlike findIdAttribute, a missing id is reported as an UpdateException.
        throw new UpdateException(String.format("Entity %s has no attribute applicable for table id column",
                entity.getFqn()));
    }

    @Nullable
    public static Attribute findSelfReferenceAttribute(ClassDescriptor entity) {
        return getSelfReferenceAttributes(entity).stream().findFirst().orElse(null);
    }

    /**
     * Returns attributes whose type is the entity itself or one of its ancestors.
     */
    public static List<Attribute> getSelfReferenceAttributes(ClassDescriptor entity) {
        // The entity's FQN and every ancestor's FQN are collected. Example: a Category attribute
        // "parent" of type Category, or of a Category superclass, counts as a self reference.
        List<String> hierarchyFqns = new ArrayList<>();
        hierarchyFqns.add(entity.getFqn());
        for (ClassDescriptor parent = entity.getParent(); parent != null; parent = parent.getParent()) {
            hierarchyFqns.add(parent.getFqn());
        }
        List<Attribute> selfReferences = new ArrayList<>();
        for (Attribute attribute : entity.getAllAttributes()) {
            if (hierarchyFqns.contains(attribute.getType().getFqn())) {
                selfReferences.add(attribute);
            }
        }
        return selfReferences;
    }

    public ClassDescriptor getEmbeddedEntity(Attribute attribute) {
        // Callers must pass an embedded attribute; otherwise IllegalArgumentException is thrown.
        if (!attribute.isEmbedded()) {
            throw new IllegalArgumentException("Attribute is not embedded: " + attribute.getName());
        }

        if (attribute.getType() instanceof ClassDescriptor) {
            return ((ClassDescriptor) attribute.getType());
        }

        // An embedded attribute whose type is not a ClassDescriptor cannot be expanded.
        throw new IllegalStateException("Cannot find embeddable entity, FQN: " + attribute.getType().getFqn());
    }

    public List<Attribute> getColumnAttributes(ClassDescriptor entity) {
        List<Attribute> collection = getMappedAttributes(entity);

        // Attributes of single-table children and their descendants share this entity's table, so
        // they are added as columns.
        List<ClassDescriptor> singleTableChildren = getSingleTableChildren(entity);
        for (ClassDescriptor singleTableChild : singleTableChildren) {
            collection.addAll(singleTableChild.getAttributes());
        }

        for (Map.Entry<String, Attribute> entry : getEmbeddedColumns(entity).entrySet()) {
            // Each embedded leaf attribute is copied so that its resolved column name can be set
            // without changing the attribute held by the embeddable entity.
            Attribute clone = new Attribute();
            clone.copyFrom(entry.getValue());
            clone.setColumn(entry.getKey());
            collection.add(clone);
        }

        // Attributes declared in mapped superclasses
        collection.addAll(getMappedSuperclassAttributes(entity));

        for (Iterator<Attribute> it = collection.iterator(); it.hasNext(); ) {
            final Attribute attribute = it.next();
            // Kept are attributes that are neither embedded nor of EMBEDDED mapping type, not
            // to-many, and that have a column. The clones above pass because they received their
            // column name.
            if (!attribute.isEmbedded()
                    && attribute.getMappingType() != MappingType.EMBEDDED
                    && (attribute.getCardinality() == null || !attribute.getCardinality().isMany())
                    && !Strings.isNullOrEmpty(attribute.getColumn())) {
                continue;
            }
            it.remove();
        }

        return collection;
    }

    /**
     * Upper-cases the identifier unless it is blank or contains quotes.
     */
    public static String toUpperIdentifier(String input) {
        // Quoted identifiers are case-sensitive in SQL, so they and blank input are returned
        // unchanged.
        if (StringUtils.isBlank(input) || StringUtils.contains(input, "\"")) {
            return input;
        }

        return input.toUpperCase();
    }

    public List<ClassDescriptor> getSingleTableChildren(ClassDescriptor entity) {
        List<ClassDescriptor> singleTableChildren = new ArrayList<>();
        for (ClassDescriptor candidate : metadata.getEntities()) {
            // getInheritanceStrategy defaults to SINGLE_TABLE, so a child with no strategy
            // anywhere up its chain counts. The descendants of a matching child are added whatever
            // their own strategy is.
            if (getInheritanceStrategy(candidate) == InheritanceType.SINGLE_TABLE
                    && entity.isSameAs((Object) candidate.getParent())) {
                singleTableChildren.add(candidate);
                singleTableChildren.addAll(collectSubEntities(metadata, candidate));
            }
        }
        return singleTableChildren;
    }

    /**
     * Collects attributes of mapped superclasses up the hierarchy.
     */
    private static List<Attribute> getMappedSuperclassAttributes(ClassDescriptor entity) {
        List<Attribute> attributes = new ArrayList<>();
        ClassDescriptor parent = entity.getParent();
        // Recursion stops at the first parent that is not a mapped superclass, so mapped
        // superclasses above a persistent ancestor are not reached.
        if (parent != null && parent.isMappedSuperclass()) {
            attributes.addAll(parent.getAttributes());
            attributes.addAll(getMappedSuperclassAttributes(parent));
        }
        return attributes;
    }

    /**
     * Find all entities that has embedded attributes with original type of given entity.
     *
     * @param entities all entities
     * @param embeddableEntity embeddable entity to find
     * @return list of entities
     */
    public static Set<ClassDescriptor> findEmbeddingEntities(List<ClassDescriptor> entities, ClassDescriptor embeddableEntity) {
        // Only each entity's own attributes are checked, and matching is by FQN. The HashSet keeps
        // each entity once, in no guaranteed order.
        Set<ClassDescriptor> collection = new HashSet<>();
        String embeddableEntityFqn = embeddableEntity.getFqn();
        for (ClassDescriptor e : entities) {
            for (Attribute attribute : e.getAttributes()) {
                if (attribute.getMappingType() == MappingType.EMBEDDED
                        && attribute.getType().getFqn().equals(embeddableEntityFqn)) {
                    collection.add(e);
                    break;
                }
            }
        }
        return collection;
    }

    public Map<String, Attribute> getEmbeddedColumns(ClassDescriptor entity) {
        Map<String, Attribute> collection = new AttributeMap();

        // Only attributes accepted by EmbeddedAttributePredicate are expanded, and each one adds
        // its column-to-attribute map.
        for (Attribute attribute : getFilteredAttributes(entity)) {
            collection.putAll(getEmbeddedAttributeColumns(attribute));
        }
        return collection;
    }

    public static List<ClassDescriptor> findEntitiesWithEnum(Project project, EnumType enumeration) {
        List<ClassDescriptor> collection = new ArrayList<>();

        for (ClassDescriptor currentEntity : project.getEntities()) {
            for (Attribute attribute : currentEntity.getAttributes()) {
                // The contains check keeps an entity from being listed twice when several of its
                // attributes use the enum. Only own attributes are checked.
                if (attribute.isEnum() && enumeration.getFqn().equals(
                        attribute.getType().getFqn()) && !collection.contains(currentEntity)) {
                    collection.add(currentEntity);
                }
            }
        }
        return collection;
    }

    public static List<ClassDescriptor> findEntitiesReferencing(Project project, ClassDescriptor refEntity) {
        List<ClassDescriptor> collection = new ArrayList<>();

        for (ClassDescriptor currentEntity : project.getEntities()) {
            for (Attribute attribute : currentEntity.getAttributes()) {
                // Same as findEntitiesWithEnum, but for class-typed attributes whose type FQN
                // matches the referenced entity.
                if (attribute.isClass() && refEntity.getFqn().equals(
                        attribute.getType().getFqn()) && !collection.contains(currentEntity)) {
                    collection.add(currentEntity);
                }
            }
        }
        return collection;
    }

    public static Map<ClassDescriptor, List<Attribute>> mapReferencingAttributes(Project project, ClassDescriptor refEntity) {
        Map<ClassDescriptor, List<Attribute>> collection = new HashMap<>();
        for (ClassDescriptor currentEntity : project.getEntities()) {
            for (Attribute attribute : currentEntity.getAttributes()) {
                if (attribute.isClass() && refEntity.getFqn().equals(attribute.getType().getFqn())) {
                    // Groups every matching own attribute under its entity, so one entity can map
                    // to several attributes. The map is keyed by ClassDescriptor equality.
                    if (collection.containsKey(currentEntity)) {
                        collection.get(currentEntity).add(attribute);
                    } else {
                        List<Attribute> attributes = new ArrayList<>();
                        attributes.add(attribute);
                        collection.put(currentEntity, attributes);
                    }
                }
            }
        }
        return collection;
    }

    public static List<ClassDescriptor> getChildEntities(Project metadata, ClassDescriptor entity) {
        List<ClassDescriptor> childEntities = new ArrayList<>();
        for (ClassDescriptor e : metadata.getEntities()) {
            ClassDescriptor parent = e.getParent();
            // Only direct children are returned, matched by the parent's FQN.
            if (parent != null && entity.getFqn().equals(parent.getFqn())) {
                childEntities.add(e);
            }
        }
        return childEntities;
    }

    public static List<ClassDescriptor> collectChildEntities(Project metadata, ClassDescriptor entity) {
        List<ClassDescriptor> childEntities = new ArrayList<>();
        for (ClassDescriptor e : metadata.getEntities()) {
            ClassDescriptor parent = e.getParent();
            // Depth-first: each child is followed by its whole subtree.
            if (parent != null && entity.getFqn().equals(parent.getFqn())) {
                childEntities.add(e);
                childEntities.addAll(collectChildEntities(metadata, e));
            }
        }
        return childEntities;
    }

    public static List<ClassDescriptor> collectSubEntities(Project metadata, ClassDescriptor entity) {
        List<ClassDescriptor> subEntities = new ArrayList<>();
        for (ClassDescriptor e : metadata.getEntities()) {
            // Like collectChildEntities, but parents are matched with equals instead of FQN.
            if (entity.equals(e.getParent())) {
                subEntities.add(e);
                subEntities.addAll(collectSubEntities(metadata, e));
            }
        }
        return subEntities;
    }

    public static InheritanceType getInheritanceStrategy(ClassDescriptor entity) {
        // The nearest declared strategy, starting with the entity itself, is used. SINGLE_TABLE is
        // the default when nobody in the chain declares one.
        if (entity.getInheritanceType() != null)
            return entity.getInheritanceType();
        else {
            if (entity.getParent() != null) {
                return getInheritanceStrategy(entity.getParent());
            }
        }
        return InheritanceType.SINGLE_TABLE;
    }

    public Map<String, Attribute> getCompositeKeyColumns(ClassDescriptor entity) {
        Map<String, Attribute> collection = new AttributeMap();

        // Only own attributes are checked, and each composite-key attribute adds its join-column
        // map.
        for (Attribute attribute : entity.getAttributes()) {
            if (attribute.isCompKeyType()) {
                collection.putAll(getCompKeyColumns(attribute));
            }
        }
        return collection;
    }

    /**
     * Returns all attributes from composite key which belong to given attribute.
     */
    public Map<String, Attribute> getCompKeyColumns(Attribute attribute) {
        // Non-composite-key attributes, and those without join columns, give an empty map.
        if (!attribute.isCompKeyType() || attribute.getJoinColumns().isEmpty()) {
            return Collections.emptyMap();
        }

        AttributeType type = attribute.getType();
        // The attribute's type is cast without a check, so a composite-key attribute must have a
        // ClassDescriptor type.
        ClassDescriptor compEntity = ((ClassDescriptor) type).getCompKeyType();
        if (compEntity == null) {
            return Collections.emptyMap();
        }

        Map<String, Attribute> collection = new LinkedHashMap<>();
        for (Attribute compKeyAttribute : compEntity.getAttributes()) {
            // Transient key attributes, and those without a DDL column, cannot be matched to a
            // join column.
            if (compKeyAttribute.isTransient() || StringUtils.isBlank(compKeyAttribute.getDdlManipulationColumn()))
                continue;

            // The map key is the join column that ColumnUtils pairs with the key attribute's
            // column. The LinkedHashMap keeps the key entity's attribute order.
            String compKeyName = ColumnUtils.findJoinColumn(attribute.getJoinColumns(),
                    compKeyAttribute.getDdlManipulationColumn());
            if (StringUtils.isNotBlank(compKeyName))
                collection.put(compKeyName, compKeyAttribute);
        }
        return collection;
    }

    /**
     * Builds a map for given entity embedded attribute which matches DB column names with entity attributes.
     * This map may contain recursively embedded attributes.
     */
    public Map<String, Attribute> getEmbeddedAttributeColumns(Attribute attribute) {
        // A fresh chain is passed so that each top-level embedded attribute starts with no
        // parents.
        return collectEmbeddedColumns(attribute, new LinkedList<Attribute>());
    }

    /**
     * Iterates through embedded entities and collects columns with every nested level.
     *
     * @param attribute     top attribute for embedded object
     * @param nestingChain chain of collected attributes which embedded entity should analyze with current one
     * @return filled map with DB column names matched to Attributes
     */
    private Map<String, Attribute> collectEmbeddedColumns(Attribute attribute, LinkedList<Attribute> nestingChain) {
        Map<String, Attribute> collection = new LinkedHashMap<>();
        ClassDescriptor embeddedEntity = getEmbeddedEntity(attribute);

        // Add attribute to handle embedded beans inside embedded bean
        nestingChain.addFirst(attribute);

        for (Attribute embeddedAttribute : embeddedEntity.getAttributes()) {
            if (!embeddedAttribute.isEmbedded()) {

                // Process only persistent non-embedded attributes
                if (!embeddedAttribute.isPersistent()) {
                    continue;
                }

                // Look at the chain and check is there overridden name of current column
                String overriddenColumn = resolveOverriddenColumn(nestingChain, embeddedAttribute);

                // If we found overridden column then apply it
                if (!Strings.isNullOrEmpty(overriddenColumn)) {
                    collection.put(overriddenColumn, embeddedAttribute);
                }
                // Otherwise use the attribute's own column or build one from its name
                else if (!Strings.isNullOrEmpty(embeddedAttribute.getDdlManipulationColumn())) {
                    collection.put(embeddedAttribute.getDdlManipulationColumn().toUpperCase(), embeddedAttribute);
                }
                else {
                    String columnName = getColumnName(embeddedAttribute, metadata);
                    if (columnName == null) {
                        log.debug("Studio cannot resolve embedded attribute '" + embeddedAttribute.getName()
                                + "' of entity '" + embeddedEntity.getClassName() + "'");
                        continue;
                    }
                    collection.put(columnName.toUpperCase(), embeddedAttribute);
                }
            } else {
                // Each nested branch gets a copy of the chain, so sibling embedded attributes do
                // not see each other's entries. A nested column with the same name replaces an
                // earlier one.
                Map<String, Attribute> embeddedRelevantAttributes = collectEmbeddedColumns(embeddedAttribute, new LinkedList<>(nestingChain));
                collection.putAll(embeddedRelevantAttributes);
            }
        }

        return collection;
    }

    /**
     * Analyze embedded nestingChain of attribute and check for possible override of current attribute.
     *
     * @param nestingChain     chain of parent attributes for target embedded attribute
     * @param embeddedAttribute target embedded attribute to check
     * @return overridden database column for embedded attribute
     */
    private String resolveOverriddenColumn(LinkedList<Attribute> nestingChain, Attribute embeddedAttribute) {
        Iterator<Attribute> it = nestingChain.iterator();
        String result = null;
        String embeddedPath = embeddedAttribute.getName();
        while (it.hasNext()) {
            // The chain starts with the direct parent and ends with the top embedded attribute
            Attribute attribute = it.next();
            // Each step checks the current path, then prefixes the step's name. Outer matches
            // overwrite inner ones, so the outermost override wins. Example: "street" inside
            // "address" inside "billing" checks address for "street", then billing for
            // "address.street".
            if (attribute.getAttributeOverrides().containsKey(embeddedPath)) {
                result = attribute.getAttributeOverrides().get(embeddedPath);
            }
            embeddedPath = attribute.getName() + '.' + embeddedPath;
        }
        return result;
    }

    private Collection<Attribute> getFilteredAttributes(ClassDescriptor entity) {
        // Collections2.filter returns a live filtered view of the entity's attribute list, not a
        // copy.
        return Collections2.filter(entity.getAttributes(), new EmbeddedAttributePredicate(this));
    }

    private Map<String, String> collectClassMappings(ClassDescriptor entity,
                                                     Set<String> visitedClasses,
                                                     boolean includeInherited) {
        Map<String, String> docMap = new HashMap<>();

        // Each referenced class is parsed once per collectDocMap call. Its own references are
        // followed recursively, and later putAll calls overwrite earlier keys.
        for (String className : getReferencedClassNames(entity)) {
            if (!visitedClasses.contains(className)) {
                String source = resolveSourcePath(className);
                docMap.putAll(collectSourceMappings(className,
                        source,
                        visitedClasses));
                visitedClasses.add(className);
            }
        }

        if (entity.getParent() != null) {
            // Ancestors are collected with includeInherited false, while sharing the same visited
            // set.
            docMap.putAll(collectClassMappings(entity.getParent(), visitedClasses, false));
        }

        // The entity's own mappings are added last, so they override mappings from referenced
        // classes and parents that have the same key.
        ScriptNode scriptNode = scanner.parse(entity.getSource(), "", GroovyLanguage.JAVA);

        MappingCollector mappingCollector = new MappingCollector();
        mappingCollector.setIncludeInherited(includeInherited);

        DatasourceNode datasourceNode = new DatasourceNode(mappingCollector);
        datasourceNode.visit(scriptNode);
        docMap.putAll(mappingCollector.getMappings());

        return docMap;
    }

    private Map<String, String> collectSourceMappings(String className,
                                                      String source,
                                                      Set<String> visitedClasses) {
        // A class whose source cannot be found contributes nothing.
        if (source == null) {
            return Collections.emptyMap();
        }
        ScriptNode scriptNode = scanner.parse(source, "", GroovyLanguage.JAVA);
        Map<String, String> docMap = new HashMap<>();

        ReferenceCollector referenceCollector = new ReferenceCollector();

        DatasourceNode datasourceNode = new DatasourceNode(referenceCollector);
        datasourceNode.visit(scriptNode);

        List<String> referenceNames = referenceCollector.getNames();
        List<String> refToAnalyze = new ArrayList<>();

        List<String> sourceClassNames = sourceLookup.getClassNames(scriptNode);

        // Qualified names are kept as they are. A simple name is resolved against the class names
        // known for the parsed source, and it can match several classes.
        for (String referenceName : referenceNames) {
            if (referenceName.contains(".")) {
                refToAnalyze.add(referenceName);
            } else {
                for (String sourceClassName : sourceClassNames) {
                    if (sourceClassName.endsWith("." + referenceName)) {
                        refToAnalyze.add(sourceClassName);
                    }
                }
            }
        }

        // The class is marked visited before its references are processed.
        visitedClasses.add(className);
        // Marking the class before recursing stops cycles, such as A referencing B which
        // references A.
        for (String ref : refToAnalyze) {
            if (!visitedClasses.contains(ref)) {
                source = resolveSourcePath(ref);
                if (source != null) {
                    docMap.putAll(collectSourceMappings(ref, source, visitedClasses));
                }
            }
        }

        // The same parsed tree is visited a second time for mappings. This class's mappings are
        // put last, so they win over those of its references.
        MappingCollector mappingCollector = new MappingCollector();

        datasourceNode = new DatasourceNode(mappingCollector);
        datasourceNode.visit(scriptNode);

        docMap.putAll(mappingCollector.getMappings());

        return docMap;
    }

    private String resolveSourcePath(String className) {
        // Example: "com.x.Foo" gives the name "Foo" and the package path "com/x". For a simple
        // name, i is -1, so the whole string becomes the name and the package part is empty.
        int i = className.lastIndexOf('.');
        String name = className.substring(i + 1);
        if (i == -1) {
            i = 0;
        }
        String packagePart = className.substring(0, i);

        // The project source tree is tried first and the downloader second. null means neither has
        // the file.
        Path path = Paths.get(metadata.getPath(), packagePart.replace('.', '/'), name + ".java");
        if (!Files.exists(path)) {
            path = fileLocator.locate(packagePart.replace('.', '/') + "/" + name + ".java");
            if (path == null) {
                return null;
            }
        }

        return FileUtils2.readFile(path);
    }

    private List<String> getReferencedClassNames(ClassDescriptor entity) {
        ScriptNode scriptNode = scanner.parse(entity.getSource(), "", GroovyLanguage.JAVA);

        ImportCollector importCollector = new ImportCollector();
        DatasourceNode datasourceNode = new DatasourceNode(importCollector);
        datasourceNode.visit(scriptNode);

        // Import names are resolved as in collectSourceMappings: qualified names directly, simple
        // names by suffix match against the known class names.
        Set<String> imports = importCollector.getNames();

        List<String> referencedClasses = new ArrayList<>();
        List<String> sourceClassNames = sourceLookup.getClassNames(scriptNode);
        for (String name : imports) {
            if (name.contains(".")) {
                referencedClasses.add(name);
            } else {
                for (String sourceClassName : sourceClassNames) {
                    if (sourceClassName.endsWith("." + name)) {
                        referencedClasses.add(sourceClassName);
                    }
                }
            }
        }
        return referencedClasses;
    }

    public static String toUpperSnakeCase(String value) {
        char[] chars = value.toCharArray();
        int length = chars.length;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char ch = chars[i];
            // Example: "orderId" gives "ORDER_ID", "URLParser" gives "URL_PARSER" and "line2Item"
            // gives "LINE2_ITEM". Characters other than upper-case letters are upper-cased with no
            // separator added.
            if (Character.isUpperCase(ch)) {
                appendUnderscoreIfWordStart(chars, length, result, i);
                result.append(ch);
            } else {
                result.append(Character.toUpperCase(ch));
            }
        }
        return result.toString();
    }

    private static void appendUnderscoreIfWordStart(char[] chars, int length, StringBuilder result, int i) {
        // No underscore is added at the start or directly after an existing underscore, so
        // "order_Id" does not become "ORDER__ID".
        if (i == 0) {
            return;
        }

        char prevChar = chars[i - 1];
        if (prevChar == '_') {
            return;
        }

        // An upper-case letter starts a word when the previous character is lower-case, or when
        // the next one is lower-case. The second case ends an acronym, as with the P in
        // "URLParser".
        boolean lowerCase = Character.isLowerCase(prevChar) || (
                i != length - 1 && Character.isLowerCase(chars[i + 1])
        );

        if (lowerCase) {
            result.append("_");
        }
    }

    public static String buildRestQueryName(ClassDescriptor entity, Project metadata) {
        // Example: "Order" gives "order-query". If that name is already used for the same entity,
        // "order-query_1", then "order-query_2" and so on are tried.
        String entityRestQueryName = entity.getClassName().substring(0, 1).toLowerCase() +
                entity.getClassName().substring(1);
        String queryName = entityRestQueryName + "-query";

        String name = queryName;
        int i = 1;
        while (isRestQueryNameTaken(entity, metadata, name)) {
            name = queryName + "_" + i++;
        }

        return name;
    }

    private static boolean isRestQueryNameTaken(ClassDescriptor entity, Project metadata, String queryName) {
        // Only queries for the same entity are compared, using null-safe equality, so different
        // entities may share a query name.
        return metadata.getRestQueries().stream()
                .filter(restQuery -> ObjectUtils.equals(restQuery.getEntity(), entity))
                .anyMatch(restQuery -> ObjectUtils.equals(restQuery.getName(), queryName));
    }

    public static boolean isDdlRequired(Project project, ClassDescriptor entity) {
        // Project entities always need DDL when generation is on. Other entities need it only if
        // their table is not external.
        return entity.isGenerateDdl()
                && (entity instanceof BaseProjectEntity
                || !isExternalTable(project, entity.getTable(), entity.isImported()));
    }

    public static boolean isExternalTable(Project project, String table, boolean isImportedEntity) {
        // A table is external when it is non-blank, the entity is not imported, and the table
        // lacks the "NAMESPACE_" prefix, compared ignoring case. Example: with namespace "sales",
        // "SALES_ORDER" is internal and "LEGACY_ORDER" is external.
        return !StringUtils.isBlank(table)
                && !isImportedEntity
                && !table.toUpperCase().startsWith(project.getNamespace().toUpperCase() + "_");
    }

    public static boolean isPersistentTable(ClassDescriptor entity) {
        return !entity.isNonPersistent() &&
                !entity.isEmbeddable() &&
                !"com.telsaria.cuba.core.entity.EmbeddableEntity".equals(entity.getFqn());
    }

    public static List<String> getCompKeyEntityNames(ClassDescriptor entity, Project project) {
        List<String> collection = new ArrayList<>();
        // Only embeddable entities can serve as composite key types; any other entity gives an
        // empty list.
        if (entity.isEmbeddable()) {
            for (ClassDescriptor e : project.getEntities()) {
                if (e.getCompKeyType() != null && Objects.equals(e.getCompKeyType().getFqn(), entity.getFqn())) {
                    collection.add(e.getClassName());
                }
            }
        }
        return collection;
    }

    public static boolean hasDisplayField(ClassDescriptor entity) {
        // Candidate names are tried in order, and || stops at the first one found. Only that
        // attribute is written into the name pattern, and false means the pattern was left
        // unchanged.
        return applyNamePatternField(entity, "name") ||
                applyNamePatternField(entity, "title") ||
                applyNamePatternField(entity, "caption") ||
                applyNamePatternField(entity, "label") ||
                applyNamePatternField(entity, "summary") ||
                applyNamePatternField(entity, "description");
    }

    private static boolean applyNamePatternField(ClassDescriptor entity, String fieldName) {
        Attribute name = entity.findAttribute(fieldName);
        if (name != null) {
            // The pattern is replaced outright. The attribute's stored name is used, not the
            // looked-up field name.
            entity.setNamePattern("%s|" + name.getName());
            return true;
        }
        return false;
    }

    @Nullable
    public static DeletePolicy getOnDeleteAction(ClassDescriptor childEntity, Attribute attribute) {
        // Only class-typed attributes can carry a delete policy.
        if (!(attribute.getType() instanceof ClassDescriptor))
            return null;

        ClassDescriptor attributeType = (ClassDescriptor) attribute.getType();

        // A target with soft-delete returns null, and so does CASCADE from a soft-delete child.
        // Otherwise the attribute's on-delete-inverse policy is returned as it is.
        if (attributeType.isSoftDeleteEx())
            return null;

        DeletePolicy deletePolicy = attribute.getOnDeleteInverse();
        if (childEntity.isSoftDeleteEx() && deletePolicy == DeletePolicy.CASCADE)
            return null;

        return deletePolicy;
    }

    @Nullable
    public static Attribute findMappedByAttribute(ClassDescriptor owningEntity, ClassDescriptor mappedEntity, String mappedByAttrName) {
        // Only the owning entity's own attributes are searched. mappedByAttrName must be non-null,
        // since equals is called on it.
        for (Attribute attribute : owningEntity.getAttributes()) {
            if (mappedEntity.getFqn().equals(attribute.getType().getFqn())
                    && mappedByAttrName.equals(attribute.getMappedBy())) {
                return attribute;
            }
        }
        return null;
    }
}
