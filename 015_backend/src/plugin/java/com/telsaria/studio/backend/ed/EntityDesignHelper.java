/*
 * Static helpers for the entity designer that derive names and structure for entity models. They
 * build unique entity and table names, column and join-table names, and instance name patterns.
 * Other helpers walk an entity's parent chain to find its persistent parent, hierarchy root,
 * inheritance type, table and id attribute, and gather every attribute that maps into one table,
 * including columns from embedded and composite-key attributes. The creation methods at the end
 * combine these: they generate name and table, choose a parent from the id type, then add id or
 * uuid attributes. Only constants and a logger are shared, and some helpers query the IDE's PSI
 * index through EntitySearch.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.ddl.BaseProjectLightWrapper;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.backend.model.CustomStore;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute.DeletePolicy;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.Method;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.psi.util.TypeConversionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.ed.IdTypeHelper.getDefaultParent;
import static com.telsaria.studio.backend.ed.IdTypeHelper.getDefaultParentFqn;
import static com.telsaria.studio.common.model.Entity.InheritanceType.SINGLE_TABLE;
import static com.telsaria.studio.common.model.Entity.InheritanceType.TABLE_PER_CLASS;
import static com.telsaria.studio.backend.model.EntityAttribute.MappingType.DATATYPE;

/**
 * Provides some additional methods concerned with entity design process
 */
public class EntityDesignHelper {

    /**
     * Used only for debug output, while resolving an id getter's type and when an embedded
     * attribute gets no column name.
     */
    private static Logger log = Logger.getInstance(EntityDesignHelper.class);

    /**
     * Matches one character that is not a regex word character, that is, not a letter, digit or
     * underscore.
     */
    public static final Pattern PATTERN_SPECIAL_SYMBOLS = Pattern.compile("[^\\w]");
    /**
     * Candidate attribute names for a default instance name, tried in this order. The first one
     * the entity has wins, so an entity with both "title" and "name" gets "name".
     */
    private static final List<String> TYPICAL_INSTANCE_NAME_FIELDS = ImmutableList.of("name", "title", "caption", "label",
            "summary", "description", "firstName", "lastName", "middleName");
    /**
     * The doubled percent survives one String.format as a literal "%s". Formatting with "title"
     * therefore yields "%s|title": a format part with one placeholder, a bar, then the
     * comma-separated attribute list that the name-pattern helpers below parse.
     */
    private static final String INSTANCE_NAME_TEMPLATE = "%%s|%s";

    /**
     * Generates a unique entity name from the project namespace and the class name
     *
     * @param entityClassName class name of new entity
     * @param studioProject   project that contains this entity
     * @return namespace, separator and class name, with a numeric suffix if needed to be unique;
     * empty string if namespace or class name is empty
     */
    public static String generateEntityName(String entityClassName, final StudioProject studioProject) {
        // A null or empty namespace or class name gives "" rather than a partial name such as
        // "$Order".
        String namespace = studioProject.getNamespace();
        if (Strings.isNullOrEmpty(namespace) || Strings.isNullOrEmpty(entityClassName))
            return "";

        final Project project = studioProject.getProject();

        // The underscore separator needs both platform 7.0+ and the project setting; any other
        // case uses '$'.
        final ProjectState projectState = PluginProjectConfig.getInstance(project).getState();
        final int separatorChar;
        if (PlatformVersion.platform_7_0_plus(project) && projectState.isGenerateEntityNameWithUnderscore) {
            separatorChar = '_';
        } else {
            separatorChar = '$';
        }
        // The cast to char is required: without it the int code of the separator would be appended
        // as digits. Namespace "demo" and class "Order" give "demo$Order" or "demo_Order".
        String entityName = namespace + (char) separatorChar + entityClassName;

        // Each suffix is added to the base name, not to the last candidate. If "demo$Order" and
        // "demo$Order_1" both belong to other classes, the loop yields "demo$Order_2", never
        // "demo$Order_1_2".
        String generatedEntityName = entityName;
        int prefix = 1;
        // A name already held by an entity with the same class name counts as free, so generating
        // again for an existing class returns its current name.
        while (entityNameNotUnique(studioProject, generatedEntityName, entityClassName)) {
            generatedEntityName = entityName + "_" + prefix;
            prefix++;
        }
        return generatedEntityName;
    }

    /**
     * {@link EntityDesignHelper#generateEntityName(String, StudioProject)}
     *
     * @param studioProject   - {@link StudioProject}
     * @param generatedName:  generated name for class
     * @param entityClassName-entity name {@link StudioProject#getEntityByName(String)}
     * @return true if non-unique, false otherwise
     */
    private static boolean entityNameNotUnique(StudioProject studioProject, String generatedName, String entityClassName) {
        // The lookup is by entity name. A hit with a different class name is a clash, while a hit
        // with the same class name is taken as the entity being named.
        Entity foundEntity = studioProject.getEntityByName(generatedName);
        return foundEntity != null && !Objects.equals(foundEntity.getClassName(), entityClassName);
    }

    /**
     * Checks whether a default discriminator column has to be created for the entity.
     *
     * @param entity - {@link Entity}
     * @param btw    - base projects to check for child entities
     * @return false if the entity has a discriminator column, a parent with table or a base project child,
     * true otherwise
     */
    public static boolean defaultDiscriminatorToCreate(Entity entity, List<BaseProjectLightWrapper> btw) {
        // An explicitly named discriminator column means there is nothing to create.
        if (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())) {
            return false;
        }

        // An ancestor at any depth with a non-blank table answers false, so only an entity with no
        // table-owning ancestor can get a default discriminator.
        Entity currEntity = entity.getParent();

        while (currEntity != null) {
            if (StringUtils.isNotBlank(currEntity.getTable())) {
                return false;
            }
            currEntity = currEntity.getParent();
        }

