/*
 * Registers factory methods for JAXB, one for each class in the MasterData tree. When a
 * JAXBContext is built from this package, it finds the classes through this @XmlRegistry. Each
 * method only calls the no-argument constructor, so the objects start with every field at its
 * default.
 */
package amadeus.qnips.masterdata;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {



	public MasterData createMasterData() {
		return new MasterData();
	}


	public MasterData.Tables createMasterDataTables() {
		return new MasterData.Tables();
	}


	public MasterData.Waiters createMasterDataWaiters() {
		return new MasterData.Waiters();
	}


	public MasterData.Sortiment createMasterDataSortiment() {
		return new MasterData.Sortiment();
	}


	public MasterData.Sortiment.ProductGroups createMasterDataSortimentProductGroups() {
		return new MasterData.Sortiment.ProductGroups();
	}


	public MasterData.Sortiment.Products createMasterDataSortimentProducts() {
		return new MasterData.Sortiment.Products();
	}


	public MasterData.Tables.Table createMasterDataTablesTable() {
		return new MasterData.Tables.Table();
	}


	public MasterData.Waiters.Waiter createMasterDataWaitersWaiter() {
		return new MasterData.Waiters.Waiter();
	}


	public MasterData.Sortiment.ProductGroups.ProdGr createMasterDataSortimentProductGroupsProdGr() {
		return new MasterData.Sortiment.ProductGroups.ProdGr();
	}


	public MasterData.Sortiment.Products.Prod createMasterDataSortimentProductsProd() {
		return new MasterData.Sortiment.Products.Prod();
	}

}
