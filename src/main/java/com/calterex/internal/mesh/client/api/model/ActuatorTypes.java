/*
 * Reply listing the actuator types a device supports, paired with the ID of the device that sent
 * it. The types list starts as an empty ArrayList, and getTypes returns it directly, so a parser
 * can add entries in place. setTypes swaps in another list and may set it to null. toString prints
 * the list's constants by name, then the device ID.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * ActuatorTypes
 *
 */
public class ActuatorTypes extends CSRModelMessage {

	/**
	 * Another copy of the shared actuator type list, separate from the enums in the request
	 * classes, so a TypesEnum is matched to them by name rather than by type.
	 */
	public enum TypesEnum {
		unknown,

		internal_air_temperature,

		external_air_temperature,

		desired_air_temperature,

		internal_humidity,

		external_humidity,

		external_dewpoint,

		internal_door,

		external_door,

		internal_window,

		external_window,

		solar_energy,

		number_of_activations,

		fridge_temperature,

		desired_fridge_temperature,

		freezer_temperature,

		desired_freezer_temperature,

		oven_temperature,

		desired_oven_temperature,

		seat_occupied,

		washing_machine_state,

		dish_washer_state,

		clothes_dryer_state,

		toaster_state,

		carbon_dioxide,

		carbon_monoxide,

		smoke,

		water_level,

		hot_water_temperature,

		cold_water_temperature,

		desired_water_temperature,

		cooker_hob_back_left_state,

		desired_cooker_hob_back_left_state,

		cooker_hob_front_left_state,

		desired_cooker_hob_front_left_state,

		cooker_hob_back_middle_state,

		desired_cooker_hob_back_middle_state,

		cooker_hob_front_middle_state,

		desired_cooker_hob_front_middle_state,

		cooker_hob_back_right_state,

		desired_cooker_hob_back_right_state,

		cooker_hob_front_right_state,

		desired_cooker_hob_front_right_state,

		desired_wakeup_alarm_time,

		desired_second_wakeup_alarm_time,

		passive_infrared_state,

		water_flowing,

		desired_water_flow,

		audio_level,

		desired_audio_level,

		fan_speed,

		desired_fan_speed,

		wind_speed,

		wind_speed_gust,

		wind_direction,

		wind_direction_gust,

		rain_fall_last_hour,

		rain_fall_today,

		barometric_pressure,

		soil_temperature,

		soil_moisure,

		window_cover_position,

		desired_window_cover_position,

		generic_1_byte,

		generic_2_byte,

		generic_1_byte_typed,

		generic_2_byte_typed,

		generic_3_byte_typed
	};

	/**
	 * Order and duplicates are kept as inserted, since an ArrayList neither sorts nor
	 * deduplicates.
	 */
	private List<TypesEnum> types = new ArrayList<TypesEnum>();

	/**
	 * Null until setDeviceId is called, and toString prints DeviceID: null in that case.
	 */
	private Integer deviceId = null;

	/**
	 * ID of device that sent the response
	 * 
	 * @return deviceID
	 */

	public Integer getDeviceId() {
		return deviceId;
	}

	public List<TypesEnum> getTypes() {
		return types;
	}

	/**
	 * ID of device that sent the response
	 * 
	 * @param deviceID
	 */

	public void setDeviceId(Integer deviceID) {
		this.deviceId = deviceID;
	}

	/**
	 * Keeps the given list itself rather than a copy, so the caller's later edits show here.
	 */
	public void setTypes(List<TypesEnum> types) {
		this.types = types;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ActuatorTypes {\n");

		sb.append("  Types: ").append(types).append("\n");
		sb.append("  DeviceID: ").append(deviceId).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
