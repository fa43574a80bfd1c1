/*
 * Plain records of one tool and its parameters; a ParamInfo's typeName, schemaName and hasDefault
 * are what kotlinTypeToExtractor takes.
 */
package com.rallenia.compiler

data class ToolInfo(
    val name: String,
    val description: String,
    val target: String,
    val functionName: String,
    val params: List<ParamInfo>,
)

data class ParamInfo(
    val kotlinName: String,
    val schemaName: String,
    val typeName: String,
    val description: String,
    val hasDefault: Boolean,
)