        // Base projects that generate their own DDL scripts are skipped. In the rest, a BaseEntity
        // whose direct parent equals this entity answers false.
        for (BaseProjectLightWrapper baseProjectLightWrapper : btw) {
            if (baseProjectLightWrapper.isGenerateDdlScripts()) continue;
            for (Entity currBaseEntity : baseProjectLightWrapper.getEntities()) {
                if (entity.equals(currBaseEntity.getParent()) && currBaseEntity instanceof BaseEntity) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks whether some project entity directly extends the given entity
     * and is neither a meta class nor a mapped superclass
     *
     * @param entity - {@link Entity}
     * @return true if such a child exists, false otherwise
     */
    public static boolean existPersistentChild(Entity entity, Project project) {
        // A project entity class counts when it is not the entity itself, has neither the
        // meta-class nor the MappedSuperclass annotation, and its direct superclass has the
        // entity's FQN. Each check runs inside ReadAction.compute because it reads PSI.
        Collection<PsiClass> entities = EntitySearch.getInstance(project).getProjectEntities();
        return entities.stream().anyMatch(pc -> ReadAction.compute(
                () -> (!Objects.equals(entity.getFqn(), pc.getQualifiedName()))
                        && AnnotationUtil.findAnnotation(pc,
                        "com.telsaria.chile.core.annotations.MetaClass", "javax.persistence.MappedSuperclass") == null
                        && pc.getSuperClass() != null && Objects.equals(entity.getFqn(), pc.getSuperClass().getQualifiedName())));
    }

    /*
     * Adds overridden equals() and hashCode() methods
     */
    public static void addEqualsAndHasCodeMethods(Entity entity) {
        // Only method descriptors are built: name, @Override, public modifier, and for equals one
        // Object parameter named "o". No body is set, and hashCode alone gets a return type,
        // "int".
        Method equalsM = new Method();
        equalsM.setName("equals");
        LinkedHashSet<String> annotations = new LinkedHashSet<>();
        annotations.add("Override");
        equalsM.setAnnotations(annotations);
        equalsM.setModifiers("public");
        equalsM.setSignature(new String[]{"Object"});
        equalsM.setParamNames(new String[]{"o"});

        // Each call appends both methods again, so a second call leaves duplicate equals and
        // hashCode entries.
        entity.getMethods().add(equalsM);

        final Method hashCodeM = new Method();
        hashCodeM.setName("hashCode");
        final LinkedHashSet<String> hashCodeAnnotations = new LinkedHashSet<>();
        hashCodeAnnotations.add("Override");
        hashCodeM.setAnnotations(hashCodeAnnotations);
        hashCodeM.setModifiers("public");
        hashCodeM.setType("int");

        entity.getMethods().add(hashCodeM);
    }

    /**
     * Find first persistent ancestor with set {@link InheritanceType}
     *
     * @param entity - {@link Entity}
     * @return {@link Entity}
     */
    @Nullable
    public static Entity getParentWithStrategy(Entity entity) {
        // Climbs persistent parents, skipping those with no explicit inheritance type, and returns
        // the first that has one, or null. The entity itself is never the result, because the
        // first step already moves to its persistent parent. Chain C -> B(no type) -> A(JOINED)
        // returns A.
        if (entity == null) {
            return null;
        }
        // getPersistentParent skips non-persistent ancestors such as mapped superclasses, so they
        // never supply a strategy here.
        entity = getPersistentParent(entity);

        return entity != null
                && entity.getInheritanceType() == null
                ? getParentWithStrategy(entity)
                : entity;
    }

    /**
     * Adds the name of every project entity whose id has the embeddable entity's type
     *
     * @param entity  - embeddable {@link Entity}
     * @param project to search for
     * @return list of the ref names
     */
    public static List<String> usingAsPrimaryKeyEntities(Entity entity,
                                                         Project project) {

        // A non-embeddable entity always gives an empty list. Otherwise each project entity's id
        // field type is resolved to a class and compared by FQN, and matching entities are added
        // by qualified name.
        List<String> embeddableLinks = new ArrayList<>();
        if (entity.isEmbeddable()) {
            for (PsiClass psi : EntitySearch.getInstance(project).getProjectEntities()) {
                PsiField idAttribute = MetadataUtil.findIdAttribute(psi);
                if (idAttribute != null) {
                    PsiClass persistentField = PsiUtil.resolveClassInClassTypeOnly(idAttribute.getType());
                    if (MetadataUtil.isEntity(persistentField)) {
                        if (Objects.equals(persistentField.getQualifiedName(), entity.getFqn())) {
                            embeddableLinks.add(psi.getQualifiedName());
                        }
                    }

                }
            }
        }
        return embeddableLinks;
    }

    /**
     * The names are tried in the order of the constant. The pattern is set only when an attribute
     * is found, so an entity with none of these names keeps its current pattern.
     */
    public static void setDefaultInstanceName(@NotNull EntityModel entity) {
        StreamEx.of(TYPICAL_INSTANCE_NAME_FIELDS)
                .map(it -> entity.getAttributeEx(it, true))
                .findFirst(Objects::nonNull)
                .ifPresent(attribute ->
                        entity.setNamePattern(generateDefaultInstanceName(attribute)));

    }

    /**
     * Checks whether the attribute name equals one of {@link EntityDesignHelper#TYPICAL_INSTANCE_NAME_FIELDS} ignoring case
     */
    public static boolean attributeIsPossibleDefaultInstanceName(@NotNull EntityAttribute attribute) {
        return attributeIsPossibleDefaultInstanceName(attribute.getName());
    }

    public static boolean attributeIsPossibleDefaultInstanceName(@NotNull String attributeName) {
        // The match ignores case, so "Name" and "FIRSTNAME" both qualify.
        return StreamEx.of(TYPICAL_INSTANCE_NAME_FIELDS)
                .anyMatch(it -> StringUtils.equalsIgnoreCase(it, attributeName));
    }

    @Nullable
    public static String generateDefaultInstanceName(@NotNull EntityAttribute attribute) {
        return  generateDefaultInstanceName(attribute.getName());
    }

    @Nullable
    public static String generateDefaultInstanceName(@NotNull String attributeName) {
        // The attribute name keeps its own case in the result: "Title" gives "%s|Title", while
        // "code" gives null.
        return attributeIsPossibleDefaultInstanceName(attributeName)
            ? String.format(INSTANCE_NAME_TEMPLATE, attributeName)
            : null;
    }

    /**
     * An empty pattern is left as is. Positions are counted only over names that resolve to
     * attributes, searching parents too, so a name in the pattern that no longer resolves does not
     * take a placeholder slot.
     */
    public static void removeAttributeFromNamePattern(EntityModel entity, final String removingName) {
        if (Strings.isNullOrEmpty(entity.getNamePattern())) {
            return;
        }
        // The list built here is handed to the string overload below, which removes the name from
        // it.
        List<String> patternAttrNames = getNamePatternAttributes(entity, true).stream()
                .map(EntityAttribute::getName)
                .collect(Collectors.toList());

        String namePattern = removeAttributeFromNamePattern(entity.getNamePattern(), patternAttrNames, removingName);
        entity.setNamePattern(namePattern);
    }

    /**
     * As above, with the designer's new attributes, not saved yet, also resolving the pattern's
     * attribute names.
     */
    public static void removeAttributeFromNamePattern(EntityModel entity, Collection<EntityAttribute> newAttributes,
                                                      final String removingName) {
        // Same flow as the overload above, but names are also resolved against attributes added in
        // the designer and not saved yet.
        if (Strings.isNullOrEmpty(entity.getNamePattern())) {
            return;
        }
        List<String> patternAttrNames = getNamePatternAttributes(entity, newAttributes, true).stream()
                .map(EntityAttribute::getName)
                .collect(Collectors.toList());
        entity.setNamePattern(removeAttributeFromNamePattern(entity.getNamePattern(), patternAttrNames, removingName));
    }

    public static String removeAttributeFromNamePattern(String namePattern, List<String> patternAttrNames, String removingName) {
        // The name's index in the list chooses which "%s" placeholder goes: index 0 removes the
        // first, index 1 the second. A name missing from the list returns the pattern unchanged.
        int removingNameIndex = patternAttrNames.indexOf(removingName);

        if (removingNameIndex == -1) {
            return namePattern;
        }
        // Only a pattern with exactly one bar is rewritten. split drops trailing empty strings, so
        // "%s|" yields a single token and is returned unchanged, like any pattern with more bars.
        final String[] tokens = namePattern.split("\\|");
        if (tokens.length == 2) {
            String namePatternFirstPart = removeNthOccurrence(tokens[0], removingNameIndex);
            // The caller's list is changed in place, and only the first occurrence of the name is
            // removed.
            patternAttrNames.remove(removingName);
            String namePatternSecondPart = Joiner.on(",").join(patternAttrNames);
            // Pattern "%s %s|name,code" without "code" becomes "%s|name". Removing the last
            // attribute empties both parts, and then null is returned instead of "|".
            boolean empty = Strings.isNullOrEmpty(namePatternFirstPart) && Strings.isNullOrEmpty(namePatternSecondPart);

            return empty
                    ? null
                    : Strings.nullToEmpty(namePatternFirstPart)
                    + '|' +
                    Strings.nullToEmpty(namePatternSecondPart);
        }
        return namePattern;
    }

    /**
     * n is zero-based. With fewer than n+1 occurrences the content comes back unchanged and
     * untrimmed. Otherwise only the two placeholder characters are deleted, and the result is
     * trimmed.
     */
    private static String removeNthOccurrence(String content, int n) {
        String find = "%s";
        int index = -1;
        // Each search starts one past the previous hit, so a loop of n+1 searches lands on the
        // (n+1)th "%s". For "%s %s" and n=1 the hits are 0 and then 3.
        for (int i = 0; i <= n; i++) {
            index = content.indexOf(find, index + 1);
            if (index < 0) {
                break;
            }
        }
        if (index < 0) {
            return content;
        }
        StringBuilder b = new StringBuilder(content);
        b.delete(index, index + find.length());
        // trim removes only outer spaces: "%s - %s" with n=1 becomes "%s -", because inner
        // separator text is kept.
        return b.toString().trim();
    }

    /**
     * Only the text after the first bar is read, so a pattern without a bar yields an empty list.
     * Each name is looked up on the entity first, then among inherited attributes, nearest parent
     * first. Names that resolve to nothing are skipped.
     */
    public static List<EntityAttribute> getNamePatternAttributes(Entity entity, boolean withParents) {
        List<EntityAttribute> instanceAttributes = new ArrayList<>();
        String namePattern = entity.getNamePattern();
        // With no own pattern, withParents makes the nearest ancestor that has a pattern decide,
        // since the recursion passes true. With withParents false the result is empty.
        if (Strings.isNullOrEmpty(namePattern)) {
            Entity parent = entity.getParent();
            if (parent != null && withParents) {
                return getNamePatternAttributes(parent, true);
            }
            return instanceAttributes;
        }
        // splitPreserveAllTokens keeps empty entries, so "a,,b" yields "a", "" and "b". The empty
        // name usually resolves to no attribute and is dropped in the loop.
        String attrListPart = StringUtils.substringAfter(namePattern, "|");
        //preserve empty members
        String[] instanceAttrNames = StringUtils.splitPreserveAllTokens(attrListPart, ",");

        // Computed once before the loop, because getInheritedAttributes walks and copies the whole
        // parent chain on every call.
        Collection<EntityAttribute> allAttributes = getInheritedAttributes(entity);

        for (String instanceAttrName : instanceAttrNames) {
            // The entity's own attribute wins over an inherited one with the same name.
            EntityAttribute entityAttribute = entity.getAttribute(instanceAttrName);
            if (entityAttribute == null) {
                for (EntityAttribute attribute : allAttributes) {
                    if (instanceAttrName.equals(attribute.getName())) {
                        entityAttribute = attribute;
                        break;
                    }
                }
            }
            if (entityAttribute != null) {
                instanceAttributes.add(entityAttribute);
            }
        }
        return instanceAttributes;
    }

    /**
     * As above, but a name that the entity does not hold yet is also looked up among
     * newAttributes, the attributes added in the designer and not saved yet.
     */
    public static List<EntityAttribute> getNamePatternAttributes(Entity entity, Collection<EntityAttribute> newAttributes, boolean withParents) {
        // An entity without its own pattern falls back to the overload above, where unsaved
        // attributes are not consulted.
        String namePattern = entity.getNamePattern();
        if (Strings.isNullOrEmpty(namePattern)) {
            return getNamePatternAttributes(entity, withParents);
        }
        List<EntityAttribute> instanceAttributes = new ArrayList<>();
        Collection<EntityAttribute> inheritedAttributes = getInheritedAttributes(entity);
        for (String name : StringUtils.splitPreserveAllTokens(StringUtils.substringAfter(namePattern, "|"), ",")) {
            EntityAttribute entityAttribute = entity.getAttribute(name);
            if (entityAttribute == null) {
                // Unsaved attributes are searched before inherited ones, so a new attribute
                // shadows an inherited one with the same name.
                entityAttribute = Stream.concat(newAttributes.stream(), inheritedAttributes.stream())
                        .filter(attribute -> name.equals(attribute.getName()))
                        .findFirst().orElse(null);
            }
            if (entityAttribute != null) {
                instanceAttributes.add(entityAttribute);
            }
        }
        return instanceAttributes;
    }

    /**
     * Generates column name in format:
     * <ul>
     * <li>for {@link MappingType#DATATYPE} and {@link MappingType#ENUM}:
     * {attr_name}
     * </li>
     * <li>
     * for single-valued {@link MappingType#COMPOSITION} and {@link MappingType#ASSOCIATION},
     * except the non-owning side of one-to-one:
     * {attr_name}_{ref id name in upper case}
     * </li>
     * </ul>
     * Reserved keywords get a trailing underscore.
     *
     * @param attr - {@link EntityAttribute}
     * @return {@link String}
     */
    @Nullable
    public static String generateAttributeColumnName(EntityAttribute attr) {
        // Delegates with the attribute's own name, mapping type, cardinality, type and owner flag.
        return generateAttributeColumnName(attr.getName(), attr.getMappingType(), attr.getCardinality(), attr.getType(), attr.isOwner());
    }

    /**
     * Generates column name in format:
     * <ul>
     * <li>for {@link MappingType#DATATYPE} and {@link MappingType#ENUM}:
     * {attr_name}
     * </li>
     * <li>
     * for single-valued {@link MappingType#COMPOSITION} and {@link MappingType#ASSOCIATION},
     * except the non-owning side of one-to-one:
     * {attr_name}_{ref id name in upper case}
     * </li>
     * </ul>
     * Reserved keywords get a trailing underscore.
     *
     * @return {@link String}
     */
    @Nullable
    public static String generateAttributeColumnName(String attrName, MappingType mappingType, EntityAttribute.Cardinality cardinality, Datatype type, boolean isOwner) {
        return generateAttributeColumnName(attrName, mappingType, cardinality, type, isOwner, EntityDesignHelper::toUnderscore);
    }

    /**
     * The name of column, with the attribute name only upper-cased
     * @param attrName - The name of the attribute
     * @param mappingType -  The type of attribute mapping
     * @param cardinality - The attribute associated cardinality
     * @param type - The attribute datatype
     * @param isOwner - Inverse or own side
     * @return the generated column name
     */
    @Nullable
    public static String generateAttributeColumnNameWithoutUnderscore(String attrName, MappingType mappingType, EntityAttribute.Cardinality cardinality, Datatype type, boolean isOwner) {
        // Upper-cases the name without inserting underscores: "firstName" gives "FIRSTNAME" here
        // and "FIRST_NAME" through the toUnderscore overload.
        return generateAttributeColumnName(attrName, mappingType, cardinality, type, isOwner, String::toUpperCase);
    }

    /**
     * A null name or mapping type, collection cardinality, null cardinality, or any mapping type
     * other than DATATYPE, ENUM, COMPOSITION and ASSOCIATION all give null. For example, an
     * EMBEDDED attribute gets no column from this method.
     */
    private static String generateAttributeColumnName(String attrName, MappingType mappingType, EntityAttribute.Cardinality cardinality, Datatype type, boolean isOwner, Function<String, String> underscore) {
        if (attrName == null || mappingType == null) {
            return null;
        }
        String prefix = null;
        final String newPrefix = underscore.apply(attrName);
        // Datatype and enum attributes use the converted name alone: "firstName" gives
        // "FIRST_NAME".
        if (mappingType == MappingType.DATATYPE || mappingType == MappingType.ENUM) {
            prefix = newPrefix;
        } else if (mappingType == MappingType.COMPOSITION || mappingType == MappingType.ASSOCIATION) {
            // Only single-valued references reach this branch. A MANY_TO_ONE "customer" to an
            // entity with a non-string id gives "CUSTOMER_ID".
            if (cardinality != null && !cardinality.isMany()) {
                if (cardinality == Cardinality.ONE_TO_ONE && !isOwner) {
                    // the non-owning side of one-to-one has no column
                } else {
                    String suffix = "ID";
                    // The suffix stays "ID" when the type is not an Entity, when its id type is
                    // neither STRING nor EMBEDDED, or when a STRING id attribute cannot be found.
                    // With a STRING id attribute named "code", "customer" gives "CUSTOMER_CODE".
                    if (type instanceof Entity) {
                        Entity entity = (Entity) type;
                        final IdType idType = IdTypeHelper.getIdType(entity);
                        if (idType == IdType.STRING) {
                            final EntityAttribute idAttributeOrNull = getIdAttributeOrNull(entity);
                            if (idAttributeOrNull != null) {
                                suffix = idAttributeOrNull.getName().toUpperCase();
                            }
                        } else if (idType == IdType.EMBEDDED) {
                            // references to entities with embedded id get no column
                            return null;
                        }
                    }
                    // An empty converted name gives an empty prefix rather than null, so an empty
                    // string can be returned.
                    prefix = Strings.isNullOrEmpty(newPrefix) ? "" : newPrefix + "_" + suffix;
                }
            }
        }
        if (prefix != null) {
            // DbManager reports a reserved keyword and a trailing underscore is appended: if
            // "ORDER" is reserved, the column becomes "ORDER_".
            return DbManager.isReservedKeyword(prefix, null) ? prefix + "_" : prefix;
        }
        return null;
    }

    /**
     * Get base entity
     *
     * @param studioProject - {@link StudioProject}
     * @return {@link Entity} found in {@link StudioProject#allBaseProjects()}
     */
    public static Entity getDefaultSuperclassEntity(StudioProject studioProject) {
        // Looked up by a fixed FQN in the base projects. Throws IllegalStateException when no base
        // project has it.
        return getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.StandardEntity");
    }
    public static Entity getDefaultEmbeddableEntity(StudioProject studioProject) {
        return getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.EmbeddableEntity");
    }


    /**
     * @param entity - {@link Entity}
     * @return true if the entity is one of:
     * <ul>
     *  <li>{@link Entity#isPersistentEntity}</li>
     *  <li>{@link Entity#isEmbeddable}</li>
     *  <li>{@link Entity#isMappedSuperclass}</li>
     * </ul>
     */
    public static boolean isPersistent(Entity entity) {
        return entity.isPersistentEntity() || entity.isEmbeddable() || entity.isMappedSuperclass();
    }


    public static boolean isEntityOfMainDataStore(Entity entity) {
        // An entity without a data store belongs to the main store. Otherwise only a store named
        // "_MAIN_" counts.
        return entity.getDataStore() == null || "_MAIN_".equals(entity.getDataStore().getName());
    }

    /**
     * Get base entity {@link Entity}
     *
     * @param studioProject - {@link StudioProject}
     * @return {@link Entity} found in {@link StudioProject#allBaseProjects()}
     */
    public static Entity getDefaultBaseProjectEntity(StudioProject studioProject, String defaultEntity) {
        // Base projects are searched in allBaseProjects order and the first hit wins. The method
        // never returns null.
        for (BaseProject project : studioProject.allBaseProjects()) {
            BaseEntity baseEntity = project.getEntity(defaultEntity);
            if (baseEntity != null) {
                return baseEntity;
            }
        }
        throw new IllegalStateException("Can not find entity " + defaultEntity +
                ". It can happen if application components are not loaded properly.");
    }

    /**
     * Converts camel case format ( abcdEfg) into underscored uppercased ( ABCD_EFG )
     */

    public static String toUnderscore(final String string) {
        // Upper-case letters keep their case and may get an underscore in front; every other
        // character is upper-cased, and digits are unchanged. "firstName" gives "FIRST_NAME",
        // "URLValue" gives "URL_VALUE", and "userURL" gives "USER_URL".
        final char[] cArr = string.toCharArray();
        final int length = cArr.length;
        final StringBuilder res = new StringBuilder();

        for (int index = 0; index < length; index++) {
            final char aChar = cArr[index];
            // The underscore goes in before the capital letter, so it sits between the previous
            // word and this one.
            if (Character.isUpperCase(aChar)) {
                appendUnderscore(cArr, length, res, index);
                res.append(aChar);
            } else {
                res.append(Character.toUpperCase(aChar));
            }
        }
        return res.toString();
    }

    /**
     * No underscore at position 0 or right after an existing '_', so "my_Field" gives "MY_FIELD"
     * with one underscore. Otherwise one is added when the previous character is lower case, or
     * when the next character is lower case; the next-character rule splits an acronym from a
     * following word, as V in "URLValue".
     */
    private static void appendUnderscore(final char[] cArr, final int length, final StringBuilder res, final int index) {
        if (index == 0) {
            return;
        }
        if (cArr[index - 1] == '_') {
            return;
        }
        if (Character.isLowerCase(cArr[index - 1]) || (index != length - 1 && Character.isLowerCase(cArr[index + 1]))) {
            res.append("_");
        }
    }

    /**
     * Parent attributes come first, then the grandparent's, and so on. The entity's own attributes
     * are not included. A null entity or one without a parent gives an immutable empty list, and
     * every other call returns a new list.
     */
    public static Collection<EntityAttribute> getInheritedAttributes(Entity entity) {
        if (entity != null && entity.getParent() != null) {
            entity = entity.getParent();
            Collection<EntityAttribute> attributes = new ArrayList<>(entity.getAttributes());
            attributes.addAll(getInheritedAttributes(entity));
            return attributes;
        } else {
            return Collections.emptyList();
        }
    }

    @Nullable
    public static EntityAttribute getIdAttributeOrNull(@NotNull Entity entity) {
        // Own attributes are searched before inherited ones, skipping null elements, so an own id
        // attribute hides any inherited one.
        EntityAttribute id = Iterables.find(entity.getAttributes(), attribute -> attribute != null && attribute.isId(), null);
        if (id == null)
            id = Iterables.find(entity.getInheritedAttributes(), attribute -> attribute != null && attribute.isId(), null);
        return id;
    }

    @Nullable
    public static PsiMethod getIdGetter(@NotNull EntityPsi entityPsi) {
        // getAllMethods includes inherited methods. The first method named "getId" is taken
        // whatever its parameters, in the order PSI returns them.
        return StreamEx.of(entityPsi.getPsiClass().getAllMethods()).findFirst(it -> it.getName().equals("getId")).orElse(null);
    }

    @Nullable
    public static PsiType getIdType(@NotNull EntityPsi entityPsi) {
        // The getter's return type is resolved in the context of the entity class. If getId() is
        // declared in a generic superclass as returning a type parameter T and the entity binds T
        // to Long, the result is Long rather than T.
        PsiMethod idGetter = getIdGetter(entityPsi);
        log.debug("[8217] idGetter: " + idGetter);
        if (idGetter != null) {
            // The entity's own generic substitutor is the starting point for mapping type
            // parameters.
            PsiSubstitutor substitutor = PsiTypesUtil.getClassType(entityPsi.getPsiClass()).resolveGenerics().getSubstitutor();
            PsiClass getterMethodClass = idGetter.getContainingClass();
            log.debug("[8217] getterMethodClass: " + getterMethodClass);
            if (getterMethodClass != null) {
                // The substitutor is carried from the entity up to the class that declares the
                // getter. Without this step the type parameter of that class would stay
                // unresolved.
                substitutor = TypeConversionUtil.getSuperClassSubstitutor(getterMethodClass, entityPsi.getPsiClass(), substitutor);
                log.debug("[8217] idGetter.getReturnType(): " + idGetter.getReturnType());
                return substitutor.substitute(idGetter.getReturnType());
            }
        }
        log.debug("[8217] getIdType - nothing was found return null ");
        return null;
    }

    @NotNull
    public static EntityAttribute getIdAttribute(@NotNull Entity entity) {
        // Unlike getIdAttributeOrNull, an entity without an id attribute fails here with a
        // SilentException naming the entity FQN.
        EntityAttribute attribute = getIdAttributeOrNull(entity);
        if (attribute != null) return attribute;
        throw new SilentException(String.format("Entity %s has no attribute applicable for table id column", entity.getFqn()));
    }

    /**
     * Gathers the entity's self-references: attributes, inherited ones included through
     * getAllAttributes, whose type is the entity itself or any of its ancestors, compared by FQN.
     */
    public static List<EntityAttribute> getItselfAttributes(Entity entity) {
        List<String> entityFqns = new ArrayList<>();
        entityFqns.add(entity.getFqn());

        Entity parent = entity.getParent();

        while (parent != null) {
            entityFqns.add(parent.getFqn());
            parent = parent.getParent();
        }

        List<EntityAttribute> itselfAttributes = new ArrayList<>();

        // getAllAttributes reaches attributes declared by parents too, so a parent's reference to
        // its own type also counts.
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (entityFqns.contains(attribute.getType().getFqn())) {
                itselfAttributes.add(attribute);
            }
        }
        return itselfAttributes;
    }

    /**
     * Project entities whose direct parent is the given entity (matched by FQN).
     */
    public static List<Entity> getChildEntities(StudioProject studioProject, Entity entity) {
        // Only direct children in studioProject.getEntities() are returned. Grandchildren need
        // getAllChildEntities.
        List<Entity> result = new ArrayList<>();
        for (Entity projectEntity : studioProject.getEntities()) {
            Entity parent = projectEntity.getParent();
            if (parent != null && Objects.equals(entity.getFqn(), parent.getFqn())) {
                result.add(projectEntity);
            }
        }
        return result;
    }

    @Nullable
    public static Entity getPersistentParent(Entity entity) {
        // The entity itself is never returned. Non-persistent ancestors, such as mapped
        // superclasses, are skipped until a persistent one is found or the chain ends with null.
        Entity persistentParent = entity.getParent();
        if (persistentParent == null) {
            return null;
        }
        return persistentParent.isPersistentEntity()
                ? persistentParent
                : getPersistentParent(persistentParent);
    }

    @Contract(pure = true)
    @NotNull
    public static InheritanceType getInheritanceType(Entity entity) {
        // Starts with the entity itself and climbs through every ancestor, persistent or not,
        // returning the first explicit type. A chain without any type defaults to SINGLE_TABLE, so
        // the result is never null.
        InheritanceType inheritanceType = entity.getInheritanceType();
        if (inheritanceType != null) {
            return inheritanceType;
        } else {
            Entity parent = entity.getParent();
            if (parent != null) {
                return getInheritanceType(parent);
            } else {
                return InheritanceType.SINGLE_TABLE;
            }
        }
    }

    /**
     * Creates table name in format "{@code NS_ENTITY_NAME}".
     *
     * @return unique table name, or empty string if namespace or class name is empty
     */
    public static String generateTableName(String entityClassName, final StudioProject studioProject) {
        // Namespace "demo" and class "OrderLine" give "DEMO_ORDER_LINE". Reserved keywords get a
        // trailing underscore.
        String namespace = studioProject.getNamespace();
        if (Strings.isNullOrEmpty(namespace) || Strings.isNullOrEmpty(entityClassName))
            return "";
        // Both parts go through toUnderscore, so camel case in the namespace is split as well.
        String tableName = toUnderscore(namespace) + "_" + toUnderscore(entityClassName);
        // The reserved-keyword underscore applies only to the first candidate. Numbered candidates
        // start from the base name, giving "DEMO_ORDER_1" and not "DEMO_ORDER__1".
        String generatedTableName = DbManager.isReservedKeyword(tableName, studioProject) ? tableName + "_" : tableName;
        int prefix = 1;
        // Suffixes count up from 1 until no other entity class uses the name.
        while (tableNameNotUnique(studioProject, generatedTableName, entityClassName)) {
            generatedTableName = tableName + "_" + prefix;
            prefix++;
        }
        return generatedTableName;
    }

    /**
     * Checks whether another entity already uses the table name
     *
     * @param studioProject   - {@link StudioProject}
     * @param entityTable     - table name to check
     * @param entityClassName - class name of the entity being created
     * @return true if non-unique, false otherwise
     */
    private static boolean tableNameNotUnique(StudioProject studioProject, String entityTable, String entityClassName) {
        // The search uses allScope, so entities in libraries as well as project sources can block
        // a table name.
        Project project = studioProject.getProject();
        GlobalSearchScope rootsScope = GlobalSearchScope.allScope(project);
        EntitySearch entitySearch = EntitySearch.getInstance(project);
        // Classes with the same simple name as the new entity are ignored, so generating again for
        // an existing class can return its own table.
        return MetadataUtil.ra((Computable<Boolean>) () -> entitySearch.getEntities(rootsScope).stream()
                .anyMatch(it -> !Objects.equals(it.getName(), entityClassName) && Objects.equals(MetadataUtil.getTable(it), entityTable)));
    }

    @Nullable
    public static Entity getHierarchyRoot(Entity entity) {
        // Climbs while parents are persistent, so the topmost persistent ancestor in an unbroken
        // run is the root, or the entity itself. A null entity gives null.
        if (entity == null) return null;
        Entity rootEntity = entity;
        Entity parent = entity.getParent();
        // Stops at the first parent that is missing or not persistent. parent is then either null
        // or that non-persistent ancestor.
        do {
            if (parent != null && parent.isPersistentEntity()) {
                rootEntity = parent;
                parent = parent.getParent();
            } else
                break;
        } while (true);
        // When the run stops at a mapped superclass with a persistent ancestor above it, the
        // search continues from there. For D -> C -> M(mapped superclass) -> A, the result is A;
        // without A it would be C.
        if (parent != null && parent.isMappedSuperclass()) {
            //check is persistent parent of mapperSuperclass exist
            if (!hasPersistentAncestor(parent)) {
                return rootEntity;
            }
            return getHierarchyRoot(parent);
        }
        return rootEntity;
    }

    /**
     * Checks only strict ancestors, never e itself, at any depth.
     */
    private static boolean hasPersistentAncestor(Entity e) {
        e = e.getParent();
        while (e != null) {
            if (e.isPersistentEntity())
                return true;
            e = e.getParent();
        }
        return false;
    }

    @Nullable
    public static EntityAttribute getInverseAttribute(Entity sourceEntity, Entity inverseEntity, String mappedBy) {
        // Returns the first own attribute of sourceEntity whose type has inverseEntity's FQN and
        // whose mappedBy equals the given name. mappedBy must be non-null, since equals is called
        // on it.
        for (EntityAttribute a : sourceEntity.getAttributes()) {
            Datatype attrType = a.getType();
            if (inverseEntity.getFqn().equals(attrType.getFqn()) && mappedBy.equals(a.getMappedBy()))
                return a;
        }
        return null;
    }

    @Nullable
    public static EntityAttribute getRelatedAttr(Entity entity, EntityAttribute attr, EntityAttribute.Cardinality cardinality) {
        // Searches the attributes of attr's target entity that refer back to entity. The given
        // cardinality is compared with those attributes, not with attr.
        Datatype attrType = attr.getType();
        if (!(attrType instanceof Entity))
            return null;

        for (EntityAttribute a : ((Entity) attrType).getAttributes()) {
            Datatype aType = a.getType();
            if (entity.getFqn().equals(aType.getFqn()) && a.getCardinality() == cardinality) {
                // For any cardinality but MANY_TO_MANY, the first back-reference with that
                // cardinality is returned without checking ownership or mappedBy.
                if (cardinality != EntityAttribute.Cardinality.MANY_TO_MANY)
                    return a;

                // For many-to-many the owner flags and join tables of both sides decide which
                // back-reference pairs with attr.
                boolean owner = attr.isOwner();
                boolean inverseOwner = a.isOwner();
                JoinTable joinTable = attr.getJoinTable();
                JoinTable inverseJoinTable = a.getJoinTable();
                // Java binds && tighter than ||, so three alternatives are tested. First, both
                // sides own and their join table names are equal. Second, either the other side
                // alone owns or both own with attr's join table empty, and in both cases the other
                // attribute is named by attr's mappedBy. Third, only attr owns and the other
                // side's mappedBy names attr.
                if ((inverseOwner && owner && Objects.equals(inverseJoinTable.getName(), joinTable.getName())) ||
                        ((inverseOwner && !owner) || (owner && joinTable.isEmpty() && inverseOwner)) &&
                                Objects.equals(a.getName(), attr.getMappedBy()) ||
                        (!inverseOwner && owner && Objects.equals(a.getMappedBy(), attr.getName())))
                    return a;
            }
        }
        return null;
    }

    /**
     * Namespace "demo", owner Order and inverse Product give "DEMO_ORDER_PRODUCT_LINK". Unlike
     * generateTableName, no uniqueness loop runs.
     */
    public static String generateJoinTableName(Entity owner, Entity inverse, StudioProject studioProject) {
        String namespace = studioProject.getNamespace();
        String ownerClassName = owner.getClassName();
        String inverseClassName = inverse.getClassName();

        if (Strings.isNullOrEmpty(namespace) || Strings.isNullOrEmpty(ownerClassName) || Strings.isNullOrEmpty(inverseClassName)) {
            return "";
        }

        // Each part goes through toUnderscore, so "OrderLine" contributes "ORDER_LINE".
        String tableName = String.format("%s_%s_%s_LINK",
                toUnderscore(namespace),
                toUnderscore(ownerClassName),
                toUnderscore(inverseClassName));

        // A reserved name gets a trailing underscore, as with entity tables.
        return DbManager.isReservedKeyword(tableName, studioProject) ? tableName + "_" : tableName;
    }

    /**
     * A blank table name is never reported. Otherwise the name must start with the namespace and
     * an underscore, ignoring case: with namespace "demo", "Demo_Order" passes and "ORDER" fails.
     */
    public static boolean isTablePrefixInvalid(StudioProject studioProject, String tableName) {
        return !StringUtils.isBlank(tableName)
                && !tableName.toUpperCase().startsWith(studioProject.getNamespace().toUpperCase() + "_");
    }

    /**
     * Receive table name from {@link Entity} or recursively from his ancestors ( parent of parent of parent )
     *
     * @param entity - {@link Entity}
     * @return table name or empty string
     */
    @NotNull
    public static String getTableName(@Nullable Entity entity) {
        // Returns the nearest non-empty table going up the chain, so a single-table child reports
        // its ancestor's table. Without any table the result is "", not null.
        if (entity == null) return "";

        if (!Strings.isNullOrEmpty(entity.getTable())) {
            return entity.getTable();
        }
        return getTableName(entity.getParent());
    }

    public static boolean mustHaveDiscriminator(Entity entity, Project project) {
        // The root and effective inheritance type are derived here and passed to the overload
        // below.
        Entity rootEntity = getHierarchyRoot(entity);
        InheritanceType inheritanceType = getInheritanceType(entity);
        return mustHaveDiscriminator(entity, rootEntity, inheritanceType, project);
    }

    public static boolean mustHaveDiscriminator(Entity entity, Entity rootEntity, InheritanceType inheritanceType, Project project) {
        // Only the hierarchy root, compared by reference, can need a discriminator. JOINED always
        // does. SINGLE_TABLE does when a column name is set or a persistent child exists.
        // TABLE_PER_CLASS never does.
        return rootEntity == entity
                && (inheritanceType == InheritanceType.JOINED
                || inheritanceType == InheritanceType.SINGLE_TABLE
                && (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()) || existPersistentChild(entity, project)));
    }

