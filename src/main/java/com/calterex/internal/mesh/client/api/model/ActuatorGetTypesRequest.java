/*
 * Request for an actuator's types, carrying one optional FirstTypeEnum value, firstType, which
 * stays null until set and which toString prints under FirstType. The enum lists sensor and
 * appliance quantities, from temperatures, humidity and door states to generic typed byte values,
 * and begins with unknown.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * ActuatorGetTypesRequest
 *
 */
public class ActuatorGetTypesRequest extends CSRModelMessage {

	/**
	 * Declared separately from the identical lists in ActuatorGetValueAckRequest,
	 * ActuatorSetValueRequest and ActuatorTypes, so values convert between them only by name.
	 * name() and toString() return the spelling exactly as written here, including lower case and
	 * underscores.
	 */
	public enum FirstTypeEnum {
		/**
		 * First constant, so its ordinal() is 0; inserting or reordering constants shifts the
		 * ordinals of all later ones.
		 */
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

	private FirstTypeEnum firstType = null;

	public FirstTypeEnum getFirstType() {
		return firstType;
	}

	public void setFirstType(FirstTypeEnum firstType) {
		this.firstType = firstType;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ActuatorGetTypesRequest {\n");

		sb.append("  FirstType: ").append(firstType).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
