package amadeus.persistency;

public abstract class AbstractClassProvider implements ClassProvider {
	/**
	 * Constructor for the {@link AbstractClassProvider} which registers the class provider instance with the
     * {@link PersistencyManagerV2}. It is necessary, that 
     * subclasses call this constructor from their own constructor.
	 */
	public AbstractClassProvider(){
		// Registration happens during construction, so the provider is visible to the manager
		// before subclass fields are initialized.
		PersistencyManagerV2.getInstance().registerClassProvider(this);
	}
}
