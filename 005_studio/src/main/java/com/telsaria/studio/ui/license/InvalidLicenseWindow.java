/*
 * Builds a fixed-width window that explains a failed license check. The constructor picks one
 * message for the subscription file state and one for the project violation, then stacks them as
 * HTML labels above a purchase hint and an OK button. It may also close the open project right
 * away. Callers then call show() to display it.
 */
package com.telsaria.studio.ui.license;

import com.telsaria.studio.backend.ModelHolder;
import com.telsaria.studio.backend.licensecommon.LicenseViolationType;
import com.telsaria.studio.backend.licensecommon.SubscriptionFileError;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

public class InvalidLicenseWindow extends StudioWindow {

    /**
     * Delegates to the full constructor, with the caption taken from the ILW.cpt key.
     */
    public InvalidLicenseWindow(App app, SubscriptionFileError subscriptionFileError,
                                LicenseViolationType licenseViolationType, boolean closeProject) {

        this(
                app,
                subscriptionFileError,
                licenseViolationType,
                closeProject,
                app.getBean(Messages.class).get("ILW.cpt")
        );
    }

    /**
     * When closeProject is true, the project is closed here during construction, before show() is
     * ever called.
     */
    public InvalidLicenseWindow(App app, SubscriptionFileError subscriptionFileError,
                                LicenseViolationType licenseViolationType, boolean closeProject, String caption) {
        final Messages messages = app.getBean(Messages.class);

        setCaption(caption);
        setWidth("405px");

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setSpacing(true);


        String licenseFileErrorMessage = "";
        // Any state other than the three listed gets the generic ILW.inSu message; a null error
        // makes this enum switch throw NullPointerException.
        switch (subscriptionFileError) {
            case FILE_NOT_FOUND:
                licenseFileErrorMessage = messages.get("ILW.noLiFo");
                break;
            case SUBSCRIPTION_EXPIRED:
                licenseFileErrorMessage = messages.get("ILW.suEx");
                break;
            case SUBSCRIPTION_BANNED:
                licenseFileErrorMessage = messages.get("ILW.suBa");
                break;
            default:
                licenseFileErrorMessage = messages.get("ILW.inSu");
        }

        String projectErrorMessage = "";
        // There is no default branch, so violation types other than these two leave the project
        // label empty, though it is still added to the layout.
        switch (licenseViolationType) {
            case ENTITIES_NUMBER_EXCEEDED:
                projectErrorMessage = messages.format("ILW.enNuEx");
                break;
            case BASE_PROJECTS_FOUND:
                projectErrorMessage = messages.get("ILW.baPrFo");
                break;
        }

        Label licenseFileErrorLabel = new Label(licenseFileErrorMessage);
        // HTML mode lets the bundle text carry markup.
        licenseFileErrorLabel.setContentMode(ContentMode.HTML);
        contentLayout.addComponent(licenseFileErrorLabel);


        Label projectErrorErrorLabel = new Label(projectErrorMessage);
        projectErrorErrorLabel.setContentMode(ContentMode.HTML);
        contentLayout.addComponent(projectErrorErrorLabel);

        Label purchaseInfoLabel = new Label(messages.get("ILW.puIn"));
        purchaseInfoLabel.setContentMode(ContentMode.HTML);
        contentLayout.addComponent(purchaseInfoLabel);

        Button okBtn = new StudioButton(messages.get(Messages.Common.OK));
        okBtn.setWidth("75px");
        okBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                close();
            }
        });
        // Pressing Enter closes the window the same way clicking OK does.
        okBtn.setClickShortcut(KeyCode.ENTER);
        contentLayout.addComponent(okBtn);
        contentLayout.setComponentAlignment(okBtn, Alignment.BOTTOM_RIGHT);
        okBtn.focus();

        setContent(contentLayout);

        // The project is closed through the shared model holder, whether or not the window is
        // later shown or dismissed.
        if (closeProject) {
            ModelHolder modelHolder = app.getBean(ModelHolder.class);
            modelHolder.closeProject();
        }

    }

    /**
     * Centers the window and makes it modal before adding it to the current UI, so the rest of the
     * screen is blocked until OK closes it.
     */
    public void show() {
        center();
        setModal(true);
        UI.getCurrent().addWindow(this);
    }
}
