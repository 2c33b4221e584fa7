package com.ximalaya.ting.android.firework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A pop-up plan: valid in [startAt, endAt] with status 2 or 3 (8 = withdrawn), its fireworks,
 * and the type (2 = its pop-up is an ad fetched at show time).
 */
public class Plan {
    public static final int TYPE_AD = 2;
    private static boolean sChanged;

    public int id;
    public String name;
    public int type;
    public int status;
    public long startAt;
    public long endAt;
    public long updateAt;
    private List<Firework> fireworks;
    private boolean terminated;

    public static boolean isChanged() {
        return sChanged;
    }

    public static void setChanged(boolean changed) {
        sChanged = changed;
    }

    public List<Firework> getFireworks() {
        if (fireworks == null) fireworks = new ArrayList<>();
        return fireworks;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void setTerminated(boolean terminated) {
        if (this.terminated != terminated) sChanged = true;
        this.terminated = terminated;
    }

    public boolean isAdPopup() {
        return type == TYPE_AD;
    }

    /** Takes the server's new version of this plan; fireworks already shown stay marked shown. */
    public void update(Plan plan) {
        name = plan.name;
        type = plan.type;
        status = plan.status;
        startAt = plan.startAt;
        endAt = plan.endAt;
        updateAt = plan.updateAt;
        List<Firework> next = plan.getFireworks();
        for (Firework fw : next) {
            for (Firework old : getFireworks()) {
                if (old.getId() == fw.getId() && old.isHasShow()) {
                    fw.setHasShow(true);
                    break;
                }
            }
        }
        fireworks = next;
        sChanged = true;
    }
}
