/*
 * Shows the activity_eq layout after BaseActivity's own onCreate setup, adding no other behavior.
 */
package com.calvibex.audio.system.newactivity;

import android.os.Bundle;

import com.calvibex.audio.system.R;

public class EqActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eq);
    }
}
