/*
 * Pins down three SystemUtils formatters with exact Russian output. getFormattedNumber is checked
 * with country code "38" and a space separator, getRefactorUpdateTime is reached through updated,
 * and getRefactorTime is called with the application context.
 */
package com.pelremex.geoapteka.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelremex.geoapteka.AppTest;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The texts of the pharmacy page: phone numbers, the update time and the travel time.
 */
public class SystemUtilsTest extends AppTest {

    @Test
    public void phoneNumbersGetTheCountryPrefixAndAreGrouped() {
        // A number with ten local digits gets "+380 (code) xxx xx xx" whatever its punctuation.
        // For example, "+38 (044) 410-51-14" has digits 380444105114 and becomes "+380 (44) 410 51
        // 14". A bare 0-prefixed number gains the 38 prefix.
        assertEquals("+380 (44) 410 51 14", SystemUtils.getFormattedNumber("+380 44 410 51 14", "38", " "));
        assertEquals("+380 (44) 410 51 14", SystemUtils.getFormattedNumber("+38 (044) 410-51-14", "38", " "));
        assertEquals("+380 (67) 287 78 37", SystemUtils.getFormattedNumber("067.287.78.37", "38", " "));
        // A seven-digit number gets no prefix and is only grouped. Empty input gives empty output.
        assertEquals("410 51 14", SystemUtils.getFormattedNumber("410-51-14", "38", " "));
        assertEquals("", SystemUtils.getFormattedNumber("", "38", " "));
    }

    @Test
    public void updateTimeTakesThePluralFormOfItsNumber() {
        // A time in the future is shown as 0 minutes rather than a negative number.
        assertEquals("Обновлено 0 минут назад", updated(-TimeUnit.MINUTES.toMillis(3)));
        // 119 seconds rounds down to 1 minute. The word then follows Russian plural rules: endings
        // in 1 other than 11 take минуту, endings 2–4 other than 12–14 take минуты, and the rest
        // take минут.
        assertEquals("Обновлено 1 минуту назад", updated(TimeUnit.SECONDS.toMillis(119)));
        assertEquals("Обновлено 3 минуты назад", updated(TimeUnit.MINUTES.toMillis(3)));
        assertEquals("Обновлено 11 минут назад", updated(TimeUnit.MINUTES.toMillis(11)));
        assertEquals("Обновлено 21 минуту назад", updated(TimeUnit.MINUTES.toMillis(21)));
        assertEquals("Обновлено 59 минут назад", updated(TimeUnit.MINUTES.toMillis(60) - 1));
        // At exactly 60 minutes the text switches to hours, with the same plural rule. For
        // example, 111 ends in 11 and takes часов, while 122 takes часа.
        assertEquals("Обновлено 1 час назад", updated(TimeUnit.MINUTES.toMillis(60)));
        assertEquals("Обновлено 2 часа назад", updated(TimeUnit.HOURS.toMillis(2)));
        assertEquals("Обновлено 12 часов назад", updated(TimeUnit.HOURS.toMillis(12)));
        assertEquals("Обновлено 21 час назад", updated(TimeUnit.HOURS.toMillis(21)));
        assertEquals("Обновлено 111 часов назад", updated(TimeUnit.HOURS.toMillis(111)));
        assertEquals("Обновлено 114 часов назад", updated(TimeUnit.HOURS.toMillis(114)));
        assertEquals("Обновлено 122 часа назад", updated(TimeUnit.HOURS.toMillis(122)));
    }

    @Test
    public void travelTimeIsMinutesBelowAnHourAndWholeHoursAbove() {
        Context c = RuntimeEnvironment.getApplication();
        // Zero means no data rather than 0 minutes.
        assertEquals("нет данных", SystemUtils.getRefactorTime(0, c));
        // Below an hour, minutes are rounded down, so 90 seconds shows as 1 мин.
        assertEquals("1 мин", SystemUtils.getRefactorTime(TimeUnit.SECONDS.toMillis(90), c));
        assertEquals("59 мин", SystemUtils.getRefactorTime(TimeUnit.MINUTES.toMillis(60) - 1, c));
        // From an hour up, whole hours are rounded down and prefixed with ">". Here 1 takes часа
        // and 2 takes часов, unlike the update-time forms.
        assertEquals("> 1 часа", SystemUtils.getRefactorTime(TimeUnit.MINUTES.toMillis(90), c));
        assertEquals("> 2 часов", SystemUtils.getRefactorTime(TimeUnit.MINUTES.toMillis(150), c));
    }

    /**
     * The formatter reads its words from resources, so it needs the application context.
     */
    private static String updated(long millis) {
        return SystemUtils.getRefactorUpdateTime(millis, RuntimeEnvironment.getApplication());
    }
}
