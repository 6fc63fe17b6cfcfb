/*
 * Serves files over HTTP on port 7676 while PCShare.running is set. run accepts connections and,
 * while PCShare.phoneMonitor is present, gives each one's reader and output stream to a new
 * RequestThread. The thread collects the header lines and calls handleRequest. handleRequest maps
 * the GET path to a local file, checks it with isShared, reads any Range header, writes the status
 * and headers, then streams the body through sendFile. Per-request state (requestedFile,
 * rangeOffset, rangeRequested) lives in fields of this one server object and is set afresh on each
 * GET.
 */
package com.syvovio.pc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.StringTokenizer;

public final class HttpFileServer implements Runnable {

    /**
     * Together with outputStream, clientSocket and reader, holds the last accepted connection;
     * each accept overwrites them, and only these last ones are closed when run ends.
     */
    private InputStream inputStream;

    private OutputStream outputStream = null;

    private Socket clientSocket = null;

    private Socket incomingSocket = null;

    private BufferedReader reader;

    /**
     * Start byte taken from a Range header, for example 1000 from "Range: bytes=1000-"; it is
     * skipped in the file and subtracted from the length.
     */
    private long rangeOffset = 0;

    /**
     * Package-visible so RequestThread can clear it before reading; handleRequest clears it again
     * for each GET.
     */
    boolean rangeRequested = false;

    private String requestedFile = null;

    /**
     * A single file that counts as shared even outside PCShare.serverPrefix, and the retry target
     * for names that fail to open; it is not assigned in this class.
     */
    public String cfilePath = null;

