/*
 * Works out which platform version an IDE project uses and answers version questions about it.
 * getVersion computes the value once through initVersion and caches it in a volatile field. During
 * dumb mode (indexing) it reads the base projects group. A project that CubaConstants does not
 * recognise gets LAST_KNOWN_VERSION. Otherwise the version comes from a cuba-global jar in the
 * libraries, or failing that from a build.gradle assignment. A project-data-imported event clears
 * the cache and recomputes it, which can trigger an undeploy or a one-time warning. The static
 * helpers compare, split and classify version strings through CubaVersionComparator.
 */
package com.telsaria.studio.backend.util;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.BaseProjectsRepoImpl;
import com.telsaria.studio.backend.pm.CubaVersionComparator;
import com.telsaria.studio.backend.pm.ProjectControl;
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
import com.intellij.util.text.VersionComparatorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as a project component, so getInstance returns the single instance held by the
 * project. As a ModificationTracker it lets cached computations notice when the resolved version
 * changes.
 */
public class PlatformVersion implements ProjectComponent, ModificationTracker {

    private static final Logger LOG = Logger.getInstance(PlatformVersion.class);

    /**
     * Splits on both '.' and '-', so "7.2-SNAPSHOT" becomes ["7", "2", "SNAPSHOT"]; every
     * part-extracting helper below relies on this split.
     */
    public static final Pattern VERSION_SPLIT_REGEX = Pattern.compile("[.-]");
    /**
     * Group 1 captures the version part of a jar file name, e.g. "cuba-global-7.2.5.jar" gives
     * "7.2.5"; it is applied with matches(), so the whole file name must fit.
     */
    private static final Pattern CUBA_VERSION_ARTIFACT_PATTERN = Pattern.compile("cuba-global-(.*?)\\.jar");
    /**
     * Group 1 captures the quoted value of an ext.platformVersion or ext.cubaVersion assignment at
     * line start or after whitespace, e.g. ext.cubaVersion = '7.2.1' gives "7.2.1"; single and
     * double quotes are both accepted.
     */
    private static final Pattern CUBA_VERSION_GRADLE_PATTERN = Pattern.compile("(?:^|\\s)ext\\.(?:platformVersion|cubaVersion)\\s*?=\\s*?['\"](.*?)['\"]");

    private static final Pattern UNSTABLE_VERSION_PATTERN = Pattern.compile("(-SNAPSHOT$)|(.BETA\\d*$)");
    private static final Pattern SNAPSHOT_PATTERN = Pattern.compile("-SNAPSHOT$");
    private static final Pattern BETA_PATTERN = Pattern.compile(".BETA\\d*$");

    /**
     * Takes the first key in the iteration order of BaseProjectsRepoImpl.PLATFORM_PROJECTS, so its
     * value depends on how that map orders its keys.
     */
    @NotNull
    public static final String LAST_KNOWN_VERSION = BaseProjectsRepoImpl.PLATFORM_PROJECTS.keySet().iterator().next();

    final Project project;
    private final JavaPsiFacade javaPsiFacade;
    private final SearchHelper searchHelper;
    /**
     * Given getVersion as its value source; getModificationCount delegates to it.
     */
    private ModificationTracker modificationTracker;
    /**
     * Null means not yet resolved; projectImported resets it to null to force a fresh lookup.
     */
    private volatile String version;

    /**
     * Set once a warning has been shown and never cleared, so an unsupported version is reported
     * at most once per component instance.
     */
    private boolean versionNotificationShown = false;

    public static PlatformVersion getInstance(Project project) {
        return project.getComponent(PlatformVersion.class);
    }

    public PlatformVersion(Project project) {
        this.project = project;
        javaPsiFacade = JavaPsiFacade.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);

        modificationTracker = new ProviderModificationTracker<>(this::getVersion);

