/*
 * Declares the catalogue of editable properties for layout components as public static final
 * constants. Each constant is a ComponentProperty object built once, while the class is being
 * initialized. Most are instances of generic typed bases: boolean, integer, long, double, string,
 * localizable string, select, date and size. The constructors take a name string, often a value,
 * and the component classes or interfaces passed to them. The rest are dedicated subclasses built
 * with no arguments or with only a name. Initialization runs top to bottom, after
 * NoGuiComponentProperties, and calling the empty initialize() method forces it to happen.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.common.model.ScreenOpenType;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GroupBoxLayout;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionOwner;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasContextHelp;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasFormatter;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasHierarchyProperty;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasInputPrompt;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasRequirements;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasSettings;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasTabIndex;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTextArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.BrowserFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.BulkEditor;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.gui.impl.ColorPicker;
import com.telsaria.studio.ui.sd.layout.gui.impl.CurrencyField;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.DateField;
import com.telsaria.studio.ui.sd.layout.gui.impl.DatePicker;
import com.telsaria.studio.ui.sd.layout.gui.impl.Embedded;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentProperty;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.JsComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Label;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.Link;
import com.telsaria.studio.ui.sd.layout.gui.impl.LookupField;
import com.telsaria.studio.ui.sd.layout.gui.impl.LookupPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.MaskedField;
import com.telsaria.studio.ui.sd.layout.gui.impl.OptionsGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.OptionsList;
import com.telsaria.studio.ui.sd.layout.gui.impl.PasswordField;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupView;
import com.telsaria.studio.ui.sd.layout.gui.impl.ProgressBar;
import com.telsaria.studio.ui.sd.layout.gui.impl.ResizableTextArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.ResourceView;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.SearchPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.SourceCodeEditor;
import com.telsaria.studio.ui.sd.layout.gui.impl.Suggestion;
import com.telsaria.studio.ui.sd.layout.gui.impl.SuggestionField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TimeField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.gui.impl.TwinColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownNoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.WindowActionsFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.AbstractChartComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.MapViewer;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.SideMenu;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DoubleComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.IntegerComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.LongComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.SelectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.SimpleDateFormatProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.TextChangeEventModeProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.AggregationComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.AlignComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ApplyToComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.BasicDatatypePropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.BoxExpandRatioComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.BulkEditorColumnsModeProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ButtonShortcutComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ButtonsPanelExpandProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CalendarDateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CaptionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CaptionPropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CategoriesDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ChildrenCaptionAlignmentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ClosePopupOnOutsideClickProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ColumnAlignComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CommonDatatypeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CssComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataContainerProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataGridColumnResizeModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataGridSelectionModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourcePropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DateDatatypePropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DateFieldDatatypeProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DateFieldResolutionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DayNamesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DsAliasesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.EditableComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.EnableComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ExpandComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ExpandedComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.FieldGroupBorderComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.FieldGroupCaptionAlignmentComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.FieldGroupFieldsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.FileStoragePutModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.FileUploadBooleanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.FileUploadLocalizableComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.FilterCustomComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.FilterPropertiesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.FilterPropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ForTableComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.FormatterComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridColSpanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridColumnComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridLayoutColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridRowComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridRowSpanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridRowsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GroupTableColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.HeightComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.HeightNonDefaultComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.HierarchyColumnComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.HierarchyPropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.HtmlBoxTemplateContentComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.IconComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ImageDatasourcePropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ImageScaleModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.JsDependenciesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.LabelValueComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.LocalizableStringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.LookupFilterModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MarginComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MaskedFieldValueModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MetaClassComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MethodInvokeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MonthNamesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MultiSelectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OptionsEnumComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OptionsGroupOrientationComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OrderedBooleanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PasswordFieldCapsLockIndicatorProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PivotTableAggregationComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PivotTableAggregationsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PivotTableColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PivotTableDerivedPropertiesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PivotTableFunctionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PivotTableInclusionsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PivotTablePropertiesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PivotTablePropertiesListComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PivotTableRendererComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PivotTableRendererOptionsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PivotTableRenderersComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PivotTableRowsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PopupButtonMenuWidthProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PopupButtonTogglePopupVisibilityOnClickProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PropertyOfTableColumnProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ReferrerpolicyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.RelatedEntitiesPropertiesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ResourceViewResourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ResponsiveComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.RuntimePropertiesDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ScreenComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ScrollBarsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SizeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SourceCodeEditorModeProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SplitPositionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.StringModelComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.StringSizeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.StudioComponentInfoBarAlignProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.StyleNameComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SuggestionFieldQueryComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableColumnEditableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableColumnRenderProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableColumnSortDirectionProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableHeaderModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableRowsCountComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TemplateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TextAreaResizableDirectionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TextAreaRowsProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TextCaseConversionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TimeFieldDatatypeProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TimeFormatComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListButtonCaptionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListButtonIconComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListFilterModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListLookupComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListLookupInputPromptComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListLookupScreenComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListMultiselectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListOpenTypeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListOptionsCaptionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListOptionsContainerComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListOptionsDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListPositionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TreeCaptionPropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TreeContentModeProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TreeDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.UnmodifiableXmlComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ValidatorComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ValidatorsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.VisibleComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.WidthComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.WidthNonDefaultComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.XmlTagComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.util.Allow;
import com.telsaria.studio.ui.util.Sandbox;
import com.vaadin.server.Sizeable;

import java.util.Arrays;

/**
 * Extends NoGuiComponentProperties, so the superclass's static fields are set before any
 * initializer here runs. OPEN_TYPE_OPTIONS, used near the end of this class, is one of them. The
 * constants are grouped by component kind under line comments. Several constants reuse one name
 * string and differ only in the classes passed, so anything that tells properties apart by name
 * alone will see duplicates.
 */
public class GuiComponentProperties extends NoGuiComponentProperties {

    /**
     * The method body is empty, but invoking a static method makes the JVM initialize the class if
     * that has not happened yet. So the first call builds every constant below in textual order,
     * after the superclass has been initialized. Later calls do nothing.
     */
    public static void initialize() {
    }

    /**
     * This is the first of four constants named "xml" that use UnmodifiableXmlComponentProperty
     * with a null value. The others are XML_NO_GUI, CHART_CHILDREN_XML and FILTER_PROPERTIES_XML.
     * They differ only in the class passed, here UnknownComponent.
     */
    public static final ComponentProperty XML =
            new UnmodifiableXmlComponentProperty("xml", null, UnknownComponent.class);

    /**
     * Same constructor, name and null value as XML above. The only difference is
     * UnknownNoGuiComponent, so the generic component and the non-visual component each get their
     * own instance.
     */
    public static final ComponentProperty XML_NO_GUI =
            new UnmodifiableXmlComponentProperty("xml", null, UnknownNoGuiComponent.class);

    /**
     * Built with no arguments. Its name, value and target classes therefore come from
     * StudioComponentInfoBarAlignProperty itself and cannot be changed here.
     */
    public static final ComponentProperty STUDIO_COMPONENT_INFO_BAR_ALIGN =
            new StudioComponentInfoBarAlignProperty();

    public static final ComponentProperty STYLE_NAME =
            new StyleNameComponentProperty();

    public static final ComponentProperty ICON =
            new IconComponentProperty();

    /**
     * ENABLE, VISIBLE, WIDTH and HEIGHT all use dedicated no-argument subclasses rather than
     * BooleanComponentProperty or a size property with explicit classes. Their defaults are fixed
     * inside those subclasses.
     */
    public static final ComponentProperty ENABLE =
            new EnableComponentProperty();

    public static final ComponentProperty VISIBLE =
            new VisibleComponentProperty();

    /**
     * Uses the no-argument WidthComponentProperty constructor. FORM_COLUMN_WIDTH below calls the
     * same class with an explicit name, SizeValue.SIZE_UNDEFINED and FormColumn.
     */
    public static final ComponentProperty WIDTH =
            new WidthComponentProperty();

    /**
     * Passes "100%" and nine container classes: GroupBox, TabSheet, VerticalScrollBox, IFrame,
     * Fragment, RuntimePropertiesFrame, Filter, HtmlBox and Accordion. Adding or removing a class
     * here changes which containers get this width instance with the "100%" value.
     * SOURCE_CODE_EDITOR_WIDTH uses the same class with "300px".
     */
    public static final ComponentProperty WIDTH_FULL =
            new WidthNonDefaultComponentProperty("100%",
                    GroupBox.class,
                    TabSheet.class,
                    VerticalScrollBox.class,
                    IFrame.class,
                    Fragment.class,
                    RuntimePropertiesFrame.class,
                    Filter.class,
                    HtmlBox.class,
                    Accordion.class
            );

    public static final ComponentProperty HEIGHT =
            new HeightComponentProperty();

    /**
     * The only double-typed property for layout slots. It passes 0.0 and applies to exactly two
     * classes, GridRow and FormColumn. TREE_ROW_HEIGHT is the other DoubleComponentProperty, with
     * -1d.
     */
    public static final ComponentProperty FLEX =
            new DoubleComponentProperty("flex", 0.0, GridRow.class, FormColumn.class);

    /**
     * Targets the HasInputPrompt interface rather than concrete classes. Any component type
     * implementing that interface is covered without being listed here. DESCRIPTION,
     * SETTINGS_ENABLED and TAB_INDEX follow the same interface pattern.
     */
    public static final ComponentProperty INPUT_PROMPT =
            new LocalizableStringComponentProperty("inputPrompt", null, HasInputPrompt.class);

    public static final ComponentProperty RESPONSIVE =
            new ResponsiveComponentProperty();

    public static final ComponentProperty CSS =
            new CssComponentProperty();

    /**
     * Built with no arguments. Compare TABLE_COLUMN_EXPAND_RATIO further down, an integer property
     * named "expandRatio" with 0 for TableColumn only.
     */
    public static final ComponentProperty BOX_EXPAND_RATIO =
            new BoxExpandRatioComponentProperty();

    public static final ComponentProperty CAPTION =
            new CaptionComponentProperty();

    /**
     * Localizable string with a null value for HasDescription implementers. FormField also has
     * FORM_FIELD_DESCRIPTION_AS_HTML, a separate boolean.
     */
    public static final ComponentProperty DESCRIPTION =
            new LocalizableStringComponentProperty("description", null, HasDescription.class);

    /**
     * Passes a primitive true, which is autoboxed. Elsewhere Boolean.TRUE or Boolean.FALSE is
     * passed directly, and both forms reach the same constructor.
     */
    public static final ComponentProperty SETTINGS_ENABLED =
            new BooleanComponentProperty("settingsEnabled", true, HasSettings.class);

    /**
     * Integer property "tabIndex" with 0, bound through the HasTabIndex interface.
     */
    public static final ComponentProperty TAB_INDEX =
            new IntegerComponentProperty("tabIndex", 0, HasTabIndex.class);

