/*
 * Stand-in for the platform's Maven repository, which no registry serves: it installs a tiny platform base
 * project (group com.telsaria.cuba, version 6.8.5) into the user's local Maven repository, ~/.m2/repository.
 * Only what the studio reads: each module's jar and sources jar (BaseSources), the core module's DB scripts, in
 * the global module base-persistence.xml with the platform entity a project's own entities extend, the base
 * entity a mapped table with a string key gets (model from DB), bom.properties naming the Vaadin version and
 * app-component.xml with the platform's app properties (the web module's themes among them), the halo theme's
 * defaults in the web themes jar, and that Vaadin version's vaadin-themes jar (com.vaadin) with a valo variable
 * (ThemeManager reads both for a custom theme's variables). The global module's
 * maven-metadata-local.xml lists the version, which the studio reads for a file: repository's versions.
 * Run it (main) once before a project is opened on the platform; see README.
 */
package com.telsaria.cuba;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PlatformRepository {

    public static final String GROUP = "com.telsaria.cuba";

    /** The platform version the repository holds. */
    public static final String VERSION = "6.8.5";

    /** The Vaadin version the platform's bom.properties names: its vaadin-themes are read for the theme variables. */
    public static final String VAADIN = "7.7.6.cuba.6";

    static final List<String> MODULES = List.of("cuba-global", "cuba-core", "cuba-client", "cuba-gui", "cuba-web",
            "cuba-desktop", "cuba-portal", "cuba-web-toolkit", "cuba-web-themes", "cuba-rest-api");

    private PlatformRepository() {
    }

    /** Installs the platform into the local Maven repository. */
    public static void main(String[] args) throws IOException {
        install();
        System.out.println("Installed " + GROUP + " " + VERSION + "; the studio's repository for it: file://"
                + localRepository());
    }

    /** Writes the platform's artifacts into the local Maven repository. */
    public static void install() throws IOException {
        for (String module : MODULES) {
            Path dir = repository().resolve(module).resolve(VERSION);
            Files.createDirectories(dir);
            String file = module + "-" + VERSION;
            // the web themes are read from the main jar, the other modules from their sources jar
            jar(dir.resolve(file + ".jar"), module.equals("cuba-web-themes") ? webThemes() : Map.of());
            jar(dir.resolve(file + "-sources.jar"), module.equals("cuba-global") ? globalSources() : Map.of());
        }
        Files.writeString(repository().resolve("cuba-global").resolve("maven-metadata-local.xml"), "<metadata>\n"
                + "  <groupId>" + GROUP + "</groupId>\n  <artifactId>cuba-global</artifactId>\n"
                + "  <versioning>\n    <versions>\n      <version>" + VERSION + "</version>\n    </versions>\n"
                + "  </versioning>\n</metadata>\n");
        Path vaadinThemes = vaadinThemes().resolve(VAADIN);
        Files.createDirectories(vaadinThemes);
        jar(vaadinThemes.resolve("vaadin-themes-" + VAADIN + ".jar"), Map.of("VAADIN/themes/valo/shared/_variables.scss",
                "$v-font-size: 16px !default;\n$v-unit-size: round(2.3 * $v-font-size) !default;\n"));
        Path core = repository().resolve("cuba-core").resolve(VERSION);
        jar(core.resolve("cuba-core-" + VERSION + "-db.zip"), Map.of(
                "10-cuba/init/hsql/create-db.sql", "create table SEC_USER (ID varchar(36) not null, primary key (ID))^\n"));
    }

    /** The local Maven repository, ~/.m2/repository, where the studio looks for artifacts. */
    public static Path localRepository() {
        return Paths.get(System.getProperty("user.home"), ".m2", "repository");
    }

    /** The vaadin-themes artifact's folder in the local repository. */
    public static Path vaadinThemes() {
        return localRepository().resolve("com/vaadin/vaadin-themes");
    }

    /** The group's folder in the local repository, ~/.m2/repository/com/telsaria/cuba. */
    public static Path repository() {
        return localRepository().resolve("com/telsaria/cuba");
    }

    /** The halo theme's defaults, whose variables a custom theme on halo offers (ThemeManager). */
    private static Map<String, String> webThemes() {
        return Map.of("halo/halo-defaults.scss", "@import \"../valo/valo-defaults\";\n\n"
                + "/**\n * The colour of the main menu.\n */\n$cuba-menu-background: #1d1e20;\n");
    }

    private static Map<String, String> globalSources() {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("com/telsaria/cuba/bom.properties", "com.vaadin = " + VAADIN + "\n");
        // the platform's own app properties (BaseSources reads them from 6.3 on, in place of CubaProject's defaults)
        files.put("com/telsaria/cuba/app-component.xml", "<app-component>\n"
                + "    <module name=\"global\">\n"
                + "        <property name=\"cuba.persistenceConfig\" value=\"base-persistence.xml cuba-persistence.xml\"/>\n"
                + "        <property name=\"cuba.viewsConfig\" value=\"cuba-views.xml\"/>\n"
                + "    </module>\n"
                + "    <module name=\"core\">\n"
                + "        <property name=\"cuba.springContextConfig\" value=\"cuba-spring.xml\"/>\n"
                + "        <property name=\"cuba.metadataConfig\" value=\"cuba-metadata.xml\"/>\n"
                + "        <property name=\"cuba.mainMessagePack\" value=\"com.telsaria.cuba.core\"/>\n"
                + "    </module>\n"
                + "    <module name=\"web\">\n"
                + "        <property name=\"cuba.springContextConfig\" value=\"cuba-web-spring.xml\"/>\n"
                + "        <property name=\"cuba.dispatcherSpringContextConfig\" value=\"cuba-dispatcher-spring.xml\"/>\n"
                + "        <property name=\"cuba.metadataConfig\" value=\"cuba-metadata.xml cuba-gui-metadata.xml cuba-web-metadata.xml\"/>\n"
                + "        <property name=\"cuba.windowConfig\" value=\"cuba-web-screens.xml\"/>\n"
                + "        <property name=\"cuba.menuConfig\" value=\"cuba-web-menu.xml\"/>\n"
                + "        <property name=\"cuba.permissionConfig\" value=\"cuba-web-permissions.xml\"/>\n"
                + "        <property name=\"cuba.mainMessagePack\" value=\"com.telsaria.cuba.web\"/>\n"
                + "        <property name=\"cuba.creditsConfig\" value=\"cuba-credits.xml\"/>\n"
                + "        <property name=\"cuba.themeConfig\" value=\"havana-theme.properties halo-theme.properties\"/>\n"
                + "    </module>\n"
                + "    <module name=\"desktop\">\n"
                + "        <property name=\"cuba.springContextConfig\" value=\"cuba-desktop-spring.xml\"/>\n"
                + "        <property name=\"cuba.metadataConfig\" value=\"cuba-metadata.xml cuba-gui-metadata.xml\"/>\n"
                + "        <property name=\"cuba.windowConfig\" value=\"cuba-desktop-screens.xml\"/>\n"
                + "        <property name=\"cuba.menuConfig\" value=\"cuba-desktop-menu.xml\"/>\n"
                + "        <property name=\"cuba.permissionConfig\" value=\"cuba-desktop-permissions.xml\"/>\n"
                + "        <property name=\"cuba.mainMessagePack\" value=\"com.telsaria.cuba.desktop com.telsaria.cuba.gui\"/>\n"
                + "        <property name=\"cuba.creditsConfig\" value=\"cuba-credits.xml\"/>\n"
                + "    </module>\n"
                + "    <module name=\"portal\">\n"
                + "        <property name=\"cuba.springContextConfig\" value=\"cuba-portal-spring.xml\"/>\n"
                + "        <property name=\"cuba.dispatcherSpringContextConfig\" value=\"cuba-portal-dispatcher-spring.xml\"/>\n"
                + "        <property name=\"cuba.metadataConfig\" value=\"cuba-metadata.xml\"/>\n"
                + "        <property name=\"cuba.mainMessagePack\" value=\"com.telsaria.cuba.core\"/>\n"
                + "    </module>\n"
                + "</app-component>\n");
        files.put("base-persistence.xml", "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"2.0\">\n"
                + "    <persistence-unit name=\"cuba\" transaction-type=\"RESOURCE_LOCAL\">\n"
                + "        <class>com.telsaria.cuba.core.entity.StandardEntity</class>\n"
                + "        <class>com.telsaria.cuba.core.entity.BaseStringIdEntity</class>\n"
                + "        <class>com.telsaria.cuba.core.entity.EmbeddableEntity</class>\n"
                + "        <class>com.telsaria.cuba.security.entity.User</class>\n"
                + "    </persistence-unit>\n</persistence>\n");
        files.put("com/telsaria/cuba/core/entity/StandardEntity.java", "package com.telsaria.cuba.core.entity;\n\n"
                + "import javax.persistence.Column;\nimport javax.persistence.Id;\nimport javax.persistence.MappedSuperclass;\n"
                + "import java.util.UUID;\n\n"
                + "@MappedSuperclass\npublic abstract class StandardEntity {\n"
                + "    @Id\n    @Column(name = \"ID\")\n    protected UUID id;\n}\n");
        // the parent the model-from-DB mapping gives a table with a string key
        files.put("com/telsaria/cuba/core/entity/BaseStringIdEntity.java", "package com.telsaria.cuba.core.entity;\n\n"
                + "import javax.persistence.MappedSuperclass;\n\n"
                + "@MappedSuperclass\npublic abstract class BaseStringIdEntity {\n}\n");
        // the default parent of embeddable entities, which the entity designer looks up
        files.put("com/telsaria/cuba/core/entity/EmbeddableEntity.java", "package com.telsaria.cuba.core.entity;\n\n"
                + "import javax.persistence.MappedSuperclass;\n\n"
                + "@MappedSuperclass\npublic abstract class EmbeddableEntity {\n}\n");
        files.put("com/telsaria/cuba/security/entity/User.java", "package com.telsaria.cuba.security.entity;\n\n"
                + "import javax.persistence.Column;\nimport javax.persistence.Entity;\nimport javax.persistence.Table;\n"
                + "import com.telsaria.cuba.core.entity.StandardEntity;\n\n"
                + "@Entity(name = \"sec$User\")\n@Table(name = \"SEC_USER\")\npublic class User extends StandardEntity {\n"
                + "    @Column(name = \"LOGIN\", length = 50)\n    protected String login;\n}\n");
        return files;
    }

    public static void jar(Path file, Map<String, String> entries) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            java.util.Set<String> dirs = new java.util.HashSet<>();
            zip.putNextEntry(new ZipEntry("META-INF/"));
            zip.closeEntry();
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                String name = entry.getKey();
                for (int i = name.indexOf('/'); i > 0; i = name.indexOf('/', i + 1)) {
                    if (dirs.add(name.substring(0, i + 1))) {
                        zip.putNextEntry(new ZipEntry(name.substring(0, i + 1)));
                        zip.closeEntry();
                    }
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }
}
