/*
 * Moves a project to 6.1 through three steps run in a fixed order: build.gradle edits, dispatcher
 * configuration, then full-text search metadata. Each step reads a file or a config property set,
 * changes text or property values, and writes back through the FileWriter or the ConfigFileSet
 * setters. Build script edits parse the Groovy text into a GradleNode tree to find offsets, then
 * insert strings at those offsets. Any exception skips the later steps and makes migrate report
 * the root cause and return false.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.FileWriter;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.AppSettings;
import com.telsaria.studio.backend.config.ConfigFileSet;
import com.telsaria.studio.backend.config.CoreConfig;
import com.telsaria.studio.backend.config.GlobalProperties;
import com.telsaria.studio.backend.gradle.AppPropertiesStore;
import com.telsaria.studio.backend.gradle.GradleBlocks;
import com.telsaria.studio.backend.gradle.GradleKey;
import com.telsaria.studio.backend.gradle.GradleNode;
import com.telsaria.studio.backend.util.GradleBlockFinder;
import com.telsaria.studio.common.DefaultMessages;
import com.telsaria.studio.common.FileContents;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.ProjectManager;
import com.telsaria.studio.common.VcsRegistry;
import com.telsaria.studio.common.model.BaseProjectsGroupModel;
import com.telsaria.studio.common.model.ControllerLanguage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.addon.BaseProject;
import com.telsaria.studio.common.model.addon.FtsAddon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * <ul>
 *     <li>update "cuba.metadataConfig" property</li>
 *     <li>update restapi component scan base</li>
 *     <li>add premium repository to build.gradle and rest-api dependency</li>
 *     <li>fts - update "cuba.metadataConfig" property for core, desktop, portal, web</li>
 * </ul>
 */
public class Migration61 implements Migration {

    private Messages messages;
    private Notifier logger;
    private Project project;
    private FileWriter fileWriter;
    /**
     * Parses build.gradle text into the GradleNode tree that findModuleRef and
     * addPremiumRepository search.
     */
    private AppPropertiesStore gradleParser;
    /**
     * Used both to copy the dispatcher template file and to render the premium repository snippet.
     */
    private TemplateEngine fileCopier;
    private GlobalProperties portalConfig;
    private AppSettings webAppConfig;
    private AppProperties desktopConfig;
    private CoreConfig coreConfig;
    private final ProjectManager studioSettings;

    public Migration61(Messages messages, Notifier logger, Project project, FileWriter fileWriter,
                       AppPropertiesStore gradleParser, TemplateEngine fileCopier, GlobalProperties portalConfig,
                       AppSettings webAppConfig, AppProperties desktopConfig, CoreConfig coreConfig,
                       ProjectManager studioSettings) {
        this.messages = messages;
        this.logger = logger;
        this.project = project;
        this.fileWriter = fileWriter;
        this.gradleParser = gradleParser;
        this.fileCopier = fileCopier;
        this.portalConfig = portalConfig;
        this.webAppConfig = webAppConfig;
        this.desktopConfig = desktopConfig;
        this.coreConfig = coreConfig;
        this.studioSettings = studioSettings;
    }

    @Override public String getVersion() {
        return "6.1";
    }

    @Override public String getDescription() {
        return messages.getMessage("migration_6_1.description");
    }

    @Override public Map<String, Boolean> getParameters() {
        return Collections.emptyMap();
    }

    /**
     * There is no rollback: if a step throws, files and properties changed by earlier steps stay
     * as written, and the root cause rather than the wrapping exception is shown.
     */
    @Override public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            updateBuildGradle();
            migrateDispatcher();
            migrateFts();

