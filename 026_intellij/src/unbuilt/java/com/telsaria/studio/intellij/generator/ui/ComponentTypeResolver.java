/*
 * Resolves the generic PsiClassType that a screen-descriptor XML tag stands for (a UI component,
 * facet, studio element, action, or a field bound to an entity property), so the IDE can type
 * references to it. getComponentType and getActionType are the cached entry points; they delegate
 * to doGetComponentType and doGetActionType, keyed per tag and per document. Component resolution
 * first picks a class from the component library, facet library or studio element search. It then
 * fills type arguments from the bound datasource, data container, property, datatype, optionsEnum
 * or a TYPE_DEFAULT token, and buildComponentType assembles the result. Action typing and
 * resolveTypeFromProperty call back into getComponentType for related tags, and getFieldType maps
 * an entity property's datatype to a field class.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.screen.indexing.ActionTypeSearch;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentSearch;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.intellij.lang.jvm.JvmModifier;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fetched as a project service through getInstance; the constructor looks up each collaborator
 * once for the given project, so every field below is bound to that project for the resolver's
 * lifetime.
 */
public class ComponentTypeResolver {

    private EntitySearch entitySearch;
    private JavaPsiFacade javaPsiFacade;
    private PsiElementFactory elementFactory;
    private WindowDescriptorService windowDescriptorService;
    private ScreenSearch screenSearch;
    private StudioComponentSearch studioComponentSearch;
    private StudioComponents studioComponents;
    private FacetLibrary facetLibrary;

    private Project project;

    /**
     * Meta-keys: each XmlDocument stores, under one of these, its own Key for the per-tag cached
     * type. Cached component types are thus kept apart per document and never mixed with cached
     * action types, which live under the other meta-key.
     */
    private static final Key<Key<CachedValue<PsiClassType>>> COMPONENT_DOCUMENT_KEY = Key.create("ComponentTypeResolver.DOCUMENT_KEY_KEY");
    private static final Key<Key<CachedValue<PsiClassType>>> ACTION_DOCUMENT_KEY = Key.create("ComponentTypeResolver.ACTION_DOCUMENT_KEY");

    public ComponentTypeResolver(Project project) {
        this.project = project;
        entitySearch = EntitySearch.getInstance(project);
        javaPsiFacade = JavaPsiFacade.getInstance(project);
        elementFactory = javaPsiFacade.getElementFactory();
        windowDescriptorService = WindowDescriptorService.getInstance(project);
        screenSearch = ScreenSearch.getInstance(project);
        studioComponentSearch = StudioComponentSearch.getInstance(project);
        studioComponents = StudioComponents.getInstance(project);
        facetLibrary = FacetLibrary.getInstance(project);
    }

    public static ComponentTypeResolver getInstance(Project project) {
        return ServiceManager.getService(project, ComponentTypeResolver.class);
    }

    @Nullable
    public PsiClassType getComponentType(XmlTag tag, XmlDocument document) {
        // Reuse the key stored on this document earlier, otherwise create and store one;
        // Key.create returns a distinct key on every call, so the document.toString() name is only
        // a label and two documents with equal names still get separate keys.
        Key<CachedValue<PsiClassType>> key = COMPONENT_DOCUMENT_KEY.get(document);
        if (key == null) {
            key = Key.create(document.toString());
            COMPONENT_DOCUMENT_KEY.set(document, key);
        }

        // The document is captured through a smart pointer and re-obtained inside the provider;
        // the result is recorded as depending on both the tag and the document, so editing either
        // one drops the cached type.
        SmartPsiElementPointer<XmlDocument> savedPointer = SmartPointerManager.createPointer(document);
        return CachedValuesManager.getCachedValue(tag, key, () ->
                CachedValueProvider.Result.create(
                        doGetComponentType(tag, savedPointer.getElement()),
                        tag, savedPointer.getElement()));
    }

    /**
     * Same caching scheme as getComponentType but under the action meta-key, so one tag can cache
     * a component type and an action type without them overwriting each other.
     */
    public PsiClassType getActionType(XmlTag tag, XmlDocument document) {
        Key<CachedValue<PsiClassType>> key = ACTION_DOCUMENT_KEY.get(document);
        if (key == null) {
            key = Key.create(document.toString());
            ACTION_DOCUMENT_KEY.set(document, key);
        }

        SmartPsiElementPointer<XmlDocument> savedPointer = SmartPointerManager.createPointer(document);
        return CachedValuesManager.getCachedValue(tag, key, () ->
                CachedValueProvider.Result.create(
                        doGetActionType(tag, savedPointer.getElement()),
                        tag, savedPointer.getElement()));
    }

