/*
 * Describes one sensor state reported by a device: the sensor type, the repeat interval and the
 * device id. It carries the same type and repeatInterval as SensorSetStateRequest, plus deviceId,
 * and SensorStateResponse holds a list of these. The accessors store and return values as given,
 * and toString prints all three in a fixed order.
 */
package com.calterex.internal.mesh.client.api.model;

public class SensorState extends CSRModelMessage {
    /**
     * The sensor type
     */
    public enum TypeEnum {
        /**
         * Separate from the identically listed enums in the other classes here, so converting
         * between them goes through the constant name.
         */
        unknown, internal_air_temperature, external_air_temperature, desired_air_temperature, internal_humidity,  external_humidity,  external_dewpoint,  internal_door,  external_door,  internal_window,  external_window,  solar_energy,  number_of_activations, fridge_temperature, desired_fridge_temperature, freezer_temperature, desired_freezer_temperature,  oven_temperature, desired_oven_temperature,  seat_occupied, washing_machine_state,  dish_washer_state,  clothes_dryer_state,  toaster_state,  carbon_dioxide,  carbon_monoxide,  smoke,  water_level,  hot_water_temperature,  cold_water_temperature,  desired_water_temperature, cooker_hob_back_left_state, desired_cooker_hob_back_left_state, cooker_hob_front_left_state, desired_cooker_hob_front_left_state, cooker_hob_back_middle_state, desired_cooker_hob_back_middle_state, cooker_hob_front_middle_state, desired_cooker_hob_front_middle_state, cooker_hob_back_right_state, desired_cooker_hob_back_right_state, cooker_hob_front_right_state, desired_cooker_hob_front_right_state, desired_wakeup_alarm_time, desired_second_wakeup_alarm_time, passive_infrared_state, water_flowing,  desired_water_flow,  audio_level,  desired_audio_level,  fan_speed,  desired_fan_speed,  wind_speed,  wind_speed_gust,  wind_direction, wind_direction_gust,  rain_fall_last_hour,  rain_fall_today,  barometric_pressure,  soil_temperature,  soil_moisure,  window_cover_position,  desired_window_cover_position,  generic_1_byte,  generic_2_byte,  generic_1_byte_typed, generic_2_byte_typed, generic_3_byte_typed
    }

    private TypeEnum type = null;
    /**
     * Like deviceId below, this is a boxed Integer that stays null until set. Callers must check
     * it before unboxing to int, or a NullPointerException follows.
     */
    private Integer repeatInterval = null;
    private Integer deviceId = null;
    /**
     * The device which provides this state
     */
    public Integer getDeviceId() {
        return deviceId;
    }
    public Integer getRepeatInterval() {
        return repeatInterval;
    }
    /**
     * The sensor type
     */
    public TypeEnum getType() {
        return type;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }
    public void setRepeatInterval(Integer repeatInterval) {
        this.repeatInterval = repeatInterval;
    }
    /**
     * Performs no validation, and null is stored as is.
     */
    public void setType(TypeEnum type) {
        this.type = type;
    }

    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class SensorState {\n");

        // For type smoke, interval 5 and no device, this yields Type: smoke, RepeatInterval: 5 and
        // DeviceID: null on separate lines inside the braces.
        sb.append("  Type: ").append(type).append("\n");
        sb.append("  RepeatInterval: ").append(repeatInterval).append("\n");
        sb.append("  DeviceID: ").append(deviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
