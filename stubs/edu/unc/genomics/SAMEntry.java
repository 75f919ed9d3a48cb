package edu.unc.genomics;

import htsjdk.samtools.SAMRecord;

/**
 * Stand-in for the outside genomics library's SAM entry, which is not served: a read of a
 * SAM/BAM file, handed on to htsjdk's SAMRecord.
 */
public class SAMEntry {

	private final SAMRecord record;

	public SAMEntry(SAMRecord record) {
		this.record = record;
	}

	public String getId() {
		return record.getReadName();
	}

	public String getSequence() {
		return record.getReadString();
	}

	public String getQualities() {
		return record.getBaseQualityString();
	}
}