    public static final ComponentProperty EDITABLE =
            new EditableComponentProperty();

    /**
     * MarginComponentProperty takes the name followed by target classes, here Container and
     * Filter. GROUPBOX_OUTER_MARGIN reuses the class with "outerMargin" for GroupBoxLayout only.
     */
    public static final ComponentProperty MARGIN =
            new MarginComponentProperty("margin", Container.class, Filter.class);

    /**
     * Targets the nested type Container.Spacing, not Container itself. So only containers
     * implementing Spacing get this false-valued boolean, while MARGIN covers every Container.
     */
    public static final ComponentProperty SPACING =
            new BooleanComponentProperty("spacing", false, Container.Spacing.class);

    public static final ComponentProperty ALIGNMENT =
            new AlignComponentProperty();

    public static final ComponentProperty EXPAND =
            new ExpandComponentProperty();

    /**
     * EXPAND and EXPANDED are two distinct dedicated subclasses with no arguments, and neither is
     * related to BOX_EXPAND_RATIO.
     */
    public static final ComponentProperty EXPANDED =
            new ExpandedComponentProperty();

    //Layout properties
    public static final ComponentProperty LAYOUT_MIN_WIDTH =
            new StringSizeComponentProperty("minWidth", Layout.class);

    /**
     * The four Layout min/max sizes use StringSizeComponentProperty with just a name and Layout,
     * passing no value. The six ScrollBox content sizes below reuse the same two-argument shape.
     */
    public static final ComponentProperty LAYOUT_MAX_WIDTH =
            new StringSizeComponentProperty("maxWidth", Layout.class);

    public static final ComponentProperty LAYOUT_MIN_HEIGHT =
            new StringSizeComponentProperty("minHeight", Layout.class);

    public static final ComponentProperty LAYOUT_MAX_HEIGHT =
            new StringSizeComponentProperty("maxHeight", Layout.class);

    /**
     * Restricts units to PIXELS and PERCENTAGE from Vaadin's Sizeable.Unit, built with
     * Arrays.asList as a fixed-size list. The number 1001 and the key "componentHeight" are passed
     * as given. Only Layout is targeted.
     */
    public static final ComponentProperty LAYOUT_HEIGHT =
            new SizeComponentProperty("height", Arrays.asList(Sizeable.Unit.PIXELS, Sizeable.Unit.PERCENTAGE), 1001,
                    "componentHeight", Layout.class);

    /**
     * Mirrors LAYOUT_HEIGHT with the same unit list and the same 1001. It changes only the name to
     * "width" and the key to "componentWidth".
     */
    public static final ComponentProperty LAYOUT_WIDTH =
            new SizeComponentProperty("width", Arrays.asList(Sizeable.Unit.PIXELS, Sizeable.Unit.PERCENTAGE), 1001,
                    "componentWidth", Layout.class);

    //DS properties
    public static final ComponentProperty DATASOURCE =
            new DatasourceComponentProperty("datasource", null, DataAware.class, false);

    /**
     * Same argument shape as DATASOURCE: name, null, DataAware and false.
     * OPTIONS_DATA_CONTAINER_PROPERTY uses this class with true and HasOptionsDatasource.
     */
    public static final ComponentProperty DATA_CONTAINER =
            new DataContainerProperty("dataContainer", null, DataAware.class, false);

    public static final ComponentProperty DATA_LOADER_CHOOSER =
            new DataLoaderComponentProperty();

    /**
     * Declared with its concrete type DatasourcePropertyComponentProperty instead of
     * ComponentProperty. Callers can therefore use that subclass's own members without a cast. The
     * same holds for every constant in this class whose declared type is not ComponentProperty.
     * The name "property" is also used by TABLE_COLUMN_PROPERTY.
     */
    public static final DatasourcePropertyComponentProperty PROPERTY =
            new DatasourcePropertyComponentProperty("property", null, AttributeDataAware.class);

    /**
     * Bound through the ActionOwner interface nested in GuiComponent, with a null value.
     */
    public static final ComponentProperty ACTION =
            new ActionComponentProperty("action", null, ActionOwner.class);

    //Nested screens properties
    public static final ComponentProperty IFRAME_SCREEN =
            new ScreenComponentProperty("screen", null, IFrame.class);

    /**
     * Plain string "src" for IFrame. EMBEDDED_SRC reuses the name for Embedded as a separate
     * instance.
     */
    public static final ComponentProperty IFRAME_SRC =
            new StringComponentProperty("src", null, IFrame.class);

    public static final ComponentProperty FRAME_DS_ALIAS =
            new DsAliasesComponentProperty();

    /**
     * Shares the name "screen" and the null value with IFRAME_SCREEN. Only the target class,
     * Fragment, separates them. TABLE_COLUMN_LINK_SCREEN uses the same class under "linkScreen".
     */
    public static final ComponentProperty FRAGMENT_SCREEN =
            new ScreenComponentProperty("screen", null, Fragment.class);

    /**
     * FragmentProperty gets three separate string properties, "name", "value" and "ref", all with
     * null values. Each is its own instance even though the constructor calls are identical apart
     * from the name.
     */
    public static final ComponentProperty FRAGMENT_PROPERTY_NAME =
            new StringComponentProperty("name", null, FragmentProperty.class);

    public static final ComponentProperty FRAGMENT_PROPERTY_VALUE =
            new StringComponentProperty("value", null, FragmentProperty.class);

    public static final ComponentProperty FRAGMENT_PROPERTY_REF =
            new StringComponentProperty("ref", null, FragmentProperty.class);

    //WindowActionsFrame properties
    public static final ComponentProperty WINDOW_ACTIONS_FRAME_EXTENDED =
            new BooleanComponentProperty("extended", false, WindowActionsFrame.class);

    //Label properties
    public static final ComponentProperty LABEL_VALUE =
            new LabelValueComponentProperty();

    /**
     * FormatterComponentProperty takes only the target interface HasFormatter, so its name and
     * value come from that subclass.
     */
    public static final ComponentProperty FORMATTER =
            new FormatterComponentProperty(HasFormatter.class);

    /**
     * Label is the only target, with a false value.
     */
    public static final ComponentProperty LABEL_HTML_ENABLED =
            new BooleanComponentProperty("htmlEnabled", false, Label.class);

    //Button properties

    public static final ComponentProperty BUTTON_DISABLE_ON_CLICK =
            new BooleanComponentProperty("disableOnClick", false, Button.class);

    /**
     * One of three separate "captionAsHtml" booleans with false, for Button, PopupView and
     * FormField. Changing one does not affect the others.
     */
    public static final ComponentProperty BUTTON_CAPTION_AS_HTML =
            new BooleanComponentProperty("captionAsHtml", false, Button.class);

    /**
     * Built with no arguments. Button also has BUTTON_DISABLE_ON_CLICK, BUTTON_CAPTION_AS_HTML and
     * BUTTON_INVOKE declared with explicit classes.
     */
    public static final ComponentProperty BUTTON_SHORTCUT =
            new ButtonShortcutComponentProperty();

    //FileUploadField properties
    public static final ComponentProperty FILE_UPLOAD_PERMITTED_EXTENSIONS =
            new StringComponentProperty("permittedExtensions", null, FileUploadField.class);

    /**
     * The only LongComponentProperty in the class. The 0L literal is a long, matching that type.
     */
    public static final ComponentProperty FILE_SIZE_LIMIT =
            new LongComponentProperty("fileSizeLimit", 0L, FileUploadField.class);

    /**
     * FILE_UPLOAD_ACCEPT, DROP_ZONE and PASTE_ZONE are plain strings with null values for
     * FileUploadField. DROP_ZONE_PROMPT, right below, is localizable instead.
     */
    public static final ComponentProperty FILE_UPLOAD_ACCEPT =
            new StringComponentProperty("accept", null, FileUploadField.class);

    public static final ComponentProperty FILE_UPLOAD_DROP_ZONE =
            new StringComponentProperty("dropZone", null, FileUploadField.class);

    public static final ComponentProperty FILE_UPLOAD_DROP_ZONE_PROMPT =
            new LocalizableStringComponentProperty("dropZonePrompt", null, FileUploadField.class);

    public static final ComponentProperty FILE_UPLOAD_PASTE_ZONE =
            new StringComponentProperty("pasteZone", null, FileUploadField.class);

    /**
     * FileUploadBooleanComponentProperty is called with only a name and a value, with no class.
     * The target comes from that subclass, unlike BooleanComponentProperty, which is always given
     * classes here.
     */
    public static final ComponentProperty FILE_UPLOAD_SHOW_FILE_NAME =
            new FileUploadBooleanComponentProperty("showFileName", false);

    /**
     * The upload button and the clear button each get caption, description and icon entries, six
     * FileUploadLocalizableComponentProperty instances in all, each with a null value. The icon
     * entries also use the localizable type.
     */
    public static final ComponentProperty FILE_UPLOAD_BUTTON_CAPTION =
            new FileUploadLocalizableComponentProperty("uploadButtonCaption", null);

    public static final ComponentProperty FILE_UPLOAD_BUTTON_DESCRIPTION =
            new FileUploadLocalizableComponentProperty("uploadButtonDescription", null);

    public static final ComponentProperty FILE_UPLOAD_BUTTON_ICON =
            new FileUploadLocalizableComponentProperty("uploadButtonIcon", null);

    /**
     * The clear-button toggle uses the same FileUpload boolean subclass as showFileName, with
     * false.
     */
    public static final ComponentProperty FILE_UPLOAD_SHOW_CLEAR_BTN =
            new FileUploadBooleanComponentProperty("showClearButton", false);

    public static final ComponentProperty FILE_UPLOAD_CLEAR_BUTTON_CAPTION =
            new FileUploadLocalizableComponentProperty("clearButtonCaption", null);

    public static final ComponentProperty FILE_UPLOAD_CLEAR_BUTTON_DESCRIPTION =
            new FileUploadLocalizableComponentProperty("clearButtonDescription", null);

    public static final ComponentProperty FILE_UPLOAD_CLEAR_BUTTON_ICON =
            new FileUploadLocalizableComponentProperty("clearButtonIcon", null);

    /**
     * Built with no arguments. Its name and options come from FileStoragePutModeComponentProperty.
     */
    public static final ComponentProperty FILE_UPLOAD_MODE =
            new FileStoragePutModeComponentProperty();


    /**
     * MethodInvokeComponentProperty with "invoke" for Button. TABLE_COLUMN_GENERATOR and
     * TABLE_COLUMN_LINK_INVOKE reuse the class for TableColumn under "generator" and "linkInvoke".
     */
    public static final ComponentProperty BUTTON_INVOKE =
            new MethodInvokeComponentProperty("invoke", null, Button.class);

    //Field properties
    public static final ComponentProperty REQUIRED =
            new BooleanComponentProperty("required", Boolean.FALSE, HasRequirements.class);

