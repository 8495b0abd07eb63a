/*
 * A static introduction screen: it inflates its layout and gives the toolbar a title and a back
 * arrow.
 */
package com.daldetia.beekeeperlite;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Says what the app does and how its parts are reached.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.introduction);
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            // navigateUpFromSameTask goes to the parent activity declared for this screen and
            // finishes this one.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavUtils.navigateUpFromSameTask(IntroActivity.this);
                }
            });
        }
    }
}
