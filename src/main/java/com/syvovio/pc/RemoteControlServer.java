/*
 * Serves a phone through one non-blocking selector loop on PCShare.strLclIP, port 6677, letting it
 * browse this machine's drives and pick a media file for a TV. Each client IP has a TextBuffer
 * whose url is the IP string, whose content is the directory path built so far and whose name is
 * the chosen TV. Received text is URL-decoded and passed to handleCommand, and its string reply is
 * written back: a drive list (ROOT:), a filtered listing (PATH:), FILEOK, LINEON, pathnull or an
 * empty string. Picking a file goes through prepareTvFile and updateSharedPath, which publish the
 * file's directory, its name and the ready flags in PCShare's static fields.
 */
package com.syvovio.pc;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

public final class RemoteControlServer implements Runnable {
	/**
	 * Decodes incoming bytes and encodes replies alike, so the phone side has to send and read
	 * UTF-8.
	 */
	private Charset charset = Charset.forName("UTF-8"); // 编码
	private Selector selector = null; // 多路转接器
	private ArrayList<TextBuffer> clients = new ArrayList<TextBuffer>(); // 客户端列表，可能有多个客户端同时连接
	private static int port = 6677; // 服务端口，固定为6677

    @Override
    public final void run() {
	// server端运行的入口：在6677端口监听，处理手机端发来的命令
       try {
           ByteBuffer buf = null;
           selector = Selector.open();		// 多路转接器对象
           ServerSocketChannel channel = ServerSocketChannel.open(); // 服务端通道
           // Binding to PCShare.strLclIP takes connections only on that local address; a bind
           // failure ends run through the outer catch.
           InetSocketAddress socketAdd = new InetSocketAddress
                                           (PCShare.strLclIP, port);
           ServerSocket st = channel.socket(); // 服务端套接字
           st.bind(socketAdd);
           channel.configureBlocking(false); // 非阻塞
           channel.register(selector, SelectionKey.OP_ACCEPT); // 等待Accept
           // 循环等待，直到有就绪的通道,即select()>0
           while (selector.select() > 0) {
               // 取得等待的sockets
               Iterator<SelectionKey> it = selector.selectedKeys().iterator();
               while (it.hasNext()) {
                   SelectionKey sk = it.next();
                   // 移掉选中的sockets,移除后将无法再通过selectedKeys访问到该socket
                   it.remove();

                   // 是否等待accept
                   if (sk.isAcceptable()) {
                       // The new connection is registered for reads on the same selector, so its
                       // requests come back through this loop as readable keys.
                       SocketChannel scChannel = channel.accept(); // Accept发生
                       scChannel.configureBlocking(false); // 非阻塞
                       scChannel.register(selector, SelectionKey.OP_READ); // 注册read
                       // 移除同一IP的旧记录，再加入新的客户端记录
                       String clientIP = scChannel.socket().
                                      getInetAddress().toString();
                       // Dropping earlier entries for the same IP makes a reconnecting phone start
                       // with an empty path and no TV name.
                       for (int i = 0; i < clients.size(); i++) {
                           TextBuffer buffer = clients.get(i);
                           String str = buffer.getUrl();
                           if (str.equals(clientIP)) {
                               clients.remove(i);
                           }
                       }
                       TextBuffer textBuffer = new TextBuffer(clientIP);
                       clients.add(textBuffer);
                       // 设回等待accept
                       sk.interestOps(SelectionKey.OP_ACCEPT);
                   } // 结束Accept事件
                   // 是否等待读取
                   if (sk.isReadable()) {
                       String strInfo = "";		// 记录客户机输入的字符串
                       SocketChannel sc = (SocketChannel) sk.channel();
          		       String clientIP = sc.socket().
          		                            getInetAddress().toString();
          		       PCShare.log(0, "--clientIP:" + clientIP);
                       // A new 1500-byte buffer for each readable event, so one read takes at most
                       // that many bytes.
                       buf = ByteBuffer.allocate(1500); // 创建缓冲区
                       try {
                           // 通道 非阻塞，读取通道数据
                           while (sc.read(buf) > 0) {
                               buf.flip();
                               strInfo = URLDecoder.decode(strInfo + charset.
                                       decode(buf), "UTF-8");
                               System.out.println("--" + strInfo);
                               sk.interestOps(SelectionKey.OP_READ);
                               if (strInfo.length() > 0) {
                                   String ret = handleCommand(strInfo, clientIP);
                                   PCShare.log(0,
                                               "toPhone:" + ret);
                                   try {
                                       // 编码
                                       sc.write(charset.encode(ret));
                                   } catch (IOException ex) {
                                       ex.printStackTrace();
                                   }
                               }
                           } // 结束 通道 非阻塞，读取通道数据
                           // 对端已关闭连接
                           if (sc.read(buf) == -1) {
                               System.err.println("bytes==-1");
                               if (sk.channel() != null) {
                                   sk.channel().close();
                               }
                               sk.cancel();
                           }
                       } catch (IOException | IllegalArgumentException ex) {	// 读取出错或无法解码
                           System.out.println(ex.getMessage());
                           if (sk.channel() != null) {
                               sk.channel().close();
                           }
                           sk.cancel();
                       }
                       //结束读写
                   }
               }
           } // 结束 等待服务
       } catch (IOException ex) {
           // An IOException outside a client read, such as a failed bind or select, ends run and
           // the server stops listening.
           ex.printStackTrace();
       }
   }

