/*
 * Runs a client session with a remote server over one TCP connection. run opens a non-blocking
 * SocketChannel to server on manager_port, sends a login packet once the connect completes, then
 * decodes each readable frame through tcp_recv_process until the session ends. Outgoing packets
 * are a PacketHeader (command and item count) plus an optional fixed-layout body such as LoginInfo
 * or SvpnLoginInfo, and tcp_send prefixes them with a length. Incoming frame bodies are sliced
 * into fixed-size records chosen by service_type, and each outcome goes to the handler as an
 * Android Message whose what code names the event. client_sock_channel is assigned only inside
 * run, so tcp_send and requestUseIp need run to have opened it first.
 */
package com.beldanix.haiip.core;

import android.os.Build;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Implemented as a Runnable so run can hold the whole session on its own thread; interrupting that
 * thread wakes selector.select and ends the loop at its next check.
 */
public class ManagerClient implements Runnable
{
	/**
	 * Opened in run and closed in its finally block; the socket channel is the only channel
	 * registered with it.
	 */
	private Selector selector;

	/**
	 * This is static, so changing it affects every connection opened afterwards, not just one
	 * instance.
	 */
	public static int manager_port = 10010;

	private SocketChannel client_sock_channel;
	/**
	 * Receives every event as a Message: what 1 login ok, 2 IP list, 3 session failed, 4 error
	 * text, 5 expiry value, 6 apply success, 7 apply failure, 8 IP in use, 9 IP disabled, 10 IP
	 * enabled.
	 */
	public OpenVPNService.ManageClientMessageHandler m_eventHandler;
	/**
	 * Exclusive upper bound on a received length field; tcp_recv_process reads nothing past the
	 * length of a frame at or above it.
	 */
	public static long MAX_PACKET_LEN = 5192000;
	private static int MAX_THREAD_POOL = 5;

	private static ByteBuffer lenBuffer = ByteBuffer.allocate(4);
	private static ByteBuffer sockBuffer = ByteBuffer.allocate(1024);
	private String server;
	/**
	 * Used only in the SvpnLoginInfo login that is sent for the dynamic_premium service type.
	 */
	private String parent_id;
	private String myip_id;
	private String password;
	private String service_type;
	private boolean is_dynamic_lite;
	private String dynamic_product;
	/**
	 * Dotted IPv4 text, converted with Util.ip2long and cast to int when the login body is built.
	 */
	private String tunnel_ip;
	/**
	 * Fixed in the constructor; it selects both the login dynamic flag 3 and the
	 * PremiumMultiIpList record layout.
	 */
	private boolean premium_multi;

	// 패킷 정보
	public static final int SOCK_SEND_LOGIN   = 0x01;	// 로그인 메시지
	/**
	 * SEND codes go in the first int of a PacketHeader; the receive side matches the command int
	 * of each incoming frame against the RECV codes in the tcp_recv_process switch.
	 */
	public static final int SOCK_SEND_GET_USE_INFO = 0x02;	// 사용정보 요청
	public static final int SOCK_SEND_USE_IP = 0x03;
	public static final int SOCK_SEND_USE_INFO_RELOAD = 0x04;	// 사용정보 갱신
	public static final int SOCK_SEND_CHECK_IP = 0x05;
	public static final int SOCK_SEND_UNCHECK_IP = 0x06;
	public static final int SOCK_SEND_DYNAMIC_RELOAD = 0x1e;
	public static final int SOCK_SEND_MEMO_LIST = 0x1b;
	public static final int SOCK_SEND_SET_MEMO = 0x1d;

	public static final int SOCK_SEND_PING = 0x64;		// PING

