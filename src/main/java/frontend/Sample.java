/*
 * A named sample whose read sets are kept in a list and bound to XML through JAXB; subclasses
 * supply the sample type.
 */
package frontend;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;

/**
 * A sample of a project with its read sets, one for each reference.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class Sample {

	/**
	 * With access type NONE only annotated fields are bound: the name as an attribute and each
	 * read set as a readSet element.
	 */
	@XmlAttribute
	protected String name;

	@XmlElement(name = "readSet")
	protected ArrayList<ReadSet> readSets = new ArrayList<ReadSet>();

	Sample() {
	}

	Sample(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	void addReadSet(ReadSet rs) {
		readSets.add(rs);
	}

	public boolean hasReadSets() {
		return readSets.size() > 0;
	}

	/**
	 * Returns the live list, so a caller's changes change the sample itself.
	 */
	public ArrayList<ReadSet> getAllReadSets() {
		return readSets;
	}

	public abstract String getSampleType();
}
