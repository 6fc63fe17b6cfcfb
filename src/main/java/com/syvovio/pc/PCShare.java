/*
 * Runs the desktop side that pushes local media and remote-control keys to a TV. main resolves the
 * local host name and IP, then starts this object's polling loop, a NetworkMonitor thread and an
 * HttpFileServer thread, and shows MainFrame. It then loops waiting for a phone through
 * PhoneSearcher and starts RemoteControlServer after the first phone connects. Other code drives
 * the polling loop through static fields: setting tvIp and then bTVSearch opens a TCP socket to
 * the TV on port 7766, and setting filePath and then fileReady sends a play command whose URL
 * points back at this machine on port 7676. sendKey writes key codes on the same stream.
 */
package com.syvovio.pc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * 启动PC client服务
 * 
 */
public class PCShare implements Runnable {// 主类

	/**
	 * Replaced, after the old one is closed, each time run handles bTVSearch; sendKey and the send
	 * path write through its stream.
	 */
	static Socket socket = null;// 与电视的socket连接
	/**
	 * Clearing it ends run, main's phone loop and the wait inside PhoneSearcher.waitForPhone.
	 */
	static boolean running = true;// 程序是否在运行
	/**
	 * Stays null until the first TV connection succeeds, so sendKey writes nothing before then.
	 */
	static OutputStream outOs = null;//写字节流
	static DataInputStream inputStream = null;//读字节流
	static boolean pictureShown = false;// 状态，电视已显示图片（pictureok），可以发送下一张
	// tvIp，电视IP
	// serverPrefix，文件名的服务器前缀
	// strSerialNum，电视的serialnumber，用于区分电视机型
	static String tvIp = null;
	/**
	 * Compared with "ANDROID", "LCD", "SMART" and "SETBOX" to choose URL encoding, the key written
	 * before a command, and the home key code.
	 */
	static String strSerialNum = "";
	/**
	 * Set from the file suffix on each send, to picture, music or video.
	 */
	private String strMediaType = "";
	/**
	 * Read by run only after it sees fileReady, so assign this before raising that flag.
	 */
	static String filePath;
	/**
	 * Holds TVSHARE:2, 3 or 4 for picture, music or video, and is placed in front of the /URL:
	 * part of the command.
	 */
	private String strCmd = "";
	/**
	 * Raise only after tvIp is set; run clears it and connects once for each raise.
	 */
	static boolean bTVSearch = false;
	static boolean fileReady = false;
	/**
	 * Gates every output of log, including the error dialog for type 2.
	 */
	private static boolean enableDebug = true;// 调试用
	private static MainFrame ui;// 主ui类
	private static boolean equipmentReady = false;//设备准备状态
	/**
	 * Created with the class and run on its own thread, started from main.
	 */
	private static NetworkMonitor networkMonitor = new NetworkMonitor();
	/**
	 * Used as the host in every command URL and as the base of the search broadcast address.
	 */
	static String strLclIP;// 本机本地IP
	static String strHostName;// 本机主机名
	/**
	 * Placed before filePath to form the path part of the URL sent to the TV.
	 */
	static String serverPrefix;
	/**
	 * run checks only whether this is non-null, so once main creates it every file send is treated
	 * as having a registered phone.
	 */
	static RegistrationManager phoneMonitor = null;
	private boolean isPhoneRegOk = false;//手机注册状态 =true已连接
	
