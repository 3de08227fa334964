package com.altatix.sourceparser

/** A language the parser has a tree-sitter grammar for; [functions] are that grammar's function node kinds. */
enum class Language(val id: String, val functions: Set<String>) {
    KOTLIN("kotlin", setOf("function_declaration", "secondary_constructor", "anonymous_function")),
    JAVA("java", setOf("method_declaration", "constructor_declaration", "compact_constructor_declaration")),
    JAVASCRIPT("javascript", JS_FUNCTIONS),
    TYPESCRIPT("typescript", JS_FUNCTIONS),
    TSX("tsx", JS_FUNCTIONS),
    PYTHON("python", setOf("function_definition")),
    GO("go", setOf("function_declaration", "method_declaration", "func_literal")),
    RUST("rust", setOf("function_item", "closure_expression"));

    companion object {
        private val byExtension = mapOf(
            "kt" to KOTLIN, "kts" to KOTLIN, "java" to JAVA,
            "js" to JAVASCRIPT, "mjs" to JAVASCRIPT, "cjs" to JAVASCRIPT, "jsx" to JAVASCRIPT,
            "ts" to TYPESCRIPT, "mts" to TYPESCRIPT, "cts" to TYPESCRIPT, "tsx" to TSX,
            "py" to PYTHON, "go" to GO, "rs" to RUST,
        )

        fun forId(id: String): Language? = entries.firstOrNull { it.id == id }

        /**
         * The language of a file by its extension. Only a name without one is placed by [sniff]ing
         * its text: a `#!` line naming python or node.
         */
        fun forFile(name: String, sniff: () -> String): Language? {
            // Only the text after the last '/' counts, leading dots removed: ".bashrc" has no
            // extension and is sniffed, "a.test.TS" gives TYPESCRIPT, "x.txt" gives null
            // unsniffed.
            val base = name.substringAfterLast('/').trimStart('.')
            if ('.' in base) return byExtension[base.substringAfterLast('.').lowercase()]
            // Empty text or a first line without "#!" gives null.
            val shebang = sniff().lineSequence().firstOrNull()?.takeIf { it.startsWith("#!") } ?: return null
            return when {
                "python" in shebang -> PYTHON
                "node" in shebang -> JAVASCRIPT
                else -> null
            }
        }
    }
}

private val JS_FUNCTIONS = setOf(
    "function_declaration", "function_expression", "arrow_function", "method_definition",
    "generator_function_declaration", "generator_function",
)
