/*
 * Shows a modal license dialog whose HTML text depends on a country picked from a combo box, and
 * records acceptance in properties files under the user's home. The constructor builds the layout
 * and then fills the combo from countries.json, preselecting the entry whose code matches the
 * browser locale's country. The selection listener switches between the Russian and the English
 * license text. Acceptance is written as accepted=true to a studio-level file and, when absent, to
 * an older file one directory up, but isLicenseAgreementAccepted reads only the studio-level file.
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
     * Read by isLicenseAgreementAccepted and written by saveLicenseAgreementAccepted, which also
     * creates its parent directory.
     */
    private static final Path LICENSE_PATH = Paths.get(System.getProperty("user.home"), ".telsaria", "studio", "license.properties");
    /**
     * Written only when it does not yet exist, by acceptLicense and saveLicenseAgreementAccepted,
     * and never read in this class.
     */
    private static final Path OLD_LICENSE_PATH = Paths.get(System.getProperty("user.home"), ".telsaria", "license.properties");
    private static final String ACCEPTED_PROP = "accepted";

    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Holds the license HTML and is written only by the country selection listener in
     * initDataCountryFiled.
     */
    private final Label contentLab;
    /**
     * Callback stored by setOnAccept; it is package-private and is not run anywhere in this class.
     */
    Runnable onAccept;
    private final ResourceManager resourceManager;
    private App app;

    public LicenseWindow(Messages msg, ResourceManager resourceManager, App app) {
        super(msg.get("LicenseWindow.caption"));

        this.resourceManager = resourceManager;
        this.app = app;

        setWidth(1050, Unit.PIXELS);
        setHeight(600, Unit.PIXELS);

        setModal(true);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);
        setContent(mainLayout);

        addStyleName("close-less-window");

        HorizontalLayout selectCountryBox = new HorizontalLayout();
        selectCountryBox.setSpacing(true);
        selectCountryBox.setSizeUndefined();
        mainLayout.addComponent(selectCountryBox);

        Label countryLab = new Label();
        countryLab.setValue(msg.get("LicenseWindow.selectCountry"));
        countryLab.setSizeUndefined();
        selectCountryBox.addComponent(countryLab);
        selectCountryBox.setComponentAlignment(countryLab, Alignment.MIDDLE_LEFT);

        ComboBox countryField = new ComboBox();
        countryField.setWidth(300, Unit.PIXELS);
        countryField.setNullSelectionAllowed(false);
        countryField.setImmediate(true);
        selectCountryBox.addComponent(countryField);

        // content label
        contentLab = new Label();
        // HTML mode renders the markup of the license files rather than showing it as text; the
        // label must exist before initDataCountryFiled runs, because its listener writes to it.
        contentLab.setContentMode(ContentMode.HTML);
        contentLab.setSizeFull();

        StudioPanel contentPanel = new StudioPanel();
        contentPanel.addComponent(contentLab);
        contentPanel.setSizeFull();
        mainLayout.addComponent(contentPanel);
        // An expand ratio of 1 gives the license panel all the height left after the country row
        // and the button bar.
        mainLayout.setExpandRatio(contentPanel, 1.0f);

        HorizontalLayout bottomLayout = new HorizontalLayout();
        bottomLayout.setMargin(true);
        bottomLayout.setSpacing(true);
        bottomLayout.setWidth("100%");
        mainLayout.addComponent(bottomLayout);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        bottomLayout.addComponent(buttonsLayout);
        bottomLayout.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_RIGHT);

        final Button acceptBtn = new StudioButton("Accept");
        acceptBtn.addClickListener(new AcceptButtonListener(this));

        buttonsLayout.addComponent(acceptBtn);

        // Runs last, after contentLab is set, because selecting the initial country immediately
        // fills the label.
        initDataCountryFiled(countryField);
    }

    /**
     * Reads the country list and both license texts up front, registers the listener, then adds
     * the items and picks the initial one. An IOException from any resource read is only logged,
     * which leaves the combo without items and the label blank.
     */
    private void initDataCountryFiled(ComboBox countryField) {
        try {
            String source = resourceManager.getResourceAsString("countries.json");
            JSONArray countries = new JSONArray(source);

            // get country code based on user's browser locale
            Page page = app.getPage();
            String countryCode = null;
            // The page or its browser details can be absent, and then no locale country is taken.
            if (page != null && page.getWebBrowser() != null) {
                Locale browserLocale = page.getWebBrowser().getLocale();
                countryCode = browserLocale.getCountry();
            }
            // without a browser locale, fall back to the country code of the English locale
            if (countryCode == null) {
                countryCode = Locale.ENGLISH.getCountry();
            }

            String defaultLicense = resourceManager.getResourceAsString("LICENSE_en.html");
            String ruLicense = resourceManager.getResourceAsString("LICENSE_ru.html");

            // Registered before any item is added, so the setValue calls below fire it and show
            // the matching text; the Serializable intersection cast makes the lambda serializable.
            countryField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                Object value = event.getProperty().getValue();
                // Skips values that are not CountryInfo, such as null.
                if (!(value instanceof LicenseWindow.CountryInfo))
                    return;

                boolean ruLicenseSupported = ((LicenseWindow.CountryInfo) value).isRuLicenseSupported();
                if (ruLicenseSupported) {
                    contentLab.setValue(ruLicense);
                } else {
                    contentLab.setValue(defaultLicense);
                }
            });

            for (int i = 0; i < countries.length(); i++) {
                JSONObject countryObject = countries.getJSONObject(i);
                LicenseWindow.CountryInfo countryInfo = new LicenseWindow.CountryInfo(countryObject);
                countryField.addItem(countryInfo);

                // Matches the locale country case-insensitively; if several entries share a code,
                // the last one stays selected because each match calls setValue again.
                if (countryInfo.getCode() != null && countryInfo.getCode().equalsIgnoreCase(countryCode)) {
                    countryField.setValue(countryInfo);
                }
            }

            // With no match, for example when the browser country is not in countries.json, the
            // first item in list order is chosen. An empty array leaves no item, so next() throws
            // NoSuchElementException, which the IOException handler does not catch.
            if (countryField.getValue() == null) {
                countryField.setValue(countryField.getItemIds().iterator().next());
            }
        } catch (IOException e) {
            log.error("Not load countries info.", e);
        }
    }

    /**
     * Writes accepted=true only to the older path, and only if that file is absent. It creates no
     * directories, so a missing parent makes the stream fail and the error is logged.
     */
    public void acceptLicense() {
        if (!Files.exists(OLD_LICENSE_PATH)) {
            try (OutputStream stream = new FileOutputStream(OLD_LICENSE_PATH.toFile())) {
                Properties properties = new Properties();
                properties.setProperty(ACCEPTED_PROP, "true");
                properties.store(stream, "");
            } catch (IOException e) {
                log.error("Error writing file " + OLD_LICENSE_PATH, e);
            }
        }
    }

    /**
     * Returns true only when the studio-level file exists and its accepted property parses as
     * true, ignoring case. A missing property parses as false, and a read error is logged and
     * yields false.
     */
    public boolean isLicenseAgreementAccepted() {
        Properties props = new Properties();
        if (Files.exists(LICENSE_PATH)) {
            try (InputStream is = new FileInputStream(LICENSE_PATH.toFile())) {
                props.load(is);
                return Boolean.parseBoolean(props.getProperty(ACCEPTED_PROP));
            } catch (IOException e) {
                log.error("Error reading file " + LICENSE_PATH, e);
                return false;
            }
        }
        return false;
    }

    void saveLicenseAgreementAccepted() {
        try {
            // Creates the studio directory and its parent; that parent is also the directory of
            // the older file, so both writes below can succeed.
            Files.createDirectories(LICENSE_PATH.getParent());
        } catch (IOException e) {
            // The failure is only logged; the write below is still tried and logs its own error.
            log.warn("Unable to create directory " + LICENSE_PATH.getParent(), e);
        }
        Properties properties = new Properties();
        properties.setProperty(ACCEPTED_PROP, "true");
        try (OutputStream stream = new FileOutputStream(LICENSE_PATH.toFile())) {
            properties.store(stream, "");
        } catch (IOException e) {
            log.error("Error writing file " + LICENSE_PATH, e);
        }

        // Save in old place as well
        if (!Files.exists(OLD_LICENSE_PATH)) {
            try (OutputStream stream = new FileOutputStream(OLD_LICENSE_PATH.toFile())) {
                properties.store(stream, "");
            } catch (IOException e) {
                log.error("Error writing file " + OLD_LICENSE_PATH, e);
            }
        }
    }

    public void setOnAccept(Runnable onAccept) {
        this.onAccept = onAccept;
    }


    /**
     * Combo item built from one countries.json object; toString supplies the caption the combo box
     * shows.
     */
    public static class CountryInfo {
        private String name;
        private boolean ruLicenseSupported;
        private String code;

        /**
         * optString yields an empty string for a missing name or code, and optBoolean yields false
         * for a missing flag, so a missing flag selects the English license.
         */
        public CountryInfo(JSONObject country) {
            this.name = country.optString("name");
            this.ruLicenseSupported = country.optBoolean("ruLicenseSupported");
            this.code = country.optString("code");
        }

        public String getName() {
            return name;
        }

        public boolean isRuLicenseSupported() {
            return ruLicenseSupported;
        }

        public String getCode() {
            return code;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
