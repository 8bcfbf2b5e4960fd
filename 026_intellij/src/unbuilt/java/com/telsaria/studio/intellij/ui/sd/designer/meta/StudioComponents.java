/*
 * Turns the annotations on Java classes and methods of the open IntelliJ project into metadata for
 * a screen designer: property descriptors, property groups, palette items, accepted child element
 * classes, collections and icons. Component properties are gathered by walking a class, its
 * supertypes and any embedded classes for annotated methods, then adding @StudioProperties
 * entries. Class-level entries replace earlier ones of the same name, and names listed as
 * unsupported are removed last. The init methods feed those descriptors into designer objects,
 * applying each default value and filling required properties with placeholders or generated ids.
 * Icons are read from paths named in annotations, resolved inside the jar holding the annotated
 * class or under its module's first content root, with a "_dark" file preferred on dark themes.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioAlignComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioBeanRefComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioBooleanComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioComponentRefProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioDataContainerRefProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioDataLoaderRefProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioDatasourceRefProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioDatatypeIdProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioDateComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioDoubleComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioEntityClassComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioEntityNameComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioEnumComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioHeightComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioIdComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioIntegerComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioLongComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioOpenModeComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioOptionsComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioPropertyInfo;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioPropertyRefProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioQueryComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioScreenClassComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioScreenIdComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioSizeComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioWidthComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.palette.Item;
import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.CanvasIconSize;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.HasStudioElements;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.HasXmlName;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioBoxComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioCollection;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioCollectionItem;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElement;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElementsGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioFacet;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiLiteralValue;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypes;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.scale.ScaleContext;
import com.intellij.util.SVGLoader;
import com.intellij.util.ui.ImageUtil;
import com.intellij.util.ui.JBImageIcon;
import com.vaadin.server.FileResource;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.server.StreamResource.StreamSource;
import com.vaadin.ui.HasComponents;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance per project, obtained through getInstance. Besides the three final references set
 * in the constructor it keeps no state of its own, and each public method resolves classes and
 * annotations again when called.
 */
public class StudioComponents {

    /**
     * Attribute names read from the meta annotations with findAttributeValue or
     * getStringAttributeValue. A rename here must match the attribute in the annotation
     * declaration, or the lookup no longer finds the attribute.
     */
    public static final String XML_ELEMENT = "xmlElement";
    public static final String XMLNS = "xmlns";
    public static final String XMLNS_ALIAS = "xmlnsAlias";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_TYPE = "type";
    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String DEFAULT_PROPERTY = "defaultProperty";
    public static final String CAPTION = "caption";
    public static final String DESCRIPTION = "description";
    public static final String REQUIRED = "required";
    public static final String PROPERTY = "property";
    public static final String PROPERTIES = "properties";
    public static final String GROUPS = "groups";

    public static final String CONSTRAINT = "constraint";
    public static final String VALUE = "value";

    public static final String CANVAS_BEHAVIOUR = "canvasBehaviour";
    public static final String CANVAS_ICON = "canvasIcon";
    public static final String CANVAS_ICON_SIZE = "canvasIconSize";

    public static final String CONTAINER_TYPE = "containerType";
    public static final String CATEGORY = "category";
    public static final String UNSUPPORTED_PROPERTIES = "unsupportedProperties";
    public static final String OPTIONS = "options";
    public static final String DOCUMENTATION_URL = "documentationURL";

    public static final String TYPE_PARAMETER = "typeParameter";

    public static final String ITEM_XML_ELEMENT = "itemXmlElement";
    public static final String ITEM_PROPERTIES = "itemProperties";

    public static final String MESSAGE = "message";
    public static final String DIGITS_INTEGER = "integer";
    public static final String DIGITS_FRACTION = "fraction";
    public static final String REGEXP = "regexp";
    public static final String SIZE_MIN = "min";
    public static final String SIZE_MAX = "max";


    /**
     * Prefixes for enum constants as they appear in the canonical text of an annotation reference,
     * either fully qualified or with the enum's simple name. createPropertiesGroups strips the
     * group-constraint pair before valueOf; the other pairs are not read in this class.
     */
    public static final String PROPERTY_TYPE_FULL = "com.telsaria.cuba.gui.meta.PropertyType.";
    public static final String PROPERTY_TYPE_SHORT = "PropertyType.";

    public static final String GROUP_CONSTRAINT_FULL = "com.telsaria.cuba.gui.meta.PropertiesConstraint.";
    public static final String GROUP_CONSTRAINT_SHORT = "PropertiesConstraint.";

    public static final String CANVAS_BEHAVIOUR_FULL = "com.telsaria.cuba.gui.meta.CanvasBehaviour.";
    public static final String CANVAS_BEHAVIOUR_SHORT = "CanvasBehaviour.";

    public static final String CANVAS_ICON_SIZE_FULL = "com.telsaria.cuba.gui.meta.CanvasIconSize.";
    public static final String CANVAS_ICON_SIZE_SHORT = "CanvasIconSize.";

    public static final String CONTAINER_TYPE_FULL = "com.telsaria.cuba.gui.meta.ContainerType.";
    public static final String CONTAINER_TYPE_SHORT = "ContainerType.";
    public static final String ICON = "icon";

    public static final String VERSION_PLACEHOLDER = "%VERSION%";

    /**
     * Each name is passed in array order to StudioComponentsHelper.createPropertyValidator for
     * every method-backed property. The resulting validator list follows this order, and a name
     * added here is checked on every such method.
     */
    public static final String[] VALIDATION_ANNOTATIONS = {
            "javax.validation.constraints.Min",
            "javax.validation.constraints.Max",
            "javax.validation.constraints.DecimalMin",
            "javax.validation.constraints.DecimalMax",
            "javax.validation.constraints.Negative",
            "javax.validation.constraints.NegativeOrZero",
            "javax.validation.constraints.Positive",
            "javax.validation.constraints.PositiveOrZero",
            "javax.validation.constraints.NotBlank",
            "javax.validation.constraints.NotEmpty",
            "javax.validation.constraints.Digits",
            "javax.validation.constraints.Pattern",
            "javax.validation.constraints.Size",
            "org.hibernate.validator.constraints.Length",
            "org.hibernate.validator.constraints.URL"
    };

    /**
     * Used to resolve fully qualified names in the all-scope, which includes libraries, and as the
     * key for project services such as the component hierarchy.
     */
    private final Project project;
    /**
     * Supplies the annotated methods, the annotated classes and the name-keyed maps of collection
     * and elements-group methods that the builders below consume.
     */
    private final StudioComponentSearch componentSearch;
    private final JavaPsiFacade javaPsiFacade;

