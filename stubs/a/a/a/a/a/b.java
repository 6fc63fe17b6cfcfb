/*
 * Stand-in for the FTP client that the registration code names a.a.a.a.a.b, which can't be had:
 * each member it calls hands on to commons-net's FTPClient in one line.
 */
package a.a.a.a.a;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;

public class b extends FTPClient {

	public void a(String host) throws IOException { connect(host); }

	public boolean a(String user, String password) throws IOException { return login(user, password); }

	public int f() { return getReplyCode(); }

	public void b() throws IOException { disconnect(); }

	public boolean b(String dir) throws IOException { return changeWorkingDirectory(dir); }

	public void h() { enterLocalPassiveMode(); }

	public InputStream c(String name) throws IOException { return retrieveFileStream(name); }

	public boolean c() { return isConnected(); }

	public boolean b(int type) throws IOException { return setFileType(type); }

	// 追加：登记文件保存全部注册记录
	public boolean a(String name, InputStream input) throws IOException { return appendFile(name, input); }
}
