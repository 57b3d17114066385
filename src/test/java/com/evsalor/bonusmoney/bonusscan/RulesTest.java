/*
 * Tests Checker's validators, the phone mask check and PhoneTextWatcher's formatting directly,
 * without an activity; typed() replays key presses into a Spannable that the watcher listens to.
 */
package com.evsalor.bonusmoney.bonusscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that logging in and finding a customer rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void checkerNeedsEveryFunctionToPass() {
        assertTrue(Checker.check("1234567", Checker.checkMinLength(7)));
        assertFalse(Checker.check("123456", Checker.checkMinLength(7)));
        // A null value passes the length check.
        assertTrue(Checker.check(null, Checker.checkMinLength(4)));
        assertTrue(Checker.check("anything"));
        // Every function must pass: seven characters meet a minimum of 3 but not one of 8.
        assertFalse(Checker.check("1234567", Checker.checkMinLength(3), Checker.checkMinLength(8)));

        // Per the asserts below, every character outside the '#' positions must match the mask,
        // and the length must be equal.
        Checker.Func<Object, Boolean> phone = Checker.checkMask("+7 (###) ###-##-##", '#');
        assertTrue(Checker.check("+7 (912) 345-67-89", phone));
        assertFalse(Checker.check("+7 (912) 345-67-8", phone));
        assertFalse(Checker.check("+7 (912) 345 67 89", phone));

        assertTrue(Checker.check("2021-03-15", Checker.checkDate()));
        assertFalse(Checker.check("2021-03-15 14", Checker.checkDate()));
        assertTrue(Checker.check("2021-03-15 14", Checker.checkDateHour()));
        assertFalse(Checker.check("2021-03-15 14:05:09", Checker.checkDateHour()));
        assertFalse(Checker.check("2021-03-15 14:05:09x", Checker.checkTimeStamp()));
    }

    @Test
    public void phoneIsFormattedAsTyped() {
        // A leading 7 becomes the country code while a leading 8 stays a digit; hyphens are
        // skipped and digits past ten are dropped.
        assertEquals("+7 (912) 345-67-89", typed("79123456789"));
        assertEquals("+7 (912) 345-67-89", typed("912-345-67-89-00"));
        assertEquals("+7 (8", typed("8"));
        assertEquals("+7 (912) 3", typed("9123"));
    }

    @Test
    public void phoneMaskNeedsDigitsInPlace() {
        assertTrue(PhoneTextWatcher.checkMask("+7 (912) 345-67-89"));
        assertFalse(PhoneTextWatcher.checkMask("+7 (912) 345-67-8x"));
        assertFalse(PhoneTextWatcher.checkMask("+7 (912) 345-67-8"));
        assertFalse(PhoneTextWatcher.checkMask("+7 [912] 345-67-89"));
    }

    /**
     * The field's text after typing the characters one by one.
     */
    private static String typed(String keys) {
        SpannableStringBuilder field = new SpannableStringBuilder();
        // A TextWatcher set as a span is called on each change, and INCLUSIVE_INCLUSIVE from 0 to
        // 0 stretches it over every appended character.
        field.setSpan(new PhoneTextWatcher(), 0, 0, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
        for (char key : keys.toCharArray()) field.append(key);
        return field.toString();
    }
}
