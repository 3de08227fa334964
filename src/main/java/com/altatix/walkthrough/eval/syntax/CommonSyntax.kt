package com.altatix.walkthrough.eval.syntax

import com.altatix.sourceparser.SyntaxNode
import com.altatix.walkthrough.eval.Dialect
import com.altatix.walkthrough.eval.Interpreter
import com.altatix.walkthrough.eval.Value

/**
 * Statement and expression interpretation shared by all languages, as
 * per-construct handlers keyed by construct kind.
 */
internal object CommonSyntax : Syntax() {

    /**
     * No fallback: this is the last table consulted, so a kind missing here has no handler at all.
     */
    override val fallback: Syntax?
        get() = null

    init {
        // Statements
        statement(*Interpreter.CONTAINERS.toTypedArray()) { node -> execAll(node.children) }
        statement("expression_statement") { node ->
            val e = node.firstNamed()
            if (e != null) {
                // Constructs that handle their own statement form, such as assignments and
                // increments, run through exec so a bare expression statement does not evaluate
                // them a second time as a value.
                if (runsAsStatement(e.kind)) exec(e) else statementExpression(node, e)
            }
        }
        statement("if_statement", "if_expression") { node ->
            node.field("initializer")?.let { exec(it) }
            val cond = node.field("condition") ?: node.children.firstOrNull() ?: unsupported(node)
            val cons = node.field("consequence") ?: node.children.getOrNull(1)
            // Without alternative fields, an if_expression's third positional
            // child, if it is not the consequence, is its else-branch.
            val alts = node.fields("alternative").ifEmpty {
                // The identity check keeps a consequence found only by position from also running
                // as the else-branch.
                listOfNotNull(node.children.getOrNull(2)?.takeIf { it !== cons && node.kind == "if_expression" })
            }
            branch(node, cond, cons, alts)
        }
        statement("while_statement") { node ->
            val cond = node.field("condition") ?: node.children.firstOrNull() ?: unsupported(node)
            // Without a body field the body is taken as the last child, so a loop whose only child
            // is its condition uses that condition as its body.
            val body = node.field("body") ?: node.children.last()
            loopWhile(node, cond, body)
        }
        statement("return_statement") { node ->
            returnWith(node, node.firstNamed()?.let { eval(it) } ?: Value.Nothing)
        }
        statement("throw_statement") { node ->
            throwValue(node, node.firstNamed()?.let { eval(it) } ?: Value.Obj("Exception"))
        }
        statement("break_statement") { node -> breakLoop(node) }
        statement("continue_statement") { node -> continueLoop(node) }
        // Pure no-ops, not unsupported constructs of any language.
        statement("empty_statement", "pass_statement") {}
        statement("try_statement") { node -> tryBlock(node) }
        statement("labeled_statement") { node ->
            // Run the labelled statement: the last child that is not a comment.
            node.children.lastOrNull { !it.isComment }?.let { exec(it) }
        }

        // Assignment and increment/decrement, statement or expression. In value position
        // (`a = b = 4`) an assignment gives the value it wrote; Kotlin's and Rust's give nothing.
        statement("assignment", "assignment_expression", "augmented_assignment_expression",
                "augmented_assignment", "compound_assignment_expr") { node -> eval(node) }
        expression("assignment", "assignment_expression", "augmented_assignment_expression",
                "augmented_assignment", "compound_assignment_expr") { node ->
            val left = node.field("left") ?: node.children.firstOrNull() ?: unsupported(node)
            // Kotlin wraps assignment targets in directly_assignable_expression; a lone inner name is
            // what assign resolves, while `a.b` and `a[i]` stay whole.
            val lhs = if (left.kind == "directly_assignable_expression" && left.children.size == 1) left.firstNamed() ?: left else left
            // Without a node on the right (Kotlin's bare `null`), assign reads it from the text.
            val rhs = node.field("right") ?: node.children.lastOrNull()?.takeIf { it !== lhs } ?: lhs
            // The operator is read after the whole left operand, any
            // directly_assignable_expression wrapper included.
            assign(node, lhs, rhs, between(left, rhs).trim()).takeIf { dialect != Dialect.KOTLIN && dialect != Dialect.RUST } ?: Value.Nothing
        }
        statement("update_expression", "postfix_expression", "prefix_expression") { node ->
            if (isIncrement(node)) increment(node) else statementExpression(node, node)
        }

        // Expressions
        expression("parenthesized_expression", "expression_statement") { node ->
            node.firstNamed()?.let { eval(it) } ?: Value.Nothing
        }
        expression("identifier", "simple_identifier", "this", "self", "this_expression") { node ->
            lookup(node)
        }
        expression("integer_literal", "decimal_integer_literal", "hex_integer_literal",
                "long_literal", "number", "integer", "float", "real_literal",
                "decimal_floating_point_literal", "int_literal", "float_literal",
                "negative_literal") { node ->
            number(text(node))
        }
        // The text is trimmed and lowercased so "True" and "TRUE" from other grammars also read as
        // true.
        expression("true", "false", "boolean_literal") { node -> Value.Bool(text(node).trim().lowercase() == "true") }
        expression("null", "null_literal", "none", "nil") { Value.Null }
        expression("undefined") { Value.Nothing }
        expression("string", "string_literal", "raw_string_literal", "character_literal",
                "char_literal", "rune_literal", "interpreted_string_literal",
                "template_string", "line_string_literal", "multi_line_string_literal",
                "concatenated_string") { node ->
            string(node)
        }
        expression("navigation_expression", "field_access", "member_expression", "attribute",
                "selector_expression", "field_expression") { node ->
            member(node)
        }
        expression("call_expression", "call", "method_invocation") { node -> call(node) }
        expression("new_expression", "object_creation_expression") { node -> construct(node) }
        expression("binary_expression", "comparison_expression", "equality_expression",
                "conjunction_expression", "disjunction_expression", "additive_expression",
                "multiplicative_expression", "range_expression", "elvis_expression",
                "boolean_operator", "binary_operator") { node ->
            binaryNode(node)
        }
        // prefix_expression is also a statement kind above; in value position it is always treated
        // as a unary operator.
        expression("unary_expression", "prefix_expression", "not_operator", "unary_operator") { node ->
            unary(node)
        }
        expression("update_expression", "postfix_expression") { node ->
            // A postfix `i++` gives the value from before the step, a prefix `++i` the one after it.
            if (isIncrement(node)) eval(node.firstNamed()!!).let { before ->
                increment(node)
                if (text(node).trim().take(2) in setOf("++", "--")) eval(node.firstNamed()!!) else before
            }
            else node.firstNamed()?.let { eval(it) } ?: Value.Nothing
        }
        expression("ternary_expression") { node ->
            val c = node.field("condition")!!
            if (truth(eval(c), c, node)) eval(node.field("consequence")!!) else eval(node.field("alternative")!!)
        }
        expression("if_expression") { node ->
            val c = node.field("condition") ?: node.children.first()
            val branch = if (truth(eval(c), c, node)) node.field("consequence") ?: node.children.getOrNull(1)
            // Rust wraps its else-branch (a block or an `else if`) in an else_clause.
            else (node.field("alternative") ?: node.children.getOrNull(2))?.let { if (it.kind == "else_clause") it.firstNamed() else it }
            // An if with no branch taken and no else yields Value.Nothing.
            branch?.let { blockValue(it, statement = false) } ?: Value.Nothing
        }
        expression("subscript_expression", "array_access", "subscript", "indexing_expression",
                "index_expression") { node ->
            // The indexed value and its index, read however the grammar names
            // them; an indexing_suffix wrapping the index is peeled off.
            val target = node.field("array") ?: node.field("object") ?: node.field("value")
                ?: node.field("operand") ?: node.children.first()
            // When the last child is an indexing_suffix with no named child, the suffix itself is
            // used as the key.
            val key = node.field("index") ?: node.field("subscript")
                ?: node.children.last().let { if (it.kind == "indexing_suffix") it.firstNamed() ?: it else it }
            index(node, target, key)
        }
        expression("array", "list", "tuple", "array_initializer", "collection_literal",
                "array_expression", "tuple_expression", "expression_list") { node ->
            Value.Arr(node.children.filter { !it.isComment && it.field != "type" }.map { eval(it) }.toMutableList())
        }
        expression("arrow_function", "function_expression", "function", "lambda",
                "anonymous_function", "closure_expression", "func_literal", "lambda_expression") { node ->
            function(node)
        }
        expression("block", "control_structure_body") { node -> blockValue(node, statement = false) }
    }
}
