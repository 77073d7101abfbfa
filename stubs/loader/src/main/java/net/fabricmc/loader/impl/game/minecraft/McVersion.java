/*
 * Stand-in for the Fabric loader's Minecraft version (the host program, not served): the
 * normalized form is the release name as given.
 */
package net.fabricmc.loader.impl.game.minecraft;

public final class McVersion {
    private final String normalized;

    private McVersion(String normalized) {
        this.normalized = normalized;
    }

    public String getNormalized() {
        return normalized;
    }

    public static class Builder {
        private String id;
        private String release;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setNameAndRelease(String name) {
            this.release = name;
            return this;
        }

        public McVersion build() {
            return new McVersion(release != null ? release : id);
        }
    }
}
