package com.privelor.iptv;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

// Mini servidor HTTP na LAN para o telemóvel enviar um ficheiro M3U à TV.
// O telefone abre o link com o código (mesmo Wi-Fi), escolhe o ficheiro numa
// página leve e faz um POST com o conteúdo; a TV guarda-o na pasta de cache.
//
// Protocolo mínimo (HTTP/1.1, Connection: close), tudo sob /<código>:
//   GET  /         -> página HTML com o seletor de ficheiro
//   GET  /logo.png -> logótipo Vuzo (asset local)
//   POST /         -> corpo cru com o ficheiro (nome no cabeçalho X-Vuzo-Nome)
//   GET  /recebido -> conteúdo do ficheiro recebido (404 se ainda não há)
//
// A sessão expira sozinha ao fim de VIDA_MS.
public class ServidorM3U {

    // Limite do corpo do POST.
    private static final long LIMITE_BYTES = 80L * 1024L * 1024L; // 80 MB
    private static final long VIDA_MS = 15L * 60L * 1000L;        // 15 min
    private static final int PORTA_PREFERIDA = 8099;

    /** Chamado quando o ficheiro chega inteiro (já guardado em disco). */
    public interface Ouvinte { void aoReceber(String nomeFicheiro, long bytes); }

    private final File pastaCache;
    private final Ouvinte ouvinte;

    // textos da UI (podem ser substituídos pelo JSON passado a arrancar).
    private String tTitulo = "Send an M3U file to your TV";
    private String tSub    = "Choose the playlist file on this phone.";
    private String tBotao  = "Choose file";
    private String tEnviar = "Send";
    private String tOk     = "Sent. You can go back to the TV.";
    private String tErro   = "Could not send the file. Try again.";
    private String tGrande = "This file is too big.";

    // versão da app para o rodapé da página web; vazia = rodapé omitido.
    private String versaoDaApp = "";

    // estado da sessão
    private volatile boolean vivo = false;
    private volatile long arranqueMs = 0;
    private String ip = "", token = "";
    private int porta = 0;
    private ServerSocket socket;
    private Thread fio;
    private File recebido;   // ficheiro já guardado
    private String nomeRecebido = "";

    // alfabeto legível (sem 0/o/1/i/l) — fácil de ditar/ler.
    private static final String ALFABETO = "abcdefghjkmnpqrstuvwxyz23456789";

    public ServidorM3U(File pastaCache, Ouvinte ouvinte) {
        this.pastaCache = pastaCache;
        this.ouvinte = ouvinte;
    }

    // assets: de onde se lê o logótipo Vuzo para a página. Se falhar, a página
    // usa o letreiro SVG inline.
    private AssetManager assets;
    public ServidorM3U(File pastaCache, AssetManager assets, Ouvinte ouvinte) {
        this(pastaCache, ouvinte);
        this.assets = assets;
    }
    public ServidorM3U(File pastaCache, AssetManager assets, String versaoDaApp, Ouvinte ouvinte) {
        this(pastaCache, ouvinte);
        this.assets = assets;
        this.versaoDaApp = versaoDaApp == null ? "" : versaoDaApp;
    }

    // arranca o servidor e devolve o estado (url, código, ip, porta).
    // textosJson traz os textos da UI já traduzidos.
    public synchronized String arrancar(String textosJson) {
        try {
            lerTextos(textosJson);
            if (vivo) return estadoJson();
            ip = descobrirIp();
            if (ip == null || ip.isEmpty()) {
                return "{\"erro\":\"sem-rede\"}";
            }
            socket = abrirSocket();
            if (socket == null) {
                return "{\"erro\":\"sem-porta\"}";
            }
            porta = socket.getLocalPort();
            token = gerarToken();
            recebido = null;
            nomeRecebido = "";
            vivo = true;
            arranqueMs = System.currentTimeMillis();

            fio = new Thread(new Runnable() {
                public void run() { aceitar(); }
            }, "vuzo-m3u");
            fio.setDaemon(true);
            fio.start();

            return estadoJson();
        } catch (Throwable t) {
            Log.w(TAG, "arrancar falhou", t);
            pararSilencioso();
            return "{\"erro\":\"falhou\"}";
        }
    }

    // pára o servidor e apaga o ficheiro recebido (higiene).
    public synchronized void parar() { pararSilencioso(); }

    private void pararSilencioso() {
        vivo = false;
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null;
        fio = null;
        try {
            if (recebido != null && recebido.exists()) recebido.delete();
        } catch (Exception ignored) {}
        recebido = null;
        nomeRecebido = "";
    }

    public boolean estaVivo() { return vivo; }

