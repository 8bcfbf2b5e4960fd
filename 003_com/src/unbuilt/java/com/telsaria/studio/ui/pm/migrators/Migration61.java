/*
 * Performs the 6.1 project upgrade. migrate runs three stages in a fixed order: build.gradle edits
 * (premium repository, then REST API dependencies), Spring configuration (the portal
 * component-scan rewrite, then the web dispatcher property and file), and app properties
 * (fts-metadata.xml added to the metadata configs when any base project is an FtsBaseProject). The
 * first exception stops the later stages; its root cause is logged to consoleLog and false is
 * returned, while files written by earlier stages stay written. All collaborators come from the
 * constructor and none is reassigned afterwards.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.telsaria.studio.backend.DatabaseService;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.pm.BuildScriptUtil;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalDependencyGroup;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.FtsBaseProject;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.backend.appprops.AppPropertiesSource;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.DesktopAppProperties;
import com.telsaria.studio.backend.appprops.PortalAppProperties;
import com.telsaria.studio.backend.appprops.AppSettings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ast.AstPredicates;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Migration61 implements Migrator {

    private Messages messages;
    private ConfigurationStore consoleLog;
    private Project project;
    private DeploymentService sourceWriter;
    private AstGenerator parser;
    private DatabaseService templateProcessor;

    /**
     * Property sources edited by migrateAppProps; appProps also receives the dispatcher config,
     * and portalAppProps is read for the component-scan rewrite.
     */
    private PortalAppProperties portalAppProps;
    private AppProperties appProps;
    private DesktopAppProperties desktopAppProps;
    private AppSettings coreAppProps;

    public Migration61(Messages messages,
                       ConfigurationStore consoleLog,
                       com.telsaria.studio.common.model.Project project,
                       DeploymentService sourceWriter,
                       AstGenerator parser,
                       DatabaseService templateProcessor,
                       PortalAppProperties portalAppProps,
                       AppProperties appProps,
                       DesktopAppProperties desktopAppProps,
                       AppSettings coreAppProps) {
        this.messages = messages;
        this.consoleLog = consoleLog;
        this.project = project;
        this.sourceWriter = sourceWriter;
        this.parser = parser;
        this.templateProcessor = templateProcessor;
        this.portalAppProps = portalAppProps;
        this.appProps = appProps;
        this.desktopAppProps = desktopAppProps;
        this.coreAppProps = coreAppProps;
    }

    @Override
    public String getVersion() {
        return "6.1";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_6_1.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        // No options are offered, so migrate ignores its options argument.
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            migrateBuildGradle();
            migrateSpringConfig();
            migrateAppProps();
            return true;

        } catch (Exception e) {
            consoleLog.appendError("Error migrating to " + version);
            consoleLog.appendText(ExceptionFormatter.format(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void migrateAppProps() {
        // Scans every base project without stopping early; one FtsBaseProject is enough to trigger
        // the additions.
        boolean hasFtsEntities = false;
        for (BaseProject p : project.getBaseProjects()) {
            if (p instanceof FtsBaseProject) {
                hasFtsEntities = true;
            }
        }
        // Once FTS is present, the core and appProps sources are always updated; the portal and
        // desktop sources are updated only when the project has those clients.
        if (hasFtsEntities) {
            // in core
            addFtsMetadataConfig(coreAppProps);

            // in zone specific
            addFtsMetadataConfig(appProps);
            if (project.isPortal())
                addFtsMetadataConfig(portalAppProps);
            if (project.isDesktopClient())
                addFtsMetadataConfig(desktopAppProps);
        }
    }

    private void addFtsMetadataConfig(AppPropertiesSource sourceProps) {
        // Copied into a new list because an element is inserted below.
        List<String> configFiles = new ArrayList<>(sourceProps.getValues("cuba.metadataConfig"));

        // insert after the last config that is not a file of the project modules
        int index = 0;
        // index ends at the last position whose file is not found in any module, or at 0 when
        // every entry is a module file or the list is empty.
        for (int i = 0; i < configFiles.size(); i++) {
            String f = configFiles.get(i);
            if (!moduleFileExists(f)) {
                index = i;
            }
        }

        // For example, with cuba-metadata.xml app-metadata.xml where only app-metadata.xml is a
        // module file, index is 0 and the result is cuba-metadata.xml fts-metadata.xml
        // app-metadata.xml; an empty list gives fts-metadata.xml alone. No check for an existing
        // fts-metadata.xml is made, so a second run adds another.
        if (index + 1 < configFiles.size()) {
            configFiles.add(index + 1, "fts-metadata.xml");
        } else {
            configFiles.add("fts-metadata.xml");
        }

        // Stored as a single space-separated value.
        sourceProps.setProperty("cuba.metadataConfig", Joiner.on(" ").join(configFiles), null);
    }

    private boolean moduleFileExists(String f) {
        // Returns true on the first module whose resolved path exists, and false when no module
        // has the file or there are no modules.
        for (Module module : project.getModules()) {
            Path modulePath = module.resolveSourceFile(f);
            if (Files.exists(modulePath)) {
                return true;
            }
        }
        return false;
    }

    private void migrateSpringConfig() {
        changeComponentScan();
        addWebDispatcherXml();
    }

    private void addWebDispatcherXml() {
        // Read once; both checks below test this original value, so the property update and the
        // file copy are decided together.
        String dispatcherSpringConfigs = appProps.getProperty("cuba.dispatcherSpringContextConfig");
        if (dispatcherSpringConfigs == null || !dispatcherSpringConfigs.contains("web-dispatcher-spring.xml")) {
            // An existing value a.xml becomes a.xml web-dispatcher-spring.xml, and a missing one
            // becomes web-dispatcher-spring.xml. The check is a substring match, so any entry
            // containing that name counts as present.
            appProps.setProperty("cuba.dispatcherSpringContextConfig",
                    (dispatcherSpringConfigs == null ? "" : dispatcherSpringConfigs + " ") + "web-dispatcher-spring.xml", null);
        }

        if (dispatcherSpringConfigs == null || !dispatcherSpringConfigs.contains("web-dispatcher-spring.xml")) {
            String configRelativePath = "pm/newProjectByVersion/6.1/modules/web/src/web-dispatcher-spring.xml";
            // The template is taken from the base projects group's templates root first, and from
            // the application resources root otherwise.
            Path sourceLocation = project.getBaseProjectsGroup().getTemplatesRoot().resolve(configRelativePath);
            if (!Files.exists(sourceLocation)) {
                sourceLocation = AppDirectories.getResourcesRoot().resolve(configRelativePath);
            }

            // If neither location has the file, nothing is copied, although the property was
            // already set above.
            if (Files.exists(sourceLocation)) {
                Path targetLocation = Paths.get(project.getPath(), "modules", "web", "src", "web-dispatcher-spring.xml");
                // Copied to modules/web/src under the project path with an empty template model.
                templateProcessor.copyTemplate(sourceLocation, targetLocation, new HashMap<>());
            }
        }
    }

    private void changeComponentScan() {
        // rename only if module exists

        if (project.isPortal()) {
            PortalDependencyGroup portalDependencyGroup = project.getModule(PortalDependencyGroup.class);
            // Reversed so the loop below picks the last listed config whose file exists in the
            // portal module.
            List<String> dispatcherSpringConfigs = new ArrayList<>(portalAppProps.getValues("cuba.dispatcherSpringContextConfig"));
            Collections.reverse(dispatcherSpringConfigs);

            Path webDispatcherSpring = null;
            for (String cs : dispatcherSpringConfigs) {
                Path webDispatcherSpringPath = portalDependencyGroup.resolveSourceFile(cs);
                if (Files.exists(webDispatcherSpringPath)) {
                    webDispatcherSpring = webDispatcherSpringPath;
                    break;
                }
            }

            // When no listed config exists on disk, the component-scan rewrite is skipped.
            if (webDispatcherSpring != null) {
                String content = StudioFiles.readString(webDispatcherSpring);
                // Only a base-package of exactly com.telsaria.cuba.portal.restapi is rewritten, to
                // com.telsaria.cuba.restapi. The attribute prefix is kept through $1, and
                // whitespace inside the quotes is dropped.
                String patchedContent = content.replaceAll("(component\\-scan\\s+?base\\-package\\s*?=\\s*?)" +
                        "(\"\\s*?com\\.haulmont\\.cuba\\.portal\\.restapi\\s*?\")", "$1\"com.telsaria.cuba.restapi\"");
                // Written back only when the replacement changed something.
                if (!Objects.equals(patchedContent, content)) {
                    sourceWriter.writeFile(webDispatcherSpring, patchedContent);
                }
            }
        }
    }

    protected void migrateBuildGradle() {
        // Both build.gradle edits are applied to the text in memory and written in one call.
        Path buildGradle = project.getRootModule().getBuildGradle();
        String content = StudioFiles.readString(buildGradle);
        // The premium repository is added first; addRestApiModules then parses that result, so its
        // offsets already include the inserted block.
        String updated = addRestApiModules(addPremiumRepository(content));

        sourceWriter.writeFile(buildGradle, updated);
    }

    private String addRestApiModules(String content) {
        StringBuilder builder = new StringBuilder(content);
        // Only WebModule and PortalDependencyGroup modules get the dependency; each one looks up a
        // property named after the module plus Module, for example webModule for a module named
        // web.
        project.getModules().stream()
                .filter(module -> module instanceof WebModule || module instanceof PortalDependencyGroup)
                .forEach(module -> {
                    // findModuleNode parses the builder anew for every module, because an earlier
                    // insertion moves later offsets.
                    AstNode modulePropNode = findModuleNode(builder, module.getName() + "Module");
                    if (modulePropNode != AstNode.NONE) {
                        AstNode appJars = findAppJarsNode(modulePropNode);
                        if (appJars != AstNode.NONE) {
                            appendRestApiDependency(builder, appJars, "cuba-rest-api");
                        }
                    }
                });
        return builder.toString();
    }

    private void appendRestApiDependency(StringBuilder builder, AstNode appJarsNode, String dependency) {
        // The text goes at the end of the last child of the node that follows appJars; for a last
        // child ending in 'b', the result reads 'b', 'cuba-rest-api'. Nothing checks whether the
        // dependency is already listed.
        int insertPos = appJarsNode.getNextSibling().getLastChild().getRange(builder).getEnd();
        builder.insert(insertPos, ", '" + dependency + "'");
    }

    private AstNode findAppJarsNode(AstNode modulePropNode) {
        return modulePropNode.getBody().findChild(AstPredicates.byName("appJars"));
    }

    private AstNode findModuleNode(StringBuilder builder, String moduleProp) {
        AstNode ast = parser.parse(builder.toString(), "build.gradle", ScriptLanguage.GROOVY);
        return BuildScriptUtil.findPropertyDefinition(ast, moduleProp);
    }

    protected String addPremiumRepository(String content) {
        StringBuilder builder = new StringBuilder(content);

        // Runs only when a premium URL can be derived from the project's repository URL and
        // premium base projects have been added.
        if (AppDirectories.getPremiumRepositoryUrl(project.getCubaRepositoryNN().getUrl()) != null && project.isPremiumBaseProjectsAdded()) {
            AstNode astRoot = BuildScriptUtil.findRepository(parser.parse(content, "build.gradle", ScriptLanguage.GROOVY),
                    project.getCubaRepositoryNN().getUrl());
            // The block is inserted right after the range of the repository entry that matches the
            // project's repository URL; with no such entry the text is unchanged.
            if (astRoot != AstNode.NONE) {
                int offset = SourceParser.getRange(astRoot, content).getEnd();
                builder.insert(offset, premiumRepositoryBlock());
            }
        }

        return builder.toString();
    }

    protected String premiumRepositoryBlock() {
        // The three model values fill the ${...} placeholders; the credentials lines read the root
        // project properties premiumRepoUser and premiumRepoPass, and fall back to the
        // CUBA_PREMIUM_USER and CUBA_PREMIUM_PASSWORD environment variables.
        Map<String, Object> model = new HashMap<>();
        model.put("Studio_PREMIUM_REPOSITORY_URL", AppDirectories.getPremiumRepositoryUrl(project.getCubaRepositoryNN().getUrl()));
        model.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
        model.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");
        // The template starts with a newline and an eight-space indent, so the maven entry lands
        // on its own line after the matched repository.
        String premiumRepoBlock = templateProcessor.processTemplate(
                "\n        maven {\n" +
                        "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
                        "            credentials {\n" +
                        "                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
                        "                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
                        "            }\n" +
                        "        }", model);
        return premiumRepoBlock;
    }

}