	/**
	 * Codes the tcp_recv_process switch reacts to; a received code with no case is read and
	 * discarded without any message.
	 */
	public static final int SOCK_RECV_LOGIN_OK   = 0x07;		// 로그인 성공
	public static final int SOCK_RECV_LOGIN_FAIL = 0x08;		// 로그인 실패
	public static final int SOCK_RECV_DYNAMIC_EXPIRE = 0x09;	// 유동 한시간 만료 메시지
	public static final int SOCK_RECV_IP_LIST_INIT   = 0x0a;	// 고정 아이피 회신
	public static final int SOCK_RECV_IP_LIST_RELOAD = 0x0b;	// 고정 아이피 갱신 회신
	public static final int SOCK_RECV_IP_APPLY_SUCCESS	= 0x0c;	// 아이피 변경 완료
	public static final int SOCK_RECV_IP_APPLY_FAIL	= 0x0d;
	public static final int SOCK_RECV_IP_ANOTHER_USE	= 0x0e;
	public static final int SOCK_RECV_DISABLE_IP = 0x0f;
	public static final int SOCK_RECV_ENABLE_IP  = 0x10;
	public static final int SOCK_RECV_OTHER_CHECK	= 0x11;
	public static final int SOCK_RECV_OTHER_UNCHECK	= 0x12;
	public static final int SOCK_RECV_CHANGED_MULTI	= 0x13;
	public static final int SOCK_RECV_CLIENT_FULL	= 0x14;
	public static final int SOCK_RECV_DYNAMIC_CLOSE	= 0x15;
	public static final int SOCK_RECV_DISCONNECT	= 0x16;
	public static final int SOCK_RECV_DYNAMIC_FAIL	= 0x17;
	public static final int SOCK_SEND_NOTIFY_IP_LIST   = 0x18;
	public static final int SOCK_RECV_NOTIFY_IP_LIST   = 0x19;
	public static final int SOCK_SEND_SET_NOTIFY_IP = 0x1a;
	public static final int SOCK_RECV_MEMO_LIST = 0x1c;
	public static final int SOCK_RECV_DYNAMIC_RELOAD = 0x1f;

	/**
	 * Eight-byte prefix of every outgoing packet: the command code, then the item count, both
	 * little-endian ints.
	 */
	public static class PacketHeader {
		private int header;
		private int count;
		private int total_length = 8;

		public PacketHeader(int header, int count) {
			this.header = header;
			this.count = count;
		}

		public ByteBuffer getByteBuffer() throws UnsupportedEncodingException {
			// The buffer comes back with its position at the end (8), which is why tcp_send
			// rewinds it before copying.
			ByteBuffer encode = ByteBuffer.allocateDirect(total_length);
			encode.order(ByteOrder.LITTLE_ENDIAN);

			encode.putInt(this.header);
			encode.putInt(this.count);

			return encode;
		}

		public int getSize()
		{
			return total_length;
		}
	}

	/**
	 * Login body for every service type except dynamic_premium: id (256 bytes), tunnel_ip (4),
	 * computer (256), four int flags (16), and dynamic_product (32), all little-endian.
	 */
	public static class LoginInfo {
		private String id;
		private int tunnel_ip;
		private String computer = "";
		private int is_pptp = 0;
		private int is_dynamic = 0;
		private int is_dynamic_lite = 0;
		private int hidden_naver = 0;
		private String dynamic_product = "";
		/**
		 * 512 + 20 + 32 = 564, which matches the bytes getByteBuffer writes field by field.
		 */
		private int total_length = 256*2 + 4*5 + 32;

		public LoginInfo(String id, int tunnel_ip, String computer, int is_pptp, int is_dynamic, int is_dynamic_lite, int hidden_naver, String dynamic_product) {
			this.id = id;
			this.tunnel_ip = tunnel_ip;
			// An empty or null device name is sent as android, so the computer field is never
			// blank.
			if (computer == null || computer.isEmpty()) {
				this.computer = "android";
			} else {
				this.computer = computer;
			}
			this.is_pptp = is_pptp;
			this.is_dynamic = is_dynamic;
			this.is_dynamic_lite = is_dynamic_lite;
			this.hidden_naver = hidden_naver;
			this.dynamic_product = dynamic_product;
		}

		public ByteBuffer getByteBuffer() throws UnsupportedEncodingException {
			ByteBuffer encode = ByteBuffer.allocateDirect(getSize());
			encode.order(ByteOrder.LITTLE_ENDIAN);
			((Buffer) encode).clear();
			// Each string is written as its MS949 bytes and zero-padded to its field width. Each
			// string must therefore encode to at most that width, or the padding array size goes
			// negative and the constructor throws. A 10-byte id gets 246 zero bytes.
			encode.put(this.id.getBytes("MS949"));
			encode.put(new byte[256 - this.id.getBytes("MS949").length]);
			encode.putInt(this.tunnel_ip);
			encode.put(this.computer.getBytes("MS949"));
			encode.put(new byte[256 - this.computer.getBytes("MS949").length]);
			encode.putInt(this.is_pptp);
			encode.putInt(this.is_dynamic);
			encode.putInt(this.is_dynamic_lite);
			encode.putInt(this.hidden_naver);
			encode.put(this.dynamic_product.getBytes("MS949"));
			encode.put(new byte[32 - this.dynamic_product.getBytes("MS949").length]);
			return encode;
		}

		public int getSize()
		{
			return total_length;
		}
	}

