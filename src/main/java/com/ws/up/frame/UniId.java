/*
 * Holds a 128-bit identifier as two longs, high then low, and converts it to and from 16
 * big-endian bytes, UUID strings, BufProcessor streams and save/restore maps. create builds new
 * ids from a timestamp plus random bits, from random longs, or from a random UUID. The nested
 * ShrunkUniId packs 64 bits taken from the middle of a UniId, and ShrunkUniId.toUniId followed by
 * toShrunk returns the starting value. UniIdInfo reads device fields out of a UniId's byte layout.
 * Instances are mutable through readBytes, setValue, decodeLength and restore.
 */
package com.ws.up.frame;

import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.Beans;
import com.ws.utils.HexCodec;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.OrmManager;
import com.ws.utils.UnsignedConversions;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * UniId是由高低两个64位数组成的16字节ID
 */
public class UniId extends Beans.CopyableBean<UniId> implements BufProcessor.LengthCodec, ISaveRestore, Comparable, OrmManager.ValueWrapper<String,UniId>
{
    /**
     * Used only by TYPE_STAMP; TYPE_RAND makes its own Random on each call.
     */
    private static Random random = new Random();
	
	/**
	 * UniId可以使用以下几种类型：
	 */
	private static final int TYPE_STAMP = 0;          //使用时间戳和随机数创建
	private static final int TYPE_MAC   = 1;
	private static final int TYPE_IMEI  = 2;
	private static final int TYPE_RAND  = 3;          //使用随机数创建
	private static final int TYPE_UUID  = 4;          //使用随机UUID创建
	
	private static final int MAX_UNIID_TYPE = 6;
	
	/**
	 * Indexed by the TYPE_ constants, so typeNames[4] describes TYPE_UUID; its length is checked
	 * against MAX_UNIID_TYPE at class load.
	 */
	public static final String[] typeNames = new String[]{ "STAMP", "MAC", "IMEI", "RAND", "DEFAULT", "INVALID" }; //每一个type的描述
	
    public static final UniId STAMP_ID = new UniId( 0x7F000000L, 4294967296L /*0x1_00000000*/ );
    public static final UniId EMPTY_ID = new UniId( 0L, 4294967296L );
    public static final UniId MAC_ID = new UniId( 0x7F000000L, 4294967296L /*0x1_00000000*/ );

	private long high = 0;
	private long low  = 0;

    //设备类型与id类型对应
    private static final int[] devTypeToIdType = { TYPE_MAC, TYPE_RAND, TYPE_IMEI, TYPE_IMEI };
	
	@Deprecated
	public UniId(){};

	/**
	 * 从高低64位数据转换成UniId
	 * @param high: 高位数
	 * @param low:  低位数
	 */
	public UniId(long high, long low )
	{
		this.high = high;
		this.low  = low;
	}

	/**
	 * 从字符串中构造UniId
	 * @param str
	 */
	public UniId(String str)
	{
		UUID id = UUID.fromString( str );
		this.high = id.getMostSignificantBits();
		this.low = id.getLeastSignificantBits();
	}
	
	public UniId( byte[] bytes )
	{
	    this( bytes, 0 );
	}
	
	/**
	 * 从字节序列构造UniId
	 * @param bytes
	 */
	public UniId( byte[] bytes, int pos )
	{
		// Requires 16 bytes starting at pos: the first eight become high and the next eight become
		// low, both big-endian.
		if( bytes == null || bytes.length < 16 + pos )
		{
			throw new IllegalArgumentException( "UniId must init with a valid byte[] & pos!" );
		}
		
		readBytes( bytes, pos );
	}
	
	/**
	 * 随机生成UniId
	 * 
	 * @return
	 */
	public static final UniId randomId()
	{
	    // Goes through the TYPE_UUID path, so the result holds the bits of a random
	    // java.util.UUID.
	    return create( TYPE_UUID );
	}
	
	/**
	 * Writes v big-endian into bs[pos..pos+7] by filling from the last byte backwards while
	 * shifting v right; for 0x0102030405060708, bs[pos] becomes 0x01. There is no bounds check,
	 * and the same array is returned.
	 */
	public static byte[] putLong(byte[] bs, int pos, long v )
	{
		int len = 8;
		for ( int i = len - 1; i >= 0; i-- )
		{
			bs[ i + pos ] = (byte) (v & 0xFF);
			v >>= 8;
		}
		return bs;
	}
	
