/*
 * Holds the outcome of one verification step as a node in a tree: an identifier, a state,
 * messages, string-keyed input and output maps, a timestamp and a list of child results. Inputs
 * and outputs are stored under the name() of a VerificationInputOutput constant, and the typed
 * accessors wrap stored strings back into VerificationProperty objects. Jackson reads and writes
 * the fields directly, leaves out empty values and skips the stack trace and the i18n message ID
 * and parameters; toString hands the object to RKObjectMapper. The copy constructor clones the
 * whole tree so that a copy's maps, array, date and child list can change without touching the
 * original.
 */
package at.prilara.regkassen.verification.common.data;

import at.prilara.regkassen.verification.common.rpc.DateTimeWithTimeZoneDeserializer;
import at.prilara.regkassen.verification.common.rpc.DateTimeWithTimeZoneSerializer;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Getters and setters are hidden from Jackson, so getters such as getOutput, which create empty
 * maps, are not called during serialization, and private fields are still written; NON_EMPTY omits
 * null values and empty maps, lists and strings.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_EMPTY) 
public class VerificationResult {
	// the identifier for the result, e.g. "RECEIPT_FULL":
	protected VerificationID verificationId;
	
	protected int version;
	
	protected String verificationName;
	protected String verificationTextualDescription;
	
	protected VerificationState verificationState; 
	protected String verificationResultDetailedMessage;
	
	/**
	 * Kept in memory and in copies but never serialized.
	 */
	@JsonIgnore
	protected String stackTrace;
	
	/**
	 * Set together with detailedMsgParams through setDetailedMessage; both are ignored by Jackson,
	 * so they do not survive a JSON round trip but are kept by the copy constructor.
	 */
	@JsonIgnore
	protected I18nDetailedMessageID detailedMsgID;
	
	@JsonIgnore
	protected String[] detailedMsgParams;
	
	/**
	 * Keys are VerificationInputOutput names; the map stays null until the first write or the
	 * first getter call.
	 */
	protected Map<String,String> input;
	
	private Map<String,String> output;
	
	@JsonSerialize(using=DateTimeWithTimeZoneSerializer.class) 
	@JsonDeserialize(using=DateTimeWithTimeZoneDeserializer.class)
	private Date verificationTimestamp;
	
	/**
	 * In XML the children are wrapped in a verificationResultList element, each child written as a
	 * verificationResult element.
	 */
	@JacksonXmlElementWrapper(localName = "verificationResultList")
    @JacksonXmlProperty(localName = "verificationResult") 
	protected List<VerificationResult> verificationResultList;
	
	
	/**
	 * Leaves every field null or zero; Jackson uses it when reading results back.
	 */
	public VerificationResult() {
		
	}
	
	/**
	 * A null collection, array or date in the source stays null in the copy instead of becoming
	 * empty; the maps become HashMaps and the child list a LinkedList whatever type the source
	 * used.
	 */
	public VerificationResult(VerificationResult toCopy) {
		this.verificationId = toCopy.verificationId;
		
		this.version = toCopy.version;
		this.verificationName = toCopy.verificationName;
		this.verificationTextualDescription = toCopy.verificationTextualDescription;
		
		this.verificationState = toCopy.verificationState;
		this.verificationResultDetailedMessage = toCopy.verificationResultDetailedMessage;
		
		this.stackTrace = toCopy.stackTrace;
		
		this.detailedMsgID = toCopy.detailedMsgID;
		
		if(toCopy.detailedMsgParams != null) {
			this.detailedMsgParams = new String[toCopy.detailedMsgParams.length];
			System.arraycopy(toCopy.detailedMsgParams, 0, this.detailedMsgParams, 0, toCopy.detailedMsgParams.length);
		}
		
		if(toCopy.input != null) {
			this.input = new HashMap<>();
			
			for(String key : toCopy.input.keySet()) {
				this.input.put(key, toCopy.input.get(key));
			}
		}
		
		if(toCopy.output != null) {
			this.output = new HashMap<>();
			
			for(String key : toCopy.output.keySet()) {
				this.output.put(key, toCopy.output.get(key));
			}
		}
		
		if(toCopy.verificationTimestamp != null) {
			// Date is mutable, so a new instance is built from its millisecond value instead of
			// sharing the reference.
			this.verificationTimestamp = new Date(toCopy.verificationTimestamp.getTime());
		}
		
		if(toCopy.verificationResultList != null) {
			this.verificationResultList = new LinkedList<>();
			
			for(VerificationResult vr : toCopy.verificationResultList) {
				// Each child is copied through this constructor again, so the whole subtree is
				// duplicated.
				this.verificationResultList.add(new VerificationResult(vr));
			}
		}
	}
	
