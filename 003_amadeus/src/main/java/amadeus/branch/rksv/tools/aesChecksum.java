/*
 * Console tool that either generates a new AES-256 key with its checksum and saves both to a text
 * file, or shows the checksum for a key read from that file or typed by the user. main reads one
 * menu choice from standard input and branches on it. readAesAndChecksum parses the line format
 * that writeAesAndChecksum writes. calcCheckSumFromKey derives the checksum, and checkValSum
 * compares it against a given one. The file is aes_checksum.txt in the working directory, or
 * inside the directory given as first argument.
 */
package amadeus.branch.rksv.tools;

import amadeus.branch.rksv.common.CashBoxUtils;
import amadeus.branch.rksv.common.CryptoUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Checksum - methods for AES-Operations. 
 * Not to use in a SmartCash-Application (like a POS-System/Kassa). <br/>
 * This class is for testing and checking AES-Keys and AES-checksums
 */
public class aesChecksum {

	public static void main(String[] args) {
		
		String fileNameAndPath = "aes_checksum.txt";
		
		if(args.length > 0) {
			// A directory argument gets the fixed file name appended, e.g. "keys" becomes
			// "keys/aes_checksum.txt".
			fileNameAndPath = args[0] + "/aes_checksum.txt";
		}
		
		String base64AESKey = null;
		String base64AESKeyCheckSum = null;
		Scanner scanner = new Scanner(System.in);

		System.out.println("Musterkassen AG *** Amadeus II *** Registrierkassensicherheitsverordnung (RKSV)");
		System.out.println("");
		System.out.println("*** ********************** ***");
		System.out.println("*** AES-Key und Pruefsumme ***");
		System.out.println("*** ********************** ***");
		System.out.println("*** "); 
		System.out.println("*** AES-Key-Datei: " + fileNameAndPath); 
		System.out.println("*** ");
		System.out.println("Eingabe = 1 --> Neuen AES-Key und Pruefsumme erzeugen");
		System.out.println("Eingabe = 2 --> Pr\u00fcfsumme f\u00fcr AES-Key anzeigen");
		
		String userInput = null;
		Boolean inputOk = false;
		
		// Runs once. With no line available (closed input) it goes on with an empty choice, which
		// falls into the invalid-input branch.
		while (!inputOk) {
			if (scanner.hasNextLine()) {
				userInput = scanner.nextLine();
				inputOk = true;
			} else {
				// No User-Input, continue with empty input
				userInput = "";
				inputOk = true;
			} 
		}
		
		// Option "Pruefsumme fuer AES-Key anzeigen"
		if(userInput.equals("2")) {
			
			// AES-Key und Pruefsumme aus Datei lesen
			String result = readAesAndChecksum(fileNameAndPath);
						
			// Get AES-Key und Pruefsumme
			if(result != null && !result.equals("")) {
				
				// Splits the "key;checksum" result; a file with only a key line yields one element
				// and leaves the checksum null.
				String[] arr = result.split(";");				
				if(arr.length > 0)
					base64AESKey = arr[0];
				if(arr.length > 1)
					base64AESKeyCheckSum = arr[1];
				
				System.out.println("AES-Key            in der Datei '" + fileNameAndPath + "' = " + base64AESKey);
				System.out.println("AES-Key Pruefsumme in der Datei '" + fileNameAndPath + "' = " + base64AESKeyCheckSum);
				System.out.println("");

				System.out.println("AES-Key: " + base64AESKey);
				System.out.println("<Enter>-Taste = Pruefsumme f\u00fcr AES-Key " + base64AESKey + " anzeigen");
				System.out.println("o d e r");
				System.out.println("<AES-Key> eingeben: ");
				
			} else {
				// Kein AES-Key in der Datei gefunden
				System.out.println("AES-Key in der Datei '" + fileNameAndPath + "' nicht gefunden.");
				System.out.println("Bitte AES-Key eingeben: ");
			}
			
			// Second prompt: an empty line (Enter) keeps the key from the file, and any other text
			// replaces it.
			userInput = null;
			if (scanner.hasNextLine()) {
				userInput = scanner.nextLine();
			} else {
				userInput = "";
			}
			
			// System.in is closed here; no further console input is read after this point.
			scanner.close();
			
			// Check if user input was not empty
			if(!userInput.isEmpty()) {
				// Use User input -> AES-Key
				base64AESKey = userInput;
			}
			
			// Pruefe AES-Key auf Laenge
			byte[] aesBytes = CashBoxUtils.base64Decode(base64AESKey, false);
			
			// Check if AES-Bytes-Count is 32 (-> AES-256)bytes
			if(aesBytes.length != 32) {
				// Only a key that decodes to exactly 32 bytes is accepted; e.g. a 16-byte AES-128
				// key lands here and gets no checksum.
				System.out.println("ERROR:");
				System.out.println("ERROR: AES-Key != 32 Bytes lang (AES-256)");
				System.out.println("ERROR:");
			
			} else {
				// AES-Key-Laenge ist OK
				
				// Pruefsumme vom angegebene AES-Key ermitteln.
				int N = 3;
				String valSum = null;
				try {
					// N is 3, the same as in the generate branch, so a key read from the file gets
					// a checksum comparable with the one saved next to it.
					valSum = calcCheckSumFromKey(base64AESKey, N);
				} catch (NoSuchAlgorithmException e) {
					System.out.println("SHA256-hash algorithm not available, please check your JVM installation.");
					// Exits with status 0 even on this error.
					System.exit(0);
				}
	
				System.out.println("");
				System.out.println("========================================================== ===");
				System.out.println("=== Pruefsumme vom angegebene AES-Key ermitteln.           ===");
				System.out.println("=== ====================================================== ===");
				
				System.out.println("AES-Key            = " + base64AESKey);
				System.out.println("AES-Key Pruefsumme = " + valSum);
			}
			
		// Option "Neuen AES-Key und Pruefsumme erzeugen"
		} else if( userInput.equals("1")) {
			
			// Registers Bouncy Castle and requires the unlimited strength policy before creating a
			// 256-bit key; without the policy the tool exits.
			Security.addProvider(new BouncyCastleProvider());
			if (!CryptoUtils.isUnlimitedStrengthPolicyAvailable()) {
				System.out.println("Your JVM does not provide the unlimited strength policy. "
						+ "However, this policy is required to enable strong cryptography "
						+ "(e.g. AES with 256 bits). Please install the required policy files.");
				System.exit(0);
			}
	
			// Create AES-Key
			System.out.println("");
			System.out.println("=== ===================================================== ===");
			System.out.println("=== Erzeugter AES-Key und Pr\u00fcfsumme vom erzeugten AES-Key ===");
			System.out.println("=== ===================================================== ===");
			System.out.println("===");
			System.out.println("=== Ergebnis in Datei '" + fileNameAndPath + "' gespeichert.");
			System.out.println("===");
	
			SecretKey secretKey = CryptoUtils.createAESKey();
			// The raw key bytes are base64-encoded, and this string, not the raw bytes, is what
			// the checksum hashes.
			base64AESKey = CashBoxUtils.base64Encode(secretKey.getEncoded(), false);
		
			System.out.println("AES-Key           = " + base64AESKey);
	
			// Create checksum from AES-Key
			int N = 3;
			String valSum = null;
			try {
				valSum = calcCheckSumFromKey(base64AESKey, N);
			} catch (NoSuchAlgorithmException e) {
				System.out.println("SHA256-hash algorithm not available, please check your JVM installation.");
				System.exit(0);
			}
	
			System.out.println("AES-Key Pr\u00fcfsumme = " + valSum);
		
			// Write AES-Key and checksum to file
			writeAesAndChecksum(fileNameAndPath, base64AESKey, valSum);
	
		} else {
			System.out.println("");
			System.out.println("Eingabe fehlerhaft !");
		}
	
		
		System.out.println("");
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
		Date currentTime = new Date();
		System.out.println(formatter.format(currentTime));
		System.out.println("Amadeus II");
		System.out.println("Musterkassen AG");		
		System.out.println("");
		System.out.println("Programm beendet.");
	}

	
	/**
	 * Save AES-Key and checksum to file
	 * 
	 * @param fileNameAndPath
	 * @param base64AESKey
	 * @param checksum
	 */
	private static void writeAesAndChecksum(String fileNameAndPath, String base64AESKey, String checksum) {

		PrintWriter writer;
		try {
			// PrintWriter with a file name truncates an existing file, so a new key replaces the
			// previous one. Errors are only printed, and the key is then shown on screen but not
			// saved.
			writer = new PrintWriter(fileNameAndPath, "UTF-8");
			writer.println("Amadeus II - Registrierkassensicherheitsverordnung - RKSV");
			writer.println("");
			// These label prefixes must stay in step with readAesAndChecksum, which cuts off the
			// first 20 characters of each matching line.
			writer.println("AES-Key           = " + base64AESKey);
			writer.println("AES-Key Pr\u00fcfsumme = " + checksum);
			writer.println("");
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
			Date currentTime = new Date();
			writer.println(formatter.format(currentTime));
			writer.println("Amadeus II");
			writer.println("Musterkassen AG");
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Read AES-Key and checksum from file
	 * 
	 * @param fileNameAndPath
	 * @return 	AES-Key + ";" + Pruefsumme  
	 */
	private static String readAesAndChecksum(String fileNameAndPath) {
		
		String line;
		String aesKey = "";
		BufferedReader br = null;
	
		try {
			br = new BufferedReader(new FileReader(fileNameAndPath));
			
			while ((line = br.readLine()) != null)  {
				// Both labels are exactly 20 characters long ("AES-Key", padding, "= " and
				// "AES-Key Prüfsumme = "), so substring(20) leaves just the value. The checksum is
				// appended after a ';', and a repeated key line restarts the result.
				if(line.startsWith("AES-Key           = "))
					aesKey = line.substring(20);
				else if (line.startsWith("AES-Key Pr\u00fcfsumme = "))
					aesKey = aesKey + ";" + line.substring(20);
			}
			
			br.close();
			
		} catch (Exception ex) {
			// A missing or unreadable file is not reported: the reader is closed and whatever was
			// collected so far, usually "", is returned.
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
		return aesKey;
	}
	

	/**
	 * Check AES-Key and checksum
	 * 
	 * @param numberOfBytes
	 * @param base64AESKey
	 * @param userCheckSum
	 * @return		true - if user checksum matches calculated checksum
	 */
	public static boolean checkValSum(int numberOfBytes, String base64AESKey, String userCheckSum) {
		
		String calculatedCheckSum = null;
		try {
			calculatedCheckSum = calcCheckSumFromKey(base64AESKey, numberOfBytes);
		} catch (NoSuchAlgorithmException e) {
			System.out.println("SHA256-hash algorithm not available, please check your JVM installation.");
			System.exit(0);
		}
		
		// Recomputes the checksum with the given byte count and compares the strings exactly; a
		// null userCheckSum gives false.
		return calculatedCheckSum.equals(userCheckSum);
	}
	
	
	/**
	 * Create checksum from AES-Key
	 * 
	 * @param base64AESKey
	 * @param numberOfBytes
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static String calcCheckSumFromKey(String base64AESKey, int numberOfBytes) throws NoSuchAlgorithmException {

		// Hashes the bytes of the base64 text in the platform charset, not the decoded key bytes;
		// base64 text is ASCII, so common charsets give the same bytes.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(base64AESKey.getBytes());

		byte[] hashValue = md.digest();
		byte[] hashValueBytes = new byte[numberOfBytes];
		// numberOfBytes must lie between 0 and 32, the SHA-256 length. A larger value makes
		// arraycopy throw, and a negative one fails when the array is created.
		System.arraycopy(hashValue, 0, hashValueBytes, 0, numberOfBytes);

		// Die ersten <numberOfBytes> Bytes des Hashes base64-codiert
		String base64ValueValidation = CashBoxUtils.base64Encode(hashValueBytes, false);

		// Die abschliessenden "=" entfernen
		base64ValueValidation = base64ValueValidation.replace("=", "");

		// Example: 3 bytes encode to 4 base64 characters with no padding, so nothing is removed. 4
		// bytes encode to 6 characters plus "==", and removing the padding leaves 6.
		return base64ValueValidation;
	}
}
