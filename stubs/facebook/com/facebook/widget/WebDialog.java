// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): no Facebook is reached.
// The feed dialog shows what would be shared; nothing is posted, so closing it completes with
// no post_id.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(Context context, Bundle parameters, final OnCompleteListener listener) {
		super(context);
		setTitle(parameters.getString("name"));
		TextView tv = new TextView(context);
		// Plain text stands where the SDK loads Facebook's feed page in a WebView.
		tv.setText(parameters.getString("caption") + "\n" + parameters.getString("description"));
		setContentView(tv);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (listener != null)
					listener.onComplete(new Bundle(), null);
			}
		});
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			if (session == null || !session.isOpened())
				throw new FacebookException("Attempted to use a session that was not open.");
			return new WebDialog(context, parameters, listener);
		}
	}
}
