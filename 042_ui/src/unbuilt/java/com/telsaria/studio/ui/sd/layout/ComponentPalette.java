/*
 * Shows a searchable palette of designer component icons in five group boxes: containers,
 * components, charts, main window and custom. searchComponents turns the search text into a
 * case-insensitive pattern and filters each static class list by project feature flags. It then
 * matches class simple names, with alias classes matched by their target's name, against the
 * pattern. The matching icons are passed to the corresponding group box. Icons are cached by
 * canonical class name, so repeated searches reuse the same ComponentIcon instances. The chart and
 * main-window groups are filled only when their flags are set before a search. Custom components
 * come from the list given to the constructor and are resolved through the application class
 * loader or, failing that, the plugin class loader.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.features.ProjectFeatures;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ComponentIds;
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
import com.vaadin.server.ClassResource;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import groovy.lang.GroovyClassLoader;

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

@SuppressWarnings("unchecked")
public class ComponentPalette extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	/**
	 * Forms part of the external icon URL built for GenericAddon in getComponentIconImage.
	 */
	public static final String ADDON_ICON = "com.vaadin.ui.Addon";
	/**
	 * Compared ignoring case: a field value equal to this text gets the prompt style.
	 */
	private static final String SEARCH_PROMPT = "Search...";

	/**
	 * Keyed by the canonical name of the class as passed in, before any alias is resolved. Entries
	 * are never removed.
	 */
	private Map<String, ComponentIcon> classToIconMap = new HashMap<String, ComponentIcon>();

	/**
	 * Used both to give matching classes the generic unknown-component icon and as the source of
	 * the custom group's entries.
	 */
	private List<CustomComponent> customComponents;

	/**
	 * Read by searchComponents; while false, the main-window box is not searched and keeps
	 * whatever it last received.
	 */
	private boolean includeMainWindowComponents = false;
	private final SearchField searchField;
	private ComponentPaletteGroupBox containersSearchBox;
	private ComponentPaletteGroupBox componentsSearchBox;
	private ComponentPaletteGroupBox chartsSearchBox;
	private ComponentPaletteGroupBox mainWindowSearchBox;
	private ComponentPaletteGroupBox customSearchBox;

	private ScreenLayoutDesigner designer;
	/**
	 * Same role as includeMainWindowComponents, for the chart box.
	 */
	private boolean includeChartComponents;

	@SuppressWarnings("serial")
	private class SearchField extends com.vaadin.ui.TextField {

		public SearchField() {
			super();
		}

		/**
		 * Toggles the prompt style on every value change, so the style appears only while the
		 * prompt text is shown.
		 */
		@Override
		public void setValue(String value) {
			if (SEARCH_PROMPT.equalsIgnoreCase(value)) {
				addStyleName("searchFieldPrompt");
			} else {
				removeStyleName("searchFieldPrompt");
			}
			super.setValue(value);
		}
	}

	/**
	 * Collected with toList, so this order is the order in which the containers box receives its
	 * icons.
	 */
	private static final Class<? extends Component>[] containerClasses = new Class[] {
			Accordion.class,
			ButtonsPanel.class,
			FlowBox.class,
			GridLayout.class,
			GroupBox.class,
			com.telsaria.studio.ui.sd.layout.gui.impl.HBox.class,
			HorizontalGroupBox.class,
			HorizontalScrollBox.class,
			HorizontalSplitPanel.class,
			com.telsaria.studio.ui.sd.layout.gui.impl.IFrame.class,
			RuntimePropertiesFrame.class,
			Tab.class,
			com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet.class,
			com.telsaria.studio.ui.sd.layout.gui.impl.VBox.class,
			HtmlBox.class,
			CssLayout.class,
			VerticalScrollBox.class,
			VerticalSplitPanel.class,
			WindowActionsFrame.class
	};

	/**
	 * As with containerClasses, this order is kept in the components box; four picker entries are
	 * subject to a feature check in searchComponents.
	 */
	private static final Class<? extends Component>[] componentClasses = new Class[] {
			Button.class,
			Calendar.class,
			CheckBox.class,
			DateField.class,
			DatePicker.class,
			Embedded.class,
			TimeField.class,
			FieldGroup.class,
			FileMultiUploadField.class,
			FileUploadField.class,
			Filter.class,
			Link.class,
			com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable.class,
			Label.class,
			ColorPicker.class,
			PopupView.class,
			LinkButton.class,
			LookupField.class,
			OptionsList.class,
			LookupPickerField.class,
			com.telsaria.studio.ui.sd.layout.gui.impl.MaskedField.class,
			OptionsGroup.class,
			com.telsaria.studio.ui.sd.layout.gui.impl.PasswordField.class,
			PickerField.class,
			PopupButton.class,
			ProgressBar.class,
			RichTextArea.class,
			SearchPickerField.class,
			SourceCodeEditor.class,
			com.telsaria.studio.ui.sd.layout.gui.impl.Table.class,
			com.telsaria.studio.ui.sd.layout.gui.impl.TextArea.class,
			com.telsaria.studio.ui.sd.layout.gui.impl.TextField.class,
			TokenList.class,
			com.telsaria.studio.ui.sd.layout.gui.impl.Tree.class,
			TreeTable.class,
			TwinColumn.class,
			BulkEditor.class,
			RelatedEntities.class
	};

	/**
	 * A HashSet, and it is collected back into a set, so icons in the main-window box have no
	 * defined order.
	 */
	private static final Set<Class<?>> mainWindowComponentClasses = Sets.<Class<?>>newHashSet(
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
	 * Also an unordered HashSet; GanttChart and PivotTable are gated by separate feature checks.
	 */
	private static final Set<Class<?>> chartComponentClasses = Sets.<Class<?>>newHashSet(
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

	public void setIncludeMainWindowComponents(boolean includeMainWindowComponents) {
		this.includeMainWindowComponents = includeMainWindowComponents;
	}

	public void setIncludeChartComponents(boolean includeChartComponents) {
		this.includeChartComponents = includeChartComponents;
	}

	/**
	 * With a blank search field, every group is first filled by an empty search and then has
	 * hideComponents called on it. With text present, hideComponents runs first and the search for
	 * that text fills the boxes afterwards. The group boxes are created in the constructor, so
	 * this is called only after construction.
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
	 * Takes the designer and the list of custom components. The designer supplies the App and
	 * beans during searches.
	 */
	public ComponentPalette(ScreenLayoutDesigner designer, App app, List<CustomComponent> customComponents) {

		this.designer = designer;
		this.customComponents = customComponents;

		setStyleName("v-component-palette");

		searchField = new SearchField();
		ComponentIds.assign(searchField, "LAYOUT_PANEL_SEARCH_FIELD");
		addComponent(searchField);

		Messages msg = app.getMessages();
		containersSearchBox = new ComponentPaletteGroupBox(msg.getMessage("ComponentPalette.containers"), designer, this);
		componentsSearchBox = new ComponentPaletteGroupBox(msg.getMessage("ComponentPalette.components"), designer, this);
		chartsSearchBox = new ComponentPaletteGroupBox(msg.getMessage("ComponentPalette.charts"), designer, this);
		mainWindowSearchBox = new ComponentPaletteGroupBox(msg.getMessage("ComponentPalette.mainWindow"), designer, this);
		// Box titles are localized through the application's Messages using the ComponentPalette.*
		// keys.
		customSearchBox = new ComponentPaletteGroupBox(msg.getMessage("ComponentPalette.customs"), designer, this);

		StudioPanel panel = new StudioPanel();
		panel.setSizeFull();

		panel.addComponent(containersSearchBox);
		panel.addComponent(componentsSearchBox);
		panel.addComponent(chartsSearchBox);
		panel.addComponent(mainWindowSearchBox);
		panel.addComponent(customSearchBox);
		addComponent(panel);
		// An expand ratio of 1 lets the scrolling panel take all the vertical space left below the
		// search field.
		setExpandRatio(panel, 1f);
	}

	protected Resource getComponentIconImage(Class<?> componentClass) {

		// An alias class uses its target class's icon.
		if (componentClass.isAnnotationPresent(AliasComponent.class)) {
			componentClass = componentClass.getAnnotation(AliasComponent.class).value();
		}
		App app = designer.getApp();
		// Add-ons get a URL relative to the current page, such as the page location followed by
		// "resource-icon-com.vaadin.ui.Addon-palette".
		if (componentClass == GenericAddon.class) {
			return new ExternalResource(app.getPage().getLocation()
					+ "resource-icon-" + ADDON_ICON + "-palette", "image/png");
		}

		CustomComponent customComponent = null;
		// Linear scan for a custom component with the same canonical name as the resolved class;
		// the first match wins.
		for (CustomComponent selector : customComponents) {
			if (componentClass.getCanonicalName().equals(selector.getComponentClassName())) {
				customComponent = selector;
				break;
			}
		}

		// All custom components share a single generic icon instead of a per-class image.
		if (customComponent != null) {
			return new ClassResource("/com/telsaria/studio/ui/sd/layout/icons/palette/"
					+ "com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent.png");
		}

		// For example, Button resolves to
		// "/com/telsaria/studio/ui/sd/layout/icons/palette/com.telsaria.studio.ui.sd.layout.gui.impl.Button.png"
		// on the classpath.
		return new ClassResource(String.format(
				"/com/telsaria/studio/ui/sd/layout/icons/palette/%s.png",
				componentClass.getCanonicalName()
		));
	}

	protected ComponentIcon getComponentIcon(Class<?> componentClass) {
		// Get Component Icon from cache
		ComponentIcon componentIcon = classToIconMap.get(componentClass.getCanonicalName());
		// Built only on a cache miss, so getComponentIconImage runs once per canonical name.
		if (componentIcon == null) {
			componentIcon = new ComponentIcon(componentClass, getComponentIconImage(componentClass));
			classToIconMap.put(componentClass.getCanonicalName(), componentIcon);
		}

		return componentIcon;
	}

	/**
	 * This is the name the search pattern is matched against. An alias class is found under its
	 * target's simple name, not its own.
	 */
	public String getComponentName(Class<?> aClass) {
		String componentName = aClass.getSimpleName();
		if (aClass.isAnnotationPresent(AliasComponent.class)) {
			Class<?> tempClass = aClass.getAnnotation(AliasComponent.class).value();
			componentName = tempClass.getSimpleName();
		}

		return componentName;
	}

	public String getComponentName(String s) {
		// Keeps the text after the last dot, so "a.b.MyWidget" gives "MyWidget". A name with no
		// dot is returned whole.
		String[] parts = s.split("[.]");
		return parts[parts.length - 1];
	}

	private void searchComponentPaletteGroupBox(Pattern pattern, ComponentPaletteGroupBox box, Collection<Class<?>> componentClasses) {
		List<ComponentIcon> iconList = new ArrayList<>();
		for (Class<?> componentClass : componentClasses) {
			// matches() needs the whole name to match, which is why searchComponents wraps the
			// text in ".*".
			if (pattern.matcher(getComponentName(componentClass)).matches()) {
				iconList.add(getComponentIcon(componentClass));
			}
		}
		// The box receives the list even when it is empty, so a search with no hits yields an
		// empty list for that box.
		box.search(iconList);
	}

	public void searchComponents(String s) {

		// "*" acts as a wildcard and the text may match anywhere. For example, "gr*box" becomes
		// ".*gr.*box.*", which matches GroupBox and HorizontalGroupBox. An empty string gives
		// ".*.*", which matches every name. Other regex characters pass through unescaped.
		String searchString = ".*" + s.replace("*", ".*") + ".*";

		Pattern pattern;
		try {
			pattern = Pattern.compile(searchString, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		} catch (Exception ignore) {
			// If the text is not a valid pattern (for example "("), the method returns before any
			// box is searched, so the boxes keep their current contents.
			return;
		}

		// The feature flags below are recomputed on every search from the project's base projects
		// group.
		Project baseProject = designer.getApp().getBean(Project.class);

		boolean isAccordionAllowed = ProjectFeatures.supportsAccordion(baseProject.getBaseProjectsGroup());
		// Accordion is the only container that can be filtered out.
		searchComponentPaletteGroupBox(pattern, containersSearchBox,
				Arrays.stream(containerClasses)
						.filter(it -> it != Accordion.class || isAccordionAllowed)
						.collect(Collectors.toList())
		);

		boolean arePickersAllowed = ProjectFeatures.supportsPickerComponents(baseProject.getBaseProjectsGroup());
		// Since && binds tighter than ||, ColorPicker, PopupView, DatePicker and Calendar appear
		// only when pickers are supported, and every other class always passes.
		searchComponentPaletteGroupBox(pattern, componentsSearchBox,
				Arrays.stream(componentClasses)
						.filter(it -> it != ColorPicker.class
								&& it != PopupView.class
								&& it != DatePicker.class
								&& it != Calendar.class
								|| arePickersAllowed)
						.collect(Collectors.toList())
		);

		if (includeMainWindowComponents) {
			// SideMenu is the only main-window entry that depends on a feature.
			boolean isSideMenuAllowed = ProjectFeatures.supportsSideMenuAndPivotTable(baseProject.getBaseProjectsGroup());
			searchComponentPaletteGroupBox(pattern, mainWindowSearchBox,
					mainWindowComponentClasses.stream()
							.filter(it -> it != SideMenu.class || isSideMenuAllowed)
							.collect(Collectors.toSet())
			);
		}

		if (includeChartComponents) {
			boolean isGanttChartAllowed = ProjectFeatures.supportsGanttChart(baseProject.getBaseProjectsGroup());
			// PivotTable uses the same feature check as SideMenu.
			boolean isPivotTableAllowed = ProjectFeatures.supportsSideMenuAndPivotTable(baseProject.getBaseProjectsGroup());
			searchComponentPaletteGroupBox(pattern, chartsSearchBox,
					chartComponentClasses.stream()
							.filter(it -> it != GanttChart.class || isGanttChartAllowed)
							.filter(it -> it != PivotTable.class || isPivotTableAllowed)
							.collect(Collectors.toSet())
			);
		}

		// Custom components are matched on the last segment of their class name rather than on a
		// Class, since the class still has to be loaded.
		List<ComponentIcon> iconList = new ArrayList<>();
		for (CustomComponent component : customComponents) {
			String componentClassName = component.getComponentClassName();

			if (pattern.matcher(getComponentName(componentClassName)).matches()) {
				try {
					// The application's class loader is tried first; only on
					// ClassNotFoundException is the plugin manager's Groovy class loader used.
					iconList.add(getComponentIcon(Class.forName(componentClassName)));
				} catch (ClassNotFoundException e) {
					GroovyClassLoader classLoader = designer.getApp().getBean(PluginManager.class).getClassLoader();

					try {
						iconList.add(getComponentIcon(classLoader.loadClass(componentClassName)));
					} catch (ClassNotFoundException ex) {
						// A class that neither loader can find aborts the whole search with an
						// unchecked exception.
						throw new RuntimeException("Error loading class", e);
					}
				}
			}
		}
		// The custom box is searched every time, with no flag controlling it.
		customSearchBox.search(iconList);
	}

}
