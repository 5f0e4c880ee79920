/*
 * Request for an actuator's current value of one quantity, named by a nullable TypeEnum field that
 * toString prints as Type. The enum holds the same constants, in the same order, as the type lists
 * of the other actuator messages, from unknown through generic_3_byte_typed.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * ActuatorGetValueAckRequest
 *
 */
public class ActuatorGetValueAckRequest extends CSRModelMessage {

	/**
	 * A distinct nested type despite matching those lists, so a value from another class is
	 * converted with TypeEnum.valueOf(other.name()), which throws IllegalArgumentException for a
	 * name missing here.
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

		/**
		 * Last constant, so it sits at the final index of values(); appending after it keeps
		 * existing ordinals unchanged.
		 */
		generic_3_byte_typed
	};

	/**
	 * Left null by default; toString then prints Type: null rather than a constant.
	 */
	private TypeEnum type = null;

	public TypeEnum getType() {
		return type;
	}

	public void setType(TypeEnum type) {
		this.type = type;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ActuatorGetValueAckRequest {\n");

		sb.append("  Type: ").append(type).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
