/*
 * Holds the tag, attribute, namespace and class names used to read screen XML descriptors and
 * their Java controllers, plus the static checks built on them. Lookup maps filled in the static
 * initializer turn descriptor tag names, such as data containers, loaders, datasources and
 * standard actions, into fully qualified class names. Predicates sort XML files by root namespace
 * or raw text, sort controller classes by inheritance and annotations through MetadataUtil, and
 * test whether a controller method's modifiers, return type and parameters fit a given handler
 * role. One check walks a whole descriptor with a private tag processor that records unknown
 * themes or message keys. Another climbs a controller's superclass chain to find the single type
 * argument that names its entity.
 */
package com.telsaria.studio.backend.metadata;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.lang.jvm.types.JvmReferenceType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.StackOverflowPreventedException;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every field, method and the nested processor are static, so callers use the class directly and
 * no instance state is shared between calls.
 */
public class CubaWindows {

	/**
	 * Tag visitor handed to the XML walk in containsInvalidThemesOrAssigned; it sets a flag when a
	 * theme or assign tag points at something SearchHelper cannot find.
	 */
	private static class InvalidPsiElementProcessor implements PsiElementProcessor<XmlTag> {
        private final SearchHelper searchHelper;
        /**
         * Starts false and is never reset, so a new processor is needed for each walk; once set it
         * stays true for the rest of that walk.
         */
        boolean invalid = false;

        public InvalidPsiElementProcessor(SearchHelper searchHelper) {
            this.searchHelper = searchHelper;
        }

        @Override
        public boolean execute(@NotNull XmlTag xmlTag) {
            // getName returns the name as written, with any namespace prefix, so only unprefixed
            // theme and assign tags are checked.
            String xmlTagName = xmlTag.getName();
            if ("theme".equals(xmlTagName)) {
                // The tag's text content is taken as the theme name, for example a theme tag whose
                // body is myTheme is looked up by that name.
                if (!searchHelper.existsAnyThemeByName(xmlTag.getValue().getText())) {
                    invalid = true;
                }
                // Returning true keeps the walk going after a miss, so every tag in the file is
                // visited and the result is simply whether any lookup failed.
                return true;
            } else if ("assign".equals(xmlTagName)) {
                // For an assign tag the value attribute is looked up as a message key; the name
                // attribute plays no part in the check.
                if (!searchHelper.existsAnyMessageByKey(xmlTag.getAttributeValue("value"))) {
                    invalid = true;
                }
                return true;
            }
            return true;
        }

        public boolean isInvalid() {
            return invalid;
        }
    }
    /**
     * Same text as ID_ATTR; either constant can be used to read the id attribute.
     */
    public static final String TAG_ID = "id";
    public static final String NUMBER_FORMATTER = "com.telsaria.cuba.gui.components.formatters.NumberFormatter";
    public static final String DATE_FORMATTER = "com.telsaria.cuba.gui.components.formatters.DateFormatter";
    public static final String WINDOW_EXTENDS = "extends";
    public static final String GRID_TAG = "grid";
    public static final String COLUMNS_TAG = "columns";
    public static final String COLUMNS_COUNT = "count";
    public static final String ROWS_TAG = "rows";
    public static final String ROWS_ROW = "row";
    public static final String OLD_NAMESPACE = "http://www.telsaria.com/schema/cuba/gui/window.xsd";
    public static final String OLD_NAMESPACE_2 = "http://schemas.telsaria.com/cuba/window.xsd";
    public static final String FRAGMENT_NAMESPACE = "http://schemas.telsaria.com/cuba/screen/fragment.xsd";
    public static final String WINDOW_NAMESPACE = "http://schemas.telsaria.com/cuba/screen/window.xsd";
    public static final String COMPOSITE_COMPONENT_NAMESPACE = "http://schemas.telsaria.com/cuba/screen/composite.xsd";
    public static final String COMPOSITE_COMPONENT_XSD_NAMESPACE = "http://schemas.telsaria.com/cuba/components.xsd";
    public static final String MAIN_SCREEN_EXT = "/com/telsaria/cuba/web/app/main/main-screen.xml";
    public static final String MAIN_WINDOW_XMLNS = "http://schemas.telsaria.com/cuba/mainwindow.xsd";

    //Old XMLS
    public static final Map<String, String> DATASOURCE_CLASSES;
    /**
     * These lookup maps are declared without a value and filled in the static initializer at the
     * end of the class, which runs before any static method can be called.
     */
    public static final Map<String, String> DATA_CONTAINER_CLASSES;
    public static final Map<String, String> NESTED_DATA_CONTAINER_CLASSES;
    public static final Map<String, String> DATA_LOADER_CLASSES;

    /**
     * Names the two data container tags that hold key-value data rather than entities; both also
     * appear as keys in DATA_CONTAINER_CLASSES and DATA_LOADER_CLASSES.
     */
    public static final Set<String> KEY_VALUE_CONTAINERS = Sets.newHashSet("keyValueInstance", "keyValueCollection");

