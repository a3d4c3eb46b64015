/*
 * Keeps the Context from onCreate in mContext for subclasses and getContext; getContext gives null
 * until onCreate has run, and onDestroy here is empty.
 */
package unnamed;

import android.content.Context;

/**
 * Base of the plug-in class. Not an android.app.Activity: the host creates the plug-in, hands it
 * its Context through onCreate and calls its methods by reflection.
 */
public class BaseActivity {

	protected Context mContext;

	public BaseActivity() {
	}

	public void onCreate(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void onDestroy() {
	}

}
