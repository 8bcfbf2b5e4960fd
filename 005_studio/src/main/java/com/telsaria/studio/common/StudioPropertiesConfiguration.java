/*
 * Extends the commons-configuration properties configuration to load and save UTF-8 files without
 * splitting values on delimiters, through a custom layout and a writer taken from
 * LocMessageLoader. When propertyInPlace is on, the layout catches each after-update add or set
 * event and moves the new key so it follows the last existing key with the same dotted prefix. It
 * does this by taking out every later key, adding the new key, then putting the taken-out keys
 * back with their saved values and layout. It also keeps per-instance user data in a map, where a
 * null value removes the key.
 */
package com.telsaria.studio.common;

import com.telsaria.studio.backend.LocMessageLoader;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.lang.StringUtils;

public class StudioPropertiesConfiguration extends PropertiesConfiguration implements UserDataHolder {

    /**
     * Read by the inner layout on every configuration event, so changing it affects where later
     * properties are placed.
     */
    private boolean propertyInPlace = false;
    private Map<String, Object> userData;

    public StudioPropertiesConfiguration() {
        super();
        init();
    }

    /**
     * Always throws, so a file can only be attached through the no-argument constructor followed
     * by a load call, which makes sure init() has run.
     */
    public StudioPropertiesConfiguration(File file) throws ConfigurationException {
        throw new UnsupportedOperationException("Use #StudioPropertiesConfiguration() constructor and org.apache.commons.configuration.AbstractFileConfiguration.load(java.io.File) method.");
    }

    /**
     * @return if true new property is added to the document to the place where had been placed the last property with same prefix
     */
    public boolean isPropertyInPlace() {
        return propertyInPlace;
    }

    /**
     * @param propertyInPlace if true new property is added to the document to the place where had been placed the last property with same prefix
     */
    public void setPropertyInPlace(boolean propertyInPlace) {
        this.propertyInPlace = propertyInPlace;
    }

    /**
     * Must run before anything is loaded, because the layout and IO factory set here decide how
     * the file is parsed and written back.
     */
    private void init() {
        userData = new HashMap<>();
        setEncoding("UTF-8");
        // With delimiter parsing off, a value that contains commas stays one string instead of
        // becoming a list.
        setDelimiterParsingDisabled(true);

        // Replaces the default layout so that load and configurationChanged go through the
        // overrides below.
        setLayout(new StudioPropertiesConfigurationLayout());

        setIOFactory(new PropertiesConfiguration.DefaultIOFactory() {
            @Override
            public PropertiesWriter createPropertiesWriter(Writer out, char delimiter) {
                // Every save writes through LocMessageLoader.MessagesWriter instead of the default
                // properties writer.
                return new LocMessageLoader.MessagesWriter(out, delimiter);
            }
        });
    }

    /**
     * The cast is unchecked, so asking for the wrong type fails with ClassCastException where the
     * caller assigns the result.
     */
    @Nullable
    @Override
    public <T> T getUserData(@Nonnull String key) {
        //noinspection unchecked
        return (T) userData.get(key);
    }


    @Override
    public <T> void putUserData(@Nonnull String key, @Nullable T value) {
        // A null value clears the key, so the map never holds null values.
        if (value == null)
            userData.remove(key);
        else
            userData.put(key, value);
    }

    private class StudioPropertiesConfigurationLayout extends PropertiesConfigurationLayout {
        public StudioPropertiesConfigurationLayout() {
            super(StudioPropertiesConfiguration.this);
        }

        @Override
        public void load(Reader in) throws ConfigurationException {
            super.load(in);
            // When the loaded text has no keys and its only comment was read as a footer, that
            // comment becomes the header, so it is written above any properties added later.
            if (getKeys().isEmpty() && StringUtils.isBlank(getHeaderComment())
                    && StringUtils.isNotBlank(getFooterComment())) {
                setHeaderComment(getFooterComment());
                setFooterComment(null);
            }
        }

        @Override
        public void configurationChanged(ConfigurationEvent event) {
            String propertyName = event.getPropertyName();
            int type = event.getType();

            // 1 - add property event, 3 - set property event
            if (!propertyInPlace || StringUtils.isBlank(propertyName)
                    || event.isBeforeUpdate()
                    || (type != 1
                        && type != 3)) {
                // Events that are not handled in place fall through to the standard layout
                // handling: the feature is off, the name is blank, the event fires before the
                // update, or the event is neither an add nor a set.
                super.configurationChanged(event);
                return;
            }

            addPropertyInPlace(event, propertyName);
        }

