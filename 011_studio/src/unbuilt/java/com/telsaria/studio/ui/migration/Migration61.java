/*
 * Upgrades a project to version 6.1 through migrate, which runs three steps in order: it rewrites
 * the root build.gradle, adjusts the Spring dispatcher configs, and extends the metadata config
 * lists in the properties files. The gradle step reads the build file once, passes the text
 * through the premium repository insertion and then the per-module dependency insertion, and
 * writes it once. Every step reads and writes through the project model, file service and
 * properties loaders handed to the constructor. The first exception ends the run, and files
 * written by earlier steps keep their new content.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileService;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.properties.AppPropertiesLoader;
import com.telsaria.studio.backend.properties.DesktopPropertiesLoader;
import com.telsaria.studio.backend.properties.PortalPropertiesLoader;
import com.telsaria.studio.backend.properties.PropertiesStore;
import com.telsaria.studio.backend.properties.WebAppPropertiesLoader;
import com.telsaria.studio.backend.gradle.ControllerCompiler;
import com.telsaria.studio.backend.gradle.GradleKey;
import com.telsaria.studio.backend.gradle.GradleSettings;
import com.telsaria.studio.backend.gradle.GroovyEvaluator;
import com.telsaria.studio.backend.script.ScriptValues;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalModuleDependencies;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.PortalBaseProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Migration61 implements Migration {

    private Messages messages;
    private Notifier reporter;
    private Project project;
    private FileService fileStore;
    private GroovyEvaluator gradleParser;
    private TemplateEngine templateEngine;

    private PortalPropertiesLoader portalProperties;
    private WebAppPropertiesLoader coreProperties;
    private DesktopPropertiesLoader desktopProperties;
    private AppPropertiesLoader appProperties;

    private final AppSettings registry;

    public Migration61(Messages messages, Notifier reporter, Project project, FileService fileStore, GroovyEvaluator gradleParser, TemplateEngine templateEngine,
                       PortalPropertiesLoader portalProperties, WebAppPropertiesLoader coreProperties, DesktopPropertiesLoader desktopProperties,
                       AppPropertiesLoader appProperties, AppSettings registry) {
        this.messages = messages;
        this.reporter = reporter;
        this.project = project;
        this.fileStore = fileStore;
        this.gradleParser = gradleParser;
        this.templateEngine = templateEngine;

        this.portalProperties = portalProperties;
        this.coreProperties = coreProperties;
        this.desktopProperties = desktopProperties;
        this.appProperties = appProperties;

        this.registry = registry;
    }

    @Override
    public String getVersion() {
        return "6.1";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_6_1.description");
    }

    /**
     * This migration has no user-selectable options, so migrate never reads its parameters map.
     */
    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String baseVersion, Map<String, Boolean> parameters) {
        // The steps run in sequence with no rollback, so a failure in migrateSpringConfigs leaves
        // the build.gradle already written in its new form.
        try {
            updateGradleBuild();

            migrateSpringConfigs();
            migrateProperties();
            return true;
        } catch (Exception e) {
            // The message names the baseVersion passed in, not the 6.1 returned by getVersion.
            reporter.show("Error migrating to " + baseVersion);
            // Only the root cause of the exception is formatted for the details, so wrapping
            // exceptions added on the way up are not shown.
            reporter.showDetails(CaptionFormatter.format(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    /**
     * The fts-metadata.xml entry is added only when at least one base project is a portal base
     * project. In that case the app and core properties always get it, while the portal and
     * desktop properties get it only when the project has that client.
     */
    private void migrateProperties() {
        // The loop does not stop at the first match; the flag ends true if any base project
        // qualifies.
        boolean portalExists = false;
        for (BaseProject baseProject : project.getBaseProjects()) {
            if (baseProject instanceof PortalBaseProject) {
                portalExists = true;
            }
        }

        if (portalExists) {
            addFtsMetadataConfig(appProperties);
            addFtsMetadataConfig(coreProperties);

            if (project.isPortal()) {
                addFtsMetadataConfig(portalProperties);
            }

            if (project.isDesktopClient()) {
                addFtsMetadataConfig(desktopProperties);
            }
        }
    }

    /**
     * Inserts fts-metadata.xml into the cuba.metadataConfig list of the given store, directly
     * after the last entry that does not resolve to an existing file in any project module.
     * Example: with [cuba-metadata.xml, app-metadata.xml], where only app-metadata.xml exists in a
     * module, index is 0 and the result is [cuba-metadata.xml, fts-metadata.xml,
     * app-metadata.xml]. The values are copied into a new list before the insertion.
     */
    private void addFtsMetadataConfig(PropertiesStore portalProperties) {
        List<String> list = new ArrayList<>(portalProperties.getValues("cuba.metadataConfig"));
        // position of the last entry that is not a file of one of the project modules
        int index = 0;
        // If every entry exists in a module, index stays 0 and the new entry lands second. No
        // check is made for an existing fts-metadata.xml entry, so each run adds one.
        for (int i = 0; i < list.size(); i++) {
            String metadata = list.get(i);
            if (!existsInAnyModule(metadata)) {
                index = i;
            }
        }
        // For an empty list, index 0 fails this test and the entry is appended, giving just
        // fts-metadata.xml. When the last entry is the chosen one, appending and inserting at
        // index + 1 put it in the same place.
        if (index + 1 < list.size()) {
            list.add(index + 1, "fts-metadata.xml");
        } else {
            list.add("fts-metadata.xml");
        }
        // The list is written back under the same key as one string with single spaces between
        // entries.
        portalProperties.setValue("cuba.metadataConfig", Joiner.on(" ").join(list), null);
    }

    /**
     * An entry counts as a module file when module.resolve on it yields an existing path for any
     * module; with no modules, every entry counts as not found.
     */
    private boolean existsInAnyModule(String file) {
        for (Module module : project.getModules()) {
           if (Files.exists(module.resolve(file))) {
               return true;
           }
        }
        return false;
    }

    /**
     * The rest API scan is rewritten in the portal dispatcher config first, then the web
     * dispatcher entry is added to the core properties; the two steps touch different files.
     */
    private void migrateSpringConfigs() {
        rewriteRestApiScan();
        addWebDispatcherConfig();
    }

    /**
     * Appends web-dispatcher-spring.xml to cuba.dispatcherSpringContextConfig when it is absent: a
     * null value becomes web-dispatcher-spring.xml and a.xml becomes a.xml
     * web-dispatcher-spring.xml. It then renders the template into modules/web/src. The presence
     * test is a substring match on the raw value.
     */
    private void addWebDispatcherConfig() {
        String dispatcherSpringConfig = coreProperties.getValue("cuba.dispatcherSpringContextConfig");
        if (dispatcherSpringConfig == null || !dispatcherSpringConfig.contains("web-dispatcher-spring.xml")) {
            String updatedDispatchConfig = dispatcherSpringConfig == null
                    ? "web-dispatcher-spring.xml"
                    : dispatcherSpringConfig + " web-dispatcher-spring.xml";
            coreProperties.setValue("cuba.dispatcherSpringContextConfig", updatedDispatchConfig, null);
        }
        // This repeats the first test on the value read before the update, so the template is
        // rendered only in runs where the property lacked the entry.
        if (dispatcherSpringConfig == null || !dispatcherSpringConfig.contains("web-dispatcher-spring.xml")) {
            String templatePath = "pm/newProjectByVersion/6.1/modules/web/src/web-dispatcher-spring.xml";
            // The project's own templates root is tried first, with the Studio templates root as
            // fallback. If neither has the file, the property is still updated but no XML is
            // written.
            Path path = project.getBaseProjectsGroup().getTemplatesRoot().resolve(templatePath);
            if (!Files.exists(path)) {
                path = StudioPaths.getStudioTemplatesRoot().resolve(templatePath);
            }
            if (Files.exists(path)) {
                Path destPath = Paths.get(project.getPath(), "modules", "web", "src",
                        "web-dispatcher-spring.xml");
                // The template is rendered with an empty macro map.
                templateEngine.render(path, destPath, new HashMap<>());
            }
        }
    }

    /**
     * Only for portal projects: in the portal dispatcher config, a component-scan of
     * com.telsaria.cuba.portal.restapi is retargeted to com.telsaria.cuba.restapi.
     */
    private void rewriteRestApiScan() {
        if (project.isPortal()) {
            PortalModuleDependencies portalModule = project.getModule(PortalModuleDependencies.class);

            // The list is reversed so that the loop below picks the last listed config that exists
            // in the portal module, not the first.
            List<String> configs = new ArrayList<>(portalProperties.getValues("cuba.dispatcherSpringContextConfig"));
            Collections.reverse(configs);
            
            Path dispatcherXmlPath = null;
            for (String path : configs) {
                Path xmlPath = portalModule.resolve(path);
                if (Files.exists(xmlPath)) {
                    dispatcherXmlPath = xmlPath;
                    break;
                }
            }
            // When none of the listed configs exists as a file, nothing is read or written.
            if (dispatcherXmlPath != null) {
                String xmlContent = FileUtils2.readText(dispatcherXmlPath);
                // Group 1 keeps the component-scan base-package= prefix with its original spacing,
                // and only the quoted package value in group 2 is replaced with the new package
                // name. The whitespace quantifiers allow spaces around the equals sign and inside
                // the quotes.
                String newXmlContent = xmlContent.replaceAll(
                        "(component\\-scan\\s+?base\\-package\\s*?=\\s*?)(\"\\s*?com\\.haulmont\\.cuba\\.portal\\.restapi\\s*?\")",
                        "$1\"com.telsaria.cuba.restapi\""
                );
                // The file is written only when the replacement changed something, so a config
                // already retargeted is left as it is.
                if (!Objects.equals(newXmlContent, xmlContent)) {
                    fileStore.write(dispatcherXmlPath, newXmlContent);
                }
            }
        }
    }

    /**
     * The premium repository insertion works on the text as read, then the dependency insertion
     * reparses that result. The file is written once at the end, even when neither step changed
     * anything.
     */
    protected void updateGradleBuild() {
        Path buildGradlePath = project.getBaseProject().getBuildGradle();
        String contents = FileUtils2.readText(buildGradlePath);

        contents = addPremiumRepository(contents);
        contents = addRestApiToModules(contents);

        fileStore.write(buildGradlePath, contents);
    }

    /**
     * Covers only modules that are ApplicationMenu or PortalModuleDependencies instances, and
     * looks up the build block named after the module plus Module; for example, a module named web
     * maps to webModule. The buffer is reparsed for each module, so offsets found later already
     * account for text inserted for earlier modules.
     */
    private String addRestApiToModules(String contents) {
        StringBuilder sb = new StringBuilder(contents);
        project.getModules().stream()
                .filter(module -> module instanceof ApplicationMenu || module instanceof PortalModuleDependencies)
                .forEach(module -> {
                    GradleSettings set = findModuleNode(sb, module.getName() + "Module");
                    // A module with no matching block, or a block with no appJars property, is
                    // skipped without error.
                    if (set != GradleSettings.NOT_FOUND) {
                        set = findAppJarsTarget(set);
                        if (set != GradleSettings.NOT_FOUND) {
                            insertDependency(sb, set, "cuba-rest-api");
                        }
                    }
                });

        return sb.toString();
    }

    /**
     * Inserts the dependency as a further quoted argument, for example ", 'cuba-rest-api'", at the
     * end offset of the span that the appJars property's owner's parent locates in the current
     * buffer. No check is made for whether the dependency is already there.
     */
    private void insertDependency(StringBuilder sb, GradleSettings set, String dependency) {
        sb.insert(set.getOwner().getParent().locate(sb).getEnd(),
                ", '" + dependency + "'");
    }
    
    private GradleSettings findAppJarsTarget(GradleSettings set) {
        return set.getBody().findProperty(GradleKey.of("appJars"));
    }

    /**
     * Parses the whole current buffer as Groovy under the name build.gradle, then looks up the
     * named module node in the result.
     */
    private GradleSettings findModuleNode(StringBuilder sb, String name) {
        return ScriptValues.findModule(gradleParser.parse(sb.toString(), "build.gradle", ScriptLanguage.GROOVY), name);
    }

    /**
     * Adds the repository block only when the project's repository URL normalizes to a non-null
     * value and premium base projects are added. If no premium repository node is found in the
     * parsed build file, the text comes back unchanged.
     */
    protected String addPremiumRepository(String contents) {
        StringBuilder sb = new StringBuilder(contents);
        if (StudioPaths.normalizeUrl(project.getRepository().getUrl()) != null && project.isPremiumBaseProjectsAdded()) {
            GradleSettings repoNode = ScriptValues.findPremiumRepo(gradleParser.parse(contents, "build.gradle", ScriptLanguage.GROOVY));
            if (repoNode != GradleSettings.NOT_FOUND) {
                // The offsets come from parsing contents rather than sb, which holds because
                // nothing has been inserted into sb before this single insertion.
                sb.insert(ControllerCompiler.findInsertTarget(repoNode, contents).getEnd(), premiumRepositoryBlock());

            }
        }
        return sb.toString();
    }

    /**
     * Builds a Groovy maven repository block with a leading newline so it starts on its own line
     * after the insertion point. The template engine fills in the URL and the two Gradle property
     * names from the macros map.
     */
    protected String premiumRepositoryBlock() {
        Map<String, Object> macros = new HashMap<>();
        macros.put("Studio_PREMIUM_REPOSITORY_URL", StudioPaths.normalizeUrl(project.getRepository().getUrl()));
        macros.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
        macros.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");

        // When Gradle runs, the credentials come from the named root project properties if they
        // are set, and otherwise from the CUBA_PREMIUM_USER and CUBA_PREMIUM_PASSWORD environment
        // variables.
        String repoBlock =
                "\n" +
                "        maven {\n" +
                "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
                "            credentials {\n" +
                "                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
                "                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
                "            }\n" +
                "        }";
        return templateEngine.process(repoBlock, macros);
    }
}
