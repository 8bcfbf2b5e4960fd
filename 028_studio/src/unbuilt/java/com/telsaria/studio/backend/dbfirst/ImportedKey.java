/*
 * Immutable holder for one foreign-key link: the referencing column, the key's name, and the
 * referenced table with its primary-key column. The field names follow the JDBC imported-key
 * result columns.
 */
package com.telsaria.studio.backend.dbfirst;

public final class ImportedKey {
    public final String PKCOLUMN_NAME;
    public final String PKTABLE_NAME;
    public final String FKCOLUMN_NAME;
    public final String FK_NAME;

    public ImportedKey(String PKCOLUMN_NAME, String PKTABLE_NAME, String FKCOLUMN_NAME, String FK_NAME) {
        this.PKCOLUMN_NAME = PKCOLUMN_NAME;
        this.PKTABLE_NAME = PKTABLE_NAME;
        this.FKCOLUMN_NAME = FKCOLUMN_NAME;
        this.FK_NAME = FK_NAME;
    }
}
