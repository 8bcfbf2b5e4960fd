package com.telsaria.studio.backend.model.front;

/**
 * Models only the platform section of package.json, which may be null.
 */
public class PackageJson {
    private CubaPackageInfo cubaPlatform;


    public CubaPackageInfo getCubaPlatform() {
        return cubaPlatform;
    }

    public void setCubaPlatform(CubaPackageInfo cubaPlatform) {
        this.cubaPlatform = cubaPlatform;
    }

}
