/*
 * Holds one waiting order's id, street, remark and phone, fixed at construction, plus a changeable
 * expanded flag for its list row.
 */
package com.solteno.model;

/**
 * An order waiting for a dispatcher; expanded rows show their actions.
 */
public class WaitingTargetItem {
    private int idTarget;
    private String street;
    private String remark;
    private String phone;
    /**
     * Starts false because the constructor leaves it, so each new item shows collapsed until
     * setExpanded(true).
     */
    private boolean expanded;

    public WaitingTargetItem(int idTarget, String street, String remark, String phone) {
        this.idTarget = idTarget;
        this.street = street;
        this.remark = remark;
        this.phone = phone;
    }

    public int getIdTarget() {
        return idTarget;
    }

    public String getStreet() {
        return street;
    }

    public String getRemark() {
        return remark;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
