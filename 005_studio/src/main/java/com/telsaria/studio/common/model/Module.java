/*
 * Models one module of a studio project: its name, description, the config objects attached to it,
 * its Maven dependencies and the base-project modules it builds on. Each nested subclass fixes the
 * module name and decides, through requiresBaseModule, which base modules it takes in when
 * addBaseProject walks a base project. Source and file locations all come from the project path
 * plus "modules" plus the module name. The GUI-facing subclasses start with a shared screen config
 * stub, and reading any path or document through that stub throws until a real config is set.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.ClassPathOptions;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.w3c.dom.Document;

public abstract class Module {
	/**
	 * Key string that is the same as the mavenDependencies field name.
	 */
	public static final String MAVEN_DEPENDENCIES = "mavenDependencies";

	protected Project project;

	protected final String name;
	protected final String description;

	/**
	 * The single config references are volatile, so a new value assigned through a setter becomes
	 * visible to other threads without locking; the collection fields below are not volatile.
	 */
	protected volatile ScreenConfig screenConfig;
	protected volatile MenuConfig menuConfig;
	protected volatile ServiceConfig serviceConfig;
	protected volatile PersistenceConfig persistenceConfig;
	protected List<MetadataConfig> metadataConfigs = new ArrayList<>();
	protected Set<ViewConfig> viewConfigs = new HashSet<>();
	protected Set<RestServiceConfig> restServiceConfigs = new HashSet<>();
	protected Set<RestQueryConfig> restQueryConfigs = new HashSet<>();

	protected List<BaseModule> baseModules = new ArrayList<>();

	protected LinkedHashSet<MavenDependency> mavenDependencies = new LinkedHashSet<>();

	/**
	 * One stub instance is shared by every Gui, Web and Desktop module as their initial screen
	 * config.
	 */
	protected static final ScreenConfig SCREEN_CONFIG_STUB = new ScreenConfigStub();

	/**
	 * Each argument is checked for null and a NullPointerException is thrown at once; description
	 * is also what toString returns.
	 */
	public Module(Project project, String name, String description) {
		Objects.requireNonNull(project);
		Objects.requireNonNull(name);
		Objects.requireNonNull(description);

		this.project = project;
		this.name = name;
		this.description = description;
	}

	public Project getProject() {
		return project;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public ScreenConfig getScreenConfig() {
		return screenConfig;
	}

	public void setScreenConfig(ScreenConfig screenConfig) {
		this.screenConfig = screenConfig;
	}

	public MenuConfig getMenuConfig() {
		return menuConfig;
	}

	public void setMenuConfig(MenuConfig menuConfig) {
		this.menuConfig = menuConfig;
	}

	/**
	 * The collection getters return the live fields, so a caller's changes alter this module
	 * directly.
	 */
	public List<MetadataConfig> getMetadataConfigs() {
		return metadataConfigs;
	}

	public void setMetadataConfigs(List<MetadataConfig> metadataConfig) {
		this.metadataConfigs = metadataConfig;
	}

	public PersistenceConfig getPersistenceConfig() {
		return persistenceConfig;
	}

	public void setPersistenceConfig(PersistenceConfig persistenceConfig) {
		this.persistenceConfig = persistenceConfig;
	}

	public LinkedHashSet<MavenDependency> getMavenDependencies() {
		return mavenDependencies;
	}

	public void setMavenDependencies(LinkedHashSet<MavenDependency> mavenDependencies) {
		this.mavenDependencies = mavenDependencies;
	}

	public Set<ViewConfig> getViewConfigs() {
		return viewConfigs;
	}

	/**
	 * Builds a new set holding only the entries whose isValid() is true, so editing the result
	 * leaves viewConfigs unchanged. The order follows the iteration order of the underlying
	 * HashSet.
	 */
	public Set<ViewConfig> getViewConfigForProjectModule() {
		Set<ViewConfig> result = new LinkedHashSet<>();
		for (ViewConfig viewConfig : viewConfigs) {
			if (viewConfig.isValid()) {
				result.add(viewConfig);
			}
		}
		return result;
	}

	public Set<RestServiceConfig> getRestServiceConfigs() {
		return restServiceConfigs;
	}

	public Set<RestQueryConfig> getRestQueryConfigs() {
		return restQueryConfigs;
	}

	public void addViewConfig(ViewConfig config) {
		viewConfigs.add(config);
	}

	public ServiceConfig getServiceConfig() {
		return serviceConfig;
	}

	public void setServiceConfig(ServiceConfig serviceConfig) {
		this.serviceConfig = serviceConfig;
	}

	public Path getPath() {
		return Paths.get(project.getPath(), "modules", name);
	}

	public Path getSrcPath() {
		return Paths.get(project.getPath(), "modules", name, "src");
	}

	public Path getWebPath() {
		return Paths.get(project.getPath(), "modules", name, "web");
	}

	/**
	 * sourceFile is resolved under the module's src directory.
	 */
	public Path getReferencePath(String sourceFile) {
		return Paths.get(getSrcPath().toString(), sourceFile);
	}

	public Path getClassPath(String className) {
		return getClassPath(className, ".java");
	}

	/**
	 * Turns a fully qualified name into a relative file path: "com.acme.Foo" with ".java" becomes
	 * src/com/acme/Foo.java under this module.
	 */
	public Path getClassPath(String className, String ext) {
		return getReferencePath(className.replace('.', '/') + ext);
	}

	public Path getGroovyClassPath(String className) {
		return getClassPath(className, ".groovy");
	}

	/**
	 * Returns path to the '.groovy' source file if it exists, otherwise path to the '.java' source file.
	 */
	public ClassPathOptions getJavaOrGroovyClassPath(String fqn) {
		// The .groovy file is looked for first. The flag given to ClassPathOptions is true only
		// when the code falls back to the .java path, which is returned even if that file does not
		// exist.
		Path groovyPath = getGroovyClassPath(fqn);
		if (Files.exists(groovyPath)) {
			return new ClassPathOptions(groovyPath, false);
		}
		return new ClassPathOptions(getClassPath(fqn), true);
	}

	public String getGradleBuildVariableName() {
		// For example, "core" gives "coreModule" and "web-themes" gives "web-themesModule".
		return name + "Module";
	}

	public List<BaseModule> getBaseModules() {
		return baseModules;
	}

	public abstract boolean requiresBaseModule(BaseModule baseModule);

	/**
	 * First adds every required module of baseProject that is not already listed. Only when none
	 * was newly added here does it search one level of baseProject's dependsOn projects, and it
	 * never looks deeper. contains() keeps duplicates out of baseModules.
	 */
	public void addBaseProject(BaseProject baseProject) {
		boolean baseModuleFound = false;
		for (BaseModule baseModule : baseProject.getModules()) {
			if (requiresBaseModule(baseModule) && !baseModules.contains(baseModule)) {
				baseModules.add(baseModule);
				baseModuleFound = true;
			}
		}

		// The flag stays false even when the required modules are already present, so that case
		// also goes on to the dependsOn projects.
		if (!baseModuleFound) {
			for (BaseProject subBaseProject : baseProject.getDependsOn()) {
				for (BaseModule baseModule : subBaseProject.getModules()) {
					if (requiresBaseModule(baseModule) && !baseModules.contains(baseModule)) {
						baseModules.add(baseModule);
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		return description;
	}

	public static class Global extends Module {
		public static final String NAME = "global";

		public Global(Project project) {
			super(project, NAME, "Global Module");
		}

		@Override
		public boolean requiresBaseModule(BaseModule baseModule) {
			return baseModule instanceof BaseModule.Global;
		}
	}

	public static class WebThemes extends Module {
		public static final String NAME = "web-themes";

		public WebThemes(Project project) {
			super(project, NAME, "Web Themes Module");
		}

		/**
		 * Only getPath is redirected to modules/web/themes; getSrcPath and getWebPath are not
		 * overridden and still build from the name "web-themes".
		 */
		@Override
		public Path getPath() {
			return Paths.get(project.getPath(), "modules", "web", "themes");
		}

		@Override
		public boolean requiresBaseModule(BaseModule baseModule) {
			return baseModule instanceof BaseModule.WebThemes;
		}
	}

	public static class Core extends Module {
		public static final String NAME = "core";

		private volatile FtsConfig ftsConfig;

		public Core(Project project) {
			super(project, NAME, "Core Module");
		}

		@Nullable
		public FtsConfig getFtsConfig() {
			return ftsConfig;
		}

		public void setFtsConfig(FtsConfig ftsConfig) {
			this.ftsConfig = ftsConfig;
		}

		@Override
		public boolean requiresBaseModule(BaseModule baseModule) {
			return baseModule instanceof BaseModule.Core;
		}
	}

	public static class Gui extends Module {
		public static final String NAME = "gui";

		public Gui(Project project) {
			super(project, NAME, "GUI Module");
			// getScreenConfig never returns null here, but until a real config replaces the stub,
			// getRealPath, getPath and getDocument throw IllegalStateException.
			setScreenConfig(SCREEN_CONFIG_STUB);
		}

		@Override
		public boolean requiresBaseModule(BaseModule baseModule) {
			return baseModule instanceof BaseModule.Gui || baseModule instanceof BaseModule.Client;
		}
	}

	public static class Web extends Module {
		public static final String NAME = "web";

		protected volatile String appName;

		public Web(Project project) {
			super(project, NAME, "Web Module");
			setScreenConfig(SCREEN_CONFIG_STUB);
		}

		@Override
		public boolean requiresBaseModule(BaseModule baseModule) {
			if (baseModule instanceof BaseModule.Web || baseModule instanceof BaseModule.Gui) {
				return true;
			}

			// A RestApi base module counts only when its base project and group are both non-null
			// and platform_6_1_plus accepts the group. The null checks run first, so the version
			// check never receives a null group.
			return baseModule instanceof BaseModule.RestApi && baseModule.getBaseProject() != null &&
					baseModule.getBaseProject().getGroup() != null &&
					BaseProjectVersions.platform_6_1_plus(baseModule.getBaseProject().getGroup());
		}

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}
	}

	public static class Desktop extends Module {
		public static final String NAME = "desktop";

		public static final String WEBSTART_BASE_PATH = "webstartBasePath";
		private volatile String webstartBasePath;

		public Desktop(Project project) {
			super(project, NAME, "Desktop Module");
			setScreenConfig(SCREEN_CONFIG_STUB);

			// The default is built from the project's module prefix: a prefix "app" gives
			// "app-webstart". A setter can replace it later.
			webstartBasePath = project.getModulePrefix() + "-webstart";
		}

		@Override
		public boolean requiresBaseModule(BaseModule baseModule) {
			return baseModule instanceof BaseModule.Desktop || baseModule instanceof BaseModule.Gui;
		}

		public String getWebstartBasePath() {
			return webstartBasePath;
		}

		public void setWebstartBasePath(String webstartBasePath) {
			this.webstartBasePath = webstartBasePath;
		}
	}

	public static class Portal extends Module {
		public static final String NAME = "portal";

		public Portal(Project project) {
			super(project, NAME, "Portal Module");
		}

		@Override
		public boolean requiresBaseModule(BaseModule baseModule) {
			if (baseModule instanceof BaseModule.Portal) {
				return true;
			}

			return baseModule instanceof BaseModule.RestApi && baseModule.getBaseProject() != null &&
					baseModule.getBaseProject().getGroup() != null &&
					BaseProjectVersions.platform_6_1_plus(baseModule.getBaseProject().getGroup());
		}
	}

	public static class WebToolkit extends Module {
		public static final String NAME = "web-toolkit";

		public WebToolkit(Project project) {
			super(project, NAME, "Web Toolkit Module");
		}

		@Override
		public boolean requiresBaseModule(BaseModule baseModule) {
			return baseModule instanceof BaseModule.WebToolkit;
		}
	}

	public static class PolymerClient extends Module {
		public static final String NAME = "polymer-client";
		public static final String WEB_APP_SUFFIX = "-front";

		public PolymerClient(Project project) {
			super(project, NAME, "Polymer Client Module");
		}

		@Override
		public boolean requiresBaseModule(BaseModule baseModule) {
			// Never requires a base module, so addBaseProject leaves baseModules empty for this
			// module.
			return false;
		}
	}

	public static class ScreenConfigStub extends ScreenConfig {
		public ScreenConfigStub() {
			// All three constructor arguments are null; the overridden accessors below throw
			// instead of returning them.
			super(null, null, null);
		}

		@Override
		public Path getRealPath() {
			throw new IllegalStateException("ScreenConfig is not initialized");
		}

		@Override
		public String getPath() {
			throw new IllegalStateException("ScreenConfig is not initialized");
		}

		@Override
		public Document getDocument() {
			throw new IllegalStateException("ScreenConfig is not initialized");
		}
	}
}