    /**
     * Returns the inverse delete policy of a reference attribute, or {@code null} if the attribute
     * is not a reference, the referenced entity is soft-deletable, or the policy is CASCADE
     * and the entity is soft-deletable
     */
    @Nullable
    public static DeletePolicy getDeletePolicy(Entity entity, EntityAttribute attr) {
        // The type check must come first, because the casts below assume an Entity type.
        if (!(attr.getType() instanceof Entity))
            return null;
        if (((Entity) attr.getType()).isSoftDeleteEx())
            return null;
        DeletePolicy onDeleteInverseAttribute = attr.getOnDeleteInverse();
        if (entity.isSoftDeleteEx() && onDeleteInverseAttribute == DeletePolicy.CASCADE) {
            return null;
        } else {
            return onDeleteInverseAttribute;
        }
    }

    private static Collection<EntityAttribute> getEmbeddedAttributes(Entity entity) {
        // Only own attributes are filtered. Collections2.filter returns a live filtered view, not
        // a copy.
        return Collections2.filter(entity.getAttributes(), input -> input != null && input.isEmbedded());
    }

    public static Map<String, EntityAttribute> fetchEmbeddedAttributes(Entity entity) {
        // Keys are column names in a case-insensitive map, so a later embedded attribute whose
        // column differs only in case replaces the earlier entry.
        Map<String, EntityAttribute> map = new CaseInsensitiveMap();

        // Each embedded attribute is resolved separately, with its own path starting empty.
        for (EntityAttribute ea : getEmbeddedAttributes(entity)) {
            map.putAll(fetchEmbeddedAttributes(ea));
        }

        return map;
    }

