/*
 * Recovers DSL declarations from a token stream without a full parse. The constructor pairs
 * bracket tokens once, and recover() then scans top-level tokens for the six DSL keywords at
 * statement starts, handing each one to declaration(). declaration() splits the header into
 * positional arguments and key: value options, finds an optional brace body and passes it to
 * readBody(), which reads def locals and field assignments line by line. value() turns token
 * ranges into literals, names, lists, maps, helper calls and property chains, and falls back to
 * opaque expressions. All range helpers take half-open [start, end) token indices and use the
 * shared mate table to jump over nested groups; text outside declarations is reported as opaque
 * with partial coverage.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.CancellationToken;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.groovy.parser.antlr4.GroovyLexer;

/**
 * Nothing changes after construction: the token list, source and mate table built in the
 * constructor are only read, so recover() always sees the same bracket pairing.
 */
final class RecoveringDslParser {
    /**
     * Keywords that open a declaration; the upper-cased text of each must name a DeclarationKind
     * constant, because declaration() resolves the kind with valueOf.
     */
    private static final Set<String> DSL = Set.of("task", "action", "parameter", "defaults", "cleanup", "include");
    /**
     * Call names that value() turns into CallValue nodes, either bare as in parameter("x") or with
     * a ctx receiver as in ctx.secret(...); a call to any other name becomes an opaque expression.
     */
    private static final Set<String> HELPERS = Set.of("parameter", "result", "resultOptional", "file", "path", "workPath", "config", "secret", "sensitive");
    private final SourceText source;
    private final List<TokenIndex.LexToken> tokens;
    private final CancellationToken cancellation;
    // index of the matching bracket token, or -1 if unmatched
    private final int[] mate;

    RecoveringDslParser(SourceText source, TokenIndex index, CancellationToken cancellation) {
        this.source = source;
        // Only the index's significant tokens are kept, so every int index in this class refers to
        // this list.
        this.tokens = index.significant();
        this.cancellation = cancellation;
        mate = new int[tokens.size()];
        Arrays.fill(mate, -1);
        // A closer pairs only with the opener on top of the stack and only if it is the same kind;
        // a mismatched closer is ignored without popping, so in "( ] )" the "]" stays -1 and the
        // ")" still closes the "(". Openers left on the stack at the end also stay -1.
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        for (int i = 0; i < tokens.size(); i++) {
            int type = tokens.get(i).type();
            if (open(type))
                stack.push(i);
            else if (close(type) && !stack.isEmpty() && pair(tokens.get(stack.peek()).type(), type)) {
                int start = stack.pop();
                mate[start] = i;
                mate[i] = start;
            }
        }
    }

