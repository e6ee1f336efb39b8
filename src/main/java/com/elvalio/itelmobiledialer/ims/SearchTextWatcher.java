/*
 * Keeps fragment.searchQuery equal to the search field's text on every change, then refreshes the
 * input state and then the suggestions, in that order. The before and after callbacks do nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {
    final MessageFragment fragment;

    SearchTextWatcher(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        fragment.searchQuery = charSequence.toString();
        fragment.refreshInputState();
        fragment.refreshSuggestions();
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }
}
