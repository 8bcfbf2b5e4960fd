/*
 * Modal dialog where the user picks a state for each studio functionality. In new mode it edits
 * copies of the registry's new functionalities and offers enable-all and disable-all buttons, and
 * OK writes the states back and persists them. In settings mode it edits the registry's own
 * objects directly and snapshots their states on load, so Cancel restores the snapshot and OK only
 * closes. Each row binds a label and an option group to bean properties through a
 * BeanItemContainer, so both the buttons and the radio choices change the beans themselves.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.functionality.FunctionalityRegistry;
import com.telsaria.studio.common.functionality.StudioFunctionality;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.stream.Collectors;

public class StudioFunctionalityWindow extends StudioWindow {

    private Messages messages;
    private FunctionalityRegistry functionalityRegistry;

    /**
     * Fixed at construction. It decides which functionalities load, whether Cancel and the
     * select-all buttons appear, and whether OK saves.
     */
    private boolean newMode;

    /**
     * Holds copies in new mode and the registry's own collection in settings mode. It is filled by
     * loadFunctionalities before the container is built.
     */
    private Collection<StudioFunctionality> functionalities;
    private BeanItemContainer<StudioFunctionality> container;
    /**
     * Id-to-state snapshot taken only in settings mode. It stays null in new mode, which is why
     * onCancel checks it.
     */
    private Map<String, StudioFunctionality.State> savedStates;

    public StudioFunctionalityWindow(App app, boolean newMode) {
        super(getCaption(newMode));

        this.messages = app.getBean(Messages.class);
        this.functionalityRegistry = app.getBean(FunctionalityRegistry.class);

        this.newMode = newMode;

        setResizable(false);
        setModal(true);
        // There is no close button, so the window can only be left through OK or Cancel, and in
        // new mode through OK alone.
        setClosable(false);

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setSpacing(true);
        contentLayout.setMargin(true);
        contentLayout.setWidth("700px");
        setContent(contentLayout);

        Label topLabel = new Label(getMessageText());
        topLabel.setContentMode(ContentMode.HTML);
        contentLayout.addComponent(topLabel);

        contentLayout.addComponent(createFunctionalityPanel());

        if (newMode) {
            contentLayout.addComponent(createSelectAllLayout());
        }

        Component buttons = createButtonsPanel();
        contentLayout.addComponent(buttons);
        contentLayout.setComponentAlignment(buttons, Alignment.BOTTOM_RIGHT);
    }

    private Component createFunctionalityPanel() {
        // This must run first because it fills functionalities, and both the container and the
        // grid size below depend on it.
        loadFunctionalities();

        container = new BeanItemContainer<>(StudioFunctionality.class, functionalities);

        // Items and separators alternate, so n functionalities fill rows 0 to 2n-2, and this
        // exclusive bound 2n-1 keeps a separator from following the last item. With 3 items it is
        // 5: items go in rows 0, 2 and 4, separators in rows 1 and 3, and the grid allocates 6
        // rows.
        int lastRowIndex = functionalities.size() * 2 - 1;
        GridLayout gridLayout = new GridLayout(2, functionalities.size() * 2);
        gridLayout.setMargin(true);
        gridLayout.setSpacing(true);
        gridLayout.setWidth("100%");
        // Column 0 takes all spare width, so descriptions stretch while the option groups keep
        // their natural width.
        gridLayout.setColumnExpandRatio(0, 1);

        int rowIndex = 0;
        for (StudioFunctionality functionality : functionalities) {
            BeanItem<StudioFunctionality> functionalityBeanItem = container.getItem(functionality);

            Label label = new Label();
            label.setPropertyDataSource(functionalityBeanItem.getItemProperty("description"));
            label.setContentMode(ContentMode.HTML);

            OptionGroup optionGroup = new OptionGroup();
            optionGroup.setImmediate(true);
            optionGroup.addStyleName("functionality");
            // Binding to the state property writes each choice straight into the bean, which is
            // why settings mode needs a snapshot to undo changes.
            optionGroup.setPropertyDataSource(functionalityBeanItem.getItemProperty("state"));
            // Every State constant becomes an option, but only NEW gets a localized caption here.
            optionGroup.addItems((Object[])StudioFunctionality.State.values());
            optionGroup.setItemCaption(StudioFunctionality.State.NEW, messages.getMessage("StudioFunctionalityWindow.state.new"));

            gridLayout.addComponent(label, 0, rowIndex);
            gridLayout.addComponent(optionGroup, 1, rowIndex);
            rowIndex++;

            // Adds a separator after every item except the last; see lastRowIndex.
            if (rowIndex < lastRowIndex) {
                Label lineLabel = new Label(" ");
                lineLabel.setWidth("100%");
                lineLabel.setStyleName("descriptor-separator-lab");

                gridLayout.addComponent(lineLabel, 0, rowIndex, 1, rowIndex);
                rowIndex++;
            }
        }

        Panel panel = new Panel(gridLayout);
        // The panel has a fixed height, so a long list stays inside it instead of growing the
        // window.
        panel.setHeight(300, Unit.PIXELS);
        panel.addStyleName("functionality");

        return panel;
    }

    private Component createSelectAllLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        Button enableAllButton = new StudioButton(messages.getMessage("StudioFunctionalityWindow.enableAll"));
        // Sets ENABLE through each container item's state property, which changes the bean and its
        // bound option group. Nothing is persisted until OK.
        enableAllButton.addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent event) ->
                container.getItemIds().forEach(bean ->
                        container.getItem(bean).getItemProperty("state").setValue(StudioFunctionality.State.ENABLE))
        );

        Button disableAllButton = new StudioButton(messages.getMessage("StudioFunctionalityWindow.disableAll"));
        // Same as above, but with DISABLE.
        disableAllButton.addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent event) ->
                container.getItemIds().forEach(bean ->
                        container.getItem(bean).getItemProperty("state").setValue(StudioFunctionality.State.DISABLE))
        );

        layout.addComponent(enableAllButton);
        layout.addComponent(disableAllButton);

        return layout;
    }

    private Component createButtonsPanel() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        Button okButton = new StudioButton(messages.getMessage(Messages.Common.OK));
        okButton.addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent event) -> onOk());
        layout.addComponent(okButton);

        // Cancel exists only in settings mode, so in new mode OK is the only way out.
        if (!newMode) {
            Button cancelButton = new StudioButton(messages.getMessage(Messages.Common.CANCEL));
            cancelButton.addClickListener((Button.ClickListener & Serializable) (Button.ClickEvent event) -> onCancel());
            layout.addComponent(cancelButton);
        }

        return layout;
    }

    /**
     * In settings mode the edited beans are the registry's own, so OK only closes and calls no
     * save. In new mode the copies must first be written back by save.
     */
    private void onOk() {
        if (newMode) {
            save();
        }

        close();
    }

    /**
     * Restores each bean's state from the snapshot and keeps the current state for ids missing
     * from it. With no snapshot, as in new mode, this only closes the window.
     */
    private void onCancel() {
        if (savedStates != null) {
            functionalities.forEach(f -> {
                f.setState(savedStates.getOrDefault(f.getId(), f.getState()));
            });
        }

        close();
    }

    /**
     * Copies each edited state onto the registry's functionality with the same id, then asks the
     * registry to persist all states in one call.
     */
    public void save() {
        functionalities.forEach(f ->
                functionalityRegistry.getFunctionality(f.getId()).setState(f.getState()));

        functionalityRegistry.saveStates();
    }

    /**
     * New mode copies the functionalities into an insertion-ordered set, so edits stay off the
     * registry until save. Settings mode takes the registry's collection as it is and snapshots
     * its states.
     */
    private void loadFunctionalities() {
        if (newMode) {
            functionalities = functionalityRegistry.getNewFunctionalities().stream()
                    .map(StudioFunctionality::copy)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        } else {
            functionalities = functionalityRegistry.getFunctionalities();
            storeStates();
        }
    }

    /**
     * Rebuilds the snapshot from the current beans. Collectors.toMap throws IllegalStateException
     * on a duplicate id and NullPointerException on a null state.
     */
    public void storeStates() {
        savedStates = functionalities.stream()
                .collect(Collectors.toMap(StudioFunctionality::getId, StudioFunctionality::getState));
    }

    /**
     * This is static because it runs as the super constructor argument, before any instance field
     * is set.
     */
    private static String getCaption(boolean newMode) {
        return newMode ? "New CUBA Studio functionality" : "CUBA Studio functionality";
    }

    private String getMessageText() {
        return newMode ? messages.getMessage("StudioFunctionalityWindow.message.new")
                : messages.getMessage("StudioFunctionalityWindow.message.settings");
    }
}
