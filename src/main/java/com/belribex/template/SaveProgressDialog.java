/*
 * The edit screen's export progress: the circular progress layout of the download dialog, with
 * the percentage the save service reports.
 */
package com.belribex.template;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.belribex.templateandroid.custom.CircleProgressView;
import com.videoapp.kuaidou.R;

public final class SaveProgressDialog extends Dialog {
    private CircleProgressView progressView;
    private TextView percentText;
    private int progress;

    public SaveProgressDialog(Context context) {
        super(context, R.style.mo);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.au);
        progressView = (CircleProgressView) findViewById(R.id.ey);
        percentText = (TextView) findViewById(R.id.is);
        setProgress(progress);
    }

    /** 0..100; may be called before the dialog is first shown. */
    public void setProgress(int progress) {
        this.progress = progress;
        if (progressView != null) {
            progressView.setProgress(progress);
            progressView.invalidate();
            percentText.setText(progress + "%");
        }
    }
}