    public static final String GUI_DATASOURCE = "com.telsaria.cuba.gui.data.Datasource";
    public static final String GUI_INSTANCE_CONTAINER = "com.telsaria.cuba.gui.model.InstanceContainer";
    public static final String GUI_COMPONENT ="com.telsaria.cuba.gui.components.Component";
    public static final String GUI_ACTION ="com.telsaria.cuba.gui.components.Action";
    public static final String GUI_TIMER ="com.telsaria.cuba.gui.components.Timer";
    public static final String GUI_PLAIN_TEXT = "com.telsaria.cuba.gui.components.Table.PlainTextCell";
    public static final String ENTITY_LINK_FIELD = "com.telsaria.cuba.gui.components.EntityLinkField";
    public static final String DATA_LOADER_FQN = "com.telsaria.cuba.gui.model.DataLoader";
    public static final String FACET_FQN = "com.telsaria.cuba.gui.components.Facet";

    /**
     * Table-like component tags; unlike LIST_COMPONENT_TAGS this set leaves out tree and the
     * option-style tags.
     */
    public static final Set<String> TABLE_TAGS = Sets.newHashSet("table", "groupTable", "treeTable", "dataGrid",
            "treeDataGrid");
    public static final String DATA_GRID_TAG = "dataGrid";
    public static final String TREE_DATA_GRID_TAG = "treeDataGrid";
    public static final String PIVOT_TABLE_TAG = "pivotTable";
    public static final String OPTIONS_LIST_TAG = "optionsList";
    public static final String OPTIONS_GROUP_TAG = "optionsGroup";
    public static final String TOKEN_LIST = "tokenList";
    public static final String TWIN_COLUMN = "twinColumn";
    public static final String CHECK_BOX_GROUP = "checkBoxGroup";

    /**
     * Overlaps OPTION_COMPONENT_TAGS in tokenList, twinColumn and checkBoxGroup, so a tag can be
     * in both sets and a check against one does not exclude the other.
     */
    public static final Set<String> LIST_COMPONENT_TAGS = Sets.newHashSet("table", "groupTable", "treeTable",
            "tree", "dataGrid", "treeDataGrid", TOKEN_LIST, TWIN_COLUMN, CHECK_BOX_GROUP);
    public static final Set<String> MULTI_OPTION_COMPONENT_TAGS = Sets.newHashSet(OPTIONS_LIST_TAG, OPTIONS_GROUP_TAG);
    public static final Set<String> OPTION_COMPONENT_TAGS = Sets.newHashSet(CHECK_BOX_GROUP, TWIN_COLUMN, TOKEN_LIST);
    public static final String TREECHILDREN_TAG = "treechildren";

    public static final Map<String, String> TABLE_ACTIONS;
    public static final Map<String, String> PICKER_FIELD_ACTIONS;

    public static final String MASK_ATTR = "mask";
    public static final String CUSTOM_ATTR = "custom";
    public static final String GROUP_TAG = "group";
    public static final String SEARCH_PICKER_FIELD_TAG = "searchPickerField";
    public static final String SUGGESTION_PICKER_FIELD_TAG = "suggestionPickerField";

    public static final String SEARCH_FIELD_TAG = "searchField";
    public static final String SUGGESTION_FIELD_TAG = "suggestionField";
    public static final String BUTTONS_PANEL_TAG = "buttonsPanel";
    public static final String CAPTION_ATTR = "caption";

    public static final String FACETS_TAG = "facets";
    public static final String VALIDATOR_CLASS ="class";

    /**
     * Simple class names filled in the static initializer; isListComponentTypeClass prefixes each
     * with the components package before comparing.
     */
    public static final String[] LIST_COMPONENT_CLASSES;
    public static final String SINGLE_DATASOURCE_TAG = "datasource";
    public static final String INSTANCE_DATA_CONTAINER_TAG = "instance";
    public static final String COLLECTION_DATA_CONTAINER_TAG = "collection";

    public static final Set<String> EXPANDABLE_TAGS = new HashSet<>(Arrays.asList("hbox", "vbox", "layout"));

    public static final List<String> PICKER_FIELDS = Arrays.asList("pickerField", "lookupPickerField",
            SEARCH_PICKER_FIELD_TAG, SUGGESTION_PICKER_FIELD_TAG);

    public static final String WINDOW_TAG = "window";
    public static final String FRAGMENT_TAG = "fragment";
    public static final String IFRAME_TAG = "iframe";
    public static final String FRAME_TAG = "frame";
    public static final List<String> FRAME_TAGS = Arrays.asList(IFRAME_TAG, FRAME_TAG, FRAGMENT_TAG);

    public static final String LAYOUT_TAG = "layout";
    public static final String CSS_LAYOUT_TAG = "cssLayout";

    public static final String WORK_AREA_TAG = "workArea";
    public static final String TIMERS_TAG ="timers";
    public static final String COLUMN_TAG ="column";

    /**
     * Same text as COLUMN_TAG and FORM_COLUMN_TAG, so comparing a tag name with any one of them
     * matches all three; only the surrounding tags tell them apart.
     */
    public static final String FIELD_GROUP_COLUMN_TAG ="column";
    public static final String FIELD_GROUP_TAG = "fieldGroup";
    public static final String FIELD_TAG = "field";
    public static final String CALENDAR_TAG = "calendar";
    public static final String DS_CONTEXT_TAG = "dsContext";
    public static final String DATA_TAG = "data";
    public static final String ACTIONS_TAG = "actions";
    public static final String ACTION_TAG = "action";
    public static final String LOADER_TAG = "loader";
    public static final String ACTION_ATTR = "action";
    public static final String VIEW_ATTR = "view";
    public static final String VIEW_TAG = "view";
    public static final String TAB_TAG = "tab";
    public static final String TAB_SHEET_TAG = "tabSheet";
    public static final String ACCORDION_TAG = "accordion";
    public static final String LAZY_ATTR = "lazy";
    public static final String APPLY_TO_ATTR = "applyTo";
    public static final String FOR_ATTR = "for";
    public static final String FILTER_TAG = "filter";
    public static final String BULK_EDITOR_TAG = "bulkEditor";
    public static final String RELATED_ENTITIES_TAG = "relatedEntities";

