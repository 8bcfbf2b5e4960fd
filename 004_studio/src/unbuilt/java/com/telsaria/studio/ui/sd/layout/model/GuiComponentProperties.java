/*
 * Builds the shared ComponentProperty instances for the layout model's components, one public
 * static final field each, created once when the class is initialized. Most entries are generic
 * property classes given a key string, a value and one or more component classes or interfaces.
 * The others are dedicated subclasses built with no arguments or only a class. Java runs these
 * field initializers top to bottom on the class's first active use, so calling initialize() makes
 * every instance exist. The two token list "add button" entries are picked at that moment from the
 * current Project bean through the two factory methods at the end.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.backend.util.ProjectGroups;
import com.telsaria.studio.common.model.ScreenOpenType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.AppBeans;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.Container.Spacing;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionOwner;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasDescription;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasFormatter;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasInputPrompt;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.ColorPicker;
import com.telsaria.studio.ui.sd.layout.gui.impl.CssLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.DateField;
import com.telsaria.studio.ui.sd.layout.gui.impl.DatePicker;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalGroupBox;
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
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.SearchPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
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
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DoubleComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.IntegerComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.LongComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.SelectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.AlignComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ApplyToComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ButtonCaptionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CaptionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CaptionPropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.CategoriesDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourcePropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DateFieldResolutionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.EditableComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.EnableComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ExpandComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.FieldGroupBorderComponentProperty;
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
import com.telsaria.studio.ui.sd.layout.model.prop.GroupBoxCaptionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GroupBoxDescriptionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GroupTableColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.HeightComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.IconComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.LabelValueComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.LocalizableStringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.LookupFilterModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MarginComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MaskedFieldValueModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MethodInvokeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OptionsGroupOrientationComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PresentComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.PreviewModeProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.RelatedEntitiesPropertiesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.RuntimePropertiesDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ScreenComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ScrollBarsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.SplitPositionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.StyleNameComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableDatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableHeaderModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TableRowsCountComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TemplateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TextAreaColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TextFieldDatatypeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListButtonCaptionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListButtonIconComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListFilterModeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.TokenListLookupComponentProperty;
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

/**
 * Registry of constants with no instance state; code reaches each property through its field, so
 * renaming or removing a field changes every caller that names it.
 */
public class GuiComponentProperties {

    /**
     * The empty body is all that is needed: invoking a static method triggers class
     * initialization, which runs every field initializer below in order, including the Project
     * lookups in the token list factories. Later calls do nothing more, because a class is
     * initialized only once per class loader.
     */
    public static void initialize() {
    }

    /* Common */
    public static final ComponentProperty XML = new UnmodifiableXmlComponentProperty ("xml", null, UnknownComponent.class);
    /**
     * From here to LAYOUT_PREVIEW_MODE the dedicated subclasses are built with no arguments, so
     * nothing about them can be set at this call site; changing their key or target means editing
     * those classes.
     */
    public static final ComponentProperty STYLE_NAME = new StyleNameComponentProperty();
    public static final ComponentProperty ICON = new IconComponentProperty();
    public static final ComponentProperty ENABLE = new EnableComponentProperty();
    public static final ComponentProperty VISIBLE = new VisibleComponentProperty();
    public static final ComponentProperty WIDTH = new WidthComponentProperty();
    public static final ComponentProperty HEIGHT = new HeightComponentProperty();
    public static final ComponentProperty LAYOUT_PRESENT_SIZE = new PresentComponentProperty();
    public static final ComponentProperty LAYOUT_PREVIEW_MODE = new PreviewModeProperty();
    /**
     * Binds to the concrete GridRow class, and the literal 0.0 is already a double, which matches
     * DoubleComponentProperty; no int-to-double conversion happens at this call.
     */
    public static final ComponentProperty FLEX = new DoubleComponentProperty("flex", 0.0, GridRow.class);

    /**
     * Targets the nested interface HasInputPrompt rather than a concrete component class;
     * DESCRIPTION, FORMATTER and ACTION below follow the same pattern with HasDescription,
     * HasFormatter and ActionOwner.
     */
    public static final ComponentProperty INPUT_PROMPT = new LocalizableStringComponentProperty("inputPrompt", null, HasInputPrompt.class);

    /**
     * Passes primitive false where many entries pass Boolean.FALSE. Whether the constructor takes
     * boolean or Boolean, autoboxing or unboxing makes the two forms give the same value.
     */
    public static final ComponentProperty CSS_LAYOUT_RESPONSIVE = new BooleanComponentProperty("responsive", false, CssLayout.class);

    /**
     * CAPTION uses a dedicated class; GROUPBOX_CAPTION and BUTTON_CAPTION further down are
     * separate instances with their own classes.
     */
    public static final ComponentProperty CAPTION = new CaptionComponentProperty();
    /**
     * The key "description" is used again by BUTTON_DESCRIPTION for Button.class, so a key string
     * alone does not identify one constant; the class argument is what differs.
     */
    public static final ComponentProperty DESCRIPTION = new LocalizableStringComponentProperty("description", null,
            HasDescription.class);

    /* Data entities*/
    public static final ComponentProperty EDITABLE = new EditableComponentProperty();

