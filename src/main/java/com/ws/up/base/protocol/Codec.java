/*
 * Applies the device key held in keyConfig to byte ranges: AES-CBC for key types 0 and 4, CRC32
 * for 16, and repeating-key XOR for 17, chosen on each call from keyConfig.keyType. transform
 * returns a new array, while transformInPlace overwrites the source range. Both first check the
 * range, a non-null key and that keyId is one of five accepted ids. getCipher builds AES ciphers
 * lazily and caches one per direction, and getInstance shares one instance built from the CRC key
 * snapshot.
 */
package com.ws.up.base.protocol;

import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.Crc8Checksum;
import com.ws.utils.Util;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * 编解码
 * */
public class Codec {
  private AesCipher decryptor = null;
  private AesCipher encryptor = null;

  /**
   * 加密密钥配置
   * */
  private NetworkConfig.DeviceSnapshot keyConfig;

  /**
   * Encoder/ decoder instance
   * */
  private static volatile Codec instance;

  @Deprecated
  public Codec() {}

  /**
   * 解密配置 keyConfig
   * */
  public Codec(NetworkConfig.DeviceSnapshot keyStore) {
    if (keyStore == null) {
      throw new IllegalArgumentException("Please make sure that keyStore not null when construct Codec.");
    }
    this.keyConfig = keyStore;
  }

  //def construct
  public static final Codec getInstance() {
    // Double-checked locking: the volatile field makes the fully built instance visible to threads
    // that skip the lock.
    if (Codec.instance == null) {
      synchronized (Codec.class) {
        if (Codec.instance == null) {
          Codec.instance = new Codec(NetworkConfig.DeviceSnapshot.crcKey());
        }
      }
    }
    return Codec.instance;
  }

  /**
   * 创建一个加密器
   * @param forEncryption
   * @param key
   * @param iv
   * @return AesCipher
   * */
  public static final AesCipher createCipher(boolean forEncryption, byte[] key, byte[] iv) {
    return AesCipher.create(forEncryption, key, iv);
  }

  /**
   * 根据Crypt的mode进行对应的加密
   * @param doEncrypted  bool 加解密模式 true 加密
   * @param plainBuf 数据包
   * @param beginIdx 位置
   * @param len 长度
   * @return: byte[]
   */
  private byte[] transform(boolean doEncrypted, byte[] plainBuf, int beginIdx, int len) {
    // beginIdx + len must fit inside plainBuf: with a 32-byte buffer, beginIdx 20 and len 16
    // returns null.
    if (plainBuf == null || len <= 0 || beginIdx < 0
        || plainBuf.length < beginIdx + len) { return null; }

    if (this.keyConfig.key == null) {
      return null;
    }

    String keyId = this.keyConfig.keyId;
    switch (keyId) {
      case "GLK1":
      case "UAK1":
      case "DAK1":
      case "LLK1":
      case "CRC1":
        break;
      default:
        return null;
    }

    // Match crypt algorithm
    int keyCryptMode = keyConfig.keyType;
    switch (keyCryptMode) {
      case 0: // aes
      case 4: // aes
        return cryptBlock(doEncrypted, plainBuf, beginIdx, len); //加密
      case 16: // crc
        CRC32 crc32 = new CRC32();
        crc32.update(plainBuf, beginIdx, len);
        // CRC mode returns a 4-byte checksum of the range rather than a transformed copy, so the
        // result length differs from len.
        return Util.intToBytes((int) crc32.getValue()); //加密结果
      case 17: // Xor
        int keyLength = keyConfig.key.length; //key的长度
        byte[] xorBuf = new byte[len];
        for (int i = 0; i < len; i++) {
          //针对字节的一次异或加密
          xorBuf[i] = (byte) (plainBuf[beginIdx + i] ^ keyConfig.key[i % keyLength]);
        }
        return xorBuf;
    }

    return null;
  }