    /**
     * Starts from the base action type and returns it unchanged whenever the tag's parent is not
     * an actions tag, that actions tag has no parent, or no action class name or class can be
     * found.
     */
    private PsiClassType doGetActionType(XmlTag tag, XmlDocument document) {
        PsiClassType result =
                elementFactory.createType(MetadataUtil.getPsiClass(
                        "com.telsaria.cuba.gui.components.actions.BaseAction",
                        project));

        String componentId = tag.getAttributeValue("id");
        XmlTag actionsTag = tag.getParentTag();
        if (actionsTag == null || !actionsTag.getLocalName().equals("actions")) {
            return result;
        }

        XmlTag parent = actionsTag.getParentTag();
        if (parent == null) {
            return result;
        }

        String actionClassName;
        String typeAttr = tag.getAttributeValue("type");
        // Tags for which isUiControllerDescriptor holds choose the class from their type
        // attribute; other tags choose it from the owning component's tag name and the action id.
        if (CubaWindows.isUiControllerDescriptor(tag)) {
            actionClassName = determineActionClassByType(typeAttr);
        } else {
            actionClassName = determineActionClass(parent.getName(), componentId);
        }

        if (StringUtils.isEmpty(actionClassName)) {
            return result;
        }

        PsiClass actionClass = MetadataUtil.getPsiClass(actionClassName, project);
        if (actionClass == null) {
            return result;
        }

        // A one-parameter action class is parameterised with its owner's entity: the parent's type
        // (from the cached getComponentType) must have a first type argument that resolves to an
        // entity, e.g. an owner typed Table<Order> turns such an action into ActionClass<Order>.
        // Only the first argument is inspected; any failure falls through to the raw action type.
        if (actionClass.getTypeParameters().length == 1) {
            PsiClassType parentComponentType = getComponentType(parent, document);
            if (parentComponentType != null) {
                PsiType parameter = null;
                PsiType[] parameters = parentComponentType.getParameters();
                if (parameters.length > 0) {
                    parameter = parameters[0];
                }
                PsiClass entityClass = parameter instanceof PsiClassType ? ((PsiClassType) parameter).resolve() : null;
                if (parameter instanceof PsiClassType && MetadataUtil.isEntity(entityClass)) {
                    return elementFactory.createType(actionClass, (PsiClassType) parameter);
                }
            }
        }

        return elementFactory.createType(actionClass);
    }

