package com.altatix.walkthrough.eval

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.EvalEnter
import com.altatix.client.response.EvalOutcome
import com.altatix.client.response.EvalSlot
import com.altatix.client.response.EvalStep
import com.altatix.client.response.NamedValue
import com.altatix.client.response.WalkEvaluation
import com.altatix.client.response.WalkStructureResponse
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree
import com.altatix.workspace.CodeIndex

/**
 * Runs a walkthrough: finds the open function's body in its file, evaluates it over
 * an interpreter, and follows into functions it can read, up to [MAX_DEPTH] calls deep.
 *
 * Stateless over the workspace: every run is computed per request from the file
 * as the workspace holds it.
 */
class Evaluator(private val workspace: CodeIndex) {

    class Parsed(
        val structure: WalkStructureResponse,
        val tree: SyntaxTree,
        val function: SyntaxNode,
        val body: SyntaxNode,
    )

    internal class Loaded(
        val structure: WalkStructureResponse,
        val dialect: Dialect,
        val tree: SyntaxTree,
        val function: SyntaxNode,
        val body: SyntaxNode,
        val parameters: List<String>,
    )

    private class Run(
        val steps: List<EvalStep>,
        val outcome: EvalOutcome,
        val value: Value?,
        val thrown: Value?,
    )

    // ─── Eval behavior ──────────────────────────────────────────────────

    /**
     * Evaluate the function the AI is walking. The value is the whole trace:
     * every step the evaluator actually took, from real source, through real
     * calls into other functions' bodies.
     *
     * Returns a [WalkEvaluation] that is not evaluated when eval is not possible
     * (other language, no body) — the AI falls back to simulating a run.
     * `null` for an unknown symbolId.
     */
    fun evaluate(request: WalkEvalRequest): WalkEvaluation? {
        val structure = workspace.structure(request.symbolId) ?: return null

        // Languages without a dialect are not evaluated.
        val dialect = dialect(structure.language) ?: return WalkEvaluation(
            request.revision,
            request.symbolId,
            structure.file,
            structure.language,
            false,
            NAME,
            notes = listOf(
                "The evaluator runs Kotlin, Java, TypeScript, JavaScript, Python, Go and Rust. " +
                    "For ${structure.language}, ask the AI to simulate a run instead.",
            ),
        )

        val loaded = load(structure, dialect) ?: return WalkEvaluation(
            request.revision,
            request.symbolId,
            structure.file,
            structure.language,
            false,
            NAME,
            notes = listOf(
                "The function's body could not be found in ${structure.file}. " +
                    "Rescan if the file changed.",
            ),
        )

        // Input values are read in the function's language; unreadable ones are dropped.
        val inputs = request.inputs
            .mapNotNull { input -> Inputs.read(input.value, structure.language, dialect)?.let { input.name.trim() to it } }
            .toMap()

        // What the AI assumed about calls. Keys are normalized expressions, exactly
        // as the interpreter asks for them.
        val assumptions = request.assumptions
            .mapNotNull { assumption ->
                Inputs.read(assumption.value, structure.language, dialect)
                    ?.let { Interpreter.normalize(assumption.name) to it }
            }
            .toMap()

        val slots = slots(loaded)
        val environment = bind(loaded.parameters, inputs)

        // The root of a dotted slot (`this.user`) is an input object even when no
        // value was given for it: start it as an empty object instead of unknown.
        for (root in slots
            .filter { '.' in it.path }
            .map { it.path.substringBefore('.') }
            .distinct()) {
            // Only an unknown root is replaced; a root already built from dotted inputs keeps its
            // fields.
            if (environment[root] is Value.Unknown) environment[root] = Value.Obj(null)
        }

        val ran = run(loaded, environment, assumptions, depth = 0)
        val needs = ran.outcome.needs
        /**
         * `needsInput` only holds when the missing name is a slot path or is rooted at a
         * parameter; needs on locals or fields do not ask for input.
         */
        val outcome = ran.outcome.copy(
            // `needs: user.isPremium` means nothing if no such slot exists; point only at inputs in the walk's vocabulary.
            needsInput = needs != null &&
                (slots.any { it.path == needs } ||
                    needs.substringBefore('.') in loaded.parameters),
        )
        return WalkEvaluation(
            request.revision,
            request.symbolId,
            structure.file,
            structure.language,
            true,
            "$NAME (${dialect.name.lowercase()} subset)",
            slots,
            ran.steps,
            outcome,
            listOf(
                "Evaluated locally from the code: a supported subset of the " +
                    "language, nothing executed.",
            ) + if (assumptions.isNotEmpty())
                listOf("Uses ${assumptions.size} assumed value${if (assumptions.size == 1) "" else "s"}.")
            else
                emptyList(),
        )
    }

