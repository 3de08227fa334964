/*
 * Parses a small Kotlin class and a small Python class with SourceParser. It checks the symbols
 * listed, in order, and what is recorded for each call: the caller, the receiver and its inferred
 * type, the column of the called name, held, constructs and storedIn. Calls are indexed by name,
 * so each snippet keeps its call names unique.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SourceParserTest {

    @Test
    fun `kotlin symbols and the calls of a method`() {
        val code = """
            class Cart(private val repo: Repo) {
                fun add(item: Item) {
                    val pricer = Pricer()
                    log("café"); repo.save(item)
                    pricer.quote(item)
                }
            }
        """.trimIndent()
        val source = SourceParser.parse("shop/Cart.kt", Language.KOTLIN, code)
        // associateBy keeps only the last call of each name, so a repeated name would hide its
        // earlier calls.
        val calls = source.calls.associateBy { it.name }

        // Symbol ids join the file path and the dotted member path with #, listing the class
        // before its method.
        assertEquals(listOf("shop/Cart.kt#Cart", "shop/Cart.kt#Cart.add"), source.symbols.map { it.id })
        val save = calls.getValue("save")
        assertEquals("shop/Cart.kt#Cart.add", save.callerId)
        // Repo is taken from the type of the constructor parameter repo, since nothing at the call
        // site names it.
        assertEquals("repo" to "Repo", save.receiver to save.receiverType)
        // The column is 26: eight spaces of indent, thirteen characters for log("café"); and a
        // space, then five for repo. A byte count would give 27, because é takes two bytes in
        // UTF-8.
        assertEquals(26, save.nameColumn)               // counted in characters, not UTF-8 bytes
        assertTrue(save.held)                           // a field of the class
        val quote = calls.getValue("quote")
        assertEquals("Pricer", quote.receiverType)
        assertFalse(quote.held)                         // a local
        val pricer = calls.getValue("Pricer")
        // Pricer() is the initializer of val pricer, so it is marked as constructing, and storedIn
        // names that variable.
        assertTrue(pricer.constructs)
        assertEquals("pricer", pricer.storedIn)
    }

    @Test
    fun `python symbols and the calls of a method`() {
        val code = """
            import os

            class Shop:
                def __init__(self, repo: Repo):
                    self.repo = repo

                def buy(self, item):
                    total = Pricer()
                    self.repo.save(item)
                    total.of(item)
                    os.remove(item)
        """.trimIndent()
        val source = SourceParser.parse("shop.py", Language.PYTHON, code)
        val calls = source.calls.associateBy { it.name }

        assertEquals(listOf("shop.py#Shop", "shop.py#Shop.__init__", "shop.py#Shop.buy"), source.symbols.map { it.id })
        // self is not reported as a parameter of buy; only item remains.
        assertEquals(listOf("item"), source.symbols.last().parameters.map { it.name })
        val save = calls.getValue("save")
        // The receiver keeps its self. prefix. Its type Repo comes from the __init__ parameter
        // that is assigned to self.repo.
        assertEquals("self.repo" to "Repo", save.receiver to save.receiverType)
        // Eight spaces of indent plus the ten characters of self.repo. put save at column 18.
        assertEquals(18, save.nameColumn)
        assertTrue(save.held)                           // a field, through self
        val of = calls.getValue("of")
        assertEquals("Pricer", of.receiverType)
        assertFalse(of.held)                            // a local
        assertTrue(calls.getValue("remove").held)       // an imported module
        assertTrue(calls.getValue("Pricer").constructs)
        // A constructor called by bare name has a null receiver, not an empty string.
        assertNull(calls.getValue("Pricer").receiver)
    }
}