    /* Layouts */
    // Container
    public static final ComponentProperty MARGIN = new MarginComponentProperty();
    /**
     * The target is Container.Spacing, a nested type imported from Container, not a component
     * class. The margin entry just above takes no arguments.
     */
    public static final ComponentProperty SPACING = new BooleanComponentProperty("spacing", Boolean.FALSE, Spacing.class);
    // Box
    public static final ComponentProperty ALIGNMENT = new AlignComponentProperty();
    /**
     * Built with no arguments, like ALIGNMENT just above, so any target classes come from
     * ExpandComponentProperty itself.
     */
    public static final ComponentProperty EXPAND = new ExpandComponentProperty();

    /* Data aware components */
    public static final ComponentProperty DATASOURCE = new DatasourceComponentProperty("datasource", null, DataAware.class);
    /**
     * Pairs with DATASOURCE above: DATASOURCE is bound to DataAware and PROPERTY to
     * AttributeDataAware. Both pass a null value, and both are datasource-related subclasses
     * rather than plain strings.
     */
    public static final ComponentProperty PROPERTY = new DatasourcePropertyComponentProperty("property", null,
            AttributeDataAware.class);

    /* Action owner components */
    public static final ComponentProperty ACTION = new ActionComponentProperty("action", null, ActionOwner.class);

    /* IFrame component */
    public static final ComponentProperty IFRAME_SCREEN = new ScreenComponentProperty("screen", null, IFrame.class);
    /**
     * Both IFrame entries target the same class but use different types: "screen" goes through
     * ScreenComponentProperty, while "src" is a plain StringComponentProperty.
     */
    public static final ComponentProperty IFRAME_SRC = new StringComponentProperty("src", null, IFrame.class);

    /* WindowActionsFrame component */
    public static final ComponentProperty WINDOW_ACTIONS_FRAME_EXTENDED = new BooleanComponentProperty(
            "extended", Boolean.FALSE, WindowActionsFrame.class);

    /* Label */
    public static final ComponentProperty LABEL_VALUE = new LabelValueComponentProperty();
    /**
     * Takes only the HasFormatter interface and no key or value, so the key is set inside
     * FormatterComponentProperty.
     */
    public static final ComponentProperty FORMATTER = new FormatterComponentProperty(HasFormatter.class);
    /**
     * Unlike FORMATTER, which is bound by interface, this flag is bound to Label.class alone.
     */
    public static final ComponentProperty LABEL_HTML_ENABLED = new BooleanComponentProperty("htmlEnabled", false,
            Label.class);

    /* Button */
    public static final ComponentProperty BUTTON_CAPTION = new ButtonCaptionComponentProperty();

    /* FileUpload */
    public static final ComponentProperty FILE_UPLOAD_PERMITTED_EXTENSIONS = new StringComponentProperty(
            "permittedExtensions", null, FileUploadField.class);
    /**
     * The literal 0L keeps the argument a long, matching LongComponentProperty. A bare 0 would be
     * an int literal, which widens to long only if the parameter is the primitive long.
     */
    public static final ComponentProperty FILE_SIZE_LIMIT = new LongComponentProperty("fileSizeLimit", 0L, FileUploadField.class);
    /**
     * The FileUploadField string entries from "permittedExtensions" to "dropZone" each pass
     * FileUploadField.class explicitly along with a null value.
     */
    public static final ComponentProperty FILE_UPLOAD_ACCEPT = new StringComponentProperty(
            "accept", null, FileUploadField.class);
    public static final ComponentProperty FILE_UPLOAD_DROP_ZONE = new StringComponentProperty(
            "dropZone", null, FileUploadField.class);
    /**
     * Only the drop zone prompt here is a LocalizableStringComponentProperty; "dropZone" just
     * above is a plain StringComponentProperty.
     */
    public static final ComponentProperty FILE_UPLOAD_DROP_ZONE_PROMPT = new LocalizableStringComponentProperty(
            "dropZonePrompt", null, FileUploadField.class);
    /**
     * The FileUpload* subclasses from here on take a key and a value but no class argument, unlike
     * the entries above that pass FileUploadField.class.
     */
    public static final ComponentProperty FILE_UPLOAD_SHOW_FILE_NAME = new FileUploadBooleanComponentProperty(
            "showFileName", false);
    public static final ComponentProperty FILE_UPLOAD_BUTTON_CAPTION = new FileUploadLocalizableComponentProperty(
            "uploadButtonCaption", null);
    /**
     * Upload and clear buttons each get three localizable keys: caption, description and icon. The
     * icon keys also go through FileUploadLocalizableComponentProperty rather than
     * IconComponentProperty.
     */
    public static final ComponentProperty FILE_UPLOAD_BUTTON_DESCRIPTION = new FileUploadLocalizableComponentProperty(
            "uploadButtonDescription", null);
    public static final ComponentProperty FILE_UPLOAD_BUTTON_ICON = new FileUploadLocalizableComponentProperty(
            "uploadButtonIcon", null);
    /**
     * Clear-button flag with false, matching "showFileName"; the three "clearButton..." keys that
     * follow mirror the three "uploadButton..." keys above.
     */
    public static final ComponentProperty FILE_UPLOAD_SHOW_CLEAR_BTN = new FileUploadBooleanComponentProperty(
            "showClearButton", false);
    public static final ComponentProperty FILE_UPLOAD_CLEAR_BUTTON_CAPTION = new FileUploadLocalizableComponentProperty(
            "clearButtonCaption", null);
    public static final ComponentProperty FILE_UPLOAD_CLEAR_BUTTON_DESCRIPTION = new FileUploadLocalizableComponentProperty(
            "clearButtonDescription", null);
    public static final ComponentProperty FILE_UPLOAD_CLEAR_BUTTON_ICON = new FileUploadLocalizableComponentProperty(
            "clearButtonIcon", null);
    /**
     * Takes no arguments, unlike the surrounding FileUpload* entries that are each given an
     * explicit key.
     */
    public static final ComponentProperty FILE_UPLOAD_MODE = new FileStoragePutModeComponentProperty();

