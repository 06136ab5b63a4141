/*
 * Hashes a string's UTF-8 bytes with SHA-1, SHA-256 or MD5 and returns the digest as lowercase
 * hex. The three public methods only pick the algorithm name. crypt computes the digest, and
 * byteToHex turns the bytes into text.
 */
package com.purplebrain.giftiz.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class HashHelper {
	public static String toSHA1(String string) {
	    return crypt("SHA-1", string);
	}
	
	public static String toSHA256(String string) {
		return crypt("SHA-256", string);
	}
	
	public static String toMD5(String string) {
		return crypt("MD5", string);
	}
	
	/**
	 * A null input returns null. An unknown algorithm or encoding prints the stack trace and
	 * returns an empty string, so callers can get null, "" or a hex string.
	 */
	private static String crypt(String algo, String string) {
		if (string == null) {
            return null;
        }
        try {
            MessageDigest crypt = MessageDigest.getInstance(algo);
            crypt.reset();
            crypt.update(string.getBytes("UTF-8"));
            return byteToHex(crypt.digest());
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return "";
	}
 
    private static String byteToHex(byte[] hash){
        Formatter formatter = new Formatter();
        try {
            for (byte b : hash) {
                // "%02x" pads each byte to two digits, and a negative byte such as -1 prints as
                // "ff". A 20-byte SHA-1 digest therefore becomes 40 characters.
                formatter.format("%02x", b);
            }
            return formatter.toString();
        } finally {
            formatter.close();
        }
    }
}
