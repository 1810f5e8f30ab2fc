package com.privelor.iptv;

import java.util.Arrays;

/**
 * A emenda contínua de trechos <b>MPEG-TS</b> num fluxo só.
 *
 * <p>Os carimbos de tempo (PCR, PTS e DTS) recebem todos <b>o mesmo
 * desvio</b>: quando o tempo da entrada salta para a frente ou para trás
 * além dos limites, abre-se uma emenda e o desvio passa a pôr o carimbo
 * seguinte logo à frente do último que saiu. Os contadores de
 * continuidade de cada PID são renumerados para seguirem sem buracos.</p>
 *
 * <p>Depois de uma reconexão ({@link #reconexao()}), os pacotes que a
 * origem volta a mandar e que já tinham passado são saltados
 * ({@link #repetido(byte[], int)}).</p>
 *
 * <h2>Desistência</h2>
 * Depois de demasiados pacotes que não parecem transport stream rende-se
 * ({@link #desistiu()}): os pacotes passam tal e qual.
 */
public final class TsContinuo {
    /** O tamanho do pacote do transport stream. */
    public static final int PACOTE = 188;

    /** O carimbo é de 33 bits. */
    private static final long MOD33 = 1L << 33;

    /**
     * Timestamps run on a 90 kHz clock, so 90000 ticks make one second; SALTO_FRENTE is then
     * 900000 ticks and SALTO_TRAS -90000.
     */
    private static final long UM_SEGUNDO = 90_000;

    /** O maior avanço entre carimbos seguidos que ainda conta como tempo normal. */
    private static final long SALTO_FRENTE = 10 * UM_SEGUNDO;

    /** O maior recuo entre carimbos seguidos que ainda não conta como emenda. */
    private static final long SALTO_TRAS = -UM_SEGUNDO;

    /** Metade do módulo: a diferença entre carimbos lê-se pelo caminho mais curto. */
    private static final long METADE = MOD33 / 2;

    /** O máximo de bytes que se saltam como repetidos depois de uma reconexão. */
    private static final long TECTO_REPETIDO_BYTES = 32L << 20;

    /** Quanto a origem pode voltar atrás para o trecho ainda contar como repetido. */
    private static final long JANELA_REPETIDO = 60 * UM_SEGUNDO;

    /** Onde o desvio põe o primeiro carimbo depois de uma emenda, à frente do último que saiu. */
    private static final long FOLGA_DEPOIS_DA_EMENDA = 3600L;

    /** Quantos pacotes estranhos suporta antes de desistir. */
    private static final int MAX_ESTRANHOS = 500;

    /** O próximo contador de continuidade de cada PID: {@code -1} é "ainda não saiu nada deste PID". */
    private final int[] cc = new int[8192];

    /** O desvio somado a todos os carimbos. */
    private long desvio = 0;

    /**
     * O último carimbo lido na entrada. O {@code -1} é "ainda não saiu nada"
     * (e não "PTS 0", que é um número válido no início de um ficheiro).
     */
    private long ultimoEntrada = -1;

    /** O carimbo mais adiantado que já saiu. */
    private long ultimoSaida = -1;

    private int emendas = 0;

    private int estranhos = 0;

    private boolean desistiu = false;

    public TsContinuo() {
        Arrays.fill(cc, -1);
    }

    public int emendas() {
        return emendas;
    }

    public boolean desistiu() {
        return desistiu;
    }

    public long desvio() {
        return desvio;
    }

    /** O último carimbo visto antes da reconexão: até onde a origem repete. */
    private long refRepetido = -1L;

    private boolean aSaltarRepetido = false;

    private boolean decidiuRepetido = false;

    private long bytesSaltados = 0L;

    private long bytesRepetidosTotal = 0L;

    public long bytesRepetidos() { return bytesRepetidosTotal; }

    /**
     * A origem reconectou: o que ela voltar a mandar até passar o último
     * carimbo já visto é saltado.
     */
    public void reconexao() {
        // With no input timestamp yet there is no point to compare against, so nothing is skipped
        // after this reconnection.
        if (ultimoEntrada < 0) return;   // ainda não veio nada neste fluxo
        refRepetido = ultimoEntrada;
        aSaltarRepetido = true;
        decidiuRepetido = false;
        bytesSaltados = 0L;
    }

