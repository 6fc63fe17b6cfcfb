/*
 * Finds TVs and phones on the local network over UDP. search sends the text "auto" to port 7766,
 * either as a subnet broadcast or to one address. It then listens on port 7766 for replies and
 * turns each one into a DeviceEntry labelled name[ip]. waitForPhone listens on port 6677 until a
 * datagram reading exactly "phone" arrives and answers the sender with this host's name;
 * PCShare.main calls it in a loop. The static helpers sort HTTP status codes into classes and copy
 * one stream into another.
 */
package com.syvovio.pc;

import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.CopyStreamException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

// 搜索电视
public class PhoneSearcher
{
	/**
	 * Starts true; once search runs with an address it stays false for this instance, so later
	 * broadcasts also stop at the first reply.
	 */
	private boolean searchAll;// 为false时只找指定的电视		
	/**
	 * Set by waitForPhone to the sender of the "phone" datagram; main reads it for the status
	 * label.
	 */
	InetAddress phoneAddress = null;
	/**
	 * search only appends to this list, so replies from repeated searches build up.
	 */
	ArrayList<DeviceEntry> devices = new ArrayList<DeviceEntry>();
	DeviceEntry selectedDevice;

	public PhoneSearcher()
	{
		this.searchAll = true;
	}

	// param为"SELF"时向本网段广播，否则直接发送到param指定的地址
	public final void search(String param) {	
		
		byte buf[] = null;
		DatagramPacket packet = null;
		DatagramSocket udpSocket = null;
		String searchTarget = null;
		String searchMessage = "auto";
		
		
		searchTarget = "";
		buf = searchMessage.getBytes();

		// Example: a local IP of a.b.c.d gives the broadcast target a.b.c.255; if the IP has no
		// dot, only an error is printed.
		if (param.equals("SELF"))
		{
			int index = PCShare.strLclIP.lastIndexOf(".");
			if (index > 0)
			{
				searchTarget = PCShare.strLclIP.substring(0, index + 1);
				searchTarget = searchTarget.concat("255");
			} else
			{
				System.out.println("PCShare.strLclIP error");
			}
		} else
		{
			this.searchAll = false;
			searchTarget = param;
		}
		
		//发送广播，最多尝试3次
		for (int i = 0; i < 3; i++) {
			try {
				// 发送广播
				udpSocket = new DatagramSocket();
				packet = new DatagramPacket(buf,
						searchMessage.length(),			//长度
						InetAddress.getByName(searchTarget),//谁
						7766);
				udpSocket.send(packet);
				udpSocket.close();
				break;
			} catch (SocketException e1) {
				if (!udpSocket.isClosed()) {
					udpSocket.close();
				}
			} catch (UnknownHostException e2) {
				if (!udpSocket.isClosed()) {
					udpSocket.close();
				}
			} catch (IOException e) {
				if (!udpSocket.isClosed()) {
					udpSocket.close();
				}
			}
		}

		if (!udpSocket.isClosed()) {
			udpSocket.close();
		}

		//绑定7766端口接收响应
		buf = new byte[100];
		// Up to three tries to bind port 7766 for replies; the loop ends at the first bind that
		// succeeds.
		for (int i = 0; i < 3; i++)
		{
			try
			{
				// Binding 7766 fails while another socket holds it; after three failed tries,
				// udpSocket is still the closed send socket.
				udpSocket = new DatagramSocket(7766);
			} catch (SocketException e)
			{
				if (!udpSocket.isClosed())
					udpSocket.close();
				continue;
			}
			break;
		}

		//循环次数
		int count = 0;
		while (true)
		{
			//设置循环次数上限
			if (count >= 20)
				break;

			count++;

			try
			{
				packet = new DatagramPacket(buf, buf.length);

				//超时2200毫秒则抛出异常
				udpSocket.setSoTimeout(2200);
				//调用receive，线程阻塞直到dateSocket接受到数据或抛出异常
				udpSocket.receive(packet);
				
				//packet.getAddress==>packet:从谁收到包了
				//packet.getData==>收到的数据 byte[]
				//packet.getLength==>获取收到的数据的长度
				String str = packet.getAddress().toString();
				
				if(str!=null){
					
					//去掉开头的/
					str = str.substring(1);
					
					String ret = new String(packet.getData(), 0, packet.getLength())
									.trim();
					
					//获取电视的名称
					String name = buildLabel(ret, str);
					//构建设备对象，IP+名称
					DeviceEntry tempDevice = new DeviceEntry(str, name);//名称+地址
					//保存到该实例的ArrayList设备列表中
					devices.add(tempDevice);

					//只匹配一个电视上，直接设为选择的电视
					if (!this.searchAll)
					{
						this.selectedDevice = new DeviceEntry(str, name);
						break;
					}
				} else {
					continue;
				}
			} catch (Exception e) {
				//程序异常，循环次数大于4 do break;
				if(count > 4){
					break;
				}	
			}
		}
		
		if (!udpSocket.isClosed())
			udpSocket.close();
	}

