package amadeus.branch.insika;

import amadeus.branch.documents.DataSet;
import amadeus.common.ApplicationContext;

import java.util.Calendar;
import java.util.List;

/**
 * Command templates, tags and lengths for talking to the TIM; the byte arrays are shared and
 * mutable, so callers must copy them before filling in per-call bytes.
 */
public interface Insika {
	
    //                                                                         //
    // TIM commands...                                                         //
    //                                                                         //

    //indices within a command...
    //   commands have the form CCCC LL VVVV, where:
    //   CCCC: the 4 byte command header
    //   LL: the length of the command in the form of a byte header followed by 1, 2, or 3 bytes of length information
    //   VVVV: the commands value 
    //
    //the CCCC values
    public static Integer COMMAND_INDEX_CLA = 0x0000;
    /**
     * Offsets into a command array: class byte, instruction, two parameter bytes, data length,
     * then the data.
     */
    public static Integer COMMAND_INDEX_INS = 0x0001;
    public static Integer COMMAND_INDEX_P1 = 0x0002;
    public static Integer COMMAND_INDEX_P2 = 0x0003;
    public static Integer COMMAND_INDEX_LC = 0x0004;
    public static Integer COMMAND_INDEX_DATA = 0x0005;
    //
    //the content of TLV type data elements...
    public static Integer TLV_TAG_INDEX = 0x0000;
    /**
     * In a TLV element the tag sits at offset 0 and its length at offset 1, so the value starts at
     * offset 2.
     */
    public static Integer TLV_LEN_INDEX = 0x0001;
    //
    //
    //select file command to activate the TIM 
    public static byte[] COMMAND_SELECT_FILE_SELECT_TIM_APPLICATION =
        {(byte) 0x00, (byte)0xa4, (byte)0x04, (byte)0x0c, (byte) 0x08, (byte) 0xd2, (byte) 0x76, (byte) 0x00, (byte) 0x01, (byte) 0x48, (byte) 0x54, (byte) 0x49, (byte) 0x4d};
    //
    //select file command...
    //   note: file is selected by Tag-ID value in the data field
    public static byte[] COMMAND_SELECT_FILE_SELECT_FILE = {(byte) 0x00, (byte) 0xa4, (byte) 0x00, (byte) 0x0c, (byte) 0x02, (byte) 0x11, (byte) 0x10};
    //
    //get data command for status info...
    //   sets LC=True
    //   sets Data field to the positional name
    //   sets Le=0x00 to tell the TIM to deliver the expected length
    //get TIM status data assuming we will get the return data
    public static byte[] COMMAND_GET_DATA_TIM_STATUS = {(byte) 0x00, (byte) 0xca, (byte) 0x01,(byte)0xf0, (byte)0x00};
    //the get data command for TIM status returns the following data...
    //   CO: TIM-Lebenszyklus
    //get data command for TIM status returns this tag if the TIM lifecycle is C0
    public static byte TAG_TIM_LIFECYCLE = (byte)0xc0;
    //the number of bytes expected to follow the TAG value
    public static byte LEN_TIM_LIFECYCLE = (byte)0x01;
    //the lifecycle value
    public static byte VAL_TIM_LIFECYCLE  = (byte)0x02;
    //
    //the defined lifecycle identifiers...
    public static byte TIM_LIFECYCLE_UNDEFINED = (byte)0x00;
    /**
     * Lifecycle values reported after TAG_TIM_LIFECYCLE; executeCommandGetDataTimStatus returns
     * one of these as an int.
     */
    public static byte TIM_LIFECYCLE_INITIALIZED  = (byte)0x01;
    public static byte TIM_LIFECYCLE_PERSONALIZED  = (byte)0x02;
    public static byte TIM_LIFECYCLE_ACTIVATED  = (byte)0x03;
    public static byte TIM_LIFECYCLE_DEACTIVATED  = (byte)0x04;
    //
    //get data command for extended status info...
    //   sets LC=True
    //   sets Data field to the positional name
    //   sets Le=0x00 to tell the TIM to deliver the expected length
    //get TIM status data assuming we will get the return data
    public static byte[] COMMAND_GET_DATA_TIM_STATUS_EXTENDED = {(byte) 0x00, (byte) 0xca, (byte) 0x01,(byte)0xf1, (byte)0x00};
    //the get data command for TIM status returns the following data...
    //   CO: TIM-Lebenszyklus
    //    2: TIM-Version
    //    4: Steuerpflichtigen-ID
    //    5: Laufende Nummer des TIM
    //    1: TIM-Seriennummer
    //    8: Währungscode
    //    d: Datum (des letzten buchbaren Monats)
    //    b: Sequenznummer für Buchungen
    //    c: Sequenznummer für Tagesabschlüsse
    //
    public static String STARS1 = "******************** ";
    /**
     * Banner pieces placed around log text.
     */
    public static String STARS2 = " ********************";
    