    @Nullable
    private PsiClassType doGetComponentType(XmlTag tag, XmlDocument document) {
        ComponentLibrary library = ComponentLibrary.getInstance(project);

        PsiClass containerClass = null;
        String componentClassName = null;
        PsiType parameterType = null;

        String componentTag = tag.getName();
        // On platform 7.1 and later a timer tag, outside tags for which isUiControllerDescriptor
        // holds, maps straight to the Timer component class without consulting any library.
        if ("timer".equals(componentTag)
                && PlatformVersion.platform_7_1_plus(project)
                && !CubaWindows.isUiControllerDescriptor(tag)) {
            componentClassName = "com.telsaria.cuba.gui.components.Timer";
        } else {
            // Components placed inside a lazily loaded tab get no type at all.
            if (XmlHelper.getParentLazyTab(tag) != null) {
                return null;
            }

            // Lookup priority is known component tags, then facets, then any studio element. A
            // known component gets a containerClass only when its class is a UI-metadata
            // component; otherwise containerClass stays null and the class-name path below handles
            // it.
            if (library.knownComponent(componentTag)) {
                componentClassName = library.getComponentClass(componentTag);
                if (library.isUIMetadataComponent(componentClassName)) {
                    containerClass = studioComponentSearch.findStudioComponentByTag(tag);
                }
            } else if (facetLibrary.knownFacet(componentTag)) {
                componentClassName = facetLibrary.getFacetFqn(componentTag);
                containerClass = studioComponentSearch.findStudioFacetByTag(tag);
            } else {
                // For an unknown tag the studio element class serves as both container and
                // component class, so it always takes the container branch below.
                containerClass = studioComponentSearch.findStudioElementByTag(tag);
                if (containerClass == null) {
                    return null;
                }

                String elementClassName = containerClass.getQualifiedName();
                componentClassName = elementClassName;
            }
        }

        // Container branch: try to fill every type parameter of the studio class, otherwise fall
        // back to its raw type.
        if (containerClass != null) {
            PsiTypeParameter[] componentTypeParameters = containerClass.getTypeParameters();
            if (componentTypeParameters.length > 0) {
                // try get entity type from actual property
                List<PsiType> result = new ArrayList<>();
                // processKnownTypes handles special cases first; when it adds a type, the
                // property-based search is skipped entirely.
                boolean processed = processKnownTypes(tag, containerClass, result);

                if (!processed) {
                    Map<String, PsiType> types = new LinkedHashMap<>();
                    // Only studio properties that declare a non-blank typeParameter name can
                    // supply a type argument.
                    List<StudioProperty> l = StreamEx.of(studioComponents.getStudioComponentProperties(containerClass, tag.getNamespace(), tag.getNamespacePrefix()))
                            .select(StudioProperty.class)
                            .filter(p -> StringUtils.isNotBlank(p.getTypeParameter()))
                            .collect(Collectors.toList());

                    // For each type parameter the first matching property whose value resolves
                    // wins; the LinkedHashMap keeps insertion in declaration order, so
                    // types.values() lines up with componentTypeParameters.
                    for (PsiTypeParameter parameter : componentTypeParameters) {
                        String parameterName = parameter.getName();

                        if (!l.isEmpty()) {
                            for (StudioProperty property : l.stream()
                                    .filter(p -> Objects.equals(parameterName, p.getTypeParameter()))
                                    .collect(Collectors.toList())) {
                                PsiType psiType = resolveTypeFromProperty(property, tag);
                                if (psiType != null) {
                                    types.put(parameterName, psiType);
                                    break;
                                }
                            }
                        }

                        // no type for parameter -> use its single upper bound
                        if (types.get(parameterName) == null) {
                            // The bound fallback applies only to a parameter with exactly one
                            // extends type, e.g. <E extends Entity> yields Entity, while a plain
                            // <T> gets nothing and stays unfilled.
                            PsiClassType[] referencedTypes = parameter.getExtendsList().getReferencedTypes();
                            if (referencedTypes.length == 1) {
                                types.put(parameterName, referencedTypes[0]);
                            }
                        }
                    }

                    result.addAll(types.values());
                }

                // Parameterise only when every type parameter received a type; a partial list,
                // such as two types for three parameters, would misalign arguments, so the raw
                // container type is returned instead.
                if (result.size() == componentTypeParameters.length) {
                    return elementFactory.createType(containerClass, result.toArray(new PsiType[componentTypeParameters.length]));
                }
            }

            return elementFactory.createType(containerClass);
        } else {
            assert componentClassName != null;

            // Set when the type argument came from optionsDatasource or optionsContainer;
            // buildOptionsFieldType reads it to decide how the two type arguments are shaped.
            boolean fromOptionsSource = false;

            // Frame tags switch to the class named on the root tag of the frame's own descriptor
            // when that attribute is present; otherwise the library class name is kept.
            if (CubaWindows.FRAME_TAGS.contains(componentTag)) {
                String frameClassName = getFrameImplClassName(tag);
                if (StringUtils.isNotBlank(frameClassName)) {
                    componentClassName = frameClassName;
                }
            }

            // From platform 6.0, list components take their entity from
            // findEntityClassForListComponent; a missing entity leaves parameterType null for the
            // optionsEnum and TYPE_DEFAULT fallbacks below.
            if (CubaWindows.LIST_COMPONENT_TAGS.contains(componentTag)
                    && PlatformVersion.platform_6_0_plus(project)) {
                PsiClass entityClass = getListComponentClassName(tag, document);
                parameterType = entityClass != null ? elementFactory.createType(entityClass) : null;
            } else if (library.isGenericComponent(componentTag)) {
                XmlTag dataSourceTag = getComponentDataSource(tag, document, false);
                XmlTag dataContainerTag = getComponentDataContainer(tag, document, false);

                Datatype datatype = getDatatype(tag);

                // With a property name, the type is the declared type of the field, or the return
                // type of the method, found for it, e.g. property="amount" on an entity whose
                // amount field is BigDecimal gives BigDecimal. Without a property name, an
                // explicit datatype or metaClass attribute decides instead.
                if (getComponentPropertyName(tag) != null) {
                    String propertyName = getComponentPropertyName(tag);
                    assert propertyName != null;

                    PsiClass entityClass = null;
                    PsiMember actualProperty = null;
                    if (dataSourceTag != null) {
                        entityClass = windowDescriptorService.getDatasourceEntityClass(dataSourceTag);
                    }
                    if (entityClass == null && dataContainerTag != null) {
                        if (CubaWindows.KEY_VALUE_CONTAINERS.contains(dataContainerTag.getName())) {
                            // find datatype from properties container
                            parameterType = findTypeFromKeyValueContainer(dataContainerTag, propertyName);
                        } else {
                            entityClass = windowDescriptorService.getDataContainerEntityClass(dataContainerTag);
                        }
                    }

                    if (entityClass != null) {
                        actualProperty = MetadataUtil.getActualPropertyByPath(entityClass, propertyName);
                    }

                    if (actualProperty instanceof PsiField) {
                        parameterType = ((PsiField) actualProperty).getType();
                    } else if (actualProperty instanceof PsiMethod) {
                        parameterType = ((PsiMethod) actualProperty).getReturnType();
                    }
                } else if (datatype != null) {
                    parameterType = resolveTypeFromDatatype(datatype);
                }

                // Still untyped: try the entity of optionsDatasource, then of optionsContainer,
                // marking fromOptionsSource; a calendar with nothing bound defaults to
                // java.util.Date.
                if (parameterType == null) {
                    PsiClass parameterClass;
                    XmlTag ds = getComponentDataSource(tag, document, true);
                    if (ds != null) {
                        parameterClass = windowDescriptorService.getDatasourceEntityClass(ds);
                        if (parameterClass != null) {
                            parameterType = elementFactory.createType(parameterClass);
                            fromOptionsSource = true;
                        }
                    }

                    if (parameterType == null) {
                        XmlTag dc = getComponentDataContainer(tag, document, true);
                        if (dc != null) {
                            parameterClass = windowDescriptorService.getDataContainerEntityClass(dc);
                            if (parameterClass != null) {
                                parameterType = elementFactory.createType(parameterClass);
                                fromOptionsSource = true;
                            }
                        }
                    }

                    if (parameterType == null && tag.getName().equals("calendar")) {
                        parameterType = elementFactory.createType(MetadataUtil.getPsiClass(
                                "java.util.Date",
                                project));
                    }
                }
            }

            // The class named by optionsEnum becomes the value type when nothing earlier produced
            // one.
            if (parameterType == null) {
                String optionsEnum = tag.getAttributeValue("optionsEnum");
                if (optionsEnum != null) {
                    PsiClass psiClass = MetadataUtil.getPsiClass(optionsEnum, project);
                    if (psiClass != null) {
                        parameterType = elementFactory.createType(psiClass);
                    }
                }
            }

            // Last resort is the component class's own TYPE_DEFAULT token, see
            // findDefaultPropertyType.
            if (parameterType == null) {
                parameterType = findDefaultPropertyType(componentClassName);
            }

            return buildComponentType(tag, componentClassName, parameterType, fromOptionsSource);
        }
    }

