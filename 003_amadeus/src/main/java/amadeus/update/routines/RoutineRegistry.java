package amadeus.update.routines;

import amadeus.update.UpdateManager;

/**
 * Registrar für Delta-Routinen.
 * Hier sind alle implementierten Routinen aktiviert.
 *
 */
public final class RoutineRegistry {

    private RoutineRegistry() {
    }

    /**
     * Registriert alle aktiven Delta-Routinen bei UpdateManager.
     */
    public static void initialize() {
        // Routines are registered in ascending version order; each new DeltaRoutine class must be
        // added here or it is never run.
        try {
            // Testprogramm
            UpdateManager.getInstance().register(DeltaRoutineSampleCode.getInstance());

            // Update Version 00.00.02
            UpdateManager.getInstance().register(DeltaRoutine000002Snapshot.getInstance());

            // Update Version 01.01.00
            UpdateManager.getInstance().register(DeltaRoutine010100.getInstance());

            // Update Version 01.02.00
            UpdateManager.getInstance().register(DeltaRoutine010200.getInstance());

            // Update Version 01.02.03
            UpdateManager.getInstance().register(DeltaRoutine010203.getInstance());

            // Update Version 01.02.04
            UpdateManager.getInstance().register(DeltaRoutine010204.getInstance());

            // Update Version 01.02.05
            UpdateManager.getInstance().register(DeltaRoutine010205.getInstance());

            // Update Version 01.02.06
            UpdateManager.getInstance().register(DeltaRoutine010206.getInstance());

            // Update Version 01.03.00
            UpdateManager.getInstance().register(DeltaRoutine010300.getInstance());

            // Update Version 01.03.01
            UpdateManager.getInstance().register(DeltaRoutine010301.getInstance());

            // Update Version 01.03.02
            UpdateManager.getInstance().register(DeltaRoutine010302.getInstance());

            // Update Version 01.03.03
            UpdateManager.getInstance().register(DeltaRoutine010303.getInstance());

            // Update Version 01.04.00
            UpdateManager.getInstance().register(DeltaRoutine010400.getInstance());

            // Update Version 01.04.01
            UpdateManager.getInstance().register(DeltaRoutine010401.getInstance());

        } catch (Throwable exc) {
            // Any failure, including one thrown by a getInstance call, is only printed; routines
            // after the failing one stay unregistered and startup carries on.
            exc.printStackTrace();
        }
    }
}
