/*
 * Plain holder of two public strings, need_remote and remote_url.
 */
package com.galronor.treadmill.dotars.DBean;

public class RemoteStatusBean {
    public String need_remote;
    public String remote_url;
}