	/**
	 * Splits strInfo at the first colon into a command and a parameter and returns the reply text.
	 * For example, PATH:Music gives command PATH and parameter Music, and TVIP:null sets the
	 * client's name to PCShare.tvIp and replies with the drive list. Text without a colon is
	 * searched anywhere for LINEON and BACKTRACE; when both occur, the BACKTRACE listing wins
	 * because it is checked last. Anything else yields an empty reply.
	 */
	private String handleCommand(String strInfo, String clientIP) {
		String ret = "";
        int index = -1;
        
        // index表示对应clientIP的客户端位于clients数组中的下标
        for (int i = 0; i < clients.size(); i++) {
            TextBuffer buffer = clients.get(i);
            String str = buffer.getUrl();
            if (str.equals(clientIP)) {
                index = i;
            }
        }

        //处理命令
        int pos = strInfo.indexOf(":");		// 获取冒号的位置
        if (pos != -1) {
            String strCmd = strInfo.substring(0, pos);	// 前半字符串，一个标识符
            String strParam = strInfo.substring(pos + 1); // 冒号后面的字符串
            PCShare.log(1, "strInfo:" + strParam);
            if (strCmd.equals("TVIP")) {
                // 接收到TV端的IP
                clients.get(index).setUrl(clientIP);
                if (strParam.equals("null")) {
                    clients.get(index).setName(PCShare.tvIp);
                } else {
                    clients.get(index).setName(strParam);
                }
                ret = listDrives();		// 列出系统盘符
            }
            // This if stands apart from the TVIP check above, but the command names differ, so at
            // most one of the branches runs.
            if (strCmd.equals("PATH")) {
                // 来自手机的路径地址
                if ((strParam == null) || (strParam.equals(""))) {
                    ret = "pathnull";			// 没有收到路径，则返回pathnull
                    PCShare.log(0, "pathnull");
                } else {
                	ret = handlePathRequest(strParam, index);
                }
            } else if (strCmd.equals("CFILEPATH")) {
            	// Only stores the parameter on PCShare.fileServer; the reply stays empty.
            	PCShare.fileServer.cfilePath = strParam;
            }
        } else {			// 常用的指令的识别
            int backIndex = strInfo.indexOf("LINEON");
            if (backIndex != -1) {
                ret = "LINEON";
            }
            backIndex = strInfo.indexOf("BACKTRACE");
            if (backIndex != -1) {
                ret = listParentEntries(index);		//  列出上一级目录下的文件列表
            } // 结束BACKTRACE,回退的命令
        }

        return ret;
	}	
	