  private boolean transformInPlace(boolean doEncrypted, byte[] plainBuf, int beginIdx, int len) {
    if (plainBuf == null || len <= 0 || beginIdx < 0
        || plainBuf.length < beginIdx + len) { return false; }

    if (this.keyConfig.key == null) {
      return false;
    }

    String keyId = this.keyConfig.keyId;
    switch (keyId) {
      case "GLK1":
      case "UAK1":
      case "DAK1":
      case "LLK1":
      case "CRC1":
        break;
      default:
        return false;
    }
    byte[] temp;

    // Match crypt algorithm
    int keyCryptMode = keyConfig.keyType; //加密模式
    switch (keyCryptMode) {
      case 0: // aes
      case 4: // aes
        temp = cryptBlock(doEncrypted, plainBuf, beginIdx, len);
        if (temp != null) {
          //用默认buffer替换
          System.arraycopy(temp, 0, plainBuf, beginIdx, len);
        } else {
          return false;
        }
        break;
      case 17: // Xor
        int keyLength = keyConfig.key.length;
        for (int i = 0; i < len; i++) {
          plainBuf[beginIdx + i] ^= keyConfig.key[i % keyLength];
        }
        break;
      // CRC mode 16 has no in-place form and ends here with false.
      default:
        return false;
    }

    return true;
  }
  /**
   * 计算CRC8校验值
   * */
  public static final byte digest(byte[] cryptData, int beginIdx, int len) {
    Crc8Checksum crc8Checksum = new Crc8Checksum(0x4d);
    crc8Checksum.update(cryptData, beginIdx, len);
    return (byte)crc8Checksum.getValue();
  }

  /**
   * 获得相应的方式的加密
   * */
  public final AesCipher getCipher(boolean forEncryption) {
    AesCipher res = forEncryption ? this.encryptor : this.decryptor;
    if (res == null) {
      switch (keyConfig.keyType) {
        case 0:
        {
          // Type 0 splits the key into a 16-byte AES key (bytes 0-15) and a 16-byte IV (bytes
          // 16-31). Types 2 and 4 use a 32-byte key (bytes 0-31) and an IV from bytes 32-47.
          res = createCipher(forEncryption, Arrays.copyOfRange(keyConfig.key, 0, 16), Arrays.copyOfRange(keyConfig.key, 16, 32));
          break;
        }
        case 2:
        {
          res = createCipher(forEncryption, Arrays.copyOfRange(keyConfig.key, 0, 32), Arrays.copyOfRange(keyConfig.key, 32, 48));
          break;
        }
        case 4:
        {
          res = createCipher(forEncryption, Arrays.copyOfRange(keyConfig.key, 0, 32), Arrays.copyOfRange(keyConfig.key, 32, 48));
          break;
        }
      }

      // Any other key type leaves res null, which is not cached, so the next call tries the build
      // again.
      if (res != null) {
        if (forEncryption) {
          this.encryptor = res;
        } else {
          this.decryptor = res;
        }
      }
    }

    return res;
  }

  public boolean decryptChecked(byte[] cryptData, int beginIdx, int len) {
    if (cryptData == null || len <= 0 || beginIdx < 0
        || cryptData.length < beginIdx + len) { return false; }

    if (this.keyConfig.key == null) {
      return false;
    }

    int cryptMode = this.keyConfig.keyType;
    switch (cryptMode) {
      case 0: // aes
      case 4: // aes
      case 16: // CRC
      case 17: // Xor
        // Mode 16 passes this check, but transformInPlace returns false for it, so only AES and
        // XOR keys can succeed here.
        return this.transformInPlace(false, cryptData, beginIdx, len);
    }

    return false;
  }

  /**
   * AES加解密的最小块处理
   * */
  public byte[] cryptBlock(boolean isEncrypt, byte[] plainBuf, int beginIdx, int len) {
    if (plainBuf == null) { return null; }
    //长度须为AES分组长度(16字节)的整数倍
    int blockBase = 16;
    // AES with NoPadding works on whole 16-byte blocks: len 32 is two blocks, and len 20 returns
    // null without touching the cipher.
    if (len % blockBase != 0) {
      return null;
    }
    // The cached cipher is reused; each doFinal resets it to its initialized state, so every call
    // starts a fresh CBC chain from the same IV.
    return getCipher(isEncrypt).doFinal(plainBuf, beginIdx, len);
  }

  /**
   * encrypt with default configure 默认配置的加密
   * @param plainBuf to encrypt
   * @param beginIdx begin of encrypt
   * @param len encrypt length
   * @return byte[] //encrypted byte[]
   * */
  public byte[] encrypt(byte[] plainBuf, int beginIdx, int len) {
    return this.transform(true, plainBuf, beginIdx, len);
  }

  public boolean encryptInPlace(byte[] plainBuf, int beginIdx, int len) {
    return this.transformInPlace(true, plainBuf, beginIdx, len);
  }
}
