/*
 * Draws and checks a gesture pattern in one of three modes: setting a new one, modifying it, or
 * verifying it. The caller's GestureCallBack arrives through ActivityDataMap rather than the
 * intent. Setting and modifying take two instances of this activity. The first captures a pattern
 * and starts a copy of itself with that pattern in its extras. The second asks for it again and
 * saves it to shared preferences only on an exact match. Verifying compares one pattern with the
 * saved value. Success reports isCancel=false to the callback, and the back key reports
 * isCancel=true.
 */
package com.brimenex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.brimenex.sysbs.R;

//使用方法，提供GestureCallBack，返回是否设置成功
public class GesturePasswordActivity extends Activity
{
  /**
   * 提供回调接口，以响应不同的结果
   * */
  public interface GestureCallBack {
    /*isCancel=true,表示取消密码
     * */
    abstract void onGestureActivityFinished(GesturePasswordActivity gestureActivity, boolean isCancel);
  }
  /**设置第一次设置密码的类型，也就是新加密码*/
  public static final int FIRST_SETTING_PASSWORD = 0;
  /**修改密码的类型*/
  public static final int MODIFY_PASSWOD = 1;
  /**验证密码的类型*/
  public static final int VERIFY_PASSWOD = 2;
  /**在ActivityDataMap中传递GestureCallBack的key*/
  public static final String GESTURE_KEY="GESTURE_KEY";
  private TextView topTextView;
  private LocusPassWordView lpwv;
  private int activityType;
  /**
   * Holds the pattern drawn in the first step, taken from the "PrevPassword" extra, and is null
   * when no first step started this instance.
   */
  private String prevPassword;//在second Activity中使用的数据
  /**
   * This is true only when the first step of setting or modifying started this instance. It makes
   * onComplete confirm a pattern instead of capturing one.
   */
  private boolean secondActivity;//在second Activity中使用的数据
  /**
   * This may stay null when the caller stored no callback, so every use is guarded.
   */
  private GestureCallBack gestureCallBack=null;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    setContentView(R.layout.gesture_password);
    // The caller must put its callback in ActivityDataMap under GESTURE_KEY before starting this
    // activity. It is removed straight away so the static map stops holding it once this instance
    // owns it.
    gestureCallBack=(GestureCallBack)ActivityDataMap.getActivityData(GESTURE_KEY);//返回结果
    ActivityDataMap.removeActivityData(GESTURE_KEY);
    topTextView=(TextView)findViewById(R.id.topText);
    lpwv=(LocusPassWordView)findViewById(R.id.mLocusPassWordView);
    lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener()
      {
        @Override
        public void onComplete(String mPassword)
        {
          // activityType, prevPassword and secondActivity are read further down, after this
          // listener is registered. That works because onComplete only runs once the user finishes
          // drawing.
          switch (activityType) {
            case FIRST_SETTING_PASSWORD:
              if (secondActivity) {//第二次进activity
                // On a mismatch the user stays on this confirm screen with a red prompt and a
                // cleared grid until both patterns agree or back is pressed.
                if (mPassword.equals(prevPassword)) {
                  saveSharedPasswordValue(mPassword,GesturePasswordActivity.this);
                  finish();
                  if (gestureCallBack!=null)
                    gestureCallBack.onGestureActivityFinished(GesturePasswordActivity.this, false);
                } else {
                  setTopText(R.string.two_gesture_pwd_error,Color.RED);
                  lpwv.clearPassword();
                }
              } else {//第一次进activity
                // The literal key equals GESTURE_KEY, so the callback is handed on to the next
                // instance, which removes it in its own onCreate. Finishing here means back from
                // the confirm step does not return to this first step.
                ActivityDataMap.addActivityData("GESTURE_KEY", gestureCallBack);
                Intent intent=new Intent(GesturePasswordActivity.this, GesturePasswordActivity.class);
                intent.putExtra("ActivityType",FIRST_SETTING_PASSWORD);
                intent.putExtra("PrevPassword",mPassword);
                intent.putExtra("SecondActivity", true);
                startActivity(intent);
                finish();
              }
              break;
            case MODIFY_PASSWOD:
              if (secondActivity) {//第二次进activity
                if (mPassword.equals(prevPassword)) {
                  saveSharedPasswordValue(mPassword,GesturePasswordActivity.this);
                  if (gestureCallBack!=null)
                    gestureCallBack.onGestureActivityFinished(GesturePasswordActivity.this, false);
                  finish();
                } else {
                  setTopText(R.string.two_gesture_pwd_error,Color.RED);
                  lpwv.clearPassword();
                }
              } else {//第一次进activity
                // Modifying repeats the same capture-then-confirm flow as first setting. It
                // differs only in the prompt shown on the first screen.
                ActivityDataMap.addActivityData("GESTURE_KEY", gestureCallBack);
                Intent intent=new Intent(GesturePasswordActivity.this, GesturePasswordActivity.class);
                intent.putExtra("ActivityType",MODIFY_PASSWOD);
                intent.putExtra("PrevPassword",mPassword);
                intent.putExtra("SecondActivity", true);
                startActivity(intent);
                finish();
              }
              break;
            case VERIFY_PASSWOD:
              // The pattern is compared with the saved value. When nothing is saved, it is
              // compared with the empty string.
              if (mPassword.equals(getSharedPasswordValue(GesturePasswordActivity.this))) {
                if (gestureCallBack!=null)
                  gestureCallBack.onGestureActivityFinished(GesturePasswordActivity.this, false);
                finish();
              } else {
                lpwv.clearPassword();
                setTopText(R.string.gesture_pwd_error,Color.RED);
              }
              break;
          }
        }
        @Override
        public void onPasswordTooMin(int i)
        {
          // The grid is not cleared here, so the too-short pattern stays visible with the red
          // prompt.
          setTopText(R.string.gesture_pwd_too_short,Color.RED);
        }
      });

    // With no extras this falls back to FIRST_SETTING_PASSWORD, a null previous pattern and false.
    // That is the first step of setting a new pattern.
    activityType=getIntent().getIntExtra("ActivityType",FIRST_SETTING_PASSWORD);
    prevPassword=getIntent().getStringExtra("PrevPassword");
    secondActivity=getIntent().getBooleanExtra("SecondActivity",false);
    switch (activityType) {
      case FIRST_SETTING_PASSWORD:
        if (secondActivity)
          setTopText(R.string.please_again_input_gesture_pwd,Color.WHITE);
        else
          setTopText(R.string.please_set_gesture_pwd,Color.WHITE);
        break;
      case MODIFY_PASSWOD:
        if (secondActivity)
          setTopText(R.string.please_again_input_gesture_pwd,Color.WHITE);
        else
          setTopText(R.string.please_input_gesture_pwd,Color.WHITE);
        break;
      case VERIFY_PASSWOD:
        setTopText(R.string.please_input_gesture_pwd,Color.WHITE);
        break;
    }
  }

  private void setTopText(int id,int color) {
    topTextView.setText(getString(id));
    topTextView.setTextColor(color);
  }
  /**
   * Reads the "Password" key of the "GesturePassword" preferences and returns an empty string when
   * nothing is saved.
   */
  public static String getSharedPasswordValue(Context context) {
    return ShareInfo.getSharedPreferencesValue(context, "GesturePassword", "Password", "");
  }
  static private void saveSharedPasswordValue(String password,Context context) {
    ShareInfo.saveSharedPreferencesValue(context, "GesturePassword", "Password", password);
  }
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean ret=true; 
    // Back counts as a cancel: the callback gets isCancel=true and the key is consumed. All other
    // keys go to the default handling.
    if(keyCode== KeyEvent.KEYCODE_BACK)  
    {  
      if (gestureCallBack!=null)
        gestureCallBack.onGestureActivityFinished(GesturePasswordActivity.this, true);
      finish();
    }
    else {  
      ret=super.onKeyDown(keyCode, event);  
    }  
    return ret;
  }
}