	/**
	 * Inverse of putLong: reads eight bytes big-endian, masking each with 0xFF so negative bytes
	 * do not sign-extend into the higher bits.
	 */
	public static long readLong( byte[] bytes, int pos )
	{
		long v = bytes[ pos ] & 0xFF;
		for( int i = 1; i < 8; i++ )
		{
			v <<= 8;
			v |= bytes[ pos + i ] & 0xFF;
		}
		return v;
	}
	
	/**
	 * 从字节序列读入高低各8字节
	 */
	private void readBytes( byte[] bytes, int pos )
	{
		// Each of the eight rounds shifts in one byte, so after all rounds any previous contents
		// of high and low have been shifted out completely.
		for( int i = 0; i < 8; i++ )
		{
			high <<= 8;
			high |= bytes[ pos + i ] & 0xFFL;
			low <<= 8;
			low |= bytes[ pos + i + 8 ] & 0xFFL;
		}
	}
	
    static
    {
        // Class loading fails with IllegalArgumentException if either table has the wrong length,
        // and every later use of UniId then fails too.
        if( typeNames.length != MAX_UNIID_TYPE )
        {
            throw new IllegalArgumentException( "UniId type description's length MUST == MAX_UNIID_TYPE!" );
        }
        
        new UniId( 0L, 8589934592L /*0x2_00000000*/ );
        
        if( devTypeToIdType.length != 4 )
        {
            throw new IllegalArgumentException( "devType_2_idType must be same length to BaseDevice.MAX_DEV_ROLE!" );
        }
    }
	
	/**
	 * 返回一个可用的独一无二UUID
	 * @param usageType 可使用的类型
	 * @return
	 */
    public static final UniId create( int usageType )
	{
		// Starts as the all-zero id, which is what TYPE_MAC, TYPE_IMEI and any unknown type
		// return.
		UniId uid = new UniId( 0, 0 );
		
		switch(usageType)
		{
			case TYPE_STAMP:
			{
				long now = System.currentTimeMillis();
				long high = 0;
				// Masking clears the top byte of the random high half, while low carries the
				// current time in milliseconds.
				high |= (random.nextLong() & 0x00FFFFFFFFFFFFFFL); //最高8位保留为0
				uid = new UniId( high, now );
			}
			break;
			case TYPE_RAND:
			{
				Random ra =new Random();
				uid = new UniId( ra.nextLong(), ra.nextLong() );
			}
			break;
			case TYPE_UUID:
			{
				UUID randID = UUID.randomUUID();
				uid = new UniId( randID.getMostSignificantBits(), randID.getLeastSignificantBits() );
			}
			break;
			default:
			    //其它类型返回全0的ID
			break;
		}

		return uid;
	}
	
	public static final UniId fromBytes(byte[] bytes)
	{
		// Right-aligns bytes in an 8-byte buffer whose first two bytes are 1 and 0, so a 6-byte
		// MAC gives 01 00 followed by the MAC. Inputs longer than six bytes overwrite those lead
		// bytes, and inputs longer than eight make the arraycopy offset negative, so arraycopy
		// throws.
		byte[] shrink = new byte[8];
		shrink[0] = 1;
		shrink[1] = 0;
		java.lang.System.arraycopy( bytes, 0, shrink, shrink.length - bytes.length, bytes.length );
		return new ShrunkUniId(shrink).toUniId();
	}
	
	/**
	 * 映射索引到所在区间内的偏移
	 * @param index
	 * @return
	 */
	public static int mapIndex( int index )
	{
		// Subtracts the start of whichever band index falls in; for example, 0x8805 is not below
		// 0x87FF but is below 0x8DFF, so it returns 0x8805 - 34816 = 5. Negative input returns -1.
		if( index < 0 ) return -1;
		
		if( index < 0x7FFF )
		{
			return index + 0x0000;
		}
		else if( index < 0x87FF )
		{
			return index - 0x8000;
		}
		else if( index < 0x8DFF	)
		{
			return index - 34816;
		}
		else if( index < 0x8EFF	)
		{
			return index - 36352;
		}
		else if( index < 0x8FFF )
		{
			return index - 36608;
		}
		else if( index < 0xFFFE )
		{
			return index - 36864;
		}
		else
		{
			return index - 65534;
		}
	}
	