    public static Map<String, EntityAttribute> fetchEmbeddedAttributes(EntityAttribute embeddedAttribute) {
        // Starts with an empty path; resolveEmbeddedAttributes pushes each level onto it.
        return resolveEmbeddedAttributes(embeddedAttribute, new LinkedList<>());
    }

    public static Entity getEmbeddedEntity(EntityAttribute embeddedAttribute) {
        // Throws IllegalArgumentException for a non-embedded attribute and IllegalStateException
        // when its type is not an Entity.
        if (!embeddedAttribute.isEmbedded())
            throw new IllegalArgumentException("Attribute is not embedded: " + embeddedAttribute.getName());
        Datatype entityT = embeddedAttribute.getType();
        if (entityT instanceof Entity) {
            return (Entity) entityT;
        } else {
            throw new IllegalStateException("Cannot find embeddable entity, FQN: " + entityT.getFqn());
        }
    }

    /**
     * path holds the embedded attributes, innermost first. At each level the override key is the
     * dotted name built so far, so the outermost matching override wins, because later levels
     * overwrite. With "home" embedding "address", "city" is checked in address's overrides and
     * "address.city" in home's.
     */
    private static String getAttributeOverride(LinkedList<EntityAttribute> path, EntityAttribute attribute) {
        String overriddenColumn = null;
        String attrName = attribute.getName();
        Iterator<EntityAttribute> iterator = path.iterator();
        while (iterator.hasNext()) {
            EntityAttribute pathAttribute = iterator.next();
            // The key grows as the walk moves outward: "city", then "address.city", then
            // "home.address.city".
            if (pathAttribute.getAttributeOverrides().containsKey(attrName)) {
                overriddenColumn = pathAttribute.getAttributeOverrides().get(attrName);
            }

            // The current level's name is prefixed after the check, so each level sees names
            // relative to itself.
            attrName = pathAttribute.getName() + '.' + attrName;
        }

        return overriddenColumn;
    }