    /**
     * Pairs with REQUIRED. Both target HasRequirements, so a component implementing that interface
     * gets the flag and its localizable message together.
     */
    public static final ComponentProperty REQUIRED_MESSAGE =
            new LocalizableStringComponentProperty("requiredMessage", null, HasRequirements.class);

    /**
     * The single validator takes GuiField as its only argument.
     */
    public static final ComponentProperty FIELD_VALIDATOR =
            new ValidatorComponentProperty(GuiField.class);

    /**
     * The plural form, for the same GuiField class, is declared with its concrete type
     * ValidatorsComponentProperty.
     */
    public static final ValidatorsComponentProperty FIELD_VALIDATORS =
            new ValidatorsComponentProperty(GuiField.class);

    //Text fields properties
    public static final ComponentProperty TEXT_MAX_LENGTH =
            new IntegerComponentProperty("maxLength", -1, TextField.class, AbstractTextArea.class, PasswordField.class);

    /**
     * Applies to TextField and AbstractTextArea only, with true. TEXT_MAX_LENGTH also includes
     * PasswordField, so a password field has a max length but no trim entry.
     */
    public static final ComponentProperty TEXT_TRIM =
            new BooleanComponentProperty("trim", true, TextField.class, AbstractTextArea.class);

    public static final ComponentProperty TEXT_CASE_CONVERSION =
            new TextCaseConversionComponentProperty();

    /**
     * CommonDatatypeComponentProperty is instantiated once per class: TextField here, then
     * AbstractTextArea and MaskedField below. Each instance is separate.
     */
    public static final ComponentProperty TEXT_FIELD_DATATYPE =
            new CommonDatatypeComponentProperty(TextField.class);

    /**
     * Integer with 400, for the same TextField and AbstractTextArea pair as TEXT_TRIM.
     */
    public static final ComponentProperty TEXT_CHANGE_TIMEOUT =
            new IntegerComponentProperty("textChangeTimeout", 400, TextField.class, AbstractTextArea.class);

    /**
     * TEXT_CHANGE_EVENT_MODE comes from the baseprop package, unlike most dedicated subclasses
     * here, which come from prop.
     */
    public static final ComponentProperty TEXT_CHANGE_EVENT_MODE =
            new TextChangeEventModeProperty();

    /**
     * The boolean "resizable" targets TextArea only. TABLE_COLUMN_RESIZABLE reuses the name for
     * TableColumn with TRUE.
     */
    public static final ComponentProperty TEXT_AREA_RESIZABLE =
            new BooleanComponentProperty("resizable", Boolean.FALSE, TextArea.class);

    /**
     * Built with no arguments. TEXT_AREA_COLUMNS below is a plain integer named "cols" with 0 on
     * AbstractTextArea.
     */
    public static final ComponentProperty TEXT_AREA_ROWS =
            new TextAreaRowsProperty();

    /**
     * "cols" is integer-typed here. RUNTIME_PROPERTIES_COLS reuses the name as a string property
     * for RuntimePropertiesFrame.
     */
    public static final ComponentProperty TEXT_AREA_COLUMNS =
            new IntegerComponentProperty("cols", 0, AbstractTextArea.class);

    /**
     * Passes ResizableDirection.NONE for TextArea. RESIZABLE_TEXT_AREA_RESIZABLE_DIRECTION builds
     * the same class with BOTH for ResizableTextArea, so the starting direction depends on which
     * component class is edited.
     */
    public static final ComponentProperty TEXT_AREA_RESIZABLE_DIRECTION =
            new TextAreaResizableDirectionComponentProperty(AbstractTextArea.ResizableDirection.NONE, TextArea.class);

    /**
     * Datatype entry for every AbstractTextArea subclass, a separate instance from
     * TEXT_FIELD_DATATYPE.
     */
    public static final ComponentProperty TEXT_AREA_DATATYPE =
            new CommonDatatypeComponentProperty(AbstractTextArea.class);

    //ResizableTextArea properties
    public static final ComponentProperty RESIZABLE_TEXT_AREA_RESIZABLE_DIRECTION =
            new TextAreaResizableDirectionComponentProperty(AbstractTextArea.ResizableDirection.BOTH, ResizableTextArea.class);

    //MaskedField properties
    public static final ComponentProperty MASKED_FIELD_MASK =
            new StringComponentProperty("mask", null, MaskedField.class);

    /**
     * MaskedField gets its own value-mode subclass, and MASKED_FIELD_DATATYPE below is a separate
     * datatype instance.
     */
    public static final ComponentProperty MASKED_FIELD_VALUE_MODE =
            new MaskedFieldValueModeComponentProperty();

    public static final ComponentProperty MASKED_FIELD_DATATYPE =
            new CommonDatatypeComponentProperty(MaskedField.class);

    /**
     * Built with no arguments. PasswordField also appears in TEXT_MAX_LENGTH.
     */
    public static final ComponentProperty PASSWORD_FIELD_CAPS_LOCK_INDICATOR =
            new PasswordFieldCapsLockIndicatorProperty();

    //Split panel properties
    public static final ComponentProperty SPLIT_POS =
            new SplitPositionComponentProperty("pos", "componentSplitPosition", "50");

    /**
     * SplitPositionComponentProperty takes a name, a key and a string value, with no class.
     * SPLIT_POS passes "50" without a unit, while this and MIN_SPLIT_POS pass percent strings,
     * "100%" and "0%".
     */
    public static final ComponentProperty MAX_SPLIT_POS =
            new SplitPositionComponentProperty("maxSplitPosition", "componentMaxSplitPosition", "100%");

    public static final ComponentProperty MIN_SPLIT_POS =
            new SplitPositionComponentProperty("minSplitPosition", "componentMinSplitPosition", "0%");

    /**
     * REVERSE_POS and SPLIT_DOCKABLE target the Split interface, so both split-panel orientations
     * share them. The dock mode itself is split into horizontal and vertical constants.
     */
    public static final ComponentProperty REVERSE_POS =
            new BooleanComponentProperty("reversePosition", false, Split.class);

    public static final ComponentProperty SPLIT_DOCKABLE =
            new BooleanComponentProperty("dockable", false, Split.class);

    /**
     * The dock modes on offer depend on orientation: horizontal panels get LEFT and RIGHT, with
     * LEFT as the default. Values are the dock mode names (HorizontalSplitPanel.DockMode here), so renaming one
     * changes what is written to XML.
     */
    public static final ComponentProperty HOR_SPLIT_DOCK_MODE =
            new SelectComponentProperty("dockMode", HorizontalSplitPanel.DockMode.LEFT.getValue(),
                    new String[]{HorizontalSplitPanel.DockMode.LEFT.getValue(), HorizontalSplitPanel.DockMode.RIGHT.getValue()},
                    false, true, HorizontalSplitPanel.class);

    /**
     * Vertical counterpart of HOR_SPLIT_DOCK_MODE, with the same name "dockMode" and the same
     * false, true flags. The option strings "TOP" and "BOTTOM" are literals, not enum values.
     */
    public static final ComponentProperty VERT_SPLIT_DOCK_MODE =
            new SelectComponentProperty("dockMode", "TOP",
                    new String[]{"TOP", "BOTTOM"},
                    false, true, VerticalSplitPanel.class);

    //GridLayout properties
    public static final ComponentProperty GRID_COLUMNS =
            new GridLayoutColumnsComponentProperty();

    /**
     * The six GridLayout entries, for columns, rows, row, column, colspan and rowspan, are all
     * built with no arguments.
     */
    public static final ComponentProperty GRID_ROWS =
            new GridRowsComponentProperty();

    public static final ComponentProperty GRID_ROW =
            new GridRowComponentProperty();

    public static final ComponentProperty GRID_COLUMN =
            new GridColumnComponentProperty();

    public static final ComponentProperty GRID_COLSPAN =
            new GridColSpanComponentProperty();

    public static final ComponentProperty GRID_ROWSPAN =
            new GridRowSpanComponentProperty();

    //TabSheet properties
    public static final ComponentProperty TAB_LAZY =
            new BooleanComponentProperty("lazy", false, Tab.class);

    /**
     * The only tab-related constant listing both TabSheet and Accordion. TABS_VISIBLE and TAB_LAZY
     * each name a single class.
     */
    public static final ComponentProperty TAB_CAPTIONS_AS_HTML =
            new BooleanComponentProperty("tabCaptionsAsHtml", false, TabSheet.class, Accordion.class);

    /**
     * true for TabSheet only.
     */
    public static final ComponentProperty TABS_VISIBLE =
            new BooleanComponentProperty("tabsVisible", true, TabSheet.class);

    //Link properties
    public static final ComponentProperty LINK_URL =
            new StringComponentProperty("url", null, Link.class);

    /**
     * LINK_URL and LINK_TARGET start with null.
     */
    public static final ComponentProperty LINK_TARGET =
            new StringComponentProperty("target", null, Link.class);

    /**
     * LINK_REL is the only Link string given a non-null value, the literal "noopener noreferrer".
     */
    public static final ComponentProperty LINK_REL =
            new StringComponentProperty("rel", "noopener noreferrer", Link.class);

    //TableButton properties
    public static final ComponentProperty TABLE_BUTTON_OPEN_TYPE =
            new SelectComponentProperty("openType", null, ScreenOpenType.values(), TableButton.class);

    /**
     * Built with no arguments.
     */
    public static final ComponentProperty TABLE_BUTTON_FOR_TABLE =
            new ForTableComponentProperty();

    /**
     * Passes "" rather than null as its value. BULK_EDITOR_INCLUDE does the same.
     */
    public static final ComponentProperty TABLE_BUTTON_EXCLUDE =
            new StringComponentProperty("exclude", "", TableButton.class);

    //FieldGroup properties
    public static final RelatedEntitiesPropertiesComponentProperty RELATED_ENTITIES_PROPERTIES =
            new RelatedEntitiesPropertiesComponentProperty();

    //BulkEditor properties
    public static final ComponentProperty BULK_EDITOR_INCLUDE =
            new StringComponentProperty("includeProperties", "", BulkEditor.class);

    /**
     * Built with no arguments.
     */
    public static final ComponentProperty BULK_EDITOR_COLUMNS_MODE =
            new BulkEditorColumnsModeProperty();

    //MapViewer properties
    public static final ComponentProperty MAP_VIEWER_VENDOR =
            new SelectComponentProperty("vendor", "google", new String[]{"google"}, MapViewer.class);

    /**
     * Four map types, with "roadmap" as the value. MAP_VIEWER_VENDOR above offers the single
     * option "google".
     */
    public static final ComponentProperty MAP_VIEWER_MAP_TYPE =
            new SelectComponentProperty("mapType", "roadmap",
                    new String[]{"roadmap", "satellite", "hybrid", "terrain"}, MapViewer.class);

    //AbstractChart properties
    public static final ComponentProperty CHART_CHILDREN_XML =
            new UnmodifiableXmlComponentProperty("xml", null, AbstractChartComponent.class);

