/*
 * Signs bill transactions with a smart card reached through javax.smartcardio and turns the
 * results into XML and a printable text block. signatureHandler sorts the bill DataSets into TLV
 * booking positions, VAT containers and header data, and hashes the positions.
 * executeCommandTransaction then builds the TRANSACTION command, and setTranscationResult splits
 * the card's answer into tax payer id, its number, sequence number and signature. Reports take a
 * parallel path through executeCommandReport and analyseTLV. All card methods share one card
 * channel held by the singleton; connectCard opens it and fills the version, tax payer and
 * certificate fields that the XML header and the replay output read later. Properties loaded in
 * the constructor choose between a Base64 and a plain XML form, and between hashing on the card or
 * with SHA1 in Java.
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
 * Only one instance exists: the private constructor runs once for the static field below, and
 * every caller reaches it through getInstance. So the card connection, the cached certificate and
 * the tax payer fields are shared by all callers. exportSignature, createSignature and
 * executeCommandReportSigned are synchronized on this instance; the other public command methods
 * are not.
 */
public final class InsikaImpl implements Insika {

  private static Logger logger = (Logger) LoggerFactory.getLogger("Insika");
  /**
   * Set once in the constructor from the logger level and never reassigned. Besides log lines it
   * also switches traceCommand, traceTLV and the debug XML files from writeXml on or off, so a
   * later change of the log level is not picked up.
   */
  private Boolean debugEnabled = true;

  /**
   * Created eagerly when the class is initialised, so readInsikaProperties and the debug setup
   * have already run before getInstance first returns.
   */
  static private InsikaImpl instance = new InsikaImpl();
  /**
   * Cached answer of isInsikaActive; null would mean the master data has not been consulted yet.
   */
  private Boolean insikaActive = null;

  /**
   * Card state filled by connectCard. The terminal is always the first reader listed by the
   * default TerminalFactory.
   */
  private CardTerminal terminal = null;
  private Card card = null;
  private CardChannel cardChannel = null;
  /**
   * Once true, connectCard returns at once without touching the card. Only disconnectCard sets it
   * back to false.
   */
  private Boolean connected = false;

  /**
   * Null until readInsikaProperties loads insika.properties; once loaded it is never read again.
   */
  private Properties insikaProperties = null;

  private String insikaExportDirectory = null;
  /**
   * Target directory of the debug files from writeXml, which builds the path as this value plus
   * /Insika_<type>_<sequence>.xml.
   */
  private String insikaDebugXmlDirectory = null;

  /**
   * Chooses the XML form used by signatureHandler, executeCommandReport, exportSignature and
   * createInsikaPrint: true gives Base64 request and response blocks, false gives one plain
   * element per field. The default true holds only when there is no properties file; with a file,
   * Boolean.valueOf of a missing key yields false.
   */
  private Boolean xmlVarianteBase64 = true;
  /**
   * When true, executeCommandHash sends the booking positions to the card in blocks; when false it
   * computes SHA1 in Java. It is read from the hashCodeWithSmartCard property.
   */
  private Boolean hashCodeWithSmartCard = false;
  /**
   * Loaded from the Training property; the transaction built in signatureHandler passes its own
   * fixed false training flag instead.
   */
  private Boolean training = false;
  /**
   * Number of the document that exportInsikaTransaction loads as the bill layout; it comes from
   * DocumentNumber, or is 1 when that key is absent.
   */
  private int documentNumber = 1;
  
  /**
   * Maps the two trailing status bytes of a card answer, as uppercase hex from bytesToHexString,
   * to readable text. isStatusOk uses it only for the log line and decides success by comparing
   * with "9000" alone, so a status missing here still works and is just logged as null.
   */
  final static private Map<String,String> STATUSMAP;
  static {
    STATUSMAP = new HashMap<>();
    STATUSMAP.put("6700", "LC ung\u00FCltig");
    STATUSMAP.put("6A86", "P1 und,oder P2 ung\u00FCltig");
    STATUSMAP.put("9000", "NO_ERROR --> Befehl erfolgreich ausgef\u00FChrt (ISO 7816-4)");
    STATUSMAP.put("9801", "TIM_ERROR_TLV --> Fehler im TLV-Format (L\u00E4nge, ung\u00FCltige Tags usw.)");
    STATUSMAP.put("9802", "TIM_ERROR_VALUE --> Das Nutzdatenfeld (Value) mindestens eines TLV-Objekts entspricht nicht der Spezifikation (Z.B. Nullumsatz, " + "Vorzeichencodierung nicht korrekt).");
    STATUSMAP.put("9803", "TIM_ERROR_DATA_MISSING --> Die \u00FCbergebenen Daten sind nicht korrekt (Pflicht-Datenobjekt fehlt in \u00FCbergebenen Daten usw.)");
    STATUSMAP.put("9804", "TIM_ERROR_INVALID_CHARACTER --> Das Nutzdatenfeld (Value) eines TLV-Objekts enth\u00E4lt mindestens ein ung\u00FCltiges Zeichen (z.B. in " + "Bediener-ID)");
    STATUSMAP.put("9811", "TIM_ERROR_DATE_FORMAT --> Das Datum oder die Uhrzeit nicht plausibel (z.B. 32.12.2010 oder 24:00) oder wurden nicht \u00FCbergeben");
    STATUSMAP.put("9812", "TIM_ERROR_DATE_OUT_OF_RANGE --> Das \u00FCbergebene Datum liegt au\u00DFerhalb der G\u00FCltigkeitsdauer des TIM");
    STATUSMAP.put("9813", "TIM_ERROR_CURRENCY --> Der \u00FCbergebene W\u00E4hrungscode stimmt nicht mit dem auf dem TIM abgespeicherten Code \u00FCberein");
    STATUSMAP.put("9821", "TIM_ERROR_TAX_VERIFICATION_FAILED --> Die Verifikation der \u00FCbergebenen Werte f\u00FCr Steuer, Umsatz und Umsatzsteuersatz schlug fehl");
    STATUSMAP.put("9822", "TIM_ERROR_NEGATIVE_TURNOVER--> Der \u00FCbergebene Negativumsatz ist nicht plausibel");
    STATUSMAP.put("9831", "TIM_ERROR_INVALID_SIGNATURE --> Die mit dem Befehl VERIFY SIGNATURE \u00FCbergebenen DAten (Buchungsdaten, erhaltene Sequenznummer " + "der Buchung und erhaltene Signatur) sind nicht durch das TIM erzeugt worden.");
    STATUSMAP.put("9841", "TIM_ERROR_INVALID_LIVECYCLE --> Das Kommando ist im gegenw\u00E4rtigen Lebenszyklus des TIM nicht ausf\u00FChrbar");
    STATUSMAP.put("98E1", "TIM_ERROR_MEMORY_FAILURE --> Fehler beim Schreiben in EEPROM, Fehler beim Lesen aus EEPROM");
    STATUSMAP.put("98E2", "TIM_ERROR_DATA_CORRUPTED --> Die auf dem TIM gespeicherten Daten sind nicht korrekt (Pr\u00FCfsummenfehler)");
    STATUSMAP.put("98FF", "TIM_ERROR_NOT_SUPPORTED --> Funktion / Datenfeld wird derzeit vom TIM nicht unterst\u00FCtzt");
  }

  /**
   * Describes command headers for traceCommand. Keys are the uppercase hex of either four header
   * bytes or, for READ CERTIFICATE and TRANSACTION, only two. traceCommand tries header prefixes
   * of COMMAND_INDEX_LC, COMMAND_INDEX_P2 and COMMAND_INDEX_P1 bytes, in that order, until one
   * matches.
   */
  final static private Map<String,String> CLA_INS_P1_P2_MAP;
  static {
    CLA_INS_P1_P2_MAP = new HashMap<>();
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
   * Describes each tag byte for traceTLV, keyed by uppercase hex. Each value is colon-separated,
   * and traceTLV reads only the last field as the data type: "ASCII" makes it print the value as
   * text, and "TLV_Objekt" makes it descend into the value as nested TLVs. Extra colons inside a
   * description, as in the price entries, do no harm as long as the type word stays last.
   */
  final static private Map<String,String> TAG_MAP;
  static {
    TAG_MAP = new HashMap<>();

    TAG_MAP.put("9E", "TIM_SIGNATURE: TIM Signatur der Buchung: 48: Bin\u00E4r");

    TAG_MAP.put("C0", "TIM_LIFECYCLE: TIM lebenszyklus: 1: Bin\u00E4r");
    TAG_MAP.put("C1", "TIM_SERIAL_NO: Tim Seriennummer");
    TAG_MAP.put("C2", "TIM_VERSION: Version der TIM Applikation: 7..10: ASCII");
    TAG_MAP.put("C3", "TIM_TRANSPORT_TIM: TIM Transport Pin: 6: ASCII");
    TAG_MAP.put("C4", "TIM_TP_ID: TIM Steuerpflichtigen-ID (Tax Payer Identification): 1..16: ASCII");
    TAG_MAP.put("C5", "TIM_TP_ID_NO: Lfd. Nummer des TIM bezogen auf eine TP_ID (Tax Payer Identification): 1..4: Bin\u00E4r");
    TAG_MAP.put("C6", "TIM_OPERATOR: TIM Bediener ID: 1..16: ASCII");

    TAG_MAP.put("C7", "TIM_HASH_TRANSACTION_ITEMS: TIM Hashwert der Buchungspositionen: 20: Bin\u00E4r");
    TAG_MAP.put("C8", "TIM_CURRENCY: TIM W\u00E4hrungscode: 2: Bin\u00E4r");
    TAG_MAP.put("C9", "TIM_VAT_ADDON: TIM Merker exkl. Steuer: 0: -");
    TAG_MAP.put("CA", "TIM_TRAINING: TIM Merker Training: 0: -");
    TAG_MAP.put("CB", "TIM_SEQ_NO_TRANSACTION: TIM Sequenznummer einer Buchung: 1..4: Bin\u00E4r");
    TAG_MAP.put("CC", "TIM_SEQ_NO_REPORT: TIM Sequenznummer eines signierten Tagesabschlusses: 1..4: Bin\u00E4r");
    TAG_MAP.put("CD", "TIM_DATE: TIM Datum: 3..4: Unsigned BCD");
    TAG_MAP.put("CE", "TIM_TIME: TIM Uhrzeit: 2: Unsigned BCD");
    TAG_MAP.put("CF", "TIM_MONTHT: TIM Monat, als Offset zum ersten Monat in den gebucht werden kann: 0..121: Bin\u00E4r");

    TAG_MAP.put("D0", "TIM_MONTH_START: TIM Datum, erster Monat der Umsatzperiode: 3: Unsigned BCD");
    TAG_MAP.put("D1", "TIM_MONTH_ENDE: TIM Datum, letzter Monat der Umsatzperiode: 3: Unsigned BCD");
    TAG_MAP.put("D2", "TIM_SEQ_NO_TRANSACTION_FIRST: TIM Sequenznummer der ersten Buchung einer Umsatzperiode: 1..4: Bin\u00E4r");
    TAG_MAP.put("D3", "TIM_SEQ_NO_TRANSACTION_LAST: TIM Sequenznummer der letzen Buchung einer Umsatzperiode: 1..4: Bin\u00E4r");

    TAG_MAP.put("D8", "TIM_TURNOVER: TIM Umsatz: 1..6 1..13: Signed BCD");
    TAG_MAP.put("D9", "TIM_TURNOVER_NEGATIVE: TIM Negativumsatz: 1..6 1..11: Signed BCD");
    TAG_MAP.put("DA", "TIM_TURNOVER_VAT: TIM Umsatzsteuer: 1..6: Signed BCD");
    TAG_MAP.put("DB", "TIM_TURNOVER_VAT_RATE: TIM Umsatzsteuersatz: 1..2: Unsigned BCD");
    TAG_MAP.put("DC", "TIM_TURNOVER_COUNTER: TIM Z\u00E4hler der Buchungen: 1..4: Bin\u00E4r");
    TAG_MAP.put("DD", "TIM_TURNOVER_OVERFLOW: TIM Merker Umsatz\u00FCberlauf: 0: -");
    TAG_MAP.put("DE", "TIM_TURNOVER_VAT_CHANGED: TIM Merker \u00C4nderungen Umsatzsteuersatz: 0: -");

    TAG_MAP.put("E1", "TIM_CONTAINER_VAT_1: TIM Container1 (entsprechend dem Umsatzsteuersatz 1): 6..34: TLV_Objekt");
    TAG_MAP.put("E2", "TIM_CONTAINER_VAT_2: TIM Container1 (entsprechend dem Umsatzsteuersatz 2): 6..34: TLV_Objekt");
    TAG_MAP.put("E3", "TIM_CONTAINER_VAT_3: TIM Container1 (entsprechend dem Umsatzsteuersatz 3): 6..34: TLV_Objekt");
    TAG_MAP.put("E4", "TIM_CONTAINER_VAT_4: TIM Container1 (entsprechend dem Umsatzsteuersatz 4): 6..34: TLV_Objekt");
    TAG_MAP.put("E5", "TIM_CONTAINER_VAT_5: TIM Container1 (entsprechend dem Umsatzsteuersatz 5): 6..34: TLV_Objekt");
    TAG_MAP.put("E6", "TIM_CONTAINER_VAT_6: TIM Container1 (entsprechend dem Umsatzsteuersatz 6): 6..34: TLV_Objekt");
    TAG_MAP.put("E7", "TIM_CONTAINER_THIRDPARTY: TIM Container Agenturgesch\u00E4ft ('third-party'): 2..23: TLV_Objekt");
    TAG_MAP.put("E8", "TIM_CONTAINER_DELIVERYNOTE: TIM Container Lieferschein ('delivery note'): 2..23: TLV_Objekt");
    TAG_MAP.put("E9", "TIM_CONTAINER_TRAINING: TIM Container Training ('training'): 6..21: TLV_Objekt");

    TAG_MAP.put("A0", "ITEM_QUANTITY: BP Menge/Anzahl: 1..16: ASCII");
    TAG_MAP.put("A1", "ITEM_UNIT: BP Mengeneinheit: 1..8: ASCII");
    TAG_MAP.put("A2", "ITEM_NAME: BP Handels\u00FCbliche Bezeichnung: 1..16: ASCII");
    TAG_MAP.put("AA", "ITEM_DISCOUNT_SURCHARGE: BP Merker Rabatt/Aufschlag: 0: -");
    TAG_MAP.put("AB", "ITEM_VOUCHER: BP Gutschein: 0: -");

    TAG_MAP.put("B1", "ITEM_PRICE_1: BP Preis 1 - Standard - Normalsatz: 19 %: 1..6: Signed BCD");
    TAG_MAP.put("B2", "ITEM_PRICE_2: BP Preis 2 - Erm\u00E4\u00DFigt 1 - Erm\u00E4\u00DFigter Satz: 7 %: 1..6: Signed BCD");
    TAG_MAP.put("B3", "ITEM_PRICE_3: BP Preis 3 - Erm\u00E4\u00DFigt 2 - Nicht vorhanden: 1..6: Signed BCD");
    TAG_MAP.put("B4", "ITEM_PRICE_4: BP Preis 4 - Umsatzsteuerfrei - 0%: 1..6: Signed BCD");
    TAG_MAP.put("B5", "ITEM_PRICE_5: BP Preis 5 - Spezial 1 - Durchschnittssatz 1: 10,7 %: 1..6: Signed BCD");
    TAG_MAP.put("B6", "ITEM_PRICE_6: BP Preis 6 - Spezial 2 - Durchschnittssatz 2: 5,5 %: 1..6: Signed BCD");
  }
  
  /**
   * Drives analyseTLV when it turns a report answer into plain XML. Each entry holds the opening
   * text, a type code and the closing text. The codes are 2 ASCII text, 3 unsigned integer, 4 hex
   * string, 5 nested container, 6 unsigned BCD, 7 signed BCD and 8 no content. analyseTLV compares
   * the code with ==, which works because both sides are string literals and Java interns those;
   * tags missing from this map are left out of the XML.
   */
  final static private Map<Byte,String[]> TAGS_AND_XML_MAP; 
  static {
    TAGS_AND_XML_MAP = new HashMap<>();
    TAGS_AND_XML_MAP.put((byte)0xC0, new String[]{"<lifeCycle>", "4", "</lifeCycle>\n"});
    TAGS_AND_XML_MAP.put((byte)0xC4, new String[]{"<tpId>", "2", "</tpId>\n"});
    TAGS_AND_XML_MAP.put((byte)0xC5, new String[]{"<tpIdNo>", "3", "</tpIdNo>\n"});
    TAGS_AND_XML_MAP.put((byte)0xCC, new String[]{"<seqNoReport>", "3", "</seqNoReport>\n"});
    TAGS_AND_XML_MAP.put((byte)0xD2, new String[]{"<seqNoTransactionFirst>", "3", "</seqNoTransactionFirst>\n"});
    TAGS_AND_XML_MAP.put((byte)0xD3, new String[]{"<seqNoTransactionLast>", "3", "</seqNoTransactionLast>\n"});
    
    // <containerVat1> ... </containerVat1>
    TAGS_AND_XML_MAP.put((byte)0xE1, new String[]{"<containerVat1>", "5", "</containerVat1>\n"});
    TAGS_AND_XML_MAP.put((byte)0xE2, new String[]{"<containerVat2>", "5", "</containerVat2>\n"});
    TAGS_AND_XML_MAP.put((byte)0xE3, new String[]{"<containerVat3>", "5", "</containerVat3>\n"});
    TAGS_AND_XML_MAP.put((byte)0xE4, new String[]{"<containerVat4>", "5", "</containerVat4>\n"});
    TAGS_AND_XML_MAP.put((byte)0xE5, new String[]{"<containerVat5>", "5", "</containerVat5>\n"});
    TAGS_AND_XML_MAP.put((byte)0xE6, new String[]{"<containerVat6>", "5", "</containerVat6>\n"});
    
    TAGS_AND_XML_MAP.put((byte)0xE7, new String[]{"<containerThirdparty>", "5", "</containerThirdparty>\n"});
    TAGS_AND_XML_MAP.put((byte)0xE8, new String[]{"<containerDeliverynote>", "5", "</containerDeliverynote>\n"});
    TAGS_AND_XML_MAP.put((byte)0xE9, new String[]{"<containerTraining>", "5", "</containerTraining>\n"});
    
    TAGS_AND_XML_MAP.put((byte)0x9E, new String[]{"<sig>", "4", "</sig>\n"});
    
    // <turnover> ... </turnover>
    TAGS_AND_XML_MAP.put((byte)0xD8, new String[]{"<turnover>", "7", "</turnover>\n"});
    
    // <turnoverNeg> ... </turnoverNeg>
    TAGS_AND_XML_MAP.put((byte)0xD9, new String[]{"<turnoverNeg>", "7", "</turnoverNeg>\n"});
    
    // <vatRate> ... </vatRate>
    TAGS_AND_XML_MAP.put((byte)0xDB, new String[]{"<vatRate>", "6", "</vatRate>\n"});
    
    // Felder ohne Inhalt
    TAGS_AND_XML_MAP.put((byte)0xDD, new String[]{"<overflow ", "8", "/>\n"});
    // For type 8 the opening text lacks its '>' on purpose: nothing is written between the two
    // halves, so they join into a self-closing element such as <vatChange />.
    TAGS_AND_XML_MAP.put((byte)0xDE, new String[]{"<vatChange ", "8", "/>\n"}); 
    
    // <cnt> ... </cnt>
    TAGS_AND_XML_MAP.put((byte)0xDC, new String[]{"<cnt>", "3", "</cnt>\n"});
    
  }

  /**
   * Sign nibbles of signed packed BCD: 13 is 0xD and 12 is 0xC. The encoders write one of them
   * into the low half of the last byte, and convertBCD2String treats only 13 as negative.
   */
  final static private byte MINUS_SIGN = 13;
  final static private byte PLUS_SIGN = 12;

  /**
   * Returns the shared instance, whose constructor has already loaded the properties; the card is
   * only opened later, by connectCard.
   */
  static public InsikaImpl getInstance() {
    return instance;
  }

  /**
   * Runs once during class initialisation. It sets insikaActive to true before reading the
   * properties, so isInsikaActive returns true without doing its master-data lookup. The debug
   * flag is fixed here from the logger level.
   */
  private InsikaImpl() {
    insikaActive = true;
    logger.info("Constructor");
    readInsikaProperties();
    if (logger.isDebugEnabled()) {
      debugEnabled = true;
    } else {
      debugEnabled = false;
    }
    logger.info("DEBUG enabled = " + debugEnabled.toString());
  }

  
  /**
   * Lazy lookup of the "INSIKA active" master-data entry. A missing entry counts as inactive, and
   * any text other than "true" (case ignored) gives false through Boolean.valueOf. The lookup runs
   * only while the field is still null.
   */
  @Override
  public Boolean isInsikaActive(final ApplicationContext appctx) {
    if (insikaActive == null) {
      String insikaActiveString = MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "INSIKA active");
      if (insikaActiveString != null) {
        insikaActive = Boolean.valueOf(insikaActiveString);
      } else {
        insikaActive = false;
      }
    }
    return insikaActive;
  }

