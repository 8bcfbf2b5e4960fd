/*
 * Project-level persistent settings component for the IntelliJ platform: it holds one ProjectState
 * that the platform serializes to and restores from the storage file, and hands it to callers.
 * When the project-data-imported event arrives on the message bus, it migrates values from the
 * older XML settings file into that same state object. The older file is read through the DOM API.
 * The migration runs only while the new settings file is absent from the project base directory,
 * and it keeps the defaults wherever the old file has no value.
 */
package com.telsaria.studio.backend.config;

import com.telsaria.studio.backend.dom.settings.FunctionalityItem;
import com.telsaria.studio.backend.dom.settings.FunctionalitySettings;
import com.telsaria.studio.backend.dom.settings.HotDeployMapping;
import com.telsaria.studio.backend.dom.settings.Settings;
import com.telsaria.studio.backend.dom.settings.StudioSettings;
import com.telsaria.studio.backend.config.ProjectState.AccessModifier;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.SourceLanguage;
import com.telsaria.studio.common.Pair;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
        name = "CubaPluginProjectSettings",
        storages = {@Storage("../studio-intellij.xml")}
)
public class PluginProjectConfig implements ProjectDataImportedListener, PersistentStateComponent<ProjectState>, ProjectComponent {
    // Both names are looked up as direct children of the project base directory; the new name is
    // the file named in the @Storage annotation.
    private static final String OLD_SETTINGS_FILE_NAME = "studio-settings.xml";
    private static final String NEW_SETTINGS_FILE_NAME = "studio-intellij.xml";

    // Ids compared with each functionality item's id in the old settings file; each maps to one
    // boolean flag of ProjectState.
    public static final String ONE_TO_ONE_INDEX = "oneToOneIndex";
    public static final String NEW_FK_CONSTRAINT_NAMING = "newFkConstraintNaming";
    public static final String JOINED_INHERITANCE_DELETE_CASCADE = "joinedInheritanceDeleteCascade";

    private Project project;
    private ProjectState state;

