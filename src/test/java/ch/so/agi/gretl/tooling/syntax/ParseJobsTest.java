/*
 * Exercises GretlDocumentParser and LiteralDecoder on in-memory Groovy job text, and checks
 * include problems through a TestProject on disk. Each parse wraps the text in a SourceText under
 * one fixed file URI. The helpers then slice the original Java string with the returned spans,
 * which works because every span here is in UTF-16 units. The astral emoji in the sample text
 * shifts everything after it by one more unit than a code-point count would, so an offset taken
 * from code points would land on the wrong character. Recovery is checked on the same job twice,
 * once with a stray bracket and once with an unterminated string.
 */
package ch.so.agi.gretl.tooling.syntax;

import ch.so.agi.gretl.tooling.TestProject;
import ch.so.agi.gretl.tooling.semantic.SemanticModel;
import ch.so.agi.gretl.tooling.source.SourceText;
import ch.so.agi.gretl.tooling.source.TextSpan;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import static ch.so.agi.gretl.tooling.syntax.SyntaxModel.Completeness.COMPLETE;
import static ch.so.agi.gretl.tooling.syntax.SyntaxModel.Completeness.PARTIAL;
import static org.junit.jupiter.api.Assertions.*;

class ParseJobsTest {
    static final String JOB = """
            apply from: 'common.groovy'
            parameter('place', type: 'text')
            task('load', DuckDbSqlExecutor) {
                sqlParameters = [place: 'Zürich 😀']
                sqlFiles = [file('load.sql')]
            }
            cleanup('tidy') {
                println 'done'
            }
            """;
    static final String CLEANUP = "cleanup('tidy') {\n    println 'done'\n}";

    /**
     * A new parser is built for every call, and the URI and the other SourceText arguments are the
     * same in every test here.
     */
    static SyntaxModel.ParsedDocument parse(String text) {
        return new GretlDocumentParser().parse(new SourceText(URI.create("file:///p/job.groovy"), text, 1, "BUFFER", true));
    }

    /**
     * Meaningful only for spans from the same text that was parsed, since startUtf16 and endUtf16
     * index straight into that Java string.
     */
    static String at(String text, TextSpan span) {
        return text.substring(span.startUtf16(), span.endUtf16());
    }

    /**
     * Joins kind and name so that one list comparison checks both, together with their order.
     */
    static List<String> names(SyntaxModel.ParsedDocument doc) {
        return doc.declarations().stream().map(d -> d.kind() + " " + d.name()).toList();
    }

    @Test
    void jobScriptParsesToDeclarationsIncludeAndUtf16Spans() {
        var doc = parse(JOB);
        assertEquals(SyntaxModel.DocumentKind.JOB, doc.kind());
        assertEquals(List.of(), doc.problems());
        assertEquals(List.of("PARAMETER place", "TASK load", "CLEANUP tidy"), names(doc));
        // With no problems, no declaration is marked recovered; in the broken cases below, every
        // one is.
        assertTrue(doc.declarations().stream().noneMatch(SyntaxModel.Declaration::recovered));
        var task = doc.declarations().get(1);
        // The first field is sqlParameters; its value is a MapValue, and the value of its first
        // entry is the literal for place.
        var place = (SyntaxModel.LiteralValue) ((SyntaxModel.MapValue) task.fields().getFirst().value()).entries().getFirst().value();
        assertEquals("Zürich 😀", place.value());
        // The literal's span includes its quotes, while value() holds only the decoded content.
        assertEquals("'Zürich 😀'", at(JOB, place.span()));
        // Everything after the astral character is still addressed in UTF-16 units.
        var files = task.fields().get(1);
        assertEquals("sqlFiles", at(JOB, files.nameSpan()));
        // nameSpan covers only the field name; span runs from the name through the closing bracket
        // and stops before the newline.
        assertEquals("sqlFiles = [file('load.sql')]", at(JOB, files.span()));
        var cleanup = doc.declarations().get(2);
        assertEquals(CLEANUP, at(JOB, cleanup.span()));
        // token keeps the quotes and content drops them, so content is one unit narrower on each
        // side.
        assertEquals("'tidy'", at(JOB, cleanup.nameLiteral().token()));
        assertEquals("tidy", at(JOB, cleanup.nameLiteral().content()));
        var directive = doc.includes().directives().getFirst();
        assertEquals("common.groovy", directive.from());
        // start is the offset of the statement, here 0, while literalStart and literalEnd bracket
        // the quoted path with its quotes.
        assertEquals(0, directive.start());
        assertEquals("'common.groovy'", JOB.substring(directive.literalStart(), directive.literalEnd()));
        // The whole apply statement, 5 + 1 + 5 + 1 + 15 = 27 units from offset 0, is kept as one
        // opaque statement coded UNRESOLVED_INCLUDE, and the syntax coverage still counts as
        // COMPLETE.
        assertEquals(List.of(new SyntaxModel.OpaqueStatement(new TextSpan(0, 27), "UNRESOLVED_INCLUDE", true)), doc.opaque());
        assertEquals(COMPLETE, doc.coverage().syntax());
        // An array initializer has no size expressions; the nesting check walks past them.
        assertEquals(List.of(), parse("def sizes = new int[]{1, 2}\n").problems());
    }

