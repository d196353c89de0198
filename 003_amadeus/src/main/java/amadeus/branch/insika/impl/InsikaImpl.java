/*
 * Builds, signs and prints the booking records for restaurant bills by talking to a TIM smart card
 * through javax.smartcardio, as a single shared instance whose card connection is opened on first
 * use. A bill arrives as DataSet rows, and signatureHandler does the main work. It turns the
 * article rows into TLV booking positions and hashes them with SHA-1, either on the card or
 * locally. It builds one VAT container per tax rate and sends a TRANSACTION command, whose TLV
 * response carries the tax payer id, its number, a sequence number and the signature. The result
 * is returned as XML, either as Base64 of the raw request and response bytes or as readable
 * elements, as chosen by the xmlVarianteBase64 property. connectCard must succeed before any
 * command is sent, and it caches the certificate, the TIM version and the tax payer ids that the
 * export XML header prints. Reports, signature checks and the printable Base32 text reuse the same
 * BCD, TLV and APDU helpers.
 */
package amadeus.branch.insika.impl;

import amadeus.biz.push.impl.Base64;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.dao.TableHeaderArchiveDao;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.dao.DocumentDao;
import amadeus.branch.documents.sectiongenerators.bill.BillGenerateSections;
import amadeus.branch.insika.Insika;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.impl.MasterDataManagerImpl;

import ch.qos.logback.classic.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * The private constructor and getInstance give one instance per class loader. The card connection,
 * the cached card identity and the properties live in instance fields, so all callers share one
 * card session.
 */
public final class InsikaImpl implements Insika {
    /**
     * The slf4j logger is cast to the logback Logger class, so this cast fails with a
     * ClassCastException during class initialisation under any other slf4j binding.
     */
    private static Logger logger = (Logger) LoggerFactory.getLogger("Insika");
    /**
     * Gates every debug log line, the command and TLV traces and the writeXml dump files. The
     * constructor replaces this initial value with the logger's debug level.
     */
    private Boolean debugEnabled = true;
    /**
     * Created while the class initialises, so insika.properties is read and the debug flag is
     * fixed before any caller gets the instance.
     */
    private static InsikaImpl instance = new InsikaImpl();

    /**
     * Null means the value has not been read yet. isInsikaActive then looks it up once and keeps
     * it.
     */
    private Boolean insikaActive = null;

    /**
     * Set by connectCard: terminal is the first reader found, card is the open connection, and
     * cardChannel is the basic channel over which sendCommand transmits every APDU.
     */
    private CardTerminal terminal = null;
    private Card card = null;
    private CardChannel cardChannel = null;

    /**
     * True only after the whole initialisation sequence in connectCard has succeeded. connectCard
     * returns at once while it is true, and disconnectCard clears it.
     */
    private Boolean connected = false;

    /**
     * Loaded once from insika.properties. A missing file leaves the field defaults below in place.
     */
    private Properties insikaProperties = null;
    private String insikaExportDirectory = null;
    private String insikaDebugXmlDirectory = null;
    /**
     * Chooses between the two XML forms the class produces. True writes Base64 of the raw request
     * and response bytes inside the *Encoded elements; false writes readable elements with decoded
     * values.
     */
    private Boolean xmlVarianteBase64 = true;
    /**
     * True sends the booking positions to the card's HASH command; false computes SHA-1 locally
     * with MessageDigest. Both paths hash the same concatenated bytes.
     */
    private Boolean hashCodeWithSmartCard = false;

    /**
     * Read from the Training property. signatureHandler does not read it and passes its own false
     * flag to the card.
     */
    private Boolean training = false;
    /**
     * Number of the bill document that exportInsikaTransaction reads to render the archived bill.
     * It is 1 when the property is absent.
     */
    private int documentNumber = 1;

    /**
     * Keys are the two trailing status bytes of a card response, written as four uppercase hex
     * digits. isStatusOk uses the text only in debug output; any status other than "9000" counts
     * as a failure, whether or not it is listed here.
     */
    private static final Map<String, String> STATUSMAP = new HashMap<String, String>();
    static {
        STATUSMAP.put("6700", "LC ungültig");
        STATUSMAP.put("6A86", "P1 und,oder P2 ungültig");
        STATUSMAP.put("9000", "NO_ERROR --> Befehl erfolgreich ausgeführt (ISO 7816-4)");
        STATUSMAP.put("9801", "TIM_ERROR_TLV --> Fehler im TLV-Format (Länge, ungültige Tags usw.)");
        STATUSMAP.put("9802", "TIM_ERROR_VALUE --> Das Nutzdatenfeld (Value) mindestens eines TLV-Objekts entspricht nicht der Spezifikation (Z.B. Nullumsatz, Vorzeichencodierung nicht korrekt).");
        STATUSMAP.put("9803", "TIM_ERROR_DATA_MISSING --> Die übergebenen Daten sind nicht korrekt (Pflicht-Datenobjekt fehlt in übergebenen Daten usw.)");
        STATUSMAP.put("9804", "TIM_ERROR_INVALID_CHARACTER --> Das Nutzdatenfeld (Value) eines TLV-Objekts enthält mindestens ein ungültiges Zeichen (z.B. in Bediener-ID)");
        STATUSMAP.put("9811", "TIM_ERROR_DATE_FORMAT --> Das Datum oder die Uhrzeit nicht plausibel (z.B. 32.12.2010 oder 24:00) oder wurden nicht übergeben");
        STATUSMAP.put("9812", "TIM_ERROR_DATE_OUT_OF_RANGE --> Das übergebene Datum liegt außerhalb der Gültigkeitsdauer des TIM");
        STATUSMAP.put("9813", "TIM_ERROR_CURRENCY --> Der übergebene Währungscode stimmt nicht mit dem auf dem TIM abgespeicherten Code überein");
        STATUSMAP.put("9821", "TIM_ERROR_TAX_VERIFICATION_FAILED --> Die Verifikation der übergebenen Werte für Steuer, Umsatz und Umsatzsteuersatz schlug fehl");
        STATUSMAP.put("9822", "TIM_ERROR_NEGATIVE_TURNOVER--> Der übergebene Negativumsatz ist nicht plausibel");
        STATUSMAP.put("9831", "TIM_ERROR_INVALID_SIGNATURE --> Die mit dem Befehl VERIFY SIGNATURE übergebenen DAten (Buchungsdaten, erhaltene Sequenznummer der Buchung und erhaltene Signatur) sind nicht durch das TIM erzeugt worden.");
        STATUSMAP.put("9841", "TIM_ERROR_INVALID_LIVECYCLE --> Das Kommando ist im gegenwärtigen Lebenszyklus des TIM nicht ausführbar");
        STATUSMAP.put("98E1", "TIM_ERROR_MEMORY_FAILURE --> Fehler beim Schreiben in EEPROM, Fehler beim Lesen aus EEPROM");
        STATUSMAP.put("98E2", "TIM_ERROR_DATA_CORRUPTED --> Die auf dem TIM gespeicherten Daten sind nicht korrekt (Prüfsummenfehler)");
        STATUSMAP.put("98FF", "TIM_ERROR_NOT_SUPPORTED --> Funktion / Datenfeld wird derzeit vom TIM nicht unterstützt");
    }

    /**
     * Keys are the command header in uppercase hex. Commands whose P1 and P2 vary, such as the
     * certificate read and TRANSACTION, are listed by CLA and INS only. traceCommand tries four
     * header bytes, then three, then two.
     */
    private static final Map<String, String> CLA_INS_P1_P2_MAP = new HashMap<String, String>();
    static {
        CLA_INS_P1_P2_MAP.put("00A4040C", "SELECT FILE (Auswahl der TIM Applikation)");
        CLA_INS_P1_P2_MAP.put("00A4000C", "SELECT FILE (Auswahl einer Datei)");
        CLA_INS_P1_P2_MAP.put("00CA01F0", "GET DATA TIM Status");
        CLA_INS_P1_P2_MAP.put("00CA01F1", "GET DATA TIM Status, extended");
        CLA_INS_P1_P2_MAP.put("00CA01F2", "GET DATA TIM Booked Months");
        CLA_INS_P1_P2_MAP.put("00B0", "READ CERTIFICATE");
        CLA_INS_P1_P2_MAP.put("8040", "TRANSACTION");
        CLA_INS_P1_P2_MAP.put("80420100", "REPORT Signed");
        CLA_INS_P1_P2_MAP.put("80420200", "REPORT Unsigned");
        CLA_INS_P1_P2_MAP.put("80420300", "REPORT Span");
        CLA_INS_P1_P2_MAP.put("80420400", "REPORT TIM Activate");
        CLA_INS_P1_P2_MAP.put("80420500", "REPORT TIM Deactivate");
        CLA_INS_P1_P2_MAP.put("80440000", "VERIFY SIGNATURE");
        CLA_INS_P1_P2_MAP.put("002A9080", "HASH (Last Block)");
        CLA_INS_P1_P2_MAP.put("102A9080", "HASH (n. Block)");
    }

    /**
     * Keys are one tag byte as two uppercase hex digits. The last colon-separated field of each
     * value is the data type: traceTLV prints values typed ASCII as text and recurses into values
     * typed TLV_Objekt.
     */
    private static final Map<String, String> TAG_MAP = new HashMap<String, String>();
    static {
        TAG_MAP.put("9E", "TIM_SIGNATURE: TIM Signatur der Buchung: 48: Binär");
        TAG_MAP.put("C0", "TIM_LIFECYCLE: TIM lebenszyklus: 1: Binär");
        TAG_MAP.put("C1", "TIM_SERIAL_NO: Tim Seriennummer");
        TAG_MAP.put("C2", "TIM_VERSION: Version der TIM Applikation: 7..10: ASCII");
        TAG_MAP.put("C3", "TIM_TRANSPORT_TIM: TIM Transport Pin: 6: ASCII");
        TAG_MAP.put("C4", "TIM_TP_ID: TIM Steuerpflichtigen-ID (Tax Payer Identification): 1..16: ASCII");
        TAG_MAP.put("C5", "TIM_TP_ID_NO: Lfd. Nummer des TIM bezogen auf eine TP_ID (Tax Payer Identification): 1..4: Binär");
        TAG_MAP.put("C6", "TIM_OPERATOR: TIM Bediener ID: 1..16: ASCII");
        TAG_MAP.put("C7", "TIM_HASH_TRANSACTION_ITEMS: TIM Hashwert der Buchungspositionen: 20: Binär");
        TAG_MAP.put("C8", "TIM_CURRENCY: TIM Währungscode: 2: Binär");
        TAG_MAP.put("C9", "TIM_VAT_ADDON: TIM Merker exkl. Steuer: 0: -");
        TAG_MAP.put("CA", "TIM_TRAINING: TIM Merker Training: 0: -");
        TAG_MAP.put("CB", "TIM_SEQ_NO_TRANSACTION: TIM Sequenznummer einer Buchung: 1..4: Binär");
        TAG_MAP.put("CC", "TIM_SEQ_NO_REPORT: TIM Sequenznummer eines signierten Tagesabschlusses: 1..4: Binär");
        TAG_MAP.put("CD", "TIM_DATE: TIM Datum: 3..4: Unsigned BCD");
        TAG_MAP.put("CE", "TIM_TIME: TIM Uhrzeit: 2: Unsigned BCD");
        TAG_MAP.put("CF", "TIM_MONTHT: TIM Monat, als Offset zum ersten Monat in den gebucht werden kann: 0..121: Binär");
        TAG_MAP.put("D0", "TIM_MONTH_START: TIM Datum, erster Monat der Umsatzperiode: 3: Unsigned BCD");
        TAG_MAP.put("D1", "TIM_MONTH_ENDE: TIM Datum, letzter Monat der Umsatzperiode: 3: Unsigned BCD");
        TAG_MAP.put("D2", "TIM_SEQ_NO_TRANSACTION_FIRST: TIM Sequenznummer der ersten Buchung einer Umsatzperiode: 1..4: Binär");
        TAG_MAP.put("D3", "TIM_SEQ_NO_TRANSACTION_LAST: TIM Sequenznummer der letzen Buchung einer Umsatzperiode: 1..4: Binär");
        TAG_MAP.put("D8", "TIM_TURNOVER: TIM Umsatz: 1..6 1..13: Signed BCD");
        TAG_MAP.put("D9", "TIM_TURNOVER_NEGATIVE: TIM Negativumsatz: 1..6 1..11: Signed BCD");
        TAG_MAP.put("DA", "TIM_TURNOVER_VAT: TIM Umsatzsteuer: 1..6: Signed BCD");
        TAG_MAP.put("DB", "TIM_TURNOVER_VAT_RATE: TIM Umsatzsteuersatz: 1..2: Unsigned BCD");
        TAG_MAP.put("DC", "TIM_TURNOVER_COUNTER: TIM Zähler der Buchungen: 1..4: Binär");
        TAG_MAP.put("DD", "TIM_TURNOVER_OVERFLOW: TIM Merker Umsatzüberlauf: 0: -");
        TAG_MAP.put("DE", "TIM_TURNOVER_VAT_CHANGED: TIM Merker Änderungen Umsatzsteuersatz: 0: -");
        TAG_MAP.put("E1", "TIM_CONTAINER_VAT_1: TIM Container1 (entsprechend dem Umsatzsteuersatz 1): 6..34: TLV_Objekt");
        TAG_MAP.put("E2", "TIM_CONTAINER_VAT_2: TIM Container1 (entsprechend dem Umsatzsteuersatz 2): 6..34: TLV_Objekt");
        TAG_MAP.put("E3", "TIM_CONTAINER_VAT_3: TIM Container1 (entsprechend dem Umsatzsteuersatz 3): 6..34: TLV_Objekt");
        TAG_MAP.put("E4", "TIM_CONTAINER_VAT_4: TIM Container1 (entsprechend dem Umsatzsteuersatz 4): 6..34: TLV_Objekt");
        TAG_MAP.put("E5", "TIM_CONTAINER_VAT_5: TIM Container1 (entsprechend dem Umsatzsteuersatz 5): 6..34: TLV_Objekt");
        TAG_MAP.put("E6", "TIM_CONTAINER_VAT_6: TIM Container1 (entsprechend dem Umsatzsteuersatz 6): 6..34: TLV_Objekt");
        TAG_MAP.put("E7", "TIM_CONTAINER_THIRDPARTY: TIM Container Agenturgeschäft ('third-party'): 2..23: TLV_Objekt");
        TAG_MAP.put("E8", "TIM_CONTAINER_DELIVERYNOTE: TIM Container Lieferschein ('delivery note'): 2..23: TLV_Objekt");
        TAG_MAP.put("E9", "TIM_CONTAINER_TRAINING: TIM Container Training ('training'): 6..21: TLV_Objekt");
        TAG_MAP.put("A0", "ITEM_QUANTITY: BP Menge/Anzahl: 1..16: ASCII");
        TAG_MAP.put("A1", "ITEM_UNIT: BP Mengeneinheit: 1..8: ASCII");
        TAG_MAP.put("A2", "ITEM_NAME: BP Handelsübliche Bezeichnung: 1..16: ASCII");
        TAG_MAP.put("AA", "ITEM_DISCOUNT_SURCHARGE: BP Merker Rabatt/Aufschlag: 0: -");
        TAG_MAP.put("AB", "ITEM_VOUCHER: BP Gutschein: 0: -");
        TAG_MAP.put("B1", "ITEM_PRICE_1: BP Preis 1 - Standard - Normalsatz: 19 %: 1..6: Signed BCD");
        TAG_MAP.put("B2", "ITEM_PRICE_2: BP Preis 2 - Ermäßigt 1 - Ermäßigter Satz: 7 %: 1..6: Signed BCD");
        TAG_MAP.put("B3", "ITEM_PRICE_3: BP Preis 3 - Ermäßigt 2 - Nicht vorhanden: 1..6: Signed BCD");
        TAG_MAP.put("B4", "ITEM_PRICE_4: BP Preis 4 - Umsatzsteuerfrei - 0%: 1..6: Signed BCD");
        TAG_MAP.put("B5", "ITEM_PRICE_5: BP Preis 5 - Spezial 1 - Durchschnittssatz 1: 10,7 %: 1..6: Signed BCD");
        TAG_MAP.put("B6", "ITEM_PRICE_6: BP Preis 6 - Spezial 2 - Durchschnittssatz 2: 5,5 %: 1..6: Signed BCD");
    }

