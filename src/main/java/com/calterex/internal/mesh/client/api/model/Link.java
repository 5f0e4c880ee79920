/*
 * Describes one link as a rel string, a method from GET, POST, PUT, PATCH or DELETE, and an href
 * string. All three start null and are set independently; no check ties them together.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Link
 */
public class Link extends CSRModelMessage {

    /**
     * Only these five constants exist, so any other method name, including a lowercase get, makes
     * Enum.valueOf throw IllegalArgumentException.
     */
    public enum MethodEnum {
        GET, POST, PUT, PATCH, DELETE
    }
    private String rel = null;
    private MethodEnum method = null;
    private String href = null;

    /**
     * Get href
     *
     * @return href
     */
    public String getHref() {
        return href;
    }

    /**
     * Get method
     *
     * @return method
     */
    public MethodEnum getMethod() {
        return method;
    }

    /**
     * Get rel
     *
     * @return rel
     */
    public String getRel() {
        return rel;
    }

    /**
     * Set href
     *
     * @param href
     */
    public void setHref(String href) {
        this.href = href;
    }

    /**
     * Set method
     *
     * @param method
     */
    public void setMethod(MethodEnum method) {
        this.method = method;
    }

    /**
     * Set rel
     *
     * @param rel
     */
    public void setRel(String rel) {
        this.rel = rel;
    }

    @Override
    public String toString() {
        return "class Link {\n"
                + "  rel: " + rel + "\n"
                + "  method: " + method + "\n"
                + "  href: " + href + "\n"
                + "}\n";
    }
}
