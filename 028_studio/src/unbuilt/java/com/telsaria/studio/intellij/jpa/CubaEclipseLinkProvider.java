/*
 * Supplies a JPA implementation provider that writes EclipseLink connection settings into
 * persistence units, only for projects StudioProject reports as parsed. Every property write goes
 * through setPersistenceUnitProperty, which reuses a property of the same name or adds one, so
 * repeated configuration does not duplicate entries. setConnectionProperties writes URL, driver,
 * optional credentials, a session event listener and, for recognised driver names, a
 * target-database platform class. setDefaultProperties sets the provider class and leaves the four
 * connection properties present but empty.
 */
package com.telsaria.studio.intellij.jpa;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.credentialStore.Credentials;
import com.intellij.database.model.RawConnectionConfig;
import com.intellij.javaee.model.xml.persistence.PersistenceUnit;
import com.intellij.javaee.model.xml.persistence.Property;
import com.intellij.jpa.JpaImplementationProvider;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.persistence.model.PersistencePackage;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaEclipseLinkProvider implements JpaImplementationProvider {
    public static final String NAME = "CUBA EclipseLink";

    /**
     * Written under eclipselink.session-event-listener on every setConnectionProperties call.
     */
    public static final String LIGHT_ECLIPSE_LINK_LISTENER_CLASS = "com.telsaria.cuba.core.sys.persistence.StudioEclipseLinkSessionEventListener";

    public static final String PROPERTY_URL = "eclipselink.jdbc.url";
    public static final String PROPERTY_DRIVER = "eclipselink.jdbc.driver";
    public static final String PROPERTY_USER = "eclipselink.jdbc.user";
    public static final String PROPERTY_PASSWORD = "eclipselink.jdbc.password";

    public static final String PROVIDER_CLASS = "org.eclipse.persistence.jpa.PersistenceProvider";

    /**
     * Takes the first property named propertyName or oldPropertyName; a match on oldPropertyName
     * is reused as found, since its name is not rewritten here.
     */
    public static Property setPersistenceUnitProperty(@NotNull PersistenceUnit unit, @NotNull String propertyName, @Nullable String oldPropertyName, String value) {
        Property property = null;
        for (Property p : unit.getProperties().getProperties()) {
            String name = p.getName().getValue();
            if (Comparing.strEqual(propertyName, name) || Comparing.strEqual(oldPropertyName, name)) {
                property = p;
                break;
            }
        }
        // A new property gets only its name; its value is set or undefined below.
        if (property == null) {
            property = unit.getProperties().addProperty();
            property.getName().setStringValue(propertyName);
        }
        // A null value undefines the property, while an empty string keeps it with an empty value,
        // which setDefaultProperties relies on.
        if (value == null)
            property.undefine();
        else
            property.getValue().setStringValue(value);
        return property;
    }

    @Override
    public boolean isConfiguredFor(@NotNull PersistencePackage persistencePackage) {
        return StudioProject.isCubaProjectParsed(persistencePackage.getPsiManager().getProject());
    }

    @NotNull
    @Override
    public String getProviderName() {
        return NAME;
    }

    @Nullable
    @Override
    public Icon getProviderIcon() {
        return CubaIcons.Cuba;
    }

    @Override
    public String getProviderClassName(@Nullable Module module) {
        return PROVIDER_CLASS;
    }

    @Override
    public void setConnectionProperties(@NotNull Project project, @NotNull PersistenceUnit unit, @NotNull RawConnectionConfig info, @Nullable Credentials credentials) {
        // oldPropertyName is always null in this class, so matching is by the current name only.
        setPersistenceUnitProperty(unit, PROPERTY_URL, null, info.getEffectiveUrl(project));
        setPersistenceUnitProperty(unit, PROPERTY_DRIVER, null, info.getDriverClass());

        // Without credentials, existing user and password entries are left untouched.
        if (credentials != null) {
            setPersistenceUnitProperty(unit, PROPERTY_USER, null, credentials.getUserName());
            setPersistenceUnitProperty(unit, PROPERTY_PASSWORD, null, credentials.getPasswordAsString());
        }

        // Set through setPersistenceUnitProperty, so an existing entry
        // is reused.
        setPersistenceUnitProperty(unit, "eclipselink.session-event-listener", null, LIGHT_ECLIPSE_LINK_LISTENER_CLASS);

        // A null driver class ends here, after the driver property was already undefined above and
        // no target database is written.
        String driverClassName = info.getDriverClass();

        if(driverClassName == null) return;

        // For example "org.postgresql.Driver" contains "postgres" and maps to
        // CubaPostgreSQLPlatform; an unrecognised driver leaves any existing target-database entry
        // unchanged.
        String targetDatabase = getTargetDatabasePropertyValue(driverClassName);
        if(targetDatabase != null) {
            setPersistenceUnitProperty(unit, "eclipselink.target-database", null, targetDatabase);
        }
    }

    @Override
    public void setDefaultProperties(@NotNull PersistenceUnit persistenceUnit) {
        // Empty strings rather than null keep each connection property in the unit as a
        // placeholder.
        persistenceUnit.getProvider().setStringValue(PROVIDER_CLASS);
        setPersistenceUnitProperty(persistenceUnit, PROPERTY_URL, null, "");
        setPersistenceUnitProperty(persistenceUnit, PROPERTY_DRIVER, null, "");
        setPersistenceUnitProperty(persistenceUnit, PROPERTY_USER, null, "");
        setPersistenceUnitProperty(persistenceUnit, PROPERTY_PASSWORD, null, "");
    }

    @Nullable
    private String getTargetDatabasePropertyValue(String driverClassName) {
        // Case-sensitive substring tests run in order and the first match wins; "microsoft" and
        // "sourceforge" drivers both map to the SQL Server platform.
        if(driverClassName.contains("postgres"))
            return "com.telsaria.cuba.core.sys.persistence.CubaPostgreSQLPlatform";
        else if (driverClassName.contains("hsql"))
            return "com.telsaria.cuba.core.sys.persistence.CubaHSQLPlatform";
        else if (driverClassName.contains("oracle"))
            return "com.telsaria.cuba.core.sys.persistence.CubaOraclePlatform";
        else if (driverClassName.contains("microsoft") || driverClassName.contains("sourceforge"))
            return "com.telsaria.cuba.core.sys.persistence.CubaSQLServerPlatform";
        return null;
    }
}
