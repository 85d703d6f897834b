package com.miroro.udriver.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens that take the action bar theme.
 */
public class BaseActivity extends AppCompatActivity {
}
