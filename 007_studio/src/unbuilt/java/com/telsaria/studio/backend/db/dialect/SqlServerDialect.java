/*
 * Adapts the shared SQL dialect to SQL Server. Sequence statements upper-case the sequence name
 * and look it up in SYS.SEQUENCES, and date-like attributes map to datetime2, with every other
 * column type left to the parent dialect.
 */
package com.telsaria.studio.backend.db.dialect;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.db.EntityUtils;
import com.telsaria.studio.backend.connection.jdbc.DbConnection;
import com.telsaria.studio.backend.transaction.TransactionContext;
import com.telsaria.studio.common.AppContext;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;

import java.util.Objects;

public class SqlServerDialect extends DbDialect2 {

    public SqlServerDialect(Project metadata, DbSchemaInfo schemaInfo, EntityUtils entityUtils,
                            DbConnection connection, SqlHelper sqlHelper, TransactionContext t,
                            EventBus eventBus, AppContext appContext) {
        super(metadata, schemaInfo, entityUtils, connection, sqlHelper, t, eventBus, appContext);
    }

    @Override
    public String getCreateSequenceSql(String seq, long startNumber, long increment) {
        return "create sequence " + seq.toUpperCase() + " as bigint increment by " +
                increment + " start with " + startNumber + " minvalue 0 ;";
    }

    @Override
    public String getColumnType(Entity entity, Attribute property) {
        // Any attribute with a temporal type set, whatever its value, or whose type class name
        // equals the Date type's class name gets datetime2.
        if (property.getTemporalType() != null ||
                Objects.equals(AttributeType.Date.getClassName(), property.getType().getClassName())) {
            return "datetime2";
        }
        return super.getColumnType(entity, property);
    }

    @Override
    public String getSequenceExistsSql(String seq) {
        // Upper-cases the name the same way create and drop do, so the lookup matches the stored
        // name; a returned row means the sequence exists.
        return "select NAME from SYS.SEQUENCES where NAME = '" + seq.toUpperCase() + "' ;";
    }

    @Override
    public String getDropSequenceSql(String seq) {
        return "drop sequence " + seq.toUpperCase() + " ;";
    }
}
