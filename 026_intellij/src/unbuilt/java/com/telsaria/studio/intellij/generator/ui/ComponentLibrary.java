/*
 * Maps screen XML tags to the fully qualified names of GUI component classes for one project, and
 * answers lookups about those tags and classes. Three tag maps are kept: a fixed table chosen by
 * platform version checks, and two built by searching the libraries and the project for inheritors
 * of the base Component class, taking each tag from a StudioComponent annotation or from a String
 * NAME constant. Project import, project open and root changes all go through scheduleInit, which
 * rebuilds the maps once the project is initialized and indexing has finished. Tag lookups check
 * the fixed table first, then project classes, then library classes.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.google.common.annotations.VisibleForTesting;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentsHelper;
import com.intellij.ProjectTopics;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.DumbAwareRunnable;
import com.intellij.openapi.project.DumbService;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.roots.impl.LibraryScopeCache;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentLibrary extends UserDataHolderBase implements ProjectDataImportedListener, ProjectComponent, ModuleRootListener {
    public static final String CURRENCY_FIELD_FQN = "com.telsaria.cuba.gui.components.CurrencyField";

    protected static final String MAP_VIEWER_FQN = "com.telsaria.charts.gui.components.map.MapViewer";
    protected static final String ENTITY_LINK_FIELD_FQN = "com.telsaria.cuba.gui.components.EntityLinkField";
    protected static final String MASKED_FIELD_FQN = "com.telsaria.cuba.gui.components.MaskedField";
    protected static final String RESIZABLE_TEXT_AREA_FQN = "com.telsaria.cuba.gui.components.ResizableTextArea";
    protected static final String CHECK_BOX_FQN = "com.telsaria.cuba.gui.components.CheckBox";

    public static final String COMPONENT_DIR = "com.telsaria.cuba.gui.components.";

    public static final String FIELD_FQN = "com.telsaria.cuba.gui.components.Field";
    public static final String DATE_FIELD_FQN = "com.telsaria.cuba.gui.components.DateField";
    public static final String TIME_FIELD_FQN = "com.telsaria.cuba.gui.components.TimeField";
    public static final String TEXT_FIELD_FQN = "com.telsaria.cuba.gui.components.TextField";
    public static final String LOOKUP_FIELD_FQN = "com.telsaria.cuba.gui.components.LookupField";
    public static final String PICKER_FIELD_FQN = "com.telsaria.cuba.gui.components.PickerField";
    public static final String LOOKUP_PICKER_FIELD = "com.telsaria.cuba.gui.components.LookupPickerField";

    public static final String VBOX_LAYOUT_FQN = "com.telsaria.cuba.gui.components.VBoxLayout";
    public static final String BOX_LAYOUT_FQN = "com.telsaria.cuba.gui.components.BoxLayout";

    public static final String TABLE_FQN = "com.telsaria.cuba.gui.components.Table";
    public static final String COLUMN_FQN = "com.telsaria.cuba.gui.components.Column";
    public static final String DATA_GRID_FQN = "com.telsaria.cuba.gui.components.DataGrid";

    /**
     * Starts empty, so no hardcoded tag is known before the first scheduled init;
     * initHardcodeClasses fills a local map and assigns it here in one step, so readers see either
     * the old map or the complete new one.
     */
    private volatile Map<String, String> hardcodeClasses = new HashMap<>();

    private final Project project;

    private final JavaPsiFacade javaPsiFacade;
    private Map<String, String> librariesClasses = new HashMap<>();
    private Map<String, String> projectClasses = new HashMap<>();
    /**
     * Qualified names of classes whose tag came from the StudioComponent annotation; cleared only
     * in init and filled by both scans in findGuiComponents.
     */
    private Set<String> uiMetadataClasses = new HashSet<>();
    /**
     * NAME values never turned into tags. The tag is the initializer's source text, so a NAME that
     * refers to another constant yields text like "TextArea.NAME", which is why that text is
     * listed here.
     */
    private static List<String> exclusionClassNames = new ArrayList<>();

    static {
        exclusionClassNames.add("window");
        exclusionClassNames.add("chart");
        exclusionClassNames.add("window.lookup");
        exclusionClassNames.add("window.editor");
        exclusionClassNames.add("TextArea.NAME");
    }


    public ComponentLibrary(Project project) {
        this.project = project;
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);

        // Both subscriptions lead to scheduleInit, through projectImported and rootsChanged.
        ProjectDataImportedListener.subscribe(project, this);
        project.getMessageBus().connect().subscribe(ProjectTopics.PROJECT_ROOTS, this);
    }

    public static ComponentLibrary getInstance(Project project) {
        // Every call rescans the project scope, so project-defined components added since the last
        // full init are found; the library and hardcoded maps keep their contents until the next
        // scheduled init.
        ComponentLibrary returnValue = project.getComponent(ComponentLibrary.class);
        returnValue.refreshProjectClasses();
        return returnValue;
    }

    @VisibleForTesting
    public void initHardcodeClasses() {
        Map<String, String> hardcodeClasses = new HashMap<>();

        // Chart tags are added only when platform_6_5_plus is false; "textArea" and "tab" are
        // always added, and "field" only when platform_7_1_plus is true. For example, "tab"
        // resolves to VBoxLayout.
        if (!PlatformVersion.platform_6_5_plus(project)) {
            hardcodeClasses.put("chart:ganttChart", "com.telsaria.charts.gui.components.charts.Chart");
            hardcodeClasses.put("chart:funnelChart", "com.telsaria.charts.gui.components.charts.Chart");
            hardcodeClasses.put("chart:xyChart", "com.telsaria.charts.gui.components.charts.Chart");
            hardcodeClasses.put("chart:pieChart", "com.telsaria.charts.gui.components.charts.Chart");
            hardcodeClasses.put("chart:gaugeChart", "com.telsaria.charts.gui.components.charts.Chart");
            hardcodeClasses.put("chart:serialChart", "com.telsaria.charts.gui.components.charts.Chart");
            hardcodeClasses.put("chart:radarChart", "com.telsaria.charts.gui.components.charts.Chart");
            hardcodeClasses.put("chart:mapViewer", MAP_VIEWER_FQN);
        }

        hardcodeClasses.put("textArea", "com.telsaria.cuba.gui.components.TextArea");
        hardcodeClasses.put("tab", "com.telsaria.cuba.gui.components.VBoxLayout");

        if (PlatformVersion.platform_7_1_plus(project)) {
            hardcodeClasses.put("field", FIELD_FQN);
        }
        this.hardcodeClasses = hardcodeClasses;
    }

    public void init() {
        // When the base Component class cannot be resolved in any scope, the method returns and
        // leaves the library and project maps as they were.
        PsiClass pc = javaPsiFacade.findClass("com.telsaria.cuba.gui.components.Component", GlobalSearchScope.allScope(project));
        if (pc == null) {
            return;
        }

        LibraryScopeCache instance = LibraryScopeCache.getInstance(project);

        // Cleared first because findGuiComponents only adds to this set; the library scan runs
        // before the project scan and both fill it.
        uiMetadataClasses.clear();
        librariesClasses = findGuiComponents(pc, instance.getLibrariesOnlyScope());
        projectClasses = findGuiComponents(pc, GlobalSearchScope.projectScope(project));

    }

    private void refreshProjectClasses() {
        // The base class may be null here; findGuiComponents then returns an empty map, which
        // replaces the project map.
        projectClasses = findGuiComponents(javaPsiFacade.findClass("com.telsaria.cuba.gui.components.Component",
                GlobalSearchScope.allScope(project)), GlobalSearchScope.projectScope(project));
    }

    public Collection<String> getKnownComponentTags() {
        // The union of all three maps, so a tag that appears in more than one map is listed once.
        HashSet<String> componentsTags = new HashSet<>();
        componentsTags.addAll(hardcodeClasses.keySet());
        componentsTags.addAll(projectClasses.keySet());
        componentsTags.addAll(librariesClasses.keySet());
        return componentsTags;
    }

    public boolean knownComponent(String tag) {
        return hardcodeClasses.containsKey(tag) || projectClasses.containsKey(tag) || librariesClasses.containsKey(tag);
    }

    @Nullable
    public String getComponentClass(String tag) {
        // Precedence is hardcoded, then project, then library; "textArea" always resolves to the
        // hardcoded TextArea, even when a scan also found that tag.
        String hardcodedClass = hardcodeClasses.get(tag);
        // A blank mapping is treated as absent and falls through to the next map.
        if (StringUtils.isNotBlank(hardcodedClass)) {
            return hardcodedClass;
        }
        String projectClass = projectClasses.get(tag);
        if (StringUtils.isNotBlank(projectClass)) {
            return projectClass;
        }
        return librariesClasses.get(tag);
    }

    public boolean isGenericComponent(String tag) {
        // Checks run in order: list tags are always generic, and before platform_7_0_plus nothing
        // else is. After that, "field" is generic, "calendar" is generic when platform_7_2_plus is
        // true, and any other tag is generic only if its resolved class declares type parameters.
        if (CubaWindows.LIST_COMPONENT_TAGS.contains(tag)) {
            return true;
        }

        if (!PlatformVersion.platform_7_0_plus(project)) {
            return false;
        }

        if ("field".equals(tag)) {
            return true;
        }

        if ("calendar".equals(tag) && PlatformVersion.platform_7_2_plus(project)) {
            return true;
        }

        String componentClass = getComponentClass(tag);
        if (componentClass == null) {
            return false;
        }

        PsiClass pc = javaPsiFacade.findClass(componentClass, GlobalSearchScope.allScope(project));
        if (pc == null) {
            return false;
        }

        return pc.hasTypeParameters();
    }

    /**
     * @param pc class
     * @return whether the class is one of the known components
     */
    public boolean isComponent(PsiClass pc) {
        // Matches by value, not by tag; any class whose qualified name appears in one of the three
        // maps counts, whatever tag it is registered under.
        String qualifiedName = pc.getQualifiedName();
        return librariesClasses.containsValue(qualifiedName)
                || hardcodeClasses.containsValue(qualifiedName)
                || projectClasses.containsValue(qualifiedName);
    }

    public boolean isUIMetadataComponent(String className) {
        // True only for a class found by a scan that also took its tag from the StudioComponent
        // annotation; hardcoded classes never qualify.
        return (librariesClasses.containsValue(className) || projectClasses.containsValue(className))
                && uiMetadataClasses.contains(className);
    }

    private Map<String, String> findGuiComponents(@Nullable PsiClass pc, SearchScope scope) {
        if (pc == null) {
            return Collections.emptyMap();
        }

        // Finds every inheritor of the base class within the given scope, at any depth, leaving
        // out anonymous classes.
        Collection uiComponents = ClassInheritorsSearch.search(pc, scope, true, true, false).findAll();
        Map<String, String> componentsMap = new HashMap<>();
        for (Object obj : uiComponents) {
            PsiClass psiClass = (PsiClass) obj;
            String componentFQN = psiClass.getQualifiedName();
            if (componentFQN == null) {
                continue;
            }

            // The annotation takes priority: when it is present, the tag comes from
            // StudioComponentsHelper and the NAME field is not examined.
            PsiAnnotation uiComponentAnnotation = AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.gui.meta.StudioComponent");
            if (uiComponentAnnotation != null) {
                String componentTag = StudioComponentsHelper.getComponentXmlName(uiComponentAnnotation, componentFQN);
                componentsMap.put(componentTag, componentFQN);
                uiMetadataClasses.add(componentFQN);
                continue;
            }

            // Looks only at a NAME field declared in this class itself, because the false argument
            // skips inherited fields; it must be typed String.
            PsiField psiFiled = psiClass.findFieldByName("NAME", false);
            boolean isNameField = psiFiled != null && psiFiled.getType().equalsToText("java.lang.String");
            if (!isNameField) {
                continue;
            }

            PsiExpression initializer = psiFiled.getInitializer();
            if (initializer == null) {
                continue;
            }

            // The quotes are stripped from the literal text, so NAME = "pieChart" gives the tag
            // pieChart.
            String componentTag = org.apache.commons.lang.StringUtils.strip(initializer.getText(), "\"");
            if (StringUtils.isNotBlank(componentTag) && !exclusionClassNames.contains(componentTag)) {
                // Tags from chart packages get a "chart:" prefix and map add-on tags get "maps:".
                // For example, pieChart in com.telsaria.charts becomes chart:pieChart, matching
                // the form of the hardcoded chart tags.
                if (componentFQN.startsWith("com.telsaria.charts")) {
                    componentTag = "chart:" + componentTag;
                } else if (componentFQN.startsWith("com.telsaria.addon.maps")) {
                    componentTag = "maps:" + componentTag;
                }

                // If two classes produce the same tag, the one found later in the search results
                // replaces the earlier one.
                componentsMap.put(componentTag, componentFQN);
            }

            // Reached by every class that has a String NAME field with an initializer, even when
            // its tag was blank or excluded, so it is dropped from uiMetadataClasses.
            uiMetadataClasses.remove(componentFQN);
        }
        return componentsMap;
    }

    @Contract("null -> false")
    public boolean isTable(@Nullable PsiClass psiClass) {
        if (psiClass == null) {
            return false;
        }
        // Matches the Table class itself or any class that inherits from it at any depth; the
        // Table class is looked up again on each call.
        PsiClass tableClass = getTableClass();
        return tableClass != null && psiClass.isInheritor(tableClass, true) || psiClass.isEquivalentTo(tableClass);
    }

    @Contract("null -> false")
    public boolean isDataGrid(@Nullable PsiClass psiClass) {
        if (psiClass == null) {
            return false;
        }
        // Same check as isTable, with the DataGrid class in place of Table.
        PsiClass tableClass = getDataGridClass();
        return tableClass != null && psiClass.isInheritor(tableClass, true) || psiClass.isEquivalentTo(tableClass);
    }

    @Nullable
    public PsiClass getTableClass() {
        return javaPsiFacade.findClass(TABLE_FQN, GlobalSearchScope.allScope(project));
    }

    @Nullable
    public PsiClass getDataGridClass() {
        return javaPsiFacade.findClass(DATA_GRID_FQN, GlobalSearchScope.allScope(project));
    }

    /**
     * Refresh cache after project import.
     */
    @Override
    public void projectImported() {
        // Import can change the classpath, so the maps are rebuilt.
        scheduleInit();
    }

    /**
     * Refresh cache when project is opened.
     */
    public void projectOpened() {
        scheduleInit();
    }

    @Override
    public void rootsChanged(@NotNull ModuleRootEvent event) {
        // Any change to module roots or dependencies can add or remove component classes, so the
        // whole cache is rebuilt.
        scheduleInit();
    }

    private void scheduleInit() {
        // Runs after project initialization, and then on the event thread. The Condition given to
        // invokeLater drops the posted task if the project has been closed or disposed by the time
        // it would run.
        StartupManager.getInstance(project).runWhenProjectIsInitialized(
                (DumbAwareRunnable) () -> ApplicationManager.getApplication().invokeLater(() -> {
                    // 1.4.32's DumbService has no runWhenSmart: while indexing, a pooled thread waits
                    // for smart mode and hands the scan back to the event thread.
                    Runnable whenSmart = () -> {
                        // Both rebuilds are skipped for projects that isCubaProject rejects,
                        // leaving the maps as they were; init runs before initHardcodeClasses,
                        // which still runs when init returns early.
                        if (CubaConstants.isCubaProject(project)) {
                            init();
                            initHardcodeClasses();
                        }
                    };
                    DumbService dumbService = DumbService.getInstance(project);
                    if (dumbService.isDumb()) {
                        AppExecutorUtil.getAppExecutorService().execute(() -> {
                            dumbService.waitForSmartMode();
                            ApplicationManager.getApplication().invokeLater(whenSmart);
                        });
                    } else {
                        whenSmart.run();
                    }
                }, (Condition) o -> !project.isOpen() || project.isDisposed())
        );
    }
}
