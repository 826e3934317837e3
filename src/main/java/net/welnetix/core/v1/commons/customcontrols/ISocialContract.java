/*
 * Contract for the Facebook share controls: call init first, then check the session, and either
 * publish or log in and publish.
 */
package net.welnetix.core.v1.commons.customcontrols;

import android.content.Context;

public interface ISocialContract {

	public void init(Object... params);
	
	public boolean isSessionValid();
	
	public void publishOnWall(IWallPost wallEntry, String versionCode, Context mContext);
	
	public void LogInAndPublish(IWallPost wallEntry, String versionCode, Context mContext);
}
