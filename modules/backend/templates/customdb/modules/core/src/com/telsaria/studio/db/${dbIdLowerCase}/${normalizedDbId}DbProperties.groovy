package com.telsaria.studio.db.${dbIdLowerCase}

class ${normalizedDbId}DbProperties {

    String caption = '${caption}'
    String id = '${id}'

    // to be replaced by the JDBC driver's class, URL prefix and Gradle dependency
    String driver = 'org.${dbIdLowerCase}.Driver'
    String urlPrefix = 'jdbc:${dbIdLowerCase}://'
    String jdbcDriverDependency = 'org.${dbIdLowerCase}:${dbIdLowerCase}-jdbc:1.0'

    String user = ''
    String password = ''

    boolean isSuitableUrl(String url) {
        url.startsWith(urlPrefix)
    }
}
