package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Sensor ValueStateResponse object
 */


public class SensorValueResponse extends CSRModelMessage {
    /**
     * The status of the sensorvaluestateget operation
     */
    public enum StatusEnum {
      Pending, Completed, TimeOut
    };

    

    private StatusEnum status = null;

    private String statusUrl = null;

    private List<SensorValue> value = new ArrayList<SensorValue>();


    /**
     * The status of the sensorvaluestateget operation
     *
     * @return the status
     */
    public StatusEnum getStatus() {
        return status;
    }

    /**
     * URL to get the status of the sensorvaluestateget operation
     *
     * @return the statusUrl
     */
    public String getStatusUrl() {
        return statusUrl;
    }

    /**
     * An array of SensorValue objects
     *
     * @return the value
     */
    public List<SensorValue> getValue() {
        return value;
    }

    /**
     * The status of the sensorvaluestateget operation
     *
     * @param status the status to set 
     */
    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    /**
     * URL to get the status of the sensorvaluestateget operation
     *
     * @param statusUrl the statusUrl to set 
     */
    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }

    /**
     * An array of SensorValue objects
     *
     * @param value the value to set 
     */
    public void setValue(List<SensorValue> value) {
        this.value = value;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class SensorValueResponse {\n");
        
        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        sb.append("  value: ").append(value).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}
