/*
 * Gathers static helpers that a studio backend uses to design entity models and keep their names,
 * tables, columns and hierarchy rules consistent. Name generators combine the project namespace
 * with a class name and add numeric suffixes until EntityDesignHelper's own uniqueness checks
 * pass. Hierarchy helpers walk getParent() chains to find persistent parents, the hierarchy root
 * and the inherited inheritance type; the DDL-side methods use these results to decide
 * discriminators and the columns a table needs. The create*EntityModel factories call the
 * generators first and then pick a parent and id attribute from an EntityCreationInfo. Every
 * method is static and keeps no state except the logger.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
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
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtil;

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
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityDesignHelper {

    private static Logger log = LoggerFactory.getLogger(EntityDesignHelper.class);

    /**
     * Matches any single character that is not a word character (a letter, digit or underscore),
     * so "a-b" has one match at the hyphen.
     */
    public static final Pattern PATTERN_SPECIAL_SYMBOLS = Pattern.compile("[^\\w]");

    /**
     * Returns "" when either the namespace or the class name is empty. Otherwise the namespace and
     * class name are joined by "_" on platform 7.0+ with the underscore option on, or by "$"
     * otherwise. For namespace "sales" and class "Order" the first candidate is "sales$Order". If
     * another class already owns it, the loop tries "sales$Order_1", then "sales$Order_2", and so
     * on.
     */
    public static String generateEntityName(String className, StudioProject project) {
        String namespace = project.getNamespace();
        if (Strings.isNullOrEmpty(namespace) || Strings.isNullOrEmpty(className)) {
            return "";
        }

        Project ideaProject = project.getProject();
        ProjectState state = PluginProjectConfig.getInstance(ideaProject).getState();
        String separator = PlatformVersion.platform_7_0_plus(ideaProject) && state.isGenerateEntityNameWithUnderscore ? "_" : "$";
        String entityName = namespace + separator + className;
        int index = 1;
        // index is incremented after use, so the first retry carries suffix 1.
        while (entityNameNotUnique(project, entityName, className)) {
            entityName = namespace + separator + className + "_" + index++;
        }
        return entityName;
    }

    /**
     * A name counts as taken only when an entity with that name exists and has a different class
     * name. Regenerating the name for the same class therefore gives back its current name instead
     * of a suffixed one.
     */
    private static boolean entityNameNotUnique(StudioProject project, String entityName, String className) {
        Entity existingEntity = project.getEntityByName(entityName);
        return existingEntity != null && !Objects.equals(existingEntity.getClassName(), className);
    }

    /**
     * Returns true only if the entity has no discriminator column of its own, no ancestor declares
     * a table, and no BaseEntity in a base project without DDL generation extends it in the same
     * data store. Any one of these conditions makes it return false at once.
     */
    public static boolean defaultDiscriminatorToCreate(Entity entity, StudioProject project) {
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
        for (BaseProject baseProject : project.allBaseProjects()) {
            // Base projects whose DDL scripts are generated are skipped; only children found in
            // the other base projects can rule out the default discriminator.
            if (project.isGenerateDdlScripts(baseProject)) {
                continue;
            }
            for (Entity e : baseProject.getEntitiesOf(entity.getDataStoreName())) {
                if (entity.equals(e.getParent()) && e instanceof BaseEntity) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Walks every project entity class through the PSI. It looks for a class annotated with
     * MetaClass whose parent entity is pc, ignoring pc itself. A mapped superclass child counts
     * only if it has a persistent child of its own, which is checked by recursion. The one-element
     * array lets the lambda record the result, because a lambda cannot assign a local variable.
     */
    public static boolean existPersistentChild(PsiClass pc, Project project) {
        boolean[] found = {false};
        EntitySearch.getInstance(project).walkProjectEntityClasses(aClass -> {
            if (Objects.equals(pc.getQualifiedName(), aClass.getQualifiedName())
                    || !MetadataUtil.hasAnnotation(aClass, "com.telsaria.chile.core.annotations.MetaClass")) {
                // Returning true from the callback moves on to the next class.
                return true;
            }
            PsiClass parentEntity = MetadataUtil.getParentEntity(aClass);
            if (parentEntity == null
                    || !Objects.equals(pc.getQualifiedName(), parentEntity.getQualifiedName())) {
                return true;
            }
            if (MetadataUtil.hasAnnotation(aClass, "javax.persistence.MappedSuperclass")
                    && !existPersistentChild(aClass, project)) {
                return true;
            }
            found[0] = true;
            // The flag is set before returning false, so the result is recorded even if the walk
            // stops here.
            return false;
        });
        return found[0];
    }

    /**
     * Model-based version of the PSI check above. It scans project entities, skipping the entity
     * itself and any entity whose isMetaClass() is true. It returns true for the first direct
     * child (matched by parent FQN) that is not a mapped superclass, or that is a mapped
     * superclass with a persistent child of its own.
     */
    public static boolean existPersistentChild(Entity entity, StudioProject project) {
        for (Entity e : project.getEntities()) {
            if (Objects.equals(entity.getFqn(), e.getFqn()) || e.isMetaClass()) {
                continue;
            }
            Entity eponentParent = e.getParent();
            if (eponentParent != null && Objects.equals(entity.getFqn(), eponentParent.getFqn())) {
                if (!e.isMappedSuperclass() || existPersistentChild(e, project)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds two method descriptors to the entity: a public equals(Object o) annotated with Override
     * and a public int hashCode() annotated with Override. Both are only appended to the method
     * list; no check is made for methods already present, so calling it twice adds duplicates.
     */
    public static void addEqualsAndHasCodeMethods(Entity entity) {
        Method equals = new Method();
        equals.setName("equals");
        Set<String> equalsAnn = new LinkedHashSet<>();
        equalsAnn.add("Override");
        equals.setAnnotations(equalsAnn);
        equals.setModifiers("public");
        equals.setSignature(new String[]{"Object"});
        equals.setParamNames(new String[]{"o"});
        entity.getMethods().add(equals);

        Method hashCode = new Method();
        hashCode.setName("hashCode");
        Set<String> hashCodeAnn = new LinkedHashSet<>();
        hashCodeAnn.add("Override");
        hashCode.setAnnotations(hashCodeAnn);
        hashCode.setModifiers("public");
        hashCode.setType("int");
        entity.getMethods().add(hashCode);
    }

    /**
     * Finds the nearest persistent ancestor that declares its own inheritance type. Non-persistent
     * ancestors are skipped by getPersistentParent, and persistent ones without a type are passed
     * over. Returns null for a null entity or when no such ancestor exists.
     */
    @Nullable
    public static Entity getParentWithStrategy(Entity entity) {
        if (entity == null) return null;
        Entity parent = getPersistentParent(entity);
        while (parent != null && parent.getInheritanceType() == null) {
            parent = getPersistentParent(parent);
        }
        return parent;
    }

    /**
     * Only embeddable entities can act as a composite key, so for any other entity the list stays
     * empty without scanning. For an embeddable, it collects the qualified names of project entity
     * classes whose id field type resolves to an entity class with this entity's FQN.
     */
    public static List<String> usingAsPrimaryKeyEntities(Entity entity, Project project) {
        List<String> names = new ArrayList<>();
        if (entity.isEmbeddable()) {
            EntitySearch.getInstance(project).walkProjectEntityClasses(aClass -> {
                PsiField idAttribute = MetadataUtil.findIdAttribute(aClass);
                if (idAttribute == null) {
                    return true;
                }
                PsiClass idTypeClass = PsiUtil.resolveClassInClassTypeOnly(idAttribute.getType());
                // Id fields whose type does not resolve to a class, or resolves to a class that is
                // not an entity, are skipped.
                if (idTypeClass == null || !MetadataUtil.isEntity(idTypeClass)) {
                    return true;
                }
                if (Objects.equals(idTypeClass.getQualifiedName(), entity.getFqn())) {
                    names.add(aClass.getQualifiedName());
                }
                return true;
            });
        }
        return names;
    }

    /**
     * Tries the attribute names in this fixed order and stops at the first one the entity has. If
     * the entity has both "title" and "label", the pattern becomes "%s|title". Returns false and
     * leaves the pattern untouched when none exist.
     */
    public static boolean setDefaultInstanceName(EntityModel entityModel) {
        return processInstanceName(entityModel, "name")
                || processInstanceName(entityModel, "title")
                || processInstanceName(entityModel, "caption")
                || processInstanceName(entityModel, "label")
                || processInstanceName(entityModel, "summary")
                || processInstanceName(entityModel, "description");
    }

    /**
     * The name pattern format is "<format>|<comma-separated attribute names>", so "%s|name" shows
     * the single attribute's value.
     */
    private static boolean processInstanceName(EntityModel entity, String instanceName) {
        EntityAttribute attribute = entity.getAttributeEx(instanceName);
        if (attribute != null) {
            entity.setNamePattern("%s|" + attribute.getName());
            return true;
        }
        return false;
    }

    /**
     * Convenience overload with no extra attributes to search.
     */
    public static void removeAttributeFromNamePattern(EntityModel entity, String attributeName) {
        removeAttributeFromNamePattern(entity, Collections.emptyList(), attributeName);
    }

    /**
     * Removes an attribute from the entity's name pattern: its placeholder is dropped from the format part
     * and its name from the attribute list.
     *
     * @param entity         entity with a name pattern
     * @param attributes     additional attributes to search by name
     * @param attributeName  attribute name to remove
     */
    public static void removeAttributeFromNamePattern(EntityModel entity, Collection<EntityAttribute> attributes, String attributeName) {
        // Nothing to do without a pattern.
        if (Strings.isNullOrEmpty(entity.getNamePattern())) {
            return;
        }
        // searchInParents is true, so an entity without its own pattern works on the nearest
        // ancestor's pattern. The result is still written to this entity.
        Collection<EntityAttribute> namePatternAttributes = getNamePatternAttributes(entity, attributes, true);
        EntityAttribute attribute = namePatternAttributes.stream()
                .filter(entityAttribute -> entityAttribute.getName().equals(attributeName))
                .findFirst()
                .orElse(null);
        if (attribute == null) {
            return;
        }
        // The attribute's position in the list tells which "%s" to remove, because placeholders
        // and listed attributes correspond by order. The cast holds because
        // getNamePatternAttributes builds an ArrayList on every path.
        int placeholderIndex = ((List<EntityAttribute>) namePatternAttributes).indexOf(attribute);
        // A pattern made only of "|" characters splits into an empty array, since String.split
        // drops trailing empty strings, so the method returns without changes.
        String[] split = entity.getNamePattern().split("\\|");
        if (split.length == 0) {
            return;
        }
        // For "%s - %s|name,code" and attributeName "code", the index is 1 and the format "%s -
        // %s" becomes "%s - ".
        String pattern = removeNthOccurrence(split[0], "%s", placeholderIndex);

        namePatternAttributes.remove(attribute);
        // Joiner uses each remaining attribute's toString() to rebuild the list part after "|".
        String placeholders = Joiner.on(",").join(namePatternAttributes);

        // When both the format and the list end up empty, the pattern is cleared to null instead
        // of being left as a bare "|".
        if (Strings.isNullOrEmpty(pattern) && Strings.isNullOrEmpty(placeholders)) {
            entity.setNamePattern(null);
        } else {
            entity.setNamePattern(Strings.nullToEmpty(pattern) + '|' + Strings.nullToEmpty(placeholders));
        }
    }

    /**
     * Removes the n-th (zero-based) occurrence of lookup. For "a%sb%sc" with n = 1, the loop finds
     * positions 1 and then 4, and the result is "a%sbc". If there are fewer than n+1 occurrences,
     * the string is returned unchanged.
     */
    private static String removeNthOccurrence(String s, String lookup, int n) {
        int pos = -1;
        for (int i = 0; i <= n; i++) {
            // Each search starts one character past the previous match, so for the first search
            // pos + 1 is 0.
            pos = s.indexOf(lookup, pos + 1);
            if (pos < 0) {
                break;
            }
        }
        if (pos < 0) {
            return s;
        }
        return new StringBuilder(s).delete(pos, pos + lookup.length()).toString();
    }

    /**
     * Overload that searches no extra attributes.
     */
    public static Collection<EntityAttribute> getNamePatternAttributes(Entity entity, boolean searchInParents) {
        return getNamePatternAttributes(entity, Collections.emptyList(), searchInParents);
    }


    /**
     * Resolves the names after "|" in the entity's name pattern to attribute objects. Each name is
     * looked up among the entity's own attributes, then in newAttributes, then in
     * getInheritedAttributes. Names that are not found are dropped silently, so the result can be
     * shorter than the list in the pattern. With no pattern, it either follows the parent (when
     * searchInParents is set) or returns an empty list.
     */
    public static Collection<EntityAttribute> getNamePatternAttributes(Entity entity, Collection<EntityAttribute> newAttributes, boolean searchInParents) {
        Collection<EntityAttribute> result = new ArrayList<>();
        String namePattern = entity.getNamePattern();
        if (Strings.isNullOrEmpty(namePattern)) {
            Entity parent = entity.getParent();
            if (parent != null && searchInParents) {
                // This recursion passes only the parent, so newAttributes takes no part in the
                // ancestor lookup.
                return getNamePatternAttributes(parent, true);
            } else {
                return result;
            }
        }

        // A pattern without "|" yields an empty string here, which splits into no names, so the
        // result is empty.
        String placeholdersString = StringUtils.substringAfter(namePattern, "|");
        // Preserving all tokens keeps empty names from ",," or a trailing comma; they simply match
        // no attribute.
        String[] names = StringUtils.splitPreserveAllTokens(placeholdersString, ",");
        Collection<EntityAttribute> parentAttributes = getInheritedAttributes(entity);
        for (String name : names) {
            EntityAttribute attribute = getAttribute(entity, newAttributes, name);
            if (attribute == null) {
                attribute = parentAttributes.stream()
                        .filter(entityAttribute -> name.equals(entityAttribute.getName()))
                        .findFirst()
                        .orElse(null);
            }
            if (attribute != null) {
                result.add(attribute);
            }
        }
        return result;
    }

    /**
     * Looks in the entity's own attributes first and then among the not-yet-saved attributes
     * passed by the caller. Returns null if neither has the name.
     */
    @Nullable
    private static EntityAttribute getAttribute(Entity entity, Collection<EntityAttribute> newAttributes, String name) {
        EntityAttribute attribute = entity.getAttribute(name);
        if (attribute != null) {
            return attribute;
        }
        return newAttributes.stream()
                .filter(entityAttribute -> Objects.equals(entityAttribute.getName(), name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Delegates with the attribute's own name, mapping type, cardinality, type and owner flag.
     */
    @Nullable
    public static String generateAttributeColumnName(EntityAttribute attribute) {
        return generateAttributeColumnName(attribute.getName(), attribute.getMappingType(), attribute.getCardinality(),
                attribute.getType(), attribute.isOwner());
    }

    /**
     * Derives a database column name. DATATYPE and ENUM attributes use the underscored name, so
     * "createdBy" becomes "CREATED_BY". A single-valued reference gets "<NAME>_<ID>", so
     * "customer" becomes "CUSTOMER_ID", or "CUSTOMER_CODE" when the target has a string id
     * attribute "code". Returns null for a null name or mapping type, to-many or other mapping
     * types, a non-owning one-to-one, or a target with an embedded id. A result that is a reserved
     * keyword gets a trailing "_".
     */
    @Nullable
    public static String generateAttributeColumnName(String attributeName, EntityAttribute.MappingType mappingType,
                                                     EntityAttribute.Cardinality cardinality, Datatype attributeType,
                                                     boolean owner) {
        if (attributeName == null || mappingType == null) {
            return null;
        }
        String columnName = null;
        String underscoreName = EntityDesignHelper.toUnderscore(attributeName);

        if (mappingType == EntityAttribute.MappingType.DATATYPE || mappingType == EntityAttribute.MappingType.ENUM) {
            columnName = underscoreName;
        } else if ((mappingType == EntityAttribute.MappingType.COMPOSITION
                || mappingType == EntityAttribute.MappingType.ASSOCIATION)
                && cardinality != null && !cardinality.isMany() && !(cardinality == EntityAttribute.Cardinality.ONE_TO_ONE
                && !owner)) {
            String idString;
            String idName = "ID";
            if (attributeType != null && (attributeType instanceof Entity)) {
                Entity entity = (Entity) attributeType;
                IdTypeHelper.IdType idType = IdTypeHelper.getIdType(entity);
                if (idType == IdTypeHelper.IdType.STRING) {
                    EntityAttribute idAttribute = EntityDesignHelper.getIdAttributeOrNull(entity);
                    if (idAttribute != null) {
                        // For string ids the foreign key suffix is the target's id attribute name
                        // in upper case; for other id types it stays "ID".
                        idName = idAttribute.getName().toUpperCase();
                    }
                } else if (idType == IdTypeHelper.IdType.EMBEDDED) {
                    // An embedded (composite) id maps to several columns, so no single name can be
                    // derived.
                    return null;
                }
            }

            if (!Strings.isNullOrEmpty(underscoreName)) {
                idString = underscoreName + "_" + idName;
            } else {
                // An empty attribute name gives an empty column name instead of a bare "_ID".
                idString = "";
            }

            columnName = idString;
        }

        if (columnName != null) {
            // Passing null as the project here means the keyword check does not use project
            // settings.
            return DbManager.isReservedKeyword(columnName, null) ? columnName + "_" : columnName;
        }
        return null;
    }

    /**
     * Looks up the entity by FQN in the base projects and throws IllegalStateException when it is
     * absent.
     */
    public static Entity getDefaultSuperclassEntity(StudioProject project) {
        return getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.StandardEntity");
    }

    public static Entity getDefaultEmbeddableEntity(StudioProject project) {
        return getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.EmbeddableEntity");
    }

    public static Entity getAbstractNotPersistentEntity(StudioProject project) {
        return getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity");
    }

    /**
     * Embeddables and mapped superclasses count as persistent here, along with persistent
     * entities.
     */
    public static boolean isPersistent(Entity entity) {
        return entity.isPersistentEntity() || entity.isEmbeddable() || entity.isMappedSuperclass();
    }

    /**
     * An entity with no data store set is treated as belonging to the main store.
     */
    public static boolean isEntityOfMainDataStore(Entity entity) {
        return entity.getDataStore() == null || "_MAIN_".equals(entity.getDataStore().getName());
    }

    /**
     * Returns the first match in base-project order. It never returns null; a missing entity
     * raises IllegalStateException.
     */
    public static Entity getDefaultBaseProjectEntity(StudioProject project, String name) {
        for (BaseProject baseProject : project.allBaseProjects()) {
            BaseEntity entity = baseProject.getEntity(name);
            if (entity != null) {
                return entity;
            }
        }
        throw new IllegalStateException("Can not find entity " + name + ". It can happen if application components are not " +
                "loaded properly.");
    }

    /**
     * Converts camel case to upper snake case. "OrderLine" becomes "ORDER_LINE". With
     * "HTTPServer", an underscore goes only before the capital that starts a new word, giving
     * "HTTP_SERVER". Characters without a case, such as digits, pass through toUpperCase
     * unchanged. An empty string gives "".
     */
    public static String toUnderscore(String className) {
        char[] chars = className.toCharArray();
        int length = chars.length;
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < length; ++i) {
            char currentChar = chars[i];
            if (Character.isUpperCase(currentChar)) {
                appendUnderscore(chars, length, sb, i);
                sb.append(currentChar);
            } else {
                sb.append(Character.toUpperCase(currentChar));
            }
        }
        return sb.toString();
    }

    /**
     * Decides whether an underscore goes before the upper-case character at i. None goes at the
     * start or right after an existing '_'. One goes after a lower-case letter, or inside a run of
     * capitals when the next character is lower case. The i != length - 1 check keeps chars[i + 1]
     * inside the array.
     */
    private static void appendUnderscore(char[] chars, int length, StringBuilder sb, int i) {
        if (i == 0) {
            return;
        }
        char prev = chars[i - 1];
        if (prev == '_') {
            return;
        }
        if (Character.isLowerCase(prev)) {
            sb.append("_");
        } else if (i != length - 1 && Character.isLowerCase(chars[i + 1])) {
            sb.append("_");
        }
    }

    /**
     * Returns attributes of all ancestors: the parent, the parent's parent and so on
     * @param entity Entity class
     * @return List with attributes
     */
    public static Collection<EntityAttribute> getInheritedAttributes(Entity entity) {
        // Both a null entity and a root entity give an empty immutable list.
        if (entity == null || entity.getParent() == null) {
            return Collections.emptyList();
        }

        Entity parent = entity.getParent();
        // Copies the parent's attributes before adding the grandparent's, so the nearest
        // ancestor's attributes come first.
        Collection<EntityAttribute> collection = new ArrayList<>(parent.getAttributes());
        collection.addAll(getInheritedAttributes(parent));

        return collection;
    }

    /**
     * Returns the first attribute accepted by IdPredicate, searching the entity's own attributes
     * before entity.getInheritedAttributes(). Returns null when neither has one.
     */
    @Nullable
    public static EntityAttribute getIdAttributeOrNull(Entity entity) {
        EntityAttribute idAttribute = Iterables.find(entity.getAttributes(),
                new IdPredicate(), null);

        if (idAttribute == null) {
            idAttribute = Iterables.find(entity.getInheritedAttributes(),
                    new IdPredicate(), null);
        }
        return idAttribute;
    }

    /**
     * Same search as getIdAttributeOrNull, but a missing id raises SilentException naming the
     * entity's FQN.
     */
    @Nonnull
    public static EntityAttribute getIdAttribute(Entity entity) {
        EntityAttribute idAttribute = EntityDesignHelper.getIdAttributeOrNull(entity);
        if (idAttribute != null) {
            return idAttribute;
        }
        throw new SilentException(String.format("Entity %s has no attribute applicable for table id column",
                entity.getFqn()));
    }

    /**
     * @param entity Entity class
     * @return List with attributes whose type is the entity itself or one of its ancestors
     */
    public static List<EntityAttribute> getItselfAttributes(Entity entity) {
        // Gathers the FQNs of the entity and every ancestor; an attribute qualifies when its
        // type's FQN is in this list.
        List<String> entities = new ArrayList<>();
        entities.add(entity.getFqn());
        Entity parent = entity.getParent();
        while (parent != null) {
            entities.add(parent.getFqn());
            parent = parent.getParent();
        }
        List<EntityAttribute> attributes = new ArrayList<>();
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (entities.contains(attribute.getType().getFqn())) {
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    /**
     * Recursively skips non-persistent ancestors, such as mapped superclasses, and returns the
     * first persistent one, or null at the top of the chain.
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
     * Returns the entity's own inheritance type, else the nearest ancestor's, else SINGLE_TABLE.
     * The result is therefore never null.
     */
    @Contract(pure = true)
    @NotNull
    public static Entity.InheritanceType getInheritanceType(Entity entity) {
        if (entity.getInheritanceType() != null) {
            return entity.getInheritanceType();
        } else if (entity.getParent() != null) {
            return getInheritanceType(entity.getParent());
        } else {
            return Entity.InheritanceType.SINGLE_TABLE;
        }
    }

    /**
     * Builds "<NAMESPACE>_<CLASS>" in upper snake case, so "sales" and "OrderLine" give
     * "SALES_ORDER_LINE", and returns "" if either input is empty. A reserved keyword gets a
     * trailing "_". On a clash the suffix is added to the base name without that underscore,
     * giving "SALES_ORDER_LINE_1", "_2" and so on.
     */
    public static String generateTableName(String className, StudioProject project) {
        String namespace = project.getNamespace();
        if (Strings.isNullOrEmpty(namespace)
                || Strings.isNullOrEmpty(className)) {
            return "";
        }
        String baseName = EntityDesignHelper.toUnderscore(namespace) + '_' +
                EntityDesignHelper.toUnderscore(className);
        String tableName = (DbManager.isReservedKeyword(baseName, project) ? baseName + "_" : baseName);
        int index = 1;
        while (tableNameNotUnique(project, tableName, className)) {
            tableName = baseName + "_" + index++;
        }
        return tableName;
    }

    /**
     * Searches all entity classes in the IDE project's global scope through EntitySearch inside
     * MetadataUtil.ra. A table name is taken only when a class with a different simple name
     * already maps to it, so an existing class keeps its own table name.
     */
    private static boolean tableNameNotUnique(StudioProject project, String tableName, String className) {
        Project ideProject = project.getProject();
        GlobalSearchScope globalAllScope = GlobalSearchScope.allScope(ideProject);
        EntitySearch search = EntitySearch.getInstance(ideProject);
        return MetadataUtil.ra((Computable<Boolean>) () -> {
            return search.getEntities(globalAllScope).stream()
                    .anyMatch(aClass -> !Objects.equals(aClass.getName(), className)
                            && Objects.equals(MetadataUtil.getTable(aClass), tableName));
        });
    }

    /**
     * Climbs through consecutive persistent parents. If the climb stops at a mapped superclass
     * that has a persistent ancestor higher up, the search restarts from that superclass. For A
     * (persistent) <- M (mapped superclass) <- B (persistent) <- C, the root of C is A, not B.
     * Returns the entity itself when it has no persistent parent, and null for null input.
     */
    @Nullable
    public static Entity getHierarchyRoot(Entity entity) {
        if (entity == null) { return null; }

        Entity rootEntity = entity;
        Entity parent = entity.getParent();
        while (parent != null && parent.isPersistentEntity()) {
            rootEntity = parent;
            parent = parent.getParent();
        }

        if (parent != null && parent.isMappedSuperclass()) {
            // A mapped superclass with nothing persistent above it ends the hierarchy, so the last
            // persistent entity found is the root.
            if (!hasPersistentAncestor(parent)) {
                return rootEntity;
            } else {
                return getHierarchyRoot(parent);
            }
        }

        return rootEntity;
    }

    /**
     * Looks at all ancestors above the given entity, not only its direct parent.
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
     * Finds the attribute in entity whose type is owner and whose mappedBy equals the given
     * mappedBy. Only the entity's own attributes are searched, not inherited ones.
     */
    @Nullable
    public static EntityAttribute getInverseAttribute(Entity entity, Entity owner, String mappedBy) {
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (owner.getFqn().equals(attribute.getType().getFqn()) && mappedBy.equals(attribute.getMappedBy())) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Finds, in the referenced entity, the attribute that points back to entity with the given
     * cardinality. Only the first candidate's type is checked for non-many-to-many cardinalities.
     * Returns null when the attribute's type is not an entity or nothing matches.
     */
    public static @Nullable EntityAttribute getRelatedAttr(Entity entity, EntityAttribute attribute, EntityAttribute.Cardinality card) {
        Datatype type = attribute.getType();
        if (!(type instanceof Entity)) {
            return null;
        }

        for (EntityAttribute entityAttribute : ((Entity) type).getAttributes()) {
            if (entity.getFqn().equals(entityAttribute.getType().getFqn()) && entityAttribute.getCardinality() == card) {
                if (card != EntityAttribute.Cardinality.MANY_TO_MANY) {
                    return entityAttribute;
                }
                boolean isCurrentOwner = attribute.isOwner();
                boolean isAnotherOwner = entityAttribute.isOwner();
                JoinTable currentAttributeJoinTable = attribute.getJoinTable();
                JoinTable anotherAttributeJoinTable = entityAttribute.getJoinTable();

                // A many-to-many pair matches in three cases: both sides own the same join table
                // name; the other side owns (while the current one does not, or owns with an empty
                // join table) and is named by the current side's mappedBy; or the current side
                // owns and the other side's mappedBy names it.
                if ((isAnotherOwner && isCurrentOwner && Objects.equals(anotherAttributeJoinTable.getName(), currentAttributeJoinTable.getName()))
                        || (((isAnotherOwner && !isCurrentOwner) || (isCurrentOwner && currentAttributeJoinTable.isEmpty() && isAnotherOwner))
                        && Objects.equals(entityAttribute.getName(), attribute.getMappedBy()))
                        || (!isAnotherOwner && isCurrentOwner && Objects.equals(entityAttribute.getMappedBy(), attribute.getName()))) {
                    return entityAttribute;
                }
            }
        }

        return null;
    }

    /**
     * Builds "<NAMESPACE>_<ENTITY>_<RELATED>_LINK", so "sales", "Order" and "Product" give
     * "SALES_ORDER_PRODUCT_LINK". Returns "" if any part is empty. A reserved keyword gets a
     * trailing "_". Unlike generateTableName, it does not check whether the name is unique.
     */
    public static String generateJoinTableName(Entity entity, Entity relatedEntity, StudioProject project) {
        String namespace = project.getNamespace();
        String entityName = entity.getClassName();
        String relatedClassName = relatedEntity.getClassName();
        if (Strings.isNullOrEmpty(namespace)
                || Strings.isNullOrEmpty(entityName)
                || Strings.isNullOrEmpty(relatedClassName)) {
            return "";
        }

        String tableName = String.format("%s_%s_%s_LINK",
                EntityDesignHelper.toUnderscore(namespace),
                EntityDesignHelper.toUnderscore(entityName),
                EntityDesignHelper.toUnderscore(relatedClassName));
        return DbManager.isReservedKeyword(tableName, project) ? tableName + "_" : tableName;
    }

    /**
     * The comparison ignores case: with namespace "sales", "sales_order" is valid and "ORDERS" is
     * not. A blank table name, or skipCheck set, is never reported as invalid.
     */
    public static boolean isTablePrefixInvalid(StudioProject project, String table, boolean skipCheck) {
        String namespace = project.getNamespace();
        return !StringUtils.isBlank(table) && !skipCheck && !table.toUpperCase()
                .startsWith(namespace.toUpperCase() + "_");
    }

    /**
     * Returns the first table set on the entity or its ancestors, so a single-table child reports
     * its parent's table. Returns "" when no entity in the chain has one or the entity is null.
     */
    public static String getTableName(Entity entity) {
        if (entity != null) {
            if (Strings.isNullOrEmpty(entity.getTable())) {
                return getTableName(entity.getParent());
            }
            return entity.getTable();
        }
        return "";
    }

    /**
     * Computes the hierarchy root and the inherited inheritance type, then delegates.
     */
    public static boolean mustHaveDiscriminator(Entity entity, StudioProject project) {
        return mustHaveDiscriminator(entity, getHierarchyRoot(entity), getInheritanceType(entity), project);
    }

    /**
     * Only the hierarchy root itself can need a discriminator, and the check compares references.
     * JOINED always needs one. SINGLE_TABLE needs one when a discriminator column is already named
     * or a persistent child exists. TABLE_PER_CLASS never does.
     */
    public static boolean mustHaveDiscriminator(Entity entity, Entity hierarchyRoot, Entity.InheritanceType inheritanceType,
                                                StudioProject project) {
        return hierarchyRoot == entity
                && (inheritanceType == Entity.InheritanceType.JOINED
                || (inheritanceType == Entity.InheritanceType.SINGLE_TABLE
                && (StringUtils.isNotBlank(entity.getDiscriminatorColumnName())
                || EntityDesignHelper.existPersistentChild(entity, project))));
    }

    @Nullable
    public static EntityAttribute.DeletePolicy getDeletePolicy(Entity entity, EntityAttribute attribute) {
        Datatype attributeType = attribute.getType();
        // No policy for non-entity attributes or references to soft-deleted entities
        if (!(attributeType instanceof Entity)) {
            return null;
        }
        Entity attributeEntity = (Entity) attributeType;
        if (attributeEntity.isSoftDeleteEx()) {
            return null;
        }

        // The policy comes from getOnDeleteInverse; the entity's soft-delete flag can only
        // suppress CASCADE, while other policies pass through.
        EntityAttribute.DeletePolicy deletePolicy = attribute.getOnDeleteInverse();
        // For a soft-deleted owner entity only the cascade policy is dropped
        if (entity.isSoftDeleteEx() && deletePolicy == EntityAttribute.DeletePolicy.CASCADE) {
            return null;
        }

        return deletePolicy;
    }

    /**
     * Returns a live filtered view of the entity's own attributes, not a copy; null entries are
     * excluded.
     */
    private static Collection<EntityAttribute> getEmbeddedAttributes(Entity entity) {
        return Collections2.filter(entity.getAttributes(),
                input -> input != null && input.isEmbedded());
    }

    /**
     * Resolve embedded attributes
     * @param entity entity class for search
     * @return map of columns
     */
    public static Map<String, EntityAttribute> fetchEmbeddedAttributes(Entity entity) {
        // The map ignores case, so column names that differ only by case collapse into one entry,
        // and a later embedded attribute replaces an earlier one.
        Map<String, EntityAttribute> allColumns = new CaseInsensitiveMap();

        Collection<EntityAttribute> embeddedAttributes = getEmbeddedAttributes(entity);
        for (EntityAttribute ea : embeddedAttributes) {
            allColumns.putAll(fetchEmbeddedAttributes(ea));
        }
        return allColumns;
    }

    /**
     * Returns the persistent attributes of the embedded attribute's entity, resolving nested embedded attributes
     * recursively
     *
     * @param entityAttribute entity attribute
     * @return resolved embedded attributes with real column name
     */
    public static Map<String, EntityAttribute> fetchEmbeddedAttributes(EntityAttribute entityAttribute) {
        // Starts the recursion with an empty chain of enclosing embedded attributes.
        return resolveEmbeddedAttributes(entityAttribute, new LinkedList<>());
    }

    /**
     * Throws IllegalArgumentException for an attribute that is not embedded, and
     * IllegalStateException when its type is not an entity.
     */
    public static Entity getEmbeddedEntity(EntityAttribute entityAttribute) {
        if (!entityAttribute.isEmbedded()) {
            throw new IllegalArgumentException("Attribute is not embedded: " + entityAttribute.getName());
        }
        Entity embeddedEntity;
        if (entityAttribute.getType() instanceof Entity) {
            embeddedEntity = (Entity) entityAttribute.getType();
        } else {
            throw new IllegalStateException("Cannot find embeddable entity, FQN: " + entityAttribute.getType().getFqn());
        }
        return embeddedEntity;
    }

    /**
     * Finds the attribute override of an embedded property along the chain of enclosing embedded attributes,
     * used for replacing the embedded attribute's column name with the defined one.
     *
     * @param definedEmbeddedAttributes list of entity attributes obtained by walking through embedded entity attributes
     * @param subEmbeddedAttribute      attribute to find the override for
     * @return Attribute override or <code>null</code> if not found
     */
    private static String getAttributeOverride(LinkedList<EntityAttribute> definedEmbeddedAttributes, EntityAttribute subEmbeddedAttribute) {
        // The list runs from the innermost embedded attribute outward, and the looked-up name
        // grows a prefix at each step. For address.geo.lat, geo's overrides are checked for "lat"
        // and then address's overrides for "geo.lat". Because later matches overwrite result, an
        // override on an outer attribute wins.
        String result = null;
        String name = subEmbeddedAttribute.getName();
        for (EntityAttribute at : definedEmbeddedAttributes) {
            if (at.getAttributeOverrides().containsKey(name)) {
                result = at.getAttributeOverrides().get(name);
            }
            name = at.getName() + '.' + name;
        }
        return result;
    }

    /**
     * Maps column names to the persistent attributes of the embedded entity and recurses into
     * nested embedded attributes. A column comes from an attribute override first (kept as
     * written), then from the DDL manipulation column, then from a generated name; the last two
     * are upper-cased. Attributes with no resolvable column are logged and skipped.
     */
    private static Map<String, EntityAttribute> resolveEmbeddedAttributes(EntityAttribute parentAttribute, LinkedList<EntityAttribute> attributeNames) {
        Map<String, EntityAttribute> columnsMap = new LinkedHashMap<>();
        Entity embeddedEntity = getEmbeddedEntity(parentAttribute);
        // The attribute goes to the front of the list, so the chain stays innermost-first for
        // getAttributeOverride.
        attributeNames.addFirst(parentAttribute);

        for (EntityAttribute ea : embeddedEntity.getAttributes()) {
            if (ea.isEmbedded()) {
                // Each nested call gets its own copy of the chain, so the addFirst inside it does
                // not leak into the sibling attributes handled next.
                columnsMap.putAll(resolveEmbeddedAttributes(ea, new LinkedList<>(attributeNames)));
            } else if (ea.isPersistent()) {
                String attributeOverride = getAttributeOverride(attributeNames, ea);
                if (!Strings.isNullOrEmpty(attributeOverride)) {
                    columnsMap.put(attributeOverride, ea);
                } else if (!Strings.isNullOrEmpty(ea.getDdlManipulationColumn())) {
                    columnsMap.put(ea.getDdlManipulationColumn().toUpperCase(), ea);
                } else {
                    String columnName = generateAttributeColumnName(ea);
                    if (columnName == null) {
                        log.debug("Studio cannot resolve embedded attribute '" + ea.getName() + "' of entity '"
                                + embeddedEntity.getClassName() + "'");
                        continue;
                    }
                    columnsMap.put(columnName.toUpperCase(), ea);
                }
            }
        }
        return columnsMap;
    }

    /**
     * Returns all attributes including inherited ones when the table-per-class strategy applies to the entity,
     * otherwise only its own attributes
     *
     * @param entity current entity
     * @return attributes
     */
    public static List<EntityAttribute> getAttributesUseFromTablePerClass(Entity entity) {
        // getHierarchyRoot returns at least the entity itself for a non-null entity, so the
        // precondition fails only for a null one.
        Entity root = getHierarchyRoot(entity);
        Preconditions.checkNotNullArgument(root, "Not found root entity for " + entity.getFqn());
        Entity parentPersistentWithStrategy = getParentWithStrategy(entity);
        Entity parentPersistent = getPersistentParent(entity);

        List<EntityAttribute> entityAttributes;
        // Inherited attributes are included in three cases. First, the root uses TABLE_PER_CLASS,
        // is the nearest ancestor with a strategy, and the entity declares none. Second, the
        // entity has a persistent parent and declares TABLE_PER_CLASS itself. Third, a non-root
        // ancestor with a strategy uses TABLE_PER_CLASS. Otherwise only the entity's own
        // attributes are returned, in a new list.
        if ((parentPersistent != null && root.getInheritanceType() == Entity.InheritanceType.TABLE_PER_CLASS
                && root == parentPersistentWithStrategy && entity.getInheritanceType() == null)
                || (parentPersistent != null
                && entity.getInheritanceType() == Entity.InheritanceType.TABLE_PER_CLASS)
                || (parentPersistentWithStrategy != null && root != parentPersistentWithStrategy
                && parentPersistentWithStrategy.getInheritanceType() == Entity.InheritanceType.TABLE_PER_CLASS)) {
            entityAttributes = entity.getAllAttributes();
        } else {
            entityAttributes = new ArrayList<>(entity.getAttributes());
        }
        return entityAttributes;
    }

    /**
     * Returns each entity whose own attributes include an enum attribute of the given enum type,
     * listed once in project order.
     */
    public static List<Entity> getReferencesEnum(StudioProject project, com.telsaria.studio.backend.model.Enum anEnum) {
        List<Entity> entitiesEnum = new ArrayList<>();
        for (Entity entity : project.getEntities()) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                if (attribute.isEnum() && anEnum.getFqn().equals(attribute.getType().getFqn())) {
                    if (!entitiesEnum.contains(entity)) {
                        entitiesEnum.add(entity);
                    }
                }
            }
        }

        return entitiesEnum;
    }

    /**
     * Get entity with references given entity
     *
     * @param project        metadata project
     * @param targetEntity   target entity
     * @return selected entity with reference given entity
     */
    public static List<Entity> getReferencesEntities(StudioProject project, Entity targetEntity) {
        // An entity with several attributes referencing the target is added only once; the order
        // follows project.getEntities().
        List<Entity> result = new ArrayList<>();
        for (Entity entity : project.getEntities()) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                if (attribute.isClass() && targetEntity.getFqn().equals(attribute.getType().getFqn())) {
                    if (!result.contains(entity)) {
                        result.add(entity);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only direct children, matched by parent FQN, are returned; deeper descendants are not.
     */
    public static List<Entity> getChildEntities(StudioProject project, Entity entity) {
        List<Entity> childEntities = new ArrayList<>();
        for (Entity e : project.getEntities()) {
            Entity parent = e.getParent();
            if (parent != null && entity.getFqn().equals(parent.getFqn())) {
                childEntities.add(e);
            }
        }

        return childEntities;
    }

    /**
     * Collects all descendants depth-first: each direct child is followed right away by its own
     * descendants. Parents are compared with equals, unlike the FQN comparison in
     * getChildEntities.
     */
    public static List<Entity> getAllChildEntities(StudioProject project, Entity parent) {
        List<Entity> childEntities = new ArrayList<>();
        for (Entity entity : project.getEntities()) {
            if (parent.equals(entity.getParent())) {
                childEntities.add(entity);
                childEntities.addAll(getAllChildEntities(project, entity));
            }
        }

        return childEntities;
    }

    /**
     * Builds the column-bearing attributes of the entity's table. It starts from its own (or
     * table-per-class inherited) attributes. It then adds attributes of single-table descendants
     * that share the table, copies of embedded attributes carrying their resolved columns, and
     * attributes of mapped superclass ancestors. Finally it drops entries that cannot map to a
     * single column.
     */
    public static List<EntityAttribute> getAttributesForTable(StudioProject project, Entity entity) {
        List<EntityAttribute> result = getAttributesUseFromTablePerClass(entity);

        for (Entity child : getChildEntitiesSingleTableStrategy(project, entity)) {
            result.addAll(child.getAttributes());
        }

        // add embedded attributes
        Map<String, EntityAttribute> embeddedAttributes = fetchEmbeddedAttributes(entity);
        for (Map.Entry<String, EntityAttribute> embeddedEntry : embeddedAttributes.entrySet()) {
            // A copy is made so the resolved column can be set without changing the attribute
            // owned by the embeddable entity.
            EntityAttributeModel clone = new EntityAttributeModel();
            clone.copyFrom(embeddedEntry.getValue());
            clone.setColumn(embeddedEntry.getKey());
            result.add(clone);
        }

        result.addAll(getMappedSuperClassAttributes(entity));
        Iterator<EntityAttribute> iterator = result.iterator();
        while (iterator.hasNext()) {
            EntityAttribute e = iterator.next();
            // This removes embedded holders, whose columns were added as copies above, to-many
            // references and attributes without a column.
            if (e.isEmbedded() || e.getMappingType() == EntityAttribute.MappingType.EMBEDDED
                    || (e.getCardinality() != null && e.getCardinality().isMany())
                    || Strings.isNullOrEmpty(e.getColumn())) {
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * Collects attributes from consecutive mapped superclass ancestors, nearest first, and stops
     * at the first ancestor that is not one.
     */
    private static List<EntityAttribute> getMappedSuperClassAttributes(Entity entity) {
        List<EntityAttribute> attributes = new ArrayList<>();
        Entity parent = entity.getParent();
        if (parent != null && parent.isMappedSuperclass()) {
            attributes.addAll(parent.getAttributes());
            attributes.addAll(getMappedSuperClassAttributes(parent));
        }
        return attributes;
    }

    /**
     * Get all entities with @Embedded attribute for provided entity (embedded type)
     *
     * @param entities       list of all metadata entities
     * @param embeddedEntity entity with @Embedded annotation
     * @return set of entities with attributes @Embedded annotation for embeddedEntity
     */
    public static Set<Entity> getEntityForAttributeEmbedded(List<Entity> entities, Entity embeddedEntity) {
        // A HashSet keeps each entity once, and the break stops scanning an entity after its first
        // matching attribute; the result has no defined order.
        Set<Entity> result = new HashSet<>();
        String fqn = embeddedEntity.getFqn();
        for (Entity entity : entities) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                if (attribute.getMappingType() == EntityAttribute.MappingType.EMBEDDED
                        && attribute.getType().getFqn().equals(fqn)) {
                    result.add(entity);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns direct children whose resolved inheritance type is SINGLE_TABLE, each followed by
     * all its descendants whatever their own type, since getAllChildEntities does not check it.
     */
    public static List<Entity> getChildEntitiesSingleTableStrategy(StudioProject project, Entity entity) {
        List<Entity> childEntitiesJoinedStrategy = new ArrayList<>();
        for (Entity e : project.getEntities()) {
            Entity.InheritanceType inheritanceType = getInheritanceType(e);
            if (inheritanceType == Entity.InheritanceType.SINGLE_TABLE && entity.equals(e.getParent())) {
                childEntitiesJoinedStrategy.add(e);
                childEntitiesJoinedStrategy.addAll(getAllChildEntities(project, e));
            }
        }

        return childEntitiesJoinedStrategy;
    }

    /**
     * Merges the key columns of every composite-key attribute; the case-insensitive map lets a
     * later column replace an earlier one that differs only by case.
     */
    public static Map<String, EntityAttribute> fetchCompKeyAttributes(Entity entity) {
        Map<String, EntityAttribute> allColumns = new CaseInsensitiveMap();

        for (EntityAttribute ea : entity.getAttributes()) {
            if (ea.isCompKeyType()) {
                allColumns.putAll(fetchCompKeyAttributes(ea));
            }
        }

        return allColumns;
    }

    /**
     * Returns an empty map unless the attribute is a composite-key type with join columns and its
     * type names a composite key entity. The cast assumes a composite-key attribute's type is an
     * Entity. Each non-transient key attribute that has a DDL column is stored under the
     * join-column key that StudioUtils.getKeyFromValue finds for that column; blank keys are
     * skipped.
     */
    public static Map<String, EntityAttribute> fetchCompKeyAttributes(EntityAttribute domainAttribute) {
        if (!domainAttribute.isCompKeyType() || domainAttribute.getJoinColumns().isEmpty()) {
            return Collections.emptyMap();
        }

        EntityAttribute compKeyAttribute = domainAttribute;
        Entity embeddedEntity = ((Entity) compKeyAttribute.getType()).getCompKeyType();
        if (embeddedEntity == null) {
            return Collections.emptyMap();
        }

        Map<String, EntityAttribute> rawColumn = new LinkedHashMap<>();
        for (EntityAttribute ea : embeddedEntity.getAttributes()) {
            if (ea.isTransient()) {
                continue;
            }

            if (StringUtils.isBlank(ea.getDdlManipulationColumn())) {
                continue;
            }

            String s = StudioUtils.getKeyFromValue(compKeyAttribute.getJoinColumns(), ea.getDdlManipulationColumn());
            if (StringUtils.isNotBlank(s)) {
                rawColumn.put(s, ea);
            }
        }

        return rawColumn;
    }

    /**
     * Keeps only the persistent attributes from entity.getInheritedAttributes(), in their original
     * order.
     */
    public static Collection<EntityAttribute> getInheritedPersistentAttributes(Entity entity) {
        List<EntityAttribute> result = new ArrayList<>();
        for (EntityAttribute attribute : entity.getInheritedAttributes()) {
            if (attribute.isPersistent()) {
                result.add(attribute);
            }
        }
        return result;
    }

    /**
     * Renames an attribute in every index and unique constraint that contains it, rebuilding each
     * set so entries keep their order. If newName was already in a set, the two entries merge into
     * one. Null index or constraint collections are skipped.
     */
    public static void updateColumnInIndex(String oldName, String newName, Entity entity) {
        if (entity.getIndexes() != null) {
            for (Index index : entity.getIndexes()) {
                if (index.getAttributes().contains(oldName)) {
                    index.setAttributes(index.getAttributes()
                            .stream()
                            .map(s -> Objects.equals(oldName, s) ? newName : s)
                            .collect(Collectors.toCollection(LinkedHashSet::new)));
                }
            }
        }
        if (entity.getUniqueConstraints() != null) {
            for (Index constraint : entity.getUniqueConstraints()) {
                if (constraint.getAttributes().contains(oldName)) {
                    constraint.setAttributes(constraint.getAttributes()
                            .stream()
                            .map(s -> Objects.equals(oldName, s) ? newName : s)
                            .collect(Collectors.toCollection(LinkedHashSet::new)));
                }
            }
        }
    }

    /**
     * Builds a new persistent entity model with a generated name and table. The parent and id
     * attribute depend on creationInfo.idType. It then assigns the main data store and adds a uuid
     * attribute when addUuidIfRequired decides one is needed.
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
        // For string ids, a String id attribute is added only when the parent is the default
        // string-id parent; another parent is set without adding an id attribute.
        if (idType == IdTypeHelper.IdType.STRING) {
            Entity parent = creationInfo.parentEntity;
            if (parent != null) {
                entity.setParent(parent);
                if (Objects.equals(parent.getFqn(), IdTypeHelper.getDefaultParentFqn(IdTypeHelper.IdType.STRING))) {
                    String attributeName = creationInfo.idAttributeName;
                    String attributeLength = creationInfo.idAttributeLength;
                    Datatype type = Datatypes.BasicDatatype.String;
                    EntityAttribute.MappingType mappingType = EntityAttribute.MappingType.DATATYPE;
                    // A DATATYPE mapping gives the underscored name, so an id named "code" gets
                    // column "CODE".
                    String columnName = EntityDesignHelper.generateAttributeColumnName(attributeName, mappingType, null,
                            type, false);
                    EntityAttributeModel attribute = new EntityAttributeModel(attributeName, type, mappingType, columnName,
                            null, attributeLength, false);
                    attribute.setId(true);
                    attribute.setMandatory(true);
                    attribute.setPersistent(true);
                    entity.getAttributes().add(attribute);
                }
            }
        } else if (idType == IdTypeHelper.IdType.EMBEDDED) {
            Entity compositeKeyEntity = creationInfo.compositeKeyEntity;
            // An embeddable composite key becomes an embedded "id" attribute on an entity that
            // takes the default parent for embedded ids.
            if (compositeKeyEntity.isEmbeddable()) {
                String attributeName = "id";
                Datatype type = compositeKeyEntity;
                EntityAttribute.MappingType mappingType = EntityAttribute.MappingType.EMBEDDED;
                // The embedded id attribute gets no column name of its own
                String columnName = "";
                EntityAttributeModel attribute = new EntityAttributeModel(attributeName, type, mappingType, columnName,
                        null);
                attribute.setId(true);
                attribute.setMandatory(true);
                entity.getAttributes().add(attribute);
                entity.setParent(IdTypeHelper.getDefaultParent(idType, studioProject));
            } else {
                // A non-embeddable entity passed as the composite key is made the parent instead.
                // Under SINGLE_TABLE inheritance the child shares the parent's table, so the
                // generated table is cleared.
                entity.setParent(compositeKeyEntity);
                if (EntityDesignHelper.getInheritanceType(compositeKeyEntity) == Entity.InheritanceType.SINGLE_TABLE) {
                    entity.setTable(null);
                }
            }
        } else if (idType != null) {
            // Any other id type takes its default parent; a null idType leaves the model without a
            // parent.
            Entity parent = IdTypeHelper.getDefaultParent(idType, studioProject);
            if (parent != null) {
                entity.setParent(parent);
            }
        }

        entity.setDataStore(studioProject.getMainDataStore());

        addUuidIfRequired(entity, idType);

        return entity;
    }

    /**
     * Builds a persistent, meta-class embeddable model whose parent is the project's default
     * EmbeddableEntity; if that entity cannot be found, getDefaultBaseProjectEntity throws. The
     * generated table name stays set on this model.
     */
    @NotNull
    public static EntityModel createEmbeddedEntityModel(@NotNull StudioProject studioProject,
                                                        @NotNull EntityCreationInfo creationInfo) {
        EntityModel entity = new EntityModel();
        entity.setPackageName(creationInfo.targetPackage);
        entity.setName(EntityDesignHelper.generateEntityName(creationInfo.className, studioProject));
        entity.setTable(EntityDesignHelper.generateTableName(creationInfo.className, studioProject));
        entity.setClassName(creationInfo.className);
        entity.setPersistentEntity(true);
        entity.setParent(EntityDesignHelper.getDefaultEmbeddableEntity(studioProject));
        entity.setMetaClass(true);

        entity.setDataStore(studioProject.getMainDataStore());
        return entity;
    }

    /**
     * Builds a non-persistent meta-class model. The parent is chosen by id type: for STRING it is
     * taken from creationInfo, and a transient meta-property String id is added when that parent
     * is the default string-id parent. For UUID it is BaseUuidEntity; for other types it is the
     * default parent. The generated table is cleared at the end, so the returned model has none.
     */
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
            Entity parent = creationInfo.parentEntity;
            entity.setParent(parent);
            if (parent != null && parent.getFqn().equals(IdTypeHelper.getDefaultParentFqn(IdTypeHelper.IdType.STRING))) {
                String attributeName = creationInfo.idAttributeName;
                String attributeLength = creationInfo.idAttributeLength;
                Datatype type = Datatypes.BasicDatatype.String;
                EntityAttribute.MappingType mappingType = EntityAttribute.MappingType.DATATYPE;
                EntityAttributeModel attribute = new EntityAttributeModel(attributeName, type, mappingType, null, null, attributeLength, false);
                attribute.setId(true);
                attribute.setMandatory(true);
                attribute.setPersistent(false);
                attribute.setTransient(true);
                attribute.setMetaProperty(true);
                entity.getAttributes().add(attribute);
            }
        } else if (idType == IdTypeHelper.IdType.UUID) {
            entity.setParent(EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, "com.telsaria.cuba.core.entity.BaseUuidEntity"));
        } else {
            entity.setParent(IdTypeHelper.getDefaultParent(idType, studioProject));
        }

        // These flags are set after the id branches and override the earlier setPersistent and
        // setTable calls.
        entity.setMetaClass(true);
        entity.setPersistentEntity(false);
        entity.setNonPersistent(true);
        entity.setTable(null);

        addUuidIfRequired(entity, idType);

        return entity;
    }

    /**
     * Adds a system "uuid" attribute with column "UUID" and marks the model as having a uuid. It
     * does nothing when the id type is UUID. It also does nothing when the parent already has a
     * uuid, is persistent and has a persistent parent of its own. A missing parent always gets the
     * attribute unless the id type is UUID.
     */
    private static void addUuidIfRequired(@NotNull EntityModel entity, @Nullable IdTypeHelper.IdType idType) {
        Entity parent = entity.getParent();
        if (idType != IdTypeHelper.IdType.UUID
                && (parent == null || !parent.isHasUuidEx() || !parent.isPersistentEntity() ||
                getPersistentParent(parent) == null)
        ) {
            EntityAttributeModel attribute = new EntityAttributeModel("uuid", Datatypes.BasicDatatype.UUID, EntityAttribute.MappingType.DATATYPE,
                    "UUID", null);
            attribute.setSystem(true);
            entity.getAttributes().add(attribute);
            entity.setHasUuid(true);
        }
    }
}
