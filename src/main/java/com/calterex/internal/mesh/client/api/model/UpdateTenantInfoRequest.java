/*
 * Carries a tenant name and state, the same as UpdateSiteInfoRequest without the meshes list; both
 * fields stay null until set, and toString prints them as null.
 */
package com.calterex.internal.mesh.client.api.model;

public class UpdateTenantInfoRequest extends CSRModelMessage{
	
	private String name = null;
	private StateEnum state = null;
	
	/**
	 * A nested type of its own, not interchangeable with the StateEnum of UpdateSiteInfoRequest.
	 */
	public enum StateEnum {
		active,
		inactive,
		deleted,
	};

	public String getName() {
		return name;
	}
	
	public StateEnum getState() {
		return state;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setState(StateEnum state) {
		this.state = state;
	}

	@Override
	public String toString()  {
	  StringBuilder sb = new StringBuilder();
	  sb.append("class UpdateTenantInfoRequest {\n");
	  
	  sb.append("  name: ").append(name).append("\n");
	  sb.append("  state: ").append(state).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}
