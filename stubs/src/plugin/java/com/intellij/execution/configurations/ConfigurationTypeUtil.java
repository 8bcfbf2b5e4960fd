// Stand-in for IntelliJ's com.intellij.execution.configurations.ConfigurationTypeUtil (not in
// kotlin-compiler): finds a configuration type by its id among those plugin.xml declares.
package com.intellij.execution.configurations;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionsArea;

import org.jetbrains.annotations.Nullable;

public class ConfigurationTypeUtil {
    private ConfigurationTypeUtil() {
    }

    @Nullable
    public static ConfigurationType findConfigurationType(String id) {
        ExtensionsArea area = ApplicationManager.getApplication().getExtensionArea();
        String name = ConfigurationType.CONFIGURATION_TYPE_EP.getName();
        if (!area.hasExtensionPoint(name)) {
            return null;
        }
        for (Object type : area.getExtensionPoint(name).getExtensionList()) {
            if (((ConfigurationType) type).getId().equals(id)) {
                return (ConfigurationType) type;
            }
        }
        return null;
    }
}
