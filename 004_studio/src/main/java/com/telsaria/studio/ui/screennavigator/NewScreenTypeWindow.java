/*
 * Modal dialog that starts a new screen either from scratch or by extending a screen taken from
 * the project's base projects. initContentLayout builds a radio group and a hidden grid holding a
 * base-screen combo and a reference field; choosing the extend option shows the grid. Picking a
 * base screen makes ReferenceComboListener create the extension screen into newScreen and fill the
 * reference field, and ControllerRenameListener applies edits of that field back to newScreen.
 * commit opens a ScreenDesignPage on newScreen or on currentScreen and closes the dialog.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class NewScreenTypeWindow extends AbstractEditor {

    private static final String fromScratchOption = "From scratch";
    private static final String extendOption = "Extend an existing screen from application components";

    private static final String comboWidth = "475px";

    /**
     * Screen that commit opens when the from-scratch option is chosen; its module also becomes the
     * module of any extension screen.
     */
    Screen currentScreen;

    private Project project;
    private PageContainer windowManager;
    /**
     * Read by ReferenceComboListener to build the extension screen.
     */
    ScreenLoader screenFactory;

    private OptionGroup typeOptions;
    private GridLayout extendLayout;
    ComboBox baseScreenCombo;
    TextField referenceField;

    /**
     * Stays false while populateBaseScreens fills the combo, so ReferenceComboListener ignores
     * those changes and creates no screen.
     */
    boolean initialized = false;

    /**
     * Null until a base screen is chosen; ReferenceComboListener sets it and
     * ControllerRenameListener updates it.
     */
    Screen newScreen;

    public NewScreenTypeWindow(Screen currentScreen, Project project, App app) {
        super(app, "New screen");
        this.currentScreen = currentScreen;
        this.project = project;
        this.windowManager = app.getBean(PageContainer.class);
        this.screenFactory = app.getBean(ScreenLoader.class);

        setWidth("600px");
        setHeightUndefined();
        setResizable(false);
        setModal(true);

        center();

        // This needs baseScreenCombo, which only initContentLayout creates.
        populateBaseScreens();
    }

    private void populateBaseScreens() {
        baseScreenCombo.addItems(findBaseScreens());
        initialized = true;
    }

    @Override
    protected void initContentLayout(VerticalLayout content, HorizontalLayout buttonPanel) {
        content.setSpacing(true);
        content.setWidth(100, Sizeable.Unit.PERCENTAGE);
        content.setHeightUndefined();

        content.addComponent(new Label(msg.getMessage("ScreenInheritanceWindow.descrLab")));

        typeOptions = new OptionGroup(null, Arrays.asList(fromScratchOption, extendOption));
        typeOptions.setSizeUndefined();
        typeOptions.addStyleName("horizontal");
        typeOptions.setNullSelectionAllowed(false);
        typeOptions.setValue(fromScratchOption);
        typeOptions.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            // The comparison is by reference, and it matches because the group was built from
            // these same constant string instances.
            extendLayout.setVisible(event.getProperty().getValue() == extendOption);
            // Re-centres the window after the grid is shown or hidden, since the window's
            // undefined height follows its content.
            center();
        });

        content.addComponent(typeOptions);

        extendLayout = new GridLayout(2, 2);
        extendLayout.setSpacing(true);
        extendLayout.setSizeUndefined();
        extendLayout.setVisible(false);

        Label combo1Lab = new Label(msg.getMessage("ScreenInheritanceWindow.extendsLab"));
        extendLayout.addComponent(combo1Lab);
        extendLayout.setComponentAlignment(combo1Lab, Alignment.MIDDLE_RIGHT);

        baseScreenCombo = new ComboBox();
        baseScreenCombo.setNullSelectionAllowed(false);
        baseScreenCombo.setImmediate(true);
        baseScreenCombo.setFilteringMode(FilteringMode.CONTAINS);
        baseScreenCombo.setWidth(comboWidth);
        baseScreenCombo.addValueChangeListener(new ReferenceComboListener(this));
        extendLayout.addComponent(baseScreenCombo);

        Label combo2Lab = new Label(msg.getMessage("ScreenInheritanceWindow.referenceLab"));
        extendLayout.addComponent(combo2Lab);
        extendLayout.setComponentAlignment(combo2Lab, Alignment.MIDDLE_RIGHT);
        referenceField = new TextField();
        referenceField.setEnabled(false); // enabled after ancestor selection
        referenceField.setImmediate(true);
        referenceField.setRequired(true);
        referenceField.setWidth(comboWidth);
        referenceField.addValueChangeListener(new ControllerRenameListener(this));
        extendLayout.addComponent(referenceField);

        content.addComponent(extendLayout);

        super.initContentLayout(content, buttonPanel);
    }

    private List<Screen> findBaseScreens() {
        List<Screen> screens = new ArrayList<>();

        // exclude screens that are already inherited from
        List<String> extendedScreens = project.getScreens().stream()
                .filter(s -> StringUtils.isNotBlank(s.getAncestorRef()))
                .map(Screen::getAncestorRef)
                .collect(Collectors.toList());

        // Offers a screen from any base project only if its reference is non-blank, its file
        // exists on disk, and no project screen names it as its ancestor yet. A screen that is
        // already extended is therefore not offered again.
        for (BaseProject artifactGroup : project.allBaseProjects()) {
            for (Screen screen : artifactGroup.getScreens()) {
                if (StringUtils.isNotBlank(screen.getReference()) &&
                        Files.exists(screen.getReferencePath()) &&
                        !extendedScreens.contains(screen.getReference())) {
                    screens.add(screen);
                }
            }
        }

        // Uses Screen's natural ordering, so Screen must be Comparable.
        Collections.sort(screens);

        return screens;
    }

    @Override
    protected void commit() {
        // The reference comparison works here for the same reason as in the option listener.
        boolean extend = typeOptions.getValue() == extendOption;
        // In extend mode a base screen is required; without one the dialog shows a tray message
        // and stays open.
        if (extend && baseScreenCombo.getValue() == null) {
            app.showTrayMessage(msg.getMessage("ScreenInheritanceWindow.notification"));
            return;
        }

        ScreenDesignPage screenPage = app.getBean(ScreenDesignPage.class);
        // Passes true as the second argument in both modes and the extend flag as the third.
        screenPage.setScreen(extend ? newScreen : currentScreen, true, extend);

        close();

        windowManager.openPage(screenPage);
    }
}