    /**
     * The class's declared fields with their initializers — what `this.x` means
     * before anything runs. No guessing: a field only counts when its
     * initializer evaluates to a known value.
     */
    private fun fields(loaded: Loaded): Map<String, Value> {
        val cls = loaded.function.ancestors().firstOrNull { it.kind in CLASS_KINDS } ?: return emptyMap()
        val body = cls.field("body")
            ?: cls.child("class_body", "block", "declaration_list") ?: return emptyMap()
        // Pair each field name with its initializer (unevaluated). Single-variable fields
        // contribute one pair; multi-declarator fields contribute one per declarator.
        val decls = ArrayList<Pair<String, SyntaxNode>>()
        for (m in body.children) {
            when (m.kind) {
                "expression_statement" -> {
                    val assn = m.firstNamed()?.takeIf { it.kind == "assignment" } ?: continue
                    val name = assn.field("left") ?: continue
                    val initializer = assn.field("right") ?: continue
                    decls.add(loaded.tree.text(name).trim() to initializer)
                }
                "property_declaration" -> {  // Kotlin val X = 5
                    val varDecl = m.child("variable_declaration") ?: continue
                    val initializer = m.children.drop(m.children.indexOf(varDecl) + 1)
                        .firstOrNull { it.kind !in Interpreter.TYPE_KINDS && !it.isComment } ?: continue
                    val name = varDecl.children.first().let { loaded.tree.text(it) }.trim()
                    decls.add(name to initializer)
                }
                "field_declaration" -> for (decl in m.children.filter { it.kind == "variable_declarator" }) {
                    val initializer = decl.field("value") ?: continue
                    val name = decl.field("name") ?: continue
                    decls.add(loaded.tree.text(name).trim() to initializer)
                }
                "public_field_definition", "field_definition" -> {  // TS / JS `X = 5`
                    val initializer = m.field("value") ?: continue
                    val name = m.field("name") ?: continue
                    decls.add(loaded.tree.text(name).trim() to initializer)
                }
            }
        }
        // A probe with an empty environment, no assumptions and a resolver that always returns
        // null. An initializer that reads a name or calls a function comes out unknown or throws,
        // and is then dropped below.
        val probe = Interpreter(loaded.tree, loaded.dialect, linkedMapOf(), emptyMap()) { _, _, _, _ -> null }
        return decls.mapNotNull { (name, expr) ->
            runCatching { probe.eval(expr) }.getOrNull().takeIf { it != null && it !is Value.Unknown }
                ?.takeIf { name.isNotBlank() }?.let { name to it }
        }.toMap()
    }