	/**
	 * Appends the requested name plus a backslash to the client's path and looks at the result.
	 * From an empty path, PATH:D: gives D:\, and then PATH:Music gives D:\Music\ with a reply of
	 * PATH: followed by each accepted name and *. For a file, prepareTvFile receives the path
	 * without its trailing backslash, the path is cut back to the parent, and the reply is FILEOK.
	 * A missing or unreadable path is also cut back, and the reply is an empty string.
	 */
	private String handlePathRequest(String strInfo, int index) {
		String ret = "";
        File file = null;			// 声明一个File对象
        
        String mList = "PATH:";
        String strDir2 = strInfo + "\\";		// 加斜杠

        // The stored path grows here first, so the file branch and the not-found branch remove
        // strDir2.length characters again.
        clients.get(index).appendContent(strDir2);
        String strDir = clients.get(index).getContent();	// 获取路径

        file = new File(strDir);
        if (file.exists() && file.canRead()) {		// 采用该路径打开文件
            if (file.isFile()) {		// 是一个文件
                // 将路径中的\替换为/
                int pos = strInfo.indexOf("\\");
                while (pos != -1) {
                    String temp1 = strInfo.substring(0, pos);
                    String temp2 = strInfo.substring(pos + 1);
                    strInfo = temp1 + "/" + temp2;
                    pos = strInfo.indexOf("\\");
                }
                ret = "FILEOK";
                String targetTV = clients.get(index).getName();
                // 准备要连接的电视机，并把文件传输到电视机做准备
                prepareTvFile(strDir.substring(0, strDir.length() - 1), targetTV);
                // Removing strDir2.length characters returns to the directory: D:\Music\a.mp3\
                // minus a.mp3\ leaves D:\Music\.
                String tempString =
                     strDir.substring(0, strDir.length() - strDir2.length());

                // 将当前路径退回到文件名的上一节点
                clients.get(index).clearContent();
                clients.get(index).appendContent(tempString);
                return ret;
            } else if (file.isDirectory() && file.canRead()) {
                // Only entries that isMediaFile accepts are listed. The path stays on this
                // directory, so the next PATH request goes one level deeper.
                String[] files = file.list();
                for (String name : files) {
                    if (isMediaFile(strDir, name)) {	// 如果这是目录或多媒体文件
                        mList += name;
                        mList += "*";
                    }
                }
                return mList;
            }
        } else {
            PCShare.log(1, "file not found:" + strInfo);
            // 路径无效：退回到追加之前的路径
            clients.get(index).clearContent();
            clients.get(index).appendContent(
                 strDir.substring(0, strDir.length() - strDir2.length()));
        }//结束路径识别
        
        return ret;
	}

	/**
	 * Does nothing when the TV name is the text null. For a TV other than PCShare.tvIp it runs up
	 * to three PhoneSearcher searches. On the first one that yields a selectedDevice, it stores
	 * the TV, its type from MainFrame.modelToType of the device label and the file's directory and
	 * name, then sets bTVSearch and fileReady. If all three searches find nothing, PCShare is left
	 * unchanged. For the current TV it only updates the path and sets fileReady, without searching
	 * and without bTVSearch.
	 */
	private void prepareTvFile(String filePath, String targetTv) {
		// 如果将要连接一个新的TV
        PCShare.log(0, "--prepare file:" + targetTv);
        if (targetTv.equals("null")) {
            PCShare.log(1, "tvnull");
            return;
        }
        
        if (!targetTv.equals(PCShare.tvIp)) {
            // 查找待连接的新的TV，最多3次
            PhoneSearcher searcher = new PhoneSearcher();
        	for (int i = 0; i < 3; i++) {
	            searcher.search(targetTv);
	            DeviceEntry target = searcher.selectedDevice;
	            if (target != null) {
	                PCShare.tvIp = targetTv;
	                String model = target.getLabel();
	                PCShare.log(0, "--TV:" + model);
	                PCShare.strSerialNum = MainFrame.modelToType(model);
	                if (filePath != null) {
	                    updateSharedPath(filePath);
	                    PCShare.bTVSearch = true;	// 请求连接电视
	                    PCShare.fileReady = true;
	                    return;
	                }
	            }
        	}
        	
        } else {
            if (filePath != null) {
            	updateSharedPath(filePath);
                PCShare.fileReady = true;
                return;
            }
        }
	}
	
