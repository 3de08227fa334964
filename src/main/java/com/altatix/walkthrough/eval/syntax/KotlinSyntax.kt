/*
 * Evaluates Kotlin source trees for the Interpreter by registering statement and expression
 * handlers keyed by tree-sitter node kind. Each handler runs with the Interpreter as receiver
 * (`this`), evaluates the child nodes it picks out and calls `unsupported` for shapes it does not
 * handle. Overrides adapt Kotlin's call, named-argument, expression-body and lambda shapes to the
 * shared `CallSite`, `NamedArgument` and `Value.Fn` types. Private helpers handle `when`,
 * `is`/`in` checks and infix calls.
 */
package com.altatix.walkthrough.eval.syntax

import com.altatix.sourceparser.SyntaxNode
import com.altatix.walkthrough.eval.CallSite
import com.altatix.walkthrough.eval.Interpreter
import com.altatix.walkthrough.eval.NamedArgument
import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.errorValue
import com.altatix.walkthrough.eval.show

/** Kotlin grammar rules for the [Interpreter]. */
internal object KotlinSyntax : Syntax() {

  override val constructsByName: Boolean = true

  init {
    statement("property_declaration") { node ->
      val name = node.child("variable_declaration")?.let { name(this, it) }
      // The initializer is the first non-type, non-comment child after the declaration, so a
      // declaration without one passes null to `declare`.
      if (name != null) declare(node, name, valueAfter(node, "variable_declaration"))
      else unsupported(node)
    }

    statement("for_statement") { node ->
      val variable = node.child("variable_declaration")?.let { name(this, it) }
        ?: unsupported(node)

      // The iterable is whatever child is left after excluding the loop variable, type
      // annotations, the body and comments; in `for (x in xs)` that is `xs`.
      val iterable = node.children.firstOrNull { child ->
        child.kind != "variable_declaration" &&
            child.kind !in Interpreter.TYPE_KINDS &&
            child.kind != "control_structure_body" &&
            !child.isComment
      } ?: unsupported(node)

      // Falls back to the last child when the grammar gives no `control_structure_body`.
      val body = node.child("control_structure_body") ?: node.children.last()
      loopOver(node, variable, iterable, body) { v -> set(variable, v) }
    }

    statement("jump_expression") { node ->
      val source = text(node).trimStart()
      // Labels are skipped, so `break@outer` has no operand and `value` is null.
      val value = node.children.firstOrNull { !it.isComment && it.kind != "label" }
      when {
        source.startsWith("return") ->
          // `null` is a bare keyword in this grammar, with no node of its own.
          returnWith(node, value?.let(this::eval) ?: if (source.endsWith("null")) Value.Null else Value.Nothing)

        // A bare `throw` with no evaluable operand throws a plain `Exception` object.
        source.startsWith("throw") ->
          throwValue(node, value?.let(this::eval) ?: Value.Obj("Exception"))

        source.startsWith("break") -> breakLoop(node)
        source.startsWith("continue") -> continueLoop(node)
        else -> unsupported(node)
      }
    }

    // The statement and expression forms share one handler; the flag changes how the branch body
    // is evaluated and whether a miss is recorded.
    statement("when_expression") { node -> whenValue(this, node, statement = true) }

    expression("when_expression") { node -> whenValue(this, node, statement = false) }

    statement("try_expression") { node -> tryBlock(node) }

    expression("check_expression") { node -> check(this, node) }

    expression("infix_expression") { node -> infix(this, node) }

    // A postfix increment yields the old value, `!!` checks for null, and any other postfix form
    // evaluates its first named child.
    expression("postfix_expression") { node ->
      when {
        // The result is the operand's value before the increment.
        isIncrement(node) -> {
          val before = eval(node.firstNamed()!!)
          increment(node)
          before
        }

        text(node).endsWith("!!") -> {
          val operand = eval(node.firstNamed()!!)
          // `x!!` on null fails with a NullPointerException whose message quotes the source text.
          if (operand == Value.Null)
            fail(
              errorValue("NullPointerException", "`" + text(node) + "` is null"),
              node,
            )
          operand
        }

        else -> node.firstNamed()?.let(this::eval) ?: Value.Nothing
      }
    }

    expression("lambda_literal") { node -> lambda(this, node) }

    // These wrappers evaluate to their first named child, so an `as` cast's target type is not
    // checked here.
    expression("as_expression", "value_argument", "interpolated_expression") { node ->
      node.firstNamed()?.let(this::eval) ?: if (text(node).trim() == "null") Value.Null else Value.Nothing
    }
  }

