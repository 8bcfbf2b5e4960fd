/*
 * Holds fixed repository addresses, classpath resource paths, timeouts and other constants, plus
 * static helpers built on them. Directory paths are resolved once by ResourcePathResolver when the
 * class loads and are only read back after that. The plugin and cache paths are derived from the
 * configuration path. The repository helpers map a standard repository URL to its premium
 * counterpart, and getSearchRepositories uses the same mapping to build a search list.
 * findJavaHome falls back from the JAVA_HOME variable to OS-specific probes that run an external
 * command and keep the result only if that path exists on disk.
 */
package com.telsaria.studio.common;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.Vcs;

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
    /**
     * Both release paths are absolute classpath resource names, read through
     * StudioFiles.readResource by getReleaseNumber and getReleaseTimestamp.
     */
    public static final String RELEASE_NUMBER_PATH = "/com/telsaria/studio/release.number";
    public static final String RELEASE_TIMESTAMP_PATH = "/com/telsaria/studio/release.timestamp";
    public static final String DEFAULT_REPOSITORY_URL = "https://repo.cuba-platform.com/content/groups/work";
    public static final String DEFAULT_REPOSITORY_USER = "cuba";
    public static final String DEFAULT_REPOSITORY_PASSWORD = "<password>";
    public static final String PREMIUM_REPOSITORY_URL = "https://repo.cuba-platform.com/content/groups/premium";
    public static final String BINTRAY_REPOSITORY_URL = "https://dl.bintray.com/cuba-platform/main";
    public static final String BINTRAY_PREMIUM_REPOSITORY_URL = "https://cuba-platform.bintray.com/premium";
    public static final String BINTRAY_USER_NAME_SUFFIX = "@cuba-platform";
    public static final String INTERNAL_REPOSITORY_URL = "http://repository.vendor.example:8587/nexus/content/groups/work";
    public static final String INTERNAL_HTTPS_REPOSITORY_URL = "https://repository.vendor.example:8587/nexus/content/groups/work";
    public static final String VAADIN_ADDONS_URL = "http://maven.vaadin.com/vaadin-addons";
    public static final int DEFAULT_IDE_PORT = 48561;
    public static final String GRADLE_VERSION = "4.3.1";
    public static final String REPOSITORY_USER_GRADLE_PROP = "repoUser";
    public static final String REPOSITORY_PASSWORD_GRADLE_PROP = "repoPass";
    public static final String PREMIUM_REPOSITORY_USER_GRADLE_PROP = "premiumRepoUser";
    public static final String PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP = "premiumRepoPass";
    /**
     * The names are one comma-separated string, not a list, so callers must split it themselves.
     */
    public static final String RESERVED_PROJECT_NAMES = "bpm,cc,charts,sys,sec,wf,report";
    public static final String STUDIO_CONFIG_URL = "http://files.cuba-platform.com/cuba/studio/studio-config.json";
    public static final String STUDIO_DOWNLOAD_PAGE_URL = "https://www.cuba-platform.com/download";
    public static final String PLATFORM_URL = "https://www.cuba-platform.com";
    public static final String STUDIO_SUPPORT_PAGE_URL = "https://www.cuba-platform.com/support";
    public static final String STUDIO_DEFAULT_STAT_SERVER_URL = "https://studio-stat.cuba-platform.com/upload";
    /**
     * Two %s placeholders are filled by String.format, while the 6.5-plus variant takes only one.
     */
    public static final String PLATFORM_RELEASE_NOTES_URL = "http://files.cuba-platform.com/cuba/platform/platform-%s-release.html%s";
    public static final String PLATFORM_RELEASE_NOTES_URL_6_5_PLUS = "http://files.cuba-platform.com/cuba/release-notes/%s/#platform";
    /**
     * The {ver} placeholder appears twice, so both occurrences must be replaced to form a usable
     * address.
     */
    public static final String STUDIO_ZIP_DISTRIBUTION_URL = "http://files.cuba-platform.com/cuba/studio/distr/{ver}/studio-{ver}.zip";
    /**
     * Entries are separated by ';', and each entry holds a display name and a code separated by
     * '|'.
     */
    public static final String DEFAULT_AVAILABLE_LOCALES = "English|en;Russian|ru";
    public static final String JAVA_EXT = ".java";
    public static final String GROOVY_EXT = ".groovy";
    public static final String EXTERNAL_CHANGES_DIALOG_KEY = "externalChangesDialog";
    public static final String REMOVE_MSG_PACK_DIALOG_KEY = "externalChanges";
    /**
     * The read timeout is 180000 ms, which is 3 minutes. The connect timeout below is 90000 ms,
     * which is 90 seconds.
     */
    public static final int DEFAULT_READ_TIMEOUT_MS = 180000;
    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 90000;
    /**
     * The ${user.home} placeholder is kept literally here and is not expanded by this class.
     */
    public static final String WIN_LINUX_LIB_PATH = "${user.home}/.telsaria/studio/lib";
    public static final String MAC_OS_LIB_PATH = "/Applications/CUBA Studio.app/Contents/Java";
    public static final String MAC_OS_ELECTRON_LIB_PATH = "/Applications/Cuba Studio SE.app/Contents/Resources/app/studio/lib";

    /**
     * These initializers run in declaration order when the class is first loaded. Every getter
     * returns the cached value, so later changes on disk or in the environment are not seen unless
     * code in this package reassigns the package-private fields.
     */
    static Path confPath = ResourcePathResolver.resolveConfPath();
    static Path statPath = ResourcePathResolver.resolveStatPath();
    static Path webPath = ResourcePathResolver.resolveWebPath();
    static Path templatesPath = ResourcePathResolver.resolveTemplatesPath();
    static Path libPath = ResourcePathResolver.resolveLibPath();

    /**
     * Arrays.asList gives a fixed-size list, and getVcsList hands out this same instance. Callers
     * can replace elements but cannot add or remove them. getVcsByIdeName matches against the
     * ideName field of these entries.
     */
    private static List<Vcs> vcsList = Arrays.asList(
            new Vcs("Git", "git", "add", "rm --cached", true, "Git"),
            new Vcs("Subversion", "svn", "add --parents", "remove --keep-local", false, "svn"));

    /**
     * This getter and getTemplatesPath lock on the class, while the other path getters read their
     * fields without locking.
     */
    public synchronized static Path getWebPath() {
        return webPath;
    }

    public synchronized static Path getTemplatesPath() {
        return templatesPath;
    }

    public static Path getLibPath() {
        return libPath;
    }

    public static Path getConfPath() {
        return confPath;
    }

    public static Path getStatPath() {
        return statPath;
    }

    /**
     * Plugins live under the cached configuration path, whereas the legacy location is re-resolved
     * on every call.
     */
    public static Path getPluginsPath() {
        return confPath.resolve("plugins");
    }

    public static Path getLegacyPluginsPath() {
        return ResourcePathResolver.resolveLegacyPluginsPath();
    }

    public static Path getBaseProjectsVersionCachePath() {
        return confPath.resolve(Paths.get("cache", "base-projects.xml"));
    }

    /**
     * When the resource is missing the method returns "?". Otherwise the content is returned
     * untrimmed, including any trailing newline.
     */
    public static String getReleaseNumber() {
        String version = StudioFiles.readResource(RELEASE_NUMBER_PATH);
        return version == null ? "?" : version;
    }

    public static String getReleaseTimestamp() {
        String timestamp = StudioFiles.readResource(RELEASE_TIMESTAMP_PATH);
        return timestamp == null ? "?" : timestamp;
    }

    public static List<Vcs> getVcsList() {
        return vcsList;
    }

    /**
     * This is a substring test, and StringUtils.contains returns false for a null URL.
     */
    public static boolean isInternalRepository(String repositoryUrl) {
        return StringUtils.contains(repositoryUrl, ".vendor.example:");
    }

    /**
     * The comparison is exact and case-sensitive. Any other URL, including null, yields null.
     */
    @Nullable
    public static String getPremiumRepositoryUrl(@Nullable String repositoryUrl) {
        if (DEFAULT_REPOSITORY_URL.equals(repositoryUrl)) {
            return PREMIUM_REPOSITORY_URL;
        }
        if (BINTRAY_REPOSITORY_URL.equals(repositoryUrl)) {
            return BINTRAY_PREMIUM_REPOSITORY_URL;
        }

        return null;
    }

    /**
     * LinkedHashSet keeps first-seen order and drops duplicates. For example, [default, X,
     * default] becomes [default, premium, X].
     */
    public static Collection<String> getSearchRepositories(Collection<Repository> repositories) {
        Set<String> result = new LinkedHashSet<>();
        for (Repository repository : repositories) {
            String repoUrl = repository.getUrl();
            result.add(repoUrl);
            if (Studio.DEFAULT_REPOSITORY_URL.equals(repoUrl)) {
                result.add(Studio.PREMIUM_REPOSITORY_URL);
            }
            if (Studio.BINTRAY_REPOSITORY_URL.equals(repoUrl)) {
                result.add(Studio.BINTRAY_PREMIUM_REPOSITORY_URL);
            }
        }
        return result;
    }

    /**
     * Iterables.find with a null default returns the first entry whose ideName matches, or null
     * when none does.
     */
    @Nullable
    public static Vcs getVcsByIdeName(String ideName) {
        return Iterables.find(Studio.getVcsList(), new Predicate<Vcs>() {
            @Override
            public boolean apply(@Nullable Vcs input) {
                return input != null && input.ideName.equals(ideName);
            }
        }, null);
    }

    /**
     * StringUtils.equalsIgnoreCase is null-safe, so a null value matches a null element.
     */
    public static boolean containsIgnoreCase(Collection<String> collection, String value) {
        for (String s : collection) {
            if (StringUtils.equalsIgnoreCase(value, s))
                return true;
        }
        return false;
    }

    /**
     * Only Mac OS X and Windows are probed. On other systems the JAVA_HOME value is returned as it
     * is, so the result may be null or an empty string.
     */
    @Nullable
    public static String findJavaHome() {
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
        // The command runs through sh -c so the shell performs the command substitution. Only the
        // first line of output is used, trimmed.
        String[] cmdline = {"sh", "-c", "echo $(/usr/libexec/java_home)"};
        try {
            Process process = Runtime.getRuntime().exec(cmdline);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String javaHome = reader.readLine().trim();
                // The path is accepted only if it is non-empty and exists. An IOException from
                // launching or reading the process is ignored, and null is returned.
                if (!javaHome.isEmpty() && Files.exists(Paths.get(javaHome))) {
                    return javaHome;
                }
            }
        } catch (IOException ignored) {
        }

        return null;
    }

    @Nullable
    private static String findWindowsJavaHome() {
        // The registry key is built from the running JVM's java.version, so only an installation
        // matching that version is queried.
        String key = "HKLM\\Software\\JavaSoft\\Java Development Kit\\" + System.getProperty("java.version");
        String cmdline = "reg query \"" + key + "\" /v JavaHome";
        try {
            Process process = Runtime.getRuntime().exec(cmdline);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                String javaHome = null;
                // If several lines contain JavaHome, the last one wins. The value is the text
                // after the last "REG_SZ"; for example, "  JavaHome  REG_SZ  C:\jdk" gives
                // "C:\jdk".
                while ((line = reader.readLine()) != null) {
                    if (line.contains("JavaHome")) {
                        String type = "REG_SZ";
                        javaHome = line.substring(line.lastIndexOf(type) + type.length()).trim();
                    }
                }
                if (javaHome != null && Files.exists(Paths.get(javaHome))) {
                    return javaHome;
                }
            }
        } catch (IOException ignored) {
        }

        return null;
    }

    /**
     * The URL is compared case-insensitively against the seven known addresses.
     */
    public static boolean isKnownRepoUrl(String repoUrl) {
        List<String> knownRepoUrls = Arrays.asList(
                DEFAULT_REPOSITORY_URL,
                BINTRAY_REPOSITORY_URL,
                PREMIUM_REPOSITORY_URL,
                BINTRAY_PREMIUM_REPOSITORY_URL,
                VAADIN_ADDONS_URL,
                INTERNAL_REPOSITORY_URL,
                INTERNAL_HTTPS_REPOSITORY_URL
        );
        return containsIgnoreCase(knownRepoUrls, repoUrl);
    }

    // Replaces every character that is not valid in a Java identifier with '_'
    public static String convertToJavaIdentifier(String name) {
        // Output length always equals input length. For example, "1st-app" becomes "_st_app": '1'
        // cannot start an identifier, 's' and 't' are kept, and '-' becomes '_'. An empty name
        // gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            if (i == 0 && Character.isJavaIdentifierStart(name.charAt(0)) ||
                    (i > 0 && Character.isJavaIdentifierPart(name.charAt(i)))) {
                sb.append(name.charAt(i));
            } else {
                sb.append("_");
            }
        }

        return sb.toString();
    }
}
