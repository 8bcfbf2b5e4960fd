/*
 * Works out the SQL column type of one custom datatype for each database type known to
 * CustomDbLoader. On construction it takes the datatype's XML tag, finds the datatype's source
 * class through the manager's search helper, and loads the database type list. collectDdlInfo uses
 * the class's Ddl annotations when the project is on platform 7.1 or later and the class has any.
 * Otherwise it uses the tag's `ddl` child or its `sqlType` attribute, falling back to the
 * manager's hard-coded datatype file. Both paths return a set of DdlInfo pairs of database key and
 * SQL type.
 */
package com.telsaria.studio.backend.ed.datatypes;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

class DdlTypes {

    static final String DDL = "com.telsaria.chile.core.annotations.Ddl";
    private final XmlTag datatypeTag;
    private final PsiClass datatypeClass;
    private final List<DbType> allTypes;
    final DatatypeManager datatypeManager;

    DdlTypes(DatatypeManager datatypeManager, XmlTag datatypeTag, String fqn) {
        this.datatypeManager = datatypeManager;
        this.datatypeTag = datatypeTag;
        this.datatypeClass = datatypeManager.searchHelper.findSourceClass(fqn, GlobalSearchScope.allScope(datatypeManager.project), true);
        this.allTypes = CustomDbLoader.getInstance(datatypeManager.project).allTypes(false, true);
    }

    final Set<CustomDatatype.DdlInfo> collectDdlInfo() {
        final PsiAnnotation[] ddlAnnotations = getDdlAnnotations();
        if (PlatformVersion.platform_7_1_plus(datatypeManager.project) && ddlAnnotations.length != 0) {
            return loadDdlInfoFromAnnotation();
        } else {
            return loadDdlInfoFromXml();
        }
    }

    @NotNull
    private PsiAnnotation[] getDdlAnnotations() {
        return AnnotationUtil.findAnnotations(datatypeClass, Collections.singleton(DDL));
    }

    @NotNull
    private Set<CustomDatatype.DdlInfo> loadDdlInfoFromXml() {
        // The tag's own `ddl` child wins, and only when it is absent is the hard-coded file
        // searched by the tag's `id`.
        XmlTag datatypetDdlTag = datatypeTag.findFirstSubTag("ddl");
        if (datatypetDdlTag == null) {
            datatypetDdlTag = datatypeManager.findHardCodeDdlTag(datatypeTag.getAttributeValue("id"));
        }
        Set<CustomDatatype.DdlInfo> result = new HashSet<>();
        final String datatypeTagSqlType = datatypeTag.getAttributeValue("sqlType");
        for (DbType dbType : allTypes) {
            final String key = dbType.getId();

            // a DB-specific tag takes precedence over the common sqlType attribute
            XmlTag xmlTag = datatypetDdlTag == null ? null : datatypetDdlTag.findFirstSubTag(key);
            String sqlType = xmlTag == null ? datatypeTagSqlType : xmlTag.getAttributeValue("type");
            // Example: `sqlType="varchar(50)"` plus a `ddl` element holding one child named after
            // database A with `type="text"` gives A "text" and every other database "varchar(50)".
            // A database with neither a child nor a `sqlType` gets no entry.
            if (StringUtils.isNotBlank(sqlType)) {
                result.add(new CustomDatatype.DdlInfo(key, sqlType));
            }
        }
        return result;
    }

    @NotNull
    private Set<CustomDatatype.DdlInfo> loadDdlInfoFromAnnotation() {
        final List<DbType> allTypes = CustomDbLoader.getInstance(datatypeManager.project).allTypes(false, true);
        // Annotations without `dbms` are stored under DEFAULT_KEY. Collectors.toMap throws
        // IllegalStateException when two annotations share the same key.
        final Map<String, String> dbms2DdlMap = Arrays.stream(getDdlAnnotations())
                .map(annotation -> new Pair<>(
                        Optional.ofNullable(MetadataUtil.getAttributeValue(annotation, "dbms")).orElse(DatatypeManager.DEFAULT_KEY),
                        MetadataUtil.getAttributeValue(annotation, "value")))
                .collect(Collectors.toMap(pair -> pair.first, pair -> pair.second));
        final boolean defaultExists = dbms2DdlMap.containsKey(DatatypeManager.DEFAULT_KEY);
        return allTypes.stream()
                .map(dbType -> {
                    // REDSHIFT and MARIA are looked up under the fixed keys "redshift" and "maria"
                    // rather than their ids, and those keys also become the database key in the
                    // resulting DdlInfo.
                    if (dbType == DbType.REDSHIFT) {
                        return "redshift";
                    } else if (dbType == DbType.MARIA) {
                        return "maria";
                    }
                    return dbType.getId();
                })
                .map(dbms -> {
                    // A database-specific annotation wins, and next comes the annotation without
                    // `dbms`. With neither, the database gets null and is filtered out. Example:
                    // annotations "text" for dbms A and "varchar" with no dbms give A "text" and
                    // every other database "varchar".
                    if (dbms2DdlMap.containsKey(dbms)) {
                        return new CustomDatatype.DdlInfo(dbms, dbms2DdlMap.get(dbms));
                    }
                    if (defaultExists) {
                        return new CustomDatatype.DdlInfo(dbms, dbms2DdlMap.get(DatatypeManager.DEFAULT_KEY));
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

}
