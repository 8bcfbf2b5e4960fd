/*
 * Derives attribute metadata for entity members from their PSI annotations and types: whether a
 * member is mandatory, which annotations or annotation parameters have no descriptor, the temporal
 * kind, the datatype, the mapping type, overrides and validation constraints. Most public methods
 * pass the member and a lambda to MetadataUtil.raPsiCached; getMetaPropertyDatatype uses
 * MetadataUtil.ra instead. getDatatype builds on getMetaPropertyDatatype,
 * findSingleImportByShortName and getTemporalType, while getConstraints sends each annotation
 * through processConstraintAnnotations, which in turn calls processConstraintMessage. Instances
 * come from getInstance, which stores the project that getAttrAnnotations needs for descriptor
 * lookup.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.util.AttributeUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationParameterList;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.ClassUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class EntityAttributeCacheProvider {
    /**
     * Written on every getInstance call and stays null until the first one, so getAttrAnnotations
     * only has a project when the instance was obtained through getInstance.
     */
    private volatile Project project;

    public static EntityAttributeCacheProvider getInstance(Project project) {
        // Each project has its own service instance, and getAttrAnnotations reads the project
        // stored on that instance, so annotation descriptors come from the instance's own
        // project.
        EntityAttributeCacheProvider service = ServiceManager.getService(project, EntityAttributeCacheProvider.class);
        service.project = project;
        return service;
    }

    /**
     * Descriptors are keyed by short annotation name, such as "Column" for
     * javax.persistence.Column, and are fetched from AnnotationHelper again on each call.
     */
    private Map<String, Annotation> getAttrAnnotations() {
        return AnnotationHelper.getAttrAnnotations(project);
    }

    public boolean isMandatory(PsiMember attr) {
        return MetadataUtil.raPsiCached(attr, () -> {
            if (MetadataUtil.hasOneOfAnnotations(attr, "javax.persistence.Id", "javax.persistence.EmbeddedId")) {
                return true;
            }

            PsiAnnotation ann = CubaAnnotationUtil.findAnnotation(attr,
                    new String[]{"javax.persistence.Column", "javax.persistence.JoinColumn"});
            if (ann != null) {
                // A non-null mandatory value takes precedence over nullable on the same
                // annotation. If the annotation gives neither value, the checks continue with
                // MetaProperty.
                Boolean mandatory = CubaAnnotationUtil.getDeclaredBooleanAttributeValue(ann, "mandatory");
                if (mandatory != null) {
                    return Boolean.TRUE.equals(mandatory);
                }

                Boolean optional = CubaAnnotationUtil.getDeclaredBooleanAttributeValue(ann, "nullable");
                if (optional != null) {
                    return !optional;
                }
            }

            PsiAnnotation metaprop = AnnotationUtil.findAnnotation(attr,
                    new String[]{"com.telsaria.chile.core.annotations.MetaProperty"});
            if (metaprop != null) {
                // A missing or null mandatory value counts as false. This branch always returns,
                // so when MetaProperty is present the relation annotations below are never
                // consulted.
                Boolean mandatory = AnnotationUtil.getBooleanAttributeValue(metaprop, "mandatory");
                return Boolean.TRUE.equals(mandatory);
            }

            PsiAnnotation relation = CubaAnnotationUtil.findAnnotation(attr,
                    new String[]{"javax.persistence.OneToOne", "javax.persistence.ManyToOne",
                            "javax.persistence.OneToMany", "javax.persistence.ManyToMany"});
            if (relation != null) {
                Boolean optional = CubaAnnotationUtil.getDeclaredBooleanAttributeValue(relation, "optional");
                if (optional != null) {
                    return !optional;
                }
            }
            // When no annotation decides, the attribute is treated as optional.
            return false;
        });
    }

    public Map<String, String> getUnknownAnnotations(PsiMember attr) {
        return MetadataUtil.raPsiCached(attr, () -> {
            Map<String, String> result = new LinkedHashMap<>();
            for (PsiAnnotation annotation : attr.getAnnotations()) {
                String qualifiedName = annotation.getQualifiedName();
                if (StringUtils.isBlank(qualifiedName) || "javax.persistence.Lob".equals(qualifiedName)) {
                    continue;
                }

                // Lookup uses the short name, so an annotation from any package whose simple name
                // matches a descriptor counts as known.
                String shortName = ClassUtil.extractClassName(qualifiedName);
                Annotation descr = getAttrAnnotations().get(shortName);
                if (descr == null) {
                    result.put(qualifiedName, annotation.getText());
                }
            }
            return result;
        });
    }

    /**
     * Handles the opposite case of getUnknownAnnotations: for annotations that do have a
     * descriptor, it collects the parameters the descriptor does not list, keyed by short
     * annotation name. An annotation whose parameters are all known is left out, so an empty map
     * means every parameter was recognised.
     */
    public Map<String, Map<String, String>> getAnnotationUnknownParams(PsiMember attr) {
        return MetadataUtil.raPsiCached(attr, () -> {
            // Built once per computation because knownAttributes takes the attribute, which means
            // the set of accepted parameters can vary from one attribute to another.
            EntityAttributePsi entityAttributePsi = EntityAttributePsi.getInstance(attr);
            Map<String, Map<String, String>> result = new HashMap<>();
            for (PsiAnnotation annotation : attr.getAnnotations()) {
                String qualifiedName = annotation.getQualifiedName();
                if (StringUtils.isBlank(qualifiedName) || "javax.persistence.Lob".equals(qualifiedName)) {
                    continue;
                }

                String shortName = ClassUtil.extractClassName(qualifiedName);
                Annotation descr = getAttrAnnotations().get(shortName);
                if (descr != null) {
                    Map<String, String> unknownParams = new LinkedHashMap<>();
                    PsiAnnotationParameterList parameterList = annotation.getParameterList();
                    for (PsiNameValuePair attribute : parameterList.getAttributes()) {
                        String parameter = attribute.getName();
                        // In Java's single-element shorthand, such as @Column("x"), the pair has
                        // no name and the parameter is implicitly "value".
                        if (parameter == null) {
                            parameter = "value";
                        }

                        if (!descr.knownAttributes(entityAttributePsi).contains(parameter)) {
                            // A pair whose value is missing in the PSI is recorded with a null
                            // value rather than skipped.
                            unknownParams.put(parameter, attribute.getValue() == null ? null : attribute.getValue().getText());
                        }
                    }
                    if (!unknownParams.isEmpty()) {
                        result.put(shortName, unknownParams);
                    }
                }
            }
            return result;
        });
    }

    public EntityAttribute.TemporalType getTemporalType(PsiMember attr) {
        return MetadataUtil.raPsiCached(attr, () -> {
            String canonicalText = AttributeUtil.getMemberType(attr).getCanonicalText();
            if ("java.sql.Date".equals(canonicalText)) {
                return EntityAttribute.TemporalType.DATE;
            } else if ("java.sql.Time".equals(canonicalText)) {
                return EntityAttribute.TemporalType.TIME;
            } else {
                PsiAnnotation ann = CubaAnnotationUtil.findAnnotation(attr,
                        new String[]{"javax.persistence.Temporal"});
                String s = ann == null ? null : CubaAnnotationUtil.getDeclaredEnumStringValue(ann, "value");
                if (StringUtils.isNotBlank(s)) {
                    // The value may be written qualified, as in TemporalType.TIMESTAMP, so only
                    // the text after the last dot ("TIMESTAMP") is passed to valueOf. A name that
                    // is not an enum constant makes valueOf throw IllegalArgumentException.
                    if (s.contains(".")) {
                        s = StringUtils.substringAfterLast(s, ".");
                    }
                    return EntityAttribute.TemporalType.valueOf(s);
                }
            }
            // Reached when there is no @Temporal annotation or its value is blank, for example a
            // java.util.Date field with no annotation.
            return null;
        });
    }

    @SuppressWarnings({"ConstantConditions", "FieldCanBeLocal"})
    public String getMetaPropertyDatatype(PsiMember attr) {
        return MetadataUtil.ra((Computable<String>) () -> {
            PsiAnnotation metaprop = AnnotationUtil.findAnnotation(attr,
                    new String[]{"com.telsaria.chile.core.annotations.MetaProperty"});
            if (metaprop == null) {
                return null;
            }

            // The datatype is usually a reference to a constant, so only the text before the first
            // dot is kept. For example, "MoneyDatatype.NAME" becomes "MoneyDatatype".
            String dt = AnnotationUtil.getStringAttributeValue(metaprop, "datatype");
            if (dt != null) {
                if (dt.contains(".")) {
                    dt = StringUtils.substringBefore(dt, ".");
                }
                return dt;
            } else {
                return null;
            }
        });
    }

    /**
     * The order of steps decides the result. A primitive byte array comes first, then a
     * MetaProperty datatype name resolved by custom-datatype name and then through an import of
     * the same short name. After that, the referenced class is checked for being an entity or
     * embeddable, then an enum. Last come temporal mapping, basic types by simple name, custom
     * datatypes by Java type, and finally UnknownDatatype.
     */
    public Datatype getDatatype(PsiMember attr, PsiClass clazz) {
        // The manager is resolved outside the lambda, from the project of the attribute.
        DatatypeManager manager = DatatypeManager.getInstance(attr.getProject());
        return MetadataUtil.raPsiCached(attr, () -> {
            PsiType memberType = AttributeUtil.getMemberType(attr);

            // Only byte[] matches here, because the component type must be primitive; Byte[] goes
            // on to the steps below.
            if (memberType instanceof PsiArrayType
                    && ((PsiArrayType) memberType).getComponentType() instanceof PsiPrimitiveType
                    && ((PsiArrayType) memberType).getComponentType().equalsToText(byte.class.getSimpleName())) {
                return Datatypes.BasicDatatype.ByteArray;
            }

            //check metaproperty first
            String mpDatatype = getMetaPropertyDatatype(attr);
            if (StringUtils.isNotBlank(mpDatatype)) {
                CustomDatatype customDatatype = manager.findCustomDatatypeByName(mpDatatype);
                if (customDatatype != null) {
                    return customDatatype;
                }

                // The short name is resolved against the imports of clazz's file, which must be a
                // Java file or the cast throws ClassCastException.
                PsiClass importedClass = findSingleImportByShortName((PsiJavaFile) clazz.getContainingFile(), mpDatatype);
                String qualifiedName = importedClass == null ? null : importedClass.getQualifiedName();
                CustomDatatype importedDatatype = qualifiedName == null ? null : manager.findCustomDatatypeByClassName(qualifiedName);
                if (importedDatatype != null) {
                    return importedDatatype;
                }
            }

            PsiClass pc = AttributeUtil.getReferencedClass(attr);
            if (pc == null) {
                String typeName;
                if (memberType == null) {
                    // Placeholder name when the member type itself could not be determined.
                    typeName = "<unknown>";
                } else {
                    typeName = memberType.getCanonicalText();
                }
                // Used when the member type references no class; the type's canonical text becomes
                // the name and the package is left empty.
                return new UnknownDatatype(new SimpleDatatype("", typeName, ""));
            }
            if (MetadataUtil.isEntity(pc) || MetadataUtil.isEmbeddable(pc)) {
                return EntityPsi.getInstance(pc);
            }
            if (pc.isEnum()) {
                return EnumPsi.getInstance(pc);
            } else {
                // Temporal mapping is checked only after entities, embeddables and enums are ruled
                // out. For example, java.util.Date with @Temporal(TIMESTAMP) maps to DateTime, and
                // java.sql.Date maps to Date through the DATE type.
                EntityAttribute.TemporalType tt = getTemporalType(attr);
                if (tt == null) {
                    // The lookup uses the simple class name, such as "String", not the qualified
                    // name.
                    Datatypes.BasicDatatype dt = Datatypes.BasicDatatype.getByClassname(pc.getName());
                    if (dt != null) {
                        return dt;
                    } else {
                        CustomDatatype customDatatype = manager.findCustomDatatypeByJavaType(pc.getQualifiedName());
                        return customDatatype != null ?
                                customDatatype :
                                new UnknownDatatype(new SimpleDatatype(ClassUtil.extractPackageName(pc.getQualifiedName()), pc.getName(), ""));
                    }
                } else {
                    switch (tt) {
                        case DATE:
                            return Datatypes.BasicDatatype.Date;
                        case TIME:
                            return Datatypes.BasicDatatype.Time;
                        case TIMESTAMP:
                            return Datatypes.BasicDatatype.DateTime;
                        default:
                            // Any TemporalType constant not listed above falls back to an
                            // UnknownDatatype named after the referenced class.
                            String impl = pc.getQualifiedName();
                            return new UnknownDatatype(new SimpleDatatype(ClassUtil.extractPackageName(impl), ClassUtil.extractClassName(impl), ""));
                    }
                }
            }
        });
    }

    /**
     * Searches single-class imports first and then the classes declared in the file, and returns
     * the first class whose short name matches. On-demand (wildcard) imports are not searched, and
     * null means nothing matched.
     */
    @Nullable
    private PsiClass findSingleImportByShortName(@NotNull PsiJavaFile file, @NotNull String shortClassName) {
        for (PsiClass aClass : file.getSingleClassImports(true)) {
            String qualifiedName = aClass.getQualifiedName();
            if (qualifiedName != null && PsiNameHelper.getShortClassName(qualifiedName).equals(shortClassName)) {
                return aClass;
            }
        }
        for (PsiClass aClass : file.getClasses()) {
            String qualifiedName = aClass.getQualifiedName();
            if (qualifiedName != null && PsiNameHelper.getShortClassName(qualifiedName).equals(shortClassName)) {
                return aClass;
            }
        }
        return null;
    }

    public EntityAttribute.MappingType getMappingType(PsiMember attribute) {
        // All of the work is delegated to AttributeUtil.getMappingType.
        return MetadataUtil.raPsiCached(attribute, () -> AttributeUtil.getMappingType(attribute));
    }
    
    /**
     * Attribute overrides are added first and association overrides second, into the same
     * insertion-ordered map. For a key present in both, the association entry replaces the
     * attribute entry; the boolean passed tells MetadataUtil which kind of annotation it is
     * reading.
     */
    public LinkedHashMap<String, String> getAttributeOverrides(PsiMember attribute) {
        return MetadataUtil.raPsiCached(attribute, () -> {
            LinkedHashMap<String, String> overrides = new LinkedHashMap<>();
            PsiAnnotation attributeOverrides = AnnotationUtil.findAnnotation(attribute,
                    new String[]{"javax.persistence.AttributeOverrides"});
            if (attributeOverrides != null) {
                overrides.putAll(MetadataUtil.getAttributeOverrides(attributeOverrides, false));
            }
            PsiAnnotation associationOverrides = AnnotationUtil.findAnnotation(attribute,
                    new String[]{"javax.persistence.AssociationOverrides"});
            if (associationOverrides != null) {
                overrides.putAll(MetadataUtil.getAttributeOverrides(associationOverrides, true));
            }
            return overrides;
        });
    }
    
    /**
     * Returns constraints in annotation order. Annotations that processConstraintAnnotations does
     * not support give null and are skipped, and the set drops entries that are equal by
     * Constraint's equality.
     */
    public LinkedHashSet<Constraint> getConstraints(PsiMember member) {
        return MetadataUtil.raPsiCached(member, () -> {
            LinkedHashSet<Constraint> constraintList = new LinkedHashSet<>();

            PsiAnnotation[] annotations = member.getAnnotations();
            for (PsiAnnotation annotation : annotations) {
                Constraint ann = processConstraintAnnotations(annotation);
                if (ann != null) {
                    constraintList.add(ann);
                }
            }

            return constraintList;
        });
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    private Constraint processConstraintAnnotations(PsiAnnotation ann) {
        String coordinate = ann.getQualifiedName();
        // A null qualified name occurs when the annotation type cannot be resolved, so no
        // constraint is produced.
        if (coordinate == null) {
            return null;
        }
        // The simple name becomes the constraint name, so the javax and hibernate Email
        // annotations both produce a constraint named "Email".
        String name = ClassUtil.extractClassName(coordinate);
        switch (coordinate) {
            case "javax.validation.constraints.Past":
            case "javax.validation.constraints.Future":
            case "javax.validation.constraints.NotNull":
                // These three carry only a name and an optional message.
                Constraint dc = new Constraint(name, true);
                processConstraintMessage(dc, ann);
                return dc;

            case "javax.validation.constraints.Min":
            case "javax.validation.constraints.Max":
                MinMaxConstraint minMaxConstraint = new MinMaxConstraint(name, true);
                processConstraintMessage(minMaxConstraint, ann);

                // The bound is read as a long. If it is absent, the constraint keeps whatever
                // default MinMaxConstraint has.
                Long minMaxConstraintValue = AnnotationUtil.getLongAttributeValue(ann, "value");
                if (minMaxConstraintValue != null) {
                    minMaxConstraint.setValue(minMaxConstraintValue);
                }

                return minMaxConstraint;

            case "javax.validation.constraints.Size":
            case "org.hibernate.validator.constraints.Length":
                SizeConstraint sizeConstraint = new SizeConstraint(name, true);
                processConstraintMessage(sizeConstraint, ann);

                Long min = AnnotationUtil.getLongAttributeValue(ann, "min");
                if (min != null) {
                    // Size and Length bounds are narrowed to int with intValue.
                    sizeConstraint.setMin(min.intValue());
                }

                Long max = AnnotationUtil.getLongAttributeValue(ann, "max");
                if (max != null) {
                    sizeConstraint.setMax(max.intValue());
                }

                return sizeConstraint;

            case "javax.validation.constraints.DecimalMin":
            case "javax.validation.constraints.DecimalMax":
                DecimalMinMaxConstraint decimalMinMaxConstraint = new DecimalMinMaxConstraint(name, true);
                processConstraintMessage(decimalMinMaxConstraint, ann);
                // The decimal bound stays a string, for example "0.01", and a blank value is
                // ignored.
                String decimalMinMaxValue = AnnotationUtil.getStringAttributeValue(ann, "value");
                if (StringUtils.isNotBlank(decimalMinMaxValue)) {
                    decimalMinMaxConstraint.setValue(decimalMinMaxValue);
                }

                return decimalMinMaxConstraint;

            case "javax.validation.constraints.Pattern":
            case "javax.validation.constraints.Email":
            case "org.hibernate.validator.constraints.Email":
                PatternConstraint patternConstraint = new PatternConstraint(name, true);
                processConstraintMessage(patternConstraint, ann);

                // Only a regexp declared on the annotation is used, so an Email annotation with no
                // regexp produces a PatternConstraint without one.
                String regexp = AnnotationUtil.getDeclaredStringAttributeValue(ann, "regexp");
                if (StringUtils.isNotBlank(regexp)) {
                    patternConstraint.setRegexp(StringUtils.isBlank(regexp) ? null : regexp);
                }

                return patternConstraint;

            case "javax.validation.constraints.Digits":
                DigitsConstraint digitsConstraint = new DigitsConstraint(name, true);
                processConstraintMessage(digitsConstraint, ann);

                // Integer and fraction digit counts are each applied only when present.
                Long integer = AnnotationUtil.getLongAttributeValue(ann, "integer");
                if (integer != null) {
                    digitsConstraint.setInteger(integer.intValue());
                }

                Long fraction = AnnotationUtil.getLongAttributeValue(ann, "fraction");
                if (fraction != null) {
                    digitsConstraint.setFraction(fraction.intValue());
                }

                return digitsConstraint;

            default:
                return null;
        }
    }

    /**
     * The message is set only when the annotation declares a non-blank one; otherwise the
     * constraint keeps its existing message.
     */
    private void processConstraintMessage(Constraint constraint, PsiAnnotation ann) {
        String message = AnnotationUtil.getDeclaredStringAttributeValue(ann, "message");
        if (StringUtils.isNotBlank(message)) {
            constraint.setMessage(message);
        }
    }
}
