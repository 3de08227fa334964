/*
 * Runs Evaluator over small functions written to a temporary folder and indexed by
 * WorkspaceManager. Each test checks the outcome's kind, value, needs or why, and the steps
 * recorded. Six dialects of one total function share assertWalk, which pins the branch values, the
 * loop values, the single entered call and the result. The remaining tests cover missing inputs,
 * faults and catches, unsupported and endless code, fields and dotted inputs, assignments,
 * patterns, library calls and language-specific rules. Values are compared as source-style text,
 * so strings keep their quotes.
 */
package com.altatix.walkthrough.eval

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.NamedValue
import com.altatix.client.response.WalkEvaluation
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class EvaluatorTest {
    /**
     * JUnit gives each test a new directory, so files written by one test never reach another
     * test's index.
     */
    @TempDir
    lateinit var dir: Path

    /** Indexes [file] alone in the folder and evaluates its function [name] over [inputs]. */
    private fun evaluate(file: String, text: String, name: String, vararg inputs: Pair<String, String>): WalkEvaluation {
        // trimIndent removes the common indent and the blank first and last lines of the raw
        // snippet before it is written.
        Files.writeString(dir.resolve(file), text.trimIndent())
        // The index is rebuilt from the folder on every call, so it sees every file written so far
        // in the test.
        val index = WorkspaceManager(dir).index
        // Ids are the file name, #, and the name as given, with Class.name for members.
        val request = WalkEvalRequest("$file#$name", inputs = inputs.map { NamedValue(it.first, it.second) })
        // The non-null assertion fails the test when the id matches no function.
        return Evaluator(index).evaluate(request)!!
    }

    /** Each dialect's walk: a branch per item, the followed call into `twice`, the library call, the return. */
    private fun assertWalk(run: WalkEvaluation) {
        assertEquals("returned", run.outcome?.kind, run.toString())
        // Every dialect sums 1 + 10 + 2 = 13, builds sum=13, uppercases it and returns it with its
        // quotes.
        assertEquals("\"SUM=13\"", run.outcome?.value)
        val branches = run.steps.filter { it.kind == "branch" }.map { it.values.single().value }
        // One branch step per item, in order: 1 > 2 is false, 5 > 2 is true, 2 > 2 is false.
        assertEquals(listOf("false", "true", "false"), branches)
        // Exactly one step enters a call: twice(5), whose result is 10.
        val entered = run.steps.mapNotNull { it.enter }.single()
        assertTrue(entered.label.endsWith("twice(n)"), entered.label)
        assertEquals("10", entered.result)
        // Loop steps that carry a value show the loop variable on each pass, 1, 5 and 2. The -4 in
        // the Kotlin and JavaScript inputs is removed by filter before the loop starts.
        assertEquals(listOf("1", "5", "2"), run.steps.filter { it.kind == "loop" && it.values.isNotEmpty() }.map { it.values.single().value })
    }

    /**
     * The filter lambda runs before the loop, and the ${sum} template is built before uppercase is
     * applied.
     */
    @Test
    fun `kotlin walks its loop, branch, call and template`() = assertWalk(evaluate("Calc.kt", """
        fun total(items: List<Int>, limit: Int): String {
            var sum = 0
            for (x in items.filter { it > 0 }) {
                if (x > limit) sum += twice(x) else sum += x
            }
            return "sum=${'$'}{sum}".uppercase()
        }
        fun twice(n: Int): Int = n * 2
    """, "total", "items" to "listOf(1, -4, 5, 2)", "limit" to "2"))

    /**
     * String.format and toUpperCase are library calls that the evaluator performs itself.
     */
    @Test
    fun `java walks its loop, branch, call and library`() = assertWalk(evaluate("Calc.java", """
        class Calc {
            static String total(java.util.List<Integer> items, int limit) {
                int sum = 0;
                for (int x : items) {
                    if (x > limit) { sum += twice(x); } else { sum += x; }
                }
                return String.format("sum=%d", sum).toUpperCase();
            }
            static int twice(int n) { return n * 2; }
        }
    """, "Calc.total", "items" to "List.of(1, 5, 2)", "limit" to "2"))

    /**
     * The arrow passed to filter and the template literal must both run for the loop to see 1, 5
     * and 2.
     */
    @Test
    fun `javascript walks its loop, branch, call and template`() = assertWalk(evaluate("calc.js", """
        function total(items, limit) {
          let sum = 0;
          for (const x of items.filter((v) => v > 0)) {
            if (x > limit) { sum += twice(x); } else { sum += x; }
          }
          return `sum=${'$'}{sum}`.toUpperCase();
        }
        function twice(n) { return n * 2; }
    """, "total", "items" to "[1, -4, 5, 2]", "limit" to "2"))

    /**
     * The accumulator is named s here, and the result comes from an f-string and str.upper.
     */
    @Test
    fun `python walks its loop, branch, call and f-string`() = assertWalk(evaluate("calc.py", """
        def total(items, limit):
            s = 0
            for x in items:
                if x > limit:
                    s += twice(x)
                else:
                    s += x
            return f"sum={s}".upper()

        def twice(n):
            return n * 2
    """, "total", "items" to "[1, 5, 2]", "limit" to "2"))

    /**
     * strings.ToUpper and fmt.Sprintf are treated as library calls even though the snippet has no
     * imports.
     */
    @Test
    fun `go walks its range, branch, call and fmt`() = assertWalk(evaluate("calc.go", """
        package calc

        func total(items []int, limit int) string {
            sum := 0
            for _, x := range items {
                if x > limit {
                    sum += twice(x)
                } else {
                    sum += x
                }
            }
            return strings.ToUpper(fmt.Sprintf("sum=%d", sum))
        }

        func twice(n int) int { return n * 2 }
    """, "total", "items" to "[]int{1, 5, 2}", "limit" to "2"))

    /**
     * The result is the body's final expression with no return. The loop binds references, which
     * the code dereferences with *x.
     */
    @Test
    fun `rust walks its loop, branch, call and format macro`() = assertWalk(evaluate("calc.rs", """
        fn total(items: Vec<i32>, limit: i32) -> String {
            let mut sum = 0;
            for x in items.iter() {
                if *x > limit { sum += twice(*x); } else { sum += *x; }
            }
            format!("sum={}", sum).to_uppercase()
        }

        fn twice(n: i32) -> i32 { n * 2 }
    """, "total", "items" to "vec![1, 5, 2]", "limit" to "2"))

    /**
     * One Kotlin source with a separate function for each fault case; each test evaluates one
     * function from it.
     */
    private val faults = """
        fun ratio(a: Int, b: Int): Int = a / b
        fun checked(x: Int): String {
            try {
                require(x > 0) { "x" }
                return "ok"
            } catch (e: IllegalArgumentException) {
                return "caught " + e.message
            }
        }
        fun nested(x: Int): Int {
            fun inner() = x
            return inner()
        }
        fun pick(items: List<Int>): Int = items[5]
        fun size(s: String?): Int = s!!.length
        fun spin(x: Int): Int {
            var n = x
            while (true) { n++ }
        }
    """

    @Test
    fun `an input left out stops where it is needed`() {
        // Only a is given, so the run stops at the division that needs b and marks the missing
        // value as an input.
        val run = evaluate("Faults.kt", faults, "ratio", "a" to "6")
        assertEquals("stopped", run.outcome?.kind)
        assertEquals("b", run.outcome?.needs)
        assertTrue(run.outcome!!.needsInput)
    }

    @Test
    fun `faults throw, a catch takes them, and unsupported or endless code stops`() {
        // Dividing a Kotlin Int by zero throws ArithmeticException, and the outcome value starts
        // with the exception type name.
        val zero = evaluate("Faults.kt", faults, "ratio", "a" to "6", "b" to "0").outcome!!
        assertEquals("threw", zero.kind)
        assertTrue(zero.value!!.startsWith("ArithmeticException"), zero.value)
        // Python's / raises ZeroDivisionError instead, so the fault follows the function's
        // language.
        val python = evaluate("faults.py", "def ratio(a, b):\n    return a / b", "ratio", "a" to "1", "b" to "0").outcome!!
        assertTrue(python.value!!.startsWith("ZeroDivisionError"), python.value)

        // x = -1 fails require, and the IllegalArgumentException catch returns caught followed by
        // the require message x.
        val caught = evaluate("Faults.kt", faults, "checked", "x" to "-1")
        assertEquals("\"caught x\"", caught.outcome?.value)
        assertTrue(caught.steps.any { it.kind == "catch" })

        // A local function declaration is not supported. The run stops and why names the node kind
        // function_declaration.
        val nested = evaluate("Faults.kt", faults, "nested", "x" to "1").outcome!!
        assertEquals("stopped", nested.kind)
        assertTrue(nested.why!!.contains("function_declaration"), nested.why)

        // items[5] on a one-element list throws IndexOutOfBoundsException.
        val index = evaluate("Faults.kt", faults, "pick", "items" to "listOf(1)").outcome!!
        assertTrue(index.value!!.startsWith("IndexOutOfBoundsException"), index.value)
        // s!! with s set to null throws NullPointerException.
        val none = evaluate("Faults.kt", faults, "size", "s" to "null").outcome!!
        assertTrue(none.value!!.startsWith("NullPointerException"), none.value)

        // while (true) never ends. The run stops, why mentions 1000 passes, and the last step's
        // status is stopped.
        val spin = evaluate("Faults.kt", faults, "spin", "x" to "0")
        assertEquals("stopped", spin.outcome?.kind)
        assertTrue(spin.outcome!!.why!!.contains("1000 passes"), spin.outcome!!.why)
        assertEquals("stopped", spin.steps.last().status)
    }

    @Test
    fun `inputs are read in the function's language, dotted onto objects, and assumptions stand for calls`() {
        // due reads a constructed object, two properties of user, the field prices through sum(),
        // and fetchRate, which has no definition.
        Files.writeString(dir.resolve("Shop.kt"), """
            class Shop(val prices: List<Int>) {
                fun sum(): Int = prices.sum()
                fun due(order: Order, user: User): Int {
                    val rate = fetchRate(user.country)
                    return order.total * rate + user.bonus + sum()
                }
            }
        """.trimIndent())
        // user is never given whole: user.country and user.bonus set its properties, and
        // this.prices sets the field that sum() reads. The assumption gives 3 as the result of the
        // exact call text fetchRate(user.country).
        val request = WalkEvalRequest("Shop.kt#Shop.due",
            inputs = listOf(NamedValue("order", "Order(total = 4)"), NamedValue("user.country", "\"NL\""),
                NamedValue("user.bonus", "1"), NamedValue("this.prices", "listOf(2, 3)")),
            assumptions = listOf(NamedValue("fetchRate(user.country)", "3")))
        val run = Evaluator(WorkspaceManager(dir).index).evaluate(request)!!
        // 4 * 3 + 1 + (2 + 3) = 18.
        assertEquals("18", run.outcome?.value, run.toString())
    }

    /**
     * Falls back to why when there is no value, so a stopped run shows its reason in the assertion
     * message.
     */
    private fun value(run: WalkEvaluation): String? = run.outcome?.value ?: run.outcome?.why

    @Test
    fun `a field is one value by its bare name and on this, the input winning over the initializer`() {
        val wallet = "class Wallet(var balance: Int) {\n fun add(x: Int): Int { balance += x; return this.balance }\n}"
        // balance and this.balance are the same field. The input 10 plus x = 5 gives 15.
        assertEquals("15", value(evaluate("Wallet.kt", wallet, "Wallet.add", "x" to "5", "this.balance" to "10")))
        val account = "class Account {\n private int balance = 0;\n int current() { return balance; }\n}"
        // The input 50 replaces the initializer 0.
        assertEquals("50", value(evaluate("Account.java", account, "Account.current", "this.balance" to "50")))
    }

    @Test
    fun `compound assignment to a property or element, postfix values and every for update`() {
        val kt = """
            class Box(var qty: Int)
            fun take(box: Box, xs: MutableList<Int>, n: Int): Int {
                box.qty -= n
                xs[1] += 10
                var i = n
                val before = i++
                return box.qty + xs[1] + before * 100 + i
            }
        """
        // box.qty becomes 10 - 4 = 6 and xs[1] becomes 2 + 10 = 12. before takes i's old value 4,
        // and i becomes 5. So 6 + 12 + 400 + 5 = 423.
        assertEquals("423", value(evaluate("Box.kt", kt, "take", "box" to "Box(qty = 10)", "xs" to "mutableListOf(1, 2)", "n" to "4")))
        val java = """
            class P {
                static int seen(int n) { int seen = 0; int i = 0; while (i < n) { seen = i++; } return seen; }
                static boolean isPalindrome(String s) {
                    for (int i = 0, j = s.length() - 1; i < j; i++, j--) { if (s.charAt(i) != s.charAt(j)) return false; }
                    return true;
                }
            }
        """
        // seen takes i's value before each increment, 0, 1 and then 2, so it ends at 2 when n = 3.
        assertEquals("2", value(evaluate("P.java", java, "P.seen", "n" to "3")))
        // Both updates, i++ and j--, run on every pass. racecar compares three pairs before i
        // meets j, and returns true.
        assertEquals("true", value(evaluate("P.java", java, "P.isPalindrome", "s" to "\"racecar\"")))
    }

    @Test
    fun `kotlin null is a when case and a branch value`() {
        val kt = """
            fun label(code: Int?): String = when (code) {
                null -> "none"
                else -> "other"
            }
            fun orNull(n: Int): Int? = if (n < 0) null else n
        """
        // A null input matches the null case of when.
        assertEquals("\"none\"", value(evaluate("N.kt", kt, "label", "code" to "null")))
        // n = -2 takes the null branch, and the outcome is the bare text null.
        assertEquals("null", value(evaluate("N.kt", kt, "orNull", "n" to "-2")))
    }

    @Test
    fun `a rust block's final if or match is its value, else if chains included`() {
        val rs = """
            fn classify(n: i32) -> &'static str {
                match n {
                    0 => "zero",
                    _ => "other",
                }
            }
            fn grade(n: i32) -> i32 {
                let g = if n > 10 { 3 } else if n > 5 { 2 } else { 1 };
                if g > 1 { g * 10 } else { g }
            }
        """
        // A match with no return is the body's value, and the string keeps its quotes.
        assertEquals("\"zero\"", value(evaluate("b.rs", rs, "classify", "n" to "0")))
        // n = 7 takes the else if arm, so g = 2. The final if then gives 2 * 10 = 20.
        assertEquals("20", value(evaluate("b.rs", rs, "grade", "n" to "7")))
    }

    @Test
    fun `each name of a pattern gets its part`() {
        val py = "def total(prices):\n    t = 0\n    for name, cost in prices.items():\n        t += cost\n    return t"
        // items() yields pairs that split into name and cost, so t = 1 + 2 = 3.
        assertEquals("3", value(evaluate("p.py", py, "total", "prices" to "{\"a\": 1, \"b\": 2}")))
        val js = """
            function f(obj, people, pair) {
              let s = "";
              for (const [key, n] of Object.entries(obj)) { s += key + n; }
              for (const { name } of people) { s += name; }
              const [a, b] = pair;
              return s + (b - a) + Object.entries(obj).map(([k, v]) => k).join("");
            }
        """
        // a1b2 comes from Object.entries, xy from destructuring name, 4 from b - a with a = 1 and
        // b = 5, and ab from the arrow's [k, v] parameter.
        assertEquals("\"a1b2xy4ab\"", value(evaluate("p.js", js, "f", "obj" to "{a: 1, b: 2}",
            "people" to "[{name: \"x\"}, {name: \"y\"}]", "pair" to "[1, 5]")))
    }

    @Test
    fun `a chained assignment gives its value on`() {
        // b = 4 yields 4, which is then assigned to a, so a + b = 8.
        assertEquals("8", value(evaluate("c.js", "function f() { let a, b; a = b = 4; return a + b; }", "f")))
        // x and y are both bound to 7, giving 14.
        assertEquals("14", value(evaluate("c.py", "def f():\n    x = y = 7\n    return x + y", "f")))
    }

    @Test
    fun `an unknown operand stops and a capitalised name is a module constant or unknown`() {
        val py = """
            PENDING = "pending"
            def add_one(a):
                return a + 1
            def state(status):
                if status == PENDING:
                    return "waiting"
                return "other"
            def other(status):
                return status == MISSING
        """
        // add_one is run without a, so a + 1 stops and needs a.
        assertEquals("a", evaluate("u.py", py, "add_one").outcome?.needs)
        // PENDING is bound at module level and found when state compares against it.
        assertEquals("\"waiting\"", value(evaluate("u.py", py, "state", "status" to "\"pending\"")))
        // MISSING is neither an input nor defined, so the run needs it by name.
        assertEquals("MISSING", evaluate("u.py", py, "other", "status" to "\"x\"").outcome?.needs)
    }

    @Test
    fun `calls on a plain value or a module path go to the library beside same-named program functions`() {
        val js = """
            function split(x) { return "own function"; }
            function max(list) { return -1; }
            function count(s) { return s.split(",").length; }
            function biggest(a, b) { return Math.max(a, b); }
        """
        // split on a string goes to the library, not to the program's split function, so a,b,c
        // gives 3 parts.
        assertEquals("3", evaluate("calc.js", js, "count", "s" to "\"a,b,c\"").outcome?.value)
        // Math.max is a module path call, so it gives 7 instead of the program's max, which
        // returns -1.
        assertEquals("7", evaluate("calc.js", js, "biggest", "a" to "3", "b" to "7").outcome?.value)
        val python = "def upper(s):\n    return \"own\"\n\ndef shout(name):\n    return name.upper()"
        // name.upper() uses the string method, not the program's upper function, which returns
        // own.
        assertEquals("\"BOB\"", evaluate("names.py", python, "shout", "name" to "\"bob\"").outcome?.value)
    }

    @Test
    fun `a call through a name bound to a function value runs it`() {
        val kotlin = evaluate("Fns.kt", """
            fun doubled(x: Int): Int {
                val f = { n: Int -> n * 2 }
                return f(x)
            }
        """, "doubled", "x" to "4")
        // f is bound to a lambda, so f(4) runs it and gives 4 * 2 = 8.
        assertEquals("8", kotlin.outcome?.value, kotlin.toString())
        // double is bound to a Python lambda, so double(4) + 1 gives 9.
        val python = evaluate("fns.py", "def calc(x):\n    double = lambda v: v * 2\n    return double(x) + 1", "calc", "x" to "4")
        assertEquals("9", python.outcome?.value, python.toString())
    }

    @Test
    fun `a bare kotlin return in a lambda returns from the function, return@forEach from the lambda`() {
        val code = """
            fun hasNegative(xs: List<Int>): Boolean {
                xs.forEach { if (it < 0) return true }
                return false
            }
            fun positives(xs: List<Int>): Int {
                var sum = 0
                xs.forEach {
                    if (it < 0) return@forEach
                    sum += it
                }
                return sum
            }
        """
        // The bare return inside forEach ends hasNegative with true when it reaches -1.
        assertEquals("true", evaluate("Neg.kt", code, "hasNegative", "xs" to "listOf(1, -1, 2)").outcome?.value)
        // return@forEach only skips -1, so the sum is 1 + 2 = 3.
        assertEquals("3", evaluate("Neg.kt", code, "positives", "xs" to "listOf(1, -1, 2)").outcome?.value)
    }

    @Test
    fun `an own exception is caught by the supertype it declares, with the message handed to it`() {
        // PaymentError declares RuntimeException as its supertype, so the RuntimeException catch
        // takes it, and e.message is the constructor argument too much.
        val kotlin = evaluate("Pay.kt", """
            class PaymentError(msg: String) : RuntimeException(msg)
            fun charge(amount: Int): String {
                try {
                    if (amount > 100) throw PaymentError("too much")
                    return "ok"
                } catch (e: RuntimeException) {
                    return "failed: ${'$'}{e.message}"
                }
            }
        """, "charge", "amount" to "500")
        assertEquals("\"failed: too much\"", kotlin.outcome?.value, kotlin.toString())
        // InsufficientFunds hands short by plus its argument to super. price 8 minus balance 5
        // gives 3.
        val java = evaluate("Shop.java", """
            class InsufficientFunds extends IllegalStateException {
                InsufficientFunds(String m) { super("short by " + m); }
            }
            class Shop {
                static String pay(int balance, int price) {
                    try {
                        if (price > balance) throw new InsufficientFunds("" + (price - balance));
                        return "paid";
                    } catch (IllegalStateException e) {
                        return "failed: " + e.getMessage();
                    }
                }
            }
        """, "Shop.pay", "balance" to "5", "price" to "8")
        assertEquals("\"failed: short by 3\"", java.outcome?.value, java.toString())
    }

    @Test
    fun `library rules - python sort key, go missing key, unknown list items, js set`() {
        val sorted = evaluate("people.py", "def youngest(people):\n    people.sort(key=lambda p: p[\"age\"])\n    return people[0][\"name\"]",
            "youngest", "people" to "[{\"name\": \"a\", \"age\": 30}, {\"name\": \"b\", \"age\": 20}]")
        // sort with a key lambda orders the people by age, so b, aged 20, comes first.
        assertEquals("\"b\"", sorted.outcome?.value, sorted.toString())
        val counts = evaluate("words.go", """
            package words

            func tally(w string) int {
                counts := map[string]int{}
                counts[w]++
                return counts[w]
            }
        """, "tally", "w" to "\"x\"")
        // Reading a missing map key gives zero before ++, so tally returns 1.
        assertEquals("1", counts.outcome?.value, counts.toString())
        val names = evaluate("users.js", "function names(users) { return users.map((u) => u.name).join(\",\"); }", "names", "users" to "[{id: 1}, {id: 2}]")
        // Mapping u.name over objects that have no name stops the run instead of producing
        // undefined.
        assertEquals("stopped", names.outcome?.kind, names.toString())
        val set = evaluate("sets.js", "function distinct(xs) { return new Set(xs).size; }", "distinct", "xs" to "[\"a\", \"b\", \"a\"]")
        // The Set drops the repeated a, so its size is 2.
        assertEquals("2", set.outcome?.value, set.toString())
        // Splitting on the empty string yields each character.
        assertEquals("[\"a\", \"b\", \"c\"]", value(evaluate("chars.js", "function chars(s) { return s.split(\"\"); }", "chars", "s" to "\"abc\"")))
        // Java's split takes a regex, here an escaped dot, and drops trailing empty strings, so
        // 1.5. gives two parts.
        assertEquals("[\"1\", \"5\"]", value(evaluate("Parts.java", "class Parts { String[] parts(String s) { return s.split(\"\\\\.\"); } }", "Parts.parts", "s" to "\"1.5.\"")))
        // Python's split rejects an empty separator with ValueError.
        assertTrue(value(evaluate("chars.py", "def chars(s):\n    return s.split(\"\")", "chars", "s" to "\"abc\""))!!.startsWith("ValueError"))
        val json = evaluate("text.js", "function text(s) { return JSON.stringify({ 'a\"b': s }); }", "text", "s" to "\"x\\ny\"")
        // JSON.stringify escapes the quote inside the key and the newline inside the value. The
        // outcome is that JSON text, quoted again as a string.
        assertEquals(""""{\"a\\\"b\":\"x\\ny\"}"""", json.outcome?.value)
    }

    @Test
    fun `javascript - the function around a first-line arrow, for-in keys, and undefined`() {
        val big = evaluate("big.js", "function big(xs) { return xs.map((x) => x * 2)\n  .filter((x) => x > 2); }", "big", "xs" to "[1, 2]")
        // The arrow on the first line belongs to a function whose body spans two lines. [1, 2]
        // doubles to [2, 4], and only 4 passes the filter.
        assertEquals("[4]", value(big))
        // for-in yields the keys of o, so k is a and o[k] is 1.
        assertEquals("\"a of 1\"", value(evaluate("keys.js", "function keys(o) { const out = []; for (const k in o) { out.push(k + \" of \" + o[k]); } return out.join(); }", "keys", "o" to "{a: 1}")))
        // typeof undefined is undefined; undefined == null is true, while undefined === null is
        // false.
        assertEquals("\"undefined,true,false\"", value(evaluate("kind.js", "function kind() { const y = undefined; return typeof y + \",\" + (y == null) + \",\" + (y === null); }", "kind")))
    }
}
