/*
 * Keeps a fixed catalogue of designer palette entries, each pairing a component class with a
 * localized category, and fills in their captions and icons lazily before handing them out. A
 * caller gets the project-level service and calls findItems with a filter. That call first loads
 * details into every catalogue entry, then returns the entries that pass the filter, in catalogue
 * order. Captions and icons come from annotations on each component class: an alias annotation
 * redirects to another class, and a display-name annotation can supply a custom caption. The
 * entries are static, so every instance of the store reads and writes the same Item objects.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.ui.EditorPanel;
import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.BrowserFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.BulkEditor;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBoxGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.ColorPicker;
import com.telsaria.studio.ui.sd.layout.gui.impl.CssLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.CurrencyField;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.DateField;
import com.telsaria.studio.ui.sd.layout.gui.impl.DatePicker;
import com.telsaria.studio.ui.sd.layout.gui.impl.Embedded;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileMultiUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.FileUploadField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.FlowBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalGroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.gui.impl.JsComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Label;
import com.telsaria.studio.ui.sd.layout.gui.impl.Link;
import com.telsaria.studio.ui.sd.layout.gui.impl.LinkButton;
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
import com.telsaria.studio.ui.sd.layout.gui.impl.RadioButtonGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities;
import com.telsaria.studio.ui.sd.layout.gui.impl.RichTextArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.SearchPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.SourceCodeEditor;
import com.telsaria.studio.ui.sd.layout.gui.impl.SuggestionField;
import com.telsaria.studio.ui.sd.layout.gui.impl.SuggestionPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TimeField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeDataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.TwinColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.VBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.WindowActionsFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.FunnelChart;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.GanttChart;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.GaugeChart;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.MapViewer;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PieChart;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.RadarChart;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.SerialChart;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.StockChart;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.XYChart;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.FoldersPane;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.FtsField;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.LogoutButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.Menu;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.NewWindowButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.SideMenu;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.TimeZoneIndicator;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.UserIndicator;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.WorkArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timer;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Collection;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Instance;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueCollection;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueInstance;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.CollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.GroupDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.HierarchicalDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.RuntimePropsDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.ValueCollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.ValueGroupDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.ValueHierarchyDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.layouts.AliasComponent;
import com.telsaria.studio.ui.util.UiHelper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.text.StringUtil;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

/**
 * Holds no per-instance fields; all state lives in the static catalogue below, so instances
 * obtained for different projects share the same loaded entries.
 */
public class ItemComponentsStore {

    /**
     * Category names are resolved through the resource bundle once, when the class is initialized,
     * so a change of locale later on does not reach these constants.
     */
    public static final String NO_GUI_CATEGORY = SdResourceBundle.message("ComponentPalette.noGui");
    public static final String DATASOURCE_CATEGORY = SdResourceBundle.message("ComponentPalette.datasource");
    public static final String DATA_CATEGORY = SdResourceBundle.message("ComponentPalette.data");
    public static final String CONTAINERS_CATEGORY = SdResourceBundle.message("ComponentPalette.containers");
    public static final String COMPONENTS_CATEGORY = SdResourceBundle.message("ComponentPalette.components");
    public static final String MAIN_WINDOW_CATEGORY = SdResourceBundle.message("ComponentPalette.mainWindow");
    public static final String CHARTS_CATEGORY = SdResourceBundle.message("ComponentPalette.charts");
    /**
     * Unlike the other categories, this is a fixed literal and is not localized; no entry in the
     * catalogue below uses it.
     */
    public static final String OTHER_CATEGORY = "Other";

    /**
     * Returns the store registered as a service for the given project, looked up through the
     * IntelliJ ServiceManager.
     */
    public static ItemComponentsStore getInstance(Project project){
        return ServiceManager.getService(project, ItemComponentsStore.class);
    }

    /**
     * Takes the category first and the class second, but passes them to the Item constructor in
     * the opposite order (class, then category).
     */
    public static Item ci(String category, Class<? extends Component> clazz) {
        return new Item(clazz, category);
    }