    /* IFRAME attributes */
    public static final String IFRAME_SRC = "src";
    public static final String IFRAME_SCREEN = "screen";

    /* Window attributes */
    public static final String WINDOW_FOCUS_COMPONENT = "focusComponent";
    public static final String WINDOW_LOOKUP_COMPONENT = "lookupComponent";
    public static final String WINDOW_MESSAGES_PACK = "messagesPack";

    public static final String DATASOURCE_ATTR = "datasource";
    public static final String OPTIONS_DATASOURCE_ATTR = "optionsDatasource";

    public static final String DATA_CONTAINER_ATTR = "dataContainer";
    public static final String DATA_LOADER_ATTR = "dataLoader";
    public static final String OPTIONS_DATA_CONTAINER_ATTR = "optionsContainer";

    public static final String PROPERTY_ATTR = "property";

    public static final String START_DATE_PROPERTY_ATTR = "startDateProperty";
    public static final String END_DATE_PROPERTY_ATTR = "endDateProperty";

    public static final String HIERARCHY_PROPERTY_ATTR = "hierarchyProperty";

    public static final String PROPERTIES_ATTR = "properties";
    public static final String HIDDEN_PROPERTIES_ATTR = "hiddenProperties";

    public static final String AGGREGATION_PROPERTIES_ATTR = "aggregationProperties";

    public static final String CAPTION_PROPERTY_ATTR ="captionProperty";
    /**
     * DATASOURCE_CLASS, WINDOW_CLASS_ATTR and VALIDATOR_CLASS all hold "class"; they differ only
     * in which tag they are read from.
     */
    public static final String DATASOURCE_CLASS = "class";
    public static final String WINDOW_CLASS_ATTR = "class";
    public static final String INVOKE_ATTR = "invoke";
    public static final String ID_ATTR = "id";
    public static final String EXPAND_ATTR = "expand";
    public static final String METACLASS_ATTR = "metaClass";
    public static final String LOOKUP_SCREEN_ATTR = "lookupScreen";
    public static final String GUI_COMPONENTS_PACKAGE = "com.telsaria.cuba.gui.components";
    public static final String ONTIMER_ATTR = "onTimer";

    public static final String TYPE_ATTR = "type";
    public static final String OPTIONS_ENUM_ATTR = "optionsEnum";
    public static final String ASSIGN_TAG = "assign";
    public static final String ASSIGN_NAME_ATTR = "name";
    public static final String ASSIGN_VALUE_ATTR = "value";
    public static final String ACCESS_CONTROL_TAG = "accessControl";
    public static final String TOKEN_LIST_LOOKUP = "lookup";
    public static final String PICKER_FIELD = "pickerField";

    public static final String ORIENTATION_ATTR ="orientation";
    public static final String ORIENTATION_HORIZONTAL = "horizontal";
    public static final String TIMER_TAG = "timer";
    public static final String QUERY_TAG ="query";
    public static final String CONDITION_TAG = "c";
    public static final String VALIDATOR_TAG = "validator";
    public static final String FORMATTER_TAG = "formatter";
    public static final String POPUP_BTN_TAG = "popupButton";

    //Old Classes
    public static final String ABSTRACT_WINDOW = "com.telsaria.cuba.gui.components.AbstractWindow";
    public static final String ABSTRACT_EDITOR = "com.telsaria.cuba.gui.components.AbstractEditor";
    public static final String ABSTRACT_LOOKUP = "com.telsaria.cuba.gui.components.AbstractLookup";
    public static final String ABSTRACT_FRAME = "com.telsaria.cuba.gui.components.AbstractFrame";
    public static final String IFRAME = "com.telsaria.cuba.gui.components.IFrame";
    public static final String FRAME = "com.telsaria.cuba.gui.components.Frame";

    //new Classes
    public static final String SCREEN_FRAGMENT = "com.telsaria.cuba.gui.screen.ScreenFragment";
    public static final String FRAME_OWNER = "com.telsaria.cuba.gui.screen.FrameOwner";
    public static final String SCREEN = "com.telsaria.cuba.gui.screen.Screen";
    public static final String LEGACY_FRAME = "com.telsaria.cuba.gui.screen.compatibility.LegacyFrame";
    public static final String STANDARD_EDITOR = "com.telsaria.cuba.gui.screen.StandardEditor";
    public static final String STANDARD_LOOKUP = "com.telsaria.cuba.gui.screen.StandardLookup";

    public static final String MAIN_SCREEN = "com.telsaria.cuba.web.app.main.MainScreen";
    public static final String LOGIN_SCREEN = "com.telsaria.cuba.web.app.login.LoginScreen";

    public static final String LINK_INVOKE_ATTR = "linkInvoke";
    public static final String LINK_SCREEN_ATTR = "linkScreen";
    public static final String LINK_ATTR = "link";
    public static final String GENERATOR_ATTR = "generator";

