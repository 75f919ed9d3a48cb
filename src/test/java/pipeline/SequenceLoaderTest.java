/*
 * Checks that SequenceLoader reads a reference and reads, from files or from a directory, and
 * reports success, counts and names. Also checks that a Sorter given a list it cannot sort still
 * finishes. Each worker runs on its own thread and releases a Synchronizable that the test blocks
 * on with acquire, so results are read only after the worker has let go.
 */
package pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import normetra.BisulfiteAlignment;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.SymbolList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SequenceLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// Creates missing parent folders so that names such as reads/a.fa work.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private SequenceLoader load(File reference, File reads) throws Exception {
		Synchronizable caller = new Synchronizable();
		SequenceLoader loader = new SequenceLoader(reference.getPath(), reads.getPath(), caller, "AUTO", 20);
		loader.setMinLength(1);
		loader.setMaxLength(100);
		new Thread(loader).start();
		// Blocks until the loader releases the caller; the failure tests show this also happens
		// when loading fails.
		caller.acquire();
		return loader;
	}

	@Test
	public void loadsReadsOfADirectoryAndShortFastqReads() throws Exception {
		File ref = write("ref.fa", ">ref\nACGTACGTAC\n");
		write("reads/a.fa", ">a1\nACGT\n>a2\nACGTAC\n");
		write("reads/b.fa", ">b1\nACGTACGT\n>b2\nACGTACGTACGTAC\n");
		SequenceLoader loader = load(ref, new File(tmp.getRoot(), "reads"));
		assertTrue(loader.isSuccessful());
		assertEquals(4, loader.getNumberOfReadReads());
		// Reads of lengths 4, 6, 8 and 14 from the two files give (4 + 6 + 8 + 14) / 4 = 8.
		assertEquals(8.0, loader.getMeanReadLength(), 1e-9);

		loader = load(ref, write("short.fq", "@s1\nACGTAC\n+\nIIIIII\n@s2\nACGTAC\n+\nII#III\n"));
		assertTrue(loader.isSuccessful());
		// Read s2 has a '#' in its quality string and is the one left out, so only s1 is kept.
		assertEquals(1, loader.getBisSequences().size());
		assertEquals("s1", loader.getBisSequenceNames()[0]);
	}

	@Test
	public void aMissingReferenceOrReadFileFails() throws Exception {
		File ref = write("ref.fa", ">ref\nACGTACGTAC\n"), reads = write("reads.fa", ">r\nACGT\n");
		assertFalse(load(new File(tmp.getRoot(), "none.fa"), reads).isSuccessful());
		assertFalse(load(ref, new File(tmp.getRoot(), "none.fa")).isSuccessful());
	}

	/**
	 * The timeout fails the test instead of letting it hang if acquire is never released.
	 */
	@Test(timeout = 20000)
	public void aSorterWhoseGetterFailsStillReleasesItsCaller() throws Exception {
		Map<String, SymbolList> rows = new LinkedHashMap<String, SymbolList>();
		rows.put("reference", DNATools.createDNA("ACGT"));
		rows.put("r", DNATools.createDNA("ATGT"));
		List<BisulfiteAlignment> list = new ArrayList<BisulfiteAlignment>();
		list.add(new BisulfiteAlignment(rows, "reference"));
		Synchronizable caller = new Synchronizable();
		// no context is set, so the getter that needs one throws
		Sorter sorter = new Sorter(list, Sorter.MISSING, 1, caller);
		new Thread(sorter).start();
		caller.acquire();
		// The single alignment is still returned after the getter failed.
		assertEquals(1, sorter.getSortedList().size());
	}
}
