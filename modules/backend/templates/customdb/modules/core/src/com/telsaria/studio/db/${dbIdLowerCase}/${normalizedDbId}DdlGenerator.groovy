package com.telsaria.studio.db.${dbIdLowerCase}

class ${normalizedDbId}DdlGenerator {

    DdlGeneratorDelegate delegate

    Map<String, String> types = [:]
    Map<String, String> temporalTypes = [:]
    Map<String, List<String>> convertibleTypes = [:]
    Map<String, String> defaultValues = [:]
    List<List<String>> typeSynonyms = []
    List<String> reservedKeywords = []
}
