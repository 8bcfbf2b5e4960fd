/*
 * Reads JPA, bean-validation and MetaProperty annotations on an entity field or getter in the
 * IntelliJ PSI and derives the attribute facts the model needs: mandatory flag, unrecognised
 * annotations and parameters, temporal kind, datatype, column name, constraints and cardinality.
 * Almost every public query hands its computation to MetadataUtil.raPsiCached
 * (getMetaPropertyDatatype uses MetadataUtil.ra), passing the member along with it. Some queries
 * build on others: getDatatype uses getMetaPropertyDatatype and getTemporalType, and
 * getColumnNameValue uses isPotentiallyHaveColumn and then EntityAttributePsi for a generated
 * name. The instance is a per-project service obtained through getInstance.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.util.AttributeUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.util.intellij.CubaPropertyUtil;
import com.telsaria.studio.common.model.SimpleDatatype;
import com.telsaria.studio.common.model.UnknownDatatype;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.ClassUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Has no instance fields, so each query's result depends only on the member passed in and the
 * project services it looks up.
 */
public class EntityAttributeCacheProvider {

    private static final Logger log = Logger.getInstance(EntityAttributeCacheProvider.class);

    /**
     * Project-level service lookup; callers obtain the provider here instead of constructing it.
     */
    public static EntityAttributeCacheProvider getInstance(Project project) {
        return ServiceManager.getService(project, EntityAttributeCacheProvider.class);
    }

    /**
     * Map of attribute annotation descriptors keyed by short annotation name, as the
     * get(shortName) lookups below rely on.
     */
    private Map<String, Annotation> getAttrAnnotations(PsiElement psi) {
        return AnnotationHelper.getAttrAnnotations(psi);
    }

    public boolean isMandatory(PsiMember psi) {
        return MetadataUtil.raPsiCached(psi, () -> {

            if (MetadataUtil.hasOneOfAnnotations(psi, "javax.persistence.Id", "javax.persistence.EmbeddedId")) {
                return true;
            }

            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(psi,
                    new String[]{"javax.persistence.Column", "javax.persistence.JoinColumn"});
            if (annotation != null) {
                // Only explicitly written values count, so an attribute left at its default
                // returns null and lets the next rule decide; an explicit mandatory outranks
                // nullable.
                Boolean mandatory = CubaAnnotationUtil.getDeclaredBooleanAttributeValue(annotation, "mandatory");
                if (mandatory != null) {
                    return Boolean.TRUE.equals(mandatory);
                }
                Boolean nullable = CubaAnnotationUtil.getDeclaredBooleanAttributeValue(annotation, "nullable");
                if (nullable != null) {
                    return !nullable;
                }
            }

            annotation = AnnotationUtil.findAnnotation(psi, "com.telsaria.chile.core.annotations.MetaProperty");
            if (annotation != null) {
                // Returns here whatever the value, so a MetaProperty member never reaches the
                // relationship check below; a null value counts as not mandatory.
                Boolean mandatory = CubaAnnotationUtil.getBooleanAttributeValue(annotation, "mandatory");
                return Boolean.TRUE.equals(mandatory);
            }

            annotation = CubaAnnotationUtil.findAnnotation(psi,
                    new String[]{"javax.persistence.OneToOne", "javax.persistence.ManyToOne",
                            "javax.persistence.OneToMany", "javax.persistence.ManyToMany"});
            if (annotation != null) {
                Boolean optional = CubaAnnotationUtil.getDeclaredBooleanAttributeValue(annotation, "optional");
                if (optional != null) {
                    return !optional;
                }
            }

            return false;
        });
    }

