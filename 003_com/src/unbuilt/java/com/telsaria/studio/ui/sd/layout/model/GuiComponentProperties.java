/*
 * Builds the fixed set of property descriptors that the screen layout model uses for component
 * attributes, one public static final constant per attribute. Most constants are created from a
 * string key, a starting value and one or more component classes or marker interfaces. Subclasses
 * called with no arguments set their key and targets internally, so only the constructor call
 * appears here. Every constant is created once, in declaration order, when the class initializes,
 * and the empty initialize method lets callers trigger that early. The two token list factory
 * methods at the end run during that same initialization and pick their keys from the Project that
 * AppLocator returns at that moment.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.AppLocator;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GroupBoxLayout;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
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
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.Label;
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
import com.telsaria.studio.ui.sd.layout.gui.impl.ResourceView;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.SearchPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.SourceCodeEditor;
import com.telsaria.studio.ui.sd.layout.gui.impl.Suggestion;
import com.telsaria.studio.ui.sd.layout.gui.impl.SuggestionField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TimeField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.gui.impl.TwinColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent;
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
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.AlignComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ApplyToComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.BasicDatatypePropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CalendarDateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CaptionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CaptionPropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CategoriesDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataGridColumnResizeModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataGridSelectionModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourcePropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DateFieldResolutionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DayNamesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.EditableComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.EnableComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ExpandComponentProperty;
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
import com.telsaria.studio.ui.sd.layout.model.prop.GroupTableColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.HeightComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.HtmlBoxTemplateContentComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.IconComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ImageDatasourcePropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ImageScaleModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.LabelValueComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.LocalizableStringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.LookupFilterModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MarginComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MaskedFieldValueModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MethodInvokeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MonthNamesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OptionsEnumComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OptionsGroupOrientationComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PickerFieldMetaClassComponentProperty;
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
import com.telsaria.studio.ui.sd.layout.model.prop.RelatedEntitiesPropertiesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ResourceViewResourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.RuntimePropertiesDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ScreenComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ScrollBarsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SourceCodeEditorModeProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SplitPositionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.StyleNameComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SuggestionFieldQueryComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableHeaderModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableRowsCountComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TemplateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TextAreaColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TextAreaResizableDirectionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TextCaseConversionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TextFieldDatatypeComponentProperty;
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
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListOptionsDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListPositionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TreeCaptionPropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TreeDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.UnmodifiableXmlComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ValidatorComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.VisibleComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.WidthComponentProperty;

import java.util.Arrays;

/**
 * Holds only static members, and nothing shown here creates an instance. Each descriptor is one
 * shared object for every component of its target types, so any state a descriptor keeps is shared
 * across all of them.
 */
public class GuiComponentProperties {

    // Empty; calling it forces the static initializer to run
    public static void initialize() {}

    /**
     * The key "xml" appears again in CHART_CHILDREN_XML and FILTER_PROPERTIES_XML with different
     * target classes, so the key alone does not identify a descriptor; the target class, here
     * UnknownComponent, tells them apart. It starts as null and uses the unmodifiable XML
     * subclass.
     */
    public static final ComponentProperty XML = new UnmodifiableXmlComponentProperty("xml", null, UnknownComponent.class);
    /**
     * Built with no arguments, so its key, starting value and target classes live inside
     * StyleNameComponentProperty. Changing any of them means editing that subclass, not this line;
     * the same holds for the other no-argument constructors in this class.
     */
    public static final ComponentProperty STYLE_NAME = new StyleNameComponentProperty();

    /**
     * ICON, ENABLE and VISIBLE follow the no-argument pattern, so their targets are decided in
     * their own subclasses rather than by a class list passed here.
     */
    public static final ComponentProperty ICON = new IconComponentProperty();
    public static final ComponentProperty ENABLE = new EnableComponentProperty();
    public static final ComponentProperty VISIBLE = new VisibleComponentProperty();

    /**
     * WIDTH and HEIGHT are also no-argument subclasses; their keys and units are not set in this
     * class.
     */
    public static final ComponentProperty WIDTH = new WidthComponentProperty();
    public static final ComponentProperty HEIGHT = new HeightComponentProperty();
    /**
     * The only double-typed descriptor here; it starts at 0.0 and its one target is GridRow, so
     * other components do not get it from this constant.
     */
    public static final ComponentProperty FLEX = new DoubleComponentProperty("flex", 0.0, GridRow.class);

    /**
     * Targets the nested interface GuiComponent.HasInputPrompt rather than a concrete widget
     * class, the same approach DESCRIPTION, REQUIRED and CONTEXT_HELP_TEXT use with their own
     * nested interfaces.
     */
    public static final ComponentProperty INPUT_PROMPT = new LocalizableStringComponentProperty("inputPrompt", null, GuiComponent.HasInputPrompt.class);

    /**
     * Its target is GuiComponent itself, the broadest single target in this class, and it starts
     * as false.
     */
    public static final ComponentProperty RESPONSIVE = new BooleanComponentProperty("responsive", false, GuiComponent.class);

    public static final ComponentProperty CAPTION = new CaptionComponentProperty();
    /**
     * Uses the localizable string type, as captions, prompts and messages do throughout this
     * class, while technical values such as src, mask, url or currency use the plain
     * StringComponentProperty.
     */
    public static final ComponentProperty DESCRIPTION = new LocalizableStringComponentProperty(
            "description", null, GuiComponent.HasDescription.class
    );

    /**
     * Starts as true, one of the few boolean descriptors here whose starting value is enabled.
     */
    public static final ComponentProperty SETTINGS_ENABLED = new BooleanComponentProperty("settingsEnabled", true, GuiComponent.HasSettings.class);

    /**
     * An integer descriptor that starts at 0 and targets the nested GuiComponent.HasTabIndex
     * interface.
     */
    public static final ComponentProperty TAB_INDEX = new IntegerComponentProperty("tabIndex", 0, GuiComponent.HasTabIndex.class);
    public static final ComponentProperty EDITABLE = new EditableComponentProperty();

    /**
     * The class list is a trailing varargs list, so one descriptor can serve unrelated types; here
     * it names both Container and Filter. GROUPBOX_OUTER_MARGIN reuses the same subclass with the
     * key "outerMargin" and GroupBoxLayout alone.
     */
    public static final ComponentProperty MARGIN = new MarginComponentProperty("margin", Container.class, Filter.class);

    /**
     * Boolean.FALSE here and the plain false literal used in other constants give the same value
     * through Java boxing and unboxing, so the difference in spelling has no effect. The target is
     * the nested Container.Spacing type, not Container.
     */
    public static final ComponentProperty SPACING = new BooleanComponentProperty("spacing", Boolean.FALSE, Container.Spacing.class);

    public static final ComponentProperty ALIGNMENT = new AlignComponentProperty();
    public static final ComponentProperty EXPAND = new ExpandComponentProperty();

    /**
     * The general datasource descriptor for DataAware components. The same subclass and key are
     * created again for charts and the pivot table, and under the key "optionsDatasource" for
     * several list-based fields; each call is a separate object bound to its own target.
     */
    public static final ComponentProperty DATASOURCE = new DatasourceComponentProperty("datasource", null, DataAware.class);

    /**
     * Attaches the "property" key to AttributeDataAware, which is a different target type from the
     * DataAware used by DATASOURCE.
     */
    public static final ComponentProperty PROPERTY = new DatasourcePropertyComponentProperty("property", null, AttributeDataAware.class);

    /**
     * Targets the nested GuiComponent.ActionOwner interface and starts as null.
     */
    public static final ComponentProperty ACTION = new ActionComponentProperty("action", null, GuiComponent.ActionOwner.class);

    /**
     * IFrame gets two descriptors: a screen reference under "screen" and a plain string under
     * "src". The key "src" is also used by EMBEDDED_SRC for Embedded, with a separate descriptor.
     */
    public static final ComponentProperty IFRAME_SCREEN = new ScreenComponentProperty("screen", null, IFrame.class);
    public static final ComponentProperty IFRAME_SRC = new StringComponentProperty("src", null, IFrame.class);

