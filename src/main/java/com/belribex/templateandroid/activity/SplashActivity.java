/*
 * Shows an animated splash screen, requests the server's global configuration, and after a fixed
 * delay opens either the guide or the main screen. onCreate first rejects redundant launcher
 * starts by finishing at once. Otherwise initViews starts the frame animation, and initData fires
 * the config request and schedules navigation on the shared handler. Navigation does not wait for
 * the config response, which only copies values into AppPreferences. onDestroy clears pending
 * handler work so navigation cannot fire after the activity is gone.
 */
package com.belribex.templateandroid.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.videoapp.kuaidou.R;
import com.belribex.template.RequestParams;
import com.belribex.template.LoadingHost;
import com.belribex.template.NetBeanCallback;
import com.belribex.template.BelribexApi;
import com.belribex.template.AppPreferences;
import com.belribex.templateandroid.BelribexApplication;
import com.belribex.templateandroid.entity.AdSwitchBean;
import com.belribex.templateandroid.entity.GlobalConfigBean;
import com.belribex.templateandroid.entity.NetBean;

public class SplashActivity extends LoadingHost {

  private Handler handler = new Handler();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A redundant launch finishes without setting content or scheduling anything, so the task that
    // is already running stays in front.
    if (!isRedundantLaunch()) {
      setContentView(R.layout.a8);
      initViews();
      initData();
    } else {
      finish();
    }
  }

  // True when the launcher starts the splash again while the app's task is already running.
  private boolean isRedundantLaunch() {
    // Only a non-root instance can be redundant; as task root the splash is the real start of the
    // app.
    if (!isTaskRoot()) {
      // Either a MAIN plus LAUNCHER intent or one flagged as bringing an existing task to the
      // front counts as redundant.
      return (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
          && getIntent().getAction().equals(Intent.ACTION_MAIN)) || (getIntent().getFlags()
          & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
    } else {
      return false;
    }
  }

  @Override protected final void initViews() {
    final ImageView splashImage = (ImageView) findViewById(R.id.d8);
    // The animation is started from a posted runnable so it runs after the view is laid out; the
    // cast requires the image's drawable to be an AnimationDrawable.
    splashImage.post(new Runnable() {
      @Override public final void run() {
        AnimationDrawable animationDrawable = (AnimationDrawable) splashImage.getDrawable();
        animationDrawable.start();
      }
    });
  }

  @Override protected final void initData() {
    loadGlobalConfig();
    // The delay is in milliseconds, so the splash stays about 3.65 seconds whether or not the
    // config request has finished.
    handler.postDelayed(new Runnable() {
      @Override public final void run() {
        navigateToNext();
      }
    }, 3652);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Removing all callbacks drops the pending navigation runnable; without it a destroyed splash
    // could still open the next screen.
    handler.removeCallbacksAndMessages(null);
    handler = null;
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true consumes these keys instead of passing them on, so they do not leave the
    // splash before navigation.
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void navigateToNext() {
    AppPreferences.getInstance(SplashActivity.this);
    // The flag is read before it is cleared, so only the first navigation goes to the guide and
    // later ones go to the main screen.
    boolean firstLaunch = AppPreferences.isFirstLaunch();
    AppPreferences.setFirstLaunchDone();
    if (firstLaunch) {
      GuideActivity.start(SplashActivity.this);
    } else {
      MainActivity.start(SplashActivity.this);
    }
    finish();
  }

  private void loadGlobalConfig() {
    BelribexApi.getConfig(this, "", new RequestParams(), new NetBeanCallback<NetBean<GlobalConfigBean>>() {
        @Override
        public final void onData(NetBean<GlobalConfigBean> result) {
            super.onData(result);
            GlobalConfigBean bean = result.getData();
            // A response without data leaves every stored preference unchanged.
            if (bean == null) {
                return;
            }
            AppPreferences.getInstance(BelribexApplication.instance);
            AppPreferences.setShareUrl(bean.getShareUrl());
            AppPreferences.setLatestVer(bean.getLatestAppVer());
            AppPreferences.setHelpUrl(bean.getHelpUrl());
            AppPreferences.setCanFeedbackTemplate(bean.getCanFeedbackTemplate());
            AppPreferences.setCanShareTemplate(bean.getCanShareTemplate());
            AppPreferences.setAppCheck(bean.isAppCheck());
            AppPreferences.setNowTs(bean.getNowTs());

            final AdSwitchBean adSwitch = bean.getAdSwitch();
            // Ad switches are written only when present; otherwise the previously stored values
            // remain.
            if (adSwitch != null) {
                AppPreferences.setAdSwitchBanner(adSwitch.isBanner());
                AppPreferences.setAdSwitchInterstitial(adSwitch.isInterstitial());
                AppPreferences.setAdSwitchSetting(adSwitch.isSetting());
            }
        }
    });
  }
}