        // The connection is made in the constructor, so every import event after the component is
        // created reaches projectImported.
        project.getMessageBus().connect()
                .subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC,
                        (ProjectDataImportedListener) this::projectImported);
    }

    /**
     * Compares the version cached before the import with a freshly resolved one. A supported
     * version that differs from the old one (including the first resolution, when the old value is
     * null) makes ProjectControl clean and undeploy the project. The version is passed as a
     * supplier that re-reads the component.
     */
    public void projectImported() {
        String version = this.version;
        this.version = null;

        // If resolution throws UnknownPlatformVersionException, the exception leaves this method
        // and the cache stays null, so the next getVersion call tries again.
        String currentVersion = getVersion();

        if (isSupportedPlatformVersion(currentVersion)) {
            if (!Objects.equals(version, currentVersion)) {
                ProjectControl.getInstance(project)
                        .cleanAndUndeployProject(() -> PlatformVersion.getInstance(project).getVersion());
            }

        } else {
            if (!versionNotificationShown) {
                // The message receives the detected version, the literal "6.10" as the lower bound
                // and LAST_KNOWN_VERSION as the upper bound.
                CubaNotificationsManager.showNotification(
                        AppResourceBundle.message("PlatformVersion.versionNotificationTitle"),
                        AppResourceBundle.message("PlatformVersion.versionNotificationMessage",
                                currentVersion, "6.10", LAST_KNOWN_VERSION),
                        NotificationType.WARNING,
                        project);
                versionNotificationShown = true;
            }
        }
    }

    /**
     * Checks run in a fixed order. Dumb mode comes first because the later steps use library
     * tables and file-name search. A project that is not CUBA falls back to LAST_KNOWN_VERSION.
     * For a CUBA project the jar lookup runs before the build script, so library contents win over
     * the script text.
     */
    private String initVersion() {
        LOG.debug("Init Platform Version");
        if (DumbService.isDumb(project)) {
            //can not work with indexes, taking version from the base projects group
            BaseProjectsGroup baseProjectsGroup = StudioProject.getInstance(project).getBaseProjectsGroup();
            if (baseProjectsGroup == null) {
                throw new UnknownPlatformVersionException("Could not be resolved platform version. Project state is Dumb, baseProjectGroup is null.");
            }
            return baseProjectsGroup.getVersion();
        }
        if (!CubaConstants.isCubaProject(project)) {
            return LAST_KNOWN_VERSION;
        } else {
            String s = determineByGlobalArtifact();
            if (s != null) return s;

            s = determineByBuildScript();
            if (s != null) return s;

            // Both lookups returned null, so the exception propagates out of getVersion and
            // nothing is cached.
            throw new UnknownPlatformVersionException("Could not be resolved platform version. Project detected as CUBA (com.telsaria.cuba.core.entity.Entity class was found) but cuba-global.jar not found in libraries.");
        }
    }

    @Nullable
    private String determineByBuildScript() {
        // The final false argument is passed straight to SearchHelper.findFilesByName. The first
        // build.gradle whose text contains a matching assignment decides the result; files without
        // one are skipped.
        Collection<PsiFile> psiFiles = searchHelper.findFilesByName("build.gradle", PsiFile.class, false);
        for (PsiFile psiFile : psiFiles) {
            String text = psiFile.getText();
            Matcher matcher = CUBA_VERSION_GRADLE_PATTERN.matcher(text);
            if (matcher.find())
                return matcher.group(1);
        }
        return null;
    }

    @Nullable
    private String determineByGlobalArtifact() {
        // Project-level libraries are searched first. Module libraries are only examined when none
        // of these has a cuba-global jar among its class roots.
        Library[] projectLibraries = LibraryTablesRegistrar.getInstance().getLibraryTable(project).getLibraries();
        for (Library projectLibrary : projectLibraries) {
            String version = getVersion(projectLibrary);
            if (StringUtil.isNotEmpty(version)) {
                return version;
            }
        }

        Module[] modules = ModuleManager.getInstance(project).getModules();
        // Keyed by Library.toString(), so a library shared by several modules is inspected only
        // once; a library that produced a version is not added because the search ends there.
        HashSet<String> markLibs = new HashSet<>();
        for (Module module : modules) {
            AtomicReference<String> v = new AtomicReference<>();
            // Returning false from the callback stops forEachLibrary for this module, and
            // AtomicReference carries the found value out of the lambda.
            ModuleRootManager.getInstance(module).orderEntries().forEachLibrary(library -> {
                if (markLibs.contains(library.toString())) {
                    return true;
                }
                String version = getVersion(library);
                if (StringUtil.isNotEmpty(version)) {
                    v.set(version);
                    return false;
                }
                // remember checked library to skip it in other modules
                markLibs.add(library.toString());
                return true;
            });
            if (v.get() != null)
                return v.get();
        }
        return null;
    }

    @Nullable
    private String getVersion(Library projectLibrary) {
        // Only CLASSES roots are checked, and the first file name matching the artifact pattern
        // wins.
        VirtualFile[] files = projectLibrary.getFiles(OrderRootType.CLASSES);
        for (VirtualFile file : files) {
            String name = file.getName();
            Matcher matcher = CUBA_VERSION_ARTIFACT_PATTERN.matcher(name);
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Uses >= 0, so an equal version also counts as "equal or greater".
     */
    public boolean equalsOrGreater(String v2) {
        String v1 = this.getVersion();

        CubaVersionComparator versionComparator = new CubaVersionComparator();
        return versionComparator.compare(v1, v2) >= 0;
    }


    public static String getVersion(Project project) {
        return getInstance(project).getVersion();
    }

    /**
     * Lazy initialisation with no lock: two threads may both run initVersion, and the last write
     * is kept.
     */
    public String getVersion() {
        if (version == null) {
            version = initVersion();
        }
        return version;
    }

    private boolean classPresents(String qualifiedName) {
        return javaPsiFacade.findClass(qualifiedName, GlobalSearchScope.allScope(project)) != null;
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "PlatformVersion";
    }

    /**
     * True when CubaVersionComparator ranks v above LAST_KNOWN_VERSION; LAST_KNOWN_VERSION itself
     * is not "future".
     */
    public static boolean isFutureUnknownVersion(String v) {
        return compare(v, LAST_KNOWN_VERSION) > 0;
    }

    /**
     * Supported means ranked above "6.9-SNAPSHOT" and no higher than LAST_KNOWN_VERSION, both
     * bounds decided by CubaVersionComparator.
     */
    public static boolean isSupportedPlatformVersion(String v) {
        return platform_6_10_plus(v) && !isFutureUnknownVersion(v);
    }

    /**
     * The platform_X_Y_plus checks compare with a strict > against the previous line's SNAPSHOT
     * string, so they accept whatever the comparator ranks above that snapshot.
     */
    public static boolean platform_6_0_plus(Project project) {
        String v = getInstance(project).getVersion();
        return compare(v, "5.999-SNAPSHOT") > 0;
    }

    public static boolean platform_6_3_plus(Project project) {
        String v = getInstance(project).getVersion();
        return compare(v, "6.2-SNAPSHOT") > 0;
    }

    public static boolean platform_6_5_plus(Project project) {
        String v = getInstance(project).getVersion();
        return compare(v, "6.4-SNAPSHOT") > 0;
    }

    public static boolean platform_6_6_plus(Project project) {
        String v = getInstance(project).getVersion();
        return compare(v, "6.5-SNAPSHOT") > 0;
    }

    public static boolean platform_6_9_plus(Project project) {
        String v = getInstance(project).getVersion();
        return compare(v, "6.8-SNAPSHOT") > 0;
    }

    public static boolean platform_6_10_plus(@NotNull Project project) {
        String v = getInstance(project).getVersion();
        return compare(v, "6.9-SNAPSHOT") > 0;
    }

    public static boolean platform_7_0_plus(@NotNull String version) {
        return compare(version, "6.999-SNAPSHOT") > 0;
    }

    public static boolean platform_7_0_plus(@NotNull Project project) {
        return platform_7_0_plus(getInstance(project).getVersion());
    }

    public static boolean platform_7_0_plus(@NotNull BaseProjectsGroup baseProjectsGroup) {
        return platform_7_0_plus(baseProjectsGroup.getVersion());
    }

    public static boolean platform_7_1_plus(@NotNull Project project) {
        return platform_7_1_plus(getInstance(project).getVersion());
    }

    public static boolean platform_7_1_plus(@NotNull BaseProjectsGroup baseProjectsGroup) {
        return platform_7_1_plus(baseProjectsGroup.getVersion());
    }

    public static boolean platform_7_1_plus(@NotNull String version) {
        return compare(version, "7.0-SNAPSHOT") > 0;
    }

    public static boolean platform_6_10_plus(@NotNull BaseProjectsGroup baseProjectsGroup) {
        return platform_6_10_plus(baseProjectsGroup.getVersion());
    }

    public static boolean platform_6_10_plus(@NotNull String version) {
        return compare(version, "6.9-SNAPSHOT") > 0;
    }

    public static boolean platform_7_2_plus(@NotNull Project project) {
        return platform_7_2_plus(getInstance(project).getVersion());
    }

    /**
     * Unlike the snapshot-based checks, this and the 7.2.8 and 7.1.6 variants use >= against a
     * release string, so the named release itself passes.
     */
    public static boolean platform_7_2_2_plus(@NotNull Project project) {
        return compare(getInstance(project).getVersion(), "7.2.2") >= 0;
    }

    public static boolean platform_7_2_8_plus(@NotNull Project project) {
        return compare(getInstance(project).getVersion(),"7.2.8") >= 0;
    }

    public static boolean platform_7_1_6_plus(@NotNull Project project) {
        return compare(getInstance(project).getVersion(),"7.1.6") >= 0;
    }

    public static boolean platform_7_2_plus(@NotNull String version) {
        return compare(version, "7.1-SNAPSHOT") > 0;
    }

    public static boolean platform_7_2_plus(@NotNull BaseProjectsGroup baseProjectsGroup) {
        return compare(baseProjectsGroup.getVersion(), "7.1-SNAPSHOT") > 0;
    }

    public static boolean platform_7_4_plus(@NotNull String version) {
        return compare(version, "7.3-SNAPSHOT") > 0;
    }

    /**
     * A new comparator is created per call; each helper that compares versions goes through here
     * or builds its own CubaVersionComparator.
     */
    public static int compare(String v1, String v2) {
        CubaVersionComparator versionComparator = new CubaVersionComparator();
        return versionComparator.compare(v1, v2);
    }

    /**
     * Get versions between (exclusive) versionMinor and versionMax (inclusive)
     */
    public static List<String> getBetween(List<String> versions, String versionMinor, String versionMax) {
        // Both bounds are cut to major.minor first, e.g. "6.10.3" becomes "6.10", and a bound with
        // fewer than two parts throws IllegalArgumentException. The filtered list is a new list
        // sorted ascending; the input list is not modified.
        List<String> result = new ArrayList<>();
        versionMinor = getMajorMinorNN(versionMinor);
        versionMax = getMajorMinorNN(versionMax);
        for (String version : versions) {
            if (compare(version, versionMinor) > 0 && compare(version, versionMax) <= 0) {
                result.add(version);
            }
        }
        CubaVersionComparator cubaVersionComparator = new CubaVersionComparator();
        result.sort(cubaVersionComparator);
        return result;
    }

    /**
     * Get the major version & the minor version
     */
    @Nullable
    public static String getMajorMinor(String version) {
        // Example: "7.2.1" splits to ["7", "2", "1"] and gives "7.2"; "7" has one part and gives
        // null.
        String[] parts = VERSION_SPLIT_REGEX.split(version);
        if (parts.length >= 2) {
            return parts[0] + "." + parts[1];
        }
        return null;
    }

    @NotNull
    public static String getMajorMinorNN(String version) {
        String majorMinor = getMajorMinor(version);
        if (majorMinor == null) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        return majorMinor;
    }

    @NotNull
    public static String getMajorMinorNN(Project project) {
        return getMajorMinorNN(getInstance(project).getVersion());
    }

    @NotNull
    public static String getMajorMinorNN(BaseProjectsGroup baseProjectsGroup) {
        return getMajorMinorNN(baseProjectsGroup.getVersion());
    }

    public static String getMajor(BaseProjectsGroup baseProjectsGroup) {
        return getMajor(baseProjectsGroup.getVersion());
    }

    public static String getMajor(String version) {
        return getVersionPartByIndex(version, 0);
    }

    public static String getMinor(String version) {
        return getVersionPartByIndex(version, 1);
    }

    @Nullable
    public static String getBugFix(String version) {
        // "7.2.1" gives "1"; "7.2" has no third part, so getVersionPartByIndex throws and null is
        // returned.
        String bugFix = null;
        try {
            bugFix = getVersionPartByIndex(version, 2);
        } catch (Exception e) {
            //version has no bug-fix part
        }
        return bugFix;
    }

    /**
     * Throws IllegalArgumentException when the split yields fewer than index + 1 parts.
     */
    private static String getVersionPartByIndex(@NotNull String version, int index) {
        String[] parts = VERSION_SPLIT_REGEX.split(version);
        if (parts.length >= index + 1) {
            return parts[index];
        }
        throw new IllegalArgumentException("Invalid version: " + version);
    }

    @Contract(value = "null -> false", pure = true)
    public static boolean isSnapshot(@Nullable String version) {
        return version != null && SNAPSHOT_PATTERN.matcher(version).find();
    }

    @Contract(value = "null -> false", pure = true)
    public static boolean isBeta(@Nullable String version) {
        return version != null && BETA_PATTERN.matcher(version).find();
    }

    @Contract(value = "null -> false", pure = true)
    public static boolean isUnstable(@Nullable String version) {
        // Matches a trailing -SNAPSHOT or a trailing BETA suffix, the union of the two patterns
        // above.
        return version != null && UNSTABLE_VERSION_PATTERN.matcher(version).find();
    }

    @Contract(value = "null -> null; !null -> !null", pure = true)
    @Nullable
    public static String getStableVersion(@Nullable String version) {
        // Removes the unstable suffix, e.g. "7.2.1-SNAPSHOT" becomes "7.2.1"; a stable string
        // comes back unchanged.
        return version != null ? UNSTABLE_VERSION_PATTERN.matcher(version).replaceAll("") : null;
    }

    public static void sort(@NotNull List<String> versions) {
        CubaVersionComparator complex = new CubaVersionComparator();
        // Negating the comparator result sorts the list in place with the newest version first.
        versions.sort((o1, o2) -> -complex.compare(o1, o2));
    }

    @Override
    public long getModificationCount() {
        return modificationTracker.getModificationCount();
    }

    /**
     * @return true if the version of the project's base projects group is newer than the given version
     */
    public static boolean checkVersionOverridden(String studioCoreVersion, StudioProject studioProject) {
        // Returns false early when the CUBA project is not parsed yet, or when the project's own
        // base projects include the CUBA project.
        if (!studioProject.isCubaProjectParsed()) return false;
        if (studioProject.getOwnBaseProjects().contains(studioProject.getCubaProject())) return false;

        // Uses the IDE's generic VersionComparatorUtil rather than CubaVersionComparator; a
        // negative result means the base projects group version ranks above studioCoreVersion.
        return VersionComparatorUtil.compare(studioCoreVersion, studioProject.getBaseProjectsGroup().getVersion()) < 0;
    }
}