    private fun run(
        loaded: Loaded,
        environment: MutableMap<String, Value>,
        assumptions: Map<String, Value>,
        depth: Int,
    ): Run {
        // Bring the class's fields into scope — a bare `counter` inside a
        // method body is `this.counter`, and reads before writes keep their
        // declared value.
        val declared = fields(loaded)
        if (declared.isNotEmpty()) {
            // `putIfAbsent` keeps inputs ahead of declared field values, so an input for
            // `this.counter` wins over the field's initializer; the field is held on `this` alone,
            // where a bare `counter` reads and writes it too.
            // A receiver passed in by the caller is reused, so field defaults only fill gaps in
            // it; with no object `this`, a fresh one is made to hold the fields.
            val receiver = (environment["this"] as? Value.Obj) ?: Value.Obj(null).also { environment["this"] = it }
            for ((name, value) in declared) receiver.fields.putIfAbsent(name, value)
        }
        val resolver = CallResolver { line, function, receiver, arguments ->
            callInto(loaded, line, function, receiver, arguments, assumptions, depth)
        }
        val interpreter = Interpreter(loaded.tree, loaded.dialect, environment, assumptions, resolver)
        val outcome = try {
            interpreter.runBody(loaded.body)
            EvalOutcome(
                kind = "ended",
                line = loaded.structure.endLine,
            )
        } catch (returned: Returned) {
            // Each exit kind returns its own run at once; only a normal end of the body reaches
            // the shared return with `Value.Nothing`.
            return Run(
                steps = steps(interpreter),
                outcome = EvalOutcome(kind = "returned", value = show(returned.value, 200), line = interpreter.steps.lastOrNull()?.line),
                value = returned.value,
                thrown = null,
            )
        } catch (thrown: Thrown) {
            return Run(
                steps = steps(interpreter),
                outcome = EvalOutcome(kind = "threw", value = show(thrown.value, 200), line = thrown.line),
                value = null,
                thrown = thrown.value,
            )
        } catch (stopped: Stopped) {
            return Run(
                steps = steps(interpreter),
                outcome = EvalOutcome(kind = "stopped", why = stopped.why, line = stopped.line, needs = stopped.needs),
                value = null,
                thrown = null,
            )
        } catch (misplaced: Broke) {
            // `break` or `continue` escaping the body are stopped runs without a line or `needs`.
            return Run(
                steps = steps(interpreter),
                outcome = EvalOutcome(kind = "stopped", why = "`break` outside a loop."),
                value = null,
                thrown = null,
            )
        } catch (misplaced: Continued) {
            return Run(
                steps = steps(interpreter),
                outcome = EvalOutcome(kind = "stopped", why = "`continue` outside a loop."),
                value = null,
                thrown = null,
            )
        }
        return Run(steps = steps(interpreter), outcome = outcome, value = Value.Nothing, thrown = null)
    }

    private fun steps(interpreter: Interpreter): List<EvalStep> = interpreter.steps.map { step ->
        EvalStep(
            line = step.line,
            endLine = step.endLine,
            kind = step.kind,
            text = step.text,
            status = step.status,
            values = step.values.map { (name, value) -> NamedValue(name, value) },
            note = step.note,
            enter = step.enter?.let {
                EvalEnter(
                    it.symbolId,
                    it.label,
                    it.inputs.map { (name, value) -> NamedValue(name, value) },
                    it.result,
                )
            },
        )
    }

    /**
     * Resolve the call on [line] to a first-party function and evaluate its body over the
     * supplied values. `null` when the call cannot be followed: out of depth, no single
     * workspace node called on that line, an unsupported language, or no body found.
     */
    private fun callInto(
        caller: Loaded,
        line: Int,
        function: String,
        receiver: Value?,
        arguments: List<Value>,
        assumptions: Map<String, Value>,
        depth: Int,
    ): CallResult? {
        // Bounds recursion: the root runs at depth 0 and each followed call adds one, so with
        // [MAX_DEPTH] 3 calls are followed three levels deep and a fourth is left unresolved.
        if (depth >= MAX_DEPTH) return null
        // The call table is authoritative about who is called where; the
        // expression in source is how it is spelled. Match both, and a
        // guess is never made between two candidates.
        val callee = workspace.edges(caller.structure.symbolId, true)
            .filter { it.type == "call" && it.line == line }
            .mapNotNull { workspace.node(it.to) }
            // A dotted name (`Calc.twice`, `Math.max`) reaches only a function of the owner it names.
            .filter { f -> f.label.substringBefore('(') == function.substringAfterLast('.') && ('.' !in function || function.split('.').any { it.equals(f.owner.substringAfterLast('.'), true) }) }
            .distinctBy { it.id }
            .singleOrNull() ?: return null

        val structure = workspace.structure(callee.id) ?: return null
        val dialect = dialect(structure.language) ?: return null
        val loaded = load(structure, dialect) ?: return null

        val environment = LinkedHashMap<String, Value>()
        // Arguments bind by position; a missing trailing argument becomes unknown rather than
        // taking any default value the callee declares.
        loaded.parameters.forEachIndexed { index, name ->
            environment[name] = arguments.getOrNull(index)
                ?: Value.Unknown("`$name` was not passed", name)
        }
        // Only a known object receiver becomes the callee's `this`; otherwise
        // the callee's `this`-reads stay unknown.
        if (receiver is Value.Obj) environment["this"] = receiver
        val ran = run(loaded, environment, assumptions, depth + 1)
        val label = "${callee.owner}.${callee.label}"
        val entered = Entered(
            symbolId = callee.id,
            label = label,
            inputs = loaded.parameters.mapIndexed { index, name ->
                name to arguments.getOrNull(index)?.let { show(it, 200) }.orEmpty()
            },
            result = ran.outcome.value ?: ran.outcome.kind,
        )
        // A thrown value takes precedence; a normal end yields `Value.Nothing` through `value`,
        // and only a stop has neither value nor thrown, so it becomes an unknown carrying the
        // callee's `needs`.
        return when {
            // A throw inside the callee is handed back to the caller as the call's thrown value.
            ran.thrown != null -> CallResult(Value.Nothing, entered, ran.thrown)
            ran.value != null -> CallResult(ran.value, entered)
            else -> CallResult(
                Value.Unknown(
                    "`$label` could not be finished: ${ran.outcome.why ?: "it stopped"}",
                    ran.outcome.needs,
                ),
                entered,
            )
        }
    }

