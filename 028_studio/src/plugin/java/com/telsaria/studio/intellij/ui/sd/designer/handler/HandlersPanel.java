/*
 * Lists, for the component picked in the screen designer, the event subscriptions and install
 * points that the screen's controller can handle, shown as rows in a property table. setComponent
 * stores the component and queues setTableItems to run later on the UI thread inside a read
 * action. setTableItems chooses its sources by the kind of component: a root window uses the
 * controller and the parent window, a data context uses the data-context scans, and any other
 * component is resolved through its XML tag. For table components it adds an "actions" group and a
 * "columns" group, whose children are nested by the part of the component id after the first dot.
 */
package com.telsaria.studio.intellij.ui.sd.designer.handler;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.telsaria.studio.intellij.generator.ui.EventSubscriptionsScanner;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.generator.ui.InstallPointsScanner;
import com.telsaria.studio.intellij.generator.ui.Subscription;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableGroupItem;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.ptable.PTableModel;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentPropertiesPanel;
import com.telsaria.studio.intellij.util.HandlersUtil;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Data;
import com.intellij.openapi.application.Application;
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
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HandlersPanel extends JPanel implements ComponentPropertiesPanel {
    private static final int VERTICAL_SCROLLING_UNIT_INCREMENT = 50;
    private static final int VERTICAL_SCROLLING_BLOCK_INCREMENT = 25;

    private Project project;
    /**
     * This holds the current designer component, which is null until setComponent is called; every
     * scan branches on its runtime type.
     */
    private Component component;

    private HandlersUtil handlersUtil;
    private InstallPointsScanner installScanner;
    private final EventSubscriptionsScanner eventScanner;
    private PTable propertiesTable;
    private final Screen screen;


    /**
     * The project services are fetched once here, and the single table built here is refilled on
     * every refresh.
     */
    public HandlersPanel(Project project, Screen screen) {
        super(new BorderLayout());

        this.project = project;
        this.handlersUtil = HandlersUtil.getInstance(project);
        this.eventScanner = EventSubscriptionsScanner.getInstance(project);
        this.installScanner = InstallPointsScanner.getInstance(project);
        this.screen = screen;

        createPropertiesTable();
    }

    @Override
    public void setComponent(Component component) {
        this.component = component;
        refresh();
    }

    private void refresh() {
        Application application = ApplicationManager.getApplication();
        // The rebuild runs later on the UI thread inside a read action, because it reads PSI and
        // changes Swing state.
        // ApplicationManager.runReadAction for ReadAction.run, which kotlin-compiler's ReadAction lacks
        application.invokeLater(() -> ApplicationManager.getApplication().runReadAction(this::setTableItems));
    }


    /**
     * Data is tested before the tag branch, so a Data component gets only the data-context install
     * points. A component with no XML tag gets none at all. For AbstractData, the install points
     * of the first loader sub-tag are added after the component's own.
     */
    private Collection<InstallPoint> getInstallPoints(PsiClass controller) {
        List<InstallPoint> installPoints = new ArrayList<>();

        if (component instanceof RootWindow) {
            installPoints.addAll(installScanner.scanControllerInstallPoints((controller)));
            installPoints.addAll(installScanner.scanParentWindowInstallPoints());
            return installPoints;
        } else if (component instanceof Data) {
            return installScanner.scanDataContextInstallPoints();
        } else {
            XmlTag tag = getComponentTag();
            if (tag == null) {
                return Collections.emptyList();
            }

            installPoints.addAll(findInstallPointsByTag(tag));


            if (component instanceof AbstractData) {
                XmlTag loaderTag = tag.findFirstSubTag("loader");
                if (loaderTag != null) {
                    installPoints.addAll(findInstallPointsByTag(loaderTag));
                }
            }

        }
        return installPoints;
    }

    /**
     * This gathers the subscriptions of every action tag under the first actions tag, in document
     * order. It is empty when the actions tag is absent.
     */
    private Collection<Subscription> findTableActionsSubscriptions(XmlTag tableTag) {
        XmlTag actionsTag = tableTag.findFirstSubTag("actions");
        if (actionsTag == null)
            return Collections.emptyList();

        List<Subscription> result = new ArrayList<>();

        XmlTag[] actionTags = actionsTag.findSubTags("action");
        for (XmlTag actionTag : actionTags) {
            result.addAll(findSubscriptionsByTag(actionTag));
        }
        return result;
    }

    /**
     * This works like findTableActionsSubscriptions, but collects install points.
     */
    private List<InstallPoint> findTableActionsInstallPoints(XmlTag tableTag) {
        XmlTag actionsTag = tableTag.findFirstSubTag("actions");
        if (actionsTag == null)
            return Collections.emptyList();

        List<InstallPoint> result = new ArrayList<>();

        XmlTag[] actionTags = actionsTag.findSubTags("action");
        for (XmlTag actionTag : actionTags) {
            result.addAll(findInstallPointsByTag(actionTag));
        }
        return result;
    }


    /**
     * The path, the screen descriptor, the component type and the columns tag must all be present;
     * if any one is missing the result is empty. Each column tag is scanned against the table's
     * own type and path, using that column's id attribute.
     */
    private List<InstallPoint> findTableColumnsInstallPoints(@NotNull XmlTag tableTag) {
        String path = HandlersUtil.getComponentPath(tableTag);
        if (path == null)
            return Collections.emptyList();

        XmlFile xmlFile = screen.getDescriptor();
        if (xmlFile == null)
            return Collections.emptyList();

        PsiClassType psiType = HandlersUtil.getInstance(project).getComponentType(xmlFile, tableTag);
        if (psiType == null)
            return Collections.emptyList();

        XmlTag columnsTag = tableTag.findFirstSubTag("columns");
        if (columnsTag == null)
            return Collections.emptyList();

        List<InstallPoint> result = new ArrayList<>();
        XmlTag[] columnsTags = columnsTag.findSubTags("column");

        for (XmlTag columnTag : columnsTags) {
            String columnId = columnTag.getAttributeValue("id");
            result.addAll(installScanner.scanColumnInstallPoints(psiType, path, columnId));
        }


        return result;
    }


    /**
     * The branches match getInstallPoints: root window, data context, then tag-based, with the
     * subscriptions of the first loader sub-tag appended for AbstractData.
     */
    private Collection<Subscription> getSubscriptions(PsiClass controller) {
        if (component instanceof RootWindow) {
            return getWindowSubscriptions(controller);
        } else if (component instanceof Data) {
            return new ArrayList<>(eventScanner.scanDataContextEvents());
        } else {
            XmlTag tag = getComponentTag();
            if (tag == null) {
                return Collections.emptyList();
            }

            List<Subscription> result = new ArrayList<>(findSubscriptionsByTag(tag));

            if (component instanceof AbstractData) {
                XmlTag loaderTag = tag.findFirstSubTag("loader");
                if (loaderTag != null) {
                    result.addAll(findSubscriptionsByTag(loaderTag));
                }
            }

            return result;
        }
    }

    /**
     * This returns null for components that do not own an XML tag; callers treat that as nothing
     * to scan.
     */
    @Nullable
    private XmlTag getComponentTag() {
        if (!(component instanceof XmlTagOwner)) {
            return null;
        }
        return ((XmlTagOwner) component).getTag();
    }

    /**
     * The tag must sit in an XML file and resolve to a component type, or the result is empty. The
     * target is looked up from the tag's local name in the component library.
     */
    private Collection<InstallPoint> findInstallPointsByTag(XmlTag tag) {
        PsiFile psiFile = tag.getContainingFile();
        if (!(psiFile instanceof XmlFile)) {
            return Collections.emptyList();
        }
        XmlFile xmlFile = (XmlFile) psiFile;

        PsiClassType psiType = handlersUtil.getComponentType(xmlFile, tag);
        if (psiType == null) {
            return Collections.emptyList();
        }

        String path = HandlersUtil.getComponentPath(tag);
        ComponentLibrary library = ComponentLibrary.getInstance(project);
        Target target = HandlersUtil.getTarget(tag.getLocalName(), library);
        return installScanner.findInstallPoints(psiType, target, path);
    }


    /**
     * This makes one Subscription for each event type the component's class declares, and all of
     * them share the tag's path and target.
     */
    private List<Subscription> findSubscriptionsByTag(@NotNull XmlTag tag) {
        PsiFile psiFile = tag.getContainingFile();
        if (!(psiFile instanceof XmlFile)) {
            return Collections.emptyList();
        }
        XmlFile xmlFile = (XmlFile) psiFile;

        PsiClassType psiType = handlersUtil.getComponentType(xmlFile, tag);
        if (psiType == null) {
            return Collections.emptyList();
        }

        String path = HandlersUtil.getComponentPath(tag);


        ComponentLibrary library = ComponentLibrary.getInstance(project);
        Target target = HandlersUtil.getTarget(tag.getLocalName(), library);


        return StreamEx.of(eventScanner.findAllDeclaredEvents(psiType))
                .map(eventType -> new Subscription(eventType, path, target))
                .toList();
    }


    /**
     * The controller's own events come first, followed by those of the parent window.
     */
    private List<Subscription> getWindowSubscriptions(PsiClass controller) {
        List<Subscription> result = new ArrayList<>();
        result.addAll(eventScanner.scanControllerEvents(controller));
        result.addAll(eventScanner.scanParentWindowEvents());
        return result;
    }

    /**
     * The model starts empty; setTableItems fills it once a component is set.
     */
    private void createPropertiesTable() {
        propertiesTable = new PTable(new PTableModel());

        final JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(propertiesTable);
        scrollPane.getVerticalScrollBar().setUnitIncrement(VERTICAL_SCROLLING_UNIT_INCREMENT);
        scrollPane.getVerticalScrollBar().setBlockIncrement(VERTICAL_SCROLLING_BLOCK_INCREMENT);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        add(scrollPane);
    }

    private void setTableItems() {
        PsiClass controller = screen.getSingleController();
        // Without a single controller the method returns before touching the table, so the rows
        // already shown stay in place.
        if (controller == null)
            return;

        List<PTableItem> list = new ArrayList<>();

        Collection<Subscription> subscriptions = getSubscriptions(controller);
        for (Subscription subscription : subscriptions) {
            list.add(new SdSubscriptionItem(project, controller, subscription, component));
        }

        Collection<InstallPoint> installPoints = getInstallPoints(controller);
        for (InstallPoint installPoint : installPoints) {
            list.add(new SdInstallItem(project, controller, component, installPoint));
        }

        // Only the flat items are sorted; the groups are added after the sort, so they always come
        // last, with "actions" before "columns".
        list.sort(Comparator.comparing(PTableItem::getName));

        setGroupItems(controller, list);


        // Any open editor is removed before the items are replaced, so it does not stay attached
        // to a row whose item is gone.
        if (propertiesTable.isEditing()) {
            propertiesTable.removeEditor();
        }

        // The selected row and item are captured before setItems and restored only if the new
        // model has rows.
        int selectedRow = propertiesTable.getSelectedRow();
        PTableItem selectedItem = propertiesTable.getSelectedItem();
        propertiesTable.setExpandableItemsEnabled(true);
        propertiesTable.getModel().setItems(list);
        propertiesTable.setRendererProvider(new HandlerRendererProvider());
        propertiesTable.setEditorProvider(new HandlerEditorProvider());
        if (propertiesTable.getRowCount() > 0) {
            propertiesTable.restoreSelection(selectedRow, selectedItem);
        }

        // The width is measured over the top-level items and group names only, not over group
        // children.
        adjustNameColumnWidth(list);
    }

    /**
     * Groups are built only for AbstractTable components that own an XML tag. A group with no
     * content is skipped.
     */
    private void setGroupItems(PsiClass controller, List<PTableItem> list) {
        if (!(component instanceof AbstractTable))
            return;

        XmlTag tableTag = getComponentTag();
        if (tableTag == null)
            return;

        PTableItem group = createGroupSection("actions", controller, findTableActionsInstallPoints(tableTag), findTableActionsSubscriptions(tableTag));
        if (group != null) {
            list.add(group);
        }

        PTableItem columnsGroup = createGroupSection("columns", controller, findTableColumnsInstallPoints(tableTag), Collections.emptyList());
        if (columnsGroup != null) {
            list.add(columnsGroup);
        }
    }


    /**
     * Resetting the bounds first lets the new pair narrow the column as well as widen it. For
     * example, if the longest name is 100 pixels wide, it measures 100 + 16 = 116, then 116 + 20 =
     * 136, which becomes both the minimum and the maximum, fixing the width.
     */
    private void adjustNameColumnWidth(@NotNull List<? extends PTableItem> tableItems) {
        TableColumn nameColumn = propertiesTable.getColumnModel().getColumn(0);
        nameColumn.setMinWidth(0);
        nameColumn.setMaxWidth(1000);

        FontMetrics fontMetrics = propertiesTable.getFontMetrics(propertiesTable.getFont());
        int maxStringWidth = 0;
        for (PTableItem tableItem : tableItems) {
            final int startPadding = 16;
            final int nameWith = fontMetrics.stringWidth(tableItem.getName()) + startPadding;

            maxStringWidth = Math.max(nameWith, maxStringWidth);
        }

        maxStringWidth += 20;

        nameColumn.setMinWidth(maxStringWidth);
        nameColumn.setMaxWidth(maxStringWidth);
    }

    @Nullable
    private PTableItem createGroupSection(String groupName, PsiClass controller,
                                          Collection<InstallPoint> installPoints,
                                          Collection<Subscription> subscriptions) {
        // With no install points and no subscriptions no group is created.
        if (installPoints.isEmpty() && subscriptions.isEmpty()) {
            return null;
        }

        // Subscriptions are filed before install points. The sort then orders the group's direct
        // children, which are the nested groups made by createAndAddHandlerItem.
        PTableGroupItem group = new HandlerTableGroupItem(groupName);

        for (Subscription subscription : subscriptions) {
            String componentId = subscription.getComponentId();

            createAndAddHandlerItem(group, componentId, () -> new SdSubscriptionItem(project, controller, subscription, component));
        }

        for (InstallPoint installPoint : installPoints) {
            String componentId = installPoint.getComponentId();

            createAndAddHandlerItem(group, componentId, () -> new SdInstallItem(project, controller, component, installPoint));
        }

        group.getChildren().sort(Comparator.comparing(PTableItem::getName));

        return group;
    }

    /**
     * An id such as "table.create" files the item under a child group named "create", and "a.b.c"
     * files it under "b.c". A child group is reused when one with that name already exists. Ids
     * that are null or contain no dot add nothing, and in that case the supplier is never called,
     * so no item is built.
     */
    private void createAndAddHandlerItem(PTableGroupItem group, String componentId, Supplier<SdHandlerItem> itemSupplier) {
        if (componentId != null && componentId.contains(".")) {
            // the text after the first dot, as StringUtil.substringAfter (which kotlin-compiler's StringUtil lacks) gives it
            String groupName = componentId.substring(componentId.indexOf(".") + 1);

            PTableGroupItem childGroup = StreamEx.of(group.getChildren())
                    .select(PTableGroupItem.class)
                    .findFirst(child -> Objects.equals(groupName, child.getName()))
                    .orElse(null);

            if (childGroup == null) {
                childGroup = new HandlerTableGroupItem(groupName);
                group.addChild(childGroup);
            }

            childGroup.addChild(itemSupplier.get());
        }
    }
}
