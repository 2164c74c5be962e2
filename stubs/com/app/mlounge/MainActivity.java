/* Stand-in for the host app's main activity, which the login opens after sign-in; the host app is not part of this project. */
package com.app.mlounge;

import android.app.Activity;

public class MainActivity extends Activity {
}
