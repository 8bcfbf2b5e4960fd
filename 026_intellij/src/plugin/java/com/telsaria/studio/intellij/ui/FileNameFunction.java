package com.telsaria.studio.intellij.ui;

import com.intellij.util.containers.Convertor;

/**
 * Gives the text that speed search matches for an entry of a configuration file list: the file's
 * name, as the list shows it.
 */
public class FileNameFunction implements Convertor<Object, String> {

    @Override
    public String convert(Object element) {
        return ((ConfigurationFileListElement) element).file.getName();
    }
}
