package com.rallenia.compiler

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.google.devtools.ksp.validate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add

class FlintProcessor(
    private val environment: SymbolProcessorEnvironment
) : SymbolProcessor {

    private val codeGenerator: CodeGenerator = environment.codeGenerator
    private val logger: KSPLogger = environment.logger
    private var processed = false
    private val allTools = mutableListOf<ToolInfo>()
    private val allScreens = mutableSetOf<String>()

    override fun process(resolver: Resolver): List<KSAnnotated> {
        if (processed) return emptyList()

        val hostSymbols = resolver
            .getSymbolsWithAnnotation("com.rallenia.annotations.FlintToolHost")
            .toList()

        val validSymbols = hostSymbols.filter { it.validate() }
        val deferredSymbols = hostSymbols.filter { !it.validate() }

        if (validSymbols.isEmpty()) return deferredSymbols

        for (hostSymbol in validSymbols) {
            if (hostSymbol !is KSClassDeclaration) {
                logger.error("@FlintToolHost can only be applied to classes", hostSymbol)
                continue
            }

            val tools = extractTools(hostSymbol)
            allTools.addAll(tools)
            allScreens.addAll(tools.map { it.target }.filter { it.isNotEmpty() })

            generateRouter(hostSymbol, tools)
        }

        val shouldGenerateSchemaHolder =
            environment.options["flint.generateSchemaHolder"]?.toBoolean() ?: true
        if (shouldGenerateSchemaHolder && deferredSymbols.isEmpty()) {
            generateSchemaHolder(allTools, allScreens)
        }

        processed = deferredSymbols.isEmpty()
        return deferredSymbols
    }

    private fun extractTools(classDecl: KSClassDeclaration): List<ToolInfo> {
        val tools = mutableListOf<ToolInfo>()

        for (function in classDecl.getAllFunctions()) {
            val annotation = function.annotations.firstOrNull {
                it.annotationType.resolve().declaration.qualifiedName?.asString() ==
                        "com.rallenia.annotations.FlintTool"
            } ?: continue

            val name = annotation.arguments.first { it.name?.asString() == "name" }.value as String
            val description = annotation.arguments.first { it.name?.asString() == "description" }.value as String
            val target = annotation.arguments.first { it.name?.asString() == "target" }.value as String

            val params = extractParams(function)

            if (tools.any { it.name == name }) {
                logger.error("Duplicate tool name: $name", function)
                continue
            }

            tools.add(ToolInfo(
                name = name,
                description = description,
                target = target,
                functionName = function.simpleName.asString(),
                params = params,
            ))
        }

        return tools
    }

    private fun extractParams(function: KSFunctionDeclaration): List<ParamInfo> {
        return function.parameters.mapNotNull { param ->
            val paramAnnotation = param.annotations.firstOrNull {
                it.annotationType.resolve().declaration.qualifiedName?.asString() ==
                        "com.rallenia.annotations.FlintParam"
            } ?: return@mapNotNull null

            val description = paramAnnotation.arguments
                .first { it.name?.asString() == "description" }.value as String
            val customName = paramAnnotation.arguments
                .firstOrNull { it.name?.asString() == "name" }?.value as? String
            val kotlinName = param.name?.asString() ?: return@mapNotNull null
            val schemaName = customName?.takeIf { it.isNotEmpty() } ?: camelToSnakeCase(kotlinName)

            val typeName = param.type.resolve().declaration.qualifiedName?.asString()
                ?: "kotlin.String"

            // Only List<String> keeps its element type; other lists stay raw and fail the schema check below
            val fullTypeName = if (typeName == "kotlin.collections.List") {
                val typeArg = param.type.resolve().arguments.firstOrNull()?.type?.resolve()
                val elementName = typeArg?.declaration?.qualifiedName?.asString()
                if (elementName == "kotlin.String") {
                    "kotlin.collections.List<kotlin.String>"
                } else {
                    typeName
                }
            } else {
                typeName
            }

            try {
                kotlinTypeToJsonSchema(fullTypeName)
            } catch (_: IllegalArgumentException) {
                logger.error(
                    "Unsupported parameter type '$fullTypeName' for param '$kotlinName'",
                    param,
                )
                return@mapNotNull null
            }

            ParamInfo(
                kotlinName = kotlinName,
                schemaName = schemaName,
                typeName = fullTypeName,
                description = description,
                hasDefault = param.hasDefault,
            )
        }
    }

    private fun generateRouter(classDecl: KSClassDeclaration, tools: List<ToolInfo>) {
        val packageName = classDecl.packageName.asString()
        val hostClassName = classDecl.simpleName.asString()
        val routerClassName = "FlintRouter_$hostClassName"

        val dependencies = Dependencies(true, classDecl.containingFile!!)
        val file = codeGenerator.createNewFile(dependencies, packageName, routerClassName)

        file.write(buildString {
            appendLine("// AUTO-GENERATED by Flint KSP Processor — do not edit")
            appendLine("package $packageName")
            appendLine()
            appendLine("import com.rallenia.annotations.FlintToolHandler")
            appendLine("import com.rallenia.annotations.FlintToolDescriptor")
            appendLine("import com.rallenia.annotations.FlintParamDescriptor")
            appendLine()
            appendLine("class $routerClassName(private val host: $hostClassName) : FlintToolHandler {")
            appendLine("    override fun onToolCall(name: String, params: Map<String, Any?>): Map<String, Any?>? {")
            appendLine("        return when (name) {")

            for (tool in tools) {
                append("            \"${tool.name}\" -> {\n")
                val paramCalls = tool.params.map { param ->
                    "                    ${param.kotlinName} = ${kotlinTypeToExtractor(param.typeName, param.schemaName, param.hasDefault)}"
                }
                if (paramCalls.isNotEmpty()) {
                    append("                host.${tool.functionName}(\n")
                    append(paramCalls.joinToString(",\n"))
                    append("\n                )\n")
                } else {
                    append("                host.${tool.functionName}()\n")
                }
                if (tool.target.isNotEmpty()) {
                    append("                mapOf(\"_target\" to \"${tool.target}\")\n")
                } else {
                    append("                mapOf(\"_ok\" to \"true\")\n")
                }
                append("            }\n")
            }

            appendLine("            else -> null")
            appendLine("        }")
            appendLine("    }")
            appendLine()
            appendLine("    override fun describeTools(): List<FlintToolDescriptor> = listOf(")

            for ((i, tool) in tools.withIndex()) {
                val comma = if (i < tools.size - 1) "," else ""
                appendLine("        FlintToolDescriptor(")
                appendLine("            name = \"${tool.name}\",")
                appendLine("            description = \"${escapeForStringLiteral(tool.description)}\",")
                if (tool.params.isNotEmpty()) {
                    appendLine("            params = listOf(")
                    for ((j, param) in tool.params.withIndex()) {
                        val pComma = if (j < tool.params.size - 1) "," else ""
                        val jsonType = kotlinTypeToJsonSchema(param.typeName).first
                        appendLine("                FlintParamDescriptor(name = \"${param.schemaName}\", type = \"$jsonType\", description = \"${escapeForStringLiteral(param.description)}\", required = ${!param.hasDefault})$pComma")
                    }
                    appendLine("            )")
                }
                appendLine("        )$comma")
            }

            appendLine("    )")
            appendLine("}")
        }.toByteArray())

        file.close()
    }

    private fun escapeForStringLiteral(text: String): String = text
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("$", "\\$")
        .replace("\n", "\\n")

    private fun generateSchemaHolder(tools: List<ToolInfo>, screens: Set<String>) {
        val json = buildJsonObject {
            put("protocol", "flint")
            put("version", "1.0")
            putJsonArray("tools") {
                tools.forEach { tool ->
                    addJsonObject {
                        put("name", tool.name)
                        put("description", tool.description)
                        put("target", tool.target)
                        putJsonObject("inputSchema") {
                            put("type", "object")
                            putJsonObject("properties") {
                                tool.params.forEach { param ->
                                    putJsonObject(param.schemaName) {
                                        val (jsonType, extra) = kotlinTypeToJsonSchema(param.typeName)
                                        put("type", jsonType)
                                        put("description", param.description)
                                        extra?.forEach { (k, v) ->
                                            when (v) {
                                                is String -> put(k, v)
                                                is Map<*, *> -> {
                                                    putJsonObject(k) {
                                                        @Suppress("UNCHECKED_CAST")
                                                        (v as Map<String, String>).forEach { (ik, iv) -> put(ik, iv) }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            putJsonArray("required") {
                                tool.params.filter { !it.hasDefault }.forEach { add(it.schemaName) }
                            }
                        }
                    }
                }
            }
            putJsonArray("screens") {
                screens.sorted().forEach { add(it) }
            }
        }

        val jsonString = Json { prettyPrint = true }.encodeToString(JsonObject.serializer(), json)

        val file = codeGenerator.createNewFile(Dependencies.ALL_FILES, "com.rallenia.generated", "FlintSchemaHolder")
        file.write(buildString {
            appendLine("// AUTO-GENERATED by Flint KSP Processor — do not edit")
            appendLine("package com.rallenia.generated")
            appendLine()
            appendLine("object FlintSchemaHolder {")
            appendLine("    @JvmField val JSON: String = \"\"\"")
            appendLine(jsonString.replace("$", "\${'$'}"))
            appendLine("    \"\"\".trimIndent()")
            appendLine("}")
        }.toByteArray())
        file.close()
    }
}