    @Override
    public final void run() {

        ServerSocket serverSocket = null;
        try {
            // If the port can't be bound, the IOException skips the loop and run goes straight to
            // the closing steps.
            serverSocket = new ServerSocket(7676);
            while (PCShare.running) {
                try {
                    // The two-second accept timeout lets the loop recheck PCShare.running; a
                    // timeout is an IOException and just continues.
                    serverSocket.setSoTimeout(2000);
                    incomingSocket = serverSocket.accept();
                } catch (SocketException e) {
                    continue;
                } catch (IOException e) {
                    continue;
                }
                // Without PCShare.phoneMonitor, a connection is closed with no reply.
                if (PCShare.phoneMonitor != null) {
                    clientSocket = incomingSocket;
                    incomingSocket = null;
                    try {
                        inputStream = clientSocket.getInputStream();
                        outputStream = clientSocket.getOutputStream();
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        // Each request gets its own thread so accept keeps running; that thread
                        // closes these streams when it finishes.
                        RequestThread requestThread = new RequestThread(this, reader, outputStream);
                        requestThread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!incomingSocket.isClosed()) {
                        incomingSocket.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (serverSocket != null)
                serverSocket.close();
            if (clientSocket != null)
                clientSocket.close();
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
            if (reader != null)
                reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a file body was sent; a non-GET request or a 404 returns false.
     */
    boolean handleRequest(String request[], OutputStream outputStream) throws IOException {
        String requestType = "";
        String filename = "";
        int index;
        // Splits at the first space: "GET /d/a%20b.pdf HTTP/1.1" gives "GET" and "/d/a%20b.pdf
        // HTTP/1.1".
        if ((index = request[0].indexOf(" ")) != -1) {
            requestType = request[0].substring(0, index);
            filename = request[0].substring(index + 1);
        }

        if (requestType.equals("GET")) {
            // Cutting at the last space drops the version, leaving "/d/a%20b.pdf", which decodes
            // to "/d/a b.pdf"; the request line must carry a version, or there is no space to cut
            // at.
            int tail = filename.lastIndexOf(" ");
            requestedFile = filename.substring(0, tail);
            requestedFile = URLDecoder.decode(requestedFile, "UTF-8");
            System.out.println("fileName:" + requestedFile);
            System.out.println("cfilePath:" + cfilePath);

            // On a miss, retry once with the name re-encoded, falling back to cfilePath. A file
            // that isn't shared counts as a miss.
            FileInputStream file = null;
            boolean found = true;
            int i = 0;
            while (true) {
                try {
                    if (!isShared(requestedFile))
                        throw new FileNotFoundException(requestedFile);
                    file = new FileInputStream(requestedFile);
                    break;
                } catch (FileNotFoundException e) {
                    if (i > 0) {
                        found = false;
                        break;
                    } else {
                        // Round-trips the name through the platform charset and UTF-8. If it holds
                        // a '?', it switches to cfilePath when that contains the text after the
                        // last '?'.
                        requestedFile = new String((requestedFile.getBytes()), "UTF-8");
                        int end = 0;
                        if ((end = requestedFile.lastIndexOf("?")) != -1) {
                            String str = requestedFile.substring(end + 1);
                            System.out.println("the part of str:" + str);
                            if (cfilePath.contains(str)) {
                                requestedFile = cfilePath;
                                System.out.println("use cfilePath!");
                            }
                        }
                    }
                }
                i++;
            }
            System.out.println("decoded fileName:" + requestedFile);

            int k = 0;
            rangeRequested = false;
            rangeOffset = 0;
            // Range headers are ignored for jpg, jpeg, bmp and png paths, so images always get the
            // whole file with status 200.
            if (!isImageRequest(request[0])) {
                for (int j = 0; j < request.length; j++) {
                    // Only a header starting with "Range" in exactly that case is recognized.
                    if (request[j].length() > 5 && request[j].substring(0, 5).equals("Range")) {
                        rangeRequested = true;
                        k = j;
                        break;
                    }
                }
            }

            if (found) {
                if (rangeRequested) {
                    rangeOffset = 0;
                    // Takes the text between '=' and the first '-'. An unparsable start leaves the
                    // offset at 0.
                    int equalsIndex = request[k].indexOf("=");
                    int dashIndex = request[k].indexOf("-");
                    String requestedRangeofFileString = request[k].substring(equalsIndex + 1, dashIndex);
                    try {
                        rangeOffset = Long.parseLong(requestedRangeofFileString.trim());
                    } catch (NumberFormatException e) {
                    }
                }
            }

            String serverHeader = "Server:httpServer\r\n";
            String content = null;
            String contentLength = "error";
            String contentRange = null;
            String statusLine;
            String type;
            if (found) {
                File fileSource = new File(requestedFile);
                if (!rangeRequested) {
                    statusLine = "HTTP/1.1 200 OK\r\n";
                } else {
                    statusLine = "HTTP/1.1 206 Partial Content\r\n";
                    // For a 5000-byte file and offset 1000 this gives "Content-Range: bytes
                    // 1000-4999/5000".
                    contentRange = "Content-Range: bytes " + rangeOffset + "-" + Long.toString(fileSource.length() - 1)
                            + "/" + Long.toString(fileSource.length()) + "\r\n";
                }
                type = "Content-type:";
                String fileName = requestedFile;
                fileName = fileName.toLowerCase();
                // Suffixes are matched without the dot, and a later match overwrites an earlier
                // one; an unknown suffix leaves the type empty.
                String mimeType = "";
                if (fileName.endsWith("txt"))
                    mimeType = "text/plain";
                if (fileName.endsWith("gif"))
                    mimeType = "image/gif";
                if (fileName.endsWith("jpg"))
                    mimeType = "image/jpg";
                if (fileName.endsWith("jpeg"))
                    mimeType = "image/jpeg";
                if (fileName.endsWith("jpe"))
                    mimeType = "image/jpeg";
                if (fileName.endsWith("zip"))
                    mimeType = "application/zip";
                if (fileName.endsWith("rar"))
                    mimeType = "application/rar";
                if (fileName.endsWith("doc"))
                    mimeType = "application/msword";
                if (fileName.endsWith("ppt"))
                    mimeType = "application/vnd.ms-powerpoint";
                if (fileName.endsWith("xls"))
                    mimeType = "application/vnd.ms-excel";
                if (fileName.endsWith("html"))
                    mimeType = "text/html";
                if (fileName.endsWith("htm"))
                    mimeType = "text/html";
                if (fileName.endsWith("tif"))
                    mimeType = "image/tiff";
                if (fileName.endsWith("tiff"))
                    mimeType = "image/tiff";
                if (fileName.endsWith("pdf"))
                    mimeType = "application/pdf";
                type = type + mimeType + "\r\n";
                String fileLength = null;
                // When PCShare.strSerialNum is "LCD" the length comes from the open stream's
                // available() instead of the file size; either way the offset is subtracted, e.g.
                // 5000 - 1000 = 4000.
                if (PCShare.strSerialNum.equals("LCD")) {
                    fileLength = Long.toString(file.available() - rangeOffset);
                } else {
                    fileLength = Long.toString(fileSource.length() - rangeOffset);
                }
                contentLength = "Content-Length:" + fileLength + "\r\n";
            } else {
                statusLine = "HTTP/1.0 404 Not Found\r\n";
                type = "Content-type:text/html\r\n";
                content = "＜HTML＞＜HEAD＞＜TITLE＞404 Not Found＜/TITLE＞＜/HEAD＞＜BODY＞404 Not FoundfileName.html＜/BODY＞＜/HTML＞";
            }

            if (rangeRequested)
                statusLine = statusLine + contentRange;

            String reply = statusLine + "MIME_version:1.0\r\n" + serverHeader + type + contentLength +
                    "Connection:Keep-Alive\r\n" + "Cache-Control:no-cache\r\n" + "\r\n";
            try {
                outputStream.write(reply.getBytes());
            } catch (IOException e) {
            }
            if (!found) {
                outputStream.write(content.getBytes());
            } else {
                if (rangeRequested) {
                    try {
                        // Moving the stream to the range start makes the body line up with
                        // Content-Range.
                        file.skip(rangeOffset);
                    } catch (IOException e) {
                    }
                }
                try {
                    // Streaming errors are dropped, but the file is closed in every case.
                    sendFile(file, outputStream);
                } catch (Exception e) {
                } finally {
                    file.close();
                }
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Decides by the text after the last '.', lower-cased after URL decoding; with no dot the
     * whole URL is compared. Only GET lines can match.
     */
    private static boolean isImageRequest(String string) {
        boolean isImgRequest = false;
        final StringTokenizer tokenizer = new StringTokenizer(string);
        final String method = tokenizer.nextToken();
        if (method.equals("GET")) {
            String url = tokenizer.nextToken();
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            final String ext = url.substring(url.lastIndexOf(".") + 1, url.length()).toLowerCase();
            if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("bmp") || ext.equals("png")) {
                isImgRequest = true;
            }
        }
        return isImgRequest;
    }

    private void sendFile(FileInputStream fis, OutputStream out)
            throws IOException {
        int j = 0;
        // Each chunk of up to about a megabyte is written and flushed before the next read; the
        // loop stops when read returns -1.
        byte[] buffer = new byte[1024000];
        while ((j = fis.read(buffer)) > 0) {
            out.write(buffer, 0, j);
            out.flush();
        }

    }

    // Only what is shared is served: files in the folder of the file shared last, or the file
    // the phone named
    private boolean isShared(String path) {
        try {
            // Both paths are made canonical, so '..' segments and links are resolved before
            // comparing. An IOException counts as not shared.
            File file = new File(path).getCanonicalFile();
            if (cfilePath != null && file.equals(new File(cfilePath).getCanonicalFile()))
                return true;
            return PCShare.serverPrefix != null
                    && file.toPath().startsWith(new File(PCShare.serverPrefix).getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

}
