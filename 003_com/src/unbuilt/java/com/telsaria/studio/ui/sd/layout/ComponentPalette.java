/*
 * Builds the layout designer's component palette: a top bar with a detach toggle and a search
 * field, above a panel of five group boxes for containers, components, charts, main-window
 * components and custom components. Every search runs searchComponents, whether it is typed or
 * triggered by initSearchComponents. That method turns the query into a case-insensitive regex and
 * filters each built-in class list by flags read from the current project's base projects group.
 * It then hands the matching icons to each group box's search method. Icons are created once per
 * class and cached by canonical name, so repeated searches reuse the same ComponentIcon instances.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.CaptionProvider;
import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.TestIds;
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

/**
 * Nothing is shown in the boxes after construction until initSearchComponents runs or the search
 * field fires, so the include setters should be called before that to affect the first fill.
 */
public class ComponentPalette extends VerticalLayout {

    /**
     * Vaadin components are serialized with the session; this fixes the class's serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Part of the URL built for GenericAddon palette icons in getComponentIconImage.
     */
    public static final String ADDON_ICON = "com.vaadin.ui.Addon";

    /**
     * Shown as the search field's input prompt; a text-change event whose text equals it is
     * treated as an empty query.
     */
    private static final String SEARCH_PROMPT = "Search...";

    private final ComponentPalette.SearchField searchField;
    private final StudioButton detachBtn;

    /**
     * Lazily filled cache keyed by the canonical name of the class as passed to getComponentIcon,
     * before alias resolution; nothing in this class clears it.
     */
    private Map<String, ComponentIcon> classToIconMap = new HashMap<>();

    private ScreenLayoutDesigner designer;
    /**
     * Plugin-provided components; they are searched by the last segment of their class name and
     * matched by canonical name when an icon image is chosen.
     */
    private List<CustomComponent> customComponents;
    /**
     * Off by default; while false, searchComponents never calls search on the main-window box.
     */
    private boolean includeMainWindowComponents = false;
    /**
     * Defaults to false like any boolean field, and gates the charts box the same way.
     */
    private boolean includeChartComponents;
    /**
     * Notified by the detach button; may be null, in which case clicks do nothing.
     */
    private DetachAttachListener detachAttachListener;
    private ComponentPaletteGroupBox containersSearchBox;
    private ComponentPaletteGroupBox componentsSearchBox;
    private ComponentPaletteGroupBox chartsSearchBox;
    private ComponentPaletteGroupBox mainWindowSearchBox;
    private ComponentPaletteGroupBox customSearchBox;
    /**
     * Built at the end of the constructor from the DataService and the designer's screen; every
     * new ComponentIcon receives it.
     */
    private CaptionProvider locCaptionProvider;

