/*
 * Runs a TCP listener that answers MACX XML requests about a booking with an XML description of
 * that booking. The port and the source fields echoed in each answer come from the first active
 * MACX financial service provider, which setParams loads when the listener thread runs. Each
 * accepted connection goes to a daemon ClientThread. That thread reads the request and opens its
 * own application context for the organization. It looks the booking up in the live table headers,
 * then in the archive, and writes back one answer line. The listener is a singleton:
 * setApplicationContext supplies the context that run uses, and stopListening closes the server
 * socket to end the accept loop.
 */
package amadeus.biz.interpreter.impl.finance.voucher.impl;

import amadeus.biz.interpreter.impl.finance.voucher.MACXServer;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.FinancialServiceProviderType;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableDataArchive;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.dao.TableHeaderArchiveDao;
import amadeus.branch.booking.dao.TableHeaderDao;
import amadeus.branch.dao.FinancialServiceProviderDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.tools.MathImpl;
import amadeus.tools.VoucherEasyLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SimpleTimeZone;

import javax.net.ServerSocketFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * TCP Listener for MACX communication. Answers MACX Requests with informations about bookings (if requested).
 */
public class MACXServerImpl extends Thread implements MACXServer {
    /**
     * Eagerly created singleton returned by getInstance; the same object is restarted through
     * start, so its fields persist across listening sessions.
     */
    private static final MACXServerImpl instance = new MACXServerImpl();
    /**
     * Static flag, set when a server socket is created and cleared when it is closed; run checks
     * it so that a second accept loop is not started.
     */
    private static boolean isRunning = false;
    private ServerSocketFactory serverSocketFactory = ServerSocketFactory.getDefault();
    private ServerSocket server;
    private Socket client;
    /**
     * Volatile so that stopListening, called from another thread, is seen by the accept loop; the
     * loop only checks it after accept returns.
     */
    private volatile boolean listen = true;
    private int port;
    /**
     * Passed to every ClientThread by reference, so values refreshed by setParams reach later
     * connections; keys are sourceid, systemId, nameSys and tipNumber.
     */
    private Map<String, Object> params = new HashMap<>();
    private ApplicationContext appctx;

    public static MACXServerImpl getInstance() {
        return instance;
    }

    public void setApplicationContext(ApplicationContext appctx) {
        this.appctx = appctx;
    }

