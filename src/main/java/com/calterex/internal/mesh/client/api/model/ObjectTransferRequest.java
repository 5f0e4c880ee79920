/*
 * Describes a file to send to a set of devices: the target device IDs, a file type, a company
 * code, a timeout, a file name, and a major and minor version. The device list starts as an empty
 * ArrayList and every other field starts null, so a caller must set each value it needs. No setter
 * checks its argument or relates one field to another.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * ObjectTransferRequest
 */
public class ObjectTransferRequest extends CSRModelMessage {

    /**
     * partial_image, full_image and others are the only accepted names, and toString shows them in
     * this lowercase form.
     */
    public enum FileTypeEnum {
        partial_image, full_image, others
    }

    /**
     * getDevices hands out this same list and setDevices stores the given reference, so IDs can be
     * added in place; for example, getDevices().add(5) on a new request makes toString show
     * devices: [5].
     */
    private List<Integer> devices = new ArrayList<>();
    private FileTypeEnum fileType = null;
    private Integer companyCode = null;
    private Integer timeout = null;
    private String fileName = null;
    /**
     * Major and minor versions are separate fields with no combined value; major 2 and minor 1
     * print as major_version: 2 and minor_version: 1.
     */
    private Integer majorVersion = null;
    private Integer minorVersion = null;

    /**
     * Get company_code
     *
     * @return company_code
     */
    public Integer getCompanyCode() {
        return companyCode;
    }

    /**
     * Get devices
     *
     * @return devices
     */
    public List<Integer> getDevices() {
        return devices;
    }

    /**
     * Get file_name
     *
     * @return file_name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Get file_type
     *
     * @return file_type
     */
    public FileTypeEnum getFileType() {
        return fileType;
    }

    /**
     * Get major_version
     *
     * @return major_version
     */
    public Integer getMajorVersion() {
        return majorVersion;
    }

    /**
     * Get minor_version
     *
     * @return minor_version
     */
    public Integer getMinorVersion() {
        return minorVersion;
    }

    /**
     * Get timeout
     *
     * @return timeout
     */
    public Integer getTimeout() {
        return timeout;
    }

    /**
     * Set company_code
     *
     * @param companyCode
     */
    public void setCompanyCode(Integer companyCode) {
        this.companyCode = companyCode;
    }

    /**
     * Set devices
     *
     * @param devices
     */
    public void setDevices(List<Integer> devices) {
        this.devices = devices;
    }

    /**
     * Set file_name
     *
     * @param fileName
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Set file_type
     *
     * @param fileType
     */
    public void setFileType(FileTypeEnum fileType) {
        this.fileType = fileType;
    }

    /**
     * Set major_version
     *
     * @param majorVersion
     */
    public void setMajorVersion(Integer majorVersion) {
        this.majorVersion = majorVersion;
    }

    /**
     * Set minor_version
     *
     * @param minorVersion
     */
    public void setMinorVersion(Integer minorVersion) {
        this.minorVersion = minorVersion;
    }

    /**
     * Set timeout
     *
     * @param timeout
     */
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        // Labels use underscore names such as file_type and company_code, and fields print in
        // declaration order.
        return "class ObjectTransferRequest {\n"
                + "  devices: " + devices + "\n"
                + "  file_type: " + fileType + "\n"
                + "  company_code: " + companyCode + "\n"
                + "  timeout: " + timeout + "\n"
                + "  file_name: " + fileName + "\n"
                + "  major_version: " + majorVersion + "\n"
                + "  minor_version: " + minorVersion + "\n"
                + "}\n";
    }
}
