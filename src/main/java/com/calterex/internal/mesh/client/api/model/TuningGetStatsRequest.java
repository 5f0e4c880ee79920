/*
 * Carries a single list of integers, missingReplyParts, as a request bean with a toString for
 * logging. The list starts empty, and the setter keeps the caller's reference, so a null argument
 * or later changes by the caller go straight into this request.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class TuningGetStatsRequest extends CSRModelMessage {
	
	private List<Integer> missingReplyParts = new ArrayList<Integer>();

	public List<Integer> getMissingReplyParts() {
		return missingReplyParts;
	}
	
	public void setMissingReplyParts(List<Integer> missingReplyParts) {
		this.missingReplyParts = missingReplyParts;
	}

	@Override
	public String toString()  {
	  StringBuilder sb = new StringBuilder();
	  sb.append("class TuningGetStatsRequest {\n");
	  
	  sb.append("  MissingReplyParts: ").append(missingReplyParts).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}
