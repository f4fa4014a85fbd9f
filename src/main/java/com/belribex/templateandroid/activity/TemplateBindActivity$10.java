package com.belribex.templateandroid.activity;

/**
 * Background task; UI work is handed to runOnUiThread because views must change on the main
 * thread.
 */
final class TemplateBindActivity$10 implements Runnable {
    final boolean val$silent;
    final TemplateBindActivity this$0;
    
    TemplateBindActivity$10(final TemplateBindActivity this$0) {
        this.this$0 = this$0;
        // Always false here, so the follow-up step always shows its toast.
        this.val$silent = false;
    }
    
    @Override
    public final void run() {
        TemplateBindActivity.access$1400(this.this$0, this.val$silent);
        this.this$0.runOnUiThread(new TemplateBindActivity$10$1(this));
    }
}
