/*
 * Hands KSP a FlintProcessor for each environment; the tests load this provider through
 * ServiceLoader.
 */
package com.rallenia.compiler

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

class FlintProcessorProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor =
        FlintProcessor(environment)
}
