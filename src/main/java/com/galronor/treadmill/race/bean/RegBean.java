/*
 * Serializable value object with seven string fields, including age and height as text.
 */
package com.galronor.treadmill.race.bean;

import java.io.Serializable;

public class RegBean implements Serializable {
    private String phone;
    private String email;
    private String password;
    private String username;
    private String sex;
    private String age;
    private String height;

    /**
     * Arguments are stored as given, with no validation or conversion, and the class has no
     * getters or setters.
     */
    public RegBean(String phone, String email, String password, String username, String sex, String age, String height) {
        this.phone = phone;
        this.email = email;
        this.password = password;
        this.username = username;
        this.sex = sex;
        this.age = age;
        this.height = height;
    }
}
