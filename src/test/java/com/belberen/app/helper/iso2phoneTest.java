package com.belberen.app.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class iso2phoneTest {

    @Test
    public void dialCodeIsPlusAndNumberOrEmptyWithoutOne() {
        assertEquals("+7", iso2phone.getPhone("RU"));
        assertEquals("+380", iso2phone.getPhone("UA"));
        assertEquals("", iso2phone.getPhone("BV"));
    }
}
