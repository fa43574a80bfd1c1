/*
 * Compiles small host sources with KSP in memory and checks what the generated code does. Each
 * test goes through compile, which runs every processor found by ServiceLoader, and router, which
 * builds the Notes host and its generated router by reflection. The tests cover argument
 * conversion and replies, the descriptors a router returns, the merged schema holder and its
 * opt-out option, and the build errors for misuse.
 */
package com.rallenia.compiler

import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.rallenia.annotations.FlintParamDescriptor
import com.rallenia.annotations.FlintToolDescriptor
import com.rallenia.annotations.FlintToolHandler
import com.tschuchort.compiletesting.JvmCompilationResult
import com.tschuchort.compiletesting.KotlinCompilation
import com.tschuchort.compiletesting.SourceFile
import com.tschuchort.compiletesting.configureKsp
import java.util.ServiceLoader
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalCompilerApi::class)
class FlintProcessorTest {

    /**
     * calls records each argument in order so conversions can be checked; after raw-string
     * interpolation the clear description's value is Clear $all, a newline, then C:\tmp, which
     * tests escaping in generated source.
     */
    private val notesHost = SourceFile.kotlin("Notes.kt", """
        package app

        import com.rallenia.annotations.*

        @FlintToolHost
        class Notes {
            val calls = mutableListOf<Any?>()

            @FlintTool(name = "add_note", description = "Add a \"note\"", target = "notes")
            fun addNote(
                @FlintParam(description = "Text") noteText: String,
                @FlintParam(description = "Priority") priority: Int = 1,
                @FlintParam(description = "Tags", name = "labels") tags: List<String>,
            ) { calls.addAll(listOf(noteText, priority, tags)) }

            @FlintTool(name = "clear", description = "Clear \${'$'}all\nC:\\tmp")
            fun clear() { calls.add("clear") }
        }
    """)

    /**
     * Compiled only together with notesHost, so its open_day tool and calendar target must reach
     * the same schema holder.
     */
    private val calendarHost = SourceFile.kotlin("Calendar.kt", """
        package app

        // Refers to a router of the first round, so it is valid only in the second
        @com.rallenia.annotations.FlintToolHost
        class Calendar(val notes: FlintRouter_Notes?) {
            @com.rallenia.annotations.FlintTool(name = "open_day", description = "Open a day", target = "calendar")
            fun openDay() {}
        }
    """)

    /**
     * inheritClassPath gives the sources the annotation and runtime classes from the test's
     * classpath; options become KSP processor options such as flint.generateSchemaHolder.
     */
    private fun compile(vararg sources: SourceFile, options: Map<String, String> = emptyMap()) =
        KotlinCompilation().apply {
            this.sources = sources.toList()
            inheritClassPath = true
            configureKsp {
                symbolProcessorProviders += ServiceLoader.load(SymbolProcessorProvider::class.java)
                processorOptions += options
            }
        }.compile()

    /**
     * Uses the host's no-argument constructor and the router's constructor that takes the host,
     * returning both so a test can inspect the host's recorded calls.
     */
    private fun JvmCompilationResult.router(): Pair<Any, FlintToolHandler> {
        val hostClass = classLoader.loadClass("app.Notes")
        val host = hostClass.getDeclaredConstructor().newInstance()
        val router = classLoader.loadClass("app.FlintRouter_Notes").getConstructor(hostClass).newInstance(host)
        return host to router as FlintToolHandler
    }

    @Test
    fun `router passes the arguments to the host method and answers with the target`() {
        val (host, router) = compile(notesHost).router()
        // The getter returns the host's own list, so calls made below still show up in it.
        val calls = host.javaClass.getMethod("getCalls").invoke(host)

        // Priority comes as 5.0, the Double that Main's JSON conversion would produce, and must
        // reach the host as Int 5.
        val added = router.onToolCall(
            name = "add_note",
            params = mapOf("note_text" to "milk", "priority" to 5.0, "labels" to listOf("shop")),
        )
        // Omitting the defaulted priority makes the host receive 0, as the expected list below
        // shows.
        router.onToolCall(name = "add_note", params = mapOf("note_text" to "eggs", "labels" to emptyList<String>()))

        assertEquals(mapOf("_target" to "notes"), added)
        // A tool without a target answers _ok with the string true.
        assertEquals(mapOf("_ok" to "true"), router.onToolCall(name = "clear", params = emptyMap()))
        assertNull(router.onToolCall(name = "unknown", params = emptyMap()))
        assertEquals(listOf("milk", 5, listOf("shop"), "eggs", 0, emptyList<String>(), "clear"), calls)
        // A missing required note_text fails the non-null cast in the router with a
        // NullPointerException.
        assertFailsWith<NullPointerException> { router.onToolCall(name = "add_note", params = emptyMap()) }
    }

