/*
 * Shows the offline screen; its refresh button restarts the app flow from SplashActivity.
 */
package com.lorbevan.alcarerapp.app.Core.View;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorbevan.alcarerapp.R;

public class OfflineActivity extends BaseActivity {

    Button refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offline);

        refresh = findViewById(R.id.btnRefresh);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(OfflineActivity.this, SplashActivity.class);
                startActivity(intent);
                // Finishing removes the offline screen from the back stack, so pressing back from
                // the splash does not return here.
                finish();

            }
        });
    }

}
