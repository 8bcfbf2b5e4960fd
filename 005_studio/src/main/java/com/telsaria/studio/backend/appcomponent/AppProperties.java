/*
 * Static tables for the app properties copied into the descriptor: which names each scope
 * contributes, which of them hold file references, and which are written with a leading +.
 */
package com.telsaria.studio.backend.appcomponent;

import com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppProperties {

    /**
     * The loader checks this name to skip the file check, to leave out the + prefix and to trigger
     * copying of per-store persistence configs.
     */
    public static final String ADDITIONAL_STORES_PROPERTY = "cuba.additionalStores";
    public static final String ICONS_CONFIG = "cuba.iconsConfig";

    /**
     * Returns a fixed, ordered list of names per scope; this order sets the order of property
     * entries in the loader's maps. Any other scope gives an empty list and so contributes no
     * properties.
     */
    public static List<String> getConfigPropertyNames(Scope scope) {
        switch (scope) {
            case GLOBAL:
                return Arrays.asList(
                        "cuba.persistenceConfig",
                        "cuba.metadataConfig",
                        "cuba.viewsConfig",
                        "cuba.creditsConfig",
                        ADDITIONAL_STORES_PROPERTY
                );
            case CORE:
                return Arrays.asList(
                        "cuba.springContextConfig",
                        "cuba.remotingSpringContextConfig",
                        "cuba.defaultPermissionValuesConfig",
                        "cuba.ftsConfig",
                        "cuba.mainMessagePack"
                );
            case WEB:
                return Arrays.asList(
                        "cuba.springContextConfig",
                        "cuba.dispatcherSpringContextConfig",
                        "cuba.restServicesConfig",
                        "cuba.rest.servicesConfig",
                        "cuba.rest.queriesConfig",
                        "cuba.windowConfig",
                        "cuba.menuConfig",
                        "cuba.permissionConfig",
                        "cuba.web.componentsConfig",
                        "cuba.mainMessagePack",
                        "cuba.web.widgetSet",
                        "cuba.restSpringContextConfig",
                        "cuba.iconsConfig"
                );
            case DESKTOP:
                return Arrays.asList(
                        "cuba.springContextConfig",
                        "cuba.windowConfig",
                        "cuba.menuConfig",
                        "cuba.permissionConfig",
                        "cuba.mainMessagePack",
                        "cuba.iconsConfig"
                );
            case PORTAL:
                return Arrays.asList(
                        "cuba.springContextConfig",
                        "cuba.dispatcherSpringContextConfig",
                        "cuba.restServicesConfig",
                        "cuba.rest.servicesConfig",
                        "cuba.rest.queriesConfig",
                        "cuba.mainMessagePack",
                        "cuba.restSpringContextConfig"
                );
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Every name except these four counts as a file reference, so the loader keeps its values only
     * when the referenced file exists; the message pack, widget set, additional stores and icons
     * config skip that check.
     */
    public static boolean isFile(String propertyName) {
        return !Arrays.asList("cuba.mainMessagePack", "cuba.web.widgetSet", ADDITIONAL_STORES_PROPERTY, ICONS_CONFIG)
                .contains(propertyName);
    }

    /**
     * All names except the widget set and additional stores are written with a leading +; for
     * example, values a.xml and b.xml become "+a.xml b.xml". Those two keep their joined value as
     * is.
     */
    public static boolean isAdditiveByDefault(String propertyName) {
        return !"cuba.web.widgetSet".equals(propertyName)
                && !ADDITIONAL_STORES_PROPERTY.equals(propertyName);
    }
}
