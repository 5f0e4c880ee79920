/*
 * Requests a sensor reading by type, chosen from a fixed enum of sensor kinds; the type starts
 * null and toString prints it under the label Type.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * SensorGetStateRequest
 */
public class SensorGetStateRequest extends CSRModelMessage {

    public enum TypeEnum {
        /**
         * The 68 constants are lowercase with underscores and Enum.valueOf matches them exactly,
         * so a name such as generic_2_byte_typed must be spelled as written. Ordinals follow
         * declaration order, from 0 for unknown to 67 for generic_3_byte_typed, so inserting or
         * reordering constants shifts every later ordinal() value.
         */
        unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity, external_humidity, external_dewpoint, internal_door, external_door, internal_window, external_window, solar_energy, number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature, oven_temperature, desired_oven_temperature, seat_occupied, washing_machine_state, dish_washer_state, clothes_dryer_state, toaster_state, carbon_dioxide, carbon_monoxide, smoke, water_level, hot_water_temperature, cold_water_temperature, desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state, water_flowing, desired_water_flow, audio_level, desired_audio_level, fan_speed, desired_fan_speed, wind_speed, wind_speed_gust, wind_direction, wind_direction_gust, rain_fall_last_hour, rain_fall_today, barometric_pressure, soil_temperature, soil_moisure, window_cover_position, desired_window_cover_position, generic_1_byte, generic_2_byte, generic_1_byte_typed, generic_2_byte_typed, generic_3_byte_typed
    }
    /**
     * Null until setType is called, and toString then prints Type: null.
     */
    private TypeEnum type = null;

    /**
     * Get Type
     *
     * @return Type
     */
    public TypeEnum getType() {
        return type;
    }

    /**
     * Set Type
     *
     * @param type
     */
    public void setType(TypeEnum type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "class SensorGetStateRequest {\n"
                + "  Type: " + type + "\n"
                + "}\n";
    }
}