    /**
     * Read at each searchComponents call, so a change takes effect at the next search.
     */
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
     * Refreshes all five boxes. With a blank query it first runs an empty search, which matches
     * every allowed class, then calls hideComponents on every box. With a non-blank query it hides
     * first and then reruns the search with the field's text, e.g. "tab" becomes the pattern
     * ".*tab.*".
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
     * Builds the UI but runs no search. The panel holds the boxes in the order containers,
     * components, charts, main window, custom.
     */
    public ComponentPalette(ScreenLayoutDesigner designer, App app,
                            List<CustomComponent> customComponents, EventBus eventBus) {
        this.designer = designer;
        this.customComponents = customComponents;

        setStyleName("v-component-palette");
        Messages messages = app.getMessages();

        HorizontalLayout topLayout = new HorizontalLayout();
        topLayout.setWidth("100%");
        addComponent(topLayout);

        detachBtn = new StudioButton();
        detachBtn.addStyleName("borderless");
        detachBtn.setIcon(StudioIcon.ENLARGE2);
        detachBtn.addStyleName("detach-btn");
        // A tab index of -1 keeps the button out of the keyboard tab order.
        detachBtn.setTabIndex(-1);
        detachBtn.setDescription(messages.getMessage("ComponentPalette.maximize"));
        // The intersection cast makes the lambda serializable, since Vaadin keeps listeners inside
        // the serializable component tree.
        detachBtn.addClickListener((com.vaadin.ui.Button.ClickListener & Serializable) event -> {
            // Without a listener the click is ignored and the icon does not change.
            if (detachAttachListener == null) {
                return;
            }
            // The current icon doubles as the state. ENLARGE2 means attached, so a click detaches
            // and switches to SHRINK2 with the minimize tooltip; any other icon reattaches and
            // restores the maximize tooltip.
            if (detachBtn.getIcon() == StudioIcon.ENLARGE2) {
                detachAttachListener.detach();
                detachBtn.setIcon(StudioIcon.SHRINK2);
                detachBtn.setDescription(messages.getMessage("ComponentPalette.minimize"));
            } else {
                detachAttachListener.attach();
                detachBtn.setIcon(StudioIcon.ENLARGE2);
                detachBtn.setDescription(messages.getMessage("ComponentPalette.maximize"));
            }
        });
        topLayout.addComponent(detachBtn);

        searchField = new ComponentPalette.SearchField();
        TestIds.setComponentId(searchField, "LAYOUT_PANEL_SEARCH_FIELD");
        topLayout.addComponent(searchField);
        // Expand ratio 1 lets the search field take all the width the button leaves.
        topLayout.setExpandRatio(searchField, 1.0f);

        // All boxes share the designer, this palette and the event bus; only their titles differ,
        // taken from message keys.
        containersSearchBox = new ComponentPaletteGroupBox(messages.getMessage("ComponentPalette.containers"), designer,
                this, eventBus);
        componentsSearchBox = new ComponentPaletteGroupBox(messages.getMessage("ComponentPalette.components"), designer,
                this, eventBus);
        chartsSearchBox = new ComponentPaletteGroupBox(messages.getMessage("ComponentPalette.charts"), designer,
                this, eventBus);
        mainWindowSearchBox = new ComponentPaletteGroupBox(messages.getMessage("ComponentPalette.mainWindow"), designer,
                this, eventBus);
        customSearchBox = new ComponentPaletteGroupBox(messages.getMessage("ComponentPalette.customs"), designer,
                this, eventBus);

        StudioPanel panel = new StudioPanel();
        panel.setSizeFull();

        panel.addComponent(containersSearchBox);
        panel.addComponent(componentsSearchBox);
        panel.addComponent(chartsSearchBox);
        panel.addComponent(mainWindowSearchBox);
        panel.addComponent(customSearchBox);

        addComponent(panel);
        // The panel takes all height below the top bar.
        setExpandRatio(panel, 1.0f);

        DataService dataService = app.getBean(DataService.class);
        // Must exist before any icon is made, because getComponentIcon passes it to every new
        // ComponentIcon.
        locCaptionProvider = new CaptionProvider(dataService, designer.getScreen());
    }

    public com.vaadin.ui.Button getDetachBtn() {
        return detachBtn;
    }


    /**
     * Resolves the image for a palette entry. An AliasComponent annotation first redirects to its
     * target class, so an alias shows its target's icon. GenericAddon gets a URL of the page
     * location followed by "resource-icon-com.vaadin.ui.Addon-palette", served as PNG. A class
     * whose canonical name matches a registered custom component gets the shared UnknownComponent
     * image, and every other class gets a PNG named after its canonical name.
     */
    protected Resource getComponentIconImage(Class<?> componentClass) {
        if (componentClass.isAnnotationPresent(AliasComponent.class)) {
            componentClass = componentClass.getAnnotation(AliasComponent.class).value();
        }
        App app = designer.getApp();
        if (componentClass == GenericAddon.class) {
            return new ExternalResource(app.getPage().getLocation() + "resource-icon-" + ADDON_ICON + "-palette",
                    "image/png");
        }

        CustomComponent customComponent = null;
        // Linear scan; the first custom component with an equal class name wins.
        for (CustomComponent component : customComponents) {
            if (componentClass.getCanonicalName().equals(component.getComponentClassName())) {
                customComponent = component;
                break;
            }
        }
        if (customComponent != null) {
            return new ClassResource("/com/telsaria/studio/ui/sd/layout/icons/palette/" +
                    "com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent.png");
        }
        // For HBox the path is
        // "/com/telsaria/studio/ui/sd/layout/icons/palette/com.telsaria.studio.ui.sd.layout.gui.impl.HBox.png".
        return new ClassResource(String.format("/com/telsaria/studio/ui/sd/layout/icons/palette/%s.png", componentClass.getCanonicalName()));
    }