	/**
	 * Login body for dynamic_premium: parent_id, id, tunnel_ip, computer, is_pptp, is_dynamic and
	 * a 32-byte product. That is 256*3 + 4*3 + 32 = 812 bytes, with the same padding rule as
	 * LoginInfo.
	 */
	public static class SvpnLoginInfo {
		private String parent_id;
		private String id;
		private int tunnel_ip;
		private String computer = "";
		private int is_pptp = 0;
		private int is_dynamic = 0;
		private String dynamic_product = "";
		private int total_length = 256*3 + 4*3 + 32;

		public SvpnLoginInfo(String parent_id, String id, int tunnel_ip, String computer, int is_pptp, int is_dynamic, String dynamic_product) {
			this.parent_id = parent_id;
			this.id = id;
			this.tunnel_ip = tunnel_ip;
			if (computer == null || computer.isEmpty()) {
				this.computer = "android";
			} else {
				this.computer = computer;
			}
			this.is_pptp = is_pptp;
			this.is_dynamic = is_dynamic;
			this.dynamic_product = dynamic_product;
		}

		public ByteBuffer getByteBuffer() throws UnsupportedEncodingException {
			ByteBuffer encode = ByteBuffer.allocateDirect(getSize());
			encode.order(ByteOrder.LITTLE_ENDIAN);
			((Buffer) encode).clear();
			encode.put(this.parent_id.getBytes("MS949"));
			encode.put(new byte[256 - this.parent_id.getBytes("MS949").length]);
			encode.put(this.id.getBytes("MS949"));
			encode.put(new byte[256 - this.id.getBytes("MS949").length]);
			encode.putInt(this.tunnel_ip);
			encode.put(this.computer.getBytes("MS949"));
			encode.put(new byte[256 - this.computer.getBytes("MS949").length]);
			encode.putInt(this.is_pptp);
			encode.putInt(this.is_dynamic);
			encode.put(this.dynamic_product.getBytes("MS949"));
			encode.put(new byte[32 - this.dynamic_product.getBytes("MS949").length]);
			return encode;
		}

		public int getSize()
		{
			return total_length;
		}
	}

	/**
	 * One 40-byte record of a dynamic IP list. list_name is at offset 0 (32 bytes), naver at 32,
	 * and ip at 36.
	 */
	public static class DynamicIpList {
		private String list_name;
		private String naver;
		private long ip;
		public final static int size = 40;

		public DynamicIpList(byte[] data) {
			int pos = 0;
			list_name = Util.to_string(data, pos, 32, "MS949");
			pos += 32;
			naver = Util.to_string(data, pos, 1, "MS949");
			// naver is decoded from one byte but occupies a four-byte slot, so pos advances by 4
			// to land ip at offset 36.
			pos += 4;
			ip = Util.to_number(data, pos, 4);
		}

		public String getList_name() {
			return list_name;
		}
		public String getNaver() {
			return naver;
		}
		public long getIp() {
			return ip;
		}
	}

	/**
	 * One 68-byte record of a dynamic_premium list: host (32 bytes), pr_key (32), then ip at
	 * offset 64.
	 */
	public static class SvpnDynamicIpList {
		private String host;
		private String pr_key;
		private long ip;
		public final static int size = 68;

		public SvpnDynamicIpList(byte[] data) {
			int pos = 0;
			host = Util.to_string(data, pos, 32, "MS949");
			pos += 32;
			pr_key = Util.to_string(data, pos, 32, "MS949");
			pos += 32;
			ip = Util.to_number(data, pos, 4);
		}

		public String getHost() {
			return host;
		}
		public String getPr_key() {
			return pr_key;
		}
		public long getIp() {
			return ip;
		}
	}

	/**
	 * One 272-byte record of a static list. ip at 0 goes through to_number; idnum, status and
	 * remain_day at 4, 8 and 12 go through to_int; computer is the 256 bytes at 16.
	 */
	public static class StaticIpList {
		private long ip;
		private long idnum;
		private long status;
		private long remain_day;
		private String computer;

		public final static int size = 4*4 + 256;

		public StaticIpList(byte[] data) {
			int pos = 0;
			ip = Util.to_number(data, pos, 4);
			pos += 4;
			idnum = Util.to_int(data, pos, 4);
			pos += 4;
			status = Util.to_int(data, pos, 4);
			pos += 4;
			remain_day = Util.to_int(data, pos, 4);
			pos += 4;
			computer = Util.to_string(data, pos, 256, "MS949");
		}

		public long getIp() {
			return ip;
		}
		public long getIdnum() {
			return idnum;
		}
		public long getStatus() {
			return status;
		}
		public long getRemain_day() {
			return remain_day;
		}
		public String getComputer() {
			return computer;
		}
	}

