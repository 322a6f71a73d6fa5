/*
 * Holds one patrol track point as private fields, each with a getter and setter: an id, longitude,
 * latitude, creation time, batch and the isapply flag. PatrolManager fills a list of these through
 * TrackDbManager.getNotUploadTrackPointList and posts it as the body of app/patrolTrack.
 */
package com.garralin.configtasklib.patrol.bean;

/** One point of a patrol track; batch is the patrol's start time. */
public class TrackPointEntity {
    private String id;
    private double lon;
    private double lat;
    private long createtime;
    private long batch;
    private boolean isapply;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public long getBatch() {
        return batch;
    }

    public void setBatch(long batch) {
        this.batch = batch;
    }

    public boolean isIsapply() {
        return isapply;
    }

    public void setIsapply(boolean isapply) {
        this.isapply = isapply;
    }
}
