package amadeus.asql.server;

import amadeus.authentication.GlobalAcf;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.session.AsqlSessionRemote;
import amadeus.common.ApplicationController;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * Long-running task for Listening Connections, which forwards push messages from the server to the client.
 * 
 */
public class ServerPushTask {
   public static final int PUSHTASK_POLLING_INTERVAL = 500;

   private static final int NBR_OF_ALIVE_CYCLES = 4;
   private static final int TEN_MINUTES = 600000;
   
   private final AsqlSessionRemote session;
   private final GlobalAcf acf;
   private Socket client = null;

   private final AsqlProtocol owner;
   
   /**
    * @param session
    * @param acf
    * @param client
    * @param owner 
    */
   public ServerPushTask(final AsqlSessionRemote session, final GlobalAcf acf, final Socket client, final AsqlProtocol owner) {
      this.session = session;
      this.acf = acf;
      setClient(client);
      this.owner = owner;
   }

   private int aliveCounter = 0;
   private int settanCounter = 0;

   public void run() {
      if (session == null) {
         return;
      }
      while (isRunning()) {
         PushMessage pm = null;
         try {
            synchronized (session) {
               // ceck server for waiting messages
               pm = session.getNextPushMessage(acf);
            }
            // prepare last settan message time span
            settanCounter++;
            if (settanCounter > 1200) {
               settanCounter = 0;
            }
            // see if a pm was send
            if (pm != null) {
               executePushMessage(pm);
               aliveCounter = 0;
            } else {
               final String command = read();
               if (command != null) {
                  String s = command;
                  while (s != null) {
                     if ("ciao;".equalsIgnoreCase(s)) {
                        running = false;
                        ApplicationController.getInstance().getEasyLogger().info("asql", "ListeningConnection received CIAO!", null);
                     } else if ("pong;".equalsIgnoreCase(s)) {
                        // ignore the pong
                     }
                     s = read();
                  }
                  aliveCounter = 0;
               } else {
                  aliveCounter++;
                  if (aliveCounter > NBR_OF_ALIVE_CYCLES) {
                     write("ping;\r\n");
                     if (running) {
                        final String s = read(5);
                        if (s == null) {
                           running = false;
                        }
                        aliveCounter = 0;
                     }
                  }
               }
            }
         } catch (final Exception exc) {
            exc.printStackTrace();
            ApplicationController.getInstance().getEasyLogger().fatal(exc, acf.getOrganization());
            if (pm != null) {
               session.repushPushMessage(pm);
            }
            running = false;
         }
      }
      ApplicationController.getInstance().getEasyLogger().info("asql", "ListeningConnection for ACF " + acf.getCode() + " terminated.", null);
   }

