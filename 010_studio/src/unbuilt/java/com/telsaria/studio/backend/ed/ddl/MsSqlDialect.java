/*
 * Gives the Microsoft SQL Server specifics of the DDL dialect: sequence create, exists and drop
 * statements, and mapping date and temporal attributes to datetime2. All other column types come
 * from the base dialect. The sequence name is always upper-cased, so the statements that create,
 * check and drop it refer to the same name.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ast.parser.AstParser;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.backend.settings.SettingsStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.functionality.FunctionalityManager;

import java.util.Objects;

public class MsSqlDialect extends BaseDdlDialect {

    public MsSqlDialect(Project workspace, SchemaNames schemaNames, EntitySchemaHelper entitySchemaHelper, AstParser astParser,
                        DdlLoader ddlLoader, SettingsStore settingsStore, EventHub listenerRegistry,
                        Messages messages, FunctionalityManager functionalityManager) {
        super(workspace, schemaNames, entitySchemaHelper, astParser, ddlLoader, settingsStore,
                listenerRegistry, messages, functionalityManager);
    }

    @Override
    public String generateSequence(String sequenceName, long startValue, long step) {
        // For example, ("seq_x", 1, 1) gives "create sequence SEQ_X as bigint increment by 1 start
        // with 1 minvalue 0 ;".
        return "create sequence " + sequenceName.toUpperCase() + " as bigint increment by " + step
                + " start with " + startValue + " minvalue 0 ;";
    }

    @Override
    public String getMappedType(Entity entity, EntityAttribute attribute) {
        // Any attribute with a temporal type, or one whose type class equals the basic Date
        // datatype's class, maps to datetime2.
        if (attribute.getTemporalType() != null
                || Objects.equals(Datatypes.BasicDatatype.Date.getClassName(), attribute.getType().getClassName())) {
            return "datetime2";
        } else {
            return super.getMappedType(entity, attribute);
        }
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // Compares against the upper-cased name, matching how generateSequence creates it, so
        // "seq_x" checks NAME = 'SEQ_X'.
        return "select NAME from SYS.SEQUENCES where NAME = '" + sequenceName.toUpperCase() + "' ;";

    }

    @Override
    public String deleteSequenceSql(String sequenceName) {
        return "drop sequence " + sequenceName.toUpperCase() + " ;";
    }
}