    /**
     * Returns the cached icon for the class or builds and stores one. The key is the canonical
     * name of the class as passed, not of its alias target, so an alias and its target get
     * separate icon objects even though they share an image.
     */
    protected ComponentIcon getComponentIcon(Class<?> componentClass) {
        ComponentIcon componentIcon = classToIconMap.get(componentClass.getCanonicalName());
        if (componentIcon == null) {
            componentIcon = new ComponentIcon(componentClass,
                    getComponentIconImage(componentClass), locCaptionProvider);
            classToIconMap.put(componentClass.getCanonicalName(), componentIcon);
        }
        return componentIcon;
    }

    /**
     * Name used for search matching: the simple name, or the alias target's simple name, so a
     * query matches the target's name rather than the alias class's own name.
     */
    public String getComponentName(Class<?> clazz) {
        String className = clazz.getSimpleName();
        if (clazz.isAnnotationPresent(AliasComponent.class)) {
            className = clazz.getAnnotation(AliasComponent.class).value().getSimpleName();
        }
        return className;
    }

    /**
     * Returns the part after the last dot, e.g. "com.x.MyWidget" gives "MyWidget"; a name without
     * dots is returned whole.
     */
    public String getComponentName(String className) {
        String[] packages = className.split("[.]");
        return packages[packages.length - 1];
    }

    /**
     * Keeps the classes whose name fully matches the pattern, in the collection's iteration order.
     * It then replaces the box's result through search with that list, which may be empty.
     */
    private void searchComponentPaletteGroupBox(Pattern pattern, ComponentPaletteGroupBox searchBox,
                                                Collection<Class<?>> classes) {
        List<ComponentIcon> icons = new ArrayList<>();
        for (Class<?> componentClass : classes) {
            if (pattern.matcher(getComponentName(componentClass)).matches()) {
                icons.add(getComponentIcon(componentClass));
            }
        }
        searchBox.search(icons);
    }

