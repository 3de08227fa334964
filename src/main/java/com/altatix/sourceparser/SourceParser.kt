/*
 * Turns one source file into symbols and call sites: SyntaxParser builds the tree, and FileParse
 * reads it in passes that share its fields. For Go and Rust, structs first records every struct's
 * fields. collect then walks the tree, adds classes and callables to symbols under unique ids,
 * registers each callable node in functions and gathers imports. A second, post-order walk hands
 * every node to call along with its innermost registered callable, and call uses parts,
 * receiverType, held and storedIn to build each ParsedCall. Each callable's locals are computed
 * lazily on first need, and that works only because collect has already run.
 */
package com.altatix.sourceparser

import com.altatix.client.response.WalkParameter
import com.altatix.sourceparser.Language.GO
import com.altatix.sourceparser.Language.JAVA
import com.altatix.sourceparser.Language.KOTLIN
import com.altatix.sourceparser.Language.PYTHON
import com.altatix.sourceparser.Language.RUST

/** Finds the symbols of a source file and the calls each callable makes. */
object SourceParser {

    /** Parses [text]; [file] is the path the ids start with. Throws when the text cannot be parsed. */
    fun parse(file: String, language: Language, text: String): ParsedSource =
        FileParse(file, language, SyntaxParser.parse(language.id, text)).run()
}

/** One file's parse: a first pass finds classes, callables and imports, a second the calls. */
private class FileParse(val file: String, val lang: Language, val tree: SyntaxTree) {
    /**
     * The file name without its directory and last extension: `src/shop/Cart.kt` gives `Cart`,
     * `a.b.py` gives `a.b`, and a name with no dot stays whole.
     */
    private val stem = file.substringAfterLast('/').substringBeforeLast('.')
    // The owner of top-level code, never a class's: Kotlin's file facade (`CartKt`), else the stem, or the file's
    // whole name when one of its classes is named like the stem.
    private val topLevel by lazy {
        // Lazy, so the whole-tree walk runs only when a top-level symbol is added. For example,
        // `shop/cart.py` holding `class cart` gives `cart.py`, and without that class it gives
        // `cart`; any Kotlin file gives its facade name whatever its classes are called.
        when {
            lang == KOTLIN -> "${stem}Kt"
            // Every node is tested, so a nested class named like the stem counts too.
            tree.root.walk().any { className(it) == stem } -> file.substringAfterLast('/')
            else -> stem
        }
    }
    /**
     * Symbols in the order collect adds them; ParsedSource returns this list as it stands.
     */
    private val symbols = ArrayList<ParsedSymbol>()
    /**
     * Every id handed out so far, plain or suffixed, so that a later duplicate is detected.
     */
    private val ids = HashSet<String>()
    /**
     * Filled by collect for each callable node; the call pass looks a node up here to learn which
     * callable its calls belong to.
     */
    private val functions = HashMap<SyntaxNode, Fn>()
    /**
     * Names from import statements anywhere in the file; held treats a receiver rooted in one of
     * them as held.
     */
    private val imports = HashSet<String>()
    /**
     * Filled before collect runs, because Go methods and Go or Rust class scopes read it.
     */
    private val structs = HashMap<String, Map<String, String?>>()  // Go and Rust struct name -> fields

    /** A class-like scope: its [name] (what `this` is) and its fields with their declared types. */
    class Scope(val name: String, val fields: Map<String, String?>)

    /** A callable: its symbol, node, class scope and, for a Go method, the receiver's name. */
    inner class Fn(val symbol: ParsedSymbol, val node: SyntaxNode, val scope: Scope?, val selfName: String?) {
        // Built on first use by receiverType or held and then kept, so a callable that makes no
        // calls never has its body walked for locals.
        val locals: Map<String, String?> by lazy { locals(this) }
    }

    /** The parts of one call node. [scoped] marks a Rust `Path::name` call. */
    class Parts(
        val name: String, val nameNode: SyntaxNode?, val receiver: SyntaxNode?,
        val arguments: String, val constructs: Boolean, val scoped: Boolean = false,
    )

    fun run(): ParsedSource {
        /**
         * Must come before collect: both a Go method's scope and the fields of a Go or Rust class
         * are read from structs.
         */
        if (lang == GO || lang == RUST) structs()
        /**
         * Starts with no class chain and no scope; this pass fills symbols, ids, functions and
         * imports, which the call pass reads.
         */
        collect(tree.root, emptyList(), null)
        val calls = ArrayList<ParsedCall>()
        // Children first, so a call's arguments and receiver come before it, as they run.
        fun visit(node: SyntaxNode, fn: Fn?) {
            // The innermost callable registered in functions wins. Nodes without an entry, such as
            // a Kotlin lambda or a JS arrow function passed as an argument, keep the outer
            // callable, so their calls are credited to it. A node outside every callable has none
            // and yields no call.
            val here = functions[node] ?: fn
            for (child in node.children) visit(child, here)
            // Post-order: for `a.b().c()` the call to `b` is recorded before the call to `c`.
            if (here != null) call(node, here)?.let(calls::add)
        }
        visit(tree.root, null)
        return ParsedSource(symbols, calls)
    }

    private fun text(node: SyntaxNode): String = tree.text(node)

    // ---- symbols ----