   /**
    * @param pm
    * @throws IOException
    */
   private void executePushMessage(final PushMessage pm) throws IOException {
      switch (pm.getSubject()) {
         case ACF:
            switch (pm.getAction()) {
               case SET:
                  settanCounter = 0;
                  break;
               default:
                  break;
            }
            break;
         case BON:
            final String bonid = (String) pm.getParams().get("slipobjectId");
            final int zcount = new Integer((String) pm.getParams().get("zcount")).intValue();
            final String bdate = (String) pm.getParams().get("businessdate");
            switch (pm.getAction()) {
               case CANCEL:
                  if ("slipall".equalsIgnoreCase(bonid)) {
                     String text = Base64.encodeObject("cancelall", 3);
                     write("p " + pm.getId() + ": print slipnumber " + 0 + " data(" + text + ");\r\n");
                  } else {
                     String text = Base64.encodeObject("cancel", 3);
                     write("p " + pm.getId() + ": print slipnumber " + bonid + " businessdate " + bdate + " zcount " + zcount + " data(" + text + ");\r\n");
                  }
                  break;
               case PRINT:
                  final SimpleDateFormat dbformatdate = new SimpleDateFormat("yyyyMMdd");
                  Date businessdate = null;
                  try {
                     businessdate = dbformatdate.parse(bdate.trim());
                  } catch (final ParseException e) {
                     e.printStackTrace();
                  }
                  String text = (String) pm.getParams().get("text");
                  session.setSlip2Send(bonid, pm.getAction(), zcount, businessdate);
                  if (text != null) {
                     text = Base64.encodeObject(text, 3);
                     write("p " + pm.getId() + ": print slipnumber " + bonid + " businessdate " + bdate + " zcount " + zcount + " data(" + text + ");\r\n");
                  }
                  break;
               default:
                  break;
            }
            break;
         case DRAWER:
            switch (pm.getAction()) {
               case OPEN:
                  String drawer = (String) pm.getParams().get("drawer");
                  if (drawer != null) {
                     write("p " + pm.getId() + ": open drawer " + drawer + ";\r\n");
                  }
                  break;
               default:
                  break;
            }
            break;
         case PRINTER:
            switch (pm.getAction()) {
               default:
                  break;
            }
            break;
         case TERMINAL:
            switch (pm.getAction()) {
               case NOTIFY:
                  String text = (String) pm.getParams().get("text");
                  if (text != null) {
                     String messageid = "";
                     write("d " + pm.getId() + ": " + messageid + text + "\r\n");
                  }
                  break;
               default:
                  break;
            }
            break;
         case INTERFACE:
            switch (pm.getAction()) {
               case INVOKE:
                  String innerXml = (String) pm.getParams().get("innerxml");
                  StringBuilder sb = new StringBuilder();
                  sb.append("<document name=\"software\">");
                  sb.append(innerXml);
                  sb.append("</document>");
                  String s = "e " + pm.getId() + ": rmi xml(" + Base64.encodeObject(StringEscapeUtils.escapeXml(sb.toString()), 3) + ");\r\n";
                  write(s);
                  break;
               default:
                  break;
            }
            break;
         case FORMAT:
            switch (pm.getAction()) {
               case ACCEPT:
                  String text = (String) pm.getParams().get("text");
                  if (text != null) {
                     String[] lines = text.split("\r\n");
                     int i = 0;
                     StringBuffer styles = new StringBuffer(); 
                     String number = "";
                     String name = "";
                     String fontSize = "";
                     String ignore = "n";
                     while (i < lines.length) {
                        String line = lines[i++];
                        String[] values = line.split(",");
                        if ("format".equalsIgnoreCase(values[0])) {
                           if (!(StringUtils.trimToNull(styles.toString()) == null)) {
                              String s = Base64.encodeObject(StringEscapeUtils.escapeXml(styles.toString()), 3);
                              write(MessageFormat.format("accept format {0} as {1} fontsize({3}) ignore({4}) with template({2});\r\n", number, name, s, fontSize, ignore));
                              styles = new StringBuffer();
                           }
                           styles = new StringBuffer(); 
                           number = values[1];
                           name = values[2];
                           fontSize = values[3];
                           ignore = values[4];
                        } else {
                           styles.append(line + "\r\n");
                        }
                     }
                     String s = Base64.encodeObject(StringEscapeUtils.escapeXml(styles.toString()), 3);
                     write(MessageFormat.format("accept format {0} as {1} fontsize({3}) ignore({4}) with template({2});\r\n", number, name, s, fontSize, ignore));
                  }
                  break;
               default:
                  break;
            }
            break;
         case DRINKDISPENSER:
            handleDrinkDispenser(pm);
            break;
         default:
            break;
      }
   }
   /**
    * @param pm
    * @throws IOException
    */
   private void handleDrinkDispenser(final PushMessage pm) throws IOException {
      final String device = "d " + pm.getId() + ": ";
      String waiter;
      String article;
      String count;
      String customer;
      String table;
      String team;
      switch (pm.getAction()) {
         case DDINIT:
            String text = (String) pm.getParams().get("ddinit");
            if (text != null) {
               String s = Base64.encodeObject(StringEscapeUtils.escapeXml(text), 3);
               write(device + "ddinit data(" + s + ");\r\n");
            }
            break;
         case OPEN:
            write(device + "ddopen;\r\n");
            break;
         case INITIALIZE:
            write(device + "ddinit;\r\n");
            break;
         case CLOSE:
            write(device + "ddclose;\r\n");
            break;
         case OPENWAITER:
            waiter = (String) pm.getParams().get("waiter");
            write(device + "ddopenwaiter " + waiter + ";\r\n");
            break;
         case CLOSEWAITER:
            waiter = (String) pm.getParams().get("waiter");
            write(device + "ddclosewaiter " + waiter + ";\r\n");
            break;
         case ENTERTEAM:
            team = (String) pm.getParams().get("team");
            waiter = (String) pm.getParams().get("waiter");
            write(device + "ddenterteam " + waiter + " " + team + ";\r\n");
            break;
         case LEAVETEAM:
            waiter = (String) pm.getParams().get("waiter");
            write(device + "ddleaveteam " + waiter + ";\r\n");
            break;
         case OPENTABLE:
            table = (String) pm.getParams().get("table");
            waiter = (String) pm.getParams().get("waiter");
            if (StringUtils.trimToNull(waiter) == null) {
               waiter = "-1";
            }
            write(device + "ddopentable " + table + " " + waiter + ";\r\n");
            break;
         case CLOSETABLE:
            table = (String) pm.getParams().get("table");
            write(device + "ddclosetable " + table + ";\r\n");
            break;
         case CREDIT:
            waiter = (String) pm.getParams().get("waiter");
            article = (String) pm.getParams().get("article");
            count = (String) pm.getParams().get("count");
            customer = (String) pm.getParams().get("customer");
            write(device + "ddcredit " + waiter + " " + article + " " + count + " " + customer + ";\r\n");
            break;
         case GETCREDIT:
            waiter = (String) pm.getParams().get("waiter");
            article = (String) pm.getParams().get("article");
            write(device + "ddgetcredit " + waiter + " " + article + ";\r\n");
            break;
         case DELETECREDITS:
            waiter = (String) pm.getParams().get("waiter");
            if (StringUtils.trimToNull(waiter) == null) {
               waiter = "-1";
            }
            write(device + "dddeletecredits " + waiter + ";\r\n");
            break;
         case DELETEDEBITS:
            waiter = (String) pm.getParams().get("waiter");
            write(device + "dddeletedebits " + waiter + ";\r\n");
            break;
         case DELETESALES:
            waiter = (String) pm.getParams().get("waiter");
            if (StringUtils.trimToNull(waiter) == null) {
               waiter = "-1";
            }
            write(device + "dddeletesales " + waiter + ";\r\n");
            break;
         case ENDOFDAY:
            write(device + "ddendofday;\r\n");
            break;
         case SETTIME:
            write(device + "ddsettime;\r\n");
            break;
         default:
            break;
      }
   }