	// 静态函数，辅助函数：判断是否为可读目录或多媒体文件
    private static boolean isMediaFile(String strPath, String name) {
        boolean flag = false;
        String lowName = name.toLowerCase();
        String extend = null;
        // 测试一个抽象路径名表示的文件是否是一个目录
        File file = new File(strPath, name);
        if (file.isDirectory()) {
            if ((!file.isHidden()) && file.canRead()) {
               flag = true;
            }
        }

        if (lowName.endsWith("jpg") || lowName.endsWith("bmp")
                || lowName.endsWith("gif") || lowName.endsWith("png")
                || lowName.endsWith("tif") || lowName.endsWith("pcx")
                || lowName.endsWith("tga") || lowName.endsWith("exif")
                || lowName.endsWith("fpx") || lowName.endsWith("svg")
                || lowName.endsWith("psd") || lowName.endsWith("jpeg")
                || lowName.endsWith("esp") || lowName.endsWith("raw")) {
            extend = "picture";
        }
        if (lowName.endsWith("midi") || lowName.endsWith("mp3")
                || lowName.endsWith("wma")
                || lowName.endsWith("aac") || lowName.endsWith("ape")
                || lowName.endsWith("ac3")
                || lowName.endsWith("mpc") || lowName.endsWith("ogg")
                || lowName.endsWith("amr")
                || lowName.endsWith("wav") || lowName.endsWith("cd")
                || lowName.endsWith("cda")
                || lowName.endsWith("flac") || lowName.endsWith("tta")
                || lowName.endsWith("dts")
                || lowName.endsWith("m1a") || lowName.endsWith("m2a")
                || lowName.endsWith("m4a")
                || lowName.endsWith("mka") || lowName.endsWith("mp2")
                || lowName.endsWith("mpa")
                || lowName.endsWith("ra") || lowName.endsWith("wv")
                || lowName.endsWith("mid")
                || lowName.endsWith("midi") || lowName.endsWith("dvd")
                || lowName.endsWith("ogg")
                || lowName.endsWith("oga") || lowName.endsWith("aiff")
                || lowName.endsWith("au")) {
            extend = "music";
        }
        if (lowName.endsWith("avi") || lowName.endsWith("asf")
                || lowName.endsWith("wm") || lowName.endsWith("wmp")
                || lowName.endsWith("wmv")
                || lowName.endsWith("ram") || lowName.endsWith("rm")
                || lowName.endsWith("rmvb")
                || lowName.endsWith("rp") || lowName.endsWith("rpm")
                || lowName.endsWith("smil")
                || lowName.endsWith("scm") || lowName.endsWith("dat")
                || lowName.endsWith("m1v")
                || lowName.endsWith("m2v") || lowName.endsWith("m2p")
                || lowName.endsWith("m2ts")
                || lowName.endsWith("mp2v") || lowName.endsWith("mpe")
                || lowName.endsWith("mpeg")
                || lowName.endsWith("mpeg1") || lowName.endsWith("mpeg2")
                || lowName.endsWith("mpg")
                || lowName.endsWith("mpv2") || lowName.endsWith("pss")
                || lowName.endsWith("pva")
                || lowName.endsWith("tp") || lowName.endsWith("tpr")
                || lowName.endsWith("ts")
                || lowName.endsWith("mp4") || lowName.endsWith("m4b")
                || lowName.endsWith("m4v")
                || lowName.endsWith("m4p") || lowName.endsWith("mpeg4")
                || lowName.endsWith("3g2")
                || lowName.endsWith("3gp") || lowName.endsWith("3gp2")
                || lowName.endsWith("3gpp")
                || lowName.endsWith("mov") || lowName.endsWith("qt")
                || lowName.endsWith("flv")
                || lowName.endsWith("f4v") || lowName.endsWith("swf")
                || lowName.endsWith("hlv")
                || lowName.endsWith("ifo") || lowName.endsWith("vob")
                || lowName.endsWith("amv")
                || lowName.endsWith("csf") || lowName.endsWith("divx")
                || lowName.endsWith("evo")
                || lowName.endsWith("mkv") || lowName.endsWith("mod")
                || lowName.endsWith("pmp")
                || lowName.endsWith("vp6") || lowName.endsWith("bik")
                || lowName.endsWith("mts")
                || lowName.endsWith("xv") || lowName.endsWith("xlmv")
                || lowName.endsWith("ogm")
                || lowName.endsWith("ogv") || lowName.endsWith("ogx")
                || lowName.endsWith("m2t")
                || lowName.endsWith("bdtp") || lowName.endsWith("trp")) {
        		extend = "video";
        }
        if (extend != null) {
		flag = true;
        }
        return flag;
	}
    
