/*
 * Downloads one icon identified by type and id, hands the unzipped response stream to IconProxy
 * for storage, then notifies an optional delegate. It marks itself low priority, unlike the other
 * requests here. Both setIconType and setIdIcon feed the resource URL, so they need to be called
 * before the request runs.
 */
package com.purplebrain.giftiz.network.requests;

import android.accounts.NetworkErrorException;

import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;
import com.purplebrain.giftiz.proxy.IconProxy;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class IconRequest extends GenericRequest {
	
	private IconProxy.IconType iconType;
	private long idIcon;
	private IconRequestDelegate delegate;
	
	@Override
	protected boolean isLowPriorityRequest() {
		return true;
	}

	@Override
	protected void doInBackground() throws NetworkErrorException, IOException, JSONException {
		HttpURLConnection urlConnection = null;
		
		try {
			urlConnection = createGetConnection(URLUtil.getIconResource(iconType, idIcon));
			int responseCode = urlConnection.getResponseCode();
			
			switch (responseCode) {
			
			case HTTP_OK :
				
				// writeIcon runs before the delegate call; if it throws, the exception leaves
				// doInBackground and the delegate is not notified.
				IconProxy.writeIcon(getContext(), getUnzippedInputStream(urlConnection), iconType, idIcon);
				
				// The delegate is optional; with none set, the icon is still stored.
				if(delegate != null){
					delegate.didFinishDownloadingIcon();
				}
								
				break;
			
			default :
				// A 404 or other code below 500 ends quietly with nothing stored and no delegate
				// call.
				if (responseCode >= HTTP_SERVER_ERROR) {
					throw new NetworkErrorException("network error, HTTP code : " + responseCode);
				}
			}
			
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	//Setters
	public void setIdIcon(long pIdIcon){
		 idIcon = pIdIcon;
	}
	
	public void setIconType(IconProxy.IconType pIconType){
		 iconType = pIconType;
	}

	public void setDelegate(IconRequestDelegate pDelegate) {
		delegate = pDelegate;
	}
	
	//Delegate
	public static interface IconRequestDelegate{
		public void didFinishDownloadingIcon();
	}
}