    /**
     * The only descriptor aimed at WindowActionsFrame; the key "extended" starts as false.
     */
    public static final ComponentProperty WINDOW_ACTIONS_FRAME_EXTENDED = new BooleanComponentProperty("extended", Boolean.FALSE, WindowActionsFrame.class);

    /**
     * LABEL_VALUE is a no-argument subclass, while FORMATTER below receives its target interface
     * from this class.
     */
    public static final ComponentProperty LABEL_VALUE = new LabelValueComponentProperty();
    /**
     * Unlike most specialised subclasses, this one takes its target from the argument, so
     * GuiComponent.HasFormatter is chosen at this call and can be changed here.
     */
    public static final ComponentProperty FORMATTER = new FormatterComponentProperty(GuiComponent.HasFormatter.class);
    /**
     * The key "htmlEnabled" is set on Label only; other HTML-related flags in this class, such as
     * tabCaptionsAsHtml and captionAsHtml, use different keys and targets.
     */
    public static final ComponentProperty LABEL_HTML_ENABLED = new BooleanComponentProperty("htmlEnabled", false, Label.class);

    /**
     * Button-only flag that starts as false.
     */
    public static final ComponentProperty BUTTON_DISABLE_ON_CLICK = new BooleanComponentProperty("disableOnClick", false, Button.class);
    /**
     * The file upload group mixes plain string, long and localizable descriptors that name
     * FileUploadField directly with two helper subclasses that take only a key and a starting
     * value, so the helpers set their target inside their own code.
     */
    public static final ComponentProperty FILE_UPLOAD_PERMITTED_EXTENSIONS = new StringComponentProperty("permittedExtensions", null, FileUploadField.class);
    /**
     * Declared as a long and started at 0L; a long can hold values above 2147483647, the largest
     * value an IntegerComponentProperty can store.
     */
    public static final ComponentProperty FILE_SIZE_LIMIT = new LongComponentProperty("fileSizeLimit", 0L, FileUploadField.class);
    public static final ComponentProperty FILE_UPLOAD_ACCEPT = new StringComponentProperty("accept", null, FileUploadField.class);
    public static final ComponentProperty FILE_UPLOAD_DROP_ZONE = new StringComponentProperty("dropZone", null, FileUploadField.class);
    public static final ComponentProperty FILE_UPLOAD_DROP_ZONE_PROMPT = new LocalizableStringComponentProperty("dropZonePrompt", null, FileUploadField.class);
    public static final ComponentProperty FILE_UPLOAD_PASTE_ZONE = new StringComponentProperty("pasteZone", null, FileUploadField.class);
    /**
     * FileUploadBooleanComponentProperty takes only the key and a starting value of false;
     * showClearButton below uses the same helper.
     */
    public static final ComponentProperty FILE_UPLOAD_SHOW_FILE_NAME = new FileUploadBooleanComponentProperty("showFileName", false);
    public static final ComponentProperty FILE_UPLOAD_BUTTON_CAPTION = new FileUploadLocalizableComponentProperty("uploadButtonCaption", null);
    public static final ComponentProperty FILE_UPLOAD_BUTTON_DESCRIPTION = new FileUploadLocalizableComponentProperty("uploadButtonDescription", null);

    /**
     * The icon keys here and on the clear button both use the same localizable helper as the
     * caption and description keys, so they are handled as localizable strings.
     */
    public static final ComponentProperty FILE_UPLOAD_BUTTON_ICON = new FileUploadLocalizableComponentProperty("uploadButtonIcon", null);
    public static final ComponentProperty FILE_UPLOAD_SHOW_CLEAR_BTN = new FileUploadBooleanComponentProperty("showClearButton", false);
    public static final ComponentProperty FILE_UPLOAD_CLEAR_BUTTON_CAPTION = new FileUploadLocalizableComponentProperty("clearButtonCaption", null);
    public static final ComponentProperty FILE_UPLOAD_CLEAR_BUTTON_DESCRIPTION = new FileUploadLocalizableComponentProperty("clearButtonDescription", null);

    public static final ComponentProperty FILE_UPLOAD_CLEAR_BUTTON_ICON = new FileUploadLocalizableComponentProperty("clearButtonIcon", null);
    /**
     * The put mode subclass takes no arguments, so its key and allowed values are defined entirely
     * inside FileStoragePutModeComponentProperty.
     */
    public static final ComponentProperty FILE_UPLOAD_MODE = new FileStoragePutModeComponentProperty();

    /**
     * Gives Button the "invoke" key through the method-invoke subclass, which is separate from the
     * ACTION descriptor that ActionOwner components get.
     */
    public static final ComponentProperty BUTTON_INVOKE = new MethodInvokeComponentProperty("invoke", null, Button.class);

    /**
     * REQUIRED and REQUIRED_MESSAGE share the target GuiComponent.HasRequirements, so the flag and
     * its message are attached to the same set of types.
     */
    public static final ComponentProperty REQUIRED = new BooleanComponentProperty("required", Boolean.FALSE, GuiComponent.HasRequirements.class);
    public static final ComponentProperty REQUIRED_MESSAGE = new LocalizableStringComponentProperty(
            "requiredMessage", null, GuiComponent.HasRequirements.class
    );

    /**
     * The validator subclass receives GuiField as its target from this call.
     */
    public static final ComponentProperty FIELD_VALIDATOR = new ValidatorComponentProperty(GuiField.class);

    /**
     * Applies to three classes, including PasswordField, while TEXT_TRIM below lists only
     * TextField and TextArea, so a password field gets maxLength but not trim from these
     * constants. The starting value is 0.
     */
    public static final ComponentProperty TEXT_MAX_LENGTH = new IntegerComponentProperty("maxLength", 0, TextField.class, TextArea.class, PasswordField.class);
    /**
     * Starts as Boolean.TRUE, so trimming is on unless a layout changes it.
     */
    public static final ComponentProperty TEXT_TRIM = new BooleanComponentProperty("trim", Boolean.TRUE, TextField.class, TextArea.class);
    public static final ComponentProperty TEXT_CASE_CONVERSION = new TextCaseConversionComponentProperty();
    /**
     * The no-argument datatype subclass for text fields; CURRENCY_FIELD_DATATYPE near the end uses
     * the same key "datatype" but is a select descriptor with a fixed list of options.
     */
    public static final ComponentProperty DATATYPE = new TextFieldDatatypeComponentProperty();

    /**
     * Starts at 400 and targets TextField and TextArea; the event mode descriptor on the next line
     * has no arguments and sets its targets itself.
     */
    public static final ComponentProperty TEXT_CHANGE_TIMEOUT = new IntegerComponentProperty("textChangeTimeout", 400, TextField.class, TextArea.class);
    public static final ComponentProperty TEXT_CHANGE_EVENT_MODE = new TextChangeEventModeProperty();

    /**
     * The text area group pairs a "resizable" flag that starts as false with a direction subclass,
     * and gives "rows" a starting value of 5; the key "rows" is reused by GRID_ROWS,
     * RUNTIME_PROPERTIES_ROWS and TWIN_COLUMN_ROWS with other targets and types.
     */
    public static final ComponentProperty TEXT_AREA_RESIZABLE = new BooleanComponentProperty("resizable", Boolean.FALSE, TextArea.class);
    public static final ComponentProperty TEXT_AREA_ROWS = new IntegerComponentProperty("rows", 5, TextArea.class);
    public static final ComponentProperty TEXT_AREA_COLUMNS = new TextAreaColumnsComponentProperty();
    public static final ComponentProperty TEXT_AREA_RESIZABLE_DIRECTION = new TextAreaResizableDirectionComponentProperty();

    /**
     * The mask is a plain string with no starting value; its value mode is handled by the
     * no-argument subclass on the next line.
     */
    public static final ComponentProperty MASKED_FIELD_MASK = new StringComponentProperty("mask", null, MaskedField.class);
    public static final ComponentProperty MASKED_FIELD_VALUE_MODE = new MaskedFieldValueModeComponentProperty();