    /**
     * Fixed-size list from Arrays.asList: entries cannot be added or removed, but each Item is
     * mutable and is filled in by loadItemDetails. The listing order is the order findItems
     * returns matches in, and the category comments group entries only for reading; the category
     * argument is what actually places each one.
     */
    private static final List<Item> HARDCODE_ITEMS = Arrays.asList(
            // No Gui
            ci(NO_GUI_CATEGORY, Action.class),
            ci(NO_GUI_CATEGORY, DialogMode.class),
            ci(NO_GUI_CATEGORY, Timer.class),

            // Datasources
            ci(DATASOURCE_CATEGORY, DatasourceComponent.class),
            ci(DATASOURCE_CATEGORY, CollectionDatasourceComponent.class),
            ci(DATASOURCE_CATEGORY, HierarchicalDatasourceComponent.class),
            ci(DATASOURCE_CATEGORY, GroupDatasourceComponent.class),
            ci(DATASOURCE_CATEGORY, ValueCollectionDatasourceComponent.class),
            ci(DATASOURCE_CATEGORY, ValueHierarchyDatasourceComponent.class),
            ci(DATASOURCE_CATEGORY, ValueGroupDatasourceComponent.class),
            ci(DATASOURCE_CATEGORY, RuntimePropsDatasourceComponent.class),

            //Data
            ci(DATA_CATEGORY, Instance.class),
            ci(DATA_CATEGORY, Collection.class),
            ci(DATA_CATEGORY, KeyValueCollection.class),
            ci(DATA_CATEGORY, KeyValueInstance.class),

            //Containers
            ci(CONTAINERS_CATEGORY, Accordion.class),
            ci(CONTAINERS_CATEGORY, ButtonsPanel.class),
            ci(CONTAINERS_CATEGORY, FlowBox.class),
            ci(CONTAINERS_CATEGORY, GridLayout.class),
            ci(CONTAINERS_CATEGORY, GroupBox.class),
            ci(CONTAINERS_CATEGORY, HBox.class),
            ci(CONTAINERS_CATEGORY, HorizontalGroupBox.class),
            ci(CONTAINERS_CATEGORY, HorizontalScrollBox.class),
            ci(CONTAINERS_CATEGORY, HorizontalSplitPanel.class),
            ci(CONTAINERS_CATEGORY, IFrame.class),
            ci(CONTAINERS_CATEGORY, Fragment.class),
            ci(CONTAINERS_CATEGORY, RuntimePropertiesFrame.class),
            ci(CONTAINERS_CATEGORY, Tab.class),
            ci(CONTAINERS_CATEGORY, TabSheet.class),
            ci(CONTAINERS_CATEGORY, VBox.class),
            ci(CONTAINERS_CATEGORY, HtmlBox.class),
            ci(CONTAINERS_CATEGORY, CssLayout.class),
            ci(CONTAINERS_CATEGORY, VerticalScrollBox.class),
            ci(CONTAINERS_CATEGORY, VerticalSplitPanel.class),
            ci(CONTAINERS_CATEGORY, WindowActionsFrame.class),
            ci(CONTAINERS_CATEGORY, JsComponent.class),

            //Components
            ci(COMPONENTS_CATEGORY, Form.class),
            ci(COMPONENTS_CATEGORY, FormColumn.class),
            ci(COMPONENTS_CATEGORY, RadioButtonGroup.class),
            ci(COMPONENTS_CATEGORY, CheckBoxGroup.class),
            ci(COMPONENTS_CATEGORY, TreeDataGrid.class),
            ci(COMPONENTS_CATEGORY, Button.class),
            ci(COMPONENTS_CATEGORY, Calendar.class),
            ci(COMPONENTS_CATEGORY, CheckBox.class),
            ci(COMPONENTS_CATEGORY, DataGrid.class),
            ci(COMPONENTS_CATEGORY, DateField.class),
            ci(COMPONENTS_CATEGORY, DatePicker.class),
            ci(COMPONENTS_CATEGORY, Embedded.class),
            ci(COMPONENTS_CATEGORY, TimeField.class),
            ci(COMPONENTS_CATEGORY, FieldGroup.class),
            ci(COMPONENTS_CATEGORY, FileMultiUploadField.class),
            ci(COMPONENTS_CATEGORY, FileUploadField.class),
            ci(COMPONENTS_CATEGORY, Filter.class),
            ci(COMPONENTS_CATEGORY, Link.class),
            ci(COMPONENTS_CATEGORY, GroupTable.class),
            ci(COMPONENTS_CATEGORY, Label.class),
            ci(COMPONENTS_CATEGORY, ColorPicker.class),
            ci(COMPONENTS_CATEGORY, PopupView.class),
            ci(COMPONENTS_CATEGORY, LinkButton.class),
            ci(COMPONENTS_CATEGORY, LookupField.class),
            ci(COMPONENTS_CATEGORY, OptionsList.class),
            ci(COMPONENTS_CATEGORY, LookupPickerField.class),
            ci(COMPONENTS_CATEGORY, MaskedField.class),
            ci(COMPONENTS_CATEGORY, OptionsGroup.class),
            ci(COMPONENTS_CATEGORY, PasswordField.class),
            ci(COMPONENTS_CATEGORY, PickerField.class),
            ci(COMPONENTS_CATEGORY, SuggestionField.class),
            ci(COMPONENTS_CATEGORY, SuggestionPickerField.class),
            ci(COMPONENTS_CATEGORY, PopupButton.class),
            ci(COMPONENTS_CATEGORY, ProgressBar.class),
            ci(COMPONENTS_CATEGORY, RichTextArea.class),
            ci(COMPONENTS_CATEGORY, SearchPickerField.class),
            ci(COMPONENTS_CATEGORY, SourceCodeEditor.class),
            ci(COMPONENTS_CATEGORY, Table.class),
            ci(COMPONENTS_CATEGORY, TextArea.class),
            ci(COMPONENTS_CATEGORY, TextField.class),
            ci(COMPONENTS_CATEGORY, TokenList.class),
            ci(COMPONENTS_CATEGORY, Tree.class),
            ci(COMPONENTS_CATEGORY, TreeTable.class),
            ci(COMPONENTS_CATEGORY, TwinColumn.class),
            ci(COMPONENTS_CATEGORY, BulkEditor.class),
            ci(COMPONENTS_CATEGORY, RelatedEntities.class),
            ci(COMPONENTS_CATEGORY, Image.class),
            ci(COMPONENTS_CATEGORY, BrowserFrame.class),
            ci(COMPONENTS_CATEGORY, CurrencyField.class),
            ci(COMPONENTS_CATEGORY, FormField.class),

            // Main Window
            ci(MAIN_WINDOW_CATEGORY, FtsField.class),
            ci(MAIN_WINDOW_CATEGORY, Menu.class),
            ci(MAIN_WINDOW_CATEGORY, SideMenu.class),
            ci(MAIN_WINDOW_CATEGORY, UserIndicator.class),
            ci(MAIN_WINDOW_CATEGORY, TimeZoneIndicator.class),
            ci(MAIN_WINDOW_CATEGORY, NewWindowButton.class),
            ci(MAIN_WINDOW_CATEGORY, LogoutButton.class),
            ci(MAIN_WINDOW_CATEGORY, FoldersPane.class),
            ci(MAIN_WINDOW_CATEGORY, WorkArea.class),

            //Charts and Maps
            ci(CHARTS_CATEGORY, MapViewer.class),
            ci(CHARTS_CATEGORY, XYChart.class),
            ci(CHARTS_CATEGORY, PieChart.class),
            ci(CHARTS_CATEGORY, StockChart.class),
            ci(CHARTS_CATEGORY, GaugeChart.class),
            ci(CHARTS_CATEGORY, FunnelChart.class),
            ci(CHARTS_CATEGORY, RadarChart.class),
            ci(CHARTS_CATEGORY, SerialChart.class),
            ci(CHARTS_CATEGORY, GanttChart.class),
            ci(CHARTS_CATEGORY, PivotTable.class)
    );

