/*
 * Holds shared constants and static helpers for the studio backend: repository addresses and
 * Gradle credential property names, service addresses, timeouts and file extensions. Resource
 * paths are resolved once, when the class loads, and the getters return those cached values.
 * Repository helpers map a standard repository to its premium counterpart and build a
 * de-duplicated search list. Other helpers locate a JDK home per operating system, turn text into
 * a Java identifier and compare strings ignoring case.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.util.ResourcePathResolver;
import com.intellij.openapi.application.ApplicationInfo;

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
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class Studio {

    public static final String RELEASE_NUMBER_PATH = "/com/telsaria/studio/release.number";
    public static final String RELEASE_TIMESTAMP_PATH = "/com/telsaria/studio/release.timestamp";

    public static final String CUBA_REPOSITORY_URL = "https://repo.framework.example/content/groups/work";
    public static final String CUBA_REPOSITORY_USER = "cuba";
    public static final String CUBA_REPOSITORY_PASSWORD = "<repository-password>";
    public static final String CUBA_PREMIUM_REPOSITORY_URL = "https://repo.framework.example/content/groups/premium";
    public static final String BINTRAY_REPOSITORY_URL = "https://dl.bintray.com/cuba-platform/main";
    public static final String BINTRAY_PREMIUM_REPOSITORY_URL = "https://cuba-platform.bintray.com/premium";
    public static final String BINTRAY_USER_NAME_SUFFIX = "@cuba-platform";
    public static final String INTERNAL_REPOSITORY_URL = "http://repository.vendor.example:8587/nexus/content/groups/work";
    public static final String INTERNAL_HTTPS_REPOSITORY_URL = "https://repository.vendor.example:8587/nexus/content/groups/work";
    public static final String VAADIN_ADDONS_URL = "http://maven.vaadin.com/vaadin-addons";
    public static final String MAVEN_CENTRAL_URL = "https://repo.maven.apache.org/maven2/";
    public static final String JCENTER_URL = "https://jcenter.bintray.com/";

    public static final int DEFAULT_IDE_PORT = 48561;

    public static final String GRADLE_VERSION = "4.3.1";

    public static final String REPOSITORY_USER_GRADLE_PROP = "repoUser";
    public static final String REPOSITORY_PASSWORD_GRADLE_PROP = "repoPass";
    public static final String PREMIUM_REPOSITORY_USER_GRADLE_PROP = "premiumRepoUser";
    public static final String BINTRAY_PREMIUM_REPOSITORY_USER_GRADLE_PROP = "bintrayPremiumRepoUser";
    public static final String PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP = "premiumRepoPass";

    /**
     * Kept as one comma-separated string rather than a collection, so it must be split before
     * testing membership.
     */
    public static final String RESERVED_PROJECT_NAMES = "bpm,cc,charts,sys,sec,wf,report";

    public static final String STUDIO_CONFIG_URL = "http://files.framework.example/cuba/studio/studio-config.json";
    public static final String STUDIO_DOWNLOAD_PAGE_URL = "https://www.framework.example/download";
    public static final String PLATFORM_URL = "https://www.framework.example";
    public static final String STUDIO_SUPPORT_PAGE_URL = "https://www.framework.example/support";
    public static final String STUDIO_DEFAULT_STAT_SERVER_URL = "https://stat.framework.example/upload";
    /**
     * The %s placeholder is meant for String.format with a platform version.
     */
    public static final String PLATFORM_RELEASE_NOTES_URL = "http://files.framework.example/cuba/release-notes/%s/#platform";
    /**
     * {ver} appears twice, in the folder and in the file name, so both occurrences must be
     * replaced.
     */
    public static final String STUDIO_ZIP_DISTRIBUTION_URL = "http://files.framework.example/cuba/studio/distr/{ver}/studio-{ver}.zip";

    /**
     * Entries are separated by ';' and each entry pairs a display name and a locale code with '|'.
     */
    public static final String DEFAULT_AVAILABLE_LOCALES = "English|en;Russian|ru";

    public static final String JAVA_EXT = ".java";
    public static final String GROOVY_EXT = ".groovy";

    // External changes dialog
    public static final String EXTERNAL_CHANGES_DIALOG_KEY = "externalChangesDialog";

    public static final String REMOVE_MSG_PACK_DIALOG_KEY = "externalChanges";

    /**
     * 180 * 1000 = 180000 ms (three minutes) for reads; the connect timeout below is 90000 ms.
     */
    public static final int DEFAULT_READ_TIMEOUT_MS = 180 * 1000;
    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 90 * 1000;

    /**
     * The braced part is literal text and is not substituted anywhere in this class.
     */
    public static final String WIN_LINUX_LIB_PATH = "{Cuba Studio installation dir}/plugins/cuba-studio/lib";
    public static final String MAC_OS_LIB_PATH = "/Applications/CUBA Studio.app/Contents/plugins/cuba-studio/lib";

    /**
     * Initialized in declaration order when the class loads; an exception from a resolver fails
     * class initialization. The fields are package-private and non-final, so same-package code can
     * reassign them.
     */
    static Path versionSixConfPath = ResourcePathResolver.resolveVersionSixConfPath();
    static Path templatesPath = ResourcePathResolver.resolveTemplatesPath();
    static Path appDataPath = ResourcePathResolver.resolveAppDataPath();
    static String libPath = ResourcePathResolver.resolveLibPath();
    static Path statPath = ResourcePathResolver.resolveStatPath();

    /**
     * Synchronized on Studio.class, like getAppDataPath; the other path getters read without a
     * lock.
     */
    public synchronized static Path getTemplatesPath() {
        return templatesPath;
    }

    public synchronized static Path getAppDataPath() {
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
     * A plain substring test, so both internal addresses match, whatever their scheme or port;
     * StringUtils.contains returns false for null.
     */
    public static boolean isInternalRepository(String repositoryUrl) {
        return StringUtils.contains(repositoryUrl, ".vendor.example:");
    }

    /**
     * Exact, case-sensitive comparison, unlike isKnownRepoUrl; null or any other address yields
     * null.
     */
    @Nullable
    public static String getPremiumRepositoryUrl(@Nullable String repositoryUrl) {
        if (Studio.CUBA_REPOSITORY_URL.equals(repositoryUrl))
            return Studio.CUBA_PREMIUM_REPOSITORY_URL;

        if (Studio.BINTRAY_REPOSITORY_URL.equals(repositoryUrl))
            return Studio.BINTRAY_PREMIUM_REPOSITORY_URL;

        return null;
    }

    public static Collection<String> getSearchRepositories(Collection<Repository> repositories) {
        // LinkedHashSet keeps first-seen order and drops repeats. For example, [standard, bintray,
        // standard] gives standard, standard premium, bintray, bintray premium.
        Set<String> urls = new LinkedHashSet<>();
        for (Repository repository : repositories) {
            String repositoryUrl = repository.getUrl();

            urls.add(repositoryUrl);

            // also search the matching premium repositories
            if (CUBA_REPOSITORY_URL.equals(repositoryUrl)) {
                urls.add(CUBA_PREMIUM_REPOSITORY_URL);
            }

            if (BINTRAY_REPOSITORY_URL.equals(repositoryUrl)) {
                urls.add(BINTRAY_PREMIUM_REPOSITORY_URL);
            }
        }
        return urls;
    }

    /**
     * StringUtils.equalsIgnoreCase is null-safe, so a null element matches a null item; an empty
     * collection gives false.
     */
    public static boolean containsIgnoreCase(Collection<String> collection, String element) {
        for (String item : collection) {
            if (StringUtils.equalsIgnoreCase(element, item)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static String findJavaHome() {
        // A non-empty JAVA_HOME wins. On systems other than Mac OS X and Windows, the environment
        // value is returned unchanged, which may be null or empty.
        String javaHome = System.getenv("JAVA_HOME");
        if (Strings.isNullOrEmpty(javaHome)) {
            // The Mac test needs the exact name, while the Windows test only needs the name to
            // contain "Windows".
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
        // Runs through sh so that the $(...) substitution is expanded and echo prints the helper's
        // output as one line.
        String[] exe = {"sh", "-c", "echo $(/usr/libexec/java_home)"};
        try {
            Process p = Runtime.getRuntime().exec(exe);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String result = reader.readLine().trim();
                // Only the first output line is used, and it must name a directory or file that
                // exists on disk.
                if (!result.isEmpty() && Files.exists(Paths.get(result))) {
                    return result;
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    @Nullable
    private static String findWindowsJavaHome() {
        try {
            // The key includes the running JVM's java.version, so only a JDK registered under that
            // same version is found.
            String cmd = "reg query \"HKLM\\Software\\JavaSoft\\Java Development Kit\\" +
                    System.getProperty("java.version") + "\" /v JavaHome";
            Process p = Runtime.getRuntime().exec(cmd);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                String result = null;
                String regSz = "REG_SZ";
                // If several lines contain JavaHome, the last one wins. The value is the trimmed
                // text after the last REG_SZ, e.g. "    JavaHome    REG_SZ    C:\jdk" gives
                // "C:\jdk".
                while ((line = reader.readLine()) != null) {
                    if (line.contains("JavaHome"))
                        result = line.substring(line.lastIndexOf(regSz) + regSz.length()).trim();
                }
                if ((result != null) && (Files.exists(Paths.get(result))))
                    return result;
            }
        } catch (IOException e) {
        }
        return null;
    }

    public static boolean isKnownRepoUrl(String url) {
        // Rebuilt on each call; matching ignores case. Maven Central and JCenter are not in the
        // list.
        List<String> knownUrls = Arrays.asList(CUBA_REPOSITORY_URL, BINTRAY_REPOSITORY_URL, CUBA_PREMIUM_REPOSITORY_URL,
                BINTRAY_PREMIUM_REPOSITORY_URL, VAADIN_ADDONS_URL, INTERNAL_REPOSITORY_URL, INTERNAL_HTTPS_REPOSITORY_URL);
        return containsIgnoreCase(knownUrls, url);
    }

    public static String convertToJavaIdentifier(String name) {
        StringBuilder sb = new StringBuilder();
        // The first char must be a valid identifier start and later chars identifier parts; any
        // other char becomes '_', so length is preserved, e.g. "1my-app" gives "_my_app".
        for (int i = 0; i < name.length(); i++) {
            if (i == 0 && Character.isJavaIdentifierStart(name.charAt(0)) ||
                    i > 0 && Character.isJavaIdentifierPart(name.charAt(i)))
                sb.append(name.charAt(i));
            else
                sb.append("_");
        }
        return sb.toString();
    }

    public static boolean isCubaStudio() {
        // True when the running IDE's reported company name contains a fixed vendor substring.
        return ApplicationInfo.getInstance().getCompanyName().contains("Telsaria");
    }
}
