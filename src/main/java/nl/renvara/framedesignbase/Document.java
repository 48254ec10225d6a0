package nl.renvara.framedesignbase;

import app.vallerio.TStructure;
import nl.renvara.framedesignbase.Main.AMain;

/**
 * The structure that the main screen shows, as the screens reach it: as a property, as a getter,
 * and through the project or session that holds it.
 */
public final class Document {
    private final AMain main;

    public Document(AMain main) {
        this.main = main;
    }

    public TStructure getStructure() {
        // Read on every call, so it follows the structure AMain holds at that moment.
        return main.getStructure();
    }

    public TStructure structure() {
        return getStructure();
    }

    public TStructure getDisplaySettings() {
        return getStructure();
    }

    /**
     * The document is its own storage and project; both return this.
     */
    public Document getStorage() {
        return this;
    }

    public Document project() {
        return this;
    }

    public TStructure session() {
        return getStructure();
    }
}