    @Test
    void syntaxErrorsArePlacedAndDeclarationsRecovered() {
        // A parser error: the stray bracket after the astral character, found through code-point columns.
        var broken = JOB.replace("'Zürich 😀']", "'Zürich 😀' ]]");
        var doc = parse(broken);
        // indexOf finds the first of the two brackets, so adding 1 points at the stray second one,
        // and the problem span covers just that unit.
        int stray = broken.indexOf("]]") + 1;
        assertEquals(List.of(new SyntaxModel.SyntaxProblem("SYNTAX_ERROR", new TextSpan(stray, stray + 1),
                "Incomplete or invalid Groovy syntax")), doc.problems());
        assertEquals(List.of("PARAMETER place", "TASK load", "CLEANUP tidy"), names(doc));
        // After a syntax error, every declaration is flagged recovered, including the parameter
        // that comes before the error.
        assertTrue(doc.declarations().stream().allMatch(SyntaxModel.Declaration::recovered));
        assertEquals(CLEANUP, at(broken, doc.declarations().get(2).span()));
        assertEquals(PARTIAL, doc.coverage().syntax());
        // A lexer error: an unterminated string; lexer and parser report it once.
        var open = JOB.replace("println 'done'", "println 'Zürich 😀', 'done").replace("😀']", "😀',]");
        doc = parse(open);
        // The single problem sits on the opening quote of 'done and is one unit wide.
        int quote = open.indexOf("'done");
        assertEquals(List.of("SYNTAX_ERROR"), doc.problems().stream().map(SyntaxModel.SyntaxProblem::code).toList());
        assertEquals(new TextSpan(quote, quote + 1), doc.problems().getFirst().span());
        assertEquals(List.of("PARAMETER place", "TASK load", "CLEANUP tidy"), names(doc));
        assertEquals(PARTIAL, doc.coverage().syntax());
        // The recovered map keeps its entry after a trailing comma.
        var recovered = (SyntaxModel.MapValue) doc.declarations().get(1).fields().getFirst().value();
        assertEquals(List.of("place"), recovered.entries().stream().map(e -> ((SyntaxModel.LiteralValue) e.key()).value()).toList());
    }

    /**
     * Places the literal after "x = " so that it starts at offset 4, then decodes exactly the span
     * from 4 to 4 plus its length; the trailing newline lies outside it.
     */
    static LiteralDecoder.Decoded decode(String literal) {
        var source = new SourceText(URI.create("file:///p/job.groovy"), "x = " + literal + "\n", 1, "BUFFER", true);
        return LiteralDecoder.decode(source, new TextSpan(4, 4 + literal.length()));
    }