  /**
   * Rebuilds the transaction XML for a bill that was already signed. insikaData is XML stored
   * earlier by signatureHandler; its signature part is extracted and handed on, which makes
   * signatureHandler rebuild the request from dsInsika, skip the TRANSACTION command and embed the
   * stored answer. If insikaData is null, or Base64.decode throws an IOException, the signature
   * stays null and a new live transaction is signed instead.
   */
  public synchronized String exportSignature(DataSet[] dsInsika, String insikaData) {
		long before = System.currentTimeMillis();
    String methodName = "exportSignature(): ";
    String insikaDataSeqNoTansaction = null;
    byte[] insikaDataSig = null;

		if (debugEnabled) {
			logger.debug("******************** " + methodName + " ********************");
		}

		if (insikaData != null) {
			// es liegen xml daten vor, also transformiere diese
			if (xmlVarianteBase64 == true) {
        try {
          insikaDataSig = Base64.decode(StringUtils.substringBetween(insikaData, "<transactionResponse>", "</transactionResponse>"));
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (debugEnabled) {
          logger.debug(methodName + "BASE64: insikaDataSig = " + bytesToHexString(insikaDataSig));
        }
      } else {
        // Plain form: the sequence number and the hex signature come from their own elements and
        // are written back unchanged in the replay output.
        insikaDataSeqNoTansaction = StringUtils.substringBetween(insikaData, "<seqNoTransaction>", "</seqNoTransaction>");
				insikaDataSig = hexToBytes(StringUtils.substringBetween(insikaData, "<sig>", "</sig>"));
      }
		}
		// A null insikaDataSig here means a live transaction will be sent to the card.
		String rv = signatureHandler(dsInsika, insikaDataSig, insikaDataSeqNoTansaction);
		long after = System.currentTimeMillis();
    long runningTimeMs = after - before;
    logger.info(methodName + "Execution time = " + runningTimeMs + " ms");
		return rv;
  }

  /**
   * Signs a new transaction. With both stored values null, signatureHandler sends TRANSACTION to
   * the card and returns the XML with its answer, or null on any failure.
   */
  @Override
  public synchronized String createSignature(DataSet[] dsInsika) {
		long before = System.currentTimeMillis();
    String methodName = "createSignature(): ";
		if (debugEnabled) {
			logger.debug("******************** " + methodName + " ********************");
		}
		String rv = signatureHandler(dsInsika, null, null);
		long after = System.currentTimeMillis();
    long runningTimeMs = after - before;
    logger.info(methodName + "Execution time = " + runningTimeMs + "ms");
		return rv;
	}
  
  /**
   * Core of both signing paths. It connects the card, walks the DataSets once to collect booking
   * positions, VAT totals and the bill header, hashes the positions, and lets
   * executeCommandTransaction build the TRANSACTION data. With insikaDataSig null the command is
   * sent and its answer parsed; otherwise nothing is sent and the given signature is embedded.
   * Returns the XML fragment without the header and trailer from getInsikaExportXmlHeader. Returns
   * null when the card cannot be connected, the header date does not parse, the live answer cannot
   * be used, or an exception occurs.
   */
  public String signatureHandler(DataSet[] dsInsika, byte[] insikaDataSig, String insikaDataSeqNoTansaction) {
    StringBuilder xmlBuffer = new StringBuilder();
    String methodName = "signatureHandler(): ";
    try {
      if (debugEnabled) {
        logger.debug("******************** " + methodName + " ********************");
      }
      if (connectCard() == false) {
        return null;
      }
      
      // LISTEN WERDEN VORBEREITET, DAMIT EIN HASH-CODE UEBER ALLE POSITIONEN SOWIE EIN CONTAINER VAT ERSTELLT WERDEN KANN
      // LISTE FUER DIE HASH-CODE ERZEUGUNG 
      List<byte[]> lstBpForHash = new ArrayList<>();
      // The index counters always equal the list sizes, so each add(index++, x) simply appends.
      int indexLstBpForHash = 0;     
      
      // LISTE FUER DAS TIM CONTAINER VAT
      List<byte[]> lstTimContainerVat = new ArrayList<>();
      int indexTimContainerVat = 0;
      // Per-rate VAT totals for the plain XML form. A rate with no VAT dataset keeps "" and its
      // containerVat element is left out.
      String sVatBrutto19 = "";
      String sVatBalance19 = "";
      String sVatBrutto7 = "";
      String sVatBalance7 = "";
      String sVatBrutto0 = "";
      String sVatBalance0 = "";
      
      // LISTE FÜR DEN AUFBAU DES ITEMSLIST TEIL IN DER XML DATEI
      List<String> itemList = new ArrayList<>();
      int indexItemList = 0;
      // Reused for every item; setLength(0) clears it before each new item string is copied into
      // itemList.
      StringBuffer item = new StringBuffer();
      
      // VARIABLEN FÜR DIE REQUEST NACHRICHT
      String sPrintDate = "";
      String sPrintTime = "";
      // Defaults to the current time, which stays in use when no dataset carries the
      // insika.header.table marker; waiter then stays "".
      Calendar printTime = Calendar.getInstance();
      SimpleDateFormat sdfPrintTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
      String waiter = "";

      // ERSTELLEN DER DATA BEREICHE FUER DEN HASH-CODE UND DEN TIMCONTAINER (VAT)
      for (DataSet ds : dsInsika) {
        // Each DataSet is classified by a marker value it contains. A set matching none of the
        // three markers is ignored.
        if (ds.containsValue("insika.bill.article")) {
          // DIE BUCHUNGSPOSITION WIRD FUER DIE ITEMLIST UND FUER DEN HASHWERT VORBEREITET
          String sQuantity = ds.get("article.count");
          String sUnit = null;
          String sName = ds.get("article.name");
          Boolean bDiscountSurcharge = false;
          Boolean bVoucher = false;
          // vat.factor comes as a decimal string, so "19.00" becomes "1900" and "7.00" becomes
          // "700". These cent-style strings select the price tag here and in makeBookingPosition.
          String sVatRate = setEuro2Cent(ds.get("vat.factor"));
          String sPrice = ds.get("article.balance");
          // A balance of a single space marks a row without a price; such rows go into neither the
          // hash nor the item list.
          if (!" ".equals(sPrice)) {
            sPrice = setEuro2Cent(sPrice);
            // Positions are hashed in dataset order, and the same order goes into itemListEncoded,
            // so reordering the datasets changes the hash and the signature.
            lstBpForHash.add(indexLstBpForHash++, makeBookingPosition(sQuantity, sUnit, sName, bDiscountSurcharge, bVoucher, sVatRate, sPrice));
            if (!xmlVarianteBase64) {
              item.setLength(0);
              item.append("<item>\n");
              item.append("<qnt>");
              item.append(sQuantity);
              item.append("</qnt>\n");
              item.append("<name>");
              item.append(sName);
              item.append("</name>\n");
              // Same rate choice as makeBookingPosition for 1900 and 700. Any other rate lands in
              // price4 here.
              if (sVatRate.equals("1900")) {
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
        } else if (ds.containsValue("insika.bill.sum.vat")) {
          // DIE TIM CONTAINER VAT WERDEN VORBEREITET
          String sVatFactor = setEuro2Cent(ds.get("vat.factor"));
          String sVatBrutto = setEuro2Cent(ds.get("vat.brutto"));
          String sVatBalance = setEuro2Cent(ds.get("vat.balance"));
          if (sVatFactor.equals("1900")) {
            sVatBrutto19 = sVatBrutto; 
            sVatBalance19 = sVatBalance;
          } else if (sVatFactor.equals("700")) {
            sVatBrutto7 = sVatBrutto;
            sVatBalance7 = sVatBalance;
          } else if (sVatFactor.equals("0")) {
            sVatBrutto0 = sVatBrutto;
            sVatBalance0 = sVatBalance;
          } 
          // Containers keep dataset order and are later joined into one block that follows the
          // transaction header data.
          lstTimContainerVat.add(indexTimContainerVat++, makeTimContainerVat(sVatFactor, sVatBrutto, sVatBalance));
        } else if (ds.containsValue("insika.header.table")) {
          // DAS DATUM UND DIE ZEIT WERDEN UEBERNOMMEN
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
          waiter = ds.get("waiter.name");
        }
      }
      
      // DEN REQUEST TEIL IN XML AUFBAUEN
      if (xmlVarianteBase64 == true) {
        // The Base64 form writes into xmlBuffer in steps: transactionEncoded and itemListEncoded
        // here, transactionRequest inside executeCommandTransaction, and transactionResponse
        // afterwards. The call order below therefore fixes the element order.
        xmlBuffer.append("<transactionEncoded>");
        xmlBuffer.append("<itemListEncoded>");
        // These concatenated booking positions are exactly the bytes hashed below, which lets
        // createInsikaPrint recompute the hash from this element.
        xmlBuffer.append(Base64.encodeBytes(concatenateByteArrays(lstBpForHash)));
        xmlBuffer.append("</itemListEncoded>");
      }

      // With no priced positions the list is empty and executeCommandHash returns null;
      // executeCommandTransaction then returns null.
      byte[] hashValue = executeCommandHash(lstBpForHash, hashCodeWithSmartCard);

      // TIM CONTAINER VAT NACH EINEM HASHWERT
      byte[] timContainer = concatenateByteArrays(lstTimContainerVat);

      // Fixed flags: the euro currency entry is always sent, and the exclusive-tax and training
      // entries never are.
      Boolean waehrung = true;
      Boolean exclusivTax = false;
      Boolean trainingModus = false;
      
      Boolean execute = true;
      // A stored signature turns this call into a replay: executeCommandTransaction then only
      // builds the request data and sends nothing to the card.
      if (insikaDataSig != null) {
        execute = false;
      }
      
      byte[] data = executeCommandTransaction(printTime,waiter, hashValue, waehrung, exclusivTax, trainingModus, timContainer, xmlBuffer, execute);

      // Plain form: the transaction element is written after the request was built. The date is
      // yyyyMMdd, the time HHmm, the currency code 0978 is fixed, and only rates 1900, 700 and 0
      // get a containerVat element.
      if (!xmlVarianteBase64) {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm");
        xmlBuffer.append("<transaction>\n");
        xmlBuffer.append("<date>" + sdfDate.format(printTime.getTime()) + "</date>\n");
        xmlBuffer.append("<time>" + sdfTime.format(printTime.getTime()) + "</time>\n");
        xmlBuffer.append("<operatorId>" + waiter + "</operatorId>\n");
        xmlBuffer.append("<itemList>\n");
        for (int i = 0 ; i < indexItemList ; i++) {
          xmlBuffer.append(itemList.get(i));
        }
        xmlBuffer.append("</itemList>\n");
        xmlBuffer.append("<hashTransactionItems>" + bytesToHexString(hashValue) + "</hashTransactionItems>\n");
        xmlBuffer.append("<currency>0978</currency>\n");
        if (!"".equals(sVatBrutto19)) {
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
      
      // Replay output: the stored signature takes the place of a card answer. In the plain form
      // tpId and tpIdNo come from the fields filled during connectCard, not from the stored XML.
      if (execute == false) {
        if (xmlVarianteBase64 == true) {
          xmlBuffer.append("<transactionResponse>");
          xmlBuffer.append(Base64.encodeBytes(insikaDataSig));
          xmlBuffer.append("</transactionResponse>");
          xmlBuffer.append("</transactionEncoded>");
        } else {
          // tpId and tpIdNo are the values executeCommandGetDataTimStatusExtended read from the
          // card during connectCard.
          xmlBuffer.append("<tpId>" + tpId + "</tpId>\n");
          xmlBuffer.append("<tpIdNo>" + tpIdNo + "</tpIdNo>\n");
          xmlBuffer.append("<seqNoTransaction>" + insikaDataSeqNoTansaction + "</seqNoTransaction>\n");
          xmlBuffer.append("<sig>" + bytesToHexString(insikaDataSig) + "</sig>\n");
          xmlBuffer.append("</transaction>\n");
        }
        
        return xmlBuffer.toString();
      } 
      
      // Live answer: the raw TLV answer goes into the XML before it is checked, so this XML is
      // dropped and null is returned when setTranscationResult rejects the answer.
      if (xmlVarianteBase64 == true) {
        xmlBuffer.append("<transactionResponse>");
        xmlBuffer.append(Base64.encodeBytes(data));
        xmlBuffer.append("</transactionResponse>");
        xmlBuffer.append("</transactionEncoded>");
      }

      // Parses the tax payer id, its number, the sequence number and the signature. The result is
      // null when the TLV order differs from TAGS_TRANSACTION.
      TransactionResult tr = setTranscationResult(data);
  
      if (tr != null) {
        if (!xmlVarianteBase64) {
          xmlBuffer.append("<tpId>" + tr.getTransactionTpId() + "</tpId>\n");
          xmlBuffer.append("<tpIdNo>" + tr.getTransactionTpIdNo() + "</tpIdNo>\n");
          xmlBuffer.append("<seqNoTransaction>" + tr.getTransactionSeqNo() + "</seqNoTransaction>\n");
          xmlBuffer.append("<sig>" + bytesToHexString(tr.getTransactionSignature()) + "</sig>\n");
          xmlBuffer.append("</transaction>\n");
        }
        
        // Only in debug mode is a copy saved to a file named after the transaction sequence
        // number.
        if (debugEnabled) {
          writeXml("transaction", tr.getTransactionSeqNo(), xmlBuffer.toString());
          logger.debug(methodName + "return = OK");
        }  
  
        return xmlBuffer.toString() ;  
      } else {
        if (debugEnabled) {
          logger.debug(methodName + "return = ERROR");
        }  
      }
       
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Reached on every failure, including exceptions caught above.
    return null;
  }

  
  /**
   * Drops the decimal point to turn a euro string into cents. "12.50" gives "1250", and "0.70"
   * gives "70" because a bare leading "0" is removed. The digits after the point are used as
   * given, so the input must carry exactly two decimals. Text without a point, such as "0", is
   * returned unchanged.
   */
  private String setEuro2Cent(String sEuro) {
    String sCent = sEuro;
    int iPoint = sEuro.indexOf('.');
    if (iPoint != -1) {
      String sPart1 = sEuro.substring(0, iPoint);
      if ("0".equals(sPart1)) {
        sPart1 = "";
      }
      sCent = sPart1 + sEuro.substring(iPoint + 1);
    }
    return sCent;
  }

  /**
   * Opens the card once and reports whether it is usable. It selects the card application, checks
   * that GET DATA TIM Status returns TIM_LIFECYCLE_ACTIVATED, reads the extended status into
   * timVersion, tpId and tpIdNo, and reads and caches the certificate. The && chain stops at the
   * first failure, connected stays false, and the next call tries again from the start. Finding no
   * reader or no card is logged and returns false.
   */
  private boolean connectCard() {
    String methodName = "connectCard(): ";
    try {
      if (connected == true) {
        return connected;
      }
      if (debugEnabled) {
        logger.debug(methodName );
      }
      TerminalFactory factory = TerminalFactory.getDefault();
      List<CardTerminal> terminals = factory.terminals().list();
      if (terminals.isEmpty()) {
        logger.error(methodName + "No Reader present");
      } else {
        if (debugEnabled) {
          logger.debug(methodName + "List of terminals: " + terminals);
        }
        // Only the first reader is used; with several readers attached, the card must sit in that
        // one.
        terminal = terminals.get(0);
        if (terminal.isCardPresent() == false) {
          logger.error(methodName + "No Card present");
        } else {
          // "*" lets javax.smartcardio pick any protocol the card offers.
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
      
          // Every later command goes through this basic channel via sendCommand.
          cardChannel = card.getBasicChannel();

          // Lebenszyklus 3 = TIM ist aktiviert
          if (executeCommandSelectFileTimApplication() && executeCommandGetDataTimStatus() == TIM_LIFECYCLE_ACTIVATED
              && executeCommandGetDataTimStatusExtended() && execeuteCommandReadCertificate() != null) {
            connected = true;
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
   * Sends one APDU on the shared channel and returns the full answer, including the two trailing
   * status bytes. A CardException is printed and null is returned. Callers check the status with
   * isStatusOk and strip the last two bytes themselves.
   */
  private byte[] sendCommand(byte[] command) {
    String methodName = "sendCommand(): ";
    if (debugEnabled) {
      logger.debug(methodName );
    }
    byte[] response = null;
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
   * Releases the card without resetting it (disconnect(false)) and clears connected, so the next
   * connectCard reconnects; the card field keeps the old reference. Returns false only if
   * disconnect throws.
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
   * Selects the card application with the fixed SELECT command; true only for status 9000.
   * connectCard runs it first in its chain.
   */
  @Override
  public boolean executeCommandSelectFileTimApplication() {
    String methodName = "executeCommandSelectFileTimApplication(): ";
    byte[] response = null;
    boolean rv = false;
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
      logger.debug(methodName + "Command = COMMAND_SELECT_FILE_SELECT_TIM_APPLICATION = " + bytesToHexString(COMMAND_SELECT_FILE_SELECT_TIM_APPLICATION));
      traceCommand(COMMAND_SELECT_FILE_SELECT_TIM_APPLICATION, false);
    }
    response = sendCommand(COMMAND_SELECT_FILE_SELECT_TIM_APPLICATION);
    rv = isStatusOk(response);
    return rv;
  }

  /**
   * Reads the lifecycle byte. The answer must start with TAG_TIM_LIFECYCLE followed by
   * LEN_TIM_LIFECYCLE, and its third byte is returned as a signed value. Any other layout, or a
   * status other than 9000, gives -1.
   */
  @Override
  public int executeCommandGetDataTimStatus() {
    String methodName = "executeCommandGetDataTimStatus(): ";
    byte[] response = null;
    int rv = -1;
    if (debugEnabled) {
      logger.debug(methodName);
      logger.debug(methodName + "Command = COMMAND_GET_DATA_TIM_STATUS = " + bytesToHexString(COMMAND_GET_DATA_TIM_STATUS));
      traceCommand(COMMAND_GET_DATA_TIM_STATUS, false);
    }
    response = sendCommand(COMMAND_GET_DATA_TIM_STATUS);
    if (isStatusOk(response)) {
      if (response[0] == TAG_TIM_LIFECYCLE) { // -64 = 0xC0 --> TIM_LIFECYCLE
        if (response[1] == LEN_TIM_LIFECYCLE) {
          rv = response[2];
        }
      }
      if (debugEnabled) {
        logger.debug(methodName + "Return = " + bytesToHexString(response[2]));
      }
    }
    return rv;
  }

  /**
   * Reads the extended status TLVs and keeps three of them in shared fields: the version text, the
   * tax payer id and its number. The XML header and the plain replay output use these fields
   * later. The result is always true, whatever the card answers.
   */
  @Override
  public boolean executeCommandGetDataTimStatusExtended() {
    String methodName = "executeCommandGetDataTimStatusExtended(): ";
    byte[] response = null;
    byte[] data = null;
    boolean rv = true;
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
      logger.debug(methodName + "Command = COMMAND_GET_DATA_TIM_STATUS_EXTENDED = " + bytesToHexString(COMMAND_GET_DATA_TIM_STATUS_EXTENDED));
      traceCommand(COMMAND_GET_DATA_TIM_STATUS_EXTENDED, false);
    }
    response = sendCommand(COMMAND_GET_DATA_TIM_STATUS_EXTENDED);
    if (isStatusOk(response)) {
      int poi = 0;
      // Walks tag, length and value triples until the position lands exactly on response.length.
      // The status bytes 90 00 are still in the array, so they are read as one last tag 0x90 with
      // length 0; it matches none of the tags and ends the loop.
      while (true) {
        byte tag = response[poi++];
        byte len = response[poi++];
        byte[] val = new byte[len];
        for (int i = 0; i < len; i++) {
          val[i] = response[i + poi];
        }
        if (tag == TAG_TIMVERSION) { // 0xC2 = -62
          try {
            timVersion = new String(val, "US-ASCII");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        } else if (tag == TAG_TPID) { // 0xC4 = -60
          try {
            tpId = new String(val, "US-ASCII");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        } else if (tag == TAG_TPIDNO) { // 0xC5 = -59
          tpIdNo = convertByte2Int(val);
        }
        poi = poi + len;
        if (poi == response.length) {
          break;
        }

      }
    }
    if (debugEnabled) {
      // Debug trace of the TLV part only, without the two status bytes.
      data = new byte[response.length - 2];
      for (int i = 0; i < response.length - 2; i++) {
        data[i] = response[i];
      }
      traceTLV(data, "");
    }
    return rv;
  }
  
  /**
   * Reads the booked months and only traces them. Nothing is stored and the result is always true.
   */
  private boolean execeuteCommandGetDataTimBookedMonth() {
    String methodName = "execeuteCommandGetDataTimBookedMonth(): ";
    byte[] response = null;
    byte[] data = null;
    boolean rv = true;
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
      logger.debug(methodName + "Command = COMMAND_GET_DATA_TIM_BOOKED_MONTH = " + bytesToHexString(COMMAND_GET_DATA_TIM_BOOKED_MONTH));
      traceCommand(COMMAND_GET_DATA_TIM_BOOKED_MONTH, false);
    }
    response = sendCommand(COMMAND_GET_DATA_TIM_BOOKED_MONTH);
    if (isStatusOk(response)) {
      if (debugEnabled) {
        data = new byte[response.length - 2];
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
   * Returns the card certificate, reading it from the card only the first time. After selecting
   * the certificate file it reads blocks of up to 128 bytes. The first block carries the total
   * length, and each block is copied at its position into byteCertificate. base64Certificate is
   * filled for the XML header. A failed block read returns null.
   */
  @Override
  public byte[] execeuteCommandReadCertificate() {
    String methodName = "execeuteCommandReadCertificate(): ";
    byte[] response = null;
    byte[] cmd = null;
    boolean first = true;
    int cnt = 0;
    int lenCertificate = 0;
    int offset = 0;
    
    Integer count = 1;
    
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
      logger.debug(methodName + (count++).toString() + ". COMMAND_SELECT_FILE_SELECT_FILE = "  + bytesToHexString(COMMAND_SELECT_FILE_SELECT_FILE));
    }

    if (byteCertificate != null) {
      return byteCertificate;
    }
    if (debugEnabled) {
      traceCommand(COMMAND_SELECT_FILE_SELECT_FILE, false);
    }


    response = sendCommand(COMMAND_SELECT_FILE_SELECT_FILE);
    if (isStatusOk(response)) {
      // cmd refers to the COMMAND_READ_CERTIFICATE array itself, so the LC, P1 and P2 writes below
      // change that shared array.
      cmd = COMMAND_READ_CERTIFICATE;
      // Das Zertifikat wird in Bloecken zu 128 Bytes gelesen
      while (true) {
        if (debugEnabled) {
          logger.debug(methodName + (count++).toString() + ". command = COMMAND_READ_CERTIFICATE = " + bytesToHexString(cmd));
          traceCommand(cmd, false);
        }
        
        response = sendCommand(cmd);
        if (isStatusOk(response) == true) {
          if (first == true) {
            first = false;
            // The total size is the two bytes at positions 2 and 3, read as a big-endian number,
            // plus the 4 bytes up to and including that length field. For 0x03 0x20 that is 800 +
            // 4 = 804 bytes.
            lenCertificate = ((response[2] & 0xFF) * 256) + (response[3] & 0xFF) + 4;
            byteCertificate = new byte[lenCertificate];
          }
          for (int i = 0; i < response.length - 2; i++) {
            byteCertificate[cnt + i] = response[i];
          }
          if (debugEnabled) {
            logger.debug(methodName + "byteCertificate = " + bytesToHexString(byteCertificate));
          }
          // cnt is the write position and lenCertificate the number of bytes still missing.
          cnt = cnt + response.length - 2;
          lenCertificate = lenCertificate - (response.length - 2);
          // The next offset assumes each full block brought 128 bytes. With 804 bytes, six full
          // reads cover 768. The seventh asks for the remaining 36 through the LC byte, and P1/P2
          // carry offset 768 as 0x03 0x00.
          offset = offset + 128;
          if (lenCertificate < 1) {
            break;
          }
          if (lenCertificate < 128) {
            cmd[COMMAND_INDEX_LC] = (byte) lenCertificate;
          }
          cmd[COMMAND_INDEX_P1] = (byte) (offset / 256);
          cmd[COMMAND_INDEX_P2] = (byte) (offset);
        } else {
          return null;
        }
      }
    }
    // Kept for getInsikaExportXmlHeader, which writes it into the certificate element.
    base64Certificate = Base64.encodeBytes(byteCertificate);
    return byteCertificate;
  }

  /**
   * Baut das Kommando TRANSACTION auf und sendet es an das TIM.
   * Ist pExecute false, wird nichts gesendet, sondern nur die Nutzdaten zurückgegeben.
   * 
   * @param pCalendar        Datum und Zeit der Buchung 
   * @param pWaiterId        Bediener 
   * @param pHashValue       Hashwert der Buchungspositionen 
   * @param pCurrencyEuro    Währung EURO setzen, dann true, sonst false
   * @param pExclusivTax     Steuer exclusiv, dann true, sonst false 
   * @param pTrainingsModus  Trainingsmodus, dann true, sonst false
   * @param container        TIM Container 
   * @param xmlBuffer        nimmt bei der Base64-Variante den Teil transactionRequest auf
   * @param pExecute         Kommando senden, dann true, sonst false
   * @return                 Antwortdaten ohne Statusbytes bzw. die Nutzdaten, bei einem Fehler null 
   */
  // transaction message    
  private byte[] executeCommandTransaction( Calendar pCalendar,
                                            String pWaiterId,
                                            byte[] pHashValue,
                                            Boolean pCurrencyEuro,
                                            Boolean pExclusivTax,  
                                            Boolean pTrainingsModus,
                                            byte[] container,
                                            StringBuilder xmlBuffer, 
                                            Boolean pExecute
                                            ) { 
    String methodName = "executeCommandTransaction(): ";
    byte[] response = null;
    byte[] cmd = null;
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
      logger.debug(methodName + "COMMAND_TRANSACTION = " + bytesToHexString(COMMAND_TRANSACTION));
    }
    
    // The hash must exist and have HASHCODE_LENGTH bytes; otherwise null is returned before
    // anything is built.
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
    
    // The command header goes first only when the command is really sent; the TLV data that
    // follows is the same in both modes.
    if (pExecute) {
      lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION);
      if (debugEnabled) {
        logger.debug(methodName + "Cmd = " + COMMAND_TRANSACTION.length + " Bytes = " + bytesToHexString(COMMAND_TRANSACTION));
      }
    }

    // Adds the date, time, operator, hash and flag TLVs behind the entries already in the same
    // list.
    lstByteArray = partTranscactionAndVerify(pCalendar, pWaiterId, pHashValue, pCurrencyEuro, pExclusivTax, pTrainingsModus, lstByteArray);

    lstByteArrayIndex = lstByteArray.size();
    // The VAT containers close the data part.
    lstByteArray.add(lstByteArrayIndex++, container);
    if (debugEnabled) {
      logger.debug(methodName + "Container = " + container.length + " Bytes = " + bytesToHexString(container));
    }

    // Aufbau fuer das XML Feld <transactionRequest> </transactionRequest>
    List<byte[]> lstTmpByteArray = new ArrayList<byte[]>();
    // The request stored in the XML leaves out the header at index 0, so it holds only the TLV
    // data.
    int index = 0;
    if (pExecute) {
      index = 1;
    }

    for (int i = index; i < lstByteArray.size(); i++) {
      lstTmpByteArray.add(lstByteArray.get(i));
    }

    if (xmlVarianteBase64 == true) { 
      xmlBuffer.append("<transactionRequest>");
      xmlBuffer.append(Base64.encodeBytes(concatenateByteArrays(lstTmpByteArray)));
      xmlBuffer.append("</transactionRequest>");
    }
    
    // Without sending, the caller gets the TLV data itself; in that case signatureHandler does not
    // use it.
    if (pExecute == false) {
      return concatenateByteArrays(lstTmpByteArray);
    }

    // Le 0x00 asks for the full answer. LC then counts everything after the bytes before
    // COMMAND_INDEX_DATA, except this final Le byte; with 60 data bytes LC becomes 60.
    byte[] le = new byte[1];
    le[0] = 0x00;
    lstByteArray.add(lstByteArrayIndex++, le);
    cmd = concatenateByteArrays(lstByteArray);
    cmd[COMMAND_INDEX_LC] = (byte) (cmd.length - (COMMAND_INDEX_DATA + 1));

    if (debugEnabled) {
      traceCommand(cmd, true);
    }

    response = sendCommand(cmd);

    // On 9000 the status bytes are stripped and the TLV answer is returned; any other status gives
    // null.
    if (isStatusOk(response)) {
      byte[] data = new byte[response.length - 2];
      for (int i = 0; i < response.length - 2; i++) {
        data[i] = response[i];
      }
      if (debugEnabled) {
        traceTLV(data, "");
      }
      return data;
    } else {
      return null;
    }
  }

  /**
   * Reads the first four TLVs of a TRANSACTION answer in fixed order. Each tag is checked against
   * the first two hex digits of TAGS_TRANSACTION[i], and any mismatch returns null. The values
   * become the ASCII tax payer id, the integer id number, the integer sequence number and the raw
   * signature bytes. Bytes after the fourth TLV are ignored.
   */
  private TransactionResult setTranscationResult(byte[] response) {
    String methodName = "setTranscationResult(): ";
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
    }
    TransactionResult tr = new TransactionResult();
    int iPoi = 0;
    for (int i = 0; i < 4; i++) {
      if (debugEnabled) {
        logger.debug(methodName + "Check tag = " + TAGS_TRANSACTION[i]);
      }
      byte tag = response[iPoi++];
      if (bytesToHexString(tag).equals(TAGS_TRANSACTION[i].substring(0, 2)) == false) {
        logger.error(methodName + "Return value = " + bytesToHexString(tag) + "!= " + TAGS_TRANSACTION[i].substring(0, 2));
        return null;
      }
      // The length is a single byte and gives the number of value bytes that follow.
      int len = response[iPoi++];
      byte[] val = new byte[len];
      if (debugEnabled) {
        logger.debug(methodName + "      len = " + len);
      }
      for (int j = 0; j < len; j++) {
        val[j] = response[j + iPoi];
      }
      if (debugEnabled) {
        logger.debug(methodName + "      val = " + bytesToHexString(val));
      }
      iPoi = iPoi + len;
      switch (i) {
      case 0:
        String value = "";
        try {
          value = new String(val, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        tr.setTransactionTpId(value);
        if (debugEnabled) {
          logger.debug(methodName + "          = " + tr.getTransactionTpId());
        }
        break;
      case 1:
        tr.setTransactionTpIdNo(convertByte2Int(val));
        if (debugEnabled) {
          logger.debug(methodName + "          = " + tr.getTransactionTpIdNo());
        }
        break;
      case 2:
        tr.setTransactionSeqNo(convertByte2Int(val));
        if (debugEnabled) {
          logger.debug(methodName + "          = " + tr.getTransactionSeqNo());
        }
        break;
      case 3:
        tr.setTransactionSignature(val);
        if (debugEnabled) {
          logger.debug(methodName + "          = " + bytesToHexString(tr.getTransactionSignature()));
        }
        break;
      default:
        break;
      } 
    }
    return tr;
  }
  
  /**
   * Appends the data shared by TRANSACTION and VERIFY SIGNATURE to lstByteArray and returns that
   * same list. The order is fixed: date, time, operator id and hash, then the optional currency,
   * exclusive-tax and training entries. Both callers append more TLVs after it, so this order
   * decides the byte layout the card receives.
   */
  private List<byte[]> partTranscactionAndVerify(
      Calendar pCalendar, 
      String pWaiterId, 
      byte[] pHashValue,
      Boolean pCurrencyEuro,
      Boolean pExclusivTax, 
      Boolean pTrainingsModus,
      List<byte[]> lstByteArray) {
    
    String methodName = "partTranscactionAndVerify";
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
    }
    
    // Starts after whatever the caller put in first: the command header, or nothing.
    int lstByteArrayIndex = lstByteArray.size();
    
    // DATUM
    //    0xCD
    //    3 Bytes or 4 Bytes 
    // Format: BCD UNSIGNED
    // Datum ohne Trennzeichen 20081231 für den 31. Dezember 2008
    Long lDate = (long) (pCalendar.get(Calendar.YEAR) * 10000 
                       + (pCalendar.get(Calendar.MONTH) + 1) * 100 
                       + pCalendar.get(Calendar.DATE));
    // An eight-digit yyyyMMdd number packs into four unsigned BCD bytes.
    String sDate = lDate.toString();
    byte[] bDate = convert2BCD(sDate, BCD_UNSIGNED);
    lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_DATE);
    lstByteArray.add(lstByteArrayIndex++, bDate);
    if (debugEnabled) {
      logger.debug(methodName + "Date = " + bDate.length + " Bytes = " + bytesToHexString(bDate));
    }
    
    // UHRZEIT
    //    0xCE
    //    2 Bytes 
    //    Format: BCD UNSIGNED
    //    Uhrzeit 23:59 = 2359
    Long lTime = (long) (pCalendar.get(Calendar.HOUR_OF_DAY) * 100 + pCalendar.get(Calendar.MINUTE));
    String sTime = lTime.toString();
    byte[] bTmp = convert2BCD(sTime, BCD_UNSIGNED);
    // The time field is always two bytes. 09:05 gives 905, packed as 09 05; 00:05 gives 5, packed
    // as the single byte 05 and padded here to 00 05.
    byte[] bTime = new byte[2];
    if (bTmp.length == 0) {
      bTime[0] = 0x00;
      bTime[1] = 0x00;
    } else if (bTmp.length == 1) {
      bTime[0] = 0x00;
      bTime[1] = bTmp[0];
    }else {
      bTime[0] = bTmp[0];
      bTime[1] = bTmp[1];
    }
    lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_TIME);
    lstByteArray.add(lstByteArrayIndex++, bTime);
    if (debugEnabled) {
      logger.debug(methodName + "Time = " + bTime.length + " Bytes = " + bytesToHexString(bTime));
    }
    
    // BEDIENER ID
    //    0xC6
    //    1 bis 16 Bytes
    //    Format: ASCII
    byte[] bWaiter = new byte[2];
    // The operator id is reduced to lowercase letters, digits and '#' and cut to
    // COMMAND_TRANSACTION_WAITER_ID_MAX_LENGTH, so its character count equals the byte count
    // written as its length.
    String sWaiter = convertAsciiToAscii(pWaiterId, COMMAND_TRANSACTION_WAITER_ID_MAX_LENGTH);
    bWaiter[TLV_TAG_INDEX] = -58;               // -58 = 0xC6 --> TIM_OPERATOR
    bWaiter[TLV_LEN_INDEX] = (byte) sWaiter.length();
    lstByteArray.add(lstByteArrayIndex++, bWaiter);
    lstByteArray.add(lstByteArrayIndex++, sWaiter.getBytes());
    if (debugEnabled) {
      logger.debug(methodName + "Waiter = " + sWaiter + " = " + sWaiter.getBytes().length + " Bytes = " + bytesToHexString(sWaiter.getBytes()));
    }

    // HASHWERT
    //    0xC7
    //    20 Bytes
    // Format: Binär
    byte[] bHashValue = new byte[2];
    // Tag and length are copied from COMMAND_TRANSACTION_HASHVALUE; the hash itself follows as the
    // value.
    bHashValue[TLV_TAG_INDEX] = COMMAND_TRANSACTION_HASHVALUE[TLV_TAG_INDEX];
    bHashValue[TLV_LEN_INDEX] = COMMAND_TRANSACTION_HASHVALUE[TLV_LEN_INDEX];
    lstByteArray.add(lstByteArrayIndex++, bHashValue);
    lstByteArray.add(lstByteArrayIndex++, pHashValue);
    if (debugEnabled) {
      logger.debug(methodName + "HashValue = " + pHashValue.length + " Bytes = " + bytesToHexString(pHashValue));
    }
    
    // WAEHRUNG
    //    0xC8
    if (pCurrencyEuro == true) {
      // Each flag is appended as a prepared byte array. A false flag leaves the entry out entirely
      // instead of sending a zero value.
      lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_CURRENCY);
      if (debugEnabled) {
        logger.debug(methodName + "Currency = " + COMMAND_TRANSACTION_CURRENCY.length + " Bytes = " + bytesToHexString(COMMAND_TRANSACTION_CURRENCY));
      }
    } else {
      if (debugEnabled) {
        logger.debug(methodName + "No Currency set");
      }
    }
    
    // TAG EXKLUSIV TAX
    //C9 Merker exkl. Steuer: 0: -
    if (pExclusivTax == true) {
      lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_EXCLUSIV_TAX);
      if (debugEnabled) {
        logger.debug(methodName + "Exclusiv tax = " + COMMAND_TRANSACTION_EXCLUSIV_TAX.length + " Bytes = " + bytesToHexString(COMMAND_TRANSACTION_EXCLUSIV_TAX));
      }
    } else {
      if (debugEnabled) {
        logger.debug(methodName + "No exclusiv tax set");
      }
    }
    
    // TAG TRAINING
    //CA Merker Training: 0: -
    if (pTrainingsModus == true) {
      lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_TRAININGS_MODUS);
      if (debugEnabled) {
        logger.debug(methodName + "Training = " + COMMAND_TRANSACTION_TRAININGS_MODUS.length + " Bytes = " + bytesToHexString(COMMAND_TRANSACTION_TRAININGS_MODUS));
      }
    } else {
      if (debugEnabled) {
        logger.debug(methodName + "No training set");
      }
    }
    
    return lstByteArray;
  }

  /**
   * Builds one TLV container: "V" for VAT, "T" for third party, any other letter for delivery
   * note. A VAT container gets its tag from the rate (1900, 700 or 0; any other rate returns
   * null), then turnover, VAT and rate TLVs, and its length byte is set at the end. Amounts are
   * cent strings as made by setEuro2Cent. Example: rate "1900", turnover "1190" and VAT "190" give
   * E1 0D, D8 03 01 19 0C, DA 02 19 0C, DB 02 19 00, 15 bytes in all.
   */
  private byte[] makeTimContainer(String pContainerTyp, String pTurnoverVatRate, String pTurnover, String pTurnoverVat) {
    String methodName = "makeTimContainer(): ";
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
      logger.debug(methodName + "Containertyp = " + pContainerTyp);
    }

    Boolean containerVat = false;
    Boolean containerThirdParty = false;
    Boolean containerDeliveryNote = false;

    if (pContainerTyp.equals("V")) { // Container VAT
      containerVat = true;
    } else if (pContainerTyp.equals("T")) { // Container Thirdparty
      containerThirdParty = true;
    } else { // Container Deliverynote
      containerDeliveryNote = true;
    }

    List<byte[]> lstByteArray = new ArrayList<byte[]>();
    int lstByteArrayIndex = 0;

    // CONTAINER TYP - TAG
    byte[] bTimContainer = new byte[2];
    if (containerVat) {
      if (pTurnoverVatRate.equals("1900")) { // 19,0%
        bTimContainer[TLV_TAG_INDEX] = -31;  // -31 = 0xE1 --> TIM_CONTAINER_VAT_1
      } else if (pTurnoverVatRate.equals("700")) { // 7,0%
        bTimContainer[TLV_TAG_INDEX] = -30;  // -30 = 0xE2 --> TIM_CONTAINER_VAT_2
      } else if (pTurnoverVatRate.equals("0")) { // 0,0%
        bTimContainer[TLV_TAG_INDEX] = -28;  // -28 = 0xE4 --> TIM_CONTAINER_VAT_4
      } else {
        logger.error(methodName + "Tax rate '" + pTurnoverVatRate.toString() + "' is invalid");
        logger.error(methodName + "Return value = NULL");
        return null;
      }
    } else {
      // For third-party and delivery-note containers, a non-zero turnover returns an empty array.
      // Only a zero turnover goes on, and since both the turnover and the VAT parts are then
      // skipped, the result is the bare tag with length 0.
      if (Double.valueOf(pTurnover).doubleValue() != 0d) {
        byte[] rv = new byte[0];
        return rv;
      }
      if (containerThirdParty) {
        bTimContainer[TLV_TAG_INDEX] = -25; // -25 = 0xE7 --> TIM_CONTAINER_THIRDPARTY
      } else { // containerDeliveryNote
        bTimContainer[TLV_TAG_INDEX] = -24; // -24 = 0xE8 --> TIM_CONTAINER_DELIVERYNOTE
      }
    }
    lstByteArray.add(lstByteArrayIndex++, bTimContainer);

    // TURNOVER
    Boolean isTurnoverNegative = false;
    // The amounts are parsed as doubles only to test for zero; a zero turnover is left out
    // entirely.
    if (Double.valueOf(pTurnover).doubleValue() != 0d) { // TURNOVER = 0 wird nicht uebergeben
      String sTurnover = pTurnover;

      // The sign is stripped before BCD packing, so a negative amount is encoded as its absolute
      // value with the plus nibble and marked by the TIM_TURNOVER_NEGATIVE tag instead.
      if (pTurnover.substring(0, 1).equals("-")) { // Negative Beträge
        isTurnoverNegative = true;
        sTurnover = pTurnover.substring(1);
      }

      byte[] bBcdTurnover = convertStringToBCD(sTurnover, BCD_SIGNED);
      byte[] bTagTurnover = new byte[2]; // TURNOVER - TAG

      if (containerVat) {
        // Umsatz positiv
        if (!isTurnoverNegative) {
          bTagTurnover[TLV_TAG_INDEX] = -40;   // -40 = 0xD8 --> TIM_TURNOVER
          // Umsatz negativ
        } else {
          bTagTurnover[TLV_TAG_INDEX] = -39;   // -39 = 0xD9 --> TIM_TURNOVER_NEGATIVE  
        }
      } else {
        bTagTurnover[TLV_TAG_INDEX] = -40;   // -40 = 0xD8 --> TIM_TURNOVER
      }
      bTagTurnover[TLV_LEN_INDEX] = (byte) bBcdTurnover.length;
      lstByteArray.add(lstByteArrayIndex++, bTagTurnover);
      lstByteArray.add(lstByteArrayIndex++, bBcdTurnover);
    }

    if (containerVat) {
      // TURNOVER_VAT - TAG
      if (Double.valueOf(pTurnoverVat).doubleValue() != 0d && isTurnoverNegative == false) { // TURNOVER_VAT = 0 wird nicht uebergeben !!!
        // Skipped for zero VAT and for a negative turnover, so a negative container carries only
        // the turnover and the rate.
        byte[] bBcdTurnoverVat = convertStringToBCD(pTurnoverVat, BCD_SIGNED);
        byte[] bTagTurnoverVat = new byte[2];
        bTagTurnoverVat[TLV_TAG_INDEX] = -38;   // -38 = 0xDA --> TIM_TURNOVER_VAT
        bTagTurnoverVat[TLV_LEN_INDEX] = (byte) bBcdTurnoverVat.length;
        lstByteArray.add(lstByteArrayIndex++, bTagTurnoverVat);
        lstByteArray.add(lstByteArrayIndex++, bBcdTurnoverVat);
      }

      // TURNOVER_VAT_RATE
      byte[] bBcdTurnoverVatRate = convertStringToBCD(pTurnoverVatRate, BCD_UNSIGNED);
      // The rate goes in as unsigned BCD: "1900" gives 19 00 and "700" gives 07 00.
      byte[] bTagTurnoverVatRate = new byte[2];
      bTagTurnoverVatRate[TLV_TAG_INDEX] = -37;   // -37 = 0xDB --> TIM_TURNOVER_VAT_RATE
      bTagTurnoverVatRate[TLV_LEN_INDEX] = (byte) bBcdTurnoverVatRate.length;
      lstByteArray.add(lstByteArrayIndex++, bTagTurnoverVatRate);
      lstByteArray.add(lstByteArrayIndex++, bBcdTurnoverVatRate);
    }

    byte[] rv = concatenateByteArrays(lstByteArray);

    // The container's length byte counts everything after its own two-byte tag and length.
    rv[TLV_LEN_INDEX] = (byte) (rv.length - 2);

    if (debugEnabled) {
      logger.debug(methodName + "Return container = " + bytesToHexString(rv));
    }
    return rv;
  }

  /**
   * Fixes the container type to VAT; see makeTimContainer for the layout and the null on an
   * unknown rate.
   */
  private byte[] makeTimContainerVat(String pTurnoverVatRate, String pTurnover, String pTurnoverVat) {
    String methodName = "makeTimContainerVat(): ";
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
    }
    return makeTimContainer("V", pTurnoverVatRate, pTurnover, pTurnoverVat);
  }

  /**
   * Third-party container with rate "0" and VAT "0.00"; makeTimContainer decides from the turnover
   * whether anything beyond an empty array comes back.
   */
  private byte[] makeTimContainerThirdParty(String pTurnover) {
    String methodName = "makeTimContainerThirdParty(): ";
    if (debugEnabled) {
      logger.debug(methodName);
    }
    return makeTimContainer("T", "0", pTurnover, "0.00");
  }

  /**
   * Delivery-note container, built like the third-party one but with a different tag.
   */
  private byte[] makeTimContainerDeliveryNote(String pTurnover) {
    String methodName = "makeTimContainerDeliveryNote(): ";
    if (debugEnabled) {
      logger.debug(methodName);
    }
    return makeTimContainer("D", "0", pTurnover, "0.00");
  }

  /**
   * Sends a signed daily report and returns its XML, or null when the card rejects it. Being
   * synchronized like exportSignature and createSignature, it does not interleave with them on the
   * shared channel.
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
   * Report over a month range. executeCommandReport returns XML only for a command whose P1 byte
   * is 0x01, so the result here depends on that byte of COMMAND_REPORT_SPAN.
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
   * Rejects a transport PIN that is null or not exactly six characters long.
   */
  @Override
  public String executeCommandReportTimActivate(Calendar pCalendar, String pTransportPin) {
    boolean rv = false;
    String methodName = "executeCommandReportTimActivate(): ";
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
    }
    if (pTransportPin == null || pTransportPin.length() != 6) {
      return null;
    }
    // executeCommandReport builds this command but returns null without sending it when P1 is 0x04
    // or 0x05.
    return executeCommandReport(pCalendar, COMMAND_REPORT_TIM_ACTIVATE, pTransportPin, null, null);
  }

  /**
   * Passes COMMAND_REPORT_TIM_DEACTIVATE through the same builder; the P1 check there decides
   * whether it is sent.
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
   * Unsigned report: executeCommandReport returns XML only for P1 0x01, so the outcome follows the
   * P1 byte of COMMAND_REPORT_UNSIGNED.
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
   * Common builder for all report commands: header, date, time, then either the transport PIN or,
   * when a month start is given, start and end months as yyyyMM in unsigned BCD, and finally Le
   * 0x00. Only a command whose P1 is 0x01 produces a result. P1 0x04 and 0x05 are never sent, and
   * any other P1 is sent but answered with null. The Base64 form wraps request and response in
   * reportEncoded; the plain form decodes the answer through analyseTLV.
   */
  private String executeCommandReport(Calendar pCalendar, byte[] pCommand, String pTransportPin, Calendar pMonthStart, Calendar pMonthEnd) {
    byte[] response = null;
    byte[] cmd = null;
    String methodName = "executeCommandReport(): ";

    try {
      if (debugEnabled) {
        logger.debug("******************** " + methodName + " ********************");
      }

      Boolean reportSigned = false;
      StringBuilder result = new StringBuilder();
      
      // P1 0x01 marks the signed report, the only one whose answer is turned into XML.
      if (pCommand[COMMAND_INDEX_P1] == 0x01) {
        reportSigned = true;
      }
      
      List<byte[]> lstByteArray = new ArrayList<byte[]>();
      int lstByteArrayIndex = 0;
      lstByteArray.add(lstByteArrayIndex++, pCommand);

      // DATUM
      // 0xCD
      // 3 Bytes or 4 Bytes
      // Format: BCD UNSIGNED
      // Datum ohne Trennzeichen 20081231 für den 31. Dezember 2008
      Long lDate = (long) (pCalendar.get(Calendar.YEAR) * 10000 + 
                          (pCalendar.get(Calendar.MONTH) + 1) * 100 + 
                           pCalendar.get(Calendar.DATE));
      String sDate = lDate.toString();
      byte[] bDate = convert2BCD(sDate, BCD_UNSIGNED);
      lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_DATE);
      lstByteArray.add(lstByteArrayIndex++, bDate);
      if (debugEnabled) {
        logger.debug(methodName + "Date = " + bDate.length + " Bytes = " + bytesToHexString(bDate));
      }

      // UHRZEIT
      // 0xCE
      // Format: BCD UNSIGNED
      // Uhrzeit 23:59 = 2359
      Long lTime = (long) (pCalendar.get(Calendar.HOUR_OF_DAY) * 100 + pCalendar.get(Calendar.MINUTE));
      String sTime = lTime.toString();
      byte[] bTime = convert2BCD(sTime, BCD_UNSIGNED);
      lstByteArray.add(lstByteArrayIndex++, COMMAND_TRANSACTION_TIME);
      lstByteArray.add(lstByteArrayIndex++, bTime);
      if (debugEnabled) {
        logger.debug(methodName + "Time = " + bTime.length + " Bytes = " + bytesToHexString(bTime));
      }

      // TRANSPORT PIN
      // 0xC3
      // 6 Bytes
      // Format: ASCII

      if (pTransportPin != null) {
        // A PIN takes precedence. The month range is used only when there is no PIN and
        // pMonthStart is set, and in that case pMonthEnd must be set too.
        lstByteArray.add(lstByteArrayIndex++, TAG_TIM_TRANSPORT_PIN);
        lstByteArray.add(lstByteArrayIndex++, pTransportPin.getBytes());
      } else { // MONTHSTART - MONTHEND
        Long lYearMonth;
        String sYearMonth;
        byte[] bYearMonth;

        if (pMonthStart != null) {
          // yyyyMM has six digits and packs into three BCD bytes.
          lYearMonth = (long) (pMonthStart.get(Calendar.YEAR) * 100 + (pMonthStart.get(Calendar.MONTH) + 1));
          sYearMonth = lYearMonth.toString();
          bYearMonth = convert2BCD(sYearMonth, BCD_UNSIGNED);
          lstByteArray.add(lstByteArrayIndex++, TAG_TIM_MONTH_START);
          lstByteArray.add(lstByteArrayIndex++, bYearMonth);
          if (debugEnabled) {
            logger.debug(methodName + "Month Start = " + bYearMonth.length + " Bytes = " + bytesToHexString(bYearMonth));
          }

          lYearMonth = (long) (pMonthEnd.get(Calendar.YEAR) * 100 + (pMonthEnd.get(Calendar.MONTH) + 1));
          sYearMonth = lYearMonth.toString();
          bYearMonth = convert2BCD(sYearMonth, BCD_UNSIGNED);
          lstByteArray.add(lstByteArrayIndex++, TAG_TIM_MONTH_END);
          lstByteArray.add(lstByteArrayIndex++, bYearMonth);
          if (debugEnabled) {
            logger.debug(methodName + "Month END = " + bYearMonth.length + " Bytes = " + bytesToHexString(bYearMonth));
          }
        }
      }
      
      if (reportSigned == true && xmlVarianteBase64 == true) {
          result.append("<reportEncoded>");
          result.append("<reportRequest>");
          List<byte[]> lstItemListByteArray = new ArrayList<byte[]>();
          // reportRequest holds every entry after the header, taken before Le is added, so it is
          // the TLV data only.
          for (int i = 1; i < lstByteArray.size(); i++) {
            lstItemListByteArray.add(lstByteArray.get(i));
          }
          result.append(Base64.encodeBytes(concatenateByteArrays(lstItemListByteArray)));
          result.append("</reportRequest>");
      }
      
      
      // Le 0x00 asks for the whole answer. LC is not recomputed here, unlike in the transaction
      // and verify builders.
      byte[] le = new byte[1];
      le[0] = 0x00;
      lstByteArray.add(lstByteArrayIndex++, le);

      cmd = concatenateByteArrays(lstByteArray);
      if (debugEnabled) {
        traceCommand(cmd, true);
      }

      // TIM Aktivieren (0x04) und Deaktivieren (0x05) werden nicht gesendet
      if (cmd[COMMAND_INDEX_P1] == 0x05 || cmd[COMMAND_INDEX_P1] == 0x04) {
        return null;
      }

      response = sendCommand(cmd);

      // Unsigned commands end here, even when the card answered 9000.
      if (!isStatusOk(response) || reportSigned == false) {
        return null;
      }
      if (xmlVarianteBase64 == true) {
        result.append("<reportResponse>");
        // reportResponse holds the TLV answer without the two status bytes.
        byte[] bResponse = new byte[response.length - 2];
        for (int i = 0; i < response.length - 2; i++) {
          bResponse[i] = response[i];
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
        // analyseTLV appends to result and returns it; the length passed excludes the status
        // bytes.
        result = analyseTLV(response, response.length - 2, result);
        result.append("</report>");
      }
      if (debugEnabled) {
        // The debug file is named after the report sequence number, or -1 when the answer carries
        // no such tag.
        writeXml("report",findSeqNrReport(response, response.length - 2), result.toString());
      }  
      return result.toString();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Turns TLV bytes into XML elements through TAGS_AND_XML_MAP, appending to result and returning
   * it. It consumes exactly responseLength bytes and stops when the position equals that length.
   * Example: DB 02 19 00 becomes <vatRate>1900</vatRate>, and DC 02 01 2C becomes <cnt>300</cnt>.
   */
  private StringBuilder analyseTLV(byte[] response, int responseLength, StringBuilder result) {
    String methodName = "analyseTLV(): ";
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
    }
    int iPoi = 0;
    int i =0;
    String sText = "";
    
    byte t;
    byte l;
    byte[] v;
    while (responseLength != iPoi) {
      StringBuffer sTagString = new StringBuffer();
      t = response[iPoi++];
      l= response[iPoi++];
      v = new byte[l];
      for (i = 0; i < l ; i++) {
        v[i] = response[iPoi++];
      }
      
      // Tags without a map entry, such as 0xDA, are skipped silently, but their bytes are still
      // consumed.
      String[] xmlArray = TAGS_AND_XML_MAP.get(t);
      if (xmlArray != null){
        sTagString.append(xmlArray[0]);
        if (xmlArray[1] == "2") {                             // TYPE_BYTES2STRING  
          try {
            sText = new String(v, "US-ASCII");
            if (debugEnabled) {
              logger.debug(methodName +  "TYPE_BYTES2STRING: BYTES = " + bytesToHexString(v) + " :  STRING = " + sText);
             }
          } catch (UnsupportedEncodingException e) {
             e.printStackTrace();
          }
          sTagString.append(sText);
          
        }else if (xmlArray[1] == "3") {                       // TYPE_BYTES2INT 
          sTagString.append(convertByte2Int(v));
          if (debugEnabled) {
            logger.debug(methodName +  "TYPE_BYTES2INT: BYTES = " + bytesToHexString(v) + " :  INT = " + String.valueOf(convertByte2Int(v)));
          }

        }else if (xmlArray[1] == "4") {                       // TYPE_BYTES2HEXSTRING 
          sTagString.append(bytesToHexString(v));
          if (debugEnabled) {
            logger.debug(methodName +  "TYPE_BYTES2HEXSTRING: BYTES = " + bytesToHexString(v));
          }

        }else if (xmlArray[1] == "5"){                        // TYPE_TIM_CONTAINER 
          // The container's opening tag must reach result before the recursion, because the
          // recursion appends the child elements directly to result. The closing tag is appended
          // afterwards through the emptied sTagString.
          result.append(sTagString.toString());
          sTagString = new StringBuffer();
          analyseTLV(v, v.length, result);

        }else if (xmlArray[1] == "7"){                       // TYPE_BCD_SIGNED2STRING 
          sTagString.append(convertBCD2String(v, true));
          if (debugEnabled) { 
            logger.debug(methodName + "TYPE_BCD_SIGNED2STRING: BYTES = " + bytesToHexString(v) + " : STRING = " + sTagString);
          }

        }else if (xmlArray[1] == "6"){                       // TYPE_BCD_UNSIGNED2STRING 
          sTagString.append(convertBCD2String(v, false));
          if (debugEnabled){
            logger.debug(methodName + "TYPE_BCD_UNSIGNED2STRING: BYTES = " + bytesToHexString(v) + " : STRING = " + sTagString);
          }
        }else if (xmlArray[1] == "8"){                       // TYPE_EMPTY 
          if (debugEnabled) {
            logger.debug(methodName + "TYPE_EMPTY: BYTES = " + bytesToHexString(v));
          }
        }            
        // SCHLIESSEN DES XML TAGS
        sTagString.append(xmlArray[2]);
        //  DEBUG LOGGER
        if (debugEnabled) {
          logger.debug(methodName + "T = " + bytesToHexString(t) + 
            " : L = " + bytesToHexString(l) + 
            " : V = " + bytesToHexString(v));
          logger.debug(methodName + "sTagString = "  + sTagString);
          }
          
        result.append(sTagString.toString());
      }
    }
    return result;
  }

  /**
   * Sucht in den TLV-Daten der Report-Antwort die Sequenznummer des Reports (Tag 0xCC).
   * 
   * @return die Sequenznummer, oder -1, wenn sie nicht gefunden wird
   */
  private Integer findSeqNrReport(byte[] response, int responseLength) {
    String methodName = "findSeqNr(): ";
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
    }
    int iPoi = 0;
    Integer seqNbReport = -1;
    
    byte t;
    byte l;
    byte[] v;
    
    // Stops at the first 0xCC tag on the top level; values inside containers are not searched.
    while (responseLength != iPoi) {
      t  = response[iPoi++];
      l  = response[iPoi++];
      v = new byte[l];
      for (int i = 0; i < l ; i++) {
        v[i] = response[iPoi++];
      }
      if (t == TIM_SEQ_NO_REPORT) { // CC
        seqNbReport  = convertByte2Int(v);
        break;
      }
    }
    return seqNbReport;
  }
  
  /**
   * Asks the card to confirm a signature for the given booking data. The command is the header,
   * the shared part from partTranscactionAndVerify with euro currency always set, the sequence
   * number TLV, the container bytes, and the signature after the TIM_SIGNATURE header. The
   * signature length must equal the length byte of TIM_SIGNATURE. Returns true only for status
   * 9000.
   */
  @Override
  public boolean executeCommandVerifySignature(Calendar pCalendar, String pWaiterId, byte[] pHashValue, Boolean pExclusivTax, Boolean pTrainingsModus,
      int pSequenzNumber, byte[] pContainer, byte[] pSignature) {
    boolean rv = false;
    byte[] response = null;
    byte[] cmd = null;
    String methodName = "executeCommandVerifySignature(): ";
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
    }

    if (pSignature == null) {
      logger.error(methodName + "Invalid signature - value = null");
      return false;
    }

    if (pSignature.length != TIM_SIGNATURE[TLV_LEN_INDEX]) {
      logger.error(methodName + "Signature length = " + pSignature.length + " is not " + TIM_SIGNATURE[TLV_LEN_INDEX]);
      return false;
    }

    List<byte[]> lstByteArray = new ArrayList<byte[]>();
    int lstByteArrayIndex = 0;
    lstByteArray.add(lstByteArrayIndex++, COMMAND_VERIFY_SIGNATURE);

    Boolean pCurrency = true;
    lstByteArray = partTranscactionAndVerify(pCalendar, pWaiterId, pHashValue, pCurrency, pExclusivTax, pTrainingsModus, lstByteArray);

    lstByteArrayIndex = lstByteArray.size();

    // TIM_SEQ_NO_TRANSACTION - TAG
    byte[] seqNum = convertInt2Byte(pSequenzNumber);

    // convertInt2Byte drops leading zero bytes, so sequence 300 becomes 01 2C with length byte 2.
    byte[] bSeqNum = new byte[2];
    bSeqNum[TLV_TAG_INDEX] = -53;   // = 0xCB --> TIM_SEQ_NO_TRANSACTION
    bSeqNum[TLV_LEN_INDEX] = (byte) seqNum.length;
    lstByteArray.add(lstByteArrayIndex++, bSeqNum);
    lstByteArray.add(lstByteArrayIndex++, seqNum);

    // The container bytes go in as given, so the caller must pass them already built.
    lstByteArray.add(lstByteArrayIndex++, pContainer);
    if (debugEnabled) {
      logger.debug(methodName + "Container = " + pContainer.length + " Bytes = " + bytesToHexString(pContainer));
    }

    lstByteArray.add(lstByteArrayIndex++, TIM_SIGNATURE);
    lstByteArray.add(lstByteArrayIndex++, pSignature);
    if (debugEnabled) {
      logger.debug(methodName + "Signature = " + pSignature.length + " Bytes = " + bytesToHexString(pSignature));
    }

    byte[] le = new byte[1];
    le[0] = 0x00;
    lstByteArray.add(lstByteArrayIndex++, le);

    cmd = concatenateByteArrays(lstByteArray);

    // Same LC rule as in executeCommandTransaction: all bytes after the header, without the final
    // Le.
    cmd[COMMAND_INDEX_LC] = (byte) (cmd.length - (COMMAND_INDEX_DATA + 1));

    if (debugEnabled) {
      traceCommand(cmd, true);
    }

    response = sendCommand(cmd);

    if (isStatusOk(response)) {
      rv = true;
    } else {
      rv = false;
    }
    return rv;
  }

  /**
   * Returns the hash of the booking positions, or null for a null or empty list. With
   * withSmartcard the positions go to the card as HASH commands in 64-byte data blocks, and the
   * first HASHCODE_LENGTH bytes of the answer are taken. Otherwise SHA1 runs in Java over the
   * concatenated positions. Both ways work on the same joined byte sequence, so how the bytes are
   * split into list entries does not change the result.
   */
  @Override
  public byte[] executeCommandHash(List<byte[]> lstByteArray, Boolean withSmartcard) {
    String methodName = "executeCommandHash(): ";
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
    }

    byte[] hashCode = null;
    if ((lstByteArray == null) || lstByteArray.isEmpty()) {
      logger.error(methodName + " ERROR: Argument is NULL or EMPTY");
      return null;
    } else if (debugEnabled) {
      for (int i = 0; i < lstByteArray.size(); i++) {
        logger.debug(methodName + "Argument lstByteArray[" + Integer.toString(i) + "]=" + bytesToHexString(lstByteArray.get(i)));
      }
    }

    if (withSmartcard) { // Hash mit der Smartcard
      byte[] response = null;
      List<byte[]> lstCmdByteArray = new ArrayList<byte[]>();
      int indexCmdByteArray = 0;
      lstCmdByteArray.add(indexCmdByteArray++, COMMAND_HASH); // Fügt den initialen Header hinzu
      int dataLength = 0; 
      for (byte[] byteArray : lstByteArray) {
        lstCmdByteArray.add(indexCmdByteArray++, byteArray); // Fügt alle Items der Kommandoliste lstByteArray hinzu
        dataLength += byteArray.length; // Ermittelt zugleich die Datenmenge der Kommandoliste
      }

      // Le 0x14 asks for 20 bytes.
      byte[] le = { 0x14 }; // Le: erwartet werden 20 Bytes Hashwert

      lstCmdByteArray.add(indexCmdByteArray++, le);

      byte[] cmd = concatenateByteArrays(lstCmdByteArray); // Konvertiert die Liste in ein byte-Array

      if (debugEnabled) {
    	  logger.error(methodName + "Command = " + bytesToHexString(cmd));
      };

      // Example: 150 data bytes go out as two blocks of 64 and a last block of 22. Exactly 128
      // bytes go out as one block of 64 and a last block of 64, because the loop runs only while
      // more than 64 remain.
      int sizeBlockInBytes = 64; // Definiert die maximale Datenlaenge einer Blocknachricht (Kommando) !

      int startInBlock = COMMAND_INDEX_DATA; // Startposition der Daten im Kommando
      int count = dataLength; // Noch zu sendende Datenlaenge
      byte[] part = new byte[sizeBlockInBytes + COMMAND_INDEX_DATA]; // Puffer fuer den Header und einen Datenblock
      Integer partNumber = 1;
      while (count > sizeBlockInBytes) { // Solange die Datenlaenge in Bytes groesser ist als die maximale Blockgroesse
        int j = 0;
        // Each intermediate block repeats the COMMAND_HASH header with LC set to 64. The answers
        // to these blocks are not checked.
        for (int i = 0; i < COMMAND_INDEX_DATA; i++) { // Kopiere den Header in den neuen Puffer
          part[j++] = cmd[i];
        }

        part[COMMAND_INDEX_LC] = (byte) sizeBlockInBytes; // Setzt die Datenlaenge (LC) des Blocks

        for (int i = startInBlock; i < startInBlock + sizeBlockInBytes; i++) { // Kopiere einen Datenblock
          part[j++] = cmd[i];
        }
        if (debugEnabled) {
        	logger.debug(methodName + "" + (partNumber++).toString() + ".Part(HASH Command)=" + bytesToHexString(part));
        	traceCommand(part, false);
        };
        response = sendCommand(part);
        startInBlock += sizeBlockInBytes; // Block hochzählen
        count -= sizeBlockInBytes; // Datenlaenge dekrementieren
      }

      int j = 0;
      // The last block has room for the header, the remaining data and the trailing Le byte.
      part = new byte[count + COMMAND_INDEX_DATA + 1];
      for (int i = 0; i < COMMAND_INDEX_DATA; i++) {
        part[j++] = cmd[i];
      }
      // CLA 0x00 kennzeichnet den letzten Block, danach die Datenlaenge (LC) des Blocks
      part[0] = 0x00;
      part[COMMAND_HASH.length - 1] = (byte) count;

      // Restliche Daten und Le kopieren
      for (int i = startInBlock; i < startInBlock + count + 1; i++) {
        // Copies count data bytes plus the Le byte that ends cmd.
        part[j++] = cmd[i];
      }
      if (debugEnabled) {
  		logger.debug(methodName + "" + (partNumber++).toString() + ".Part(HASH Command)=LastPart=" +  bytesToHexString(part));
  		traceCommand(part, false);
      };
      if (debugEnabled) {
        logger.debug("TIM (HashCode): " + bytesToHexString(part));
      }

      response = sendCommand(part);
      if (isStatusOk(response)) {

        hashCode = new byte[HASHCODE_LENGTH];
        // Only the first HASHCODE_LENGTH bytes are kept; the status bytes behind them are dropped.
        System.arraycopy(response, 0, hashCode, 0, HASHCODE_LENGTH);
        if (debugEnabled) {
          logger.debug(methodName + "HashCode (SMARTCARD SHA1) Length =" + String.valueOf(hashCode.length));
          logger.debug(methodName + "HashCode (SMARTCARD SHA1) Bytes  =" + bytesToHexString(hashCode));
        }
      } else {
        return null;
      }
    } else { // Hash mit JAVA
      // SHA1 is the JDK's SHA-1 digest and always yields 20 bytes.
      MessageDigest md = null;
      try {
        md = MessageDigest.getInstance("SHA1");
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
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
   * Encodes one bill item as TLVs: quantity (0xA0) as given, an optional unit, the name reduced by
   * convertAsciiToAscii, optional discount and voucher flags of length 0, and the price as signed
   * BCD under a tag chosen by the rate. Example: quantity "2", name "Cola", price "350" and rate
   * "1900" give A0 01 32, A2 04 63 6F 6C 61, B1 02 35 0C.
   */
  private byte[] makeBookingPosition(String pQuantity, String pUnit, String pName, Boolean pDiscountSurcharge, Boolean pVoucher, String pVat, String pPrice) {
    String methodName = "makeBookingPosition(): ";
    if (debugEnabled) {
      logger.debug("******************** " + methodName + " ********************");
      logger.debug(methodName + "BP_ITEM_QUANTITY=" + pQuantity + " ; BP_ITEM_UNIT='" + pUnit + "' ; BP_ITEM_NAME='" + pName + "' ; BP_ITEM_DISCOUNT_SURCHARGE="
          + pDiscountSurcharge.toString() + " ; BP_ITEM_VOUCHER=" + pVoucher.toString() + " ; BP_ITEM_PRICE=" + pPrice + " ; rate of taxation=" + pVat);
    }

    int lstIndex = 0;
    List<byte[]> lstByteArray = new ArrayList<byte[]>();
    int tagIndex = 0;
    int lengthIndex = 1;

    // TIM_QUANTITY
    byte[] bpQuantity = null;

    // STRING
    bpQuantity = new byte[2];
    // The quantity is not normalised like the name; its length byte is the string length.
    bpQuantity[tagIndex] = -96;
    bpQuantity[lengthIndex] = (byte) pQuantity.length(); // wert zwischen 1 und 16
    lstByteArray.add(lstIndex++, bpQuantity);
    lstByteArray.add(lstIndex++, pQuantity.getBytes());
    if (debugEnabled) {
      logger.debug(
          methodName + "BP_ITEM_QUANTITY = " + (pQuantity.getBytes().length + bpQuantity.length) + " Bytes = " + bytesToHexString(bpQuantity) + bytesToHexString(pQuantity.getBytes()));
    }

    // TIM_UNIT
    if (pUnit != null && pUnit.length() > 0) {
      String sUnit = convertAsciiToAscii(pUnit, BP_ITEM_UNIT_MAX_LENGTH); // wert zwischen 1 und 8

      byte[] bUnit= new byte[2];
      bUnit[tagIndex] = -95;                               // -95 = 0xA1 --> ITEM_UNIT
      bUnit[lengthIndex] = (byte) sUnit.length();          // bUnit Content - ASCII
      lstByteArray.add(lstIndex++, bUnit);
      lstByteArray.add(lstIndex++, sUnit.getBytes());                // bpUnit Content - ASCII
      if (debugEnabled) {
        logger.debug(
            methodName + "BP_ITEM_UNIT = " + (sUnit.getBytes().length + bUnit.length) + " Bytes = " + bytesToHexString(bUnit) + bytesToHexString(sUnit.getBytes()));
      }
    }

    // TIM_NAME
    String sName = convertAsciiToAscii(pName, BP_ITEM_NAME_MAX_LENGTH);
    byte[] bName = new byte[2];
    bName[tagIndex] = (byte) -94; // (byte) 0xA2;            // bpName
    bName[lengthIndex] = (byte)sName.length();    // bName Content - ASCII
    lstByteArray.add(lstIndex++, bName);
    lstByteArray.add(lstIndex++, sName.getBytes());         // bpName Content - ASCII
    if (debugEnabled) {
      logger.debug(methodName + "BP_ITEM_NAME = " + sName + " = " + (sName.getBytes().length + bName.length) + " Bytes = " + bytesToHexString(bName)
          + bytesToHexString(sName.getBytes()));
    }

    // DISCOUNT_SURCHARGE
    if (pDiscountSurcharge) {
      byte[] bDiscountSurcharge = new byte[2];
      bDiscountSurcharge[tagIndex] = -86;          // (byte) 0xAA;            // bpDiscountSurcharge
      bDiscountSurcharge[lengthIndex] = 0;         // -- LEER --
      lstByteArray.add(lstIndex++, bDiscountSurcharge);                 // bpDiscountSurcharge
      if (debugEnabled) {
        logger.debug(methodName + "BP_ITEM_DISCOUNT_SURCHARGE = " + bDiscountSurcharge.length + " Bytes = " + bytesToHexString(bDiscountSurcharge));
      }
    } else {
      if (debugEnabled) {
        logger.debug(methodName + "No DiscountSurcharge set");
      }
    }

    // VOUCHER - GUTSCHEIN
    if (pVoucher) {
      byte[] bpVoucher = new byte[2];
      bpVoucher[tagIndex] = -85;        // (byte) 0xAB;                     // bpVoucher
      bpVoucher[lengthIndex] = 0;                           // -- leer --
      lstByteArray.add(lstIndex++, bpVoucher);                       // bpVoucher
      if (debugEnabled) {
        logger.debug(methodName + "BP_ITEM_VOUCHER = " + bpVoucher.length + " Bytes = " + bytesToHexString(bpVoucher));
      }
    } else {
      if (debugEnabled) {
        logger.debug(methodName + "No Voucher set");
      }
    }

    // PRICE
    byte[] bBcd = convertStringToBCD(pPrice, BCD_SIGNED);

    byte[] bPrice = new byte[2]; // bPrice
    
    if (pVat.equals("1900")) { // 19,0%
      bPrice[tagIndex] = -79;   // (int) 0xB1;   // = B1
    } else if (pVat.equals("700")) {  // 7,0%
      bPrice[tagIndex] = -78;                  // = B2
    } else if (pVat.equals("0")) {           // 0,0%
      // A rate other than 1900, 700 or 0 leaves the tag byte at 0.
      bPrice[tagIndex] = -76;                  // = B4
    }

    bPrice[lengthIndex] = (byte)bBcd.length;
    lstByteArray.add(lstIndex++, bPrice);
    lstByteArray.add(lstIndex++, bBcd);
    if (debugEnabled) {
      logger.debug(methodName + "BP_ITEM_PRICE = " + (bBcd.length + bPrice.length) + " Bytes = " + bytesToHexString(bPrice) + bytesToHexString(bBcd));
    }

    byte[] rv = concatenateByteArrays(lstByteArray);
    if (debugEnabled) {
      traceTLV(rv, "");
    }
    return rv;
  }

  /**
   * True only when the last two bytes read 9000; the STATUSMAP text is only for the log. The array
   * must hold at least the two status bytes.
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
    if (debugEnabled) {
      logger.debug(methodName + "Response-Status  = " + status + " (" + STATUSMAP.get(status) + ")");
    }
    if (status.equals("9000") == false) {
      rv = false;
    }
    return rv;
  }

  /**
   * Formats a number as text of at most 16 characters: 3.0 gives "3", 2.5 gives "2.5", and
   * anything longer than 16 characters gives "" with an error log.
   */
  private String convertDoubleToAscii(Double dValue) {
    String methodName = "convertDoubleToAscii(): ";
    if (debugEnabled) {
      logger.debug(methodName + "Double = " + dValue.toString());
    }
    String result = "";
    Integer iValue;
    double x = (double) dValue;

    iValue = (int) x;

    if (dValue - iValue == 0) {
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
   * Normalises text for card fields. It takes the ISO-8859-1 bytes, drops spaces, control
   * characters and DEL, keeps every byte above 127, and lowers A-Z. Every byte left that is not
   * '#', a-z or 0-9 then turns into '#', and the result is cut to iMaxLength. Example: "Hans
   * Müller" gives "hansm#ller". The result is pure ASCII, so its length equals its byte count.
   */
  private String convertAsciiToAscii(String sValue, Integer iMaxLength) {
    String methodName = "convertAsciiToAscii(): ";
    if (debugEnabled) {
      logger.debug(methodName + "IN - Ascii = " + sValue + " , MaxStringLength = " + iMaxLength.toString());
    }
    Charset charset = Charset.forName("ISO-8859-1");
    String result = "";
    int index = 0;
    byte[] bValues = sValue.getBytes(charset);

    // Leer- und Steuerzeichen entfernen
    for (int i = 0; i < bValues.length; i++) {
      // Java bytes are signed: values above 127 are negative here and pass this step, only to be
      // replaced by '#' later.
      if (bValues[i] < 0 || ((bValues[i] > 32) && bValues[i] != 127)) {
        bValues[index++] = bValues[i];
      }
    }

    // Grossbuchstaben in Kleinbuchstaben wandeln
    for (int i = 0; i < index; i++) {
      if ((bValues[i] > 64) && (bValues[i] < 91)) {
        bValues[i] += 0x20;
      }
    }
    // Nur '#', Kleinbuchstaben und Ziffern bleiben, alles andere wird zu '#'
    result = "";
    for (int i = 0; i < index; i++) {
      if (bValues[i] == '#' || (bValues[i] > 96 && bValues[i] < 123) || (bValues[i] > 47 && bValues[i] < 58)) {
        result = result + (char) bValues[i];
      } else {
        result = result + '#';
      }
    }
    // Too long text is logged as an error but still used, cut to iMaxLength characters.
    if (result.length() > iMaxLength) {
      logger.error(methodName + "ERROR : Stringlänge = " + result.length() + " = unzulässig (maximal " + iMaxLength.toString() + " Zeichen erlaubt");
      result = result.substring(0, iMaxLength);
    }
    if (debugEnabled) {
      logger.debug(methodName + "OUT - Ascii = " + result + " -- length = " + result.length());
    }
    return result;
  }

  
  /**
   * Joins the arrays in list order; a null entry throws.
   */
  private byte[] concatenateByteArrays(List<byte[]> blocks) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    for (byte[] b : blocks) {
      os.write(b, 0, b.length);
    }
    return os.toByteArray();
  }
  
  /**
   * Two uppercase hex digits per byte, with no separators; -64 gives "C0". The keys of STATUSMAP,
   * CLA_INS_P1_P2_MAP and TAG_MAP rely on this uppercase form.
   */
  private String bytesToHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    Formatter formatter = new Formatter(sb);
    for (byte b : bytes) {
        formatter.format("%02x", b);
    }
    return sb.toString().toUpperCase();
  }
  
  private String bytesToHexString (byte oneByte){
    StringBuilder sb = new StringBuilder(2);
    Formatter formatter = new Formatter(sb);
    formatter.format("%02x", oneByte);
    return sb.toString().toUpperCase();
  }
  
  /**
   * Parses a hex string such as "C02A" into bytes through JAXB's HexBinaryAdapter.
   */
  private byte[] hexToBytes(String hexString) {
    HexBinaryAdapter adapter = new HexBinaryAdapter();
    byte[] bytes = adapter.unmarshal(hexString);
    return bytes;
}
  
  /**
   * Unpacks BCD, two digits per byte. When signed, the low nibble of the last byte is the sign,
   * and only 0xD (MINUS_SIGN) yields a leading "-". One leading zero, the padding of an odd digit
   * count, is dropped. Example: signed 01 25 0C gives "01250" and then "1250"; unsigned 07 00
   * gives "700".
   */
  private String convertBCD2String(byte[] input, Boolean signed) {
    String decimalString = "";
    int inputLength = input.length;

    for (int i = 0; i < inputLength; i++) {
      int digit = input[i] & 0xFF;
      decimalString += (char) (((digit & 0xF0) >> 4) + 0x30);

      if (i == (inputLength - 1) && signed) {// das letzte Nibble ist das Vorzeichen
        break;
      } else {
        decimalString += (char) ((digit & 0x0F) + 0x30);
      }

    }

    String result = "";
    if (signed && (input[inputLength - 1] & 0x0F) == MINUS_SIGN) { // negative
      result = "-";
    }

    if (decimalString.length() > 1) {
      if (decimalString.substring(0, 1).equals("0")) {
        result = result + decimalString.substring(1);
      } else {
        result = result + decimalString;
      }
    } else {
      result = result + decimalString;
    }
    return result;
  }

  /**
   * Double variant of convertStringToBCD: it adds DOUBLE_0_005, multiplies by 100 and truncates to
   * a long, then packs the digits the same way.
   */
  private byte[] convertDoubleToBCD(Double num, Boolean signed) {
    String methodName = "convertDoubleToBCDSigned(): ";
    if (debugEnabled) {
      logger.debug(methodName + "Double = " + num.toString() + " -- Signed = " + signed.toString());
    }
    double value = num + DOUBLE_0_005;
    value *= 100;

    Long number = (long) value;

    int bytes = 6;
    byte[] b = new byte[bytes];
    byte[] baNum = Long.toString(number).getBytes();
    int length = baNum.length;
    boolean isNegative = false;
    int minusZeichen = 0;

    if (baNum[0] == '-') {
      b[bytes - 1] = MINUS_SIGN;
      minusZeichen = 1;
    } else {
      b[bytes - 1] = PLUS_SIGN;
    }

    boolean leftPartFromByte = true;
    int iByte = bytes - 1;

    if (signed == false) { // ohne Vorzeichen-Nibble
      leftPartFromByte = false;
    }

    for (int i = length - 1; i > -1 + minusZeichen; i--) {
      byte digit = baNum[i];
      digit -= 0x30;
      if (leftPartFromByte) {
        b[iByte] += digit << 4;
        --iByte;
        leftPartFromByte = false;
      } else {
        b[iByte] = digit;
        leftPartFromByte = true;
      }
    }

    int bStart = 5;
    for (int i = 0; i < b.length; i++) {
      if (b[i] != 0) {
        bStart = i;
        break;
      }
    }

    byte[] result = new byte[bytes - bStart];

    for (int i = 0; i < bytes - bStart; i++) {
      result[i] = b[i + bStart];
    }

    if (debugEnabled) {
      logger.debug(methodName + "Return BCD = " + bytesToHexString(result));
    }
    return result;
  }

  /**
   * Packs a whole number, right-aligned, into at most six BCD bytes. Signed mode keeps the low
   * nibble of the last byte for the sign (0xC or 0xD) and fills digits leftwards from there;
   * unsigned mode puts the last digit in that nibble instead. Leading zero bytes are then dropped.
   * Example: signed "1250" gives 01 25 0C, and signed "-350" gives 35 0D.
   */
  private byte[] convertStringToBCD(String num, Boolean signed) {
    String methodName = "convertStringToBCDSigned(): ";
    if (debugEnabled) {
      logger.debug(methodName + "String = " + num.toString() + " -- Signed = " + signed.toString());
    }
    Long number = Long.valueOf(num);
    int bytes = 6;
    byte[] b = new byte[bytes];
    byte[] baNum = Long.toString(number).getBytes();
    int length = baNum.length;
    int minusZeichen = 0;

    if (baNum[0] == '-') {
      b[bytes - 1] = MINUS_SIGN;
      minusZeichen = 1;
    } else {
      b[bytes - 1] = PLUS_SIGN;
    }

    boolean leftPartFromByte = true;
    int iByte = bytes - 1;

    if (signed == false) { // ohne Vorzeichen-Nibble
      leftPartFromByte = false;
    }

    for (int i = length - 1; i > -1 + minusZeichen; i--) {
      byte digit = baNum[i];
      digit -= 0x30;
      if (leftPartFromByte) {
        b[iByte] += digit << 4;
        --iByte;
        leftPartFromByte = false;
      } else {
        b[iByte] = digit;
        leftPartFromByte = true;
      }
    }

    // If every byte is zero, bStart stays 5 and the result is the single last byte, so an unsigned
    // zero gives 00.
    int bStart = 5;
    for (int i = 0; i < b.length; i++) {
      if (b[i] != 0) {
        bStart = i;
        break;
      }
    }

    byte[] result = new byte[bytes - bStart];

    for (int i = 0; i < bytes - bStart; i++) {
      result[i] = b[i + bStart];
    }

    if (debugEnabled) {
      logger.debug(methodName + "Return BCD = " + bytesToHexString(result));
    }
    return result;
  }

  /**
   * Big-endian int bytes with leading zero bytes dropped but at least one kept: 300 gives 01 2C
   * and 0 gives 00.
   */
  private byte[] convertInt2Byte(int iNumber) {
    int iArraySize = 4;
    byte bNumber[] = new byte[iArraySize];

    bNumber[3] = (byte) iNumber;
    bNumber[2] = (byte) (iNumber >> 8);
    bNumber[1] = (byte) (iNumber >> 16);
    bNumber[0] = (byte) (iNumber >> 24);

    byte[] bRv;
    int l = 3;

    // fuehrende Null-Bytes weglassen
    for (int i = 0; i < iArraySize - 1; i++) {
      if (bNumber[i] != 0) {
        l = i;
        break;
      }
    }

    bRv = new byte[iArraySize - l];

    int j = 0;
    for (int i = l; i < iArraySize; i++) {
      bRv[j++] = bNumber[i];
    }

    return bRv;
  }

  /**
   * Reverse of convertInt2Byte: right-aligns up to four bytes into an int, big-endian and unsigned
   * per byte, so 01 2C gives 300.
   */
  private int convertByte2Int(byte[] bNumber) {
    int rv;
    byte[] byteArray = new byte[4];
    int indexArray = 3;

    int ibyteSize = bNumber.length;
    for (int i = ibyteSize - 1; i > -1; i--) {
      byteArray[indexArray--] = bNumber[i];
    }

    rv = (byteArray[3] & 0xFF) | ((byteArray[2] & 0xFF) << 8) | ((byteArray[1] & 0xFF) << 16) | ((byteArray[0] & 0xFF) << 24);
    return rv;
  }
  
  /**
   * Same packing as convertStringToBCD, but it works on the text directly without parsing it
   * first. The dates and times of transactions and reports go through it. Example: unsigned "2359"
   * gives 23 59, and "905" gives 09 05.
   */
  private byte[] convert2BCD(String num, Boolean signed) {
    String methodName = "convert2BCD(): ";
    if (debugEnabled) {
      logger.debug(methodName + "String = " + num + " -- Signed = " + signed.toString());
    }

    int bytes = 6;
    byte[] b = new byte[bytes];

    byte minusSign = (byte) 0xD;
    byte plusSign = (byte) 0xC;

    byte[] baNum = num.getBytes();
    int length = baNum.length;
    int minusZeichen = 0;

    if (baNum[0] == '-') {
      b[bytes - 1] = minusSign;
      minusZeichen = 1;
    } else {
      b[bytes - 1] = plusSign;
    }

    boolean leftPartFromByte = true;
    int iByte = bytes - 1;

    if (signed == false) { // ohne Vorzeichen-Nibble
      leftPartFromByte = false;
    }

    for (int i = length - 1; i > -1 + minusZeichen; i--) {
      byte digit = baNum[i];
      digit -= 0x30;
      if (leftPartFromByte) {
        b[iByte] += digit << 4;
        --iByte;
        leftPartFromByte = false;
      } else {
        b[iByte] = digit;
        leftPartFromByte = true;
      }
    }

    int bStart = 5;
    for (int i = 0; i < b.length; i++) {
      if (b[i] != 0) {
        bStart = i;
        break;
      }
    }

    byte[] result = new byte[bytes - bStart];

    for (int i = 0; i < bytes - bStart; i++) {
      result[i] = b[i + bStart];
    }

    if (debugEnabled) {
      logger.debug(methodName + "Return BCD = " + bytesToHexString(result));
    }
    return result;
  }

  /**
   * Logs a command's header, data and Le. The description comes from CLA_INS_P1_P2_MAP by trying
   * header prefixes of COMMAND_INDEX_LC, COMMAND_INDEX_P2 and then COMMAND_INDEX_P1 bytes. A
   * command exactly COMMAND_INDEX_DATA long has no data, so its byte at COMMAND_INDEX_LC is shown
   * as Le.
   */
  private void traceCommand(byte[] cmd, Boolean tlvData) {
    String methodName = "traceCommand(): ";
    if (debugEnabled) {
      logger.debug(methodName + "Command  = " + cmd.length + " Bytes = " + bytesToHexString(cmd));
    }
    byte[] debugCmd = new byte[COMMAND_INDEX_LC];
    for (int i = 0; i < COMMAND_INDEX_LC; i++) {
      debugCmd[i] = cmd[i];
    }

    String cmdText = null;
    cmdText = CLA_INS_P1_P2_MAP.get(bytesToHexString(debugCmd));
    if (cmdText == null) {
      debugCmd = new byte[COMMAND_INDEX_P2];
      for (int i = 0; i < COMMAND_INDEX_P2; i++) {
        debugCmd[i] = cmd[i];
      }
      cmdText = CLA_INS_P1_P2_MAP.get(bytesToHexString(debugCmd));
      if (cmdText == null) {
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
    int len = cmd[COMMAND_INDEX_LC] & 0xFF;
    if (cmd.length == COMMAND_INDEX_DATA) {
      if (debugEnabled) {
        logger.debug(methodName + "    LE    = " + bytesToHexString(cmd[COMMAND_INDEX_LC]));
      }
    } else {
      if (debugEnabled) {
        logger.debug(methodName + "    LC    = " + bytesToHexString(cmd[COMMAND_INDEX_LC]) + " = (int " + len + ")");
      }
      int offset = 1;
      // When the command length equals LC plus the header, there is no trailing Le byte to leave
      // out of the data.
      if (cmd.length == len + COMMAND_INDEX_DATA) {
        offset = 0;
      }
      byte[] data = new byte[cmd.length - (COMMAND_INDEX_DATA + offset)];
      int j = 0;
      for (int i = COMMAND_INDEX_DATA; i < cmd.length - (offset); i++) {
        data[j++] = cmd[i];
      }
      if (debugEnabled) {
        logger.debug(methodName + "    DATA  = " + data.length + " Bytes = " + bytesToHexString(data));
      }

      if (tlvData == true) {
        traceTLV(data, "");
      }
      if (cmd.length != len + COMMAND_INDEX_DATA) {
        if (debugEnabled) {
          logger.debug(methodName + "    LE    = " + bytesToHexString(cmd[cmd.length - 1]) + " = (int " + (cmd[cmd.length - 1] & 0xFF) + ")");
        }
      }
    }
  }

  /**
   * Logs TLVs recursively, decoding each value by the type word at the end of its TAG_MAP text.
   * Like the extended-status loop, it stops only when the position equals data.length exactly, so
   * the data must be an exact sequence of TLVs without status bytes.
   */
  private void traceTLV(byte[] data, String sep) {
    String methodName = "traceTLV(): " + sep;
    if (debugEnabled) {
      logger.debug(methodName + "TLVs  = " + data.length + " Bytes = " + bytesToHexString(data));
    }
    int poi = 0;
    while (true) {
      byte tag = data[poi++];
      byte len = data[poi++];
      byte[] val = new byte[len];
      for (int i = 0; i < len; i++) {
        val[i] = data[i + poi];
      }
      String tagText = null;
      tagText = TAG_MAP.get(bytesToHexString(tag));
      if (tagText == null) {
        tagText = "<Text not found>";
      }
      if (debugEnabled) {
        logger.debug(methodName + " ---------> T = " + bytesToHexString(tag) + " ---> " + tagText);
        logger.debug(methodName + "            L = " + bytesToHexString(len) + " = (int " + (len & 0xFF) + ")");
        logger.debug(methodName + "            V = " + bytesToHexString(val));
      }
      String[] datentyp = tagText.split(":");
      if (datentyp.length > 1) {
        if (datentyp[datentyp.length - 1].trim().equals("ASCII")) {
          try {
            String sText = new String(val, "US-ASCII");
            if (debugEnabled) {
              logger.debug(methodName + "              = " + sText);
            }
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        } else if (datentyp[datentyp.length - 1].trim().equals("TLV_Objekt")) {
          traceTLV(val, "            ");
        }
      }
      poi = poi + len;
      if (poi == data.length) {
        break;
      }
    }
  }

  /**
   * Writes header, body and trailer to a debug file under insikaDebugXmlDirectory in ISO-8859-1.
   * Header and trailer both go through connectCard. An IOException is printed and the file is
   * skipped.
   */
  private void writeXml (String type, int sequenzNumber, String itemList) {
    PrintWriter writer = null;
    String sPath = getPropertyInsikaDebugXmlDirectory() + "/Insika_" + type + "_" + String.valueOf(sequenzNumber) + ".xml";
    try {
      writer = new PrintWriter(sPath,"ISO-8859-1");
      writer.print(getInsikaExportXmlHeader() );
      writer.println(itemList);
      writer.print(getInsikaExportXmlTrailer());
     } catch (IOException ex) {
      ex.printStackTrace(); 
      return;
     } finally {
       if (writer != null) {
         writer.close();
       }
     }
  }
  
  /**
   * Turns stored transaction XML into a text block: tax payer id and number, the hash and the
   * signature in grouped Base32, and the sequence number. In the Base64 form the hash is
   * recomputed from itemListEncoded and the other values are parsed from transactionResponse; the
   * plain form reads them from their own elements. Null input gives "", and any exception gives
   * null.
   */
  public String createInsikaPrint (String insikadata) {
		long before = System.currentTimeMillis();
    String methodName = "createInsikaPrint(): ";
    String rv = "";
    

    StringBuilder str;

    try {
      if (debugEnabled) {
        logger.debug("******************** " + methodName + " ********************");
        logger.debug(methodName + "insikadata = " + insikadata);
      }
      if (insikadata == null) {
        if (debugEnabled) {
          logger.debug(methodName + "return '' --> insikadata = is null");
        }
        return "";
      }
      
      byte[] hashTransactionItem = null;
      String tpId = "";
      String tpIdNo = "";
      String seqNoTansaction = "";
      byte[] sig = null;
      
      
      if (xmlVarianteBase64 == true) {
        // HASHCODE ARGUMENTS
        List<byte[]> lstByteArray = new ArrayList<byte[]>();
        // The item list comes back as one block holding the same bytes that were hashed at signing
        // time.
        lstByteArray.add(Base64.decode(StringUtils.substringBetween(insikadata, "<itemListEncoded>", "</itemListEncoded>")));
        if (debugEnabled) {
          logger.debug(methodName + "itemList = " + bytesToHexString(lstByteArray.get(0)));  
        }
        // The request is decoded only for the debug log.
        byte[] request = Base64.decode(StringUtils.substringBetween(insikadata, "<transactionRequest>", "</transactionRequest>"));
        if (debugEnabled) {
          logger.debug(methodName + "request = " + bytesToHexString(request));
        }
        byte[] response = Base64.decode(StringUtils.substringBetween(insikadata, "<transactionResponse>", "</transactionResponse>"));
        if (debugEnabled) {
          logger.debug(methodName + "response = " + bytesToHexString(response));
        }
        
        // Recomputed with the currently configured hash method, card or Java.
        hashTransactionItem = executeCommandHash(lstByteArray, hashCodeWithSmartCard);
        
        TransactionResult tr =  setTranscationResult(response);
        sig  = tr.getTransactionSignature();
        seqNoTansaction = String.valueOf(tr.getTransactionSeqNo());
        tpId = tr.getTransactionTpId();
        tpIdNo = String.valueOf(tr.getTransactionTpIdNo());
        
        
      } else {
        hashTransactionItem = hexToBytes((StringUtils.substringBetween(insikadata, "<hashTransactionItems>", "</hashTransactionItems>")));  
        tpId = StringUtils.substringBetween(insikadata, "<tpId>", "</tpId>");
        tpIdNo = StringUtils.substringBetween(insikadata, "<tpIdNo>", "</tpIdNo>");
        seqNoTansaction = StringUtils.substringBetween(insikadata, "<seqNoTransaction>", "</seqNoTransaction>");
        sig = hexToBytes(StringUtils.substringBetween(insikadata, "<sig>", "</sig>"));
      }
    
      str = new StringBuilder();
      str.append(tpId + "-" + tpIdNo + "\n");
      str.append("Hash:\n");
      // A 20-byte hash is 32 Base32 characters, shown as six groups of five and one group of two.
      str.append(byte2Base32(hashTransactionItem) + "\n");      

      // Each signature line holds 36 characters, six groups of five plus their dashes, so lines
      // break between groups.
      int lineLength = 36;
      
      String strPart = "Signature:\n";
      String signature = byte2Base32(sig);
      int len = signature.length();
      int lenPart = len / lineLength;
      int lenLast = len - (lenPart * lineLength);
      for (int i = 0 ; i < lenPart ; i++) {
        strPart = strPart + signature.substring(i * lineLength, i * lineLength + lineLength) + "\n" ;
      }
      if (lenLast != 0) {
        strPart = strPart + signature.substring(lenPart * lineLength) + "\n";
      }
      str.append(strPart);
      str.append("SEQ: " + seqNoTansaction  + "\n"); 
      
  if (debugEnabled) {
        logger.debug(methodName + "insikaprint = " + str.toString());
      }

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

  /**
   * Same grouping as byte2Base32, applied to Base64 text.
   */
  private String byte2Base64 (byte [] byteArray) {
    String str64 = Base64.encodeBytes(byteArray);
    return strOut(str64);
  
  }
  
  /**
   * Base32 of commons-codec, split into dash-separated groups of five by strOut.
   */
  private String byte2Base32 (byte [] byteArray) {
    Base32 base32 = new Base32();
    String str32 = base32.encodeToString(byteArray);
    return strOut(str32);

  }
  
  // Teilt den String in Gruppen zu 5 Zeichen, getrennt durch '-'
  private String strOut (String strBase) {
    // Example: "ABCDEFGHIJKL" gives "ABCDE-FGHIJ-KL"; a length that is a multiple of five ends
    // without a dash.
    String methodName = "strOut(): ";
    int nbOfSigns = 5;
    String str = "";
    int len = strBase.length();
    int lenPart = len / nbOfSigns;
    int lenLast = len - (lenPart * nbOfSigns);
    for (int i = 0 ; i < lenPart ; i++) {
      if (i != lenPart - 1) {
        str = str + strBase.substring(i * nbOfSigns, i * nbOfSigns + nbOfSigns) + "-" ;
      } else {
        str = str + strBase.substring(i * nbOfSigns, i * nbOfSigns + nbOfSigns);
      }
    }
    if (lenLast != 0) {
      str = str + "-";
      str = str + strBase.substring(lenPart * nbOfSigns);
    }
    if (debugEnabled) {
      logger.debug(methodName + "return = " + str);
    }
    return str;
  }
  
  public String getPropertyInsikaExportDirectory() {
    return insikaExportDirectory;
  }
  
  public String getPropertyInsikaDebugXmlDirectory() {
    return insikaDebugXmlDirectory;
  }
  
  /**
   * Loads insika.properties once. Boolean keys missing from the file read as false through
   * Boolean.valueOf; DocumentNumber defaults to 1 and must otherwise be an integer. Returns false
   * only when the properties cannot be obtained, which leaves every default in place.
   */
  private Boolean readInsikaProperties() {
    if (insikaProperties == null) {
      insikaProperties = ApplicationController.getInstance().getProperties("insika.properties");
      if (insikaProperties != null) {
        insikaExportDirectory = insikaProperties.getProperty("InsikaExportDirectory");
        insikaDebugXmlDirectory = insikaProperties.getProperty("InsikaDebugXmlDirectory");
        hashCodeWithSmartCard = Boolean.valueOf(insikaProperties.getProperty("hashCodeWithSmartCard"));
        xmlVarianteBase64 = Boolean.valueOf(insikaProperties.getProperty("xmlVarianteBase64"));
        training = Boolean.valueOf(insikaProperties.getProperty("Training"));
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
   * XML prologue and timParams for export files. It needs the values connectCard reads from the
   * card (version, tax payer id, its number, certificate), so it connects first and returns null
   * when that fails.
   */
  public String getInsikaExportXmlHeader() {
    if (connectCard() == false) {
      return null;
    }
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
   * Closes the insika element opened by getInsikaExportXmlHeader; like the header, it returns null
   * when the card cannot be connected.
   */
  public String getInsikaExportXmlTrailer() {
    if (connectCard() == false) {
      return null;
    }
    StringBuffer xmlTrailer = new StringBuffer();
    xmlTrailer.append("</insika>\n");
    return xmlTrailer.toString();
  }

  /**
   * Rebuilds the transaction XML for an archived table. It loads the archive and renders document
   * DocumentNumber as a copy through BillGenerateSections to get the INSIKA datasets. It then
   * passes them, together with the table's stored insika data, to exportSignature, which replays
   * the stored signature instead of signing again.
   */
  public String exportInsikaTransaction(final ApplicationContext appctx, final long tableheaderarchiveId) {
    TableHeader table = null;
    TableHeaderArchive tableHeaderArchive = TableHeaderArchiveDao.getInstance().read(appctx, Long.valueOf(tableheaderarchiveId));
    if (tableHeaderArchive != null) {
      table = tableHeaderArchive.getTableHeader();
    }
    boolean doccopy = true;
    Document document = (Document) DocumentDao.getInstance().readByNumber(appctx, documentNumber);
    Map<String, Object> tmp = new HashMap<>();
    tmp.put("Copy", Boolean.valueOf(doccopy));
    tmp.put("table", table);
    
    TableData[] data = table.getData(appctx);
    tmp.put("data", data);
    
    tmp.put("waiter", table.getWaiter());
    // Both waiter keys get the table's own waiter.
    tmp.put("masterwaiter", table.getWaiter());
    tmp.put("insika", "insika");
    BillGenerateSections billsections = new BillGenerateSections(appctx, document, tmp);
    
    String xmlTransaction = exportSignature(billsections.getInsikaDs(), table.getInsikadata());
    return xmlTransaction;
  }
}
