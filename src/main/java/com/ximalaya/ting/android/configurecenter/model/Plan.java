/*
 * Describes one plan delivered to the client: its id, name, status, bucket, signature and action,
 * with update copying another plan's fields in and isOn testing the status.
 */
package com.ximalaya.ting.android.configurecenter.model;

/**
 * 下发的计划<br>
 * description:  实验<br>
 *
 */
public class Plan {
    public static long MAX_ID = 0;
    public int id;
    /**
     * 方案名称
     */
    public String name;
    /**
     * 方案状态
     */
    public int status;
    private static final int PLAN_STATUS_ON = 1 << 0;//实验开启
    /**
     * 桶id
     */
    public int bucketId;
    /**
     * 签名
     */
    public String signature;

    public Action action;

    /**
     * Copies every field except id, so the plan keeps its identity; a null argument changes
     * nothing.
     */
    public void update(Plan plan) {
        if (plan == null) {
            return;
        }
        this.name = plan.name;
        this.status = plan.status;
        this.bucketId = plan.bucketId;
        this.signature = plan.signature;
        this.action = plan.action;
    }

    /**
     * True only when status equals 1 exactly, so a status with other bits also set counts as off.
     */
    public boolean isOn() {
        return this.status == PLAN_STATUS_ON;
    }

    @Override
    public String toString() {
        StringBuilder planString = new StringBuilder();
        planString.append("planId=").append(id).append(" name=").append(name).append(" statues=").append(status).append(" bucketId=").append(bucketId);
        planString.append(" action=").append(action == null ? "null" : action.toString());
        return planString.toString();
    }
}
