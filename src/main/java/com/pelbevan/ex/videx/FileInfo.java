/*
 * Holds one downloadable media item in a serializable object: its identifiers, page, image and
 * download URLs, save title, format, host code, progress, byte count and a status code. The status
 * code, set through setStatus, drives two label lookups, getStatusText and getButtonText, which
 * turn it into display text. The accessors store and return values as given, with no checks.
 */
package com.pelbevan.ex.videx;

import java.io.Serializable;

public class FileInfo implements Serializable {

	/**
	 * Codes are not in declaration order: STATUS_INSTALLED is 7 and STATUS_WAITING is 8.
	 */
	public static final int STATUS_NOT_DOWNLOAD = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECT_ERROR = 2;
    public static final int STATUS_DOWNLOADING = 3;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_DOWNLOAD_ERROR = 5;
    public static final int STATUS_COMPLETE = 6;
    public static final int STATUS_WAITING = 8;
    public static final int STATUS_INSTALLED = 7;

    private String name;
    private String vid;
    private String imageUrl;
    private String pageUrl;
    private String downloadUrl;
    private String downloadPerSize;
    private int host;
    private String mediaType;
    private String resFormat;
    private String saveTitle;
    private int progress;
    private long downloadSize;
    /**
     * Starts at 0, which is STATUS_NOT_DOWNLOAD, because neither constructor assigns it and int
     * fields default to zero.
     */
    private int status;

    public FileInfo() { }

    /**
     * Sets only the six given fields; progress, downloadSize, host and status stay 0 and the
     * remaining strings stay null.
     */
    public FileInfo(String vid, String name, String imageUrl, String pageUrl,
                    String downloadUrl, String saveTitle) {
        this.vid = vid;
        this.name = name;
        this.imageUrl = imageUrl;
        this.pageUrl = pageUrl;
        this.downloadUrl = downloadUrl;
        this.saveTitle = saveTitle;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    /**
     * Reads the imageUrl field that the constructor and setImg fill.
     */
    public String getImg() {
        return imageUrl;
    }

    public void setImg(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadPerSize() {
        return downloadPerSize;
    }

    /**
     * Stores the value that getSaveTitle returns.
     */
    public void setSavetitle(String saveTitle) {
        this.saveTitle = saveTitle;
    }

    public String getSaveTitle() {
        return saveTitle;
    }
    
    public void setResFormat(String resFormat){
    	this.resFormat = resFormat;
    }
    
    public String getResFormat(){
    	return resFormat;
    }

    public void setDownloadPerSize(String downloadPerSize) {
        this.downloadPerSize = downloadPerSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
    
    public void setHost(int host) {
        this.host = host;
    }

    public int getHost() {
        return host;
    }

    public int getStatus() {
        return status;
    }
    
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Returns the mediaType value stored by setMediaType.
     */
    public String getMedia() {
        return mediaType;
    }
    
    /**
     * Starts from "Not Download" and replaces it only for listed codes, so 0, STATUS_INSTALLED (7)
     * and any code without a case all return "Not Download".
     */
    public String getStatusText() {
        String ret = "Not Download";
        switch (status) {
            case STATUS_CONNECTING: ret = "Connecting"; break;
            case STATUS_CONNECT_ERROR: ret = "Connect Error"; break;
            case STATUS_DOWNLOADING: ret = "Downloading"; break;
            case STATUS_PAUSED: ret = "Paused"; break;
            case STATUS_DOWNLOAD_ERROR: ret = "Download Error"; break;
            case STATUS_COMPLETE: ret = "Complete"; break;
            case STATUS_WAITING: ret = "Waiting"; break;
        }

        return ret;
    }

    /**
     * Starts from "Download", so 0 and any code without a case return it. Both error codes give
     * "Try Again", and STATUS_WAITING and STATUS_INSTALLED also map to "Download".
     */
    public String getButtonText() {
        String ret = "Download";
        switch (this.status) {
            case STATUS_CONNECTING: ret = "Cancel"; break;
            case STATUS_CONNECT_ERROR: ret = "Try Again"; break;
            case STATUS_DOWNLOADING: ret = "Pause"; break;
            case STATUS_PAUSED: ret = "Resume"; break;
            case STATUS_DOWNLOAD_ERROR: ret = "Try Again"; break;
            case STATUS_COMPLETE: ret = "Done";  break;
            case STATUS_WAITING: ret = "Download";  break;
            case STATUS_INSTALLED: ret = "Download";  break;
        }

        return ret;
    }

    /**
     * Accepts any int, including codes outside the constants; such codes fall through to the
     * default text in getStatusText and getButtonText.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