    /**
     * Returns a new list holding the catalogue entries that pass the predicate, in catalogue
     * order; it is never null and is empty when nothing matches. The classLoader argument is a
     * LocCaptionProvider, stored on each item as its caption provider.
     */
    public List<Item> findItems(Predicate<Item> predicate, LocCaptionProvider classLoader, Module module, boolean forceRefresh) {
        // Details are loaded for every entry, not only for the matches, and this pass runs before
        // filtering so the predicate can test caption, icon or module. Swapping these two steps
        // would give the predicate entries that have not been filled in yet on the first call.
        StreamEx.of(HARDCODE_ITEMS).forEach(item -> loadItemDetails(item, classLoader, module, forceRefresh));
        // Filters the same shared Item objects the loop just updated, so the returned list holds
        // references to catalogue entries rather than copies.
        return StreamEx.of(HARDCODE_ITEMS).filter(predicate).toList();
    }

    /**
     * Fills caption, icon, module and caption provider on one entry in place. Because entries are
     * static, whichever call loads an entry first sets its module and provider for every later
     * caller until a forced refresh.
     */
    private void loadItemDetails(Item item, LocCaptionProvider classLoader, Module module, boolean forceRefresh) {
        // A non-empty caption marks the entry as already loaded. Without forceRefresh, a later
        // call with a different module or provider returns here and leaves the earlier values in
        // place. An entry whose computed caption is empty would be reloaded on every call.
        if (!forceRefresh && StringUtil.isNotEmpty(item.getCaption())) {
            return;
        }
        // Unchecked cast; it holds because ci only accepts classes extending Vaadin's Component
        // and every catalogue entry is built through ci.
        Class<? extends Component> clazz = (Class<? extends Component>) item.getClazz();
        // Caption and icon are computed by separate methods that check the annotations in
        // different orders, so the two can come from different classes (see getItemCaption).
        item.setCaption(getItemCaption(clazz));
        item.setIcon(getItemIcon(clazz));
        item.setModule(module);
        item.setLocCaptionProvider(classLoader);
    }

