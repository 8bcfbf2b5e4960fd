/*
 * Reads studio metadata annotations from IntelliJ PSI classes and methods to describe UI
 * components for a visual designer: XML element names with an optional namespace prefix, captions,
 * documentation links, canvas behaviour, container layout, icon size and property types.
 * Enum-valued annotation attributes are read from the reference's canonical text, with either a
 * fully qualified or a short enum prefix stripped, and fall back to a fixed default when the name
 * does not match a constant. createStudioGuiComponent chains getCanvasBehaviour and
 * getContainerType to pick the concrete designer component class. Documentation URLs may carry a
 * %VERSION% placeholder, filled from the version of whichever project or base project owns the
 * class's package. All methods are static and the class keeps no state.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.ui.sd.designer.meta.validators.BaseDecimalMinMaxPropertyValidator;
import com.telsaria.studio.intellij.ui.sd.designer.meta.validators.BaseLengthPropertyValidator;
import com.telsaria.studio.intellij.ui.sd.designer.meta.validators.BaseMinMaxPropertyValidator;
import com.telsaria.studio.intellij.ui.sd.designer.meta.validators.BaseZeroComparisonPropertyValidator;
import com.telsaria.studio.intellij.ui.sd.designer.meta.validators.DigitsPropertyValidator;
import com.telsaria.studio.intellij.ui.sd.designer.meta.validators.NotBlankPropertyValidator;
import com.telsaria.studio.intellij.ui.sd.designer.meta.validators.NotEmptyPropertyValidator;
import com.telsaria.studio.intellij.ui.sd.designer.meta.validators.PatternPropertyValidator;
import com.telsaria.studio.intellij.ui.sd.designer.meta.validators.URLPropertyValidator;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.CanvasIconSize;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioBoxComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponentInfo;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioFieldComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioFlowContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioHorizontalContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioVerticalContainer;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ServiceProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ALL")
public class StudioComponentsHelper {

    /**
     * Picks one of two minimum versions depending on whether platform_7_2_plus accepts the
     * project's version: versions in that branch must compare at or above 7.2.5, all others at or
     * above 7.1.7. So a version that passes the 7.2-plus check but compares below 7.2.5 yields
     * false even though it is newer than 7.1.7.
     */
    public static boolean isUIMetadataEnabled(Project project) {
        String version = PlatformVersion.getVersion(project);
        if (PlatformVersion.platform_7_2_plus(version)) {
            return PlatformVersion.compare(version, "7.2.5") >= 0;
        } else {
            return PlatformVersion.compare(version, "7.1.7") >= 0;
        }
    }

    /**
     * An explicit xmlElement attribute wins only when it is not blank. Otherwise the name is
     * derived from the qualified class name by NamingUtil.getShortClassName followed by
     * decapitalFirst, so no annotation attribute is needed for the common case.
     */
    public static String getComponentLocalXmlName(PsiAnnotation annotation, String qualifiedName) {
        String xmlElement = CubaAnnotationUtil.getStringAttributeValue(annotation, "xmlElement");
        if (StringUtils.isNotBlank(xmlElement)) {
            return xmlElement;
        } else {
            String shortName = NamingUtil.getShortClassName(qualifiedName);
            return NamingUtil.decapitalFirst(shortName);
        }
    }

    /**
     * @param annotation Annotation
     * @return xmlnsAlias or null
     */
    @Nullable
    public static String getComponentXmlnsPrefix(PsiAnnotation annotation) {
        // Blank values, including whitespace-only ones, are treated the same as a missing alias
        // and give null, which getComponentXmlName uses to decide whether to add a prefix.
        String xmlnsAlias = CubaAnnotationUtil.getStringAttributeValue(annotation, "xmlnsAlias");
        if (StringUtils.isNotBlank(xmlnsAlias)) {
            return xmlnsAlias;
        }
        return null;
    }

    @Nullable
    public static String getComponentXmlName(PsiClass pc, String annotationClass) {
        // Returns null when the class lacks the requested annotation, so callers can probe the
        // component, facet and element annotations in turn.
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(pc, annotationClass);
        if (annotation == null) {
            return null;
        }

        return getComponentXmlName(annotation, pc.getQualifiedName());
    }

    @Nullable
    public static String getComponentXmlName(PsiAnnotation annotation, String qualifiedName) {
        String xmlName = getComponentLocalXmlName(annotation, qualifiedName);
        if (xmlName == null) {
            return null;
        }
        // The prefix comes from the same annotation's xmlnsAlias attribute, so the local name and
        // its prefix always describe one annotation.
        String prefix = getComponentXmlnsPrefix(annotation);
        if (prefix == null) {
            return xmlName;
        }
        // Joins alias and local name with a colon, e.g. alias "app" and local name "myButton" give
        // "app:myButton".
        return prefix + ":" + xmlName;
    }

    /**
     * When the annotation is missing or the class has no qualified name (for example an anonymous
     * class), the returned info is left with all fields at their defaults rather than null, so
     * callers must not assume xmlName is set.
     */
    public static StudioComponentInfo getStudioComponentInfo(PsiClass component, String annotationClass) {
        StudioComponentInfo info = new StudioComponentInfo();

        PsiAnnotation annotation = AnnotationUtil.findAnnotation(component, annotationClass);
        String javaClassName = component.getQualifiedName();
        if (annotation != null && javaClassName != null) {
            info.xmlName = getComponentLocalXmlName(annotation, javaClassName);
            // Strings.emptyToNull turns only the empty string into null; whitespace-only values
            // are kept, unlike caption below, which uses a blank check.
            info.xmlns = Strings.emptyToNull(CubaAnnotationUtil.getStringAttributeValue(annotation, "xmlns"));
            info.xmlnsPrefix = Strings.emptyToNull(CubaAnnotationUtil.getStringAttributeValue(annotation, "xmlnsAlias"));

            String caption = CubaAnnotationUtil.getStringAttributeValue(annotation, "caption");
            // A blank or missing caption falls back to the short class name, so the designer
            // always has some label for an annotated class.
            info.caption = StringUtils.isBlank(caption) ? NamingUtil.getShortClassName(javaClassName) : caption;
            info.description = Strings.emptyToNull(CubaAnnotationUtil.getStringAttributeValue(annotation, "description"));
            info.documentationURL = Strings.emptyToNull(CubaAnnotationUtil.getStringAttributeValue(annotation, "documentationURL"));
            info.defaultProperty = Strings.emptyToNull(CubaAnnotationUtil.getStringAttributeValue(annotation, "defaultProperty"));

            info.classQualifiedName = javaClassName;
        }
        return info;
    }

    /**
     * Reads the same defaultProperty attribute that getStudioComponentInfo stores, without
     * building the whole info object; empty values become null.
     */
    public static String getDefaultProperty(PsiClass component, String annotationClass) {
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(component, annotationClass);
        if (annotation != null) {
            return Strings.emptyToNull(CubaAnnotationUtil.getStringAttributeValue(annotation, "defaultProperty"));
        }
        return null;
    }

    /**
     * Component, facet and element names differ only in which annotation is looked up; all three
     * go through the shared getComponentXmlName overloads.
     */
    @Nullable
    public static String getComponentXmlName(PsiClass pc) {
        return getComponentXmlName(pc, "com.telsaria.cuba.gui.meta.StudioComponent");
    }

    @Nullable
    public static String getFacetXmlName(PsiClass pc) {
        return getComponentXmlName(pc, "com.telsaria.cuba.gui.meta.StudioFacet");
    }

    @Nullable
    public static String getElementXmlName(PsiClass pc) {
        return getComponentXmlName(pc, "com.telsaria.cuba.gui.meta.StudioElement");
    }

    @NotNull
    public static StudioPropertyType getPropertyType(PsiAnnotation annotation) {
        // AUTO is returned whenever the type attribute is absent, is not an enum reference, or
        // names no StudioPropertyType constant.
        StudioPropertyType res = StudioPropertyType.AUTO;

        PsiAnnotationMemberValue value = annotation.findAttributeValue("type");
        // Only references are handled, because an enum constant in an annotation appears as a
        // reference whose canonical text may be fully qualified or written with just the enum type
        // name.
        if (value instanceof PsiReference) {
            String shortName = ((PsiReference) value).getCanonicalText();
            try {
                // For example the text "com.telsaria.cuba.gui.meta.PropertyType.X" has its prefix
                // removed, leaving "X", which is then looked up with valueOf; a bare "X" skips
                // both prefix branches.
                if (shortName.startsWith("com.telsaria.cuba.gui.meta.PropertyType.")) {
                    res = StudioPropertyType.valueOf(shortName.substring("com.telsaria.cuba.gui.meta.PropertyType.".length()));
                } else if (shortName.startsWith("PropertyType.")) {
                    res = StudioPropertyType.valueOf(shortName.substring("PropertyType.".length()));
                } else {
                    res = StudioPropertyType.valueOf(shortName);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return res;
    }

    public static StudioGuiComponent createStudioGuiComponent(String componentId, String xmlName, String xmlns,
                                                              @Nullable String xmlnsPrefix, String componentName, PsiClass psiClass) {
        // getCanvasBehaviour throws IllegalArgumentException when the class has no StudioComponent
        // annotation, so this method needs a class carrying that annotation.
        CanvasBehaviour canvasBehaviour = getCanvasBehaviour(psiClass);
        switch (canvasBehaviour) {
            case COMPONENT:
                return new StudioBoxComponent(componentId, xmlName, xmlns, xmlnsPrefix, componentName, psiClass.getQualifiedName());
            case INPUT_FIELD:
                return new StudioFieldComponent(componentId, xmlName, xmlns, xmlnsPrefix, componentName, psiClass.getQualifiedName());
            case CONTAINER:
                return createStudioContainer(psiClass, componentId, xmlName, xmlns, xmlnsPrefix, componentName);
            // Reached only for a CanvasBehaviour constant other than the three handled here.
            default:
                throw new IllegalArgumentException("Invalid CanvasBehaviour");
        }
    }

    /**
     * Called only for CONTAINER classes; getContainerType repeats the StudioComponent lookup and
     * throws if it is absent.
     */
    private static StudioGuiComponent createStudioContainer(PsiClass psiClass, String componentId, String xmlName,
                                                            String xmlns, @Nullable String xmlnsPrefix, String componentName) {
        ContainerType containerType = getContainerType(psiClass);
        String classQualifiedName = psiClass.getQualifiedName();
        switch (containerType) {
            case VERTICAL:
                return new StudioVerticalContainer(componentId, xmlName, xmlns, xmlnsPrefix, componentName, classQualifiedName);
            case HORIZONTAL:
                return new StudioHorizontalContainer(componentId, xmlName, xmlns, xmlnsPrefix, componentName, classQualifiedName);
            case FLOW:
                return new StudioFlowContainer(componentId, xmlName, xmlns, xmlnsPrefix, componentName, classQualifiedName);
            // Reached only for a ContainerType constant other than the three handled here.
            default:
                throw new IllegalArgumentException("Invalid ContainerType");
        }
    }

    @NotNull
    public static CanvasBehaviour getCanvasBehaviour(PsiClass pc) {
        // Unlike getPropertyType, a missing annotation is an error here, because canvas behaviour
        // is only defined for StudioComponent classes.
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(pc, "com.telsaria.cuba.gui.meta.StudioComponent");
        if (annotation == null) {
            throw new IllegalArgumentException("Can't find annotated class");
        }

        // COMPONENT is the fallback when the attribute is absent, not a reference or an unknown
        // constant name.
        CanvasBehaviour res = CanvasBehaviour.COMPONENT;

        PsiAnnotationMemberValue value = annotation.findAttributeValue("canvasBehaviour");
        if (value instanceof PsiReference) {
            String element = ((PsiReference) value).getCanonicalText();
            try {
                if (element.startsWith("com.telsaria.cuba.gui.meta.CanvasBehaviour.")) {
                    res = CanvasBehaviour.valueOf(element.substring("com.telsaria.cuba.gui.meta.CanvasBehaviour.".length()));
                } else if (element.startsWith("CanvasBehaviour.")) {
                    res = CanvasBehaviour.valueOf(element.substring("CanvasBehaviour.".length()));
                } else {
                    res = CanvasBehaviour.valueOf(element);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        return res;
    }

    @NotNull
    public static CanvasIconSize getCanvasIconSize(PsiAnnotation annotation) {
        PsiAnnotationMemberValue value = annotation.findAttributeValue("canvasIconSize");

        // SMALL is the fallback; the same prefix-stripping and valueOf steps as the other enum
        // readers apply.
        CanvasIconSize res = CanvasIconSize.SMALL;
        if (value instanceof PsiReference) {
            String element = ((PsiReference) value).getCanonicalText();
            try {
                if (element.startsWith("com.telsaria.cuba.gui.meta.CanvasIconSize.")) {
                    res = CanvasIconSize.valueOf(element.substring("com.telsaria.cuba.gui.meta.CanvasIconSize.".length()));
                } else if (element.startsWith("CanvasIconSize.")) {
                    res = CanvasIconSize.valueOf(element.substring("CanvasIconSize.".length()));
                } else {
                    res = CanvasIconSize.valueOf(element);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        return res;
    }

    @NotNull
    public static ContainerType getContainerType(PsiClass pc) {
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(pc, "com.telsaria.cuba.gui.meta.StudioComponent");
        if (annotation == null) {
            throw new IllegalArgumentException("Can't find annotated class");
        }

        PsiAnnotationMemberValue value = annotation.findAttributeValue("containerType");

        // VERTICAL is the fallback layout when containerType is absent or unresolvable, so
        // CONTAINER classes without the attribute become vertical containers.
        ContainerType res = ContainerType.VERTICAL;
        if (value instanceof PsiReference) {
            String element = ((PsiReference) value).getCanonicalText();
            try {
                if (element.startsWith("com.telsaria.cuba.gui.meta.ContainerType.")) {
                    res = ContainerType.valueOf(element.substring("com.telsaria.cuba.gui.meta.ContainerType.".length()));
                } else if (element.startsWith("ContainerType.")) {
                    res = ContainerType.valueOf(element.substring("ContainerType.".length()));
                } else {
                    res = ContainerType.valueOf(element);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        return res;
    }

    /**
     * A null class name gives an empty immutable list. Otherwise the component's own properties
     * from StudioComponents come first, followed by every ServiceProperty from the shared
     * ComponentProperties list, so service properties are appended to every component's set.
     */
    public static Collection<ComponentProperty> getAllProperties(String javaClass, String componentId,
                                                                 String propertyId, Project project) {
        if (javaClass == null) {
            return Collections.emptyList();
        }

        return StreamEx.of(StudioComponents.getInstance(project).getStudioComponentProperties(
                javaClass, componentId, propertyId))
                .append(StreamEx.of(ComponentProperties.getProperties())
                        .filter(it -> it instanceof ServiceProperty))
                .collect(Collectors.toList());
    }

    /**
     * Same assembly as getAllProperties, but the component-specific part is built for the
     * collection item named by itemXmlName; a null class name again gives an empty list.
     */
    public static Collection<ComponentProperty> getAllCollectionItemProperties(String componentJavaClass, String componentId,
                                                                               String propertyId, String itemXmlName,
                                                                               Project project) {
        if (componentJavaClass == null) {
            return Collections.emptyList();
        }

        return StreamEx.of(StudioComponents.getInstance(project).createCollectionItemProperties(
                componentJavaClass, componentId, propertyId, itemXmlName))
                .append(StreamEx.of(ComponentProperties.getProperties())
                        .filter(it -> it instanceof ServiceProperty))
                .collect(Collectors.toList());
    }

    /**
     * Only the single annotation named by annotationName is checked. The result is null both when
     * the element lacks that annotation and when the name is not one of the listed constraints.
     */
    public static SdValidator createPropertyValidator(PsiModifierListOwner method, String annotationName, StudioPropertyType type) {
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(method, annotationName);
        if (annotation != null) {
            switch (annotationName) {
                // Paired annotations share one factory, which receives the annotation itself
                // together with the property type.
                case "javax.validation.constraints.DecimalMax":
                case "javax.validation.constraints.DecimalMin":
                    return BaseDecimalMinMaxPropertyValidator.create(type, annotation);
                case "javax.validation.constraints.Digits":
                    return DigitsPropertyValidator.create(type, annotation);
                case "javax.validation.constraints.Max":
                case "javax.validation.constraints.Min":
                    return BaseMinMaxPropertyValidator.create(type, annotation);
                case "javax.validation.constraints.Negative":
                case "javax.validation.constraints.NegativeOrZero":
                case "javax.validation.constraints.Positive":
                case "javax.validation.constraints.PositiveOrZero":
                    return BaseZeroComparisonPropertyValidator.create(type, annotation);
                case "javax.validation.constraints.NotBlank":
                    return NotBlankPropertyValidator.create(type, annotation);
                case "javax.validation.constraints.NotEmpty":
                    return NotEmptyPropertyValidator.create(type, annotation);
                case "javax.validation.constraints.Pattern":
                    return PatternPropertyValidator.create(type, annotation);
                case "org.hibernate.validator.constraints.URL":
                    return URLPropertyValidator.create(type, annotation);
                // Bean Validation Size and Hibernate Length both map to the same length validator.
                case "javax.validation.constraints.Size":
                case "org.hibernate.validator.constraints.Length":
                    return BaseLengthPropertyValidator.create(type, annotation);
            }
        }
        return null;
    }

    /**
     * Returns the raw URL with no %VERSION% substitution; only the Project-taking overload runs
     * processVersion.
     */
    @Nullable
    public static String getDocumentationURL(PsiClass component, String annotationClass) {
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(component, annotationClass);
        if (annotation != null) {
            return Strings.emptyToNull(CubaAnnotationUtil.getStringAttributeValue(annotation, "documentationURL"));
        }
        return null;
    }

    /**
     * Same as the class overload but for a method-level annotation; an empty URL becomes null.
     */
    @Nullable
    public static String getDocumentationURL(PsiMethod method, String annotationClass) {
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(method, annotationClass);
        if (annotation != null) {
            return Strings.emptyToNull(CubaAnnotationUtil.getStringAttributeValue(annotation, "documentationURL"));
        }
        return null;
    }

    @Nullable
    public static String getCollectionItemName(PsiMethod method) {
        // The item element name comes from the StudioCollection annotation; an absent annotation
        // or an empty itemXmlElement gives null.
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(method, "com.telsaria.cuba.gui.meta.StudioCollection");
        if (annotation != null) {
            return Strings.emptyToNull(CubaAnnotationUtil.getStringAttributeValue(annotation, "itemXmlElement"));
        }
        return null;
    }

    @Nullable
    public static String getDocumentationURL(PsiClass pc, Project project) {
        // Tries StudioComponent, then StudioFacet, then StudioElement, using the first annotation
        // found; a class with none has no documentation URL.
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(pc, "com.telsaria.cuba.gui.meta.StudioComponent");
        if (annotation == null) {
            annotation = AnnotationUtil.findAnnotation(pc, "com.telsaria.cuba.gui.meta.StudioFacet");
            if (annotation == null) {
                annotation = AnnotationUtil.findAnnotation(pc, "com.telsaria.cuba.gui.meta.StudioElement");
                if (annotation == null) {
                    return null;
                }
            }
        }
        String documentationURL = CubaAnnotationUtil.getStringAttributeValue(annotation, "documentationURL");
        // Blank URLs give null; any other URL goes through placeholder substitution using the
        // class's own qualified name to locate its version.
        if (StringUtils.isNotBlank(documentationURL)) {
            return processVersion(documentationURL, pc.getQualifiedName(), project);
        }
        return null;
    }

    @NotNull
    public static String processVersion(String documentationURL, String className, Project project) {
        // URLs without the placeholder are returned unchanged, so the version lookup is only paid
        // for when needed.
        if (documentationURL.contains("%VERSION%")) {
            String version = findComponentVersion(className, project);
            if (version != null) {
                // Only the first two parts of the version are used; for example, if VERSION_DELIM
                // splits "7.2.5" into "7", "2" and "5", a URL "docs/%VERSION%/button" becomes
                // "docs/7.2/button".
                String[] versionArr = StudioUtils.VERSION_DELIM.split(version);

                // A version with fewer than two parts, like a null version, leaves the placeholder
                // in the returned URL.
                if (versionArr.length >= 2) {
                    documentationURL = documentationURL.replace("%VERSION%", versionArr[0] + "." + versionArr[1]);
                }
            }
        }
        return documentationURL;
    }

    @Nullable
    public static String findComponentVersion(String className, Project project) {
        // The project's own artifact group is checked before any base project, so it wins when
        // both prefixes match the class name.
        StudioProject studioProject = StudioProject.getInstance(project);
        if (className != null) {
            // Matching is a plain string prefix test on the qualified class name, so any class
            // whose name begins with the group text counts as belonging to that project.
            if (className.startsWith(studioProject.getArtifactGroup())) {
                return studioProject.getArtifactVersion();
            }

            // Base projects are checked in list order and the first whose group prefixes the class
            // name supplies the version; a null class name or no match gives null.
            List<BaseProject> baseProjects = studioProject.allBaseProjects();
            for (BaseProject baseProject : baseProjects) {
                if (className.startsWith(baseProject.getArtifactGroup())) {
                    return baseProject.getVersion();
                }
            }
        }
        return null;
    }

    @Nullable
    public static PsiClass getEmbeddedClass(PsiMethod method) {
        // Treats only single-parameter methods as candidates, taking the parameter's declared type
        // as the embedded class.
        PsiParameterList parameterList = method.getParameterList();
        PsiParameter[] parameters = parameterList.getParameters();
        if (parameters.length == 1) {
            PsiType type = parameters[0].getType();
            // Primitive and array parameter types are not class types and give null; resolve
            // itself can also return null when the class cannot be found.
            if (type instanceof PsiClassType) {
                return ((PsiClassType) type).resolve();
            }
        }
        return null;
    }
}
