/*
 * Holds one sensor reading as a SensorType plus a fixed-length byte payload, and converts between
 * application values and those bytes. The static factories check an input, scale it to an unsigned
 * integer where the type needs it, and write it through writeValue and ByteCodec into a
 * zero-filled payload. The payload's length comes from encodedValueSizes, indexed by the type's
 * ordinal. getValue runs the reverse path and decodes the payload into a map of named values,
 * while getEncodedType, getEncodedValue and setEncodedValue give code in the same package the raw
 * bytes. The ordinal is also the table index, the two-byte encoded type and the parcel tag, so
 * SensorType declaration order, the size table and the parcel format must change together.
 */
package com.calterex.csrmesh2;

import android.os.Parcel;
import android.os.Parcelable;

import com.calterex.internal.mesh_le.ByteCodec;

import java.util.HashMap;

/**
 * The type is fixed once an instance is built, and so is the payload length. Only the payload
 * contents can change afterwards, through writeValue inside the factories or setEncodedValue from
 * the package.
 */
public class SensorValue implements Parcelable
{
  /*
   * Number of bytes used to encode type.
   */
  protected static final int LENGTH_TYPE = 2;

  /*
   * Creator for Parcelable interface.
   */
  public static final Creator<SensorValue> CREATOR = new Creator<SensorValue>()
  {
    // Delegates to the Parcel constructor, which must read fields in exactly the order
    // writeToParcel writes them: the ordinal int first, then the byte array.
    public SensorValue createFromParcel(Parcel in)
    {
      return new SensorValue(in);
    }

    // Required by Parcelable for typed arrays; every slot starts as null until the framework fills
    // it.
    public SensorValue[] newArray(int size)
    {
      return new SensorValue[size];
    }
  };

  /*
   * Encoded value size in bytes for each sensor type, indexed by the ordinal of
   * the sensor type.
   */
  private static final int[] encodedValueSizes = { 0, 2, 4, 2, 1, 1, 2, 1, 1,
      1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 2, 2, 2, 1, 2, 2, 2, 1, 1, 1,
      1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 2, 2, 1, 1, 1, 1, 2, 2, 1, 1, 2, 2,
      2, 2, 1, 1, 1, 1, 2 };

  /**
   * Chosen at construction and never reassigned. Its ordinal selects the payload size, the encoded
   * type bytes and the parcel tag, and the enum constant selects the decoding branch in getValue.
   */
  private SensorType type;

  /**
   * Factory-built values size this from encodedValueSizes and never replace the array, so its
   * length stays constant. A parcel may supply any length, and a null array from a parcel is
   * replaced by an empty one.
   */
  private byte[] payload;

  /**
   * Implemented by the state and direction enums below: getValue() is the code that the factories
   * write into the payload and that getValue looks up again.
   */
  private interface Coded
  {
    int getValue();
  }

  /**
   * The state of the cooker hob.
   */
  public enum CookerHobState implements Coded
  {
    /**
     * The hob is off and cold.
     */
    OFF_COLD(0x00),

    /**
     * The hob is off, but still hot.
     */
    OFF_HOT(0x0A),

    /**
     * The hob is set to level 8.
     */
    LEVEL_8(0x08),

    /**
     * The hob is set to maximum, level 9.
     */
    LEVEL_9(0x09),

    /**
     * The hob is set to level 4.
     */
    LEVEL_4(0x04),

    /**
     * The hob is set to level 5.
     */
    LEVEL_5(0x05),

    /**
     * The hob is set to level 6.
     */
    LEVEL_6(0x06),

    /**
     * The hob is set to level 7.
     */
    LEVEL_7(0x07),

    /**
     * The hob is set to level 1.
     */
    LEVEL_1(0x01),

    /**
     * The hob is set to level 2.
     */
    LEVEL_2(0x02),

    /**
     * The hob is set to level 3.
     */
    LEVEL_3(0x03);

    /**
     * The code that the factory methods write into the payload. It is independent of the
     * constant's place in the declaration: OFF_HOT is declared second but carries 0x0A, and
     * LEVEL_8 is third with 0x08.
     */
    private final int value;

    CookerHobState(int value)
    {
      this.value = value;
    }

    /**
     * Returns the numerical value represented by the cooker hob state.
     * 
     * @return The numerical value represented by the cooker hob state.
     */
    public int getValue()
    {
      return value;
    }
  }

  /**
   * The state of the appliance (washing machine, dishwasher, clothes dryer or
   * toaster).
   */
  public enum ApplianceState implements Coded
  {
    /**
     * The appliance is in the washing state.
     */
    WASHING(0x04),

    /**
     * The appliance is in the cooling down state.
     */
    COOLING_DOWN(0x02),

    /**
     * The appliance is idle.
     */
    IDLE(0x00),

    /**
     * The appliance is in the heating up state.
     */
    HEATING_UP(0x01),

    /**
     * The appliance is in the post-wash state.
     */
    POST_WASH(0x05),

    /**
     * The appliance is in the pre-wash state.
     */
    PRE_WASH(0x03);

    /**
     * The single-byte code written by washingMachineState, dishWasherState, clothesDryerState and
     * toasterState. Declaration order differs from code order: WASHING is declared first but
     * carries 0x04, and IDLE, declared third, is 0.
     */
    private final int value;

    ApplianceState(int value)
    {
      this.value = value;
    }

    /**
     * Returns the numerical value represented by the appliance state.
     * 
     * @return The numerical value represented by the appliance state.
     */
    public int getValue()
    {
      return value;
    }
  }

  /**
   * The state of the door.
   */
  public enum DoorState implements Coded
  {
    /**
     * The door is unlocked and open.
     */
    OPEN_UNLOCKED(0x02),

    /**
     * The door is unlocked and closed.
     */
    CLOSED_UNLOCKED(0x01),

    /**
     * The door is locked and closed.
     */
    CLOSED_LOCKED(0x00);

    /**
     * The single-byte code written by internalDoor and externalDoor. Here the declaration order is
     * the reverse of the code order, so CLOSED_LOCKED, the last constant, is code 0.
     */
    private final int value;

    DoorState(int value)
    {
      this.value = value;
    }

    /**
     * Returns the numerical value represented by the door state.
     * 
     * @return The numerical value represented by the door state.
     */
    public int getValue()
    {
      return value;
    }
  }

  /**
   * The state of the window.
   */
  public enum WindowState implements Coded
  {
    /**
     * The window is open and secure.
     */
    OPEN_SECURE(0x02),

    /**
     * The window is open and insecure.
     */
    OPEN_INSECURE(0x03),

    /**
     * The window is closed and secure.
     */
    CLOSED_SECURE(0x00),

    /**
     * The window is closed and insecure.
     */
    CLOSED_INSECURE(0x01);

    /**
     * The single-byte code written by internalWindow and externalWindow. OPEN_SECURE is declared
     * first with code 2, while CLOSED_SECURE, declared third, is code 0.
     */
    private final int value;

    WindowState(int value)
    {
      this.value = value;
    }

    /**
     * Returns the numerical value represented by the window state.
     * 
     * @return The numerical value represented by the window state.
     */
    public int getValue()
    {
      return value;
    }
  }

  /**
   * The state of the seat.
   */
  public enum SeatState implements Coded
  {
    /**
     * The seat is continuously occupied.
     */
    CONTINUOUSLY_OCCUPIED(0x02),

    /**
     * The seat is occupied.
     */
    OCCUPIED(0x01),

    /**
     * The seat is empty.
     */
    EMPTY(0x00);

    /**
     * The code written by seatOccupied. Declaration order is the reverse of code order: EMPTY is
     * last but carries 0.
     */
    private final int value;

    SeatState(int value)
    {
      this.value = value;
    }

    /**
     * Returns the numerical value represented by the seat state.
     * 
     * @return The numerical value represented by the seat state.
     */
    public int getValue()
    {
      return value;
    }
  }

  /**
   * Compass direction, encoded as an 8-bit value where north is 0 and each
   * sixteenth of a full turn clockwise adds 16.
   */
  public enum Direction implements Coded
  {
    /**
     * The constants are not declared in compass order. NORTH, code 0x00, is the third constant,
     * SOUTH, code 0x80, is the last, and WEST writes 0xC0. windDirection and windDirectionGust
     * write getValue(), not ordinal().
     */
    NORTH_OF_NORTH_WEST(0xF0), EAST_OF_SOUTH_EAST(0x50), NORTH(0x00), SOUTH_OF_SOUTH_EAST(
        0x70), EAST_OF_NORTH_EAST(0x30), WEST(0xC0), WEST_OF_SOUTH_WEST(0xB0), NORTH_EAST(
        0x20), SOUTH_OF_SOUTH_WEST(0x90), WEST_OF_NORTH_WEST(0xD0), SOUTH_EAST(
        0x60), SOUTH_WEST(0xA0), NORTH_WEST(0xE0), NORTH_OF_NORTH_EAST(0x10), EAST(
        0x40), SOUTH(0x80);

