package ch.so.agi.gretl.syntax;

import java.util.HexFormat;

/// Names under which script texts are handed to the Groovy parser.
public final class ScriptSourceNames {
    private ScriptSourceNames() {}

    /// A deterministic file name for a document that Groovy never resolves to a file: no directory,
    /// a `Script_` prefix and the document's base name made into a Java identifier, so the script
    /// class name is valid, plus a hash of the whole identifier, so equal base names in different
    /// directories stay apart. `file:///p/job.groovy` gives `Script_job_` + 8 hex digits + `.groovy`.
    public static String virtualGroovyName(String documentId) {
        // With no '/' in the id, lastIndexOf gives -1, so the whole id becomes the base name.
        String base = documentId.substring(documentId.lastIndexOf('/') + 1);
        if (base.endsWith(".groovy")) base = base.substring(0, base.length() - ".groovy".length());
        var name = new StringBuilder("Script_");
        base.codePoints().forEach(c -> name.appendCodePoint(Character.isJavaIdentifierPart(c) ? c : '_'));
        // toHexDigits of an int always gives exactly 8 lowercase hex digits, negative hash codes
        // included, so only the base part varies in length.
        return name.append('_').append(HexFormat.of().toHexDigits(documentId.hashCode())).append(".groovy").toString();
    }
}