	/**
	 * 是否为0或0xFFFF
	 */
	public static boolean isBoundaryValue( int value )
	{
		return value == 0 || value == 0xFFFF;
	}

	public boolean isNonZero()
	{
	    return this.high != 0 || this.low != 0;
	}
	@Override
	public boolean equals(Object o)
	{
 		if( o != null && (o instanceof UniId) )
		{
			UniId id = (UniId)o;
			
			if( id.high == high && id.low == low )
			{
				return true;
			}
		}
		return false;
	}
	
	public int shrunkHash()
	{
	    // Folds the shrunk id's low 48 bits into an int by XORing the upper 16 of those bits onto
	    // the lower 32.
	    long v = this.toShrunk().getLow48();
	    return (int)( v ^ (v >>> 32 ) );
	}
	@Override
	public int hashCode()
	{
	    long h = high | low;
	    return (int)( (h >> 32) + h );
	}
	
    public byte[] toBytes()
    {
        // Produces the same 16-byte big-endian layout the byte[] constructor reads, so new
        // UniId(id.toBytes()) equals id.
        byte[] bs = new byte[16];
        
        putLong( bs, 0, high);
        putLong( bs, 8, low);
        
        return bs;
    }

    @Override
    public String getValue()
    {
        return this.toString();
    }
    @Override
    public UniId setValue( String vstr )
    {
        // Parses through the String constructor, which throws on malformed text before either
        // field changes, then overwrites this instance in place.
        UniId newId = new UniId( vstr );
        
        this.high = newId.high;
        this.low  = newId.low;
        
        return this;
    }
    @Override
    public int decodeLength( byte[] bytes, int pos )
    {
        // Reads high then low from a BufProcessor positioned at pos and returns how many bytes it
        // advanced.
        BufProcessor ioutils = new BufProcessor( bytes, pos );
        int from = ioutils.getReadPos();
        
        this.high = ioutils.readLong( this.high );
        this.low = ioutils.readLong( this.low );
        
        return ioutils.getReadPos() - from;
    }
    @Override
    public int encodeLength( byte[] buffer, int from )
    {
        // Writes in the same high-then-low order that decodeLength reads, and returns the number
        // of bytes written.
        BufProcessor ioutils = new BufProcessor( buffer, from );
        int startLen = ioutils.getWritePos();
        
        ioutils.writeLong( this.high );
        ioutils.writeLong( this.low );
        
        return ioutils.getWritePos() - startLen;
    }
    @Override
    public Object restore( Map<String, Object> map )
    {
        // The keys hid and lid pair with save; ShrunkUniId stores its single value under hid as
        // well.
        high = ISRUtil.getLong( high, "hid", map );
        low  = ISRUtil.getLong( low,  "lid", map );
        
        return this;
    }
    @Override
    public void save( Map<String, Object> map )
    {
        ISRUtil.putLong( high, "hid", map );
        ISRUtil.putLong( low,  "lid", map );
    }
    
    @Override
    public int compareTo( Object another )
    {
        if( ! (another instanceof UniId) )
        {
            throw new ClassCastException( "UniId will only be compared with UniId!" );
        }
        
        UniId other = (UniId) another;
        
        // Orders by the high half and falls back to the low half only when the highs are equal.
        long thisValue = this.high;
        long otherValue = other.high;
        
        //高位相同时比较低位
        if( thisValue == otherValue )
        {
            thisValue = this.low;
            otherValue = other.low;
        }
        
        return thisValue < otherValue ? -1 : ( thisValue == otherValue ? 0 : 1 );
    }
    
