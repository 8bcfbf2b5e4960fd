/*
 * Shows a modal dialog with no close box in which each functionality item gets an HTML description
 * and a state selector, both bound to the item's bean properties through a BeanItemContainer. It
 * runs in two modes chosen by onStart. In start mode it edits copies of the manager's new items
 * and adds enable-all and disable-all buttons, and OK writes the copies' states back to the
 * manager and saves them. In settings mode it edits the manager's own items directly after taking
 * a snapshot of their states, and Cancel restores that snapshot while OK just closes.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.functionality.StudioFunctionality;
import com.telsaria.studio.common.functionality.StudioFunctionalityManager;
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

    private Messages msg;
    private StudioFunctionalityManager functionalityManager;

    /**
     * Chooses the mode: true for the start-up prompt about new items, false for the settings view.
     */
    private boolean onStart;

    private Collection<StudioFunctionality> functionality;
    private BeanItemContainer<StudioFunctionality> container;

    /**
     * Id-to-state snapshot taken only in settings mode; stays null in start mode.
     */
    private Map<String, StudioFunctionality.State> savedStates;

    public StudioFunctionalityWindow(App app, boolean onStart) {
        super(getWindowName(onStart));
        this.msg = app.getBean(Messages.class);
        this.functionalityManager = app.getBean(StudioFunctionalityManager.class);
        this.onStart = onStart;

        setResizable(false);
        setModal(true);
        // With no close box, the dialog is left through its OK or Cancel buttons.
        setClosable(false);

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setWidth("700px");
        setContent(layout);

        Label message = new Label(getMessage());
        message.setContentMode(ContentMode.HTML);
        layout.addComponent(message);

        layout.addComponent(createFunctionalityLayout());
        if(onStart) {
            layout.addComponent(createSelectAllLayout());
        }
        Component buttonsPanel = createButtonsPanel();
        layout.addComponent(buttonsPanel);
        layout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);
    }


    private Component createFunctionalityLayout() {
        // Must run before the container is built, because it fills functionality and, in settings
        // mode, the saved states.
        initFunctionality();

        this.container = new BeanItemContainer<>(StudioFunctionality.class, functionality);

        // n items need n rows plus n-1 separator rows between them. For 3 items rowsCount is 5:
        // items go on rows 0, 2 and 4 and separators on rows 1 and 3, with none after the last
        // item because row then equals 5. The grid is declared with 2n = 6 rows, one more than
        // used.
        int rowsCount = functionality.size() * 2 - 1;
        GridLayout funcGrid = new GridLayout(2, functionality.size() * 2);
        funcGrid.setMargin(true);
        funcGrid.setSpacing(true);
        funcGrid.setWidth("100%");
        funcGrid.setColumnExpandRatio(0, 1);

        int row = 0;

        for (StudioFunctionality f : functionality) {
            BeanItem<StudioFunctionality> item = container.getItem(f);

            Label descrLab = new Label();
            descrLab.setPropertyDataSource(item.getItemProperty("description"));
            descrLab.setContentMode(ContentMode.HTML);

            OptionGroup stateOptionGroup = new OptionGroup();
            stateOptionGroup.setImmediate(true);
            stateOptionGroup.addStyleName("functionality");
            // Binding to the bean property means a selection writes straight into the
            // StudioFunctionality object, which in settings mode is the manager's own instance.
            stateOptionGroup.setPropertyDataSource(item.getItemProperty("state"));
            stateOptionGroup.addItems(StudioFunctionality.State.values());

            // Only NEW gets a translated caption; the other states keep their default captions.
            stateOptionGroup.setItemCaption(StudioFunctionality.State.NEW,
                    msg.get("StudioFunctionalityWindow.state.new"));

            funcGrid.addComponent(descrLab, 0, row);
            funcGrid.addComponent(stateOptionGroup, 1, row++);

            if (row < rowsCount) {
                Label separatorLab = new Label(" ");
                separatorLab.setWidth("100%");
                separatorLab.setStyleName("descriptor-separator-lab");
                // The separator spans both columns of its row, and row++ moves past it to the next
                // item row.
                funcGrid.addComponent(separatorLab, 0, row, 1, row++);
            }
        }

        Panel funcPanel = new Panel(funcGrid);
        funcPanel.setHeight(300, Sizeable.Unit.PIXELS);
        funcPanel.addStyleName("functionality");

        return funcPanel;

    }

    private Component createSelectAllLayout() {
        HorizontalLayout selectAllLayout = new HorizontalLayout();
        selectAllLayout.setSpacing(true);

        Button enableAllButton = new StudioButton(msg.get("StudioFunctionalityWindow.enableAll"));
        // Setting the value through the container's item property updates the bean and the option
        // group bound to it at once.
        enableAllButton.addClickListener((Button.ClickListener & Serializable) event ->
                container.getItemIds().forEach(id ->
                        container.getItem(id).getItemProperty("state").setValue(StudioFunctionality.State.ENABLE)));

        Button disableAllButton = new StudioButton(msg.get("StudioFunctionalityWindow.disableAll"));
        disableAllButton.addClickListener((Button.ClickListener & Serializable) event ->
                container.getItemIds().forEach(id ->
                        container.getItem(id).getItemProperty("state").setValue(StudioFunctionality.State.DISABLE)));

        selectAllLayout.addComponent(enableAllButton);
        selectAllLayout.addComponent(disableAllButton);

        return selectAllLayout;
    }


    private Component createButtonsPanel() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);

        Button okButton =  new StudioButton(msg.get(Messages.Common.OK));
        okButton.addClickListener((Button.ClickListener & Serializable) event -> commit());
        buttonsLayout.addComponent(okButton);

        if(!onStart) {
            Button cancelButton =  new StudioButton(msg.get(Messages.Common.CANCEL));
            cancelButton.addClickListener((Button.ClickListener & Serializable) event -> cancel());
            buttonsLayout.addComponent(cancelButton);
        }

        return buttonsLayout;
    }

    /**
     * In settings mode the edits already sit on the manager's objects, so nothing is copied back
     * here.
     */
    private void commit() {
        if(onStart) {
            saveFunctionalitySettings();
        }
        close();
    }

    private void cancel() {
        if (savedStates != null) {
            // getOrDefault leaves an item unchanged if its id was not in the snapshot.
            functionality.forEach(sf ->
                    sf.setState(savedStates.getOrDefault(sf.getId(), sf.getState())));
        }
        close();
    }

    public void saveFunctionalitySettings(){
        // Copies each edited state onto the manager's object with the same id, then has the
        // manager persist all settings.
        functionality.forEach(f ->
            functionalityManager.getFunctionality(f.getId()).setState(f.getState()));

        functionalityManager.saveFunctionalitySettings();
    }

    private void initFunctionality() {
        if (onStart) {
            // Copies keep start-mode edits away from the manager's objects until OK. The
            // LinkedHashSet keeps the manager's order and drops copies that compare equal.
            this.functionality = functionalityManager.getNewFunctionality().stream()
                    .map(StudioFunctionality::copy)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        } else {
            this.functionality = functionalityManager.getAllFunctionality();
            saveInitialStates();
        }
    }

    public void saveInitialStates() {
        // Two items sharing an id would make toMap throw IllegalStateException.
        savedStates = functionality.stream()
                .collect(Collectors.toMap(StudioFunctionality::getId, StudioFunctionality::getState));
    }

    private static String getWindowName(boolean onStart) {
        return onStart ? "New CUBA Studio functionality" : "CUBA Studio functionality";
    }

    private String getMessage() {
        if (onStart) {
            return msg.get("StudioFunctionalityWindow.message.new");
        }
        return msg.get("StudioFunctionalityWindow.message.settings");
    }

}
