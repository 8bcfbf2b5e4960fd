/*
 * Builds a searchable palette of designer component icons: a top row holds a detach/attach toggle
 * button and a search field, and a scrolling panel below holds five group boxes for containers,
 * components, charts, main window parts and custom components. Each search turns the field's text
 * into a case-insensitive regex, filters fixed class lists by the project's platform version and
 * by the two include flags, and hands every searched box its list of matching icons. Icons are
 * cached per canonical class name, so repeated searches reuse the same ComponentIcon instances.
 * The constructor runs no search, so the boxes stay empty until initSearchComponents or the field
 * triggers one. The include flags are read at each search, so they must be set before a search for
 * them to matter.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.LocCaptionProvider;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.BrowserFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.BulkEditor;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBox;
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
import com.telsaria.studio.ui.sd.layout.layouts.AliasComponent;
import com.telsaria.studio.ui.sd.layout.shortcuts.EscShortcut;
import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.ClassResource;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import groovy.lang.GroovyClassLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ComponentPalette extends VerticalLayout {
    private static final long serialVersionUID = 1L;

    /**
     * Inserted into the resource URL built for GenericAddon's palette icon.
     */
    public static final String ADDON_ICON = "com.vaadin.ui.Addon";
    /**
     * Shown as the field's input prompt; a text change whose text equals it is treated as an empty
     * search.
     */
    private static final String SEARCH_PROMPT = "Search...";

    private final SearchField searchField;
    private final StudioButton detachBtn;
    /**
     * Keyed by canonical class name; entries are only added, so each class keeps one icon for the
     * palette's lifetime.
     */
    private Map<String, ComponentIcon> classToIconMap = new HashMap<>();
    /**
     * Read on every search and icon lookup; it decides the custom group's contents and which
     * classes get the shared unknown-component image.
     */
    private List<CustomComponent> customComponents;
    /**
     * While false, searchComponents skips the main window box entirely, so that box keeps whatever
     * it showed before.
     */
    private boolean includeMainWindowComponents = false;
    /**
     * When null, clicks on the detach button are ignored and its icon does not toggle.
     */
    private DetachAttachListener detachAttachListener;

    private ComponentPaletteGroupBox containersSearchBox;
    private ComponentPaletteGroupBox componentsSearchBox;
    private ComponentPaletteGroupBox chartsSearchBox;
    private ComponentPaletteGroupBox mainWindowSearchBox;
    private ComponentPaletteGroupBox customSearchBox;

    /**
     * Created at the end of the constructor from the designer's screen, and passed to each new
     * ComponentIcon.
     */
    private LocCaptionProvider locCaptionProvider;

    public void setIncludeMainWindowComponents(boolean includeMainWindowComponents) {
        this.includeMainWindowComponents = includeMainWindowComponents;
    }

    public void setDetachAttachListener(DetachAttachListener detachAttachListener) {
        this.detachAttachListener = detachAttachListener;
    }

    /**
     * With blank text, this first runs a match-everything search so every box is filled, and then
     * hides each box's components. With non-blank text, the boxes are hidden first and then
     * searched again with the current text, so only the matches are shown.
     */
    public void initSearchComponents() {
        if (searchField == null || StringUtils.isBlank(searchField.getValue())) {
            searchComponents("");
        }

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
     * detach() is called when the button shows the enlarge icon, and attach() is called when it
     * shows the shrink icon.
     */
    public interface DetachAttachListener {
        void detach();
        void attach();
    }

    /**
     * The array order becomes the order of icons handed to the containers box, because the
     * filtered stream is collected into a List. Accordion is listed only on platform 6.1 or later.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Component>[] containerClasses = new Class[] {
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
            RuntimePropertiesFrame.class,
            Tab.class,
            TabSheet.class,
            VBox.class,
            HtmlBox.class,
            CssLayout.class,
            VerticalScrollBox.class,
            VerticalSplitPanel.class,
            WindowActionsFrame.class,
    };

    /**
     * Order is kept in the result list as for containers. The version gates for several of these
     * classes live in searchComponents.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Component>[] componentClasses = new Class[] {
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
     * This is a HashSet, so the icon order in the main window box follows hash iteration and not
     * the order written here.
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
     * This is also a HashSet, so chart icons appear in hash order. GanttChart and PivotTable are
     * version-gated in searchComponents.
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
     * Source of the App, through which the Project, the page location and the plugin repository
     * are reached during searches and icon building.
     */
    private ScreenLayoutDesigner designer;
    /**
     * Defaults to false; while false, the charts box is never searched.
     */
    private boolean includeChartComponents;

    public void setIncludeChartComponents(boolean includeChartComponents) {
        this.includeChartComponents = includeChartComponents;
    }

    /**
     * An inner, non-static class, so its listeners call the enclosing palette's searchComponents
     * directly.
     */
    public class SearchField extends com.vaadin.ui.TextField {
        private FieldEvents.TextChangeListener changeListener = new FieldEvents.TextChangeListener() {
            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                // Text change events fire while the user types, so the palette filters live
                // without waiting for the value to be committed.
                if (event.getText().equals(SEARCH_PROMPT))
                    searchComponents("");
                else
                    searchComponents(event.getText());
            }
        };

        private Property.ValueChangeListener valueListener = new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                // Reruns the search when the committed value changes, so setting the value in code
                // also refreshes the palette.
                String value = event.getProperty().getValue().toString();
                searchComponents(value);
            }
        };

        /**
         * Immediate mode sends value changes to the server right away. Both listeners are
         * registered, so one edit can trigger two searches with the same text.
         */
        public SearchField() {
            setInputPrompt(SEARCH_PROMPT);
            setIcon(FontAwesome.SEARCH);
            addStyleName("inline-icon");
            setImmediate(true);
            addTextChangeListener(changeListener);
            addValueChangeListener(valueListener);
            addShortcutListener(new EscShortcut(this));
            setWidth("100%");
        }
    }

    /**
     * Builds the component tree and the five empty group boxes. The caption provider is created
     * last, and icon creation depends on it, which is safe only because no search runs inside the
     * constructor.
     */
    public ComponentPalette(ScreenLayoutDesigner designer, App app,
                            List<CustomComponent> customComponents, EventEngine eventEngine) {
        this.designer = designer;
        this.customComponents = customComponents;

        setStyleName("v-component-palette");

        // Also captured by the click listener, so the tooltip text can be swapped on each toggle.
        Messages messages = app.getMessages();

        HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setWidth("100%");
        addComponent(topLayout);

        detachBtn = new StudioButton();
        detachBtn.addStyleName("borderless");
        detachBtn.setIcon(StudioMoon.ENLARGE2);
        detachBtn.addStyleName("detach-btn");
        // A tab index of -1 removes the button from keyboard tab order, so Tab moves straight to
        // the search field.
        detachBtn.setTabIndex(-1);
        detachBtn.setDescription(messages.get("ComponentPalette.maximize"));
        // The intersection cast makes the lambda Serializable, as Vaadin needs listeners stored in
        // a serializable session.
        detachBtn.addClickListener((com.vaadin.ui.Button.ClickListener & Serializable) event -> {
            if (detachAttachListener == null) {
                return;
            }
            // Attached or detached state is tracked only by the icon's identity. ENLARGE2 means
            // attached, so the click detaches and then shows SHRINK2 with the minimize tooltip.
            if (detachBtn.getIcon() == StudioMoon.ENLARGE2) {
                detachAttachListener.detach();
                detachBtn.setIcon(StudioMoon.SHRINK2);
                detachBtn.setDescription(messages.get("ComponentPalette.minimize"));
            } else {
                detachAttachListener.attach();
                detachBtn.setIcon(StudioMoon.ENLARGE2);
                detachBtn.setDescription(messages.get("ComponentPalette.maximize"));
            }
        });
        topLayout.addComponent(detachBtn);

        searchField = new SearchField();
        DebugIdHelper.setDebugId(searchField, "LAYOUT_PANEL_SEARCH_FIELD");
        topLayout.addComponent(searchField);
        // An expand ratio of 1 gives the search field all the width the fixed-size button leaves.
        topLayout.setExpandRatio(searchField, 1);

        // Every box gets the designer, this palette and the event engine; only the caption differs
        // between them.
        containersSearchBox = new ComponentPaletteGroupBox(messages.get("ComponentPalette.containers"), designer, this, eventEngine);
        componentsSearchBox = new ComponentPaletteGroupBox(messages.get("ComponentPalette.components"), designer, this, eventEngine);
        chartsSearchBox = new ComponentPaletteGroupBox(messages.get("ComponentPalette.charts"), designer, this, eventEngine);
        mainWindowSearchBox = new ComponentPaletteGroupBox(messages.get("ComponentPalette.mainWindow"), designer, this, eventEngine);
        customSearchBox = new ComponentPaletteGroupBox(messages.get("ComponentPalette.customs"), designer, this, eventEngine);

        StudioPanel paletteWrap = new StudioPanel();
        paletteWrap.setSizeFull();
        paletteWrap.addComponent(containersSearchBox);
        paletteWrap.addComponent(componentsSearchBox);
        paletteWrap.addComponent(chartsSearchBox);
        paletteWrap.addComponent(mainWindowSearchBox);
        paletteWrap.addComponent(customSearchBox);
        addComponent(paletteWrap);
        // The panel takes all vertical space left below the top row.
        setExpandRatio(paletteWrap, 1f);

        LocMessageLoader locMessageLoader = app.getBean(LocMessageLoader.class);
        this.locCaptionProvider = new LocCaptionProvider(locMessageLoader, designer.getScreen());
    }

    public com.vaadin.ui.Button getDetachBtn() {
        return detachBtn;
    }

    /**
     * An aliased class shows its target's icon. GenericAddon gets a URL built from the page
     * location plus "resource-icon-com.vaadin.ui.Addon-palette". Any class registered as a custom
     * component gets the shared UnknownComponent image. All others use a file named after the
     * canonical name, such as ".../palette/com.telsaria.studio.ui.sd.layout.gui.impl.Button.png".
     */
    protected Resource getComponentIconImage(Class<?> clazz) {
        // The alias is resolved before every check below, so an alias of GenericAddon also gets
        // the addon URL.
        if (clazz.isAnnotationPresent(AliasComponent.class)) {
            clazz = clazz.getAnnotation(AliasComponent.class).value();
        }

        App app = designer.getApp();
        if (clazz == GenericAddon.class) {
            return new ExternalResource(new StringBuilder()
                    .append(app.getPage().getLocation())
                    .append("resource-icon-")
                    .append(ADDON_ICON)
                    .append("-palette")
                    .toString(),
                    "image/png");
        }

        // Matches by canonical name against the custom component list and stops at the first
        // match.
        CustomComponent customComponent = null;
        for (CustomComponent cc : customComponents) {
            if (clazz.getCanonicalName().equals(cc.getComponentClassName())) {
                customComponent = cc;
                break;
            }
        }

        if (customComponent != null) {
            return new ClassResource(
                    "/com/telsaria/studio/ui/sd/layout/icons/palette/com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent.png");
        }

        // For a nested class, the canonical name includes the outer class with dots, and that is
        // the file name looked up.
        return new ClassResource(String.format(
                "/com/telsaria/studio/ui/sd/layout/icons/palette/%s.png", clazz.getCanonicalName()));

    }

    /**
     * Lazily creates and caches the icon. Two classes with the same canonical name, for example
     * from different class loaders, share the first cached icon.
     */
    protected ComponentIcon getComponentIcon(Class<?> clazz) {
        ComponentIcon icon = classToIconMap.get(clazz.getCanonicalName());
        if (icon == null) {
            icon = new ComponentIcon(clazz, getComponentIconImage(clazz), locCaptionProvider);
            classToIconMap.put(clazz.getCanonicalName(), icon);
        }
        return icon;
    }

    /**
     * Searches match this name, so an aliased class is found by its target's simple name; a class
     * aliased to Button matches "butt".
     */
    public String getComponentName(Class<?> c) {
        String name = c.getSimpleName();
        if (c.isAnnotationPresent(AliasComponent.class)) {
            name = c.getAnnotation(AliasComponent.class).value().getSimpleName();
        }
        return name;
    }

    /**
     * Takes the last dot-separated segment: "a.b.MyField" gives "MyField", and a name without dots
     * is returned whole.
     */
    public String getComponentName(String className) {
        String[] parts = className.split("[.]");
        return parts[parts.length - 1];
    }

    /**
     * Uses matches(), so the whole name must fit, which works because the pattern is padded with
     * ".*" on both ends. Result order follows the collection's iteration order.
     */
    private void searchComponentPaletteGroupBox(Pattern pattern,
                                                ComponentPaletteGroupBox groupBox,
                                                Collection<? extends Class<?>> componentClasses) {
        List<ComponentIcon> searchResultSet = new ArrayList<>();
        for (Class c : componentClasses) {
            String name = getComponentName(c);
            if (pattern.matcher(name).matches()) {
                searchResultSet.add(getComponentIcon(c));
            }
        }
        groupBox.search(searchResultSet);
    }

    @SuppressWarnings("unchecked")
    public void searchComponents(String search) {
        // '*' in the search text acts as a wildcard; the text may match anywhere in the name
        search = ".*" + search.replace("*", ".*") + ".*";
        // Example: "tab*e" becomes ".*tab.*e.*", which matches both Table and TabSheet without
        // regard to case.
        Pattern pattern;

        // Other regex characters pass through unchanged. Text such as "(" fails to compile, and
        // the early return then leaves every box showing its previous results.
        try {
            pattern = Pattern.compile(search,
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (Exception e) {
            return;
        }

        // Version flags are computed once per search from the project's base projects group and
        // then reused by all the filters below.
        Project project = designer.getApp().getBean(Project.class);
        boolean platform_6_0_plus = BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup());
        boolean platform_6_1_plus = BaseProjectVersions.platform_6_1_plus(project.getBaseProjectsGroup());
        boolean platform_6_3_plus = BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup());
        boolean platform_6_4_plus = BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup());
        boolean platform_6_5_plus = BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup());
        boolean platform_6_6_plus = BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup());
        boolean platform_6_7_plus = BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup());
        boolean platform_6_8_plus = BaseProjectVersions.platform_6_8_plus(project.getBaseProjectsGroup());

        // Accordion is dropped for projects below 6.1; every other container always passes.
        searchComponentPaletteGroupBox(pattern, containersSearchBox, Arrays.stream(containerClasses)
                .filter(componentClass -> componentClass != Accordion.class || platform_6_1_plus)
                .collect(Collectors.toList()));

        // Each filter drops only its named classes below a version: ColorPicker, PopupView,
        // DatePicker and Calendar need 6.3, DataGrid 6.4, SuggestionPickerField 6.5, Image 6.6,
        // BrowserFrame and CurrencyField 6.7, and SuggestionField 6.8. A 6.5 project therefore
        // sees SuggestionPickerField but not Image.
        searchComponentPaletteGroupBox(pattern, componentsSearchBox, Arrays.stream(componentClasses)
                .filter(componentClass -> (componentClass != ColorPicker.class && componentClass != PopupView.class
                        && componentClass != DatePicker.class && componentClass != Calendar.class) ||
                        platform_6_3_plus)
                .filter(componentClass -> componentClass != DataGrid.class || platform_6_4_plus)
                .filter(componentClass -> componentClass != SuggestionPickerField.class || platform_6_5_plus)
                .filter(componentClass -> componentClass != Image.class || platform_6_6_plus)
                .filter(componentClass -> (componentClass != BrowserFrame.class && componentClass != CurrencyField.class)
                        || platform_6_7_plus)
                .filter(componentClass -> componentClass != SuggestionField.class || platform_6_8_plus)
                .collect(Collectors.toList()));

        // SideMenu needs 6.4; the other main window classes always pass.
        if (includeMainWindowComponents) {
            searchComponentPaletteGroupBox(pattern, mainWindowSearchBox, mainWindowComponentClasses.stream()
                    .filter(componentClass -> componentClass != SideMenu.class || platform_6_4_plus)
                    .collect(Collectors.toSet()));
        }

        // GanttChart needs 6.0 and PivotTable needs 6.4.
        if (includeChartComponents) {
            searchComponentPaletteGroupBox(pattern, chartsSearchBox, chartComponentClasses.stream()
                    .filter(aClass -> aClass != GanttChart.class || platform_6_0_plus)
                    .filter(aClass -> aClass != PivotTable.class || platform_6_4_plus)
                    .collect(Collectors.toSet()));
        }

        // Names are taken from the class name strings, so only custom classes that match the
        // pattern get loaded.
        List<ComponentIcon> customComponentIcons = new ArrayList<>();
        for (CustomComponent customComponent : customComponents) {
            String cc = customComponent.getComponentClassName();
            String name = getComponentName(cc);
            if (pattern.matcher(name).matches()) {
                try {
                    // Tries this class's loader first and falls back to the plugin repository's
                    // dynamic Groovy class loader.
                    Class<?> c = Class.forName(cc);
                    customComponentIcons.add(getComponentIcon(c));
                } catch (ClassNotFoundException e) {
                    App app = designer.getApp();
                    PluginsRepository pluginsRepository = app.getBean(PluginsRepository.class);
                    GroovyClassLoader dynamicPluginsClassLoader = pluginsRepository.getDynamicPluginsClassLoader();
                    try {
                        Class<?> c = dynamicPluginsClassLoader.loadClass(cc);
                        customComponentIcons.add(getComponentIcon(c));
                    } catch (ClassNotFoundException e1) {
                        // If neither loader finds the class, the search aborts with an exception
                        // before customSearchBox.search, and the custom box keeps its old
                        // contents.
                        throw new RuntimeException("Error loading class", e);
                    }
                }
            }
        }
        // The custom box is searched on every successful search, in the order of the
        // customComponents list.
        customSearchBox.search(customComponentIcons);
    }
}
