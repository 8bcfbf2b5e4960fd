/*
 * Supplies the property names each descriptor scope emits, in emission order. It also holds two
 * rules collectProperties applies per name: whether values must name files existing under the
 * module, and whether the joined value gets a leading plus.
 */
package com.telsaria.studio.backend.appcomponent;

import com.telsaria.studio.backend.properties.AppPropertyScope;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ModuleProperties
{
    /**
     * Several names, such as cuba.springContextConfig and cuba.mainMessagePack, repeat across
     * scopes; each scope is collected separately, so a repeated name appears once per scope.
     */
    public static List<String> getPropertyNames(AppPropertyScope scope)
    {
        switch (scope) {
            case GLOBAL:
                return Arrays.asList(
                        "cuba.persistenceConfig",
                        "cuba.metadataConfig",
                        "cuba.viewsConfig",
                        "cuba.creditsConfig"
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
                        "cuba.rest.queriesConfig",
                        "cuba.windowConfig",
                        "cuba.menuConfig",
                        "cuba.permissionConfig",
                        "cuba.web.componentsConfig",
                        "cuba.mainMessagePack",
                        "cuba.web.widgetSet"
                );
            case DESKTOP:
                return Arrays.asList(
                        "cuba.springContextConfig",
                        "cuba.windowConfig",
                        "cuba.menuConfig",
                        "cuba.permissionConfig",
                        "cuba.mainMessagePack"
                );
            case PORTAL:
                return Arrays.asList(
                        "cuba.springContextConfig",
                        "cuba.dispatcherSpringContextConfig",
                        "cuba.restServicesConfig",
                        "cuba.rest.queriesConfig",
                        "cuba.mainMessagePack"
                );
        }
        // Any scope not listed gets no names, so collectProperties returns an empty map and
        // renderProperties an empty string.
        return Collections.emptyList();
    }

    /**
     * Every name except cuba.mainMessagePack and cuba.web.widgetSet has its values checked as
     * files, so a value whose file is missing is dropped.
     */
    public static boolean isFileChecked(String propertyName)
    {
        return !propertyName.equals("cuba.mainMessagePack") && !propertyName.equals("cuba.web.widgetSet");
    }

    public static boolean isPlusPrefixed(String propertyName)
    {
        // Only cuba.web.widgetSet is written without a plus; for other names, values a.xml and
        // b.xml give +a.xml b.xml.
        return !propertyName.equals("cuba.web.widgetSet");
    }
}
