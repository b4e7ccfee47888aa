// Stand-in for Minecraft's Identifier: namespace:path, in the minecraft namespace when none is given.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier tryParse(String id) {
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        // A malformed id gives null rather than an exception.
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) return null;
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