    public static final String NAME_ATTR = "name";

    private static final String XSD_NAME = "window";
    /**
     * Built by CubaConstants from the "window" XSD name and used three ways: full match in
     * isWindowNamespace and extractPlatformVersion, and a search anywhere in the text in
     * looksLikeNewDescriptorFile.
     */
    public static final Pattern NAMESPACE_PATTERN = CubaConstants.getNamespacePattern(XSD_NAME);

    public static final String FORM_TAG = "form";
    public static final String FORM_COLUMN_TAG = "column";

    public static final String DYNAMIC_ATTRIBUTES_PANEL_TAG = "dynamicAttributesPanel";

    public static final String EXTEND_AN_EXISTING_SCREEN = "Extend an existing screen";

    public static final String REFRESH_TAG = "refresh";
    public static final String LOADER_ATTR = "loader";
    public static final String ON_FRAGMENT_EVENT = "onFragmentEvent";
    public static final String ON_SCREEN_EVENT = "onScreenEvent";
    public static final String ON_CONTAINER_ITEM_CHANGED = "onContainerItemChanged";
    public static final String ON_COMPONENT_VALUE_CHANGED = "onComponentValueChanged";

    /**
     * Null gives false before the pattern is touched; otherwise the namespace must equal one of
     * three fixed names or match NAMESPACE_PATTERN as a whole string.
     */
    public static boolean isWindowNamespace(@Nullable String namespace) {
        return namespace != null && (OLD_NAMESPACE.equals(namespace) || NAMESPACE_PATTERN.matcher(namespace).matches()
                || FRAGMENT_NAMESPACE.equals(namespace) || WINDOW_NAMESPACE.equals(namespace));
    }

    /**
     * Takes any PSI element; a call with a static type of XmlFile picks the more specific overload
     * below instead, which gives the same answer.
     */
    public static boolean isWindowDescriptor(PsiElement file){
        return CubaWindows.isWindowNamespace(XmlHelper.getNamespace(file));
    }

    /**
     * Exact match against one namespace; a null namespace from XmlHelper gives false because
     * equals is called on the constant.
     */
    public static boolean isCompositeComponentsDescriptor(PsiElement file) {
        return COMPOSITE_COMPONENT_NAMESPACE.equals(XmlHelper.getNamespace(file));
    }

    public static boolean isWindowDescriptor(XmlFile file) {
        String namespace = XmlHelper.getNamespace(file);
        return namespace != null && CubaWindows.isWindowNamespace(namespace);
    }

    /**
     * Answers true when at least one theme tag names an unknown theme or one assign tag names an
     * unknown message key anywhere in the file.
     */
    public static boolean containsInvalidThemesOrAssigned(@NotNull XmlFile xmlFile) {
        // An explicit null check so a null file fails with an IllegalArgumentException naming the
        // parameter and method, instead of failing deeper inside the walk.
        if (xmlFile == null) reportNullArgument(0);
        // The SearchHelper comes from the file's own project, so lookups only see themes and
        // messages known to that project.
        InvalidPsiElementProcessor processor = new InvalidPsiElementProcessor(SearchHelper.getInstance(xmlFile.getProject()));
        // Elements that are not tags return true so they never stop the walk; tags are passed to
        // the processor, which itself always returns true.
        XmlUtil.processXmlElements(xmlFile, element -> !(element instanceof XmlTag) || processor.execute((XmlTag) element), true);
        // Read only after processXmlElements has returned, so the flag reflects every visited tag.
        return processor.isInvalid();
    }

    /**
     * Narrower than isWindowNamespace: only the fragment and window namespaces count, so older or
     * pattern-matched descriptor namespaces give false, as does null.
     */
    public static boolean isUiControllerDescriptor(XmlElement file) {
        String namespace = XmlHelper.getNamespace(file);
        return FRAGMENT_NAMESPACE.equals(namespace) || WINDOW_NAMESPACE.equals(namespace);
    }

    /**
     * Decided by tag name alone, prefix included, against the keys of DATASOURCE_CLASSES; the
     * parent tag is not checked.
     */
    public static boolean isDatasourceTag(XmlTag xmlTag){
        String name = xmlTag.getName();
        return DATASOURCE_CLASSES.containsKey(name);
    }

    public static boolean isDataContainerTag(XmlTag xmlTag) {
        String name = xmlTag.getName();
        return DATA_CONTAINER_CLASSES.containsKey(name);
    }

    /**
     * A loader tag counts only when it sits directly inside a data container tag such as instance
     * or collection.
     */
    public static boolean isDataLoaderTag(XmlTag xmlTag) {
        // getLocalName drops any namespace prefix, so a prefixed loader tag still passes this
        // step, while the parent check below compares its full name.
        if (!LOADER_TAG.equals(xmlTag.getLocalName())) {
            return false;
        }
        XmlTag parentTag = xmlTag.getParentTag();
        if (parentTag == null) {
            return false;
        }

        return CubaWindows.isDataContainerTag(parentTag);
    }

    /**
     * A class carrying the UiDescriptor annotation is never legacy, even when it inherits from the
     * old Frame interface; otherwise Frame inheritance decides.
     */
    public static boolean isLegacyScreenController(PsiClass psiClass) {
        if (psiClass.getAnnotation("com.telsaria.cuba.gui.screen.UiDescriptor") != null) return false;
        return MetadataUtil.isDeepInheritor(psiClass, FRAME, true);
    }