    GretlAstExtractor.Extraction recover() {
        ArrayList<SyntaxModel.Declaration> declarations = new ArrayList<>();
        ArrayList<SyntaxModel.OpaqueStatement> opaque = new ArrayList<>();
        int depth = 0;
        int parenDepth = 0;
        // Names that must not be read as DSL keywords: those brought in by imports and those
        // redefined by a top-level def.
        HashSet<String> shadowed = new HashSet<>();
        for (int j = 0; j < tokens.size(); j++) {
            // First pass: an import starts a line whose names are marked shadowed, and a star
            // on that line shadows every DSL keyword at once.
            if (tokens.get(j).type() == GroovyLexer.IMPORT) {
                // lineEnd jumps over bracket groups, so the import line ends at its semicolon or
                // at the next line break; setting j to end - 1 makes the loop resume right after
                // that line.
                int end = lineEnd(j, tokens.size());
                for (int k = j + 1; k < end; k++) {
                    if (tokens.get(k).type() == GroovyLexer.MUL)
                        shadowed.addAll(DSL);
                    if (DSL.contains(tokens.get(k).text()))
                        shadowed.add(tokens.get(k).text());
                }
                j = Math.max(j, end - 1);
            }
        }
        for (int i = 0; i < tokens.size(); i++) {
            // Polled once per token here, and once per body line in readBody, so cancellation is
            // noticed partway through a long file.
            cancellation.check();

            TokenIndex.LexToken token = tokens.get(i);
            String name = token.text();
            int type = token.type();
            // Only a top-level def shadows the token after it; "def x = task ..." shadows x, not
            // task, so the keyword after "=" is still recognised.
            if (depth == 0 && token.text().equals("def") && i + 1 < tokens.size())
                shadowed.add(tokens.get(i + 1).text());
            // Keywords inside braces, parentheses or brackets never start declarations, only
            // CODE-channel tokens qualify, and statementStart rejects forms such as foo.task.
            if (depth == 0 && parenDepth == 0 && token.channel() == TokenIndex.Channel.CODE && DSL.contains(name)
                    && !shadowed.contains(name) && statementStart(i)) {
                Recovered recovered = declaration(i);
                declarations.add(recovered.declaration());
                // Jumping to the declaration's last token skips its header and body, so their
                // braces never reach the depth counters below and keywords nested in them are not
                // read as new declarations.
                i = recovered.lastToken();
                continue;
            }
            // The counters are clamped at zero, so a stray closer cannot leave later top-level
            // code at a negative depth where no keyword would match.
            if (type == GroovyLexer.LBRACE)
                depth++;
            else if (type == GroovyLexer.RBRACE)
                depth = Math.max(0, depth - 1);
            if (type == GroovyLexer.LPAREN || type == GroovyLexer.LBRACK)
                parenDepth++;
            else if (type == GroovyLexer.RPAREN || type == GroovyLexer.RBRACK)
                parenDepth = Math.max(0, parenDepth - 1);
        }
        // Declarations are added in source order, so the gaps between them and the text before the
        // first and after the last become opaque statements; with text length 100 and one
        // declaration spanning 10..40, the opaque spans are 0..10 and 40..100.
        int start = 0;
        for (SyntaxModel.Declaration declaration : declarations) {
            if (declaration.span().startUtf16() > start)
                opaque.add(new SyntaxModel.OpaqueStatement(
                        new TextSpan(start, declaration.span().startUtf16()),
                        "RECOVERY_OPAQUE", true));
            start = declaration.span().endUtf16();
        }
        if (start < source.text().length())
            opaque.add(new SyntaxModel.OpaqueStatement(
                    new TextSpan(start, source.text().length()),
                    "RECOVERY_OPAQUE", true));
        // The result is marked partial coverage whatever was found.
        return new GretlAstExtractor.Extraction(declarations, opaque, SyntaxModel.Coverage.partial());
    }

    /**
     * A keyword counts as a statement start when it is the first token, follows a semicolon or a
     * closing brace, follows "def name =", or is on a new line; a preceding "." or "?.", and
     * "def", rule it out.
     */
    private boolean statementStart(int i) {
        if (i == 0)
            return true;
        TokenIndex.LexToken previous = tokens.get(i - 1);
        if (previous.type() == GroovyLexer.SEMI || previous.type() == GroovyLexer.RBRACE)
            return true;
        if (previous.type() == GroovyLexer.DOT || previous.type() == GroovyLexer.SAFE_DOT
                || previous.text().equals("def"))
            return false;
        // Covers "def x = task ...": "=" right before the keyword and "def" three
        // tokens back.
        if (previous.type() == GroovyLexer.ASSIGN && i >= 3 && tokens.get(i - 3).text().equals("def"))
            return true;
        // Otherwise a line break in the text between the previous token and the keyword decides,
        // so "foo task" on one line is not a declaration.
        String between = source.text().substring(previous.span().endUtf16(), tokens.get(i).span().startUtf16());
        return between.indexOf('\n') >= 0 || between.indexOf('\r') >= 0;
    }

    private record Recovered(SyntaxModel.Declaration declaration, int lastToken) {}