    //PivotTable properties
    public static final ComponentProperty PIVOT_TABLE_EDITABLE =
            new BooleanComponentProperty("editable", false, PivotTable.class);

    /**
     * PivotTable booleans, "editable" and "autoSortUnusedProperties", both start false. The name
     * "editable" is shared with TABLE_EDITABLE, which targets Table.
     */
    public static final ComponentProperty PIVOT_TABLE_AUTO_SORT_UNUSED_PROPERTIES =
            new BooleanComponentProperty("autoSortUnusedProperties", false, PivotTable.class);

    /**
     * Declared as a string, not a boolean, with a null value.
     */
    public static final ComponentProperty PIVOT_TABLE_UNUSED_PROPERTIES_VERTICAL =
            new StringComponentProperty("unusedPropertiesVertical", null, PivotTable.class);

    /**
     * Integer with 0 for PivotTable.
     */
    public static final ComponentProperty PIVOT_TABLE_MENU_LIMIT =
            new IntegerComponentProperty("menuLimit", 0, PivotTable.class);

    public static final ComponentProperty PIVOT_TABLE_RENDERER =
            new PivotTableRendererComponentProperty();

    public static final ComponentProperty PIVOT_TABLE_PROPERTIES =
            new PivotTablePropertiesComponentProperty();

    public static final ComponentProperty PIVOT_TABLE_COLUMNS =
            new PivotTableColumnsComponentProperty();

    public static final ComponentProperty PIVOT_TABLE_ROWS =
            new PivotTableRowsComponentProperty();

    public static final ComponentProperty PIVOT_TABLE_AGGREGATION =
            new PivotTableAggregationComponentProperty();

    /**
     * PivotTablePropertiesListComponentProperty takes only a name. It is instantiated twice, as
     * "aggregationProperties" and "hiddenProperties".
     */
    public static final ComponentProperty PIVOT_TABLE_AGGREGATION_PROPERTIES =
            new PivotTablePropertiesListComponentProperty("aggregationProperties");

    public static final ComponentProperty PIVOT_TABLE_AGGREGATIONS =
            new PivotTableAggregationsComponentProperty();

    public static final ComponentProperty PIVOT_TABLE_RENDERERS =
            new PivotTableRenderersComponentProperty();

    public static final ComponentProperty PIVOT_TABLE_HIDDEN_PROPERTIES =
            new PivotTablePropertiesListComponentProperty("hiddenProperties");

    /**
     * PivotTableFunctionComponentProperty is reused for "filterFunction" and "sortersFunction",
     * with only the name passed.
     */
    public static final ComponentProperty PIVOT_TABLE_FILTER_FUNCTION =
            new PivotTableFunctionComponentProperty("filterFunction");

    public static final ComponentProperty PIVOT_TABLE_SORTERS_FUNCTION =
            new PivotTableFunctionComponentProperty("sortersFunction");

    public static final ComponentProperty PIVOT_TABLE_RENDERER_OPTIONS =
            new PivotTableRendererOptionsComponentProperty();

    /**
     * "inclusions" and "exclusions" are two instances of PivotTableInclusionsComponentProperty
     * that differ only by name.
     */
    public static final ComponentProperty PIVOT_TABLE_INCLUSIONS =
            new PivotTableInclusionsComponentProperty("inclusions");

    public static final ComponentProperty PIVOT_TABLE_EXCLUSIONS =
            new PivotTableInclusionsComponentProperty("exclusions");

    /**
     * Built with no arguments, like the renderer, aggregation and column/row entries above.
     */
    public static final ComponentProperty PIVOT_TABLE_DERIVED_PROPERTIES =
            new PivotTableDerivedPropertiesComponentProperty();

    //GroupBox properties
    public static final ComponentProperty COLLAPSABLE =
            new BooleanComponentProperty("collapsable", Boolean.FALSE, GroupBoxLayout.class);

    /**
     * The only GroupBox-section constant that also targets TableColumn. Changing its name or value
     * affects both kinds.
     */
    public static final ComponentProperty COLLAPSED =
            new BooleanComponentProperty("collapsed", Boolean.FALSE, GroupBoxLayout.class, TableColumn.class);

    /**
     * Boolean "showAsPanel" with FALSE for GroupBoxLayout.
     */
    public static final ComponentProperty GROUPBOX_SHOW_AS_PANEL =
            new BooleanComponentProperty("showAsPanel", Boolean.FALSE, GroupBoxLayout.class);

    /**
     * Second MarginComponentProperty instance, named "outerMargin", for GroupBoxLayout only.
     */
    public static final ComponentProperty GROUPBOX_OUTER_MARGIN =
            new MarginComponentProperty("outerMargin", GroupBoxLayout.class);

    //AbstractTable properties
    public static final ComponentProperty TABLE_ROWS_COUNT =
            new TableRowsCountComponentProperty();

    /**
     * The AbstractTable booleans cover every table subclass: reorderingAllowed TRUE and
     * aggregatable FALSE.
     */
    public static final ComponentProperty TABLE_REORDERING_ALLOWED =
            new BooleanComponentProperty("reorderingAllowed", Boolean.TRUE, AbstractTable.class);

    /**
     * Also lists TableColumn, so a column carries the same "sortable" property with TRUE as the
     * table.
     */
    public static final ComponentProperty TABLE_SORTABLE =
            new BooleanComponentProperty("sortable", Boolean.TRUE, AbstractTable.class, TableColumn.class);

    public static final ComponentProperty TABLE_AGGREGATABLE =
            new BooleanComponentProperty("aggregatable", Boolean.FALSE, AbstractTable.class);

    /**
     * Built with no arguments.
     */
    public static final ComponentProperty TABLE_DATASOURCE =
            new TableDatasourceComponentProperty();

    /**
     * TableColumnsComponentProperty receives false with Table here. DATA_GRID_COLUMNS builds it
     * with true and DataGrid. GROUP_TABLE_COLUMNS uses its own dedicated class.
     */
    public static final TableColumnsComponentProperty TABLE_COLUMNS =
            new TableColumnsComponentProperty(false, Table.class);

    public static final GroupTableColumnsComponentProperty GROUP_TABLE_COLUMNS =
            new GroupTableColumnsComponentProperty();

    //Table properties
    public static final ComponentProperty PRESENTATIONS =
            new BooleanComponentProperty("presentations", Boolean.FALSE, Table.class);

    /**
     * Table-only "multiselect" with FALSE. TREE_MULTISELECT reuses the name for Tree.
     */
    public static final ComponentProperty TABLE_MULTISELECT =
            new BooleanComponentProperty("multiselect", Boolean.FALSE, Table.class);

    public static final ComponentProperty TABLE_EDITABLE =
            new BooleanComponentProperty("editable", Boolean.FALSE, Table.class);

    /**
     * columnControlVisible and contextMenuEnabled start TRUE, multiLineCells FALSE, all for Table
     * only.
     */
    public static final ComponentProperty TABLE_COLUMN_CONTROL_VISIBLE =
            new BooleanComponentProperty("columnControlVisible", Boolean.TRUE, Table.class);

    public static final ComponentProperty TABLE_CONTEXT_MENU_ENABLED =
            new BooleanComponentProperty("contextMenuEnabled", Boolean.TRUE, Table.class);

    public static final ComponentProperty TABLE_MULTI_LINE_CELLS =
            new BooleanComponentProperty("multiLineCells", Boolean.FALSE, Table.class);

    /**
     * Built with no arguments.
     */
    public static final ComponentProperty TABLE_HEADER_MODE =
            new TableHeaderModeComponentProperty();

    //GroupTable properties
    public static final ComponentProperty GROUP_TABLE_FIXED_GROUPING =
            new BooleanComponentProperty("fixedGrouping", Boolean.FALSE, GroupTable.class);

    /**
     * Targets Table, with TRUE, even though it sits under the GroupTable heading.
     */
    public static final ComponentProperty TABLE_SHOW_SELECTION =
            new BooleanComponentProperty("showSelection", Boolean.TRUE, Table.class);

    /**
     * "columnHeaderVisible" for Table. DataGrid uses the different name "headerVisible" in
     * DATA_GRID_HEADER_VISIBLE.
     */
    public static final ComponentProperty TABLE_COLUMN_HEADER_VISIBLE =
            new BooleanComponentProperty("columnHeaderVisible", Boolean.TRUE, Table.class);

    public static final ComponentProperty TABLE_COLUMN_SORT_DIRECTION =
            new TableColumnSortDirectionProperty();

    /**
     * Targets AbstractTable, so it covers every table subclass, with FALSE.
     */
    public static final ComponentProperty TABLE_TEXT_SELECTION_ENABLED =
            new BooleanComponentProperty("textSelectionEnabled", Boolean.FALSE, AbstractTable.class);

    //DataGrid properties
    public static final TableColumnsComponentProperty DATA_GRID_COLUMNS =
            new TableColumnsComponentProperty(true, DataGrid.class);

    /**
     * DataGrid booleans: columnsCollapsingAllowed TRUE. The editor flags further down have mixed
     * values.
     */
    public static final ComponentProperty DATA_GRID_COLUMNS_COLLAPSING_ALLOWED =
            new BooleanComponentProperty("columnsCollapsingAllowed", Boolean.TRUE, DataGrid.class);

    public static final ComponentProperty DATA_GRID_COLUMN_RESIZE_MODE =
            new DataGridColumnResizeModeComponentProperty();

    /**
     * Integer "frozenColumnCount" with 0 for DataGrid.
     */
    public static final ComponentProperty DATA_GRID_FROZEN_COLUMNS_COUNT =
            new IntegerComponentProperty("frozenColumnCount", 0, DataGrid.class);

    public static final ComponentProperty DATA_GRID_HEADER_VISIBLE =
            new BooleanComponentProperty("headerVisible", Boolean.TRUE, DataGrid.class);

    /**
     * Built with no arguments, as is DATA_GRID_COLUMN_RESIZE_MODE above.
     */
    public static final ComponentProperty DATA_GRID_SELECTION_MODE =
            new DataGridSelectionModeComponentProperty();

    //Editor properties
    public static final ComponentProperty DATA_GRID_EDITOR_ENABLED =
            new BooleanComponentProperty("editorEnabled", Boolean.FALSE, DataGrid.class);

    /**
     * editorBuffered starts TRUE while editorEnabled starts FALSE.
     */
    public static final ComponentProperty DATA_GRID_EDITOR_BUFFERED =
            new BooleanComponentProperty("editorBuffered", Boolean.TRUE, DataGrid.class);

    /**
     * Save and cancel captions are localizable strings with null values.
     */
    public static final ComponentProperty DATA_GRID_EDITOR_SAVE_CAPTION =
            new LocalizableStringComponentProperty("editorSaveCaption", null, DataGrid.class);

    public static final ComponentProperty DATA_GRID_EDITOR_CANCEL_CAPTION =
            new LocalizableStringComponentProperty("editorCancelCaption", null, DataGrid.class);