            return true;
        } catch (Exception ex) {
            logger.showError("Error migrating to " + version);
            logger.showDetails(DefaultMessages.formatException(Throwables.getRootCause(ex), 20, true));

            return false;
        }
    }

    private void migrateFts() {
        boolean hasFts = false;
        for (BaseProject baseProject : project.getAppComponents()) {
            if (baseProject instanceof FtsAddon)
                hasFts = true;
        }

        // Core and web configs always get the entry once any FtsAddon is present; portal and
        // desktop configs get it only when the project has those clients.
        if (hasFts) {
            addFtsMetadata(coreConfig);
            addFtsMetadata(webAppConfig);
            if (project.isPortal())
                addFtsMetadata(portalConfig);
            if (project.isDesktopClient())
                addFtsMetadata(desktopConfig);
        }
    }

    private void addFtsMetadata(ConfigFileSet configFiles) {
        // Copied into a mutable list because an entry is inserted before the list is joined back
        // into one value.
        List<String> configs = new ArrayList<>(configFiles.getValues("cuba.metadataConfig"));

        // insert after the last entry that is not a file of any project module
        int lastMissing = 0;
        for (int i = 0; i < configs.size(); i++) {
            if (!hasModuleFile(configs.get(i)))
                lastMissing = i;
        }

        if (lastMissing + 1 < configs.size())
            configs.add(lastMissing + 1,  "fts-metadata.xml");
        else
            configs.add("fts-metadata.xml");

        // The list is stored back as one value with single spaces between entries.
        configFiles.setValue("cuba.metadataConfig", Joiner.on(" ").join(configs), null);
    }

    /**
     * Returns true as soon as any project module resolves the name to an existing file, and false
     * if none does.
     */
    private boolean hasModuleFile(String name) {
        for (Module module : (Set<Module>) project.getModules()) {
            if (Files.exists(module.resolveFile(name)))
                return true;
        }

        return false;
    }


    private void migrateDispatcher() {
        updateComponentScan();
        updateWebDispatcher();
    }

    private void updateWebDispatcher() {
        // The original value is read once and used by both checks below, so the template copy
        // depends on the value before setValue runs.
        String dispatcherConfig = webAppConfig.getValue("cuba.dispatcherSpringContextConfig");

        if (dispatcherConfig == null || !dispatcherConfig.contains("web-dispatcher-spring.xml")) {
            // Appends the file name after a space, or makes it the only value when the property is
            // unset.
            webAppConfig.setValue(
                    "cuba.dispatcherSpringContextConfig",
                    dispatcherConfig == null ? "web-dispatcher-spring.xml" : dispatcherConfig + " web-dispatcher-spring.xml",
                    null
            );
        }

        if (dispatcherConfig == null || !dispatcherConfig.contains("web-dispatcher-spring.xml")) {
            String templateRelPath = "pm/newProjectByVersion/6.1/modules/web/src/web-dispatcher-spring.xml";

            // The project's own templates root is tried first and the VcsRegistry root second; if
            // neither has the file, the property is still updated but no file is copied.
            Path templatePath = project.getBaseProjectsGroup().getTemplatesRoot().resolve(templateRelPath);
            if (!Files.exists(templatePath))
                templatePath = VcsRegistry.getTemplatesRoot().resolve(templateRelPath);

            if (Files.exists(templatePath)) {
                Path target = Paths.get(
                        project.getPath(),
                        "modules",
                        "web",
                        "src",
                        "web-dispatcher-spring.xml"
                );

                // Copies into modules/web/src of the project, passing an empty parameter map to
                // the copy.
                fileCopier.copy(templatePath, target, new HashMap<>());
            }
        }
    }


    private void updateComponentScan() {
        // Only portal projects are handled here; for any other project this returns with no
        // change.
        if (!project.isPortal())
            return;

        PortalModule portal = project.getModule(PortalModule.class);
        List<String> configs = new ArrayList<>(portalConfig.getValues("cuba.dispatcherSpringContextConfig"));
        // Reversed so that the loop picks the last listed config file that exists in the portal
        // module.
        Collections.reverse(configs);
        Path path = null;

        for (String configName : configs) {
            Path candidate = portal.resolveFile(configName);
            if (Files.exists(candidate)) {
                path = candidate;
                break;
            }
        }

        if (path == null)
            return;

        String content = FileContents.read(path);
        // Rewrites the base-package "com.telsaria.cuba.portal.restapi" to
        // "com.telsaria.cuba.restapi", tolerating spaces inside the quotes. Group 1 keeps the
        // attribute text before the value.
        String updated = content.replaceAll(
                "(component\\-scan\\s+?base\\-package\\s*?=\\s*?)(\"\\s*?com\\.haulmont\\.cuba\\.portal\\.restapi\\s*?\")",
                "$1\"com.telsaria.cuba.restapi\""
        );

        // Written only when the replacement changed something, so files already using the new
        // package stay untouched.
        if (!Objects.equals(updated, content))
            fileWriter.write(path, updated);
    }

    protected void updateBuildGradle() {
        // The file is read once, passed through both edits in order, and written back even when
        // neither edit changed it.
        Path buildGradle = project.getRootModule().getBuildGradle();
        String content = FileContents.read(buildGradle);

        content = addPremiumRepository(content);
        content = addRestApiDependencies(content);

        fileWriter.write(buildGradle, content);
    }

    private String addRestApiDependencies(String content) {
        StringBuilder builder = new StringBuilder(content);

        // Only BaseProjectsGroupModel and PortalModule modules are handled; each is looked up as a
        // block named after the module plus "Module", so a module named web is looked up as
        // webModule.
        project.getModules().stream().filter((m) -> m instanceof BaseProjectsGroupModel || m instanceof PortalModule).forEach((m) -> {
            // The builder is parsed again for every module because each insertion shifts the
            // offsets of the text after it.
            GradleNode moduleNode = findModuleRef(builder, m.getName() + "Module");
            // Modules without a block, or blocks without appJars, are skipped without notice.
            if (moduleNode != GradleNode.EMPTY) {
                GradleNode appJarsNode = findAppJarsRef(moduleNode);
                if (appJarsNode != GradleNode.EMPTY)
                    insertRestApi(builder, appJarsNode, "cuba-rest-api");
            }
        });

        return builder.toString();
    }

    private void insertRestApi(StringBuilder builder, GradleNode node, String name) {
        // The offset comes from locating the last appJars argument in the current builder text, so
        // earlier insertions are already taken into account.
        builder.insert(node.getArguments().getLast().locate(builder).getOffset(), ", '" + name + "'");
    }

    private GradleNode findAppJarsRef(GradleNode node) {
        return node.getBody().findChild(GradleKey.named("appJars"));
    }

    private GradleNode findModuleRef(StringBuilder builder, String moduleName) {
        return GradleBlockFinder.findBlock(gradleParser.parse(
                builder.toString(),
                "build.gradle", ControllerLanguage.GROOVY),
                moduleName
        );
    }

    protected String addPremiumRepository(String content) {
        StringBuilder builder = new StringBuilder(content);

        // Only when an app component has one of the listed names is the repository added;
        // otherwise the content comes back unchanged.
        boolean premiumUsed = project.getAppComponents().stream().anyMatch(p ->
                        Arrays.asList("reports", "fts", "charts", "fts", "ccpayments", "workflow").contains(p.getName()));

        if (premiumUsed) {
            // Parsing the untouched content gives valid offsets here because nothing has been
            // inserted into the builder yet.
            GradleNode node = GradleBlockFinder.findRepositories(gradleParser.parse(
                    content,
                    "build.gradle", ControllerLanguage.GROOVY
            ));

            if (node != GradleNode.EMPTY) {
                // The snippet begins with a newline and goes in at the offset locateBody gives for
                // the repositories block.
                builder.insert(GradleBlocks.locateBody(node, content).getOffset(), premiumRepoSnippet());
            }
        }

        return builder.toString();
    }


    protected String premiumRepoSnippet() {
        Map map = new HashMap<>();

        // Values for the template placeholders: the URL comes from the Studio repository settings,
        // and the other two are Gradle property names, not credentials.
        map.put("Studio_PREMIUM_REPOSITORY_URL", VcsRegistry.getPremiumRepositoryUrl(studioSettings.getRepositoryConfig()));
        map.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
        map.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");

        // The rendered maven block takes the username and password from the named root project
        // properties when they are defined, and otherwise from the environment variables named in
        // the text.
        return fileCopier.render(
"\n" +
        "        maven {\n" +
        "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
        "            credentials {\n" +
        "                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
        "                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
        "            }\n" +
        "        }",
                map
        );
    }
}