    /**
     * Reuses the key "description" for Button.class, overlapping DESCRIPTION above.
     */
    public static final ComponentProperty BUTTON_DESCRIPTION = new LocalizableStringComponentProperty(
            "description", null, Button.class);
    /**
     * Binds "invoke" to Button.class through MethodInvokeComponentProperty, which is built like
     * the generic entries with a key, a null value and a class.
     */
    public static final ComponentProperty BUTTON_INVOKE = new MethodInvokeComponentProperty(
            "invoke", null, Button.class);

    /* GUI fields */
    public static final ComponentProperty REQUIRED = new BooleanComponentProperty("required", Boolean.FALSE,
            GuiField.class);
    /**
     * REQUIRED, REQUIRED_MESSAGE and FIELD_VALIDATOR all target the GuiField interface instead of
     * listing each field class.
     */
    public static final ComponentProperty REQUIRED_MESSAGE = new LocalizableStringComponentProperty("requiredMessage",
            null, GuiField.class);
    /**
     * Takes only the interface class, with no key or value at this call site.
     */
    public static final ComponentProperty FIELD_VALIDATOR = new ValidatorComponentProperty(GuiField.class);

    /* Text-fields */
    public static final ComponentProperty TEXT_MAX_LENGTH = new IntegerComponentProperty("maxLength", 0, TextField.class,
            TextArea.class, PasswordField.class);
    /**
     * Lists TextField and TextArea but not PasswordField, while TEXT_MAX_LENGTH just above lists
     * all three; the class lists are separate, so each must be edited on its own.
     */
    public static final ComponentProperty TEXT_TRIM = new BooleanComponentProperty("trim", true, TextField.class,
            TextArea.class);

    /**
     * Built with no arguments; compare TEXT_MAX_LENGTH, which names its target classes here.
     */
    public static final ComponentProperty DATATYPE = new TextFieldDatatypeComponentProperty();

    /* Text-area */
    public static final ComponentProperty TEXT_AREA_RESIZABLE = new BooleanComponentProperty(
            "resizable", Boolean.FALSE, TextArea.class);
    /**
     * The value 5 differs from other "rows" entries: GRID_ROWS passes null and TWIN_COLUMN_ROWS
     * passes 0, while RUNTIME_PROPERTIES_ROWS is a string entry. Four separate constants share the
     * key "rows", told apart by class.
     */
    public static final ComponentProperty TEXT_AREA_ROWS = new IntegerComponentProperty(
            "rows", 5, TextArea.class);
    /**
     * Columns use a dedicated class, while TEXT_AREA_ROWS just above is a generic
     * IntegerComponentProperty.
     */
    public static final ComponentProperty TEXT_AREA_COLUMNS = new TextAreaColumnsComponentProperty();

    /* Masked field */
    public static final ComponentProperty MASKED_FIELD_MASK = new StringComponentProperty(
            "mask", null, MaskedField.class);
    /**
     * The mask just above is a plain string for MaskedField.class; the value mode is a dedicated
     * class with no arguments.
     */
    public static final ComponentProperty MASKED_FIELD_VALUE_MODE = new MaskedFieldValueModeComponentProperty();

    /* Split */
    public static final ComponentProperty SPLIT_POS = new SplitPositionComponentProperty(
            "pos", "componentSplitPosition", "50");
    /**
     * Each split entry passes two key strings and a string value, with no class argument. The
     * values stay strings, so "50" has no percent sign while "100%" and "0%" carry one.
     */
    public static final ComponentProperty MAX_SPLIT_POS = new SplitPositionComponentProperty(
            "maxSplitPosition", "componentMaxSplitPosition", "100%");
    /**
     * Same constructor as MAX_SPLIT_POS; only the keys and the string value differ.
     */
    public static final ComponentProperty MIN_SPLIT_POS = new SplitPositionComponentProperty(
            "minSplitPosition", "componentMinSplitPosition", "0%");
    /**
     * Unlike the three split positions above, this flag names Split.class explicitly.
     */
    public static final ComponentProperty REVERSE_POS = new BooleanComponentProperty(
            "reversePosition", false, Split.class);

    /* GridLayout */
    public static final ComponentProperty GRID_COLUMNS = new GridLayoutColumnsComponentProperty();
    /**
     * Passes null where other IntegerComponentProperty entries pass 0 or 5, so the constructor's
     * value parameter must take an object, not a primitive int.
     */
    public static final ComponentProperty GRID_ROWS = new IntegerComponentProperty(
            "rows", null, GridLayout.class);
    /**
     * GRID_ROW, GRID_COLUMN, GRID_COLSPAN and GRID_ROWSPAN are four no-argument cell entries,
     * separate from GRID_COLUMNS and GRID_ROWS, which belong to the layout itself.
     */
    public static final ComponentProperty GRID_ROW = new GridRowComponentProperty();
    public static final ComponentProperty GRID_COLUMN = new GridColumnComponentProperty();
    public static final ComponentProperty GRID_COLSPAN = new GridColSpanComponentProperty();
    public static final ComponentProperty GRID_ROWSPAN = new GridRowSpanComponentProperty();