    /** Parses the structure's file and finds the smallest function node around its start line, with its body. */
    internal fun parse(structure: WalkStructureResponse): Parsed? {
        val language = Language.forId(structure.language) ?: return null
        // An unreadable file or a parse failure yields null instead of an exception, which callers
        // report as "body not found".
        val text = runCatching { String(workspace.file(structure.file), Charsets.UTF_8) }.getOrNull() ?: return null
        val tree = runCatching { SyntaxParser.parse(language.id, text) }.getOrNull() ?: return null
        // The function spanning the start line that starts last wins, so a nested function is picked
        // over its outer one; of those starting on the same line the outermost wins, so a lambda or
        // arrow on the function's first line is not taken for the function.
        val function = tree.root.walk()
            .filter { it.kind in language.functions || it.kind in FUNCTION_KINDS }
            .filter { it.startLine <= structure.startLine && it.endLine >= structure.startLine }
            .maxWithOrNull(compareBy({ it.startLine }, { it.endLine - it.startLine })) ?: return null
        // The `body` field is tried first; the child kinds cover grammars that have no such field.
        // A function with no body, such as an abstract or interface declaration, yields null.
        val body = function.field("body")
            ?: function.child("function_body", "block", "statement_block", "constructor_body") ?: return null
        return Parsed(structure, tree, function, body)
    }

    internal fun load(structure: WalkStructureResponse, dialect: Dialect): Loaded? =
        parse(structure)?.let {
            Loaded(structure, dialect, it.tree, it.function, it.body, structure.parameters.map { p -> p.name })
        }

    /**
     * The starting environment: each parameter gets its input or stays unknown, and dotted
     * inputs (`user.address.city`) are built up as nested objects under a parameter or `this`.
     */
    private fun bind(parameters: List<String>, inputs: Map<String, Value>): MutableMap<String, Value> {
        val environment = LinkedHashMap<String, Value>()
        for (name in parameters) {
            environment[name] = inputs[name] ?: Value.Unknown("`$name` is not set", name)
        }
        // Sorted so a shorter path builds its object before a longer one extends it. Each step
        // reuses an existing object or replaces a non-object with an empty one, so `user.a = 1`
        // followed by `user.a.b = 2` ends with `a` as an object holding `b`.
        for (path in inputs.keys.filter { '.' in it }.sorted()) {
            val parts = path.split('.')
            // Only paths rooted at a parameter or `this` are bound; any other dotted input is
            // dropped.
            if (parts.first() !in parameters && parts.first() != "this") continue
            var target = environment[parts.first()] as? Value.Obj
                ?: Value.Obj(null).also { environment[parts.first()] = it }
            for (part in parts.drop(1).dropLast(1)) {
                target = target.fields[part] as? Value.Obj
                    ?: Value.Obj(null).also { target.fields[part] = it }
            }
            target.fields[parts.last()] = inputs.getValue(path)
        }
        return environment
    }

