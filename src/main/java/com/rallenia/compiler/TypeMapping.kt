package com.rallenia.compiler

internal fun camelToSnakeCase(name: String): String =
    name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()

/** The JSON schema type of a parameter type, with its extra schema keys; throws for an unsupported type. */
internal fun kotlinTypeToJsonSchema(typeName: String): Pair<String, Map<String, Any>?> = when (typeName) {
    "kotlin.String" -> "string" to null
    "kotlin.Int", "kotlin.Long" -> "integer" to null
    "kotlin.Float", "kotlin.Double" -> "number" to null
    "kotlin.Boolean" -> "boolean" to null
    "kotlin.collections.List<kotlin.String>" -> "array" to mapOf("items" to mapOf("type" to "string"))
    else -> throw IllegalArgumentException("Unsupported type: $typeName")
}

/**
 * Kotlin source, for the generated router, that reads `params["<schemaName>"]` as [typeName].
 * JSON numbers may come as any [Number]; a parameter with a default that is absent gets its type's empty value.
 */
internal fun kotlinTypeToExtractor(typeName: String, schemaName: String, hasDefault: Boolean): String {
    val (castType, conversion, emptyValue) = when (typeName) {
        "kotlin.String" -> Triple("String", null, "\"\"")
        "kotlin.Int" -> Triple("Number", "toInt()", "0")
        "kotlin.Long" -> Triple("Number", "toLong()", "0L")
        "kotlin.Float" -> Triple("Number", "toFloat()", "0f")
        "kotlin.Double" -> Triple("Number", "toDouble()", "0.0")
        "kotlin.Boolean" -> Triple("Boolean", null, "false")
        "kotlin.collections.List<kotlin.String>" -> Triple("List<*>", "map { it as String }", "emptyList()")
        else -> throw IllegalArgumentException("Unsupported type: $typeName")
    }
    val value = "params[\"$schemaName\"]"
    return when {
        conversion == null && hasDefault -> "$value as? $castType ?: $emptyValue"
        conversion == null -> "$value as $castType"
        hasDefault -> "($value as? $castType)?.$conversion ?: $emptyValue"
        else -> "($value as $castType).$conversion"
    }
}
