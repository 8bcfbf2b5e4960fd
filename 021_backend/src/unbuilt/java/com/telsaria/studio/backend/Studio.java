/*
 * Holds shared constants for repositories, Gradle property names, web addresses and timeouts, plus
 * static helpers. Filesystem locations are resolved once in the static initializer and are
 * afterwards only read through getters. The repository helpers pair each known main repository
 * with its premium counterpart. The environment helpers find a Java home, detect Gradle offline
 * mode and check the IDE version. There is no instance state; everything is static.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.util.ResourcePathResolver;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.text.VersionComparatorUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.plugins.gradle.settings.GradleSettings;
import org.jetbrains.plugins.gradle.settings.GradleSystemSettings;

/**
 * Global constants and helper methods.
 */
public class Studio {

    public static final String RELEASE_NUMBER_PATH = "/com/telsaria/studio/release.number";
    public static final String RELEASE_TIMESTAMP_PATH = "/com/telsaria/studio/release.timestamp";

    public static final String CUBA_REPOSITORY_URL = "https://repo.vendor.example/content/groups/work";
    public static final String CUBA_REPOSITORY_USER = "cuba";
    public static final String CUBA_REPOSITORY_PASSWORD = "<repository-password>";

    public static final String CUBA_PREMIUM_REPOSITORY_URL = "https://repo.vendor.example/content/groups/premium";

    public static final String BINTRAY_REPOSITORY_URL = "https://dl.mirror.example/vendor/main";
    public static final String BINTRAY_PREMIUM_REPOSITORY_URL = "https://premium.mirror.example/premium";
    public static final String BINTRAY_USER_NAME_SUFFIX = "@vendor";

    public static final String INTERNAL_REPOSITORY_URL = "http://repository.internal.example:8587/nexus/content/groups/work";
    public static final String INTERNAL_HTTPS_REPOSITORY_URL = "https://repository.internal.example:8587/nexus/content/groups/work";

    public static final String VAADIN_ADDONS_URL = "http://maven.vaadin.com/vaadin-addons";
    public static final String MAVEN_CENTRAL_URL = "https://repo.maven.apache.org/maven2/";
    public static final String JCENTER_URL = "https://jcenter.bintray.com/";

    public static final String BASE_VAADIN_UI_PACKAGE_NAME = "com.vaadin.ui";
    public static final int DEFAULT_IDE_PORT = 48561;
    public static final String GRADLE_VERSION = "4.3.1";

    public static final String REPOSITORY_USER_GRADLE_PROP = "repoUser";
    public static final String REPOSITORY_PASSWORD_GRADLE_PROP = "repoPass";
    public static final String TELSARIA_REPO_URL = "telsariaRepoUrl";
    public static final String TELSARIA_REPO_USER = "telsariaRepoUser";
    public static final String TELSARIA_REPO_PASSWORD = "telsariaRepoPassword";

    public static final String PREMIUM_REPOSITORY_USER_GRADLE_PROP = "premiumRepoUser";
    public static final String BINTRAY_PREMIUM_REPOSITORY_USER_GRADLE_PROP = "bintrayPremiumRepoUser";
    public static final String PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP = "premiumRepoPass";

    // Reserved project names
    public static final String RESERVED_PROJECT_NAMES = "bpm,cc,charts,sys,sec,wf,report";

    public static final String STUDIO_CONFIG_URL = "https://files.vendor.example/cuba/studio/studio-config.json";
    public static final String STUDIO_DOWNLOAD_PAGE_URL = "https://www.vendor.example/download";
    public static final String PLATFORM_URL = "https://www.vendor.example";

    public static final String STUDIO_SUPPORT_PAGE_URL = "https://www.vendor.example/support";

    public static final String STUDIO_DEFAULT_STAT_SERVER_URL = "https://usage-stat.vendor.example/rest/event/";
    /**
     * Format string whose %s takes one argument through String.format.
     */
    public static final String PLATFORM_RELEASE_NOTES_URL = "http://files.vendor.example/cuba/release-notes/%s/#platform";

    /**
     * The {ver} placeholder appears twice and is not a format specifier, so both occurrences need
     * plain text replacement.
     */
    public static final String STUDIO_ZIP_DISTRIBUTION_URL = "http://files.vendor.example/cuba/studio/distr/{ver}/studio-{ver}.zip";

