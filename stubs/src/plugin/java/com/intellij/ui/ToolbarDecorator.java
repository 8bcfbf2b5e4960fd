// Stand-in for IntelliJ's com.intellij.ui.ToolbarDecorator (not in kotlin-compiler): builds a panel around
// the code's table, tree or list (in a scroll pane) with a toolbar of buttons above or below it: add,
// edit, remove, up and down for the handlers the code sets, then the code's extra action buttons. A
// button runs the code's handler; its enabled state follows the code's updaters (edit, remove and the
// moves also need a selection) and is refreshed whenever the selection changes. The panel takes the
// border the code sets.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.border.Border;

import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Builds plain JButtons only for the handlers and extra actions the code sets, showing an action's
 * text when it has no icon; IntelliJ's ToolbarDecorator builds an action toolbar and adds default
 * add, remove and move actions for a table or list whose model is editable.
 */
public class ToolbarDecorator {
    private final JComponent component;
    private final List<AnActionButton> extraActions = new ArrayList<>();
    private AnActionButtonRunnable addAction;
    private AnActionButtonRunnable editAction;
    private AnActionButtonRunnable removeAction;
    private AnActionButtonRunnable moveUpAction;
    private AnActionButtonRunnable moveDownAction;
    private AnActionButtonUpdater addActionUpdater;
    private AnActionButtonUpdater editActionUpdater;
    private AnActionButtonUpdater removeActionUpdater;
    private AnActionButtonUpdater moveUpActionUpdater;
    private AnActionButtonUpdater moveDownActionUpdater;
    private String addName = "Add";
    private String editName = "Edit";
    private String removeName = "Remove";
    private boolean addDisabled;
    private boolean removeDisabled;
    private boolean upDownDisabled;
    private ActionToolbarPosition position = ActionToolbarPosition.BOTTOM;
    private List<String> buttonOrder;
    private Dimension preferredSize;
    private Dimension minimumSize;
    private Border panelBorder;

    private ToolbarDecorator(JComponent component) {
        this.component = component;
    }

    @NotNull
    public static ToolbarDecorator createDecorator(@NotNull JComponent component) {
        return new ToolbarDecorator(component);
    }

    public ToolbarDecorator setAddAction(AnActionButtonRunnable action) {
        addAction = action;
        return this;
    }

    public ToolbarDecorator setEditAction(AnActionButtonRunnable action) {
        editAction = action;
        return this;
    }

