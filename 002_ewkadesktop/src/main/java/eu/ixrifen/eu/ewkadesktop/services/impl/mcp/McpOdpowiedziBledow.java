/*
 * Wraps each MCP request and response so that an error body from the servlet never reaches the
 * client as written. If the status is already 400 or more when the servlet first asks for a writer
 * or output stream, the body goes into memory. Meanwhile, the request bytes the servlet reads are
 * copied, up to a limit. After the chain returns, the captured status, error text and request copy
 * are passed to McpBladHttp, and its envelope is written as UTF-8 JSON with an exact
 * Content-Length. Responses below 400 pass through untouched. The status must therefore be set
 * before the body is requested.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.mcp;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

final class McpOdpowiedziBledow implements Filter {
    /**
     * Upper bound on how many request bytes KopiaTresci keeps.
     */
    private final int maxTresci;

    /**
     * Buffering starts at the first writer or stream request made while the status is an error.
     * Once tresc exists, every later writer, stream, flush and length call keeps to the buffer,
     * even if the status changes afterwards.
     */
    static final class BuforBledu extends HttpServletResponseWrapper {
        private ByteArrayOutputStream tresc;
        private PrintWriter pisarz;
        private ServletOutputStream strumien;

        BuforBledu(HttpServletResponse response) {
            super(response);
        }

        /**
         * False when the servlet set an error status but wrote no body, so the filter then leaves
         * the response as it is.
         */
        boolean zbuforowany() {
            return this.tresc != null;
        }

        /**
         * Only valid when zbuforowany is true, otherwise tresc is null and this throws. The writer
         * is flushed first because the OutputStreamWriter holds characters until flushed, and
         * without that the text would be cut short.
         */
        String tresc() {
            if (this.pisarz != null) {
                this.pisarz.flush();
            }
            return this.tresc.toString(StandardCharsets.UTF_8);
        }

        private boolean blad() {
            return getStatus() >= 400;
        }

        @Override // jakarta.servlet.ServletResponseWrapper, jakarta.servlet.ServletResponse
        public PrintWriter getWriter() throws IOException {
            if (blad() || this.tresc != null) {
                if (this.pisarz == null) {
                    // Auto-flush is off; tresc() does the flush. Writer and stream share one
                    // buffer, so mixed writes end up in the same bytes.
                    this.pisarz = new PrintWriter(new OutputStreamWriter(bufor(), StandardCharsets.UTF_8), false);
                }
                return this.pisarz;
            }
            return super.getWriter();
        }

        @Override // jakarta.servlet.ServletResponseWrapper, jakarta.servlet.ServletResponse
        public ServletOutputStream getOutputStream() throws IOException {
            if (blad() || this.tresc != null) {
                if (this.strumien == null) {
                    final ByteArrayOutputStream cel = bufor();
                    // Writes into memory cannot block, so isReady is always true and asynchronous
                    // writing is refused.
                    this.strumien = new ServletOutputStream() {
                        @Override // java.io.OutputStream
                        public void write(int b) {
                            cel.write(b);
                        }

                        @Override // jakarta.servlet.ServletOutputStream
                        public boolean isReady() {
                            return true;
                        }

                        @Override // jakarta.servlet.ServletOutputStream
                        public void setWriteListener(WriteListener listener) {
                            throw new UnsupportedOperationException();
                        }
                    };
                }
                return this.strumien;
            }
            return super.getOutputStream();
        }

        /**
         * Flushing would commit the status and headers before the filter can replace the body, so
         * it is skipped while buffering.
         */
        @Override // jakarta.servlet.ServletResponseWrapper, jakarta.servlet.ServletResponse
        public void flushBuffer() throws IOException {
            if (this.tresc == null) {
                super.flushBuffer();
            }
        }

        /**
         * The final body is the envelope, whose length differs, so the servlet's length is dropped
         * for any error status or buffered body; the filter sets its own.
         */
        @Override // jakarta.servlet.ServletResponseWrapper, jakarta.servlet.ServletResponse
        public void setContentLength(int len) {
            if (this.tresc == null && !blad()) {
                super.setContentLength(len);
            }
        }

        @Override // jakarta.servlet.ServletResponseWrapper, jakarta.servlet.ServletResponse
        public void setContentLengthLong(long len) {
            if (this.tresc == null && !blad()) {
                super.setContentLengthLong(len);
            }
        }

        private ByteArrayOutputStream bufor() {
            if (this.tresc == null) {
                this.tresc = new ByteArrayOutputStream();
            }
            return this.tresc;
        }
    }

    /**
     * Copies each byte the servlet actually reads into kopia until limit bytes are kept; further
     * reads still succeed but are not copied. Bytes the servlet never reads are not in the copy.
     */
    static final class KopiaTresci extends HttpServletRequestWrapper {
        private final ByteArrayOutputStream kopia;
        private final int limit;
        private ServletInputStream strumien;

        KopiaTresci(HttpServletRequest request, int limit) {
            super(request);
            this.kopia = new ByteArrayOutputStream();
            this.limit = limit;
        }

        byte[] kopia() {
            return this.kopia.toByteArray();
        }

        @Override // jakarta.servlet.ServletRequestWrapper, jakarta.servlet.ServletRequest
        public ServletInputStream getInputStream() throws IOException {
            // One copying stream per request, so repeated calls neither double-wrap the source nor
            // copy bytes twice.
            if (this.strumien == null) {
                this.strumien = new Kopiujacy(super.getInputStream());
            }
            return this.strumien;
        }

        @Override // jakarta.servlet.ServletRequestWrapper, jakarta.servlet.ServletRequest
        public BufferedReader getReader() throws IOException {
            String kodowanie = getCharacterEncoding();
            // Built over the copying stream so text reads are copied too; UTF-8 is used when the
            // request names no encoding.
            return new BufferedReader(new InputStreamReader(getInputStream(), kodowanie == null ? StandardCharsets.UTF_8.name() : kodowanie));
        }

        /**
         * Example: limit 10, 8 bytes kept, a read of 5 bytes gives miejsce 2, so 2 are kept; every
         * later read finds miejsce 0 and keeps nothing.
         */
        private void zapisz(byte[] bajty, int od, int ile) {
            int miejsce = this.limit - this.kopia.size();
            if (miejsce > 0) {
                this.kopia.write(bajty, od, Math.min(ile, miejsce));
            }
        }

        private final class Kopiujacy extends ServletInputStream {
            private final ServletInputStream zrodlo;

            Kopiujacy(ServletInputStream zrodlo) {
                this.zrodlo = zrodlo;
            }

            @Override // java.io.InputStream
            public int read() throws IOException {
                int bajt = this.zrodlo.read();
                // -1 marks end of stream and is not copied.
                if (bajt >= 0) {
                    KopiaTresci.this.zapisz(new byte[]{(byte) bajt}, 0, 1);
                }
                return bajt;
            }

            @Override // java.io.InputStream
            public int read(byte[] bufor, int od, int ile) throws IOException {
                int przeczytane = this.zrodlo.read(bufor, od, ile);
                // Only a positive count is copied; -1 (end) and 0 add nothing.
                if (przeczytane > 0) {
                    KopiaTresci.this.zapisz(bufor, od, przeczytane);
                }
                return przeczytane;
            }

            @Override // jakarta.servlet.ServletInputStream
            public boolean isFinished() {
                // Readiness and listeners go to the real stream so non-blocking readers see its
                // true state.
                return this.zrodlo.isFinished();
            }

            @Override // jakarta.servlet.ServletInputStream
            public boolean isReady() {
                return this.zrodlo.isReady();
            }

            @Override // jakarta.servlet.ServletInputStream
            public void setReadListener(ReadListener listener) {
                this.zrodlo.setReadListener(listener);
            }
        }
    }

    McpOdpowiedziBledow(int maxTresci) {
        this.maxTresci = maxTresci;
    }

    @Override // jakarta.servlet.Filter
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Non-HTTP traffic is passed on unwrapped.
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest http = (HttpServletRequest) request;
        HttpServletResponse odpowiedz = (HttpServletResponse) response;
        // Fresh wrappers per call keep the filter itself free of per-request state.
        KopiaTresci zadanie = new KopiaTresci(http, this.maxTresci);
        BuforBledu bufor = new BuforBledu(odpowiedz);
        chain.doFilter(zadanie, bufor);
        if (bufor.zbuforowany()) {
            // The status stays as the servlet set it, since the wrapper passes setStatus through;
            // only the body is replaced.
            McpBladHttp.Blad blad = McpBladHttp.zSdk(bufor.getStatus(), bufor.tresc(), zadanie.kopia());
            byte[] koperta = McpBladHttp.koperta(blad).getBytes(StandardCharsets.UTF_8);
            // Written to the unwrapped response, so the envelope bypasses the buffer and its
            // length override.
            odpowiedz.setContentType("application/json");
            odpowiedz.setCharacterEncoding(StandardCharsets.UTF_8.name());
            odpowiedz.setContentLength(koperta.length);
            odpowiedz.getOutputStream().write(koperta);
            odpowiedz.flushBuffer();
        }
    }
}