    /**
     * Special case: an action tag whose studio class is ActionsAwareDialogFacet.DialogAction is
     * parameterised with the facet class found by findDialogFacetByAction. Returns true only when
     * that class name was found and added to result.
     */
    private boolean processKnownTypes(XmlTag tag, PsiClass containerClass, List<PsiType> result) {
        if ("action".equals(tag.getLocalName())
                && "com.telsaria.cuba.gui.components.ActionsAwareDialogFacet.DialogAction".equals(containerClass.getQualifiedName())) {
            String dialogFacetClass = findDialogFacetByAction(tag);
            if (dialogFacetClass != null) {
                result.add(elementFactory.createTypeByFQClassName(dialogFacetClass));
                return true;
            }
        }
        return false;
    }

    @Nullable
    public String findDialogFacetByAction(XmlTag tag) {
        XmlTag actionsTag = tag.getParentTag();
        if (actionsTag != null && actionsTag.getParentTag() != null) {
            XmlTag parent = actionsTag.getParentTag();
            return facetLibrary.getFacetFqn(parent.getName());
        }
        return null;
    }

    /**
     * Turns a studio property value into a type argument. Class-name kinds are used as fully
     * qualified names, container and datasource references resolve to their entity class in the
     * same descriptor file, and a component reference yields the single type argument of that
     * component's resolved type. Blank values, unresolved references and other kinds give null.
     */
    private PsiType resolveTypeFromProperty(StudioProperty property, XmlTag tag) {
        String value = getPropertyValue((ComponentProperty) property, tag);
        if (StringUtils.isBlank(value)) {
            return null;
        }

        XmlFile file = (XmlFile) tag.getContainingFile();
        switch (property.getPropertyType()) {
            case JAVA_CLASS_NAME:
            case ENTITY_CLASS:
            case SCREEN_CLASS_NAME:
                return elementFactory.createTypeByFQClassName(value);
            case DATACONTAINER_REF:
            case COLLECTION_DATACONTAINER_REF:
                XmlTag dc = windowDescriptorService.findDataContainer(file, value);
                if (dc != null) {
                    PsiClass entityClass = windowDescriptorService.getDataContainerEntityClass(dc);
                    if (entityClass != null) {
                        return elementFactory.createType(entityClass);
                    }
                }
                break;
            case DATASOURCE_REF:
            case COLLECTION_DATASOURCE_REF:
                XmlTag ds = windowDescriptorService.findDatasource(file, value);
                if (ds != null) {
                    PsiClass entityClass = windowDescriptorService.getDatasourceEntityClass(ds);
                    if (entityClass != null) {
                        return elementFactory.createType(entityClass);
                    }
                }
                break;
            case COMPONENT_REF:
                XmlTag component = windowDescriptorService.findComponent(file, value);
                if (component != null) {
                    // Recurses through the cached getComponentType, passing the document of the
                    // file the referenced component lives in; only a component type with exactly
                    // one argument contributes.
                    PsiClassType type = getComponentType(component, ((XmlFile) component.getContainingFile()).getDocument());
                    if (type != null) {
                        PsiType[] parameters = type.getParameters();
                        if (parameters.length == 1) {
                            return parameters[0];
                        }
                    }
                }
                break;
        }
        return null;
    }

    /**
     * A value parsed from the tag wins; when the tag leaves the property unset, its default value
     * is used, so a property with a default can still supply a type. Non-string values are turned
     * into text with toString.
     */
    private String getPropertyValue(ComponentProperty p, XmlTag tag) {
        Object value = p.fromXml(tag);
        if (value instanceof String) {
            return (String) value;
        } else if (value != null) {
            return value.toString();
        } else if (p.getDefaultValue() != null) {
            return p.getDefaultValue().toString();
        } else {
            return null;
        }
    }

    /**
     * On platform 7.2 and later a calendar binds through startDateProperty, falling back to
     * endDateProperty; all other tags, and calendars on older platforms, use the property
     * attribute. Null when the relevant attribute is absent.
     */
    private String getComponentPropertyName(XmlTag tag) {
        if (tag.getName().equals("calendar")
                && PlatformVersion.platform_7_2_plus(project)) {
            String start = tag.getAttributeValue("startDateProperty");
            if (start != null) {
                return start;
            } else {
                return tag.getAttributeValue("endDateProperty");
            }
        }
        return tag.getAttributeValue("property");
    }

