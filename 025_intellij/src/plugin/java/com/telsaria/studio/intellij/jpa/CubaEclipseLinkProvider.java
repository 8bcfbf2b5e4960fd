/*
 * Lets the IDE's JPA support use EclipseLink for these projects and write connection settings into
 * a persistence unit. Every property write goes through setPersistenceUnitProperty, which finds a
 * property by name or creates it, then sets or removes its value. setConnectionProperties copies
 * the URL, driver and any credentials from a database connection config, adds a session event
 * listener and, from substrings of the driver class name, picks a target-database platform class.
 * The provider counts as configured only for projects that StudioProject.isCubaProjectParsed
 * accepts.
 */
package com.telsaria.studio.intellij.jpa;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.credentialStore.Credentials;
import com.intellij.database.model.RawConnectionConfig;
import com.intellij.jpa.JpaImplementationProvider;
import com.intellij.jpa.model.xml.persistence.PersistenceUnit;
import com.intellij.jpa.model.xml.persistence.Property;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.IconLoader;
import com.intellij.persistence.model.PersistencePackage;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaEclipseLinkProvider implements JpaImplementationProvider {
    public static final String NAME = "CUBA EclipseLink";
    public static final String LIGHT_ECLIPSE_LINK_LISTENER_CLASS = "com.telsaria.cuba.core.sys.persistence.StudioEclipseLinkSessionEventListener";
    public static final String PROPERTY_URL = "eclipselink.jdbc.url";
    public static final String PROPERTY_DRIVER = "eclipselink.jdbc.driver";
    public static final String PROPERTY_USER = "eclipselink.jdbc.user";
    public static final String PROPERTY_PASSWORD = "eclipselink.jdbc.password";

    public static final String PROVIDER_CLASS = "org.eclipse.persistence.jpa.PersistenceProvider";

    /**
     * Looks for a property named propertyName or the alternative propertyVersionName and reuses
     * the first match in document order, so any later duplicates are left untouched. A new
     * property is always created under propertyName, never under the alternative name. A null
     * value undefines the property element instead of writing a value, and this also applies to a
     * property created by this same call.
     */
    public static Property setPersistenceUnitProperty(@NotNull PersistenceUnit unit, @NotNull String propertyName, @Nullable String propertyVersionName, String propertyValue) {
        Property result = null;

        for (Property persistenceProperty : unit.getProperties().getProperties()) {
            String propName = persistenceProperty.getName().getValue();
            if (Comparing.strEqual(propertyName, propName) || Comparing.strEqual(propertyVersionName, propName)) {
                result = persistenceProperty;
                break;
            }
        }

        if (result == null) {
            result = unit.getProperties().addProperty();
            result.getName().setStringValue(propertyName);
        }

        if (propertyValue == null)
            result.undefine();
        else
            result.getValue().setStringValue(propertyValue);

        return result;
    }

    @Override
    public boolean isConfiguredFor(@NotNull PersistencePackage pp) {
        // Uses the project of the package's PSI manager, so the provider is offered only once the
        // project model has been parsed.
        return StudioProject.isCubaProjectParsed(pp.getPsiManager().getProject());
    }

    @NotNull
    @Override
    public String getProviderName() {
        return NAME;
    }

    @Nullable
    @Override
    public Icon getProviderIcon() {
        return IconLoader.getIcon("/com/telsaria/studio/intellij/action/icon/menu/cuba.svg", CubaEclipseLinkProvider.class);
    }

    @Override
    public String getProviderClassName(@Nullable com.intellij.openapi.module.Module module) {
        return PROVIDER_CLASS;
    }

    @Override
    public void setConnectionProperties(@NotNull Project project, @NotNull PersistenceUnit unit, @NotNull RawConnectionConfig info, @Nullable Credentials credentials) {
        // getEffectiveUrl has no parameters in some platform versions and takes the project in others
        StreamEx.of(info.getClass().getMethods()).findFirst(m -> m.getName().equals("getEffectiveUrl"))
                .map( method -> {
                    // Takes the first public method named getEffectiveUrl and invokes it without
                    // arguments or with the project, depending on its parameter count. If the call
                    // throws, the error is logged and null is returned; Optional.map turns null
                    // into an empty result, so the URL property is then left as it was, as it is
                    // when no such method exists.
                    try {
                        if (method.getParameterCount() == 0)
                            return method.invoke(info);
                        return method.invoke(info, project);
                    } catch (Exception e) {
                        Logger.getInstance(CubaEclipseLinkProvider.class).warn(e);
                    }
                    return null;
                }).ifPresent(value -> setPersistenceUnitProperty(unit, PROPERTY_URL, null, (String) value));
        // A null driver class undefines the driver property.
        setPersistenceUnitProperty(unit, PROPERTY_DRIVER, null, info.getDriverClass());

        // Without credentials, any user and password properties already present keep their old
        // values.
        if (credentials != null) {
            setPersistenceUnitProperty(unit, PROPERTY_USER, null, credentials.getUserName());
            setPersistenceUnitProperty(unit, PROPERTY_PASSWORD, null, credentials.getPasswordAsString());
        }

        // The listener and target-database entries are looked up by name, so repeated calls
        // update them in place.
        setPersistenceUnitProperty(unit, "eclipselink.session-event-listener", null, LIGHT_ECLIPSE_LINK_LISTENER_CLASS);

        // The listener is written before this check, so it is set even when the driver is unknown;
        // only the target-database entry needs a driver name.
        String driverClass = info.getDriverClass();
        if (driverClass == null) {
            return;
        }
        String value = getTargetDatabasePropertyValue(driverClass);
        if (value != null) {
            setPersistenceUnitProperty(unit, "eclipselink.target-database", null, value);
        }
    }

    /**
     * Writes empty strings rather than null so that all four connection properties exist in the
     * unit, ready to be filled in.
     */
    @Override
    public void setDefaultProperties(@NotNull PersistenceUnit unit) {
        unit.getProvider().setStringValue(PROVIDER_CLASS);
        setPersistenceUnitProperty(unit, PROPERTY_URL, null, "");
        setPersistenceUnitProperty(unit, PROPERTY_DRIVER, null, "");
        setPersistenceUnitProperty(unit, PROPERTY_USER, null, "");
        setPersistenceUnitProperty(unit, PROPERTY_PASSWORD, null, "");
    }



    /**
     * Case-sensitive substring checks, tried in order, with the first hit winning. For example
     * "org.postgresql.Driver" contains "postgres" and maps to the PostgreSQL platform, while
     * "net.sourceforge.jtds.jdbc.Driver" matches "sourceforge" and maps to SQL Server. A driver
     * matching none of them, such as "com.mysql.cj.jdbc.Driver", returns null, so no
     * target-database property is written and any existing one is kept.
     */
    @Nullable
    private String getTargetDatabasePropertyValue(String driverClass) {
        if (driverClass.contains("postgres")) {
            return "com.telsaria.cuba.core.sys.persistence.CubaPostgreSQLPlatform";
        }
        if (driverClass.contains("hsql")) {
            return "com.telsaria.cuba.core.sys.persistence.CubaHSQLPlatform";
        }
        if (driverClass.contains("oracle")) {
            return "com.telsaria.cuba.core.sys.persistence.CubaOraclePlatform";
        }
        if (driverClass.contains("microsoft") || driverClass.contains("sourceforge")) {
            return "com.telsaria.cuba.core.sys.persistence.CubaSQLServerPlatform";
        }

        return null;
    }
}