    private fun collect(node: SyntaxNode, chain: List<String>, scope: Scope?) {
        // Runs on every node collect reaches, which is the whole tree, so imports inside functions
        // or classes count too.
        imports(node)
        val cls = className(node)
        if (cls != null) {
            // The class itself becomes a non-callable symbol under the current chain.
            add(cls, chain, "class", false, node, emptyList())
            // A companion object's members belong to the class around it.
            val companion = node.kind == "companion_object"
            // A companion keeps the enclosing class's scope and chain. Example: `class Cart {
            // companion object { fun of() } }` adds `path#Cart.Companion`, then adds `of` as
            // `path#Cart.of` with owner `Cart`.
            val inner = if (companion) scope else Scope(cls, fields(node, cls))
            for (child in node.children) collect(child, if (companion) chain else chain + cls, inner)
            return
        }
        // The scope is passed so that a Kotlin secondary constructor takes its class's name.
        val name = functionName(node, scope)
        if (name != null) {
            var owners = chain
            var fnScope = scope
            var selfName: String? = null
            // A Go method's owner comes from its receiver rather than the chain. Example: `func (c
            // *Cart) Add()` cleans `*Cart` to `Cart`, gives id `path#Cart.Add`, a scope holding
            // `Cart`'s struct fields, and selfName `c`.
            if (lang == GO && node.kind == "method_declaration") {
                val receiver = node.field("receiver")?.child("parameter_declaration")
                cleanType(receiver?.field("type")?.let(::text))?.let {
                    owners = listOf(it)
                    fnScope = Scope(it, structs[it].orEmpty())
                }
                // The receiver's name is taken even when its type could not be cleaned; in that
                // case owners stays the enclosing chain.
                selfName = receiver?.field("name")?.let(::text)
            }
            // The constructor test comes first, so a Java constructor, a Python `__init__` inside
            // a class or a JS `constructor` method is never reported as a method.
            val kind = when {
                constructor(node, name, fnScope) -> "constructor"
                owners.isNotEmpty() -> "method"
                else -> "function"
            }
            // Parameters use the callable's scope, and a Python scope drops a leading self or cls.
            val symbol = add(name, owners, kind, true, node, parameters(node, fnScope))
            functions[node] = Fn(symbol, node, fnScope, selfName)
            // Children keep the class chain, not the function's name. A nested Python `def helper`
            // inside `def run` therefore gets id `path#helper`, or `path#helper@line` when that id
            // is taken.
            for (child in node.children) collect(child, chain, fnScope)
            return
        }
        // Any other node passes its chain and scope down unchanged.
        for (child in node.children) collect(child, chain, scope)
    }

    private fun add(
        name: String, chain: List<String>, kind: String, callable: Boolean, node: SyntaxNode,
        parameters: List<WalkParameter>,
    ): ParsedSymbol {
        // Example: file `src/Cart.kt`, chain [Cart] and name `add` give `src/Cart.kt#Cart.add`.
        val base = "$file#" + (chain + name).joinToString(".")
        val id = if (ids.add(base)) base else "$base@${node.startLine}".also { ids.add(it) }
        // Top-level symbols get the file's owner, and nested ones get the dotted chain, such as
        // `Outer.Inner`.
        val owner = chain.joinToString(".").ifEmpty { topLevel }
        return ParsedSymbol(id, name, owner, kind, callable, node.startLine, node.endLine, parameters)
            .also(symbols::add)
    }

    // The name of a class-like node (a Rust impl is named by its type), or null for any other node.
    private fun className(node: SyntaxNode): String? = when (lang) {
        // An unnamed companion object is called `Companion`.
        KOTLIN -> when (node.kind) {
            "class_declaration", "object_declaration" -> node.child("type_identifier")?.let(::text)
            "companion_object" -> node.child("type_identifier")?.let(::text) ?: "Companion"
            else -> null
        }
        // Records, enums and interfaces count as classes as well.
        JAVA -> node.takeIf {
            it.kind in setOf("class_declaration", "interface_declaration", "enum_declaration", "record_declaration")
        }?.field("name")?.let(::text)
        PYTHON -> node.takeIf { it.kind == "class_definition" }?.field("name")?.let(::text)
        // Only a struct or interface type declaration is a class; other named types are not.
        GO -> node.takeIf { it.kind == "type_spec" && it.field("type")?.kind in setOf("struct_type", "interface_type") }
            ?.field("name")?.let(::text)
        // A Rust impl is named by its type with generics and path removed: `impl<T> Wrapper<T>`
        // gives `Wrapper`, and `impl crate::shop::Cart` gives `Cart`.
        RUST -> when (node.kind) {
            "struct_item", "enum_item", "trait_item", "union_item" -> node.field("name")?.let(::text)
            "impl_item" -> cleanType(node.field("type")?.let(::text))?.substringAfterLast("::")
            else -> null
        }
        else -> node.takeIf { it.kind in setOf("class_declaration", "class", "abstract_class_declaration") }
            ?.field("name")?.let(::text)
    }

    // The name of a callable node, or null for any other node. A JS function value is named by what holds it.
    private fun functionName(node: SyntaxNode, scope: Scope?): String? = when (lang) {
        // A Kotlin anonymous function gets no name here, so it never becomes a symbol, and its
        // calls go to the enclosing callable.
        KOTLIN -> when (node.kind) {
            "function_declaration" -> node.child("simple_identifier")?.let(::text)
            "secondary_constructor" -> scope?.name ?: "constructor"
            else -> null
        }
        // Accepts any of the three Java callable kinds listed in JAVA.functions.
        JAVA -> node.takeIf { it.kind in JAVA.functions }?.field("name")?.let(::text)
        PYTHON -> node.takeIf { it.kind == "function_definition" }?.field("name")?.let(::text)
        // Go function literals have no name and so are not symbols.
        GO -> node.takeIf { it.kind == "function_declaration" || it.kind == "method_declaration" }
            ?.field("name")?.let(::text)
        // Rust closures are left out in the same way.
        RUST -> node.takeIf { it.kind == "function_item" }?.field("name")?.let(::text)
        else -> when (node.kind) {
            "function_declaration", "generator_function_declaration", "method_definition" ->
                node.field("name")?.let(::text)
            "arrow_function", "function_expression", "function" -> {
                // A function value is named only when it is its parent's `value` field: `const add
                // = () => {}` gives `add`, while `list.map(x => x)` gives null.
                val holder = node.parent?.takeIf { it.field("value") === node }
                when (holder?.kind) {
                    "variable_declarator" -> holder.field("name")?.takeIf { it.kind == "identifier" }?.let(::text)
                    "public_field_definition" -> holder.field("name")?.let(::text)
                    "field_definition" -> holder.field("property")?.let(::text)
                    else -> null
                }
            }
            else -> null
        }
    }

