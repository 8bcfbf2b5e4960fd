/*
 * Reads the metadata of an entity attribute straight from the annotations on an IntelliJ PSI field
 * or getter: JPA mapping, validation and platform annotations. Instead of copying values, each
 * instance holds a smart pointer to the member and resolves it again through getMember on every
 * call, so each answer reflects the current source. Most getters look up annotations inside a
 * lambda passed to MetadataUtil.ra. The heavier answers (mapping type, datatype, constraints,
 * temporal type, unknown annotations, overrides) go to a per-project EntityAttributeCacheProvider,
 * keyed by the member. Some answers build on others: the isEnum family on getMappingType,
 * getFetchType on getCardinality, and isSystem and isPersistent on the owning Entity.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.util.AttributeUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class EntityAttributePsi extends EntityAttribute {

    /**
     * Fixed-size list from Arrays.asList that mixes short keys such as "column" and "joinTable"
     * with fully qualified annotation names, so any lookup must use the exact spelling used here.
     */
    public static final List<String> knownAnnotations = Arrays.asList(
            "column",
            "javax.persistence.JoinColumn",
            "orderBy",
            "javax.persistence.Lob",
            "orderBy",
            "javax.persistence.OneToOne",
            "javax.persistence.OneToMany",
            "javax.persistence.ManyToMany",
            "javax.persistence.ManyToOne",
            "javax.persistence.MapsId",
            "onDelete",
            "onDeleteInverse",
            "javax.persistence.Temporal",
            "com.telsaria.cuba.core.entity.annotation.Lookup",
            "com.telsaria.cuba.core.entity.annotation.CaseConversion",
            "id",
            "javax.persistence.EmbeddedId",
            "com.telsaria.chile.core.annotations.Composition",
            "transient",
            "javax.persistence.Version",
            "javax.persistence.Embedded",
            "com.telsaria.cuba.core.entity.annotation.EmbeddedParameters",
            "MetaProperty",
            "javax.persistence.AttributeOverrides",
            "javax.persistence.AssociationOverrides",
            "javax.persistence.JoinColumns",
            "joinTable",
            "com.telsaria.cuba.core.entity.annotation.SystemLevel",
            "javax.validation.constraints.Past",
            "javax.validation.constraints.Future",
            "javax.validation.constraints.NotNull",
            "javax.validation.constraints.Min",
            "javax.validation.constraints.Max",
            "javax.validation.constraints.Size",
            "length",
            "javax.validation.constraints.DecimalMin",
            "javax.validation.constraints.DecimalMax",
            "javax.validation.constraints.Pattern",
            "javax.validation.constraints.Email",
            "org.hibernate.validator.constraints.Email",
            "javax.validation.constraints.Digits",
            "com.telsaria.cuba.core.entity.annotation.CurrencyValue",
            "numberFormat"
    );

    /**
     * The project the member belonged to at construction time, used to get the per-project cache
     * provider.
     */
    private final Project project;
    /**
     * A SmartPsiElementPointer is kept instead of the PsiMember itself, because IntelliJ can
     * replace PSI elements when a file is reparsed; getElement returns the current element, or
     * null once it can no longer be restored.
     */
    private final SmartPsiElementPointer<PsiMember> memberPointer;
    /**
     * Shared per-project provider that computes or caches the costlier per-member answers; every
     * delegating method passes the member it just resolved.
     */
    private final EntityAttributeCacheProvider cacheProvider;
    /**
     * Mutable map that starts empty and is filled only by callers, who write through the reference
     * that getAdditionalProperties returns.
     */
    private Map<String, String> additionalProperties = new HashMap<>();

    /**
     * The pointer is created inside MetadataUtil.ra, in the same way as the annotation reads
     * below.
     */
    public EntityAttributePsi(PsiMember member) {
        this.project = member.getProject();
        this.cacheProvider = EntityAttributeCacheProvider.getInstance(this.project);
        this.memberPointer = MetadataUtil.ra(() -> {
            SmartPointerManager pointerManager = SmartPointerManager.getInstance(member.getProject());
            return pointerManager.createSmartPsiElementPointer(member);
        });
    }

    /**
     * Creation goes through MetadataUtil.raPsiCached, which gets the member and a factory that
     * builds a new instance.
     */
    public static EntityAttributePsi getInstance(PsiMember psiMember) {
        return MetadataUtil.raPsiCached(psiMember, () -> new EntityAttributePsi(psiMember));
    }


    @Override
    public int getPrecision() {
        PsiMember entityMember = getMember();
        return Integer.valueOf(MetadataUtil.ra(() -> {
            Long precision = CubaAnnotationUtil.getDeclaredLongAttributeValue(entityMember, "javax.persistence.Column", "precision");
            return precision == null ? 19 : precision.intValue();
        }));
    }

    @Override
    public int getScale() {
        PsiMember entityMember = getMember();
        return Integer.valueOf(MetadataUtil.ra(() -> {
            Long scale = CubaAnnotationUtil.getDeclaredLongAttributeValue(entityMember, "javax.persistence.Column", "scale");
            return scale == null ? 2 : scale.intValue();
        }));
    }

    @Override
    public String getNullIndicatorAttributeName() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> CubaAnnotationUtil.getStringAttributeValue(member, "org.apache.openjpa.persistence.jdbc.EmbeddedMapping", "nullIndicatorAttributeName"));
    }

    /**
     * Takes the first relation annotation found among the four JPA kinds and returns its mappedBy
     * string, or null when there is no relation annotation.
     */
    @Override
    public String getMappedBy() {
        PsiMember entityMember = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(entityMember, "javax.persistence.OneToOne", "javax.persistence.ManyToOne", "javax.persistence.OneToMany", "javax.persistence.ManyToMany");
            return annotation == null ? null : AnnotationUtil.getStringAttributeValue(annotation, "mappedBy");
        });
    }

    @Override
    public boolean isPersistent() {
        return Boolean.valueOf(MetadataUtil.ra(() -> {
            PsiMember member = getMember();
            if (MetadataUtil.hasAnnotation(member, "javax.persistence.Transient"))
                return false;
            // For a getter such as getFullName, the property name is fullName, and
            // findPropertyField looks for a non-static field of that name in the containing class;
            // a @Transient on that field excludes the getter.
            if (member instanceof PsiMethod && MetadataUtil.hasAnnotation(member, "com.telsaria.chile.core.annotations.MetaProperty")) {
                String name = PropertyUtilBase.getPropertyNameByGetter((PsiMethod) member);
                PsiField field = PropertyUtil.findPropertyField(getPsiClass(), name, false);
                if (field != null && field.hasAnnotation("javax.persistence.Transient"))
                    return false;
            }
            if (MetadataUtil.hasAnnotation(member, "javax.persistence.JoinColumns"))
                return true;

            Entity entity = getEntity();
            return !entity.isMetaClass() || entity.isEmbeddable() || entity.isMappedSuperclass();
        }));
    }

    @Override
    public boolean isMandatory() {
        return cacheProvider.isMandatory(getMember());
    }

    @Override
    public boolean isUnique() {
        PsiMember entityMember = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(entityMember, "javax.persistence.Column", "javax.persistence.JoinColumn");
            return annotation != null && Boolean.TRUE.equals(AnnotationUtil.getBooleanAttributeValue(annotation, "unique"));
        });
    }

    @Override
    public boolean isId() {
        PsiMember entityMember = getMember();
        return Boolean.valueOf(MetadataUtil.ra(() -> MetadataUtil.hasOneOfAnnotations(entityMember, "javax.persistence.Id", "javax.persistence.EmbeddedId")));
    }

    @Override
    public String getMetaPropertyDatatype() {
        return cacheProvider.getMetaPropertyDatatype(getMember());
    }

    /**
     * Fields give true and getter methods give false, so only field-backed attributes report that
     * a field is to be created.
     */
    @Override
    public boolean isCreateField() {
        return !(getMember() instanceof PsiMethod);
    }

    /**
     * Splits the canonical type text on angle brackets. "java.util.List<com.x.Foo>" splits into
     * two parts, and ClassUtil.extractClassName turns the first into "List" for getByClassname. A
     * non-generic type gives one part, and a nested generic such as
     * "java.util.Map<java.lang.String,java.util.List<X>>" gives three; both return null.
     */
    @Override
    public Datatypes.CollectionDatatype getCollectionType() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiType type = AttributeUtil.getMemberType(member);
            String[] genericTypes = type.getCanonicalText().split("[<>]");

            if (genericTypes.length == 2)
                return Datatypes.CollectionDatatype.getByClassname(ClassUtil.extractClassName(genericTypes[0]));
            return null;
        });
    }

    /**
     * Exact match on the canonical text, so only java.sql.Date and java.sql.Time count;
     * java.util.Date and the java.time types do not.
     */
    @Override
    public boolean isSqlType() {
        PsiMember memberType = getMember();
        return MetadataUtil.ra(() -> {
            PsiType type = AttributeUtil.getMemberType(memberType);
            String canonicalText = type.getCanonicalText();

            return "java.sql.Date".equals(canonicalText) ||
                    "java.sql.Time".equals(canonicalText);
        });
    }

    @Override
    public boolean isUnknownType() {
        return getType() instanceof UnknownDatatype;
    }

    @Override
    public boolean isTransient() {
        PsiMember member = getMember();
        return Boolean.valueOf(MetadataUtil.ra(() -> {
            return MetadataUtil.hasAnnotation(member, "javax.persistence.Transient") ||
                    member instanceof PsiMethod && MetadataUtil.hasAnnotation(member, "com.telsaria.chile.core.annotations.MetaProperty");
        }));
    }

    /**
     * Every attribute of an entity that IdTypeHelper.isBaseIdEntity accepts is system. Otherwise
     * the name must match an entity trait: on a soft-delete entity "deleteTs" is system, but on an
     * entity without soft delete the same name is not.
     */
    @Override
    public boolean isSystem() {
        return MetadataUtil.ra(() -> {
            Entity entity = getEntity();
            if (IdTypeHelper.isBaseIdEntity(entity))
                return true;
            String attrName = getName();
            return (entity.isSoftDelete() && ("deleteTs".equals(attrName) || "deletedBy".equals(attrName))) ||
                    (entity.isUpdatable() && ("updateTs".equals(attrName) || "updatedBy".equals(attrName))) ||
                    (entity.isCreatable() && ("createTs".equals(attrName) || "createdBy".equals(attrName))) ||
                    (entity.isHasUuid() && "uuid".equals(attrName)) ||
                    (entity.isVersioned() && "version".equals(attrName));
        });
    }

    @Override
    public boolean isSystemLevel() {
        PsiMember member = getMember();
        return Boolean.valueOf(MetadataUtil.ra(() -> {
            return MetadataUtil.hasAnnotation(member, "com.telsaria.cuba.core.entity.annotation.SystemLevel");
        }));
    }

    /**
     * Returns the live field itself, not a copy, so changes a caller makes are seen by every later
     * caller of this instance.
     */
    @Override
    public Map<String, String> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @Override
    public Map<String, String> getUnknownAnnotations() {
        return cacheProvider.getUnknownAnnotations(getMember());
    }

    @Override
    public Map<String, Map<String, String>> getAnnotationUnknownParams() {
        return cacheProvider.getAnnotationUnknownParams(getMember());
    }

    /**
     * These three checks compare against getMappingType, so a null mapping type makes all of them
     * false.
     */
    @Override
    public boolean isEnum() {
        return getMappingType() == EntityAttribute.MappingType.ENUM;
    }

    @Override
    public boolean isDatatype() {
        return getMappingType() == EntityAttribute.MappingType.DATATYPE;
    }

    @Override
    public boolean isEmbedded() {
        return getMappingType() == MappingType.EMBEDDED;
    }

    @Override
    public EntityAttribute.TemporalType getTemporalType() {
        return cacheProvider.getTemporalType(getMember());
    }

    @Override
    public EntityAttribute.LookupType getLookupType() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(member,
                    "com.telsaria.cuba.core.entity.annotation.Lookup");
            String value = annotation == null ? null :
                    CubaAnnotationUtil.getDeclaredEnumStringValue(annotation, "type");
            if (StringUtils.isNotBlank(value)) {
                if (value.contains(".")) {
                    value = StringUtils.substringAfterLast(value, ".");
                }
                return LookupType.findById(value);
            } else
                return null;
        });
    }

    @Override
    public EntityAttribute.ConversionType getConversionType() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member, "com.telsaria.cuba.core.entity.annotation.CaseConversion");
            if (annotation == null)
                return null;

            String typeVal = CubaAnnotationUtil.getDeclaredEnumStringValue(annotation, "type");
            if (typeVal == null)
                return EntityAttribute.ConversionType.UPPER;
            else
                return EntityAttribute.ConversionType.findById(typeVal.contains(".") ? StringUtils.substringAfterLast(typeVal, ".") :
                        typeVal);
        });
    }

    @Override
    public LinkedHashSet<String> getLookupActions() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation lookupAnnotation = AnnotationUtil.findAnnotation(member, "com.telsaria.cuba.core.entity.annotation.Lookup");
            if (lookupAnnotation != null) {
                return new LinkedHashSet<>(CubaAnnotationUtil.getArrayAttributeValue(lookupAnnotation, "actions"));
            } else {
                return new LinkedHashSet<>();
            }
        });
    }

    @Override
    @Nullable
    public Integer getProcessedLength() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation column = AnnotationUtil.findAnnotation(member, "javax.persistence.Column");
            if (column != null) {
                Long lengthValue = CubaAnnotationUtil.getDeclaredLongAttributeValue(column, "length");
                if (lengthValue != null) {
                    return lengthValue.intValue();
                }
                boolean lobAnnotationExist = MetadataUtil.hasAnnotation(member, "javax.persistence.Lob");
                if (!lobAnnotationExist) {
                    return new Integer(255);
                }
            }

            return null;
        });
    }

    @Nullable
    @Override
    public String getLength() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation column = AnnotationUtil.findAnnotation(member, "javax.persistence.Column");
            if (column == null) {
                return null;
            }
            PsiAnnotationMemberValue lengthValue = column.findDeclaredAttributeValue("length");
            if (lengthValue instanceof PsiExpression) {
                return lengthValue.getText();
            }
            boolean lobAnnotationExist = MetadataUtil.hasAnnotation(member, "javax.persistence.Lob");
            if (!lobAnnotationExist) {
                return String.valueOf(255);
            }
            return null;
        });
    }

    @Override
    public String getOrderBy() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation orderBy = AnnotationUtil.findAnnotation(member, "javax.persistence.OrderBy");
            if (orderBy != null) {
                String value = AnnotationUtil.getStringAttributeValue(orderBy, "value");
                if (StringUtils.isNotBlank(value))
                    return value;
                else
                    return "id";
            } else
                return null;
        });
    }

    @Override
    @Nullable
    public EntityAttribute.MappingType getMappingType() {
        return cacheProvider.getMappingType(getMember());
    }

    @Override
    public String getColumn() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member,
                    "javax.persistence.Column", "javax.persistence.JoinColumn");
            if (annotation == null)
                return null;

            String val = MetadataUtil.getAttributeValue(annotation, "name", "");

            // escape only if string contains a double quote, quote or backtick symbol
            if (StringUtils.isNotBlank(val) && (val.contains("\"") || val.contains("'") || val.contains("`"))) {
                return StringEscapeUtils.escapeJava(val);
            }

            return val;
        });
    }

    @Override
    public String getColumnDefinition() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member,
                    "javax.persistence.Column", "javax.persistence.JoinColumn");
            return annotation == null ? null :
                    AnnotationUtil.getStringAttributeValue(annotation, "columnDefinition");
        });
    }

    /**
     * An explicit fetch value is mapped with FetchType.valueOf. Without one, the default comes
     * from getCardinality, which is computed again from the annotations through another
     * MetadataUtil.ra call.
     */
    @Override
    public EntityAttribute.FetchType getFetchType() {
        PsiMember entityMember = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(entityMember,
                    "javax.persistence.OneToOne", "javax.persistence.ManyToOne", "javax.persistence.OneToMany", "javax.persistence.ManyToMany");
            if (annotation == null)
                return null;
            String fetchVal = CubaAnnotationUtil.getDeclaredEnumStringValue(annotation, "fetch");
            if (fetchVal != null)
                return EntityAttribute.FetchType.valueOf(fetchVal);
            else
                return EntityAttribute.FetchType.getDefault(getCardinality());
        });
    }

    @Override
    public EntityAttribute.DeletePolicy getOnDelete() {
        PsiMember entityMember = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(entityMember, "com.telsaria.cuba.core.entity.annotation.OnDelete");
            String deletePolicyVal = annotation == null ? null :
                    CubaAnnotationUtil.getDeclaredEnumStringValue(annotation, "value");

            if (StringUtils.isNotBlank(deletePolicyVal))
                return EntityAttribute.DeletePolicy.valueOf(deletePolicyVal);
            else
                return null;
        });
    }

    @Override
    public EntityAttribute.DeletePolicy getOnDeleteInverse() {
        PsiMember entityMember = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(entityMember, "com.telsaria.cuba.core.entity.annotation.OnDeleteInverse");
            String deletePolicyVal = annotation == null ? null :
                    CubaAnnotationUtil.getDeclaredEnumStringValue(annotation, "value");

            if (StringUtils.isNotBlank(deletePolicyVal))
                return EntityAttribute.DeletePolicy.valueOf(deletePolicyVal);
            else
                return null;
        });
    }

    @Nullable
    @Override
    public EntityAttribute.Cardinality getCardinality() {
        PsiMember entityMember = getMember();
        return MetadataUtil.ra(() -> {
            if (MetadataUtil.hasAnnotation(entityMember, "javax.persistence.OneToOne"))
                return EntityAttribute.Cardinality.ONE_TO_ONE;
            if (MetadataUtil.hasAnnotation(entityMember, "javax.persistence.OneToMany"))
                return EntityAttribute.Cardinality.ONE_TO_MANY;
            if (MetadataUtil.hasAnnotation(entityMember, "javax.persistence.ManyToOne"))
                return EntityAttribute.Cardinality.MANY_TO_ONE;
            if (MetadataUtil.hasAnnotation(entityMember, "javax.persistence.ManyToMany"))
                return EntityAttribute.Cardinality.MANY_TO_MANY;

            if (AnnotationUtil.findAnnotation(entityMember, "javax.persistence.JoinColumn") != null)
                return EntityAttribute.Cardinality.MANY_TO_ONE;

            return null;
        });
    }

    @Override
    public boolean isMapsId() {
        PsiMember entityMember = getMember();
        return Boolean.valueOf(MetadataUtil.ra(() -> MetadataUtil.hasAnnotation(entityMember, "javax.persistence.MapsId")));
    }

    @Override
    public LinkedHashMap<String, String> getJoinColumns() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member, "javax.persistence.JoinColumns");
            return annotation == null ? new LinkedHashMap<>() :
                    new LinkedHashMap<>(AttributeUtil.getJoinColumns(annotation, "value"));
        });
    }

    @Override
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return cacheProvider.getAttributeOverrides(getMember());
    }

    @NotNull
    @Override
    public JoinTable getJoinTable() {
        return MetadataUtil.ra(() -> {
            JoinTable table = JoinTable.NULL_ANNOTATION;
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(getMember(), "javax.persistence.JoinTable");
            if (annotation != null) {
                table = (AttributeUtil.createJoinTable(annotation));
            }
            return table;
        });
    }

    @Override
    public boolean isOwner() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            if (MetadataUtil.hasAnnotation(member, "javax.persistence.JoinTable"))
                return true;

            PsiAnnotation relationType = CubaAnnotationUtil.findAnnotation(member,
                    "javax.persistence.OneToOne", "javax.persistence.ManyToOne", "javax.persistence.OneToMany", "javax.persistence.ManyToMany");
            if (relationType == null)
                return false;
            else
                return StringUtils.isBlank(AnnotationUtil.getStringAttributeValue(relationType, "mappedBy")) &&
                        "javax.persistence.OneToOne".equals(relationType.getQualifiedName());
        });
    }

    @Override
    public boolean isMetaProperty() {
        PsiMember member = getMember();
        return Boolean.valueOf(MetadataUtil.ra(() -> MetadataUtil.hasAnnotation(member, "com.telsaria.chile.core.annotations.MetaProperty")));
    }

    @Override
    public String getTargetEntityFqn() {
        PsiMember entityMember = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(entityMember,
                    "javax.persistence.ManyToOne", "javax.persistence.OneToOne");
            return annotation == null ? null : AnnotationUtil.getStringAttributeValue(annotation, "targetEntity");
        });
    }

    @Override
    public String getNumberFormat() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            return CubaAnnotationUtil.getStringAttributeValue(member, "com.telsaria.chile.core.annotations.NumberFormat", "pattern");
        });
    }

    @Override
    public String getDecimalSep() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            return CubaAnnotationUtil.getStringAttributeValue(member, "com.telsaria.chile.core.annotations.NumberFormat", "decimalSeparator");
        });
    }

    @Override
    public String getGroupSep() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            return CubaAnnotationUtil.getStringAttributeValue(member, "com.telsaria.chile.core.annotations.NumberFormat", "groupingSeparator");
        });
    }

    @Override
    public Set<String> getMetaPropertyRelatedProperties() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member, "com.telsaria.chile.core.annotations.MetaProperty");
            if (annotation != null) {
                return new LinkedHashSet<>(CubaAnnotationUtil.getArrayAttributeValue(annotation, "related"));
            }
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
        return Boolean.valueOf(MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(member, "com.telsaria.cuba.core.entity.annotation.EmbeddedParameters");
            if (annotation == null)
                return true;
                // undefined "nullAllowed" should be treated as true
            else {
                Boolean nullAllowed = AnnotationUtil.getBooleanAttributeValue(annotation, "nullAllowed");
                return nullAllowed == null || nullAllowed;
            }
        }));
    }

    @Override
    public String getCurrencyValue() {
        PsiMember entityMember = getMember();
        return MetadataUtil.ra(() -> CubaAnnotationUtil.getStringAttributeValue(entityMember, "com.telsaria.cuba.core.entity.annotation.CurrencyValue", "currency"));
    }

    /**
     * Read-only means the containing class has no setter for the property name from getName; a
     * field with a setter is writable.
     */
    @Override
    public boolean isReadOnly() {
        PsiMember entityMember = getMember();
        return Boolean.valueOf(MetadataUtil.ra(() -> PropertyUtil.getSetters(entityMember.getContainingClass(), getName()).isEmpty()));
    }

    /**
     * The property name comes from the member: a field gives its own name, and a getter gives the
     * name derived from it.
     */
    @Override
    public String getName() {
        PsiMember member = getMember();
        return MetadataUtil.ra(() -> PropertyUtil.getPropertyName(member));
    }

    @Override
    public Datatype getType() {
        return MetadataUtil.ra(() -> cacheProvider.getDatatype(getMember(), getPsiClass()));
    }

    /**
     * Resolves the owning entity through EntityPsi.getInstance on the current containing class, so
     * isSystem and isPersistent always see the entity as it is now.
     */
    public Entity getEntity() {
        return EntityPsi.getInstance(getPsiClass());
    }

    /**
     * Throws IllegalStateException when the member has no containing class, so every caller can
     * rely on a non-null class.
     */
    @NotNull
    public PsiClass getPsiClass() {
        PsiClass psiClass = getMember().getContainingClass();
        if (psiClass == null)
            throw new IllegalStateException();

        return psiClass;
    }

    /**
     * Every accessor ends up here. Once the pointer can no longer restore its element, this throws
     * IllegalStateException rather than returning null, so no method of this class goes on working
     * against a deleted member.
     */
    @NotNull
    public PsiMember getMember() {
        PsiMember result = MetadataUtil.ra(memberPointer::getElement);
        if (result == null)
            throw new IllegalStateException();

        return result;
    }

}