    /**
     * Null when the class name does not resolve in the project's full scope. Multi-option tags get
     * their two-argument form from buildOptionsFieldType; otherwise the parameter type is applied
     * only to a class with exactly one type parameter, and the raw type is returned in every other
     * case.
     */
    private PsiClassType buildComponentType(XmlTag tag, String componentClassName, PsiType parameterType, boolean fromOptionsSource) {
        GlobalSearchScope globalSearchScope = GlobalSearchScope.allScope(project);
        PsiClass componentClass = javaPsiFacade.findClass(componentClassName, globalSearchScope);
        if (componentClass == null) {
            return null;
        }

        if (parameterType == null) {
            return elementFactory.createType(componentClass);
        }

        String componentTagName = tag.getLocalName();
        if (CubaWindows.MULTI_OPTION_COMPONENT_TAGS.contains(componentTagName)) {
            return buildOptionsFieldType(tag, parameterType, componentClass, fromOptionsSource);
        }

        if (componentClass.getTypeParameters().length == 1) {
            return elementFactory.createType(componentClass, parameterType);
        }

        return elementFactory.createType(componentClass);
    }

    /**
     * Builds a two-argument type of the form (value type, option type); the value type differs
     * from the option type only under multiselect.
     */
    private PsiClassType buildOptionsFieldType(XmlTag tag, PsiType parameterType, PsiClass componentClass, boolean fromOptionsSource) {
        boolean multiselect = "true".equals(tag.getAttributeValue("multiselect"));
        boolean optionsFromOptionsContainer = !fromOptionsSource;

        // Options not from an options source: parameterType is the bound property's type and must
        // have exactly one argument, e.g. a property typed Set<Tag> gives (Set<Tag>, Tag) with
        // multiselect and (Tag, Tag) without. Anything else yields the raw type.
        if (optionsFromOptionsContainer) {
            if (!(parameterType instanceof PsiClassType)) {
                return elementFactory.createType(componentClass);
            }

            PsiType[] typeParameters = ((PsiClassType) parameterType).getParameters();
            if (typeParameters.length != 1) {
                return elementFactory.createType(componentClass);
            }

            PsiType attrType = typeParameters[0];
            parameterType = multiselect ? parameterType : attrType;
            return elementFactory.createType(componentClass, parameterType, attrType);
        } else {
            // Options from an options source: parameterType is the option entity E, wrapped as
            // Set<E> for multiselect, giving (Set<E>, E), or (E, E) otherwise.
            PsiType optionsType = parameterType;
            if (multiselect) {
                PsiClass collectionClass = javaPsiFacade.findClass("java.util.Set", GlobalSearchScope.allScope(project));
                assert collectionClass != null;

                optionsType = elementFactory.createType(collectionClass, parameterType);
            }

            return elementFactory.createType(componentClass, optionsType, parameterType);
        }
    }

    @Nullable
    private String getFrameImplClassName(XmlTag tag) {
        XmlFile descriptor = screenSearch.findFrameDescriptor(tag);
        if (descriptor == null) {
            return null;
        }

        XmlDocument document = descriptor.getDocument();
        if (document == null) {
            return null;
        }

        XmlTag rootTag = document.getRootTag();
        if (rootTag == null) {
            return null;
        }

        return rootTag.getAttributeValue("class");
    }

    @Nullable
    private PsiClass getListComponentClassName(XmlTag tag, XmlDocument document) {
        return findEntityClassForListComponent(tag, (XmlFile) document.getContainingFile());
    }

    @Nullable
    private PsiClass findEntityClassForListComponent(XmlTag tag, XmlFile descriptor) {
        String datasourceName = null;

        String tagName = tag.getLocalName();
        // Data grids read datasource; optionsGroup, tokenList and twinColumn read datasource, then
        // (tokenList only) the lookup sub-tag's optionsDatasource, then their own
        // optionsDatasource. Any other tag uses the datasource of its first rows or treechildren
        // sub-tag.
        switch (tagName) {
            case "treeDataGrid":
            case "dataGrid":
                datasourceName = tag.getAttributeValue("datasource");
                break;
            case "optionsGroup":
            case "tokenList":
            case "twinColumn":
                datasourceName = tag.getAttributeValue("datasource");
                if (datasourceName == null
                        && "tokenList".equals(tagName)) {
                    XmlTag lookupTag = tag.findFirstSubTag("lookup");
                    if (lookupTag != null) {
                        datasourceName = lookupTag.getAttributeValue("optionsDatasource");
                    }
                }
                if (datasourceName == null) {
                    datasourceName = tag.getAttributeValue("optionsDatasource");
                }
                break;
            default:
                XmlTag[] subTags = tag.getSubTags();
                for (XmlTag subTag : subTags) {
                    String tagNameLocal = subTag.getName();
                    if ("rows".equals(tagNameLocal)) {
                        datasourceName = subTag.getAttributeValue("datasource");
                        break;
                    } else if ("treechildren".equals(tagNameLocal)) {
                        datasourceName = subTag.getAttributeValue("datasource");
                        break;
                    }
                }
        }

        if (datasourceName != null) {
            return windowDescriptorService.getDatasourceEntityClass(descriptor, datasourceName);
        }

        String dcName = tag.getAttributeValue("dataContainer");
        if (dcName != null) {
            PsiClass entityClass = windowDescriptorService.getDataContainerEntityClass(descriptor, dcName);
            // option components take the type of the bound property
            if (entityClass != null
                    && CubaWindows.OPTION_COMPONENT_TAGS.contains(tagName)) {
                String propertyName = getComponentPropertyName(tag);
                if (propertyName != null) {
                    PsiMember actualProperty = MetadataUtil.getActualProperty(entityClass, propertyName);
                    // A property that is not found returns null rather than the container entity,
                    // whereas a found property whose type name is null does fall back to the
                    // entity below.
                    if (actualProperty == null) {
                        return null;
                    }
                    String propertyTypeName = MetadataUtil.getPropertyTypeName(actualProperty);
                    if (propertyTypeName != null) {
                        return javaPsiFacade.findClass(propertyTypeName, GlobalSearchScope.allScope(project));
                    }
                }
            }
            return entityClass;
        }
        if (CubaWindows.OPTION_COMPONENT_TAGS.contains(tagName)) {
            // tokenList may declare optionsContainer on its lookup sub-tag instead of on itself.
            String optionsDataContainer = tag.getAttributeValue("optionsContainer");
            if (optionsDataContainer == null
                    && "tokenList".equals(tagName)) {
                XmlTag lookupTag = tag.findFirstSubTag("lookup");
                if (lookupTag != null) {
                    optionsDataContainer = lookupTag.getAttributeValue("optionsContainer");
                }
            }
            if (optionsDataContainer != null) {
                return windowDescriptorService.getDataContainerEntityClass(descriptor, optionsDataContainer);
            }
        }

        // metaClass is an entity name, resolved through the entity search.
        String metaclassName = tag.getAttributeValue("metaClass");
        if (metaclassName != null) {
            return entitySearch.find(metaclassName);
        }

        return null;
    }

