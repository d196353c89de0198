package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Command;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.impl.finance.voucher.impl.VoucherLocalSPImpl;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleType;
import amadeus.branch.article.impl.PluNumberManagerImpl;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.CancellationReason;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.dao.CancellationReasonDao;
import amadeus.branch.booking.impl.CompressionManagerImpl;
import amadeus.branch.booking.impl.TableDataComparator;
import amadeus.branch.booking.impl.TableDataRefImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Handler for an article command.
 *
 */
public final class ArticleCommandHandler implements CommandHandler {

    /**
     * Stores a article cancel on table or voucher
     *
     * @param appctx - The application context.
     * @param data   - The tabledata of the query.
     * @param bm     - The current BookingManager.
     * @param table  - The current table header.
     * @param tdrefs the list of tdrefs to cancel
     */
    private void storeCancel(final ApplicationContext appctx, final AmadeusSession session, final TableData[] data, final BookingManager bm, final TableHeader table, final ArrayList<TableDataRefImpl> tdrefs,
        final int reason, final String addinfoobj, final boolean allreadyDelivered, final Command command) {
        try {
            if (tdrefs != null) {
                setSignature(appctx, tdrefs);
                for (final TableDataRefImpl tdref : tdrefs) {
                    // Rows whose main finance type is not a sales type are cancelled as payments.
                    // Everything else, including rows with no finance type, goes through the
                    // article cancel path.
                    if (tdref.getMainTableData() != null && tdref.getMainTableData().getFinanceType() != null && !tdref.getMainTableData().getFinanceType().isSales()) {
                        storePaymentCancel(appctx, session, bm, tdref, reason, addinfoobj, command);
                    } else {
                        // This applies only to an unprinted course compilation. Its printed
                        // component rows are booked back onto the table as plain articles before
                        // the compilation itself is cancelled.
                        if (tdref.getMainTableData().getArticle() != null && tdref.getMainTableData().getArticle().getType() == SalesArticleType.COURSE_COMPILATION && !tdref.getMainTableData().isPrinted() && tdref.getMainTableData().getFinanceType().isSales()) {
                            for (final TableData t : data) {
                                if (t.getReferenceId() != null && t.getArticle() != null) {
                                    if (tdref.getMainTableData().getId() == t.getReferenceId()) {
                                        // A printed component with a course definition entry is
                                        // revived as a standalone booking, priced at the current
                                        // price for the session's site, menu card and price level.
                                        if (t.isPrinted() && t.getCoursedefEntry() != null) { // voucherabbrechung, bei wiederaufleben muss der artikel auf den tisch gelegt werden
                                            final TableData tobook = (TableData)t.clone();
                                            tobook.setCount(t.getCount());
                                            final Site site = session.getSite();
                                            final MenuCard menucard = session.getMenucard(appctx);
                                            final Integer pricelevel = session.getPriceLevel(appctx);
                                            final Long pricePerUnit =
                                            t.getArticle().getPriceWithFallback(appctx, session, site.getId(), menucard.getId(), pricelevel);

                                            tobook.setPricePerUnit(pricePerUnit);

                                            // The balance is the count times the current unit
                                            // price. For example, 2 units at 350 give a balance of
                                            // 700.
                                            tobook.setBalance(tobook.getCount() * tobook.getPricePerUnit());
                                            tobook.setFinanceType(t.getFinanceType());
                                            // The clone loses its reference and course entry, so
                                            // it is no longer tied to the compilation being
                                            // cancelled.
                                            tobook.setReferenceId(null);
                                            tobook.setPrintAt(t.getPrintAt());
                                            tobook.setPrinted(t.isPrinted());
                                            tobook.setBonNumbers(t.getBonNumbers());
                                            tobook.setReferenceId(null);
                                            tobook.setCoursedefEntry(null);
                                            bm.storeBooking(appctx, session, tobook, false);
                                            ApplicationController.getInstance().getEasyLogger().info("Book", "Artikel wieder auf Tisch gebucht  " + tobook.getArticleName());
                                        }
                                    }
                                }
                            }
                        }
                        // The cancel booking is stored after any components have been revived, so
                        // the revived rows are already on the table.
                        storeCancel(appctx, session, data, bm, table, tdref, reason, addinfoobj, allreadyDelivered);
                    }
                }
            }
        } catch (final Throwable thrown) {
            // rethrow checked exceptions (e.g. from clone) unchecked
            throw rethrow$(thrown);
        }
    }

