/*
 * Backs the quick compose dialog: it caps the input field at a length taken from an integer
 * resource, and encrypts the typed text with a key given as characters.
 */
package com.peltedor.eulen;

import android.content.Context;
import android.text.InputFilter;

import java.nio.charset.StandardCharsets;

class ComposeHelper {
	/**
	 * Limits a quick-send message to the length the resources give.
	 */
	InputFilter[] getInputFilters(Context context) {
		return new InputFilter[]{new InputFilter.LengthFilter(
				context.getResources().getInteger(R.integer.quick_send_length))};
	}

	/**
	 * Encrypts the UTF-8 text as ImageCrypto.encryptBitmap does a photo, so that
	 * ImageCrypto.decryptBase64 opens it. Returns null on any failure.
	 */
	String encryptMessage(String message, char[] key) {
		return ImageCrypto.encryptBytes(message.getBytes(StandardCharsets.UTF_8), new String(key));
	}
}