    /**
     * Each split position descriptor receives three strings: a key, a second identifier and a
     * starting text. The position starts as "50" with no percent sign, while the maximum and
     * minimum start as "100%" and "0%".
     */
    public static final ComponentProperty SPLIT_POS = new SplitPositionComponentProperty("pos", "componentSplitPosition", "50");
    public static final ComponentProperty MAX_SPLIT_POS = new SplitPositionComponentProperty("maxSplitPosition", "componentMaxSplitPosition", "100%");
    public static final ComponentProperty MIN_SPLIT_POS = new SplitPositionComponentProperty("minSplitPosition", "componentMinSplitPosition", "0%");
    /**
     * Targets Split, whereas the two docking descriptors below name HorizontalSplitPanel only.
     */
    public static final ComponentProperty REVERSE_POS = new BooleanComponentProperty("reversePosition", false, Split.class);

    public static final ComponentProperty SPLIT_DOCKABLE = new BooleanComponentProperty("dockable", false, HorizontalSplitPanel.class);
    /**
     * The starting value comes from DockMode.LEFT.getValue() and the options from
     * DockMode.values(), so adding a constant to that enum adds a choice here without editing this
     * line. The flags false and true also appear on CURRENCY_FIELD_CURRENCY_LABEL_POSITION.
     */
    public static final ComponentProperty SPLIT_DOCK_MODE = new SelectComponentProperty(
            "dockMode", HorizontalSplitPanel.DockMode.LEFT.getValue(), HorizontalSplitPanel.DockMode.values(), false, true, HorizontalSplitPanel.class
    );

    /**
     * GRID_COLUMNS is a no-argument subclass, while GRID_ROWS is a plain integer descriptor that
     * starts as null rather than 0, unlike most integer descriptors in this class.
     */
    public static final ComponentProperty GRID_COLUMNS = new GridLayoutColumnsComponentProperty();
    public static final ComponentProperty GRID_ROWS = new IntegerComponentProperty("rows", null, GridLayout.class);

    /**
     * Row, column and span positions inside a grid come from four no-argument subclasses, so their
     * targets and limits are defined in those classes.
     */
    public static final ComponentProperty GRID_ROW = new GridRowComponentProperty();
    public static final ComponentProperty GRID_COLUMN = new GridColumnComponentProperty();
    public static final ComponentProperty GRID_COLSPAN = new GridColSpanComponentProperty();
    public static final ComponentProperty GRID_ROWSPAN = new GridRowSpanComponentProperty();

    /**
     * "lazy" is set per Tab, while the two flags below are set on the containing sheet.
     */
    public static final ComponentProperty TAB_LAZY = new BooleanComponentProperty("lazy", false, Tab.class);
    /**
     * One descriptor lists two targets, TabSheet and Accordion, so both containers share a single
     * "tabCaptionsAsHtml" object.
     */
    public static final ComponentProperty TAB_CAPTIONS_AS_HTML = new BooleanComponentProperty("tabCaptionsAsHtml", false, TabSheet.class, Accordion.class);
    public static final ComponentProperty TABS_VISIBLE = new BooleanComponentProperty("tabsVisible", true, TabSheet.class);

    /**
     * Three plain string descriptors for Link; url and target start as null.
     */
    public static final ComponentProperty LINK_URL = new StringComponentProperty("url", null, Link.class);
    public static final ComponentProperty LINK_TARGET =  new StringComponentProperty("target", null, Link.class);
    /**
     * Starts with "noopener noreferrer", two standard HTML link relation tokens separated by a
     * space, so a new link carries both unless the value is changed.
     */
    public static final ComponentProperty LINK_REL =  new StringComponentProperty("rel", "noopener noreferrer", Link.class);

    /**
     * The options come from Screen.OpenType.values() and the starting value is null, so no open
     * type is chosen at first.
     */
    public static final ComponentProperty TABLE_BUTTON_OPEN_TYPE = new SelectComponentProperty("openType", null, Screen.OpenType.values(), TableButton.class);
    public static final ComponentProperty TABLE_BUTTON_FOR_TABLE = new ForTableComponentProperty();
    /**
     * Starts as an empty string rather than null, unlike most string descriptors here.
     */
    public static final ComponentProperty TABLE_BUTTON_EXCLUDE = new StringComponentProperty("exclude", "", TableButton.class);
    /**
     * Declared with its concrete type, as are TABLE_ACTIONS, TABLE_COLUMNS, DATA_GRID_COLUMNS,
     * FIELD_GROUP_FIELDS and the other non-ComponentProperty fields, so callers can use that
     * subtype's own members without a cast. Widening these declarations to ComponentProperty would
     * break any caller that relies on those members.
     */
    public static final RelatedEntitiesPropertiesComponentProperty RELATED_ENTITIES_PROPERTIES = new RelatedEntitiesPropertiesComponentProperty();

    /**
     * BulkEditor's includeProperties also starts as an empty string.
     */
    public static final ComponentProperty BULK_EDITOR_INCLUDE = new StringComponentProperty("includeProperties", "", BulkEditor.class);

    /**
     * The option list has exactly one entry, equal to the starting value, so this select offers a
     * single choice.
     */
    public static final ComponentProperty MAP_VIEWER_VENDOR = new SelectComponentProperty("vendor", "google", new String[]{"google"}, MapViewer.class);
    /**
     * Four map type options; the starting value "roadmap" is the first of them.
     */
    public static final ComponentProperty MAP_VIEWER_MAP_TYPE = new SelectComponentProperty(
            "mapType", "roadmap", new String[]{"roadmap", "satellite", "hybrid", "terrain"}, MapViewer.class
    );

    /**
     * Reuses the DatasourceComponentProperty subclass and the key "datasource" of DATASOURCE, but
     * with AbstractChartComponent as the target, so charts have their own descriptor object.
     */
    public static final ComponentProperty CHART_DATASOURCE = new DatasourceComponentProperty("datasource", null, AbstractChartComponent.class);
    /**
     * The third use of the key "xml", here bound to AbstractChartComponent through the
     * unmodifiable subclass.
     */
    public static final ComponentProperty CHART_CHILDREN_XML = new UnmodifiableXmlComponentProperty("xml", null, AbstractChartComponent.class);

