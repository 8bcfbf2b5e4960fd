/*
 * Builds a catalogue of shared ComponentProperty descriptors for the screen layout model. Most are
 * built from a name string, a value and the GUI component classes or nested interfaces they apply
 * to; the rest are dedicated subclasses taking few or no arguments. Every descriptor is a public
 * static final field, so all of them are created once, in the order written, when the class is
 * first initialized, and are then reused as the same instances. The empty initialize method exists
 * only to trigger that initialization at a moment the caller chooses. That moment matters for the
 * token list add-button caption and icon: the two factory methods pick their names from the
 * Project bean available at that time, and the final fields keep that choice. Several name
 * strings, such as xml, datasource, rows, multiselect and optionsDatasource, are registered more
 * than once, each time against different component classes.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.AppUtils;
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
import com.telsaria.studio.ui.sd.layout.model.prop.DsAliasesComponentProperty;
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
 * Has only static fields and static methods. Layout code reads the fields directly, so swapping
 * the instance assigned to a field changes the descriptor every user of that field gets. Because
 * each field is final, nothing can replace a descriptor once class initialization has run.
 */
public class GuiComponentProperties {

    /**
     * Calling any static method makes the JVM initialize the class, so this call runs every field
     * initializer below, top to bottom, once per class loader. That run includes the Project
     * lookups behind TOKEN_LIST_ADD_BUTTON_CAPTION and TOKEN_LIST_ADD_BUTTON_ICON. If it happens
     * before a Project bean can be found, those two descriptors keep the button/buttonCaption and
     * button/buttonIcon names for the rest of the run.
     */
    public static void initialize() {
        // just force class initialization
    }

    /**
     * Raw XML descriptor bound to UnknownComponent. CHART_CHILDREN_XML and FILTER_PROPERTIES_XML
     * further down use the same subclass and the same name "xml" but list other classes, so the
     * name alone does not single out one of these three fields.
     */
    public static final ComponentProperty XML = new UnmodifiableXmlComponentProperty("xml", null, UnknownComponent.class);

    /**
     * Style name, icon, enable and visible are subclasses built with no arguments, so their name
     * strings, values and target classes are set inside those subclasses. Changing any of them
     * means editing the subclass, not this line.
     */
    public static final ComponentProperty STYLE_NAME = new StyleNameComponentProperty();
    public static final ComponentProperty ICON = new IconComponentProperty();
    public static final ComponentProperty ENABLE = new EnableComponentProperty();
    public static final ComponentProperty VISIBLE = new VisibleComponentProperty();
    /**
     * Size format is number followed by unit, like 10px 20%
     */
    public static final ComponentProperty WIDTH = new WidthComponentProperty();
    /**
     * Size format is number followed by unit, like 10px 20%
     */
    public static final ComponentProperty HEIGHT = new HeightComponentProperty();
    /**
     * Defines flex ability of component in grid
     */
    public static final ComponentProperty FLEX = new DoubleComponentProperty("flex", 0.0, GridRow.class);
    /**
     * Defines input prompt when the field is empty.
     */
    public static final ComponentProperty INPUT_PROMPT = new LocalizableStringComponentProperty("inputPrompt",
            null, GuiComponent.HasInputPrompt.class);
    /**
     * Defines whether a component must react to resize inside layouts.
     */
    public static final ComponentProperty RESPONSIVE = new BooleanComponentProperty("responsive", false, GuiComponent.class);
    /**
     * CAPTION is a no-argument subclass, while DESCRIPTION just below is a plain localizable
     * string descriptor bound to the HasDescription nested interface.
     */
    public static final ComponentProperty CAPTION = new CaptionComponentProperty();
    /**
     * Defines the description of the component
     */
    public static final ComponentProperty DESCRIPTION = new LocalizableStringComponentProperty("description", null,
            GuiComponent.HasDescription.class);
    /**
     * Passes true where most boolean descriptors in this class pass false. Its target is the
     * nested HasSettings interface, not a concrete component class.
     */
    public static final ComponentProperty SETTINGS_ENABLED = new BooleanComponentProperty("settingsEnabled", true,
            GuiComponent.HasSettings.class);
    /**
     * Defines the tab index of the component
     */
    public static final ComponentProperty TAB_INDEX = new IntegerComponentProperty("tabIndex", 0, GuiComponent.HasTabIndex.class);
    /**
     * Defines whether component is editable.
     */
    public static final ComponentProperty EDITABLE = new EditableComponentProperty();

    /**
     * One descriptor lists two unrelated types, Container and Filter. GROUPBOX_OUTER_MARGIN reuses
     * the same subclass under the name "outerMargin" for GroupBoxLayout alone, so the outer margin
     * is a separate instance from this one.
     */
    public static final ComponentProperty MARGIN = new MarginComponentProperty("margin", Container.class, Filter.class);
    /**
     * Targets the nested Container.Spacing type rather than Container itself, so its class list is
     * narrower than MARGIN's on the line above.
     */
    public static final ComponentProperty SPACING = new BooleanComponentProperty("spacing", false, Container.Spacing.class);
    /**
     * Alignment and expand, on the next line, are no-argument subclasses that set their own target
     * classes.
     */
    public static final ComponentProperty ALIGNMENT = new AlignComponentProperty();
    public static final ComponentProperty EXPAND = new ExpandComponentProperty();
    /**
     * Name of a data container which provides data for this component.
     */
    public static final ComponentProperty DATASOURCE = new DatasourceComponentProperty("datasource", null, DataAware.class);
    /**
     * Name of a data provider property which provides data for the component.
     */
    public static final ComponentProperty PROPERTY = new DatasourcePropertyComponentProperty("property", null,
            AttributeDataAware.class);
    /**
     * Link action to the component
     */
    public static final ComponentProperty ACTION = new ActionComponentProperty("action", null, GuiComponent.ActionOwner.class);
    /**
     * Screen to be shown in frame
     */
    public static final ComponentProperty IFRAME_SCREEN = new ScreenComponentProperty("screen", null, IFrame.class);
    /**
     * Source URL
     */
    public static final ComponentProperty IFRAME_SRC = new StringComponentProperty("src", null, IFrame.class);
    /**
     * Built with no arguments, so its name string and its target classes come from
     * DsAliasesComponentProperty itself.
     */
    public static final ComponentProperty FRAME_DS_ALIAS= new DsAliasesComponentProperty();
    /**
     * Specified if extended mode should be used
     */
    public static final ComponentProperty WINDOW_ACTIONS_FRAME_EXTENDED = new BooleanComponentProperty("extended",
            false, WindowActionsFrame.class);
    /**
     * Shortcut value with a link to a datasource.
     */
    public static final ComponentProperty LABEL_VALUE = new LabelValueComponentProperty();
    /**
     * Function to get a property bound value.
     */
    public static final ComponentProperty FORMATTER = new FormatterComponentProperty(GuiComponent.HasFormatter.class);
    /**
     * Defines whether value contains html formatting tags.
     */
    public static final ComponentProperty LABEL_HTML_ENABLED = new BooleanComponentProperty("htmlEnabled", false, Label.class);
    /**
     * Defines whether button should change to disabled state automatically on click.
     */
    public static final ComponentProperty BUTTON_DISABLE_ON_CLICK = new BooleanComponentProperty("disableOnClick", false, Button.class);
    /**
     * Defines whether caption should be treated as HTML code.
     */
    public static final ComponentProperty BUTTON_CAPTION_AS_HTML = new BooleanComponentProperty("captionAsHtml", false, Button.class);
    /**
     * Permitted file extensions separated by commas.
     */
    public static final ComponentProperty FILE_UPLOAD_PERMITTED_EXTENSIONS = new StringComponentProperty("permittedExtensions", null,
            FileUploadField.class);
    /**
     * Maximum size of the uploaded file in bytes.
     */
    public static final ComponentProperty FILE_SIZE_LIMIT = new LongComponentProperty("fileSizeLimit", 0L, FileUploadField.class);
    /**
     * Specify the types of files that the field can accept.
     */
    public static final ComponentProperty FILE_UPLOAD_ACCEPT = new StringComponentProperty("accept",
            null, FileUploadField.class);
    /**
     * Defines CSS selector for Drop area element wrapping.
     */
    public static final ComponentProperty FILE_UPLOAD_DROP_ZONE = new StringComponentProperty("dropZone", null, FileUploadField.class);
    /**
     * Defines drop zone prompt.
     */
    public static final ComponentProperty FILE_UPLOAD_DROP_ZONE_PROMPT = new LocalizableStringComponentProperty("dropZonePrompt", null, FileUploadField.class);
    /**
     * Defines CSS selector for Paste area element wrapping.
     */
    public static final ComponentProperty FILE_UPLOAD_PASTE_ZONE = new StringComponentProperty("pasteZone", null, FileUploadField.class);
    /**
     * Defines whether name of uploaded file should be shown on component.
     */
    public static final ComponentProperty FILE_UPLOAD_SHOW_FILE_NAME = new FileUploadBooleanComponentProperty("showFileName", false);
    /**
     * Localizable string value for upload button caption
     */
    public static final ComponentProperty FILE_UPLOAD_BUTTON_CAPTION = new FileUploadLocalizableComponentProperty("uploadButtonCaption", null);
    /**
     * Localizable string value for upload button description
     */
    public static final ComponentProperty FILE_UPLOAD_BUTTON_DESCRIPTION = new FileUploadLocalizableComponentProperty("uploadButtonDescription", null);
    /**
     * Icon URI for upload button
     */
    public static final ComponentProperty FILE_UPLOAD_BUTTON_ICON = new FileUploadLocalizableComponentProperty("uploadButtonIcon", null);
    /**
     * Defines whether clear button should be shown.
     */
    public static final ComponentProperty FILE_UPLOAD_SHOW_CLEAR_BTN = new FileUploadBooleanComponentProperty("showClearButton", false);
    /**
     * Localizable string value for clear button caption
     */
    public static final ComponentProperty FILE_UPLOAD_CLEAR_BUTTON_CAPTION = new FileUploadLocalizableComponentProperty("clearButtonCaption", null);
    /**
     * Localizable string value for clear button description
     */
    public static final ComponentProperty FILE_UPLOAD_CLEAR_BUTTON_DESCRIPTION = new FileUploadLocalizableComponentProperty("clearButtonDescription", null);
    /**
     * Icon URI for clear button
     */
    public static final ComponentProperty FILE_UPLOAD_CLEAR_BUTTON_ICON = new FileUploadLocalizableComponentProperty("clearButtonIcon", null);
    /**
     * Defines how the uploaded file is stored.
     */
    public static final ComponentProperty FILE_UPLOAD_MODE = new FileStoragePutModeComponentProperty();