    /**
     * Every code is a multiple of 0x10 from 0x00 to 0xF0, so each one fits in the single payload
     * byte that the wind direction types reserve.
     */
    private final int value;

    Direction(int value)
    {
      this.value = value;
    }

    /**
     * Returns the numerical value represented by the direction.
     * 
     * @return The numerical value represented by the direction.
     */
    public int getValue()
    {
      return value;
    }
  }

  /**
   * The direction of motion with respect to the device to which the sensor is
   * attached.
   */
  public enum ForwardBackward implements Coded
  {
    /**
     * The direction of motion is forward.
     */
    FORWARD(0x01),

    /**
     * The direction of motion is backwards.
     */
    BACKWARDS(0x02);

    /**
     * The codes start at 1, so no constant encodes as zero. Zero is the byte a freshly constructed
     * DESIRED_FAN_SPEED payload holds until desiredFanSpeed writes into it.
     */
    private final int value;

    ForwardBackward(int value)
    {
      this.value = value;
    }

    /**
     * Returns the numerical value represented by the direction.
     * 
     * @return The numerical value represented by the direction.
     */
    public int getValue()
    {
      return value;
    }
  }

  /**
   * The state of movement detection.
   */
  public enum MovementState implements Coded
  {
    /**
     * Movement has been detected.
     */
    MOVEMENT_DETECTED(0x01),

    /**
     * No movement has been detected.
     */
    NO_MOVEMENT(0x00);

    /**
     * The code written by passiveInfraredState. The declaration order is the reverse of the code
     * order: MOVEMENT_DETECTED is declared first and carries 1.
     */
    private final int value;

    MovementState(int value)
    {
      this.value = value;
    }

    /**
     * Returns the numerical value represented by the movement state.
     * 
     * @return The numerical value represented by the movement state.
     */
    public int getValue()
    {
      return value;
    }
  }

  /**
   * Represents the various sensor types.
   */
  public enum SensorType
  {
    /**
     * An unknown type of sensor value.
     */
    UNKNOWN,

    /**
     * The internal air temperature, in kelvin.
     */
    INTERNAL_AIR_TEMPERATURE,

    /**
     * The temperature of the air outside the house.
     */
    EXTERNAL_AIR_TEMPERATURE,

    /**
     * The desired temperature of the air in a room.
     */
    DESIRED_AIR_TEMPERATURE,

    /**
     * The internal humidity, as a percentage.
     */
    INTERNAL_HUMIDITY,

    /**
     * The humidity outside the house, as a percentage.
     */
    EXTERNAL_HUMIDITY,

    /**
     * The external dewpoint, in kelvin.
     */
    EXTERNAL_DEWPOINT,

    /**
     * The state of an internal (interior) door.
     */
    INTERNAL_DOOR,

    /**
     * The state of an external (exterior) door.
     */
    EXTERNAL_DOOR,

    /**
     * The state of an internal (interior) window.
     */
    INTERNAL_WINDOW,

    /**
     * The state of an external window.
     */
    EXTERNAL_WINDOW,

    /**
     * The energy output of the sun, in watts per square metre.
     */
    SOLAR_ENERGY,

    /**
     * The number of activations of a sensor.
     */
    NUMBER_OF_ACTIVATIONS,

    /**
     * The temperature of a fridge, in kelvin.
     */
    FRIDGE_TEMPERATURE,

    /**
     * The desired temperature of a fridge, in kelvin.
     */
    DESIRED_FRIDGE_TEMPERATURE,

    /**
     * The temperature of a freezer, in kelvin.
     */
    FREEZER_TEMPERATURE,

    /**
     * The desired temperature of a freezer, in kelvin.
     */
    DESIRED_FREEZER_TEMPERATURE,

    /**
     * The temperature of an oven, in kelvin.
     */
    OVEN_TEMPERATURE,

    /**
     * The desired temperature of an oven, in kelvin.
     */
    DESIRED_OVEN_TEMPERATURE,

    /**
     * The state of an occupancy sensor in a seat.
     */
    SEAT_OCCUPIED,

    /**
     * The state of a washing machine.
     */
    WASHING_MACHINE_STATE,

    /**
     * The state of a dish washer.
     */
    DISH_WASHER_STATE,

    /**
     * The state of a clothes dryer.
     */
    CLOTHES_DRYER_STATE,

    /**
     * The state of a toaster.
     */
    TOASTER_STATE,

    /**
     * The carbon dioxide concentration in parts-per-million.
     */
    CARBON_DIOXIDE,

    /**
     * The carbon monoxide concentration in parts-per-million.
     */
    CARBON_MONOXIDE,

    /**
     * The smoke concentration in micrograms per cubic metre.
     */
    SMOKE,

    /**
     * The level of water in a container, as a percentage.
     */
    WATER_LEVEL,

    /**
     * The temperature of hot water, in kelvin.
     */
    HOT_WATER_TEMPERATURE,

    /**
     * The temperature of cold water, in kelvin.
     */
    COLD_WATER_TEMPERATURE,

    /**
     * The desired temperature of water, in kelvin.
     */
    DESIRED_WATER_TEMPERATURE,

    /**
     * The state of the back left cooker hob.
     */
    COOKER_HOB_BACK_LEFT_STATE,

    /**
     * The desired state of the back left cooker hob.
     */
    DESIRED_COOKER_HOB_BACK_LEFT_STATE,

    /**
     * The state of the front left cooker hob.
     */
    COOKER_HOB_FRONT_LEFT_STATE,

    /**
     * The desired state of the front left cooker hob.
     */
    DESIRED_COOKER_HOB_FRONT_LEFT_STATE,

    /**
     * The state of the back middle cooker hob.
     */
    COOKER_HOB_BACK_MIDDLE_STATE,

    /**
     * The desired state of the back middle cooker hob.
     */
    DESIRED_COOKER_HOB_BACK_MIDDLE_STATE,

    /**
     * The state of the front middle cooker hob.
     */
    COOKER_HOB_FRONT_MIDDLE_STATE,

    /**
     * The desired state of the front middle cooker hob.
     */
    DESIRED_COOKER_HOB_FRONT_MIDDLE_STATE,

    /**
     * The state of the back right cooker hob.
     */
    COOKER_HOB_BACK_RIGHT_STATE,

    /**
     * The desired state of the back right cooker hob.
     */
    DESIRED_COOKER_HOB_BACK_RIGHT_STATE,

    /**
     * The state of the front right cooker hob.
     */
    COOKER_HOB_FRONT_RIGHT_STATE,

    /**
     * The desired state of the front right cooker hob.
     */
    DESIRED_COOKER_HOB_FRONT_RIGHT_STATE,

    /**
     * The alarm time is set as a time of day as a number of minutes past
     * midnight.
     */
    DESIRED_WAKEUP_ALARM_TIME,

    /**
     * The alarm time is set as a time of day as a number of minutes past
     * midnight.
     */
    DESIRED_SECOND_WAKEUP_ALARM_TIME,

    /**
     * The Passive Infra-red state.
     */
    PASSIVE_INFRARED_STATE,

    /**
     * Water Flow rate.
     */
    WATER_FLOWING,

    /**
     * The desired flow rate of water.
     */
    DESIRED_WATER_FLOW,

    /**
     * The level of ambient environmental noise, measured in decibels.
     */
    AUDIO_LEVEL,

    /**
     * The desired level of audio, measured in decibels.
     */
    DESIRED_AUDIO_LEVEL,

    /**
     * The speed of a fan, as a percentage.
     */
    FAN_SPEED,

    /**
     * The desired direction of a fan.
     */
    DESIRED_FAN_SPEED,

    /**
     * The speed of the wind, measured in centimetres per second.
     */
    WIND_SPEED,

    /**
     * The speed of the wind gust, measured in centimetres per second.
     */
    WIND_SPEED_GUST,

    /**
     * The direction of the wind, measured in compass directions.
     */
    WIND_DIRECTION,

    /**
     * The direction of the wind gust, measured in compass directions.
     */
    WIND_DIRECTION_GUST,

    /**
     * The total millimetres of rainfall for the last hour.
     */
    RAIN_FALL_LAST_HOUR,

    /**
     * The total millimetres of rainfall for the day.
     */
    RAIN_FALL_TODAY,

    /**
     * The air pressure.
     */
    BAROMETRIC_PRESSURE,

    /**
     * The temperature of the soil, measured in Kelvin.
     */
    SOIL_TEMPERATURE,

    /**
     * The mositiure of the soil, as a percentage.
     */
    SOIL_MOISURE,

    /**
     * The current position of an open window.
     */
    WINDOW_COVER_POSITION,

    /**
     * The desired position of an open window.
     */
    DESIRED_WINDOW_COVER_POSITION,

    /**
     * A generic one byte value.
     */
    GENERIC_1_BYTE,

    /**
     * A generic two byte value.
     */
    GENERIC_2_BYTE;
  }

