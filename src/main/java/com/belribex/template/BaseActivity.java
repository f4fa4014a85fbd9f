/*
 * Base activity that reports its creation and resumption to PageStatHelper and offers toast,
 * transition-animation and fragment helpers. The fragment helpers use the support fragment manager
 * and apply each transaction at once, swallowing the IllegalStateException that immediate
 * execution can raise. finish plays an exit transition chosen by finishAnimType; with the defaults
 * set here that is the bottom-top pair.
 */
package com.belribex.template;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class BaseActivity extends AppCompatActivity implements PageStatHelper.PageStatListener {
    private boolean animateOnFinish = true;
    private int finishAnimType = 1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageStatHelper.onCreate(this);
    }

    protected void onResume() {
        super.onResume();
        PageStatHelper.onResume(this);
    }

    public void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        Toast.makeText(this, this.getResources().getString(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * true applies the push-in pair and false the push-out pair; the platform uses it only when
     * called right after startActivity or finish.
     */
    public static void overrideLeftRightAnim(Activity activity, boolean enterOrExit) {
        if (enterOrExit) {
            activity.overridePendingTransition(AnimRes.anim.push_in_from_left, AnimRes.anim.push_in_from_right);
        } else {
            activity.overridePendingTransition(AnimRes.anim.push_out_from_left, AnimRes.anim.push_out_from_right);
        }

    }

    public static void overrideBottomTopAnim(Activity activity, boolean enterOrExit) {
        if (enterOrExit) {
            activity.overridePendingTransition(AnimRes.anim.push_in_from_bottom, AnimRes.anim.push_in_from_top);
        } else {
            activity.overridePendingTransition(AnimRes.anim.push_out_from_bottom, AnimRes.anim.push_out_from_top);
        }

    }

    public final Fragment findFragment(String tag) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        return fragmentManager.findFragmentByTag(tag);
    }

    /**
     * Adds with no animation and runs the transaction at once, so the fragment can be found by tag
     * as soon as this returns. commit throws if called after the activity has saved its state.
     */
    public final void addFragment(Fragment fragment, int containerViewId, String tag) {
        FragmentManager fm = this.getSupportFragmentManager();
        fm.beginTransaction().setCustomAnimations(0, 0).add(containerViewId, fragment, tag).show(fragment).commit();

        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException e) {
            return;
        }

    }

    /**
     * Does nothing for a fragment that is not added, and commits only when the visibility must
     * change. commitAllowingStateLoss lets it run after state has been saved.
     */
    public final void switchFragment(Fragment fragment, int enterAnim, int exitAnim, boolean show) {
        FragmentManager fm = this.getSupportFragmentManager();
        if (fragment.isAdded()) {
            if (show && fragment.isHidden()) {
                fm.beginTransaction().setCustomAnimations(enterAnim, exitAnim).show(fragment).commitAllowingStateLoss();
            } else if (!show && !fragment.isHidden()) {
                fm.beginTransaction().setCustomAnimations(enterAnim, exitAnim).hide(fragment).commitAllowingStateLoss();
            }

            try {
                fm.executePendingTransactions();
            } catch (IllegalStateException e) {
                return;
            }

        }
    }

    /**
     * The transition is chosen after super.finish, as overridePendingTransition requires. Type 1
     * gives the bottom-top exit, type 2 the left-right one, and any other value none. Exceptions
     * from the animation step are ignored, so finish itself still completes.
     */
    public void finish() {
        super.finish();

        try {
            if (!this.animateOnFinish) {
                return;
            }

            switch (this.finishAnimType) {
                case 1:
                    overrideBottomTopAnim(this, false);
                    return;
                case 2:
                    overrideLeftRightAnim(this, false);
                default:
                    return;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Null counts as not showing.
     */
    public static boolean isFragmentShowing(Fragment fragment) {
        if (fragment == null) {
            return false;
        } else {
            return fragment.isAdded() && !fragment.isHidden();
        }
    }
}
