/*
 * Connects to a voucher server over a plain TCP socket, books amounts against voucher numbers and
 * reads their balances. Requests and answers are text blocks ended by an EOT byte, exchanged by
 * readwriteSocket. The server address, port and user type come either from startTimer or from the
 * active voucher provider found by execute. A shared daemon timer pings the server every 60
 * seconds through run and reopens the socket when the ping fails. The socket, its streams and the
 * settings live in the fields of a single shared instance, and the balance and booking calls open
 * the socket on demand.
 */
package amadeus.biz.interpreter.impl.finance.voucher.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.impl.finance.ServiceProviderResult;
import amadeus.biz.interpreter.impl.finance.voucher.VoucherOnline;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.dao.FinancialServiceProviderDao;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.common.ApplicationContext;
import amadeus.tools.MathImpl;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/**
 * The settings fields hold the current connection, and the type is appended to every non-ping
 * request after the voucher number.
 */
public class PcCaddie extends AbstractVoucherWithTimer implements VoucherOnline {

  private static final VoucherOnline instance = new PcCaddie();
  /**
   * Terminator byte written after each request; reading stops when it arrives, and it stays as the
   * last character of the returned answer.
   */
  private static byte EOT = (byte) 0x04;
  private Socket socket = null;
  private OutputStream write;
  private BufferedReader read;
  private String url = null;
  private int port = 0;
  private String type = null;
  private static Timer timer = new Timer("PcCaddie", true);
  /**
   * Period in milliseconds between pings; with an initial delay of 0 the first ping runs as soon
   * as the task is scheduled.
   */
  private static final long timerschedule = 60000;
  /**
   * Guards against scheduling the ping task twice; execute and startTimer set it, closeTimer
   * clears it.
   */
  private static boolean serverstart = false;

  public static VoucherOnline getInstance() {
    return instance;
  }

  private static TimerTask newTask() {
    return new TimerTask() {
      @Override
      public void run() {
        ((TimerTask) getInstance()).run();
      }
    };
  }

  public static void main(String[] args) {
    System.out.println("Test in Main gestartet");
    double balance = 2.20;
    Double.valueOf(balance).longValue();
    VoucherOnline caddie = getInstance();
    caddie.startTimer(null, null, "10", null, System.getProperty("pccaddie.port", "9093"), System.getProperty("pccaddie.host", "203.0.113.10"));
    Double value = caddie.getAvailableAmount(null, "501EF7C0", null);
    if (value != null) System.out.println("Verfügbar: " + value);
    double three = 3;
    caddie.bookAmount(null, "501EF7C0", three, null);
    value = caddie.getAvailableAmount(null, "501EF7C0", null);
    if (value != null) System.out.println("Verfügbar: " + value);
  }

  @Override
  public ServiceProviderResult setInfoafterBooking(ApplicationContext appctx, String pdw, Map<String, Object> param) {
    return null;
  }

  @Override
  public boolean canCreateNewVoucher() {
    return false;
  }

  @Override
  public boolean canProcessInRealTime() {
    return false;
  }

  @Override
  public ServiceProviderResult initialize(ApplicationContext appctx, String pdw, PeripheralEquipmentDevice address) {
    return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
  }

  @Override
  public boolean isAmountAvailable(ApplicationContext appctx, String identifier, double balance, Map<String, Object> params) {
    // A null balance, from a failed connection or a non-OK answer, counts as not available;
    // otherwise the comparison is inclusive, so a balance of exactly the requested amount passes.
    Double d = getAvailableAmount(appctx, identifier, params);
    if (d == null)
      return false;
    return d.doubleValue() >= balance;
  }

