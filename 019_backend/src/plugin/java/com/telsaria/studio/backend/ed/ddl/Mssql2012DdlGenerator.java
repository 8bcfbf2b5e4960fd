package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.Objects;

/**
 * Create, lookup and drop all uppercase the sequence name, so the NAME lookup matches what was
 * created.
 */
public class Mssql2012DdlGenerator extends MssqlDdlGenerator {
    public Mssql2012DdlGenerator(Project project) {
        super(project);
    }

    /**
     * Obtained as a per-project IDE service, as the other generators are.
     */
    public static Mssql2012DdlGenerator getInstance(Project project) {
        return ServiceManager.getService(project, Mssql2012DdlGenerator.class);
    }

    @Override
    public String generateSequence(String sequenceName, long startValue, long increment) {
        // E.g. ("seq_id", 1, 1) gives "create sequence SEQ_ID as bigint increment by 1 start with
        // 1 minvalue 0 ;".
        return "create sequence " + sequenceName.toUpperCase() + " as bigint" +
                " increment by " + increment +
                " start with " + startValue +
                " minvalue 0 ;";
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        EntityAttribute.TemporalType temporalType = attribute.getTemporalType();
        // An attribute with any temporal type, or declared with the basic Date type, maps to
        // datetime2. Everything else uses the parent mapping.
        if (temporalType == null
                && !Objects.equals(Datatypes.BasicDatatype.Date.getClassName(), attribute.getType().getClassName()))
            return super.getMappedType(entity, attribute);
        return "datetime2";
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // Returns a row only when a sequence with that uppercased name exists.
        return "select NAME from SYS.SEQUENCES where NAME = '" + sequenceName.toUpperCase() + "' ;";
    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        return "drop sequence " + sequenceName.toUpperCase() + " ;";
    }
}