	@JsonIgnore
	public I18nDetailedMessageID getDetailedMsgID() {
		return detailedMsgID;
	}
	
	@JsonIgnore
	public String[] getDetailedMsgParams() {
		return detailedMsgParams;
	}

	public String getVerificationName() {
		return verificationName;
	}
	
	public void setVerificationName(String verificationName) {
		this.verificationName = verificationName;
	}

	public Date getVerificationTimestamp() {
		return verificationTimestamp;
	}
	
	public void setVerificationTimestamp(Date verificationTimestamp) {
		this.verificationTimestamp = verificationTimestamp;
	}
	
	/**
	 * Returns the stored map itself, so puts made by the caller change this result.
	 */
	public Map<String,String> getOutput() {
		if (output == null) {
			output = new HashMap<String, String>();
		}
		return output;
	}
	
	/**
	 * A second call with the same key replaces the earlier value.
	 */
	public void addOutput(VerificationInputOutput key, String value) {
		if (output == null) {
			output = new HashMap<String, String>();
		}
		output.put(key.name(), value );
	}

	public void addOutput(VerificationProperty vp) {
		if (output == null) {
			output = new HashMap<String, String>();
		}
		output.put(vp.getKey().name(), vp.getValue());
	}	
	
	/**
	 * Returns this so several inputs can be chained in one expression.
	 */
	public VerificationResult addInput(VerificationProperty vp) {
		if (input == null) {
			input = new HashMap<String, String>();
		}
		input.put(vp.getKey().name(), vp.getValue());
		return this;
	}
	
	/**
	 * Never returns null: a missing key gives a property whose value is null.
	 */
	public VerificationProperty getOutputData(VerificationInputOutput key) {
		if(output == null) {
			output = new HashMap<String, String>();
		}
		return new VerificationProperty(key, output.get(key.name()) );
	}
	
	public Collection<VerificationProperty> getOutputData() {
		if(output == null) {
			output = new HashMap<String, String>();
		}
		
		Set<VerificationProperty> data = new HashSet<>();
		
		for(String key : output.keySet()) {
			// valueOf throws IllegalArgumentException for any key that is not a constant name, for
			// example one put directly through getOutput().
			data.add(new VerificationProperty(VerificationInputOutput.valueOf(key), output.get(key)));
		}
		
		return data;
	}
	
	public VerificationProperty getInputData(VerificationInputOutput key) {
		if (input == null) {
			input = new HashMap<String, String>();
		}
		String keyName = key.name();
		return new VerificationProperty(key, getInput().get(keyName));
	}
	
	/**
	 * A key that is absent yields a null value, so the result is false rather than an exception.
	 */
	public boolean hasPlaceholderNullInput(VerificationInputOutput key) {
		return Placeholder.NULL.name().equals(getInputData(key).getValue());
	}
	
	/**
	 * Unlike the single-key overload, keys that are absent or mapped to null are left out of the
	 * returned map, so callers must check containsKey.
	 */
	public Map<VerificationInputOutput, VerificationProperty> getInputData(VerificationInputOutput... keys) {
		if(input == null) {
			input = new HashMap<>();
		}
		
		Map<VerificationInputOutput, VerificationProperty> inputData = new HashMap<>();
		for (VerificationInputOutput key : keys) {
			if (input.containsKey(key.name()) && input.get(key.name()) != null) {
				inputData.put(key, new VerificationProperty(key, input.get(key.name())));
			}
		}
		
		return inputData;
	}
	
