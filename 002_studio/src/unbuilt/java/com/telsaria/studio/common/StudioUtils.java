/*
 * Holds shared constants for repository, download and site addresses, plus helpers for Studio
 * paths, release metadata, repository URL lists, version-control lookup and Java home discovery.
 * Directory paths are read from StudioDirectories once, in the static initializer when the class
 * loads, and the getters return those cached values. Repository helpers pair a main repository
 * with its premium counterpart by exact URL match, while the known-repository check ignores case.
 * getJavaHome falls back from the JAVA_HOME variable to running an OS command on macOS or Windows.
 */
package com.telsaria.studio.common;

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

public class StudioUtils {
    public static final String RELEASE_NUMBER_PATH = "/com/telsaria/studio/release.number";
    public static final String RELEASE_TIMESTAMP_PATH = "/com/telsaria/studio/release.timestamp";
    public static final String REPO_WORK_URL = "https://repo.vendor.example/content/groups/work";
    public static final String DEFAULT_REPO_USER = "repo-user";
    public static final String DEFAULT_REPO_PASSWORD = "<repo-password>";
    public static final String PREMIUM_REPO_URL = "https://repo.vendor.example/content/groups/premium";
    public static final String BINTRAY_MAIN_URL = "https://dl.bintray.com/vendor/main";
    public static final String BINTRAY_PREMIUM_URL = "https://bintray.vendor.example/premium";
    public static final String PLATFORM_SCOPE = "@vendor";
    public static final String INTERNAL_NEXUS_WORK_URL = "http://repository.company.example:8587/nexus/content/groups/work";
    public static final String INTERNAL_NEXUS_WORK_SECURE_URL = "https://repository.company.example:8587/nexus/content/groups/work";
    public static final String VAADIN_ADDONS_URL = "http://maven.vaadin.com/vaadin-addons";
    public static final int STUDIO_SERVER_PORT = 48561;
    public static final String DEFAULT_PLATFORM_VERSION = "4.3.1";

    public static final String REPO_USER_PROPERTY = "repoUser";
    public static final String REPO_PASSWORD_PROPERTY = "repoPass";
    public static final String PREMIUM_REPO_USER_PROPERTY = "premiumRepoUser";
    public static final String PREMIUM_REPO_PASSWORD_PROPERTY = "premiumRepoPass";

    public static final String ADDON_SCOPES = "bpm,cc,charts,sys,sec,wf,report";
    public static final String STUDIO_CONFIG_URL = "http://files.vendor.example/platform/studio/studio-config.json";
    public static final String DOWNLOAD_URL = "https://www.vendor.example/download";
    public static final String WEBSITE_URL = "https://www.vendor.example";
    public static final String SUPPORT_URL = "https://www.vendor.example/support";
    public static final String STATS_UPLOAD_URL = "https://studio-stat.vendor.example/upload";

    /**
     * Takes two arguments: the platform version, and a suffix placed right after the .html file
     * name.
     */
    public static final String PLATFORM_RELEASE_HTML_FORMAT = "http://files.vendor.example/platform/platform/platform-%s-release.html%s";
    public static final String RELEASE_NOTES_URL_FORMAT = "http://files.vendor.example/platform/release-notes/%s/#platform";

    /**
     * Contains {ver} twice, in the folder and in the file name, so a replacement must cover both
     * occurrences.
     */
    public static final String STUDIO_DISTR_URL_TEMPLATE = "http://files.vendor.example/platform/studio/distr/{ver}/studio-{ver}.zip";

    /**
     * Pairs of display name and language code, joined by | within a pair and by ; between pairs.
     */
    public static final String LANGUAGE_OPTIONS = "English|en;Russian|ru";

    public static final String JAVA_EXTENSION = ".java";
    public static final String GROOVY_EXTENSION = ".groovy";

    public static final String EXTERNAL_CHANGES_DIALOG_ID = "externalChangesDialog";
    public static final String EXTERNAL_CHANGES_ID = "externalChanges";

    public static final int LONG_TIMEOUT_MS = 180000;
    public static final int SHORT_TIMEOUT_MS = 90000;

    /**
     * The ${user.home} placeholder is left unexpanded here.
     */
    public static final String STUDIO_LIB_PATH = "${user.home}/.telsaria/studio/lib";
    public static final String MAC_APP_JAVA_PATH = "/Applications/CUBA Studio.app/Contents/Java";
    public static final String MAC_SE_LIB_PATH = "/Applications/Cuba Studio SE.app/Contents/Resources/app/studio/lib";

    static Path studioHome;
    static Path dataDir;
    static Path libDir;
    static Path cacheDir;
    static Path configDir;

    /**
     * Set before the static block runs, since static initializers run in text order; Arrays.asList
     * gives a fixed-size list.
     */
    private static List<Vcs> vcsSystems = Arrays.asList(
            new Vcs("Git", "git", "add", "rm --cached", true, "Git"),
            new Vcs("Subversion", "svn", "add --parents", "remove --keep-local", false, "svn"));

    static {
        // Each directory is looked up once when the class loads, so later changes in
        // StudioDirectories are not seen through these getters.
        studioHome = StudioDirectories.getStudioHome();
        dataDir = StudioDirectories.getDataDir();
        libDir = StudioDirectories.getLibDir();
        cacheDir = StudioDirectories.getCacheDir();
        configDir = StudioDirectories.getConfigDir();
    }

    public static synchronized Path getLibDir() {
        return libDir;
    }

    public static synchronized Path getCacheDir() {
        return cacheDir;
    }

    public static Path getConfigDir() {
        return configDir;
    }