    public byte[] toShrunkBytes()
    {
        return this.toShrunk().toBytes6();
    }
	/**
	 * 由高位的低32位与低位的高32位组成
	 */
	public ShrunkUniId toShrunk()
	{
	    // For high 0x1111222233334444 and low 0x5555666677778888 the result is 0x3333444455556666.
	    return new ShrunkUniId( (high << 32 & 0xFFFFFFFF00000000L) | (low >> 32 & 0x00000000FFFFFFFFL) );
	}
	
	/**
	 * 转成UUID
	 * @return
	 */
	public UUID toJavaUuid()
	{
		return new UUID( high, low );
	}
	
	@Override
	public String toString()
	{
		// Canonical UUID text, the same form that setValue and the String constructor parse.
		return "" + new UUID( high, low ).toString();
	}
	
	public static class UniIdInfo
	{
	    public UniId uniId;
	    
	    public int formatVersion = 1;
	    
        // mcu protocol version
	    public int protocolVersion = 0;
	    // mcu firmware version
	    public int     firmwareVersion  = 0;
	    public int     deviceType       = -1;
	    
	    public int     tFlag            = 0;
	    public int     supports         = 0;
	    public int     manufacturerId   = 0;
	    public int     extraFlags       = 0;
	    public boolean isRelease        = true;  // if this uniId is used for release
	    public boolean isValid;
	    
		public byte[] mac = new byte[6];

	    public String    typeName        = ""; //定义在 NetworkConfig 中的类型描述名
	    
	    public static boolean isPresent(UniId id) {
	    	return id != null;
	    }

		/**
		 * Decodes the 16 bytes as follows: byte 0 is the protocol version, 1 the firmware version,
		 * 2-3 a big-endian device type, 4-9 the MAC, 10 supports, 12-13 the manufacturer id, 14
		 * extra flags and 15 tFlag; byte 11 is not read. Returns null for a null id.
		 */
		public static UniIdInfo fromUniId(UniId id) {
	    	if(isPresent(id)) {
	    		UniIdInfo info = new UniIdInfo(); 	
	    		byte[] bytes = id.toBytes();
	    		
	    		info.protocolVersion  = (UnsignedConversions.toUnsignedShort(bytes[0]));
	    		info.firmwareVersion  = (UnsignedConversions.toUnsignedShort(bytes[1]));
	    		info.deviceType       = ( ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF) );
	    		
				System.arraycopy(bytes, 4, info.mac, 0, info.mac.length);
				// uniId is rebuilt from the MAC through fromBytes rather than taken from id.
				info.uniId = UniId.fromBytes(info.mac);
				
	    		int pos = 4 + info.mac.length;
	    		info.supports         = (UnsignedConversions.toUnsignedShort(bytes[pos]));
	    		pos++;
	    		pos++;
				info.manufacturerId   = (int)(UnsignedConversions.toUnsignedLong(((bytes[pos] << 8) & 0xFF00) | (bytes[pos + 1] & 0xFF)));
				pos++;
				pos++;
	    		info.extraFlags       = (bytes[pos ] & 0xFF);
	    		info.tFlag            = (UnsignedConversions.toUnsignedShort(bytes[pos + 1]));
	    		// isRelease needs tFlag bit 1 (value 2); isValid also holds when bits 0 and 2
	    		// (value 5) are both set, so tFlag 5 is valid but not release.
	    		info.isRelease        = ( info.tFlag & 2) == 2;
	    		info.isValid          = info.isRelease || (info.tFlag & 5) == 5;
				info.typeName         = NetworkConfig.DeviceTypes.nameOf( info.deviceType );
	    		return info;
	    	}
	    	return null;
	    }

