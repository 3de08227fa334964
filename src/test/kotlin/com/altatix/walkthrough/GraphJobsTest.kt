/*
 * Exercises the DefaultWalkthroughManager jobs that need no model: structure, journey, activity,
 * entries and sequence. They run over the Cart and Checkout sources and over small Rust, Go and
 * Kotlin folders, with models left unconfigured. shape reduces an activity to a set of edge
 * strings, so tests state the graph without node ids. The last test adds NavigationCallTargets
 * over a TypeScript language server, so sequence places calls by go-to-definition.
 */
package com.altatix.walkthrough

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.response.WalkParameter
import com.altatix.navigation.NavigationManager
import com.altatix.walkthrough.diagram.NavigationCallTargets
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The jobs drawn from the code alone: structure, journey, activity, entries and sequence. */
class GraphJobsTest {
    /**
     * No endpoint and an empty model name, so no job here can reach a model.
     */
    private val offline = AiModels(AiSettings(null, null, ""))
    private val manager = DefaultWalkthroughManager(
        WorkspaceManager(folder("src/shop/Cart.kt" to CART, "src/shop/Checkout.kt" to CHECKOUT)), offline)

    @Test
    fun `structure lists the parameters and the loop and branch blocks`() = runBlocking {
        val structure = manager.structure(TOTAL)!!
        // total has one parameter; prices belongs to the class and is not listed.
        assertEquals(listOf(WalkParameter("discount", "Int")), structure.parameters)
        // Block titles are the first source line of each block, and the loop is listed before the
        // branch nested in it.
        assertEquals(listOf("loop for (p in prices) {", "branch if (p > 100) continue"), structure.blocks.map { "${it.kind} ${it.title}" })
        // An id naming no function yields null rather than an error; journey and activity below
        // behave the same way.
        assertNull(manager.structure("src/shop/Cart.kt#Cart.gone"))
    }

    @Test
    fun `a journey follows a value into the callee and its result back through the callers`() = runBlocking {
        // single fails unless sum is passed exactly once, here to cut.
        val passed = manager.journey(TOTAL, "sum")!!.uses.single { it.kind == "passed" }
        assertEquals(CUT, passed.into!!.symbol)
        val returned = passed.into!!.uses.single { it.kind == "returned" }
        // cut's result flows into off in total, and total's result then reaches due in
        // Checkout.pay, two callers up.
        assertEquals("off", returned.into!!.name)
        assertEquals("due", returned.into!!.uses.single().into!!.name)
        assertNull(manager.journey("src/shop/Cart.kt#Cart.gone", "sum"))
    }

    /** The activity's edges as `from-kind -label-> to-kind`. */
    private suspend fun shape(id: String, of: DefaultWalkthroughManager = manager) = of.activity(id)!!.let { a ->
        val kinds = a.nodes.associate { it.id to it.kind }
        // An empty edge label falls back to the edge kind. The set drops duplicates, so repeated
        // edges of the same kinds count once.
        a.edges.map { "${kinds[it.from]} -${it.label.ifEmpty { it.kind }}-> ${kinds[it.to]}" }.toSet()
    }

    @Test
    fun `activity draws loops, decisions, cases, try and the returns as ends`() = runBlocking {
        // In total, continue is a jump back to the loop, the end of the body goes back to it, and
        // the loop's done exit reaches the call to cut.
        assertTrue(shape(TOTAL).containsAll(setOf("loop -each-> decision", "decision -yes-> jump", "jump -jump-> loop",
            "action -back-> loop", "loop -done-> call", "call -next-> return")), shape(TOTAL).toString())
        // cut has exactly three edges: the if leads to the early return on yes and to the final
        // return on no.
        assertEquals(setOf("start -next-> decision", "decision -yes-> return", "decision -no-> return"), shape(CUT))
        // when branches are labelled with their condition text, or else.
        assertTrue(shape(PAY).containsAll(setOf("decision -due > 10-> return", "decision -else-> return")))
        // The try's normal exit is labelled ok, and each catch edge carries its catch clause text.
        assertTrue(shape("src/shop/Checkout.kt#Checkout.safe").containsAll(
            setOf("try -ok-> return", "try -catch (e: NumberFormatException)-> return")))
        // The call node in total carries the id of its callee, cut.
        assertEquals(CUT, manager.activity(TOTAL)!!.nodes.single { it.kind == "call" }.calleeId)
        assertNull(manager.activity("src/shop/Cart.kt#Cart.gone"))
    }

