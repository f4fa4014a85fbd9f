/*
 * Base support fragment that reports onCreate, onResume and onPause to PageStatHelper and offers
 * helpers that act on its host activity. The toasts and finishActivity do nothing while the
 * fragment is detached.
 */
package com.belribex.template;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

public class BaseFragment3 extends Fragment implements PageStatHelper.PageStatListener {
    private static final String TAG = "axa";

    public BaseFragment3() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageStatHelper.onCreate(this);
    }

    public void onResume() {
        super.onResume();
        PageStatHelper.onResume(this);
    }

    public void onPause() {
        super.onPause();
        PageStatHelper.onPause(this);
    }

    public void showToast(String s) {
        if (this.getActivity() != null) {
            Toast.makeText(this.getActivity(), s, Toast.LENGTH_SHORT).show();
        }

    }

    public void showToast(int resId) {
        if (this.getActivity() != null) {
            Toast.makeText(this.getActivity(), this.getContext().getResources().getString(resId), Toast.LENGTH_SHORT).show();
        }

    }

    public final void finishActivity() {
        if (this.getActivity() != null) {
            this.getActivity().finish();
        }

    }

    /**
     * Needs this fragment to be attached, since the manager comes from getActivity(). A target
     * that is not added is left alone; a visible one is hidden without animation and applied at
     * once, and IllegalStateException from that step is ignored.
     */
    public final void hideFragment(Fragment fragment) {
        FragmentManager fm = this.getActivity().getSupportFragmentManager();
        if (fragment.isAdded()) {
            if (!fragment.isHidden()) {
                fm.beginTransaction().setCustomAnimations(0, 0).hide(fragment).commitAllowingStateLoss();
            }

            try {
                fm.executePendingTransactions();
            } catch (IllegalStateException e) {
                return;
            }

        }
    }
}
