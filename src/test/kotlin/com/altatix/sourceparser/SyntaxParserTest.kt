/*
 * Checks SyntaxParser against every grammar listed in snippets. For each, it finds the first node
 * of one of the language's function kinds and that node's body. The tree must have no errors, and
 * the body's first line must read return 1. A second test checks how Language.forFile chooses a
 * language: from the extension, or, for a bare name, from the first line its lambda supplies.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.Arguments
import org.junit.jupiter.params.provider.MethodSource

class SyntaxParserTest {

    @ParameterizedTest
    @MethodSource("snippets")
    fun `each grammar yields its function node with a body`(language: Language, code: String) {
        val tree = SyntaxParser.parse(language.id, code)
        // Takes the first node, in walk order, whose kind the language lists among its function
        // kinds. For TSX that must include the arrow function assigned to one.
        val function = tree.root.walk().first { it.kind in language.functions }
        // Some grammars expose the body as a body field and others as a function_body child. The
        // non-null assertion fails the test if neither is present.
        val body = function.field("body") ?: function.child("function_body")!!

        assertFalse(tree.hasError)
        assertSame(function, body.parent)
        // The trim removes braces, spaces, semicolons and = from both ends. That reduces every
        // snippet's first body line to return 1, including the Python and Rust ones.
        assertEquals("return 1", tree.firstLine(body, 40).trim('{', '}', ' ', ';', '='))
    }

    @Test
    fun `a file is placed by its extension, a bare name by its shebang`() {
        assertEquals(Language.TSX, Language.forFile("web/App.tsx") { "" })
        // A path with no extension falls back to the python3 shebang the lambda returns.
        assertEquals(Language.PYTHON, Language.forFile("bin/tool") { "#!/usr/bin/env python3\n" })
        // The txt extension yields null even though the lambda offers a Python shebang.
        assertNull(Language.forFile("notes.txt") { "#!/usr/bin/env python3\n" })
    }

    companion object {
        /**
         * JvmStatic exposes snippets as a static method, which MethodSource needs when the test
         * class uses the default per-method lifecycle.
         */
        @JvmStatic
        fun snippets() = listOf(
            Arguments.of(Language.KOTLIN, "fun one(): Int { return 1 }"),
            Arguments.of(Language.JAVA, "class A { int one() { return 1; } }"),
            Arguments.of(Language.JAVASCRIPT, "function one() { return 1 }"),
            Arguments.of(Language.TYPESCRIPT, "function one(): number { return 1 }"),
            Arguments.of(Language.TSX, "const one = (): number => { return 1 }"),
            Arguments.of(Language.PYTHON, "def one():\n    return 1\n"),
            Arguments.of(Language.GO, "package p\nfunc one() int { return 1 }"),
            Arguments.of(Language.RUST, "fn one() -> i32 { return 1 }"),
        )
    }
}