    @Nullable
    private XmlTag getComponentDataSource(XmlTag tag, XmlDocument document, boolean optionsContainer) {
        String datasourceName = optionsContainer ? tag.getAttributeValue("optionsDatasource")
                : tag.getAttributeValue("datasource");
        if (datasourceName != null) {
            return windowDescriptorService.findDatasource((XmlFile) document.getContainingFile(), datasourceName);
        }
        return null;
    }

    @Nullable
    private XmlTag getComponentDataContainer(XmlTag tag, XmlDocument document, boolean optionsContainer) {
        String dataContainerName = optionsContainer ? tag.getAttributeValue("optionsContainer")
                : tag.getAttributeValue("dataContainer");
        if (dataContainerName != null) {
            return windowDescriptorService.findDataContainer((XmlFile) document.getContainingFile(), dataContainerName);
        } else if (optionsContainer) {
            // options container should be specified explicitly
            return null;
        }

        // Only components bound to a property inherit the form's container.
        String propertyName = getComponentPropertyName(tag);
        if (propertyName == null) {
            return null;
        }

        XmlTag parentTag = tag.getParentTag();
        if (parentTag == null) {
            return null;
        }
        if ("column".equals(parentTag.getName())) {
            parentTag = parentTag.getParentTag();
        }

        if (parentTag != null) {
            XmlTag formTag = parentTag;
            if ("form".equals(formTag.getName())
                    && formTag.getAttributeValue("dataContainer") != null) {
                String formDataContainerName = formTag.getAttributeValue("dataContainer");
                return windowDescriptorService.findDataContainer((XmlFile) document.getContainingFile(), formDataContainerName);
            }
        }
        return null;
    }

    /**
     * From platform 7.0, a one-parameter component class C may declare a static TYPE_DEFAULT field
     * typed TypeToken<C<X>>; X becomes the default parameter type, e.g.
     * TypeToken<TextField<String>> on TextField yields String. Any mismatch in that shape, or an X
     * with unresolved parts, gives null.
     */
    private PsiType findDefaultPropertyType(String componentClassName) {
        if (!PlatformVersion.platform_7_0_plus(project)) {
            return null;
        }

        PsiClass componentClass = javaPsiFacade.findClass(componentClassName, GlobalSearchScope.allScope(project));
        if (componentClass == null) {
            return null;
        }

        if (componentClass.getTypeParameters().length != 1) {
            return null;
        }

        // findFieldByName also searches superclasses, but a token that names a different class
        // than componentClass is rejected by the equality check below.
        PsiField default_that = componentClass.findFieldByName("TYPE_DEFAULT", true);
        if (!(default_that != null && default_that.hasModifier(JvmModifier.STATIC))) {
            return null;
        }

        PsiType typeTokenType = default_that.getType();
        if (!(typeTokenType instanceof PsiClassType)) {
            return null;
        }

        PsiClass typeTokenClass = ((PsiClassType) typeTokenType).resolve();
        if (typeTokenClass == null
                || !Objects.equals(typeTokenClass.getQualifiedName(), "com.google.common.reflect.TypeToken")
                || typeTokenClass.getTypeParameters().length != 1
                || ((PsiClassType) typeTokenType).getParameters().length != 1) {
            return null;
        }

        PsiType componentType = ((PsiClassType) typeTokenType).getParameters()[0];
        if (!(componentType instanceof PsiClassType)) {
            return null;
        }

        if (!componentClass.equals(((PsiClassType) componentType).resolve())) {
            return null;
        }

        // resolveGenerics gives the substitutor for C<X>, so substituting C's own first type
        // parameter yields X.
        PsiSubstitutor substitutor = ((PsiClassType) componentType).resolveGenerics().getSubstitutor();
        PsiType parameterType = substitutor.substitute(componentClass.getTypeParameters()[0]);
        if (parameterType != null && !PsiTypesUtil.hasUnresolvedComponents(parameterType)) {
            return parameterType;
        }
        return null;
    }

