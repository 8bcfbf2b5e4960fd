/*
 * Builds the screen designer's component palette: a header with a detach toggle and a search
 * field, above five group boxes for containers, components, charts, main-window parts and custom
 * components. Every change to the search text reaches searchComponents. That method turns the text
 * into a case-insensitive pattern, drops classes the project's base group does not enable, and
 * hands each box the icons whose names match. Icons are created once per canonical class name and
 * reused across searches. The box captions come from the app's messages, and the icons get their
 * captions from a provider built on the designer's current screen.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.CaptionProvider;
import com.telsaria.studio.backend.EnumService;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.BulkEditor;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ColorPicker;
import com.telsaria.studio.ui.sd.layout.gui.impl.CssLayout;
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
import com.vaadin.event.FieldEvents.BlurListener;
import com.vaadin.event.FieldEvents.FocusListener;
import com.vaadin.event.FieldEvents.TextChangeListener;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.ClassResource;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.Button.ClickListener;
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
     * The flag is read only inside searchComponents, so a change shows at the next search.
     */
    public void setIncludeMainWindowComponents(boolean includeMainWindowComponents) {
        this.includeMainWindowComponents = includeMainWindowComponents;
    }

    public void setIncludeChartComponents(boolean includeChartComponents) {
        this.includeChartComponents = includeChartComponents;
    }

    /**
     * The palette's detach button calls detach and attach on this listener, alternating between
     * them.
     */
    public interface DetachAttachListener {
        void detach();

        void attach();
    }

    /**
     * A text field that re-runs the palette search as the user types, and shows a trash icon while
     * it holds non-blank text and a times icon otherwise.
     */
    private static class SearchField extends com.vaadin.ui.TextField {

        private static final long serialVersionUID = 1L;

        private ComponentPalette palette;
        /**
         * Set on focus and on each text change, and cleared on blur. changeVariables uses it to
         * ignore some client updates while the user is typing.
         */
        private boolean focused;

        public SearchField(ComponentPalette palette) {
            this.palette = palette;
            setImmediate(true);
            setInputPrompt(SEARCH_PROMPT);
            setIcon(FontAwesome.TIMES);
            addFocusListener((FocusListener & Serializable) focusEvent -> {
                focused = true;
            });
            // Each keystroke searches with the raw text, so an input like "ab*" is matched as it
            // is typed.
            addTextChangeListener((TextChangeListener & Serializable) textChangeEvent -> {
                focused = true;
                palette.searchComponents(textChangeEvent.getText());

                if (!textChangeEvent.getText().isEmpty() && StringUtils.isNotBlank(textChangeEvent.getText())) {
                    setIcon(FontAwesome.TRASH_O);
                } else {
                    setIcon(FontAwesome.TIMES);
                }
            });
            // Leaving an empty field resets the search to "" so every enabled component is listed
            // again. Leaving a non-empty field keeps the current filter.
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

        @Override
        public void changeVariables(Object source, Map<String, Object> variables) {
            // Client variables meant for this field are filtered here, and this branch always
            // returns, so super never sees them unfiltered. Variables for any other source go
            // straight to the default handling.
            if (source == this) {

                // While unfocused, variables pass on only if they carry "search", have no
                // selection or the empty selection "[]", and do not ask for cancellation.
                if (!focused && (!variables.containsKey("selection")
                        || variables.get("selection").toString().equals("[]"))
                        &&
                        (!variables.containsKey("cancelSearchField")
                                || variables.get("cancelSearchField").toString().equals("false"))
                        && (variables.containsKey("search"))) {
                    super.changeVariables(source, variables);
                }

                // An unfocused cancel request clears the value, the search and the icon, just as
                // Escape does.
                if (!focused && variables.containsKey("cancelSearchField")
                        && variables.get("cancelSearchField").toString().equals("true")) {
                    setValue("");
                    palette.searchComponents("");
                    setIcon(FontAwesome.TIMES);
                }

                return;
            }

            super.changeVariables(source, variables);
        }
    }

    /**
     * Used both as a public key and inside the resource URL for the generic add-on icon.
     */
    public static final String ADDON_ICON = "com.vaadin.ui.Addon";
    private static final String SEARCH_PROMPT = "Search...";

    private final SearchField searchField;
    /**
     * Keyed by canonical class name, so each class gets one ComponentIcon for the life of the
     * palette; nothing shown removes entries.
     */
    private Map<String, ComponentIcon> classToIconMap = new HashMap<>();
    private List<CustomComponent> customComponents;
    private boolean includeMainWindowComponents = false;
    private DetachAttachListener detachAttachListener;
    private ComponentPaletteGroupBox containersSearchBox;
    private ComponentPaletteGroupBox componentsSearchBox;
    private ComponentPaletteGroupBox chartsSearchBox;
    private ComponentPaletteGroupBox mainWindowSearchBox;
    private ComponentPaletteGroupBox customSearchBox;
    private CaptionProvider locCaptionProvider;

    /**
     * Kept as arrays, so the containers and components boxes receive matches in this declared
     * order.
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
            Image.class
    };

    /**
     * These two sets are hash sets, so the main-window and chart boxes receive icons in hash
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

    private ScreenLayoutDesigner designer;
    /**
     * A plain field that starts false, so the chart box is not searched until the setter enables
     * it.
     */
    private boolean includeChartComponents;

    @SuppressWarnings("deprecation")
    public ComponentPalette(ScreenLayoutDesigner designer, App app, List<CustomComponent> customComponents,
                            EventBus eventBus) {
        this.designer = designer;
        this.customComponents = customComponents;
        setStyleName("v-component-palette");

        HorizontalLayout header = new HorizontalLayout();
        header.setWidth("100%");
        addComponent(header);

        StudioButton detach = new StudioButton();
        detach.addStyleName("borderless");
        detach.setIcon(FontAwesome.ARROW_LEFT);
        detach.addStyleName("detach-btn");
        detach.setTabIndex(-1);
        detach.setDescription("Detach palette");
        // The icon records the current state: ARROW_LEFT means attached. Without a listener the
        // click changes nothing, icon included, so the state cannot drift from the listener's.
        detach.addClickListener((ClickListener & Serializable) clickEvent -> {
            if (detachAttachListener == null) return;

            if (detach.getIcon() == FontAwesome.ARROW_LEFT) {
                detachAttachListener.detach();
                detach.setIcon(FontAwesome.ARROW_RIGHT);
                detach.setDescription("Attach palette");
            } else {
                detachAttachListener.attach();
                detach.setIcon(FontAwesome.ARROW_LEFT);
                detach.setDescription("Detach palette");
            }
        });
        header.addComponent(detach);

        searchField = new SearchField(this);
        ComponentIds.register(searchField, "LAYOUT_PANEL_SEARCH_FIELD");
        header.addComponent(searchField);
        header.setExpandRatio(searchField, 1.0f);

        Messages messages = app.getMessages();

        containersSearchBox = new ComponentPaletteGroupBox(
                messages.getMessage("ComponentPalette.containers"), designer, this, eventBus);
        componentsSearchBox = new ComponentPaletteGroupBox(
                messages.getMessage("ComponentPalette.components"), designer, this, eventBus);
        chartsSearchBox = new ComponentPaletteGroupBox(
                messages.getMessage("ComponentPalette.charts"), designer, this, eventBus);
        mainWindowSearchBox = new ComponentPaletteGroupBox(
                messages.getMessage("ComponentPalette.mainWindow"), designer, this, eventBus);
        customSearchBox = new ComponentPaletteGroupBox(
                messages.getMessage("ComponentPalette.customs"), designer, this, eventBus);

        StudioPanel panel = new StudioPanel();
        panel.setSizeFull();

        panel.addComponent(containersSearchBox);
        panel.addComponent(componentsSearchBox);
        panel.addComponent(chartsSearchBox);
        panel.addComponent(mainWindowSearchBox);
        panel.addComponent(customSearchBox);

        addComponent(panel);
        setExpandRatio(panel, 1.0f);

        EnumService enumService = app.getBean(EnumService.class);
        // Built last, from the designer's screen at construction time. getComponentIcon passes it
        // to every icon it creates.
        locCaptionProvider = new CaptionProvider(enumService, designer.getScreen());
    }

    /**
     * With a blank search field, the full unfiltered search runs before each box's hideComponents.
     * With text present, hideComponents runs first and the search then re-applies that text.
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
     * Resolves an alias annotation first, so an alias class shows its target's icon. Then the
     * order is: the generic add-on gets an external URL built from the page location; a class
     * named by any custom component gets the shared unknown-component image; every other class
     * uses its own classpath image.
     */
    protected Resource getComponentIconImage(Class<?> clazz) {
        if (clazz.isAnnotationPresent(AliasComponent.class)) {
            clazz = clazz.getAnnotation(AliasComponent.class).value();
        }

        App app = designer.getApp();
        if (clazz == GenericAddon.class) {
            return new ExternalResource(app.getPage().getLocation() + "resource-icon-" + ADDON_ICON + "-palette",
                    "image/png");
        }

        CustomComponent customComponent = null;
        // The match uses the canonical name, which must equal the custom component's class name
        // string exactly.
        for (CustomComponent component : customComponents) {
            if (clazz.getCanonicalName().equals(component.getComponentClassName())) {
                customComponent = component;
                break;
            }
        }

        if (customComponent != null) {
            // custom components share a generic icon
            return new ClassResource("/com/telsaria/studio/ui/sd/layout/icons/palette/" +
                    "com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent" + ".png");
        }

        // For example, Button maps to
        // ".../icons/palette/com.telsaria.studio.ui.sd.layout.gui.impl.Button.png".
        return new ClassResource(
                String.format("/com/telsaria/studio/ui/sd/layout/icons/palette/%s.png", clazz.getCanonicalName()));
    }

    /**
     * The image is resolved only on the first request for a class; later requests return the
     * cached icon, even if custom components have changed since.
     */
    protected ComponentIcon getComponentIcon(Class<?> clazz) {
        ComponentIcon componentIcon = classToIconMap.get(clazz.getCanonicalName());
        if (componentIcon == null) {
            componentIcon = new ComponentIcon(clazz, getComponentIconImage(clazz), locCaptionProvider);
            classToIconMap.put(clazz.getCanonicalName(), componentIcon);
        }

        return componentIcon;
    }

    /**
     * An alias annotation replaces the name with the target class's simple name, so a search
     * matches the alias by the name it stands for.
     */
    public String getComponentName(Class<?> clazz) {
        String name = clazz.getSimpleName();

        if (clazz.isAnnotationPresent(AliasComponent.class)) {
            name = clazz.getAnnotation(AliasComponent.class).value().getSimpleName();
        }

        return name;
    }

    /**
     * Keeps the text after the last dot: "a.b.Widget" gives "Widget", and a name with no dot comes
     * back whole.
     */
    public String getComponentName(String className) {
        String[] parts = className.split("[.]");
        return parts[parts.length - 1];
    }

    //---< Search >---

    //filter components
    private void searchComponentPaletteGroupBox(Pattern filter, ComponentPaletteGroupBox searchBox,
                                                Collection<Class<?>> allComponents) {
        // The pattern must match the whole simple name. Icons come from the cache, and the box
        // receives the full matched list, empty when nothing matches.
        List<ComponentIcon> filteredComponentIcons = new ArrayList<>();

        for (Class<?> component : allComponents) {
            if (filter.matcher(getComponentName(component)).matches()) {
                filteredComponentIcons.add(getComponentIcon(component));
            }
        }

        searchBox.search(filteredComponentIcons);
    }

    public void searchComponents(String search) {
        // Only "*" is converted; other characters keep their regex meaning. For example, "tex*f"
        // becomes ".*tex.*f.*", which with CASE_INSENSITIVE matches "TextField" but not
        // "TextArea".
        String regExFilterPattern = ".*" + search.replace("*", ".*") + ".*";

        Pattern filter;
        // Text that is not a valid regex, such as an unclosed "(", ends the call before any box is
        // updated, so the previous results stay.
        try {
            filter = Pattern.compile(regExFilterPattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (Exception e) {
            return;
        }

        // Every feature flag below is read from the project's base group on each search.
        Project project = designer.getApp().getBean(Project.class);
        boolean advanced = ProjectGroups.isGanttAvailable(project.getBaseProjectsGroup());
        boolean accordion = ProjectGroups.isAccordionAvailable(project.getBaseProjectsGroup());
        boolean timeFields = ProjectGroups.isDatePickerAvailable(project.getBaseProjectsGroup());
        boolean tablePivot = ProjectGroups.isAdvancedAvailable(project.getBaseProjectsGroup());
        boolean suggestionPickerField = ProjectGroups.isSuggestionAvailable(project.getBaseProjectsGroup());
        boolean image = ProjectGroups.isImageAvailable(project.getBaseProjectsGroup());

        // Accordion depends on the isAccordionAvailable flag; every other container is always
        // offered.
        Collection<Class<?>> filteredContainersComponent = Arrays.stream(containerClasses)
                .filter(cls -> cls != Accordion.class || accordion)
                .collect(Collectors.toList());

        searchComponentPaletteGroupBox(filter, containersSearchBox, filteredContainersComponent);

        // ColorPicker, PopupView, DatePicker and Calendar all depend on the isDatePickerAvailable
        // flag. DataGrid depends on isAdvancedAvailable, SuggestionPickerField on
        // isSuggestionAvailable and Image on isImageAvailable.
        Collection<Class<?>> filteredComponentClasses = Arrays.stream(componentClasses)
                .filter(cls -> (!(cls == ColorPicker.class || cls == PopupView.class || cls == DatePicker.class)
                        || timeFields) &&
                        (cls != Calendar.class || timeFields))
                .filter(cls -> cls != DataGrid.class || tablePivot)
                .filter(cls -> cls != SuggestionPickerField.class || suggestionPickerField)
                .filter(cls -> cls != Image.class || image)
                .collect(Collectors.toList());

        searchComponentPaletteGroupBox(filter, componentsSearchBox, filteredComponentClasses);

        // When this flag or the chart flag is off, the matching box is not searched at all, so it
        // keeps whatever it last received.
        if (includeMainWindowComponents) {
            Collection<Class<?>> filteredMainWindowComponentClasses = mainWindowComponentClasses.stream()
                    .filter(s -> (s!= SideMenu.class || tablePivot))
                    .collect(Collectors.toSet());
            searchComponentPaletteGroupBox(filter, mainWindowSearchBox, filteredMainWindowComponentClasses);
        }

        if (includeChartComponents) {
            Collection<Class<?>> filteredChartComponentClasses = chartComponentClasses.stream()
                    .filter(cls -> cls != GanttChart.class || advanced)
                    .filter(cls -> cls != PivotTable.class || tablePivot)
                    .collect(Collectors.toSet());

            searchComponentPaletteGroupBox(filter, chartsSearchBox, filteredChartComponentClasses);
        }

        // Custom components are matched by the last segment of their configured class name before
        // any class is loaded, so a component whose name does not match is never loaded.
        List<ComponentIcon> filteredCustomComponents = new ArrayList<>();
        for (CustomComponent customComponent : customComponents) {
            String componentName = customComponent.getComponentClassName();

            if (filter.matcher(getComponentName(componentName)).matches()) {
                // The class is first looked up by name on the normal classpath.
                try {
                    Class<?> cls = Class.forName(componentName);
                    filteredCustomComponents.add(getComponentIcon(cls));
                } catch (ClassNotFoundException e) {
                    // A class missing from the classpath is looked up again through the plugin
                    // manager's Groovy class loader. If that fails too, the whole search stops
                    // with a RuntimeException.
                    GroovyClassLoader groovyLoader = designer.getApp().getBean(PluginManager.class).getGroovyLoader();
                    try {
                        Class<?> cls = groovyLoader.loadClass(componentName);
                        filteredCustomComponents.add(getComponentIcon(cls));
                    } catch (ClassNotFoundException ex) {
                        throw new RuntimeException("Error loading class", e);
                    }
                }
            }
        }

        customSearchBox.search(filteredCustomComponents);
    }
}
