/*
 * Modal dialog that lets the user set each functionality's state, in one of two modes chosen at
 * construction. In new mode it edits copies of the service's new functionalities, offers
 * enable-all and disable-all buttons, and on OK writes the states back to the service and saves.
 * In settings mode it edits the service's collection, first taking a snapshot of the states;
 * Cancel restores that snapshot while OK only closes. The constructor builds the content from top
 * to bottom: message, scrollable grid of rows, optional bulk buttons, then the button bar.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.CommonCaptions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.functionality.Functionality;
import com.telsaria.studio.common.functionality.FunctionalityService;
import com.telsaria.studio.common.functionality.FunctionalityState;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable;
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

    private Messages config;
    private FunctionalityService functionalityService;
    /**
     * Chooses the mode: when true, copies, bulk buttons and a save on OK; when false, a snapshot
     * and a Cancel button.
     */
    private boolean newFunctionality;
    private Collection<Functionality> functionalities;
    private BeanItemContainer<Functionality> functionalityContainer;
    /**
     * State per functionality id, captured in settings mode; it stays null in new mode, which
     * makes revertAndClose skip restoring.
     */
    private Map<String, FunctionalityState> savedStates;

    public StudioFunctionalityWindow(App app, boolean newFunctionality) {
        super(getWindowCaption(newFunctionality));
        this.config = app.getBean(Messages.class);
        this.functionalityService = app.getBean(FunctionalityService.class);
        this.newFunctionality = newFunctionality;

        // Not closable, so the dialog ends only through OK or, in settings mode, Cancel.
        setResizable(false);
        setModal(true);
        setClosable(false);

        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);
        verticalLayout.setWidth("700px");
        setContent(verticalLayout);

        Label messageLab = new Label(getMessageText());
        messageLab.setContentMode(ContentMode.HTML);
        verticalLayout.addComponent(messageLab);

        // Must run before createSelectAllLayout, since it loads the functionalities and creates
        // the container that the bulk buttons iterate.
        Component functionalityPanel = createFunctionalityPanel();
        verticalLayout.addComponent(functionalityPanel);

        if (newFunctionality) {
            verticalLayout.addComponent(createSelectAllLayout());
        }

        Component buttonsPanel = createButtonsPanel();
        verticalLayout.addComponent(buttonsPanel);
        verticalLayout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);
    }

    private Component createFunctionalityPanel() {
        loadFunctionalities();

        // The container's items wrap these same bean objects, so edits through their properties
        // call the beans' setters directly.
        functionalityContainer = new BeanItemContainer<>(Functionality.class, functionalities);

        // Index past which no separator is added: with 3 items it is 5, so item rows are 0, 2 and
        // 4 and separators fall on rows 1 and 3.
        int itemCount =  functionalities.size() * 2 - 1;
        // Two rows per item leave room for a separator after each; the last reserved row stays
        // empty.
        GridLayout gridLayout = new GridLayout(2, functionalities.size() * 2);
        gridLayout.setMargin(true);
        gridLayout.setSpacing(true);
        gridLayout.setWidth("100%");
        gridLayout.setColumnExpandRatio(0, 1);
        int i = 0;
        for (Functionality functionality : functionalities) {
            BeanItem<Functionality> beanItem = functionalityContainer.getItem(functionality);
            Label label = new Label();
            // The label and option group are bound to the bean's description and state properties,
            // so selecting an option writes the state back to the bean.
            label.setPropertyDataSource(beanItem.getItemProperty("description"));
            label.setContentMode(ContentMode.HTML);
            OptionGroup optionGroup = new OptionGroup();
            optionGroup.setImmediate(true);
            optionGroup.addStyleName("functionality");
            optionGroup.setPropertyDataSource(beanItem.getItemProperty("state"));
            // Every enum value becomes an option; only NEW gets a localized caption here.
            optionGroup.addItems((Object[]) FunctionalityState.values());
            optionGroup.setItemCaption(FunctionalityState.NEW, config.getMessage("StudioFunctionalityWindow.state.new"));
            gridLayout.addComponent(label, 0, i);
            gridLayout.addComponent(optionGroup, 1, i++);
            // separator row between items, not after the last one
            if (i < itemCount) {
                Label spaceLab = new Label(" ");
                spaceLab.setWidth("100%");
                spaceLab.setStyleName("descriptor-separator-lab");
                gridLayout.addComponent(spaceLab, 0, i, 1, i);
                i++;
            }
        }
        Panel scrolledPanel = new Panel(gridLayout);
        // The fixed 300 px height lets long lists scroll inside the panel.
        scrolledPanel.setHeight(300, Sizeable.Unit.PIXELS);
        scrolledPanel.addStyleName("functionality");
        return scrolledPanel;
    }

    private Component createSelectAllLayout() {
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);

        Button enableAllBtn = new StudioButton(config.getMessage("StudioFunctionalityWindow.enableAll"));
        enableAllBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            // Setting values through the container properties updates both the beans and the bound
            // option groups.
            functionalityContainer.getItemIds().forEach(functionality -> {
                functionalityContainer.getItem(functionality).getItemProperty("state").setValue(FunctionalityState.ENABLED);
            });
        });

        Button disableAllBtn = new StudioButton(config.getMessage("StudioFunctionalityWindow.disableAll"));
        disableAllBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            functionalityContainer.getItemIds().forEach(functionality -> {
                functionalityContainer.getItem(functionality).getItemProperty("state").setValue(FunctionalityState.DISABLED);
            });
        });

        horizontalLayout.addComponent(enableAllBtn);
        horizontalLayout.addComponent(disableAllBtn);
        return horizontalLayout;
    }

    private Component createButtonsPanel() {
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);
        Button okButton = new StudioButton(config.getMessage(CommonCaptions.OK));
        okButton.addClickListener((Button.ClickListener & Serializable) event -> {
            applyAndClose();
        });

        horizontalLayout.addComponent(okButton);

        // Cancel exists only in settings mode, where a snapshot is available to restore.
        if (!newFunctionality) {
            Button cancelButton = new StudioButton(config.getMessage(CommonCaptions.CANCEL));
            cancelButton.addClickListener((Button.ClickListener & Serializable) event -> {
                revertAndClose();
            });
            horizontalLayout.addComponent(cancelButton);
        }
        return horizontalLayout;
    }

    private void applyAndClose() {
        // In settings mode OK only closes; the state edits stay on the objects bound in the grid.
        if (newFunctionality) {
            saveFunctionalities();
        }
        close();
    }

    private void revertAndClose() {
        if (savedStates != null) {
            // Ids missing from the snapshot keep their current state.
            functionalities.forEach(functionality -> functionality.setState(savedStates.getOrDefault(functionality.getId(), functionality.getState())));
        }
        close();
    }

    public void saveFunctionalities() {
        // Looks up the service's own functionality by id and copies the edited state onto it, then
        // persists everything with save.
        functionalities.forEach(functionality -> functionalityService.getFunctionality(functionality.getId()).setState(functionality.getState()));
        functionalityService.save();
    }

    private void loadFunctionalities() {
        if (newFunctionality) {
            // Each item is mapped through copy, and saveFunctionalities later writes states back
            // by id; the linked set keeps the service's iteration order for the grid rows.
            functionalities = functionalityService.getNewFunctionalities().stream()
                    .map(Functionality::copy)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        } else {
            functionalities = functionalityService.getFunctionalities();
            // The snapshot is taken before any editing, so Cancel can restore the states as
            // loaded.
            captureSavedStates();
        }
    }

    public void captureSavedStates() {
        // Collectors.toMap throws IllegalStateException on duplicate ids, so ids must be unique.
        savedStates = functionalities.stream().collect(Collectors.toMap(Functionality::getId, Functionality::getState));
    }

    private static String getWindowCaption(boolean newFunctionality) {
        return newFunctionality ? "New CUBA Studio functionality" : "CUBA Studio functionality";
    }

    private String getMessageText() {
        if (newFunctionality) {
            return config.getMessage("StudioFunctionalityWindow.message.new");
        } else {
            return config.getMessage("StudioFunctionalityWindow.message.settings");
        }
    }
}