	// 等待手机连接，然后向手机发送Name
	public final boolean waitForPhone()
	{
		boolean isConnected = false;
		DatagramSocket udpSocket = null;
		byte buf[] = new byte[100];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);

		try
		{
			// Binding 6677 fails when another copy of this client already holds the port; the
			// BindException path shows a dialog and ends the process.
			udpSocket = new DatagramSocket(6677);
		} catch (BindException e1)
		{
			PCShare.log(1,"broadcast Address already in use: Cannot bind");
			JOptionPane.showMessageDialog(null, "客户端已启动", "云帆遥控",JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		} catch (SocketException e)
		{}
		
		while (true)
		{
			
			// Checked once per receive timeout, so the method returns within about 2 s after
			// running is cleared.
			if (!PCShare.running)
			{
				// 程序已退出，没有手机连接：释放6677端口，不回复
				udpSocket.close();
				return false;
			}

			try
			{
				udpSocket.setSoTimeout(2000);
				udpSocket.receive(packet);
				if (packet.getLength() <= 0)
					continue;
				String str = new String(buf, 0, packet.getLength());
				// Only a payload of exactly "phone" is accepted; any other datagram is ignored and
				// the wait goes on.
				if (!str.equals("phone"))
					continue;
				this.phoneAddress = packet.getAddress();
				str = this.phoneAddress.toString();
				System.out.println("phIP:"+str);
				if (str != null) {
					// The 6677 listener is closed here, so each call binds it afresh and no 6677
					// socket is held while main handles the connection.
					udpSocket.close();
					break;
				}
				
			} catch (Exception ioe)
			{
				// Timeouts and any other receive error land here, and a short sleep comes before
				// the next check of running.
				try
				{
					Thread.sleep(10);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		// The reply carries this machine's host name and goes to port 6677 on the phone; true is
		// returned only if that send succeeds.
		String name = PCShare.strHostName;
		byte[] buff = name.getBytes();
		try
		{
			udpSocket = new DatagramSocket();
			
			//发送到手机
			DatagramPacket sendPacket = new DatagramPacket(buff, buff.length, this.phoneAddress, 6677);

			udpSocket.send(sendPacket);
			isConnected=true;
		} catch (IOException e)
		{
			udpSocket.close();
			e.printStackTrace();
		}

		if (!udpSocket.isClosed())
			udpSocket.close();
		
		return isConnected;
	}
	
	/**
	 * Example: the reply "tv:Living/1234" from address "<ip>" gives "Living[<ip>]". The text after
	 * the first ':' is cut at the first '/', and the address keeps only what follows its last '/'.
	 */
	private static String buildLabel(String fromTv, String address)
	{
		String namePort = fromTv.substring(fromTv.indexOf(":") + 1);//x:name/port

		int first = namePort.indexOf("/");
		
		String strName = namePort.substring(0, first);
		
		// search passes the address with its leading '/' already removed, so last is -1 and the
		// whole address is kept.
		int last = address.lastIndexOf("/");
		
		String strIP = address.substring(last + 1);
		
		String name = strName + "[" + strIP + "]";
		return name;
	}

	/**
	 * Status classes by range: for example, 101 is informational, 204 is success and 302 is
	 * redirect; each upper bound excludes the next hundred.
	 */
	public static boolean isInformational(int code)
	{
		if (code >= 100 && code < 200)
		{
			return true;
		}
		return false;
	}

	public static boolean isSuccess(int code)
	{
		if (code >= 200 && code < 300)
		{
			return true;
		}
		return false;
	}

	public static boolean isRedirect(int code)
	{
		if (code >= 300 && code < 400)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Copies until read reports end of stream and returns the number of bytes copied. A
	 * zero-length read falls back to a single-byte read so the loop still moves forward. Any
	 * IOException is rethrown as a CopyStreamException that carries the count copied so far.
	 */
	public static long copyStream(InputStream from, OutputStream to, int buffsize,long write,CopyStreamListener fileUtils,boolean flag) throws CopyStreamException
    { 
        byte[] buf = new byte[buffsize];
        long count = 0;
        try
        {
            while (true)
            {
                int read = from.read(buf);
                if (read == -1)
                    break;
                if (read == 0)
                {
                    int temp = from.read();
                    if (temp < 0)
                        break;
                    to.write(temp);
                    count++;
                }
                else
                {
                    to.write(buf, 0, read);
                    count += read;
                }
            }
        }
        catch (IOException e)
        {
            throw new CopyStreamException("IOException caught while copying.",count,e);
        }
        return count;
    } 
}