    //Tree DS properties
    public static final ComponentProperty TREE_HIERARCHY_PROPERTY =
            new HierarchyPropertyComponentProperty();

    /**
     * Built with no arguments. TREE_HIERARCHY_PROPERTY above is also a no-argument subclass.
     */
    public static final ComponentProperty TREE_DATA_GRID_HIERARCHY_COLUMN =
            new HierarchyColumnComponentProperty();

    /**
     * A DataGrid editor flag with TRUE, declared after the tree entries.
     */
    public static final ComponentProperty DATA_GRID_EDITOR_CROSS_FIELD_VALIDATE =
            new BooleanComponentProperty("editorCrossFieldValidate", Boolean.TRUE, DataGrid.class);

    /**
     * Targets HasHierarchyProperty, with true, so any hierarchy-aware component gets it.
     */
    public static final ComponentProperty TREE_SHOW_ORPHANS =
            new BooleanComponentProperty("showOrphans", true, HasHierarchyProperty.class);

    //ButtonsPanel properties
    public static final ComponentProperty BUTTONS_PANEL_ALWAYS_VISIBLE =
            new BooleanComponentProperty("alwaysVisible", Boolean.FALSE, ButtonsPanel.class);

    /**
     * Built with no arguments. BUTTONS_PANEL_ALWAYS_VISIBLE above passes FALSE for ButtonsPanel.
     */
    public static final ComponentProperty BUTTONS_PANEL_EXPAND =
            new ButtonsPanelExpandProperty();

    //Filter properties
    public static final ComponentProperty FILTER_USE_MAX_RESULTS =
            new BooleanComponentProperty("useMaxResults", Boolean.TRUE, Filter.class);

    /**
     * Filter booleans: useMaxResults TRUE, manualApplyRequired FALSE, folderActionsEnabled TRUE.
     */
    public static final ComponentProperty FILTER_MANUAL_APPLY_REQUIRED =
            new BooleanComponentProperty("manualApplyRequired", Boolean.FALSE, Filter.class);

    /**
     * The three filter-condition constants are declared with their concrete types, so callers can
     * use their own members without casting.
     */
    public static final FilterPropertiesComponentProperty FILTER_PROPERTIES_CONDITION =
            new FilterPropertiesComponentProperty();

    public static final FilterPropertyComponentProperty FILTER_PROPERTY_CONDITIONS =
            new FilterPropertyComponentProperty();

    public static final FilterCustomComponentProperty FILTER_CUSTOM_CONDITIONS =
            new FilterCustomComponentProperty();

    /**
     * Built with no arguments.
     */
    public static final ComponentProperty FILTER_APPLY_TO =
            new ApplyToComponentProperty();

    public static final ComponentProperty FILTER_FOLDER_ACTIONS_ENABLED =
            new BooleanComponentProperty("folderActionsEnabled", Boolean.TRUE, Filter.class);

    /**
     * The fourth "xml" instance, this one for Filter.
     */
    public static final ComponentProperty FILTER_PROPERTIES_XML =
            new UnmodifiableXmlComponentProperty("xml", null, Filter.class);

    /**
     * Built with no arguments and not tied to a class in this call.
     */
    public static final ComponentProperty XML_TAG_COMPONENT_PROPERTY =
            new XmlTagComponentProperty();

    /**
     * Shares the name "collapsable" with COLLAPSABLE but passes TRUE for Filter, where
     * GroupBoxLayout gets FALSE. The starting value therefore depends on the component class.
     */
    public static final ComponentProperty FILTER_COLLAPSABLE =
            new BooleanComponentProperty("collapsable", Boolean.TRUE, Filter.class);

    //DateField properties
    public static final ComponentProperty DATE_FIELD_FORMAT =
            new LocalizableStringComponentProperty("dateFormat", null, DateField.class, TableColumn.class);

    /**
     * Built with no arguments. DATE_FIELD_FORMAT above also lists TableColumn.
     */
    public static final ComponentProperty DATE_FIELD_RESOLUTION =
            new DateFieldResolutionComponentProperty();

    /**
     * DateComponentProperty with null for DateField and DatePicker. DATE_FIELD_RANGE_END has the
     * same shape under "rangeEnd".
     */
    public static final ComponentProperty DATE_FIELD_RANGE_START =
            new DateComponentProperty("rangeStart", null, DateField.class, DatePicker.class);

    public static final ComponentProperty DATE_FIELD_RANGE_END =
            new DateComponentProperty("rangeEnd", null, DateField.class, DatePicker.class);

    /**
     * Built with no arguments.
     */
    public static final ComponentProperty DATE_FIELD_DATATYPE =
            new DateFieldDatatypeProperty();

    /**
     * Boolean with false, DateField only.
     */
    public static final ComponentProperty DATE_FIELD_AUTOFILL =
            new BooleanComponentProperty("autofill", false, DateField.class);

    //TimeField properties
    public static final ComponentProperty TIME_FIELD_SHOW_SECONDS =
            new BooleanComponentProperty("showSeconds", false, TimeField.class);

    /**
     * Localizable string "timeFormat" for TimeField. CALENDAR_TIME_FORMAT reuses the name through
     * TimeFormatComponentProperty.
     */
    public static final ComponentProperty TIME_FIELD_FORMAT =
            new LocalizableStringComponentProperty("timeFormat", null, TimeField.class);

    /**
     * Built with no arguments.
     */
    public static final ComponentProperty TIME_FIELD_DATATYPE =
            new TimeFieldDatatypeProperty();

    //PickerField properties
    public static final ComponentProperty META_CLASS_PROPERTY =
            new MetaClassComponentProperty();

    /**
     * CaptionPropertyComponentProperty is instantiated six times, for PickerField,
     * SuggestionField, LookupField, OptionsGroup, TokenList and TwinColumn. Each instance takes
     * only its class.
     */
    public static final ComponentProperty PICKER_CAPTION_PROPERTY =
            new CaptionPropertyComponentProperty(PickerField.class);

    //Suggestion properties
    public static final ComponentProperty SUGGESTION_PICKER_ASYNC_SEARCH_DELAY_MS =
            new IntegerComponentProperty("asyncSearchDelayMs", 300, Suggestion.class);

    /**
     * Suggestion integers pass 300, 0 and 10 for delay, minimum length and limit.
     * SEARCH_FIELD_MIN_SEARCH_STRING_LENGTH repeats the minimum-length name with 0 for
     * SearchPickerField.
     */
    public static final ComponentProperty SUGGESTION_PICKER_MIN_SEARCH_STRING_LENGTH =
            new IntegerComponentProperty("minSearchStringLength", 0, Suggestion.class);

    public static final ComponentProperty SUGGESTION_PICKER_SUGGESTIONS_LIMIT =
            new IntegerComponentProperty("suggestionsLimit", 10, Suggestion.class);

    /**
     * Built with no arguments.
     */
    public static final ComponentProperty SUGGESTION_FIELD_QUERY =
            new SuggestionFieldQueryComponentProperty();

    /**
     * A select with "auto" and "parent" that passes false, false. The dock-mode and
     * currency-position selects pass false, true instead.
     */
    public static final ComponentProperty SUGGESTION_FIELD_POPUP_WIDTH =
            new SelectComponentProperty("popupWidth", "auto", new String[]{"auto", "parent"}, false, false, Suggestion.class);

    public static final ComponentProperty SUGGESTION_FIELD_CAPTION_PROPERTY =
            new CaptionPropertyComponentProperty(SuggestionField.class);

    //Options properties
    public static final ComponentProperty OPTIONS_DATASOURCE_PROPERTY =
            new DatasourceComponentProperty("optionsDatasource", null, HasOptionsDatasource.class, true);

    /**
     * Passes true where DATA_CONTAINER passes false, and targets HasOptionsDatasource instead of
     * DataAware.
     */
    public static final ComponentProperty OPTIONS_DATA_CONTAINER_PROPERTY =
            new DataContainerProperty("optionsContainer", null, HasOptionsDatasource.class, true);

    /**
     * LookupFilterModeComponentProperty is built twice, for LookupPickerField here and LookupField
     * below.
     */
    public static final ComponentProperty LOOKUP_PICKER_FILTER_MODE =
            new LookupFilterModeComponentProperty(LookupPickerField.class);

    //Lookup field properties
    public static final ComponentProperty OPTION_LIST_NULL_OPTION_VISIBLE =
            new BooleanComponentProperty("nullOptionVisible", true, OptionsList.class);

    public static final ComponentProperty LOOKUP_CAPTION_PROPERTY =
            new CaptionPropertyComponentProperty(LookupField.class);

    public static final ComponentProperty LOOKUP_FILTER_MODE =
            new LookupFilterModeComponentProperty(LookupField.class);

    /**
     * LOOKUP_NULL_NAME and LOOKUP_NULL_OPTION_VISIBLE both cover LookupField and
     * LookupPickerField.
     */
    public static final ComponentProperty LOOKUP_NULL_NAME =
            new LocalizableStringComponentProperty("nullName", null, LookupField.class, LookupPickerField.class);

    /**
     * "nullOptionVisible" starts true. OPTION_LIST_NULL_OPTION_VISIBLE is a separate instance with
     * the same name for OptionsList.
     */
    public static final ComponentProperty LOOKUP_NULL_OPTION_VISIBLE =
            new BooleanComponentProperty("nullOptionVisible", true, LookupField.class, LookupPickerField.class);

    //Tree properties
    public static final ComponentProperty TREE_DATASOURCE =
            new TreeDatasourceComponentProperty();

    /**
     * Built with no arguments. TREE_DATASOURCE above is also a no-argument subclass.
     */
    public static final ComponentProperty TREE_CAPTION_PROPERTY =
            new TreeCaptionPropertyComponentProperty();

    public static final ComponentProperty TREE_MULTISELECT =
            new BooleanComponentProperty("multiselect", Boolean.FALSE, Tree.class);

    /**
     * Double-typed, passing -1d for Tree.
     */
    public static final ComponentProperty TREE_ROW_HEIGHT =
            new DoubleComponentProperty("rowHeight", -1d, Tree.class);

    /**
     * Built with no arguments.
     */
    public static final ComponentProperty TREE_CONTENT_MODE =
            new TreeContentModeProperty();

    //FieldGroup properties
    public static final ComponentProperty FIELD_GROUP_BORDER =
            new FieldGroupBorderComponentProperty();

    /**
     * Declared with its concrete type FieldGroupFieldsComponentProperty.
     */
    public static final FieldGroupFieldsComponentProperty FIELD_GROUP_FIELDS =
            new FieldGroupFieldsComponentProperty();

    /**
     * A plain string with null for FieldGroup, not a size property.
     */
    public static final ComponentProperty FIELD_GROUP_FIELD_CAPTION_WIDTH =
            new StringComponentProperty("fieldCaptionWidth", null, FieldGroup.class);

    public static final ComponentProperty FIELD_GROUP_CAPTION_ALIGNMENT =
            new FieldGroupCaptionAlignmentComponentProperty();

