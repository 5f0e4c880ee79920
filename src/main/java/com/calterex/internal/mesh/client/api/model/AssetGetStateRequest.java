/*
 * Asset state query with no fields; toString always produces the two lines class
 * AssetGetStateRequest { and }.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * no parameters
 */
public class AssetGetStateRequest extends CSRModelMessage {
  
  

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AssetGetStateRequest {\n");
    
    sb.append("}\n");
    return sb.toString();
  }
}