    /* Tab */
    public static final ComponentProperty TAB_LAZY = new BooleanComponentProperty(
            "lazy", false, Tab.class);

    /* Link */
    public static final ComponentProperty LINK_URL = new StringComponentProperty(
            "url", null, Link.class);
    /**
     * LINK_URL and LINK_TARGET are both plain strings with null values on Link.class.
     */
    public static final ComponentProperty LINK_TARGET = new StringComponentProperty(
            "target", null, Link.class);

    /* TableButton */
    public static final ComponentProperty TABLE_BUTTON_OPEN_TYPE = new SelectComponentProperty (
            "openType", null, ScreenOpenType.values(), TableButton.class);
    /**
     * TABLE_BUTTON_OPEN_TYPE just above takes its choices from ScreenOpenType.values(), a fresh
     * array of every constant in declaration order, so a constant added to that enum becomes a
     * choice here without editing this file.
     */
    public static final ComponentProperty TABLE_BUTTON_FOR_TABLE = new ForTableComponentProperty();
    /**
     * Passes an empty string rather than the null used by most string entries.
     */
    public static final ComponentProperty TABLE_BUTTON_EXCLUDE = new StringComponentProperty(
            "exclude", "", TableButton.class);

    /* RelatedEntities */
    public static final RelatedEntitiesPropertiesComponentProperty RELATED_ENTITIES_PROPERTIES =
            new RelatedEntitiesPropertiesComponentProperty();

    /* MapViewer */
    public static final ComponentProperty MAP_VIEWER_VENDOR = new SelectComponentProperty(
            "vendor", "google", new String[]{"google"}, MapViewer.class);
    /**
     * MAP_VIEWER_VENDOR above offers a one-element array whose only entry equals the value it
     * passes. MAP_TYPE offers four strings and passes "roadmap", the first of them. In both, the
     * value passed is one of the array's entries.
     */
    public static final ComponentProperty MAP_VIEWER_MAP_TYPE = new SelectComponentProperty(
            "mapType", "roadmap", new String[]{"roadmap", "satellite", "hybrid", "terrain"}, MapViewer.class);

    /* Charts common properties */
    public static final ComponentProperty CHART_DATASOURCE = new DatasourceComponentProperty(
            "datasource", null, AbstractChartComponent.class
    );
    /**
     * The key "xml" appears three times with UnmodifiableXmlComponentProperty: XML for
     * UnknownComponent, this one for AbstractChartComponent, and FILTER_PROPERTIES_XML for Filter.
     */
    public static final ComponentProperty CHART_CHILDREN_XML = new UnmodifiableXmlComponentProperty(
            "xml", null, AbstractChartComponent.class
    );

    /* GroupBox */
    public static final ComponentProperty GROUPBOX_CAPTION = new GroupBoxCaptionComponentProperty();
    /**
     * The caption and description here use GroupBox-specific classes, not the general CAPTION and
     * DESCRIPTION entries.
     */
    public static final ComponentProperty GROUPBOX_DESCRIPTION = new GroupBoxDescriptionComponentProperty();
    /**
     * COLLAPSABLE, COLLAPSED and GROUPBOX_SHOW_AS_PANEL each list GroupBox and HorizontalGroupBox;
     * adding a third box type means editing all three lists.
     */
    public static final ComponentProperty COLLAPSABLE = new BooleanComponentProperty("collapsable", Boolean.FALSE,
            GroupBox.class, HorizontalGroupBox.class);
    public static final ComponentProperty COLLAPSED = new BooleanComponentProperty("collapsed", Boolean.FALSE,
            GroupBox.class, HorizontalGroupBox.class);
    /**
     * Passes Boolean.FALSE like the two entries above it.
     */
    public static final ComponentProperty GROUPBOX_SHOW_AS_PANEL = new BooleanComponentProperty("showAsPanel", Boolean.FALSE,
            GroupBox.class, HorizontalGroupBox.class);