	/**
	 * One 524-byte record of a premium multi list: ip at 0, sub_id at 4 (256 bytes), status at
	 * 260, remain_day at 264, and computer at 268 (256 bytes).
	 */
	public static class PremiumMultiIpList {
		private long ip;
		private String sub_id;
		private long status;
		private long remain_day;
		private String computer;

		public final static int size = 4*3 + 256*2;

		public PremiumMultiIpList(byte[] data) {
			int pos = 0;
			ip = Util.to_number(data, pos, 4);
			pos += 4;
			sub_id = Util.to_string(data, pos, 256, "MS949");
			pos += 256;
			status = Util.to_int(data, pos, 4);
			pos += 4;
			remain_day = Util.to_int(data, pos, 4);
			pos += 4;
			computer = Util.to_string(data, pos, 256, "MS949");
		}

		public long getIp() {
			return ip;
		}
		public String getSub_id() {
			return sub_id;
		}
		public long getStatus() {
			return status;
		}
		public long getRemain_day() {
			return remain_day;
		}
		public String getComputer() {
			return computer;
		}
	}

	/**
	 * Variable-length body: ip, then a byte count, then the computer name. Callers check for at
	 * least 8 bytes before constructing it.
	 */
	public static class AnotherUse {
		private long ip;
		private String computer;

		public AnotherUse(byte[] data) {
			int pos = 0;
			ip = Util.to_number(data, pos, 4);
			pos += 4;
			int size = Util.to_int(data, pos, 4);
			pos += 4;
			// The declared length is clamped to the bytes actually present. With a 12-byte body
			// and a size field of 100, only the 4 remaining bytes are decoded.
			if (size < 0 || size > data.length - pos) {
				size = data.length - pos;
			}
			computer = Util.to_string(data, pos, size, "MS949");
		}
		public long getIp() {
			return ip;
		}
		public String getComputer() {
			return computer;
		}
	}

	/**
	 * Only stores its arguments and derives premium_multi; no connection is made until run
	 * executes. service_type and myip_id must be non-null, because they are dereferenced here.
	 */
	public ManagerClient(OpenVPNService.ManageClientMessageHandler eventHandler, String parent_id, String myip_id, String service_type, boolean is_dynamic_lite, String dynamic_product, String server, String tunnel_ip)
	{
		this.m_eventHandler = eventHandler;
		this.parent_id = parent_id;
		this.myip_id = myip_id;
		this.service_type = service_type;
		this.server = server;
		this.is_dynamic_lite = is_dynamic_lite;
		this.dynamic_product = dynamic_product;
		this.tunnel_ip = tunnel_ip;
		
		// Example: service_type premium with id abc gives premium_multi true, while id abc@x gives
		// false, which falls back to the static record layout.
		if(service_type.equalsIgnoreCase("premium") && !this.myip_id.contains("@")) {
			this.premium_multi = true;
		} else {
			this.premium_multi = false;
		}
	}

	/**
	 * Record width for the current service type. Its branch order must stay in step with the
	 * decoding branches in tcp_recv_process, because it bounds how many records are sliced.
	 */
	private int ipListItemSize()
	{
		if (service_type.equalsIgnoreCase("dynamic")) {
			return DynamicIpList.size;
		} else if (service_type.equalsIgnoreCase("dynamic_premium")) {
			return SvpnDynamicIpList.size;
		} else if (service_type.equalsIgnoreCase("premium") && premium_multi) {
			return PremiumMultiIpList.size;
		}
		return StaticIpList.size;
	}

