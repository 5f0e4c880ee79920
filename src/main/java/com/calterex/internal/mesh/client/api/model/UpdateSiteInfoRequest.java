/*
 * Carries a name, a state and a list of SiteInfoObject meshes for a site update, each of which can
 * be replaced through its setter.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class UpdateSiteInfoRequest extends CSRModelMessage{
	
	private String name = null;
	private StateEnum state = null;
	private List<SiteInfoObject> meshes = new ArrayList<SiteInfoObject>();
	
	/**
	 * The constants are lower case, so toString prints, and valueOf accepts, active, inactive and
	 * deleted. This type is separate from UpdateTenantInfoRequest.StateEnum even though the
	 * constants are the same.
	 */
	public enum StateEnum {
		active,
		inactive,
		deleted,
	};

	public List<SiteInfoObject> getMeshes() {
		return meshes;
	}
	
	public String getName() {
		return name;
	}
	
	public StateEnum getState() {
		return state;
	}
	
	public void setMeshes(List<SiteInfoObject> meshes) {
		this.meshes = meshes;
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
	  sb.append("class UpdateSiteInfoRequest {\n");
	  
	  sb.append("  name: ").append(name).append("\n");
	  sb.append("  state: ").append(state).append("\n");
	  sb.append("  meshes: ").append(meshes).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}
