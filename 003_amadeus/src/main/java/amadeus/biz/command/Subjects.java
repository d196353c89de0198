package amadeus.biz.command;

/**
 * Like Actions, toString gives the display form while fromString matches the constant name. Adding
 * a constant here also makes its name accepted as input.
 */
public enum Subjects {
	/**
	 * Result of fromString for null or unrecognized input. Callers test for it instead of null.
	 */
	UNKNOWN {
		@Override
		public String toString() {
			return "unknown";
		}
	},
	/**
	 * User
	 */
	USER {
		@Override
		public String toString() {
			return "User";
		}
	},
	/**
	 * Organization
	 */
	ORGANIZATION {
		@Override
		public String toString() {
			return "Organization";
		}
	},
	/**
	 * Terminal
	 */
	TERMINAL {
		@Override
		public String toString() {
			return "Terminal";
		}
	},
	/**
	 * Acf
	 */
	ACF {
		@Override
		public String toString() {
			return "Acf";
		}
	},
	/**
	 * Bill
	 */
	BILL {
		@Override
		public String toString() {
			return "Bill";
		}
	},
	/**
	 * Bon
	 */
	BON {
		@Override
		public String toString() {
			return "Bon";
		}
	},
	/**
	 * Waiter
	 */
	WAITER {
		@Override
		public String toString() {
			return "Waiter";
		}
	},
	/**
	 * Function
	 */
	FUNCTION  {
		@Override
		public String toString() {
			return "Function" ;
		}
	},
	/**
	 * Currency
	 */
	CURRENCY {
		@Override
		public String toString() {
			return "Currency";
		}
	},
	/**
	 * News
	 */
	NEWS {
		@Override
		public String toString() {
			return "News";
		}
	},
	/**
	 * Language
	 */
	LANGUAGE {
		@Override
		public String toString() {
			return "Language";
		}
	},
	/**
	 * Output
	 */
	OUTPUT {
		@Override
		public String toString() {
			return "Output";
		}
	},
	/**
	 * Printer
	 */
	PRINTER {
		@Override
		public String toString() {
			return "Printer";
		}
	},
	/**
	 * Drinkdispenser
	 */
	DRINKDISPENSER {
		@Override
		public String toString() {
			return "Drinkdispenser";
		}
	},
	/**
	 * Help
	 */
	HELP {
		@Override
		public String toString() {
			return "Help";
		}
	},
	/**
	 * Article
	 */
	ARTICLE {
		@Override
		public String toString() {
			return "Article";
		}
	},
	/**
	 * Table
	 */
	TABLE {
		@Override
		public String toString() {
			return "Table";
		}
	},
	/**
	 * Monitor
	 */
	MONITOR {
		// MONITOR also exists in Actions. The two enums are separate types, so the same text
		// resolves independently in each.
		@Override
		public String toString() {
			return "Monitor";
		}
	},
	/**
	 * Finance
	 */
	FINANCE {
		@Override
		public String toString() {
			return "Finance";
		}
	},
	/**
	 * Room
	 */
	ROOM {
		@Override
		public String toString() {
			return "Room";
		}
	},
	/**
	 * Cancellation
	 */
	CANCELLATION {
		@Override
		public String toString() {
			return "Cancellation";
		}
	},
	/**
	 * Web
	 */
	WEB {
		@Override
		public String toString() {
			return "Web";
		}
	},
	/**
	 * Format
	 */
	FORMAT {
		@Override
		public String toString() {
			return "Format";
		}
	},
	/**
	 * Business
	 */
	BUSINESS {
		@Override
		public String toString() {
			return "Business";
		}
	},
	/**
	 * Drawer
	 */
	DRAWER {
		@Override
		public String toString() {
			return "Drawer";
		}
	},
	/**
	 * Replication
	 */
	REPLICATION {
		@Override
		public String toString() {
			return "Replication";
		}
	},
	/**
	 * Interface
	 */
	INTERFACE {
		@Override
		public String toString() {
			return "Interface";
		}
	},
	/**
	 * Slip
	 */
	SLIP {
		@Override
		public String toString() {
			return "Slip";
		}
	};
	
	/** 
	 * Converts a String to the enumeration value whose name matches it,
	 * ignoring case.
	 * 
	 * @param subject String used to convert
	 * @return {@link Subjects} containing the corresponding
	 * 		   enumeration value. If none could be found, then {@link Subjects#UNKNOWN}
	 */
	public static Subjects fromString(String subject) {
		// Matches name() ignoring case. The returned value does not depend on toString, so the two
		// forms can diverge without breaking lookup.
		for (final Subjects s : Subjects.values()) {
			if (s.name().equalsIgnoreCase(subject))
				return s;
		}
		// Never returns null.
		return UNKNOWN;
	}
}
