/*
 * Reads one HTTP request's header lines and passes them to HttpFileServer.handleRequest, then
 * closes the connection's streams. The header loop ends only on a blank line or end of input, so
 * handleRequest runs at most once per thread.
 */
package com.syvovio.pc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;

final class RequestThread extends Thread {

    private HttpFileServer server;
    private final BufferedReader reader;
    private final OutputStream output;

    RequestThread(HttpFileServer server, BufferedReader reader, OutputStream output) {
        this.server = server;
        this.reader = reader;
        this.output = output;
    }

    @Override
    public final void run() {
        String[] token = new String[10];
        boolean endOfRequest = false;
        server.rangeRequested = false;
        // Slots never filled keep this two-character value, so handleRequest meets no null while
        // scanning for Range.
        for (int i = 0; i < token.length; i++) {
            token[i] = "\r\n";
        }
        request:
        while (PCShare.running) {
            for (int i = 0; i < token.length; i++) {
                try {
                    String str = reader.readLine();
                    System.out.println(str);
                    token[i] = str;
                } catch (IOException e) {
                    System.out.println("processRequest error:" + e.getMessage());
                    token[i] = null;
                }
                // The connection closed or the read failed: the request is incomplete, leave it
                if (token[i] == null)
                    break request;
                // readLine strips line endings, so it is the empty-string test that finds the
                // blank line ending the headers.
                if (token[i].equals("\r\n")
                        || token[i].equals("") || token[i].length() == 0) {
                    endOfRequest = true;
                    break;
                }
                // Header lines past the tenth go into the last slot until the blank line, so a
                // request is handled once
                if (i == token.length - 1)
                    i--;
            }
            try {
                server.handleRequest(token, output);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (endOfRequest)
                break;
        }
        try {
            // Closing a socket's streams also closes the socket.
            output.close();
            reader.close();
        } catch (Exception e) {
        }
    }

}
