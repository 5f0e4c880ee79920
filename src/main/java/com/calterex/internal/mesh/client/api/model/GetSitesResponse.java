/*
 * Holds one page of site results: a SiteInfoResponse list plus page, page size and maximum-results
 * numbers. Nothing here ties sites.size() to pageSize or maximumResults. Any consistency depends
 * on whoever fills the object.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
  * This represents a GetSitesResponse message
  */


public class GetSitesResponse extends CSRModelMessage {
  
  /**
   * Starts as an empty list. getSites returns this same list and setSites replaces it by
   * reference.
   */
  private List<SiteInfoResponse> sites = new ArrayList<SiteInfoResponse>();
  /**
   * The three paging numbers are nullable boxes. Unboxing one into an int before it is set throws
   * NullPointerException.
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
   * Gets sites
   * @return sites
   **/
  public List<SiteInfoResponse> getSites() {
    return sites;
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
   * Sets sites
   * @param sites The sites
   **/
  public void setSites(List<SiteInfoResponse> sites) {
    this.sites = sites;
  }


  @Override
  public String toString()  {
    
    // Page 2 with size 10 and no sites prints "  sites: []", "  page: 2" and "  page_size: 10".
    String output = "class GetSitesResponse {\n" +
                    "  sites: " + sites + "\n" + 
                    "  page: " + page + "\n" + 
                    "  page_size: " + pageSize + "\n" + 
                    "  maximum_results: " + maximumResults + "\n" + 
                    "}\n";
    return output;
  }
}
