/*
 * Keeps the project's app-component.xml descriptor, in the global module's root directory, in step
 * with the project's modules, data stores and base projects. A full descriptor is rendered from a
 * template that gets flags and property text gathered from the project, and it is either added as
 * a new file or written over an existing file's text. Smaller edits go through the file's DOM
 * model: callers record which modules changed with markModuleAsChanged, and a later
 * checkAppComponentDescriptor consumes those marks, adding or dropping module entries, artifacts
 * and properties inside one write command. Other public methods patch single parts, such as the db
 * artifact, the additional store properties or the artifact name prefixes.
 */
package com.telsaria.studio.backend.appcomponent;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.dom.appcomponent.AppComponentItem;
import com.telsaria.studio.backend.dom.appcomponent.ArtifactItem;
import com.telsaria.studio.backend.dom.appcomponent.ModuleItem;
import com.telsaria.studio.backend.dom.appcomponent.PropertyItem;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;
import com.intellij.psi.search.GlobalSearchScopesCore;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppComponentDescriptorLoader {

    private static final Logger log = Logger.getInstance(AppComponentDescriptorLoader.class);

    private final Project project;

    private final StudioProject studioProject;
    private final DdlLoader ddlLoader;
    private final TemplateEngine templateEngine;
    private final AppPropertiesFacade appPropertiesFacade;
    private final SearchHelper searchHelper;
    private final CubaModuleManager cubaModuleManager;
    private final PsiFileFactory psiFileFactory;
    private final CodeStyleManager codeStyleManager;

    private final DomManager domManager;

    /**
     * Modules marked by markModuleAsChanged and not yet checked. checkModule removes each module
     * as soon as it looks at it, so a mark is acted on at most once.
     */
    private final Set<CubaModule> changedModules = new HashSet<>();

    /**
     * Looks up each project service it needs once and keeps it for the loader's lifetime.
     * getInstance returns the per-project service instance.
     */
    public AppComponentDescriptorLoader(Project project) {
        this.project = project;

        this.studioProject = StudioProject.getInstance(project);
        this.ddlLoader = DdlLoader.getInstance(project);
        this.templateEngine = TemplateEngine.getInstance();
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.psiFileFactory = PsiFileFactory.getInstance(project);
        this.codeStyleManager = CodeStyleManager.getInstance(project);
        this.domManager = DomManager.getDomManager(project);
    }

    public static AppComponentDescriptorLoader getInstance(Project project) {
        return ServiceManager.getService(project, AppComponentDescriptorLoader.class);
    }

    /**
     * Searches only the global module's scope, for app-component.xml directly under the project
     * root path. Returns null without searching when there is no global module.
     */
    @Nullable
    public XmlFile findAppComponentDescriptor() {
        Module module = cubaModuleManager.getModuleMain(CubaModule.GLOBAL);
        if (module == null) {
            log.warn("Global module not found");
            return null;
        }

        return searchHelper.findFile(Paths.get(studioProject.getRootPath(), "app-component.xml"), XmlFile.class, module.getModuleScope());
    }

    /**
     * Renders the descriptor text before the write action starts. Inside the action it builds an
     * in-memory XML file, reformats it and adds it to the directory found at the project root in
     * the global module's scope. The returned file is the one directory.add puts in place, not the
     * in-memory copy. When the global module or its root directory can't be found, the result is
     * null and nothing is written.
     */
    public XmlFile createAppComponentDescriptor() {
        String text = getAppComponentDescriptorSource();

        return StudioUtils.runWriteCommandAction(project, "Create App Component Descriptor",
                () -> {
                    XmlFile file = (XmlFile) psiFileFactory.createFileFromText("app-component.xml", XmlFileType.INSTANCE, text);
                    codeStyleManager.reformat(file);

                    Module module = cubaModuleManager.getModuleMain(CubaModule.GLOBAL);
                    if (module == null) {
                        log.warn("Global module not found");
                        return null;
                    }

                    PsiDirectory directory = searchHelper.findDirectory(studioProject.getRootPath(), module.getModuleScope());
                    if (directory == null) {
                        log.warn("Global module root directory not found");
                        return null;
                    }

                    return (XmlFile) directory.add(file);
                });
    }

    /**
     * Replaces the whole text of an existing descriptor with freshly rendered template output. If
     * the file has no document, it returns and leaves the file untouched.
     */
    public void recreateAppComponentDescriptor(XmlFile file) {
        String newText = getAppComponentDescriptorSource();

        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        Document document = documentManager.getDocument(file);
        if (document == null) {
            return;
        }

        WriteCommandAction.runWriteCommandAction(project, "Recreate App Component Descriptor", null, () -> {
            document.setText(newText);
            // The document is committed before reformatting so that the PSI tree the code style
            // manager works on reflects the new text, not the old one.
            documentManager.commitDocument(document);

            codeStyleManager.reformat(file);
        });
    }

    /**
     * Builds the template parameters: the project kind flags, the module prefix, the base project
     * groups for dependsOn, and one ready-made block of property elements per module. Property
     * keys other than the global one are put only for the module types the project has, so for the
     * others the template sees no value at all.
     */
    private String getAppComponentDescriptorSource() {
        Map<String, Object> params = new HashMap<>();
        params.put("modulePrefix", studioProject.getModulePrefix());
        params.put("project_webToolkit", studioProject.isWebToolkit());
        params.put("project_core", studioProject.isCore());
        params.put("project_gui", studioProject.isGui());
        params.put("project_web", studioProject.isWebClient());
        params.put("project_portal", studioProject.isPortal());
        params.put("project_desktop", studioProject.isDesktopClient());

        boolean projectWebThemesModule = cubaModuleManager.getModuleRoot(CubaModule.WEB_THEMES) != null;
        params.put("project_webThemesModule", projectWebThemesModule);
        params.put("dependsOn", getDependsOn());

        // Becomes true as soon as the DDL loader reports init scripts for any updatable RDBMS
        // store. With no such stores it stays false.
        boolean initScriptsExist = DataStore.getAllUpdatableRdbms(studioProject)
                .stream()
                .anyMatch(this::isInitScriptsExist);
        params.put("initScriptsExist", initScriptsExist);
        params.put("project_7_0_plus", PlatformVersion.platform_7_0_plus(project));
        params.put("project_webThemes_7_0_plus", isProjectWebThemesPlatformSeven());

        params.put("global_properties", getGlobalModulePropertiesAsString());
        if (studioProject.isCore()) {
            params.put("core_properties", getModulePropertiesAsString(CubaModule.CORE));
        }
        if (studioProject.isWebClient()) {
            params.put("web_properties", getModulePropertiesAsString(CubaModule.WEB));
        }
        if (studioProject.isPortal()) {
            params.put("portal_properties", getModulePropertiesAsString(CubaModule.PORTAL));
        }
        if (studioProject.isDesktopClient()) {
            params.put("desktop_properties", getModulePropertiesAsString(CubaModule.DESKTOP));
        }

        return templateEngine.processFile("appcomponent/app-component.xml", params);
    }

    //Platform is 7.0 or newer and the project has a theme extension or a custom theme
    private boolean isProjectWebThemesPlatformSeven() {
        ThemeManager themeManager = ThemeManager.getInstance(project);
        return PlatformVersion.platform_7_0_plus(project) &&
                (themeManager.isThemeExtensionExists() || themeManager.isCustomThemeExists());
    }

    /**
     * Wraps the DDL loader call so that the store stream above can use a method reference.
     */
    private boolean isInitScriptsExist(RdbmsStore dataStore) {
        return ddlLoader.initScriptsExist(dataStore);
    }

    /**
     * Collects the artifact group of each of the project's own base projects. The HashSet drops
     * duplicates but gives no fixed order: groups a, b and a yield "a, b" or "b, a", and no base
     * projects yield an empty string.
     */
    private String getDependsOn() {
        Set<String> artifacts = new HashSet<>();
        for (BaseProject baseProject : studioProject.getOwnBaseProjects()) {
            artifacts.add(baseProject.getArtifactGroup());
        }

        return Joiner.on(", ").join(artifacts);
    }

    /**
     * When the project has a core or web client module, the global properties come from the
     * project's settings. Otherwise two fixed additive entries point at files in the project root.
     * For a root path of /p, the metadata config becomes +/p/metadata.xml and the views config
     * becomes +/p/views.xml, in HashMap order.
     */
    private String getGlobalModulePropertiesAsString() {
        if (studioProject.isCore() || studioProject.isWebClient()) {
            return getModulePropertiesAsString(CubaModule.GLOBAL);
        }

        String projectPath = studioProject.getRootPath();
        String metadataConfig = "+" + projectPath + "/metadata.xml";
        String viewsConfig = "+" + projectPath + "/views.xml";

        Map<String, String> properties = new HashMap<>();
        properties.put("cuba.metadataConfig", metadataConfig);
        properties.put("cuba.viewsConfig", viewsConfig);

        return getModulePropertiesAsString(properties);
    }

    private String getModulePropertiesAsString(CubaModule module) {
        Map<String, String> rawProperties = getModulePropertiesAsMap(module);
        return getModulePropertiesAsString(rawProperties);
    }

    /**
     * Turns each entry into one property element preceded by eight spaces, with no line break
     * between elements. Names and values are copied in as they are. An entry named a with value +x
     * gives one element with exactly those attributes, and an empty map yields an empty string.
     */
    private String getModulePropertiesAsString(Map<String, String> rawProperties) {
        StringBuilder propsStr = new StringBuilder();
        for (Map.Entry<String, String> rawProperty : rawProperties.entrySet()) {
            propsStr.append("        ")
                    .append("<property name=\"")
                    .append(rawProperty.getKey())
                    .append("\" value=\"")
                    .append(rawProperty.getValue())
                    .append("\"/>");
        }

        return propsStr.toString();
    }

    /**
     * Gathers the module's configured values for each known property name, in a LinkedHashMap so
     * the map keeps the order of the names. Only names with at least one kept value get an entry.
     */
    private Map<String, String> getModulePropertiesAsMap(CubaModule module) {
        Map<String, String> properties = new LinkedHashMap<>();

        // The built AppProperties lists the names by the web studio's Scope: the module's names are
        // those of the Scope of the same name, and a module without one has none.
        List<String> propertyNames = Arrays.stream(Scope.values())
                .filter(scope -> scope.name().equals(module.name()))
                .findFirst()
                .map(AppProperties::getConfigPropertyNames)
                .orElse(Collections.emptyList());
        // Filters each name's values: null or empty values are dropped, a file property is dropped
        // when its file isn't found in the module's production scope, and the LinkedHashSet
        // collapses duplicates while keeping the order in which values are first seen.
        for (String propName : propertyNames) {
            Collection<String> values = appPropertiesFacade.getProperties(module, propName, false);
            Set<String> validValues = new LinkedHashSet<>();
            for (String val : values) {
                if (Strings.isNullOrEmpty(val)) {
                    continue;
                }
                if (AppProperties.isFile(propName) && !fileExistsInProject(module, val)) {
                    continue;
                }

                validValues.add(val);

                // Each kept additional stores value also pulls in the persistence config of every
                // store it names. Those entries therefore land in the map before the additional
                // stores entry itself, which is put only after this loop.
                if ("cuba.additionalStores".equals(propName)) {
                    loadDataStorePersistenceConfigs(module, properties, val);
                }
            }
            if (!validValues.isEmpty()) {
                // Joins the kept values with single spaces and adds a plus prefix for names that
                // are additive by default. For example, values x.xml, empty, x.xml and y.xml, with
                // both files found, give +x.xml y.xml for an additive name and x.xml y.xml for any
                // other name.
                String value = Joiner.on(' ').join(validValues);
                boolean prefix = AppProperties.isAdditiveByDefault(propName);
                properties.put(propName, prefix ? "+" + value : value);
            }
        }

        return properties;
    }

    /**
     * Splits the store names with DataStore.NAMES_SPLITTER. For each store s it copies the
     * module's persistenceConfig_s value, and a blank or missing value adds nothing.
     */
    private void loadDataStorePersistenceConfigs(CubaModule module, Map<String, String> properties, String additionalStoreNames) {
        for (String storeName : DataStore.NAMES_SPLITTER.split(additionalStoreNames)) {
            String propName = "cuba.persistenceConfig" + '_' + storeName;
            String fileName = appPropertiesFacade.getProperty(module, propName);
            if (StringUtils.isNotBlank(fileName)) {
                properties.put(propName, fileName);
            }
        }
    }

    /**
     * A file counts as present only if it is found within the module's scope intersected with the
     * project's production scope. When the module has no main IDE module, every file counts as
     * absent, so the module's file properties are dropped.
     */
    private boolean fileExistsInProject(CubaModule module, String fileName) {
        Module mod = cubaModuleManager.getModuleMain(module);
        if (mod == null)
            return false;

        return searchHelper.findFile(fileName, PsiFile.class, mod.getModuleScope().intersectWith(GlobalSearchScopesCore.projectProductionScope(project))) != null;
    }

    /**
     * Runs every per-module check inside one write command, then rewrites the descriptor's
     * dependsOn with the current base project groups, but only when the value differs. The gui
     * check comes before web and desktop because it rewires their dependsOn. Web comes before
     * themes and toolkit because those only touch an existing web entry. Without a descriptor that
     * parses into the DOM model, nothing is checked and the marks stay.
     */
    public void checkAppComponentDescriptor() {
        WriteCommandAction.runWriteCommandAction(project, "Check App Component Descriptor", null, () -> {
            AppComponentItem item = getAppComponentItem();
            if (item == null) {
                return;
            }

            checkCoreChanged(item);
            checkGuiChanged(item);
            checkWebClientChanged(item);
            checkDesktopClientChanged(item);
            checkPortalChanged(item);
            checkWebThemesChanged(item);
            checkWebToolkitChanged(item);

            String dependsOn = getDependsOn();
            if (!Objects.equals(dependsOn, item.getDependsOn().getValue())) {
                item.getDependsOn().setValue(dependsOn);
            }
        });
    }

    /**
     * When core is added or removed, the core entry follows. In both cases every additional store
     * or persistence config property is then undefined from the global entry, unless there is no
     * global entry.
     */
    private void checkCoreChanged(AppComponentItem item) {
        ModuleCheck coreModuleChecked = checkModule(CubaModule.CORE, item);
        if (coreModuleChecked == ModuleCheck.NOT_CHANGED) {
            return;
        }

        addModule(item, CubaModule.CORE, "global", "core", true, true, coreModuleChecked.isCreated());

        ModuleItem globalModule = findModuleItemByName(item, CubaModule.GLOBAL.getModuleName());
        if (globalModule == null) {
            return;
        }

        Predicate<String> propToRemove = p -> "cuba.additionalStores".equals(p) || StringUtils.startsWith(p, "cuba.persistenceConfig");
        for (PropertyItem prop : globalModule.getProperties()) {
            if (propToRemove.test(prop.getName().getValue())) {
                prop.undefine();
            }
        }
    }

    /**
     * After the gui entry is added or removed, the web and desktop entries are repointed to depend
     * on gui or on global.
     */
    private void checkGuiChanged(AppComponentItem item) {
        ModuleCheck guiModuleChecked = checkModule(CubaModule.GUI, item);
        if (guiModuleChecked == ModuleCheck.NOT_CHANGED) {
            return;
        }

        addModule(item, CubaModule.GUI, "global", "web,desktop", true, false, guiModuleChecked.isCreated());

        updateDependsOnAfterAddGui(item, guiModuleChecked.isCreated());
    }

    /**
     * A new web entry depends on gui when the project has a gui module, otherwise on global. It
     * blocks web and gets the app jar flag and the module's properties.
     */
    private void checkWebClientChanged(AppComponentItem item) {
        ModuleCheck webModuleChecked = checkModule(CubaModule.WEB, item);
        if (webModuleChecked == ModuleCheck.NOT_CHANGED) {
            return;
        }

        addModule(item, CubaModule.WEB, studioProject.isGui() ? "gui" : "global", "web", true, true,
                webModuleChecked.isCreated());
    }

    /**
     * A desktop entry gets the module's properties but no app jar flag, and it depends on gui or
     * global on the same rule as web.
     */
    private void checkDesktopClientChanged(AppComponentItem item) {
        ModuleCheck desktopModuleChecked = checkModule(CubaModule.DESKTOP, item);
        if (desktopModuleChecked == ModuleCheck.NOT_CHANGED) {
            return;
        }

        addModule(item, CubaModule.DESKTOP, studioProject.isGui() ? "gui" : "global", "desktop", false, true,
                desktopModuleChecked.isCreated());
    }

    /**
     * A portal entry depends on global, blocks portal and gets both the app jar flag and its
     * properties.
     */
    private void checkPortalChanged(AppComponentItem item) {
        ModuleCheck portalModuleChecked = checkModule(CubaModule.PORTAL, item);
        if (portalModuleChecked == ModuleCheck.NOT_CHANGED) {
            return;
        }

        addModule(item, CubaModule.PORTAL, "global", "portal", true, true, portalModuleChecked.isCreated());
    }

    /**
     * A web themes entry gets no dependsOn, blocks, app jar flag or properties. The web entry then
     * gains or loses the themes artifact.
     */
    private void checkWebThemesChanged(AppComponentItem item) {
        ModuleCheck webThemesModuleChecked = checkModule(CubaModule.WEB_THEMES, item);
        if (webThemesModuleChecked == ModuleCheck.NOT_CHANGED) {
            return;
        }

        addModule(item, CubaModule.WEB_THEMES, null, null, false, false, webThemesModuleChecked.isCreated());

        updateWebModuleAfterAddWebThemes(item, webThemesModuleChecked.isCreated());
    }

    /**
     * A web toolkit entry depends on web. The web entry then gains or loses the toolkit artifact
     * and the widget set property.
     */
    private void checkWebToolkitChanged(AppComponentItem item) {
        ModuleCheck webThemesModuleChecked = checkModule(CubaModule.WEB_TOOLKIT, item);
        if (webThemesModuleChecked == ModuleCheck.NOT_CHANGED) {
            return;
        }

        addModule(item, CubaModule.WEB_TOOLKIT, "web", null, false, false, webThemesModuleChecked.isCreated());
        updateWebModuleAfterAddWebToolkit(item, webThemesModuleChecked.isCreated());
    }

    /**
     * Returns the root DOM element of the descriptor. Returns null when no descriptor is found or
     * when the DOM manager gives no file element of that type for it.
     */
    @Nullable
    public AppComponentItem getAppComponentItem() {
        XmlFile appComponentDescriptor = findAppComponentDescriptor();
        if (appComponentDescriptor == null) {
            return null;
        }

        DomFileElement<AppComponentItem> appComponent = domManager.getFileElement(appComponentDescriptor,
                AppComponentItem.class);

        if (appComponent == null) {
            return null;
        }

        return appComponent.getRootElement();
    }

    /**
     * With shouldCreated false, it undefines the first entry with the module's name, if one
     * exists, and ignores the other arguments. Otherwise it adds a new entry without looking for
     * an existing one; a CREATED result from checkModule means none exists. It sets dependsOn and
     * blocks only when they aren't null, and adds one artifact named prefix-moduleName, so prefix
     * app and module name core give app-core.
     */
    private void addModule(AppComponentItem appComponent, CubaModule module,
                           @Nullable String dependsOn, @Nullable String blocks,
                           boolean addAppJar, boolean addProperties, boolean shouldCreated) {

        String moduleName = module.getModuleName();
        if (!shouldCreated) {
            ModuleItem moduleItem = findModuleItemByName(appComponent, moduleName);
            if (moduleItem != null) {
                moduleItem.undefine();
            }

            return;
        }


        ModuleItem globalModuleItem = appComponent.addModule();
        globalModuleItem.getName().setValue(moduleName);
        if (dependsOn != null) {
            globalModuleItem.getDependsOn().setValue(dependsOn);
        }
        if (blocks != null) {
            globalModuleItem.getBlocks().setValue(blocks);
        }

        ArtifactItem artifact = globalModuleItem.addArtifact();
        String artifactName = studioProject.getModulePrefix() + "-" + moduleName;
        artifact.getName().setValue(artifactName);
        if (addAppJar) {
            artifact.getAppJar().setValue(true);
        }

        // The properties come from the same lookup that feeds each module's property text in the
        // template parameters.
        if (addProperties) {
            Map<String, String> globalModuleProperties = getModulePropertiesAsMap(module);
            for (Map.Entry<String, String> prop : globalModuleProperties.entrySet()) {
                appendPropertyItem(globalModuleItem, prop.getKey(), prop.getValue());
            }
        }

        // The web entry also gets a second artifact with the same name, the web classifier, the
        // zip extension and the webcontent configuration.
        if (module == CubaModule.WEB) {
            ArtifactItem webArtifactItem = globalModuleItem.addArtifact();
            webArtifactItem.getName().setValue(artifactName);
            webArtifactItem.getClassifier().setValue("web");
            webArtifactItem.getExt().setValue("zip");
            webArtifactItem.getConfiguration().setValue("webcontent");
        }
    }

    /**
     * Sets dependsOn to gui when the gui entry was added and to global when it was removed. A
     * missing web or desktop entry is skipped.
     */
    private void updateDependsOnAfterAddGui(AppComponentItem appComponent, boolean addGuiModule) {
        ModuleItem webModule = findModuleItemByName(appComponent, "web");
        ModuleItem desktopModule = findModuleItemByName(appComponent, "desktop");

        String dependsOn = addGuiModule ? "gui" : "global";

        if (webModule != null) {
            webModule.getDependsOn().setValue(dependsOn);
        }

        if (desktopModule != null) {
            desktopModule.getDependsOn().setValue(dependsOn);
        }
    }

    /**
     * Adds an artifact named prefix-web-themes with the themes configuration, or else undefines
     * every web artifact with that name. Without a web entry, nothing changes.
     */
    private void updateWebModuleAfterAddWebThemes(AppComponentItem appComponent, boolean addWebThemesModule) {
        ModuleItem webModule = findModuleItemByName(appComponent, "web");

        if (webModule == null) {
            return;
        }

        String themesArtifactName = studioProject.getModulePrefix() + "-web-themes";
        if (addWebThemesModule) {
            ArtifactItem themesArtifact = webModule.addArtifact();
            themesArtifact.getName().setValue(themesArtifactName);
            themesArtifact.getConfiguration().setValue("themes");
        } else {
            List<ArtifactItem> artifacts = webModule.getArtifacts();
            artifacts.stream()
                    .filter(a -> themesArtifactName.equals(a.getName().getValue()))
                    .forEach(DomElement::undefine);
        }
    }

    /**
     * On add, it appends a zip web content artifact named prefix-web-toolkit that is skipped if
     * web-toolkit exists, plus a widget set property; a root package com.example gives
     * com.example.web.toolkit.ui.AppWidgetSet. On removal, it undefines every matching artifact
     * and every widget set property.
     */
    private void updateWebModuleAfterAddWebToolkit(AppComponentItem appComponent, boolean addWebToolkitModule) {
        ModuleItem webModule = findModuleItemByName(appComponent, "web");
        if (webModule == null) {
            return;
        }

        String toolkitArtifactName = studioProject.getModulePrefix() + "-web-toolkit";
        String widgetSet = "cuba.web.widgetSet";

        if (addWebToolkitModule) {
            ArtifactItem toolkitArtifact = webModule.addArtifact();
            toolkitArtifact.getName().setValue(toolkitArtifactName);
            toolkitArtifact.getClassifier().setValue("web");
            toolkitArtifact.getExt().setValue("zip");
            toolkitArtifact.getConfiguration().setValue("webcontent");
            toolkitArtifact.getSkipIfExists().setValue("web-toolkit");

            appendPropertyItem(webModule, widgetSet, studioProject.getRootPackage() + ".web.toolkit.ui.AppWidgetSet");
        } else {
            List<ArtifactItem> artifacts = webModule.getArtifacts();
            artifacts.stream()
                    .filter(a -> toolkitArtifactName.equals(a.getName().getValue()))
                    .forEach(DomElement::undefine);

            webModule.getProperties().stream()
                    .filter(prop -> widgetSet.equals(prop.getName().getValue()))
                    .forEach(DomElement::undefine);
        }
    }

    /**
     * Adds a zip artifact named prefix-core, with classifier db and configuration dbscripts, to
     * the core entry. It does nothing when the descriptor or the core entry is missing, or when
     * core already has any artifact classified db, so repeated calls add at most one.
     */
    public void addDbArtifactToCoreModule() {
        WriteCommandAction.runWriteCommandAction(project, "Add DB artifact", null, () -> {
            AppComponentItem item = getAppComponentItem();
            if (item == null) {
                return;
            }

            ModuleItem coreModule = findModuleItemByName(item, CubaModule.CORE.getModuleName());
            if (coreModule == null) {
                return;
            }

            for (ArtifactItem artifact : coreModule.getArtifacts()) {
                if (Objects.equals("db", artifact.getClassifier().getValue())) {
                    return;
                }
            }

            ArtifactItem artifact = coreModule.addArtifact();
            artifact.getName().setValue(studioProject.getModulePrefix() + "-core");
            artifact.getClassifier().setValue("db");
            artifact.getExt().setValue("zip");
            artifact.getConfiguration().setValue("dbscripts");
        });
    }

    /**
     * Undefines the global entry's additional stores and persistenceConfig_ properties, then
     * appends the current values only when the project has data stores; with none, the properties
     * simply disappear. They are re-added in map order, so persistence configs come before the
     * additional stores entry.
     */
    public void updateAdditionalDb() {
        WriteCommandAction.runWriteCommandAction(project, "Update App Component Descriptor", null, () -> {
            AppComponentItem item = getAppComponentItem();
            if (item == null) {
                return;
            }
            ModuleItem globalModule = findModuleItemByName(item, CubaModule.GLOBAL.getModuleName());
            if (globalModule == null) {
                return;
            }

            Predicate<String> propToRemove = p -> "cuba.additionalStores".equals(p) || StringUtils.startsWith(p, "cuba.persistenceConfig_");
            for (PropertyItem prop : globalModule.getProperties()) {
                if (propToRemove.test(prop.getName().getValue())) {
                    prop.undefine();
                }
            }
            if (!studioProject.getDataStores().isEmpty()) {
                Map<String, String> globalProps = getModulePropertiesAsMap(CubaModule.GLOBAL);
                for (String propName : globalProps.keySet()) {
                    if (propToRemove.test(propName)) {
                        String value = globalProps.get(propName);
                        appendPropertyItem(globalModule, propName, value);
                    }
                }
            }
        });
    }

    /**
     * Each call appends a new property element and leaves any existing property of the same name
     * in place. updateAdditionalDb undefines the matching properties before it appends.
     */
    private void appendPropertyItem(ModuleItem globalModule, String name, String value) {
        PropertyItem propItem = globalModule.addProperty();
        propItem.getName().setValue(name);
        propItem.getValue().setValue(value);
    }

    /**
     * Renames each artifact whose name starts with the old prefix followed by a dash, and the
     * substring keeps the dash. With old app and new shop, app-core becomes shop-core, while app
     * or apps-core stay as they are. Artifacts without a name are skipped.
     */
    public void updateModulePrefixInArtifactName(String newPrefix, String oldPrefix) {
        AppComponentItem appComponent = getAppComponentItem();
        if (appComponent == null) {
            return;
        }

        for (ModuleItem item : appComponent.getModules()) {
            for (ArtifactItem artifact : item.getArtifacts()) {
                String name = artifact.getName().getValue();
                if (name != null && StringUtils.startsWith(name, oldPrefix + "-")) {
                    String post = name.substring(oldPrefix.length());
                    artifact.getName().setValue(newPrefix + post);
                }
            }
        }
    }

    /**
     * Returns the first entry whose name equals moduleName, or null if there is none. Entries
     * without a name never match.
     */
    @Nullable
    public ModuleItem findModuleItemByName(AppComponentItem appComponent, String moduleName) {
        List<ModuleItem> modules = appComponent.getModules();

        return modules.stream()
                .filter(m -> moduleName.equals(m.getName().getValue()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Looks in the entry named moduleName, whatever module it is, for the value of the first
     * property with that name. Returns null when the descriptor, the entry or the property is
     * missing, or when that property has no value.
     */
    @Nullable
    public String getPropertyFromDescriptor(@NotNull String propertyName, @NotNull String moduleName) {
        AppComponentItem appComponent = getAppComponentItem();
        if (appComponent == null) {
            return null;
        }

        ModuleItem globalModule = findModuleItemByName(appComponent, moduleName);
        if (globalModule == null) {
            return null;
        }

        return globalModule.getProperties().stream()
                .filter(p -> propertyName.equals(p.getName().getValue()))
                .map(p -> p.getValue().getValue())
                .findFirst()
                .orElse(null);
    }

    /**
     * Consumes the module's mark, then compares the IDE module with the descriptor entry. Only
     * when exactly one of the two exists is there a change: an entry with no IDE module gives
     * REMOVED, and an IDE module with no entry gives CREATED. When both exist or neither does, the
     * result is NOT_CHANGED, and in every case the mark is gone.
     */
    private ModuleCheck checkModule(CubaModule module, AppComponentItem appComponent) {
        if (!changedModules.contains(module)) {
            return ModuleCheck.NOT_CHANGED;
        }
        changedModules.remove(module);

        Module m = cubaModuleManager.getModuleMain(module);
        ModuleItem moduleItem = findModuleItemByName(appComponent, module.getModuleName());
        if (!(m == null ^ moduleItem == null)) {
            return ModuleCheck.NOT_CHANGED;
        }

        return m == null ? ModuleCheck.REMOVED : ModuleCheck.CREATED;
    }

    /**
     * Records that the module may have been added or removed. The next checkAppComponentDescriptor
     * that reaches that module's check acts on the mark.
     */
    public void markModuleAsChanged(CubaModule module) {
        changedModules.add(module);
    }

    /**
     * The outcome of checkModule. Only CREATED counts as created, so a REMOVED result makes
     * addModule drop the entry.
     */
    private enum ModuleCheck {
        NOT_CHANGED,
        REMOVED,
        CREATED;

        public boolean isCreated() {
            return this == CREATED;
        }
    }
}
