package com.garralin.configtasklib.config.fixtable;

/** A photo or other file of a tuban (f_galleryid = the tuban's fid). */
public class Media {
    public String f_id;
    public String f_galleryid;
    public Integer f_type;
    /** 1 once uploaded. */
    public Integer f_isApply;
    public String f_localpath;
    public String f_serverpath;
    /** Where a photo was taken (WGS84), the WKT of the direction it faced, who took it and when (ms). */
    public Double f_lon;
    public Double f_lat;
    public String f_shape;
    public String f_userid;
    public Long f_createtime;
}
