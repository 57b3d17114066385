/*
 * Rewrites a phone field after every edit: it takes the digits, rebuilds them into the "+7 (XXX)
 * XXX-XX-XX" layout, and writes the result back over the text. Writing back fires the watcher
 * again, so the wasEdited flag makes that second call return at once. The static checkMask method
 * tests whether a string fills that layout completely.
 */
package com.evsalor.bonusmoney.bonusscan;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;

public class PhoneTextWatcher implements TextWatcher {
    /**
     * Set just before the replace and cleared by the callback that the replace triggers, so only
     * one rebuild runs per edit.
     */
    private boolean wasEdited = false;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // skip the change made by our own replace below
        if (wasEdited){
            wasEdited = false;
            return;
        }

        ArrayList<Character> beforeArrayNumber = new ArrayList<>();

        // Only digits are kept, so the "+", spaces, brackets and dashes from an earlier rebuild
        // are dropped and added again.
        for (char ch : editable.toString().toCharArray()){
            if (Character.isDigit(ch)){
                beforeArrayNumber.add(ch);
            }
        }

        String newText = "";
        for (Character ch : beforeArrayNumber){
            if (newText.equals("")){
                // A leading 7 is dropped because the prefix already supplies it. This keeps a
                // rebuild stable: "+7 (9" yields digits 7 and 9, and turns back into "+7 (9".
                newText = newText + "+7 (" + (ch=='7' ? "" : ch);
            }
            else if (newText.length() == 7){
                // Separators go in at fixed lengths: after 3 digits (length 7), after 6 (length
                // 12) and after 8 (length 15). For example, 9123456789 becomes "+7 (912)
                // 345-67-89", 18 characters, and any further digit hits the break below.
                newText = newText + ") " + (ch);
            }
            else if (newText.length() == 12){
                newText = newText + "-" + (ch);
            }
            else if (newText.length() == 15){
                newText = newText + "-" + (ch);
            }
            else if (newText.length() > 17) {
                break;
            }
            else {
                newText += (ch);
            }
        }

        // Replacing an empty field with nothing calls no watcher, so the flag would stay set.
        if (editable.length() == 0) return;
        wasEdited = true;
        editable.replace(0, editable.length(), newText);
    }

    /**
     * Matches a string of exactly 18 characters where each "*" position holds a digit and every
     * other character equals the mask; any other length returns false.
     */
    public static boolean checkMask(String string) {
        String mask = "+7 (***) ***-**-**";
        char[] m = mask.toCharArray();
        char[] s = string.toCharArray();
        boolean isOk = false;

        if(string.length() == m.length) {
            isOk = true;
            for(int i = 0; i < m.length; i++) {
                isOk &= (m[i]=='*' && Character.isDigit(s[i])) || m[i] == s[i];
            }
        }

        return isOk;
    }
}