    /**
     * Invoked when a user clicks a button
     */
    public static final ComponentProperty BUTTON_INVOKE = new MethodInvokeComponentProperty("invoke",
            null, Button.class);
    /**
     * Defines whether the field is required for a user
     */
    public static final ComponentProperty REQUIRED = new BooleanComponentProperty("required", false, GuiComponent.HasRequirements.class);
    /**
     * Defines the requirement error string to be displayed
     */
    public static final ComponentProperty REQUIRED_MESSAGE = new LocalizableStringComponentProperty("requiredMessage", null,
            GuiComponent.HasRequirements.class);
    /**
     * Receives only the GuiField class, with no name or value argument. Its attribute name is
     * therefore fixed inside ValidatorComponentProperty.
     */
    public static final ComponentProperty FIELD_VALIDATOR = new ValidatorComponentProperty(GuiField.class);
    /**
     * Defines the maximum allowed input string length.
     */
    public static final ComponentProperty TEXT_MAX_LENGTH = new IntegerComponentProperty("maxLength", 0,
            TextField.class, TextArea.class, PasswordField.class);
    /**
     * Defines whether the value must be trimmed, or saved as is.
     */
    public static final ComponentProperty TEXT_TRIM = new BooleanComponentProperty("trim", true, TextField.class, TextArea.class);
    /**
     * Defines how the string case of the value should be converted.
     */
    public static final ComponentProperty TEXT_CASE_CONVERSION = new TextCaseConversionComponentProperty();
    /**
     * Defines how {@link TextField} should convert string to value
     */
    public static final ComponentProperty DATATYPE = new TextFieldDatatypeComponentProperty();
    /**
     * Defines the text change timeout.
     */
    public static final ComponentProperty TEXT_CHANGE_TIMEOUT = new IntegerComponentProperty("textChangeTimeout", 400, TextField.class, TextArea.class);
    /**
     * Defines the text change event mode.
     */
    public static final ComponentProperty TEXT_CHANGE_EVENT_MODE = new TextChangeEventModeProperty();
    /**
     * TextArea-only flag passed false. TEXT_AREA_RESIZABLE_DIRECTION is documented as relying on
     * this flag being true, yet the two are independent instances and nothing in this class links
     * them.
     */
    public static final ComponentProperty TEXT_AREA_RESIZABLE = new BooleanComponentProperty("resizable", false, TextArea.class);
    /**
     * Registers "rows" with 5 for TextArea. The same name is used by GRID_ROWS (integer, null),
     * RUNTIME_PROPERTIES_ROWS (string, null) and TWIN_COLUMN_ROWS (integer, 0). Each must be
     * chosen by its target class, not by name.
     */
    public static final ComponentProperty TEXT_AREA_ROWS = new IntegerComponentProperty("rows", 5, TextArea.class);
    /**
     * Unlike TEXT_AREA_ROWS on the line above, which is a plain IntegerComponentProperty, text
     * area columns use a dedicated subclass, so their value handling lives there.
     */
    public static final ComponentProperty TEXT_AREA_COLUMNS = new TextAreaColumnsComponentProperty();
    /**
     * Defines direction of resizing for text area if the {@link #TEXT_AREA_RESIZABLE} is true.
     */
    public static final ComponentProperty TEXT_AREA_RESIZABLE_DIRECTION = new TextAreaResizableDirectionComponentProperty();