    /**
     * Sets signature for tabledata and ref tabledata elements of the tdrefs list
     *
     * @param appctx  - The application context.
     * @param dataref the list of tabledatarefs where signature should be written in db
     */
    private void setSignature(final ApplicationContext appctx, final ArrayList<TableDataRefImpl> dataref) {
        String sig;
        for (final TableDataRefImpl tdref : dataref) {
            final Comparator<TableData> c = new TableDataComparator();
            // The reference list is sorted before any signature is calculated, so the signatures
            // come out the same whatever order the references were loaded in.
            Collections.sort(tdref.getRefTableData(), c);
            sig = tdref.getCalculatedSignature();
            // The signature is written straight to the database and also set on the in-memory
            // object, so later bookings of this object carry the value that was stored.
            appctx.getPersistencySession().executeJdbcCommand("UPDATE TableData SET signature = '" + sig + "' WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + tdref.getMainTableData().getId() + ";\r\n");
            tdref.getMainTableData().setSignature(sig);
            // Each referenced row gets its own signature, calculated after the sort, and it is
            // stored the same way as the main row's.
            for (final TableData td : tdref.getRefTableData()) {
                sig = td.getCalculatedSignature();
                appctx.getPersistencySession().executeJdbcCommand("UPDATE TableData SET signature = '" + sig + "' WHERE organization_id = " + appctx.getOrganizationId() + " AND id = " + td.getId() + ";\r\n");
                td.setSignature(sig);
            }
        }
    }

    /**
     * stores a payment cancellation if the main finance type is not a sales type
     *
     * @param appctx          - The application context.
     * @param bm              - The booking manager
     * @param tdref           the tableadataref to cancel
     * @param reason          - The reason of the cancelling.
     * @param addinfoobj      - Additional information for the cancelling.
     * @param command         - the fascade command
     */
    private void storePaymentCancel(final ApplicationContext appctx, final AmadeusSession session, final BookingManager bm, final TableDataRefImpl tdref, final int reason, final String addinfoobj,
        final Command command) {
        final TableData td = tdref.getMainTableData();
        // A local voucher is debited by the negated balance of the row before the row itself is
        // reversed.
        if (td.isLocalVoucher()) {
            // Debit the voucher for the cancelled amount
            final Map<String, Object> params = new HashMap<>();
            params.put("table", td.getTableHeader());
            params.put("financetype", td.getFinanceType());
            VoucherLocalSPImpl.getInstance().bookAmount(appctx, td.getFinanceExtendedInfo().getAccountId(), MathImpl.getInstance().convert(appctx, -td.getBalance()), params);
            // If this voucher was the covercharge of the table, remove the cover charge from table.
            if (session.getTable().getCoverCharge() != null && session.getTable().getCoverCharge().longValue() == td.getId()) {
                session.getTable().setcoverCharge(null);
                appctx.getPersistencySession().save(session.getTable());
                appctx.getPersistencySession().flush();
            }
            // This flag tells the caller that a discount-like cancel took place.
            command.getParams().put("cancel.rabatt", "Y");
        }
        // Now change the voucher article booking and create link
        td.setCount(-td.getCount());
        td.setAmount(-td.getAmount());
        td.setBalance(-td.getBalance());
        final CancellationReason c = CancellationReasonDao.getInstance().readByNumber(appctx, reason);
        if (c != null) {
            td.setCancellationReason(c.getId());
        }
        td.setAdditionalInformation(addinfoobj);
        // The reversed row points at its own id, so it stays linked to the row it reverses when it
        // is stored.
        td.setReferenceId(td.getId());
        td.setArticleName(td.getArticleName());
        // The signature is recalculated after the values are negated, so it matches the reversed
        // values.
        td.setSignature(td.getCalculatedSignature());
        bm.storeBooking(appctx, session, td, false);
    }

    /**
     * stores cappitve supply positon cancel
     *
     * @param appctx         - The application context.
     * @param data           - The tabledata of the query.
     * @param bm             - The current BookingManager.
     * @param cm             - The current CompressionManager
     * @return an error Result[] if some occurs
     */
    private Result[] storeCancelCappitiveSupply(final ApplicationContext appctx, final Command command, final AmadeusSession session, final TableData data, final BookingManager bm,
        final CompressionManager cm, final TableHeader table) {
        if (data.getArticle() != null && data.getArticle().getId() != 0 && data.getFinanceType().isSales()) {
            final long orgCoung = data.getCount();
            // Captive supply positions can only be cancelled when their count is 1 or less. Larger
            // counts are rejected with a fail result naming the article.
            if (orgCoung > 1) {
                final SimpleResult sr =
                new SimpleResult(command.getId(), Severity.FAIL, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.toString());
                sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_NOT_ALLOWED.getLongText(appctx.getLocale(), new Object[] {data.getArticleName()}));
                sr.setParams(new Object[] {data.getArticleName()});
                return new Result[] {sr};
            }
            // A non-null result from the booking manager is returned unchanged in place of the
            // success result.
            final Result[] result = bm.storeCancelCappitiveSupply(appctx, command, session, data, bm, cm, table, null);
            if (result != null) {
                return result;
            }
        }
        // This point is also reached when the row is not a sales article, and it then reports
        // success without cancelling anything.
        command.getParams().put("cancel.rabatt", "Y");
        final SimpleResult sr =
        new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        sr.setAmadeusCode(CodeDefinition.ARTICLE_CANCEL_OK.toString());
        sr.setAmadeusMessage(CodeDefinition.ARTICLE_CANCEL_OK.getLongText(appctx.getLocale()));
        return new Result[] {sr};
    }

