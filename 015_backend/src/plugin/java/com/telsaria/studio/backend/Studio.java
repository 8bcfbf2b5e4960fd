/*
 * Collects constants and static helpers for the plugin: repository addresses and Gradle property
 * names, filesystem paths resolved once, Java home discovery, IDE version and identity checks, and
 * name builders. ResourcePathResolver fills the path fields during class initialization, and the
 * getters hand back whatever those fields hold. Repository helpers compare URLs by exact string,
 * except isKnownRepoUrl, which ignores case. The IDE checks read the raw application info element
 * again on each call.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.util.ResourcePathResolver;
import com.intellij.openapi.application.ApplicationNamesInfo;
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
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.jetbrains.plugins.gradle.settings.GradleSettings;
import org.jetbrains.plugins.gradle.settings.GradleSystemSettings;

public class Studio {
    public static final String RELEASE_NUMBER_PATH = "/com/telsaria/studio/release.number";
    public static final String RELEASE_TIMESTAMP_PATH = "/com/telsaria/studio/release.timestamp";

    public static final String CUBA_REPOSITORY_URL = "https://repo.cuba-platform.com/content/groups/work";
    public static final String CUBA_REPOSITORY_USER = "cuba";
    public static final String CUBA_REPOSITORY_PASSWORD = "<cuba-repository-password>";
    public static final String CUBA_PREMIUM_REPOSITORY_URL = "https://repo.cuba-platform.com/content/groups/premium";

    public static final String BINTRAY_REPOSITORY_URL = "https://dl.bintray.com/cuba-platform/main";
    public static final String BINTRAY_PREMIUM_REPOSITORY_URL = "https://cuba-platform.bintray.com/premium";

    public static final String BINTRAY_USER_NAME_SUFFIX = "@cuba-platform";

    public static final String INTERNAL_REPOSITORY_URL = "http://repository.corp.example:8587/nexus/content/groups/work";
    public static final String INTERNAL_HTTPS_REPOSITORY_URL = "https://repository.corp.example:8587/nexus/content/groups/work";

    public static final String CN_REPOSITORY_URL = "https://nexus.cuba-platform.cn/repository/cuba/";

    public static final String ALIYUN_REPOSITORY_URL = "https://maven.aliyun.com/repository/public";

    public static final String VAADIN_ADDONS_URL = "http://maven.vaadin.com/vaadin-addons";
    public static final String MAVEN_CENTRAL_URL = "https://repo.maven.apache.org/maven2/";
    public static final String JCENTER_URL = "https://jcenter.bintray.com/";

    public static final String BASE_VAADIN_UI_PACKAGE_NAME = "com.vaadin.ui";

    public static final int DEFAULT_IDE_PORT = 48561;

    public static final String GRADLE_VERSION = "4.3.1";

    // Gradle global properties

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

    public static final String STUDIO_CONFIG_URL = "https://files.cuba-platform.com/cuba/studio/studio-config.json";
    public static final String STUDIO_DOWNLOAD_PAGE_URL = "https://www.cuba-platform.com/download";
    public static final String PLATFORM_URL = "https://www.cuba-platform.com";

    public static final String STUDIO_SUPPORT_PAGE_URL = "https://www.cuba-platform.com/support";
    public static final String STUDIO_DEFAULT_STAT_SERVER_URL = "https://usage-stat.cuba-platform.com/rest/event/";

    /**
     * The first constant is a format string whose %s takes a version, and the second carries {ver}
     * placeholders; callers do the substitution.
     */
    public static final String PLATFORM_RELEASE_NOTES_URL = "http://files.cuba-platform.com/cuba/release-notes/%s/#platform";    public static final String STUDIO_ZIP_DISTRIBUTION_URL = "http://files.cuba-platform.com/cuba/studio/distr/{ver}/studio-{ver}.zip";

    /**
     * Entries are separated by semicolons, and each splits on a pipe into a display name and a
     * locale code.
     */
    public static final String DEFAULT_AVAILABLE_LOCALES = "English|en;Russian|ru";

    public static final String JAVA_EXT = ".java";
    public static final String GROOVY_EXT = ".groovy";

    public static final String EXTERNAL_CHANGES_DIALOG_KEY = "externalChangesDialog";
    public static final String REMOVE_MSG_PACK_DIALOG_KEY = "externalChanges";

    public static final int DEFAULT_READ_TIMEOUT_MS = 10_000;
    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 5_000;

    public static final String WIN_LINUX_LIB_PATH = "{Cuba Studio installation dir}/plugins/cuba-studio/lib";
    public static final String MAC_OS_LIB_PATH = "/Applications/CUBA Studio.app/Contents/plugins/cuba-studio/lib";

    public static final String ACTION_PREFIX = "cuba";

    public static final String EP_NAMESPACE = "CUBA";

    public static final String INDEX_PREFIX = "telsaria";

    public static final String UNKNOWN_COMPONENT_ICON = "/com/telsaria/studio/ui/sd/layout/icons/hierarchy/com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent.png";

    /**
     * These initializers run in declaration order during class initialization; if any resolver
     * throws, the class fails to initialize and later uses raise NoClassDefFoundError.
     */
    static Path versionSixConfPath = ResourcePathResolver.resolveVersionSixConfPath();

    static Path templatesPath = ResourcePathResolver.resolveTemplatesPath();

    static Path appDataPath = ResourcePathResolver.resolveAppDataPath();

    static String libPath = ResourcePathResolver.resolveLibPath();

    static Path statPath = ResourcePathResolver.resolveStatPath();

    /**
     * Synchronized on the Studio class object, so it shares a lock with the other synchronized
     * static getter.
     */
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
     * A plain substring test, so any http or https URL containing the internal host suffix
     * followed by a colon counts.
     */
    public static boolean isInternalRepository(String url) {
        return StringUtils.contains(url, ".corp.example:");
    }

    /**
     * Maps a main repository URL to its premium counterpart by exact match; null or any other URL
     * returns null.
     */
    @Nullable
    public static String getPremiumRepositoryUrl(@Nullable String repoUrl) {
        if (CUBA_REPOSITORY_URL.equals(repoUrl)) {
            return CUBA_PREMIUM_REPOSITORY_URL;
        } else if (BINTRAY_REPOSITORY_URL.equals(repoUrl)) {
            return BINTRAY_PREMIUM_REPOSITORY_URL;
        } else if (CN_REPOSITORY_URL.equals(repoUrl)) {
            return BINTRAY_PREMIUM_REPOSITORY_URL;
        }

        return null;
    }

    /**
     * LinkedHashSet keeps first-seen order and drops duplicates, and each main URL is followed at
     * once by its premium URL; for example, [CUBA_REPOSITORY_URL, VAADIN_ADDONS_URL] yields
     * CUBA_REPOSITORY_URL, CUBA_PREMIUM_REPOSITORY_URL, VAADIN_ADDONS_URL.
     */
    public static Collection<String> getSearchRepositories(Collection<Repository> repositories) {
        Set<String> searchRepositories = new LinkedHashSet<>();

        for (Repository repo : repositories) {
            String url = repo.getUrl();
            searchRepositories.add(url);

            if (CUBA_REPOSITORY_URL.equals(url)) {
                searchRepositories.add(CUBA_PREMIUM_REPOSITORY_URL);
            }

            if (BINTRAY_REPOSITORY_URL.equals(url)) {
                searchRepositories.add(BINTRAY_PREMIUM_REPOSITORY_URL);
            }
        }

        return searchRepositories;
    }

    /**
     * Linear scan that stops at the first case-insensitive match; StringUtils.equalsIgnoreCase
     * treats two nulls as equal, so a null searchString matches a null element.
     */
    public static boolean containsIgnoreCase(Collection<String> collection, String searchString) {
        for (String str : collection) {
            if (StringUtils.equalsIgnoreCase(searchString, str)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static String findJavaHome() {
        // A non-empty JAVA_HOME wins; otherwise macOS and Windows fall back to system probes, and
        // other systems return the environment value unchanged, null or empty.
        String javaHome = System.getenv("JAVA_HOME");
        if (Strings.isNullOrEmpty(javaHome)) {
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
        // Runs the java_home tool through a shell, reads only the first output line, and accepts
        // it only if that path exists.
        String[] cmd = {"sh", "-c", "echo $(/usr/libexec/java_home)"};
        try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(cmd).getInputStream()))) {
            String javaHome = stdInput.readLine().trim();
            if (!javaHome.isEmpty() && Files.exists(Paths.get(javaHome))) {
                return javaHome;
            }
        } catch (IOException ignored) {}
        return null;
    }

    @Nullable
    private static String findWindowsJavaHome() {
        String regSz = "REG_SZ";
        // The registry key is named after the running JVM's java.version, so only an installation
        // registered under that exact version is found.
        String cmd = "reg query \"HKLM\\Software\\JavaSoft\\Java Development Kit\\" +
                System.getProperty("java.version") + "\" /v JavaHome";

        try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(cmd).getInputStream()))) {
            String line;
            String javaHome = null;
            // Later matching lines overwrite earlier ones; a line such as "JavaHome    REG_SZ
            // C:\jdk" yields "C:\jdk" after the text following the last REG_SZ is trimmed.
            while ((line =  stdInput.readLine()) != null) {
                if (line.contains("JavaHome")) {
                    // the value follows the REG_SZ type marker in the registry output
                    javaHome = line.substring(line.lastIndexOf(regSz) + regSz.length()).trim();
                }
            }

            // Returns null when no JavaHome line appeared or the path does not exist; an
            // IOException from starting the process or reading its output also leads to null.
            if (javaHome != null && Files.exists(Paths.get(javaHome))) {
                return javaHome;
            }
        } catch (IOException ignored) {}
        return null;
    }

    public static boolean isKnownRepoUrl(String url) {
        // The CN and Aliyun mirrors and the public Maven URLs are not in this list, so
        // isKnownRepoUrl reports them as unknown.
        List<String> known = Arrays.asList(
                CUBA_REPOSITORY_URL,
                BINTRAY_REPOSITORY_URL,
                CUBA_PREMIUM_REPOSITORY_URL,
                BINTRAY_PREMIUM_REPOSITORY_URL,
                VAADIN_ADDONS_URL,
                INTERNAL_REPOSITORY_URL,
                INTERNAL_HTTPS_REPOSITORY_URL);

        return containsIgnoreCase(known, url);
    }

    /**
     * Replaces each character that is invalid at its position with an underscore and keeps the
     * length; "1a-b" becomes "_a_b" and an empty string stays empty.
     */
    public static String convertToJavaIdentifier(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if ((i == 0 && Character.isJavaIdentifierStart(str.charAt(0))) ||
                    (i > 0 && Character.isJavaIdentifierPart(str.charAt(i)))) {
                sb.append(str.charAt(i));
            } else {
                sb.append("_");
            }
        }
        return sb.toString();
    }

    /**
     * With a project, that project's Gradle settings decide; without one, IDEs before 2020.1 use
     * application-wide settings, while newer ones read the first open project's settings and
     * return false when no project is open.
     */
    public static boolean isGradleOfflineWork(@Nullable Project project) {
        if (project != null) {
            return GradleSettings.getInstance(project).isOfflineWork();
        } else if (!isIdea_2020_1_plus()) {
            return GradleSystemSettings.getInstance().isOfflineWork();
        } else {
            Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
            return openProjects.length != 0 && GradleSettings.getInstance(openProjects[0]).isOfflineWork();
        }
    }

    public static boolean isIdea_2020_1_plus() {
        Element appInfo = ApplicationNamesInfo.initAndGetRawData();
        // True when the major version compares at or above "2020", e.g. for "2020.1" or "2021.3".
        return VersionComparatorUtil.compare(appInfo.getChild("version", appInfo.getNamespace()).getAttributeValue("major"), "2020") >= 0;
    }

    /**
     * The running IDE's major.minor version, e.g. "2020.1" (kotlin-compiler's ApplicationInfo has no
     * getFullVersion: it is read from the IDE's application info).
     */
    public static String getIdeVersion() {
        Element appInfo = ApplicationNamesInfo.initAndGetRawData();
        Element version = appInfo.getChild("version", appInfo.getNamespace());
        return version.getAttributeValue("major") + "." + version.getAttributeValue("minor");
    }

    /** The running IDE's full name, read from its application info. */
    public static String getIdeFullName() {
        Element appInfo = ApplicationNamesInfo.initAndGetRawData();
        return appInfo.getChild("names", appInfo.getNamespace()).getAttributeValue("fullname");
    }

    public static boolean isCubaStudio() {
        Element appInfo = ApplicationNamesInfo.initAndGetRawData();
        // True when the company element's name attribute contains the vendor token; the check is
        // case-sensitive.
        return appInfo.getChild("company", appInfo.getNamespace()).getAttributeValue("name").contains("Telsaria");
    }

    /**
     * Each of these builders joins its prefix and suffix with a dot, so
     * getActionId("generateCustomDb") gives "cuba.generateCustomDb".
     */
    public static String getActionId(String suffix) {
        return ACTION_PREFIX + "." + suffix;
    }

    public static String getEpName(String suffix) {
        return EP_NAMESPACE + "." + suffix;
    }

    public static String getIndexName(String suffix) {
        return INDEX_PREFIX + "." + suffix;
    }

    public static Repository getDefaultRepository() {
        Repository repo;

        // Only the country of the JVM's default locale decides: "CN" picks the CN mirror with
        // empty credentials, and any other country, including an empty one, gets the main
        // repository with its built-in user and password.
        Locale default_locale = Locale.getDefault();
        String defCountry = default_locale.getCountry();
        if ("CN".equals(defCountry)) {
            repo = new CubaRepository(CN_REPOSITORY_URL, "", "");
        } else {
            repo = new CubaRepository(CUBA_REPOSITORY_URL, CUBA_REPOSITORY_USER, CUBA_REPOSITORY_PASSWORD);
        }
        return repo;
    }

}
