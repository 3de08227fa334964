package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.response.FlowNode
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** An agent tool that only reads the workspace. */
interface ReadTool : AgentTool {
    override val effect: ToolEffect get() = ToolEffect.READ
}

/** The schema of a tool taking one string argument [name]. */
internal fun argument(name: String, description: String): JsonObjectSchema =
    JsonObjectSchema.builder().addStringProperty(name, description).required(name).build()

/**
 * The indexed node [text] names, among those [wanted] accepts: an id, or a name (`total`, `Cart.total`) that only one
 * of them has. Refuses an unknown or ambiguous name with a message the model can act on.
 */
internal fun WorkspaceManager.find(text: String?, what: String, wanted: (FlowNode) -> Boolean): FlowNode {
    val name = text?.trim().orEmpty()
    if (name.isEmpty()) throw SessionRefusal("Name the $what.")
    // An exact id wins before any name matching.
    source.node(name)?.takeIf(wanted)?.let { return it }
    val matches = source.all.filter { s ->
        val qualified = "${s.owner}.${s.name}"
        // `total` matches `Cart.total` and `Shop.Cart.total`. The leading '.' keeps `subtotal`
        // from matching `total`.
        s.name == name || qualified == name || qualified.endsWith(".$name")
    }.mapNotNull { source.node(it.id) }.filter(wanted)
    return when (matches.size) {
        1 -> matches.single()
        0 -> throw SessionRefusal("No $what `$name` in the index. Use search_code to find its name.")
        else -> throw SessionRefusal(
            "`$name` can mean ${matches.size} ${what}s: ${matches.take(10).joinToString(", ") { it.id }}. Pass one of these ids.",
        )
    }
}
