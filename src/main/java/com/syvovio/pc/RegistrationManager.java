/*
 * Checks a registration code for this machine against text files on a server reached through
 * a.a.a.a.a.b client objects, and records it there. showRegisterDialog reads the adapter addresses
 * from ipconfig output and asks the user for a code. It passes both to submitRegistration, which
 * runs line lookups through queryFtpLine and, when the code is listed and not yet taken, writes
 * one address=code line per address through uploadRecord. Host, credentials and directory are read
 * from fields at each call. cipher is dereferenced directly, so it must be set before registering.
 */
package com.syvovio.pc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

public final class RegistrationManager {

	/**
	 * Set to true only by showRegisterDialog after submitRegistration returns 0, and it stops that
	 * dialog from running again.
	 */
	public boolean registered = false;					// 维护注册状态
	/**
	 * Raised by queryFtpLine in mode 4 for every equal line and never reset here, so counts add up
	 * across calls.
	 */
	public int matchCount = 0;							// 记录匹配的情况
	public int attemptCount = 0;
	public boolean initialized = false;					// 是否已经初始化了
	/**
	 * Null means not read yet or the last read failed; showRegisterDialog reads it only then.
	 */
	public String physicalAddress = null;				// 物理地址
	public String secondaryPhysicalAddress = null;		// 备选物理地址	
	public StringCipher cipher = null;					// 加密类
	String ftpHost = null;								// FTP参数
	String ftpUser = null;
	String ftpPassword = null;
	String ftpRemoteDir = null;
	
	/**
	 * Written from ConnectThread's run on another thread, and true only when its connection call
	 * did not throw.
	 */
	boolean authSucceeded = false;						// 是否连接成功的标志
	boolean verifying = false;							// 是否在验证中
	
	public RegistrationManager() {
		// 启动后台线程
		ConnectThread2 ct = new ConnectThread2(this);
		ct.start();
	}
	
