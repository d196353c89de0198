package at.prilara.regkassen.verification.common;

import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.I18nDetailedMessageID;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

import com.google.common.base.Throwables;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class represents the basic functionality all {@link VerificationModule}s must have.
 * Must be abstract with annotation {@link VerificationModule} on real class.
 *
 */
public abstract class BaseVerificationModule {
    private static final Logger LOGGER = Logger.getLogger("VerificationModule");
    public static final String PATTERN_DATE_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String PATTERN_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern(PATTERN_DATE);
    /**
     * This format has no milliseconds and no zone, unlike DATE_FORMAT.
     */
    public static final DateTimeFormatter DATE_FORMAT_RECEIPT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * This flag is static, so it switches debug output for all modules at once.
     */
    private static boolean debug;

    public BaseVerificationModule() {
        // The annotation is required only on concrete classes, so abstract intermediate modules
        // can extend this without it. A concrete subclass without it fails at construction, before
        // any verification can run.
        if (!Modifier.isAbstract(this.getClass().getModifiers())) {
            final VerificationModule verificationModuleAnnotation = this.getClass().getAnnotation(VerificationModule.class);
            if (verificationModuleAnnotation == null) {
                throw new RuntimeException("Class " + this.getClass().getCanonicalName() + " does not have annotation " + VerificationModule.class.getCanonicalName());
            }
            debug("Verification module " + this.getClass().getCanonicalName()
                    + " has the following properties set:\n "
                    + "VerificationID: " + verificationModuleAnnotation.verificationID() + "\n"
                    + "Input Properties: " + Arrays.toString(verificationModuleAnnotation.inputProperties()) + "\n"
                    + "Version: " + verificationModuleAnnotation.version());
        } else if (debug) {
            debug("Verification module " + this.getClass().getCanonicalName() + " is abstract");
        }
    }

    /**
     * Performs the actual verification on the {@link VerificationResult}
     *
     * @param verificationInput Input for verification
     * @return verification result
     */
    protected abstract VerificationResult doVerify(VerificationResult verificationInput);

    /**
     * Logs the message if debug is enables
     *
     * @param msg Debug message
     */
    private static void debug(String msg) {
        if (debug) {
            LOGGER.info(msg);
        }
    }

    /**
     * Enables or disables debug messages. By default messages are disabled. Enabling this could be very wordy, thus recommended is to suppress logging manually.
     *
     * @param debugMsgs true or false
     */
    public static void setDebug(final boolean debugMsgs) {
        debug = debugMsgs;
    }

    /**
     * Returns an array of {@link VerificationInputOutput} objects extracted from the annotation on the module
     *
     * @param verificationModule The module to obtain the input properties from
     * @param <M>                The module class
     * @return Array of input properties
     */
    public static <M extends BaseVerificationModule> VerificationInputOutput[] getInputProperties(final Class<M> verificationModule) {
        // getAnnotation returns null for a class without the annotation, so such a class makes
        // this throw a NullPointerException.
        return verificationModule.getAnnotation(VerificationModule.class).inputProperties();
    }

    /**
     * @see BaseVerificationModule#getInputProperties(Class)
     * {@link BaseVerificationModule#getInputProperties(Class)}
     * <p>
     *     Note: This method should not be used seen as it requires a new object to be created.
     * </p>
     * @param module Module implementation
     * @param <M>    Real module
     * @return Array of input properties
     */
    private static <M extends BaseVerificationModule> VerificationInputOutput[] getInputProperties(final M module) {
        // This reads the annotation of the runtime class, so it behaves like the Class overload
        // applied to module.getClass().
        return module.getClass().getAnnotation(VerificationModule.class).inputProperties();
    }

    /**
     * Returns the {@link VerificationID} of the implementing module.
     *
     * @param verificationModule The module to get the VerificationID from
     * @param <M>                Generic module type that implements {@link BaseVerificationModule}
     * @return VerificationID
     */
    public final <M extends BaseVerificationModule> VerificationID getVerificationID(final Class<M> verificationModule) {
        // The id comes from the argument class, not from this instance.
        return verificationModule.getAnnotation(VerificationModule.class).verificationID();
    }