    /**
     * Named numeric literals used by the implementing code; the name always equals the value.
     */
    public static int INT_0 = 0;
    public static int INT_1 = 1;
    public static int INT_2 = 2;
    public static int INT_3 = 3;
    public static int INT_4 = 4;
    public static int INT_5 = 5;
    public static int INT_6 = 6;
    
    /**
     * Shift widths and bases used when assembling multi-byte numbers, e.g. four bytes combine with
     * shifts of 24, 16, 8 and 0.
     */
    public static int INT_8 = 8;
    public static int INT_16 = 16;
    public static int INT_24 = 24;
    public static int INT_32 = 32;
    public static int INT_64 = 64;
    public static int INT_91 = 91;
    public static int INT_100 = 100;
    public static int INT_128 = 128;
    public static int INT_256 = 256;
    
    /**
     * With DOUBLE_0_005, used for scaling amounts to hundredths and rounding half up, e.g. 12.345
     * plus 0.005 truncates to 12.35.
     */
    public static int INT_10000 = 10000;
    
    public static Double DOUBLE_0_005 = .005;
    
    public static int INT_36 = 36;
    
    /**
     * Named byte literals; each name matches its value.
     */
    public static byte BYTE_04 = (byte)0x04;
    public static byte BYTE_05 = (byte)0x05;
    public static byte BYTE_14 = (byte)0x14;
    public static byte BYTE_20 = (byte)0x20;
    public static byte BYTE_23 = (byte)0x23;
    public static byte BYTE_2D = (byte)0x2D;
    public static byte BYTE_2F = (byte)0x2F;
    public static byte BYTE_30 = (byte)0x30;
    public static byte BYTE_3A = (byte)0x3A;
    public static byte BYTE_60 = (byte)0x60;
    public static byte BYTE_7B = (byte)0x7B;
    public static byte BYTE_7F = (byte)0x7F;
    public static byte BYTE_FF = (byte)0xFF;
    
    public static byte BYTE_F0 = (byte)0xF0;
    public static byte BYTE_0F = (byte)0x0F;
    public static byte BYTE_C0 = (byte)0xC0;
    public static byte BYTE_C4 = (byte)0xC4;
    public static byte BYTE_C5 = (byte)0xC5;
    public static byte BYTE_CC = (byte)0xCC;
    public static byte BYTE_D2 = (byte)0xD2;
    public static byte BYTE_D3 = (byte)0xD3;
    public static byte BYTE_E1 = (byte)0xE1;
    public static byte BYTE_E2 = (byte)0xE2;
    public static byte BYTE_E3 = (byte)0xE3;
    public static byte BYTE_E4 = (byte)0xE4;
    public static byte BYTE_E5 = (byte)0xE5;
    /**
     * Holds 0xE6, the same value as TIM_CONTAINER_VAT_6_SPEZIAL_2; code using it gets the sixth
     * VAT container tag.
     */
    public static byte BYTE_E6 = (byte)0xE6;
    public static byte BYTE_E7 = (byte)0xE7;
    public static byte BYTE_E8 = (byte)0xE8;
    public static byte BYTE_E9 = (byte)0xE9;
    public static byte BYTE_9E = (byte)0x9E;
    
