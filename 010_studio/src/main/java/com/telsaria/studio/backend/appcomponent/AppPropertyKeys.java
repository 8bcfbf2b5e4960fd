/*
 * Lists which application property keys belong to each property scope, and classifies keys for
 * descriptor generation. getScopeProperties gives each scope's ordered key list. isPropertyAllowed
 * and needsPlusPrefix each single out a few of those keys for different handling when values are
 * gathered and joined.
 */
package com.telsaria.studio.backend.appcomponent;

import com.telsaria.studio.backend.appprops.AppPropertiesFacade;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppPropertyKeys {

    /**
     * Key shared by the WEB and DESKTOP lists. isPropertyAllowed returns false for it, as it does
     * for the other three excluded keys.
     */
    public static final String iconsConfigKey = "cuba.iconsConfig";
    /**
     * Appears only in the GLOBAL list, and both isPropertyAllowed and needsPlusPrefix return false
     * for it.
     */
    public static final String additionalStoresKey = "cuba.additionalStores";

    /**
     * Returns a fixed list per scope, and the list order is the order in which properties are
     * later emitted. A scope with no matching case gets an empty list. The lists from
     * Arrays.asList are fixed-size, so callers cannot add or remove keys.
     */
    public static List<String> getScopeProperties(AppPropertiesFacade.Scope scope) {
        switch (scope) {
            case GLOBAL:
                return Arrays.asList(
                        "cuba.persistenceConfig",
                        "cuba.metadataConfig",
                        "cuba.viewsConfig",
                        "cuba.creditsConfig",
                        additionalStoresKey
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
                        iconsConfigKey
                );

            case DESKTOP:
                return Arrays.asList(
                        "cuba.springContextConfig",
                        "cuba.windowConfig",
                        "cuba.menuConfig",
                        "cuba.permissionConfig",
                        "cuba.mainMessagePack",
                        iconsConfigKey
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
     * Returns true for every key except the four in the list. For example, "cuba.viewsConfig"
     * gives true and "cuba.mainMessagePack" gives false; a null name gives true.
     */
    public static boolean isPropertyAllowed(String propertyName) {
        List<String> excluded = Arrays.asList(
                "cuba.mainMessagePack",
                "cuba.web.widgetSet",
                additionalStoresKey,
                iconsConfigKey
        );
        return !excluded.contains(propertyName);
    }

    /**
     * Returns false only for the widget-set key and additionalStoresKey. Every other name,
     * including null, gets true because equals is called on the non-null side.
     */
    public static boolean needsPlusPrefix(String propertyName) {
        return !"cuba.web.widgetSet".equals(propertyName)
                && !additionalStoresKey.equals(propertyName);
    }
}