    /**
     * Column names are chosen in this order: an override from an enclosing attribute, the
     * attribute's DDL manipulation column, then a generated column name. The last two are
     * upper-cased, and overrides are kept as written.
     */
    private static Map<String, EntityAttribute> resolveEmbeddedAttributes(EntityAttribute embeddedAttribute, LinkedList<EntityAttribute> path) {
        Map<String, EntityAttribute> attrMap = new LinkedHashMap<>();
        Entity embeddedEntity = getEmbeddedEntity(embeddedAttribute);
        // addFirst keeps the innermost attribute at the head, the order getAttributeOverride
        // expects. The list passed in is changed.
        path.addFirst(embeddedAttribute);
        Iterator<EntityAttribute> iterator = embeddedEntity.getAttributes().iterator();

        while (iterator.hasNext()) {
            EntityAttribute attribute = iterator.next();
            if (attribute.isEmbedded()) {
                // Nested calls get a copy, so one branch's pushes do not leak into its siblings'
                // paths.
                LinkedList<EntityAttribute> copy = new LinkedList<>(path);
                attrMap.putAll(resolveEmbeddedAttributes(attribute, copy));
            } else if (attribute.isPersistent()) {
                // Non-persistent, non-embedded attributes never reach this point and get no
                // column.
                String attributeOverride = getAttributeOverride(path, attribute);
                if (!Strings.isNullOrEmpty(attributeOverride)) {
                    attrMap.put(attributeOverride, attribute);
                } else if (!Strings.isNullOrEmpty(attribute.getDdlManipulationColumn())) {
                    attrMap.put(attribute.getDdlManipulationColumn().toUpperCase(), attribute);
                } else {
                    // Attributes with no derivable column, such as collection references, are
                    // logged at debug level and left out of the map.
                    String defaultColumnName = generateAttributeColumnName(attribute);
                    if (defaultColumnName != null) {
                        attrMap.put(defaultColumnName.toUpperCase(), attribute);
                    } else {
                        log.debug("Studio cannot resolve embedded attribute '" + attribute.getName() + "' of entity '" + embeddedEntity.getClassName() + "'");
                    }
                }
            }
        }

        return attrMap;
    }

