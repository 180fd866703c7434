/*
 * Stand-in for AppCompatActivity of the Android support library (appcompat-v7). The real class
 * comes only in an AAR whose theme resources this build cannot link, so this one is a plain
 * Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
