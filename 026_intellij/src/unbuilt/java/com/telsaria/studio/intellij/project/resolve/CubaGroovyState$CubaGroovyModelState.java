package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.CubaGroovyModel;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Persisted bean: the state serializer writes its public fields.
 */
public class CubaGroovyState$CubaGroovyModelState implements CubaGroovyModel {
    public String premiumRepoPass;
    public String premiumRepoUser;
    public String bintrayPremiumRepoUser;
    public String lastStableBuildScript;
    public String appComponents;
    public String version;

    public String getPremiumRepoPass() {
        return premiumRepoPass;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Setters return the model so calls can be chained.
     */
    public CubaGroovyModel setPremiumRepoPass(String premiumRepoPass) {
        this.premiumRepoPass = premiumRepoPass;
        return this;
    }

    /**
     * Components are stored as one ';'-joined string. Blank yields null, not an empty set.
     * Duplicates collapse and order is lost, e.g. "a;b;a" gives {a, b}.
     */
    @Nullable
    public Set<String> getAppComponents() {
        return StringUtils.isNotBlank(appComponents)
                ? Arrays.stream(appComponents.split(";")).collect(Collectors.toSet())
                : null;
    }

    public void setAppComponents(Set<String> components) {
        // A null or empty set is stored as null, so the getter returns null rather than an empty
        // set.
        appComponents = components == null || components.isEmpty() ? null : String.join(";", components);
    }

    public String getPremiumRepoUser() {
        return premiumRepoUser;
    }

    public CubaGroovyModel setPremiumRepoUser(String premiumRepoUser) {
        this.premiumRepoUser = premiumRepoUser;
        return this;
    }

    public String getBintrayPremiumRepoUser() {
        return bintrayPremiumRepoUser;
    }

    public CubaGroovyModel setBintrayPremiumRepoUser(String bintrayPremiumRepoUser) {
        this.bintrayPremiumRepoUser = bintrayPremiumRepoUser;
        return this;
    }

    public String getLastStableBuildScript() {
        return lastStableBuildScript;
    }

    public CubaGroovyModel setLastStableBuildScript(String lastStableBuildScript) {
        this.lastStableBuildScript = lastStableBuildScript;
        return this;
    }

    /**
     * Components pass through the set form, so the copy's string may differ in order from the
     * source while holding the same names.
     */
    public void copyFrom(CubaGroovyModel another) {
        lastStableBuildScript = another.getLastStableBuildScript();

        premiumRepoPass = another.getPremiumRepoPass();
        premiumRepoUser = another.getPremiumRepoUser();
        bintrayPremiumRepoUser = another.getBintrayPremiumRepoUser();
        setAppComponents(another.getAppComponents());
        version = another.getVersion();
    }


    public void copyTo(CubaGroovyModel another) {
        another.setLastStableBuildScript(lastStableBuildScript);

        another.setPremiumRepoPass(premiumRepoPass);
        another.setPremiumRepoUser(premiumRepoUser);
        another.setBintrayPremiumRepoUser(bintrayPremiumRepoUser);
        another.setAppComponents(getAppComponents());
        another.setVersion(version);
    }
}