    public static byte BYTE_D8 = (byte)0xD8;
    public static byte BYTE_D9 = (byte)0xD9;
    public static byte BYTE_DB = (byte)0xDB;
    public static byte BYTE_DD = (byte)0xDD;
    public static byte BYTE_DE = (byte)0xDE;
    public static byte BYTE_DC = (byte)0xDC;

    
    /**
     * Tags within the extended status reply: TIM version, taxpayer id, and running number of the
     * TIM.
     */
    public static byte TAG_TIMVERSION =  (byte)0xC2;
    public static byte TAG_TPID =  (byte)0xC4;
    public static byte TAG_TPIDNO =  (byte)0xC5;
    
    public static String[]  TAGS_GET_DATA_TIM_STATUS_EXTENDED = {    
        "C0 TIM Lebenszyklus", 
        "C2 TIM Version", 
        "C4 Steuerpflichtigen-ID", 
        "C5 Lfd. Nummer des TIM", 
        "C1 Seriennummer des TIM",
        "C8 Währungscode",
        "CD Datum (des letzten bebuchbaren Monats)",
        "CB Sequenznummer für Buchungen (aktuell)", 
        "CC Sequenznummer für Tagesabschlüsse (aktuell)" 
    };
    
    
    //
    //get data command for which months can be booked...
    //   sets LC=True
    //   sets Data field to the positional name
    //   sets Le=0x00 to tell the TIM to deliver the expected length
    //
    //get TIM status data assuming we will get the return data
    public static byte[] COMMAND_GET_DATA_TIM_BOOKED_MONTH = {(byte)0x00, (byte)0xca, (byte)0x01,(byte)0xf2, (byte)0x00};    
    //the get data command for TIM booked month returns the following data...
    //   CD: Zeitpunkt des ersten Monats, in den gebucht werden kann
    //   CF: Liste der Monate mit Umsatz -- ein Monat mit Umsatz wird als binärer Offset zum ersten Monat, in den gebucht werden kann (-->CD), übertragen
    public static String[]  TAGS_GET_DATA_TIM_BOOKED_MONTH = {        
         "CD Zeitpunkt des ersten Monats, in den gebucht werden kann",
        "CF Liste der Monate mit Umsatz, ein Monat mit Umsatz wird binärer Offset zum ersten Monat, in den gebucht werden kann (--> CD)übertragen"
    };
    
