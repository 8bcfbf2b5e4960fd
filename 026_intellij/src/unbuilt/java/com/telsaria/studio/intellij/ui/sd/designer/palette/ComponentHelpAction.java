/*
 * Opens the documentation page for a palette item or designer component in the browser, with
 * Shift+F1 as its shortcut. On each invocation a supplier yields a ComponentClassInfo, and
 * actionPerformed picks the URL source by priority. A PSI class goes through
 * StudioComponentsHelper, then an explicit documentation URL has its version processed. Failing
 * both, a runtime Class is mapped to a page name in the manual or charts chapter, plus an optional
 * section anchor. The ComponentClassInfo factories fill only the fields that one of these paths
 * reads.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentsHelper;
import com.telsaria.studio.ui.sd.layout.gui.HasClassName;
import com.telsaria.studio.ui.sd.layout.gui.impl.FlowBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalGroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.JsComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns;
import com.telsaria.studio.ui.sd.layout.gui.impl.VBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.WindowActionsFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.AbstractChartComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.MapViewer;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.HasDocumentationURL;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.FoldersPane;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.FtsField;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.LogoutButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.Menu;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.NewWindowButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.TimeZoneIndicator;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.UserIndicator;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.WorkArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Facets;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Collection;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Instance;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueCollection;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.KeyValueInstance;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.AbstractDatasourceComponent;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.vaadin.ui.Component;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.KeyStroke;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentHelpAction extends AnAction {

    private Project project;
    /**
     * Can be replaced through setClassSupplier. It is called anew on every invocation, so the
     * target is whatever is current when the action fires.
     */
    private Supplier<ComponentClassInfo> classSupplier;

    public ComponentHelpAction(Project project, Supplier<ComponentClassInfo> classSupplier) {
        super("CUBA Documentation");
        this.project = project;
        this.classSupplier = classSupplier;
        setShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_DOWN_MASK)));
    }

    public void setClassSupplier(Supplier<ComponentClassInfo> classSupplier) {
        this.classSupplier = classSupplier;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // The supplier must not return null. The factories return EMPTY instead, which falls
        // through to the final else and opens nothing.
        ComponentClassInfo classInfo = classSupplier.get();
        final String url;
        // A PSI class takes top priority. If no URL resolves for it, the action stops there
        // without trying the other fields.
        if (classInfo.psiClass != null) {
            url = StudioComponentsHelper.getDocumentationURL(classInfo.psiClass, project);
            if (url == null)
                return;
        } else if (classInfo.documentationURL != null) {
            // A URL supplied by the component is combined with its qualified class name through
            // processVersion before it is opened.
            url = StudioComponentsHelper.processVersion(classInfo.documentationURL, classInfo.classQualifiedName, project);
        } else if (classInfo.componentClass != null) {
            Class componentClass = classInfo.componentClass;
            String classSimpleName = componentClass.getSimpleName();
            // getSimpleName is empty for anonymous classes, so such components open no page.
            if (StringUtil.isEmpty(classSimpleName))
                return;

            final String component;

            // The chapter picks the base documentation URL and the component name picks the page.
            // Only chart components, MapViewer and PivotTable switch to the charts chapter.
            String chapter = "manual";
            // Branches are tested in order and the first assignable type wins. A class matching
            // several checked types therefore gets the earliest page, and reordering the branches
            // changes the result.
            if (AbstractChartComponent.class.isAssignableFrom(componentClass) || MapViewer.class.isAssignableFrom(componentClass)) {
                chapter = "charts";
                if (MapViewer.class.isAssignableFrom(componentClass)) {
                    // MapViewer keeps its camel case, only decapitalized: MapViewer gives
                    // mapViewer.
                    component = StringUtil.decapitalize(classSimpleName);
                } else {
                    // The lookahead split starts a new piece at each upper-case letter. PieChart
                    // becomes [Pie, Chart] and then pie_chart. Consecutive capitals each form a
                    // piece, so XYChart gives x_y_chart.
                    component = StreamEx.of(classSimpleName.split("(?=\\p{Upper})")) //split by upper case
                            .map(String::toLowerCase) //to lower case
                            .joining("_"); //set '_' delimiter
                }
            } else if (PivotTable.class.isAssignableFrom(componentClass)) {
                chapter = "charts";
                // PivotTable gets a fixed page name in the charts chapter instead of a derived
                // one.
                component = "pivotTable";
            } else if (GroupBox.class.isAssignableFrom(componentClass)
                    || HorizontalGroupBox.class.isAssignableFrom(componentClass)) {
                // Horizontal and vertical variants share one page here and in the scroll-box and
                // split-panel branches below.
                component = "gui_GroupBoxLayout";
            } else if (HorizontalScrollBox.class.isAssignableFrom(componentClass) ||
                    VerticalScrollBox.class.isAssignableFrom(componentClass)) {
                component = "gui_ScrollBoxLayout";
            } else if (HorizontalSplitPanel.class.isAssignableFrom(componentClass) ||
                    VerticalSplitPanel.class.isAssignableFrom(componentClass)) {
                component = "gui_SplitPanel";
            } else if (HBox.class.isAssignableFrom(componentClass) ||
                    VBox.class.isAssignableFrom(componentClass) ||
                    FlowBox.class.isAssignableFrom(componentClass)) {
                // All three box types share one page, and the anchor chain below adds the section
                // for each type.
                component = "gui_BoxLayout";
            } else if (IFrame.class.isAssignableFrom(componentClass)) {
                component = "gui_Frame";
            } else if (Fragment.class.isAssignableFrom(componentClass)) {
                component = "using_screen_fragments";
            } else if (Tab.class.isAssignableFrom(componentClass)) {
                component = "gui_TabSheet";
            } else if (HtmlBox.class.isAssignableFrom(componentClass)) {
                component = "gui_HtmlBoxLayout";
            } else if (WindowActionsFrame.class.isAssignableFrom(componentClass)) {
                component = "screen_edit";
            } else if (JsComponent.class.isAssignableFrom(componentClass)) {
                component = "jsComponent";
            } else if (AbstractDatasourceComponent.class.isAssignableFrom(componentClass)) {
                component = "datasources";
            } else if (FormColumn.class.isAssignableFrom(componentClass)) {
                component = "gui_Form";
            } else if (RootWindow.class.isAssignableFrom(componentClass) ||
                    DialogMode.class.isAssignableFrom(componentClass)) {
                // The page depends on the project's platform version: screen_descriptors from 7.0
                // on, screen_xml before.
                component = PlatformVersion.platform_7_0_plus(project) ? "screen_descriptors" : "screen_xml";
            } else if (Collection.class.isAssignableFrom(componentClass)) {
                component = "gui_collection_container";
            } else if (Instance.class.isAssignableFrom(componentClass)) {
                component = "gui_instance_container";
            } else if (KeyValueCollection.class.isAssignableFrom(componentClass) ||
                    KeyValueInstance.class.isAssignableFrom(componentClass)) {
                component = "gui_keyvalue_containers";
            } else if (Data.class.isAssignableFrom(componentClass)) {
                // If Data is also assignable to AbstractData, testing it first is what gives it
                // its own page. The same holds for the container branches above.
                component = "gui_data";
            } else if (AbstractData.class.isAssignableFrom(componentClass)) {
                component = "gui_data_containers";
            } else if (Stream.of(
                    FtsField.class,
                    Menu.class,
                    UserIndicator.class,
                    TimeZoneIndicator.class,
                    NewWindowButton.class,
                    LogoutButton.class,
                    FoldersPane.class,
                    WorkArea.class)
                    .anyMatch(c -> c.isAssignableFrom(componentClass))) {
                // Any of the listed main-window elements maps to one shared page.
                component = "main_window_layout";
            } else if (Layout.class.isAssignableFrom(componentClass) ||
                    Facets.class.isAssignableFrom(componentClass)) {
                // The name is decapitalized, so a class named Layout gives gui_layout.
                component = "gui_" + StringUtil.decapitalize(classSimpleName);
            } else if (TableColumns.class.isAssignableFrom(componentClass)
                    || TableColumn.class.isAssignableFrom(componentClass)) {
                // Both the column list and a single column lead to the table page; the anchor
                // chain below points at its columns section.
                component = "gui_Table";
            } else if (GridRow.class.isAssignableFrom(componentClass)) {
                component = "gui_GridLayout";
            } else if (Actions.class.isAssignableFrom(componentClass)) {
                component = "gui_Action";
            } else {
                // The fallback keeps the simple name unchanged, so Button gives gui_Button.html.
                component = "gui_" + classSimpleName;
            }

            // For example, HBox gives gui_BoxLayout.html#gui_BoxLayout_hbox. Types not listed
            // below get no anchor. This is a separate chain, so a class matching several listed
            // types gets only the first anchor.
            String relativeUrl = component + ".html";
            // anchor of the specific section within the shared page
            if (HBox.class.isAssignableFrom(componentClass)) {
                relativeUrl += "#gui_BoxLayout_hbox";
            } else if (VBox.class.isAssignableFrom(componentClass)) {
                relativeUrl += "#gui_BoxLayout_vbox";
            } else if (FlowBox.class.isAssignableFrom(componentClass)) {
                relativeUrl += "#gui_BoxLayout_flowBox";
            } else if (TableColumns.class.isAssignableFrom(componentClass)
                    || TableColumn.class.isAssignableFrom(componentClass)) {
                relativeUrl += "#gui_Table_columns";
            } else if (GridRow.class.isAssignableFrom(componentClass)) {
                relativeUrl += "#gui_GridLayout_rows";
            }
            // The base URL is taken for the project and chapter in English whatever the IDE
            // locale, and the relative page is appended directly to it.
            url = StudioUtils.getDocumentationUrl(project, chapter, Locale.ENGLISH) + relativeUrl;
        } else {
            // With no source at all, as with EMPTY, the action does nothing.
            return;
        }

        BrowserUtil.browse(url);
    }

    /**
     * Holds what actionPerformed needs to find a page. The factories set one source only:
     * psiClass, or documentationURL together with classQualifiedName, or componentClass. EMPTY
     * sets none.
     */
    public static class ComponentClassInfo {

        /**
         * Shared instance for a missing item or component; with every field null, actionPerformed
         * returns without opening anything.
         */
        public static ComponentClassInfo EMPTY = new ComponentClassInfo(null, null, null, null);

        /**
         * These package-private fields are read directly by actionPerformed.
         */
        Class componentClass;
        PsiClass psiClass;
        String documentationURL;
        String classQualifiedName;

        private ComponentClassInfo(Class componentClass, PsiClass psiClass, String documentationURL, String classQualifiedName) {
            this.componentClass = componentClass;
            this.psiClass = psiClass;
            this.documentationURL = documentationURL;
            this.classQualifiedName = classQualifiedName;
        }

        /**
         * The item's PSI class is preferred. Only when it is null does the item's class go in, and
         * if that is null too the action opens nothing.
         */
        public static ComponentClassInfo fromItem(@Nullable Item item) {
            if (item == null)
                return ComponentClassInfo.EMPTY;

            PsiClass psiClass = item.getPsiClass();
            if (psiClass != null)
                return new ComponentClassInfo(null, psiClass, null, null);

            return new ComponentClassInfo(item.getClazz(), null, null, null);
        }

        /**
         * A component that exposes both a documentation URL and a qualified class name uses the
         * URL path. Any other component falls back to its runtime class, which actionPerformed
         * maps through its type chain.
         */
        public static ComponentClassInfo fromComponent(@Nullable Component selectedComponent) {
            if (selectedComponent == null)
                return ComponentClassInfo.EMPTY;

            // Both interfaces are required, so a component implementing only one of them is
            // handled by its runtime class.
            if (selectedComponent instanceof HasDocumentationURL && selectedComponent instanceof HasClassName)
                return new ComponentClassInfo(null, null,
                        ((HasDocumentationURL) selectedComponent).getDocumentationURL(),
                        ((HasClassName) selectedComponent).getClassQualifiedName());

            return new ComponentClassInfo(selectedComponent.getClass(), null, null, null);
        }

    }
}