    private Recovered declaration(int start) {
        // The kind comes from the keyword text, so "defaults" becomes DEFAULTS.
        SyntaxModel.DeclarationKind kind = SyntaxModel.DeclarationKind.valueOf(
                tokens.get(start).text().toUpperCase(Locale.ROOT));
        int first = start + 1;
        int last = first;
        int end = tokens.size();
        int bodyStart = -1;
        int bodyEnd = -1;
        int headerEnd = -1;
        // Two header shapes: "task(...) {...}" with the arguments inside parentheses, or "task ...
        // {...}" running to the end of the logical line.
        boolean parentheses = first < end && tokens.get(first).type() == GroovyLexer.LPAREN;
        if (!parentheses) {
            // Without parentheses the header is the logical line; since lineEnd skips matched
            // groups, a brace body opened on this line and closed lines later still lies inside
            // it, and the scan below finds that brace and cuts the header there.
            headerEnd = lineEnd(first, end);
            last = Math.max(start, headerEnd - 1);
            for (int i = first; i < headerEnd; i++) {
                if (tokens.get(i).type() == GroovyLexer.LBRACE) {
                    bodyStart = i;
                    bodyEnd = mate[i];
                    headerEnd = i;
                    // An unmatched brace makes the declaration take every remaining token, because
                    // its end cannot be found.
                    last = bodyEnd < 0 ? end - 1 : bodyEnd;
                    break;
                }
            }
        } else {
            // first moves past the "(" so the argument range is the inside of the parentheses;
            // with an unmatched "(" the header runs to the last token.
            int close = mate[first];
            first++;
            if (close >= 0) {
                headerEnd = close;
                last = close;
                // A body is taken only when "{" directly follows the closing parenthesis.
                if (close + 1 < end && tokens.get(close + 1).type() == GroovyLexer.LBRACE) {
                    bodyStart = close + 1;
                    bodyEnd = mate[bodyStart];
                    last = bodyEnd < 0 ? end - 1 : bodyEnd;
                }
            } else {
                headerEnd = end;
                last = end - 1;
            }
        }
        ArrayList<SyntaxModel.ValueExpression> positional = new ArrayList<>();
        ArrayList<SyntaxModel.MapEntry> options = new ArrayList<>();
        // A part is an option only when its top-level colon is exactly its second token, as in
        // name: "x"; a colon further in, as in a ternary, leaves the whole part positional. Empty
        // parts from a trailing comma are skipped.
        for (int[] range : split(first, headerEnd, GroovyLexer.COMMA)) {
            if (range[0] >= range[1])
                continue;
            int colon = topLevel(range[0], range[1], GroovyLexer.COLON);
            if (colon == range[0] + 1) {
                SyntaxModel.ValueExpression key = mapKey(range[0], colon);
                SyntaxModel.ValueExpression value = value(colon + 1, range[1], 0);
                options.add(new SyntaxModel.MapEntry(key, value, span(range[0], range[1])));
            } else {
                positional.add(value(range[0], range[1], 0));
            }
        }
        // name is set only when the first positional argument is a String literal. literal takes
        // that value's string span, which is null for the boolean, null and numeric literals
        // value() builds.
        String name = positional.isEmpty() ? null
                : positional.getFirst() instanceof SyntaxModel.LiteralValue l && l.value() instanceof String s ? s : null;
        SyntaxModel.StringLiteralSpan literal = positional.isEmpty() ? null
                : positional.getFirst() instanceof SyntaxModel.LiteralValue literalValue ? literalValue.literal() : null;
        // defaults and include carry no name: all their positional arguments become targets
        // instead.
        List<SyntaxModel.ValueExpression> targets = (kind == SyntaxModel.DeclarationKind.DEFAULTS
                || kind == SyntaxModel.DeclarationKind.INCLUDE) ? List.copyOf(positional) : List.of();
        if (kind == SyntaxModel.DeclarationKind.DEFAULTS || kind == SyntaxModel.DeclarationKind.INCLUDE) {
            name = null;
            literal = null;
        }
        // For task, a second positional argument is the operation, so task "a", B gives name "a"
        // and operation NameValue B.
        var operation = kind == SyntaxModel.DeclarationKind.TASK && positional.size() > 1 ? positional.get(1) : null;
        // last is an inclusive token index, so last + 1 is the exclusive end that span expects.
        TextSpan full = span(start, Math.min(end, last + 1));
        TextSpan body = bodyStart < 0 ? null : span(bodyStart, bodyEnd < 0 ? end : bodyEnd + 1);
        // The header runs from the keyword to the body's opening brace, or over the whole
        // declaration when there is no body.
        TextSpan header = new TextSpan(full.startUtf16(), body == null ? full.endUtf16() : body.startUtf16());
        ArrayList<SyntaxModel.FieldAssignment> fields = new ArrayList<>();
        ArrayList<SyntaxModel.LocalVariable> locals = new ArrayList<>();
        ArrayList<SyntaxModel.CallValue> refs = new ArrayList<>();
        ArrayList<SyntaxModel.InnerInvocation> inner = new ArrayList<>();
        // Only the inside of the braces is read; field assignments are collected only for task,
        // while def locals are recorded for every kind.
        if (bodyStart >= 0)
            readBody(bodyStart + 1, bodyEnd < 0 ? end : bodyEnd,
                    kind == SyntaxModel.DeclarationKind.TASK, fields, locals, refs);
        // Detects "def name = keyword": the binding is the token two places back, and the outer
        // span then starts at def.
        String binding = start >= 3 && tokens.get(start - 1).type() == GroovyLexer.ASSIGN
                && tokens.get(start - 3).text().equals("def") ? tokens.get(start - 2).text() : null;
        var declaration = new SyntaxModel.Declaration(kind, name, literal, binding,
                binding == null ? null : tokens.get(start - 2).span(), operation, options, targets,
                binding == null ? full : span(start - 3, Math.min(end, last + 1)), full, header, body,
                fields, locals, inner, refs, List.of(), SyntaxModel.Coverage.partial(), true);
        // max(start, last) guarantees the caller's loop moves past the keyword even when the
        // header is empty, as when the keyword is the last token.
        return new Recovered(declaration, Math.max(start, last));
    }

