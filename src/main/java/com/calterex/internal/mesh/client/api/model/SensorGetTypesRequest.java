/*
 * Carries a single sensor type as a request message. A caller sets firstType and can read it back,
 * and toString renders it as a short multi-line text block. The field starts null and nothing
 * checks it, so an unset request prints FirstType: null.
 */
package com.calterex.internal.mesh.client.api.model;

public class SensorGetTypesRequest extends CSRModelMessage {
    /**
     * Lists every sensor type the model can name, with unknown first at ordinal zero. The other
     * classes here each declare their own copy of this list. Those copies are separate Java types,
     * so passing a value from one to another needs a conversion such as valueOf(name()).
     */
    public enum FirstTypeEnum {
        unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity,  external_humidity,  external_dewpoint,  internal_door,  external_door,  internal_window,  external_window,  solar_energy,  number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature,  oven_temperature, desired_oven_temperature,  seat_occupied, washing_machine_state,  dish_washer_state,  clothes_dryer_state,  toaster_state,  carbon_dioxide,  carbon_monoxide,  smoke,  water_level,  hot_water_temperature,  cold_water_temperature,  desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state,  water_flowing,  desired_water_flow,  audio_level,  desired_audio_level,  fan_speed,  desired_fan_speed,  wind_speed,  wind_speed_gust,  wind_direction, wind_direction_gust,  rain_fall_last_hour,  rain_fall_today,  barometric_pressure,  soil_temperature,  soil_moisure,  window_cover_position,  desired_window_cover_position,  generic_1_byte,  generic_2_byte,  generic_1_byte_typed, generic_2_byte_typed, generic_3_byte_typed
    }

    /**
     * Stays null until setFirstType is called, and the setter also accepts null.
     */
    private FirstTypeEnum firstType = null;
    public FirstTypeEnum getFirstType() {
        return firstType;
    }
    public void setFirstType(FirstTypeEnum firstType) {
        this.firstType = firstType;
    }

    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class SensorGetTypesRequest {\n");

        // StringBuilder.append(Object) writes the enum constant's name, for example fan_speed, or
        // the word null when the field is unset.
        sb.append("  FirstType: ").append(firstType).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
