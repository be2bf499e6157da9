/*
 * Runs the race login and registration screen: one activity holds both forms, showing the login
 * layout first and swapping in the registration layout when the register button is pressed. Each
 * of the four text fields has its own watcher that cuts the text to ten characters and copies it
 * into a field of the activity. Login and registration send JSON bodies through OkHttpHelper with
 * this activity as the callback, and the request ids 258 and 257 tell the two replies apart in
 * onSuccess. A successful registration leads straight into a login with the same name and
 * password. A successful login stores the user and token and opens the competition screen, which
 * also happens at once if a token is already stored when init runs.
 */
package com.galronor.treadmill.race.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.race.ConstantRace;
import com.galronor.treadmill.race.Logutil;
import com.galronor.treadmill.race.OkHttp.OkHttpCallBack;
import com.galronor.treadmill.race.OkHttp.OkHttpHelper;
import com.galronor.treadmill.race.OkHttp.UtfUnicodeUtil;
import com.galronor.treadmill.race.User;
import com.galronor.treadmill.race.UserInfoMg;
import com.galronor.treadmill.race.bean.LoginBean;
import com.galronor.treadmill.race.bean.RegBean;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.widget.ActionModeCallbackInterceptor;
import com.galronor.treadmill.widget.SelfTextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.RequestBody;

/**
 * Serves as the click listener for its own views and as the OkHttpCallBack for both requests, so
 * every reply to loginPsd or registerAcc comes back to onSuccess, onFailure or onFailureStr here.
 */
public class LoginActivity extends BaseRaceActivity implements OkHttpCallBack{
    private EditText tv_user_name;
    private EditText tv_password;
    RelativeLayout  layout_login;
    RelativeLayout  layout_reg;
    private SelfTextView  btn_login;
    private SelfTextView  btn_reg;
    private SelfTextView  btn_reg_confirm;

    private EditText tv_reg_username;
    private EditText tv_reg_password;
    private EditText tv_reg_phone;
    private EditText tv_reg_email;

    private String mUserName;
    private String mPassword;
    /**
     * Length of the text last read by whichever field watcher ran most recently; all four watchers
     * overwrite this one shared value.
     */
    private int oldNameCount;

