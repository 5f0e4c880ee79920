/*
 * Static helpers for an HMAC-SHA256 digest, hex-string parsing, and AES-CCM encryption or
 * decryption with a 4-byte tag and a 12-byte nonce built from a sequence number and a 9-byte IV.
 * Every failure path returns null, so callers must check the result.
 */
package com.calterex.internal.mesh.client.api.common;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * <p>Utils class to contain immutable encryption/decryption methods</p>
 *
 */
public final class EncryptionUtils {

	/**
	 * Returns the length of the IV.
	 *
	 * @return IV length
	 */
	public static int getIvLen() {
		// Sets the IV share of the 12-byte nonce; the other 3 bytes come from the sequence number.
		return 9;
	}

	/**
	 * HMAC-SHA256 of data using key.
	 *
	 * @param key
	 *            byte.
	 * @param data
	 *            byte.
	 * @return hash hmacSHA256, or null on failure
	 */
	public static byte[] hmacSHA256(byte[] key, byte[] data) {
		try {
			// Prepare HMAC
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			SecretKeySpec keyHmac = new SecretKeySpec(key, "HmacSHA256");
			sha256_HMAC.init(keyHmac);

			// A null or empty key makes SecretKeySpec throw, so the result is null.
			return sha256_HMAC.doFinal(data);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return null;
	}

	/**
	 * Convert string to byte array.
	 *
	 * @param  s
	 * @return byte array
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// "1A" gives 1*16 + 10 = 26; the input needs an even count of hex digits.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}


	
	/**
	 * Method to encrypt/decrypt payload with AES-CCM (4-byte MAC).
	 *
	 * @param     forEncryption
	 * @param     input byte.
	 * @param     key
	 * @param     seqNum
	 * @param     aesIvHex
	 *
	 * @return    output byte, or null on invalid input or failure
	 */

	public static byte[] encryptData(boolean forEncryption, byte[] input, byte[] key, int seqNum, byte[] aesIvHex) {
		byte[] output = null;
		try {

			if (input == null || input.length == 0 || key == null || key.length != 16 || aesIvHex == null
					|| aesIvHex.length != getIvLen() || seqNum <= 0)
				return null;

			// nonce: 3 little-endian bytes of the sequence number followed by the IV
			byte[] iv = new byte[12];
			// Only the low 24 bits of seqNum are kept: 0x012345 gives the bytes 45 23 01.
			iv[0] = (byte) (seqNum & 0x00FF);
			iv[1] = (byte) ((seqNum & 0xFF00) >> 8);
			iv[2] = (byte) ((seqNum & 0xFF0000) >> 16);

			System.arraycopy(aesIvHex, 0, iv, 3, getIvLen());

			// The 4-byte tag is added on encryption and removed on decryption, so 10 bytes in
			// gives 14 out; decrypting under 4 bytes yields null.
			if(forEncryption){
				output =new byte[input.length + 4];
			}else{
				output =new byte[input.length - 4];	
			}

			CCMBlockCipher ccm = new CCMBlockCipher(new AESEngine());
			KeyParameter keyParam = new KeyParameter(key);
			ccm.init(forEncryption, new AEADParameters(keyParam, 32, iv, null));

			int procLength = ccm.processBytes(input, 0, input.length, output, 0);

			// When decrypting, doFinal throws on a tag mismatch, so altered data returns null.
			ccm.doFinal(output, procLength);
		} catch (Exception ex) {
			output = null;
		}
		return output;
	}

}