    /**
     * Wraps the query so it matches anywhere in the name, with "*" as a wildcard: "text*area"
     * becomes ".*text.*area.*" and matches TextArea. Other regex characters pass through
     * unchanged, so a query such as "(" fails to compile and the method returns without touching
     * any box.
     */
    public void searchComponents(String query) {
        query = ".*" + query.replace("*", ".*") + ".*";
        Pattern pattern;
        try {
            // Flag 2 is Pattern.CASE_INSENSITIVE; together with UNICODE_CASE, case folding also
            // covers non-ASCII letters.
            pattern = Pattern.compile(query, 2 | Pattern.UNICODE_CASE);
        } catch (Exception e) {
            return;
        }

        // The project is read on every search, so a change in its base projects group is seen at
        // the next search.
        Project project = designer.getApp().getBean(Project.class);

        // some components are offered only when the project's base projects allow them
        boolean isBPMAllowed = ProjectGroups.isBpmAllowed(project.getBaseProjectsGroup());
        boolean isDataCubeAllowed = ProjectGroups.isDataCubeAllowed(project.getBaseProjectsGroup());
        boolean isDatePickersAllowed = ProjectGroups.isDatePickersAllowed(project.getBaseProjectsGroup());
        boolean isDataGridAllowed = ProjectGroups.isDataGridAllowed(project.getBaseProjectsGroup());
        boolean isFTSSuggestionField = ProjectGroups.isFtsSuggestionFieldAllowed(project.getBaseProjectsGroup());
        boolean isRichImageEditorAllowed = ProjectGroups.isRichImageEditorAllowed(project.getBaseProjectsGroup());
        boolean isIframeAllowed = ProjectGroups.isIframeAllowed(project.getBaseProjectsGroup());
        boolean isSuggestionAllowed = ProjectGroups.isSuggestionAllowed(project.getBaseProjectsGroup());

        // Only Accordion is gated here, by the data cube flag; the list keeps the array's order.
        searchComponentPaletteGroupBox(pattern, containersSearchBox,
                Arrays.stream(containerClasses)
                        .filter(clazz -> {
                            if (clazz == Accordion.class) {
                                return isDataCubeAllowed;
                            }
                            return true;
                        })
                        .collect(Collectors.toList()));

        // Each filter drops its listed classes when its flag is false and passes every other
        // class. For example, with isDataGridAllowed false, DataGrid never reaches the components
        // box whatever the query.
        searchComponentPaletteGroupBox(pattern, componentsSearchBox,
                Arrays.stream(componentClasses)
                        .filter(clazz -> {
                            if (clazz == ColorPicker.class
                                    || clazz == PopupView.class
                                    || clazz == DatePicker.class
                                    || clazz == Calendar.class) {
                                return isDatePickersAllowed;
                            }
                            return true;
                        })
                        .filter(clazz -> {
                            if (clazz == DataGrid.class) {
                                return isDataGridAllowed;
                            }
                            return true;
                        })
                        .filter(clazz -> {
                            if (clazz == SuggestionPickerField.class) {
                                return isFTSSuggestionField;
                            }
                            return true;
                        })
                        .filter(clazz -> {
                            if (clazz == Image.class) {
                                return isRichImageEditorAllowed;
                            }
                            return true;
                        })
                        .filter(clazz -> {
                            if (clazz == BrowserFrame.class || clazz == CurrencyField.class) {
                                return isIframeAllowed;
                            }
                            return true;
                        })
                        .filter(clazz -> {
                            if (clazz == SuggestionField.class) {
                                return isSuggestionAllowed;
                            }
                            return true;
                        })
                        .collect(Collectors.toList()));

        // When the flag is off, this box's search is not called, so the box keeps whatever it
        // showed before. The result is collected into a set, so icons follow hash order rather
        // than declaration order.
        if (includeMainWindowComponents) {
            searchComponentPaletteGroupBox(pattern, mainWindowSearchBox,
                    mainWindowComponentClasses.stream()
                            .filter(clazz -> {
                                if (clazz == SideMenu.class) {
                                    return isDataGridAllowed;
                                }
                                return true;
                            })
                            .collect(Collectors.toSet()));
        }

        // Gantt and pivot entries are gated by the BPM and data grid flags; as with the
        // main-window box, icon order follows the set.
        if (includeChartComponents) {
            searchComponentPaletteGroupBox(pattern, chartsSearchBox,
                    chartComponentClasses.stream()
                            .filter(clazz -> {
                                if (clazz == GanttChart.class) {
                                    return isBPMAllowed;
                                }
                                return true;
                            })
                            .filter(clazz -> {
                                if (clazz == PivotTable.class) {
                                    return isDataGridAllowed;
                                }
                                return true;
                            })
                            .collect(Collectors.toSet()));
        }

        List<ComponentIcon> customIcons = new ArrayList<>();
        // Custom components are not gated by project flags; only their names are matched.
        for (CustomComponent component : customComponents) {
            String className = component.getComponentClassName();
            if (pattern.matcher(getComponentName(className)).matches()) {
                try {
                    // Tries the default class loader first and falls back to the plugin registry's
                    // Groovy class loader. If both fail, a RuntimeException ends the whole search
                    // before customSearchBox is updated.
                    customIcons.add(getComponentIcon(Class.forName(className)));
                } catch (ClassNotFoundException e) {
                    GroovyClassLoader classLoader = designer.getApp().getBean(PluginRegistry.class).getClassLoader();
                    Class clazz = null;
                    try {
                        clazz = classLoader.loadClass(className);
                        customIcons.add(getComponentIcon(clazz));
                    } catch (ClassNotFoundException ex) {
                        throw new RuntimeException("Error loading class", e);
                    }
                }
            }
        }
        customSearchBox.search(customIcons);
    }

