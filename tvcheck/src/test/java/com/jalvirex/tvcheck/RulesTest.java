/*
 * Exercises the pure decision helpers with no Android runtime: LocalTV's address filters and key
 * blob, V6.classify, TVSearch.label, and the Recovery and Retest verdicts. Each test builds its
 * own inputs, and no test shares state with another.
 */
package com.jalvirex.tvcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

/** The rules that searching, connecting and rechecking rest on: which hosts are dialled, the key blob, IPv6 and SSDP answers, recheck outcomes. */
public class RulesTest {
    static InetAddress ip(String text) throws Exception {
        return InetAddress.getByName(text);
    }

    @Test public void onlyPrivateOnLinkHostsAreTvs() throws Exception {
        assertTrue(LocalTV.privateIP("10.0.0.1") && LocalTV.privateIP("172.31.2.3") && LocalTV.privateIP("192.168.77.2"));
        assertFalse(LocalTV.privateIP("172.32.0.1") || LocalTV.privateIP("8.8.8.8") || LocalTV.privateIP("192.168.077.2")
                || LocalTV.privateIP("192.168.1.256") || LocalTV.privateIP("tv.example") || LocalTV.privateIP(null));
        assertTrue(LocalTV.onLink(ip("192.168.77.1"), 24, ip("192.168.77.2")));
        assertFalse(LocalTV.onLink(ip("192.168.77.1"), 24, ip("192.168.78.2")));
        // Besides hosts of another subnet, the /24 broadcast address .255 and the first argument's
        // own address are refused.
        assertFalse(LocalTV.onLink(ip("192.168.77.1"), 24, ip("192.168.77.255")));
        assertFalse(LocalTV.onLink(ip("192.168.77.1"), 24, ip("192.168.77.1")));
        // A /31 has no broadcast address, so .0 and .1 are peers and .1 counts as on link.
        assertTrue(LocalTV.onLink(ip("192.168.77.0"), 31, ip("192.168.77.1")));
    }

    @Test public void keyBlobCarriesTheModulusForTheTv() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
        ByteBuffer blob = ByteBuffer.wrap(LocalTV.encode(key)).order(ByteOrder.LITTLE_ENDIAN);
        // 524 bytes are 4 for the word count, 4 for n0inv, 256 for the modulus, 256 not checked
        // here and 4 for the exponent at offset 520. The word count 64 is 2048 bits in 32-bit
        // words.
        assertEquals(524, blob.capacity());
        assertEquals(64, blob.getInt());
        // n0inv times the modulus' lowest word is -1 modulo 2^32.
        assertEquals(-1, blob.getInt() * key.getModulus().intValue());
        byte[] modulus = new byte[256];
        blob.get(modulus);
        // The modulus is stored little-endian, so the bytes are reversed before BigInteger reads
        // them big-endian. Signum 1 keeps the value positive.
        for (int i = 0; i < 128; i++) { byte b = modulus[i]; modulus[i] = modulus[255 - i]; modulus[255 - i] = b; }
        assertEquals(key.getModulus(), new BigInteger(1, modulus));
        assertEquals(key.getPublicExponent().intValue(), blob.getInt(520));
    }

    @Test public void ipv6OutputIsClassified() {
        // Link-local lines are passed over. A 2001:db8:: address, the documentation prefix, yields
        // "none" even with scope global. Tentative, failed-command and empty output yield
        // "unknown".
        assertEquals("global", V6.classify("inet6 fe80::1/64 scope link\ninet6 2408:8000:77::2/64 scope global"));
        assertEquals("temp", V6.classify("inet6 2408:8000::5/64 scope global temporary dynamic"));
        assertEquals("none", V6.classify("inet6 fe80::1/64 scope link\ninet6 2001:db8::1/64 scope global"));
        assertEquals("unknown", V6.classify("inet6 2408:8000::5/64 scope global tentative"));
        assertEquals("unknown", V6.classify("/system/bin/sh: ip: not found"));
        assertEquals("unknown", V6.classify(""));
    }

    @Test public void ssdpAnswersNameOnlySearchedDevices() {
        String ok = "HTTP/1.1 200 OK\r\nST: urn:dial-multiscreen-org:service:dial:1\r\nSERVER: Linux UPnP/1.0 MiTV/2\r\n\r\n";
        assertEquals("小米 · 投屏设备", TVSearch.label(ok));
        // An empty label means a searched device of unknown make. Null, for another DIAL version
        // or a non-200 status, means the reply is not taken at all.
        assertEquals("", TVSearch.label(ok.replace("MiTV", "Other")));
        assertNull(TVSearch.label(ok.replace("dial:1", "dial:9")));
        assertNull(TVSearch.label(ok.replace("200 OK", "404 Not Found")));
    }

    @Test public void rechecksTellRebootsFromReconnects() {
        Recovery recovery = new Recovery();
        recovery.baseBoot = 3;
        recovery.basePort = 5555;
        // The same boot count and port as the baseline give "direct". A higher boot count with the
        // fourth flag set gives "reset", which is not clean.
        recovery.connection(3, 5555, false, false, "global", true);
        assertEquals("direct", recovery.run().out);
        recovery.connection(4, 5555, false, true, "global", true);
        assertEquals("reset", recovery.run().out);
        assertFalse(recovery.run().clean());
        recovery.step = Recovery.BOOT;
        recovery.connection(4, 37000, false, false, "global", true);
        // At the BOOT step, boot 4 on port 37000 reads "same" with port "changed". run() is called
        // once for each field read here.
        assertEquals("same changed", recovery.run().out + " " + recovery.run().port);
        Retest trial = new Retest();
        trial.baseline(4, 5555);
        // A boot count rising from 4 to 5 on the unchanged port 5555 verifies the restart.
        trial.connected(5, 5555, false, false);
        assertEquals("verified direct same", trial.restart + " " + trial.auth + " " + trial.port);
    }
}