   /**
    * @param text
    */
   private void write(final String text) {
      try {
         if (!text.toLowerCase().contains("ping;")) {
            ApplicationController.getInstance().getEasyLogger().info("asql.listening", "Sending to {0}: {1}", new Object[] {client.getInetAddress(), text});
         }
         owner.getOut().write(text);
         owner.getOut().flush();
      } catch (final SocketException exc) {
         running = false;
      } catch (final Exception exc) {
         exc.printStackTrace();
         running = false;
      }
   }

   /**
    * @return string
    */
   private String read(final int nbrOfCycles) {
      String line = null;
      try {
         int i = 0;
         while (i++ < nbrOfCycles && line == null) {
            line = owner.getIn().readLine();
         }
         if (line != null && !line.toLowerCase().contains("pong;")) {
            ApplicationController.getInstance().getEasyLogger().info("asql.listening", "Received from {0}: {1}", new Object[] {client.getInetAddress(), line});
         }
         return line;
      } catch (final SocketTimeoutException exc) {
         return null;
      } catch (final IOException e) {
         return null;
      }
   }
   
   private String read() {
      return read(1);
   }
   
   private boolean running = true;
   public boolean isRunning() {
      return running;
   }

   /**
    * @param client the client to set
    */
   public final void setClient(final Socket client) {
      this.client = client;
   }

   /**
    * @return client
    */
   public Socket getClient() {
      return client;
   }
}
