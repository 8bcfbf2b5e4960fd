/*
 * Builds an editor notification bar whose link area holds icon-and-text buttons, each driven by an
 * ActionInfo that supplies caption, icon, id, order and click handling. createActionButton turns
 * an ActionInfo into a CubaActionButton and appends it to the inherited links panel;
 * findActionBtnById and getIntentionActions later scan that same panel, so they see only
 * CubaActionButton children. Each such button is also offered as an intention action whose invoke
 * clicks the button and which compares by the button's order. PopupActionInfo turns a click into a
 * single-selection popup table of items plus optional "not found" and "create" rows, and routes
 * the choice to onSelectItem or onCreateItem.
 */
package com.telsaria.studio.intellij.ui;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.IntentionActionWithOptions;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.components.panels.HorizontalLayout;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.table.IconTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaEditorNotificationPanel extends EditorNotificationPanel {
    public CubaEditorNotificationPanel() {
        // The bar takes the theme's advertiser background color.
        super(JBUI.CurrentTheme.Advertiser.background());

        // Buttons are laid out left to right with a scaled 10 pixel gap.
        myLinksPanel.setLayout(new HorizontalLayout(JBUI.scale(10)));
        // The links panel is re-added at the west edge of its parent; if it has no parent yet, its
        // default placement is kept.
        Container parent = myLinksPanel.getParent();
        if (parent != null) {
            parent.remove(myLinksPanel);
            parent.add(BorderLayout.WEST, myLinksPanel);

            // Only a JComponent parent can take the 1 pixel top and bottom empty border.
            if (parent instanceof JComponent) {
                ((JComponent) parent).setBorder(JBUI.Borders.empty(1, 0));
            }
        }
    }

    /**
     * One intention per CubaActionButton, in panel order; other components are skipped, and with
     * no buttons the list is empty.
     */
    public List<IntentionAction> getIntentionActions() {
        Stream<Component> components = Arrays.stream(myLinksPanel.getComponents());
        return components.filter(it -> it instanceof CubaActionButton)
                .map(it -> (CubaActionButton) it)
                .map(ActionButtonIntention::new)
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public IntentionActionWithOptions getIntentionAction() {
        // Always null here; the button intentions come from getIntentionActions.
        return null;
    }

    /**
     * Each call makes a new Presentation and a new button appended at the end of the panel, so
     * panel order follows call order; the caption serves both as the button text and as its action
     * place.
     */
    public ActionButton createActionButton(ActionInfo actionInfo) {
        Presentation presentation = new Presentation();
        presentation.setIcon(actionInfo.getIcon());
        presentation.setText(actionInfo.getCaption());

        CubaActionButton button = new CubaActionButton(new AnAction() {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                // A click, by mouse or through ActionButtonIntention.invoke, ends in the
                // ActionInfo's handler.
                actionInfo.onClickNotificationBtn(e);
            }
        }, presentation, actionInfo.getCaption());

        // Order and id are copied once here, so later changes in what the ActionInfo returns do
        // not reach the button.
        button.setActionOrder(actionInfo.getOrder());
        button.actionId = actionInfo.getId();
        myLinksPanel.add(button);

        return button;
    }

    /**
     * The button made by createActionButton for the action with the given id (its caption unless
     * the action gives another), or null.
     */
    @Nullable
    public ActionButton findActionBtnById(String id) {
        // The first match in panel order wins, so if two buttons share an id only the earlier one
        // is found.
        return Arrays.stream(myLinksPanel.getComponents())
                .filter(it -> it instanceof CubaActionButton)
                .map(it -> (CubaActionButton) it)
                .filter(it -> Objects.equals(it.actionId, id))
                .findFirst()
                .orElse(null);
    }

    /**
     * The order and actionId fields are set by createActionButton; order is read by
     * ActionButtonIntention.compareTo.
     */
    public static class CubaActionButton extends ActionButtonWithText {
        int order;
        String actionId;

        public CubaActionButton(AnAction action, Presentation presentation, String actionPlace) {
            // NAVBAR_MINIMUM_BUTTON_SIZE is the button's minimum size.
            super(action, presentation, actionPlace, ActionToolbar.NAVBAR_MINIMUM_BUTTON_SIZE);
        }

        /**
         * Text and icon come from the presentation built in createActionButton.
         */
        public String getText() {
            return myPresentation.getText();
        }

        public Icon getIcon() {
            return myPresentation.getIcon();
        }

        public void setActionOrder(int order) {
            this.order = order;
        }
    }

    /**
     * The id defaults to the caption and the order to 0, so two actions with the same caption and
     * no getId override share an id.
     */
    public static abstract class ActionInfo {
        @NotNull
        public abstract Icon getIcon();
        @NotNull
        public abstract String getCaption();

        public abstract void onClickNotificationBtn(AnActionEvent e);

        @NotNull
        public String getId() {
            return getCaption();
        }

        public int getOrder() {
            return 0;
        }
    }

    public static abstract class PopupActionInfo<T> extends ActionInfo {
        @Override
        public void onClickNotificationBtn(AnActionEvent e) {
            // The items are copied into an Object list so caption strings can be appended beside
            // items of type T without changing the list getItems returned.
            List<Object> items = new ArrayList<>(getItems());

            final String notFoundCaption = getNotFoundCaption();

            // Example: no items, not-found caption "None", create caption "New" gives rows "None",
            // "New"; with items present "None" is never added.
            if (items.isEmpty() && StringUtil.isNotEmpty(notFoundCaption)) {
                items.add(notFoundCaption);
            }

            final String createItemCaption = getCreateItemCaption();
            // A blank create caption adds no row, while the not-found check above only rejects an
            // empty one.
            if (StringUtils.isNotBlank(createItemCaption)) {
                items.add(createItemCaption);
            }

            final ItemsTable itemsTable = new ItemsTable(this, items);

            PopupChooserBuilder chooserBuilder = new PopupChooserBuilder(itemsTable);
            chooserBuilder.setItemChoosenCallback(() -> {
                final Object selectedItem = itemsTable.getSelectedItem();
                // Choices are matched to the captions with equals, so picking the not-found row
                // does nothing and an item equal to the create caption runs onCreateItem.
                if (selectedItem == null || selectedItem.equals(notFoundCaption)) {
                    return;
                }

                if (selectedItem.equals(createItemCaption)) {
                    onCreateItem();
                } else {
                    //noinspection unchecked
                    onSelectItem((T) selectedItem);
                }
            });
            chooserBuilder.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            JBPopup popup = chooserBuilder.createPopup();

            // A mouse click places the popup under the clicked component; a mouse event whose
            // source is not a Component shows no popup; any other event uses the best position for
            // the event's data context.
            InputEvent inputEvent = e.getInputEvent();
            if (inputEvent instanceof MouseEvent) {
                Object source = inputEvent.getSource();
                if (source instanceof Component) {
                    // invokeLater shows the popup after the current event has been handled.
                    ApplicationManager.getApplication().invokeLater(() ->
                            popup.showUnderneathOf(((Component) source)));
                }
            } else {
                ApplicationManager.getApplication().invokeLater(() ->
                        popup.showInBestPositionFor(e.getDataContext()));
            }
        }

        /**
         * Subclasses give the rows to list and handle the chosen one; the other hooks default to
         * no icon, no extra rows and no create handling.
         */
        protected abstract List<T> getItems();
        protected abstract void onSelectItem(@NotNull T item);

        @Nullable
        protected Icon getItemIcon(@NotNull Object item) {
            return null;
        }

        protected String getNotFoundCaption() {
            return null;
        }

        @Nullable
        protected String getCreateItemCaption() {
            return null;
        }

        protected void onCreateItem() {
            // do nothing by default
        }
    }

    /**
     * A single-column table where each row's value is the list element itself, captions included.
     */
    private static class ItemsTable extends JBTable {
        private final ListTableModel itemsTableModel = new ListTableModel(new ColumnInfo<Object, Object>("VALUE") {
            @Nullable
            @Override
            public Object valueOf(Object o) {
                return o;
            }
        });

        public ItemsTable(PopupActionInfo actionInfo, List items) {
            itemsTableModel.setItems(items);

            setModel(itemsTableModel);
            // No header and no grid, so it reads as a plain list.
            setTableHeader(null);
            setShowGrid(false);

            setDefaultRenderer(Object.class, new IconTableCellRenderer<Object>() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
                    JLabel component = (JLabel) super.getTableCellRendererComponent(table, value, selected, focused, row, column);

                    // Objects.toString turns a null value into "null" before the caption checks.
                    final String stringValue = Objects.toString(value);

                    // Add a separator line above the 'createItemCaption' row
                    if (Objects.equals(stringValue, actionInfo.getCreateItemCaption())) {
                        // The create row gets a 2 pixel top line in the header border color plus
                        // inner padding.
                        component.setBorder(BorderFactory.createCompoundBorder(
                                JBUI.Borders.customLine(JBUI.CurrentTheme.ToolWindow.headerBorderBackground(), 2, 0 , 0, 0),
                                JBUI.Borders.empty(2, 4, 4, 4)));
                    }

                    // The not-found row is drawn by a new label in the disabled color, without the
                    // icon or selection colors of the base renderer.
                    if (Objects.equals(stringValue, actionInfo.getNotFoundCaption())) {
                        JLabel label = new JLabel();
                        label.setForeground(JBUI.CurrentTheme.Label.disabledForeground());
                        label.setBorder(JBUI.Borders.empty(4));

                        label.setText(stringValue);
                        return label;
                    } else {
                        return component;
                    }
                }

                @Nullable
                @Override
                protected Icon getIcon(@NotNull Object value, JTable table, int row) {
                    // The create item row gets a fixed icon, other rows ask the action info
                    if (Objects.equals(Objects.toString(value), actionInfo.getCreateItemCaption())) {
                        return AllIcons.Nodes.EntryPoints;
                    } else {
                        return actionInfo.getItemIcon(value);
                    }
                }
            });

            setBorder(JBUI.Borders.empty(0, 3));

            // Widths are measured once here from the rows already in the model.
            resizeColumnWidth();
        }

        /**
         * Each column gets its widest rendered cell plus 1, clamped to 72..300; for example cells
         * of 40, 150 and 400 pixels give 72, 151 and 300.
         */
        private void resizeColumnWidth() {
            TableColumnModel columnModel = getColumnModel();

            final int margin = 1;
            // The minimal column size
            final int minWidth = 72;
            // The maximal column size
            final int maxWidth = 300;

            for (int column = 0; column < getColumnCount(); column++) {
                int width = minWidth;

                for (int row = 0; row < getRowCount(); row++) {
                    TableCellRenderer renderer = this.getCellRenderer(row, column);
                    Component comp = prepareRenderer(renderer, row, column);
                    width = Math.max(comp.getPreferredSize().width + margin, width);
                }

                if(width > maxWidth)
                    width = maxWidth;

                columnModel.getColumn(column).setPreferredWidth(width);
            }
        }

        @Nullable
        public Object getSelectedItem() {
            // The row index of the current selection maps straight to the model's item, a caption
            // string or a T.
            return itemsTableModel.getItem(getSelectedRow());
        }
    }

    /**
     * Wraps a notification button so its action can be offered as an intention with the button's
     * text and icon.
     */
    private static class ActionButtonIntention implements IntentionAction, Iconable, Comparable<Object> {
        private final CubaActionButton actionButton;

        ActionButtonIntention(CubaActionButton actionButton) {
            this.actionButton = actionButton;
        }

        @Nls
        @NotNull
        @Override
        public String getText() {
            return actionButton.getText();
        }

        @Nls
        @NotNull
        @Override
        public String getFamilyName() {
            // All button intentions share this fixed family name.
            return "Editor notification option";
        }

        @Override
        public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
            // Always available, whatever the project, editor or file.
            return true;
        }

        @Override
        public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
            // Clicking runs the same AnAction a mouse click would, ending in
            // onClickNotificationBtn.
            actionButton.click();
        }

        @Override
        public boolean startInWriteAction() {
            // invoke runs outside a write action.
            return false;
        }

        @Override
        public Icon getIcon(int flags) {
            return actionButton.getIcon();
        }

        @Override
        public int compareTo(@NotNull Object o) {
            if (o instanceof ActionButtonIntention) {
                // Intentions order by ascending button order; against any other object this one
                // ranks after it.
                return Integer.compare(actionButton.order, ((ActionButtonIntention) o).actionButton.order);
            }

            return 1;
        }
    }
}