    /**
     * Callback pair driven by the detach button: detach on one click, attach on the next,
     * alternating.
     */
    public interface DetachAttachListener {
        void detach();

        void attach();
    }

    /**
     * Main-window entries, searched only when includeMainWindowComponents is set; SideMenu also
     * depends on the data grid flag.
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
     * Chart entries, searched only when includeChartComponents is set.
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
     * Array order is the order of icons in the containers box. The unchecked cast is needed
     * because Java cannot create a generic array directly.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Component>[] containerClasses = new Class[]{
            Accordion.class, ButtonsPanel.class, FlowBox.class, GridLayout.class, GroupBox.class,
            HBox.class, HorizontalGroupBox.class, HorizontalScrollBox.class, HorizontalSplitPanel.class,
            IFrame.class, RuntimePropertiesFrame.class, Tab.class, TabSheet.class,
            VBox.class, HtmlBox.class, CssLayout.class, VerticalScrollBox.class, VerticalSplitPanel.class,
            WindowActionsFrame.class};


    /**
     * Several entries are gated by project flags in searchComponents; the rest appear whenever
     * their name matches.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Component>[] componentClasses = new Class[]{
            Button.class, Calendar.class, CheckBox.class, DataGrid.class, DateField.class,
            DatePicker.class, Embedded.class, TimeField.class, FieldGroup.class, FileMultiUploadField.class,
            FileUploadField.class, Filter.class, Link.class, GroupTable.class, Label.class,
            ColorPicker.class, PopupView.class, LinkButton.class, LookupField.class, OptionsList.class,
            LookupPickerField.class, MaskedField.class, OptionsGroup.class, PasswordField.class, PickerField.class,
            SuggestionField.class, SuggestionPickerField.class, PopupButton.class, ProgressBar.class, RichTextArea.class,
            SearchPickerField.class, SourceCodeEditor.class, Table.class, TextArea.class, TextField.class,
            TokenList.class, Tree.class, TreeTable.class, TwinColumn.class, BulkEditor.class, RelatedEntities.class,
            Image.class, BrowserFrame.class, CurrencyField.class};

    /**
     * Inner class, so its listeners can call the enclosing palette's searchComponents directly.
     */
    public class SearchField extends com.vaadin.ui.TextField {

        /**
         * Runs a search on each text change while typing; text equal to the prompt is searched as
         * empty.
         */
        private FieldEvents.TextChangeListener changeListener = new FieldEvents.TextChangeListener() {
            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                if (event.getText().equals(ComponentPalette.SEARCH_PROMPT)) {
                    searchComponents("");
                } else {
                    searchComponents(event.getText());
                }
            }
        };

        /**
         * Also searches when the field's value is committed, so a commit can repeat a search
         * already run by the text change listener.
         */
        private Property.ValueChangeListener valueListener = new Property.ValueChangeListener() {

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                String query = event.getProperty().getValue().toString();
                searchComponents(query);
            }
        };

        public SearchField() {
            setInputPrompt(ComponentPalette.SEARCH_PROMPT);
            setIcon(FontAwesome.SEARCH);
            addStyleName("inline-icon");
            // Immediate mode sends changes to the server at once, so results follow the user's
            // typing.
            setImmediate(true);
            addTextChangeListener(changeListener);
            addValueChangeListener(valueListener);
            addShortcutListener(new EscShortcut(this));
            setWidth("100%");
        }

    }

}
