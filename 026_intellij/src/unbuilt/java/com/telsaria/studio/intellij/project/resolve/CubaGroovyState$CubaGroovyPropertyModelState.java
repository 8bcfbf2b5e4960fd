package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.CubaGroovyModel;

/**
 * Copies only the build script and the three repository credential fields. Components and version
 * are neither read nor written, so the target keeps its own values in both directions.
 */
public class CubaGroovyState$CubaGroovyPropertyModelState extends CubaGroovyState$CubaGroovyModelState {

    public void copyFrom(CubaGroovyModel another) {
        lastStableBuildScript = another.getLastStableBuildScript();

        premiumRepoPass = another.getPremiumRepoPass();
        premiumRepoUser = another.getPremiumRepoUser();
        bintrayPremiumRepoUser = another.getBintrayPremiumRepoUser();
    }


    public void copyTo(CubaGroovyModel another) {
        another.setLastStableBuildScript(lastStableBuildScript);

        another.setPremiumRepoPass(premiumRepoPass);
        another.setPremiumRepoUser(premiumRepoUser);
        another.setBintrayPremiumRepoUser(bintrayPremiumRepoUser);
    }
}