    /* Table */
    public static final ComponentProperty TABLE_DATASOURCE = new TableDatasourceComponentProperty();
    /**
     * Declared with its concrete type, like GROUP_TABLE_COLUMNS below, so callers can use members
     * of TableColumnsComponentProperty without a cast.
     */
    public static final TableColumnsComponentProperty TABLE_COLUMNS = new TableColumnsComponentProperty();
    public static final GroupTableColumnsComponentProperty GROUP_TABLE_COLUMNS = new GroupTableColumnsComponentProperty();
    /**
     * A dedicated class with no arguments, placed among the table entries that otherwise pass
     * Table.class explicitly.
     */
    public static final ComponentProperty TABLE_ROWS_COUNT = new TableRowsCountComponentProperty();
    public static final ComponentProperty PRESENTATIONS = new BooleanComponentProperty("presentations", Boolean.FALSE,
            Table.class);
    /**
     * The key "multiselect" is used again by OPTIONS_GROUP_MULTISELECT for OptionsGroup, and
     * TOKEN_LIST_MULTISELECT has its own class.
     */
    public static final ComponentProperty TABLE_MULTISELECT = new BooleanComponentProperty("multiselect", Boolean.FALSE,
            Table.class);
    /**
     * Uses StandardActionsType.LIST, as TREE_ACTIONS does. PICKER_ACTIONS uses PICKER, and
     * POPUPBUTTON_ACTIONS uses NONE plus extra attribute names.
     */
    public static final ActionsComponentProperty TABLE_ACTIONS = new ActionsComponentProperty(Table.class,
            ActionsComponentProperty.StandardActionsType.LIST);
    public static final ComponentProperty TABLE_EDITABLE = new BooleanComponentProperty("editable", Boolean.FALSE,
            Table.class);
    /**
     * Among the Table flags, columnControlVisible, reorderingAllowed, sortable,
     * contextMenuEnabled, showSelection and columnHeaderVisible pass Boolean.TRUE; the rest pass
     * Boolean.FALSE.
     */
    public static final ComponentProperty TABLE_COLUMN_CONTROL_VISIBLE = new BooleanComponentProperty(
            "columnControlVisible", Boolean.TRUE, Table.class);
    public static final ComponentProperty TABLE_REORDERING_ALLOWED = new BooleanComponentProperty(
            "reorderingAllowed", Boolean.TRUE, Table.class);
    public static final ComponentProperty TABLE_SORTABLE = new BooleanComponentProperty(
            "sortable", Boolean.TRUE, Table.class);
    public static final ComponentProperty TABLE_CONTEXT_MENU_ENABLED = new BooleanComponentProperty(
            "contextMenuEnabled", Boolean.TRUE, Table.class);
    public static final ComponentProperty TABLE_MULTI_LINE_CELLS = new BooleanComponentProperty(
            "multiLineCells", Boolean.FALSE, Table.class);
    public static final ComponentProperty TABLE_AGGREGATABLE = new BooleanComponentProperty(
            "aggregatable", Boolean.FALSE, Table.class);
    /**
     * Built with no arguments, between Table flags that each name Table.class explicitly.
     */
    public static final ComponentProperty TABLE_HEADER_MODE = new TableHeaderModeComponentProperty();
    /**
     * Targets only GroupTable, not the general Table class used by the other flags here.
     */
    public static final ComponentProperty GROUP_TABLE_FIXED_GROUPING = new BooleanComponentProperty(
            "fixedGrouping", Boolean.FALSE, GroupTable.class);
    public static final ComponentProperty TABLE_SHOW_SELECTION = new BooleanComponentProperty(
            "showSelection", Boolean.TRUE, Table.class);
    public static final ComponentProperty TABLE_COLUMN_HEADER_VISIBLE = new BooleanComponentProperty(
            "columnHeaderVisible", Boolean.TRUE, Table.class);

    /* ButtonsPanel */
    public static final ComponentProperty BUTTONS_PANEL_ALWAYS_VISIBLE = new BooleanComponentProperty(
            "alwaysVisible", Boolean.FALSE, ButtonsPanel.class);

    /* Filter*/
    public static final ComponentProperty FILTER_USE_MAX_RESULTS = new BooleanComponentProperty("useMaxResults",
            Boolean.TRUE, Filter.class);
    /**
     * FILTER_USE_MAX_RESULTS above passes TRUE, while this flag passes FALSE.
     */
    public static final ComponentProperty FILTER_MANUAL_APPLY_REQUIRED = new BooleanComponentProperty(
            "manualApplyRequired", Boolean.FALSE, Filter.class);
    /**
     * The next four Filter entries are dedicated classes built with no arguments.
     */
    public static final ComponentProperty FILTER_PROPERTIES_CONDITION = new FilterPropertiesComponentProperty();
    public static final ComponentProperty FILTER_PROPERTY_CONDITIONS = new FilterPropertyComponentProperty();
    public static final ComponentProperty FILTER_CUSTOM_CONDITIONS = new FilterCustomComponentProperty();
    public static final ComponentProperty FILTER_APPLY_TO = new ApplyToComponentProperty();
    public static final ComponentProperty FILTER_FOLDER_ACTIONS_ENABLED = new BooleanComponentProperty(
            "folderActionsEnabled", Boolean.TRUE, Filter.class);
    /**
     * Third use of the key "xml", here bound to Filter.class.
     */
    public static final ComponentProperty FILTER_PROPERTIES_XML = new UnmodifiableXmlComponentProperty("xml", null,
            Filter.class);

    /* DateField */
    public static final ComponentProperty DATE_FIELD_FORMAT = new LocalizableStringComponentProperty(
            "dateFormat", null, DateField.class);
    /**
     * DATE_FIELD_FORMAT above and this resolution entry cover only DateField, while the two range
     * entries below also list DatePicker.
     */
    public static final ComponentProperty DATE_FIELD_RESOLUTION = new DateFieldResolutionComponentProperty();
    public static final ComponentProperty DATE_FIELD_RANGE_START = new DateComponentProperty(
            "rangeStart", null, DateField.class, DatePicker.class);
    /**
     * Like rangeStart, passes null and both DateField.class and DatePicker.class.
     */
    public static final ComponentProperty DATE_FIELD_RANGE_END = new DateComponentProperty(
            "rangeEnd", null, DateField.class, DatePicker.class);

    /* TimeField */
    public static final ComponentProperty TIME_FIELD_SHOW_SECONDS = new BooleanComponentProperty(
            "showSeconds", false, TimeField.class);
    /**
     * The time format is localizable like DATE_FIELD_FORMAT, while "showSeconds" above is a plain
     * flag passing false.
     */
    public static final ComponentProperty TIME_FIELD_FORMAT = new LocalizableStringComponentProperty(
            "timeFormat", null, TimeField.class);

    /* Picker */
    public static final ComponentProperty PICKER_METACLASS_PROPERTY = new StringComponentProperty("metaClass",
            null, PickerField.class);
    /**
     * CaptionPropertyComponentProperty is reused for LookupField, OptionsGroup, TokenList and
     * TwinColumn, each instance given its own class.
     */
    public static final ComponentProperty PICKER_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(PickerField.class);