  @Override
  public ServiceProviderResult bookAmount(ApplicationContext appctx, String identifier, double balance, Map<String, Object> params) {
    if (socket == null) {
      ServiceProviderResult ret = startSocket(url, port, true);
      if (!ret.isSuccess()) {
        return null;
      }
    }
    // The converted value is divided by 100 twice with integer division, so 30000 becomes 3 and is
    // sent as "0000000003U"; any remainder below 10000 is dropped.
    long value = MathImpl.getInstance().convert(appctx, balance);
    String ret = "";
    // Positive amounts go out as command "C"; zero and negative amounts go out as "D" with the
    // sign removed, so -30000 is also sent as "0000000003U".
    if (balance > 0) {
      String d = String.format("%010dU", (value / 100) / 100);
      ret = readwriteSocket(identifier, "C", d);
    } else {
      String d = String.format("%010dU", (value / 100) * -1 / 100);
      ret = readwriteSocket(identifier, "D", d);
    }
    if (ret != null) {
      // The status code sits at characters 11 to 12 of the answer; anything other than "OK" there,
      // or a null answer, ends in FAILURE.
      String result = StringUtils.substring(ret, 11, 13);
      if ("OK".equalsIgnoreCase(result)) {
        return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "Okay");
      } else
        logger.info("Error byp Book for " + identifier + ":" + ret);
    }
    return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Fehler");
  }

  @Override
  public boolean canUndo(ApplicationContext appctx, String identifier, Map<String, Object> params) {
    return false;
  }

  @Override
  public Double getAvailableAmount(ApplicationContext appctx, String identifier, Map<String, Object> params) {
    if (socket == null) {
      ServiceProviderResult ret = startSocket(url, port, true);
      if (!ret.isSuccess()) {
        return null;
      }
    }
    String ret = readwriteSocket(identifier, "I", null);
    if (ret != null) {
      // status at positions 11..13, balance in cents at positions 103..113
      String result = StringUtils.substring(ret, 11, 13);
      if ("OK".equalsIgnoreCase(result)) {
        String cent = StringUtils.substring(ret, 103, 113);
        // Only one leading "0" is removed and Long parses the remaining zeros, so "0000000250"
        // gives 250 cents, which the next line turns into 2.5.
        double value = new Long(StringUtils.removeStart(cent, "0")).longValue();
        value = value / 100;
        return value;
      }
    }
    return null;
  }

  @Override
  public ServiceProviderResult execute(ApplicationContext appctx, Command cmd, AmadeusSession session, FinanceExtendedInfo extendedInfo,
                                       Map<String, Object> params) {
    // Always returns null; the only effect is scheduling the ping timer once, when an active
    // provider of this voucher type exists.
    if (serverstart)
      return null;

    try {
      if (isgetUserPdwStore(appctx)) {
        logger.info("Starte mit Timer-Thread um Tokens zu erhalten");
        logger.info("Server wurde gestartet... ");
        // The singleton is cast to TimerTask, so this only works if the instance actually is one.
        // Each scheduling wraps it in a new task; any exception is swallowed by the catch below.
        timer.scheduleAtFixedRate(newTask(), 0, timerschedule);
        serverstart = true;
      }
    } catch (Exception e) {
      // errors while starting the timer are ignored
    }
    return null;
  }

  private boolean isgetUserPdwStore(ApplicationContext appctx) {
    // Only the first active VOUCHER provider whose "vtype" is PCCADDIE is used; it returns true
    // whether or not its settings changed, and false when there is none.
    FinancialServiceProvider[] fsps = (FinancialServiceProvider[]) FinancialServiceProviderDao.getInstance().readAll(appctx, null);
    for (FinancialServiceProvider fsp : fsps) {
      if (fsp.getType() == FinancialServiceProviderType.VOUCHER && fsp.isActive()) {
        String vtype = fsp.getParams().get("vtype");
        if ("PCCADDIE".equalsIgnoreCase(vtype)) {
          String type = fsp.getParams().get("user");
          String url = fsp.getParams().get("urlvoucher");
          String strnr = fsp.getParams().get("storenumber");
          int port = 0;
          try {
            // The port is read from the "storenumber" parameter and falls back to 0 if it is not a
            // number.
            port = new Integer(strnr);
          } catch (NumberFormatException e) {
            e.getStackTrace();
            port = 0;
          }
          if (type.equals(this.type) && url.equals(this.url) && port == this.port) {
            return true;
          }
          this.type = type;
          this.port = port;
          this.url = url;
          logger.info("Type, URL oder Port wurde geändert.. ");
          // New settings are stored before the socket is opened, so the following requests and
          // pings use them.
          startSocket(url, port, true);
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean checkParams(Map<String, Object> params, boolean getatreadTime) {
    return true;
  }

  @Override
  public synchronized ServiceProviderResult testConnection(Map<String, Object> params) {
    // The port is read from the "storenummer" key, which is the key run and startSocket put into
    // the map.
    String url = (String) params.get("urlvoucher");
    int port = 0;
    try {
      port = new Integer((String) params.get("storenummer"));
    } catch (NumberFormatException | NullPointerException e1) {
      e1.printStackTrace();
      return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "ServerPort ungültig");
    }

    Socket s = null;
    OutputStream out = null;
    BufferedReader r = null;
    // A URL or port missing, or a port of 0, is refused before any connection attempt.
    if (url == null || port == 0)
      return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Bitte geben Sie URL und Port ein");
    // The open connection is reused only when it is connected and matches the requested URL and
    // port; otherwise the stored socket is closed and reopened.
    if (socket != null && socket.isConnected() && url.equals(this.url) && port == this.port) {
      s = socket;
      out = write;
      r = read;
    } else {
      try {
        if (socket != null)
          closeSocket();
        // Passing false skips the ping inside startSocket, which would otherwise call
        // testConnection again.
        startSocket(url, port, false);
        s = new Socket(url, port);
        out = new BufferedOutputStream(s.getOutputStream());
        r = new BufferedReader(new InputStreamReader(s.getInputStream()));
        s.setSoTimeout(1000);
      } catch (IOException e) {
        e.printStackTrace();

        return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE, "Server nicht erreichbar ");
      }
    }
    try {
      s.setSoTimeout(10500);
    } catch (SocketException e) {
      e.printStackTrace();
    }
    // The ping sends "T+P01234567" and succeeds only if the answer echoes the digits followed by
    // "OK".
    String gelesen = readwriteSocket(null, "P", "01234567");
    if (gelesen == null || !gelesen.contains("01234567OK"))
      return new ServiceProviderResult(ServiceProviderResult.TransactionResult.FAILURE, "Fehler vom Server erhalten");
    return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "OK");
  }

  @Override
  public void closeTimer() {
    // A cancelled java.util.Timer cannot schedule tasks again, so a fresh daemon timer replaces it
    // before the flag is cleared.
    if (serverstart || socket != null) {
      timer.cancel();
      timer = new Timer("PcCaddie", true);
      logger.info("Cancel Timer");
      closeSocket();
      serverstart = false;
    }
  }

  @Override
  public boolean startTimer(ApplicationContext appctx, FinancialServiceProvider fcp, String free, String pwd, String port, String url) {
    int portt = 0;
    try {
      // A port that is not a number leaves portt at 0, and the socket is then attempted on port 0.
      portt = new Integer(port);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    // The new values are compared with the stored ones before they are stored.
    if (serverstart) {
      // When already running with the same URL, type and port, nothing is restarted; the port is
      // compared as text against the stored number.
      if (url.equals(this.url) &&
          free.equals(this.type) &&
          port.equals("" + this.port))
        return true;
      closeTimer();
      timer = new Timer("PcCaddie", true);
      closeSocket();
      serverstart = false;
    }
    this.port = portt;
    this.url = url;
    this.type = free;
    ServiceProviderResult ret = startSocket(url, portt, true);
    // startSocket reports success whenever the socket opens, even if its ping fails, so the timer
    // is scheduled unless the connection itself failed; the method returns true in every case.
    if (ret.isSuccess()) {
      timer.scheduleAtFixedRate(newTask(), 0, timerschedule);
      serverstart = true;
    }
    return true;
  }

  @Override
  public Map<String, List<String>> getVoucherInfo() {
    return null;
  }

  @Override
  public void run() {
    logger.info("PcCaddie Timer task started at:" + new Date());
    Map<String, Object> params = new HashMap<>();
    params.put("urlvoucher", url);
    params.put("storenummer", "" + port);
    ServiceProviderResult ret = testConnection(params);
    if (ret.isSuccess()) {
      logger.info("Ping erfolgreich");
    } else {
      logger.info("Ping " + ret.getMessage());
      // After a failed ping the socket is dropped and reopened with a new ping, so the next
      // request finds fresh streams.
      closeSocket();
      startSocket(url, port, true);
    }
  }

  private void closeSocket() {

    try {
      // Reader and writer are closed first; the socket is closed in the finally block, so it is
      // released even if closing a stream throws.
      if (read != null)
        read.close();
      read = null;
      if (write != null)
        write.close();
      write = null;

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // The socket is closed and the field is set to null, so the "socket == null" checks
      // elsewhere reopen it.
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        socket = null;
      }
    }
  }

  private ServiceProviderResult startSocket(String url, int port, boolean doping) {
    try {
      // Timeout is set to 15 seconds after connecting; an IOException while connecting returns
      // SERVER_NOT_REACHABLE with the exception message.
      if (socket == null || socket.isConnected())
        socket = new Socket(url, port);
      write = new BufferedOutputStream(socket.getOutputStream());
      read = new BufferedReader(new InputStreamReader(socket.getInputStream()));

    } catch (IOException e) {
      return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SERVER_NOT_REACHABLE, e.getMessage());
    }
    try {
      socket.setSoTimeout(15000);
    } catch (SocketException e) {
      e.printStackTrace();
    }
    Map<String, Object> params = new HashMap<>();
    params.put("urlvoucher", url);
    params.put("storenummer", "" + port);
    // The result of the ping is only logged; this method returns SUCCESS once the streams exist.
    if (doping) {
      ServiceProviderResult ret = testConnection(params);
      if (ret.isSuccess()) {
        logger.info("Start PcCaddie erfolgreich");
      } else {
        logger.info("Start PcCaddie Fehler " + ret.getMessage());
      }
    }
    return new ServiceProviderResult(ServiceProviderResult.TransactionResult.SUCCESS, "OK");
  }

  // Sends "T+<command>[<voucher><type>]<data>" terminated by EOT and reads the answer up to EOT
  private synchronized String readwriteSocket(String vouchernr, String type, String daten) {
    String message = "";
    // The ping "P" carries only its data; other commands send the voucher number and the stored
    // type, for example "T+I501EF7C0" followed by the type for a balance query.
    if ("P".equals(type))
      message = "T+" + type + (daten == null ? "" : daten);
    else
      message = "T+" + type + vouchernr + this.type + (daten == null ? "" : daten);
    System.out.println("Write to PcCaddie: " + message);
    try {
      // Synchronized so that one request and its answer are not mixed with another thread's; a
      // write failure returns null before anything is read.
      write.write(message.getBytes());
      write.write(EOT);
      write.flush();
    } catch (Exception e) {
      logger.info("Exception: " + e.getMessage());
      return null;
    }
    int read = 0;
    StringBuffer gelesen = new StringBuffer();
    try {
      // Bytes are read one at a time until EOT or end of stream; a read exception ends the loop
      // and the partial answer read so far is returned.
      while (read != -1 && read != EOT) {
        read = this.read.read();
        if (read != -1)
          gelesen.append((char) read);
      }
    } catch (Exception e) {
      logger.info("Exception: " + e.getMessage());
    }
    System.out.println("Read from PcCaddie: " + gelesen.toString());
    return gelesen.toString();
  }
}