    @Test
    fun `router describes its tools`() {
        val (_, router) = compile(notesHost).router()

        // Only the defaulted priority is not required, and a tool without parameters keeps the
        // empty default list.
        assertEquals(
            listOf(
                FlintToolDescriptor(
                    name = "add_note",
                    description = "Add a \"note\"",
                    params = listOf(
                        FlintParamDescriptor(name = "note_text", type = "string", description = "Text", required = true),
                        FlintParamDescriptor(name = "priority", type = "integer", description = "Priority", required = false),
                        FlintParamDescriptor(name = "labels", type = "array", description = "Tags", required = true),
                    ),
                ),
                FlintToolDescriptor(name = "clear", description = "Clear \$all\nC:\\tmp"),
            ),
            router.describeTools(),
        )
    }

    @Test
    fun `schema holder lists the tools of every host unless turned off`() {
        val result = compile(notesHost, calendarHost)
        val json = result.classLoader.loadClass("com.rallenia.generated.FlintSchemaHolder").getField("JSON").get(null)
        val schema = Json.parseToJsonElement(json as String).jsonObject
        val tools = schema.getValue("tools").jsonArray.associateBy { it.jsonObject.getValue("name").jsonPrimitive.content }
        val addNote = tools.getValue("add_note").jsonObject.getValue("inputSchema").jsonObject

        assertEquals(setOf("add_note", "clear", "open_day"), tools.keys)
        assertEquals("Clear \$all\nC:\\tmp", tools.getValue("clear").jsonObject.getValue("description").jsonPrimitive.content)
        // The string list parameter carries an items schema of type string.
        assertEquals("""{"type":"string"}""", addNote["properties"]!!.jsonObject["labels"]!!.jsonObject["items"].toString())
        // Required holds schema names of non-defaulted parameters, in declaration order.
        assertEquals("""["note_text","labels"]""", addNote["required"].toString())
        // Screens collects the targets of both hosts; clear has no target and adds none.
        assertEquals("""["calendar","notes"]""", schema["screens"].toString())

        // Setting the option to false still compiles but generates no holder class.
        val withoutHolder = compile(notesHost, options = mapOf("flint.generateSchemaHolder" to "false"))
        assertEquals(KotlinCompilation.ExitCode.OK, withoutHolder.exitCode)
        assertFailsWith<ClassNotFoundException> {
            withoutHolder.classLoader.loadClass("com.rallenia.generated.FlintSchemaHolder")
        }
    }

    @Test
    fun `misuse is reported as a build error`() {
        val result = compile(SourceFile.kotlin("Bad.kt", """
            package app

            import com.rallenia.annotations.*

            @FlintToolHost
            fun notAClass() {}

            @FlintToolHost
            class Bad {
                @FlintTool(name = "same", description = "One")
                fun one(@FlintParam(description = "Numbers") numbers: List<Int>) {}

                @FlintTool(name = "same", description = "Two")
                fun two() {}
            }
        """))

        // All three problems are reported in one compilation, so processing goes on after the
        // first error.
        assertEquals(KotlinCompilation.ExitCode.COMPILATION_ERROR, result.exitCode)
        assertTrue("@FlintToolHost can only be applied to classes" in result.messages)
        assertTrue("Duplicate tool name: same" in result.messages)
        // The message names List without its type argument, even though List<String> is supported.
        assertTrue("Unsupported parameter type 'kotlin.collections.List' for param 'numbers'" in result.messages)
    }
}