    //Form properties
    public static final ComponentProperty FORM_CAPTION_POSITION =
            new SelectComponentProperty("captionPosition",
                    "LEFT",
                    new String[]{"LEFT", "TOP"},
                    Form.class
            );

    /**
     * ChildrenCaptionWidthProperty is not imported. It resolves either as a member type inherited
     * from NoGuiComponentProperties or as a class in this package.
     */
    public static final ComponentProperty FORM_CHILDREN_CAPTION_WIDTH =
            new ChildrenCaptionWidthProperty();

    /**
     * ChildrenCaptionAlignmentProperty gets "LEFT" with Form here and null with FormColumn below,
     * so a column starts with no alignment of its own.
     */
    public static final ComponentProperty FORM_CHILDREN_CAPTION_ALIGNMENT =
            new ChildrenCaptionAlignmentProperty("LEFT", Form.class);

    public static final ComponentProperty FORM_COLUMN_CHILDREN_CAPTION_ALIGNMENT =
            new ChildrenCaptionAlignmentProperty(null, FormColumn.class);

    /**
     * Explicit-argument form of WidthComponentProperty, passing SizeValue.SIZE_UNDEFINED for
     * FormColumn.
     */
    public static final ComponentProperty FORM_COLUMN_WIDTH =
            new WidthComponentProperty("width", SizeValue.SIZE_UNDEFINED, FormColumn.class);

    //PopupButton properties
    public static final ComponentProperty POPUP_BUTTON_POPUP_OPEN_DIRECTION =
            new SelectComponentProperty("popupOpenDirection", null,
                    new Object[]{"BOTTOM_LEFT", "BOTTOM_CENTER", "BOTTOM_RIGHT"},
                    PopupButton.class);

    /**
     * POPUP_BUTTON_TOGGLE_POPUP_VISIBILITY_ON_CLICK, POPUP_BUTTON_CLOSE_POPUP_ON_CLICK and
     * POPUP_BUTTON_MENU_WIDTH are dedicated no-argument subclasses.
     */
    public static final ComponentProperty POPUP_BUTTON_TOGGLE_POPUP_VISIBILITY_ON_CLICK =
            new PopupButtonTogglePopupVisibilityOnClickProperty();

    /**
     * The constant name and the class name differ: it holds a ClosePopupOnOutsideClickProperty.
     */
    public static final ComponentProperty POPUP_BUTTON_CLOSE_POPUP_ON_CLICK =
            new ClosePopupOnOutsideClickProperty();

    public static final ComponentProperty POPUP_BUTTON_MENU_WIDTH =
            new PopupButtonMenuWidthProperty();

    /**
     * Boolean with TRUE, PopupButton only.
     */
    public static final ComponentProperty POPUP_BUTTON_AUTO_CLOSE =
            new BooleanComponentProperty("autoClose", Boolean.TRUE, PopupButton.class);

    //OptionsGroup properties
    public static final ComponentProperty OPTIONS_GROUP_CAPTION_PROPERTY =
            new CaptionPropertyComponentProperty(OptionsGroup.class);

    /**
     * OPTIONS_GROUP_MULTISELECT and OPTIONS_GROUP_ORIENTATION are built with no arguments.
     */
    public static final ComponentProperty OPTIONS_GROUP_MULTISELECT =
            new MultiSelectComponentProperty();

    public static final ComponentProperty OPTIONS_GROUP_ORIENTATION =
            new OptionsGroupOrientationComponentProperty();

    //Runtime properties
    public static final RuntimePropertiesDatasourceComponentProperty RUNTIME_PROPERTIES_DATASOURCE =
            new RuntimePropertiesDatasourceComponentProperty();

    /**
     * Declared with its concrete type, like RUNTIME_PROPERTIES_DATASOURCE above.
     */
    public static final CategoriesDatasourceComponentProperty RUNTIME_PROPERTIES_CATEGORIES_DATASOURCE =
            new CategoriesDatasourceComponentProperty();

    /**
     * "rows" is string-typed here. TWIN_COLUMN_ROWS reuses the name as an integer with 0.
     */
    public static final ComponentProperty RUNTIME_PROPERTIES_ROWS =
            new StringComponentProperty("rows", null, RuntimePropertiesFrame.class);

    /**
     * String "cols" for RuntimePropertiesFrame. TEXT_AREA_COLUMNS uses the same name as an
     * integer.
     */
    public static final ComponentProperty RUNTIME_PROPERTIES_COLS =
            new StringComponentProperty("cols", null, RuntimePropertiesFrame.class);

    /**
     * String with null for RuntimePropertiesFrame.
     */
    public static final ComponentProperty RUNTIME_PROPERTIES_FIELDWIDTH =
            new StringComponentProperty("fieldWidth", null, RuntimePropertiesFrame.class);

    //TokenList properties

    public static final ComponentProperty TOKEN_LIST_CAPTIONPROPERTY =
            new CaptionPropertyComponentProperty(TokenList.class);

    /**
     * From here to TOKEN_LIST_MULTISELECT, most TokenList entries are dedicated no-argument
     * subclasses. INLINE and SIMPLE are plain booleans with FALSE.
     */
    public static final ComponentProperty TOKEN_LIST_POSITION =
            new TokenListPositionComponentProperty();

    public static final ComponentProperty TOKEN_LIST_INLINE =
            new BooleanComponentProperty("inline", Boolean.FALSE, TokenList.class);

    public static final ComponentProperty TOKEN_LIST_SIMPLE =
            new BooleanComponentProperty("simple", Boolean.FALSE, TokenList.class);

    public static final ComponentProperty TOKEN_LIST_OPTIONS_DATASOURCE =
            new TokenListOptionsDatasourceComponentProperty();

    public static final ComponentProperty TOKEN_LIST_OPTIONS_CONTAINER =
            new TokenListOptionsContainerComponentProperty();

    public static final ComponentProperty TOKEN_LIST_OPTIONS_CAPTION =
            new TokenListOptionsCaptionComponentProperty();

    public static final ComponentProperty TOKEN_LIST_LOOKUP =
            new TokenListLookupComponentProperty();

    public static final ComponentProperty TOKEN_LIST_LOOKUP_SCREEN =
            new TokenListLookupScreenComponentProperty();

    public static final ComponentProperty TOKEN_LIST_OPEN_TYPE =
            new TokenListOpenTypeComponentProperty();

    public static final ComponentProperty TOKEN_LIST_FILTER_MODE =
            new TokenListFilterModeComponentProperty();

    public static final ComponentProperty TOKEN_LIST_MULTISELECT =
            new TokenListMultiselectComponentProperty();

    /**
     * Built through createTokenListBtnCaptionProperty. Calling a static method declared further
     * down is legal during field initialization because that method reads no static field.
     */
    public static final ComponentProperty TOKEN_LIST_ADD_BUTTON_CAPTION =
            createTokenListBtnCaptionProperty();

    /**
     * Same pattern through createTokenListBtnIconProperty for the add button.
     */
    public static final ComponentProperty TOKEN_LIST_ADD_BUTTON_ICON =
            createTokenListBtnIconProperty();

    /**
     * The clear-button caption passes "clearButton" and "clearButtonCaption" directly instead of
     * going through a factory method.
     */
    public static final ComponentProperty TOKEN_LIST_CLEAR_BUTTON_CAPTION =
            new TokenListButtonCaptionComponentProperty("clearButton", "clearButtonCaption");

    /**
     * Clear-button icon, the counterpart of the add-button icon, with the "clearButton" pair.
     */
    public static final ComponentProperty TOKEN_LIST_CLEAR_BUTTON_ICON =
            new TokenListButtonIconComponentProperty("clearButton", "clearButtonIcon");

    /**
     * Built with no arguments.
     */
    public static final ComponentProperty TOKEN_LIST_LOOKUP_INPUT_PROMPT =
            new TokenListLookupInputPromptComponentProperty();

    //ProgressBar properties
    public static final ComponentProperty PROGRESS_BAR_INDETERMINATE =
            new BooleanComponentProperty("indeterminate", Boolean.FALSE, ProgressBar.class);

    //ScrollBox properties
    public static final ComponentProperty SCROLL_BOX_SCROLL_BARS =
            new ScrollBarsComponentProperty();

    //ScrollBox contents properties
    public final static ComponentProperty SCROLL_CONTENT_MIN_WIDTH =
            new StringSizeComponentProperty("contentMinWidth", ScrollBox.class);

    /**
     * The six ScrollBox content sizes all use StringSizeComponentProperty with a name and
     * ScrollBox, and no value.
     */
    public final static ComponentProperty SCROLL_CONTENT_MIN_HEIGHT =
            new StringSizeComponentProperty("contentMinHeight", ScrollBox.class);

    public final static ComponentProperty SCROLL_CONTENT_MAX_WIDTH =
            new StringSizeComponentProperty("contentMaxWidth", ScrollBox.class);

    public final static ComponentProperty SCROLL_CONTENT_MAX_HEIGHT =
            new StringSizeComponentProperty("contentMaxHeight", ScrollBox.class);

    public final static ComponentProperty SCROLL_CONTENT_WIDTH =
            new StringSizeComponentProperty("contentWidth", ScrollBox.class);

    public final static ComponentProperty SCROLL_CONTENT_HEIGHT =
            new StringSizeComponentProperty("contentHeight", ScrollBox.class);

    //SearchPickerField properties
    public static final ComponentProperty SEARCH_FIELD_MIN_SEARCH_STRING_LENGTH =
            new IntegerComponentProperty("minSearchStringLength", 0, SearchPickerField.class);

    //TwinColumn properties
    public static final ComponentProperty TWIN_COLUMN_CAPTION_PROPERTY =
            new CaptionPropertyComponentProperty(TwinColumn.class);

    /**
     * addAllBtnEnabled starts FALSE, while reorderable below starts true.
     */
    public static final ComponentProperty TWIN_COLUMN_ADDALL_BTN_ENABLED =
            new BooleanComponentProperty("addAllBtnEnabled", Boolean.FALSE, TwinColumn.class);

    /**
     * TwinColumn rows and columns are integers with 0, unlike the string "rows" and "cols" of
     * RuntimePropertiesFrame.
     */
    public static final ComponentProperty TWIN_COLUMN_ROWS =
            new IntegerComponentProperty("rows", 0, TwinColumn.class);

    public static final ComponentProperty TWIN_COLUMN_COLUMNS =
            new IntegerComponentProperty("columns", 0, TwinColumn.class);

    /**
     * Left and right column captions are localizable with null values.
     */
    public static final ComponentProperty TWIN_COLUMN_LEFT_CAPTION =
            new LocalizableStringComponentProperty("leftColumnCaption", null, TwinColumn.class);

    public static final ComponentProperty TWIN_COLUMN_RIGHT_CAPTION =
            new LocalizableStringComponentProperty("rightColumnCaption", null, TwinColumn.class);

