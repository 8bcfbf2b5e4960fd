/*
 * Presents one entity attribute, backed by a PSI field or getter method, as the EntityAttribute
 * model. Each property is read again from the member's annotations, type and containing class
 * every time it is asked for. The member is held through a smart pointer and resolved anew by
 * getMember on each call, and getPsiClass and getEntity build on that. Many getters delegate to
 * the project's EntityAttributeCacheProvider, and the rest look annotations up inline inside
 * MetadataUtil.ra. Some results derive from others: isEnum, isDatatype and isEmbedded from
 * getMappingType, getFetchType from getCardinality when no fetch is declared, and getJoinColumns
 * from getType.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.util.AttributeUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.util.intellij.CubaPropertyUtil;
import com.telsaria.studio.common.model.UnknownDatatype;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.util.PropertyUtil;
import com.intellij.psi.util.PropertyUtilBase;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class EntityAttributePsi extends EntityAttribute {
    /**
     * Mixes fully qualified annotation names with short lowercase keys such as "column" and
     * "joinTable"; Arrays.asList keeps the written order and gives a fixed-size list, so add() or
     * remove() on it throws UnsupportedOperationException.
     */
    public static final List<String> knownAnnotations = Arrays.asList(
            "column", "javax.persistence.JoinColumn", "orderBy", "javax.persistence.Lob",
            "orderBy", "javax.persistence.OneToOne", "javax.persistence.OneToMany",
            "javax.persistence.ManyToMany", "javax.persistence.ManyToOne", "javax.persistence.MapsId",
            "onDelete", "onDeleteInverse", "javax.persistence.Temporal", "com.telsaria.cuba.core.entity.annotation.Lookup",
            "com.telsaria.cuba.core.entity.annotation.CaseConversion", "id",
            "javax.persistence.EmbeddedId", "com.telsaria.chile.core.annotations.Composition", "transient", "javax.persistence.Version",
            "javax.persistence.Embedded", "com.telsaria.cuba.core.entity.annotation.EmbeddedParameters",
            "metaProperty", "javax.persistence.AttributeOverrides",
            "javax.persistence.AssociationOverrides", "javax.persistence.JoinColumns",
            "joinTable", "com.telsaria.cuba.core.entity.annotation.SystemLevel",
            "javax.validation.constraints.Past", "javax.validation.constraints.Future", "javax.validation.constraints.NotNull",
            "javax.validation.constraints.Min", "javax.validation.constraints.Max", "javax.validation.constraints.Size",
            "length", "javax.validation.constraints.DecimalMin", "javax.validation.constraints.DecimalMax",
            "javax.validation.constraints.Pattern",
            "javax.validation.constraints.Email", "org.hibernate.validator.constraints.Email",
            "javax.validation.constraints.Digits", "com.telsaria.cuba.core.entity.annotation.CurrencyValue",
            "numberFormat"
    );

    /**
     * Holds the member as a smart pointer rather than a direct reference, so the attribute can
     * follow the element across edits; getMember resolves it on every access.
     */
    private final SmartPsiElementPointer<PsiMember> memberPointer;
    /**
     * Obtained once per instance from the member's project; every getter that delegates to it
     * passes the freshly resolved member.
     */
    private final EntityAttributeCacheProvider cacheProvider;
    /**
     * Not derived from PSI and starts empty; getAdditionalProperties hands out this same mutable
     * map, so changes made by callers persist on this instance.
     */
    private Map<String, String> additionalProperties = new HashMap<>();

    /**
     * The member must be non-null at construction, because its project is needed for both the
     * cache provider and the smart pointer manager.
     */
    public EntityAttributePsi(PsiMember member) {
        cacheProvider = EntityAttributeCacheProvider.getInstance(member.getProject());
        memberPointer = MetadataUtil.ra(() ->
                SmartPointerManager.getInstance(member.getProject()).createSmartPsiElementPointer(member));
    }

    /**
     * Hands the member and a supplier of a new instance to MetadataUtil.raPsiCached instead of
     * calling the constructor directly.
     */
    public static EntityAttributePsi getInstance(PsiMember member) {
        return MetadataUtil.raPsiCached(member, () -> new EntityAttributePsi(member));
    }

    /**
     * Precision and scale both come from the cache provider for the current member and are not
     * read from annotations here.
     */
    @Override
    public int getPrecision() {
        return cacheProvider.getPrecision(getMember());
    }

    @Override
    public int getScale() {
        return cacheProvider.getScale(getMember());
    }

    /**
     * Returns the nullIndicatorAttributeName of OpenJPA's EmbeddedMapping annotation on the
     * member, as read by CubaAnnotationUtil.
     */
    @Override
    public String getNullIndicatorAttributeName() {
        PsiMember m = getMember();
        return MetadataUtil.ra(() ->
                CubaAnnotationUtil.getStringAttributeValue(m,
                        "org.apache.openjpa.persistence.jdbc.EmbeddedMapping", "nullIndicatorAttributeName"));
    }

    @Override
    public String getMappedBy() {
        // The member is resolved before the lambda, so a lost element throws from getMember before
        // any annotation lookup starts; most getters below follow the same pattern.
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            // Looks for any of the four relationship annotations; a member with none of them
            // yields null rather than an empty mappedBy.
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(member,
                    "javax.persistence.OneToOne",
                    "javax.persistence.ManyToOne",
                    "javax.persistence.OneToMany",
                    "javax.persistence.ManyToMany");

            return annotation == null ? null : CubaAnnotationUtil.getStringAttributeValue(annotation, "mappedBy");
        });
    }

    @Override
    public boolean isPersistent() {
        // The checks run in a fixed order and the first match decides: an explicit Transient gives
        // false, a MetaProperty getter whose backing field is Transient gives false, JoinColumns
        // gives true, and only then does the owning entity's kind decide.
        return MetadataUtil.ra(() -> {
            PsiMember m = getMember();
            if (MetadataUtil.hasAnnotation(m, "javax.persistence.Transient")) {
                return false;
            }

            if (m instanceof PsiMethod &&
                    MetadataUtil.hasAnnotation(m, "com.telsaria.chile.core.annotations.MetaProperty")) {
                // For a getter such as getTotal this yields the property name "total", which is
                // then used to find the non-static field of the same name in the containing class.
                String propertyName = PropertyUtilBase.getPropertyNameByGetter((PsiMethod) m);
                PsiField psiField = PropertyUtil.findPropertyField(getPsiClass(), propertyName, false);
                if (psiField != null && psiField.hasAnnotation("javax.persistence.Transient")) {
                    return false;
                }
            }

            if (MetadataUtil.hasAnnotation(m, "javax.persistence.JoinColumns")) {
                return true;
            }

            Entity entity = getEntity();
            // A non-metaclass entity always gives true; a metaclass gives true only when it is
            // also embeddable or a mapped superclass, so a plain metaclass attribute without
            // JoinColumns is not persistent.
            return !entity.isMetaClass() || entity.isEmbeddable() || entity.isMappedSuperclass();
        });
    }

    @Override
    public boolean isMandatory() {
        return cacheProvider.isMandatory(getMember());
    }

    @Override
    public boolean isUnique() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            // True only when Column or JoinColumn carries unique that reads back as TRUE; no
            // annotation, or a null from getBooleanAttributeValue, gives false.
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(member, "javax.persistence.Column",
                    "javax.persistence.JoinColumn");
            return annotation != null && Boolean.TRUE.equals(
                    CubaAnnotationUtil.getBooleanAttributeValue(annotation, "unique"));
        });
    }

    @Override
    public boolean isId() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() ->
                MetadataUtil.hasOneOfAnnotations(member, "javax.persistence.Id", "javax.persistence.EmbeddedId"));
    }

    @Override
    public String getMetaPropertyDatatype() {
        return cacheProvider.getMetaPropertyDatatype(getMember());
    }

    @Override
    public boolean isCreateField() {
        // Field-backed attributes report true and getter-backed attributes report false, judged
        // only by the member's PSI kind.
        return !(getMember() instanceof PsiMethod);
    }

    @Override
    public Datatypes.CollectionDatatype getCollectionType() {
        PsiMember member = getMember();

        return MetadataUtil.ra(() -> {
            PsiType memberType = AttributeUtil.getMemberType(member);

            // "java.util.List<com.x.Order>" splits on the angle brackets into "java.util.List" and
            // "com.x.Order" (String.split drops the trailing empty part), so the length is 2 and
            // the short name "List" is looked up; a non-generic type gives 1 part, and nested
            // generics give more than 2, so both return null.
            String[] splitType = memberType.getCanonicalText().split("[<>]");
            if (splitType.length == 2) {
                String className = ClassUtil.extractClassName(splitType[0]);
                return Datatypes.CollectionDatatype.getByClassname(className);
            }
            return null;
        });
    }

    @Override
    public boolean isSqlType() {
        PsiMember member = getMember();

        return MetadataUtil.ra(() -> {
            PsiType memberType = AttributeUtil.getMemberType(member);
            // Only the exact canonical texts of java.sql.Date and java.sql.Time match; any other
            // type, including java.sql.Timestamp, gives false.
            String canonicalText = memberType.getCanonicalText();
            return "java.sql.Date".equals(canonicalText)
                    || "java.sql.Time".equals(canonicalText);
        });
    }

    @Override
    public boolean isUnknownType() {
        // Goes through getType, so the answer depends on how the cache provider resolved the
        // datatype.
        return getType() instanceof UnknownDatatype;
    }

    @Override
    public boolean isTransient() {
        PsiMember member = getMember();
        // Any MetaProperty getter counts as transient here, whatever its backing field, whereas
        // isPersistent checks that field, so the two methods are not simple negations of each
        // other.
        return MetadataUtil.ra(() ->
                MetadataUtil.hasAnnotation(member, "javax.persistence.Transient")
                        || (member instanceof PsiMethod
                        && MetadataUtil.hasAnnotation(member, "com.telsaria.chile.core.annotations.MetaProperty")));
    }

    @Override
    public boolean isSystem() {
        return MetadataUtil.ra(() -> {
            Entity entity = getEntity();
            // every attribute of a base id entity counts as system
            if (IdTypeHelper.isBaseIdEntity(entity)) {
                return true;
            }

            // Each audit name counts only when the matching entity flag is set; for example,
            // "version" on an entity that is not versioned, or "deleteTs" on one without soft
            // delete, gives false.
            String propertyName = getName();

            return (entity.isSoftDelete() && ("deleteTs".equals(propertyName) || "deletedBy".equals(propertyName)))
                    || (entity.isUpdatable() && ("updateTs".equals(propertyName) || "updatedBy".equals(propertyName)))
                    || (entity.isCreatable() && ("createTs".equals(propertyName) || "createdBy".equals(propertyName)))
                    || (entity.isHasUuid() && "uuid".equals(propertyName))
                    || (entity.isVersioned() && "version".equals(propertyName));
        });
    }

    @Override
    public boolean isSystemLevel() {
        PsiMember member = getMember();
        // Independent of isSystem: this checks only for the SystemLevel annotation and ignores the
        // entity's flags and the property name.
        return MetadataUtil.ra(() -> MetadataUtil.hasAnnotation(member, "com.telsaria.cuba.core.entity.annotation.SystemLevel"));
    }

    @Override
    public Map<String, String> getAdditionalProperties() {
        // Returns the live field, not a copy.
        return additionalProperties;
    }

    @Override
    public Map<String, String> getUnknownAnnotations() {
        return cacheProvider.getUnknownAnnotations(getMember());
    }

    @Override
    public Map<String, Map<String, String>> getAnnotationUnknownParams() {
        return cacheProvider.getAnnotationUnknownParams(getMember());
    }

    @Override
    public boolean isEnum() {
        // getMappingType may return null, in which case isEnum, isDatatype and isEmbedded all
        // report false.
        return getMappingType() == MappingType.ENUM;
    }

    @Override
    public boolean isDatatype() {
        return getMappingType() == MappingType.DATATYPE;
    }

    @Override
    public boolean isEmbedded() {
        return getMappingType() == MappingType.EMBEDDED;
    }

    @Override
    public TemporalType getTemporalType() {
        return cacheProvider.getTemporalType(getMember());
    }

    @Override
    public LookupType getLookupType() {
        PsiMember member = getMember();
        // A missing annotation, a missing type or a blank value all give null; otherwise any
        // qualifier is cut at the last dot, so "LookupType.X" becomes "X" before findById.
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(member,
                    "com.telsaria.cuba.core.entity.annotation.Lookup");
            String stringAttributeValue = annotation == null
                    ? null
                    : CubaAnnotationUtil.getDeclaredEnumStringValue(annotation, "type");

            if (StringUtils.isNotBlank(stringAttributeValue)) {
                String enumId = stringAttributeValue.contains(".")
                        ? StringUtils.substringAfterLast(stringAttributeValue, ".")
                        : stringAttributeValue;
                return LookupType.findById(enumId);
            }
            return null;
        });
    }

    @Override
    public ConversionType getConversionType() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            // Unlike getLookupType, a Lookup-style absence check is done only on the annotation
            // itself: an annotation whose type is not declared defaults to UPPER, and only a
            // missing annotation gives null.
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member,
                    "com.telsaria.cuba.core.entity.annotation.CaseConversion");
            if (annotation == null) {
                return null;
            }
            String stringAttributeValue = CubaAnnotationUtil.getDeclaredEnumStringValue(annotation, "type");
            if (stringAttributeValue == null) {
                return ConversionType.UPPER;
            }
            // A qualified value "ConversionType.X" is reduced to "X"; an unqualified value is
            // passed through unchanged to findById.
            String enumId = stringAttributeValue.contains(".")
                    ? StringUtils.substringAfterLast(stringAttributeValue, ".")
                    : stringAttributeValue;
            return ConversionType.findById(enumId);
        });

    }

    @Override
    public LinkedHashSet<String> getLookupActions() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member,
                    "com.telsaria.cuba.core.entity.annotation.Lookup");
            if (annotation != null) {
                // The LinkedHashSet keeps the declared order of actions and drops duplicates; each
                // call builds a fresh set, so callers may modify it.
                Collection<String> actions = CubaAnnotationUtil.getArrayAttributeValue(annotation, "actions");
                return new LinkedHashSet<>(actions);
            } else
                return new LinkedHashSet<>();
        });
    }

    @Override
    @Nullable
    public Integer getProcessedLength() {
        PsiMember member = getMember();
        // For example, @Column(length = 1000) gives 1000, @Column without length gives
        // DEFAULT_LENGTH, and @Lob without a declared length gives null; a member with no Column
        // at all also falls through to the Lob check.
        return MetadataUtil.ra((() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member, "javax.persistence.Column");
            Long length = annotation == null
                    ? null
                    : CubaAnnotationUtil.getDeclaredLongAttributeValue(annotation, "length");
            if (length != null) {
                // The declared Long is narrowed with intValue, so a value beyond the int range
                // wraps around.
                return length.intValue();
            } else {
                boolean isLobAnnotated = MetadataUtil.hasAnnotation(member, "javax.persistence.Lob");
                return !isLobAnnotated ? DEFAULT_LENGTH : null;
            }
        }));
    }

    @Override
    @Nullable
    public String getLength() {
        PsiMember member = getMember();
        // Differs from getProcessedLength: it returns the source text of the length expression, so
        // a constant reference stays as written rather than being evaluated, and a member without
        // Column defers to the cache provider without checking Lob.
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member, "javax.persistence.Column");

            if (annotation == null) {
                return
                        cacheProvider.isPotentiallyHaveColumn(member) ? String.valueOf(DEFAULT_LENGTH) : null;
            }
            // findDeclaredAttributeValue sees only a length written on the annotation, so the
            // annotation's default never reaches the text branch.
            PsiAnnotationMemberValue value = annotation.findDeclaredAttributeValue("length");

            if (value instanceof PsiExpression) {
                return value.getText();
            } else {
                boolean isLobAnnotated = MetadataUtil.hasAnnotation(member, "javax.persistence.Lob");
                return !isLobAnnotated ? String.valueOf(DEFAULT_LENGTH) : null;
            }
        });
    }

    @Override
    public String getOrderBy() {
        PsiMember member = getMember();
        // An OrderBy with a blank or missing value falls back to "id", while a member without
        // OrderBy returns null, so callers can tell "ordered by default" from "not ordered".
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member, "javax.persistence.OrderBy");
            if (annotation != null) {
                String s = CubaAnnotationUtil.getStringAttributeValue(annotation, "value");
                if (StringUtils.isNotBlank(s)) {
                    return s;
                } else {
                    return "id";
                }
            }
            return null;
        });
    }

    @Override
    @Nullable
    public MappingType getMappingType() {
        // May be null when the cache provider cannot classify the member.
        return cacheProvider.getMappingType(getMember());
    }

    @Override
    public String getColumn() {
        return cacheProvider.getColumnNameValue(getMember());
    }

    @Override
    public String getColumnDefinition() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            // Whichever of Column or JoinColumn is found supplies columnDefinition; a member with
            // neither gives null.
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member, "javax.persistence.Column",
                    "javax.persistence.JoinColumn");
            return annotation == null ? null : CubaAnnotationUtil.getStringAttributeValue(annotation, "columnDefinition");
        });
    }

    @Override
    public FetchType getFetchType() {
        PsiMember member = getMember();
        // Returns null only when the member has no relationship annotation at all; an annotation
        // without fetch takes the default for its cardinality from FetchType.getDefault.
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(member,
                    "javax.persistence.OneToOne",
                    "javax.persistence.ManyToOne",
                    "javax.persistence.OneToMany",
                    "javax.persistence.ManyToMany");
            if (annotation == null) {
                return null;
            }
            String stringAttributeValue = CubaAnnotationUtil.getDeclaredEnumStringValue(annotation, "fetch");
            // The declared text goes to FetchType.valueOf unchanged, so text that names no
            // constant throws IllegalArgumentException.
            if (stringAttributeValue != null)
                return FetchType.valueOf(stringAttributeValue);
            else {
                Cardinality cardinality = getCardinality();
                return FetchType.getDefault(cardinality);
            }
        });
    }

    @Override
    public DeletePolicy getOnDelete() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(member,
                    "com.telsaria.cuba.core.entity.annotation.OnDelete");
            String stringAttributeValue = annotation == null
                    ? null
                    : CubaAnnotationUtil.getDeclaredEnumStringValue(annotation, "value");

            if (StringUtils.isNotBlank(stringAttributeValue)) {
                return DeletePolicy.valueOf(stringAttributeValue);
            }
            return null;
        });
    }

    @Override
    public DeletePolicy getOnDeleteInverse() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(member,
                    "com.telsaria.cuba.core.entity.annotation.OnDeleteInverse");
            String stringAttributeValue = annotation == null
                    ? null
                    : CubaAnnotationUtil.getDeclaredEnumStringValue(annotation, "value");

            if (StringUtils.isNotBlank(stringAttributeValue)) {
                return DeletePolicy.valueOf(stringAttributeValue);
            }
            return null;
        });
    }

    @Override
    @Nullable
    public Cardinality getCardinality() {
        return cacheProvider.getCardinality(getMember());
    }

    @Override
    public boolean isMapsId() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> MetadataUtil.hasAnnotation(member, "javax.persistence.MapsId"));
    }

    @Override
    public LinkedHashMap<String, String> getJoinColumns() {
        PsiMember member = getMember();
        // Starts from the pairs in JoinColumns; when the attribute's type is an entity with a
        // composite key type, the map is rebuilt from that key instead, so pairs in the annotation
        // that match no key column are dropped.
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member, "javax.persistence.JoinColumns");
            LinkedHashMap<String, String> map = annotation == null
                    ? new LinkedHashMap<>()
                    : new LinkedHashMap<>(AttributeUtil.getJoinColumns(annotation, "value"));

            Datatype type = getType();
            if (!(type instanceof Entity)) {
                return map;
            }
            Entity compKeyType = ((Entity) type).getCompKeyType();
            if (compKeyType == null) {
                return map;
            }
            LinkedHashMap<String, String> newMap = new LinkedHashMap<>();
            // With the annotation map {"A_ID" -> "ID"} and non-transient key attributes whose DDL
            // columns are "ID" and "CODE", the result is {"A_ID" -> "ID", "CODE" -> "CODE"}, in
            // the key type's attribute order.
            for (EntityAttribute attribute : compKeyType.getAttributes()) {
                String ddlManipulationColumn = attribute.getDdlManipulationColumn();
                if (!attribute.isTransient() && !StringUtils.isBlank(ddlManipulationColumn)) {
                    String keyFromValue = StudioUtils.getKeyFromValue(map, ddlManipulationColumn);
                    newMap.put(
                            StringUtils.isBlank(keyFromValue)
                                    ? ddlManipulationColumn
                                    : keyFromValue,
                            ddlManipulationColumn);
                }
            }
            return newMap;
        });
    }

    @Override
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return cacheProvider.getAttributeOverrides(getMember());
    }

    @Override
    @NotNull
    public JoinTable getJoinTable() {
        // Never null: a missing JoinTable yields the JoinTable.NULL_ANNOTATION sentinel, so
        // callers compare against it instead of checking for null.
        JoinTable table = MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(getMember(), "javax.persistence.JoinTable");
            return annotation == null ? JoinTable.NULL_ANNOTATION : AttributeUtil.createJoinTable(annotation);
        });
        return table;
    }

    @Override
    public boolean isOwner() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            // A JoinTable annotation alone makes the member the owning side, whatever its
            // relationship annotation.
            if (MetadataUtil.hasAnnotation(member, "javax.persistence.JoinTable")) {
                return true;
            }
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(member,
                    "javax.persistence.OneToOne",
                    "javax.persistence.ManyToOne",
                    "javax.persistence.OneToMany",
                    "javax.persistence.ManyToMany");
            if (annotation == null) {
                return false;
            }

            // Only a OneToOne without mappedBy counts; for example, a bare ManyToOne gives false
            // and OneToOne(mappedBy = "x") gives false.
            return StringUtils.isBlank(CubaAnnotationUtil.getStringAttributeValue(annotation, "mappedBy"))
                    && "javax.persistence.OneToOne".equals(annotation.getQualifiedName());
        });
    }

    @Override
    public boolean isMetaProperty() {
        return cacheProvider.isMetaProperty(getMember());
    }

    @Override
    public String getTargetEntityFqn() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            // Only ManyToOne and OneToOne are consulted, so targetEntity on a collection
            // relationship is not reported here.
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member,
                    "javax.persistence.ManyToOne",
                    "javax.persistence.OneToOne");
            return annotation == null ? null : CubaAnnotationUtil.getStringAttributeValue(annotation, "targetEntity");
        });
    }

    @Override
    public String getNumberFormat() {
        // The three number-format getters read pattern, decimalSeparator and groupingSeparator
        // from the same NumberFormat annotation, each independently.
        PsiMember m = getMember();
        return MetadataUtil.ra(() ->
                CubaAnnotationUtil.getStringAttributeValue(m,
                        "com.telsaria.chile.core.annotations.NumberFormat", "pattern"));
    }

    @Override
    public String getDecimalSep() {
        PsiMember m = getMember();
        return MetadataUtil.ra(() ->
                CubaAnnotationUtil.getStringAttributeValue(m,
                        "com.telsaria.chile.core.annotations.NumberFormat", "decimalSeparator"));
    }

    @Override
    public String getGroupSep() {
        PsiMember m = getMember();
        return MetadataUtil.ra(() ->
                CubaAnnotationUtil.getStringAttributeValue(m,
                        "com.telsaria.chile.core.annotations.NumberFormat", "groupingSeparator"));
    }

    @Override
    public Set<String> getMetaPropertyRelatedProperties() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member,
                    "com.telsaria.chile.core.annotations.MetaProperty");
            // Without the annotation the result is an immutable empty set, while with it a fresh
            // LinkedHashSet is returned, so callers must not assume they can add to the result.
            if (annotation != null) {
                Collection<String> related = CubaAnnotationUtil.getArrayAttributeValue(annotation, "related");
                return new LinkedHashSet<>(related);
            } else
                return Collections.emptySet();
        });
    }

    @Override
    public LinkedHashSet<Constraint> getConstraints() {
        return cacheProvider.getConstraints(getMember());
    }

    @Override
    public boolean isEmbeddedParamNullAllowed() {
        PsiMember member = getMember();
        // Null is allowed by default: a missing annotation and a nullAllowed that reads back as
        // null both give true, and only an explicit false gives false.
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member,
                    "com.telsaria.cuba.core.entity.annotation.EmbeddedParameters");
            if (annotation == null) {
                return true;
            }
            Boolean nullAllowed = CubaAnnotationUtil.getBooleanAttributeValue(annotation, "nullAllowed");
            return nullAllowed == null || nullAllowed;
        });
    }

    @Override
    public String getCurrencyValue() {
        PsiMember m = getMember();
        // Returns the currency attribute of CurrencyValue as read by CubaAnnotationUtil.
        return MetadataUtil.ra(() ->
                CubaAnnotationUtil.getStringAttributeValue(m,
                        "com.telsaria.cuba.core.entity.annotation.CurrencyValue", "currency"));
    }

    @Override
    public boolean isReadOnly() {
        PsiMember member = getMember();
        // Read-only means the containing class has neither a JavaBean setter nor a non-JavaBean
        // setter for the property name; a member with no containing class is reported as not
        // read-only.
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = member.getContainingClass();
            if (psiClass == null)
                return false;

            List<PsiMethod> setters = PropertyUtil.getSetters(psiClass, getName());
            List<PsiMethod> nonJavaBeanSetters = CubaPropertyUtil.getNonJavaBeanSetters(psiClass, getName());
            return setters.isEmpty() && nonJavaBeanSetters.isEmpty();
        });
    }

    @Override
    public String getName() {
        PsiMember member = getMember();
        // PropertyUtil derives the name from a field directly or from an accessor method, so
        // getter-backed attributes are named after the property rather than the method.
        return MetadataUtil.ra(() -> PropertyUtil.getPropertyName(member));
    }

    @Override
    @NotNull
    public Datatype getType() {
        // The containing class is passed along with the member, so resolving the type also depends
        // on getPsiClass, which throws for members without a class.
        return MetadataUtil.ra(() -> cacheProvider.getDatatype(getMember(), getPsiClass()));
    }

    public Entity getEntity() {
        // Wraps the containing class through EntityPsi.getInstance on every call, inheriting
        // getPsiClass's IllegalStateException.
        return EntityPsi.getInstance(getPsiClass());
    }

    @NotNull
    public PsiClass getPsiClass() {
        // Members with no containing class cannot back an attribute, so this throws instead of
        // returning null.
        PsiClass aClass = getMember().getContainingClass();
        if (aClass == null) {
            throw new IllegalStateException();
        }
        return aClass;
    }

    @NotNull
    public PsiMember getMember() {
        // Once the pointer no longer resolves, this throws IllegalStateException, and so does
        // every getter that starts from getMember.
        PsiMember element = MetadataUtil.ra(memberPointer::getElement);
        if (element == null) {
            throw new IllegalStateException();
        }
        return element;
    }

    @Override
    public boolean isColumnNameExist() {
        // Delegated to the cache provider, like getColumn.
        return cacheProvider.isColumnNameExist(getMember());
    }

    @Override
    public boolean isInsertable() {
        // Both this and isUpdatable share isColumnBooleanValue, differing only in the attribute
        // name read.
        return isColumnBooleanValue("insertable");
    }

    @Override
    public boolean isUpdatable() {
        return isColumnBooleanValue("updatable");
    }

    /**
     * No Column or JoinColumn gives true, but once either annotation is present, only a value that
     * reads back as TRUE gives true; a null from getBooleanAttributeValue gives false, unlike
     * isEmbeddedParamNullAllowed, which treats null as allowed.
     */
    private boolean isColumnBooleanValue(String attributeName) {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member, "javax.persistence.Column", "javax.persistence.JoinColumn");
            if (annotation == null) {
                return true;
            }
            Boolean attrValue = CubaAnnotationUtil.getBooleanAttributeValue(annotation, attributeName);
            return Boolean.TRUE.equals(attrValue);
        });
    }
}
