/*
 * Reads and writes big-endian integers and raw bytes over one byte array, with separate read and
 * write cursors that both begin at start. Each read or write moves only its own cursor by the
 * bytes it touched. Nothing checks the cursors against each other, so an overrun shows up as
 * ArrayIndexOutOfBoundsException. Tags nest by passing this object to a BaseProt's readFields or
 * writeFields, and a LengthCodec can consume or emit a length prefix at the current cursor.
 */
package com.ws.up.base.protocol;

/**
 * Buffer的读取与写入
 * */
public class BufProcessor {
  public interface LengthCodec{
    int decodeLength(byte[] buf, int offset);
    int encodeLength(byte[] buf, int offset);
  }
  //Buf
  private byte[] buffer;

  /**
   * Start offset of the data in the buffer
   * */
  private int start;

  /**
   * Current read position
   * */
  private int readPos;

  /**
   * Current write position
   * */
  private int writePos;

  /**
   * Constructs construct a BufProcessor from BufProcessor
   * @param bp 缓冲处理的对象
   * */
  public BufProcessor(BufProcessor bp) {
    // The copy shares the same array, so writes through either object are seen by both; only the
    // cursors are independent copies.
    this.buffer = bp.buffer;
    this.start = bp.start;
    this.readPos = bp.readPos;
    this.writePos = bp.writePos;
  }

  /**
   * 构造函数，构造一个包含缓冲区数组Buf作为其缓冲区的bufprocessor
   * @param buf
   * @param start
   */
  public BufProcessor(byte[] buf, int start) {
    if (buf == null) {
      throw new IllegalArgumentException("BufProcessor must init with a buf not null!");
    }
    this.buffer = buf;
    this.start = start;
    this.readPos = this.writePos = start;
  }

  /**
   * Reads an unsigned big-endian value of the given byte length; a length of 0 returns offset unchanged
   * @param offset
   * @param length: 字节数
   * */
  public long readUnsigned(long offset, int length) {
    // Lengths 3 and 6 are built from smaller reads in big-endian order: bytes 01 02 03 with length
    // 3 give 0x0102 << 8 | 0x03 = 66051. Lengths 5, 7 and above 8 throw. The offset argument is
    // only returned for length 0; every other branch ignores it.
    long ret = 0;
    if (length == 0) {
      ret = offset;
    } else if (length == 1) {
      ret = (long) (readByte((byte) offset) & 0xff);
    } else if (length == 2) {
      ret = (long) (readShort((short) offset) & 0xffff);
    } else if (length == 3) {
      ret = (long) (readShort((short) offset) & 0xffff) << 8 | (long) (readByte((byte) offset) & 0xff);
    } else if (length == 4) {
      ret = readInt((int) offset) & 0xffffffffl;
    } else if (length == 6) {
      long p_1 = (readInt(0) & 0xffffffffl) << 16;
      ret = p_1 | (long) (readShort((short) offset) & 0xffff);
    } else if (length == 8) {
      ret = readLong(offset);

    } else {
      throw new IllegalArgumentException("Cannot get int from bytes more than: " + length);
    }
    return ret;
  }

  /**
   * 将读取的字节设置为结构定义的长度
   * @param lenCodec
   * @return BufProcessor
   */
  public BufProcessor readCodec(LengthCodec lenCodec) {
    if (lenCodec != null) {
      // Advances readPos by whatever count the codec returns for the prefix that starts there.
      readPos += lenCodec.decodeLength(buffer, readPos);
    }
    return this;
  }

  public BufProcessor readTag(BaseProt baseProt) {
    if (baseProt != null) {
      baseProt.readFields(this);
    }
    return this;
  }

  public BufProcessor readBytes(byte[] b) {
    if (b != null) {
      System.arraycopy(buffer, readPos, b, 0, b.length);
      readPos += b.length;
    }
    return this;
  }

  //为数据类型定义有符号/无符号读写函数（Byte/Short/Int/Long）
  public byte readByte(byte val) {
    // The argument is ignored, as in the other read methods, and the cast back to byte makes
    // values of 0x80 and above negative.
    return (byte) (buffer[readPos++] & 0xff);
  }