	/**
	 * Keeps the text after the first colon of each matching line: the first match goes to
	 * physicalAddress, the second to secondaryPhysicalAddress, and then reading stops. For
	 * example, a line ending in Physical Address. . . : 00-1A-2B-3C-4D-5E gives 00-1A-2B-3C-4D-5E.
	 * If physicalAddress is already set, the first match is stored as the secondary one.
	 */
	public final void readPhysicalAddresses() throws IOException {
		String str;
	    int pos;
		Process p = Runtime.getRuntime().exec("ipconfig /all");
		BufferedReader br = new BufferedReader(
                			new InputStreamReader(p.getInputStream()));
		
		// 查找Physical Address所在的行的内容
		while ((str = br.readLine()) != null) {
			if (str.toLowerCase().indexOf("physical address") != -1 || str.indexOf("物理地址") != -1) {
                pos = str.indexOf(":");
                if (pos == -1) {
                    continue;
                }
                
                // 保存物理地址
                if (this.physicalAddress != null) {
                    this.secondaryPhysicalAddress = str.substring(pos + 1, str.length()).trim();
                    break;
                }
                this.physicalAddress = str.substring(pos + 1, str.length()).trim(); 
            }
		}
		br.close();
	}
    /**
     * Opens a new client per call, logs in, changes to ftpRemoteDir and reads fileName line by
     * line, with attribute choosing the test. Mode 1 compares the part before the first =, mode 2
     * the part after it, mode 3 the whole line, and mode 4 counts equal lines. Modes 1 to 3 return
     * true on the first hit; for the line a=b, a matches in mode 1 and b in mode 2. In modes 1 and
     * 2 the first line without = ends the scan. Mode 4 and any exception return false.
     */
    private boolean queryFtpLine (String hdAddr, String fileName, int attribute) {
        a.a.a.a.a.b ftp = new a.a.a.a.a.b();
        boolean b = false;
        try {
            ftp.a(this.ftpHost); // 连接FTP服务器
            ftp.a(this.ftpUser, this.ftpPassword);
            if (!PhoneSearcher.isSuccess(ftp.f())) {
                ftp.b();
                return false;
            }
            ftp.b(this.ftpRemoteDir); // 切换目录
            ftp.h();

            // Each GBK byte of the name becomes one ISO-8859-1 char, so a Chinese name is passed
            // on as its raw GBK bytes.
            InputStream input = ftp.c(new String(fileName.getBytes("GBK"), "iso-8859-1"));
            InputStreamReader isr = new InputStreamReader(input);
            BufferedReader br = new BufferedReader(isr);

            String lineStr = null;
            while ((lineStr = br.readLine()) != null) {
            	if (attribute == 1){
					int pos = lineStr.indexOf("=");
					if (pos != -1) {
						String name = lineStr.substring(0, pos);
						// 判断当前地址信息行是否匹配
						if (name.equals(hdAddr)) {
							b = true; break;
						}
					} else {
						break;		// 行中没有"="则停止查找
					}
            	} else if (attribute == 2){
            		int pos = lineStr.indexOf("=");
					if (pos != -1) {
						String name = lineStr.substring(pos + 1);
						// 判断当前地址信息行是否匹配
						if (name.equals(hdAddr)) {
							b = true; break;
						}
					} else {
						break;		// 行中没有"="则停止查找
					}
            	} else if(attribute == 3) {
            		if (lineStr.equals(hdAddr)) {
							b = true; break;
					}  			
            	}else if (attribute == 4) {
            		if (lineStr.equals(hdAddr)) {
                		matchCount++;
                	}
            	}
            }
            input.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // Runs on every path and waits 400 ms after b, before the next lookup opens its own
            // client.
            if (ftp.c()) {
                try {
                    ftp.b();
                    Thread.sleep(400);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return b;
    }
    /**
     * 提交注册码
     *
     * @return 0 成功，1 注册码不在列表中，2 注册码已被登记，9 出错
     */
    public final int submitRegistration(String address1, String address2, String code) {
        // The code must first appear as a whole line in one file (mode 3), or the result is 1.
        // Next it is looked up as the value part of the lines in a second file (mode 2); a hit
        // gives 2. Otherwise address1=code and address2=code, each ending in CRLF, are uploaded in
        // two separate calls, and 0 needs both to return true. A null address is appended as the
        // text null.
        int result = 9;		
        if (this.queryFtpLine(code, this.cipher.decrypt("1&$*07&1m7;7"), 3) == true) {
	        try {
		        String hda = address1;					// 硬盘地址
		        String hdb = address2;					// 备用硬盘地址
		        StringBuffer sb = null;
		        String signal = code;					// 注册码
		        boolean succ1 = false;
		        boolean succ2 = false;
		        boolean flag = false;					/*	true 表示注册码已被登记	*/
		        flag = this.queryFtpLine(signal, this.cipher.decrypt(".\" /*07m7;7"), 2);
		        if (flag == false) {
		            sb = new StringBuffer();
		            sb.append(hda).append("=").append(signal).append("\r\n");
		            succ1 = uploadRecord(sb, this.ftpHost, this.ftpUser, this.ftpPassword, this.ftpRemoteDir, this.cipher.decrypt(".\" /*07m7;7"));
		            sb = new StringBuffer();
		            sb.append(hdb).append("=").append(signal).append("\r\n");
		            succ2 = uploadRecord (sb, this.ftpHost, this.ftpUser, this.ftpPassword, this.ftpRemoteDir, this.cipher.decrypt(".\" /*07m7;7"));
		            if (succ1 == true && succ2 == true) {
		                result = 0;
		            } else {
		                result = 9;
		            }
		        } else {
		            result = 2;
		        }
	        } catch (Exception e){
	        	result = 9;
	        }
        } else {
        	result = 1;
        }
        return result;
    }
    
    //上传注册码
    static boolean uploadRecord(StringBuffer sb, String ftpHost, 
    		String ftpUser, String ftpPassword, String ftpRemoteDir, String fileName) {
        a.a.a.a.a.b ftp = new a.a.a.a.a.b();
        boolean b = true;
        try {
            InputStream input = new ByteArrayInputStream(sb.toString().getBytes());
            ftp.a(ftpHost); // 连接FTP服务器
            ftp.a(ftpUser, ftpPassword);
            if (!PhoneSearcher.isSuccess(ftp.f())) {
                ftp.b();
                return false;
            }
            ftp.b(ftpRemoteDir); // 切换目录

            ftp.h();
            ftp.b(2); // 设置文件类型

            // 上传文件
            String temp = new String(fileName.getBytes("GBK"), "iso-8859-1");
            ftp.a(temp, input);
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            b = false;
        } finally {
            if (ftp.c()) {
                try {
                    ftp.b();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return b;
    }
    
    /**
     * The checks run in order: not initialized, then already registered, each ending with a
     * dialog. If reading the addresses throws IOException, both are cleared and the code is
     * submitted with null addresses. A cancelled or empty input is reported as result 1 without
     * contacting the server.
     */
    public final void showRegisterDialog() {
    	if (!this.initialized) {
	    	JOptionPane.showMessageDialog(null, "程序启动中，"
	                + "请稍后注册！", "错误", JOptionPane.ERROR_MESSAGE);
	       	return;
       	}
    	if (this.registered) {
	       	JOptionPane.showMessageDialog(null, "本机已经注册！", "提示",
	                                      JOptionPane.INFORMATION_MESSAGE);
	       	return;
	    }
        if (this.physicalAddress == null) {
        	try {
				readPhysicalAddresses();
			} catch (IOException e1) {
				this.physicalAddress = null;
				this.secondaryPhysicalAddress = null;
			}
        }
        // 弹出对话框输入注册码
        String regCode = null;
        int reValue = 9;			// 注册码提交的返回值
        regCode = JOptionPane.showInputDialog("请输入注册码！");
        if (regCode == null) {
        	reValue = 1;
        } else if (regCode.equals("")) {
        	reValue = 1;
        } else {
        	// 提交注册码
            reValue = submitRegistration(this.physicalAddress, this.secondaryPhysicalAddress, regCode);
        }
        // 输出结果
        if (reValue == 0) {
            JOptionPane.showMessageDialog(null,
            					this.cipher.decrypt("\u602e\u55df\uff4f\u6cab\u51cf\u6253\u52dc\uff42"), this.cipher.decrypt("\u6253\u52dc"),
                                JOptionPane.INFORMATION_MESSAGE);          
            registered = true;
        } else if (reValue == 1) {
        	JOptionPane.showMessageDialog(null,
            					this.cipher.decrypt("\u6cab\u51cf\u7842\u4e4e\u6b20\u782d\uff4f\u8bb4\u8017\u7cb8\u0012\u0012yrttutw{zwz\u7d61\u5395\uff42"), this.cipher.decrypt("\u955a\u8bac"),
                                JOptionPane.ERROR_MESSAGE);
            this.registered = false;
        } else if (reValue == 2) {
        	JOptionPane.showMessageDialog(null,
        			this.cipher.decrypt("\u8ba6\u6cab\u51cf\u7842\u5db1\u7e8c\u6cab\u51cf\u8f84\uff4f\u8bb4\u918e\u65f3\u8fd0\u5126\uff42"), this.cipher.decrypt("\u955a\u8bac"),
                    JOptionPane.ERROR_MESSAGE);
            this.registered = false;
        } else if (reValue == 9) {
        	JOptionPane.showMessageDialog(null,
        			this.cipher.decrypt("\u674e\u52e2\u562b\u6769\u548e\u5ed7\uff4f\u8bb4\u6883\u67a6\u7f12\u7e9f\uff42"), this.cipher.decrypt("\u955a\u8bac"),
	                JOptionPane.ERROR_MESSAGE);
            this.registered = false;
        }	
    }

    // 在后台线程中连接FTP服务器，返回当前的连接标志
    static boolean connectAsync(RegistrationManager manager, a.a.a.a.a.b ftp, String address) {
        new ConnectThread(manager, ftp, address).start();
        return manager.authSucceeded;
    }

    // 查询地址是否已登记
    static boolean isAddressRegistered(RegistrationManager manager, String address) {
        return manager.queryFtpLine(address, manager.cipher.decrypt(".\" /*07m7;7"), 1);
    }

    // 统计与注册码相同的行数，结果累加到matchCount
    static boolean countCodeMatches(RegistrationManager manager, String code, String fileName, int attribute) {
        return manager.queryFtpLine(code, fileName, 4);
    }
}