    private fun constructor(node: SyntaxNode, name: String, scope: Scope?): Boolean = when (lang) {
        KOTLIN -> node.kind == "secondary_constructor"
        // functionName accepts only Java's three callable kinds, so anything that is not a method
        // here is a constructor or compact constructor.
        JAVA -> node.kind != "method_declaration"
        // An `__init__` function at module level is an ordinary function.
        PYTHON -> name == "__init__" && scope != null
        // Go and Rust have no constructor syntax, so a `new` function stays a function or method.
        GO, RUST -> false
        else -> node.kind == "method_definition" && name == "constructor"
    }

    // The declared parameters, without self, this or a Go receiver; the type is its text, or "".
    private fun parameters(fn: SyntaxNode, scope: Scope?): List<WalkParameter> {
        // A missing name or type node becomes an empty string, not null.
        fun p(name: SyntaxNode?, type: SyntaxNode?) = WalkParameter(name?.let(::text).orEmpty(), type?.let(::text).orEmpty())
        val list = fn.field("parameters")?.children.orEmpty()
        return when (lang) {
            // The type of a Kotlin parameter is taken from the text of its second child.
            KOTLIN -> fn.child("function_value_parameters")?.children.orEmpty().filter { it.kind == "parameter" }
                .map { p(it.child("simple_identifier"), it.children.getOrNull(1)) }
            // A varargs parameter `String... names` becomes `names` with type `String...`.
            JAVA -> list.mapNotNull {
                when (it.kind) {
                    "formal_parameter" -> p(it.field("name"), it.field("type"))
                    "spread_parameter" -> WalkParameter(
                        it.child("variable_declarator")?.field("name")?.let(::text).orEmpty(),
                        it.children.firstOrNull { c -> c.kind != "modifiers" }?.let(::text).orEmpty() + "...",
                    )
                    else -> null
                }
            }
            // Separators such as `*` or `/` match no case and are dropped.
            PYTHON -> list.mapNotNull {
                // Only the first kept entry can be dropped, and only in a class scope: `def
                // add(self, item: Item)` gives just `item: Item`, while a top-level `def f(self)`
                // keeps `self`.
                when (it.kind) {
                    "identifier", "list_splat_pattern", "dictionary_splat_pattern" -> p(it, null)
                    "typed_parameter" -> p(it.firstNamed(), it.field("type"))
                    "default_parameter", "typed_default_parameter" -> p(it.field("name"), it.field("type"))
                    else -> null
                }
            }.filterIndexed { i, it -> !(i == 0 && scope != null && (it.name == "self" || it.name == "cls")) }
            // Names that share one type expand: `a, b int` gives `a int` and `b int`, and an
            // unnamed `(int, string)` gives two entries with empty names.
            GO -> list.flatMap {
                val type = it.field("type")?.let(::text).orEmpty()
                // A variadic `xs ...int` gets type `...int`.
                when (it.kind) {
                    "parameter_declaration" -> it.fields("name").map { n -> WalkParameter(text(n), type) }
                        .ifEmpty { listOf(WalkParameter("", type)) }
                    "variadic_parameter_declaration" -> listOf(WalkParameter(it.field("name")?.let(::text).orEmpty(), "...$type"))
                    else -> emptyList()
                }
            }
            // Only nodes of kind parameter pass, and `mut x: i32` becomes name `x`.
            RUST -> list.filter { it.kind == "parameter" }
                .map { WalkParameter(it.field("pattern")?.let(::text).orEmpty().removePrefix("mut ").trim(), it.field("type")?.let(::text).orEmpty()) }
            else -> (fn.field("parameter")?.let(::listOf) ?: list).mapNotNull {
                // An arrow function with one unparenthesised parameter exposes it as its
                // `parameter` field, which is wrapped as a one-item list. A TypeScript `this:`
                // parameter is dropped, and a default such as `n = 1` keeps only its left side.
                when (it.kind) {
                    "required_parameter", "optional_parameter" ->
                        p(it.field("pattern"), it.field("type")?.firstNamed()).takeIf { w -> w.name != "this" }
                    "assignment_pattern" -> p(it.field("left"), null)
                    "identifier", "rest_pattern", "object_pattern", "array_pattern" -> p(it, null)
                    else -> null
                }
            }
        }
    }

