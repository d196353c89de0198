package amadeus.branch.documents.sectiongenerators.bill;

/**
 * Two values kept together and changed in place, such as a running sum and a balance.
 */
public class Pair<L, R> {
	/**
	 * Mutable and without equals or hashCode, so two pairs compare by identity only.
	 */
	private L left;
	private R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public L getL() { return left; }
	public R getR() { return right; }
	public void setL(L left) { this.left = left; }
	public void setR(R right) { this.right = right; }
}
