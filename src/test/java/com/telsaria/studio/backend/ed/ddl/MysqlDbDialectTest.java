/*
 * Checks MysqlDbDialect.isReservedKeyword. Matching ignores case and needs the whole name to be a
 * keyword, so select_x and customer_name are not reserved. A null name throws NullPointerException
 * instead of returning false.
 */
package com.telsaria.studio.backend.ed.ddl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MysqlDbDialectTest {

    private final DbDialect dialect = new MysqlDbDialect();

    @Test
    void reservedWordsMatchWholeWordInAnyCase() {
        assertTrue(dialect.isReservedKeyword("select"));
        assertTrue(dialect.isReservedKeyword("Order"));
        assertTrue(dialect.isReservedKeyword("KEY"));
        assertFalse(dialect.isReservedKeyword("select_x"));
        assertFalse(dialect.isReservedKeyword("customer_name"));
    }

    @Test
    void nullIsRejected() {
        assertThrows(NullPointerException.class, () -> dialect.isReservedKeyword(null));
    }
}
