package com.galronor.treadmill.race;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

/**
 * 用户
 */
public class User extends LitePalSupport {
    /**
     * Unique column, so LitePal cannot store two rows with the same id.
     */
    @Column(unique = true)
    public int   id        ;     //      int	用户id
    public String token    ;     //      string	用户token
    /**
     * user_id is stored as a string, separate from the int id.
     */
    public String user_id  ;     //   user_id	    int	        用户ID
    public String nickname ;     //  nickname	string	用户昵称

}
