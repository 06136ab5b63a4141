// Stand-in for the Facebook SDK 3 (a sign-in service, not served by any registry here): the web
// dialog is a plain Dialog titled with the name it would post.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.Session;

public class WebDialog extends Dialog {

	public WebDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private final Bundle parameters;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		public WebDialog build() {
			WebDialog dialog = new WebDialog(context);
			dialog.setTitle(parameters.getString("name"));
			return dialog;
		}
	}
}
