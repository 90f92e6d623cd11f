/*
 * Evaluates arithmetic formulas over named decimal variables and returns a Result instead of
 * throwing. tokenize turns the text into tokens, and a recursive-descent Parser computes the value
 * while it parses, so no tree is built. evaluate is the core path, and evaluateToMinorUnits
 * post-processes its result. validate checks identifiers against a declared set and the built-in
 * function names, then does a trial run. referencedVariables reuses the tokenizer to list the
 * variable names a formula uses.
 */
package com.renvato.angu.domain.formula

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

object SafeFormulaEvaluator {

    sealed class Result {
        data class Ok(val value: BigDecimal) : Result()
        data class Err(val message: String) : Result()
    }

    /**
     * Literal parsing and every add, subtract, multiply, divide, negate and abs go through this
     * context, so each result has at most 34 significant digits. This lets 1/3 return 0.333… (34
     * threes) instead of failing as a non-terminating division.
     */
    private val MC = MathContext(34, RoundingMode.HALF_EVEN)
    private val IDENT = Regex("[A-Za-z_][A-Za-z0-9_]*")
    /**
     * Accepts forms such as "12", "1.5", ".5", "2e3" and "1.5E-2". For "1." only "1" matches, and
     * tokenize then rejects the lone '.' as an illegal character.
     */
    private val NUMBER = Regex("(\\d+(\\.\\d+)?|\\.\\d+)([eE][+-]?\\d+)?")

    fun evaluate(
        expression: String,
        variables: Map<String, BigDecimal> = emptyMap(),
    ): Result {
        // The try yields the Result; internal FormulaExceptions, BigDecimal arithmetic errors and
        // literal parse errors are each mapped to Err.
        return try {
        val tokens = tokenize(expression)
        if (tokens.isEmpty()) return Result.Err("Empty expression")
        val parser = Parser(tokens, variables)
        val value = parser.parseExpression()
        // Leftover tokens mean the input was not one expression. For "2 3" the parser stops after
        // 2 and reports position 1. That position is a token index, not a character offset.
        if (!parser.isAtEnd()) Result.Err("Unexpected token at position ${parser.pos}")
        else Result.Ok(value)
    } catch (e: FormulaException) {
        Result.Err(e.message ?: "Invalid formula")
    } catch (e: ArithmeticException) {
        Result.Err(e.message ?: "Arithmetic error")
    } catch (e: NumberFormatException) {
        Result.Err("Bad number")
    }
    }

    fun evaluateToMinorUnits(
        expression: String,
        variables: Map<String, BigDecimal> = emptyMap(),
        scale: Int = 2,
    ): Result {
        val r = evaluate(expression, variables)
        if (r is Result.Ok) {
            // Rounds to the scale first, then shifts the decimal point. Example: 12.345 with scale
            // 2 becomes 12.34 under HALF_EVEN, then 1234 with scale 0.
            val minor = r.value.setScale(scale, RoundingMode.HALF_EVEN)
                .movePointRight(scale)
                .setScale(0, RoundingMode.HALF_EVEN)
            return Result.Ok(minor)
        }
        // Err results pass through unchanged.
        return r
    }

    fun validate(expression: String, declaredVariables: Set<String>): Result {
        return try {
            val tokens = tokenize(expression)
            if (tokens.isEmpty()) return Result.Err("Empty expression")
            // An identifier directly followed by '(' must be a built-in function; any other
            // identifier must be declared, including a built-in name used without parentheses.
            for (i in tokens.indices) {
                val t = tokens[i]
                if (t.kind == Kind.IDENT) {
                    val next = tokens.getOrNull(i + 1)
                    if (next?.kind == Kind.LPAREN) {
                        if (t.text !in BUILTIN_FUNCTIONS) {
                            return Result.Err("Unknown function '${t.text}'")
                        }
                    } else {
                        if (t.text !in declaredVariables) {
                            return Result.Err("Undeclared variable '${t.text}'")
                        }
                    }
                }
            }
            // Trial run with every declared variable set to zero; errors caused by zero values are tolerated.
            val zeros = declaredVariables.associateWith { BigDecimal.ZERO }
            val trial = evaluate(expression, zeros)
            // The when is the try's value. Any trial error whose message mentions "zero", such as
            // "Division by zero" for "a / b", is accepted as Ok(0). Other errors, such as an arity
            // mismatch, are returned.
            when (trial) {
                is Result.Ok -> Result.Ok(trial.value)
                is Result.Err -> if (trial.message.contains("zero", ignoreCase = true)) Result.Ok(BigDecimal.ZERO) else trial
            }
        } catch (e: FormulaException) {
            Result.Err(e.message ?: "Invalid formula")
        }
    }

