/*
 * Static helpers for an entity designer that work on an in-memory entity/attribute model and,
 * where noted, on the PSI classes of the open project. They generate entity, table, join-table and
 * column names: camelCase becomes upper snake case, a numeric suffix is added until the name is
 * unique, and a trailing underscore is added for reserved keywords. They also walk parent chains
 * to find persistent parents, hierarchy roots and the effective inheritance strategy, and maintain
 * instance-name patterns of the form "format|attr1,attr2". Further helpers gather the columns a
 * table needs, including flattened embedded and composite-key attributes, and build new entity
 * models from creation info. No mutable state is shared; apart from the logger, each method reads
 * only its arguments and project services.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.model.Method;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.Preconditions;
import com.telsaria.studio.backend.util.StudioUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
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

import javax.annotation.Nonnull;

import one.util.streamex.StreamEx;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityDesignHelper {
    /**
     * Written to only once, at debug level, when a column name cannot be resolved for an embedded
     * attribute.
     */
    private static Logger log = Logger.getInstance(EntityDesignHelper.class);

    /**
     * Matches one character outside the Java regex word class, that is, anything except ASCII
     * letters, digits and underscore.
     */
    public static final Pattern PATTERN_SPECIAL_SYMBOLS = Pattern.compile("[^\\w]");

    /**
     * The order matters: setDefaultInstanceName takes the first name that exists on the entity, so
     * an entity with both "title" and "name" gets "name". Matching against this list is
     * case-insensitive in attributeIsPossibleDefaultInstanceName.
     */
    private static final List<String> TYPICAL_INSTANCE_NAME_FIELDS = ImmutableList.of(
        "name", "title", "caption", "label", "summary", "description", "firstName", "lastName", "middleName");

    /**
     * String.format turns "%%" into a literal "%", so formatting with "caption" yields
     * "%s|caption": a format part with one placeholder, a pipe, then the comma-separated attribute
     * list.
     */
    private static final String INSTANCE_NAME_TEMPLATE = "%%s|%s";

    /**
     * Builds the entity name from namespace, separator and class name, then appends _1, _2 and so
     * on until no other class holds the name. For example, namespace "demo", class "Order" and
     * separator "$" give "demo$Order"; if another class already uses that name, the next candidate
     * is "demo$Order_1". Returns "" when the namespace or class name is null or empty.
     */
    public static String generateEntityName(String className, StudioProject studioProject) {
        String namespace = studioProject.getNamespace();
        if (!Strings.isNullOrEmpty(namespace) && !Strings.isNullOrEmpty(className)) {
            Project project = studioProject.getProject();
            ProjectState projectState = PluginProjectConfig.getInstance(project).getState();
            // The underscore separator is used only when the platform check passes and the project
            // option is on; otherwise "$" is used.
            String separator = PlatformVersion.platform_7_0_plus(project) && projectState.isGenerateEntityNameWithUnderscore ? "_" : "$";
            String entityName = namespace + separator + className;
            String unique = entityName;

            // Each candidate is rebuilt from the base name, so suffixes never pile up ("_1_2"). A
            // name held by an entity with the same class name counts as free, so regenerating for
            // an existing class returns its current name.
            for (int i = 1; entityNameNotUnique(studioProject, unique, className); i++) {
                unique = entityName + "_" + i;
            }
            return unique;
        }
        return "";
    }

    /**
     * True only when the name is taken and the holder's class name differs from className.
     */
    private static boolean entityNameNotUnique(StudioProject studioProject, String entityName, String className) {
        Entity targetEntity = studioProject.getEntityByName(entityName);
        return targetEntity != null && !Objects.equals(targetEntity.getClassName(), className);
    }

    /**
     * Decides whether a default discriminator is needed. It returns false as soon as the entity
     * already names a discriminator column, any ancestor has a non-blank table, or a base project
     * has a BaseEntity child of this entity in the same data store. Base projects for which
     * isGenerateDdlScripts is true are skipped in that child search.
     */
    public static boolean defaultDiscriminatorToCreate(Entity entity, StudioProject studioProject) {
        if (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()))
            return false;

        Entity parentEntity = entity.getParent();
        // Ancestors are checked at every depth, not just the direct parent; the first one with a
        // table ends the search.
        while (parentEntity != null) {
            if (StringUtils.isNotBlank(parentEntity.getTable()))
                return false;

            parentEntity = parentEntity.getParent();
        }

        Collection<BaseProject> baseProjects = studioProject.allBaseProjects();
        for (BaseProject baseProject : baseProjects) {
            if (studioProject.isGenerateDdlScripts(baseProject))
                continue;

            Collection<Entity> entitiesOfStore = baseProject.getEntitiesOf(entity.getDataStoreName());
            for (Entity e : entitiesOfStore) {
                if (Objects.equals(entity, e.getParent()) && e instanceof BaseEntity) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks the project's entity classes through EntitySearch; the callback returns false to stop
     * the walk. The flag lives in a one-element array because a lambda cannot assign a captured
     * local. The parent itself is skipped, and only classes carrying the MetaClass annotation are
     * examined.
     */
    public static boolean existPersistentChild(PsiClass parent, Project project) {
        EntitySearch entitySearch = EntitySearch.getInstance(project);
        boolean[] found = {false};
        entitySearch.walkProjectEntityClasses(entityClass -> {
            if (!Objects.equals(parent.getQualifiedName(), entityClass.getQualifiedName()) &&
                MetadataUtil.hasAnnotation(entityClass, "com.telsaria.chile.core.annotations.MetaClass")) {
                PsiClass parentClass = MetadataUtil.getParentEntity(entityClass);
                if (parentClass != null && Objects.equals(parent.getQualifiedName(), parentClass.getQualifiedName())) {
                    // A direct child that is not a mapped superclass counts at once; a mapped
                    // superclass child counts only if one of its own children does, by recursion.
                    // Once found, the callback returns false so the walk stops.
                    found[0] = !MetadataUtil.hasAnnotation(entityClass, "javax.persistence.MappedSuperclass")
                            || existPersistentChild(entityClass, project);
                    return !found[0];
                }
            }
            return true;
        });
        return found[0];
    }

    /**
     * Any matching direct child may decide the result. A persistent child gives true; a
     * mapped superclass child defers to its own children. Meta-class children are ignored.
     */
    public static boolean existPersistentChild(Entity parent, StudioProject studioProject) {
        for (Entity entity : studioProject.getEntities()) {
            // Parents are compared by FQN, so a model copy with the same FQN still matches. The
            // entity itself is excluded so it is never treated as its own child.
            if (!Objects.equals(parent.getFqn(), entity.getFqn()) &&
                    !entity.isMetaClass() && entity.getParent() != null && Objects.equals(parent.getFqn(), entity.getParent().getFqn())) {
                if (!entity.isMappedSuperclass() || existPersistentChild(entity, studioProject))
                    return true;
            }
        }
        return false;
    }

    public static void addEqualsAndHasCodeMethods(Entity entity) {
        Method equalsMethod = new Method();
        equalsMethod.setName("equals");
        Set<String> annotations = new LinkedHashSet<>();
        annotations.add("Override");
        equalsMethod.setAnnotations(annotations);
        equalsMethod.setModifiers("public");
        // The signature array holds parameter types, which are paired by position with the names
        // given to setParamNames.
        equalsMethod.setSignature(new String[] {"Object"});
        equalsMethod.setParamNames(new String[] {"o"});
        entity.getMethods().add(equalsMethod);

        Method hashCodeMethod = new Method();
        hashCodeMethod.setName("hashCode");
        Set<String> annotations2 = new LinkedHashSet<>();
        annotations2.add("Override");
        hashCodeMethod.setAnnotations(annotations2);
        hashCodeMethod.setModifiers("public");
        hashCodeMethod.setType("int");
        entity.getMethods().add(hashCodeMethod);
    }

    /**
     * Returns the parent entity with not empty inheritance strategy
     * @param entity entity
     * @return parent entity with not empty inheritance strategy
     */
    @Nullable
    public static Entity getParentWithStrategy(Entity entity) {
        if (entity == null) {
            return null;
        }

        // Starts from the nearest persistent ancestor and climbs only through persistent
        // ancestors. Non-persistent ancestors are skipped even if they declare an inheritance
        // type, and null is returned when none has one.
        Entity parent = getPersistentParent(entity);
        while (parent != null && parent.getInheritanceType() == null) {
            parent = getPersistentParent(parent);
        }
        return parent;
    }

    /**
     * For an embeddable entity, collects the qualified names of project entity classes whose id
     * field resolves to an entity class with this entity's FQN. A non-embeddable entity gives an
     * empty list. The callback always returns true, so the whole project is walked.
     */
    public static List<String> usingAsPrimaryKeyEntities(Entity entity, Project project) {
        List<String> list = new ArrayList<>();
        if (entity.isEmbeddable()) {
            EntitySearch entitySearch = EntitySearch.getInstance(project);
            entitySearch.walkProjectEntityClasses(psiClass -> {
                PsiField idField = MetadataUtil.findIdAttribute(psiClass);
                // Classes without an id field are skipped but the walk continues.
                if (idField == null) return true;

                PsiClass psiClassResolved = PsiUtil.resolveClassInClassTypeOnly(idField.getType());
                if (psiClassResolved != null && MetadataUtil.isEntity(psiClassResolved)) {
                    if (Objects.equals(psiClassResolved.getQualifiedName(), entity.getFqn())) {
                        list.add(psiClass.getQualifiedName());
                    }
                    return true;
                }

                return true;
            });
        }
        return list;
    }

    /**
     * Looks up each typical field name in list order, with getAttributeEx(name, true), and uses
     * the first that exists. For example, an entity with "label" and "description" gets
     * "%s|label". Returns false and leaves the pattern untouched when no candidate exists.
     */
    public static boolean setDefaultInstanceName(@NotNull EntityModel entity) {
        EntityAttribute nameAttribute = StreamEx.of(TYPICAL_INSTANCE_NAME_FIELDS)
            .map(fieldName -> entity.getAttributeEx(fieldName, true))
            .findFirst(Objects::nonNull).orElse(null);

        if (nameAttribute != null) {
            entity.setNamePattern(generateDefaultInstanceName(nameAttribute));
            return true;
        }

        return false;
    }

    public static boolean attributeIsPossibleDefaultInstanceName(@NotNull EntityAttribute attribute) {
        return attributeIsPossibleDefaultInstanceName(attribute.getName());
    }

    public static boolean attributeIsPossibleDefaultInstanceName(@NotNull String attributeName) {
        // Case-insensitive, so an attribute called "Title" qualifies.
        return StreamEx.of(TYPICAL_INSTANCE_NAME_FIELDS).anyMatch(field -> StringUtil.equalsIgnoreCase(field, attributeName));
    }

    @Nullable
    public static String generateDefaultInstanceName(@NotNull EntityAttribute attribute) {
        return generateDefaultInstanceName(attribute.getName());
    }

    @Nullable
    public static String generateDefaultInstanceName(@NotNull String attributeName) {
        // Returns null for names outside the typical list, so only those names ever get a
        // generated pattern.
        return attributeIsPossibleDefaultInstanceName(attributeName) ? String.format(INSTANCE_NAME_TEMPLATE, attributeName) : null;
    }

    /**
     * Resolves the names currently in the entity's own pattern and rewrites the pattern without
     * attributeName. An empty own pattern returns early, so the parent fallback in
     * getNamePatternAttributes never applies here. Names that no longer resolve are dropped from
     * the list, and positions are counted within the resolved list.
     */
    public static void removeAttributeFromNamePattern(EntityModel entity, String attributeName) {
        if (Strings.isNullOrEmpty(entity.getNamePattern())) {
            return;
        }

        List<EntityAttribute> nameAttrs = getNamePatternAttributes(entity, true);
        List<String> attrNames = nameAttrs.stream().map(EntityAttribute::getName).collect(Collectors.toList());
        entity.setNamePattern(removeAttributeFromNamePattern(entity.getNamePattern(), attrNames, attributeName));
    }

    /**
     * The position of the removed name in the attribute list selects which "%s" to cut from the
     * format part. For example, "%s %s|firstName,lastName" without lastName: the index is 1, the
     * second "%s" is deleted, the result is trimmed to "%s", and the method returns
     * "%s|firstName". A name that is not in the list returns the pattern unchanged.
     */
    public static String removeAttributeFromNamePattern(String namePattern, List<String> attributes, String removeAttribute) {
        int matcherIdx = attributes.indexOf(removeAttribute);
        if (matcherIdx == -1) {
            return namePattern;
        }

        String[] namePatternElements = namePattern.split("\\|");
        // Only a pattern that splits into exactly two parts is edited. Anything else, such as
        // "%s|" whose empty trailing part split drops, is returned as is.
        if (namePatternElements.length == 2) {
            // remove format token from pattern
            String formatPart = namePatternElements[0];
            String formattedFormatPart = removeNthOccurrence(formatPart, "%s", matcherIdx);

            // This mutates the list passed in, so the caller's list loses the removed name too.
            attributes.remove(removeAttribute);
            String attributesPart = Joiner.on(",").join(attributes);

            // When nothing remains, for example "%s|name" with name removed, null is returned to
            // mean there is no pattern at all.
            if (Strings.isNullOrEmpty(formattedFormatPart) && Strings.isNullOrEmpty(attributesPart)) {
                return null;
            } else {
                return Strings.nullToEmpty(formattedFormatPart) + '|' + Strings.nullToEmpty(attributesPart);
            }
        } else {
            return namePattern;
        }
    }

    /**
     * Removes n-th occurrence of token and trims the result. Eg: for string "some string %s blabla %s end",
     * token "%s" and cutIndex "0" result will be "some string  blabla %s end".
     */
    private static String removeNthOccurrence(String source, String token, int cutIndex) {
        // Each search starts one character past the previous hit, so iteration cutIndex finds
        // occurrence number cutIndex+1. If there are fewer occurrences, the source is returned
        // untrimmed.
        int indexOf = -1;
        for (int i = 0; i <= cutIndex; i++) {
            indexOf = source.indexOf(token, indexOf + 1);
            if (indexOf < 0) {
                break;
            }
        }
        if (indexOf < 0) {
            return source;
        }

        // Only leading and trailing spaces are trimmed afterwards; doubled inner spaces stay, as
        // the example above shows.
        StringBuilder sb = new StringBuilder(source).delete(indexOf, indexOf + token.length());

        String result = sb.toString();
        // trim spaces
        return result.trim();
    }

    /**
     * Parses the text after the first pipe and splits it on commas, keeping empty tokens. Each
     * name is looked up on the entity first, then among inherited attributes, nearest ancestor
     * first. Unresolved and empty names are dropped, and names are not trimmed, so "a, b" looks up
     * " b". A pattern without a pipe yields no attributes. An empty pattern with withParent set
     * uses the nearest ancestor that has a pattern.
     */
    public static List<EntityAttribute> getNamePatternAttributes(Entity entity, boolean withParent) {
        List<EntityAttribute> nameAttrs = new ArrayList<>();
        String namePattern = entity.getNamePattern();
        if (Strings.isNullOrEmpty(namePattern)) {
            Entity parent = entity.getParent();
            if (parent != null && withParent) {
                return getNamePatternAttributes(parent, true);
            }
            return nameAttrs;
        }

        String attrNamesStr = StringUtils.substringAfter(namePattern, "|");
        String[] refAttrNames = StringUtils.splitPreserveAllTokens(attrNamesStr, ",");
        Collection<EntityAttribute> inheritedAttributes = getInheritedAttributes(entity);

        for (String refAttrName : refAttrNames) {
            EntityAttribute nameAttr = entity.getAttribute(refAttrName);
            if (nameAttr == null) {
                for (EntityAttribute inheritedAttribute : inheritedAttributes) {
                    if (refAttrName.equals(inheritedAttribute.getName())) {
                        nameAttr = inheritedAttribute;
                        break;
                    }
                }
            }
            if (nameAttr != null) {
                nameAttrs.add(nameAttr);
            }
        }

        return nameAttrs;
    }

    @Nullable
    public static String generateAttributeColumnName(EntityAttribute attribute) {
        return EntityDesignHelper.generateAttributeColumnName(
            attribute.getName(),
            attribute.getMappingType(),
            attribute.getCardinality(),
            attribute.getType(),
            attribute.isOwner());
    }

    @Nullable
    public static String generateAttributeColumnName(String attributeName, EntityAttribute.MappingType mappingType, EntityAttribute.Cardinality cardinality,
                                                     Datatype attributeType, boolean isOwner) {
        return generateAttributeColumnName(attributeName, mappingType, cardinality, attributeType, isOwner, EntityDesignHelper::toUnderscore);
    }

    @Nullable
    public static String generateAttributeColumnNameWithoutUnderscore(String attributeName, EntityAttribute.MappingType mappingType, EntityAttribute.Cardinality cardinality,
                                                                      Datatype attributeType, boolean isOwner) {
        return generateAttributeColumnName(attributeName, mappingType, cardinality, attributeType, isOwner, String::toUpperCase);
    }

    /**
     * A null name or mapping type gives null. DATATYPE and ENUM attributes use the converted name.
     * To-one composition or association gets the converted name plus "_" plus the key suffix, but
     * only on the owning side of ONE_TO_ONE. To-many, non-owning one-to-one, an embedded-id target
     * and any other mapping type give null. For example, association "customer" gives
     * "CUSTOMER_ID".
     */
    private static String generateAttributeColumnName(String attributeName, EntityAttribute.MappingType mappingType, EntityAttribute.Cardinality cardinality,
                                                      Datatype attributeType, boolean isOwner, Function<String, String> function) {
        if (attributeName == null || mappingType == null) {
            return null;
        }

        String columnName = null;
        String underscoredName = function.apply(attributeName);

        if (mappingType == EntityAttribute.MappingType.DATATYPE || mappingType == EntityAttribute.MappingType.ENUM) {
            columnName = underscoredName;
        } else if ((mappingType == EntityAttribute.MappingType.COMPOSITION || mappingType == EntityAttribute.MappingType.ASSOCIATION)
                && cardinality != null && !cardinality.isMany() && (cardinality != EntityAttribute.Cardinality.ONE_TO_ONE || isOwner)) {
            String pkName = "ID";
            if (attributeType instanceof Entity) {
                Entity entity = (Entity) attributeType;
                IdTypeHelper.IdType idType = IdTypeHelper.getIdType(entity);

                // For a string-id target the suffix is the target's id attribute name, upper-cased
                // without underscores, so an id "productCode" gives "CUSTOMER_PRODUCTCODE". If no
                // id attribute is found, "ID" is kept.
                if (idType == IdTypeHelper.IdType.STRING) {
                    EntityAttribute pkAttr = EntityDesignHelper.getIdAttributeOrNull(entity);
                    if (pkAttr != null) {
                        pkName = pkAttr.getName().toUpperCase();
                    }
                } else if (idType == IdTypeHelper.IdType.EMBEDDED) {
                    // A target with an embedded composite id has no single column to reference, so
                    // there is no column name at all.
                    return null;
                }
            }

            // An empty converted name yields "" rather than "_ID".
            columnName = (!Strings.isNullOrEmpty(underscoredName)) ? (underscoredName + "_" + pkName) : "";
        }

        if (columnName != null) {
            // A reserved keyword gets a trailing underscore. The check is made with a null
            // project, unlike the table name generators, which pass the project.
            return DbManager.isReservedKeyword(columnName, null) ? columnName + "_" : columnName;
        }
        return null;
    }

    /**
     * Like the two helpers below, this throws IllegalStateException when no base project contains
     * the class.
     */
    public static Entity getDefaultSuperclassEntity(StudioProject studioProject) {
        return getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.StandardEntity");
    }

    public static Entity getDefaultEmbeddableEntity(StudioProject studioProject) {
        return getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.EmbeddableEntity");
    }

    public static Entity getAbstractNotPersistentEntity(StudioProject studioProject) {
        return getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity");
    }

    public static boolean isPersistent(Entity entity) {
        // True for ordinary persistent entities, embeddables and mapped superclasses alike.
        return entity.isPersistentEntity() || entity.isEmbeddable() || entity.isMappedSuperclass();
    }

    public static boolean isEntityOfMainDataStore(Entity entity) {
        // An entity with no data store is treated as belonging to the main store.
        return entity.getDataStore() == null || "_MAIN_".equals(entity.getDataStore().getName());
    }

    /**
     * Searches entity with passed fqn in base projects
     */
    public static Entity getDefaultBaseProjectEntity(StudioProject studioProject, String entityFqn) {
        // Base projects are searched in allBaseProjects order and the first hit wins. The method
        // never returns null; a miss throws instead.
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            BaseEntity entity = baseProject.getEntity(entityFqn);
            if (entity != null) {
                return entity;
            }
        }

        throw new IllegalStateException("Can not find entity " + entityFqn + ". " +
                "It can happen if application components are not loaded properly.");
    }

    /**
     * Upper-cases every character and inserts "_" before an upper-case letter that starts a new
     * word. "firstName" becomes "FIRST_NAME", "HTTPServer" becomes "HTTP_SERVER" (the underscore
     * goes before S because the next letter is lower case), and "userID" becomes "USER_ID". After
     * a digit a split needs a lower-case letter next, so "address2Line" becomes "ADDRESS2_LINE".
     */
    public static String toUnderscore(String s) {
        char[] array = s.toCharArray();
        int n = array.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            char c = array[i];
            if (Character.isUpperCase(c)) {
                // upper case letter
                appendUnderscore(array, n, sb, i);
                sb.append(c);
            } else {
                // lower case letter or other
                sb.append(Character.toUpperCase(c));
            }
        }
        return sb.toString();
    }

    /**
     * Decides only whether to add the separator before position i; the caller appends the
     * character itself afterwards.
     */
    private static void appendUnderscore(char[] array, int n, StringBuilder sb, int i) {
        if (i == 0) {
            // this is the first character
            return;
        }
        char prevChar = array[i-1];
        // Keeps an existing underscore from being doubled, so "my_Name" stays "MY_NAME".
        if (prevChar == '_') {
            // _ is already here
            return;
        }
        // The lookahead case splits an abbreviation from the next word, and the last character is
        // never treated as a word start.
        if (Character.isLowerCase(prevChar) ||
                (i != n - 1 && Character.isLowerCase(array[i + 1]))) {
            // previous letter is lower case or following is lower case
            // (case of an abbreviation or a camelCase group start)
            sb.append("_");
        }
    }

    /**
     * Recursively gathers the parent's attributes, then the grandparent's, and so on, nearest
     * ancestor first. A null entity or one without a parent gets Collections.emptyList(), which
     * rejects additions, so callers must not add to it.
     */
    public static Collection<EntityAttribute> getInheritedAttributes(Entity entity) {
        if (entity != null && entity.getParent() != null) {
            Entity parent = entity.getParent();
            List<EntityAttribute> result = new ArrayList<>(parent.getAttributes());
            result.addAll(getInheritedAttributes(parent));
            return result;
        }
        return Collections.emptyList();
    }

    @Nullable
    public static EntityAttribute getIdAttributeOrNull(Entity entity) {
        // Own attributes are searched first, then entity.getInheritedAttributes(); the first
        // attribute accepted by IdPredicate wins.
        EntityAttribute idAttribute = Iterables.find(entity.getAttributes(), new IdPredicate(), null);
        if (idAttribute == null) {
            idAttribute = Iterables.find(entity.getInheritedAttributes(), new IdPredicate(), null);
        }
        return idAttribute;
    }

    @Nullable
    public static PsiMethod getIdGetter(@NotNull EntityPsi entity) {
        // Takes the first method named getId in getAllMethods order, which includes inherited
        // methods. The parameter list is not checked.
        return StreamEx.of(entity.getPsiClass().getAllMethods())
            .findFirst(m -> m.getName().equals("getId")).orElse(null);
    }

    @Nullable
    public static PsiType getIdType(@NotNull EntityPsi entity) {
        // Resolves getId's return type as seen from the entity. The entity's own type supplies a
        // substitutor, which is mapped onto the class that declares getId. For example, with class
        // Order extends Base<Long> and Base<T> declaring T getId(), the result is Long. Null when
        // there is no getter or its containing class is unknown.
        PsiMethod getIdMethod = getIdGetter(entity);
        if (getIdMethod != null) {
            PsiClassType classType = PsiTypesUtil.getClassType(entity.getPsiClass());

            PsiSubstitutor substitutor = classType.resolveGenerics().getSubstitutor();
            PsiClass containingClass = getIdMethod.getContainingClass();
            if (containingClass != null) {
                PsiSubstitutor superClassSubstitutor = TypeConversionUtil.getSuperClassSubstitutor(containingClass, entity.getPsiClass(), substitutor);
                return superClassSubstitutor.substitute(getIdMethod.getReturnType());
            }
        }

        return null;
    }

    @Nonnull
    public static EntityAttribute getIdAttribute(Entity entity) {
        EntityAttribute idAttribute = getIdAttributeOrNull(entity);
        if (idAttribute != null) {
            return idAttribute;
        } else {
            throw new SilentException(String.format("Entity %s has no attribute applicable for table id column", entity.getFqn()));
        }
    }

    /**
     * Collects self-references: attributes, from getAllAttributes, whose type is this entity or
     * any of its ancestors, such as a "parent" attribute of type Category on Category. Every
     * attribute must have a non-null type, because getFqn is called on it.
     */
    public static List<EntityAttribute> getItselfAttributes(Entity entity) {
        List<String> itselfFqns = new ArrayList<>();
        itselfFqns.add(entity.getFqn());
        Entity parent = entity.getParent();
        while (parent != null) {
            itselfFqns.add(parent.getFqn());
            parent = parent.getParent();
        }

        List<EntityAttribute> conityAttrs = new ArrayList<>();
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (itselfFqns.contains(attribute.getType().getFqn())) {
                conityAttrs.add(attribute);
            }
        }

        return conityAttrs;
    }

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

    @Contract(pure = true)
    @NotNull
    public static Entity.InheritanceType getInheritanceType(Entity entity) {
        if (entity.getInheritanceType() != null) {
            return entity.getInheritanceType();
        }

        if (entity.getParent() != null)
            return getInheritanceType(entity.getParent());

        return Entity.InheritanceType.SINGLE_TABLE;
    }

    /**
     * Builds NAMESPACE_CLASS in upper snake case; for example, "demo" and "OrderLine" give
     * "DEMO_ORDER_LINE". A reserved keyword gets a trailing "_" on the first candidate only.
     * Further candidates are base plus "_1", "_2" and so on, and are not keyword-checked. Returns
     * "" when the namespace or class name is empty.
     */
    public static String generateTableName(String className, StudioProject studioProject) {
        String namespace = studioProject.getNamespace();
        if (!Strings.isNullOrEmpty(namespace) && !Strings.isNullOrEmpty(className)) {

            String entityName = toUnderscore(namespace) + "_" + toUnderscore(className);
            String unique = DbManager.isReservedKeyword(entityName, studioProject) ? entityName + "_" : entityName;
            for (int i = 1; tableNameNotUnique(studioProject, unique, className); i++) {
                unique = entityName + "_" + i;
            }
            return unique;
        }
        return "";
    }

    /**
     * A table name counts as taken only when an entity from the all-scope search uses it and that
     * entity's name differs from className. The current class's own table therefore does not block
     * regeneration.
     */
    private static boolean tableNameNotUnique(StudioProject studioProject, String entityTable, String className) {
        Project project = studioProject.getProject();
        GlobalSearchScope scope = GlobalSearchScope.allScope(project);
        EntitySearch entitySearch = EntitySearch.getInstance(project);

        return MetadataUtil.ra(() -> entitySearch.getEntities(scope).stream()
                .anyMatch(entity -> !Objects.equals(entity.getName(), className) && Objects.equals(MetadataUtil.getTable(entity), entityTable)));
    }

    @Nullable
    public static Entity getHierarchyRoot(Entity entity) {
        if (entity == null) {
            return null;
        }
        Entity root = entity;
        Entity parent = entity.getParent();
        while (parent != null && parent.isPersistentEntity()) {
            root = parent;
            parent = parent.getParent();
        }

        if (parent != null && parent.isMappedSuperclass()) {
            if (!hasPersistentAncestor(parent)) {
                return root;
            }
            return getHierarchyRoot(parent);
        }

        return root;
    }

    /**
     * Checks ancestors at every depth, not only the direct parent.
     */
    private static boolean hasPersistentAncestor(Entity entity) {
        Entity ancestor = entity.getParent();
        while (ancestor != null) {
            if (ancestor.isPersistentEntity()) {
                return true;
            }
            ancestor = ancestor.getParent();
        }
        return false;
    }

    @Nullable
    public static EntityAttribute getInverseAttribute(Entity entity, Entity entityToFind, String mappedBy) {
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (entityToFind.getFqn().equals(attribute.getType().getFqn()) && mappedBy.equals(attribute.getMappedBy())) {
                return attribute;
            }
        }
        return null;
    }

    @Nullable
    public static EntityAttribute getRelatedAttr(Entity entity, EntityAttribute relatedAttr, EntityAttribute.Cardinality cardinality) {
        Datatype type = relatedAttr.getType();
        if (type instanceof Entity) {
            for (EntityAttribute attribute : ((Entity) type).getAttributes()) {
                if (entity.getFqn().equals(attribute.getType().getFqn()) &&
                        attribute.getCardinality() == cardinality) {
                    if (cardinality != EntityAttribute.Cardinality.MANY_TO_MANY)
                        return attribute;

                    boolean relatedIsOwner = relatedAttr.isOwner();
                    boolean attributeIsOwner = attribute.isOwner();

                    JoinTable relatedJoinTable = relatedAttr.getJoinTable();
                    JoinTable joinTable = attribute.getJoinTable();
                    //owner + owner & identical joinTableName
                    if ((attributeIsOwner && relatedIsOwner &&
                            Objects.equals(joinTable.getName(), relatedJoinTable.getName())) ||
                            //mappedBy + owner
                            ((attributeIsOwner && !relatedIsOwner) ||
                            //owner + owner + no manual join table
                            (relatedIsOwner && relatedJoinTable.isEmpty() && attributeIsOwner)) &&
                                    Objects.equals(attribute.getName(), relatedAttr.getMappedBy()) ||
                            //related attribute is owner and this attribute is mapped by it
                            (!attributeIsOwner && relatedIsOwner &&
                                    Objects.equals(attribute.getMappedBy(), relatedAttr.getName())))
                        return attribute;
                }
            }
        }

        return null;
    }

    /**
     * Joins the namespace and both class names in upper snake case with a "_LINK" suffix; for
     * example, "demo", Order and Product give "DEMO_ORDER_PRODUCT_LINK". No uniqueness check is
     * made, and a reserved keyword gets a trailing "_". Returns "" if any part is empty.
     */
    public static String generateJoinTableName(Entity currentEntity, Entity entityToRelate, StudioProject studioProject) {
        String namespace = studioProject.getNamespace();
        String firstEntityName = currentEntity.getClassName();
        String secondEntityName = entityToRelate.getClassName();
        if (!Strings.isNullOrEmpty(namespace) && !Strings.isNullOrEmpty(firstEntityName) && !Strings.isNullOrEmpty(secondEntityName)) {

            String joinTableName = String.format("%s_%s_%s_LINK", toUnderscore(namespace), toUnderscore(firstEntityName), toUnderscore(secondEntityName));
            return DbManager.isReservedKeyword(joinTableName, studioProject) ? joinTableName + "_" : joinTableName;
        }
        return "";
    }

    /**
     * True only when the table is non-blank, the check is not ignored, and the name does not start
     * with NAMESPACE_ when compared case-insensitively. With namespace "demo", "SALES_ORDER" is
     * invalid while "demo_order" is fine. The namespace must be non-null once those first two
     * conditions hold.
     */
    public static boolean isTablePrefixInvalid(StudioProject studioProject, String tableName, boolean ignored) {
        return !StringUtils.isBlank(tableName) && !ignored
                && !tableName.toUpperCase().startsWith(studioProject.getNamespace().toUpperCase() + "_");
    }

    @NotNull
    public static String getTableName(@Nullable Entity entity) {
        if (entity != null)
            if (!Strings.isNullOrEmpty(entity.getTable())) {
                return entity.getTable();
            } else {
                return getTableName(entity.getParent());
            }
        return "";
    }

    /** Returns true when current entity is the hierarchy root and its table needs a discriminator column.
     */
    public static boolean mustHaveDiscriminator(Entity entity, StudioProject studioProject) {
        // Root and effective inheritance type are computed here and passed to the overload that
        // does the test.
        Entity root = getHierarchyRoot(entity);
        Entity.InheritanceType inheritanceType = getInheritanceType(entity);
        return mustHaveDiscriminator(entity, root, inheritanceType, studioProject);
    }

    public static boolean mustHaveDiscriminator(Entity entity, Entity root, Entity.InheritanceType inheritanceType,
                                                StudioProject studioProject) {

        // The root is compared by identity, so the same instance must be passed. A JOINED root
        // always needs a discriminator. A SINGLE_TABLE root needs one only when a column name is
        // already set or a persistent child exists. TABLE_PER_CLASS never needs one.
        return root == entity &&
                (inheritanceType == Entity.InheritanceType.JOINED ||
                        inheritanceType == Entity.InheritanceType.SINGLE_TABLE &&
                            (StringUtils.isNotBlank(entity.getDiscriminatorColumnName()) ||
                            existPersistentChild(entity, studioProject)));
    }

    @Nullable
    public static EntityAttribute.DeletePolicy getDeletePolicy(Entity entity, EntityAttribute attribute) {
        if (!(attribute.getType() instanceof Entity)) {
            return null;
        }

        Entity relatedEntity = (Entity) attribute.getType();
        if (relatedEntity.isSoftDeleteEx()) {
            return null;
        }

        EntityAttribute.DeletePolicy deletePolicy = attribute.getOnDeleteInverse();
        if (entity.isSoftDeleteEx() && deletePolicy == EntityAttribute.DeletePolicy.CASCADE) {
            return null;
        }
        return deletePolicy;
    }

    // -------------------------------------------- Embedded attributes

    private static Collection<EntityAttribute> getEmbeddedAttributes(Entity entity) {
        // Guava's Collections2.filter returns a live filtered view over the entity's own
        // attributes. Null entries are skipped.
        return Collections2.filter(entity.getAttributes(), attribute -> attribute != null && attribute.isEmbedded());
    }

    /**
     * Returns a map containing all embedded attributes paired with columns generated for them.
     * @param  entity entity
     * @return  map with embedded attributes
     */
    public static Map<String, EntityAttribute> fetchEmbeddedAttributes(Entity entity) {
        // Keys are case-insensitive, so columns "Street" and "STREET" collide and the later
        // embedded attribute overwrites the earlier.
        Map<String, EntityAttribute> result = new CaseInsensitiveMap();

        Collection<EntityAttribute> attributes = getEmbeddedAttributes(entity);
        for (EntityAttribute attribute : attributes) {
            Map<String, EntityAttribute> map = fetchEmbeddedAttributes(attribute);
            result.putAll(map);
        }
        return result;
    }

    /**
     * Returns a map containing all embedded nested attributes paired with columns generated for them.
     * @param  attribute embedded attribute
     * @return  Map with embedded attributes
     */
    public static Map<String, EntityAttribute> fetchEmbeddedAttributes(EntityAttribute attribute) {
        // Starts the recursion with an empty chain of enclosing embedded attributes.
        return resolveEmbeddedAttributes(attribute, new LinkedList<>());
    }

    /**
     * Throws IllegalArgumentException for a non-embedded attribute, and IllegalStateException when
     * its type is not an Entity model.
     */
    public static Entity getEmbeddedEntity(EntityAttribute attr) {
        if (!attr.isEmbedded()) {
            throw new IllegalArgumentException("Attribute is not embedded: " + attr.getName());
        }
        if (!(attr.getType() instanceof Entity)) {
            throw new IllegalStateException("Cannot find embeddable entity, FQN: " + attr.getType().getFqn());
        }
        return (Entity) attr.getType();
    }

    /**
     * Walks the chain from the innermost attribute outward. At each level it looks for an override
     * keyed by the path relative to that level, then prefixes that level's name. For example, with
     * chain [geo, home] and attribute "lat", it checks geo's overrides for "lat", then home's for
     * "geo.lat". An outer match overwrites an inner one, so the outermost override wins.
     */
    private static String getAttributeOverride(LinkedList<EntityAttribute> attrs, EntityAttribute attr) {
        String override = null;

        Iterator<EntityAttribute> iterator = attrs.iterator();
        String attrName = attr.getName();
        while (iterator.hasNext()) {
            EntityAttribute prevAttr = iterator.next();
            if (prevAttr.getAttributeOverrides().containsKey(attrName)) {
                override = prevAttr.getAttributeOverrides().get(attrName);
            }
            attrName = prevAttr.getName() + '.' + attrName;
        }
        return override;
    }

    /**
     * Sets each persistent attribute's column by precedence: an override from the chain, then the
     * DDL manipulation column upper-cased, then the generated column name upper-cased. Nested
     * embedded attributes recurse with a copy of the chain so sibling branches never see each
     * other's entries. Non-persistent, non-embedded attributes are skipped.
     */
    private static Map<String, EntityAttribute> resolveEmbeddedAttributes(EntityAttribute attribute,
                                                                          LinkedList<EntityAttribute> chain) {
        Map<String, EntityAttribute> result = new LinkedHashMap<>();
        Entity e = getEmbeddedEntity(attribute);
        // The attribute is pushed onto the list that was passed in; every caller supplies a fresh
        // or copied list.
        chain.addFirst(attribute);
        for (EntityAttribute attr : e.getAttributes()) {
            if (attr.isEmbedded()) {
                Map<String, EntityAttribute> map = resolveEmbeddedAttributes(attr, new LinkedList<>(chain));
                result.putAll(map);
            } else if (attr.isPersistent()) {
                String override = getAttributeOverride(chain, attr);
                if (!Strings.isNullOrEmpty(override)) {
                    result.put(override, attr);
                } else if (!Strings.isNullOrEmpty(attr.getDdlManipulationColumn())) {
                    result.put(attr.getDdlManipulationColumn().toUpperCase(), attr);
                } else {
                    // The generated name is null for to-many, non-owning one-to-one and
                    // embedded-id references; these are logged and left out of the map.
                    String colName = generateAttributeColumnName(attr);
                    if (colName == null) {
                        log.debug("Studio cannot resolve embedded attribute '" + attr.getName() +
                                "' of entity '" + e.getClassName() + "'");
                    } else {
                        result.put(colName.toUpperCase(), attr);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns entity.getAllAttributes() when table-per-class rules give this entity a full table
     * of its own, otherwise a new list of its own attributes. The full set applies in three cases.
     * First, the root is TABLE_PER_CLASS, is also the nearest strategy parent, and the entity
     * declares no type but has a persistent parent. Second, the entity declares TABLE_PER_CLASS
     * and has a persistent parent. Third, a non-root strategy parent declares TABLE_PER_CLASS.
     */
    public static List<EntityAttribute> getAttributesUseFromTablePerClass(Entity entity) {
        Entity rootEntity = getHierarchyRoot(entity);

        Preconditions.checkNotNullArgument(rootEntity, "Not found root entity for " + entity.getFqn());

        Entity parentWithStrategy = getParentWithStrategy(entity);
        Entity persistentParent = getPersistentParent(entity);

        List<EntityAttribute> result;
        if ((persistentParent != null &&
                rootEntity.getInheritanceType() == Entity.InheritanceType.TABLE_PER_CLASS &&
                rootEntity == parentWithStrategy &&
                entity.getInheritanceType() == null) ||
                (persistentParent != null && entity.getInheritanceType() == Entity.InheritanceType.TABLE_PER_CLASS) ||
                (parentWithStrategy != null && rootEntity != parentWithStrategy &&
                        parentWithStrategy.getInheritanceType() == Entity.InheritanceType.TABLE_PER_CLASS)) {
            result = entity.getAllAttributes();
        } else {
            result = new ArrayList<>(entity.getAttributes());
        }

        return result;
    }

    /**
     * Lists entities whose own attributes include an enum attribute of this enum's FQN, in project
     * entity order. The contains check keeps each entity once.
     */
    public static List<Entity> getReferencesEnum(StudioProject studioProject, com.telsaria.studio.backend.model.Enum enm) {
        List<Entity> result = new ArrayList<>();

        for (Entity entity : studioProject.getEntities()) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                if (attribute.isEnum() && enm.getFqn().equals(attribute.getType().getFqn()) &&
                        !result.contains(entity)) {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    /**
     * Same as getReferencesEnum, but for attributes where isClass() is true and whose type has the
     * given entity's FQN.
     */
    public static List<Entity> getReferencesEntities(StudioProject studioProject, Entity entityToCheck) {
        List<Entity> result = new ArrayList<>();

        for (Entity entity : studioProject.getEntities()) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                if (attribute.isClass() && entityToCheck.getFqn().equals(attribute.getType().getFqn()) &&
                        !result.contains(entity)) {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    /**
     * Only direct children are returned, matched by parent FQN.
     */
    public static List<Entity> getChildEntities(StudioProject studioProject, Entity rootEntity) {
        List<Entity> entities = new ArrayList<>();

        for (Entity e : studioProject.getEntities()) {
            Entity parent = e.getParent();
            if (parent != null && rootEntity.getFqn().equals(parent.getFqn())) {
                entities.add(e);
            }
        }

        return entities;
    }

    public static List<Entity> getAllChildEntities(StudioProject studioProject, Entity entity) {
        return getAllChildEntities(entity, studioProject.getEntities());
    }

    /**
     * Depth-first: each direct child is followed immediately by all of its descendants. Parents
     * are matched with equals rather than by FQN.
     */
    public static List<Entity> getAllChildEntities(Entity entity, Collection<Entity> entities) {
        List<Entity> entitiesList = new ArrayList<>();
        for (Entity parent : entities) {
            if (entity.equals(parent.getParent())) {
                entitiesList.add(parent);
                entitiesList.addAll(getAllChildEntities(parent, entities));
            }
        }
        return entitiesList;
    }

    /**
     * @param entity entity
     * @return A list of attributes including all embedded attributes and all parent attributes taking into account
     *      single table strategy, exclude collection attributes and attributes without column.
     */
    public static List<EntityAttribute> getAttributesForTable(StudioProject studioProject, Entity entity) {
        // Starts from own attributes, or all attributes under table-per-class. Then it adds the
        // attributes of single-table descendants that share this table, flattened embedded columns
        // and mapped-superclass attributes, and finally filters the list.
        List<EntityAttribute> personalAttributes = getAttributesUseFromTablePerClass(entity);

        List<Entity> childEntitiesSingleTableStrategy = getChildEntitiesSingleTableStrategy(studioProject, entity);
        for (Entity childEntity : childEntitiesSingleTableStrategy) {
            personalAttributes.addAll(childEntity.getAttributes());
        }

        Map<String, EntityAttribute> embeddedAttributes = fetchEmbeddedAttributes(entity);
        for (Map.Entry<String, EntityAttribute> entry : embeddedAttributes.entrySet()) {
            // Each embedded column is added as a copy whose column is set to the resolved name, so
            // the original attribute keeps its own column value.
            EntityAttributeModel attrModel = new EntityAttributeModel();
            EntityAttribute value = entry.getValue();
            attrModel.copyFrom(value);
            attrModel.setColumn(entry.getKey());
            personalAttributes.add(attrModel);
        }

        personalAttributes.addAll(getMappedSuperClassAttributes(entity));

        Iterator<EntityAttribute> attributesIterator = personalAttributes.iterator();
        while (attributesIterator.hasNext()) {
            EntityAttribute ea = attributesIterator.next();
            // Drops the embedded holder attributes, whose columns were already added flattened
            // above, together with to-many attributes and any attribute without a column.
            if (ea.isEmbedded() || ea.getMappingType() == EntityAttribute.MappingType.EMBEDDED
                    || ea.isCardinalityMany() || Strings.isNullOrEmpty(ea.getColumn())) {
                attributesIterator.remove();
            }
        }

        return personalAttributes;
    }

    /**
     * Collects attributes of consecutive mapped-superclass ancestors, nearest first. It stops at
     * the first parent that is not a mapped superclass.
     */
    private static List<EntityAttribute> getMappedSuperClassAttributes(Entity entity) {
        List<EntityAttribute> attrs = new ArrayList<>();
            Entity parent = entity.getParent();
            if (parent != null && parent.isMappedSuperclass()) {
                attrs.addAll(parent.getAttributes());
                List<EntityAttribute> mappedSuperClassAttributes = getMappedSuperClassAttributes(parent);
                attrs.addAll(mappedSuperClassAttributes);
            }
        return attrs;
    }

    /**
     * Returns the entities in the list that declare their own EMBEDDED-mapped attribute of the
     * given type. Each entity is added once, thanks to the break, and the HashSet keeps no order.
     */
    public static Set<Entity> getEntityForAttributeEmbedded(List<Entity> entities, Entity entity) {
        Set<Entity> entitiesSet = new HashSet<>();
        String fqn = entity.getFqn();
        for (Entity candidateEntity : entities) {
            for (EntityAttribute ea : candidateEntity.getAttributes()) {
                if (ea.getMappingType() == EntityAttribute.MappingType.EMBEDDED &&
                        ea.getType().getFqn().equals(fqn)) {
                    entitiesSet.add(candidateEntity);
                    break;
                }
            }
        }
        return entitiesSet;
    }

    /**
     * Takes direct children whose effective inheritance type is SINGLE_TABLE, each followed by all
     * of its descendants. The descendants are included whatever their own strategy is.
     */
    public static List<Entity> getChildEntitiesSingleTableStrategy(StudioProject studioProject, Entity entity) {
        List<Entity> childEntities = new ArrayList<>();
        for (Entity candidateEntity : studioProject.getEntities()) {
            if (getInheritanceType(candidateEntity) == Entity.InheritanceType.SINGLE_TABLE &&
                    entity.equals(candidateEntity.getParent())) {
                childEntities.add(candidateEntity);
                childEntities.addAll(getAllChildEntities(studioProject, candidateEntity));
            }
        }
        return childEntities;
    }

    /**
     * Merges the per-attribute maps of every own composite-key attribute into one case-insensitive
     * map; a later column key overwrites an earlier one.
     */
    public static Map<String, EntityAttribute> fetchCompKeyAttributes(Entity entity) {
        Map<String, EntityAttribute> result = new CaseInsensitiveMap();

        Collection<EntityAttribute> attributes = entity.getAttributes();
        for (EntityAttribute attribute : attributes) {
            if (attribute.isCompKeyType()) {
                Map<String, EntityAttribute> map = fetchCompKeyAttributes(attribute);
                result.putAll(map);
            }
        }
        return result;
    }

    /**
     * For a composite-key reference with join columns, maps each key-entity attribute with a DDL
     * column to the join-column key returned by StudioUtils.getKeyFromValue for that column.
     * Transient and column-less attributes are skipped, and blank keys are dropped. An empty map
     * is returned when there are no join columns or no key type.
     */
    public static Map<String, EntityAttribute> fetchCompKeyAttributes(EntityAttribute attribute) {
        if (!attribute.isCompKeyType() || attribute.getJoinColumns().isEmpty()) {
            return Collections.emptyMap();
        }

        Entity e = ((Entity) attribute.getType()).getCompKeyType();
        if (e == null) {
            return Collections.emptyMap();
        }

        Map<String, EntityAttribute> result = new LinkedHashMap<>();
        for (EntityAttribute attr : e.getAttributes()) {
            if (attr.isTransient() || StringUtils.isBlank(attr.getDdlManipulationColumn())) {
                continue;
            }
            String key = StudioUtils.getKeyFromValue(attribute.getJoinColumns(), attr.getDdlManipulationColumn());
            if (StringUtils.isNotBlank(key)) {
                result.put(key, attr);
            }
        }
        return result;
    }

    /**
     * Filters entity.getInheritedAttributes() down to persistent ones, keeping their order.
     */
    public static Collection<EntityAttribute> getInheritedPersistentAttributes(Entity entity) {
        List<EntityAttribute> attributes = new ArrayList<>() ;

        for (EntityAttribute attribute : entity.getInheritedAttributes()) {
            if (attribute.isPersistent()) {
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    /**
     * Renames a column inside every index and unique constraint that lists it, keeping column
     * order. Because the result is a set, renaming to a column already present merges them: {A, B}
     * with A renamed to B becomes {B}.
     */
    public static void updateColumnInIndex(String oldColumnName, String newColumnName, Entity entity) {
        for (Index index : entity.getIndexes()) {
            if (index.getAttributes().contains(oldColumnName)) {
                index.setAttributes(index.getAttributes().stream()
                        .map(c -> Objects.equals(oldColumnName,c) ? newColumnName : c)
                        .collect(Collectors.toCollection(LinkedHashSet::new)));
            }
        }
        for (Index index : entity.getUniqueConstraints()) {
            if (index.getAttributes().contains(oldColumnName)) {
                index.setAttributes(index.getAttributes().stream()
                        .map(c -> Objects.equals(oldColumnName,c) ? newColumnName : c)
                        .collect(Collectors.toCollection(LinkedHashSet::new)));
            }
        }
    }

    /**
     * Builds a persistent entity with a generated name and table. The parent and id attributes are
     * then chosen by id type. STRING uses the given parent and adds an id attribute when that
     * parent is the default string-id parent. EMBEDDED either adds an embedded "id" or extends the
     * composite key entity. Other non-null types get the default parent, and a null id type gets
     * no parent. Finally the main data store is set and a uuid attribute is added if needed.
     */
    @NotNull
    public static EntityModel createPersistentEntityModel(@NotNull StudioProject studioProject,
                                                          @NotNull EntityCreationInfo creationInfo) {
        EntityModel entity = new EntityModel();
        entity.setPackageName(creationInfo.targetPackage);
        entity.setName(EntityDesignHelper.generateEntityName(creationInfo.className, studioProject));
        entity.setTable(EntityDesignHelper.generateTableName(creationInfo.className, studioProject));
        entity.setClassName(creationInfo.className);
        entity.setPersistentEntity(true);

        IdTypeHelper.IdType idType = creationInfo.idType;
        if (idType == IdTypeHelper.IdType.STRING) {
            Entity entityToExtend = creationInfo.parentEntity;
            if (entityToExtend != null) {
                entity.setParent(entityToExtend);

                if (Objects.equals(entityToExtend.getFqn(), IdTypeHelper.getDefaultParentFqn(idType))) {
                    String attrName = creationInfo.idAttributeName;
                    String attrLength = creationInfo.idAttributeLength;
                    // A DATATYPE mapping never reads cardinality, so null is passed; an id named
                    // "code" gets column "CODE".
                    String column = EntityDesignHelper.generateAttributeColumnName(attrName, EntityAttribute.MappingType.DATATYPE, null,
                        Datatypes.BasicDatatype.String, false);
                    EntityAttributeModel pkAttribute = new EntityAttributeModel(attrName, Datatypes.BasicDatatype.String,
                        EntityAttribute.MappingType.DATATYPE, column, null, attrLength, false);
                    pkAttribute.setId(true);
                    pkAttribute.setMandatory(true);
                    pkAttribute.setPersistent(true);

                    entity.getAttributes().add(pkAttribute);
                }
                // In a single-table hierarchy with a persistent ancestor, the entity shares that
                // ancestor's table, so the generated table name is cleared.
                Entity.InheritanceType inheritanceType = EntityDesignHelper.getInheritanceType(entityToExtend);
                if (inheritanceType == Entity.InheritanceType.SINGLE_TABLE &&
                        EntityDesignHelper.getPersistentParent(entity) != null)
                    entity.setTable(null);
            }
        } else if (idType == IdTypeHelper.IdType.EMBEDDED) {
            // Throws NullPointerException when the EMBEDDED id type arrives without a composite
            // key entity.
            Entity compositeKeyEntity = Objects.requireNonNull(creationInfo.compositeKeyEntity);
            if (compositeKeyEntity.isEmbeddable()) {
                // An embeddable key becomes an embedded "id" attribute with an empty column name,
                // since its columns come from the embeddable's own attributes.
                EntityAttributeModel pkAttribute = new EntityAttributeModel("id", compositeKeyEntity, EntityAttribute.MappingType.EMBEDDED, "", null);
                pkAttribute.setId(true);
                pkAttribute.setMandatory(true);
                entity.getAttributes().add(pkAttribute);

                entity.setParent(IdTypeHelper.getDefaultParent(idType, studioProject));
            } else {
                // A key entity that is not embeddable becomes the parent instead, and a
                // single-table strategy again clears the generated table.
                entity.setParent(compositeKeyEntity);
                Entity.InheritanceType inheritanceType = EntityDesignHelper.getInheritanceType(compositeKeyEntity);
                if (inheritanceType == Entity.InheritanceType.SINGLE_TABLE)
                    entity.setTable(null);
            }
        } else if (idType != null) {
            Entity parentEntity = IdTypeHelper.getDefaultParent(idType, studioProject);
            if (parentEntity != null) {
                entity.setParent(parentEntity);
            }
        }

        entity.setDataStore(studioProject.getMainDataStore());
        // This must run after the parent is set, because it checks for a persistent ancestor.
        addUuidIfRequired(entity, idType);

        return entity;
    }

    @NotNull
    public static EntityModel createEmbeddedEntityModel(@NotNull StudioProject studioProject,
                                                        @NotNull EntityCreationInfo creationInfo) {
        EntityModel entity = new EntityModel();
        entity.setPackageName(creationInfo.targetPackage);
        entity.setName(EntityDesignHelper.generateEntityName(creationInfo.className, studioProject));
        entity.setClassName(creationInfo.className);
        entity.setPersistentEntity(true);
        entity.setParent(EntityDesignHelper.getDefaultEmbeddableEntity(studioProject));
        entity.setMetaClass(true);
        entity.setDataStore(studioProject.getMainDataStore());
        entity.setEmbeddable(true);

        return entity;
    }

    @NotNull
    public static EntityModel createNotPersistentEntityModel(@NotNull StudioProject studioProject,
                                                             @NotNull EntityCreationInfo creationInfo) {
        EntityModel entity = new EntityModel();
        entity.setPackageName(creationInfo.targetPackage);
        entity.setName(EntityDesignHelper.generateEntityName(creationInfo.className, studioProject));
        entity.setTable(EntityDesignHelper.generateTableName(creationInfo.className, studioProject));
        entity.setClassName(creationInfo.className);
        entity.setNonPersistent(true);

        IdTypeHelper.IdType idType = creationInfo.idType;
        if (idType == IdTypeHelper.IdType.STRING) {
            Entity entityToExtend = creationInfo.parentEntity;

            entity.setParent(entityToExtend);

            if (entityToExtend != null && entityToExtend.getFqn().equals(IdTypeHelper.getDefaultParentFqn(idType))) {
                String attrName = creationInfo.idAttributeName;
                String attrLength = creationInfo.idAttributeLength;
                EntityAttributeModel pkAttribute = new EntityAttributeModel(attrName, Datatypes.BasicDatatype.String,
                        EntityAttribute.MappingType.DATATYPE, null, null, attrLength, false);
                pkAttribute.setId(true);
                pkAttribute.setMandatory(true);
                pkAttribute.setPersistent(false);
                pkAttribute.setTransient(true);
                pkAttribute.setMetaProperty(true);

                entity.getAttributes().add(pkAttribute);
            }
        } else if (idType == IdTypeHelper.IdType.UUID) {
            entity.setParent(EntityDesignHelper.getDefaultBaseProjectEntity(studioProject,
                    "com.telsaria.cuba.core.entity.BaseUuidEntity"));
        } else {
            entity.setParent(IdTypeHelper.getDefaultParent(idType, studioProject));
        }

        // These flags are set after the id branch, so the final model is always non-persistent
        // with no table, whatever was set above.
        entity.setMetaClass(true);
        entity.setPersistentEntity(false);
        entity.setNonPersistent(true);
        entity.setTable(null);
        addUuidIfRequired(entity, idType);

        return entity;
    }

    /**
     * Adds a system "uuid" attribute with column "UUID" and sets hasUuid, but only when the id
     * type is not UUID (null counts as not UUID) and there is no persistent ancestor. Existing
     * attributes are not checked, so a second call adds another.
     */
    private static void addUuidIfRequired(@NotNull EntityModel entityModel, @Nullable IdTypeHelper.IdType idType) {
        if ((idType != IdTypeHelper.IdType.UUID) &&
                EntityDesignHelper.getPersistentParent(entityModel) == null) {
            EntityAttributeModel uuidAttr = new EntityAttributeModel("uuid", Datatypes.BasicDatatype.UUID, EntityAttribute.MappingType.DATATYPE, "UUID", null);
            uuidAttr.setSystem(true);
            entityModel.getAttributes().add(uuidAttr);

            entityModel.setHasUuid(true);
        }
    }

    /**
     * Validity is taken from the referenced entity or enum; any other datatype counts as valid.
     */
    public static boolean isValidAttribute(EntityAttribute attribute) {
        Datatype type = attribute.getType();
        if (type instanceof Entity) {
            return ((Entity) type).isValid();
        }
        if (type instanceof com.telsaria.studio.backend.model.Enum) {
            return ((com.telsaria.studio.backend.model.Enum) type).isValid();
        }

        return true;
    }
}
