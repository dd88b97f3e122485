package com.peltedor.eulen;

public class Contact {
	public String number;
	public String encryptedKey;
	String name;
	String note;

	public Contact(String number, String name, String encryptedKey) {
		this.number = number;
		this.name = name;
		this.encryptedKey = encryptedKey;
	}

	public Contact(String number, String name, String encryptedKey, String note) {
		// Only this constructor strips non-digits, so "+1 (555) 010" becomes "1555010". A null
		// number throws here.
		this.number = number.replaceAll("\\D+", "");
		this.name = name;
		this.encryptedKey = encryptedKey;
		this.note = note;
	}
}
