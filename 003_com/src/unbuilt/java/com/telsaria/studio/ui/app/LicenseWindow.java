/*
 * Builds a modal license dialog that shows license HTML chosen by country and records acceptance
 * in properties files under the user's home directory. The constructor lays out a country combo
 * box, an HTML label inside a panel, and an Accept button wired to AcceptClickListener, then fills
 * the combo box from countries.json. Selecting a country switches the label between the Russian
 * and English license text. saveAcceptance writes accepted=true to the studio file and, if absent,
 * to the user file, while isAccepted reads only the studio file.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.resource.ResourceManager;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Property;
import com.vaadin.server.Page;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseWindow extends Window {

    /**
     * Studio-level acceptance file, and the only file isAccepted reads.
     */
    private static final Path studioLicensePath = Paths.get(System.getProperty("user.home"), ".telsaria", "studio", "license.properties");
    /**
     * User-level acceptance file; code here creates it only when absent and never overwrites it.
     */
    private static final Path userLicensePath = Paths.get(System.getProperty("user.home"), ".telsaria", "license.properties");
    private static final String ACCEPTED_KEY = "accepted";
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    final private Label licenseText;
    /**
     * Package-private so AcceptClickListener can read it; null means no callback runs.
     */
    Runnable onAccept;

    private final ResourceManager resourceManager;
    private App application;

    public LicenseWindow(Messages messages, ResourceManager resourceManager, App application) {
        super(messages.getMessage("LicenseWindow.caption"));

        this.resourceManager = resourceManager;
        this.application = application;

        setWidth(1050, Unit.PIXELS);
        setHeight(600, Unit.PIXELS);
        setModal(true);

        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSizeFull();
        verticalLayout.setMargin(true);
        verticalLayout.setSpacing(true);
        setContent(verticalLayout);

        addStyleName("close-less-window");

        HorizontalLayout countryLayout = new HorizontalLayout();
        countryLayout.setSpacing(true);
        countryLayout.setSizeUndefined();
        verticalLayout.addComponent(countryLayout);

        Label countryLabel = new Label();
        countryLabel.setValue(messages.getMessage("LicenseWindow.selectCountry"));
        countryLabel.setSizeUndefined();

        countryLayout.addComponent(countryLabel);
        countryLayout.setComponentAlignment(countryLabel, Alignment.MIDDLE_LEFT);

        ComboBox countryField = new ComboBox();
        countryField.setWidth(300, Unit.PIXELS);
        countryField.setNullSelectionAllowed(false);
        countryField.setImmediate(true);
        countryLayout.addComponent(countryField);

        licenseText = new Label();
        licenseText.setContentMode(ContentMode.HTML);
        licenseText.setSizeFull();

        StudioPanel panel = new StudioPanel();
        panel.addComponent(licenseText);
        panel.setSizeFull();
        verticalLayout.addComponent(panel);
        // Expand ratio 1 gives the panel all height left after the country row and button row, so
        // the license text fills the window.
        verticalLayout.setExpandRatio(panel, 1f);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setMargin(true);
        buttonsLayout.setSpacing(true);
        buttonsLayout.setWidth("100%");
        verticalLayout.addComponent(buttonsLayout);

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        buttonsLayout.addComponent(buttonsPanel);
        buttonsLayout.setComponentAlignment(buttonsPanel, Alignment.MIDDLE_RIGHT);

        final Button btnClose = new StudioButton("Accept");
        btnClose.addClickListener(new AcceptClickListener(this));
        buttonsPanel.addComponent(btnClose);

        // Must come after licenseText is assigned, because selecting a country here fires the
        // listener that writes to that label.
        populateCountries(countryField);
    }

    /**
     * The listener is registered before any item is added, so the initial selection already loads
     * a license text. If a resource read throws IOException, the error is logged and the remaining
     * steps are skipped, so the combo box may stay empty and the label blank.
     */
    private void populateCountries(ComboBox countryField) {
        try {
            String countriesText = resourceManager.getResourceAsString("countries.json");
            JSONArray countries = new JSONArray(countriesText);

            String countryCode = null;

            Page p = application.getPage();
            // Both the page and its browser details are null-checked; only when both exist is the
            // browser locale's country used for preselection.
            if(p != null && p.getWebBrowser() != null) {
                countryCode = p.getWebBrowser().getLocale().getCountry();
            }
            if(countryCode == null) {
                countryCode = Locale.ENGLISH.getCountry();
            }

            String englishText = resourceManager.getResourceAsString("LICENSE_en.html");
            String russianText = resourceManager.getResourceAsString("LICENSE_ru.html");

            // Show the Russian license text for countries that support it, the English one otherwise
            countryField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                Object value = event.getProperty().getValue();
                // instanceof also rejects null, so a value that is not a ProjectInfo leaves the
                // current text unchanged.
                if (!(value instanceof ProjectInfo))
                    return;
                ProjectInfo projectInfo = (ProjectInfo) value;
                if (projectInfo.isRuLicenseSupported()) {
                    licenseText.setValue(russianText);
                } else {
                    licenseText.setValue(englishText);
                }
            });

            // Each JSON object becomes one item. The code comparison ignores case, so a code "ru"
            // matches a browser country "RU". If several entries share a matching code, the last
            // one stays selected because each match calls setValue again.
            for (int i = 0; i < countries.length(); i++) {
                JSONObject jsonObject = countries.getJSONObject(i);
                ProjectInfo projectInfo = new ProjectInfo(jsonObject);
                countryField.addItem(projectInfo);
                if(projectInfo.getCode() != null &&
                        projectInfo.getCode().equalsIgnoreCase(countryCode)){
                    countryField.setValue(projectInfo);
                }
            }

            // When no entry matched, the first item is selected so that the label gets a text.
            // This assumes the list is not empty: with an empty array, next() throws
            // NoSuchElementException, which the IOException handler does not catch.
            if(countryField.getValue() == null) {
                countryField.setValue(countryField.getItemIds().iterator().next());
            }

        } catch (IOException e) {
            logger.error("Not load countries info.", e);
        }
    }


    /**
     * createDirectories on .telsaria/studio also creates .telsaria, the parent of the user file,
     * so both later writes depend on this step. If it fails, the failure is only logged and the
     * file writes that follow log their own errors.
     */
    final void saveAcceptance() {
        try {
            Files.createDirectories(studioLicensePath.getParent());
        } catch (IOException e) {
            logger.warn("Unable to create directory " + studioLicensePath.getParent(), e);
        }

        Properties properties = new Properties();
        properties.setProperty(ACCEPTED_KEY, "true");
        try (OutputStream os = new FileOutputStream(studioLicensePath.toFile())) {
            properties.store(os, "");
        } catch (IOException e) {
            logger.error("Error writing file " + studioLicensePath, e);
        }

        // The same properties object is reused here. An existing user file is left as it is,
        // whatever its content.
        if(!Files.exists(userLicensePath)){
            try (OutputStream os = new FileOutputStream(userLicensePath.toFile())) {
                properties.store(os, "");
            } catch (IOException e) {
                logger.error("Error writing file " + userLicensePath, e);
            }
        }
    }

    /**
     * Performs the same write as the user-file part of saveAcceptance but creates no directory, so
     * if .telsaria does not exist yet the FileOutputStream fails and only an error is logged.
     */
    public void saveUserAcceptance() {
        if(!Files.exists(userLicensePath)){
            try (OutputStream os = new FileOutputStream(userLicensePath.toFile())) {
                Properties properties = new Properties();
                properties.setProperty(ACCEPTED_KEY, "true");
                properties.store(os, "");
            } catch (IOException e) {
                logger.error("Error writing file " + userLicensePath, e);
            }
        }
    }

    /**
     * Returns true only when the studio file exists, loads, and its accepted value parses as true.
     * parseBoolean ignores case and returns false for a missing key, so "TRUE" counts as accepted
     * and a file without the key does not. The user file is never checked.
     */
    public boolean isAccepted() {
        boolean isAccepted = false;
        Properties properties = new Properties();

        if (!Files.exists(studioLicensePath)) {
            return false;
        }

        try (InputStream is = new FileInputStream(studioLicensePath.toFile())) {
            properties.load(is);
        } catch (IOException e) {
            logger.error("Error reading file " + studioLicensePath, e);
            return false;
        }
        isAccepted = Boolean.parseBoolean(properties.getProperty(ACCEPTED_KEY));

        return isAccepted;
    }

    /**
     * Stores the callback that AcceptClickListener runs after acceptance is recorded and before
     * the window closes; null disables it.
     */
    public void setOnAccept(Runnable runnable) {
         onAccept = runnable;
    }
}
