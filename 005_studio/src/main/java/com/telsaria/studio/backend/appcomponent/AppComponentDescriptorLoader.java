/*
 * Keeps a project's app component descriptor XML in step with its settings and app properties.
 * create renders a first descriptor from a template. The binding for that template holds project
 * flags, base project groups and per-scope property maps. The @Subscribe handlers and the public
 * update methods then reparse the descriptor file, edit its module, artifact and property
 * elements, and write it back through fileProc. getModulePropertiesAsMap is the shared source of
 * property values for both the template and the DOM edits. When the descriptor file is first
 * created, build.gradle also gets a jar manifest block if it lacks one.
 */
package com.telsaria.studio.backend.appcomponent;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.AppComponentDescriptorChangeEvent;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.CoreModuleSelectionEvent;
import com.telsaria.studio.common.events.DesktopModuleSelectionEvent;
import com.telsaria.studio.common.events.PortalModuleSelectionEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.WebModuleSelectionEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static com.telsaria.studio.backend.appcomponent.AppProperties.ADDITIONAL_STORES_PROPERTY;
import static com.telsaria.studio.backend.appcomponent.AppProperties.getConfigPropertyNames;
import static com.telsaria.studio.backend.appcomponent.AppProperties.isFile;
import static com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope.CORE;
import static com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope.DESKTOP;
import static com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope.GLOBAL;
import static com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope.PORTAL;
import static com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope.WEB;
import static com.telsaria.studio.common.model.DataStore.NAMES_SPLITTER;

public class AppComponentDescriptorLoader {

    private final EventEngine eventEngine;
    /**
     * Every write of the descriptor and of build.gradle in this class goes through this.
     */
    private final FileProc fileProc;

    private final Project project;

    /**
     * Renders the appcomponent/app-component.xml template in create.
     */
    private final TemplateEngine templateEngine;

    /**
     * Source of own and effective property values per scope, read by getModulePropertiesAsMap and
     * loadDataStorePersistenceConfigs.
     */
    private final AppPropertiesFacade appPropertiesFacade;

    /**
     * Parses build.gradle as Groovy when a newly written descriptor may need a jar manifest.
     */
    private final AstGenerator astGenerator;

    public AppComponentDescriptorLoader(EventEngine eventEngine, FileProc fileProc,
                                        Project project, TemplateEngine templateEngine,
                                        AppPropertiesFacade appPropertiesFacade, AstGenerator astGenerator) {
        this.eventEngine = eventEngine;
        this.fileProc = fileProc;
        this.project = project;
        this.templateEngine = templateEngine;
        this.appPropertiesFacade = appPropertiesFacade;
        this.astGenerator = astGenerator;
        // Registration happens at construction rather than in start, which is empty; stop undoes
        // it.
        eventEngine.register(this);
    }

    @PostConstruct
    public void start() {
    }

    @PreDestroy
    public void stop() {
        // Pairs with the register call in the constructor.
        eventEngine.unregister(this);
    }

    /**
     * Returns the full descriptor text without writing it. Global properties are always bound.
     * Each module's properties are bound only when that module is enabled, so the template sees no
     * key for disabled ones. initScriptsExist comes from the given DdlLoader.
     */
    public String create(DdlLoader ddlLoader) {
        Map<String, Object> binding = new HashMap<>();
        binding.put("modulePrefix", project.getModulePrefix());
        binding.put("project_webToolkit", project.isWebToolkit());
        binding.put("project_core", project.isCore());
        binding.put("project_gui", project.isGui());
        binding.put("project_web", project.isWebClient());
        binding.put("project_portal", project.isPortal());
        binding.put("project_desktop", project.isDesktopClient());
        binding.put("project_webThemes", project.isWebThemes());
        binding.put("dependsOn", getDependsOn());
        binding.put("initScriptsExist", ddlLoader.initScriptsExist());

        binding.put("global_properties", getModulePropertiesAsString(GLOBAL));

        if (project.isCore())
            binding.put("core_properties", getModulePropertiesAsString(CORE));
        if (project.isWebClient())
            binding.put("web_properties", getModulePropertiesAsString(WEB));
        if (project.isPortal())
            binding.put("portal_properties", getModulePropertiesAsString(PORTAL));
        if (project.isDesktopClient())
            binding.put("desktop_properties", getModulePropertiesAsString(DESKTOP));

        // The rendered text is parsed and printed again, so the returned XML takes StudioXml's
        // formatting for this project rather than the template's raw layout.
        String newSource = templateEngine.processFile("appcomponent/app-component.xml", binding);

        Document doc = StudioXml.parse(newSource);
        return StudioXml.print(doc, project);
    }

