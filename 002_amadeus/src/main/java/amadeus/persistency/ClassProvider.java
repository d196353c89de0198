package amadeus.persistency;

import java.util.List;

/**
 * The {@link ClassProvider} provides all business services connected classes to the {@link PersistencyManagerV2}.
 */
public interface ClassProvider {
    /**
     * Returns all annotated classes.
     *
     * @return the annotated classes
     */
    public List<Class> getAnnotatedClasses();
}