    /**
     * Checks if all requested properties are present with a non-empty value. If not, the
     * {@link VerificationResult#setVerificationState(VerificationState)} is set to FAIL.
     *
     * @param resultObject        The {@link VerificationResult} that is passed through the verification chain
     * @param requestedProperties The requested {@link VerificationProperty} that should be prepared.
     * @return true if all requested properties are present and not empty
     * @see VerificationState
     */
    protected static boolean hasInput(final VerificationResult resultObject, final VerificationInputOutput... requestedProperties) {
        final Map<VerificationInputOutput, VerificationProperty> inputData = resultObject.getInputData(requestedProperties);
        // Every requested key must be present. With no requested properties this passes trivially
        // and the method returns true.
        if (!inputData.keySet().containsAll(Arrays.asList(requestedProperties))) {
            resultObject.setVerificationState(VerificationState.FAIL);
            resultObject.setDetailedMessage(I18nDetailedMessageID.INPUT_INCOMPLETE, Arrays.asList(requestedProperties).toString());
            return false;
        }
        for (VerificationProperty prop : inputData.values()) {
            // An empty string counts as absent, the same as null. The first such value fails the
            // whole check.
            if (prop.getValue() == null || "".equals(prop.getValue())) {
                resultObject.setVerificationState(VerificationState.FAIL);
                resultObject.setDetailedMessage(I18nDetailedMessageID.INPUT_INCOMPLETE_EMPTY_VALUE, inputData.values().toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Extracts the input properties from the annotation set on the module
     *
     * @param resultObject The {@link VerificationResult} that is passed through the verification chain
     * @return All found {@link VerificationProperty}
     * @see BaseVerificationModule#getInputProperties(Class)
     */
    protected Map<VerificationInputOutput, VerificationProperty> getInputData(final VerificationResult resultObject) {
        // The properties come from the annotation on the runtime class of this module.
        return resultObject.getInputData(getInputProperties(this));
    }

    /**
     * Prepares the input for this module. The input is extracted from the {@link VerificationResult} objects thrown up in the verification chain.
     *
     * @param input The {@link VerificationResult} that is passed through the verification chain
     * @return A {@link VerificationResult} with input set according to the verification modules annotated {@link VerificationModule#inputProperties()}
     */
    public VerificationResult prepareInput(final VerificationResult input) {
        // The runtime class is used, so the concrete module's annotation decides which inputs are
        // copied.
        return prepareInput(input, this.getClass());
    }

    public static <M extends BaseVerificationModule> VerificationResult prepareInput(final VerificationResult inputResult, final Class<M> inputModule) {
        Collection<VerificationProperty> inputProperties = new HashSet<>();
        inputProperties.retainAll(inputResult.getOutputData());
        inputProperties.addAll(inputResult.getInputData(getInputProperties(inputModule)).values());
        return prepareInput(inputProperties);

    }

    /**
     * Prepares a {@link VerificationResult} object with input {@link VerificationProperty}s.
     * The values of the {@link VerificationProperty} objects are stored in a map under the name of their key, which is extracted from {@link VerificationProperty#getKey()}
     *
     * @param properties Properties to use as input
     * @return {@link VerificationResult} with input values set.
     */
    public static VerificationResult prepareInput(final Collection<VerificationProperty> properties) {
        final VerificationResult input = new VerificationResult();
        final Map<String, String> kv = new HashMap<>();
        for (VerificationProperty prop : properties) {
            // Keys are the enum constant names. A later property with the same key overwrites an
            // earlier one, and the order of the properties is not kept.
            kv.put(prop.getKey().name(), prop.getValue());
        }
        // The result always starts with an empty result list, whatever the properties held.
        input.setVerificationResultList(new LinkedList<>());
        input.setInput(kv);
        return input;
    }

    public static VerificationResult prepareInput(final VerificationProperty... properties) {
        return prepareInput(Arrays.asList(properties));
    }

    protected VerificationResult beforeVerify(final VerificationResult input) {
        final VerificationResult result;
        if (input == null) {
            debug("beforeVerify::" + this.getClass().getName() + " got an empty VerificationInput");
            result = new VerificationResult();
        } else {
            result = input;
        }
        debug("beforeVerify::" + this.getClass().getName() + " setting VerificationID, Version, Timestamp and other Metadata");
        setMedatada(result);
        // The state is reset after the metadata is set. A doVerify that never sets a state
        // therefore reports NOT_EXECUTED, and a state carried in from the input is not kept.
        result.setVerificationState(VerificationState.NOT_EXECUTED);
        // The timestamp records when the input was prepared, before doVerify runs.
        result.setVerificationTimestamp(Calendar.getInstance().getTime());
        return result;

    }

    /**
     * Sets the {@link VerificationID} and other metadata. This should be implemented in each module to set other module specific metadata.
     *
     * @param result The result containing md and input
     */
    protected void setMedatada(final VerificationResult result) {
        // Overrides should call this method, or the result loses its VerificationID and version.
        result.setVerificationId((getClass().getAnnotation(VerificationModule.class)).verificationID());
        result.setVersion((getClass().getAnnotation(VerificationModule.class)).version());
    }

    protected VerificationResult afterVerify(final VerificationResult result) {
        debug("afterVerify::" + this.getClass().getName() + "\n" + result);
        return result;
    }

    /**
     * Performs a verification step on a {@link VerificationResult} object.
     * This step can be thrown on a {@link BaseVerificationModule} object as a list to obtain the same results.
     *
     * @param input verification input
     * @return output of the verification step
     */
    public final VerificationResult verifySingle(final VerificationResult input) {
        return verifySingle(this, input);
    }

    /**
     * Runs the verification of the given module on the input
     *
     * @param module Module that should be executed
     * @param input  Input of the verification execution
     * @param <M>    The module type
     * @return Output of the verification execution
     */
    private static final <M extends BaseVerificationModule> VerificationResult verifySingle(M module,
                                                                                            final VerificationResult input) {

        // A non-null input is changed in place and returned as the same object. A null input gets
        // a fresh result, which then fails the input check unless the module declares no input
        // properties.
        final VerificationResult preparedResult = module.beforeVerify(input);
        debug("beforeVerify::" + module.getClass().getName() + "\n" + preparedResult);

        final VerificationResult finalResult;
        // When input is missing or empty, hasInput has already set FAIL and a detailed message.
        // doVerify is then skipped, and the result is returned with that state.
        if (hasInput(preparedResult, getInputProperties(module))) {
            debug("doVerify::" + module.getClass().getName() + " all required input properties set");
            try {
                // Any Exception thrown here is turned into FAIL with INVALID_INPUT plus the stack
                // trace. The prepared result is returned, not any partial output of doVerify.
                finalResult = module.doVerify(preparedResult);
            } catch (Exception e) {
                // record the exception and mark the verification as failed
                preparedResult.setStackTrace(Throwables.getStackTraceAsString(e));
                preparedResult.setVerificationState(VerificationState.FAIL);
                preparedResult.setDetailedMessage(I18nDetailedMessageID.INVALID_INPUT);
                return module.afterVerify(preparedResult);
            }
            return module.afterVerify(finalResult);
        }
        return module.afterVerify(preparedResult);
    }

    /**
     * Performs all verification steps on all {@link VerificationResult} objects and returns the list of results
     *
     * @param inputList Input of the verification execution
     * @return Output of the verification execution
     */
    public final List<VerificationResult> verify(final List<VerificationResult> inputList) {
        final List<VerificationResult> resultList = new LinkedList<>();
        // A null list yields an empty list rather than an exception. Null elements are still run
        // and each gets a fresh result.
        if (inputList == null) {
            return resultList;
        }
        for (VerificationResult input : inputList) {
            // Each input is verified on its own. A failure in one does not stop the rest, and the
            // output keeps the input order.
            resultList.add(verifySingle(this, input));
        }
        return resultList;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName());
        // Abstract classes carry no annotation, so their input properties are not looked up.
        if (!Modifier.isAbstract(this.getClass().getModifiers())) {
            sb.append(" ").append(Arrays.toString(getInputProperties(this)));
        }
        return sb.toString();
    }
}
