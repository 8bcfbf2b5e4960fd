/*
 * Adapts a CustomDdlGenerator to the DdlGenerator interface and makes the adapter usable as a
 * Groovy object. Every interface method except getNoColumnLength casts its Object arguments to
 * Entity, EntityAttribute or DatabaseMetaData and hands them to the matching method of the wrapped
 * generator, often its default-prefixed variant. The generator field starts null, so setGenerator
 * has to be called before any delegating call. The rest of the class implements GroovyObject by
 * routing dynamic method and property access through a lazily created MetaClass that is cached per
 * class.
 */
import com.telsaria.studio.backend.ed.ddl.CustomDdlGenerator;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class DdlGeneratorWrapper implements DdlGenerator, groovy.lang.GroovyObject {

    /**
     * Null until setGenerator is called; each delegating method dereferences it and throws
     * NullPointerException while it is unset.
     */
    private CustomDdlGenerator generator;

    @Override
    public String getMainDataStoreDatabaseName() {
        return generator.getMainDataStoreDatabaseName();
    }

    @Override
    public Object getConnection() {
        return generator.getConnection();
    }

    @Override
    public String getProjectNamespace() {
        return generator.getProjectNamespace();
    }

    @Override
    public String wrapColumnName(String columnName) {
        return generator.wrapColumnInQuotesIfNeeded(columnName);
    }

    @Override
    public String getDefaultSchema() {
        return generator.getDefaultSchema();
    }

    @Override
    public Collection<String> getDefaultColumnIndexNames(DatabaseMetaData metaData, String tableName, String columnName, String columnDBName) {
        return generator.defaultGetColumnIndexNames(metaData, tableName, columnName, columnDBName);
    }

    @Override
    public Collection<String> getColumnConstraintNames(Object connection, String tableName, String columnName, String columnDBName) {
        // The Object argument is cast to DatabaseMetaData, not to a Connection, so passing a
        // java.sql.Connection fails with ClassCastException.
        return generator.defaultGetColumnConstraintNames((DatabaseMetaData) connection, tableName, columnName, columnDBName);
    }

    @Override
    public List<String> getDropColumnConstraintStatements(String tableName, String columnName) {
        return generator.defaultGetDropColumnConstraintStatements(tableName, columnName);
    }

    @Override
    public String prepareColumnForAddScript(String column) {
        return generator.defaultPrepareColumnForAddScript(column);
    }

    @Override
    public String getColumnType(String jdbcType) {
        return generator.defaultGetColumnType(jdbcType);
    }

    @Override
    public boolean isScaleDifferent(int expectedScale, int actualScale, String typeName) {
        return generator.defaultIsScaleDifferent(expectedScale, actualScale, typeName);
    }

    @Override
    public String getPrimaryKeyStatement(Object ent) {
        return generator.defaultGetPrimaryKeyStatement((Entity)ent);
    }

    @Override
    public String getPrimaryKeyConstraintStatement(Object ent, boolean dbms) {
        return generator.defaultGetPrimaryKeyConstraintStatement((Entity)ent, dbms);
    }

    @Override
    public boolean isTypeDifferent(Object attr, String typeName, String defaultValue, int scale) {
        // The third argument is named tableName in DdlGenerator but is received here as
        // defaultValue and passed on in that position.
        return generator.defaultIsTypeDifferent((EntityAttribute)attr, typeName, defaultValue, scale);
    }

    @Override
    public String getPrimaryOrForeignKeyParams(Object attrObj)   {
        return generator.defaultGetPrimaryOrForeignKeyParams((EntityAttribute)attrObj);
    }

    @Override
    public String getTemporalType(String typeName) {
        return generator.defaultGetTemporalType(typeName);
    }

    @Override
    public String getPrimaryOrForeignKeyType(Object attrObj) {
        return generator.defaultGetPrimaryOrForeignKeyType((EntityAttribute)attrObj);
    }

    @Override
    public String replaceDelimiter(String original)   {
        return generator.defaultReplaceDelimiter(original);
    }

    @Override
    public Collection<String> getDropTableConstraintNames(DatabaseMetaData metaData, String tableName, String columnDbName) {
        try {
            // The generator returns constraint info objects, and only their constraintName fields
            // are kept, in the order returned. SQLException is wrapped unchecked because the
            // interface method declares no checked exceptions.
            return generator.defaultGetDropTableConstraintNames(metaData, tableName, columnDbName).stream()
                    .map(constraintInfo -> constraintInfo.constraintName)
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Integer getNoColumnLength() {
        // Answered locally as -1 without consulting the wrapped generator.
        return -1;
    }

    @Override
    public void showNotification(String caption, @Nullable String description) {
        generator.showNotification(caption, description);
    }

    @Override
    public String getColumnDefinition2(Object ent, Object attrObj, String dbViewColumnType, boolean postgresSchemaUseTypes) {
        // This method and the following 2-suffixed ones cast the entity and attribute arguments
        // and call the generator method with the same base name; arguments of the wrong type fail
        // with ClassCastException.
        return this.generator.getColumnDefinition((Entity)ent, (EntityAttribute)attrObj, dbViewColumnType, postgresSchemaUseTypes);
    }

    @Override
    public void processScriptAddingMandatoryColumn2(StringBuilder sb, Object entObj, Object attrObj, String columnName) {
        this.generator.processScriptAddingMandatoryColumn(sb, (Entity)entObj, (EntityAttribute)attrObj, columnName);
    }

    @Override
    public String getAddColumnsForEmbeddedAttrStatements2(Object entObj, Object attrObj, Collection statements) {
        return this.generator.getAddColumnsForEmbeddedAttrStatements((Entity)entObj, (EntityAttribute)attrObj, statements);
    }

    @Override
    public Integer getColumnLength2(Object entObj, Object attrObj) {
        return this.generator.getColumnLength((Entity)entObj, (EntityAttribute)attrObj);
    }

    @Override
    public String getColumnName2(Object attrObj, String mappingField) {
        return this.generator.getColumnName((EntityAttribute)attrObj, mappingField);
    }

    @Override
    public String getDecimalParams2(Object entObj, Object attrObj) {
        return this.generator.getDecimalParams((Entity)entObj, (EntityAttribute)attrObj);
    }

    @Override
    public String getPrimaryKeyColumn2(Object entObj) {
        return this.generator.getPrimaryKeyColumn((Entity)entObj);
    }

    @Override
    public String getIdType(Object entObj) {
        return this.generator.getIdType((Entity)entObj);
    }

    @Override
    public Object getIdAttribute(Object entObj) {
        return this.generator.getIdAttribute((Entity)entObj);
    }

    @Override
    public String getDefaultEnumColumnLength2() {
        return this.generator.getDefaultEnumColumnLength();
    }

    @Override
    public void processBigDecimalParams2(Object attrObject, StringBuilder sb) {
        this.generator.processBigDecimalParams((EntityAttribute)attrObject, sb);
    }


    public CustomDdlGenerator getGenerator() {
        return generator;
    }

    public void setGenerator(CustomDdlGenerator generator) {
        this.generator = generator;
    }

    /**
     * Assigned while the instance is being constructed, so an overriding createMetaClass in a
     * subclass runs before that subclass's own fields are initialized; getMetaClass rebuilds the
     * value whenever it is null.
     */
    private transient groovy.lang.MetaClass metaClass = createMetaClass();

    @Override
    public Object invokeMethod(String name, Object arg) {
        // Dynamic calls made through GroovyObject are resolved by the metaclass against this
        // instance, so the Java methods above can be reached by name from Groovy code.
        return getMetaClass().invokeMethod(this, name, arg);
    }

    @Override
    public Object getProperty(String name) {
        return getMetaClass().getProperty(this, name);
    }

    @Override
    public void setProperty(String name, Object arg) {
        getMetaClass().setProperty(this, name, arg);
    }

    @Override
    public groovy.lang.MetaClass getMetaClass() {
        // Reads the field once, so the null check and the returned value refer to the same
        // reference.
        groovy.lang.MetaClass mc = this.metaClass;
        if (mc != null)
            return mc;
        this.metaClass = createMetaClass();
        return this.metaClass;
    }

    protected groovy.lang.MetaClass createMetaClass() {
        groovy.lang.MetaClass cls;
        // The cached ClassInfo path, kept in the static $staticClassInfo shared by all instances,
        // is taken only for this exact class. Subclasses get their metaclass from
        // ScriptBytecodeAdapter.initMetaClass and never read that cache.
        if (getClass() == DdlGeneratorWrapper.class) {
            // class info is looked up once and cached for this exact class
            org.codehaus.groovy.reflection.ClassInfo classInfo = $staticClassInfo;
            if (classInfo == null) {
                $staticClassInfo = classInfo = org.codehaus.groovy.reflection.ClassInfo.getClassInfo(getClass());
            }
            cls = classInfo.getMetaClass();
        } else {
            cls = org.codehaus.groovy.runtime.ScriptBytecodeAdapter.initMetaClass(this);
        }
        return cls;
    }
    /**
     * Replacing the metaclass affects only this instance; passing null makes the next getMetaClass
     * call build a fresh one.
     */
    public void setMetaClass(groovy.lang.MetaClass mc) {
        this.metaClass = mc;
    }

    // static groovy specific stuff
    private static org.codehaus.groovy.reflection.ClassInfo $staticClassInfo;
    public static transient boolean __$stMC;
}