    /**
     * Entries are separated by ';', and each one holds a display name and a code separated by '|'.
     */
    public static final String DEFAULT_AVAILABLE_LOCALES = "English|en;Russian|ru";

    public static final String JAVA_EXT = ".java";
    public static final String GROOVY_EXT = ".groovy";

    public static final String EXTERNAL_CHANGES_DIALOG_KEY = "externalChangesDialog";
    public static final String REMOVE_MSG_PACK_DIALOG_KEY = "externalChanges";

    /**
     * These are 180 seconds for reads and 90 seconds for connects, expressed in milliseconds.
     */
    public static final int DEFAULT_READ_TIMEOUT_MS  = 180000;
    public static final int DEFAULT_CONNECT_TIMEOUT_MS  = 90000;

    public static final String WIN_LINUX_LIB_PATH = "{Cuba Studio installation dir}/plugins/cuba-studio/lib";
    public static final String MAC_OS_LIB_PATH = "/Applications/CUBA Studio.app/Contents/plugins/cuba-studio/lib";

    /**
     * Set once by the static initializer below; the getters return these fields without
     * recomputing them.
     */
    static Path versionSixConfPath;
    static Path templatesPath;
    static Path appDataPath;
    static String libPath;
    static Path statPath;

    static {
        // Each path is resolved once, when the class is first initialized; an exception thrown by
        // a resolver here makes class initialization fail.
        versionSixConfPath = ResourcePathResolver.resolveVersionSixConfPath();
        templatesPath = ResourcePathResolver.resolveTemplatesPath();
        appDataPath = ResourcePathResolver.resolveAppDataPath();
        libPath = ResourcePathResolver.resolveLibPath();
        statPath = ResourcePathResolver.resolveStatPath();
    }

    public static synchronized Path getTemplatesPath() {
        return templatesPath;
    }

    public static synchronized Path getAppDataPath() {
        return appDataPath;
    }

    public static Path getStatPath() {
        return statPath;
    }

    public static String getLibPath() {
        return libPath;
    }

    public static Path getVersionSixConfPath() {
        return versionSixConfPath;
    }

    /**
     * Substring test, so any URL that contains the internal host suffix followed by a colon
     * matches, whatever the port or scheme. A null URL gives false through StringUtils.
     */
    public static boolean isInternalRepository(String url) {
        return StringUtils.contains(url, ".internal.example:");
    }

    @Nullable
    public static String getPremiumRepositoryUrl(@Nullable String mainRepositoryUrl) {
        if (CUBA_REPOSITORY_URL.equals(mainRepositoryUrl)) {
            return CUBA_PREMIUM_REPOSITORY_URL;
        } else if (BINTRAY_REPOSITORY_URL.equals(mainRepositoryUrl)) {
            return BINTRAY_PREMIUM_REPOSITORY_URL;
        }
        return null;
    }

    /**
     * Keeps input order and drops duplicates, and each main repository URL is followed at once by
     * its premium URL. For example, [CUBA_REPOSITORY_URL, X, CUBA_REPOSITORY_URL] yields
     * [CUBA_REPOSITORY_URL, CUBA_PREMIUM_REPOSITORY_URL, X].
     */
    public static Collection<String> getSearchRepositories(Collection<Repository> repositories) {
        Set<String> result = new LinkedHashSet<>();
        for (Repository repository : repositories) {
            String url = repository.getUrl();
            result.add(url);
            if (CUBA_REPOSITORY_URL.equals(url)) {
                result.add(CUBA_PREMIUM_REPOSITORY_URL);
            }
            if (BINTRAY_REPOSITORY_URL.equals(url)) {
                result.add(BINTRAY_PREMIUM_REPOSITORY_URL);
            }
        }
        return result;
    }

