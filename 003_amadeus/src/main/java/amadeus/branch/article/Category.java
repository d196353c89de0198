/*
 * Declares a category that belongs to one gross category and lists its detail categories through
 * an application context. It has three read-only VAT slots and five numbered bon slots, each
 * holding a Document and a VirtualDocument that are set separately.
 */
package amadeus.branch.article;

import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;

public interface Category extends DomainObject {

	GrossCategory getGrossCategory();

	DetailCategory[] getDetailCategories(ApplicationContext applicationContext);

	Vat getVat1();

	Vat getVat2();

	Vat getVat3();

	Document getBon1();

	void setBon1(Document bon1);

	Document getBon2();

	void setBon2(Document bon2);

	Document getBon3();

	void setBon3(Document bon3);

	Document getBon4();

	void setBon4(Document bon4);

	Document getBon5();

	void setBon5(Document bon5);

	VirtualDocument getVBon1();

	void setVBon1(VirtualDocument virtualDocument);

	VirtualDocument getVBon2();

	void setVBon2(VirtualDocument virtualDocument);

	VirtualDocument getVBon3();

	void setVBon3(VirtualDocument virtualDocument);

	VirtualDocument getVBon4();

	void setVBon4(VirtualDocument virtualDocument);

	VirtualDocument getVBon5();

	void setVBon5(VirtualDocument virtualDocument);
}
