/*
 * Builds validation predicates and combines them. Each factory method returns a Func that turns
 * the object into text with String.valueOf and answers true or false. Any exception inside a
 * predicate is caught and gives false rather than being thrown. A caller passes several of these
 * to check, which applies all of them to the same object and returns true only when every one
 * agrees. Predicates keep only their final parameters and build any formatter per call, so one
 * instance can be reused.
 */
package com.evsalor.bonusmoney.bonusscan;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class Checker {

    /**
     * Single-method callback used as a predicate; check unboxes R, so it must be a non-null
     * Boolean there.
     */
    interface Func<T, R> {
        R apply(T t);
    }

    /**
     * Проверяет объект на соответвие параметрам (возвращает логическое произведение результатов выполнения функции проверки)
     */
    @SafeVarargs
    public static boolean check(Object object, Func<Object,Boolean>... parameters) {
        // Starts true so an empty parameter list passes; check(x) with no predicates returns true.
        boolean result = true;
        for (Func<Object,Boolean> checkFunction : parameters) {
            // The non-short-circuit &= runs every predicate even after one has failed; a predicate
            // returning null would throw here on unboxing.
            result &= checkFunction.apply(object);
        }
        return result;
    }

    /**
     * Accepts only text that Integer.parseInt takes as a whole, such as "42" or "-7". Text like
     * "4.2", " 42" or "3000000000", which is beyond the int range, throws and gives false, and a
     * null object becomes "null" and fails.
     */
    public static Func<Object, Boolean> checkInt() {
        return new Func<Object, Boolean>() {
            @Override
            public Boolean apply(Object object) {

                try {
                    Integer.parseInt(String.valueOf(object));
                } catch (Exception e) {
                    return false;
                }

                return true;
            }
        };
    }

    /**
     * Same parse as checkInt() plus an inclusive lower bound: with startValue 1, "0" gives false
     * and "1" gives true.
     */
    public static Func<Object, Boolean> checkInt(final int startValue) {
        return new Func<Object, Boolean>() {
            @Override
            public Boolean apply(Object object) {

                try {
                    int object_int = Integer.parseInt(String.valueOf(object));
                    if(object_int >= startValue) return true;
                } catch (Exception e) {
                    return false;
                }

                return false;
            }
        };
    }

    /**
     * Counts the characters of String.valueOf(object): with length 3, "ab" fails and "abc" passes.
     * A null object is measured as the four-character text "null".
     */
    public static Func<Object, Boolean> checkMinLength(final int length) {
        return new Func<Object, Boolean>() {
            @Override
            public Boolean apply(Object object) {

                try {
                    if(String.valueOf(object).length() < length) return false;
                } catch (Exception e) {
                    return false;
                }

                return true;
            }
        };
    }

    /**
     * Passes only when the text has exactly length characters; with length 4, both "123" and
     * "12345" fail.
     */
    public static Func<Object, Boolean> checkExactLength(final int length) {
        return new Func<Object, Boolean>() {
            @Override
            public Boolean apply(Object object) {
                try {
                    if(String.valueOf(object).length() == length) return true;
                } catch (Exception e) {
                    return false;
                }

                return false;
            }
        };
    }

    /**
     * Accepts text of the form yyyy-MM-dd.
     */
    public static Func<Object, Boolean> checkDate() {
        return new Func<Object, Boolean>() {
            @Override
            public Boolean apply(Object object) {

                Boolean result = false;
                try {
                    // Built per call, so no formatter state is carried between calls.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

                    // Non-lenient mode makes out-of-range fields such as month 13 or day 32 fail
                    // instead of rolling over into a later month.
                    formatter.setLenient(false);
                    // The ParsePosition overload returns null rather than throwing when the start
                    // of the text does not parse; the whole text must be used.
                    ParsePosition position = new ParsePosition(0);
                    result = formatter.parse(String.valueOf(object), position) != null && position.getIndex() == String.valueOf(object).length();

                } catch (Exception e) {
                    return false;
                }

                return result;
            }
        };
    }

    /**
     * Same procedure as checkDate with an hour appended after a space. Non-lenient mode limits HH
     * to 0 through 23, so an hour of 24 fails.
     */
    public static Func<Object, Boolean> checkDateHour() {
        return new Func<Object, Boolean>() {

            @Override
            public Boolean apply(Object object) {

                Boolean result = false;
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH");

                    formatter.setLenient(false);
                    ParsePosition position = new ParsePosition(0);
                    result = formatter.parse(String.valueOf(object), position) != null && position.getIndex() == String.valueOf(object).length();

                } catch (Exception e) {
                    return false;
                }

                return result;
            }
        };
    }

    /**
     * Full date and time down to seconds; trailing text such as milliseconds leaves the parse
     * index short of the end, so the check fails.
     */
    public static Func<Object, Boolean> checkTimeStamp() {
        return new Func<Object, Boolean>() {

            @Override
            public Boolean apply(Object object) {

                Boolean result = false;
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    formatter.setLenient(false);
                    ParsePosition position = new ParsePosition(0);
                    result = formatter.parse(String.valueOf(object), position) != null && position.getIndex() == String.valueOf(object).length();

                } catch (Exception e) {
                    return false;
                }

                return result;
            }
        };
    }

    /**
     * String.matches needs the whole text to match, so any run of ASCII digits passes regardless
     * of length. Text like "", "-1" or "12a" fails, and unlike checkInt there is no int range
     * limit.
     */
    public static Func<Object, Boolean> checkBigNumber() {
        return new Func<Object, Boolean>() {

            @Override
            public Boolean apply(Object object) {

                Boolean result = false;
                try {
                    result = String.valueOf(object).matches("[0-9]+");
                } catch (Exception e) {
                    return false;
                }

                return result;
            }
        };
    }

    /**
     * Compares position by position: the text must be as long as the mask, and each character must
     * equal the mask's unless the mask has replacementCharacter there, which allows any character.
     * With mask "AB-##" and '#', "AB-x9" passes and "AC-12" fails; a null mask throws and gives
     * false.
     */
    public static Func<Object, Boolean> checkMask(final String mask, final char replacementCharacter) {
        return new Func<Object, Boolean>() {

            @Override
            public Boolean apply(Object object) {

                try {
                    char maskArray[] = mask.toCharArray();
                    char testArray[] = String.valueOf(object).toCharArray();

                    if(maskArray.length != testArray.length) return false;

                    for (int i = 0; i < maskArray.length; i++) {
                        if(!(maskArray[i] == replacementCharacter || testArray[i] == maskArray[i])) return false;
                    }

                    return true;

                } catch (Exception e) {
                    return false;
                }
            }
        };
    }

    /**
     * Like checkMask, but every replacementCharacter position must also hold a digit '0' to '9':
     * with mask "##-##" and '#', "12-34" passes and "1a-34" fails.
     */
    public static Func<Object, Boolean> checkNumberMask(final String mask, final char replacementCharacter) {
        return new Func<Object, Boolean>() {

            @Override
            public Boolean apply(Object object) {

                try {
                    char maskArray[] = mask.toCharArray();
                    char testArray[] = String.valueOf(object).toCharArray();

                    if(maskArray.length != testArray.length) return false;

                    for (int i = 0; i < maskArray.length; i++) {
                        if(!(maskArray[i] == replacementCharacter || testArray[i] == maskArray[i])) return false;
                        // The line above already passed, so this only narrows wildcard positions
                        // to digits.
                        if(maskArray[i] == replacementCharacter && ('0' > testArray[i] || testArray[i] > '9')) return false;
                    }

                    return true;

                } catch (Exception e) {
                    return false;
                }
            }
        };
    }

    /**
     * Reports whether the text is one of six boolean spellings after lower-casing, not which value
     * it holds: "TRUE", "f" and "0" all give true, while "yes" or "2" give false.
     */
    public static Func<Object, Boolean> checkBool() {
        return new Func<Object, Boolean>() {

            @Override
            public Boolean apply(Object object) {

                Boolean result = false;

                try {
                    String boolTestValue = String.valueOf(object).toLowerCase();
                    String boolString[] = {"true", "t", "1", "false", "f", "0"};

                    for (String boolValue : boolString) {
                        if (boolValue.equals(boolTestValue)) return true;
                    }

                } catch (Exception e) {
                    return false;
                }

                return result;
            }
        };
    }
}
