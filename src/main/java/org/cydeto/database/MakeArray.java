package org.cydeto.database;

/**
 * A (text, value) pair. toString() gives the text, so an ArrayAdapter shows it and
 * tellingUpdate/dataUpdate use it as the column name; getValue() gives the value.
 */
public class MakeArray {

	private String text;
	private String value;

	public MakeArray(String text, String value) {
		this.text = text;
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return this.text;
	}
}