    /**
     * Picks the class whose icon to show, builds a resource path from that class's canonical name,
     * and falls back to a generic folder icon when no image is found.
     */
    private Icon getItemIcon(Class<?> clazz) {
        // An alias annotation swaps in the target class, so the alias and its target share one
        // icon file. This happens even when the class also carries the VaadinComponent annotation.
        if (clazz.isAnnotationPresent(AliasComponent.class)) {
            clazz = clazz.getAnnotation(AliasComponent.class).value();
        }

        // For a class with canonical name a.b.Button the path is
        // /com/telsaria/studio/ui/sd/layout/icons/hierarchy/a.b.Button.png. The lookup runs
        // relative to EditorPanel, so the image must be a resource that class can load. A nested
        // class's canonical name uses a dot before the inner name, and that dot goes into the file
        // name.
        Icon icon = IconLoader.findIcon(String.format("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/%s.png", clazz.getCanonicalName()), EditorPanel.class, false, false);
        // A missing image is not an error; the entry simply gets the folder icon.
        if (icon == null) {
            return AllIcons.Nodes.Folder;
        }
        return icon;
    }

    /**
     * Checks in a fixed order and returns at the first match: VaadinComponent, then alias, then
     * the IFrame special case, then DisplayName, and finally the plain simple name.
     */
    private String getItemCaption(Class<?> clazz) {
        // The VaadinComponent check comes before the alias check, unlike in getItemIcon. A class
        // carrying both annotations therefore gets its own simple name as caption but its alias
        // target's icon. For example, a class Foo annotated with both and aliasing Bar is
        // captioned "Foo" and looks for Bar's icon file.
        if (clazz.isAnnotationPresent(VaadinComponent.class))
            return clazz.getSimpleName();
        else if (clazz.isAnnotationPresent(AliasComponent.class))
            return clazz.getAnnotation(AliasComponent.class).value().getSimpleName();
        else if (clazz == IFrame.class)
            return UiHelper.getIFrameName(true);
        else {
            // Reached only when neither annotation is present and the class is not IFrame, so the
            // IFrame name from UiHelper takes priority over any DisplayName on IFrame.
            DisplayName annotation = clazz.getAnnotation(DisplayName.class);
            // The annotation's value becomes the caption only when useValueAsCaption is set.
            // Otherwise, or when the annotation is absent, the caption falls back to the simple
            // name, e.g. "TextField" for the TextField entry.
            if (annotation != null && annotation.useValueAsCaption()) {
                return annotation.value();
            } else
                return clazz.getSimpleName();
        }
    }
}