    /**
     * Mask string for MaskedField, starting at null. Whether the masked or unmasked value is
     * stored is governed by a separate descriptor, MASKED_FIELD_VALUE_MODE.
     */
    public static final ComponentProperty MASKED_FIELD_MASK = new StringComponentProperty("mask", null, MaskedField.class);
    /**
     * Defines whether a masked value or unmasked value should be saved to entity.
     */
    public static final ComponentProperty MASKED_FIELD_VALUE_MODE = new MaskedFieldValueModeComponentProperty();
    /**
     * Sets position of the splitter
     */
    public static final ComponentProperty SPLIT_POS = new SplitPositionComponentProperty("pos",
            "componentSplitPosition", "50");
    /**
     * Defines maximum size of the splitter
     */
    public static final ComponentProperty MAX_SPLIT_POS = new SplitPositionComponentProperty("maxSplitPosition",
            "componentMaxSplitPosition", "100%");
    /**
     * Defines minimum size of the splitter
     */
    public static final ComponentProperty MIN_SPLIT_POS = new SplitPositionComponentProperty("minSplitPosition",
            "componentMinSplitPosition", "0%");
    /**
     * Swaps child components positions
     */
    public static final ComponentProperty REVERSE_POS = new BooleanComponentProperty("reversePosition", false, Split.class);
    /**
     * Defines whether the split panel is dockable.
     */
    public static final ComponentProperty SPLIT_DOCKABLE = new BooleanComponentProperty("dockable", false,
            HorizontalSplitPanel.class);
    /**
     * The initial docking mode of dockable split panel.
     */
    public static final ComponentProperty SPLIT_DOCK_MODE = new SelectComponentProperty("dockMode",
            HorizontalSplitPanel.DockMode.LEFT.getValue(), HorizontalSplitPanel.DockMode.values(),
            false, true, HorizontalSplitPanel.class);
    /**
     * GridLayout columns.
     */
    public static final ComponentProperty GRID_COLUMNS = new GridLayoutColumnsComponentProperty();
    /**
     * Number of grid rows.
     */
    public static final ComponentProperty GRID_ROWS = new IntegerComponentProperty("rows", null, GridLayout.class);
    /**
     * Cell placement inside a grid uses four no-argument subclasses: row here, then column,
     * colspan and rowspan. GRID_ROWS above is instead a plain integer descriptor on GridLayout.
     */
    public static final ComponentProperty GRID_ROW = new GridRowComponentProperty();
    /**
     * Column index of a cell; like its neighbours, it sets its own name and targets inside the
     * subclass.
     */
    public static final ComponentProperty GRID_COLUMN = new GridColumnComponentProperty();
    /**
     * Column span of a cell, kept as a separate instance from GRID_ROWSPAN on the next line.
     */
    public static final ComponentProperty GRID_COLSPAN = new GridColSpanComponentProperty();
    public static final ComponentProperty GRID_ROWSPAN = new GridRowSpanComponentProperty();
    /**
     * Tab content is loaded and initialized when activated
     */
    public static final ComponentProperty TAB_LAZY = new BooleanComponentProperty("lazy", false, Tab.class);
    /**
     * If caption should be treated as html.
     */
    public static final ComponentProperty TAB_CAPTIONS_AS_HTML = new BooleanComponentProperty("tabCaptionsAsHtml",
            false, TabSheet.class, Accordion.class);
    /**
     * If tabs are visible. Unchecked is useful to implement tab switching from code
     */
    public static final ComponentProperty TABS_VISIBLE = new BooleanComponentProperty("tabsVisible", true, TabSheet.class);
    /**
     * Link URL and target (next line) are plain strings starting at null. LINK_REL starts at the
     * non-null value "noopener noreferrer".
     */
    public static final ComponentProperty LINK_URL = new StringComponentProperty("url", null, Link.class);
    public static final ComponentProperty LINK_TARGET = new StringComponentProperty("target", null, Link.class);
    /**
     * Declare trust relationship between the linking page and the page you link to.
     */
    public static final ComponentProperty LINK_REL = new StringComponentProperty("rel", "noopener noreferrer", Link.class);
    /**
     * @see Screen.OpenType
     */
    public static final ComponentProperty TABLE_BUTTON_OPEN_TYPE = new SelectComponentProperty("openType",
            null, Screen.OpenType.values(), TableButton.class);
    /**
     * The table a TableButton belongs to comes from a no-argument subclass, not from the generic
     * DATASOURCE descriptor.
     */
    public static final ComponentProperty TABLE_BUTTON_FOR_TABLE = new ForTableComponentProperty();
    /**
     * Starts with an empty string instead of null, as BULK_EDITOR_INCLUDE does, while most string
     * descriptors in this class pass null.
     */
    public static final ComponentProperty TABLE_BUTTON_EXCLUDE = new StringComponentProperty("exclude", "", TableButton.class);
    /**
     * Declared with its concrete type rather than ComponentProperty, so callers can use that
     * subclass's own members without a cast.
     */
    public static final RelatedEntitiesPropertiesComponentProperty RELATED_ENTITIES_PROPERTIES = new RelatedEntitiesPropertiesComponentProperty();

    // BulkEditor
    public static final ComponentProperty BULK_EDITOR_INCLUDE = new StringComponentProperty("includeProperties", "",
            BulkEditor.class);

    /**
     * Select descriptor whose option array holds the single entry "google", which is also its
     * starting value. Offering another vendor means adding it to this array.
     */
    public static final ComponentProperty MAP_VIEWER_VENDOR = new SelectComponentProperty("vendor",
            "google", new String[] {"google"}, MapViewer.class);

    /**
     * Starts at "roadmap", the first of four listed options. Any new map type has to be added to
     * this array to be selectable.
     */
    public static final ComponentProperty MAP_VIEWER_MAP_TYPE = new SelectComponentProperty("mapType",
            "roadmap", new String[] {"roadmap", "satellite", "hybrid", "terrain"}, MapViewer.class);

    /**
     * Reuses DatasourceComponentProperty under the same name "datasource" as DATASOURCE, but binds
     * to AbstractChartComponent instead of the DataAware interface. PIVOT_TABLE_DATASOURCE does
     * the same for PivotTable.
     */
    public static final ComponentProperty CHART_DATASOURCE = new DatasourceComponentProperty("datasource",
            null, AbstractChartComponent.class);

    /**
     * Second "xml" descriptor, for AbstractChartComponent; same subclass as XML and
     * FILTER_PROPERTIES_XML.
     */
    public static final ComponentProperty CHART_CHILDREN_XML = new UnmodifiableXmlComponentProperty("xml", null,
            AbstractChartComponent.class);

    /**
     * A separate instance from TABLE_EDITABLE, which uses the same name "editable" for Table. Both
     * pass false, and changing one does not affect the other.
     */
    public static final ComponentProperty PIVOT_TABLE_EDITABLE = new BooleanComponentProperty("editable", false,
            PivotTable.class);

    /**
     * PivotTable gets its own datasource descriptor even though CHART_DATASOURCE already covers
     * AbstractChartComponent.
     */
    public static final ComponentProperty PIVOT_TABLE_DATASOURCE = new DatasourceComponentProperty("datasource",
            null, PivotTable.class);

    public static final ComponentProperty PIVOT_TABLE_AUTO_SORT_UNUSED_PROPERTIES = new BooleanComponentProperty("autoSortUnusedProperties",
            false, PivotTable.class);

    public static final ComponentProperty PIVOT_TABLE_UNUSED_PROPERTIES_VERTICAL = new StringComponentProperty("unusedPropertiesVertical",
            null, PivotTable.class);

    /**
     * Integer descriptor starting at 0 for PivotTable. Like the other pivot options above, it is
     * bound to PivotTable alone.
     */
    public static final ComponentProperty PIVOT_TABLE_MENU_LIMIT = new IntegerComponentProperty("menuLimit",
            0, PivotTable.class);
    // PivotTable

    public static final ComponentProperty PIVOT_TABLE_RENDERER = new PivotTableRendererComponentProperty();

    /**
     * Pivot properties, columns, rows and aggregation each use their own no-argument subclass, so
     * their names are fixed inside those classes.
     */
    public static final ComponentProperty PIVOT_TABLE_PROPERTIES = new PivotTablePropertiesComponentProperty();

    public static final ComponentProperty PIVOT_TABLE_COLUMNS = new PivotTableColumnsComponentProperty();

    public static final ComponentProperty PIVOT_TABLE_ROWS = new PivotTableRowsComponentProperty();

    public static final ComponentProperty PIVOT_TABLE_AGGREGATION = new PivotTableAggregationComponentProperty();

    /**
     * PivotTablePropertiesListComponentProperty is parameterized only by its name. It is built
     * twice, here as "aggregationProperties" and again as "hiddenProperties".
     */
    public static final ComponentProperty PIVOT_TABLE_AGGREGATION_PROPERTIES = new PivotTablePropertiesListComponentProperty("aggregationProperties");

    public static final ComponentProperty PIVOT_TABLE_AGGREGATIONS = new PivotTableAggregationsComponentProperty();

    /**
     * Renderers list subclass, a separate descriptor from the single PIVOT_TABLE_RENDERER.
     */
    public static final ComponentProperty PIVOT_TABLE_RENDERERS = new PivotTableRenderersComponentProperty();

    /**
     * Second instance of the property-list subclass; it shares the type of
     * PIVOT_TABLE_AGGREGATION_PROPERTIES and differs only in the name string.
     */
    public static final ComponentProperty PIVOT_TABLE_HIDDEN_PROPERTIES = new PivotTablePropertiesListComponentProperty("hiddenProperties");

    /**
     * PivotTableFunctionComponentProperty takes only a name. It is reused for "sortersFunction" on
     * PIVOT_TABLE_SORTERS_FUNCTION.
     */
    public static final ComponentProperty PIVOT_TABLE_FILTER_FUNCTION = new PivotTableFunctionComponentProperty("filterFunction");

    public static final ComponentProperty PIVOT_TABLE_SORTERS_FUNCTION = new PivotTableFunctionComponentProperty("sortersFunction");

