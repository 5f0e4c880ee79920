/*
 * Holds two strings, a gateway UUID and a CGI base path, with no parsing or checking. Both are
 * null until set.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a GetGatewayProfileResponse message
  */


public class GetGatewayProfileResponse extends CSRModelMessage {
  
  private String gwUuid = null;
  private String gwCgiBasepath = null;

  
  /**
   * Gets gwCgiBasepath
   * @return gwCgiBasepath
   **/
  public String getGwCgiBasepath() {
    return gwCgiBasepath;
  }

  
  /**
   * Gets gwUuid
   * @return gwUuid
   **/
  public String getGwUuid() {
    return gwUuid;
  }

  
  /**
   * Sets gwCgiBasepath
   * @param gwCgiBasepath The Gateway CGI path
   **/
  public void setGwCgiBasepath(String gwCgiBasepath) {
    // Stored exactly as given; no slash trimming or joining with other paths happens here.
    this.gwCgiBasepath = gwCgiBasepath;
  }

  
  /**
   * Sets gwUuid
   * @param gwUuid The Gateway UUID
   **/
  public void setGwUuid(String gwUuid) {
    this.gwUuid = gwUuid;
  }


  @Override
  public String toString()  {
    
    // Labels use underscore names ("gw_uuid", "gw_cgi_basepath") that differ from the Java field
    // names, so search output by these labels.
    String output = "class GetGatewayProfileResponse {\n" +
                    "  gw_uuid: " + gwUuid + "\n" + 
                    "  gw_cgi_basepath: " + gwCgiBasepath + "\n" + 
                    "}\n";
    return output;
  }
}