    /**
     * StringUtils.equalsIgnoreCase treats two nulls as equal, so a null value matches a null
     * element. An empty collection gives false.
     */
    public static boolean containsIgnoreCase(Collection<String> col, String value) {
        for (String con : col) {
            if (StringUtils.equalsIgnoreCase(value, con)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static String findJavaHome() {
        String javaHome = System.getenv("JAVA_HOME");
        if (Strings.isNullOrEmpty(javaHome)) {
            // Uses an exact match on the os.name property for macOS and a substring match for
            // Windows.
            if (System.getProperty("os.name").equals("Mac OS X")) {
                javaHome = findMacJavaHome();
            } else if (System.getProperty("os.name").contains("Windows")) {
                javaHome = findWindowsJavaHome();
            }
        }
        return javaHome;
    }

    @Nullable
    private static String findMacJavaHome() {
        // Runs the command through sh so that the command substitution is expanded; only the first
        // line of output is read.
        String[] cmd = {"sh", "-c", "echo $(/usr/libexec/java_home)"};
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String javaHomeDir = r.readLine().trim();
                // The result is accepted only if it is non-empty and names an existing path. An
                // IOException while starting or reading the process also yields null.
                if (!javaHomeDir.isEmpty() && Files.exists(Paths.get(javaHomeDir))) {
                    return javaHomeDir;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    @Nullable
    private static String findWindowsJavaHome() {
        try {
            // Queries the registry key named after the running JVM's java.version, so a home is
            // found only for a JDK registered under that exact version.
            Process p = Runtime.getRuntime().exec(
                    "reg query \"HKLM\\Software\\JavaSoft\\Java Development Kit\\" +
                            System.getProperty("java.version") + "\" /v JavaHome");
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                String javaHomeDir = null;
                while ((line = r.readLine()) != null) {
                    // For an output line such as '    JavaHome    REG_SZ    C:\jdk', the text
                    // after the last REG_SZ is trimmed to 'C:\jdk'. If several lines mention
                    // JavaHome, the last one wins.
                    if (line.contains("JavaHome")) {
                        String regSz = "REG_SZ";
                        javaHomeDir = line.substring(line.lastIndexOf(regSz) + regSz.length()).trim();
                    }
                }

                if (javaHomeDir != null && Files.exists(Paths.get(javaHomeDir))) {
                    return javaHomeDir;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Tests case-insensitive exact membership among the seven repository URL constants, so a
     * trailing slash or any other variation does not match.
     */
    public static boolean isKnownRepoUrl(String url) {
        return containsIgnoreCase(Arrays.asList(CUBA_REPOSITORY_URL, BINTRAY_REPOSITORY_URL,
                CUBA_PREMIUM_REPOSITORY_URL, BINTRAY_PREMIUM_REPOSITORY_URL, VAADIN_ADDONS_URL,
                INTERNAL_REPOSITORY_URL, INTERNAL_HTTPS_REPOSITORY_URL), url);
    }

    /**
     * Replaces each character that cannot stand at its position with an underscore and keeps the
     * length, so '1-ab' becomes '__ab'. An empty input gives an empty result.
     */
    public static String convertToJavaIdentifier(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if ((i == 0 && Character.isJavaIdentifierStart(s.charAt(0)))
                    || (i > 0 && Character.isJavaIdentifierPart(s.charAt(i)))) {
                sb.append(s.charAt(i));
            } else {
                sb.append("_");
            }
        }
        return sb.toString();
    }

    /**
     * Checks in order: the given project's Gradle settings; before version 2020, the system-wide
     * Gradle settings; otherwise the first open project's settings, or false when no project is
     * open.
     */
    public static boolean isGradleOfflineWork(@Nullable Project project) {
        if (project != null) {
            GradleSettings settings = GradleSettings.getInstance(project);
            return settings.isOfflineWork();
        }

        if (!Studio.isIdea_2020_1_plus()) {
            GradleSystemSettings settings = GradleSystemSettings.getInstance();
            return settings.isOfflineWork();
        }
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        if (projects.length == 0) {
            return false;
        }
        GradleSettings settings = GradleSettings.getInstance(projects[0]);
        return settings.isOfflineWork();
    }

    public static boolean isIdea_2020_1_plus() {
        // VersionComparatorUtil compares the full version piece by piece. So '2019.3' gives a
        // negative result and false, while '2020.1' compares at least equal to '2020' and gives
        // true.
        int res = VersionComparatorUtil.compare(ApplicationInfo.getInstance().getFullVersion(), "2020");
        return res >= 0;
    }

    public static boolean isCubaStudio() {
        // Case-sensitive substring test on the company name that the running IDE reports.
        return ApplicationInfo.getInstance().getCompanyName().contains("Vendor");
    }
}