    /**
     * Collects identifiers not followed by '(' and not named like a built-in, in first-use order
     * without duplicates. Input that fails to tokenize yields an empty set.
     */
    fun referencedVariables(expression: String): Set<String> = try {
        val tokens = tokenize(expression)
        val used = linkedSetOf<String>()
        for (i in tokens.indices) {
            val t = tokens[i]
            if (t.kind == Kind.IDENT) {
                val next = tokens.getOrNull(i + 1)
                if (next?.kind != Kind.LPAREN && t.text !in BUILTIN_FUNCTIONS) {
                    used += t.text
                }
            }
        }
        used
    } catch (_: FormulaException) {
        emptySet()
    }

    private val BUILTIN_FUNCTIONS = setOf("ceil", "round", "min", "max", "floor", "abs")

    /**
     * Private, so it never escapes the public methods, which convert it to Err.
     */
    private class FormulaException(message: String) : RuntimeException(message)

    private enum class Kind {
        NUMBER, IDENT, PLUS, MINUS, STAR, SLASH, LPAREN, RPAREN, COMMA,
    }

    private data class Token(val kind: Kind, val text: String)

    private class Parser(
        private val tokens: List<Token>,
        private val variables: Map<String, BigDecimal>,
    ) {
        /**
         * Index of the next unread token; evaluate reads it after parsing to report leftovers.
         */
        var pos: Int = 0

        fun isAtEnd(): Boolean = pos >= tokens.size

        private fun peek(): Token? = tokens.getOrNull(pos)
        private fun advance(): Token = if (isAtEnd()) throw FormulaException("Unexpected end of expression") else tokens[pos++]
        /**
         * Consumes the token only when its kind matches, so a false return leaves pos unchanged
         * for the caller's next check.
         */
        private fun match(vararg kinds: Kind): Boolean {
            val t = peek() ?: return false
            if (t.kind in kinds) {
                pos++
                return true
            }
            return false
        }

        fun parseExpression(): BigDecimal = parseAddSub()

        /**
         * The loop makes + and - left-associative: "8-3-2" is (8-3)-2 = 3. Each operand comes from
         * parseMulDiv, so * and / bind tighter.
         */
        private fun parseAddSub(): BigDecimal {
            var left = parseMulDiv()
            while (true) {
                left = when {
                    match(Kind.PLUS) -> left.add(parseMulDiv(), MC)
                    match(Kind.MINUS) -> left.subtract(parseMulDiv(), MC)
                    else -> return left
                }
            }
        }

        private fun parseMulDiv(): BigDecimal {
            var left = parseUnary()
            while (true) {
                left = when {
                    match(Kind.STAR) -> left.multiply(parseUnary(), MC)
                    match(Kind.SLASH) -> {
                        val right = parseUnary()
                        // compareTo treats 0.00 as zero as well, because equals on BigDecimal
                        // would also compare scale.
                        if (right.compareTo(BigDecimal.ZERO) == 0) throw FormulaException("Division by zero")
                        left.divide(right, MC)
                    }
                    else -> return left
                }
            }
        }

        /**
         * Signs recurse and bind tighter than * and /: "--2" is 2, "-2*3" is (-2)*3, and "2*-3"
         * parses.
         */
        private fun parseUnary(): BigDecimal {
            if (match(Kind.PLUS)) return parseUnary()
            if (match(Kind.MINUS)) return parseUnary().negate(MC)
            return parsePrimary()
        }

        private fun parsePrimary(): BigDecimal {
            val t = peek() ?: throw FormulaException("Expected value")
            return when (t.kind) {
                Kind.NUMBER -> {
                    advance()
                    // Exponent literals parse directly; "1e3" becomes 1E+3.
                    BigDecimal(t.text, MC)
                }
                Kind.IDENT -> {
                    advance()
                    // The '(' is consumed here, so callFunction starts at the first argument or
                    // ')'.
                    if (match(Kind.LPAREN)) {
                        callFunction(t.text)
                    } else {
                        // A missing key is an error, not zero; validate supplies zeros explicitly
                        // for its trial run.
                        variables[t.text]
                            ?: throw FormulaException("Unknown variable '${t.text}'")
                    }
                }
                Kind.LPAREN -> {
                    advance()
                    val inner = parseExpression()
                    if (!match(Kind.RPAREN)) throw FormulaException("Expected ')'")
                    inner
                }
                else -> throw FormulaException("Unexpected token '${t.text}'")
            }
        }

        private fun callFunction(name: String): BigDecimal {
            val args = mutableListOf<BigDecimal>()
            // Arguments are full comma-separated expressions. "max()" leaves args empty and hits
            // the at-least-one check below.
            if (!match(Kind.RPAREN)) {
                do {
                    args += parseExpression()
                } while (match(Kind.COMMA))
                if (!match(Kind.RPAREN)) throw FormulaException("Expected ')' after function args")
            }
            return when (name) {
                "abs" -> {
                    requireArity(name, args, 1)
                    args[0].abs(MC)
                }
                "ceil" -> {
                    requireArity(name, args, 1)
                    // Rounds toward positive infinity: ceil(-1.5) is -1, while floor(-1.5) is -2.
                    args[0].setScale(0, RoundingMode.CEILING)
                }
                "floor" -> {
                    requireArity(name, args, 1)
                    args[0].setScale(0, RoundingMode.FLOOR)
                }
                "round" -> {
                    requireArity(name, args, 1)
                    // HALF_EVEN rounds ties to the even neighbour: round(2.5) is 2 and round(3.5)
                    // is 4.
                    args[0].setScale(0, RoundingMode.HALF_EVEN)
                }
                "min" -> {
                    if (args.isEmpty()) throw FormulaException("min() needs at least 1 argument")
                    args.minOrNull()!!
                }
                "max" -> {
                    if (args.isEmpty()) throw FormulaException("max() needs at least 1 argument")
                    args.maxOrNull()!!
                }
                else -> throw FormulaException("Unknown function '$name'")
            }
        }

        private fun requireArity(name: String, args: List<BigDecimal>, n: Int) {
            if (args.size != n) throw FormulaException("$name() expects $n argument(s), got ${args.size}")
        }
    }