    /**
     * Declared as ActionsComponentProperty so its type-specific members are reachable; it uses the
     * PICKER action type.
     */
    public static final ActionsComponentProperty PICKER_ACTIONS = new ActionsComponentProperty(PickerField.class,
            ActionsComponentProperty.StandardActionsType.PICKER);

    /* Lookup picker */
    public static final ComponentProperty LOOKUP_PICKER_OPTIONS_DATASOURCE = new DatasourceComponentProperty(
            "optionsDatasource", null, LookupPickerField.class);
    /**
     * The same class serves LookupField below as LOOKUP_FILTER_MODE; each instance takes one
     * target class.
     */
    public static final ComponentProperty LOOKUP_PICKER_FILTER_MODE = new LookupFilterModeComponentProperty(LookupPickerField.class);

    /* OptionsList */
    public static final ComponentProperty OPTION_LIST_OPTIONS_DATASOURCE = new DatasourceComponentProperty(
            "optionsDatasource", null, OptionsList.class);

    /* LookupField */
    public static final ComponentProperty LOOKUP_OPTIONS_DATASOURCE = new DatasourceComponentProperty(
            "optionsDatasource", null, LookupField.class);
    /**
     * The key "optionsDatasource" is used for LookupPickerField, OptionsList, LookupField,
     * OptionsGroup and TwinColumn, each a separate DatasourceComponentProperty with a null value.
     */
    public static final ComponentProperty LOOKUP_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(LookupField.class);
    /**
     * The second LookupFilterModeComponentProperty, bound to LookupField.
     */
    public static final ComponentProperty LOOKUP_FILTER_MODE = new LookupFilterModeComponentProperty(LookupField.class);

    /* LookUpField and LookUpPickerField */
    public static final ComponentProperty LOOKUP_NULL_NAME = new LocalizableStringComponentProperty(
            "nullName", null, LookupField.class, LookupPickerField.class);
    /**
     * Like LOOKUP_NULL_NAME above, this covers both LookupField and LookupPickerField in one
     * instance, and it passes true.
     */
    public static final ComponentProperty LOOKUP_NULL_OPTION_VISIBLE = new BooleanComponentProperty(
            "nullOptionVisible", true, LookupField.class, LookupPickerField.class);

    /* Tree*/
    public static final ComponentProperty TREE_DATASOURCE = new TreeDatasourceComponentProperty();
    /**
     * TREE_DATASOURCE above and this caption property are no-argument classes specific to trees,
     * not the generic datasource and caption-property classes.
     */
    public static final ComponentProperty TREE_CAPTION_PROPERTY = new TreeCaptionPropertyComponentProperty();
    /**
     * Uses LIST like TABLE_ACTIONS, but names Tree.class.
     */
    public static final ActionsComponentProperty TREE_ACTIONS = new ActionsComponentProperty(Tree.class,
            ActionsComponentProperty.StandardActionsType.LIST);

    /* FieldGroup */
    public static final ComponentProperty FIELD_GROUP_BORDER = new FieldGroupBorderComponentProperty();
    /**
     * Declared with its concrete type so callers can use FieldGroupFieldsComponentProperty members
     * directly.
     */
    public static final FieldGroupFieldsComponentProperty FIELD_GROUP_FIELDS = new FieldGroupFieldsComponentProperty();
    /**
     * A plain string bound to FieldGroup.class, kept as text rather than a number.
     */
    public static final ComponentProperty FIELD_GROUP_FIELD_CAPTION_WIDTH = new StringComponentProperty(
            "fieldCaptionWidth", null, FieldGroup.class);

    /* PopupButton */
    public static final ActionsComponentProperty POPUPBUTTON_ACTIONS = new ActionsComponentProperty(PopupButton.class,
            ActionsComponentProperty.StandardActionsType.NONE,
            "shortcut", "icon", "description", "openType");

    /* OptionGroup */
    public static final ComponentProperty OPTIONS_GROUP_OPTIONS_DATASOURCE = new DatasourceComponentProperty(
            "optionsDatasource", null, OptionsGroup.class);
    /**
     * OPTIONS_GROUP_OPTIONS_DATASOURCE above and this caption property repeat the generic
     * datasource and caption-property pattern for OptionsGroup.
     */
    public static final ComponentProperty OPTIONS_GROUP_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(OptionsGroup.class);
    /**
     * Passes primitive false, whereas TABLE_MULTISELECT passes Boolean.FALSE.
     */
    public static final ComponentProperty OPTIONS_GROUP_MULTISELECT = new BooleanComponentProperty("multiselect",
            false, OptionsGroup.class);
    /**
     * Built with no arguments, like the other dedicated subclasses in this file.
     */
    public static final ComponentProperty OPTIONS_GROUP_ORIENTATION = new OptionsGroupOrientationComponentProperty();

