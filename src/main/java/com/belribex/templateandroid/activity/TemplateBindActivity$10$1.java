package com.belribex.templateandroid.activity;

import android.content.Intent;

import com.videoapp.kuaidou.R;
import com.belribex.template.gm;

/**
 * Runs on the UI thread after the background work of TemplateBindActivity$10 has finished.
 */
final class TemplateBindActivity$10$1 implements Runnable {
    final TemplateBindActivity$10 this$1;
    
    TemplateBindActivity$10$1(final TemplateBindActivity$10 this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public final void run() {
        this.this$1.this$0.dismissProgress();
        // Silent runs skip the toast but still dismiss the progress and broadcast the update.
        if (!this.this$1.val$silent) {
            this.this$1.this$0.showToast(R.string.ec);
        }
        // Broadcasts the drafts-update action locally after every run, silent or not.
        gm.ʻ(this.this$1.this$0).ʻ(new Intent("com.belribex.templateandroid.action.UPDATE_DRAFTS"));
    }
}
