/*
 * Plain value holder for a transaction's identifiers, sequence number and signature, filled
 * through setters after the no-argument constructor.
 */
package amadeus.branch.insika.impl;

/**
 *The TransactionResult object holds the identifiers, sequence number and signature of a transaction.
 */
class TransactionResult {
	
	private String transactionTpId;
	private Integer transactionTpIdNo;
	
	private Integer transactionSeqNo;
	
	private byte[] transactionSignature;

	public TransactionResult() {
	
	}
	
	public String getTransactionTpId() {
		return transactionTpId;
	}

	/**
	 * The Integer field is unboxed to int, so calling this before setTransactionTpIdNo throws
	 * NullPointerException; the sequence number getter behaves the same way.
	 */
	public int getTransactionTpIdNo() {
		return transactionTpIdNo;
	}

	public int getTransactionSeqNo() {
		return transactionSeqNo;
	}

	public byte[] getTransactionSignature() {
		return transactionSignature;
	}

	public void setTransactionTpId(String pTransactionTpId) {
		transactionTpId = pTransactionTpId;
	}

	public void setTransactionTpIdNo(int pTransactionTpIdNo) {
		transactionTpIdNo = pTransactionTpIdNo;
	}

	public void setTransactionSeqNo(int pTransactionSeqNo) {
		transactionSeqNo = pTransactionSeqNo;
	}

	public void setTransactionSignature(byte[] pTransactionSignature) {
		// The array is kept by reference and not copied, so later changes by the caller show
		// through the getter.
		transactionSignature = pTransactionSignature; 
	}
	

}
