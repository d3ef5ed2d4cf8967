/*
 * Chunk files are named base.NNN_MMM, with a three-digit chunk number and count. Joining needs
 * every chunk, works from any chunk's name, writes the chunks in number order to the base file and
 * returns that path.
 */
package components.base.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSplitterTest {
	@Test
	void chunksJoinInOrderOnlyWhenAllAreThere(@TempDir Path tmp) throws Exception {
		String base = tmp.resolve("data.scd").toString();
		// Written out of order, with chunk 2 missing.
		Files.writeString(Path.of(base + ".003_003"), "C");
		Files.writeString(Path.of(base + ".001_003"), "A");
		assertFalse(FileSplitter.canJoinFile(base + ".001_003"));
		assertThrows(IOException.class, () -> FileSplitter.joinChunks(base + ".003_003"));
		Files.writeString(Path.of(base + ".002_003"), "B");
		assertTrue(FileSplitter.canJoinFile(base + ".003_003"));
		assertEquals(base, FileSplitter.joinChunks(base + ".002_003"));
		// Chunks written as 3, 1, 2 are joined as A, B, C.
		assertEquals("ABC", Files.readString(Path.of(base)));
		FileSplitter.deleteAllChunks(base + ".001_003");
		assertFalse(Files.exists(Path.of(base + ".002_003")));
		// No suffix, unpadded numbers, a zero count and null are all refused.
		for (String bad : new String[] { base, base + ".1_3", base + ".001_000", null }) {
			assertFalse(FileSplitter.canJoinFile(bad), bad);
		}
		assertThrows(IOException.class, () -> FileSplitter.joinChunks(base + ".01_03"));
	}
}