    /**
     * Returns own attributes only, or own plus inherited ones when table-per-class makes the
     * entity's table repeat inherited columns. Preconditions fails when no hierarchy root exists.
     */
    public static List<EntityAttribute> getAttributesUseFromTablePerClass(Entity entity) {
        List<EntityAttribute> result = new ArrayList<>();

        // getHierarchyRoot returns the entity itself when no persistent ancestor exists, so the
        // check fails only for a null result.
        Entity root = getHierarchyRoot(entity);
        Preconditions.checkNotNullArgument(root, "Not found root entity for " + entity.getFqn());
        // For A(TABLE_PER_CLASS) -> B(no type), root and strategy parent are both A and B has no
        // own type, so the first alternative selects B's full attribute list.
        Entity withTablePerClassStrategyParent = getParentWithStrategy(entity);
        Entity superparent = getPersistentParent(entity);

        // with table-per-class strategy the table contains inherited attributes too
        if (superparent != null
                && root.getInheritanceType() == TABLE_PER_CLASS
                && root == withTablePerClassStrategyParent && entity.getInheritanceType() == null
                || superparent != null && entity.getInheritanceType() == TABLE_PER_CLASS
                ||
                withTablePerClassStrategyParent != null
                        && root != withTablePerClassStrategyParent
                        && withTablePerClassStrategyParent.getInheritanceType() == TABLE_PER_CLASS) {
            // getAllAttributes includes inherited attributes, matching a table-per-class table
            // that repeats parent columns.
            result = entity.getAllAttributes();
        } else {
            result.addAll(entity.getAttributes());
        }

        return result;
    }

    public static List<? extends Entity> getAllChildEntities(Project project, Entity parent) {
        // The index query returns PSI classes, and each is wrapped in an EntityPsi.
        Collection<PsiClass> extendsOf = EntitySearch.getInstance(project).getChildProjectEntities(parent.getFqn(), true);
        return StreamEx.of(extendsOf)
                .map(EntityPsi::getInstance)
                .toList();
    }

    /**
     * Collects attributes of specified {@code entity} and descendants with {@code SINGLE_TABLE inheritance_type}
     * <p/>
     * This attributes are represents in the table which related to specified {@code entity}
     *
     * @param entities  - All project entities {@link Entity}
     * @param dbEntity  - entity owning the table
     * @return all attributes related with current entity
     */
    public static List<EntityAttribute> getAttributesForTable(Collection<Entity> entities,
                                                              Entity dbEntity) {
        // Gathers everything that maps to dbEntity's table: its own columns, those of single-table
        // descendants, columns from embedded attributes, and attributes of mapped-superclass
        // ancestors. Finally it drops entries that have no column of their own.
        List<EntityAttribute> result = new ArrayList<>();
        // A BaseEntity table owner contributes none of its own attributes, embedded columns or
        // mapped-superclass attributes. Only its single-table descendants add columns.
        boolean isBaseEntity = dbEntity instanceof BaseEntity;
        if (!isBaseEntity) {
            result.addAll(getAttributesUseFromTablePerClass(dbEntity));
        }

        // Descendants are found among the given entities only, not through the PSI index.
        List<Entity> singleTableInheritanceStrategyChild = getChildEntitiesSingleTableStrategy(entities, dbEntity);

        for (Entity entity : singleTableInheritanceStrategyChild) {
            if (entity instanceof BaseEntity) continue;
            result.addAll(entity.getAttributes());
        }

        // Entries from later entities replace earlier ones with the exact same column key. This
        // map is case-sensitive, although each fetched map is not.
        Map<String, EntityAttribute> embeddedAttributes = new LinkedHashMap<>();

        if (!isBaseEntity) {
            embeddedAttributes.putAll(fetchEmbeddedAttributes(dbEntity));
        }
        for (Entity entity : singleTableInheritanceStrategyChild) {
            if (entity instanceof BaseEntity) continue;
            embeddedAttributes.putAll(fetchEmbeddedAttributes(entity));
        }
        for (Map.Entry<String, EntityAttribute> embeddedAttributeEntry : embeddedAttributes.entrySet()) {
            // A copy carries the resolved column, so the embeddable's own attribute keeps its
            // original column.
            EntityAttributeModel attributeWrapper = new EntityAttributeModel();
            attributeWrapper.copyFrom(embeddedAttributeEntry.getValue());
            attributeWrapper.setColumn(embeddedAttributeEntry.getKey());
            result.add(attributeWrapper);
        }


        if (!isBaseEntity) {
            // Mapped-superclass attributes are added last. Their own parent chain is followed only
            // while parents stay mapped superclasses.
            result.addAll(getMappedSuperClassAttributes(dbEntity));
        }

        // Removal runs last, so every source is filtered alike: embedded holders, EMBEDDED
        // mappings, collection-valued attributes and attributes with a null or empty column all
        // go.
        result.removeIf(attribute ->
                attribute.isEmbedded()
                        || attribute.getMappingType() == MappingType.EMBEDDED
                        || attribute.isCardinalityMany()
                        || Strings.isNullOrEmpty(attribute.getColumn()));

        return result;
    }

