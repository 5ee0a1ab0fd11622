/*
 * Shows one padded text view, built in code without a layout file, with the app name followed by
 * 3.1 on the first line and the about text below it.
 */
package io.github.alrerel.igniter;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(40, 40, 40, 40);
        text.setText(getString(R.string.app_name) + " 3.1\n" + getString(R.string.about_text));
        setContentView(text);
    }
}
