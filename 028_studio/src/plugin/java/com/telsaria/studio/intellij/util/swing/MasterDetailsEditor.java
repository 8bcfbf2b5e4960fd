/*
 * Builds a master-details dialog in which a single-selection table of values sits on the left
 * third of a splitter and the property form for the selected value fills a scrollable panel on the
 * right. Subclasses supply the columns, how a new value is made and how its form is built. A
 * toolbar above the table adds, removes and reorders rows through the shared table model. Each
 * form is created lazily on first selection and cached in a map keyed by the value, so later
 * selections of an equal value reuse the same form and its edits.
 */
package com.telsaria.studio.intellij.util.swing;

import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.ui.AnActionButtonUpdater;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBScrollPane;

import java.awt.Component;
import java.awt.Container;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MasterDetailsEditor<Value> extends CubaDialogWrapper {

    public StudioTable<CubaAbstractTableModel<Value>, Value> table;
    public CubaAbstractTableModel<Value> model;

    protected JBSplitter split;
    protected JPanel mainPanel;
    protected JPanel rightPanel;

    /**
     * Cache of property forms keyed by value through HashMap, so equals and hashCode of Value
     * decide which form a row gets; equal values share one form.
     */
    protected Map<Value, AbstractPropertyForm<Value>> properties = new HashMap<>();
    public Project project;

    protected MasterDetailsEditor(@Nullable Project project) {
        super(project);
        this.project = project;
        isCtrlEnterCommitShortcut = true;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new StudioMigLayout(new LC().insets("0px").fill()));

        JPanel panel = createTable();

        // Horizontal splitter with the first component given 0.33 of the width, e.g. 300 of a 900
        // pixel dialog for the table.
        split = new JBSplitter(false, 0.33f);
        split.setFirstComponent(panel);

        rightPanel = new JPanel();
        rightPanel.setLayout(new StudioMigLayout(new LC().insets("0px").fill()));

        JBScrollPane scroll = new JBScrollPane(rightPanel,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setBorder(BorderFactory.createEmptyBorder());

        split.setSecondComponent(scroll);

        mainPanel.add(split, new CC().wrap().growX().width("100%"));
        // Making the panel a focus cycle root lets the custom policy below place initial focus on
        // the table.
        mainPanel.setFocusCycleRoot(true);
        mainPanel.setFocusTraversalPolicy(new MyFocusTraversalPolicy());

        return mainPanel;
    }

    protected JPanel createTable() {
        model = new MyCubaAbstractTableModel();
        table = new StudioTable<>(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Enlarges rows by 40 percent, truncated to an int, e.g. a 20 pixel row becomes 28.
        table.setRowHeight((int) (table.getRowHeight() * 1.4));

        table.addSelectionListener((event -> {
            // Ignores intermediate events while a selection drag is still adjusting, so the form
            // panel is rebuilt only once per final selection.
            if (event.getValueIsAdjusting()) {
                return;
            }

            Value selectedItem = table.getSelectedRowValue();
            // The panel is always cleared, so an empty selection leaves the details side blank.
            rightPanel.removeAll();
            if (selectedItem != null) {
                AbstractPropertyForm<Value> form = properties.get(selectedItem);
                if (form == null) {
                    form = createPropertiesForm(selectedItem);
                    properties.put(selectedItem, form);
                }
                rightPanel.add(form, new CC().growX().alignY("top"));
            }
            rightPanel.revalidate();
            rightPanel.repaint();
        }));

        return createTableDecorator();
    }

    protected JPanel createTableDecorator() {
        return ToolbarDecorator.createDecorator(table)
                .setAddAction((button) -> {
                    MasterDetailsEditor.this.addNewItem();
                })
                .setRemoveAction((button) -> {
                    MasterDetailsEditor.this.removeItem();
                })
                .setMoveUpAction((button) -> {
                    MasterDetailsEditor.this.moveUpItem();
                })
                .setMoveDownAction((button) -> {
                    MasterDetailsEditor.this.moveDownItem();
                })
                .setToolbarPosition(ActionToolbarPosition.TOP)
                .setButtonComparator("Add", "Remove", "Up", "Down")

                .setRemoveActionUpdater(new RemoveActionButtonUpdater())

                .setMoveDownActionUpdater(new MoveActionUpdater(false))
                .setMoveUpActionUpdater(new MoveActionUpdater(true))
                .createPanel();
    }

    protected void moveDownItem() {
        Value item = table.getSelectedRowValue();
        if (item == null) {
            return;
        }

        // The last row cannot move down, so the method stops here rather than inserting past the
        // end.
        if (model.isLast(item)) {
            return;
        }

        int index = model.indexOf(item);
        model.removeRow(index);
        // Removal shifts later rows up, so inserting at index + 1 puts the item one step lower,
        // e.g. row 1 of 4 ends at row 2.
        model.addRowAt(index + 1, item);
        // Reselects the moved row so the same item stays selected and further clicks keep moving
        // it.
        table.setRowSelectionInterval(index + 1, index + 1);
    }

    protected void moveUpItem() {
        Value item = table.getSelectedRowValue();
        if (item == null) {
            return;
        }

        if (model.isFirst(item)) {
            return;
        }

        int index = model.indexOf(item);
        model.removeRow(index);
        model.addRowAt(index - 1, item);
        // Same remove-then-insert scheme as moving down, e.g. row 2 ends at row 1, with the
        // selection following it.
        table.setRowSelectionInterval(index - 1, index - 1);
    }

    protected void removeItem() {
        List<Value> selectedItemsValues = table.getSelectedRowsValues();
        // Items the subclass refuses to delete are dropped, and if none remain nothing changes.
        List<Value> itemsToDelete = selectedItemsValues.stream()
                .filter(this::isItemCanBeDeleted)
                .collect(Collectors.toList());

        if (itemsToDelete.isEmpty()) {
            return;
        }

        int index = 0;
        for (Value item : itemsToDelete) {
            // Drops the cached form along with the row so a later equal value gets a fresh form.
            properties.remove(item);
            index = model.indexOf(item);
            // afterwards index points to the row above the removed one
            model.removeRow(index--);
        }

        // After deleting row 3, index is 2 and row 2 gets selected; deleting row 0 leaves index at
        // -1, so no row is selected.
        if (model.size() > 0 && index >= 0) {
            table.setRowSelectionInterval(index, index);
        }
    }

    @NotNull
    protected abstract AbstractPropertyForm<Value> createPropertiesForm(Value value);

    @NotNull
    protected abstract Value createNewItem();

    /**
     * Property names tried in order when focusing a new item's form; the default empty list means
     * no field gets focus.
     */
    protected List<String> getDefaultFocusPropertyNames() {
        return Collections.emptyList();
    }

    protected void addNewItem() {
        // The new item is inserted just after the selected row, e.g. selected row 2 gives insert
        // position 3, or appended when nothing is selected.
        Value valueForBefore = table.getSelectedRowValue();
        Value newItem = createNewItem();
        if (valueForBefore != null) {
            int insertIndex = model.indexOf(valueForBefore);
            model.addRowAt(++insertIndex, newItem);
        } else {
            model.addRow(newItem);
        }
        int index = model.indexOf(newItem);
        // Selecting the new row fires the selection listener, which creates and caches its form
        // before applyDefaultFocus looks it up.
        table.setRowSelectionInterval(index, index);

        applyDefaultFocus();
    }

    private void applyDefaultFocus() {
        Value item = table.getSelectedRowValue();
        if (item == null) {
            return;
        }

        AbstractPropertyForm<Value> form = findFormByValue(item);
        if (form == null) {
            return;
        }

        // Focus goes to the first listed property for which the form returns a field; names
        // without a field are skipped.
        for (String defaultFocusPropertyName : getDefaultFocusPropertyNames()) {
            JComponent field = form.getField(defaultFocusPropertyName);
            if (field != null) {
                field.requestFocus();
                return;
            }
        }
    }

    protected abstract List<ColumnMetaInfo<Value, ?>> createColumnMetaInfo();

    /**
     * Default rule only requires a non-empty selection, leaving the first and last row checks to
     * moveUpItem and moveDownItem.
     */
    protected boolean isItemCanBeMove(List<Value> itemList, boolean up) {
        return !itemList.isEmpty();
    }

    protected boolean isItemCanBeDeleted(@Nullable Value item) {
        return item != null;
    }

    @Nullable
    public AbstractPropertyForm<Value> findFormByValue(@NotNull Value value) {
        // Linear scan comparing keys by equals, returning null when no form has been built for the
        // value yet.
        return StreamEx.of(properties.entrySet()).findFirst(entry -> value.equals(entry.getKey()))
                .map(Map.Entry::getValue)
                .orElse(null);
    }

    class MoveActionUpdater implements AnActionButtonUpdater {

        protected boolean up;

        public MoveActionUpdater(boolean up) {
            this.up = up;
        }

        @Override
        public boolean isEnabled(@NotNull AnActionEvent e) {
            List<Value> value = table.getSelectedRowsValues();
            // The boolean up decides which button this updater serves and is forwarded to
            // isItemCanBeMove.
            return isItemCanBeMove(value, up);
        }
    }

    class MyCubaAbstractTableModel extends CubaAbstractTableModel<Value> {
        public MyCubaAbstractTableModel() {
            super();
            init();
        }

        @Override
        protected List<ColumnMetaInfo<Value, ?>> createColumnMetaInfo() {
            // Column definitions come from the enclosing editor's abstract method, so each
            // subclass defines its own columns.
            return MasterDetailsEditor.this.createColumnMetaInfo();
        }
    }

    class MyFocusTraversalPolicy extends LayoutFocusTraversalPolicy {
        MyFocusTraversalPolicy() {
            super();
        }

        @Override
        public Component getDefaultComponent(Container aContainer) {
            // The table is the component that receives focus first when the dialog's panel gains
            // focus.
            return table;
        }
    }

    class RemoveActionButtonUpdater implements AnActionButtonUpdater {

        RemoveActionButtonUpdater() {
        }

        @Override
        public boolean isEnabled(@NotNull AnActionEvent e) {
            Value item = table.getSelectedRowValue();
            return isItemCanBeDeleted(item);
        }
    }
}