    public static final ComponentProperty PIVOT_TABLE_RENDERER_OPTIONS = new PivotTableRendererOptionsComponentProperty();

    /**
     * The same subclass serves both "inclusions" and "exclusions" (next field), distinguished only
     * by the name passed in.
     */
    public static final ComponentProperty PIVOT_TABLE_INCLUSIONS = new PivotTableInclusionsComponentProperty("inclusions");

    public static final ComponentProperty PIVOT_TABLE_EXCLUSIONS = new PivotTableInclusionsComponentProperty("exclusions");

    /**
     * Derived properties subclass, built with no arguments.
     */
    public static final ComponentProperty PIVOT_TABLE_DERIVED_PROPERTIES = new PivotTableDerivedPropertiesComponentProperty();

    /**
     * Collapsable and COLLAPSED are separate booleans, both passed false for GroupBoxLayout.
     * Nothing here makes COLLAPSED depend on this flag.
     */
    public static final ComponentProperty COLLAPSABLE = new BooleanComponentProperty("collapsable", false, GroupBoxLayout.class);
    /**
     * Defines whether the group box is initially collapsed.
     */
    public static final ComponentProperty COLLAPSED = new BooleanComponentProperty("collapsed", false, GroupBoxLayout.class);
    /**
     * If the GroupBox looks like an intended Panel with header.
     */
    public static final ComponentProperty GROUPBOX_SHOW_AS_PANEL = new BooleanComponentProperty("showAsPanel", false, GroupBoxLayout.class);
    /**
     * Define margin outside of the frame.
     */
    public static final ComponentProperty GROUPBOX_OUTER_MARGIN = new MarginComponentProperty("outerMargin", GroupBoxLayout.class);

    /**
     * Rows count subclass, built with no arguments.
     */
    public static final ComponentProperty TABLE_ROWS_COUNT= new TableRowsCountComponentProperty();

    /**
     * Uses the LIST standard actions type, the same as TREE_ACTIONS. PICKER_ACTIONS uses PICKER,
     * and POPUP_BUTTON_ACTIONS uses NONE plus extra strings. The concrete declared type exposes
     * ActionsComponentProperty's own members.
     */
    public static final ActionsComponentProperty TABLE_ACTIONS =
            new ActionsComponentProperty(AbstractTable.class, ActionsComponentProperty.StandardActionsType.LIST);

    /**
     * Bound to AbstractTable rather than Table, like TABLE_SORTABLE and
     * TABLE_TEXT_SELECTION_ENABLED, whereas most table flags below name Table only.
     */
    public static final ComponentProperty TABLE_REORDERING_ALLOWED = new BooleanComponentProperty("reorderingAllowed",
            true, AbstractTable.class);

    public static final ComponentProperty TABLE_SORTABLE = new BooleanComponentProperty("sortable",
            true, AbstractTable.class);

    /**
     * Dedicated table datasource subclass, separate from the generic DATASOURCE descriptor bound
     * to DataAware.
     */
    public static final ComponentProperty TABLE_DATASOURCE = new TableDatasourceComponentProperty();

    /**
     * The boolean false here and true in DATA_GRID_COLUMNS is, apart from the target class, the
     * only constructor difference between the two column descriptors.
     */
    public static final TableColumnsComponentProperty TABLE_COLUMNS =
            new TableColumnsComponentProperty(false, Table.class);

    /**
     * Group table columns use their own subclass instead of a TableColumnsComponentProperty
     * instance.
     */
    public static final GroupTableColumnsComponentProperty GROUP_TABLE_COLUMNS =
            new GroupTableColumnsComponentProperty();

    /**
     * This and the Table flags that follow are independent BooleanComponentProperty instances.
     * Each passes its own value: false for presentations, multiselect, editable, multiLineCells
     * and aggregatable.
     */
    public static final ComponentProperty PRESENTATIONS = new BooleanComponentProperty("presentations",
            false, Table.class);

    public static final ComponentProperty TABLE_MULTISELECT = new BooleanComponentProperty("multiselect",
            false, Table.class);

    public static final ComponentProperty TABLE_EDITABLE = new BooleanComponentProperty("editable",
            false, Table.class);

    /**
     * Passes true, as do contextMenuEnabled, showSelection and columnHeaderVisible, unlike the
     * false-valued Table flags around them.
     */
    public static final ComponentProperty TABLE_COLUMN_CONTROL_VISIBLE = new BooleanComponentProperty("columnControlVisible",
            true, Table.class);

    public static final ComponentProperty TABLE_CONTEXT_MENU_ENABLED = new BooleanComponentProperty("contextMenuEnabled",
            true, Table.class);

    public static final ComponentProperty TABLE_MULTI_LINE_CELLS = new BooleanComponentProperty("multiLineCells",
            false, Table.class);

    public static final ComponentProperty TABLE_AGGREGATABLE = new BooleanComponentProperty("aggregatable",
            false, Table.class);

    /**
     * Header mode is a no-argument subclass rather than a boolean.
     */
    public static final ComponentProperty TABLE_HEADER_MODE = new TableHeaderModeComponentProperty();

    /**
     * Bound to GroupTable alone, so it does not appear among the Table flags.
     */
    public static final ComponentProperty GROUP_TABLE_FIXED_GROUPING = new BooleanComponentProperty("fixedGrouping",
            false, GroupTable.class);

    public static final ComponentProperty TABLE_SHOW_SELECTION = new BooleanComponentProperty("showSelection",
            true, Table.class);

    public static final ComponentProperty TABLE_COLUMN_HEADER_VISIBLE = new BooleanComponentProperty("columnHeaderVisible",
            true, Table.class);

    /**
     * Another AbstractTable-wide flag, passed false.
     */
    public static final ComponentProperty TABLE_TEXT_SELECTION_ENABLED = new BooleanComponentProperty("textSelectionEnabled",
            false, AbstractTable.class);

    /**
     * DataGrid columns share the TableColumnsComponentProperty type with TABLE_COLUMNS but pass
     * true instead of false.
     */
    public static final TableColumnsComponentProperty DATA_GRID_COLUMNS =
            new TableColumnsComponentProperty(true, DataGrid.class);

    /**
     * Passes true for DataGrid, as do headerVisible and editorBuffered further down.
     */
    public static final ComponentProperty DATA_GRID_COLUMNS_COLLAPSING_ALLOWED = new BooleanComponentProperty("columnsCollapsingAllowed",
            true, DataGrid.class);

    /**
     * Column resize mode and selection mode (below) are no-argument subclasses for DataGrid.
     */
    public static final ComponentProperty DATA_GRID_COLUMN_RESIZE_MODE = new DataGridColumnResizeModeComponentProperty();

    /**
     * Integer descriptor starting at 0 for DataGrid; its name string "frozenColumnCount" differs
     * from the field name's plural.
     */
    public static final ComponentProperty DATA_GRID_FROZEN_COLUMNS_COUNT = new IntegerComponentProperty("frozenColumnCount",
            0, DataGrid.class);

    public static final ComponentProperty DATA_GRID_HEADER_VISIBLE = new BooleanComponentProperty("headerVisible",
            true, DataGrid.class);

    public static final ComponentProperty DATA_GRID_SELECTION_MODE = new DataGridSelectionModeComponentProperty();

    /**
     * editorEnabled starts false while editorBuffered on the next field starts true. The two are
     * independent instances.
     */
    public static final ComponentProperty DATA_GRID_EDITOR_ENABLED = new BooleanComponentProperty("editorEnabled",
            false, DataGrid.class);

    public static final ComponentProperty DATA_GRID_EDITOR_BUFFERED = new BooleanComponentProperty("editorBuffered",
            true, DataGrid.class);

    /**
     * Editor save caption and cancel caption (next field) are localizable strings starting at
     * null, bound to DataGrid.
     */
    public static final ComponentProperty DATA_GRID_EDITOR_SAVE_CAPTION = new LocalizableStringComponentProperty("editorSaveCaption",
            null, DataGrid.class);

    public static final ComponentProperty DATA_GRID_EDITOR_CANCEL_CAPTION = new LocalizableStringComponentProperty("editorCancelCaption",
            null, DataGrid.class);


