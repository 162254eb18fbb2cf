/*
 * Pairs a species id with the label shown on its button; id 0 stands for the other-species button.
 */
package org.cydeto.adapter_model;

public class llSoortknoppen {
	
	public Integer soortid;
	public String naam;

	public llSoortknoppen(int soortid, String naam) {

		this.soortid = soortid;
		this.naam = naam;
	}

	public Integer getSoortid() {
		return this.soortid;
	}

	public String getNaam() {
		return this.naam;
	}
}