    @Test
    fun `activity draws rust loops, jumps and match arms, and go switch cases`() = runBlocking {
        val shapes = DefaultWalkthroughManager(WorkspaceManager(folder(
            "shape.rs" to """
                fn shape(n: i64) -> &'static str {
                    let mut i = 0;
                    while i < n {
                        if i == 3 {
                            break;
                        }
                        i += 1;
                    }
                    match n {
                        0 => return "zero",
                        _ => "many",
                    }
                }
            """,
            "shape.go" to "package shape\n\nfunc Shape(n int) string {\n\tswitch n {\n\tcase 0:\n\t\treturn \"zero\"\n\tdefault:\n\t\treturn \"many\"\n\t}\n}")), offline)
        // For the while loop, yes enters the body, and break jumps out to the match decision.
        // Match arms are labelled by pattern; the wildcard arm yields a value, so it flows into an
        // action rather than a return.
        assertTrue(shape("shape.rs#shape", shapes).containsAll(setOf("loop -yes-> decision", "decision -yes-> jump",
            "jump -jump-> decision", "action -back-> loop", "decision -0-> return", "decision -_-> action")), shape("shape.rs#shape", shapes).toString())
        // Go switch edges are labelled with the case clause head, case 0 or default.
        assertEquals(setOf("start -next-> decision", "decision -case 0-> return", "decision -default-> return"), shape("shape.go#Shape", shapes))
    }

    @Test
    fun `entries are the functions nothing calls, and a sequence follows their calls depth first`() = runBlocking {
        // pay is the only function nothing calls, and reachable is 2, matching total and cut
        // beneath it.
        assertEquals(listOf(PAY to 2), manager.entries().map { it.id to it.reachable })
        val sequence = manager.sequence(PAY, 6)!!
        // The order is depth first: the call into total, then total's call to cut as a self
        // message because both are in Cart, then a return with an empty label.
        assertEquals(listOf("call total(code.length)", "self cut(sum, discount)", "return "),
            sequence.messages.map { "${it.kind} ${it.label}" })
        // Lanes appear in the order classes are first met, the caller's class first.
        assertEquals(listOf("Checkout", "Cart"), sequence.lanes.map { it.label })
        // Even with depth 0 a sequence is drawn, carrying a single note about calls deeper than
        // the limit.
        assertTrue(manager.sequence(PAY, 0)!!.notes.single().startsWith("Calls deeper than 1 levels"))
    }

    @Test
    fun `a sequence draws only believable callees, hides calls on plain values and draws recursion once`() = runBlocking {
        val shop = DefaultWalkthroughManager(WorkspaceManager(folder(
            "src/Basket.kt" to "class Basket {\n    fun add(item: Int) {}\n}\nfun restock() = Basket().add(1)",
            "src/Shop.kt" to """
                class Shop(private val basket: Basket) {
                    fun fill(n: Int) {
                        basket.add(n)
                        val list = mutableListOf<Int>()
                        list.add(n)
                        count(n)
                    }

                    fun count(n: Int): Int = if (n > 0) count(n - 1) else 0
                }
            """)), offline)
        val sequence = shop.sequence("src/Shop.kt#Shop.fill", 6)!!
        // basket.add lands on Basket.add through basket's declared type. The recursive count(n -
        // 1) is drawn once.
        assertEquals(listOf("call add(n)", "return ", "self count(n)", "self count(n - 1)"),
            sequence.messages.map { "${it.kind} ${it.label}" })
        // mutableListOf() and list.add(n) act on plain values with no program callee, so they are
        // counted rather than drawn.
        assertEquals(2, sequence.hiddenCalls)
        assertTrue(sequence.notes.any { "recursion" in it }, sequence.notes.toString())
        // A top-level function of Basket.kt is no member of Basket: it stands in its own lane.
        assertEquals(listOf("BasketKt", "Basket"), shop.sequence("src/Basket.kt#restock", 6)!!.lanes.map { it.label })
    }

    @Test
    fun `with a language server each call goes where go-to-definition says, library calls to library lanes`() = runBlocking {
        val root = folder(
            "a.ts" to """
                import { greet } from "./b";

                export class App {
                  run(name: string): string {
                    const text = greet(name);
                    return JSON.stringify({ text });
                  }
                }
            """,
            "b.ts" to "export function greet(name: string): string {\n  return \"hi \" + name;\n}")
        // The server path is resolved against the working directory.
        val server = Path.of("node_modules/.bin/typescript-language-server").toAbsolutePath().toString()
        NavigationManager(root, mapOf("typescript" to listOf(server, "--stdio"))).use { navigation ->
            val placed = DefaultWalkthroughManager(WorkspaceManager(root), offline, NavigationCallTargets(navigation, patience = 60.seconds))
            val messages = placed.sequence("a.ts#App.run", 6)!!.messages
            // greet, imported from b.ts, lands on the function id b.ts#greet.
            assertEquals("b.ts#greet", messages.first().toId)
            val library = messages.single { it.label.startsWith("stringify") }
            // JSON.stringify resolves outside the folder, so its message is drawn with kind
            // external.
            assertEquals("external", library.kind)
        }
    }
}
