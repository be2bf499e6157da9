/*
 * A LitePal row of one user's profile: name, password, avatar, body data and program settings. It
 * is filled either by the two-argument constructor plus setDefaultData, or by LitePal from a query
 * through the no-argument constructor.
 */
package com.galronor.treadmill.db;

import org.litepal.crud.LitePalSupport;

// 用户信息，每个用户位置一行
public class UserInfoDB extends LitePalSupport {

    /**
     * Primary key assigned by LitePal on save; setId overwrites it.
     */
    private int id;
    private int serial_num; // 用户位置 1..6
    private String name;
    private String password;
    private String head_path; // 头像：内置头像序号或照片路径
    private int age;
    private double weight; // kg
    private double height; // cm
    private long program_time; // 秒
    private int heart_rate;
    private int my_stride_length;

    public UserInfoDB() {
    }

    /**
     * Only the slot and name are set; the rest stay at Java defaults (0 or null) until
     * setDefaultData or the setters run.
     */
    public UserInfoDB(int serial_num, String name) {
        this.serial_num = serial_num;
        this.name = name;
    }

    // 默认值与 UserInfoManager 相同
    public void setDefaultData() {
        // Overwrites every field except id, serial_num and name.
        password = "";
        head_path = "0";
        age = 35;
        weight = 70;
        height = 180;
        // 30 * 60 = 1800 seconds, which is 30 minutes.
        program_time = 30 * 60;
        heart_rate = 111;
        my_stride_length = 23;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSerial_num() {
        return serial_num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHead_path() {
        return head_path;
    }

    public void setHead_path(String head_path) {
        this.head_path = head_path;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public long getProgram_time() {
        return program_time;
    }

    public void setProgram_time(long program_time) {
        this.program_time = program_time;
    }

    public int getHeart_rate() {
        return heart_rate;
    }

    public void setHeart_rate(int heart_rate) {
        this.heart_rate = heart_rate;
    }

    public int getMy_stride_length() {
        return my_stride_length;
    }

    public void setMy_stride_length(int my_stride_length) {
        this.my_stride_length = my_stride_length;
    }
}