    public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) {
        removeAction = action;
        return this;
    }

    public ToolbarDecorator setMoveUpAction(AnActionButtonRunnable action) {
        moveUpAction = action;
        return this;
    }

    public ToolbarDecorator setMoveDownAction(AnActionButtonRunnable action) {
        moveDownAction = action;
        return this;
    }

    public ToolbarDecorator setAddActionUpdater(AnActionButtonUpdater updater) {
        addActionUpdater = updater;
        return this;
    }

    public ToolbarDecorator setEditActionUpdater(AnActionButtonUpdater updater) {
        editActionUpdater = updater;
        return this;
    }

    public ToolbarDecorator setRemoveActionUpdater(AnActionButtonUpdater updater) {
        removeActionUpdater = updater;
        return this;
    }

    public ToolbarDecorator setMoveUpActionUpdater(AnActionButtonUpdater updater) {
        moveUpActionUpdater = updater;
        return this;
    }

    public ToolbarDecorator setMoveDownActionUpdater(AnActionButtonUpdater updater) {
        moveDownActionUpdater = updater;
        return this;
    }

    public ToolbarDecorator setAddActionName(String name) {
        addName = name;
        return this;
    }

    public ToolbarDecorator setEditActionName(String name) {
        editName = name;
        return this;
    }

    public ToolbarDecorator setRemoveActionName(String name) {
        removeName = name;
        return this;
    }

    public ToolbarDecorator disableAddAction() {
        addDisabled = true;
        return this;
    }

    public ToolbarDecorator disableRemoveAction() {
        removeDisabled = true;
        return this;
    }

    public ToolbarDecorator disableUpDownActions() {
        upDownDisabled = true;
        return this;
    }

    public ToolbarDecorator addExtraAction(@NotNull AnActionButton action) {
        extraActions.add(action);
        return this;
    }

    public ToolbarDecorator addExtraActions(AnActionButton... actions) {
        extraActions.addAll(Arrays.asList(actions));
        return this;
    }

    public ToolbarDecorator setToolbarPosition(ActionToolbarPosition position) {
        this.position = position;
        return this;
    }

    public ToolbarDecorator setButtonComparator(String... names) {
        buttonOrder = Arrays.asList(names);
        return this;
    }

    public ToolbarDecorator setButtonComparator(AnActionButton... buttons) {
        List<String> names = new ArrayList<>();
        for (AnActionButton button : buttons) {
            names.add(button.getText());
        }
        buttonOrder = names;
        return this;
    }

    public ToolbarDecorator setPreferredSize(Dimension size) {
        preferredSize = size;
        return this;
    }

    public ToolbarDecorator setMinimumSize(Dimension size) {
        minimumSize = size;
        return this;
    }

    public ToolbarDecorator setPanelBorder(Border border) {
        panelBorder = border;
        return this;
    }

    public ToolbarDecorator setVisibleRowCount(int rowCount) {
        if (component instanceof JList) {
            ((JList<?>) component).setVisibleRowCount(rowCount);
        } else if (component instanceof JTable) {
            JTable table = (JTable) component;
            table.setPreferredScrollableViewportSize(new Dimension(
                    table.getPreferredScrollableViewportSize().width, rowCount * table.getRowHeight()));
        } else if (component instanceof JTree) {
            ((JTree) component).setVisibleRowCount(rowCount);
        }
        return this;
    }

    public JPanel createPanel() {
        Map<AnActionButton, AnActionButtonUpdater> buttons = new LinkedHashMap<>();
        if (addAction != null && !addDisabled) buttons.put(new HandlerButton(addName, addAction, false), addActionUpdater);
        if (editAction != null) buttons.put(new HandlerButton(editName, editAction, true), editActionUpdater);
        if (removeAction != null && !removeDisabled) buttons.put(new HandlerButton(removeName, removeAction, true), removeActionUpdater);
        if (moveUpAction != null && !upDownDisabled) buttons.put(new HandlerButton("Up", moveUpAction, true), moveUpActionUpdater);
        if (moveDownAction != null && !upDownDisabled) buttons.put(new HandlerButton("Down", moveDownAction, true), moveDownActionUpdater);
        for (AnActionButton extra : extraActions) {
            buttons.put(extra, null);
        }
        List<AnActionButton> ordered = new ArrayList<>(buttons.keySet());
        if (buttonOrder != null) {
            ordered.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        }

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        Map<AnActionButton, JButton> swingButtons = new LinkedHashMap<>();
        for (AnActionButton action : ordered) {
            action.setContextComponent(component);
            JButton button = new JButton(action.getIcon() == null ? action.getText() : null, action.getIcon());
            button.setToolTipText(action.getDescription() != null ? action.getDescription() : action.getText());
            button.addActionListener(e -> {
                AnActionEvent event = createEvent();
                action.update(event);
                if (isEnabled(action, buttons.get(action), event)) {
                    action.actionPerformed(event);
                }
                updateButtons(swingButtons, buttons);
            });
            swingButtons.put(action, button);
            toolbar.add(button);
        }

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(toolbar, position == ActionToolbarPosition.TOP ? BorderLayout.NORTH : BorderLayout.SOUTH);
        panel.add(ScrollPaneFactory.createScrollPane(component), BorderLayout.CENTER);
        if (preferredSize != null) panel.setPreferredSize(preferredSize);
        if (minimumSize != null) panel.setMinimumSize(minimumSize);
        if (panelBorder != null) panel.setBorder(panelBorder);

        Runnable refresh = () -> updateButtons(swingButtons, buttons);
        if (component instanceof JTable) {
            ((JTable) component).getSelectionModel().addListSelectionListener(e -> refresh.run());
        } else if (component instanceof JList) {
            ((JList<?>) component).addListSelectionListener(e -> refresh.run());
        } else if (component instanceof JTree) {
            ((JTree) component).addTreeSelectionListener(e -> refresh.run());
        }
        refresh.run();
        return panel;
    }

    private int rank(AnActionButton button) {
        int index = buttonOrder.indexOf(button.getText());
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /**
     * The event's data context answers only the "contextComponent" key and gives null for every
     * other key, whereas IntelliJ's toolbar events get their data from the component hierarchy.
     */
    private AnActionEvent createEvent() {
        return AnActionEvent.createFromDataContext("ToolbarDecoratorToolbar", null,
                dataId -> "contextComponent".equals(dataId) ? component : null);
    }

    private void updateButtons(Map<AnActionButton, JButton> swingButtons,
                               Map<AnActionButton, AnActionButtonUpdater> updaters) {
        AnActionEvent event = createEvent();
        swingButtons.forEach((action, button) -> {
            action.update(event);
            button.setVisible(action.isVisible());
            button.setEnabled(isEnabled(action, updaters.get(action), event));
        });
    }

    private boolean isEnabled(AnActionButton action, AnActionButtonUpdater updater, AnActionEvent event) {
        if (action instanceof HandlerButton && ((HandlerButton) action).needsSelection && !hasSelection()) {
            return false;
        }
        return action.isEnabledFor(event) && (updater == null || updater.isEnabled(event));
    }

    private boolean hasSelection() {
        if (component instanceof JTable) return ((JTable) component).getSelectedRowCount() > 0;
        if (component instanceof JList) return !((JList<?>) component).isSelectionEmpty();
        if (component instanceof JTree) return ((JTree) component).getSelectionCount() > 0;
        return true;
    }

    private static class HandlerButton extends AnActionButton {
        private final AnActionButtonRunnable handler;
        private final boolean needsSelection;

        HandlerButton(String name, AnActionButtonRunnable handler, boolean needsSelection) {
            super(name);
            this.handler = handler;
            this.needsSelection = needsSelection;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            handler.run(this);
        }
    }
}
