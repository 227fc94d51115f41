/*
 * Turns a byte stream of encrypted frames into plain payload bytes. pump reads into a growable
 * buffer and calls process after each read. process locates each frame, asks the SdrmLicence for
 * the key of the frame's period, decrypts the frame with AES-GCM and writes the clear bytes.
 * Unconsumed bytes stay at the front of buffer between reads, so one continuous stream needs one
 * instance, and that instance has no synchronisation of its own. frames and rejected count
 * outcomes for callers to read.
 */
package com.allalix.tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Scans a protected stream for SDRM frames and writes their decrypted payloads.
 *
 * <h3>Framing</h3>
 *
 * The parser is written as a resumable scanner:
 *
 * <ul>
 *   <li>Any frame may arrive split across reads. The working buffer is therefore kept between
 *       pumps and the scanner only commits to a frame once all of it is present.
 *   <li>A frame is recognised by its magic, version byte 1 and an in-range length. Anything else
 *       advances the scan by one byte, which resynchronises the stream.
 *   <li>A frame whose key is unavailable or that fails authentication is counted as rejected and
 *       the scan resumes one byte after its magic; nothing undecrypted is written.
 * </ul>
 */
final class SdrmDecoder {
    /**
     * Header layout as read below: four-byte magic at 0, version byte at 4, big-endian period at
     * 6, twelve-byte GCM nonce at 10 and big-endian payload length at 22.
     */
    private static final int HEADER = 26;
    /**
     * The GCM tag follows the ciphertext and is 128 bits, matching the spec in open.
     */
    private static final int TAG = 16;
    private static final int MAX_FRAME = 1 << 20;

    interface Progress {
        void add(long bytes);
    }

    private final SdrmLicence licence;
    /**
     * Starts at 256 KB and only ever grows. Only the first length bytes are valid.
     */
    private byte[] buffer = new byte[1 << 18];
    private int length;

    long frames;
    long rejected;

    SdrmDecoder(SdrmLicence licence) {
        this.licence = licence;
    }

    /** Decrypts every complete frame and writes its payload to {@code out}. */
    void pump(InputStream in, OutputStream out, Progress progress) throws Exception {
        while (true) {
            if (length == buffer.length) {
                // Grows from 256 KB to 512 KB, 1 MB, 2 MB and then 4 MB; once a 4 MB buffer is
                // full, bigger equals the current size.
                int bigger = Math.min(buffer.length * 2, 1 << 22);
                if (bigger == buffer.length) {
                    // A frame that cannot fit is not one of ours (MAX_FRAME is far below it);
                    // holding the bytes back would only deadlock the stream.
                    throw new IOException("Damaged protected stream.");
                }
                byte[] grown = new byte[bigger];
                System.arraycopy(buffer, 0, grown, 0, length);
                buffer = grown;
            }
            // There is always free space here, so the read never asks for zero bytes. End of
            // stream returns normally and leaves any incomplete tail in the buffer.
            int read = in.read(buffer, length, buffer.length - length);
            if (read == -1) {
                return;
            }
            length += read;
            process(out, progress);
        }
    }

    private void process(OutputStream out, Progress progress) throws Exception {
        int at = 0;
        while (true) {
            int magic = find(at);
            if (magic < 0) {
                // Leave only enough to recognise a magic that straddles the boundary.
                keep(Math.max(at, length - 3));
                return;
            }
            if (length - magic < HEADER) {
                keep(magic);
                return;
            }
            // A version other than 1 is forced over the limit, so it takes the same one-byte skip
            // as an oversized length. The mask reads the length as unsigned, so a value with the
            // top bit set cannot turn negative.
            long declared = (buffer[magic + 4] == 1) ? (readInt(magic + 22) & 0xFFFFFFFFL) : MAX_FRAME + 1L;
            if (declared > MAX_FRAME) {
                at = magic + 1;
                continue;
            }
            int size = (int) declared;
            // Example: a 1000-byte payload needs 26 + 1000 + 16 = 1042 bytes counted from the
            // magic.
            int frame = HEADER + size + TAG;
            if (length - magic < frame) {
                // Moves the incomplete frame to the front, so the next read appends its remainder.
                keep(magic);
                return;
            }

            int period = readInt(magic + 6);
            // May block while the licence loads keys from the server. Returns null for periods
            // outside the granted window.
            byte[] key = licence.key(period);
            if (key == null) {
                rejected++; // outside the licensed window: undecodable on this device
            } else {
                byte[] clear = open(key, magic, size);
                if (clear == null) {
                    // Wrong device or corrupted frame: never leak a frame we could not decrypt.
                    rejected++;
                } else {
                    out.write(clear);
                    frames++;
                    progress.add(clear.length);
                    // Called after every good frame; the licence itself skips the request when the
                    // next period is cached or a prefetch is already running.
                    licence.prefetch(period);
                    // Skips the whole frame, so its ciphertext is never rescanned for a magic.
                    at = magic + frame;
                    continue;
                }
            }
            at = magic + 1;
        }
    }

    private byte[] open(byte[] key, int magic, int size) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, buffer, magic + 10, 12));
        // All 26 header bytes are authenticated, so any change to the period, length or nonce
        // makes doFinal fail.
        cipher.updateAAD(buffer, magic, HEADER);
        try {
            // Takes ciphertext and tag together and returns the size-byte plaintext. A tag
            // mismatch gives null; other cipher errors propagate out of pump.
            return cipher.doFinal(buffer, magic + HEADER, size + TAG);
        } catch (AEADBadTagException badTag) {
            return null;
        }
    }

    private int find(int from) {
        // Stops three bytes short, so all four magic bytes lie inside the valid data.
        for (int i = from; i + 3 < length; i++) {
            if (buffer[i] == 'S' && buffer[i + 1] == 'D' && buffer[i + 2] == 'R' && buffer[i + 3] == 'M') {
                return i;
            }
        }
        return -1;
    }

    private void keep(int offset) {
        // An offset of 0 leaves nothing to drop. Otherwise the remaining length - offset bytes
        // move to the start.
        if (offset <= 0) {
            return;
        }
        System.arraycopy(buffer, offset, buffer, 0, length - offset);
        length -= offset;
    }

    /**
     * Big-endian 32-bit read. The result can be negative; process masks it for lengths but uses it
     * unchanged for periods.
     */
    private int readInt(int at) {
        return ((buffer[at] & 0xFF) << 24) | ((buffer[at + 1] & 0xFF) << 16)
                | ((buffer[at + 2] & 0xFF) << 8) | (buffer[at + 3] & 0xFF);
    }
}
