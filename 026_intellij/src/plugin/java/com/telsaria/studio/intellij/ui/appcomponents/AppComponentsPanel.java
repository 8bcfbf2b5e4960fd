/*
 * Keeps the model and the Swing children in step. Each group shown has a title panel followed by
 * its cells in the container's child order, and group.ui records that title and those cells in the
 * order of group.descriptors. Every cell is created through createCell, which registers it with
 * the EventHandler, and removed through removeCell, which unregisters and closes it. As a result,
 * the handler's set of cells matches the panel's set.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.ui.ComponentWithEmptyText;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.StatusText;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A panel of the add-ons dialog: titled groups of add-on cells, made by the cell factory it is
 * given and laid out by its layout (a list or a grid). With no group it shows its empty text.
 */
public class AppComponentsPanel extends JPanel implements ComponentWithEmptyText {
    private final EventHandler myEventHandler;
    private final LinkListener<AppComponentDescriptor> myNameListener;
    private final LinkListener<String> mySearchListener;
    private final Function<AppComponentDescriptor, ? extends AppComponentCell> myCellFactory;
    /**
     * The order of this list is the order of the title panels among the children. addGroup relies
     * on this to find where an inserted group goes.
     */
    private final List<AppComponentsGroup> myGroups = new ArrayList<>();
    private final StatusText myEmptyText = new StatusText();

    public AppComponentsPanel(@NotNull LayoutManager layout,
                              @NotNull EventHandler eventHandler,
                              @NotNull LinkListener<AppComponentDescriptor> nameListener,
                              @NotNull LinkListener<String> searchListener,
                              @NotNull Function<AppComponentDescriptor, ? extends AppComponentCell> cellFactory) {
        super(layout);
        myEventHandler = eventHandler;
        myNameListener = nameListener;
        mySearchListener = searchListener;
        myCellFactory = cellFactory;
        setBackground(AppComponentsUiManager.MAIN_BG_COLOR);
        // The handler is connected to the panel once, here, before any group or cell exists.
        eventHandler.connect(this);
    }

    @NotNull
    @Override
    public StatusText getEmptyText() {
        return myEmptyText;
    }

    public void addGroup(@NotNull AppComponentsGroup group) {
        addGroup(group, -1);
    }

    /**
     * Shows the group at the given place among the shown groups (-1: last).
     */
    public void addGroup(@NotNull AppComponentsGroup group, int groupIndex) {
        AppComponentsUIGroup ui = new AppComponentsUIGroup();
        group.ui = ui;
        ui.panel = createTitle(group);

        int index;
        // A negative or out-of-range index appends the group, and child index -1 tells add to
        // append at the end.
        if (groupIndex < 0 || groupIndex >= myGroups.size()) {
            index = -1;
            myGroups.add(group);
        } else {
            // Inserting reuses the child index of the current group's title, so the new group
            // lands just before it. With A's title at 0, A's cells at 1 and 2, and B's title at 3,
            // addGroup(C, 1) puts C's title at 3 and its cells at 4, 5 and so on, pushing B down.
            index = getComponentZOrder(myGroups.get(groupIndex).ui.panel);
            myGroups.add(groupIndex, group);
        }
        add(ui.panel, index);
        for (AppComponentDescriptor descriptor : group.descriptors) {
            AppComponentCell cell = createCell(descriptor);
            ui.appComponents.add(cell);
            // Pre-incrementing the index places each cell right after the previous one. When the
            // group is appended, -1 keeps adding cells at the end.
            add(cell, index < 0 ? -1 : ++index);
        }
        revalidate();
        repaint();
    }

    public void addToGroup(@NotNull AppComponentsGroup group, @NotNull AppComponentDescriptor descriptor) {
        AppComponentsUIGroup ui = group.ui;
        // The new cell goes right after the group's last cell, or right after its title if the
        // group has no cells. group.ui must be non-null, so the group has to be shown.
        int last = ui.appComponents.isEmpty() ? getComponentZOrder(ui.panel)
                : getComponentZOrder(ui.appComponents.get(ui.appComponents.size() - 1));
        // The descriptor and its cell are appended together, which keeps the descriptors and the
        // cells at the same indexes.
        group.descriptors.add(descriptor);
        AppComponentCell cell = createCell(descriptor);
        ui.appComponents.add(cell);
        add(cell, last + 1);
        revalidate();
    }

