/*
 * Turns screen templates into Screen objects and saves them into the project. The create methods
 * build a binding map from project settings and template properties, run the template engine over
 * descriptor and controller sources and file names, and derive the screen id, reference and
 * controller name. saveScreen then adds a copy to the project, posts change events, stores the
 * processed localized messages and, for non-editor screens, adds a menu entry. For standard entity
 * screens, createAndSaveStandardScreens builds a screen view, runs a builder per screen kind, then
 * saves each result through saveScreen; the static helpers compute default screen packages and
 * folder names.
 */
package com.telsaria.studio.backend.sd.template;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.md.MenuXmlParser;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.backend.template.ApplicationTemplateLoader;
import com.telsaria.studio.backend.template.TemplateCreator;
import com.telsaria.studio.backend.template.TemplateLoader;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.MenuConfigChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.events.ViewChangeEvent;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MenuConfig;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.TemplateLocMessage;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class ScreenCreator extends TemplateCreator {
	public static final String GROOVY_FILE_EXT = "groovy";
	public static final String CONTROLLER_SOURCE_FILE_NAME = "controller";
	public static final String DESCRIPTOR_SOURCE_FILE_NAME = "descriptor";

	public static final String BROWSER_TEMPLATE_DIR_NAME = "browse-screen";
	public static final String EDITOR_TEMPLATE_DIR_NAME = "editor-screen";
	public static final String SINGLE_TEMPLATE_DIR_NAME = "single-screen";
	public static final String COMBINED_TEMPLATE_DIR_NAME = "combined-screen";

	private Logger log = LoggerFactory.getLogger(TemplateLoader.class);
	private ScreenXmlParser screenXmlParser;
	private TemplateApi templateApi;
	/**
	 * Package-visible; EntityTemplateCreator.run uses it to look up a screen template by its
	 * directory name.
	 */
	ApplicationTemplateLoader appTemplateLoader;
	private EventEngine eventEngine;
	private MenuXmlParser menuXmlParser;
	private LocMessageLoader messageLoader;

	public ScreenCreator(Project project, ScreenLoader screenLoader, TemplateEngine templateEngine, ScreenXmlParser screenXmlParser,
						 TemplateApi templateApi, ApplicationTemplateLoader appTemplateLoader, EventEngine eventEngine, MenuXmlParser menuXmlParser,
						 LocMessageLoader messageLoader, JavaParser javaParser, ViewController viewController) {

		super(project, screenLoader, templateEngine, javaParser, viewController);
		this.screenXmlParser = screenXmlParser;
		this.templateApi = templateApi;
		this.appTemplateLoader = appTemplateLoader;
		this.eventEngine = eventEngine;
		this.menuXmlParser = menuXmlParser;
		this.messageLoader = messageLoader;
	}

	/**
	 * Module root package plus the optional "settingsDefaultPackageForScreen" setting, with
	 * slashes and backslashes turned into dots: root "com.acme", module "web", setting
	 * "ui/screens" gives "com.acme.web.ui.screens".
	 */
	public static String getRootPackageForScreen(Project project, String moduleName){
    	String defaultParentPackage = project.getSettingsValue("settingsDefaultPackageForScreen");
    	String result = project.getRootPackage() + "." + moduleName;
    	if(StringUtils.isNotBlank(defaultParentPackage)){
			result += "." + defaultParentPackage.replace('\\', '.').replace('/', '.');
		}
    	return result;
	}

	/**
	 * Example with "repeatEntityPackageForScreen" true: root "com.acme", module "web", entity
	 * package "com.acme.entity.sales", class "Customer" gives "com.acme.web.sales.customer". With
	 * the setting false, the entity package is skipped and the result is "com.acme.web.customer".
	 */
	public static String generateDefaultScreenPackage(Project project, @Nonnull Entity entity, String moduleName) {
		String rootPackage = project.getRootPackage();

		StringBuilder result = new StringBuilder(getRootPackageForScreen(project, moduleName));

		String repeatEntityPackageForScreen = project.getSettingsValue("repeatEntityPackageForScreen", "false");
		if(Boolean.parseBoolean(repeatEntityPackageForScreen)){
			String packageName = entity.getPackageName();
			// Removes the first match of the root package (dots escaped for the regex) plus one
			// following dot, so "com.acme.entity.sales" becomes "entity.sales".
			packageName = packageName.trim().replaceFirst(rootPackage.replace(".","\\.") + "(\\.)?", "");
			if (StringUtils.isNotBlank(packageName)) {
				// Empty segments are dropped, and so are segments named exactly "entity" or
				// "entities".
				Splitter.on('.').omitEmptyStrings().splitToList(packageName).stream()
						.filter(s -> !s.equals("entity") && !s.equals("entities"))
						.forEach(s -> result.append('.').append(s));
			}
		}
		// The entity folder name is appended whatever the setting, so the package always ends in
		// it.
		result.append('.').append(generateEntityFolderName(project, entity));

		return result.toString();
	}

	/**
	 * Produces one screen per distinct descriptor source name, each built from the sources of that
	 * descriptor's group. A null language falls back to Java; a non-screen template is rejected
	 * before anything is built.
	 */
	public Collection<Screen> create(@Nonnull CommonTemplate template, Module module, String packageName, @Nullable SourceType controllerLang) {
		if (controllerLang == null) {
			controllerLang = SourceType.JAVA;
		}

		if (template.getTemplateType() != CommonTemplate.TemplateType.SCREEN) {
			throw new IllegalArgumentException("Incorrect screen template type: " + template.getTemplateType());
		}

		List<Screen> createdScreens = new ArrayList<>();

		// Keyed by full source name, so several items sharing a descriptor name yield one screen
		// rather than duplicates.
		Set<String> usedDescriptors = new HashSet<>();
		for (CommonTemplate.SourceFileItem sourceItem : template.getSourceFileItems()) {
			String sourceName = sourceItem.getName();
			if (StringUtils.equals(sourceItem.getNameLastPart(), DESCRIPTOR_SOURCE_FILE_NAME)
					&& !usedDescriptors.contains(sourceName)) {
				createdScreens.add(create(template, module, packageName, controllerLang, sourceItem.getGroup()));
				usedDescriptors.add(sourceName);
			}
		}
		return createdScreens;
	}

	/**
	 * Needs a descriptor and a controller matching the requested language in the same group;
	 * either one missing throws IllegalArgumentException. The binding built here is shared by
	 * every template string processed below, and by processLocMessages.
	 */
	public Screen create(@Nonnull CommonTemplate template, Module module, String packageName, SourceType controllerLang, @Nullable String sourceGroup) {
		// find descriptor and controller source
		CommonTemplate.SourceFileItem descriptorSourceItem = template.getSourcesByName(DESCRIPTOR_SOURCE_FILE_NAME, sourceGroup).stream()
				.findFirst().orElse(null);
		if (descriptorSourceItem == null) {
			throw new IllegalArgumentException("Descriptor source file not found in screen template");
		}
		CommonTemplate.SourceFileItem controllerSourceItem = null;
		List<CommonTemplate.SourceFileItem> controllerSources = template.getSourcesByName(CONTROLLER_SOURCE_FILE_NAME, sourceGroup);
		for (CommonTemplate.SourceFileItem sourceFileItem : controllerSources) {
			// getExt carries the leading dot while getFileExt does not, so "." is prepended:
			// ".groovy" equals "." + "groovy".
			if (Objects.equals(controllerLang.getExt(), "." + sourceFileItem.getFileExt())) {
				controllerSourceItem = sourceFileItem;
				break;
			}
		}
		if (controllerSourceItem == null) {
			throw new IllegalArgumentException("Controller source file not found in screen template");
		}

		Map<String, Object> binding = createBinding(template, packageName);
		
		String descriptorSourceCode = descriptorSourceItem.getSourceCode();
		// Sources and names go through the template engine only when containsCodeInset reports an
		// inset; plain text is used as is.
		if (containsCodeInset(descriptorSourceCode)) {
			descriptorSourceCode = templateEngine.processString(descriptorSourceCode, binding);
		}

		Screen screen = new Screen();
		screen.setModule(module);

		// The descriptor is parsed and printed back, so the stored XML is the printer's output
		// rather than the raw template text.
		Document document = StudioXml.parse(descriptorSourceCode);
		screen.setXml(StudioXml.print(document, project));

		String descriptorName = descriptorSourceItem.getTemplateFileNameWithExt();
		if (containsCodeInset(descriptorName)) {
			descriptorName = templateEngine.processString(descriptorName, binding);
		}
		// generate screen id
		Object screenId = binding.get("screenId");
		// screen id not specified in custom template
		if (!(screenId instanceof CharSequence)) {
			// A template binding may supply "screenId"; only a CharSequence counts, and otherwise
			// the id comes from the descriptor file name and an entity-typed property value.
			Entity firstEntity = null;
			for (TemplateProperty property : template.getProperties()) {
				if (property.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
					firstEntity = (Entity) property.getValue();
				}
			}
			// With descriptor "customer-browse.xml", an entity and namespace "sales", this gives
			// "sales$Customer.browse"; without an entity it gives "customer-browse".
			screenId = generateIdForTemplate(descriptorName, firstEntity);
		}
		screen.setId(String.valueOf(screenId));

		// Package dots become slashes: "com.acme.web.customer" with "customer-browse.xml" gives
		// "com/acme/web/customer/customer-browse.xml".
		screen.setReference(packageName.replace('.', '/') + "/" + descriptorName);
		// Processed XML is seeded from the printed XML before inheritance processing and attribute
		// extraction run on the screen.
		screen.setProcessedXml(screen.getXml());
		screenLoader.processXmlInheritance(screen);
		screenXmlParser.xmlToAttributes(screen);

		String controllerFileName = controllerSourceItem.getTemplateFileName();
		if (containsCodeInset(controllerFileName)) {
			controllerFileName = templateEngine.processString(controllerFileName, binding);
		}

		screen.setControllerName(packageName + "." + controllerFileName);
		// The language comes from the chosen controller file's extension: "groovy" maps to GROOVY
		// and anything else to JAVA.
		screen.setControllerLang(controllerSourceItem.getFileExt().equals(GROOVY_FILE_EXT) ? SourceType.GROOVY : SourceType.JAVA);

		String controllerSource = controllerSourceItem.getSourceCode();
		if (containsCodeInset(controllerSource)) {
			controllerSource = templateEngine.processString(controllerSource, binding);
		}
		screen.setController(controllerSource);

		// The agent is set only when the property exists and its value really is a Screen.Agent;
		// other values are ignored.
		TemplateProperty agentTypeProperty = template.getProperty(TemplateProperty.PropertyType.AGENT_TYPE);
		if (agentTypeProperty != null) {
			Object agentType = agentTypeProperty.getValue();
			if (agentType instanceof Screen.Agent) {
				screen.setAgent(((Screen.Agent) agentType));
			}
		}

		// saveScreen later reads template.getProcessedMessages(), so create must run on the same
		// template before saveScreen.
		processLocMessages(template, binding);

		return screen;
	}

	/**
	 * Registers a copy made by the screen loader for the screen's module and returns that copy.
	 * Messages and the menu entry use the id and module of the screen passed in. Events are
	 * created before the copy is added and posted afterwards.
	 */
	public Screen saveScreen(CommonTemplate template, Screen screen) {
		Screen newScreen = screenLoader.create(screen.getModule());

		ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
		ScreenChangeEvent screenChangeEvent = new ScreenChangeEvent(newScreen, this);
		screenChangeEvent.setNewScreen(true);

		newScreen.copyFrom(screen);

		project.addScreen(newScreen);

		screenChangeEvent.postIfChanged(eventEngine);
		projectChangeEvent.postIfChanged(eventEngine);

		for (TemplateLocMessage locMessage : template.getProcessedMessages()) {
			messageLoader.saveMessage(screen.getModule(), screen.getMessagesPack(), locMessage);
		}

		// Screens whose id ends in ".edit" get no menu entry even when the template carries a menu
		// item.
		TemplateProperty menuItemProperty = template.getProperty(TemplateProperty.PropertyType.MENU_ITEM);
		if (menuItemProperty != null && menuItemProperty.getValue() instanceof MenuItem
				&& !StringUtils.endsWith(screen.getId(), ".edit")) {
			// The caption stays null unless an overridden message with the same key as the
			// processed "caption" message has a non-blank "default" value; null makes
			// registerScreenInMenu fall back to a caption made from the screen id.
			String menuCaption = null;
			TemplateLocMessage processedCaptionLocMsg = template.getProcessedMessages().stream()
					.filter(templateLocMessage -> "caption".equals(templateLocMessage.getRole()))
					.findFirst().orElse(null);
			if (processedCaptionLocMsg != null) {
				boolean hasOverriddenMsg =
						template.getOverriddenMessages().stream()
								.anyMatch(overLocMessage -> Objects.equals(overLocMessage.getKey(), processedCaptionLocMsg.getKey())
										&& StringUtils.isNotBlank(overLocMessage.getValues().get("default")));
				if (hasOverriddenMsg) {
					menuCaption = processedCaptionLocMsg.getValues().get("default");
				}
			}
			addScreenToMenu(screen.getId(), menuCaption, screen.getModule(), ((MenuItem) menuItemProperty.getValue()));
		}

		return newScreen;
	}

	private Map<String, Object> createBinding(CommonTemplate template, String packageName) {
		Map<String, Object> binding = new HashMap<>();

		binding.put("api", templateApi);
		binding.put("xmlNamespace_window", StudioXml.getCubaNamespace(project, "window"));
		binding.put("packageName", packageName);

		binding.put("copyright", templateEngine.processCommentString(project.getCopyright(), packageName, project.getName()));
		binding.put("classComment", templateEngine.processCommentString(project.getClassComment(), packageName, project.getName()));

		for (TemplateProperty property : template.getProperties()) {
			processCustomProperty(binding, template, property);
		}

		return binding;
	}

	/**
	 * NONE returns an empty map before any view is created or saved; any other type creates and
	 * stores the screen view first.
	 */
	public Map<CommonTemplate, Screen> createStandardScreens(MappingEntity.StandardScreensType screenType, Entity entity, Module module, String packageName, ViewConfig viewConfig) {
		if (screenType == MappingEntity.StandardScreensType.NONE) {
			return Collections.emptyMap();
		}

		View screenView = createAndSaveScreenView(entity, viewConfig);
		return createStandardScreens(screenType, entity, module, packageName, screenView);
	}

	/**
	 * BROWSER_AND_EDITOR yields two entries, the other non-NONE types one. Entries are keyed by
	 * template in a HashMap, so the later save order is not fixed.
	 */
	public Map<CommonTemplate, Screen> createStandardScreens(MappingEntity.StandardScreensType screenType, Entity entity, Module module, String packageName, View screenView) {
		if (screenType == MappingEntity.StandardScreensType.NONE) {
			return Collections.emptyMap();
		}

		Map<CommonTemplate, Screen> newScreens = new HashMap<>();
		if (screenType == MappingEntity.StandardScreensType.BROWSER || screenType == MappingEntity.StandardScreensType.BROWSER_AND_EDITOR) {
			ScreenBuilder screenBuilder = new BrowseScreenBuilder(this, entity, BROWSER_TEMPLATE_DIR_NAME, module, packageName, screenView);
			screenBuilder.build();
			newScreens.put(screenBuilder.getTemplate(), screenBuilder.getScreen());
		}
		if (screenType == MappingEntity.StandardScreensType.EDITOR || screenType == MappingEntity.StandardScreensType.BROWSER_AND_EDITOR) {
			ScreenBuilder screenBuilder = new EditorScreenBuilder(this, entity, EDITOR_TEMPLATE_DIR_NAME, module, packageName, screenView);
			screenBuilder.build();
			newScreens.put(screenBuilder.getTemplate(), screenBuilder.getScreen());
		}
		if (screenType == MappingEntity.StandardScreensType.SINGLE_SCREEN) {
			// On platform 6.7 and later the combined-screen template directory is used, otherwise
			// single-screen.
			ScreenBuilder screenBuilder = new SingleScreenBuilder(this, entity,
					BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup()) ? COMBINED_TEMPLATE_DIR_NAME : SINGLE_TEMPLATE_DIR_NAME,
					module, packageName, screenView);
			screenBuilder.build();
			newScreens.put(screenBuilder.getTemplate(), screenBuilder.getScreen());
		}

		return newScreens;
	}

	public void createAndSaveStandardScreens(MappingEntity.StandardScreensType screenType, Entity entity,
											 Module module, String packageName, MenuItem menu, ViewConfig viewConfig) {

		Map<CommonTemplate, Screen> newScreens = createStandardScreens(screenType, entity, module, packageName, viewConfig);
		saveScreens(menu, newScreens);
	}

	/**
	 * Only browser or lookup ids get the given menu written into their MENU_ITEM property before
	 * saving.
	 */
	private void saveScreens(MenuItem menu, Map<CommonTemplate, Screen> newScreens) {
		for (Map.Entry<CommonTemplate, Screen> entry : newScreens.entrySet()) {
			CommonTemplate template = entry.getKey();
			Screen newScreen = entry.getValue();

			if (isBrowserScreen(newScreen.getId())) {
				TemplateProperty menuItemProperty = template.getProperty(TemplateProperty.PropertyType.MENU_ITEM);
				if (menuItemProperty != null)
					menuItemProperty.setValue(menu);
			}

			saveScreen(template, newScreen);
		}
	}

	private boolean isBrowserScreen(String screenId) {
		// Matches ids such as "sales$Customer.browse" or "sales$Customer.lookup".
		return screenId.endsWith(".browse") || screenId.endsWith(".lookup");
	}

	/**
	 * A Gui module's entry goes into the Web module's menu config. If the project also has a
	 * desktop client, the same entry is added to the first desktop menu whose id matches the given
	 * menu or that points at the same screen.
	 */
	private void addScreenToMenu(String screenId, @Nullable String menuCaption, Module module, MenuItem menu) {
		boolean gui = false;
		Module menuModule = module;
		if (module instanceof Module.Gui) {
			menuModule = module.getProject().getModule(Module.Web.class);
			gui = true;
		}
		if (!screenRegisteredInMenu(menu, screenId)) {
			registerScreenInMenu(screenId, menuCaption, menu, menuModule);
		}

		if (module.getProject().isDesktopClient() && gui) {
			Module.Desktop desktopModule = module.getProject().getModule(Module.Desktop.class);
			List<MenuItem> desktopMenus = new ArrayList<>();
			findMenus(desktopModule.getMenuConfig().getRoot(), desktopMenus);

			for (MenuItem desktopMenu : desktopMenus) {

				// && binds tighter than ||: a match is either an equal non-blank id or two screen
				// items with equal screens.
				if (StringUtils.isNotBlank(desktopMenu.getId()) && desktopMenu.getId().equals(menu.getId())
						|| desktopMenu instanceof MenuScreenItem && menu instanceof MenuScreenItem
						&& Objects.equals(((MenuScreenItem) desktopMenu).getScreen(), ((MenuScreenItem) menu).getScreen())) {

					if (!screenRegisteredInMenu(desktopMenu, screenId)) {
						registerScreenInMenu(screenId, menuCaption, desktopMenu, desktopModule);
					}
					break;
				}
			}
		}
	}

	/**
	 * Checks direct submenus only; a screen nested deeper is not found.
	 */
	private boolean screenRegisteredInMenu(MenuItem menuItem, String screenId) {
		for (MenuItem submenu : menuItem.getSubmenus()) {
			if (Objects.equals(screenId, submenu.getItemIdentifier())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops with a log entry when the screen is already a direct submenu. Otherwise appends a
	 * screen item, regenerates the menu XML, posts the change, and writes a
	 * "menu-config.<screenId>" caption into the module's main message pack if one exists.
	 */
	private void registerScreenInMenu(String screenId, @Nullable String menuCaption, MenuItem menu, Module menuModule) {
		for (MenuItem menuItem : menu.getSubmenus()) {
			if (Objects.equals(screenId, menuItem.getItemIdentifier())) {
				log.info("screen {} already added to menu {}", screenId, menu.getItemIdentifier());
				return;
			}
		}

		MenuConfig menuConfig = menuModule.getMenuConfig();

		MenuConfigChangeEvent menuConfigChangeEvent = new MenuConfigChangeEvent(menuConfig, this);
		MenuScreenItem newMenuItem = new MenuScreenItem();
		// Platform 6.5 and later reference the screen through the item's screen field; older ones
		// use the screen id as the item id.
		if (BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup())) {
			newMenuItem.setScreen(screenId);
		} else {
			newMenuItem.setId(screenId);
		}
		menu.getSubmenus().add(newMenuItem);
		// The child is added and linked to its parent before treeToXml serializes the tree.
		newMenuItem.setParent(menu);
		menuXmlParser.treeToXml(menuConfig);
		menuConfigChangeEvent.postIfChanged(eventEngine);

		String mainMessagePack = messageLoader.getMainMessagePack(menuModule);
		if (mainMessagePack == null) {
			return;
		}

		String key = "menu-config." + screenId;
		LocMessage msg = messageLoader.loadMessage(menuModule, mainMessagePack, key);
		// A blank caption is replaced by a natural caption built from the screen id.
		String msgValue = StringUtils.isBlank(menuCaption) ? StudioUtils.makeScreenNaturalCaption(screenId, project) : menuCaption;
		msg.getValues().put("default", msgValue);
		messageLoader.saveMessage(menuModule, mainMessagePack, msg);
	}

	/**
	 * Depth-first collection of submenu containers; screen items and separators are skipped, and
	 * nothing below them is visited.
	 */
	private void findMenus(MenuItem rootItem, List<MenuItem> items) {
		for (MenuItem menuItem : rootItem.getSubmenus()) {
			if (menuItem instanceof MenuScreenItem || menuItem.isSeparator()) {
				continue;
			}
			items.add(menuItem);
			findMenus(menuItem, items);
		}
	}

	/**
	 * Builds a view extending "_local" named "<ClassName>-screen-view" that adds each many-to-one
	 * entity attribute with its "_minimal" view. With no such attribute nothing is saved and the
	 * entity's own "_local" view is returned.
	 */
	private View createAndSaveScreenView(Entity entity, ViewConfig defaultViewConfig) {
		View screenView = new View();

		ViewChangeEvent viewChangeEvent = new ViewChangeEvent(screenView, this, true);

		screenView.setEntity(entity);
		screenView.setViewConfig(defaultViewConfig);
		screenView.setParentName("_local");
		screenView.setName(entity.getClassName() + "-screen-view");

		for (EntityAttribute attribute : entity.getAttributes()) {
			if (attribute.getCardinality() != EntityAttribute.Cardinality.MANY_TO_ONE || !(attribute.getType() instanceof Entity)) {
				continue;
			}

			View.Property property = new View.Property();
			property.setName(attribute.getName());
			property.setEntity(((Entity) attribute.getType()));
			property.setClass(true);
			property.setViewName("_minimal");
			screenView.getProperties().add(property);
		}

		if (screenView.getProperties().isEmpty()) {
			return entity.getView("_local");
		}

		viewChangeEvent.postIfChanged(eventEngine);

		ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
		// The view is added to the entity's views under the application lock.
		project.getAppLock().execute(() -> screenView.getEntity().getViews().add(screenView));
		projectChangeEvent.postIfChanged(eventEngine);

		return screenView;
	}

	/**
	 * Only the last extension is cut: "a.b.xml" becomes "a.b". A blank name or a null entity
	 * returns the stripped name unchanged.
	 */
	private String generateIdForTemplate(@Nonnull String fileName, @Nullable Entity entity) {
		int dotPos = fileName.lastIndexOf(".");
		if (dotPos > -1) {
			fileName = fileName.substring(0, dotPos);
		}
		if (StringUtils.isBlank(fileName) || entity == null) {
			return fileName;
		}
		return project.getNamespace() + "$" + Character.toUpperCase(fileName.charAt(0)) + fileName.substring(1).replace('-', '.');
	}

	/**
	 * A blank class name is returned as is. Otherwise the name is optionally converted with
	 * EntityDesignHelper.toUnderscore and then lower-cased, so "SalesOrder" becomes "salesorder"
	 * with the setting off.
	 */
	public static String generateEntityFolderName(Project project, Entity entity) {
		String className = entity.getClassName();
		if(StringUtils.isBlank(className)){
			return className;
		} else {
			String separateEntityPackageWithUnderscore = project.getSettingsValue("separateEntityPackageWithUnderscore", "false");
			if(Boolean.valueOf(separateEntityPackageWithUnderscore)){
				className = EntityDesignHelper.toUnderscore(className);
			}
			return className.toLowerCase();
		}
	}

	/**
	 * Inner class that uses the enclosing creator's project, template loader and create method.
	 * getTemplate and getScreen return null until run completes.
	 */
	public abstract class EntityTemplateCreator {
		private Entity entity;
		private String templateDirName;
		private Module module;
		private String packageName;
		private CommonTemplate template;
		private Screen screen;

		public EntityTemplateCreator(Entity entity, String templateDirName, Module module, String packageName) {
			this.entity = entity;
			this.templateDirName = templateDirName;
			this.module = module;
			this.packageName = packageName;
		}

		/**
		 * The order matters: the entity goes into the "entity" property, then default properties
		 * and the subclass's initProperties are applied, and only then is the screen created with
		 * a Java controller and no source group.
		 */
		public void run() {
			template = appTemplateLoader.findCubaTemplateByDirName(project, CommonTemplate.TemplateType.SCREEN, templateDirName);
			TemplateProperty entityProperty = template.getProperty("entity");
			entityProperty.setValue(entity);

			initDefaultTemplateProperties(template);
			initProperties(template);
			// The entity folder name is appended, so "com.acme.web" with entity Customer gives
			// package "com.acme.web.customer".
			screen = create(template, module, packageName + "." + generateEntityFolderName(project, entity),
					SourceType.JAVA, null);
		}

		protected abstract void initProperties(CommonTemplate template);

		public CommonTemplate getTemplate() {
			return template;
		}

		public Screen getScreen() {
			return screen;
		}
	}
}
