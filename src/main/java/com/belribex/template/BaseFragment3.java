package com.belribex.template;

import android.os.Bundle;
import android.widget.Toast;

public class BaseFragment3 extends PageItem implements PageStatHelper.PageStatListener {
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
        FragmentStatHelper.onPause(this);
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

    public final void hideFragment(PageItem fragment) {
        FragmentManager fm = this.getActivity().getSupportFragmentManager();
        if (fragment.isAdded()) {
            if (fragment.hidden) {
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