    @Nullable
    private Datatype getDatatype(XmlTag tag) {
        String datatype = tag.getAttributeValue("datatype");
        if (datatype != null) {
            Datatype simpleDatatype = Datatypes.BasicDatatype.getByName(datatype);
            if (simpleDatatype == null) {
                simpleDatatype = DatatypeManager.getInstance(project).findCustomDatatypeByName(datatype);
            }
            return simpleDatatype;
        }

        String metaClass = tag.getAttributeValue("metaClass");
        if (metaClass == null) {
            return null;
        }

        return StudioProject.getInstance(project).getEntityByName(metaClass);
    }

    @Nullable
    private PsiType findTypeFromKeyValueContainer(XmlTag containerTag, String propertyName) {
        XmlTag propertiesTag = containerTag.findFirstSubTag("properties");
        if (propertiesTag != null) {
            XmlTag[] propertyTags = propertiesTag.findSubTags("property");
            for (XmlTag propertyTag : propertyTags) {
                if (propertyName.equals(propertyTag.getAttributeValue("name"))) {
                    String datatypeFqn = null;
                    Datatype datatype = getDatatype(propertyTag);
                    if (datatype != null) {
                        datatypeFqn = datatype.getFqn();
                    }
                    if (datatypeFqn == null) {
                        datatypeFqn = propertyTag.getAttributeValue("class");
                    }
                    return datatypeFqn != null ?
                            elementFactory.createTypeByFQClassName(datatypeFqn, GlobalSearchScope.allScope(project)) : null;
                }
            }
        }
        return null;
    }

    @NotNull
    private PsiClassType resolveTypeFromDatatype(Datatype datatype) {
        return elementFactory.createTypeByFQClassName(datatype.getFqn(), GlobalSearchScope.allScope(project));
    }

    /**
     * Types a field bound to a datasource: the property comes from getFieldPropertyOrIdValue and
     * the datasource from the tag, or the form's formDatasourceName when the tag's is blank. The
     * entity's replacing class is used when one exists, and getFieldClassName picks the field
     * class. Each missing piece returns null.
     */
    public PsiClassType getFieldType(XmlTag tag, XmlDocument document, String formDatasourceName) {
        XmlFile descriptor = (XmlFile) document.getContainingFile();
        if (descriptor == null) {
            return null;
        }

        String property = CubaWindows.getFieldPropertyOrIdValue(tag);
        if (StringUtils.isBlank(property)) {
            return null;
        }

        String tagDatasourceName = tag.getAttributeValue("datasource");
        String datasourceName = StringUtils.isNotBlank(tagDatasourceName) ? tagDatasourceName : formDatasourceName;

        if (datasourceName == null) {
            return null;
        }

        PsiClass entityClass = windowDescriptorService.getDatasourceEntityClass(descriptor, datasourceName);
        if (entityClass == null) {
            return null;
        }

        PsiClass replacingClass = entitySearch.findReplacingClass(entityClass);
        if (replacingClass != null) {
            entityClass = replacingClass;
        }

        String fieldClassName = getFieldClassName(entityClass, property, tag);
        if (fieldClassName == null) {
            return null;
        }

        PsiClass fieldClass = javaPsiFacade.findClass(fieldClassName, GlobalSearchScope.allScope(project));
        if (fieldClass == null) {
            return null;
        }

        // From platform 7.0 a generic field class is parameterised with the boxed property type,
        // e.g. an int property gives TextField<Integer>; when no boxed name results, the raw field
        // type is returned.
        if (PlatformVersion.platform_7_0_plus(project)
                && isGeneric(fieldClassName)) {
            String propertyTypeName = MetadataUtil.getPropertyTypeName(
                    MetadataUtil.getActualPropertyByPath(entityClass, property));
            String propertyBoxedTypeName = PsiTypesUtil.boxIfPossible(propertyTypeName);
            if (propertyBoxedTypeName != null) {
                PsiType parameterType = elementFactory.createTypeFromText(propertyBoxedTypeName, fieldClass);
                return elementFactory.createType(fieldClass, parameterType);
            }
        }

        return elementFactory.createType(fieldClass);
    }

    /**
     * True only when the named class resolves and declares at least one type parameter.
     */
    private boolean isGeneric(String fieldClassName) {
        PsiClass typeParametersClass = javaPsiFacade.findClass(fieldClassName, GlobalSearchScope.allScope(project));
        return typeParametersClass != null && typeParametersClass.getTypeParameters().length != 0;
    }