    // The names a file imports: modules, packages or types a call can be made on.
    private fun imports(node: SyntaxNode) {
        // The text of the last node of the given kinds met while walking [n], or null when none is
        // met: `import a.b.Cart` gives `Cart`.
        fun last(n: SyntaxNode, vararg kinds: String) = n.walk().lastOrNull { it.kind in kinds }?.let(::text)
        when (lang) {
            // An alias wins: `import a.b.Cart as C` adds `C`.
            KOTLIN -> if (node.kind == "import_header")
                (node.child("import_alias")?.child("type_identifier")?.let(::text) ?: last(node, "simple_identifier"))?.let(imports::add)
            JAVA -> if (node.kind == "import_declaration") last(node, "identifier")?.let(imports::add)
            PYTHON -> if (node.kind == "import_statement" || node.kind == "import_from_statement") {
                // Each imported name adds one entry: the alias if there is one; for `import
                // os.path`, its first named part `os`; for `from a import b`, the last identifier
                // `b`.
                for (n in node.fields("name")) {
                    val alias = n.field("alias")?.let(::text)
                    // Only the from-import case can skip a name, and only when that name holds no
                    // identifier.
                    imports += alias ?: if (node.kind == "import_statement") text(n.firstNamed() ?: n) else last(n, "identifier") ?: continue
                }
            }
            GO -> if (node.kind == "import_spec")
                // An explicit import name wins; otherwise the last segment of the unquoted path is
                // used, so `"net/http"` adds `http`. If neither is present, the function returns.
                imports += node.field("name")?.let(::text) ?: node.field("path")?.let(::text)?.trim('"', '`')?.substringAfterLast('/') ?: return
            // Every identifier in the declaration is added, path segments as well as imported
            // names.
            RUST -> if (node.kind == "use_declaration") node.walk().filter { it.kind == "identifier" }.forEach { imports += text(it) }
            else -> when (node.kind) {
                "import_clause" -> node.walk().drop(1).forEach {
                    // Covers a default import, a namespace import, and named imports by alias or
                    // else by name: `import D, { a as b } from "m"` adds `D` and `b`.
                    when (it.kind) {
                        "import_specifier" -> imports += text(it.field("alias") ?: it.field("name") ?: return@forEach)
                        "identifier" -> if (it.parent?.kind != "import_specifier") imports += text(it)
                    }
                }
                "variable_declarator" -> {
                    // CommonJS: `const fs = require("fs")` adds `fs`, while a destructured `const
                    // { a } = require(...)` adds nothing.
                    val value = node.field("value")
                    if (value?.kind == "call_expression" && value.field("function")?.let(::text) == "require")
                        node.field("name")?.takeIf { it.kind == "identifier" }?.let { imports += text(it) }
                }
            }
        }
    }

    // Go and Rust struct fields by struct name, for the methods declared apart from their struct.
    private fun structs() {
        for (n in tree.root.walk()) {
            // Go struct types and Rust structs with a field_declaration_list body; a struct body
            // of any other kind is skipped.
            val list = when (n.kind) {
                "type_spec" -> n.field("type")?.takeIf { it.kind == "struct_type" }?.child("field_declaration_list")
                "struct_item" -> n.field("body")?.takeIf { it.kind == "field_declaration_list" }
                else -> null
            } ?: continue
            val fields = LinkedHashMap<String, String?>()
            for (f in list.children.filter { it.kind == "field_declaration" }) {
                // One type per declaration, with pointers and generics stripped.
                val type = cleanType(f.field("type")?.let(::text))
                val names = f.fields("name").map(::text)
                // A Go embedded field has no name, so it is keyed by the last part of its type:
                // `*log.Logger` gives key `Logger` with type `log.Logger`.
                if (names.isEmpty()) type?.substringAfterLast('.')?.let { fields[it] = type }   // an embedded field
                // `x, y int` maps both names to `int`.
                names.forEach { fields[it] = type }
            }
            // A struct without a name is skipped; a later struct with the same name replaces the
            // earlier entry.
            structs[text(n.field("name") ?: continue)] = fields
        }
    }

