/*
 * Builds the designer's property descriptors for an action class from IntelliJ's code model (PSI).
 * It finds methods annotated with the properties-item annotation on the class and on every
 * supertype, and turns each one into a typed ComponentProperty. The property type comes from the
 * annotation's type attribute, or else from the setter's single parameter. getActionProperties
 * starts a recursive walk that shares a visited-class set and one result list, and
 * createComponentProperty does the per-method mapping. initAction applies the collected defaults
 * to an Action, and setActionClassFqn resolves a class through the component search before storing
 * its qualified name.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioBooleanComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioComponentRefProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioDataContainerRefProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioDataLoaderRefProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioDatasourceRefProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioDatatypeIdProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioDateComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioDoubleComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioEntityComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioEnumerationComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioHeightComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioIdComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioIntegerComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioLongComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioQueryComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioSizeComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.meta.props.StudioWidthComponentProperty;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdDateRenderer;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioComponents {
    public static final String XML_ELEMENT = "xmlElement";

    //constants for Studio properties
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_TYPE = "type";
    /**
     * Annotation attribute names. PROPERTY_NAME, PROPERTY_TYPE, DEFAULT_VALUE, CAPTION and
     * REQUIRED are the ones read in this class.
     */
    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String CAPTION = "caption";
    public static final String REQUIRED = "required";
    public static final String PROPERTY = "property";
    public static final String PROPERTIES = "properties";
    public static final String GROUPS = "groups";
    public static final String CONSTRAINT = "constraint";
    public static final String VALUE = "value";
    public static final String CANVAS_BEHAVIOUR = "canvasBehaviour";
    public static final String CATEGORY = "category";
    /**
     * Prefixes removed from the text of the type attribute's enum reference before the
     * StudioPropertyType lookup. For example, "com.telsaria.cuba.gui.meta.PropertyType.INTEGER" or
     * "PropertyType.INTEGER" both become "INTEGER". Only the PropertyType pair is used in this
     * class.
     */
    public static final String PROPERTY_TYPE_FULL = "com.telsaria.cuba.gui.meta.PropertyType.";
    public static final String PROPERTY_TYPE_SHORT = "PropertyType.";
    public static final String GROUP_CONSTRAINT_FULL = "com.telsaria.cuba.gui.meta.PropertiesConstraint.";
    public static final String GROUP_CONSTRAINT_SHORT = "PropertiesConstraint.";
    public static final String CANVAS_BEHAVIOUR_FULL = "com.telsaria.cuba.gui.meta.CanvasBehaviour.";
    public static final String CANVAS_BEHAVIOUR_SHORT = "CanvasBehaviour.";
    public static final String ICON = "icon";

    /**
     * Assigned once in the constructor and bound to a single project, so one instance must not
     * serve another project.
     */
    private final Project project;
    private final StudioComponentSearch componentSearch;
    private final JavaPsiFacade javaPsiFacade;

    /**
     * Returns the per-project service instance registered with the platform, not a new object.
     */
    public static StudioComponents getInstance(Project project) {
        return ServiceManager.getService(project, StudioComponents.class);
    }

    public StudioComponents(Project project) {
        this.project = project;
        // Collaborators are looked up once, when the service is created.
        this.componentSearch = StudioComponentSearch.getInstance(project);
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);
    }

    /**
     * Collects properties methods for Action class indicated by classFqn
     * @param actionClassFqn fully qualified name for action class
     * @return list of properties methods
     */
    public List<ComponentProperty> getActionProperties(@NotNull String actionClassFqn) {
        // Stays empty when the class cannot be resolved, so callers get an empty list rather than
        // null.
        List<ComponentProperty> properties = new ArrayList<>();
        // allScope searches project sources and libraries, so action classes shipped in
        // dependencies are found too.
        PsiClass actionClass = javaPsiFacade.findClass(actionClassFqn, GlobalSearchScope.allScope(project));
        if (actionClass != null) {
            // The root class is both where the walk starts and the class stored as the owner of
            // every property, including ones declared on supertypes. Group and owner are null, and
            // the visited set starts fresh on every call.
            collectMethodBasedProperties(actionClass,
                    new HashSet<>(),
                    actionClass,
                    null,
                    null,
                    properties,
                    "com.telsaria.cuba.gui.meta.StudioPropertiesItem");
        }

        return properties;
    }

    /**
     * Depth-first walk over the class hierarchy. Properties of pc are added first, then those of
     * each unvisited supertype, so the list order runs from the subclass out to its ancestors.
     */
    private void collectMethodBasedProperties(PsiClass pc, Set<String> visitedClasses,
                                              PsiClass rootClass,
                                              String group,
                                              String owner,
                                              List<ComponentProperty> collectedProperties,
                                              String annotationQualifiedName) {
        StreamEx.of(componentSearch.getStudioAnnotatedMethods(pc, annotationQualifiedName))
                .map(pm -> createComponentProperty(pm, rootClass, annotationQualifiedName, group, owner))
                .nonNull()
                .forEach(collectedProperties::add);

        // Marking pc before recursing means a class reached by two paths, such as an interface
        // implemented at several levels, is scanned only once.
        visitedClasses.add(pc.getQualifiedName());

        // getSupers yields both the superclass and the implemented interfaces.
        StreamEx.of(pc.getSupers())
                .filter(sc -> !visitedClasses.contains(sc.getQualifiedName()))
                .forEach(sc -> collectMethodBasedProperties(sc, visitedClasses, rootClass, group, owner, collectedProperties, annotationQualifiedName));
    }

    @Nullable
    private ComponentProperty createComponentProperty(PsiMethod method,
                                                      PsiClass pc,
                                                      String annotationQualifiedName,
                                                      @Nullable String group,
                                                      @Nullable String owner) {
        // Looked up again here because the method list comes from the search service; a method
        // without the annotation yields null.
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(method, annotationQualifiedName);
        if (annotation == null) {
            return null;
        }

        return createComponentProperty(annotation, pc, method, group, owner);
    }

    @Nullable
    private ComponentProperty createComponentProperty(PsiAnnotation annotation,
                                                      PsiClass pc,
                                                      @Nullable PsiMethod method,
                                                      @Nullable String group,
                                                      @Nullable String owner) {
        // An explicit name attribute wins. If it is blank, the name is taken from the setter.
        String name = CubaAnnotationUtil.getStringAttributeValue(annotation, PROPERTY_NAME);
        if (StringUtils.isBlank(name)) {
            if (method == null) {
                return null;
            }
            // Removes a three-letter prefix and lowercases the first letter, e.g.
            // setCaptionVisible becomes "captionVisible". A method name shorter than three
            // characters would make substring throw.
            name = NamingUtil.decapitalFirst(method.getName().substring(3)); //substring setXxx
        }

        // An empty default becomes null, so "no default" is always represented as null downstream.
        String defaultValue = Strings.emptyToNull(CubaAnnotationUtil.getStringAttributeValue(annotation, DEFAULT_VALUE));
        String caption = CubaAnnotationUtil.getStringAttributeValue(annotation, CAPTION);
        // A missing attribute gives a null Boolean, which this comparison treats as false.
        boolean required = Boolean.TRUE.equals(AnnotationUtil.getBooleanAttributeValue(annotation, REQUIRED));

        // Properties gathered through getActionProperties always use this annotation, so the flag
        // is true for them.
        boolean studioItem = "com.telsaria.cuba.gui.meta.StudioPropertiesItem".equals(annotation.getQualifiedName());

        // AUTO means "not decided yet". It is replaced by the annotation's type or by inference
        // from the parameter, and if it survives to the switch, no property is made.
        StudioPropertyType type = StudioPropertyType.AUTO;
        PsiAnnotationMemberValue typeAnnotationAttribute = annotation.findAttributeValue(PROPERTY_TYPE);
        // A type given as an enum constant shows up as a reference, and its canonical text is
        // usually the qualified constant name.
        if (typeAnnotationAttribute instanceof PsiReference) {
            String typeFqn = ((PsiReference) typeAnnotationAttribute).getCanonicalText();
            if (typeFqn.startsWith(PROPERTY_TYPE_FULL)) {
                // In the two prefixed branches, valueOf is not wrapped, so a suffix that is not a
                // StudioPropertyType constant throws IllegalArgumentException out of this method.
                type = StudioPropertyType.valueOf(typeFqn.substring(PROPERTY_TYPE_FULL.length()));
            } else if (typeFqn.startsWith(PROPERTY_TYPE_SHORT)) {
                type = StudioPropertyType.valueOf(typeFqn.substring(PROPERTY_TYPE_SHORT.length()));
            } else {
                try {
                    // A bare constant name such as "INTEGER". If it is unknown, the exception is
                    // swallowed and the type stays AUTO.
                    type = StudioPropertyType.valueOf(typeFqn);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Inference applies only to single-argument methods when the annotation gave no usable
        // type. Primitive and boxed forms map to the same type.
        if (method != null && type == StudioPropertyType.AUTO) {
            PsiParameter[] params = method.getParameterList().getParameters();
            if (params.length == 1) {
                PsiType paramType = params[0].getType();
                if (paramType.equalsToText("java.lang.String")) {
                    type = StudioPropertyType.STRING;
                } else if (PsiType.INT.equals(paramType) || paramType.equalsToText("java.lang.Integer")) {
                    type = StudioPropertyType.INTEGER;
                } else if (PsiType.LONG.equals(paramType) || paramType.equalsToText("java.lang.Long")) {
                    type = StudioPropertyType.LONG;
                } else if (PsiType.DOUBLE.equals(paramType) || paramType.equalsToText("java.lang.Double")) {
                    type = StudioPropertyType.DOUBLE;
                } else if (PsiType.BOOLEAN.equals(paramType) || paramType.equalsToText("java.lang.Boolean")) {
                    type = StudioPropertyType.BOOLEAN;
                } else if (PsiType.CHAR.equals(paramType) || paramType.equalsToText("java.lang.Character")) {
                    type = StudioPropertyType.CHARACTER;
                } else if (paramType.equalsToText("java.util.Date")) {
                    type = StudioPropertyType.DATE_TIME;
                } else if (paramType.equalsToText("java.sql.Date")) {
                    type = StudioPropertyType.DATE;
                } else if (paramType.equalsToText("java.sql.Time")) {
                    type = StudioPropertyType.TIME;
                } else if (paramType.equalsToText("java.lang.Class")) {
                    type = StudioPropertyType.JAVA_CLASS_NAME;
                } else if (paramType instanceof PsiClassType) {
                    PsiClass paramTypeClass = ((PsiClassType) paramType).resolve();
                    if (paramTypeClass != null && paramTypeClass.isEnum()) {
                        type = StudioPropertyType.ENUMERATION;
                    }
                }
            }
        }

        // Maps the decided type to a property class. Several types share the generic
        // StudioComponentProperty with a STRING value type and differ only in their
        // StudioPropertyType.
        switch (type) {
            case INTEGER:
                return new StudioIntegerComponentProperty(name, defaultValue, pc, caption, required, studioItem);
            case LONG:
                return new StudioLongComponentProperty(name, defaultValue, pc, caption, required, studioItem);
            case DOUBLE:
                return new StudioDoubleComponentProperty(name, defaultValue, pc, caption, required, studioItem);
            case STRING:
                return new StudioComponentProperty(name, StudioPropertyType.STRING, ComponentProperty.Type.STRING, defaultValue, pc, caption, required, studioItem);
            case BOOLEAN:
                return new StudioBooleanComponentProperty(name, defaultValue, pc, caption, required, studioItem);
            case CHARACTER:
                return new StudioComponentProperty(name, StudioPropertyType.CHARACTER, ComponentProperty.Type.STRING, defaultValue, pc, caption, required, studioItem);
            case DATE:
            case DATE_TIME:
            case TIME:
                // The default is stored as a Date, not a string. It is null when there is no
                // default or the text does not match the renderer's format.
                Date date = parseDateDefaultValue(defaultValue, type);
                return new StudioDateComponentProperty(name, type, date, pc, caption, required, studioItem);
            case ENUMERATION:
                // Only ENUMERATION passes the method on, so the enum constants can be read from
                // its parameter type.
                return new StudioEnumerationComponentProperty(name, defaultValue, pc, method, caption, required, studioItem);
            case COMPONENT_ID:
                return new StudioIdComponentProperty(name, defaultValue, pc, caption, required, studioItem);
            case ICON_ID:
                return new StudioComponentProperty(name, StudioPropertyType.ICON_ID, ComponentProperty.Type.STRING, defaultValue, pc, caption, required, studioItem);
            case SIZE:
                // SIZE is split by property name. The width and height classes take no name
                // argument, and none of the three size classes receive the studioItem flag.
                if ("width".equals(name)) {
                    return new StudioWidthComponentProperty(defaultValue, pc, caption, required);
                } else if ("height".equals(name)) {
                    return new StudioHeightComponentProperty(defaultValue, pc, caption, required);
                } else {
                    return new StudioSizeComponentProperty(name, defaultValue, pc, caption, required);
                }
            case LOCALIZED_STRING:
                return new StudioComponentProperty(name, StudioPropertyType.LOCALIZED_STRING, ComponentProperty.Type.STRING, defaultValue, pc, caption, required, studioItem);
            case JPA_QUERY:
                // The query property is also built without the studioItem flag.
                return new StudioQueryComponentProperty(name, defaultValue, pc, caption, required);
            case ENTITY_NAME:
                return new StudioEntityComponentProperty(name, defaultValue, pc, caption, required, studioItem);
            case JAVA_CLASS_NAME:
                return new StudioComponentProperty(name, StudioPropertyType.JAVA_CLASS_NAME, ComponentProperty.Type.STRING, defaultValue, pc, caption, required, studioItem);
            case CSS_CLASSNAME_LIST:
                return new StudioComponentProperty(name, StudioPropertyType.CSS_CLASSNAME_LIST, ComponentProperty.Type.STRING, defaultValue, pc, caption, required, studioItem);
            case COMPONENT_REF:
                return new StudioComponentRefProperty(name, defaultValue, pc, caption, required, studioItem);
            case DATASOURCE_REF:
            case COLLECTION_DATASOURCE_REF:
                // Both datasource kinds share one class and are told apart by the type passed in.
                return new StudioDatasourceRefProperty(name, type, defaultValue, pc, caption, required, studioItem);
            case DATALOADER_REF:
                return new StudioDataLoaderRefProperty(name, defaultValue, pc, caption, required, studioItem);
            case DATACONTAINER_REF:
                // The boolean separates a single container (false) from a collection container
                // (true, below).
                return new StudioDataContainerRefProperty(name, defaultValue, pc, caption, required, false, studioItem);
            case COLLECTION_DATACONTAINER_REF:
                return new StudioDataContainerRefProperty(name, defaultValue, pc, caption, required, true, studioItem);
            case DATATYPE_ID:
                return new StudioDatatypeIdProperty(name, defaultValue, pc, caption, required, studioItem);
            // AUTO and any constant without a case here end with null, so the caller's nonNull
            // filter skips the method.
            default:
                break;
        }

        return null;
    }

    @Nullable
    private Date parseDateDefaultValue(String defaultValue, StudioPropertyType type) {
        // A missing default needs no parsing and stays null.
        if (defaultValue == null) {
            return null;
        }
        Date date;
        try {
            // The format depends on the type, so DATE, TIME and DATE_TIME defaults are each parsed
            // with the renderer's pattern for that type.
            date = SdDateRenderer.getDateFormat(type).parse(defaultValue);
        } catch (ParseException e) {
            // An unparsable default is treated as absent instead of failing the property's
            // creation.
            date = null;
        }
        return date;
    }

    public void initAction(Action action) {
        // An action with no class name has no properties to initialise, so it is left untouched.
        if (action.getClassQualifiedName() == null) {
            return;
        }

        // Resolves the class and rebuilds its property list on each call, then writes every
        // property's default into the action, null included. A property found twice in the
        // hierarchy is written twice, and the later one wins.
        getActionProperties(action.getClassQualifiedName())
                .forEach(prop ->
                        action.setPropertyValue(
                                prop.getProperty(),
                                prop.getDefaultValue()
                        )
                );
    }

    public void setActionClassFqn(Action action, String classFqn) {
        // The stored name is the qualified name of the class the search finds, not the argument
        // passed in. If nothing is found, null is stored, which clears any earlier class name.
        PsiClass studioAction = componentSearch.findStudioActionByType(classFqn);
        action.setClassQualifiedName(studioAction != null ? studioAction.getQualifiedName() : null);
    }
}
