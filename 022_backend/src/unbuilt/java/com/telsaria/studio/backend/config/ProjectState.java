/*
 * Settings bean holding per-project options with their defaults; its public fields and the
 * @Property lists are what the XML serializer persists. Hot-deploy directories are stored as two
 * parallel lists of sources and destinations but are read and written as pairs. Excluded scripts
 * are kept per change list name.
 */
package com.telsaria.studio.backend.config;

import com.telsaria.studio.backend.Pair;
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

    public boolean separateUpdateDropScripts = true;
    public boolean pluralForms = true;
    public String scriptNameFormat = DEFAULT_SCRIPT_NAME_FORMAT;
    public boolean repeatEntityPackageScreens = false;
    public boolean underscoresPackageNames = false;
    public String deleteExcludeNameMask = "";
    public int stringEnumsColumnLength = DEFAULT_STRING_ENUMS_COLUMN_LENGTH;
    public String screensParentPackageName = DEFAULT_SCREENS_PARENT_PACKAGE_NAME;
    public AccessModifier accessModifier = AccessModifier.PROTECTED;
    public boolean isHotDeploy = true;
    public boolean askModulePrefixMigration = true;

    public boolean isGenerateEntityNameWithUnderscore = true;

    public boolean isOneToOneIndex = true;
    public boolean isNewFkConstraintNaming = true;
    public boolean isJoinedInheritanceDeleteCascade = true;

    public String tomcatPath = "deploy/tomcat";
    public String applicationName = "app";

    public Map<ReleaseType, String> ignoredReleases = new HashMap<>();

    @Property
    private List<String> hotDeploySrcDirectories = new ArrayList<>();

    @Property
    private List<String> hotDeployDstDirectories = new ArrayList<>();

    public boolean foldDescriptors = true;
    public boolean foldClasses = true;
    public String foldLocale = "";

    public boolean useNvarcharForMssql = false;

    public Map<String, Map<String, String>> excludeScripts = new HashMap<>();

    /**
     * An empty map removes the change list's entry instead of storing it, so excludeScripts holds
     * only non-empty maps; a non-empty map is stored by reference.
     */
    public void addExcludeScripts(String changeListName, Map<String, String> scripts) {
        if (scripts.isEmpty()) {
            excludeScripts.remove(changeListName);
        } else {
            excludeScripts.put(changeListName, scripts);
        }
    }

    @NotNull
    public Map<String, String> getExcludeScripts(String clName) {
        // A change list with no entry yields an immutable empty map rather than null.
        Map<String, String> script = excludeScripts.get(clName);
        return script == null ? Collections.emptyMap() : script;
    }

    // Pairs source and destination directories, ignoring unmatched trailing entries
    @Transient
    public List<Pair<String, String>> getHotDeployDirectories() {
        // Example: three sources and two destinations give minSize 2, so only the first two of
        // each are paired. The third source is left out of the result but stays in storage.
        // @Transient keeps the serializer from writing this derived view.
        int minSize = Math.min(hotDeploySrcDirectories.size(), hotDeployDstDirectories.size());

        return StreamEx.zip(
                StreamEx.of(hotDeploySrcDirectories).limit(minSize).toList(),
                StreamEx.of(hotDeployDstDirectories).limit(minSize).toList(),
                Pair::new).toList();
    }

    public void setHotDeployDirectories(List<Pair<String, String>> hotDeploy) {
        // Pairs with a blank first or second value are dropped before splitting, so both lists
        // stay the same length. For example, (a,b) and ( ,c) store sources [a] and destinations
        // [b]. New lists replace the old ones rather than being appended to.
        List<Pair<String, String>> filteredDirectories = StreamEx.of(hotDeploy)
                .filter(x -> StringUtils.isNotBlank(x.first) && StringUtils.isNotBlank(x.second)).toList();

        hotDeploySrcDirectories = new ArrayList<>();
        hotDeploySrcDirectories.addAll(StreamEx.of(filteredDirectories).map(x -> x.first).toList());

        hotDeployDstDirectories = new ArrayList<>();
        hotDeployDstDirectories.addAll(StreamEx.of(filteredDirectories).map(x -> x.second).toList());
    }

    public String getIgnoredReleases(ReleaseType releaseType) {
        // Release types with no entry give an empty string.
        return ignoredReleases.getOrDefault(releaseType, "");
    }
}
