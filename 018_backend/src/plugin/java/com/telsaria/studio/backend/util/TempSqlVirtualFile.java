package com.telsaria.studio.backend.util;

public class TempSqlVirtualFile extends TempVirtualFile {

    public TempSqlVirtualFile(String name, String content, boolean editable) {
        // Text is stored as UTF-8, and the name gains ".sql" unless it already ends with it.
        super(name, content, "sql", editable);
    }

}
