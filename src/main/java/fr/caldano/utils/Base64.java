/*
 * Converts strings to and from base64 through UTF-8 bytes. Encoding uses NO_WRAP, so the result
 * has no line breaks and fits in one URL. Malformed input to decoding becomes an IOException that
 * names it.
 */
package fr.caldano.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Encodage base64 (UTF-8) des valeurs échangées avec le web service.
 */
public class Base64 {

	public static String encodeStrtoStr(String str) {
		try {
			return android.util.Base64.encodeToString(str.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String DecodeStrToStr(String str) throws IOException {
		try {
			return new String(android.util.Base64.decode(str, android.util.Base64.DEFAULT), "UTF-8");
		} catch (IllegalArgumentException e) {
			throw new IOException("Base64 invalide : " + str, e);
		}
	}
}