	/**
	 * Started on its own thread in main before the phone loop begins.
	 */
	public static HttpFileServer fileServer=null;
	/**
	 * 启动PC客户端应用服务,主线程
	 * 
	 * @param args
	 */
	public static void main(String args[]) {

		PCShare pcShare = new PCShare();// 初始化主类实例

		// 初始化 strHostName strLclIP
		InetAddress addr;
		// Resolved before any thread starts, so strLclIP and strHostName are ready for command
		// URLs, broadcasts and the reply to the phone; if resolution fails, both stay null.
		try {
			addr = InetAddress.getLocalHost();
			strHostName = addr.getHostName();// 获取本机主机名
			strLclIP = addr.getHostAddress();// 获取本机IP
			log(0, strLclIP);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}


		Thread mainThread = new Thread(pcShare);// 主线程，也就是这个线程
		mainThread.start();
		Thread networkMonitorThread = new Thread(networkMonitor);
		networkMonitorThread.start();
		try{
			Thread.sleep(50);
		}catch(InterruptedException e){e.printStackTrace();}
		
		//初始化UI层、并显示
		ui = new MainFrame("智控");
		ui.setSize(680, 380);
		ui.setResizable(true);
		ui.setLocationRelativeTo(null);		
		ui.buildLayout();
		ui.setVisible(true);
		ui.addWindowListener(new ExitHandler());//窗体关闭事件处理


		// Appends to the shared log text and then redisplays the whole text in the log area.
		MainFrame.log += "正在搜索电视，请稍后...\r\n";
		MainFrame.logArea.setText(MainFrame.log);
				
		ui.populateTvList();//初始化电视列表
		ui.repaint();
		
		// Makes sure RemoteControlServer is started once, however many phones connect in turn.
		boolean isFirstConn = true;
		// 用于检测新的手机端连接
		PhoneSearcher phoneSearcher = new PhoneSearcher();
		
		//初始化phoneMonitor
		phoneMonitor = new RegistrationManager();
		
		fileServer=new HttpFileServer();
		Thread fileServerThread=new Thread(fileServer);
		fileServerThread.start();
		
        // Each pass blocks in waitForPhone until a phone announces itself or running is cleared,
        // and each pass binds port 6677 afresh.
        while (running)
        {
        		
        		// 开始等待手机连接
        		boolean connected = phoneSearcher.waitForPhone();
		
        		if (connected) {    					
        			
            		MainFrame.log+="手机连接成功！\r\n";
					MainFrame.logArea.setText(MainFrame.log);											
					// The address prints as host/ip; with no host part, substring(1) drops the
					// leading slash and leaves only the IP.
					String phoneIP = phoneSearcher.phoneAddress.toString().substring(1);					
					ImageIcon imgIcon=new ImageIcon("res\\phone.png");
					MainFrame.statusLabel.setIcon(imgIcon);
					MainFrame.statusLabel.setText("当前连接手机："+phoneIP);
				
				// Only the first successful connection starts the remote control server; later
				// connections only update the status label.
				if(isFirstConn){//首次连接
					
					isFirstConn = false;
					
					Thread listener=new Thread(new RemoteControlServer());
					listener.start();//开启远程控制服务
				}			
			}		
        }
	}
	