    // 列出系统中所有的 盘符 驱动器
    private static String listDrives() {
    	String mList = "ROOT:";
		File[] roots = File.listRoots();	// 列出盘符，即计算机中的盘符
		for (File root: roots) {
			if (root.canRead()) {
				String temp = root.toString().trim();
					String temp2 =
					     temp.substring(0, temp.length() - 1);
					mList += temp2;
					mList += "*";
			}
		}
		return mList;
	}
	
	// 回退到上一级目录，并列出其中的目录和多媒体文件
	private String listParentEntries(int index) {
		File file;
        String ret = "";
        // 获取该客户机对应的路径
        String currentPath = clients.get(index).getContent();
        PCShare.log(0,
                    "currentPath:" + currentPath);
        file = new File(currentPath);	// 该路径获取一个文件
        String parentPath = file.getParent();	// 其上一级目录 即 父目录
        parentPath += "\\";
        
        // 返回格式应当是 “PATH：......” 这样的格式
        if (parentPath != null) {
            String strList = "PATH:";
            File parentFile = new File(parentPath);
            // 列出上一级目录的文件夹
            if (parentFile.exists()) {
                String[] names = parentFile.list();
                for (String name: names) {
                    if (isMediaFile(parentPath, name)) {
                        strList += name;
                        strList += "*";
                    }
                }
                ret = strList;
                clients.get(index).clearContent();
                clients.get(index).appendContent(parentPath);
                return ret;
            } else {
                // 找不到上一级目录，则返回当前机器的盘符，进入选择驱动器界面
                PCShare.log(1,
                            "cannot find this parentfile:" + parentPath);
                clients.get(index).clearContent();
                ret = listDrives();
            }
        }//end
        return ret;
	}
	
	// 将完整路径拆分为目录前缀和文件名
	private static void updateSharedPath(String strPath) {
        // 取最后一个分隔符
        int pos = strPath.lastIndexOf("\\");
        if (pos != -1) {
            String fileName = strPath.substring(pos + 1);
            String prefix= strPath.substring(0, pos) + "\\";
            PCShare.filePath = fileName ;
            PCShare.serverPrefix = prefix;
            PCShare.log(0, PCShare.serverPrefix + "===" + PCShare.filePath);
        }
	}
	
} // class RemoteControlServer
