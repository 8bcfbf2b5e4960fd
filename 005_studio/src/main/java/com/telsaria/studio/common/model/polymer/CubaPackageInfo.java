package com.telsaria.studio.common.model.polymer;

/**
 * The "cubaPlatform" section of a client's package.json, read with Gson: the name of the
 * generator that made the client, if any.
 */
public class CubaPackageInfo {
    private String generator;

    public String getGenerator() {
        return generator;
    }

    public void setGenerator(String generator) {
        this.generator = generator;
    }
}