    public static final ComponentProperty TWIN_COLUMN_REORDERABLE =
            new BooleanComponentProperty("reorderable", true, TwinColumn.class);

    //HtmlBox properties
    public static final ComponentProperty HTML_BOX_TEMPLATE =
            new TemplateComponentProperty();

    /**
     * HtmlBox gets TemplateComponentProperty and HtmlBoxTemplateContentComponentProperty, both
     * built with no arguments.
     */
    public static final ComponentProperty HTML_BOX_TEMPLATE_CONTENT =
            new HtmlBoxTemplateContentComponentProperty();

    //ColorPicker properties
    public static final ComponentProperty COLOR_POPUP_CAPTION =
            new LocalizableStringComponentProperty("popupCaption", "Colors", ColorPicker.class);

    /**
     * The ColorPicker captions from here to COLOR_LOOKUP_BLUE_CAPTION are localizable with null.
     * Only COLOR_POPUP_CAPTION above passes a literal, "Colors".
     */
    public static final ComponentProperty COLOR_CONFIRM_BUTTON_CAPTION =
            new LocalizableStringComponentProperty("confirmButtonCaption", null, ColorPicker.class);

    public static final ComponentProperty COLOR_CANCEL_BUTTON_CAPTION =
            new LocalizableStringComponentProperty("cancelButtonCaption", null, ColorPicker.class);

    public static final ComponentProperty COLOR_SWATCHES_TAB_CAPTION =
            new LocalizableStringComponentProperty("swatchesTabCaption", null, ColorPicker.class);

    public static final ComponentProperty COLOR_LOOKUP_ALL_CAPTION =
            new LocalizableStringComponentProperty("lookupAllCaption", null, ColorPicker.class);

    public static final ComponentProperty COLOR_LOOKUP_RED_CAPTION =
            new LocalizableStringComponentProperty("lookupRedCaption", null, ColorPicker.class);

    public static final ComponentProperty COLOR_LOOKUP_GREEN_CAPTION =
            new LocalizableStringComponentProperty("lookupGreenCaption", null, ColorPicker.class);

    public static final ComponentProperty COLOR_LOOKUP_BLUE_CAPTION =
            new LocalizableStringComponentProperty("lookupBlueCaption", null, ColorPicker.class);

    /**
     * One of only two OrderedBooleanComponentProperty instances, with 0 here and 1 for
     * COLOR_RGB_VISIBLE. The other ColorPicker visibility flags are plain
     * BooleanComponentProperty.
     */
    public static final ComponentProperty COLOR_SWATCHES_VISIBLE =
            new OrderedBooleanComponentProperty("swatchesVisible", false, 0, ColorPicker.class);

    public static final ComponentProperty COLOR_RGB_VISIBLE =
            new OrderedBooleanComponentProperty("rgbVisible", true, 1, ColorPicker.class);

    /**
     * hsvVisible, historyVisible and defaultCaptionEnabled are plain booleans starting false.
     */
    public static final ComponentProperty COLOR_HSV_VISIBLE =
            new BooleanComponentProperty("hsvVisible", false, ColorPicker.class);

    public static final ComponentProperty COLOR_HISTORY_VISIBLE =
            new BooleanComponentProperty("historyVisible", false, ColorPicker.class);

    public static final ComponentProperty COLOR_DEFAULT_CAPTION_ENABLED =
            new BooleanComponentProperty("defaultCaptionEnabled", false, ColorPicker.class);

    public static final ComponentProperty COLOR_BUTTON_CAPTION =
            new LocalizableStringComponentProperty("buttonCaption", null, ColorPicker.class);

    //PopupView properties
    public static final ComponentProperty POPUP_VIEW_MINIMIZED_VALUE =
            new LocalizableStringComponentProperty("minimizedValue", null, PopupView.class);

    /**
     * PopupView has its own "captionAsHtml" instance with false, separate from Button's and
     * FormField's.
     */
    public static final ComponentProperty POPUP_VIEW_CAPTION_AS_HTML =
            new BooleanComponentProperty("captionAsHtml", false, PopupView.class);

    /**
     * Starts true, PopupView only.
     */
    public static final ComponentProperty POPUP_VIEW_HIDE_ON_MOUSE_OUT =
            new BooleanComponentProperty("hideOnMouseOut", true, PopupView.class);

    //Calendar properties
    public static final ComponentProperty CALENDAR_START_DATE =
            new CalendarDateComponentProperty("startDate");

    /**
     * CalendarDateComponentProperty takes only a name, "startDate" above and "endDate" here, so
     * its target comes from the subclass.
     */
    public static final ComponentProperty CALENDAR_END_DATE =
            new CalendarDateComponentProperty("endDate");

    public static final ComponentProperty CALENDAR_TIME_FORMAT =
            new TimeFormatComponentProperty("timeFormat");

    /**
     * DateDatatypePropertyComponentProperty with a null value for Calendar, used for start and end
     * date properties.
     */
    public static final ComponentProperty CALENDAR_START_DATE_PROPERTY =
            new DateDatatypePropertyComponentProperty("startDateProperty", null, Calendar.class);

    public static final ComponentProperty CALENDAR_END_DATE_PROPERTY =
            new DateDatatypePropertyComponentProperty("endDateProperty", null, Calendar.class);

    /**
     * BasicDatatypePropertyComponentProperty carries a Datatypes.BasicDatatype argument. Three
     * Calendar entries pass String, and isAllDayProperty passes Boolean.
     */
    public static final ComponentProperty CALENDAR_CAPTION_PROPERTY =
            new BasicDatatypePropertyComponentProperty("captionProperty", null, Calendar.class, Datatypes.BasicDatatype.String);

    public static final ComponentProperty CALENDAR_DESCRIPTION_PROPERTY =
            new BasicDatatypePropertyComponentProperty("descriptionProperty", null, Calendar.class, Datatypes.BasicDatatype.String);

    public static final ComponentProperty CALENDAR_STYLENAME_PROPERTY =
            new BasicDatatypePropertyComponentProperty("stylenameProperty", null, Calendar.class, Datatypes.BasicDatatype.String);

    public static final ComponentProperty CALENDAR_IS_ALL_DAY_PROPERTY =
            new BasicDatatypePropertyComponentProperty("isAllDayProperty", null, Calendar.class, Datatypes.BasicDatatype.Boolean);

    /**
     * The first and last visible hour of day are passed as 0 and 23.
     */
    public static final ComponentProperty CALENDAR_FIRST_VISIBLE_HOUR_OF_DAY =
            new IntegerComponentProperty("firstVisibleHourOfDay", 0, Calendar.class);

    public static final ComponentProperty CALENDAR_LAST_VISIBLE_HOUR_OF_DAY =
            new IntegerComponentProperty("lastVisibleHourOfDay", 23, Calendar.class);

    /**
     * The first and last visible day of week are passed as 1 and 7.
     */
    public static final ComponentProperty CALENDAR_FIRST_VISIBLE_DAY_OF_WEEK =
            new IntegerComponentProperty("firstVisibleDayOfWeek", 1, Calendar.class);

    public static final ComponentProperty CALENDAR_LAST_VISIBLE_DAY_OF_WEEK =
            new IntegerComponentProperty("lastVisibleDayOfWeek", 7, Calendar.class);

    /**
     * SimpleDateFormatProperty with a null value for Calendar.
     */
    public static final ComponentProperty CALENDAR_WEEKLY_CAPTION_FORMAT =
            new SimpleDateFormatProperty("weeklyCaptionFormat", null, Calendar.class);

    /**
     * CALENDAR_MONTH_NAMES and CALENDAR_DAY_NAMES are built with no arguments.
     */
    public static final ComponentProperty CALENDAR_MONTH_NAMES =
            new MonthNamesComponentProperty();

    public static final ComponentProperty CALENDAR_DAY_NAMES =
            new DayNamesComponentProperty();

    //SourceCodeEditor properties
    public static final ComponentProperty SOURCE_CODE_EDITOR_MODE =
            new SourceCodeEditorModeProperty();

    /**
     * SourceCodeEditor booleans: printMargin, showGutter, highlightActiveLine and suggestOnDot
     * start true. handleTabKey starts false.
     */
    public static final ComponentProperty SOURCE_CODE_EDITOR_PRINT_MARGIN =
            new BooleanComponentProperty("printMargin", true, SourceCodeEditor.class);

    /**
     * Integer with 80, paired with SOURCE_CODE_EDITOR_PRINT_MARGIN.
     */
    public static final ComponentProperty SOURCE_CODE_EDITOR_PRINT_MARGIN_COLUMN =
            new IntegerComponentProperty("printMarginColumn", 80, SourceCodeEditor.class);

    public static final ComponentProperty SOURCE_CODE_EDITOR_SHOW_GUTTER =
            new BooleanComponentProperty("showGutter", true, SourceCodeEditor.class);

    public static final ComponentProperty SOURCE_CODE_EDITOR_HIGHLIGHT_ACTIVE_LINE =
            new BooleanComponentProperty("highlightActiveLine", true, SourceCodeEditor.class);

    public static final ComponentProperty SOURCE_CODE_EDITOR_HANDLE_TAB_KEY =
            new BooleanComponentProperty("handleTabKey", false, SourceCodeEditor.class);

    public static final ComponentProperty SOURCE_CODE_EDITOR_SUGGEST_ON_DOT =
            new BooleanComponentProperty("suggestOnDot", true, SourceCodeEditor.class);

    /**
     * Second WidthNonDefaultComponentProperty use, passing "300px" for SourceCodeEditor alone.
     */
    public static final ComponentProperty SOURCE_CODE_EDITOR_WIDTH =
            new WidthNonDefaultComponentProperty("300px", SourceCodeEditor.class);

    /**
     * HeightNonDefaultComponentProperty with "200px". This class is used only here.
     */
    public static final ComponentProperty SOURCE_CODE_EDITOR_HEIGHT =
            new HeightNonDefaultComponentProperty("200px", SourceCodeEditor.class);

    //SideMenu properties
    public static final ComponentProperty SIDE_MENU_SELECT_ON_CLICK =
            new BooleanComponentProperty("selectOnClick", false, SideMenu.class);

    //Embedded properties
    public static final ComponentProperty EMBEDDED_TYPE =
            new SelectComponentProperty("type", null,
                    new String[]{"IMAGE",
                            "OBJECT",
                            "BROWSER"},
                    Embedded.class);

    /**
     * relativeSrc and src are both plain strings with null for Embedded, alongside the three-way
     * EMBEDDED_TYPE select above.
     */
    public static final ComponentProperty EMBEDDED_RELATIVE_SRC =
            new StringComponentProperty("relativeSrc", null, Embedded.class);

    public static final ComponentProperty EMBEDDED_SRC =
            new StringComponentProperty("src", null, Embedded.class);

    //EnumField options
    public static final ComponentProperty OPTIONS_ENUM =
            new OptionsEnumComponentProperty();

    //ResourceView properties
    public static final ComponentProperty RESOURCE_VIEW_RESOURCE =
            new ResourceViewResourceComponentProperty();

