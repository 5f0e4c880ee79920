/*
 * Request to set an actuator: a TypeEnum naming the quantity and a list of Integer values for it.
 * The type starts null and the value list starts empty. getValue hands back that live list, so
 * callers can fill it in place, while setValue replaces it entirely and can leave it null.
 * toString prints the type name and the list in brackets.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * ActuatorSetValueRequest
 *
 */
public class ActuatorSetValueRequest extends CSRModelMessage {

	/**
	 * Holds the same constants in the same order as the enums of the other actuator classes but is
	 * its own type; convert with valueOf on the name.
	 */
	public enum TypeEnum {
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

	private TypeEnum type = null;

	/**
	 * Nothing here ties the list's length or element range to the chosen type; an empty list
	 * prints as [].
	 */
	private List<Integer> value = new ArrayList<Integer>();

	public TypeEnum getType() {
		return type;
	}

	public List<Integer> getValue() {
		return value;
	}

	public void setType(TypeEnum type) {
		this.type = type;
	}

	/**
	 * Stores the caller's list itself, so later changes by the caller are seen by this request.
	 */
	public void setValue(List<Integer> value) {
		this.value = value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ActuatorSetValueRequest {\n");

		sb.append("  Type: ").append(type).append("\n");
		sb.append("  Value: ").append(value).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
