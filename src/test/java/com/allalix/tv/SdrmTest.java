/*
 * Covers protected channels. A licence refusal ends playback with its message, StreamRelay
 * decrypts sdrm1 frames that arrive in 7-byte pieces, SdrmDecoder rejects frames with a bad tag or
 * an ungranted period, and SdrmLicence keeps a window of keys and refuses a reply for the wrong
 * channel or scheme. licence() builds a fake licence server: each request takes the next entry of
 * grants and wraps one key per listed period with the RSA public key sent in that request.
 */
package com.allalix.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SdrmTest extends AppTest {

    /** Periods granted by each licence request, in turn. */
    private final List<int[]> grants = new ArrayList<>();
    /**
     * Index into grants for the next licence request, and so the number of requests made so far.
     */
    private int requests;

    @Test
    public void aProtectedChannelEndsOnTheLicenceRefusal() throws Exception {
        signIn();
        // Channel 5 is protected, and the test server refuses its licence.
        host.step("5");
        host.step("wait:1");
        until(() -> screen().contains("Protected channels are not licensed for this device."));
        assertTrue(screen().contains("Premiere Cinema\nNot playing"));
    }

    @Test
    public void theRelayDecryptsFramesThatArriveSplit() throws Exception {
        // One request granting periods 1 and 2 covers both frames.
        grants.add(new int[] {1, 2});
        byte[] stream = concat(frame(1, "first payload"), frame(2, "second payload"));
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends the stream 7 bytes at a time with a flush after each, so headers, ciphertexts and
        // tags are split across reads.
        upstream.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                for (int at = 0; at < stream.length; at += 7) {
                    // Min trims the final piece. The frames are 26+13+16 and 26+14+16 bytes, 111
                    // in all, so 15 pieces of 7 are followed by one of 6.
                    out.write(stream, at, Math.min(7, stream.length - at));
                    out.flush();
                }
            }
        });
        upstream.start();
        // The failure callback ignores failures, since this test only reads the player's output.
        StreamRelay relay = new StreamRelay(host.app,
                "http://127.0.0.1:" + upstream.getAddress().getPort() + "/live", licence("ch5", "sdrm1"),
                (code, message) -> { });
        try (Socket player = NetTest.player(relay)) {
            String answer = new String(player.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(answer.startsWith("HTTP/1.0 200 OK"));
            // After the relay's header block come the two payloads, decrypted and joined.
            assertTrue(answer.endsWith("\r\n\r\nfirst payloadsecond payload"));
        } finally {
            relay.close();
            upstream.stop(0);
        }
    }

    @Test
    public void framesWithABadTagOrAnUngrantedPeriodAreRejected() throws Exception {
        grants.add(new int[] {1});
        byte[] tampered = frame(1, "tampered");
        // Flipping a bit in the last byte, which lies in the GCM tag, makes authentication fail.
        tampered[tampered.length - 1] ^= 1;
        SdrmDecoder decoder = new SdrmDecoder(licence("ch5", "sdrm1"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The good frame passes, the tampered one fails, and period 9 was never granted, so frames
        // is 1 and rejected is 2.
        decoder.pump(new ByteArrayInputStream(concat(frame(1, "good"), tampered, frame(9, "later"))), out,
                bytes -> { });
        assertEquals("good", out.toString("UTF-8"));
        assertEquals(1, decoder.frames);
        assertEquals(2, decoder.rejected);
    }

    @Test
    public void theLicenceKeepsEightPeriodsAndLoadsOnlyTheNextTwo() throws Exception {
        grants.add(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        grants.add(new int[] {11});
        SdrmLicence licence = licence("ch5", "sdrm1");
        // Ten keys are granted but eight are kept, so periods 3 to 10 remain and key 2 is null.
        licence.load();
        assertNull(licence.key(2));
        assertArrayEquals(key(3), licence.key(3));
        assertEquals(1, requests);
        // Period 11 is next after the window, so asking for it makes a second request. With the
        // window at 4 to 11, period 14 is too far ahead, so it returns null without a request.
        assertArrayEquals(key(11), licence.key(11));
        assertEquals(2, requests);
        assertNull(licence.key(14));
        assertEquals(2, requests);

        // Two more grants serve the two failing loads: a reply naming ch6 and a reply with scheme
        // sdrm2 both throw, and the second leaves the licence with no keys.
        grants.add(new int[] {1});
        grants.add(new int[] {1});
        assertThrows(IOException.class, () -> licence("ch6", "sdrm1").load());
        SdrmLicence otherScheme = licence("ch5", "sdrm2");
        assertThrows(IOException.class, otherScheme::load);
        assertFalse(otherScheme.hasKeys());
    }

    /** A licence whose server grants keys wrapped for the public key in the request. */
    private SdrmLicence licence(String replyChannel, String scheme) {
        // Checks that OAEP with SHA-1 is requested, then wraps each granted key with the request's
        // public key. A request beyond the grants list throws IndexOutOfBoundsException.
        return new SdrmLicence(host.app, "ch5", body -> {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            assertEquals("oaep-sha1", body.getString("padding"));
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(body.getString("publicKey"), Base64.DEFAULT))));
            JSONArray keys = new JSONArray();
            for (int period : grants.get(requests++)) {
                keys.put(new JSONObject().put("period", period)
                        .put("key", Base64.encodeToString(rsa.doFinal(key(period)), Base64.NO_WRAP)));
            }
            return new JSONObject().put("scheme", scheme).put("channelId", replyChannel).put("keys", keys);
        });
    }

    private static byte[] key(int period) {
        // Sixteen bytes all equal to the period, giving a distinct AES-128 key for each period.
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) period);
        return key;
    }

    /** An sdrm1 frame: magic, version, period, nonce and length, then AES-GCM over the header. */
    private static byte[] frame(int period, String payload) throws Exception {
        byte[] clear = payload.getBytes(StandardCharsets.UTF_8);
        // Builds a 26-byte header: 4 magic bytes, version 1, a zero byte, a 4-byte period, a
        // 12-byte nonce and a 4-byte payload length.
        ByteBuffer header = ByteBuffer.allocate(26).put("SDRM".getBytes()).put((byte) 1).put((byte) 0)
                .putInt(period).put(new byte[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2}).putInt(clear.length);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // The GCM IV is the nonce at header offset 10 (4+1+1+4), with a 128-bit tag.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(period), "AES"),
                new GCMParameterSpec(128, header.array(), 10, 12));
        // The whole header is authenticated data, so altering any header byte breaks the tag.
        aes.updateAAD(header.array());
        // doFinal appends the 16-byte tag, so a frame is 26 header bytes, then the payload's
        // length, then 16.
        return concat(header.array(), aes.doFinal(clear));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
