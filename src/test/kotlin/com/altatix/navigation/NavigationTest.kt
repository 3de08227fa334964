/*
 * Checks that NavigationManager, given a command for the TypeScript language server, lets
 * NavigationCallTargets resolve each call in a temporary folder. One call resolves into a sibling
 * file and the other into a library declaration file. A second test checks that a language with no
 * configured command answers with a no-server status. The helper call finds each call's line and
 * column in the snippet a, and those positions are what the targets are looked up by.
 */
package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.sourceparser.ParsedCall
import com.altatix.walkthrough.diagram.CallTarget
import com.altatix.walkthrough.diagram.NavigationCallTargets
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NavigationTest {
    /**
     * Used by the first test, which writes it as a.ts, and by call, which searches the same text.
     * The positions call computes are only right while both use this one string.
     */
    private val a = """
        import { greet } from "./b";

        export function main(): string {
            return greet("x") + JSON.stringify({ a: 1 });
        }
    """.trimIndent()

    @Test
    fun callsResolveIntoTheFolderAndTheStandardLibrary(@TempDir dir: Path): Unit = runBlocking {
        dir.resolve("a.ts").writeText(a)
        dir.resolve("b.ts").writeText("export function greet(name: string): string {\n    return \"hi \" + name;\n}\n")
        // Maven runs from the repo root, where npm put the server.
        val server = Path.of("node_modules/.bin/typescript-language-server").toAbsolutePath().toString()
        NavigationManager(dir, mapOf("typescript" to listOf(server, "--stdio"))).use { navigation ->
            val targets = NavigationCallTargets(navigation, patience = 60.seconds).of("a.ts", a, listOf(call("greet"), call("stringify")))

            assertEquals(CallTarget("b.ts", 1, false, "b.ts"), targets[0])
            val library = targets[1]!!
            // JSON.stringify resolves outside the folder to a TypeScript declaration file, and
            // source can still read that file's text.
            assertTrue(library.external && library.path.endsWith(".d.ts"), library.toString())
            assertTrue("stringify" in navigation.source(library.path).text)
        }
    }

    @Test
    fun aLanguageWithoutACommandHasNoServer(@TempDir dir: Path): Unit = runBlocking {
        // With an empty command map, a definition request for a Python file answers with status
        // no-server instead of throwing.
        NavigationManager(dir, emptyMap()).use { navigation ->
            assertEquals("no-server", navigation.definition(NavigationRequest("a.py", "print(1)", 0, 0)).status)
        }
    }

    /** The call of [name] in [a], placed as SourceParser places it: 1-based line, 0-based column. */
    private fun call(name: String): ParsedCall {
        // Finds the first occurrence of the name followed by an opening parenthesis. For greet
        // that is the call inside main, because the import line has no parenthesis after greet.
        val at = a.indexOf("$name(")
        // The line is the number of newlines before the match plus one, so a match on the first
        // line gives 1.
        val line = a.take(at).count { it == '\n' } + 1
        // The column counts from just after the preceding newline. When there is none, lastIndexOf
        // returns -1 and the column equals the offset.
        val column = at - (a.lastIndexOf('\n', at) + 1)
        // Start and end line are both the call's line. The other arguments are the same constants
        // for both calls, so only the name and the position vary.
        return ParsedCall("a.ts#main", name, null, null, "", line, line, column, false, true)
    }
}