    private String estadoJson() {
        // a página web fica em /<código>; o seletor de ficheiro é client-side
        // (botão + <input type=file> num único documento).
        String url = "http://" + ip + ":" + porta + "/" + token;
        StringBuilder b = new StringBuilder();
        b.append("{\"url\":\"").append(url).append("\",");
        b.append("\"ip\":\"").append(ip).append("\",");
        b.append("\"porta\":").append(porta).append(",");
        b.append("\"codigo\":\"").append(token).append("\"}");
        return b.toString();
    }

    // ── loop de aceitação (uma ligação por vez; tudo curto) ──
    private void aceitar() {
        while (vivo) {
            Socket c = null;
            try {
                synchronized (this) {
                    if (System.currentTimeMillis() - arranqueMs > VIDA_MS) {
                        // expirou: fecha e deixa o serviço morrer.
                        pararSilencioso();
                        return;
                    }
                }
                // o accept não espera para lá do fim da sessão.
                socket.setSoTimeout((int) Math.max(1, arranqueMs + VIDA_MS - System.currentTimeMillis()));
                c = socket.accept();
                c.setSoTimeout(60000);
                atender(c);
            } catch (Exception e) {
                if (vivo) Log.w(TAG, "atender", e);
            } finally {
                try { if (c != null) c.close(); } catch (Exception ignored) {}
            }
        }
    }

    // trata uma ligação HTTP/1.1 simples.
    private void atender(Socket c) throws IOException {
        InputStream in = c.getInputStream();
        OutputStream out = new BufferedOutputStream(c.getOutputStream());

        // lê os cabeçalhos até CRLFCRLF (sem entrar no corpo binário).
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, prev = 0;
        while ((b = in.read()) != -1) {
            head.write(b);
            prev = ((prev << 8) | b);
            if (prev == 0x0D0A0D0A) break;
            if (head.size() > 16 * 1024) break; // cabeçalhos absurdos -> corta
        }
        String heads = head.toString("UTF-8");
        if (heads.isEmpty()) return;

        String[] linhas = heads.split("\r\n");
        String[] prim = linhas[0].split(" ");
        if (prim.length < 2) { responder(out, 400, "text/plain", bytes("mau pedido"), false); return; }
        String metodo = prim[0];
        String caminho = prim[1];

        long clen = -1;
        String nomeHeader = "";
        for (int i = 1; i < linhas.length; i++) {
            String ln = linhas[i];
            int s = ln.indexOf(':');
            if (s <= 0) continue;
            String k = ln.substring(0, s).trim().toLowerCase(Locale.US);
            String v = ln.substring(s + 1).trim();
            if (k.equals("content-length")) {
                try { clen = Long.parseLong(v); } catch (Exception ignored) {}
            } else if (k.equals("x-vuzo-nome")) {
                nomeHeader = v; // nome original do ficheiro (URL-encoded)
            }
        }

        // exige o token no caminho: só o telefone com o código entra.
        if (!caminho.startsWith("/" + token)) {
            responder(out, 404, "text/plain", bytes(""), false);
            return;
        }
        String resto = caminho.substring(("/" + token).length());
        int q = resto.indexOf('?');
        if (q >= 0) resto = resto.substring(0, q);

        if (metodo.equals("GET") && (resto.isEmpty() || resto.equals("/"))) {
            responder(out, 200, "text/html; charset=utf-8", bytes(paginaHtml()), false);
        } else if (metodo.equals("GET") && resto.equals("/logo.png")) {
            byte[] png = logoBytes();
            responder(out, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png, false);
        } else if (metodo.equals("GET") && resto.equals("/recebido")) {
            byte[] conteudo = lerRecebido();
            responder(out, conteudo == null ? 404 : 200, "text/plain; charset=utf-8", conteudo == null ? new byte[0] : conteudo, true);
        } else if (metodo.equals("POST") && (resto.isEmpty() || resto.equals("/"))) {
            receber(in, out, nomeHeader, clen);
        } else {
            responder(out, 404, "text/plain", bytes(""), false);
        }
    }

