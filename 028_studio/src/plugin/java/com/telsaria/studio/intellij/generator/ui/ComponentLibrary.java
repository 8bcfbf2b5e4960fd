/*
 * Maps layout XML tag names to fully qualified component class names from three sources: a fixed
 * table that depends on the platform version, inheritors of the root Component class found in
 * libraries, and those found in project sources. Lookups check the fixed table first, then project
 * classes, then library classes. The maps are filled by init and initHardcodeClasses, which run
 * through scheduleInit after project open, import or a roots change, once the project is
 * initialized and indexing has finished, and only for CUBA projects. getInstance also rescans
 * project classes on every call.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.google.common.annotations.VisibleForTesting;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaDumbService;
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

    private static final String COMPONENT_DIR = "com.telsaria.cuba.gui.components.";

    protected static final String CHART_FQN = "com.telsaria.charts.gui.components.charts.Chart";
    protected static final String MAP_VIEWER_FQN = "com.telsaria.charts.gui.components.map.MapViewer";
    protected static final String ENTITY_LINK_FIELD_FQN = "com.telsaria.cuba.gui.components.EntityLinkField";
    protected static final String MASKED_FIELD_FQN = "com.telsaria.cuba.gui.components.MaskedField";
    protected static final String RESIZABLE_TEXT_AREA_FQN = "com.telsaria.cuba.gui.components.ResizableTextArea";
    protected static final String CHECK_BOX_FQN = "com.telsaria.cuba.gui.components.CheckBox";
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
     * The whole map is swapped in by initHardcodeClasses rather than edited in place, so with
     * volatile a reader sees either the old or the new complete table.
     */
    private volatile Map<String, String> hardcodeClasses = new HashMap<>(); //tag name -> component class
    /**
     * Tag texts skipped by findGuiComponents; the text is the NAME initializer's source, so
     * "TextArea.NAME" excludes a class whose NAME is initialized from that expression rather than
     * from a literal.
     */
    private static List<String> exclusionClassNames = new ArrayList<>(); //tag name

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
     * Replaced wholesale by init; reads are not synchronized.
     */
    private Map<String, String> librariesClasses = new HashMap<>(); //tag name -> component class

    /**
     * Replaced wholesale by init and by refreshProjectClasses on each getInstance call.
     */
    private Map<String, String> projectClasses = new HashMap<>(); //tag name -> component class

    public ComponentLibrary(Project project, JavaPsiFacade javaPsiFacade) {
        this.project = project;
        this.javaPsiFacade = javaPsiFacade;

        // Both subscriptions route project import and module root changes to scheduleInit, so the
        // maps are rebuilt after either event.
        ProjectDataImportedListener.subscribe(project, this);
        project.getMessageBus().connect().subscribe(ProjectTopics.PROJECT_ROOTS, this);
    }

    public static ComponentLibrary getInstance(Project project) {
        ComponentLibrary library = project.getComponent(ComponentLibrary.class);
        // Each call runs an inheritor search over project sources, so callers get current project
        // components without waiting for a roots change, at the cost of a search per call.
        library.refreshProjectClasses();
        return library;
    }

    @VisibleForTesting
    public void initHardcodeClasses() {
        // Filled in a local map and assigned at the end, so readers never see a partly built
        // table.
        Map<String, String> hardcodeClasses = new HashMap<>();
        // Chart and map viewer tags are mapped by hand only before platform 6.5; from 6.5 on they
        // come only from the scanned classes, if present.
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

        // "field" is mapped by hand only from platform 7.1.
        if (PlatformVersion.platform_7_1_plus(project)) {
            hardcodeClasses.put("field", "com.telsaria.cuba.gui.components.Field");
        }
        this.hardcodeClasses = hardcodeClasses;
    }

    public void init() {
        PsiClass root = javaPsiFacade.findClass("com.telsaria.cuba.gui.components.Component", GlobalSearchScope.allScope(project));
        // When the root Component class cannot be resolved, both scanned maps keep their previous
        // contents.
        if (root == null) {
            return;
        }

        // Libraries and project sources are searched separately so that getComponentClass can let
        // a project class override a library class with the same tag.
        SearchScope librarySearchScope = LibraryScopeCache.getInstance(project).getLibrariesOnlyScope();
        librariesClasses = findGuiComponents(root, librarySearchScope);

        projectClasses = findGuiComponents(root, GlobalSearchScope.projectScope(project));
    }

    private void refreshProjectClasses() {
        // Unlike init this does not stop on a null root; findGuiComponents then returns an empty
        // map, which clears projectClasses.
        PsiClass root = javaPsiFacade.findClass("com.telsaria.cuba.gui.components.Component", GlobalSearchScope.allScope(project));

        SearchScope projectSearchScope = GlobalSearchScope.projectScope(project);
        projectClasses = findGuiComponents(root, projectSearchScope);
    }

    public Collection<String> getKnownComponentTags() {
        // Tags found in several sources appear once in the returned set.
        HashSet<String> components = new HashSet<>();
        components.addAll(hardcodeClasses.keySet());
        components.addAll(projectClasses.keySet());
        components.addAll(librariesClasses.keySet());
        return components;
    }

    public boolean knownComponent(String tagName) {
        return hardcodeClasses.containsKey(tagName)
                || projectClasses.containsKey(tagName)
                || librariesClasses.containsKey(tagName);
    }

    @Nullable
    public String getComponentClass(String tagName) {
        String hardcodeClass = hardcodeClasses.get(tagName);
        // A null or blank value, such as a qualified name missing for a scanned class, falls
        // through to the next source.
        if (StringUtils.isNotBlank(hardcodeClass)) {
            return hardcodeClass;
        }

        String projectClass = projectClasses.get(tagName);
        if (StringUtils.isNotBlank(projectClass)) { // project class overrides library class
            return projectClass;
        }

        return librariesClasses.get(tagName);
    }

    /**
     * List-component tags are generic on every version; otherwise nothing is generic before
     * platform 7.0, "field" always is from 7.0, and any other tag is generic only if its resolved
     * class declares type parameters.
     */
    public boolean isGenericComponent(String tagName) {
        if (CubaWindows.LIST_COMPONENT_TAGS.contains(tagName)) {
            return true;
        }

        if (!PlatformVersion.platform_7_0_plus(project)) {
            return false;
        }

        if ("field".equals(tagName)) {
            return true;
        }

        String componentClass = getComponentClass(tagName);
        if (componentClass == null) {
            return false;
        }

        // An unresolvable class name counts as not generic.
        PsiClass psiClass = javaPsiFacade.findClass(componentClass, GlobalSearchScope.allScope(project));
        if (psiClass == null) {
            return false;
        }

        return psiClass.hasTypeParameters();
    }

    public boolean isComponent(PsiClass psiClass) {
        // Matches the qualified name against the values of all three maps, so any class mapped
        // under some tag counts as a component.
        String fqn = psiClass.getQualifiedName();
        return librariesClasses.containsValue(fqn)
                || hardcodeClasses.containsValue(fqn)
                || projectClasses.containsValue(fqn);
    }

    /*
       Find all inheritors of the given root class which declare a String field NAME;
       the field's initializer gives the tag name
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> findGuiComponents(@Nullable PsiClass root, SearchScope searchScope) {
        if (root == null) {
            return Collections.emptyMap();
        }
        // Deep search over the given scope, anonymous classes excluded.
        Collection<PsiClass> inheritors = ClassInheritorsSearch.search(root, searchScope, true, true, false).findAll();
        Map<String, String> components = new HashMap<>();
        for (PsiClass psiClass : inheritors) {
            // Only a NAME declared in the class itself counts, not one inherited, so a subclass
            // that does not redeclare NAME is not mapped under its parent's tag.
            PsiField field = psiClass.findFieldByName("NAME", false);
            // The field type must be exactly java.lang.String; other types are skipped.
            if (field == null || !field.getType().equalsToText("java.lang.String")) {
                continue;
            }

            PsiExpression initializer = field.getInitializer();
            if (initializer == null) {
                continue;
            }

            // The initializer is taken as source text, so a literal like "textField" becomes
            // textField once quotes are stripped, while a reference like TextArea.NAME is kept as
            // written.
            String text = initializer.getText();
            text = StringUtils.strip(text, "\""); // remove redundant quotes
            if (StringUtils.isNotBlank(text) && !exclusionClassNames.contains(text)) {
                // If two classes declare the same tag, the one visited later replaces the earlier
                // entry.
                components.put(text, psiClass.getQualifiedName());
            }
        }
        return components;
    }

    @Contract("null -> false")
    public boolean isTable(@Nullable PsiClass psiClass) {
        if (psiClass == null) {
            return false;
        }

        PsiClass tableClass = getTableClass();
        // Because && binds tighter than ||, this is true when the class inherits from Table,
        // checked deep, or is Table itself.
        return tableClass != null && psiClass.isInheritor(tableClass, true) || psiClass.isEquivalentTo(tableClass);
    }

    @Contract("null -> false")
    public boolean isDataGrid(@Nullable PsiClass psiClass) {
        if (psiClass == null) {
            return false;
        }

        PsiClass dataGridClass = getDataGridClass();
        // Same test as isTable, against DataGrid.
        return dataGridClass != null && psiClass.isInheritor(dataGridClass, true) || psiClass.isEquivalentTo(dataGridClass);
    }

    @Nullable
    public PsiClass getTableClass() {
        // Resolved on every call rather than cached; null when the class is not on the project's
        // classpath.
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

    public void projectOpened() {
        scheduleInit();
    }

    public void rootsChanged(@NotNull ModuleRootEvent event) {
        scheduleInit();
    }

    private void scheduleInit() {
        // Waits until project startup is done; the runnable is dumb-aware, so it is not held back
        // by indexing at this point.
        StartupManager.getInstance(project).runWhenProjectIsInitialized((DumbAwareRunnable) () -> {
            ApplicationManager.getApplication().invokeLater(() -> {
                // 1.4.32's DumbService has no runWhenSmart: while indexing, a pooled thread waits for
                // smart mode and hands the init back to the event thread.
                Runnable whenSmart = () -> {
                    // Non-CUBA projects keep the previous maps, which start empty; init runs
                    // before initHardcodeClasses, and both only once smart mode is reached.
                    if (CubaConstants.isCubaProject(project)) {
                        init();
                        initHardcodeClasses();
                    }
                };
                DumbService dumbService = DumbService.getInstance(project);
                if (dumbService.isDumb()) {
                    CubaDumbService.smartInvokeLater(project, whenSmart);
                } else {
                    whenSmart.run();
                }
            }, (Condition) o -> !project.isOpen() || project.isDisposed());
        });
    }
}