    //
    //read certificate...
    public static byte[] COMMAND_READ_CERTIFICATE =
        {(byte) 0x00,   //CLA: 1 byte
         (byte) 0xb0,   //CMD: 1 byte
         (byte)0x00,
         (byte)0x00,
         (byte)0x80  //require the TIM to return up to 128 bytes
        };
    //
    //transaction...
    //CMD: 5 bytes: 80 40 00 00 00
    //DATA: varies with transaction...
    public static byte[] COMMAND_TRANSACTION =
        {(byte) 0x80,   //CLA: 1 byte
         (byte) 0x40,   //CMD: 1 byte
         (byte)0x00,
         (byte)0x00,
         (byte)0x00  //no Le specified by the application in the transaction command although present as a byte 
        };
    //
    //transaction time and date...
    public static byte[] COMMAND_TRANSACTION_DATE = {(byte)0xcd, (byte)0x04};//Statement date...
    /**
     * Each pair is a tag followed by its fixed value length: four bytes of date, two of time.
     */
    public static byte[] COMMAND_TRANSACTION_TIME = {(byte)0xce, (byte)0x02};//Statement time...
    /**
     * Waiter id tag; its length byte is added at runtime, and the value is limited to 16 bytes.
     */
    public static byte COMMAND_TRANSACTION_WAITER_ID  = (byte)0xc6;
    public static int COMMAND_TRANSACTION_WAITER_ID_MAX_LENGTH = 16;
    /**
     * Tag plus length 0x14, i.e. a 20-byte SHA-1 hash.
     */
    public static byte[] COMMAND_TRANSACTION_HASHVALUE  = {(byte)0xc7,(byte)0x14};//SHA-1 hash value of the elphysical document (appropriate 20 bytes long)...
    /**
     * Currency element with a two-byte value after tag and length.
     */
    public static byte[] COMMAND_TRANSACTION_CURRENCY = {(byte)0xc8,(byte)0x02, (byte)0x03, (byte)0xd2};//Type of currency        
    /**
     * Zero-length elements; only the tag's presence carries meaning.
     */
    public static byte[] COMMAND_TRANSACTION_EXCLUSIV_TAX  = {(byte)0xc9,(byte)0x00};
    /**
     * Training flag; a value of 01 marks a training booking.
     */
    public static byte[] COMMAND_TRANSACTION_TRAININGS_MODUS = {(byte)0xca, (byte)0x00};//Modus--0: no training, 01: training...
    //
    //tags returned by a transaction...
    public static String[]  TAGS_TRANSACTION = {        
        "C4 Steuerpflichtigern-ID", 
        "C5 Lfd. Nummer des TIM",
        "CB Sequenznummer der Buchung",
        "9E Signatur der Buchung",
    };
    //        
    //consumption report...(press the report key r)
    public static byte[] COMMAND_REPORT_SIGNED = { (byte)0x80, (byte)0x42, (byte)0x01, (byte)0x00, (byte)0x0a};
    /**
     * Report instructions differ only in P1: 01 signed, 02 unsigned, 03 span, 04 activate, 05
     * deactivate, each with its own data length in the last byte.
     */
    public static byte[] COMMAND_REPORT_UNSIGNED = {  (byte)0x80, (byte)0x42, (byte)0x02, (byte)0x00, (byte)0x0a};
    /**
     * Span data length 0x14 (20) covers the date and time plus a start and end month element.
     */
    public static byte[] COMMAND_REPORT_SPAN = {  (byte)0x80, (byte)0x42, (byte)0x03, (byte)0x00, (byte)0x14};
    /**
     * Month boundaries for a span report, each with a three-byte value.
     */
    public static byte[] TAG_TIM_MONTH_START = { (byte)0xd0, (byte)0x03};//tag
    public static byte[] TAG_TIM_MONTH_END = { (byte)0xd1, (byte)0x03};
    //
    //TIM activate... 
    public static byte[] COMMAND_REPORT_TIM_ACTIVATE = {(byte)0x80, (byte)0x42, (byte)0x04, (byte)0x00, (byte)0x12};
    /**
     * Transport PIN element with a six-byte value, used only when activating.
     */
    public static byte[] TAG_TIM_TRANSPORT_PIN = {(byte)0xc3, (byte)0x06};
    //
    //deactivate TIM...(setting the last column)
    public static byte[] COMMAND_REPORT_TIM_DEACTIVATE =  { (byte)0x80, (byte)0x42, (byte)0x05, (byte)0x00, (byte)0x0a};


    
    //type of data...
    public static String TYPE_BINAER = "1";
    /**
     * Codes naming how a reply field is decoded for display.
     */
    public static String TYPE_BYTES2STRING = "2";
    public static String TYPE_BYTES2INT = "3";
    public static String TYPE_BYTES2HEXSTRING = "4";
    public static String TYPE_TLV = "5";
    public static String TYPE_BCD_UNSIGNED2STRING = "6";
    public static String TYPE_BCD_SIGNED2STRING = "7";
    public static String TYPE_EMPTY = "8";
    //
    //
    //verify signature...
    public static byte[] COMMAND_VERIFY_SIGNATURE = { (byte)0x80, (byte)0x44, (byte)0x00, (byte)0x00, (byte)0x00};
    //
    //
    //hash...
    //only the last of the blocks contains the last block identifier...
    public static byte[] COMMAND_HASH = { (byte)0x10, (byte)0x2a, (byte)0x90, (byte)0x80, (byte)0x00};
    //number of blocks to hash...
    //the last block in the buffer sets this value which is appended at the completion of the data portion
    public static byte HASH_LAST_BLOCK = (byte)0x00;
    //the length of the hash code value...
    public static Integer HASHCODE_LENGTH = 0x0014;//multiply by 0x0002 when putting out hex to output
    //
    //
    public static String NO_ERROR = "9000";  
    //
    //BP = "business process" identifiers -- TIM container ids...
    public static byte BP_ITEM_QUANTITY = (byte)0xA0;
    //menge;mengeneinheit;beschreibung; einzelpreis_netto;
    public static byte BP_ITEM_UNIT = (byte)0xA1;
    /**
     * Free-text item fields are limited to these byte lengths.
     */
    public static int BP_ITEM_UNIT_MAX_LENGTH = 8;
    