    /**
     * The key "editable" is also used by TABLE_EDITABLE on Table; both start as false and are
     * separate objects.
     */
    public static final ComponentProperty PIVOT_TABLE_EDITABLE = new BooleanComponentProperty("editable", Boolean.FALSE, PivotTable.class);
    public static final ComponentProperty PIVOT_TABLE_DATASOURCE = new DatasourceComponentProperty("datasource", null, PivotTable.class);
    public static final ComponentProperty PIVOT_TABLE_AUTO_SORT_UNUSED_PROPERTIES = new BooleanComponentProperty(
            "autoSortUnusedProperties", Boolean.FALSE, PivotTable.class
    );
    public static final ComponentProperty PIVOT_TABLE_UNUSED_PROPERTIES_VERTICAL = new StringComponentProperty(
            "unusedPropertiesVertical", null, PivotTable.class
    );
    /**
     * An integer limit that starts at 0 and applies only to PivotTable.
     */
    public static final ComponentProperty PIVOT_TABLE_MENU_LIMIT = new IntegerComponentProperty("menuLimit", 0, PivotTable.class);
    public static final ComponentProperty PIVOT_TABLE_RENDERER = new PivotTableRendererComponentProperty();
    public static final ComponentProperty PIVOT_TABLE_PROPERTIES = new PivotTablePropertiesComponentProperty();
    public static final ComponentProperty PIVOT_TABLE_COLUMNS = new PivotTableColumnsComponentProperty();
    public static final ComponentProperty PIVOT_TABLE_ROWS = new PivotTableRowsComponentProperty();
    public static final ComponentProperty PIVOT_TABLE_AGGREGATION = new PivotTableAggregationComponentProperty();
    /**
     * PivotTablePropertiesListComponentProperty is created twice, for "aggregationProperties" and
     * "hiddenProperties", and the two instances differ only in their key.
     */
    public static final ComponentProperty PIVOT_TABLE_AGGREGATION_PROPERTIES = new PivotTablePropertiesListComponentProperty("aggregationProperties");
    public static final ComponentProperty PIVOT_TABLE_AGGREGATIONS = new PivotTableAggregationsComponentProperty();
    public static final ComponentProperty PIVOT_TABLE_RENDERERS = new PivotTableRenderersComponentProperty();
    public static final ComponentProperty PIVOT_TABLE_HIDDEN_PROPERTIES = new PivotTablePropertiesListComponentProperty("hiddenProperties");
    /**
     * The function subclass is likewise shared by "filterFunction" and "sortersFunction", with
     * only the key passed in.
     */
    public static final ComponentProperty PIVOT_TABLE_FILTER_FUNCTION = new PivotTableFunctionComponentProperty("filterFunction");
    public static final ComponentProperty PIVOT_TABLE_SORTERS_FUNCTION = new PivotTableFunctionComponentProperty("sortersFunction");
    public static final ComponentProperty PIVOT_TABLE_RENDERER_OPTIONS = new PivotTableRendererOptionsComponentProperty();
    /**
     * "inclusions" and "exclusions" are two instances of the same subclass, separated only by
     * their key.
     */
    public static final ComponentProperty PIVOT_TABLE_INCLUSIONS = new PivotTableInclusionsComponentProperty("inclusions");
    public static final ComponentProperty PIVOT_TABLE_EXCLUSIONS = new PivotTableInclusionsComponentProperty("exclusions");
    public static final ComponentProperty PIVOT_TABLE_DERIVED_PROPERTIES = new PivotTableDerivedPropertiesComponentProperty();

    /**
     * The group box flags collapsable, collapsed and showAsPanel all start as false and target
     * GroupBoxLayout.
     */
    public static final ComponentProperty COLLAPSABLE = new BooleanComponentProperty("collapsable", Boolean.FALSE, GroupBoxLayout.class);
    public static final ComponentProperty COLLAPSED =  new BooleanComponentProperty("collapsed", Boolean.FALSE, GroupBoxLayout.class);
    public static final ComponentProperty GROUPBOX_SHOW_AS_PANEL = new BooleanComponentProperty("showAsPanel", Boolean.FALSE, GroupBoxLayout.class);
    /**
     * Reuses MarginComponentProperty with the key "outerMargin" and a single target, unlike
     * MARGIN, which lists two.
     */
    public static final ComponentProperty GROUPBOX_OUTER_MARGIN = new MarginComponentProperty("outerMargin", GroupBoxLayout.class);

    public static final ComponentProperty TABLE_ROWS_COUNT = new TableRowsCountComponentProperty();
    /**
     * Passes AbstractTable together with the LIST standard actions type; TREE_ACTIONS uses LIST
     * with Tree, PICKER_ACTIONS uses PICKER, and POPUP_BUTTON_ACTIONS uses NONE.
     */
    public static final ActionsComponentProperty TABLE_ACTIONS = new ActionsComponentProperty(
            AbstractTable.class, ActionsComponentProperty.StandardActionsType.LIST
    );
    /**
     * reorderingAllowed and sortable start as TRUE and target AbstractTable, while most table
     * flags below target Table.
     */
    public static final ComponentProperty TABLE_REORDERING_ALLOWED = new BooleanComponentProperty("reorderingAllowed", Boolean.TRUE, AbstractTable.class);
    public static final ComponentProperty TABLE_SORTABLE = new BooleanComponentProperty("sortable", Boolean.TRUE, AbstractTable.class);
    public static final ComponentProperty TABLE_DATASOURCE = new TableDatasourceComponentProperty();
    /**
     * TABLE_COLUMNS and DATA_GRID_COLUMNS are the same subclass, built with false for Table here
     * and true for DataGrid further down; the flag is the only argument besides the target.
     */
    public static final TableColumnsComponentProperty TABLE_COLUMNS = new TableColumnsComponentProperty(false, Table.class);
    public static final GroupTableColumnsComponentProperty GROUP_TABLE_COLUMNS = new GroupTableColumnsComponentProperty();
    /**
     * presentations, multiselect and editable on Table all start as false.
     */
    public static final ComponentProperty PRESENTATIONS = new BooleanComponentProperty("presentations", Boolean.FALSE, Table.class);
    public static final ComponentProperty TABLE_MULTISELECT = new BooleanComponentProperty("multiselect", Boolean.FALSE, Table.class);
    public static final ComponentProperty TABLE_EDITABLE = new BooleanComponentProperty("editable", Boolean.FALSE, Table.class);
    /**
     * columnControlVisible, contextMenuEnabled, showSelection and columnHeaderVisible start as
     * TRUE, while multiLineCells and aggregatable start as FALSE.
     */
    public static final ComponentProperty TABLE_COLUMN_CONTROL_VISIBLE = new BooleanComponentProperty(
            "columnControlVisible", Boolean.TRUE, Table.class
    );
    public static final ComponentProperty TABLE_CONTEXT_MENU_ENABLED =  new BooleanComponentProperty(
            "contextMenuEnabled", Boolean.TRUE, Table.class
    );
    public static final ComponentProperty TABLE_MULTI_LINE_CELLS = new BooleanComponentProperty(
            "multiLineCells", Boolean.FALSE, Table.class
    );
    public static final ComponentProperty TABLE_AGGREGATABLE = new BooleanComponentProperty(
            "aggregatable", Boolean.FALSE, Table.class
    );
    /**
     * The header mode uses a no-argument subclass, so its options are defined inside
     * TableHeaderModeComponentProperty.
     */
    public static final ComponentProperty TABLE_HEADER_MODE = new TableHeaderModeComponentProperty();
    /**
     * The only descriptor in this table group that targets GroupTable alone.
     */
    public static final ComponentProperty GROUP_TABLE_FIXED_GROUPING = new BooleanComponentProperty(
            "fixedGrouping", Boolean.FALSE, GroupTable.class
    );
    public static final ComponentProperty TABLE_SHOW_SELECTION = new BooleanComponentProperty(
            "showSelection", Boolean.TRUE, Table.class
    );
    public static final ComponentProperty TABLE_COLUMN_HEADER_VISIBLE = new BooleanComponentProperty(
            "columnHeaderVisible", Boolean.TRUE, Table.class
    );
    /**
     * Targets AbstractTable, unlike the Table-only flags just above it.
     */
    public static final ComponentProperty TABLE_TEXT_SELECTION_ENABLED = new BooleanComponentProperty(
            "textSelectionEnabled", Boolean.FALSE, AbstractTable.class
    );

    public static final TableColumnsComponentProperty DATA_GRID_COLUMNS =
            new TableColumnsComponentProperty(true, DataGrid.class);
    /**
     * DataGrid flags start TRUE for columnsCollapsingAllowed, headerVisible and editorBuffered,
     * and FALSE for editorEnabled.
     */
    public static final ComponentProperty DATA_GRID_COLUMNS_COLLAPSING_ALLOWED =
            new BooleanComponentProperty("columnsCollapsingAllowed", Boolean.TRUE, DataGrid.class);
    public static final ComponentProperty DATA_GRID_COLUMN_RESIZE_MODE =
            new DataGridColumnResizeModeComponentProperty();
    /**
     * An integer starting at 0; the key is "frozenColumnCount" even though the constant name says
     * COUNT.
     */
    public static final ComponentProperty DATA_GRID_FROZEN_COLUMNS_COUNT =
            new IntegerComponentProperty("frozenColumnCount", 0, DataGrid.class);
    public static final ComponentProperty DATA_GRID_HEADER_VISIBLE =
            new BooleanComponentProperty("headerVisible", Boolean.TRUE, DataGrid.class);
    public static final ComponentProperty DATA_GRID_SELECTION_MODE = new DataGridSelectionModeComponentProperty();
    public static final ComponentProperty DATA_GRID_EDITOR_ENABLED =
            new BooleanComponentProperty("editorEnabled", Boolean.FALSE, DataGrid.class);
    public static final ComponentProperty DATA_GRID_EDITOR_BUFFERED =
            new BooleanComponentProperty("editorBuffered", Boolean.TRUE, DataGrid.class);
    /**
     * The editor save and cancel captions are localizable and start as null.
     */
    public static final ComponentProperty DATA_GRID_EDITOR_SAVE_CAPTION =
            new LocalizableStringComponentProperty("editorSaveCaption", null, DataGrid.class);
    public static final ComponentProperty DATA_GRID_EDITOR_CANCEL_CAPTION =
            new LocalizableStringComponentProperty("editorCancelCaption", null, DataGrid.class);

