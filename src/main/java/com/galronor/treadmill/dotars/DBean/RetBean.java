/*
 * Plain pair of public code and message strings, no behavior.
 */
package com.galronor.treadmill.dotars.DBean;

public class RetBean {
    public String code;
    public String message;
}
