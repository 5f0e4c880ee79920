/*
 * Carries the payload of a sensor write: a sensor type with its integer value list, and an
 * optional second type with its own list. It has the same type and value fields as SensorValue but
 * no device ID. Its two enums repeat SensorValue's constants as separate types, so values pass
 * between them only by name. Accessors read and replace the fields directly, the lists start empty
 * and the types start null.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Request the sensor write value operation
 */


public class SensorWriteValueRequest extends CSRModelMessage {
    
    /**
     * Sensor write type
     */
    public enum TypeEnum {
      /**
       * Same names and order as SensorValue.TypeEnum, but a separate type. For example,
       * SensorWriteValueRequest.TypeEnum.valueOf(SensorValue.TypeEnum.fan_speed.name()) is needed
       * to carry a reading's type into a write.
       */
      unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity, external_humidity, external_dewpoint, internal_door, external_door, internal_window, external_window, solar_energy, number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature, oven_temperature, desired_oven_temperature, seat_occupied, washing_machine_state, dish_washer_state, clothes_dryer_state, toaster_state, carbon_dioxide, carbon_monoxide, smoke, water_level, hot_water_temperature, cold_water_temperature, desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state, water_flowing, desired_water_flow, audio_level, desired_audio_level, fan_speed, desired_fan_speed, wind_speed, wind_speed_gust, wind_direction, wind_direction_gust, rain_fall_last_hour, rain_fall_today, barometric_pressure, soil_temperature, soil_moisure, window_cover_position, desired_window_cover_position, generic_1_byte, generic_2_byte, generic_1_byte_typed, generic_2_byte_typed, generic_3_byte_typed
    };

    

    /**
     * Sensor write type of the second value
     */
    public enum Type2Enum {
      /**
       * Mirrors TypeEnum name for name and position for position, so a value converts with
       * Type2Enum.valueOf(type.name()). Changing one list without the other breaks that conversion
       * for the changed names.
       */
      unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity, external_humidity, external_dewpoint, internal_door, external_door, internal_window, external_window, solar_energy, number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature, oven_temperature, desired_oven_temperature, seat_occupied, washing_machine_state, dish_washer_state, clothes_dryer_state, toaster_state, carbon_dioxide, carbon_monoxide, smoke, water_level, hot_water_temperature, cold_water_temperature, desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state, water_flowing, desired_water_flow, audio_level, desired_audio_level, fan_speed, desired_fan_speed, wind_speed, wind_speed_gust, wind_direction, wind_direction_gust, rain_fall_last_hour, rain_fall_today, barometric_pressure, soil_temperature, soil_moisure, window_cover_position, desired_window_cover_position, generic_1_byte, generic_2_byte, generic_1_byte_typed, generic_2_byte_typed, generic_3_byte_typed
    };

    /**
     * Null until setType is called, and toString prints null for it.
     */
    private TypeEnum type = null;

    /**
     * Starts empty, so a request built without setValue carries an empty list rather than null.
     */
    private List<Integer> value = new ArrayList<Integer>();

    /**
     * Set independently of type; nothing here ties the second type to the presence of value2.
     */
    private Type2Enum type2 = null;

    /**
     * Starts empty, just like value, and can be replaced with any list, including null.
     */
    private List<Integer> value2 = new ArrayList<Integer>();


    /**
     * Sensor write type
     *
     * @return the type
     */
    public TypeEnum getType() {
        return type;
    }

    /**
     * Sensor write type of the second value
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
        // Returns the live list, so callers can fill it in place, for example getValue().add(21),
        // instead of calling setValue.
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
     * Sensor write type
     *
     * @param type the type to set 
     */
    public void setType(TypeEnum type) {
        this.type = type;
    }

    /**
     * Sensor write type of the second value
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
        // Stores the reference without copying, so the caller and this request share the same list
        // afterwards.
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
        sb.append("class SensorWriteValueRequest {\n");
        
        // Prints Type, Value, Type2 and Value2 in that order. For example, an empty value list
        // shows as "  Value: []" and an unset type as "  Type: null".
        sb.append("  Type: ").append(type).append("\n");
        sb.append("  Value: ").append(value).append("\n");
        sb.append("  Type2: ").append(type2).append("\n");
        sb.append("  Value2: ").append(value2).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