    // A class's fields with their declared (or constructed) types, null where unknown.
    private fun fields(cls: SyntaxNode, name: String): Map<String, String?> {
        val out = LinkedHashMap<String, String?>()
        fun put(field: String?, type: String?) {
            // Blank names are ignored.
            if (field.isNullOrBlank()) return
            // The first known type wins: a name first seen with null may be filled in later, but a
            // known type is never replaced. Example: `self.cart = None` followed by `self.cart =
            // Cart()` ends as `Cart`.
            if (out[field] == null) out[field] = type
        }
        val body = cls.field("body") ?: cls.child("class_body")
        when (lang) {
            KOTLIN -> {
                // Only constructor parameters marked val or var are fields, typed by the node
                // after the name: `class C(val repo: Repo)` gives `repo: Repo`.
                cls.child("primary_constructor")?.children.orEmpty()
                    .filter { it.kind == "class_parameter" && it.child("binding_pattern_kind") != null }
                    .forEach { p ->
                        val id = p.child("simple_identifier") ?: return@forEach
                        put(text(id), cleanType(p.children.getOrNull(p.children.indexOf(id) + 1)?.let(::text)))
                    }
                // Only properties that sit directly in the body are read.
                body?.children.orEmpty().filter { it.kind == "property_declaration" }
                    .forEach { d -> declarations(d.child("variable_declaration") ?: return@forEach).forEach { put(it.first, it.second) } }
            }
            JAVA -> {
                // Record components count as fields.
                cls.field("parameters")?.children.orEmpty().filter { it.kind == "formal_parameter" }
                    .forEach { put(it.field("name")?.let(::text), cleanType(it.field("type")?.let(::text))) }
                body?.children.orEmpty().filter { it.kind == "field_declaration" }.forEach { d ->
                    val type = cleanType(d.field("type")?.let(::text))
                    // Each declarator shares the declared type; its initializer is read only when
                    // cleaning leaves no type.
                    d.fields("declarator").forEach { put(it.field("name")?.let(::text), type ?: constructed(it.field("value"))) }
                }
            }
            // Go and Rust classes take the fields that structs gathered under the same name;
            // interfaces, enums and traits find none.
            GO, RUST -> return structs[name].orEmpty()
            // The whole class body is walked, methods included, so assignments in any method
            // count.
            PYTHON -> for (n in body?.walk().orEmpty()) {
                if (n.kind != "assignment") continue
                val left = n.field("left") ?: continue
                // The type comes from an annotation, else from a constructed class, else from the
                // parameter the value names: `self.repo = repo` inside `def __init__(self, repo:
                // Repo)` gives `Repo`.
                val type = cleanType(n.field("type")?.let(::text)) ?: constructed(n.field("right")) ?: parameterType(n.field("right"))
                when {
                    // A bare name counts only when the assignment's grandparent is the class body,
                    // that is, a class-level statement; a local inside a method does not count.
                    left.kind == "identifier" && n.parent?.parent === body -> put(text(left), type)
                    // `self.x = ...` anywhere in the body defines `x`.
                    left.kind == "attribute" && left.field("object")?.let(::text) == "self" -> put(left.field("attribute")?.let(::text), type)
                }
            }
            else -> {
                // Direct members: typed or constructed fields and, in the constructor, parameters
                // with an accessibility modifier such as `private repo: Repo`.
                for (m in body?.children.orEmpty()) when (m.kind) {
                    "public_field_definition" -> put(m.field("name")?.let(::text), cleanType(m.field("type")?.let(::text)) ?: constructed(m.field("value")))
                    "field_definition" -> put(m.field("property")?.let(::text), constructed(m.field("value")))
                    "method_definition" -> if (m.field("name")?.let(::text) == "constructor")
                        m.field("parameters")?.children.orEmpty()
                            .filter { p -> p.kind == "required_parameter" && p.children.any { it.kind == "accessibility_modifier" } }
                            .forEach { p -> put(p.field("pattern")?.let(::text), cleanType(p.field("type")?.let(::text))) }
                }
                // Then every `this.x = ...` in the body, typed by the class it constructs or by
                // the parameter it copies.
                for (n in body?.walk().orEmpty()) {
                    if (n.kind != "assignment_expression") continue
                    val left = n.field("left")?.takeIf { it.kind == "member_expression" && it.field("object")?.kind == "this" } ?: continue
                    put(left.field("property")?.let(::text), constructed(n.field("right")) ?: parameterType(n.field("right")))
                }
            }
        }
        return out
    }

    // The declared type of the parameter [value] names, in the function around it.
    private fun parameterType(value: SyntaxNode?): String? {
        // Only a bare identifier can name a parameter.
        if (value == null || value.kind != "identifier") return null
        // The nearest ancestor that functionName accepts, so an unnamed lambda in between is
        // passed over.
        val fn = value.ancestors().firstOrNull { functionName(it, null) != null } ?: return null
        // Null when no parameter has that name or when its type is empty.
        return cleanType(parameters(fn, null).firstOrNull { it.name == text(value) }?.type)
    }

    // ---- locals ----

    private fun locals(fn: Fn): Map<String, String?> {
        val out = LinkedHashMap<String, String?>()
        // Parameters come first, and putIfAbsent keeps the first entry, so a local that shadows a
        // parameter keeps the parameter's type.
        fn.symbol.parameters.forEach { out.putIfAbsent(it.name, cleanType(it.type)) }
        // The walk also covers nested blocks, lambdas and nested callables, so a name declared
        // anywhere inside counts for the whole callable, typed by its first declaration.
        for (n in fn.node.walk()) declarations(n).forEach { (name, type) -> out.putIfAbsent(name, type) }
        return out
    }

    // The variables [n] declares, each with its declared or constructed type (null when unknown).
    private fun declarations(n: SyntaxNode): List<Pair<String, String?>> = when (lang) {
        // The type comes from the annotation child; failing that, for a property, it comes from
        // the child after the declaration as read by constructed.
        KOTLIN -> if (n.kind != "variable_declaration") emptyList() else {
            val type = cleanType(n.children.getOrNull(1)?.let(::text)) ?: n.parent?.takeIf { it.kind == "property_declaration" }
                ?.let { p -> constructed(p.children.getOrNull(p.children.indexOf(n) + 1)) }
            listOfNotNull(n.child("simple_identifier")?.let { text(it) to type })
        }
        // Only locals, enhanced-for variables and catch parameters count; a `var` type cleans to
        // null, so `var c = new Cart();` gives `Cart`.
        JAVA -> when (n.kind) {
            "variable_declarator" -> if (n.parent?.kind != "local_variable_declaration") emptyList() else
                listOfNotNull(n.field("name")?.let { text(it) to (cleanType(n.parent.field("type")?.let(::text)) ?: constructed(n.field("value"))) })
            "enhanced_for_statement", "catch_formal_parameter" ->
                listOfNotNull(n.field("name")?.let { text(it) to cleanType(n.field("type")?.let(::text)) })
            else -> emptyList()
        }
        // Only single-name targets count; a tuple target such as `a, b = f()` yields nothing, and
        // a loop variable has no type.
        PYTHON -> when (n.kind) {
            "assignment" -> listOfNotNull(n.field("left")?.takeIf { it.kind == "identifier" }
                ?.let { text(it) to (cleanType(n.field("type")?.let(::text)) ?: constructed(n.field("right"))) })
            "for_statement" -> listOfNotNull(n.field("left")?.takeIf { it.kind == "identifier" }?.let { text(it) to null })
            else -> emptyList()
        }
        GO -> when (n.kind) {
            "short_var_declaration" -> {
                // Comments are filtered from both sides so that values line up with names by
                // position.
                val values = n.field("right")?.children.orEmpty().filter { !it.isComment }
                // `a, b := Cart{}, &Repo{}` gives `a: Cart` and `b: Repo`; in `x, err := f()` a
                // call gives no type, and `err` has no value at its position, so both are null.
                n.field("left")?.children.orEmpty().filter { !it.isComment }.mapIndexed { i, l -> text(l) to constructed(values.getOrNull(i)) }
            }
            "var_spec" -> {
                // A declared type applies to every name in the spec; otherwise each name takes the
                // value at its position.
                val type = cleanType(n.field("type")?.let(::text))
                val values = n.field("value")?.children.orEmpty().filter { !it.isComment }
                n.fields("name").mapIndexed { i, l -> text(l) to (type ?: constructed(values.getOrNull(i))) }
            }
            "range_clause" -> n.field("left")?.children.orEmpty().filter { !it.isComment }.map { text(it) to null }
            else -> emptyList()
        }
        // The whole pattern text is the name with `mut` stripped, so a tuple pattern keeps its
        // parentheses.
        RUST -> when (n.kind) {
            "let_declaration" -> listOfNotNull(n.field("pattern")?.let { p ->
                text(p).removePrefix("mut ").trim() to (cleanType(n.field("type")?.let(::text)) ?: constructed(n.field("value")))
            })
            else -> emptyList()
        }
        else -> when (n.kind) {
            "variable_declarator" -> listOfNotNull(n.field("name")?.takeIf { it.kind == "identifier" }
                ?.let { text(it) to (cleanType(n.field("type")?.let(::text)) ?: constructed(n.field("value"))) })
            else -> emptyList()
        }
    }