    /**
     * Plain string with null for ResourceView.
     */
    public static final ComponentProperty RESOURCE_VIEW_ALTERNATE_TEXT =
            new StringComponentProperty("alternateText", null, ResourceView.class);

    //Image properties
    public static final ComponentProperty IMAGE_SCALE_MODE =
            new ImageScaleModeComponentProperty();

    /**
     * Built with no arguments, as is IMAGE_SCALE_MODE above.
     */
    public static final ComponentProperty IMAGE_PROPERTY =
            new ImageDatasourcePropertyComponentProperty();

    //CurrencyField properties
    public static final ComponentProperty CURRENCY_FIELD_CURRENCY =
            new StringComponentProperty("currency", null, CurrencyField.class);

    /**
     * Starts true, CurrencyField only.
     */
    public static final ComponentProperty CURRENCY_FIELD_SHOW_CURRENCY_LABEL =
            new BooleanComponentProperty("showCurrencyLabel", true, CurrencyField.class);

    /**
     * "RIGHT" and "LEFT" are passed in an Object array, with "RIGHT" as the value and the same
     * false, true flags as the dock modes.
     */
    public static final ComponentProperty CURRENCY_FIELD_CURRENCY_LABEL_POSITION =
            new SelectComponentProperty("currencyLabelPosition", "RIGHT",
                    new Object[]{"RIGHT",
                            "LEFT"},
                    false, true, CurrencyField.class);

    /**
     * Options are the names of four numeric Datatypes.BasicDatatype values: BigDecimal, Double,
     * Integer and Long. The value is null. This is the only select here that passes true as its
     * first flag.
     */
    public static final ComponentProperty CURRENCY_FIELD_DATATYPE =
            new SelectComponentProperty("datatype", null,
                    new Object[]{Datatypes.BasicDatatype.BigDecimal.getName(),
                            Datatypes.BasicDatatype.Double.getName(),
                            Datatypes.BasicDatatype.Integer.getName(),
                            Datatypes.BasicDatatype.Long.getName()},
                    true, false, CurrencyField.class);

    //JsComponent properties
    public static final ComponentProperty JS_COMPONENT_REQUIRED_INDICATOR_VISIBLE =
            new BooleanComponentProperty("requiredIndicatorVisible", false, JsComponent.class);

    /**
     * Declared with its concrete type and on one line, built with no arguments.
     */
    public final static JsDependenciesComponentProperty JS_COMPONENT_DEPENDENCIES = new JsDependenciesComponentProperty();

    //HasContextHelp properties
    public final static ComponentProperty CONTEXT_HELP_TEXT =
            new LocalizableStringComponentProperty("contextHelpText", null, HasContextHelp.class);

    /**
     * HasContextHelp gets a localizable text and this boolean htmlEnabled flag with false.
     */
    public final static ComponentProperty CONTEXT_HELP_TEXT_HTML_ENABLED =
            new BooleanComponentProperty("contextHelpTextHtmlEnabled", false, HasContextHelp.class);

    //BrowserFrame properties
    public final static ComponentProperty BROWSER_FRAME_ALLOWS =
            new StringModelComponentProperty("allow", Arrays.asList(Allow.values()), BrowserFrame::getAllows, BrowserFrame.class);

    /**
     * StringModelComponentProperty receives the option list Arrays.asList(Sandbox.values()) and
     * the getter BrowserFrame::getSandbox. BROWSER_FRAME_ALLOWS has the same shape with Allow and
     * getAllows.
     */
    public final static ComponentProperty BROWSER_FRAME_SANDBOX =
            new StringModelComponentProperty("sandbox", Arrays.asList(Sandbox.values()), BrowserFrame::getSandbox, BrowserFrame.class);

    /**
     * Built with no arguments.
     */
    public final static ComponentProperty BROWSER_FRAME_REFERRER_POLICY =
            new ReferrerpolicyComponentProperty();

    /**
     * "srcdoc" and "srcdocFile" are two independent strings with null for BrowserFrame.
     */
    public final static ComponentProperty BROWSER_FRAME_SRC_DOC =
            new StringComponentProperty("srcdoc", null, BrowserFrame.class);

    public final static ComponentProperty BROWSER_FRAME_SRC_DOC_FILE =
            new StringComponentProperty("srcdocFile", null, BrowserFrame.class);

    //FormField properties
    public final static ComponentProperty FORM_FIELD_CAPTION_AS_HTML =
            new BooleanComponentProperty("captionAsHtml", false, FormField.class);

    /**
     * FormField has its own captionAsHtml and descriptionAsHtml booleans, both false.
     */
    public final static ComponentProperty FORM_FIELD_DESCRIPTION_AS_HTML =
            new BooleanComponentProperty("descriptionAsHtml", false, FormField.class);

    //TableColumn properties
    public static final ComponentProperty TABLE_COLUMN_CAPTION_PROPERTY =
            new BasicDatatypePropertyComponentProperty("captionProperty", null, TableColumn.class, Datatypes.BasicDatatype.String);

    /**
     * "collapsible" with TRUE for TableColumn. This is a different spelling from the "collapsable"
     * used by GroupBoxLayout and Filter.
     */
    public static final ComponentProperty TABLE_COLUMN_COLLAPSIBLE =
            new BooleanComponentProperty("collapsible", Boolean.TRUE, TableColumn.class);

    public static final ComponentProperty TABLE_COLUMN_COLLAPSING_TOGGLE_CAPTION =
            new LocalizableStringComponentProperty("collapsingToggleCaption", null, TableColumn.class);

    /**
     * Integer with 0, separate from BOX_EXPAND_RATIO.
     */
    public static final ComponentProperty TABLE_COLUMN_EXPAND_RATIO =
            new IntegerComponentProperty("expandRatio", 0, TableColumn.class);

    /**
     * Maximum and minimum width are integers with 0 for TableColumn.
     */
    public static final ComponentProperty TABLE_COLUMN_MAXIMUM_WIDTH =
            new IntegerComponentProperty("maximumWidth", 0, TableColumn.class);

    public static final ComponentProperty TABLE_COLUMN_MINIMUM_WIDTH =
            new IntegerComponentProperty("minimumWidth", 0, TableColumn.class);

    /**
     * Boolean "resizable" with TRUE for TableColumn.
     */
    public static final ComponentProperty TABLE_COLUMN_RESIZABLE =
            new BooleanComponentProperty("resizable", Boolean.TRUE, TableColumn.class);

    /**
     * An anonymous subclass of IntegerComponentProperty, named "width" with 0 for TableColumn. Its
     * one extra method returns "widthFixed" for every propertyName it is given.
     */
    public static final ComponentProperty TABLE_COLUMN_WIDTH =
            new IntegerComponentProperty("width", 0, TableColumn.class) {
                public String getPropertyForTableColumnComponent(String propertyName) {
                    // Returns the constant for every input, including null, because the argument
                    // is ignored.
                    return "widthFixed";
                }
            };

    /**
     * Second and third MethodInvokeComponentProperty uses, "generator" here and "linkInvoke"
     * below, both for TableColumn.
     */
    public static final ComponentProperty TABLE_COLUMN_GENERATOR =
            new MethodInvokeComponentProperty("generator", null, TableColumn.class);

    /**
     * Boolean "link" with FALSE. The related linkInvoke, linkScreen and linkScreenOpenType follow.
     */
    public static final ComponentProperty TABLE_COLUMN_LINK =
            new BooleanComponentProperty("link", Boolean.FALSE, TableColumn.class);

    public static final ComponentProperty TABLE_COLUMN_LINK_INVOKE =
            new MethodInvokeComponentProperty("linkInvoke", null, TableColumn.class);

    /**
     * Reuses ScreenComponentProperty under "linkScreen", the same class as IFRAME_SCREEN and
     * FRAGMENT_SCREEN.
     */
    public static final ComponentProperty TABLE_COLUMN_LINK_SCREEN =
            new ScreenComponentProperty("linkScreen", null, TableColumn.class);

    /**
     * OPEN_TYPE_OPTIONS is inherited, not declared here. Superclass static initialization finishes
     * before this class's starts, so the value is already set when this line runs.
     * TABLE_BUTTON_OPEN_TYPE builds its options from ScreenOpenType.values() instead, so the two option
     * lists can differ.
     */
    public static final ComponentProperty TABLE_COLUMN_LINK_OPEN_TYPE =
            new SelectComponentProperty("linkScreenOpenType", null, OPEN_TYPE_OPTIONS, TableColumn.class);

    /**
     * Integer "maxTextLength" with 0 for TableColumn.
     */
    public static final ComponentProperty TABLE_COLUMN_MAX_TEXT_LENGTH =
            new IntegerComponentProperty("maxTextLength", 0, TableColumn.class);

    /**
     * Built with no arguments.
     */
    public static final ComponentProperty TABLE_COLUMN_AGGREGATION =
            new AggregationComponentProperty();

    /**
     * PropertyOfTableColumnProperty takes two strings, passed here as the same "property" twice.
     * TABLE_COLUMN_COLUMN_ID passes the differing pair "id" and "columnId".
     */
    public static final ComponentProperty TABLE_COLUMN_PROPERTY =
            new PropertyOfTableColumnProperty("property", "property");

    public static final ComponentProperty TABLE_COLUMN_COLUMN_ID =
            new PropertyOfTableColumnProperty("id","columnId");

    /**
     * TableColumnEditableProperty gets TRUE with DataGrid here, while TABLE_COLUMN_EDITABLE below
     * gets FALSE with Table. The starting value depends on the owning grid type.
     */
    public static final ComponentProperty GRID_TABLE_COLUMN_EDITABLE =
            new TableColumnEditableProperty(Boolean.TRUE, DataGrid.class);

    /**
     * Built with no arguments.
     */
    public static final ComponentProperty GRID_TABLE_COLUMN_RENDER =
            new TableColumnRenderProperty();

    public static final ComponentProperty TABLE_COLUMN_EDITABLE = new TableColumnEditableProperty(Boolean.FALSE, Table.class);

    /**
     * Built with no arguments. COLUMN alignment is a different class from the generic ALIGNMENT.
     */
    public static final ComponentProperty TABLE_COLUMN_ALIGN = new ColumnAlignComponentProperty();


    /**
     * Returns a new instance on every call, so each result is a different object from
     * TOKEN_LIST_ADD_BUTTON_CAPTION. Calling it from outside also triggers class initialization
     * first.
     */
    public static TokenListButtonCaptionComponentProperty createTokenListBtnCaptionProperty() {
        return new TokenListButtonCaptionComponentProperty("addButton", "addButtonCaption");
    }

    /**
     * Like the caption factory, it builds a fresh icon property for the "addButton" pair on each
     * call. The static field keeps the one built during initialization.
     */
    public static TokenListButtonIconComponentProperty createTokenListBtnIconProperty() {
        return new TokenListButtonIconComponentProperty("addButton", "addButtonIcon");
    }

}
