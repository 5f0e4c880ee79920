/*
 * Carries one actuator acknowledgement: which kind of actuator answered, the id of the device it
 * came from, and a list of integer values. Each field is a plain holder set through its setter.
 * Nothing here ties the length or range of the values to the chosen type, so the code that fills
 * and reads the object must agree on that. toString renders all three fields for logging.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 *  actuator value acknowledgement.
 */
public class ActuatorValueAck extends CSRModelMessage {
  
    /**
     * Each constant's name is also the text toString prints, so renaming one changes log output.
     * Appending or reordering constants shifts their ordinal() positions.
     */
    public enum TypeEnum {
        unknown ,
        internal_air_temperature ,
        external_air_temperature ,
        desired_air_temperature  ,
        internal_humidity ,
        external_humidity ,
        external_dewpoint ,
        internal_door ,
        external_door ,
        internal_window ,
        external_window ,
        solar_energy  ,
        number_of_activations  ,  
        fridge_temperature  ,      
        desired_fridge_temperature  ,
        freezer_temperature   ,    
        desired_freezer_temperature ,
        oven_temperature ,
        desired_oven_temperature ,
        seat_occupied  ,           
        washing_machine_state ,
        dish_washer_state  ,       
        clothes_dryer_state  ,     
        toaster_state ,            
        carbon_dioxide ,
        carbon_monoxide ,
        smoke  ,                   
        water_level ,
        hot_water_temperature ,
        cold_water_temperature ,
        desired_water_temperature ,
        cooker_hob_back_left_state ,
        desired_cooker_hob_back_left_state ,
        cooker_hob_front_left_state  ,
        desired_cooker_hob_front_left_state ,
        cooker_hob_back_middle_state ,
        desired_cooker_hob_back_middle_state ,
        cooker_hob_front_middle_state  ,
        desired_cooker_hob_front_middle_state ,
        cooker_hob_back_right_state  ,
        desired_cooker_hob_back_right_state  ,
        cooker_hob_front_right_state  ,
        desired_cooker_hob_front_right_state ,
        desired_wakeup_alarm_time ,
        desired_second_wakeup_alarm_time  ,
        passive_infrared_state  ,
        water_flowing  , 
        desired_water_flow ,   
        audio_level    ,
        desired_audio_level   ,
        fan_speed  ,
        desired_fan_speed ,
        wind_speed ,
        wind_speed_gust  , 
        wind_direction ,
        wind_direction_gust ,
        rain_fall_last_hour ,  
        rain_fall_today ,
        barometric_pressure , 
        soil_temperature ,
        soil_moisure             ,  
        window_cover_position      ,
        desired_window_cover_position ,
        generic_1_byte         , 
        generic_2_byte     ,
        generic_1_byte_typed ,
        generic_2_byte_typed ,
        generic_3_byte_typed };
  
  /**
   * Null means no type was set and prints as Type: null. unknown is a separate, explicit constant.
   */
  private TypeEnum type = null;
  /**
   * Defaults to an empty list. getValue returns this same list object, so adding to the returned
   * list changes the acknowledgement itself.
   */
  private List<Integer> value = new ArrayList<Integer>();
  /**
   * Null until setDeviceId is called, and toString then prints DeviceID: null.
   */
  private Integer deviceId = null;

  /**
   * device id
   */
    public Integer getDeviceId() {
    return deviceId;
  }
  /**
   * actuator type
   */
    public TypeEnum getType() {
    return type;
  }
  /**
   * array of values
   */
    public List<Integer> getValue() {
    return value;
  }

  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }
  public void setType(TypeEnum type) {
    this.type = type;
  }
  public void setValue(List<Integer> value) {
    this.value = value;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ActuatorValueAck {\n");
    
    sb.append("  Type: ").append(type).append("\n");
    // ArrayList prints as bracketed, comma-separated numbers; for example, values 1 and 20 appear
    // as Value: [1, 20].
    sb.append("  Value: ").append(value).append("\n");
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