    // The class an initializer constructs: `Foo(...)`, `new Foo()`, `Foo{}`, `&Foo{}`, `Foo::new(...)`.
    private fun constructed(value: SyntaxNode?): String? {
        val v = value ?: return null
        return when (lang) {
            // Only a capitalised callee counts: `Cart()` and `shop.Cart()` give `Cart`, while
            // `cart()` gives null.
            KOTLIN -> if (v.kind != "call_expression") null else {
                val callee = v.children.firstOrNull()
                val id = if (callee?.kind == "navigation_expression") callee.child("navigation_suffix")?.child("simple_identifier") else callee
                id?.takeIf { it.kind == "simple_identifier" }?.let(::text)?.takeIf(::capitalised)
            }
            // `new a.Cart<T>()` gives `a.Cart` once the generics are cut.
            JAVA -> if (v.kind == "object_creation_expression") cleanType(v.field("type")?.let(::text)) else null
            PYTHON -> if (v.kind != "call") null else {
                // `Cart()` and `models.Cart()` give `Cart`, but only when the name is capitalised.
                val f = v.field("function")
                (if (f?.kind == "attribute") f.field("attribute") else f)?.takeIf { it.kind == "identifier" }?.let(::text)?.takeIf(::capitalised)
            }
            // `&Cart{}` unwraps to its operand and then to the literal's type, `Cart`.
            GO -> when (v.kind) {
                "unary_expression" -> constructed(v.field("operand"))
                "composite_literal" -> cleanType(v.field("type")?.let(::text))
                else -> null
            }
            // `Cart { .. }` gives `Cart`. A call counts only as `Path::new...`, so `Cart::new()`
            // and `Cart::new_empty()` give `Cart`, while `crate::Cart::new()` starts lowercase and
            // gives null.
            RUST -> when (v.kind) {
                "struct_expression" -> cleanType(v.field("name")?.let(::text))
                "call_expression" -> v.field("function")?.takeIf { it.kind == "scoped_identifier" && it.field("name")?.let(::text)?.startsWith("new") == true }
                    ?.field("path")?.let(::text)?.takeIf(::capitalised)
                else -> null
            }
            else -> if (v.kind != "new_expression") null else {
                // `new Cart()` and `new shop.Cart()` both give `Cart`; here no capital is
                // required.
                val c = v.field("constructor")
                (if (c?.kind == "member_expression") c.field("property") else c)?.let(::text)
            }
        }
    }

    // ---- calls ----

    private fun call(node: SyntaxNode, fn: Fn): ParsedCall? {
        // Most nodes are not calls and stop here.
        val p = parts(node) ?: return null
        val nameNode = p.nameNode
        // A construction always counts as held; the other fields come from the helpers below.
        return ParsedCall(
            callerId = fn.symbol.id,
            name = p.name,
            receiver = p.receiver?.let(::text),
            receiverType = receiverType(p, fn),
            arguments = p.arguments,
            line = node.startLine,
            nameLine = nameNode?.startLine ?: node.startLine,
            nameColumn = nameNode?.let(::column) ?: -1,
            constructs = p.constructs,
            held = p.constructs || held(p, fn),
            storedIn = storedIn(node),
        )
    }

