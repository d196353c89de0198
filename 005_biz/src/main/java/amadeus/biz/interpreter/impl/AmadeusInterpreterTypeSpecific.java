/*
 * Copies one record's common attributes into the type-specific field group of a Dataset, choosing
 * the group from the Type constant. getTypeSpecifics is the only public entry point: it switches
 * on the type and passes its other seventeen arguments, unchanged and in the same order, to one
 * private filler per supported type. Each filler writes number, name and version directly, and
 * writes the active flag only when isrob is true. It turns each non-null description into UTF-8
 * bytes and passes them through Base64.encodeBytes, stores the image as raw UTF-8 bytes, and, when
 * action is non-empty, builds an action string of the form action, space, number, semicolon; the
 * finance filler alone can add #ID and #FAX markers. Nothing is returned, so the results exist
 * only as changes to the Dataset the caller passes in.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.push.impl.Base64;
import amadeus.codedefinition.Type;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;

import java.nio.charset.StandardCharsets;

/**
 * Holder for static methods only; the private constructor blocks instances, and its only field is
 * FACTORY, so calls share nothing but that factory and whatever Dataset each caller supplies.
 */
public final class AmadeusInterpreterTypeSpecific {

    /**
     * Shared factory instance read once from ConvenienceObjectFactory.INSTANCE; every filler uses
     * it only to wrap its finished action string with createAction before passing it to
     * Dataset.setAction.
     */
    private static final ConvenienceObjectFactory FACTORY = ConvenienceObjectFactory.INSTANCE;

    /**
     * Private so that the class is reachable only through getTypeSpecifics.
     */
    private AmadeusInterpreterTypeSpecific() {
    }

    /**
     * Dispatches on type and mutates dataset in place. Preconditions for the supported types:
     * type, action and dataset must be non-null, because the switch, action.isEmpty() and the
     * setters dereference them. Other arguments may be null: number, name and version are passed
     * to their setters as they are, and null descriptions or a null image are skipped. The same
     * argument list serves every type, so each filler receives the whole list and reads only the
     * parameters its own field group uses.
     */
    public static void getTypeSpecifics(final Type type, final boolean isrob, final String action, final Integer number,
                                        final String name, final Boolean isactive,
                                        final Integer version, final String extkeyisrequired, final String faxnoisrequired, final String color,
                                        final Object description, final Object description1, final Object description2,
                                        final Object description3, final Object description4, final Object description5, final Object image,
                                        final Dataset dataset) {
        // Switching on a null type throws NullPointerException before any case runs. Any Type
        // constant without a case here reaches default, so in both situations the dataset is left
        // exactly as it was.
        switch (type) {
            case article:
                // Arguments are passed by position, and each filler's parameter list mirrors this
                // order. Adjacent String and Object parameters would swap without a compile error,
                // so a parameter must be added or moved in the public method, in this call and in
                // the filler together.
                getTypeSpecificsForArticle(isrob, action, number, name, isactive, version, extkeyisrequired, faxnoisrequired,
                        color, description, description1, description2, description3, description4, description5, image, dataset);
                // Every case ends in break. Without it, control would fall into the next case,
                // whose filler would also write its own field group and pass a second action
                // string to setAction.
                break;
            case cat:
                getTypeSpecificsForCat(isrob, action, number, name, isactive, version, extkeyisrequired, faxnoisrequired,
                        color, description, description1, description2, description3, description4, description5, image, dataset);
                break;
            case detailcat:
                getTypeSpecificsForDetailCat(isrob, action, number, name, isactive, version, extkeyisrequired, faxnoisrequired,
                        color, description, description1, description2, description3, description4, description5, image, dataset);
                break;
            case finance:
                // The seventh argument, passed here as extkeyisrequired, arrives in the finance
                // filler under the name idisrequired. Together with faxnoisrequired it decides
                // which markers go into the finance action string.
                getTypeSpecificsForFinance(isrob, action, number, name, isactive, version, extkeyisrequired, faxnoisrequired,
                        color, description, description1, description2, description3, description4, description5, image, dataset);
                break;
            case financecat:
                getTypeSpecificsForFinanceCat(isrob, action, number, name, isactive, version, extkeyisrequired, faxnoisrequired,
                        color, description, description1, description2, description3, description4, description5, image, dataset);
                break;
            case grosscat:
                getTypeSpecificsForGrossCat(isrob, action, number, name, isactive, version, extkeyisrequired, faxnoisrequired,
                        color, description, description1, description2, description3, description4, description5, image, dataset);
                break;
            case mec:
                // Mec and mecgroup, like article, pass color through to a dedicated color setter.
                getTypeSpecificsForMec(isrob, action, number, name, isactive, version, extkeyisrequired, faxnoisrequired, color,
                        description, description1, description2, description3, description4,
                        description5, image, dataset);
                break;
            case mecgroup:
                getTypeSpecificsForMecGroup(isrob, action, number, name, isactive, version, extkeyisrequired, faxnoisrequired,
                        color, description, description1, description2, description3, description4,
                        description5, image, dataset);
                break;
            case pricelevel:
                getTypeSpecificsForPriceLevel(isrob, action, number, name, isactive, version, extkeyisrequired, faxnoisrequired,
                        color, description, description1, description2, description3, description4,
                        description5, image, dataset);
                break;
            case sortorder:
                getTypeSpecificsForSortOrder(isrob, action, number, name, isactive, version, extkeyisrequired, faxnoisrequired,
                        color, description, description1, description2, description3, description4,
                        description5, image, dataset);
                break;
            case waiter:
                getTypeSpecificsForWaiter(isrob, action, number, name, isactive, version, extkeyisrequired, faxnoisrequired,
                        color, description, description1, description2, description3, description4,
                        description5, image, dataset);
                break;
            default:
                // Thrown before any setter is called, so a caller that catches it still holds an
                // untouched dataset; the message embeds the constant's name through string
                // concatenation.
                throw new UnsupportedOperationException("Type " + type + " not supported.");
        }
    }

