/*
 * Stand-in for the Flutter activity base class. The Flutter engine is a host and is not rebuilt:
 * this is a plain Activity.
 */
package activities;

import android.app.Activity;

/**
 * Empty here, whereas Flutter's FlutterActivity creates and attaches an engine.
 */
public class BaseActivity extends Activity {
}