    /**
     * The inputs the body reads: parameters and the deepest member paths off them,
     * each with the line it is first read on. Parameters the body never reads are
     * listed at the function's start line.
     */
    private fun slots(loaded: Loaded): List<EvalSlot> {
        fun isChain(n: SyntaxNode): Boolean = n.kind in CHAINS

        fun isCallee(n: SyntaxNode): Boolean {
            val parent = n.parent ?: return false
            return (parent.kind == "call_expression" && parent.children.firstOrNull() === n) ||
                (parent.kind in setOf("call", "call_expression") && parent.field("function") === n)
        }

        val tree = loaded.tree
        val parameters = loaded.parameters.toSet()
        val types = loaded.structure.parameters.associate { it.name to it.type }
        val found = LinkedHashMap<String, Int>()
        for (n in loaded.body.walk()) {
            if (isChain(n)) {
                // Only the outermost link of a chain names a path.
                val inner = n.parent?.let { isChain(it) && it.children.firstOrNull() === n } ?: false
                if (!inner) {
                    var text = Interpreter.normalize(tree.text(n))
                        .replace("?.", ".").replace("!!", "").replace(" ", "")
                    // A called member is a method, not a value: keep its receiver.
                    if (!isCallee(n)) {
                        // In a Java `method_invocation` the chain is the receiver side, and its
                        // last segment is removed.
                        if (n.parent?.kind == "method_invocation") text = text.substringBeforeLast('.', text)
                    } else {
                        // For `user.getName()`, the recorded path is `user`.
                        text = text.substringBeforeLast('.', text)
                    }
                    // Only plain dotted names rooted at a parameter count; paths with indexing or
                    // calls such as `items[0].id` are left out.
                    if (text.substringBefore('.') in parameters && Regex("[\\w.]+").matches(text)) {
                        found.putIfAbsent(text, n.startLine)
                    }
                    continue
                }
            }
            // A bare parameter read counts on its own, but not as part of a chain, which the
            // branch above already handled.
            if (n.kind in setOf("simple_identifier", "identifier") && tree.text(n) in parameters) {
                val inChain = n.parent?.let { isChain(it) } ?: false
                if (!inChain) {
                    found.putIfAbsent(tree.text(n), n.startLine)
                    continue
                }
            }
            if (n.kind == "method_invocation") {
                n.field("object")?.let { receiver ->
                    Interpreter.normalize(tree.text(receiver))
                        .takeIf { it.substringBefore('.') in parameters && Regex("[\\w.]+").matches(it) }
                        ?.let { found.putIfAbsent(it, receiver.startLine) }
                }
            }
        }
        val paths = found.keys
        // Keeps only the deepest paths: with `user`, `user.address` and `user.address.city` found,
        // only `user.address.city` stays, since each shorter one prefixes a longer one. The
        // `"$p."` form keeps `user.id` from hiding `user.idle`.
        val leaves = found.filterKeys { p -> paths.none { it != p && it.startsWith("$p.") } }
        // Parameters never read still appear as slots, dated at the function's start line.
        val unused = loaded.parameters
            .filter { p -> paths.none { it == p || it.startsWith("$p.") } }
            .associateWith { loaded.structure.startLine }
        return (leaves + unused).map { (path, line) ->
            EvalSlot(path, if ('.' in path) "" else types[path] ?: "", line)
        }
    }

    companion object {
        const val NAME = "ems-eval/1"
        const val MAX_DEPTH = 3

        val CHAINS = setOf("navigation_expression", "field_access", "member_expression", "attribute")

        val CLASS_KINDS = setOf(
            "class_declaration",
            "object_declaration",
            "class_definition",
            "class",
            "interface_declaration",
            "enum_declaration",
            "companion_object",
        )

        val FUNCTION_KINDS = setOf(
            "function_declaration",
            "method_declaration",
            "method_definition",
            "function_definition",
            "constructor_declaration",
            "secondary_constructor",
            "arrow_function",
            "function_expression",
            "function_item",
            "func_literal",
            "closure_expression",
        )

        internal fun dialect(language: String): Dialect? = when (language) {
            "kotlin" -> Dialect.KOTLIN
            "python" -> Dialect.PYTHON
            "go" -> Dialect.GO
            "java" -> Dialect.JAVA
            "rust" -> Dialect.RUST
            "typescript", "tsx", "javascript" -> Dialect.JS
            else -> null
        }
    }
}