    /**
     * The set drops duplicate groups, and HashSet iteration means the joined order is not tied to
     * base project order. Groups a and b give "a, b" or "b, a"; no base projects give an empty
     * string.
     */
    private String getDependsOn() {
        Set<String> result = new HashSet<>();
        for (BaseProject baseProject : project.getOwnBaseProjects()) {
            result.add(baseProject.getArtifactGroup());
        }
        return Joiner.on(", ").join(result);
    }

    /**
     * Renders each entry as an eight-space-indented property element line, in the map's insertion
     * order; an empty map gives an empty string.
     */
    private String getModulePropertiesAsString(Scope scope) {
        Map<String, String> properties = getModulePropertiesAsMap(scope);
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            result.append("        ").append("<property name=\"").append(entry.getKey()).append("\" value=\"")
                    .append(entry.getValue()).append("\"/>\n");
        }
        return result.toString();
    }

    /**
     * Builds the name-to-value map for a scope, walking the scope's property names in
     * AppProperties order. Empty values are skipped. Values of file-type properties are kept only
     * if the file exists in the scope's module, and repeats collapse in the LinkedHashSet. Kept
     * values are joined with spaces and get a leading + when additive. For example, own values
     * a.xml, "", a.xml, b.xml for cuba.viewsConfig, with both files present, give "+a.xml b.xml".
     * A name with no kept value gets no entry.
     */
    private Map<String, String> getModulePropertiesAsMap(Scope scope) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String propertyName : getConfigPropertyNames(scope)) {
            List<String> ownPropertyValues = appPropertiesFacade.getOwnProperties(scope, propertyName);
            Set<String> checkedProperties = new LinkedHashSet<>();
            for (String propertyValue : ownPropertyValues) {
                if (!Strings.isNullOrEmpty(propertyValue) &&
                        (!isFile(propertyName) || fileExistsInProject(scope, propertyValue))) {
                    checkedProperties.add(propertyValue);

                    // Store persistence entries are put into result while this loop runs, so in
                    // the map they come before the cuba.additionalStores entry itself, which is
                    // put only after the loop.
                    if (ADDITIONAL_STORES_PROPERTY.equals(propertyName)) {
                        // Adds the persistenceConfig properties of the additional data stores
                        loadDataStorePersistenceConfigs(scope, result, propertyValue);
                    }
                }
            }

            if (!checkedProperties.isEmpty()) {
                String propertyValue = Joiner.on(' ').join(checkedProperties);
                if (AppProperties.isAdditiveByDefault(propertyName)) {
                    propertyValue = '+' + propertyValue;
                }
                result.put(propertyName, propertyValue);
            }
        }
        return result;
    }

    /**
     * Splits the stores value into store names and copies each store's cuba.persistenceConfig_
     * value into the map when it is not blank; a store without one adds nothing. This value comes
     * from getProperty rather than getOwnProperties. It is copied as is, with no existence check
     * and no + prefix.
     */
    private void loadDataStorePersistenceConfigs(Scope scope, Map<String, String> properties, String storesProp) {
        for (String storeName : NAMES_SPLITTER.split(storesProp)) {
            String persistConfigValue = appPropertiesFacade.getProperty(scope, "cuba.persistenceConfig_" + storeName);
            if (StringUtils.isNotBlank(persistConfigValue)) {
                properties.put("cuba.persistenceConfig_" + storeName, persistConfigValue);
            }
        }
    }

    /**
     * Resolves the reference against the module the scope maps to, so the same value can exist for
     * one scope and be missing for another.
     */
    private boolean fileExistsInProject(Scope scope, String fileRef) {
        Module module = scope.toModule(project);
        Path path = module.getReferencePath(fileRef);
        return Files.exists(path);
    }

    /**
     * Writes the new descriptor text. If the file did not exist before this write, it also makes
     * sure the globalModule configuration in build.gradle has a jar manifest carrying
     * App-Component-Id.
     */
    @Subscribe
    public void onAppComponentDescriptorChange(AppComponentDescriptorChangeEvent event) {
        Path appComponentDescriptorPath = project.files().getAppComponentDescriptorPath();
        // Must be read before the write below, which creates the file.
        boolean isNewFile = !Files.exists(appComponentDescriptorPath);

        fileProc.writeString(appComponentDescriptorPath, event.getNewValue());

        if (isNewFile) {
            StringBuilder contents = new StringBuilder(StudioFiles.readString(project.files().getBuildGradle()));
            // The AST is used only to find the insertion point; the edit is made on the text
            // buffer, whose offsets match the parsed text.
            AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
            AstNode globalModuleNode = ProjectParseHelper.getConfigureModuleNode(rootNode, "globalModule");

            AstNode globalModuleNodeParent = globalModuleNode.getParent();

            // Looks for a type 88 node with text App-Component-Id whose sixth ancestor's first
            // child is manifest, that is, the attribute already set inside a manifest block under
            // the configure node's parent.
            AstNode appComponentNode = globalModuleNodeParent.find((AstNode node) -> node != null
                    && node.getType() == 88
                    && node.getText().equals("App-Component-Id")
                    && node.getNthParent(6).getFirstChild().getText().equals("manifest"));

            // Without that attribute, the jar block goes after the last type 28 child of the first
            // type 50 node. If that node has no such children, nothing is inserted and
            // build.gradle is not rewritten.
            if (appComponentNode == AstNode.NOT_FOUND) {
                AstNode closableBlock = globalModuleNodeParent.find(AstNodePredicates.type(50));
                List<AstNode> expr = closableBlock.findChildren(AstNodePredicates.type(28));
                if (!expr.isEmpty()) {
                    Location loc = expr.get(expr.size() - 1).getLocationIn(contents);
                    // Inserting at the end offset of the last matching child places the new block
                    // after the existing statements.
                    contents.insert(loc.getEnd(),
                            "\n\n" +
                                    "    jar {\n" +
                                    "        manifest {\n" +
                                    "            attributes('App-Component-Id': cuba.artifact.group)\n" +
                                    "            attributes('App-Component-Version': cuba.artifact.version + (cuba.artifact.isSnapshot ? '-SNAPSHOT' : ''))\n" +
                                    "        }\n" +
                                    "    }");
                    fileProc.writeString(project.files().getBuildGradle(), contents.toString());
                }
            }
        }
    }

    /**
     * Only changes to webToolkit, gui, webThemes or ownBaseProjects touch the descriptor; any
     * other change returns false, so the file is not rewritten.
     */
    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        updateAppComponentElement((Element appCompElement) -> {
            boolean isUpdated = false;
            Changes changes = event.getChanges();
            if (changes.isChanged("webToolkit") || changes.isChanged("gui") ||
                    changes.isChanged("webThemes") || changes.isChanged("ownBaseProjects")) {
                isUpdated = true;

                if (changes.isChanged("webToolkit")) {
                    // addModule removes the module when the flag is off; the follow-up call then
                    // adds or removes the web module's toolkit artifact and widget set property to
                    // match.
                    addModule(appCompElement, "web-toolkit", "web", null, false, null, project.isWebToolkit());
                    updateWebModuleAfterAddWebToolkit(appCompElement, project.isWebToolkit());
                }

                if (changes.isChanged("gui")) {
                    // Web and desktop depend on gui when it exists and on global otherwise; the
                    // follow-up call rewrites that attribute on modules already present.
                    addModule(appCompElement, "gui", "global", "web,desktop", true, null, project.isGui());
                    updateDependsOnAfterAddGui(appCompElement, project.isGui());
                }

                if (changes.isChanged("webThemes")) {
                    addModule(appCompElement, "web-themes", null, null, false, null, project.isWebThemes());
                    updateWebModuleAfterAddWebThemes(appCompElement, project.isWebThemes());
                }

                if (changes.isChanged("ownBaseProjects")) {
                    appCompElement.setAttribute("dependsOn", this.getDependsOn());
                }
            }
            return isUpdated;
        });
    }

    /**
     * Each module selection handler returns true, so the descriptor is rewritten even when the
     * module element was only removed.
     */
    @Subscribe
    public void onCoreModuleSelection(CoreModuleSelectionEvent event) {
        updateAppComponentElement((Element appCompElement) -> {
            // After core is added or removed, the global module's property elements are rebuilt
            // from the current global properties.
            addModule(appCompElement, "core", "global", "core", true, CORE, project.isCore());
            updateGlobalModuleAfterAddCore(appCompElement);

            return true;
        });
    }

    @Subscribe
    public void onWebModuleSelection(WebModuleSelectionEvent event) {
        updateAppComponentElement((Element appCompElement) -> {
            // The dependsOn choice matches updateDependsOnAfterAddGui: gui when the project has
            // it, global otherwise.
            addModule(appCompElement, "web", project.isGui() ? "gui" : "global", "web", true, WEB, project.isWebClient());
            return true;
        });
    }

    @Subscribe
    public void onDesktopModuleSelection(DesktopModuleSelectionEvent event) {
        updateAppComponentElement((Element appCompElement) -> {
            addModule(appCompElement, "desktop", project.isGui() ? "gui" : "global", "desktop", false, DESKTOP, project.isDesktopClient());
            return true;
        });
    }

    @Subscribe
    public void onPortalModuleSelection(PortalModuleSelectionEvent event) {
        updateAppComponentElement((Element appCompElement) -> {
            addModule(appCompElement, "portal", "global", "portal", true, PORTAL, project.isPortal());
            return true;
        });
    }

    /**
     * Shared read-modify-write for the descriptor. Nothing happens if the file is missing, and the
     * document is written back only when the function reports a change.
     */
    private void updateAppComponentElement(Function<Element, Boolean> updateFunction) {
        Path appComponentDescriptorPath = project.files().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentDescriptorPath)) {
            return;
        }
        Document doc = StudioXml.parse(appComponentDescriptorPath);
        Element appCompElement = doc.getDocumentElement();
        if (updateFunction.apply(appCompElement)) {
            fileProc.writeString(appComponentDescriptorPath, StudioXml.print(doc, project));
        }
    }

    /**
     * Points existing web and desktop modules at gui or global; a missing module is skipped.
     */
    private void updateDependsOnAfterAddGui(Element appCompElement, boolean guiModuleExists) {
        Element webModuleElem = findModuleElemByName(appCompElement, "web");
        Element desktopModuleElem = findModuleElemByName(appCompElement, "desktop");

        String dependsOn = guiModuleExists ? "gui" : "global";

        if (webModuleElem != null) {
            webModuleElem.setAttribute("dependsOn", dependsOn);
        }

        if (desktopModuleElem != null) {
            desktopModuleElem.setAttribute("dependsOn", dependsOn);
        }
    }

    /**
     * Adds a zip db artifact with configuration dbscripts to the core module. It does nothing, and
     * does not rewrite the file, when there is no core module or core already has an artifact with
     * classifier db. With module prefix app the artifact is named app-core.
     */
    public void addDbArtifactToCoreModule() {
        Path appComponentDescriptorPath = project.files().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentDescriptorPath)) {
            return;
        }
        Document doc = StudioXml.parse(appComponentDescriptorPath);
        Element appCompElement = doc.getDocumentElement();

        Element coreModuleElem = null;
        List<Element> moduleElements = DomUtil.getChildren(appCompElement, "module");
        for (Element moduleElem : moduleElements) {
            if (Objects.equals("core", moduleElem.getAttribute("name"))) {
                coreModuleElem = moduleElem;
                break;
            }
        }

        if (coreModuleElem != null) {
            List<Element> artifactElements = DomUtil.getChildren(coreModuleElem, "artifact");
            for (Element artifactElement : artifactElements) {
                if (Objects.equals("db", artifactElement.getAttribute("classifier"))) {
                    return;
                }
            }
            Element dbArtifact = DomUtil.appendChild(coreModuleElem, "artifact");
            dbArtifact.setAttribute("name", project.getModulePrefix() + "-core");
            dbArtifact.setAttribute("classifier", "db");
            dbArtifact.setAttribute("ext", "zip");
            dbArtifact.setAttribute("configuration", "dbscripts");

            fileProc.writeString(appComponentDescriptorPath, StudioXml.print(doc, project));
        }
    }

    /**
     * Refreshes the global module's additional store properties; returns false, leaving the file
     * untouched, when the descriptor has no global module.
     */
    public void updateAdditionalDb() {
        updateAppComponentElement((Element appCompElement) -> {
            Element globalModuleElem = findModuleElemByName(appCompElement, "global");
            if (globalModuleElem == null) {
                return false;
            }

            doUpdateAdditionalDb(globalModuleElem);

            return true;
        });
    }

    /**
     * Removes every cuba.additionalStores and cuba.persistenceConfig_ property from the global
     * module. Only when the project has data stores does it re-add those names from the current
     * global property map. With no data stores the module ends with none of them.
     */
    private void doUpdateAdditionalDb(Element globalModuleElem) {
        Predicate<String> propNamePredicate =
                (String name) -> ADDITIONAL_STORES_PROPERTY.equals(name) ||
                        StringUtils.startsWith(name, "cuba.persistenceConfig_");

        // remove additional db persistence properties from global_properties in appComponent.xml
        List<Element> propertyElements = DomUtil.getChildren(globalModuleElem, "property");
        for (Element propertyElem : propertyElements) {
            String propertyName = propertyElem.getAttribute("name");
            if (propNamePredicate.test(propertyName)) {
                propertyElem.getParentNode().removeChild(propertyElem);
            }
        }

        // add additional db persistence properties from global_properties in appComponent.xml again
        if (!project.getDataStores().isEmpty()) {
            // set actual values from the global app properties
            Map<String, String> globalModuleProperties = getModulePropertiesAsMap(Scope.GLOBAL);
            for (String propertyName : globalModuleProperties.keySet()) {
                if (propNamePredicate.test(propertyName)) {
                    appendPropertyElem(globalModuleElem, propertyName, globalModuleProperties.get(propertyName));
                }
            }
        }
    }

    /**
     * Replaces all global module properties with the current global map, then runs
     * doUpdateAdditionalDb, which strips the store properties again and re-adds them only when
     * data stores exist.
     */
    private void updateGlobalModuleAfterAddCore(Element appCompElement) {
        Element globalModuleElem = findModuleElemByName(appCompElement, "global");
        if (globalModuleElem == null) {
            return;
        }

        // first, remove all global properties from appComponent.xml
        List<Element> properties = DomUtil.getChildren(globalModuleElem, "property");
        for (Element propertyElem : properties) {
            propertyElem.getParentNode().removeChild(propertyElem);
        }

        // then, add properties from project source tree
        Map<String, String> globalProperties = getModulePropertiesAsMap(Scope.GLOBAL);
        for (Map.Entry<String, String> entry : globalProperties.entrySet()) {
            appendPropertyElem(globalModuleElem, entry.getKey(), entry.getValue());
        }

        doUpdateAdditionalDb(globalModuleElem);
    }

    /**
     * With prefix app, either adds an app-web-themes artifact with configuration themes after the
     * web module's last artifact, or removes every artifact of that name; does nothing without a
     * web module.
     */
    private void updateWebModuleAfterAddWebThemes(Element appCompElement, boolean webThemesExist) {
        Element webModuleElem = findModuleElemByName(appCompElement, "web");
        if (webModuleElem == null) {
            return;
        }

        String artifactNodeName = project.getModulePrefix() + "-web-themes";

        if (webThemesExist) {
            Element webThemesArtifactElem = webModuleElem.getOwnerDocument().createElement("artifact");

            webThemesArtifactElem.setAttribute("name", artifactNodeName);
            webThemesArtifactElem.setAttribute("configuration", "themes");

            addArtifactToModule(webModuleElem, webThemesArtifactElem);
        } else {
            DomUtil.getChildren(webModuleElem, "artifact")
                    .stream()
                    .filter(element -> artifactNodeName.equals(element.getAttribute("name")))
                    .forEach(webModuleElem::removeChild);
        }
    }

    /**
     * When on, adds the webcontent zip artifact prefix-web-toolkit and a cuba.web.widgetSet
     * property whose value is the root package plus .web.toolkit.ui.AppWidgetSet. When off,
     * removes all artifacts and properties with those names.
     */
    private void updateWebModuleAfterAddWebToolkit(Element appCompElement, boolean webToolkitExists) {
        Element webModuleElem = findModuleElemByName(appCompElement, "web");
        if (webModuleElem == null) {
            return;
        }

        String artifactNodeName = project.getModulePrefix() + "-web-toolkit";
        String propertyNodeName = "cuba.web.widgetSet";

        if (webToolkitExists) {
            // add web-toolkit artifact and cuba.web.widgetSet app property
            Element webToolkitElem = webModuleElem.getOwnerDocument().createElement("artifact");

            webToolkitElem.setAttribute("name", artifactNodeName);
            webToolkitElem.setAttribute("classifier", "web");
            webToolkitElem.setAttribute("ext", "zip");
            webToolkitElem.setAttribute("configuration", "webcontent");
            webToolkitElem.setAttribute("skipIfExists", "web-toolkit");

            addArtifactToModule(webModuleElem, webToolkitElem);
            appendPropertyElem(webModuleElem, propertyNodeName,
                    project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet");
        } else {
            DomUtil.getChildren(webModuleElem, "artifact")
                    .stream()
                    .filter(element -> artifactNodeName.equals(element.getAttribute("name")))
                    .forEach(webModuleElem::removeChild);

            DomUtil.getChildren(webModuleElem, "property")
                    .stream()
                    .filter(element -> propertyNodeName.equals(element.getAttribute("name")))
                    .forEach(webModuleElem::removeChild);
        }
    }

    private void appendPropertyElem(Element moduleElem, String name, String value) {
        Element propertyElem = DomUtil.appendChild(moduleElem, "property");
        propertyElem.setAttribute("name", name);
        propertyElem.setAttribute("value", value);
    }

    /**
     * Keeps artifacts grouped: the new one goes right after the last existing artifact, ahead of
     * whatever sibling follows it, or at the end when there are no artifacts.
     */
    private void addArtifactToModule(Element moduleElem, Element artifactElem) {
        List<Element> artifactElements = DomUtil.getChildren(moduleElem, "artifact");
        if (artifactElements.isEmpty()) {
            moduleElem.appendChild(artifactElem);
        } else {
            // Element must be appended as last <artifact> element
            Element lastArtifact = artifactElements.get(artifactElements.size() - 1);
            Node nextSibling = lastArtifact.getNextSibling();
            if (nextSibling != null) {
                moduleElem.insertBefore(artifactElem, nextSibling);
            } else {
                moduleElem.appendChild(artifactElem);
            }
        }
    }

    /**
     * Returns the first module child whose name attribute equals moduleName, or null; DOM
     * getAttribute gives an empty string for an element with no name attribute.
     */
    @Nullable
    private Element findModuleElemByName(Element appCompElement, String moduleName) {
        List<Element> moduleElements = DomUtil.getChildren(appCompElement, "module");
        for (Element moduleElem : moduleElements) {
            if (Objects.equals(moduleName, moduleElem.getAttribute("name"))) {
                return moduleElem;
            }
        }
        return null;
    }

    /**
     * When moduleExists is false, removes every module with that name and returns. Otherwise it
     * appends a new module at the end, with optional dependsOn and blocks, an artifact named
     * prefix-moduleName, and the scope's properties when a scope is given. For core with prefix
     * app this gives dependsOn global, blocks core and artifact app-core with appJar true.
     */
    private void addModule(Element appCompElement, String moduleName, @Nullable String dependsOn,
                           @Nullable String blocks, boolean appJar, @Nullable Scope scope, boolean moduleExists) {
        if (!moduleExists) {
            DomUtil.getChildren(appCompElement, "module")
                    .stream()
                    .filter(element -> moduleName.equals(element.getAttribute("name")))
                    .forEach(appCompElement::removeChild);
            return;
        }

        Element moduleElem = DomUtil.appendChild(appCompElement, "module");
        moduleElem.setAttribute("name", moduleName);
        if (dependsOn != null)
            moduleElem.setAttribute("dependsOn", dependsOn);
        if (blocks != null)
            moduleElem.setAttribute("blocks", blocks);

        Element artifactElem = DomUtil.appendChild(moduleElem, "artifact");
        String artifactName = project.getModulePrefix() + "-" + moduleName;
        artifactElem.setAttribute("name", artifactName);
        if (appJar)
            artifactElem.setAttribute("appJar", "true");

        // The web module also carries a zip artifact of the same name with classifier web and
        // configuration webcontent.
        if ("web".equals(moduleName)) {
            Element zipArtifactElem = DomUtil.appendChild(moduleElem, "artifact");
            zipArtifactElem.setAttribute("name", artifactName);
            zipArtifactElem.setAttribute("classifier", "web");
            zipArtifactElem.setAttribute("ext", "zip");
            zipArtifactElem.setAttribute("configuration", "webcontent");
        }

        if (scope != null) {
            Map<String, String> properties = getModulePropertiesAsMap(scope);
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                appendPropertyElem(moduleElem, entry.getKey(), entry.getValue());
            }
        }
    }
}
