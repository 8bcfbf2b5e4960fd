/*
 * Overrides the SQL Server generator so that sequences become native sequence objects and
 * date-like attributes map to datetime2. The create, exists and drop statements all upper-case the
 * sequence name, so the three always refer to the same object.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.Objects;

/**
 * MS SQL Server 2012 and later: real sequences instead of the identity tables of the older
 * servers, and datetime2 for dates and temporal attributes.
 */
public class Mssql2012DdlGenerator extends MssqlDdlGenerator {

    public Mssql2012DdlGenerator(Project project) {
        super(project);
    }

    public static Mssql2012DdlGenerator getInstance(Project project) {
        return ServiceManager.getService(project, Mssql2012DdlGenerator.class);
    }

    @Override
    public String generateSequence(String sequenceName, long startValue, long increment) {
        // For example, ("seq_x", 1, 1) gives "create sequence SEQ_X as bigint increment by 1 start
        // with 1 minvalue 0 ;".
        return "create sequence " + sequenceName.toUpperCase() + " as bigint" +
                " increment by " + increment +
                " start with " + startValue +
                " minvalue 0 ;";
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        EntityAttribute.TemporalType temporalType = attribute.getTemporalType();
        // Only attributes with neither a temporal type nor the Date class use the parent mapping.
        // Every other attribute gets datetime2, whatever its temporal kind.
        if (temporalType == null
                && !Objects.equals(Datatypes.BasicDatatype.Date.getClassName(), attribute.getType().getClassName()))
            return super.getMappedType(entity, attribute);
        return "datetime2";
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // Looks the name up in the sys.sequences catalog view instead of the table list that the
        // parent class checks.
        return "select NAME from SYS.SEQUENCES where NAME = '" + sequenceName.toUpperCase() + "' ;";
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        return "drop sequence " + sequenceName.toUpperCase() + " ;";
    }
}
