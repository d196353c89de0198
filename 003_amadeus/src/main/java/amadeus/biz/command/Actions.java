/*
 * Lists the action names a command can carry and maps text back to them. Each constant overrides
 * toString with a display spelling, and fromString resolves a string by comparing it to the
 * constant names without regard to case. Every display spelling differs from its constant name
 * only in case, so the text produced by toString converts back to the same constant. Unmatched
 * text falls back to UNKNOWN instead of failing.
 */
package amadeus.biz.command;

public enum Actions {
	/**
	 * Fallback for unrecognised input; its display text is lowercase, as is DDINIT's, while all
	 * other constants start with a capital.
	 */
	UNKNOWN {
		@Override
		public String toString() {
			return "unknown";
		}
	},
	/**
	 * Initialize
	 */
	INITIALIZE {
		@Override
		public String toString() {
			return "Initialize";
		}
	},
	/**
	 * ShutDown 
	 */
	SHUTDOWN {
		@Override
		public String toString() {
			return "ShutDown";
		}
	},
	/**
	 * Use
	 */
	USE {
		@Override
		public String toString() {
			return "Use";
		}
	},
	/**
	 * Login
	 */
	LOGIN {
		@Override
		public String toString() {
			return "Login";
		}
	},
	/**
	 * Logout
	 */
	LOGOUT {
		@Override
		public String toString() {
			return "Logout";
		}
	},
	/**
	 * Confirm
	 */
	CONFIRM {
		@Override
		public String toString() {
			return "Confirm";
		}
	},
	/**
	 * Start
	 */
	START {
		@Override
		public String toString() {
			return "Start";
		}
	},
	/**
	 * Stop
	 */
	STOP {
		@Override
		public String toString() {
			return "Stop";
		}
	},
	/**
	 * Show
	 */
	SHOW {
		@Override
		public String toString() {
			return "Show";
		}
	},
	/**
	 * Status
	 */
	STATUS {
		@Override
		public String toString() {
			return "Status";
		}
	},
	/**
	 * Ciao
	 */
	CIAO {
		@Override
		public String toString() {
			return "Ciao";
		}
	},
	/**
	 * Version
	 */
	VERSION {
		@Override
		public String toString() {
			return "Version";
		}
	},
	/**
	 * Ping
	 */
	PING {
		@Override
		public String toString() {
			return "Ping";
		}
	},
	/**
	 * Get
	 */
	GET {
		@Override
		public String toString() {
			return "Get";
		}
	},
	/**
	 * Set
	 */
	SET {
		@Override
		public String toString() {
			return "Set";
		}
	},
	/**
	 * Register
	 */
	REGISTER {
		@Override
		public String toString() {
			return "Register";
		}
	},
	/**
	 * Print
	 */
	PRINT {
		@Override
		public String toString() {
			return "Print";
		}
	},
	/**
	 * Open
	 */
	OPEN {
		@Override
		public String toString() {
			return "Open";
		}
	},
	/**
	 * Next
	 */
	NEXT {
		@Override
		public String toString() {
			return "Next";
		}
	},
	/**
	 * Cancel
	 */
	CANCEL {
		@Override
		public String toString() {
			return "Cancel";
		}
	},
	/**
	 * Close
	 */
	CLOSE {
		@Override
		public String toString() {
			return "Close";
		}
	},
	/**
	 * Takeaway
	 */
	TAKEAWAY {
		@Override
		public String toString() {
			return "Takeaway";
		}
	},
	/**
	 * Split
	 */
	SPLIT {
		@Override
		public String toString() {
			return "Split";
		}
	},
	/**
	 * Monitor
	 */
	MONITOR {
		@Override
		public String toString() {
			return "Monitor";
		}
	},
	/**
	 * Joke
	 */
	JOKE {
		@Override
		public String toString() {
			return "Joke";
		}
	},
	/**
	 * Debit
	 */
	DEBIT {
		@Override
		public String toString() {
			return "Debit";
		}
	},
	/**
	 * Book
	 */
	BOOK {
		@Override
		public String toString() {
			return "Book";
		}
	},
	/**
	 * OrderedCredit
	 */
	ORDEREDCREDIT {
		@Override
		public String toString() {
			// The display text uses inner capitals, but fromString ignores case, so OrderedCredit,
			// orderedcredit and ORDEREDCREDIT all resolve here.
			return "OrderedCredit";
		}
	},
	/**
	 * Creditinfo
	 */
	CREDITINFO {
		@Override
		public String toString() {
			return "Creditinfo";
		}
	},
	/**
	 * GetCredit
	 */
	GETCREDIT {
		@Override
		public String toString() {
			return "GetCredit";
		}
	},
	/**
	 * GetCreditStorno
	 */
	GETCREDITSTORNO {
		@Override
		public String toString() {
			// Matching is on the whole name, so GetCredit resolves to GETCREDIT and never to this
			// constant, and a bare prefix resolves to nothing.
			return "GetCreditStorno";
		}
	},
	/**
	 * OpenWaiter
	 */
	OPENWAITER {
		@Override
		public String toString() {
			return "OpenWaiter";
		}
	},
	/**
	 * EnterTeam
	 */
	ENTERTEAM {
		@Override
		public String toString() {
			return "EnterTeam";
		}
	},
	/**
	 * LeaveTeam
	 */
	LEAVETEAM {
		@Override
		public String toString() {
			return "LeaveTeam";
		}
	},
	/**
	 * CloseWaiter
	 */
	CLOSEWAITER {
		@Override
		public String toString() {
			return "CloseWaiter";
		}
	},
	/**
	 * OpenTable
	 */
	OPENTABLE {
		@Override
		public String toString() {
			return "OpenTable";
		}
	},
	/**
	 * CloseTable
	 */
	CLOSETABLE {
		@Override
		public String toString() {
			return "CloseTable";
		}
	},
	/**
	 * Credit
	 */
	CREDIT {
		@Override
		public String toString() {
			return "Credit";
		}
	},
	/**
	 * DeleteCredits
	 */
	DELETECREDITS {
		@Override
		public String toString() {
			return "DeleteCredits";
		}
	},
	/**
	 * DeleteDebits
	 */
	DELETEDEBITS {
		@Override
		public String toString() {
			return "DeleteDebits";
		}
	},
	/**
	 * DeleteSales
	 */
	DELETESALES {
		@Override
		public String toString() {
			return "DeleteSales";
		}
	},
	/**
	 * EndOfDay
	 */
	ENDOFDAY {
		@Override
		public String toString() {
			return "EndOfDay";
		}
	},
	/**
	 * SetTime
	 */
	SETTIME {
		@Override
		public String toString() {
			return "SetTime";
		}
	},
	/**
	 * Report
	 */
	REPORT {
		@Override
		public String toString() {
			return "Report";
		}
	},
	/**
	 * ddinit
	 */
	DDINIT {
		@Override
		public String toString() {
			// Lowercase display text; fromString still accepts DDINIT or ddinit because it
			// compares names ignoring case.
			return "ddinit";
		}
	},
	/**
	 * Accept
	 */
	ACCEPT {
		@Override
		public String toString() {
			return "Accept";
		}
	},
	/**
	 * Invoke
	 */
	INVOKE {
		@Override
		public String toString() {
			return "Invoke";
		}
	},
	/**
	 * Notify
	 */
	NOTIFY {
		@Override
		public String toString() {
			return "Notify";
		}
	},
	/**
	 * Import
	 */
	IMPORT {
		@Override
		public String toString() {
			return "Import";
		}
	},
	/**
	 * Export
	 */
	EXPORT {
		@Override
		public String toString() {
			return "Export";
		}
	},
	/**
	 * Address
	 */
	ADDRESS {
		@Override
		public String toString() {
			// A new action needs a constant whose name, ignoring case, equals the text that should
			// parse to it, since fromString never looks at toString.
			return "Address";
		}
	};
	
	/** 
	 * Converts a String to the enumeration value whose name matches it,
	 * ignoring case.
	 * 
	 * @param action String used to convert
	 * @return {@link Actions} containing the corresponding 
	 * 		   enumeration value. If none could be found, then {@link Actions#UNKNOWN}
	 */
	public static Actions fromString(String action) {
		// Linear scan in declaration order over a fresh copy of the constants; all names are
		// distinct ignoring case, so at most one can match and the order does not change the
		// result.
		for (final Actions a : Actions.values()) {
			// equalsIgnoreCase returns false for null, so a null argument ends at UNKNOWN; no
			// trimming is done, so text with a leading or trailing space also ends there.
			if (a.name().equalsIgnoreCase(action))
				return a;
		}
		// Also reached for empty text.
		return UNKNOWN;
	}
}
