/*
 * Holds per-project settings as public fields with defaults, in a form the IntelliJ xmlb
 * serializer can read and write. Most entries are plain flags, strings or numbers. A few have
 * helpers: excluded scripts are kept per script name, ignored releases per release type, and
 * hot-deploy directories as two parallel lists that are exposed as source/destination pairs.
 */
package com.telsaria.studio.backend.config;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.model.SourceLanguage;
import com.telsaria.studio.backend.pm.BaseProjectsUpdates.ReleaseType;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Transient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ProjectState {
    public static final String DEFAULT_SCRIPT_NAME_FORMAT = "yyMMdd";
    public static final int DEFAULT_STRING_ENUMS_COLUMN_LENGTH = 50;
    public static final String DEFAULT_SCREENS_PARENT_PACKAGE_NAME = "screens";

    public boolean checkModelDbComp = true;
    public boolean notifyLongModelDbComp = true;
    public boolean separateUpdateDropScripts = true;
    public boolean pluralForms = true;
    public String scriptNameFormat = DEFAULT_SCRIPT_NAME_FORMAT;
    public boolean repeatEntityPackageScreens = false;
    public boolean underscoresPackageNames = false;
    public String deleteExcludeNameMask = "";
    public int stringEnumsColumnLength = DEFAULT_STRING_ENUMS_COLUMN_LENGTH;

    public AccessModifier accessModifier = AccessModifier.PROTECTED;
    public String screensParentPackageName = DEFAULT_SCREENS_PARENT_PACKAGE_NAME;
    /**
     * How update scripts are put into folders; null until chosen, which groups them by name
     * prefix.
     */
    public GroupUpdateScriptsBy groupUpdateScriptsBy;

    public boolean isHotDeploy = true;
    public boolean hotDeployCompiledClasses;
    public boolean askModulePrefixMigration = true;
    public boolean isGenerateEntityNameWithUnderscore = true;
    public boolean isOneToOneIndex = true;
    public boolean isNewFkConstraintNaming = true;
    public boolean isJoinedInheritanceDeleteCascade = true;
    public boolean suppressNotMigratedProjectNotification;
    public boolean suppressBintrayRepoNotification;

    public String tomcatPath = "deploy/tomcat";
    public String applicationName = "app";

    /**
     * Read through getIgnoredReleases, which turns a missing release type into an empty string.
     */
    public Map<ReleaseType, String> ignoredReleases = new HashMap<>();

    @Property
    private List<String> hotDeploySrcDirectories = new ArrayList<>();
    @Property
    private List<String> hotDeployDstDirectories = new ArrayList<>();

    public boolean foldDescriptors = true;
    public boolean foldClasses = true;
    public String foldLocale = "";

    public boolean useNvarcharForMssql = false;

    /**
     * Screen generation settings: the field group column width that generated editors start with
     * (AUTO, -1, or a number with an optional px or % suffix) and the two editor options.
     */
    public String defaultFieldGroupColumnWidth = "AUTO";
    public boolean keepEditorActionsAtBottom = false;
    public boolean forceModalEditors = false;

    /**
     * The source language new elements are created in; null until chosen.
     */
    public SourceLanguage defaultSourceLanguage;

    public Map<String, Map<String, String>> excludedScripts = new HashMap<>();

    /**
     * An empty map removes the key instead of storing it, so a script with no exclusions has no
     * entry at all. The given map is kept as-is, not copied, and excludes must not be null.
     */
    public void addExcludeScripts(String script, Map<String, String> excludes) {
        if (excludes.isEmpty()) {
            excludedScripts.remove(script);
        } else {
            excludedScripts.put(script, excludes);
        }
    }

    @NotNull
    public Map<String, String> getExcludeScripts(String script) {
        // A script with no entry gets Collections.emptyMap(), which is immutable, so callers must
        // not add to the result.
        Map<String, String> result = excludedScripts.get(script);
        if (result == null) {
            result = Collections.emptyMap();
        }

        return result;
    }

    @Transient
    public List<Pair<String, String>> getHotDeployDirectories() {
        // Both lists are cut to the shorter length before zipping, so an unmatched entry is
        // dropped; for example, 3 sources and 2 destinations give 2 pairs.
        int min = Math.min(hotDeploySrcDirectories.size(), hotDeployDstDirectories.size());
        return StreamEx.zip(
                StreamEx.of(hotDeploySrcDirectories).limit(min).toList(),
                StreamEx.of(hotDeployDstDirectories).limit(min).toList(),
                Pair::new
        ).toList();
    }

    /**
     * A pair is dropped whole when either side is blank, which keeps the two lists aligned by
     * index. For example, [("a","b"), ("c"," ")] stores sources [a] and destinations [b]. New
     * lists replace the old ones instead of being appended to.
     */
    public void setHotDeployDirectories(List<Pair<String, String>> directories) {
        List<Pair<String, String>> nonEmptyCouples = StreamEx.of(directories)
                .filter(pair -> StringUtils.isNotBlank(pair.first) && StringUtils.isNotBlank(pair.second))
                .toList();

            hotDeploySrcDirectories = new ArrayList<>();
            hotDeploySrcDirectories.addAll(
                    StreamEx.of(nonEmptyCouples).map(pair -> pair.first).toList()
            );

            hotDeployDstDirectories = new ArrayList<>();
            hotDeployDstDirectories.addAll(
                    StreamEx.of(nonEmptyCouples).map(pair -> pair.second).toList()
            );
    }

    public String getIgnoredReleases(ReleaseType releaseType) {
        return ignoredReleases.getOrDefault(releaseType, "");
    }

    public enum AccessModifier {
        PROTECTED, PRIVATE
    }

    public enum GroupUpdateScriptsBy {
        MONTH
    }
}
