package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public class CreateThemeExtensionWindow extends Window {
    final ProjectNavigatorContent owner;

    public CreateThemeExtensionWindow(ProjectNavigatorContent projectnavigatorcontent) {
        super();
        owner = projectnavigatorcontent;
        setResizable(false);
        VerticalLayout verticallayout = new VerticalLayout();
        verticallayout.setSpacing(true);
        verticallayout.setMargin(true);
        setContent(verticallayout);
        setCaption("Create theme extension");
        verticallayout.addComponent(new Label(projectnavigatorcontent.msg.getMessage("ThemeSelectionWindow.confirm")));
        ComboBox combobox = new ComboBox();
        combobox.setWidth("100%");
        combobox.setImmediate(true);
        combobox.setRequired(true);
        combobox.addItem("halo");
        combobox.addItem("havana");
        // Halo is preselected and null selection is off, so the OK handler normally gets a value.
        combobox.setValue("halo");
        combobox.setNullSelectionAllowed(false);
        // Text input is off, so only the two listed themes can be chosen.
        combobox.setTextInputAllowed(false);
        verticallayout.addComponent(combobox);
        combobox.focus();
        Button button = new StudioButton(projectnavigatorcontent.msg.getMessage(MessageKeys.OK));
        // The listener closes this window after it creates the extension.
        button.addClickListener(new CreateThemeClickListener(this, projectnavigatorcontent, combobox));
        verticallayout.addComponent(button);
        verticallayout.setComponentAlignment(button, Alignment.MIDDLE_RIGHT);
        // The layout has a fixed 300px width, and the combo box fills it at 100%.
        verticallayout.setWidth("300px");
    }
}
