/*
 * Adapts the shared DDL generation to SQL Server. It builds the sequence create, exists and drop
 * statements, each with the sequence name upper-cased so that all three statements refer to the
 * same spelling. It maps temporal and Date properties to datetime2 and hands every other column
 * type back to the parent mapping.
 */
package com.telsaria.studio.backend.mssql.ddl;

import com.telsaria.studio.backend.ReferenceService;
import com.telsaria.studio.backend.mssql.FileWriterService;
import com.telsaria.studio.backend.traversal.service.EntityTraversalService;
import com.telsaria.studio.backend.types.TypeMappingService;
import com.telsaria.studio.common.ExtensionService;
import com.telsaria.studio.common.model.ModelEntity;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.StandardDataType;

import java.util.Objects;

public class MssqlDdlGenerator extends DdlGenerator {

    public MssqlDdlGenerator(Project project, EntityDependenciesService entityDependenciesService,
                             FileWriterService fileWriterService, EntityTraversalService entityTraversalService,
                             NamingService namingService, TypeMappingService typeMappingService, ReferenceService referenceService,
                             ExtensionService extensionService) {
        super(project, entityDependenciesService,
                fileWriterService, entityTraversalService,
                namingService, typeMappingService, referenceService, extensionService);
    }

    @Override
    public String createSequenceSql(String sequenceName, long startWith, long increment) {
        // For example, createSequenceSql("order_seq", 1, 50) yields "create sequence ORDER_SEQ as
        // bigint increment by 50 start with 1 minvalue 0 ;".
        return "create sequence " + sequenceName.toUpperCase() + " as bigint "
                + "increment by " + increment + " start with " + startWith + " minvalue 0 ;";
    }

    @Override
    public String getColumnType(ModelEntity entity, ModelProperty property) {
        // The parent mapping is used only when the property has no temporal type and its class
        // name differs from Date's; Objects.equals also accepts a null class name.
        if (property.getTemporalType() == null
                && !Objects.equals(StandardDataType.Date.getClassName(), property.getType().getClassName())) {
            return super.getColumnType(entity, property);
        }
        // every temporal or Date-typed property maps to datetime2
        return "datetime2";
    }

    @Override
    public String sequenceExistsSql(String sequenceName) {
        // The query returns a row only when a sequence with the upper-cased name exists, so an
        // empty result means it does not.
        return "select NAME from SYS.SEQUENCES where NAME = '" + sequenceName.toUpperCase() + "' ;";
    }

    @Override
    public String dropSequenceSql(String sequenceName) {
        return "drop sequence " + sequenceName.toUpperCase() + " ;";
    }
}