    /**
     * The only descriptor that targets ButtonsPanel; it starts as false.
     */
    public static final ComponentProperty BUTTONS_PANEL_ALWAYS_VISIBLE = new BooleanComponentProperty(
            "alwaysVisible", Boolean.FALSE, ButtonsPanel.class
    );

    /**
     * useMaxResults and folderActionsEnabled start as TRUE, and manualApplyRequired starts as
     * FALSE.
     */
    public static final ComponentProperty FILTER_USE_MAX_RESULTS = new BooleanComponentProperty(
            "useMaxResults", Boolean.TRUE, Filter.class
    );
    public static final ComponentProperty FILTER_MANUAL_APPLY_REQUIRED = new BooleanComponentProperty(
            "manualApplyRequired", Boolean.FALSE, Filter.class
    );
    /**
     * The condition and apply-to descriptors are no-argument subclasses, so their targets are
     * defined in those classes.
     */
    public static final ComponentProperty FILTER_PROPERTIES_CONDITION = new FilterPropertiesComponentProperty();
    public static final ComponentProperty FILTER_PROPERTY_CONDITIONS = new FilterPropertyComponentProperty();
    public static final ComponentProperty FILTER_CUSTOM_CONDITIONS =  new FilterCustomComponentProperty();
    public static final ComponentProperty FILTER_APPLY_TO = new ApplyToComponentProperty();
    public static final ComponentProperty FILTER_FOLDER_ACTIONS_ENABLED = new BooleanComponentProperty(
            "folderActionsEnabled", Boolean.TRUE, Filter.class
    );

    /**
     * Filter also gets an unmodifiable "xml" descriptor, the third such use after UnknownComponent
     * and AbstractChartComponent.
     */
    public static final ComponentProperty FILTER_PROPERTIES_XML = new UnmodifiableXmlComponentProperty("xml", null, Filter.class);

    /**
     * The date format is localizable and starts as null; the resolution is a no-argument subclass.
     */
    public static final ComponentProperty DATE_FIELD_FORMAT = new LocalizableStringComponentProperty("dateFormat", null, DateField.class);
    public static final ComponentProperty DATE_FIELD_RESOLUTION = new DateFieldResolutionComponentProperty();
    /**
     * The range bounds list both DateField and DatePicker, while the format and resolution apply
     * to DateField alone.
     */
    public static final ComponentProperty DATE_FIELD_RANGE_START = new DateComponentProperty(
            "rangeStart", null, DateField.class, DatePicker.class
    );
    public static final ComponentProperty DATE_FIELD_RANGE_END = new DateComponentProperty(
            "rangeEnd", null, DateField.class, DatePicker.class
    );

    /**
     * showSeconds starts as false; the "timeFormat" key is reused by CALENDAR_TIME_FORMAT through
     * a different subclass.
     */
    public static final ComponentProperty TIME_FIELD_SHOW_SECONDS = new BooleanComponentProperty("showSeconds", false, TimeField.class);
    public static final ComponentProperty TIME_FIELD_FORMAT = new LocalizableStringComponentProperty("timeFormat", null, TimeField.class);

    public static final ComponentProperty PICKER_METACLASS_PROPERTY = new PickerFieldMetaClassComponentProperty();
    /**
     * CaptionPropertyComponentProperty is created separately for PickerField, SuggestionField,
     * LookupField, OptionsGroup, TokenList and TwinColumn, each with its own target passed in.
     */
    public static final ComponentProperty PICKER_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(PickerField.class);
    /**
     * Passes PickerField with the PICKER standard actions type.
     */
    public static final ActionsComponentProperty PICKER_ACTIONS = new ActionsComponentProperty(
            PickerField.class, ActionsComponentProperty.StandardActionsType.PICKER
    );

    /**
     * Suggestion starts with 300 for asyncSearchDelayMs, 0 for minSearchStringLength and 10 for
     * suggestionsLimit.
     */
    public static final ComponentProperty SUGGESTION_PICKER_ASYNC_SEARCH_DELAY_MS =
            new IntegerComponentProperty("asyncSearchDelayMs", 300, Suggestion.class);
    public static final ComponentProperty SUGGESTION_PICKER_MIN_SEARCH_STRING_LENGTH =
            new IntegerComponentProperty("minSearchStringLength", 0, Suggestion.class);
    public static final ComponentProperty SUGGESTION_PICKER_SUGGESTIONS_LIMIT =
            new IntegerComponentProperty("suggestionsLimit", 10, Suggestion.class);

    public static final ComponentProperty SUGGESTION_FIELD_QUERY = new SuggestionFieldQueryComponentProperty();
    /**
     * popupWidth offers "auto" and "parent", starts at "auto" and passes false for both flags. Its
     * target is Suggestion, while the caption property below targets SuggestionField.
     */
    public static final ComponentProperty SUGGESTION_FIELD_POPUP_WIDTH =
            new SelectComponentProperty("popupWidth", "auto", new String[]{"auto", "parent"},
                    false, false, Suggestion.class);
    public static final ComponentProperty SUGGESTION_FIELD_CAPTION_PROPERTY =
            new CaptionPropertyComponentProperty(SuggestionField.class);

    /**
     * LookupPickerField gets its own "optionsDatasource" descriptor and a filter mode descriptor,
     * both built from the same subclasses that LookupField uses below.
     */
    public static final ComponentProperty LOOKUP_PICKER_OPTIONS_DATASOURCE =
            new DatasourceComponentProperty("optionsDatasource", null, LookupPickerField.class);
    public static final ComponentProperty LOOKUP_PICKER_FILTER_MODE =
            new LookupFilterModeComponentProperty(LookupPickerField.class);

    public static final ComponentProperty OPTION_LIST_OPTIONS_DATASOURCE =
            new DatasourceComponentProperty("optionsDatasource", null, OptionsList.class);

    /**
     * OptionsList has its own "nullOptionVisible" descriptor that starts as true, separate from
     * the one shared by LookupField and LookupPickerField.
     */
    public static final ComponentProperty OPTION_LIST_NULL_OPTION_VISIBLE =
            new BooleanComponentProperty("nullOptionVisible", true, OptionsList.class);

    public static final ComponentProperty LOOKUP_OPTIONS_DATASOURCE =
            new DatasourceComponentProperty("optionsDatasource", null, LookupField.class);
    public static final ComponentProperty LOOKUP_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(LookupField.class);
    public static final ComponentProperty LOOKUP_FILTER_MODE = new LookupFilterModeComponentProperty(LookupField.class);
    /**
     * nullName and nullOptionVisible each list both LookupField and LookupPickerField, so the two
     * field types share these two descriptor objects.
     */
    public static final ComponentProperty LOOKUP_NULL_NAME = new LocalizableStringComponentProperty(
            "nullName", null, LookupField.class, LookupPickerField.class
    );
    public static final ComponentProperty LOOKUP_NULL_OPTION_VISIBLE = new BooleanComponentProperty(
            "nullOptionVisible", true, LookupField.class, LookupPickerField.class
    );

