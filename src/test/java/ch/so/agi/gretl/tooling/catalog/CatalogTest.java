/*
 * Checks loading of the bundled operation catalog: its state before loading, the generation
 * counter, pinning by catalog identity, and strict decoding that reports schema and digest
 * problems by code. load decodes a JSON text in a fresh repository each time, so cases do not
 * share generations or earlier catalogs.
 */
package ch.so.agi.gretl.tooling.catalog;

import ch.so.agi.gretl.tooling.TestProject;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CatalogTest {
    static String bundled() throws Exception {
        return new String(TestProject.bundledCatalog(), StandardCharsets.UTF_8);
    }

    static CatalogRepository.CatalogSnapshot load(String json, String identity) {
        return new CatalogRepository().loadBundled(json.getBytes(StandardCharsets.UTF_8), identity);
    }

    @Test
    void bundledCatalogLoadsAndIsPinnedByItsIdentity() throws Exception {
        var repository = new CatalogRepository();
        // Before any load the repository reports UNAVAILABLE.
        assertEquals(CatalogJsonCodec.State.UNAVAILABLE, repository.snapshot().result().state());
        var loaded = repository.loadBundled(TestProject.bundledCatalog(), null);
        assertEquals(1, loaded.generation());
        assertEquals(CatalogJsonCodec.State.AVAILABLE, loaded.result().state(), loaded.result().problems()::toString);
        var catalog = loaded.result().catalog().orElseThrow();
        // The operations come back in catalog order.
        assertEquals(List.of("DuckDbSqlExecutor", "Db2Db"),
                catalog.operations().stream().map(OperationCatalog.OperationDescriptor::symbol).toList());
        // Pinning the catalog's own identity loads it; any other identity is refused and the failed
        // load still replaces the catalog under a new generation.
        assertEquals(CatalogJsonCodec.State.AVAILABLE,
                repository.loadBundled(TestProject.bundledCatalog(), catalog.catalogId()).result().state());
        var wrong = repository.loadBundled(TestProject.bundledCatalog(), "0".repeat(64));
        assertEquals(CatalogJsonCodec.State.INCOMPATIBLE, wrong.result().state());
        assertEquals(List.of("CATALOG_IDENTITY"), wrong.result().problems());
        // Every load, failed or not, advances the generation. The unpinned load, the correctly
        // pinned one and the refused one make three.
        assertEquals(3, wrong.generation());
        // The refused load leaves no catalog in place.
        assertTrue(repository.snapshot().result().catalog().isEmpty());
    }

    @Test
    void strictDecodingRefusesWhatTheCanonicalFormWouldNotCarry() throws Exception {
        var json = bundled();
        // Every edit below must hit the bundled text, or the case would test nothing.
        var missingNullable = json.replaceFirst("\"defaultValue\": null,", "");
        var quotedBoolean = json.replaceFirst("\"required\": true", "\"required\": \"true\"");
        var edited = json.replaceFirst("Executes SQL files", "Runs SQL files");
        for (var changed : List.of(missingNullable, quotedBoolean, edited)) {
            assertNotEquals(json, changed);
        }
        assertEquals(List.of("CATALOG_SCHEMA"), load(missingNullable, null).result().problems());
        assertEquals(List.of("CATALOG_SCHEMA"), load(quotedBoolean, null).result().problems());
        var unsigned = load(edited, null).result();
        assertEquals(CatalogJsonCodec.State.INCOMPATIBLE, unsigned.state());
        assertEquals(List.of("CATALOG_DIGEST"), unsigned.problems());
        // Re-digesting the edited content makes it a valid catalog again.
        var codec = new CatalogJsonCodec();
        // Jackson decodes the edited text without the repository's checks. The catalog is then
        // re-digested by identify and written in canonical form, which passes both the schema and
        // the digest checks.
        var decoded = new com.fasterxml.jackson.databind.ObjectMapper().readValue(edited, OperationCatalog.class);
        var resigned = new String(codec.encodeCanonical(codec.identify(decoded)), StandardCharsets.UTF_8);
        assertEquals(CatalogJsonCodec.State.AVAILABLE, load(resigned, null).result().state());
    }
}