    @Test
    void literalsDecodeAsGroovyReadsThem() {
        // Read as Groovy, the literal holds tab, unicode, octal, dollar and backslash escapes; the
        // final \\n is an escaped backslash followed by a plain n.
        var single = decode("'a\\tb\\u0041\\101\\$\\\\n'");
        assertEquals("a\tbAA$\\n", single.value());
        assertEquals(SyntaxModel.QuoteKind.SINGLE, single.span().quotes());
        // Each decoded unit maps to the source offset of its escape, plus the content end.
        assertEquals(List.of(5, 6, 8, 9, 15, 19, 21, 23, 24), single.span().decodedToSource());
        var astral = decode("'😀\\n'");
        // The emoji's two surrogate units map to 5 and 6, the newline maps to its escape at 7, and
        // the closing quote at 9 ends the content.
        assertEquals(List.of(5, 6, 7, 9), astral.span().decodedToSource());
        assertEquals("x\ny\"", decode("\"x\\ny\\\"\"").value());
        // A backslash before a line break drops both characters, which gives xy.
        var continued = decode("\"x\\\ny\"");
        assertEquals("xy", continued.value());
        assertEquals(SyntaxModel.QuoteKind.DOUBLE, continued.span().quotes());
        // The CRLF inside the triple quotes becomes one newline, the \n escape adds a second, and
        // the trailing backslash-newline vanishes.
        var tripleSingle = decode("'''l1\r\nl2\\n\\\n'''");
        assertEquals("l1\nl2\n", tripleSingle.value());
        assertEquals(SyntaxModel.QuoteKind.TRIPLE_SINGLE, tripleSingle.span().quotes());
        // The content starts after the three opening quotes at 4 to 6 and ends at 17, just before
        // the closing quotes.
        assertEquals(new TextSpan(7, 17), tripleSingle.span().content());
        var tripleDouble = decode("\"\"\"q\"\\\\\"\"\"");
        assertEquals("q\"\\", tripleDouble.value());
        assertEquals(SyntaxModel.QuoteKind.TRIPLE_DOUBLE, tripleDouble.span().quotes());
        // In a slashy string \/ and the unicode escape are decoded and backslash-newline is
        // dropped, but \d stays as written, backslash included.
        var slashy = decode("/a\\/b\\d\\u0041\\\nc/");
        assertEquals("a/b\\dAc", slashy.value());
        assertEquals(SyntaxModel.QuoteKind.SLASHY, slashy.span().quotes());
        var dollar = decode("$/a$/b$$c\\u0041\\/$");
        assertEquals("a/b$cA\\", dollar.value());
        assertEquals(SyntaxModel.QuoteKind.DOLLAR_SLASHY, dollar.span().quotes());
        assertEquals(List.of(6, 7, 9, 10, 12, 13, 19, 20), dollar.span().decodedToSource());
        // Interpolated strings and concatenations are not plain literals, so decoding throws with
        // the code as its message.
        assertEquals("STRING_LITERAL_INVALID", assertThrows(IllegalArgumentException.class,
                () -> decode("\"a${1}\"")).getMessage());
        assertEquals("STRING_LITERAL_INVALID", assertThrows(IllegalArgumentException.class,
                () -> decode("'a' + 'b'")).getMessage());
    }

    @Test
    void misplacedAndNonLiteralAppliesInAFragmentAreProjectProblems(@TempDir Path dir) {
        var fragment = "def f = 'x.groovy'\napply from: f\ntask('t') { apply from: 'y.groovy' }\napply from: ( 'gone.groovy' )\n";
        // The fragment holds a variable used as a path, an apply inside a task block, and a
        // parenthesized literal that names no existing file; broken.groovy leaves its parameter
        // call unclosed.
        try (var project = new TestProject(dir, "job.groovy", "apply from: 'frag.groovy'\napply from: 'broken.groovy'\n",
                "frag.groovy", fragment, "broken.groovy", "parameter('y', type: 'text', description: 'Y'\n")) {
            var analysis = project.analyze("job.groovy");
            var frag = project.uri("frag.groovy");
            // Keeps only the diagnostics anchored in the fragment, as code@span strings in the
            // order they are reported.
            var found = analysis.diagnostics().stream().filter(d -> frag.equals(d.anchor().documentId()))
                    .map(d -> d.code() + "@" + d.anchor().span()).toList();
            int literal = fragment.indexOf("'gone");
            // The first two have empty spans at the variable and at the start of the nested apply;
            // the parenthesized literal is still taken as a path, and its span covers only the
            // quoted text.
            assertEquals(List.of(
                    "APPLY_PATH_NOT_LITERAL@" + new TextSpan(fragment.indexOf("f\n"), fragment.indexOf("f\n")),
                    "APPLY_PLACEMENT@" + new TextSpan(fragment.indexOf("apply from: 'y"), fragment.indexOf("apply from: 'y")),
                    "APPLY_NOT_FOUND@" + new TextSpan(literal, literal + "'gone.groovy'".length())), found);
            // Each names the job's include site that applied the fragment.
            var placement = analysis.diagnostics().stream().filter(d -> d.code().equals("APPLY_PLACEMENT")).findFirst().orElseThrow();
            // Offset 0 is where the job's first apply, the one that includes frag.groovy, begins.
            assertEquals(List.of(new SemanticModel.Anchor(project.uri("job.groovy"), new TextSpan(0, 0))), placement.related());
            assertTrue(TestProject.codes(analysis).contains("PARTIAL_ANALYSIS"));
            // A fragment's syntax error is reported once, with the include chain.
            var broken = analysis.diagnostics().stream()
                    .filter(d -> project.uri("broken.groovy").equals(d.anchor().documentId())).toList();
            assertEquals(List.of("SYNTAX_ERROR"), broken.stream().map(SemanticModel.Diagnostic::code).toList());
            // The job's second apply starts at 26, after the 25-unit first statement and its
            // newline.
            assertEquals(List.of(new SemanticModel.Anchor(project.uri("job.groovy"), new TextSpan(26, 26))),
                    broken.getFirst().related());
        }
    }
}
