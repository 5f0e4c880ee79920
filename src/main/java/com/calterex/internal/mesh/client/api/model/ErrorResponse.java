/*
 * Holds an error reply as a nullable status code plus a list of ErrorInfo entries, read and
 * written only through plain accessors. Unlike most classes beside it, it does not extend
 * CSRModelMessage.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
  * This represents an error response
  */


public class ErrorResponse {
  
  private Integer statusCode = null;
  /**
   * Starts as an empty list, so getErrors is non-null until setErrors stores null. The getter
   * returns this same list object, so callers' edits land here.
   */
  private List<ErrorInfo> errors = new ArrayList<ErrorInfo>();

  
  /**
   * Gets errors
   * @return errors
   **/
  public List<ErrorInfo> getErrors() {
    return errors;
  }

  
  /**
   * Gets statusCode
   * @return statusCode
   **/
  public Integer getStatusCode() {
    return statusCode;
  }

  
  /**
   * Sets errors
   * @param errors The errors
   **/
  public void setErrors(List<ErrorInfo> errors) {
    this.errors = errors;
  }

  
  /**
   * Sets statusCode
   * @param statusCode The statusCode
   **/
  public void setStatusCode(Integer statusCode) {
    this.statusCode = statusCode;
  }


  @Override
  public String toString()  {
    
    // A status of 404 with no errors prints "  status_code: 404" and "  errors: []".
    String output = "class ErrorResponse {\n" +
                    "  status_code: " + statusCode + "\n" + 
                    "  errors: " + errors + "\n" + 
                    "}\n";
    return output;
  }
}