	public VerificationID getVerificationId() {
		return verificationId;
	}

	public void setVerificationId(VerificationID verificationId) {
		this.verificationId = verificationId;
	}

	public String getVerificationTextualDescription() {
		return verificationTextualDescription;
	}

	public void setVerificationTextualDescription(String verificationTextualDescription) {
		this.verificationTextualDescription = verificationTextualDescription;
	}
	
	public VerificationState getVerificationState() {
		return verificationState;
	}

	public void setVerificationState(VerificationState verificationState) {
		this.verificationState = verificationState;
	}

	public String getVerificationResultDetailedMessage() {
		return verificationResultDetailedMessage;
	}

	public void setVerificationResultDetailedMessage(String verificationResultDetailedMessage) {
		this.verificationResultDetailedMessage = verificationResultDetailedMessage;
	}
	
	/**
	 * Stores the varargs array itself, not a copy.
	 */
	public void setDetailedMessage(I18nDetailedMessageID detailedMsgID, String... detailedMsgParams) {
		this.detailedMsgID = detailedMsgID;
		this.detailedMsgParams = detailedMsgParams;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
	

	/**
	 * Returns a new list, so adding to it does not change this result; use addVerificationResult
	 * or setVerificationResultList instead.
	 */
	public List<VerificationResult> getVerificationResultList() {
		if (verificationResultList == null) {
			verificationResultList = new LinkedList<>();
		}
		return new LinkedList<VerificationResult>(verificationResultList);
	}
	
	/**
	 * Works on the stored list, not a copy, and expects it to exist already; List.remove matches
	 * with equals, which this class does not override, so only the same instance is removed.
	 */
	public void removeSubResult(VerificationResult sub) {
		this.verificationResultList.remove(sub);
	}
	
	/**
	 * Removes only the first direct child with this id and does not descend into grandchildren,
	 * unlike getSubResult.
	 */
	public void removeSubResult(VerificationID vrid) {
		VerificationResult toRemove = null;
		for(VerificationResult vr : this.verificationResultList) {
			if(vr.verificationId == vrid) {
				toRemove = vr;
				break;
			}
		}
		if(toRemove != null) {
			this.verificationResultList.remove(toRemove);
		}
	}
	
	/**
	 * Keeps the caller's list object, so later addVerificationResult calls also change that list.
	 */
	public void setVerificationResultList(List<VerificationResult> verificationResultList) {
		this.verificationResultList = verificationResultList;
	}
	
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Map<String,String> getInput() {
		if (input == null) {
			input = new HashMap<String, String>();
		}
		
		return input;
	}

	public void setInput(Map<String,String> input) {
		this.input = input;
	}

	
	@Override
	public String toString() {
		return RKObjectMapper.stringify(this);
	}
	
	/**
	 * Recursively search for the VerificationResult for a given id
	 */
	public VerificationResult getSubResult(VerificationID id) {
		// Searches depth first: each child is checked, then its subtree, before the next child.
		// With children A (child B of id Y) and C (id Y), searching for Y returns B, not C.
		for(VerificationResult vr : getVerificationResultList()) {
			if (vr.getVerificationId() == id) {
				return vr;
			}
			
			// Children without results of their own are skipped; getVerificationResultList creates
			// an empty list when none exists.
			if (vr.getVerificationResultList() != null && !vr.getVerificationResultList().isEmpty()) {
				VerificationResult vr2 = vr.getSubResult(id);
				if (vr2 != null) {
					return vr2;
				}
			}
		}
		
		return null;
	}
	
	public void addVerificationResult(VerificationResult verificationResult){
		if (this.verificationResultList == null) {
			this.verificationResultList = new LinkedList<VerificationResult>();
		}
		this.verificationResultList.add(verificationResult);
	}
	
	/**
	 * Clears the list of attached verifications
	 */
	public void clearVerificationResults(){
		// Empties the existing list instead of dropping it, so a list passed to
		// setVerificationResultList is emptied as well.
		if (this.verificationResultList != null) {
			this.verificationResultList.clear();
		}
	}
	
	
}