    // The called name, receiver and arguments of a call node; null for any other node.
    private fun parts(node: SyntaxNode): Parts? = when (lang) {
        // Arguments join the parenthesised list and a trailing lambda: `m(1) { it }` gives `1, {
        // it }`. An empty list is dropped, so `run { x }` gives just `{ x }`.
        KOTLIN -> if (node.kind != "call_expression") null else {
            val suffix = node.child("call_suffix")
            val args = listOfNotNull(
                suffix?.child("value_arguments")?.let(::inner)?.takeIf { it.isNotEmpty() },
                suffix?.child("annotated_lambda")?.let(::text),
            ).joinToString(", ")
            // A capitalised name is taken as a construction, for `Cart()` as well as
            // `shop.Cart()`; the receiver is the navigation's first child.
            val callee = node.children.firstOrNull()
            when (callee?.kind) {
                "simple_identifier" -> Parts(text(callee), callee, null, args, capitalised(text(callee)))
                "navigation_expression" -> callee.child("navigation_suffix")?.child("simple_identifier")
                    ?.let { Parts(text(it), it, callee.children.first(), args, capitalised(text(it))) }
                else -> null
            }
        }
        // A method call may have no object; `new a.Foo<T>()` is a construction named `Foo` with no
        // receiver.
        JAVA -> when (node.kind) {
            "method_invocation" -> node.field("name")?.let { Parts(text(it), it, node.field("object"), inner(node.field("arguments")), false) }
            "object_creation_expression" -> typeIdentifier(node.field("type"))
                ?.let { Parts(text(it), it, null, inner(node.field("arguments")), true) }
            else -> null
        }
        // As in Kotlin, a capitalised callee counts as a construction, for both `Cart()` and
        // `models.Cart()`.
        PYTHON -> if (node.kind != "call") null else {
            val f = node.field("function")
            val args = inner(node.field("arguments"))
            when (f?.kind) {
                "identifier" -> Parts(text(f), f, null, args, capitalised(text(f)))
                "attribute" -> f.field("attribute")?.let { Parts(text(it), it, f.field("object"), args, capitalised(text(it))) }
                else -> null
            }
        }
        // Go calls never construct, because composite literals are not call nodes.
        GO -> if (node.kind != "call_expression") null else {
            val f = node.field("function")
            val args = inner(node.field("arguments"))
            when (f?.kind) {
                "identifier" -> Parts(text(f), f, null, args, false)
                "selector_expression" -> f.field("field")?.let { Parts(text(it), it, f.field("operand"), args, false) }
                else -> null
            }
        }
        // `parse::<i32>()` is first unwrapped to `parse`.
        RUST -> if (node.kind != "call_expression") null else {
            var f = node.field("function")
            if (f?.kind == "generic_function") f = f.field("function")
            val args = inner(node.field("arguments"))
            // A capitalised bare call such as `Some(x)` counts as a construction; `Cart::new()` is
            // a scoped call with receiver `Cart`, held but not a construction.
            when (f?.kind) {
                "identifier" -> Parts(text(f), f, null, args, capitalised(text(f)))
                "field_expression" -> f.field("field")?.let { Parts(text(it), it, f.field("value"), args, false) }
                "scoped_identifier" -> f.field("name")?.let { Parts(text(it), it, f.field("path"), args, false, scoped = true) }
                else -> null
            }
        }
        else -> when (node.kind) {
            "call_expression" -> {
                // Only `new` builds constructions here, so `Cart()` without `new` is a plain call.
                val f = node.field("function")
                val args = inner(node.field("arguments"))
                when (f?.kind) {
                    "identifier" -> Parts(text(f), f, null, args, false)
                    "member_expression" -> f.field("property")?.let { Parts(text(it), it, f.field("object"), args, false) }
                    else -> null
                }
            }
            "new_expression" -> {
                // `new shop.Cart()` is named `Cart` and has no receiver.
                val c = node.field("constructor")
                (if (c?.kind == "member_expression") c.field("property") else c)
                    ?.let { Parts(text(it), it, null, inner(node.field("arguments")), true) }
            }
            else -> null
        }
    }

    // `this`, `self`, `super`, Python's `cls` or a Go method's receiver.
    private fun isSelf(r: SyntaxNode, fn: Fn): Boolean = when (r.kind) {
        "this", "this_expression", "self", "super", "super_expression" -> true
        "identifier" -> text(r).let { (lang == PYTHON && (it == "self" || it == "cls")) || it == fn.selfName }
        else -> false
    }

    // The field name when [r] is `this.x`, `self.x` or the like; else null.
    private fun selfField(r: SyntaxNode, fn: Fn): String? {
        // `this.repo` gives `repo`; `this.repo.items` does not, since its object `this.repo` is
        // not self.
        val (obj, prop) = members(r) ?: return null
        return if (obj != null && prop != null && isSelf(obj, fn)) text(prop) else null
    }

    // The object and member of a member access node, or null for any other node.
    private fun members(r: SyntaxNode): Pair<SyntaxNode?, SyntaxNode?>? = when (r.kind) {
        "navigation_expression" -> r.children.first() to r.child("navigation_suffix")?.child("simple_identifier")
        "field_access" -> r.field("object") to r.field("field")
        "member_expression", "attribute" -> r.field("object") to (r.field("property") ?: r.field("attribute"))
        "selector_expression" -> r.field("operand") to r.field("field")
        "field_expression" -> r.field("value") to r.field("field")
        "scoped_identifier" -> r.field("path") to r.field("name")
        else -> null
    }

    private fun receiverType(p: Parts, fn: Fn): String? {
        val r = p.receiver ?: return null
        // `this.save()` inside `Cart` gives `Cart`, while a `super` receiver gives null. In Go,
        // self is the receiver variable, so `c.Save()` in `func (c *Cart)` gives `Cart`.
        if (isSelf(r, fn)) return if (r.kind.startsWith("super")) null else fn.scope?.name
        // Rust `Self::new()` takes the impl's type.
        if (p.scoped && text(r) == "Self") return fn.scope?.name
        // A field of self returns its recorded type, even when that is null, without looking
        // further.
        selfField(r, fn)?.let { return fn.scope?.fields?.get(it) }
        // Longer chains, calls and literals get no type.
        if (r.kind != "identifier" && r.kind != "simple_identifier") return null
        val name = text(r)
        // A local or parameter wins over a field, even when its type is null.
        if (name in fn.locals) return fn.locals[name]
        // Only Kotlin and Java reach fields by bare name: with a field `Repo repo` and no local
        // `repo`, `repo.find()` gives `Repo`.
        return if (lang == KOTLIN || lang == JAVA) fn.scope?.fields?.get(name) else null
    }