    private void readBody(int start, int end, boolean configuration,
                          List<SyntaxModel.FieldAssignment> fields,
                          List<SyntaxModel.LocalVariable> locals,
                          List<SyntaxModel.CallValue> refs) {
        // Names declared with def earlier in this body; a later "x = ..." on such a name is not
        // taken as a field.
        HashSet<String> localNames = new HashSet<>();
        int i = start;
        while (i < end) {
            cancellation.check();
            // Each pass handles one logical line or semicolon-separated statement; lineEnd returns
            // i itself when token i is a semicolon, so stop is forced forward to keep the loop
            // moving.
            int stop = lineEnd(i, end);
            if (stop <= i)
                stop = i + 1;
            // A def line records the next token as the local's name and the whole line as its
            // span, whatever follows.
            if (tokens.get(i).text().equals("def") && i + 1 < stop) {
                locals.add(new SyntaxModel.LocalVariable(tokens.get(i + 1).text(), span(i, stop)));
                localNames.add(tokens.get(i + 1).text());
            } else if (configuration && i + 1 < stop && identifier(tokens.get(i))
                    && tokens.get(i + 1).type() == GroovyLexer.ASSIGN
                    && !localNames.contains(tokens.get(i).text())) {
                // The value runs from after "=" to the end of the statement, so "a = b; c = d"
                // yields two fields.
                SyntaxModel.ValueExpression value = value(i + 2, stop, 0);
                fields.add(new SyntaxModel.FieldAssignment(tokens.get(i).text(), tokens.get(i).span(), value, span(i, stop)));
                collectReferences(value, refs);
            }
            i = stop;
            if (i < end && tokens.get(i).type() == GroovyLexer.SEMI)
                i++;
        }
    }