    /**
     * Se o pacote é repetido e deve ser saltado. O primeiro carimbo depois
     * da reconexão decide se a origem voltou atrás; os seguintes dizem
     * quando ela passou o ponto da reconexão.
     */
    public boolean repetido(byte[] b, int inicio) {
        if (!aSaltarRepetido) return false;
        // The ceiling counts every packet examined, skipped or not: 32 MiB is 33554432 bytes,
        // about 178481 packets, after which skipping stops even if the source still repeats.
        if ((bytesSaltados += PACOTE) > TECTO_REPETIDO_BYTES) {
            aSaltarRepetido = false;   // passou do tecto: deixa de saltar
            return false;
        }
        long visto = primeiroCarimbo(b, inicio);
        if (visto < 0) return true;          // sem carimbo: segue a decisão em curso
        long atras = diferenca33(visto, refRepetido);
        if (!decidiuRepetido) {
            decidiuRepetido = true;
            // avanço, ou recuo além da janela: não é repetição
            if (atras > 0 || atras < -JANELA_REPETIDO) {
                // Example: a first timestamp 5400001 ticks (just over 60 s) behind refRepetido
                // ends skipping at once; 5400000 behind still counts as a repeat.
                aSaltarRepetido = false;
                return false;
            }
        }
        // a origem já passou o ponto da reconexão: continuar a saltar seria perder conteúdo novo
        if (atras > 0) {
            // A timestamp equal to refRepetido gives atras 0 and is still skipped; only one
            // strictly ahead ends the skipping.
            aSaltarRepetido = false;
            return false;
        }
        bytesRepetidosTotal += PACOTE;
        return true;
    }

    /**
     * O carimbo do pacote que começa em {@code p}: a base do PCR do
     * adaptation field, ou o PTS do PES que começa no pacote; -1 se não
     * há nenhum.
     */
    private long primeiroCarimbo(byte[] b, int p) {
        try {
            if ((b[p] & 0xff) != 0x47) return -1;
            // Bit 5 of byte 3 flags an adaptation field, bit 4 a payload; the low nibble is the
            // continuity counter.
            int controlo = b[p + 3] >> 4;
            boolean temAdaptacao = (controlo & 0x2) != 0;
            boolean temPayload = (controlo & 0x1) != 0;
            boolean pusi = (b[p + 1] & 0x40) != 0;
            int pid = ((b[p + 1] & 0x1f) << 8) | (b[p + 2] & 0xff);
            int q = p + 4;
            if (temAdaptacao) {
                int n = b[q] & 0xff;
                if (n > 183) return -1;                 // um adaptation field que não cabe no pacote
                // Flag 0x10 in byte 5 marks a PCR; n >= 7 ensures the flags byte plus six PCR
                // bytes lie inside the field.
                if (n > 0 && (b[p + 5] & 0x10) != 0 && n >= 7) {
                    // base do PCR, 33 bits
                    return ((long) (b[p + 6] & 0xff) << 25)
                         | ((long) (b[p + 7] & 0xff) << 17)
                         | ((long) (b[p + 8] & 0xff) << 9)
                         | ((long) (b[p + 9] & 0xff) << 1)
                         | ((long) (b[p + 10] & 0xff) >> 7);
                }
                // Skips the length byte and the n bytes of adaptation field to reach the payload.
                q += n + 1;
            }
            // Only a packet that starts a PES can hold its header, and PID 0 carries the PAT.
            if (!temPayload || !pusi || pid == 0 || q + 14 > p + PACOTE) return -1;
            if (b[q] != 0 || b[q+1] != 0 || b[q+2] != 1) return -1;   // não começa um PES
            int sid = b[q + 3] & 0xff;
            boolean audioOuVideo = (sid >= 0xC0 && sid <= 0xEF) || sid == 0xBD   // áudio/vídeo MPEG ou private_stream_1
                    || sid == 0xFD;                                               // extended_stream_id
            if (!audioOuVideo) return -1;               // os outros streams ficam como estão
            if ((b[q + 6] & 0xc0) != 0x80) return -1;   // sem cabeçalho PES de MPEG-2
            int ptsDts = b[q + 7] >> 6 & 3;
            if (ptsDts < 2) return -1;                  // sem PTS
            return ((long) (b[q + 9] >> 1 & 0x07) << 30)
                 | ((long) (b[q + 10] & 0xff) << 22)
                 | ((long) (b[q + 11] >> 1 & 0x7f) << 15)
                 | ((long) (b[q + 12] & 0xff) << 7)
                 | ((long) (b[q + 13] >> 1 & 0x7f));
        } catch (Throwable t) {
            return -1;   // leitura fora do buffer
        }
    }

