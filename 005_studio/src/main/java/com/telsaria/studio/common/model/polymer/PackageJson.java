/*
 * Carries one CubaPackageInfo value; PolymerProject reads its generator name for its client-type
 * and generated-outside checks.
 */
package com.telsaria.studio.common.model.polymer;

public class PackageJson {
    private CubaPackageInfo cubaPlatform;

    public CubaPackageInfo getCubaPlatform() {
        return cubaPlatform;
    }

    public void setCubaPlatform(CubaPackageInfo cubaPlatform) {
        this.cubaPlatform = cubaPlatform;
    }
}
