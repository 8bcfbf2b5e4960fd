/*
 * Shows two string lists side by side, available attributes on the left and selected ones on the
 * right. The user moves items between them with arrow buttons or a double click and can reorder
 * the selected list. Each move or reorder calls the subclass's saveSelection with the selected
 * list, so a subclass can react to every change. Callers fill the lists through the two model
 * getters and read the ordered result from getValue.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.IntStreamEx;

public abstract class AttributesSelectionPanel extends JPanel {
    /**
     * Built with a CollectionListModel, like selectedAttributesList, so the casts in the model
     * getters hold.
     */
    private JBList<String> availableAttributesList = new JBList<>(new CollectionListModel<>());
    private JBList<String> selectedAttributesList;

    public AttributesSelectionPanel() {
        // Two columns, each sized to half the width, with a new row after every two cells; row 1,
        // which holds the lists, gets grow priority 200 so it takes the extra height over the
        // label row.
        super(
                new StudioMigLayout(
                        new LC().insets("0px").fill().wrapAfter(2),
                        new AC().size("50%", 0, 1),
                        new AC().growPrio(200, 1))
        );

        availableAttributesList.setEmptyText("");

        selectedAttributesList = new JBList<>(new CollectionListModel<>());
        selectedAttributesList.setEmptyText("");

        decorateAvailableAttributesList();
        decorateSelectedAttributesList();
    }

    /**
     * Called after each move or reorder with the list to persist; both move directions pass
     * selectedAttributesList.
     */
    abstract protected void saveSelection(JBList<String> list);

    public CollectionListModel<String> getAvailableAttributesModel() {
        return (CollectionListModel<String>) availableAttributesList.getModel();
    }

    public CollectionListModel<String> getSelectedAttributesModel() {
        return (CollectionListModel<String>) selectedAttributesList.getModel();
    }

    private void decorateAvailableAttributesList() {
        JBLabel availableLabel = new JBLabel(EntityResourceBundle.message("IndexesEditor.availableAttributes.title"));

        add(availableLabel, new CC().cell(0, 0).grow());

        ToolbarDecorator decorator = ToolbarDecorator.createDecorator(availableAttributesList);
        // Moves the highlighted items from the available list to the end of the selected list,
        // then saves the selected list.
        AttributesSelectionPanelMoveFromListAction moveAction = new AttributesSelectionPanelMoveFromListAction(
                this, AllIcons.General.ArrowRight, availableAttributesList,
                selectedAttributesList, selectedAttributesList
        );

        // The built-in remove and up/down actions are disabled, so items leave this list only by
        // being moved across.
        decorator.disableRemoveAction();
        decorator.disableUpDownActions();
        decorator.addExtraAction(moveAction);

        // a double click moves the selected items to the other list
        availableAttributesList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Any even click count, such as 2 or 4, triggers the move; tryToExecute runs the
                // same action the arrow button uses.
                if (event.getClickCount() % 2 == 0) {
                    ActionManager actionManager = ActionManager.getInstance();
                    actionManager.tryToExecute(
                            moveAction, event, (Component) event.getSource(), null, true
                    );
                }
            }
        });

        add(decorator.createPanel(), new CC().cell(0, 1).grow());
    }

    private void decorateSelectedAttributesList() {
        JBLabel selectedLabel = new JBLabel(EntityResourceBundle.message("IndexesEditor.selectedAttributes.title"));

        add(selectedLabel, new CC().cell(1, 0).grow());

        ToolbarDecorator decorator = ToolbarDecorator.createDecorator(selectedAttributesList);
        // Reverse direction: takes items out of the selected list and appends them to the
        // available one, still saving the selected list because that is the list that changed.
        AttributesSelectionPanelMoveFromListAction moveAction = new AttributesSelectionPanelMoveFromListAction(
                this, AllIcons.General.ArrowLeft, selectedAttributesList,
                availableAttributesList, selectedAttributesList
        );

        decorator.disableRemoveAction();
        decorator.disableUpDownActions();
        // Custom up/down buttons replace the built-in ones so that reordering also calls
        // saveSelection.
        decorator.addExtraActions(new AttributesSelectionPanelMoveAction(
                        this, selectedAttributesList, true
                ),
                new AttributesSelectionPanelMoveAction(
                        this, selectedAttributesList, false)
                , moveAction);

        selectedAttributesList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() % 2 == 0) {
                    ActionManager actionManager = ActionManager.getInstance();
                    actionManager.tryToExecute(
                            moveAction, event, (Component) event.getSource(), null, true
                    );
                }
            }
        });

        add(decorator.createPanel(), new CC().cell(1, 1).grow());
    }

    /**
     * Copies the model's items into a new list in display order; an empty list gives an empty
     * result.
     */
    protected <T> List<T> getFromList(JBList<T> list) {
        return IntStreamEx
                .range(list.getItemsCount())
                .mapToObj(list.getModel()::getElementAt)
                .toList();
    }

    /**
     * Returns the selected attributes in their on-screen order, which the up/down buttons control.
     */
    public Collection<String> getValue() {
        return getFromList(selectedAttributesList);
    }
}
