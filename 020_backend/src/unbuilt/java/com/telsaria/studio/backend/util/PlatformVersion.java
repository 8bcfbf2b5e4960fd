/*
 * Resolves and caches the CUBA platform version of an open project, and offers static helpers to
 * compare, classify and trim version strings. getVersion computes the value lazily through
 * initVersion. initVersion tries dumb-mode base project data, a fallback for non-CUBA projects,
 * library jar names, then build.gradle text, and throws UnknownPlatformVersionException when all
 * of them fail. Each project data import event published on the message bus clears the cache, and
 * the next read recomputes it. The platform_X_plus checks and compare all order versions with
 * CubaVersionComparator.
 */
package com.telsaria.studio.backend.util;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.CubaVersionComparator;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.text.VersionComparatorUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolve platform version.
 * <p>
 * Platform version determined by the following ways:
 * <ol>
 * <li>If project is not a CUBA project, then last known version is returned.
 * <li>Then we trying to find 'cuba-global' artifact in libs and get version
 * from artifact name.
 * <li>If CUBA project does not contain 'cuba-global' artifact in libs
 * we trying to find version in build.gradle files
 * <li>If version does not found at the above steps, then dedicated exception
 * is thrown.
 * </ol>
 *
 */
public class PlatformVersion implements ProjectComponent, ModificationTracker {

    private static final Logger LOG = Logger.getInstance(PlatformVersion.class);

    /**
     * Splits on both dots and hyphens, so "6.0.2" gives [6, 0, 2] and "7.2-BETA1" gives [7, 2,
     * BETA1].
     */
    public static final Pattern VERSION_SPLIT_REGEX = Pattern.compile("[.-]");

    /**
     * The lazy group stops at the first ".jar", so "cuba-global-7.1.2.jar" yields "7.1.2"; the
     * pattern is used with find, so other text may surround the match.
     */
    private static final Pattern CUBA_VERSION_ARTIFACT_PATTERN = Pattern.compile("cuba-global-(.*?)\\.jar");
    /**
     * Matches an ext.platformVersion or ext.cubaVersion assignment at the start of the text or
     * after whitespace, with single or double quotes; "ext.cubaVersion = '7.2.0'" yields "7.2.0".
     */
    private static final Pattern CUBA_VERSION_GRADLE_PATTERN = Pattern.compile("(?:^|\\s)ext\\.(?:platformVersion|cubaVersion)\\s*?=\\s*?['\"](.*?)['\"]");

    /**
     * Used with matches(), so the whole string must end in -SNAPSHOT or in BETA followed by at
     * most two digits: "7.2-BETA1" matches, "7.2-BETA123" does not.
     */
    private static final Pattern UNSTABLE_VERSION_PATTERN = Pattern.compile("(.*-SNAPSHOT)|(.*BETA\\d{0,2})");

    @NotNull
    public static final String LAST_KNOWN_VERSION = BaseProjectsRepo.PLATFORM_PROJECTS.keySet().iterator().next();

    private final Project project;
    private final JavaPsiFacade javaPsiFacade;
    private final SearchHelper searchHelper;

    private ModificationTracker modificationTracker;

    /**
     * Cached result of initVersion; null means it is not resolved yet or was cleared by
     * projectImported. volatile makes a value written by one thread visible to others.
     */
    private volatile String version;
    /**
     * Limits the unsupported-version warning to once per component instance; nothing resets it.
     */
    private boolean versionNotificationShown = false;

    public static PlatformVersion getInstance(Project project) {
        return project.getComponent(PlatformVersion.class);
    }

