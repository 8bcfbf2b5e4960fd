/*
 * Holder that ties menu XML text to its base module, a filesystem path and a string path.
 */
package com.telsaria.studio.common.model.base;

import java.nio.file.Path;

public class BaseMenuConfig {

    public static final String XML = "xml";

    /**
     * Only the XML can change, through setXml; the constructor fixes the module and both paths,
     * though they are not declared final.
     */
    private BaseModule module;
    private Path realPath;
    private String path;
    private String xml;

    public BaseMenuConfig(BaseModule module, Path realPath, String path, String xml) {
        this.module = module;
        this.realPath = realPath;
        this.path = path;
        this.xml = xml;
    }

    public BaseModule getModule() {
        return module;
    }

    public Path getRealPath() {
        return realPath;
    }

    public String getPath() {
        return path;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