    // Starts with a default ProjectState so getState has an object before loadState runs, and
    // subscribes this instance to the import topic so projectImported triggers the migration.
    public PluginProjectConfig(Project project) {
        this.project = project;

        state = new ProjectState();

        project.getMessageBus().connect().subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    public static PluginProjectConfig getInstance(@NotNull Project project) {
        return project.getComponent(PluginProjectConfig.class);
    }

    @Override
    public void projectImported() {
        migrateConfig();
    }

    @NotNull
    @Override
    public ProjectState getState() {
        return state;
    }

    /**
     * The source language new elements are created in; null until one is chosen, so the creation
     * dialogs offer the choice.
     */
    @Nullable
    public SourceLanguage getDefaultSourceLanguage() {
        return state.defaultSourceLanguage;
    }

    // Copies the loaded values into the existing state object instead of replacing it, so
    // references already obtained from getState see the restored values.
    @Override
    public void loadState(@NotNull ProjectState state) {
        XmlSerializerUtil.copyBean(state, this.state);
    }


    // Migrates the old settings file only if the new one does not exist yet
    private void migrateConfig() {
        // If the new file already exists, nothing is overwritten; if the old file is absent, the
        // current values stay as they are.
        VirtualFile oldSettingsFile = project.getBaseDir().findChild(OLD_SETTINGS_FILE_NAME);
        VirtualFile newSettingsFile = project.getBaseDir().findChild(NEW_SETTINGS_FILE_NAME);

        if (newSettingsFile != null && newSettingsFile.exists())
            return;
        if (oldSettingsFile == null || !oldSettingsFile.exists())
            return;

        DomManager domManager = DomManager.getDomManager(project);
        PsiFile psiFile = PsiManager.getInstance(project).findFile(oldSettingsFile);
        // A missing PSI file, or one that is not XML, ends the migration silently.
        if (!(psiFile instanceof XmlFile))
            return;

        // DOM and PSI reads run inside a read action; requireNonNull throws if the old file has no
        // StudioSettings root, and common settings are migrated before the functionality flags.
        ApplicationManager.getApplication().runReadAction(() -> {
            StudioSettings studioSettings = Objects.requireNonNull(domManager.getFileElement((XmlFile) psiFile, StudioSettings.class)).getRootElement();
            doMigrateCommonSettings(studioSettings.getSettings());
            doMigrateFunctionalitySettings(studioSettings.getFunctionalSettings());
        });
    }

    // Each flag is overwritten unconditionally, so a missing section or item sets it to false even
    // though ProjectState defaults all three to true.
    private void doMigrateFunctionalitySettings(@Nullable FunctionalitySettings functionalitySettings) {
        state.isOneToOneIndex = getFunctionalityValue(functionalitySettings, ONE_TO_ONE_INDEX);
        state.isNewFkConstraintNaming = getFunctionalityValue(functionalitySettings, NEW_FK_CONSTRAINT_NAMING);
        state.isJoinedInheritanceDeleteCascade = getFunctionalityValue(functionalitySettings, JOINED_INHERITANCE_DELETE_CASCADE);
    }

    // Returns for the first item whose id matches: true only when its state value is exactly
    // "ENABLE". Any other state, no match, or a null section gives false; for example, id
    // oneToOneIndex with state DISABLE yields false.
    private boolean getFunctionalityValue(@Nullable FunctionalitySettings functionalitySettings, String functionality) {
        if (functionalitySettings == null)
            return false;

        for (FunctionalityItem item : functionalitySettings.getFunctionalityItems()) {
            if (functionality.equals(item.getId().getValue())) {
                return "ENABLE".equals(item.getState().getValue());
            }
        }
        return false;
    }

    // Each DOM value is null when the old file omits it, so only values that are present replace
    // what is already in state.
    private void doMigrateCommonSettings(Settings settings) {
        Boolean separateUpdateDropScripts = settings.getSeparatelyDropScript().getValue();
        Boolean pluralForms = settings.getMakePluralForm().getValue();
        String scriptNameFormat = settings.getScriptNameMinuteFormat().getValue();
        Boolean repeatEntityPackageScreens = settings.getRepeatEntityPackageForScreen().getValue();
        Boolean underscoresPackageNames = settings.getSeparateEntityPackageWithUnderscore().getValue();
        Integer stringEnumsColumnLength = settings.getColumnLengthOfEnums().getValue();
        String deleteExcludeNameMask = settings.getDoNotDeleteColumnsStartedWith().getValue();
        String screensParentPackageName = settings.getSettingsDefaultPackageForScreen().getValue();
        AccessModifier accessModifier = settings.getAccessModifier().getValue();
        Boolean isHotDeploy = settings.getInstantHotDeploy().getValue();
        List<HotDeployMapping> hotDeployMappings = settings.getHotDeployMapping();

        if (separateUpdateDropScripts != null)
            state.separateUpdateDropScripts = separateUpdateDropScripts;
        if (pluralForms != null)
            state.pluralForms = pluralForms;
        if (scriptNameFormat != null)
            state.scriptNameFormat = scriptNameFormat;
        if (repeatEntityPackageScreens != null)
            state.repeatEntityPackageScreens = repeatEntityPackageScreens;
        if (underscoresPackageNames != null)
            state.underscoresPackageNames = underscoresPackageNames;
        if (stringEnumsColumnLength != null)
            state.stringEnumsColumnLength = stringEnumsColumnLength;
        if (deleteExcludeNameMask != null)
            state.deleteExcludeNameMask = deleteExcludeNameMask;
        if (screensParentPackageName != null)
            state.screensParentPackageName = screensParentPackageName;
        if (accessModifier != null)
            state.accessModifier = accessModifier;
        if (isHotDeploy != null)
            state.isHotDeploy = isHotDeploy;
        // An empty mapping list leaves the hot-deploy directories untouched; otherwise each
        // mapping's pair is rebuilt and handed to setHotDeployDirectories, which drops blank
        // entries.
        if (!hotDeployMappings.isEmpty()) {
            state.setHotDeployDirectories(
                    StreamEx.of(hotDeployMappings)
                            .map(HotDeployMapping::getValue)
                            .map(pair -> new Pair<>(pair.getFirst(), pair.getSecond()))
                            .toList()
            );
        }
    }

    // A migration step reports the version it produces and applies its changes to a given config.
    public interface ConfigMigration {
        int toVersion();

        void migrate(PluginProjectConfig config);
    }
}