  /**
   * `fun f() = expr` bodies start with `=`; the expression is the first named child, or the body
   * itself when it has none.
   */
  override fun expressionBody(i: Interpreter, body: SyntaxNode): SyntaxNode? =
    if (body.kind == "function_body" && i.text(body).trimStart().startsWith("="))
      body.firstNamed() ?: body
    else
      super.expressionBody(i, body)

  override fun callSite(i: Interpreter, node: SyntaxNode): CallSite? {
    // Without a `call_suffix` the node is not a Kotlin call, so the base rules decide.
    val suffix = node.child("call_suffix") ?: return super.callSite(i, node)
    val callee = node.children.first()
    val args = arguments(suffix.child("value_arguments"))
    val trailing = suffix.child("annotated_lambda")?.child("lambda_literal")
    // `f(x) { ... }` parses as a call of `f(x)` with the lambda alone: the lambda joins that inner call.
    if (callee.kind == "call_expression" && suffix.child("value_arguments") == null && trailing != null)
      return callSite(i, callee)?.let { CallSite(it.name, it.receiver, it.arguments, it.qualified, trailing, it.safe) }

    // A bare callee such as `println` becomes the name, with no receiver.
    if (callee.kind != "navigation_expression") {
      val name = i.text(callee).trim()
      return CallSite(name, null, args, trailing = trailing)
    }

    // For `a?.b(c)` the method name comes from the last child of the navigation, the receiver is
    // `a`, and `?.` in the callee text marks the call as safe.
    val method = callee.children.last().firstNamed() ?: callee.children.last()
    return CallSite(
      name = i.text(method).trim(),
      receiver = callee.children.first(),
      arguments = args,
      trailing = trailing,
      safe = "?." in i.text(callee),
    )
  }

  /** Tree-sitter-kotlin writes `name = value` as a plain `value_argument`. */
  override fun namedArgument(i: Interpreter, node: SyntaxNode): NamedArgument? {
    // `count = 3` matches only when the first child is an identifier and `=` appears between it
    // and the next child; otherwise the argument is positional.
    if (node.kind != "value_argument" || node.children.size < 2) return null
    val name = node.children.first().takeIf { it.kind == "simple_identifier" } ?: return null
    if ("=" !in i.between(name, node.children[1])) return null
    return NamedArgument(i.text(name), node.children.last(), positional = false)
  }

  /** A lambda receives an implicit `it` parameter. */
  override fun lambda(i: Interpreter, node: SyntaxNode): Value.Fn {
    val fn = i.function(node, listOf("it"))
    // The body is the lambda's `statements` child, or the whole literal when it has none.
    return Value.Fn(fn.parameters, node.child("statements") ?: node, fn.text)
  }

  // -- Grammar helpers --------------------------------------------------------

  private fun name(i: Interpreter, declaration: SyntaxNode): String? {
    // Blank names become null so callers report the declaration as unsupported.
    val node = declaration.child("simple_identifier", "identifier") ?: declaration
    return i.text(node).trim().takeIf { it.isNotEmpty() }
  }

  private fun valueAfter(node: SyntaxNode, after: String): SyntaxNode? {
    // When `after` is absent, `indexOfFirst` gives -1 and the search starts at the first child.
    val index = node.children.indexOfFirst { it.kind == after }
    return node.children.drop(index + 1).firstOrNull {
      it.kind !in Interpreter.TYPE_KINDS && !it.isComment
    }
  }

  // -- `when` ----------------------------------------------------------------

