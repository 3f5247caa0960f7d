/*
 * Holds one media entry. MediaAdapter uses imagUrl for the thumbnail and taps, fileUrl for long
 * presses and multfileTime for the label. type has no getter.
 */
package com.qualezo.treatmentsystem.bean;

public class Mediafile {

    private String imagUrl;
    private String fileUrl;
    private String type;
    private String multfileTime;

    /**
     * Any argument may be null; MediaAdapter shows a null time as an empty string.
     */
    public Mediafile(String imagUrl, String fileUrl, String type, String multfileTime) {
        this.imagUrl = imagUrl;
        this.fileUrl = fileUrl;
        this.type = type;
        this.multfileTime = multfileTime;
    }

    public String getImagUrl() {
        return imagUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getMultfileTime() {
        return multfileTime;
    }
}