    /**
     * True for Screen or ScreenFragment inheritors, unless the class also inherits LegacyFrame,
     * which places it on the legacy side.
     */
    public static boolean isNewScreenController(PsiClass psiClass) {
        return (MetadataUtil.isDeepInheritor(psiClass, SCREEN, true)
                || isScreenFragmentController(psiClass))
                && !MetadataUtil.isDeepInheritor(psiClass, LEGACY_FRAME, true);
    }

    public static boolean isGuiAction(PsiClass aClass) {
        return InheritanceUtil.isInheritor(aClass, true, GUI_ACTION);
    }

    /**
     * Returns the value attribute of the ActionType annotation read through CubaAnnotationUtil, or
     * null when the class has no such annotation.
     */
    @Nullable
    public static String getActionType(PsiClass aClass) {
        PsiAnnotation annotation = aClass.getAnnotation("com.telsaria.cuba.gui.components.ActionType");
        if (annotation != null) {
            return CubaAnnotationUtil.getStringAttributeValue(annotation, "value");
        }
        return null;
    }

    public static boolean isFrameOwner(@Nullable PsiClass aClass) {
        return MetadataUtil.isDeepInheritor(aClass, FRAME_OWNER, true);
    }

    /**
     * Accepts either a class or a class owner such as a Java file; for an owner only the first
     * class it returns is examined, and anything else gives false.
     */
    public static boolean isScreenController(@Nullable PsiElement element) {
        PsiClass controllerClass = null;
        if (element instanceof PsiClass) {
            controllerClass = (PsiClass) element;
        }
        // Checked after the PsiClass case, so for an element that is both, the owner's first class
        // wins.
        if (element instanceof PsiClassOwner && ((PsiClassOwner) element).getClasses().length != 0) {
            controllerClass = ((PsiClassOwner) element).getClasses()[0];
        }
        if (controllerClass == null) {
            return false;
        }

        // New-style checks run first; isLegacyScreenController is only consulted when the class is
        // not a new screen or fragment.
        return isNewScreenController(controllerClass) || isLegacyScreenController(controllerClass);
    }

    public static boolean isScreenFragmentController(PsiClass psiClass) {
        return MetadataUtil.isDeepInheritor(psiClass, SCREEN_FRAGMENT, true);
    }

    /**
     * Climbs the superclass chain only, comparing qualified names, so a match through an
     * implemented interface is not found.
     */
    private static boolean isClassOrInheritor(PsiClass psiClass, String fqn) {
        PsiClass searchClass = psiClass;
        while (searchClass != null) {
            if (fqn.equals(searchClass.getQualifiedName()))
                return true;
            searchClass = searchClass.getSuperClass();
        }
        return false;
    }

    /**
     * A valid invoke handler is public, non-abstract, non-static and void, and takes either
     * nothing or exactly one parameter whose type reads as Component.
     */
    public static boolean isCompliantAsInvokeHandler(PsiMethod method) {
        if (isNonPublicAbstractOrStatic(method)) return false;
        if (!isVoidReturnType(method)) return false;

        PsiParameterList parameterList = method.getParameterList();
        // equalsToText compares the type's text, so a parameter typed as a subtype such as Button
        // does not qualify; only Component itself does.
        return (parameterList.getParametersCount() == 0)
                || (parameterList.getParametersCount() == 1 && isCubaGuiComponent(parameterList.getParameters()[0]));
    }

    /**
     * Column link handlers take no parameters or exactly two: an entity, then a String; for
     * example void onLink(Customer item, String columnId) qualifies when Customer implements the
     * entity type.
     */
    public static boolean isCompliantAsColumnLinkInvokeHandler(PsiMethod method) {
        if (isNonPublicAbstractOrStatic(method)) return false;
        if (!isVoidReturnType(method)) return false;

        PsiParameterList parameterList = method.getParameterList();
        // A single-parameter method fails here even if that parameter is an entity; only the
        // counts zero and two are accepted.
        return (parameterList.getParametersCount() == 0)
                || (parameterList.getParametersCount() == 2
                && isEntity(parameterList.getParameters()[0])
                && parameterList.getParameters()[1].getType().equalsToText(String.class.getName()));
    }

    /**
     * Unlike the invoke checks there is no void test, because the return type must read exactly as
     * Component.
     */
    public static boolean isCompliantAsFieldGeneratorHandler(PsiMethod method) {
        if (isNonPublicAbstractOrStatic(method)) return false;

        PsiParameterList parameterList = method.getParameterList();
        PsiType returnType = method.getReturnType();
        // Accepted shapes: no parameters, one Datasource-derived parameter, or a
        // Datasource-derived parameter followed by a String; the datasource test follows
        // inheritance while the String test is by text.
        return returnType != null && returnType.equalsToText(GUI_COMPONENT)
                && ((parameterList.getParametersCount() == 0)
                || (parameterList.getParametersCount() == 1
                    && isDatasourceParameter(parameterList.getParameters()[0]))
                || (parameterList.getParametersCount() == 2
                    && isDatasourceParameter(parameterList.getParameters()[0])
                    && parameterList.getParameters()[1].getType().equalsToText("java.lang.String")));
    }