    // Made on something the code holds: itself, its field, a type or module name (not a local or parameter).
    private fun held(p: Parts, fn: Fn): Boolean {
        // A bare call is held.
        val r = p.receiver ?: return true
        // Scoped Rust calls, calls on self and calls on a direct field of self are held.
        if (p.scoped || isSelf(r, fn) || selfField(r, fn) != null) return true
        var root = r
        // Walks to the root of the chain: `os.path.join()` has root `os`.
        while (true) root = members(root)?.first ?: break
        // A root that is a call, a literal or another expression is not held.
        if (root.kind != "identifier" && root.kind != "simple_identifier") return false
        val name = text(root)
        // A local or parameter root is a plain value, so `items.add(x)` is not held.
        if (name in fn.locals) return false
        // In Kotlin and Java a bare-name field counts only when it is the whole receiver, not the
        // root of a longer chain.
        if (root === r && (lang == KOTLIN || lang == JAVA) && fn.scope?.fields?.containsKey(name) == true) return true
        // Otherwise the call is held on a capitalised root such as `Math.max`, or on an imported
        // name such as `os` after `import os`.
        return capitalised(name) || name in imports
    }

    // The variable a call's result is assigned to when the call is the whole right-hand side.
    private fun storedIn(call: SyntaxNode): String? {
        var n = call
        // Awaits are skipped: `const r = await load()` stores in `r`.
        while (n.parent?.kind == "await_expression" || n.parent?.kind == "await") n = n.parent
        // A call with no parent stores nothing.
        val parent = n.parent ?: return null
        // Each case checks that the call is the whole value side, so `x = f() + 1` and `f(g())`
        // give null. The left side's full text is used, so `self.cart = Cart()` gives `self.cart`.
        return when (parent.kind) {
            "property_declaration" -> parent.child("variable_declaration")?.takeIf { parent.children.indexOf(n) > parent.children.indexOf(it) }
                ?.child("simple_identifier")?.let(::text)
            "assignment" -> if (lang == KOTLIN) parent.child("directly_assignable_expression")?.takeIf { parent.children.last() === n }?.let(::text)
                else parent.field("left")?.takeIf { parent.field("right") === n }?.let(::text)
            "variable_declarator" -> parent.field("name")?.takeIf { parent.field("value") === n }?.let(::text)
            "assignment_expression" -> parent.field("left")?.takeIf { parent.field("right") === n }?.let(::text)
            "let_declaration" -> parent.field("pattern")?.takeIf { parent.field("value") === n }?.let { text(it).removePrefix("mut ").trim() }
            "expression_list" -> {
                val owner = parent.parent ?: return null
                // Only a single value on the right counts: `x, y := f(), g()` gives null.
                if (parent.children.count { !it.isComment } != 1) return null
                // The first name on the left is used, so `v, err := load()` stores in `v`.
                when (owner.kind) {
                    "short_var_declaration", "assignment_statement" -> owner.field("left")?.takeIf { owner.field("right") === parent }?.firstNamed()?.let(::text)
                    "var_spec" -> owner.field("name")?.takeIf { owner.field("value") === parent }?.let(::text)
                    else -> null
                }
            }
            else -> null
        }
    }

    // ---- text helpers ----

    // The argument list's text without its parentheses.
    private fun inner(args: SyntaxNode?): String {
        // Null gives an empty string, `( a, b )` gives `a, b`, and text without both parentheses
        // is only trimmed.
        val t = args?.let(::text)?.trim() ?: return ""
        return (if (t.startsWith("(") && t.endsWith(")")) t.substring(1, t.length - 1) else t).trim()
    }

    // The class-name token of a Java type: `Foo` in `a.b.Foo<T>`.
    private fun typeIdentifier(type: SyntaxNode?): SyntaxNode? = when (type?.kind) {
        // Recurses through generics and takes the last type identifier of a scoped type, so
        // `a.b.Foo<T>` gives the `Foo` node; other kinds are returned as they are.
        null -> null
        "generic_type" -> typeIdentifier(type.firstNamed())
        "scoped_type_identifier" -> type.children.lastOrNull { it.kind == "type_identifier" }
        else -> type
    }

    // The 0-based column of [node] in characters (UTF-16 units).
    private fun column(node: SyntaxNode): Int {
        // Backs up to the byte after the previous newline, or to the start of the file.
        var start = node.startByte
        // The bytes before the name on its line are decoded as UTF-8 and counted in chars: in `é =
        // x.f()` the name `f` starts at byte 7 but at column 6.
        while (start > 0 && tree.bytes[start - 1] != '\n'.code.toByte()) start--
        return String(tree.bytes, start, node.startByte - start, Charsets.UTF_8).length
    }

    /**
     * An empty name is not capitalised.
     */
    private fun capitalised(name: String): Boolean = name.firstOrNull()?.isUpperCase() == true

    // A declared type without references, pointers, nullability or generics; null when there is none.
    private fun cleanType(type: String?): String? = type?.trim()?.removePrefix(":")?.trim()
        ?.replace(Regex("^(&\\s*)?(mut\\s+)?\\**"), "")
        ?.substringBefore('<')?.substringBefore('[')?.removeSuffix("?")?.trim()
        ?.takeIf { it.isNotEmpty() && it != "var" }
}
