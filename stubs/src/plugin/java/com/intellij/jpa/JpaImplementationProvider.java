// Stand-in for the IDE's JPA plug-in's com.intellij.jpa.JpaImplementationProvider (not in
// kotlin-compiler): a JPA provider the code implements (name, icon, provider class, how it fills a
// persistence unit).
package com.intellij.jpa;

import com.intellij.credentialStore.Credentials;
import com.intellij.database.model.RawConnectionConfig;
import com.intellij.jpa.model.xml.persistence.PersistenceUnit;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.model.PersistencePackage;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JpaImplementationProvider {
    boolean isConfiguredFor(@NotNull PersistencePackage persistencePackage);

    @NotNull
    String getProviderName();

    @Nullable
    Icon getProviderIcon();

    String getProviderClassName(@Nullable Module module);

    void setConnectionProperties(@NotNull Project project, @NotNull PersistenceUnit unit,
                                 @NotNull RawConnectionConfig info, @Nullable Credentials credentials);

    void setDefaultProperties(@NotNull PersistenceUnit persistenceUnit);
}
