/*
 * Shows download progress as a circular progress view and a percent label on a dark rounded panel;
 * callers show the dialog and then feed values to setProgress.
 */
package com.belribex.template;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.custom.CircleProgressView;

public final class DownloadProgressDialog extends Dialog {
    private CircleProgressView progressView;
    private TextView percentText;

    public DownloadProgressDialog(Context context) {
        super(context, R.style.mo);
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.au);
        this.progressView = (CircleProgressView) findViewById(R.id.ey);
        this.percentText = (TextView) findViewById(R.id.is);
        RecyclerDecorationBuilder.builder().cornerRadius(getContext(), 10.0f).solidColor(-14934998).applyTo(findViewById(R.id.f5));
    }

    public final void setProgress(int i) {
        // The progress view exists only after onCreate has found it, so earlier calls skip it.
        if (this.progressView != null) {
            this.progressView.setProgress(i);
            this.progressView.invalidate();
        }
        // Values below 100 show as text, e.g. 42 gives "42%"; 100 or more clears the label.
        if (i < 100) {
            this.percentText.setText(String.valueOf(i) + "%");
        } else {
            this.percentText.setText("");
        }
    }
}
