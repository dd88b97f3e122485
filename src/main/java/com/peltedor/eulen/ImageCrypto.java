package com.peltedor.eulen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class ImageCrypto {
	/**
	 * Returns a new mirrored bitmap with filtering on; src is left unchanged.
	 */
	static Bitmap flipHorizontal(Bitmap src) {
		Matrix matrix = new Matrix();
		// horizontal flip
		matrix.preScale(-1.0f, +1.0f);
		// Return reversed bitmap
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
				matrix, true);
	}

	/**
	 * Decodes the bounds first without allocating pixels, then decodes subsampled. A 4000x3000
	 * file with a 1000x1000 target gives min(4, 3) = 3. A zero destW or destH throws
	 * ArithmeticException.
	 */
	static Bitmap decodeScaledFile(File imageFile, int destH, int destW) {
		// set options
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// decode to determine current size
		BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
		int currW = options.outWidth;
		int currH = options.outHeight;
		// determine sample scale
		int sampleSize = Math.min(currW / destW, currH / destH);
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
	}

	/**
	 * inMutable lets callers draw on the result. Invalid base64 throws IllegalArgumentException.
	 */
	static Bitmap decodeBase64Bitmap(String strImage) {
		// Get bytes
		byte[] rawImage = Base64.decode(strImage, Base64.NO_WRAP);
		// set options to stay mutable
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		return BitmapFactory.decodeByteArray(rawImage, 0,
				rawImage.length, options);
	}

	/**
	 * The key holds a 40-character salt followed by the password for PBKDF2 (1000 iterations,
	 * 256-bit AES key). Output is base64 of the IV followed by the ciphertext, without line wraps.
	 * Any failure, including a key shorter than 40 characters, returns null.
	 */
	static String encryptBitmap(Bitmap bitmap, String key,
								int compressionQuality) {
		try {
			// Convert from Bitmap
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality,
					stream);
			return encryptBytes(stream.toByteArray(), key);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Encrypts imageData with the salt-plus-password key as encryptBitmap describes.
	 */
	static String encryptBytes(byte[] imageData, String key) {
		String base64Image = null;
		try {
			// Split salt and key
			String salt = key.substring(0, 40);
			key = key.substring(40);
			// Encrypt
			Cipher messageCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Generate random IV
			SecureRandom secureRandom = new SecureRandom();
			// The IV is one AES block (16 bytes). decryptBase64 reads exactly this many bytes back
			// as the prefix.
			byte[] iv = new byte[messageCipher.getBlockSize()];
			secureRandom.nextBytes(iv);
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			// Derive secret key
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("PBKDF2WithHmacSHA1");
			SecretKey secretKey = keyFactory.generateSecret(new PBEKeySpec(key
					.toCharArray(), salt.getBytes(), 1000, 256));
			// Create cipher
			messageCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
					secretKey.getEncoded(), "AES"), ivSpec);
			// Encrypted image attachment
			byte[] attachmentBytes = messageCipher.doFinal(imageData);
			// Concatenate IV and encrypted image
			byte[] allBytes = new byte[iv.length + attachmentBytes.length];
			// Copy in IV
			System.arraycopy(iv, 0, allBytes, 0, iv.length);
			// Copy in encrypted image
			System.arraycopy(attachmentBytes, 0, allBytes, iv.length,
					attachmentBytes.length);
			// Prepare image for sending and return
			base64Image = Base64.encodeToString(allBytes, Base64.NO_WRAP);
		} catch (Exception ignored) {
		}
		return base64Image;
	}

	/**
	 * Reverses encryptBitmap and needs the same salt-plus-password key. Returns the plaintext JPEG
	 * bytes as base64, or null on a wrong key, bad padding or malformed input.
	 */
	static String decryptBase64(String img, String key) {
		String base64Image = null;
		try {
			// Split salt and key
			String salt = key.substring(0, 40);
			key = key.substring(40);
			// Load Base64 and save to bytes array
			byte[] allBytes = Base64.decode(img, Base64.NO_WRAP);
			// Extract IV and save to array
			Cipher messageCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] iv = new byte[messageCipher.getBlockSize()];
			System.arraycopy(allBytes, 0, iv, 0, iv.length);
			// Save encrypted image to bytes array
			byte[] attachmentBytes = new byte[allBytes.length
					- messageCipher.getBlockSize()];
			System.arraycopy(allBytes, iv.length, attachmentBytes, 0,
					attachmentBytes.length);
			// Wrap IV
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			// Derive secret key
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("PBKDF2WithHmacSHA1");
			SecretKey secretKey = keyFactory.generateSecret(new PBEKeySpec(key
					.toCharArray(), salt.getBytes(), 1000, 256));
			// Create cipher
			messageCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
					secretKey.getEncoded(), "AES"), ivSpec);
			byte[] imageData = messageCipher.doFinal(attachmentBytes);
			// Return encoded string without wrapping
			base64Image = Base64.encodeToString(imageData, Base64.NO_WRAP);
		} catch (Exception ignored) {
		}
		return base64Image;
	}
}