    /**
     * Exactly one parameter, and it must be an entity; a method with no parameters is rejected
     * here, unlike the field generator check.
     */
    public static boolean isCompliantAsColumnGeneratorHandler(PsiMethod method) {
        if (isNonPublicAbstractOrStatic(method)) return false;

        PsiParameterList parameterList = method.getParameterList();
        PsiType returnType = method.getReturnType();
        return returnType != null && returnType.equalsToText(GUI_COMPONENT)
                && parameterList.getParametersCount() == 1 && isEntity(parameterList.getParameters()[0]);
    }

    /**
     * Constructors have no return type, so getReturnType is null and they are reported as not
     * void.
     */
    public static boolean isVoidReturnType(PsiMethod method) {
        PsiType returnType = method.getReturnType();
        return returnType != null && returnType.equals(PsiType.VOID);
    }

    /**
     * Accepts no parameters or a single parameter whose type reads exactly as EntityLinkField.
     */
    public static boolean isCompliantAsFieldLinkInvokeHandler(PsiMethod method) {
        if (isNonPublicAbstractOrStatic(method)) return false;
        if (!isVoidReturnType(method)) return false;

        PsiParameterList parameterList = method.getParameterList();
        return (parameterList.getParametersCount() == 0)
                || (parameterList.getParametersCount() == 1
                && isEntityLinkField(parameterList.getParameters()[0]));
    }

    /**
     * Unlike the other invoke-style checks, zero parameters is rejected: the method must take
     * exactly one Timer.
     */
    public static boolean isCompliantAsOnTimerHandler(PsiMethod method) {
        if (isNonPublicAbstractOrStatic(method)) return false;
        if (!isVoidReturnType(method)) return false;

        PsiParameterList parameterList = method.getParameterList();
        if (parameterList.getParametersCount() != 1) {
            return false;
        }
        return parameterList.getParameters()[0].getType().equalsToText(GUI_TIMER);
    }

    /**
     * True when any one of the three holds, so protected, package-private and private methods are
     * all rejected along with abstract or static ones.
     */
    private static boolean isNonPublicAbstractOrStatic(PsiMethod method) {
        PsiModifierList modifierList = method.getModifierList();
        return (!modifierList.hasModifierProperty(PsiModifier.PUBLIC))
                || modifierList.hasModifierProperty(PsiModifier.ABSTRACT)
                || modifierList.hasModifierProperty(PsiModifier.STATIC);
    }

    private static boolean isCubaGuiComponent(PsiParameter psiParameter) {
        return psiParameter.getType().equalsToText("com.telsaria.cuba.gui.components.Component");
    }

    /**
     * resolveClassInClassTypeOnly yields null for primitives and arrays, so such parameters are
     * never treated as datasources.
     */
    private static boolean isDatasourceParameter(PsiParameter psiParameter) {
        PsiClass psiClass = PsiUtil.resolveClassInClassTypeOnly(psiParameter.getType());
        return psiClass != null && MetadataUtil.isDeepInheritor(psiClass, GUI_DATASOURCE, true);
    }

    /**
     * Entity-ness is decided by MetadataUtil.implementsEntity on the resolved class; unresolvable
     * types give false.
     */
    private static boolean isEntity(PsiParameter psiParameter) {
        PsiClass psiClass = PsiUtil.resolveClassInClassTypeOnly(psiParameter.getType());
        return psiClass != null && MetadataUtil.implementsEntity(psiClass);
    }

    private static boolean isEntityLinkField(PsiParameter psiParameter) {
        return psiParameter.getType().equalsToText(ENTITY_LINK_FIELD);
    }

    /**
     * A cheap text check meant to work before the file is parsed; the legacy namespace is tried
     * first, then the new ones.
     */
    public static boolean looksLikeDescriptorFile(String text) {
        return looksLikeLegacyDescriptorFile(text) || looksLikeNewDescriptorFile(text);
    }

    public static boolean looksLikeNewDescriptorFile(String text) {
        if (text.contains(FRAGMENT_NAMESPACE) || text.contains(WINDOW_NAMESPACE)) {
            return true;
        } else {
            // find searches anywhere in the text, so any substring matching the pattern is enough,
            // whereas isWindowNamespace requires the whole string to match.
            Matcher matcher = NAMESPACE_PATTERN.matcher(text);
            if (matcher.find())  {
                return true;
            }
        }
        return false;
    }

    /**
     * Only OLD_NAMESPACE is searched for; OLD_NAMESPACE_2 is not part of this test.
     */
    public static boolean looksLikeLegacyDescriptorFile(String text) {
        if (text.contains(OLD_NAMESPACE)) return true;

        return false;
    }

    /**
     * Delegates to CubaConstants with the same "window" name that built NAMESPACE_PATTERN.
     */
    public static String formatXsd(String xsd) {
        return CubaConstants.formatXsd(xsd, "window");
    }

    @Nullable
    public static String extractPlatformVersion(String xsdNamespace) {
        Matcher matcher = NAMESPACE_PATTERN.matcher(xsdNamespace);
        // matches requires the whole namespace to fit the pattern; a partial fit gives null rather
        // than a group.
        if (!matcher.matches()) {
            return null;
        }
        // Returns the first capture group of NAMESPACE_PATTERN, or null if that group did not take
        // part in the match.
        return matcher.group(1);
    }