    /**
     * ButtonsPanel-only flag passed false.
     */
    public static final ComponentProperty BUTTONS_PANEL_ALWAYS_VISIBLE = new BooleanComponentProperty("alwaysVisible",
            false, ButtonsPanel.class);

    /**
     * Filter flag passed true, as is folderActionsEnabled below. manualApplyRequired is passed
     * false.
     */
    public static final ComponentProperty FILTER_USE_MAX_RESULTS = new BooleanComponentProperty("useMaxResults",
            true, Filter.class);

    public static final ComponentProperty FILTER_MANUAL_APPLY_REQUIRED = new BooleanComponentProperty("manualApplyRequired",
            false, Filter.class);

    /**
     * Properties, property and custom filter conditions each come from a no-argument subclass, as
     * does FILTER_APPLY_TO.
     */
    public static final ComponentProperty FILTER_PROPERTIES_CONDITION = new FilterPropertiesComponentProperty();

    public static final ComponentProperty FILTER_PROPERTY_CONDITIONS = new FilterPropertyComponentProperty();

    public static final ComponentProperty FILTER_CUSTOM_CONDITIONS = new FilterCustomComponentProperty();

    public static final ComponentProperty FILTER_APPLY_TO = new ApplyToComponentProperty();

    public static final ComponentProperty FILTER_FOLDER_ACTIONS_ENABLED = new BooleanComponentProperty("folderActionsEnabled",
            true, Filter.class);

    /**
     * Third "xml" descriptor, bound to Filter; same subclass and name as XML and
     * CHART_CHILDREN_XML.
     */
    public static final ComponentProperty FILTER_PROPERTIES_XML = new UnmodifiableXmlComponentProperty("xml", null, Filter.class);

    /**
     * Date format.
     */
    public static final ComponentProperty DATE_FIELD_FORMAT = new LocalizableStringComponentProperty("dateFormat",
            null, DateField.class);
    /**
     * Resolution subclass built with no arguments, separate from DATE_FIELD_FORMAT above.
     */
    public static final ComponentProperty DATE_FIELD_RESOLUTION = new DateFieldResolutionComponentProperty();

    /**
     * Range start and range end (next field) are date descriptors starting at null, each listing
     * both DateField and DatePicker. They are separate instances with no ordering between them in
     * this class.
     */
    public static final ComponentProperty DATE_FIELD_RANGE_START = new DateComponentProperty("rangeStart",
            null, DateField.class, DatePicker.class);

    public static final ComponentProperty DATE_FIELD_RANGE_END = new DateComponentProperty("rangeEnd",
            null, DateField.class, DatePicker.class);

    /**
     * TimeField flag passed false; the time format on the next field is a localizable string
     * starting at null.
     */
    public static final ComponentProperty TIME_FIELD_SHOW_SECONDS = new BooleanComponentProperty("showSeconds",
            false, TimeField.class);

    /**
     * Uses the name "timeFormat" for TimeField. CALENDAR_TIME_FORMAT reuses that name through a
     * different subclass.
     */
    public static final ComponentProperty TIME_FIELD_FORMAT = new LocalizableStringComponentProperty("timeFormat",
            null, TimeField.class);

    /**
     * Meta class and caption property (next line) for PickerField. The caption property subclass
     * is shared with LookupField, OptionsGroup, TokenList, TwinColumn and SuggestionField.
     */
    public static final ComponentProperty PICKER_METACLASS_PROPERTY = new PickerFieldMetaClassComponentProperty();
    public static final ComponentProperty PICKER_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(PickerField.class);

    /**
     * Uses the PICKER standard actions type, the only descriptor here that does.
     */
    public static final ActionsComponentProperty PICKER_ACTIONS =
            new ActionsComponentProperty(PickerField.class, ActionsComponentProperty.StandardActionsType.PICKER);

    /**
     * Integer 300 for Suggestion; the name string "asyncSearchDelayMs" carries the unit.
     */
    public static final ComponentProperty SUGGESTION_PICKER_ASYNC_SEARCH_DELAY_MS = new IntegerComponentProperty("asyncSearchDelayMs",
            300, Suggestion.class);

    /**
     * Starts at 0. SEARCH_FIELD_MIN_SEARCH_STRING_LENGTH reuses the same name and value for
     * SearchPickerField.
     */
    public static final ComponentProperty SUGGESTION_PICKER_MIN_SEARCH_STRING_LENGTH = new IntegerComponentProperty("minSearchStringLength",
            0, Suggestion.class);

    /**
     * Integer 10 for Suggestion.
     */
    public static final ComponentProperty SUGGESTION_PICKER_SUGGESTIONS_LIMIT = new IntegerComponentProperty("suggestionsLimit",
            10, Suggestion.class);

    /**
     * Query subclass built with no arguments.
     */
    public static final ComponentProperty SUGGESTION_FIELD_QUERY = new SuggestionFieldQueryComponentProperty();

    /**
     * Starts at "auto", the first of two options, "auto" and "parent". Uses the six-argument
     * overload with false, false. SPLIT_DOCK_MODE and CURRENCY_FIELD_CURRENCY_LABEL_POSITION pass
     * false, true, and CURRENCY_FIELD_DATATYPE passes true, false.
     */
    public static final ComponentProperty SUGGESTION_FIELD_POPUP_WIDTH = new SelectComponentProperty("popupWidth",
            "auto", new String[] {"auto", "parent"}, false, false, Suggestion.class);

    public static final ComponentProperty SUGGESTION_FIELD_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(SuggestionField.class);

    /**
     * The name "optionsDatasource" is used by five separate DatasourceComponentProperty instances:
     * LookupPickerField here, then OptionsList, LookupField, OptionsGroup and TwinColumn.
     */
    public static final ComponentProperty LOOKUP_PICKER_OPTIONS_DATASOURCE = new DatasourceComponentProperty(
            "optionsDatasource", null, LookupPickerField.class);

    /**
     * LookupFilterModeComponentProperty receives its target class, so LookupPickerField and
     * LookupField each get their own instance.
     */
    public static final ComponentProperty LOOKUP_PICKER_FILTER_MODE = new LookupFilterModeComponentProperty(LookupPickerField.class);

    // OptionsList properties
    public static final ComponentProperty OPTION_LIST_OPTIONS_DATASOURCE = new DatasourceComponentProperty(
            "optionsDatasource", null, OptionsList.class);
    /**
     * Passes true for OptionsList. LOOKUP_NULL_OPTION_VISIBLE uses the same name and value for
     * LookupField and LookupPickerField together.
     */
    public static final ComponentProperty OPTION_LIST_NULL_OPTION_VISIBLE = new BooleanComponentProperty(
            "nullOptionVisible", true, OptionsList.class);

    // LookupField properties
    public static final ComponentProperty LOOKUP_OPTIONS_DATASOURCE = new DatasourceComponentProperty("optionsDatasource",
            null, LookupField.class);
    /**
     * Caption property and filter mode (next line) for LookupField, parallel to the
     * LookupPickerField and PickerField instances above.
     */
    public static final ComponentProperty LOOKUP_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(LookupField.class);
    public static final ComponentProperty LOOKUP_FILTER_MODE = new LookupFilterModeComponentProperty(LookupField.class);

    /**
     * One localizable string descriptor covers both LookupField and LookupPickerField, starting at
     * null.
     */
    public static final ComponentProperty LOOKUP_NULL_NAME = new LocalizableStringComponentProperty("nullName",
            null, LookupField.class, LookupPickerField.class);

    public static final ComponentProperty LOOKUP_NULL_OPTION_VISIBLE = new BooleanComponentProperty("nullOptionVisible",
            true, LookupField.class, LookupPickerField.class);

    // Tree properties
    public static final ComponentProperty TREE_DATASOURCE = new TreeDatasourceComponentProperty();

    /**
     * Tree datasource and caption property use their own subclasses rather than the shared
     * datasource and caption property types.
     */
    public static final ComponentProperty TREE_CAPTION_PROPERTY = new TreeCaptionPropertyComponentProperty();

