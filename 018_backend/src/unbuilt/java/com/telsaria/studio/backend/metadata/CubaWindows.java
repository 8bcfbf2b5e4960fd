/*
 * Classifies window and fragment XML descriptors and their controller classes in an IntelliJ PSI
 * model, and holds the tag, attribute and class-name tables that metadata code matches against.
 * Descriptor detection works on namespaces: an element, file or raw text counts when its namespace
 * equals one of the fixed URIs or fits NAMESPACE_PATTERN. Controller detection walks class
 * hierarchies through MetadataUtil and separates new-style screens from legacy frame subclasses.
 * The handler checks look at a PsiMethod's modifiers, return type and parameter list to decide
 * whether it has the shape a handler of that kind needs. Apart from the lookup tables, which are
 * filled once during class initialisation, the only state is the flag inside the processor that
 * containsInvalidThemesOrAssigned creates for each call.
 */
package com.telsaria.studio.backend.metadata;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.lang.jvm.types.JvmReferenceType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.util.PsiUtil;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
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

public class CubaWindows {
	/**
	 * Visitor for containsInvalidThemesOrAssigned. For each theme or assign tag it asks
	 * SearchHelper whether the referenced theme name or message key exists. It sets invalid to
	 * true on the first miss and never resets it, so each instance serves one traversal only.
	 */
	private static class InvalidPsiElementProcessor implements PsiElementProcessor<XmlTag> {
        private final SearchHelper searchHelper;
        /**
         * Once true it is never cleared. The result therefore says whether any tag failed a
         * lookup, not which tag or how many.
         */
        boolean invalid = false;

        public InvalidPsiElementProcessor(SearchHelper searchHelper) {
            this.searchHelper = searchHelper;
        }

