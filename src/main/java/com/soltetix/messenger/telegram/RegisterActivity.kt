/*
 * Shows the registration screen with an up-enabled toolbar. The next button's click listener
 * receives the terms text passed in the launching intent.
 */
package com.soltetix.messenger.telegram

import android.os.Bundle
import android.widget.Button

import actions.ActionClickListener

import com.soltetix.messaging.R

import base.BaseActivity

class RegisterActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_telegram_register)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // This is null when the intent carries no such extra.
        val terms = intent.getStringExtra("com.soltetix.messenger.telegram.EXTRA_TERMS")
        findViewById<Button>(R.id.button_next).setOnClickListener(ActionClickListener(this, terms))
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
