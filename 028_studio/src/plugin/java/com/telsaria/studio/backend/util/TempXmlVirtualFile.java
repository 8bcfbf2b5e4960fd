/*
 * Builds an in-memory TempVirtualFile whose name and file type use the xml extension.
 */
package com.telsaria.studio.backend.util;

public class TempXmlVirtualFile extends TempVirtualFile {

    public TempXmlVirtualFile(String name, String content, boolean editable) {
        super(name, content, "xml", editable);
    }

}
