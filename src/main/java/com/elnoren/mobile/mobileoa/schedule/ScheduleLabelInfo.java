/*
 * Plain holder for one LabelTable row. labelName is paired with the lower-case labelname column,
 * and creattime keeps the schema's spelling.
 */
package com.elnoren.mobile.mobileoa.schedule;

/**
 * One label row of LabelTable.
 */
public class ScheduleLabelInfo {
    private int id;
    private String labelName;
    private long creattime;
    private String account;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public long getCreattime() {
        return creattime;
    }

    public void setCreattime(long creattime) {
        this.creattime = creattime;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
