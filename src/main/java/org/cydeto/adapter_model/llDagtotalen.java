/*
 * Holds one row of the totals list: a species id, the text shown in the name view and the text
 * shown in the count view.
 */
package org.cydeto.adapter_model;

public class llDagtotalen {
	
	public Integer soortid;
	public String inforegel;
	public String aantal;

	public llDagtotalen(int soortid, String inforegel, String aantal) {

		this.soortid = soortid;
		this.inforegel = inforegel;
		this.aantal = aantal;
	}

	public Integer getSoortid() {
		return this.soortid;
	}

	public String getInforegel() {
		return this.inforegel;
	}

	public String getAantal() {
		return this.aantal;
	}
}