    public static Path getStudioHome() {
        return studioHome;
    }

    public static Path getDataDir() {
        return dataDir;
    }

    public static Path getPluginsDir() {
        return studioHome.resolve("plugins");
    }

    /**
     * Unlike the cached directories, this one is asked of StudioDirectories on every call.
     */
    public static Path getWorkDir() {
        return StudioDirectories.getWorkDir();
    }

    public static Path getBaseProjectsCachePath() {
        return studioHome.resolve(Paths.get("cache", "base-projects.xml"));
    }

    public static String getReleaseNumber() {
        String version = ResourceUtils.readResource(RELEASE_NUMBER_PATH);
        // "?" is returned when the resource cannot be read, so callers always get a string.
        return version == null ? "?" : version;
    }

    public static String getReleaseTimestamp() {
        String timestamp = ResourceUtils.readResource(RELEASE_TIMESTAMP_PATH);
        return timestamp == null ? "?" : timestamp;
    }

    public static List<Vcs> getVcsSystems() {
        return vcsSystems;
    }

    public static boolean isInternalHost(String url) {
        // Matches only hosts followed by an explicit port, because the pattern ends with a colon;
        // a null url gives false.
        return StringUtils.contains(url, ".company.example:");
    }

    @Nullable
    public static String getPremiumRepositoryUrl(@Nullable String url) {
        // Matching is exact and case-sensitive, so a URL with a trailing slash or different case
        // returns null, as does null.
        if (REPO_WORK_URL.equals(url)) {
            return StudioUtils.PREMIUM_REPO_URL;
        }

        if (BINTRAY_MAIN_URL.equals(url)) {
            return BINTRAY_PREMIUM_URL;
        }

        return null;
    }

    public static Collection<String> collectRepositoryUrls(Collection<Repository> repositories) {
        // Each premium URL is added right after its main one and repeats are dropped: [work,
        // vaadin, work] gives work, premium, vaadin.
        Set<String> set = new LinkedHashSet<>();
        for (Repository repository : repositories) {
            String url = repository.getUrl();
            set.add(url);

            if (REPO_WORK_URL.equals(url)) {
                set.add(PREMIUM_REPO_URL);
            }

            if (BINTRAY_MAIN_URL.equals(url)) {
                set.add(BINTRAY_PREMIUM_URL);
            }
        }

        return set;
    }

    @Nullable
    public static Vcs findVcsByName(String name) {
        // Returns null when no entry matches instead of throwing.
        return Iterables.find(vcsSystems, new VcsNameMatcher(name), null);
    }

    public static boolean containsIgnoreCase(Collection<String> coll, String el) {
        for (String s : coll) {
            // equalsIgnoreCase is null-safe, so a null el matches a null element.
            if (StringUtils.equalsIgnoreCase(el, s)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static String getJavaHome() {
        String javaHome = System.getenv("JAVA_HOME");
        if (Strings.isNullOrEmpty(javaHome)) {
            // os.name must equal Mac OS X exactly; on any other system that is not Windows,
            // JAVA_HOME is returned as read, possibly empty or null.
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
        // Runs through sh -c so the shell evaluates the command substitution; echo prints an empty
        // line when java_home writes nothing to stdout.
        String[] cmd = {"sh", "-c", "echo $(/usr/libexec/java_home)"};
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String res = reader.readLine().trim();
                // The path is returned only if it is non-empty and exists on disk.
                if (!res.isEmpty() && Files.exists(Paths.get(res))) {
                    return res;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    @Nullable
    private static String findWindowsJavaHome() {
        try {
            // The registry key is built from the running JVM's java.version, so only a JDK
            // registered under that exact version is found.
            Process p = Runtime.getRuntime().exec("reg query " +
                    "\"HKLM\\Software\\JavaSoft\\Java Development Kit\\" + System.getProperty("java.version") + "\" " +
                    "/v JavaHome");

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String res = null;
                String line;

                while ((line = reader.readLine()) != null) {
                    if (line.contains("JavaHome")) {
                        String regSz = "REG_SZ";
                        // Keeps the text after the last REG_SZ: a line "JavaHome REG_SZ C:\jdk"
                        // gives C:\jdk; if several lines mention JavaHome, the last one wins.
                        res = line.substring(line.lastIndexOf(regSz) + regSz.length()).trim();
                    }
                }

                if (res != null && Files.exists(Paths.get(res))) {
                    return res;
                }
            }
        } catch (IOException ignored) {
        }

        return null;
    }

    public static boolean isKnownRepository(String url) {
        // The list is rebuilt on each call and compared case-insensitively, so an upper-case
        // variant of a known URL still counts.
        List<String> knownRepositories = Arrays.asList(REPO_WORK_URL,
                BINTRAY_MAIN_URL,
                PREMIUM_REPO_URL,
                BINTRAY_PREMIUM_URL,
                VAADIN_ADDONS_URL,
                INTERNAL_NEXUS_WORK_URL,
                INTERNAL_NEXUS_WORK_SECURE_URL
        );

        return containsIgnoreCase(knownRepositories, url);
    }

    public static String toJavaIdentifier(String s) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Index 0 is checked as an identifier start and later indices as identifier parts;
            // each rejected char becomes one underscore, so length is kept: "1st-name" gives
            // "_st_name", and "" gives "".
            if ((i == 0 && Character.isJavaIdentifierStart(s.charAt(0)))
                    || (i > 0 && Character.isJavaIdentifierPart(s.charAt(i)))) {
                result.append(s.charAt(i));
            } else {
                result.append("_");
            }
        }
        return result.toString();
    }
}