    /**
     * Keys are the raw tag bytes, and each value is {opening element, type code, closing element}.
     * analyseTLV reads the code as follows: 2 is ASCII text, 3 an unsigned integer, 4 a hex
     * string, 5 a nested TLV container, 6 unsigned BCD, 7 signed BCD and 8 a flag without content.
     * Tags missing from this map are left out of the report XML.
     */
    private static final Map<Byte, String[]> TAGS_AND_XML_MAP = new HashMap<Byte, String[]>();
    static {
        // TIM
        TAGS_AND_XML_MAP.put((byte) 0xc0, new String[] { "<lifeCycle>", "4", "</lifeCycle>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xc4, new String[] { "<tpId>", "2", "</tpId>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xc5, new String[] { "<tpIdNo>", "3", "</tpIdNo>\n" });

        TAGS_AND_XML_MAP.put((byte) 0xcc, new String[] { "<seqNoReport>", "3", "</seqNoReport>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xd2, new String[] { "<seqNoTransactionFirst>", "3", "</seqNoTransactionFirst>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xd3, new String[] { "<seqNoTransactionLast>", "3", "</seqNoTransactionLast>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xe1, new String[] { "<containerVat1>", "5", "</containerVat1>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xe2, new String[] { "<containerVat2>", "5", "</containerVat2>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xe3, new String[] { "<containerVat3>", "5", "</containerVat3>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xe4, new String[] { "<containerVat4>", "5", "</containerVat4>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xe5, new String[] { "<containerVat5>", "5", "</containerVat5>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xe6, new String[] { "<containerVat6>", "5", "</containerVat6>\n" });

        TAGS_AND_XML_MAP.put((byte) 0xE7, new String[] { "<containerThirdparty>", "5", "</containerThirdparty>\n" });

        TAGS_AND_XML_MAP.put((byte) 0xE8, new String[] { "<containerDeliverynote>", "5", "</containerDeliverynote>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xE9, new String[] { "<containerTraining>", "5", "</containerTraining>\n" });

        TAGS_AND_XML_MAP.put((byte) 0x9e, new String[] { "<sig>", "4", "</sig>\n" });

        // CONTAINER
        TAGS_AND_XML_MAP.put((byte) 0xd8, new String[] { "<turnover>", "7", "</turnover>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xd9, new String[] { "<turnoverNeg>", "7", "</turnoverNeg>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xdb, new String[] { "<vatRate>", "6", "</vatRate>\n" });
        // These two flags have empty values, so type 8 adds nothing between the two parts and the
        // output is a self-closing element such as <overflow />.
        TAGS_AND_XML_MAP.put((byte) 0xdd, new String[] { "<overflow ", "8", "/>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xde, new String[] { "<vatChange ", "8", "/>\n" });
        TAGS_AND_XML_MAP.put((byte) 0xdc, new String[] { "<cnt>", "3", "</cnt>\n" });
    }

    /**
     * Filled on the first successful connectCard: the raw certificate and its Base64 form, the TIM
     * version, and the tax payer id and number from the extended status. The export XML header
     * prints them.
     */
    private byte[] byteCertificate = null;
    private String base64Certificate = null;
    private String timVersion = null;
    private String tpId = null;
    private Integer tpIdNo = null;

    /**
     * Low nibble of the last byte of a signed packed BCD number: 0x0D marks a negative value and
     * 0x0C a positive one.
     */
    private static final byte MINUS_SIGN = (byte) 0x0D;
    private static final byte PLUS_SIGN = (byte) 0x0C;

    public static InsikaImpl getInstance() {
        return instance;
    }

    /**
     * Setting insikaActive to true here means isInsikaActive returns that value without reading
     * master data. The constructor then reads the properties and takes debugEnabled from the
     * logger level once, so a later change of the log level does not change debugEnabled.
     */
    private InsikaImpl() {
        insikaActive = true;

        logger.info("Constructor");

        readInsikaProperties();

        if(logger.isDebugEnabled()) {
            debugEnabled = true;
        } else {
            debugEnabled = false;
        }
        logger.info("DEBUG enabled = " + debugEnabled.toString());
    }

    /**
     * Looks up the master-data key "INSIKA active" on first use. Boolean.valueOf gives true only
     * for a case-insensitive "true", and a missing value gives false. The result is kept for the
     * lifetime of the singleton.
     */
    @Override
    public Boolean isInsikaActive(ApplicationContext appctx)
    {
        if(insikaActive == null) {
            String insikaActiveString = MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "INSIKA active");
            if(insikaActiveString != null) {
                insikaActive = Boolean.valueOf(insikaActiveString);
            } else {
                insikaActive = false;
            }
        }

        return insikaActive;
    }

    /**
     * Re-creates the transaction XML for a bill whose card response was stored earlier. When
     * insikaData carries that response, signatureHandler rebuilds the request without sending
     * TRANSACTION and embeds the stored signature; with null insikaData the card signs anew.
     * Synchronized because all callers share one card channel.
     */
    public synchronized String exportSignature(DataSet[] dsInsika, String insikaData) {
        long before = System.currentTimeMillis();

        String methodName = "exportSignature(): ";
        String insikaDataSeqNoTansaction = null;
        byte[] insikaDataSig = null;

        if (debugEnabled)
            logger.debug("******************** " + methodName + " ********************");

        if(insikaData != null) {
            // Base64 form: the whole stored response is taken from transactionResponse. A decoding
            // IOException leaves insikaDataSig null, and the bill is then signed by the card
            // instead.
            if(xmlVarianteBase64) {
                try {
                    insikaDataSig = Base64.decode(StringUtils.substringBetween(insikaData, "<transactionResponse>", "</transactionResponse>"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (debugEnabled)
                    logger.debug(methodName + "BASE64: insikaDataSig = " + bytesToHexString(insikaDataSig));

            } else {
                // Readable form: the sequence number stays text and is copied back unchanged,
                // while the signature is parsed from its hex string.
                insikaDataSeqNoTansaction = StringUtils.substringBetween(insikaData, "<seqNoTransaction>", "</seqNoTransaction>"); // optional
                insikaDataSig = hexToBytes(StringUtils.substringBetween(insikaData, "<sig>", "</sig>")); // optional
            }
        }

        String rv = signatureHandler(dsInsika, insikaDataSig, insikaDataSeqNoTansaction);

        long after = System.currentTimeMillis();
        long runningTimeMs = after - before;
        logger.info(methodName + "Execution time = " + runningTimeMs + " ms");

        return rv;
    }

    /**
     * Signs a bill on the card. Because no stored response is passed, signatureHandler always
     * sends TRANSACTION. Synchronized for the same shared card channel as exportSignature.
     */
    @Override
    public synchronized String createSignature(DataSet[] dsInsika) {
        long before = System.currentTimeMillis();

        String methodName = "createSignature(): ";

        if (debugEnabled)
            logger.debug("******************** " + methodName + " ********************");

        String rv = signatureHandler(dsInsika, null, null);

        long after = System.currentTimeMillis();
        long runningTimeMs = after - before;
        logger.info(methodName + "Execution time = " + runningTimeMs + "ms");

        return rv;
    }

    /**
     * Main signing path. It connects the card and walks the bill rows into booking positions, VAT
     * containers and the header's time and operator. It then hashes the positions, builds the
     * TRANSACTION body and assembles the XML. A non-null insikaDataSig means the card is not asked
     * to sign and the stored response is embedded instead. Returns null when the card cannot be
     * connected, the bill date does not parse, the card rejects the command or any exception is
     * thrown.
     */
    public String signatureHandler(DataSet[] dsInsika, byte[] insikaDataSig, String insikaDataSeqNoTansaction) {

        String methodName = "signatureHandler(): ";
        StringBuilder xmlBuffer = new StringBuilder();
        try {
            if (debugEnabled)
                logger.debug("******************** " + methodName + " ********************");

            // Every later step uses the card channel and the cached tpId, so nothing is built
            // without an initialised card.
            if (!connectCard())
                return null;

            // The index counters always equal the list sizes, so each add(index, value) appends at
            // the end.
            List<byte[]> lstBpForHash = new ArrayList<byte[]>();
            int indexLstBpForHash = 0;
            List<byte[]> lstTimContainerVat = new ArrayList<byte[]>();
            int indexTimContainerVat = 0;

            // Man braucht für jeden Steuersatz die Summe
            String sVatBrutto19 = "";
            // Amounts per rate, kept as cent strings for the readable XML. An empty string means
            // the bill had no VAT row for that rate, and its container element is left out.
            String sVatBalance19 = "";
            String sVatBrutto7 = "";
            String sVatBalance7 = "";
            String sVatBrutto0 = "";
            String sVatBalance0 = "";

            // XML
            List<String> itemList = new ArrayList<String>();
            // Item elements are collected only for the readable XML form; the Base64 form carries
            // the raw booking positions instead.
            int indexItemList = 0;
            StringBuffer item = new StringBuffer();

            String sPrintDate = "";
            String sPrintTime = "";
            // Starts as the current time and is replaced by the bill date and time from the header
            // row. The card receives this value in the TRANSACTION date and time tags.
            Calendar printTime = Calendar.getInstance();
            // bill.date and bill.time are joined with a space and must match day.month.year
            // hour:minute:second. A header row that does not parse ends signing with null.
            SimpleDateFormat sdfPrintTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

            // Stays empty if there is no header row. convertAsciiToAscii then yields an empty
            // operator id with length byte 0.
            String waiter = "";

            // Rows are classified by a marker value found anywhere in the row. The header row may
            // appear at any position, because printTime and waiter are only used after the loop.
            for (DataSet ds : dsInsika) {

                // BP_ITEM
                if (ds.containsValue("insika.bill.article")) {
                    // Each article row becomes one booking position. The unit stays null and the
                    // discount and voucher flags stay false, so those optional tags are never
                    // written for these rows.
                    String sQuantity = ds.get("article.count");
                    String sUnit = null;
                    String sName = ds.get("article.name");
                    Boolean bDiscountSurcharge = false;
                    Boolean bVoucher = false;
                    // vat.factor goes through the same comma removal as the amounts. Only the
                    // results "1900", "700" and "0" are recognised as rates by makeBookingPosition
                    // and makeTimContainer.
                    String sVatRate = setEuro2Cent(ds.get("vat.factor"));
                    String sPrice = ds.get("article.balance");

                    // An article.balance of a single space yields neither a booking position nor
                    // an XML item, so such a row is also left out of the hash.
                    if (!" ".equals(sPrice)) {

                        // Example: "12,50" becomes "1250", which makeBookingPosition encodes as
                        // signed BCD 01 25 0C under the price tag chosen by the rate.
                        sPrice = setEuro2Cent(sPrice);

                        // BP
                        lstBpForHash.add(indexLstBpForHash++, makeBookingPosition(sQuantity, sUnit, sName, bDiscountSurcharge, bVoucher, sVatRate, sPrice));

                        // XML
                        if (xmlVarianteBase64 == false) {
                            // item is reused across rows, so it is cleared before each element is
                            // written.
                            item.setLength(0);
                            item.append("<item>\n");

                            item.append("<qnt>");
                            item.append(sQuantity);
                            item.append("</qnt>\n");

                            item.append("<name>");
                            item.append(sName);
                            item.append("</name>\n");

                            // Preis
                            if (sVatRate.equals("1900")) {
                                // 1900 maps to price1, 700 to price2 and every other rate to
                                // price4. The binary position uses B1, B2, and B4 only for "0".
                                item.append("<price1>" + sPrice + "</price1>\n");
                            } else if (sVatRate.equals("700")) {
                                item.append("<price2>" + sPrice + "</price2>\n");
                            } else {
                                item.append("<price4>" + sPrice + "</price4>\n");
                            }
                            item.append("</item>\n");

                            itemList.add(indexItemList++, item.toString());
                        }
                    }

                    // TIM_CONTAINER_VAT
                } else if (ds.containsValue("insika.bill.sum.vat")) {
                    // One VAT summary row per rate. Example: a brutto of "23,80" becomes "2380",
                    // which makeTimContainer writes as the turnover inside that rate's container.
                    String sVatFactor = setEuro2Cent(ds.get("vat.factor"));
                    String sVatBrutto = setEuro2Cent(ds.get("vat.brutto"));
                    String sVatBalance = setEuro2Cent(ds.get("vat.balance"));

                    // Für diesen Steuersatz die Summen merken für XML
                    if (sVatFactor.equals("1900")) {
                        // Only the three known rates are remembered for the readable XML. A second
                        // row for the same rate overwrites the earlier sums, while its container
                        // is still added.
                        sVatBrutto19 = sVatBrutto;
                        sVatBalance19 = sVatBalance;
                    } else if (sVatFactor.equals("700")) {
                        sVatBrutto7 = sVatBrutto;
                        sVatBalance7 = sVatBalance;
                    } else if (sVatFactor.equals("0")) {
                        sVatBrutto0 = sVatBrutto;
                        sVatBalance0 = sVatBalance;
                    }

                    // Containers are collected in row order and later concatenated into one block.
                    // makeTimContainer returns null for a rate it does not know.
                    lstTimContainerVat.add(indexTimContainerVat++, makeTimContainerVat(sVatFactor, sVatBrutto, sVatBalance));

                } else if (ds.containsValue("insika.header.table")) {

                    sPrintDate = ds.get("bill.date");
                    sPrintTime = ds.get("bill.time");

                    try {
                        printTime.setTime(sdfPrintTime.parse(sPrintDate + " " + sPrintTime));
                    } catch (ParseException e) {
                        if (debugEnabled) {
                            logger.debug(methodName + "date/time is equal null : return = NULL");
                        }
                        return null;
                    }

                    // The raw waiter name goes into the readable XML. The card receives it reduced
                    // to lowercase letters, digits and '#' by partTranscactionAndVerify.
                    waiter = ds.get("waiter.name");
                }
            }

            // add encoded data
            if (xmlVarianteBase64 == true) {
                // The Base64 envelope starts here. Its itemListEncoded part holds exactly the
                // concatenated booking positions that are hashed next, which lets
                // createInsikaPrint recompute the hash from the XML alone.
                xmlBuffer.append("<transactionEncoded>");
                xmlBuffer.append("<itemListEncoded>");
                xmlBuffer.append(Base64.encodeBytes(concatenateByteArrays(lstBpForHash)));
                xmlBuffer.append("</itemListEncoded>");
            }

            // Hashwert mit Signatur ermitteln
            byte[] hashValue = executeCommandHash(lstBpForHash, hashCodeWithSmartCard);

            // Container mit Signatur ermitteln
            byte[] timContainer = concatenateByteArrays(lstTimContainerVat);

            // Fixed flags passed to the card: the currency tag is sent, prices count as
            // tax-inclusive and training is off. hashValue is null when the bill has no booking
            // positions, and executeCommandTransaction then returns null before building anything.
            Boolean waehrung = true;
            Boolean exclusivTax = false;
            Boolean trainingModus = false;
            // Decides whether TRANSACTION is sent to the card. It is cleared when a stored
            // signature was passed in.
            Boolean execute = true; // for INSIKA-CLEAR no execute is needed

            // signatur != null means INSIKA Clear in the other system
            if (insikaDataSig != null)
                execute = false;

            // In the Base64 form this call also appends transactionRequest to xmlBuffer. With
            // execute false it returns the request body without sending it; otherwise it returns
            // the card's TLV response without status bytes, or null on a card error.
            byte[] data = executeCommandTransaction(printTime, waiter, hashValue, waehrung, exclusivTax, trainingModus, timContainer, xmlBuffer, execute);

            // XML
            if (xmlVarianteBase64 == false) {
                // Readable form: the date is written as yyyyMMdd and the time as HHmm, taken from
                // the same printTime that was sent to the card, so the XML and the signed data
                // show the same moment.
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm");

                xmlBuffer.append("<transaction>\n");
                xmlBuffer.append("<date>" + sdfDate.format(printTime.getTime()) + "</date>\n");
                xmlBuffer.append("<time>" + sdfTime.format(printTime.getTime()) + "</time>\n");
                xmlBuffer.append("<operatorId>" + waiter + "</operatorId>\n");
                xmlBuffer.append("<itemList>\n");

                for (int i = 0; i < indexItemList; i++) {
                    xmlBuffer.append(itemList.get(i));
                }
                xmlBuffer.append("</itemList>\n");

                // The hash is written as uppercase hex; createInsikaPrint parses it back with
                // hexToBytes.
                xmlBuffer.append("<hashTransactionItems>" + bytesToHexString(hashValue) + "</hashTransactionItems>\n");
                xmlBuffer.append("<currency>0978</currency>\n");

                // XML for TAX / BRUTTO / BALANCE
                if (!"".equals(sVatBrutto19)) {
                    // containerVat1, containerVat2 and containerVat4 mirror the container tags E1,
                    // E2 and E4 that makeTimContainer chooses for the rates 1900, 700 and 0.
                    xmlBuffer.append("<containerVat1>\n");
                    xmlBuffer.append("<turnover>" + sVatBrutto19 + "</turnover>\n");
                    xmlBuffer.append("<vat>" + sVatBalance19 + "</vat>\n");
                    xmlBuffer.append("<vatRate>1900</vatRate>\n");
                    xmlBuffer.append("</containerVat1>\n");
                }

                if (!"".equals(sVatBrutto7)) {
                    xmlBuffer.append("<containerVat2>\n");
                    xmlBuffer.append("<turnover>" + sVatBrutto7 + "</turnover>\n");
                    xmlBuffer.append("<vat>" + sVatBalance7 + "</vat>\n");
                    xmlBuffer.append("<vatRate>700</vatRate>\n");
                    xmlBuffer.append("</containerVat2>\n");
                }

                if (!"".equals(sVatBrutto0)) {
                    xmlBuffer.append("<containerVat4>\n");
                    xmlBuffer.append("<turnover>" + sVatBrutto0 + "</turnover>\n");
                    xmlBuffer.append("<vat>" + sVatBalance0 + "</vat>\n");
                    xmlBuffer.append("<vatRate>0</vatRate>\n");
                    xmlBuffer.append("</containerVat4>\n");
                }
            }

            // Austausch => Zulieferbetrieb sendet Buchungsdaten RESPONSE + Signatur
            if (execute == false) {

                // Stored-response path: nothing from the card is parsed and no debug file is
                // written. The Base64 form embeds the stored response bytes. The readable form
                // combines this card's cached tpId and tpIdNo with the stored sequence number and
                // signature.
                if (xmlVarianteBase64 == true) {
                    xmlBuffer.append("<transactionResponse>");
                    xmlBuffer.append(Base64.encodeBytes(insikaDataSig));
                    xmlBuffer.append("</transactionResponse>");
                    xmlBuffer.append("</transactionEncoded>");
                } else {
                    xmlBuffer.append("<tpId>" + tpId + "</tpId>\n");
                    xmlBuffer.append("<tpIdNo>" + tpIdNo + "</tpIdNo>\n");
                    xmlBuffer.append("<seqNoTransaction>" + insikaDataSeqNoTansaction + "</seqNoTransaction>\n");
                    xmlBuffer.append("<sig>" + bytesToHexString(insikaDataSig) + "</sig>\n");
                    xmlBuffer.append("</transaction>\n");
                }

                return xmlBuffer.toString();
            }

            // Export => Haupbetrieb sendet Buchungsdaten sowie Signatur RESPONSE
            if (xmlVarianteBase64 == true) {
                // data is the card's answer without status bytes and is embedded as it is. The
                // envelope is closed before the response is parsed.
                xmlBuffer.append("<transactionResponse>");
                xmlBuffer.append(Base64.encodeBytes(data));
                xmlBuffer.append("</transactionResponse>");
                xmlBuffer.append("</transactionEncoded>");
            }

            // Parses tpId, tpIdNo, the sequence number and the signature from the response. Null
            // means the leading tags did not match TAGS_TRANSACTION.
            TransactionResult tr = setTranscationResult(data);

            if (tr != null) {
                // Buchungsdaten und Response zum ausdrucken

                if (xmlVarianteBase64 == false) {
                    // The readable form takes tpId and tpIdNo from the signed response, not from
                    // the cached card fields.
                    xmlBuffer.append("<tpId>" + tr.getTransactionTpId() + "</tpId>\n");
                    xmlBuffer.append("<tpIdNo>" + tr.getTransactionTpIdNo() + "</tpIdNo>\n");
                    xmlBuffer.append("<seqNoTransaction>" + tr.getTransactionSeqNo() + "</seqNoTransaction>\n");
                    xmlBuffer.append("<sig>" + bytesToHexString(tr.getTransactionSignature()) + "</sig>\n");
                    xmlBuffer.append("</transaction>\n");
                }

                // The debug dump file is named after the transaction sequence number, so each
                // signed bill gets its own file.
                if (debugEnabled)
                    writeXml("transaction", tr.getTransactionSeqNo(), xmlBuffer.toString());

                if (debugEnabled)
                    logger.debug(methodName + "return = OK");

                return xmlBuffer.toString();
            }

            // Reached when the response tags did not match; the method falls through to return
            // null.
            if (debugEnabled)
                logger.debug(methodName + "return = ERROR");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Turns an amount in the bill format into a cent string without separators. Input without a
     * comma comes back unchanged, and a minus sign is kept: "-3,50" gives "-350", and "1.234,50"
     * gives "123450".
     */
    private String setEuro2Cent(String sEuro) {
        String sCent = sEuro;

        // Joins the euro and cent parts by removing the decimal comma of the bill's number format
        // (MasterDataManager.getFloatingPoint) and the thousands points. A "0" euro part is
        // dropped, so "0,07" gives "07". The cent part is used as it stands, so "1,5" gives "15".
        int iPoint = sEuro.indexOf(',');
        if (iPoint != -1) {
            String sPart1 = sEuro.substring(0, iPoint).replace(".", "");
            if ("0".equals(sPart1))
                sPart1 = "";

            String sPart2 = sEuro.substring(iPoint + 1);
            sCent = sPart1 + sPart2;
        }

        return sCent;
    }

    /**
     * Opens the first reader's card once and runs the initialisation chain: select the TIM
     * application, require the lifecycle state TIM_LIFECYCLE_ACTIVATED, read the extended status
     * into tpId, tpIdNo and timVersion, then read the certificate. Any failed step leaves
     * connected false, so the next call starts again from the reader list. A CardException is
     * printed and also yields false.
     */
    private boolean connectCard() {

        String methodName = "connectCard(): ";

        try {
            // Once connected, no card exchange happens here, so a card removed afterwards is only
            // noticed when a later command fails.
            if (connected == true)
                return connected;

            if (debugEnabled)
                logger.debug(methodName);

            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();

            // With no reader or no card, only an error is logged and false is returned.
            if (terminals.isEmpty()) {
                logger.error(methodName + "No Reader present");
            } else {
                if (debugEnabled) {
                    logger.debug(methodName + "List of terminals: " + terminals);
                }

                // Only the first listed reader is used, even when several are attached.
                terminal = terminals.get(0);
                if (!terminal.isCardPresent()) {
                    logger.error(methodName + "No Card present");
                } else {

                    // "*" lets the card choose any protocol it supports.
                    card = terminal.connect("*");

                    if (debugEnabled) {
                        logger.debug(methodName + "Card_Info - " + card.toString());
                        logger.debug(methodName + "Card Protocol - " + card.getProtocol());
                    }

                    ATR atr = card.getATR();

                    if (debugEnabled) {
                        logger.debug(methodName + "ATR - " + bytesToHexString(atr.getBytes()));
                        logger.debug(methodName + "ATR historical bytes - " + bytesToHexString(atr.getHistoricalBytes()));
                    }

                    cardChannel = card.getBasicChannel();

                    // Initialisation
                    if (executeCommandSelectFileTimApplication()) {
                        // executeCommandGetDataTimStatus returns -1 on any failure, so an
                        // unreadable status fails this comparison just like a wrong lifecycle
                        // state. The int and Integer operands are compared as numbers after
                        // unboxing.
                        if (executeCommandGetDataTimStatus() == Integer.valueOf(TIM_LIFECYCLE_ACTIVATED)) {
                            if (executeCommandGetDataTimStatusExtended()) {
                                // execeuteCommandReadCertificate returns its cached array on later
                                // calls, so the certificate is read from the card only until one
                                // read succeeds.
                                if (execeuteCommandReadCertificate() != null) {
                                    connected = true;
                                }
                            }
                        }
                    }
                }
            }

        } catch (CardException e) {
            e.printStackTrace();
        }

        if (debugEnabled) {
            logger.debug(methodName + "Return = " + connected.toString());
        }

        return connected;
    }

    /**
     * Transmits one raw APDU and returns the response bytes, including the two status bytes.
     * CommandAPDU parses the Lc and Le structure of the array and throws IllegalArgumentException
     * if they do not fit. A CardException is printed and null is returned. cardChannel must
     * already be set by connectCard.
     */
    private byte[] sendCommand(byte[] command) {
        String methodName = "sendCommand(): ";

        if (debugEnabled) {
            logger.debug(methodName);
        }

        byte response[] = null;

        try {
            CommandAPDU commandApdu = new CommandAPDU(command);
            ResponseAPDU responseApdu = cardChannel.transmit(commandApdu);
            response = responseApdu.getBytes();

            if (debugEnabled) {
                logger.debug(methodName + "Response Length = " + response.length);
                logger.debug(methodName + "Response Data   = " + bytesToHexString(response));
            }
        } catch (CardException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Closes the card without a reset and clears connected, so the next connectCard repeats the
     * full initialisation. Returns false only when disconnecting throws.
     */
    private boolean disconnectCard() {
        String methodName = "disconnectCard(): ";

        if (debugEnabled) {
            logger.debug(methodName);
        }

        boolean rv = true;

        try {
            if (card != null) {
                card.disconnect(false);
                connected = false;
            }

        } catch (CardException e) {
            e.printStackTrace();

            rv = false;
        }

        if (debugEnabled) {
            logger.debug(methodName + "Return value = " + rv);
        }

        return rv;
    }

    /**
     * Selects the TIM application and returns true only for status 9000. connectCard calls this
     * first, before the GET DATA status commands.
     */
    @Override
    public boolean executeCommandSelectFileTimApplication() {
        String methodName = "executeCommandSelectFileTimApplication(): ";

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
            logger.debug(methodName + "Command = COMMAND_SELECT_FILE_SELECT_TIM_APPLICATION = " + bytesToHexString(COMMAND_SELECT_FILE_SELECT_TIM_APPLICATION));
            traceCommand(COMMAND_SELECT_FILE_SELECT_TIM_APPLICATION, false);
        }

        byte[] response = sendCommand(COMMAND_SELECT_FILE_SELECT_TIM_APPLICATION);

        return isStatusOk(response);
    }

    /**
     * Reads the lifecycle state. The response must start with TAG_TIM_LIFECYCLE and
     * LEN_TIM_LIFECYCLE, and the byte after them is returned as a signed value. A bad status or a
     * different tag gives -1.
     */
    @Override
    public int executeCommandGetDataTimStatus() {
        String methodName = "executeCommandGetDataTimStatus(): ";

        int rv = -1;

        if (debugEnabled) {
            logger.debug(methodName);
            logger.debug(methodName + "Command = COMMAND_GET_DATA_TIM_STATUS = " + bytesToHexString(COMMAND_GET_DATA_TIM_STATUS));
            traceCommand(COMMAND_GET_DATA_TIM_STATUS, false);
        }

        byte[] response = sendCommand(COMMAND_GET_DATA_TIM_STATUS);

        if (isStatusOk(response)) {
            if (response[0] == TAG_TIM_LIFECYCLE && response[1] == LEN_TIM_LIFECYCLE) {
                rv = response[2];
            }
            // Logs the third byte even when the tag check failed, as long as the status was 9000.
            if (debugEnabled)
                logger.debug(methodName + "Return = " + bytesToHexString(response[2]));
        }

        return rv;
    }

    /**
     * Walks the extended status TLVs. It caches the TIM version and the tax payer id as US-ASCII
     * text and the tax payer number as an unsigned big-endian integer, and skips other tags. It
     * returns true whatever the card answered; only the cached fields depend on the response.
     */
    @Override
    public boolean executeCommandGetDataTimStatusExtended() {
        String methodName = "executeCommandGetDataTimStatusExtended(): ";

        boolean rv = true;

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
            logger.debug(methodName + "Command = COMMAND_GET_DATA_TIM_STATUS_EXTENDED = " + bytesToHexString(COMMAND_GET_DATA_TIM_STATUS_EXTENDED));
            traceCommand(COMMAND_GET_DATA_TIM_STATUS_EXTENDED, false);
        }

        byte[] response = sendCommand(COMMAND_GET_DATA_TIM_STATUS_EXTENDED);

        if (isStatusOk(response) == true) {
            byte tag;
            byte len;
            byte[] val;
            int poi = 0;
            // The walk covers the whole response, including the status bytes 90 00. These read as
            // tag 0x90 with length 0, which ends the loop exactly at response.length.
            do {
                tag = response[poi++];
                len = response[poi++];
                // Lengths are read as signed bytes, so the walk relies on each value being shorter
                // than 128 bytes.
                val = new byte[len];
                for (int i = 0; i < len; i++) {
                    val[i] = response[i + poi];
                }

                if (tag == TAG_TIMVERSION) {
                    // TIM_VERSION
                    try {
                        timVersion = new String(val, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (tag == TAG_TPID) {
                    // TIM_TP_ID - Steuerpflichtigen-ID (Tax Payer Identification)
                    try {
                        tpId = new String(val, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (tag == TAG_TPIDNO) {
                    // TIM_TP_ID_NO - Lfd. Nummer des TIM bezogen auf eine TP_ID (Tax Payer Identification)
                    tpIdNo = convertByte2Int(val);
                }
                poi = poi + len;
            } while (poi != response.length);
        }

        if (debugEnabled) {
            // Runs whatever the status was; the trace is given the response without its last two
            // bytes.
            byte[] data = new byte[response.length - 2]; // TLV oder auch TXN ist = die gesammte Länge der Response - 2 letzter Byte sind STATUS
            for (int i = 0; i < response.length - 2; i++) {
                data[i] = response[i];
            }

            traceTLV(data, "");
        }

        return rv;
    }

    /**
     * Queries the booked months and, in debug mode, traces the returned TLVs. Returns true
     * whatever the card answers.
     */
    private boolean execeuteCommandGetDataTimBookedMonth() {
        String methodName = "execeuteCommandGetDataTimBookedMonth(): ";

        boolean rv = true;

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
            logger.debug(methodName + "Command = COMMAND_GET_DATA_TIM_BOOKED_MONTH = " + bytesToHexString(COMMAND_GET_DATA_TIM_BOOKED_MONTH));
            traceCommand(COMMAND_GET_DATA_TIM_BOOKED_MONTH, false);
        }

        byte[] response = sendCommand(COMMAND_GET_DATA_TIM_BOOKED_MONTH);

        if (isStatusOk(response) == true) {
            if (debugEnabled) {
                byte[] data = new byte[response.length - 2]; // ohne die 2 Status Bytes

                for (int i = 0; i < response.length - 2; i++) {
                    data[i] = response[i];
                }

                traceTLV(data, "");
            }

            rv = true;
        }

        return rv;
    }

    /**
     * Reads the card certificate once and caches it. It selects the certificate file, then reads
     * it in chunks: the first chunk supplies the total length, and P1 and P2 carry the read
     * offset. Returns the cached array on later calls, or null if the file selection or a chunk
     * read fails.
     */
    @Override
    public byte[] execeuteCommandReadCertificate() {
        String methodName = "execeuteCommandReadCertificate(): ";

        Integer count = 1;

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
            logger.debug(methodName + (count++).toString() + ". COMMAND_SELECT_FILE_SELECT_FILE = " + bytesToHexString(COMMAND_SELECT_FILE_SELECT_FILE));
        }

        if (byteCertificate != null) {
            return byteCertificate;
        }

        if (debugEnabled)
            traceCommand(COMMAND_SELECT_FILE_SELECT_FILE, false);

        byte[] response = sendCommand(COMMAND_SELECT_FILE_SELECT_FILE);

        if (isStatusOk(response) == true) {
            byte[] cmd = COMMAND_READ_CERTIFICATE;

            boolean first = true;
            int cnt = 0;
            int certificateLength = 0;
            int offset = 0;

            do {
                if (debugEnabled) {
                    logger.debug(methodName + (count++).toString() + ". command = COMMAND_READ_CERTIFICATE = " + bytesToHexString(cmd));
                    traceCommand(cmd, false);
                }
                response = sendCommand(cmd);

                if (isStatusOk(response) == true) {

                    if (first) {
                        first = false;

                        // Bytes 2 and 3 of the first chunk hold a big-endian length, and 4 is
                        // added for the bytes up to and including them. Example: 03 1A gives 794 +
                        // 4 = 798 bytes to allocate.
                        certificateLength = ((response[2] & 0xFF) * 256 + (response[3] & 0xFF)) + 4;
                        byteCertificate = new byte[certificateLength];
                    }

                    // RESPONSE Byte für Byte übernehmen
                    for (int i = 0; i < response.length - 2; i++) {
                        // Copies the chunk, without its two status bytes, to position cnt of the
                        // certificate.
                        byteCertificate[cnt + i] = response[i];
                    }

                    if (debugEnabled) {
                        logger.debug(methodName + "byteCertificate = " + bytesToHexString(byteCertificate));
                    }

                    cnt = cnt + response.length - 2;
                    certificateLength = certificateLength - (response.length - 2); // 2 = Status 9000
                    // Each read is assumed to return 128 bytes, so the offset advances by 128.
                    // Example: 798 bytes are read at offsets 0, 128 and so on up to 768, and that
                    // last read asks for 30 bytes.
                    offset = offset + 128;

                    if (certificateLength < 1) {
                        break;
                    }
                    if (certificateLength < 128) {
                        // The byte at COMMAND_INDEX_LC serves as the expected response length of
                        // the read. It is lowered only when fewer than 128 bytes remain.
                        cmd[COMMAND_INDEX_LC] = (byte) certificateLength;
                    }
                    // The offset is split into P1 as the high byte and P2 as the low byte: offset
                    // 384 gives P1 = 1 and P2 = 0x80.
                    cmd[COMMAND_INDEX_P1] = (byte) (offset / 256);
                    cmd[COMMAND_INDEX_P2] = (byte) offset;
                } else {
                    return null;
                }
            } while (true);
        }

        // The export XML header prints this Base64 form.
        base64Certificate = Base64.encodeBytes(byteCertificate);

        return byteCertificate;
    }

    /**
     * Builds the TRANSACTION APDU in this order: the command header, the shared date, time,
     * operator and hash TLVs, the optional flag TLVs, the container block and a trailing Le of 0.
     * The hash must be exactly HASHCODE_LENGTH bytes, or null is returned. With pExecute false the
     * TLV body is returned without contacting the card. Otherwise the card's response without
     * status bytes is returned, or null when the status is not 9000.
     */
    private byte[] executeCommandTransaction(Calendar pCalendar, String pWaiterId, byte[] pHashValue, Boolean pCurrencyEuro, Boolean pExclusivTax, Boolean pTrainingsModus, byte[] container, StringBuilder xmlBuilder, Boolean pExecute) {
        String methodName = "executeCommandTransaction(): ";

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
            logger.debug(methodName + "COMMAND_TRANSACTION = " + bytesToHexString(COMMAND_TRANSACTION));
        }

        if (pHashValue == null) {
            logger.error(methodName + "Hashcode value is invalid (value is NULL)");
            return null;
        }
        if (pHashValue.length != HASHCODE_LENGTH) {
            logger.error(methodName + "Hashcode value length is not " + HASHCODE_LENGTH.toString() + " (length is " + pHashValue.length);
            return null;
        }

        List<byte[]> lstByteArray = new ArrayList<byte[]>();
        int lstByteArrayIndex = 0;

        // The command header is added only when the card will be called. Without it, the list
        // holds just the TLV body that the stored-response path embeds.
        if (pExecute)
            lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION);
        if (debugEnabled && pExecute)
            logger.debug(methodName + "Cmd = " + COMMAND_TRANSACTION.length + " Bytes = " + bytesToHexString(COMMAND_TRANSACTION));

        // partTranscactionAndVerify appends to the list, so the index is moved to the new end
        // before the container is added.
        lstByteArray = this.partTranscactionAndVerify(pCalendar, pWaiterId, pHashValue, pCurrencyEuro, pExclusivTax, pTrainingsModus, lstByteArray);
        lstByteArrayIndex = lstByteArray.size();

        // TIM Container anfügen
        lstByteArray.add(lstByteArrayIndex++, container);

        if (debugEnabled)
            logger.debug(methodName + "Container = " + container.length + " Bytes = " + bytesToHexString(container));

        // lstTmpByteArray without COMMAND_TRANSACTION
        List<byte[]> lstTmpByteArray = new ArrayList<byte[]>();
        int index = 0;

        // first item is the command
        if (pExecute)
            index = 1;

        // Copies the body and skips the header when it is present, so transactionRequest and the
        // clear-mode return value never contain header bytes.
        for (int i = index; i < lstByteArray.size(); i++) {
            lstTmpByteArray.add(lstByteArray.get(i));
        }

        if (xmlVarianteBase64 == true) {
            xmlBuilder.append("<transactionRequest>");
            xmlBuilder.append(Base64.encodeBytes(concatenateByteArrays(lstTmpByteArray)));
            xmlBuilder.append("</transactionRequest>");
        }

        // return is only used for INSIKA Clear as XML
        if (pExecute == false)
            return concatenateByteArrays(lstTmpByteArray);

        // Under ISO 7816 short APDUs, an Le of 0 asks the card for up to 256 response bytes.
        byte[] le = new byte[1];
        le[0] = 0x00;
        lstByteArray.add(lstByteArrayIndex++, le);

        byte[] cmd = concatenateByteArrays(lstByteArray);
        // Lc counts everything after the header except the final Le byte. It is a single byte, so
        // the body must stay below 256 bytes. Example: if COMMAND_INDEX_DATA were 5 and the whole
        // command 120 bytes, Lc would be 120 - 6 = 114.
        cmd[COMMAND_INDEX_LC] = (byte) (cmd.length - (COMMAND_INDEX_DATA + 1));

        if (debugEnabled) {
            traceCommand(cmd, true);
        }

        byte[] response = sendCommand(cmd);

        if (isStatusOk(response) == true) {
            // Response OK
            byte[] data = new byte[response.length - 2]; // TLV oder auch TXN ist = die gesammte Länge der Response - 2 letzter Byte sind STATUS
            for (int i = 0; i < response.length - 2; i++) {
                data[i] = response[i];
            }

            if (debugEnabled)
                traceTLV(data, "");

            return data;
        }

        // Response ERROR (Meldung ist im Methodenaufruf)
        return null;
    }

    /**
     * Reads the first four TLVs of a transaction response and checks each tag against the first
     * two hex characters of the matching TAGS_TRANSACTION entry. The values become tpId (US-ASCII
     * text), tpIdNo and the sequence number (unsigned big-endian) and the raw signature. Returns
     * null at the first tag that does not match; data after the fourth TLV is ignored. A null or
     * too short array throws.
     */
    private TransactionResult setTranscationResult(byte[] response) {
        String methodName = "setTranscationResult(): ";

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
        }

        TransactionResult tr = new TransactionResult();

        byte tag;
        byte len;
        byte[] val;
        String value;
        int iPoi = 0;

        for (int i = 0; i < 4; i++) {
            if (debugEnabled)
                logger.debug(methodName + "Check tag = " + TAGS_TRANSACTION[i]);

            tag = response[iPoi++];
            // The tag is compared as uppercase hex text, so the TAGS_TRANSACTION entries must
            // begin with uppercase hex digits.
            if (!bytesToHexString(tag).equals(TAGS_TRANSACTION[i].substring(0, 2))) {
                logger.error(methodName + "Return value = " + bytesToHexString(tag) + "!= " + TAGS_TRANSACTION[i].substring(0, 2));
                return null;
            }

            len = response[iPoi++];
            val = new byte[len];

            if (debugEnabled)
                logger.debug(methodName + "      len = " + len);

            for (int j = 0; j < len; j++) {
                val[j] = response[j + iPoi];
            }

            if (debugEnabled)
                logger.debug(methodName + "      val = " + bytesToHexString(val));

            iPoi = iPoi + len;

            // The loop position decides what each value means, so the order of TAGS_TRANSACTION
            // defines how the response is read.
            switch (i) {
            case 0:
                value = "";

                try {
                    value = new String(val, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                tr.setTransactionTpId(value);

                if (debugEnabled)
                    logger.debug(methodName + "          = " + tr.getTransactionTpId());

                break;
            case 1:
                tr.setTransactionTpIdNo(convertByte2Int(val));
                if (debugEnabled)
                    logger.debug(methodName + "          = " + tr.getTransactionTpIdNo());

                break;
            case 2:
                tr.setTransactionSeqNo(convertByte2Int(val));

                if (debugEnabled)
                    logger.debug(methodName + "          = " + tr.getTransactionSeqNo());

                break;
            case 3:
                tr.setTransactionSignature(val);
                if (debugEnabled)
                    logger.debug(methodName + "          = " + bytesToHexString(tr.getTransactionSignature()));

                break;
            }
        }

        return tr;
    }

    /**
     * Appends the TLVs shared by TRANSACTION and VERIFY SIGNATURE to the given list and returns
     * that same list: date, time, operator id, hash, then the optional currency, exclusive-tax and
     * training flags. With one builder for both commands, a verification encodes these fields the
     * same way as the signing did.
     */
    private List<byte[]> partTranscactionAndVerify(Calendar pCalendar, String pWaiterId, byte[] pHashValue, Boolean pCurrencyEuro, Boolean pExclusivTax, Boolean pTrainingsModus, List<byte[]> lstByteArray) {
        String methodName = "partTranscactionAndVerify";

        if (debugEnabled)
            logger.debug("******************** " + methodName + " ********************");

        int lstByteArrayIndex = lstByteArray.size();

        // The date is built as the number yyyymmdd; Calendar.MONTH counts from 0, hence the +1.
        // The eight digits pack into four unsigned BCD bytes.
        Long lDate = Long.valueOf(pCalendar.get(Calendar.YEAR) * 10000 + (pCalendar.get(Calendar.MONTH) + 1) * 100 + pCalendar.get(Calendar.DAY_OF_MONTH));
        String sDate = lDate.toString();
        byte[] bDate = convert2BCD(sDate, BCD_UNSIGNED);

        lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_DATE);
        lstByteArray.add(lstByteArrayIndex++, bDate);
        if (debugEnabled)
            logger.debug(methodName + "Date = " + bDate.length + " Bytes = " + bytesToHexString(bDate));

        Long lTime = Long.valueOf(pCalendar.get(Calendar.HOUR_OF_DAY) * 100 + pCalendar.get(Calendar.MINUTE));
        String sTime = lTime.toString();
        // The time is built as hhmm without leading zeros. Example: 9:05 gives "905", packed as 09
        // 05, while 0:05 gives "5", a single byte 05.
        byte[] bTmp = convert2BCD(sTime, BCD_UNSIGNED);
        byte[] bTime = new byte[2];
        // The card gets a fixed two-byte time, so a one-byte result is padded with a leading 00:
        // 05 becomes 00 05, and midnight's single 00 becomes 00 00.
        if (bTmp.length == 0) {
            bTime[0] = 0;
            bTime[1] = 0;
        } else if (bTmp.length == 1) {
            bTime[0] = 0;
            bTime[1] = bTmp[0];
        } else {
            bTime[0] = bTmp[0];
            bTime[1] = bTmp[1];
        }

        lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_TIME);
        lstByteArray.add(lstByteArrayIndex++, bTime);
        if (debugEnabled)
            logger.debug(methodName + "Time = " + bTime.length + " Bytes = " + bytesToHexString(bTime));

        byte[] bWaiter = new byte[2];
        // The operator id is reduced to lowercase letters, digits and '#' and cut to
        // COMMAND_TRANSACTION_WAITER_ID_MAX_LENGTH. Only ASCII characters remain, so getBytes
        // gives one byte per character and the length byte matches the value.
        String sWaiter = convertAsciiToAscii(pWaiterId, COMMAND_TRANSACTION_WAITER_ID_MAX_LENGTH);

        bWaiter[TLV_TAG_INDEX] = (byte) 0xC6;
        bWaiter[TLV_LEN_INDEX] = (byte) sWaiter.length();
        lstByteArray.add(lstByteArrayIndex++, bWaiter);
        lstByteArray.add(lstByteArrayIndex++, sWaiter.getBytes());
        if (debugEnabled)
            logger.debug(methodName + "Waiter = " + sWaiter + " = " + sWaiter.getBytes().length + " Bytes = " + bytesToHexString(sWaiter.getBytes()));

        // Tag and length come from the COMMAND_TRANSACTION_HASHVALUE template; the hash itself is
        // appended as a separate block.
        byte[] bHashValue = new byte[2];
        bHashValue[TLV_TAG_INDEX] = COMMAND_TRANSACTION_HASHVALUE[TLV_TAG_INDEX];
        bHashValue[TLV_LEN_INDEX] = COMMAND_TRANSACTION_HASHVALUE[TLV_LEN_INDEX];

        lstByteArray.add(lstByteArrayIndex++, bHashValue);
        lstByteArray.add(lstByteArrayIndex++, pHashValue);
        if (debugEnabled)
            logger.debug(methodName + "HashValue = " + pHashValue.length + " Bytes = " + bytesToHexString(pHashValue));

        // Each optional flag is appended as a complete template block, and only when its parameter
        // is true.
        if (pCurrencyEuro) {
            lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_CURRENCY);
            if (debugEnabled)
                logger.debug(methodName + "Currency = " + COMMAND_TRANSACTION_CURRENCY.length + " Bytes = " + bytesToHexString(COMMAND_TRANSACTION_CURRENCY));
        } else {
            if (debugEnabled)
                logger.debug(methodName + "No Currency set");
        }

        if (pExclusivTax) {
            lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_EXCLUSIV_TAX);
            if (debugEnabled)
                logger.debug(methodName + "Exclusiv tax = " + COMMAND_TRANSACTION_EXCLUSIV_TAX.length + " Bytes = " + bytesToHexString(COMMAND_TRANSACTION_EXCLUSIV_TAX));
        } else {
            if (debugEnabled)
                logger.debug(methodName + "No exclusiv tax set");
        }

        if (pTrainingsModus) {
            lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_TRAININGS_MODUS);
            if (debugEnabled)
                logger.debug(methodName + "Training = " + COMMAND_TRANSACTION_TRAININGS_MODUS.length + " Bytes = " + bytesToHexString(COMMAND_TRANSACTION_TRAININGS_MODUS));
        } else {
            if (debugEnabled)
                logger.debug(methodName + "No training set");
        }

        return lstByteArray;
    }

    /**
     * Builds one container TLV and patches its length byte at the end. The tag comes from the
     * container type and, for VAT, from the rate. The contents are the turnover (D8, or D9 for a
     * negative VAT turnover), the VAT amount DA for positive VAT turnovers, and the rate DB.
     * Amounts are cent strings such as "2380". An unknown VAT rate gives null.
     */
    private byte[] makeTimContainer(String pContainerTyp, String pTurnoverVatRate, String pTurnover, String pTurnoverVat) {
        String methodName = "makeTimContainer(): ";

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
            logger.debug(methodName + "Containertyp = " + pContainerTyp);
        }

        // pContainerTyp -
        // "V" = VAT
        // "T" = Third Party
        // "D" = Delivery Note Container

        Boolean containerVat = false;
        Boolean containerThirdParty = false;
        Boolean containerDeliveryNote = false;

        // "V" selects a VAT container and "T" a third-party container; every other code is treated
        // as a delivery note.
        if (pContainerTyp.equals("V")) { // VAT
            containerVat = true;

        } else if (pContainerTyp.equals("T")) { // Third Party
            containerThirdParty = true;

        } else { // Delivery Note Container
            containerDeliveryNote = true;
        }

        List<byte[]> lstByteArray = new ArrayList<byte[]>();
        int lstByteArrayIndex = 0;

        // TIM Container
        byte[] bTimContainer = new byte[2];

        if (containerVat) { // VAT Container

            // 1900 gives E1, 700 gives E2 and 0 gives E4, the containers that TAG_MAP labels for
            // rates 1, 2 and 4.
            if (pTurnoverVatRate.equals("1900")) { // VAT 19%
                bTimContainer[TLV_TAG_INDEX] = (byte) 0xE1;

            } else if (pTurnoverVatRate.equals("700")) { // VAT 7%
                bTimContainer[TLV_TAG_INDEX] = (byte) 0xE2;

            } else if (pTurnoverVatRate.equals("0")) { // VAT 0%
                bTimContainer[TLV_TAG_INDEX] = (byte) 0xE4;

            } else { // Fehler
                logger.error(methodName + "Tax rate '" + pTurnoverVatRate.toString() + "' is invalid");
                logger.error(methodName + "Return value = NULL");
                return null;
            }

        } else { // Third Party / Delivery Container
            // a non-zero turnover yields an empty container
            if (Double.valueOf(pTurnover) != 0.0) {
                byte[] rv = {};
                return rv;
            }

            if (containerThirdParty) { // Third Party
                bTimContainer[TLV_TAG_INDEX] = (byte) 0xE7;

            } else { // Delivery Note
                bTimContainer[TLV_TAG_INDEX] = (byte) 0xE7;

            }
        }

        // The tag with a placeholder length is the first block; its length byte is filled in after
        // concatenation.
        lstByteArray.add(lstByteArrayIndex++, bTimContainer);

        // TIM Turnover => Umsatz (Brutto)
        Boolean isTurnoverNegative = false;

        // A zero turnover writes no turnover TLV at all.
        if (Double.valueOf(pTurnover) != 0.0) {
            String sTurnover = pTurnover;

            // The minus sign is removed before encoding, so the BCD value carries the plus nibble
            // and the sign is expressed by the D9 tag: "-2380" is written as D9 03 02 38 0C.
            if (pTurnover.substring(0, 1).equals("-")) {
                isTurnoverNegative = true;
                sTurnover = pTurnover.substring(1);
            }

            byte[] bBcdTurnover = convertStringToBCD(sTurnover, BCD_SIGNED);
            byte[] bTagTurnover = new byte[2];

            if (containerVat) { // for einen VAT Container
                if (isTurnoverNegative == false) {
                    bTagTurnover[TLV_TAG_INDEX] = (byte) 0xD8; // Umsatz (Brutto)
                } else {
                    bTagTurnover[TLV_TAG_INDEX] = (byte) 0xD9; // Negativ Umsatz (Brutto)
                }

            } else { // for Third Party / Delivery Container
                bTagTurnover[TLV_TAG_INDEX] = (byte) 0xD8;
            }

            // The length byte is the BCD length, for example 3 for "2380", which encodes as 02 38
            // 0C.
            bTagTurnover[TLV_LEN_INDEX] = (byte) bBcdTurnover.length;
            lstByteArray.add(lstByteArrayIndex++, bTagTurnover);
            lstByteArray.add(lstByteArrayIndex++, bBcdTurnover);
        }

        if (containerVat) { // nur für VAT Container
            // TIM Turnover => Umsatzsteuer
            if (Double.valueOf(pTurnoverVat).doubleValue() != 0.0) {
                // A negative VAT turnover carries no VAT amount TLV.
                if (isTurnoverNegative == false) { // nur bei positiven Umsätzen

                    byte[] bBcdTurnoverVat = convertStringToBCD(pTurnoverVat, BCD_SIGNED);
                    byte[] bTagTurnoverVat = new byte[2];

                    bTagTurnoverVat[TLV_TAG_INDEX] = (byte) 0xDA;
                    bTagTurnoverVat[TLV_LEN_INDEX] = (byte) bBcdTurnoverVat.length;

                    lstByteArray.add(lstByteArrayIndex++, bTagTurnoverVat);
                    lstByteArray.add(lstByteArrayIndex++, bBcdTurnoverVat);
                }
            }

            // TIM Turnover => Umsatzsteuersatz
            byte[] bBcdTurnoverVatRate = convertStringToBCD(pTurnoverVatRate, BCD_UNSIGNED);
            // The rate is unsigned BCD without a sign nibble: "1900" gives DB 02 19 00, "700"
            // gives DB 02 07 00 and "0" gives DB 01 00.
            byte[] bTagTurnoverVatRate = new byte[2];
            bTagTurnoverVatRate[TLV_TAG_INDEX] = (byte) 0xDB;
            bTagTurnoverVatRate[TLV_LEN_INDEX] = (byte) bBcdTurnoverVatRate.length;

            lstByteArray.add(lstByteArrayIndex++, bTagTurnoverVatRate);
            lstByteArray.add(lstByteArrayIndex++, bBcdTurnoverVatRate);
        }

        byte[] rv = concatenateByteArrays(lstByteArray);
        // The length covers everything after the tag and length bytes. Example: E1 with D8 03 02
        // 38 0C, DA 02 38 0C and DB 02 19 00 is 2 + 5 + 4 + 4 = 15 bytes, so its length byte is
        // 13.
        rv[TLV_LEN_INDEX] = (byte) (rv.length - 2);

        if (debugEnabled)
            logger.debug(methodName + "Return container = " + bytesToHexString(rv));

        return rv;
    }

    /**
     * VAT container: the rate picks the tag, and the VAT amount is written for positive turnovers.
     */
    private byte[] makeTimContainerVat(String pTurnoverVatRate, String pTurnover, String pTurnoverVat) {
        String methodName = "makeTimContainerVat(): ";

        if (debugEnabled)
            logger.debug("******************** " + methodName + " ********************");

        return makeTimContainer("V", pTurnoverVatRate, pTurnover, pTurnoverVat);
    }

    /**
     * Third-party container: rate "0" and VAT "0.00" are passed, but makeTimContainer reads
     * neither value outside the VAT branch.
     */
    private byte[] makeTimContainerThirdParty(String pTurnover) {
        String methodName = "makeTimContainerThirdParty(): ";

        if (debugEnabled)
            logger.debug(methodName);

        return makeTimContainer("T", "0", pTurnover, "0.00");
    }

    /**
     * Delivery-note container; as with the third-party case, the rate and VAT arguments are not
     * read.
     */
    private byte[] makeTimContainerDeliveryNote(String pTurnover) {
        String methodName = "makeTimContainerDeliveryNote(): ";

        if (debugEnabled)
            logger.debug(methodName);

        return makeTimContainer("D", "0", pTurnover, "0.00");
    }

    /**
     * Signed daily report. Synchronized like the signing calls, and it logs its run time.
     */
    @Override
    public synchronized String executeCommandReportSigned(Calendar pCalendar) {
        long before = System.currentTimeMillis();
        String methodName = "executeCommandReportSigned(): ";

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
            logger.debug(methodName + "COMMAND_REPORT_SIGNED = " + bytesToHexString(COMMAND_REPORT_SIGNED));
        }

        String rv = executeCommandReport(pCalendar, COMMAND_REPORT_SIGNED, null, null, null);

        long after = System.currentTimeMillis();
        long runningTimeMs = after - before;
        logger.info(methodName + "Execution time = " + runningTimeMs + "ms");

        return rv;
    }

    /**
     * Report over a span of months: the start and end months are sent as year-month values after
     * the date and time.
     */
    @Override
    public String executeCommandReportSpan(Calendar pCalendar, Calendar pMonthStart, Calendar pMonthEnd) {
        String methodName = "executeCommandReportSpan(): ";

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
            logger.debug(methodName + "COMMAND_REPORT_SPAN = " + bytesToHexString(COMMAND_REPORT_SPAN));
        }

        return executeCommandReport(pCalendar, COMMAND_REPORT_SPAN, null, pMonthStart, pMonthEnd);
    }

    /**
     * The transport PIN must be exactly six characters, or null is returned without contacting the
     * card. executeCommandReport also returns null for this command without sending it.
     */
    @Override
    public String executeCommandReportTimActivate(Calendar pCalendar, String pTransportPin) {
        boolean rv = false;

        String methodName = "executeCommandReportTimActivate(): ";

        if (debugEnabled)
            logger.debug("******************** " + methodName + " ********************");

        if ((pTransportPin == null) || (pTransportPin.length() != 6)) {
            return null;
        }

        return executeCommandReport(pCalendar, COMMAND_REPORT_TIM_ACTIVATE, pTransportPin, null, null);
    }

    /**
     * executeCommandReport returns null before sending when the command's P1 is 4 or 5, the values
     * that CLA_INS_P1_P2_MAP lists for activation and deactivation.
     */
    @Override
    public String executeCommandReportDeactivate(Calendar pCalendar) {
        String methodName = "executeCommandReportDeactivate(): ";

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
            logger.debug(methodName + "COMMAND_REPORT_TIM_DEACTIVATE = " + bytesToHexString(COMMAND_REPORT_TIM_DEACTIVATE));
        }

        return executeCommandReport(pCalendar, COMMAND_REPORT_TIM_DEACTIVATE, null, null, null);
    }

    /**
     * Unsigned report: the card is called, but executeCommandReport returns null even on success,
     * because only signed reports produce XML.
     */
    @Override
    public String executeCommandReportUnsigned(Calendar pCalendar) {
        String methodName = "executeCommandReportUnsigned(): ";

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
            logger.debug(methodName + "COMMAND_REPORT_UNSIGNED = " + bytesToHexString(COMMAND_REPORT_UNSIGNED));
        }

        return executeCommandReport(pCalendar, COMMAND_REPORT_UNSIGNED, null, null, null);
    }

    /**
     * Assembles a REPORT APDU: the given header, the date and time TLVs, then either the transport
     * PIN TLV or the start and end month TLVs, then an Le of 0. P1 = 1 marks a signed report, the
     * only kind whose response becomes XML. The length byte stays as given in pCommand and is not
     * recalculated from the assembled body.
     */
    private String executeCommandReport(Calendar pCalendar, byte[] pCommand, String pTransportPin, Calendar pMonthStart, Calendar pMonthEnd) {
        String methodName = "executeCommandReport(): ";

        try {
            if (debugEnabled)
                logger.debug("******************** " + methodName + " ********************");

            if (!connectCard())
                return null;

            Boolean reportSigned = false;
            StringBuilder result = new StringBuilder();

            // P1 = 1 corresponds to the "REPORT Signed" entry 80420100 in CLA_INS_P1_P2_MAP.
            if (pCommand[COMMAND_INDEX_P1] == 1) {
                reportSigned = true;
            }

            List<byte[]> lstByteArray = new ArrayList<byte[]>();
            int lstByteArrayIndex = 0;

            lstByteArray.add(lstByteArrayIndex++, pCommand);

            // Same yyyymmdd packing as for transactions.
            Long lDate = Long.valueOf(pCalendar.get(Calendar.YEAR) * 10000 + (pCalendar.get(Calendar.MONTH) + 1) * 100 + pCalendar.get(Calendar.DAY_OF_MONTH));

            String sDate = lDate.toString();
            byte[] bDate = convert2BCD(sDate, BCD_UNSIGNED);

            lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_DATE);
            lstByteArray.add(lstByteArrayIndex++, bDate);
            if (debugEnabled)
                logger.debug(methodName + "Date = " + bDate.length + " Bytes = " + bytesToHexString(bDate));

            Long lTime = Long.valueOf(pCalendar.get(Calendar.HOUR_OF_DAY) * 100 + pCalendar.get(Calendar.MINUTE));
            String sTime = lTime.toString();
            // Unlike in partTranscactionAndVerify, the time is not padded to two bytes here, so
            // 0:05 is sent as the single byte 05.
            byte[] bTime = convert2BCD(sTime, BCD_UNSIGNED);

            lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_TIME);
            lstByteArray.add(lstByteArrayIndex++, bTime);
            if (debugEnabled)
                logger.debug(methodName + "Time = " + bTime.length + " Bytes = " + bytesToHexString(bTime));

            // The PIN takes precedence. Month start and end are only sent when no PIN is given,
            // and pMonthEnd must then be non-null.
            if (pTransportPin != null) {

                lstByteArray.add(lstByteArrayIndex++, TAG_TIM_TRANSPORT_PIN);
                lstByteArray.add(lstByteArrayIndex++, pTransportPin.getBytes());

            } else if (pMonthStart != null) {
                // Year and month are built as yyyymm; the six digits pack into three unsigned BCD
                // bytes, the size TAG_MAP gives for D0 and D1.
                Long lYearMonth = Long.valueOf(pMonthStart.get(Calendar.YEAR) * 100 + (pMonthStart.get(Calendar.MONTH) + 1));
                String sYearMonth = lYearMonth.toString();
                byte[] bYearMonth = convert2BCD(sYearMonth, BCD_UNSIGNED);

                lstByteArray.add(lstByteArrayIndex++, TAG_TIM_MONTH_START);
                lstByteArray.add(lstByteArrayIndex++, bYearMonth);
                if (debugEnabled)
                    logger.debug(methodName + "Month Start = " + bYearMonth.length + " Bytes = " + bytesToHexString(bYearMonth));

                lYearMonth = Long.valueOf(pMonthEnd.get(Calendar.YEAR) * 100 + (pMonthEnd.get(Calendar.MONTH) + 1));
                sYearMonth = lYearMonth.toString();
                bYearMonth = convert2BCD(sYearMonth, BCD_UNSIGNED);

                lstByteArray.add(lstByteArrayIndex++, TAG_TIM_MONTH_END);
                lstByteArray.add(lstByteArrayIndex++, bYearMonth);
                if (debugEnabled)
                    logger.debug(methodName + "Month END = " + bYearMonth.length + " Bytes = " + bytesToHexString(bYearMonth));
            }

            // XML - request
            if (reportSigned && xmlVarianteBase64) {
                // The encoded request leaves out the header at index 0 and is taken before Le is
                // appended, so it holds only the TLV body.
                result.append("<reportEncoded>");
                result.append("<reportRequest>");
                List<byte[]> lstItemListByteArray = new ArrayList<byte[]>();
                for (int i = 1; i < lstByteArray.size(); i++) {
                    lstItemListByteArray.add(lstByteArray.get(i));
                }
                result.append(Base64.encodeBytes(concatenateByteArrays(lstItemListByteArray)));
                result.append("</reportRequest>");

            }

            // END OF HEAD
            byte[] le = new byte[1];
            le[0] = 0x00;
            lstByteArray.add(lstByteArrayIndex++, le);

            byte[] cmd = concatenateByteArrays(lstByteArray);
            if (debugEnabled) {
                traceCommand(cmd, true);
            }

            // Activation and deactivation end here with null, after the trace, without
            // transmitting.
            if (cmd[COMMAND_INDEX_P1] == 0x05 || cmd[COMMAND_INDEX_P1] == 0x04) {
                // Deaktivieren oder Aktivieren
                // NO CALL TO THE SMARTCARD -> no response to handled
                return null;
            }

            byte[] response = sendCommand(cmd);

            if (isStatusOk(response) == true) {
                // Unsigned and span reports that the card accepted still return null; only signed
                // reports are returned.
                if (reportSigned) {

                    if (xmlVarianteBase64 == true) {
                        result.append("<reportResponse>");
                        // The status bytes are removed before encoding.
                        byte[] bResponse = new byte[response.length - 2]; // ohne 2 Status Bits
                        for (int i = 0; i < response.length - 2; i++) {
                            bResponse[i] = response[i]; // ohne 2 Status Bits
                        }
                        result.append(Base64.encodeBytes(bResponse));
                        result.append("</reportResponse>");
                        result.append("</reportEncoded>");

                    } else {
                        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm");

                        result.append("<report>");
                        result.append("<date>" + sdfDate.format(pCalendar.getTime()) + "</date>");
                        result.append("<time>" + sdfTime.format(pCalendar.getTime()) + "</time>");
                        // analyseTLV stops at response.length - 2, so it never reads the status
                        // bytes.
                        result = analyseTLV(response, (response.length - 2), result);
                        result.append("</report>");
                    }

                    // The debug file is named after the report sequence number, or -1 when the
                    // response has no such tag.
                    if (debugEnabled)
                        writeXml("report", findSeqNrReport(response, (response.length - 2)), result.toString());

                    return result.toString();
                }
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Turns a TLV stream into XML elements using TAGS_AND_XML_MAP and appends them to result,
     * which it also returns. A container (type 5) writes its opening element, recurses into its
     * value and is closed after the nested elements. Values of tags not in the map are consumed
     * and skipped.
     */
    private StringBuilder analyseTLV(byte[] response, int responseLength, StringBuilder result) {
        String methodName = "analyseTLV(): ";
        if (debugEnabled)
            logger.debug("******************** " + methodName + " ********************");

        byte t;
        byte l;
        byte[] v;

        int iPoi = 0;
        String sText = "";

        // The loop ends when the pointer lands exactly on responseLength. A length byte that
        // overshoots it leads to an index error instead.
        while (responseLength != iPoi) {
            StringBuffer sTagString = new StringBuffer();

            t = response[iPoi++];
            l = response[iPoi++];

            // Lengths are signed bytes, so a value of 128 bytes or more would give a negative
            // array size.
            v = new byte[l];

            for (int i = 0; i < l; i++) {
                v[i] = response[iPoi++];

            }

            String[] xmlArray = TAGS_AND_XML_MAP.get(t);
            
            if (xmlArray != null) {

                sTagString.append(xmlArray[0]);

                // Type codes are compared with ==. This matches only because the map values and
                // these literals are the same interned compile-time constants.
                if (xmlArray[1] == "2") // byte to string
                {
                    try {
                        sText = new String(v, "US-ASCII");
                        if (debugEnabled)
                            logger.debug(methodName + "TYPE_BYTES2STRING: BYTES = " + bytesToHexString(v) + " :  STRING = " + sText);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    sTagString.append(sText);

                } else if (xmlArray[1] == "3") // byte to int
                {
                    sTagString.append(convertByte2Int(v));
                    if (debugEnabled)
                        logger.debug(methodName + "TYPE_BYTES2INT: BYTES = " + bytesToHexString(v) + " :  INT = " + String.valueOf(convertByte2Int(v)));

                } else if (xmlArray[1] == "4") // byte to hexstring
                {
                    sTagString.append(bytesToHexString(v));
                    if (debugEnabled)
                        logger.debug(methodName + "TYPE_BYTES2HEXSTRING: BYTES = " + bytesToHexString(v));

                } else if (xmlArray[1] == "5") // container
                {
                    // set sTagString into the result
                    result.append(sTagString.toString());
                    // The buffer is reset so that the opening element, already written to result,
                    // is not written again. The closing element is then appended after the nested
                    // output.
                    sTagString = new StringBuffer();
                    analyseTLV(v, v.length, result);

                } else if (xmlArray[1] == "7") // BCD signed to String
                {
                    // Example: 02 38 0C becomes "2380", and 35 0D becomes "-350".
                    sTagString.append(convertBCD2String(v, true));
                    if (debugEnabled)
                        logger.debug(methodName + "TYPE_BCD_SIGNED2STRING: BYTES = " + bytesToHexString(v) + " : STRING = " + sTagString.toString());

                } else if (xmlArray[1] == "6") // BCD unsigned to String
                {
                    sTagString.append(convertBCD2String(v, false));
                    if (debugEnabled)
                        logger.debug(methodName + "TYPE_BCD_UNSIGNED2STRING: BYTES = " + bytesToHexString(v) + " : STRING = " + sTagString.toString());

                } else if (xmlArray[1] == "8") // EMPTY
                {
                    if (debugEnabled)
                        logger.debug(methodName + "TYPE_EMPTY: BYTES = " + bytesToHexString(v));
                }

                sTagString.append(xmlArray[2]);

                if (debugEnabled) {
                    logger.debug(methodName + "T = " + bytesToHexString(t) + " : L = " + bytesToHexString(l) + " : V = " + bytesToHexString(v));
                    logger.debug(methodName + "sTagString = " + sTagString.toString());
                }

                result.append(sTagString.toString());
            }

        }

        return result;
    }

    /**
     * Scans the top-level TLVs for TIM_SEQ_NO_REPORT and returns its unsigned value, or -1 when
     * the tag is absent. Nested containers are skipped as opaque values.
     */
    private Integer findSeqNrReport(byte[] response, int responseLength) {
        String methodName = "findSeqNr(): ";

        if (debugEnabled)
            logger.debug("******************** " + methodName + " ********************");

        byte t;
        byte l;
        byte[] v;

        Integer seqNbReport = -1;
        int iPoi = 0;

        while (responseLength != iPoi) {
            t = response[iPoi++];
            l = response[iPoi++];

            v = new byte[l];

            for (int i = 0; i < l; i++) {
                v[i] = response[iPoi++];
            }

            if (t == TIM_SEQ_NO_REPORT) {
                seqNbReport = convertByte2Int(v);
                break;
            }
        }

        return seqNbReport;
    }

    /**
     * Asks the card whether pSignature belongs to the given booking data. The command carries the
     * same date, time, operator and hash TLVs as TRANSACTION (currency always set), then the
     * sequence number CB, the container block and the signature TLV. Returns true only for status
     * 9000. It does not call connectCard, so a connection must already exist.
     */
    @Override
    public boolean executeCommandVerifySignature(Calendar pCalendar, String pWaiterId, byte[] pHashValue, Boolean pExclusivTax, Boolean pTrainingsModus, int pSequenzNumber, byte[] pContainer,
            byte[] pSignature) {
        boolean rv = false;

        String methodName = "executeCommandVerifySignature(): ";

        if (debugEnabled)
            logger.debug("******************** " + methodName + " ********************");

        if (pSignature == null) {
            logger.error(methodName + "Invalid signature - value = null");
            return false;
        }

        // TIM_SIGNATURE holds the signature tag and its expected length. The same array is later
        // sent as the header of the signature TLV.
        if (pSignature.length != TIM_SIGNATURE[TLV_LEN_INDEX]) {
            logger.error(methodName + "Signature length = " + pSignature.length + " is not " + TIM_SIGNATURE[TLV_LEN_INDEX]);
            return false;
        }

        List<byte[]> lstByteArray = new ArrayList<byte[]>();
        int lstByteArrayIndex = 0;

        lstByteArray.add(lstByteArrayIndex++, COMMAND_VERIFY_SIGNATURE);

        Boolean pCurrency = true;
        lstByteArray = this.partTranscactionAndVerify(pCalendar, pWaiterId, pHashValue, pCurrency, pExclusivTax, pTrainingsModus, lstByteArray);
        lstByteArrayIndex = lstByteArray.size();

        // The sequence number is sent as minimal big-endian bytes: 300 is sent as CB 02 01 2C.
        byte[] seqNum = convertInt2Byte(pSequenzNumber);
        byte[] bSeqNum = new byte[2];
        bSeqNum[TLV_TAG_INDEX] = (byte) 0xCB; // COMMAND_TRANSACTION_SEQUENCE
        bSeqNum[TLV_LEN_INDEX] = (byte) seqNum.length;

        lstByteArray.add(lstByteArrayIndex++, bSeqNum);
        lstByteArray.add(lstByteArrayIndex++, seqNum);
        lstByteArray.add(lstByteArrayIndex++, pContainer);

        if (debugEnabled)
            logger.debug(methodName + "Container = " + pContainer.length + " Bytes = " + bytesToHexString(pContainer));

        lstByteArray.add(lstByteArrayIndex++, TIM_SIGNATURE);
        lstByteArray.add(lstByteArrayIndex++, pSignature);

        if (debugEnabled)
            logger.debug(methodName + "Signature = " + pSignature.length + " Bytes = " + bytesToHexString(pSignature));

        // END
        byte[] le = new byte[1];
        le[0] = 0x00;
        lstByteArray.add(lstByteArrayIndex++, le);

        byte[] cmd = concatenateByteArrays(lstByteArray);
        // Same Lc rule as in executeCommandTransaction: everything after the header except the
        // final Le byte.
        cmd[COMMAND_INDEX_LC] = (byte) (cmd.length - (COMMAND_INDEX_DATA + 1));

        if (debugEnabled) {
            traceCommand(cmd, true);
        }

        byte[] response = sendCommand(cmd);

        if (isStatusOk(response) == true) {
            rv = true;
        }

        return rv;
    }

    /**
     * Hashes the concatenated booking positions, either on the card or locally with SHA-1. On the
     * card the data goes out in chained 64-byte blocks with the COMMAND_HASH header, and the last
     * block carries an Le of 20; the first HASHCODE_LENGTH bytes of the answer are the hash.
     * Returns null for a null or empty list, or when the card rejects the last block.
     */
    @Override
    public byte[] executeCommandHash(List<byte[]> lstByteArray, Boolean withSmartcard) {
        String methodName = "executeCommandHash(): ";

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
        }

        byte[] hashCode = null;
        if (lstByteArray == null || lstByteArray.isEmpty()) {
            logger.error(methodName + " ERROR: Argument is NULL or EMPTY");
            return null;
        }

        if (debugEnabled) {
            for (int i = 0; i < lstByteArray.size(); i++)
                logger.debug(methodName + "Argument lstByteArray[" + Integer.toString(i) + "]=" + bytesToHexString(lstByteArray.get(i)));

        }

        if (withSmartcard) {
            byte[] response = null;

            List<byte[]> lstCmdByteArray = new ArrayList<byte[]>();
            int indexCmdByteArray = 0;

            // The template header, all data and the Le byte form one array, and the blocks are
            // then cut from it.
            lstCmdByteArray.add(indexCmdByteArray++, COMMAND_HASH);

            // DATA Länge
            int dataLength = 0;

            for (byte[] byteArray : lstByteArray) {
                lstCmdByteArray.add(indexCmdByteArray++, byteArray);
                dataLength += byteArray.length;
            }

            // 20 is the response length asked of the card, the same as the size of the
            // TIM_HASH_TRANSACTION_ITEMS value in TAG_MAP.
            byte[] le = { 20 }; // LE + 0x14 (Responselänge)
            lstCmdByteArray.add(indexCmdByteArray++, le);

            byte[] cmd = concatenateByteArrays(lstCmdByteArray);
            if (debugEnabled)
                logger.error(methodName + "Command = " + bytesToHexString(cmd));

            // CLA INS P1 P2 DATA[LC] LE
            // the data is sent in blocks of 64 bytes, the last block carries LE

            int sizeBlockInBytes = 64;
            int startInBlock = COMMAND_INDEX_DATA;
            // count is the number of data bytes still to send; the Le byte is not counted.
            int count = dataLength;
            byte[] part = new byte[sizeBlockInBytes + COMMAND_INDEX_DATA];
            Integer partNumber = 1;

            // Example with 150 data bytes: two 64-byte blocks are sent here, count drops to 22,
            // and the last block carries those 22 bytes plus Le. With exactly 64 bytes no block is
            // sent here, and the last block carries all of them. Answers to these intermediate
            // blocks are not checked.
            while (count > sizeBlockInBytes) {

                int j = 0;
                for (int i = 0; i < COMMAND_INDEX_DATA; i++) {
                    part[j++] = cmd[i]; // Header übernehmen nur Länge restlichen Daten ändern
                }
                // Each intermediate block declares 64 bytes of data.
                part[COMMAND_INDEX_LC] = (byte) sizeBlockInBytes; // Restlänge der Datenmenge

                for (int i = startInBlock; i < (startInBlock + sizeBlockInBytes); i++) {
                    part[j++] = cmd[i];
                }

                if (debugEnabled) {
                    logger.debug(methodName + (partNumber++).toString() + ".Part(HASH Command)=" + bytesToHexString(part));
                    traceCommand(part, false);
                }

                response = sendCommand(part);

                startInBlock = startInBlock + sizeBlockInBytes;
                count = count - sizeBlockInBytes;
            }
            // Hashcommand für den Lastblock
            int j = 0;
            // Last block: header, the count remaining data bytes and the Le byte.
            part = new byte[count + COMMAND_INDEX_DATA + 1];
            for (int i = 0; i < COMMAND_INDEX_DATA; i++) {
                part[j++] = cmd[i]; // Header übernehmen nur Länge restlichen Daten ändern
            }
            // The class byte is set to 0x00. The two HASH entries in CLA_INS_P1_P2_MAP differ in
            // this byte: 10 marks a further block and 00 the last one.
            part[0] = (byte) (0x00);

            // The length byte sits at the last index of the COMMAND_HASH template.
            part[COMMAND_HASH.length - 1] = (byte) count; // Restlänge der Datenmenge

            // Copies the remaining count bytes and the trailing Le from cmd.
            for (int i = startInBlock; i < (startInBlock + count + 1); i++) {
                part[j++] = cmd[i];
            }
            if (debugEnabled) {
                logger.debug(methodName + (partNumber++).toString() + ".Part(HASH Command)=LastPart=" + bytesToHexString(part));
                traceCommand(part, false);
            }

            if (debugEnabled) {
                logger.debug("TIM (HashCode): " + bytesToHexString(part));
            }

            response = sendCommand(part);

            if (isStatusOk(response) == true) {
                // Response OK
                hashCode = new byte[HASHCODE_LENGTH];
                // Only the first HASHCODE_LENGTH bytes are copied, so the status bytes after them
                // are dropped.
                System.arraycopy(response, 0, hashCode, 0, HASHCODE_LENGTH);

                if (debugEnabled) {
                    logger.debug(methodName + "HashCode (SMARTCARD SHA1) Length =" + String.valueOf(hashCode.length));
                    logger.debug(methodName + "HashCode (SMARTCARD SHA1) Bytes  =" + bytesToHexString(hashCode));
                }

            } else {
                // Response ERROR
                hashCode = null;
            }

        } else {
            // ohne Smartcard
            MessageDigest md = null;
            try {
                // "SHA1" is accepted as a name for SHA-1 by the standard Java providers. The local
                // hash uses the same concatenation that the card path sends.
                md = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Create byte array
            byte[] inByteArray = concatenateByteArrays(lstByteArray);

            if (debugEnabled) {
                logger.debug(methodName + "Input (JAVA SHA1) Length =" + String.valueOf(inByteArray.length));
                logger.debug(methodName + "Input (JAVA SHA1) Bytes  =" + bytesToHexString(inByteArray));
            }

            md.update(inByteArray);
            hashCode = md.digest();

            if (debugEnabled) {
                logger.debug(methodName + "HashCode (JAVA) Length =" + String.valueOf(hashCode.length));
                logger.debug(methodName + "HashCode (JAVA) Bytes  =" + bytesToHexString(hashCode));
            }
        }

        return hashCode;
    }

    /**
     * Encodes one booking position as TLVs in this order: quantity A0, optional unit A1, name A2,
     * the empty discount AA and voucher AB flags, then the price under B1, B2 or B4 depending on
     * the rate. Example: quantity "2", name "Cola" and price "1250" at rate "1900" give A0 01 32,
     * A2 04 63 6F 6C 61, B1 03 01 25 0C.
     */
    private byte[] makeBookingPosition(String pQuantity, String pUnit, String pName, Boolean pDiscountSurcharge, Boolean pVoucher, String pVat, String pPrice) {
        String methodName = "makeBookingPosition(): ";

        if (debugEnabled) {
            logger.debug("******************** " + methodName + " ********************");
            logger.debug(methodName + "BP_ITEM_QUANTITY=" + pQuantity + " ; BP_ITEM_UNIT='" + pUnit + "' ; BP_ITEM_NAME='" + pName + "' ; BP_ITEM_DISCOUNT_SURCHARGE=" + pDiscountSurcharge.toString()
                    + " ; BP_ITEM_VOUCHER=" + pVoucher.toString() + " ; BP_ITEM_PRICE=" + pPrice + " ; rate of taxation=" + pVat);
        }

        int lstIndex = 0;
        List<byte[]> lstByteArray = new ArrayList<byte[]>();

        // TLV(COMMAND_TRANSACTION_QUANTITY);
        byte[] bQuantity = new byte[2];

        final int tagIndex = 0;
        final int lengthIndex = 1;

        bQuantity[tagIndex] = (byte) 0xA0; // BP_ITEM_QUANTITY
        // The quantity is written as given, without normalisation. The length byte counts
        // characters, which equals the byte count only for single-byte characters.
        bQuantity[lengthIndex] = (byte) pQuantity.length();

        lstByteArray.add(lstIndex++, bQuantity);
        lstByteArray.add(lstIndex++, pQuantity.getBytes());

        if (debugEnabled)
            logger.debug(methodName + "BP_ITEM_QUANTITY = " + (pQuantity.getBytes().length + bQuantity.length) + " Bytes = " + bytesToHexString(bQuantity) + bytesToHexString(pQuantity.getBytes()));

        // TLV(COMMAND_TRANSACTION_UNIT);

        if (pUnit != null && pUnit.length() > 0) {
            // The unit is cut to BP_ITEM_UNIT_MAX_LENGTH after normalisation.
            String sUnit = convertAsciiToAscii(pUnit, BP_ITEM_UNIT_MAX_LENGTH);
            byte[] bUnit = new byte[2];

            bUnit[tagIndex] = (byte) 0xA1;
            bUnit[lengthIndex] = (byte) sUnit.length();

            lstByteArray.add(lstIndex++, bUnit);
            lstByteArray.add(lstIndex++, sUnit.getBytes());

            if (debugEnabled)
                logger.debug(methodName + "BP_ITEM_UNIT = " + (sUnit.getBytes().length + bUnit.length) + " Bytes = " + bytesToHexString(bUnit) + bytesToHexString(sUnit.getBytes()));
        }

        // TLV(COMMAND_TRANSACTION_NAME);
        String sName = convertAsciiToAscii(pName, BP_ITEM_NAME_MAX_LENGTH);
        // The name is normalised and cut to BP_ITEM_NAME_MAX_LENGTH. The positions carry the
        // normalised name, while the readable XML item holds the name as given.
        byte[] bName = new byte[2];
        bName[tagIndex] = (byte) 0xA2;
        bName[lengthIndex] = (byte) sName.length();

        lstByteArray.add(lstIndex++, bName);
        lstByteArray.add(lstIndex++, sName.getBytes());

        if (debugEnabled)
            logger.debug(methodName + "BP_ITEM_NAME = " + sName + " = " + (sName.getBytes().length + bName.length) + " Bytes = " + bytesToHexString(bName) + bytesToHexString(sName.getBytes()));

        // TLV(COMMAND_TRANSACTION_DISCOUNT_SUR_CHARGE);
        if (pDiscountSurcharge == true) {
            byte[] bDiscountSurcharge = new byte[2];
            bDiscountSurcharge[tagIndex] = (byte) 0xAA;
            bDiscountSurcharge[lengthIndex] = 0;

            lstByteArray.add(lstIndex++, bDiscountSurcharge);

            if (debugEnabled)
                logger.debug(methodName + "BP_ITEM_DISCOUNT_SURCHARGE = " + bDiscountSurcharge.length + " Bytes = " + bytesToHexString(bDiscountSurcharge));

        } else {
            if (debugEnabled)
                logger.debug(methodName + "No DiscountSurcharge set");
        }

        // TLV(COMMAND_TRANSACTION_VOUCHER);
        if (pVoucher == true) {
            byte[] bpVoucher = new byte[2];
            bpVoucher[tagIndex] = (byte) 0xAB;
            bpVoucher[lengthIndex] = 0;

            lstByteArray.add(lstIndex++, bpVoucher);

            if (debugEnabled)
                logger.debug(methodName + "BP_ITEM_VOUCHER = " + bpVoucher.length + " Bytes = " + bytesToHexString(bpVoucher));

        } else {
            if (debugEnabled)
                logger.debug(methodName + "No Voucher set");
        }

        // TLV(COMMAND_TRANSACTION_PRICE); Achtung abhängig vom rate of taxation
        byte[] bBcd = convertStringToBCD(pPrice, BCD_SIGNED);
        byte[] bPrice = new byte[2];

        // A rate other than these three leaves the tag byte at its initial 0.
        if (pVat.equals("1900")) {
            bPrice[tagIndex] = (byte) 0xB1; // 1 - Normalsatz 19%
        } else if (pVat.equals("700")) {
            bPrice[tagIndex] = (byte) 0xB2; // 2 - ermäßigter Satz 7%
        } else if (pVat.equals("0")) {
            bPrice[tagIndex] = (byte) 0xB4; // 4 - Umsatzsteuerfrei 0%
        }

        bPrice[lengthIndex] = (byte) bBcd.length;

        lstByteArray.add(lstIndex++, bPrice);
        lstByteArray.add(lstIndex++, bBcd);

        if (debugEnabled)
            logger.debug(methodName + "BP_ITEM_PRICE = " + (bBcd.length + bPrice.length) + " Bytes = " + bytesToHexString(bPrice) + bytesToHexString(bBcd));

        // The concatenated blocks form one position. signatureHandler hashes the positions in bill
        // order, so reordering the rows changes the hash.
        byte[] rv = concatenateByteArrays(lstByteArray);

        if (debugEnabled)
            traceTLV(rv, "");

        return rv;
    }

    /**
     * Reads the last two bytes as uppercase hex and counts only "9000" as success. The response
     * must hold at least two bytes.
     */
    private boolean isStatusOk(byte[] response) {
        String methodName = "IsStatusOk(): ";

        if (debugEnabled) {
            logger.debug(methodName);
        }

        boolean rv = true;
        byte[] statusbytes = new byte[2];
        statusbytes[0] = response[response.length - 2];
        statusbytes[1] = response[response.length - 1];
        String status = bytesToHexString(statusbytes);

        if (debugEnabled)
            logger.debug(methodName + "Response-Status  = " + status + " (" + STATUSMAP.get(status) + ")");

        if (!status.equals("9000")) {
            rv = false;
        }

        return rv;
    }

    /**
     * Writes whole numbers without a fraction and other values with Double.toString: 3.0 gives
     * "3", 2.5 gives "2.5". A result longer than 16 characters is logged as an error and replaced
     * by an empty string.
     */
    private String convertDoubleToAscii(Double dValue) {
        String methodName = "convertDoubleToAscii(): ";

        if (debugEnabled) {
            logger.debug(methodName + "Double = " + dValue.toString());
        }

        String result = "";

        double x = (double) dValue;
        // The whole-number test casts to int, so it relies on the value lying within int range.
        Integer iValue = (int) x;

        if ((dValue - iValue) == 0) {
            result = iValue.toString();
        } else {
            result = dValue.toString();
        }

        if (result.length() > 16) {
            logger.error(methodName + "ERROR : Stringlänge = " + result.length() + " = unzulässig (maximal 16 Zeichen erlaubt");
            result = "";
        }

        if (debugEnabled) {
            logger.debug(methodName + "Ascii = " + result + " -- Length = " + result.length());
        }

        return result;
    }

    /**
     * Normalises text for the card. The text is encoded as ISO-8859-1; spaces, control characters
     * and DEL are removed and ASCII capitals are lowered. Every byte other than '#', a-z and 0-9
     * then becomes '#', and the result is cut to iMaxLength. Example: "Café Nr.1" gives
     * "caf#nr#1".
     */
    private String convertAsciiToAscii(String sValue, Integer iMaxLength) {
        String methodName = "convertAsciiToAscii(): ";

        if (debugEnabled)
            logger.debug(methodName + "IN - Ascii = " + sValue + " , MaxStringLength = " + iMaxLength.toString());

        Charset charset = Charset.forName("ISO-8859-1");
        String result = "";

        byte[] bValues = sValue.getBytes(charset);
        int index = 0;

        // Leerzeichen, Steuerzeichen und DEL werden entfernt
        for (int i = 0; i < bValues.length; i++) {
            // Bytes above 0x7F are negative in Java, so the < 0 test keeps non-ASCII characters
            // until the replacement step turns them into '#'.
            if (bValues[i] < 0 || (bValues[i] > 0x20 && bValues[i] != 0x7F))
                bValues[index++] = bValues[i];
        }

        // Grossbuchstaben in Kleinbuchstaben umwandeln
        for (int i = 0; i < index; i++) {
            if (bValues[i] > 0x40 && bValues[i] < 0x5B)
                bValues[i] += 0x20;
        }

        // Zeichen die nicht vorkommen sollen durch # ersetzen:
        // erlaubt sind:
        // 1. #
        // 2. Buchstaben a-z
        // 3. Ziffern 0-9
        result = "";
        for (int i = 0; i < index; i++) {

            // Only '#', a-z and 0-9 pass. Everything else, including '.', '-' and non-ASCII
            // letters, becomes '#'.
            if ((bValues[i] == 0x23) ||                                                 // #
                    ((bValues[i] > 0x60 && bValues[i] < 0x7B)) ||                       // a-z
                    ((bValues[i] > 0x2F && bValues[i] < 0x3A))) {                       // 0-9
                result += (char) bValues[i];
                continue;
            }

            result += '#';
        }

        // Maximale STRINGLÄNGE beachten
        if (result.length() > iMaxLength) {
            // An over-long value is cut, not rejected; the error is only logged.
            logger.error(methodName + "ERROR : Stringlänge = " + result.length() + " = unzulässig (maximal " + iMaxLength.toString() + " Zeichen erlaubt");
            result = result.substring(0, iMaxLength);
        }

        if (debugEnabled)
            logger.debug(methodName + "OUT - Ascii = " + result + " -- length = " + result.length());

        return result;
    }

    /**
     * Joins the blocks in list order. A null block throws a NullPointerException.
     */
    private byte[] concatenateByteArrays(List<byte[]> blocks) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        for (byte[] b : blocks) {
            os.write(b, 0, b.length);
        }

        return os.toByteArray();
    }

    /**
     * Two uppercase hex digits per byte, with no separators: {0x90, 0x00} gives "9000". Formatter
     * prints a negative byte as its unsigned value, so 0x90 is not sign-extended.
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(sb);

        for (byte b : bytes) {
            formatter.format("%02x", b);
        }

        return sb.toString().toUpperCase();
    }

    private String bytesToHexString(byte oneByte) {
        StringBuilder sb = new StringBuilder(2);
        Formatter formatter = new Formatter(sb);

        formatter.format("%02x", oneByte);

        return sb.toString().toUpperCase();
    }

    /**
     * Parses a hex string such as "9000" into bytes. Odd-length or non-hex text throws
     * IllegalArgumentException.
     */
    private byte[] hexToBytes(String hexString) {
        HexBinaryAdapter adapter = new HexBinaryAdapter();
        byte[] bytes = adapter.unmarshal(hexString);

        return bytes;
    }

    /**
     * Unpacks BCD two digits per byte, high nibble first. For signed values, the low nibble of the
     * last byte is the sign and not a digit. One leading '0' is dropped. Examples: 07 00 unsigned
     * gives "700", and 35 0D signed gives "-350".
     */
    private String convertBCD2String(byte[] input, Boolean signed) {
        String decimalString = "";
        int inputLength = input.length;

        for (int i = 0; i < inputLength; i++) {
            int digit = input[i] & 0xFF;
            decimalString += (char) (((digit & 0xF0) >> 4) + '0');

            if ((i == (inputLength - 1)) && (signed)) { // Wenn es das letzte Byte ist dann werden nur die höher werigen 4 Bit für die Zahl verwendet die unteren 4 sind für das Vorzeichen
                break;
            }

            decimalString += (char) ((digit & 0x0F) + '0');
        }

        String result = "";

        // Vorzeichen wird berücksichtigt
        if (signed) {
            // Only 0x0D produces a minus sign; any other sign nibble counts as positive.
            if ((input[inputLength - 1] & 0x0F) == MINUS_SIGN) {
                result = "-";
            }
        }

        // Only one leading zero is dropped, which removes the padding digit of an odd digit count,
        // as in "02380".
        if (decimalString.length() > 1) {

            if (decimalString.substring(0, 1).equals("0"))
                result = result + decimalString.substring(1);
            else
                result = result + decimalString;
        } else
            result = result + decimalString;

        return result;
    }

    /**
     * Same packing as convertStringToBCD, but from a double: DOUBLE_0_005 is added, and the sum is
     * scaled by 100 and truncated to a long number of cents.
     */
    private byte[] convertDoubleToBCD(Double num, Boolean signed) {
        String methodName = "convertDoubleToBCDSigned(): ";

        if (debugEnabled)
            logger.debug(methodName + "Double = " + num.toString() + " -- Signed = " + signed.toString());

        double value = num + DOUBLE_0_005;
        value = value * 100; // Komma korrektur

        Long number = (long) value;

        int bytes = 6;
        byte[] b = new byte[bytes];

        byte[] baNum = Long.toString(number).getBytes();
        int length = baNum.length;
        boolean isNegative = false;
        int minusZeichen = 0;

        if (baNum[0] == 0x2D) { // -
            b[bytes - 1] = MINUS_SIGN;
            minusZeichen = 1;
        } else {
            b[bytes - 1] = PLUS_SIGN;
        }

        boolean leftPartFromByte = true;
        int iByte = bytes - 1;

        if (signed == false)
            leftPartFromByte = false;

        for (int i = length - 1; i > -1 + minusZeichen; i--) {
            byte digit = baNum[i];
            digit = (byte) (digit - 0x30);

            if (leftPartFromByte) {
                b[iByte] = (byte) (b[iByte] + (digit << 4));
                iByte--;
                leftPartFromByte = false;
            } else {
                b[iByte] = digit;
                leftPartFromByte = true;
            }
        }

        int bStart = bytes - 1;
        for (int i = 0; i < b.length; i++) {
            if (b[i] != 0) {
                bStart = i;
                break;
            }
        }

        byte[] result = new byte[bytes - bStart];
        for (int i = 0; i < bytes - bStart; i++)
            result[i] = b[i + bStart];

        if (debugEnabled)
            logger.debug(methodName + "Return BCD = " + bytesToHexString(result));

        return result;
    }

    /**
     * Packs a decimal integer string into at most six BCD bytes, filled from the right. Signed:
     * the sign nibble (0x0C or 0x0D) sits in the low half of the last byte, and the digits fill
     * the nibbles before it. Unsigned: the first digit overwrites the sign. Leading zero bytes are
     * trimmed, keeping at least one. Examples: "1250" signed gives 01 25 0C, "-350" signed gives
     * 35 0D, and "1900" unsigned gives 19 00.
     */
    private byte[] convertStringToBCD(String num, Boolean signed) {
        String methodName = "convertStringToBCDSigned(): ";

        if (debugEnabled)
            logger.debug(methodName + "String = " + num.toString() + " -- Signed = " + signed.toString());

        // Long.valueOf drops leading zeros and throws NumberFormatException for non-numeric text
        // such as "12,50".
        Long number = Long.valueOf(num);
        // Six bytes hold 11 digits signed or 12 unsigned; more digits run past the start of the
        // buffer.
        int bytes = 6;
        byte[] b = new byte[bytes];

        byte[] baNum = Long.toString(number).getBytes();
        int length = baNum.length;
        int minusZeichen = 0;

        if (baNum[0] == 0x2D) { // -
            b[bytes - 1] = MINUS_SIGN;
            minusZeichen = 1;

        } else {
            b[bytes - 1] = PLUS_SIGN;
        }

        boolean leftPartFromByte = true;
        int iByte = bytes - 1;

        if (signed == false)
            leftPartFromByte = false;

        for (int i = length - 1; i > -1 + minusZeichen; i--) {
            byte digit = baNum[i];
            digit = (byte) (digit - 0x30);

            if (leftPartFromByte) {
                b[iByte] = (byte) (b[iByte] + (digit << 4));
                iByte--;
                leftPartFromByte = false;
            } else {
                b[iByte] = digit;
                leftPartFromByte = true;
            }
        }

        // bStart defaults to the last byte, so an all-zero buffer, such as unsigned 0, still
        // yields the single byte 00.
        int bStart = bytes - 1;
        for (int i = 0; i < b.length; i++) {
            if (b[i] != 0) {
                bStart = i;
                break;
            }
        }

        byte[] result = new byte[bytes - bStart];
        for (int i = 0; i < bytes - bStart; i++)
            result[i] = b[i + bStart];

        if (debugEnabled)
            logger.debug(methodName + "Return BCD = " + bytesToHexString(result));

        return result;
    }

    /**
     * Big-endian bytes with leading zero bytes dropped, keeping at least one: 300 gives 01 2C and
     * 0 gives 00. Negative numbers keep all four bytes.
     */
    private byte[] convertInt2Byte(int iNumber) {
        int iArraySize = 4;
        byte[] bNumber = new byte[iArraySize];

        bNumber[3] = (byte) iNumber;
        bNumber[2] = (byte) (iNumber >> 8);
        bNumber[1] = (byte) (iNumber >> 16);
        bNumber[0] = (byte) (iNumber >> 24);

        int l = iArraySize - 1;

        for (int i = 0; i < iArraySize - 1; i++) {
            if (bNumber[i] != 0) {
                l = i;
                break;
            }
        }

        byte[] bRv = new byte[iArraySize - l];
        int j = 0;

        for (int i = l; i < iArraySize; i++) {
            bRv[j++] = bNumber[i];
        }

        return bRv;
    }

    /**
     * Right-aligns up to four bytes and reads them as an unsigned big-endian int: 01 2C gives 300,
     * and an empty array gives 0. More than four bytes cause an index error.
     */
    private int convertByte2Int(byte[] bNumber) {
        byte[] byteArray = new byte[4];
        int indexArray = 3;

        int ibyteSize = bNumber.length;

        for (int i = ibyteSize - 1; i > -1; i--) {
            byteArray[indexArray--] = bNumber[i];
        }

        int rv = ((byteArray[3] & 0xFF) | ((byteArray[2] & 0xFF) << 8) | ((byteArray[1] & 0xFF) << 16) | ((byteArray[0] & 0xFF) << 24));

        return rv;
    }

    /**
     * Same packing as convertStringToBCD, but takes the digits exactly as given, without parsing,
     * so callers must pass plain digit strings. Used for dates, times and months. Example: "905"
     * unsigned gives 09 05.
     */
    private byte[] convert2BCD(String num, Boolean signed) {
        String methodName = "convert2BCD(): ";

        if (debugEnabled)
            logger.debug(methodName + "String = " + num + " -- Signed = " + signed.toString());

        int bytes = 6;
        byte[] b = new byte[bytes];
        byte minusSign = 0x0D;
        byte plusSign = 0x0C;

        byte[] baNum = num.getBytes();
        int length = baNum.length;
        int minusZeichen = 0;

        // An empty string has no first byte and throws here.
        if (baNum[0] == 0x2D) { // -
            b[bytes - 1] = MINUS_SIGN;
            minusZeichen = 1;
        } else {
            b[bytes - 1] = PLUS_SIGN;
        }

        boolean leftPartFromByte = true;
        int iByte = bytes - 1;

        if (signed == false)
            leftPartFromByte = false;

        for (int i = length - 1; i > -1 + minusZeichen; i--) {
            byte digit = baNum[i];
            digit = (byte) (digit - 0x30);

            if (leftPartFromByte) {
                b[iByte] = (byte) (b[iByte] + (digit << 4));
                iByte--;
                leftPartFromByte = false;
            } else {
                b[iByte] = digit;
                leftPartFromByte = true;
            }
        }

        int bStart = bytes - 1;
        for (int i = 0; i < b.length; i++) {
            if (b[i] != 0) {
                bStart = i;
                break;
            }
        }

        byte[] result = new byte[bytes - bStart];
        for (int i = 0; i < bytes - bStart; i++)
            result[i] = b[i + bStart];

        if (debugEnabled)
            logger.debug(methodName + "Return BCD = " + bytesToHexString(result));

        return result;
    }

    /**
     * Debug aid: names the command from CLA_INS_P1_P2_MAP and logs the header, Lc, data and Le.
     * The layout is inferred from the length. Exactly COMMAND_INDEX_DATA bytes means the byte at
     * COMMAND_INDEX_LC is Le; a length of Lc plus the header means there is no Le; any other
     * length means a trailing Le. With tlvData true, the data part is also decoded as TLVs.
     */
    private void traceCommand(byte[] cmd, Boolean tlvData) {
        String methodName = "traceCommand(): ";

        if (debugEnabled)
            logger.debug(methodName + "Command  = " + cmd.length + " Bytes = " + bytesToHexString(cmd));

        // Header ausgeben: CLA INS P1 P2
        byte[] debugCmd = new byte[COMMAND_INDEX_LC];

        for (int i = 0; i < COMMAND_INDEX_LC; i++) {
            debugCmd[i] = cmd[i];
        }

        String cmdText = null;

        // CLA INS P1 P2 suchen
        cmdText = CLA_INS_P1_P2_MAP.get(bytesToHexString(debugCmd));
        // The lookup falls back from four to three to two header bytes, matching the shorter keys
        // in the map.
        if (cmdText == null) {

            // CLA INS P1 suchen
            debugCmd = new byte[COMMAND_INDEX_P2];

            for (int i = 0; i < COMMAND_INDEX_P2; i++) {
                debugCmd[i] = cmd[i];
            }

            cmdText = CLA_INS_P1_P2_MAP.get(bytesToHexString(debugCmd));
            if (cmdText == null) {

                // CLA INS suchen
                debugCmd = new byte[COMMAND_INDEX_P1];

                for (int i = 0; i < COMMAND_INDEX_P1; i++) {
                    debugCmd[i] = cmd[i];
                }

                cmdText = CLA_INS_P1_P2_MAP.get(bytesToHexString(debugCmd));

                if (cmdText == null) {
                    cmdText = "<Text not found>";
                }
            }
        }

        if (debugEnabled) {
            logger.debug(methodName + "    CLA   = " + bytesToHexString(cmd[COMMAND_INDEX_CLA]) + " --> " + cmdText);
            logger.debug(methodName + "    INS   = " + bytesToHexString(cmd[COMMAND_INDEX_INS]));
            logger.debug(methodName + "    P1    = " + bytesToHexString(cmd[COMMAND_INDEX_P1]));
            logger.debug(methodName + "    P2    = " + bytesToHexString(cmd[COMMAND_INDEX_P2]));
        }

        // Masked so that a length above 127 prints as a positive number.
        int len = cmd[COMMAND_INDEX_LC] & 0xFF;

        // LC nicht vorhanden, dann LE ist gesetzt
        if (cmd.length == COMMAND_INDEX_DATA) { // LE vorhanden
            if (debugEnabled)
                logger.debug(methodName + "    LE    = " + bytesToHexString(cmd[COMMAND_INDEX_LC]));

        } else {
            if (debugEnabled)
                logger.debug(methodName + "    LC    = " + bytesToHexString(cmd[COMMAND_INDEX_LC]) + " = (int " + len + ")");

            int offset = 1;

            if (cmd.length == len + COMMAND_INDEX_DATA) { // LE nicht vorhanden
                offset = 0;
            }

            byte[] data = new byte[cmd.length - (COMMAND_INDEX_DATA + offset)];
            int j = 0;
            for (int i = COMMAND_INDEX_DATA; i < cmd.length - offset; i++) {
                data[j++] = cmd[i];
            }

            if (debugEnabled)
                logger.debug(methodName + "    DATA  = " + data.length + " Bytes = " + bytesToHexString(data));

            if (tlvData) {
                traceTLV(data, "");
            }

            if (cmd.length != len + COMMAND_INDEX_DATA) { // LE vorhanden
                if (debugEnabled)
                    logger.debug(methodName + "    LE    = " + bytesToHexString(cmd[cmd.length - 1]) + " = (int " + ((cmd[cmd.length - 1] & 0xFF)) + ")");
            }
        }
    }

    /**
     * Logs each TLV with its TAG_MAP text and recurses into nested containers, indenting with sep.
     * It expects at least one TLV, and the value lengths must end exactly at data.length.
     */
    private void traceTLV(byte[] data, String sep) {
        String methodName = "traceTLV(): " + sep;

        if (debugEnabled)
            logger.debug(methodName + "TLVs  = " + data.length + " Bytes = " + bytesToHexString(data));
        int poi = 0;
        byte tag;
        byte len;
        byte[] val;
        String tagText;
        String[] datentyp;

        do {
            tag = data[poi++];
            len = data[poi++];
            val = new byte[len];

            for (int i = 0; i < len; i++) {
                val[i] = data[i + poi];
            }

            tagText = null;
            tagText = TAG_MAP.get(bytesToHexString(tag));

            if (tagText == null) {
                tagText = "<Text not found>";
            }

            if (debugEnabled) {
                logger.debug(methodName + " ---------> T = " + bytesToHexString(tag) + " ---> " + tagText);
                logger.debug(methodName + "            L = " + bytesToHexString(len) + " = (int " + (len & 0xFF) + ")");
                logger.debug(methodName + "            V = " + bytesToHexString(val));
            }

            // The last colon field of the TAG_MAP text is the type. Tags without map text have no
            // colon and are only logged.
            datentyp = tagText.split(":");

            if (datentyp.length > 1) {
                if ((datentyp[datentyp.length - 1]).trim().equals("ASCII")) {
                    try {
                        String sText = new String(val, "US-ASCII");
                        if (debugEnabled)
                            logger.debug(methodName + "              = " + sText);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if ((datentyp[datentyp.length - 1]).trim().equals("TLV_Objekt")) {
                    traceTLV(val, "            ");
                }
            }

            poi = poi + len;

        } while (poi != data.length);
    }

    /**
     * Writes one debug XML file to the debug directory in ISO-8859-1: the export header, the given
     * fragment, then the trailer. An existing file with the same type and number is overwritten.
     * IO errors are printed and ignored.
     */
    private void writeXml(String type, int sequenzNumber, String itemList) {

        PrintWriter writer = null;

        // A missing InsikaDebugXmlDirectory property makes the path start with "null/".
        String sPath = getPropertyInsikaDebugXmlDirectory() + "/Insika_" + type + "_" + String.valueOf(sequenzNumber) + ".xml";
        try {
            writer = new PrintWriter(sPath, "ISO-8859-1");

            writer.print(getInsikaExportXmlHeader());
            writer.println(itemList);
            writer.print(getInsikaExportXmlTrailer());

        } catch (IOException ex) {
            ex.printStackTrace();

        } finally {
            if (writer != null)
                writer.close();
        }
    }

    /**
     * Builds the text printed on the bill: "tpId-tpIdNo", the item hash and the signature in
     * Base32 groups, and the sequence number. In the Base64 form the hash is recomputed from
     * itemListEncoded, and the other values are parsed from transactionResponse. In the readable
     * form they are read from their elements. Returns "" for null input and null when anything
     * throws.
     */
    public String createInsikaPrint(String insikadata) {
        long before = System.currentTimeMillis();
        String methodName = "createInsikaPrint(): ";
        String rv = "";

        try {
            if (debugEnabled) {
                logger.debug("******************** " + methodName + " ********************");
                logger.debug(methodName + "insikadata = " + insikadata);
            }

            if (insikadata == null) {
                if (debugEnabled)
                    logger.debug(methodName + "return '' --> insikadata = is null");

                return "";
            }

            byte[] hashTransactionItem = null;
            String tpId = "";
            String tpIdNo = "";
            String seqNoTansaction = "";
            byte[] sig = null;

            if (xmlVarianteBase64 == true) {
                List<byte[]> lstByteArray = new ArrayList<byte[]>();

                // ItemList
                // itemList = from the bill printout > create SHA1 Hash
                lstByteArray.add(Base64.decode(StringUtils.substringBetween(insikadata, "<itemListEncoded>", "</itemListEncoded>")));

                if (debugEnabled)
                    logger.debug(methodName + "itemList = " + bytesToHexString(lstByteArray.get(0)));

                // Request
                byte[] request = Base64.decode(StringUtils.substringBetween(insikadata, "<transactionRequest>", "</transactionRequest>"));

                if (debugEnabled)
                    logger.debug(methodName + "request = " + bytesToHexString(request));

                // Response
                byte[] response = Base64.decode(StringUtils.substringBetween(insikadata, "<transactionResponse>", "</transactionResponse>"));

                if (debugEnabled)
                    logger.debug(methodName + "response = " + bytesToHexString(response));

                // Hash Code
                hashTransactionItem = executeCommandHash(lstByteArray, hashCodeWithSmartCard);
                // When the stored response tags do not match, tr is null, the next line throws,
                // and the method returns null.
                TransactionResult tr = setTranscationResult(response);

                sig = tr.getTransactionSignature();
                seqNoTansaction = String.valueOf(tr.getTransactionSeqNo());
                tpId = tr.getTransactionTpId();
                tpIdNo = String.valueOf(tr.getTransactionTpIdNo());

            } else {
                hashTransactionItem = hexToBytes(StringUtils.substringBetween(insikadata, "<hashTransactionItems>", "</hashTransactionItems>"));
                tpId = StringUtils.substringBetween(insikadata, "<tpId>", "</tpId>");
                tpIdNo = StringUtils.substringBetween(insikadata, "<tpIdNo>", "</tpIdNo>");
                seqNoTansaction = StringUtils.substringBetween(insikadata, "<seqNoTransaction>", "</seqNoTransaction>");
                sig = hexToBytes(StringUtils.substringBetween(insikadata, "<sig>", "</sig>"));
            }

            // Print data
            StringBuilder str = new StringBuilder();

            str.append(tpId + "-" + tpIdNo + "\n");
            str.append("Hash:\n");
            // Example: a 20-byte hash gives 32 Base32 characters, printed as six groups of five
            // and one of two, 38 characters with the dashes.
            str.append(byte2Base32(hashTransactionItem) + "\n");

            // Signatur
            int lineLength = 36;
            // The grouped signature text, dashes included, is cut into lines of 36 characters, so
            // a line may end inside a group. Example: 100 characters give two full lines and one
            // line of 28.
            String strPart = "Signature:\n";
            String signature = byte2Base32(sig);
            int len = signature.length();
            int lenPart = len / lineLength;
            int lenLast = len - (lenPart * lineLength);

            for (int i = 0; i < lenPart; i++) {
                strPart += signature.substring(i * lineLength, i * lineLength + lineLength) + "\n";
            }

            if (lenLast != 0) {
                strPart += signature.substring((lenPart * lineLength)) + "\n";
            }
            str.append(strPart);
            str.append("SEQ: " + seqNoTansaction + "\n");

            if (debugEnabled)
                logger.debug(methodName + "insikaprint = " + str.toString());

            rv = str.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            rv = null;
        }

        long after = System.currentTimeMillis();
        long runningTimeMs = after - before;
        logger.info(methodName + "Execution time = " + runningTimeMs + " ms");

        return rv;
    }

    private String byte2Base64(byte[] byteArray) {
        String str64 = Base64.encodeBytes(byteArray);

        return strOut(str64);
    }

    private String byte2Base32(byte[] byteArray) {
        Base32 base32 = new Base32();
        String str32 = base32.encodeToString(byteArray);

        return strOut(str32);
    }

    /**
     * Splits text into groups of five characters joined by '-'. Example: 32 characters give six
     * full groups and a tail of two, "AAAAA-...-AAAAA-BB". Text shorter than five characters comes
     * back with a leading '-': "ABC" gives "-ABC".
     */
    private String strOut(String strBase) {
        String methodName = "strOut(): ";

        int nbOfSigns = 5;
        String str = "";
        int len = strBase.length();
        int lenPart = len / nbOfSigns;
        int lenLast = len - (lenPart * nbOfSigns);

        for (int i = 0; i < lenPart; i++) {
            if (i != lenPart - 1) {
                str += strBase.substring(i * nbOfSigns, i * nbOfSigns + nbOfSigns) + "-";
            } else {
                str += strBase.substring(i * nbOfSigns, i * nbOfSigns + nbOfSigns);
            }
        }

        if (lenLast != 0) {
            str += "-";
            str += strBase.substring(lenPart * nbOfSigns);
        }

        if (debugEnabled)
            logger.debug(methodName + "return = " + str);

        return str;
    }

    public String getPropertyInsikaExportDirectory() {
        return insikaExportDirectory;
    }

    public String getPropertyInsikaDebugXmlDirectory() {
        return insikaDebugXmlDirectory;
    }

    /**
     * Loads insika.properties once through ApplicationController. Returns false when the file is
     * missing, which keeps the field defaults.
     */
    private Boolean readInsikaProperties() {

        if (insikaProperties == null) {
            insikaProperties = ApplicationController.getInstance().getProperties("insika.properties");

            if (insikaProperties != null) {
                insikaExportDirectory = insikaProperties.getProperty("InsikaExportDirectory");
                insikaDebugXmlDirectory = insikaProperties.getProperty("InsikaDebugXmlDirectory");

                // Boolean.valueOf yields false for a missing key. So when the file exists, an
                // absent xmlVarianteBase64 switches to the readable XML form, unlike the field
                // default of true.
                hashCodeWithSmartCard = Boolean.valueOf(insikaProperties.getProperty("hashCodeWithSmartCard"));
                xmlVarianteBase64 = Boolean.valueOf(insikaProperties.getProperty("xmlVarianteBase64"));
                training = Boolean.valueOf(insikaProperties.getProperty("Training"));

                // A non-numeric DocumentNumber throws NumberFormatException. Since this runs in
                // the constructor of the eagerly created singleton, the class then fails to
                // initialise.
                String docNr = insikaProperties.getProperty("DocumentNumber");
                if (docNr != null) {
                    documentNumber = Integer.valueOf(insikaProperties.getProperty("DocumentNumber"));
                } else {
                    documentNumber = 1;
                }

            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Needs the card connection, because it prints the version, tax payer id and number and the
     * certificate that connectCard cached. Returns null when the card cannot be connected.
     */
    public String getInsikaExportXmlHeader() {
        if (!connectCard())
            return null;

        StringBuffer xmlHeader = new StringBuffer();
        xmlHeader.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
        xmlHeader.append("<insika>\n");
        xmlHeader.append("<document-information>\n");
        xmlHeader.append("<version>1.0</version>\n");
        xmlHeader.append("</document-information>\n");
        xmlHeader.append("<timParams>\n");
        xmlHeader.append("<timVersion>" + timVersion + "</timVersion>\n");
        xmlHeader.append("<tpId>" + tpId + "</tpId>\n");
        xmlHeader.append("<tpIdNo>" + tpIdNo + "</tpIdNo>\n");
        xmlHeader.append("<itemProfile>1</itemProfile>\n");
        xmlHeader.append("<certificate>" + base64Certificate + "</certificate>\n");
        xmlHeader.append("</timParams>\n");

        return xmlHeader.toString();
    }

    /**
     * Returns null when the card cannot be connected; otherwise it returns only the closing root
     * element.
     */
    public String getInsikaExportXmlTrailer() {
        if (!connectCard())
            return null;

        StringBuffer xmlTrailer = new StringBuffer();
        xmlTrailer.append("</insika>\n");

        return xmlTrailer.toString();
    }

    /**
     * Re-exports an archived bill. It reads the archived table header by id and renders the bill
     * as a copy, with the "insika" marker, through BillGenerateSections using document number
     * documentNumber. The bill's INSIKA data sets and the table's stored insika data then go to
     * exportSignature, whose XML or null is returned.
     */
    public String exportInsikaTransaction(ApplicationContext appctx, long tableheaderarchiveId) {
        TableHeader table = null;
        TableHeaderArchive tableHeaderArchive = TableHeaderArchiveDao.getInstance().read(appctx, Long.valueOf(tableheaderarchiveId));
        if (tableHeaderArchive != null) {
            table = tableHeaderArchive.getTableHeader();
        }

        boolean doccopy = true;
        Document document = (Document) DocumentDao.getInstance().readByNumber(appctx, this.documentNumber);
        Map<String, Object> tmp = new HashMap<>();
        tmp.put("Copy", doccopy);
        tmp.put("table", table);

        TableData[] data = table.getData(appctx);
        tmp.put("data", data);
        tmp.put("waiter", table.getWaiter());
        tmp.put("masterwaiter", table.getWaiter());
        tmp.put("insika","insika");
        BillGenerateSections billsections = new BillGenerateSections(appctx, document, tmp);

        String xmlTransaction = exportSignature(billsections.getInsikaDs(), table.getInsikadata());

        return xmlTransaction;
    }
}
