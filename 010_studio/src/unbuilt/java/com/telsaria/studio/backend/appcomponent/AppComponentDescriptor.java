/*
 * Generates the project's app-component XML descriptor and keeps it in step with project settings,
 * reacting to events from the hub it joins in its constructor and leaves in destroy.
 * renderDescriptor builds a fresh descriptor from a template, filled with project flags,
 * dependency groups and per-scope property blocks gathered by collectScopeProperties.
 * onBuildGradleEvent writes the rendered label to the descriptor file and, on first creation,
 * inserts a jar manifest block into build.gradle. onProjectUpdated and ensureDbArtifact instead
 * edit the existing descriptor DOM in place and write it back, adding or removing module, artifact
 * and property elements.
 */
package com.telsaria.studio.backend.appcomponent;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.pm.AstQueries;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.LabelHolder;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.DataStore;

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
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AppComponentDescriptor {

    private final EventHub eventBus;
    /**
     * Used for every file write here, both the descriptor and build.gradle.
     */
    private final ProjectFileService descriptorStore;
    /**
     * Supplies module flags, module prefix, base projects and file paths. It is read on each call,
     * so results follow the project's current state.
     */
    private final Project projectInfo;
    private final TemplateProcessor templateEngine;
    /**
     * Supplies the per-scope property values read by collectScopeProperties and
     * addPersistenceConfigs.
     */
    private final AppPropertiesFacade appProperties;
    private final AstParser parserService;

    /**
     * Registers with the hub before returning, so events can arrive before any container lifecycle
     * callback runs; destroy removes the registration.
     */
    public AppComponentDescriptor(EventHub eventBus,
                                   ProjectFileService descriptorStore,
                                   Project projectInfo,
                                   TemplateProcessor templateEngine,
                                   AppPropertiesFacade appProperties,
                                   AstParser parserService) {
        this.eventBus = eventBus;
        this.descriptorStore = descriptorStore;
        this.projectInfo = projectInfo;
        this.templateEngine = templateEngine;
        this.appProperties = appProperties;
        this.parserService = parserService;
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {}

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Builds the template model and returns the rendered XML after parsing it and serializing it
     * again through XmlUtils. Global properties are always rendered. The core, web, portal and
     * desktop blocks are added only for enabled modules, so the template gets no key at all for a
     * disabled one. From loader only the initScriptsExist flag is taken.
     */
    public String renderDescriptor(DdlLoader loader) {
        Map<String, Object> params = new HashMap<>();
        params.put("modulePrefix", projectInfo.getModulePrefix());
        params.put("project_webToolkit", projectInfo.isWebToolkit());
        params.put("project_core", projectInfo.isCore());
        params.put("project_gui", projectInfo.isGui());
        params.put("project_web", projectInfo.isWebClient());
        params.put("project_portal", projectInfo.isPortal());
        params.put("project_desktop", projectInfo.isDesktopClient());
        params.put("project_webThemes", projectInfo.isWebThemes());
        params.put("dependsOn", collectDependsOn());
        params.put("initScriptsExist", loader.hasInitScripts());

        params.put("global_properties", buildPropertiesXml(AppPropertiesFacade.Scope.GLOBAL));

        if (projectInfo.isCore())
            params.put("core_properties", buildPropertiesXml(AppPropertiesFacade.Scope.CORE));
        if (projectInfo.isWebClient())
            params.put("web_properties", buildPropertiesXml(AppPropertiesFacade.Scope.WEB));
        if (projectInfo.isPortal())
            params.put("portal_properties", buildPropertiesXml(AppPropertiesFacade.Scope.PORTAL));
        if (projectInfo.isDesktopClient())
            params.put("desktop_properties", buildPropertiesXml(AppPropertiesFacade.Scope.DESKTOP));

        Document doc = XmlUtils.parseXmlNamespaceAware(
                templateEngine.renderResource("appcomponent/app-component.xml", params));
        return XmlUtils.toXmlString(doc, projectInfo);
    }

    /**
     * Joins the distinct artifact groups of the project's own base projects with ", ". Because a
     * HashSet collects them, duplicates collapse and the order is not defined: two base projects
     * in g1 and one in g2 give "g1, g2" or "g2, g1". With no base projects the result is an empty
     * string.
     */
    private String collectDependsOn() {
        Set<String> groups = new HashSet<>();
        for (BaseProject baseProject : projectInfo.getOwnBaseProjects()) {
            groups.add(baseProject.getArtifactGroup());
        }
        return Joiner.on(", ").join(groups);
    }

    /**
     * Emits one indented property element per line, XML-escaping both name and value so quotes or
     * ampersands cannot break the attributes. An empty map yields an empty string.
     */
    private String buildPropertiesXml(AppPropertiesFacade.Scope scope) {
        Map<String, String> props = collectScopeProperties(scope);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> prop : props.entrySet()) {
            sb.append("        ").append("<property name=\"")
                    .append(StringEscapeUtils.escapeXml(prop.getKey())).append("\" value=\"")
                    .append(StringEscapeUtils.escapeXml(prop.getValue())).append("\"/>\n");
        }
        return sb.toString();
    }

    /**
     * Builds an insertion-ordered map of key to space-joined value, following getScopeProperties
     * order. Null and empty values are dropped, and duplicates collapse through the LinkedHashSet;
     * a key left with no values is omitted. Example: cuba.viewsConfig with values "a.xml", "",
     * "a.xml", "b.xml", where both files exist, gives "+a.xml b.xml".
     */
    private Map<String, String> collectScopeProperties(AppPropertiesFacade.Scope scope) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String propName : AppPropertyKeys.getScopeProperties(scope)) {
            List<String> values = appProperties.getValues(scope, propName);
            Set<String> valueSet = new LinkedHashSet<>();
            for (String value : values) {
                if (!Strings.isNullOrEmpty(value)) {
                    // file-based properties are kept only when the referenced file exists in the module
                    if (!AppPropertyKeys.isPropertyAllowed(propName) || moduleFileExists(scope, value)) {
                        valueSet.add(value);
                        if (AppPropertyKeys.additionalStoresKey.equals(propName)) {
                            // Store configs go into result while this key's own values are still
                            // being gathered. As a result, each cuba.persistenceConfig_<store>
                            // entry precedes cuba.additionalStores in the map.
                            addPersistenceConfigs(scope, result, value);
                        }
                    }
                }
            }
            if (!valueSet.isEmpty()) {
                String joined = Joiner.on(' ').join(valueSet);
                // The widget-set and additional-stores values are written bare; all other joined
                // values get a leading plus.
                if (AppPropertyKeys.needsPlusPrefix(propName)) {
                    joined = "+" + joined;
                }
                result.put(propName, joined);
            }
        }
        return result;
    }

    /**
     * Splits the store names with DataStore.COMMA_SPLITTER and looks up
     * cuba.persistenceConfig_<name> in the same scope for each one. Only non-blank values are put,
     * with no file check and no plus prefix. For stores a and b where only a has a config, only
     * cuba.persistenceConfig_a is added.
     */
    private void addPersistenceConfigs(AppPropertiesFacade.Scope scope,
                                        Map<String, String> result, String storeNames) {
        for (String storeName : DataStore.COMMA_SPLITTER.split(storeNames)) {
            String configKey = "cuba.persistenceConfig_" + storeName;
            String value = appProperties.getValue(scope, configKey);
            if (StringUtils.isNotBlank(value)) {
                result.put(configKey, value);
            }
        }
    }

    /**
     * Resolves the relative value against the module directory that the scope maps to for this
     * project, so each scope checks its own module.
     */
    private boolean moduleFileExists(AppPropertiesFacade.Scope scope, String relativePath) {
        return Files.exists(scope.toModule(projectInfo).resolve(relativePath));
    }

    /**
     * Writes the event label as the descriptor content, first recording whether the file was
     * absent; only that first creation triggers the build.gradle edit. The existence check must
     * come before writeFile, because after the write the file exists and the edit would never run.
     */
    @Subscribe
    public void onBuildGradleEvent(LabelHolder holder) {
        Path appComponentDescriptorFile = projectInfo.getProjectHelper().getAppComponentDescriptorPath();
        boolean newlyCreated = !Files.exists(appComponentDescriptorFile);
        descriptorStore.writeFile(appComponentDescriptorFile, holder.getLabel());

        if (newlyCreated) {
            // The build script text is kept in a StringBuilder so the manifest block can be
            // inserted at an offset taken from the parsed tree of that same text.
            StringBuilder sb = new StringBuilder(
                    FileUtils2.readFile(projectInfo.getProjectHelper().getBuildGradle()));

            // Only the block of the globalModule call in the parsed Groovy script is searched and
            // edited.
            AstNode astNode = AstQueries.findMethodCall(
                    parserService.parse(sb.toString(), "build.gradle", Language.GROOVY),
                    "globalModule"
            ).getBlock();

            // add the jar manifest block only if no App-Component-Id attribute is declared yet
            if (astNode.findFirst(node -> node != null
                    && node.getType() == 88
                    && node.getText().equals("App-Component-Id")
                    && node.child(6).getNext().getText().equals("manifest")) == AstNode.NOT_FOUND) {

                // The insertion point is after the last match found inside the first matching
                // node; with no match, build.gradle is left unchanged.
                List<AstNode> dependencies = astNode.findFirst(AstTokenType.of(50)).findAll(
                        AstTokenType.of(28)
                );
                if (!dependencies.isEmpty()) {
                    AstNode lastDependency = dependencies.get(dependencies.size() - 1);
                    // The offset refers to the unmodified text that was parsed, which is still
                    // valid because this is the only insertion.
                    int position = lastDependency.endPosition(sb).offset();
                    sb.insert(position, "\n" +
                            "\n" +
                            "    jar {\n" +
                            "        manifest {\n" +
                            "            attributes('App-Component-Id': cuba.artifact.group)\n" +
                            "            attributes('App-Component-Version': cuba.artifact.version + (cuba.artifact.isSnapshot ? '-SNAPSHOT' : ''))\n" +
                            "        }\n" +
                            "    }");

                    // build.gradle is rewritten only after a successful insertion.
                    descriptorStore.writeFile(projectInfo.getProjectHelper().getBuildGradle(), sb.toString());
                }
            }
        }
    }

    /**
     * Edits an existing descriptor in place rather than re-rendering it. It does nothing when the
     * file is absent or when none of the nine tracked project attributes changed. Each changed
     * flag adds or removes its module, and added modules are appended at the end of the root
     * element. The document is written once, after all edits.
     */
    @Subscribe
    public void onProjectUpdated(ModelEntityEvent event) {
        Path appComponentDescriptorFile = projectInfo.getProjectHelper().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentDescriptorFile)) {
            return;
        }

        ChangeTracker tracker = event.getTracker();
        if (!tracker.hasChange("webToolkit") && !tracker.hasChange("core") && !tracker.hasChange("gui")
                && !tracker.hasChange("webClient")
                && !tracker.hasChange("desktopClient")
                && !tracker.hasChange("portal")
                && !tracker.hasChange("webThemes")
                && !tracker.hasChange("dataStores")
                && !tracker.hasChange("ownBaseProjects")) {
            return;
        }

        Document document = XmlUtils.parseXmlFile(appComponentDescriptorFile);
        Element appComponentElement = document.getDocumentElement();

        // Toggles the web-toolkit module, then the toolkit artifact and widget-set property inside
        // the web module; the latter step does nothing without a web module.
        if (tracker.hasChange("webToolkit")) {
            updateModule(appComponentElement, "web-toolkit", "web", null, false, null,
                    projectInfo.isWebToolkit());
            updateWebToolkit(appComponentElement, projectInfo.isWebToolkit());
        }

        if (tracker.hasChange("core")) {
            updateModule(appComponentElement, "core", "global", "core", true,
                    AppPropertiesFacade.Scope.CORE, projectInfo.isCore());
        }

        // A gui change also repoints dependsOn on existing web and desktop modules, which depend
        // on gui when it is enabled and on global otherwise.
        if (tracker.hasChange("gui")) {
            updateModule(appComponentElement, "gui", "global", "web,desktop", true, null,
                    projectInfo.isGui());
            updateDependsOn(appComponentElement, projectInfo.isGui());
        }

        if (tracker.hasChange("webClient")) {
            // dependsOn is chosen from the current gui flag, by the same rule updateDependsOn
            // applies.
            updateModule(appComponentElement, "web", projectInfo.isGui() ? "gui" : "global", "web",
                    false, AppPropertiesFacade.Scope.WEB, projectInfo.isWebClient());
        }

        if (tracker.hasChange("desktopClient")) {
            updateModule(appComponentElement, "desktop", projectInfo.isGui() ? "gui" : "global", "desktop",
                    false, AppPropertiesFacade.Scope.DESKTOP, projectInfo.isDesktopClient());
        }

        if (tracker.hasChange("portal")) {
            updateModule(appComponentElement, "portal", "global", "portal",
                    true, AppPropertiesFacade.Scope.PORTAL, projectInfo.isPortal());
        }

        if (tracker.hasChange("webThemes")) {
            updateModule(appComponentElement, "web-themes", null, null, false,
                    null, projectInfo.isWebThemes());
            updateWebThemes(appComponentElement, projectInfo.isWebThemes());
        }

        // Store properties are rebuilt from current values rather than patched.
        if (tracker.hasChange("dataStores")) syncStoreProperties(appComponentElement);
        if (tracker.hasChange("ownBaseProjects")) {
            appComponentElement.setAttribute("dependsOn", collectDependsOn());
        }

        descriptorStore.writeFile(appComponentDescriptorFile, XmlUtils.toXmlString(document, projectInfo));
    }

    /**
     * Sets dependsOn on whichever of the web and desktop modules exist, using the first match of
     * each name; a missing module is skipped.
     */
    private void updateDependsOn(Element appComponentElement, boolean isGui) {
        Element webModuleElement = findModule(appComponentElement, "web");
        Element desktopModuleElement = findModule(appComponentElement, "desktop");

        String dependsOn = isGui ? "gui" : "global";
        if (webModuleElement != null) {
            webModuleElement.setAttribute("dependsOn", dependsOn);
        }
        if (desktopModuleElement != null) {
            desktopModuleElement.setAttribute("dependsOn", dependsOn);
        }
    }

    /**
     * Adds a db-classified zip artifact, in the dbscripts configuration, to the first core module
     * unless an artifact with classifier db is already there. It does nothing when the descriptor
     * or the core module is missing, and writes only when it added the artifact, so repeated calls
     * change nothing.
     */
    public void ensureDbArtifact() {
        Path appComponentDescriptorFile = projectInfo.getProjectHelper().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentDescriptorFile)) {
            return;
        }

        Document document = XmlUtils.parseXmlFile(appComponentDescriptorFile);
        Element appComponentElement = document.getDocumentElement();

        Element coreModuleElement = null;
        for (Element moduleElement : DomUtil.getChildren(appComponentElement, "module")) {
            if (Objects.equals("core", moduleElement.getAttribute("name"))) {
                coreModuleElement = moduleElement;
                break;
            }
        }
        if (coreModuleElement != null) {
            for (Element artifactElement : DomUtil.getChildren(coreModuleElement, "artifact")) {
                if (Objects.equals("db", artifactElement.getAttribute("classifier"))) {
                    return;
                }
            }

            Element artifactElement = DomUtil.appendChild(coreModuleElement, "artifact");
            artifactElement.setAttribute("name", projectInfo.getModulePrefix() + "-core");
            artifactElement.setAttribute("classifier", "db");
            artifactElement.setAttribute("ext", "zip");
            artifactElement.setAttribute("configuration", "dbscripts");

            descriptorStore.writeFile(appComponentDescriptorFile, XmlUtils.toXmlString(document, projectInfo));
        }
    }

    /**
     * Removes the additional-stores and store-specific persistence properties from the global
     * module. If the project has additional databases, it then re-adds only those keys from
     * freshly collected GLOBAL properties, at the end of the module. Other global properties are
     * untouched, and nothing changes without a global module.
     */
    private void syncStoreProperties(Element appComponentElement) {
        Element globalModuleElement = findModule(appComponentElement, "global");
        if (globalModuleElement == null) {
            return;
        }

        Predicate<String> predicate = name ->
                "cuba.additionalStores".equals(name)
                        || StringUtils.startsWith(name, "cuba.persistenceConfig_");
        for (Element propertyElement : DomUtil.getChildren(globalModuleElement, "property")) {
            if (predicate.test(propertyElement.getAttribute("name"))) {
                propertyElement.getParentNode().removeChild(propertyElement);
            }
        }
        if (!projectInfo.getAdditionalDb().isEmpty()) {
            Map<String, String> props = collectScopeProperties(AppPropertiesFacade.Scope.GLOBAL);
            for (String key : props.keySet()) {
                if (predicate.test(key)) {
                    String value = props.get(key);
                    appendProperty(globalModuleElement, key, value);
                }
            }
        }
    }

    /**
     * Adds or removes the prefix-web-themes artifact in the web module; with prefix app the name
     * is app-web-themes. Enabling places it after the last existing artifact. Disabling removes
     * every artifact with that name.
     */
    private void updateWebThemes(Element appComponentElement, boolean enabled) {
        Element module = findModule(appComponentElement, "web");
        if (module == null) {
            return;
        }

        String artifactName = projectInfo.getModulePrefix() + "-web-themes";
        if (enabled) {
            Element artifact = module.getOwnerDocument().createElement("artifact");
            artifact.setAttribute("name", artifactName);
            artifact.setAttribute("configuration", "themes");
            appendArtifact(module, artifact);
        } else {
            DomUtil.getChildren(module, "artifact").stream()
                    .filter(e -> artifactName.equals(e.getAttribute("name")))
                    .forEach(module::removeChild);
        }
    }

    /**
     * Toggles both the webcontent toolkit artifact and the widget-set property on the web module.
     * The property value is the root package plus .web.toolkit.ui.AppWidgetSet, so root package p
     * gives p.web.toolkit.ui.AppWidgetSet. Disabling removes all artifacts with that name and all
     * widget-set properties.
     */
    private void updateWebToolkit(Element appComponentElement, boolean enabled) {
        Element addonModule = findModule(appComponentElement, "web");
        if (addonModule == null) {
            return;
        }

        String artifactName = projectInfo.getModulePrefix() + "-web-toolkit";
        String widgetSetPropertyName = "cuba.web.widgetSet";
        if (enabled) {
            Element artifact = addonModule.getOwnerDocument().createElement("artifact");
            artifact.setAttribute("name", artifactName);
            artifact.setAttribute("classifier", "web");
            artifact.setAttribute("ext", "zip");
            artifact.setAttribute("configuration", "webcontent");
            artifact.setAttribute("skipIfExists", "web-toolkit");

            appendArtifact(addonModule, artifact);
            appendProperty(addonModule, widgetSetPropertyName,
                    projectInfo.getRootPackage() + ".web.toolkit.ui.AppWidgetSet");
        } else {
            DomUtil.getChildren(addonModule, "artifact").stream()
                    .filter(e -> artifactName.equals(e.getAttribute("name")))
                    .forEach(addonModule::removeChild);
            DomUtil.getChildren(addonModule, "property").stream()
                    .filter(e -> widgetSetPropertyName.equals(e.getAttribute("name")))
                    .forEach(addonModule::removeChild);
        }
    }

    /**
     * Always appends a new property at the end, without replacing any existing property of the
     * same name.
     */
    private void appendProperty(Element element, String name, String value) {
        Element property = DomUtil.appendChild(element, "property");
        property.setAttribute("name", name);
        property.setAttribute("value", value);
    }

    /**
     * Inserts the artifact right after the last existing artifact child, so artifacts stay grouped
     * ahead of later children. It simply appends when there are no artifacts or the last artifact
     * is the final child.
     */
    private void appendArtifact(Element addonModule, Element artifact) {
        List<Element> artifacts = DomUtil.getChildren(addonModule, "artifact");
        if (artifacts.isEmpty()) {
            addonModule.appendChild(artifact);
        } else {
            Node next = artifacts.get(artifacts.size() - 1).getNextSibling();
            if (next != null) {
                addonModule.insertBefore(artifact, next);
            } else {
                addonModule.appendChild(artifact);
            }
        }
    }

    /**
     * Returns the first direct module child whose name attribute matches, or null when none does;
     * callers check for null.
     */
    @Nullable
    private Element findModule(Element appComponentElement, String moduleName) {
        for (Element moduleElement : DomUtil.getChildren(appComponentElement, "module")) {
            if (Objects.equals(moduleName, moduleElement.getAttribute("name"))) {
                return moduleElement;
            }
        }
        return null;
    }

    /**
     * When disabled, removes every module with this name and returns. When enabled, appends a
     * module with optional dependsOn and blocks attributes and one artifact named
     * prefix-moduleName, such as app-core, marked appJar when needJar is set. If a scope is given,
     * the scope's collected properties are added as well. It does not check for an existing module
     * of the same name.
     */
    private void updateModule(Element appComponentElement, String moduleName,
                              @Nullable String dependsOn, @Nullable String blocks, boolean needJar,
                              @Nullable AppPropertiesFacade.Scope propertyScope, boolean enabled) {
        if (!enabled) {
            DomUtil.getChildren(appComponentElement, "module").stream()
                    .filter(e -> moduleName.equals(e.getAttribute("name")))
                    .forEach(appComponentElement::removeChild);
            return;
        }

        Element moduleElement = DomUtil.appendChild(appComponentElement, "module");
        moduleElement.setAttribute("name", moduleName);
        if (dependsOn != null)
            moduleElement.setAttribute("dependsOn", dependsOn);
        if (blocks != null)
            moduleElement.setAttribute("blocks", blocks);

        Element artifactElement = DomUtil.appendChild(moduleElement, "artifact");
        artifactElement.setAttribute("name", projectInfo.getModulePrefix() + "-" + moduleName);
        if (needJar) {
            artifactElement.setAttribute("appJar", "true");
        }

        if (propertyScope != null) {
            Map<String, String> props = collectScopeProperties(propertyScope);
            for (Map.Entry<String, String> prop : props.entrySet()) {
                appendProperty(moduleElement, prop.getKey(), prop.getValue());
            }
        }
    }
}