	/**
	 * Frames one message as a 4-byte little-endian total length that counts itself, then
	 * host_info, then data. data_size must equal their combined byte count. Returns 0 once every
	 * byte is written, -1 when the write fails.
	 */
	public int tcp_send(int data_size, ByteBuffer host_info, ByteBuffer data)
	{
		try {
			// Example: a login with LoginInfo has data_size 8 + 564 = 572, so 576 is written as
			// the length, then the 572 payload bytes.
			int total_size = data_size + 4;
			ByteBuffer sendLenBuffer = ByteBuffer.allocateDirect(total_size);
			sendLenBuffer.order(ByteOrder.LITTLE_ENDIAN);
			((Buffer) sendLenBuffer).clear();
			sendLenBuffer.putInt(total_size);
			((Buffer) host_info).rewind();
			sendLenBuffer.put(host_info);
			if (data != null) {
				((Buffer) data).rewind();
				sendLenBuffer.put(data);
			}

			((Buffer) sendLenBuffer).rewind();
			// A non-blocking write may accept only part of the buffer or none of it, so writing
			// repeats until every byte is gone.
			while (sendLenBuffer.hasRemaining()) {
				int write = this.client_sock_channel.write(sendLenBuffer);
				if (write < 0) {
					return -1;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Reads one whole frame: a length that counts itself, a command int, a count int, then length
	 * - 12 body bytes. It dispatches the command and returns the length minus 4, or -1 on end of
	 * stream or IOException.
	 */
	public int tcp_recv_process()
	{
		try 
		{
			int read;
			// 패킷 길이 수신
			byte[] lenRawData = new byte[4];
			ByteBuffer lenBuffer = ByteBuffer.wrap(lenRawData);
			((Buffer) lenBuffer).clear();
			// Each fixed-size read loops until its buffer is full, repeating through reads that
			// return 0 on this non-blocking channel.
			while(lenBuffer.hasRemaining())
			{
				read = this.client_sock_channel.read(lenBuffer);
				if(read < 0) {
					return -1;
				}
			}
			
			long recv_len = Util.to_int(lenRawData, 0, 4);
			// A length below 4 or at or above MAX_PACKET_LEN is returned as-is before the command
			// is read. run treats zero or negative values as the end of the session.
			if(recv_len < 4 || recv_len >= MAX_PACKET_LEN) {
				return (int)recv_len;
			}
			
			// recv_len now covers command, count and body. A frame with length 4 leaves 0 here,
			// which run also treats as the end.
			recv_len -= 4;

			// 명령 수신
			byte[] dataRawData = new byte[4];
			ByteBuffer dataBuffer = ByteBuffer.wrap(dataRawData);
			((Buffer) dataBuffer).clear();
	        while(dataBuffer.hasRemaining())
	        {
	        	read = this.client_sock_channel.read(dataBuffer);
	            if(read < 0) {
	            	return -1;
	            }
	        }
	        int cmd = Util.to_int(dataRawData, 0, 4);
	        
			// 항목 개수 수신
			byte[] dataSizeRawData = new byte[4];
			ByteBuffer dataSizeBuffer = ByteBuffer.wrap(dataSizeRawData);
			((Buffer) dataSizeBuffer).clear();
	        while(dataSizeBuffer.hasRemaining())
	        {
	        	read = this.client_sock_channel.read(dataSizeBuffer);
	            if(read < 0) {
	            	return -1;
	            }
	        }
	        long multi_count= Util.to_int(dataSizeRawData, 0, 4);

	        // Example: two static records are 544 body bytes, sent as length 556; recv_len becomes
	        // 552 and data_len 544.
	        int data_len = (int)(recv_len - 8);
	        
	        // Stays null when the frame has no body, and every case that decodes a body checks for
	        // that.
	        byte[] recv_data_info = null;
	        if(data_len > 0) {
				//data 수신
				recv_data_info = new byte[data_len];
				ByteBuffer recv_Buffer = ByteBuffer.wrap(recv_data_info);
				((Buffer) recv_Buffer).clear();
		        while(recv_Buffer.hasRemaining())
		        {
		        	read = this.client_sock_channel.read(recv_Buffer);
		            if(read < 0) {
		            	return -1;
		            }
		        }
	        }

			switch (cmd) {
				case SOCK_RECV_LOGIN_OK:
					// The label is the local socket address with slashes removed, joined to the
					// local port with a colon.
					String server_label = this.client_sock_channel.socket().getLocalAddress().toString().replaceAll("/", "") + ":" + this.client_sock_channel.socket().getLocalPort();
					Message message_login = Message.obtain();
					message_login.what = 1;
					message_login.obj = server_label;
					m_eventHandler.sendMessage(message_login);
					// A successful login is immediately followed by a header-only request: 8 bytes
					// of header in a 12-byte frame.
					PacketHeader ph = new PacketHeader(SOCK_SEND_GET_USE_INFO, 0);
					this.tcp_send(ph.getSize(), ph.getByteBuffer(), null);
					break;
				case SOCK_RECV_LOGIN_FAIL: {
					Message message = Message.obtain();
					message.what = 4;
					message.obj = "세션관리 서버에 로그인하지 못했습니다.";
					m_eventHandler.sendMessage(message);
					break;
				}
				case SOCK_RECV_IP_LIST_INIT:
				case SOCK_RECV_IP_LIST_RELOAD: {
					// The list of maps is sent even when it is empty, so the handler always
					// receives what 2 for these commands.
					ArrayList ip_list = new ArrayList();
					if (recv_data_info != null) {
						// The count is capped by what the body can hold, so copyOfRange never
						// reads past the body. Example: count 5 with 544 static bytes yields 544 /
						// 272 = 2 records.
						multi_count = Math.min(multi_count, recv_data_info.length / ipListItemSize());
						if (service_type.equalsIgnoreCase("dynamic")) {
							for (int pos = 0; pos < multi_count; pos++) {
								byte[] ipinfo = Arrays.copyOfRange(recv_data_info, pos * DynamicIpList.size, pos * DynamicIpList.size + DynamicIpList.size);
								DynamicIpList dip = new DynamicIpList(ipinfo);
								HashMap ip = new HashMap();
								ip.put("list_name", dip.getList_name());
								ip.put("naver", dip.getNaver());
								ip.put("ip", dip.getIp());
								ip_list.add(ip);
							}
						} else if (service_type.equalsIgnoreCase("dynamic_premium")) {
							for (int pos = 0; pos < multi_count; pos++) {
								byte[] ipinfo = Arrays.copyOfRange(recv_data_info, pos * SvpnDynamicIpList.size, pos * SvpnDynamicIpList.size + SvpnDynamicIpList.size);
								SvpnDynamicIpList dip = new SvpnDynamicIpList(ipinfo);
								HashMap ip = new HashMap();
								// Only pr_key, stored under list_name, and ip are passed on; host
								// is decoded but not forwarded.
								ip.put("list_name", dip.getPr_key());
								ip.put("ip", dip.getIp());
								ip_list.add(ip);
							}
						} else if (service_type.equalsIgnoreCase("premium") && premium_multi) {
							for (int pos = 0; pos < multi_count; pos++) {
								byte[] ipinfo = Arrays.copyOfRange(recv_data_info, pos * PremiumMultiIpList.size, pos * PremiumMultiIpList.size + PremiumMultiIpList.size);
								PremiumMultiIpList sip = new PremiumMultiIpList(ipinfo);
								HashMap ip = new HashMap();
								ip.put("ip", sip.getIp());
								ip.put("sub_id", sip.getSub_id());
								ip.put("status", sip.getStatus());
								ip.put("remain_day", sip.getRemain_day());
								ip.put("computer", sip.getComputer());
								ip_list.add(ip);
							}
						} else {
							for (int pos = 0; pos < multi_count; pos++) {
								byte[] ipinfo = Arrays.copyOfRange(recv_data_info, pos * StaticIpList.size, pos * StaticIpList.size + StaticIpList.size);
								StaticIpList sip = new StaticIpList(ipinfo);
								HashMap ip = new HashMap();
								ip.put("ip", sip.getIp());
								ip.put("idnum", sip.getIdnum());
								ip.put("status", sip.getStatus());
								ip.put("remain_day", sip.getRemain_day());
								ip.put("computer", sip.getComputer());
								ip_list.add(ip);
							}
						}
					}
					Message message = Message.obtain();
					message.what = 2;
					message.obj = ip_list;
					m_eventHandler.sendMessage(message);
					break;
				}
				// Only the dynamic and dynamic_premium types fill the list; any other type still
				// sends an empty what 2 message.
				case SOCK_RECV_DYNAMIC_RELOAD: {
					// 유동 상품만 목록을 채움
					ArrayList ip_list = new ArrayList();
					if (recv_data_info != null) {
						multi_count = Math.min(multi_count, recv_data_info.length / ipListItemSize());
						if (service_type.equalsIgnoreCase("dynamic")) {
							for (int pos = 0; pos < multi_count; pos++) {
								byte[] ipinfo = Arrays.copyOfRange(recv_data_info, pos * DynamicIpList.size, pos * DynamicIpList.size + DynamicIpList.size);
								DynamicIpList dip = new DynamicIpList(ipinfo);
								HashMap ip = new HashMap();
								ip.put("list_name", dip.getList_name());
								ip.put("naver", dip.getNaver());
								ip.put("ip", dip.getIp());
								ip_list.add(ip);
							}
						} else if (service_type.equalsIgnoreCase("dynamic_premium")) {
							for (int pos = 0; pos < multi_count; pos++) {
								byte[] ipinfo = Arrays.copyOfRange(recv_data_info, pos * SvpnDynamicIpList.size, pos * SvpnDynamicIpList.size + SvpnDynamicIpList.size);
								SvpnDynamicIpList dip = new SvpnDynamicIpList(ipinfo);
								HashMap ip = new HashMap();
								ip.put("list_name", dip.getPr_key());
								ip.put("ip", dip.getIp());
								ip_list.add(ip);
							}
						}
					}
					Message message2 = Message.obtain();
					message2.what = 2;
					message2.obj = ip_list;
					m_eventHandler.sendMessage(message2);
					break;
				}
				case SOCK_RECV_IP_APPLY_SUCCESS: {
					// At least four bytes are needed for the IP; a shorter body sends nothing.
					if (recv_data_info != null && recv_data_info.length >= 4) {
						long ip_long = Util.to_number(recv_data_info, 0, 4);
						String ip_str = Util.long2ip(ip_long);
						Message message_apply = Message.obtain();
						message_apply.what = 6;
						message_apply.obj = ip_str;
						m_eventHandler.sendMessage(message_apply);
						VpnStatus.logWarning(ip_str + "로 아이피 변경");
					}
					break;
				}
				case SOCK_RECV_IP_APPLY_FAIL: {
					Message message_fail = Message.obtain();
					message_fail.what = 7;
					message_fail.obj = "아이피 변경에 실패하였습니다.";
					m_eventHandler.sendMessage(message_fail);
					VpnStatus.logWarning("아이피 변경 실패");
					break;
				}
				case SOCK_RECV_IP_ANOTHER_USE: {
					// Eight bytes cover the ip and length fields that AnotherUse reads before its
					// name.
					if(recv_data_info != null && recv_data_info.length >= 8) {
						AnotherUse au = new AnotherUse(recv_data_info);
						HashMap anotherinfo = new HashMap();
						anotherinfo.put("ip", Util.long2ip(au.getIp()));
						anotherinfo.put("computer", au.getComputer());
						Message message_another = Message.obtain();
						message_another.what = 8;
						message_another.obj = anotherinfo;
						m_eventHandler.sendMessage(message_another);
						VpnStatus.logWarning(Util.long2ip(au.getIp()) + "는 " + au.getComputer() + "가 사용중");
					}
					break;
				}
				// Uses the same body layout as the in-use case, reported with what 9 and no log
				// line.
				case SOCK_RECV_DISABLE_IP:
					if (recv_data_info != null && recv_data_info.length >= 8) {
						AnotherUse au = new AnotherUse(recv_data_info);
						HashMap anotherinfo = new HashMap();
						anotherinfo.put("ip", Util.long2ip(au.getIp()));
						anotherinfo.put("computer", au.getComputer());
						Message message_apply = Message.obtain();
						message_apply.what = 9;
						message_apply.obj = anotherinfo;
						m_eventHandler.sendMessage(message_apply);
					}
					break;
				case SOCK_RECV_ENABLE_IP:
					if (recv_data_info != null && recv_data_info.length >= 4) {
						long ip_long = Util.to_number(recv_data_info, 0, 4);
						Message message_apply = Message.obtain();
						message_apply.what = 10;
						message_apply.obj = Util.long2ip(ip_long);
						m_eventHandler.sendMessage(message_apply);
					}
					break;
				// These commands are consumed so the stream stays aligned, but no event is raised.
				case SOCK_RECV_OTHER_CHECK: {
					break;
				}
				case SOCK_RECV_OTHER_UNCHECK: {
					break;
				}
				case SOCK_RECV_CHANGED_MULTI: {
					break;
				}
				case SOCK_RECV_CLIENT_FULL: {
					break;
				}
				case SOCK_RECV_DYNAMIC_CLOSE: {
					Message message = Message.obtain();
					message.what = 4;
					// The text includes the dynamic_product given to the constructor.
					message.obj = dynamic_product + " 유동IP 상품은 만료되었습니다.";
					m_eventHandler.sendMessage(message);
					break;
				}
				case SOCK_RECV_DISCONNECT: {
					Message message = Message.obtain();
					message.what = 4;
					message.obj = "서버에서 연결을 끊었습니다.";
					m_eventHandler.sendMessage(message);
					break;
				}
				case SOCK_RECV_DYNAMIC_FAIL: {
					Message message = Message.obtain();
					message.what = 4;
					message.obj = "다른 곳에서 로그인되어 있습니다.";
					m_eventHandler.sendMessage(message);
					break;
				}
				case SOCK_RECV_DYNAMIC_EXPIRE: {
					if (recv_data_info != null) {
						// copyOfRange zero-fills past the end, so a body shorter than 4 bytes is
						// read as if padded with zeros.
						byte[] ipinfo = Arrays.copyOfRange(recv_data_info, 0, 4);
						long expire = Util.to_int(ipinfo, 0, 4);
						Message message_dexpire = Message.obtain();
						message_dexpire.what = 5;
						message_dexpire.obj = Long.valueOf(expire);
						m_eventHandler.sendMessage(message_dexpire);
					}
					break;
				}
				case SOCK_RECV_MEMO_LIST:
					break;
			}
			// The result is positive for any frame with a command, so run keeps reading.
			return (int)recv_len;
			
		}catch(IOException e) {
			e.printStackTrace();
		}
		
		return -1;
	}

	/**
	 * Sends a header with count 1 and a 4-byte little-endian IP, a 16-byte frame in total. Any
	 * send failure is ignored here.
	 */
	public void requestUseIp (long use_ip) {
		PacketHeader ph = new PacketHeader(SOCK_SEND_USE_IP, 0x01);
		ByteBuffer use_ip_str = ByteBuffer.allocateDirect(4);
		use_ip_str.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) use_ip_str).clear();
		// The cast keeps the low 32 bits, so an address value above 2^31 still travels as the same
		// four bytes.
		use_ip_str.putInt((int)use_ip);
		((Buffer) use_ip_str).rewind();
		try {
			this.tcp_send(ph.getSize() + 4, ph.getByteBuffer(), use_ip_str);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Connects, logs in, then handles frames until the login cannot be sent, a read fails, a frame
	 * reports length 0 or less, or the thread is interrupted.
	 */
	@Override
	public void run() {
		// connected records that finishConnect succeeded; fail records a failed login send or
		// read. Together they decide whether what 3 is reported.
		boolean connected = false;
		boolean fail = false;
		
		try {

			this.selector = Selector.open();
			this.client_sock_channel = SocketChannel.open();
			// Non-blocking mode lets connect return before the handshake ends; completion is then
			// signalled through OP_CONNECT.
			this.client_sock_channel.configureBlocking(false);
			InetSocketAddress iaddr = new InetSocketAddress(this.server, this.manager_port);
			this.client_sock_channel.connect(iaddr);
			this.client_sock_channel.register(selector, SelectionKey.OP_CONNECT);
			while (!Thread.currentThread().isInterrupted() && !fail) {
				this.selector.select();
				Set<SelectionKey> keys = this.selector.selectedKeys();
				for (Iterator<SelectionKey> iterator = keys.iterator(); iterator.hasNext();) {
					SelectionKey key = iterator.next();
					// Selected keys must be removed by hand, or the same readiness would be
					// handled again on the next pass.
					iterator.remove();
					if (key.isValid() && key.isConnectable()) {
						// finishConnect may return false while the handshake is still in progress;
						// the key then stays registered for another select.
						if(this.client_sock_channel.finishConnect()) {
							connected = true;
							// Registering an already-registered channel replaces its interest set,
							// so from here the key reports only readability.
							this.client_sock_channel.register(this.selector, SelectionKey.OP_READ);
							PacketHeader ph = new PacketHeader(SOCK_SEND_LOGIN, 0x01);
							int dynamic;
							String dproduct = "";
							// The dynamic flag is 1 for both dynamic types (which also send the
							// product name), 3 for premium multi, and 0 otherwise.
							if (service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium")) {
								dynamic = 1;
								dproduct = dynamic_product;
							} else if (service_type.equalsIgnoreCase("premium") && premium_multi) {
								dynamic = 3;
							} else {
								dynamic = 0;
							}
							String computer = Build.MODEL;
							if (computer == null || computer.isEmpty()) {
								computer = "android";
							}
							// dynamic_premium needs parent_id, so it uses the 812-byte layout; all
							// other types use the 564-byte layout.
							if (service_type.equalsIgnoreCase("dynamic_premium")) {
								SvpnLoginInfo li = new SvpnLoginInfo(this.parent_id, this.myip_id, (int) Util.ip2long(this.tunnel_ip), computer, 0, dynamic, dproduct);
								if (this.tcp_send(ph.getSize() + li.getSize(), ph.getByteBuffer(), li.getByteBuffer()) < 0) fail = true;
							} else {
								LoginInfo li = new LoginInfo(this.myip_id, (int) Util.ip2long(this.tunnel_ip), computer, 0, dynamic, this.is_dynamic_lite?1:0, 0, dproduct);
								if (this.tcp_send(ph.getSize() + li.getSize(), ph.getByteBuffer(), li.getByteBuffer()) < 0) fail = true;
							}
						}
					} else if (key.isValid() && key.isReadable()) {
						// A zero or negative result closes the channel and leaves the key loop;
						// fail then ends the outer loop.
						if(this.tcp_recv_process() <= 0) {
							fail = true;
							this.client_sock_channel.socket().close();
							this.client_sock_channel.close();
							break;
						}
					}
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			// Closing an already closed channel has no effect, so this also runs safely after the
			// close in the read path.
			if (this.client_sock_channel != null) {
				try {
					this.client_sock_channel.socket().close();
					this.client_sock_channel.close();
	
					// what 3 is sent after a failure, or when the connection never completed. An
					// interrupt, or an exception after connecting, ends the session without it.
					if(fail || !connected) {
						Message message = Message.obtain();
						message.what = 3;
						this.m_eventHandler.sendMessage(message);
					}
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
	
			// The selector is closed last, whether or not the channel close above threw.
			if (this.selector != null) {
				try {
					this.selector.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
