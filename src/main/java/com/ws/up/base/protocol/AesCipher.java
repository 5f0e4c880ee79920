/*
 * Wraps a javax.crypto AES cipher in CBC mode with no padding. The cipher is set up once for one
 * direction by create, and doFinal then runs data through it. Both methods print the stack trace
 * and return null on the checked exceptions they catch, so callers must null-check.
 */
package com.ws.up.base.protocol;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
  private Cipher cipher = null;

  private AesCipher(Cipher cipher) {
    this.cipher = cipher;
  }

  /**
   * Returns null if the key is not a valid AES key length or the IV is not 16 bytes, because init
   * rejects them.
   */
  public static final AesCipher create(boolean encode, byte[] key, byte[] iv) {
    Cipher res = null;
    try {
      res = Cipher.getInstance("AES/CBC/NoPadding"); //初始化
      res.init(encode? Cipher.ENCRYPT_MODE: Cipher.DECRYPT_MODE, //加密 OR 解密mode
          new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));  //加密算法 ，设置iv的参数
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
      return null;
    } catch (InvalidKeyException e) {
      e.printStackTrace();
      return null;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return null;
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
      return null;
    }

    return new AesCipher(res);
  }

  /**
   * With NoPadding, inLen must be a multiple of 16; otherwise the block-size exception is caught
   * and null is returned. A null input also gives null.
   */
  public final byte[] doFinal(byte[] in, int inOffset, int inLen) {
    byte[] res = null;
    if (in != null) {
      try {
        res = this.cipher.doFinal(in, inOffset, inLen);
      } catch (IllegalBlockSizeException e) {
        e.printStackTrace();
      } catch (BadPaddingException e) {
        e.printStackTrace();
      }
    }

    return res;
  }
}
