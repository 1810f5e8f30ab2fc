/*
 * Builds synthetic MPEG-TS packets with a known PCR, PTS and DTS, and checks how TsContinuo.Fluxo
 * rewrites them. Timestamp jumps must be spliced into one forward-moving clock, packets repeated
 * after a break dropped, continuity counters continued, and input cut at arbitrary points with
 * junk in front realigned. It also checks that TsContinuo gives up after too many unrecognised
 * packets and then leaves packets untouched. The pacote and pcr helpers are shared with
 * GravacaoServiceTest.
 */
package com.privelor.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class TsContinuoTest {

    /**
     * How far PTS and DTS sit above PCR in every generated packet, in 90 kHz ticks.
     */
    static final int PCR_PTS = 3000, PCR_DTS = 1500;

    /** Um pacote com PCR = t, e um PES com PTS = t + 3000 e DTS = t + 1500 (t &lt; 0: só payload). */
    static byte[] pacote(int pid, int cc, long t) {
        byte[] b = new byte[188];
        // Unused bytes are 0xff stuffing.
        Arrays.fill(b, (byte) 0xff);
        b[0] = 0x47;
        // 0x40 sets payload-unit-start; the top PID bits go in the low bits.
        b[1] = (byte) (0x40 | pid >> 8);
        b[2] = (byte) pid;
        // 0x30 marks an adaptation field plus payload, and 0x10 payload only, so a negative t
        // gives a packet with no PCR.
        b[3] = (byte) ((t < 0 ? 0x10 : 0x30) | cc);
        if (t < 0) return b;
        // Adaptation field of 7 bytes, with flag 0x10 for a PCR.
        b[4] = 7;
        b[5] = 0x10;
        // The 33-bit PCR base fills bytes 6–9 and the top bit of byte 10. The reserved bits are
        // set and the 9-bit extension is 0.
        b[6] = (byte) (t >> 25); b[7] = (byte) (t >> 17); b[8] = (byte) (t >> 9); b[9] = (byte) (t >> 1);
        b[10] = (byte) ((t & 1) << 7 | 0x7e); b[11] = 0;
        // PES start code, video stream id, zero length, flags 0xc0 for PTS and DTS, then a 10-byte
        // header holding both.
        byte[] pes = {0, 0, 1, (byte) 0xe0, 0, 0, (byte) 0x80, (byte) 0xc0, 10};
        System.arraycopy(pes, 0, b, 12, pes.length);
        carimbo(b, 21, 0x30, t + PCR_PTS);
        carimbo(b, 26, 0x10, t + PCR_DTS);
        return b;
    }

    /**
     * Splits a 33-bit value into 3 + 15 + 15 bits, each group followed by a marker bit of 1. For
     * example, v = 3000 gives bytes prefix|1, 0, 1, 23 and 113.
     */
    private static void carimbo(byte[] b, int i, int prefixo, long v) {
        b[i] = (byte) (prefixo | (v >> 30 & 7) << 1 | 1);
        b[i + 1] = (byte) (v >> 22);
        b[i + 2] = (byte) ((v >> 15 & 0x7f) << 1 | 1);
        b[i + 3] = (byte) (v >> 7);
        b[i + 4] = (byte) ((v & 0x7f) << 1 | 1);
    }

    /**
     * Reverses the PCR layout of pacote; the 0xffL masks stop sign extension of bytes ≥ 0x80.
     */
    static long pcr(byte[] b, int p) {
        return (b[p + 6] & 0xffL) << 25 | (b[p + 7] & 0xffL) << 17 | (b[p + 8] & 0xffL) << 9
                | (b[p + 9] & 0xffL) << 1 | (b[p + 10] & 0xff) >> 7;
    }

    /**
     * Reverses carimbo by dropping the prefix and marker bits.
     */
    static long pts(byte[] b, int i) {
        return (b[i] >> 1 & 7L) << 30 | (b[i + 1] & 0xffL) << 22 | (b[i + 2] >> 1 & 0x7fL) << 15
                | (b[i + 3] & 0xffL) << 7 | (b[i + 4] >> 1 & 0x7f);
    }

    /** Passa os pacotes pelo fluxo, um a um, e devolve o que sai. */
    private static byte[] tratar(TsContinuo.Fluxo f, byte[]... pacotes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] saida = new byte[400];
        // Each packet is passed on its own, and whatever the flow writes to saida is appended.
        for (byte[] p : pacotes) out.write(saida, 0, f.tratar(p, p.length, saida));
        return out.toByteArray();
    }

    @Test
    public void saltosParaAFrenteEParaTrasAbremUmaEmendaCada() {
        TsContinuo.Fluxo f = new TsContinuo.Fluxo();
        // Steps of 3,000, then a jump 11 s ahead, a normal step, a jump 2 s back, and a normal
        // step.
        long[] t = {900_000, 903_000, 906_000, 906_000 + 11 * 90_000L, 1_899_000, 1_899_000 - 2 * 90_000L, 1_722_000};
        byte[][] entrada = new byte[t.length][];
        for (int i = 0; i < t.length; i++) entrada[i] = pacote(0x100, 0, t[i]);
        byte[] out = tratar(f, entrada);
        assertEquals(t.length * 188, out.length);
        assertEquals(2, f.emendas());
        long[] pcr = new long[t.length];
        for (int i = 0; i < t.length; i++) {
            int p = i * 188;
            pcr[i] = pcr(out, p);
            assertEquals(pcr[i] + PCR_PTS, pts(out, p + 21));
            assertEquals(pcr[i] + PCR_DTS, pts(out, p + 26));
            // All inputs carry counter 0, yet the output counters run 0 to 6.
            assertEquals(i & 0xf, out[p + 3] & 0xf);   // contadores seguidos, vindo todos a 0
        }
        assertEquals(906_000, pcr[2]);
        // After the forward jump the last PTS out was 906,000 + 3,000, so the splice puts the PCR
        // at 909,000 + 3,600 = 912,600.
        assertEquals(906_000 + PCR_PTS + 3600, pcr[3]);   // 3600 depois do último PTS que saiu
        assertEquals(pcr[3] + 3000, pcr[4]);
        // The backward jump splices the same way: the last PTS out is pcr[4] + 3,000, and 3,600 is
        // added to it.
        assertEquals(pcr[4] + PCR_PTS + 3600, pcr[5]);
        assertEquals(pcr[5] + 3000, pcr[6]);
    }

    @Test
    public void depoisDaQuebraSaltaOsRepetidosEOsContadoresSeguem() {
        TsContinuo.Fluxo f = new TsContinuo.Fluxo();
        tratar(f, pacote(0x100, 3, 90_000), pacote(0x100, 9, 93_000), pacote(0x100, 2, 96_000));
        // After the break the feed restarts at 93,000, which is behind the 96,000 already sent.
        f.quebra();
        byte[] out = tratar(f, pacote(0x100, 0, 93_000), pacote(0x100, 1, 96_000), pacote(0x100, 2, 99_000),
                pacote(0x100, 3, 102_000));
        // The 93,000 and 96,000 packets were already sent before the break and are dropped; only
        // 99,000 and 102,000 go out.
        assertEquals(2 * 188, f.repetidos());
        assertEquals(2 * 188, out.length);
        assertEquals(99_000, pcr(out, 0));
        // The counters continue the output sequence instead of taking the incoming 2 and 3.
        assertEquals(6, out[3] & 0xf);
        assertEquals(7, out[188 + 3] & 0xf);
    }

    @Test
    public void realinhaEntradaCortadaComLixoAFrente() {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write(new byte[50], 0, 50);
        for (int i = 0; i < 6; i++) in.writeBytes(pacote(0x100, i, 90_000 + 3000 * i));
        byte[] tudo = in.toByteArray();
        TsContinuo.Fluxo f = new TsContinuo.Fluxo();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] saida = new byte[600];
        // The cuts add up to 1,178 bytes, the 50 junk bytes plus 6 packets, and split packets
        // mid-way and even at a single byte.
        int[] cortes = {30, 71, 1, 250, 187, 300, 339};
        for (int i = 0, pos = 0; i < cortes.length; pos += cortes[i++]) {
            out.write(saida, 0, f.tratar(tudo, pos, cortes[i], saida));
        }
        assertEquals(50, f.lixo());
        // These packets already have continuous counters and PCRs, so once the 50 leading bytes
        // are skipped they come out unchanged.
        assertArrayEquals(Arrays.copyOfRange(tudo, 50, tudo.length), out.toByteArray());
    }

    @Test
    public void desisteDepoisDe500PacotesEstranhos() {
        TsContinuo c = new TsContinuo();
        // All-zero packets lack the 0x47 sync byte; 500 of them are tolerated without giving up.
        for (int i = 0; i < 500; i++) assertFalse(c.rescrever(new byte[188], 0));
        assertFalse(c.desistiu());
        assertFalse(c.rescrever(new byte[188], 0));
        // The 501st makes it give up.
        assertTrue(c.desistiu());
        byte[] bom = pacote(0x100, 5, 90_000);
        byte[] copia = bom.clone();
        // Once it has given up, a valid packet is left byte for byte as it was.
        assertFalse(c.rescrever(bom, 0));
        assertArrayEquals(copia, bom);
    }
}
