/*
 * Names up to two sensor types to read, held in two independent fields, type and type2, each with
 * its own enum of the same constants. The setters store values as given, and nothing links or
 * checks the pair, so either, both or neither may be null. toString prints both fields, writing
 * null for any that is unset.
 */
package com.calterex.internal.mesh.client.api.model;

public class SensorReadValueRequest extends CSRModelMessage {
    /**
     * Type2Enum and TypeEnum have identical constants but are distinct Java types, so a TypeEnum
     * value cannot be passed to setType2. Converting needs Type2Enum.valueOf(type.name()), which
     * works only while both lists keep the same names.
     */
    public enum Type2Enum {
        unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity,  external_humidity,  external_dewpoint,  internal_door,  external_door,  internal_window,  external_window,  solar_energy,  number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature,  oven_temperature, desired_oven_temperature,  seat_occupied, washing_machine_state,  dish_washer_state,  clothes_dryer_state,  toaster_state,  carbon_dioxide,  carbon_monoxide,  smoke,  water_level,  hot_water_temperature,  cold_water_temperature,  desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state,  water_flowing,  desired_water_flow,  audio_level,  desired_audio_level,  fan_speed,  desired_fan_speed,  wind_speed,  wind_speed_gust,  wind_direction, wind_direction_gust,  rain_fall_last_hour,  rain_fall_today,  barometric_pressure,  soil_temperature,  soil_moisure,  window_cover_position,  desired_window_cover_position,  generic_1_byte,  generic_2_byte,  generic_1_byte_typed, generic_2_byte_typed, generic_3_byte_typed
    }

    /**
     * Keep this list in step with Type2Enum and the other sensor enums here: a name added to only
     * one of them makes valueOf on the other throw IllegalArgumentException.
     */
    public enum TypeEnum {
        unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity,  external_humidity,  external_dewpoint,  internal_door,  external_door,  internal_window,  external_window,  solar_energy,  number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature,  oven_temperature, desired_oven_temperature,  seat_occupied, washing_machine_state,  dish_washer_state,  clothes_dryer_state,  toaster_state,  carbon_dioxide,  carbon_monoxide,  smoke,  water_level,  hot_water_temperature,  cold_water_temperature,  desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state,  water_flowing,  desired_water_flow,  audio_level,  desired_audio_level,  fan_speed,  desired_fan_speed,  wind_speed,  wind_speed_gust,  wind_direction, wind_direction_gust,  rain_fall_last_hour,  rain_fall_today,  barometric_pressure,  soil_temperature,  soil_moisure,  window_cover_position,  desired_window_cover_position,  generic_1_byte,  generic_2_byte,  generic_1_byte_typed, generic_2_byte_typed, generic_3_byte_typed
    }

    /**
     * Both fields start null, and no default type is chosen.
     */
    private TypeEnum type = null;
    private Type2Enum type2 = null;
    public TypeEnum getType() {
        return type;
    }
    public Type2Enum getType2() {
        return type2;
    }

    /**
     * Stores the value as given, including null.
     */
    public void setType(TypeEnum type) {
        this.type = type;
    }
    /**
     * Independent of setType; setting one never clears or copies the other.
     */
    public void setType2(Type2Enum type2) {
        this.type2 = type2;
    }

    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class SensorReadValueRequest {\n");

        // Prints Type, then Type2. For example, with type internal_humidity and type2 unset, the
        // result is the lines Type: internal_humidity and Type2: null between the braces.
        sb.append("  Type: ").append(type).append("\n");
        sb.append("  Type2: ").append(type2).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