  private fun whenValue(i: Interpreter, node: SyntaxNode, statement: Boolean): Value {
    // A null subject marks a subject-less `when`: conditions are then tested for truth instead of
    // compared for equality.
    val subject = node.child("when_subject")?.firstNamed()?.let(i::eval)

    for (entry in node.children) {
      if (entry.kind != "when_entry") continue
      val conditions = entry.children.filter { it.kind == "when_condition" }
      val body = entry.child("control_structure_body")

      // An entry with no conditions is `else` and always matches; entries are tried in order, the
      // first match wins, and `any` stops at the first true condition.
      val matched = conditions.isEmpty() || conditions.any { condition ->
        // `null ->` has no node (the grammar gives the keyword none): it matches a null subject.
        val expr = condition.firstNamed() ?: return@any subject == Value.Null && i.text(condition).trim() == "null"
        if (subject == null) {
          i.truth(i.eval(expr), expr, node)
        } else {
          val value = i.eval(expr)
          if (value is Value.Unknown)
            // A condition whose value is unknown stops evaluation instead of guessing a branch.
            i.stop(node, "Which case matches depends on ${value.why}", value.needs)
          i.equal(subject, value)
        }
      }

      if (matched) {
        // The recorded label is the conditions' text cut to 50 characters.
        val taken = if (conditions.isEmpty()) "else"
        else conditions.joinToString(", ") { i.text(it).trim() }.take(50)

        i.record(
          entry, "branch",
          listOf(taken to "true"),
          if (conditions.isEmpty()) "No case matched: takes `else`."
          else "Matches `" + i.firstLine(entry, 50) + "`.",
        )

        return body?.let { i.blockValue(it, statement) } ?: Value.Nothing
      }
    }

    // Only the statement form records a miss; both forms yield `Value.Nothing`.
    if (statement) i.record(node, "branch", note = "No case matched.")
    return Value.Nothing
  }

  // -- `is` / `in` / infix ----------------------------------------------------

  private fun check(i: Interpreter, node: SyntaxNode): Value {
    val source = i.text(node)
    val parts = node.children.filter { !it.isComment }

    // In `x in xs` the container is `parts[1]` and the element `parts[0]`; a null from `contains`
    // means membership could not be decided.
    if (parts.size == 2 && Regex("""\s!?in\s""").containsMatchIn(source)) {
      val contained = i.contains(i.eval(parts[1]), i.eval(parts[0]))
        ?: return Value.Unknown("`$source` is not evaluated", null)
      return Value.Bool(if ("!in" in source) !contained else contained)
    }

    // The type is read from the end of the text, so `v !is List<Int>?` gives `List<Int>?`, which
    // the next steps reduce to `List`.
    val type = Regex("""\s!?is\s+([\w.<>?]+)\s*$""").find(source)?.groupValues?.get(1)
    if (parts.isNotEmpty() && type != null) {
      val value = i.eval(parts[0])
      if (value is Value.Unknown) return value
      val holds = i.isA(value, type.removeSuffix("?").substringBefore('<'))
      return Value.Bool(if ("!is" in source) !holds else holds)
    }

    return Value.Unknown(
      "type checks such as `$source` are not evaluated",
      Interpreter.normalize(source),
    )
  }

  private fun infix(i: Interpreter, node: SyntaxNode): Value {
    val parts = node.children.filter { !it.isComment }
    // Shapes other than operand, name, operand go to the generic binary evaluation.
    if (parts.size != 3) return i.binaryNode(node)

    val name = i.text(parts[1]).trim()
    val left = i.eval(parts[0])
    val right = i.eval(parts[2])

    // An unknown left operand is reported ahead of an unknown right one.
    if (left is Value.Unknown) return left
    if (right is Value.Unknown) return right

    // `1 until 4` excludes 4, `5 downTo 1` includes 1 and steps by -1; `or` and `and` evaluate
    // both sides first and treat a non-true truthiness as false.
    return when (name) {
      "until" -> i.range(left, right, inclusive = false, node = node)
      "downTo" -> i.range(left, right, inclusive = true, node = node, step = -1L)
      "to" -> Value.Obj("Pair", linkedMapOf("first" to left, "second" to right))
      "or" -> Value.Bool(i.truthy(left) == true || i.truthy(right) == true)
      "and" -> Value.Bool(i.truthy(left) == true && i.truthy(right) == true)

      else -> Value.Unknown(
        "the infix function `$name` (${show(left, 20)}, ${show(right, 20)}) " +
            "is not evaluated",
        Interpreter.normalize(i.text(node)),
      )
    }
  }
}
