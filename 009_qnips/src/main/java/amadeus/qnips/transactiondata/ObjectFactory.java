/*
 * Registry that lets JAXB find the QrCodeRequest classes. It has one factory method per class, and
 * each only calls the no-argument constructor.
 */
package amadeus.qnips.transactiondata;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


	public QrCodeRequest createQrCodeRequest() {
		return new QrCodeRequest();
	}


	public QrCodeRequest.Transaction createQrCodeRequestTransaction() {
		return new QrCodeRequest.Transaction();
	}


	public QrCodeRequest.Transaction.Positions createQrCodeRequestTransactionPositions() {
		return new QrCodeRequest.Transaction.Positions();
	}


	public QrCodeRequest.Transaction.Positions.Position createQrCodeRequestTransactionPositionsPosition() {
		return new QrCodeRequest.Transaction.Positions.Position();
	}

}
