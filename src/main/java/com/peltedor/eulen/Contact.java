/*
 * Holds a contact's number, key id, payload and note; only the four-argument constructor keeps
 * just digits, e.g. "+44 20-7946" becomes "44207946".
 */
package com.peltedor.eulen;

public class Contact {
	public String number;
	public String payload;
	String keyId;
	String note;

	public Contact(String number, String keyId, String payload) {
		this.number = number;
		this.keyId = keyId;
		this.payload = payload;
	}

	public Contact(String number, String keyId, String payload, String note) {
		this.number = number.replaceAll("\\D+", "");
		this.keyId = keyId;
		this.payload = payload;
		this.note = note;
	}
}
