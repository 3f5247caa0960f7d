/*
 * A holder filled only through its constructor. It has no getters, and the longitude and latitude
 * are kept as strings.
 */
package com.qualezo.treatmentsystem.bean;

public class DoctorInfo {

    private String realname;
    private String profession;
    private String department;
    private String idNumber;
    private String hospital;
    private String longitude;
    private String latitude;
    private String address;

    /**
     * The arguments go into the fields in the same order, so swapping two string arguments swaps
     * the fields without any error.
     */
    public DoctorInfo(String realname, String profession, String department, String idNumber, String hospital, String longitude, String latitude, String address) {
        this.realname = realname;
        this.profession = profession;
        this.department = department;
        this.idNumber = idNumber;
        this.hospital = hospital;
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
    }
}