    /**
     * Uses the LIST actions type, the same as TABLE_ACTIONS, but with Tree as target.
     */
    public static final ActionsComponentProperty TREE_ACTIONS =
            new ActionsComponentProperty(Tree.class, ActionsComponentProperty.StandardActionsType.LIST);

    /**
     * Third "multiselect" descriptor, after Table and before OptionsGroup; all three pass false.
     */
    public static final ComponentProperty TREE_MULTISELECT = new BooleanComponentProperty("multiselect",
            false, Tree.class);

    public static final ComponentProperty FIELD_GROUP_BORDER = new FieldGroupBorderComponentProperty();
    /**
     * Declared with its concrete type so callers can use FieldGroupFieldsComponentProperty's own
     * members without a cast.
     */
    public static final FieldGroupFieldsComponentProperty FIELD_GROUP_FIELDS = new FieldGroupFieldsComponentProperty();

    /**
     * Kept as a string, starting at null, rather than an integer, so any width text is accepted
     * here.
     */
    public static final ComponentProperty FIELD_GROUP_FIELD_CAPTION_WIDTH = new StringComponentProperty("fieldCaptionWidth",
            null, FieldGroup.class);

    public static final ComponentProperty FIELD_GROUP_CAPTION_ALIGNMENT = new FieldGroupCaptionAlignmentComponentProperty();

    /**
     * Uses the NONE actions type and passes four extra strings, "shortcut", "trackSelection",
     * "description" and "openType". Both the type and the extras differ from the table, tree and
     * picker actions descriptors.
     */
    public static final ActionsComponentProperty POPUP_BUTTON_ACTIONS =
            new ActionsComponentProperty(PopupButton.class, ActionsComponentProperty.StandardActionsType.NONE,
                                        "shortcut", "trackSelection", "description", "openType");

    /**
     * Starts at null, with three options given as an Object array; the null start is not one of
     * the listed options.
     */
    public static final ComponentProperty POPUP_BUTTON_POPUP_OPEN_DIRECTION =
            new SelectComponentProperty("popupOpenDirection", null,
                    new Object[]{"BOTTOM_LEFT", "BOTTOM_CENTER", "BOTTOM_RIGHT"}, PopupButton.class);

    /**
     * Toggle-on-click uses a no-argument subclass, while the neighbouring PopupButton flags are
     * plain booleans.
     */
    public static final ComponentProperty POPUP_BUTTON_TOGGLE_POPUP_VISIBILITY_ON_CLICK =
            new PopupButtonTogglePopupVisibilityOnClickProperty();

    /**
     * The field is named for closing on click, but the name string it registers is
     * "closePopupOnOutsideClick". Passed true.
     */
    public static final ComponentProperty POPUP_BUTTON_CLOSE_POPUP_ON_CLICK =
            new BooleanComponentProperty("closePopupOnOutsideClick", true, PopupButton.class);

    public static final ComponentProperty POPUP_BUTTON_MENU_WIDTH = new PopupButtonMenuWidthProperty();

    /**
     * PopupButton flag passed true, alongside closePopupOnOutsideClick.
     */
    public static final ComponentProperty POPUP_BUTTON_AUTO_CLOSE =
            new BooleanComponentProperty("autoClose", true, PopupButton.class);

    // OptionsGroup properties
    public static final ComponentProperty OPTIONS_GROUP_OPTIONS_DATASOURCE = new DatasourceComponentProperty(
            "optionsDatasource", null, OptionsGroup.class);
    /**
     * Caption property, multiselect (false) and orientation subclass complete the OptionsGroup set
     * begun by OPTIONS_GROUP_OPTIONS_DATASOURCE.
     */
    public static final ComponentProperty OPTIONS_GROUP_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(OptionsGroup.class);
    public static final ComponentProperty OPTIONS_GROUP_MULTISELECT = new BooleanComponentProperty("multiselect",
            false, OptionsGroup.class);
    public static final ComponentProperty OPTIONS_GROUP_ORIENTATION = new OptionsGroupOrientationComponentProperty();

    /**
     * Declared with its concrete type so its own members are reachable without a cast, as is the
     * categories datasource field below.
     */
    public static final RuntimePropertiesDatasourceComponentProperty RUNTIME_PROPERTIES_DATASOURCE =
            new RuntimePropertiesDatasourceComponentProperty();

    public static final CategoriesDatasourceComponentProperty RUNTIME_PROPERTIES_CATEGORIES_DATASOURCE =
            new CategoriesDatasourceComponentProperty();

    /**
     * RuntimePropertiesFrame rows, cols and fieldWidth are all strings starting at null, unlike
     * the integer-typed "rows" descriptors of TextArea and TwinColumn.
     */
    public static final ComponentProperty RUNTIME_PROPERTIES_ROWS =
            new StringComponentProperty("rows", null, RuntimePropertiesFrame.class);

    public static final ComponentProperty RUNTIME_PROPERTIES_COLS =
            new StringComponentProperty("cols", null, RuntimePropertiesFrame.class);

    public static final ComponentProperty RUNTIME_PROPERTIES_FIELDWIDTH =
            new StringComponentProperty("fieldWidth", null, RuntimePropertiesFrame.class);

    /**
     * Caption property instance for TokenList; the token list options caption has its own
     * subclass, TOKEN_LIST_OPTIONS_CAPTION.
     */
    public static final ComponentProperty TOKEN_LIST_CAPTIONPROPERTY =
            new CaptionPropertyComponentProperty(TokenList.class);

    public static final ComponentProperty TOKEN_LIST_POSITION = new TokenListPositionComponentProperty();

    /**
     * Inline and simple (next field) are TokenList flags, both passed false.
     */
    public static final ComponentProperty TOKEN_LIST_INLINE =
            new BooleanComponentProperty("inline", false, TokenList.class);

    public static final ComponentProperty TOKEN_LIST_SIMPLE =
            new BooleanComponentProperty("simple", false, TokenList.class);

    /**
     * The token list options, lookup, screen, open type, filter mode and multiselect descriptors
     * are each a no-argument subclass specific to TokenList.
     */
    public static final ComponentProperty TOKEN_LIST_OPTIONS_DATASOURCE = new TokenListOptionsDatasourceComponentProperty();

    public static final ComponentProperty TOKEN_LIST_OPTIONS_CAPTION = new TokenListOptionsCaptionComponentProperty();

    public static final ComponentProperty TOKEN_LIST_LOOKUP = new TokenListLookupComponentProperty();

    public static final ComponentProperty TOKEN_LIST_LOOKUP_SCREEN = new TokenListLookupScreenComponentProperty();

    public static final ComponentProperty TOKEN_LIST_OPEN_TYPE = new TokenListOpenTypeComponentProperty();

    public static final ComponentProperty TOKEN_LIST_FILTER_MODE = new TokenListFilterModeComponentProperty();

    public static final ComponentProperty TOKEN_LIST_MULTISELECT = new TokenListMultiselectComponentProperty();

    /**
     * Unlike the clear-button fields below, which pass fixed names, this field's names depend on
     * the Project bean present when the class is initialized. The method it calls decides between
     * them.
     */
    public static final ComponentProperty TOKEN_LIST_ADD_BUTTON_CAPTION = createTokenListBtnCaptionProperty();

    /**
     * Same version-dependent choice as the caption field above, made by a second, independent
     * Project lookup.
     */
    public static final ComponentProperty TOKEN_LIST_ADD_BUTTON_ICON = createTokenListBtnIconProperty();

    /**
     * Fixed pair "clearButton" / "clearButtonCaption" with no version check, unlike the add-button
     * caption.
     */
    public static final ComponentProperty TOKEN_LIST_CLEAR_BUTTON_CAPTION =
            new TokenListButtonCaptionComponentProperty("clearButton", "clearButtonCaption");

    /**
     * Fixed pair "clearButton" / "clearButtonIcon", matching the clear caption's first string.
     */
    public static final ComponentProperty TOKEN_LIST_CLEAR_BUTTON_ICON =
            new TokenListButtonIconComponentProperty("clearButton", "clearButtonIcon");