    /**
     * The tree datasource and caption property are no-argument subclasses, while its actions use
     * the LIST type like tables.
     */
    public static final ComponentProperty TREE_DATASOURCE = new TreeDatasourceComponentProperty();
    public static final ComponentProperty TREE_CAPTION_PROPERTY = new TreeCaptionPropertyComponentProperty();
    public static final ActionsComponentProperty TREE_ACTIONS = new ActionsComponentProperty(
            Tree.class, ActionsComponentProperty.StandardActionsType.LIST
    );
    /**
     * The key "multiselect" is also used by TABLE_MULTISELECT and OPTIONS_GROUP_MULTISELECT; each
     * starts as FALSE and has its own target.
     */
    public static final ComponentProperty TREE_MULTISELECT = new BooleanComponentProperty("multiselect", Boolean.FALSE, Tree.class);

    /**
     * The border, fields and caption alignment descriptors are no-argument subclasses, and
     * FIELD_GROUP_FIELDS keeps its concrete declared type.
     */
    public static final ComponentProperty FIELD_GROUP_BORDER = new FieldGroupBorderComponentProperty();
    public static final FieldGroupFieldsComponentProperty FIELD_GROUP_FIELDS = new FieldGroupFieldsComponentProperty();
    /**
     * fieldCaptionWidth is a plain string that starts as null.
     */
    public static final ComponentProperty FIELD_GROUP_FIELD_CAPTION_WIDTH =
            new StringComponentProperty("fieldCaptionWidth", null, FieldGroup.class);
    public static final ComponentProperty FIELD_GROUP_CAPTION_ALIGNMENT =
            new FieldGroupCaptionAlignmentComponentProperty();

    /**
     * Uses the NONE standard actions type and then passes four extra strings: "shortcut",
     * "trackSelection", "description" and "openType".
     */
    public static final ActionsComponentProperty POPUP_BUTTON_ACTIONS = new ActionsComponentProperty(
            PopupButton.class, ActionsComponentProperty.StandardActionsType.NONE,
            "shortcut", "trackSelection", "description", "openType"
    );

    /**
     * Three direction options are given and the starting value is null, so no direction is chosen
     * at first.
     */
    public static final ComponentProperty POPUP_BUTTON_POPUP_OPEN_DIRECTION =
            new SelectComponentProperty("popupOpenDirection", null,
                    new Object[] {"BOTTOM_LEFT", "BOTTOM_CENTER", "BOTTOM_RIGHT"}, PopupButton.class);

    /**
     * The toggle and menu width descriptors are no-argument subclasses, while
     * closePopupOnOutsideClick and autoClose start as true.
     */
    public static final ComponentProperty POPUP_BUTTON_TOGGLE_POPUP_VISIBILITY_ON_CLICK =
            new PopupButtonTogglePopupVisibilityOnClickProperty();
    public static final ComponentProperty POPUP_BUTTON_CLOSE_POPUP_ON_CLICK =
            new BooleanComponentProperty("closePopupOnOutsideClick", true, PopupButton.class);
    public static final ComponentProperty POPUP_BUTTON_MENU_WIDTH =
            new PopupButtonMenuWidthProperty();
    public static final ComponentProperty POPUP_BUTTON_AUTO_CLOSE =
            new BooleanComponentProperty("autoClose", true, PopupButton.class);

    /**
     * OptionsGroup gets its own options datasource, caption property, multiselect flag and
     * orientation descriptor.
     */
    public static final ComponentProperty OPTIONS_GROUP_OPTIONS_DATASOURCE =
            new DatasourceComponentProperty("optionsDatasource", null, OptionsGroup.class);
    public static final ComponentProperty OPTIONS_GROUP_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(OptionsGroup.class);
    public static final ComponentProperty OPTIONS_GROUP_MULTISELECT = new BooleanComponentProperty("multiselect", Boolean.FALSE, OptionsGroup.class);
    public static final ComponentProperty OPTIONS_GROUP_ORIENTATION = new OptionsGroupOrientationComponentProperty();

    /**
     * Both runtime-properties datasource descriptors keep their concrete declared types, like the
     * other specialised fields.
     */
    public static final RuntimePropertiesDatasourceComponentProperty RUNTIME_PROPERTIES_DATASOURCE =
            new RuntimePropertiesDatasourceComponentProperty();
    public static final CategoriesDatasourceComponentProperty RUNTIME_PROPERTIES_CATEGORIES_DATASOURCE = new CategoriesDatasourceComponentProperty();
    /**
     * rows, cols and fieldWidth on RuntimePropertiesFrame are plain strings, while the twin column
     * rows and columns further down are integers.
     */
    public static final ComponentProperty RUNTIME_PROPERTIES_ROWS = new StringComponentProperty("rows", null, RuntimePropertiesFrame.class);
    public static final ComponentProperty RUNTIME_PROPERTIES_COLS = new StringComponentProperty("cols", null, RuntimePropertiesFrame.class);
    public static final ComponentProperty RUNTIME_PROPERTIES_FIELDWIDTH = new StringComponentProperty("fieldWidth", null, RuntimePropertiesFrame.class);

    /**
     * Most token list descriptors are no-argument subclasses; only caption property, inline and
     * simple pass TokenList here.
     */
    public static final ComponentProperty TOKEN_LIST_CAPTIONPROPERTY = new CaptionPropertyComponentProperty(TokenList.class);
    public static final ComponentProperty TOKEN_LIST_POSITION = new TokenListPositionComponentProperty();
    public static final ComponentProperty TOKEN_LIST_INLINE = new BooleanComponentProperty("inline", Boolean.FALSE, TokenList.class);
    public static final ComponentProperty TOKEN_LIST_SIMPLE = new BooleanComponentProperty("simple", Boolean.FALSE, TokenList.class);
    public static final ComponentProperty TOKEN_LIST_OPTIONS_DATASOURCE = new TokenListOptionsDatasourceComponentProperty();
    public static final ComponentProperty TOKEN_LIST_OPTIONS_CAPTION = new TokenListOptionsCaptionComponentProperty();
    public static final ComponentProperty TOKEN_LIST_LOOKUP = new TokenListLookupComponentProperty();
    public static final ComponentProperty TOKEN_LIST_LOOKUP_SCREEN = new TokenListLookupScreenComponentProperty();
    public static final ComponentProperty TOKEN_LIST_OPEN_TYPE = new TokenListOpenTypeComponentProperty();
    public static final ComponentProperty TOKEN_LIST_FILTER_MODE = new TokenListFilterModeComponentProperty();
    public static final ComponentProperty TOKEN_LIST_MULTISELECT = new TokenListMultiselectComponentProperty();
    /**
     * These two constants come from the factory methods at the end of this class, which run while
     * the class initializes. The keys they choose are fixed for as long as the class stays loaded,
     * even if the located Project changes afterwards.
     */
    public static final ComponentProperty TOKEN_LIST_ADD_BUTTON_CAPTION = createTokenListBtnCaptionProperty();
    public static final ComponentProperty TOKEN_LIST_ADD_BUTTON_ICON = createTokenListBtnIconProperty();
    /**
     * The clear button keys are fixed strings, unlike the add button keys above, which depend on
     * the project.
     */
    public static final ComponentProperty TOKEN_LIST_CLEAR_BUTTON_CAPTION = new TokenListButtonCaptionComponentProperty("clearButton", "clearButtonCaption");
    public static final ComponentProperty TOKEN_LIST_CLEAR_BUTTON_ICON = new TokenListButtonIconComponentProperty("clearButton", "clearButtonIcon");
    public static final ComponentProperty TOKEN_LIST_LOOKUP_INPUT_PROMPT = new TokenListLookupInputPromptComponentProperty();

    /**
     * indeterminate starts as FALSE and targets ProgressBar; the scroll bars descriptor is a
     * no-argument subclass.
     */
    public static final ComponentProperty PROGRESS_BAR_INDETERMINATE = new BooleanComponentProperty("indeterminate", Boolean.FALSE, ProgressBar.class);
    public static final ComponentProperty SCROLL_BOX_SCROLL_BARS = new ScrollBarsComponentProperty();