	@Override
	public void run() {
		// This polls the bTVSearch and fileReady flags every 10 ms; each flag is cleared before
		// it is handled, so one raised flag leads to at most one connection or one send.
		while (running)
		{
			//启动和电视连接\连接上时所执行
			if (bTVSearch)
			{
				System.out.println("tvOk");
				bTVSearch = false;
				
				//创建与电视通信的socket
				try
				{
					// Any earlier TV connection is closed first, so each new search replaces the
					// link instead of adding a second one.
					if (socket != null)
						socket.close();

					// Opens TCP port 7766 on the TV, and outOs is taken at once so sendKey can
					// write immediately.
					socket = new Socket(InetAddress.getByName(tvIp), 7766);
					outOs = socket.getOutputStream();
										
					if (socket != null) {
						// A new keep-alive thread is started for every successful connection and
						// is given this object.
						KeepAliveThread keepAliveThread = new KeepAliveThread(this);
						keepAliveThread.start();						
						System.out.println("strTVIP:"+tvIp);		
					}
				} catch (UnknownHostException e1)
				{
					// If this was the first attempt, either failure leaves socket null; if it was
					// replacing a link, socket still points at the old closed one. In both cases
					// the user is asked to search again.
					System.err.println(e1.getMessage());
					JOptionPane.showMessageDialog(null, "请重新搜索电视", "警告", JOptionPane.WARNING_MESSAGE);

				} catch (IOException e2)
				{
					System.err.println(e2.getMessage());
					MainFrame.statusLabel.setText("连接失败");
					JOptionPane.showMessageDialog(null, "请重新搜索电视", "警告", JOptionPane.WARNING_MESSAGE);
				}
			}
			
			//本地一个图片、视频的播放请求 ===》发送到电视机
			if (fileReady)
			{
				System.out.println("fileok");
				fileReady = false;
				// 还没有连上电视：没有可以发送的连接
				if (socket == null)
					continue;
				
				try
				{
					// Re-read from the current socket so the write goes to the latest connection.
					outOs = socket.getOutputStream();

				} catch (IOException e)
				{
					e.printStackTrace();
				}
				
				/*转换为电视机能识别的播放命令*/
				String strFN = filePath;
				
				
				//拼装命令
				/*
				 * 文件类型	后缀
				 * 图片		"jpg","bmp","gif","png","tif","pcx","tga","exif","fpx","svg", "psd","jpeg", "esp","raw"
					音乐  "midi","mp3","wma","aac","ape","ac3","mpc", "ogg","amr","wav", "cd","cda", "flac","tta", "dts","m1a", "m2a","m4a","mka","mp2", "mpa","ra","wv","mid", "midi","dvd","ogg", "oga","aiff", "au"
					视频  "avi","asf","wm","wmp","wmv","ram","rm","rmvb","rp","rpm", "smil"."trp","scm","dat","m1v","m2v","m2p","m2ts","mp2v","mpe", "mpeg","mpeg1","mpeg2","mpg","mpv2","pss","pva","tp","tpr","ts", "mp4","m4b","m4v","m4p","mpeg4","3g2","3gp","3gp2","3gpp","mov", "qt","flv","f4v","swf","hlv","ifo","vob","amv","csf","divx","evo","mkv", "mod","pmp","vp6","bik","mts","xv","xlmv","ogm","ogv","ogx","m2t","bdtp"
				 * */
				strFN = strFN.toLowerCase();
				// Suffixes are matched on the lowercased name without a dot, checking the picture
				// list, then music, then video. For example, "Photo.JPG" becomes "photo.jpg" and
				// gives TVSHARE:2, while "clip.mp4" passes both earlier lists and gives TVSHARE:4.
				if (strFN.endsWith("jpg")			//.JPG/*1*/
						|| strFN.endsWith("bmp")	//.BMP/*2*/
						|| strFN.endsWith("gif")	//.GIF/*3*/
						|| strFN.endsWith("png")	//.PNG/*4*/
						|| strFN.endsWith("tif")	//.TIF/*5*/
						|| strFN.endsWith("pcx")	//.PCX/*6*/
						|| strFN.endsWith("tga")	//.TGA/*7*/
						|| strFN.endsWith("exif")	//.EXIF/*8*/
						|| strFN.endsWith("fpx")	//.FPX/*9*/
						|| strFN.endsWith("svg")	//.SVG/*10*/
						|| strFN.endsWith("psd")	//.PSD/*11*/
						|| strFN.endsWith("jpeg")	//.JPEG/*12*/
						|| strFN.endsWith("esp")	//.ESP/*13*/
						|| strFN.endsWith("raw"))	//.RAW/*14*/
				{
					strMediaType = "picture";
					strCmd = "TVSHARE:2";//拼装放图命令（大的分类 数目：数目【具体图片url】）
				} else if (strFN.endsWith("midi")			//.MIDI/*1*/
						|| strFN.endsWith("mp3")			//.MP3/*2*/
						|| strFN.endsWith("wma")			//.WMA/*3*/
						|| strFN.endsWith("aac")			//.AAC/*4*/
						|| strFN.endsWith("ape")			//.APE/*5*/
						|| strFN.endsWith("ac3")			//.AC3/*6*/
						|| strFN.endsWith("mpc")			//.MPC/*7*/
						|| strFN.endsWith("ogg")			//.OGG/*8*/
						|| strFN.endsWith("amr")			//.AMR/*9*/
						|| strFN.endsWith("wav")			//.WAV/*10*/
						|| strFN.endsWith("cd")				//.CD/*11*/
						|| strFN.endsWith("cda")			//.CDA/*12*/
						|| strFN.endsWith("flac")			//.FLAC/*13*/
						|| strFN.endsWith("tta")			//.TTA/*14*/
						|| strFN.endsWith("dts")			//.DTS/*15*/
						|| strFN.endsWith("m1a")			//.M1A/*16*/
						|| strFN.endsWith("m2a")			//.M2A/*17*/
						|| strFN.endsWith("m4a")			//.M4A/*18*/
						|| strFN.endsWith("mka")			//.MKA/*19*/
						|| strFN.endsWith("mp2")			//.MP2/*20*/
						|| strFN.endsWith("mpa")			//.MPA/*21*/
						|| strFN.endsWith("ra")				//.RA/*22*/
						|| strFN.endsWith("wv")				//.WV/*23*/
						|| strFN.endsWith("mid")			//.MID/*24*/
						|| strFN.endsWith("midi")			//.MIDI/*25*/
						|| strFN.endsWith("dvd")			//.DVD/*26*/
						|| strFN.endsWith("ogg")			//.OGG/*27*/
						|| strFN.endsWith("oga")			//.OGA/*28*/
						|| strFN.endsWith("aiff")			//.AIFF/*29*/
						|| strFN.endsWith("au"))			//.AU/*30*/
				{
					strMediaType = "music";
					strCmd = "TVSHARE:3";
				} else if (strFN.endsWith("avi")			//.AVI/*1*/
						|| strFN.endsWith("asf")			//.ASF/*2*/
						|| strFN.endsWith("wm")				//.WM/*3*/
						|| strFN.endsWith("wmp")			//.WMP/*4*/
						|| strFN.endsWith("wmv")			//.WMV/*5*/
						|| strFN.endsWith("ram")			//.RAM/*6*/
						|| strFN.endsWith("rm")				//.RM/*7*/
						|| strFN.endsWith("rmvb")			//.RMVB/*8*/
						|| strFN.endsWith("rp")				//.RP/*9*/
						|| strFN.endsWith("rpm")			//.RPM/*10*/
						|| strFN.endsWith("smil")			//.SMIL/*11*/
						|| strFN.endsWith("trp")			//.TRP/*12*/
						|| strFN.endsWith("scm")			//.SCM/*13*/
						|| strFN.endsWith("dat")			//.DAT/*14*/
						|| strFN.endsWith("m1v")			//.M1V/*15*/
						|| strFN.endsWith("m2v")			//.M2V/*16*/
						|| strFN.endsWith("m2p")			//.M2P/*17*/
						|| strFN.endsWith("m2ts")			//.M2TS/*18*/
						|| strFN.endsWith("mp2v")			//.MP2V/*19*/
						|| strFN.endsWith("mpe")			//.MPE/*20*/
						|| strFN.endsWith("mpeg")			//.MPEG/*21*/
						|| strFN.endsWith("mpeg1")			//.MPEG1/*22*/
						|| strFN.endsWith("mpeg2")			//.MPEG2/*23*/
						|| strFN.endsWith("mpg")			//.MPG/*24*/
						|| strFN.endsWith("mpv2")			//.MPV2/*25*/
						|| strFN.endsWith("pss")			//.PSS/*26*/
						|| strFN.endsWith("pva")			//.PVA/*27*/
						|| strFN.endsWith("tp")				//.TP/*28*/
						|| strFN.endsWith("tpr")			//.TPR/*29*/
						|| strFN.endsWith("ts")				//.TS/*30*/
						|| strFN.endsWith("mp4")			//.MP4/*31*/
						|| strFN.endsWith("m4b")			//.M4B/*32*/
						|| strFN.endsWith("m4v")			//.M4V/*33*/
						|| strFN.endsWith("m4p")			//.M4P/*34*/
						|| strFN.endsWith("mpeg4")			//.MPEG4/*35*/
						|| strFN.endsWith("3g2")			//.3G2/*36*/
						|| strFN.endsWith("3gp")			//.3GP/*37*/
						|| strFN.endsWith("3gp2")			//.3GP2/*38*/
						|| strFN.endsWith("3gpp")			//.3GPP/*39*/
						|| strFN.endsWith("mov")			//.MOV/*40*/
						|| strFN.endsWith("qt")				//.QT/*41*/
						|| strFN.endsWith("flv")			//.FLV/*42*/
						|| strFN.endsWith("f4v")			//.F4V/*43*/
						|| strFN.endsWith("swf")			//.SWF/*44*/
						|| strFN.endsWith("hlv")			//.HLV/*45*/
						|| strFN.endsWith("ifo")			//.IFO/*46*/
						|| strFN.endsWith("vob")			//.VOB/*47*/
						|| strFN.endsWith("amv")			//.AMV/*48*/
						|| strFN.endsWith("csf")			//.CSF/*49*/
						|| strFN.endsWith("divx")			//.DIVX/*50*/
						|| strFN.endsWith("evo")			//.EVO/*51*/
						|| strFN.endsWith("mkv")			//.MKV/*52*/
						|| strFN.endsWith("mod")			//.MOD/*53*/
						|| strFN.endsWith("pmp")			//.PMP/*54*/
						|| strFN.endsWith("vp6")			//.VP6/*55*/
						|| strFN.endsWith("bik")			//.BIK/*56*/
						|| strFN.endsWith("mts")			//.MTS/*57*/
						|| strFN.endsWith("xv")				//.XV/*58*/
						|| strFN.endsWith("xlmv")			//.XLMV/*59*/
						|| strFN.endsWith("ogm")			//.OGM/*60*/
						|| strFN.endsWith("ogv")			//.OGV/*61*/
						|| strFN.endsWith("ogx")			//.OGX/*62*/
						|| strFN.endsWith("m2t")			//.M2T/*63*/
						|| strFN.endsWith("bdtp"))			//.BDTP/*64*/
				{
					strMediaType = "video";
					strCmd = "TVSHARE:4";
				} else
				{
					// A name that matches no list is still sent as video.
					strMediaType = "video";
					strCmd = "TVSHARE:4";
				}
                //判断手机是否已注册
				if (phoneMonitor != null) {
					isPhoneRegOk = true;					
				} else {
					isPhoneRegOk = false;
				}		
				
				// 在手机已经连接的情况下，才能发送到电视
				
					if (isPhoneRegOk)//最新的发现连接手机
					{
						if(strMediaType!= null){
												
							String strSingle = serverPrefix + filePath;
	
							int index;
							
							PCShare.log(0, "tvSerial:" + strSerialNum);
	
							// Only TVs whose serial is neither ANDROID nor LCD get encoded paths,
							// and only for video and music. For example, "dir\a b.mp3" is encoded
							// whole into "dir%5Ca+b.mp3" before the URL is built.
							if (!strSerialNum.equals("ANDROID")
									&& !strSerialNum.equals("LCD"))
							{
								/*
								 * 视频和音乐的路径需要URL编码
								 */
								if (strMediaType.equals("video")
										|| strMediaType.equals("music"))
								{
									try {
										strSingle = URLEncoder.encode(strSingle, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}								
								}
							}
							/* 把路径中的反斜杠替换为斜杠 */
							index = strSingle.indexOf("\\");
							while (index != -1)
							{
								strSingle = strSingle.substring(0, index) + "/"
										+ strSingle.substring(index + 1);
								index = strSingle.indexOf("\\");
							}
	
							// strCmdFinal为最后拼接出来的全部cmd命令
							String strCmdFinal = "/URL:" + "http://"+ strLclIP + ":" + "7676" + "/" + strSingle;
							strCmdFinal = strCmd + strCmdFinal;
							System.out.println(strCmdFinal);
	
							try
							{
								// For every serial except ANDROID, a non-picture send first writes
								// a key chosen by serial and then waits 500 ms before the command.
								// Serials other than SMART and SETBOX get an empty key, so no
								// bytes are written. Pictures skip the key but still wait.
								if (!strSerialNum.equals("ANDROID"))
								{
									String key = "";
									if (strSerialNum.equals("SMART"))
										key = "16";
									if (strSerialNum.equals("SETBOX"))// 盒子
										key = "76";
									if (!strMediaType.equals("picture"))
										outOs.write(key.getBytes());
									try
									{
										Thread.sleep(500);
									} catch (InterruptedException ioe)
									{
									}
								}
								//将拼接的命令发送给电视
								outOs.write(strCmdFinal.getBytes("UTF-8"));
							} catch (IOException e)
							{
								// A failed write asks ControlListener.ensureNetwork to restore the
								// TV link; this request is not sent again, because fileReady was
								// already cleared.
								System.out.println("sendurl error:"+e.getMessage());							
								ControlListener.ensureNetwork();//电视机未回连时重新回连电视	
							}										
					   }
					}
			}
			
			//延时10ms
			try
			{
				// The 10 ms sleep sets how quickly raised flags are noticed and keeps the loop
				// from spinning.
				Thread.sleep(10);
			} catch (InterruptedException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}	

	public static void sendKey(KeyCode keyCode)
	{
		// Each KeyCode maps to a numeric string that is written as raw characters on the current
		// TV stream; if no TV connection has been made nothing is sent, and a write error is only
		// printed.
		String key = "";
		//判断控制码是哪一个
		switch (keyCode)
		{
		case KEY_VOL_ADD:
			key = "25";
			break;
		case KEY_VOL_SUB:
			key = "26";
			break;
		case KEY_EXIT:
			key = "24";
			break;
		case KEY_LEFT:
			key = "20";
			break;
		case KEY_RIGHT:
			key = "21";
			break;
		case KEY_OK:
			key = "22";
			break;
		case KEY_UP:
			key = "18";
			break;
		case KEY_DOWN:
			key = "19";
			break;
		case KEY_CHN_ADD:
			key = "29";
			break;
		case KEY_CHN_SUB:
			key = "30";
			break;
		case KEY_MENU:
			key = "17";
			break;
		case KEY_ONE:
			key = "1";
			break;
		case KEY_TWO:
			key = "2";
			break;
		case KEY_THREE:
			key = "3";
			break;
		case KEY_FOUR:
			key = "4";
			break;
		case KEY_FIVE:
			key = "5";
			break;
		case KEY_SIX:
			key = "6";
			break;
		case KEY_SEVEN:
			key = "7";
			break;
		case KEY_EIGHT:
			key = "8";
			break;
		case KEY_NINE:
			key = "9";
			break;
		case KEY_ZERO:
			key = "0";
			break;
		case KEY_INPUT:
			key = "52";
			break;
		case KEY_HOME:
			// Home is the only key whose code depends on strSerialNum.
			if (strSerialNum.equals("ANDROID"))
				key = "65";
			else
				key = "76";
			break;
		}
		//发送控制码
		if (outOs != null)
			try
			{
				outOs.write(key.getBytes());
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
	}


	/*
	 * 打印调试信息
	 */
	public static void log(int type, String info)
	{
		// Type 0 goes to standard output, 1 to standard error, and 2 to a modal error dialog that
		// blocks the caller until it is dismissed; any other type is dropped.
		if (enableDebug)
		{
			if (type == 0)
				System.out.println(info);
			if (type == 1)
				System.err.println(info);
			if (type == 2)
				JOptionPane.showMessageDialog(null, info, "错误",
						JOptionPane.ERROR_MESSAGE);
		}
	}
}