    public void removeFromGroup(@NotNull AppComponentsGroup group, @NotNull AppComponentDescriptor descriptor) {
        // indexOf uses equals, so only the first matching descriptor is removed.
        int index = group.descriptors.indexOf(descriptor);
        if (index < 0) {
            return;
        }
        group.descriptors.remove(index);
        // The same index serves both lists because they are parallel. For a group that is not
        // shown, only the descriptor is removed.
        if (group.ui != null && index < group.ui.appComponents.size()) {
            removeCell(group.ui.appComponents.remove(index));
        }
        revalidate();
    }

    public void removeGroup(@NotNull AppComponentsGroup group) {
        if (group.ui != null) {
            remove(group.ui.panel);
            group.ui.appComponents.forEach(this::removeCell);
            // Setting ui to null marks the group as not shown. sortByName and getGroups then skip
            // it.
            group.ui = null;
        }
        // Clearing titleLabel stops later title updates from writing into a label that is no
        // longer shown.
        group.titleLabel = null;
        myGroups.remove(group);
        revalidate();
        repaint();
    }

    public void clear() {
        // The list is copied because removeGroup removes each group from myGroups while this loop
        // walks it.
        new ArrayList<>(myGroups).forEach(this::removeGroup);
        myEventHandler.clear();
    }

    public void setSelection(@NotNull AppComponentCell cell) {
        myEventHandler.setSelection(cell);
    }

    public void initialSelection() {
        myEventHandler.initialSelection();
    }

    @NotNull
    public List<AppComponentsUIGroup> getGroups() {
        // Only groups that have a ui are returned, in display order.
        return myGroups.stream().filter(group -> group.ui != null).map(group -> group.ui).collect(Collectors.toList());
    }

    /**
     * The cells shown, group after group.
     */
    @NotNull
    List<AppComponentCell> getCells() {
        List<AppComponentCell> cells = new ArrayList<>();
        getGroups().forEach(ui -> cells.addAll(ui.appComponents));
        return cells;
    }

    private AppComponentCell createCell(AppComponentDescriptor descriptor) {
        // The cell is registered with the handler before its listeners are set, and the handler
        // itself is one of those listeners.
        AppComponentCell cell = myCellFactory.apply(descriptor);
        myEventHandler.addCell(cell);
        cell.setListeners(myNameListener, mySearchListener, myEventHandler);
        return cell;
    }

    private void removeCell(AppComponentCell cell) {
        remove(cell);
        myEventHandler.removeCell(cell);
        // The cell is closed only after it has left both the container and the handler.
        cell.close();
    }

    private JPanel createTitle(AppComponentsGroup group) {
        JPanel title = new NonOpaquePanel(new BorderLayout());
        title.setBorder(JBUI.Borders.empty(8, 10, 4, 10));
        // The label takes the title as it stands now. Later titleWithCount or titleWithEnabled
        // calls update it through group.titleLabel.
        JLabel label = new JLabel(group.title, group.myIcon, JLabel.LEFT);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        if (group.myForeground != null) {
            label.setForeground(group.myForeground);
        }
        group.titleLabel = label;
        title.add(label, BorderLayout.WEST);
        if (group.rightAction != null) {
            // The right-hand link appears only if rightAction was set on the group before
            // addGroup.
            title.add(group.rightAction, BorderLayout.EAST);
        }
        return title;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        String text = getEmptyText().getText();
        // The empty text is drawn only when there are no groups at all. A shown group with no
        // cells still suppresses it.
        if (myGroups.isEmpty() && text != null && !text.isEmpty()) {
            drawCenteredText(g, text);
        }
    }

    /** Grey text centred near the top, where the panel shows no add-on. */
    protected void drawCenteredText(Graphics g, String text) {
        FontMetrics metrics = g.getFontMetrics();
        g.setColor(AppComponentsUiManager.GRAY_COLOR);
        // The x position is clamped at 0 when the text is wider than the panel. The baseline sits
        // 40 px (scaled) from the top.
        g.drawString(text, Math.max(0, (getWidth() - metrics.stringWidth(text)) / 2), JBUI.scale(40));
    }
}