    /**
     * SearchPickerField gets its own "minSearchStringLength" descriptor that starts at 0, separate
     * from the one on Suggestion.
     */
    public static final ComponentProperty SEARCH_FIELD_MIN_SEARCH_STRING_LENGTH = new IntegerComponentProperty("minSearchStringLength", 0, SearchPickerField.class);

    /**
     * TwinColumn gets an options datasource, a caption property and an add-all flag that starts as
     * FALSE.
     */
    public static final ComponentProperty TWIN_COLUMN_OPTIONS_DATASOURCE = new DatasourceComponentProperty("optionsDatasource", null, TwinColumn.class);
    public static final ComponentProperty TWIN_COLUMN_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(TwinColumn.class);
    public static final ComponentProperty TWIN_COLUMN_ADDALL_BTN_ENABLED = new BooleanComponentProperty("addAllBtnEnabled", Boolean.FALSE, TwinColumn.class);
    /**
     * rows and columns are integers that start at 0 here, whereas TextArea's rows starts at 5.
     */
    public static final ComponentProperty TWIN_COLUMN_ROWS = new IntegerComponentProperty("rows", 0, TwinColumn.class);
    public static final ComponentProperty TWIN_COLUMN_COLUMNS = new IntegerComponentProperty("columns", 0, TwinColumn.class);
    public static final ComponentProperty TWIN_COLUMN_LEFT_CAPTION = new LocalizableStringComponentProperty("leftColumnCaption", null, TwinColumn.class);
    public static final ComponentProperty TWIN_COLUMN_RIGHT_CAPTION = new LocalizableStringComponentProperty("rightColumnCaption", null, TwinColumn.class);

    /**
     * The template and its content are both no-argument subclasses.
     */
    public static final ComponentProperty HTML_BOX_TEMPLATE = new TemplateComponentProperty();
    public static final ComponentProperty HTML_BOX_TEMPLATE_CONTENT = new HtmlBoxTemplateContentComponentProperty();

    /**
     * Starts with "Colors", one of the few localizable descriptors in this class with a non-null
     * starting value; the other caption keys below start as null.
     */
    public static final ComponentProperty COLOR_POPUP_CAPTION = new LocalizableStringComponentProperty("popupCaption", "Colors", ColorPicker.class);
    public static final ComponentProperty COLOR_CONFIRM_BUTTON_CAPTION = new LocalizableStringComponentProperty(
            "confirmButtonCaption", null, ColorPicker.class
    );
    public static final ComponentProperty COLOR_CANCEL_BUTTON_CAPTION = new LocalizableStringComponentProperty("cancelButtonCaption", null, ColorPicker.class);
    public static final ComponentProperty COLOR_SWATCHES_TAB_CAPTION = new LocalizableStringComponentProperty("swatchesTabCaption", null, ColorPicker.class);
    public static final ComponentProperty COLOR_LOOKUP_ALL_CAPTION = new LocalizableStringComponentProperty("lookupAllCaption", null, ColorPicker.class);
    public static final ComponentProperty COLOR_LOOKUP_RED_CAPTION = new LocalizableStringComponentProperty("lookupRedCaption", null, ColorPicker.class);
    public static final ComponentProperty COLOR_LOOKUP_GREEN_CAPTION = new LocalizableStringComponentProperty("lookupGreenCaption", null, ColorPicker.class);
    public static final ComponentProperty COLOR_LOOKUP_BLUE_CAPTION = new LocalizableStringComponentProperty("lookupBlueCaption", null, ColorPicker.class);
    /**
     * Of the visibility flags, only rgbVisible starts as TRUE; swatches, hsv and history start as
     * FALSE.
     */
    public static final ComponentProperty COLOR_SWATCHES_VISIBLE = new BooleanComponentProperty("swatchesVisible", Boolean.FALSE, ColorPicker.class);
    public static final ComponentProperty COLOR_RGB_VISIBLE = new BooleanComponentProperty("rgbVisible", Boolean.TRUE, ColorPicker.class);
    public static final ComponentProperty COLOR_HSV_VISIBLE = new BooleanComponentProperty("hsvVisible", Boolean.FALSE, ColorPicker.class);
    public static final ComponentProperty COLOR_HISTORY_VISIBLE = new BooleanComponentProperty("historyVisible", Boolean.FALSE, ColorPicker.class);
    public static final ComponentProperty COLOR_DEFAULT_CAPTION_ENABLED = new BooleanComponentProperty("defaultCaptionEnabled", Boolean.FALSE, ColorPicker.class);
    public static final ComponentProperty COLOR_BUTTON_CAPTION = new LocalizableStringComponentProperty("buttonCaption", null, ColorPicker.class);

    /**
     * minimizedValue is localizable and starts as null, captionAsHtml starts as FALSE and
     * hideOnMouseOut starts as TRUE.
     */
    public static final ComponentProperty POPUP_VIEW_MINIMIZED_VALUE = new LocalizableStringComponentProperty("minimizedValue", null, PopupView.class);
    public static final ComponentProperty POPUP_VIEW_CAPTION_AS_HTML = new BooleanComponentProperty("captionAsHtml", Boolean.FALSE, PopupView.class);
    public static final ComponentProperty POPUP_VIEW_HIDE_ON_MOUSE_OUT = new BooleanComponentProperty("hideOnMouseOut", Boolean.TRUE, PopupView.class);

    /**
     * The start and end dates use the calendar date subclass with only a key, and the time format
     * uses its own subclass with the key "timeFormat".
     */
    public static final ComponentProperty CALENDAR_START_DATE = new CalendarDateComponentProperty("startDate");
    public static final ComponentProperty CALENDAR_END_DATE = new CalendarDateComponentProperty("endDate");
    public static final ComponentProperty CALENDAR_TIME_FORMAT = new TimeFormatComponentProperty("timeFormat");
    /**
     * The start and end date properties are each given a list holding the Date and DateTime basic
     * datatypes, built with Arrays.asList.
     */
    public static final ComponentProperty CALENDAR_START_DATE_PROPERTY = new BasicDatatypePropertyComponentProperty("startDateProperty",
            null, Calendar.class, Arrays.asList(Datatypes.BasicDatatype.Date, Datatypes.BasicDatatype.DateTime));
    public static final ComponentProperty CALENDAR_END_DATE_PROPERTY = new BasicDatatypePropertyComponentProperty("endDateProperty",
            null, Calendar.class, Arrays.asList(Datatypes.BasicDatatype.Date, Datatypes.BasicDatatype.DateTime));
    /**
     * The caption, description and style name properties are each given only the String datatype,
     * and isAllDayProperty only Boolean.
     */
    public static final ComponentProperty CALENDAR_CAPTION_PROPERTY = new BasicDatatypePropertyComponentProperty("captionProperty",
            null, Calendar.class, Datatypes.BasicDatatype.String);
    public static final ComponentProperty CALENDAR_DESCRIPTION_PROPERTY = new BasicDatatypePropertyComponentProperty("descriptionProperty",
            null, Calendar.class, Datatypes.BasicDatatype.String);
    public static final ComponentProperty CALENDAR_STYLENAME_PROPERTY = new BasicDatatypePropertyComponentProperty("stylenameProperty",
            null, Calendar.class, Datatypes.BasicDatatype.String);
    public static final ComponentProperty CALENDAR_IS_ALL_DAY_PROPERTY = new BasicDatatypePropertyComponentProperty("isAllDayProperty",
            null, Calendar.class, Datatypes.BasicDatatype.Boolean);
    /**
     * The hour bounds start at 0 and 23 and the day bounds at 1 and 7, so each pair starts at its
     * widest numbers in the integer form used here.
     */
    public static final ComponentProperty CALENDAR_FIRST_VISIBLE_HOUR_OF_DAY = new IntegerComponentProperty("firstVisibleHourOfDay", 0, Calendar.class);
    public static final ComponentProperty CALENDAR_LAST_VISIBLE_HOUR_OF_DAY = new IntegerComponentProperty("lastVisibleHourOfDay", 23, Calendar.class);
    public static final ComponentProperty CALENDAR_FIRST_VISIBLE_DAY_OF_WEEK = new IntegerComponentProperty("firstVisibleDayOfWeek", 1, Calendar.class);
    public static final ComponentProperty CALENDAR_LAST_VISIBLE_DAY_OF_WEEK = new IntegerComponentProperty("lastVisibleDayOfWeek", 7, Calendar.class);
    /**
     * The weekly caption format uses the SimpleDateFormatProperty subclass and starts as null.
     */
    public static final ComponentProperty CALENDAR_WEEKLY_CAPTION_FORMAT = new SimpleDateFormatProperty("weeklyCaptionFormat", null, Calendar.class);
    public static final ComponentProperty CALENDAR_MONTH_NAMES = new MonthNamesComponentProperty();
    public static final ComponentProperty CALENDAR_DAY_NAMES = new DayNamesComponentProperty();

