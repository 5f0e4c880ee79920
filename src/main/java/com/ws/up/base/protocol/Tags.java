/*
 * Turns raw integer TLV values into graded levels. scale converts a raw value by rules chosen per
 * code. rangeIndex grades an integer TLV by scaling its value with the TLV's own tag as the code,
 * then looking that result up in RANGE_TABLE. It returns the level of the first row whose range
 * holds the value. A tag that has a table but no case in scale, such as 0x10, is graded on its raw
 * value.
 */
package com.ws.up.base.protocol;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/*
 * Tag helpers: TagValueStat grades TLV tag values by range and scales raw values.
 */
public class Tags {
/*TLV值的统计*/
public static class TagValueStat {
  // tag -> { level, lower bound (inclusive), upper bound (exclusive) }
  public static final Map<Integer, double[][]> RANGE_TABLE = new HashMap<Integer, double[][]>() {
    {
      // Rows are checked in order and the first range holding the value wins: raw 5 grades 3, raw
      // 50 grades 1, and any negative value grades -1.
      put(0x10, new double[][] {
          { -1, -Double.MAX_VALUE, 0 }, { 3, 0, 10 },
          { 2, 10, 25 }, { 1, 25, 75 }, { 0, 75, Double.MAX_VALUE }
      });

      // Graded after scale: raw 0xc5 scales to -36, which is below -5 and grades 3. A value on a
      // bound, such as 28, goes to the row it starts, level 1.
      put(0x23, new double[][] {
          { 3, -Double.MAX_VALUE, -5 }, { 2, -5, 10 }, { 1, 10, 18 },
          { 0, 18, 28 }, { 1, 28, 32 }, { 2, 32, 42 }, { 3, 42, Double.MAX_VALUE }
      });

      put(0x11, new double[][] {
          { 3, -Double.MAX_VALUE, -35 }, { 2, -35, -15 },
          { 1, -15, 0 }, { 0, 0, 65 }, { 1, 65, 95 }, { 2, 95, 105 }, { 3, 105, Double.MAX_VALUE }
      });

      put(0x24, new double[][] {
          { -1, -Double.MAX_VALUE, 0 }, { 3, 0, 10 },
          { 2, 10, 30 }, { 0, 30, 60 }, { 1, 60, 80 }, { 2, 80, Double.MAX_VALUE }
      });

      // The catch-all -1 row comes last, so it only takes values outside 1 to 5, such as 7; 4.5
      // would grade 3.
      put(0x29, new double[][] {
          { 0, 1, 2 }, { 1, 2, 3 }, { 2, 3, 4 },
          { 3, 4, 5 }, { -1, -Double.MAX_VALUE, Double.MAX_VALUE }
      });
      put(0x2a, new double[][] {
          { 0, 1, 2 }, { 1, 2, 3 }, { 2, 3, 4 },
          { 3, 4, 6 }, { -1, -Double.MAX_VALUE, Double.MAX_VALUE }
      });
      // With integer values, raw 0 grades 0, raw 1 grades 3 and anything else grades -1.
      put(0x2d, new double[][] {
          { 0, 0, 1 }, { 3, 1, 2 }, { -1, -Double.MAX_VALUE, Double.MAX_VALUE }
      });
      put(0x2b, new double[][] {
          { 0, 0, 1 }, { 3, 1, 2 }, { -1, -Double.MAX_VALUE, Double.MAX_VALUE }
      });
      put(0x2c, new double[][] {
          { 0, 0, 1 }, { 3, 1, 2 }, { -1, -Double.MAX_VALUE, Double.MAX_VALUE }
      });
      put(0x2e, new double[][] {
          { 0, 0, 1 }, { 3, 1, 2 }, { -1, -Double.MAX_VALUE, Double.MAX_VALUE }
      });
      put(0x2f, new double[][] {
          { 0, 0, 1 }, { 3, 1, 2 }, { -1, -Double.MAX_VALUE, Double.MAX_VALUE }
      });
      put(0x30, new double[][] {
          { 0, 0, 1 }, { 3, 1, 2 }, { -1, -Double.MAX_VALUE, Double.MAX_VALUE }
      });
      put(0x31, new double[][] {
          { 0, 0, 1 }, { 3, 1, 2 }, { -1, -Double.MAX_VALUE, Double.MAX_VALUE }
      });

    }
  };

  /**
   * TLV值的存储映射
   * @param mapCode
   * @param value
   * @return double
   * */
  public static double scale(int mapCode, long value) {
    switch (mapCode) {
      case 0x51:
        return (value == 0) ? 1 : value;
      case 0x11:
      case 0x23:
        // Raw values above 0xc0 map to (value - 0xc0) - 41, so 0xc1 gives -40; values up to 0xc0
        // pass unchanged.
        if (value > 0xc0) {
          return (value - 0xc0) - 41;
        }
        return value;
      case 0xa0:
        return value / 1000.0;
      case 0x56:
        return value / 1000.0;
      case 0x57:
        return value / 100.0;
      case 0x121:
      case 0x120:
      case 0x62:
        // 最高位（bit 15）置位时，低15位的值乘以100
        long prefix = (value & 0x8000);
        long unit_base = value & 0x7fff;
        // With bit 15 set, 0x8005 keeps its low bits 5 and multiplies them to 500; 0x0005 stays 5.
        unit_base = (prefix != 0) ? unit_base * 100 : unit_base;

        return unit_base;
      case 0x59:
        // 最高位未置位时低15位单位为0.1，置位时单位为10，结果减去273.15
        prefix = (value & 0x8000);
        // Raw 3000 with bit 15 clear gives 300.0; minus 273.15 that is 26.85, rounded half up to
        // one place as 26.9.
        double new_val = (prefix == 0) ? (value & 0x7fff) / 10.0 : (value & 0x7fff) * 10L;
        return new BigDecimal(new_val - 273.15).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    return value;
  }

  /**
   * Tlv 离散化 位置
   * @param tlv
   * @return int
   * */
  public static int rangeIndex(BaseProt.TlvHeader tlv) {
    if (tlv != null && tlv instanceof BaseProt.TlvIntProt) {
      // TlvIntProt
      int val = tlv.tag;
      BaseProt.TlvIntProt sTLV = (BaseProt.TlvIntProt) tlv;
      double scaleVal = scale(val, sTLV.value);

      double[][] rangeTable = RANGE_TABLE.get(val);
      if (rangeTable != null) {
        for (double[] range : rangeTable) {
          if (scaleVal >= range[1] && scaleVal < range[2]) {
            return (int) range[0];
          }
        }
      }
      // An integer TLV whose tag has no table, or whose value fits no row, grades 0, the same as a
      // value in a level-0 range.
      return 0;
    }
    return -1;
  }
}
}
