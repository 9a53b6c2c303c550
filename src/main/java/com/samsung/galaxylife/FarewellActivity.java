/*
 * Farewell screen that greets the user by the name passed in the intent and offers a button that
 * opens a fixed web link through an ACTION_VIEW intent. Fonts are set on the greeting, two text
 * views and the button.
 */
package com.samsung.galaxylife;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.galaxylife.fm.util.FontManager;

public class FarewellActivity extends AppCompatActivity {

    private static final String EXTRA_USERNAME = "username";

    private String name;
    private TextView greetingText;
    private Button downloadButton;

    public static Intent newIntent(Context context, String username) {
        Intent intent = new Intent(context, FarewellActivity.class);
        intent.putExtra(EXTRA_USERNAME, username);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_farewell);
        name = getIntent().getStringExtra(EXTRA_USERNAME);
        setupViews();
    }

    private void setupViews() {
        greetingText = (TextView) findViewById(R.id.tv_greeting);

        downloadButton = (Button) findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://goo.gl/a2a7hg"));
                // startActivity throws ActivityNotFoundException if no app can open the link, and
                // nothing here catches it.
                startActivity(intent);
            }
        });

        FontManager.setTypeface(this, "fonts/Roboto-Light.ttf",
                R.id.tv_greeting, R.id.tv_text1, R.id.tv_text2);
        FontManager.setTypeface(this, "fonts/Roboto-Bold.ttf", R.id.btn_download);

        // The name fills the format argument in the string resource, and a missing extra is
        // formatted as the text null.
        String text = String.format(getResources().getString(R.string.farewell_text_1), name);
        greetingText.setText(text);
    }
}
