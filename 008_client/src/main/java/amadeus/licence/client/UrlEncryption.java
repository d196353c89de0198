/*
 * Reversible string scrambling: each character is XORed with the repeating class key, and Base64
 * carries the result as text. Applying the XOR twice restores the input, so decryptString just
 * calls encryptString. main runs one round trip through encode64 and decode64 and prints all three
 * strings.
 */
package amadeus.licence.client;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;

public class UrlEncryption {
    static final String key = "Amadeus";
	
    private static String encryptString( String encrypt ) { 
        StringBuffer out = new StringBuffer( encrypt );
        final int len = encrypt.length();
        final int keyLen = key.length();

        // j cycles through the key: with a 7-character key, input index 7 uses key character 0
        // again.
        for( int i = 0, j = 0; i < len; i++, j++ ) {
        	if( j >= keyLen )
        		j = 0;
        	// The XOR of two chars stays within 16 bits, so the cast loses nothing and the length
        	// never changes.
        	out.setCharAt( i, (char)(encrypt.charAt(i) ^ key.charAt(j))); 
        }
         
        return out.toString(); 
    } 
         
    
	/**
	 * Decryption is the same operation, because (c ^ k) ^ k == c.
	 */
	static String decryptString( String decrypt ) { 
	    return encryptString( decrypt );
	} 

	    
	static String decode64( String in ) { 
		return new String( Base64.decodeBase64( in ), Charset.forName( "UTF-8" ));
	}

	
	private static String encode64( String plainString ) {
		return Base64.encodeBase64String( plainString.getBytes() );
	}


	public static void main(String[] args) {  
        String plainString = "Somebody complimented my driving today. There was a note on my car which said \"PARKING FINE\". So that was nice! - Tommy Cooper.";  
    
        String encrypted = encode64( encryptString( plainString ));
        String decrypted = decryptString( decode64( encrypted ));  
    
        System.out.println( "Original string:  " + plainString );
        System.out.println( "Encrypted string: " + encrypted );
        System.out.println( "Decrypted string: " + decrypted );
	}
	
}
