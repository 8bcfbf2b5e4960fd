/*
 * Modal license dialog that picks the license text by country and records acceptance in properties
 * files under the user's home directory. The constructor builds the layout and then fills a
 * country combo box from countries.json. Choosing a country switches the HTML label between the
 * Russian and English texts. Acceptance is stored as accepted=true in a studio-level file and,
 * when it is absent, in a home-level file. isLicenseAccepted reads only the studio-level file.
 * AcceptButtonListener reads onAccept, which setOnAccept assigns.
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
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Studio-level acceptance file: isLicenseAccepted reads it and acceptLicense rewrites it on
     * every call.
     */
    private static final Path projectLicensePath = Paths.get(System.getProperty("user.home"), ".telsaria", "studio", "license.properties");
    /**
     * Home-level file; both writers skip it when it already exists, so an existing file is never
     * overwritten.
     */
    private static final Path homeLicensePath = Paths.get(System.getProperty("user.home"), ".telsaria", "license.properties");
    private static final String acceptedKey = "accepted";

    /**
     * Package-private so AcceptButtonListener can read it at click time; when null, no callback
     * runs.
     */
    Runnable onAccept;

    private final Label contentLabel;
    private final ResourceManager resources;
    /**
     * Used only to read the browser locale of the current page.
     */
    private App app;

    public LicenseWindow(Messages messages, ResourceManager resources, App app) {
        super(messages.getMessage("LicenseWindow.caption"));

        this.resources = resources;
        this.app = app;

        setWidth(1050, Unit.PIXELS);
        setHeight(600, Unit.PIXELS);

        setModal(true);

        VerticalLayout content = new VerticalLayout();
        content.setSizeFull();
        content.setMargin(true);
        content.setSpacing(true);
        setContent(content);

        addStyleName("close-less-window");

        HorizontalLayout combos = new HorizontalLayout();
        combos.setSpacing(true);
        combos.setSizeUndefined();
        content.addComponent(combos);

        Label selectCountry = new Label();
        selectCountry.setValue(messages.getMessage("LicenseWindow.selectCountry"));
        selectCountry.setSizeUndefined();
        combos.addComponent(selectCountry);
        combos.setComponentAlignment(selectCountry, Alignment.MIDDLE_LEFT);

        // Null selection is disallowed, and immediate mode sends each change to the server at
        // once, so the license text follows the chosen country right away.
        ComboBox countryField = new ComboBox();
        countryField.setWidth(300, Unit.PIXELS);
        countryField.setNullSelectionAllowed(false);
        countryField.setImmediate(true);
        combos.addComponent(countryField);

        contentLabel = new Label();
        contentLabel.setContentMode(ContentMode.HTML);
        contentLabel.setSizeFull();

        StudioPanel licensePanel = new StudioPanel();
        licensePanel.addComponent(contentLabel);
        licensePanel.setSizeFull();
        content.addComponent(licensePanel);
        // Expand ratio 1 gives the license panel all the height left over by the country row and
        // the button row.
        content.setExpandRatio(licensePanel, 1F);

        HorizontalLayout buttons = new HorizontalLayout();
        buttons.setMargin(true);
        buttons.setSpacing(true);
        buttons.setWidth("100%");
        content.addComponent(buttons);

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        buttons.addComponent(buttonsPanel);
        buttons.setComponentAlignment(buttonsPanel, Alignment.MIDDLE_RIGHT);

        Button acceptBtn = new StudioButton("Accept");
        acceptBtn.addClickListener(new AcceptButtonListener(this));
        buttonsPanel.addComponent(acceptBtn);

        // Runs last because the country listener writes into contentLabel, which must already
        // exist by then.
        initDataCountryFiled(countryField);
    }

    private void initDataCountryFiled(ComboBox countryField) {
        try {
            String jsonString = resources.getResourceAsString("countries.json");

            JSONArray jsonArray = new JSONArray(jsonString);

            // The preferred country comes from the browser locale and falls back to the country of
            // Locale.ENGLISH when no page or browser is available.
            Page currentPage = app.getPage();
            String country = null;
            if (currentPage != null && currentPage.getWebBrowser() != null) {
                country = currentPage.getWebBrowser().getLocale().getCountry();
            }
            if (country == null) {
                country = Locale.ENGLISH.getCountry();
            }

            // Both texts are loaded once and captured by the listener, so switching countries does
            // not read the resources again.
            String enLicenseStr = resources.getResourceAsString("LICENSE_en.html");
            String ruLicenseStr = resources.getResourceAsString("LICENSE_ru.html");

            // The intersection cast makes the lambda serializable, because Vaadin serializes
            // components and their listeners with the session. The listener is registered before
            // any items are added, so the setValue calls below already fill the license text.
            countryField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                Object value = event.getProperty().getValue();
                // Ignores any value that is not a Country, such as a cleared selection.
                if (!(value instanceof Country)) {
                    return;
                }

                if (((Country) value).isRuLicenseSupported()) {
                    contentLabel.setValue(ruLicenseStr);
                } else {
                    contentLabel.setValue(enLicenseStr);
                }
            });

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Country item = new Country(obj);
                countryField.addItem(item);

                // Compared case-insensitively with the locale country; for example, locale country
                // DE selects an entry with code de. If several entries match, the last one stays
                // selected.
                if (item.getCode() != null && item.getCode().equalsIgnoreCase(country)) {
                    countryField.setValue(item);
                }
            }

            // When no code matched, the first country is selected. This needs countries.json to
            // hold at least one entry, because next() on an empty set throws.
            if (countryField.getValue() == null) {
                countryField.setValue(countryField.getItemIds().iterator().next());
            }
        } catch (IOException e) {
            log.error("Not load countries info.", e);
        }
    }

    /**
     * Writes accepted=true to the home-level file only when that file is missing; it creates no
     * parent directories, and a write failure is only logged.
     */
    public void writeHomeLicense() {
        if (!Files.exists(homeLicensePath)) {
            try (OutputStream os = new FileOutputStream(homeLicensePath.toFile())) {
                Properties newProperties = new Properties();
                newProperties.setProperty(acceptedKey, Boolean.TRUE.toString());
                newProperties.store(os, "");
            } catch (IOException e) {
                log.error("Error writing file " + homeLicensePath, e);
            }
        }
    }

    /**
     * Returns true only when the studio-level file exists, loads, and its accepted value passes
     * Boolean.parseBoolean. That check is case-insensitive, so TRUE counts, while a missing key
     * (null) or any other text gives false.
     */
    public boolean isLicenseAccepted() {
        Properties properties = new Properties();
        if (!Files.exists(projectLicensePath)) {
            return false;
        }

        try (InputStream is = new FileInputStream(projectLicensePath.toFile())) {
            properties.load(is);
        } catch (IOException e) {
            log.error("Error reading file " + projectLicensePath, e);
            return false;
        }

        String accepted = properties.getProperty(acceptedKey);
        return Boolean.parseBoolean(accepted);
    }

    final void acceptLicense() {
        try {
            // Creating ~/.telsaria/studio also creates ~/.telsaria, the parent of the home-level
            // file. A failure here is only a warning, and the writes below are still attempted.
            Files.createDirectories(projectLicensePath.getParent());
        } catch (IOException e) {
            log.warn("Unable to create directory " + projectLicensePath.getParent(), e);
        }
        // One Properties object is stored to both files, so both hold the same accepted=true
        // entry.
        Properties newProperties = new Properties();
        newProperties.setProperty(acceptedKey, Boolean.TRUE.toString());
        try (OutputStream os = new FileOutputStream(projectLicensePath.toFile())) {
            newProperties.store(os, "");
        } catch (IOException e) {
            log.error("Error writing file " + projectLicensePath, e);
        }
        if (!Files.exists(homeLicensePath)) {
            try (OutputStream os = new FileOutputStream(homeLicensePath.toFile())) {
                newProperties.store(os, "");
            } catch (IOException e) {
                log.error("Error writing file " + homeLicensePath, e);
            }
        }
    }

    /**
     * The listener reads the field when the button is clicked, so this must be called before then
     * to take effect.
     */
    public void setOnAccept(Runnable runnable) {
        this.onAccept = runnable;
    }
}