        /**
         * Every branch returns true, so the walk never stops early and all tags are visited even
         * after one has failed. Tags other than theme and assign fall through unchanged.
         */
        @Override
        public boolean execute(@NotNull XmlTag xmlTag) {
            String xmlTagName = xmlTag.getName();
            if ("theme".equals(xmlTagName)) {
                // The theme name is the tag's text content, not an attribute.
                if (!searchHelper.existsAnyThemeByName(xmlTag.getValue().getText())) {
                    invalid = true;
                }
                return true;
            } else if ("assign".equals(xmlTagName)) {
                // The message key comes from the value attribute. When that attribute is absent,
                // getAttributeValue yields null, and the null is passed to existsAnyMessageByKey
                // as it is.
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
	
	public static final String TAG_ID = "id";
	public static final String NUMBER_FORMATTER = "com.telsaria.cuba.gui.components.formatters.NumberFormatter";
	public static final String DATE_FORMATTER = "com.telsaria.cuba.gui.components.formatters.DateFormatter";
	public static final String WINDOW_EXTENDS = "extends";
	public static final String GRID_TAG = "grid";
	public static final String COLUMNS_TAG = "columns";
	public static final String COLUMNS_COUNT = "count";
	public static final String ROWS_TAG = "rows";
	public static final String ROWS_ROW = "row";
	/**
	 * Older descriptor namespace. isWindowNamespace and looksLikeDescriptorFile accept it, but
	 * isUiControllerDescriptor does not.
	 */
	public static final String OLD_NAMESPACE = "http://www.telsaria.com/schema/cuba/gui/window.xsd";
	public static final String OLD_NAMESPACE_2 = "http://schemas.telsaria.com/cuba/window.xsd";
	public static final String FRAGMENT_NAMESPACE = "http://schemas.telsaria.com/cuba/screen/fragment.xsd";
	public static final String WINDOW_NAMESPACE = "http://schemas.telsaria.com/cuba/screen/window.xsd";
	/**
	 * Maps legacy datasource tag names to the interface the datasource implements, and
	 * isDatasourceTag tests tag names against its keys. The value-prefixed tags map to the same
	 * interfaces as their plain counterparts, so valueGroupDatasource and groupDatasource both
	 * give GroupDatasource.
	 */
	public static final Map<String, String> DATASOURCE_CLASSES = new HashMap<>();
	static {
		DATASOURCE_CLASSES.put("datasource", "com.telsaria.cuba.gui.data.Datasource");
		DATASOURCE_CLASSES.put("collectionDatasource", "com.telsaria.cuba.gui.data.CollectionDatasource");
		DATASOURCE_CLASSES.put("groupDatasource", "com.telsaria.cuba.gui.data.GroupDatasource");
		DATASOURCE_CLASSES.put("hierarchicalDatasource", "com.telsaria.cuba.gui.data.HierarchicalDatasource");
		DATASOURCE_CLASSES.put("valueCollectionDatasource", "com.telsaria.cuba.gui.data.CollectionDatasource");
		DATASOURCE_CLASSES.put("valueGroupDatasource", "com.telsaria.cuba.gui.data.GroupDatasource");
		DATASOURCE_CLASSES.put("valueHierarchicalDatasource", "com.telsaria.cuba.gui.data.HierarchicalDatasource");
	}

	/**
	 * Maps seven action ids to fully qualified action class names.
	 */
	public static final Map<String, String> TABLE_ACTIONS = new HashMap<>();
	static {
	    TABLE_ACTIONS.put("create", "com.telsaria.cuba.gui.components.actions.CreateAction");
	    TABLE_ACTIONS.put("edit", "com.telsaria.cuba.gui.components.actions.EditAction");
	    TABLE_ACTIONS.put("remove", "com.telsaria.cuba.gui.components.actions.RemoveAction");
	    TABLE_ACTIONS.put("refresh", "com.telsaria.cuba.gui.components.actions.RefreshAction");
	    TABLE_ACTIONS.put("add", "com.telsaria.cuba.gui.components.actions.AddAction");
	    TABLE_ACTIONS.put("exclude", "com.telsaria.cuba.gui.components.actions.ExcludeAction");
	    TABLE_ACTIONS.put("excel", "com.telsaria.cuba.gui.components.actions.ExcelAction");
	}

	/**
	 * The values name nested classes with a dot before the nested name (PickerField.LookupAction),
	 * which is source form, not the binary form that uses $.
	 */
	public static final Map<String, String> PICKER_FIELD_ACTIONS = new HashMap<>();
	static {
	    PICKER_FIELD_ACTIONS.put("lookup", "com.telsaria.cuba.gui.components.PickerField.LookupAction");
	    PICKER_FIELD_ACTIONS.put("clear", "com.telsaria.cuba.gui.components.PickerField.ClearAction");
	    PICKER_FIELD_ACTIONS.put("open", "com.telsaria.cuba.gui.components.PickerField.OpenAction");
	}

    public static final String MASK_ATTR = "mask";
    public static final String CUSTOM_ATTR = "custom";
	
	public static final String GROUP_TAG = "group";
	public static final String SEARCH_PICKER_FIELD_TAG = "searchPickerField";
	public static final String SUGGESTION_PICKER_FIELD_TAG = "suggestionPickerField";
	public static final String SEARCH_FIELD_TAG = "searchField";
	public static final String SUGGESTION_FIELD_TAG = "suggestionField";
	/**
	 * Holds simple names only. isListComponentTypeClass prefixes each one with the components
	 * package before comparing, so "GroupTable" is matched against the qualified name ending in
	 * .GroupTable.
	 */
	public static final String[] LIST_COMPONENT_CLASSES = {"Table", "TreeTable", "GroupTable", "Tree", "DataGrid"};
	public static final String SINGLE_DATASOURCE_TAG = "datasource";
    public static final String INSTANCE_DATA_CONTAINER_TAG = "instance";
    public static final String COLLECTION_DATA_CONTAINER_TAG = "collection";
    /**
     * Tag names of the three layout containers, layout included.
     */
    public static final Set<String> EXPANDABLE_TAGS = new HashSet<>(Arrays.asList("hbox", "vbox", "layout"));
    /**
     * pickerField and its three variants, in a fixed order because it is a List rather than a Set.
     */
    public static final List<String> PICKER_FIELDS = Arrays.asList("pickerField", "lookupPickerField", "searchPickerField", "suggestionPickerField");

    /**
     * isDataContainerTag checks tag names against these keys. DATA_LOADER_CLASSES uses the same
     * four keys, so one tag name finds both its container type and its loader type.
     */
    public static final Map<String, String> DATA_CONTAINER_CLASSES = new HashMap<>();
    static {
        DATA_CONTAINER_CLASSES.put("instance", "com.telsaria.cuba.gui.model.InstanceContainer");
        DATA_CONTAINER_CLASSES.put("keyValueInstance", "com.telsaria.cuba.gui.model.KeyValueContainer");
        DATA_CONTAINER_CLASSES.put("collection", "com.telsaria.cuba.gui.model.CollectionContainer");
        DATA_CONTAINER_CLASSES.put("keyValueCollection", "com.telsaria.cuba.gui.model.KeyValueCollectionContainer");
    }

    /**
     * The keyValue-prefixed subset of the keys shared by DATA_CONTAINER_CLASSES and
     * DATA_LOADER_CLASSES.
     */
    public static final Set<String> KEY_VALUE_CONTAINERS = Sets.newHashSet(
            "keyValueInstance",
            "keyValueCollection"
    );

    /**
     * Only instance and collection have property container classes. A get for keyValueInstance or
     * keyValueCollection returns null, so callers must handle a missing value.
     */
    public static final Map<String, String> NESTED_DATA_CONTAINER_CLASSES = new HashMap<>();
    static {
        NESTED_DATA_CONTAINER_CLASSES.put("instance", "com.telsaria.cuba.gui.model.InstancePropertyContainer");
        NESTED_DATA_CONTAINER_CLASSES.put("collection", "com.telsaria.cuba.gui.model.CollectionPropertyContainer");
    }

    public static final Map<String, String> DATA_LOADER_CLASSES = new HashMap<>();
    static {
        DATA_LOADER_CLASSES.put("instance", "com.telsaria.cuba.gui.model.InstanceLoader");
        DATA_LOADER_CLASSES.put("keyValueInstance", "com.telsaria.cuba.gui.model.KeyValueInstanceLoader");
        DATA_LOADER_CLASSES.put("collection", "com.telsaria.cuba.gui.model.CollectionLoader");
        DATA_LOADER_CLASSES.put("keyValueCollection", "com.telsaria.cuba.gui.model.KeyValueCollectionLoader");
    }
	
    public static final String WINDOW_TAG = "window";
	public static final String FRAGMENT_TAG = "fragment";
	public static final String IFRAME_TAG = "iframe";
	public static final String FRAME_TAG = "frame";
	/**
	 * The three tag names that embed another screen or fragment inside a descriptor.
	 */
	public static final List<String> FRAME_TAGS = Arrays.asList(IFRAME_TAG, FRAME_TAG, FRAGMENT_TAG);
	
	public static final String LAYOUT_TAG = "layout";
	public static final String TIMERS_TAG = "timers";
	/**
	 * COLUMN_TAG, FIELD_GROUP_COLUMN_TAG and FORM_COLUMN_TAG all hold "column". A tag name alone
	 * does not tell which of these contexts it belongs to, so a caller that needs the context has
	 * to look at the parent tag.
	 */
	public static final String COLUMN_TAG = "column";
	public static final String FIELD_GROUP_COLUMN_TAG = "column";
	public static final String FIELD_GROUP_TAG = "fieldGroup";
	public static final String FIELD_TAG = "field";
	public static final String DS_CONTEXT_TAG = "dsContext";
	public static final String DATA_TAG = "data";
	public static final String ACTIONS_TAG = "actions";
	public static final String ACTION_TAG = "action";
	public static final String LOADER_TAG = "loader";
	public static final String ACTION_ATTR = "action";
	public static final String VIEW_ATTR = "view";
	public static final String TAB_TAG = "tab";
	public static final String TAB_SHEET_TAG = "tabSheet";
	public static final String LAZY_ATTR = "lazy";
	public static final String APPLY_TO_ATTR = "applyTo";
	public static final String FOR_ATTR = "for";
	public static final String FILTER_TAG = "filter";
	public static final String BULK_EDITOR_TAG = "bulkEditor";
	public static final String RELATED_ENTITIES_TAG = "relatedEntities";
	public static final String IFRAME_SRC = "src";
	public static final String IFRAME_SCREEN = "screen";
	
	public static final String WINDOW_FOCUS_COMPONENT = "focusComponent";
	public static final String WINDOW_LOOKUP_COMPONENT = "lookupComponent";
	public static final String WINDOW_MESSAGES_PACK = "messagesPack";
	
	public static final String DATASOURCE_ATTR = "datasource";
	public static final String OPTIONS_DATASOURCE_ATTR = "optionsDatasource";
	public static final String DATA_CONTAINER_ATTR = "dataContainer";
	public static final String DATA_LOADER_ATTR = "dataLoader";
	public static final String OPTIONS_DATA_CONTAINER_ATTR = "optionsContainer";
	public static final String PROPERTY_ATTR = "property";
	public static final String HIERARCHY_PROPERTY_ATTR = "hierarchyProperty";
	public static final String PROPERTIES_ATTR = "properties";
	public static final String HIDDEN_PROPERTIES_ATTR = "hiddenProperties";
	public static final String AGGREGATION_PROPERTIES_ATTR = "aggregationProperties";
	public static final String CAPTION_PROPERTY_ATTR = "captionProperty";
	/**
	 * DATASOURCE_CLASS and WINDOW_CLASS_ATTR share the value "class" but are kept apart by the
	 * element they apply to.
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
    public static final String ASSIGN_TAG = "assign";
    public static final String ASSIGN_NAME_ATTR = "name";
    public static final String ASSIGN_VALUE_ATTR = "value";
    public static final String ACCESS_CONTROL_TAG = "accessControl";
	
	public static final String TOKEN_LIST_LOOKUP = "lookup";
	public static final String PICKER_FIELD = "pickerField";
	public static final String ORIENTATION_ATTR = "orientation";
    public static final String ORIENTATION_HORIZONTAL = "horizontal";
    public static final String TIMER_TAG = "timer";
    public static final String QUERY_TAG = "query";
    public static final String CONDITION_TAG = "c";
    public static final String VALIDATOR_TAG = "validator";
	public static final String FORMATTER_TAG = "formatter";
	public static final String POPUP_BTN_TAG = "popupButton";

    public static final String ABSTRACT_WINDOW = "com.telsaria.cuba.gui.components.AbstractWindow";
    public static final String ABSTRACT_EDITOR = "com.telsaria.cuba.gui.components.AbstractEditor";
    public static final String ABSTRACT_LOOKUP = "com.telsaria.cuba.gui.components.AbstractLookup";
    public static final String ABSTRACT_FRAME = "com.telsaria.cuba.gui.components.AbstractFrame";
    public static final String IFRAME = "com.telsaria.cuba.gui.components.IFrame";
    public static final String FRAME = "com.telsaria.cuba.gui.components.Frame";
    public static final String SCREEN_FRAGMENT = "com.telsaria.cuba.gui.screen.ScreenFragment";
    public static final String SCREEN = "com.telsaria.cuba.gui.screen.Screen";
    public static final String LEGACY_FRAME = "com.telsaria.cuba.gui.screen.compatibility.LegacyFrame";
    public static final String STANDARD_EDITOR = "com.telsaria.cuba.gui.screen.StandardEditor";
    public static final String STANDARD_LOOKUP = "com.telsaria.cuba.gui.screen.StandardLookup";
    public static final String GUI_DATASOURCE = "com.telsaria.cuba.gui.data.Datasource";
    public static final String GUI_INSTANCE_CONTAINER = "com.telsaria.cuba.gui.model.InstanceContainer";
    public static final String GUI_COMPONENT = "com.telsaria.cuba.gui.components.Component";
    public static final String GUI_ACTION = "com.telsaria.cuba.gui.components.Action";
    public static final String GUI_TIMER = "com.telsaria.cuba.gui.components.Timer";
    public static final String GUI_PLAIN_TEXT = "com.telsaria.cuba.gui.components.Table.PlainTextCell";
    public static final String ENTITY_LINK_FIELD = "com.telsaria.cuba.gui.components.EntityLinkField";
    public static final String DATA_LOADER_FQN = "com.telsaria.cuba.gui.model.DataLoader";

    public static final String LINK_INVOKE_ATTR = "linkInvoke";
    public static final String LINK_SCREEN_ATTR = "linkScreen";
    public static final String LINK_ATTR = "link";
    public static final String GENERATOR_ATTR = "generator";
    public static final String NAME_ATTR = "name";

    /**
     * Every member also appears in LIST_COMPONENT_TAGS. That set adds tree and the three option
     * components, which are not tables.
     */
    public static final Set<String> TABLE_TAGS = Sets.newHashSet("table", "groupTable", "treeTable",
            "dataGrid", "treeDataGrid");
	public static final String DATA_GRID_TAG = "dataGrid";
	public static final String TREE_DATA_GRID_TAG = "treeDataGrid";
    public static final String PIVOT_TABLE_TAG = "pivotTable";
    public static final String OPTIONS_LIST_TAG = "optionsList";
    public static final String OPTIONS_GROUP_TAG = "optionsGroup";
    public static final String TOKEN_LIST = "tokenList";
    public static final String TWIN_COLUMN = "twinColumn";
    public static final String CHECK_BOX_GROUP = "checkBoxGroup";
    /**
     * Contains OPTION_COMPONENT_TAGS as a subset. It does not contain MULTI_OPTION_COMPONENT_TAGS.
     */
    public static final Set<String> LIST_COMPONENT_TAGS = Sets.newHashSet("table", "groupTable", "treeTable",
            "tree", "dataGrid", "treeDataGrid", TOKEN_LIST, TWIN_COLUMN, CHECK_BOX_GROUP);
    public static final Set<String> MULTI_OPTION_COMPONENT_TAGS = Sets.newHashSet(OPTIONS_LIST_TAG, OPTIONS_GROUP_TAG);
    public static final Set<String> OPTION_COMPONENT_TAGS = Sets.newHashSet(CHECK_BOX_GROUP, TWIN_COLUMN, TOKEN_LIST);
    public static final String TREECHILDREN_TAG = "treechildren";
 
    private static final String XSD_NAME = "window";
    
    /**
     * Built from XSD_NAME, which formatXsd also passes on, so namespace matching and formatting
     * use the same schema name. Its group 1 is what extractPlatformVersion returns.
     */
    public static final Pattern NAMESPACE_PATTERN = CubaConstants.getNamespacePattern(XSD_NAME);

    public static final String FORM_TAG = "form";
    public static final String FORM_COLUMN_TAG = "column";
    
    /**
     * A null namespace gives false. The fixed URIs must match exactly. The pattern is applied with
     * matches(), so the whole namespace string must fit it, unlike looksLikeDescriptorFile, which
     * uses find() on arbitrary text.
     */
    public static boolean isWindowNamespace(String namespace) {
        if (namespace != null) {
            if (OLD_NAMESPACE.equals(namespace)) {
                return true;
            } else if (NAMESPACE_PATTERN.matcher(namespace).matches()) {
                return true;
            } else if (FRAGMENT_NAMESPACE.equals(namespace)) {
                return true;
            } else if (WINDOW_NAMESPACE.equals(namespace)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads the namespace through XmlHelper and defers to isWindowNamespace. An element with no
     * namespace gives false.
     */
    public static boolean isWindowDescriptor(PsiElement element) {
        String namespace = XmlHelper.getNamespace(element);
        return namespace != null && isWindowNamespace(namespace);
    }

    /**
     * Same test as the PsiElement overload, but it reads the namespace from the file.
     */
    public static boolean isWindowDescriptor(XmlFile file) {
        String namespace = XmlHelper.getNamespace(file);
        return namespace != null && isWindowNamespace(namespace);
    }

    /**
     * A new processor, backed by the file project's SearchHelper, is created on each call, so no
     * flag carries over between files. The result is the processor's latched flag after the walk.
     */
    public static boolean containsInvalidThemesOrAssigned(@NotNull XmlFile xmlFile) {
        InvalidPsiElementProcessor processor = new InvalidPsiElementProcessor(SearchHelper.getInstance(xmlFile.getProject()));
        // Elements that are not tags answer true, so the walk continues past text, attributes and
        // other nodes. Only XmlTag instances reach the processor.
        XmlUtil.processXmlElements(xmlFile, element -> !(element instanceof XmlTag) || processor.execute((XmlTag) element), true);
        return processor.isInvalid();
    }

    /**
     * Narrower than isWindowDescriptor: only the fragment and window namespaces pass, while the
     * old namespace and pattern-matched ones are rejected. Because the constants are the receivers
     * of equals, a null namespace simply gives false.
     */
    public static boolean isUiControllerDescriptor(XmlElement xmlElement) {
        String namespace = XmlHelper.getNamespace(xmlElement);
        return FRAGMENT_NAMESPACE.equals(namespace) || WINDOW_NAMESPACE.equals(namespace);
    }

    /**
     * Membership in the DATASOURCE_CLASSES keys. For example, "valueCollectionDatasource" is true
     * and "collection" is false.
     */
    public static boolean isDatasourceTag(XmlTag tag) {
        String name = tag.getName();
        return DATASOURCE_CLASSES.keySet().contains(name);
    }

    /**
     * Membership in the DATA_CONTAINER_CLASSES keys, so keyValueInstance and keyValueCollection
     * count as well.
     */
    public static boolean isDataContainerTag(XmlTag tag) {
        String name = tag.getName();
        return DATA_CONTAINER_CLASSES.keySet().contains(name);
    }

    /**
     * The annotation check comes first, so a class carrying UiDescriptor is not legacy even when
     * it inherits from Frame. Whether such a class is new depends on isNewScreenController.
     */
    public static boolean isLegacyScreenController(PsiClass pc) {
        // if annotated by new UI descriptor, it does not count as legacy
        if (pc.getAnnotation("com.telsaria.cuba.gui.screen.UiDescriptor") != null) {
            return false;
        }
        return MetadataUtil.isDeepInheritor(pc, FRAME, true);
    }

    /**
     * A class qualifies if it inherits from Screen, or is a ScreenFragment controller, and does
     * not inherit from LegacyFrame. A LegacyFrame subclass is therefore never new, whatever else
     * it extends.
     */
    public static boolean isNewScreenController(PsiClass pc) {
        return (MetadataUtil.isDeepInheritor(pc, SCREEN, true) || isScreenFragmentController(pc))
                && !MetadataUtil.isDeepInheritor(pc, LEGACY_FRAME, true);
    }

    /**
     * instanceof is false for null, so a null element returns false without a null check. A class
     * passes if it is new or legacy. The new test runs first and the legacy test only when the new
     * test fails.
     */
    public static boolean isScreenController(@Nullable PsiElement psiElement) {
        
        if (!(psiElement instanceof PsiClass)) {
            return false;
        }
        PsiClass pc = (PsiClass) psiElement;

        return isNewScreenController(pc) || isLegacyScreenController(pc);
    }

    /**
     * Inheritance from ScreenFragment, checked through MetadataUtil.
     */
    public static boolean isScreenFragmentController(PsiClass pc) {
        return MetadataUtil.isDeepInheritor(pc, SCREEN_FRAGMENT, true);
    }

    @SuppressWarnings("unused")
	private static boolean isClassOrInheritor(PsiClass pc, String className) {
        while (pc != null) {
            String classCandidateFqn = pc.getQualifiedName();
            if (className.equals(classCandidateFqn)) {
                return true;
            }
            pc = pc.getSuperClass();
        }
        return false;
    }
    
    /**
     * The method must be public, non-abstract, non-static and void, and take no parameters or
     * exactly one of type Component. The parameter is compared by type text, so public void
     * onClick(Component c) passes but onClick(Button b) fails even though Button would be a
     * subtype.
     */
    public static boolean isCompliantAsInvokeHandler(PsiMethod method) {
        if (isNonPublicAbstractOrStatic(method) || !isVoidReturnType(method)) {
            return false;
        }
        PsiParameterList parameterList = method.getParameterList();
        return parameterList.getParametersCount() == 0 ||
                (parameterList.getParametersCount() == 1 && isCubaGuiComponent(parameterList.getParameters()[0]));
    }

    /**
     * Same modifier and void rules as the other handler checks. The parameters must number zero or
     * exactly two, an entity then a String. A method taking only the entity fails.
     */
    public static boolean isCompliantAsColumnLinkInvokeHandler(PsiMethod method) {
        if (isNonPublicAbstractOrStatic(method) || !isVoidReturnType(method)) {
            return false;
        }
        PsiParameterList parameterList = method.getParameterList();
        return parameterList.getParametersCount() == 0 || (parameterList.getParametersCount() == 2 && isEntity(parameterList.getParameters()[0]) 
                && parameterList.getParameters()[1].getType().equalsToText(String.class.getName()));
    }

    /**
     * No void check here, because the return type text must be exactly the Component interface.
     * Parameters may be none, one datasource, or a datasource followed by a String. The datasource
     * is checked through the class hierarchy, so a CollectionDatasource parameter also passes.
     */
    public static boolean isCompliantAsFieldGeneratorHandler(PsiMethod method) {
        if (isNonPublicAbstractOrStatic(method)) {
            return false;
        }
        PsiParameterList parameterList = method.getParameterList();
        PsiType returnType = method.getReturnType();
        return returnType != null && returnType.equalsToText(GUI_COMPONENT) &&
                (parameterList.getParametersCount() == 0 ||
                        (parameterList.getParametersCount() == 1 && isDatasourceParameter(parameterList.getParameters()[0])) ||
                        (parameterList.getParametersCount() == 2 && isDatasourceParameter(parameterList.getParameters()[0]) 
                        && parameterList.getParameters()[1].getType().equalsToText(String.class.getName())));
    }

    /**
     * Unlike the other handler checks, a zero-parameter method fails here. It needs exactly one
     * entity parameter and a return type whose text is exactly the Component interface.
     */
    public static boolean isCompliantAsColumnGeneratorHandler(PsiMethod method) {
        if (isNonPublicAbstractOrStatic(method)) {
            return false;
        }
        PsiParameterList parameterList = method.getParameterList();
        PsiType returnType = method.getReturnType();
        return returnType != null && returnType.equalsToText(GUI_COMPONENT) && 
                        (parameterList.getParametersCount() == 1) && 
                        isEntity(parameterList.getParameters()[0]);
    }

    /**
     * Constructors have a null return type and so give false.
     */
    public static boolean isVoidReturnType(PsiMethod method) {
        PsiType returnType = method.getReturnType();
        return returnType != null && returnType.equals(PsiType.VOID);
    }

    /**
     * No parameters, or exactly one parameter whose type text is EntityLinkField. Any other single
     * parameter fails.
     */
    public static boolean isCompliantAsFieldLinkInvokeHandler(PsiMethod method) {
        if (isNonPublicAbstractOrStatic(method) || !isVoidReturnType(method)) {
            return false;
        }
        PsiParameterList parameterList = method.getParameterList();
        return parameterList.getParametersCount() == 0 ||
                (parameterList.getParametersCount() == 1 && isEntityLinkField(parameterList.getParameters()[0]));
    }

    /**
     * Needs exactly one parameter whose type text is the Timer interface, so a zero-parameter
     * method fails here.
     */
    public static boolean isCompliantAsOnTimerHandler(PsiMethod method) {
        if (isNonPublicAbstractOrStatic(method) || !isVoidReturnType(method)) {
            return false;
        }
        PsiParameterList parameterList = method.getParameterList();
        if (parameterList.getParametersCount() != 1) {
            return false;
        }
        return parameterList.getParameters()[0].getType().equalsToText(GUI_TIMER);
    }

    /**
     * True as soon as any one rule is broken. For example, a public static void method gives true,
     * so every handler check rejects it.
     */
    private static boolean isNonPublicAbstractOrStatic(PsiMethod method) {
        PsiModifierList modifierList = method.getModifierList();
        return !modifierList.hasModifierProperty(PsiModifier.PUBLIC) ||
                modifierList.hasModifierProperty(PsiModifier.ABSTRACT) ||
                modifierList.hasModifierProperty(PsiModifier.STATIC);
    }

    /**
     * Exact text comparison, so subinterfaces of Component do not match.
     */
    private static boolean isCubaGuiComponent(PsiParameter parameter) {
        return parameter.getType().equalsToText(GUI_COMPONENT);
    }

    /**
     * resolveClassInClassTypeOnly gives null for primitives, arrays and unresolved types, and
     * those cases give false. Subtypes of Datasource are accepted through the hierarchy check.
     */
    private static boolean isDatasourceParameter(PsiParameter parameter) {
        PsiClass pc = PsiUtil.resolveClassInClassTypeOnly(parameter.getType());
        return pc != null && MetadataUtil.isDeepInheritor(pc, GUI_DATASOURCE, true);
    }

    /**
     * Resolves the parameter's class, as isDatasourceParameter does, then asks
     * MetadataUtil.implementsEntity. An unresolved type gives false.
     */
    private static boolean isEntity(PsiParameter parameter) {
        PsiClass pc = PsiUtil.resolveClassInClassTypeOnly(parameter.getType());
        return pc != null && MetadataUtil.implementsEntity(pc);
    }

    /**
     * Exact type text. A subclass of EntityLinkField does not match.
     */
    private static boolean isEntityLinkField(PsiParameter parameter) {
       return parameter.getType().equalsToText(ENTITY_LINK_FIELD);
    }

    /**
     * Meant for raw file text. It first tries cheap substring checks for the three fixed
     * namespaces, then runs the pattern with find(), so a versioned namespace appearing anywhere
     * in the text counts.
     */
    public static boolean looksLikeDescriptorFile(String text) {
        if (text.contains(OLD_NAMESPACE) || text.contains(FRAGMENT_NAMESPACE) || text.contains(WINDOW_NAMESPACE)) {
            return true;
        }

        Matcher matcher = NAMESPACE_PATTERN.matcher(text);
        if (matcher.find()) {
        	return true;
        }
        
        return false;
    }

    /**
     * Delegates to CubaConstants with this class's schema name.
     */
    public static String formatXsd(String text) {
        return CubaConstants.formatXsd(text, XSD_NAME);
    }

    /**
     * Uses matches(), so the whole input must fit NAMESPACE_PATTERN; it is meant for a bare
     * namespace string, not for file text. Returns group 1 of that match, or null when the text
     * does not match.
     */
    @Nullable
    public static String extractPlatformVersion(String text) {
        Matcher matcher = NAMESPACE_PATTERN.matcher(text);
        return  matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * An unresolved type gives false. Otherwise the resolved class's qualified name must equal the
     * components package plus one of the LIST_COMPONENT_CLASSES names, so subclasses of Table do
     * not count.
     */
    public static boolean isListComponentTypeClass(PsiClassType type) {
        PsiClass pc = type.resolve();
        if (pc == null) {
            return false;
        }

        for (String listComponentClass : LIST_COMPONENT_CLASSES) {
            if (("com.telsaria.cuba.gui.components." + listComponentClass).equals(pc.getQualifiedName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Prefers the id attribute when it holds non-blank text, otherwise returns property, which may
     * be null. For example, id="  " with property="name" gives "name".
     */
    @Nullable
    public static String getFieldPropertyValue(XmlTag tag) {
        String attributeValue = tag.getAttributeValue(ID_ATTR);
        return StringUtils.isNotBlank(attributeValue) ? attributeValue : tag.getAttributeValue(PROPERTY_ATTR);
    }

    /**
     * Walks up the superclass chain. It returns the first extends-clause type with exactly one
     * type argument, provided that argument is a class type. For class MyEditor extends
     * StandardEditor<Customer>, the result is the Customer type. A supertype with no arguments or
     * with two arguments is skipped, and the search recurses into the superclass. It ends with
     * null at a class that has no superclass.
     */
    private static PsiClassType getParentGenericClassType(@NotNull PsiClass psiClass) {
        JvmReferenceType superType = psiClass.getSuperClassType();
        if (superType instanceof PsiClassReferenceType &&
                ((PsiClassReferenceType) superType).getParameterCount() == 1) {
            PsiType psiType = ((PsiClassReferenceType) superType).getParameters()[0];

            if (psiType instanceof PsiClassType) {
                return (PsiClassType)psiType;
            }
        }
        PsiClass superClass = psiClass.getSuperClass();
        if (superClass == null) {
            return null;
        }
        return getParentGenericClassType(superClass);
    }

    /**
     * Resolves the type found by getParentGenericClassType and accepts it only if
     * MetadataUtil.isEntity agrees. An unresolved type, or a non-entity argument such as String,
     * gives null.
     */
    @Nullable
    public static PsiClass getGenericEntityClass(@NotNull PsiClass controllerClass) {
        PsiClassType type = getParentGenericClassType(controllerClass);
        if (type == null) {
            return null;
        }
        PsiClass entity = type.resolve();
        if (entity != null && MetadataUtil.isEntity(entity)) {
            return entity;
        }
        return null;
    }

}