    /**
     * Recomeça a emenda com um desvio novo, esquecendo os últimos carimbos
     * e os contadores de continuidade.
     */
    public void recomecar(long novoDesvio) {
        // The offset is reduced to 33 bits; e.g. -1 becomes 2^33 - 1, which acts as one tick back.
        this.desvio = novoDesvio & (MOD33 - 1);
        this.ultimoEntrada = -1;
        this.ultimoSaida = -1;
        // With counters cleared, each PID keeps whatever counter its next packet brings.
        Arrays.fill(cc, -1);
    }

    /**
     * Reescreve um pacote no sítio. Devolve {@code false} se já desistiu ou
     * se o pacote não parece transport stream; nesse caso fica como veio.
     */
    public boolean rescrever(byte[] b, int p) {
        if (desistiu) return false;
        // The strange count is never reset, so the 501st strange packet in the whole life of this
        // object makes it give up.
        if ((b[p] & 0xff) != 0x47) { estranho(); return false; }

        int pid = ((b[p + 1] & 0x1f) << 8) | (b[p + 2] & 0xff);
        int controlo = b[p + 3] >> 4;
        boolean temAdaptacao = (controlo & 0x2) != 0;
        boolean temPayload = (controlo & 0x1) != 0;
        boolean pusi = (b[p + 1] & 0x40) != 0;

        int q = p + 4;
        if (temAdaptacao) {
            int n = b[q] & 0xff;
            if (n > 183) { estranho(); return false; }   // um adaptation field que não cabe no pacote
            if (n > 0 && (b[p + 5] & 0x10) != 0 && n >= 7) {
                long pcr = ((long) (b[p + 6] & 0xff) << 25)
                        | ((long) (b[p + 7] & 0xff) << 17)
                        | ((long) (b[p + 8] & 0xff) << 9)
                        | ((long) (b[p + 9] & 0xff) << 1)
                        | ((long) (b[p + 10] & 0xff) >> 7);
                // The PCR goes through the same ajustar as PTS and DTS, so all clocks get the same
                // offset and stay in step.
                long novoPcr = ajustar(pcr);
                // só a base de 33 bits: a extensão fica como estava
                b[p + 6] = (byte) (novoPcr >> 25);
                b[p + 7] = (byte) (novoPcr >> 17);
                b[p + 8] = (byte) (novoPcr >> 9);
                b[p + 9] = (byte) (novoPcr >> 1);
                // Bit 7 of byte 10 is the lowest base bit; the low 7 bits of this byte and all of
                // the next hold reserved bits and the extension, which are kept.
                b[p + 10] = (byte) (((novoPcr & 1) << 7) | (b[p + 10] & 0x7f));
            }
            q += n + 1;
        }

        if (temPayload && pusi && pid != 0) {
            if (q + 9 <= p + PACOTE
                    && (b[q] & 0xff) == 0 && (b[q+1] & 0xff) == 0 && (b[q+2] & 0xff) == 1) {
                int sid = b[q + 3] & 0xff;
                boolean audioOuVideo = (sid >= 0xC0 && sid <= 0xEF) || sid == 0xBD   // áudio/vídeo MPEG ou private_stream_1
                        || sid == 0xFD;                                               // extended_stream_id
                if (audioOuVideo && (b[q + 6] & 0xc0) == 0x80) {   // cabeçalho PES de MPEG-2
                    int ptsDts = b[q + 7] >> 6 & 3;
                    // fimHeader comes from the PES header length at q + 8; a header that claims to
                    // run past the packet is left untouched.
                    int fimHeader = q + 9 + (b[q + 8] & 0xff);
                    if (ptsDts >= 2 && q + 14 <= p + PACOTE && fimHeader <= p + PACOTE) {
                        rescreverCarimbo(b, q + 9);
                        // ptsDts 3 means PTS followed by DTS, the DTS starting five bytes later at
                        // q + 14.
                        if (ptsDts == 3 && q + 19 <= p + PACOTE) {
                            rescreverCarimbo(b, q + 14);
                        }
                    }
                }
            }
        }

        // o contador de continuidade segue sem buracos por PID; só os pacotes com payload contam
        if (temPayload) {
            // Packets without payload keep their counter as they came; MPEG-TS does not advance it
            // for them.
            int esperado = cc[pid];
            if (esperado < 0) {
                esperado = b[p + 3] & 0xf;   // primeira aparição deste PID: fica o contador que traz
            }
            b[p + 3] = (byte) ((b[p + 3] & 0xf0) | (esperado & 0xf));
            // The counter wraps from 15 to 0.
            cc[pid] = (esperado + 1) & 0xf;
        }
        return true;
    }

