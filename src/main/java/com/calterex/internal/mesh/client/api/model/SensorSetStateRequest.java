/*
 * Builds a request that pairs one sensor type with a repeat interval. Both fields are set and read
 * through plain accessors, and toString prints them in that order. Neither field has a default or
 * a range check, so null or any integer, including zero or a negative, is kept as given.
 */
package com.calterex.internal.mesh.client.api.model;

public class SensorSetStateRequest extends CSRModelMessage {
    /**
     * Has the same constants as SensorState.TypeEnum but is a separate type, so moving a value to
     * a SensorState needs SensorState.TypeEnum.valueOf(type.name()).
     */
    public enum TypeEnum {
        unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity,  external_humidity,  external_dewpoint,  internal_door,  external_door,  internal_window,  external_window,  solar_energy,  number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature,  oven_temperature, desired_oven_temperature,  seat_occupied, washing_machine_state,  dish_washer_state,  clothes_dryer_state,  toaster_state,  carbon_dioxide,  carbon_monoxide,  smoke,  water_level,  hot_water_temperature,  cold_water_temperature,  desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state,  water_flowing,  desired_water_flow,  audio_level,  desired_audio_level,  fan_speed,  desired_fan_speed,  wind_speed,  wind_speed_gust,  wind_direction, wind_direction_gust,  rain_fall_last_hour,  rain_fall_today,  barometric_pressure,  soil_temperature,  soil_moisure,  window_cover_position,  desired_window_cover_position,  generic_1_byte,  generic_2_byte,  generic_1_byte_typed, generic_2_byte_typed, generic_3_byte_typed
    }

    private TypeEnum type = null;
    /**
     * A boxed Integer, so an unset interval stays null and prints as null rather than 0;
     * auto-unboxing a null here into an int throws NullPointerException.
     */
    private Integer repeatInterval = null;
    public Integer getRepeatInterval() {
        return repeatInterval;
    }
    public TypeEnum getType() {
        return type;
    }

    /**
     * Applies no unit or bounds; the value is stored exactly as passed.
     */
    public void setRepeatInterval(Integer repeatInterval) {
        this.repeatInterval = repeatInterval;
    }
    public void setType(TypeEnum type) {
        this.type = type;
    }

    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class SensorSetStateRequest {\n");

        // Enum constants print by their names, for example fan_speed.
        sb.append("  Type: ").append(type).append("\n");
        sb.append("  RepeatInterval: ").append(repeatInterval).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
