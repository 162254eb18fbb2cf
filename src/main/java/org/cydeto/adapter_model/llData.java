/*
 * Carries one observation record as the strings the data list row displays, plus its numeric id.
 * The fields are public and also readable through getters, and nothing is validated, so null
 * strings reach setText as given.
 */
package org.cydeto.adapter_model;

public class llData {
	
	public Integer dataid;
	public String soortnaam;
	public String inforegel;
	public String date;
	public String sex;
	public String age;
	public String plumage;
	public String indicator_remarks;
	public String indicator_group;

	/**
	 * The parameter order differs from the field order: date and the two indicator texts come
	 * before sex, age and plumage, so callers must pass them in that order.
	 */
	public llData(int dataid, String soortnaam, String inforegel, String date, String indicator_remarks, String indicator_group, String sex,String age ,String plumage ) {

		this.dataid = dataid;
		this.soortnaam = soortnaam;
		this.inforegel = inforegel;
		this.date = date;
		this.sex = sex;
		this.age = age;
		this.plumage = plumage;
		this.indicator_remarks = indicator_remarks;
		this.indicator_group = indicator_group;
	}

	public Integer getDataid() {
		return this.dataid;
	}

	public String getSoortnaam() {
		return this.soortnaam;
	}
	
	public String getInforegel() {
		return this.inforegel;
	}

	public String getDate() {
		return this.date;
	}

	public String getSex() {
		return this.sex;
	}

	public String getAge() {
		return this.age;
	}

	public String getPlumage() {
		return this.plumage;
	}

	public String getIndicator_remarks() {
		return this.indicator_remarks;
	}

	public String getIndicator_group() {
		return this.indicator_group;
	}
}
