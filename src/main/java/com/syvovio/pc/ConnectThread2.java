/*
 * Runs on its own thread and fills the owner RegistrationManager's fields. It sets the cipher,
 * then reads the FTP settings from ftp.properties on the classpath and the machine's physical
 * addresses. From those it sets registered, true if either address is found registered.
 * initialized is written last, after every other field this run sets.
 */
package com.syvovio.pc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

// 后台线程：读取FTP参数和物理地址，查询本机是否已注册，然后标记拥有者已初始化

final class ConnectThread2 extends Thread {
    private RegistrationManager owner;

    ConnectThread2(RegistrationManager owner) {
        // 获取拥有者类的对象
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.cipher = new StringCipher();
        // FTP参数来自类路径上的 ftp.properties
        Properties settings = new Properties();
        try {
            InputStream in = ConnectThread2.class.getResourceAsStream("/ftp.properties");
            settings.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A key missing from ftp.properties leaves its field null.
        owner.ftpHost = settings.getProperty("ftpHost");
        owner.ftpUser = settings.getProperty("ftpUser");
        owner.ftpPassword = settings.getProperty("ftpPassword");
        owner.ftpRemoteDir = settings.getProperty("ftpRemoteDir");
        try {
            owner.readPhysicalAddresses();
        } catch (IOException e) {
            // If reading fails, both addresses are cleared, so both lookups below are made with
            // null.
            owner.physicalAddress = null;
            owner.secondaryPhysicalAddress = null;
        }
        // 任一物理地址已登记即为已注册
        owner.registered = RegistrationManager.isAddressRegistered(owner, owner.physicalAddress)
                || RegistrationManager.isAddressRegistered(owner, owner.secondaryPhysicalAddress);
        owner.initialized = true;
    }
}
