/*
 * Runnable that performs one HTTP GET or POST through a gateway proxy and hands the outcome back
 * to the owning SyncClient. run rewrites the target into a proxy URL plus an X-Online-Host header,
 * makes up to two attempts, and buffers the body of a 200 response in memory. A buffered body, or
 * an empty array for any other status, goes to SyncClient.sendPayload together with the status
 * code. A failed request yields no payload and, for one kind/type/code combination only, an index
 * notification on the owner's listener.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpFetcher implements Runnable {

    private final SyncClient owner;

    private final byte initialKind;
    private final byte initialType;
    private final int initialCodeA;
    private final int initialCodeB;
    private final int initialCodeC;
    private final String initialUrl;
    private final byte initialMethod;
    private final String initialBody;
    private final StringPair[] initialHeaders;
    private final StringPair[] initialCallbackHeaders;

    private byte kind;
    private byte type;
    private int codeA;
    private int codeB;
    private int codeC;
    private String url;
    private byte method;
    private String body;
    private StringPair[] headers;
    private StringPair[] callbackHeaders;

    /**
     * Each argument is stored twice: in a final initial* field and in the matching mutable field,
     * and run reads only the mutable copies.
     */
    HttpFetcher(SyncClient owner,
            byte kind, byte type, int codeA, int codeB, int codeC,
            String url, byte method, String body, StringPair[] headers, StringPair[] callbackHeaders) {
        this.owner = owner;

        this.initialKind = kind;
        this.initialType = type;
        this.initialCodeA = codeA;
        this.initialCodeB = codeB;
        this.initialCodeC = codeC;
        this.initialUrl = url;
        this.initialMethod = method;
        this.initialBody = body;
        this.initialHeaders = headers;
        this.initialCallbackHeaders = callbackHeaders;

        this.kind = initialKind;
        this.type = initialType;
        this.codeA = initialCodeA;
        this.codeB = initialCodeB;
        this.codeC = initialCodeC;
        this.url = initialUrl;
        this.method = initialMethod;
        this.body = initialBody;
        this.headers = initialHeaders;
        this.callbackHeaders = initialCallbackHeaders;
    }

    public final void run() {
        HttpConnection con = null;
        InputStream is = null;
        OutputStream os = null;
        ByteArrayOutputStream baos;
        byte[] dataRes = null;
        StringBuffer stringBuffer = new StringBuffer();
        // Records the category of the latest failure so the error branch after the loop can choose
        // the value sent to the listener.
        int ERR_TYPE = 0;

        // Requests go through this proxy; the real host is sent in X-Online-Host. The cfg key
        // "proxy" (host:port) replaces the coded address.
        String baseUrl = SyncClient.getOwner(owner).configValue("proxy");
        // Falls back to the built-in gateway when no proxy is configured.
        if (baseUrl == null) {
            baseUrl = "10.0.0.172:80";
        }
        String page;
        int slash;

        if (url.startsWith("http://")) {
            stringBuffer.append("http://");
            stringBuffer.append(baseUrl);
            slash = url.indexOf("/", "http://".length());
            if (slash == -1) {
                slash = url.length();
            }
            page = url.substring("http://".length(), slash);
        } else {
            stringBuffer.append("http://");
            stringBuffer.append(baseUrl);
            slash = url.indexOf("/");
            if (slash == -1) {
                slash = url.length();
            }
            page = url.substring(0, slash);
        }

        // With no slash, slash equals the length, so no path is appended and the request goes to
        // the proxy root.
        if (slash != url.length()) {
            stringBuffer.append("/").append(url.substring(slash + 1, url.length()));
        }

        int code = 0;

        // At most two attempts; the loop ends after any attempt whose result fails one of the
        // checks at its end.
        for (int attempt = 0; attempt < 2; ++attempt) {
            // 0 = none, 1 = security, 2 = connection not found, 3 = I/O, 4 = other
            ERR_TYPE = 0;
            dataRes = null;
            try {
                if (method == 0) {
                    con = (HttpConnection) Connector.open(stringBuffer.toString(), Connector.READ_WRITE, true);
                    con.setRequestMethod(HttpConnection.GET);
                    con.setRequestProperty("X-Online-Host", page);
                    if (headers != null && headers.length > 0) {
                        for (int i = 0; i < headers.length; ++i) {
                            if (headers[i] != null) {
                                headers[i].value.startsWith("getproperty");
                                con.setRequestProperty(headers[i].name, headers[i].value);
                            }
                        }
                    }
                } else {
                    con = (HttpConnection) Connector.open(stringBuffer.toString(), Connector.READ_WRITE, true);
                    con.setRequestMethod(HttpConnection.POST);
                    con.setRequestProperty("X-Online-Host", page);
                    if (headers != null && headers.length > 0) {
                        for (int i = 0; i < headers.length; ++i) {
                            if (headers[i] != null) {
                                con.setRequestProperty(headers[i].name, headers[i].value);
                            }
                        }
                    }
                    // The output stream is opened only for a non-empty body; a POST with a null or
                    // empty body sends headers only.
                    if (body != null && body.length() > 0) {
                        os = con.openOutputStream();
                        os.write(body.getBytes());
                        os.flush();
                    }
                }
                // Asking for the response code is what sends the request and waits for the reply.
                code = con.getResponseCode();
                if (code == HttpConnection.HTTP_OK) {
                    baos = new ByteArrayOutputStream();
                    is = con.openInputStream();
                    if (is != null) {
                        int b;
                        // Reads one byte at a time until end of stream, so the whole body is held
                        // in memory before it is passed on.
                        while ((b = is.read()) != -1) {
                            baos.write(b);
                        }
                        dataRes = baos.toByteArray();
                        baos.close();
                    }
                } else {
                    // A non-200 status yields an empty array rather than null, so it counts as a
                    // response: it ends the loop and is still passed on with its status code.
                    dataRes = new byte[0];
                }

            } catch (SecurityException se) {
                se.printStackTrace();
                ERR_TYPE = 1;
                dataRes = null;
            } catch (ConnectionNotFoundException io) {
                // ConnectionNotFoundException is caught before IOException, its superclass, so
                // that it gets its own code 2.
                io.printStackTrace();
                ERR_TYPE = 2;
                dataRes = null;
            } catch (IOException io) {
                io.printStackTrace();
                ERR_TYPE = 3;
                dataRes = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                ERR_TYPE = 4;
                dataRes = null;
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (con != null) {
                        con.close();
                    }
                    // The short pause after closing runs on every attempt, including just before a
                    // retry.
                    Thread.sleep(10);
                } catch (IOException | InterruptedException e) {
                }
            }

            // Try again only when the response contains a "<go href=" page
            if (dataRes == null) {
                break;
            }
            if (dataRes.length <= 0) {
                break;
            }
            if (new String(dataRes).indexOf("<go href=") == -1) {
                break;
            }
        }

        // The error notification fires only for kind 0, type 3 and codes 1, 1, 1; any other failed
        // request ends without notifying anyone.
        if (dataRes == null) {
            if (kind != 0) {
                return;
            }

            if (type != 3) {
                return;
            }

            if (codeA != 1) {
                return;
            }

            if (codeB != 1) {
                return;
            }

            if (codeC != 1) {
                return;
            }

            // Security and connection-not-found failures report 2, while I/O and other failures
            // report 1.
            if (ERR_TYPE == 1 || ERR_TYPE == 2) {
                SyncClient.getOwner(owner).listener.onIndex((byte) 2);
            } else {
                SyncClient.getOwner(owner).listener.onIndex((byte) 1);
            }

            return;
        }

        // dataRes is a 200 body or an empty array for another status, and the passed code tells
        // the receiver which one it is.
        if (dataRes != null) {
            SyncClient.sendPayload(owner, kind, type, codeA, codeB, codeC, code, dataRes, callbackHeaders);
        }
    }
}
