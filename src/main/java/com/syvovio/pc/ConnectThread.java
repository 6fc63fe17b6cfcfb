/*
 * Runs a single call of the client's a with the stored address on its own thread. In the finally
 * block it writes true to the owner's authSucceeded only when that call returned without throwing.
 * On an exception it calls b when c reports true, and only prints errors from that.
 */
package com.syvovio.pc;

// 后台线程：连接FTP服务器，并把连接结果写回拥有者

final class ConnectThread extends Thread {
    private final a.a.a.a.a.b ftp;
    private final String address;
    private RegistrationManager owner;

    ConnectThread(RegistrationManager owner,
            final a.a.a.a.a.b ftpClient, final String address) {
    	// 获取拥有者类的对象
        this.owner = owner;
        // 获取ftp的对象
        ftp = ftpClient;
        // 要连接的地址
        this.address = address;
    }

    // 执行多线程的操作
    @Override
    public final void run() {
        boolean connected = false;
        try {
        	// 连接FTP服务器
            ftp.a(address);
            connected = true;
        } catch (Exception ex) {
            connected = false;
            // 连接失败时断开已建立的连接
            if (ftp.c()) {
                try {
                    ftp.b();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
        	// 设置拥有者类的authSucceeded属性
            owner.authSucceeded = connected;
        }
    }
}
