/*
 * Holds the fixtures shared by the walkthrough tests. folder writes sources into a new temporary
 * directory. StandIn starts a Node model server script on a free local port and counts the
 * requests it logs. The constants hold the Cart and Checkout sources and the ids of three of their
 * functions.
 */
package com.altatix.walkthrough

import com.altatix.ai.AiSettings
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.writeText

/** Writes [files] (path to text) into a new temporary folder. */
fun folder(vararg files: Pair<String, String>): Path {
    val root = Files.createTempDirectory("walk")
    // Each text is run through trimIndent, which also drops the leading and trailing blank lines
    // of the raw CART and CHECKOUT strings. A single newline is then added. Parent folders are
    // created before writing.
    for ((path, text) in files) root.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")
    return root
}

/** The model stand-in, `stubs/model-server.mjs`, on a free port of this machine; [requests] counts what reached it. */
class StandIn : AutoCloseable {
    private val log = Files.createTempFile("stand-in", ".log")
    /**
     * Port 0 asks the system for a free port. The socket is closed right away so the script can
     * bind the same number.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * The log path is passed in the STUB_LOG variable, and stderr is merged into the stream read
     * in init.
     */
    private val process = ProcessBuilder("node", "stubs/model-server.mjs", "$port")
        .apply { environment()["STUB_LOG"] = log.toString() }.redirectErrorStream(true).start()

    init {
        // Waits for the first line of the process's output before the constructor returns, so
        // tests do not send requests earlier.
        process.inputStream.bufferedReader().readLine()
    }

    val settings = AiSettings("http://127.0.0.1:$port/v1", "none", "stand-in")

    /**
     * Rereads the log on each access and counts non-blank lines. A value taken earlier stays fixed
     * while later requests add to the count.
     */
    val requests: Int get() = log.readLines().count { it.isNotBlank() }

    /**
     * destroy ends the process; the temporary log file is left in place.
     */
    override fun close() = process.destroy()
}

const val CART = """
package shop

class Cart(val prices: List<Int>) {
    fun total(discount: Int): Int {
        var sum = 0
        for (p in prices) {
            if (p > 100) continue
            sum += p
        }
        val off = cut(sum, discount)
        return off
    }

    fun cut(sum: Int, discount: Int): Int {
        if (discount > sum) return 0
        return sum - discount
    }
}
"""

const val CHECKOUT = """
package shop

class Checkout(private val cart: Cart) {
    fun pay(code: String): String {
        val due = cart.total(code.length)
        return when {
            due > 10 -> "pay ${'$'}due"
            else -> "free"
        }
    }

    fun safe(code: String): Int {
        try {
            return code.toInt()
        } catch (e: NumberFormatException) {
            return -1
        }
    }
}
"""

/**
 * Ids join the workspace-relative path that folder writes and Class.method with #.
 */
const val TOTAL = "src/shop/Cart.kt#Cart.total"
const val CUT = "src/shop/Cart.kt#Cart.cut"
const val PAY = "src/shop/Checkout.kt#Checkout.pay"
