/*
 * Checks that WorkspaceManager indexes Kotlin sources written to a temporary root and that
 * ReadCodeTool serves code from that index. Each test rebuilds the same fixture of two source
 * files under src/shop plus one under build. The first test covers node ids and labels, the
 * graph's file set, incoming call edges, reference sites and block structure. The other two call
 * read_code with a resolvable and an unknown symbol.
 */
package com.altatix.workspace

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.WalkBlock
import com.altatix.client.response.WalkParameter
import com.altatix.workspace.tool.ReadCodeTool
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WorkspaceManagerTest {
    @TempDir
    lateinit var root: Path

    /**
     * Files are written before the manager is constructed, and the tests read its index straight
     * away.
     */
    private fun workspace(): WorkspaceManager {
        write("src/shop/Cart.kt", CART)
        write("src/shop/Checkout.kt", CHECKOUT)
        // The graph's distinct-file assertion expects only the two src/shop files, so this file
        // must stay out of the graph.
        write("build/Old.kt", "fun old() = 1\n")
        return WorkspaceManager(root)
    }

    private fun write(path: String, text: String) {
        val file = root.resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    @Test
    fun `indexes functions with readable ids, call edges, references and structure`() {
        val workspace = workspace()
        val index = workspace.index
        // An id is the relative path, '#', then the class-qualified name; the top-level checkout
        // has no class part.
        val total = index.node("src/shop/Cart.kt#Cart.total")!!
        assertEquals("total(discount)", total.label)
        assertEquals(listOf("src/shop/Cart.kt", "src/shop/Checkout.kt"), index.graph().nodes.map { it.file }.distinct().sorted())

        assertEquals(
            listOf(FlowEdge("src/shop/Checkout.kt#checkout", total.id, "call", 8)),
            index.edges(total.id, outgoing = false),
        )
        val site = index.references(total.id)!!.sites.single()
        // storedIn is the local variable that receives the call's result.
        assertEquals("src/shop/Checkout.kt#checkout" to "amount", site.callerId to site.storedIn)

        val structure = workspace.structure(total.id)!!
        assertEquals(listOf(WalkParameter("discount", "Int")), structure.parameters)
        // Lines count from 1 after trimIndent: the for loop spans 6 to 8, the if spans 9 to 11,
        // and each block keeps its first line without indentation.
        assertEquals(
            listOf(WalkBlock("loop", 6, 8, "for (p in prices) {"), WalkBlock("branch", 9, 11, "if (discount > 0) {")),
            structure.blocks,
        )
    }

    @Test
    fun `read_code returns the numbered source and its location`() {
        val tool = ReadCodeTool(workspace())
        // The symbol is given without a file path.
        val result = runBlocking { tool.call(ToolCall("1", "read_code", Json.mapper.readTree("""{"symbol":"Cart.total"}"""))) }
        // Each line is prefixed by its number and " | " and keeps its indentation.
        assertTrue(result.text.contains("4 |     fun total(discount: Int): Int {\n5 |         var sum = 0"), result.text)
        assertEquals(
            listOf(CodeLocation("Cart.total", "src/shop/Cart.kt", 4, 13)),
            result.outputs.single { it.kind == "locations" }.value,
        )
    }

    @Test
    fun `an unknown symbol is refused`() {
        val tool = ReadCodeTool(workspace())
        // The refusal is expected to escape runBlocking as an exception, not come back as a
        // result.
        assertThrows(SessionRefusal::class.java) {
            runBlocking { tool.call(ToolCall("1", "read_code", Json.mapper.readTree("""{"symbol":"Cart.nothing"}"""))) }
        }
    }

    private companion object {
        val CART = """
            package shop

            class Cart(val prices: List<Int>) {
                fun total(discount: Int): Int {
                    var sum = 0
                    for (p in prices) {
                        sum += p
                    }
                    if (discount > 0) {
                        sum -= Pricing.cut(sum, discount)
                    }
                    return sum
                }
            }
        """.trimIndent() + "\n"

        val CHECKOUT = """
            package shop

            object Pricing {
                fun cut(sum: Int, percent: Int): Int = sum * percent / 100
            }

            fun checkout(cart: Cart): Int {
                val amount = cart.total(5)
                return amount
            }
        """.trimIndent() + "\n"
    }
}