    public static byte BP_ITEM_NAME = (byte)0xA2;
    public static int BP_ITEM_NAME_MAX_LENGTH = 16;
    public static byte BP_ITEM_DISCOUNT_SURCHARGE = (byte)0xAA;
    public static byte BP_ITEM_VOUCHER = (byte)0xAB;
    /**
     * Per-item price containers, one for each VAT rate slot.
     */
    public static byte BP_ITEM_PRICE_1 = (byte)0xB1;
    public static byte BP_ITEM_PRICE_2 = (byte)0xB2;
    public static byte BP_ITEM_PRICE_3 = (byte)0xB3;
    public static byte BP_ITEM_PRICE_4 = (byte)0xB4;
    public static byte BP_ITEM_PRICE_5 = (byte)0xB5;
    public static byte BP_ITEM_PRICE_6 = (byte)0xB6;
    //
    //
    //tax rates...
    public static double STEUERSATZ_STANDARD = 19.0;//19%           
    /**
     * Reduced rate 2 is -1, which marks the slot as not in use rather than a percentage.
     */
    public static double STEUERSATZ_ERMAESSIGT_1 = 7.0;//7%        
    public static double STEUERSATZ_ERMAESSIGT_2 = -1.0;//-1%       
    public static double STEUERSATZ_UNSATZSTEUERFREI =  0.0;//0%   
    public static double STEUERSATZ_SPEZIAL_1 =  10.7;//10.7%  
    public static double STEUERSATZ_SPEZIAL_2 = 5.5;//5.5%  
    
    /**
     * Rates as strings in hundredths of a percent, e.g. 19% is "1900" and 10.7% is "1070".
     */
    public static String STEUERSATZ_STANDARD_STRING = "1900";//19%           
    public static String STEUERSATZ_ERMAESSIGT_1_STRING = "700";//7%        
    public static String STEUERSATZ_ERMAESSIGT_2_STRING = "-1";//-1%       
    public static String STEUERSATZ_UNSATZSTEUERFREI_STRING =  "0";//0%   
    public static String STRING_STEUERSATZ_SPEZIAL_1_STRING =  "1070";//10.7%  
    public static String STRING_STEUERSATZ_SPEZIAL_2_STRING =  "550";//5.5%  

    /**
     * VAT containers 0xE1 to 0xE6 match the six rate slots in order; 0xE7 to 0xE9 are third-party,
     * delivery note and training.
     */
    public static byte TIM_CONTAINER_VAT_1_STANDARD_19_PROZENT = (byte)0xe1;//19% 
    public static Double VAT_19_PROZENT = 19.0;   
    public static String VAT_19_PROZENT_STRING = "1900"; 
    
    
    
    public static byte TIM_CONTAINER_VAT_2_ERMAESSIGT_1_7_PROZENT = (byte)0xe2;//7% 
    public static Double VAT_7_PROZENT = 7.0;   
    public static String VAT_7_PROZENT_STRING = "700"; 
    
    public static byte TIM_CONTAINER_VAT_3_ERMAESSIGT_2 = (byte)0xe3;
    