    /**
     * Gathers every CallValue reachable through call arguments, property receivers, list items and
     * map values, parents before their arguments; map keys are not visited.
     */
    private static void collectReferences(SyntaxModel.ValueExpression value, List<SyntaxModel.CallValue> out) {
        if (value instanceof SyntaxModel.CallValue c) {
            out.add(c);
            c.arguments().forEach(v -> collectReferences(v, out));
        }
        if (value instanceof SyntaxModel.PropertyValue p)
            collectReferences(p.receiver(), out);
        if (value instanceof SyntaxModel.ListValue l)
            l.items().forEach(v -> collectReferences(v, out));
        if (value instanceof SyntaxModel.MapValue m)
            m.entries().forEach(e -> collectReferences(e.value(), out));
    }

    private SyntaxModel.ValueExpression value(int start, int end, int depth) {
        // An empty range yields a zero-width INCOMPLETE_EXPRESSION at the start token, or at the
        // end of the text when the range lies past the last token, as for "a =" at the end of the
        // file.
        if (start >= end)
            return new SyntaxModel.OpaqueExpression(
                    start < tokens.size() ? new TextSpan(tokens.get(start).span().startUtf16(), tokens.get(start).span().startUtf16())
                            : new TextSpan(source.text().length(), source.text().length()),
                    "INCOMPLETE_EXPRESSION");
        TextSpan span = span(start, end);
        // Nested lists, maps and call arguments each raise depth by one, so recursion stops past
        // 128 levels.
        if (depth > 128)
            return new SyntaxModel.OpaqueExpression(span, "EXPRESSION_LIMIT");
        TokenIndex.LexToken token = tokens.get(start);
        if (end == start + 1) {
            // A single token maps straight to a literal or name. A GString skips this branch and
            // ends as RECOVERY_EXPRESSION below, and a string the decoder rejects becomes
            // INCOMPLETE_STRING.
            if (token.channel() == TokenIndex.Channel.STRING && !token.kind().equals("GString")) {
                try {
                    var decoded = LiteralDecoder.decode(source, span);
                    return new SyntaxModel.LiteralValue(decoded.value(), span, decoded.span());
                } catch (IllegalArgumentException e) {
                    return new SyntaxModel.OpaqueExpression(span, "INCOMPLETE_STRING");
                }
            }
            if (token.type() == GroovyLexer.BooleanLiteral)
                return new SyntaxModel.LiteralValue(Boolean.valueOf(token.text()), span, null);
            if (token.type() == GroovyLexer.NullLiteral)
                return new SyntaxModel.LiteralValue(null, span, null);
            if (token.type() == GroovyLexer.IntegerLiteral) {
                try {
                    return new SyntaxModel.LiteralValue(integer(token.text()), span, null);
                } catch (NumberFormatException e) {
                    return new SyntaxModel.OpaqueExpression(span, "NUMERIC_LITERAL");
                }
            }
            // The text loses underscores and one type suffix before parsing, so 1_000.5d becomes
            // 1000.5; unparsable text becomes NUMERIC_LITERAL.
            if (token.type() == GroovyLexer.FloatingPointLiteral) {
                try {
                    return new SyntaxModel.LiteralValue(
                            new BigDecimal(token.text().replace("_", "").replaceFirst("[gGdDfF]$", "")),
                            span, null);
                } catch (NumberFormatException e) {
                    return new SyntaxModel.OpaqueExpression(span, "NUMERIC_LITERAL");
                }
            }
            if (identifier(token))
                return new SyntaxModel.NameValue(token.text(), span);
        }
        // A bracket group counts only when its mate closes exactly at the end of the range. It is
        // a map when it starts with ":", as in [:], or when any element has a top-level colon.
        if (token.type() == GroovyLexer.LBRACK && mate[start] == end - 1) {
            List<int[]> ranges = split(start + 1, end - 1, GroovyLexer.COMMA);
            boolean map = (start + 1 < end - 1 && tokens.get(start + 1).type() == GroovyLexer.COLON)
                    || ranges.stream().anyMatch(part -> topLevel(part[0], part[1], GroovyLexer.COLON) >= 0);
            if (map) {
                ArrayList<SyntaxModel.MapEntry> entries = new ArrayList<>();
                for (int[] r : ranges) {
                    int colon = topLevel(r[0], r[1], GroovyLexer.COLON);
                    // Skips the lone ":" element of an empty map literal and the empty part after a
                    // trailing comma.
                    if (r[0] == r[1] || colon == r[0] && r[1] == r[0] + 1)
                        continue;
                    // One element without a colon makes the whole literal PARTIAL_MAP rather than
                    // a map with a gap.
                    if (colon < 0)
                        return new SyntaxModel.OpaqueExpression(span, "PARTIAL_MAP");
                    entries.add(new SyntaxModel.MapEntry(mapKey(r[0], colon), value(colon + 1, r[1], depth + 1), span(r[0], r[1])));
                }
                return new SyntaxModel.MapValue(entries, span);
            }
            // Empty elements, such as the one after a trailing comma, are dropped from lists.
            return new SyntaxModel.ListValue(ranges.stream().filter(r -> r[0] < r[1])
                    .map(r -> value(r[0], r[1], depth + 1)).toList(), span);
        }
        int open = start + 1;
        String receiver = null;
        String name = token.text();
        // ctx.name(...) is read as a call with receiver ctx; it needs at least four tokens: ctx,
        // the dot, the name and the parenthesis.
        if (start + 3 < end && tokens.get(start + 1).type() == GroovyLexer.DOT && token.text().equals("ctx")) {
            receiver = "ctx";
            name = tokens.get(start + 2).text();
            open = start + 3;
        }
        SyntaxModel.ValueExpression base = null;
        int next = start + 1;
        // A helper call needs its parenthesis matched inside the range. Any other call, or a
        // helper with a missing ")", leaves the tokens after the name unconsumed and so ends as
        // opaque.
        if (HELPERS.contains(name) && open < end && tokens.get(open).type() == GroovyLexer.LPAREN
                && mate[open] >= 0 && mate[open] < end) {
            int close = mate[open];
            List<SyntaxModel.ValueExpression> args = split(open + 1, close, GroovyLexer.COMMA).stream()
                    .filter(r -> r[0] < r[1]).map(r -> value(r[0], r[1], depth + 1)).toList();
            base = new SyntaxModel.CallValue(name, receiver, args, span(start, close + 1));
            next = close + 1;
        } else if (identifier(token)) {
            base = new SyntaxModel.NameValue(token.text(), token.span());
        }
        if (base != null) {
            // Each trailing ".identifier" wraps the base in a PropertyValue, so
            // parameter("db").url becomes property url on the call to parameter.
            while (next + 1 < end && tokens.get(next).type() == GroovyLexer.DOT
                    && identifier(tokens.get(next + 1))) {
                base = new SyntaxModel.PropertyValue(base, tokens.get(next + 1).text(),
                        tokens.get(next + 1).span(), span(start, next + 2));
                next += 2;
            }
            // The chain is returned only when it covers the whole range; anything left over, such
            // as an operator, makes the expression opaque.
            if (next == end)
                return base;
        }
        return new SyntaxModel.OpaqueExpression(span, "RECOVERY_EXPRESSION");
    }

