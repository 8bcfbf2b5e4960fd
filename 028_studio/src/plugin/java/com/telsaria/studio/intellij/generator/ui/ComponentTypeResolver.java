/*
 * Works out the Java type that a component declared in a screen XML descriptor would have as a
 * controller field, as a PSI class type built from the component library class plus an optional
 * type argument. getComponentType rejects unknown tags and content of lazy tabs, swaps in a
 * frame's own implementation class, and then looks for a type argument in a fixed order: the list
 * component's entity, the datatype, the bound property, the options datasource or container, and
 * finally a TYPE_DEFAULT token. buildComponentType, and buildOptionsFieldType for multi-option
 * tags, decide how many type arguments that value fills. getFieldType is a separate route that
 * maps a field element bound to a datasource property to a concrete field component class through
 * getFieldClassName. The resolver is obtained as a project service and keeps only the
 * project-scoped collaborators passed to its constructor.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.lang.jvm.JvmModifier;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentTypeResolver {
    private EntitySearch entitySearch;
    private JavaPsiFacade javaPsiFacade;
    /**
     * Taken from javaPsiFacade once in the constructor; every PsiType this class returns is built
     * through it.
     */
    private PsiElementFactory elementFactory;
    private WindowDescriptorService windowDescriptorService;
    private ScreenSearch screenSearch;
    private Project project;

    public ComponentTypeResolver(Project project, EntitySearch entitySearch, JavaPsiFacade javaPsiFacade, WindowDescriptorService windowDescriptorService, ScreenSearch screenSearch) {
        this.project = project;
        this.entitySearch = entitySearch;
        this.javaPsiFacade = javaPsiFacade;
        this.elementFactory = javaPsiFacade.getElementFactory();
        this.windowDescriptorService = windowDescriptorService;
        this.screenSearch = screenSearch;
    }

    /**
     * Returns the project-level service instance, so callers share one resolver per project.
     */
    public static ComponentTypeResolver getInstance(Project project) {
        return ServiceManager.getService(project, ComponentTypeResolver.class);
    }

    /**
     * Returns null for tags the component library does not know, for tags inside lazy tabs, and
     * when the component class cannot be found in the project scope; otherwise it returns a raw or
     * parameterized type.
     */
    public PsiClassType getComponentType(XmlTag component, XmlDocument xmlDocument) {
        ComponentLibrary componentLibrary = ComponentLibrary.getInstance(project);
        String tagName = component.getLocalName();
        PsiType typeParam = null;
        boolean assignmentByOptionDs = false;

        if (!componentLibrary.knownComponent(tagName)) {
            return null;
        }

        // Components inside lazy tabs get no type at all, even when the library knows their tag.
        XmlTag laztTabTag = XmlHelper.getParentLazyTab(component);
        if (laztTabTag != null) {
            //skip components inside lazy tabs
            return null;
        }

        String componentClass = componentLibrary.getComponentClass(tagName);
        // Safe to rely on only because knownComponent returned true above.
        assert componentClass != null;

        // A frame tag keeps the library class unless the frame descriptor's root declares a
        // non-blank class attribute, which then becomes the class to parameterize.
        if (CubaWindows.FRAME_TAGS.contains(tagName)) {
            String frameClassName = getFrameImplClassName(component);
            if (StringUtils.isNotBlank(frameClassName)) {
                componentClass = frameClassName;
            }
        }

        // List components use their bound entity as the type argument only on platform 6.0 and
        // later; on older platforms such a tag falls through to the generic-component branch if
        // the library marks it generic.
        if (CubaWindows.LIST_COMPONENT_TAGS.contains(tagName) && PlatformVersion.platform_6_0_plus(project)) {
            PsiClass entityClass = getListComponentClassName(component, xmlDocument);
            if (entityClass != null) {
                typeParam = elementFactory.createType(entityClass);
            }
        } else if (componentLibrary.isGenericComponent(tagName)) {
            XmlTag datasource = getComponentDataSource(component, xmlDocument, false);
            XmlTag dataContainer = getComponentDataContainer(component, xmlDocument, false);
            // A datatype or metaClass attribute takes priority over the property binding, so the
            // property path is never consulted when a datatype resolves.
            Datatype datatype = getDatatype(component);

            if (datatype != null) {
                typeParam = resolveTypeFromDatatype(datatype);
            } else if (component.getAttributeValue("property") != null) {
                String property = component.getAttributeValue("property");
                assert property != null;

                PsiClass componentDataEntityClass = null;
                PsiMember propertyMember = null;

                if (datasource != null) {
                    componentDataEntityClass = windowDescriptorService.getDatasourceEntityClass(datasource);
                }
                // The datasource's entity wins over the data container; a key-value container has
                // no entity class, so the property is looked up by name among its declared items
                // instead.
                if (componentDataEntityClass == null && dataContainer != null) {
                    if (CubaWindows.KEY_VALUE_CONTAINERS.contains(dataContainer.getName())) {
                        typeParam = findTypeFromKeyValueContainer(dataContainer, property);
                    } else {
                        componentDataEntityClass = windowDescriptorService.getDataContainerEntityClass(dataContainer);
                    }
                }
                if (componentDataEntityClass != null) {
                    // A field yields its declared type and a method its return type; any other
                    // member kind, or an unresolved path, leaves typeParam null for the fallbacks
                    // below.
                    propertyMember = MetadataUtil.getActualPropertyByPath(componentDataEntityClass, property);
                }
                if (propertyMember instanceof PsiField) {
                    PsiField propertyField = (PsiField) propertyMember;
                    typeParam = propertyField.getType();
                } else if (propertyMember instanceof PsiMethod) {
                    PsiMethod metaProperty = (PsiMethod) propertyMember;
                    typeParam = metaProperty.getReturnType();
                }
            }

            // Setting assignmentByOptionDs tells buildOptionsFieldType that typeParam is an entity
            // of the option list, not the bound property's type.
            if (typeParam == null) {
                //search entity class from datasources that sets options for component
                XmlTag ds = getComponentDataSource(component, xmlDocument, true);
                if (ds != null) {
                    PsiClass componentDataEntityClass = windowDescriptorService.getDatasourceEntityClass(ds);
                    if (componentDataEntityClass != null) {
                        assignmentByOptionDs = true;
                        typeParam = elementFactory.createType(componentDataEntityClass);
                    }
                }
            }

            if (typeParam == null) {
                XmlTag optionsVC = getComponentDataContainer(component, xmlDocument, true);
                if (optionsVC != null) {
                    PsiClass componentDataEntityClass = windowDescriptorService.getDataContainerEntityClass(optionsVC);
                    if (componentDataEntityClass != null) {
                        assignmentByOptionDs = true;
                        typeParam = elementFactory.createType(componentDataEntityClass);
                    }
                }
            }
        }

        // Applies to every branch, including non-generic components, so a class with a
        // TYPE_DEFAULT token can still be parameterized.
        if (typeParam == null) {
            typeParam = findDefaultPropertyType(componentClass);
        }

        return buildComponentType(component, componentClass, typeParam, assignmentByOptionDs);
    }

    /**
     * For example, a class with one type parameter and typeParam String gives Class<String>, while
     * a class with zero or two or more parameters comes back raw unless the tag is a multi-option
     * component.
     */
    private PsiClassType buildComponentType(XmlTag component, String componentClass, PsiType typeParam, boolean assignmentByOptionDs) {
        GlobalSearchScope scope = GlobalSearchScope.allScope(project);
        PsiClass componentPsiClass = javaPsiFacade.findClass(componentClass, scope);
        if (componentPsiClass == null) {
            return null;
        }
        if (typeParam == null) {
            return elementFactory.createType(componentPsiClass);
        } else if (CubaWindows.MULTI_OPTION_COMPONENT_TAGS.contains(component.getLocalName())) {
            return buildOptionsFieldType(component, typeParam, componentPsiClass, assignmentByOptionDs);
        } else if (componentPsiClass.getTypeParameters().length == 1) {
            return elementFactory.createType(componentPsiClass, typeParam);
        }
        return elementFactory.createType(componentPsiClass);
    }

    /**
     * Multi-option components take two type arguments, the field value type and the option item
     * type.
     */
    private PsiClassType buildOptionsFieldType(XmlTag component, PsiType typeParam, PsiClass componentPsiClass,
                                               boolean assignmentByOptionDs) {
        // if options field is multiselect then create parameterized type from passed type
        boolean multiselect = "true".equals(component.getAttributeValue("multiselect"));

        if (!assignmentByOptionDs) {
            // Here typeParam is the bound property's type. For example, Set<Role> gives
            // Component<Set<Role>, Role> when multiselect is "true" and Component<Role, Role>
            // otherwise.
            if (typeParam instanceof PsiClassType) {
                PsiType[] typeParameters = ((PsiClassType) typeParam).getParameters();
                // Property types with no argument or several, such as a raw List or a Map<K, V>,
                // cannot supply the item type, so the raw class is returned.
                if (typeParameters.length != 1) {
                    return elementFactory.createType(componentPsiClass);
                }
                PsiType typeArg = typeParameters[0];
                PsiType parameterType = multiselect ? typeParam : typeArg;
                return elementFactory.createType(componentPsiClass, parameterType, typeArg);
            } else {
                return elementFactory.createType(componentPsiClass);
            }
        } else {
            // Here typeParam is the options entity, e.g. Role, which gives Component<Set<Role>,
            // Role> for multiselect and Component<Role, Role> otherwise.
            PsiType fieldType;
            if (multiselect) {
                PsiClass setClass = javaPsiFacade.findClass("java.util.Set", GlobalSearchScope.allScope(project));
                // java.util.Set is expected to resolve in the all-project scope; the assert is the
                // only guard before it is used as a type argument.
                assert setClass != null;
                fieldType = elementFactory.createType(setClass, typeParam);
            } else {
                fieldType = typeParam;
            }
            return elementFactory.createType(componentPsiClass, fieldType, typeParam);
        }
    }

    @Nullable
    private String getFrameImplClassName(XmlTag component) {
        // Each step can fail, and each failure yields null, so the caller keeps the library class;
        // a root without a class attribute has the same effect.
        XmlFile frameXml = screenSearch.findFrameDescriptor(component);
        if (frameXml == null) {
            return null;
        }

        XmlDocument document = frameXml.getDocument();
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
    private PsiClass getListComponentClassName(XmlTag component, XmlDocument xmlDocument) {
        // The cast assumes the descriptor document lives in an XML file, which the datasource and
        // container lookups below need.
        XmlFile xmlFile = (XmlFile) xmlDocument.getContainingFile();
        return findEntityClassForListComponent(component, xmlFile);
    }

    @Nullable
    private PsiClass findEntityClassForListComponent(XmlTag component, XmlFile xmlFile) {
        String attrValue = null;
        String componentName = component.getLocalName();

        // The switch finds a datasource name; if none is found, the data container, then the
        // options container, then metaClass are tried in that order.
        switch (componentName) {
            case "dataGrid":
            case "treeDataGrid": {
                attrValue = component.getAttributeValue("datasource");
                break;
            }

            case "twinColumn":
            case "optionsGroup":
            case "tokenList": {
                attrValue = component.getAttributeValue("datasource");

                // A tokenList with no datasource falls back to its lookup sub-tag's options
                // datasource before the component's own optionsDatasource.
                if (attrValue == null && "tokenList".equals(componentName)) {
                    XmlTag lookupTag = component.findFirstSubTag("lookup");
                    if (lookupTag != null) {
                        attrValue = lookupTag.getAttributeValue("optionsDatasource");
                    }
                }
                if (attrValue == null) {
                    attrValue = component.getAttributeValue("optionsDatasource");
                }
                break;
            }

            default: {
                // Other list components take the datasource of the first rows or treechildren
                // child; the break leaves only the loop, and default is the last case.
                for (XmlTag xmlTag : component.getSubTags()) {
                    String tagName = xmlTag.getName();
                    if ("rows".equals(tagName) || "treechildren".equals(tagName)) {
                        attrValue = xmlTag.getAttributeValue("datasource");
                        break;
                    }
                }
            }
        }

        // Once a datasource name is found its entity is returned directly, even if it resolves to
        // null, and no container or metaClass fallback is tried.
        if (attrValue != null) {
            return windowDescriptorService.getDatasourceEntityClass(xmlFile, attrValue);
        } else {
            attrValue = component.getAttributeValue("dataContainer");
            if (attrValue != null) {
                PsiClass dataEntityClass = windowDescriptorService.getDataContainerEntityClass(xmlFile, attrValue);

                // For option components bound to a property, the component type follows the
                // property's class rather than the container entity, e.g. a Customer container
                // with property "status" gives the status property's class.
                if (dataEntityClass != null && CubaWindows.OPTION_COMPONENT_TAGS.contains(componentName)) {
                    String property = component.getAttributeValue("property");
                    if (property != null) {
                        PsiMember propertyMember = MetadataUtil.getActualProperty(dataEntityClass, property);
                        // An unknown property yields null instead of the container entity, while a
                        // property whose type name cannot be read falls through to return the
                        // container entity.
                        if (propertyMember == null) {
                            return null;
                        }
                        String propertyType = MetadataUtil.getPropertyTypeName(propertyMember);
                        if (propertyType != null) {
                            return javaPsiFacade.findClass(propertyType, GlobalSearchScope.allScope(project));
                        }
                    }
                }

                return dataEntityClass;
            } else {
                // Without a data container, only option components may use an options container,
                // again checked on the tokenList lookup sub-tag as a fallback.
                if (CubaWindows.OPTION_COMPONENT_TAGS.contains(componentName)) {
                    attrValue = component.getAttributeValue("optionsContainer");

                    if (attrValue == null && "tokenList".equals(componentName)) {
                        XmlTag lookupTag = component.findFirstSubTag("lookup");
                        if (lookupTag != null) {
                            attrValue = lookupTag.getAttributeValue("optionsContainer");
                        }
                    }

                    if (attrValue != null) {
                        return windowDescriptorService.getDataContainerEntityClass(xmlFile, attrValue);
                    }
                }

                // metaClass is the last resort and resolves the entity by name through entity
                // search.
                String metaClass = component.getAttributeValue("metaClass");
                if (metaClass != null) {
                    return entitySearch.find(metaClass);
                }
            }
        }

        return null;
    }

    @Nullable
    private XmlTag getComponentDataSource(XmlTag component, XmlDocument xmlDocument, boolean options) {
        String datasourceName = options ? component.getAttributeValue("optionsDatasource") : component.getAttributeValue("datasource");
        if (datasourceName != null) {
            return windowDescriptorService.findDatasource((XmlFile) xmlDocument.getContainingFile(), datasourceName);
        }
        return null;
    }

    @Nullable
    private XmlTag getComponentDataContainer(XmlTag component, XmlDocument xmlDocument, boolean options) {
        String dataContainerName = options ? component.getAttributeValue("optionsContainer") : component.getAttributeValue("dataContainer");
        if (dataContainerName != null) {
            return windowDescriptorService.findDataContainer((XmlFile) xmlDocument.getContainingFile(), dataContainerName);
        }
        // Options containers are never inherited from a parent form.
        if (options) {
            return null;
        }

        // if data container is not declared explicitly then consider that it is inherited from parent form
        if (component.getAttributeValue("property") == null) {
            return null;
        }
        XmlTag parentTag = component.getParentTag();
        if (parentTag == null) {
            return null;
        }
        // Only one intermediate column level is skipped; deeper nesting or any other parent yields
        // null.
        if ("column".equals(parentTag.getName())) {
            parentTag = parentTag.getParentTag();
        }
        if (parentTag == null || !"form".equals(parentTag.getName())) {
            return null;
        }
        if (parentTag.getAttributeValue("dataContainer") == null) {
            return null;
        }

        return windowDescriptorService.findDataContainer((XmlFile) xmlDocument.getContainingFile(), parentTag.getAttributeValue("dataContainer"));
    }

    /**
     * Only on platform 7.0 and later, this returns X when the component class C has exactly one
     * type parameter and a static TYPE_DEFAULT field, own or inherited, declared as
     * TypeToken<C<X>>. For example, TypeToken<TextField<String>> gives String.
     */
    private PsiType findDefaultPropertyType(String fqn) {
        if (!PlatformVersion.platform_7_0_plus(project)) {
            return null;
        }

        PsiClass viewEntityClass = javaPsiFacade.findClass(fqn, GlobalSearchScope.allScope(project));
        if (viewEntityClass == null) {
            return null;
        }
        if (viewEntityClass.getTypeParameters().length != 1) {
            return null;
        }

        PsiField defaultProp = viewEntityClass.findFieldByName("TYPE_DEFAULT", true);

        //noinspection UnstableApiUsage
        if (defaultProp == null || !defaultProp.hasModifier(JvmModifier.STATIC)) {
            return null;
        }

        PsiType psiType = defaultProp.getType();
        if (!(psiType instanceof PsiClassType)) {
            return null;
        }

        PsiClass typeTokenClass = ((PsiClassType) psiType).resolve();
        // The field must be declared as Guava's TypeToken with exactly one type argument, both on
        // the class and in the field's declared type.
        if (typeTokenClass == null || !Objects.equals(typeTokenClass.getQualifiedName(), "com.google.common.reflect.TypeToken") || typeTokenClass.getTypeParameters().length != 1 || ((PsiClassType) psiType).getParameters().length != 1) {
            return null;
        }

        PsiType typeTokenTypeArg = ((PsiClassType) psiType).getParameters()[0];
        if (!(typeTokenTypeArg instanceof PsiClassType)) {
            return null;
        }
        // The token must wrap the component class itself; a subclass or other class there is
        // ignored.
        if (!viewEntityClass.equals(((PsiClassType) typeTokenTypeArg).resolve())) {
            return null;
        }

        // The substitutor maps C's single type parameter to the argument written in the token,
        // which is the default value type.
        PsiSubstitutor substitutor = ((PsiClassType) typeTokenTypeArg).resolveGenerics().getSubstitutor();

        PsiType result = substitutor.substitute(viewEntityClass.getTypeParameters()[0]);
        // A result with unresolved parts is dropped, so the caller uses a raw type rather than a
        // broken parameterization.
        if (result == null || PsiTypesUtil.hasUnresolvedComponents(result)) {
            return null;
        }

        return result;
    }

    @Nullable
    private Datatype getDatatype(XmlTag component) {
        String datatypeName = component.getAttributeValue("datatype");
        if (datatypeName != null) {
            Datatype result = BasicDatatype.getByName(datatypeName);
            if (result == null) {
                result = DatatypeManager.getInstance(project).findCustomDatatypeByName(datatypeName);
            }

            return result;
        }
        String metaClass = component.getAttributeValue("metaClass");
        if (metaClass != null) {
            return StudioProject.getInstance(project).getEntityByName(metaClass);
        }
        return null;
    }

    @Nullable
    private PsiType findTypeFromKeyValueContainer(XmlTag keyValueContainer, String itemName) {
        XmlTag properties = keyValueContainer.findFirstSubTag("properties");
        if (properties != null) {
            for (XmlTag itemTag : properties.findSubTags("property")) {
                if (itemName.equals(itemTag.getAttributeValue("name"))) {
                    String itemTypeFqn = null;
                    Datatype datatype = getDatatype(itemTag);
                    if (datatype != null) {
                        itemTypeFqn = datatype.getFqn();
                    }
                    if (itemTypeFqn == null) {
                        itemTypeFqn = itemTag.getAttributeValue("class");
                    }
                    if (itemTypeFqn != null) {
                        return elementFactory.createTypeByFQClassName(itemTypeFqn, GlobalSearchScope.allScope(project));
                    }
                    break;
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
     * The component's own non-blank datasource attribute overrides the datasourceName passed in.
     * The result is the field component class, parameterized on platform 7.0 and later by the
     * boxed property type when that class is generic, e.g. an int property gives
     * TextField<Integer>.
     */
    public PsiType getFieldType(XmlTag component, XmlDocument xmlDocument, String datasourceName) {
        XmlFile xmlFile = (XmlFile) xmlDocument.getContainingFile();
        if (xmlFile == null) {
            return null;
        }

        String fieldExpr = CubaWindows.getFieldIdOrPropertyValue(component);
        if (StringUtils.isBlank(fieldExpr)) {
            return null;
        }

        String componentDatasource = component.getAttributeValue("datasource");
        String ds = StringUtils.isNotBlank(componentDatasource) ? componentDatasource : datasourceName;
        if (ds == null) {
            return null;
        }
        PsiClass entityClass = windowDescriptorService.getDatasourceEntityClass(xmlFile, ds);
        if (entityClass == null) {
            return null;
        }
        // If entity search reports a replacing class, the property and its datatype are resolved
        // against that class instead.
        PsiClass replacingByViewClass = entitySearch.findReplacingClass(entityClass);
        if (replacingByViewClass != null) {
            entityClass = replacingByViewClass;
        }

        String fieldClass = getFieldClassName(entityClass, fieldExpr, component);
        if (fieldClass == null) {
            return null;
        }

        PsiClass fieldClassElement = javaPsiFacade.findClass(fieldClass, GlobalSearchScope.allScope(project));
        if (fieldClassElement == null) {
            return null;
        }

        if (PlatformVersion.platform_7_0_plus(project) && isGeneric(fieldClass)) {
            PsiMember propertyMember = MetadataUtil.getActualPropertyByPath(entityClass, fieldExpr);
            String propertyType = MetadataUtil.getPropertyTypeName(propertyMember);
            // Boxing lets primitive property types such as int serve as type arguments; a null
            // type name stays null and leaves the raw class.
            propertyType = PsiTypesUtil.boxIfPossible(propertyType);
            if (propertyType != null) {
                PsiType genericType = elementFactory.createTypeFromText(propertyType, fieldClassElement);
                return elementFactory.createType(fieldClassElement, genericType);
            }
        }

        return elementFactory.createType(fieldClassElement);
    }

    /**
     * Counts as generic when the class declares any type parameters, although getFieldType
     * supplies exactly one argument.
     */
    private boolean isGeneric(String fieldClass) {
        PsiClass fieldClassElement = javaPsiFacade.findClass(fieldClass, GlobalSearchScope.allScope(project));
        return fieldClassElement != null && fieldClassElement.getTypeParameters().length != 0;
    }

    @Nullable
    private String getFieldClassName(PsiClass entityClass, String fieldExpr, XmlTag fieldElement) {
        if ("true".equals(fieldElement.getAttributeValue("custom"))) {
            return null;
        }

        MetadataUtil.Datatype datatype = MetadataUtil.getDatatype(entityClass, fieldExpr);

        if (datatype == null) {
            return null;
        }
        if (datatype == MetadataUtil.Datatype.ENUM) {
            return "com.telsaria.cuba.gui.components.LookupField";
        }
        if (datatype == MetadataUtil.Datatype.CLASS) {
            // A reference with link="true" becomes an entity link even when it points at a file
            // descriptor.
            if ("true".equalsIgnoreCase(fieldElement.getAttributeValue("link"))) {
                return "com.telsaria.cuba.gui.components.EntityLinkField";
            } else if (isFileDescriptorType(entityClass, fieldExpr)) {
                return "com.telsaria.cuba.gui.components.FileUploadField";
            } else {
                // A reference with an options datasource becomes a lookup picker; without one it
                // becomes a plain picker.
                return fieldElement.getAttributeValue("optionsDatasource") == null ?
                        "com.telsaria.cuba.gui.components.PickerField" :
                        "com.telsaria.cuba.gui.components.LookupPickerField";
            }
        }

        // On 7.0 and later a mask outranks link and datatype, e.g. a DATE property with a mask
        // gives MaskedField; before 7.0 a mask only counts for STRING.
        if (PlatformVersion.platform_7_0_plus(project) && fieldElement.getAttribute("mask") != null) {
            return "com.telsaria.cuba.gui.components.MaskedField";
        }

        if ("true".equalsIgnoreCase(fieldElement.getAttributeValue("link"))) {
            return "com.telsaria.cuba.gui.components.EntityLinkField";
        }
        if (datatype == MetadataUtil.Datatype.STRING) {
            if (fieldElement.getAttribute("mask") != null) {
                return "com.telsaria.cuba.gui.components.MaskedField";
            }
            // A rows attribute of any value switches a string field to a resizable text area.
            return fieldElement.getAttributeValue("rows") == null ? "com.telsaria.cuba.gui.components.TextField" :
                    "com.telsaria.cuba.gui.components.ResizableTextArea";
        }
        if (datatype == MetadataUtil.Datatype.UUID) {
            return "com.telsaria.cuba.gui.components.MaskedField";
        }
        if (datatype == MetadataUtil.Datatype.BOOLEAN) {
            return "com.telsaria.cuba.gui.components.CheckBox";
        }
        if (datatype == MetadataUtil.Datatype.DATE || datatype == MetadataUtil.Datatype.DATE_TIME) {
            return "com.telsaria.cuba.gui.components.DateField";
        }
        if (datatype == MetadataUtil.Datatype.TIME) {
            return "com.telsaria.cuba.gui.components.TimeField";
        }
        if (datatype.isNumber()) {
            return "com.telsaria.cuba.gui.components.TextField";
        }
        return null;
    }

    /**
     * Resolves the property by path and takes a field's declared type or a method's return type;
     * for a primitive type, resolveClassInClassTypeOnly gives a null class, which is passed to
     * isDeepInheritor as is.
     */
    private boolean isFileDescriptorType(PsiClass entityClass, String fieldExpr) {
        PsiMember propertyMember = MetadataUtil.getActualPropertyByPath(entityClass, fieldExpr);
        if (propertyMember == null) {
            return false;
        }

        PsiType propertyType;
        if (propertyMember instanceof PsiField) {
            PsiField propertyField = (PsiField) propertyMember;
            propertyType = propertyField.getType();
        } else if (propertyMember instanceof PsiMethod) {
            PsiMethod metaProperty = (PsiMethod) propertyMember;
            propertyType = metaProperty.getReturnType();
        } else {
            return false;
        }

        PsiClass propertyClass = PsiUtil.resolveClassInClassTypeOnly(propertyType);
        return MetadataUtil.isDeepInheritor(propertyClass, "com.telsaria.cuba.core.entity.FileDescriptor", true);
    }

}