		@Override
		public String toString()
		{
			return "{ type:" + deviceType +
					", protVer:" +  protocolVersion +
					", fwVer: " + firmwareVersion +
					", manuId:" + manufacturerId +
					", mac:" + HexCodec.toHex(mac) +
					", tFlag: " + tFlag +
					", supports: " + supports +
					", isRelease: " + isRelease +
					", isValid: " + isValid +
					", typeName:" + typeName +
					" }";
		}
	}
	
	public static final class ShrunkUniId implements BufProcessor.LengthCodec, ISaveRestore, Comparable
	{
	    private long value;
	    
	    @Deprecated
	    public ShrunkUniId()
	    {
	        
	    }
	    
	    public ShrunkUniId( long value )
	    {
	        this.value = value;
	    }

	    public ShrunkUniId( byte[] bytes )
	    {
	        this.value = UniId.readLong(bytes, 0);
	    }
	    
        @Override
        public int decodeLength( byte[] bytes, int pos )
        {
            BufProcessor ioutils = new BufProcessor( bytes, pos );
            int from = ioutils.getReadPos();
            
            this.value = ioutils.readLong( this.value );
            
            return ioutils.getReadPos() - from;
        }

        @Override
        public int encodeLength( byte[] buffer, int from )
        {
            BufProcessor ioutils = new BufProcessor( buffer, from );
            int startLen = ioutils.getWritePos();
            
            ioutils.writeLong( this.value );
            
            return ioutils.getWritePos() - startLen;
        }

        @Override
        public Object restore( Map<String, Object> map )
        {
            this.value = ISRUtil.getLong( value, "hid", map );
            
            return this;
        }

        @Override
        public void save( Map<String, Object> map )
        {
            ISRUtil.putLong( value, "hid", map );
        }
        
        public boolean isNonZero()
        {
            return this.value != 0L;
        }
	    /**
	     * Emits the low 48 bits big-endian; for value 0x0100AABBCCDDEEFF it returns AA BB CC DD EE
	     * FF, dropping the top two bytes.
	     */
	    public byte[] toBytes6()
	    {
	        byte[] bs = new byte[6];
	        long high = this.value & 0xFFFFFFFFFFFFL;;
	        for( int i = 0; i < bs.length; i++ )
	        {
	            bs[i] = (byte) (high >> (bs.length - i - 1) * 8);
	        }
	        return bs;
	    }
	    
	    public byte[] toBytes8()
	    {
            byte[] bs = new byte[8];
            UniId.putLong( bs, 0, this.value );
            return bs;
	    }
	    public long getValue() 
	    {
	    	return value;
	    }
	    public long getLow48()
	    {
	        return this.value & 0x0000FFFFFFFFFFFFL;
	    }
	    
	    @Override
	    public String toString()
	    {
	    	return HexCodec.toHex( toBytes8() );
	    }
	    
	    /**
	     * 最高字节为1且低48位超出额定值时返回true
	     */
	    public boolean isOutOfRange()
	    {
	        // Only values whose top byte is 1, as in the buffer fromBytes builds for short inputs,
	        // are tested; their low 48 bits, scaled by the two fixed factors, must exceed 1.0001.
	        if( (this.value >> 56 & 0xFF) == 1 )
	        {
	            double f = this.getLow48();
	            double dev = f * 0.000000125 * 8.0008d;
	            if( dev > 1.0001d )
	            {
	                return true;
	            }
	        }
	        return false;
	    }

	    @Override
	    public ShrunkUniId clone()
	    {
	        return new ShrunkUniId( this.value );
	    }
	    @Override
	    public int hashCode()
	    {
	        return (int)( (this.value >> 32) + this.value );
	    }
	    @Override
	    public boolean equals( Object o )
	    {
	    	return o != null && ( o instanceof ShrunkUniId ) && ((ShrunkUniId)o).value == this.value;
	    }

        @Override
        public int compareTo( Object another )
        {
            if( ! (another instanceof ShrunkUniId) )
            {
                throw new ClassCastException( "ShrunkUniId will only be compared with ShrunkUniId!" );
            }
            
            ShrunkUniId cuniId = (ShrunkUniId) another;
            
            long diff = (this.value - cuniId.value);
            
            return diff != 0 ? ( this.value < cuniId.value ? -1 : 1 ) : 0;
        }
        
	    public UniId toUniId()
	    {
	        long value = this.value;
	        // Zero maps to the all-zero UniId; otherwise the value's upper 32 bits fill the low
	        // half of high and its lower 32 bits fill the high half of low, each ORed with a fixed
	        // constant, which is exactly the part toShrunk extracts back.
	        return value != 0 ? new UniId( 0x8008880800000000L | (value >> 32 & 0x00000000FFFFFFFFL), 0x88088888L | value << 32 ) : new UniId(0, 0);
	    }
	}
}