    /**
     * An unresolved type gives false; otherwise the resolved class's qualified name must equal one
     * of the listed names exactly, so a class that merely extends Table does not count.
     */
    public static boolean isListComponentTypeClass(PsiClassType type) {
        PsiClass psiClass = type.resolve();
        if (psiClass == null) return false;

        for (String s : LIST_COMPONENT_CLASSES) {
            if (("com.telsaria.cuba.gui.components." + s).equals(psiClass.getQualifiedName()))
                return true;
        }
        return false;
    }

    /**
     * Property comes first: with property="name" and id="nameField" the result is "name"; with a
     * blank property such as "  " the id is returned, which may itself be null.
     */
    @Nullable
    public static String getFieldPropertyOrIdValue(XmlTag componentTag) {
        String propertyAttribute = componentTag.getAttributeValue(PROPERTY_ATTR);

        if (StringUtils.isNotBlank(propertyAttribute)) {
            return propertyAttribute;
        }
        return componentTag.getAttributeValue(ID_ATTR);
    }

    /**
     * Mirror of the method above with id first; a blank id falls back to the property attribute.
     */
    @Nullable
    public static String getFieldIdOrPropertyValue(XmlTag componentTag) {
        String idAttribute = componentTag.getAttributeValue(ID_ATTR);

        if (StringUtils.isNotBlank(idAttribute)) {
            return idAttribute;
        }
        return componentTag.getAttributeValue(PROPERTY_ATTR);
    }

    /**
     * Returns the single type argument of the nearest superclass that declares exactly one, for
     * example Customer for a class extending StandardEditor<Customer>.
     */
    private static PsiClassType getParentGenericClassType(@NotNull PsiClass psiClass) {
        if (psiClass == null) reportNullArgument(1);
        // Only PsiClassReferenceType superclass types with one type argument are inspected here;
        // any other shape moves the search up one level.
        JvmReferenceType superClassType = psiClass.getSuperClassType();
        // The first parameterised superclass found ends the search: for a class extending
        // Base<String> the result is String even if a higher class names an entity.
        if (superClassType instanceof PsiClassReferenceType
                && ((PsiClassReferenceType) superClassType).getParameterCount() == 1) {
            PsiType refParameterType = ((PsiClassReferenceType) superClassType).getParameters()[0];
            if (refParameterType instanceof PsiClassType)
                return ((PsiClassType) refParameterType);
        }

        // walk up the hierarchy, guarding against cyclic inheritance
        PsiClass superClass = psiClass.getSuperClass();
        try {
            // The recursion key is the qualified name, or the class text for classes without one,
            // so a cycle in the hierarchy is noticed on revisiting the same class; in that case
            // doPreventingRecursion yields null.
            return RecursionManager.doPreventingRecursion(psiClass.getQualifiedName() != null ? psiClass.getQualifiedName() : psiClass.getText(),
                    false, () -> superClass == null ? null : getParentGenericClassType(superClass));
        } catch (StackOverflowPreventedException e) {
            // A prevented overflow is logged as a warning and treated as no type argument found.
            Logger.getInstance(CubaWindows.class).warn(e);
            return null;
        }
    }

    /**
     * Builds on getParentGenericClassType: for class A extends B and B extends
     * StandardEditor<Customer>, A has no argument, B yields Customer, and Customer is returned
     * only if MetadataUtil.isEntity accepts it.
     */
    @Nullable
    public static PsiClass getGenericEntityClass(@NotNull PsiClass controllerClass) {
        if (controllerClass == null) reportNullArgument(2);
        PsiClassType parentGenericClassType = getParentGenericClassType(controllerClass);
        if (parentGenericClassType == null) return null;
        PsiClass entityClass = parentGenericClassType.resolve();
        return MetadataUtil.isEntity(entityClass) ? entityClass : null;
    }

    /**
     * True for ComponentLoader inheritors or classes annotated with CompositeDescriptor; the
     * inheritance test passes false where the other checks in this class pass true.
     */
    public static boolean isCompositeComponentSupportClass(@NotNull PsiClass psiClass) {
        if (psiClass == null) reportNullArgument(3);
        return MetadataUtil.isDeepInheritor(psiClass, "com.telsaria.cuba.gui.xml.layout.ComponentLoader", false)
                || psiClass.hasAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor");
    }

