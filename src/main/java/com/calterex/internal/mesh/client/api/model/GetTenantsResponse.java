/*
 * Holds one page of tenant results: a TenantInfoResponse list plus page, page size and
 * maximum-results numbers. It has the same shape as GetSitesResponse but a different element type.
 * The class itself never checks the paging values against the list.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
  * This represents a GetTenantsResponse message
  */


public class GetTenantsResponse extends CSRModelMessage {
  
  /**
   * Begins empty, not null. getTenants exposes the live list, so added entries appear in toString.
   */
  private List<TenantInfoResponse> tenants = new ArrayList<TenantInfoResponse>();
  /**
   * Null until set. Comparing this with == against another Integer tests object identity, not
   * value.
   */
  private Integer page = null;
  private Integer pageSize = null;
  private Integer maximumResults = null;

  
  /**
   * Gets maximumResults
   * @return maximumResults
   **/
  public Integer getMaximumResults() {
    return maximumResults;
  }

  
  /**
   * Gets page
   * @return page
   **/
  public Integer getPage() {
    return page;
  }

  
  /**
   * Gets pageSize
   * @return pageSize
   **/
  public Integer getPageSize() {
    return pageSize;
  }

  
  /**
   * Gets tenants
   * @return tenants
   **/
  public List<TenantInfoResponse> getTenants() {
    return tenants;
  }

  
  /**
   * Sets maximumResults
   * @param maximumResults The maximum_results
   **/
  public void setMaximumResults(Integer maximumResults) {
    this.maximumResults = maximumResults;
  }

  
  /**
   * Sets page
   * @param page The page
   **/
  public void setPage(Integer page) {
    this.page = page;
  }

  
  /**
   * Sets pageSize
   * @param pageSize The pageSize
   **/
  public void setPageSize(Integer pageSize) {
    this.pageSize = pageSize;
  }

  
  /**
   * Sets tenants
   * @param tenants The tenants
   **/
  public void setTenants(List<TenantInfoResponse> tenants) {
    this.tenants = tenants;
  }


  @Override
  public String toString()  {
    
    // The labels "page_size" and "maximum_results" use underscores, unlike the camel-case fields
    // they print.
    String output = "class GetTenantsResponse {\n" +
                    "  tenants: " + tenants + "\n" + 
                    "  page: " + page + "\n" + 
                    "  page_size: " + pageSize + "\n" + 
                    "  maximum_results: " + maximumResults + "\n" + 
                    "}\n";
    return output;
  }
}
