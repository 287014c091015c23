/*
 * Describes one field of a publication: its name, its unit, and its DIP data type held as an int
 * code.
 */
package cern.dip.g.model.impl.dip.publication;

import cern.dip.g.model.PublicationField;

/**
 * DIP implementation of PublicationField.
 * 
 */
public class DipPublicationField implements PublicationField {

	String m_name;

	/**
	 * Stays 0 until setDipDataType is called.
	 */
	int m_dipDataType;

	String m_unit;

	@Override
	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		this.m_name = name;
	}

	public int getDipDataType() {
		return m_dipDataType;
	}

	public void setDipDataType(int dipDataType) {
		this.m_dipDataType = dipDataType;
	}

	@Override
	public String getUnit() {
		return m_unit;
	}

	public void setUnit(String unit) {
		this.m_unit = unit;
	}

}
