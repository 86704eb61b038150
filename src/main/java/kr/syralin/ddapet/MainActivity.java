/*
 * Sets the activity_main layout as the screen's content when created; it keeps no state and
 * handles no input.
 */
package kr.syralin.ddapet;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app that a double tap on the wallpaper's pet opens.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