    @Override
    public void run() {
        // Reloads port and params from the provider configuration on every run, before any socket
        // is created with that port.
        setParams(appctx);
        if (!isRunning) {
            startListening();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * A thread runs only once, so after stopListening the listener is started again on a new thread.
     */
    @Override
    public synchronized void start() {
        // A Thread object can be started only once; on later calls the same Runnable runs on a
        // fresh thread named MACXServer, sharing this instance's fields.
        if (getState() == State.NEW) {
            super.start();
        } else {
            new Thread(this, "MACXServer").start();
        }
    }

    @Override
    public void startListening() {
        listen = true;
        try {
            do {
                // Reuses the socket while it is open and bound; a socket closed by stopListening
                // is replaced on the next session.
                if (server == null || server.isClosed() || !server.isBound()) {
                    server = serverSocketFactory.createServerSocket(port);
                    isRunning = true;
                }
                // Blocks until a client connects; the client field is overwritten for each
                // connection and the socket is handed to the ClientThread, which closes it.
                client = server.accept();
                ClientThread ct = new ClientThread(client, appctx, params);
                ct.start();
            } while (listen);
            server.close();
            isRunning = false;
        } catch (IOException e) {
            // Closing the server socket in stopListening makes the blocked accept throw a
            // SocketException, so a normal stop usually ends here, clearing isRunning and printing
            // the trace.
            try {
                if (server != null) {
                    server.close();
                    isRunning = false;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    @Override
    public void stopListening() {
        listen = false;
        try {
            if (server != null) {
                // Closing is what wakes the blocked accept; clearing listen alone would only take
                // effect after one more connection arrives.
                server.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the first active MACX provider: its serverPort becomes the listening port, and its
     * storenumber, sourceId, nameSys and tipNumber values go into params. Returns false when no
     * provider matches, leaving port and params as they were; a missing or non-numeric serverPort
     * throws NumberFormatException.
     */
    private boolean setParams(ApplicationContext appctx) {
        FinancialServiceProvider[] fsps = (FinancialServiceProvider[]) FinancialServiceProviderDao.getInstance().readAll(appctx, null);
        for (FinancialServiceProvider fsp : fsps) {
            if (fsp.getType() == FinancialServiceProviderType.MACX && fsp.isActive()) {
                port = Integer.valueOf(fsp.getParams().get("serverPort"));
                String sysid = fsp.getParams().get("storenumber");
                String sourceid = fsp.getParams().get("sourceId");
                String namesys = fsp.getParams().get("nameSys");
                String tipNumber = fsp.getParams().get("tipNumber");
                if (sourceid.equals(params.get("sourceid")) && sysid.equals(params.get("systemId")) && namesys.equals(params.get("nameSys")) && namesys.equals(params.get("tipNumber"))) {
                    return true;
                } else {
                    params.put("sourceid", sourceid);
                    params.put("systemId", sysid);
                    params.put("nameSys", namesys);
                    params.put("tipNumber", tipNumber);
                    return true;
                }
            }
        }
        return false;
    }

    private class ClientThread extends Thread {
        private Socket client = null;
        private ApplicationContext appctx = null;
        private Map<String, Object> params;
        private VoucherEasyLogger logger = VoucherEasyLogger.getInstance();
        private Integer tipNumber;

        ClientThread(Socket client, ApplicationContext appctx, Map<String, Object> params) {
            // Daemon, so threads serving open connections do not keep the JVM alive.
            this.setDaemon(true);
            this.params = params;
            this.client = client;
            this.appctx = appctx;
            try {
                // Parsed once per connection; an absent or non-numeric tipNumber leaves null, and
                // no row is then flagged as a tip.
                tipNumber = Integer.valueOf((String) this.params.get("tipNumber"));
            } catch (Exception e) {
                tipNumber = null;
            }
        }

        @Override
        public void run() {
            try {
                // Replaces the listener's context with a fresh one for the same organization; this
                // thread owns it and closes it in the finally block.
                appctx = getApplicationContext(this.appctx.getOrganizationId());
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
                String line = null;
                String data = "";

                // read until no further data is immediately available
                while ((line = in.readLine()) != null) {
                    // Lines are joined without separators, so "<Request" followed by " InfoType"
                    // becomes "<Request InfoType". Reading stops as soon as no more input is
                    // buffered, not at end of stream.
                    data += line;
                    if (!in.ready()) {
                        break;
                    }
                }
                // A connection that sends nothing is closed without an answer.
                if (data.isEmpty()) {
                    client.close();
                    return;
                }
                String infos = getInfos(data, 0, appctx);
                // getInfos returns null for unknown bookings and unsupported info types; the
                // client then receives nothing before the socket closes.
                if (infos != null && !infos.isEmpty()) {
                    out.write(infos + "\n");
                    out.flush();
                }
            } catch (IOException e) {
                try {
                    client.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            } finally {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (appctx != null) {
                    ApplicationController.getInstance().closeApplicationContext(appctx);
                }
            }
        }

        /**
         * Extracts attributes by plain substring search rather than XML parsing, taking the first
         * occurrence of each. TransactionId, InfoType and BookingNo must be present and numeric,
         * otherwise NumberFormatException escapes run after the finally block has closed the
         * socket. count is echoed as RetransmitCount, and the only caller passes 0.
         */
        private String getInfos(String data, int count, ApplicationContext appctx) {
            String para = StringUtils.substringBetween(data, "<Parameter InfoType=\"", "\"");
            long transaction = Long.valueOf(StringUtils.substringBetween(data, "TransactionId=\"", "\""));
            int parameter = Integer.valueOf(para);
            long bookingnumber = Long.valueOf(StringUtils.substringBetween(data, "BookingNo=\"", "\""));
            String chipId = StringUtils.substringBetween(data, "<Chip UniqueChipID=\"", "\"");
            String userNumber = StringUtils.substringBetween(data, "UserNo=\"", "\"");
            // The live table header is tried first, and the archive only when it is missing; if
            // neither exists the booking number is logged and no answer is built.
            TableHeader table = TableHeaderDao.getInstance().read(appctx, bookingnumber);
            TableHeaderArchive tablea = null;
            if (table == null) {
                tablea = TableHeaderArchiveDao.getInstance().read(appctx, bookingnumber);
            }
            if (table == null && tablea == null) {
                logger.info("MACX-Server: Could not find TableData/TableDataArchive with given number: " + bookingnumber);
                return null;
            }
            int terminalId;
            try {
                if (table != null) {
                    // The cash desk number comes from the first booking row; a header with no rows
                    // reports 0.
                    terminalId = table.getData(appctx)[0].getTerminal().getId();
                } else {
                    terminalId = tablea.getData(appctx)[0].getTerminal().getId();
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                terminalId = 0;
            }

            String waiter;
            if (table != null) {
                waiter = table.getWaiter().getName();
            } else {
                waiter = tablea.getWaiter().getName();
            }
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" ?>");
            sb.append("<Answer>");
            // For example, TransactionId="17" and BookingNo="1001" in the request produce
            // TransactionId="17" RetransmitCount="0" BookingNo="1001" here.
            sb.append("<Header TransactionId=\"" + transaction + "\" RetransmitCount=\"" + count + "\" BookingNo=\"" + bookingnumber + "\">");
            sb.append("<Source SourceID=\"" + params.get("sourceid") + "\" SystemID=\"" + params.get("systemId") + "\" " + "Name=\"" + params.get("nameSys") + "\" CashdeskNo=\"" + terminalId + "\" Cashier=\"" + StringEscapeUtils.escapeXml(waiter) + "\"/>");
            sb.append("</Header>");
            sb.append("<Chip UniqueChipID=\"" + StringEscapeUtils.escapeXml(chipId) + "\"");
            if (userNumber != null) {
                sb.append(" UserNo=\"" + StringEscapeUtils.escapeXml(userNumber) + "\"");
            }
            sb.append(">");
            // InfoTypes 1, 2, 3 and 5 get an empty Chip element with status 0; type 4 also lists
            // the booking rows; any other type yields no answer.
            switch (parameter) {
                case 1:
                case 2:
                case 3:
                case 5:
                    sb.append("</Chip>");
                    sb.append(writeStatus(0));
                    break;
                case 4:
                    int i = 0;
                    if (table != null) {
                        for (TableData td : table.getData(appctx)) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            sdf.setTimeZone(new SimpleTimeZone(+2, "UTC"));
                            int storno = 0;
                            // Rows already settled through a MACX provider and cash rows are left
                            // out of the listing.
                            if ((td.getFinanceExtendedInfo() == null
                                    || td.getFinanceExtendedInfo().getFinancialServiceProvider().getType() != FinancialServiceProviderType.MACX)
                                    && !td.getFinanceType().isCash()) {
                                if (td.getFinanceType().isCancel() || td.getFinanceType().isDirectCancel()) {
                                    storno = 1;
                                }
                                // ItemNo counts only emitted rows. For rows cash, card and
                                // cancelled card, the output holds ItemNo 1 with Storno 0 and
                                // ItemNo 2 with Storno 1.
                                i++;
                                sb.append("<Accounts ItemNo=\"" + i + "\" ArticleNo=\"" + td.getArticle().getNumber() + "\" Name=\"" + StringEscapeUtils.escapeXml(td.getArticleName()) + "\" NumberOfItems=\"" + td.getCount() + "\" " + "Price=\"" + MathImpl.getInstance().convert(this.appctx, td.getPricePerUnit()) + "\" PayInfo=\"2\" Storno=\"" + storno + "\" VAT=\"" + MathImpl.getInstance().convert(appctx, (td.getVat().getFactor() / 100)) + "\"");
                                // Compares the row's finance type number with the configured
                                // tipNumber, which is unboxed from the Integer.
                                if (tipNumber != null && (td.getFinanceType().getNumber() == tipNumber)) {
                                    sb.append(" Tip=\"1\"");
                                }
                                // The booking time is written to the second, with no zone suffix,
                                // in the zone set on the formatter.
                                sb.append(" UsingTime=\"" + sdf.format(new Date(td.getBookDateTime().getTime())) + "\"");
                                sb.append(" UsedAt=\"" + params.get("nameSys") + "\" />");
                            }
                        }
                    } else {
                        // Builds the same Accounts elements as the live branch, from archived
                        // rows.
                        for (TableDataArchive td : tablea.getData(appctx)) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            sdf.setTimeZone(new SimpleTimeZone(+2, "UTC"));
                            int storno = 0;
                            if ((td.getFinanceExtendedInfo() == null
                                    || td.getFinanceExtendedInfo().getFinancialServiceProvider().getType() != FinancialServiceProviderType.MACX)
                                    && !td.getFinanceType().isCash()) {
                                if (td.getFinanceType().isCancel() || td.getFinanceType().isDirectCancel()) {
                                    storno = 1;
                                }
                                i++;
                                sb.append("<Accounts ItemNo=\"" + i + "\" ArticleNo=\"" + td.getArticle().getNumber() + "\" Name=\"" + StringEscapeUtils.escapeXml(td.getArticleName()) + "\" NumberOfItems=\"" + td.getCount() + "\" " + "Price=\"" + MathImpl.getInstance().convert(this.appctx, td.getPricePerUnit()) + "\" PayInfo=\"2\" Storno=\"" + storno + "\" VAT=\"" + MathImpl.getInstance().convert(appctx, (td.getVat().getFactor() / 100)) + "\"");
                                if (tipNumber != null && (td.getFinanceType().getNumber() == tipNumber)) {
                                    sb.append(" Tip=\"1\"");
                                }
                                sb.append(" UsingTime=\"" + sdf.format(new Date(td.getBookDateTime().getTime())) + "\"");
                                sb.append(" UsedAt=\"" + params.get("nameSys") + "\" />");
                            }
                        }
                    }
                    sb.append("</Chip>");
                    sb.append(writeStatus(0));
                    break;
                default:
                    return null;
            }
            sb.append("</Answer>");
            return sb.toString();
        }

        /**
         * Only status 0 has a text; any other number returns null.
         */
        private String writeStatus(int number) {
            String s = null;
            switch (number) {
                case 0:
                    s = "<Status StatusNo=\"0\" Description=\"Alles ok\" />";
                    break;
            }
            return s;
        }

        /**
         * Builds session properties holding only the organization id and asks the controller for a
         * new context, which the caller closes with closeApplicationContext.
         */
        private ApplicationContext getApplicationContext(int orgid) {
            Properties sessionData = new Properties();
            sessionData.put("org_id", Integer.toString(orgid));
            ApplicationContext appctx = ApplicationController.getInstance()
                    .createApplicationContext(sessionData);
            return appctx;
        }
    }
}
