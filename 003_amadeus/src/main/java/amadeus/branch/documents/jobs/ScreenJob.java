package amadeus.branch.documents.jobs;

import amadeus.branch.Terminal;

/**
 * A job shown on a terminal instead of printed.
 */
public interface ScreenJob extends OutputJob {
	/**
	 * Returns the terminal to display the job.
	 * 
	 * @return Terminal
	 */
	public Terminal getTerminal();
}