    /**
     * Returns the project-level service registered for this class, so callers within one project
     * share the same instance.
     */
    public static StudioComponents getInstance(Project project) {
        return ServiceManager.getService(project, StudioComponents.class);
    }

    /**
     * Resolves the two collaborators once; both are project services, so they stay valid for as
     * long as this instance does.
     */
    public StudioComponents(Project project) {
        this.project = project;
        componentSearch = StudioComponentSearch.getInstance(project);
        javaPsiFacade = JavaPsiFacade.getInstance(project);
    }

    public List<ComponentProperty> getActionProperties(@NotNull String actionClassFqn) {
        List<ComponentProperty> result = new ArrayList<>();
        PsiClass actionClass = javaPsiFacade.findClass(actionClassFqn, GlobalSearchScope.allScope(project));
        if (actionClass != null) {
            collectMethodBasedProperties(actionClass, new HashSet<>(), actionClass, null, null, false, result,
                    "com.telsaria.cuba.gui.meta.StudioPropertiesItem");
        }
        return result;
    }

    /**
     * A name that does not resolve passes null to the overload below, which returns an empty list.
     */
    public List<ComponentProperty> getStudioComponentProperties(String classQualifiedName, String xmlns,
                                                                String xmlnsAlias) {
        PsiClass psiClass = javaPsiFacade.findClass(classQualifiedName, GlobalSearchScope.allScope(project));
        return getStudioComponentProperties(psiClass, xmlns, xmlnsAlias);
    }