        private void addPropertyInPlace(ConfigurationEvent event, String propertyName) {
            // Works on a copy of the key list, so the subList taken below stays stable while keys
            // are removed from the layout.
            List<String> keys = new ArrayList<>(getKeys());

            Integer anchorIdx = null;
            // An anchor of -1 makes every existing key count as coming after the anchor, so all of
            // them are moved below the new include line.
            if ("@include".equals(propertyName)) {
                //set at the top
                anchorIdx = -1;
            } else {
                // The prefix is everything before the last dot; for "app.title" it is "app", and a
                // name with no dot uses the whole name as its prefix.
                int dotIndex = propertyName.lastIndexOf(".");
                String prefix;
                if (dotIndex >= 0) {
                    prefix = propertyName.substring(0, dotIndex);
                } else {
                    prefix = propertyName;
                }

                //find last element with same prefix
                for (int i = 0; i < keys.size(); i++) {
                    String key = keys.get(i);
                    // Matches both "app" itself and keys such as "app.name", but not
                    // "application.x", because the dot is part of the test.
                    if (StringUtils.startsWith(key, prefix + ".") || StringUtils.equals(key, prefix)) {
                        anchorIdx = i;
                    }
                }
            }

            // With no key sharing the prefix, anchorIdx stays null and the property is appended in
            // the normal way. Example: keys [app.name, app.port, db.url] and new key app.title
            // give anchor 1, db.url is taken out, app.title is added, and db.url is added back,
            // giving app.name, app.port, app.title, db.url.
            if (anchorIdx != null && anchorIdx < keys.size()) {
                List<String> toRemoveProperties = keys.subList(anchorIdx + 1, keys.size());
                Map<String, PropertyLayout> propertyInfos = new HashMap<>();
                for (String toRemovePropertyName : toRemoveProperties) {
                    //save property in memory
                    PropertyLayout propertyLayout = new PropertyLayout();
                    // The value is read from the configuration before the clear event is passed
                    // on, because the layout saved here is all that remains to restore the key.
                    propertyLayout.setValue(StudioPropertiesConfiguration.this.getProperty(toRemovePropertyName));
                    propertyLayout.setBlankLines(getBlancLinesBefore(toRemovePropertyName));
                    propertyLayout.setComment(getComment(toRemovePropertyName));
                    propertyLayout.setSeparator(getSeparator(toRemovePropertyName));
                    propertyLayout.setSingleLine(isSingleLine(toRemovePropertyName));
                    propertyInfos.put(toRemovePropertyName, propertyLayout);

                    //remove property from memory (event type 2 - clear property)
                    // super is used for prevent suppression of original event
                    ConfigurationEvent removeConfigurationEvent =
                            new ConfigurationEvent(StudioPropertiesConfiguration.this,
                                    2,
                                    toRemovePropertyName, null, false);
                    super.configurationChanged(removeConfigurationEvent);
                }

                //add new property - original event
                super.configurationChanged(event);

                //restore removed properties in memory (event type 3 - set property)
                for (String toRemovePropertyName : toRemoveProperties) {
                    PropertyLayout propertyLayout = propertyInfos.get(toRemovePropertyName);
                    ConfigurationEvent setConfigurationEvent =
                            new ConfigurationEvent(StudioPropertiesConfiguration.this,
                                    3, toRemovePropertyName, propertyLayout.getValue(),
                                    false);
                    // Blank lines, comment, separator and single-line flag are set again before
                    // the set event is passed on, so the re-added key keeps how it was written.
                    setBlancLinesBefore(toRemovePropertyName, propertyLayout.getBlankLines());
                    setComment(toRemovePropertyName, propertyLayout.getComment());
                    setSeparator(toRemovePropertyName, propertyLayout.getSeparator());
                    setSingleLine(toRemovePropertyName, propertyLayout.isSingleLine());
                    super.configurationChanged(setConfigurationEvent);
                }
            } else {
                super.configurationChanged(event);
            }
        }
    }

    /**
     * Holds the value and the write details of one key while that key is moved below a newly added
     * property.
     */
    private class PropertyLayout {
        private String comment;
        private String separator;
        private int blankLines;
        private boolean singleLine;
        private Object value;


        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public String getSeparator() {
            return separator;
        }

        public void setSeparator(String separator) {
            this.separator = separator;
        }

        public int getBlankLines() {
            return blankLines;
        }

        public void setBlankLines(int blankLines) {
            this.blankLines = blankLines;
        }

        public boolean isSingleLine() {
            return singleLine;
        }

        public void setSingleLine(boolean singleLine) {
            this.singleLine = singleLine;
        }
    }
}
