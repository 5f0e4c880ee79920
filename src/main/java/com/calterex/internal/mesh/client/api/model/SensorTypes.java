/*
 * Records the sensor types that one device supports: deviceId names the device and types lists its
 * types. Values go in and out through plain accessors, and toString prints Types, then DeviceID.
 * SensorTypesResponse keeps a list of these, one per device.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class SensorTypes extends CSRModelMessage {
    /**
     * List of sensor types supported by this device (if any)
     */
    public enum TypesEnum {
        /**
         * Has the same constants and order as SensorMissing.TypesEnum but is a distinct type, so a
         * supported type is compared with a missing one by name or through valueOf(name()).
         */
        unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity,  external_humidity,  external_dewpoint,  internal_door,  external_door,  internal_window,  external_window,  solar_energy,  number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature,  oven_temperature, desired_oven_temperature,  seat_occupied, washing_machine_state,  dish_washer_state,  clothes_dryer_state,  toaster_state,  carbon_dioxide,  carbon_monoxide,  smoke,  water_level,  hot_water_temperature,  cold_water_temperature,  desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state,  water_flowing,  desired_water_flow,  audio_level,  desired_audio_level,  fan_speed,  desired_fan_speed,  wind_speed,  wind_speed_gust,  wind_direction, wind_direction_gust,  rain_fall_last_hour,  rain_fall_today,  barometric_pressure,  soil_temperature,  soil_moisure,  window_cover_position,  desired_window_cover_position,  generic_1_byte,  generic_2_byte,  generic_1_byte_typed, generic_2_byte_typed, generic_3_byte_typed
    }

    /**
     * Starts as an empty mutable list, which means no types have been set; null appears only after
     * setTypes(null). getTypes exposes this list directly.
     */
    private List<TypesEnum> types = new ArrayList<TypesEnum>();
    /**
     * Stays null until set, and as an Integer it distinguishes an unset id from device 0.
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
    public void setTypes(List<TypesEnum> types) {
        this.types = types;
    }

    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class SensorTypes {\n");

        // List.toString renders the entries as [a, b], for example [internal_air_temperature,
        // smoke], and an empty list as [].
        sb.append("  Types: ").append(types).append("\n");
        sb.append("  DeviceID: ").append(deviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
