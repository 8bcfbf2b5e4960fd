/*
 * Shows a table of the event subscriptions and install points that the screen's controller can
 * handle for the component selected in the designer. setComponent stores the component and
 * schedules a rebuild on the UI thread inside a read action. The rebuild asks the event and
 * install-point scanners for entries, chosen by whether the component is the root window, the data
 * context, or a component backed by an XML tag, and wraps each entry in a table item. The rebuild
 * leaves the table unchanged while no screen is set, so activate must have supplied a designer
 * first; deactivate clears it again.
 */
package com.telsaria.studio.intellij.ui.sd.designer.handler;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.generator.ui.InstallPointsScanner;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.ptable.PTableModel;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentPropertiesPanel;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.ScrollPaneFactory;
import com.vaadin.ui.Component;

import java.awt.BorderLayout;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HandlersPanel extends JPanel implements ComponentPropertiesPanel {

    /**
     * Vertical scroll bar steps in pixels: the unit step is used for arrow and wheel scrolling,
     * the block step for paging.
     */
    private static final int VERTICAL_SCROLLING_UNIT_INCREMENT = 50;
    private static final int VERTICAL_SCROLLING_BLOCK_INCREMENT = 25;

    private final EventSubscriptionsScanner eventScanner;
    /**
     * Set by activate and cleared by deactivate; while null, setTableItems returns before touching
     * the table.
     */
    @Nullable
    private Screen screen;
    /**
     * The selected designer component; its runtime type decides which scanner calls supply the
     * rows.
     */
    private Component component;
    private Project project;
    private HandlersUtil handlersUtil;
    private InstallPointsScanner installScanner;
    private PTable propertiesTable;

    /**
     * Scanners and the handler utility are looked up once per project, and the table is built at
     * once so the panel has its scroll pane before any component arrives.
     */
    public HandlersPanel(Project project) {
        super(new BorderLayout());

        this.project = project;
        handlersUtil = HandlersUtil.getInstance(project);

        eventScanner = EventSubscriptionsScanner.getInstance(project);
        installScanner = InstallPointsScanner.getInstance(project);

        createPropertiesTable();
    }

    @Override
    public void setComponent(Component component) {
        this.component = component;

        // The rows depend on the screen and component at the moment the deferred refresh runs, not
        // at the moment of this call.
        refresh();
    }

    private void refresh() {
        // invokeLater moves the work onto the UI thread, and ReadAction.run is needed because the
        // rebuild reads PSI: the controller class and the component's XML tags.
        ApplicationManager.getApplication().invokeLater(() -> ReadAction.run(this::setTableItems));
    }

    /**
     * Root window: the controller's own install points plus those inherited from the parent
     * window. Data context: only the data-context points, returned directly. Anything else: the
     * points of its XML tag, or an empty list when it has no tag. Because Data is tested first, a
     * Data component never reaches the loader lookup below.
     */
    private Collection<InstallPoint> getInstallPoints(PsiClass controllerClass) {
        List<InstallPoint> installPoints = new ArrayList<>();

        if (component instanceof RootWindow) {
            installPoints.addAll(installScanner.scanControllerInstallPoints(controllerClass));

            installPoints.addAll(installScanner.scanParentWindowInstallPoints());

        } else if (component instanceof Data) {
            return installScanner.scanDataContextInstallPoints();
        } else {
            XmlTag tag = getComponentTag();

            if (tag == null) {
                return Collections.emptyList();
            } else {
                installPoints.addAll(findInstallPointsByTag(tag));

                // Data components keep their loader in a nested loader tag, whose install points
                // belong in the same table.
                if (component instanceof AbstractData) {
                    XmlTag loaderTag = tag.findFirstSubTag("loader");
                    if (loaderTag != null) {
                        installPoints.addAll(findInstallPointsByTag(loaderTag));
                    }
                }
            }
        }

        return installPoints;
    }

    /**
     * Follows the same branches as getInstallPoints, including the extra entries from the nested
     * loader tag for data components.
     */
    private Collection<Subscription> getSubscriptions(PsiClass controllerClass) {
        if (component instanceof RootWindow) {
            return getWindowSubscriptions(controllerClass);
        } else if (component instanceof Data) {
            return new ArrayList<>(eventScanner.scanDataContextEvents());
        } else {
            XmlTag tag = getComponentTag();

            if (tag == null) {
                return Collections.emptyList();
            } else {
                List<Subscription> subscriptions = new ArrayList<>(findSubscriptionsByTag(tag));
                if (component instanceof AbstractData) {
                    XmlTag loaderTag = tag.findFirstSubTag("loader");
                    if (loaderTag != null) {
                        subscriptions.addAll(findSubscriptionsByTag(loaderTag));
                    }
                }
                return subscriptions;
            }
        }
    }

    /**
     * Null both for components that are not XmlTagOwner and when the owner itself returns no tag.
     */
    @Nullable
    private XmlTag getComponentTag() {
        XmlTag tag;
        if (!(component instanceof XmlTagOwner)) {
            tag = null;
        } else {
            tag = ((XmlTagOwner) component).getTag();
        }
        return tag;
    }

    /**
     * Returns an empty list when the tag is not in an XML file or its component type can't be
     * resolved. Column tags are sent to the table lookup, because a column's install points are
     * keyed by its enclosing table.
     */
    private Collection<InstallPoint> findInstallPointsByTag(XmlTag tag) {
        PsiFile xmlFile = tag.getContainingFile();

        if (!(xmlFile instanceof XmlFile)) {
            return Collections.emptyList();
        } else {
            String componentId = HandlersUtil.getComponentPath(tag);

            if ("column".equals(tag.getLocalName())) {

                return findInstallPointsForColumn(tag, (XmlFile) xmlFile, componentId);
            } else {
                PsiClassType componentType = handlersUtil.getComponentType(((XmlFile) xmlFile), tag);

                if (componentType == null) {
                    return Collections.emptyList();
                } else {
                    Target target = handlersUtil.getTarget(tag);
                    return installScanner.findInstallPoints(componentType, target, componentId);
                }
            }
        }
    }

    /**
     * Climbs to the enclosing table tag; with no table, or a table path that is null or empty,
     * there are no column install points.
     */
    private Collection<InstallPoint> findInstallPointsForColumn(XmlTag tag, XmlFile xmlFile, String componentId) {
        XmlTag table = InstallPointsScanner.findTableTag(tag);

        if (table == null) {
            return Collections.emptyList();
        }

        PsiClassType tableType = HandlersUtil.getInstance(project).getComponentType((xmlFile), table);
        String tableId = HandlersUtil.getComponentPath(table);

        if (StringUtil.isNotEmpty(tableId)) {
            return installScanner.scanColumnInstallPoints(tableType, tableId, componentId);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Each event declared by the component's type becomes one Subscription carrying the tag's
     * component path and target, so a type declaring three events yields three rows.
     */
    private List<Subscription> findSubscriptionsByTag(@NotNull XmlTag tag) {
        PsiFile xmlFile = tag.getContainingFile();

        if (!(xmlFile instanceof XmlFile)) {
            return Collections.emptyList();
        } else {
            String componentId = HandlersUtil.getComponentPath(tag);

            if ("column".equals(tag.getLocalName())) {

                return findSubscriptionsForColumn(tag, (XmlFile) xmlFile, componentId);
            } else {
                PsiClassType componentType = handlersUtil.getComponentType(((XmlFile) xmlFile), tag);

                if (componentType == null) {
                    return Collections.emptyList();
                } else {
                    Target target = handlersUtil.getTarget(tag);

                    return StreamEx.of(eventScanner.findAllDeclaredEvents(componentType))
                            .map(p -> new Subscription(p, componentId, target))
                            .toList();
                }
            }
        }
    }

    /**
     * Mirrors findInstallPointsForColumn: without an enclosing table, or when the table path is
     * empty, there are no column events.
     */
    private List<Subscription> findSubscriptionsForColumn(XmlTag tag, XmlFile xmlFile, String componentId) {
        XmlTag table = InstallPointsScanner.findTableTag(tag);

        if (table == null) {
            return Collections.emptyList();
        }

        PsiClassType tableType = HandlersUtil.getInstance(project).getComponentType((xmlFile), table);
        String tableId = HandlersUtil.getComponentPath(table);

        if (StringUtil.isNotEmpty(tableId)) {
            return eventScanner.scanColumnEvents(tableType, tableId, componentId);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Controller events come first and parent-window events after them; nothing is de-duplicated
     * here.
     */
    private List<Subscription> getWindowSubscriptions(PsiClass controllerClass) {
        List<Subscription> subscriptions = new ArrayList<>();

        subscriptions.addAll(eventScanner.scanControllerEvents(controllerClass));

        subscriptions.addAll(eventScanner.scanParentWindowEvents());

        return subscriptions;
    }

    private void createPropertiesTable() {
        // The model starts empty; rows are only supplied later by setTableItems.
        propertiesTable = new PTable(new PTableModel());

        JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(propertiesTable);
        scrollPane.getVerticalScrollBar().setUnitIncrement(VERTICAL_SCROLLING_UNIT_INCREMENT);
        scrollPane.getVerticalScrollBar().setBlockIncrement(VERTICAL_SCROLLING_BLOCK_INCREMENT);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        add(scrollPane);
    }

    /**
     * Rebuilds every row: subscription items first, then install items, all sorted by name in
     * case-sensitive String order, so "Z" sorts before "a".
     */
    private void setTableItems() {
        if (screen == null) {
            return;
        }

        PsiClass controllerClass = screen.getSingleController();

        if (controllerClass == null) {
            return;
        }

        List<PTableItem> tableItems = new ArrayList<>();

        for (Subscription subscription : getSubscriptions(controllerClass)) {
            SdSubscriptionItem item = new SdSubscriptionItem(project, controllerClass, subscription, component);
            tableItems.add(item);
        }

        for (InstallPoint installPoint : getInstallPoints(controllerClass)) {
            SdInstallItem item = new SdInstallItem(project, controllerClass, component, installPoint);
            tableItems.add(item);
        }

        tableItems.sort(Comparator.comparing(PTableItem::getName));

        // The open cell editor is removed before the items are replaced, so it doesn't go on
        // editing an item that is no longer in the model.
        if (propertiesTable.isEditing()) {
            propertiesTable.removeEditor();
        }

        // Selection is captured before the model changes and restored afterwards by row and item,
        // but only when there is at least one row to select.
        int selectedRow = propertiesTable.getSelectedRow();
        PTableItem selectedItem = propertiesTable.getSelectedItem();

        propertiesTable.setExpandableItemsEnabled(true);
        propertiesTable.getModel().setItems(tableItems);
        // New renderer and editor providers are installed on each rebuild.
        propertiesTable.setRendererProvider(new HandlerRendererProvider());
        propertiesTable.setEditorProvider(new HandlerEditorProvider(project));

        if (propertiesTable.getRowCount() > 0) {
            propertiesTable.restoreSelection(selectedRow, selectedItem);
        }

        adjustNameColumnWidth(tableItems);
    }

    /**
     * Fixes the name column to the widest name plus padding: for a widest name of 120 px, the loop
     * gives 120 + 16 = 136 and the final width is 156. With no items the width is 20.
     */
    private void adjustNameColumnWidth(@NotNull List<? extends PTableItem> tableItems) {
        TableColumn nameColumn = propertiesTable.getColumnModel().getColumn(0);
        // TableColumn clamps a new minimum to the current maximum, so the bounds are widened
        // first; otherwise a width larger than the previous fixed one could not be set.
        nameColumn.setMinWidth(0);
        nameColumn.setMaxWidth(1000);

        FontMetrics fontMetrics = propertiesTable.getFontMetrics(propertiesTable.getFont());
        int maxLength = 0;
        for (PTableItem tableItem : tableItems) {
            maxLength = Math.max(fontMetrics.stringWidth(tableItem.getName()) + 16, maxLength);
        }
        maxLength += 20;
        nameColumn.setMinWidth(maxLength);
        nameColumn.setMaxWidth(maxLength);
    }

    public void activate(ScreenLayoutDesigner screenLayout) {
        // Only stores the screen; the table is refilled on the next setComponent.
        this.screen = screenLayout.getScreen();
    }

    public void deactivate() {
        screen = null;
    }
}
