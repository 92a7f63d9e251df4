package com.dorderio.adchoice;

import android.view.View;

final class MraidView$1 implements View.OnClickListener {
    final MraidView mraidView;

    MraidView$1(MraidView mraidView) {
        this.mraidView = mraidView;
    }

    /**
     * Every click on this view calls handleClick on the owning MraidView.
     */
    public final void onClick(View v) {
        mraidView.handleClick();
    }
}
