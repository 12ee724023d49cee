/*
 * Test page bound to page_test; each of its three buttons sends its own code (0, 3 or 4) to
 * PageTestClickListener, and appendLog adds text to the output view.
 */
package com.lanmetro.longdi.Activity.test;

import android.os.Bundle;

import com.lanmetro.longdi.Activity.BaseActivity;
import com.lanmetro.longdi.R;

import app.test.listener.PageTestClickListener;
import databinding.PageTestBinding;

/**
 * Test page: close, a diagnostics log and a button that clears it. Nothing in the app starts it;
 * it is opened by its intent.
 */
public class PageTest extends BaseActivity<PageTestBinding> {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Longdi_App_White);
        super.onCreate(savedInstanceState);
        binding = PageTestBinding.bind(getLayoutInflater().inflate(R.layout.page_test, null, false));
        setContentView(binding.root);
        // The codes are 0, 3 and 4; PageTestClickListener tells the buttons apart by these values.
        binding.btnClose.setOnClickListener(new PageTestClickListener(this, 0));
        binding.btnLog.setOnClickListener(new PageTestClickListener(this, 3));
        binding.btnClear.setOnClickListener(new PageTestClickListener(this, 4));
    }

    /** Appends one line to the log. */
    public void appendLog(String line) {
        // The trailing newline puts each call on its own line.
        binding.output.append(line + "\n");
    }
}
