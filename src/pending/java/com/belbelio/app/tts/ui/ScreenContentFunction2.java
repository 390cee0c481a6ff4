/*
 * Supplies four UI calls behind one Function2 that takes an O.m_2 composer and an Integer: a feed
 * inbox screen, a settings choice row, a settings action row and a bookmark list. Three
 * constructors pack values of different types into five Object fields and two ints. invoke casts
 * each field back according to the kind, so the mapping from field to type changes per branch.
 */
package com.belbelio.app.tts.ui;

import a0.p_2;

import com.belbelio.app.ui.components.BookmarkComponentsKt;

import h0.r_2;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ScreenContentFunction2 implements Function2 {
    public final int kind;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final Object fourthArg;
    public final Object fifthArg;
    public final int firstInt;
    public final int secondInt;

    /**
     * Takes its kind from the last int, which suits kinds 0 and 3, because kinds 1 and 2 read
     * fields in the layouts of the other constructors.
     */
    public ScreenContentFunction2(Object obj, Function1 function1, Function1 function12, R4.e_2 content, Object obj2, int i, int i2, int i3) {
        this.kind = i3;
        this.firstArg = obj;
        this.secondArg = function1;
        this.thirdArg = function12;
        this.fourthArg = content;
        this.fifthArg = obj2;
        this.firstInt = i;
        this.secondInt = i2;
    }

    /**
     * Sets kind 2; the Function0 goes to firstArg and the strings and color fill secondArg to
     * fifthArg, and invoke passes them back in parameter order.
     */
    public ScreenContentFunction2(String str, String str2, r_2 color, String str3, Function0 function0, int i, int i2) {
        this.kind = 2;
        this.secondArg = str;
        this.thirdArg = str2;
        this.fourthArg = color;
        this.fifthArg = str3;
        this.firstArg = function0;
        this.firstInt = i;
        this.secondInt = i2;
    }

    /**
     * Sets kind 1; onSelect is stored in secondArg and the options in thirdArg, and invoke
     * restores the parameter order by passing onSelect after summary.
     */
    public ScreenContentFunction2(String title, List options, Object selected, String summary, Function1 onSelect, int i, int i2) {
        this.kind = 1;
        this.firstArg = title;
        this.thirdArg = options;
        this.fourthArg = selected;
        this.fifthArg = summary;
        this.secondArg = onSelect;
        this.firstInt = i;
        this.secondInt = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                O.m_2 composer = (O.m_2) obj;
                return ReaderToolsScreensKt.recomposeFeedInboxScreen((Function0) this.firstArg, (Function1) this.secondArg, (Function1) this.thirdArg, (Function2) this.fourthArg, (Function2) this.fifthArg, this.firstInt, this.secondInt, composer, ((Integer) obj2).intValue());
            case 1:
                O.m_2 composer2 = (O.m_2) obj;
                return SettingsScreenKt.invokeSettingsChoice((String) this.firstArg, (List) this.thirdArg, this.fourthArg, (String) this.fifthArg, (Function1) this.secondArg, this.firstInt, this.secondInt, composer2, ((Integer) obj2).intValue());
            case 2:
                O.m_2 composer3 = (O.m_2) obj;
                return SettingsScreenKt.invokeSettingsAction((String) this.secondArg, (String) this.thirdArg, (r_2) this.fourthArg, (String) this.fifthArg, (Function0) this.firstArg, this.firstInt, this.secondInt, composer3, ((Integer) obj2).intValue());
            // Reached for kind 3 and any other unmatched value; here fourthArg is cast to f5.c_2.
            default:
                O.m_2 composer4 = (O.m_2) obj;
                return BookmarkComponentsKt.bookmarkList((List) this.firstArg, (Function1) this.secondArg, (Function1) this.thirdArg, (f5.c_2) this.fourthArg, (p_2) this.fifthArg, this.firstInt, this.secondInt, composer4, ((Integer) obj2).intValue());
        }
    }
}