    private fun tokenize(input: String): List<Token> {
        // Reported positions are offsets into the trimmed text, so leading spaces are not counted.
        val s = input.trim()
        val out = ArrayList<Token>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c.isWhitespace()) {
                i++
                continue
            }
            when {
                c == '+' -> out += Token(Kind.PLUS, "+")
                c == '-' -> out += Token(Kind.MINUS, "-")
                c == '*' -> out += Token(Kind.STAR, "*")
                c == '/' -> out += Token(Kind.SLASH, "/")
                c == '(' -> out += Token(Kind.LPAREN, "(")
                c == ')' -> out += Token(Kind.RPAREN, ")")
                c == ',' -> out += Token(Kind.COMMA, ",")
                // A '.' starts a number only when a digit follows. There is no implicit
                // multiplication: "2x" becomes NUMBER then IDENT, and evaluate reports the
                // leftover token.
                c.isDigit() || (c == '.' && i + 1 < s.length && s[i + 1].isDigit()) -> {
                    val match = NUMBER.matchAt(s, i) ?: throw FormulaException("Bad number at $i")
                    out += Token(Kind.NUMBER, match.value)
                    // The following continue skips the i++ below, because i already points past
                    // the match.
                    i = match.range.last + 1
                    continue
                }
                // isLetter also accepts non-ASCII letters, but IDENT needs an ASCII first
                // character. A leading 'é' therefore fails matchAt and raises "Bad identifier".
                c.isLetter() || c == '_' -> {
                    val match = IDENT.matchAt(s, i) ?: throw FormulaException("Bad identifier at $i")
                    out += Token(Kind.IDENT, match.value)
                    i = match.range.last + 1
                    continue
                }
                else -> throw FormulaException("Illegal character '$c' at $i")
            }
            // Single-character tokens advance by one here.
            i++
        }
        return out
    }
}