    /* Runtime properties */
    public static final RuntimePropertiesDatasourceComponentProperty RUNTIME_PROPERTIES_DATASOURCE =
            new RuntimePropertiesDatasourceComponentProperty();
    /**
     * RUNTIME_PROPERTIES_DATASOURCE above and this field keep their concrete declared types, so
     * subclass members need no cast.
     */
    public static final CategoriesDatasourceComponentProperty RUNTIME_PROPERTIES_CATEGORIES_DATASOURCE =
            new CategoriesDatasourceComponentProperty();
    /**
     * "rows", "cols" and "fieldWidth" are StringComponentProperty entries, so their values are
     * text, unlike the integer "rows" entries for TextArea and TwinColumn.
     */
    public static final ComponentProperty RUNTIME_PROPERTIES_ROWS = new StringComponentProperty(
            "rows", null, RuntimePropertiesFrame.class);
    public static final ComponentProperty RUNTIME_PROPERTIES_COLS = new StringComponentProperty(
            "cols", null, RuntimePropertiesFrame.class);
    /**
     * Third string entry bound to RuntimePropertiesFrame.class.
     */
    public static final ComponentProperty RUNTIME_PROPERTIES_FIELDWIDTH = new StringComponentProperty(
            "fieldWidth", null, RuntimePropertiesFrame.class);

    /* TokenList */
    public static final ComponentProperty TOKEN_LIST_CAPTIONPROPERTY = new CaptionPropertyComponentProperty(TokenList.class);
    /**
     * The position entry is a dedicated class, while "inline" and "simple" below are plain flags
     * passing Boolean.FALSE.
     */
    public static final ComponentProperty TOKEN_LIST_POSITION = new TokenListPositionComponentProperty();
    public static final ComponentProperty TOKEN_LIST_INLINE = new BooleanComponentProperty("inline", Boolean.FALSE,
            TokenList.class);
    public static final ComponentProperty TOKEN_LIST_SIMPLE = new BooleanComponentProperty("simple", Boolean.FALSE,
            TokenList.class);

    /**
     * The options datasource and options caption use TokenList-specific classes rather than the
     * generic datasource and caption-property classes.
     */
    public static final ComponentProperty TOKEN_LIST_OPTIONS_DATASOURCE = new TokenListOptionsDatasourceComponentProperty();
    public static final ComponentProperty TOKEN_LIST_OPTIONS_CAPTION = new TokenListOptionsCaptionComponentProperty();

    /**
     * The lookup, lookup screen, open type, filter mode and multiselect entries are all dedicated
     * no-argument classes.
     */
    public static final ComponentProperty TOKEN_LIST_LOOKUP = new TokenListLookupComponentProperty();
    public static final ComponentProperty TOKEN_LIST_LOOKUP_SCREEN = new TokenListLookupScreenComponentProperty();
    public static final ComponentProperty TOKEN_LIST_OPEN_TYPE = new TokenListOpenTypeComponentProperty();
    public static final ComponentProperty TOKEN_LIST_FILTER_MODE = new TokenListFilterModeComponentProperty();
    public static final ComponentProperty TOKEN_LIST_MULTISELECT = new TokenListMultiselectComponentProperty();

    /**
     * These two fields alone are computed by calls instead of constructors. The calls run during
     * class initialization, after every field above, so their keys depend on the Project bean
     * present then and stay fixed for the life of the class.
     */
    public static final ComponentProperty TOKEN_LIST_ADD_BUTTON_CAPTION = createTokenListBtnCaptionProperty();
    /**
     * Computed separately from the caption, and each factory looks up the Project bean on its own.
     * Both apply the same test, so the pair agrees on "addButton" or "button" as long as the bean
     * gives the same answer to both calls.
     */
    public static final ComponentProperty TOKEN_LIST_ADD_BUTTON_ICON = createTokenListBtnIconProperty();
    /**
     * The clear-button keys are fixed literals, chosen without the project check used for the add
     * button.
     */
    public static final ComponentProperty TOKEN_LIST_CLEAR_BUTTON_CAPTION =
            new TokenListButtonCaptionComponentProperty("clearButton", "clearButtonCaption");
    /**
     * Fixed like the clear-button caption just above.
     */
    public static final ComponentProperty TOKEN_LIST_CLEAR_BUTTON_ICON =
            new TokenListButtonIconComponentProperty("clearButton", "clearButtonIcon");

    /* ProgressBar */
    public static final ComponentProperty PROGRESS_BAR_INDETERMINATE = new BooleanComponentProperty("indeterminate",
            Boolean.FALSE, ProgressBar.class);

    /* scrollBox */
    public static final ComponentProperty SCROLL_BOX_SCROLL_BARS = new ScrollBarsComponentProperty();

    /* searchPickerField */
    public static final ComponentProperty SEARCH_FIELD_MIN_SEARCH_STRING_LENGTH = new IntegerComponentProperty(
            "minSearchStringLength", 0, SearchPickerField.class);

    /** TwinColumn */
    public static final ComponentProperty TWIN_COLUMN_OPTIONS_DATASOURCE = new DatasourceComponentProperty(
            "optionsDatasource", null, TwinColumn.class);
    /**
     * Follows the same options-datasource and caption-property pattern as LookupField and
     * OptionsGroup, with TwinColumn.class.
     */
    public static final ComponentProperty TWIN_COLUMN_CAPTION_PROPERTY = new CaptionPropertyComponentProperty(TwinColumn.class);
    /**
     * Passes Boolean.FALSE.
     */
    public static final ComponentProperty TWIN_COLUMN_ADDALL_BTN_ENABLED = new BooleanComponentProperty(
            "addAllBtnEnabled", Boolean.FALSE, TwinColumn.class);
    /**
     * "rows" and "columns" here pass 0, while TEXT_AREA_ROWS passes 5 and GRID_ROWS passes null.
     */
    public static final ComponentProperty TWIN_COLUMN_ROWS = new IntegerComponentProperty(
            "rows", 0, TwinColumn.class);
    public static final ComponentProperty TWIN_COLUMN_COLUMNS = new IntegerComponentProperty(
            "columns", 0, TwinColumn.class);
    /**
     * The left and right column captions are localizable strings with null values.
     */
    public static final ComponentProperty TWIN_COLUMN_LEFT_CAPTION = new LocalizableStringComponentProperty(
            "leftColumnCaption", null, TwinColumn.class);
    public static final ComponentProperty TWIN_COLUMN_RIGHT_CAPTION = new LocalizableStringComponentProperty(
            "rightColumnCaption", null, TwinColumn.class);

