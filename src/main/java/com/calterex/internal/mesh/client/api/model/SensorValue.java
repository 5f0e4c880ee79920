/*
 * Holds one sensor reading as plain mutable fields: a sensor type with its list of integer values,
 * an optional second type with its own list, and the ID of the device the reading belongs to.
 * Getters and setters read and replace the fields directly, with no checks. Both lists start empty
 * rather than null, so a new instance gives empty lists while both types and the device ID are
 * null. toString prints every field on its own labelled line.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Sensor value data
 */


public class SensorValue extends CSRModelMessage {
    
    /**
     * Sensor type
     */
    public enum TypeEnum {
      /**
       * Constants keep their declared order, so each ordinal is its position here, from 0 for
       * unknown. Inserting or reordering constants shifts the ordinal of every constant after the
       * change.
       */
      unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity, external_humidity, external_dewpoint, internal_door, external_door, internal_window, external_window, solar_energy, number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature, oven_temperature, desired_oven_temperature, seat_occupied, washing_machine_state, dish_washer_state, clothes_dryer_state, toaster_state, carbon_dioxide, carbon_monoxide, smoke, water_level, hot_water_temperature, cold_water_temperature, desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state, water_flowing, desired_water_flow, audio_level, desired_audio_level, fan_speed, desired_fan_speed, wind_speed, wind_speed_gust, wind_direction, wind_direction_gust, rain_fall_last_hour, rain_fall_today, barometric_pressure, soil_temperature, soil_moisure, window_cover_position, desired_window_cover_position, generic_1_byte, generic_2_byte, generic_1_byte_typed, generic_2_byte_typed, generic_3_byte_typed
    };

    

    /**
     * Sensor type of the second value
     */
    public enum Type2Enum {
      /**
       * Lists exactly the same names in the same order as TypeEnum, so a constant converts by name
       * with equal ordinal; for example, Type2Enum.valueOf(TypeEnum.fan_speed.name()) gives
       * Type2Enum.fan_speed. An edit to one list needs the same edit to the other to keep this
       * true.
       */
      unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity, external_humidity, external_dewpoint, internal_door, external_door, internal_window, external_window, solar_energy, number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature, oven_temperature, desired_oven_temperature, seat_occupied, washing_machine_state, dish_washer_state, clothes_dryer_state, toaster_state, carbon_dioxide, carbon_monoxide, smoke, water_level, hot_water_temperature, cold_water_temperature, desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state, water_flowing, desired_water_flow, audio_level, desired_audio_level, fan_speed, desired_fan_speed, wind_speed, wind_speed_gust, wind_direction, wind_direction_gust, rain_fall_last_hour, rain_fall_today, barometric_pressure, soil_temperature, soil_moisure, window_cover_position, desired_window_cover_position, generic_1_byte, generic_2_byte, generic_1_byte_typed, generic_2_byte_typed, generic_3_byte_typed
    };

    /**
     * Null until setType is called, and toString then prints null on the Type line.
     */
    private TypeEnum type = null;

    /**
     * Starts as an empty ArrayList, so getValue returns null only after setValue(null).
     */
    private List<Integer> value = new ArrayList<Integer>();

    /**
     * Independent of type: nothing here requires type2 and value2 to be set together with, or
     * apart from, the first pair.
     */
    private Type2Enum type2 = null;

    private List<Integer> value2 = new ArrayList<Integer>();

    /**
     * Boxed Integer, so an unset device ID stays null instead of reading as 0.
     */
    private Integer deviceId = null;


    /**
     * Device ID
     *
     * @return the deviceId
     */
    public Integer getDeviceId() {
        return deviceId;
    }

    /**
     * Sensor type
     *
     * @return the type
     */
    public TypeEnum getType() {
        return type;
    }

    /**
     * Sensor type of the second value
     *
     * @return the type2
     */
    public Type2Enum getType2() {
        return type2;
    }

    /**
     * an object value
     *
     * @return the value
     */
    public List<Integer> getValue() {
        // Returns the stored list itself, not a copy, so adding to the result changes this object
        // and what toString prints.
        return value;
    }

    /**
     * an object value2
     *
     * @return the value2
     */
    public List<Integer> getValue2() {
        return value2;
    }

    /**
     * Device ID
     *
     * @param deviceId the deviceId to set 
     */
    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Sensor type
     *
     * @param type the type to set 
     */
    public void setType(TypeEnum type) {
        this.type = type;
    }

    /**
     * Sensor type of the second value
     *
     * @param type2 the type2 to set 
     */
    public void setType2(Type2Enum type2) {
        this.type2 = type2;
    }

    /**
     * an object value
     *
     * @param value the value to set 
     */
    public void setValue(List<Integer> value) {
        // Keeps the caller's reference as given, so later changes the caller makes to that list
        // show through this object; null is accepted.
        this.value = value;
    }

    /**
     * an object value2
     *
     * @param value2 the value2 to set 
     */
    public void setValue2(List<Integer> value2) {
        this.value2 = value2;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class SensorValue {\n");
        
        // Enum constants print by name. For example, type fan_speed with value [3] gives the lines
        // "  Type: fan_speed" and "  Value: [3]".
        sb.append("  Type: ").append(type).append("\n");
        sb.append("  Value: ").append(value).append("\n");
        sb.append("  Type2: ").append(type2).append("\n");
        sb.append("  Value2: ").append(value2).append("\n");
        // The device ID prints last, under the label DeviceID.
        sb.append("  DeviceID: ").append(deviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