  /**
   * Creates a sensor value from a parcel.
   * 
   * @param in
   *          The parcel containing the sensor value.
   */
  public SensorValue(Parcel in)
  {
    // The type travels as its ordinal, written by writeToParcel ahead of the payload. Reading it
    // first keeps this constructor in step with that write order.
    int ordinal = in.readInt();
    SensorType[] types = SensorType.values();
    // An ordinal outside 0..values().length-1, such as -1 or 65 (one past GENERIC_2_BYTE, the 65th
    // constant), becomes UNKNOWN instead of throwing. getValue then returns null for such a value
    // through its default branch.
    type = (ordinal >= 0 && ordinal < types.length) ? types[ordinal]
        : SensorType.UNKNOWN;
    // The array is taken as the parcel supplies it. Its length is not compared with
    // encodedValueSizes here, so getValue's length check is what stops a short payload from being
    // decoded.
    payload = in.createByteArray();
    if (payload == null)
    {
      // A null array becomes empty, so the later length reads, clone() and System.arraycopy never
      // meet null. For any type with a nonzero table size, an empty payload makes getValue return
      // null.
      payload = new byte[0];
    }
  }

  /**
   * Creates a sensor value of the given type.
   * 
   * @param mType
   *          The type of the sensor value to create.
   */
  SensorValue(SensorType mType)
  {
    // This constructor is package-private, so code outside the package gets values only from the
    // static factories or from a parcel. A null mType throws NullPointerException at the ordinal()
    // call on the next line.
    type = mType;
    // Allocates a zero-filled payload whose size comes from the table. For example,
    // EXTERNAL_AIR_TEMPERATURE (ordinal 2) gets 4 bytes, enough for the lower and upper readings
    // at offsets 0 and 2, and UNKNOWN gets 0. A SensorType constant with no table entry would
    // throw ArrayIndexOutOfBoundsException here.
    payload = new byte[encodedValueSizes[type.ordinal()]];
  }

  // Value setting methods.

  /*
   * Write the given value into the payload, at the given offset, with the given
   * length.
   * 
   * @param value The value to encode.
   * 
   * @param offset The offset at which to write the value.
   * 
   * @param length The number of bytes the value can be encoded into.
   * 
   * @throws Illegal Argument Exception Thrown if length is bigger than 4.
   */
  private void writeValue(long value, int offset, int length)
  {
    if (length > 4)
    {
      throw new IllegalArgumentException(
          "Length is too big for a sensor value.");
    }
    // Writes into the shared payload in place. It passes the same trailing true flag that every
    // ByteCodec call in this class passes, so getValue reads the bytes back the way they were
    // written. Every caller here passes a length of 1 or 2.
    ByteCodec.encode(value, payload, offset, length, true);
  }

  /*
   * Returns the element of the given array whose code is the given value, or
   * null if no element has that code.
   */
  private static <T extends Coded> T enumFromValue(T[] values, int value)
  {
    // An unmatched code gives null, so getValue stores a null map entry instead of throwing. With
    // Direction, a byte that is not a multiple of 16 yields null.
    for (T element : values)
    {
      if (element.getValue() == value)
      {
        return element;
      }
    }
    return null;
  }

