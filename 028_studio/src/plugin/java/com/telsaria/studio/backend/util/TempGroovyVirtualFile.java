package com.telsaria.studio.backend.util;

public class TempGroovyVirtualFile extends TempVirtualFile {

    public TempGroovyVirtualFile(String name, String content, boolean editable) {
        // Text is stored as UTF-8, and the name gains ".groovy" unless it already ends with it.
        super(name, content, "groovy", editable);
    }

}
