/*
 * Empty class with no members; ActionBean extends it.
 */
package com.galronor.treadmill.dotars.DBean;

public class BaseBean {
}