    @Nullable
    private String getFieldClassName(PsiClass entityClass, String property, XmlTag tag) {
        String custom = tag.getAttributeValue("custom");
        if ("true".equals(custom)) {
            return null;
        }

        MetadataUtil.Datatype propertyType = MetadataUtil.getDatatype(entityClass, property);
        if (propertyType == null) {
            return null;
        }

        if (propertyType == MetadataUtil.Datatype.ENUM) {
            return "com.telsaria.cuba.gui.components.LookupField";
        }

        if (propertyType == MetadataUtil.Datatype.CLASS) {
            // A link="true" reference property becomes an EntityLinkField before the
            // file-descriptor and optionsDatasource checks.
            String link = tag.getAttributeValue("link");
            if ("true".equalsIgnoreCase(link)) {
                return "com.telsaria.cuba.gui.components.EntityLinkField";
            }

            if (isFileDescriptorType(entityClass, property)) {
                return "com.telsaria.cuba.gui.components.FileUploadField";
            }

            // Reference properties use a plain picker unless optionsDatasource supplies choices.
            return tag.getAttributeValue("optionsDatasource") == null ?
                    "com.telsaria.cuba.gui.components.PickerField" : "com.telsaria.cuba.gui.components.LookupPickerField";
        }

        if (propertyType == MetadataUtil.Datatype.CURRENCY) {
            return "com.telsaria.cuba.gui.components.CurrencyField";
        }

        if (PlatformVersion.platform_7_0_plus(project)
                && tag.getAttribute("mask") != null) {
            return "com.telsaria.cuba.gui.components.MaskedField";
        }

        String link = tag.getAttributeValue("link");
        if ("true".equalsIgnoreCase(link)) {
            return "com.telsaria.cuba.gui.components.EntityLinkField";
        }

        // Below 7.0 a mask still selects MaskedField for strings; a rows attribute selects a
        // resizable text area.
        if (propertyType == MetadataUtil.Datatype.STRING) {
            if (tag.getAttribute("mask") != null) {
                return "com.telsaria.cuba.gui.components.MaskedField";
            }
            return tag.getAttributeValue("rows") == null
                    ? "com.telsaria.cuba.gui.components.TextField" : "com.telsaria.cuba.gui.components.ResizableTextArea";
        }

        if (propertyType == MetadataUtil.Datatype.UUID) {
            return "com.telsaria.cuba.gui.components.MaskedField";
        }

        if (propertyType == MetadataUtil.Datatype.BOOLEAN) {
            return "com.telsaria.cuba.gui.components.CheckBox";
        }

        if (propertyType == MetadataUtil.Datatype.DATE
                || propertyType == MetadataUtil.Datatype.DATE_TIME) {
            return "com.telsaria.cuba.gui.components.DateField";
        }

        if (propertyType == MetadataUtil.Datatype.TIME) {
            return "com.telsaria.cuba.gui.components.TimeField";
        }

        // Numeric datatypes not matched earlier fall back to a plain text field.
        if (propertyType.isNumber()) {
            return "com.telsaria.cuba.gui.components.TextField";
        }

        return null;
    }

    /**
     * Resolves the property's field type or getter return type to a class and checks it with
     * isDeepInheritor against the FileDescriptor class; false when the property is not found or is
     * neither a field nor a method.
     */
    private boolean isFileDescriptorType(PsiClass entityClass, String property) {
        PsiMember actualProperty = MetadataUtil.getActualPropertyByPath(entityClass, property);
        if (actualProperty == null) {
            return false;
        }

        PsiType propertyType;
        if (actualProperty instanceof PsiField) {
            propertyType = ((PsiField) actualProperty).getType();
        } else if (actualProperty instanceof PsiMethod) {
            propertyType = ((PsiMethod) actualProperty).getReturnType();
        } else {
            return false;
        }

        PsiClass propertyClass = PsiUtil.resolveClassInClassTypeOnly(propertyType);

        // Check if property type is FileDescriptor
        return MetadataUtil.isDeepInheritor(propertyClass, "com.telsaria.cuba.core.entity.FileDescriptor", true);
    }

    /**
     * Table-like and tree parents look the action id up in TABLE_ACTIONS, picker fields in
     * PICKER_FIELD_ACTIONS; an unmatched id or other parent falls back to the generic Action
     * class.
     */
    private String determineActionClass(String parentTag, String attrId) {
        if (CubaWindows.TABLE_TAGS.contains(parentTag)
                || "tree".equals(parentTag)) {
            String tableActionClass = CubaWindows.TABLE_ACTIONS.get(attrId);
            if (tableActionClass != null) {
                return tableActionClass;
            }
        }

        if ("pickerField".equals(parentTag)
                || "lookupPickerField".equals(parentTag)) {
            String lookupActionClass = CubaWindows.PICKER_FIELD_ACTIONS.get(attrId);
            if (lookupActionClass != null) {
                return lookupActionClass;
            }
        }

        return "com.telsaria.cuba.gui.components.Action";
    }

    private String determineActionClassByType(String type) {
        if (StringUtils.isBlank(type)) {
            return "com.telsaria.cuba.gui.components.actions.BaseAction";
        }

        // A one-element array lets the search callback hand the class out; the callback returns
        // false to stop after the first class reported for the type.
        final PsiClass[] resultRef = new PsiClass[1];
        GlobalSearchScope scope = GlobalSearchScope.allScope(project);

        ActionTypeSearch instance = ActionTypeSearch.getInstance(project);
        instance.findActionClassByType(scope, type, o -> {
            resultRef[0] = (PsiClass) o;
            return false;
        });

        // With no class found for the type, the generic Action class is used instead of the base
        // action.
        if (resultRef[0] != null) {
            return resultRef[0].getQualifiedName();
        } else {
            return "com.telsaria.cuba.gui.components.Action";
        }
    }
}
