// Stand-in for the Paper API's World (stubs/): not the real server code.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class World {

    private final String name;
    private final UUID uid;

    /**
     * The UID is derived from the name, so it stays the same across restarts.
     */
    public World(String name) {
        this.name = name;
        // Paper instead keeps a random UID in uid.dat.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }
}
