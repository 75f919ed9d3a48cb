package edu.unc.genomics.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import edu.unc.genomics.SAMEntry;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

/**
 * Stand-in for the outside genomics library's SAM/BAM reader, which is not served: hands on to
 * htsjdk. query returns the mapped reads overlapping a region, for a SAM or BAM file, with or
 * without an index; a chromosome is found under its name or with "chr" in front.
 */
public class BAMFileReader {

	private final Path path;
	private SamReader reader;

	public BAMFileReader(Path path) {
		this.path = path;
		reader = open();
	}

	private SamReader open() {
		return SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(path.toFile());
	}

	public Iterator<SAMEntry> query(String chr, int start, int end) {
		List<SAMEntry> entries = new ArrayList<SAMEntry>();
		String contig = reader.getFileHeader().getSequence(chr) == null ? "chr" + chr : chr;
		if (!reader.hasIndex()) {
			// a file without an index is read from its start for each query
			try {
				reader.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			reader = open();
		}
		SAMRecordIterator records = reader.hasIndex() ? reader.query(contig, start, end, false) : reader.iterator();
		try {
			while (records.hasNext()) {
				SAMRecord r = records.next();
				if (!r.getReadUnmappedFlag() && contig.equals(r.getReferenceName()) && r.getAlignmentStart() <= end && r.getAlignmentEnd() >= start)
					entries.add(new SAMEntry(r));
			}
		} finally {
			records.close();
		}
		return entries.iterator();
	}

	public void close() throws IOException {
		reader.close();
	}
}