  /**
   * Returns an audio level sensor value.
   * 
   * @param decibels
   *          Audio level in decibels in the range [0, 255].
   * @return The audio level sensor value.
   * @throws IllegalArgumentException
   *           If decibels is not in the range [0, 255].
   */
  public static SensorValue audioLevel(int decibels)
  {
    // The object is built before the range check. An invalid input therefore throws, and the
    // caller never receives a value whose payload was left unwritten.
    SensorValue value = new SensorValue(SensorType.AUDIO_LEVEL);
    // 0xFF is the largest unsigned value one byte can hold. For example, 70 dB is stored as the
    // single byte 70 (0x46).
    if (decibels < 0 || decibels > 0xFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(decibels, 0, 1);
    return value;
  }

  /**
   * Returns an air pressure sensor value.
   * 
   * @param pascals
   *          Barometric pressure in Pascals in the range [0, 65535].
   * @return The barometric pressure sensor value.
   * @throws IllegalArgumentException
   *           If pascals is not in the range [0, 65535].
   */
  public static SensorValue barometricPressure(int pascals)
  {
    // Pascals are stored unscaled in two bytes. For example, 50000 Pa is accepted as is, while any
    // figure above 0xFFFF (65535) is rejected before anything is written.
    SensorValue value = new SensorValue(SensorType.BAROMETRIC_PRESSURE);
    if (pascals < 0 || pascals > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(pascals, 0, 2);
    return value;
  }

  /**
   * Returns a carbon dioxide sensor value.
   * 
   * @param concentration
   *          Carbon dioxide concentration in the range [0, 65535/1e6].
   * @return The carbon dioxide sensor value.
   * @throws IllegalArgumentException
   *           If concentration is not in the range [0, 65535/1e6].
   */
  public static SensorValue carbonDioxide(float concentration)
  {
    SensorValue value = new SensorValue(SensorType.CARBON_DIOXIDE);
    // Dividing in double by 1e-6 turns the fraction into a whole count of millionths, truncated
    // toward zero. For example, 0.0004 becomes 400, and the largest accepted input is about
    // 0.065535.
    long encodedValue = (long) ((double) concentration / 1e-6);
    // A negative input gives a negative count and is rejected. NaN casts to 0 under Java's
    // conversion rules, so it is accepted and stored as zero. Infinity casts to Long.MAX_VALUE and
    // fails.
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a carbon monoxide sensor value.
   * 
   * @param concentration
   *          Carbon monoxide concentration in the range [0, 65535/1e6].
   * @return The carbon monoxide sensor value.
   * @throws IllegalArgumentException
   *           If concentration is not in the range [0, 65535/1e6].
   */
  public static SensorValue carbonMonoxide(float concentration)
  {
    SensorValue value = new SensorValue(SensorType.CARBON_MONOXIDE);
    // Uses the same millionths scaling and the same 0xFFFF ceiling as carbonDioxide; only the
    // SensorType differs. For example, 0.00001 becomes 10.
    long encodedValue = (long) ((double) concentration / 1e-6);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a clothes dryer state sensor value.
   * 
   * @param state
   *          State of the clothes dryer.
   * @return The clothes dryer state sensor value.
   */
  public static SensorValue clothesDryerState(ApplianceState state)
  {
    SensorValue value = new SensorValue(SensorType.CLOTHES_DRYER_STATE);
    // Writes the state's code, not its ordinal, so HEATING_UP writes 1 and WASHING writes 4. A
    // null state throws NullPointerException at getValue().
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a cold water temperature sensor value.
   * 
   * @param kelvin
   *          Temperature of the water in Kelvin in the range [0, 2047.97].
   * @return The cold water temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue coldWaterTemperature(float kelvin)
  {
    SensorValue value = new SensorValue(SensorType.COLD_WATER_TEMPERATURE);
    // Dividing by 0.03125 is the same as multiplying by 32, which gives steps of 1/32 K. For
    // example, 283.15 K becomes 9060.8, is truncated to 9060, and getValue turns that back into
    // 283.125 K.
    long encodedValue = (long) (kelvin / 0.03125f);
    // 0xFFFF × 0.03125 = 2047.96875 is the top of the accepted range. Because the cast truncates
    // toward zero, inputs between -0.03125 and 0 become 0 and pass the check.
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a cooker hob back left state sensor value.
   * 
   * @param state
   *          State of the hob.
   * @return The cooker hob back left state sensor value.
   */
  public static SensorValue cookerHobBackLeftState(CookerHobState state)
  {
    // Each hob position has its own SensorType, but all of them carry the same one-byte
    // CookerHobState code. For example, LEVEL_9 writes 0x09 and OFF_HOT writes 0x0A.
    SensorValue value = new SensorValue(SensorType.COOKER_HOB_BACK_LEFT_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a cooker hob back middle state sensor value.
   * 
   * @param state
   *          State of the hob.
   * @return The cooker hob back middle state sensor value.
   */
  public static SensorValue cookerHobBackMiddleState(CookerHobState state)
  {
    // Same one-byte hob code as the other positions, tagged as the back middle hob; a null state
    // throws NullPointerException before anything is written.
    SensorValue value = new SensorValue(SensorType.COOKER_HOB_BACK_MIDDLE_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a cooker hob back right state sensor value.
   * 
   * @param state
   *          State of the hob.
   * @return The cooker hob back right state sensor value.
   */
  public static SensorValue cookerHobBackRightState(CookerHobState state)
  {
    // Writes the hob code under the back right type; OFF_COLD leaves the byte at 0, the same as a
    // freshly constructed payload.
    SensorValue value = new SensorValue(SensorType.COOKER_HOB_BACK_RIGHT_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a cooker hob front left state sensor value.
   * 
   * @param state
   *          State of the hob.
   * @return The cooker hob front left state sensor value.
   */
  public static SensorValue cookerHobFrontLeftState(CookerHobState state)
  {
    // Tagged as the front left hob; LEVEL_1 writes 0x01.
    SensorValue value = new SensorValue(SensorType.COOKER_HOB_FRONT_LEFT_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a cooker hob front middle state sensor value.
   * 
   * @param state
   *          State of the hob.
   * @return The cooker hob front middle state sensor value.
   */
  public static SensorValue cookerHobFrontMiddleState(CookerHobState state)
  {
    // Tagged as the front middle hob, with the same single-byte state code as the other positions.
    SensorValue value = new SensorValue(
        SensorType.COOKER_HOB_FRONT_MIDDLE_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a cooker hob front right state sensor value.
   * 
   * @param state
   *          State of the hob.
   * @return The cooker hob front right state sensor value.
   */
  public static SensorValue cookerHobFrontRightState(CookerHobState state)
  {
    // Tagged as the front right hob; the payload is exactly one byte, so the code fills it
    // completely.
    SensorValue value = new SensorValue(SensorType.COOKER_HOB_FRONT_RIGHT_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a desired air temperature sensor value.
   * 
   * @param kelvin
   *          Temperature of the air in Kelvin in the range [0, 2047.97].
   * @return The desired air temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue desiredAirTemperature(float kelvin)
  {
    SensorValue value = new SensorValue(SensorType.DESIRED_AIR_TEMPERATURE);
    // Uses the same 1/32 K step as the other temperatures. For example, 294.15 K becomes 9412.8
    // and is stored as 9412.
    long encodedValue = (long) (kelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a desired audio level sensor value.
   * 
   * @param decibels
   *          Audio level in decibels in the range [0, 255].
   * @return The desired audio level sensor value.
   * @throws IllegalArgumentException
   *           If decibels is not in the range [0, 255].
   */
  public static SensorValue desiredAudioLevel(int decibels)
  {
    SensorValue value = new SensorValue(SensorType.DESIRED_AUDIO_LEVEL);
    // Same one-byte decibel bounds as audioLevel, stored under the desired audio level type.
    if (decibels < 0 || decibels > 0xFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(decibels, 0, 1);
    return value;
  }

  /**
   * Returns a desired cooker hob back left state sensor value.
   * 
   * @param state
   *          Desired state of the hob.
   * @return The desired cooker hob state sensor value.
   */
  public static SensorValue desiredCookerHobBackLeftState(CookerHobState state)
  {
    // The desired hob types reuse CookerHobState, so a desired LEVEL_5 writes 0x05, exactly as the
    // current-state factory would.
    SensorValue value = new SensorValue(
        SensorType.DESIRED_COOKER_HOB_BACK_LEFT_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a desired cooker hob back middle state sensor value.
   * 
   * @param state
   *          Desired state of the hob.
   * @return The desired cooker hob state sensor value.
   */
  public static SensorValue desiredCookerHobBackMiddleState(
      CookerHobState state)
  {
    // Desired back middle hob; one byte holding the state's code.
    SensorValue value = new SensorValue(
        SensorType.DESIRED_COOKER_HOB_BACK_MIDDLE_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a desired cooker hob back right state sensor value.
   * 
   * @param state
   *          Desired state of the hob.
   * @return The desired cooker hob state sensor value.
   */
  public static SensorValue desiredCookerHobBackRightState(CookerHobState state)
  {
    // Desired back right hob; one byte holding the state's code.
    SensorValue value = new SensorValue(
        SensorType.DESIRED_COOKER_HOB_BACK_RIGHT_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a desired cooker hob front left state sensor value.
   * 
   * @param state
   *          Desired state of the hob.
   * @return The desired cooker hob state sensor value.
   */
  public static SensorValue desiredCookerHobFrontLeftState(CookerHobState state)
  {
    // Desired front left hob; one byte holding the state's code.
    SensorValue value = new SensorValue(
        SensorType.DESIRED_COOKER_HOB_FRONT_LEFT_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a desired cooker hob front middle state sensor value.
   * 
   * @param state
   *          Desired state of the hob.
   * @return The desired cooker hob state sensor value.
   */
  public static SensorValue desiredCookerHobFrontMiddleState(
      CookerHobState state)
  {
    // Desired front middle hob; one byte holding the state's code.
    SensorValue value = new SensorValue(
        SensorType.DESIRED_COOKER_HOB_FRONT_MIDDLE_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a desired cooker hob front right state sensor value.
   * 
   * @param state
   *          Desired state of the hob.
   * @return The desired cooker hob state sensor value.
   */
  public static SensorValue desiredCookerHobFrontRightState(
      CookerHobState state)
  {
    // Desired front right hob; one byte holding the state's code.
    SensorValue value = new SensorValue(
        SensorType.DESIRED_COOKER_HOB_FRONT_RIGHT_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a desired fan speed sensor value.
   * 
   * @param direction
   *          The direction of motion with respect to the device to which the
   *          sensor is attached.
   * @return The desired fan speeed sensor value.
   */
  public static SensorValue desiredFanSpeed(ForwardBackward direction)
  {
    SensorValue value = new SensorValue(SensorType.DESIRED_FAN_SPEED);
    // The payload holds a ForwardBackward code, 1 for FORWARD or 2 for BACKWARDS, in one byte.
    // getValue reports it under the key forwardBackward.
    value.writeValue(direction.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a desired freezer temperature sensor value.
   * 
   * @param kelvin
   *          Temperature of the freezer inside in Kelvin in the range [0,
   *          2047.97].
   * @return The desired freezer temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue desiredFreezerTemperature(float kelvin)
  {
    SensorValue value = new SensorValue(
        SensorType.DESIRED_FREEZER_TEMPERATURE);
    // Uses the 1/32 K scaling. For example, 255.15 K becomes 8164.8 and is stored as 8164.
    long encodedValue = (long) (kelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a desired fridge temperature sensor value.
   * 
   * @param kelvin
   *          Temperature of the fridge in Kelvin in the range [0, 2047.97].
   * @return The desired fridge temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue desiredFridgeTemperature(float kelvin)
  {
    SensorValue value = new SensorValue(SensorType.DESIRED_FRIDGE_TEMPERATURE);
    // Uses the 1/32 K scaling. For example, 277.15 K becomes 8868.8 and is stored as 8868.
    long encodedValue = (long) (kelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a desired oven temperature sensor value.
   * 
   * @param kelvin
   *          Temperature of the oven inside in Kelvin in the range [0, 
   *          2047.97].
   * @return The oven temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue desiredOvenTemperature(float kelvin)
  {
    SensorValue value = new SensorValue(SensorType.DESIRED_OVEN_TEMPERATURE);
    // Uses the 1/32 K scaling. For example, 453.15 K becomes 14500.8 and is stored as 14500.
    long encodedValue = (long) (kelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a desired second wake-up alarm time sensor value.
   * 
   * @param minutesOfTheDay
   *          Time of day in minutes, starting from 0 for midnight.
   * @return The desired second wake-up alarm time sensor value.
   * @throws IllegalArgumentException
   *           If minutesOfTheDay is not in the range [0, 1439].
   */
  public static SensorValue desiredSecondWakeupAlarmTime(int minutesOfTheDay)
  {
    SensorValue value = new SensorValue(
        SensorType.DESIRED_SECOND_WAKEUP_ALARM_TIME);
    // 0x59F is 1439, the last minute of a day (23 × 60 + 59). Two bytes are used because most
    // times exceed 255; 06:45 is stored as 405.
    if (minutesOfTheDay < 0 || minutesOfTheDay > 0x59f)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(minutesOfTheDay, 0, 2);
    return value;
  }

  /**
   * Returns a desired wake-up alarm time sensor value.
   * 
   * @param minutesOfTheDay
   *          Time of day in minutes, starting from 0 for midnight.
   * @return The desired wake-up alarm time sensor value.
   * @throws IllegalArgumentException
   *           If minutesOfTheDay is not in the range [0, 1439].
   */
  public static SensorValue desiredWakeupAlarmTime(int minutesOfTheDay)
  {
    SensorValue value = new SensorValue(SensorType.DESIRED_WAKEUP_ALARM_TIME);
    // Same bounds as the second alarm. For example, 07:30 is stored as 450.
    if (minutesOfTheDay < 0 || minutesOfTheDay > 0x59f)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(minutesOfTheDay, 0, 2);
    return value;
  }

  /**
   * Returns a desired water flow sensor value.
   * 
   * @param millilitresPerMinute
   *          Water flow in millilitres per minute in the range [0, 65534].
   * @return The desired water flow sensor value.
   * @throws IllegalArgumentException
   *           If millilitresPerMinute is not in the range [0, 65534].
   */
  public static SensorValue desiredWaterFlow(int millilitresPerMinute)
  {
    SensorValue value = new SensorValue(SensorType.DESIRED_WATER_FLOW);
    // The ceiling is 0xFFFE, one below the two-byte maximum, so this factory never writes 0xFFFF.
    // The rate is stored unscaled; 1500 ml/min is 1500.
    if (millilitresPerMinute < 0 || millilitresPerMinute > 0xFFFE)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(millilitresPerMinute, 0, 2);
    return value;
  }

  /**
   * Returns a desired water temperature sensor value.
   * 
   * @param kelvin
   *          Temperature of the water in Kelvin in the range [0, 2047.97].
   * @return The desired water temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue desiredWaterTemperature(float kelvin)
  {
    SensorValue value = new SensorValue(SensorType.DESIRED_WATER_TEMPERATURE);
    // Uses the 1/32 K scaling. For example, 318.15 K becomes 10180.8 and is stored as 10180.
    long encodedValue = (long) (kelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a desired window cover position sensor value.
   * 
   * @param percentage
   *          The desired open percentage of the window in the range[0, 100].
   * @return The desired window cover position sensor value.
   * @throws IllegalArgumentException
   *           If percentage is not in the range[0, 100].
   */
  public static SensorValue desiredWindowCoverPosition(int percentage)
  {
    SensorValue value = new SensorValue(SensorType.DESIRED_WINDOW_COVER_POSITION);
    // 0x64 is 100. The percentage is stored unscaled in one byte, so 40% is the byte 40.
    if (percentage < 0 || percentage > 0x64)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(percentage, 0, 1);
    return value;
  }

  /**
   * Returns a dish washer state sensor value.
   * 
   * @param state
   *          State of the dish washer.
   * @return The dish washer state sensor value.
   */
  public static SensorValue dishWasherState(ApplianceState state)
  {
    SensorValue value = new SensorValue(SensorType.DISH_WASHER_STATE);
    // Writes the ApplianceState code under the dish washer type; IDLE writes 0.
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns an external air temperature sensor value.
   * 
   * @param lowerKelvin
   *          Lower outside air temperature in the range [0, 2047.97] in Kelvin.
   * @param upperKelvin
   *          Upper outside air temperature in the range [0, 2047.97] in Kelvin.
   * @return The external air temperature sensor value.
   * @throws IllegalArgumentException
   *           If lower or upper is not in the range [0, 2047.97].
   */
  public static SensorValue externalAirTemperature(float lowerKelvin,
      float upperKelvin)
  {
    SensorValue value = new SensorValue(SensorType.EXTERNAL_AIR_TEMPERATURE);
    // Each bound is scaled and checked on its own. The lower one is written before the upper is
    // validated, so an invalid upper bound still throws and the partly filled object is never
    // returned.
    long encodedValue = (long) (lowerKelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    // The upper reading goes at offset 2, after the lower reading's two bytes, filling the
    // four-byte payload. The two arguments are not compared, so either order is stored as given.
    encodedValue = (long) (upperKelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 2, 2);
    return value;
  }

  /**
   * Returns an external dewpoint sensor value.
   * 
   * @param kelvin
   *          Temperature of the dewpoint air in Kelvin in the range [0, 2047.97].
   * @return The external dewpoint temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue externalDewpoint(float kelvin)
  {
    SensorValue value = new SensorValue(SensorType.EXTERNAL_DEWPOINT);
    // Uses the 1/32 K scaling. For example, 280.15 K becomes 8964.8 and is stored as 8964.
    long encodedValue = (long) (kelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns an external door state sensor value.
   * 
   * @param state
   *          Current state of an external door.
   * @return The external door state sensore value.
   */
  public static SensorValue externalDoor(DoorState state)
  {
    SensorValue value = new SensorValue(SensorType.EXTERNAL_DOOR);
    // Writes the DoorState code under the external door type; OPEN_UNLOCKED writes 2.
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns an external humidity sensor value.
   * 
   * @param percentage
   *          Outside humidity in the range[0, 100].
   * @return The external humidity sensor value.
   * @throws IllegalArgumentException
   *           If percentage is not in the range[0, 100].
   */
  public static SensorValue externalHumidity(int percentage)
  {
    SensorValue value = new SensorValue(SensorType.EXTERNAL_HUMIDITY);
    // Humidity is stored unscaled as one byte limited to 100, so 55% is the byte 55.
    if (percentage < 0 || percentage > 0x64)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(percentage, 0, 1);
    return value;
  }

  /**
   * Returns an external window state sensor value.
   * 
   * @param state
   *          Current state of an external window.
   * @return The external window state sensore value.
   */
  public static SensorValue externalWindow(WindowState state)
  {
    SensorValue value = new SensorValue(SensorType.EXTERNAL_WINDOW);
    // Writes the WindowState code under the external window type; OPEN_INSECURE writes 3.
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a fan speed sensor value.
   * 
   * @param percentage
   *          Fan speed as a percentage in the range [0, 100].
   * @return The fan speed sensor value.
   * @throws IllegalArgumentException
   *           If percentage is not in the range [0, 100].
   */
  public static SensorValue fanSpeed(int percentage)
  {
    SensorValue value = new SensorValue(SensorType.FAN_SPEED);
    // The percentage is stored unscaled in one byte, limited to 100.
    if (percentage < 0 || percentage > 0x64)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(percentage, 0, 1);
    return value;
  }

  /**
   * Returns a freezer temperature sensor value.
   * 
   * @param kelvin
   *          Temperature of the freezer inside in Kelvin in the range [0, 
   *          2047.97].
   * @return The freezer temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue freezerTemperature(float kelvin)
  {
    SensorValue value = new SensorValue(SensorType.FREEZER_TEMPERATURE);
    // Uses the 1/32 K scaling. For example, 255.15 K becomes 8164.8 and is stored as 8164.
    long encodedValue = (long) (kelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a fridge temperature sensor value.
   * 
   * @param kelvin
   *          Temperature of the fridge in Kelvin in the range [0, 2047.97].
   * @return The fridge temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue fridgeTemperature(float kelvin)
  {
    SensorValue value = new SensorValue(SensorType.FRIDGE_TEMPERATURE);
    // Uses the 1/32 K scaling. For example, 278.15 K becomes 8900.8 and is stored as 8900.
    long encodedValue = (long) (kelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a generic 1 byte sensor value.
   * 
   * @param byteValue
   *          A one byte value in the range[0, 255].
   * @return The generic 1 byte sensor value.
   * @throws IllegalArgumentException
   *           if byteValue is not in the range[0, 255].
   */
  public static SensorValue generic1Byte(int byteValue)
  {
    // Carries any raw byte with no unit or scaling; 0 through 255 are accepted.
    SensorValue value = new SensorValue(SensorType.GENERIC_1_BYTE);
    if (byteValue < 0 || byteValue > 0xFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(byteValue, 0, 1);
    return value;
  }

  /**
   * Returns a generic 2 byte sensor value.
   * 
   * @param byteValue
   *          A two byte value in the range[0, 65535].
   * @return The generic 2 byte sensor value.
   * @throws IllegalArgumentException
   *           if byteValue is not in the range[0, 65535].
   */
  public static SensorValue generic2Byte(int byteValue)
  {
    // Carries any raw two-byte value with no unit or scaling; 0 through 65535 are accepted.
    SensorValue value = new SensorValue(SensorType.GENERIC_2_BYTE);
    if (byteValue < 0 || byteValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(byteValue, 0, 2);
    return value;
  }

  /**
   * Gets the encoded value size for a given sensor type.
   * 
   * @param type
   *          The type to find the size for.
   * @return The size of the encoded value.
   */
  public static int getEncodedValueSize(int type)
  {
    // Indexes by the raw ordinal with no bounds check, so an int outside 0..64 throws
    // ArrayIndexOutOfBoundsException. For example, 2 (EXTERNAL_AIR_TEMPERATURE) returns 4 and 0
    // (UNKNOWN) returns 0.
    return encodedValueSizes[type];
  }

  /**
   * Returns a hot water temperature sensor value.
   * 
   * @param kelvin
   *          Temperature of the water in Kelvin in the range [0, 2047.97].
   * @return The hot water temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue hotWaterTemperature(float kelvin)
  {
    // Uses the 1/32 K scaling. For example, 333.15 K becomes 10660.8 and is stored as 10660.
    SensorValue value = new SensorValue(SensorType.HOT_WATER_TEMPERATURE);
    long encodedValue = (long) (kelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns an internal air temperature sensor value.
   * 
   * @param kelvin
   *          Temperature of the air in Kelvin in the range [0, 2047.97].
   * @return The internal air temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue internalAirTemperature(float kelvin)
  {
    // Uses the 1/32 K scaling. For example, 293.15 K becomes 9380.8 and is stored as 9380, which
    // getValue reports as 293.125 K.
    SensorValue value = new SensorValue(SensorType.INTERNAL_AIR_TEMPERATURE);
    long encodedValue = (long) (kelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns an internal door state sensor value.
   * 
   * @param state
   *          Current state of an internal door.
   * @return The internal door state sensore value.
   */
  public static SensorValue internalDoor(DoorState state)
  {
    // Writes the DoorState code under the internal door type; CLOSED_LOCKED writes 0.
    SensorValue value = new SensorValue(SensorType.INTERNAL_DOOR);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns an internal humidity sensor value.
   * 
   * @param percentage
   *          Inside humidity in the range[0, 100].
   * @return The internal humidity sensor value.
   * @throws IllegalArgumentException
   *           If percentage is not in the range[0, 100].
   */
  public static SensorValue internalHumidity(int percentage)
  {
    SensorValue value = new SensorValue(SensorType.INTERNAL_HUMIDITY);
    // Same one-byte percentage bounds as externalHumidity, stored under the internal humidity
    // type.
    if (percentage < 0 || percentage > 0x64)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(percentage, 0, 1);
    return value;
  }

  /**
   * Returns an internal window state sensor value.
   * 
   * @param state
   *          Current state of an internal window.
   * @return The internal window state sensore value.
   */
  public static SensorValue internalWindow(WindowState state)
  {
    // Writes the WindowState code under the internal window type; CLOSED_INSECURE writes 1.
    SensorValue value = new SensorValue(SensorType.INTERNAL_WINDOW);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a number of activations sensor value.
   * 
   * @param activations
   *          Number of activations in the range [0, 65534].
   * @return The number of activations sensor value.
   * @throws IllegalArgumentException
   *           If activations is not in the range [0, 65534].
   */
  public static SensorValue numberOfActivations(int activations)
  {
    SensorValue value = new SensorValue(SensorType.NUMBER_OF_ACTIVATIONS);
    // The count is stored unscaled in two bytes, with the ceiling 0xFFFE, so 0xFFFF is never
    // written by this factory.
    if (activations < 0 || activations > 0xFFFE)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(activations, 0, 2);
    return value;
  }

  /**
   * Returns an oven temperature sensor value.
   * 
   * @param kelvin
   *          Temperature of the oven inside in Kelvin in the range [0, 2047.97].
   * @return The oven temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue ovenTemperature(float kelvin)
  {
    SensorValue value = new SensorValue(SensorType.OVEN_TEMPERATURE);
    // Uses the 1/32 K scaling. For example, 473.15 K becomes 15140.8 and is stored as 15140.
    long encodedValue = (long) (kelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a passive infra red state sensor value.
   * 
   * @param state
   *          The Passive Infra Red state.
   * @return The Passive Infra Red sensor value.
   */
  public static SensorValue passiveInfraredState(MovementState state)
  {
    // Writes the MovementState code in one byte: 1 for MOVEMENT_DETECTED, 0 for NO_MOVEMENT.
    SensorValue value = new SensorValue(SensorType.PASSIVE_INFRARED_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }  
  
  /**
   * Returns a rain fall for the hour sensor value.
   * 
   * @param millimetres
   *          Total rain fall in millimetres.
   * @return The rain fall sensor value.
   * @throws IllegalArgumentException
   *           If millimetres is not in the range[0, 65535].
   */
  public static SensorValue rainFallLastHour(int millimetres)
  {
    // Millimetres are stored unscaled in two bytes, so fractions of a millimetre cannot be
    // expressed.
    SensorValue value = new SensorValue(SensorType.RAIN_FALL_LAST_HOUR);
    if (millimetres < 0 || millimetres > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(millimetres, 0, 2);
    return value;
  }
  
  /**
   * Returns a rain fall for today sensor value.
   * 
   * @param millimetres
   *          Total rain fall in millimetres.
   * @return The rain fall sensor value.
   * @throws IllegalArgumentException
   *           If millimetres is not in the range[0, 65535].
   */
  public static SensorValue rainFallToday(int millimetres)
  {
    // Same unscaled two-byte millimetre encoding as rainFallLastHour, under the daily type.
    SensorValue value = new SensorValue(SensorType.RAIN_FALL_TODAY);
    if (millimetres < 0 || millimetres > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(millimetres, 0, 2);
    return value;
  }
  
  /**
   * Returns a seat occupied state sensor value.
   * 
   * @param state
   *          The Seat Occupied state.
   * @return The Seat Occupied sensor value.
   */
  public static SensorValue seatOccupied(SeatState state)
  {
    // Writes the SeatState code in one byte; CONTINUOUSLY_OCCUPIED writes 2.
    SensorValue value = new SensorValue(SensorType.SEAT_OCCUPIED);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a smoke sensor value.
   * 
   * @param concentration
   *          Smoke concentration in micrograms per cubic metre.
   * @return The smoke sensor value.
   * @throws IllegalArgumentException
   *           If concentration is not in the range [0, 65535].
   */
  public static SensorValue smoke(int concentration)
  {
    // The concentration is stored unscaled in two bytes, so 250 is written as 250.
    SensorValue value = new SensorValue(SensorType.SMOKE);
    if (concentration < 0 || concentration > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(concentration, 0, 2);
    return value;
  }
  
  /**
   * Returns a soil moisure sensor value.
   * 
   * @param percentage
   *          The mositiure of the soil, as a percentage.
   * @return The soil moiuture sensor value.
   * @throws IllegalArgumentException
   *           If percenatage is not in the range[0, 100].
   */
  public static SensorValue soilMoisure(int percentage)
  {
    // The percentage is stored unscaled in one byte, limited to 0x64 (100).
    SensorValue value = new SensorValue(SensorType.SOIL_MOISURE);
    if (percentage < 0 || percentage > 0x64)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(percentage, 0, 1);
    return value;
  }
  
  /**
   * Returns a soil temperature sensor value.
   * 
   * @param kelvin
   *          Soil temperature in Kelvin in the range [0, 2047.97].
   * @return The soil temperature sensor value.
   * @throws IllegalArgumentException
   *           If kelvin is not in the range [0, 2047.97].
   */
  public static SensorValue soilTemperature(float kelvin)
  {
    SensorValue value = new SensorValue(SensorType.SOIL_TEMPERATURE);
    // Uses the 1/32 K scaling. For example, 288.15 K becomes 9220.8 and is stored as 9220.
    long encodedValue = (long) (kelvin / 0.03125f);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }  
  
  /**
   * Returns a solar energy sensor value.
   * 
   * @param wattsPerSquareMetre
   *          Solar energy in watts per square metre.
   * @return The solar energy sensor value.
   * @throws IllegalArgumentException
   *           If wattsPerSquareMetre is not in the range [0, 65535].
   */
  public static SensorValue solarEnergy(int wattsPerSquareMetre)
  {
    // The value is stored unscaled in two bytes, so 800 W/m² is written as 800.
    SensorValue value = new SensorValue(SensorType.SOLAR_ENERGY);
    if (wattsPerSquareMetre < 0 || wattsPerSquareMetre > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(wattsPerSquareMetre, 0, 2);
    return value;
  }

  /**
   * Returns a toaster state sensor value.
   * 
   * @param state
   *          State of the toaster.
   * @return The toaster state sensor value.
   */
  public static SensorValue toasterState(ApplianceState state)
  {
    // Writes the ApplianceState code under the toaster type; COOLING_DOWN writes 2.
    SensorValue value = new SensorValue(SensorType.TOASTER_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a washing machine state sensor value.
   * 
   * @param state
   *          State of the washing machine.
   * @return The washing machine state sensor value.
   */
  public static SensorValue washingMachineState(ApplianceState state)
  {
    // Writes the ApplianceState code under the washing machine type; POST_WASH writes 5.
    SensorValue value = new SensorValue(SensorType.WASHING_MACHINE_STATE);
    value.writeValue(state.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a water flowing sensor value.
   * 
   * @param millilitresPerMinute
   *          Water flow in millilitres per minute in the range [0, 65534].
   * @return The water flowing sensor value.
   * @throws IllegalArgumentException
   *           If millilitresPerMinute is not in the range [0, 65534].
   */
  public static SensorValue waterFlowing(int millilitresPerMinute)
  {
    // Same 0xFFFE ceiling and unscaled storage as desiredWaterFlow, under the measured-flow type.
    SensorValue value = new SensorValue(SensorType.WATER_FLOWING);
    if (millilitresPerMinute < 0 || millilitresPerMinute > 0xFFFE)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(millilitresPerMinute, 0, 2);
    return value;
  }

  /**
   * Returns a water level sensor value.
   * 
   * @param percentage
   *          Water level in the range [0, 100].
   * @return The water level sensor value.
   * @throws IllegalArgumentException
   *           If percentage is not in the range [0, 100].
   */
  public static SensorValue waterLevel(int percentage)
  {
    // The percentage is stored unscaled in one byte, limited to 100.
    SensorValue value = new SensorValue(SensorType.WATER_LEVEL);
    if (percentage < 0 || percentage > 0x64)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(percentage, 0, 1);
    return value;
  }

  /**
   * Returns a wind direction sensor value.
   * 
   * @param direction
   *          The direction of the wind.
   * @return The wind direction sensor value.
   */
  public static SensorValue windDirection(Direction direction)
  {
    // Writes the Direction code, not the ordinal, so WEST writes 0xC0 and NORTH writes 0.
    SensorValue value = new SensorValue(SensorType.WIND_DIRECTION);
    value.writeValue(direction.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a wind direction gust sensor value.
   * 
   * @param direction
   *          The direction of the wind gust.
   * @return The wind direction gust sensor value.
   */
  public static SensorValue windDirectionGust(Direction direction)
  {
    // Same one-byte Direction code as windDirection, tagged as the gust direction.
    SensorValue value = new SensorValue(SensorType.WIND_DIRECTION_GUST);
    value.writeValue(direction.getValue(), 0, 1);
    return value;
  }

  /**
   * Returns a wind speed sensor value.
   * 
   * @param millsPerSecond
   *          Wind speed in metres per second in the range [0, 655.35].
   * @return The wind speed sensor value.
   * @throws IllegalArgumentException
   *           If millsPerSecond is not in the range [0, 655.35].
   */
  public static SensorValue windSpeed(float millsPerSecond)
  {
    SensorValue value = new SensorValue(SensorType.WIND_SPEED);
    // Dividing in double by 0.01 stores whole hundredths. For example, 12.34 becomes 1234, and the
    // 0xFFFF ceiling corresponds to 655.35. Negative inputs give a negative count and are
    // rejected.
    long encodedValue = (long) ((double) millsPerSecond / 0.01);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a wind speed gust sensor value.
   * 
   * @param millsPerSecond
   *          Wind speed gust in metres per second in the range [0, 655.35].
   * @return The wind speed gust sensor value.
   * @throws IllegalArgumentException
   *           If millsPerSecond is not in the range [0, 655.35].
   */
  public static SensorValue windSpeedGust(float millsPerSecond)
  {
    SensorValue value = new SensorValue(SensorType.WIND_SPEED_GUST);
    // Same hundredths scaling and 0xFFFF ceiling as windSpeed; 3.5 becomes 350.
    long encodedValue = (long) ((double) millsPerSecond / 0.01);
    if (encodedValue < 0 || encodedValue > 0xFFFF)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(encodedValue, 0, 2);
    return value;
  }

  /**
   * Returns a window position sensor value.
   * 
   * @param percentage
   *          Window position as a percentage in the range [0, 100].
   * @return The window position sensor value.
   * @throws IllegalArgumentException
   *           If percentage is not in the range [0, 100].
   */
  public static SensorValue windowCoverPosition(int percentage)
  {
    SensorValue value = new SensorValue(SensorType.WINDOW_COVER_POSITION);
    // Same one-byte percentage encoding as desiredWindowCoverPosition, under the current-position
    // type.
    if (percentage < 0 || percentage > 0x64)
    {
      throw new IllegalArgumentException("Value is out of range.");
    }
    value.writeValue(percentage, 0, 1);
    return value;
  }

  /**
   * Describes the contents of the object (is always 0).
   * 
   * @return Is always 0.
   */
  @Override
  public int describeContents()
  {
    // No file descriptors are written to the parcel, so no content flags are reported.
    return 0;
  }

  /**
   * Returns a size-2 byte array containing the encoded sensor value type.
   * 
   * @return The encoded type.
   */
  protected byte[] getEncodedType()
  {
    // Two bytes, the same width as LENGTH_TYPE. The encoded value is the ordinal, so
    // INTERNAL_AIR_TEMPERATURE encodes as 1 and GENERIC_2_BYTE as 64.
    byte[] encodedData = new byte[2];
    ByteCodec.encode(type.ordinal(), encodedData, 0, 2, true);
    return encodedData;
  }

  /**
   * Returns a copy of the internal payload as a byte array.
   * 
   * @return A copy of the internal payload.
   */
  protected byte[] getEncodedValue()
  {
    // clone() returns a separate array, so a caller cannot change this value's payload through the
    // result.
    return payload.clone();
  }

  /**
   * Returns the number of bytes required to encode the value as a byte array.
   * 
   * @return The number of bytes required to encode the value as a byte array.
   */
  protected int getEncodedValueSize()
  {
    // Reports the actual payload length. For factory-built values this equals the table entry; for
    // parcel-built values it is whatever length the parcel carried.
    return payload.length;
  }

  /**
   * Returns the type of the sensor value.
   * 
   * @return The type of the sensor value.
   */
  public SensorType getType()
  {
    return type;
  }

  /**
   * Returns the value represented in a format usable by applications.
   * 
   * @return The value represented in SI units for typical sensor values and an
   *         integer value for sensor values that are typically integer.
   */
  public HashMap<String, Object> getValue()
  {
    // Builds a fresh map on each call. Most types add one entry; EXTERNAL_AIR_TEMPERATURE adds
    // two.
    HashMap<String, Object> value = new HashMap<String, Object>();
    long encodedValue;
    Object decodedValue;
    String decodedValueKey;

    // Guards every fixed-offset read in the switch: a payload shorter than the table size for its
    // type, such as an empty one from a parcel, returns null instead of reading past the end. A
    // longer payload is accepted and its extra bytes are ignored.
    if (payload.length < encodedValueSizes[type.ordinal()])
    {
      return null;
    }

    switch (type)
    {
      // The raw unsigned byte is boxed as a Long with no scaling.
      case GENERIC_1_BYTE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 1, true);
        decodedValueKey = "generic1Byte";
        decodedValue = encodedValue;
        break;
      case GENERIC_2_BYTE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "generic2Byte";
        decodedValue = encodedValue;
        break;
      // Temperatures multiply the raw count by 1/32 and are returned as a Float. For example, raw
      // 9380 gives 293.125 K.
      case INTERNAL_AIR_TEMPERATURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      case EXTERNAL_AIR_TEMPERATURE:
        // The lower reading is put into the map right away because the same variables are reused
        // for the upper reading. The shared put after the switch then stores only the upper one.
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "lowerTemperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        value.put(decodedValueKey, decodedValue);
        // The upper reading starts at byte 2, the offset externalAirTemperature writes it to.
        encodedValue = ByteCodec.decodeLong(payload, 2, 2, true);
        decodedValueKey = "upperTemperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      case DESIRED_AIR_TEMPERATURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      // Percentages come back unscaled as a Long.
      case INTERNAL_HUMIDITY:
        encodedValue = ByteCodec.decodeLong(payload, 0, 1, true);
        decodedValueKey = "percentage";
        decodedValue = encodedValue;
        break;
      case EXTERNAL_HUMIDITY:
        encodedValue = ByteCodec.decodeLong(payload, 0, 1, true);
        decodedValueKey = "percentage";
        decodedValue = encodedValue;
        break;
      case EXTERNAL_DEWPOINT:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      // The decoded byte is looked up through enumFromValue among the WindowState codes, not
      // their declaration order. A byte that no constant carries stores null under the key.
      case INTERNAL_WINDOW:
        decodedValueKey = "windowState";
        decodedValue = enumFromValue(WindowState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case EXTERNAL_WINDOW:
        decodedValueKey = "windowState";
        decodedValue = enumFromValue(WindowState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      // The door byte is looked up among the DoorState codes; a byte of 3 or more stores null.
      case INTERNAL_DOOR:
        decodedValueKey = "doorState";
        decodedValue = enumFromValue(DoorState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case EXTERNAL_DOOR:
        decodedValueKey = "doorState";
        decodedValue = enumFromValue(DoorState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      // Watts per square metre come back unscaled as a Long.
      case SOLAR_ENERGY:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "wattsPerSquareMetre";
        decodedValue = encodedValue;
        break;
      // The seat byte is looked up among the SeatState codes; a byte of 3 or more stores null.
      case SEAT_OCCUPIED:
        decodedValueKey = "seatState";
        decodedValue = enumFromValue(SeatState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      // The raw two-byte count is returned unscaled under this key.
      case NUMBER_OF_ACTIVATIONS:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "_16BitCounter";
        decodedValue = encodedValue;
        break;
      // The four appliance types share the applianceState key and look the byte up among the
      // ApplianceState codes; a byte of 6 or more stores null.
      case WASHING_MACHINE_STATE:
        decodedValueKey = "applianceState";
        decodedValue = enumFromValue(ApplianceState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case DISH_WASHER_STATE:
        decodedValueKey = "applianceState";
        decodedValue = enumFromValue(ApplianceState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case CLOTHES_DRYER_STATE:
        decodedValueKey = "applianceState";
        decodedValue = enumFromValue(ApplianceState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case TOASTER_STATE:
        decodedValueKey = "applianceState";
        decodedValue = enumFromValue(ApplianceState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      // Multiplies by 1e-6 in double, then narrows to Float. For example, raw 400 gives 4.0E-4.
      case CARBON_DIOXIDE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "partsPerMillion";
        decodedValue = (float) ((double) encodedValue * 1e-6);
        break;
      case CARBON_MONOXIDE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "partsPerMillion";
        decodedValue = (float) ((double) encodedValue * 1e-6);
        break;
      // Returned unscaled as a Long.
      case SMOKE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "microgramsPerCubicMetre";
        decodedValue = encodedValue;
        break;
      case WATER_LEVEL:
        encodedValue = ByteCodec.decodeLong(payload, 0, 1, true);
        decodedValueKey = "percentage";
        decodedValue = encodedValue;
        break;
      // Same 1/32 K conversion as the other temperatures, always stored under temperatureKelvin.
      case HOT_WATER_TEMPERATURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      case COLD_WATER_TEMPERATURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      case DESIRED_WATER_TEMPERATURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      // The fridge and freezer types, current and desired, all share the temperatureKelvin key, so
      // a caller must tell them apart with getType().
      case FRIDGE_TEMPERATURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      case DESIRED_FRIDGE_TEMPERATURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      case FREEZER_TEMPERATURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      case DESIRED_FREEZER_TEMPERATURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      // Oven temperatures use the same 1/32 K conversion as the others.
      case OVEN_TEMPERATURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      case DESIRED_OVEN_TEMPERATURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      // Soil temperature uses the same 1/32 K conversion as the others.
      case SOIL_TEMPERATURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "temperatureKelvin";
        decodedValue = (float) encodedValue * 0.03125f;
        break;
      // All twelve hob types share the cookerHobState key and look the byte up among the
      // CookerHobState codes. A byte of 11 or more stores null.
      case COOKER_HOB_FRONT_LEFT_STATE:
        decodedValueKey = "cookerHobState";
        decodedValue = enumFromValue(CookerHobState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case DESIRED_COOKER_HOB_FRONT_LEFT_STATE:
        decodedValueKey = "cookerHobState";
        decodedValue = enumFromValue(CookerHobState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case COOKER_HOB_BACK_LEFT_STATE:
        decodedValueKey = "cookerHobState";
        decodedValue = enumFromValue(CookerHobState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case DESIRED_COOKER_HOB_BACK_LEFT_STATE:
        decodedValueKey = "cookerHobState";
        decodedValue = enumFromValue(CookerHobState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case COOKER_HOB_FRONT_MIDDLE_STATE:
        decodedValueKey = "cookerHobState";
        decodedValue = enumFromValue(CookerHobState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case DESIRED_COOKER_HOB_FRONT_MIDDLE_STATE:
        decodedValueKey = "cookerHobState";
        decodedValue = enumFromValue(CookerHobState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case COOKER_HOB_BACK_MIDDLE_STATE:
        decodedValueKey = "cookerHobState";
        decodedValue = enumFromValue(CookerHobState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case DESIRED_COOKER_HOB_BACK_MIDDLE_STATE:
        decodedValueKey = "cookerHobState";
        decodedValue = enumFromValue(CookerHobState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case COOKER_HOB_FRONT_RIGHT_STATE:
        decodedValueKey = "cookerHobState";
        decodedValue = enumFromValue(CookerHobState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case DESIRED_COOKER_HOB_FRONT_RIGHT_STATE:
        decodedValueKey = "cookerHobState";
        decodedValue = enumFromValue(CookerHobState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case COOKER_HOB_BACK_RIGHT_STATE:
        decodedValueKey = "cookerHobState";
        decodedValue = enumFromValue(CookerHobState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case DESIRED_COOKER_HOB_BACK_RIGHT_STATE:
        decodedValueKey = "cookerHobState";
        decodedValue = enumFromValue(CookerHobState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;

      // Minutes past midnight come back unscaled, so raw 450 stays 450.
      case DESIRED_WAKEUP_ALARM_TIME:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "minutesOfTheDay";
        decodedValue = encodedValue;
        break;
      case DESIRED_SECOND_WAKEUP_ALARM_TIME:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "minutesOfTheDay";
        decodedValue = encodedValue;
        break;

      // The byte is looked up among the MovementState codes; a byte of 2 or more stores null.
      case PASSIVE_INFRARED_STATE:
        decodedValueKey = "movementState";
        decodedValue = enumFromValue(MovementState.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      // The measured and desired flow types share the waterFlowRate key and return the raw count
      // as a Long.
      case WATER_FLOWING:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "waterFlowRate";
        decodedValue = encodedValue;
        break;
      case DESIRED_WATER_FLOW:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "waterFlowRate";
        decodedValue = encodedValue;
        break;
      // Decibels come back unscaled from a single byte.
      case AUDIO_LEVEL:
        encodedValue = ByteCodec.decodeLong(payload, 0, 1, true);
        decodedValueKey = "decibel";
        decodedValue = encodedValue;
        break;
      case DESIRED_AUDIO_LEVEL:
        encodedValue = ByteCodec.decodeLong(payload, 0, 1, true);
        decodedValueKey = "decibel";
        decodedValue = encodedValue;
        break;
      // Fan speed comes back as an unscaled one-byte percentage.
      case FAN_SPEED:
        encodedValue = ByteCodec.decodeLong(payload, 0, 1, true);
        decodedValueKey = "percentage";
        decodedValue = encodedValue;
        break;
      // The byte is looked up among the ForwardBackward codes; a byte of 0 or 3 or more stores
      // null.
      case DESIRED_FAN_SPEED:
        decodedValueKey = "forwardBackward";
        decodedValue = enumFromValue(ForwardBackward.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      // Multiplies the raw hundredths by 0.01 in double, then narrows to Float. For example, raw
      // 1234 gives 12.34.
      case WIND_SPEED:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "centimetresPerSecond";
        decodedValue = (float) ((double) encodedValue * 0.01);
        break;
      case WIND_SPEED_GUST:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "centimetresPerSecond";
        decodedValue = (float) ((double) encodedValue * 0.01);
        break;
      // The byte is looked up among the Direction codes, so any byte that is not a multiple of 16
      // stores null.
      case WIND_DIRECTION:
        decodedValueKey = "direction";
        decodedValue = enumFromValue(Direction.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      case WIND_DIRECTION_GUST:
        decodedValueKey = "direction";
        decodedValue = enumFromValue(Direction.values(), ByteCodec.decodeInt(payload, 0, 1, true));
        break;
      // The two rainfall types share the millimetres key and return the raw count as a Long.
      case RAIN_FALL_LAST_HOUR:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "millimetres";
        decodedValue = encodedValue;
        break;
      case RAIN_FALL_TODAY:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "millimetres";
        decodedValue = encodedValue;
        break;
      // Pascals come back unscaled as a Long.
      case BAROMETRIC_PRESSURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 2, true);
        decodedValueKey = "airPressure";
        decodedValue = encodedValue;
        break;
      // Returned as an unscaled one-byte percentage.
      case SOIL_MOISURE:
        encodedValue = ByteCodec.decodeLong(payload, 0, 1, true);
        decodedValueKey = "percentage";
        decodedValue = encodedValue;
        break;
      // Both window cover types share the percentage key with the humidity, water level, fan and
      // soil types.
      case WINDOW_COVER_POSITION:
        encodedValue = ByteCodec.decodeLong(payload, 0, 1, true);
        decodedValueKey = "percentage";
        decodedValue = encodedValue;
        break;
      case DESIRED_WINDOW_COVER_POSITION:
        encodedValue = ByteCodec.decodeLong(payload, 0, 1, true);
        decodedValueKey = "percentage";
        decodedValue = encodedValue;
        break;
      // Only UNKNOWN gets here: every other constant has a case. Its zero-byte table entry lets it
      // pass the length check, so callers must handle null.
      default:
        return null;
    }
    // Stores the last key and value the switch chose; for EXTERNAL_AIR_TEMPERATURE that is the
    // upper reading, since the lower one was already put.
    value.put(decodedValueKey, decodedValue);
    return value;
  }

  /**
   * Sets a value from a size-n byte array.
   * 
   * @param value
   *          Encoded value.
   * @throws IllegalArgumentException
   *           Thrown if the size of the value is wrong.
   */
  protected void setEncodedValue(byte[] value)
  {
    // The new bytes must have exactly the payload's length, which was fixed at construction. A
    // null array throws NullPointerException at this length read.
    if (value.length != payload.length)
    {
      throw new IllegalArgumentException(
          "Attempt to set value with wrong length.");
    }
    // Copies into the existing array instead of keeping the caller's array, so later changes to
    // the argument do not reach this value.
    System.arraycopy(value, 0, payload, 0, payload.length);
  }

  /**
   * Write the parcel from this sensor value.
   * 
   * @param dest
   *          The destination parcel.
   * @param flags
   *          The flags (unused).
   */
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The ordinal goes first because the Parcel constructor reads the int before the byte array;
    // swapping these two writes would break that read.
    dest.writeInt(type.ordinal());
    // flags is not consulted. The whole payload is written, including an empty one, which the
    // reading side gets back as an empty array.
    dest.writeByteArray(payload);
  }
}