    private String mRegAcc;
    private String mRegPsd;
    private SelfTextView tv_reg_age;
    private SelfTextView tv_reg_height;
    /**
     * Copies of the credentials passed to the most recent loginPsd call; they stay empty strings
     * until the first call.
     */
    private String name="";
    private String psd="";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The run mode is set before super.onCreate, so any base-class setup that runs inside that
        // call already sees the race mode.
        RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_RACES_5K.ordinal();
        super.onCreate(savedInstanceState);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_login;
    }

    @Override
    public void setInfo() {
        super.setInfo();
    }


    /**
     * Looks up and sets up every view; the view fields that onClick and the watchers use stay null
     * until this has run.
     */
    @Override
    public void init() {
        tv_user_name = (EditText) findViewById(R.id.tv_user_name);
        tv_user_name.setTypeface(Typeface.createFromAsset(
                getAssets(), "fonts/DIN_Condensed_Bold.ttf"));
        // The cursor stays hidden until the field is tapped; onClick then shows it on the tapped
        // field and hides it on the other one.
        tv_user_name.setCursorVisible(false);
        // Returning true consumes the long press, so the field's default long-press handling does
        // not start.
        tv_user_name.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        tv_user_name.setOnClickListener(this);

        tv_user_name.addTextChangedListener(new TextWatcher() {
            // setText inside afterTextChanged fires this watcher again; the flag makes that nested
            // call return at once, so the cut-down text is not processed twice.
            private boolean isStText = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isStText) {
                    return;
                }
                String strNameEdit = tv_user_name.getText().toString();
                oldNameCount = strNameEdit.length();
                // Pasting the 12 characters "abcdefghijkl" gives setText("abcdefghij"); the nested
                // call returns early, then mUserName becomes "abcdefghij" and the cursor moves to
                // position 10. Text of exactly ten characters is also set again, but it stays the
                // same.
                if (oldNameCount >= 10) {
                    isStText = true;//自身edit中的字符也会发生改变
                    tv_user_name.setText(strNameEdit.subSequence(0, 10));
                }
                isStText = false;//让自身edit中的字符修改结束
                mUserName = tv_user_name.getText().toString();
                // setText puts the cursor back at the start, so it is moved to the end after every
                // change.
                tv_user_name.setSelection(mUserName.length());

                isFinishInfo();
            }
        });

        // One interceptor is shared by the selection and insertion action modes of all four
        // fields.
        ActionModeCallbackInterceptor actionModeCallbackInterceptor = new ActionModeCallbackInterceptor();
        tv_user_name.setCustomSelectionActionModeCallback(actionModeCallbackInterceptor);
        tv_user_name.setCustomInsertionActionModeCallback(actionModeCallbackInterceptor);

        tv_password = (EditText) findViewById(R.id.tv_password);
        tv_password.setTypeface(Typeface.createFromAsset(
                getAssets(), "fonts/DIN_Condensed_Bold.ttf"));
        tv_password.setCursorVisible(false);
        tv_password.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        tv_password.setOnClickListener(this);
        tv_password.addTextChangedListener(new TextWatcher() {
            private boolean isStText = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isStText) {
                    return;
                }
                String strNameEdit = tv_password.getText().toString();
                oldNameCount = strNameEdit.length();
                if (oldNameCount >= 10) {
                    isStText = true;//自身edit中的字符也会发生改变
                    tv_password.setText(strNameEdit.subSequence(0, 10));
                }
                isStText = false;//让自身edit中的字符修改结束
                mPassword = tv_password.getText().toString();
                tv_password.setSelection(mPassword.length());

                isFinishInfo();
            }
        });

        tv_password.setCustomSelectionActionModeCallback(actionModeCallbackInterceptor);
        tv_password.setCustomInsertionActionModeCallback(actionModeCallbackInterceptor);

        // Shows each typed character of the password as an asterisk instead of the platform's
        // default mask.
        tv_password.setTransformationMethod(new AsteriskPasswordTransformationMethod());

        btn_login = findViewById(R.id.btn_login);
        btn_reg = findViewById(R.id.btn_reg);
        btn_login .setOnClickListener(this);
        btn_reg .setOnClickListener(this);
        layout_login = findViewById(R.id.layout_login);
        layout_reg = findViewById(R.id.layout_reg);

        //reg layout
        tv_reg_username = (EditText) findViewById(R.id.tv_reg_username);
        // The registration name and password fields get the same font, hidden cursor, blocked long
        // press and ten-character limit as the login fields; their text goes into mRegAcc and
        // mRegPsd.
        tv_reg_username.setTypeface(Typeface.createFromAsset(
                getAssets(), "fonts/DIN_Condensed_Bold.ttf"));
        tv_reg_username.setCursorVisible(false);
        tv_reg_username.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        tv_reg_username.setOnClickListener(this);

        tv_reg_username.addTextChangedListener(new TextWatcher() {
            private boolean isStText = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isStText) {
                    return;
                }
                String strNameEdit = tv_reg_username .getText().toString();
                oldNameCount = strNameEdit.length();
                if (oldNameCount >= 10) {
                    isStText = true;//自身edit中的字符也会发生改变
                    tv_reg_username .setText(strNameEdit.subSequence(0, 10));
                }
                isStText = false;//让自身edit中的字符修改结束
                mRegAcc = tv_reg_username .getText().toString();
                tv_reg_username .setSelection(mRegAcc.length());

                isFinishInfo();
            }
        });

        tv_reg_username.setCustomSelectionActionModeCallback(actionModeCallbackInterceptor);
        tv_reg_username.setCustomInsertionActionModeCallback(actionModeCallbackInterceptor);
        tv_reg_password = (EditText)findViewById(R.id.tv_reg_password) ;
        tv_reg_password.setTypeface(Typeface.createFromAsset(
                getAssets(), "fonts/DIN_Condensed_Bold.ttf"));
        tv_reg_password.setCursorVisible(false);
        tv_reg_password.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        tv_reg_password.setOnClickListener(this);
        tv_reg_password .addTextChangedListener(new TextWatcher() {
            private boolean isStText = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isStText) {
                    return;
                }
                String strNameEdit = tv_reg_password .getText().toString();
                oldNameCount = strNameEdit.length();
                if (oldNameCount >= 10) {
                    isStText = true;//自身edit中的字符也会发生改变
                    tv_reg_password .setText(strNameEdit.subSequence(0, 10));
                }
                isStText = false;//让自身edit中的字符修改结束
                mRegPsd = tv_reg_password .getText().toString();
                tv_reg_password .setSelection(mRegPsd.length());

                isFinishInfo();
            }
        });

        tv_reg_password .setCustomSelectionActionModeCallback(actionModeCallbackInterceptor);
        tv_reg_password .setCustomInsertionActionModeCallback(actionModeCallbackInterceptor);

        tv_reg_password .setTransformationMethod(new AsteriskPasswordTransformationMethod());

        btn_reg_confirm = findViewById(R.id.btn_reg_confirm);
        btn_reg_confirm.setOnClickListener(this);

        tv_reg_phone = findViewById(R.id.tv_reg_phone);
        tv_reg_email = findViewById(R.id.tv_reg_email);

        // With a token already stored, the login form is skipped and the competition screen opens
        // right away.
        if(UserInfoMg.getInstance().getToken()!=null){
            onLoginSuccess();
        }
    }

    @Override
    public void setListener() {

    }

    @Override
    public void reFlashLineChart() {
    }

    @Override
    public void setRunInfo() {
    }

    private void isFinishInfo() {

    }

    @Override
    void startRunning() {

    }

    /**
     * Turns a LoginBean into JSON with Gson, wraps it in a RequestBody of type ConstantRace.JSON
     * and posts it with id 258; onSuccess uses that id to store the user and token. Empty names or
     * passwords are sent as they are, without any check here.
     */
    public void loginPsd(String username,String psd){
        name=username;
        this.psd=psd;
        Gson gson = new Gson();
        LoginBean mLoginBean = new LoginBean(username,psd);
        Logutil.d(" username "+username);
        String json = gson.toJson(mLoginBean);
        RequestBody body = RequestBody.create(ConstantRace.JSON, json);

        OkHttpHelper.post(
                258,
                "https://admin.race-server.example/restapi/users/login", body,"LoginActivity",this );
    }


    /**
     * Turns all seven values into a RegBean, serialises it with Gson and posts it with id 257;
     * onSuccess then logs in with the registration fields.
     */
    public void registerAcc(String phone,String email,String password,String username
            ,String sex,String age,String height){

              Gson gson = new Gson();
              RegBean mRegBean = new RegBean(phone,email,password,username,sex,age,height);
              String json = gson.toJson(mRegBean);
              Logutil.d(" registerAcc "+username);
              RequestBody body = RequestBody.create(ConstantRace.JSON, json);


        OkHttpHelper.post(
                257,
                "https://admin.race-server.example/restapi/users/register",body,"LoginActivity",this );
    }



    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back://返回
                // The back button closes the activity from the login layout, but from the
                // registration layout it only swaps back to the login layout.
                if(layout_login.getVisibility()==View.VISIBLE){
                    finish();
                }else{
                    layout_login.setVisibility(View.VISIBLE);
                    layout_reg.setVisibility(View.GONE);
                }

                break;
            case R.id.tv_user_name://用户名
                // Tapping a login field marks it selected with a visible cursor and clears both on
                // the other field, so only one field shows a cursor.
                tv_user_name.setSelected(true);
                tv_user_name.setCursorVisible(true);
                tv_password.setSelected(false);
                tv_password.setCursorVisible(false);

                break;
            case R.id.tv_password://密码
                tv_user_name.setSelected(false);
                tv_user_name.setCursorVisible(false);
                tv_password.setSelected(true);
                tv_password.setCursorVisible(true);

                break;

            case R.id.btn_login://登录
                // Reads the current text straight from the fields rather than from mUserName and
                // mPassword.
                loginPsd(tv_user_name.getText().toString(),tv_password.getText().toString());
                break;
            case R.id.btn_reg://注册
                layout_login.setVisibility(View.GONE);
                layout_reg.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_reg_confirm://加入赛事
                // A fixed mail domain is added to whatever is typed in the email field, so the
                // user enters only the part before the domain; sex, age and height are always sent
                // as "1", "20" and "175".
                registerAcc(tv_reg_phone.getText().toString(),tv_reg_email.getText().toString()+"@qq.com",tv_reg_password.getText().toString()
                ,tv_reg_username.getText().toString(),"1","20","175");
                break;

            default:

                break;
        }
    }

    /**
     * Replaces each character on screen with '*' by wrapping the source text in a view-only
     * CharSequence; the length is kept, so cursor positions still match the real text.
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new AsteriskPasswordTransformationMethod.PasswordCharSequence(source);
        }
        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;
            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }
            public char charAt(int index) {
                // Every index returns the same character, whatever the real text holds there.
                return '*'; // This is the important part
            }

            public int length() {
                // The length is taken from the wrapped text, so an eight-character password shows
                // as eight asterisks.
                return mSource.length(); // Return default
            }

            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }


    }

    @Override
    public void onFailureStr(int msgWhat, Call call, String retStr, IOException e) {
        // Shows the string the request returned as a short toast.
        Toast.makeText(LoginActivity.this,retStr,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(int msgWhat, Call call, IOException e) {
        // Shows the exception message from the failed call as a short toast.
        Toast.makeText(LoginActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(int msgWhat, Call call, String retStr) {
        // After a registration reply, the body is converted with unicodeToUtf8, parsed into a User
        // and stored. A login request is then sent with the registration name and password, so a
        // new account still goes through the 258 path to get its token.
        if(msgWhat==257){
            Gson gson = new Gson();
            UserInfoMg.getInstance().setmUserInfo(gson.fromJson(UtfUnicodeUtil.unicodeToUtf8(retStr),
                    User.class));
            loginPsd(tv_reg_username.getText().toString(),tv_reg_password.getText().toString());
        }else  if(msgWhat==258){
            // The login reply is parsed twice, once to store the whole User and once to take its
            // token field; a login reply is required to store a token before the competition
            // screen opens.
            Gson gson = new Gson();
            UserInfoMg.getInstance().setmUserInfo(gson.fromJson(UtfUnicodeUtil.unicodeToUtf8(retStr),
                    User.class));
            UserInfoMg.getInstance().setToken( gson.fromJson(UtfUnicodeUtil.unicodeToUtf8(retStr),
                    User.class).token);
            onLoginSuccess();
        }

    }

    // 进入竞赛页面
    private void onLoginSuccess() {
        // Reached from a login reply and from init when a stored token is found; either way it
        // opens CompetitionRelatedActivity through IntentUtils.
        Intent intent = new Intent(this, CompetitionRelatedActivity.class);
        IntentUtils.leftAnimStartActivityForResult(this, intent, false);
    }
}
