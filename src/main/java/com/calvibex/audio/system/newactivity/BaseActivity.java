/*
 * Registers every activity that extends this class with the App object as soon as the framework
 * creates it.
 */
package com.calvibex.audio.system.newactivity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calvibex.audio.system.App;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) getApplicationContext()).addActivity(this);
    }
}