    /**
     * Stores a article cancel on table
     *
     * @param appctx  - The application context.
     * @param data    - The tabledata of the query.
     * @param bm      - The current BookingManager.
     * @param table   - The current table header.
     * @param tdref   the tabledataref to cancel
     * @param reason  - The reason of the cancelling.
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    private void storeCancel(final ApplicationContext appctx, final AmadeusSession session, final TableData[] data, final BookingManager bm, final TableHeader table, final TableDataRefImpl tdref,
        final int reason, final String addinfoobj, final boolean allreadyDelivered) {
        final TableData td = tdref.getMainTableData();

        // A new booking row is prepared for the cancel, and the original row stays unchanged.
        final TableData newtd = bm.prepareBooking(appctx, table, session);
        // The original row is looked up in the query data because its amount and balance are the
        // basis for the proportional values below.
        final TableData orgtd = bm.getTableDataById(data, td.getId());
        if (td.getArticle() != null && td.getArticle().getId() != 0 && td.getFinanceType().isSales()) {
            // Three cancellation types are possible. Already delivered items use the menu
            // cancellation type, printed items the plain cancellation type, and unprinted items
            // the direct cancellation type.
            if (allreadyDelivered) {
                newtd.setFinanceType(bm.getFinanceTypeMenuCancellation(appctx));
            } else if (td.isPrinted()) {
                newtd.setFinanceType(bm.getFinanceTypeCancellation(appctx));
            } else {
                newtd.setFinanceType(bm.getFinanceTypeDirectCancellation(appctx));
            }
            // Captive supply rows cancel with a negated count. Other sales rows keep the count and
            // rely on the cancellation finance type.
            if (td.getFinanceType().isCaptiveSupply()) {
                newtd.setCount(-td.getCount());
            } else {
                newtd.setCount(td.getCount());
            }
            // The amount is scaled by count. If the original has 3 units and an amount of 900,
            // cancelling 2 gives 600. The long division needs the original count to be non-zero.
            newtd.setAmount(newtd.getCount() * orgtd.getAmount() / orgtd.getCount());
            newtd.setCourseUnitPricePrint(td.getCourseUnitPricePrint());
        } else { // payment
            newtd.setFinanceType(td.getFinanceType());
            newtd.setCount(-td.getCount());
            newtd.setAmount(-td.getAmount());
        }
        newtd.setReferenceId(td.getId());
        newtd.setCoursedefEntry(td.getCoursedefEntry());
        newtd.setArticle(td.getArticle());
        newtd.setMenuCard(session.getMenucard(appctx));
        newtd.setSite(session.getStandardSite());
        newtd.setSituation(session.getOverrideSite());
        newtd.setArticleName(td.getArticleName());
        newtd.setProvisionFree(td.isProvisionFree());
        newtd.setPricePerUnit(td.getPricePerUnit());
        // The balance is scaled the same way and then multiplied by the clearing factor of the
        // cancellation finance type. For example, 2 of 3 units with a balance of 900 and a factor
        // of -1 give -600.
        newtd.setBalance(newtd.getCount() * orgtd.getBalance() / orgtd.getCount() * newtd.getFinanceType().getClearingFactor());
        newtd.setPriceLevel(td.getPriceLevel());
        newtd.setVat(td.getVat());
        final CancellationReason c = CancellationReasonDao.getInstance().readByNumber(appctx, reason);
        if (c != null) {
            newtd.setCancellationReason(c.getId());
        }
        newtd.setAdditionalInformation(addinfoobj);
        newtd.setWaiterTeam(td.getWaiterTeam());
        newtd.setSortOrder(td.getSortOrder());
        newtd.setPrintOnHold(td.isPrintOnHold());
        newtd.setSignature(td.getSignature());
        // A captive supply cancel stores a negated unit price and is marked as printed.
        if (td.getCaptiveSupplyfinanceType() != null) {
            newtd.setCaptiveSupplyfinanceType(td.getCaptiveSupplyfinanceType());
            newtd.setPricePerUnit(td.getPricePerUnit() * -1);
            newtd.setPrinted(true);
        }
        // With quantity control active, the cancelled count is added back to the article's stock
        // and flushed at once.
        if (td.getArticle().isQuantityControlActive()) {
            final long quantity = MathImpl.getInstance().convert(appctx, Double.valueOf(td.getCount()));
            td.getArticle().setCurrentQuantity(td.getArticle().getCurrentQuantity() + quantity);
            appctx.getPersistencySession().save(td.getArticle());
            appctx.getPersistencySession().flush();
        }

        // The last flag is true only when referenced rows exist, because those rows are booked
        // against the id returned here.
        final long refid = bm.storeBooking(appctx, session, newtd, tdref.getRefTableData() != null && !tdref.getRefTableData().isEmpty());
        // A result of -1 means no id came back, so no referenced rows are cancelled.
        if (refid != -1 && tdref.getRefTableData() != null && !tdref.getRefTableData().isEmpty()) {
            // cancel all refelementes of td
            final TableData[] withoutcancel = CompressionManagerImpl.getInstance().getCompressedData(appctx, data);
            // When the compressed data has at most one entry, the split line is only moved and not
            // cancelled.
            if (withoutcancel.length <= 1) {
                // splitzeile wird bei nur 1 eintrag in der comporedlist ebenfalls abgebrochen, wird nun verhindert, damit diese nur gerueckt wird
                return;
            }
            // the ids that has to be ignored in case for split and move, the assinged tabledata are canceled and booked twice in the chain
            final List<Long> idstoignor = new ArrayList<>();
            // Entry pairs that already cancel each other out are collected here so they are not
            // cancelled a second time. A pair is a positive row and a negative row that share this
            // main row, the count with opposite sign, the article number and the captive supply
            // type, or both have no captive supply type.
            for (final TableData chaintd : data) {
                if (chaintd.getReferenceId() != null) {
                    if (tdref.getMainTableData().getId() == chaintd.getReferenceId() && chaintd.getArticle() != null && chaintd.getCount() > 0) {
                        final boolean isbh = chaintd.getCaptiveSupplyfinanceType() != null;
                        for (final TableData cancel : data) {
                            if (cancel.getReferenceId() != null) {
                                if (tdref.getMainTableData().getId() == cancel.getReferenceId() && cancel.getReferenceId() != null && !idstoignor.contains(cancel.getId())) {
                                    if (cancel.getReferenceId() != null && !idstoignor.contains(cancel.getId()) && cancel.getArticle() != null && cancel.getCount() * -1 == chaintd.getCount() &&
                                        cancel.getArticle().getNumber() == chaintd.getArticle().getNumber()) {
                                        if (isbh && cancel.getCaptiveSupplyfinanceType() != null) {
                                            if (chaintd.getCaptiveSupplyfinanceType().getNumber() == cancel.getCaptiveSupplyfinanceType().getNumber()) {
                                                // Both ids of a matched pair are ignored, and the
                                                // inner search stops at the first match, so each
                                                // positive row consumes only one cancel row.
                                                idstoignor.add(chaintd.getId());
                                                idstoignor.add(cancel.getId());
                                                break;
                                            }
                                        } else {
                                            if (!isbh && cancel.getCaptiveSupplyfinanceType() == null) {
                                                idstoignor.add(chaintd.getId());
                                                idstoignor.add(cancel.getId());
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
            // Only referenced rows that point at the main row and are not in an ignored pair get
            // their own cancel booking.
            for (final TableData chaintd : tdref.getRefTableData()) {

                if (chaintd.getReferenceId() == null) {
                    continue;
                }

                if (idstoignor.contains(chaintd.getId())) {
                    continue;
                }

                if (tdref.getMainTableData().getId() != chaintd.getReferenceId()) {
                    continue;
                }

                final TableData orgchaintd = bm.getTableDataById(data, chaintd.getId());
                final TableData newchaintd = bm.prepareBooking(appctx, table, session);
                // A captive supply row keeps its own finance type. Other rows use the cancellation
                // or direct cancellation type, depending on whether the main row was printed.
                if (chaintd.getFinanceType().isCaptiveSupply()) {
                    newchaintd.setFinanceType(chaintd.getFinanceType());
                } else if (td.isPrinted()) {
                    newchaintd.setFinanceType(bm.getFinanceTypeCancellation(appctx));
                } else {
                    newchaintd.setFinanceType(bm.getFinanceTypeDirectCancellation(appctx));
                }
                // Each chain cancel is linked to the main cancel booking just stored, not to the
                // original main row.
                newchaintd.setReferenceId(refid);
                final String tenderFactor = session.getParameter(ParameterDefinition.CommonStuff.TENDER_FACTOR.name());
                long count = 1;
                // The count depends on the tender factor parameter, and switching on a string
                // needs that parameter to be non-null.
                switch (tenderFactor) {
                case "tenderfactormain":
                    // With the main tender factor, a count of zero is treated as 1.
                    count = chaintd.getCount() == 0 ? 1 : chaintd.getCount();
                    break;
                case "tenderindependent":
                    // With independent tenders, a count of zero or less falls back to the count of
                    // the original row in the query data.
                    count = chaintd.getCount();
                    if (count <= 0) {
                        count = orgchaintd.getCount();
                    }
                    break;
                // With no setup, the count is 1, and course compilations keep their own non-zero
                // count.
                default: // tenderfactorlocal or no setup
                    count = count < 0 ? -1 : 1;
                    if (orgtd.getArticle() != null && orgtd.getArticle().getType() == SalesArticleType.COURSE_COMPILATION) {
                        count = chaintd.getCount() == 0 ? 1 : chaintd.getCount();
                    }
                    break;
                }
                // The count is written back onto the referenced row, and rows that end up with
                // zero are skipped.
                chaintd.setCount(count);
                if (chaintd.getCount() == 0) {
                    continue;
                }

                if (chaintd.getFinanceType().isCaptiveSupply()) {
                    newchaintd.setCount(-chaintd.getCount());
                } else {
                    newchaintd.setCount(chaintd.getCount());
                }
                // The amount and balance are scaled like those of the main row. For example, 1 of
                // 2 units with an amount of 400 gives 200. This needs a non-zero original count.
                newchaintd.setAmount(newchaintd.getCount() * orgchaintd.getAmount() / orgchaintd.getCount());
                newchaintd.setArticle(chaintd.getArticle());
                newchaintd.setMenuCard(session.getMenucard(appctx));
                newchaintd.setSite(session.getStandardSite());
                newchaintd.setSituation(session.getOverrideSite());
                newchaintd.setPricePerUnit(chaintd.getPricePerUnit());
                newchaintd.setBalance(newchaintd.getCount() * orgchaintd.getBalance() / orgchaintd.getCount() * newchaintd.getFinanceType().getClearingFactor());
                newchaintd.setPriceLevel(chaintd.getPriceLevel());
                newchaintd.setVat(chaintd.getVat());
                if (c != null) {
                    newchaintd.setCancellationReason(c.getId());
                }
                newchaintd.setAdditionalInformation(addinfoobj);
                newchaintd.setWaiterTeam(chaintd.getWaiterTeam());
                newchaintd.setSortOrder(chaintd.getSortOrder());

                newchaintd.setSignature(chaintd.getSignature());
                newchaintd.setCaptiveSupplyfinanceType(chaintd.getCaptiveSupplyfinanceType());
                newchaintd.setArticleName(chaintd.getArticleName());
                newchaintd.setCourseUnitPricePrint(chaintd.getCourseUnitPricePrint());
                // A captive supply chain cancel stores a negated unit price.
                if (newchaintd.getCaptiveSupplyfinanceType() != null) {
                    newchaintd.setPricePerUnit(chaintd.getPricePerUnit() * -1);
                }
                // The stock is raised by the chain cancel's own count, which is negative for
                // captive supply rows.
                if (newchaintd.getArticle().isQuantityControlActive()) {
                    final long quantity = MathImpl.getInstance().convert(appctx, Double.valueOf(newchaintd.getCount()));
                    newchaintd.getArticle().setCurrentQuantity(newchaintd.getArticle().getCurrentQuantity() + quantity);
                    appctx.getPersistencySession().save(newchaintd.getArticle());
                    appctx.getPersistencySession().flush();
                }
                // The internal store is used here because these rows hang off the main cancel
                // booking.
                bm.storeBookingInternal(appctx, session, newchaintd, false);
            }
        }
    }

    /**
     * Returns the article specified by the given id.
     *
     * @param appctx 			- The application context.
     * @param session 			- The current session.
     * @param bm       			- The current BookingManager.
     * @param id                - The article number or plu number.
     * @param plunumber2entered - A map to store, if the plu number was used, in order to display it correctly later.
     * @return The selected article, if existing, otherwise null.
     */
    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    private SalesArticle getArticle(final ApplicationContext appctx, final AmadeusSession session, final BookingManager bm, final String id, final Map<String, Boolean> plunumber2entered) {
        final DataAccessObject salesarticledao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao");
        SalesArticle article = null;
        String plulist = session.getPluList();
        // An empty PLU list is replaced by "0" before the lookup.
        if (plulist.isEmpty()) {
            plulist = "0";
        }

        int number = 0;
        try {
            // Blank ids are not looked up, and null is returned for them.
            if (StringUtils.trimToNull(id) != null) {
                // Try to find the article by its PLU number.
                article = bm.getArticle(appctx, id, plulist);
                //When the PLU is not found the value is interpreted as number
                if (article == null) {
                    // A non-numeric id throws NumberFormatException here, and the search falls
                    // through to the name lookup.
                    number = Integer.parseInt(id);
                    article = (SalesArticle)salesarticledao.readByNumber(appctx, number);
                } else {
                    number = PluNumberManagerImpl.getInstance().getPluNumber(appctx, id, plulist);
                    // This records that a PLU number was entered, so it can be displayed correctly
                    // later.
                    plunumber2entered.put("plunumber", true);
                }
            }
        } catch (final NumberFormatException exc) {
            // Try to find by name
            article = (SalesArticle)salesarticledao.readByName(appctx, id);
        }
        return article;
    }

}