    /**
     * Collects annotations written on the member that no attribute descriptor covers, keyed by
     * qualified name with the annotation's source text as value; the LinkedHashMap keeps
     * declaration order.
     */
    public Map<String, String> getUnknownAnnotations(PsiMember psi) {
        return MetadataUtil.raPsiCached(psi, () -> {
            Map<String, String> entries = new LinkedHashMap<>();
            for (PsiAnnotation psiAnn : psi.getAnnotations()) {
                // Only annotations physically present in the source are reported.
                if (!psiAnn.isPhysical()) continue;

                String annotationName = psiAnn.getQualifiedName();
                if (StringUtils.isBlank(annotationName))
                    continue;
                // Поле Lob не должно считаться неизвестным.
                if ("javax.persistence.Lob".equals(annotationName))
                    continue;
                // Descriptors are matched by simple name only, so any annotation whose simple name
                // matches a descriptor counts as known whatever its package.
                String shortName = ClassUtil.extractClassName(annotationName);
                if(getAttrAnnotations(psi).get(shortName) != null)
                    continue;
                entries.put(annotationName, psiAnn.getText());
            }
            return entries;
        });
    }

    /**
     * Returns the parameters of known annotations that their annotation descriptors don't know,
     * grouped by the annotation short name.
     */
    public Map<String, Map<String, String>> getAnnotationUnknownParams(PsiMember psi) {
        // For annotations that do have a descriptor, lists the parameters that descriptor does not
        // know, grouped by short name. For example, @Column(name = "a", foo = 1) with a descriptor
        // that knows only name yields {"Column": {"foo": "1"}}. Annotations with no unknown
        // parameters are left out; the outer HashMap does not keep annotation order, but each
        // inner map keeps parameter order.
        return MetadataUtil.raPsiCached(psi, () -> {
            EntityAttributePsi attrPsi = EntityAttributePsi.getInstance(psi);
            Map<String, Map<String, String>> entries = new HashMap<>();
            for (PsiAnnotation psiAnn : psi.getAnnotations()) {
                String annotationName = psiAnn.getQualifiedName();
                if (StringUtils.isBlank(annotationName))
                    continue;
                // Поле Lob не должно считаться неизвестным.
                if ("javax.persistence.Lob".equals(annotationName))
                    continue;
                String shortName = ClassUtil.extractClassName(annotationName);

                Annotation ann = getAttrAnnotations(psi).get(shortName);

                if (ann != null) {
                    Map<String, String> entryParams = new LinkedHashMap<>();
                    PsiNameValuePair[] pairs = (psiAnn.getParameterList()).getAttributes();
                    for (PsiNameValuePair pair : pairs) {
                        String name = pair.getName();
                        // The single-element shorthand @X(5) has no pair name; in Java it sets the
                        // attribute named value.
                        if (name == null)
                            name = "value";
                        if (!ann.knownAttributes(attrPsi).contains(name)) {
                            // The parameter's source text is stored; a pair without a value is
                            // stored with a null value.
                            entryParams.put(name, pair.getValue() == null ? null : pair.getValue().getText());
                        }
                    }
                    if (!entryParams.isEmpty()) {
                        entries.put(shortName, entryParams);
                    }
                }
            }
            return entries;
        });
    }

    /**
     * Returns the TemporalType of the member, taken from its java.sql type or its @Temporal annotation.
     */
    public EntityAttribute.TemporalType getTemporalType(PsiMember psi) {
        // Plain java.sql.Date and java.sql.Time types decide the kind before any annotation is
        // read; otherwise the @Temporal value is used, and with neither the result is null.
        return MetadataUtil.raPsiCached(psi, () -> {
            // getDatatype reaches this only after confirming the member type is non-null.
            String type = AttributeUtil.getMemberType(psi).getCanonicalText();
            if ("java.sql.Date".equals(type))
                return EntityAttribute.TemporalType.DATE;
            if ("java.sql.Time".equals(type))
                return EntityAttribute.TemporalType.TIME;

            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(psi, new String[]{"javax.persistence.Temporal"});
            String ttName = annotation == null ? null : CubaAnnotationUtil.getDeclaredEnumStringValue(annotation, "value");
            // The enum reference may be written qualified, as in TemporalType.TIMESTAMP, so only
            // the part after the last dot is passed to valueOf, which throws
            // IllegalArgumentException for a name the enum lacks.
            if (StringUtils.isNotBlank(ttName)) {
                // gets last name if fully-qualified
                if (ttName.contains("."))
                    ttName = StringUtils.substringAfterLast(ttName, ".");
                return EntityAttribute.TemporalType.valueOf(ttName);
            }
            return null;
        });
    }