    private void rescreverCarimbo(byte[] b, int t) {
        long pts = ((long) (b[t] >> 1 & 0x07) << 30)
                | ((long) (b[t + 1] & 0xff) << 22)
                | ((long) (b[t + 2] >> 1 & 0x7f) << 15)
                | ((long) (b[t + 3] & 0xff) << 7)
                | ((long) (b[t + 4] >> 1 & 0x7f));
        long novo = ajustar(pts);
        // The top nibble of the first byte is kept, and the marker bits in bytes 0, 2 and 4 are
        // forced to 1.
        b[t] = (byte) ((b[t] & 0xf0) | (((novo >> 30) & 0x07) << 1) | 0x01);
        b[t + 1] = (byte) (novo >> 22);
        b[t + 2] = (byte) (((novo >> 15) & 0x7f) << 1 | 0x01);
        b[t + 3] = (byte) (novo >> 7);
        b[t + 4] = (byte) ((novo & 0x7f) << 1 | 0x01);
    }

    /**
     * Soma o desvio ao carimbo. Um salto fora dos limites em relação ao
     * carimbo anterior abre uma emenda: o desvio passa a pôr este carimbo
     * logo à frente do último que saiu.
     */
    private long ajustar(long carimbo) {
        if (ultimoEntrada >= 0) {
            // PCR, PTS and DTS of every PID share one ultimoEntrada, so the limits apply to
            // whichever timestamp came just before, from any stream.
            long salto = diferenca33(carimbo, ultimoEntrada);
            if (salto < SALTO_TRAS || salto > SALTO_FRENTE) {
                // Example: last output 900000 and a new input of 100 after a jump give desvio
                // 900000 + 3600 - 100 = 903500, so this timestamp leaves as 903600, 3600 ticks (40
                // ms) after the last one.
                desvio = (ultimoSaida + FOLGA_DEPOIS_DA_EMENDA - carimbo) & (MOD33 - 1);
                emendas++;
            }
        }
        ultimoEntrada = carimbo;
        // Masking keeps the result inside 33 bits when the sum wraps past 2^33.
        long saida = (carimbo + desvio) & (MOD33 - 1);
        // o último que saiu só avança: um carimbo mais atrasado não o faz recuar
        if (ultimoSaida < 0 || diferenca33(saida, ultimoSaida) > 0) {
            ultimoSaida = saida;
        }
        return saida;
    }

    private void estranho() {
        if (++estranhos > MAX_ESTRANHOS) desistiu = true;
    }

    /**
     * A diferença entre dois carimbos pelo caminho mais curto no círculo
     * de 33 bits: positiva se {@code depois} está à frente de {@code antes}.
     */
    private static long diferenca33(long depois, long antes) {
        // Example: depois 5 and antes 2^33 - 5 give +10 across the wrap; depois 0 and antes 100
        // give d = 2^33 - 100, which is at least METADE, so the result is -100.
        long d = (depois - antes) & (MOD33 - 1);
        return d >= METADE ? d - MOD33 : d;
    }

