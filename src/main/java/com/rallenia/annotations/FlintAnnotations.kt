/*
 * Annotations mark tool hosts, their tools and parameters for the processor, while the handler
 * interface and descriptors are what each generated router implements and returns.
 */
package com.rallenia.annotations

annotation class FlintToolHost

annotation class FlintTool(
    val name: String,
    val description: String,
    val target: String = "",
)

annotation class FlintParam(
    val description: String,
    val name: String = "",
)

/** Implemented by each generated `FlintRouter_<Host>`. */
interface FlintToolHandler {
    /**
     * Returns null when no tool has this name.
     */
    fun onToolCall(name: String, params: Map<String, Any?>): Map<String, Any?>?

    fun describeTools(): List<FlintToolDescriptor>
}

data class FlintToolDescriptor(
    val name: String,
    val description: String,
    val params: List<FlintParamDescriptor> = emptyList(),
)

data class FlintParamDescriptor(
    val name: String,
    val type: String,
    val description: String,
    val required: Boolean,
)
