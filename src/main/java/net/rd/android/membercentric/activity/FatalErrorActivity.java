package net.rd.android.membercentric.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.rd.android.membercentric.R;

/**
 * Shows an error the app cannot recover from, such as a device without the needed TLS support.
 * The "Error" extra names the string resource to show (e.g. "FatalErrorTLSUnsupported"). The
 * button closes the screen.
 */
public class FatalErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fatal_error_activity);

        String name = getIntent().getStringExtra("Error");
        int messageId = name == null ? 0 : getResources().getIdentifier(name, "string", getPackageName());
        // An unknown name shows the general error instead.
        ((TextView) findViewById(R.id.fatalErrorMessage)).setText(messageId != 0 ? messageId : R.string.ErrorUnableToLoad);

        findViewById(R.id.fatalErrorClose).setOnClickListener(v -> finish());
    }
}
