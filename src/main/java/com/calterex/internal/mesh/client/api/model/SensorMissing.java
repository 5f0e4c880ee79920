/*
 * Holds, for one device, the sensor types it is missing: deviceId names the device and types lists
 * the absent types. Both are set and read through plain accessors, and toString prints them in a
 * fixed two-field layout. SensorMissingResponse gathers instances of this class in a list.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class SensorMissing extends CSRModelMessage {
    /**
     * List of sensor types missing from this device (if any)
     */
    public enum TypesEnum {
        /**
         * Has the same constants, in the same order, as the other sensor enums here, but is a
         * distinct type.
         */
        unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity,  external_humidity,  external_dewpoint,  internal_door,  external_door,  internal_window,  external_window,  solar_energy,  number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature,  oven_temperature, desired_oven_temperature,  seat_occupied, washing_machine_state,  dish_washer_state,  clothes_dryer_state,  toaster_state,  carbon_dioxide,  carbon_monoxide,  smoke,  water_level,  hot_water_temperature,  cold_water_temperature,  desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state,  water_flowing,  desired_water_flow,  audio_level,  desired_audio_level,  fan_speed,  desired_fan_speed,  wind_speed,  wind_speed_gust,  wind_direction, wind_direction_gust,  rain_fall_last_hour,  rain_fall_today,  barometric_pressure,  soil_temperature,  soil_moisure,  window_cover_position,  desired_window_cover_position,  generic_1_byte,  generic_2_byte,  generic_1_byte_typed, generic_2_byte_typed, generic_3_byte_typed
    }

    /**
     * Starts as an empty mutable list, so getTypes returns null only after setTypes(null).
     * getTypes hands back this same list, so adding to it changes the message.
     */
    private List<TypesEnum> types = new ArrayList<TypesEnum>();
    /**
     * Stays null until set, and as an Integer it can tell an unset id apart from device 0.
     */
    private Integer deviceId = null;
    public Integer getDeviceId() {
        return deviceId;
    }
    public List<TypesEnum> getTypes() {
        return types;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }
    /**
     * Stores the given list by reference without copying, so later changes made by the caller show
     * here; null is stored as is.
     */
    public void setTypes(List<TypesEnum> types) {
        this.types = types;
    }

    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class SensorMissing {\n");

        sb.append("  Types: ").append(types).append("\n");
        sb.append("  DeviceID: ").append(deviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