    public static byte TIM_CONTAINER_VAT_4_UMSATZSTEUERFREI_0_PROZENT = (byte)0xe4;//UST Frei
    public static Double VAT_0_PROZENT = 0.0;   
    public static String VAT_0_PROZENT_STRING = "0"; 
    
    public static byte TIM_CONTAINER_VAT_5_SPEZIAL_1 = (byte)0xe5;  
    public static byte TIM_CONTAINER_VAT_6_SPEZIAL_2 = (byte)0xe6;  
    public static byte TIM_CONTAINER_THIRDPARTY = (byte)0xe7;  
    public static byte TIM_CONTAINER_DELIVERYNOTE = (byte)0xe8;  
    public static byte TIM_CONTAINER_TRAINING = (byte)0xe9;  

    //
    //content of turnover sections
    public static byte TIM_TURNOVER = (byte)0xd8;
    /**
     * Turnover tags: positive and negative turnover, the VAT amount, and the rate.
     */
    public static byte TIM_TURNOVER_NEGATIVE = (byte)0xd9;
    public static byte TIM_TURNOVER_VAT = (byte)0xdb;
    public static byte TIM_TURNOVER_VAT_RATE = (byte)0xdd;
    //
    //content of message item sections
    //whether bcd value is to be signed or not
    public static Boolean BCD_SIGNED = true;
    /**
     * Passed where a BCD value must be encoded with or without a sign.
     */
    public static Boolean BCD_UNSIGNED = false;
    //sequence number tags
    public static byte TIM_SEQ_NO_TRANSACTION = (byte)0xcb;
    /**
     * Sequence number tags for bookings and daily closings; the first and last tags bound a
     * booking range.
     */
    public static byte TIM_SEQ_NO_REPORT = (byte)0xcc;
    public static byte TIM_SEQ_NO_TRANSACTION_FIRST = (byte)0xd2;
    /**
     * Signature element: tag 0x9E with a fixed 48-byte length.
     */
    public static byte TIM_SEQ_NO_TRANSACTION_LAST = (byte)0xd3;
    //TIM_SIGNATURE holds the tag and the length of the signature of a TIM buchung or tagesabschluss
    public static byte[] TIM_SIGNATURE = {(byte)0x9e, (byte)0x30};
    
    
    
    /**
     * Tells whether the TIM is used at all under the given context.
     */
    public Boolean isInsikaActive(ApplicationContext applicationContext);
    
    public String createSignature(DataSet[] dataSets);
    
    //return true if command was successful else false
    public boolean executeCommandSelectFileTimApplication() ;

    //return the TIM status value
    public int executeCommandGetDataTimStatus();
    //execute the command
    public boolean executeCommandGetDataTimStatusExtended();
    /**
     * The command asks for up to 128 bytes, so a longer certificate needs further reads.
     */
    public byte[] execeuteCommandReadCertificate();

    
    
    //consumption report...(press the report key r)
    public String executeCommandReportSigned(Calendar calendar);

    
    //execute monthly financial report
    public String executeCommandReportSpan(Calendar calendar, Calendar monthStart, Calendar monthEnd);
 
    /**
     * The transport PIN goes into the six-byte PIN element.
     */
    public String executeCommandReportTimActivate(Calendar calendar, String transportPin);
    /**
     * Each report method returns the reply as a string.
     */
    public String executeCommandReportDeactivate(Calendar calendar);

    //execute report unsigned...
    public String executeCommandReportUnsigned(Calendar calendar);

    
    /**
     * Rebuilds the booking fields from these arguments and asks the TIM to check the signature
     * of the container.
     */
    public boolean executeCommandVerifySignature(Calendar calendar, 
        String waiterId, 
        byte[] hashValue, 
        Boolean exclusivTax,
        Boolean trainingsModus,
        int seqNo, 
        byte[] container,
        byte[] signature);
        
    //call HASH command for the collection passed in...
    public byte[] executeCommandHash(List<byte[]>collection, Boolean isLastBlock);

}
