/*
 * Plain holder for one IP row's values, read and written through getters and setters that perform
 * no checks.
 */
package com.beldanix.haiip.activities;

/** One row of the IP list. Text fields start empty, never null. */
public class IPListItem {
    /**
     * Starts unselected, and idnum starts at 0.
     */
    private boolean selected = false;
    private String ip = "";
    private String status = "";
    private String use_time = "";
    private int idnum = 0;
    private String sub_id = "";
    private String remain_day = "";
    private String computer = "";

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getIp() {
        return ip;
    }

    /**
     * The setters accept any value, null included, so the text fields stay non-null only as long
     * as callers never pass null.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUse_time() {
        return use_time;
    }

    public void setUse_time(String use_time) {
        this.use_time = use_time;
    }

    public int getIdnum() {
        return idnum;
    }

    public void setIdnum(int idnum) {
        this.idnum = idnum;
    }

    public String getSub_id() {
        return sub_id;
    }

    public void setSub_id(String sub_id) {
        this.sub_id = sub_id;
    }

    public String getRemain_day() {
        return remain_day;
    }

    public void setRemain_day(String remain_day) {
        this.remain_day = remain_day;
    }

    public String getComputer() {
        return computer;
    }

    public void setComputer(String computer) {
        this.computer = computer;
    }
}