    public List<ComponentProperty> getStudioComponentProperties(@Nullable PsiClass psiClass, String xmlns,
                                                                String xmlnsAlias) {
        List<ComponentProperty> result = new ArrayList<>();
        if (psiClass == null) {
            return result;
        }
        // The root class is passed twice. Once it is the class to scan, and once it is the root
        // whose name and top-level flag every found property carries, including properties
        // inherited from supertypes.
        collectMethodBasedProperties(psiClass, new HashSet<>(), psiClass, xmlns, xmlnsAlias, true, result,
                "com.telsaria.cuba.gui.meta.StudioProperty");

        // add properties declared by @StudioProperties on methods
        StreamEx.of(componentSearch.getStudioAnnotatedMethods(psiClass, "com.telsaria.cuba.gui.meta.StudioProperties", true))
                .flatMap(m -> createComponentProperties(m, psiClass, xmlns, xmlnsAlias).stream())
                .forEach(result::add);

        // Each class-level entry first removes every earlier property with the same name and is
        // then appended, so it wins and moves to the end. For example, a setter-derived "caption"
        // plus a class-level "caption" entry leave only the class-level one. Two class-level
        // entries with the same name collapse to the later one.
        for (ComponentProperty property : createComponentProperties(psiClass, psiClass, xmlns, xmlnsAlias)) {
            result.removeIf(p -> Objects.equals(property.getProperty(), p.getProperty()));
            result.add(property);
        }

        // hide unsupported properties
        PsiAnnotation componentAnnotation = Optional.ofNullable(
                AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.gui.meta.StudioComponent"))
                .orElse(Optional.ofNullable(
                        AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.gui.meta.StudioFacet"))
                        .orElse(AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.gui.meta.StudioElement")));
        // The annotation checked is the first of @StudioComponent, @StudioFacet and @StudioElement
        // found on the class; a class with none of them keeps every property.
        if (componentAnnotation != null) {
            // findDeclaredAttributeValue returns only a value written explicitly on this
            // annotation, so filtering is skipped unless the class lists unsupportedProperties
            // itself.
            PsiAnnotationMemberValue unsupportedPropertiesValue =
                    componentAnnotation.findDeclaredAttributeValue(UNSUPPORTED_PROPERTIES);
            if (unsupportedPropertiesValue != null) {
                // Each element of the array is turned into a string, and a property is removed
                // when its name equals one of those strings exactly.
                List<String> unsupportedProperties = StreamEx
                        .of(AnnotationUtil.arrayAttributeValues(componentAnnotation
                                .findAttributeValue(UNSUPPORTED_PROPERTIES)))
                        .map(CubaAnnotationUtil::getStringAttributeValue)
                        .collect(Collectors.toList());
                result.removeIf(p -> unsupportedProperties.contains(p.getProperty()));
            }
        }

        return result;
    }

    private void collectMethodBasedProperties(PsiClass psiClass, Set<String> visited, PsiClass rootClass,
                                              String xmlns, String xmlnsAlias, boolean supportEmbedded,
                                              List<ComponentProperty> result, String propertyFQN) {
        String className = rootClass.getQualifiedName();
        // Top-level means the root carries @StudioComponent or @StudioFacet; the flag is handed on
        // to id properties.
        boolean isTopLevelComponent = (rootClass.hasAnnotation("com.telsaria.cuba.gui.meta.StudioComponent")
                || rootClass.hasAnnotation("com.telsaria.cuba.gui.meta.StudioFacet"));
        // A method gives null, and is dropped here, if its annotation is missing, if no name can
        // be derived for it, or if its type maps to no descriptor.
        StreamEx.of(componentSearch.getStudioAnnotatedMethods(psiClass, propertyFQN, false))
                .map(m -> createComponentProperty(m, className, propertyFQN, xmlns, xmlnsAlias, isTopLevelComponent))
                .filter(Objects::nonNull)
                .forEach(result::add);

        // The class is marked after its own methods are read and before its supertypes are walked,
        // so a supertype already walked through another path is skipped.
        visited.add(psiClass.getQualifiedName());

        StreamEx
                .of(psiClass.getSupers())
                .filter(c -> !visited.contains(c.getQualifiedName()))
                .forEach(c -> collectMethodBasedProperties(c, visited, rootClass, xmlns, xmlnsAlias, supportEmbedded, result, propertyFQN));

        // Embedded classes are walked with supportEmbedded kept true, so embedding can nest. Their
        // supertypes pass through the same visited check, and their properties are attributed to
        // the root class.
        if (supportEmbedded) {
            StreamEx
                    .of(componentSearch.getStudioAnnotatedMethods(psiClass, "com.telsaria.cuba.gui.meta.StudioEmbedded", false))
                    .map(StudioComponentsHelper::getEmbeddedClass)
                    .filter(Objects::nonNull)
                    .forEach(c -> collectMethodBasedProperties(c, visited, rootClass, xmlns, xmlnsAlias, true, result,
                            propertyFQN));
        }
    }

    private List<ComponentProperty> createComponentProperties(PsiModifierListOwner m, PsiClass psiClass,
                                                              @Nullable String xmlns, @Nullable String xmlnsAlias) {
        List<ComponentProperty> properties = new ArrayList<>();
        String className = psiClass.getQualifiedName();
        boolean isTopLevelComponent = (psiClass.hasAnnotation("com.telsaria.cuba.gui.meta.StudioComponent")
                || psiClass.hasAnnotation("com.telsaria.cuba.gui.meta.StudioFacet"));
        processStudioPropertiesAnnotation(m, PROPERTIES, "com.telsaria.cuba.gui.meta.StudioProperty", ann -> {
            ComponentProperty componentProperty = createComponentProperty(ann, className, null, xmlns, xmlnsAlias,
                    isTopLevelComponent);
            if (componentProperty != null) {
                properties.add(componentProperty);
            }
        });
        return properties;
    }

    /**
     * The map from findStudioCollectionMethods is looked up by the collection's XML element name.
     * A name with no entry gives a null method and so an empty list.
     */
    public List<ComponentProperty> createCollectionItemProperties(String className, String collectionXmlElement,
                                                                  String xmlns, String xmlnsAlias) {
        PsiClass psiClass = javaPsiFacade.findClass(className, GlobalSearchScope.allScope(project));
        Map<String, PsiMethod> studioCollectionMethods = componentSearch.findStudioCollectionMethods(psiClass);
        PsiMethod method = studioCollectionMethods.get(collectionXmlElement);
        return createCollectionItemProperties(method, psiClass, xmlns, xmlnsAlias);
    }

    private List<ComponentProperty> createCollectionItemProperties(@Nullable PsiMethod getCollectionMethod,
                                                                   @Nullable PsiClass psiClass, @Nullable String xmlns,
                                                                   @Nullable String xmlnsAlias) {
        List<ComponentProperty> properties = new ArrayList<>();

        if (getCollectionMethod == null || psiClass == null) {
            return properties;
        }
        PsiAnnotation studioCollectionAnn = AnnotationUtil.findAnnotation(getCollectionMethod,
                "com.telsaria.cuba.gui.meta.StudioCollection");
        if (studioCollectionAnn == null) {
            return properties;
        }

        String className = psiClass.getQualifiedName();
        processStudioPropertiesAnnotation(studioCollectionAnn, ITEM_PROPERTIES, "com.telsaria.cuba.gui.meta.StudioProperty",
                ann -> {
                    ComponentProperty componentProperty = createComponentProperty(ann, className, null, xmlns,
                            xmlnsAlias, false);
                    if (componentProperty != null) {
                        properties.add(componentProperty);
                    }
                });

        return properties;
    }

    private void processStudioPropertiesAnnotation(PsiModifierListOwner m, String psiAttribute, String annotationFQN,
                                                   Consumer<PsiAnnotation> propertyConsumer) {
        PsiAnnotation studioPropertiesAnn = AnnotationUtil.findAnnotation(m, "com.telsaria.cuba.gui.meta.StudioProperties");
        if (studioPropertiesAnn == null) {
            return;
        }
        processStudioPropertiesAnnotation(studioPropertiesAnn, psiAttribute, annotationFQN, propertyConsumer);
    }

    /**
     * The attribute may hold one nested annotation or a braces array of them. Any other form, and
     * any array element that is not an annotation, is ignored. For an attribute the annotation
     * type doesn't declare, findAttributeValue yields null and nothing happens.
     */
    private void processStudioPropertiesAnnotation(PsiAnnotation studioPropertiesAnn, String psiAttribute, String expectedAnnFQN,
                                                   Consumer<PsiAnnotation> propertyConsumer) {
        PsiAnnotationMemberValue psiAnnotationMemberValue = studioPropertiesAnn.findAttributeValue(psiAttribute);
        if (psiAnnotationMemberValue instanceof PsiAnnotation) {
            doProcessAnnotation(expectedAnnFQN, propertyConsumer, (PsiAnnotation) psiAnnotationMemberValue);
        } else if (psiAnnotationMemberValue instanceof PsiArrayInitializerMemberValue) {
            for (PsiAnnotationMemberValue annotationMemberValue :
                    ((PsiArrayInitializerMemberValue) psiAnnotationMemberValue).getInitializers()) {
                if (annotationMemberValue instanceof PsiAnnotation) {
                    doProcessAnnotation(expectedAnnFQN, propertyConsumer, (PsiAnnotation) annotationMemberValue);
                }
            }
        }
    }

    private void doProcessAnnotation(String expectedAnnFQN, Consumer<PsiAnnotation> propertyConsumer,
                                     PsiAnnotation ann) {
        if (!expectedAnnFQN.equals(ann.getQualifiedName())) {
            return;
        }
        propertyConsumer.accept(ann);
    }

    public List<StudioPropertiesGroup> getPropertiesGroups(PsiClass actionClass) {
        List<StudioPropertiesGroup> groups = new ArrayList<>();

        StreamEx.of(componentSearch.getStudioAnnotatedMethods(actionClass, "com.telsaria.cuba.gui.meta.StudioProperties", true))
                .flatMap(m -> createPropertiesGroups(m).stream())
                .forEach(groups::add);

        groups.addAll(createPropertiesGroups(actionClass));
        return groups;
    }

    private List<StudioPropertiesGroup> createPropertiesGroups(PsiModifierListOwner m) {
        List<StudioPropertiesGroup> groups = new ArrayList<>();
        processStudioPropertiesAnnotation(m, GROUPS, "com.telsaria.cuba.gui.meta.PropertiesGroup", ann -> {
            PsiAnnotationMemberValue constraintValue = ann.findAttributeValue(CONSTRAINT);
            // A constraint written as anything other than a reference, for example a string
            // literal, gives no group.
            if (!(constraintValue instanceof PsiReference)) {
                return;
            }

            PsiReference constraintRef = (PsiReference) constraintValue;
            StudioPropertiesConstraint constraint;
            // The constraint may be written fully qualified, with the enum's simple name, or as a
            // bare constant. "com.telsaria.cuba.gui.meta.PropertiesConstraint.X" and
            // "PropertiesConstraint.X" both reduce to "X" before valueOf.
            String constraintRefText = constraintRef.getCanonicalText();
            // valueOf throws IllegalArgumentException for a name that matches no
            // StudioPropertiesConstraint constant, and the catch drops just this group.
            try {
                if (constraintRefText.startsWith(GROUP_CONSTRAINT_FULL)) {
                    constraint = StudioPropertiesConstraint.valueOf(
                            constraintRefText.substring(GROUP_CONSTRAINT_FULL.length()));
                } else if (constraintRefText.startsWith(GROUP_CONSTRAINT_SHORT)) {
                    constraint = StudioPropertiesConstraint.valueOf(
                            constraintRefText.substring(GROUP_CONSTRAINT_SHORT.length()));
                } else {
                    // Reached for a bare constant, for example one brought in by a static import,
                    // whose text is used as is.
                    constraint = StudioPropertiesConstraint.valueOf(constraintRefText);
                }
            } catch (IllegalArgumentException e) {
                return;
            }

            List<String> properties = new ArrayList<>();
            PsiAnnotationMemberValue propertiesValue = ann.findAttributeValue(PROPERTIES);
            // Only the braces array form is read, and within it only literals whose value is a
            // String; references to constants are skipped.
            if (propertiesValue instanceof PsiArrayInitializerMemberValue) {
                for (PsiAnnotationMemberValue initializer :
                        ((PsiArrayInitializerMemberValue) propertiesValue).getInitializers()) {
                    if (!(initializer instanceof PsiLiteralValue)) {
                        continue;
                    }

                    Object propertiesLiteralValue = ((PsiLiteralValue) initializer).getValue();
                    if (propertiesLiteralValue instanceof String) {
                        properties.add((String) propertiesLiteralValue);
                    }
                }
            }

            // A group with no usable names is dropped, so every returned group lists at least one
            // property.
            if (properties.isEmpty()) {
                return;
            }

            StudioPropertiesGroup group = new StudioPropertiesGroup(constraint, properties);
            groups.add(group);
        });
        return groups;
    }

    /**
     * Finds the annotation of the requested type on the method and hands the method on, so the
     * name and an AUTO type can be derived from the method's signature. A method without that
     * annotation yields null.
     */
    @Nullable
    private ComponentProperty createComponentProperty(PsiMethod method, String actionClassName,
                                                      String annotationName, @Nullable String xmlns,
                                                      @Nullable String xmlnsAlias, boolean isTopLevelComponent) {
        PsiAnnotation ann = AnnotationUtil.findAnnotation(method, annotationName);
        if (ann == null) {
            return null;
        }
        return createComponentProperty(ann, actionClassName, method, xmlns, xmlnsAlias, isTopLevelComponent);
    }

    /**
     * Builds one descriptor from an annotation and, when present, the method it sits on. It
     * returns null when no name can be found or when the resolved type has no case in the switch
     * below, so callers filter out nulls.
     */
    @Nullable
    private ComponentProperty createComponentProperty(PsiAnnotation ann, String actionClassName,
                                                      @Nullable PsiMethod method, @Nullable String xmlns,
                                                      @Nullable String xmlnsAlias, boolean isTopLevelComponent) {
        // An explicit name is used as is; the method then serves only for type detection and
        // validators.
        String property = CubaAnnotationUtil.getStringAttributeValue(ann, PROPERTY_NAME);
        if (StringUtils.isBlank(property)) {
            // Only the set, get and add prefixes are recognized. A method such as isEditable with
            // no explicit name gives no property.
            if (method == null ||
                    !(method.getName().startsWith("set") || method.getName().startsWith("get") || method.getName().startsWith("add"))) {
                return null;
            }
            // Removes the three-letter prefix; for example, setMaxLength leaves "MaxLength" for
            // decapitalFirst.
            property = NamingUtil.decapitalFirst(method.getName().substring(3));
        }
        // An empty default string becomes null, so the property then has no default rather than an
        // empty one.
        String defaultValue = Strings.emptyToNull(CubaAnnotationUtil.getStringAttributeValue(ann, DEFAULT_VALUE));
        String typeParameter = CubaAnnotationUtil.getStringAttributeValue(ann, TYPE_PARAMETER);
        String propertyCaption = CubaAnnotationUtil.getStringAttributeValue(ann, CAPTION);
        String propertyDescription = CubaAnnotationUtil.getStringAttributeValue(ann, DESCRIPTION);
        String xmlElement = CubaAnnotationUtil.getStringAttributeValue(ann, XML_ELEMENT);
        // getBooleanAttributeValue yields null when the attribute can't be evaluated, so only an
        // explicit true makes the property required.
        boolean required = Boolean.TRUE.equals(AnnotationUtil.getBooleanAttributeValue(ann, REQUIRED));

        // Only @StudioPropertiesItem annotations, as used for actions, set the item flag.
        boolean item = "com.telsaria.cuba.gui.meta.StudioPropertiesItem".equals(ann.getQualifiedName());
        // Options are kept for every type but used only by the enumeration, bean reference,
        // component reference and property reference cases below.
        List<String> options = StreamEx.of(AnnotationUtil.arrayAttributeValues(ann.findAttributeValue(OPTIONS)))
                .map(CubaAnnotationUtil::getStringAttributeValue)
                .collect(Collectors.toList());

        // The declared type; AUTO means it is derived from the method below.
        StudioPropertyType propertyType = StudioComponentsHelper.getPropertyType(ann);

        // Detect property type automatically based on getter/setter parameter/return type
        if (method != null && propertyType == StudioPropertyType.AUTO) {
            // Detection uses the sole parameter of a one-argument method, as for setters and
            // adders, and the return type otherwise, as for getters. For example, setRows(int)
            // gives INTEGER and getFormat() returning String gives STRING. Primitive and boxed
            // forms map alike, and java.util.Date maps to DATE_TIME while java.sql.Date maps to
            // DATE. A void or unmatched type leaves AUTO, which the switch turns into null, so
            // such a method yields no property.
            PsiParameter[] parameters = method.getParameterList().getParameters();
            PsiType paramType;
            if (parameters.length == 1) {
                paramType = parameters[0].getType();
            } else {
                paramType = method.getReturnType();
            }

            // A null type covers methods without a return type, such as constructors.
            if (paramType == null || paramType.equalsToText("void")) {
                // ignore
            } else if (paramType.equalsToText("java.lang.String")) {
                propertyType = StudioPropertyType.STRING;
            } else if (PsiTypes.intType().equals(paramType) || paramType.equalsToText("java.lang.Integer")) {
                propertyType = StudioPropertyType.INTEGER;
            } else if (PsiTypes.longType().equals(paramType) || paramType.equalsToText("java.lang.Long")) {
                propertyType = StudioPropertyType.LONG;
            } else if (PsiTypes.doubleType().equals(paramType) || paramType.equalsToText("java.lang.Double")) {
                propertyType = StudioPropertyType.DOUBLE;
            } else if (PsiTypes.booleanType().equals(paramType) || paramType.equalsToText("java.lang.Boolean")) {
                propertyType = StudioPropertyType.BOOLEAN;
            } else if (PsiTypes.charType().equals(paramType) || paramType.equalsToText("java.lang.Character")) {
                propertyType = StudioPropertyType.CHARACTER;
            } else if (paramType.equalsToText("java.util.Date")) {
                propertyType = StudioPropertyType.DATE_TIME;
            } else if (paramType.equalsToText("java.sql.Date")) {
                propertyType = StudioPropertyType.DATE;
            } else if (paramType.equalsToText("java.sql.Time")) {
                propertyType = StudioPropertyType.TIME;
            } else if (paramType.equalsToText("java.lang.Class")) {
                propertyType = StudioPropertyType.JAVA_CLASS_NAME;
            } else if (paramType instanceof PsiClassType) {
                // Any other class type counts as an enumeration only if it resolves to an enum;
                // unresolved and non-enum types stay AUTO.
                PsiClass psiClass = ((PsiClassType) paramType).resolve();
                if (psiClass != null && psiClass.isEnum()) {
                    propertyType = StudioPropertyType.ENUMERATION;
                }
            }
        }

        // Validators come only from annotations on the method, so entries from @StudioProperties
        // get none. They are built after detection because the detected type is passed to the
        // helper.
        List<SdValidator> validators = new ArrayList<>();
        if (method != null) {
            for (String annotation : VALIDATION_ANNOTATIONS) {
                SdValidator validator = StudioComponentsHelper.createPropertyValidator(method, annotation, propertyType);
                if (validator != null) {
                    validators.add(validator);
                }
            }
        }

        // Shared settings for most of the descriptor classes below. The size, width, height and
        // query descriptors take the fields one by one instead and do not receive the namespace,
        // the XML element or the item flag.
        StudioPropertyInfo info = new StudioPropertyInfo(property, defaultValue, actionClassName, propertyCaption,
                propertyDescription,
                xmlns, xmlnsAlias, xmlElement, required, item, typeParameter, validators);

        // Several types use the plain StudioComponentProperty with a string editor type and differ
        // only in the StudioPropertyType they carry. Types with no case, including AUTO, fall to
        // the default and give null.
        switch (propertyType) {
            case INTEGER:
                return new StudioIntegerComponentProperty(info);
            case LONG:
                return new StudioLongComponentProperty(info);
            case DOUBLE:
                return new StudioDoubleComponentProperty(info);
            case STRING:
                return new StudioComponentProperty(info, StudioPropertyType.STRING, ComponentProperty.Type.STRING);
            case BOOLEAN:
                return new StudioBooleanComponentProperty(info);
            case CHARACTER:
                return new StudioComponentProperty(info, StudioPropertyType.CHARACTER, ComponentProperty.Type.STRING);
            case DATE_TIME:
            case TIME:
            case DATE:
                return new StudioDateComponentProperty(info, propertyType);
            case ENUMERATION:
                // Explicit options win over the enum constants. After that, a property named
                // exactly "align" gets its own descriptor, and every other enumeration reads its
                // constants through the method, which is null for annotation-only entries.
                if (!options.isEmpty()) {
                    return new StudioOptionsComponentProperty(info, options);
                }
                if ("align".equals(property)) {
                    return new StudioAlignComponentProperty(info, method);
                }
                return new StudioEnumComponentProperty(info, method);
            case COMPONENT_ID:
                // Only the id descriptor receives the top-level flag computed by the caller.
                return new StudioIdComponentProperty(info, isTopLevelComponent);
            case ICON_ID:
                return new StudioComponentProperty(info, StudioPropertyType.ICON_ID, ComponentProperty.Type.STRING);
            case SIZE:
                // Width and height are chosen by property name, and their constructors take no
                // name argument; any other SIZE property keeps its own name.
                if ("width".equals(property)) {
                    return new StudioWidthComponentProperty(defaultValue, actionClassName, propertyCaption,
                            propertyDescription, required, typeParameter, validators);
                }

                if ("height".equals(property)) {
                    return new StudioHeightComponentProperty(defaultValue, actionClassName, propertyCaption,
                            propertyDescription, required, typeParameter, validators);
                }

                return new StudioSizeComponentProperty(property, defaultValue, actionClassName, propertyCaption,
                        propertyDescription, required, typeParameter, validators);
            case LOCALIZED_STRING:
                return new StudioComponentProperty(info, StudioPropertyType.LOCALIZED_STRING,
                        ComponentProperty.Type.STRING);
            case JPA_QUERY:
                return new StudioQueryComponentProperty(property, defaultValue, actionClassName, propertyCaption,
                        propertyDescription, required, typeParameter, validators);
            case ENTITY_NAME:
                return new StudioEntityNameComponentProperty(info);
            case ENTITY_CLASS:
                return new StudioEntityClassComponentProperty(info);
            case JAVA_CLASS_NAME:
                return new StudioComponentProperty(info, StudioPropertyType.JAVA_CLASS_NAME,
                        ComponentProperty.Type.STRING);
            case CSS_CLASSNAME_LIST:
                return new StudioComponentProperty(info, StudioPropertyType.CSS_CLASSNAME_LIST,
                        ComponentProperty.Type.STRING);
            case BEAN_REF:
                return new StudioBeanRefComponentProperty(info, options);
            case COMPONENT_REF:
                return new StudioComponentRefProperty(info, options);
            case DATASOURCE_REF:
            // The single-item and collection variants share one class, which is given the exact
            // type.
            case COLLECTION_DATASOURCE_REF:
                return new StudioDatasourceRefProperty(info, propertyType);
            case DATALOADER_REF:
                return new StudioDataLoaderRefProperty(info);
            case DATACONTAINER_REF:
            case COLLECTION_DATACONTAINER_REF:
                // As with datasources, both container variants share one class that receives the
                // exact type.
                return new StudioDataContainerRefProperty(info, propertyType);
            case PROPERTY_REF:
            case PROPERTY_PATH_REF:
                return new StudioPropertyRefProperty(info, options);
            case DATATYPE_ID:
                return new StudioDatatypeIdProperty(info);
            case SHORTCUT:
                return new StudioComponentProperty(info, StudioPropertyType.SHORTCUT, ComponentProperty.Type.STRING);
            case SCREEN_CLASS_NAME:
                return new StudioScreenClassComponentProperty(info);
            case SCREEN_ID:
                return new StudioScreenIdComponentProperty(info);
            case SCREEN_OPEN_MODE:
                return new StudioOpenModeComponentProperty(info);
            default:
                return null;
        }
    }

    /**
     * Returns nothing when the helper reports UI metadata as disabled for the project. Components
     * come first, then facets, each in the order the search returns them.
     */
    public List<Item> getPaletteItems(LocCaptionProvider locCaptionProvider) {
        List<Item> items = new ArrayList<>();
        if (!StudioComponentsHelper.isUIMetadataEnabled(project)) {
            return items;
        }

        for (PsiClass c : componentSearch.getStudioAnnotatedClasses("com.telsaria.cuba.gui.meta.StudioComponent")) {
            // A class with @StudioComponent appears only if it inherits the Component type named
            // here, and a @StudioFacet class only if it inherits Facet.
            if (!InheritanceUtil.isInheritor(c, "com.telsaria.cuba.gui.components.Component")) {
                continue;
            }
            PsiAnnotation studioComponentAnn = AnnotationUtil.findAnnotation(c, "com.telsaria.cuba.gui.meta.StudioComponent");
            // Null only if the annotation can't be found again on the class.
            if (studioComponentAnn != null) {
                processForPalette(items, c, studioComponentAnn, StudioGuiComponent.class, locCaptionProvider);
            }
        }

        for (PsiClass c : componentSearch.getStudioAnnotatedClasses("com.telsaria.cuba.gui.meta.StudioFacet")) {
            if (!InheritanceUtil.isInheritor(c, "com.telsaria.cuba.gui.components.Facet")) {
                continue;
            }
            PsiAnnotation studioFacetAnn = AnnotationUtil.findAnnotation(c, "com.telsaria.cuba.gui.meta.StudioFacet");
            if (studioFacetAnn != null) {
                processForPalette(items, c, studioFacetAnn, StudioFacet.class, locCaptionProvider);
            }
        }
        return items;
    }

    /**
     * Builds one palette item. The category defaults to "Other" when empty, the caption defaults
     * to the short class name, and the icon comes from loadIcon. The class is held through a smart
     * pointer so the item can still reach it after the PSI changes.
     */
    private void processForPalette(List<Item> items, PsiClass c, PsiAnnotation studioAnn,
                                   Class<? extends StudioComponent> cls, LocCaptionProvider locCaptionProvider) {
        String category = CubaAnnotationUtil.getStringAttributeValue(studioAnn, CATEGORY);
        if (StringUtils.isEmpty(category)) {
            category = "Other";
        }
        SmartPsiElementPointer<PsiClass> psiClassPtr = MetadataUtil.ra(
                (Computable<SmartPsiElementPointer<PsiClass>>) () -> SmartPointerManager.getInstance(project).createSmartPsiElementPointer(c));
        Item item = new Item(cls, category, psiClassPtr);

        String caption = CubaAnnotationUtil.getStringAttributeValue(studioAnn, CAPTION);
        // Anonymous and local classes have no qualified name, which leaves the caption empty.
        if (StringUtils.isEmpty(caption) && c.getQualifiedName() != null) {
            caption = NamingUtil.getShortClassName(c.getQualifiedName());
        }
        item.setCaption(caption);
        item.setIcon(loadIcon(studioAnn));

        String doc = CubaAnnotationUtil.getStringAttributeValue(studioAnn, DESCRIPTION);
        item.setDescription(doc);
        item.setLocCaptionProvider(locCaptionProvider);
        items.add(item);
    }

    /**
     * Resolves the component's class; if none is found, the component is left untouched, without
     * properties or icon. Otherwise it is initialized and then given its icon. That step throws
     * for a component that is none of StudioGuiComponent, StudioFacet or StudioElement.
     */
    public void initComponent(StudioComponent component, boolean isTopLevel, @Nullable HasComponents target) {
        PsiClass psiClass = javaPsiFacade.findClass(component.getClassQualifiedName(), GlobalSearchScope.allScope(project));
        if (psiClass == null) {
            return;
        }
        initComponent(component, psiClass, isTopLevel, target);
        setComponentIcon(component, psiClass);
    }

    /**
     * Applies every property's default, which may be null, to the component. It fills required
     * properties only for top-level use, registers the element classes the component accepts, and
     * sets the canvas icon on box components. This overload does not set the studio icon.
     */
    public void initComponent(StudioComponent component, PsiClass psiClass, boolean isTopLevel, @Nullable HasComponents target) {
        List<ComponentProperty> properties = getStudioComponentProperties(psiClass, component.getXmlns(),
                component.getXmlnsPrefix());

        properties.forEach(property -> {
            // The default is set first; processRequiredProperty then skips any property whose
            // value is already non-null.
            component.setPropertyValue((StudioProperty) property, property.getDefaultValue());

            // Only top-level placement triggers required handling. The target is the container
            // used for id generation and may be null.
            if (isTopLevel) {
                processRequiredProperty(property, component, target);
            }
        });

        // Each @StudioElement method names an element type through its parameter or return type.
        // That class, and every @StudioElement class inheriting it, become accepted children.
        List<PsiMethod> methods = componentSearch.getStudioAnnotatedMethods(psiClass, "com.telsaria.cuba.gui.meta.StudioElement", true);
        methods.forEach(m -> {
            PsiClass elementClass = processElementMethod(m);
            if (elementClass != null) {
                addAcceptedElementClasses(component, elementClass);
            }
        });

        if (component instanceof StudioBoxComponent) {
            // loadCanvasIcon returns Pair.empty() when nothing is found, so both the icon and the
            // size may be null here.
            Pair<Resource, CanvasIconSize> canvasIcon = loadCanvasIcon(psiClass);
            ((StudioBoxComponent) component).setCanvasIcon(canvasIcon.first, canvasIcon.second);
        }
    }

    /**
     * Fills a required property that still has no value. An "id" property of COMPONENT_ID type on
     * a HasXmlName gets a generated id, which is also registered as the name in the component
     * hierarchy. Other required properties get a placeholder for their editor type. The casts here
     * require the holder to also be a Vaadin Component.
     */
    private void processRequiredProperty(ComponentProperty property, StudioPropertyHolder component,
                                         @Nullable HasComponents target) {
        if (!(property instanceof StudioProperty) || !((StudioProperty) property).isRequired()
                || property.getValue((com.vaadin.ui.Component) component) != null) {
            return;
        }
        StudioProperty studioProperty = (StudioProperty) property;
        if ((component instanceof HasXmlName)
                && "id".equals(studioProperty.getProperty())
                && studioProperty.getPropertyType() == StudioPropertyType.COMPONENT_ID
        ) {
            String id;
            ComponentHierarchy componentHierarchy = ComponentHierarchy.getInstance(project);
            // Identifiable components get their id from the hierarchy. Other elements get one
            // derived from the XML name and unique among the target's children; without a target,
            // the id stays unset.
            if (component instanceof Identifiable) {
                id = componentHierarchy.getComponentId((com.vaadin.ui.Component) component, true);
            } else {
                if (target == null) {
                    return; // can't get id, just ignore
                }
                id = generateElementId((HasXmlName) component, target);
            }
            componentHierarchy.setComponentName((com.vaadin.ui.Component) component, id);
            component.setPropertyValue(studioProperty, id);
        } else {
            // Placeholders are a single space for strings, zero for numbers and the current date
            // for dates; any other type, such as boolean, stays unset.
            Object defValue = null;
            switch (property.getType()) {
                case STRING:
                    defValue = " ";
                    break;
                case INTEGER:
                case LONG:
                case FLOAT:
                case DOUBLE:
                    defValue = 0;
                    break;
                case DATE:
                    defValue = new Date();
                    break;
                default:
                    break;
            }
            if (defValue != null) {
                component.setPropertyValue(studioProperty, defValue);
            }
        }
    }

    /**
     * Collects the String ids of every other StudioPropertyHolder child of target. It then counts
     * up from 1 until the XML name plus "_" plus the counter is unused. For example, xmlName
     * "column" with siblings "column_1" and "column_2" gives "column_3". Children without an id,
     * or with a non-String id, don't block a number.
     */
    private String generateElementId(HasXmlName component, HasComponents target) {
        Set<String> ids = StreamEx.of(target.iterator())
                .select(StudioPropertyHolder.class)
                .filter(c -> c != component)
                .map(c -> c.getPropertyValue("id").getValue())
                .nonNull()
                .select(String.class)
                .collect(Collectors.toSet());
        String id;
        int index = 1;
        // Post-increment: the first candidate uses 1 and leaves index at 2 for the loop.
        id = component.getXmlName() + "_" + index++;
        while (ids.contains(id)) {
            id = component.getXmlName() + "_" + index++;
        }
        return id;
    }

    public void initCollectionItem(StudioCollectionItem item, @Nullable StudioCollection collection) {
        PsiClass psiClass = javaPsiFacade.findClass(item.getClassQualifiedName(), GlobalSearchScope.allScope(project));

        PsiMethod studioCollectionMethod =
                componentSearch.findStudioCollectionMethod(item.getCollectionTagName(), psiClass);

        List<ComponentProperty> properties = createCollectionItemProperties(studioCollectionMethod, psiClass,
                item.getXmlns(), item.getXmlnsPrefix());

        properties.forEach(property -> {
            item.setPropertyValue((StudioProperty) property, property.getDefaultValue());
            processRequiredProperty(property, item, collection);
        });
    }

    /**
     * Actions that report no annotated properties are left as they are; otherwise each action
     * property's default is applied. Required properties are not filled for actions.
     */
    public void initAction(Action action) {
        if (!action.hasAnnotatedProperties()) {
            return;
        }
        List<ComponentProperty> properties = getActionProperties(action.getClassQualifiedName());
        properties.forEach(property -> action.setPropertyValue((StudioProperty) property, property.getDefaultValue()));
    }

    public List<StudioElementsGroup> getStudioElementsGroups(StudioComponent component) {
        List<StudioElementsGroup> studioElementsGroups = new ArrayList<>();

        PsiClass psiClass = javaPsiFacade.findClass(component.getClassQualifiedName(), GlobalSearchScope.allScope(project));
        if (psiClass != null) {
            Map<String, PsiMethod> elementsGroups = componentSearch.findStudioElementsGroupMethods(psiClass);
            elementsGroups.forEach((key, value) -> {
                PsiClass elementClass = processElementMethod(value);

                String documentationURL =
                        StudioComponentsHelper.getDocumentationURL(value, "com.telsaria.cuba.gui.meta.StudioElementsGroup");

                if (elementClass != null) {
                    StudioElementsGroup elementsGroup = new StudioElementsGroup(key, component.getXmlns(),
                            component.getXmlnsPrefix(), documentationURL, elementClass.getQualifiedName());
                    // initElementsGroup resolves the element class again by its qualified name.
                    initElementsGroup(elementsGroup);
                    elementsGroup.setStudioIcon(loadElementsGroupIcon(value));
                    studioElementsGroups.add(elementsGroup);
                }
            });
        }

        return studioElementsGroups;
    }

    /**
     * A group whose class no longer resolves accepts no element classes.
     */
    public void initElementsGroup(StudioElementsGroup elementsGroup) {
        PsiClass psiClass = javaPsiFacade.findClass(elementsGroup.getClassQualifiedName(), GlobalSearchScope.allScope(project));
        if (psiClass == null) {
            return;
        }
        addAcceptedElementClasses(elementsGroup, psiClass);
    }

    public void addAcceptedElementClasses(HasStudioElements hasElements, PsiClass psiClass) {
        List<PsiClass> studioElementClasses = componentSearch.getStudioAnnotatedClasses(
                "com.telsaria.cuba.gui.meta.StudioElement", c -> c.equals(psiClass) || c.isInheritor(psiClass, true));
        studioElementClasses.forEach(c -> hasElements.addAcceptedElementClass(c.getQualifiedName()));
    }

    /**
     * A void method with one parameter of class type describes its element by that parameter, as
     * for an adder. A method returning a class type describes it by the return type. Primitive
     * types, void methods with another parameter count, and a null method give null.
     */
    @Nullable
    public PsiClass processElementMethod(@Nullable PsiMethod elementMethod) {
        if (elementMethod == null) {
            return null;
        }

        PsiType returnType = elementMethod.getReturnType();
        if (returnType != null && returnType.equalsToText("void")) {
            PsiParameter[] parameters = elementMethod.getParameterList().getParameters();
            if (parameters.length == 1 && parameters[0].getType() instanceof PsiClassType) {
                return processType((PsiClassType) parameters[0].getType());
            }
        } else if (returnType instanceof PsiClassType) {
            return processType((PsiClassType) returnType);
        }
        return null;
    }

    /**
     * A type without type arguments resolves to itself. A type with a single class-type argument
     * resolves to that argument; for example, List<Column> gives Column. More arguments, a
     * wildcard or array argument, or a type that doesn't resolve give null.
     */
    @Nullable
    private PsiClass processType(PsiClassType type) {
        PsiType[] parameters = type.getParameters();

        if (parameters.length == 0) {
            return type.resolve();
        }

        if (parameters.length == 1 && parameters[0] instanceof PsiClassType) {
            return ((PsiClassType) parameters[0]).resolve();
        }
        return null;
    }

    /**
     * Creates one collection per method in the name-keyed map from findStudioCollectionMethods.
     * Each records the XML element name, the component's namespace and class, the documentation
     * URL, and the item name from the helper.
     */
    public List<StudioCollection> getStudioCollections(StudioComponent studioComponent) {
        List<StudioCollection> studioCollections = new ArrayList<>();
        PsiClass psiClass = javaPsiFacade.findClass(studioComponent.getClassQualifiedName(), GlobalSearchScope.allScope(project));
        if (psiClass != null) {
            Map<String, PsiMethod> collectionMethods = componentSearch.findStudioCollectionMethods(psiClass);
            collectionMethods.forEach((xmlCollectionElement, method) -> {
                String documentationURL =
                        StudioComponentsHelper.getDocumentationURL(method, "com.telsaria.cuba.gui.meta.StudioCollection");

                String collectionItemName = StudioComponentsHelper.getCollectionItemName(method);

                StudioCollection collection = new StudioCollection(xmlCollectionElement, studioComponent.getXmlns(),
                        studioComponent.getXmlnsPrefix(), documentationURL, studioComponent.getClassQualifiedName(),
                        collectionItemName);
                studioCollections.add(collection);
            });
        }
        return studioCollections;
    }

    /**
     * Stores the qualified name of the action class the search finds for the given type, or null
     * when none is found.
     */
    public void setActionClassFqn(Action action, String classQualifiedName) {
        PsiClass actionClass = componentSearch.findStudioActionByType(classQualifiedName);
        action.setClassQualifiedName(actionClass != null ? actionClass.getQualifiedName() : null);
    }

    /**
     * The annotation read matches the designer kind of the component. A class without that
     * annotation passes null to loadIcon, which returns the default icon.
     */
    private void setComponentIcon(StudioComponent component, PsiClass psiClass) {
        PsiAnnotation studioAnn;

        if (component instanceof StudioGuiComponent) {
            studioAnn = AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.gui.meta.StudioComponent");
        } else if (component instanceof StudioFacet) {
            studioAnn = AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.gui.meta.StudioFacet");
        } else if (component instanceof StudioElement) {
            studioAnn = AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.gui.meta.StudioElement");
        } else {
            // Any other kind of component is rejected.
            throw new IllegalArgumentException("Invalid component");
        }

        component.setStudioIcon(loadIcon(studioAnn));
    }

    public Icon loadElementsGroupIcon(PsiMethod method) {
        PsiAnnotation elementsGroup = AnnotationUtil.findAnnotation(method,
                "com.telsaria.cuba.gui.meta.StudioElementsGroup");
        return loadIcon(elementsGroup);
    }

    /**
     * Reads the icon path from the annotation and loads it from the jar holding the annotated
     * class, or from the module's first content root. On a dark theme, a file with "_dark" before
     * the extension is tried first. A missing extension, a missing file, an unsupported file type
     * or an IOException ends at the bundled unknown-component icon.
     */
    @Nullable
    private Icon loadIcon(@Nullable PsiAnnotation studioAnn) {
        if (studioAnn != null) {
            String iconAttr = CubaAnnotationUtil.getStringAttributeValue(studioAnn, ICON);
            if (StringUtils.isNotBlank(iconAttr)) {
                // The dot must follow at least one character; for example, "icons/grid.svg" gives
                // the dark name "icons/grid_dark.svg". A path with no dot, or one starting with a
                // dot, skips loading.
                int extensionIndex = iconAttr.lastIndexOf('.');
                if (extensionIndex > 0) {
                    String darkIconName = iconAttr.substring(0, extensionIndex)
                            + "_dark"
                            + iconAttr.substring(extensionIndex);
                    try {
                        VirtualFile file = studioAnn.getContainingFile().getVirtualFile();
                        // Classes read from a jar resolve the path against the jar root, after
                        // splitting it on "/" into segments.
                        if ("jar".equals(file.getFileSystem().getProtocol())) {
                            VirtualFile rootFile = VfsUtil.getRootFile(file);
                            VirtualFile iconFile = null;
                            if (!JBColor.isBright()) {
                                iconFile = VfsUtil.findRelativeFile(rootFile, darkIconName.split("/"));
                            }
                            if (iconFile == null) {
                                iconFile = VfsUtil.findRelativeFile(rootFile, iconAttr.split("/"));
                            }
                            if (iconFile != null) {
                                String extension = iconFile.getExtension();
                                // Jar icons must be png, read from the entry's bytes, or svg,
                                // drawn by loadSvgIcon; any other extension falls through to the
                                // default.
                                if ("png".equals(extension)) {
                                    return new ImageIcon(iconFile.contentsToByteArray());
                                } else if ("svg".equals(extension)) {
                                    return loadSvgIcon(iconFile.getInputStream());
                                }
                            }
                        } else {
                            // Classes from sources resolve the path against their module's first
                            // content root.
                            String moduleRootPath = findComponentModuleRootPath(file);
                            if (moduleRootPath != null) {
                                Path darkTheme = null;
                                if (!JBColor.isBright()) {
                                    darkTheme = Paths.get(moduleRootPath, darkIconName);
                                }

                                Path iconPath;
                                if (darkTheme != null && Files.exists(darkTheme)) {
                                    iconPath = darkTheme;
                                } else {
                                    iconPath = Paths.get(moduleRootPath, iconAttr);
                                }
                                if (Files.exists(iconPath)) {
                                    File iconFile = iconPath.toFile();
                                    return IconLoader.findIcon(iconFile.toURI().toURL());
                                }
                            }
                        }
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }
        // Bundled fallback, loaded relative to this class.
        return IconLoader.findIcon("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent.png",
                getClass(), false, false);
    }

    /**
     * Finds the module that contains the file and returns the path of the first content root
     * directory CubaModuleManager reports for it. Returns null when the file belongs to no module
     * or the module has no such root.
     */
    @Nullable
    private String findComponentModuleRootPath(VirtualFile file) {
        com.intellij.openapi.module.Module module = ModuleUtilCore.findModuleForFile(file, project);
        if (module == null) {
            return null;
        }
        return StreamEx.of(CubaModuleManager.getInstance(project)
                        .getContentRootDirs(new com.intellij.openapi.module.Module[]{module}))
                .findFirst()
                .map(directory -> directory.getVirtualFile().getPath())
                .orElse(null);
    }

    @NotNull
    private Pair<Resource, CanvasIconSize> loadCanvasIcon(PsiClass psiClass) {
        PsiAnnotation studioAnn = AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.gui.meta.StudioComponent");
        if (studioAnn == null) {
            return Pair.empty();
        }
        String canvasIcon = CubaAnnotationUtil.getStringAttributeValue(studioAnn, CANVAS_ICON);
        if (StringUtils.isBlank(canvasIcon)) {
            canvasIcon = CubaAnnotationUtil.getStringAttributeValue(studioAnn, ICON);
        }

        if (StringUtils.isNotBlank(canvasIcon)) {
            CanvasIconSize canvasIconSize = StudioComponentsHelper.getCanvasIconSize(studioAnn);

            VirtualFile file = studioAnn.getContainingFile().getVirtualFile();
            if ("jar".equals(file.getFileSystem().getProtocol())) {
                VirtualFile rootFile = VfsUtil.getRootFile(file);
                VirtualFile iconFile = VfsUtil.findRelativeFile(rootFile, canvasIcon.split("/"));
                if (iconFile != null) {
                    // The source opens a new stream from the jar entry each time it is asked, and
                    // returns null if that fails.
                    StreamSource streamSource = (StreamSource & Serializable) () -> {
                        try {
                            return iconFile.getInputStream();
                        } catch (IOException e) {
                            return null;
                        }
                    };

                    // The path string is used as the resource's file name.
                    return Pair.create(new StreamResource(streamSource, canvasIcon), canvasIconSize);
                }
            } else {
                String moduleRootPath = findComponentModuleRootPath(file);
                if (moduleRootPath != null) {
                    Path iconPath = Paths.get(moduleRootPath, canvasIcon);
                    if (Files.exists(iconPath)) {
                        File iconFile = iconPath.toFile();
                        return Pair.create(new FileResource(iconFile), canvasIconSize);
                    }
                }
            }
        }

        return Pair.empty();
    }

    /**
     * Renders the SVG at 16 by 16 for the current scale context and wraps the image so it draws
     * sharply on HiDPI screens.
     */
    private Icon loadSvgIcon(InputStream inputStream) {
        ScaleContext scaleContext = ScaleContext.create();
        Image image = SVGLoader.load(null, inputStream, scaleContext, 16, 16);
        return new JBImageIcon(ImageUtil.ensureHiDPI(image, scaleContext));
    }
}
