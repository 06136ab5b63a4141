// Stand-in for the Facebook SDK 3 (a sign-in service, not served by any registry here): a button
// that opens the active session for read when tapped.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {

	private List<String> readPermissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session == null || session.isClosed()) {
					session = new Session(getContext());
					Session.setActiveSession(session);
				}
				if (!session.isOpened()) {
					session.openForRead(new Session.OpenRequest((Activity) getContext()).setPermissions(readPermissions));
				}
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}
}
