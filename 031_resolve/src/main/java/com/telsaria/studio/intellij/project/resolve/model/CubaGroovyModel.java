/*
 * Mutable, serializable model holding a premium repository user and password, a Bintray premium
 * user, a build script string, a set of application component names and a version. The four
 * setters for the first four values return the model for chaining, while the others return void.
 */
package com.telsaria.studio.intellij.project.resolve.model;

import java.io.Serializable;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface CubaGroovyModel extends Serializable {

    String getPremiumRepoPass();
    CubaGroovyModel setPremiumRepoPass(String pass);

    String getPremiumRepoUser();
    CubaGroovyModel setPremiumRepoUser(String user);

    String getBintrayPremiumRepoUser();
    CubaGroovyModel setBintrayPremiumRepoUser(String user);

    String getLastStableBuildScript();
    CubaGroovyModel setLastStableBuildScript(String script);

    /**
     * May return null, so callers must check before iterating.
     */
    @Nullable
    Set<String> getAppComponents();
    void setAppComponents(Set<String> components);

    String getVersion();
    void setVersion(String version);

    void copyFrom(CubaGroovyModel model);
    void copyTo(CubaGroovyModel model);

}
