package co.com.valvolia.djmobile.ui.main.component;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

    private int min, max ;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Parses the text as it would read after the edit, so "12" with "3" typed at its end is
            // checked as 123; empty or non-numeric input throws and is rejected below.
            int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input))
                return null; //DO NOTHING
        } catch (Throwable t) {}
        // An empty string rejects the edit; the null above keeps it.
        return "";
    }

    /**
     * Bounds may come in either order, so (10, 1) still accepts 5.
     */
    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
