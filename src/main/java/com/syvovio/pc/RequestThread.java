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
        for (int i = 0; i < 10; i++) {
            token[i] = "\r\n";
        }
        while (PCShare.running) {
            for (int i = 0; i < 10; i++) {
                try {
                    String str = reader.readLine();
                    System.out.println(str);
                    if (str != null)
                        token[i] = str;
                } catch (IOException e) {
                    System.out.println("processRequest error:" + e.getMessage());
                    continue;
                }
                if (token[i] == null || token[i].equals("\r\n")
                        || token[i].equals("") || token[i].length() == 0) {
                    endOfRequest = true;
                    break;
                }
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
            output.close();
            reader.close();
        } catch (Exception e) {
        }
    }

}
