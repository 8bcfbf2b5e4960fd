/*
 * An IntelliJ action, bound to Shift+F1, opens the web documentation page for a screen-designer
 * component class supplied by the caller. On each invocation it asks the supplier for the class
 * and tests it against a fixed chain of component types, top to bottom. The first matching branch
 * picks a documentation section ("charts" or "manual") and a page name. It then builds the URL
 * from the project's documentation base, adds an anchor for the box layouts, and opens it in the
 * browser. With no supplier set, or a class with an empty simple name, nothing happens.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.sd.layout.gui.impl.FlowBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalGroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.JsComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.VBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.WindowActionsFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.AbstractChartComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.MapViewer;
import com.telsaria.studio.ui.sd.layout.gui.impl.charts.PivotTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.FoldersPane;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.FtsField;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.LogoutButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.Menu;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.NewWindowButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.TimeZoneIndicator;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.UserIndicator;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.WorkArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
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

    /**
     * Used both to resolve the documentation base URL and to choose a page by platform version.
     */
    private Project project;

    /**
     * Read only when the action fires, so the class reflects whatever the supplier returns at that
     * moment; null makes the action silently do nothing.
     */
    @Nullable
    private Supplier<Class> classSupplier;

    public ComponentHelpAction(Project project, @Nullable Supplier<Class> classSupplier) {
        super("CUBA Documentation");
        this.project = project;
        this.classSupplier = classSupplier;
        // Shift+F1 triggers the action wherever this shortcut set is registered.
        setShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_DOWN_MASK)));
    }

    /**
     * Replacing the supplier lets one action instance serve different targets without being
     * rebuilt.
     */
    public void setClassSupplier(@Nullable Supplier<Class> classSupplier) {
        this.classSupplier = classSupplier;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        if (classSupplier == null) {
            return;
        }

        Class componentClass = classSupplier.get();

        // Anonymous classes have an empty simple name, and no page can be derived from it, so the
        // action stops here.
        String componentName = componentClass.getSimpleName();
        if (StringUtil.isEmpty(componentName)) {
            return;
        }

        String path;
        String suffix;

        // Branch order matters: a class assignable to several listed types gets the page of the
        // first branch that matches, so more specific checks must stay above broader ones.
        if (AbstractChartComponent.class.isAssignableFrom(componentClass)
                || MapViewer.class.isAssignableFrom(componentClass)) {
            path = "charts";
            // Map viewers keep camel case with a lowercase first letter, e.g. "MapViewer" becomes
            // "mapViewer".
            if (MapViewer.class.isAssignableFrom(componentClass)) {
                suffix = StringUtil.decapitalize(componentName);
            } else {
                // CamelCase name to lower_snake_case
                suffix = StreamEx.of(componentName.split("(?=\\p{Upper})"))
                        .map(String::toLowerCase).joining("_");
            }
        } else if (PivotTable.class.isAssignableFrom(componentClass)) {
            // Pivot tables live in the charts section but use a fixed page name rather than one
            // derived from the class name.
            path = "charts";
            suffix = "pivotTable";
        } else if (GroupBox.class.isAssignableFrom(componentClass)
                || HorizontalGroupBox.class.isAssignableFrom(componentClass)) {
            // Both group box orientations share one manual page, as do the scroll box and split
            // panel pairs below.
            path = "manual";
            suffix = "gui_GroupBoxLayout";
        } else if (HorizontalScrollBox.class.isAssignableFrom(componentClass)
                || VerticalScrollBox.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "gui_ScrollBoxLayout";
        } else if (HorizontalSplitPanel.class.isAssignableFrom(componentClass)
                || VerticalSplitPanel.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "gui_SplitPanel";
        } else if (HBox.class.isAssignableFrom(componentClass)
                || VBox.class.isAssignableFrom(componentClass)
                || FlowBox.class.isAssignableFrom(componentClass)) {
            // The three box layouts share one page; the anchor appended after the URL is built
            // points to the right section.
            path = "manual";
            suffix = "gui_BoxLayout";
        } else if (IFrame.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "gui_Frame";
        } else if (Fragment.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "using_screen_fragments";
        } else if (Tab.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "gui_TabSheet";
        } else if (HtmlBox.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "gui_HtmlBoxLayout";
        } else if (WindowActionsFrame.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "screen_edit";
        } else if (JsComponent.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "jsComponent";
        } else if (AbstractDatasourceComponent.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "datasources";
        } else if (FormColumn.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "gui_Form";
        } else if (DialogMode.class.isAssignableFrom(componentClass)) {
            path = "manual";
            // The page name depends on the project's platform version, so the same component links
            // to different pages across versions.
            suffix = PlatformVersion.platform_7_0_plus(project) ? "screen_descriptors" : "screen_xml";
        } else if (Collection.class.isAssignableFrom(componentClass)) {
            // The collection, instance and key-value container checks come before Data and
            // AbstractData, so those classes get their specific pages rather than the general data
            // pages.
            path = "manual";
            suffix = "gui_collection_container";
        } else if (Instance.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "gui_instance_container";
        } else if (KeyValueCollection.class.isAssignableFrom(componentClass)
                || KeyValueInstance.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "gui_keyvalue_containers";
        } else if (Data.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "gui_data";
        } else if (AbstractData.class.isAssignableFrom(componentClass)) {
            path = "manual";
            suffix = "gui_data_containers";
        } else if (Stream.of(FtsField.class,
                        Menu.class,
                        UserIndicator.class,
                        TimeZoneIndicator.class,
                        NewWindowButton.class,
                        LogoutButton.class,
                        FoldersPane.class,
                        WorkArea.class)
                .anyMatch(type -> type.isAssignableFrom(componentClass))) {
            path = "manual";
            suffix = "main_window_layout";
        } else {
            // The fallback derives the page from the simple name, e.g. a class named "Button"
            // yields "gui_Button.html" under the manual section.
            path = "manual";
            suffix = "gui_" + componentName;
        }

        // The suffix is appended to the returned base with no separator added here, so any slash
        // between them comes from the base URL itself.
        String url = StudioUtils.getDocumentationUrl(project, path, Locale.ENGLISH) + suffix + ".html";
        // For example, an HBox yields "gui_BoxLayout.html#gui_BoxLayout_hbox"; classes outside
        // these three types get no anchor.
        if (HBox.class.isAssignableFrom(componentClass)) {
            url = url + "#gui_BoxLayout_hbox";
        } else if (VBox.class.isAssignableFrom(componentClass)) {
            url = url + "#gui_BoxLayout_vbox";
        } else if (FlowBox.class.isAssignableFrom(componentClass)) {
            url = url + "#gui_BoxLayout_flowBox";
        }

        // The finished URL opens in the external browser through the IntelliJ platform's browser
        // utility.
        BrowserUtil.browse(url);
    }
}