    /**
     * Fills the article field group, one of the three groups that also store color. The order is
     * scalars first, then the optional encoded fields, then the action. A call with number 12,
     * name "Tea", isrob false and only description set writes the number, the name, the version,
     * the color and one encoded description, and sets an action only if action is non-empty.
     */
    private static void getTypeSpecificsForArticle(final boolean isrob, final String action, final Integer number,
                                                   final String name, final Boolean isactive,
                                                   final Integer version, final String extkeyisrequired, final String faxnoisrequired, final String color,
                                                   final Object description, final Object description1, final Object description2,
                                                   final Object description3, final Object description4, final Object description5, final Object image,
                                                   final Dataset dataset) {
        // number, name and version are written whatever their values, so a null argument reaches
        // the setter as null. Descriptions and image behave differently: when null, their setters
        // are never called.
        dataset.setArticleNumber(number);
        dataset.setArticleName(name);
        // The active flag is copied only when isrob is true. With isrob false the isactive
        // argument is never read, and the article active field keeps whatever value the dataset
        // already held.
        if (isrob) {
            dataset.setArticleIsactive(isactive);
        }
        dataset.setArticleVersion(version);
        dataset.setArticleColor(color);
        // Each description is first turned into text with toString, so any object type is
        // accepted: an Integer 42 becomes "42", whose two UTF-8 bytes go to Base64.encodeBytes,
        // and the returned value is stored. Characters outside ASCII take more than one UTF-8
        // byte, for example é takes two, so the byte count can exceed the character count.
        if (description != null) {
            dataset.setArticleDescription(Base64.encodeBytes(description.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        // The five numbered descriptions each have their own null check, so any subset may be
        // present; if only description3 is non-null, setArticleDescription3 is the only
        // description setter called.
        if (description1 != null) {
            dataset.setArticleDescription1(Base64.encodeBytes(description1.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description2 != null) {
            dataset.setArticleDescription2(Base64.encodeBytes(description2.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description3 != null) {
            dataset.setArticleDescription3(Base64.encodeBytes(description3.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description4 != null) {
            dataset.setArticleDescription4(Base64.encodeBytes(description4.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description5 != null) {
            dataset.setArticleDescription5(Base64.encodeBytes(description5.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        // The image gets no Base64 step: its toString text is stored directly as UTF-8 bytes, so a
        // String image "abc" becomes the three bytes 97, 98 and 99.
        if (image != null) {
            dataset.setArticleImage(image.toString().getBytes(StandardCharsets.UTF_8));
        }
        // isEmpty is called directly on action, which is why action must not be null. An empty
        // string skips this block, so setAction is not called and the dataset keeps any action it
        // already had.
        if (!action.isEmpty()) {
            // Concatenation writes number in decimal, and a null number becomes the text "null".
            // For example, action "upd" with number 12 gives "upd 12", which is stored as "upd
            // 12;" once the semicolon is added below.
            String asql = action + " " + number;
            dataset.setAction(FACTORY.createAction(asql + ";"));
        }
    }

    /**
     * Fills the cat field group. It writes no color, so the color argument has no effect on a cat
     * dataset; otherwise the steps and their order match the article filler.
     */
    private static void getTypeSpecificsForCat(final boolean isrob, final String action, final Integer number,
                                               final String name, final Boolean isactive,
                                               final Integer version, final String extkeyisrequired, final String faxnoisrequired, final String color,
                                               final Object description, final Object description1, final Object description2,
                                               final Object description3, final Object description4, final Object description5, final Object image,
                                               final Dataset dataset) {
        dataset.setCatNumber(number);
        dataset.setCatName(name);
        // As in every filler, isrob alone decides whether isactive is copied; a null isactive with
        // isrob true is passed to setCatIsactive as null.
        if (isrob) {
            dataset.setCatIsactive(isactive);
        }
        dataset.setCatVersion(version);
        // A blank string description is not null, so it is still encoded: "" gives zero bytes to
        // Base64.encodeBytes, and the result is stored.
        if (description != null) {
            dataset.setCatDescription(Base64.encodeBytes(description.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description1 != null) {
            dataset.setCatDescription1(Base64.encodeBytes(description1.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description2 != null) {
            dataset.setCatDescription2(Base64.encodeBytes(description2.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description3 != null) {
            dataset.setCatDescription3(Base64.encodeBytes(description3.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description4 != null) {
            dataset.setCatDescription4(Base64.encodeBytes(description4.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description5 != null) {
            dataset.setCatDescription5(Base64.encodeBytes(description5.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        // Stored as raw bytes, while the descriptions above are encoded, so a reader of the
        // dataset has to treat the two field kinds differently.
        if (image != null) {
            dataset.setCatImage(image.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!action.isEmpty()) {
            // With action "del" and number 5 the cat action becomes "del 5;". No markers are added
            // for cat, whatever the requirement flags are.
            String asql = action + " " + number;
            dataset.setAction(FACTORY.createAction(asql + ";"));
        }
    }

    /**
     * Fills the detailcat field group with the same rules as cat: no color, and active flag only
     * when isrob is true. Number, name and version are written first.
     */
    private static void getTypeSpecificsForDetailCat(final boolean isrob, final String action, final Integer number,
                                                     final String name, final Boolean isactive,
                                                     final Integer version, final String extkeyisrequired, final String faxnoisrequired, final String color,
                                                     final Object description, final Object description1, final Object description2,
                                                     final Object description3, final Object description4, final Object description5, final Object image,
                                                     final Dataset dataset) {
        dataset.setDetailcatNumber(number);
        dataset.setDetailcatName(name);
        if (isrob) {
            // Skipped when isrob is false, so a second call with isrob false does not change a
            // detailcat active value set by an earlier call.
            dataset.setDetailcatIsactive(isactive);
        }
        dataset.setDetailcatVersion(version);
        if (description != null) {
            dataset.setDetailcatDescription(Base64.encodeBytes(description.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description1 != null) {
            dataset.setDetailcatDescription1(Base64.encodeBytes(description1.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description2 != null) {
            dataset.setDetailcatDescription2(Base64.encodeBytes(description2.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description3 != null) {
            dataset.setDetailcatDescription3(Base64.encodeBytes(description3.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description4 != null) {
            dataset.setDetailcatDescription4(Base64.encodeBytes(description4.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description5 != null) {
            dataset.setDetailcatDescription5(Base64.encodeBytes(description5.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (image != null) {
            // A null image leaves the detailcat image untouched. A non-null one always replaces it
            // with its toString text in UTF-8.
            dataset.setDetailcatImage(image.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!action.isEmpty()) {
            // The space between action and number is fixed; action "x" with number 100 gives "x
            // 100;".
            String asql = action + " " + number;
            dataset.setAction(FACTORY.createAction(asql + ";"));
        }
    }

    /**
     * Fills the finance field group. It is the only filler whose action string can carry markers,
     * and the only one that reads idisrequired (the value the public method passes as
     * extkeyisrequired) and faxnoisrequired.
     */
    private static void getTypeSpecificsForFinance(final boolean isrob, final String action, final Integer number,
                                                   final String name, final Boolean isactive,
                                                   final Integer version, final String idisrequired, final String faxnoisrequired, final String color,
                                                   final Object description, final Object description1, final Object description2,
                                                   final Object description3, final Object description4, final Object description5, final Object image,
                                                   final Dataset dataset) {
        dataset.setFinanceNumber(number);
        dataset.setFinanceName(name);
        if (isrob) {
            // Same isrob rule as the other fillers: the finance active field is written only for
            // calls with isrob true.
            dataset.setFinanceIsactive(isactive);
        }
        dataset.setFinanceVersion(version);
        if (description != null) {
            dataset.setFinanceDescription(Base64.encodeBytes(description.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description1 != null) {
            dataset.setFinanceDescription1(Base64.encodeBytes(description1.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description2 != null) {
            dataset.setFinanceDescription2(Base64.encodeBytes(description2.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description3 != null) {
            dataset.setFinanceDescription3(Base64.encodeBytes(description3.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description4 != null) {
            dataset.setFinanceDescription4(Base64.encodeBytes(description4.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description5 != null) {
            dataset.setFinanceDescription5(Base64.encodeBytes(description5.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (image != null) {
            // The finance image follows the same raw UTF-8 path as the other groups; only the
            // descriptions are encoded.
            dataset.setFinanceImage(image.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Markers are only considered when action is non-empty. With an empty action the two flags
        // are never read and no action is set.
        if (!action.isEmpty()) {
            String asql = action + " " + number;
            // "Y".equals(...) accepts a null flag and compares case-sensitively, so only the exact
            // string "Y" adds a marker; null, "y" or "YES" add nothing.
            if ("Y".equals(idisrequired)) {
                asql += " #ID";
            }
            // The #FAX check runs after #ID, which fixes the marker order. With action "ins",
            // number 3 and both flags "Y", the stored text is "ins 3 #ID #FAX;"; with only
            // faxnoisrequired "Y" it is "ins 3 #FAX;".
            if ("Y".equals(faxnoisrequired)) {
                asql += " #FAX";
            }
            // The semicolon is added only after both checks, so in this method it is always the
            // last character of the string passed to createAction.
            dataset.setAction(FACTORY.createAction(asql + ";"));
        }
    }

    /**
     * Fills the financecat field group. Unlike finance, it writes no markers and no color; its
     * action is only action, space, number and semicolon.
     */
    private static void getTypeSpecificsForFinanceCat(final boolean isrob, final String action, final Integer number,
                                                      final String name, final Boolean isactive,
                                                      final Integer version, final String extkeyisrequired, final String faxnoisrequired, final String color,
                                                      final Object description, final Object description1, final Object description2,
                                                      final Object description3, final Object description4, final Object description5, final Object image,
                                                      final Dataset dataset) {
        dataset.setFinancecatNumber(number);
        dataset.setFinancecatName(name);
        if (isrob) {
            // Copied only when isrob is true, as for every type.
            dataset.setFinancecatIsactive(isactive);
        }
        dataset.setFinancecatVersion(version);
        if (description != null) {
            dataset.setFinancecatDescription(Base64.encodeBytes(description.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description1 != null) {
            dataset.setFinancecatDescription1(Base64.encodeBytes(description1.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description2 != null) {
            dataset.setFinancecatDescription2(Base64.encodeBytes(description2.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description3 != null) {
            dataset.setFinancecatDescription3(Base64.encodeBytes(description3.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description4 != null) {
            dataset.setFinancecatDescription4(Base64.encodeBytes(description4.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description5 != null) {
            dataset.setFinancecatDescription5(Base64.encodeBytes(description5.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (image != null) {
            dataset.setFinancecatImage(image.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!action.isEmpty()) {
            // action "upd" with number 7 gives "upd 7;" here, even when both requirement flags are
            // "Y", because this filler never reads them.
            String asql = action + " " + number;
            dataset.setAction(FACTORY.createAction(asql + ";"));
        }
    }

    /**
     * Fills the grosscat field group with the common pattern: number, name and version; the active
     * flag gated by isrob; encoded non-null descriptions; a raw image; and a plain action.
     */
    private static void getTypeSpecificsForGrossCat(final boolean isrob, final String action, final Integer number,
                                                    final String name, final Boolean isactive,
                                                    final Integer version, final String extkeyisrequired, final String faxnoisrequired, final String color,
                                                    final Object description, final Object description1, final Object description2,
                                                    final Object description3, final Object description4, final Object description5, final Object image,
                                                    final Dataset dataset) {
        dataset.setGrosscatNumber(number);
        dataset.setGrosscatName(name);
        if (isrob) {
            // isrob false skips this call, so isactive is not read for grosscat.
            dataset.setGrosscatIsactive(isactive);
        }
        dataset.setGrosscatVersion(version);
        if (description != null) {
            dataset.setGrosscatDescription(Base64.encodeBytes(description.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description1 != null) {
            dataset.setGrosscatDescription1(Base64.encodeBytes(description1.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description2 != null) {
            dataset.setGrosscatDescription2(Base64.encodeBytes(description2.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description3 != null) {
            dataset.setGrosscatDescription3(Base64.encodeBytes(description3.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description4 != null) {
            dataset.setGrosscatDescription4(Base64.encodeBytes(description4.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description5 != null) {
            dataset.setGrosscatDescription5(Base64.encodeBytes(description5.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (image != null) {
            // A Number image such as 12.5 is stored as the bytes of the text "12.5", not as a
            // binary number.
            dataset.setGrosscatImage(image.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!action.isEmpty()) {
            // A null number gives "null" in the text, so action "upd" yields "upd null;".
            String asql = action + " " + number;
            dataset.setAction(FACTORY.createAction(asql + ";"));
        }
    }

    /**
     * Fills the mec field group, which includes color. Apart from that the steps and their order
     * match the cat filler.
     */
    private static void getTypeSpecificsForMec(final boolean isrob, final String action, final Integer number,
                                               final String name, final Boolean isactive,
                                               final Integer version, final String extkeyisrequired, final String faxnoisrequired, final String color,
                                               final Object description, final Object description1, final Object description2,
                                               final Object description3, final Object description4, final Object description5, final Object image,
                                               final Dataset dataset) {
        dataset.setMecNumber(number);
        dataset.setMecName(name);
        if (isrob) {
            // With isrob true, the isactive value, whether TRUE, FALSE or null, goes straight to
            // setMecIsactive.
            dataset.setMecIsactive(isactive);
        }
        dataset.setMecVersion(version);
        // color is passed as it is, including null; unlike the descriptions, there is no null
        // check and no encoding.
        dataset.setMecColor(color);
        if (description != null) {
            dataset.setMecDescription(Base64.encodeBytes(description.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description1 != null) {
            dataset.setMecDescription1(Base64.encodeBytes(description1.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description2 != null) {
            dataset.setMecDescription2(Base64.encodeBytes(description2.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description3 != null) {
            dataset.setMecDescription3(Base64.encodeBytes(description3.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description4 != null) {
            dataset.setMecDescription4(Base64.encodeBytes(description4.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description5 != null) {
            dataset.setMecDescription5(Base64.encodeBytes(description5.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (image != null) {
            dataset.setMecImage(image.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!action.isEmpty()) {
            // The mec action has no markers: action "rm" with number 9 gives "rm 9;".
            String asql = action + " " + number;
            dataset.setAction(FACTORY.createAction(asql + ";"));
        }
    }

    /**
     * Fills the mecgroup field group, which also includes color. The body matches the mec filler
     * except for the setter names.
     */
    private static void getTypeSpecificsForMecGroup(final boolean isrob, final String action, final Integer number,
                                                    final String name, final Boolean isactive,
                                                    final Integer version, final String extkeyisrequired, final String faxnoisrequired, final String color,
                                                    final Object description, final Object description1, final Object description2,
                                                    final Object description3, final Object description4, final Object description5, final Object image,
                                                    final Dataset dataset) {
        dataset.setMecgroupNumber(number);
        dataset.setMecgroupName(name);
        if (isrob) {
            dataset.setMecgroupIsactive(isactive);
        }
        dataset.setMecgroupVersion(version);
        // Written without a null check, like the mec and article colors.
        dataset.setMecgroupColor(color);
        if (description != null) {
            dataset.setMecgroupDescription(Base64.encodeBytes(description.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description1 != null) {
            dataset.setMecgroupDescription1(Base64.encodeBytes(description1.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description2 != null) {
            dataset.setMecgroupDescription2(Base64.encodeBytes(description2.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description3 != null) {
            dataset.setMecgroupDescription3(Base64.encodeBytes(description3.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description4 != null) {
            dataset.setMecgroupDescription4(Base64.encodeBytes(description4.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description5 != null) {
            dataset.setMecgroupDescription5(Base64.encodeBytes(description5.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (image != null) {
            dataset.setMecgroupImage(image.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!action.isEmpty()) {
            // Built only when action is non-empty; action "set" with number 21 gives "set 21;".
            String asql = action + " " + number;
            dataset.setAction(FACTORY.createAction(asql + ";"));
        }
    }

    /**
     * Fills the pricelevel field group: no color and no markers, with the same null handling for
     * descriptions and image as the other fillers.
     */
    private static void getTypeSpecificsForPriceLevel(final boolean isrob, final String action, final Integer number,
                                                      final String name, final Boolean isactive,
                                                      final Integer version, final String extkeyisrequired, final String faxnoisrequired, final String color,
                                                      final Object description, final Object description1, final Object description2,
                                                      final Object description3, final Object description4, final Object description5, final Object image,
                                                      final Dataset dataset) {
        dataset.setPricelevelNumber(number);
        dataset.setPricelevelName(name);
        if (isrob) {
            // The pricelevel active flag is written only for calls with isrob true.
            dataset.setPricelevelIsactive(isactive);
        }
        dataset.setPricelevelVersion(version);
        if (description != null) {
            // Each non-null description becomes UTF-8 bytes that go through Base64.encodeBytes; a
            // null one leaves its pricelevel field as it was.
            dataset.setPricelevelDescription(Base64.encodeBytes(description.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description1 != null) {
            dataset.setPricelevelDescription1(Base64.encodeBytes(description1.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description2 != null) {
            dataset.setPricelevelDescription2(Base64.encodeBytes(description2.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description3 != null) {
            dataset.setPricelevelDescription3(Base64.encodeBytes(description3.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description4 != null) {
            dataset.setPricelevelDescription4(Base64.encodeBytes(description4.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description5 != null) {
            dataset.setPricelevelDescription5(Base64.encodeBytes(description5.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (image != null) {
            dataset.setPricelevelImage(image.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!action.isEmpty()) {
            // Action "upd" with number 2 gives "upd 2;".
            String asql = action + " " + number;
            dataset.setAction(FACTORY.createAction(asql + ";"));
        }
    }

    /**
     * Fills the sortorder field group. The common rules apply: scalars are written whatever their
     * values, optional fields are written only when non-null, and the action is built last.
     */
    private static void getTypeSpecificsForSortOrder(final boolean isrob, final String action, final Integer number,
                                                     final String name, final Boolean isactive,
                                                     final Integer version, final String extkeyisrequired, final String faxnoisrequired, final String color,
                                                     final Object description, final Object description1, final Object description2,
                                                     final Object description3, final Object description4, final Object description5, final Object image,
                                                     final Dataset dataset) {
        dataset.setSortorderNumber(number);
        dataset.setSortorderName(name);
        if (isrob) {
            // Gated by isrob like every other active flag.
            dataset.setSortorderIsactive(isactive);
        }
        dataset.setSortorderVersion(version);
        if (description != null) {
            dataset.setSortorderDescription(Base64.encodeBytes(description.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description1 != null) {
            dataset.setSortorderDescription1(Base64.encodeBytes(description1.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description2 != null) {
            dataset.setSortorderDescription2(Base64.encodeBytes(description2.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description3 != null) {
            dataset.setSortorderDescription3(Base64.encodeBytes(description3.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description4 != null) {
            dataset.setSortorderDescription4(Base64.encodeBytes(description4.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description5 != null) {
            dataset.setSortorderDescription5(Base64.encodeBytes(description5.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (image != null) {
            // Raw UTF-8 bytes of the image's text, with no Base64 step.
            dataset.setSortorderImage(image.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!action.isEmpty()) {
            // Action "mv" with number 4 gives "mv 4;".
            String asql = action + " " + number;
            dataset.setAction(FACTORY.createAction(asql + ";"));
        }
    }

    /**
     * Fills the waiter field group with the same steps as sortorder and pricelevel: no color, no
     * markers, and the active flag only when isrob is true.
     */
    private static void getTypeSpecificsForWaiter(final boolean isrob, final String action, final Integer number,
                                                  final String name, final Boolean isactive,
                                                  final Integer version, final String extkeyisrequired, final String faxnoisrequired, final String color,
                                                  final Object description, final Object description1, final Object description2,
                                                  final Object description3, final Object description4, final Object description5, final Object image,
                                                  final Dataset dataset) {
        dataset.setWaiterNumber(number);
        dataset.setWaiterName(name);
        if (isrob) {
            // Skipped when isrob is false, so the waiter active field keeps any earlier value.
            dataset.setWaiterIsactive(isactive);
        }
        dataset.setWaiterVersion(version);
        if (description != null) {
            dataset.setWaiterDescription(Base64.encodeBytes(description.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description1 != null) {
            dataset.setWaiterDescription1(Base64.encodeBytes(description1.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description2 != null) {
            dataset.setWaiterDescription2(Base64.encodeBytes(description2.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description3 != null) {
            dataset.setWaiterDescription3(Base64.encodeBytes(description3.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description4 != null) {
            dataset.setWaiterDescription4(Base64.encodeBytes(description4.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (description5 != null) {
            dataset.setWaiterDescription5(Base64.encodeBytes(description5.toString()
                    .getBytes(StandardCharsets.UTF_8)));
        }
        if (image != null) {
            // Only a non-null image replaces the waiter image; its toString text is stored as
            // UTF-8 bytes.
            dataset.setWaiterImage(image.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!action.isEmpty()) {
            // Action "ins" with number 30 gives "ins 30;". The string is wrapped by
            // FACTORY.createAction and handed to setAction.
            String asql = action + " " + number;
            dataset.setAction(FACTORY.createAction(asql + ";"));
        }
    }

}
