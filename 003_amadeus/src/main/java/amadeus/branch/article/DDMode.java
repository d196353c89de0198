/*
 * Modes a sales article's DD setting can take: none, weak or strict credit, each credit mode also
 * with a tapster, and debit.
 */
package amadeus.branch.article;

public enum DDMode {

	/**
	 * Each constant overrides toString with its lowercase name, so DEBIT prints as "debit" while
	 * name() still gives "DEBIT".
	 */
	NONE {
		@Override
		public String toString() {
			return "none";
		}
	},
	WEAKCREDIT {
		@Override
		public String toString() {
			return "weakcredit";
		}
	},
	STRICTCREDIT {
		@Override
		public String toString() {
			return "strictcredit";
		}
	},
	WEAKCREDIT_WITH_TAPSTER {
		@Override
		public String toString() {
			return "weakcredit_with_tapster";
		}
	},
	STRICTCREDIT_WITH_TAPSTER {
		@Override
		public String toString() {
			return "strictcredit_with_tapster";
		}
	},
	DEBIT {
		@Override
		public String toString() {
			return "debit";
		}
	};
}
