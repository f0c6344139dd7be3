/*
 * A TextWatcher whose before and on-change callbacks do nothing, so a caller overrides only
 * afterTextChanged.
 */
package com.jaltelio.common_library.interfaces

import android.text.TextWatcher

interface MyTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
