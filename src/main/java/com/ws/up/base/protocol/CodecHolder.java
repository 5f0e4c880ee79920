/*
 * Picks a packet layout from the channel type of the packet's address and provides a reader
 * positioned at that layout's data offset. createCodec maps channels 0, 2 and 1 to modes 0, 1 and
 * 2 and returns null for anything else, so getCodec can return null.
 */
package com.ws.up.base.protocol;

import com.ws.up.base.comm.DataPacket;

/**
 * Codec container, mode of [0, 4)
 * */
public class CodecHolder {

  private BaseCodec codec = null;
  private DataPacket source = null;

  public CodecHolder(DataPacket packet) {
    this.source = packet;

    if (this.source != null) {
      this.codec = createCodec(this.source);
    }
  }
  //按数据包的mode [0-2] 创建对应的codec
  public static BaseCodec createCodec(DataPacket packet) {
    BaseCodec res = null;

    switch (BaseCodec.detectMode(packet)) {
      case 0:
        res = new Mode0Codec(packet);
        break;

      case 1:
        res = new Mode1Codec(packet);
        break;

      case 2:
        res = new Mode2Codec(packet);
        break;
    }

    return res;
  }

  public BaseCodec getCodec() {
    return this.codec;
  }

  //输入数据包的封装
  public static class BaseCodec {
    /**
     * header offset for decoding
     * */
    protected static final int[] OFFSETS = { 4, 64, 0, -1 }; //offset加密的偏移量

    /**
     * All zeros, so createReader starts at the same offset whether or not encrypted is set.
     */
    protected static final int[] PADDING = { 0, 0, 0, 0 };

    /**
     * Record Codec
     * */
    int mode = 3;
    byte[] data = null;
    int offset = -1;

    public BaseCodec(DataPacket packet) {
      //数据包
      this.data = packet.data;

      //数据包的mode : 0,1,2,3
      this.mode = detectMode(packet);

      //数据包的offset
      this.offset = OFFSETS[this.mode];
    }

    /*mode检测*/
    public static final int detectMode(DataPacket p) {
      switch (p.addr.getChannelType()) {
        case 0:
          return 0;
        case 1:
          return 2;
        case 2:
          return 1;
      }
      return 3;
    }

    /**
     * Create BufProcessor
     * @param encrypted: if data encrypted
     * */
    public BufProcessor createReader(boolean encrypted) {
      // Mode 1, for example, gives a reader whose two cursors both start at index 64. The array is
      // the packet's own data, not a copy.
      return new BufProcessor(this.data,
          this.offset + (encrypted ? PADDING[this.mode] : 0));
    }
  }

  public static final class Mode0Codec extends BaseCodec {
    public Mode0Codec(DataPacket p) {
      super(p);
      // Forces mode 0's offset even if the packet's channel maps to another mode, while the mode
      // field keeps the detected value. The other two subclasses do the same for their modes.
      this.offset = OFFSETS[0];
    }
  }

  public static final class Mode1Codec extends BaseCodec {
    public Mode1Codec(DataPacket p) {
      super(p);
      this.offset = OFFSETS[1];
    }
  }

  public static final class Mode2Codec extends BaseCodec {
    public Mode2Codec(DataPacket p) {
      super(p);
      this.offset = OFFSETS[2];
    }
  }
}