    public PlatformVersion(Project project, JavaPsiFacade javaPsiFacade, SearchHelper searchHelper) {
        this.project = project;
        this.javaPsiFacade = javaPsiFacade;
        this.searchHelper = searchHelper;
        // The tracker is given getVersion as its value source, and getModificationCount delegates
        // to it.
        this.modificationTracker = new ProviderModificationTracker<>(this::getVersion);
        MessageBusConnection connection = project.getMessageBus().connect();
        // Each project data import event runs projectImported, which invalidates the cached
        // version.
        connection.subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, (ProjectDataImportedListener) this::projectImported);
    }

    public void projectImported() {
        // Clearing first makes the getVersion calls below recompute from the freshly imported
        // data.
        version = null;
        
        // Warns only when the version is at or below the 6.9-SNAPSHOT line or newer than
        // LAST_KNOWN_VERSION. If getVersion throws here, the flag stays unset.
        if (!versionNotificationShown && !isSupportedPlatformVersion(getVersion())) {
            String title = AppResourceBundle.message("PlatformVersion.versionNotificationTitle");
            // "6.10" is the minimum named in the message, matching the threshold that
            // isSupportedPlatformVersion applies through platform_6_10_plus.
            String content = AppResourceBundle.message("PlatformVersion.versionNotificationMessage",
                            getVersion(),
                            "6.10",
                            LAST_KNOWN_VERSION);
            CubaNotificationsManager.showNotification(title, content, NotificationType.WARNING, project);
            versionNotificationShown = true;
        }
    }

    private String initVersion() {
        LOG.debug("Init Platform Version");
        // While the project is dumb, library and PSI lookups are skipped and the version comes
        // from the parsed base projects group; a missing group is an error, not a fallback.
        if (DumbService.isDumb(project)) {
            StudioProject studioProject = StudioProject.getInstance(project);
            BaseProjectsGroup baseProjectsGroup = studioProject.getBaseProjectsGroup();

            if (baseProjectsGroup == null) {
                throw new UnknownPlatformVersionException("Could not be resolved platform version. " +
                        "Project state is Dumb, baseProjectGroup is null.");
            }

            return baseProjectsGroup.getVersion();
        }

        // Non-CUBA projects get LAST_KNOWN_VERSION without any search.
        if (!CubaConstants.isCubaProject(project)) {
            return LAST_KNOWN_VERSION;
        }

        // try to determine globally
        String artifactVersion = determineByGlobalArtifact();
        if (artifactVersion != null) {
            return artifactVersion;
        }

        // fallback to build.gradle
        String gradleFileVersion = determineByBuildScript();
        if (gradleFileVersion != null) {
            return gradleFileVersion;
        }

        // Reached only when neither a cuba-global jar nor a matching build.gradle assignment was
        // found. getVersion passes this to every caller, including the platform_X_plus checks.
        throw new UnknownPlatformVersionException("Could not be resolved platform version. " +
                "Project detected as CUBA (com.telsaria.cuba.core.entity.Entity class was found) " +
                "but cuba-global.jar not found in libraries.");
    }

    @Nullable
    private String determineByBuildScript() {
        // The first file whose text contains a matching assignment wins, in the order the search
        // helper returns them.
        List<PsiFile> filesByName = searchHelper.findFilesByName("build.gradle", PsiFile.class, false);

        for (PsiFile gradleFiled : filesByName) {
            String text = gradleFiled.getText();
            Matcher matcher = CUBA_VERSION_GRADLE_PATTERN.matcher(text);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    @Nullable
    private String determineByGlobalArtifact() {
        // Project-level libraries are checked first; the first one whose class roots contain a
        // cuba-global jar gives the version.
        Library[] libraries = LibraryTablesRegistrar.getInstance().getLibraryTable(project).getLibraries();
        for (Library library : libraries) {
            String version = getVersion(library);
            if (StringUtil.isNotEmpty(version)) return version;
        }

        Module[] modules = ModuleManager.getInstance(project).getModules();
        // Holds the toString keys of libraries already scanned without a match, so a library
        // shared by several modules is read only once.
        HashSet<String> checkedLibraries = new HashSet<>();

        for (Module module : modules) {
            // AtomicReference is a mutable holder the lambda can write to; a new one is made for
            // each module.
            AtomicReference<String> version = new AtomicReference<>();

            ModuleRootManager
                    .getInstance(module)
                    .orderEntries()
                    .forEachLibrary(library -> {
                        // Returning true lets forEachLibrary continue; returning false below stops
                        // it once a version is found.
                        if (checkedLibraries.contains(library.toString())) return true;

                        String localVersion = getVersion(library);
                        if (StringUtil.isNotEmpty(localVersion)) {
                            version.set(localVersion);
                            return false;
                        }

                        checkedLibraries.add(library.toString());
                        return true;
                    });

            // The first module with a match decides the result; later modules are not scanned.
            if (version.get() != null) {
                return version.get();
            }
        }
        return null;
    }

    @Nullable
    private String getVersion(Library library) {
        // Only CLASSES roots are examined; the first file name matching the artifact pattern gives
        // the version.
        VirtualFile[] files = library.getFiles(OrderRootType.CLASSES);
        for (VirtualFile file : files) {
            String name = file.getName();
            Matcher matcher = CUBA_VERSION_ARTIFACT_PATTERN.matcher(name);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    public boolean equalsOrGreater(String version) {
        CubaVersionComparator comparator = new CubaVersionComparator();
        // Inclusive, so an equal version returns true. It resolves the project version first, so
        // it can throw when that fails.
        return comparator.compare(getVersion(), version) >= 0;
    }

    public static String getVersion(Project project) {
        return getInstance(project).getVersion();
    }

    public String getVersion() {
        // initVersion runs on the first read and after each projectImported reset. If it throws,
        // the cache stays null, so the next call tries again.
        if (version == null) {
            version = initVersion();
        }
        return version;
    }

    private boolean classPresents(String className) {
        GlobalSearchScope everythingScope = GlobalSearchScope.allScope(project);
        return javaPsiFacade.findClass(className, everythingScope) != null;
    }

    @NotNull
    @Override
    public String getComponentName() {
        return PlatformVersion.class.getSimpleName();
    }

    /**
     * @param version platform version
     * @return true if the version is newer than the last known version
     */
    public static boolean isFutureUnknownVersion(String version) {
        // Strict greater-than, so LAST_KNOWN_VERSION itself does not count as a future version.
        return PlatformVersion.compare(version, LAST_KNOWN_VERSION) > 0;
    }

    public static boolean isSupportedPlatformVersion(String version) {
        // The supported range is above 6.9-SNAPSHOT, up to and including LAST_KNOWN_VERSION.
        return platform_6_10_plus(version) && !isFutureUnknownVersion(version);
    }

    public static boolean platform_6_0_plus(Project project) {
        // Each threshold is a SNAPSHOT string of an earlier line, such as "5.999-SNAPSHOT" for
        // 6.0, tested with strict greater-than. Like the Project variants below, this resolves the
        // version and can throw UnknownPlatformVersionException.
        return compare(getInstance(project).getVersion(), "5.999-SNAPSHOT") > 0;
    }

    public static boolean platform_6_3_plus(Project project) {
        return compare(getInstance(project).getVersion(), "6.2-SNAPSHOT") > 0;
    }

    public static boolean platform_6_5_plus(Project project) {
        return compare(getInstance(project).getVersion(), "6.4-SNAPSHOT") > 0;
    }

    public static boolean platform_6_6_plus(Project project) {
        return compare(getInstance(project).getVersion(), "6.5-SNAPSHOT") > 0;
    }

    public static boolean platform_6_9_plus(Project project) {
        return compare(getInstance(project).getVersion(), "6.8-SNAPSHOT") > 0;
    }

    public static boolean platform_6_10_plus(@NotNull Project project) {
        return compare(getInstance(project).getVersion(), "6.9-SNAPSHOT") > 0;
    }

    public static boolean platform_7_0_plus(@NotNull Project project) {
        return compare(getInstance(project).getVersion(), "6.999-SNAPSHOT") > 0;
    }

    public static boolean platform_7_1_plus(@NotNull Project project) {
        // The Project and base-group overloads both lead to the private string check below.
        return platform_7_1_plus(getInstance(project).getVersion());
    }

    public static boolean platform_7_1_plus(@NotNull BaseProjectsGroup baseProjectsGroup) {
        return platform_7_1_plus(baseProjectsGroup.getVersion());
    }

    private static boolean platform_7_1_plus(@NotNull String version) {
        return compare(version, "7.0-SNAPSHOT") > 0;
    }

    /**
     * @param baseProjectsGroup group of base projects
     */
    public static boolean platform_6_10_plus(@NotNull BaseProjectsGroup baseProjectsGroup) {
        return platform_6_10_plus(baseProjectsGroup.getVersion());
    }

    public static boolean platform_6_10_plus(@NotNull String version) {
        return compare(version, "6.9-SNAPSHOT") > 0;
    }

    public static boolean platform_7_0_plus(@NotNull BaseProjectsGroup baseProjectsGroup) {
        // Same threshold as platform_7_0_plus(Project), applied to the group's version without
        // resolving the project's.
        return compare(baseProjectsGroup.getVersion(), "6.999-SNAPSHOT") > 0;
    }

    /**
     * Compares 2 versions.
     * <ul>
     *  <li><code>return result &lt; 0</code> if v1 &lt; v2</li>
     *  <li><code>return result == 0</code> if v1 == v2</li>
     *  <li><code>return result &gt; 0</code> if v1 &gt; v2</li>
     * </ul>
     * @param v1 the first version string
     * @param v2 the version string to be compared with
     * @return comparing result
     */
    public static int compare(String v1, String v2) {
        // A new comparator is built on each call; its ordering decides every threshold check in
        // this class.
        CubaVersionComparator comparator = new CubaVersionComparator();
        return comparator.compare(v1, v2);
    }

    public static List<String> getBetween(List<String> versions, String version1, String version2) {
        List<String> result = new ArrayList<>();

        // Both bounds are cut to major.minor, so "6.8.3" and "7.1.2" become "6.8" and "7.1". The
        // lower bound is exclusive and the upper inclusive. A bound with fewer than two parts
        // throws IllegalArgumentException.
        String start = getMajorMinorNN(version1);
        String end = getMajorMinorNN(version2);

        for (String otherVersion : versions) {
            if (compare(otherVersion, start) > 0 && compare(otherVersion, end) <= 0) {
                result.add(otherVersion);
            }
        }
        CubaVersionComparator comparator = new CubaVersionComparator();

        // The result is sorted ascending by the comparator, whatever the input order.
        result.sort(comparator);
        return result;
    }

    /**
     * Get "major.minor" of version.
     * For example, major.minor 6.0.2 is "6.0".
     */
    @Nullable
    public static String getMajorMinor(String version) {
        // "6.0.2" splits to [6, 0, 2], giving "6.0"; a single part such as "7" gives null.
        String[] parts = VERSION_SPLIT_REGEX.split(version);

        if (parts.length >= 2) {
            return parts[0] + "." + parts[1];
        } else {
            return null;
        }
    }

    @NotNull
    public static String getMajorMinorNN(String version) {
        String majorMinor = getMajorMinor(version);
        if (majorMinor != null) {
            return majorMinor;
        } else {
            // Unlike getMajorMinor, a version without two parts throws instead of returning null.
            throw new IllegalArgumentException("Invalid version: " + version);
        }
    }

    @NotNull
    public static String getMajorMinorNN(Project project) {
        return getMajorMinorNN(getInstance(project).getVersion());
    }

    /**
     * Get "major.minor" of version.
     * For example, major.minor 6.0.2 is "6.0".
     */
    @NotNull
    public static String getMajorMinorNN(BaseProjectsGroup baseProjectsGroup) {
        return getMajorMinorNN(baseProjectsGroup.getVersion());
    }

    public static String getMajor(BaseProjectsGroup baseProjectsGroup) {
        return getMajor(baseProjectsGroup.getVersion());
    }

    public static String getMajor(String version) {
        // "7.2-BETA1" gives "7".
        String[] parts = VERSION_SPLIT_REGEX.split(version);
        if (parts.length >= 1) {
            return parts[0];
        } else {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
    }

    /**
     * @param version version
     * @return true if cuba version snapshot
     */
    @Contract(value = "null -> false", pure = true)
    public static boolean isSnapshot(@Nullable String version) {
        // A suffix test only: "7.2-SNAPSHOT" passes, "7.2-SNAPSHOT-1" does not.
        return version != null && version.endsWith("-SNAPSHOT");
    }

    /**
     * @param version version
     * @return true if cuba version is beta
     */
    @Contract(value = "null -> false", pure = true)
    public static boolean isBeta(@Nullable String version) {
        // A case-sensitive substring test anywhere in the string. isUnstable uses an anchored
        // pattern instead, so "7.2-BETA123" counts as beta here but not as unstable.
        return version != null && version.contains("BETA");
    }

    /**
     * @param version version
     * @return   true if cuba version is not stable.
     * Currently SNAPSHOT and BETA versions are considered unstable.
     */
    @Contract(value = "null -> false", pure = true)
    public static boolean isUnstable(@Nullable String version) {
        return version != null && UNSTABLE_VERSION_PATTERN.matcher(version).matches();
    }

    /**
     * @param version     cuba version
     * @return cuba stable version. All unstable markers is removed.
     */
    @Contract(value = "null -> null; !null -> !null", pure = true)
    @Nullable
    public static String getStableVersion(@Nullable String version) {
        return version != null
                ? version.replaceAll("-SNAPSHOT$|[-.]?BETA\\d*", "")
                : null;
    }

    public static void sort(@NotNull List<String> versions) {
        CubaVersionComparator comparator = new CubaVersionComparator();
        // The negated comparison sorts newest first, the opposite of getBetween; the list is
        // sorted in place.
        versions.sort((v1, v2) -> -comparator.compare(v1, v2));
    }

    @Override
    public long getModificationCount() {
        return modificationTracker.getModificationCount();
    }

    public static boolean checkVersionOverridden(String cubaVersion, StudioProject studioProject) {
        // Applies only once the CUBA project is parsed and is not among the project's own base
        // projects; otherwise the result is false.
        if (studioProject.isCubaProjectParsed()) {
            if (!studioProject.getOwnBaseProjects().contains(studioProject.getCubaProject())) {
                BaseProjectsGroup baseProjectsGroup = studioProject.getBaseProjectsGroup();
                // Uses the platform's VersionComparatorUtil rather than CubaVersionComparator;
                // true when cubaVersion is older than the group's version.
                return VersionComparatorUtil.compare(cubaVersion, baseProjectsGroup.getVersion()) < 0;
            }
        }

        return false;
    }

}
