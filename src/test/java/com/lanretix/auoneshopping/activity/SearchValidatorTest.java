/*
 * Checks the codes SearchValidator.validate returns: LIST1001 for null, empty or blank input (a
 * full-width space counts as blank), LIST1002 past 100 characters, and 0 otherwise.
 */
package com.lanretix.auoneshopping.activity;

import com.lanretix.auoneshopping.AppRunner;
import static org.junit.Assert.assertEquals;

import com.lanretix.auoneshopping.R;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class SearchValidatorTest {

    @Test
    public void validateRejectsAnEmptyOrOverLongKeywordAndAcceptsTheRest() {
        assertEquals(R.string.LIST1001, SearchValidator.validate(null));
        assertEquals(R.string.LIST1001, SearchValidator.validate(""));
        assertEquals(R.string.LIST1001, SearchValidator.validate(" 　"));
        // 101 characters is the first rejected length and 100 the last accepted; a keyword padded
        // with spaces still passes.
        assertEquals(R.string.LIST1002, SearchValidator.validate(StringUtils.repeat("時", 101)));
        assertEquals(0, SearchValidator.validate(StringUtils.repeat("時", 100)));
        assertEquals(0, SearchValidator.validate(" 腕時計 "));
    }
}