  public int readInt(int val) {
    int ch1 = buffer[readPos] & 0xff;
    int ch2 = buffer[readPos + 1] & 0xff;
    int ch3 = buffer[readPos + 2] & 0xff;
    int ch4 = buffer[readPos + 3] & 0xff;
    readPos += 4;

    // Big-endian: bytes 00 00 01 02 give 258, and a first byte of 0x80 or more gives a negative
    // int.
    return (int) ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4));
  }

  public long readLong(long val) {
    long ch1 = buffer[readPos++] & 0xff;
    long ch2 = 0;

    // The byte cast sign-extends a first byte of 0x80 or more into bits 8-63. The seven 8-bit
    // shifts below push those bits out, so the result is the plain big-endian 64-bit value.
    ch1 |= ((byte) ch1);

    for (int i = 0; i < 7; i++) {
      ch2 = buffer[readPos++] & 0xff;
      ch1 <<= 8;
      ch1 |= ch2;
    }

    return ch1;
  }

  public short readShort(short val) {
    int ch1 = buffer[readPos] & 0xff;
    int ch2 = buffer[readPos + 1] & 0xff;
    readPos += 2;
    return (short) ((ch1 << 8) + (ch2));
  }

  public byte[] getBuffer() {
    return buffer;
  }

  public int getReadPos() {
    return readPos;
  }

  /**
   * 将数据写入流中，并且写入指针，然后增加写入指针的位置
   * @param val
   * @return BufProcessor
   */
  public BufProcessor writeByte(byte val) {
    buffer[writePos++] = val;
    return this;
  }

  public BufProcessor writeInt(int val) {
    buffer[writePos++] = (byte) (val >> 24 & 0xff);
    buffer[writePos++] = (byte) (val >> 16 & 0xff);
    buffer[writePos++] = (byte) (val >> 8 & 0xff);
    buffer[writePos++] = (byte) (val & 0xff);
    return this;
  }

  public BufProcessor writeLong(long val) {
    // Jumps 8 ahead and fills backward so the lowest byte lands last (big-endian). The loop brings
    // writePos back to where it started, hence the second +8.
    writePos += 8;
    for (int i = 0; i < 8; i++) {
      buffer[--writePos] = (byte) (val & 0xFF);
      val >>= 8;
    }

    writePos += 8;
    return this;
  }

  /**
   * Mirrors readUnsigned: only the low length bytes of val are written, big-endian, so length 3
   * with 0x123456 writes 12 34 56. Length 0 writes nothing, and unsupported lengths throw.
   */
  public BufProcessor writeUnsigned(long val, int length) {
    if (length == 0) {
      return this;
    } else if (length == 1) {
      writeByte((byte) val);
    } else if (length == 2) {
      writeShort((short) val);
    } else if (length == 3) {
      writeShort((short) (val >> 8));
      writeByte((byte) val);
    } else if (length == 4) {
      writeInt((int) val);
    } else if (length == 6) {
      writeInt((int) (val >> 16));
      writeShort((short) val);
    } else if (length == 8) {
      writeLong((long) val);
    } else {
      throw new IllegalArgumentException("Cannot get int from bytes more than: " + length);
    }

    return this;
  }

  public BufProcessor writeCodec(LengthCodec lenCodec) {
    if (lenCodec != null) {
      writePos += lenCodec.encodeLength(buffer, writePos);
    }
    return this;
  }

  public BufProcessor writeTag(BaseProt baseProt) {
    if (baseProt != null) {
      baseProt.writeFields(this);
    }
    return this;
  }

  public BufProcessor writeBytes(byte[] b) {
    if (b != null) {
      System.arraycopy(b, 0, buffer, writePos, b.length);
      writePos += b.length;
    }
    return this;
  }

  public short peekShort(short val) {
    short temp = readShort(val);
    // Rewinds the two bytes readShort consumed, so readPos ends where it started.
    readPos -= 2;
    return temp;
  }

  /**
   * 返回尚未读取的字节数
   * @return
   */
  public int remaining() {
    // Counts to the end of the array, not to writePos, so bytes that were never written are
    // included.
    return buffer.length - readPos;
  }

  /**
   * 设置readPos
   * @param curPos
   * @return  int
   * @throws IllegalArgumentException
   * */
  public int setReadPos(int curPos) {
    // Accepts any position from start up to buffer.length inclusive; buffer.length means
    // everything has been read.
    if (start > curPos || curPos > buffer.length) {
      throw new IllegalArgumentException("BufProcessor::ReadPos param error");
    }
    this.readPos = curPos;
    return curPos;
  }

  /**
   * 将short类型写入流中，并且写入指针，然后增加写入指针的位置
   * @param val
   * @return
   */
  public BufProcessor writeShort(short val) {
    buffer[writePos++] = (byte) (val >> 8 & 0xff);
    buffer[writePos++] = (byte) (val & 0xff);
    return this;
  }

  public BufProcessor skip(int step) {
    readPos += step;
    return this;
  }

  public void reset() {
    // Both cursors go back to start, and the array contents are left as they are.
    setReadPos(start);
    setWritePos(start);
  }

  public int getWritePos() {
    return writePos;
  }

  /**
   * @param curPos
   * @return int
   * @throws IllegalArgumentException
   * */
  public int setWritePos(int curPos) {
    if (start > curPos || curPos > buffer.length) {
      throw new IllegalArgumentException("BufProcessor::WritePos param error");
    }
    this.writePos = curPos;
    return curPos;
  }
}
