/*
 * Client for the licence portal: it posts form parameters over HTTP, gets a Base64 reply and turns
 * it into a LicenceData. activateLicence sends an activation key encrypted with Triple DES, while
 * validateLicence only asks for the stored licence. Both then check the decoded reply for an error
 * element and decrypt it with a key derived from the MD5 hex of lizkey, checkdata and today's
 * date. They then strip tabs, line breaks and low control characters and rewrite namespace
 * prefixes before building the result.
 */
package amadeus.licence.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public final class GastroPortalConnection {
	
	/**
	 * The single eagerly built instance has no instance fields, so all request state lives in
	 * local variables of each call.
	 */
	private static GastroPortalConnection instance = new GastroPortalConnection();
	/**
	 * Marker searched for in the decoded reply; if it is present, the portal sent an error element
	 * instead of a licence.
	 */
	private static String errortext = "<ns2:error";
	private static final Charset utf8coding = Charset.forName("UTF-8");
	
	private GastroPortalConnection(){}
	
	
	public static GastroPortalConnection getInstance() {
		return instance;
	}
	
	
	/**
	 * Encrypts the UTF-8 bytes of cleartext with Triple DES in ECB mode without padding, so their
	 * length must be a multiple of 8. Any failure, including a wrong length, comes back wrapped in
	 * AmadeusGastroException.
	 */
	private byte[] encrypt( String key, String cleartext ) throws AmadeusGastroException {
        try {
                SecretKey deskey = createKey( key );
                Cipher des = Cipher.getInstance( "DESede/ECB/NoPadding");
                des.init( Cipher.ENCRYPT_MODE, deskey );
                byte[] ciphertext = des.doFinal( cleartext.getBytes( utf8coding ));
                return ciphertext;
        }
        catch (Exception e) {
        		throw new AmadeusGastroException(e); 
        }
        
    }
	
	
	private String decrypt( String key, byte[] message ) throws AmadeusGastroException {
        try {
                SecretKey deskey = createKey( key );
                Cipher des = Cipher.getInstance( "DESede/ECB/NoPadding");
                
                des.init( Cipher.DECRYPT_MODE, deskey );
                
                // NoPadding needs whole 8-byte blocks; a 20-byte message, for example, is rejected
                // here with a readable message. This exception is not in the catch list, so it
                // reaches the caller unwrapped.
                if (message.length % 8 != 0) {
                    throw new AmadeusGastroException("Could not decrypt.. message not multipe of 8");
                }
                
                byte[] cleartext = des.doFinal( message );
                return new String( cleartext, utf8coding );
                
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException 
        		| IllegalBlockSizeException | BadPaddingException | IOException | InvalidKeySpecException e) {
                throw new AmadeusGastroException(e);
        }
        
    }
	
	
	/**
	 * DESedeKeySpec uses the first 24 bytes of the UTF-8 key and throws InvalidKeyException if
	 * there are fewer; any extra characters are ignored.
	 */
	private SecretKey createKey(String keyValue) 
	        throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
	 
	        DESedeKeySpec keySpec = new DESedeKeySpec( keyValue.getBytes( utf8coding ));
	 
	        SecretKeyFactory secKeyFactory = SecretKeyFactory.getInstance("DESede");
	        SecretKey key = secKeyFactory.generateSecret(keySpec);
	 
	        return key;
	}
	
	
    /**
     * Posts params as a UTF-8 form and returns the body as text. It returns null when there is no
     * entity or when any exception occurs, which is printed, not thrown. It waits 3 s to connect
     * or get a connection and 2 s between socket reads. A fresh client and cookie store per call
     * means no cookies carry over between requests.
     */
    private String getContent(String url, Map<String, String> params) {
    	String result = null;
    	
    	try{
	        RequestConfig globalConfig = RequestConfig.custom()
	                .setCookieSpec(CookieSpecs.BEST_MATCH)   	
	                .setConnectTimeout(3*1000)
	                .setSocketTimeout(2*1000)
	                .setConnectionRequestTimeout(3*1000)
	                .build();
	        
	        BasicCookieStore cookieStore = new BasicCookieStore();
	    	HttpClientContext httpContext = HttpClientContext.create();
	
	    	httpContext.setCookieStore(cookieStore);
	    	CloseableHttpClient client = HttpClients.custom()
	    										.setDefaultRequestConfig(globalConfig)
	    										.setDefaultCookieStore(cookieStore)
	    										.build();
	    	
	        HttpPost post  = new HttpPost(url); 
	
	        List<NameValuePair> nvps = new ArrayList<>();
	        if( params != null ) {
	        	Set<String> keys = params.keySet();
	        	for (Iterator<String> i = keys.iterator(); i.hasNext();) {
	        		final String key = (String) i.next();
	        		nvps.add(new BasicNameValuePair(key, params.get(key)));
	        	}   
	        }
	        
	        post.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));	        
	        
	        CloseableHttpResponse res = client.execute(post);
	        
	        HttpEntity httpEntity = res.getEntity();
	        if(httpEntity != null){
	        	
	        	InputStream input= httpEntity.getContent();
	        	
	        	List<Byte> charBuffer =  new ArrayList<Byte>();
	        	byte[] subResult = new byte[2048];            	
	        	
	        	// The body is read in 2048-byte chunks, each decoded as UTF-8 and appended until
	        	// read returns -1.
	        	int read= input.read(subResult);
	        	final StringBuffer sb = new StringBuffer();
	        	while( read != -1 ){
	        		sb.append(new String(subResult, utf8coding));
	        		subResult = new byte[2048];
	        		read= input.read(subResult);
	        	}  

	        	result = sb.toString();
	        	input.close();
	        }
	        
    	}catch(Exception e){
    		e.printStackTrace();
    	}            
        
        return result;
	}
    
    
    /**
     * Counts the server as reachable when a POST to serviceURL + "ping" returns any body.
     * serviceURL must end with its path separator, because the name is appended directly.
     */
    public boolean isReachableServer( String serviceURL ) {
    	boolean isConnect = false;
    	try {
	        String checkURL = serviceURL + "ping";
	        String res = getContent( checkURL, null );
	        if( res != null )
	        	isConnect = true;
        
    	} catch( Exception e ) {
    		e.printStackTrace();
    	}
    	
    	return isConnect;
    }
	
	public LicenceData activateLicence(String serviceURL, int betriebsnummer, int iface, String lizkey, String checkdata ) 
			throws AmadeusGastroException {
		final SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
		
		
		// Triple DES key: lizkey, then eight zeros, then today's date as ddMMyyyy. With an
		// 8-character lizkey this is exactly the 24 bytes DESedeKeySpec uses, e.g. "ABCDEFGH" +
		// "00000000" + 8 date digits.
		final String key = ""+ lizkey + String.format("%08d", 0) + format.format( new Date());		
		
		String activationKey = "";
		try {
			activationKey = Base64.encodeBase64String(encrypt( key, checkdata));
		}
		catch (AmadeusGastroException e) {			
			// Wrapping again means the caller finds the original failure as the cause of the
			// cause.
			throw new AmadeusGastroException(e);
		}
        
        final Map<String, String> params = new HashMap<>();
        params.put("betriebsnummer", String.valueOf(betriebsnummer));
        params.put("lizkey",lizkey);
        params.put("activationkey", activationKey);
        params.put("iface", String.valueOf(iface));
        
        
        final String url = serviceURL + "activate";
        String enc = getContent( url, params );

        // A null reply (failed request) or a blank reply stops here, because both the error check
        // and decryption need content.
        if( StringUtils.trimToNull( enc ) == null ) {
        	throw new AmadeusGastroException("keine Antwort vom Portal erhalten");   
        }
        String errorStr = null;
		byte[] licenseText = null;
		
		licenseText = Base64.decodeBase64( enc );
		// This String, built with the platform default charset, is used only to search for the
		// error marker; decryption uses the raw bytes.
		errorStr = new String( licenseText );
		
        if( StringUtils.contains( errorStr, errortext ) ) {
        	// substringBetween returns null if either tag is missing, and the message then reads
        	// "null".
        	String errortext = StringUtils.substringBetween( errorStr, "<ns2:errortext>", "</ns2:errortext>" );
        	throw new AmadeusGastroException("Activate: Error vom Gastroportal erhalten: " + errortext);
        }
         
		
		// Reply key: lowercase MD5 hex of lizkey + checkdata + today's date. The date is read
		// again here, so it matches the request key only while the day is unchanged.
		String licenseKey2 = lizkey + checkdata + format.format( new Date());
		String md5 = md5( licenseKey2 );
			
		// unescapeXml turns entities such as &lt; back into characters before the text is cleaned.
		String convString = StringEscapeUtils.unescapeXml( decrypt( md5, licenseText ));
		final String substring1 = "organisation";
		final String substring2 = "organization";
		// Every occurrence is rewritten, in tag names and element text alike.
		convString = StringUtils.replace( convString, substring1, substring2 );

		// Tabs, carriage returns and line feeds are removed everywhere, including inside element
		// text, leaving one unbroken line.
		convString = StringUtils.replace( convString, "\t", "" );
		convString = StringUtils.replace( convString, "\r", "" );
		convString = StringUtils.replace( convString, "\n", "" );		
		convString = StringUtils.replace( convString, "\n", "" );
		
		
		try {
			// An encoding exception is only printed, and processing goes on with the text as it
			// was.
			convString = removehex0( convString );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		convString = removeNotUsedNamespaces( convString );
		
		
		LicenceData licenceData = new LicenceData( convString ); 
		
		return licenceData;
		
	}
	
	
	/**
	 * Writes each byte as a signed decimal followed by a space, e.g. {-1, 16} gives "-1 16 ".
	 */
	String byte2Hex(byte[] bytes) {
		StringBuilder sbuf = new StringBuilder();
		for (byte b : bytes) {
			sbuf.append(Byte.toString(b));
			sbuf.append(" ");
		}
		return sbuf.toString();
	}
	
	
	/**
	 * Lowercase hex of the MD5 digest. BigInteger drops leading zero digits, so the result can be
	 * shorter than 32 characters. Input bytes use the platform default charset, and the method
	 * returns null if MD5 is unavailable.
	 */
	private String md5(String text) {
        MessageDigest msgDigest = null;
        try {
                msgDigest = MessageDigest.getInstance("MD5");
                msgDigest.update(text.getBytes(), 0, text.length());
                String md5Hash = new BigInteger(1, msgDigest.digest()).toString(16);
                return "" + md5Hash;
        } catch (NoSuchAlgorithmException e) {
                return null;
        }

	}
	
	
	/**
	 * Posts betriebsnummer and iface to checklicense. lizkey and checkdata are never sent; they
	 * only derive the decryption key.
	 */
	public LicenceData validateLicence(String serviceURL, int betriebsnummer, int iface, String lizkey, String checkdata ) 
			throws AmadeusGastroException {
		final SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
		String url = null;
		
		final Map<String, String> params = new HashMap<>();
        params.put("betriebsnummer", String.valueOf(betriebsnummer));
        params.put("iface", String.valueOf(iface));
		
        url = serviceURL + "checklicense";
        
		String enc = getContent( url, params );

		if( StringUtils.trimToNull( enc ) == null ) {
			throw new AmadeusGastroException("keine Antwort vom Portal erhalten");   
		}
		
		String licenseKey2 = lizkey + checkdata + format.format( new Date());
		String md5 = md5( licenseKey2 );
		String errorStr = null;        
		byte[] licenseText = null;
		
		// Decoded once as UTF-8 for the error check and again below as raw bytes for decryption.
		String temp = new String(Base64.decodeBase64( enc.getBytes() ), utf8coding );
		errorStr = temp;
		
		try {
			// A portal error thrown here is caught by the first catch below and rewrapped, so its
			// message becomes the cause.
			if( StringUtils.contains( errorStr, errortext ) ) {
				String errortextStr = StringUtils.substringBetween( errorStr, "<ns2:errortext>", "</ns2:errortext>" );
				throw new AmadeusGastroException("Validate: Error vom Gastroportal erhalten: " + errortextStr);
			}
			licenseText = Base64.decodeBase64( enc );
			String convString = StringEscapeUtils.unescapeXml( decrypt( md5, licenseText ));
			final String substring1 = "organisation";
			final String substring2 = "organization";
			String convstringTemp = StringUtils.replace( convString, substring1, substring2 );
			convstringTemp = StringUtils.replace( convstringTemp, "\t", "" );
			convstringTemp = StringUtils.replace( convstringTemp, "\r", "" );
			convstringTemp = StringUtils.replace( convstringTemp, "\n", "" );		
			convstringTemp = StringUtils.replace( convstringTemp, "\n", "" );	
			
			convString = removehex0( convstringTemp );
			
			convString = removeNotUsedNamespaces( convString );
			
			LicenceData licenceData = new LicenceData( convString ); 
			return licenceData;			
		}
		catch(AmadeusGastroException e) {
			throw new AmadeusGastroException( e );
		}
		catch (UnsupportedEncodingException e) {
			// removehex0 declares this exception, so it is mapped to a fixed message.
			throw new AmadeusGastroException("falsches Encoding");
		}
		catch (NullPointerException e) {
			throw new AmadeusGastroException("keine Antwort vom Portal");
		}	
	}
	
	
	/**
	 * Drops the ns2: prefix from every element and then restores it on tags starting with licence.
	 * For example, "<ns2:licence><ns2:name>" becomes "<ns2:licence><name>", and a tag such as
	 * "<licenceKey" would also gain the prefix.
	 */
	private String removeNotUsedNamespaces( String licence ) {
		String licenceWithoutNamespace = licence;
		licenceWithoutNamespace = StringUtils.replace( licenceWithoutNamespace, "<ns2:", "<" );
		licenceWithoutNamespace = StringUtils.replace( licenceWithoutNamespace, "</ns2:", "</" );
		
		final String startTag = "<licence";
		final String newStartTag = "<ns2:licence";
		licenceWithoutNamespace = StringUtils.replace( licenceWithoutNamespace, startTag, newStartTag );
		final String endTag = "</licence";
		final String newEndTag = "</ns2:licence";
		licenceWithoutNamespace = StringUtils.replace( licenceWithoutNamespace, endTag, newEndTag );
		
		return licenceWithoutNamespace;
	}

	/**
	 * Keeps every character except U+0000 to U+0008. Tab, line feed and carriage return (9, 10,
	 * 13) fall outside that range, which is why the callers remove them separately with replace.
	 */
	private String removehex0(String in) throws UnsupportedEncodingException {
		StringBuilder stringBuilder = new StringBuilder();
		for (char c : in.toCharArray()) {			
			if (c < 0 || c > 8 ) {
				stringBuilder.append(c);
			} 
		}
		return stringBuilder.toString();
	}
	
}