    /* HTMLBox */
    public static final ComponentProperty HTML_BOX_TEMPLATE = new TemplateComponentProperty();

    /* ColorPicker */
    public static final ComponentProperty COLOR_POPUP_CAPTION = new LocalizableStringComponentProperty("popupCaption",
            "Colors", ColorPicker.class);
    /**
     * COLOR_POPUP_CAPTION just above is the only LocalizableStringComponentProperty in this file
     * given a non-null literal, "Colors". This entry and the other ColorPicker captions pass null.
     */
    public static final ComponentProperty COLOR_CONFIRM_BUTTON_CAPTION = new LocalizableStringComponentProperty(
            "confirmButtonCaption", null, ColorPicker.class);
    public static final ComponentProperty COLOR_CANCEL_BUTTON_CAPTION = new LocalizableStringComponentProperty(
            "cancelButtonCaption", null, ColorPicker.class);
    public static final ComponentProperty COLOR_SWATCHES_TAB_CAPTION = new LocalizableStringComponentProperty(
            "swatchesTabCaption", null, ColorPicker.class);
    public static final ComponentProperty COLOR_LOOKUP_ALL_CAPTION = new LocalizableStringComponentProperty(
            "lookupAllCaption", null, ColorPicker.class);
    /**
     * The red, green and blue lookup captions follow the same pattern as "lookupAllCaption".
     */
    public static final ComponentProperty COLOR_LOOKUP_RED_CAPTION = new LocalizableStringComponentProperty(
            "lookupRedCaption", null, ColorPicker.class);
    public static final ComponentProperty COLOR_LOOKUP_GREEN_CAPTION = new LocalizableStringComponentProperty(
            "lookupGreenCaption", null, ColorPicker.class);
    public static final ComponentProperty COLOR_LOOKUP_BLUE_CAPTION = new LocalizableStringComponentProperty(
            "lookupBlueCaption", null, ColorPicker.class);
    /**
     * The three visibility flags for swatches, RGB and HSV all pass true.
     */
    public static final ComponentProperty COLOR_SWATCHES_VISIBLE = new BooleanComponentProperty("swatchesVisible",
            true, ColorPicker.class);
    public static final ComponentProperty COLOR_RGB_VISIBLE = new BooleanComponentProperty("rgbVisible",
            true, ColorPicker.class);
    public static final ComponentProperty COLOR_HSV_VISIBLE = new BooleanComponentProperty("hsvVisible",
            true, ColorPicker.class);

    /* PopupView */
    public static final ComponentProperty POPUP_VIEW_MINIMIZED_VALUE = new LocalizableStringComponentProperty(
            "minimizedValue", null, PopupView.class
    );
    /**
     * The popup view's caption flag passes false, while "hideOnMouseOut" below passes true.
     */
    public static final ComponentProperty POPUP_VIEW_CAPTION_AS_HTML = new BooleanComponentProperty(
            "captionAsHtml", false, PopupView.class);
    public static final ComponentProperty POPUP_VIEW_HIDE_ON_MOUSE_OUT = new BooleanComponentProperty(
            "hideOnMouseOut", true, PopupView.class);



    /**
     * Returns a new instance on every call, but TOKEN_LIST_ADD_BUTTON_CAPTION keeps the one built
     * during class initialization. A later call gives a fresh object based on the Project bean
     * present at that time.
     */
    public static TokenListButtonCaptionComponentProperty createTokenListBtnCaptionProperty() {
        // The Project comes from the application bean lookup instead of a parameter, so the result
        // depends on global state when this runs.
        Project project = AppBeans.getBean(Project.class);
        // The && short-circuits, so getBaseProjectsGroup() is never called on a null project. A
        // null project and a project outside the base group both take the else branch.
        if (project != null && ProjectGroups.isBaseProjectsGroup(project.getBaseProjectsGroup())) {
            // When the project's group passes the ProjectGroups check, the keys are "addButton"
            // and "addButtonCaption".
            return new TokenListButtonCaptionComponentProperty("addButton", "addButtonCaption");
        } else {
            // Otherwise, including when no Project bean is found, the keys are "button" and
            // "buttonCaption".
            return new TokenListButtonCaptionComponentProperty("button", "buttonCaption");
        }
    }
    /**
     * Mirrors the caption factory with the same condition, producing icon keys under the same
     * element name; it also returns a new instance on every call.
     */
    public static TokenListButtonIconComponentProperty createTokenListBtnIconProperty() {
        Project project = AppBeans.getBean(Project.class);
        // Same null-guarded, short-circuit test as the caption factory, so both take the same
        // branch whenever they see the same Project state.
        if (project != null && ProjectGroups.isBaseProjectsGroup(project.getBaseProjectsGroup())) {
            // Base-group case: element "addButton" with key "addButtonIcon".
            return new TokenListButtonIconComponentProperty("addButton", "addButtonIcon");
        } else {
            // Fallback case: element "button" with key "buttonIcon".
            return new TokenListButtonIconComponentProperty("button", "buttonIcon");
        }
    }
}
