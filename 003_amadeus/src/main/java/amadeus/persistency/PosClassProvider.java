/*
 * Supplies a hand-written list of Class objects for the domain implementation types, covering push
 * messages, timer rules, articles, bookings, devices, documents, staff, CRM, hotel guests,
 * reservations and reports, through one shared provider instance. The provider is a singleton
 * built once at class initialization. Callers obtain it through getInstance and then call
 * getAnnotatedClasses, which keeps no state and builds its result anew on each call. Because the
 * list is spelled out literally rather than discovered, a new implementation class appears in the
 * result only once its class literal is added to the array and its import to the header.
 */
package amadeus.persistency;

import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.timer.impl.TimeRuleActionImpl;
import amadeus.biz.timer.impl.TimeRuleImpl;
import amadeus.biz.timer.impl.TriggerImpl;
import amadeus.biz.timer.recurrences.impl.DailyRecurrenceImpl;
import amadeus.biz.timer.recurrences.impl.MonthlyRecurrenceImpl;
import amadeus.biz.timer.recurrences.impl.SingleRecurrenceImpl;
import amadeus.biz.timer.recurrences.impl.WeeklyRecurrenceImpl;
import amadeus.biz.timer.recurrences.impl.YearlyRecurrenceImpl;
import amadeus.branch.article.impl.CategoryImpl;
import amadeus.branch.article.impl.CourseDefinitionEntryImpl;
import amadeus.branch.article.impl.CourseDefinitionImpl;
import amadeus.branch.article.impl.DetailCategoryImpl;
import amadeus.branch.article.impl.DrinkDispenserRecipeImpl;
import amadeus.branch.article.impl.DrinkDispenserRecipeItemImpl;
import amadeus.branch.article.impl.FiscalClassImpl;
import amadeus.branch.article.impl.GrossCategoryImpl;
import amadeus.branch.article.impl.MecCodeGroupImpl;
import amadeus.branch.article.impl.MecCodeImpl;
import amadeus.branch.article.impl.PluListImpl;
import amadeus.branch.article.impl.PluNumberImpl;
import amadeus.branch.article.impl.PriceFormulaImpl;
import amadeus.branch.article.impl.PriceLevelImpl;
import amadeus.branch.article.impl.SalesArticleDDModeImpl;
import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.branch.article.impl.SalesArticlePriceImpl;
import amadeus.branch.article.impl.SalesArticleTransferImpl;
import amadeus.branch.article.impl.SortOrderImpl;
import amadeus.branch.article.impl.SpecializedPriceFormulaImpl;
import amadeus.branch.article.impl.StockArticleImpl;
import amadeus.branch.article.impl.StockArticleUnitImpl;
import amadeus.branch.article.impl.StockGroupImpl;
import amadeus.branch.article.impl.SuperStockGroupImpl;
import amadeus.branch.article.impl.VatImpl;
import amadeus.branch.article.rebate.impl.RebateRuleImpl;
import amadeus.branch.article.recipe.impl.RecipeImpl;
import amadeus.branch.article.tagging.impl.TagCategoryImpl;
import amadeus.branch.article.tagging.impl.TagImpl;
import amadeus.branch.booking.finance.impl.FinanceExtendedInfoImpl;
import amadeus.branch.booking.impl.CancellationReasonImpl;
import amadeus.branch.booking.impl.DDWeakCreditImpl;
import amadeus.branch.booking.impl.TableDataArchiveImpl;
import amadeus.branch.booking.impl.TableDataImpl;
import amadeus.branch.booking.impl.TableHeaderArchiveImpl;
import amadeus.branch.booking.impl.TableHeaderImpl;
import amadeus.branch.devices.impl.DeviceId;
import amadeus.branch.devices.impl.DeviceProfileImpl;
import amadeus.branch.devices.impl.DeviceProperties;
import amadeus.branch.devices.impl.PeripheralEquipmentDeviceImpl;
import amadeus.branch.devices.impl.PeripheralEquipmentSwitchImpl;
import amadeus.branch.devices.impl.PrinterDeviceImpl;
import amadeus.branch.devices.impl.PrinterSwitchImpl;
import amadeus.branch.devices.interfaces.accounting.impl.AccountMappingEntryImpl;
import amadeus.branch.devices.printerstate.impl.PrinterInfoStateArchiveObjectImpl;
import amadeus.branch.devices.printerstate.impl.PrinterInfoStateObjectImpl;
import amadeus.branch.documents.impl.DocumentImpl;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.DocumentTemplateImpl;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.SectionImpl;
import amadeus.branch.documents.impl.VirtualDocumentImpl;
import amadeus.branch.impl.AcfInstanceImpl;
import amadeus.branch.impl.AmadeusSessionImpl;
import amadeus.branch.impl.DebitorImpl;
import amadeus.branch.impl.FinanceCategoryImpl;
import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.branch.impl.FinancialServiceProviderImpl;
import amadeus.branch.impl.FloatingGuestCheckNumberImpl;
import amadeus.branch.impl.MacroImpl;
import amadeus.branch.impl.MenuCardImpl;
import amadeus.branch.impl.SiteImpl;
import amadeus.branch.impl.TerminalImpl;
import amadeus.branch.impl.TerminalPinImpl;
import amadeus.branch.impl.WaiterImpl;
import amadeus.branch.impl.WaiterRoleImpl;
import amadeus.branch.monitoring.impl.MonitoringStateArchiveObjectImpl;
import amadeus.branch.monitoring.impl.MonitoringStateObjectImpl;
import amadeus.branch.profiles.impl.OperationsProfileImpl;
import amadeus.branch.profiles.impl.TableRangeImpl;
import amadeus.branch.replication.impl.ReplicationImpl;
import amadeus.branch.slips.impl.SlipStateArchiveObjectImpl;
import amadeus.branch.slips.impl.SlipStateObjectImpl;
import amadeus.branch.teams.impl.WaiterTeamImpl;
import amadeus.branch.teams.impl.WaiterTeamInstanceImpl;
import amadeus.branch.teams.impl.WaiterTeamMembershipImpl;
import amadeus.branch.teams.impl.WaiterTeamRoleImpl;
import amadeus.branch.timereporting.impl.TimeReportingEntryImpl;
import amadeus.branch.voucher.impl.VoucherLocalImpl;
import amadeus.branch.voucher.impl.VoucherTransactionImpl;
import amadeus.crm.address.impl.EmailAddressImpl;
import amadeus.crm.address.impl.PostalAddressImpl;
import amadeus.crm.profile.impl.JuristicPersonImpl;
import amadeus.crm.profile.impl.NaturalPersonImpl;
import amadeus.crm.profile.impl.NaturalPersonPinImpl;
import amadeus.crm.profile.impl.NaturalPersonRoleImpl;
import amadeus.crm.relation.impl.ProfileAddressRelationImpl;
import amadeus.crm.role.relation.RelationRoleImpl;
import amadeus.hotel.impl.GuestImpl;
import amadeus.reservation.impl.ReservationImpl;
import amadeus.srs.impl.ReportImpl;