    public static final ComponentProperty TOKEN_LIST_LOOKUP_INPUT_PROMPT =
            new TokenListLookupInputPromptComponentProperty();

    /**
     * ProgressBar flag passed false.
     */
    public static final ComponentProperty PROGRESS_BAR_INDETERMINATE =
            new BooleanComponentProperty("indeterminate", false, ProgressBar.class);

    /**
     * Scroll bars subclass built with no arguments.
     */
    public static final ComponentProperty SCROLL_BOX_SCROLL_BARS =
            new ScrollBarsComponentProperty();

    /**
     * Picks the two name strings for the token list add-button caption from the current Project.
     * It is called once from the TOKEN_LIST_ADD_BUTTON_CAPTION initializer during class
     * initialization. It reads no field of this class, so calling it part-way through
     * initialization does not see unset fields. Each call builds a new instance, so a later call
     * may return a different pair from the one held in the field.
     */
    public static TokenListButtonCaptionComponentProperty createTokenListBtnCaptionProperty() {
        // The bean lookup may yield null, for example when no project is loaded yet. The null
        // check below handles that case.
        Project project = AppUtils.getBeanOrNull(Project.class);
        if (project != null) {
            // Passes the project's base projects group to the version check. When it returns true
            // the pair is addButton/addButtonCaption, otherwise button/buttonCaption. For example,
            // a project failing the check gets exactly the same pair as having no project.
            if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup()))
                return new TokenListButtonCaptionComponentProperty("addButton", "addButtonCaption");
            else
                return new TokenListButtonCaptionComponentProperty("button", "buttonCaption");
        }
        // Reached only when no Project bean was found, and returns the same pair as the
        // older-platform branch. The caller cannot tell a missing project from one that failed the
        // check.
        return new TokenListButtonCaptionComponentProperty("button", "buttonCaption");
    }

    /**
     * Mirrors the caption factory for the icon, choosing addButton/addButtonIcon or
     * button/buttonIcon. It does its own Project lookup, so caption and icon agree only as long as
     * the bean does not change between the two initializer calls.
     */
    public static TokenListButtonIconComponentProperty createTokenListBtnIconProperty() {
        Project project = AppUtils.getBeanOrNull(Project.class);
        if (project != null) {
            // Same check as in the caption factory; both factories must be changed together to
            // keep caption and icon names matched.
            if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup()))
                return new TokenListButtonIconComponentProperty("addButton", "addButtonIcon");
            else
                return new TokenListButtonIconComponentProperty("button", "buttonIcon");
        }
        // Fallback with no Project, identical to the older-platform branch above.
        return new TokenListButtonIconComponentProperty("button", "buttonIcon");
    }

    public static final ComponentProperty SEARCH_FIELD_MIN_SEARCH_STRING_LENGTH = new IntegerComponentProperty("minSearchStringLength",
            0, SearchPickerField.class);

    /**
     * TwinColumn options datasource and caption property reuse the shared datasource and caption
     * property types.
     */
    public static final ComponentProperty TWIN_COLUMN_OPTIONS_DATASOURCE = new DatasourceComponentProperty("optionsDatasource",
            null, TwinColumn.class);
    public static final ComponentProperty TWIN_COLUMN_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(TwinColumn.class);
    /**
     * TwinColumn flag passed false; the rows and columns on the following fields are integers
     * starting at 0.
     */
    public static final ComponentProperty TWIN_COLUMN_ADDALL_BTN_ENABLED = new BooleanComponentProperty("addAllBtnEnabled",
            false, TwinColumn.class);
    public static final ComponentProperty TWIN_COLUMN_ROWS = new IntegerComponentProperty("rows", 0, TwinColumn.class);
    public static final ComponentProperty TWIN_COLUMN_COLUMNS = new IntegerComponentProperty("columns", 0, TwinColumn.class);
    /**
     * Left and right column captions (next field) are localizable strings starting at null.
     */
    public static final ComponentProperty TWIN_COLUMN_LEFT_CAPTION = new LocalizableStringComponentProperty("leftColumnCaption",
            null, TwinColumn.class);
    public static final ComponentProperty TWIN_COLUMN_RIGHT_CAPTION = new LocalizableStringComponentProperty("rightColumnCaption",
            null, TwinColumn.class);

    /**
     * Template and template content (next line) are two separate no-argument subclasses for the
     * HTML box.
     */
    public static final ComponentProperty HTML_BOX_TEMPLATE = new TemplateComponentProperty();
    public static final ComponentProperty HTML_BOX_TEMPLATE_CONTENT = new HtmlBoxTemplateContentComponentProperty();

    /**
     * The only ColorPicker caption here given a non-null literal, "Colors"; the other ColorPicker
     * captions start at null.
     */
    public static final ComponentProperty COLOR_POPUP_CAPTION =
            new LocalizableStringComponentProperty("popupCaption", "Colors", ColorPicker.class);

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
     * Swatches, HSV, history and default caption flags pass false, while rgbVisible on the next
     * fields passes true.
     */
    public static final ComponentProperty COLOR_SWATCHES_VISIBLE =
            new BooleanComponentProperty("swatchesVisible", false, ColorPicker.class);

    /**
     * The one ColorPicker visibility flag passed true.
     */
    public static final ComponentProperty COLOR_RGB_VISIBLE =
            new BooleanComponentProperty("rgbVisible", true, ColorPicker.class);

    public static final ComponentProperty COLOR_HSV_VISIBLE =
            new BooleanComponentProperty("hsvVisible", false, ColorPicker.class);

    public static final ComponentProperty COLOR_HISTORY_VISIBLE =
            new BooleanComponentProperty("historyVisible", false, ColorPicker.class);

    public static final ComponentProperty COLOR_DEFAULT_CAPTION_ENABLED =
            new BooleanComponentProperty("defaultCaptionEnabled", false, ColorPicker.class);

    public static final ComponentProperty COLOR_BUTTON_CAPTION =
            new LocalizableStringComponentProperty("buttonCaption", null, ColorPicker.class);

    /**
     * PopupView minimized value is a localizable string starting at null.
     */
    public static final ComponentProperty POPUP_VIEW_MINIMIZED_VALUE =
            new LocalizableStringComponentProperty("minimizedValue", null, PopupView.class);

    /**
     * Second "captionAsHtml" descriptor, for PopupView; BUTTON_CAPTION_AS_HTML uses the same name
     * for Button.
     */
    public static final ComponentProperty POPUP_VIEW_CAPTION_AS_HTML =
            new BooleanComponentProperty("captionAsHtml", false, PopupView.class);

    /**
     * PopupView flag passed true.
     */
    public static final ComponentProperty POPUP_VIEW_HIDE_ON_MOUSE_OUT =
            new BooleanComponentProperty("hideOnMouseOut", true, PopupView.class);

    /**
     * Start and end dates share one subclass and differ only in the name passed in.
     */
    public static final ComponentProperty CALENDAR_START_DATE = new CalendarDateComponentProperty("startDate");

    public static final ComponentProperty CALENDAR_END_DATE = new CalendarDateComponentProperty("endDate");

    /**
     * Shares the name "timeFormat" with TIME_FIELD_FORMAT but uses TimeFormatComponentProperty and
     * sets its own target.
     */
    public static final ComponentProperty CALENDAR_TIME_FORMAT = new TimeFormatComponentProperty("timeFormat");

    /**
     * The two accepted datatypes, Date and DateTime, are given as a list from Arrays.asList, which
     * is fixed-size. The caption, description, style and all-day properties below use the overload
     * taking a single datatype.
     */
    public static final ComponentProperty CALENDAR_START_DATE_PROPERTY = new BasicDatatypePropertyComponentProperty("startDateProperty",
            null, Calendar.class, Arrays.asList(Datatypes.BasicDatatype.Date, Datatypes.BasicDatatype.DateTime));

    /**
     * Same two-datatype list as the start date property, built as a separate list instance.
     */
    public static final ComponentProperty CALENDAR_END_DATE_PROPERTY = new BasicDatatypePropertyComponentProperty("endDateProperty",
            null, Calendar.class, Arrays.asList(Datatypes.BasicDatatype.Date, Datatypes.BasicDatatype.DateTime));

    /**
     * Single String datatype overload, shared with the description and style name properties.
     */
    public static final ComponentProperty CALENDAR_CAPTION_PROPERTY = new BasicDatatypePropertyComponentProperty("captionProperty",
            null, Calendar.class, Datatypes.BasicDatatype.String);

    public static final ComponentProperty CALENDAR_DESCRIPTION_PROPERTY = new BasicDatatypePropertyComponentProperty("descriptionProperty",
            null, Calendar.class, Datatypes.BasicDatatype.String);

    public static final ComponentProperty CALENDAR_STYLENAME_PROPERTY = new BasicDatatypePropertyComponentProperty("stylenameProperty",
            null, Calendar.class, Datatypes.BasicDatatype.String);

    /**
     * The only calendar property restricted to the Boolean datatype.
     */
    public static final ComponentProperty CALENDAR_IS_ALL_DAY_PROPERTY = new BasicDatatypePropertyComponentProperty("isAllDayProperty",
            null, Calendar.class, Datatypes.BasicDatatype.Boolean);

    /**
     * Starts at 0; with lastVisibleHourOfDay at 23 the pair spans all 24 hours of a day.
     */
    public static final ComponentProperty CALENDAR_FIRST_VISIBLE_HOUR_OF_DAY = new IntegerComponentProperty("firstVisibleHourOfDay",
            0, Calendar.class);

    public static final ComponentProperty CALENDAR_LAST_VISIBLE_HOUR_OF_DAY = new IntegerComponentProperty("lastVisibleHourOfDay",
            23, Calendar.class);

    /**
     * Starts at 1; with lastVisibleDayOfWeek at 7 the pair spans seven days.
     */
    public static final ComponentProperty CALENDAR_FIRST_VISIBLE_DAY_OF_WEEK = new IntegerComponentProperty("firstVisibleDayOfWeek",
            1, Calendar.class);

    public static final ComponentProperty CALENDAR_LAST_VISIBLE_DAY_OF_WEEK = new IntegerComponentProperty("lastVisibleDayOfWeek",
            7, Calendar.class);

    /**
     * Date format descriptor for Calendar, starting at null.
     */
    public static final ComponentProperty CALENDAR_WEEKLY_CAPTION_FORMAT = new SimpleDateFormatProperty("weeklyCaptionFormat",
            null, Calendar.class);

    /**
     * Month and day names (next field) are no-argument subclasses.
     */
    public static final ComponentProperty CALENDAR_MONTH_NAMES = new MonthNamesComponentProperty();

    public static final ComponentProperty CALENDAR_DAY_NAMES = new DayNamesComponentProperty();

    /**
     * Editor mode is a no-argument subclass; the remaining SourceCodeEditor options are plain
     * booleans and one integer.
     */
    public static final ComponentProperty SOURCE_CODE_EDITOR_MODE =
            new SourceCodeEditorModeProperty();

    public static final ComponentProperty SOURCE_CODE_EDITOR_PRINT_MARGIN =
            new BooleanComponentProperty("printMargin", true, SourceCodeEditor.class);

    /**
     * Integer 80 for the print margin column; the printMargin flag above starts true.
     */
    public static final ComponentProperty SOURCE_CODE_EDITOR_PRINT_MARGIN_COLUMN =
            new IntegerComponentProperty("printMarginColumn", 80, SourceCodeEditor.class);

    public static final ComponentProperty SOURCE_CODE_EDITOR_SHOW_GUTTER =
            new BooleanComponentProperty("showGutter", true, SourceCodeEditor.class);

    public static final ComponentProperty SOURCE_CODE_EDITOR_HIGHLIGHT_ACTIVE_LINE =
            new BooleanComponentProperty("highlightActiveLine", true, SourceCodeEditor.class);

    /**
     * The only SourceCodeEditor flag here passed false.
     */
    public static final ComponentProperty SOURCE_CODE_EDITOR_HANDLE_TAB_KEY =
            new BooleanComponentProperty("handleTabKey", false, SourceCodeEditor.class);

    /**
     * SideMenu flag passed false.
     */
    public static final ComponentProperty SIDE_MENU_SELECT_ON_CLICK =
            new BooleanComponentProperty("selectOnClick", false, SideMenu.class);

    /**
     * Starts at null, with three string options "IMAGE", "OBJECT" and "BROWSER".
     */
    public static final ComponentProperty EMBEDDED_TYPE =
            new SelectComponentProperty("type", null,
                    new String[] { "IMAGE", "OBJECT", "BROWSER" } , Embedded.class);

    public static final ComponentProperty EMBEDDED_RELATIVE_SRC =
            new StringComponentProperty("relativeSrc", null,
                    Embedded.class);

    /**
     * The name "src" is also used by IFRAME_SRC for IFrame; the two are separate instances told
     * apart by target class.
     */
    public static final ComponentProperty EMBEDDED_SRC =
            new StringComponentProperty("src", null,
                    Embedded.class);

    /**
     * Options enum and resource view resource (below) are no-argument subclasses.
     */
    public static final ComponentProperty OPTIONS_ENUM = new OptionsEnumComponentProperty();

    public static final ComponentProperty RESOURCE_VIEW_RESOURCE = new ResourceViewResourceComponentProperty();

    /**
     * ResourceView string starting at null.
     */
    public static final ComponentProperty RESOURCE_VIEW_ALTERNATE_TEXT = new StringComponentProperty("alternateText", null,
            ResourceView.class);

    /**
     * Image scale mode and image property (next line) are no-argument subclasses.
     */
    public static final ComponentProperty IMAGE_SCALE_MODE = new ImageScaleModeComponentProperty();

    public static final ComponentProperty IMAGE_PROPERTY = new ImageDatasourcePropertyComponentProperty();
    /**
     * Sets the currency used to format and parse the currency field's content
     */
    public static final ComponentProperty CURRENCY_FIELD_CURRENCY =
            new StringComponentProperty("currency", null, CurrencyField.class);

    /**
     * CurrencyField flag passed true.
     */
    public static final ComponentProperty CURRENCY_FIELD_SHOW_CURRENCY_LABEL =
            new BooleanComponentProperty("showCurrencyLabel", true, CurrencyField.class);

    /**
     * Starts at "RIGHT", the first of the two options. Uses the six-argument overload with false,
     * true, like SPLIT_DOCK_MODE.
     */
    public static final ComponentProperty CURRENCY_FIELD_CURRENCY_LABEL_POSITION =
            new SelectComponentProperty("currencyLabelPosition", "RIGHT",
                    new Object[]{"RIGHT", "LEFT"},
                    false, true, CurrencyField.class);

    /**
     * The four options are the names returned by getName() on the BigDecimal, Double, Integer and
     * Long basic datatypes, computed once at class initialization. It starts at null and passes
     * true, false, the reverse of CURRENCY_FIELD_CURRENCY_LABEL_POSITION.
     */
    public static final ComponentProperty CURRENCY_FIELD_DATATYPE =
            new SelectComponentProperty("datatype", null,
                    new Object[]{
                            Datatypes.BasicDatatype.BigDecimal.getName(),
                            Datatypes.BasicDatatype.Double.getName(),
                            Datatypes.BasicDatatype.Integer.getName(),
                            Datatypes.BasicDatatype.Long.getName(),
                    },
                    true, false, CurrencyField.class);

    /**
     * Context help text is a localizable string bound to the nested HasContextHelp interface,
     * starting at null.
     */
    public static final ComponentProperty CONTEXT_HELP_TEXT =
            new LocalizableStringComponentProperty("contextHelpText", null, GuiComponent.HasContextHelp.class);

    /**
     * Companion flag on the same HasContextHelp interface, passed false. It is a separate instance
     * from the text descriptor above.
     */
    public static final ComponentProperty CONTEXT_HELP_TEXT_HTML_ENABLED =
            new BooleanComponentProperty("contextHelpTextHtmlEnabled", false, GuiComponent.HasContextHelp.class);


}
