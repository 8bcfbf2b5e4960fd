/*
 * Bean for the part of a package.json that FrontProject reads: the cubaPlatform section, whose
 * generator field marks an externally generated client.
 */
package com.telsaria.studio.backend.model.front;

import com.telsaria.studio.common.model.polymer.CubaPackageInfo;

public class PackageJson {
    private CubaPackageInfo cubaPlatform;


    public CubaPackageInfo getCubaPlatform() {
        return cubaPlatform;
    }

    public void setCubaPlatform(CubaPackageInfo cubaPlatform) {
        this.cubaPlatform = cubaPlatform;
    }

}