    private SyntaxModel.ValueExpression mapKey(int start, int end) {
        // A single bare identifier key is a string, so [user: x] gets the key "user"; any other
        // key is parsed as a value.
        return end == start + 1 && identifier(tokens.get(start))
                ? new SyntaxModel.LiteralValue(tokens.get(start).text(), tokens.get(start).span(), null)
                : value(start, end, 0);
    }

    /**
     * Always returns at least one part: an empty range gives one empty part and a trailing
     * separator gives an empty last part, which callers filter out. Matched groups are jumped
     * over, so "a , ( b , c ) , d" splits into three parts.
     */
    private List<int[]> split(int start, int end, int separator) {
        ArrayList<int[]> parts = new ArrayList<>();
        int from = start;
        for (int i = start; i < end; i++) {
            if (tokens.get(i).type() == separator) {
                parts.add(new int[] {from, i});
                from = i + 1;
            } else if (open(tokens.get(i).type()) && mate[i] >= i && mate[i] < end) {
                i = mate[i];
            }
        }
        parts.add(new int[] {from, end});
        return parts;
    }

    /**
     * Returns the index of the first token of the given type outside nested groups in [start,
     * end), or -1 if there is none.
     */
    private int topLevel(int start, int end, int type) {
        for (int i = start; i < end; i++) {
            if (tokens.get(i).type() == type)
                return i;
            if (open(tokens.get(i).type()) && mate[i] >= i && mate[i] < end)
                i = mate[i];
        }
        return -1;
    }

