/*
 * Expands run-length encoded bytes. A control byte with the high bit set repeats the next byte
 * (control & 0x7f) times; otherwise the next (control & 0x7f) bytes are copied literally.
 * Truncated input stops decoding and returns what was produced so far.
 */
package com.ws.up.base.protocol;

import java.util.Arrays;

/**
 *  RleDecoder with Run-length encoding，即游程编码
 * */
public class RleDecoder {
  public static byte[] decode(byte[] encoded) {
    //构造足够的缓存空间（每2字节最多展开为127字节）
    byte[] result = new byte[encoded.length * 64];
    int outputLength = 0;

    for (int offset = 0; offset < encoded.length; ) {
      byte byte1 = encoded[offset];

      if ((byte1 & 0x80) != 0) {
        if (offset + 1 >= encoded.length) {
          break; //数据不完整
        }
        byte data = encoded[offset + 1];
        byte length = byte1; //重复的次数
        length &= 0x7f;

        // 0x83 0x41 writes three 0x41 bytes; a count of 0 writes nothing but still consumes two
        // input bytes.
        Arrays.fill(result, outputLength, outputLength += length, data); //用data填充，填充的区间[outputLength, outputLength + length)
        offset += 2; //解码后移
      } else {
        byte length = byte1; //不重复的次数
        length &= 0x7f;

        if (offset + 1 + length > encoded.length) {
          //数据不完整，只复制剩余部分
          int available = encoded.length - offset - 1;
          System.arraycopy(encoded, offset + 1, result, outputLength, available);
          outputLength += available;
          break;
        }

        System.arraycopy(encoded, offset + 1, result, outputLength, length);
        outputLength += length;
        offset += length + 1;
      }
    }

    return Arrays.copyOf(result, outputLength);
  }
}
