/*
 * Keeps, per project, a lookup from screen XML component tags to fully qualified component class
 * names, built from three maps: fixed entries that depend on the platform version, classes found
 * in project sources, and classes found in libraries. The two scanned maps come from searching
 * every subclass of the CUBA Component interface that declares its own String NAME field, whose
 * initializer text becomes the tag. Lookups check the fixed map first, then project classes, then
 * library classes. Project open, project import and root changes all schedule a rebuild that waits
 * for startup, the event thread and finished indexing. getInstance also rescans project sources on
 * every call.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.google.common.annotations.VisibleForTesting;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.ProjectTopics;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.DumbAwareRunnable;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.roots.impl.LibraryScopeCache;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.JavaPsiFacade;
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentLibrary extends UserDataHolderBase implements ProjectDataImportedListener, ProjectComponent, ModuleRootListener {

    public static final String CURRENCY_FIELD_FQN = "com.telsaria.cuba.gui.components.CurrencyField";

    protected static final String CHART_FQN = "com.telsaria.charts.gui.components.charts.Chart";
    protected static final String MAP_VIEWER_FQN = "com.telsaria.charts.gui.components.map.MapViewer";

    protected static final String ENTITY_LINK_FIELD_FQN = "com.telsaria.cuba.gui.components.EntityLinkField";
    protected static final String MASKED_FIELD_FQN = "com.telsaria.cuba.gui.components.MaskedField";
    protected static final String RESIZABLE_TEXT_AREA_FQN = "com.telsaria.cuba.gui.components.ResizableTextArea";
    protected static final String CHECK_BOX_FQN = "com.telsaria.cuba.gui.components.CheckBox";

    /**
     * Ends with a dot so that appending a simple name gives a full name, e.g. COMPONENT_DIR +
     * "Field" is "com.telsaria.cuba.gui.components.Field".
     */
    public static final String COMPONENT_DIR = "com.telsaria.cuba.gui.components.";

    public static final String FIELD_FQN = COMPONENT_DIR + "Field";
    public static final String DATE_FIELD_FQN = COMPONENT_DIR + "DateField";
    public static final String TIME_FIELD_FQN = COMPONENT_DIR + "TimeField";
    public static final String TEXT_FIELD_FQN = COMPONENT_DIR + "TextField";
    public static final String LOOKUP_FIELD_FQN = COMPONENT_DIR + "LookupField";
    public static final String PICKER_FIELD_FQN = COMPONENT_DIR + "PickerField";
    public static final String LOOKUP_PICKER_FIELD = COMPONENT_DIR + "LookupPickerField";

    public static final String VBOX_LAYOUT_FQN = COMPONENT_DIR + "VBoxLayout";
    public static final String BOX_LAYOUT_FQN = COMPONENT_DIR + "BoxLayout";

    public static final String TABLE_FQN = COMPONENT_DIR + "Table";
    public static final String COLUMN_FQN = COMPONENT_DIR + "Column";

    public static final String DATA_GRID_FQN = COMPONENT_DIR + "DataGrid";

    /**
     * Replaced as a whole by initHardcodeClasses; the volatile write lets readers on other threads
     * see either the old or the new complete map. It is empty until the first rebuild.
     */
    private volatile Map<String, String> hardcodeClasses = new HashMap<>();
    /**
     * Tags dropped from scan results. They are compared with the NAME initializer text after
     * quotes are stripped, so "TextArea.NAME" matches a NAME initialized with the expression
     * TextArea.NAME rather than a string literal.
     */
    private static List<String> exclusionClassNames = new ArrayList<>();
    static {
        exclusionClassNames.add("window");
        exclusionClassNames.add("chart");
        exclusionClassNames.add("window.lookup");
        exclusionClassNames.add("window.editor");
        exclusionClassNames.add("TextArea.NAME");
    }

    private final Project project;
    private final JavaPsiFacade javaPsiFacade;

    /**
     * Both scanned maps start empty and are swapped for new maps by init and
     * refreshProjectClasses.
     */
    private Map<String, String> librariesClasses = new HashMap<>();
    private Map<String, String> projectClasses = new HashMap<>();

    /**
     * Both subscriptions end in scheduleInit, so a rebuild follows a Gradle-style data import as
     * well as any change to module roots.
     */
    public ComponentLibrary(Project project) {
        this.project = project;
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);
        ProjectDataImportedListener.subscribe(project, this);
        project.getMessageBus()
                .connect()
                .subscribe(ProjectTopics.PROJECT_ROOTS, this);
    }

    public static ComponentLibrary getInstance(Project project) {
        ComponentLibrary componentLibrary = project.getComponent(ComponentLibrary.class);
        // Rescanning here makes component classes newly written in project sources resolvable
        // without waiting for a root change; library classes stay as of the last init.
        componentLibrary.refreshProjectClasses();
        return componentLibrary;
    }

    @VisibleForTesting
    public void initHardcodeClasses() {
        // A new table is filled and then swapped in, so that entries left from an earlier platform
        // version do not stay.
        Map<String, String> hardcodeClasses = new HashMap<>();

        // Before 6.5 the chart tags are not found by scanning, so they are mapped by hand; several
        // tags share the Chart class, which is why isComponent checks map values.
        if (!PlatformVersion.platform_6_5_plus(project)) {
            hardcodeClasses.put("ganttChart", CHART_FQN);
            hardcodeClasses.put("funnelChart", CHART_FQN);
            hardcodeClasses.put("xyChart", CHART_FQN);
            hardcodeClasses.put("pieChart", CHART_FQN);
            hardcodeClasses.put("gaugeChart", CHART_FQN);
            hardcodeClasses.put("serialChart", CHART_FQN);
            hardcodeClasses.put("radarChart", CHART_FQN);
            hardcodeClasses.put("mapViewer", MAP_VIEWER_FQN);
        }
        hardcodeClasses.put("textArea", "com.telsaria.cuba.gui.components.TextArea");
        hardcodeClasses.put("tab", "com.telsaria.cuba.gui.components.VBoxLayout");

        // From 7.1 on, "field" resolves to the generic Field interface regardless of what scanning
        // finds, because this map is consulted first.
        if (PlatformVersion.platform_7_1_plus(project)) {
            hardcodeClasses.put("field", FIELD_FQN);
        }
        this.hardcodeClasses = hardcodeClasses;
    }

    public void init() {

        PsiClass componentClass = javaPsiFacade.findClass("com.telsaria.cuba.gui.components.Component", GlobalSearchScope.allScope(project));
        // Without the Component class on the classpath there is nothing to scan, and the
        // previously built maps are kept unchanged.
        if (componentClass == null)
            return;

        librariesClasses = findGuiComponents(componentClass, LibraryScopeCache.getInstance(project).getLibrariesOnlyScope());
        projectClasses = findGuiComponents(componentClass, GlobalSearchScope.projectScope(project));
    }

    /**
     * Unlike init, a missing Component class here yields an empty map, so project tags disappear
     * until the class is found again.
     */
    private void refreshProjectClasses() {
        projectClasses = findGuiComponents(
                javaPsiFacade.findClass("com.telsaria.cuba.gui.components.Component", GlobalSearchScope.allScope(project)),
                GlobalSearchScope.projectScope(project));
    }

    public Collection<String> getKnownComponentTags() {
        // A tag present in several maps appears once in the result.
        HashSet<String> result = new HashSet<>();
        result.addAll(hardcodeClasses.keySet());
        result.addAll(projectClasses.keySet());
        result.addAll(librariesClasses.keySet());

        return result;
    }

    public boolean knownComponent(String componentTag) {
        return hardcodeClasses.containsKey(componentTag)
                || projectClasses.containsKey(componentTag)
                || librariesClasses.containsKey(componentTag);
    }

    @Nullable
    public String getComponentClass(String componentTag) {
        String hardcodedClass = hardcodeClasses.get(componentTag);
        // A blank or missing value falls through to the next map. For example, "textArea" always
        // returns the fixed TextArea class even if a project class declares NAME = "textArea".
        if (StringUtils.isNotBlank(hardcodedClass)) {
            return hardcodedClass;
        }
        String projectClass = projectClasses.get(componentTag);
        return StringUtils.isNotBlank(projectClass) ? projectClass : librariesClasses.get(componentTag);
    }

    public boolean isGenericComponent(String componentTag) {
        // List component tags count as generic on any platform version; every check below needs
        // 7.0 or later.
        if (CubaWindows.LIST_COMPONENT_TAGS.contains(componentTag)) {
            return true;
        }

        if (!PlatformVersion.platform_7_0_plus(project)) {
            return false;
        }

        // "field" is treated as generic from 7.0, one minor version before it gets a fixed class
        // mapping.
        if ("field".equals(componentTag)) {
            return true;
        }

        if ("calendar".equals(componentTag)
                && PlatformVersion.platform_7_2_plus(project)) {
            return true;
        }

        // For other tags the answer comes from the resolved class itself: a tag whose class is
        // declared like Foo<V> is generic, and one whose class cannot be resolved or found in the
        // index is not.
        String componentClass = getComponentClass(componentTag);
        if (componentClass == null) {
            return false;
        }

        PsiClass psiClass = javaPsiFacade.findClass(componentClass, GlobalSearchScope.allScope(project));
        if (psiClass == null) {
            return false;
        }

        return psiClass.hasTypeParameters();
    }

    public boolean isComponent(PsiClass psiClass) {
        String qualifiedName = psiClass.getQualifiedName();
        // Matching is by qualified name against the map values, so any class registered under any
        // tag counts, including a class shared by several chart tags.
        return librariesClasses.containsValue(qualifiedName)
                || hardcodeClasses.containsValue(qualifiedName)
                || projectClasses.containsValue(qualifiedName);
    }

    private Map<String, String> findGuiComponents(@Nullable PsiClass componentClass, SearchScope searchScope) {
        if (componentClass == null) {
            return Collections.emptyMap();
        }

        // Subclasses at every depth within the given scope are returned; anonymous classes are
        // left out.
        Collection<PsiClass> children = ClassInheritorsSearch.search(componentClass, searchScope, true, true, false).findAll();

        Map<String, String> classesByNames = new HashMap<>();
        for (PsiClass child : children) {
            // Only a NAME declared in the class itself counts; a subclass that inherits NAME from
            // its parent adds no tag of its own.
            PsiField name = child.findFieldByName("NAME", false);
            if (name != null && name.getType().equalsToText("java.lang.String")) {
                PsiExpression initializer = name.getInitializer();
                if (initializer == null)
                    continue;

                // For a literal such as "dateField" the quotes are stripped to give dateField.
                // When two classes declare the same tag, the later one in search order overwrites
                // the earlier.
                String componentTag = StringUtils.strip(initializer.getText(), "\"");
                if (StringUtils.isNotBlank(componentTag) && !exclusionClassNames.contains(componentTag)) {
                    classesByNames.put(componentTag, child.getQualifiedName());
                }
            }
        }

        return classesByNames;
    }

    @Contract("null -> false")
    public boolean isTable(@Nullable PsiClass psiClass) {
        if (psiClass == null)
            return false;

        PsiClass tableClass = getTableClass();
        // True for Table itself and for any class that extends it at any depth; the class is
        // looked up again on every call.
        return (tableClass != null && psiClass.isInheritor(tableClass, true))
                || psiClass.isEquivalentTo(tableClass);
    }

    @Contract("null -> false")
    public boolean isDataGrid(@Nullable PsiClass psiClass) {
        if (psiClass == null)
            return false;

        PsiClass dataGridClass = getDataGridClass();
        // Same test as isTable, against DataGrid.
        return (dataGridClass != null && psiClass.isInheritor(dataGridClass, true))
                || psiClass.isEquivalentTo(dataGridClass);
    }

    @Nullable
    public PsiClass getTableClass() {
        return javaPsiFacade.findClass(TABLE_FQN, GlobalSearchScope.allScope(project));
    }

    @Nullable
    public PsiClass getDataGridClass() {
        return javaPsiFacade.findClass(DATA_GRID_FQN, GlobalSearchScope.allScope(project));
    }

    @Override
    public void projectImported() {
        scheduleInit();
    }

    @Override
    public void projectOpened() {
        scheduleInit();
    }

    @Override
    public void rootsChanged(@NotNull ModuleRootEvent event) {
        scheduleInit();
    }

    /**
     * Runs in three stages: after project startup, then on the event thread unless the project has
     * been closed or disposed by then, then once indexing is finished, because the inheritor
     * search and findClass need indexes. Non-CUBA projects keep empty scanned maps, and init runs
     * before the fixed entries are rebuilt for the current platform version.
     */
    private void scheduleInit() {
        StartupManager.getInstance(project).runWhenProjectIsInitialized(
                (DumbAwareRunnable) () -> ApplicationManager.getApplication().invokeLater(
                        () -> DumbService.getInstance(project).runWhenSmart(
                                () -> {
                                    if (CubaConstants.isCubaProject(project)) {
                                        init();
                                        initHardcodeClasses();
                                    }
                                }
                        ), (Condition<Object>) o -> !project.isOpen() || project.isDisposed())
        );
    }
}
