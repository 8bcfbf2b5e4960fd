/*
 * Shows a modal license agreement window and records acceptance in property files under the user's
 * home directory. A country selector switches the displayed text between a Russian and an English
 * HTML license. The constructor calls loadCountries last, after licenseText exists, because
 * selecting the first country fills that label. isAccepted reads only the studio file.
 * acceptLicense writes the studio file and also creates the shared file if it is missing.
 * storeAcceptance writes only the shared file.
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

    private static final Path studioLicensePath;
    /**
     * Shared acceptance file one directory above the studio one. Both writers create it only when
     * it is absent, so an existing file is never overwritten.
     */
    private static final Path licensePath;
    /**
     * Property that holds the flag; Boolean.parseBoolean makes only "true", in any letter case,
     * count as accepted.
     */
    private static final String acceptedKey = "accepted";

    private final Label licenseText;

    private Logger logger = LoggerFactory.getLogger(getClass());
    private App app;
    Runnable acceptAction;
    private final ResourceManager resources;

    static {
        licensePath = Paths.get(System.getProperty("user.home"), ".telsaria", "license.properties");
        studioLicensePath = Paths.get(System.getProperty("user.home"), ".telsaria", "studio", "license.properties");
    }

    public LicenseWindow(Messages messages, ResourceManager resources, App app) {
        super(messages.get("LicenseWindow.caption"));

        this.resources = resources;
        this.app = app;

        setWidth(1050f, Unit.PIXELS);
        setHeight(600f, Unit.PIXELS);
        setModal(true);

        final VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setSizeFull();
        rootLayout.setMargin(true);
        rootLayout.setSpacing(true);
        setContent(rootLayout);

        addStyleName("close-less-window");

        final HorizontalLayout countryLayout = new HorizontalLayout();
        countryLayout.setSpacing(true);
        countryLayout.setSizeUndefined();
        rootLayout.addComponent(countryLayout);

        Label selectCountryLabel = new Label();
        selectCountryLabel.setValue(messages.get("LicenseWindow.selectCountry"));
        selectCountryLabel.setSizeUndefined();
        countryLayout.addComponent(selectCountryLabel);
        countryLayout.setComponentAlignment(selectCountryLabel, Alignment.MIDDLE_LEFT);

        ComboBox countryBox = new ComboBox();
        countryBox.setWidth(300f, Unit.PIXELS);
        countryBox.setNullSelectionAllowed(false);
        // Value changes reach the server at once, so the license text changes as soon as a country
        // is picked.
        countryBox.setImmediate(true);
        countryLayout.addComponent(countryBox);

        licenseText = new Label();
        licenseText.setContentMode(ContentMode.HTML);
        licenseText.setSizeFull();

        final StudioPanel lisensePanel = new StudioPanel();
        lisensePanel.addComponent(licenseText);
        lisensePanel.setSizeFull();
        rootLayout.addComponent(lisensePanel);
        // With expand ratio 1, the license panel takes all the height the country row and the
        // buttons leave free.
        rootLayout.setExpandRatio(lisensePanel, 1f);

        final HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setMargin(true);
        buttonsLayout.setSpacing(true);
        buttonsLayout.setWidth("100%");
        rootLayout.addComponent(buttonsLayout);

        HorizontalLayout acceptLayout = new HorizontalLayout();
        acceptLayout.setSpacing(true);
        buttonsLayout.addComponent(acceptLayout);
        buttonsLayout.setComponentAlignment(acceptLayout, Alignment.MIDDLE_RIGHT);

        final Button accept = new StudioButton("Accept");
        accept.addClickListener(new AcceptButtonListener(this));

        acceptLayout.addComponent(accept);

        // Must run after licenseText is created, because choosing the initial country fires the
        // listener that fills it.
        loadCountries(countryBox);
    }

    /**
     * Reads countries.json as a JSON array, adds one CountryEntry per object and preselects the
     * entry that matches the browser's locale country. The match ignores case, so a browser
     * country of RU selects an entry whose getCountry returns ru. If several entries match, the
     * last one wins, because each match overwrites the selection. All three resources are read
     * before any item is added, so an IOException is logged and leaves the box empty.
     */
    private void loadCountries(ComboBox countryBox) {
        try {
            String countriesData = resources.read("countries.json");

            JSONArray array = new JSONArray(countriesData);

            final Page page = app.getPage();
            String definedCountry = null;

            if (page != null) {
                if (page.getWebBrowser() != null) {
                    definedCountry = page.getWebBrowser().getLocale().getCountry();
                }
            }

            if (definedCountry == null) {
                definedCountry = Locale.ENGLISH.getCountry();
            }

            // Both license texts are read once up front, so the listener only swaps strings
            // already in memory.
            String licenseEn = resources.read("LICENSE_en.html");
            String licenseRu = resources.read("LICENSE_ru.html");

            // Registered before any item is added, so the setValue calls in the loop below already
            // update the license text.
            countryBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                Object value = event.getProperty().getValue();

                if (!(value instanceof CountryEntry)) {
                    return;
                }
                if (((CountryEntry) value).isRussian()) {
                    licenseText.setValue(licenseRu);
                } else {
                    licenseText.setValue(licenseEn);
                }
            });

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);

                CountryEntry countryEntry = new CountryEntry(object);
                countryBox.addItem(countryEntry);

                if (countryEntry.getCountry() != null && countryEntry.getCountry().equalsIgnoreCase(definedCountry)) {
                    countryBox.setValue(countryEntry);
                }
            }

            // If no entry matched the detected country, the first item added is selected.
            if (countryBox.getValue() == null) {
                countryBox.setValue(countryBox.getItemIds().iterator().next());
            }
        } catch (IOException e) {
            logger.error("Not load countries info.", e);
        }
    }

    /**
     * Writes accepted=true to the shared file only if that file does not exist yet. Unlike
     * acceptLicense, it does not create the parent directory first, and a write failure is only
     * logged.
     */
    public void storeAcceptance() {
        if (!Files.exists(licensePath)) {
            try (OutputStream stream = new FileOutputStream(licensePath.toFile())) {
                Properties props = new Properties();
                props.setProperty(acceptedKey, "true");
                props.store(stream, "");
            } catch (IOException e) {
                logger.error("Error writing file " + licensePath, e);
            }
        }
    }

    /**
     * Returns true only when the studio file exists, loads, and has accepted set to true. A
     * missing file, a read error or any other value gives false.
     */
    public boolean isAccepted() {
        Properties props = new Properties();
        if (Files.exists(studioLicensePath)) {
            try (InputStream stream = new FileInputStream(studioLicensePath.toFile())) {
                props.load(stream);
            } catch (IOException e) {
                logger.error("Error reading file " + studioLicensePath, e);
                return false;
            }
            return Boolean.parseBoolean(props.getProperty(acceptedKey));
        }

        return false;
    }

    /**
     * Creates the studio directory first and only warns if that fails, since the write that
     * follows logs its own error. It then records acceptance in the studio file and, if the shared
     * file is missing, writes the same Properties there. All failures are only logged, so the
     * caller cannot tell whether acceptance was saved.
     */
    final void acceptLicense() {
        try {
            Files.createDirectories(studioLicensePath.getParent());
        } catch (IOException e) {
            logger.warn("Unable to create directory " + studioLicensePath.getParent(), e);
        }

        Properties props = new Properties();
        props.setProperty(acceptedKey, "true");
        try (OutputStream stream = new FileOutputStream(studioLicensePath.toFile())) {
            props.store(stream, "");
        } catch (IOException e) {
            logger.error("Error writing file " + studioLicensePath, e);
        }

        if (!Files.exists(licensePath)) {
            try (OutputStream stream = new FileOutputStream(licensePath.toFile())) {
                props.store(stream, "");
            } catch (IOException e) {
                logger.error("Error writing file " + licensePath, e);
            }
        }
    }

    public void setAcceptAction(Runnable acceptAction) {
        this.acceptAction = acceptAction;
    }
}