    /**
     * Collects attributes of the mapped superclass ancestors
     */

    private static List<EntityAttribute> getMappedSuperClassAttributes(Entity currEntity) {
        // Nearest parent first. The walk stops at the first parent that is not a mapped
        // superclass, even when mapped superclasses sit above it.
        List<EntityAttribute> entityAttributes = new ArrayList<>();
        Entity parent = currEntity.getParent();
        if (parent != null && parent.isMappedSuperclass()) {
            entityAttributes.addAll(parent.getAttributes());
            entityAttributes.addAll(getMappedSuperClassAttributes(parent));
        }

        return entityAttributes;
    }

    /**
     * Each entity with an own EMBEDDED attribute of the target's FQN is included once, thanks to
     * the break and the set.
     */
    public static Set<Entity> getEntityForAttributeEmbedded(List<Entity> search, Entity targetEntity) {
        Set<Entity> result = new HashSet<>();

        String fqn = targetEntity.getFqn();

        for (Entity entity : search) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                // Only EMBEDDED mapping counts here. Other attributes typed as the target are
                // ignored.
                if (attribute.getMappingType() == MappingType.EMBEDDED
                        && attribute.getType().getFqn().equals(fqn)) {
                    result.add(entity);
                    break;
                }

            }
        }
        return result;
    }

    /**
     * @param entities - {@link Entity}
     * @param parent   - parent {@link Entity}
     * @return direct children with single table strategy and all their descendants
     */
    public static List<Entity> getChildEntitiesSingleTableStrategy(Collection<Entity> entities,
                                                                   Entity parent) {
        // Direct children are matched by parent FQN and must have an effective SINGLE_TABLE type,
        // which getInheritanceType may take from an ancestor. Their descendants are then added
        // whatever their own strategy.
        List<Entity> childEntities = new ArrayList<>();
        for (final Entity child : entities) {
            boolean parentCriteria = Objects.equals(parent.getFqn(), child.getParentFqn());
            // With no explicit type anywhere in the child's chain, getInheritanceType defaults to
            // SINGLE_TABLE, so such children are included.
            boolean inheritanceCriteria = getInheritanceType(child) == InheritanceType.SINGLE_TABLE;
            if (parentCriteria && inheritanceCriteria) {
                childEntities.add(child);
                // Descendants are matched by equals on the parent rather than by FQN.
                childEntities.addAll(getAllChildEntities(child, entities));
            }
        }
        return childEntities;
    }

    public static List<Entity> getAllChildEntities(StudioProject studioProject, Entity entity) {
        // Searches only the entities of the studio project itself.
        return getAllChildEntities(entity, studioProject.getEntities());
    }

    /**
     * Search for from all entities and children all descendant for given parent entity
     *
     * @param parent           - parent  {@link Entity}
     * @param metadataProjects- All project entities
     * @return children
     */
    public static List<Entity> getAllChildEntities(Entity parent, Collection<Entity> metadataProjects) {
        // Depth-first: each child is followed at once by all its descendants, and the parent is
        // matched with equals.
        List<Entity> dbEntityChildren = new ArrayList<>();
        for (final Entity entity : metadataProjects) {
            if (parent.equals(entity.getParent())) {
                dbEntityChildren.add(entity);
                dbEntityChildren.addAll(getAllChildEntities(entity, metadataProjects));
            }
        }
        return dbEntityChildren;
    }

    /**
     * Returns composite key attribute links
     * <p/>
     *
     * @param entity input entity
     * @return mapped attr in format like <b>shift_id->shift.shift_id</b>
     */
    public static Map<String, EntityAttribute> fetchCompKeyAttributes(Entity entity) {
        // Only own attributes flagged as composite-key type contribute. Results merge into a
        // case-insensitive map, so join columns differing only in case collapse to one entry.
        Map<String, EntityAttribute> compKeyLinkedFields = new CaseInsensitiveMap();
        for (EntityAttribute transientAttr : entity.getAttributes()) {
            if (!transientAttr.isCompKeyType()) continue;
            compKeyLinkedFields.putAll(fetchCompKeyAttributes(transientAttr));
        }
        return compKeyLinkedFields;
    }

    /**
     * @param transientAttr {@link EntityAttribute}
     * @return {@link EntityAttribute} by join columns
     */
    public static Map<String, EntityAttribute> fetchCompKeyAttributes(EntityAttribute transientAttr) {
        // Returns an empty map for attributes without composite-key type or without join columns.
        // The cast below requires the attribute type to be an Entity.
        if (!transientAttr.isCompKeyType()
                || transientAttr.getJoinColumns().isEmpty()) {
            return Collections.emptyMap();
        }

        // key is the join column name, value is the ref attribute in the linked entity
        Entity compKeyEntity = ((Entity) transientAttr.getType()).getCompKeyType();
        // A referenced entity without a composite key type yields no links.
        if (compKeyEntity == null) {
            return Collections.emptyMap();
        }
        Map<String, EntityAttribute> keyLinks = new LinkedHashMap<>();
        // skip transient attributes and attributes without column
        Collection<EntityAttribute> attributes = compKeyEntity.getAttributes();
        // Transient attributes and attributes without a DDL column cannot be joined on and are
        // skipped.
        for (EntityAttribute refAttr : attributes) {
            if (refAttr.isTransient() || StringUtils.isBlank(refAttr.getDdlManipulationColumn())) {
                continue;
            }

            // StudioUtils.getKeyFromValue looks up the join-column key paired with this
            // attribute's column, and only a non-blank key is recorded.
            String entityAttrColumnName = StudioUtils.getKeyFromValue(transientAttr.getJoinColumns(), refAttr.getDdlManipulationColumn());
            if (StringUtils.isNotBlank(entityAttrColumnName))
                keyLinks.put(entityAttrColumnName, refAttr);
        }
        return keyLinks;
    }

    /**
     * For inherited entities gets a list of persistent inherited attributes
     */

    public static Collection<EntityAttribute> getInheritedPersistentAttributes(Entity entity) {
        // Keeps the order of entity.getInheritedAttributes() and drops non-persistent entries.
        List<EntityAttribute> result = new ArrayList<>();
        for (EntityAttribute attribute : entity.getInheritedAttributes()) {
            if (attribute.isPersistent()) {
                result.add(attribute);
            }
        }
        return result;
    }

    /**
     * Update all "indexes" and "unique constraint" attributes, when changes doing in linked entity attribute {@link BaseEntity#getAttribute(String)}
     *
     * @param oldName       - name before change
     * @param newName       - name after change, blank removes the name
     * @param targetContext -  target {@link Entity}
     */
    public static void updateColumnInIndex(String oldName, String newName, Entity targetContext) {
        // Checks both indexes and unique constraints, and only those that list oldName.
        StreamEx.of(targetContext.getIndexes())
                .append(targetContext.getUniqueConstraints())
                .filter(it -> it.getAttributes().contains(oldName))
                .forEach((Index i) -> {
                    // Positions are kept: the renamed attribute stays where the old name was. A
                    // blank newName maps to null, and nonNull then drops it.
                    LinkedHashSet<String> indexAttributes = i.getAttributes();
                    StreamEx<String> stringStream = StreamEx.of(indexAttributes)
                            .map(name -> Objects.equals(oldName, name) ? (StringUtils.isBlank(newName) ? null : newName) : name)
                            .nonNull();
                    // Collecting into a LinkedHashSet merges duplicates, so renaming "a" to "b" in
                    // [a, b] leaves [b]. The new set replaces the index's old one.
                    i.setAttributes(stringStream.collect(Collectors.toCollection(LinkedHashSet::new)));
                });
    }

    /**
     * Creating entity instance depending on the parameters passed to the wizard
     */
    @NotNull
    public static EntityModel createPersistentEntityModel(@NotNull StudioProject studioProject, @NotNull EntityCreationInfo creationInfo) {
        // Name and table are generated first. The branch on id type then sets parent and id
        // attributes, the data store follows, and addUuidIfRequired runs last because it depends
        // on the parent chosen here.
        EntityModel entity = new EntityModel();
        entity.setPackageName(creationInfo.targetPackage);
        entity.setName(generateEntityName(creationInfo.className, studioProject));
        entity.setTable(generateTableName(creationInfo.className, studioProject));
        entity.setClassName(creationInfo.className);
        entity.setPersistentEntity(true);
        // STRING, EMBEDDED, other non-null types and null each take a different branch. A null id
        // type leaves the entity without a parent.
        final IdType idType = creationInfo.idType;
        // For STRING the parent is set only when one was chosen; without a choice there is no
        // parent and no id attribute.
        if (idType == IdType.STRING) {
            Entity selectedParentEntity = creationInfo.parentEntity;
            if (selectedParentEntity != null) {
                entity.setParent(selectedParentEntity);

                // Only the default STRING parent needs an explicit id attribute, built from the
                // wizard's name and length.
                if (Objects.equals(selectedParentEntity.getFqn(), getDefaultParentFqn(IdType.STRING))) {

                    String idAttributeName = creationInfo.idAttributeName;
                    String idAttributeLength = creationInfo.idAttributeLength;
                    // The id column comes from the attribute name: "code" gives "CODE".
                    String idAttributeColumn = EntityDesignHelper.generateAttributeColumnName(idAttributeName, DATATYPE, null,
                            BasicDatatype.String, false);

                    final EntityAttributeModel attributeW = new EntityAttributeModel(idAttributeName,
                            BasicDatatype.String, DATATYPE, idAttributeColumn, null,
                        idAttributeLength, false);
                    attributeW.setId(true);
                    attributeW.setMandatory(true);
                    attributeW.setPersistent(true);
                    entity.getAttributes().add(attributeW);
                }
                // The effective type comes from the chosen parent and its ancestors, defaulting to
                // SINGLE_TABLE.
                if (getInheritanceType(selectedParentEntity) == SINGLE_TABLE) {
                    if (getPersistentParent(entity) != null) { // no table for single-table superclass
                        entity.setTable(null);
                    }
                }
            }
        } else if (idType == IdType.EMBEDDED) {
            // Objects.requireNonNull makes a missing composite key entity fail with a
            // NullPointerException.
            Entity compositeKeyEntity = Objects.requireNonNull(creationInfo.compositeKeyEntity);
            if (compositeKeyEntity.isEmbeddable()) {
                // An embeddable key becomes an EMBEDDED "id" attribute with an empty column, and
                // the entity gets the default parent for EMBEDDED ids.
                EntityAttributeModel idAttribute = new EntityAttributeModel("id", compositeKeyEntity, EntityAttribute.MappingType.EMBEDDED, "", null);
                idAttribute.setId(true);
                idAttribute.setMandatory(true);
                entity.getAttributes().add(idAttribute);
                entity.setParent(getDefaultParent(idType, studioProject));
            } else {
                // A non-embeddable composite key entity becomes the parent instead. Its table is
                // dropped under SINGLE_TABLE without the persistent-parent check the STRING branch
                // makes.
                entity.setParent(compositeKeyEntity);
                if (getInheritanceType(compositeKeyEntity) == SINGLE_TABLE) {
                    entity.setTable(null);
                }
            }
        } else if (idType != null) {
            // Other id types get only the default parent for that type.
            entity.setParent(getDefaultParent(idType, studioProject));
        }
        DataStore dataStore = creationInfo.getDataStoreNN(studioProject);
        entity.setDataStore(dataStore);

        // When the RDBMS store disables DDL generation, script generation for the entity is
        // disabled too.
        if (dataStore instanceof RdbmsStore && ((RdbmsStore) dataStore).getGenerateDdlType() == RdbmsStore.GenerateDdlType.NO) {
            entity.setDbScriptGenerationMode(Entity.DbScriptGenerationMode.DISABLED);
        }

        // A null or non-UUID id type without a persistent parent gets the system "uuid" attribute.
        addUuidIfRequired(entity, idType);

        return entity;
    }

    /**
     * Creating entity instance depending on the parameters passed to the wizard
     */
    @NotNull
    public static EntityModel createEmbeddedEntityModel(@NotNull StudioProject studioProject, @NotNull EntityCreationInfo creationInfo) {
        // Embeddables get no table. They are marked persistent, embeddable and meta class, with
        // the default embeddable base entity as parent, which throws when no base project provides
        // it.
        final EntityModel entity = new EntityModel();
        entity.setPackageName(creationInfo.targetPackage);
        entity.setName(generateEntityName(creationInfo.className, studioProject));
        entity.setClassName(creationInfo.className);
        entity.setPersistentEntity(true);
        // The lookup throws IllegalStateException instead of returning a null parent.
        entity.setParent(getDefaultEmbeddableEntity(studioProject));
        entity.setMetaClass(true);

        DataStore dataStore = creationInfo.getDataStoreNN(studioProject);
        entity.setDataStore(dataStore);
        entity.setEmbeddable(true);

        return entity;
    }

    /**
     * Creating non-persistent entity instance depending on the parameters passed to the wizard
     */
    @NotNull
    public static EntityModel createNotPersistentEntityModel(@NotNull StudioProject studioProject, @NotNull EntityCreationInfo creationInfo) {
        // A table name is generated, which runs its uniqueness search, but the table is set to
        // null at the end, so the result never has one.
        final EntityModel entity = new EntityModel();
        entity.setPackageName(creationInfo.targetPackage);
        entity.setName(generateEntityName(creationInfo.className, studioProject));
        entity.setTable(generateTableName(creationInfo.className, studioProject));
        entity.setClassName(creationInfo.className);
        entity.setNonPersistent(true);
        final DataStore customStore = creationInfo.dataStore;
        // Only a CustomStore is kept as the data store. Any other store leaves the entity without
        // one.
        if (customStore instanceof CustomStore) {
            entity.setDataStore(customStore);
        }

        IdType idType = creationInfo.idType;
        // For STRING the chosen parent is set even when null. The default STRING parent then gets
        // a transient meta-property id attribute without a column.
        if (idType == IdType.STRING) {
            Entity selectedParentEntity = creationInfo.parentEntity;
            entity.setParent(selectedParentEntity);

            if (selectedParentEntity != null && selectedParentEntity.getFqn().equals(getDefaultParentFqn(IdType.STRING))) {
                String idAttributeName = creationInfo.idAttributeName;
                String idAttributeLength = creationInfo.idAttributeLength;

                final EntityAttributeModel attributeW = new EntityAttributeModel(idAttributeName,
                        BasicDatatype.String, DATATYPE, null, null,
                    idAttributeLength, false);
                attributeW.setId(true);
                attributeW.setMandatory(true);
                // The id is not persistent and has no column, since a non-persistent entity has no
                // table to store it.
                attributeW.setPersistent(false);
                attributeW.setTransient(true);
                attributeW.setMetaProperty(true);
                entity.getAttributes().add(attributeW);
            }
        } else if (idType == IdType.UUID) {
            // UUID ids use the base UUID entity looked up by fixed name, which throws when no base
            // project provides it.
            entity.setParent(getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.BaseUuidEntity"));
        } else {
            // Any other id type, or null treated as UUID, uses the default parent for that type.
            entity.setParent(getDefaultParent(idType != null ? idType : IdType.UUID, studioProject));
        }

        // These flags are applied after every branch, so the result is always a non-persistent
        // meta class with no table.
        entity.setMetaClass(true);
        entity.setPersistentEntity(false);
        entity.setNonPersistent(true);
        entity.setTable(null);

        addUuidIfRequired(entity, idType);

        return entity;
    }



    /**
     * A null id type counts as not UUID. The attribute is added only when no persistent ancestor
     * exists, because such an ancestor's table would hold the uuid column.
     */
    private static void addUuidIfRequired(@NotNull EntityModel entity, @Nullable IdType idType) {
        if (idType != IdType.UUID && getPersistentParent(entity) == null) {
            // The attribute uses the fixed column "UUID", is marked as system, and the entity is
            // flagged as having a uuid.
            EntityAttributeModel uuidAttribute = new EntityAttributeModel("uuid", BasicDatatype.UUID, DATATYPE, "UUID", null);
            uuidAttribute.setSystem(true);
            entity.getAttributes().add(uuidAttribute);
            entity.setHasUuid(true);
        }
    }

    /**
     * Entity and enum types delegate to their own isValid. Any other datatype, and a null type,
     * count as valid.
     */
    public static boolean isValidAttribute(EntityAttribute attribute) {
        Datatype type = attribute.getType();
        if (type instanceof Entity) {
            return ((Entity) type).isValid();
        } else if (type instanceof com.telsaria.studio.backend.model.Enum) {
            return ((com.telsaria.studio.backend.model.Enum) type).isValid();
        }
        return true;
    }

}