import java.util.Arrays;
import java.util.List;

/**
 * Final with a private constructor, so the object held in the static field is the only instance
 * that can exist. Any change to the returned classes has to be made in getAnnotatedClasses itself,
 * since the class cannot be subclassed.
 */
public final class PosClassProvider extends AbstractClassProvider {
	/**
	 * Created eagerly when the class is initialized, which the JVM performs once under its own
	 * lock, so getInstance needs no synchronization and never sees null. The field is not final,
	 * but nothing in this class reassigns it.
	 */
	private static ClassProvider instance = new PosClassProvider();

	/**
	 * Private so that no code outside this class can create a second provider; the static field
	 * initializer is the only place construction happens.
	 */
	private PosClassProvider() {
	}

	/**
	 * Returns the shared provider typed as the ClassProvider interface, so callers depend on that
	 * abstraction rather than on this concrete class.
	 */
	public static ClassProvider getInstance() {
		return instance;
	}
	/**
	 * Builds a new array of class literals on every call and wraps it in a list, so each caller
	 * gets its own list and nothing is shared between calls. The element type is raw Class,
	 * matching the signature this method overrides.
	 */
	@Override
	public List<Class> getAnnotatedClasses() {
		// The array order becomes the iteration order of the returned list, and no sorting is
		// applied. Entries are roughly grouped by business area. Every literal here needs its
		// matching import above, or the class does not compile, so the import block and this array
		// have to be kept in step when entries are added or removed.
		Class[] classes = {
		SimplePushMessage.class,
		NaturalPersonImpl.class,
		NaturalPersonPinImpl.class,
		CategoryImpl.class,
		DetailCategoryImpl.class,
		FiscalClassImpl.class,
		GrossCategoryImpl.class,
		MecCodeImpl.class,
		PluNumberImpl.class,
		RecipeImpl.class,
		SalesArticleImpl.class,
		SalesArticlePriceImpl.class,
		VatImpl.class,
		DDWeakCreditImpl.class,
		TableDataImpl.class,
		TableHeaderImpl.class,
		TableDataArchiveImpl.class,
		TableHeaderArchiveImpl.class,
		DeviceId.class,
		DeviceProfileImpl.class,
		PeripheralEquipmentDeviceImpl.class,
		PeripheralEquipmentSwitchImpl.class,
		PrinterDeviceImpl.class,
		PrinterSwitchImpl.class,
		VirtualDocumentImpl.class,
		DocumentImpl.class,
		SectionImpl.class,
		DocumentSection.class,
		FormatImpl.class,
		AcfInstanceImpl.class,
		AmadeusSessionImpl.class,
		DebitorImpl.class,
		FinanceCategoryImpl.class,
		FinanceTypeImpl.class,
		FloatingGuestCheckNumberImpl.class,
		MenuCardImpl.class,
		SiteImpl.class,
		TerminalImpl.class,
		TerminalPinImpl.class,
		WaiterImpl.class,
		WaiterRoleImpl.class,
		OperationsProfileImpl.class,
		TimeReportingEntryImpl.class,
		MacroImpl.class,
		PluListImpl.class,
		CourseDefinitionImpl.class,
		CourseDefinitionEntryImpl.class,
		SingleRecurrenceImpl.class,
		DailyRecurrenceImpl.class,
		MonthlyRecurrenceImpl.class,
		WeeklyRecurrenceImpl.class,
		YearlyRecurrenceImpl.class,
		TriggerImpl.class,
		TimeRuleImpl.class,
		CancellationReasonImpl.class,
		PostalAddressImpl.class,
		ProfileAddressRelationImpl.class,
		RelationRoleImpl.class,
		EmailAddressImpl.class,
		ReportImpl.class,
		WaiterTeamImpl.class,
		ReservationImpl.class,
		SalesArticleDDModeImpl.class,
		SalesArticleTransferImpl.class,
		FinancialServiceProviderImpl.class,
		PriceFormulaImpl.class,
		PriceLevelImpl.class,
		SortOrderImpl.class,
		DrinkDispenserRecipeImpl.class,
		DrinkDispenserRecipeItemImpl.class,
		WaiterTeamRoleImpl.class,
		WaiterTeamInstanceImpl.class,
		WaiterTeamMembershipImpl.class,
		ReservationImpl.class,
		AccountMappingEntryImpl.class,
		TimeRuleActionImpl.class,
		StockArticleUnitImpl.class,
		SuperStockGroupImpl.class,
		StockGroupImpl.class,
		StockArticleImpl.class,
		SpecializedPriceFormulaImpl.class,
		TagImpl.class,
		TagCategoryImpl.class,
		RebateRuleImpl.class,
		GuestImpl.class,
		ReplicationImpl.class,
		FinanceExtendedInfoImpl.class,
		DocumentTemplateImpl.class,
		MecCodeGroupImpl.class,
		MonitoringStateObjectImpl.class,
		MonitoringStateArchiveObjectImpl.class,
		DeviceProperties.class,
		PrinterInfoStateObjectImpl.class,
		PrinterInfoStateArchiveObjectImpl.class,
		SlipStateObjectImpl.class,
		SlipStateArchiveObjectImpl.class,
		TableRangeImpl.class,
		VoucherLocalImpl.class,
		VoucherTransactionImpl.class,
		NaturalPersonRoleImpl.class,
		JuristicPersonImpl.class,
		};

		// Arrays.asList wraps the array without copying it and returns a fixed-size list. Calling
		// add or remove on it throws UnsupportedOperationException. Calling set writes through to
		// this call's array only, so later calls still return the full unmodified list.
		return Arrays.asList(classes);
	}

}
