/*
 * Checks SequenceSpec.check against an index of one small Kotlin file: a message citing a line
 * with a real call is kept and resolved to node ids, while one citing any other line is dropped.
 */
package com.altatix.diagram.sequence

import com.altatix.client.Json
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SequenceSpecTest {
    @TempDir
    lateinit var root: Path

    /**
     * Each call rewrites Shop.kt and indexes the folder afresh.
     */
    private fun index() = WorkspaceManager(root.also { Files.writeString(it.resolve("Shop.kt"), SHOP) }).index

    private fun spec(vararg lines: Int) = Json.mapper.readTree(
        """{"lanes": [{"name": "Shop", "kind": "entry", "role": ""}, {"name": "Stock", "kind": "code", "role": ""}],
            "messages": [${lines.joinToString(",") { """{"from": "Shop", "to": "Stock", "label": "reserve(item)", "kind": "call", "file": "Shop.kt", "line": $it}""" }}],
            "frames": [], "notes": []}""",
    )

    @Test
    fun `keeps the step that cites a call and drops the invented one`() {
        val diagram = SequenceSpec.check(index(), spec(3, 9), "Shop.kt#Shop.buy")!!
        val kept = diagram.messages.single()
        assertEquals(listOf("Shop.kt#Shop.buy", "Shop.kt#Stock.reserve", 3), listOf(kept.fromId, kept.toId, kept.line))
        assertEquals(listOf("Shop", "Stock"), diagram.lanes.map { it.label })
        assertEquals(1, diagram.notes.size)
    }

    @Test
    fun `a spec matching no call gives null`() {
        // With only the line-9 message, no step is left.
        assertNull(SequenceSpec.check(index(), spec(9), "Shop.kt#Shop.buy"))
    }

    private companion object {
        val SHOP = """
            class Shop(val stock: Stock) {
                fun buy(item: String) {
                    stock.reserve(item)
                }
            }

            class Stock {
                fun reserve(item: String) {
                }
            }
        """.trimIndent() + "\n"
    }
}