    /**
     * Returns the MetaProperty datatype attribute cut at its first dot, so a value written as X.Y
     * yields X; without the annotation or the attribute the result is null.
     */
    public String getMetaPropertyDatatype(PsiMember psi) {
        return MetadataUtil.ra((Computable<String>) () -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(psi, "com.telsaria.chile.core.annotations.MetaProperty");
            if (annotation == null)
                return null;
            String datatypeAttr = CubaAnnotationUtil.getStringAttributeValue(annotation, "datatype");
            if (datatypeAttr != null) {
                if (datatypeAttr.contains("."))
                    datatypeAttr = StringUtils.substringBefore(datatypeAttr, ".");
                return datatypeAttr;
            }
            return null;
        });
    }

    @NotNull
    public Datatype getDatatype(@NotNull PsiMember psi, PsiClass psiClass) {
        // Looked up once outside the computation and captured by the lambda.
        DatatypeManager datatypeManager = DatatypeManager.getInstance(psi.getProject());
        Datatype result = MetadataUtil.raPsiCached(psi, () -> {
            PsiType psiType = AttributeUtil.getMemberType(psi);
            if (psiType == null) {
                log.debug("Entity attribute member type is null! PsiClass: " + psiClass.getQualifiedName() + "; PsiMember: " + psi.getName());
                return createUnknownDatatype(null);
            }

            //Element Collection is not presence Datatype for UI.
            if (MetadataUtil.hasAnnotation(psi, "javax.persistence.ElementCollection")) {
                return createUnknownDatatype(psiType.getCanonicalText());
            }

            // Matches only arrays of primitive byte; Byte[] has a class component type and falls
            // through to the later checks.
            if (psiType instanceof PsiArrayType
                    && ((PsiArrayType) psiType).getComponentType() instanceof PsiPrimitiveType
                    && ((PsiArrayType) psiType).getComponentType().equalsToText(byte.class.getSimpleName())) {
                return Datatypes.BasicDatatype.ByteArray;

            }

            // Attr with metaproperty annotation may contains datatype attr.
            String metaPropType = getMetaPropertyDatatype(psi);
            if (StringUtils.isNotBlank(metaPropType)) {
                // The MetaProperty value is first tried as a custom datatype name.
                CustomDatatype cd = datatypeManager.findCustomDatatypeByName(metaPropType);
                if (cd != null)
                    return cd;
                // Failing that, the value is treated as a short class name and resolved through
                // the entity file's single-class imports or its own classes, then looked up as a
                // custom datatype by qualified class name.
                PsiClass importedAttrTypeDeclaredClass = findSingleImportByShortName((PsiJavaFile) psiClass.getContainingFile(), metaPropType);
                String importedAttrTypeDeclaredClassName = importedAttrTypeDeclaredClass == null ? null : importedAttrTypeDeclaredClass.getQualifiedName();
                CustomDatatype customDatatype = importedAttrTypeDeclaredClassName == null ? null : datatypeManager.findCustomDatatypeByClassName(importedAttrTypeDeclaredClassName);
                if (customDatatype != null)
                    return customDatatype;
            }

            // Any type with no resolvable referenced class ends here as unknown, named by the
            // type's canonical text.
            PsiClass referencedClass = AttributeUtil.getReferencedClass(psi);

            if (referencedClass == null) {
                return createUnknownDatatype(psiType.getCanonicalText());
            }

            // Entity and embeddable checks precede the enum check, so they take precedence for a
            // class that matches both.
            if (MetadataUtil.isEntity(referencedClass) || MetadataUtil.isEmbeddable(referencedClass)) {
                return EntityPsi.getInstance(referencedClass);
            }

            // If it enumeration I create EnumPsi structure
            if (referencedClass.isEnum()) {
                return EnumPsi.getInstance(referencedClass);
            }

            // For Date type we should detect the annotation
            EntityAttribute.TemporalType tt = getTemporalType(psi);
            if (tt == null) {
                // Basic datatypes are matched on the simple class name, custom datatypes below on
                // the qualified name.
                Datatypes.BasicDatatype bd = Datatypes.BasicDatatype.getByClassname(referencedClass.getName());

                if (bd != null)
                    return bd;

                CustomDatatype cd = datatypeManager.findCustomDatatypeByJavaType(referencedClass.getQualifiedName());
                return cd != null ? cd :
                        createUnknownDatatype(referencedClass.getQualifiedName());
            } else switch (tt) {
                case DATE:
                    return Datatypes.BasicDatatype.Date;

                case TIME:
                    return Datatypes.BasicDatatype.Time;

                case TIMESTAMP:
                    return Datatypes.BasicDatatype.DateTime;

                // Any TemporalType constant other than the three handled above gives an unknown
                // datatype.
                default:
                    return createUnknownDatatype(referencedClass.getQualifiedName());
            }
        });
        return result;
    }

    /**
     * Splits a qualified name into package and simple name, so "com.x.Foo" gives package "com.x"
     * and name "Foo"; null gives an empty package and the name "<unknown>".
     */
    private UnknownDatatype createUnknownDatatype(@Nullable String javaClass) {
        SimpleDatatype datatype = new SimpleDatatype(
                javaClass == null ? "" : ClassUtil.extractPackageName(javaClass), 
                javaClass == null ? "<unknown>" : ClassUtil.extractClassName(javaClass),
                ""
        );
        return new UnknownDatatype(datatype);
    };

    /**
     * Searches single-class imports first and then the classes declared in the file, returning the
     * first whose simple name matches; on-demand imports are not searched, entries with a null
     * qualified name are skipped, and null means no match.
     */
    private PsiClass findSingleImportByShortName(@NotNull PsiJavaFile file, @NotNull String shortClassName) {
        PsiClass[] singleClassImports = file.getSingleClassImports(true);
        for (PsiClass aClass : singleClassImports) {
            String qualifiedName = aClass.getQualifiedName();
            if (qualifiedName == null)
                continue;
            String importedAttrClassName = PsiNameHelper.getShortClassName(qualifiedName);
            if (importedAttrClassName.equals(shortClassName))
                return aClass;
        }
        // find in same classes
        PsiClass[] classes = file.getClasses();
        for (PsiClass aClass : classes) {
            String qualifiedName = aClass.getQualifiedName();
            if (qualifiedName == null)
                continue;
            String importedAttrClassName = PsiNameHelper.getShortClassName(qualifiedName);
            if (importedAttrClassName.equals(shortClassName))
                return aClass;
        }
        return null;
    }

    public EntityAttribute.MappingType getMappingType(PsiMember psi) {
        // Delegates the mapping decision to AttributeUtil inside the same cached read.
        return MetadataUtil.raPsiCached(psi, () -> AttributeUtil.getMappingType(psi));
    }

    /**
     * Merges AttributeOverrides entries first and AssociationOverrides entries second into one
     * ordered map, so on a duplicate key the association override replaces the attribute override.
     */
    public LinkedHashMap<String, String> getAttributeOverrides(PsiMember psi) {
        return MetadataUtil.raPsiCached(psi, () -> {
            LinkedHashMap<String, String> aoMap = new LinkedHashMap<>();
            PsiAnnotation psiAttributeOverridesAnnotation = AnnotationUtil.findAnnotation(psi, "javax.persistence.AttributeOverrides");
            if (psiAttributeOverridesAnnotation != null) {
                Map<String, String> overrides = MetadataUtil.getAttributeOverrides(psiAttributeOverridesAnnotation, false);
                aoMap.putAll(overrides);
            }
            PsiAnnotation psiAssociationOverridesAnnotation = AnnotationUtil.findAnnotation(psi, "javax.persistence.AssociationOverrides");
            if (psiAssociationOverridesAnnotation != null) {
                Map<String, String> overrides = MetadataUtil.getAttributeOverrides(psiAssociationOverridesAnnotation, true);
                aoMap.putAll(overrides);
            }
            return aoMap;
        });
    }

    /**
     * Builds one constraint per recognised validation annotation in declaration order; annotations
     * that are not recognised give null and are dropped.
     */
    public LinkedHashSet<Constraint> getConstraints(PsiMember psi) {
        return MetadataUtil.raPsiCached(psi, () -> {
            LinkedHashSet<Constraint> constraints = new LinkedHashSet<>();
            PsiAnnotation[] annotations = psi.getAnnotations();
            for (PsiAnnotation annotation : annotations) {
                Constraint constraint = processConstraintAnnotations(annotation);
                if (constraint != null) {
                    constraints.add(constraint);
                }
            }
            return constraints;
        });
    }

    @Nullable
    private Constraint processConstraintAnnotations(PsiAnnotation annotation) {
        String className = annotation.getQualifiedName();
        if (className == null) return null;
        String shortName = ClassUtil.extractClassName(className);
        switch (className) {
            case "javax.validation.constraints.Negative":
            case "javax.validation.constraints.NegativeOrZero":
            case "javax.validation.constraints.Positive":
            case "javax.validation.constraints.PositiveOrZero":
            case "javax.validation.constraints.NotNull":
            case "javax.validation.constraints.NotBlank":
            case "javax.validation.constraints.NotEmpty":
            case "javax.validation.constraints.Past":
            case "javax.validation.constraints.PastOrPresent":
            case "javax.validation.constraints.Future":
            case "javax.validation.constraints.FutureOrPresent": {
                Constraint constraint = new Constraint(shortName, true);
                processConstraintMessage(constraint, annotation);
                return constraint;
            }
            case "javax.validation.constraints.Min":
            case "javax.validation.constraints.Max": {
                MinMaxConstraint constraint = new MinMaxConstraint(shortName, true);
                processConstraintMessage(constraint, annotation);
                // The value goes through constant evaluation, so @Min(LIMIT) with a compile-time
                // constant resolves; a missing or non-numeric value leaves the constraint's own
                // default.
                Long value = getDeclaredLongAttributeValue(annotation, "value");
                if (value != null) constraint.setValue(value);
                return constraint;
            }
            case "javax.validation.constraints.Size":
            case "org.hibernate.validator.constraints.Length": {
                SizeConstraint constraint = new SizeConstraint(shortName, true);
                processConstraintMessage(constraint, annotation);
                Long min = getDeclaredLongAttributeValue(annotation, "min");
                // min and max are narrowed with intValue, so a long outside int range would be
                // truncated.
                if(min != null) constraint.setMin(min.intValue());
                Long max = getDeclaredLongAttributeValue(annotation, "max");
                if (max != null) constraint.setMax(max.intValue());
                return constraint;
            }
            case "javax.validation.constraints.DecimalMin":
            case "javax.validation.constraints.DecimalMax": {
                DecimalMinMaxConstraint constraint = new DecimalMinMaxConstraint(shortName, true);
                processConstraintMessage(constraint, annotation);
                // The decimal bound is kept as its string, such as "0.01", and only when
                // non-blank.
                String value = CubaAnnotationUtil.getStringAttributeValue(annotation, "value");
                if (StringUtils.isNotBlank(value)) constraint.setValue(value);
                return constraint;
            }
            case "javax.validation.constraints.Digits": {
                DigitsConstraint constraint = new DigitsConstraint(shortName, true);
                processConstraintMessage(constraint, annotation);
                Long integer = getDeclaredLongAttributeValue(annotation, "integer");
                if (integer != null) constraint.setInteger(integer.intValue());
                Long fraction = getDeclaredLongAttributeValue(annotation, "fraction");
                if (fraction != null) constraint.setFraction(fraction.intValue());
                return constraint;
            }
            case "javax.validation.constraints.Pattern":
            case "org.hibernate.validator.constraints.Email":
            case "javax.validation.constraints.Email": {
                PatternConstraint constraint = new PatternConstraint(shortName, true);
                processConstraintMessage(constraint, annotation);
                // Only an explicitly written regexp is copied, so an Email annotation without one
                // leaves the pattern unset.
                String regexp = CubaAnnotationUtil.getDeclaredStringAttributeValue(annotation, "regexp");
                if (StringUtils.isNotBlank(regexp))
                    constraint.setRegexp(StringUtils.isBlank(regexp) ? null : regexp);
                return constraint;
            }
            default:
                return null;
        }
    }

    /**
     * Copies the message only when explicitly written and non-blank, leaving the constraint's
     * default otherwise.
     */
    private void processConstraintMessage(Constraint constraint, PsiAnnotation annotation) {
        String message = CubaAnnotationUtil.getDeclaredStringAttributeValue(annotation, "message");
        if (StringUtils.isNotBlank(message))
            constraint.setMessage(message);
    }

    private Long getDeclaredLongAttributeValue(@NotNull PsiAnnotation anno, @Nullable String attrName) {
        PsiAnnotationMemberValue annotationMemberValue = anno.findDeclaredAttributeValue(attrName);
        Object valueObject = JavaPsiFacade.getInstance(anno.getProject()).
                getConstantEvaluationHelper().computeConstantExpression(annotationMemberValue);
        return valueObject instanceof Number ? ((Number)valueObject).longValue() : null;
    }

    /**
     * Column scale when explicitly written, else EntityAttribute.DEFAULT_SCALE.
     */
    public int getScale(PsiMember psi) {
        return (int) MetadataUtil.raPsiCached(psi, () -> {
            Long value = CubaAnnotationUtil.getDeclaredLongAttributeValue(psi, "javax.persistence.Column", "scale");
            return value == null ? EntityAttribute.DEFAULT_SCALE : value.intValue();
        });
    }

    /**
     * Column precision when explicitly written, else EntityAttribute.DEFAULT_PRECISION.
     */
    public int getPrecision(PsiMember psi) {
        return (int) MetadataUtil.raPsiCached(psi, () -> {
            Long value = CubaAnnotationUtil.getDeclaredLongAttributeValue(psi, "javax.persistence.Column", "precision");
            return value == null ? EntityAttribute.DEFAULT_PRECISION : value.intValue();
        });
    }

    /**
     * Returns null only when there is no Column/JoinColumn and the member cannot have a column;
     * otherwise an explicit non-blank name wins and a missing or blank one is generated from the
     * attribute's name, mapping, cardinality, type and ownership.
     */
    public String getColumnNameValue(PsiMember psi) {
        return MetadataUtil.raPsiCached(psi, () -> {
            PsiAnnotation columnAnn = AnnotationUtil.findAnnotation(psi, "javax.persistence.Column", "javax.persistence.JoinColumn");
            if (columnAnn == null && !isPotentiallyHaveColumn(psi))
                return null;

            String name = columnAnn == null ? null : MetadataUtil.getAttributeValue(columnAnn, "name", "");
            // A name containing a double quote, single quote or backtick is passed through Java
            // string escaping, so "\"ORDER\"" is returned with its double quotes
            // backslash-escaped.
            if (StringUtils.isNotBlank(name) && (name.contains("\"") || name.contains("'") || name.contains("`"))) {
                return StringEscapeUtils.escapeJava(name);
            }
            if (StringUtils.isNotBlank(name))
                return name;

            EntityAttributePsi attrPsi = EntityAttributePsi.getInstance(psi);
            return EntityDesignHelper.generateAttributeColumnNameWithoutUnderscore(
                    attrPsi.getName(),
                    attrPsi.getMappingType(),
                    attrPsi.getCardinality(),
                    attrPsi.getType(),
                    attrPsi.isOwner()
            );
        });
    }

    /**
     * Not wrapped in a cached read; rules out static, final and transient members, OneToOne with a
     * non-empty mappedBy, MetaProperty getters, and members with OneToMany, ManyToMany, Transient,
     * EmbeddedId or Embedded. What remains, such as ManyToOne or basic attributes, may map to a
     * column.
     */
    public boolean isPotentiallyHaveColumn(PsiMember psi) {
        if (psi.hasModifierProperty("static") || psi.hasModifierProperty("final") || psi.hasModifierProperty("transient"))
            return false;

        // @OneToOne with mappedBy attribute has no DB column
        PsiAnnotation oneToOneAnn = AnnotationUtil.findAnnotation(psi, "javax.persistence.OneToOne");
        if (oneToOneAnn != null && StringUtil.isNotEmpty(CubaAnnotationUtil.getStringAttributeValue(oneToOneAnn, "mappedBy")))
            return false;

        // Getter with @MetaProperty has no DB column
        if (psi instanceof PsiMethod && MetadataUtil.hasAnnotation(psi, "com.telsaria.chile.core.annotations.MetaProperty")) {
            return false;
        }

        // potentially possible attributes are non-inverse to-many, to-one and basic
        return AnnotationUtil.findAnnotation(psi, "javax.persistence.OneToMany", "javax.persistence.ManyToMany",
                "javax.persistence.Transient", "javax.persistence.EmbeddedId", "javax.persistence.Embedded") == null;
    }

    /**
     * True only when Column or JoinColumn carries a non-blank name, unlike getColumnNameValue,
     * which generates a name when none is written.
     */
    public boolean isColumnNameExist(PsiMember psi) {
        return (boolean) MetadataUtil.raPsiCached(psi, () -> {
            PsiAnnotation columnAnn = AnnotationUtil.findAnnotation(psi, "javax.persistence.Column", "javax.persistence.JoinColumn");
            if (columnAnn == null)
                return false;

            return StringUtils.isNotBlank(MetadataUtil.getAttributeValue(columnAnn, "name", ""));
        });
    }

    /**
     * The first matching relationship annotation decides; a JoinColumn with no relationship
     * annotation is treated as many-to-one, and a member with none of these gives null.
     */
    public EntityAttribute.Cardinality getCardinality(PsiMember psi) {
        return MetadataUtil.raPsiCached(psi, () -> {
            if (MetadataUtil.hasAnnotation(psi, "javax.persistence.OneToOne"))
                return EntityAttribute.Cardinality.ONE_TO_ONE;
            if (MetadataUtil.hasAnnotation(psi, "javax.persistence.OneToMany"))
                return EntityAttribute.Cardinality.ONE_TO_MANY;
            if (MetadataUtil.hasAnnotation(psi, "javax.persistence.ManyToOne"))
                return EntityAttribute.Cardinality.MANY_TO_ONE;
            if (MetadataUtil.hasAnnotation(psi, "javax.persistence.ManyToMany"))
                return EntityAttribute.Cardinality.MANY_TO_MANY;
            if(AnnotationUtil.findAnnotation(psi, "javax.persistence.JoinColumn") != null) {
                return EntityAttribute.Cardinality.MANY_TO_ONE;
            }
            return null;
        });
    }

    /**
     * A member is a meta property if it carries MetaProperty itself, or, for a named field, if any
     * getter for that name in its containing class does; an unannotated method or a field with no
     * containing class gives false.
     */
    public boolean isMetaProperty(PsiMember psi) {
        return (boolean) MetadataUtil.raPsiCached(psi, () -> {
            if(MetadataUtil.hasAnnotation(psi, "com.telsaria.chile.core.annotations.MetaProperty")) {
                return true;
            } else {
                String fieldName = psi.getName();
                if (psi instanceof PsiField && StringUtils.isNotBlank(fieldName)) {
                    PsiClass psiClass = psi.getContainingClass();
                    if (psiClass == null)
                        return false;

                    // getGetters may return several getters for one name, and a single annotated
                    // one is enough.
                    List<PsiMethod> getters = CubaPropertyUtil.getGetters(psiClass, fieldName);
                    return getters.stream().anyMatch(e -> e.hasAnnotation("com.telsaria.chile.core.annotations.MetaProperty"));
                } else
                    return false;
            }
        });
    }
}
