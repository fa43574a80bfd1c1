/*
 * Prints the generated schema, converts a JSON argument object into plain Kotlin values and routes
 * them through the router generated for NotesHost.
 */
package com.rallenia.example

import com.rallenia.generated.FlintSchemaHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject

/** Prints the tools' schema, then routes a model's tool call: `<tool name> '<arguments as a JSON object>'`. */
fun main(args: Array<String>) {
    println(FlintSchemaHolder.JSON)
    val name = args.firstOrNull() ?: return
    // Words after the tool name are rejoined with spaces, and blank input becomes an empty object.
    val arguments = Json.parseToJsonElement(args.drop(1).joinToString(" ").ifBlank { "{}" }).jsonObject
    val result = FlintRouter_NotesHost(NotesHost()).onToolCall(
        name = name,
        params = arguments.mapValues { it.value.toValue() },
    )
    println(if (result == null) "unknown tool: $name" else "result: $result")
}

/**
 * Each JSON number becomes a Double, e.g. 5 becomes 5.0, which the router casts to Number and then
 * converts to Int.
 */
private fun JsonElement.toValue(): Any? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> if (isString) content else booleanOrNull ?: double
    is JsonArray -> map { it.toValue() }
    is JsonObject -> mapValues { it.value.toValue() }
}