    // recebe o corpo cru do POST -> grava em disco -> confirma.
    // O telefone envia o ficheiro inteiro como corpo (o nome original vai no
    // cabeçalho X-Vuzo-Nome); não há multipart aqui.
    private void receber(InputStream in, OutputStream out, String nomeHeader, long len) throws IOException {
        if (len <= 0 || len > LIMITE_BYTES) {
            responder(out, 413, "text/plain", bytes("grande"), true);
            return;
        }
        File tmp = new File(pastaCache, "m3u-a-receber.tmp");
        FileOutputStream fos = null;
        long escrito = 0;
        try {
            fos = new FileOutputStream(tmp);
            byte[] buf = new byte[64 * 1024];
            long restante = len;
            while (restante > 0) {
                int lidos = in.read(buf, 0, (int) Math.min(buf.length, restante));
                if (lidos < 0) break;
                fos.write(buf, 0, lidos);
                escrito += lidos;
                restante -= lidos;
            }
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
        }
        if (escrito != len) {
            try { tmp.delete(); } catch (Exception ignored) {}
            responder(out, 400, "text/plain", bytes("incompleto"), true);
            return;
        }

        File fim = new File(pastaCache, "m3u-recebido.tmp");
        if (!tmp.renameTo(fim)) throw new IOException("não deu para guardar " + fim);
        recebido = fim;
        nomeRecebido = limparNome(nomeHeader);
        // responde ao telefone antes de avisar o ouvinte.
        responder(out, 200, "text/plain", bytes("ok"), true);
        if (ouvinte != null) {
            try { ouvinte.aoReceber(nomeRecebido, escrito); } catch (Exception ignored) {}
        }
    }

    private byte[] lerRecebido() {
        FileInputStream fis = null;
        try {
            if (recebido == null || !recebido.exists()) return null;
            fis = new FileInputStream(recebido);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int lidos;
            while ((lidos = fis.read(buf)) > 0) os.write(buf, 0, lidos);
            return os.toByteArray();
        } catch (Exception e) {
            Log.w(TAG, "lerRecebido", e);
            return null;
        } finally {
            try { if (fis != null) fis.close(); } catch (Exception ignored) {}
        }
    }

    // ── respostas ──
    private void responder(OutputStream out, int codigo, String tipo, byte[] corpo, boolean cors) throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(codigo).append(" ").append(codigo == 200 ? "OK" : "ERR").append("\r\n");
        h.append("Content-Type: ").append(tipo).append("\r\n");
        h.append("Content-Length: ").append(corpo.length).append("\r\n");
        h.append("Cache-Control: no-store\r\n");
        h.append("Connection: close\r\n");
        if (cors) h.append("Access-Control-Allow-Origin: *\r\n");
        h.append("\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        out.write(corpo);
        out.flush();
    }

