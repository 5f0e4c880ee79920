/*
 * Holds downloaded file bytes as an in-memory ByteArrayInputStream, null until set.
 */
package com.calterex.internal.mesh.client.api.model;

import java.io.ByteArrayInputStream;

/**
  * This represents a response to a file download
  */


public class GetFileResponse extends CSRModelMessage {
  
  private ByteArrayInputStream content = null;

  
  /**
   * Gets content
   * @return content
   **/
  public ByteArrayInputStream getContent() {
    // Returns the same stream object, so reading it moves the shared position for every holder.
    return content;
  }

  
  /**
   * Sets content
   * @param content The file content
   **/
  public void setContent(ByteArrayInputStream content) {
    this.content = content;
  }


  @Override
  public String toString()  {
    
    // Prints the stream's default identity text, not its bytes, and does not read from it.
    String output = "class GetFileResponse {\n" +
                    "  content: " + content + "\n" + 
                    "}\n";
    return output;
  }
}
