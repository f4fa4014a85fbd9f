/*
 * Shows an app update dialog with the version, description and two buttons, built from an
 * AppUpdateInfoResult stored in the arguments. Whether the update is forced (getForceUpdate
 * non-zero) decides the behaviour. An optional update can be closed with back or the first button.
 * A forced one ignores back, keeps the dialog open during the download, and its first button
 * broadcasts an app exit request. The dialog fills the screen on a transparent background and
 * cannot be cancelled by touch, so only the back handler and the buttons close it, and clicks are
 * reported through the optional UpdateDialogListener.
 */
package com.belribex.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.AppUpdateInfoResult;
import com.belribex.templateandroid.service.DownLoadService;

public class UpdateDialogFragment extends BaseDialogFragment {
	private AppUpdateInfoResult updateInfo;
	public  UpdateDialogListener listener;

	public UpdateDialogFragment() {
	}

	public static UpdateDialogFragment newInstance(final AppUpdateInfoResult updateInfo) {
		final UpdateDialogFragment fragment = new UpdateDialogFragment();
		final Bundle args = new Bundle();
		args.putParcelable("bundleKeyData", updateInfo);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.arguments == null) {
			return;
		}
		this.updateInfo = (AppUpdateInfoResult) this.arguments.getParcelable("bundleKeyData");
	}

	@Override
	public Dialog onCreateDialog() {
		// Back does nothing for a forced update or when no update info was read.
		return new Dialog(this.getHostActivity(), this.theme) {
			@Override
			public void onBackPressed() {
				// back only closes the dialog when the update is optional
				if (UpdateDialogFragment.this.updateInfo != null &&
						UpdateDialogFragment.this.updateInfo.getForceUpdate() == 0) {
					UpdateDialogFragment.this.dismissDialog(false);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Standard cancelling is turned off so that closing goes only through the back override
		// and the buttons.
		this.dialog.setCancelable(false);
		this.dialog.setCanceledOnTouchOutside(false);
		return inflater.inflate(R.layout.ax, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.bindViews(view);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (this.dialog != null) {
			// MATCH_PARENT makes the window fill the screen.
			this.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	private void bindViews(View view) {
		if (this.arguments == null) {
			this.dismissDialog(false);
			return;
		}
		// Read again here so that missing arguments or data close the dialog instead of showing
		// empty fields.
		this.updateInfo = (AppUpdateInfoResult) this.arguments.getParcelable("bundleKeyData");
		if (this.updateInfo == null) {
			this.dismissDialog(false);
			return;
		}
		final View dialogView = view.findViewById(R.id.jl);
		RecyclerDecorationBuilder.builder().cornerRadius(this.getHostActivity(), 5).solidColor(-1).applyTo(dialogView);
		final TextView tvVersion = (TextView) view.findViewById(R.id.ik);
		final String version = this.updateInfo.getVersion();
		tvVersion.setText(this.getString(R.string.ah) + " " + version);
		((TextView) view.findViewById(R.id.i2)).setText(this.updateInfo.getDescription());
		final TextView btnLater = (TextView) view.findViewById(R.id.i0);
		// The first button's label depends on whether the update is forced.
		if (this.updateInfo.getForceUpdate() != 0) {
			btnLater.setText(R.string.f6);
		} else {
			btnLater.setText(R.string.f5);
		}
		btnLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Later: an optional update only dismisses. A forced update asks the app to exit through a
				// local broadcast, then dismisses and notifies the listener.
				if (UpdateDialogFragment.this.updateInfo.getForceUpdate() == 0) {
					UpdateDialogFragment.this.dismissDialog(false);
					return;
				}
				UpdateDialogFragment.this.exitApp();
				UpdateDialogFragment.this.dismissDialog(false);
				if (UpdateDialogFragment.this.listener != null) {
					UpdateDialogFragment.this.listener.onForceUpdateClick();
				}
			}
		});
		final View btnUpdate = view.findViewById(R.id.ip);
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (UpdateDialogFragment.this.listener != null) {
					UpdateDialogFragment.this.listener.onLaterClick();
				}
				// A forced update leaves the dialog up while the download runs; both cases start
				// DownLoadService with the update's url and md5.
				if (UpdateDialogFragment.this.updateInfo.getForceUpdate() == 0) {
					UpdateDialogFragment.this.dismissDialog(false);
				}
				DownLoadService.startDownload(UpdateDialogFragment.this.getHostActivity
						(), UpdateDialogFragment.this.updateInfo.getUrl(), UpdateDialogFragment
						.this.updateInfo.getMd5());
			}
		});
	}

	private void exitApp() {
		final Activity act = this.getHostActivity();
		if (act == null || act.isFinishing()) {
			return;
		}
		// LocalBroadcastManager delivers the exit request only within this app's process; nothing
		// is sent when the host activity is gone or finishing.
		LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent("com.belribex.templateandroid.action.EXIT_APP"));
	}

	public interface UpdateDialogListener {
		void onForceUpdateClick();

		void onLaterClick();
	}
}