    /**
     * The editor mode is a no-argument subclass, while the other editor flags target
     * SourceCodeEditor directly.
     */
    public static final ComponentProperty SOURCE_CODE_EDITOR_MODE =  new SourceCodeEditorModeProperty();
    public static final ComponentProperty SOURCE_CODE_EDITOR_PRINT_MARGIN =
            new BooleanComponentProperty("printMargin", Boolean.TRUE, SourceCodeEditor.class);
    /**
     * Starts at 80; printMargin, showGutter and highlightActiveLine start as TRUE and handleTabKey
     * as FALSE.
     */
    public static final ComponentProperty SOURCE_CODE_EDITOR_PRINT_MARGIN_COLUMN =
            new IntegerComponentProperty("printMarginColumn", 80, SourceCodeEditor.class);
    public static final ComponentProperty SOURCE_CODE_EDITOR_SHOW_GUTTER =
            new BooleanComponentProperty("showGutter", Boolean.TRUE, SourceCodeEditor.class);
    public static final ComponentProperty SOURCE_CODE_EDITOR_HIGHLIGHT_ACTIVE_LINE =
            new BooleanComponentProperty("highlightActiveLine", Boolean.TRUE, SourceCodeEditor.class);
    public static final ComponentProperty SOURCE_CODE_EDITOR_HANDLE_TAB_KEY =
            new BooleanComponentProperty("handleTabKey", Boolean.FALSE, SourceCodeEditor.class);

    /**
     * The only SideMenu descriptor; selectOnClick starts as FALSE.
     */
    public static final ComponentProperty SIDE_MENU_SELECT_ON_CLICK = new BooleanComponentProperty("selectOnClick", Boolean.FALSE, SideMenu.class);

    /**
     * Offers three type options and starts as null, so no type is chosen at first; relativeSrc and
     * src are plain strings.
     */
    public static final ComponentProperty EMBEDDED_TYPE = new SelectComponentProperty("type", null, new String[]{"IMAGE", "OBJECT", "BROWSER"}, Embedded.class);
    public static final ComponentProperty EMBEDDED_RELATIVE_SRC = new StringComponentProperty("relativeSrc", null, Embedded.class);
    public static final ComponentProperty EMBEDDED_SRC = new StringComponentProperty("src", null, Embedded.class);

    /**
     * The enum options descriptor is a no-argument subclass.
     */
    public static final ComponentProperty OPTIONS_ENUM = new OptionsEnumComponentProperty();
    
    /**
     * The resource descriptor is a no-argument subclass, while alternateText is a plain string on
     * ResourceView.
     */
    public static final ComponentProperty RESOURCE_VIEW_RESOURCE = new ResourceViewResourceComponentProperty();
    public static final ComponentProperty RESOURCE_VIEW_ALTERNATE_TEXT = new StringComponentProperty("alternateText", null, ResourceView.class);

    /**
     * Scale mode and image property are both no-argument subclasses.
     */
    public static final ComponentProperty IMAGE_SCALE_MODE = new ImageScaleModeComponentProperty();
    public static final ComponentProperty IMAGE_PROPERTY = new ImageDatasourcePropertyComponentProperty();

    /**
     * currency is a plain string, and showCurrencyLabel starts as TRUE.
     */
    public static final ComponentProperty CURRENCY_FIELD_CURRENCY = new StringComponentProperty("currency", null, CurrencyField.class);
    public static final ComponentProperty CURRENCY_FIELD_SHOW_CURRENCY_LABEL = new BooleanComponentProperty("showCurrencyLabel", Boolean.TRUE, CurrencyField.class);
    /**
     * Two options; the starting value "RIGHT" is the first of them. It passes the same flags,
     * false and true, as SPLIT_DOCK_MODE.
     */
    public static final ComponentProperty CURRENCY_FIELD_CURRENCY_LABEL_POSITION = new SelectComponentProperty("currencyLabelPosition", "RIGHT",
            new Object[]{"RIGHT", "LEFT"}, false, true, CurrencyField.class);
    /**
     * The options are built from getName() of four BasicDatatype constants, so they match whatever
     * names those constants return. The starting value is null, and the flags here are true and
     * false, the reverse of the label position.
     */
    public static final ComponentProperty CURRENCY_FIELD_DATATYPE = new SelectComponentProperty("datatype", null,
            new Object[]{Datatypes.BasicDatatype.BigDecimal.getName(), Datatypes.BasicDatatype.Double.getName(),
                    Datatypes.BasicDatatype.Integer.getName(), Datatypes.BasicDatatype.Long.getName()},
            true, false, CurrencyField.class);

    /**
     * The context help text and its HTML flag both target GuiComponent.HasContextHelp; the flag
     * starts as FALSE.
     */
    public static final ComponentProperty CONTEXT_HELP_TEXT = new LocalizableStringComponentProperty(
            "contextHelpText", null, GuiComponent.HasContextHelp.class
    );
    public static final ComponentProperty CONTEXT_HELP_TEXT_HTML_ENABLED = new BooleanComponentProperty(
            "contextHelpTextHtmlEnabled", Boolean.FALSE, GuiComponent.HasContextHelp.class
    );

    /**
     * Looks up the current Project through AppLocator and returns a caption descriptor keyed by
     * "addButton" and "addButtonCaption" when the project's base group passes
     * ProjectGroups.isBase, and by "button" and "buttonCaption" otherwise. Each call builds a new
     * object; TOKEN_LIST_ADD_BUTTON_CAPTION holds the one made during class initialization.
     */
    public static TokenListButtonCaptionComponentProperty createTokenListBtnCaptionProperty() {
        // The null check below treats a missing Project like a non-base one, so if no project can
        // be found when the class initializes, the fallback keys are used and stay in place.
        Project project = AppLocator.find(Project.class);
        // Both parts of the condition must hold: a found project and a base group; with either
        // missing the else branch is taken.
        if (project != null && ProjectGroups.isBase(project.getBaseProjectsGroup())) {
            return new TokenListButtonCaptionComponentProperty("addButton", "addButtonCaption");
        }
        else {
            // The fallback key pair "button" and "buttonCaption".
            return new TokenListButtonCaptionComponentProperty("button", "buttonCaption");
        }
    }

    /**
     * Makes the same choice as the caption factory, returning "addButton" with "addButtonIcon" or
     * "button" with "buttonIcon". The lookup is repeated rather than shared, so the caption and
     * icon keys agree only if AppLocator returns the same project for both calls.
     */
    public static TokenListButtonIconComponentProperty createTokenListBtnIconProperty() {
        // Repeats the project lookup on its own; nothing stores the result between the two factory
        // methods.
        Project project = AppLocator.find(Project.class);
        if (project != null && ProjectGroups.isBase(project.getBaseProjectsGroup())) {
            return new TokenListButtonIconComponentProperty("addButton", "addButtonIcon");
        }
        else {
            // The fallback pair, matching the caption factory's fallback element name "button".
            return new TokenListButtonIconComponentProperty("button", "buttonIcon");
        }
    }
}