    // ── página (fundo escuro, botões Vuzo) ──
    private String paginaHtml() {
        String titulo = escapar(tTitulo);
        String sub = escapar(tSub);
        String btn = escapar(tBotao);

        StringBuilder s = new StringBuilder();
        s.append("<!doctype html><html><head><meta charset=\"utf-8\">");
        s.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">");
        s.append("<title>Vuzo</title><style>");
        s.append("*{box-sizing:border-box}");
        s.append("body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;");
        s.append("background:radial-gradient(120% 80% at 50% 0%,#161a2e 0%,#0a0d15 62%);color:#f6f8fc;");
        s.append("font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif;padding:24px}");
        s.append(".c{width:100%;max-width:420px;text-align:center}");
        // logótipo Vuzo. Asset local; se não carregar, o onerror esconde a
        // imagem e mostra o letreiro SVG inline.
        s.append(".logo{display:block;width:172px;max-width:56%;height:auto;margin:0 auto 18px}");
        s.append("h1{font-size:1.15rem;font-weight:800;margin:0 0 8px;color:#f6f8fc}");
        s.append("p{color:#97a0b4;font-size:.95rem;line-height:1.5;margin:0 0 22px}");
        // o gatilho é uma <label> estilizada como botão Vuzo, ligada ao input.
        s.append("label,button{display:block;width:100%;border:0;border-radius:14px;padding:16px;");
        s.append("font-size:1rem;font-weight:800;cursor:pointer;margin-bottom:12px}");
        s.append("label{background:linear-gradient(135deg,#7b4bff,#5a2fd8);color:#fff;");
        s.append("box-shadow:0 6px 18px rgba(123,75,255,.32)}");
        s.append("label:active{transform:translateY(1px)}");
        s.append("button{background:linear-gradient(135deg,#ffd23f,#ff8a2b 55%,#a05bff);color:#17111f;");
        s.append("box-shadow:0 6px 18px rgba(255,138,43,.26)}");
        s.append("button[disabled]{opacity:.4;box-shadow:none}");
        s.append("#n{font-size:.9rem;color:#8fd6ff;margin-bottom:14px;word-break:break-all}");
        s.append("#m{font-size:.95rem;font-weight:600;min-height:24px;color:#97a0b4}");
        s.append("input{display:none}"); // o seletor real fica escondido; a label abre-o
        // rodapé da versão da app: discreto, cinzento escuro, no fundo da página.
        s.append(".ver{margin-top:22px;font-size:.72rem;color:#5b6478;letter-spacing:.04em}");
        // estado de sucesso: a página fica só com a confirmação.
        s.append(".fim{display:none}");
        s.append("body.feito .passo{display:none}");
        s.append("body.feito .fim{display:block;animation:sobe .32s ease-out}");
        s.append("@keyframes sobe{from{opacity:0;transform:translateY(10px) scale(.97)}to{opacity:1;transform:none}}");
        s.append(".visto{width:84px;height:84px;border-radius:50%;margin:0 auto 18px;display:flex;align-items:center;");
        s.append("justify-content:center;font-size:2.4rem;color:#17111f;");
        s.append("background:linear-gradient(135deg,#ffd23f,#ff8a2b 55%,#a05bff);box-shadow:0 10px 30px rgba(160,91,255,.35)}");
        s.append(".fim h2{font-size:1.15rem;margin:0 0 8px;font-weight:800;color:#f6f8fc}");
        s.append(".fim p{color:#b9c2d6;margin:0}");
        s.append("</style></head><body><div class=\"c\">");
        // logótipo: tenta o asset local; se falhar, mostra o letreiro SVG inline.
        s.append("<img class=\"logo\" src=\"/").append(token).append("/logo.png\" alt=\"Vuzo\" onerror=\"this.style.display='none';document.getElementById('logoSvg').style.display='block';\">");
        s.append("<span id=\"logoSvg\" style=\"display:none\">").append(logoSvg()).append("</span>");
        // estado inicial: a escolha de ficheiro (some depois do envio).
        s.append("<div class=\"passo\">");
        s.append("<h1>").append(titulo).append("</h1>");
        s.append("<p>").append(sub).append("</p>");
        s.append("<label for=\"f\">").append(btn).append("</label>");
        s.append("<input id=\"f\" type=\"file\" accept=\".m3u,.m3u8,text/plain\">");
        s.append("<div id=\"n\"></div><div id=\"bw\"></div><div id=\"m\"></div>");
        s.append("</div>");
        // estado de sucesso: só a confirmação (sem mais botões).
        s.append("<div class=\"fim\"><div class=\"visto\">&#10003;</div><h2>").append(escapar(tOk)).append("</h2></div>");
        // rodapé com a versão da app (omitido se vazia).
        if (!versaoDaApp.isEmpty()) {
            s.append("<div class=\"ver\">").append("Vuzo ").append(escapar(versaoDaApp)).append("</div>");
        }
        s.append("</div>");
        s.append("<script>");
        s.append("var f=document.getElementById('f'),bw=document.getElementById('bw'),n=document.getElementById('n'),m=document.getElementById('m'),a=null,b=null;");
        // enviar: faz o POST do ficheiro escolhido.
        s.append("function enviar(){if(!a||!b)return;b.disabled=true;m.style.color='#97a0b4';m.textContent='\u2026';");
        s.append("fetch(location.pathname,{method:'POST',headers:{'X-Vuzo-Nome':encodeURIComponent(a.name)},body:a})");
        s.append(".then(function(r){if(r.status===413){m.style.color='#ff8a99';m.textContent=").append(jsTexto(tGrande)).append(";b.disabled=false;return;}if(!r.ok)throw 0;");
        // ok: some com a escolha e fica só a confirmação grande de sucesso.
        s.append("document.body.className='feito';})");
        s.append(".catch(function(){m.style.color='#ff8a99';m.textContent=").append(jsTexto(tErro)).append(";b.disabled=false;});}");
        // ao escolher: mostra nome/tamanho e cria o botão Enviar.
        s.append("f.onchange=function(){a=f.files[0];if(!a)return;n.textContent=a.name+' \u00b7 '+(a.size>1048576?(a.size/1048576).toFixed(1)+' MB':Math.round(a.size/1024)+' KB');");
        s.append("if(!b){b=document.createElement('button');b.id='b';b.textContent=").append(jsTexto(tEnviar)).append(";b.onclick=enviar;bw.appendChild(b);}");
        s.append("b.disabled=false;m.textContent='';};");
        s.append("</script></body></html>");
        return s.toString();
    }

    // letreiro Vuzo em SVG inline (tudo local).
    private String logoSvg() {
        StringBuilder s = new StringBuilder();
        s.append("<svg class=\"logo\" viewBox=\"0 0 260 74\" role=\"img\" aria-label=\"Vuzo\">");
        s.append("<defs><linearGradient id=\"vg\" x1=\"0\" y1=\"0\" x2=\"1\" y2=\"1\">");
        s.append("<stop offset=\"0%\" stop-color=\"#ffd23f\"/><stop offset=\"48%\" stop-color=\"#ff8a2b\"/>");
        s.append("<stop offset=\"100%\" stop-color=\"#a05bff\"/></linearGradient></defs>");
        s.append("<text x=\"130\" y=\"52\" text-anchor=\"middle\" fill=\"url(#vg)\" font-family=\"system-ui,-apple-system,Segoe UI,Roboto,sans-serif\" font-size=\"52\" font-weight=\"800\" letter-spacing=\"6\">VUZO</text>");
        s.append("<rect x=\"92\" y=\"62\" width=\"76\" height=\"4\" rx=\"2\" fill=\"url(#vg)\" opacity=\"0.75\"/>");
        s.append("</svg>");
        return s.toString();
    }

    // lê o asset do logótipo (bytes PNG) para a página servir em /logo.png.
    // Fecha o stream SEMPRE (incluindo em erro); null se falhar.
    private byte[] logoBytes() {
        if (assets == null) return null;
        InputStream in = null;
        try {
            in = assets.open("www/logo_wordmark.png");
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[8 * 1024];
            int lidos;
            while ((lidos = in.read(buf)) > 0) os.write(buf, 0, lidos);
            return os.toByteArray();
        } catch (Exception e) {
            Log.w(TAG, "logoBytes", e);
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }

    // ── rede e utilitários ──
    private String descobrirIp() {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces == null) return null;
            String melhor = null;
            for (NetworkInterface ni : Collections.list(ifaces)) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    String h = a.getHostAddress();
                    if (h == null) continue;
                    if (a.isSiteLocalAddress()) return h;   // 192.168/10/172.16
                    if (melhor == null) melhor = h;
                }
            }
            return melhor;
        } catch (Exception e) {
            Log.w(TAG, "descobrirIp", e);
            return null;
        }
    }

    private ServerSocket abrirSocket() {
        try { return new ServerSocket(PORTA_PREFERIDA); }
        catch (Exception e) {
            try { return new ServerSocket(0); }
            catch (Exception e2) { Log.w(TAG, "sem porta livre", e2); return null; }
        }
    }

    private String gerarToken() {
        SecureRandom r = new SecureRandom();
        StringBuilder s = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            s.append(ALFABETO.charAt(r.nextInt(ALFABETO.length())));
        }
        return s.toString();
    }

    private String limparNome(String nome) {
        if (nome == null) nome = "";
        try { nome = URLDecoder.decode(nome, "UTF-8"); } catch (Exception ignored) {}
        // corta qualquer caminho (defesa contra ../) e mantém um nome seguro.
        String limpo = nome.replace("\\", "/");
        int slash = limpo.lastIndexOf('/');
        if (slash >= 0) limpo = limpo.substring(slash + 1);
        limpo = limpo.replaceAll("[\\r\\n\\t\"']", "");
        if (limpo.length() > 120) limpo = limpo.substring(0, 120);
        return limpo.isEmpty() ? "playlist.m3u" : limpo;
    }

    // extrai alguns textos do JSON com a UI (sem trazer uma biblioteca JSON).
    private void lerTextos(String json) {
        if (json == null || json.isEmpty()) return;
        tTitulo = campo(json, "titulo", tTitulo);
        tSub = campo(json, "sub", tSub);
        tBotao = campo(json, "botao", tBotao);
        tEnviar = campo(json, "enviar", tEnviar);
        tOk = campo(json, "ok", tOk);
        tErro = campo(json, "erro", tErro);
        tGrande = campo(json, "grande", tGrande);
    }

    // procura "chave":"valor" no JSON; após uma barra invertida copia o
    // carácter seguinte tal como está.
    private String campo(String json, String chave, String padrao) {
        try {
            String marca = "\"" + chave + "\":\"";
            int i = json.indexOf(marca);
            if (i < 0) return padrao;
            int j = i + marca.length();
            StringBuilder v = new StringBuilder();
            while (j < json.length()) {
                char c = json.charAt(j);
                if (c == '\\' && j + 1 < json.length()) {
                    v.append(json.charAt(j + 1));
                    j += 2;
                    continue;
                }
                if (c == '"') break;
                v.append(c);
                j++;
            }
            String r = v.toString().trim();
            return r.isEmpty() ? padrao : r;
        } catch (Exception e) { return padrao; }
    }

    private String escapar(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String jsTexto(String s) {
        if (s == null) s = "";
        String esc = s.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c").replace("\r", "").replace("\n", " ");
        return "'" + esc + "'";
    }

    private byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static final String TAG = "ServidorM3U";
}
