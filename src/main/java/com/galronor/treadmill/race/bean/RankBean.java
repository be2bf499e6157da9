/*
 * Serializable holder that pairs an action string with a list of RunDisJoinBean items, with plain
 * getters and setters for both fields.
 */
package com.galronor.treadmill.race.bean;

import java.io.Serializable;
import java.util.List;

public class RankBean implements Serializable  {
    private String action;
    private List<RunDisJoinBean> items;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<RunDisJoinBean> getItems() {
        return items;
    }

    public void setItems(List<RunDisJoinBean> items) {
        this.items = items;
    }
}
