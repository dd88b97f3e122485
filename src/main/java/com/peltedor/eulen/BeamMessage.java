/*
 * Packs contact entries, three string slots each (number, name, type), plus the account name into
 * a JSON array sent as one MIME-typed NFC NDEF record; fill it with addEntry, then call
 * buildMessage and read message.
 */
package com.peltedor.eulen;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

import org.json.JSONArray;

class BeamMessage {
	public String[] fields;
	NdefMessage message;
	private final String account;
	private int writeIndex = 0;

	BeamMessage(String accountName, int numKeys) {
		this.account = accountName;
		// Allocate message fields, three per entry
		this.fields = new String[numKeys * 3 + 3];
	}

	public void buildMessage() {
		try {
			// Build message JSON
			JSONArray json = new JSONArray(Arrays.asList(fields));
			json.put(account);
			String jsonMessage = json.toString();
			// Build new NdefMessage
			byte[] nodeData = jsonMessage.getBytes();
			message = new NdefMessage(
					NdefRecord
							.createMime(
									"application/vnd.com.peltedor.eulen.beam",
									nodeData));
			// Swap types 1 and 2 of every entry after the first
			for (int i = 5; i <= fields.length; i += 3)
				if (fields[i].equals("1"))
					fields[i] = "2";
				else if (fields[i].equals("2"))
					fields[i] = "1";
		} catch (Exception ignored) {
		}
	}

	/**
	 * Capacity is numKeys + 1 entries; e.g. numKeys 2 gives 9 slots and the third entry starts at
	 * index 6.
	 */
	public void addEntry(String number, String name, int type) {
		fields[writeIndex++] = number;
		fields[writeIndex++] = name;
		fields[writeIndex++] = String.valueOf(type);
	}
}
