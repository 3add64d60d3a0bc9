package com.prinodor.dxtraffic.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecondLibTest {

    @Test
    public void switchUaStringReplacesTagOrAppends() {
        String tag = "Meteorq(2|9|com.example.test|0a1b)";
        assertEquals("Mozilla/5.0 " + tag + " Mobile", SecondLib.switchUaString("Mozilla/5.0 Meteorq(2|8|com.old.app|ffee) Mobile", tag));
        assertEquals("Mozilla/5.0 " + tag, SecondLib.switchUaString("Mozilla/5.0", tag));
        assertEquals(tag, SecondLib.switchUaString("", tag));
    }

    @Test
    public void byteConversions() {
        assertEquals(443, SecondLib.byte2Port(new byte[]{1, (byte) 0xBB}, 0, 2));
        assertEquals("192.168.0.255", SecondLib.byteTuple2Ip4(new byte[]{9, (byte) 192, (byte) 168, 0, (byte) 255}, 1, 4));
        assertEquals("-1.-1.-1.-1", SecondLib.byteTuple2Ip4(new byte[4], 0, 3));
        byte[] ip6 = {0x20, 0x01, 0x0d, (byte) 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xab};
        assertEquals("2001:0db8:0000:0000:0000:0000:0000:00ab", SecondLib.byteTuple2Ip6(ip6, 0, 16));
    }
}
