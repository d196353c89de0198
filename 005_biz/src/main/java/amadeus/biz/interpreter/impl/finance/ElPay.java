/*
 * Drives a card payment terminal over TCP with short binary frames, where each frame starts with a
 * class byte, an instruction byte and a length byte. Replies are read back as lowercase hex
 * strings. Terminals come from settings through execute and setTerminals into the static terminal
 * map. bookAmount looks one up, opens a socket, registers, authorizes the amount, then ends the
 * card session and closes the socket. Most exchanges pair a write2Socket call with a read; a reply
 * equal to OK is a plain acknowledgement, and other replies are answered with OK_BYTE.
 */
package amadeus.biz.interpreter.impl.finance;

import amadeus.biz.command.Command;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class ElPay implements ServiceProvider {

	/**
	 * Single shared instance returned by getInstance; the terminal map and SOCKETTIMEOUT are
	 * static as well, so every caller sees the same settings.
	 */
	private static ServiceProvider instance = new ElPay();
	/**
	 * Read timeout in milliseconds applied to newly opened sockets; setTerminals replaces it from
	 * the "timeout" setting, which is given in seconds.
	 */
	private static int SOCKETTIMEOUT=30000;
	/**
	 * The hex form that read returns for the three-byte reply OK_BYTE with a zero length byte, so
	 * read(...).equals(OK) tests for exactly that reply.
	 */
	private static String OK = "800000";
	private static byte[] OK_BYTE=new byte[]{(byte)0x80 , 0x00, 0x00};
	/**
	 * Timestamp pattern for log lines; hh is the 12-hour clock and there is no AM/PM marker.
	 */
	SimpleDateFormat df= new SimpleDateFormat("hh:mm:ss");
	
	
	/**
	 * Manual run against one terminal: converts sample amounts, opens a socket to the host and
	 * port from the elpay.host and elpay.port system properties, and registers.
	 */
	public static void main(final String[] args) throws AmadeusException {
		
		ElPay el = (ElPay)ElPay.getInstance();
		el.transformbalance(0.01);
		el.transformbalance(0.1);
		el.transformbalance(5.80 );
	
		final Socket socket = el
				.socketopen(System.getProperty("elpay.host", "192.168.0.24"), Integer.getInteger("elpay.port", 20007));
		
		// Calibermaster Password 
		byte[] pinmaster=new byte[]{0x00, 0x12, 0x23 };
		ServiceProviderResult r=el.registration(socket, pinmaster);
		if ("".equals("")) return;
		if (r.isSuccess()) {
			double amount=5.80;
			el.autorization(socket, amount);
		}
		el.socketclose(socket);
		System.out.println("Programm beendet");
	}
	
	// Amount in cents as three bytes, each holding two decimal digits
	private byte[] transformbalance(double test ){
		// The double is scaled to cents and rounded to the nearest cent. Amounts above 9999.99
		// need more than six digits, and substring then drops the low digits.
		Double ret=test*100;
		int l=(int)Math.round(ret);
		String t=String.format("%06d", l);
		String t1=t.substring(0, 2);
		String t2=t.substring(2, 4);
		String t3=t.substring(4, 6);
		
		byte[] retbyte = new byte[3];
		// Decoding the decimal digit pairs as hex puts one digit in each nibble. For example, 5.80
		// gives 580 and "000580", so the bytes are 0x00, 0x05, 0x80; 0.01 gives 0x00, 0x00, 0x01.
		retbyte[0]=Integer.decode("0x"+t1).byteValue();
		retbyte[1]=Integer.decode("0x"+t2).byteValue();
		retbyte[2]=Integer.decode("0x"+t3).byteValue();
		
		return retbyte;
		
	}

	/**
	 * Connects with a one-second connect timeout and returns null when the host cannot be resolved
	 * or the connection fails, so callers test for null before using the socket.
	 */
	private Socket socketopen(String ip, int port) {
		Socket socket=null;
		try {
			InetAddress inteAddress = InetAddress.getByName(ip);
			InetSocketAddress socketAddress = new InetSocketAddress(inteAddress, port);
			socket = new Socket();
			// Set before connecting, so any later read that waits longer than SOCKETTIMEOUT throws
			// SocketTimeoutException, which read turns into null.
			socket.setSoTimeout(SOCKETTIMEOUT);
			try {
		        socket.connect(socketAddress, 1000);
			} catch (IOException e1) {
				return null;
			}
			
			socket.isConnected();
			return socket;
		} catch (IOException e) {
			e.printStackTrace(); 
			return socket;
		}
	}

	/**
	 * Ends the card session on the terminal before closing the socket; exceptions from that
	 * exchange or from closing are swallowed, so this method does not throw.
	 */
	private void socketclose(Socket s) {
		if (s!=null) {
			try {
				// closeCardSession stops at the first missing reply, but that read may wait for
				// the full read timeout and then send the abort frame before the socket closes.
				closeCardSession(s);
				s.getInputStream().close();
			    s.close();

			} catch (Exception e) {
			}
		}
		
	}

	/**
	 * Logs the bytes as spaced hex with a timestamp, then writes and flushes. An IOException
	 * becomes AmadeusException; otherwise the result is always true.
	 */
	private boolean write2Socket(byte[] wrte, DataOutputStream writebuffer) throws AmadeusException {

		StringBuilder logit=new StringBuilder();
		for (int i = 0; i < wrte.length; i++) {
			logit.append(String.format("%02x ",wrte[i]));
		}
		System.out.println(df.format(new Date())+"--> "+logit.toString());
		try {
	
		writebuffer.write(wrte);
		writebuffer.flush();
		return true;
		
		} catch (IOException e) {
			throw new AmadeusException("could not write to Socket");
		}
	}
	
	/**
	 * Reads one reply, sending the abort frame if the read times out.
	 */
	private String read(Socket socket) {
		return read(socket, true);
	}
	
	/**
	 * Reads one frame: three header bytes, then as many data bytes as the third byte says, each
	 * appended as two hex digits. Example: 80 00 00 gives "800000" and reads nothing more; 06 0f
	 * 02 aa bb gives "060f02aabb". Returns null on timeout, end of stream or any other exception.
	 */
	private String read(Socket socket, boolean sendabort) {
		String messageString="";
		
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte zero = in.readByte();
			byte one = in.readByte();
			Byte two = in.readByte();
			
			messageString+= String.format("%02x", zero);
			
			messageString+= String.format("%02x", one);
			messageString+= String.format("%02x", two);
			
			int bytesToRead = (two&0xff);
			// A length byte of 255 means the length follows in two more bytes, the first one
			// low-order; ff then 10 01 gives 0x0110, so 272 bytes are read. These two bytes are
			// not added to the returned string.
			if (bytesToRead == 255) {
				
				byte high = in.readByte();
				byte low = in.readByte();
				int hithint = high&0xff;	
				int lowint = low&0xff;				
				 bytesToRead = hithint | (lowint << 8);

			}
			
			for (int i = 0; i < bytesToRead; i++) {
				byte readb = in.readByte(); 
				messageString+= String.format("%02x", readb);				
			}
			
		} catch (SocketTimeoutException e) {
			// sendAbbort reads with sendabort false, so a timeout inside it does not start another
			// abort.
			if (sendabort) {
				  
				  sendAbbort(socket);
			}
			return null;
		} catch (EOFException e) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		logReadMessage(messageString);
		
		return messageString;
	}
	
	/**
	 * Prints the reply as spaced hex pairs and again as characters, with "__" for bytes that are
	 * not printable ASCII; for example, "41" prints as "A".
	 */
	private void logReadMessage(String message) {
		// Dump it
		StringBuilder messagehex = new StringBuilder();
		StringBuilder chars = new StringBuilder();
		for (int i = 0; i < message.length(); i = i+2) {
			String hex=StringUtils.substring(message, i, i+2);
			messagehex.append(hex + " " );
			int t=Integer.parseInt(hex, 16);
			char digit= (char)t;
			if (StringUtils.isAsciiPrintable(""+digit))	chars.append(digit + "  ");	
			else chars.append("__ ");
		}
		System.out.println(df.format(new Date())+" <-- " + messagehex.toString());
		System.out.println("Daten:       " + chars.toString());
	}
	
	/**
	 * Tests one bit of a byte given as two hex digits; a bit number of 8 or more returns false.
	 * Example: "05" with bit 2 gives 0x05 & 0x04 = 4, so the result is true.
	 */
	private boolean CheckBitSet(String hexinString, int BitNumber) {
		byte b=(byte) (Integer.parseInt(hexinString, 16) & 0xFF);
		if (BitNumber<8) return (b & 1 << BitNumber) > 0;
		return false;
	}
	
	/**
	 * After the first reply the read timeout is lowered to 1 ms, so the acknowledgement loop ends on
	 * the first gap; the earlier timeout is restored afterwards. Each reply that is not the OK status is acknowledged
	 * with OK_BYTE until OK arrives or a read returns null.
	 */
	private ServiceProviderResult sendAbbort( Socket socket ){
		byte[] closesession = { 0x06, (byte)0xb0, 0x00 };
		// The current timeout is saved so the finally block can restore it after the 1 ms setting
		// below.
		int timeout=SOCKETTIMEOUT;
		try {
			System.out.println("Send Abbort");
			timeout=socket.getSoTimeout();
			DataOutputStream writebufferwrite = new DataOutputStream(socket.getOutputStream());
			write2Socket(closesession, writebufferwrite);
			// If this first reply is null, read.equals throws and the catch returns FAILURE.
			String read=read(socket,false);
			socket.setSoTimeout(1);
			boolean ende=false;
			while (!ende) {
				if (!read.equals(OK))
				{
					write2Socket(OK_BYTE, writebufferwrite);
					read=read(socket, false);
					if (read==null) 
						return new ServiceProviderResult(
							ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
				} else ende=true;
			}
			if (!read.equals(OK)) return new ServiceProviderResult(
					ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
		} catch (Exception e) {
			return new ServiceProviderResult(
					ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
		} finally {
			try {
				socket.setSoTimeout(timeout);
			} catch (SocketException e) {
			}
		}
		return new ServiceProviderResult(
				ServiceProviderResult.TransactionResult.SUCCESS,"OK");
	}
	
	/**
	 * Makes no terminal exchange and always reports success.
	 */
	private ServiceProviderResult initialisation( Socket s) {
		
		return new ServiceProviderResult(
				ServiceProviderResult.TransactionResult.SUCCESS,"");

	}
	
	/**
	 * Sends two frames in order, each followed by one reply; a reply other than OK is acknowledged
	 * with OK_BYTE before the next frame. A null reply returns FAILURE at once, so the second
	 * frame is then not sent; any exception also gives FAILURE.
	 */
	private ServiceProviderResult closeCardSession( Socket socket ){
		byte[] closesession = { 0x06, (byte)0xc5, 0x00 };
		byte[] abmeldung = { 0x06, (byte)0x02, 0x00 };
		try {  
			System.out.println("Close CardSession ElPay");

			DataOutputStream writebufferwrite = new DataOutputStream(socket.getOutputStream());
			write2Socket(closesession, writebufferwrite);
			String read=read(socket); 
			if (read==null) return new ServiceProviderResult(
					ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
			if (!read.equals(OK)) write2Socket(OK_BYTE, writebufferwrite);
			System.out.println("Abmeldung ElPay");
			write2Socket(abmeldung, writebufferwrite);
			read=read(socket);
			if (read==null) return new ServiceProviderResult(
					ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
			if (!read.equals(OK)) write2Socket(OK_BYTE, writebufferwrite);
			
			
			return new ServiceProviderResult(
					ServiceProviderResult.TransactionResult.SUCCESS,"OK");
		} catch (Exception e) {
		}
		return new ServiceProviderResult(
				ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
	}
	

	/**
	 * Returns the keys of the terminal map, which setTerminals stores upper-cased; the order
	 * follows the map's iteration and is not sorted.
	 */
	public List<String> getTerminalsbyName() {
		List<String> ret=new ArrayList<String>();
		for (Map.Entry<String, Terminal> t:  terminal.entrySet()) {
			ret.add(t.getKey());
		}
		return ret;
	}
	
	
	/**
	 * Sends the nine-byte frame, then expects the OK reply followed by a second reply, which it
	 * acknowledges. Success needs the fifth byte of that second reply (hex characters 8 to 10) to
	 * be "00". A null socket gives SERVER_NOT_REACHABLE, and every other path gives FAILURE.
	 */
	private ServiceProviderResult registration( Socket socket , byte[] pinmaster) throws AmadeusException {
		System.out.println(df.format(new Date())+" Registration ElPay");
		if (pinmaster.length!=3) pinmaster=new byte[]{0x00, 0x12, 0x34};
		if (socket==null) return new ServiceProviderResult(
				ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE,"Fehler");
		try {
			   int timeout=socket.getSoTimeout();
			   if (timeout<1000) socket.setSoTimeout(5000);
			   System.out.println(df.format(new Date())+" Timeout: registration: "+timeout);
			  } catch (SocketException e1) {
			   e1.printStackTrace();
			  }
		byte[] byteslist = new byte[9];

		byteslist[0] = 0x06; // Class
		byteslist[1] = 0x00; // Instruction 
		// Length 6 counts the six bytes that follow: the three PIN bytes and three further fixed
		// bytes.
		byteslist[2] = 0x06; // Length

		byteslist[3] = pinmaster[0];
		byteslist[4] = pinmaster[1];
		byteslist[5] = pinmaster[2];

		byteslist[6] = (byte)0x8e;
		byteslist[7] = 0x09;
		byteslist[8] = 0x78;

		try {
			DataOutputStream writebufferwrite = new DataOutputStream(socket.getOutputStream());
			write2Socket(byteslist, writebufferwrite);
			// Aweiitere MApdus
			socket.setSoTimeout(2000);
			String read=read(socket);
			//Status
			if (read!=null && read.equals(OK)) {
				read=read(socket);
				if (read==null) {
					sendAbbort(socket);
					System.out.println(df.format(new Date())+"  Nothing to read");
					return new ServiceProviderResult(
							ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
				} else write2Socket(OK_BYTE, writebufferwrite);
				
				// Quittung
				String statusByteinHex=StringUtils.substring(read, 8, 10);
				// Hex characters 8 to 10 are the fifth byte of the frame, the second byte after
				// the three-byte header.
				if ("00".equals(statusByteinHex)) {
					System.out.println(df.format(new Date())+"  Registration OK: "+read);
					return new ServiceProviderResult(
							ServiceProviderResult.TransactionResult.SUCCESS,"OK");
				}
				
			} else {
				System.out.println(df.format(new Date())+" Nothing read");
				return new ServiceProviderResult(
						ServiceProviderResult.TransactionResult.FAILURE,"Fehler");

			}

		} catch (IOException e) {	
			e.printStackTrace();
		}
		return new ServiceProviderResult(
				ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
	}
	
	/**
	 * Sends an eight-byte frame and, after the OK reply, loops over further replies, acknowledging
	 * each one. Replies with instruction "ff" are skipped. The first reply with instruction "0f"
	 * decides the result from its fourth byte: "00" and "F0" succeed, and the other listed codes
	 * add a German description to the FAILURE text. A null reply sends the abort frame and returns
	 * FAILURE.
	 */
	private ServiceProviderResult statusEnquiry(Socket socket, byte[] pinmaster){
		
		if (socket==null) return new ServiceProviderResult(
				ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE,"Fehler");
		try {
			if (pinmaster.length!=3) pinmaster=new byte[]{0x00, 0x12, 0x34};
			byte[] byteslist = new byte[8];
			byteslist[0] =  0x05; // Class
			byteslist[1] =  0x01; // Instruction 
			byteslist[2] =  0x05; // Length
			
			byteslist[3] = pinmaster[0];
			byteslist[4] = pinmaster[1];
			byteslist[5] = pinmaster[2];
			
			byteslist[6] =  0x03;
				
			byteslist[7] =  0x02;
		
			System.out.println(df.format(new Date())+" StatusEnquiry ElPay");
			DataOutputStream writebufferwrite = new DataOutputStream(socket.getOutputStream());
			write2Socket(byteslist, writebufferwrite);
			String read=read(socket);
			// A null reply makes equals throw, and the empty catch turns that into the FAILURE
			// result at the end.
			if (!read.equals(OK)) return new ServiceProviderResult(
					ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
			
			boolean ende=false;
			
			while (!ende) {
				read = read(socket);
				if (read != null) {
					write2Socket(OK_BYTE,writebufferwrite);
					getzvtclass(read);
				
					String zvtinstr=getzvtinstr(read);
					if ("ff".equalsIgnoreCase(zvtinstr)) {
						continue;
						
					} else {
						if ("0f"
								.equalsIgnoreCase(zvtinstr)) {
							// Hex characters 6 to 8 are the first byte after the header,
							// upper-cased for the switch so that "c2" and "C2" both match.
							String status = StringUtils.substring(read, 6, 8);
							String error = " Terminal Status 0x" + status;							
							switch (status.toUpperCase()) {
								case "00":
									System.out.println(df.format(new Date())+" StatusEnquiry ElPay OK");
									return new ServiceProviderResult(
											ServiceProviderResult.TransactionResult.SUCCESS,"OK");
								case "51":
									error += " Initialsierung notwendig";
									
									break;
								case "C2":
									error += " Diagnose notwendig";
									break;
								case "9C":
									error += " SoftwareUPdate wird gerade durchgef\u00fchrt";
									break;
								case "62":
									error += " Datum falsch";
									break;
								case "F0":
									System.out.println(df.format(new Date())+" StatusEnquiry ElPay OK");
									return new ServiceProviderResult(
											ServiceProviderResult.TransactionResult.SUCCESS,"OK");
								default:
									break;
							}
							return new ServiceProviderResult(
									ServiceProviderResult.TransactionResult.FAILURE,error);
						}
					}
				} else 	{sendAbbort(socket); ende=true; break;}
			}
		} catch (Exception e) {
		}
		return new ServiceProviderResult(
				ServiceProviderResult.TransactionResult.FAILURE,"Fehler");

	}
	/**
	 * Rejects amounts above 10000 and sends a ten-byte frame ending in the three amount bytes.
	 * After the OK reply, a loop reads, acknowledges and classifies each reply until one decides
	 * the result. SUCCESS comes only from a reply with class "06" and instruction "0F".
	 */
	private ServiceProviderResult autorization(Socket socket, double amount) throws AmadeusException {

		System.out.println(df.format(new Date())+" Autorization for "+amount);

		if (socket==null) 	return new ServiceProviderResult(
				ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE,"Fehler");
		
		try {
			// Each read may wait sixty seconds; a read that still times out sends the abort frame
			// and ends with the "Kundeneingabe" failure.
			socket.setSoTimeout(60000);
		} catch (SocketException e2) {
			e2.printStackTrace();
		}
		if (amount > 10000) return new ServiceProviderResult(
				ServiceProviderResult.TransactionResult.FAILURE,"Betrag zu hoch");
		
		byte[] balance = transformbalance(amount);
		
		byte[] byteslist = new byte[10];                 
		byteslist[0] = 0x06;	  // BMP Klasse
		byteslist[1] = 0x01;	  // BMP Intruction 
		// Length 7 counts the seven bytes after the header: the byte 0x04, three zero bytes and
		// the three amount bytes.
		byteslist[2] = 0x07;
		byteslist[3] = 0x04;
		
		
		byteslist[4] = 0x00;
		byteslist[5] = 0x00;
		byteslist[6] = 0x00;
		
		byteslist[7] = balance[0];
		byteslist[8] = balance[1];
		byteslist[9] = balance[2];

		int countnotknown=0;
		try {
			DataOutputStream writebufferwrite = new DataOutputStream(socket.getOutputStream());
			write2Socket(byteslist, writebufferwrite);
			// Aweiitere MApdus
			String read;
			read =read(socket);
			if (read==null || !read.equals(OK))
				return new ServiceProviderResult(
						ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
			
			
			boolean ende = false;
			// zustand 3 reads and handles one reply; zustand 0 waits 100 ms and returns to 3. A
			// class "06" reply with any other instruction leaves zustand at 3, so the next read
			// follows without the pause.
			int zustand = 3;
			String zvtclass="";
			String zvtinstr="";
			
			new ServiceProviderResult();
			

			try  {
					while (!ende) {
									
						switch (zustand) {
	
							case 0:
								Thread.sleep(100);
								zustand=3;
								break;
							case 3:
								read = read(socket);
								if (read == null) { 
									return	new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE,
											"Vorgang abgebrochen... (Kundeneingabe notwendig) ");
								} else { 
									write2Socket(OK_BYTE,writebufferwrite); // Empfangsbestätigung
								}
								
									
								zvtclass=getzvtclass(read);
								
								zvtinstr=getzvtinstr(read);
								if (zvtclass==null || zvtinstr==null) {
									return	new ServiceProviderResult(
											ServiceProviderResult.TransactionResult.FAILURE,"Zeit\u00fcberschreitung");
								}
								if ("06".equalsIgnoreCase(zvtclass)) {
									if ("0F".equalsIgnoreCase(zvtinstr)) {
										System.out.println(df.format(new Date())+" Transaktion erfolgreich");
										return	new ServiceProviderResult(
												ServiceProviderResult.TransactionResult.SUCCESS,"OK");
											
									} else if ("1E".equalsIgnoreCase(zvtinstr)) {
										return	new ServiceProviderResult(
												ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
									} else 
									break;
								} else if ("04".equalsIgnoreCase(zvtclass)) {
									// Instruction "ff" carries a status byte at hex characters 6
									// to 8, which is only logged before the next read.
									if ("ff".equalsIgnoreCase(zvtinstr)) {
										String value=StringUtils.substring(read, 6, 8);
										if (value!=null)
										System.out.println(df.format(new Date())+
												" Statusinformation: "+value);
										zustand=0;
										
									} else if ("0f".equalsIgnoreCase(zvtinstr)) {
										// With "27" as the first data byte, the second data byte
										// is the result. "00" or "37" continues the loop, "6C"
										// returns a cancelled failure, and any other code ends the
										// loop with FAILURE. Other "0f" replies just continue.
										boolean iszwentyseven=StringUtils.substring(read, 6, 8).equals("27");
										if (iszwentyseven) {
											String result=StringUtils.substring(read, 8, 10);
											if (result.equalsIgnoreCase("00")|| result.equalsIgnoreCase("37")) {
												System.out.println(df.format(new Date())+" Result bei Buchung OK");
												zustand = 0;											
											 } else if ("6C".equals(result.toUpperCase()))
												 return	new ServiceProviderResult(
											ServiceProviderResult.TransactionResult.FAILURE,"Vorgang wurde abgebrochen");
											else	{System.out.println(df.format(new Date())+
													"Fehlercode "+result+" erhalten ");
												ende=true;
												
											}
											
										}
										zustand=0;
									}
								    else {
								    	zustand = 0;
								    }
										
								} else {
									
									System.out.println(df.format(new Date())+"Ung\u00fcltiges Telegramm erhalten :"
											+zvtclass+" "+zvtinstr);
									// The count spans the whole call; the eleventh reply of
									// unknown class sends the abort frame and ends with FAILURE.
									countnotknown++;
									if (countnotknown>10) {
										 sendAbbort(socket);
										 ende = true;
									}
									zustand = 0;
								}
								break;
						} // switch
					} // while
				} catch (InterruptedException e) {
					sendAbbort(socket);
					e.printStackTrace();
				}
				
		} catch (IOException e) {
			sendAbbort(socket);
			e.printStackTrace();
		}
		return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
	}

	/**
	 * Returns the first two hex characters, the reply's class byte; StringUtils.substring gives ""
	 * for a shorter string and null for null instead of throwing.
	 */
	private String getzvtclass(String read) {
		String ret;
		try {
			ret = StringUtils.substring(read, 0,2);
			return  ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	}

	/**
	 * Returns hex characters 2 to 4, the reply's instruction byte, with the same short-string
	 * behaviour as getzvtclass.
	 */
	private String getzvtinstr(String read) {
		try {
			String ret = StringUtils.substring(read, 2,  4);
			return  ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	}

	/**
	 * Terminals keyed by upper-cased name. bookAmount and initialize look up the account id
	 * exactly as given, so it must already be upper case to match.
	 */
	private static Map<String, Terminal> terminal =new ConcurrentHashMap<String, Terminal>();

	/**
	 * A payment terminal of the settings; without a master PIN of three bytes the default PIN is
	 * sent.
	 */
	private static final class Terminal {
		private final String ip;
		private final String name;
		private final int port;
		private final byte[] masterpin = new byte[0];

		private Terminal(String ip, String name, int port) {
			this.ip = ip;
			this.name = name;
			this.port = port;
		}
	}

	public static ServiceProvider getInstance() {
		return instance;
	}

	/**
	 * If registration fails, runs statusEnquiry and registers once more before authorizing. After
	 * a failed authorization the socket is closed, reopened and registered again. The finally
	 * block closes whichever socket is current at that point.
	 */
	@Override
	public ServiceProviderResult bookAmount(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params) {

		Socket socket=null;
		Terminal t=null;
		try {
			
			// The amount arrives negated, so a debit of -5.80 is sent to the terminal as 5.80.
			balance*=-1;
			System.out.println(df.format(new Date())+" bookAmount ElPay");
			t = terminal.get(accountId);
			if (t == null) return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE,
						accountId + " nicht gefunden!");
			System.out.println(df.format(new Date())+" Open Port: "+t.ip);
			socket=socketopen(t.ip, t.port);
			if (socket==null) return new ServiceProviderResult(
					ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE,"");
			ServiceProviderResult ret = registration(socket, t.masterpin);
			if (!ret.isSuccess()) {
				ret=statusEnquiry(socket, t.masterpin);
				if (!ret.isSuccess()) 
					return ret;
				ret=registration(socket, t.masterpin);
				if (!ret.isSuccess()) 
					return ret;
			}
			try {
				ret = autorization(socket, balance);
			} catch (Exception e) {
				return new ServiceProviderResult(
						ServiceProviderResult.TransactionResult.FAILURE,"Fehler");
			}
			if (!ret.isSuccess()) {
				socketclose(socket);
				socket=socketopen(t.ip, t.port);
				registration(socket, t.masterpin);
			}
			return ret;     
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally { 
			// socketclose sends the close-session frames here on every path that still holds a
			// socket, including after an exception.
			if (socket!=null) {
				if (socket.isConnected()) System.out.println(df.format(new Date())+" Socket Connected");
				socketclose(socket);
			}
   		}
		
		
		return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE,"Fehler bei Buchung");
			
							
	}

	@Override
	public boolean canProcessInRealTime() {
		return false;
	}

	
	/**
	 * Only checks reachability: opens a socket and closes it, which also sends the close-session
	 * frames, without registering.
	 */
	@Override
	public ServiceProviderResult initialize(ApplicationContext appctx, String accountId, PeripheralEquipmentDevice device) {

		Terminal t=terminal.get(accountId);
		if (t == null) return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE,
					accountId + " nicht gefunden!");
		Socket s=socketopen(t.ip, t.port);
		
		
		if (s==null) 	
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE,"");
		
		 
		socketclose(s);
		return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
	}

	@Override
	public boolean isAmountAvailable(ApplicationContext appctx, String accountId, double balance, Map<String, Object> params) {
		return true;
	}

	@Override
	public boolean canUndo(ApplicationContext appctx, String accountId, Map<String, Object> params) {
		return false;
	}

	@Override
	public Double getAvailableAmount(ApplicationContext appctx, String accountId, Map<String, Object> params) {
		return 0D;
	}

	/**
	 * Loads terminals from the FinancialServiceProvider stored under that key in params. Returns
	 * null if the key maps to null, and FAILURE if params lacks the key.
	 */
	@Override
	public ServiceProviderResult execute(ApplicationContext appctx, Command command, AmadeusSession session,
			FinanceExtendedInfo info, Map<String, Object> params) {
		if (params != null && params.containsKey("FinancialServiceProvider")) {
			FinancialServiceProvider fsp = (FinancialServiceProvider) params.get("FinancialServiceProvider");
			if (fsp == null) {
				return null;
			}
			setTerminals(fsp.getParams());
			
			return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "OK");
		}
		return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Server Start - Gastrotoken fehlgeschlagen");
	}

	/**
	 * Reads the settings keys "count" and "timeout" (in seconds), and for each i from 1 to count,
	 * "ip_i", "port_i" and "name_i". Example: timeout "45" gives 45000 ms, and a missing or
	 * non-numeric value gives 30000 ms. An entry whose port is not a number is skipped.
	 */
	public void setTerminals(Map<String, String> par) {
		String count=par.get("count");
		String timeout=  par.get("timeout");
		if (timeout==null) {
			SOCKETTIMEOUT=30*1000;
		} else try {
				SOCKETTIMEOUT=(new Integer(timeout))*1000;
			} catch (Exception e) {
				SOCKETTIMEOUT=30*1000;
			}

		System.out.println(df.format(new Date())+" Timeout: "+SOCKETTIMEOUT);
		// Clearing happens before the loop, so settings without a count leave the map empty.
		terminal.clear();
		
		if (StringUtils.trimToNull(count)!=null) {
			int anzahl = (new Integer(count));
			for (int i=1; i<=anzahl; i++) {
				String ip = par.get("ip_"+i);
				String portsstr = par.get("port_"+i);
				int port;
				try {
					port = (new Integer(portsstr));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}
				String name = par.get("name_"+i);

				terminal.put(name.toUpperCase(), new Terminal(ip,name,port ) );
			}
		}
	}

	@Override
	public boolean checkParams(Map<String, Object> params, boolean isFunction) {
		return true;
	}

	/**
	 * Runs a status enquiry with the default PIN against the given ip and port; the "port" entry
	 * of params must hold an Integer. The finally block closes the socket, which also sends the
	 * close-session frames.
	 */
	@Override
	public ServiceProviderResult testConnection(Map<String, Object> params) {
		int port = (Integer) params.get("port");
		String ip = (String) params.get("ip");
		byte[] masterpin =  new byte[] { 0x00, 0x12, 0x34 };
		Socket socket=null;
		try {
			
			socket=socketopen(ip, port);
			if (socket==null) {
				return new ServiceProviderResult(	ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE,
						"Socket "+ip+":"+port+" kann nicht ge\u00f6ffnet werden");
			}
			
			ServiceProviderResult ret=statusEnquiry(socket, masterpin);
			
			return ret;
			
		}  catch (Exception e) {
			return new ServiceProviderResult(	ServiceProviderResult.TransactionResult.FAILURE,e.getMessage());
		} finally {
			if (socket!=null) socketclose(socket);
		}
		
	}

}
