/*
 * Connects to each smart card terminal that reports an inserted card. For each card it reads the
 * CIN and the signature certificate through the ICashRegisterSmartCard that
 * CashRegisterSmartCardFactory returns, prints the certificate details and extensions, and then
 * times a run of test signatures. All output goes through writeOutput, which prints to the console
 * and appends to the log file named by the first argument. That path is kept in the static
 * fileNameAndPath, so main must set it before the first write. Any exception in main is printed
 * and ends the run, skipping any cards not yet handled.
 */
package amadeus.branch.rksv.tools;

import amadeus.branch.rksv.common.CashBoxUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * SmartCard-Checker methods. 
 * Not to use in a SmartCash-Application (like a POS-System/Kassa). <br/>
 * This class is for testing and checking the connected SmartCards
 */
public class SmartCardCheck {


	/**
	 * Log file path; the empty default means writeOutput only prints to the console.
	 */
	private static String fileNameAndPath = "";
	
	public static void main(String[] args) {

		try {

			
			if(args.length > 0) {
				fileNameAndPath = args[0];
			}
			
			writeOutput("Musterkassen AG *** Amadeus II *** Registrierkassensicherheitsverordnung (RKSV)");
			writeOutput("");
			writeOutput("*** ************************************************** ***");
			writeOutput("*** Test - Signaturerstellungseinheit (SmartCard Test) ***");
			writeOutput("*** ************************************************** ***");
			writeOutput("*** "); 
			// Console only: outFile is false, so the line naming the log file is not written into
			// the log itself.
			writeOutput("*** Protokoll-Datei: " + fileNameAndPath, false, true);
			writeOutput("*** ", false, true);

			
			// Find all attached Cards
			List<Card> cards = getAttachedCards();
			ICashRegisterSmartCard cashRegisterSmartCard;

			for (int i = 0; i < cards.size(); i++) {

				Card myCard = cards.get(i);
			
				// The factory picks the implementation for this card; every later call in this
				// iteration goes through the returned object.
				cashRegisterSmartCard = CashRegisterSmartCardFactory.createInstance(myCard);
			
				// ######################################
				// CIN der verbundenen Signaturkarte abfragen
				// ######################################
				String cin = cashRegisterSmartCard.getCIN();			

				
				writeOutput("*** ############################");
				writeOutput("*** " + (i+1) + ".Signaturerstellungseinheit");
				writeOutput("*** ############################");
				writeOutput("CIN - Signaturvertragsnummer  : " + cin);
				
				
				// ######################################
				// Signatur-Zertifikat abfragen
				// ######################################
				X509CertificateHolder cert = cashRegisterSmartCard.getCertificate();

				writeOutput("Zertifikat Subject            : " + cert.getSubject().toString());
				
				String certSerialDec = cashRegisterSmartCard.getCertificateSerialDecimal();

				writeOutput("Zertifikats-Seriennummer (Dec): " + certSerialDec);

				String certSerialHex = cashRegisterSmartCard.getCertificateSerialHex();

				writeOutput("Zertifikats-Seriennummer (Hex): " + certSerialHex);

				
				// ######################################
				// Signatur-Zertifikat (base64-encoded) anzeigen
				// ######################################
				boolean compress = false;
				// DER encoding of the certificate, base64-encoded with the compress flag set to
				// false before printing.
				byte[] encodedCert = cert.getEncoded();
				String signatureCertificate = CashBoxUtils.base64Encode(encodedCert, compress);
				
				writeOutput("Signatur-Zertifikat           : ");
				writeOutput(signatureCertificate);

				writeOutput("");
				writeOutput("OID (id-ce-subjectAltName)    : 2.5.29.17");
				
				// Prints each extension's raw octets converted to a String with the platform
				// charset, so binary extension content may show as unreadable characters.
				List<ASN1ObjectIdentifier> lstExtensionOIDs = cert.getExtensionOIDs();
				for(ASN1ObjectIdentifier oid : lstExtensionOIDs) {
					Extension extensionfromOID = cert.getExtension(oid);
		            ASN1OctetString seq= extensionfromOID.getExtnValue();
		            String value = new String(seq.getOctets());
		            writeOutput("OID = " + oid.getId() + " ==> Value = " + value);
				}				
							
				
				// ############################################
				// Signatur-Test
				// ############################################

				
				// 32 bytes long SHA256-hash
				byte exampleSha256Hash[] = new byte[] {-29,-80,-60,66,-104,-4,28,20,-102,-5,-12,-56,-103,111,-71,36,39,-82,65,-28,100,-101,-109,76,-92,-107,-103,27,120,82,-72,85};

        String exampleCardPIN = "123456";

          writeOutput("");
          writeOutput("--------------");
          writeOutput("Signatur-Test:");
          writeOutput("--------------");
					 
					// Erste Signatur mit Applet-Auswahl, danach wiederholte Signaturen ohne Auswahl
            int amountOfSignatures = 10;
		        long start = System.currentTimeMillis();
						// The first call selects the applet; the loop then reuses that selection
						// for ten more signatures of the same hash. start is taken before this
						// selecting call, so the elapsed time includes it as well as the ten loop
						// calls.
						byte exampleSignature[] = cashRegisterSmartCard.doSignatur(exampleSha256Hash, exampleCardPIN);
						for(int j = 1; j <= amountOfSignatures; j++ ) {
                exampleSignature = cashRegisterSmartCard.doSignaturWithoutSelection(exampleSha256Hash, exampleCardPIN);
						    writeOutput("Signature " + j + " / " + amountOfSignatures);
						}
			      long end = System.currentTimeMillis();
            long elapsedTime = end - start;
            
            // Milliseconds divided by 1000.0 give seconds as a double; e.g. 2500 ms prints 2.5
            // seconds in total and 0.25 seconds per signature.
            writeOutput("Needed " + (elapsedTime/1000.0) + " seconds for " + amountOfSignatures + " signatures ");
   		      writeOutput("That's  " + (elapsedTime/1000.0/(double)amountOfSignatures) + " seconds per signature");
            writeOutput("");
            
	}

		
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
		Date currentTime = new Date();
		writeOutput(formatter.format(currentTime));
		writeOutput("Amadeus II");
		writeOutput("Musterkassen AG");		
		writeOutput("");
		
		// The closing note naming the log file appears only when a path was given as argument.
		if(fileNameAndPath != "") {
			writeOutput("Ergebnisse in Protokolldatei '" + fileNameAndPath + "'.");
			writeOutput("");
		}

		writeOutput("Programm beendet.");
	

	} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Find all attached Cards
	 * @return the connected cards
	 */
	private static List<Card> getAttachedCards() {

        TerminalFactory factory;
        try {
            // Prefer the PC/SC provider; if it is not available, fall back to the platform default
            // factory.
            factory = TerminalFactory.getInstance("PC/SC", null);
        } catch (NoSuchAlgorithmException e) {
            factory = TerminalFactory.getDefault();
        }
        CardTerminals cardTerminals = factory.terminals();
        
		// Initial capacity only; more than five cards are still collected.
		List<Card> cards = new ArrayList<Card>(5);
        try {
			// Connects with protocol "*" so that any protocol the card offers is accepted. A
			// terminal whose connect fails is printed and skipped, so the list can be shorter than
			// the terminal list or empty.
			for(CardTerminal terminal : cardTerminals.list(CardTerminals.State.CARD_INSERTION)) {
				try {
					Card card = terminal.connect("*");
					cards.add(card);
				} catch (CardException e) {
					e.printStackTrace();
				}
			}
		} catch (CardException e) {
			e.printStackTrace();
		}
        return cards;
    }
	
	/**
	 * Writes Output to Console and to the log file given as first program argument
	 * 
	 * @param output
	 */
	private static void writeOutput(String output) {
		// Default: write to the console and, if a path is set, to the log file.
		writeOutput(output, true, true);
	}
	

	/**
	 * Writes Output to Console and/or to the log file given as first program argument
	 * 
	 * @param output
	 */
	private static void writeOutput(String output, boolean outFile, boolean outScreen) {
		
		// Any failure here is swallowed, so logging problems never stop the card check.
		try {
		
			if(outScreen) {
				System.out.println(output);
			}
			
			// The file is reopened in append mode for every line, so content from earlier runs
			// stays, and close writes each line out right away.
			if(outFile && fileNameAndPath != "") {
				
					PrintWriter writer = null;
					try {
						writer = new PrintWriter(new FileOutputStream(new File(fileNameAndPath), true));
						writer.println(output);
						writer.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(writer != null)
						writer.close();

				}
		} catch (Exception e) {
			// Do nothing - Output goes into nirvana ...
		}
	}

}
