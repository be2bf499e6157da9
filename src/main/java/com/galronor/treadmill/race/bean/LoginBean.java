/*
 * Holds the credentials given to the constructor; with no getters, the object only carries them in
 * a request.
 */
package com.galronor.treadmill.race.bean;

import java.io.Serializable;

/**
 * 登录请求：{"username","password"}
 */
public class LoginBean implements Serializable {
    private String username;
    private String password;

    public LoginBean(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
