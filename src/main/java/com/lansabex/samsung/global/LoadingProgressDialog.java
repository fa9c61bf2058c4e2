/*
 * Shows a non-cancelable loading dialog with an animated image. It dismisses itself after
 * limit_time milliseconds through a delayed handler message.
 */
package com.lansabex.samsung.global;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class LoadingProgressDialog extends ProgressDialog {
	private ImageView mLoadingView;
	/**
	 * Only read in onCreate, so setLimit_time must be called before the dialog is first shown.
	 */
	private int limit_time = 30000;
	public LoadingProgressDialog(Context context) {
		super(context, R.style.CustomAlertDialog);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_progress_dialog);
		mLoadingView = (ImageView) findViewById(R.id.loadingview);
		AnimationDrawable anim = (AnimationDrawable) mLoadingView.getBackground();
		anim.start();
		setCancelable(false);
		handler.sendEmptyMessageDelayed(1, limit_time);
	}
	
	/**
	 * This handler uses the looper of the thread that creates the dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Skips the dismiss if the dialog was already closed before the timeout.
				if (isShowing()) {
					dismiss();
				}
				break;
			default:
				break;
			}
		}
	};

	public void setLimit_time(int limit_time)
	{
		this.limit_time = limit_time;
	}
}
