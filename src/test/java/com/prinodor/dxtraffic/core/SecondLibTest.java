/*
 * Tests three groups of SecondLib helpers: putting the Meteorq tag into a user agent, decoding
 * ports and IPv4/IPv6 addresses from byte ranges, and reading an authentication reply that arrives
 * in pieces into a TrafficEvent.
 */
package com.prinodor.dxtraffic.core;

import static org.junit.Assert.assertEquals;

import com.prinodor.dxtraffic.model.TrafficEvent;
import com.prinodor.dxtraffic.model.UserCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SecondLibTest {

    @Test
    public void switchUaStringReplacesTagOrAppends() {
        String tag = "Meteorq(2|9|com.example.test|0a1b)";
        // An existing Meteorq(...) tag is replaced in place and the text around it is kept.
        // Without a tag, the new one is appended after a space. An empty agent yields the tag
        // alone.
        assertEquals("Mozilla/5.0 " + tag + " Mobile", SecondLib.switchUaString("Mozilla/5.0 Meteorq(2|8|com.old.app|ffee) Mobile", tag));
        assertEquals("Mozilla/5.0 " + tag, SecondLib.switchUaString("Mozilla/5.0", tag));
        assertEquals(tag, SecondLib.switchUaString("", tag));
    }

    @Test
    public void byteConversions() {
        // Big-endian: 0x01, 0xBB gives 1*256 + 187 = 443.
        assertEquals(443, SecondLib.byte2Port(new byte[]{1, (byte) 0xBB}, 0, 2));
        assertEquals("192.168.0.255", SecondLib.byteTuple2Ip4(new byte[]{9, (byte) 192, (byte) 168, 0, (byte) 255}, 1, 4));
        // With a length of 3 instead of 4, the expected result is -1.-1.-1.-1 rather than an
        // address.
        assertEquals("-1.-1.-1.-1", SecondLib.byteTuple2Ip4(new byte[4], 0, 3));
        byte[] ip6 = {0x20, 0x01, 0x0d, (byte) 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xab};
        // Every byte becomes two hex digits, giving four digits per group, and zero groups are
        // written out in full rather than shortened to ::.
        assertEquals("2001:0db8:0000:0000:0000:0000:0000:00ab", SecondLib.byteTuple2Ip6(ip6, 0, 16));
    }

    @Test
    public void authReplyInSeveralSegmentsIsReadWhole() throws Exception {
        // The bytes are the method reply 5, 0x81, then a 19-byte status: version 1, status 0,
        // order status 1, then little-endian 0x2710 = 10000 balance, 100 used today, and 0x4E20 =
        // 20000 activity balance over eight bytes.
        byte[] replies = {5, (byte) 0x81, 1, 0, 1, 0x10, 0x27, 0, 0, 100, 0, 0, 0, 0x20, 0x4E, 0, 0, 0, 0, 0, 0};
        // The network hands over at most three bytes at a time.
        ByteArrayInputStream segmented = new ByteArrayInputStream(replies) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // The 21 bytes come over at least seven reads, so getProxyResult passes only if it
                // keeps reading until each field is complete.
                return super.read(b, off, Math.min(len, 3));
            }
        };
        UserCredentials credentials = new UserCredentials();
        credentials.account = "order-1|com.example.test";
        credentials.token = "0123456789abcdef0123456789abcdef";
        TrafficEvent event = new TrafficEvent();
        // The output stream is only a sink here, and a 0 result matches the zero status byte.
        assertEquals(0, SecondLib.getProxyResult(new byte[1024], credentials, segmented, new ByteArrayOutputStream(), event));
        assertEquals(1, event.orderStatus);
        assertEquals(10000, event.orderBalance);
        assertEquals(100, event.todayUsedFlow);
        assertEquals(20000, event.activityFlowBalance);
    }
}
