/*
 * The screen that the audio notification opens: it shows AudioService.status, read afresh each
 * time the screen comes to the front.
 */
package pl.telnoro.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {
    TextView text;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        text = new TextView(this);
        setContentView(text);
    }

    @Override protected void onResume() {
        super.onResume();
        text.setText(AudioService.status);
    }
}
