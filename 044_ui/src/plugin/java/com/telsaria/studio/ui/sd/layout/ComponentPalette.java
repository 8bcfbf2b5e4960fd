/*
 * Builds the screen designer's component palette: a header row holding a detach toggle and a
 * search field, above a scrolling panel of eight group boxes that list component icons by
 * category. Typing in the search field calls searchComponents. It turns the text into a
 * case-insensitive regex, matches it against each candidate class's alias-resolved simple name,
 * and hands the matching icons to each group box's search method. Which classes are candidates
 * depends on the screen type, on whether the project's platform is 7.0 or later, and on the
 * main-window and chart flags. Icons are created lazily and cached by canonical class name, so
 * each class keeps one ComponentIcon for the palette's lifetime.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.model.ScreenType;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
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
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.vaadin.event.FieldEvents.BlurListener;
import com.vaadin.event.FieldEvents.FocusListener;
import com.vaadin.event.FieldEvents.TextChangeListener;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.ClassResource;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class ComponentPalette extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    /**
     * Key placed in the addon icon URL that getComponentIconImage builds for GenericAddon classes.
     */
    public static final String ADDON_ICON = "com.vaadin.ui.Addon";

    /**
     * Input prompt shown while the search field is empty.
     */
    private static final String SEARCH_PROMPT = "Search...";

    private final SearchField searchField;
    private final StudioButton detachBtn;

    /**
     * Read only to check the platform version in searchComponents.
     */
    private final Project project;

    //runtime cache of components metadata
    private Map<String, ComponentIcon> classToIconMap = new HashMap<>();

    private List<CustomComponent> customComponents;

    /**
     * Off by default; while false, searchComponents leaves the main window box untouched. The
     * setter does not rerun the search, so a search call is needed afterwards for the change to
     * show.
     */
    private boolean includeMainWindowComponents = false;

    /**
     * Receives detach and attach calls from the detach button; while null, clicks on the button do
     * nothing and the icon does not change.
     */
    private DetachAttachListener detachAttachListener;

    /**
     * One box per category; all are created in the constructor and filled only through
     * searchComponents.
     */
    private ComponentPaletteGroupBox noGuiSearchBox;
    private ComponentPaletteGroupBox datasourceSearchBox;
    private ComponentPaletteGroupBox dataSearchBox;
    private ComponentPaletteGroupBox containersSearchBox;
    private ComponentPaletteGroupBox componentsSearchBox;
    private ComponentPaletteGroupBox chartsSearchBox;
    private ComponentPaletteGroupBox mainWindowSearchBox;
    private ComponentPaletteGroupBox customSearchBox;

    private LocCaptionProvider locCaptionProvider;

    /**
     * Searched on every screen type.
     */
    private static final Class<? extends Component>[] noGuiClasses = new Class[]{
            Action.class,
            DialogMode.class,
            Timer.class
    };

    /**
     * Searched only on OLD_SCREEN screens; other screen types search dataClasses instead.
     */
    private static final Class<? extends Component>[] datasourceClasses = new Class[]{
            DatasourceComponent.class,
            CollectionDatasourceComponent.class,
            HierarchicalDatasourceComponent.class,
            GroupDatasourceComponent.class,
            ValueCollectionDatasourceComponent.class,
            ValueHierarchyDatasourceComponent.class,
            ValueGroupDatasourceComponent.class,
            RuntimePropsDatasourceComponent.class
    };

    /**
     * Searched on every screen type except OLD_SCREEN.
     */
    private static final Class<? extends Component>[] dataClasses = new Class[]{
            Instance.class,
            Collection.class,
            KeyValueCollection.class,
            KeyValueInstance.class
    };

    /**
     * On screens other than OLD_SCREEN, IFrame and RuntimePropertiesFrame are filtered out, and
     * JsComponent is dropped unless the platform is 7.0 or later.
     */
    private static final Class<? extends Component>[] containerClasses = new Class[]{
            Accordion.class,
            ButtonsPanel.class,
            FlowBox.class,
            GridLayout.class,
            GroupBox.class,
            HBox.class,
            HorizontalGroupBox.class,
            HorizontalScrollBox.class,
            HorizontalSplitPanel.class,
            IFrame.class,
            Fragment.class,
            RuntimePropertiesFrame.class,
            Tab.class,
            TabSheet.class,
            VBox.class,
            HtmlBox.class,
            CssLayout.class,
            VerticalScrollBox.class,
            VerticalSplitPanel.class,
            WindowActionsFrame.class,
            JsComponent.class
    };

    /**
     * Joined with componentClasses into the components box on every screen type; RadioButtonGroup,
     * CheckBoxGroup and TreeDataGrid are kept only on platform 7.0 or later, while Form and
     * FormColumn pass both filters.
     */
    private static final Class<? extends Component>[] newScreenComponents = new Class[] {
            Form.class,
            FormColumn.class,
            RadioButtonGroup.class,
            CheckBoxGroup.class,
            TreeDataGrid.class
    };

    /**
     * FieldGroup, SearchPickerField and BulkEditor are offered only on OLD_SCREEN screens.
     */
    private static final Class<? extends Component>[] componentClasses = new Class[]{
            Button.class,
            Calendar.class,
            CheckBox.class,
            DataGrid.class,
            DateField.class,
            DatePicker.class,
            Embedded.class,
            TimeField.class,
            FieldGroup.class,
            FileMultiUploadField.class,
            FileUploadField.class,
            Filter.class,
            Link.class,
            GroupTable.class,
            Label.class,
            ColorPicker.class,
            PopupView.class,
            LinkButton.class,
            LookupField.class,
            OptionsList.class,
            LookupPickerField.class,
            MaskedField.class,
            OptionsGroup.class,
            PasswordField.class,
            PickerField.class,
            SuggestionField.class,
            SuggestionPickerField.class,
            PopupButton.class,
            ProgressBar.class,
            RichTextArea.class,
            SearchPickerField.class,
            SourceCodeEditor.class,
            Table.class,
            TextArea.class,
            TextField.class,
            TokenList.class,
            Tree.class,
            TreeTable.class,
            TwinColumn.class,
            BulkEditor.class,
            RelatedEntities.class,
            Image.class,
            BrowserFrame.class,
            CurrencyField.class
    };

    /**
     * Copied into a new HashSet on each search, so these icons reach the box in set iteration
     * order, not in the order written here.
     */
    private static final Set<Class<?>> mainWindowComponentClasses = Sets.newHashSet(
            FtsField.class,
            Menu.class,
            SideMenu.class,
            UserIndicator.class,
            TimeZoneIndicator.class,
            NewWindowButton.class,
            LogoutButton.class,
            FoldersPane.class,
            WorkArea.class
    );

    /**
     * Searched only when includeChartComponents is true; as with the main window set, icons arrive
     * in HashSet iteration order.
     */
    private static final Set<Class<?>> chartComponentClasses = Sets.newHashSet(
            MapViewer.class,
            XYChart.class,
            PieChart.class,
            StockChart.class,
            FunnelChart.class,
            GaugeChart.class,
            RadarChart.class,
            SerialChart.class,
            GanttChart.class,
            PivotTable.class
    );

    /**
     * Source of the project, screen, app and editor tools used by the icon, caption and search
     * code.
     */
    private ScreenLayoutDesigner designer;
    /**
     * False unless set; while false, searchComponents skips the charts box, and the setter does
     * not rerun the search.
     */
    private boolean includeChartComponents;

    public void setIncludeMainWindowComponents(boolean includeMainWindowComponents) {
        this.includeMainWindowComponents = includeMainWindowComponents;
    }

    public void setIncludeChartComponents(boolean includeChartComponents) {
        this.includeChartComponents = includeChartComponents;
    }

    public void setDetachAttachListener(DetachAttachListener detachAttachListener) {
        this.detachAttachListener = detachAttachListener;
    }

    /**
     * Refreshes every box in three steps. A blank query first searches with an empty string, which
     * fills each box with every candidate. Then hideComponents is called on each box. Then a
     * non-blank query is searched so the current filter is applied last. With blank text the final
     * step is therefore hideComponents; with text it is the filtered search.
     */
    public void initSearchComponents() {
        if (searchField == null || StringUtils.isBlank(searchField.getValue())) {
            searchComponents("");
        }
        noGuiSearchBox.hideComponents();
        datasourceSearchBox.hideComponents();
        dataSearchBox.hideComponents();
        containersSearchBox.hideComponents();
        componentsSearchBox.hideComponents();
        chartsSearchBox.hideComponents();
        mainWindowSearchBox.hideComponents();
        customSearchBox.hideComponents();
        if (searchField != null && StringUtils.isNotBlank(searchField.getValue())) {
            searchComponents(searchField.getValue());
        }
    }

    /**
     * Builds the header row, the eight boxes and the scroll panel, and then the caption provider.
     * The provider must exist before any icon is created, because getComponentIcon passes it to
     * each new ComponentIcon.
     */
    public ComponentPalette(ScreenLayoutDesigner designer, List<CustomComponent> customComponents) {
        this.designer = designer;
        this.customComponents = customComponents;
        this.project = designer.getProject();

        setStyleName("v-component-palette");

        // The header spans the full width; the search field's expand ratio of 1 later gives it
        // whatever width the button leaves.
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("100%");
        addComponent(layout);

        detachBtn = new StudioButton();
        detachBtn.addStyleName("borderless");
        detachBtn.setIcon(StudioMoon.ENLARGE2);
        detachBtn.addStyleName("detach-btn");
        // A tab index of -1 keeps the button out of the keyboard tab order.
        detachBtn.setTabIndex(-1);
        detachBtn.setDescription(SdResourceBundle.message("ComponentPalette.maximize"));
        detachBtn.addClickListener(new ClickListener() {
            @Override
            public void buttonClick(ClickEvent event) {
                if (detachAttachListener == null) {
                    return;
                }

                // The current icon doubles as the toggle state, compared by reference to the
                // StudioMoon constants. ENLARGE2 means attached, so a click detaches and switches
                // to SHRINK2 with the minimize tooltip. Any other icon attaches and restores
                // ENLARGE2 with the maximize tooltip.
                if (detachBtn.getIcon() == StudioMoon.ENLARGE2) {
                    detachAttachListener.detach();

                    detachBtn.setIcon(StudioMoon.SHRINK2);
                    detachBtn.setDescription(SdResourceBundle.message("ComponentPalette.minimize"));
                } else {
                    detachAttachListener.attach();

                    detachBtn.setIcon(StudioMoon.ENLARGE2);
                    detachBtn.setDescription(SdResourceBundle.message("ComponentPalette.maximize"));
                }
            }
        });
        layout.addComponent(detachBtn);

        searchField = new SearchField(this);
        DebugIdHelper.setDebugId(searchField, "LAYOUT_PANEL_SEARCH_FIELD");
        layout.addComponent(searchField);
        layout.setExpandRatio(searchField, 1f);

        // All boxes share this designer and palette and receive null as their last argument.
        noGuiSearchBox = new ComponentPaletteGroupBox(SdResourceBundle.message("ComponentPalette.noGui"), designer, this, null);
        datasourceSearchBox = new ComponentPaletteGroupBox(SdResourceBundle.message("ComponentPalette.datasource"), designer, this, null);
        dataSearchBox = new ComponentPaletteGroupBox(SdResourceBundle.message("ComponentPalette.data"), designer, this, null);
        containersSearchBox = new ComponentPaletteGroupBox(SdResourceBundle.message("ComponentPalette.containers"), designer, this, null);
        componentsSearchBox = new ComponentPaletteGroupBox(SdResourceBundle.message("ComponentPalette.components"), designer, this, null);
        chartsSearchBox = new ComponentPaletteGroupBox(SdResourceBundle.message("ComponentPalette.charts"), designer, this, null);
        mainWindowSearchBox = new ComponentPaletteGroupBox(SdResourceBundle.message("ComponentPalette.mainWindow"), designer, this, null);
        customSearchBox = new ComponentPaletteGroupBox(SdResourceBundle.message("ComponentPalette.customs"), designer, this, null);

        // The display order here differs from the search order in searchComponents; reordering
        // these lines only moves boxes on screen.
        StudioPanel panel = new StudioPanel();
        panel.setSizeFull();
        panel.addComponent(containersSearchBox);
        panel.addComponent(componentsSearchBox);
        panel.addComponent(mainWindowSearchBox);
        panel.addComponent(chartsSearchBox);
        panel.addComponent(customSearchBox);
        panel.addComponent(datasourceSearchBox);
        panel.addComponent(dataSearchBox);
        panel.addComponent(noGuiSearchBox);

        addComponent(panel);
        // An expand ratio of 1 lets the panel take the palette's remaining height below the
        // header.
        setExpandRatio(panel, 1f);

        // Captions for icons come from the designer's screen; the callback marks the given
        // component as active in the designer's editor tools.
        this.locCaptionProvider = new LocCaptionProvider(designer.getScreen(),
                component -> designer.getEditorTools().setActiveComponent(component));
    }


    public com.vaadin.ui.Button getDetachBtn() {
        return detachBtn;
    }

    /**
     * Resolves the palette image for a class. An AliasComponent annotation redirects to its target
     * class, so an alias shares its target's image. A GenericAddon target gets an external PNG URL
     * built from the current page location followed by resource-icon-, ADDON_ICON and -palette.
     * Every other class gets a classpath PNG.
     */
    protected Resource getComponentIconImage(Class<?> c) {
        Class<?> originComponent = c.isAnnotationPresent(AliasComponent.class) ? c.getAnnotation(AliasComponent.class).value() : c;

        MainUi app = designer.getApp();

        if (originComponent == GenericAddon.class) {
            return new ExternalResource(app.getPage().getLocation() + "resource-icon-" + ADDON_ICON + "-palette", "image/png");
        }

        String addonComponentIcon = null;
        if (addonComponentIcon != null) {
            return new ClassResource("/com/telsaria/studio/ui/sd/layout/icons/palette/com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent.png");
        } else {
            // The icon file is named by the canonical class name. For example, Button maps to
            // "/com/telsaria/studio/ui/sd/layout/icons/palette/com.telsaria.studio.ui.sd.layout.gui.impl.Button.png".
            return new ClassResource(String.format("/com/telsaria/studio/ui/sd/layout/icons/palette/%s.png", originComponent.getCanonicalName()));
        }
    }

    /**
     * Returns the cached icon for a class, or creates and stores one. The key is the canonical
     * name of c itself, not of its alias target, so an alias and its target get separate icons
     * that share one image. The module is read from the screen only when the icon is first
     * created; later calls reuse that icon.
     */
    protected ComponentIcon getComponentIcon(Class<?> c) {
        ComponentIcon icon = classToIconMap.get(c.getCanonicalName());
        if (icon == null) {
            Module module = designer.getScreen().getModule();
            icon = new ComponentIcon(c, getComponentIconImage(c), locCaptionProvider, module);
            classToIconMap.put(c.getCanonicalName(), icon);
        }
        return icon;
    }

    /**
     * Name used for search matching: the simple name, or the alias target's simple name when the
     * class carries AliasComponent. So a search for the target's name also finds the alias.
     */
    public String getComponentName(Class<?> c) {
        String simpleName = c.getSimpleName();

        if (c.isAnnotationPresent(AliasComponent.class)) {
            simpleName = c.getAnnotation(AliasComponent.class).value().getSimpleName();
        }

        return simpleName;
    }

    /**
     * Returns the text after the last dot. Example: "a.b.Button" gives "Button", and a name with
     * no dot comes back unchanged. Because split drops trailing empty strings, "a.b." gives "b". A
     * string of only dots yields an empty array and an index exception.
     */
    public String getComponentName(String className) {
        String[] tokens = className.split("[.]");
        return tokens[tokens.length - 1];
    }

    /**
     * Keeps the classes whose alias-resolved name fully matches the pattern, in the collection's
     * iteration order. The list is passed to the box even when it is empty, so a box with no
     * matches is still searched.
     */
    private void searchComponentPaletteGroupBox(Pattern pattern, ComponentPaletteGroupBox paletteBox,
                                                java.util.Collection<Class<?>> componentClasses) {
        List<ComponentIcon> variableComponentIcons = new ArrayList<>();
        for (Class c : componentClasses) {
            if (pattern.matcher(getComponentName(c)).matches()) {
                variableComponentIcons.add(getComponentIcon(c));
            }
        }

        paletteBox.search(variableComponentIcons);
    }

    public void searchComponents(String query) {
        // Each * in the query becomes .* and the result is wrapped in .*, so the query may match
        // anywhere in the name. Example: "t*field" becomes .*t.*field.*, which matches TextField
        // and DateField regardless of case. An empty query becomes .*.* and matches every name.
        // Other regex characters are not escaped and keep their regex meaning.
        String searchQuery = ".*" + query.replace("*", ".*") + ".*";

        Pattern pattern;
        // A query such as "(" gives .*(.*, which fails to compile. The method then returns before
        // touching any box, so the boxes keep their previous results.
        try {
            pattern = Pattern.compile(searchQuery, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (Exception e) {
            // invalid pattern syntax, leave the palette unchanged
            return;
        }

        // Computed once per search and used by the JsComponent filter and the 7.0-only component
        // filter below.
        boolean platform_7_0_plus = PlatformVersion.platform_7_0_plus(project);

        ScreenType screenType = designer.getScreen().getType();

        searchComponentPaletteGroupBox(pattern, noGuiSearchBox, Arrays.asList(noGuiClasses));

        // Only one of the datasource and data boxes is searched per call; the other gets no new
        // list this time.
        if (screenType == ScreenType.OLD_SCREEN) {
            searchComponentPaletteGroupBox(pattern, datasourceSearchBox,
                    Arrays.stream(datasourceClasses).collect(Collectors.toList()));

        } else {
            searchComponentPaletteGroupBox(pattern, dataSearchBox, Arrays.asList(dataClasses));
        }

        searchComponentPaletteGroupBox(pattern, containersSearchBox,
                Arrays.stream(containerClasses)
                        .filter(c ->
                                 screenType == ScreenType.OLD_SCREEN ||
                                 (c != RuntimePropertiesFrame.class
                                        && c != IFrame.class))
                        .filter(c -> c != JsComponent.class || platform_7_0_plus)
                        .collect(Collectors.toList()));

        // The two filters apply in turn: the screen-type rule first, then the platform rule.
        // Example: on a screen other than OLD_SCREEN with a platform below 7.0, both FieldGroup
        // and TreeDataGrid are dropped; on OLD_SCREEN with 7.0 or later, both stay.
        searchComponentPaletteGroupBox(pattern, componentsSearchBox,
                Stream.concat(Arrays.stream(componentClasses), Arrays.stream(newScreenComponents))
                        .filter(c -> screenType == ScreenType.OLD_SCREEN || (c != FieldGroup.class && c != SearchPickerField.class && c != BulkEditor.class))
                        .filter(c -> (c != RadioButtonGroup.class && c != CheckBoxGroup.class && c != TreeDataGrid.class)
                                || platform_7_0_plus)
                        .collect(Collectors.toList()));

        // When the flag is false this box is not searched here, so it keeps whatever an earlier
        // search gave it.
        if (includeMainWindowComponents) {
            searchComponentPaletteGroupBox(pattern, mainWindowSearchBox, new HashSet<>(mainWindowComponentClasses));
        }

        if (includeChartComponents) {
            searchComponentPaletteGroupBox(pattern, chartsSearchBox, new HashSet<>(chartComponentClasses));
        }

        List<ComponentIcon> variableCustomComponents = new ArrayList<>();  // custom components to show on palette
        customSearchBox.search(variableCustomComponents);
    }

    /**
     * Implemented by the palette's owner; detach is called while the button shows ENLARGE2, and
     * attach is called otherwise.
     */
    public interface DetachAttachListener {
        void detach();

        void attach();
    }

    /**
     * Text field that drives the palette search. The focused flag records whether the user is in
     * the field, and changeVariables consults it to decide which client updates to apply.
     */
    private static class SearchField extends com.vaadin.ui.TextField {

        private static final long serialVersionUID = 1L;

        private ComponentPalette palette;
        private boolean focused;

        public SearchField(ComponentPalette palette) {
            this.palette = palette;
            // Immediate mode sends value changes to the server without waiting for another event.
            setImmediate(true);
            setInputPrompt(SEARCH_PROMPT);
            setIcon(FontAwesome.TIMES);
            // Each listener lambda is cast to an intersection with Serializable so the lambda
            // object itself is serializable.
            addFocusListener((FocusListener & Serializable) focusEvent -> {
                focused = true;
            });
            // Every text change reruns the search with the new text. Whitespace-only text such as
            // two spaces becomes .*  .*, which matches no Java class name, and the icon stays
            // TIMES. Any non-whitespace character switches the icon to TRASH_O.
            addTextChangeListener((TextChangeListener & Serializable) textChangeEvent -> {
                focused = true;
                palette.searchComponents(textChangeEvent.getText());

                if (!textChangeEvent.getText().isEmpty() && StringUtils.isNotBlank(textChangeEvent.getText())) {
                    setIcon(FontAwesome.TRASH_O);
                } else {
                    setIcon(FontAwesome.TIMES);
                }
            });
            // On leaving the field with empty text, the search resets to show every candidate and
            // the icon returns to TIMES; non-empty text keeps its filter.
            addBlurListener((BlurListener & Serializable) blurEvent -> {
                focused = false;

                if (getValue() == null || getValue().isEmpty()) {
                    palette.searchComponents("");
                    setIcon(FontAwesome.TIMES);
                }
            });
            // Escape clears the field only when it has text, and then resets the search
            // and the icon.
            addShortcutListener(new ShortcutListener("", ShortcutAction.KeyCode.ESCAPE, new int[0]) {
                @Override
                public void handleAction(Object sender, Object target) {
                    if (SearchField.this.getValue() != null && !SearchField.this.getValue().isEmpty()) {
                        SearchField.this.setValue("");
                        palette.searchComponents("");
                        SearchField.this.setIcon(FontAwesome.TIMES);
                    }
                }
            });

            setIcon(FontAwesome.TIMES);
        }

        /**
         * For updates from this field itself, the base handling runs only when all of the
         * following hold: the field is not focused; no selection other than [] is reported;
         * cancelSearchField is absent or false; and a search key is present. Any other update from
         * this field is dropped. Updates from other sources go straight to the base class.
         */
        @Override
        public void changeVariables(Object source, Map<String, Object> variables) {
            if (source == this) {

                if (!focused && (!variables.containsKey("selection")
                        || variables.get("selection").toString().equals("[]"))
                        &&
                        (!variables.containsKey("cancelSearchField")
                                || variables.get("cancelSearchField").toString().equals("false"))
                        && (variables.containsKey("search"))) {
                    super.changeVariables(source, variables);
                }

                // A cancelSearchField value of true while unfocused clears the text, resets the
                // search and restores the TIMES icon, the same reset the Escape shortcut performs.
                if (!focused && variables.containsKey("cancelSearchField")
                        && variables.get("cancelSearchField").toString().equals("true")) {
                    setValue("");
                    palette.searchComponents("");
                    setIcon(FontAwesome.TIMES);
                }

                // Returning here keeps updates from this field away from the unconditional base
                // call below.
                return;
            }

            super.changeVariables(source, variables);
        }
    }
}