    /**
     * Uma emenda para um fluxo que chega <b>em fatias</b>.
     *
     * <p>Um pacote pode cair a meio de uma fatia, por isso o fluxo alinha-se
     * primeiro aos pacotes de 188 bytes ("arrumação") e guarda a cauda
     * incompleta entre chamadas.</p>
     *
     * <p>Não é thread-safe.</p>
     */
    public static final class Fluxo {
        private final TsContinuo continuo = new TsContinuo();

        private final byte[] cauda = new byte[PACOTE];
        private int nCauda = 0;
        private boolean emSincronia = false;
        private long lixo = 0;

        /** Os bytes postos fora por não estarem alinhados a pacotes. */
        public long lixo() {
            return lixo;
        }
        public int emendas() { return continuo.emendas(); }
        /** Como em {@link TsContinuo#reconexao()}, mais o alinhamento. */
        public void quebra() { lixo += nCauda; nCauda = 0; emSincronia = false; continuo.reconexao(); }
        public long repetidos() { return continuo.bytesRepetidos(); }

        /**
         * Trata {@code n} bytes do início de {@code entrada}.
         *
         * @return o número de bytes escritos no início de {@code saida}
         */
        public int tratar(byte[] entrada, int n, byte[] saida) {
            return tratar(entrada, 0, n, saida);
        }

        /**
         * Trata {@code n} bytes de {@code entrada} a partir de {@code inicio}.
         * A {@code saida} tem de caber a cauda guardada mais os {@code n} bytes.
         *
         * @return o número de bytes escritos no início de {@code saida}
         */
        public int tratar(byte[] entrada, int inicio, int n, byte[] saida) {
            int total = nCauda + n;
            // The saved tail goes first so a packet split across two calls is rebuilt whole; this
            // is why saida must fit nCauda + n bytes.
            System.arraycopy(cauda, 0, saida, 0, nCauda);
            System.arraycopy(entrada, inicio, saida, nCauda, n);

            int arranque = 0;
            // Even while in sync, a buffer whose first byte is not 0x47 forces a new search.
            if (!emSincronia || (saida[0] & 0xff) != 0x47) {
                // arrumação: um 0x47 com outro 0x47 um pacote à frente, ou sem dados para o confirmar
                arranque = -1;
                // A 0x47 in the last 188 bytes is accepted unconfirmed, since the following packet
                // has not arrived yet.
                for (int i = 0; i < total; i++) {
                    if ((saida[i] & 0xff) == 0x47
                            && (i + PACOTE >= total || (saida[i + PACOTE] & 0xff) == 0x47)) {
                        arranque = i;
                        break;
                    }
                }
                if (arranque < 0) {
                    // nenhum: guarda-se o fim para a próxima chamada, o resto vai fora
                    lixo += Math.max(0, total - (PACOTE - 1));
                    // At most 187 bytes are kept, one short of a packet; e.g. total 500 with no
                    // start found adds 313 to lixo and keeps the last 187.
                    nCauda = Math.min(total, PACOTE - 1);
                    System.arraycopy(saida, total - nCauda, cauda, 0, nCauda);
                    return 0;
                }
                lixo += arranque;
                emSincronia = true;
            }
            int escrita = 0;
            int i = arranque;
            while (i + PACOTE <= total) {
                // The repeat check runs before rescrever, so skipped packets never reach ajustar
                // and refRepetido stays comparable with raw input timestamps.
                if (continuo.repetido(saida, i)) { i += PACOTE; continue; }
                // The result is ignored: a packet that fails the checks is still written out as it
                // came.
                continuo.rescrever(saida, i);
                // escrita never passes i, so packets only move toward the start and no unread
                // packet is overwritten.
                if (i != escrita) System.arraycopy(saida, i, saida, escrita, PACOTE);
                escrita += PACOTE;
                i += PACOTE;
            }

            // o pacote incompleto no fim fica na cauda
            nCauda = total - i;
            // Fewer than 188 bytes remain here; they are put in front of the next call's input.
            System.arraycopy(saida, i, cauda, 0, nCauda);
            return escrita;
        }
    }
}