    /**
     * Returns the index of the first semicolon or of the first token that starts on a new
     * line, jumping over matched groups so multi-line brackets stay on one logical line; returns
     * end if neither is found.
     */
    private int lineEnd(int start, int end) {
        for (int i = start; i < end; i++) {
            if (tokens.get(i).type() == GroovyLexer.SEMI)
                return i;
            if (i > start) {
                String gap = source.text().substring(tokens.get(i - 1).span().endUtf16(),
                        tokens.get(i).span().startUtf16());
                if (gap.indexOf('\n') >= 0 || gap.indexOf('\r') >= 0)
                    return i;
            }
            // After the jump, the next gap checked lies between the closing bracket and the
            // following token, so line breaks inside the group are never seen.
            if (open(tokens.get(i).type()) && mate[i] >= i && mate[i] < end)
                i = mate[i];
        }
        return end;
    }

    /**
     * Maps a half-open token range to text offsets, from the first token's start to the last
     * token's end. An empty range is zero width at the start token, and a start past the last
     * token is zero width at the end of the text.
     */
    private TextSpan span(int start, int end) {
        if (start >= tokens.size())
            return new TextSpan(source.text().length(), source.text().length());
        return new TextSpan(tokens.get(start).span().startUtf16(),
                end > start ? tokens.get(end - 1).span().endUtf16() : tokens.get(start).span().startUtf16());
    }

    private static boolean identifier(TokenIndex.LexToken token) {
        return token.type() == GroovyLexer.Identifier || token.type() == GroovyLexer.CapitalizedIdentifier;
    }

    private static boolean open(int t) {
        return t == GroovyLexer.LPAREN || t == GroovyLexer.LBRACK || t == GroovyLexer.LBRACE;
    }

    private static boolean close(int t) {
        return t == GroovyLexer.RPAREN || t == GroovyLexer.RBRACK || t == GroovyLexer.RBRACE;
    }

    /**
     * Used by the constructor so that an opener pairs only with a closer of its own kind, never
     * "(" with "]".
     */
    private static boolean pair(int a, int b) {
        return a == GroovyLexer.LPAREN && b == GroovyLexer.RPAREN || a == GroovyLexer.LBRACK && b == GroovyLexer.RBRACK
                || a == GroovyLexer.LBRACE && b == GroovyLexer.RBRACE;
    }

    private static BigInteger integer(String text) {
        // Strips underscores and one type suffix, then picks the radix from the prefix: 0x1F gives
        // 31, 0b101 gives 5 and 017 gives 15, while a lone 0 stays decimal. Digits invalid for the
        // radix, as in 09, throw NumberFormatException, which value() turns into NUMERIC_LITERAL.
        String n = text.replace("_", "").replaceFirst("[lLiIgG]$", "");
        int radix = 10;
        if (n.startsWith("0x") || n.startsWith("0X")) {
            radix = 16;
            n = n.substring(2);
        } else if (n.startsWith("0b") || n.startsWith("0B")) {
            radix = 2;
            n = n.substring(2);
        } else if (n.length() > 1 && n.startsWith("0")) {
            radix = 8;
            n = n.substring(1);
        }
        return new BigInteger(n, radix);
    }
}
