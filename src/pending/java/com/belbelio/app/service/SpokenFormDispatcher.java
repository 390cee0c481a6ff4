/*
 * Packs twenty stateless one-argument functions into one Function1 keyed by mode. Fifteen are
 * spoken-form rewrites for dates, times, numbers, money, units, versions, ordinals and
 * abbreviations; the rest are a word-range lookup, a bookmark key and three widget icon choices.
 * invoke casts the argument per branch and returns the target's result. Modes 0 to 18 match
 * exactly, and any other value goes to offlineIcon.
 */
package com.belbelio.app.service;

import com.belbelio.app.domain.model.Bookmark;
import com.belbelio.app.playback.VocaMediaController;
import com.belbelio.app.ui.components.BookmarkComponentsKt;
import com.belbelio.app.widget.VocaWidgetProvider;

import kotlin.jvm.functions.Function1;

import n5.e_2;

// Shared dispatcher for spoken-form and widget mapping functions, selected by mode.
public final class SpokenFormDispatcher implements Function1 {
    /**
     * Chosen once. A mode meant for a different argument type shows up only as ClassCastException
     * inside invoke.
     */
    public final int mode;

    public SpokenFormDispatcher(int i) {
        this.mode = i;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        switch (this.mode) {
            case 0:
                result = SpokenForms.isoDateWords((e_2) obj);
                break;
            case 1:
                result = SpokenForms.slashDateWords((e_2) obj);
                break;
            case 2:
                result = SpokenForms.dayMonthYearWords((e_2) obj);
                break;
            case 3:
                result = SpokenForms.monthDayYearWords((e_2) obj);
                break;
            case 4:
                result = SpokenForms.timeMeridiemWords((e_2) obj);
                break;
            case 5:
                result = SpokenForms.clockWords((e_2) obj);
                break;
            case 6:
                result = SpokenForms.hourMeridiemWords((e_2) obj);
                break;
            case 7:
                // Mode 7 is the only spoken-form branch that takes a plain String rather than an
                // e_2 value.
                result = SpokenForms.digitGroupWords((String) obj);
                break;
            case 8:
                result = SpokenForms.currencyPerPeriodWords((e_2) obj);
                break;
            case 9:
                result = SpokenForms.currencyMatchWords((e_2) obj);
                break;
            case 10:
                result = SpokenForms.percentWords((e_2) obj);
                break;
            case 11:
                result = SpokenForms.measureWords((e_2) obj);
                break;
            case 12:
                result = SpokenForms.versionWords((e_2) obj);
                break;
            case 13:
                result = SpokenForms.ordinalWords((e_2) obj);
                break;
            case 14:
                result = SpokenForms.abbreviationWords((e_2) obj);
                break;
            case 15:
                result = SpokenWordAlignmentKt.matchedWordRange((e_2) obj);
                break;
            case 16:
                // From mode 16 on the argument is no longer e_2: it is a Bookmark here and a
                // VocaMediaController for mode 17 and above.
                result = BookmarkComponentsKt.bookmarkKey((Bookmark) obj);
                break;
            case 17:
                result = VocaWidgetProvider.pauseIcon((VocaMediaController) obj);
                break;
            case 18:
                result = VocaWidgetProvider.stopIcon((VocaMediaController) obj);
                break;
            // Mode 19 and any out-of-range mode, such as 25 or -1, return the offline icon.
            default:
                result = VocaWidgetProvider.offlineIcon((VocaMediaController) obj);
                break;
        }
        return result;
    }
}