    static {
        // Keys are datasource tag names; each value is the datasource interface that tag produces.
        DATASOURCE_CLASSES = new HashMap<>();
        DATASOURCE_CLASSES.put(CubaWindows.SINGLE_DATASOURCE_TAG, GUI_DATASOURCE);
        DATASOURCE_CLASSES.put("collectionDatasource", "com.telsaria.cuba.gui.data.CollectionDatasource");
        DATASOURCE_CLASSES.put("groupDatasource", "com.telsaria.cuba.gui.data.GroupDatasource");
        DATASOURCE_CLASSES.put("hierarchicalDatasource", "com.telsaria.cuba.gui.data.HierarchicalDatasource");

        // The value-datasource tags map to the same interfaces as their plain counterparts, so a
        // lookup cannot tell the two kinds apart.
        DATASOURCE_CLASSES.put("valueCollectionDatasource", "com.telsaria.cuba.gui.data.CollectionDatasource");
        DATASOURCE_CLASSES.put("valueGroupDatasource", "com.telsaria.cuba.gui.data.GroupDatasource");
        DATASOURCE_CLASSES.put("valueHierarchicalDatasource", "com.telsaria.cuba.gui.data.HierarchicalDatasource");


        // Keys are standard table action ids as written in the descriptor, values the action
        // classes they stand for.
        TABLE_ACTIONS = new HashMap<>();
        TABLE_ACTIONS.put("create", "com.telsaria.cuba.gui.components.actions.CreateAction");
        TABLE_ACTIONS.put("edit", "com.telsaria.cuba.gui.components.actions.EditAction");
        TABLE_ACTIONS.put("remove", "com.telsaria.cuba.gui.components.actions.RemoveAction");
        TABLE_ACTIONS.put("refresh", "com.telsaria.cuba.gui.components.actions.RefreshAction");
        TABLE_ACTIONS.put("add", "com.telsaria.cuba.gui.components.actions.AddAction");
        TABLE_ACTIONS.put("exclude", "com.telsaria.cuba.gui.components.actions.ExcludeAction");
        TABLE_ACTIONS.put("excel", "com.telsaria.cuba.gui.components.actions.ExcelAction");

        // Keys are the standard picker field action ids.
        PICKER_FIELD_ACTIONS = new HashMap<>();
        PICKER_FIELD_ACTIONS.put("lookup", "com.telsaria.cuba.gui.components.PickerField.LookupAction");
        PICKER_FIELD_ACTIONS.put("clear", "com.telsaria.cuba.gui.components.PickerField.ClearAction");
        PICKER_FIELD_ACTIONS.put("open", "com.telsaria.cuba.gui.components.PickerField.OpenAction");


        // Keys match the instance, collection and key-value tags; DATA_LOADER_CLASSES uses the
        // same four keys, so a container tag name looks up both its container and its loader
        // class.
        DATA_CONTAINER_CLASSES = new HashMap<>();
        DATA_CONTAINER_CLASSES.put(INSTANCE_DATA_CONTAINER_TAG, GUI_INSTANCE_CONTAINER);
        DATA_CONTAINER_CLASSES.put("keyValueInstance", "com.telsaria.cuba.gui.model.KeyValueContainer");
        DATA_CONTAINER_CLASSES.put(COLLECTION_DATA_CONTAINER_TAG, "com.telsaria.cuba.gui.model.CollectionContainer");
        DATA_CONTAINER_CLASSES.put("keyValueCollection", "com.telsaria.cuba.gui.model.KeyValueCollectionContainer");

        // Only instance and collection have nested forms, so a lookup with a key-value tag name
        // returns null.
        NESTED_DATA_CONTAINER_CLASSES = new HashMap<>();
        NESTED_DATA_CONTAINER_CLASSES.put(INSTANCE_DATA_CONTAINER_TAG, "com.telsaria.cuba.gui.model.InstancePropertyContainer");
        NESTED_DATA_CONTAINER_CLASSES.put(COLLECTION_DATA_CONTAINER_TAG, "com.telsaria.cuba.gui.model.CollectionPropertyContainer");

        DATA_LOADER_CLASSES = new HashMap<>();
        DATA_LOADER_CLASSES.put(INSTANCE_DATA_CONTAINER_TAG, "com.telsaria.cuba.gui.model.InstanceLoader");
        DATA_LOADER_CLASSES.put("keyValueInstance", "com.telsaria.cuba.gui.model.KeyValueInstanceLoader");
        DATA_LOADER_CLASSES.put(COLLECTION_DATA_CONTAINER_TAG, "com.telsaria.cuba.gui.model.CollectionLoader");
        DATA_LOADER_CLASSES.put("keyValueCollection", "com.telsaria.cuba.gui.model.KeyValueCollectionLoader");


        // Simple names only; the package is added in isListComponentTypeClass.
        LIST_COMPONENT_CLASSES = new String[]{"Table", "TreeTable", "GroupTable", "Tree", "DataGrid"};
    }

    /**
     * Throws an IllegalArgumentException naming the parameter and method for a given code: 0 is
     * xmlFile in containsInvalidThemesOrAssigned, 1 and 3 are psiClass, 2 is controllerClass in
     * getGenericEntityClass.
     */
    private static void reportNullArgument(int n) {
        Object[] formatArgs = new Object[3];
        // Picks the parameter name; codes 1 and 3 share "psiClass", and any code outside 1 to 3
        // falls to "xmlFile".
        switch (n) {
            case 1: 
            case 3: {
                formatArgs[0] = "psiClass";
                break;
            }
            case 2: {
                formatArgs[0] = "controllerClass";
                break;
            }
            default: {
                formatArgs[0] = "xmlFile";
            }
        }
        formatArgs[1] = "com/telsaria/studio/backend/metadata/CubaWindows";
        // Picks the method name; code 2 gives getGenericEntityClass, and unknown codes again fall
        // to containsInvalidThemesOrAssigned.
        switch (n) {
            case 1: {
                formatArgs[2] = "getParentGenericClassType";
                break;
            }
            case 2: {
                formatArgs[2] = "getGenericEntityClass";
                break;
            }
            case 3: {
                formatArgs[2] = "isCompositeComponentSupportClass";
                break;
            }
            default: {
                formatArgs[2] = "containsInvalidThemesOrAssigned";
            }
        }
        // For code 2 the message reads: Argument for @NotNull parameter 'controllerClass' of
        // com/telsaria/studio/backend/metadata/CubaWindows.getGenericEntityClass must not be null.
        throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", formatArgs));
    }
}
